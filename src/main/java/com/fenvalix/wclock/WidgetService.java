/*
 * Keeps an analog clock home-screen widget current and draws a ring of hourly weather on it. Each
 * start command asks AlarmScheduler for the next wake-up just after the coming minute, then a
 * background task draws the hands and, depending on intent extras and settings, the face and
 * weather layer, and pushes each RemoteViews to the WeatherClockWidget provider. Every layer is a
 * square bitmap twice the clock radius wide, written to a private file under alternating names and
 * shown by URI. updateData fetches current weather and a forecast as JSON and stores them through
 * AppContext.db(). The synchronization flag keeps updateWeather from drawing while a fetch is
 * writing records.
 */
package com.fenvalix.wclock;

import android.app.PendingIntent;
import android.app.Service;
import android.appwidget.AppWidgetManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.SweepGradient;
import android.graphics.drawable.BitmapDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.IBinder;
import android.widget.RemoteViews;

import com.luckycatlabs.sunrisesunset.SunriseSunsetCalculator;
import com.luckycatlabs.sunrisesunset.dto.Location;
import com.fenvalix.wclock.common.InputStreamUtil;
import com.fenvalix.wclock.common.Logger;
import com.fenvalix.wclock.common.ResourceUtil;
import com.fenvalix.wclock.common.TrialFilter;
import com.fenvalix.wclock.context.AppContext;
import com.fenvalix.wclock.context.Settings;
import com.fenvalix.wclock.domain.Place;
import com.fenvalix.wclock.domain.Weather;
import com.fenvalix.wclock.domain.WeatherByHour;
import com.fenvalix.wclock.service.LocationService;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONObject;

public class WidgetService extends Service {

    /**
     * Action of the broadcast that update() sends after each image file is written, carrying the
     * image view id under UPDATE_VIEW_ID and the file URI string under UPDATE_VIEW_URL.
     */
    public static final String ACTION_UPDATE_VIEW = "com.fenvalix.wclock.UPDATE_VIEW";
    public static final String UPDATE_VIEW_ID = "update_view_id";
    public static final String UPDATE_VIEW_URL = "update_view_url";
    /**
     * Sent from updateData's finally block, so it goes out on every call, including the early
     * returns for throttling, no connectivity or no location.
     */
    public static final String ACTION_UPDATE_DONE = "com.fenvalix.wclock.action_update_done";

    /**
     * Shared by all instances and -1 until first computed: 200 density-independent units turned
     * into pixels, e.g. 400 px at density 2.0, which makes every layer bitmap 800 by 800.
     */
    private static int clockRadius = -1;

    /**
     * A new Paint per drawing, so color, shader, stroke and text size changes in one method never
     * carry into another; centered alignment makes the x given to drawText the middle of the text.
     */
    private static Paint getPaint() {

        Paint p = new Paint();
        p.setColor(Color.BLACK);
        p.setStrokeCap(Paint.Cap.ROUND);
        p.setAntiAlias(true);
        p.setDither(true);
        p.setTextAlign(Paint.Align.CENTER);

        return p;

    }


    /**
     * Only the presence of these extras is tested, never their values; FORCE_UPDATE also lets
     * updateData skip its three-minute throttle.
     */
    public static final String FORCE_UPDATE_FACE = "force_update_face";
    public static final String FORCE_UPDATE_FACE_WEATHER = "force_update_face_weather";
    public static final String FORCE_UPDATE = "force_update";

    /**
     * Time of the last updateData call in milliseconds; the -1 start makes the first elapsed time
     * huge, so the first fetch is never throttled.
     */
    private long lastUpdate = -1;
    /**
     * Time of the previous screen-on broadcast; with -1 the first screen-on always counts as more
     * than two minutes later.
     */
    private long lastScreenOn = -1;

    private LocationService locationService;

    /**
     * Volatile because updateWeather reads it directly on background threads, while writes go
     * through the synchronized setter.
     */
    private volatile boolean synchronization = false;

    /**
     * Runs its calculation once; later calls see clockRadius already set and return without
     * touching the display metrics.
     */
    private synchronized void updateClockRadius() {

        if (clockRadius == -1) {
            clockRadius = 200;
            // metrics
            clockRadius = (int) (clockRadius * getResources().getDisplayMetrics().density);
        }
    }

    /**
     * Scales a length drawn for a 300-unit radius to the real radius, e.g. with a 400 px radius
     * getDip(28) = round(400 / 300 * 28) = round(37.33) = 37.
     */
    public synchronized int getDip(int pixel) {
        updateClockRadius();
        return Math.round(clockRadius / 300f * pixel);
    }

    private synchronized int getClockRadius() {
        updateClockRadius();
        return clockRadius;
    }

    /**
     * FORMAT gives weekday, short month and day of month for today's label; FORMAT2 gives only the
     * short weekday for tomorrow's label; both use the default locale.
     */
    private static final SimpleDateFormat FORMAT = new SimpleDateFormat("EEE, MMM d");
    private static final SimpleDateFormat FORMAT2 = new SimpleDateFormat("EEE");


    /**
     * Time of the current render: set to now by updateHands, read by onStart's top-of-hour check
     * and by updateWeather for the sunrise and sunset date and today's label.
     */
    private Calendar currentCalendar = Calendar.getInstance();
    /**
     * Scratch calendar for working out the next alarm time in onStart; updateWeather declares its
     * own local calendar and leaves this one alone.
     */
    private Calendar helperCalendar = Calendar.getInstance();

    /**
     * Only started, never bound, so no binder is offered.
     */
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        // The screen-on receiver is registered at runtime here and removed in onDestroy;
        // AppContext is initialised before TrialFilter and LocationService are set up, so settings
        // and the database are ready for them.
        super.onCreate();
        Logger.logInfo("onCreate()");

        IntentFilter filter = new IntentFilter(Intent.ACTION_SCREEN_ON);
        registerReceiver(screenReceiver, filter);

        updateClockRadius();

        AppContext.getInstance().init(getApplicationContext());

        TrialFilter.getInstance().initialize(getApplicationContext());
        TrialFilter.getInstance().reevaluate();

        locationService = new LocationService(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // START_STICKY lets the system restart the service after it is killed, and such a restart
        // can deliver a null intent, which onStart's checks allow for.
        onStart(intent, startId);
        return START_STICKY;
    }

    BroadcastReceiver screenReceiver = new ScreenReceiver();

    /**
     * Inner, non-static class, so it reads and writes the service's lastScreenOn directly.
     */
    public class ScreenReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals(Intent.ACTION_SCREEN_ON)) {

                // The gap is measured from the previous screen-on, not from the previous redraw: a
                // screen-on 90 s after the last one gives 90000 < 120000 and draws nothing, yet
                // still becomes the new reference time.
                long timeSince = System.currentTimeMillis() - lastScreenOn;

                lastScreenOn = System.currentTimeMillis();

                if (timeSince > 2 * 60 * 1000) {
                    // A full redraw off the main thread: hands, face and weather go into one
                    // RemoteViews and are sent together; a failure is only logged.
                    new AsyncTask<Void,Void,Void>() {

                        @Override
                        protected Void doInBackground(Void... params) {
                            try {
                                RemoteViews remoteViews = getRemoteViews();
                                updateHands(remoteViews);
                                updateFace(remoteViews);
                                updateWeather(remoteViews);

                                sendUpdate(remoteViews);
                            } catch (Exception e) {
                                Logger.logSevere(e);
                            }
                            return null;
                        }
                    }.execute();
                }
            }
        }
    }









    private long startTime = -1;

    public long getStartTime() {
        return startTime;
    }

    public void setStartTime(long startTime) {
        this.startTime = startTime;
    }

    @Override
    public void onStart(final Intent intent, int startId) {
        super.onStart(intent, startId);
        // Runs again on every start, since a sticky restart can reach here without onCreate having
        // run in the same way as before.
        AppContext.getInstance().init(getApplicationContext());

        if (helperCalendar == null) {
            helperCalendar = Calendar.getInstance();
        }

        // Aims for second 1 of the next minute, keeping milliseconds: at 10:15:20.300 it gives
        // 10:16:01.301, 41 s ahead; at 10:15:42.300 it gives 10:16:01.301, only 19 s ahead, so the
        // check below moves it to 10:17:01.301.
        helperCalendar.setTimeInMillis(System.currentTimeMillis() + 1);
        helperCalendar.add(Calendar.MINUTE, 1);
        helperCalendar.set(Calendar.SECOND, 1);

        // keep the next alarm at least 30 seconds ahead
        if (helperCalendar.getTimeInMillis() - System.currentTimeMillis() < 30000) {
            helperCalendar.add(Calendar.MINUTE, 1);
        }

        Intent i = new Intent(getApplicationContext(), WidgetService.class);
        // The next wake-up is requested before any drawing starts, so it is asked for even if the
        // background task below throws.
        AlarmScheduler.getInstance().scheduleNextAlarm(getApplicationContext(), i, helperCalendar.getTimeInMillis());


        helperCalendar.setTimeInMillis(System.currentTimeMillis());

        // A fresh instance, so a background task still drawing with the previous one is not changed
        // under it.
        currentCalendar = Calendar.getInstance();

        // Hands are drawn and sent first, so the shown time is right even when the face, weather
        // or network work that follows is slow or fails.
        new AsyncTask<Void,Void,Void>() {

            @Override
            protected Void doInBackground(Void... params) {
                try {

                    RemoteViews remoteViews = getRemoteViews();
                    updateHands(remoteViews);
                    sendUpdate(remoteViews);

                    // A null intent, as after a sticky restart, counts as having none of the force
                    // extras.
                    if (intent == null || (!intent.hasExtra(FORCE_UPDATE_FACE) && !intent.hasExtra(FORCE_UPDATE) && !intent.hasExtra(FORCE_UPDATE_FACE_WEATHER))) {
                        // make face only if demanded
                    } else {
                        // A fresh RemoteViews for each send, so each update carries only the
                        // actions set for that send.
                        remoteViews = getRemoteViews();
                        updateFace(remoteViews);
                        if (intent.hasExtra(FORCE_UPDATE_FACE_WEATHER)) {
                            updateWeather(remoteViews);
                        }
                        sendUpdate(remoteViews);
                    }
                    // Fetch branch: the weather stored so far is drawn and sent first, then
                    // updateData draws into another fresh RemoteViews in its finally block, which
                    // is sent once it returns.
                    if (AppContext.settings().isTimeToData() || (intent != null && intent.hasExtra(FORCE_UPDATE))) {
                        remoteViews = getRemoteViews();
                        updateWeather(remoteViews);
                        updateFace(remoteViews);
                        sendUpdate(remoteViews);

                        remoteViews = getRemoteViews();
                        updateData(remoteViews, intent != null && intent.hasExtra(FORCE_UPDATE));
                        sendUpdate(remoteViews);
                    } else {
                        // Without a fetch, the face and weather are redrawn at the top of each
                        // hour, when settings say it is time to render, or on FORCE_UPDATE_FACE.
                        if (currentCalendar.get(Calendar.MINUTE) == 0 || AppContext.settings().isTimeToRender() || (intent != null && intent.hasExtra(FORCE_UPDATE_FACE))) {

                            RemoteViews remoteViews1 = getRemoteViews();
                            updateWeather(remoteViews1);
                            updateFace(remoteViews1);

                            sendUpdate(remoteViews1);
                        }
                    }
                } catch (Exception e) {
                    Logger.logSevere(e);
                }
                return null;
            }
        }.execute();
    }

    /**
     * Replaces the views of every widget of the WeatherClockWidget provider with the given
     * RemoteViews in one call.
     */
    private void sendUpdate(RemoteViews remoteViews) {
        ComponentName thisWidget = new ComponentName(getApplicationContext(), WeatherClockWidget.class);
        AppWidgetManager manager = AppWidgetManager.getInstance(getApplicationContext());
        manager.updateAppWidget(thisWidget, remoteViews);
    }

    /**
     * Face setting 0 selects the white dial and any other value the dark one; the drawable is
     * scaled to the same diameter square as the hands and weather layers so they line up.
     */
    public void updateFace(final RemoteViews remoteViews) {
        Paint paint = getPaint();
        Bitmap bitmap;
        if (AppContext.settings().getFace() == 0) {
            paint.setColor(Color.BLACK);
            bitmap = Bitmap.createScaledBitmap(((BitmapDrawable) getResources().getDrawable(R.drawable.clock_face_white)).getBitmap(), getClockRadius() * 2, getClockRadius() * 2, true);
        } else {
            paint.setColor(Color.WHITE);
            bitmap = Bitmap.createScaledBitmap(((BitmapDrawable) getResources().getDrawable(R.drawable.clock_face)).getBitmap(), getClockRadius() * 2, getClockRadius() * 2, true);
        }

        Uri uri = update(remoteViews, bitmap, "face.png", R.id.clock_face);
        // A null URI means the file write failed and update() has already put the bitmap into the
        // views directly.
        if (uri != null) {
            remoteViews.setImageViewUri(R.id.clock_face, uri);
        }
    }

    /**
     * Nothing is drawn while another fetch is running, when no location name is set, or when the
     * stored forecast is empty. In those cases the previous weather image stays.
     */
    public void updateWeather(final RemoteViews remoteViews) {
        // Read without the lock; updateData clears the flag briefly around its own mid-fetch draw.
        if (synchronization) {
            return;
        }

        Paint paint = getPaint();
        // A local calendar, shadowing the field, walks the twelve forecast hours.
        Calendar helperCalendar = Calendar.getInstance();
        helperCalendar.setTimeInMillis(System.currentTimeMillis());

        paint.setStyle(Paint.Style.FILL);
        // ARGB_8888 and cleared to transparent, so this layer lies over the face and only the
        // icons and text show.
        Bitmap bitmap = Bitmap.createBitmap(getClockRadius() * 2, getClockRadius() * 2, Bitmap.Config.ARGB_8888);
        Canvas c = new Canvas(bitmap);
        c.drawColor(Color.TRANSPARENT);

        String placeName = AppContext.settings().getLocationName();
        Logger.logInfo("updateWeather() " + placeName);
        if (placeName != null && placeName.length() >= 1) {


            // The forecast records and the Place are both looked up by the stored location name,
            // the name updateData saved from the last response.
            List<Weather> forecast = AppContext.db().findAll(placeName);
            Place place = AppContext.db().find(placeName);

            if (forecast != null && forecast.size() != 0) {

                // getWeather takes seconds since the epoch, matching the "dt" seconds stored by
                // updateData, hence every lookup divides milliseconds by 1000.
                WeatherByHour byHour = new WeatherByHour(forecast);

                Calendar sunrise;
                Calendar sunset;

                // Sunrise and sunset come from the stored Place when the last fetch gave them;
                // otherwise SunriseSunsetCalculator gives civil times for the last known
                // coordinates in the default time zone on currentCalendar's date; with no known
                // location they are fixed at 8 and 18 o'clock, keeping the current minutes.
                LocationService.Location lastLocation = AppContext.settings().getLocation();
                if (lastLocation != null) {
                    TimeZone tz = TimeZone.getDefault();
                    sunrise = place.getSunriseCalendar();
                    if (sunrise == null) {
                        Logger.logInfo("Sunrise - static ");
                        SunriseSunsetCalculator calculator = new SunriseSunsetCalculator(new Location(lastLocation.getLat(), lastLocation.getLon()), tz);
                        sunrise = calculator.getCivilSunriseCalendarForDate(currentCalendar);
                    }
                    sunset = place.getSunsetCalendar();
                    if (sunset == null) {
                        Logger.logInfo("Sunset - static ");
                        SunriseSunsetCalculator calculator = new SunriseSunsetCalculator(new Location(lastLocation.getLat(), lastLocation.getLon()), tz);
                        sunset = calculator.getCivilSunsetCalendarForDate(currentCalendar);
                    }
                } else {
                    sunrise = Calendar.getInstance();
                    sunset = Calendar.getInstance();
                    sunrise.set(Calendar.HOUR_OF_DAY, 8);
                    sunset.set(Calendar.HOUR_OF_DAY, 18);
                }
                Logger.logInfo("Sunrise " + sunrise.get(Calendar.HOUR_OF_DAY) + ":" + sunrise.get(Calendar.MINUTE));
                Logger.logInfo("Sunset " + sunset.get(Calendar.HOUR_OF_DAY) + ":" +  sunset.get(Calendar.MINUTE));

                // Only the hours are used below to choose sun or moon icons.
                int sunsetHour = sunset.get(Calendar.HOUR_OF_DAY);
                int sunriseHour = sunrise.get(Calendar.HOUR_OF_DAY);

                helperCalendar.setTimeInMillis(System.currentTimeMillis());
                Weather today = null;

                boolean isTrial = TrialFilter.getInstance().isTrial();

                // Twelve consecutive hours from the current one, each drawn at its own hour
                // position, so the ring covers the dial once.
                for (int i = 0; i < 12; i++) {
                    int hour = helperCalendar.get(Calendar.HOUR_OF_DAY);
                    // Condition is looked up at the top of the hour, temperature and cloud cover
                    // at half past; when the top-of-hour lookup is null the slot is skipped before
                    // helperCalendar is advanced, so the next pass looks up that same hour again.
                    helperCalendar.set(Calendar.MINUTE, 0);

                    if (byHour.getWeather(helperCalendar.getTimeInMillis() / 1000) == null) {
                        Logger.logSevere("Weather is null");
                        continue;
                    }

                    String cond = byHour.getWeather(helperCalendar.getTimeInMillis() / 1000).getCondition().toString();

                    helperCalendar.set(Calendar.MINUTE, 30);
                    Weather w = byHour.getWeather(helperCalendar.getTimeInMillis() / 1000);
                    int temp = w.getCelesiusTemperature();

                    // The first slot's half-past record becomes today's weather for the centre
                    // display.
                    if (i == 0) {
                        today = w;
                    }

                    // Icons sit midway between hour marks on a circle of 0.78 of the radius,
                    // measured clockwise from 12: with a 400 px radius at hour 15, the angle is
                    // 15.5 * 30° = 465°, the same as 105°, so x = 400 + 312 * 0.966 = 701 and y =
                    // 400 + 312 * 0.259 = 480.
                    int hLength = (int) (getClockRadius() * 0.78);
                    int x = (int) (getClockRadius() + hLength * Math.sin((hour + 0.5) * (2 * Math.PI / 12)));
                    int y = (int) (getClockRadius() - hLength * Math.cos((hour + 0.5) * (2 * Math.PI / 12)));

                    // Temperatures sit on the hour mark itself, on a slightly smaller circle of
                    // 0.74 of the radius, inside the icons.
                    hLength = (int) (getClockRadius() * 0.74);
                    int xT = (int) (getClockRadius() + hLength * Math.sin((hour) * (2 * Math.PI / 12)));
                    int yT = (int) (getClockRadius() - hLength * Math.cos((hour) * (2 * Math.PI / 12)));

                    // In trial mode slots 9, 10 and 11, the last three hours of the ring, show the
                    // unlock image instead of a forecast.
                    if (i > 8 && isTrial) {
                        Bitmap b = ((BitmapDrawable) getResources().getDrawable(R.drawable.unlock)).getBitmap();
                        // Width is the radius over 2.5 and height keeps the image's aspect ratio:
                        // radius 400 and a 64 by 48 image give 160 by 120.
                        int newWidth = (int) (getClockRadius() / 2.5f);
                        int newHeight = (int) (getClockRadius() / 2.5f / b.getWidth() * b.getHeight());
                        Bitmap bm = Bitmap.createScaledBitmap(b, newWidth, newHeight, true);
                        c.drawBitmap(bm, x - newWidth / 2, y - newHeight / 2, paint);

                        helperCalendar.add(Calendar.HOUR_OF_DAY, 1);

                    } else {

                        // The condition name, lowercased, is used as the drawable name for the
                        // icon.
                        Bitmap b = ((BitmapDrawable) getResources().getDrawable(ResourceUtil.getResourceByName(R.drawable.class, cond.toLowerCase()))).getBitmap();
                        int newWidth = (int) (getClockRadius() / 2.5f);
                        int newHeight = (int) (getClockRadius() / 2.5f / b.getWidth() * b.getHeight());

                        boolean night;

                        // With sunrise at 6 and sunset at 20, hours 7 to 20 are day and 21 to 6
                        // night; when the sunrise hour is not below the sunset hour, night is the
                        // hours after sunset up to and including sunrise.
                        if (sunriseHour < sunsetHour) {
                            night = !(hour > sunriseHour && hour <= sunsetHour);
                        } else {
                            night = hour > sunsetHour && hour <= sunriseHour;
                        }

                        String dayOrNight = night ? "moon" : "sun";

                        Bitmap bb = ((BitmapDrawable) getResources().getDrawable(ResourceUtil.getResourceByName(R.drawable.class, dayOrNight))).getBitmap();

                        Bitmap bm = Bitmap.createScaledBitmap(bb, newWidth, newHeight, true);
                        c.drawBitmap(bm, x - newWidth / 2, y - newHeight / 2, paint);

                        // Layers go sun or moon first, then a full cloud when cover is above 85,
                        // then the condition icon on top.
                        int cloudCoverage = w.getCloudCoverage();
                        if (cloudCoverage > 85) {
                            Bitmap b3 = ((BitmapDrawable) getResources().getDrawable(R.drawable.fullcloud)).getBitmap();
                            Bitmap bm1 = Bitmap.createScaledBitmap(b3, newWidth, newHeight, true);
                            c.drawBitmap(bm1, x - newWidth / 2, y - newHeight / 2, paint);
                        }

                        Bitmap bm2 = Bitmap.createScaledBitmap(b, newWidth, newHeight, true);
                        c.drawBitmap(bm2, x - newWidth / 2, y - newHeight / 2, paint);


                        // A temperature of Integer.MAX_VALUE draws no label; the paint color is
                        // saved and restored around the white text.
                        if (temp < Integer.MAX_VALUE) {
                            int col = paint.getColor();
                            paint.setColor(Color.WHITE);
                            paint.setTextSize(getDip(28));
                            c.drawText("" + temp + "°", xT, yT + getDip(7), paint);
                            paint.setColor(col);
                        }

                        helperCalendar.add(Calendar.HOUR_OF_DAY, 1);
                    }
                }

                helperCalendar.setTimeInMillis(System.currentTimeMillis());
                // Tomorrow's weather is the record exactly 24 hours from now; helperCalendar keeps
                // this time for tomorrow's weekday label.
                helperCalendar.add(Calendar.DAY_OF_YEAR, 1);

                Weather tomorrow = byHour.getWeather(helperCalendar.getTimeInMillis() / 1000);

                int hour = currentCalendar.get(Calendar.HOUR_OF_DAY);
                // This test uses strict bounds on both sides, so with sunset at 20 the hour 20
                // counts as night here while the ring draws it as day.
                boolean night = !(hour > sunrise.get(Calendar.HOUR_OF_DAY) && hour < sunset.get(Calendar.HOUR_OF_DAY));

                    // Centre text follows the face: black on the white dial, white on the dark
                    // one.
                    paint.setColor(AppContext.settings().getFace() == 0 ? Color.BLACK : Color.WHITE);

                    if (today != null && AppContext.settings().isShowToday()) {

                        Bitmap b = ((BitmapDrawable) getResources().getDrawable(ResourceUtil.getResourceByName(R.drawable.class, today.getCondition().toString().toLowerCase()))).getBitmap();
                        int newWidth = (int) (getClockRadius() / 3f);
                        int newHeight = (int) (getClockRadius() / 3f / b.getWidth() * b.getHeight());

                        String dayOrNight = night ? "moon" : "sun";
                        Bitmap bb = ((BitmapDrawable) getResources().getDrawable(ResourceUtil.getResourceByName(R.drawable.class, dayOrNight))).getBitmap();

                        Bitmap bm = Bitmap.createScaledBitmap(bb, newWidth, newHeight, true);
                        // R * 2 / 3 is integer division before the float factor: radius 400 gives
                        // 800 / 3 = 266, then 266 * 1.15 = 305.9 for the icon centre.
                        c.drawBitmap(bm, getClockRadius() - newWidth / 2, (getClockRadius() * 2 / 3 * 1.15f) - newHeight / 2, paint);
                        Bitmap bm2 = Bitmap.createScaledBitmap(b, newWidth, newHeight, true);
                        c.drawBitmap(bm2, getClockRadius() - newWidth / 2, (getClockRadius() * 2 / 3 * 1.15f) - newHeight / 2, paint);

                        paint.setTextSize(getDip(28));
                        // Today's label sits above the centre at radius minus getDip(25), e.g. 400
                        // - 33 = 367.
                        c.drawText(FORMAT.format(currentCalendar.getTime()) + "," + today.getCelesiusTemperature() + "°", getClockRadius(), getClockRadius() - getDip(25), paint);
                    }

                    if (tomorrow != null && AppContext.settings().isShowTomorrow()) {

                        Bitmap b = ((BitmapDrawable) getResources().getDrawable(ResourceUtil.getResourceByName(R.drawable.class, tomorrow.getCondition().toString().toLowerCase()))).getBitmap();
                        int newWidth = (int) (getClockRadius() / 3f);
                        int newHeight = (int) (getClockRadius() / 3f / b.getWidth() * b.getHeight());

                        String dayOrNight = night ? "moon" : "sun";
                        Bitmap bb = ((BitmapDrawable) getResources().getDrawable(ResourceUtil.getResourceByName(R.drawable.class, dayOrNight))).getBitmap();

                        Bitmap bm = Bitmap.createScaledBitmap(bb, newWidth, newHeight, true);
                        // Same integer step as for today: 266 * 1.8 = 478.8 with a 400 px radius,
                        // placing tomorrow's icon below the centre.
                        c.drawBitmap(bm, getClockRadius() - newWidth / 2, (getClockRadius() * 2 / 3 * 1.8f) - newHeight / 2, paint);
                        Bitmap bm2 = Bitmap.createScaledBitmap(b, newWidth, newHeight, true);
                        c.drawBitmap(bm2, getClockRadius() - newWidth / 2, (getClockRadius() * 2 / 3 * 1.8f) - newHeight / 2, paint);

                        paint.setTextSize(getDip(28));
                        // Baseline at radius + 0.4 * radius - getDip(20), e.g. 400 + 160 - 27 =
                        // 533.
                        c.drawText(FORMAT2.format(helperCalendar.getTime()) + "," + tomorrow.getCelesiusTemperature() + "°", getClockRadius(), getClockRadius() + getClockRadius() * 0.4f - getDip(20), paint);

                    }

                    if (placeName == null) {
                        placeName = "";
                    }
                    // Names longer than 12 characters become their first 11 characters plus "..",
                    // so a 15-character name is shown as 13 characters.
                    if (placeName.length() > 12) {
                        placeName = placeName.substring(0, 11) + "..";
                    }
                    paint.setTextSize(getDip(28));
                    c.drawText(placeName, getClockRadius(), getClockRadius() + getDip(35), paint);

                helperCalendar.setTimeInMillis(System.currentTimeMillis());

                Uri uri = update(remoteViews, bitmap, "weather.png", R.id.clock_weather);
                if (uri != null) {
                    remoteViews.setImageViewUri(R.id.clock_weather, uri);
                }

                // The render time is stored in settings only when a forecast was drawn.
                AppContext.settings().setLastRender();

            }
        }
    }


    /**
     * Per image name, the file prefix last used; kept only in memory, so after the service is
     * recreated the first write for each name is "tick-" again.
     */
    private Map<String,Boolean> fileNameHackMap = new HashMap<String, Boolean>();

    /**
     * Each image name alternates between two files. The first call for "hands.png" writes
     * "tick-hands.png", the next writes "tack-hands.png", and so on. Consecutive renders therefore
     * give the widget a different URI from the one it already shows. If the write fails, the
     * bitmap is embedded in the views directly and null is returned, so callers set no URI.
     */
    private Uri update(RemoteViews views, Bitmap b, String name, int resource) {
        try {
            // alternate between two file names for each image
            if (fileNameHackMap.get(name) == null) {
                // A first call stores false and the flip below makes it true, so the first file is
                // "tick-".
                fileNameHackMap.put(name, false);
            }
            fileNameHackMap.put(name, !fileNameHackMap.get(name));

            String hackedFileName = (fileNameHackMap.get(name) ? "tick-" : "tack-") + name;

            // The file lives in the app's private files directory, opened world-readable so the
            // widget host can read it through a file URI.
            FileOutputStream fos = openFileOutput(hackedFileName, MODE_WORLD_READABLE);
            // PNG is lossless, so the quality argument has no effect.
            b.compress(Bitmap.CompressFormat.PNG, 80, fos);
            fos.close();
            Uri uri = Uri.fromFile(getFileStreamPath(hackedFileName));

            Intent updateViews = new Intent(ACTION_UPDATE_VIEW);
            updateViews.putExtra(UPDATE_VIEW_ID, resource);
            updateViews.putExtra(UPDATE_VIEW_URL, uri.toString());

            sendBroadcast(updateViews);

            return uri;
        } catch (IOException e) {
            Logger.logSevere(e);
            views.setImageViewBitmap(resource, b);
            return null;
        }
    }

    private RemoteViews getRemoteViews() {
        // Each call builds a fresh set of views from the widget layout, carrying no earlier
        // actions.
        return new RemoteViews(getPackageName(), R.layout.widget);
    }

    public void updateHands(final RemoteViews remoteViews) {
        // Sets the shared render time to now; it is read later in the same task by onStart's
        // top-of-hour check and by updateWeather.
        currentCalendar.setTimeInMillis(System.currentTimeMillis());
        // Tapping anywhere on the widget opens MainActivity by explicit component; NEW_TASK is
        // needed to start an activity from outside one, and CLEAR_TOP reuses an existing instance.
        Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setComponent(new ComponentName("com.fenvalix.wclock", "com.fenvalix.wclock.MainActivity"));
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        remoteViews.setOnClickPendingIntent(R.id.widget_layout, PendingIntent.getActivity(this, 0, intent, 0));

        Paint paint = getPaint();
        // ARGB_4444 uses 16 bits per pixel, half the memory of the weather layer's format.
        Bitmap bitmap = Bitmap.createBitmap(getClockRadius() * 2, getClockRadius() * 2, Bitmap.Config.ARGB_4444);
        Canvas c = new Canvas(bitmap);

        paint.setStyle(Paint.Style.FILL);
        c.drawColor(Color.TRANSPARENT);

        int minute = currentCalendar.get(Calendar.MINUTE);
        int hour = currentCalendar.get(Calendar.HOUR_OF_DAY);

        Logger.logInfo("Current " + currentCalendar.getTime() + " " + hour + ":" + minute);

        // The minute hand turns 6° per minute: minute 15 gives π / 2, so it points straight to 3
        // with x = radius + length and y = radius.
        int mLength = (int) (getClockRadius() * 0.67);
        int xMinute = (int) (getClockRadius() + mLength * Math.sin(minute * (Math.PI / 30)));
        int yMinute = (int) (getClockRadius() - mLength * Math.cos(minute * (Math.PI / 30)));

        int hLength = (int) (getClockRadius() * 0.45);
        // The hour hand also moves with the minutes: at 14:30 the angle is (2 + 0.5) * 30° = 75°.
        int xHour = (int) (getClockRadius() + hLength * Math.sin(((hour % 12) + (minute / 60d)) * (2 * Math.PI / 12)));
        int yHour = (int) (getClockRadius() - hLength * Math.cos(((hour % 12) + (minute / 60d)) * (2 * Math.PI / 12)));

        SweepGradient g;
        if (AppContext.settings().getFace() == 0) {
            paint.setColor(Color.BLACK);
            g = new SweepGradient(getClockRadius(), getClockRadius(), Color.BLACK, Color.WHITE);
        } else {
            paint.setColor(Color.WHITE);
            g = new SweepGradient(getClockRadius(), getClockRadius(), Color.WHITE, Color.BLACK);
        }

        Matrix m = new Matrix();
        // A sweep gradient starts at 3 o'clock, so rotating by hour * 30 - 90 puts its seam at the
        // current hour mark: hour 0 gives -90°, the 12 o'clock mark.
        m.setRotate(hour % 12 * 30 - 90, getClockRadius(), getClockRadius());
        g.setLocalMatrix(m);
        paint.setShader(g);

        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(getDip(10));
        c.drawCircle(getClockRadius(), getClockRadius(), getClockRadius() * 0.4f, paint);

        // The shader is cleared so the hands and numerals use the plain face color instead of the
        // gradient.
        paint.setShader(null);

        paint.setStyle(Paint.Style.FILL);
        paint.setStrokeWidth(getDip(5));
        c.drawLine(getClockRadius(), getClockRadius(), xMinute, yMinute, paint);
        paint.setStrokeWidth(getDip(10));
        c.drawLine(getClockRadius(), getClockRadius(), xHour, yHour, paint);

        // Numerals sit on a circle of 0.53 of the radius with 12 at the top; the getDip(15) shift
        // lowers the baseline so each number is roughly centred on its point.
        for (int i = 0; i < 12; i++) {
            int numLen = (int) (getClockRadius() * 0.53);
            int x = (int) (getClockRadius() + numLen * Math.sin(i * (2 * Math.PI / 12)));
            int y = (int) (getClockRadius() - numLen * Math.cos(i * (2 * Math.PI / 12)));

            paint.setTextSize(getDip(43));
            paint.setFakeBoldText(true);
            c.drawText(i == 0 ? "12" : i + "", x, y + getDip(15), paint);
            paint.setFakeBoldText(false);
        }

        paint.setStyle(Paint.Style.STROKE);
        // The hub circle is drawn with the stroke width last set for the hour hand, getDip(10).
        c.drawCircle(getClockRadius(), getClockRadius(), getDip(8), paint);
        paint.setStyle(Paint.Style.FILL);

        Uri uri = update(remoteViews, bitmap, "hands.png", R.id.clock_hands);
        if (uri != null) {
            remoteViews.setImageViewUri(R.id.clock_hands, uri);
        }
    }

    /**
     * Any failure, including a missing connectivity service, is logged and reported as no
     * connection.
     */
    public boolean hasConnectivity(Context context) {

        boolean connected = false;

        try {
            ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);

            NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
            if (activeNetwork != null && activeNetwork.isConnected()) {
                connected = true;
            }
        } catch (Throwable e) {
            Logger.logSevere(e);
        }

        return connected;
    }

    public synchronized long getLastUpdate() {
        return lastUpdate;
    }

    public synchronized void setLastUpdate(long lastUpdate) {
        this.lastUpdate = lastUpdate;
    }

    public synchronized boolean isSynchronization() {
        return synchronization;
    }

    public synchronized void setSynchronization(boolean synchronization) {
        this.synchronization = synchronization;
    }

    /**
     * Returns the first enum value whose lowercase name appears in an entry's "main" text, trying
     * entries in order and enum values in declaration order; an empty array or no match gives
     * CLEAR, and an entry without "main" throws.
     */
    private Weather.Condition retrieveCondition(JSONArray condArray) throws Exception {
        for (int i = 0; i < condArray.length(); i++) {
            JSONObject cond = condArray.getJSONObject(i);
            String conditionString = cond.getString("main");
            for (Weather.Condition condition : Weather.Condition.values()) {
                if (conditionString.toLowerCase().contains(condition.toString().toLowerCase())) {
                    return condition;
                }
            }
        }
        return Weather.Condition.CLEAR;
    }

    /**
     * Joins every entry's description, each followed by a space; an empty array gives an empty
     * string.
     */
    private String retrieveDesc(JSONArray condArray) throws Exception {
            StringBuilder builder = new StringBuilder();
        for (int i = 0; i < condArray.length(); i++) {
            JSONObject cond = condArray.getJSONObject(i);
            String conditionString = cond.getString("description");
            builder.append(conditionString).append(" ");
        }
        return builder.toString();
    }

    public void updateData(final RemoteViews remoteViews, boolean force) {
        Logger.logInfo("updateDate() " + (System.currentTimeMillis() - getLastUpdate()));

        try {
            // Both early returns sit inside the try, so the finally block still runs: it clears
            // the flag, records the data time, resets lastUpdate to now, redraws into the given
            // views and broadcasts ACTION_UPDATE_DONE.
            if (!force && (isSynchronization() || System.currentTimeMillis() - getLastUpdate() < 3 * 60 * 1000)) {
                Logger.logInfo("too early");
                return;
            }

            if (!hasConnectivity(this)) {
                Logger.logInfo("no connectivity");
                return;
            }

            Logger.logInfo("doing updateDate()");
            // Set before any database change, so updateWeather draws nothing from a half-written
            // forecast.
            setSynchronization(true);

            LocationService.Location l = null;

            String placeName = AppContext.settings().getLocationName();
            // With the location forced, the saved coordinates for the stored name are used, or the
            // last stored location when no name is set; otherwise, or when that gives null,
            // LocationService is asked and a fix is saved, falling back to the last stored
            // location.
            if (AppContext.settings().isLocationForce()) {
                if (placeName != null && placeName.length() > 0) {
                    l = AppContext.db().findLocation(placeName);
                } else {
                    l = AppContext.settings().getLocation();
                }
            }

            if (l == null) {
                l = locationService.resolveLocation();
                if (l != null) {
                    AppContext.settings().setLocation(l);
                } else {
                    l = AppContext.settings().getLocation();
                }
            }

            if (l == null) {
                // Without any location there is nothing to request; the finally block still
                // redraws from stored data.
                return;
            }

            // Connectivity is checked again after location resolution, just before the requests.
            if (!hasConnectivity(this)) {
                Logger.logInfo("no connectivity");
                return;
            }

            // Old records are removed before the new forecast is saved.
            AppContext.db().deleteOld();

            URL url = new URL(Settings.WEATHER_URL + "weather?lat=" + l.getLat() + "&lon=" + l.getLon() + "&APPID=YOUR_OPENWEATHERMAP_APP_ID");

            Logger.logInfo("URL " + url);

            InputStream is = url.openStream();
            String result = InputStreamUtil.read(is);

            JSONObject response = new JSONObject(result);
            // The value is not kept; a response without "id" throws here and ends the fetch in the
            // catch.
            response.getLong("id");
            String name = response.getString("name");
            JSONObject sys = response.getJSONObject("sys");

            // An empty name saves no Place, yet it is still stored as the location name below, and
            // updateWeather then draws nothing for it.
            if (name == null || name.length() <= 0) {

            } else {
                Place p = new Place(name, l.getLat(), l.getLon());
                if (sys.has("sunrise") && sys.has("sunset")) {
                    // The response gives sunrise and sunset in seconds, stored in milliseconds.
                    p.setSunset(sys.getLong("sunset") * 1000);
                    p.setSunrise(sys.getLong("sunrise") * 1000);
                }

                Logger.logInfo("place " + name + " sunrise " + new Date(p.getSunrise()) + " sunset  " + new Date(p.getSunset()));
                AppContext.db().save(p);

            }

            AppContext.settings().setLocationName(name);


            // Current temperature and condition are saved to settings as the current weather,
            // separate from the hourly records.
            JSONObject main = response.getJSONObject("main");
            double temperature = main.getDouble("temp");

            JSONArray condArray = response.getJSONArray("weather");
            Weather.Condition retrievedCondition = retrieveCondition(condArray);

            AppContext.settings().setWeatherCond(retrievedCondition.toString());
            AppContext.settings().setWeatherTemp((float) temperature);

            Logger.logInfo("Current " + AppContext.settings().getCurrentWeather().getCelesiusTemperature());
            Logger.logInfo("Current " + AppContext.settings().getCurrentWeather().getCondition());

            ///// forecast

            URL url1 = new URL(Settings.WEATHER_URL + "forecast?lat=" + l.getLat() + "&lon=" + l.getLon() + "&APPID=YOUR_OPENWEATHERMAP_APP_ID");

            Logger.logInfo("URL " + url1);

            // The forecast request uses the same coordinates; each "list" entry gives its time in
            // seconds, temperature, humidity, wind speed, cloud cover, a condition array and
            // optional three-hour snow and rain amounts.
            InputStream is1 = url1.openStream();
            result = InputStreamUtil.read(is1);

            JSONObject response1 = new JSONObject(result);

            JSONArray list = response1.getJSONArray("list");

            for (int i = 0; i < list.length(); i++) {
                JSONObject forecast = list.getJSONObject(i);
                long timestamp = forecast.getLong("dt");
                main = forecast.getJSONObject("main");
                double temp = main.getDouble("temp");

                int hum = main.getInt("humidity");

                JSONObject wind = forecast.getJSONObject("wind");
                JSONObject clouds = forecast.getJSONObject("clouds");
                int cc = clouds.getInt("all");

                double windSpeed = wind.getDouble("speed");


                condArray = forecast.getJSONArray("weather");
                retrievedCondition = retrieveCondition(condArray);
                String desc = retrieveDesc(condArray);


                Weather w = new Weather(timestamp, retrievedCondition, (float) temp);
                w.setHumidity(hum);
                w.setWindSpeed((float) windSpeed);
                w.setCloudCoverage(cc);
                w.setDesc(desc);
                // Every record is saved under the place name from the current-weather response,
                // the name updateWeather looks the forecast up by.
                w.setPlace(name);
                
                if (forecast.has("snow")) {
                    JSONObject snow = forecast.getJSONObject("snow");
                    if (snow.has("3h")) {
                        double snow3h = snow.getDouble("3h");
                        w.setSnow((float)snow3h);
                    }
                }

                if (forecast.has("rain")) {
                    JSONObject rain = forecast.getJSONObject("rain");
                    if (rain.has("3h")) {
                        double rain3h = rain.getDouble("3h");
                        w.setRain((float)rain3h);
                    }
                }

                AppContext.db().save(w);

                if (i == 5) {
                    // Update now, from the first six forecasts. updateWeather draws nothing while
                    // the flag is set, so this thread lifts it for its own draw.
                    RemoteViews remoteViews1 = getRemoteViews();
                    setSynchronization(false);
                    updateWeather(remoteViews1);
                    setSynchronization(true);

                    // This mid-fetch image is sent at once in fresh views; the caller's views are
                    // drawn again in the finally block.
                    sendUpdate(remoteViews1);
                }

            }


        } catch (Exception e) {
            Logger.logSevere(e);
        } finally {
            setSynchronization(false);
            AppContext.settings().setLastData();
            setLastUpdate(System.currentTimeMillis());

            // Drawn into the caller's views, which the caller sends after this method returns.
            updateWeather(remoteViews);
            updateFace(remoteViews);

            sendBroadcast(new Intent(ACTION_UPDATE_DONE));

        }
    }


    @Override
    public void onDestroy() {
        super.onDestroy();
        // Removes the receiver registered in onCreate.
        this.unregisterReceiver(screenReceiver);
    }
}

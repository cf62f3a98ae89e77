/*
 * Places a WeatherClockWidget under Robolectric with ShadowWidgetHost, so updates addressed to the
 * provider reach the placed widget's view. Most tests store a place and an hourly forecast, place
 * a widget, call runStartedServices, then sample the drawn weather ring's colour at hour slots.
 * Others check the minute alarm, the screen-on and boot receivers, removal of the last widget and
 * hourly interpolation. Broadcast counts are compared against earlier counts because they build up
 * over the whole test.
 */
package com.fenvalix.wclock;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;

import com.fenvalix.wclock.context.AppContext;
import com.fenvalix.wclock.domain.Place;
import com.fenvalix.wclock.domain.Weather;
import com.fenvalix.wclock.domain.WeatherByHour;
import com.fenvalix.wclock.service.LocationService;

import java.util.Arrays;
import java.util.Calendar;

import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAppWidgetManager;

@Config(shadows = ShadowWidgetHost.class)
public class WidgetTest extends AppTestBase {

    /**
     * These are the exact colours expected at a slot's sample point: day, night, and the colour of
     * the slots 9 to 11 hours ahead. Because the match must be exact, an anti-aliased edge under
     * the sample point fails the test.
     */
    private static final int SUN = Color.rgb(0xC6, 0x71, 0x00);
    private static final int MOON = Color.rgb(0x95, 0x75, 0xCD);
    private static final int UNLOCK = Color.rgb(0xD8, 0x43, 0x15);

    private ShadowAppWidgetManager widgets() {
        return shadowOf(AppWidgetManager.getInstance(app));
    }

    /** A clear-sky forecast from two hours ago to sixteen ahead for a place near the given spot. */
    private void storeForecast(double lat, double lon, long sunrise, long sunset) {
        AppContext.settings().setLocationName("Here");
        AppContext.settings().setLocation(new LocationService.Location(lat, lon));
        Place place = new Place("Here", lat, lon);
        place.setSunrise(sunrise);
        place.setSunset(sunset);
        AppContext.db().save(place);
        // Eighteen hourly entries run from now − 2 h to now + 15 h, so every slot from the current
        // hour to eleven hours on has entries both before and after it.
        long now = System.currentTimeMillis() / 1000;
        for (int i = -2; i < 16; i++) {
            saveWeather("Here", now + i * 3600, Weather.Condition.CLEAR, 290f, 10);
        }
    }

    private static Bitmap image(View widget, int id) {
        return ((BitmapDrawable) ((ImageView) widget.findViewById(id)).getDrawable()).getBitmap();
    }

    /** The colour at the middle of the ring slot of the given hour. */
    private static int slot(Bitmap weather, int hour) {
        // Samples at 78% of the radius, on the angle of the slot's middle measured clockwise from
        // twelve. For hour 3 that angle is 3.5 × 30° = 105°, which lies right of centre and
        // slightly below it. Hour 14 gives the same pixel as hour 2, since the angle repeats every
        // 12 hours. Width / 2 serves as both centre coordinates, so the bitmap is assumed to be
        // square.
        int r = weather.getWidth() / 2;
        int length = (int) (r * 0.78);
        double angle = (hour + 0.5) * (2 * Math.PI / 12);
        return weather.getPixel((int) (r + length * Math.sin(angle)), (int) (r - length * Math.cos(angle)));
    }

    private int updates(int viewId) {
        // Counts every broadcast since the test began. The extra defaults to 0, so a viewId of 0
        // would also count broadcasts that lack the extra.
        int count = 0;
        for (Intent sent : shadowOf(app).getBroadcastIntents()) {
            if (sent.getIntExtra(WidgetService.UPDATE_VIEW_ID, 0) == viewId) {
                count++;
            }
        }
        return count;
    }

    @Test
    public void placedWidgetShowsFaceHandsAndWeatherRingWithTrialSlots() {
        Calendar day = Calendar.getInstance();
        day.set(Calendar.HOUR_OF_DAY, 0);
        day.set(Calendar.MINUTE, 10);
        long sunrise = day.getTimeInMillis();
        day.set(Calendar.HOUR_OF_DAY, 23);
        storeForecast(50.08, 14.44, sunrise, day.getTimeInMillis());
        int hour = Calendar.getInstance().get(Calendar.HOUR_OF_DAY);

        int id = widgets().createWidget(WeatherClockWidget.class, R.layout.widget);
        runStartedServices();

        View widget = widgets().getViewFor(id);
        assertNotNull(image(widget, R.id.clock_face));
        assertNotNull(image(widget, R.id.clock_hands));
        Bitmap weather = image(widget, R.id.clock_weather);
        // stored sunrise at 0:10 and sunset at 23:10: hour 0 alone is night
        for (int i = 0; i < 9; i++) {
            // Only the midnight hour falls before the 0:10 sunrise. At 20:xx, for example, i = 4
            // gives (20 + 4) % 24 = 0, so slot 4 must be MOON.
            assertEquals("slot " + i, (hour + i) % 24 == 0 ? MOON : SUN, slot(weather, hour + i));
        }
        for (int i = 9; i < 12; i++) {
            // These slots show UNLOCK even though the stored forecast covers them.
            assertEquals("slot " + i, UNLOCK, slot(weather, hour + i));
        }
    }

    @Test
    public void placeWithoutSunTimesFallsBackToTheCalculator() {
        // a longitude where it is now local noon: day now, night eight hours on
        Calendar now = Calendar.getInstance(java.util.TimeZone.getTimeZone("UTC"));
        // Local noon falls at longitude (12 − UTC hours) × 15. At 09:30 UTC that gives (12 − 9.5)
        // × 15 = 37.5°.
        double lon = (12 - now.get(Calendar.HOUR_OF_DAY) - now.get(Calendar.MINUTE) / 60d) * 15;
        storeForecast(0, lon < -180 ? lon + 360 : lon, 0, 0);
        int hour = Calendar.getInstance().get(Calendar.HOUR_OF_DAY);

        int id = widgets().createWidget(WeatherClockWidget.class, R.layout.widget);
        runStartedServices();

        Bitmap weather = image(widgets().getViewFor(id), R.id.clock_weather);
        assertEquals(SUN, slot(weather, hour));
        // Eight hours after local noon it is 20:00 at the equator, past sunset, so the slot is
        // night.
        assertEquals(MOON, slot(weather, hour + 8));
    }

    @Test
    public void removingTheLastWidgetCancelsTheAlarmAndStopsTheService() {
        int id = widgets().createWidget(WeatherClockWidget.class, R.layout.widget);
        runStartedServices();
        ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
        assertFalse(alarms.getScheduledAlarms().isEmpty());

        // Delivers the disabled broadcast straight to the provider; the system sends this
        // broadcast when the last instance of a provider is removed.
        widgets().getAppWidgetProviderFor(id).onReceive(app, new Intent(AppWidgetManager.ACTION_APPWIDGET_DISABLED));

        assertTrue(alarms.getScheduledAlarms().isEmpty());
        assertEquals(new ComponentName(app, WidgetService.class), shadowOf(app).getNextStoppedService().getComponent());
    }

    @Test
    public void minuteAlarmRedrawsTheHandsAndScreenOnRedrawsAll() {
        storeForecast(50.08, 14.44, 0, 0);
        AppContext.settings().setLastData();
        AppContext.settings().setLastRender();
        long before = System.currentTimeMillis();
        app.startService(new Intent(app, WidgetService.class));
        runStartedServices();

        ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
        ShadowAlarmManager.ScheduledAlarm alarm = alarms.peekNextScheduledAlarm();
        assertEquals(AlarmManager.RTC, alarm.getType());
        assertEquals(60 * 1000, alarm.getIntervalMs());
        assertTrue(alarm.getTriggerAtMs() - before >= 30000 && alarm.getTriggerAtMs() - before <= 91000);

        // Counts taken before the alarm fires, so the checks below measure only the change.
        int hands = updates(R.id.clock_hands);
        int faces = updates(R.id.clock_face);
        alarms.fireAlarm(alarm);
        runStartedServices();
        assertEquals(hands + 1, updates(R.id.clock_hands));

        app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_ON));
        // Robolectric delivers the broadcast on the main looper, so the looper must idle before
        // counting.
        shadowOf(Looper.getMainLooper()).idle();
        int facesAfterScreenOn = updates(R.id.clock_face);
        assertTrue(facesAfterScreenOn > faces);
        // a second screen-on within two minutes draws nothing
        app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_ON));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(facesAfterScreenOn, updates(R.id.clock_face));
    }

    @Test
    public void bootStartsTheService() {
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(new ComponentName(app, WidgetService.class), shadowOf(app).getNextStartedService().getComponent());
    }

    @Test
    public void slotTemperatureIsInterpolatedBetweenTheForecastsAroundIt() {
        WeatherByHour byHour = new WeatherByHour(Arrays.asList(
                new Weather(0, Weather.Condition.CLEAR, 0, 280f),
                new Weather(10800, Weather.Condition.RAIN, 0, 290f),
                new Weather(21600, Weather.Condition.SNOW, 0, 280f)));

        // 14400 s is 4 h, a third of the way from the 3 h entry (290) to the 6 h entry (280): 290
        // − 10/3 ≈ 286.67. RAIN is the condition of the 3 h entry, which is both the entry before
        // 4 h and the nearer one.
        Weather at4 = byHour.getWeather(14400);
        assertEquals(290f - 10f / 3, at4.getTemperature(), 0.01);
        assertEquals(Weather.Condition.RAIN, at4.getCondition());
    }
}

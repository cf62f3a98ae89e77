/*
 * Tests LocationActivity and its map view. The checks cover the action bar subtitle before and
 * after a location broadcast, and the drawn map read pixel by pixel against SunPosition. A tap on
 * the map opens a coordinate dialog whose values become a forced location. SunPosition itself is
 * checked at two solstices. Pixel positions follow a mapping of two pixels per degree on a 720×360
 * bitmap.
 */
package com.fenvalix.wclock;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.fenvalix.wclock.context.AppContext;
import com.fenvalix.wclock.service.LocationService;
import com.fenvalix.wclock.sun.LatLonPoint;
import com.fenvalix.wclock.sun.SunPosition;

import java.util.Calendar;
import java.util.TimeZone;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

public class LocationScreenTest extends AppTestBase {

    private LocationActivity open() {
        return Robolectric.buildActivity(LocationActivity.class).setup().get();
    }

    /**
     * At 720×360, a point maps to x = 360 + 2·lon and y = 180 - 2·lat. For example, lat 0 and lon
     * 0 land at the centre, (360, 180).
     */
    private static Bitmap draw(LocationView map) {
        Bitmap bitmap = Bitmap.createBitmap(720, 360, Bitmap.Config.ARGB_8888);
        map.draw(new Canvas(bitmap));
        return bitmap;
    }

    @Test
    public void subtitleShowsCoordinatesAndSunTimesOrTheNetworkHint() {
        LocationActivity screen = open();
        // Before any location is stored, the subtitle must be the network hint string.
        assertEquals(screen.getString(R.string.widget_network), screen.getSupportActionBar().getSubtitle().toString());

        AppContext.settings().setLocation(new LocationService.Location(50.0812, 14.4378));
        // The broadcast plus idle lets the activity react on the main thread and rebuild the
        // subtitle.
        app.sendBroadcast(new Intent(LocationService.ACTION_LOCATION_FOUND));
        shadowOf(Looper.getMainLooper()).idle();

        String subtitle = screen.getSupportActionBar().getSubtitle().toString();
        // Coordinates are expected to two decimals (50.0812 gives 50.08, 14.4378 gives 14.44),
        // followed by two h:mm times.
        assertTrue(subtitle, subtitle.contains(": 50.08, 14.44; "));
        assertTrue(subtitle, subtitle.matches(".*: \\d{1,2}:\\d\\d, \\d{1,2}:\\d\\d"));
    }

    @Test
    public void mapShowsMarkerSunAndNightShade() {
        AppContext.settings().setLocation(new LocationService.Location(0, 0));
        LocationView map = (LocationView) open().findViewById(R.id.location_view);

        Bitmap drawn = draw(map);

        LatLonPoint sun = SunPosition.sunPosition(System.currentTimeMillis());
        // Uses the same mapping as draw. For example, a sub-solar point at lon 30° and lat 20°
        // gives pixel (420, 140). The int cast truncates.
        int sunX = (int) (360 + 2 * Math.toDegrees(sun.getLon()));
        int sunY = (int) (180 - 2 * Math.toDegrees(sun.getLat()));
        // The column 180° of longitude away from the sun is 360 pixels over, wrapped modulo 720.
        int nightX = (sunX + 360) % 720;
        // The stored location 0,0 is at the bitmap centre, where a mostly red marker is expected.
        int marker = drawn.getPixel(360, 180);
        assertTrue(Color.red(marker) > 150 && Color.green(marker) < 30);
        assertEquals(Color.rgb(0xFF, 0xEB, 0x3B), drawn.getPixel(sunX, sunY));
        int map0 = Color.rgb(0x2E, 0x7D, 0x32);
        // 180 + (sunY - 180)·-1 mirrors sunY about the equator. Together with nightX, this gives
        // the point opposite the sun, which must be greener-darker than the plain map colour.
        assertTrue(Color.green(drawn.getPixel(nightX, 180 + (sunY - 180) * -1)) < Color.green(map0));
    }

    /** Taps the map at the point and gives the dialog's latitude and longitude fields. */
    private static EditText[] tap(LocationView map, float x, float y) {
        long now = SystemClock.uptimeMillis();
        map.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        // The dialog's view is expected to be a LinearLayout with the latitude field first and the
        // longitude field second.
        LinearLayout fields = (LinearLayout) shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getView();
        return new EditText[] { (EditText) fields.getChildAt(0), (EditText) fields.getChildAt(1) };
    }

    private static void set() {
        // Idles after the click so that work the button posts, such as starting the service, has
        // run.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void tappingTheMapSetsAForcedLocation() {
        LocationView map = (LocationView) open().findViewById(R.id.location_view);
        draw(map);

        // Pixel (540, 90) is lon (540 - 360) / 2 = 90 and lat (180 - 90) / 2 = 45. A latitude of
        // "north" must store no location and start no service.
        tap(map, 540, 90)[0].setText("north");
        set();
        assertNull(AppContext.settings().getLocation());
        assertNull(shadowOf(app).getNextStartedService());

        EditText[] fields = tap(map, 540, 90);
        assertEquals("45.0", fields[0].getText().toString());
        assertEquals("90.0", fields[1].getText().toString());
        set();
        assertEquals(45.0, AppContext.settings().getLocation().getLat(), 0.001);
        assertEquals(90.0, AppContext.settings().getLocation().getLon(), 0.001);
        assertTrue(AppContext.settings().isLocationForce());
        // A forced location clears the place name to the empty string and must start WidgetService
        // with FORCE_UPDATE.
        assertEquals("", AppContext.settings().getLocationName());
        assertTrue(shadowOf(app).getNextStartedService().getBooleanExtra(WidgetService.FORCE_UPDATE, false));
    }

    /** Clears the field and types the keys into it, as the keyboard does. */
    private static void type(EditText field, int... keys) {
        // Key events go through the field's input handling, unlike setText, so this checks that
        // the field accepts a minus sign and a period.
        field.setText("");
        for (int key : keys) {
            field.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, key));
            field.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, key));
        }
    }

    @Test
    public void southernWesternAndDecimalCoordinatesCanBeTyped() {
        LocationView map = (LocationView) open().findViewById(R.id.location_view);
        draw(map);

        EditText[] fields = tap(map, 540, 90);
        type(fields[0], KeyEvent.KEYCODE_MINUS, KeyEvent.KEYCODE_3, KeyEvent.KEYCODE_3, KeyEvent.KEYCODE_PERIOD, KeyEvent.KEYCODE_5);
        type(fields[1], KeyEvent.KEYCODE_MINUS, KeyEvent.KEYCODE_7, KeyEvent.KEYCODE_0, KeyEvent.KEYCODE_PERIOD, KeyEvent.KEYCODE_2, KeyEvent.KEYCODE_5);
        set();

        assertEquals(-33.5, AppContext.settings().getLocation().getLat(), 0.001);
        assertEquals(-70.25, AppContext.settings().getLocation().getLon(), 0.001);
    }

    @Test
    public void subSolarPointFollowsTheSeasonAndTheHour() {
        // A UTC calendar plus clear() pins the instant with no local offset and no leftover
        // fields.
        Calendar solstice = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        solstice.clear();
        solstice.set(2024, Calendar.JUNE, 20, 12, 0);
        LatLonPoint noon = SunPosition.sunPosition(solstice.getTimeInMillis());
        assertEquals(23.4, Math.toDegrees(noon.getLat()), 0.2);
        // At 12:00 UTC the sun stands near Greenwich. At 00:00 it is near ±180°, so the next check
        // compares the absolute value. At 18:00 UTC it is near -90°.
        assertEquals(0, Math.toDegrees(noon.getLon()), 1.5);

        solstice.set(Calendar.HOUR_OF_DAY, 0);
        assertEquals(180, Math.abs(Math.toDegrees(SunPosition.sunPosition(solstice.getTimeInMillis()).getLon())), 1.5);

        solstice.set(2024, Calendar.DECEMBER, 21, 18, 0);
        LatLonPoint winter = SunPosition.sunPosition(solstice.getTimeInMillis());
        assertEquals(-23.4, Math.toDegrees(winter.getLat()), 0.2);
        assertEquals(-90, Math.toDegrees(winter.getLon()), 1.5);
    }
}

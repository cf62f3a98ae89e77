/*
 * Tests ForecastActivity against forecast points stored for the place named in settings. Each test
 * saves Weather rows through the base class, builds the activity and reads text or images from the
 * adapter's rows. The tests cover the row count in trial mode, precipitation text, temperature
 * units, and day or night icons when no location is stored.
 */
package com.fenvalix.wclock;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.preference.PreferenceManager;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.fenvalix.wclock.context.AppContext;
import com.fenvalix.wclock.context.Settings;
import com.fenvalix.wclock.domain.Weather;

import java.util.Calendar;

import org.junit.Test;
import org.robolectric.Robolectric;

public class ForecastTest extends AppTestBase {

    /**
     * Works only when the id names a TextView in the row; any other view type throws
     * ClassCastException.
     */
    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    @Test
    public void listsTheForecastWithTrialUnlockRow() {
        AppContext.settings().setLocationName("Here");
        // The timestamp is in seconds, and later points come every 10800 s (3 h), which matches
        // the "mm/3h" unit checked below. 268.15 K is -5 °C.
        Weather first = saveWeather("Here", 1800000000L, Weather.Condition.SNOW, 268.15f, 90);
        first.setSnow(1.5f);
        first.setDesc("light snow ");
        // Saved a second time because saveWeather stored the row before the snow and the
        // description were set.
        AppContext.db().save(first);
        for (int i = 1; i < 10; i++) {
            saveWeather("Here", 1800000000L + i * 10800, Weather.Condition.CLEAR, 283.15f, 0);
        }

        ForecastActivity forecast = Robolectric.buildActivity(ForecastActivity.class).setup().get();
        ListAdapter rows = forecast.getListAdapter();

        // Ten points are stored but nine rows are expected, and the row at index 8 must carry the
        // unlock text in trial mode.
        assertEquals(9, rows.getCount());
        View row = rows.getView(0, null, forecast.getListView());
        // The description is expected upper-cased, with its trailing space kept.
        assertEquals("LIGHT SNOW ", text(row, R.id.row_desc));
        assertTrue(text(row, R.id.row_caption).endsWith(forecast.getString(R.string.snow) + "\n"));
        assertTrue(text(row, R.id.row_data).endsWith("1.5 mm/3h\n"));
        // The second point has no snow, so its data text must have no precipitation line.
        assertFalse(text(rows.getView(1, null, forecast.getListView()), R.id.row_data).contains("mm/3h"));
        assertEquals(forecast.getString(R.string.unlock_text2), text(rows.getView(8, null, forecast.getListView()), R.id.row_desc));
    }

    @Test
    public void temperaturesShowInTheChosenUnit() {
        AppContext.settings().setLocationName("Here");
        saveWeather("Here", 1800000000L, Weather.Condition.CLEAR, 300f, 0);
        // 300 K gives 26.85 °C, shown as 27, and 80.33 °F, shown as 80. Unit 3 shows the Kelvin
        // value as it is. The index is unit - 1.
        String[] shown = { " 27° ", " 80° ", " 300° " };
        for (int unit = 1; unit <= 3; unit++) {
            // commit() writes at once, so the activity built next reads the new unit.
            PreferenceManager.getDefaultSharedPreferences(app).edit().putString(Settings.SETTINGS_DEG, "" + unit).commit();
            ForecastActivity forecast = Robolectric.buildActivity(ForecastActivity.class).setup().get();
            View row = forecast.getListAdapter().getView(0, null, forecast.getListView());
            assertEquals(shown[unit - 1], text(row, R.id.row_temp));
        }
    }

    @Test
    public void withoutALocationLaterDaysTakeSunFromEightToEighteen() {
        AppContext.settings().setLocationName("Here");
        Calendar later = Calendar.getInstance();
        // Two days ahead, at 12:00 and 21:00 local time. Only the hour is set, so both times keep
        // the current minute. With no location stored, the test expects the sun icon at noon and
        // the moon at 21:00.
        later.add(Calendar.DAY_OF_YEAR, 2);
        later.set(Calendar.HOUR_OF_DAY, 12);
        saveWeather("Here", later.getTimeInMillis() / 1000, Weather.Condition.CLEAR, 283.15f, 0);
        later.set(Calendar.HOUR_OF_DAY, 21);
        saveWeather("Here", later.getTimeInMillis() / 1000, Weather.Condition.CLEAR, 283.15f, 0);

        ForecastActivity forecast = Robolectric.buildActivity(ForecastActivity.class).setup().get();
        int[] shown = new int[2];
        for (int i = 0; i < 2; i++) {
            ImageView day = (ImageView) forecast.getListAdapter().getView(i, null, forecast.getListView()).findViewById(R.id.row_day);
            shown[i] = shadowOf(day.getDrawable()).getCreatedFromResId();
        }
        assertArrayEquals(new int[] { R.drawable.sun, R.drawable.moon }, shown);
    }
}

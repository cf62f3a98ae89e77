/*
 * Tests the tabbed charts of GraphActivity. Each test stores forecast points for "Here", opens the
 * screen, runs queued main-thread work, and inspects the GraphicalView that is the panel's first
 * child. The base class starts in trial mode. One test installs an unlock package to check every
 * tab, and one checks the toast shown when nothing is stored.
 */
package com.fenvalix.wclock;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.ViewGroup;

import com.actionbarsherlock.app.ActionBar;
import com.fenvalix.wclock.common.TrialFilter;
import com.fenvalix.wclock.context.AppContext;
import com.fenvalix.wclock.context.Settings;
import com.fenvalix.wclock.domain.Weather;

import org.achartengine.GraphicalView;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

public class GraphTest extends AppTestBase {

    private GraphActivity open() {
        AppContext.settings().setLocationName("Here");
        GraphActivity graph = Robolectric.buildActivity(GraphActivity.class).setup().get();
        // Runs the work posted to the main thread, so the chart and any toast exist before the
        // asserts.
        shadowOf(Looper.getMainLooper()).idle();
        return graph;
    }

    private static GraphicalView chart(GraphActivity graph) {
        // Only valid while the chart is the panel's first child. Changing tabs is expected to
        // replace that child.
        return (GraphicalView) ((ViewGroup) graph.findViewById(R.id.panel)).getChildAt(0);
    }

    @Test
    public void temperatureTabChartsTheStoredForecast() {
        saveWeather("Here", 1800000000L, Weather.Condition.CLEAR, 283.15f, 0);
        saveWeather("Here", 1800010800L, Weather.Condition.RAIN, 293.15f, 0);
        saveWeather("Here", 1800021600L, Weather.Condition.RAIN, 288.15f, 0);
        // Unit "1" gives Celsius: 283.15, 293.15 and 288.15 K become 10, 20 and 15.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString(Settings.SETTINGS_DEG, "1").commit();

        GraphActivity graph = open();

        GraphicalView chart = chart(graph);
        assertEquals(5, graph.getSupportActionBar().getTabCount());
        // Two series are expected, the temperatures and their running average.
        assertEquals(2, chart.getDataset().getSeriesCount());
        assertEquals(3, chart.getDataset().getSeriesAt(0).getItemCount());
        assertEquals(20, chart.getDataset().getSeriesAt(0).getY(1), 0.001);
        // the running average: 10, 15, 15
        assertEquals(15, chart.getDataset().getSeriesAt(1).getY(2), 0.001);
        // The Y axis is the data range padded by 0.1 at each end: 10 - 0.1 = 9.9 and 20 + 0.1 =
        // 20.1.
        assertEquals(9.9, chart.getRenderer().getYAxisMin(), 0.001);
        assertEquals(20.1, chart.getRenderer().getYAxisMax(), 0.001);
        // The first timestamp, 1800000000 s, turned into milliseconds.
        assertEquals(1800000000000d, chart.getRenderer().getXAxisMin(), 0);
    }

    @Test
    public void trialShowsTheUnlockDialogForOtherTabs() {
        saveWeather("Here", 1800000000L, Weather.Condition.CLEAR, 283.15f, 0);
        GraphActivity graph = open();
        GraphicalView temperature = chart(graph);

        graph.getSupportActionBar().selectTab(graph.getSupportActionBar().getTabAt(2));

        assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
        // The same view instance must still be shown, so the locked tab did not replace the
        // temperature chart.
        assertSame(temperature, chart(graph));
    }

    @Test
    public void unlockedEveryTabDrawsItsChart() throws Exception {
        PackageInfo unlock = new PackageInfo();
        unlock.packageName = TrialFilter.KEY_PACKAGE;
        unlock.signatures = new Signature[] { new Signature("abcd") };
        PackageInfo self = app.getPackageManager().getPackageInfo(app.getPackageName(), 0);
        // The app's own package gets the same signatures as the unlock package, and TrialFilter is
        // re-evaluated only after both installs. The test expects this to leave trial mode, since
        // no dialog may appear below.
        self.signatures = unlock.signatures;
        shadowOf(app.getPackageManager()).installPackage(self);
        shadowOf(app.getPackageManager()).installPackage(unlock);
        TrialFilter.getInstance().reevaluate();
        saveWeather("Here", 1800000000L, Weather.Condition.SNOW, 270f, 90);
        Weather wet = saveWeather("Here", 1800010800L, Weather.Condition.RAIN, 280f, 40);
        wet.setRain(2.5f);
        wet.setHumidity(70);
        wet.setWindSpeed(4f);
        // Saved again so that the rain, humidity and wind set after saveWeather are stored.
        AppContext.db().save(wet);

        GraphActivity graph = open();
        ActionBar bar = graph.getSupportActionBar();
        // Per tab, the expected Y maximum is the largest stored value plus 0.1: rain 2.5, cloud
        // 90, humidity 70, wind 4 (tabs 1 to 4).
        double[] expectedMax = { 2.6, 90.1, 70.1, 4.1 };
        for (int tab = 1; tab < 5; tab++) {
            bar.selectTab(bar.getTabAt(tab));
            assertEquals(expectedMax[tab - 1], chart(graph).getRenderer().getYAxisMax(), 0.001);
        }
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void withoutDataAToastSaysSo() {
        GraphActivity graph = open();
        assertEquals("No weather data, maybe there is no network?", ShadowToast.getTextOfLatestToast());
        // Even with no data, the first series is expected to hold one item.
        assertEquals(1, chart(graph).getDataset().getSeriesAt(0).getItemCount());
    }
}

package com.fenvalix.wclock;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.provider.Settings;

import com.fenvalix.wclock.common.TrialFilter;
import com.fenvalix.wclock.context.AppContext;
import com.fenvalix.wclock.domain.Weather;

import java.lang.reflect.Field;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowPausedAsyncTask;

/**
 * Each test starts in trial mode with a fresh application: the process-wide AppContext is bound
 * to it anew, and the service's background work runs at once on the calling thread.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public abstract class AppTestBase {

    protected Application app;

    @Before
    public void freshApp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        Field context = AppContext.class.getDeclaredField("context");
        context.setAccessible(true);
        context.set(AppContext.getInstance(), null);
        AppContext.getInstance().init(app);
        TrialFilter.getInstance().initialize(app);
        TrialFilter.getInstance().reevaluate();
        Settings.System.putString(app.getContentResolver(), Settings.Secure.LOCATION_PROVIDERS_ALLOWED, "network,gps");
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).setLocationEnabled(false);
    }

    /** Runs every WidgetService start that was asked for, as Android would. */
    protected void runStartedServices() {
        Intent intent;
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            Robolectric.buildService(WidgetService.class, intent).create().startCommand(0, 1);
        }
    }

    /** Stores a forecast point for the place, ts in seconds, temperature in Kelvin. */
    protected static Weather saveWeather(String place, long ts, Weather.Condition condition, float kelvin, int cloud) {
        Weather w = new Weather(ts, condition, cloud, kelvin);
        w.setPlace(place);
        AppContext.db().save(w);
        return w;
    }
}

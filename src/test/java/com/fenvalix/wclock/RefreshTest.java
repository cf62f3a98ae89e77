/*
 * Runs WidgetService refreshes against a local HTTP weather stub. Before each test,
 * Settings.WEATHER_URL is pointed at the stub's port, and the stub is stopped afterwards. Each
 * test starts the service with FORCE_UPDATE and then checks the location settings, the stored
 * places and forecasts, and the broadcasts sent. The cases are a forced location, a
 * network-provider fix, a lookup that gets no fix, and no connectivity.
 */
package com.fenvalix.wclock;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.os.Looper;

import com.fenvalix.wclock.context.AppContext;
import com.fenvalix.wclock.context.Settings;
import com.fenvalix.wclock.domain.Place;
import com.fenvalix.wclock.service.LocationService;
import com.sun.net.httpserver.HttpServer;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowLocationManager;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import weatherstub.WeatherServiceStub;

public class RefreshTest extends AppTestBase {

    private HttpServer weatherService;

    @Before
    public void startWeatherService() throws Exception {
        // Port 0 lets the system pick a free port, and the URL uses the port actually bound.
        weatherService = WeatherServiceStub.start(0);
        Settings.WEATHER_URL = "http://127.0.0.1:" + weatherService.getAddress().getPort() + "/data/2.5/";
    }

    @After
    public void stopWeatherService() {
        // A delay of 0 stops the stub at once, so the next test starts its own.
        weatherService.stop(0);
    }

    private static Intent forceUpdate(Context context) {
        return new Intent(context, WidgetService.class).putExtra(WidgetService.FORCE_UPDATE, true);
    }

    /**
     * Scans every broadcast sent so far in the test. Order and count are not checked.
     */
    private boolean updateDone() {
        for (Intent sent : shadowOf(app).getBroadcastIntents()) {
            if (WidgetService.ACTION_UPDATE_DONE.equals(sent.getAction())) {
                return true;
            }
        }
        return false;
    }

    private int weatherDraws() {
        int draws = 0;
        for (Intent sent : shadowOf(app).getBroadcastIntents()) {
            // Counts only view updates aimed at the clock_weather view.
            if (WidgetService.ACTION_UPDATE_VIEW.equals(sent.getAction()) && sent.getIntExtra(WidgetService.UPDATE_VIEW_ID, 0) == R.id.clock_weather) {
                draws++;
            }
        }
        return draws;
    }

    @Test
    public void forcedRefreshStoresPlaceAndForecast() {
        AppContext.settings().setLocationForce(true);
        // An empty name lets the test expect the name Prague to come from the stub's reply for
        // these coordinates.
        AppContext.settings().setLocationName("");
        AppContext.settings().setLocation(new LocationService.Location(50.1, 14.4));

        // The base class runs background work inline, so the whole refresh has finished when
        // startCommand returns.
        Robolectric.buildService(WidgetService.class, forceUpdate(app)).create().startCommand(0, 1);

        assertEquals("Prague", AppContext.settings().getLocationName());
        Place place = AppContext.db().find("Prague");
        assertTrue(place.getSunrise() > 0 && place.getSunset() > place.getSunrise());
        // Forty forecast points are expected to be stored for Prague.
        assertEquals(40, AppContext.db().findAll("Prague").size());
        // one from the first six forecasts during the fetch, one at its end
        assertEquals(2, weatherDraws());
        assertTrue(updateDone());
    }

    private ShadowLocationManager location() {
        return shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE));
    }

    /**
     * Runs a forced refresh in the background with network location on, handing the fix, if there
     * is one, to the listener that the lookup registers. Says whether a listener was registered.
     */
    private boolean refreshWithNetworkLocation(Location fix) throws Exception {
        ShadowLocationManager location = location();
        // Location was switched off in the base class. Here only the network provider is on.
        location.setLocationEnabled(true);
        location.setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        location.setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
        ExecutorService background = Executors.newSingleThreadExecutor();
        // A real background thread is used, so the lookup can wait for a fix while this thread
        // runs the main looper and feeds the fix.
        ShadowPausedAsyncTask.overrideExecutor(background);

        Robolectric.buildService(WidgetService.class, forceUpdate(app)).create().startCommand(0, 1);
        // Shut down once the service has queued its work, so awaitTermination returns when that
        // work ends.
        background.shutdown();
        boolean listened = false;
        // Every 20 ms it runs main-thread work and, while a listener is registered, hands it the
        // fix again.
        while (!background.awaitTermination(20, TimeUnit.MILLISECONDS)) {
            shadowOf(Looper.getMainLooper()).idle();
            if (!location.getLocationUpdateListeners().isEmpty()) {
                listened = true;
                if (fix != null) {
                    location.simulateLocation(fix);
                }
            }
        }
        return listened;
    }

    @Test
    public void unforcedRefreshResolvesTheDeviceLocation() throws Exception {
        Location fix = new Location(LocationManager.NETWORK_PROVIDER);
        fix.setLatitude(35.7);
        fix.setLongitude(139.7);

        refreshWithNetworkLocation(fix);

        assertEquals(35.7, AppContext.settings().getLocation().getLat(), 0.001);
        // The test expects the stub's reply for 35.7, 139.7 to name Tokyo and to store forecasts
        // for it.
        assertEquals("Tokyo", AppContext.settings().getLocationName());
        assertFalse(AppContext.db().findAll("Tokyo").isEmpty());
        assertTrue(updateDone());
    }

    @Test
    public void withoutAFixTheWaitEndsWithTheStoredLocationAndNoListener() throws Exception {
        AppContext.settings().setLocation(new LocationService.Location(50.1, 14.4));

        // A listener must have been registered even though no fix ever came.
        assertTrue(refreshWithNetworkLocation(null));

        // When the wait ends, the listener must be removed, and the stored Prague location is used
        // instead.
        assertTrue(location().getLocationUpdateListeners().isEmpty());
        assertEquals("Prague", AppContext.settings().getLocationName());
        assertTrue(updateDone());
    }

    @Test
    public void withoutConnectivityNothingIsFetched() {
        // A null active network means no connection.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        AppContext.settings().setLocationForce(true);
        AppContext.settings().setLocation(new LocationService.Location(50.1, 14.4));

        Robolectric.buildService(WidgetService.class, forceUpdate(app)).create().startCommand(0, 1);

        // The name is never set in this test, so it stays null. Nothing is fetched or stored, yet
        // UPDATE_DONE must still be sent.
        assertNull(AppContext.settings().getLocationName());
        assertTrue(AppContext.db().findPlaces().isEmpty());
        assertTrue(updateDone());
    }
}

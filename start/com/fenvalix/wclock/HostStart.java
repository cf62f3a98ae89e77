/*
 * Sets the weather URL and a network location fix first, then hands AsyncTask work to a one-thread
 * executor and shows MainActivity. Next it places the widget and runs each started WidgetService.
 * While each service runs, the main looper is pumped and any waiting location listener is fed the
 * fix, until the executor is idle. Last, it renders the main screen and the widget to PNG files
 * and copies the app's files beside them.
 */
package com.fenvalix.wclock;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.view.View;

import com.fenvalix.wclock.context.Settings;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLocationManager;
import org.robolectric.shadows.ShadowPausedAsyncTask;

/**
 * The app's start under Robolectric, its host here; not a test. It does what the device and the
 * launcher do: network location allowed with a fix at -Dlocation (lat,lon), MainActivity shown,
 * the widget placed (its enable and update broadcasts delivered), each started service run, and
 * writes what a user sees under target/host/. -Dweather.url points the app at a weather service.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = ShadowWidgetHost.class)
public class HostStart {

    @Test
    public void start() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Set before anything below starts the app's code, so every later request in this run uses
        // it.
        if (System.getProperty("weather.url") != null) {
            Settings.WEATHER_URL = System.getProperty("weather.url");
        }
        // Defaults to 50.08,14.44. The value must be two comma-separated decimals, or parsing
        // throws.
        String[] latLon = System.getProperty("location", "50.08,14.44").split(",");
        Location fix = new Location(LocationManager.NETWORK_PROVIDER);
        fix.setLatitude(Double.parseDouble(latLon[0]));
        fix.setLongitude(Double.parseDouble(latLon[1]));
        android.provider.Settings.System.putString(app.getContentResolver(),
                android.provider.Settings.Secure.LOCATION_PROVIDERS_ALLOWED, "network,gps");
        ShadowLocationManager location = shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE));
        location.setLocationEnabled(true);
        // Only the network provider is on, and it already holds the fix, so last-known queries get
        // it at once.
        location.setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        location.setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
        location.setLastKnownLocation(LocationManager.NETWORK_PROVIDER, fix);

        // One worker thread replaces Robolectric's paused AsyncTask executor, so tasks really run
        // in the background, one at a time. The loop below reads this executor's active count and
        // queue to tell when they are done.
        ThreadPoolExecutor background = new ThreadPoolExecutor(1, 1, 0, TimeUnit.SECONDS, new LinkedBlockingQueue<Runnable>());
        ShadowPausedAsyncTask.overrideExecutor(background);

        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        int widgetId = shadowOf(AppWidgetManager.getInstance(app)).createWidget(WeatherClockWidget.class, R.layout.widget);

        Intent started;
        // Each start intent is run as a new WidgetService. Starts queued while one runs are taken
        // on a later pass, so the loop ends only when no start is left.
        while ((started = shadowOf(app).getNextStartedService()) != null) {
            Robolectric.buildService(WidgetService.class, started).create().startCommand(0, 1);
            do {
                // Each round moves the main looper's clock on by 50 ms, answers any live location
                // request with the fix, and sleeps so the worker can progress.
                shadowOf(Looper.getMainLooper()).idleFor(50, TimeUnit.MILLISECONDS);
                if (!location.getLocationUpdateListeners().isEmpty()) {
                    location.simulateLocation(fix);
                }
                Thread.sleep(50);
            } while (background.getActiveCount() > 0 || !background.getQueue().isEmpty());
        }
        shadowOf(Looper.getMainLooper()).idle();

        File out = new File("target/host");
        out.mkdirs();
        System.out.println("Main screen: " + draw(main.getWindow().getDecorView(), new File(out, "main.png")));
        System.out.println("Widget: " + draw(shadowOf(AppWidgetManager.getInstance(app)).getViewFor(widgetId), new File(out, "widget.png")));
        // Copies each file in the app's files directory, replacing copies left by an earlier run.
        for (File image : app.getFilesDir().listFiles()) {
            File copy = new File(out, image.getName());
            Files.copy(image.toPath(), copy.toPath(), java.nio.file.StandardCopyOption.REPLACE_EXISTING);
            System.out.println("Widget image: " + copy.getAbsolutePath());
        }
    }

    private static String draw(View view, File file) throws Exception {
        // A view never laid out has width 0, so it is measured and laid out at exactly 600 × 600
        // px; a view already laid out keeps its size.
        if (view.getWidth() == 0) {
            view.measure(View.MeasureSpec.makeMeasureSpec(600, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(600, View.MeasureSpec.EXACTLY));
            view.layout(0, 0, 600, 600);
        }
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        // Opaque fill first, so transparent parts of the view come out slate in the PNG rather
        // than transparent.
        canvas.drawColor(0xFF455A64);
        view.draw(canvas);
        FileOutputStream stream = new FileOutputStream(file);
        // PNG is lossless, so the quality argument of 100 has no effect.
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
        stream.close();
        return file.getAbsolutePath();
    }
}

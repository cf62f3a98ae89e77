/*
 * Tests MainActivity: start() builds it and drains the main looper. The checks cover the
 * visibility of the hints, the buy button, the place spinner and preview updates from broadcasts.
 * They also cover choosing a place, the refresh progress indicator, menu navigation and the buy
 * button's market link. Service starts and activity starts are read from Robolectric's queues on
 * the shadow application. Because those queues also hold the starts made while opening the screen,
 * some tests drain them first.
 */
package com.fenvalix.wclock;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.widget.ImageView;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.Spinner;

import com.fenvalix.wclock.context.AppContext;
import com.fenvalix.wclock.domain.Place;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

public class MainScreenTest extends AppTestBase {

    private MainActivity start() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return main;
    }

    @Test
    public void showsHintsBuyButtonAndPlaceList() {
        // Overrides the base class's "network,gps" with "gps" only, so the network hint must be
        // visible.
        Settings.System.putString(app.getContentResolver(), Settings.Secure.LOCATION_PROVIDERS_ALLOWED, "gps");
        AppContext.db().save(new Place("Prague", 50.08, 14.44));
        AppContext.db().save(new Place("Brno", 49.2, 16.6));
        AppContext.settings().setLocationName("Prague");
        AppContext.settings().setLocationForce(true);

        MainActivity main = start();

        assertEquals(View.VISIBLE, main.findViewById(R.id.help).getVisibility());
        assertEquals(View.VISIBLE, main.findViewById(R.id.buy).getVisibility());
        assertEquals(View.VISIBLE, main.findViewById(R.id.network).getVisibility());
        Spinner places = find(main.getWindow().getDecorView(), Spinner.class);
        // Three entries: the current-location item first, then the two saved places.
        assertEquals(3, places.getCount());
        assertEquals(main.getString(R.string.current_location), places.getItemAtPosition(0));
        // With a forced location named Prague, the spinner must select that place.
        assertEquals("Prague", places.getSelectedItem());
        // opening the screen redraws the face only
        assertTrue(shadowOf(app).getNextStartedService().hasExtra(WidgetService.FORCE_UPDATE_FACE));
        // Exactly one start is expected: the queue is empty after it.
        assertNull(shadowOf(app).getNextStartedService());
    }

    /**
     * Searches depth-first and returns the first view of the type that isShown, which needs it and
     * every ancestor to be visible and attached. Returns null when there is none. It finds the
     * place spinner and the action bar progress bar without knowing their ids.
     */
    private static <T extends View> T find(View view, Class<T> type) {
        if (type.isInstance(view) && view.isShown()) {
            return type.cast(view);
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            T found = find(((ViewGroup) view).getChildAt(i), type);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    @Test
    public void networkHintHiddenWhenNetworkLocationAllowed() {
        MainActivity main = start();
        // The base class allows the network provider, so the hint must be GONE.
        assertEquals(View.GONE, main.findViewById(R.id.network).getVisibility());
    }

    @Test
    public void updateViewBroadcastFillsThePreview() throws Exception {
        MainActivity main = start();
        // Writes a 4×4 PNG to the app's files directory. Its file URI is sent as the view's image.
        java.io.File image = app.getFileStreamPath("face.png");
        android.graphics.Bitmap bitmap = android.graphics.Bitmap.createBitmap(4, 4, android.graphics.Bitmap.Config.ARGB_8888);
        java.io.FileOutputStream out = new java.io.FileOutputStream(image);
        bitmap.compress(android.graphics.Bitmap.CompressFormat.PNG, 100, out);
        out.close();

        app.sendBroadcast(new Intent(WidgetService.ACTION_UPDATE_VIEW)
                .putExtra(WidgetService.UPDATE_VIEW_ID, R.id.clock_face)
                .putExtra(WidgetService.UPDATE_VIEW_URL, Uri.fromFile(image).toString()));
        shadowOf(Looper.getMainLooper()).idle();

        assertNotNull(((ImageView) main.findViewById(R.id.clock_face)).getDrawable());
        // Only the view named by UPDATE_VIEW_ID must receive the image, so clock_hands stays
        // empty.
        assertNull(((ImageView) main.findViewById(R.id.clock_hands)).getDrawable());
    }

    @Test
    public void pickingAPlaceForcesItAndRefreshes() {
        AppContext.db().save(new Place("Brno", 49.2, 16.6));
        MainActivity main = start();
        // Empties the queue of service starts left from opening the screen, so the later check
        // sees only the start caused by the pick.
        while (shadowOf(app).getNextStartedService() != null) {
        }

        // Item 1 is Brno, because item 0 is the current-location entry.
        main.getSupportActionBar().setSelectedNavigationItem(1);
        shadowOf(Looper.getMainLooper()).idle();

        assertTrue(AppContext.settings().isLocationForce());
        assertEquals("Brno", AppContext.settings().getLocationName());
        assertEquals(49.2, AppContext.settings().getLocation().getLat(), 0.001);
        assertTrue(shadowOf(app).getNextStartedService().getBooleanExtra(WidgetService.FORCE_UPDATE, false));
        assertEquals(main.getString(R.string.refreshing), ShadowToast.getTextOfLatestToast());

        // Going back to item 0 must turn the forced location off.
        main.getSupportActionBar().setSelectedNavigationItem(0);
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(AppContext.settings().isLocationForce());
    }

    @Test
    public void menuRefreshShowsProgressUntilTheUpdateIsDone() {
        MainActivity main = start();
        while (shadowOf(app).getNextStartedService() != null) {
        }
        View bar = main.getWindow().getDecorView();
        // No visible progress bar before the refresh.
        assertNull(find(bar, ProgressBar.class));

        assertTrue(shadowOf(main).clickMenuItem(R.id.menu_refresh));
        assertTrue(shadowOf(app).getNextStartedService().getBooleanExtra(WidgetService.FORCE_UPDATE, false));
        assertEquals(main.getString(R.string.refreshing), ShadowToast.getTextOfLatestToast());
        // The progress bar is expected only after idling, and gone again once the UPDATE_DONE
        // broadcast is handled.
        shadowOf(Looper.getMainLooper()).idle();
        assertNotNull(find(bar, ProgressBar.class));

        app.sendBroadcast(new Intent(WidgetService.ACTION_UPDATE_DONE));
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(find(bar, ProgressBar.class));
    }

    @Test
    public void menuOpensTheOtherScreens() {
        MainActivity main = start();
        // Parallel arrays: menu item i must open screens[i].
        int[] items = { R.id.menu_graph, R.id.menu_forecast, R.id.menu_map, R.id.menu_settings };
        Class<?>[] screens = { GraphActivity.class, ForecastActivity.class, LocationActivity.class, SettingsActivity.class };
        for (int i = 0; i < items.length; i++) {
            shadowOf(main).clickMenuItem(items[i]);
            assertEquals(screens[i].getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        }
    }

    @Test
    public void buyOpensTheMarketOrSaysThereIsNone() {
        MainActivity main = start();
        main.findViewById(R.id.buy).performClick();
        Intent market = shadowOf(app).getNextStartedActivity();
        // The market link must name the unlock package.
        assertEquals(Uri.parse("market://details?id=com.fenvalix.wclock.unlock"), market.getData());

        // With activity checking on, starting an activity that nothing resolves fails, and the
        // second click must fall back to the no_market toast.
        shadowOf(app).checkActivities(true);
        main.findViewById(R.id.buy).performClick();
        assertEquals(main.getString(R.string.no_market), ShadowToast.getTextOfLatestToast());
    }
}

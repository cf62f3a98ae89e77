/*
 * Checks the settings screen that Robolectric builds. Each summary shows the label of the chosen
 * entry. A degrees pick is accepted with no dialog, while face and show-today picks are refused
 * with a dialog whose positive button opens the market page of the unlock package.
 */
package com.fenvalix.wclock;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.net.Uri;
import android.os.Looper;
import android.preference.Preference;

import com.fenvalix.wclock.context.AppContext;
import com.fenvalix.wclock.context.Settings;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

public class SettingsTest extends AppTestBase {

    /** What the preference does with a value its user picks. */
    private static boolean pick(Preference preference, Object value) {
        // Calls the change listener directly instead of clicking; under Android's rule, a false
        // result keeps the new value from being stored.
        return preference.getOnPreferenceChangeListener().onPreferenceChange(preference, value);
    }

    @Test
    public void summariesShowEntriesAndTrialRefusesAllButDegrees() {
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        Preference degrees = settings.findPreference(Settings.SETTINGS_DEG);
        Preference face = settings.findPreference(Settings.SETTINGS_FACE);
        assertEquals("By locale", degrees.getSummary());
        assertEquals("White", face.getSummary());

        assertTrue(pick(degrees, "3"));
        assertEquals("Kelvin", degrees.getSummary());
        assertNull(ShadowAlertDialog.getLatestAlertDialog());

        assertFalse(pick(face, "1"));
        assertFalse(pick(settings.findPreference(Settings.SETTINGS_SHOW_TODAY), true));
        assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
        assertEquals("White", face.getSummary());
        // The refused face pick leaves both the summary and the stored face at 0, White.
        assertEquals(0, AppContext.settings().getFace());

        // the dialog's buy button asks the market for the unlock package
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The dialog button runs its click through the main looper's handler, so the looper must
        // idle before the started activity can be read.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Uri.parse("market://details?id=com.fenvalix.wclock.unlock"), shadowOf(app).getNextStartedActivity().getData());
    }
}

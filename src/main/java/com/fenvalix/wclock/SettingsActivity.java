/*
 * Preferences screen loaded from R.xml.settings. For the four keys listed in preferences, it
 * registers itself as the change listener and shows the chosen list entry as the summary. While
 * the app is in trial mode, changes to any of those keys except SETTINGS_DEG are rejected and an
 * unlock dialog is shown. Otherwise, a list preference's summary follows the new value. Any menu
 * item closes the screen.
 */
package com.fenvalix.wclock;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.preference.ListPreference;
import android.preference.Preference;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockPreferenceActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.fenvalix.wclock.common.Logger;
import com.fenvalix.wclock.common.TrialFilter;
import com.fenvalix.wclock.context.AppContext;
import com.fenvalix.wclock.context.Settings;

/*
 * SherlockActivity based Preferences Screen.
 */
public class SettingsActivity extends  SherlockPreferenceActivity implements Preference.OnPreferenceChangeListener, Preference.OnPreferenceClickListener, SharedPreferences.OnSharedPreferenceChangeListener  {

	/**
	 * Keys that get the change listener and a summary. Each must exist in R.xml.settings, because
	 * the found preference is used without a null check.
	 */
	private String[] preferences = {Settings.SETTINGS_SHOW_TOMORROW, Settings.SETTINGS_SHOW_TODAY, Settings.SETTINGS_DEG, Settings.SETTINGS_FACE};
	private AlertDialog.Builder builder;

	@Override
    public void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// The shared context is initialised before TrialFilter is set up and evaluated.
		AppContext.getInstance().init(getApplicationContext());
		
		TrialFilter.getInstance().initialize(getApplicationContext());
		TrialFilter.getInstance().reevaluate();
		
	    addPreferencesFromResource(R.xml.settings);
	    getSupportActionBar().setDisplayHomeAsUpEnabled(true);
	    getPreferenceScreen().setOnPreferenceChangeListener(this);
	    getPreferenceScreen().setOnPreferenceClickListener(this);

	    for (String key : preferences) {
		    Preference pref = findPreference(key);
		    pref.setOnPreferenceChangeListener(this);
		    if (pref instanceof ListPreference) {
		    	ListPreference listPref = (ListPreference) pref;
		        // Shows the display entry for the stored value. This requires the stored value to
		        // be one of the list's entry values.
		        pref.setSummary(listPref.getEntries()[listPref.findIndexOfValue(listPref.getValue())]);
		    }
		}
    }
	
	@Override
	protected void onStart() {
		super.onStart();
		TrialFilter.getInstance().reevaluate();
	}

	@Override
	public boolean onPreferenceChange(final Preference preference, final Object newValue) {
		boolean result = true;

		// Returning false keeps the old value, so a trial user cannot change these settings. The
		// degree unit stays changeable.
		if (TrialFilter.getInstance().isTrial() && preference != null && !preference.getKey().equals(Settings.SETTINGS_DEG)) {
		  showLicenseAlert();
			result = false; 
		} else if (preference != null && preference instanceof ListPreference) {
	    	ListPreference listPref = (ListPreference) preference;
	        // Uses newValue because the preference still holds the old value while this callback
	        // runs.
	        preference.setSummary(listPref.getEntries()[listPref.findIndexOfValue(newValue.toString())]);
		}
		return result;
	}

	@Override
	public boolean onPreferenceClick(final Preference preference) {
		// Returning false leaves clicks to the default preference handling.
		return false;
	}

	@Override
	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
	}
    
	private void showLicenseAlert() {
	    // The dialog is built on the first rejected change and reused afterwards.
	    if (builder == null) {
	      builder = new AlertDialog.Builder(this);
	      builder.setMessage(R.string.unlock_text).setCancelable(false).setPositiveButton(R.string.botton_buy, new DialogInterface.OnClickListener() {
	        public void onClick(final DialogInterface dialog, final int id) {
	          Logger.logSevere("market://details?id=com.fenvalix.wclock.unlock");
	          final Intent goToMarket = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.fenvalix.wclock.unlock"));
	          goToMarket(goToMarket);
	        }
	      }).setNegativeButton(R.string.botton_free, new DialogInterface.OnClickListener() {
	        public void onClick(final DialogInterface dialog, final int id) {
	          /* don't bother*/
	        }
	      });
	    }
	    AlertDialog alert = builder.create();
	    alert.show();
	  }

	private void goToMarket(final Intent intent) {
    // If no app can open the market URI, a no_market toast is shown instead of failing.
    try {
    	startActivity(intent);
    } catch (Exception e) {
    	Toast.makeText(this, R.string.no_market, Toast.LENGTH_LONG).show();
    }
  }

    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
      getSupportMenuInflater().inflate(R.menu.menu_close, menu);
      return true;
    }

    @Override
	public boolean onOptionsItemSelected(final MenuItem item) {
		// Every menu item, including the up button enabled in onCreate, simply closes the screen.
		finish();
		
		return true;
	}
    
}

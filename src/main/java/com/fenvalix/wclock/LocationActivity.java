/*
 * Shows a location view and puts the saved coordinates with today's civil sunrise and sunset in
 * the action bar subtitle, or a network message when no location is saved. The subtitle is filled
 * in onCreate and refreshed, with the view redrawn, whenever a location-found broadcast arrives
 * while the screen is in the foreground.
 */
package com.fenvalix.wclock;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.text.Html;

import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.luckycatlabs.sunrisesunset.SunriseSunsetCalculator;
import com.luckycatlabs.sunrisesunset.dto.Location;
import com.fenvalix.wclock.context.AppContext;
import com.fenvalix.wclock.service.LocationService;

import java.text.DecimalFormat;
import java.util.Calendar;
import java.util.TimeZone;

public class LocationActivity extends SherlockActivity {

	private LocationView locationView;

	/**
	 * Two decimal places, e.g. a latitude of 52.2297 shows as 52.23.
	 */
	private DecimalFormat format = new DecimalFormat("0.00");

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		AppContext.getInstance().init(getApplicationContext());
		getSupportActionBar().setTitle(R.string.title_location);
		
		setContentView(R.layout.map);
		
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);

		locationView = (LocationView) findViewById(R.id.location_view);

		updateLocation();
		
	}

	private BroadcastReceiver receiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			// Checks the action again even though the filter already limits it, and ignores a null
			// intent.
			if (intent != null && LocationService.ACTION_LOCATION_FOUND.equals(intent.getAction())) {
				updateLocation();
				locationView.invalidate();
			}
		}
	};

	@Override
	protected void onResume() {
		super.onResume();
		// Registered in onResume and removed in onPause, so updates arrive only in the foreground
		// and each registration has a matching unregistration.
		registerReceiver(receiver, new IntentFilter(LocationService.ACTION_LOCATION_FOUND));
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		unregisterReceiver(receiver);
	}
	
	private void updateLocation() {
		
		LocationService.Location lastLocation = AppContext.settings().getLocation();

		if (lastLocation != null) {
			Calendar today = Calendar.getInstance();

			// Sun times for the current date at the saved coordinates, in the device time zone, as
			// formatted strings.
			String dawn = new SunriseSunsetCalculator(new Location(lastLocation.getLat(), lastLocation.getLon()), TimeZone.getDefault())
					.getCivilSunriseForDate(today);

			String dusk = new SunriseSunsetCalculator(new Location(lastLocation.getLat(), lastLocation.getLon()), TimeZone.getDefault())
					.getCivilSunsetForDate(today);

			// A null time shows as ?:?? so the subtitle never reads null.
			if (dawn == null) {
				dawn = "?:??";
			}
			if (dusk == null) {
				dusk = "?:??";
			}

			getSupportActionBar().setSubtitle(getString(R.string.label_location) + ": " + format.format(lastLocation.getLat()) + ", "
					+ format.format(lastLocation.getLon()) + "; " + getString(R.string.label_sun) + ": " + dawn + ", " + dusk);

		} else {
			// The network text goes through Html.fromHtml, so any markup in it is rendered.
			getSupportActionBar().setSubtitle(Html.fromHtml(getString(R.string.widget_network)));
		}
	}
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getSupportMenuInflater().inflate(R.menu.menu_close, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Any selected item closes the screen.
		finish();
		return true;
	}
}

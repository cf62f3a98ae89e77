/*
 * Shows the stored forecast for the saved location as a list, one row per entry, with fewer rows
 * in trial mode. Each time the screen becomes visible, onStart reloads the entries from the
 * database and installs an adapter whose row count and rows both read that list and the trial
 * state. A row shows time, temperature, humidity, cloud, wind and any rain or snow, plus icons for
 * condition, day or night and heavy cloud. Day or night comes from civil sunrise and sunset at the
 * saved location, or from fixed hours when no location is known.
 */
package com.fenvalix.wclock;

import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockListActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.luckycatlabs.sunrisesunset.SunriseSunsetCalculator;
import com.luckycatlabs.sunrisesunset.dto.Location;
import com.fenvalix.wclock.common.Logger;
import com.fenvalix.wclock.common.ResourceUtil;
import com.fenvalix.wclock.common.TimeUtil;
import com.fenvalix.wclock.common.TrialFilter;
import com.fenvalix.wclock.context.AppContext;
import com.fenvalix.wclock.domain.Weather;
import com.fenvalix.wclock.service.LocationService;

import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

public class ForecastActivity extends SherlockListActivity {

	/**
	 * Replaced in every onStart; the adapter's methods read it at call time, not when the adapter
	 * is created.
	 */
	private List<Weather> forecast;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.forecast);
		AppContext.getInstance().init(getApplicationContext());
		// Refreshes the trial state before onStart builds the list, because the row count depends
		// on it.
		TrialFilter.getInstance().reevaluate();

		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setTitle(R.string.app_label);
		getSupportActionBar().setSubtitle(R.string.menu_forecast);
	}
	
	@Override
	protected void onStart() {
		super.onStart();
		forecast = AppContext.db().findAll(AppContext.settings().getLocationName());
		setListAdapter(new ArrayAdapter<Weather>(this, R.layout.forecast_row) {

			@Override
			public int getCount() {
				// In trial mode at most eight entries show, plus one unlock row: 20 entries give 9
				// rows, with data at positions 0 to 7 and the unlock row at 8; 5 entries give 6
				// rows, with the unlock row at 5.
				return TrialFilter.getInstance().isTrial() ? Math.min(forecast.size(), 8) + 1 : forecast.size();
			}

			@Override
			public Weather getItem(int position) {
				return forecast.get(position);
			}

			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				View view = convertView;				
				// A recycled view is rewritten field by field rather than inflated again.
				if (forecast != null) {
					if (view == null) {
						view = View.inflate(ForecastActivity.this, R.layout.forecast_row, null);
					}
					
					Logger.logInfo(TrialFilter.getInstance().isTrial() + " " + position + " " + Math.min(forecast.size(), 8));
					// In trial mode this position is getCount() - 1, so the unlock row never calls
					// getItem and never indexes past the list.
					if (TrialFilter.getInstance().isTrial() && position == Math.min(forecast.size(), 8)) {
						((TextView) view.findViewById(R.id.row_time)).setText("");
						((TextView) view.findViewById(R.id.row_desc)).setText(R.string.unlock_text2);
						((TextView) view.findViewById(R.id.row_temp)).setText("");
						((TextView) view.findViewById(R.id.row_caption)).setText("");
						((TextView) view.findViewById(R.id.row_data)).setText("");
						((ImageView) view.findViewById(R.id.row_cond)).setImageDrawable(getResources().getDrawable(R.drawable.empty));						
						((ImageView) view.findViewById(R.id.row_day)).setImageDrawable(getResources().getDrawable(R.drawable.empty));						
						((ImageView) view.findViewById(R.id.row_cc)).setImageDrawable(getResources().getDrawable(R.drawable.empty));					
					} else {					
						// Timestamps are in seconds and are multiplied by 1000L for Date and
						// Calendar; the long literal keeps the product in long arithmetic.
						Weather pt = getItem(position);
		
						((TextView) view.findViewById(R.id.row_time)).setText(TimeUtil.getShortDateInstanceWithoutYearsWithTime(ForecastActivity.this)
										.format(new Date(pt.getTimestamp() * 1000L)));
										
						((TextView) view.findViewById(R.id.row_temp)).setText(" " + pt.getCelesiusTemperature() + "° ");
						((TextView) view.findViewById(R.id.row_caption)).setText(getString(R.string.humidity) + "\n" +
								getString(R.string.cloud) + "\n" + 
								getString(R.string.wind) + "\n");
						((TextView) view.findViewById(R.id.row_data)).setText(pt.getHumidity() + " %\n" +
								pt.getCloudCoverage() + " %\n" +
								pt.getWindSpeed() + " mps\n");
						
						// Rain and snow lines are added after wind to both columns in the same
						// order, so each caption stays beside its value; a value of zero or less
						// adds no line.
						if (pt.getRain() > 0 || pt.getSnow() > 0) {
							if (pt.getRain() > 0) {
								((TextView) view.findViewById(R.id.row_caption)).setText(((TextView) view.findViewById(R.id.row_caption)).getText() + 
										getString(R.string.rain) + "\n");
								((TextView) view.findViewById(R.id.row_data)).setText("" + ((TextView) view.findViewById(R.id.row_data)).getText() +
										pt.getRain() + " mm/3h\n");
							}
							if (pt.getSnow() > 0) {
								((TextView) view.findViewById(R.id.row_caption)).setText(((TextView) view.findViewById(R.id.row_caption)).getText() + 
										getString(R.string.snow) + "\n");
								((TextView) view.findViewById(R.id.row_data)).setText("" + ((TextView) view.findViewById(R.id.row_data)).getText() +
										pt.getSnow() + " mm/3h\n");
							}
							
						}
						
						// An empty or missing description hides the line instead of showing a
						// blank one.
						if (pt.getDesc() != null && pt.getDesc().length() > 0) {
							((TextView) view.findViewById(R.id.row_desc)).setText(pt.getDesc().toUpperCase());
							view.findViewById(R.id.row_desc).setVisibility(View.VISIBLE);
						} else {
							view.findViewById(R.id.row_desc).setVisibility(View.GONE);
						}
						
						LocationService.Location lastLocation = AppContext.settings().getLocation();
						
						Calendar today = Calendar.getInstance();

						today.setTimeInMillis(pt.getTimestamp() * 1000L);
						Calendar dawn;
						Calendar dusk;
						if (lastLocation != null) {
							// Civil sunrise and sunset for the forecast's own date at the saved
							// coordinates, in the device time zone.
							dawn = new SunriseSunsetCalculator(new Location(lastLocation.getLat(), lastLocation.getLon()), TimeZone.getDefault()).getCivilSunriseCalendarForDate(today);			
							dusk = new SunriseSunsetCalculator(new Location(lastLocation.getLat(), lastLocation.getLon()), TimeZone.getDefault()).getCivilSunsetCalendarForDate(today);		
						} else {
							// without a known location assume daylight from 8:00 to 18:00 on the
							// forecast's own date
							dawn = (Calendar) today.clone();
							dusk = (Calendar) today.clone();
							// Only the hour changes, so the minutes and seconds of the forecast
							// time remain: a 14:30 forecast gets dawn at 8:30 and dusk at 18:30.
							dawn.set(Calendar.HOUR_OF_DAY, 8);
							dusk.set(Calendar.HOUR_OF_DAY, 18);
						}
						
						((ImageView) view.findViewById(R.id.row_cond)).setImageDrawable(getResources().getDrawable(ResourceUtil.getResourceByName(R.drawable.class, pt.getCondition().toString().toLowerCase())));

						// Both bounds are strict, so a time equal to dawn or dusk counts as night;
						// with the fixed hours, a forecast at 8:00 gets dawn at 8:00 and shows the
						// moon.
						boolean sun = today.after(dawn) && today.before(dusk);						
						((ImageView) view.findViewById(R.id.row_day)).setImageDrawable(getResources().getDrawable(ResourceUtil.getResourceByName(R.drawable.class, sun ? "sun" : "moon")));
								
						// Coverage above 85 adds the full-cloud icon; 85 or less sets the empty
						// image, which also clears the icon left in a recycled view.
						if (pt.getCloudCoverage() > 85) {
							((ImageView) view.findViewById(R.id.row_cc)).setImageDrawable(getResources().getDrawable(R.drawable.fullcloud));
						} else {
							((ImageView) view.findViewById(R.id.row_cc)).setImageDrawable(getResources().getDrawable(R.drawable.empty));
						}
					}
				}
				return view;
			}
		});
		
	}
	
	@Override
	protected void onStop() {
		super.onStop();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getSupportMenuInflater().inflate(R.menu.menu_close, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Any selected item finishes the screen, whatever its id.
		finish();
		return true;
	}	
	
}

/*
 * Shows the stored forecast for the saved location as charts, with one action bar tab each for
 * temperature, rain, cloud, humidity and wind. The forecast is loaded once in onCreate and
 * captured by every tab listener; selecting a tab clears the panel and adds a chart freshly built
 * from that list. All listeners extend one adapter which, in trial mode, lets only the temperature
 * tab through and shows a purchase dialog for the others. The dialog's buy button opens a store
 * page and shows a toast if nothing can open it.
 */
package com.fenvalix.wclock;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.app.FragmentTransaction;
import android.view.ViewGroup;
import android.widget.Toast;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.fenvalix.wclock.chart.CloudChartBuilder;
import com.fenvalix.wclock.chart.HumidityChartBuilder;
import com.fenvalix.wclock.chart.RainChartBuilder;
import com.fenvalix.wclock.chart.TempChartBuilder;
import com.fenvalix.wclock.chart.WindChartBuilder;
import com.fenvalix.wclock.common.Logger;
import com.fenvalix.wclock.common.TrialFilter;
import com.fenvalix.wclock.context.AppContext;
import com.fenvalix.wclock.domain.Weather;

import java.util.List;

import org.achartengine.GraphicalView;

public class GraphActivity extends SherlockActivity {
    
	/**
	 * Created on the first license alert and then reused; each alert builds a new dialog from it.
	 */
	private AlertDialog.Builder builder;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);				
		setContentView(R.layout.graph);				
		AppContext.getInstance().init(getApplicationContext());		
		 
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		
		final ViewGroup panel = (ViewGroup) findViewById(R.id.panel);		
		final List<Weather> forecast = AppContext.getInstance().getDb().findAll(AppContext.settings().getLocationName());
		
		// Missing or empty data only raises a toast; the tabs are still set up with the same list.
		if (forecast == null || forecast.size() == 0) {
			Toast.makeText(this, "No weather data, maybe there is no network?", Toast.LENGTH_LONG).show();			
		}
		getSupportActionBar().setNavigationMode(ActionBar.NAVIGATION_MODE_TABS);
		getSupportActionBar().addTab(getSupportActionBar().newTab().setText(R.string.temp).setTabListener(new GraphTabListenerAdapter() {
			@Override
			public void doOnTabSelected(ActionBar.Tab tab,
					FragmentTransaction ft) {
				// Clearing first keeps exactly one chart in the panel across tab switches.
				panel.removeAllViews();
				panel.addView(new TempChartBuilder(GraphActivity.this).buildChart(GraphActivity.this, forecast));
				
			}
		}));
		getSupportActionBar().addTab(getSupportActionBar().newTab().setText(R.string.perc).setTabListener(new GraphTabListenerAdapter() {
			@Override
			public void doOnTabSelected(ActionBar.Tab tab,
					FragmentTransaction ft) {
				panel.removeAllViews();
				panel.addView(new RainChartBuilder(GraphActivity.this).buildChart(GraphActivity.this, forecast));
				
			}
		}));
		getSupportActionBar().addTab(getSupportActionBar().newTab().setText(R.string.cloud).setTabListener(new GraphTabListenerAdapter() {
			@Override
			public void doOnTabSelected(ActionBar.Tab tab,
					FragmentTransaction ft) {
				panel.removeAllViews();
				panel.addView(new CloudChartBuilder(GraphActivity.this).buildChart(GraphActivity.this, forecast));
				
			}			
		}));
		getSupportActionBar().addTab(getSupportActionBar().newTab().setText(R.string.humidity).setTabListener(new GraphTabListenerAdapter() {
			@Override
			public void doOnTabSelected(ActionBar.Tab tab,
					FragmentTransaction ft) {
				panel.removeAllViews();
				panel.addView(new HumidityChartBuilder(GraphActivity.this).buildChart(GraphActivity.this, forecast));
				
			}				
		}));
		getSupportActionBar().addTab(getSupportActionBar().newTab().setText(R.string.wind).setTabListener(new GraphTabListenerAdapter() {
			@Override
			public void doOnTabSelected(ActionBar.Tab tab,
					FragmentTransaction ft) {
				panel.removeAllViews();
				panel.addView(new WindChartBuilder(GraphActivity.this).buildChart(GraphActivity.this, forecast));
				
			}	
		}));		
		
		getSupportActionBar().setTitle(R.string.app_label);
		getSupportActionBar().setSubtitle(R.string.menu_graph);
	}
	
	/**
	 * Trial gating lives here, so each tab supplies only its chart-building step.
	 */
	abstract class GraphTabListenerAdapter implements ActionBar.TabListener {

		@Override
		public void onTabSelected(ActionBar.Tab tab,
				FragmentTransaction ft) {
			// The check compares the tab's label with the temperature string, so relabelling that
			// tab changes which tab is free.
			if (TrialFilter.getInstance().isTrial() && !tab.getText().equals(getString(R.string.temp))) {
				showLicenseAlert();
			} else {
				doOnTabSelected(tab, ft);
			}
		}
		
		abstract void doOnTabSelected(ActionBar.Tab tab,
				FragmentTransaction ft);

		/**
		 * Unselecting or reselecting does nothing; the panel keeps its chart until another tab is
		 * selected.
		 */
		@Override
		public void onTabUnselected(ActionBar.Tab tab,
				FragmentTransaction ft) {
		}

		@Override
		public void onTabReselected(ActionBar.Tab tab,
				FragmentTransaction ft) {
		}		
	}	

	private void share(GraphicalView chartView) {		
		Bitmap b = Bitmap.createBitmap(chartView.getWidth(), chartView.getHeight(), Bitmap.Config.RGB_565);
		Canvas c = new Canvas(b);
		chartView.draw(c);		
		String path = MediaStore.Images.Media.insertImage(chartView.getContext().getContentResolver(), b, "Sharing", null); 
		if (path == null) {
			Logger.logSevere("Path to media library is null");
		} else {
			Uri u = Uri.parse(path);
			Intent sendIntent = new Intent(Intent.ACTION_SEND);
			sendIntent.setType("image/png");
			sendIntent.putExtra(Intent.EXTRA_STREAM, u);
			sendIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			Intent i = Intent.createChooser(sendIntent, "Sharing");
			i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			chartView.getContext().startActivity(i);
		}
	}

	private void showLicenseAlert() {
		 if (builder == null) {
			 builder = new AlertDialog.Builder(this);
			 // The dialog cannot be cancelled, so it closes only through one of its two buttons.
			 builder.setMessage(R.string.unlock_text)
			        .setCancelable(false)
			        .setPositiveButton(R.string.botton_buy, new DialogInterface.OnClickListener() {
			           public void onClick(DialogInterface dialog, int id) {
						   Intent goToMarket = new Intent(Intent.ACTION_VIEW)
						    .setData(Uri.parse("market://details?id=com.fenvalix.wclock.unlock"));
							goToMarket(goToMarket);
			           }
			       })
			        .setNegativeButton(R.string.botton_free, new DialogInterface.OnClickListener() {
			           // The free button only closes the dialog.
			           public void onClick(DialogInterface dialog, int id) {

			           }
			       });
		 }
		 AlertDialog alert = builder.create();
		 alert.show();
	 }	
	
	private void goToMarket(Intent goToMarket) {
		// Starting fails when no installed app handles the store link; the toast reports this
		// instead of letting the exception escape.
		try 	{
			startActivity(goToMarket);
		} catch (Exception e) {
			Toast.makeText(this, R.string.no_market, Toast.LENGTH_LONG).show();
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

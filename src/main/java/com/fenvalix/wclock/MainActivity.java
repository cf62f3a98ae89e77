/*
 * Main screen. On each start it toggles the help, buy and network notices and fills the action bar
 * list with a current-location entry plus saved places. It also asks WidgetService to redraw the
 * face. Picking an entry stores it as the forced location, or turns forcing off for the first
 * entry. Only picks after the list is set up request a forced update and show a spinner on the
 * refresh menu item. A receiver, registered in onStart and unregistered in onStop, hides the
 * spinner when the service reports ACTION_UPDATE_DONE. It also loads images sent by the service
 * into views given by id. The isInProgress flag keeps the spinner state until the menu exists.
 */
package com.fenvalix.wclock;

import android.app.AlertDialog;
import android.appwidget.AppWidgetManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.Toast;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.fenvalix.wclock.common.TrialFilter;
import com.fenvalix.wclock.context.AppContext;
import com.fenvalix.wclock.domain.Place;

import java.util.List;

/**
 * The main activity.
 * 
 */
public class MainActivity extends SherlockActivity {

  /**
   * Created on the first showLicenseAlert call and reused afterwards, so the dialog's buttons are
   * wired only once.
   */
  private AlertDialog.Builder builder;
  private MenuItem refreshMenuItem;
  private ArrayAdapter<String> placesAdapter;

  /**
   * Decides whether a navigation callback may start a refresh. It is false until the first
   * callback after the list is installed has run.
   */
  private boolean forceRefresh = false;
  /**
   * Position of the last navigation callback. The value -1 means none has been seen yet, so any
   * first position differs from it.
   */
  private int lastNavigationPosition = -1;

	@Override
  protected void onCreate(final Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);

	  // Splits the action bar onto a bottom bar on narrow screens.
	  getSherlock().setUiOptions(ActivityInfo.UIOPTION_SPLIT_ACTION_BAR_WHEN_NARROW);
		
		setContentView(R.layout.main);

		// Initialises the shared context so that settings and db are usable in onStart and in the
		// navigation callback.
		AppContext.getInstance().init(getApplicationContext());
		TrialFilter.getInstance().initialize(getApplicationContext());

		
	}

  @Override
  protected void onStart() {
    super.onStart();

    // Trial status is refreshed on every start because isTrial is read a few lines below to decide
    // on the buy notice.
    TrialFilter.getInstance().reevaluate();
    
		final ComponentName thisWidget = new ComponentName(getApplicationContext(), WeatherClockWidget.class);
		final AppWidgetManager manager = AppWidgetManager.getInstance(getApplicationContext());
		int[] allWidgetIds = manager.getAppWidgetIds(thisWidget);

		// The help notice appears only while no instance of the widget has been placed.
		if (allWidgetIds != null && allWidgetIds.length > 0) {
		  findViewById(R.id.help).setVisibility(View.GONE);
		} else {
		  findViewById(R.id.help).setVisibility(View.VISIBLE);
		}

    if (TrialFilter.getInstance().isTrial()) {
      findViewById(R.id.buy).setVisibility(View.VISIBLE);
      findViewById(R.id.buy).setOnClickListener(new View.OnClickListener() {
        public void onClick(final View v) {
          final Intent goToMarket = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.fenvalix.wclock.unlock"));
          goToMarket(goToMarket);
        }
      });
    } else {
      findViewById(R.id.buy).setVisibility(View.GONE);
    }

    // Checks the allowed location providers string for network positioning and shows a notice when
    // it is missing.
    if (!Settings.System.getString(getContentResolver(), Settings.Secure.LOCATION_PROVIDERS_ALLOWED).contains("network")) {
      findViewById(R.id.network).setVisibility(View.VISIBLE);
    } else {
      findViewById(R.id.network).setVisibility(View.GONE);
    }

    getSupportActionBar().setNavigationMode(ActionBar.NAVIGATION_MODE_LIST);

    final String selectedPlace = AppContext.settings().getLocationName();
    final boolean forced = AppContext.settings().isLocationForce();
    
    placesAdapter = new ArrayAdapter<String>(this, R.layout.spinner);
    // Fills the list and returns the position of the stored place. It returns 0 when forcing is
    // off or no name matches.
    int selectedPosition = refreshAdapter(placesAdapter, forced, selectedPlace);

    placesAdapter.setDropDownViewResource(R.layout.spinner_dropdown);

    getSupportActionBar().setListNavigationCallbacks(placesAdapter, new ActionBar.OnNavigationListener() {

      public boolean onNavigationItemSelected(final int itemPosition, final long itemId) {
        // Position 0 is the current-location entry that refreshAdapter adds first. Choosing it
        // only clears the force flag and keeps the stored name and coordinates.
        if (itemPosition > 0) {
          final String placeName = placesAdapter.getItem(itemPosition);
          AppContext.settings().setLocationForce(true);
          AppContext.settings().setLocationName(placeName);
          // Looks up the stored coordinates for the chosen place by its name.
          AppContext.settings().setLocation(AppContext.db().findLocation(placeName));
        } else {
          AppContext.settings().setLocationForce(false);
        }

        // The first callback after the list is installed is programmatic, and so is a repeated
        // one for the same position once the list is laid out; neither starts a refresh, only
        // later picks do.
        if (forceRefresh && itemPosition != lastNavigationPosition) {
          final Intent i = new Intent(MainActivity.this, WidgetService.class);
          i.putExtra(WidgetService.FORCE_UPDATE, true);
          startService(i);
          Toast.makeText(MainActivity.this, R.string.refreshing, Toast.LENGTH_LONG).show();
          showProgress();
        }
        
        // From here on, any callback for a different position is treated as a user pick.
        forceRefresh = true;
        lastNavigationPosition = itemPosition;

        return true;
      }

    });
    
    // Reset on every start, so the callbacks caused by installing the list and selecting the saved
    // position below do not start an update, even when an earlier start left the flag true.
    forceRefresh = false;
    
    // Restores the stored place in the list. This call itself triggers the navigation callback,
    // which writes the settings again.
    getSupportActionBar().setSelectedNavigationItem(selectedPosition);
    
    placesAdapter.notifyDataSetChanged();

		// Asks the service to redraw the face each time the screen starts.
		Intent i = new Intent(this, WidgetService.class);
		i.putExtra(WidgetService.FORCE_UPDATE_FACE, true);
		startService(i);
		
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction(WidgetService.ACTION_UPDATE_VIEW);
		intentFilter.addAction(WidgetService.ACTION_UPDATE_DONE);

		// Registered on every start and balanced by the unregister in onStop, so the receiver is
		// active only while the activity is started.
		registerReceiver(intentReceiver, intentFilter);

  }

  /**
   * Rebuilds the list from scratch: entry 0 is current location, followed by the saved places. The
   * loop stops after the eleventh place, so the list holds at most twelve entries. When forcing is
   * on and several places share the stored name, the last match within those places is selected.
   */
  private int refreshAdapter(final ArrayAdapter<String> placesAdapter, boolean forced, final String selectedPlace) {
    placesAdapter.clear();
    placesAdapter.add(getString(R.string.current_location));
    
    final List<Place> places = AppContext.db().findPlaces();
    int item = 0;
    int selectedPosition = 0;
    
    for (final Place place : places) {
      item++;
      placesAdapter.add(place.getName());
      if (forced && place.getName().equals(selectedPlace)) {
        selectedPosition = item;
      }
      if (item > 10) {
        break;
      }
    }
    
    return selectedPosition;
  }

  @Override
  protected void onStop() {
    super.onStop();

    unregisterReceiver(intentReceiver);
  }

	private final BroadcastReceiver intentReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(final Context context, final Intent intent) {
			// Done broadcasts only hide the spinner. Other broadcasts update an image only when
			// they carry both the view id and the URI extras.
			if (intent != null) {
			  if (WidgetService.ACTION_UPDATE_DONE.equals(intent.getAction())) {
			    hideProgress();
			  } else if (intent.hasExtra(WidgetService.UPDATE_VIEW_URL) && intent.hasExtra(WidgetService.UPDATE_VIEW_ID)) {
			    
    			// The id from the broadcast is looked up in this activity's own layout, with -1 as
    			// the fallback when the extra is absent.
    			ImageView view = (ImageView) findViewById(intent.getIntExtra(WidgetService.UPDATE_VIEW_ID, -1));
    			view.setImageURI(Uri.parse(intent.getStringExtra(WidgetService.UPDATE_VIEW_URL)));
			    
			  }
			}
		}

	};
	
@Override
public boolean onCreateOptionsMenu(final Menu menu) {
  getSupportMenuInflater().inflate(R.menu.menu, menu);
  refreshMenuItem = menu.findItem(R.id.menu_refresh);
  // Restores the spinner when a refresh started before the menu was created.
  if (isInProgress) {
    showProgress();
  }
  return true;
}

private View indeterminateProgress = null;
private boolean isInProgress = false;

/**
 * Sets the flag first, so that when the menu item does not exist yet, onCreateOptionsMenu can
 * apply the spinner later. The progress view is inflated once and reused.
 */
public synchronized void showProgress() {
  isInProgress = true;
  if (indeterminateProgress == null) {
    LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    indeterminateProgress = inflater.inflate(R.layout.inderterminate_progress, null);
  }
  if (refreshMenuItem != null) {
    refreshMenuItem.setActionView(indeterminateProgress);
  }
  
}

/**
 * Clearing the action view brings back the item's normal icon. The flag stops a menu created later
 * from showing a stale spinner.
 */
public synchronized void hideProgress() {
  isInProgress = false;
  if (refreshMenuItem != null) {
    refreshMenuItem.setActionView(null);
  }
  
}

  private void showLicenseAlert() {
    if (builder == null) {
      builder = new AlertDialog.Builder(this);
      builder.setMessage(R.string.unlock_text).setCancelable(false).setPositiveButton(R.string.botton_buy, new DialogInterface.OnClickListener() {
        public void onClick(final DialogInterface dialog, final int id) {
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

  /**
   * Any failure to start the activity, for example when no app handles the market URI, is shown as
   * the no_market toast.
   */
  private void goToMarket(final Intent intent) {
    try {
      startActivity(intent);
    } catch (Exception e) {
      Toast.makeText(this, R.string.no_market, Toast.LENGTH_LONG).show();
    }
  }
  
  @Override
  public boolean onOptionsItemSelected(final MenuItem item) {
    // Every item, including unknown ones, reports itself as handled.
    switch (item.getItemId()) {
    case R.id.menu_graph: {
      startActivity(new Intent(this, GraphActivity.class));
      break;
    }
    case R.id.menu_forecast: {
      startActivity(new Intent(this, ForecastActivity.class));
      break;
    }
    case R.id.menu_map: {
      startActivity(new Intent(this, LocationActivity.class));
      break;
    }
    // Does the same forced update as picking a place, but without changing the location settings.
    case R.id.menu_refresh: {
      Intent i = new Intent(this, WidgetService.class);
      i.putExtra(WidgetService.FORCE_UPDATE, true);
      startService(i);
      Toast.makeText(this, R.string.refreshing, Toast.LENGTH_LONG).show();
      showProgress();
      break;
    }
    case R.id.menu_settings: {
      startActivity(new Intent(this, SettingsActivity.class));
      break;
    }
    default:
      break;
    }
    return true;
  }

}

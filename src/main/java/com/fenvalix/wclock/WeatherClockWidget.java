/*
 * Widget provider that turns widget lifecycle events into WidgetService intents. When the first
 * instance is enabled, it requests a forced update. Each update broadcast requests a face and
 * weather refresh. When the last instance is removed, it cancels the next scheduled alarm and
 * stops the service.
 */
package com.fenvalix.wclock;

import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;

import com.fenvalix.wclock.common.Logger;

/**
 * The widget.
 * 
 */
public class WeatherClockWidget extends AppWidgetProvider {

  @Override
  public void onEnabled(final Context context) {
    super.onEnabled(context);

    Logger.logInfo("onEnabled");

    final Intent i = new Intent(context, WidgetService.class);
    i.putExtra(WidgetService.FORCE_UPDATE, true);
    context.startService(i);
  }

  @Override
  public void onUpdate(final Context context, final AppWidgetManager appWidgetManager, final int[] appWidgetIds) {
    Logger.logInfo("onUpdate");

    Intent i = new Intent(context, WidgetService.class);
    i.putExtra(WidgetService.FORCE_UPDATE_FACE_WEATHER, true);
    context.startService(i);
  }

  @Override
  public void onDisabled(final Context context) {
    Logger.logInfo("onDisabled");

    Intent i = new Intent(context, WidgetService.class);
    // The same service intent is passed to AlarmScheduler to cancel the pending alarm before the
    // service is stopped.
    AlarmScheduler.getInstance().cancelNextAlarm(context, i);
    context.stopService(i);
  }

}

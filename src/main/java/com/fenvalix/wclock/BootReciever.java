/*
 * Handles any broadcast it is registered for by initialising the shared app context and then
 * starting the widget service.
 */
package com.fenvalix.wclock;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.fenvalix.wclock.common.Logger;
import com.fenvalix.wclock.context.AppContext;

public class BootReciever extends BroadcastReceiver {
	@Override
	public void onReceive(Context context, Intent intent) {
		Logger.logInfo("Receiver " + intent);
		// Runs before the service start, so the shared context is set up first.
		AppContext.getInstance().init(context);
		startService(context);
	}

	private void startService(Context context) {
        Intent startServiceIntent = new Intent(context, WidgetService.class);
        context.startService(startServiceIntent);		
	}
		

}

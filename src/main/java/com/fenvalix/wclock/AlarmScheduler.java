/*
 * Schedules and cancels a repeating wall-clock alarm that starts a service, through one shared
 * instance. Both operations go through one cached PendingIntent, so cancelling removes the alarm
 * that scheduling set.
 */
package com.fenvalix.wclock;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

public class AlarmScheduler {
	
	private static final AlarmScheduler instance = new AlarmScheduler();
	
	public static AlarmScheduler getInstance() {
		return instance;
	}
	
	/**
	 * Built from the first Intent passed in and then reused, so Intents passed on later calls are
	 * ignored here.
	 */
	private PendingIntent service;
	
	private PendingIntent getPendingIntent(Context context, Intent i) {
		if (service == null) {
			service = PendingIntent.getService(context.getApplicationContext(), 0, i, PendingIntent.FLAG_CANCEL_CURRENT);
		}
		return service;
	}

	void scheduleNextAlarm(Context context, Intent i, long triggerAtMillis) {
	    AlarmManager alarms = (AlarmManager)context.getApplicationContext().getSystemService(Context.ALARM_SERVICE);	
	    // RTC does not wake the device, and the interval of 60 * 1000 ms repeats the alarm every
	    // minute.
	    alarms.setRepeating(AlarmManager.RTC, triggerAtMillis, 60 * 1000, getPendingIntent(context, i));
	}

	void cancelNextAlarm(Context context, Intent i) {
	    AlarmManager alarmManager = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);	    
	    alarmManager.cancel(getPendingIntent(context, i));
	}

}

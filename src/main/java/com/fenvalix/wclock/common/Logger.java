/*
 * Static logging front end over android.util.Log under one tag, with three levels filtered by a
 * fixed threshold. Severe exceptions are also formatted into a short text report, and the last two
 * reports are kept so that getLogBuffer can return them.
 */
package com.fenvalix.wclock.common;

import android.util.Log;

import java.util.LinkedList;

public class Logger {
	
	public static final boolean STORE_LOG = false;

	// loglevel
	private static final int DEBUG_LEVEL = 0;
	private static final int INFO_LEVEL = 1;
	private static final int SEVERE_LEVEL = 2;
	private static final int releaseLogLevel = SEVERE_LEVEL;
	private static final int emulatorLoglevel = DEBUG_LEVEL;
	
	private static LinkedList<String> logBuffer;
	
	private static int MAX_BUFFER_LENGTH = 2000;
	
	/**
	 * A message passes when this threshold is at or below its level; starting at DEBUG_LEVEL,
	 * debug, info and severe all pass.
	 */
	private static int loglevel = emulatorLoglevel;
	
	public static final String LOG_NAME = "WEATHERCLOCK";
	
	public static String lastException;
	public static String exceptionBeforeLast;

	public static void logSevere(String message) {
		if (loglevel <= SEVERE_LEVEL) {
			Log.e(LOG_NAME, message);
			appendToBuffer(message);
		}
	}
	
	public static void logSevere(Throwable ex) {
		logSevere(null, ex);
	}
	
	public static void logSevere(String message, Throwable ex) {
		if (loglevel <= SEVERE_LEVEL) {
			
			StringBuffer ret = new StringBuffer();
			
			// swap
			exceptionBeforeLast = lastException;
			
			if (message != null) {
				Log.e(LOG_NAME, " "+message+" "+ex.getClass()+": "+ex.getMessage(), ex);
			}
			else Log.e(LOG_NAME, "Exception occured "+ex.getClass()+": "+ex.getMessage(), ex);
			
			ret.append((message == null ? "" : message) + "EXCEPTION: " + ex.getClass() + " " + ex.getMessage()+"\n");
			int i = 0; 
			for (StackTraceElement element : ex.getStackTrace()) {
				// The pre-increment means only the first 14 frames are written.
				if (++i < 15) ret.append(element.getClassName() + "(" + element.getMethodName() + ":" + element.getLineNumber() + ")" + "\n");
			}
			lastException = ret.toString();
			appendToBuffer(ret.toString());
			
			// Each cause is logged as its own report and shifts the pair again, so after a chain
			// of three, lastException holds the innermost cause and exceptionBeforeLast the one
			// wrapping it.
			if (ex.getCause() != null) logSevere(ex.getCause());
		}
	}
	
	public static void logDebug(String message) {
		if (loglevel <= DEBUG_LEVEL) {
			Log.v(LOG_NAME, message);
			appendToBuffer(message);
		}
	}
	
	public static void logInfo(String message) {
		if (loglevel <= INFO_LEVEL) {
			Log.i(LOG_NAME, message);
			appendToBuffer(message);
		}
	}	
	
	private static synchronized void appendToBuffer(String string) {
	}
	
	public static synchronized String getLogBuffer() {
		// Returns "Ok" followed by blank lines when no exception has been logged.
		return (lastException == null ? "Ok" : lastException ) + "\n\n" + (exceptionBeforeLast == null ? "" : exceptionBeforeLast);
	}
	
}

/*
 * Time helpers for the clock UI: hour, minute and am/pm strings from a Calendar, locale date
 * formats with the year removed, and thread helpers. ThreadService is a lazily created singleton
 * that runs tasks on a low-priority pool and holds a shared suspend flag. SuspendableThread
 * subclasses wait on that flag from doRun, and GuiTimeoutUpdater posts a Runnable to a Handler at
 * a fixed interval.
 */
package com.fenvalix.wclock.common;

import android.content.Context;
import android.os.Handler;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

public class TimeUtil {
	

	public static String getHour(Calendar c, boolean is24) {
		int hourofday;
		if (is24) {
			hourofday = c.get(Calendar.HOUR_OF_DAY);
		} else {
			// Calendar.HOUR is 0 at both midnight and noon, so it is shown as 12; 14:05 in 12-hour
			// mode gives "02".
			hourofday = c.get(Calendar.HOUR);
			if (hourofday == 0 ) {
				hourofday = 12;
			}
		}
		return leadingZero(hourofday);			
	}
	
	public static String getHourWithoutZero(Calendar c, boolean is24) {
		int hourofday;
		if (is24) {
			hourofday = c.get(Calendar.HOUR_OF_DAY);
		} else {
			hourofday = c.get(Calendar.HOUR);
		}
		return hourofday+"";			
	}
	
	public static String getMinute(Calendar c) {
		int minute = c.get(Calendar.MINUTE);
		return leadingZero(minute);	
	}
	
	public static String getAmpm(Calendar c, boolean is24) {
		if (is24) {
			return "";
		}
		else {
			return c.get(Calendar.AM_PM) == Calendar.AM ? "am" : "pm";
		}
	}
	
	private static String leadingZero(int cislo) {
		// Pads single digits, so 7 gives "07" and 12 stays "12".
		return cislo < 10 ? "0" + cislo : ""+cislo;
	}
	
	public static DateFormat getShortDateInstanceWithoutYears(Context context) {
		java.text.DateFormat format = android.text.format.DateFormat.getDateFormat(context);
		SimpleDateFormat simpleFormat = (SimpleDateFormat) format;
		// Removes the run of y letters with any adjacent whitespace and slashes, so "M/d/yyyy"
		// becomes "M/d"; other separators stay, so "dd.MM.yyyy" becomes "dd.MM.".
		String pattern = simpleFormat.toPattern().replaceAll("[\\s/]*y+[\\s/]*", "");
		simpleFormat.applyPattern(pattern);
		return simpleFormat;
	}
	
	public static DateFormat getShortDateWeekInstanceWithoutYears(Context context) {
		java.text.DateFormat format = android.text.format.DateFormat.getDateFormat(context);
		SimpleDateFormat simpleFormat = (SimpleDateFormat) format;
		String pattern = simpleFormat.toPattern().replaceAll("[\\s/]*y+[\\s/]*", "");
		pattern = "E" +" "+ pattern;
		simpleFormat.applyPattern(pattern);
		return simpleFormat;
	}
	
	public static DateFormat getShortDateWeekOnlyInstanceWithoutYears(Context context) {
		java.text.DateFormat format = android.text.format.DateFormat.getDateFormat(context);
		SimpleDateFormat simpleFormat = (SimpleDateFormat) format;
		String pattern = "EEEE";	
		simpleFormat.applyPattern(pattern);
		return simpleFormat;
	}	
	
	public static DateFormat getShortDateInstanceWithoutYearsWithTime(Context context) {
		SimpleDateFormat dateFormat = (SimpleDateFormat) TimeUtil.getShortDateInstanceWithoutYears(context);
		
		
		String pattern = dateFormat.toPattern();
		
		if (android.text.format.DateFormat.is24HourFormat(context)) pattern = pattern + " " + "H:mm";
		else { 
			pattern = pattern + " " + "h:mm aa";
		}
	
		// Builds a new format from the combined pattern; with 24-hour time, "M/d" becomes "M/d
		// H:mm".
		dateFormat = new SimpleDateFormat(pattern);
		return dateFormat;
	}

	/**
	 * Thread manager
	 */
	public static class ThreadService {
	    private static ThreadService instance;
	    /**
	     * The same lock guards singleton creation and the isSuspended flag; suspended threads wait
	     * on condition.
	     */
	    private final static Lock lock = new ReentrantLock();
	    private final static Condition condition = lock.newCondition();
	    private boolean isSuspended = false;

	    /**
	     * Tasks run here are not paused by suspend; only code that calls suspendIfRequired blocks.
	     */
	    private ExecutorService executorService =
	            Executors.newFixedThreadPool(5, new ThreadFactory() {
	    			
	    			@Override
	    			public Thread newThread(Runnable r) {
	    				Thread t = new Thread(r);
	    				t.setPriority(Thread.MIN_PRIORITY);
	    				return t;
	    			}
	    		});

	    public static ThreadService getInstance() {

            lock.lock();
            try {
                if (instance == null) {
                    instance = new ThreadService();
                }
                return instance;
            } finally {
                lock.unlock();
            }
	    }

	    public void scheduleForExecution(Runnable task) {
	        executorService.execute(task);
	    }

	    public void suspend() {
	        Logger.logDebug("Suspending thread service");
            lock.lock();
            try {
            	isSuspended = true;
            } finally {
                lock.unlock();
            }
	    }

	    public void resume() {
	        Logger.logDebug("Resuming thread service");
            lock.lock();
            // Set under the lock before signalAll, so woken threads see false when they recheck.
            isSuspended = false;
            try {
            	condition.signalAll();
            } finally {
                lock.unlock();
            }
	    }

	    public void suspendIfRequired() throws InterruptedException {
            lock.lock();
            try {
                // Rechecks after every wakeup, so a thread continues only once resume has cleared
                // the flag.
                while (isSuspended) {
                    condition.await();
                }
            } finally {
                lock.unlock();
            }
	    }
	}

	/**
	 * Thread ancestor
	 */
	public static abstract class SuspendableThread extends Thread {

	    public SuspendableThread(Runnable runnable, String name) {
	        super(runnable, name);
	    }

	    public SuspendableThread(String name) {
	        super(name);
	    }

	    @Override
	    public final void run() {
	        try {
	            doRun();
	        } catch (InterruptedException e) {
	            Logger.logDebug("Thread '" + getName() + "' terminated due to interrupt");
	        } finally {
	        }
	    }

	    protected abstract void doRun() throws InterruptedException;

	    protected void suspendIfRequired() throws InterruptedException {
	        ThreadService.getInstance().suspendIfRequired();
	    }
	}

	/**
	 * Guitimeout handler
	 */
	public static class GuiTimeoutUpdater implements Runnable {
		
		private long interval;
		private Runnable runnable;
		/**
		 * new Handler() binds to the Looper of the constructing thread, so runnable executes on
		 * that thread while run itself sleeps in its loop.
		 */
		private Handler handler = new Handler();
		/**
		 * Volatile, so a change from another thread is seen by the looping thread on its next
		 * pass.
		 */
		private volatile boolean paused = false;
		

		public GuiTimeoutUpdater(Runnable runnable, long interval) {
			super();
			this.runnable = runnable;
			this.interval = interval;
		}
		
		public void setPaused(boolean paused) {
			this.paused = paused;
		}

		@Override
		public void run() {
			// A pause only skips posting; the sleep cycle continues until an interrupt logs and
			// breaks out.
			while (true) {
				try {
                    Thread.sleep(interval);
                    if (!paused) {
                       handler.post(runnable);
                    }
                } catch (InterruptedException e) {
                    Logger.logSevere(e);
                    break;
                }
			}
		}
		
	}	
	
}

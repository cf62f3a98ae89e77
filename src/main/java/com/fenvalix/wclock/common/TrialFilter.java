/*
 * Process-wide singleton that records whether the app runs as a trial; initialize must supply a
 * Context before reevaluate.
 */
package com.fenvalix.wclock.common;

import android.content.Context;
import android.content.pm.PackageManager;

public class TrialFilter {
	
	public static final String KEY_PACKAGE_THIS="com.fenvalix.wclock";
	public static final String KEY_PACKAGE = "com.fenvalix.wclock.unlock";
	
	private Context context;
	private boolean isTrial = true;
	
	private static final TrialFilter instance = new TrialFilter();
	
	private TrialFilter() {
		
	}
	
	public static TrialFilter getInstance() {
		return instance;
	}
	
	public void initialize(Context context) {
		this.context = context;
	}
	
	public void reevaluate() {		
		// Trial unless the unlock package is signed like this app; an uninstalled unlock package
		// also gives a non-match.
		int result = context.getPackageManager().checkSignatures( context.getPackageName(), KEY_PACKAGE);
	    if (result != PackageManager.SIGNATURE_MATCH) {
	    	isTrial = true;
	    }
	    else isTrial = false;			
	}
	
	public boolean isTrial() {	
		return isTrial;
	}

}

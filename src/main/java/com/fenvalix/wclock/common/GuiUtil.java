package com.fenvalix.wclock.common;

import android.content.Context;

public class GuiUtil {

	/**
	 * Scales the given value by the display density.
	 */
	public static int getDip(Context context, int pixels) {
	    float scale = context.getResources().getDisplayMetrics().density;
	    if (scale != -1) {
	    	// Adding 0.5 before truncating rounds to nearest, e.g. 10 px at density 1.5 gives 15.
	    	return (int) (pixels * scale + 0.5f);
	    }
	    return pixels;
	}

}

package com.fenvalix.wclock.common;

public class ResourceUtil {

	/**
	 * The value of the static int field called name, e.g. R.drawable.class and "rain" give
	 * R.drawable.rain. An unknown name throws.
	 */
	public static int getResourceByName(Class<?> c, String name) {
		try {
			return c.getField(name).getInt(null);
		} catch (Exception e) {
			throw new IllegalArgumentException("No resource " + name, e);
		}
	}

}

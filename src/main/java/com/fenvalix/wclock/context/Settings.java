/*
 * Reads and writes the app's persisted state in the default shared preferences: user options (show
 * today or tomorrow, degrees, face), the last cached weather, the chosen location, and timestamps
 * that throttle rendering and data refresh. Each setter opens an editor and commits synchronously.
 * Each getter reads from preferences again, so this object caches no values. isTimeToRender and
 * isTimeToData compare the timestamps stored by setLastRender and setLastData with the current
 * clock.
 */
package com.fenvalix.wclock.context;

import android.content.Context;
import android.content.SharedPreferences.Editor;
import android.preference.PreferenceManager;

import com.fenvalix.wclock.domain.Weather;
import com.fenvalix.wclock.service.LocationService.Location;

import java.util.Calendar;

public class Settings {

    public static String SETTINGS_SHOW_TODAY = "settings_show_today";

    public static String SETTINGS_SHOW_TOMORROW = "settings_show_tomorrow";

    public static String SETTINGS_DEG = "settings_deg";

    public static String SETTINGS_FACE = "settings_face";

    public static String KEY_WEATHER_TEMP = "key_weather_temp";

    public static String KEY_WEATHER_COND = "key_weather_cond";

    public static String KEY_LAST_HOUR = "key_current_hour";

    public static String KEY_LOCATION_FORCE = "key_location_force";

    public static String KEY_LOCATION_NAME = "key_location_name";

    public static String KEY_LOCATION_LAT = "key_location_lat";

    public static String KEY_LOCATION_LON = "key_location_lon";

    /**
     * One hour in milliseconds (3,600,000).
     */
    public static long LAST_RENDER_TIMEOUT = 3600 * 1000;

    /**
     * 3.5 hours in milliseconds: 210 × 60 × 1000 = 12,600,000; isTimeToData uses it as the maximum
     * age of fetched data.
     */
    public static long LAST_DATA_TIMEOUT = 210 * 60 * 1000;

    /**
     * Base address of the weather service; a run may point it at another server.
     */
    public static String WEATHER_URL = "https://api.openweathermap.org/data/2.5/";

    public static String KEY_LAST_RENDER = "key_last_render";

    public static String KEY_LAST_DATA = "key_last_data";

    private Context context;

    public Settings(Context context) {
        this.context = context;
    }

    public void setLastData() {
        Editor edit = PreferenceManager.getDefaultSharedPreferences(context).edit();
        edit.putLong(KEY_LAST_DATA, System.currentTimeMillis());
        edit.commit();
    }

    public void setLastRender() {
        Editor edit = PreferenceManager.getDefaultSharedPreferences(context).edit();
        edit.putLong(KEY_LAST_RENDER, System.currentTimeMillis());
        edit.commit();
    }

    /**
     * True when nothing has been rendered yet, or when the current local hour or day of year
     * differs from the last render. It therefore flips at each hour boundary rather than after a
     * full hour: a last render at 14:59 and a current time of 15:01 gives true, while 14:05 and
     * 14:55 gives false.
     */
    public boolean isTimeToRender() {
        long lastRender = PreferenceManager.getDefaultSharedPreferences(context).getLong(KEY_LAST_RENDER, -1);

        boolean result = true;
        if (lastRender != -1) {
            Calendar cal = Calendar.getInstance();
            cal.setTimeInMillis(lastRender);

            int lastHour = cal.get(Calendar.HOUR_OF_DAY);
            int lastDay = cal.get(Calendar.DAY_OF_YEAR);

            cal.setTimeInMillis(System.currentTimeMillis());

            int hour = cal.get(Calendar.HOUR_OF_DAY);
            int day = cal.get(Calendar.DAY_OF_YEAR);

            result = lastDay != day || lastHour != hour;
        }
        return result;
    }


    /**
     * True when no fetch is recorded (the -1 default) or the last fetch is more than
     * LAST_DATA_TIMEOUT old: data fetched 3 hours ago gives false, and 4 hours ago gives true.
     */
    public boolean isTimeToData() {
        long lastData = PreferenceManager.getDefaultSharedPreferences(context).getLong(KEY_LAST_DATA, -1);
        return lastData == -1 || System.currentTimeMillis() - lastData > LAST_DATA_TIMEOUT;
    }

    public void setLastHour(int hour) {
        Editor edit = PreferenceManager.getDefaultSharedPreferences(context).edit();
        edit.putInt(KEY_LAST_HOUR, hour);
        edit.commit();
    }

    public int getLastHour() {
        // -1 means no hour has been stored yet.
        return PreferenceManager.getDefaultSharedPreferences(context).getInt(KEY_LAST_HOUR, -1);
    }

    public boolean isShowToday() {
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean(SETTINGS_SHOW_TODAY, false);
    }

    public boolean isShowTomorrow() {
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean(SETTINGS_SHOW_TOMORROW, false);
    }

    /**
     * Stored as a string and parsed, as in getFace; an absent value reads as 0, and a non-integer
     * string makes Integer.parseInt throw NumberFormatException.
     */
    public int getDegrees() {
        return Integer.parseInt(PreferenceManager.getDefaultSharedPreferences(context).getString(SETTINGS_DEG, "0"));
    }

    public int getFace() {
        return Integer.parseInt(PreferenceManager.getDefaultSharedPreferences(context).getString(SETTINGS_FACE, "0"));
    }

    public void setLocationName(String name) {
        Editor edit = PreferenceManager.getDefaultSharedPreferences(context).edit();
        edit.putString(KEY_LOCATION_NAME, name);
        edit.commit();
    }

    public String getLocationName() {
        return PreferenceManager.getDefaultSharedPreferences(context).getString(KEY_LOCATION_NAME, null);
    }


    public void setLocationForce(boolean force) {
        Editor edit = PreferenceManager.getDefaultSharedPreferences(context).edit();
        edit.putBoolean(KEY_LOCATION_FORCE, force);
        edit.commit();

    }

    public boolean isLocationForce() {
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean(KEY_LOCATION_FORCE, false);

    }

    /**
     * Coordinates are narrowed from double to float, so stored values keep only float precision.
     */
    public void setLocation(Location location) {
        Editor edit = PreferenceManager.getDefaultSharedPreferences(context).edit();
        edit.putFloat(KEY_LOCATION_LAT, (float) location.getLat());
        edit.putFloat(KEY_LOCATION_LON, (float) location.getLon());
        edit.commit();
    }

    /**
     * Returns null when no latitude is stored, since the -1 default marks absence; a stored
     * latitude of exactly -1 is read the same way.
     */
    public Location getLocation() {
        float lat = PreferenceManager.getDefaultSharedPreferences(context).getFloat(KEY_LOCATION_LAT, -1);
        float lon = PreferenceManager.getDefaultSharedPreferences(context).getFloat(KEY_LOCATION_LON, -1);

        return lat == -1 ? null : new Location(lat, lon);
    }


    public void setWeatherTemp(float value) {
        Editor edit = PreferenceManager.getDefaultSharedPreferences(context).edit();
        edit.putFloat(KEY_WEATHER_TEMP, value);
        edit.commit();
    }

    /**
     * Rebuilds a Weather from the cached condition and temperature with timestamp -1; when nothing
     * is cached, the condition is null and the temperature is Float.MAX_VALUE.
     */
    public Weather getCurrentWeather() {
        return new Weather(-1, getWeatherCond(), getWeatherTemp());
    }

    public float getWeatherTemp() {
        // Float.MAX_VALUE is the default that marks no cached temperature.
        return PreferenceManager.getDefaultSharedPreferences(context).getFloat(KEY_WEATHER_TEMP, Float.MAX_VALUE);
    }

    public void setWeatherCond(String value) {
        Editor edit = PreferenceManager.getDefaultSharedPreferences(context).edit();
        edit.putString(KEY_WEATHER_COND, value);
        edit.commit();
    }

    public String getWeatherCond() {
        return PreferenceManager.getDefaultSharedPreferences(context).getString(KEY_WEATHER_COND, null);
    }
}

/*
 * Holds a place: its name and coordinates are fixed when it is built, while the sun times and ts
 * are set later and stay 0 until then. The two Calendar getters turn the stored milliseconds into
 * a Calendar in the default time zone, or give null when the field is 0.
 */
package com.fenvalix.wclock.domain;

import com.fenvalix.wclock.service.LocationService;

import java.util.Calendar;

/**
 * A saved place with its coordinates and, when the weather service gave them, its sunrise and
 * sunset in milliseconds; 0 means none is stored.
 */
public class Place {

    private String name;
    private double lat;
    private double lon;
    private long sunrise;
    private long sunset;
    private long ts;

    public Place(String name, double lat, double lon) {
        this.name = name;
        this.lat = lat;
        this.lon = lon;
    }

    public String getName() {
        return name;
    }

    public double getLat() {
        return lat;
    }

    public double getLon() {
        return lon;
    }

    /**
     * Builds a new Location from lat and lon on every call, so changing the returned object does
     * not change the place.
     */
    public LocationService.Location getLocation() {
        return new LocationService.Location(lat, lon);
    }

    public long getSunrise() {
        return sunrise;
    }

    public void setSunrise(long sunrise) {
        this.sunrise = sunrise;
    }

    public long getSunset() {
        return sunset;
    }

    public void setSunset(long sunset) {
        this.sunset = sunset;
    }

    public long getTs() {
        return ts;
    }

    public void setTs(long ts) {
        this.ts = ts;
    }

    public Calendar getSunriseCalendar() {
        return toCalendar(sunrise);
    }

    public Calendar getSunsetCalendar() {
        return toCalendar(sunset);
    }

    private static Calendar toCalendar(long millis) {
        // 0 is the field's default, so an unset sunrise or sunset gives null rather than a
        // Calendar at the epoch. Callers must check for null.
        if (millis == 0) {
            return null;
        }
        Calendar c = Calendar.getInstance();
        c.setTimeInMillis(millis);
        return c;
    }
}

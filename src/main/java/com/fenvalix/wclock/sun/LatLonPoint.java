package com.fenvalix.wclock.sun;

/**
 * A point on the earth, latitude and longitude in radians.
 */
public class LatLonPoint {

    private final double lat;
    private final double lon;

    public LatLonPoint(double lat, double lon) {
        this.lat = lat;
        this.lon = lon;
    }

    public double getLat() {
        return lat;
    }

    public double getLon() {
        return lon;
    }
}

package com.fenvalix.wclock.sun;

/**
 * The sub-solar point, where the sun stands in the zenith, from the low-precision solar
 * coordinates of the Astronomical Almanac (about 0.01 degree).
 */
public class SunPosition {

    /**
     * Returns the sub-solar point at the given instant, in radians: the latitude is the solar
     * declination, the longitude the sun's right ascension less the Greenwich sidereal time.
     */
    public static LatLonPoint sunPosition(long millis) {
        // days since J2000.0 (2000-01-01 12:00 UTC)
        double n = (millis - 946728000000L) / 86400000d;
        double meanLongitude = Math.toRadians(280.460 + 0.9856474 * n);
        double meanAnomaly = Math.toRadians(357.528 + 0.9856003 * n);
        double eclipticLongitude = meanLongitude + Math.toRadians(1.915 * Math.sin(meanAnomaly) + 0.020 * Math.sin(2 * meanAnomaly));
        double obliquity = Math.toRadians(23.439 - 0.0000004 * n);

        double declination = Math.asin(Math.sin(obliquity) * Math.sin(eclipticLongitude));
        double rightAscension = Math.atan2(Math.cos(obliquity) * Math.sin(eclipticLongitude), Math.cos(eclipticLongitude));
        double siderealTime = Math.toRadians(280.46061837 + 360.98564736629 * n);

        double lon = rightAscension - siderealTime;
        // normalised into -PI..PI
        lon = lon - 2 * Math.PI * Math.floor((lon + Math.PI) / (2 * Math.PI));
        return new LatLonPoint(declination, lon);
    }
}

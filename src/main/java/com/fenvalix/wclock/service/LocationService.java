/*
 * Resolves the device position once and blocks the calling thread for up to 30 seconds while it
 * waits. resolveLocation picks an enabled provider and posts a task to the main looper. That task
 * seeds a shared Location from the last known fix and registers a listener, which releases a latch
 * on its first fix. Every write to the shared Location and the final copy hold its lock, and a
 * broadcast goes out only when a position is returned.
 */
package com.fenvalix.wclock.service;

import android.content.Context;
import android.content.Intent;
import android.location.Criteria;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.fenvalix.wclock.common.Logger;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

public class LocationService {
    /**
     * The intent carries no extras, so it only signals that a position was found.
     */
    public static final String ACTION_LOCATION_FOUND = "com.fenvalix.lux.LOCATION_FOUND";

    private final Context context;

    public LocationService(Context context) {
        this.context = context;
    }

    public static class Location {
        /**
         * A latitude of -1 marks an empty instance; isSet tests only lat, so the no-argument
         * constructor gives an unset Location.
         */
        private double lat = -1;
        private double lon = -1;

        public Location(double lat, double lon) {
            this.lat = lat;
            this.lon = lon;
        }

        public Location() {
        }

        public double getLat() {
            return lat;
        }

        public double getLon() {
            return lon;
        }

        public void setLat(double lat) {
            this.lat = lat;
        }

        public void setLon(double lon) {
            this.lon = lon;
        }

        public boolean isSet() {
            return lat != -1;
        }
    }

    public Location resolveLocation() {
        final LocationManager locationManager = (LocationManager) context
                .getSystemService(Context.LOCATION_SERVICE);
        Criteria cr = new Criteria();
        cr.setAccuracy(Criteria.NO_REQUIREMENT);
        cr.setPowerRequirement(Criteria.NO_REQUIREMENT);
        // With enabledOnly set to true, only an enabled provider comes back, or null when there is
        // none, which leads to the exception below.
        final String provider = locationManager.getBestProvider(cr, true);

        final CountDownLatch latch = new CountDownLatch(1);
        // Shared by this thread, the main-thread task and the listener; each of them locks on it.
        final Location location = new Location();
        final LocationListener listener = new LocationListener() {
            public void onLocationChanged(android.location.Location loc) {
                if (loc != null) {
                    Logger.logDebug("Location update lat:" + loc.getLatitude() + " lon:" + loc.getLongitude());
                    synchronized (location) {
                        location.setLat(loc.getLatitude());
                        location.setLon(loc.getLongitude());
                    }
                    locationManager.removeUpdates(this);
                    latch.countDown();
                }
            }

            public void onProviderDisabled(String provider) {
            }

            public void onProviderEnabled(String provider) {
            }

            public void onStatusChanged(String provider, int status, Bundle extras) {
            }

        };

        if (provider != null) {
            // The task runs on the main looper while this thread waits on the latch, so
            // resolveLocation must be called off the main thread; otherwise the task cannot run
            // until the wait has ended.
            Handler mainHandler = new Handler(Looper.getMainLooper());
            mainHandler.post(new Runnable() {
                @Override
                public void run() {

                    android.location.Location lastKnownLocation = locationManager.getLastKnownLocation(provider);

                    // A cached fix fills the Location at once, so a result exists even if no fresh
                    // fix arrives, and a later fix overwrites it.
                    if (lastKnownLocation != null) {
                        synchronized (location) {
                            location.setLat(lastKnownLocation.getLatitude());
                            location.setLon(lastKnownLocation.getLongitude());
                        }
                    }

                    // Zero time and distance so the first fix is delivered; the listener removes
                    // itself after the first non-null one, or is removed when the wait ends without
                    // one.
                    locationManager.requestLocationUpdates(provider, 0L, 0f, listener);
                }
            });
        } else {
            Logger.logSevere("No provider");
            throw new RuntimeException("No provider enabled");
        }

        // Wait up to 30 seconds for a fresh fix; the last known location is used otherwise
        try {
            // On timeout or interruption the listener is removed and the method carries on with
            // whatever location is set.
            if (!latch.await(30, TimeUnit.SECONDS)) {
                locationManager.removeUpdates(listener);
            }
        } catch (InterruptedException e) {
            locationManager.removeUpdates(listener);
            Thread.currentThread().interrupt();
            Logger.logSevere(e);
        }

        // A copy taken under the lock, so a fix arriving now cannot pair one latitude with another
        // longitude.
        synchronized (location) {
            // Null comes back when neither a cached fix nor a fresh one set the latitude.
            if (location.isSet()) {
                context.sendBroadcast(new Intent(ACTION_LOCATION_FOUND));
                return new Location(location.getLat(), location.getLon());
            }
        }

        return null;

    }
}

/*
 * Listens to the platform GPS provider and offers a smoothed position. onLocationChanged stores
 * the raw fix and its accuracy; in fast mode a handler ticking every 50 ms moves the smoothed
 * position 1% toward the raw one, while slow mode asks for updates every 5 s and stops the
 * ticking. The current interval is remembered, so starting the active mode again does nothing and
 * onProviderEnabled can request the last interval again.
 */
package com.fenrovia.engine;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import java.lang.ref.WeakReference;

public class GPSLocation implements LocationListener {
    /**
     * Weight kept by the old smoothed value per tick: a 100 m jump is followed by 1 m after one
     * tick, and half the gap closes after about 69 ticks, roughly 3.5 s.
     */
    private static final double DECAY = 0.99;

    private double longitude;
    private double latitude;
    private double accuracy;
    private double rawLongitude = 0.0;
    private double rawLatitude = 0.0;
    private boolean available = false;
    private LocationManager locationManager = null;
    private final int idleIntervalMs = 5000;

	private final int fastIntervalMs = 1000;

	/**
	 * 0 means stopped; otherwise the interval of the active mode, compared by the start methods to
	 * skip repeated calls.
	 */
	private int currentIntervalMs = 0;
    private UpdateGPSLonLatHandler updateHandler;

    /**
     * Time of the last shouldUpdate call that returned true.
     */
    long lastUpdateTime = 0;

    /**
     * Update interval requested when the provider becomes enabled: the last one set
     */
    private int providerIntervalMs = 5000;



    public GPSLocation(Context context) {
        locationManager = (LocationManager) context
                .getSystemService(Context.LOCATION_SERVICE);
    }

    private void setRawPosition(double longitude, double latitude) {
        this.rawLongitude = longitude;
        this.rawLatitude = latitude;
    }

    /**
     * Set new GPS querying interval
     * 
     * @param gpsUpdateInterval
     *            Interval
     */
    private void setUpdateInterval(int gpsUpdateInterval) {
        // Stored first so onProviderEnabled can apply it again. Updates are registered again only
        // while GPS is enabled, with the old registration removed first and a 1 m minimum
        // distance.
        providerIntervalMs = gpsUpdateInterval;
        if (locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
            locationManager.removeUpdates(this);
            locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER,
                    gpsUpdateInterval, 1, this);
        }
    }

    private void applySmoothing() {
        // A zero coordinate means no smoothed value yet, as startFastUpdates zeroes both, so the
        // first tick copies the raw fix.
        if (longitude == 0 || latitude == 0) {
            longitude = rawLongitude;
            latitude = rawLatitude;
        } else {
            longitude = (1 - DECAY) * rawLongitude + DECAY * longitude;
            latitude = (1 - DECAY) * rawLatitude + DECAY * latitude;
        }
    }

    /**
     * Rate limiter: true at most once per 1000 ms, and each true result starts a new window.
     */
    boolean shouldUpdate(){
        boolean shouldUpdate = false;
        if((System.currentTimeMillis() - lastUpdateTime) < 1000){
            return shouldUpdate;
        }else{
            shouldUpdate = true;
            lastUpdateTime = System.currentTimeMillis();
            return shouldUpdate;
        }
    }

    void startFastUpdates() {
        if (currentIntervalMs != fastIntervalMs) {
            currentIntervalMs = fastIntervalMs;
            setUpdateInterval(currentIntervalMs);
            // Zeroing makes the next smoothing tick copy the raw position instead of blending from
            // an old one.
            longitude = 0;
            latitude = 0;

            // First smoothing tick after 500 ms, then every 50 ms.
            updateHandler = new UpdateGPSLonLatHandler(this);
            updateHandler.startWithDelay(500);
        }
    }


    void startSlowUpdates() {
        if (currentIntervalMs != idleIntervalMs) {
            currentIntervalMs = idleIntervalMs;
            setUpdateInterval(currentIntervalMs);

            // Slow mode has no smoothing loop, so getLatitude and getLongitude keep their last
            // smoothed values.
            if (updateHandler != null) {
                updateHandler.cancel();
                updateHandler = null;
            }

        }
    }

    void stopUpdates() {
        // Resetting the interval lets either start method register again.
        currentIntervalMs = 0;
        locationManager.removeUpdates(this);

        if (updateHandler != null) {
            updateHandler.cancel();
            updateHandler = null;
        }
    }

    /**
     * GPS positioning method
     *
     * @return GPS positioning accuracy
     */
    public double getAccuracy() {
        return accuracy;
    }

    /**
     * GPS positioning method
     *
     * @return Latitude obtained from GPS
     */
    public double getLatitude() {
        return latitude;
    }

    /**
     * GPS positioning method
     *
     * @return Longitude obtained from GPS
     */
    public double getLongitude() {
        return longitude;
    }

    /**
     * GPS positioning method
     *
     * @return Is GPS available?
     */
    public boolean isAvailable() {
        return available;
    }

    @Override
    public void onLocationChanged(Location location) {
        // A missing accuracy, or one of 10000 or more, marks GPS unavailable and keeps the
        // previous accuracy; the negated comparison also rejects NaN. The raw position is stored
        // in both cases.
        if (!location.hasAccuracy() || !(location.getAccuracy() < 10000)) {
            available = false;
        } else {
            accuracy = location.getAccuracy();
            available = true;
        }

        setRawPosition(location.getLongitude(), location.getLatitude());
    }

    @Override
    public void onProviderDisabled(String provider) {
    }

    @Override
    public void onProviderEnabled(String provider) {
        setUpdateInterval(providerIntervalMs);
    }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {
    }

    // Periodically smooths the raw GPS position
    static class UpdateGPSLonLatHandler extends Handler {
        /**
         * Cleared by cancel; the next message still smooths once more but stops rescheduling.
         */
        boolean running = true;
        int periodMs = 50;
        WeakReference<GPSLocation> owner;
        UpdateGPSLonLatHandler(GPSLocation owner) {
            this.owner = new WeakReference<GPSLocation>(owner);
        }
        void cancel() {
            running = false;
        }
        void startWithDelay(int delayStartMs) {
            running = true;
            scheduleNext(delayStartMs);
        }
        /**
         * Removing pending messages keeps a single tick queued.
         */
        void scheduleNext(long delay) {
            removeMessages(0);
            sendMessageDelayed(obtainMessage(0), delay);
        }
        @Override
        public void handleMessage(Message msg) {
            if (owner.get() == null)
                return;
            GPSLocation gps = owner.get();
            if (gps != null)
                gps.applySmoothing();
            
            if (running) {
                scheduleNext(periodMs);
            }
        }
    }
}

/*
 * Tracks one received beacon for positioning: the beacon's position as pixel coordinates at zoom
 * level 22, the latest raw signal strength with its arrival time, and a smoothed strength derived
 * from it. Callers store samples with setRawRssi and fold them in with refreshRSSI. The
 * comparators order satellites by smoothed strength or by beacon ids.
 */
package com.fenrovia.engine;

import com.fenrovia.engine.core.util.MercatorProjection;

import java.util.Comparator;

/**
 * @ingroup SAILS_Engine
 * @brief [SAILS Internal] Records positioning status information for the iBeacons received.
 *
 */
class Satellite {
    public Beacon mBP;
    double pixelX, pixelY;
    double offset;
    private double rawRssi;
    private long lastTimeStamp;
    private double rssi;
    /**
     * Static, so one weight is shared by all satellites; it is the share kept from the previous
     * smoothed value, so 0.98 lets each raw sample move the result by 2%.
     */
    private static double kFactor=0.98;

    Satellite (Beacon bp) {
        this.mBP = bp;
        this.rssi = 0.0;
        this.rawRssi = 0.0;
        byte zoomLevelUsed = 22;
        this.pixelX = MercatorProjection.longitudeToPixelX(bp.longitude, zoomLevelUsed);
        this.pixelY = MercatorProjection.latitudeToPixelY(bp.latitude, zoomLevelUsed);
    }

    /**
     * Expects the 17-character separated form: it copies the hex pairs at offsets 0, 3, 6, 9, 12
     * and 15, skips the separators, and parses the 12 digits in base 16. For example
     * "00:00:00:00:01:0A" gives 266.
     */
    static long parseMacAddress(String mac){
        final StringBuilder hex = new StringBuilder();
        hex.append(mac.substring(0, 2));
        hex.append(mac.substring(3, 5));
        hex.append(mac.substring(6, 8));
        hex.append(mac.substring(9,11));
        hex.append(mac.substring(12,14));
        hex.append(mac.substring(15,17));

        return Long.valueOf(hex.toString(),16);
    }

    public static double getKfactor() {
        return kFactor;
    }

    public static void setKfactor(double k) {
        kFactor = k;
    }

    void setRawRssi(double rawRssi) {
        this.rawRssi = rawRssi;
        // The timestamp is set only here; clearRSSI leaves it and the smoothed value untouched.
        lastTimeStamp = System.currentTimeMillis();
    }

    public void clearRSSI(){
        this.rawRssi = 0;
    }

    public Satellite clone(){
        Satellite newOne = new Satellite(this.mBP);
        newOne.pixelX = this.pixelX;
        newOne.pixelY = this.pixelY;
        newOne.offset = this.offset;
        newOne.rssi = this.rssi;
        newOne.rawRssi = this.rawRssi;
        newOne.lastTimeStamp = this.lastTimeStamp;

        return newOne;
    }

    public long getLastTimeStamp(){
        return this.lastTimeStamp;
    }


    public double getRSSI() {
        return this.rssi;
    }

    // exponential smoothing of the raw RSSI with kFactor as weight of the previous value
    public void refreshRSSI(){
        // A smoothed value of 0 means no history, so the raw sample seeds it. For example, rssi
        // -70 and raw -80 give 0.98×-70 + 0.02×-80 = -70.2.
        if (this.rssi == 0) this.rssi = this.rawRssi;
        this.rssi = kFactor * this.rssi + (1.0 - kFactor) * this.rawRssi;
    }

    static class ComparatorSatelliteBTLEByRSSI implements Comparator<Satellite> {
        @Override
        public int compare(Satellite left, Satellite right) {
            // Sorts by smoothed RSSI in descending order, so the strongest signal comes first.
            return left.getRSSI() > right.getRSSI() ? -1 : (left.getRSSI() == right.getRSSI() ? 0 : 1);
        }
    }

    static class ComparatorSatelliteBTLEById implements Comparator<Satellite> {
        @Override
        public int compare(Satellite left, Satellite right) {
            return left.mBP.idBTLE > right.mBP.idBTLE ? 1 : (left.mBP.idBTLE == right.mBP.idBTLE ? 0 : -1);
        }
    }

    static class ComparatorSatelliteWiFiById implements Comparator<Satellite> {
        @Override
        public int compare(Satellite left, Satellite right) {
            // Orders by WiFi id and breaks ties with the SSID text.
            return left.mBP.idWiFi > right.mBP.idWiFi ? 1 : (left.mBP.idWiFi == right.mBP.idWiFi? left.mBP.ssidWiFi.compareTo(right.mBP.ssidWiFi): -1);
        }
    }
}

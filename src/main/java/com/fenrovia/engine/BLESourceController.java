/*
 * Scans for Bluetooth LE advertisements and turns each sighting into beacon data for up to three
 * location modes chosen by the location manager: fingerprinting, trilateration and push. The
 * constructor picks the scan API by platform level: the adapter callback on levels 18 to 20, and
 * the LE scanner from 21 up. startScanning runs either a continuous scan or a handler that toggles
 * scanning on and off, plus one polling handler per active mode. Every scan result goes through
 * onDeviceScanned, which updates shared lists sorted by beacon id; the polling handlers prune
 * stale entries from those lists and report them through OnSourceUpdateCallback. startScanning and
 * stopScanning bracket a session, and each does nothing when called twice in a row, because of the
 * scanning flag.
 */
package com.fenrovia.engine;

import android.annotation.TargetApi;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

class BLESourceController {

    private static final String TAG = "BLESourceController";

    /**
     * When true, startScanning asks the adapter to turn Bluetooth on if it is off; the request is
     * not awaited, so scanning may begin before the adapter is ready.
     */
    static boolean autoEnableBluetooth = true;

    /**
     * Start of each warm-up: fingerprint reports begin 5000 ms after fpStartTime, and
     * trilateration reports begin 2000 ms after triStartTime, which moves forward whenever a new
     * trilateration satellite is added.
     */
    private long fpStartTime, triStartTime;

    /**
     * Optional view set from outside; while it is not INVISIBLE, the fingerprint handler writes a
     * text dump of the current satellites into it.
     */
    public TextView log = null;

    /**
     * Weight of the newest reading in push mode's running average; e.g. old -70 and new -60 give
     * 0.5 * -60 + 0.5 * -70 = -65.
     */
    private static final float RSSI_WEIGHT = 0.5f;
    private static final boolean SMOOTHING_ENABLED = true;

    /**
     * Model-name fragments; a device whose Build.MODEL contains any of them scans continuously
     * instead of toggling the scan on and off.
     */
    private String[] legacyModels = new String[]{"GT-I950", "HTC One", "SM-G900", "X920", "901e"};

    private BluetoothAdapter bluetoothAdapter = null;
    private boolean bleSupported = false;
    /**
     * True between startScanning and stopScanning; it makes a second call of either one return
     * without acting.
     */
    private boolean scanning = false;
    /**
     * pushScanActive gates push reports; the two started flags record whether each warm-up has
     * ended and OnUpdateBegin has fired for that path.
     */
    private boolean pushScanActive = false, fpUpdateStarted = false, triUpdateStarted = false;

    private SAILSLocationManager locationManager;

    /**
     * The raw lists are reached only through their synchronized wrappers; searches, inserts and
     * iterations lock the wrapper, and each list is kept sorted by beacon id so binary search can
     * find entries.
     */
    private List<Satellite> fpSatellitesRaw = new ArrayList<>();
    private List<Satellite> fpSatellites = java.util.Collections.synchronizedList(fpSatellitesRaw);
    private List<Satellite> triSatellitesRaw = new ArrayList<>();
    private List<Satellite> triSatellites = java.util.Collections.synchronizedList(triSatellitesRaw);
    /**
     * Push-mode beacons, kept in id order by the same comparator used for lookups.
     */
    private List<Beacon> beacons = java.util.Collections.synchronizedList(new ArrayList<Beacon>());
    /**
     * Trilateration satellites grouped by sort key; the trilateration handler replaces this with a
     * new list on each tick.
     */
    private List<List<Satellite>> triGroups = new ArrayList<>();

    /**
     * These handlers, like the polling handlers below, use the no-argument Handler constructor
     * during field initialisation, so they run on the looper of the thread that builds this
     * controller, and that thread must have a looper.
     */
    private BTLESwitchScanHandler legacySwitchHandler = new BTLESwitchScanHandler(this);

    private BTLEReceiver legacyReceiver = new BTLEReceiver();

    private BTLESwitchScanHandler21 switchHandler21 = new BTLESwitchScanHandler21(this);

    private BTLEReceiver21 receiver21 = new BTLEReceiver21();

    private FPScanResultHandler fpScanHandler = new FPScanResultHandler(this);

    private TRIScanResultHandler triScanHandler = new TRIScanResultHandler(this);

    /**
     * Only one of these is set: leScanCallback on levels 18 to 20, scanCallback21 on level 21 and
     * up; the unused scan path sees null and does nothing.
     */
    private BluetoothAdapter.LeScanCallback leScanCallback = null;
    private ScanCallback scanCallback21 = null;

    private BluetoothLeScanner leScanner = null;
    private ScanSettings scanSettings = null;

    private OnSourceUpdateCallback updateCallback = null;

    SAILS.OnBLEScanCallback bleScanCallback = null;

    /**
     * Detects LE support through the package manager and, when present, fetches the adapter and
     * builds the callback for this platform level. Both callbacks forward the device and RSSI to
     * onDeviceScanned and then to the optional bleScanCallback. Below level 18 no callback is
     * created, and startScanning later returns at once.
     */
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
    BLESourceController(SAILSLocationManager locationManager) {
        this.locationManager = locationManager;


        // Without a package manager, bleSupported stays false and the controller never scans.
        if (locationManager.context.getPackageManager() != null)
            bleSupported = locationManager.context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE);

        if (bleSupported) {
            bluetoothAdapter = ((BluetoothManager) locationManager.context.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();

            if (Build.VERSION.SDK_INT < 21 && Build.VERSION.SDK_INT >= 18) {
                leScanCallback = new BluetoothAdapter.LeScanCallback() {

                    @Override
                    public void onLeScan(android.bluetooth.BluetoothDevice device, int rssi, byte[] scanRecord) {
                        onDeviceScanned(device, rssi, scanRecord);
                        if (bleScanCallback != null)
                            bleScanCallback.onLeScan(device, rssi);
                    }
                };
            } else if (Build.VERSION.SDK_INT >= 21) {
                leScanner = bluetoothAdapter.getBluetoothLeScanner();
                // Low-latency mode is the most aggressive scan setting; the same settings object
                // is reused by every later start call.
                scanSettings = new ScanSettings.Builder().setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY).build();

                scanCallback21 = new ScanCallback() {
                    @Override
                    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
                    public void onScanFailed(int errorCode) {
                        // Failures are only logged; codes other than these four are ignored, and
                        // no retry is made.
                        if (errorCode == ScanCallback.SCAN_FAILED_ALREADY_STARTED)
                            Log.e("ScanFailed", "SCAN_FAILED_ALREADY_STARTED");
                        else if (errorCode == ScanCallback.SCAN_FAILED_INTERNAL_ERROR)
                            Log.e("ScanFailed", "SCAN_FAILED_INTERNAL_ERROR");
                        else if (errorCode == ScanCallback.SCAN_FAILED_APPLICATION_REGISTRATION_FAILED)
                            Log.e("ScanFailed", "SCAN_FAILED_APPLICATION_REGISTRATION_FAILED");
                        else if (errorCode == ScanCallback.SCAN_FAILED_FEATURE_UNSUPPORTED)
                            Log.e("ScanFailed", "SCAN_FAILED_FEATURE_UNSUPPORTED");
                    }

                    @Override
                    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
                    public void onScanResult(int callbackType, ScanResult result) {
                        super.onScanResult(callbackType, result);

                        BluetoothDevice bluetoothDevice = result.getDevice();

                        // getScanRecord() can be null for some results.
                        onDeviceScanned(bluetoothDevice, result.getRssi(), result.getScanRecord() == null ? null : result.getScanRecord().getBytes());

                        if (bleScanCallback != null)
                            bleScanCallback.onLeScan(bluetoothDevice, result.getRssi());
                    }
                };
            }
        }
    }

    /**
     * Builds a Beacon from one sighting, stamped with the current time, and feeds it to each
     * active mode; the mode checks are independent, so one sighting can update fingerprint,
     * trilateration and push data together.
     */
    final void onDeviceScanned(final android.bluetooth.BluetoothDevice device, int rssi, final byte[] scanRecord) {
        Beacon beacon = new Beacon();
        beacon.idBTLE = Beacon.addressToId(device.getAddress());
        beacon.rssi = rssi;
        beacon.nameBTLE = device.getName();
        beacon.macBTLE = device.getAddress();
        beacon.timestamp = System.currentTimeMillis();

        if (locationManager.checkMode(SAILS.BLE_FINGERPRINT_WITH_IMU)
                || locationManager.checkMode(SAILS.BLE_FINGERPRINT)) {
            processFingerprintBeacon(beacon);
        }

        if (locationManager.checkMode(SAILS.BLE_TRILATERATION_WITH_IMU)
                || locationManager.checkMode(SAILS.BLE_TRILATERATION)) {
            processTriangulationBeacon(beacon);
        }

        if (locationManager.checkMode(SAILS.BLE_PUSH)) {
            // Beacons are kept ordered by id; a negative result -(p + 1) gives the insertion point
            // p, e.g. -3 inserts at index 2 and keeps the order.
            int index = java.util.Collections.binarySearch(beacons, beacon, new Beacon.ComparatorBeaconBTLEById());
            if (index < 0) {
                beacons.add(-index - 1, beacon);
            } else {
                // interval becomes the gap since the previous sighting of this beacon, measured
                // before timestamp is moved to now.
                beacons.get(index).interval = System.currentTimeMillis() - beacons.get(index).timestamp;
                beacons.get(index).timestamp = System.currentTimeMillis();
                double rssi_before = beacons.get(index).rssi;
                double rssi_new;
                if (SMOOTHING_ENABLED) rssi_new = RSSI_WEIGHT * rssi + (1 - RSSI_WEIGHT) * rssi_before;
                else rssi_new = rssi;
                beacons.get(index).rssi = rssi_new;
            }

            // Each push-mode sighting sends a fresh list built from clone() of every beacon, and
            // only while a push session is active.
            if (updateCallback != null && pushScanActive) {
                List beaconsToBeSent = java.util.Collections.synchronizedList(new ArrayList<Beacon>());
                // Iterating a synchronized list needs its lock held by hand, or an insert from
                // another sighting could break the loop.
                synchronized (beacons) {
                    for (Beacon aBeacon : beacons) {
                        beaconsToBeSent.add(aBeacon.clone());
                    }
                }
                updateCallback.OnPUSHScanUpdated(beaconsToBeSent);
            }
        }
    }

    /**
     * Updates the fingerprint satellite for this beacon, or adds one when the beacon is in the
     * building's fingerprint table; sightings of beacons missing from that table are dropped. The
     * lookup needs fingerprintBeacons sorted by the same id comparator.
     */
    private void processFingerprintBeacon(Beacon beacon) {
        // The result is ignored; the call is made only to end the 5000 ms warm-up and fire
        // OnUpdateBegin once.
        beginUpdateIfDue();

        Satellite satellite = new Satellite(beacon);
        synchronized (this.fpSatellites) {
            int iSearch = java.util.Collections.binarySearch(this.fpSatellites, satellite, new Satellite.ComparatorSatelliteBTLEById());

            if (iSearch >= 0) {
                double rssi = beacon.rssi;

                if (SMOOTHING_ENABLED)
                    this.fpSatellites.get(iSearch).setRawRssi(rssi);
                else
                    this.fpSatellites.get(iSearch).setRawRssi(rssi);
            } else {
                //get the associated beacon data from the building database and add to scan results
                int dbIndex = Collections.binarySearch(locationManager.buildingDataBase.fingerprintBeacons, beacon, new Beacon.ComparatorBeaconBTLEById());
                if (dbIndex >= 0) {
                    double rssi = beacon.rssi;

                    // The new satellite wraps the database entry rather than the scanned beacon,
                    // so it carries the stored data, and only the RSSI comes from the scan.
                    satellite = new Satellite(locationManager.buildingDataBase.fingerprintBeacons.get(dbIndex));
                    satellite.setRawRssi(rssi);

                    synchronized (this.fpSatellites) {
                        // iSearch came from the search above under the same lock, so -iSearch - 1
                        // is still the sorted position.
                        this.fpSatellites.add(-iSearch - 1, satellite);
                    }
                }
            }
        }
    }

    /**
     * Returns false during the first 5000 ms after startScanning. The first call after that sets
     * fpUpdateStarted, fires OnUpdateBegin once and returns true, as do all later calls. E.g. with
     * fpStartTime 1000, a call at 5900 returns false and one at 6001 starts updates.
     */
    private boolean beginUpdateIfDue() {
        if (!fpUpdateStarted) {
            if (System.currentTimeMillis() - fpStartTime > 5000) {
                fpUpdateStarted = true;
                if (updateCallback != null) updateCallback.OnUpdateBegin();
            } else {
                return false;
            }
        }
        return true;
    }

    /**
     * Converts between bytes and hex text using two tables built once in the static block:
     * hexValues maps each ASCII code to its digit value or -1, and hexDigits maps 0 to 15 to
     * upper-case digits.
     */
    static final class HexBin {

        /**
         * The ASCII value that is the upper limit for our lookup tables.
         */
        private static final int ASCII_LIMIT = 128;
        /**
         * Lookup table for converting hex characters into their decimal value.
         */
        private static final byte[] hexValues = new byte[ASCII_LIMIT];

        private static final int NIBBLE_COUNT = 16;

        private static final char[] hexDigits = new char[NIBBLE_COUNT];

        static {
            // -1 marks every non-hex character, so decode can reject one with a single lookup.
            for (int i = 0; i < ASCII_LIMIT; i++) {
                hexValues[i] = -1;
            }

            // '0' .. '9' => 0 .. 9
            for (int c = '9'; c >= '0'; c--) {
                hexValues[c] = (byte) (c - '0');
            }

            // 'A' .. 'F' => 10 .. 15
            for (int c = 'F'; c >= 'A'; c--) {
                // Upper-case
                hexValues[c] = (byte) (c - 'A' + 10);

            }

            // 'a' .. 'f' => 10 .. 15
            for (int c = 'f'; c >= 'a'; c--) {
                // Lower-case
                hexValues[c] = (byte) (c - 'a' + 10);

            }

            // Encoding writes upper-case letters only, while decoding accepts both cases.
            for (int i = 0; i < 10; i++) {
                hexDigits[i] = (char) ('0' + i);
            }

            for (int j = 10; j <= 15; j++) {
                hexDigits[j] = (char) ('A' + (j - 10));
            }
        }

        /**
         * Decodes a hex string into a byte array.
         *
         * @param str A hex string
         * @return The decoded byte array, or null if the input is not valid hex
         */
        public static byte[] decode(String str) {

            if (str == null) {
                return null;
            }

            int len = str.length();

            if (len % 2 != 0) {
                return null;
            }

            char[] hexChars = str.toCharArray();

            // Each pair of characters becomes one byte, high digit first. Odd lengths, chars of
            // 128 and above, and non-hex chars all give null; an empty string gives an empty
            // array.
            byte[] rawBytes = new byte[len / 2];

            for (int i = 0; i < rawBytes.length; i++) {
                char c;
                byte h;

                c = hexChars[2 * i];

                // The range check keeps chars of 128 and above from indexing past the table.
                h = c < ASCII_LIMIT ? hexValues[c] : -1;

                if (h == -1) {
                    return null;
                }

                c = hexChars[2 * i + 1];

                byte l = c < ASCII_LIMIT ? hexValues[c] : -1;

                if (l == -1) {
                    return null;
                }

                // h goes into the upper nibble: 'a' and '5' give 10 << 4 | 5 = 165, stored as byte
                // -91.
                rawBytes[i] = (byte) (h << 4 | l);
            }

            return rawBytes;
        }

        /**
         * Encodes a byte array into a hex string.
         *
         * @param raw A byte array
         * @return The encoded hex string
         */
        public static String encode(final byte[] raw) {

            // Null input gives null output rather than an empty string.
            if (raw == null) {
                return null;
            }

            final int rawLen = raw.length;

            char[] hex = new char[2 * rawLen];

            for (int i = 0; i < rawLen; i++) {
                int value = raw[i];

                // Bytes are signed, so negative values are shifted into 0..255 first: -1 becomes
                // 255, giving h = 15, l = 15 and the text "FF".
                if (value < 0) {
                    value += 256;
                }

                int h = value >> 4;
                int l = value & 0xf;

                hex[2 * i] = hexDigits[h];
                hex[2 * i + 1] = hexDigits[l];
            }

            return new String(hex);
        }
    }

    /**
     * Continuous scan on levels 18 to 20 for listed models; both calls do nothing unless the
     * level-18 callback exists.
     */
    @TargetApi(18)
    class BTLEReceiver {

        void startScan() {
            if (bluetoothAdapter != null && leScanCallback != null)
                bluetoothAdapter.startLeScan(leScanCallback);
        }

        void stopScan() {
            if (bluetoothAdapter != null && leScanCallback != null)
                bluetoothAdapter.stopLeScan(leScanCallback);
        }

    }

    /**
     * Continuous scan on level 21 and up; the null filter list means every advertisement is
     * reported.
     */
    @TargetApi(21)
    class BTLEReceiver21 {

        void startScan() {
            // The scanner is null while Bluetooth is off: it is fetched again at each start.
            if (leScanner == null)
                leScanner = bluetoothAdapter.getBluetoothLeScanner();
            if (leScanner != null && scanCallback21 != null)
                leScanner.startScan(null, scanSettings, scanCallback21);
        }

        void stopScan() {

            if (leScanner != null && scanCallback21 != null)
                leScanner.stopScan(scanCallback21);
        }
    }

    /**
     * Stops both scan paths and both switch handlers without checking which one started; the null
     * guards inside them make the other path do nothing. The polling handlers and the push flag
     * are stopped according to the modes set at the time of this call, and each polling handler
     * ends on its next tick.
     */
    void stopScanning() {

        if (bleSupported && Build.VERSION.SDK_INT >= 18 && scanning) {
            legacySwitchHandler.stopSwitching();
            legacyReceiver.stopScan();

            switchHandler21.stopSwitching();
            receiver21.stopScan();

            if (locationManager.checkMode(SAILS.BLE_FINGERPRINT_WITH_IMU)
                    || locationManager.checkMode(SAILS.BLE_FINGERPRINT))
                fpScanHandler.stop();

            if (locationManager.checkMode(SAILS.BLE_TRILATERATION_WITH_IMU)
                    || locationManager.checkMode(SAILS.BLE_TRILATERATION))
                triScanHandler.stop();

            if (locationManager.checkMode(SAILS.BLE_PUSH))
                pushScanActive = false;

            scanning = false;
        }
    }

    /**
     * Alternates a scan phase of scanOnMs with a pause of scanOffMs on the level-18 API. Each
     * message flips scanPhaseOn, starts or stops the scan and schedules the next message. The
     * cycle ends once running is false, because a tick then schedules nothing.
     */
    @TargetApi(18)
    class BTLESwitchScanHandler extends Handler {

        boolean running = false;
        boolean scanPhaseOn = false;
        int scanOnMs = 638, scanOffMs = 100;
        WeakReference<BLESourceController> controllerRef = null;

        BTLESwitchScanHandler(BLESourceController source) {
            controllerRef = new WeakReference<BLESourceController>(source);
        }

        void startSwitching() {
            running = true;
            // The first toggle comes 100 ms later and starts the scan.
            sleep(100);
        }

        void stopSwitching() {
            running = false;

            // Stops the scan at once: a tick arriving while running is false does nothing, so a
            // scan left on would stay on.
            if (bluetoothAdapter != null && leScanCallback != null)
                bluetoothAdapter.stopLeScan(leScanCallback);
        }

        public void handleMessage(Message m) {
            if (running) {
                BLESourceController source = controllerRef.get();

                if (source != null) {

                    if (!scanPhaseOn) {
                        // The scan is skipped while Bluetooth is off, but the phase still flips,
                        // so the cycle keeps going and scans once the adapter is on.
                        if (source.bluetoothAdapter != null && leScanCallback != null && bluetoothAdapter.isEnabled())
                            source.bluetoothAdapter.startLeScan(leScanCallback);

                        scanPhaseOn = true;
                        sleep(scanOnMs);

                    } else {

                        if (source.bluetoothAdapter != null && leScanCallback != null && bluetoothAdapter.isEnabled())
                            source.bluetoothAdapter.stopLeScan(leScanCallback);

                        scanPhaseOn = false;
                        sleep(scanOffMs);

                    }
                }
            }
        }

        /**
         * Removing pending messages first keeps only one tick queued, so calling startSwitching
         * twice does not double the rate.
         */
        public void sleep(long delayMills) {
            removeMessages(0);
            sendMessageDelayed(obtainMessage(0), delayMills);
        }
    }

    /**
     * The same on/off cycle for level 21 and up, with a longer pause and with the scanner fetched
     * again whenever it is null.
     */
    @TargetApi(21)
    class BTLESwitchScanHandler21 extends Handler {

        boolean running = false;
        boolean scanPhaseOn = false;
        int scanOnMs = 638, scanOffMs = 400;
        WeakReference<BLESourceController> controllerRef = null;

        BTLESwitchScanHandler21(BLESourceController source) {
            controllerRef = new WeakReference<BLESourceController>(source);
        }

        void startSwitching() {
            running = true;
            sleep(100);
        }

        void stopSwitching() {
            running = false;

            // With Bluetooth off, no stop call is made here.
            if (leScanner != null && scanCallback21 != null && bluetoothAdapter.isEnabled())
                leScanner.stopScan(scanCallback21);
        }

        public void handleMessage(Message m) {
            if (running) {
                BLESourceController source = controllerRef.get();

                if (source != null) {

                    if (!scanPhaseOn) {
                        if (source.leScanner == null)
                            source.leScanner = source.bluetoothAdapter.getBluetoothLeScanner();
                        if (source.leScanner != null && scanCallback21 != null && source.bluetoothAdapter.isEnabled())
                            source.leScanner.startScan(null, scanSettings, scanCallback21);

                        scanPhaseOn = true;
                        sleep(scanOnMs);

                    } else {

                        if (source.leScanner != null && scanCallback21 != null && source.bluetoothAdapter.isEnabled())
                            source.leScanner.stopScan(scanCallback21);

                        scanPhaseOn = false;
                        sleep(scanOffMs);

                    }
                }
            }
        }

        public void sleep(long delayMills) {
            removeMessages(0);
            sendMessageDelayed(obtainMessage(0), delayMills);
        }
    }

    void setUpdateCallback(OnSourceUpdateCallback updateCallback) {
        this.updateCallback = updateCallback;
    }

    /**
     * Like the fingerprint path: the search and the insert happen under the list's lock, so the
     * insertion point stays valid.
     */
    void processTriangulationBeacon(Beacon beacon) {
        // Updates begin on the first sighting more than 2000 ms after triStartTime. Each new
        // satellite moves triStartTime forward, so OnUpdateBegin waits until 2 s pass with no new
        // database beacon. E.g. with a start at 0 and a new satellite at 1500, a sighting at 3000
        // still waits, and one at 3600 starts updates.
        if (!triUpdateStarted)
            if (System.currentTimeMillis() - triStartTime > 2000) {
                triUpdateStarted = true;
                if (updateCallback != null) updateCallback.OnUpdateBegin();
            }

        Satellite satellite = new Satellite(beacon);

        synchronized (triSatellites) {
            int iSearch = java.util.Collections.binarySearch(triSatellites, satellite, new Satellite.ComparatorSatelliteBTLEById());
            if (iSearch >= 0) {
                    /* if the beacon is already in the array, update its RSSI */
                double rssi = beacon.rssi;

                if (SMOOTHING_ENABLED)
                    triSatellites.get(iSearch).setRawRssi(rssi);
                else
                    triSatellites.get(iSearch).setRawRssi(rssi);

            } else {

                //get the associated beacon data from the building database and add to scan results
                int dbIndex = java.util.Collections.binarySearch(locationManager.buildingDataBase.trilaterationBeacons, beacon, new Beacon.ComparatorBeaconBTLEById());
                // Only beacons listed in the building's trilateration table become satellites;
                // trilaterationBeacons must be sorted by the id comparator for this search.
                if (dbIndex >= 0) {
                    double rssi = beacon.rssi;

                    satellite = new Satellite(locationManager.buildingDataBase.trilaterationBeacons.get(dbIndex));
                    satellite.setRawRssi(rssi);

                    triSatellites.add(-iSearch - 1, satellite);

                    triStartTime = System.currentTimeMillis();

                }
            }
        }

    }

    /**
     * Polling loop for fingerprint mode. Every pollDelay ms it prunes stale satellites and
     * refreshes the optional log view; after the warm-up it also reports clones of the satellites
     * at most once per reportIntervalMs. It holds the controller only through a weak reference, so
     * a queued message does not keep the controller alive.
     */
    static class FPScanResultHandler extends Handler {

        /**
         * Static, so these limits are shared by every instance: satellites whose last timestamp is
         * over 9000 ms old are dropped, and reports go out at most once per 1000 ms.
         */
        static int staleAgeMs = 9000, reportIntervalMs = 1000;
        private WeakReference<BLESourceController> controllerRef = null;

        int pollDelay = 20;
        long lastReportTime = 0;

        private boolean running = false;

        FPScanResultHandler(BLESourceController source) {
            controllerRef = new WeakReference<BLESourceController>(source);
        }

        public void handleMessage(Message m) {
            if (running) {
                final BLESourceController source = controllerRef.get();
                if (source != null) {

                    final ArrayList<Satellite> freshSatellites = new ArrayList<Satellite>();

                    synchronized (source.fpSatellites) {
                        for (Satellite satellite : source.fpSatellites) {
                            satellite.refreshRSSI();
                            // E.g. at now = 20000, a satellite stamped 10500 is 9500 ms old, so it
                            // gets clearRSSI and is left out of the rebuilt list.
                            if (java.lang.System.currentTimeMillis() - satellite.getLastTimeStamp() > FPScanResultHandler.staleAgeMs) {
                                satellite.clearRSSI();
                                continue;
                            }
                            freshSatellites.add(satellite);
                        }
                        // Refilled in place, so the scan callback and this handler keep locking
                        // the same list.
                        source.fpSatellites.clear();
                        source.fpSatellites.addAll(freshSatellites);
                    }

                    if (source.updateCallback != null) {

                        if (source.log != null)
                            if (source.log.getVisibility() != View.INVISIBLE) {

                                // The snapshot is taken on this thread, so the UI runnable reads a
                                // list this loop no longer changes; posting it needs the manager's
                                // context to be an Activity, or the cast fails.
                                final List<Satellite> list = java.util.Collections.synchronizedList(new ArrayList<Satellite>(source.fpSatellites));

                                // shown at the end of the log text
                                final long lastReport = lastReportTime;

                                ((Activity) (source.locationManager.context)).runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        // Each row is id, MAC, RSSI cut to an int and interval,
                                        // joined by " , ", and the time of the previous report
                                        // goes last.
                                        String logText = "\r\n";

                                        for (Satellite satellite : list) {
                                            logText = logText +
                                                    Long.toString(satellite.mBP.idBTLE) + " , " +
                                                    satellite.mBP.macBTLE + " , " +
                                                    Integer.toString((int) satellite.getRSSI()) + " , " +
                                                    Long.toString(satellite.mBP.interval) + "\r\n";
                                        }

                                        logText = logText + Long.toString(lastReport);
                                        source.log.setText(logText);
                                    }
                                });

                            }

                        // During the warm-up nothing is reported and lastReportTime is not moved,
                        // though the log view above is still refreshed.
                        if (source.beginUpdateIfDue()) {
                            // E.g. with the last report at 10000, a tick at 10990 sends nothing
                            // and one at 11010 sends.
                            if (java.lang.System.currentTimeMillis() - lastReportTime > reportIntervalMs) {
                                List beaconsToBeSent = java.util.Collections.synchronizedList(new ArrayList());
                                synchronized (source.fpSatellites) {
                                    for (Satellite satellite : source.fpSatellites) {
                                        beaconsToBeSent.add(satellite.clone());
                                    }
                                }
                                source.updateCallback.OnFPScanUpdated(beaconsToBeSent);
                                lastReportTime = java.lang.System.currentTimeMillis();
                            }
                        }
                    }
                }
                // The next tick is scheduled whether or not the controller still exists; only stop
                // ends the loop.
                sleep(pollDelay);

            }
        }

        public void sleep(long delayMills) {
            removeMessages(0);
            sendMessageDelayed(obtainMessage(0), delayMills);
        }

        /**
         * Each start replaces any queued tick, so repeated starts do not run two loops.
         */
        public void start(int delayMills) {
            running = true;
            sleep(delayMills);
        }

        /**
         * The queued tick still arrives, but it does nothing and schedules no further tick.
         */
        public void stop() {
            running = false;
        }
    }

    /**
     * Polling loop for trilateration. Every pollDelay ms it drops stale satellites and regroups
     * the rest by their map sort key, with each group ordered by RSSI. After the warm-up it hands
     * the groups to OnTRIScanUpdated at most once per reportIntervalMs.
     */
    static class TRIScanResultHandler extends Handler {

        /**
         * Satellites whose last timestamp is over 5208 ms old are cleared and removed.
         */
        static int staleAgeMs = 5208;
        static int reportIntervalMs = 700;
        private WeakReference<BLESourceController> controllerRef = null;
        int pollDelay = 20;
        private boolean running = false;
        private int counter = 0;
        long lastReportTime = 0;

        TRIScanResultHandler(BLESourceController source) {
            controllerRef = new WeakReference<BLESourceController>(source);
        }

        public void handleMessage(Message m) {
            if (running) {
                BLESourceController source = controllerRef.get();
                if (source != null) {

                    List<Satellite> freshSatellites = new ArrayList<>();

                    synchronized (source.triSatellites) {
                        for (Satellite satellite : source.triSatellites) {
                            satellite.refreshRSSI();

                            if (java.lang.System.currentTimeMillis() - satellite.getLastTimeStamp() > TRIScanResultHandler.staleAgeMs) {
                                satellite.clearRSSI();
                            } else {
                                freshSatellites.add(satellite);
                            }
                        }
                        source.triSatellites.clear();
                        source.triSatellites.addAll(freshSatellites);
                    }

                    // group satellites that share the same group id, each group sorted by RSSI
                    source.triGroups = new ArrayList<>();
                    // triGroups was given a new list just before this loop, so groups already
                    // passed to the callback are not changed by later ticks; the satellites in
                    // them are the live objects, not clones.
                    for (Satellite satellite : freshSatellites) {
                        boolean added = false;

                        // Groups are found by a linear scan that compares with the sort key of
                        // each group's first member; e.g. keys 3, 5, 3 give two groups, one
                        // holding the first and third satellites.
                        for (List<Satellite> testList : source.triGroups) {
                            if (testList.size() > 0)
                                if (satellite.mBP.mapDataBase.sortKey == testList.get(0).mBP.mapDataBase.sortKey) {
                                    added = true;
                                    // Each group stays sorted by the RSSI comparator; an equal
                                    // RSSI goes next to its peer.
                                    int index = java.util.Collections.binarySearch(testList, satellite, new Satellite.ComparatorSatelliteBTLEByRSSI());
                                    testList.add(index < 0 ? -index - 1 : index, satellite);
                                    break;
                                }
                        }

                        if (!added) {
                            List<Satellite> newList = new ArrayList<>();
                            newList.add(satellite);
                            source.triGroups.add(newList);
                        }
                    }
                    // The warm-up flag is set only by processTriangulationBeacon, so no report
                    // goes out until a sighting ends the warm-up.
                    if (source.updateCallback != null && source.triUpdateStarted)
                        if (java.lang.System.currentTimeMillis() - lastReportTime > reportIntervalMs) {
                            source.updateCallback.OnTRIScanUpdated(source.triGroups);
                            lastReportTime = java.lang.System.currentTimeMillis();
                        }


                }
                sleep(pollDelay);
            }
        }

        public void sleep(long delayMills) {
            removeMessages(0);
            sendMessageDelayed(obtainMessage(0), delayMills);
        }

        public void start(int delayMills) {
            running = true;
            sleep(delayMills);
        }

        /**
         * The queued tick does nothing and schedules no further tick, which ends the loop.
         */
        public void stop() {
            running = false;
        }

    }

    /**
     * Receiver for scan results. OnUpdateBegin can fire once per warm-up, so twice per session
     * when fingerprint and trilateration are both active. Fingerprint lists hold the result of
     * clone() on each satellite, while trilateration groups hold the live satellites.
     */
    interface OnSourceUpdateCallback {
        void OnFPScanUpdated(List<Satellite> beaconsToBeSent);

        void OnPUSHScanUpdated(List<Beacon> beaconsToBeSent);

        void OnTRIScanUpdated(List<List<Satellite>> distanceGroups);

        void OnUpdateBegin();
    }

    void setBleScanCallback(SAILS.OnBLEScanCallback callback) {
        bleScanCallback = callback;
    }

    /**
     * Does nothing if LE is unsupported, the level is below 18, or a session is running. Otherwise
     * it clears all scan data and starts either a continuous scan (for listed models) or the
     * on/off cycle. It then starts each active mode's polling handler after 100 ms and resets both
     * warm-up clocks.
     */
    void startScanning() {
        if (!bleSupported || !(Build.VERSION.SDK_INT >= 18) || scanning) return;

        if (!bluetoothAdapter.isEnabled() && autoEnableBluetooth)
            bluetoothAdapter.enable();

        boolean legacyDevice = false;
        // Substring match against Build.MODEL; any hit selects the continuous scan.
        for (int i = 0; i < legacyModels.length; i++) {
            if (Build.MODEL.contains(legacyModels[i]))
                legacyDevice = true;
        }

        // Cleared so a new session starts with no sightings or groups left from the last one.
        fpSatellites.clear();
        triSatellites.clear();
        triGroups.clear();
        beacons.clear();

        if (Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN_MR2 &&
                Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.LOLLIPOP) {

            if (legacyDevice)
                legacyReceiver.startScan();
            else
                legacySwitchHandler.startSwitching();

        } else if (Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {

            if (legacyDevice)
                receiver21.startScan();
            else
                switchHandler21.startSwitching();

        }

        if (locationManager.checkMode(SAILS.BLE_FINGERPRINT_WITH_IMU)
                || locationManager.checkMode(SAILS.BLE_FINGERPRINT))
            fpScanHandler.start(100);

        if (locationManager.checkMode(SAILS.BLE_TRILATERATION_WITH_IMU)
                || locationManager.checkMode(SAILS.BLE_TRILATERATION)) {

            locationManager.trilaterationEngine.initialized = false;

            triScanHandler.start(100);
        }

        if (locationManager.checkMode(SAILS.BLE_PUSH))
            pushScanActive = true;

        scanning = true;

        // The warm-up clocks start here, after the scan and handlers start; the first reports wait
        // 5000 ms for fingerprint and 2000 ms for trilateration from this point.
        fpUpdateStarted = false;
        triUpdateStarted = false;
        fpStartTime = System.currentTimeMillis();
        triStartTime = System.currentTimeMillis();
    }
}

package com.fenrovia.engine;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.location.Location;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;
import android.os.Handler;
import android.util.Log;
import android.util.Xml;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Holds the loaded building and the state of locating in it: the current floor, position and
 * heading, and the parts that compute them, fed by the BLE scanner, WiFi scans, GPS and the motion
 * sensors while locating.
 */
class SAILSLocationManager implements BLESourceController.OnSourceUpdateCallback, SensorEventListener {
	/**
	 * Each WiFi scan period spans about four refreshes.
	 */
	private static final int WIFI_SCAN_INTERVAL_MS = 2000, REFRESH_INTERVAL_MS = 500;

	final Context context;
	BuildingDataBase buildingDataBase;

	final TrilaterationEngine trilaterationEngine = new TrilaterationEngine(this);
	final FinalLocationDetermine finalLocator = new FinalLocationDetermine(this);
	final RSSLocationDetermine rssLocator = new RSSLocationDetermine(this);
	RSSLocationDetermine.RSSLocatingInfo rssLocatingInfo;
	final SmartHeading smartHeading = new SmartHeading(this);
	final StepSignalProcessing stepSignalProcessing = new StepSignalProcessing(this);
	final GPSLocation gpsLocation;
	final BLESourceController bleSource;
	SAILS.OnLocationChangeEventListener locationChangeListener;
	SAILS.OnBLEPushEventListener pushListener;

	private final SensorManager sensorManager;
	private final float[] gravity = new float[3], geomagnetic = new float[3], rotationRate = new float[3];
	private final WifiManager wifiManager;
	private final Handler wifiScanHandler = new Handler();
	private final Runnable wifiScan = new Runnable() {
		@Override
		public void run() {
			wifiManager.startScan();
			// The scan reposts itself. Removing the callback in stopLocating ends the chain.
			wifiScanHandler.postDelayed(this, WIFI_SCAN_INTERVAL_MS);
		}
	};
	private final BroadcastReceiver wifiReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// A broadcast carries one scan, passed on as a list holding that scan.
			locateByWifi(Collections.singletonList(wifiManager.getScanResults()));
		}
	};

	// the floor of the current location and what locating keeps of it
	MapDataBase currentMapDataBase;
	List<SAILS.BoundaryLine> boundaryLines;
	List<MagicNodeDataBase> magicNodeDataBaseList = new ArrayList<MagicNodeDataBase>();
	List<SAILS.GeoNode> geoNodes = new ArrayList<SAILS.GeoNode>();
	GeoFingerPrint.PatternPrintInfo matchedPattern;

	boolean locating;
	double longitude;
	double latitude;
	double fixLongitude;
	double fixLatitude;
	double previousLongitude;
	double previousLatitude;
	double segmentHeading;

	int mode;
	boolean hasGyroscope;
	boolean hasMagnetometer;
	boolean fingerPrintMatched;
	boolean wifiInBuilding;

	SAILSLocationManager(Context context) {
		this.context = context;
		// Static, so GeoFingerPrint uses the most recently constructed manager.
		GeoFingerPrint.locationManager = this;
		gpsLocation = new GPSLocation(context);
		bleSource = new BLESourceController(this);
		bleSource.setUpdateCallback(this);
		sensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
		// Taken from the application context so the WifiManager does not hold on to an Activity.
		wifiManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
	}

	/**
	 * Reads the floors of the building folder, then its beacon list beacons.xml if there is one.
	 */
	boolean loadBuilding(File directory) throws IOException, XmlPullParserException {
		buildingDataBase = new BuildingDataBase(directory.getName(), directory.getName());
		buildingDataBase.rootDirectory = directory;
		if (!buildingDataBase.loadFloorList(directory)) {
			return false;
		}
		File beaconFile = new File(directory, "beacons.xml");
		if (beaconFile.exists()) {
			XmlPullParser parser = Xml.newPullParser();
			parser.setInput(new InputStreamReader(new FileInputStream(beaconFile), "UTF-8"));
			// This skips to the root element. The loop then reads each child element until the
			// root's end tag.
			parser.nextTag();
			while (parser.nextTag() == XmlPullParser.START_TAG) {
				Beacon beacon = buildingDataBase.parseBeacon(parser);
				// Entries the parser returns null for are skipped.
				if (beacon != null) {
					buildingDataBase.beacons.add(beacon);
				}
			}
		}
		// trilateration searches the beacons by WiFi id, the BLE scans and floor checks by BLE id
		Collections.sort(buildingDataBase.beacons, new Beacon.ComparatorBeaconWiFiById());
		// Built after the WiFi sort, so this list starts in WiFi id order until its own sort
		// below.
		for (Beacon beacon : buildingDataBase.beacons) {
			// An id of 0 means no BLE id.
			if (beacon.idBTLE != 0) {
				buildingDataBase.fingerprintBeacons.add(beacon);
			}
		}
		Collections.sort(buildingDataBase.fingerprintBeacons, new Beacon.ComparatorBeaconBTLEById());
		// Both names refer to the same list, so it is ordered by BLE id and a change to one shows
		// in the other.
		buildingDataBase.trilaterationBeacons = buildingDataBase.fingerprintBeacons;
		return true;
	}

	/**
	 * Starts the scanners, sensors and GPS the mode asks for, and the refresh that tells the
	 * location-change listener.
	 */
	void startLocating() {
		// A second start would register the WiFi receiver twice, so it is ignored.
		if (locating) {
			return;
		}
		locating = true;
		trilaterationEngine.enableTriLocation = checkMode(SAILS.WIFI_TRILATERATION | SAILS.WIFI_TRILATERATION_WITH_IMU
				| SAILS.BLE_TRILATERATION | SAILS.BLE_TRILATERATION_WITH_IMU);
		rssLocator.reset();
		if (checkMode(SAILS.BLE_FINGERPRINT | SAILS.BLE_FINGERPRINT_WITH_IMU | SAILS.BLE_TRILATERATION
				| SAILS.BLE_TRILATERATION_WITH_IMU | SAILS.BLE_PUSH)) {
			bleSource.startScanning();
		}
		// The receiver is registered in every mode and unregistered in stopLocating. Android
		// throws on unregistering a receiver it does not hold, so the two must stay paired.
		context.registerReceiver(wifiReceiver, new IntentFilter(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION));
		if (checkMode(SAILS.WIFI_FINGERPRINT | SAILS.WIFI_FINGERPRINT_WITH_IMU | SAILS.WIFI_TRILATERATION
				| SAILS.WIFI_TRILATERATION_WITH_IMU)) {
			// Run directly, so the first scan starts now and the rest follow every 2 s.
			wifiScan.run();
		}
		if (checkMode(SAILS.WIFI_FINGERPRINT_WITH_IMU | SAILS.WIFI_TRILATERATION_WITH_IMU
				| SAILS.BLE_FINGERPRINT_WITH_IMU | SAILS.BLE_TRILATERATION_WITH_IMU)) {
			listen(Sensor.TYPE_ACCELEROMETER);
			// A missing or refused sensor leaves its flag false.
			hasGyroscope = listen(Sensor.TYPE_GYROSCOPE);
			hasMagnetometer = listen(Sensor.TYPE_MAGNETIC_FIELD);
			stepSignalProcessing.start(20);
		}
		// GPS runs in every mode, to give the location outside the building.
		gpsLocation.startFastUpdates();
		finalLocator.refreshHandler.enable(REFRESH_INTERVAL_MS);
	}

	void stopLocating() {
		if (!locating) {
			return;
		}
		locating = false;
		bleSource.stopScanning();
		context.unregisterReceiver(wifiReceiver);
		wifiScanHandler.removeCallbacks(wifiScan);
		sensorManager.unregisterListener(this);
		stepSignalProcessing.stop();
		gpsLocation.stopUpdates();
		finalLocator.refreshHandler.disable();
		finalLocator.reset();
		// Reset so that isInBuilding does not rest on a scan from the last session.
		wifiInBuilding = false;
	}

	private boolean listen(int sensorType) {
		Sensor sensor = sensorManager.getDefaultSensor(sensorType);
		// A refused registration counts the same as a missing sensor.
		return sensor != null && sensorManager.registerListener(this, sensor, SensorManager.SENSOR_DELAY_GAME);
	}

	/**
	 * Makes a floor the current one once its fingerprints, if it has any, are loaded.
	 *
	 * @return whether the floor is the current one
	 */
	boolean selectFloor(MapDataBase floor) {
		try {
			if (floor != null && floor != currentMapDataBase && (!floor.loadFingerPrints(null) || floor.isNewMapDataBase())) {
				if (currentMapDataBase != null) {
					// The RSS locator restarts only when moving between floors, not when the first
					// floor is chosen.
					rssLocator.requestRestart();
				}
				currentMapDataBase = floor;
			}
		} catch (FileNotFoundException e) {
			// Here the floor is not made current. The method then returns true only if it already
			// was current.
			Log.e("SAILS", "fingerprints of " + floor.directoryName, e);
		}
		return floor != null && floor == currentMapDataBase;
	}

	@Override
	public void OnFPScanUpdated(List<Satellite> satellites) {
		BTLEFloorDetermine.FloorDetermineInfo floor = BTLEFloorDetermine.determineFloor(buildingDataBase, satellites);
		// Satellites are located only once the floor check is valid and its floor is current.
		if (floor.isValid && selectFloor(floor.floorMap)) {
			finalLocator.locateBySatellites(satellites);
		}
	}

	@Override
	public void OnTRIScanUpdated(List<List<Satellite>> groups) {
		// Trilateration updates the location even when the floor could not be selected.
		selectFloor(trilaterationEngine.selectBestMapData(groups));
		trilaterationEngine.updateLocation(groups);
	}

	/**
	 * Tells the push listener the content of each heard beacon the building gives some.
	 */
	@Override
	public void OnPUSHScanUpdated(List<Beacon> heard) {
		for (Beacon beacon : heard) {
			// Needs fingerprintBeacons sorted by BLE id, as loadBuilding leaves it. Only the BLE
			// id is compared.
			int index = Collections.binarySearch(buildingDataBase.fingerprintBeacons, beacon, new Beacon.ComparatorBeaconBTLEById());
			Beacon placed = index < 0 ? null : buildingDataBase.fingerprintBeacons.get(index);
			// Beacons without a push name are skipped. A beacon heard twice is reported twice.
			if (pushListener != null && placed != null && placed.push_name != null) {
				pushListener.OnBLEPush(placed.push_name, placed.push_link, placed.store_link, beacon.rssi);
			}
		}
	}

	@Override
	public void OnUpdateBegin() {
	}

	/**
	 * Locates by one WiFi scan: by the fingerprints of the floor (chosen by the WiFi APs unless BLE
	 * chooses it), and by trilateration.
	 */
	void locateByWifi(List<List<ScanResult>> scans) {
		// Every scan that arrives sets wifiInBuilding below. The receiver hears scans in every
		// mode, so outside the WiFi modes this resets it to false.
		List<List<Satellite>> groups = trilaterationEngine.groupSatellites(scans);
		// In a WiFi mode a scan that hears the building's APs places the phone in it, as BLE does.
		wifiInBuilding = checkMode(SAILS.WIFI_FINGERPRINT | SAILS.WIFI_FINGERPRINT_WITH_IMU | SAILS.WIFI_TRILATERATION
				| SAILS.WIFI_TRILATERATION_WITH_IMU) && !groups.isEmpty();
		// WiFi chooses the floor only when no BLE locating mode does; BLE_PUSH does not count as
		// one.
		if (checkMode(SAILS.WIFI_FINGERPRINT | SAILS.WIFI_FINGERPRINT_WITH_IMU) && !checkMode(SAILS.BLE_FINGERPRINT
				| SAILS.BLE_FINGERPRINT_WITH_IMU | SAILS.BLE_TRILATERATION | SAILS.BLE_TRILATERATION_WITH_IMU)) {
			selectFloor(finalLocator.findBestBase(groups));
		}
		// Fingerprints need a current floor, chosen by WiFi above or by BLE.
		if (checkMode(SAILS.WIFI_FINGERPRINT | SAILS.WIFI_FINGERPRINT_WITH_IMU) && currentMapDataBase != null) {
			finalLocator.locateByWifi(scans);
		}
		if (checkMode(SAILS.WIFI_TRILATERATION | SAILS.WIFI_TRILATERATION_WITH_IMU)) {
			// Trilateration runs after the fingerprint fix, on the same grouping.
			OnTRIScanUpdated(groups);
		}
	}

	/**
	 * The accelerometer feeds the steps; each magnetic field reading, with the latest gravity and
	 * rotation rate, turns the heading.
	 */
	@Override
	public void onSensorChanged(SensorEvent event) {
		switch (event.sensor.getType()) {
			case Sensor.TYPE_ACCELEROMETER:
				// The raw accelerometer reading serves as gravity.
				System.arraycopy(event.values, 0, gravity, 0, 3);
				stepSignalProcessing.accumulate(event.values[0], event.values[1], event.values[2]);
				break;
			case Sensor.TYPE_GYROSCOPE:
				System.arraycopy(event.values, 0, rotationRate, 0, 3);
				break;
			case Sensor.TYPE_MAGNETIC_FIELD:
				System.arraycopy(event.values, 0, geomagnetic, 0, 3);
				// These arrays are allocated fresh for each magnetic reading.
				float[] rotation = new float[9], orientation = new float[3];
				SensorManager.getRotationMatrix(rotation, null, gravity, geomagnetic);
				// orientation[0] is Android's azimuth in radians.
				SensorManager.getOrientation(rotation, orientation);
				smartHeading.sensor.updateSensors(gravity, geomagnetic, rotationRate, orientation[0]);
				smartHeading.sensor.updateGyroHeading();
				smartHeading.sensor.fuseHeading();
				smartHeading.updateHeading();
				break;
		}
	}

	@Override
	public void onAccuracyChanged(Sensor sensor, int accuracy) {
	}

	/**
	 * Distance in metres on the WGS84 ellipsoid (Vincenty's formula, as Android computes it).
	 */
	static double vincentyDistance(double lon1, double lat1, double lon2, double lat2) {
		float[] results = new float[1];
		// Android takes latitude first, the reverse of this method's order.
		Location.distanceBetween(lat1, lon1, lat2, lon2, results);
		return results[0];
	}

	/**
	 * Initial bearing from the first point to the second, in degrees clockwise from north.
	 */
	static double bearingDegrees(double lon1, double lat1, double lon2, double lat2) {
		float[] results = new float[2];
		Location.distanceBetween(lat1, lon1, lat2, lon2, results);
		// The bearing comes in -180..180, so adding 360 and taking the remainder maps it to
		// 0..360; for example -90 becomes 270.
		return (results[1] + 360) % 360;
	}

	double distanceInMeters(double lon1, double lat1, double lon2, double lat2) {
		return vincentyDistance(lon1, lat1, lon2, lat2);
	}

	boolean checkMode(int mask) {
		// True if any bit of the mask is set. For WIFI_FINGERPRINT | BLE_FINGERPRINT, either mode
		// alone suffices.
		return (mode & mask) != 0;
	}

	/**
	 * GPS is used while locating outside the building.
	 */
	boolean isUseGPS() {
		// GPS takes over only while locating, when it has a location and nothing places the phone
		// in the building.
		return locating && gpsLocation.isAvailable() && !isInBuilding();
	}

	/**
	 * @return whether BLE's building check or the last WiFi scan places the phone in the building
	 */
	boolean isInBuilding() {
		return BTLEFloorDetermine.isInBuilding() || wifiInBuilding;
	}

	boolean isLocationFix() {
		// A NaN smoothed latitude means no indoor fix yet.
		return isUseGPS() || !Double.isNaN(finalLocator.smoothLatitude);
	}

	double getCurrentLongitude() {
		// The source is chosen on each call, so the longitude and latitude read by separate calls
		// can come from different sources if the state changes between them.
		return isUseGPS() ? gpsLocation.getLongitude() : finalLocator.smoothLongitude;
	}

	double getCurrentLatitude() {
		return isUseGPS() ? gpsLocation.getLatitude() : finalLocator.smoothLatitude;
	}

	double getMapScale() {
		return currentMapDataBase.mapScale;
	}

	/**
	 * @return the heading of the phone in degrees
	 */
	double getHeading() {
		return smartHeading.heading;
	}

	/**
	 * @return the heading of the walked path segment in degrees
	 */
	double getSegmentHeading() {
		return segmentHeading;
	}

	void setSegmentHeading(float heading) {
		segmentHeading = heading;
	}

	boolean isStepSignalActive() {
		return stepSignalProcessing.isSampling();
	}

	/**
	 * Notes whether the last step was matched onto a fingerprint segment, which lets the heading
	 * follow the segment.
	 */
	void updateFingerPrintMatch() {
		fingerPrintMatched = stepSignalProcessing.foundSegment;
	}
}

/*
 * Drives the locating engine under Robolectric against the shipped venue. Before each test, setup
 * moves the clock on, grants permissions and loads the venue into a fresh SAILS. Each test then
 * feeds simulated BLE advertisements, WiFi scan results, GPS fixes or sensor events through
 * Robolectric shadows. It advances the main looper so the engine's handlers run, and checks the
 * floor, coordinates and listener calls that result. Several tests reach into package-level parts
 * (the location manager, heading blender, floor determiner, cluster filter, fingerprint and
 * magic-node types) to check one rule on its own.
 */
package com.fenrovia.engine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.content.pm.PackageManager;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.location.Location;
import android.location.LocationManager;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.os.SystemClock;

import com.fenrovia.engine.core.model.GeoPoint;
import com.fenrovia.engine.overlay.OrientationMarker;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowScanResult;
import org.robolectric.shadows.ShadowSensor;

/**
 * Locating on the shipped venue through the host's radios and sensors, and the rules it rests on.
 * The engine's own clocks follow Robolectric's here.
 */
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = "com.fenrovia.engine")
public class LocatingTest {
	/**
	 * Counts setup calls across the whole class. It is static so it survives the new instance
	 * JUnit makes for each test, which gives the n-th test an offset of n hours.
	 */
	private static int runs;

	private Activity activity;
	private SAILS sails;

	/**
	 * Robolectric's clock starts again with each test, while the engine keeps the time of its
	 * last floor and building checks in static fields: each test starts an hour later than the
	 * last.
	 */
	@Before
	public void setUp() {
		// Runs before anything else, so the first test starts at 1 h and the third at 3 h. Static
		// check times left by the previous test then lie in the past, as long as no test idles for
		// an hour.
		idle(Duration.ofHours(++runs));
		activity = Robolectric.buildActivity(Activity.class).setup().get();
		// Grants fine location and the BLE scan and connect permissions, and reports BLE LE
		// support, before the engine is created and started.
		shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
				Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT);
		shadowOf(activity.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
		sails = new SAILS(activity);
		// Every test needs the venue; a failed load stops the test here rather than at a later,
		// less telling assertion.
		assertTrue(sails.loadBuilding(VenueMapTest.VENUE));
	}

	/**
	 * Runs each main-looper task that falls due within the duration and moves the shared
	 * Robolectric clock forward by it.
	 */
	private static void idle(Duration duration) {
		shadowOf(Looper.getMainLooper()).idleFor(duration);
	}

	/**
	 * Idles up to a minute, giving the fingerprint files time to load, until the condition holds.
	 */
	private static void idleUntil(BooleanSupplier condition) throws InterruptedException {
		// At most 600 steps of 100 ms each, so 60 s of simulated time. The real 1 ms sleep gives
		// threads outside the looper wall-clock time between steps.
		for (int i = 0; i < 600 && !condition.getAsBoolean(); i++) {
			idle(Duration.ofMillis(100));
			Thread.sleep(1);
		}
		// Checked once more after the loop, so a condition still false after the last step fails
		// the test.
		assertTrue(condition.getAsBoolean());
	}

	/**
	 * Builds a scan result for the device with this MAC and signal, using a minimal parsed record
	 * and a zero timestamp.
	 */
	private static android.bluetooth.le.ScanResult ble(String mac, int rssi) {
		return new android.bluetooth.le.ScanResult(BluetoothAdapter.getDefaultAdapter().getRemoteDevice(mac),
				ScanRecord.parseFromBytes(new byte[] {2, 1, 6}), rssi, 0);
	}

	/**
	 * The advertisements reach the engine each time it starts a scan.
	 */
	private static void hear(android.bluetooth.le.ScanResult... advertisements) {
		for (android.bluetooth.le.ScanResult advertisement : advertisements) {
			shadowOf(BluetoothAdapter.getDefaultAdapter().getBluetoothLeScanner()).addScanResult(advertisement);
		}
	}

	/**
	 * Takes the BSSID first, but the shadow's factory takes the SSID first; every network is
	 * placed on 2412 MHz.
	 */
	private static ScanResult wifi(String bssid, String ssid, int level) {
		return ShadowScanResult.newInstance(ssid, bssid, "", level, 2412);
	}

	@Test
	public void bleScansAtAFingerprintGiveAFixThereOnItsFloorShownOnTheMap() throws InterruptedException {
		SAILSMapView mapView = new SAILSMapView(activity, null);
		mapView.setSAILSEngine(sails);
		activity.setContentView(mapView);
		// Runs pending looper work once the view is attached, before a floor is loaded into it.
		idle(Duration.ofMillis(100));
		mapView.loadFloorMap("2F");
		// Centre lock makes the map follow the fix, which the check on the map centre below relies
		// on.
		mapView.setMode(SAILSMapView.LOCATION_CENTER_LOCK);
		final int[] changes = {0};
		final List<String> heard = new ArrayList<String>(), pushed = new ArrayList<String>();
		sails.setOnLocationChangeEventListener(() -> changes[0]++);
		sails.setOnBLEScanCallback((device, rssi) -> heard.add(device.getAddress()));
		sails.setOnBLEPushEventListener((name, link, storeLink, rssi) -> pushed.add(name + " " + link));
		// Modes are bit flags: fingerprinting gives the position and push delivers the advertised
		// message, in the same run.
		sails.setMode(SAILS.BLE_FINGERPRINT | SAILS.BLE_PUSH);
		// 2F's fingerprint at 113.37050, and 1F's nearest beacons through the floor
		hear(ble("D0:00:00:00:02:03", -63), ble("D0:00:00:00:02:02", -79), ble("D0:00:00:00:02:01", -80),
				ble("D0:00:00:00:01:03", -86), ble("D0:00:00:00:01:01", -93));
		sails.startLocatingEngine();
		idleUntil(sails::isLocationFix);
		assertEquals("2F", sails.getFloor());
		assertEquals(2, sails.getFloorNumber());
		assertEquals(113.37050, sails.getLongitude(), 1e-6);
		assertEquals(22.01030, sails.getLatitude(), 1e-6);
		// The fix lies inside exactly one region, and this is its label.
		assertEquals(Arrays.asList("展馆二层"), VenueMapTest.labels(sails.getCurrentInRegions()));
		// The scan callback reports every heard device, down to the weakest 1F beacon at -93.
		assertTrue(heard.contains("D0:00:00:00:01:01") && heard.contains("D0:00:00:00:02:03"));
		// The listener joins name and link with a space, so this is the first push's name followed
		// by its link.
		assertEquals("欢迎来到航展 https://airshow.example/welcome", pushed.get(0));

		// the listener is told, the marker stands on the fix and the map moves to it
		changes[0] = 0;
		idle(Duration.ofSeconds(3));
		assertTrue(changes[0] > 0);
		// The location overlay's first item is the orientation marker, placed exactly on the fix.
		GeoPoint marker = ((OrientationMarker) mapView.locationOverlay.getOverlayItems().get(0)).getGeoPoint();
		assertEquals(sails.getLongitude(), marker.longitude, 1e-9);
		assertEquals(sails.getLatitude(), mapView.getMapViewPosition().getCenter().latitude, 1e-6);
		// The fix stays on 2F, so showing 1F must clear the location overlay.
		mapView.loadFloorMap("1F");
		idle(Duration.ofSeconds(1));
		assertTrue(mapView.locationOverlay.getOverlayItems().isEmpty());
		sails.stopLocatingEngine();
		assertFalse(sails.isLocationFix());
	}

	@Test
	public void aWifiScanGivesAFixAndStepsWithAHeadingMoveIt() throws InterruptedException {
		SensorManager sensors = (SensorManager) activity.getSystemService(Context.SENSOR_SERVICE);
		// The accelerometer and magnetometer get events below. A gyroscope is registered as well,
		// but it is never sent any.
		Sensor accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
		Sensor magnetometer = ShadowSensor.newInstance(Sensor.TYPE_MAGNETIC_FIELD);
		shadowOf(sensors).addSensor(accelerometer);
		shadowOf(sensors).addSensor(magnetometer);
		shadowOf(sensors).addSensor(ShadowSensor.newInstance(Sensor.TYPE_GYROSCOPE));
		// 1F's fingerprint at 113.37050
		hearWifi(wifi("00:11:22:33:44:01", "AIRSHOW-AP-1", -63), wifi("00:11:22:33:44:02", "AIRSHOW-AP-2", -45),
				wifi("00:11:22:33:44:03", "AIRSHOW-AP-3", -62));
		sails.setMode(SAILS.WIFI_FINGERPRINT_WITH_IMU);
		sails.startLocatingEngine();
		idleUntil(sails::isLocationFix);
		assertEquals("1F", sails.getFloor());
		assertEquals(113.37050, sails.getLongitude(), 1e-6);
		assertEquals(22.01030, sails.getLatitude(), 1e-6);

		// no more scans; four seconds of two steps a second, the phone flat and its top to the north-east
		hearWifi();
		// 200 samples 20 ms apart make 4 s. The vertical reading is 9.8 + 4·sin(πi/12.5), a sine
		// with a 25-sample (0.5 s) period, which gives two peaks a second and eight over the run.
		for (int i = 0; i < 200; i++) {
			shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(accelerometer)
					.setValues(new float[] {0, 0, 9.8f + 4 * (float) Math.sin(Math.PI * i / 12.5)}).build());
			// With the phone flat, the horizontal field (-14.1, 14.1) points up and to the left on
			// the screen. North is therefore 45° anticlockwise of the phone's top, so the top
			// faces north-east. The negative z points into the ground.
			shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(magnetometer)
					.setValues(new float[] {-14.1f, 14.1f, -28.7f}).build());
			idle(Duration.ofMillis(20));
		}
		double walked = sails.calculateDistance(113.37050, 22.01030, sails.getLongitude(), sails.getLatitude());
		// More than 4 m over eight peaks: the message shows the distance actually walked.
		assertTrue(walked + " m", walked > 4);
		// Bearing from the WiFi fix to the walked position, allowed 3° either side of north-east.
		assertEquals(45, SAILSLocationManager.bearingDegrees(113.37050, 22.01030, sails.getLongitude(), sails.getLatitude()), 3);
	}

	@Test
	public void aTrilateratedHeadingBlendsWithTheSensorsTheShortWayAcrossSouth() {
		SmartHeading heading = sails.locationManager.smartHeading;
		heading.trilatHeading = 170;
		heading.sensor.setHeading(-170);
		// 170 and -170 are 20° apart across ±180. The result -172.22 lies between them, reached by
		// going down from -170 through -180, not the 340° way up through zero.
		heading.blendHeading();
		assertEquals(-172.22, heading.sensor.wrappedHeading, 0.01);
		// nearly opposite: the trilaterated heading is flipped to 175 first
		heading.trilatHeading = -5;
		heading.sensor.setHeading(-175);
		heading.blendHeading();
		assertEquals(175.56, heading.sensor.wrappedHeading, 0.01);
	}

	@Test
	public void theSamplingTicksEndWithTheStepProcessor() {
		// a tick queued for a step processor that has been collected
		StepSignalProcessing.IMUSamplingHandler ticks = new StepSignalProcessing.IMUSamplingHandler(null);
		// With no step processor to sample, the tick runs once and must not queue a follow-up.
		ticks.scheduleNext(0);
		idle(Duration.ofMillis(100));
		// Messages with what 0 on this handler: none left means the ticking ended.
		assertFalse(ticks.hasMessages(0));
	}

	/**
	 * The results the engine reads after each WiFi scan from now on.
	 */
	private void hearWifi(ScanResult... scan) {
		// The results replace any set before. An empty call makes later scans return nothing.
		WifiManager wifiManager = (WifiManager) activity.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
		shadowOf(wifiManager).setScanResults(Arrays.asList(scan));
	}

	private static Location gpsFix(double longitude, double latitude, float accuracy) {
		Location fix = new Location(LocationManager.GPS_PROVIDER);
		fix.setLongitude(longitude);
		fix.setLatitude(latitude);
		fix.setAccuracy(accuracy);
		// Stamped with the current elapsed realtime of the simulated clock, so its age against
		// that clock starts at zero.
		fix.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
		return fix;
	}

	@Test
	public void aWifiFixFarFromTheLastKeepsTheRefreshMovingInTime() throws InterruptedException {
		final int[] changes = {0};
		// Counts reset each simulated second; more than 1001 changes in one span means the refresh
		// is firing without the clock moving.
		sails.setOnLocationChangeEventListener(() -> assertTrue("the refresh spins", ++changes[0] <= 1001));
		// 1F's fingerprint at 113.37050, then the one at 113.37077, 28 m east
		hearWifi(wifi("00:11:22:33:44:01", "AIRSHOW-AP-1", -63),
				wifi("00:11:22:33:44:02", "AIRSHOW-AP-2", -45), wifi("00:11:22:33:44:03", "AIRSHOW-AP-3", -62));
		sails.setMode(SAILS.WIFI_FINGERPRINT);
		sails.startLocatingEngine();
		idleUntil(sails::isLocationFix);
		// settled there after some scans
		idle(Duration.ofSeconds(6));
		hearWifi(wifi("00:11:22:33:44:01", "AIRSHOW-AP-1", -79), wifi("00:11:22:33:44:02", "AIRSHOW-AP-2", -61),
				wifi("00:11:22:33:44:03", "AIRSHOW-AP-3", -46));
		// Each of five seconds must still bring updates, so the 28 m move happens across time
		// rather than in one burst.
		for (int second = 0; second < 5; second++) {
			changes[0] = 0;
			idle(Duration.ofSeconds(1));
			assertTrue(changes[0] > 0);
		}
		// Past 113.37070 means most of the way to 113.37077.
		assertTrue(sails.getLongitude() > 113.37070);
	}

	@Test
	public void aWifiFixInTheBuildingKeepsItsLocationOverAGpsFixAndRoutesFromIt() throws InterruptedException {
		SAILSMapView mapView = new SAILSMapView(activity, null);
		mapView.setSAILSEngine(sails);
		activity.setContentView(mapView);
		mapView.loadFloorMap("1F");
		LocationManager gps = (LocationManager) activity.getSystemService(Context.LOCATION_SERVICE);
		shadowOf(gps).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		// 1F's fingerprint at 113.37029
		hearWifi(wifi("00:11:22:33:44:01", "AIRSHOW-AP-1", -50), wifi("00:11:22:33:44:02", "AIRSHOW-AP-2", -58),
				wifi("00:11:22:33:44:03", "AIRSHOW-AP-3", -75));
		sails.setMode(SAILS.WIFI_FINGERPRINT_WITH_IMU);
		sails.startLocatingEngine();
		idleUntil(sails::isLocationFix);
		// A GPS fix with 40 m accuracy about 60 m east of the WiFi fix.
		shadowOf(gps).simulateLocation(gpsFix(113.37090, 22.01030, 40));
		idle(Duration.ofSeconds(5));
		// Inside the building the engine keeps GPS unused and the WiFi longitude unchanged, even
		// after five seconds of the GPS fix.
		assertTrue(sails.isInThisBuilding());
		assertFalse(sails.isUseGPS());
		assertEquals(113.37029, sails.getLongitude(), 1e-6);

		PathRoutingManager routing = mapView.getPathRoutingManager();
		// Starting from MY_LOCATION makes the route begin at the current fix.
		routing.setStartRegion(PathRoutingManager.MY_LOCATION);
		routing.setTargetRegion(sails.findRegionsByLabel("观景台").get(0));
		routing.enableHandler();
		idle(Duration.ofMillis(600));
		assertTrue(routing.isRoutingSuccess());
		// The first drawn point on 1F is the WiFi fix itself.
		assertEquals("113.37029,22.01030", RoutingTest.points(routing).get(0));
	}

	@Test
	public void aScanOfTheUpperFloorsApsLocatesOnThatFloor() throws InterruptedException {
		// 2F's fingerprint at 113.37050
		hearWifi(wifi("00:11:22:33:44:04", "AIRSHOW-AP-4", -71), wifi("00:11:22:33:44:05", "AIRSHOW-AP-5", -53),
				wifi("00:11:22:33:44:06", "AIRSHOW-AP-6", -70));
		sails.setMode(SAILS.WIFI_FINGERPRINT_WITH_IMU);
		sails.startLocatingEngine();
		idleUntil(sails::isLocationFix);
		assertEquals("2F", sails.getFloor());
		assertEquals(113.37050, sails.getLongitude(), 1e-6);
	}

	@Test
	public void gpsLocatesOutsideTheBuildingAndBleInside() throws InterruptedException {
		LocationManager gps = (LocationManager) activity.getSystemService(Context.LOCATION_SERVICE);
		shadowOf(gps).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		sails.setMode(SAILS.BLE_FINGERPRINT);
		sails.startLocatingEngine();
		// A GPS fix with 8 m accuracy outside the venue.
		shadowOf(gps).simulateLocation(gpsFix(113.36900, 22.00900, 8));
		// no beacon heard for long enough to change the building state
		idle(Duration.ofSeconds(10));
		assertFalse(sails.isInThisBuilding());
		// With no beacon heard, the position comes straight from GPS, to nine decimal places.
		assertTrue(sails.isUseGPS());
		assertTrue(sails.isLocationFix());
		assertEquals(113.36900, sails.getLongitude(), 1e-9);
		assertEquals(22.00900, sails.getLatitude(), 1e-9);

		// at 1F's fingerprint at 113.37035, three beacons heard well
		hear(ble("D0:00:00:00:01:01", -71), ble("D0:00:00:00:01:03", -72), ble("D0:00:00:00:01:02", -88),
				ble("D0:00:00:00:02:01", -80));
		// Once the beacons mark the building as entered, GPS is dropped.
		idleUntil(sails::isInThisBuilding);
		assertFalse(sails.isUseGPS());
		// Polled until equal with no tolerance, which needs the position to settle on that
		// fingerprint exactly.
		idleUntil(() -> sails.getLongitude() == 113.37035);
		assertEquals("1F", sails.getFloor());
	}

	@Test
	public void locatingStoppedWithGpsOffEndsTheGpsUpdatesAndTheirSmoothingAndStartsThemAgain() {
		LocationManager gps = (LocationManager) activity.getSystemService(Context.LOCATION_SERVICE);
		shadowOf(gps).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		sails.setMode(SAILS.BLE_FINGERPRINT);
		sails.startLocatingEngine();
		shadowOf(gps).simulateLocation(gpsFix(113.36900, 22.00900, 8));
		idle(Duration.ofSeconds(1));
		shadowOf(gps).simulateLocation(gpsFix(113.37000, 22.00900, 8));
		idle(Duration.ofMillis(100));
		// the user switches GPS off, then locating stops: no more fixes, the smoothed position rests
		shadowOf(gps).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
		sails.stopLocatingEngine();
		idle(Duration.ofMillis(100));
		// The manager's GPS smoother, watched directly so its position can be compared over time.
		GPSLocation location = sails.locationManager.gpsLocation;
		double stopped = location.getLongitude();
		idle(Duration.ofSeconds(1));
		// Zero tolerance: a second later the smoothed longitude has not moved at all.
		assertEquals(stopped, location.getLongitude(), 0);
		// No location requests remain registered for the GPS provider after the stop.
		assertTrue(shadowOf(gps).getLocationRequests(LocationManager.GPS_PROVIDER).isEmpty());

		// started again, GPS locates as before
		shadowOf(gps).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		sails.startLocatingEngine();
		shadowOf(gps).simulateLocation(gpsFix(113.36800, 22.00900, 8));
		idle(Duration.ofSeconds(1));
		// Exact to 1e-9 after a second, so the restarted smoothing starts from the new fix instead
		// of blending it with the position kept before the stop.
		assertEquals(113.36800, location.getLongitude(), 1e-9);
	}

	@Test
	public void bleTrilaterationNextToABeaconGivesItsPlace() throws InterruptedException {
		sails.setMode(SAILS.BLE_TRILATERATION);
		// 2F's beacons are heard equally strong
		hear(ble("D0:00:00:00:01:01", -35), ble("D0:00:00:00:01:03", -80), ble("D0:00:00:00:01:02", -90),
				ble("D0:00:00:00:02:01", -85), ble("D0:00:00:00:02:03", -85));
		sails.startLocatingEngine();
		// The one strong 1F beacon first decides the floor; two more seconds let the position
		// settle.
		idleUntil(() -> "1F".equals(sails.getFloor()));
		idle(Duration.ofSeconds(2));
		// The -35 reading outweighs the rest, and the result is that beacon's own coordinates.
		assertEquals(113.37020, sails.getLongitude(), 1e-9);
		assertEquals(22.01030, sails.getLatitude(), 1e-9);
	}

	/**
	 * Finds the venue beacon by binary search on its id, so the list must be sorted by that
	 * comparator. A MAC absent from the list gives a negative index and an exception from get. The
	 * raw reading is then refreshed before the satellite is returned.
	 */
	private Satellite heard(String mac, double rssi) {
		List<Beacon> beacons = sails.locationManager.buildingDataBase.fingerprintBeacons;
		Beacon key = new Beacon();
		key.idBTLE = Beacon.addressToId(mac);
		Satellite satellite = new Satellite(beacons.get(Collections.binarySearch(beacons, key, new Beacon.ComparatorBeaconBTLEById())));
		satellite.setRawRssi(rssi);
		satellite.refreshRSSI();
		return satellite;
	}

	@Test
	public void theFloorWithTheBeaconsHeardBestWinsAfterSomeSeconds() {
		BuildingDataBase building = sails.locationManager.buildingDataBase;
		List<Satellite> upstairs = Arrays.asList(heard("D0:00:00:00:02:01", -60), heard("D0:00:00:00:02:03", -75),
				heard("D0:00:00:00:01:01", -90));
		List<Satellite> downstairs = Arrays.asList(heard("D0:00:00:00:01:01", -60), heard("D0:00:00:00:01:03", -75),
				heard("D0:00:00:00:02:01", -90));
		// Two 2F beacons lead, so 2F is chosen.
		assertEquals("2F", BTLEFloorDetermine.determineFloor(building, upstairs).floorMap.directoryName);
		// the floor chosen has its fingerprints loaded
		MapDataBase upper = building.floorDataBases.get(1);
		assertEquals("2F", upper.directoryName);
		// Choosing 2F leaves its database either with reads pending or reporting itself new.
		assertTrue(upper.getPendingReads() != 0 || upper.isNewMapDataBase());
		idle(Duration.ofSeconds(1));
		// A second later the downstairs readings are not yet enough to switch away from 2F.
		assertEquals("2F", BTLEFloorDetermine.determineFloor(building, downstairs).floorMap.directoryName);
		// Five more calls a second apart: 1F has to keep winning for several seconds before it
		// takes over.
		for (int i = 0; i < 5; i++) {
			idle(Duration.ofSeconds(1));
			BTLEFloorDetermine.determineFloor(building, downstairs);
		}
		assertEquals("1F", BTLEFloorDetermine.determineFloor(building, downstairs).floorMap.directoryName);
		// nothing heard well enough: no floor
		assertFalse(BTLEFloorDetermine.determineFloor(building, Arrays.asList(heard("D0:00:00:00:01:01", -97))).isValid);
	}

	@Test
	public void fingerprintReportsHoldTheBuildingsBeaconsHeardInTheLastNineSeconds() {
		final List<List<Satellite>> reports = new ArrayList<List<Satellite>>();
		// Replaces the source's callback to collect each fingerprint report, ignoring the other
		// kinds.
		sails.locationManager.bleSource.setUpdateCallback(new BLESourceController.OnSourceUpdateCallback() {
			@Override
			public void OnFPScanUpdated(List<Satellite> satellites) {
				reports.add(satellites);
			}

			@Override
			public void OnPUSHScanUpdated(List<Beacon> beacons) {
			}

			@Override
			public void OnTRIScanUpdated(List<List<Satellite>> groups) {
			}

			@Override
			public void OnUpdateBegin() {
			}
		});
		sails.setMode(SAILS.BLE_FINGERPRINT);
		sails.startLocatingEngine();
		idle(Duration.ofMillis(200));
		// The scan callback the engine registered, taken so results can be fed to it directly.
		ScanCallback radio = shadowOf(BluetoothAdapter.getDefaultAdapter().getBluetoothLeScanner()).getScanCallbacks().iterator().next();
		radio.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, ble("D0:00:00:00:01:01", -60));
		// A MAC that is not one of the venue's beacons, which must not appear in the report.
		radio.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, ble("D0:00:00:00:09:09", -50));
		// a result that comes without its scan record
		radio.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, new android.bluetooth.le.ScanResult(
				BluetoothAdapter.getDefaultAdapter().getRemoteDevice("D0:00:00:00:01:03"), null, -70, 0));
		// 6.2 s in, the results are 6 s old and still inside the nine-second window.
		idle(Duration.ofSeconds(6));
		List<Satellite> last = reports.get(reports.size() - 1);
		// The unknown beacon is left out, and the record-less one is kept, after 01:01 at its -60.
		assertEquals(2, last.size());
		assertEquals(Beacon.addressToId("D0:00:00:00:01:01"), last.get(0).mBP.idBTLE);
		assertEquals(-60, last.get(0).getRSSI(), 1e-9);
		assertEquals(Beacon.addressToId("D0:00:00:00:01:03"), last.get(1).mBP.idBTLE);
		// Ten seconds after they were heard, past the nine-second window, the report is empty.
		idle(Duration.ofSeconds(4));
		assertTrue(reports.get(reports.size() - 1).isEmpty());
	}

	@Test
	public void wifiTrilaterationWithPairsOfEqualStrengthsLeansToTheStrongerPair() {
		BuildingDataBase building = sails.locationManager.buildingDataBase;
		// Replaced by four APs: even i to the south at 22.01010, odd i to the north at 22.01050, i
		// 0 and 1 west at 113.37020, i 2 and 3 east at 113.37080. The BSSIDs ...:01 to ...:04 go
		// with the APs whose idWiFi is 1 to 4.
		building.beacons.clear();
		List<ScanResult> scan = new ArrayList<ScanResult>();
		for (int i = 0; i < 4; i++) {
			Beacon ap = new Beacon();
			ap.idWiFi = i + 1;
			ap.ssidWiFi = "AP";
			ap.powWiFi = -40;
			ap.longitude = i < 2 ? 113.37020 : 113.37080;
			ap.latitude = i % 2 == 0 ? 22.01010 : 22.01050;
			ap.mapDataBase = building.floorDataBases.get(0);
			building.beacons.add(ap);
			// the southern pair heard alike and better than the northern pair
			scan.add(wifi("00:00:00:00:00:0" + (i + 1), "AP", i % 2 == 0 ? -60 : -61));
		}
		sails.setMode(SAILS.WIFI_TRILATERATION);
		// Called directly with one scan, so no scanning or looper time is involved.
		sails.locationManager.locateByWifi(Collections.singletonList(scan));
		// East and west pairs are heard alike, so by symmetry the longitude is the midpoint,
		// 113.37050.
		assertEquals(113.37050, sails.getLongitude(), 1e-5);
		// South of the 22.01030 midpoint, toward the southern pair heard at -60 rather than -61.
		assertTrue(sails.getLatitude() > 22.01015 && sails.getLatitude() < 22.01027);
	}

	@Test
	public void scansWhoseWeakerApsCannotAgreeGiveNoFixAndDoNotHoldOffTheNextFix() throws InterruptedException {
		// only the strongest AP is heard above -100
		hearWifi(wifi("00:11:22:33:44:01", "AIRSHOW-AP-1", -45), wifi("00:11:22:33:44:02", "AIRSHOW-AP-2", -100),
				wifi("00:11:22:33:44:03", "AIRSHOW-AP-3", -104));
		sails.setMode(SAILS.WIFI_FINGERPRINT);
		sails.startLocatingEngine();
		// Waits until the locator has reached stage 2, meaning the first scan has been processed
		// without a fix.
		idleUntil(() -> sails.locationManager.rssLocator.getStage() >= 2);
		assertFalse(sails.isLocationFix());
		// 1F's fingerprint at 113.37050
		hearWifi(wifi("00:11:22:33:44:01", "AIRSHOW-AP-1", -63), wifi("00:11:22:33:44:02", "AIRSHOW-AP-2", -45),
				wifi("00:11:22:33:44:03", "AIRSHOW-AP-3", -62));
		// A usable scan within three seconds gives a fix, so the failed one has not held the
		// engine back.
		idle(Duration.ofSeconds(3));
		assertTrue(sails.isLocationFix());
		assertEquals(113.37050, sails.getLongitude(), 1e-6);
	}

	@Test
	public void fingerprintClustersGrowThroughEveryCoreNodeAndTheLargestIsPicked() {
		// a chain of six nodes 0.83 m apart, its second node first, then three nodes far away
		int[] steps = {1, 4, 0, 2, 3, 5, 20, 21, 22};
		List<GeoFingerPrint.FingerPrintInfo> locations = new ArrayList<GeoFingerPrint.FingerPrintInfo>();
		for (int step : steps) {
			// FingerPrintInfo is an inner class, so each one needs a GeoFingerPrint to belong to.
			locations.add(new GeoFingerPrint(0, 0).new FingerPrintInfo(113.37 + step * 0.8e-5, 22.0103, 1, 1));
		}
		ClusterFilter filter = new ClusterFilter(sails.locationManager);
		filter.loadNodes(locations);
		assertEquals(6, filter.getLargestClusterNodes().size());
	}

	@Test
	public void virtualApsComeFromTheTwoMagicNodesHeardAndStayWithinTheirLevels() {
		String[] macs = {"00:11:22:33:44:0A", "00:11:22:33:44:0B"};
		List<WiFiAP> aps = new ArrayList<WiFiAP>();
		List<Double> rssi = new ArrayList<Double>();
		for (String mac : macs) {
			// Registers each MAC as a magic node; its readings below come as seven levels named 1
			// to 7, all at -60.
			sails.locationManager.magicNodeDataBaseList.add(new MagicNodeDataBase(MagicNodeDataBase.TYPE_P01, 3, 0, mac, 0, 0));
			for (int level = 1; level <= 7; level++) {
				aps.add(new WiFiAP(WiFiAP.macToLong(mac), Integer.toString(level)));
				rssi.add(-60.0);
			}
		}
		GeoFingerPrint print = new GeoFingerPrint(113.37, 22.0103);
		assertTrue(print.generateVirtualAPs(aps, rssi));
		// Three virtual APs per node, the first node's at indices 0 to 2 and the second's at 3 to
		// 5.
		assertEquals(6, print.virtualWifiAPs.size());
		assertEquals(WiFiAP.macToLong(macs[0]), print.virtualWifiAPs.get(0).mac);
		assertEquals(WiFiAP.macToLong(macs[1]), print.virtualWifiAPs.get(3).mac);
		assertEquals("1", print.virtualWifiAPs.get(0).ssid);
	}

	@Test
	public void aMagicNodesPeakIsSoughtOverAllItsChannels() {
		MagicNode node = new MagicNode(new MagicNodeDataBase(MagicNodeDataBase.TYPE_P01, 3, 0, "00:11:22:33:44:0A", 0, 0));
		idle(Duration.ofSeconds(3));
		for (int level = 1; level <= 7; level++) {
			// Channel 4 peaks at -50 against -80 on the rest.
			node.addReading(level == 4 ? -50 : -80, Integer.toString(level));
		}
		// a channel heard twice in the batch
		node.addReading(-80, "1");
		node.computeTheta();
		// The message shows the distance; it must stay within 10 either side of zero, even with
		// channel 1 read twice.
		assertTrue(node.distance + "", Math.abs(node.distance) < 10);
	}

	@Test
	public void theWifiFilterKeepsAsManyOfTheStrongestApsAsItsLimit() {
		List<ScanResult> scan = Arrays.asList(wifi("00:11:22:33:44:01", "AIRSHOW-AP-1", -63),
				wifi("00:11:22:33:44:02", "AIRSHOW-AP-2", -45), wifi("00:11:22:33:44:03", "AIRSHOW-AP-3", -62));
		// A limit of 2 keeps -45 and then -62, ordered strongest first; AP-1 at -63 is dropped.
		List<ScanResult> kept = sails.locationManager.buildingDataBase.floorDataBases.get(0).wifiFilter.filterAndSortLimit(scan, 2);
		assertEquals(2, kept.size());
		assertEquals("AIRSHOW-AP-3", kept.get(1).SSID);
	}
}

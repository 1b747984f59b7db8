package com.fenrovia.engine;

import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.util.Log;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * The engine's facade: loads a building folder and answers where the phone is in it.
 */
public class SAILS {
	/**
	 * Mode bits for {@link #setMode(int)}, combined with |: locate by WiFi or BLE fingerprints or
	 * trilateration, alone or moved between fixes by heading and steps (WITH_IMU); BLE_PUSH tells
	 * the push listener of the building's push beacons heard; RELAXED settles BLE fingerprint fixes
	 * without the heading and moves no fix by steps.
	 */
	public static final int WIFI_FINGERPRINT = 1, WIFI_FINGERPRINT_WITH_IMU = 2, WIFI_TRILATERATION = 4,
			WIFI_TRILATERATION_WITH_IMU = 8, BLE_FINGERPRINT = 16, BLE_FINGERPRINT_WITH_IMU = 32,
			BLE_TRILATERATION = 64, BLE_TRILATERATION_WITH_IMU = 128, BLE_PUSH = 256, RELAXED = 512;

	/**
	 * A point of a region outline or a route, longitude first.
	 */
	public static class GeoNode {
		public double longitude;
		public double latitude;
		public int floornumber;
		public String floorname;
		public LocationRegion BelongsRegion;

		public GeoNode(double longitude, double latitude) {
			this.longitude = longitude;
			this.latitude = latitude;
		}
	}

	/**
	 * A node of an OSM file read by MapDataBase; a way read as a node carries its bearing as
	 * direction.
	 */
	static class Node {
		final int id;
		final String type;
		final double longitude;
		final double latitude;
		final String macAddress;
		final double direction;
		final double height;

		Node(int id, String type, double longitude, double latitude, String macAddress, double direction,
				double height) {
			this.id = id;
			this.type = type;
			this.longitude = longitude;
			this.latitude = latitude;
			this.macAddress = macAddress;
			this.direction = direction;
			this.height = height;
		}
	}

	/**
	 * A wall segment of boundary.xml; x is longitude, y latitude.
	 */
	static class BoundaryLine {
		final double x1, y1, x2, y2;

		BoundaryLine(double x1, double y1, double x2, double y2) {
			this.x1 = x1;
			this.y1 = y1;
			this.x2 = x2;
			this.y2 = y2;
		}
	}

	/**
	 * The result of a route: whether one was found, its length in metres and its nodes.
	 */
	public static class RoutingInfo {
		public boolean success;
		int distance;
		List<GeoNode> pathNodes;

		public int getDistance() {
			return distance;
		}

		public List<GeoNode> getPathNodes() {
			return pathNodes;
		}
	}

	public interface OnBLEScanCallback {
		void onLeScan(BluetoothDevice device, int rssi);
	}

	public interface OnLocationChangeEventListener {
		void OnLocationChange();
	}

	/**
	 * Content of a building beacon heard, from the building's beacon list.
	 */
	public interface OnBLEPushEventListener {
		void OnBLEPush(String pushName, String pushLink, String storeLink, double rssi);
	}

	SAILSLocationManager locationManager;
	SAILSMapView mapView;
	private OnLocationChangeEventListener locationChangeEventListener;

	public SAILS(Context context) {
		locationManager = new SAILSLocationManager(context);
		// The map is updated before the app's listener. mapView stays null until
		// SAILSMapView.setSAILSEngine.
		locationManager.locationChangeListener = new OnLocationChangeEventListener() {
			@Override
			public void OnLocationChange() {
				if (mapView != null) {
					mapView.showLocation();
				}
				if (locationChangeEventListener != null) {
					locationChangeEventListener.OnLocationChange();
				}
			}
		};
	}

	/**
	 * Chooses how to locate (the mode bits above); set it before starting.
	 */
	public void setMode(int mode) {
		// The scanners and sensors are chosen from the mode only when locating starts. A change
		// made while locating reaches only the per-scan checks.
		locationManager.mode = mode;
	}

	/**
	 * Starts locating in the loaded building; the location-change listener is then told every
	 * refresh.
	 */
	public void startLocatingEngine() {
		locationManager.startLocating();
	}

	public void stopLocatingEngine() {
		locationManager.stopLocating();
	}

	public void setOnLocationChangeEventListener(OnLocationChangeEventListener listener) {
		locationChangeEventListener = listener;
	}

	public void setOnBLEPushEventListener(OnBLEPushEventListener listener) {
		locationManager.pushListener = listener;
	}

	/**
	 * Passes on every BLE advertisement heard while locating.
	 */
	public void setOnBLEScanCallback(OnBLEScanCallback callback) {
		locationManager.bleSource.setBleScanCallback(callback);
	}

	/**
	 * Loads the building in a folder holding floorlist.xml, one folder per floor and, optionally,
	 * the building's beacon list beacons.xml.
	 *
	 * @return whether the floor list was read
	 */
	public boolean loadBuilding(File directory) {
		try {
			// Read and parse errors are logged and reported as false, like a missing floor list.
			return locationManager.loadBuilding(directory);
		} catch (Exception e) {
			Log.e("SAILS", "building " + directory + " read error", e);
			return false;
		}
	}

	Context getAppContext() {
		return locationManager.context;
	}

	public boolean isLocationFix() {
		return locationManager.isLocationFix();
	}

	public double getLongitude() {
		return locationManager.getCurrentLongitude();
	}

	public double getLatitude() {
		return locationManager.getCurrentLatitude();
	}

	/**
	 * @return the floor name of the current location, or null before there is one
	 */
	public String getFloor() {
		return locationManager.currentMapDataBase == null ? null : locationManager.currentMapDataBase.directoryName;
	}

	public int getFloorNumber() {
		// Needs a current floor: unlike getFloor, this has no null check.
		return locationManager.currentMapDataBase.sortKey;
	}

	/**
	 * @return the regions of the current floor that hold the current location, highest level
	 *         first
	 */
	public List<LocationRegion> getCurrentInRegions() {
		if (locationManager.currentMapDataBase == null) {
			// A fresh empty list, never null.
			return new ArrayList<LocationRegion>();
		}
		return locationManager.currentMapDataBase.findRegionsContaining(getLongitude(), getLatitude());
	}

	public boolean isInThisBuilding() {
		return locationManager.isInBuilding();
	}

	public boolean isUseGPS() {
		return locationManager.isUseGPS();
	}

	/**
	 * @return the distance in metres
	 */
	public double calculateDistance(double lon1, double lat1, double lon2, double lat2) {
		return SAILSLocationManager.vincentyDistance(lon1, lat1, lon2, lat2);
	}

	/**
	 * @return the regions of every floor with this label, such as a route's start or target
	 */
	public List<LocationRegion> findRegionsByLabel(String label) {
		List<LocationRegion> regions = new ArrayList<LocationRegion>();
		// Every floor is searched, so a label shared by several floors yields regions from each.
		for (MapDataBase floor : locationManager.buildingDataBase.floorDataBases) {
			regions.addAll(floor.findRegionsByLabel(label));
		}
		return regions;
	}

	/**
	 * Routes from the current location, across floors through the transfer regions.
	 */
	public RoutingInfo route3D(LocationRegion target) {
		return route(getLongitude(), getLatitude(), locationManager.currentMapDataBase, target);
	}

	/**
	 * Routes from the centre of the start region.
	 */
	public RoutingInfo route3D(LocationRegion start, LocationRegion target) {
		return route(start.getCenterLongitude(), start.getCenterLatitude(), start.floor, target);
	}

	private RoutingInfo route(double longitude, double latitude, MapDataBase floor, LocationRegion target) {
		BuildingDataBase building = locationManager.buildingDataBase;
		RoutingInfo info = new RoutingInfo();
		// A null path means no route was found. In that case distance stays 0.
		info.pathNodes = building.buildPathToRegion(longitude, latitude, floor, target, false);
		info.success = info.pathNodes != null;
		if (info.success) {
			// Rounded to the nearest metre, for example 12.5 m becomes 13.
			info.distance = (int) Math.round(building.pathLength(info.pathNodes));
		}
		return info;
	}

	void clearRouteCache() {
		locationManager.buildingDataBase.lastTargetNode = null;
	}
}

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

	SAILSLocationManager locationManager;

	public SAILS(Context context) {
		locationManager = new SAILSLocationManager(context);
	}

	/**
	 * Loads the building in a folder holding floorlist.xml, one folder per floor and, optionally,
	 * the building's beacon list beacons.xml.
	 *
	 * @return whether the floor list was read
	 */
	public boolean loadBuilding(File directory) {
		try {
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
		return locationManager.locationFix;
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
		return locationManager.currentMapDataBase.sortKey;
	}

	/**
	 * @return the regions of the current floor that hold the current location, highest level
	 *         first
	 */
	public List<LocationRegion> getCurrentInRegions() {
		if (locationManager.currentMapDataBase == null) {
			return new ArrayList<LocationRegion>();
		}
		return locationManager.currentMapDataBase.findRegionsContaining(getLongitude(), getLatitude());
	}

	public boolean isInThisBuilding() {
		return BTLEFloorDetermine.isInBuilding();
	}

	public boolean isUseGPS() {
		return locationManager.gpsLocation != null && locationManager.gpsLocation.isAvaliable();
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
		info.pathNodes = building.buildPathToRegion(longitude, latitude, floor, target, false);
		info.success = info.pathNodes != null;
		if (info.success) {
			info.distance = (int) Math.round(building.pathLength(info.pathNodes));
		}
		return info;
	}

	void clearRouteCache() {
		locationManager.buildingDataBase.lastTargetNode = null;
	}
}

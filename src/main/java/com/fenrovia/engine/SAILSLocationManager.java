package com.fenrovia.engine;

import android.content.Context;
import android.location.Location;
import android.util.Xml;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Holds the loaded building and the state of locating in it: the current floor, position and
 * heading, and the parts that compute them.
 */
class SAILSLocationManager {
	final Context context;
	BuildingDataBase buildingDataBase;

	TrilaterationEngine trilaterationEngine;
	FinalLocationDetermine finalLocator;
	RSSLocationDetermine rssLocator;
	RSSLocationDetermine.RSSLocatingInfo rssLocatingInfo;
	SmartHeading smartHeading;
	StepSignalProcessing stepSignalProcessing;
	GPSLocation gpsLocation;
	SAILS.OnLocationChangeEventListener locationChangeListener;

	// the floor of the current location and what locating keeps of it
	MapDataBase currentMapDataBase;
	List<SAILS.BoundaryLine> boundaryLines;
	List<MagicNodeDataBase> magicNodeDataBaseList = new ArrayList<MagicNodeDataBase>();
	List<SAILS.GeoNode> geoNodes = new ArrayList<SAILS.GeoNode>();
	GeoFingerPrint.PatternPrintInfo matchedPattern;

	boolean locationFix;
	double longitude;
	double latitude;
	double accumulatedDistance;
	double lastDistance;
	double previousHeading;
	double previousAngle;
	double segmentHeading;

	int mode;
	boolean hasGyroscope;
	boolean hasMagnetometer;
	boolean fingerPrintMatched;

	SAILSLocationManager(Context context) {
		this.context = context;
		GeoFingerPrint.locationManager = this;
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
			parser.nextTag();
			while (parser.nextTag() == XmlPullParser.START_TAG) {
				Beacon beacon = buildingDataBase.parseBeacon(parser);
				if (beacon != null) {
					buildingDataBase.beacons.add(beacon);
				}
			}
		}
		return true;
	}

	/**
	 * Distance in metres on the WGS84 ellipsoid (Vincenty's formula, as Android computes it).
	 */
	static double vincentyDistance(double lon1, double lat1, double lon2, double lat2) {
		float[] results = new float[1];
		Location.distanceBetween(lat1, lon1, lat2, lon2, results);
		return results[0];
	}

	/**
	 * Initial bearing from the first point to the second, in degrees clockwise from north.
	 */
	static double bearingDegrees(double lon1, double lat1, double lon2, double lat2) {
		float[] results = new float[2];
		Location.distanceBetween(lat1, lon1, lat2, lon2, results);
		return (results[1] + 360) % 360;
	}

	double distanceInMeters(double lon1, double lat1, double lon2, double lat2) {
		return vincentyDistance(lon1, lat1, lon2, lat2);
	}

	boolean checkMode(int mask) {
		return (mode & mask) != 0;
	}

	double getCurrentLongitude() {
		return longitude;
	}

	double getCurrentLatitude() {
		return latitude;
	}

	double getMapScale() {
		return currentMapDataBase.mapScale;
	}

	/**
	 * @return the heading of the phone in degrees
	 */
	double getLocationX() {
		return smartHeading.heading;
	}

	/**
	 * @return the heading of the walked path segment in degrees
	 */
	double getLocationZ() {
		return segmentHeading;
	}

	void setLocationZ(float heading) {
		segmentHeading = heading;
	}

	boolean isStepSignalActive() {
		return stepSignalProcessing != null && stepSignalProcessing.isSampling();
	}

	/**
	 * Notes whether the last step was matched onto a fingerprint segment, which lets the heading
	 * follow the segment.
	 */
	void updateFingerPrintMatch() {
		fingerPrintMatched = stepSignalProcessing != null && stepSignalProcessing.foundSegment;
	}
}

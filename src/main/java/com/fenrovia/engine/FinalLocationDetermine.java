/*
 * Keeps one position estimate that step prediction and radio fixes both update. Each predict call
 * records the step (time, heading, length, pre-step position and accuracy) in a bounded history,
 * moves the raw latitude and longitude along a bearing on a sphere, and grows the accuracy. Wi-Fi
 * and beacon locating produce fixes that updateWithFix merges in, either directly or by correcting
 * the matching past step and replaying the later ones. A RefreshHandler loop smooths the raw
 * position into the smooth fields and notifies the listener. Accuracy stays NaN until the first
 * fix, and nothing is predicted before it.
 */
package com.fenrovia.engine;

import android.net.wifi.ScanResult;
import android.os.Handler;
import android.os.Message;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

class FinalLocationDetermine
{
	private static final String TAG = "FinalLocationDetermine";
	
	SAILSLocationManager locationManager;
	float speed = 0;
	float bearing = 0;
	float altitude = 0;
	/**
	 * Output of smoothAndNotify; these stay NaN until a fix or setPosition seeds them, because
	 * smoothing NaN with a number gives NaN.
	 */
	double smoothLongitude = Double.NaN;
	double smoothLatitude = Double.NaN;
	double latitude = Double.NaN;
	double longitude = Double.NaN;
	/**
	 * Uncertainty of the raw position. NaN means no fix yet, which blocks prediction and selects
	 * the first-fix branch of updateWithFix. It grows by step per predicted step and by drift per
	 * inflateAccuracy call.
	 */
	private double accuracy = Double.NaN;
	/**
	 * Weight of the previous smoothed value in smoothAndNotify, clamped to 0..1 by setSmoothing;
	 * the default 0 makes the smoothed position equal the raw one.
	 */
	private double smoothing;
	/**
	 * Weight kept by the current estimate when a fix arrives with no step signal: 0.3 current, 0.7
	 * fix.
	 */
	private double alpha = 0.3;
	
	/**
	 * One recorded step. Position and accuracy are the values before the step was applied, so
	 * projectNode can replay the step from a corrected start; they are mutable because
	 * updateWithFix rewrites them in place.
	 */
	class StepSaveInfo
	{
		final long time;
		final double heading;
		final double distance;
		double longitude, latitude, accuracy;
		
		StepSaveInfo(long time, double longitude, double latitude, double heading, double distance, double accuracy)
		{
			this.time = time;
			this.heading = heading;
			this.distance = distance;
			this.longitude = longitude;
			this.latitude = latitude;
			this.accuracy = accuracy;
		}
	}
	/**
	 * Once a 21st step is added the oldest is dropped, so a fix can only correct one of the last
	 * 20 steps.
	 */
	private final int maxSteps = 20;
	private List<StepSaveInfo> stepHistory = new ArrayList<FinalLocationDetermine.StepSaveInfo>();
	/**
	 * Time of the last recorded step; 0 before any step.
	 */
	private long timestamp = 0;
	
	/**
	 * Shared by all instances: step is added to accuracy per predicted step and drift per
	 * inflateAccuracy call.
	 */
	private static double step = 0.5, drift = 2;
	/**
	 * A beacon sample list whose first reading is stronger than this wins findBestBase at once.
	 */
	private static int rssiThreshold = -70;	
	
	boolean started = false;
	// Periodic smoothing refresher
	RefreshHandler refreshHandler = new RefreshHandler(this);

	FinalLocationDetermine(SAILSLocationManager locationManager)
	{
		this.locationManager = locationManager;
	}
	/**
	 * Self-rescheduling refresh loop. It reaches its owner through a WeakReference so queued
	 * messages do not keep the owner reachable, and it ends once the owner is collected or disable
	 * is called.
	 */
	static class RefreshHandler extends Handler {
		private boolean enabled = false;
		WeakReference<FinalLocationDetermine> owner;
		RefreshHandler(FinalLocationDetermine owner) {
			this.owner = new WeakReference<FinalLocationDetermine>(owner);
		}
		// Disable refresher
		public void disable() {
			// Only clears the flag; a message already queued still arrives but returns without
			// rescheduling, which ends the loop.
			enabled = false;
		}
		/**
		 * Static, so all RefreshHandler instances share one interval; a change applies at the next
		 * reschedule, not to the message already queued.
		 */
		static long interval;
		// Enable refresher
		public void enable(long interval) {
			enabled = true;
			RefreshHandler.interval = interval;  // Assign time interval between refreshes
			// Posts a refresh at once, replacing any pending one.
			sleep(0);
		}
		/**
		 * Each refresh smooths and notifies, updates the fingerprint match, then queues the next
		 * refresh after the current interval, which updateWithFix may have changed meanwhile.
		 */
		@Override 
		public void handleMessage(Message msg) {
			FinalLocationDetermine locationDetermine = owner.get();
			if (locationDetermine == null || !enabled)
				return;
			locationDetermine.smoothAndNotify();
			locationDetermine.locationManager.updateFingerPrintMatch();
			sleep(interval);  // Schedule the next refresh
		}
		public void setTimeInterval(long interval) {
			RefreshHandler.interval = interval;
		}
		public void sleep(long delayMillis) {
			// Removing pending messages first keeps at most one refresh queued, so repeated enable
			// calls do not start parallel loops.
			this.removeMessages(0);
			sendMessageDelayed(obtainMessage(0), delayMillis);
		}
	}
	/**
	 * Interval in ms as 1 / (A0 + A1 * diff^A2), falling steeply as diff grows. For diff 0 it is
	 * 1/A0, about 503 ms; for diff 10, diff^A2 is about 269.8, the sum about 0.818 and the
	 * interval about 1.2 ms, which the caller rounds up to 2.
	 */
	static double intervalFor(double diff)
	{
		final double A0 = 1.988558 * Math.pow(10, -3);
		final double A1 = 3.026522 * Math.pow(10, -3);
		final double A2 = 2.430997 * Math.pow(10, 0);
		
		return 1 / (A0 + A1 * Math.pow(diff, A2));
	}
	/**
	 * Returns to the no-fix state: NaN accuracy blocks prediction until updateWithFix takes the
	 * first-fix branch again. Step history and timestamp are kept.
	 */
	void reset()
	{
		accuracy = smoothLongitude = smoothLatitude = latitude = longitude = Double.NaN;
	}
	/**
	 * Moves raw and smoothed positions together so the next smoothing pass has no jump. Accuracy
	 * is untouched, so after reset this alone does not enable prediction.
	 */
	void setPosition(double latitude, double longitude)
	{
		this.smoothLatitude = this.latitude = latitude;
		this.smoothLongitude = this.longitude = longitude;
	}

	void predictWithBearing(float stepLength)
	{
		if (!Double.isNaN(accuracy)) // predict only after a first fix
		{
			// The step is recorded with the position and accuracy from before the move, which is
			// what projectNode needs to replay it.
			timestamp = System.currentTimeMillis();
			StepSaveInfo ssi = new StepSaveInfo(timestamp, longitude, latitude, locationManager.getHeading(), 
								stepLength, accuracy);
			stepHistory.add(ssi);
			if (stepHistory.size() > maxSteps)
				stepHistory.remove(0);
			// Example: 0.7 at map scale 1 gives an angular distance of 0.7/6378137, about 1.1e-7
			// rad; with heading 0 the latitude rises by about 6.3e-6 degrees.
			stepLength *= locationManager.getMapScale();
			final double R = 6378137;// earth radius in meters
			double angularDistance = stepLength/R;
			double brng = Math.toRadians(locationManager.getHeading());
			double lat1 = Math.toRadians(latitude);
			double lon1 = Math.toRadians(longitude);
			// Destination point on a sphere from start latitude and longitude, bearing and angular
			// distance.
			double lat2 = Math.asin(Math.sin(lat1) * Math.cos(angularDistance) + Math.cos(lat1) * Math.cos(brng) * Math.sin(angularDistance));
			double lon2 = lon1 + Math.atan2(Math.sin(brng) * Math.cos(lat1) * Math.sin(angularDistance), Math.cos(angularDistance) - Math.sin(lat1) * Math.sin(lat2));
			latitude = Math.toDegrees(lat2);
			longitude = Math.toDegrees(lon2);
			accuracy+=step;
		}
	}
	/**
	 * Same as predictWithBearing, but the segment heading is used both for the record and for the
	 * move.
	 */
	void predictAlongSegment(float stepLength)
	{
		if (!Double.isNaN(accuracy)) // predict only after a first fix
		{
			timestamp = System.currentTimeMillis();
			StepSaveInfo ssi = new StepSaveInfo(timestamp, longitude, latitude, locationManager.getSegmentHeading(), 
								stepLength, accuracy);
			stepHistory.add(ssi);
			if (stepHistory.size() > maxSteps)
				stepHistory.remove(0);
			stepLength *= locationManager.getMapScale();
			final double R = 6378137;// earth radius in meters
			double angularDistance = stepLength/R;
			double brng = Math.toRadians(locationManager.getSegmentHeading());
			double lat1 = Math.toRadians(latitude);
			double lon1 = Math.toRadians(longitude);
			double lat2 = Math.asin(Math.sin(lat1) * Math.cos(angularDistance) + Math.cos(lat1) * Math.cos(brng) * Math.sin(angularDistance));
			double lon2 = lon1 + Math.atan2(Math.sin(brng) * Math.cos(lat1) * Math.sin(angularDistance), Math.cos(angularDistance) - Math.sin(lat1) * Math.sin(lat2));
			latitude = Math.toDegrees(lat2);
			longitude = Math.toDegrees(lon2);
			accuracy+=step;
		}
	}
	/**
	 * Exponential smoothing: with smoothing 0.8 and raw latitude 10 units away, the smoothed value
	 * moves 2 units per call. It runs on every refresh even when the raw position is unchanged, so
	 * the smoothed value keeps converging.
	 */
	void smoothAndNotify()
	{
		smoothLatitude = smoothing * smoothLatitude + (1 - smoothing) * latitude;
		smoothLongitude = smoothing * smoothLongitude + (1 - smoothing) * longitude;
		if (locationManager.locationChangeListener != null)
			locationManager.locationChangeListener.OnLocationChange();
	}
	/**
	 * Branch choice: NaN accuracy means first fix, copied as is; no active step signal means a
	 * fixed alpha blend; otherwise the fix is merged either directly, weighted by accuracies, or
	 * into the step recorded nearest its timestamp.
	 */
	void updateWithFix(long timestamp, double refinedLatitude, double refinedLongitude, double refinedRange)
	{
		if (Double.isNaN(accuracy))
		{// First fix
			latitude = refinedLatitude;
			longitude = refinedLongitude;
			smoothLatitude = refinedLatitude;
			smoothLongitude = refinedLongitude;
			accuracy = refinedRange;
		}
		else if (!locationManager.isStepSignalActive())
		{// No step signal: blend the fix into the current estimate
			latitude = (1 - alpha) * refinedLatitude + alpha * latitude;
			longitude = (1 - alpha) * refinedLongitude + alpha * longitude;
			// Accuracy becomes the gap between smoothed and raw position, and the refresh interval
			// shortens as that gap grows.
			accuracy = locationManager.distanceInMeters(smoothLongitude, smoothLatitude, longitude, latitude);
			refreshHandler.setTimeInterval((long)Math.ceil(intervalFor(accuracy))); // Set the refresher's time interval, at least 1 ms
		}
		else
		{// Fuse fix with step-predicted position
			StepSaveInfo ssi = findNearestStep(timestamp);
			// A fix newer than the last step has no step to correct, so it is merged directly; an
			// empty history also leaves ssi null.
			if (stepHistory.size() > 0 && timestamp > stepHistory.get(stepHistory.size() - 1).time)
				ssi = null;
			if (ssi == null)
			{// No matching step: weight fix and current estimate by their accuracies
				// Each side is weighted by the other's range. Example: accuracy 3 and range 6 give
				// 6/9 of the estimate plus 3/9 of the fix, and the new accuracy is 3*6/9 = 2,
				// smaller than both.
				latitude = refinedRange / (accuracy + refinedRange) * latitude + accuracy / (accuracy + refinedRange) * refinedLatitude;
				longitude = refinedRange / (accuracy + refinedRange) * longitude + accuracy / (accuracy + refinedRange) * refinedLongitude;
				accuracy = accuracy * refinedRange / (accuracy + refinedRange);
			}
			else
			{// Fuse fix into the nearest step, then re-project the later steps
				boolean reachedFixStep = false;
				SAILS.GeoNode previousLocation = null;
				double previousDistance = 0;
				// The loop rewrites the stored steps, so later fixes see the corrected positions.
				// The replay block comes before reachedFixStep is set, so the matched step is
				// merged once and only the steps after it are replayed.
				for (StepSaveInfo steps: stepHistory)
				{
					if (reachedFixStep)
					{
						StepSaveInfo current = steps;
						// Each later step restarts where the previous corrected step ended, and
						// its accuracy grows by step per replayed step.
						current.longitude = previousLocation.longitude;
						current.latitude = previousLocation.latitude;
						current.accuracy = previousDistance + step;
						previousLocation =  projectNode(current);
						previousDistance = current.accuracy;
					}
					if (!reachedFixStep && steps != ssi)
						continue;
					if (steps == ssi)
					{
						reachedFixStep = true;
						StepSaveInfo current = steps;
						// Same accuracy-weighted merge as the direct branch, applied to the
						// matched step's pre-step position.
						current.latitude = refinedRange / (current.accuracy + refinedRange) * current.latitude + current.accuracy / (current.accuracy + refinedRange) * refinedLatitude;
						current.longitude = refinedRange / (current.accuracy + refinedRange) * current.longitude + current.accuracy / (current.accuracy + refinedRange) * refinedLongitude;
						current.accuracy = current.accuracy * refinedRange / (current.accuracy + refinedRange);
						previousLocation =  projectNode(current);
						previousDistance = current.accuracy;
					}
				}
				// previousLocation is now the end of the last replayed step, which becomes the
				// current estimate.
				if (previousLocation != null)
				{
					latitude = previousLocation.latitude;
					longitude = previousLocation.longitude;
					accuracy = previousDistance;
				}
			}
		}
	}
	/**
	 * Linear scan for the smallest absolute time difference; the strict comparison keeps the
	 * earliest of equal matches. Returns null on an empty history.
	 */
	private StepSaveInfo findNearestStep(long timestamp)
	{
		long diff = Long.MAX_VALUE;
		StepSaveInfo rt = null;
		for (StepSaveInfo steps: stepHistory)
		{
			long newDiff = Math.abs(timestamp - steps.time);
			if (newDiff < diff)
			{
				diff = newDiff;
				rt = steps;
			}
		}
		return rt;
	}
	/**
	 * Replays one step from its stored start, heading and length, using the current map scale.
	 * GeoNode takes longitude first.
	 */
	private SAILS.GeoNode projectNode(StepSaveInfo current)
	{
		final double R = 6378137;// earth radius in meters
		double distance = current.distance * locationManager.getMapScale();
		double angularDistance = distance/R;
		double brng = Math.toRadians(current.heading);
		double lat1 = Math.toRadians(current.latitude);
		double lon1 = Math.toRadians(current.longitude);
		double lat2 = Math.asin(Math.sin(lat1) * Math.cos(angularDistance) + Math.cos(lat1) * Math.cos(brng) * Math.sin(angularDistance));
		double lon2 = lon1 + Math.atan2(Math.sin(brng) * Math.cos(lat1) * Math.sin(angularDistance), Math.cos(angularDistance) - Math.sin(lat1) * Math.sin(lat2));
		return new SAILS.GeoNode(Math.toDegrees(lon2), Math.toDegrees(lat2));
	}
	// Locate from averaged Wi-Fi scan samples
	void locateByWifi(List<List<ScanResult>> scanSampleList)
	{
		// Parallel lists kept strongest first: wifiAPSet entry i belongs to rssiSet entry i.
		List<WiFiAP> wifiAPSet = new ArrayList<WiFiAP>();
		List<Double> rssiSet = new ArrayList<Double>();
		List<WiFiAP> wifiReceivedAPBuffer = new ArrayList<WiFiAP>();
		for (List<ScanResult> sampleList: scanSampleList)
		{
			for (ScanResult received: sampleList)
			{
				// Collects each distinct BSSID and SSID pair seen in any sample, by linear search.
				long mac = WiFiAP.macToLong(received.BSSID);
				boolean inBuffer = false;
				for (WiFiAP wifiAP: wifiReceivedAPBuffer)
				{
					if(wifiAP.mac == mac && wifiAP.ssid.equals(received.SSID))
					{
						inBuffer = true;
						break;
					}
				}
				if (!inBuffer)
					wifiReceivedAPBuffer.add(new WiFiAP(mac, received.SSID));
			}
		}
		int wifiReceivedAPBufferSize = wifiReceivedAPBuffer.size();
		// Merge multiple RSSIs from an AP and put them in wifiAPSet, rssiSet (sorted by RSSI, strongest first)
		for (int i = 0; i < wifiReceivedAPBufferSize; i++)
		{
			// binarySearch needs the database list sorted in WiFiAP's comparison order; a negative
			// result means the AP is not in the map database, so it is skipped.
			int index = Collections.binarySearch(locationManager.currentMapDataBase.wifiAps, 
					new WiFiAP(wifiReceivedAPBuffer.get(i).mac, wifiReceivedAPBuffer.get(i).ssid));
			if (index < 0)
				continue;
			
			double sumRSSI = 0;
			int count = 0;
			// At most one reading per sample counts, because of the break. Example: -60 and -64 in
			// two samples and no reading in a third give an average of -62.
			for (List<ScanResult> sampleList: scanSampleList)
			{
                for (ScanResult recv: sampleList)
                {
                    long mac = WiFiAP.macToLong(recv.BSSID);
                    if (wifiReceivedAPBuffer.get(i).ssid.equals(recv.SSID) && wifiReceivedAPBuffer.get(i).mac == mac)
                    {
                        sumRSSI+= recv.level;
                        count ++;
                        break;
                    }
                }
			}
			if (count == 0)
				continue;
			double averageRSSI = sumRSSI / count;
			// DoubleComparator orders descending, so the insertion point keeps rssiSet strongest
			// first. Example: [-55, -70] and -62 give index -2, insert at 1, [-55, -62, -70]. An
			// AP whose average equals one already present is dropped.
			int rssiIndex = Collections.binarySearch(rssiSet, averageRSSI, new DoubleComparator());
			if (rssiIndex < 0)
			{
				rssiSet.add(-rssiIndex - 1, averageRSSI);
				wifiAPSet.add(-rssiIndex - 1, locationManager.currentMapDataBase.wifiAps.get(index));
			}
		}
		locationManager.updateFingerPrintMatch();
		RSSLocationDetermine.RSSLocatingInfo rssInfo = locationManager.rssLocator.locateByWifi(wifiAPSet, rssiSet);
		locationManager.rssLocatingInfo = rssInfo;
		// Results with accuracy above 1000, a NaN or a zero coordinate are not used as fixes,
		// though rssLocatingInfo is already stored.
		if (rssInfo.accuracy > 1000 || Double.isNaN(rssInfo.lon)
				|| Double.isNaN(rssInfo.lat) || rssInfo.lon == 0 || rssInfo.lat == 0)
			return;
		locationManager.fixLongitude = rssInfo.lon;
		locationManager.fixLatitude = rssInfo.lat;
		// Stamped 700 ms before now. If a step was recorded within the last 700 ms, the fix is not
		// newer than the last step, so updateWithFix corrects the nearest step and replays the
		// later ones.
		updateWithFix(System.currentTimeMillis() - 700, locationManager.fixLatitude, locationManager.fixLongitude, 
				rssInfo.accuracy);
	}
	void locateBySatellites(List<Satellite> satellites)
	{
		// Orders beacons by RSSI, strongest first, as in locateByWifi; beacons whose RSSI equals
		// one already inserted are dropped.
		List<Satellite> rssSatellites = new ArrayList<Satellite>(satellites);
		List<Beacon> beacons = new ArrayList<Beacon>();
		List<Double> satelliteRSSIs = new ArrayList<Double>();
		for (Satellite satellite: rssSatellites)
		{
			int index = Collections.binarySearch(satelliteRSSIs, satellite.getRSSI(), new DoubleComparator());
			if (index < 0)
			{
				satelliteRSSIs.add(-index - 1, satellite.getRSSI());
				beacons.add(-index - 1, satellite.mBP);
			}
		}
		locationManager.updateFingerPrintMatch();
		
		RSSLocationDetermine.RSSLocatingInfo rssInfo = locationManager.rssLocator.locateByBeacon(beacons, satelliteRSSIs);
		locationManager.rssLocatingInfo = rssInfo;

		if (rssInfo.accuracy > 1000 || Double.isNaN(rssInfo.lon)
				|| Double.isNaN(rssInfo.lat) || rssInfo.lon == 0 || rssInfo.lat == 0)
			return;
		locationManager.fixLongitude = rssInfo.lon;
		locationManager.fixLatitude = rssInfo.lat;
		// Stamped with the current time, so while the system clock runs forward the step branch of
		// updateWithFix merges it directly unless a step shares this millisecond.
		updateWithFix(System.currentTimeMillis(), locationManager.fixLatitude, locationManager.fixLongitude, 
				rssInfo.accuracy);
	}
	double getAccuracy()
	{
		return accuracy;
	}
	/**
	 * The first non-empty list whose first reading beats rssiThreshold wins at once and also sets
	 * the fix coordinates to that beacon; otherwise the list with the highest average RSSI wins.
	 * Returns null for empty input or all-empty lists. Example: averages -80 and -75 with no first
	 * reading above -70 select the second list's database.
	 */
	MapDataBase findBestBase(List<List<Satellite>> sampleListList)
	{
		MapDataBase rt = null;
		if (sampleListList.size() == 0)
			return rt;
		double bestRSS = -Double.MAX_VALUE;
		for (int i = 0; i < sampleListList.size(); i++)
		{
			if (sampleListList.get(i).size() < 1)
				continue;
			if (sampleListList.get(i).get(0).getRSSI() > rssiThreshold)
			{
				rt = sampleListList.get(i).get(0).mBP.mapDataBase;
				locationManager.fixLongitude = sampleListList.get(i).get(0).mBP.longitude;
				locationManager.fixLatitude = sampleListList.get(i).get(0).mBP.latitude;
				break;
			}
			double sumRSS = 0;
			for (Satellite satellite: sampleListList.get(i))
				sumRSS += satellite.getRSSI();
			sumRSS /= sampleListList.get(i).size();
			if (sumRSS > bestRSS)
			{
				bestRSS = sumRSS;
				rt = sampleListList.get(i).get(0).mBP.mapDataBase;
			}
		}
		return rt;
	}
	/**
	 * Descending order for the RSSI lists; equal values compare as 0, which is how an equal RSSI
	 * is detected and skipped.
	 */
	static class DoubleComparator implements Comparator<Double>
	{
		@Override
		public int compare(Double lhs, Double rhs)
		{
			return lhs > rhs? -1: (lhs < rhs? 1: 0);
		}
	}
	/**
	 * Result of computeCollision; without a collision the adjusted point is the destination.
	 */
	class CollisionInfo
	{
		boolean collided = false;
		double adjustedX;
		double adjustedY;
	}
	/**
	 * Finds where a move from source to destination crosses a boundary line and returns a point
	 * just short of it. Lines entirely above, below, left or right of the move's bounding box are
	 * skipped; the rest are intersected as infinite lines through their slopes, and only crossings
	 * strictly inside the box count. The crossing nearest the source by Manhattan distance wins.
	 */
	private CollisionInfo computeCollision(double sourceX, double sourceY, double destX, double destY)
	{
		CollisionInfo info = new CollisionInfo();
		double minY, maxY, minX, maxX;
		if (sourceY > destY)
		{
			minY = destY;
			maxY = sourceY;
		}
		else
		{
			minY = sourceY;
			maxY = destY;
		}
		if (sourceX > destX)
		{
			minX = destX;
			maxX = sourceX;
		}
		else
		{
			minX = sourceX;
			maxX = destX;
		}
		info.collided = false;
		info.adjustedX = destX;
		info.adjustedY = destY;
		if (locationManager.boundaryLines == null)
			return info;
		double minDistance = Double.MAX_VALUE;
		for (SAILS.BoundaryLine boundaryLine: locationManager.boundaryLines)
		{
			if ((boundaryLine.y1 < minY && boundaryLine.y2 < minY) || (boundaryLine.y1 > maxY && boundaryLine.y2 > maxY) || 
				(boundaryLine.x1 < minX && boundaryLine.x2 < minX) || (boundaryLine.x1 > maxX && boundaryLine.x2 > maxX))
				continue;
			double slope1 = (destY - sourceY) / (destX - sourceX);
			double slope2 = (boundaryLine.y2 - boundaryLine.y1) / (boundaryLine.x2 - boundaryLine.x1);
			
			final double intersectX = (boundaryLine.y1 - sourceY - boundaryLine.x1 * slope2 + slope1 * sourceX) / (slope1 - slope2);
			final double intersectY = slope1 * (intersectX - sourceX) + sourceY;
			
			if (intersectX > minX && intersectX < maxX && intersectY > minY && intersectY < maxY)
			{
				info.collided = true;
				if (Math.abs(intersectX - sourceX) + Math.abs(intersectY - sourceY) < minDistance)// We only check nearest one
				{
					minDistance = Math.abs(intersectX - sourceX) + Math.abs(intersectY - sourceY);
					// The adjusted point backs off from the crossing toward the source by
					// clearance along the unit direction of the move; at map scale 1 that is
					// 0.0001.
					double clearance = 0.0001 / locationManager.getMapScale();// keep clear of the boundary line
					info.adjustedX = intersectX - (intersectX - sourceX) * clearance / Math.sqrt(Math.pow(intersectY - sourceY, 2) + 
								Math.pow(intersectX - sourceX, 2));
					info.adjustedY = intersectY - (intersectY - sourceY) * clearance / Math.sqrt(Math.pow(intersectX - sourceX, 2) + 
								Math.pow(intersectY - sourceY, 2));
				}
			}
		}
		return info;
	}
	/**
	 * Static: changes the per-step accuracy growth for every instance.
	 */
	static void setStep(double step)
	{
		FinalLocationDetermine.step = step;
	}

	/**
	 * Called by the step sampler every 20 ms; the estimate moves only on steps and fixes, and the
	 * refresh handler smooths it.
	 */
	void tick()
	{
	}

	/**
	 * Before the first fix accuracy is NaN and stays NaN.
	 */
	void inflateAccuracy()
	{
		accuracy += drift;
	}

	static void setDrift(double drift)
	{
		FinalLocationDetermine.drift = drift;
	}

	/**
	 * Clamps to 0..1, so 1.5 becomes 1 and the smoothing stays a blend of the two positions.
	 */
	void setSmoothing(double amount)
	{
		if (amount > 1)
			amount = 1;
		if (amount < 0)
			amount = 0;
		smoothing = amount;
	}

	long getTimestamp()
	{
		return timestamp;
	}

}

/*
 * Turns a radio scan into a position fix by ranking the current map's stored fingerprints against
 * it, then passing the best candidates through a stage-driven state machine. locateByBeacon and
 * locateByWifi each rank matching prints, keep a few of the best, pick the most central one as the
 * fix and set an accuracy weight from the candidates' spread and the manager's sensor state. While
 * settling every examined candidate is kept; while tracking only those within searchRadius of the
 * current position are. The instance keeps state across calls: stage rises by one per call,
 * searchRadius widens on misses and resets on recovery, and the spread from the last locate call
 * decides which patterns matchPattern and matchPatternByCenter consider. computeIntersection is a
 * separate geometric helper that crosses two heading rays and bounds the error of their crossing
 * point.
 */
package com.fenrovia.engine;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

class RSSLocationDetermine {
  static final int STATE_STABLE = 1;
  static final int STATE_SEARCHING = 2;
  static final int STATE_LOCKED = 3;
  private static final String TAG = "RSSLocationDetermine";
  /**
   * Stages 0 through settleThreshold are settling, where every examined candidate is accepted; any
   * higher stage is tracking.
   */
  static int settleThreshold = 5;
  /**
   * During tracking, once missCount exceeds this the state machine drops back to settling; with
   * 10, the 11th consecutive miss does it.
   */
  static int maxMissCount = 10;
  private static int baseRadius = 5;
  static int fallbackRadius = 20;
  /**
   * Copied from baseRadius once, when the class initialises, so a later change to baseRadius does
   * not change initialRadius.
   */
  static int initialRadius = baseRadius;
  /**
   * Written into RSSLocatingInfo.accuracy during tracking: defaultWeight while walking with a
   * stable stride or when a heading sensor is missing or unstable, lowWeight when standing or
   * striding unevenly.
   */
  static double defaultWeight = 40.0D;
  static double lowWeight = 3.0D;
  /**
   * Set to 180 before each candidate, so limit is cos(π) = -1 and the heading test cosinus >=
   * limit passes for any cosine.
   */
  private double headingLimit;
  ClusterFilter clusterFilter;
  SAILSLocationManager locationManager;
  /**
   * Read and advanced by every locate call; it is set to -1 before the final increment so that the
   * next call starts again at 0.
   */
  private int stage = 0;
  /**
   * Root of the smallest summed squared distance divided by n-1 among the accepted candidates; 0
   * for a single candidate and 10000 when there are none.
   */
  private double spread;
  /**
   * Largest distance in metres from the current position that a tracking candidate may lie; it
   * grows by 1 per miss.
   */
  private double searchRadius = initialRadius;
  private int missCount = 0;
  private boolean converged = false;
  private boolean active = false;
  /**
   * True after a tracking miss until a later fix, or the miss limit, restores searchRadius.
   */
  private boolean missing = false;
  private List<GeoFingerPrint> fingerPrints = null;
  /**
   * Set by requestRestart and consumed by the next locate call.
   */
  private boolean restartPending = false;
  /**
   * Neighbour group of the most recently accepted fingerprint.
   */
  List<GeoFingerPrint> matchedPrints = null;
  /**
   * Number of ranked candidates examined per call outside RELAXED mode.
   */
  private static int defaultThreshold = 5;

  /**
   * All map data, sensor flags, heading and the current position are read through this manager.
   */
  RSSLocationDetermine(SAILSLocationManager locationManager){
    this.locationManager = locationManager;
  }

  /**
   * Returns the pattern print with the lowest recognition cost for the given values, storing it in
   * locationManager.matchedPattern. If no print passes the dispersion filter, the coordinates of
   * the matchedPattern set by an earlier call are returned.
   */
  SAILS.GeoNode matchPattern(double curX, double curY, double wifiSignature){
    double smallerCost = Double.MAX_VALUE;
    for (GeoFingerPrint.PatternPrintInfo info : locationManager.currentMapDataBase.patternPrints){
      // Uses the spread left by the last locate call: with spread 5, prints whose dispertion is
      // below 3 are skipped.
      if(info.dispertion < spread - 2.0){
        continue;
      }
      double cost = info.recognition(curX, curY, wifiSignature);
      // The comparison is strict, so on equal cost the earlier print in patternPrints is kept.
      if(cost < smallerCost){
        locationManager.matchedPattern = info;
        smallerCost = cost;
      }
    }
    return new SAILS.GeoNode(locationManager.matchedPattern.lon,locationManager.matchedPattern.lat);
  }

  /**
   * Ranks beacon fingerprints against the scan, filters them by stage, and returns a fix whose
   * accuracy is 3000 when no position is accepted, 0.5 on a first fix, 1.0 when settling converges
   * and a tracking weight afterwards. Advances stage by one on each call.
   */
  RSSLocatingInfo locateByBeacon(List<Beacon> beacons, List<Double> beaconRSSIs){
    // This local list shadows the matchedPrints field and stays ordered by FingerPrintInfo's
    // natural ordering through binary-search insertion.
    List<GeoFingerPrint.FingerPrintInfo> matchedPrints = new ArrayList();
    RSSLocatingInfo locatingInfo = new RSSLocatingInfo();
    for (List<GeoFingerPrint> list : locationManager.currentMapDataBase.fingerPrintGroups){
      // Only groups whose first print has BEACON_MODE are scanned here; locateByWifi scans
      // WIFI_MODE. An empty group would throw on get(0).
      if (list.get(0).mode == GeoFingerPrint.BEACON_MODE){
        for (GeoFingerPrint geoFingerPrint : list){
          GeoFingerPrint.FingerPrintInfo fingerPrintInfo = geoFingerPrint.rssBTFingerPrintWeightingAverageCompare(beacons, beaconRSSIs);
          // A diff of Double.MAX_VALUE marks a print that could not be compared with this scan.
          if(fingerPrintInfo.diff == Double.MAX_VALUE){
            continue;
          }
          fingerPrintInfo.neighbors = list;
          fingerPrintInfo.fingerPrint = geoFingerPrint;
          // A negative result encodes the insertion point; for example -3 inserts at index 2. A
          // non-negative result means an equal candidate is already present, and the new one is
          // dropped.
          int n = Collections.binarySearch(matchedPrints, fingerPrintInfo);
          if (n < 0){
            matchedPrints.add(-n - 1, fingerPrintInfo);
          }
        }
      }
    }
    // geoNodes is rebuilt on every call and ends up holding only the candidates accepted in this
    // call.
    locationManager.geoNodes.clear();
    List<GeoFingerPrint.FingerPrintInfo> validPrints = new ArrayList();
    // Jumps straight to stage 6, which is settleThreshold + 1 at the default of 5, skipping
    // settling.
    if(restartPending){
      stage = 6;
      restartPending = false;
    }
    int count = 0;
    for (GeoFingerPrint.FingerPrintInfo info : matchedPrints){
      headingLimit = 180.0D;

      // Cosine of the angle between the bearing to the candidate and getHeading(), both in
      // degrees. For example, a 60° difference gives 0.5.
      double cosinus = Math.cos((SAILSLocationManager.bearingDegrees(locationManager.getCurrentLongitude(), locationManager.getCurrentLatitude(), info.lon, info.lat)
              - locationManager.getHeading()) / 180.0D * Math.PI);
      double limit = Math.cos(headingLimit / 180.0D * Math.PI);
      // Distance in metres from the manager's current position to the candidate, used by the
      // tracking window.
      double distance = locationManager.distanceInMeters(locationManager.getCurrentLongitude(), locationManager.getCurrentLatitude(),
              info.lon, info.lat);
      // While settling, the current position is not yet trusted, so no distance or heading filter
      // is applied.
      if(stage <= settleThreshold){
        locationManager.geoNodes.add(new SAILS.GeoNode(info.lon, info.lat));
        validPrints.add(info);
      }else {
        if (stage > settleThreshold){
          // While tracking, a candidate must lie more than 0.1 and at most searchRadius from the
          // current position. RELAXED mode admits the same distance window without the heading test.
          if(((cosinus >= limit) && (distance > 0.1D) && (distance <= searchRadius)) || (locationManager.checkMode(SAILS.RELAXED) && (distance > 0.1D) && (distance <= searchRadius))){
            locationManager.geoNodes.add(new SAILS.GeoNode(info.lon, info.lat));
            validPrints.add(info);
          }
        }
      }
      // Only the best 10 candidates (RELAXED mode) or the best defaultThreshold candidates are
      // examined, counted whether accepted or not.
      ++count;
      if (locationManager.checkMode(SAILS.RELAXED)){
        if (count == 10){
          break;
        }
      }else{
        if (count == defaultThreshold){
          break;
        }
      }

    }
    int found = 0;
    // These defaults stand when no candidate is chosen: accuracy 3000, spread 10000, position 0,0.
    locatingInfo.accuracy = 3000.0D;
    double lon = 0.0D;
    double lat =0.0D;
    spread = 10000.0D;
    double variance = 10000.0D;
    GeoFingerPrint bestFingerPrint = null;
    // This local shadows the fingerPrints field and receives the neighbour group of the chosen
    // candidate.
    List<GeoFingerPrint> fingerPrints = null;

    if(validPrints.isEmpty()){
    }else if(validPrints.size() >=2) {
      double min1 = 10000.0D, min2 = 10000.0D;
      int index = 0;
      // pick the candidate with the smallest summed squared distance to all others
      for (int i = 0; i < validPrints.size(); i++) {
        // The inner loop includes candidate i itself, which adds 0.
        variance = 0.0D;
        double lon1 = validPrints.get(i).lon, lat1 = validPrints.get(i).lat;
        for (GeoFingerPrint.FingerPrintInfo info : validPrints) {
          variance += Math.pow(locationManager.distanceInMeters(lon1, lat1, info.lon, info.lat), 2.0D);
        }
        // The comparison is strict, so on a tie the earlier, better-ranked candidate stays the
        // centre.
        if (variance < min1) {
          min2 = min1;
          min1 = variance;
          index = i;
        } else if (variance < min2) {
          min2 = variance;
        }
        //因此变异程度就描述了测量值的离散性
      }
      // For example, 3 candidates whose most central sum is 8 m² give spread = sqrt(8 / 2) = 2.
      spread = Math.sqrt(min1 / (validPrints.size() - 1));
      // The centroid is a plain average of lon and lat, and variance becomes the root-mean-square
      // distance in metres from it.
      double meanX = 0.0D;
      double meanY = 0.0D;
      for (GeoFingerPrint.FingerPrintInfo info : validPrints) {
        meanX += info.lon;
        meanY += info.lat;
      }
      meanX = meanX / validPrints.size();
      meanY = meanY / validPrints.size();
      variance = 0.0D;
      for (GeoFingerPrint.FingerPrintInfo info : validPrints) {
        variance += Math.pow(locationManager.distanceInMeters(meanX, meanY, info.lon, info.lat), 2.0D);
      }
      variance = Math.sqrt(variance / validPrints.size());

      // A central candidate with agreeCount 0 is rejected outright. found = 0 then gives no fix
      // while settling and counts as a miss in the tracking phase, even though spread was computed.
      if (validPrints.get(index).agreeCount != 0) {
        lon = validPrints.get(index).lon;
        lat = validPrints.get(index).lat;
        // previousLongitude and previousLatitude are updated only when a fix is chosen.
        locationManager.previousLongitude = lon;
        locationManager.previousLatitude = lat;
        bestFingerPrint = validPrints.get(index).fingerPrint;
        fingerPrints = validPrints.get(index).neighbors;
        found = 1;
      } else {
        fingerPrints = null;
        bestFingerPrint = null;
        lat = 0.0D;
        lon = 0.0D;
        found = 0;
      }
    }else if (validPrints.size() == 1){
      lon = validPrints.get(0).lon;
      lat = validPrints.get(0).lat;
      locationManager.previousLongitude = lon;
      locationManager.previousLatitude = lat;
      bestFingerPrint = validPrints.get(0).fingerPrint;
      fingerPrints = validPrints.get(0).neighbors;
      spread = 0.0D;
      found = 1;
    }

    // settling phase: accept any candidate until the fix converges
    if (stage <= settleThreshold){
      // The first call needs a fix with spread under 10 m. On success the downstream locator and
      // heading filter restart from it; on failure stage still advances to 1.
      if (stage == 0){
        if ((found != 0) && (spread < 10.0D)){
          locatingInfo.accuracy = 0.5D;
          locatingInfo.lon = lon;
          locatingInfo.lat = lat;
          locatingInfo.print = bestFingerPrint;
          this.matchedPrints = fingerPrints;

          locationManager.finalLocator.reset();
          locationManager.smartHeading.reset();
          active = true;
        }
      }else {
        // In later settling stages a tight cluster, or any result in RELAXED mode, ends settling early
        // by forcing stage to settleThreshold.
        if ((found != 0) && ((spread < 10.0D) || locationManager.checkMode(SAILS.RELAXED))) {
          locatingInfo.accuracy = 1.0D;
          locatingInfo.lon = lon;
          locatingInfo.lat = lat;
          locatingInfo.print = bestFingerPrint;
          this.matchedPrints = fingerPrints;
          locationManager.smartHeading.reset();
          // A convergence at stage 1 also restarts finalLocator, as a stage-0 success would.
          if (stage == 1) {
            locationManager.finalLocator.reset();
          }
          converged = true;
          stage = settleThreshold;
        } else if (!converged) {
          locationManager.smartHeading.reset();
        }
      }

      // stage reaches settleThreshold either by counting up or by being forced on convergence. If
      // converged, the increment at the end moves into tracking. Otherwise stage becomes -1, then
      // 0, so with threshold 5 settling restarts after stage 5.
      if (stage == settleThreshold){
        if(converged){
          // 已经就重新初始化
          searchRadius = initialRadius;
          // An unsteady step signal starts tracking with the wider fallbackRadius.
          if (!locationManager.stepSignalProcessing.isStable()){
            searchRadius = fallbackRadius;
          }
          converged = false;
        }else {
          stage = -1;
          active = false;
        }
      }
    }

    if (stage > settleThreshold){
      // The first tracking stage restarts the heading filter.
      if (stage == settleThreshold + 1){
        locationManager.smartHeading.reset();
      }
      // While smartHeading still reports initial, stage is set back one and then advanced again,
      // so it holds at settleThreshold + 2.
      if (stage == settleThreshold + 2){
        if (locationManager.smartHeading.initial){
          stage = settleThreshold + 1;
        }
      }

      // With both gyroscope and magnetometer, the fix is accepted if spread is under twice
      // searchRadius, for example under 10 m when searchRadius is 5. If either sensor is missing
      // or the heading is unstable, spread must be under 10 m. With both sensors present but
      // unstable, either test can pass.
      if ((found != 0) && ((locationManager.hasGyroscope && locationManager.hasMagnetometer && spread < 2.0D * searchRadius) || ((!locationManager.hasGyroscope || !locationManager.hasMagnetometer || locationManager.smartHeading.isSensorUnstable()) && spread < 10.0D)))
      {
        // The step-based weight is used only with both heading sensors present and stable; every
        // other case takes defaultWeight.
        if ((locationManager.hasMagnetometer) && (locationManager.hasGyroscope) && (!locationManager.smartHeading.isSensorUnstable())) {
          if (!locationManager.stepSignalProcessing.walking) {
            locatingInfo.accuracy = lowWeight;
          } else if (!locationManager.stepSignalProcessing.stableStride) {
            locatingInfo.accuracy = lowWeight;
          } else if (!locationManager.stepSignalProcessing.fastWalking) {
            locatingInfo.accuracy = defaultWeight;
          } else {
            locatingInfo.accuracy = defaultWeight;
          }
          // the first region containing the current position may override the weight
          for (LocationRegion region : locationManager.currentMapDataBase.regions) {
            if (region.isInRegion(locationManager.getCurrentLongitude(), locationManager.getCurrentLatitude())) {
              // A coefficient of 0 keeps the step-based weight, yet still ends the region search.
              if (region.fusionCoefficient != 0.0D) {
                locatingInfo.accuracy = region.fusionCoefficient;
              }
              break;
            }
          }
        } else {
          locatingInfo.accuracy = defaultWeight;
        }
        locatingInfo.lon = lon;
        locatingInfo.lat = lat;
        locatingInfo.print = bestFingerPrint;

        this.matchedPrints = fingerPrints;
        // The first fix after one or more misses resets searchRadius and clears the miss count.
        if (missing) {
          if ((locationManager.hasMagnetometer) && (locationManager.hasGyroscope) && (!locationManager.smartHeading.isSensorUnstable()) && (locationManager.stepSignalProcessing.isStable())) {
            searchRadius = initialRadius;
          } else {
            searchRadius = fallbackRadius;
          }
          missCount = 0;
          missing = false;
        }
      }else if (found == 0) {
        missing = true;
        ++missCount;
        // For example, from 5 m, three consecutive misses widen the window to 8 m.
        searchRadius += 1.0;
        if (missCount > maxMissCount) {
          missCount = 0;
          if ((locationManager.hasMagnetometer) && (locationManager.hasGyroscope) && (!locationManager.smartHeading.isSensorUnstable())) {
            searchRadius = initialRadius;
          } else {
            searchRadius = fallbackRadius;
          }
          missing = false;
          // -1 becomes 0 at the increment below, so the next call settles again from the start.
          stage = -1;
          active = false;
        }
        // A miss reports the manager's current position with accuracy 3000.
        locatingInfo.accuracy = 3000.0D;
        locatingInfo.lon = locationManager.getCurrentLongitude();
        locatingInfo.lat = locationManager.getCurrentLatitude();
      }
    }

    // This runs on every path, including after stage was forced to -1 or to settleThreshold.
    stage += 1;
    return locatingInfo;
  }

  /**
   * Same state machine as locateByBeacon, but over WIFI_MODE groups, and without the RELAXED
   * bypass in filtering or settling.
   */
  RSSLocatingInfo locateByWifi(List<WiFiAP> WiFiAPs, List<Double> WiFiRSSIs){
    List<GeoFingerPrint.FingerPrintInfo> matchedPrints = new ArrayList();
    RSSLocatingInfo locatingInfo = new RSSLocatingInfo();
    for (List<GeoFingerPrint> list : locationManager.currentMapDataBase.fingerPrintGroups){
      // Only groups whose first print is WIFI_MODE are scanned here.
      if (list.get(0).mode == GeoFingerPrint.WIFI_MODE){
        for (GeoFingerPrint geoFingerPrint : list){
          // Fingerprints are compared with the Wi-Fi comparison instead of the beacon one.
          GeoFingerPrint.FingerPrintInfo fingerPrintInfo = geoFingerPrint.rssFingerPrintWeightingAverageCompare(WiFiAPs, WiFiRSSIs);
          if(fingerPrintInfo.diff == Double.MAX_VALUE){
            continue;
          }
          fingerPrintInfo.neighbors = list;
          fingerPrintInfo.fingerPrint = geoFingerPrint;
          int n = Collections.binarySearch(matchedPrints, fingerPrintInfo);
          if (n < 0){
            matchedPrints.add(-n - 1, fingerPrintInfo);
          }
        }
      }
    }
    locationManager.geoNodes.clear();
    List<GeoFingerPrint.FingerPrintInfo> validPrints = new ArrayList();
    if(restartPending){
      stage = 6;
      restartPending = false;
    }
    int count = 0;
    for (GeoFingerPrint.FingerPrintInfo info : matchedPrints){
      headingLimit = 180.0D;

      double cosinus = Math.cos((SAILSLocationManager.bearingDegrees(locationManager.getCurrentLongitude(), locationManager.getCurrentLatitude(), info.lon, info.lat)
              - locationManager.getHeading()) / 180.0D * Math.PI);
      double limit = Math.cos(headingLimit / 180.0D * Math.PI);
      double distance = locationManager.distanceInMeters(locationManager.getCurrentLongitude(), locationManager.getCurrentLatitude(),
              info.lon, info.lat);
      if(stage <= settleThreshold){
        locationManager.geoNodes.add(new SAILS.GeoNode(info.lon, info.lat));
        validPrints.add(info);
      }else {
        if (stage > settleThreshold){
          // Unlike locateByBeacon, RELAXED mode gives no way past the heading test here, although
          // it still raises the examined count to 10.
          if((cosinus >= limit) && (distance > 0.1D) && (distance <= searchRadius)){
            locationManager.geoNodes.add(new SAILS.GeoNode(info.lon, info.lat));
            validPrints.add(info);
          }
        }
      }
      ++count;
      if (locationManager.checkMode(SAILS.RELAXED)){
        if (count == 10){
          break;
        }
      }else{
        if (count == defaultThreshold){
          break;
        }
      }

    }
    int found = 0;
    locatingInfo.accuracy = 3000.0D;
    double lon = 0.0D;
    double lat =0.0D;
    spread = 10000.0D;
    double variance = 10000.0D;
    GeoFingerPrint bestFingerPrint = null;
    List<GeoFingerPrint> fingerPrints = null;

    if(validPrints.isEmpty()){
    }else if(validPrints.size() >=2) {
      double min1 = 10000.0D, min2 = 10000.0D;
      int index = 0;
      // pick the candidate with the smallest summed squared distance to all others
      for (int i = 0; i < validPrints.size(); i++) {
        variance = 0.0D;
        double lon1 = validPrints.get(i).lon, lat1 = validPrints.get(i).lat;
        for (GeoFingerPrint.FingerPrintInfo info : validPrints) {
          variance += Math.pow(locationManager.distanceInMeters(lon1, lat1, info.lon, info.lat), 2.0D);
        }
        if (variance < min1) {
          min2 = min1;
          min1 = variance;
          index = i;
        } else if (variance < min2) {
          min2 = variance;
        }
        //因此变异程度就描述了测量值的离散性
      }
      spread = Math.sqrt(min1 / (validPrints.size() - 1));
      double meanX = 0.0D;
      double meanY = 0.0D;
      for (GeoFingerPrint.FingerPrintInfo info : validPrints) {
        meanX += info.lon;
        meanY += info.lat;
      }
      meanX = meanX / validPrints.size();
      meanY = meanY / validPrints.size();
      variance = 0.0D;
      for (GeoFingerPrint.FingerPrintInfo info : validPrints) {
        variance += Math.pow(locationManager.distanceInMeters(meanX, meanY, info.lon, info.lat), 2.0D);
      }
      variance = Math.sqrt(variance / validPrints.size());

      if (validPrints.get(index).agreeCount != 0) {
        lon = validPrints.get(index).lon;
        lat = validPrints.get(index).lat;
        locationManager.previousLongitude = lon;
        locationManager.previousLatitude = lat;
        bestFingerPrint = validPrints.get(index).fingerPrint;
        fingerPrints = validPrints.get(index).neighbors;
        found = 1;
      } else {
        fingerPrints = null;
        bestFingerPrint = null;
        lat = 0.0D;
        lon = 0.0D;
        found = 0;
      }
    }else if (validPrints.size() == 1){
      lon = validPrints.get(0).lon;
      lat = validPrints.get(0).lat;
      locationManager.previousLongitude = lon;
      locationManager.previousLatitude = lat;
      bestFingerPrint = validPrints.get(0).fingerPrint;
      fingerPrints = validPrints.get(0).neighbors;
      spread = 0.0D;
      found = 1;
    }

    // settling phase: accept any candidate until the fix converges
    if (stage <= settleThreshold){
      if (stage == 0){
        if ((found != 0) && (spread < 10.0D)){
          locatingInfo.accuracy = 0.5D;
          locatingInfo.lon = lon;
          locatingInfo.lat = lat;
          locatingInfo.print = bestFingerPrint;
          this.matchedPrints = fingerPrints;

          locationManager.finalLocator.reset();
          locationManager.smartHeading.reset();
          active = true;
        }
      }else {
        // RELAXED mode does not end settling early here; only a spread under 10 m does.
        if ((found != 0) && (spread < 10.0D)) {
          locatingInfo.accuracy = 1.0D;
          locatingInfo.lon = lon;
          locatingInfo.lat = lat;
          locatingInfo.print = bestFingerPrint;
          this.matchedPrints = fingerPrints;
          locationManager.smartHeading.reset();
          if (stage == 1) {
            locationManager.finalLocator.reset();
          }
          converged = true;
          stage = settleThreshold;
        } else if (!converged) {
          locationManager.smartHeading.reset();
        }
      }

      if (stage == settleThreshold){
        if(converged){
          // 已经就重新初始化
          searchRadius = initialRadius;
          if (!locationManager.stepSignalProcessing.isStable()){
            searchRadius = fallbackRadius;
          }
          converged = false;
        }else {
          stage = -1;
          active = false;
        }
      }
    }

    if (stage > settleThreshold){
      if (stage == settleThreshold + 1){
        locationManager.smartHeading.reset();
      }
      if (stage == settleThreshold + 2){
        if (locationManager.smartHeading.initial){
          stage = settleThreshold + 1;
        }
      }

      // The same sensor-dependent spread tests as in locateByBeacon.
      if ((found != 0) && ((locationManager.hasGyroscope && locationManager.hasMagnetometer && spread < 2.0D * searchRadius) || ((!locationManager.hasGyroscope || !locationManager.hasMagnetometer || locationManager.smartHeading.isSensorUnstable()) && spread < 10.0D)))
      {
        if ((locationManager.hasMagnetometer) && (locationManager.hasGyroscope) && (!locationManager.smartHeading.isSensorUnstable())) {
          if (!locationManager.stepSignalProcessing.walking) {
            locatingInfo.accuracy = lowWeight;
          } else if (!locationManager.stepSignalProcessing.stableStride) {
            locatingInfo.accuracy = lowWeight;
          } else if (!locationManager.stepSignalProcessing.fastWalking) {
            locatingInfo.accuracy = defaultWeight;
          } else {
            locatingInfo.accuracy = defaultWeight;
          }
          // the first region containing the current position may override the weight
          for (LocationRegion region : locationManager.currentMapDataBase.regions) {
            if (region.isInRegion(locationManager.getCurrentLongitude(), locationManager.getCurrentLatitude())) {
              if (region.fusionCoefficient != 0.0D) {
                locatingInfo.accuracy = region.fusionCoefficient;
              }
              break;
            }
          }
        } else {
          locatingInfo.accuracy = defaultWeight;
        }
        locatingInfo.lon = lon;
        locatingInfo.lat = lat;
        locatingInfo.print = bestFingerPrint;

        this.matchedPrints = fingerPrints;
        if (missing) {
          if ((locationManager.hasMagnetometer) && (locationManager.hasGyroscope) && (!locationManager.smartHeading.isSensorUnstable()) && (locationManager.stepSignalProcessing.isStable())) {
            searchRadius = initialRadius;
          } else {
            searchRadius = fallbackRadius;
          }
          missCount = 0;
          missing = false;
        }
      }else if (found == 0) {
        // Misses widen the window and reset after maxMissCount, as in locateByBeacon.
        missing = true;
        ++missCount;
        searchRadius += 1.0;
        if (missCount > maxMissCount) {
          missCount = 0;
          if ((locationManager.hasMagnetometer) && (locationManager.hasGyroscope) && (!locationManager.smartHeading.isSensorUnstable())) {
            searchRadius = initialRadius;
          } else {
            searchRadius = fallbackRadius;
          }
          missing = false;
          stage = -1;
          active = false;
        }
        locatingInfo.accuracy = 3000.0D;
        locatingInfo.lon = locationManager.getCurrentLongitude();
        locatingInfo.lat = locationManager.getCurrentLatitude();
      }
    }

    stage += 1;
    return locatingInfo;
  }

  /**
   * Filters pattern prints by the same dispersion rule as matchPattern and orders them by their
   * natural ordering. Among the first 10 it picks the print whose signature is closest to
   * wifiSignature, stores it in locationManager.matchedPattern and returns its coordinates.
   */
  SAILS.GeoNode matchPatternByCenter(double lon, double lat, double wifiSignature) {
    List<GeoFingerPrint.PatternPrintInfo> matchedPrints = new ArrayList();
    for (GeoFingerPrint.PatternPrintInfo info : locationManager.currentMapDataBase.patternPrints) {
      if(info.dispertion < spread - 2.0){
        continue;
      }
      // checkInCenterDifference is called with the given position before each print is placed in
      // the sorted list.
      info.checkInCenterDifference(lon, lat);
      // Prints that compare equal to one already inserted are dropped.
      int n = Collections.binarySearch(matchedPrints, info);
      if (n < 0) {
        matchedPrints.add(-n - 1, info);
      }
    }
    int count = 0;
    double minDifference = Double.MAX_VALUE;
    for (GeoFingerPrint.PatternPrintInfo info : matchedPrints){
      // For example, with wifiSignature 6, signatures 4 and 7 give differences 2 and 1, so the
      // second print wins.
      double w = Math.abs(info.signature - wifiSignature);
      if(w < minDifference){
        minDifference = w;
        locationManager.matchedPattern = info;
      }
      ++count;
      // Unlike the locate methods, the limit of 10 applies whatever the mode.
      if (count == 10){
        break;
      }
    }
    return new SAILS.GeoNode(locationManager.matchedPattern.lon,locationManager.matchedPattern.lat);
  }

  /**
   * The next locate call sets stage to 6 and clears this flag.
   */
  void requestRestart(){
    restartPending = true;
  }

  /**
   * Only stage is reset; searchRadius, missCount and the flags keep their values, and a pending
   * restart still applies on the next call.
   */
  void reset(){
    stage = 0;
  }

  double getSearchRadius(){
    return searchRadius;
  }

  double getSpread(){
    return spread;
  }

  /**
   * The value has already been advanced past the stage the last locate call handled.
   */
  int getStage(){
    return stage;
  }

  /**
   * Converts each node's heading plus headingOffset to a line slope with tan(90° − heading), so
   * 45° gives slope 1 and 0° gives a near-vertical line. The two lines y = slope·x + intercept are
   * crossed at x = (interceptB − interceptA) / (slopeA − slopeB). Equal slopes make that
   * denominator zero and give an infinite or NaN point. The four bound lines pair A turned by
   * ±angleA with B turned by ±angleB, giving corners 1 to 4.
   */
  IntersectInfo computeIntersection(MagicNode nodeA, double angleA, MagicNode nodeB, double angleB){
    double slopeA = Math.tan((90 - nodeA.location.heading - nodeA.headingOffset) / 180.0D * Math.PI);
    double slopeB = Math.tan((90 - nodeB.location.heading - nodeB.headingOffset) / 180.0D * Math.PI);
    double interceptA = nodeA.location.y - nodeA.location.x * slopeA;
    double interceptB = nodeB.location.y - nodeB.location.x * slopeB;
    double intersectX = (interceptB - interceptA) / (slopeA - slopeB);
    double intersectY = intersectX * slopeA + interceptA;

    double headingLocalA1 = Math.tan((90 - nodeA.location.heading - angleA - nodeA.headingOffset) / 180.0D * Math.PI);
    double headingLocalB1 = Math.tan((90 - nodeB.location.heading + angleB - nodeB.headingOffset) / 180.0D * Math.PI);
    double B_A1 = nodeA.location.y - nodeA.location.x * headingLocalA1;
    double B_B1 = nodeB.location.y - nodeB.location.x * headingLocalB1;
    double localMinX1 = (B_B1 - B_A1) / (headingLocalA1 - headingLocalB1);
    double localMinY1 = localMinX1 * headingLocalA1 + B_A1;

    double headingLocalA2 = Math.tan((90 - nodeA.location.heading + angleA - nodeA.headingOffset) / 180.0D * Math.PI);
    double headingLocalB2 = Math.tan((90 - nodeB.location.heading + angleB - nodeB.headingOffset) / 180.0D * Math.PI);
    double B_A2 = nodeA.location.y - nodeA.location.x * headingLocalA2;
    double B_B2 = nodeB.location.y - nodeB.location.x * headingLocalB2;
    double localMaxX2 = (B_B2 - B_A2) / (headingLocalA2 - headingLocalB2);

    double headingLocalA3 = Math.tan((90 - nodeA.location.heading + angleA - nodeA.headingOffset) / 180.0D * Math.PI);
    double headingLocalB3 = Math.tan((90 - nodeB.location.heading - angleB - nodeB.headingOffset) / 180.0D * Math.PI);
    double B_A3 = nodeA.location.y - nodeA.location.x * headingLocalA3;
    double B_B3 = nodeB.location.y - nodeB.location.x * headingLocalB3;
    double localMinX3 = (B_B3 - B_A3) / (headingLocalA3 - headingLocalB3);

    double headingLocalA4 = Math.tan((90 - nodeA.location.heading - angleA - nodeA.headingOffset) / 180.0D * Math.PI);
    double headingLocalB4 = Math.tan((90 - nodeB.location.heading - angleB - nodeB.headingOffset) / 180.0D * Math.PI);
    double B_A4 = nodeA.location.y - nodeA.location.x * headingLocalA4;
    double B_B4 = nodeB.location.y - nodeB.location.x * headingLocalB4;
    double localMaxX4 = (B_B4 - B_A4) / (headingLocalA4 - headingLocalB4);
    // error is the larger diagonal of the quadrilateral spanned by the four bound intersections
    double accuracy1 = locationManager.distanceInMeters(localMinX1, localMinY1, localMinX3, localMinX3 * headingLocalA3 + B_A3);
    double accuracy2 = locationManager.distanceInMeters(localMaxX2, localMaxX2 * headingLocalA2 + B_A2, localMaxX4, localMaxX4 * headingLocalA4 + B_A4);
    double accuracy = Math.max(accuracy1, accuracy2);
    // Both reliabilities are multiplied and scaled by 10000, so 80 and 50 give 0.4.
    double reliability =(nodeA.reliability * nodeB.reliability) / 10000.0D;
    return new IntersectInfo(nodeA,nodeB,intersectX,intersectY,accuracy, reliability);
  }

  /**
   * Result of one locate call. In the shown code only lon, lat, accuracy and print are set, and
   * accuracy works as a weight: 3000 for no fix, 0.5 for a first fix, 1.0 for a settled fix, and
   * lowWeight, defaultWeight or a region coefficient while tracking.
   */
  class RSSLocatingInfo{
    double lon = 0.0D;
    double lat = 0.0D;
    LocationRegion region = null;
    List< MagicNode > nodes = null;

    GeoFingerPrint print = null;
    double heading = 0.0D;
    double accuracy = 0.0D;
    boolean valid = false;
    boolean fused = false;
    int mode = 0;

    static final int SOURCE_NONE = 0;
    static final int SOURCE_WIFI = 1;
    static final int SOURCE_BLE = 2;
    static final int SOURCE_FUSED = 3;
    static final int CODE_NO_FIX = -1;
    static final int CODE_TOO_FEW = -2;
    static final int CODE_OUT_OF_RANGE = -3;
    static final int CODE_UNSTABLE = -4;
    static final int CODE_TIMEOUT = -5;
    static final int CODE_NOT_READY = -6;
    static final int CODE_DENIED = -7;
    static final int CODE_ERROR = -8;
  }

  /**
   * Orders IntersectInfo objects by ascending maxError; it never returns 0, so equal errors
   * compare as 1.
   */
  class MaxErrorDistanceComparator implements Comparator<Object>{

    @Override
    public int compare(Object a, Object b) {
      return  ((IntersectInfo)a).maxError < ((IntersectInfo)b).maxError ? -1 : 1;
    }

  }

  /**
   * Orders IntersectInfo objects by descending reliability; equal values compare as 1.
   */
  class ReliablityFactorComparator implements Comparator<Object>{

    @Override
    public int compare(Object a, Object b) {
      return  ((IntersectInfo)a).reliability > ((IntersectInfo)b).reliability ? -1 : 1;
    }

  }

  /**
   * Immutable result of computeIntersection: the crossing point, the larger bound-quadrilateral
   * diagonal as maxError, the combined reliability, and the two nodes it came from.
   */
  private class IntersectInfo {
    final double intersectX;
    final double intersectY;
    final double maxError;
    final double reliability;
    final MagicNode nodeA;
    final MagicNode nodeB;

    IntersectInfo(MagicNode first, MagicNode second, double mX, double mY, double error, double factor) {
      intersectX = mX;
      intersectY = mY;
      maxError = error;
      reliability = factor;
      nodeA = first;
      nodeB = second;
    }
  }
}

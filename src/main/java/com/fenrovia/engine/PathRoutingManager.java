package com.fenrovia.engine;

import android.content.Context;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Message;
import android.widget.Toast;

import com.fenrovia.engine.core.model.GeoPoint;
import com.fenrovia.engine.overlay.ListOverlay;
import com.fenrovia.engine.overlay.PolygonalChain;
import com.fenrovia.engine.overlay.PolylineWithArrow;
import com.fenrovia.engine.overlay.ScreenDensity;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

/**
 * handle auto-path-routing system function and UI
 *
 */
public class PathRoutingManager extends Handler {
	/**
	 * listener interface about auto-path-routing
	 *
	 */
	public interface OnRoutingUpdateListener {
        /**
         * the function will be called when need to refresh the switch-floor
         * information
         *
         * @param switchFloorInfoList
         * @param nearestIndex
         *            the index of the nearest transfer-region will be used for
         *            this time
         */
        public void onSwitchFloorInfoRefresh(List<SwitchFloorInfo> switchFloorInfoList, int nearestIndex);

        /**
         * the function will be called when need to refresh the distance between
         * current locate and next transfer-region
         *
         * @param meters
         *            distance should be change to
         * @param nextTransferType
         *            the next one transfer-region's type
         */
        public void onReachNearestTransferDistanceRefresh(int meters, int nextTransferType);

        /**
         * the function will be called when need to refresh the distance between
         * current locate and target location
         *
         * @param meters
         *            distance should be change to
         */
        public void onTotalDistanceRefresh(int meters);

        /**
         * the function will be called when update location make arrive the
         * target location
         *
         * @param targetRegion
         */
        public void onArrived(LocationRegion targetRegion);

        /**
         * the function will be called when successful route a path
         */
        public void onRouteSuccess();

        /**
         * the function will be called when failed route a path
         */
        public void onRouteFail();

        /**
         * the function will be called when path lines be loaded
         */
        public void onPathDrawFinish();
    }

    /**
     * the class will be handle all data structure needed for a route-node
     *
     */
    public class SwitchFloorInfo {
        public static final int UP = 1;
        public static final int STAIR = 5;
        public static final int ESCALATOR = 6;
        public static final int ELEVATOR = 7;

        public static final int DOWN = 2;
        private static final int MIXED = 4;

        public static final int GO_TARGET = 3;
        public static final int DESTINATION = 8;

        /**
         * neighbor transfer-region do floor-switch type
         */
        public int nodeType;

        /**
         * the longitude coordinate of the point in floor
         */
        public double lon;

        /**
         * the latitude coordinate of the point in floor
         */
        public double lat;

        /**
         * direction of this route-node, could be UP,DOWN,GO_TARGET
         */
        public int direction;

        /**
         * floor data of this route-node from
         */
        public String fromFloorname;

        /**
         * floor data of this route-node to
         */
        public String toFloorname;
        public LocationRegion fromBelongsRegion;

        SwitchFloorInfo(SAILS.GeoNode node, int type, int dir, String destFloor) {
            super();
            this.nodeType = type;
            this.lon = node.longitude;
            this.lat = node.latitude;
            this.direction = dir;
            this.fromFloorname = node.BelongsRegion.getFloorName();
            this.toFloorname = destFloor;
            fromBelongsRegion = node.BelongsRegion;
        }
    }

    /**
     * Builds the floor-switch list from consecutive path-node pairs and always appends one
     * DESTINATION entry for the last node. A null pathNodes leaves switchFloorInfos unchanged. An
     * empty list would fail at get(size - 1) after the loop.
     */
    private void buildSwitchFloorInfos(List<SAILS.GeoNode> pathNodes, boolean needUpdateLocation) {
        List<SwitchFloorInfo> tempSwitchFloorInfoList = new ArrayList<SwitchFloorInfo>();
        if (pathNodes != null) {
            SwitchFloorInfo last = null;
            LocationRegion lastE = null;
            int pathIndex = -1;
            for (SAILS.GeoNode nd : pathNodes) {
                pathIndex++;

                // The last node has no successor, so the loop stops one short. Each remaining
                // index can then read index + 1.
                if (pathIndex == pathNodes.size() - 1) {
                    break;
                }

                // A pair on the same floor is not a floor switch. It also ends any elevator run
                // tracked in last and lastE.
                if (nd.floornumber == pathNodes.get(pathIndex + 1).floornumber) {
                    last = null;
                    lastE = null;
                    continue;
                }
                if (nd.BelongsRegion != null
                        && pathNodes.get(pathIndex + 1).BelongsRegion != null) {
                    if (nd.BelongsRegion.type != null
                            && pathNodes.get(pathIndex + 1).BelongsRegion.type != null) {
                        if (nd.BelongsRegion.type.equals("transfer")
                                && pathNodes.get(pathIndex + 1).BelongsRegion.type.equals("transfer")) {
                            if (nd.BelongsRegion.subtype != null
                                    && pathNodes.get(pathIndex + 1).BelongsRegion.subtype != null) {
                                // An entry is made only when both ends are transfer regions whose
                                // subtype is escalator, stair or elevator. Any other pair resets
                                // the run-tracking state.
                                if ((nd.BelongsRegion.subtype.equals("escalator")
                                        || nd.BelongsRegion.subtype.equals("stair") || nd.BelongsRegion.subtype
                                        .equals("elevator"))
                                        && (pathNodes.get(pathIndex + 1).BelongsRegion.subtype
                                        .equals("escalator")
                                        || pathNodes.get(pathIndex + 1).BelongsRegion.subtype
                                        .equals("stair") || pathNodes.get(pathIndex + 1).BelongsRegion.subtype
                                        .equals("elevator"))) {
                                    // If the floor numbers were equal this branch would not be
                                    // reached, so dir stays 0 only through the checks above being
                                    // bypassed. In practice it ends up UP or DOWN.
                                    int dir = 0;
                                    int nodeType = 0;
                                    String floorNameString = pathNodes.get(pathIndex + 1).BelongsRegion.getFloorName();
                                    if (pathNodes.get(pathIndex + 1).floornumber > nd.floornumber) {
                                        dir = SwitchFloorInfo.UP;
                                    } else if (pathNodes.get(pathIndex + 1).floornumber < nd.floornumber) {
                                        dir = SwitchFloorInfo.DOWN;
                                    }
                                    // The node type is taken from the departing node's subtype,
                                    // not the arriving one.
                                    if (nd.BelongsRegion.subtype.equals("escalator")) {
                                        nodeType = SwitchFloorInfo.ESCALATOR;
                                    } else if (nd.BelongsRegion.subtype
                                            .equals("stair")) {
                                        nodeType = SwitchFloorInfo.STAIR;
                                    } else if (nd.BelongsRegion.subtype
                                            .equals("elevator")) {
                                        nodeType = SwitchFloorInfo.ELEVATOR;
                                    }
                                    SwitchFloorInfo SFI = new SwitchFloorInfo(
                                            nd,
                                            nodeType,
                                            dir,
                                            floorNameString);

                                    // handle for dual elevator
                                    if (lastE != null
                                            && lastE.subtype.equals(nd.BelongsRegion.subtype)) {
                                        // If the new region is reachable from the previous
                                        // same-subtype region's goToList, the pair is treated as
                                        // one ride. The earlier entry's toFloorname is extended,
                                        // and the entry is moved to the end instead of adding a
                                        // new one. For example, elevator 1F→2F→3F collapses into
                                        // one entry reading 1F→3F.
                                        boolean found = false;
                                        for (Integer c : lastE.goToList) {
                                            // c is an Integer and self is compared with ==. The
                                            // result depends on how self is typed, so keep the
                                            // types in step when changing either.
                                            if (c == nd.BelongsRegion.self) {
                                                found = true;
                                                last.toFloorname = SFI.toFloorname;
                                                tempSwitchFloorInfoList.remove(last);
                                                tempSwitchFloorInfoList.add(last);
                                                break;
                                            }
                                        }

                                        if (!found) {
                                            tempSwitchFloorInfoList.add(SFI);
                                        }

                                    } else {
                                        tempSwitchFloorInfoList.add(SFI);
                                    }

                                    // Only elevators keep a run open. last stays on the first
                                    // entry of the run, while lastE advances to the most recent
                                    // elevator region.
                                    if (nd.BelongsRegion.subtype.equals("elevator")) {
                                        if (last == null && lastE == null) {
                                            last = SFI;
                                        }
                                        lastE = nd.BelongsRegion;
                                    } else {
                                        last = null;
                                        lastE = null;
                                    }
                                } else {
                                    last = null;
                                    lastE = null;
                                }
                            } else {
                                last = null;
                                lastE = null;
                            }
                        } else {
                            last = null;
                            lastE = null;
                        }
                    } else {
                        last = null;
                        lastE = null;
                    }
                } else {
                    last = null;
                    lastE = null;
                }
            }

            // The destination entry uses the target region's name, not a floor name, as its
            // toFloorname.
            SAILS.GeoNode dstNode = pathNodes.get(pathNodes.size() - 1);
            SwitchFloorInfo SFI = new SwitchFloorInfo(
                    dstNode,
                    SwitchFloorInfo.DESTINATION,
                    SwitchFloorInfo.GO_TARGET,
                    dstNode.BelongsRegion.getName());
            tempSwitchFloorInfoList.add(SFI);

            // When nothing was shown before, a non-empty list is always installed. The list always
            // holds at least the destination entry here.
            if (switchFloorInfos == null) {
                // 如果選單先前是空的
                if (!tempSwitchFloorInfoList.isEmpty()) {
                    switchFloorInfos = tempSwitchFloorInfoList;
                }
            } else {
                // Without a forced update, the list is replaced only when its length or any entry's
                // region differs by identity. This keeps listeners from seeing churn on every tick
                // while the route's transfers stay the same.
                if (needUpdateLocation) {
                    switchFloorInfos = tempSwitchFloorInfoList;
                } else {
                    // 判斷是否有不同，有任何不同就整個替換
                    boolean isDifferent = tempSwitchFloorInfoList.size() != switchFloorInfos.size();
                    if (tempSwitchFloorInfoList.get(0).fromBelongsRegion != switchFloorInfos
                            .get(0).fromBelongsRegion
                            || tempSwitchFloorInfoList
                            .get(tempSwitchFloorInfoList.size() - 1).fromBelongsRegion != switchFloorInfos
                            .get(switchFloorInfos.size() - 1).fromBelongsRegion) {
                        isDifferent = true;
                    }
                    for (int k = 1; !isDifferent && k < switchFloorInfos.size() - 1; k++) {
                        isDifferent = tempSwitchFloorInfoList.get(k).fromBelongsRegion != switchFloorInfos.get(k).fromBelongsRegion;
                    }

                    if (isDifferent) {
                        switchFloorInfos = tempSwitchFloorInfoList;
                    }
                }
            }
        }
    }

    private List<SAILS.GeoNode> getPathNodes() {
        return pathNodes;
    }

    /**
     * Runs on every handler tick. It re-plans the route, notifies the listener and redraws the
     * path only when the visible polyline changes.
     */
    private void updateRoute() {
        SAILS.RoutingInfo info = null;

        // MY_LOCATION is compared by identity. Only the shared static instance means "route from
        // the user".
        if (startRegion == MY_LOCATION) {
            // Arrival needs both the position inside the target region and the same floor number.
            // It fires onArrived once, then disableHandler stops further ticks.
            if (targetRegion.isInRegion(sails.getLongitude(), sails.getLatitude())
                    && targetRegion.getFloorNumber() == sails.getFloorNumber()) {
                if (!arriveTarget) {
                    if (listener != null) {
                        listener.onArrived(targetRegion);
                    }

                    disableHandler();
                    arriveTarget = true;
                }
                return;
            } else {
                mapView.getMarkerManager().clear();
                // Without a location fix inside the building, or without GPS, no route is
                // attempted and this tick does nothing.
                if  ((sails.isInThisBuilding() || sails.isUseGPS()) && sails.isLocationFix()) {
                    info = sails.route3D(
                            targetRegion);
                }
                else {
                    return;
                }
            }
        } else {
            mapView.getMarkerManager().clear();
            info = sails.route3D(startRegion, targetRegion);
        }

        // info may stay null only on the paths that return early above, so it is always set by
        // this point.
        if (info.success) {
            pathDistance = info.getDistance();
            pathNodes = (info.getPathNodes());
            if (pathNodes != null) {
                // onRouteSuccess fires only on the first success after an enable or a failure.
                // Distance and floor info refresh on every tick.
                if (!routingSuccess) {
                    if (listener != null) {
                        listener.onRouteSuccess();
                    }
                    routingSuccess = true;
                }
                if (listener != null) {
                    listener.onTotalDistanceRefresh(pathDistance);
                }
                buildSwitchFloorInfos(pathNodes, false);
                if (sails.isLocationFix()) {
                    // Picks the switch entry closest to the user among those on the user's current
                    // floor. If none matches, index 0 is used.
                    double bestDist = Double.MAX_VALUE;
                    int nearestIdx = 0;
                    int i = 0;
                    for (SwitchFloorInfo sfi : switchFloorInfos) {
                        if (sails.getFloor().equals(sfi.fromFloorname)) {
                            double dist = sails.calculateDistance(sails
                                    .getLongitude(), sails.getLatitude(), sfi.lon, sfi.lat);
                            if (dist < bestDist) {
                                nearestIdx = i;
                                bestDist = dist;
                            }
                        }
                        i++;
                    }
                    if (listener != null) {
                        listener.onSwitchFloorInfoRefresh(
                                switchFloorInfos,
                                nearestIdx);
                    }
                    nearestTransferDistance = 0;
                    // Sums leg lengths along the path from its start until the first node in the
                    // nearest entry's region. For example, legs of 3.2 m and 4.6 m round to 8.
                    // Needing 2+ nodes keeps legIndex + 1 in range for the first leg.
                    if (pathNodes.size() >= 2) {
                        double distanceToTransfer = 0;
                        int legIndex = 0;
                        for (SAILS.GeoNode node : pathNodes) {
                            if (node.BelongsRegion == switchFloorInfos
                                    .get(nearestIdx).fromBelongsRegion) {
                                break;
                            }
                            distanceToTransfer += sails.calculateDistance(
                                    node.longitude,
                                    node.latitude,
                                    (pathNodes.get(legIndex + 1))
                                            .longitude,
                                    (pathNodes.get(legIndex + 1))
                                            .latitude);
                            legIndex++;
                        }
                        nearestTransferDistance = Math.round((float) (distanceToTransfer));
                    }
                    if (listener != null) {
                        listener.onReachNearestTransferDistanceRefresh(
                                nearestTransferDistance,
                                switchFloorInfos
                                        .get(nearestIdx).nodeType);
                    }
                } else {
                    // Without a fix, the nearest index is reported as -1, so listeners must handle
                    // "no current entry".
                    if (listener != null) {
                        listener.onSwitchFloorInfoRefresh(switchFloorInfos,-1);
                    }
                }
                if (startRegion == MY_LOCATION) {
                    mapView.getMarkerManager().setLocationRegionMarker(
                            targetRegion,
                            targetMarkerDrawable);
                } else {
                    mapView.getMarkerManager().setLocationRegionMarker(
                            startRegion,
                            startMarkerDrawable);
                    mapView.getMarkerManager().setLocationRegionMarker(
                            targetRegion,
                            targetMarkerDrawable);
                }

                // Splits the path into separate polylines for the floor being browsed. Each run of
                // nodes on another floor starts a new segment, so lines never jump across
                // off-floor stretches.
                List<List<GeoPoint>> pointLists = new ArrayList<List<GeoPoint>>();
                pointLists.add(new ArrayList<GeoPoint>());
                int segmentIndex = 0;
                boolean segmentClosed = true;
                for (SAILS.GeoNode node : pathNodes) {
                    // Coordinates outside valid latitude/longitude ranges are skipped and do not
                    // split segments.
                    if (!(Math.abs(node.latitude) <= 90
                            && Math.abs(node.longitude) <= 180)) {
                        continue;
                    }

                    if (mapView.getCurrentBrowseFloorName() == null
                            || node.floorname == null) {
                        continue;
                    }

                    if (node.floorname.equals(mapView.getCurrentBrowseFloorName())) {
                        pointLists.get(segmentIndex).add(new GeoPoint(node.latitude, node.longitude));
                        segmentClosed = false;
                    } else {
                        if (!segmentClosed) {
                            pointLists.add(new ArrayList<GeoPoint>());
                            segmentClosed = true;
                            segmentIndex++;
                        }
                    }
                }

                //check for new line contour
                boolean isNeedRedraw = true;
                if (pointLists.size() == currentFloorPaths.size()) {
                    isNeedRedraw = false;
                    int lineIndex = 0;
                    for (List<GeoPoint> lineString : pointLists) {
                        isNeedRedraw = lineString.size() != currentFloorPaths.get(lineIndex).size();
                        if (lineString.size() == currentFloorPaths.get(lineIndex).size()) {
                            int i = 0;
                            for (GeoPoint point : lineString) {
                                if (point.latitude != currentFloorPaths.get(lineIndex).get(i).latitude
                                        || point.longitude != currentFloorPaths.get(lineIndex).get(i).longitude) {
                                    isNeedRedraw = true;
                                    break;
                                }
                                i++;
                            }
                        }
                        if (isNeedRedraw) {
                            break;
                        }
                        lineIndex++;
                    }
                }

                if (isNeedRedraw) {
                    routeOverlay.getOverlayItems().clear();
                    currentFloorPaths.clear();
                    for (List<GeoPoint> lineString : pointLists) {
                        PolygonalChain pl = new PolygonalChain(lineString);
                        currentFloorPaths.add(lineString);
                        // Each segment is added as a stroke and then a line sharing one chain, so
                        // the wider stroke is drawn beneath the line.
                        PolylineWithArrow overlay = new PolylineWithArrow(new PolygonalChain(null), pathPaint, 30);
                        PolylineWithArrow stroke = new PolylineWithArrow(new PolygonalChain(null), pathStrokePaint, 30);
                        overlay.setPolygonalChain(pl);
                        stroke.setPolygonalChain(pl);
                        routeOverlay.getOverlayItems().add(stroke);
                        routeOverlay.getOverlayItems().add(overlay);
                    }

                    mapView.redraw();

                    if (listener != null) {
                        // onPathDrawFinish is posted 200 ms after the redraw request, on the
                        // thread that calls updateRoute.
                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                listener.onPathDrawFinish();
                            }
                        }, 200);
                    }
                }
            }
        } else {
            routingSuccess = false;
            if (listener != null) {
                listener.onRouteFail();
            }
        }
    }

    void initRouteLinePaint() {
        pathPaint.setColor(0xFF85B038);
        pathPaint.setStyle(Paint.Style.STROKE);
        pathPaint.setAlpha(255);
        pathPaint.setStrokeWidth(2 * ScreenDensity.density);
        pathPaint.setStrokeJoin(Paint.Join.ROUND);
        pathPaint.setStrokeCap(Paint.Cap.ROUND);
        pathPaint.setFilterBitmap(true);
        pathPaint.setAntiAlias(true);
    }

    void initRouteStrokePaint() {
        // Alpha 200 set next overrides the zero alpha in this color, so the stroke is drawn
        // semi-opaque.
        pathStrokePaint.setColor(0x00333333);
        pathStrokePaint.setStyle(Paint.Style.STROKE);
        pathStrokePaint.setAlpha(200);
        pathStrokePaint.setStrokeWidth(5 * ScreenDensity.density);
        pathStrokePaint.setStrokeJoin(Paint.Join.ROUND);
        pathStrokePaint.setStrokeCap(Paint.Cap.ROUND);
        pathStrokePaint.setFilterBitmap(true);
        pathStrokePaint.setAntiAlias(true);
    }

    /**
     * disable this function
     */
    public void disableHandler() {
        // Resets all routing state and clears every map overlay and marker, not only the route's
        // own.
        routingEnabled = false;
        routingSuccess = false;
        arriveTarget = false;
        pathDistance = 0;
        startRegion = null;
        targetRegion = null;
        pathNodes = null;
        routeOverlay.getOverlayItems().clear();
        currentFloorPaths.clear();
        mapView.getOverlays().clear();
        mapView.getMarkerManager().clear();
        mapView.redraw();
    }

    /**
     * enable this function, this function will return fail when start or
     * terminal point not set yet
     *
     * @return whether enable success or fail
     */
    public boolean enableHandler() {
        // routeOverlay is attached even when the method then fails because the start or target is
        // missing.
        mapView.getOverlays().clear();
        mapView.getOverlays().add(routeOverlay);

        // check start and terminal point is set not
        if (targetRegion == null) {
            Toast.makeText(context, "Unset Target Point", Toast.LENGTH_SHORT).show();
            return false;
        }
        if (startRegion == null) {
            Toast.makeText(context, "Unset Start Point", Toast.LENGTH_SHORT).show();
            return false;
        }

        // Schedules the first tick 200 ms later. handleMessage then re-arms every 500 ms while
        // routingEnabled stays true.
        sleep(200);

        routingEnabled = true;
        routingSuccess = false;
        arriveTarget = false;
        // ahead loading location floor or start location floor if not load yet
        if (startRegion == MY_LOCATION) {
            // Routing from the user's location turns on heading-follow and, when it is not already
            // on, centre lock.
            if (!mapView.isCenterLock()) {
                mapView.setMode(mapView.getMode() | SAILSMapView.LOCATION_CENTER_LOCK);
                mapView.setMode(mapView.getMode() | SAILSMapView.FOLLOW_PHONE_HEADING);
            } else {
                mapView.setMode(mapView.getMode() | SAILSMapView.FOLLOW_PHONE_HEADING);
            }
            if (!mapView.isInLocationFloor()) {
                mapView.loadCurrentLocationFloorMap();
            }
        } else {
            if (!startRegion.getFloorName().equals(mapView.getCurrentBrowseFloorName())) {
                mapView.loadFloorMap(startRegion.getFloorName());
                // Zooms to level 20 only when switching to the start region's floor.
                mapView.setAnimationToZoom((byte) 20);
            }
        }
        return true;
    }

    /**
     * return lines from routing path
     *
     * @return LineString with coordinates from real location data
     */
    public List<GeoPoint> getCurrentFloorRoutingPathNodes() {
        // Flattens every segment drawn for the current floor into one list, in draw order.
        List<GeoPoint> pathNodes = new ArrayList<GeoPoint>();
        for (List<GeoPoint> currentFloorPath : currentFloorPaths) {
            for (GeoPoint node : currentFloorPath) {
                pathNodes.add(node);
            }
        }
        return pathNodes;
    }

    /**
     * return the total distance of route's path
     *
     * @return the distance in meters
     */
    public int getPathDistance() {
        return pathDistance;
    }

    public Paint getPathPaint() {
        return pathPaint;
    }

    public Paint getPathStrokePaint() {
        return pathStrokePaint;
    }

    /**
     * return current mode of auto-path-routing 0: normal routing, 1: stairs only,
     * 2: escalators only, 3: elevators only, 4: elevators and escalators
     *
     * @return
     */
    public int getRouteMode() {
        return routeMode;
    }

    public LocationRegion getStartRegion() {
        return startRegion;
    }

    public LocationRegion getTargetRegion() {
        return targetRegion;
    }

    @Override
    public void handleMessage(Message msg) {
        // A tick after disableHandler neither routes nor re-arms, which ends the loop. A cleared
        // context skips routing but keeps ticking.
        if (routingEnabled) {
            if (contextRef.get() != null) {
                updateRoute();
            }

            sleep(500);
        }
    }

    public boolean isArriveTarget() {
        return arriveTarget;
    }

    /**
     * return the enable state of this function
     *
     * @return whether is enable or not
     */
    public boolean isRoutingEnable() {
        return routingEnabled;
    }

    public boolean isRoutingSuccess() {
        return routingSuccess;
    }

    /**
     * set listener for routing status handled
     *
     * @param listener
     */
    public void setOnRoutingUpdateListener(OnRoutingUpdateListener listener) {
        this.listener = listener;
    }

    /**
     * set auto-path-routing mode
     *
     * @param mode
     *            0: normal routing, 1: stairs only, 2: escalators only, 3:
     *            elevators only, 4: elevators and escalators
     */
    public void setRouteMode(int mode) {
        // routeMode is static, so a change affects every instance. The route cache is dropped only
        // on a real change, so the next plan uses the new mode.
        if (PathRoutingManager.routeMode != mode) {
            sails.clearRouteCache();
        }
        PathRoutingManager.routeMode = mode;
    }

    /**
     * set marker for start point
     *
     * @param d
     */
    public void setStartMarkerDrawable(Drawable d) {
        startMarkerDrawable = d;
    }

    /**
     * set start point for routing
     *
     * @param locationRegion
     *            LocationRegion
     */
    public void setStartRegion(LocationRegion locationRegion) {
        this.startRegion = locationRegion;
    }

    /**
     * set marker for terminal point
     *
     * @param targetMarkerDrawable
     */
    public void setTargetMarkerDrawable(Drawable targetMarkerDrawable) {
        this.targetMarkerDrawable = targetMarkerDrawable;
    }

    /**
     * set terminal point for routing
     *
     * @param locationRegion
     *            LocationRegion
     */
    public void setTargetRegion(LocationRegion locationRegion) {
        this.targetRegion = locationRegion;
    }

    /**
     * sleep with the duration to trigger its handler
     *
     * @param duration
     *            the time of the thread will be sleep
     */
    public void sleep(long duration) {
        // At most one tick is ever pending. Any earlier scheduled message 0 is replaced.
        removeMessages(0);
        Message msg = obtainMessage(0);
        sendMessageDelayed(msg, duration);
    }

    SAILS sails;
    SAILSMapView mapView;
    Context context;
    WeakReference<Context> contextRef;

    PathRoutingManager(SAILSMapView mapView) {
        this.sails = mapView.sails;
        this.mapView = mapView;
        // The weak reference is what handleMessage checks, while context is held strongly for the
        // toasts.
        this.contextRef = new WeakReference<Context>(sails.getAppContext());
        this.context = sails.getAppContext();
        initRouteLinePaint();
        initRouteStrokePaint();
    }

    // auto-path-routing
    public static final int NORMAL_ROUTING = 0;
    public static final int STAIR_ONLY = 1;
    public static final int ESCALATOR_ONLY = 2;
    public static final int ELEVATOR_ONLY = 3;
    public static final int ELEVATOR_AND_ESCALATOR = 4;

    /**
     * represents the location of user
     */
    public static LocationRegion MY_LOCATION = new LocationRegion();

    /**
     * represents the current routing function is enable or not
     */
    boolean routingEnabled = false;

    ListOverlay routeOverlay = new ListOverlay();
    /**
     * paint object used for drawing route path lines in routing mode
     */
    Paint pathPaint = new Paint();
    Paint pathStrokePaint = new Paint();

    /**
     * marker drawable for start point
     */
    Drawable startMarkerDrawable = null;

    /**
     * marker drawable for terminal point
     */
    Drawable targetMarkerDrawable = null;

    /**
     * terminal point of auto-path-routing
     */
    LocationRegion targetRegion = null;

    /**
     * start point of auto-path-routing
     */
    LocationRegion startRegion = null;

    /**
     * distance to the nearest transfer region on the planned route
     */
    int nearestTransferDistance = -1;

    /**
     * the pass way in route planning result
     */
    List<SAILS.GeoNode> pathNodes = null;

    /**
     * success or fail of auto-path-routing planning result
     */
    boolean routingSuccess = false;

    /**
     * whether now arrive terminal point
     */
    boolean arriveTarget = false;

    /**
     * record current floor data of auto-path-routing
     */
    List<List<GeoPoint>> currentFloorPaths = new ArrayList<List<GeoPoint>>();

    /**
     * listener holder for routing status handled
     */
    OnRoutingUpdateListener listener = null;

    // the list for switch floor information
    List<SwitchFloorInfo> switchFloorInfos = null;

    /**
     * the total distance of route's path
     */
    int pathDistance = 0;

    /**
     * current mode of auto-path-routing 0: normal routing, 1: stairs only, 2:
     * escalators only, 3: elevators only, 4: elevators and escalators
     */
    static int routeMode = NORMAL_ROUTING;
}

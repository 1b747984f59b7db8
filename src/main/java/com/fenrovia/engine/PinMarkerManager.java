/*
 * Keeps pin markers, each pairing a one-vertex LocationRegion with a drawable Marker, and shows
 * them through one overlay registered with the map's dynamic overlays. The list of markers holds
 * every marker, while the overlay holds only those on the browsed floor; every change ends in
 * refreshMarker, which rebuilds the overlay from the list. Hit tests take view pixels and shift
 * them to be relative to the view's center. Generate mode is a one-shot state:
 * setOnPinMarkerGenerateCallback arms it and the next generateMarkerAt consumes it.
 */
package com.fenrovia.engine;

import android.graphics.drawable.Drawable;

import com.fenrovia.engine.core.model.GeoPoint;
import com.fenrovia.engine.overlay.ListOverlay;
import com.fenrovia.engine.overlay.Marker;
import com.fenrovia.engine.overlay.OverlayItem;

import java.util.ArrayList;
import java.util.List;

/**
 * handle pin-marker function and provide functions to set click or generate call-back
 *
 */
public class PinMarkerManager {
    /**
     * callback for marker click
     *
     */
    public interface OnPinMarkerClickCallback {
        public void OnClick(MarkerManager.LocationRegionMarker marker);
    }

    /**
     * callback for marker generate
     *
     */
    public interface OnPinMarkerGenerateCallback {
        public void OnGenerate(MarkerManager.LocationRegionMarker marker);
    }

    /**
     * One-shot flag: set by setOnPinMarkerGenerateCallback and cleared by generateMarkerAt once it
     * has added a marker.
     */
    boolean generateMode = false;
    OnPinMarkerGenerateCallback generateCallback = null;
    OnPinMarkerClickCallback clickCallback = null;
    /**
     * Drawable for markers made in generate mode; the other add methods take their drawable as a
     * parameter.
     */
    Drawable markerDrawable;

    final SAILSMapView mapView;
    /**
     * Holds markers of all floors, in insertion order; the overlay is derived from this list and
     * never edited on its own.
     */
    private List<MarkerManager.LocationRegionMarker> markers = new ArrayList<MarkerManager.LocationRegionMarker>();
    ListOverlay markerOverlay = new ListOverlay();

    PinMarkerManager(SAILSMapView mapView) {
        this.mapView = mapView;
        // Registering here makes markers visible from the start; makeAllMarkerInvisible and
        // makeAllMarkerVisible detach and reattach this same overlay.
        mapView.getDynamicOverlays().add(markerOverlay);
    }

    MarkerManager.LocationRegionMarker findMarkerAt(int x, int y) {
        // Shifts the touch point to the view's center, e.g. in a 1080 by 1920 view a touch at
        // (600, 1000) is tested as (60, 40).
        x -= this.mapView.getWidth() / 2;
        y -= this.mapView.getHeight() / 2;
        MarkerManager.LocationRegionMarker result = null;

        for (MarkerManager.LocationRegionMarker locationRegionMarker : markers) {
            // As in refreshMarker, only the markers of the browsed floor are shown, so only they
            // can be hit.
            if (locationRegionMarker.isOnFloor(mapView.getCurrentBrowseFloorName())
                    && locationRegionMarker.marker.isInMarker(x, y)) {
                // The first hit in list order wins, so on overlap the earliest-added marker is
                // returned; null when nothing is hit.
                result = locationRegionMarker;
                break;
            }
        }
        return result;
    }

    void addMarker(double longitude, double latitude, String floorName, Drawable markerDrawable, SAILS sails) {
        // The region gets a single vertex at the given point, and the marker is placed at the
        // region's center.
        LocationRegion locationRegion = new LocationRegion();
        GeoPoint coordinate = new GeoPoint(latitude, longitude);
        locationRegion.selectFloor(sails, floorName);
        List<SAILS.GeoNode> vertexList = new ArrayList<SAILS.GeoNode>();
        // GeoNode takes longitude first while GeoPoint takes latitude first, so the argument order
        // differs between the two.
        vertexList.add(new SAILS.GeoNode(coordinate.longitude, coordinate.latitude));
        locationRegion.setVertexList(vertexList);
        Marker marker = new Marker(new GeoPoint(
                locationRegion.getCenterLatitude(), locationRegion
                .getCenterLongitude()), markerDrawable
        );
        // A marker on a floor other than the browsed one is stored but only drawn once
        // refreshMarker runs with that floor browsed.
        markers.add(new MarkerManager.LocationRegionMarker(locationRegion, marker));
        refreshMarker();
    }

    void generateMarkerAt(int x, int y, SAILS sails) {
        // Does nothing unless generate mode has been armed.
        if (this.generateMode) {
            LocationRegion locationRegion = new LocationRegion();
            // Screen pixels become a map coordinate, and the floor is the browsed one, unlike
            // addMarker, which takes an explicit floor name.
            GeoPoint coordinate = this.mapView.getProjection().fromPixels(x, y);
            locationRegion.selectFloor(sails, this.mapView.getCurrentBrowseFloorName());
            List<SAILS.GeoNode> vertexList = new ArrayList<SAILS.GeoNode>();
            vertexList.add(new SAILS.GeoNode(coordinate.longitude, coordinate.latitude));
            locationRegion.setVertexList(vertexList);
            Marker marker = new Marker(new GeoPoint(
                    locationRegion.getCenterLatitude(), locationRegion
                    .getCenterLongitude()), this.markerDrawable
            );
            MarkerManager.LocationRegionMarker locationRegionMarker = new MarkerManager.LocationRegionMarker(locationRegion, marker);
            markers.add(locationRegionMarker);
            refreshMarker();

            // The callback runs after the marker is stored and the overlay refreshed, so it sees
            // the marker already on screen.
            if (this.generateCallback != null) {
                generateCallback.OnGenerate(locationRegionMarker);
            }
            // Each further generated pin needs another setOnPinMarkerGenerateCallback call; the
            // callback and drawable stay set.
            this.generateMode = false;
        }
    }

    void addMarkerAt(int x, int y, SAILS sails, Drawable markerDrawable) {
        LocationRegion locationRegion = new LocationRegion();
        GeoPoint coordinate = this.mapView.getProjection().fromPixels(x, y);
        locationRegion.selectFloor(sails, this.mapView.getCurrentBrowseFloorName());
        List<SAILS.GeoNode> vertexList = new ArrayList<SAILS.GeoNode>();
        vertexList.add(new SAILS.GeoNode(coordinate.longitude, coordinate.latitude));
        locationRegion.setVertexList(vertexList);
        Marker marker = new Marker(new GeoPoint(
                locationRegion.getCenterLatitude(), locationRegion
                .getCenterLongitude()), markerDrawable
        );
        markers.add(new MarkerManager.LocationRegionMarker(locationRegion, marker));
        refreshMarker();
    }

    /**
     * set marker of the region
     *
     * @param locationRegion LocationRegion
     * @param drawable       Drawable
     */
    void setRegionMarker(LocationRegion locationRegion,
                                Drawable drawable) {
        // A null region or drawable is ignored without any change.
        if (locationRegion == null || drawable == null) {
            return;
        }

        Marker marker = new Marker(new GeoPoint(
                locationRegion.getCenterLatitude(), locationRegion
                .getCenterLongitude()), drawable);
        boolean modify = false;

        for (MarkerManager.LocationRegionMarker lrm : markers) {
            // Matching is by identity, so the same region object keeps one entry whose marker is
            // replaced; an equal but distinct region object gets a new entry.
            if (lrm.locationRegion == locationRegion) {
                lrm.marker = marker;
                modify = true;
                break;
            }
        }

        if (!modify) {
            markers
                    .add(new MarkerManager.LocationRegionMarker(locationRegion, marker));
        }

        refreshMarker();
    }

    /**
     * clear all markers
     */
    public void clear() {
        // The overlay stays registered, so markers added later still show.
        markers.clear();
        markerOverlay.getOverlayItems().clear();
        mapView.invalidate();
    }

    /**
     * Unlike findMarkerAt, returns every hit region in list order, or an empty list when none is
     * hit.
     */
    public List<LocationRegion> getLocationRegionByMarkerXY(int x, int y) {
        x -= this.mapView.getWidth() / 2;
        y -= this.mapView.getHeight() / 2;
        List<LocationRegion> result = new ArrayList<LocationRegion>();

        for (MarkerManager.LocationRegionMarker locationRegionMarker : markers) {
            // The floor check reads locationRegion before the null check on it below. The check
            // therefore guards only against what the floor check already allowed.
            if (locationRegionMarker.isOnFloor(mapView.getCurrentBrowseFloorName())
                    && locationRegionMarker.marker.isInMarker(x, y)) {
                if (locationRegionMarker.locationRegion != null) {
                    result.add(locationRegionMarker.locationRegion);
                }
            }
        }

        return result;
    }

    /**
     * make all markers invisible
     */
    public void makeAllMarkerInvisible() {
        // Only the overlay is detached; the markers stay stored, and refreshMarker keeps
        // rebuilding the detached overlay.
        if (mapView.getDynamicOverlays().indexOf(markerOverlay) >= 0) {
            mapView.getDynamicOverlays().remove(markerOverlay);
        }
        mapView.invalidate();
    }

    /**
     * make all markers visible
     */
    public void makeAllMarkerVisible() {
        // The check stops the overlay from being added twice, which would draw each marker twice.
        if (mapView.getDynamicOverlays().indexOf(markerOverlay) < 0) {
            mapView.getDynamicOverlays().add(markerOverlay);
        }
        mapView.invalidate();
    }

    /**
     * refresh all markers
     */
    public void refreshMarker() {
        List<OverlayItem> overlayItems = markerOverlay.getOverlayItems();
        // Rebuilt from scratch because only the markers on the floor browsed at this moment belong
        // in the overlay.
        overlayItems.clear();
        String currentFloor = mapView.getCurrentBrowseFloorName();
        for (MarkerManager.LocationRegionMarker lrm : markers) {
            if (lrm.isOnFloor(currentFloor)) {
                overlayItems.add(lrm.marker);
            }
        }
        mapView.invalidate();
    }

    /**
     * set callback function for marker clicked
     *
     * @param clickCallback OnPinMarkerClickCallback
     */
    public void setOnPinMarkerClickCallback(OnPinMarkerClickCallback clickCallback) {
        this.clickCallback = clickCallback;
    }

    /**
     * set callback function for set marker
     *
     * @param drawable         drawable for this set marker
     * @param generateCallback OnPinMarkerGenerateCallback
     */
    public void setOnPinMarkerGenerateCallback(Drawable drawable, OnPinMarkerGenerateCallback generateCallback) {
        // The drawable and callback are kept for the generateMarkerAt call that consumes this
        // mode.
        this.generateMode = true;
        this.generateCallback = generateCallback;
        this.markerDrawable = drawable;
    }
}

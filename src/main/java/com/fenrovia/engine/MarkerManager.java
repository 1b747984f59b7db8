package com.fenrovia.engine;

import android.graphics.drawable.Drawable;

import com.fenrovia.engine.core.model.GeoPoint;
import com.fenrovia.engine.overlay.ListOverlay;
import com.fenrovia.engine.overlay.Marker;
import com.fenrovia.engine.overlay.OverlayItem;

import java.util.ArrayList;
import java.util.List;

/**
 * This is used to manage markers on LocationRegions
 * 
 * markers will belong to Floors according to {@link LocationRegion#getFloorName()} ,
 * the markers will only display when the Floor they belong to is currently selected.
 *
 */
public class MarkerManager {
	/**
	 * Contains references to a marker and the {@link LocationRegion} that will be marked.
	 *
	 */
	public static class LocationRegionMarker {
		public final LocationRegion locationRegion;
		public Marker marker;

		LocationRegionMarker(LocationRegion locationRegion, Marker marker) {
			this.locationRegion = locationRegion;
			this.marker = marker;
		}

		/**
		 * A region without a floor name is on no floor.
		 */
		boolean isOnFloor(String floorName) {
			return locationRegion.getFloorName() != null && locationRegion.getFloorName().equals(floorName);
		}
	}

	private List<LocationRegionMarker> locationRegionMarkers = new ArrayList<LocationRegionMarker>();

	ListOverlay markerOverlay = new ListOverlay();
	final SAILSMapView mapView;
	MarkerManager(SAILSMapView mapView) {
		this.mapView = mapView;
		mapView.getDynamicOverlays().add(markerOverlay);
		
	}

	void refreshFloorMarkers() {
		List<OverlayItem> overlayItems = markerOverlay.getOverlayItems();

		// The overlay is rebuilt from scratch on every refresh; if no floor is being browsed, it
		// is left empty and the view is not invalidated.
		overlayItems.clear();
		String floorName = mapView.getCurrentBrowseFloorName();
		if (floorName != null) {
			for (LocationRegionMarker locationRegionMarker : locationRegionMarkers) {
				if (locationRegionMarker.isOnFloor(floorName)) {
					overlayItems.add(locationRegionMarker.marker);
				}
			}
			mapView.invalidate();
		}
	}
	
	/**
	 * remove all markers.
	 */
	public void clear() {
		locationRegionMarkers.clear();
		markerOverlay.getOverlayItems().clear();
		mapView.invalidate();
	}

	/**
	 * @param pX relative X coordinate to {@link MarkerManager#mapView}
	 * @param pY relative Y coordinate to {@link MarkerManager#mapView}
	 * @return a {@link List} of {@link LocationRegion}s containing the X,Y coordinate 
	 */
	public List<LocationRegion> getLocationRegionByMarkerXY(int pX, int pY) {

		// isInMarker is given coordinates relative to the view center, so a tap at (pX, pY) is
		// shifted by half the view width and height; e.g. a tap at (300, 500) on a 600x1000 view
		// becomes (0, 0).
		int x = pX - mapView.getWidth() / 2;
		int y = pY - mapView.getHeight() / 2;


		List<LocationRegion> result = new ArrayList<LocationRegion>();

		for (LocationRegionMarker locationRegionMarker : locationRegionMarkers) {
			// As in refreshFloorMarkers, only regions on the browsed floor are matched.
			if (!locationRegionMarker.isOnFloor(mapView.getCurrentBrowseFloorName())) {
				continue ;
			} 
			if (locationRegionMarker.marker.isInMarker(x, y)) {
				if (null != locationRegionMarker.locationRegion) {
					result.add(locationRegionMarker.locationRegion);
				}
			} 
		}
		return result;
	}

	/**
	 * make markers appears invisible.
	 */
	public void makeAllMarkerInvisible() {
		// The indexOf guard keeps the overlay from being added twice or removed when absent; the
		// markers themselves stay in the list.
		if (mapView.getDynamicOverlays().indexOf(markerOverlay) >= 0) {
			mapView.getDynamicOverlays().remove(markerOverlay);
		}
		mapView.invalidate();
	}

	/**
	 * make markers appears visible.
	 */
	public void makeAllMarkerVisible() {
		if (mapView.getDynamicOverlays().indexOf(markerOverlay) < 0) {
			mapView.getDynamicOverlays().add(markerOverlay);
		}
		mapView.invalidate();
	}

	/**
	 * set/create a marker to display at the center of the region.<br/>
	 * The marker is only visible on the {@link LocationRegion#getFloorName()} 
	 * that is currently selected 
	 * @param locationRegion the {@link LocationRegion} to place the marker at the center of.
	 * @param drawable the graphic to represent the marker
	 */
	public void setLocationRegionMarker(LocationRegion locationRegion,
			Drawable drawable) {

		if (locationRegion == null || drawable == null) {
			return;
		}
		boolean found = false;

		Marker marker = new Marker(
				new GeoPoint(
						locationRegion.getCenterLatitude(),
						locationRegion.getCenterLongitude()), 
						drawable);

		for (LocationRegionMarker locationRegionMarker : locationRegionMarkers) {
			// Regions are matched by identity, not equals, so an equal but distinct LocationRegion
			// gets its own entry and a second marker.
			if (locationRegionMarker.locationRegion == locationRegion) {
				// Replacing the marker in place keeps the region's position in the list, so
				// overlay order stays the same after an update.
				locationRegionMarker.marker = marker;
				found = true;
				break;
			}
		}

		if (!found) {
			locationRegionMarkers.add(new LocationRegionMarker(locationRegion,
					marker));
		}
		// Refreshing here makes a new or replaced marker show at once if its floor is the one
		// being browsed.
		refreshFloorMarkers();
	}

}

package com.fenrovia.engine;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.util.AttributeSet;

import com.fenrovia.engine.core.model.GeoPoint;
import com.fenrovia.engine.overlay.ListOverlay;
import com.fenrovia.engine.overlay.OrientationMarker;
import com.fenrovia.engine.overlay.ScreenDensity;
import com.fenrovia.engine.patterns.IconPatterns;

import java.io.File;

/**
 * The map widget: shows a floor of the building loaded by a {@link SAILS} engine, with its
 * region and pin markers and the location marker.
 */
public class SAILSMapView extends MREMapView {
	public static final int LOCATION_CENTER_LOCK = 1;
	public static final int FOLLOW_PHONE_HEADING = 2;

	SAILS sails;
	private String currentBrowseFloorName;
	private int mode;
	private final MarkerManager markerManager;
	private final PinMarkerManager pinMarkerManager;
	private PathRoutingManager pathRoutingManager;
	final ListOverlay locationOverlay = new ListOverlay();
	/**
	 * The marker is decoded from location.png, the resource beside IconPatterns.
	 */
	private final OrientationMarker locationMarker = new OrientationMarker(null,
			BitmapFactory.decodeStream(IconPatterns.class.getResourceAsStream("location.png")));

	public SAILSMapView(Context context, AttributeSet attrs) {
		super(context, attrs);
		// Static, so each new map view sets the density for all of them.
		ScreenDensity.density = getResources().getDisplayMetrics().density;
		markerManager = new MarkerManager(this);
		pinMarkerManager = new PinMarkerManager(this);
		getDynamicOverlays().add(locationOverlay);
	}

	/**
	 * Shows the engine's building and, while it locates, the location.
	 */
	public void setSAILSEngine(SAILS sails) {
		this.sails = sails;
		pathRoutingManager = new PathRoutingManager(this);
		// From now on every location change calls showLocation.
		sails.mapView = this;
	}

	/**
	 * Puts the location marker, turned to the phone's heading, on the location when its floor is
	 * shown or GPS gives it; with LOCATION_CENTER_LOCK moves the map to it, with
	 * FOLLOW_PHONE_HEADING turns the map so that the heading is up.
	 */
	void showLocation() {
		GeoPoint location = new GeoPoint(sails.getLatitude(), sails.getLongitude());
		float heading = (float) sails.locationManager.getHeading();
		locationMarker.setGeoPoint(location);
		locationMarker.setRotation(heading);
		// The marker is removed on every refresh and added back only when it should show, so it
		// disappears without a fix or when another floor is shown.
		locationOverlay.getOverlayItems().clear();
		if (sails.isLocationFix() && (isInLocationFloor() || sails.isUseGPS())) {
			locationOverlay.getOverlayItems().add(locationMarker);
			if (isCenterLock()) {
				setAnimationMoveMapTo(location);
			}
			if ((mode & FOLLOW_PHONE_HEADING) != 0) {
				// The map turns opposite to the heading: with a heading of 90, it rotates by -90
				// so that the heading points up.
				setAnimatingToRotationAngle(-heading);
			}
		}
		// The map is redrawn even with no marker, so a removed marker disappears.
		redraw();
	}

	/**
	 * Shows a floor of the loaded building, drawn with the render theme rendertheme.xml of its
	 * folder if there is one.
	 *
	 * @param floorName the floor's name in floorlist.xml
	 * @return false if the building has no such floor or it has no map
	 */
	public boolean loadFloorMap(String floorName) {
		for (MapDataBase floor : sails.locationManager.buildingDataBase.floorDataBases) {
			// Floors without a map are skipped. The first floor with the name wins.
			if (floor.directoryName.equals(floorName) && floor.vectorMapFile != null) {
				File theme = new File(floor.vectorMapFile.getParentFile(), "rendertheme.xml");
				// Without a rendertheme.xml file, null is passed as the theme.
				setMapAndRenderFile(floor.vectorMapFile, theme.exists() ? theme : null);
				currentBrowseFloorName = floorName;
				markerManager.refreshFloorMarkers();
				pinMarkerManager.refreshMarker();
				return true;
			}
		}
		return false;
	}

	public String getCurrentBrowseFloorName() {
		return currentBrowseFloorName;
	}

	public MarkerManager getMarkerManager() {
		return markerManager;
	}

	public PinMarkerManager getPinMarkerManager() {
		return pinMarkerManager;
	}

	/**
	 * @return the routing of the engine set by {@link #setSAILSEngine(SAILS)}
	 */
	public PathRoutingManager getPathRoutingManager() {
		return pathRoutingManager;
	}

	public int getMode() {
		return mode;
	}

	public void setMode(int mode) {
		this.mode = mode;
	}

	public boolean isCenterLock() {
		return (mode & LOCATION_CENTER_LOCK) != 0;
	}

	public boolean isInLocationFloor() {
		// With no current floor, getFloor is null and nothing matches.
		return currentBrowseFloorName != null && currentBrowseFloorName.equals(sails.getFloor());
	}

	public void loadCurrentLocationFloorMap() {
		// With no current floor, the name is null, matches no floor, and nothing loads.
		loadFloorMap(sails.getFloor());
	}

	/**
	 * Fits the shown floor into the view once it first has a size.
	 */
	@Override
	protected synchronized void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		// An old size of 0x0 marks the first layout, so later resizes keep the user's view.
		if (oldw == 0 && oldh == 0) {
			autoSetMapZoomAndView();
		}
	}

	@Override
	protected void onSingleTap(int x, int y) {
		// sails is null until setSAILSEngine is called.
		pinMarkerManager.generateMarkerAt(x, y, sails);
	}

	/**
	 * Taps in screen pixels, the frame markers are hit-tested in.
	 */
	@Override
	protected void onScreenTap(int x, int y) {
		// Taps are hit-tested against pin markers only, and the first marker hit is taken.
		MarkerManager.LocationRegionMarker marker = pinMarkerManager.findMarkerAt(x, y);
		if (marker != null && pinMarkerManager.clickCallback != null) {
			pinMarkerManager.clickCallback.OnClick(marker);
		}
	}
}

/*
 * Converts between geographic coordinates and the pixels of the map view, reading the view's
 * current centre, zoom level and size on every call instead of caching them. toPixels and
 * fromPixels undo each other: the first offsets a point's Mercator pixel from the centre's
 * Mercator pixel and adds half the view size, and the second reverses those steps. toPoint gives
 * absolute Mercator pixels at a chosen zoom, and the span methods measure the current bounding
 * box.
 */
package com.fenrovia.engine;

import android.graphics.Point;

import com.fenrovia.engine.core.model.BoundingBox;
import com.fenrovia.engine.core.model.GeoPoint;
import com.fenrovia.engine.core.model.MapPosition;
import com.fenrovia.engine.core.util.MercatorProjection;

/**
 * Converts between coordinates and the map pixels of a MapView: pixels at its zoom level, with
 * the origin at the top left of the view and the map centre at the view centre.
 */
class MapViewProjection implements Projection {
	private final MapView mapView;

	MapViewProjection(MapView mapView) {
		this.mapView = mapView;
	}

	@Override
	public Point toPixels(GeoPoint in, Point reuse) {
		MapPosition mapPosition = mapView.getMapViewPosition().getMapPosition();
		Point out = reuse == null ? new Point() : reuse;
		// The offset is rounded before half the width is added, and half the width uses integer
		// division. For a point 30.4 px east of the centre in an 801 px wide view, x = 30 + 400 =
		// 430.
		out.x = (int) Math.round(MercatorProjection.longitudeToPixelX(in.longitude, mapPosition.zoomLevel)
				- MercatorProjection.longitudeToPixelX(mapPosition.geoPoint.longitude, mapPosition.zoomLevel))
				+ mapView.getWidth() / 2;
		out.y = (int) Math.round(MercatorProjection.latitudeToPixelY(in.latitude, mapPosition.zoomLevel)
				- MercatorProjection.latitudeToPixelY(mapPosition.geoPoint.latitude, mapPosition.zoomLevel))
				+ mapView.getHeight() / 2;
		return out;
	}

	@Override
	public Point toPoint(GeoPoint in, Point out, byte zoom) {
		Point point = out == null ? new Point() : out;
		// These are absolute world pixels at the given zoom, not relative to the view, and the
		// cast truncates rather than rounds.
		point.x = (int) MercatorProjection.longitudeToPixelX(in.longitude, zoom);
		point.y = (int) MercatorProjection.latitudeToPixelY(in.latitude, zoom);
		return point;
	}

	@Override
	public GeoPoint fromPixels(int x, int y) {
		MapPosition mapPosition = mapView.getMapViewPosition().getMapPosition();
		double pixelX = MercatorProjection.longitudeToPixelX(mapPosition.geoPoint.longitude, mapPosition.zoomLevel)
				+ x - mapView.getWidth() / 2;
		double pixelY = MercatorProjection.latitudeToPixelY(mapPosition.geoPoint.latitude, mapPosition.zoomLevel)
				+ y - mapView.getHeight() / 2;
		return new GeoPoint(MercatorProjection.pixelYToLatitude(pixelY, mapPosition.zoomLevel),
				MercatorProjection.pixelXToLongitude(pixelX, mapPosition.zoomLevel));
	}

	@Override
	public float metersToPixels(float meters, byte zoom) {
		double latitude = mapView.getMapViewPosition().getCenter().latitude;
		// Ground resolution is metres per pixel at the view centre's latitude, used for the whole
		// distance. At 0.5 m per pixel, 10 m gives 20 px.
		return (float) (meters / MercatorProjection.calculateGroundResolution(latitude, zoom));
	}

	@Override
	public double getLongitudeSpan() {
		BoundingBox boundingBox = mapView.getMapViewPosition().getBoundingBox();
		return boundingBox.maxLongitude - boundingBox.minLongitude;
	}

	@Override
	public double getLatitudeSpan() {
		BoundingBox boundingBox = mapView.getMapViewPosition().getBoundingBox();
		return boundingBox.maxLatitude - boundingBox.minLatitude;
	}
}

/*
 * Holds the map's center and zoom level behind the object's lock and turns each change into an
 * overlay transform on the owning MapView. Center changes go through applyCenter, which shifts the
 * overlays by the pixel distance between the old and new center. Zoom changes go through
 * setZoomInternal, whose returned factor scales the overlays around the view center. The public
 * setters then ask the view to redraw or refresh its overlays outside the lock, and the
 * getBoundingBox overloads convert the center to Mercator pixels, add half the view size and
 * convert the clamped corners back.
 */
package com.fenrovia.engine;

import android.graphics.Point;

import com.fenrovia.engine.core.model.BoundingBox;
import com.fenrovia.engine.core.model.GeoPoint;
import com.fenrovia.engine.core.model.MapPosition;
import com.fenrovia.engine.core.util.MercatorProjection;
import com.fenrovia.engine.overlay.ScreenDensity;

public class MapViewPosition {

	private final MapView mapView;
	private double latitude;
	private double longitude;
	private byte zoomLevel;

	/**
	 * Limits zoom to between the zoom controls' minimum and the view's maximum; the minimum is
	 * applied last, so it wins if it exceeds the maximum.
	 */
	private byte clampZoom(byte zoomLevel) {
		byte controlZoomLevelMin = mapView.getMapZoomControls()
				.getZoomLevelMin();
		return (byte) Math.max(
				Math.min(zoomLevel, mapView.getZoomLevelMax()),
				controlZoomLevelMin);
	}

	MapViewPosition(MapView mapView) {
		this.mapView = mapView;
		this.latitude = 0;
		this.longitude = 0;
		this.zoomLevel = 0;
	}

	/**
	 * Reads the old position before the fields change, so both points are projected at the same
	 * zoom. The overlays then move by old minus new, so a center 10 px further east gives an x
	 * shift of -10.
	 */
	private void applyCenter(GeoPoint center) {
		MapPosition mapPosition = getMapPosition();
		synchronized (this) {
			this.latitude = center.latitude;
			this.longitude = center.longitude;
		}
		Projection projection = this.mapView.getProjection();
		Point oldPoint = projection.toPoint(mapPosition.geoPoint, null,
				mapPosition.zoomLevel);
		Point newPoint = projection.toPoint(this.getCenter(), null,
				mapPosition.zoomLevel);

		this.mapView.getOverlayController().postTranslate(
				oldPoint.x - newPoint.x, oldPoint.y - newPoint.y);
	}

	/**
	 * Relative zoom step; setZoomInternal clamps the result.
	 */
	private synchronized float zoomBy(byte zoomLevelDiff) {
		return this.setZoomInternal((byte) (this.zoomLevel + zoomLevelDiff));
	}

	/**
	 * Scales the overlays around the view center by the factor from setZoomInternal, which is 1
	 * when the clamped level is unchanged.
	 */
	private void scaleToZoom(byte zoomLevel) {
		float z = setZoomInternal(zoomLevel);

		int pivotX = mapView.getWidth() / 2;
		int pivotY = mapView.getHeight() / 2;

		this.mapView.getOverlayController().postScale(z, z, pivotX, pivotY);
	}

	/**
	 * Returns 2^(new - old): 12 to 14 gives 4.0 and 12 to 11 gives 0.5. The zoom controls are
	 * notified only of actual changes.
	 */
	private synchronized float setZoomInternal(byte zoomLevel) {
		byte currentZoomLevel = this.zoomLevel;

		zoomLevel = this.clampZoom(zoomLevel);
		if (zoomLevel == currentZoomLevel)
			return 1;
		this.zoomLevel = zoomLevel;
		this.mapView.getMapZoomControls().onZoomLevelChange(zoomLevel);
		return (float) Math.pow(2.0, (zoomLevel - currentZoomLevel));
	}

	/**
	 * @return the visible area that is displayed in this MapView.
	 */
	public synchronized BoundingBox getBoundingBox() {
		// Works in Mercator pixels at the current zoom: center plus or minus half the view size,
		// clamped to 0..mapSize, then converted back.
		double pixelX = MercatorProjection.longitudeToPixelX(
				this.longitude, this.zoomLevel);
		double pixelY = MercatorProjection.latitudeToPixelY(this.latitude,
				this.zoomLevel);
		int halfWidth = this.mapView.getWidth() / 2;
		int halfHeight = this.mapView.getHeight() / 2;
		long mapSize = MercatorProjection.getMapSize(this.zoomLevel);

		double longitudeLeft = Math.max(0, pixelX - halfWidth);
		double latitudeTop = Math.max(0, pixelY - halfHeight);

		double longitudeRight = Math.min(mapSize, pixelX + halfWidth);
		// The bottom latitude comes from the larger pixel y, since pixel y grows toward the south.
		double latitudeBottom = MercatorProjection.pixelYToLatitude(
				Math.min(mapSize, pixelY + halfHeight), this.zoomLevel);

		latitudeTop = MercatorProjection.pixelYToLatitude(latitudeTop,
				this.zoomLevel);
		longitudeLeft = MercatorProjection.pixelXToLongitude(longitudeLeft,
				this.zoomLevel);
		longitudeRight = MercatorProjection.pixelXToLongitude(longitudeRight,
				this.zoomLevel);

		return new BoundingBox(latitudeBottom, longitudeLeft, latitudeTop,
				longitudeRight);
	}

	/**
	 * Calculates the area around the current center at the given zoom level,
	 * with the half screen size divided by the screen density.
	 * 
	 * @return the bounding box of that area
	 */
	public synchronized BoundingBox getBoundingBox(byte zoomLevel) {
		// longitude in pixels
		double pixelX = MercatorProjection.longitudeToPixelX(
				this.longitude, zoomLevel);
		// the latitude in pixels
		double pixelY = MercatorProjection.latitudeToPixelY(this.latitude,
				zoomLevel);
		// half of the screen width
		int halfWidth = this.mapView.getWidth() / 2;
		// half the height of the screen
		int halfHeight = this.mapView.getHeight() / 2;
		// map size at this zoom level
		long mapSize = MercatorProjection.getMapSize(zoomLevel);

		// Dividing by density shrinks the box: an 800 px wide view at density 2 spans 200 px on
		// each side of the center instead of 400.
		double longitudeLeft = Math.max(0, pixelX
				- (double) halfWidth / ScreenDensity.density);
		double latitudeTop = Math.max(0, pixelY
				- (double) halfHeight / ScreenDensity.density);

		double longitudeRight = Math.min(mapSize, pixelX + (double) halfWidth
				/ ScreenDensity.density);
		double latitudeBottom = MercatorProjection.pixelYToLatitude(
				Math.min(mapSize, pixelY + (double) halfHeight
						/ ScreenDensity.density), zoomLevel);

		latitudeTop = MercatorProjection.pixelYToLatitude(latitudeTop, zoomLevel);
		longitudeLeft = MercatorProjection.pixelXToLongitude(longitudeLeft,
				zoomLevel);
		longitudeRight = MercatorProjection.pixelXToLongitude(longitudeRight,
				zoomLevel);

		return new BoundingBox(latitudeBottom, longitudeLeft, latitudeTop,
				longitudeRight);
	}

	public synchronized BoundingBox getBoundingBox(double latitude,
			double longitude, byte zoomLevel) {
		// Same as the zoom-only overload, but centered on the given point instead of the current
		// center.
		double pixelX = MercatorProjection.longitudeToPixelX(longitude,
				zoomLevel);
		double pixelY = MercatorProjection.latitudeToPixelY(latitude,
				zoomLevel);
		int halfWidth = this.mapView.getWidth() / 2;
		int halfHeight = this.mapView.getHeight() / 2;
		long mapSize = MercatorProjection.getMapSize(zoomLevel);

		double longitudeLeft = Math.max(0, pixelX
				- (double) halfWidth / ScreenDensity.density);
		double latitudeTop = Math.max(0, pixelY
				- (double) halfHeight / ScreenDensity.density);

		double longitudeRight = Math.min(mapSize, pixelX + (double) halfWidth
				/ ScreenDensity.density);
		double latitudeBottom = MercatorProjection.pixelYToLatitude(
				Math.min(mapSize, pixelY + (double) halfHeight
						/ ScreenDensity.density), zoomLevel);

		latitudeTop = MercatorProjection.pixelYToLatitude(latitudeTop, zoomLevel);
		longitudeLeft = MercatorProjection.pixelXToLongitude(longitudeLeft,
				zoomLevel);
		longitudeRight = MercatorProjection.pixelXToLongitude(longitudeRight,
				zoomLevel);

		return new BoundingBox(latitudeBottom, longitudeLeft, latitudeTop,
				longitudeRight);
	}

	/**
	 * @return the current center of the map.
	 */
	public synchronized GeoPoint getCenter() {
		// Builds a new GeoPoint on each call, so the caller gets a snapshot taken under the lock.
		return new GeoPoint(this.latitude, this.longitude);
	}

	public synchronized MapPosition getMapPosition() {
		return new MapPosition(getCenter(), this.zoomLevel);
	}

	public synchronized byte getZoomLevel() {
		return this.zoomLevel;
	}

	/**
	 * Subtracts the drag offsets from the center's pixel position, so a positive difX moves the
	 * center toward smaller pixel x, to the west.
	 */
	public void moveCenter(float difX, float difY) {
		synchronized (this) {
			double newLongitude = MercatorProjection.longitudeToPixelX(
					this.longitude, this.zoomLevel)
					- difX;
			double newLatitude = MercatorProjection.latitudeToPixelY(
					this.latitude, this.zoomLevel) - difY;
			long mapSize = MercatorProjection.getMapSize(this.zoomLevel);
			// Clamping keeps the center on the map at this zoom.
			newLongitude = Math.min(Math.max(0, newLongitude), mapSize);
			newLatitude = Math.min(Math.max(0, newLatitude), mapSize);

			newLatitude = MercatorProjection.pixelYToLatitude(newLatitude,
					this.zoomLevel);
			newLongitude = MercatorProjection.pixelXToLongitude(newLongitude,
					this.zoomLevel);
			this.applyCenter(new GeoPoint(newLatitude, newLongitude));
		}
		// The redraw happens after the lock is released.
		this.mapView.redraw();
	}

	/**
	 * Sets the center of the map to the given point.
	 * 
	 * @param geoPoint
	 *            the new center point of the map.
	 */
	public void setCenter(GeoPoint geoPoint) {
		// Unlike moveCenter, the given point is used without clamping.
		this.applyCenter(geoPoint);
		this.mapView.redraw();
	}

	/**
	 * Sets the center and zoom level of the map in one step.
	 * 
	 * @param mapPosition
	 *            the map position that should be set.
	 */
	public void setMapPosition(MapPosition mapPosition) {
		// Sets the center first, so its translation is computed at the old zoom before the scale
		// is applied.
		synchronized (this) {
			this.applyCenter(mapPosition.geoPoint);
			this.scaleToZoom(mapPosition.zoomLevel);
		}
		this.mapView.refreshOverlays();
	}

	/**
	 * Scales the overlays only; zoomLevel and the center stay unchanged.
	 */
	public void setMapScale(float f) {
		synchronized (this) {
			int pivotX = mapView.getWidth() / 2;
			int pivotY = mapView.getHeight() / 2;

			this.mapView.getOverlayController().postScale(f, f, pivotX, pivotY);
		}
		this.mapView.redraw();
	}

	/**
	 * Sets the zoom level of the map.
	 * 
	 * @param zoomLevel
	 *            the new zoom level that should be set.
	 */
	public void setZoomLevel(byte zoomLevel) {
		this.scaleToZoom(zoomLevel);
		this.mapView.refreshOverlays();
	}

	/**
	 * Applies a relative zoom step and scales the overlays around the view center.
	 */
	public void zoom(byte zoomLevelDiff, float focusx) {
		float z = this.zoomBy(zoomLevelDiff);
		int pivotX = mapView.getWidth() / 2;
		int pivotY = mapView.getHeight() / 2;
		this.mapView.getOverlayController().postScale(z, z, pivotX, pivotY);
		this.mapView.refreshOverlays();
	}

	/**
	 * Zooms in on the map.
	 */
	public void zoomIn() {
		this.zoom((byte) 1, 1);
	}

	/**
	 * Zooms out on the map.
	 */
	public void zoomOut() {
		this.zoom((byte) -1, 1);
	}

}

/*
 * Holds an ordered list of GeoPoints and turns it into an android Path in screen pixels. Each
 * point is projected with Mercator at the zoom, made relative to topLeftPoint, offset from the
 * pivot (dx, dy), scaled by density and rotated by minus rotationAngle. isClosed compares the
 * first and last point.
 */
package com.fenrovia.engine.overlay;

import android.graphics.Path;

import com.fenrovia.engine.core.model.GeoPoint;
import com.fenrovia.engine.core.model.Point;
import com.fenrovia.engine.core.util.MercatorProjection;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

public class PolygonalChain {
	private final List<GeoPoint> points;

	public PolygonalChain(Collection<GeoPoint> geoPoints) {
		if (geoPoints == null) {
			this.points = Collections.synchronizedList(new ArrayList<GeoPoint>());
		} else {
			this.points = Collections.synchronizedList(new ArrayList<GeoPoint>(geoPoints));
		}
	}

	protected Path toPath(byte zoomLevel, Point topLeftPoint, boolean close, int dx, int dy, float rotationAngle) {
		synchronized (points) {
			int pointsSize = points.size();
			// Under two points there is no segment; callers treat null as nothing to draw.
			if (pointsSize < 2) {
				return null;
			}

			Path result = new Path();

			for (int i = 0; i < pointsSize; ++i) {

				GeoPoint geoPoint = points.get(i);
				double latitude = geoPoint.latitude;
				float x = (float) (MercatorProjection.longitudeToPixelX(geoPoint.longitude, zoomLevel) - topLeftPoint.x);
				float y = (float) (MercatorProjection.latitudeToPixelY(
						latitude, zoomLevel) - topLeftPoint.y);

				// rotate the scaled offset from (dx, dy) by the rotation angle
				double offsetX = (x - dx) * ScreenDensity.density;
				double offsetY = (y - dy) * ScreenDensity.density;
				// Example: rotationAngle 90 and offset (10, 0) give (0, 10), so the point ends at
				// (dx, dy + 10).
				double rotatedX = Math.cos(-rotationAngle / 180.0 * Math.PI) * offsetX
						+ Math.sin(-rotationAngle / 180.0 * Math.PI) * offsetY;
				double rotatedY = offsetY * Math.cos(-rotationAngle / 180.0 * Math.PI)
						- offsetX * Math.sin(-rotationAngle / 180.0 * Math.PI);
				// Coordinates are truncated to whole pixels.
				x = (int) (dx + rotatedX);
				y = (int) (rotatedY + dy);
				if (i == 0) {
					result.moveTo(x, y);
				} else {
					result.lineTo(x, y);
				}
			}

			// A chain whose first and last points are equal already ends where it starts, so no
			// extra closing segment is added.
			if (close && !isClosed()) {
				result.close();
			}
			return result;
		}
	}

	/**
	 * Returns the live list; callers must hold its lock while iterating, as with any
	 * synchronizedList.
	 */
	public List<GeoPoint> getGeoPoints() {
		synchronized (points) {
			return this.points;
		}
	}

	/**
	 * Convenience method to check for a closed chain.
	 * 
	 * @return true if the first and last GeoPoint of this chain are the same, false otherwise.
	 */
	public boolean isClosed() {
		synchronized (this.points) {
			int pointsSize = this.points.size();
			if (pointsSize < 2) {
				return false;
			}
			return this.points.get(0).equals(this.points.get(pointsSize - 1));
		}
	}
}

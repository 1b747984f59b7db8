/*
 * Draws one straight segment between two GeoPoints. Each end is projected with Mercator at the
 * zoom, made relative to topLeftPoint, then placed on screen by projectToScreen around the pivot
 * (dx, dy). All methods lock the same monitor, so draw sees a settled pair of ends and paint.
 */
package com.fenrovia.engine.overlay;

import android.graphics.Canvas;
import android.graphics.Paint;

import com.fenrovia.engine.core.model.BoundingBox;
import com.fenrovia.engine.core.model.GeoPoint;
import com.fenrovia.engine.core.model.Point;
import com.fenrovia.engine.core.util.MercatorProjection;

public class SingleLine implements OverlayItem {
	private GeoPoint start,end;
	private Paint paintStroke;
	
	/**
	 * Offsets a point from the pivot, scales it by density, rotates it by rotationAngle and
	 * truncates to int; at angle 0 the point (110, 50) with pivot (100, 50) and density 2 becomes
	 * (120, 50).
	 */
	protected int[] projectToScreen(float x, float y, int dx,int dy, float rotationAngle){
		double offsetX = (x - dx) * ScreenDensity.density;
		double offsetY = (y - dy) * ScreenDensity.density;
		double rotatedX = Math.cos(rotationAngle / 180.0 * Math.PI) * offsetX
				+ Math.sin(-rotationAngle / 180.0 * Math.PI) * offsetY;
		double rotatedY = offsetY * Math.cos(rotationAngle / 180.0 * Math.PI)
				- offsetX * Math.sin(-rotationAngle / 180.0 * Math.PI);
		return new int[]{(int)(dx + rotatedX),(int)(rotatedY + dy)};
	}
	public SingleLine(GeoPoint start,GeoPoint end,Paint paintStroke){
		this.start=start;
		this.end=end;
		this.paintStroke=paintStroke;
	}

	@Override
	public synchronized boolean draw(BoundingBox boundingBox, byte zoomLevel, Canvas canvas, Point topLeftPoint,
			int dx, int dy, float rotationAngle) {
		// A missing end or paint skips drawing and returns false.
		if (this.start == null || this.end==null || this.paintStroke == null) {
			return false;
		}
		
		double latitude = this.start.latitude;
		float x = (float) (MercatorProjection.longitudeToPixelX(this.start.longitude, zoomLevel) - topLeftPoint.x);
		float y = (float) (MercatorProjection.latitudeToPixelY(
				latitude, zoomLevel) - topLeftPoint.y);
		int[] startPx = projectToScreen(x, y, dx, dy, rotationAngle);

		latitude = this.end.latitude;
		x = (float) (MercatorProjection.longitudeToPixelX(this.end.longitude, zoomLevel) - topLeftPoint.x);
		y = (float) (MercatorProjection.latitudeToPixelY(
				latitude, zoomLevel) - topLeftPoint.y);
		
		int[] endPx = projectToScreen(x, y, dx, dy, rotationAngle);
		
		canvas.drawLine(startPx[0], startPx[1], endPx[0], endPx[1], paintStroke);
		return true;
	}

	/**
	 * @return the color and style for the line (might be null).
	 */
	public synchronized Paint getPaintStroke() {
		return this.paintStroke;
	}

	/**
	 * @return the end point of this line.
	 */
	public synchronized GeoPoint getEnd() {
		return this.end;
	}
	public synchronized GeoPoint getStart() {
		return this.start;
	}

	/**
	 * @param paintStroke
	 *            the new stroke Paint (may be null).
	 */
	public synchronized void setPaintStroke(Paint paintStroke) {
		this.paintStroke = paintStroke;
	}

	/**
	 * @param start
	 *            the new start point (may be null).
	 * @param end
	 *            the new end point (may be null).
	 */
	public synchronized void setStartEnd(GeoPoint start,GeoPoint end) {
		// Both ends change under one lock, so draw never sees one new and one old end.
		this.start = start;
		this.end = end;
	}
}

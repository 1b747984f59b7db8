package com.fenrovia.engine.overlay;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;

import com.fenrovia.engine.core.model.BoundingBox;
import com.fenrovia.engine.core.model.Point;

/**
 * Draws the chain as an open path. Returns false without a chain or paint, or with fewer than two
 * points.
 */
public class Polyline implements OverlayItem {
	private PolygonalChain polygonalChain;
	private Paint paintStroke;

	public Polyline(PolygonalChain polygonalChain, Paint paintStroke) {
		this.polygonalChain = polygonalChain;
		this.paintStroke = paintStroke;
	}

	@Override
	public synchronized boolean draw(BoundingBox boundingBox, byte zoomLevel, Canvas canvas, Point topLeftPoint,
			int dx, int dy, float rotationAngle) {
		if (this.polygonalChain == null || this.paintStroke == null) {
			return false;
		}

		// false leaves the path open, so the last point is not joined back to the first.
		Path path = this.polygonalChain.toPath(zoomLevel, topLeftPoint, false, dx, dy, rotationAngle);
		if (path == null) {
			return false;
		}

		canvas.drawPath(path, this.paintStroke);
		return true;
	}

	/**
	 * @return the color and style for the line (might be null).
	 */
	public synchronized Paint getPaintStroke() {
		return this.paintStroke;
	}

	/**
	 * @return the PolygonalChain of the this polyline.
	 */
	public synchronized PolygonalChain getPolygonalChain() {
		return this.polygonalChain;
	}

	/**
	 * @param paintStroke
	 *            the new stroke Paint (may be null).
	 */
	public synchronized void setPaintStroke(Paint paintStroke) {
		this.paintStroke = paintStroke;
	}

	/**
	 * @param polygonalChain
	 *            the new PolygonalChain (may be null).
	 */
	public synchronized void setPolygonalChain(PolygonalChain polygonalChain) {
		this.polygonalChain = polygonalChain;
	}
}

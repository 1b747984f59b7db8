package com.fenrovia.engine.overlay;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;

import com.fenrovia.engine.core.model.BoundingBox;
import com.fenrovia.engine.core.model.Point;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

/**
 * All chains go into one even-odd path, so a chain inside another cuts a hole.
 */
public class Polygon implements OverlayItem {
	private Paint paintFill;
	private Paint paintStroke;
	private final List<PolygonalChain> chains;

	public Polygon(Collection<PolygonalChain> polygonalChains, Paint paintFill, Paint paintStroke) {
		if (polygonalChains == null) {
			this.chains = Collections.synchronizedList(new ArrayList<PolygonalChain>());
		} else {
			// The given collection is copied; later changes to it do not reach the polygon.
			this.chains = Collections.synchronizedList(new ArrayList<PolygonalChain>(polygonalChains));
		}
		this.paintFill = paintFill;
		this.paintStroke = paintStroke;
	}

	@Override
	public synchronized boolean draw(BoundingBox boundingBox, byte zoomLevel, Canvas canvas, Point topLeftPoint, int dx, int dy, float rotationAngle) {
		synchronized (chains) {
			// Returns false with no chains or with neither paint set.
			if (chains.isEmpty() || (this.paintStroke == null && this.paintFill == null)) {
				return false;
			}

			Path path = new Path();
			path.setFillType(Path.FillType.EVEN_ODD);
			for (int i = 0; i < chains.size(); i++) {
				// Chains with fewer than two points give null and are left out.
				Path chainPath = chains.get(i).toPath(zoomLevel, topLeftPoint, true, dx, dy, rotationAngle);
				if (chainPath != null) {
					path.addPath(chainPath);
				}
			}

			// The stroke is drawn first, so the fill covers the inner half of the outline.
			if (this.paintStroke != null) {
				canvas.drawPath(path, this.paintStroke);
			}
			if (this.paintFill != null) {
				canvas.drawPath(path, this.paintFill);
			}
			return true;
		}
	}

	/**
	 * @return the color and style for filling the polygon (might be null).
	 */
	public synchronized Paint getPaintFill() {
		return this.paintFill;
	}

	/**
	 * @return the color and style for the outline of the polygon (might be null).
	 */
	public synchronized Paint getPaintStroke() {
		return this.paintStroke;
	}

	/**
	 * Returns the live synchronized list; hold its lock while iterating it.
	 */
	public List<PolygonalChain> getPolygonalChains() {
		synchronized (chains) {
			return this.chains;
		}
	}

	/**
	 * @param paintFill
	 *            the new fill Paint (may be null).
	 */
	public synchronized void setPaintFill(Paint paintFill) {
		this.paintFill = paintFill;
	}

	/**
	 * @param paintStroke
	 *            the new stroke Paint (may be null).
	 */
	public synchronized void setPaintStroke(Paint paintStroke) {
		this.paintStroke = paintStroke;
	}
}

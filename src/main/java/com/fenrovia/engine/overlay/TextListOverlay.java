/*
 * An Overlay holding a synchronized list of OverlayItems and drawing them in list order. draw
 * works out the map pixel of the bounding box's top-left corner, moves it out to cover the
 * enlarged buffer and passes it to every item. TextOverlay items are handed the shared
 * visibleTexts list before drawing and are added to it when they report being drawn.
 */
package com.fenrovia.engine.overlay;

import android.graphics.Canvas;

import com.fenrovia.engine.core.model.BoundingBox;
import com.fenrovia.engine.core.model.Point;
import com.fenrovia.engine.core.util.MercatorProjection;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class TextListOverlay implements Overlay {
	private final List<OverlayItem> items;
	private List<TextOverlay> visibleTexts;

	/**
	 * Creates an empty TextListOverlay.
	 */
	public TextListOverlay() {
		this.items = Collections.synchronizedList(new ArrayList<OverlayItem>());
		visibleTexts = Collections.synchronizedList(new ArrayList<TextOverlay>());
	}

	@Override
	public synchronized void draw(BoundingBox boundingBox, byte zoomLevel, Canvas canvas, float scale,
			int dx,int dy, float rotationAngle) {
		double left = MercatorProjection.longitudeToPixelX(boundingBox.minLongitude, zoomLevel);
		double top = MercatorProjection.latitudeToPixelY(
				boundingBox.maxLatitude, zoomLevel);
		// Moves the origin up and left by half the extra buffer size in map pixels: canvas width
		// 1414 and scale 1.414 give 1414*0.5*0.414/1.414 = 207.
		Point topLeftPoint = new Point(left-canvas.getWidth()*0.5*(scale-1)/scale , top-canvas.getHeight()*0.5*(scale-1)/scale);
		// Rebuilt on every pass, so it holds only texts drawn in this pass.
		visibleTexts.clear();
		synchronized (items) {
			int size = items.size();
			for (int i = 0; i < size; i++) {
				final OverlayItem item = items.get(i);

				if (item instanceof TextOverlay) {
					TextOverlay textOverlay=(TextOverlay)item;
					// Each text sees the texts already drawn before it in this pass.
					textOverlay.textOverlayList = visibleTexts;
					item.draw(boundingBox, zoomLevel, canvas, topLeftPoint, dx,dy, rotationAngle);
					if (textOverlay.isDrawn()) {
						visibleTexts.add(textOverlay);
					}
				} else {
					item.draw(boundingBox, zoomLevel, canvas, topLeftPoint, dx,dy, rotationAngle);
				}
			}
		}
	}

	/**
	 * @return a modifiable list of items in this TextListOverlay.
	 */
	public List<OverlayItem> getOverlayItems() {
		synchronized (items) {
			// Returns the live list; callers must hold its lock while iterating.
			return items;
		}
	}
	
}

/*
 * Contract for one map element drawn on a canvas at a zoom, origin, pivot and rotation.
 */
package com.fenrovia.engine.overlay;

import android.graphics.Canvas;

import com.fenrovia.engine.core.model.BoundingBox;
import com.fenrovia.engine.core.model.Point;

public interface OverlayItem {

	boolean draw(BoundingBox boundingBox, byte zoomLevel, Canvas canvas, Point topLeftPoint,
			int dx, int dy, float rotationAngle);

}

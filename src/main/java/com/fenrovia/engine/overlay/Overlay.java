package com.fenrovia.engine.overlay;

import android.graphics.Canvas;

import com.fenrovia.engine.core.model.BoundingBox;

/**
 * An Overlay is responsible for drawing data over the map. Implement
 * {@link Overlay#draw(BoundingBox, byte, Canvas, float, int, int, float)} to provide custom drawing
 * operations.
 */
public interface Overlay {

    /**
     * Draws this overlay onto the given canvas.
     *
     * @param boundingBox bounding box of the map.
     * @param zoomLevel   the current zoom level.
     * @param canvas      canvas The Canvas to draw onto.
     * @param scale       the current map scale.
     * @param x           x coordinate of the rotation center.
     * @param y           y coordinate of the rotation center.
     * @param rotation    the map rotation in degrees.
     */
    void draw(BoundingBox boundingBox, byte zoomLevel, Canvas canvas, float scale, int x, int y,float rotation);
}

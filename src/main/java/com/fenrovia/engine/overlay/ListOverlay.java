package com.fenrovia.engine.overlay;

import android.graphics.Canvas;

import com.fenrovia.engine.core.model.BoundingBox;
import com.fenrovia.engine.core.model.Point;
import com.fenrovia.engine.core.util.MercatorProjection;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Maintains a generic list of items to be drawn. Acts as a delegator to the
 * items it contains.
 */
public class ListOverlay implements Overlay {
    private final List<OverlayItem> items;

    /**
     * Creates an empty list overlay.
     */
    public ListOverlay() {
        super();
        this.items = Collections.synchronizedList(new ArrayList<OverlayItem>());
    }

    @Override
    public synchronized void draw(BoundingBox boundingBox,
                                  byte zoomLevel, Canvas canvas, float scale, int x, int y, float rotation) {
        double pixelX = MercatorProjection.longitudeToPixelX(boundingBox.minLongitude, zoomLevel);
        double pixelY = MercatorProjection.latitudeToPixelY(boundingBox.maxLatitude, zoomLevel);
        // Shifts the origin by half the canvas size times (scale-1)/scale. For example, scale 2 on
        // a 1000-pixel-wide canvas moves it 250 pixels left, and scale 1 gives no shift.
        Point point = new Point(pixelX-canvas.getWidth()*0.5*(scale-1)/scale, pixelY-canvas.getHeight()*0.5*(scale-1)/scale);

        // A synchronized list must be locked by hand while it is iterated. The size is read inside
        // the lock so the loop bound stays valid.
        synchronized (this.items) {
            int size = this.items.size();
            for (int i = 0; i < size; ++i) {
                this.items.get(i).draw(boundingBox, zoomLevel, canvas, point, x, y, rotation);
            }
        }
    }

    /**
     * @return the items that are maintained in this overlay (will not be a
     * defensive copy)
     */
    public List<OverlayItem> getOverlayItems() {
        synchronized (this.items) {
            // This is the live list, not a copy. Callers iterating it must synchronize on it
            // themselves.
            return this.items;
        }
    }
}

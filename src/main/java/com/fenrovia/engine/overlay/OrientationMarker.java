/*
 * Draws a bitmap centered on a geographic point, turned by its own heading plus the map rotation.
 * Draw projects the point to pixels relative to the viewport's top-left corner, rotates that
 * position about the rotation center (x, y), and draws the bitmap through a matrix only when it
 * falls near the canvas; setRotation sets the heading.
 */
package com.fenrovia.engine.overlay;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;

import com.fenrovia.engine.core.model.BoundingBox;
import com.fenrovia.engine.core.model.GeoPoint;
import com.fenrovia.engine.core.model.Point;
import com.fenrovia.engine.core.util.MercatorProjection;

/**
 * An {@link OverlayItem} which displays a rotated {@link Bitmap}
 * at a given {@link GeoPoint}.
 */
public class OrientationMarker implements OverlayItem {
    public GeoPoint geoPoint;
    private final Paint paint;
    private Bitmap bitmap = null;
    /**
     * Heading in degrees, zero until setRotation is called, added to the map rotation at draw
     * time.
     */
    private float rotation;

    /**
     * @param geoPoint the position at which the marker will be drawn
     * @param bitmap   the bitmap to be drawn
     */
    public OrientationMarker(GeoPoint geoPoint, Bitmap bitmap) {
        this.geoPoint = geoPoint;
        this.bitmap = bitmap;

        this.paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        this.paint.setFilterBitmap(true);
    }

    @Override
    public boolean draw(BoundingBox boundingBox, byte zoomLevel, Canvas canvas, Point topLeftPoint, int x, int y, float rotation) {
        if (bitmap == null) {
            return true;
        }

        int left = (int) (MercatorProjection.longitudeToPixelX(geoPoint.longitude, zoomLevel) - topLeftPoint.x);
        int top = (int) (MercatorProjection.latitudeToPixelY(geoPoint.latitude, zoomLevel) - topLeftPoint.y);
        double offsetX = (left - x)* ScreenDensity.density;
        double offsetY = (top - y)*ScreenDensity.density;
        // Rotates the offset by the negated map rotation; for rotation 90, an offset of (10, 0)
        // becomes (0, 10).
        double rotatedX = (offsetX*Math.cos(-rotation/180.0*Math.PI) + Math.sin(-rotation/180.0*Math.PI)*offsetY);
        double rotatedY = (offsetY*Math.cos(-rotation/180.0*Math.PI) - (offsetX* Math.sin(-rotation/180.0*Math.PI)));
        left = (int) (x + rotatedX);
        top = (int) (y + rotatedY);

        int right = left + bitmap.getWidth();
        int bottom = top + bitmap.getHeight();

        // Markers off the canvas are skipped, but draw still returns true.
        if (right > 0 && (left-bitmap.getWidth()/2) < canvas.getWidth() && bottom > 0 && (top-bitmap.getHeight()/2) < canvas.getHeight()) {

            Matrix matrix = new Matrix();
            // The matrix first spins the bitmap about its own center, then moves that center onto
            // (left, top); a 40 by 40 bitmap at left 100 is shifted to 80.
            matrix.setRotate(this.rotation + rotation, bitmap.getWidth() / 2, bitmap.getHeight() / 2);
            matrix.postTranslate(left-bitmap.getWidth()/2, top-bitmap.getHeight()/2);
            canvas.drawBitmap(bitmap, matrix, this.paint);
        }
        return true;
    }

    /**
     * @return the geographic position of this marker
     */
    public synchronized GeoPoint getGeoPoint() {

        return this.geoPoint;
    }

    public float getRotation() {
        return rotation;
    }

    public void setBitmap(Bitmap bitmap) {
        this.bitmap = bitmap;
    }

    /**
     * @param geoPoint the new position for this marker
     */
    public synchronized void setGeoPoint(GeoPoint geoPoint) {
        this.geoPoint = geoPoint;
    }

    public void setRotation(float rotation) {
        this.rotation = rotation;
    }
}

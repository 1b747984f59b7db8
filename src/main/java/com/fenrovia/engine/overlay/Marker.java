package com.fenrovia.engine.overlay;

import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;

import com.fenrovia.engine.core.model.BoundingBox;
import com.fenrovia.engine.core.model.GeoPoint;
import com.fenrovia.engine.core.model.Point;
import com.fenrovia.engine.core.util.MercatorProjection;

/**
 * A Marker is an {@link OverlayItem} which displays a {@link Drawable}
 * at a given {@link GeoPoint}.
 */
public class Marker implements OverlayItem {
    private GeoPoint geoPoint;
    private Drawable drawable;

    private Rect hitRect = new Rect();

    /**
     * @return whether the given rectangle overlaps the canvas area
     */
    private static boolean intersectsCanvas(Canvas canvas, float left, float top, float right, float bottom) {
        // The comparisons are inclusive, so a rectangle that just touches a canvas edge still
        // counts as visible.
        return right >= 0 && left <= canvas.getWidth() && bottom >= 0 && top <=  canvas.getHeight();
    }

    /**
     * Sets the bounds of the given drawable so that its center is at the point.
     *
     * @param drawable the drawable which bounds are set.
     * @return the given {@link Drawable}, with its bounds set as described above.
     */
    public static Drawable boundCenter(Drawable drawable) {
        int intrinsicWidth = drawable.getIntrinsicWidth();
        int intrinsicHeight = drawable.getIntrinsicHeight();
        // Integer division truncates. A 5-pixel width gives bounds -2..2, so the drawn width is 4.
        drawable.setBounds(-intrinsicWidth / 2, -intrinsicHeight / 2, intrinsicWidth / 2, intrinsicHeight / 2);
        return drawable;
    }

    /**
     * Sets the bounds of the given drawable so that the center of its bottom edge is at the point
     * (given the intrinsic width and height of the drawable).
     *
     * @param drawable the drawable which bounds are set.
     * @return the given {@link Drawable}, with its bounds set as described above.
     */
    public static Drawable boundCenterBottom(Drawable drawable) {
        int intrinsicWidth = drawable.getIntrinsicWidth();
        int intrinsicHeight = drawable.getIntrinsicHeight();
        drawable.setBounds(-intrinsicWidth / 2, -intrinsicHeight, intrinsicWidth / 2, 0);
        return drawable;
    }

    /**
     * @param geoPoint the position at which the marker will be drawn
     * @param drawable the drawable to be drawn
     */
    public Marker(GeoPoint geoPoint, Drawable drawable) {
        this.geoPoint = geoPoint;
        this.drawable = drawable;
    }

    @Override
    public synchronized boolean draw(BoundingBox boundingBox, byte zoomLevel, Canvas canvas, Point topLeftPoint, int x, int y, float rotation) {

        // Returning false means nothing was drawn.
        if (this.geoPoint == null || drawable == null) {
            return false;
        }

        double latitude = this.geoPoint.latitude;
        double longitude = this.geoPoint.longitude;

        int pixelX = (int) (MercatorProjection.longitudeToPixelX(longitude, zoomLevel) - topLeftPoint.x);
        int pixelY = (int) (MercatorProjection.latitudeToPixelY(latitude, zoomLevel) - topLeftPoint.y);

        // Offset of the marker from the rotation center, scaled by screen density.
        double offsetX = (pixelX - x)* ScreenDensity.density;
        double offsetY = (pixelY - y)* ScreenDensity.density;

        // Rotates the offset by -rotation degrees. For example, at rotation 90 an offset of (10,
        // 0) becomes (0, 10).
        double rotatedX = (offsetX*Math.cos(-rotation/180.0*Math.PI) + Math.sin(-rotation/180.0*Math.PI)*offsetY);
        double rotatedY = (offsetY*Math.cos(-rotation/180.0*Math.PI) - (offsetX* Math.sin(-rotation/180.0*Math.PI)));

        int left = (int) (x + rotatedX);
        int top = (int) (y + rotatedY);

        // Works on a copy because the bounds are overwritten for drawing and must be restored
        // afterwards. The anchor bounds are kept for the next draw.
        Rect itemDrawableBounds = drawable.copyBounds();
        int adjustedLeft = left + itemDrawableBounds.left;
        int adjustedTop = top + itemDrawableBounds.top;
        int adjustedRight = left + itemDrawableBounds.right;
        int adjustedBottom = top + itemDrawableBounds.bottom;

        // The hit rectangle is relative to the rotation center, not the canvas origin. It is
        // updated even when the marker turns out to be off screen.
        hitRect.left = (int) rotatedX + itemDrawableBounds.left;
        hitRect.top = (int) rotatedY + itemDrawableBounds.top;
        hitRect.right = (int) rotatedX + itemDrawableBounds.right;
        hitRect.bottom = (int) rotatedY + itemDrawableBounds.bottom;

        if (!intersectsCanvas(canvas, adjustedLeft, adjustedTop, adjustedRight, adjustedBottom)) {
            return false;
        }
        drawable.setBounds(adjustedLeft, adjustedTop, adjustedRight, adjustedBottom);
        drawable.draw(canvas);
        // Restores the anchor bounds so the next draw offsets from them again.
        drawable.setBounds(itemDrawableBounds);
        return true;
    }

    /**
     * @return the drawable of this marker
     */
    public synchronized Drawable getDrawable() {

        return this.drawable;
    }

    /**
     * @return the geographic position of this marker
     */
    public synchronized GeoPoint getGeoPoint() {

        return this.geoPoint;
    }

    public boolean isInMarker(int x, int y){
        // The edges are excluded. Before the first draw the rectangle is empty, so this returns
        // false.
        if (x>hitRect.left && x< hitRect.right && y>hitRect.top && y< hitRect.bottom){
            return true;
        } else {
            return false;
        }
    }

    /**
     * @param drawable the new drawable for this marker
     */
    public synchronized void setDrawable(Drawable drawable) {
        this.drawable = drawable;
    }

    /**
     * @param geoPoint the new position for this marker
     */
    public synchronized void setGeoPoint(GeoPoint geoPoint) {
        this.geoPoint = geoPoint;
    }

}

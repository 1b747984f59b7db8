package com.fenrovia.engine;

import android.graphics.Point;

import com.fenrovia.engine.core.model.GeoPoint;

public interface Projection {
    /**
     * Converts this {@code GeoPoint} to an absolute screen pixel {@code Point}.
     *
     * @param in
     *            this location is converted to a pixel pair.
     * @param reuse
     *            just an empty {@link Point} to reuse for better performance.
     * @return a pixel pair that corresponds with the specified coordinates.
     */
    Point toPixels(GeoPoint in, Point reuse);

    /**
     * Converts a point to pixel coordinates at the given zoom level, not the current one. Fills
     * out and returns it.
     */
    public Point toPoint(GeoPoint in, Point out, byte zoom) ;
    /**
     * Converts absolute screen pixels {@code x, y} to a geographic location.
     *
     * @param x
     * @param y
     * @return a geographic location that corresponds with the specified screen
     *         position.
     */
    GeoPoint fromPixels(int x, int y);
    /**
     * Calculates radial distance based on zoom level and latitude
     *
     * @param meters
     *     the count of meters at a specific location
     * @param zoom
     * @return the radial distance based on zoom level and latitude
     */
    float metersToPixels(float meters, byte zoom);
    /**
     * These are the longitude and latitude extents currently covered by the view, in degrees.
     */
    double getLongitudeSpan();
    double getLatitudeSpan();

}

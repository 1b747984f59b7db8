/*
 * Holds a rectangle of latitude and longitude limits in four final fields, set once by the
 * constructor, and derives its centre from them.
 */
package com.fenrovia.engine.core.model;

/**
 * An immutable rectangle of geographic coordinates in degrees.
 */
public class BoundingBox {
	public final double minLatitude;
	public final double minLongitude;
	public final double maxLatitude;
	public final double maxLongitude;

	public BoundingBox(double minLatitude, double minLongitude, double maxLatitude, double maxLongitude) {
		this.minLatitude = minLatitude;
		this.minLongitude = minLongitude;
		this.maxLatitude = maxLatitude;
		this.maxLongitude = maxLongitude;
	}

	public GeoPoint getCenterPoint() {
		// Averages each pair of limits, so latitudes 10 and 20 give a centre latitude of 15.
		return new GeoPoint((this.minLatitude + this.maxLatitude) / 2, (this.minLongitude + this.maxLongitude) / 2);
	}
}

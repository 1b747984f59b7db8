/*
 * Holds one coordinate pair, and orders, compares and hashes points by their exact double values.
 */
package com.fenrovia.engine.core.model;

/**
 * An immutable geographic coordinate in degrees, latitude first.
 */
public class GeoPoint implements Comparable<GeoPoint> {
	public final double latitude;
	public final double longitude;

	public GeoPoint(double latitude, double longitude) {
		this.latitude = latitude;
		this.longitude = longitude;
	}

	@Override
	public int compareTo(GeoPoint another) {
		// Orders by longitude first, so points sort west to east and fall back to latitude only on
		// a tie.
		int c = Double.compare(this.longitude, another.longitude);
		return c != 0 ? c : Double.compare(this.latitude, another.latitude);
	}

	@Override
	public boolean equals(Object obj) {
		// Double.compare treats 0.0 and -0.0 as different and NaN as equal to itself, which
		// matches how doubleToLongBits in hashCode treats them.
		return obj instanceof GeoPoint && compareTo((GeoPoint) obj) == 0;
	}

	@Override
	public int hashCode() {
		long bits = Double.doubleToLongBits(this.latitude) * 31 + Double.doubleToLongBits(this.longitude);
		return (int) (bits ^ (bits >>> 32));
	}

	@Override
	public String toString() {
		return "GeoPoint [latitude=" + this.latitude + ", longitude=" + this.longitude + "]";
	}
}

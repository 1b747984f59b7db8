package com.fenrovia.engine.core.util;

/**
 * Spherical Mercator conversions between degrees and map pixels of 256-pixel tiles at a zoom level.
 */
public final class MercatorProjection {
	private static final int TILE_SIZE = 256;
	private static final double EARTH_CIRCUMFERENCE = 2 * Math.PI * 6378137;

	private MercatorProjection() {
	}

	public static long getMapSize(byte zoomLevel) {
		// 256 doubled once per zoom level: zoom 0 is 256 pixels wide and zoom 3 is 2048. The long
		// keeps zoom 23, which reaches 2^31, from overflowing an int.
		return (long) TILE_SIZE << zoomLevel;
	}

	/** Metres per pixel at the given latitude. */
	public static double calculateGroundResolution(double latitude, byte zoomLevel) {
		// Shrinks with the cosine of the latitude. At the equator and zoom 0 it is about 156543
		// metres per pixel, and half that at 60 degrees.
		return Math.cos(Math.toRadians(latitude)) * EARTH_CIRCUMFERENCE / getMapSize(zoomLevel);
	}

	public static double longitudeToPixelX(double longitude, byte zoomLevel) {
		return (longitude + 180) / 360 * getMapSize(zoomLevel);
	}

	public static double latitudeToPixelY(double latitude, byte zoomLevel) {
		double sinLatitude = Math.sin(Math.toRadians(latitude));
		// At the poles the log is infinite. Latitudes beyond about ±85.05 fall outside 0..mapSize.
		double y = 0.5 - Math.log((1 + sinLatitude) / (1 - sinLatitude)) / (4 * Math.PI);
		return y * getMapSize(zoomLevel);
	}

	/** @throws IllegalArgumentException if the pixel lies outside the map */
	public static double pixelXToLongitude(double pixelX, byte zoomLevel) {
		long mapSize = getMapSize(zoomLevel);
		// Both edges are accepted: 0 gives -180 and mapSize gives 180.
		if (pixelX < 0 || pixelX > mapSize) {
			throw new IllegalArgumentException("invalid pixelX coordinate at zoom " + zoomLevel + ": " + pixelX);
		}
		return 360 * (pixelX / mapSize - 0.5);
	}

	/** @throws IllegalArgumentException if the pixel lies outside the map */
	public static double pixelYToLatitude(double pixelY, byte zoomLevel) {
		long mapSize = getMapSize(zoomLevel);
		if (pixelY < 0 || pixelY > mapSize) {
			throw new IllegalArgumentException("invalid pixelY coordinate at zoom " + zoomLevel + ": " + pixelY);
		}
		// Inverts latitudeToPixelY: pixel 0 is the top edge, about 85.05 north, and mapSize / 2 is
		// the equator.
		double y = 0.5 - pixelY / mapSize;
		return 90 - 360 * Math.atan(Math.exp(-y * 2 * Math.PI)) / Math.PI;
	}
}

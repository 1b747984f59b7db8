/*
 * Checks the Mercator pixel maths at zoom 22 with 256-pixel tiles: degree-to-pixel round trips,
 * ground resolution, map size and edges, and rejection of a pixel off the map.
 */
package com.fenrovia.engine.core.util;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class MercatorProjectionTest {
	private static final byte ZOOM = 22;

	@Test
	public void geoToPixelAndBackAtZoom22() {
		double lon = 121.50020, lat = 25.03015;
		double x = MercatorProjection.longitudeToPixelX(lon, ZOOM);
		double y = MercatorProjection.latitudeToPixelY(lat, ZOOM);
		assertEquals(lon, MercatorProjection.pixelXToLongitude(x, ZOOM), 1e-9);
		assertEquals(lat, MercatorProjection.pixelYToLatitude(y, ZOOM), 1e-9);
		// one pixel at zoom 22 is a few centimetres, so a metre is tens of pixels
		double metresPerPixel = MercatorProjection.calculateGroundResolution(lat, ZOOM);
		// At about 25 degrees north, one pixel at zoom 22 covers about 3.4 cm of ground.
		assertEquals(0.0338, metresPerPixel, 0.0001);
	}

	@Test
	public void mapSizeAndItsEdges() {
		// 256 << 22 is 1 << 30 pixels across; at zoom 0 the map is a single 256-pixel tile.
		assertEquals(1L << 30, MercatorProjection.getMapSize(ZOOM));
		assertEquals(256L, MercatorProjection.getMapSize((byte) 0));
		assertEquals(-180, MercatorProjection.pixelXToLongitude(0, ZOOM), 1e-9);
		// The equator falls at half the map height, 1 << 29.
		assertEquals(0, MercatorProjection.latitudeToPixelY(0, ZOOM) - (1L << 29), 1e-6);
	}

	@Test(expected = IllegalArgumentException.class)
	public void pixelOutsideTheMapIsRejected() {
		// A y of -1 lies above the map's top edge.
		MercatorProjection.pixelYToLatitude(-1, ZOOM);
	}
}

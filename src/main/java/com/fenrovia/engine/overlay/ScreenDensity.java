package com.fenrovia.engine.overlay;

/**
 * Pixels per dp of the screen the map is drawn on; SAILSMapView sets it from the display.
 */
public class ScreenDensity {
	/**
	 * One static value shared by every reader; it stays 1 until something sets it.
	 */
	public static float density = 1f;
}

package com.fenrovia.engine.core.model;

/**
 * An immutable point in map pixels.
 */
public class Point {
	/**
	 * Pixels at some zoom level; the point does not record which one.
	 */
	public final double x;
	public final double y;

	public Point(double x, double y) {
		this.x = x;
		this.y = y;
	}
}

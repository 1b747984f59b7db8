package com.fenrovia.engine;

import android.graphics.Paint;
import android.graphics.drawable.Drawable;

import com.fenrovia.engine.core.model.GeoPoint;
import com.fenrovia.engine.core.util.MercatorProjection;

import java.util.ArrayList;
import java.util.List;

/**
 * @ingroup SAILS_Engine
 * @brief A map region described by a list of geo points.
 *
 */
class Region implements Comparable<Region> {
	String label;
	byte style;
	int priority;
	byte level;
	private List<GeoPoint> geoPoints;
	List<Integer> goToList;
	
	private Render render;
	private boolean closed;
	
	Drawable drawable;
	boolean iconCentered;
	boolean showLabel;
	boolean showRegion;
	boolean navi;
	double errorDistance;
	boolean trilateration;
	
	String chineseT;
	String chineseS;
	String english;
	
	String japanese;
	String type;
	String subtype;
	String url;

	int self;

	private double centerLat;
	private double centerLon;

	/**
	 * class Point
	 * Point data includes (x, y)
	 */
	class Point {
		final double x;
		final double y;

		Point(double x, double y) {
			this.x = x;
			this.y = y;
		}
	}

	Region(){
		style = 0;
		priority = 0;
		level = 0;
		geoPoints = new ArrayList<>();
		goToList = new ArrayList<>();
		render = new Render();
		closed = true;
		drawable = null;
		iconCentered = true;
		showLabel = false;
		showRegion = true;
		navi = false;
		errorDistance = 0.0;
		trilateration = false;
		chineseT = null;
		chineseS = null;
		english = null;
		japanese = null;
		type = null;
		subtype = null;
		url = null;
		self = Integer.MAX_VALUE;
	}

	/**
	 * Convert longitude/latitude coordinates to Mercator projection coordinates
	 *
	 * @param longitude Longitude coordinate
	 * @param latitude Latitude coordinate
	 * @return Mercator projection array [x, y]
	 */
	static double[] toMercator(double longitude, double latitude) {
		double[] xy = new double[2];

		xy[0] = longitude * 20037508.34 / 180;
		double y = Math.log(Math.tan((90 + latitude) * Math.PI / 360)) / (Math.PI / 180);

		y = y * 20037508.34 / 180;
		xy[1] = y;

		return xy;
	}

	/**
	 * Convert Mercator projection coordinates back to longitude/latitude coordinates
	 *
	 * @param x Mercator X coordinate
	 * @param y Mercator Y coordinate
	 * @return Longitude/latitude array [longitude, latitude]
	 */
	static double[] fromMercator(double x, double y) {
		double[] xy = new double[2];

		xy[0] = (x / 20037508.34) * 180;
		y = (y / 20037508.34) * 180;

		y = 180 / Math.PI * (2 * Math.atan(Math.exp(y * Math.PI / 180)) - Math.PI / 2);
		xy[1] = y;

		return xy;
	}

	Render getRender() {
		return this.render;
	}
	
	void setRender(Render render) {
		
		this.render = render;
	}
	
	/**
	 * Points are stored as given even when null or with fewer than two points; in that case the
	 * center is left unchanged.
	 */
	void setPoints(List<GeoPoint> points) {
		this.geoPoints = points;
		
		if (points == null || points.size() <= 1){
			return;
		} else {
			GeoPoint first = points.get(0);
			GeoPoint last = points.get(points.size() - 1);
			
			// An open line (first point differs from last) uses its last point as the center; only
			// closed rings get a centroid.
			if (first.compareTo(last) != 0){
				this.closed = false;
				this.centerLon = last.longitude;
				this.centerLat = last.latitude;
				return;
			} else {
				this.closed = true;
			}
		}

		// pixel coordinates relative to the first point; the first point is repeated at the end
		Region.Point[] vertices = new Region.Point[points.size() + 1];
		Region.Point origin = null;
		int i = 0;
		 
		for (GeoPoint latLng : points){
			// Pixel coordinates at zoom 22 keep enough resolution that differences between nearby
			// points stay precise.
			byte zoomLevel = 22;
			double coord[] = new double[2];
			coord[0] = MercatorProjection.longitudeToPixelX(latLng.longitude, zoomLevel);
			coord[1] = MercatorProjection.latitudeToPixelY(latLng.latitude, zoomLevel);
		
			if (i == 0){
				origin = new Region.Point(coord[0], coord[1]);
			}
			
			// Offsetting by the first point keeps the centroid products small, so large pixel
			// values do not lose precision when multiplied.
			Region.Point vertex = new Region.Point(coord[0] - origin.x, coord[1] - origin.y);
			
			if (i == 0){
				// The first point is also written to the extra last slot so the polygon closes for
				// the edge loops in centroid and signedArea.
				vertices[points.size()] = vertex;
			} 
			
			vertices[i] = vertex;
			i++;
		}
		
		Region.Point centroid = centroid(vertices);
		
		try{
			this.centerLon = MercatorProjection.pixelXToLongitude(centroid.x + origin.x, (byte) 22);
			this.centerLat = MercatorProjection.pixelYToLatitude(centroid.y + origin.y, (byte) 22);
		} catch (IllegalArgumentException ex){
			GeoPoint last = points.get(points.size() - 1);
			this.centerLon = last.longitude;
			this.centerLat = last.latitude;
		}
	}

	int getMinLevel() {
		return this.render.minLevel;
	}
	
	List<GeoPoint> getGeoPoints() {
		return this.geoPoints;
	}
	
	/**
	 * Polygon centroid from the shoelace sum; the array must repeat its first point at the end.
	 * The sign of k is flipped, which cancels in cx/area, so the result does not depend on
	 * winding. A zero area yields NaN or infinity.
	 */
	public Region.Point centroid(Region.Point[] points) {
		double cx = 0, cy = 0;
		double area = 0;
		double k = 0;
		
		for (int i = 0; i < points.length - 1; i++) {
			k = -(points[i].y * points[i + 1].x - points[i].x * points[i + 1].y);
			cx += (points[i].x + points[i + 1].x) * k;
			cy += (points[i].y + points[i + 1].y) * k;
			area += k;
		}
		
		cx /= (3.0f * area);
		cy /= (3.0f * area);
		
		return new Region.Point(cx, cy);
	}
	
	@Override
	public int compareTo(Region another) {
		// Never returns 0, so equal priorities do not compare as equal and the ordering is not
		// symmetric for them.
		return this.priority > another.priority ? 1 : -1;
	}

	/**
	 * Gets the latitude coordinate of the region center point
	 *
	 * @return Latitude coordinate value
	 */
	public double getCenterLat() {
		return this.centerLat;
	}

	/**
	 * Gets the longitude coordinate of the region center point
	 *
	 * @return Longitude coordinate value
	 */
	public double getCenterLon() {
		return this.centerLon;
	}

	/**
	 * Gets the region label (text identifier)
	 *
	 * @return Region label string
	 */
	public String getLabel() {
		// Throws NullPointerException while the label is still null.
		return new String(this.label);
	}

	public boolean isClosed() { return closed; }

	/**
	 * Calculates the signed area of a point list (shoelace formula)
	 *
	 * @param pl Point array
	 * @return Signed area value
	 */
	public double signedArea(Region.Point[] pl) {
		double area = 0;
		// Expects the closing point repeated at the end; for example, the unit square
		// (0,0),(1,0),(1,1),(0,1),(0,0) gives +1 when counter-clockwise.
		for (int i = 0; i < pl.length - 1; i++){
			area += pl[i].x*pl[i+1].y - pl[i].y*pl[i+1].x;
		}
		return 0.5 * area;
	}

	static class Render implements Comparable<Render>  {
		byte minLevel;
		byte textLevel;
		
		Paint fillPaint;
		Paint strokePaint;
		Paint textPaint;
		Paint shadowPaint;
		
		String sortKey;
		
		Render(){
			minLevel = 0;
			textLevel = 0;
		}
		
		public int compareTo(Render another) {
			return this.sortKey.compareTo(another.sortKey);
		}
	}
}

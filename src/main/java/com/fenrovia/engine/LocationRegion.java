/*
 * Stores one map region: its boundary polygon in longitude and latitude, names in several
 * languages, a level, a floor and optional path nodes. setVertexList keeps the boundary and
 * derives the region's center. It projects the vertices to Mercator pixels at zoom 22, shifts them
 * so the first vertex is the origin, takes the polygon centroid, and converts that back to
 * latitude and longitude. isInRegion tests a point against the same boundary. The floor getters
 * read the floor that selectFloor matched by directory name.
 */
package com.fenrovia.engine;

import com.fenrovia.engine.core.util.MercatorProjection;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

public class LocationRegion {

	class Point {
		final double x, y;

		Point(double x, double y) {
			this.x = x;
			this.y = y;
		}
	}

	/* Normal, English, Chinese_t, Chinese_s, Japaneese */
	public final static int NORMAL = 0;
	public final static int ENGLISH = 1;
	public final static int CHINESE_BIG5 = 2;
	public final static int CHINESE_SM = 3;
	public final static int JAPANESE = 4;

	/**
	 * Static, so one setting is shared by every region, and getName switches on it.
	 */
	public static int FONT_LANGUAGE = CHINESE_BIG5; // default setting

	public long                    id;
	public String                  label;
	public int                     level;
	public List<SAILS.GeoNode> mBoundaryVertexList = new ArrayList<>();
	public Beacon                  beacon          = null;

	public String                  chinese_t       = null;
	public String                  chinese_s       = null;
	public String                  english         = null;
	public String                  japanese        = null;
	public String                  type            = null;
	public String                  subtype         = null;
	public String                  url             = null;
	public int                     self            = Integer.MAX_VALUE;
	public List<Integer>           goToList        = new ArrayList<Integer>();

	double centerLatitude;
	double centerLongitude;

	public double fusionCoefficient = 0.0;

	boolean dirty = false;

	/**
	 * NORMAL strips every " - " from label, so "A - B" becomes "AB". Any value outside 0 to 4
	 * returns label unchanged. The language fields start as null, so the result can be null.
	 */
	public String getName() {
		String n;
		switch (FONT_LANGUAGE) {
			case NORMAL:
				n = this.label.replace(" - ", "");
				break;
			case ENGLISH:
				n = this.english;
				break;
			case CHINESE_BIG5:
				n = this.chinese_t;
				break;
			case CHINESE_SM:
				n = this.chinese_s;
				break;
			case JAPANESE:
				n = this.japanese;
				break;
			default:
				n = this.label;
				break;
		}
		return n;
	}

	/**
	 * True only when pathNodes is non-null and holds at least one node.
	 */
	public boolean hasPathNode() {
		if (pathNodes != null) {
			if (pathNodes.size() != 0) {
				return true;
			}
		}
		return false;
	}

	public String getFloorDescription() {
		return floor.description;
	}

	public String getFloorName() {
		return floor != null ? floor.directoryName : null;
	}

	public int getFloorNumber() {
		return floor.sortKey;
	}

	/**
	 * Even-odd ray casting: each boundary edge that a line at this latitude crosses east of the
	 * point flips the result. Fewer than three vertices cannot enclose an area, so the result is
	 * false.
	 */
	public boolean isInRegion(double longitude, double latitude) {

		if (mBoundaryVertexList.size() < 3) {
			return false;
		}

		boolean result = false;
		int j = mBoundaryVertexList.size() - 1;
		for (int i = 0; i < mBoundaryVertexList.size(); i++) {
			// The first test ensures the two latitudes differ, so the division that follows never
			// divides by zero.
			if (((mBoundaryVertexList.get(i).latitude > latitude) != (mBoundaryVertexList.get(j).latitude > latitude))
					&& (longitude < (mBoundaryVertexList.get(j).longitude - mBoundaryVertexList.get(i).longitude) * (latitude - mBoundaryVertexList.get(i).latitude)
					/ (mBoundaryVertexList.get(j).latitude - mBoundaryVertexList.get(i).latitude) + mBoundaryVertexList.get(i).longitude)) {
				result = !result;
			}
			j = i;
		}

		return result;
	}


	/**
	 * A single vertex sets the center directly and leaves the boundary list unchanged.
	 */
	public void setVertexList(List<SAILS.GeoNode> vertexList) {
		if (vertexList.size() == 1) {
			this.centerLatitude = vertexList.get(0).latitude;
			this.centerLongitude = vertexList.get(0).longitude;
			return;
		}
		this.mBoundaryVertexList = vertexList;
		// One extra slot repeats the first vertex, which closes the ring for the centroid loop.
		Point[] vertex = new Point[vertexList.size() + 1];
		Point origin = null;
		int index = 0;
		// closing the ring
		for (SAILS.GeoNode e : vertexList) {
			double x = MercatorProjection.longitudeToPixelX(e.longitude,
					(byte) 22);
			double y = MercatorProjection.latitudeToPixelY(e.latitude,
					(byte) 22);
			if (index == 0) {
				origin = new Point(x, y);
			}
			// Offsetting from the first vertex keeps the cross products small, because raw pixel
			// values at zoom 22 are large.
			Point v = new Point(x - origin.x, y - origin.y);
			if (index == 0) {
				vertex[vertexList.size()] = v;
			}
			vertex[index] = v;
			index++;
		}
		
		// get the centroid
		Point centroid = centroid(vertex);
		// The origin offset is added back before converting pixels to degrees.
		double longitude = MercatorProjection.pixelXToLongitude(centroid.x
				+ origin.x, (byte) 22);
		double latitude = MercatorProjection.pixelYToLatitude(centroid.y
				+ origin.y, (byte) 22);
		this.centerLatitude = latitude;
		this.centerLongitude = longitude;
	}

	MapDataBase floor;
	boolean trilateration;
	List<DijkstraAlgorithm.DijkstraNode> pathNodes = null;

	static class Vertex {
		final double x, y;

		Vertex(double x, double y) {
			this.x = x;
			this.y = y;
		}
	}

	/**
	 * Orders higher levels first: with r1.level 3 and r2.level 1 it returns -1.
	 */
	static class RegionByLevelComparator implements Comparator<LocationRegion> {
		@Override
		public int compare(LocationRegion r1, LocationRegion r2) {
			int r = 0;
			if (r1.level < r2.level) {
				r = 1;
			} else if (r1.level == r2.level) {
				r = 0;
			} else {
				r = -1;
			}
			return r;
		}
	}

	public double getCenterLatitude() {
		return centerLatitude;
	}

	public double getCenterLongitude() {
		return centerLongitude;
	}

	/**
	 * If several floors match, the last one wins. If none match, floor keeps its previous value.
	 */
	void selectFloor(SAILS engine, String floorName) {
		for (MapDataBase floor : engine.locationManager.buildingDataBase.floorDataBases) {
			if (floor.directoryName.equals(floorName)) {
				this.floor = floor;
			}
		}
	}

	/**
	 * Shoelace formula over the closed ring built by setVertexList.
	 */
	private double signedArea(Point[] vertex) {
		double area = 0;
		for (int i = 0; i < vertex.length - 1; i++) {
			area += vertex[i].x * vertex[i + 1].y - vertex[i + 1].x
					* vertex[i].y;
		}
		area *= 0.5;
		return area;
	}

	// Compute the centroid of a Region.
	private Point centroid(Point[] vertex) {
		double cx = 0;
		double cy = 0;
		// sum of the cross products, i.e. twice the signed area
		double doubleArea = 0;
		for (int i = 0; i < vertex.length - 1; i++) {
			double factor = vertex[i].x * vertex[i + 1].y - vertex[i + 1].x
					* vertex[i].y;
			cx += (vertex[i].x + vertex[i + 1].x) * factor;
			cy += (vertex[i].y + vertex[i + 1].y) * factor;
			doubleArea += factor;
		}
		// The centroid is the sum divided by 6A, and doubleArea is 2A. For the square
		// (0,0),(2,0),(2,2),(0,2), the cross products total 8 and the x sum is 24, so cx is 24/24,
		// which is 1. Collinear vertices give zero area and a non-finite result.
		return new Point(cx / (3 * doubleArea), cy / (3 * doubleArea));
	}

}

/*
 * Loads map geometry from OSM XML or GeoJSON, plus an optional XML render theme, into sorted lists
 * of Region objects that each share a named Region.Render style, then turns them into overlay
 * items for shapes, labels and icon markers. The setMap… methods clear state, load the theme into
 * renderList first, then parse the map into regionList while growing mapBoundary, and finally call
 * refreshOverlays, which filters by zoom level and calls redraw so the OverlayController repaints.
 * Touch input is mapped to unscaled, unrotated map pixels: one finger pans the centre, clamped to
 * mapBoundary, and two fingers build a temporary canvas scale and rotation. Three Handler
 * animators settle that preview into whole zoom levels, centre moves and angles on the UI thread.
 */
package com.fenrovia.engine;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.util.Log;
import android.util.Xml;
import android.view.MotionEvent;
import android.view.ViewGroup;

import com.fenrovia.engine.core.model.BoundingBox;
import com.fenrovia.engine.core.model.GeoPoint;
import com.fenrovia.engine.core.model.MapPosition;
import com.fenrovia.engine.overlay.ListOverlay;
import com.fenrovia.engine.overlay.Marker;
import com.fenrovia.engine.overlay.Overlay;
import com.fenrovia.engine.overlay.OverlayController;
import com.fenrovia.engine.overlay.OverlayItem;
import com.fenrovia.engine.overlay.Polygon;
import com.fenrovia.engine.overlay.PolygonalChain;
import com.fenrovia.engine.overlay.Polyline;
import com.fenrovia.engine.overlay.ScreenDensity;
import com.fenrovia.engine.overlay.TextListOverlay;
import com.fenrovia.engine.overlay.TextOverlay;
import com.fenrovia.engine.patterns.IconPatterns;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * A MapView shows a map on the display of the device. It handles all user input and touch gestures to move, zoom
 * and rotate the map.
 */

public class MapView extends ViewGroup {

	/**
	 * Neutral canvas scale; scale is reset to it whenever a whole zoom level is committed, so
	 * onDraw then draws the new level unscaled.
	 */
	private static final float DEFAULT_SCALE = 1.0F;

	/**
	 * Holds the centre and zoom level; it is built with this view in the constructor, and every
	 * pan, zoom and fit goes through it.
	 */
	private final MapViewPosition mapViewPosition;

	// drawing bounds derived from the view size
	private int boundLeft, boundBottom;

	private Paint textPaint;

	// the zoom control for this map view
	private final MapZoomControls mapZoomControls;

	// the overlays for this map view
	private final Projection projection;
	/**
	 * General overlay list; like the two lists below it is wrapped with
	 * Collections.synchronizedList, so single calls are synchronized but iteration still needs a
	 * lock held by the caller.
	 */
	private final List<Overlay> overlays;
	/**
	 * Filled by addMapOverlay with listOverlay and textListOverlay, whose item lists
	 * refreshOverlays rebuilds.
	 */
	private final List<Overlay> mapOverlays;
	/**
	 * Drawn directly in onDraw on every frame, after the OverlayController has drawn.
	 */
	private final List<Overlay> dynamicOverlays;
	/**
	 * Replaced by a new instance in onAttachedToWindow after a detach, so callers should fetch it
	 * through getOverlayController instead of keeping a reference.
	 */
	private OverlayController overlayController = null;

	/**
	 * Time and map-pixel position of ACTION_DOWN; ACTION_UP compares against them to tell a tap
	 * (under 200 ms) from a long press (over 500 ms), both within 20 pixels.
	 */
	private long touchDownTime;
	private int[] touchDownPoint = new int[2];

	/**
	 * Time of the last tap; a tap more than 350 ms later starts tapCount again from zero.
	 */
	private long lastTapTime;
	/**
	 * Package-visible because the delayed single-tap Runnable reads and resets it after the
	 * double-tap window.
	 */
	int tapCount;
	/**
	 * Map-pixel position of the previous tap; a second tap must land within 20 pixels of it to
	 * count as a double tap.
	 */
	private int[] lastTapPoint = new int[2];

	/**
	 * Previous drag position in map pixels; each single-finger move pans by the difference from it
	 * and then stores the new position.
	 */
	private int lastTouchX, lastTouchY;

	/**
	 * Set on ACTION_POINTER_UP so the next two-finger move takes fresh baselines for distance and
	 * angle instead of reusing stale ones.
	 */
	private boolean pinchStarted = false;
	/**
	 * pinchStartDistance is the finger distance at the previous move, so each move scales by its
	 * own ratio; lastPinchAngle is the angle used as the rotation baseline.
	 */
	private double pinchStartDistance, lastPinchAngle;
	/**
	 * Temporary canvas scale about the view centre, kept between 0.5 and 2 by the pinch and zoom
	 * logic and written by ZoomRefreshHandler.
	 */
	public float scale = DEFAULT_SCALE;
	/**
	 * Degrees; animations can push it past ±180, and getRotationAngle normalises it when read.
	 */
	private float rotationAngle = 0;

	/**
	 * Kept sorted by Region's natural ordering through binary-search insertion in addRegion.
	 */
	public List<Region> regionList = new ArrayList<Region>();
	/**
	 * Kept sorted by sortKey so parseWay, parseFeature and parseRenderTheme can find a render by
	 * name with binary search.
	 */
	public List<Region.Render> renderList = new ArrayList<Region.Render>();

	/**
	 * Cache of decoded, scaled icons sorted by lowercase name, so each icon source is loaded and
	 * scaled once.
	 */
	private List<IconMarker> iconMarkers = new ArrayList<IconMarker>();

	/**
	 * Delegates to the two-argument constructor with no XML attributes.
	 */
	public MapView(Context context) {
		this(context, null);
	}

	/**
	 * Field initialisers (handlers, listOverlay, textListOverlay) run before this body, so
	 * addMapOverlay can use them. The handlers are created with no Looper argument, so they bind
	 * to the constructing thread's Looper, which must exist.
	 */
	public MapView(Context context, AttributeSet attributeSet) {
		super(context, attributeSet);

		float screenDensity = getContext().getResources().getDisplayMetrics().density;
		// 12 dp rounded to pixels, for example 12 × 2.0 + 0.5 = 24.5, giving 24 px and 12 px
		// padding.
		int fontSize = (int) (12 * screenDensity + 0.5f);
		padding_in_pixel = fontSize / 2;

		textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		textPaint.setStyle(Paint.Style.FILL);
		textPaint.setTextSize(fontSize);
		textPaint.setColor(Color.rgb(128, 128, 128));
		textPaint.setAlpha(255);
		textPaint.setStrokeWidth(1);

		// decoded from the character tables of MREMapView
		for (int i = 0; i < MREMapView.emptyCharsB.length; i++) {
			decodedText = decodedText + Character.toString((char) (MREMapView.emptyCharsB[i] - MREMapView.emptyCharsA[i]));
		}

		// A ViewGroup skips onDraw unless setWillNotDraw(false) is called, and the map is drawn
		// entirely in onDraw.
		setDescendantFocusability(FOCUS_BLOCK_DESCENDANTS);
		setWillNotDraw(false);

		// The position, zoom controls, projection and controller all take this view, so they are
		// built only after the paint setup above.
		mapViewPosition = new MapViewPosition(this);
		mapZoomControls = new MapZoomControls(context, this);
		overlays = Collections.synchronizedList(new ArrayList<Overlay>());
		mapOverlays = Collections.synchronizedList(new ArrayList<Overlay>());
		dynamicOverlays = Collections.synchronizedList(new ArrayList<Overlay>());
		projection = new MapViewProjection(this);
		overlayController = new OverlayController(this);

		initDefaultRender();
		addMapOverlay();
	}

	/**
	 * OSM node with id and coordinates, ordered by id so findNode can binary-search the nodes
	 * list.
	 */
	public static class Node implements Comparable<Node> {
		public final int id;
		public final double longitude;
		public final double latitude;

		Node(int id, double longitude, double latitude) {
			this.id = id;
			this.longitude = longitude;
			this.latitude = latitude;
		}

		@Override public int compareTo(Node another) {
			// Compares instead of subtracting, so ids far apart cannot overflow into the wrong
			// sign.
			return id > another.id ? 1 : id == another.id ? 0 : -1;
		}
	}

	/**
	 * Cache entry pairing a lowercase icon name with its scaled drawable; one made with a null
	 * icon serves only as a binary-search key.
	 */
	class IconMarker implements Comparable<IconMarker> {
		final String iconName;
		private Drawable icon = null;

		/**
		 * Scales the icon to the fixed 24 dp square.
		 */
		public IconMarker(String iconName, Drawable icon) {
			this.iconName = iconName;
			if (icon != null) {
				this.icon = scaleIcon(icon);
			}
		}

		/**
		 * Scales the icon to size dp instead of the fixed 24 dp.
		 */
		public IconMarker(String iconName, Drawable icon, int size) {
			this.iconName = iconName;
			if (icon != null) {
				this.icon = scaleIconTo(icon, size);
			}
		}

		Drawable getIcon() {
			return icon;
		}

		@Override public int compareTo(IconMarker another) {
			return iconName.compareTo(another.iconName);
		}
	}

	private BoundingBox mapBoundary;
	private MoveMapAnimationHandler moveMapHandler = new MoveMapAnimationHandler(this);

	protected List<Node> nodes;
	private File outsourcingDir = null;
	private String decodedText = "";
	private int padding_in_pixel = 10;

	private Region.Render defaultRender;

	/**
	 * Requires a BitmapDrawable, or the cast throws ClassCastException. The output is square, so
	 * aspect ratio is not kept, and filtering is off; at density 3.0 the side is (int)(72.5) = 72
	 * px.
	 */
	private Drawable scaleIcon(Drawable icon) {
		float screenDensity = getContext().getResources().getDisplayMetrics().density;
		int s = (int) (24 * screenDensity + 0.5f);
		Bitmap tmp = ((BitmapDrawable) icon).getBitmap();
		tmp = Bitmap.createScaledBitmap(tmp, s, s, false);
		return new BitmapDrawable(getResources(), tmp);
	}

	/**
	 * Same as scaleIcon with a caller-chosen size in dp; for example 40 dp at density 1.5 gives
	 * (int)(60.5) = 60 px.
	 */
	private Drawable scaleIconTo(Drawable icon, int size) {
		float screenDensity = getContext().getResources().getDisplayMetrics().density;
		int s = (int) (size * screenDensity + 0.5f);
		Bitmap tmp = ((BitmapDrawable) icon).getBitmap();
		tmp = Bitmap.createScaledBitmap(tmp, s, s, false);
		return new BitmapDrawable(getResources(), tmp);
	}

	/**
	 * Returns null before any OSM file has been parsed or when no node has that id; depends on
	 * parseOsm keeping nodes sorted by id.
	 */
	private Node findNode(int ref) {
		if (nodes == null) {
			return null;
		}

		int index = Collections.binarySearch(nodes, new Node(ref, 0, 0));
		return index >= 0 ? nodes.get(index) : null;
	}

	/**
	 * Fallback style for render names with no theme entry: blue fill and green stroke at alpha 20
	 * of 255, and 14 dp centred dark-grey text over a 5 px white outline. Each call makes new
	 * Paint objects, and sortKey is set to the name so later lookups find it.
	 */
	private Region.Render createRender(String renderName) {
		Paint fillPaint;
		Paint strokePaint;

		fillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		fillPaint.setStyle(Paint.Style.FILL);
		fillPaint.setColor(Color.BLUE);
		fillPaint.setAlpha(20);
		fillPaint.setStrokeWidth(5);
		fillPaint.setStrokeJoin(Paint.Join.ROUND);

		strokePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		strokePaint.setStyle(Paint.Style.STROKE);
		strokePaint.setColor(Color.GREEN);
		strokePaint.setAlpha(20);
		strokePaint.setStrokeWidth(5);
		strokePaint.setStrokeJoin(Paint.Join.ROUND);

		float screenDensity = getContext().getResources().getDisplayMetrics().density;
		int fontSize = (int) (14 * screenDensity + 0.5f);

		Paint textPaint;

		textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		textPaint.setColor(Color.DKGRAY);
		textPaint.setStyle(Paint.Style.FILL);
		textPaint.setTextSize(fontSize);
		textPaint.setTextAlign(Paint.Align.CENTER);
		textPaint.setAlpha(255);
		textPaint.setStrokeWidth(1);

		Paint textShadowPaint;

		textShadowPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		textShadowPaint.setColor(Color.WHITE);
		textShadowPaint.setTextSize(fontSize);
		textShadowPaint.setTextAlign(Paint.Align.CENTER);
		textShadowPaint.setStyle(Paint.Style.STROKE);
		textShadowPaint.setAlpha(255);
		textShadowPaint.setStrokeWidth(5);

		textPaint.setStrokeJoin(Paint.Join.ROUND);

		Region.Render render = new Region.Render();
		render.strokePaint = strokePaint;
		render.fillPaint = fillPaint;
		render.textPaint = textPaint;
		render.shadowPaint = textShadowPaint;
		render.sortKey = renderName;

		return render;
	}

	/**
	 * Converts one GeoJSON feature into a Region. getJSONObject throws JSONException when
	 * "properties" or "geometry" is missing, and loadJsonMap catches that, ending the loop at that
	 * feature. Only LineString geometry contributes points; any other type gives a region with no
	 * points.
	 */
	private Region parseFeature(JSONObject feature) throws JSONException {
		Region region = new Region();
		String iconName = null;
		List<GeoPoint> geoPoints = new ArrayList<GeoPoint>();
		region.label = "";
		String renderName = "default";

		// Property values are read with getString and then parsed, so a JSON number such as 3
		// arrives as text and still parses.
		JSONObject properties = feature.getJSONObject("properties");

		if (properties != null) {
			if (!properties.isNull("label")) {
				region.label = properties.getString("label");
			}
			if (!properties.isNull("chinese_t")) {
				region.chineseT = properties.getString("chinese_t");
			}
			if (!properties.isNull("chinese_s")) {
				region.chineseS = properties.getString("chinese_s");
			}
			if (!properties.isNull("english")) {
				region.english = properties.getString("english");
			}
			if (!properties.isNull("japanese")) {
				region.japanese = properties.getString("japanese");
			}
			if (!properties.isNull("type")) {
				region.type = properties.getString("type");
			}
			if (!properties.isNull("subtype")) {
				region.subtype = properties.getString("subtype");
			}
			if (!properties.isNull("icon_sails")) {
				iconName = properties.getString("icon_sails");
			}
			if (!properties.isNull("stack")) {
				String priority = properties.getString("stack");
				region.priority = Integer.parseInt(priority);
			}
			if (!properties.isNull("level")) {
				// The int is narrowed to byte, so "300" becomes 300 − 256 = 44.
				region.level = (byte) Integer.parseInt(properties.getString("level"));
			}
			if (!properties.isNull("show_label")) {
				region.showLabel = Boolean.parseBoolean(properties.getString("show_label"));
			}
			if (!properties.isNull("show_region")) {
				region.showRegion = Boolean.parseBoolean(properties.getString("show_region"));
			}
			if (!properties.isNull("navi")) {
				region.navi = Boolean.parseBoolean(properties.getString("navi"));
			}
			if (!properties.isNull("errordistance")) {
				region.errorDistance = Double.parseDouble(properties.getString("errordistance"));
			}
			if (!properties.isNull("trilateration")) {
				region.trilateration = Boolean.parseBoolean(properties.getString("trilateration"));
			}
			if (!properties.isNull("render")) {
				renderName = properties.getString("render");
			}
			// A comma list of integers with whitespace removed, so "3, 7,12" gives [3, 7, 12]. An
			// entry that is not an integer throws NumberFormatException, which neither this method
			// nor loadJsonMap catches.
			if (!properties.isNull("goto")) {
				String gotoList = properties.getString("goto");
				gotoList = gotoList.replaceAll("\\s", "");
				String list[] = gotoList.split(",");
				for (String node : list){
					node = node.replace(" ", "");
					region.goToList.add(Integer.parseInt(node));
				}
			}
		}

		JSONObject geometry = feature.getJSONObject("geometry");

		if (geometry != null) {
			if (geometry.get("type") != null && geometry.getString("type").equals("LineString")) {

				// GeoJSON orders coordinates as [longitude, latitude]. Entries that do not have
				// exactly two values, such as ones with altitude, are skipped.
				JSONArray coordinates = geometry.getJSONArray("coordinates");
				if (coordinates != null) {
					for (int j = 0; j < coordinates.length(); j++) {
						JSONArray geoPoint = coordinates.getJSONArray(j);

						if (geoPoint != null && geoPoint.length() == 2) {
							double lon = geoPoint.getDouble(0);
							double lat = geoPoint.getDouble(1);

							// Grows mapBoundary to include the point; when there is no boundary
							// yet, the first point becomes a zero-size box.
							if (mapBoundary != null) {
								double minLat = mapBoundary.minLatitude;
								double maxLat = mapBoundary.maxLatitude;
								double minLon = mapBoundary.minLongitude;
								double maxLon = mapBoundary.maxLongitude;

								if (lat < mapBoundary.minLatitude) {
									minLat = lat;
								}

								if (lat > mapBoundary.maxLatitude) {
									maxLat = lat;
								}

								if (lon < mapBoundary.minLongitude) {
									minLon = lon;
								}

								if (lon > mapBoundary.maxLongitude) {
									maxLon = lon;
								}

								mapBoundary = new BoundingBox(minLat, minLon, maxLat, maxLon);
							} else {
								mapBoundary = new BoundingBox(lat, lon, lat, lon);
							}
							geoPoints.add(new GeoPoint(lat, lon));
						}
					}
				}
			}
		}

		// Looks up the lowercase icon name in the cache; on a miss it loads "<name>.png" as a
		// resource next to IconPatterns, scales it to 24 dp and inserts it at the insertion point,
		// for example at index 2 when binarySearch returns −3.
		if (iconName != null) {
			int index = Collections.binarySearch(iconMarkers, new IconMarker(iconName.toLowerCase(), null));

			if (index >= 0) {
				region.drawable = iconMarkers.get(index).getIcon();
			} else {
				InputStream inputstream = IconPatterns.class.getResourceAsStream(iconName.toLowerCase() + ".png");

				if (inputstream != null) {
					Drawable background = Drawable.createFromStream(inputstream, null);
					IconMarker newMarker = new IconMarker(iconName.toLowerCase(), background);
					iconMarkers.add(-index - 1, newMarker);
					region.drawable = newMarker.getIcon();
				}
			}
		}

		// A name missing from renderList gets a createRender style under that name, stored so
		// later regions with the same name share the same Paint objects.
		Region.Render newRender = new Region.Render();
		newRender.sortKey = renderName;

		int index = Collections.binarySearch(renderList, newRender);

		if (index < 0) {
			newRender = createRender(renderName);
			renderList.add(-index - 1, newRender);
		} else {
			newRender = renderList.get(index);
		}

		region.setRender(newRender);
		region.setPoints(geoPoints);

		return region;
	}

	/**
	 * Puts the "default" style into renderList so regions with no render name find it.
	 */
	private void initDefaultRender() {
		defaultRender = createRender("default");

		renderList.add(defaultRender);
	}

	/**
	 * Binary-search insertion keeps regionList sorted; a region that compares equal to one already
	 * present is not added.
	 */
	private void addRegion(Region region) {
		int index = Collections.binarySearch(regionList, region);

		if (index < 0) {
			regionList.add(-index - 1, region);
		}
	}

	/**
	 * An XML or IO error is logged, and renders parsed before the error stay in renderList.
	 */
	private void loadRenderTheme(InputStream inputStream) {
		InputStreamReader reader = new InputStreamReader(inputStream);
		XmlPullParser parser = Xml.newPullParser();

		try {
			parser.setInput(reader);
			parser.nextTag();
			parseRenderTheme(parser);
			reader.close();
		} catch (XmlPullParserException e1) {
			e1.printStackTrace();
			Log.d("XML", "XML file read error!");
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Reads the stream as UTF-8 JSON with a top-level "features" array and adds each feature as a
	 * Region. Unlike loadOsmMap, it neither resets mapBoundary nor fits the zoom afterwards.
	 */
	private void loadJsonMap(InputStream inputStream) {
		String json;

		try {
			byte[] buffer = new byte[inputStream.available()];
			inputStream.read(buffer);
			inputStream.close();
			json = new String(buffer, "UTF-8");
		} catch (IOException ex) {
			ex.printStackTrace();
			return;
		}

		try {
			JSONObject jsonObject = new JSONObject(json);

			JSONArray features = jsonObject.getJSONArray("features");

			if (features != null) {
				for (int i = 0; i < features.length(); i++) {
					JSONObject feature = features.getJSONObject(i);
					addRegion(parseFeature(feature));
				}
			}

		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Walks the direct children of <osm>. Ways look up their node refs only among nodes already
	 * read, so nodes must come before the ways that use them, and refs to later nodes are dropped.
	 * For a duplicate node id, the first node is kept.
	 */
	private List<Node> parseOsm(XmlPullParser parser) throws IOException, XmlPullParserException {
		nodes = new ArrayList<Node>();

		// Throws XmlPullParserException unless the parser is on an <osm> start tag with no
		// namespace.
		parser.require(XmlPullParser.START_TAG, "", "osm");

		while (parser.next() != XmlPullParser.END_TAG) {
			if (parser.getEventType() != XmlPullParser.START_TAG) {
				continue;
			}

			String name = parser.getName();

			if (name.equals("node")) {
				Node newNode = parseNode(parser);

				if (newNode != null) {
					// nodes are kept sorted by id for binary search
					int index = Collections.binarySearch(nodes, newNode);
					if (index < 0) {
						nodes.add(-index - 1, newNode);
					}
				}
			} else if (name.equals("way")) {
				addRegion(parseWay(parser));
			} else {
				skipElement(parser);
			}
		}

		return nodes;
	}

	/**
	 * Resets mapBoundary so it covers only this file's points. On success the view is fitted to
	 * it; on a parse error it returns without changing zoom or centre.
	 */
	private void loadOsmMap(InputStream inputStream) {
		mapBoundary = null;

		InputStreamReader reader = new InputStreamReader(inputStream);
		XmlPullParser parser = Xml.newPullParser();

		try {
			parser.setInput(reader);
			parser.nextTag();
			parseOsm(parser);
			reader.close();
		} catch (XmlPullParserException e1) {
			e1.printStackTrace();
			return;
		} catch (IOException e) {
			e.printStackTrace();
			return;
		}

		autoSetMapZoomAndView();
	}

	/**
	 * Reads the <render> children of <rendertheme>; a render whose name is already in renderList
	 * is dropped, so the first definition wins.
	 */
	private void parseRenderTheme(XmlPullParser parser) throws IOException, XmlPullParserException {
		nodes = new ArrayList<Node>();

		parser.require(XmlPullParser.START_TAG, "", "rendertheme");

		while (parser.next() != XmlPullParser.END_TAG) {
			if (parser.getEventType() != XmlPullParser.START_TAG) {
				continue;
			}

			String name = parser.getName();

			if (name.equals("render")) {
				Region.Render newRender = parseRender(parser);

				int index = Collections.binarySearch(renderList, newRender);

				if (index < 0) {
					renderList.add(-index - 1, newRender);
				}
			} else {
				skipElement(parser);
			}
		}
	}

	/**
	 * Converts an OSM <way> into a Region. Each <tag> is read by attribute position, key first and
	 * value second, with keys compared ignoring case; unknown keys are ignored. Icons are tried in
	 * order: cache, class resource at 24 dp, app drawable by name at icon_size dp, then a PNG in
	 * outsourcingDir at icon_size dp.
	 */
	private Region parseWay(XmlPullParser parser) throws IOException, XmlPullParserException {
		Region region = new Region();
		String iconName = null;
		List<GeoPoint> geoPoints = new ArrayList<GeoPoint>();
		region.label = "";
		String renderName = "default";
		// Default icon size in dp, used only for drawable-resource and file icons.
		int iconSize = 40;

		while (parser.next() != XmlPullParser.END_TAG) {
			if (parser.getEventType() != XmlPullParser.START_TAG) {
				continue;
			}

			String name = parser.getName();

			if (name.equals("tag")) {
				if (parser.getAttributeValue(0).equalsIgnoreCase("label")) {
					region.label = parser.getAttributeValue(1);
				} else if (parser.getAttributeValue(0).equalsIgnoreCase("url")) {
					region.url = parser.getAttributeValue(1);
				} else if (parser.getAttributeValue(0).equalsIgnoreCase("chinese_t")) {
					region.chineseT = parser.getAttributeValue(1);
				} else if (parser.getAttributeValue(0).equalsIgnoreCase("chinese_s")) {
					region.chineseS = parser.getAttributeValue(1);
				} else if (parser.getAttributeValue(0).equalsIgnoreCase("english")) {
					region.english = parser.getAttributeValue(1);
				} else if (parser.getAttributeValue(0).equalsIgnoreCase("japanese")) {
					region.japanese = parser.getAttributeValue(1);
				} else if (parser.getAttributeValue(0).equalsIgnoreCase("type")) {
					region.type = parser.getAttributeValue(1);
				} else if (parser.getAttributeValue(0).equalsIgnoreCase("subtype")) {
					region.subtype = parser.getAttributeValue(1);
				} else if (parser.getAttributeValue(0).equalsIgnoreCase("stack")) {
					String priority = parser.getAttributeValue(1);
					region.priority = Integer.parseInt(priority);
				} else if (parser.getAttributeValue(0).equalsIgnoreCase("level")) {
					// Byte.parseByte rejects values outside −128..127 with NumberFormatException,
					// while the JSON path truncates them instead.
					region.level = Byte.parseByte(parser.getAttributeValue(1));
				} else if (parser.getAttributeValue(0).equalsIgnoreCase("show_label")) {
					region.showLabel = Boolean.parseBoolean(parser.getAttributeValue(1));
				} else if (parser.getAttributeValue(0).equalsIgnoreCase("show_region")) {
					region.showRegion = Boolean.parseBoolean(parser.getAttributeValue(1));
				} else if (parser.getAttributeValue(0).equalsIgnoreCase("navi")) {
					region.navi = Boolean.parseBoolean(parser.getAttributeValue(1));
				} else if (parser.getAttributeValue(0).equalsIgnoreCase("errordistance")) {
					region.errorDistance = Double.parseDouble(parser.getAttributeValue(1));
				} else if (parser.getAttributeValue(0).equalsIgnoreCase("trilateration")) {
					region.trilateration = Boolean.parseBoolean(parser.getAttributeValue(1));
				} else if (parser.getAttributeValue(0).equalsIgnoreCase("render")) {
					renderName = parser.getAttributeValue(1);
				} else if (parser.getAttributeValue(0).equalsIgnoreCase("icon_sails")) {
					iconName = parser.getAttributeValue(1);
				} else if (parser.getAttributeValue(0).equalsIgnoreCase("icon_center")) {
					region.iconCentered = Boolean.parseBoolean(parser.getAttributeValue(1));
				} else if (parser.getAttributeValue(0).equalsIgnoreCase("icon_size")) {
					iconSize = Integer.parseInt(parser.getAttributeValue(1));
				} else if (parser.getAttributeValue(0).equalsIgnoreCase("self")) {
					region.self = Integer.parseInt(parser.getAttributeValue(1));
				} else if (parser.getAttributeValue(0).equalsIgnoreCase("goto")) {
					String gotoList = parser.getAttributeValue(1);
					gotoList = gotoList.replaceAll("\\s", "");
					String list[] = gotoList.split(",");
					for (String node : list){
						region.goToList.add(Integer.parseInt(node));
					}					
				}
				// Moves to the tag's END_TAG so the loop's next() continues with the following
				// sibling, so <tag> must be empty.
				parser.nextTag();
			} else if (name.equals("nd")) {
				// Only the "ref" attribute counts; refs with no matching node are skipped, while
				// each found node extends mapBoundary and adds a point to the region.
				for (int i = 0; i < parser.getAttributeCount(); ++i) {
					if (parser.getAttributeName(i).equals("ref")) {
						int ref = Integer.parseInt(parser.getAttributeValue(i));
						Node node = findNode(ref);

						if (node != null) {
							if (mapBoundary != null) {
								double minLat = mapBoundary.minLatitude;
								double maxLat = mapBoundary.maxLatitude;
								double minLon = mapBoundary.minLongitude;
								double maxLon = mapBoundary.maxLongitude;

								if (node.latitude < mapBoundary.minLatitude) {
									minLat = node.latitude;
								}

								if (node.latitude > mapBoundary.maxLatitude) {
									maxLat = node.latitude;
								}

								if (node.longitude < mapBoundary.minLongitude) {
									minLon = node.longitude;
								}

								if (node.longitude > mapBoundary.maxLongitude) {
									maxLon = node.longitude;
								}

								mapBoundary = new BoundingBox(minLat, minLon, maxLat, maxLon);
							} else {
								mapBoundary = new BoundingBox(node.latitude, node.longitude, node.latitude, node.longitude);
							}

							geoPoints.add(new GeoPoint(node.latitude, node.longitude));
						}
					}
				}
				// Consumes the END_TAG of the empty <nd> element.
				parser.nextTag();
			} else {
				skipElement(parser);
			}
		}

		// Once an icon name is cached, later regions with that name reuse the first scaled
		// drawable whatever their icon_size.
		if (iconName != null) {
			int index = Collections.binarySearch(iconMarkers, new IconMarker(iconName.toLowerCase(), null));

			if (index >= 0) {
				region.drawable = iconMarkers.get(index).getIcon();
			} else {
				InputStream inputstream = IconPatterns.class.getResourceAsStream(iconName.toLowerCase() + ".png");

				if (inputstream != null) {
					Drawable background = Drawable.createFromStream(inputstream, null);
					inputstream.close();
					IconMarker newMarker = new IconMarker(iconName.toLowerCase(), background);
					iconMarkers.add(-index - 1, newMarker);
					region.drawable = newMarker.getIcon();
					// A class-resource icon is anchored at its bottom centre, since
					// refreshOverlays uses boundCenterBottom for regions that are not iconCentered. It
					// also takes the fixed 24 dp size, not icon_size.
					region.iconCentered = false;
				} else {
					// getIdentifier returns 0 when nothing matches; the lookup uses the name in
					// its original case, while the cache key is lowercased.
					int iconResID = getContext().getResources().getIdentifier("drawable/" + iconName, "drawable", getContext().getPackageName());

					if (iconResID > 0) {
						Drawable background = getContext().getResources().getDrawable(iconResID);
						IconMarker newMarker = new IconMarker(iconName.toLowerCase(), background, iconSize);
						iconMarkers.add(-index - 1, newMarker);
						region.drawable = newMarker.getIcon();
					} else {
						// search path
						if (outsourcingDir != null) {
							// The file name is the lowercased icon name plus ".png", inside the
							// directory given to setOutsourcingPath.
							File file = new File(outsourcingDir, iconName.toLowerCase() + ".png");

							if (file.exists()) {

								Bitmap bitmapOrg = BitmapFactory.decodeFile(file.toString());
								BitmapDrawable background = new BitmapDrawable(getResources(), bitmapOrg);
								IconMarker newMarker = new IconMarker(iconName.toLowerCase(), background, iconSize);
								iconMarkers.add(-index - 1, newMarker);
								region.drawable = newMarker.getIcon();
							}
						}
					}
				}
			}
		}

		// Same lookup-or-create step as in parseFeature, so a name absent from the theme gets the
		// createRender fallback.
		Region.Render newRender = new Region.Render();
		newRender.sortKey = renderName;

		int index = Collections.binarySearch(renderList, newRender);

		if (index < 0) {
			newRender = createRender(renderName);
			renderList.add(-index - 1, newRender);
		} else {
			newRender = renderList.get(index);
		}

		region.setRender(newRender);
		region.setPoints(geoPoints);

		return region;
	}

	/**
	 * Builds a Render from <render> attributes. Colours go through Color.parseColor and default to
	 * 0, transparent black; each alpha attribute is a 0..1 factor applied after setColor, so it
	 * replaces the colour's own alpha, for example fill-alpha 0.5 gives 127. minLevel and
	 * textLevel keep Render's defaults when absent.
	 */
	private Region.Render parseRender(XmlPullParser parser) throws IOException, XmlPullParserException {
		Region.Render r = new Region.Render();
		float density;
		int fill = 0, stroke = 0, textFill = 0, textStroke = 0;
		double strokeSize = 0, textStrokeSize = 0;
		double textSize = 14;
		double fillAlpha = 1, strokeAlpha = 1, textAlpha = 1;

		for (int i = 0; i < parser.getAttributeCount(); ++i) {
			if (parser.getAttributeName(i).equals("name")) {
				r.sortKey = parser.getAttributeValue(i);
			} else if (parser.getAttributeName(i).equals("level")) {
				r.minLevel = Byte.parseByte(parser.getAttributeValue(i));
			} else if (parser.getAttributeName(i).equals("text-level")) {
				r.textLevel = Byte.parseByte(parser.getAttributeValue(i));
			} else if (parser.getAttributeName(i).equals("text-size")) {
				// text-size is parsed as an integer in dp; its conversion to pixels happens below.
				textSize = Integer.parseInt(parser.getAttributeValue(i));
			} else if (parser.getAttributeName(i).equals("text-stroke-width")) {
				// Stroke widths are scaled by ScreenDensity.density; a result of 0 makes Android
				// draw a one-pixel hairline.
				textStrokeSize = Integer.parseInt(parser.getAttributeValue(i)) * ScreenDensity.density;
			} else if (parser.getAttributeName(i).equals("fill")) {
				fill = Color.parseColor(parser.getAttributeValue(i));
			} else if (parser.getAttributeName(i).equals("fill-alpha")) {
				fillAlpha = Double.parseDouble(parser.getAttributeValue(i));
			} else if (parser.getAttributeName(i).equals("stroke")) {
				stroke = Color.parseColor(parser.getAttributeValue(i));
			} else if (parser.getAttributeName(i).equals("text-fill")) {
				textFill = Color.parseColor(parser.getAttributeValue(i));
			} else if (parser.getAttributeName(i).equals("text-stroke")) {
				textStroke = Color.parseColor(parser.getAttributeValue(i));
			} else if (parser.getAttributeName(i).equals("stroke-alpha")) {
				strokeAlpha = Double.parseDouble(parser.getAttributeValue(i));
			} else if (parser.getAttributeName(i).equals("text-alpha")) {
				textAlpha = Double.parseDouble(parser.getAttributeValue(i));
			} else if (parser.getAttributeName(i).equals("stroke-width")) {
				strokeSize = Double.parseDouble(parser.getAttributeValue(i)) * ScreenDensity.density;
			}
		}

		// Child <tag> elements are consumed and ignored; any other child is skipped whole.
		while (parser.next() != XmlPullParser.END_TAG) {
			if (parser.getEventType() != XmlPullParser.START_TAG) {
				continue;
			}

			String name = parser.getName();

			if (name.equals("tag")) {
				parser.nextTag();
			} else {
				skipElement(parser);
			}
		}

		Paint fillPaint;

		fillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		fillPaint.setStyle(Paint.Style.FILL);
		fillPaint.setColor(fill);
		fillPaint.setAlpha((int) (fillAlpha * 255));
		fillPaint.setStrokeWidth(5);
		fillPaint.setStrokeJoin(Paint.Join.MITER);

		Paint strokePaint;

		strokePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		strokePaint.setStyle(Paint.Style.STROKE);
		strokePaint.setColor(stroke);
		strokePaint.setAlpha((int) (strokeAlpha * 255));
		strokePaint.setStrokeWidth((float) strokeSize);
		strokePaint.setStrokeCap(Paint.Cap.SQUARE);
		strokePaint.setStrokeJoin(Paint.Join.MITER);

		density = getContext().getResources().getDisplayMetrics().density;
		// For example 14 dp at density 2.0 gives (int)(28.5) = 28 px.
		int fontSize = (int) ((int) textSize * density + 0.5f);

		Paint textShadowPaint;

		textShadowPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		textShadowPaint.setStyle(Paint.Style.STROKE);
		textShadowPaint.setTextSize(fontSize);
		textShadowPaint.setColor(textStroke);
		textShadowPaint.setAlpha((int) (textAlpha * 255));
		textShadowPaint.setStrokeWidth((float) textStrokeSize);
		textShadowPaint.setTextAlign(Paint.Align.CENTER);

		Paint textPaint;

		textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		textPaint.setStyle(Paint.Style.FILL);
		textPaint.setTextSize(fontSize);
		textPaint.setColor(textFill);
		textPaint.setAlpha((int) (textAlpha * 255));
		textPaint.setStrokeWidth(1);
		textPaint.setTextAlign(Paint.Align.CENTER);

		r.fillPaint = fillPaint;
		r.strokePaint = strokePaint;
		r.shadowPaint = textShadowPaint;
		r.textPaint = textPaint;

		return r;
	}

	/**
	 * Hook called on each single-finger pan move with the current touch position in map pixels;
	 * empty here.
	 */
	protected void onMapDrag(int dx, int dy) {
	}

	/**
	 * Must be called on a START_TAG, or it throws IllegalStateException; it then consumes through
	 * the matching END_TAG by counting depth. For <a><b/></a>, depth goes 1 → 2 → 1 → 0.
	 */
	protected void skipElement(XmlPullParser parser) throws IOException,
			XmlPullParserException {
		if (parser.getEventType() != XmlPullParser.START_TAG) {
			throw new IllegalStateException();
		}

		int depth = 1;

		while (depth != 0) {
			switch (parser.next()) {
				case XmlPullParser.END_TAG:
					depth--;
					break;
				case XmlPullParser.START_TAG:
					depth++;
					break;
			}
		}
	}

	/**
	 * Undoes the canvas scale, the display density and the rotation about the view centre. With a
	 * 1000×800 view, scale 1, density 2 and angle 0, the point (700, 400) gives offsetX 100 and
	 * maps to (600, 400); at 90° the same point maps to (500, 300).
	 */
	protected int[] screenToMapPixel(float x, float y) {
		int[] pos = new int[2];
		int centerX = getWidth() / 2;
		int centerY = getHeight() / 2;

		double offsetX = ((x - centerX) / scale) / ScreenDensity.density;
		double offsetY = ((y - centerY) / scale) / ScreenDensity.density;

		double tempX = (offsetX * Math.cos(rotationAngle / 180.0 * Math.PI))
				+ (offsetY * Math.sin(rotationAngle / 180.0 * Math.PI));
		double tempY = (offsetY * Math.cos(rotationAngle / 180.0 * Math.PI))
				- (offsetX * Math.sin(rotationAngle / 180.0 * Math.PI));

		pos[0] = (int) (centerX + tempX);
		pos[1] = (int) (centerY + tempY);

		return pos;
	}

	/**
	 * Rebuilds mapOverlays with listOverlay (shapes) first and textListOverlay (labels and icon
	 * markers) after it.
	 */
	public void addMapOverlay() {
		getMapOverlays().clear();
		getMapOverlays().add(listOverlay);
		getMapOverlays().add(textListOverlay);
	}

	/**
	 * Does nothing before layout or with no boundary. From zoom 21 downward it finds the first
	 * level whose box strictly contains the boundary, sets the minimum zoom one level below that
	 * and shows the fitting level. Fitting at 17 gives minimum 16 and zoom 17; if no level fits,
	 * the minimum is 0 and the zoom is 1.
	 */
	protected void autoSetMapZoomAndView() {
		if (mapBoundary == null || getWidth() == 0 || getHeight() == 0) {
			return;
		}

		getMapViewPosition().setCenter(mapBoundary.getCenterPoint());

		byte zoom;

		for (zoom = 21; zoom >= 0; --zoom) {
			BoundingBox bb = getMapViewPosition().getBoundingBox(zoom);

			if (mapBoundary.minLatitude > bb.minLatitude
					&& mapBoundary.maxLatitude < bb.maxLatitude
					&& mapBoundary.minLongitude > bb.minLongitude
					&& mapBoundary.maxLongitude < bb.maxLongitude) {
				break;
			}
		}

		zoom--;

		if (zoom < 0) {
			zoom = 0;
		}

		getMapZoomControls().setZoomLevelMin(zoom);
		getMapViewPosition().setZoomLevel((byte) (zoom + 1));
	}

	/**
	 * Animates the centre to the middle of the points' box and the zoom to the highest level from
	 * 21 down whose box strictly contains them; the zoom is clamped again in setAnimationToZoom.
	 * Unlike the boundary version, it does not step one level further out or change the minimum
	 * zoom.
	 */
	protected void autoSetMapZoomAndView(List<GeoPoint> points) {
		if (getWidth() == 0 || getHeight() == 0 || points.size() == 0) {
			return;
		}

		byte zoom;
		double minLat;
		double maxLat;
		double minLon;
		double maxLon;
		BoundingBox bb;

		GeoPoint center = points.get(0);
		minLat = maxLat = center.latitude;
		minLon = maxLon = center.longitude;

		for (GeoPoint geoPoint : points) {
			if (geoPoint.latitude > maxLat) {
				maxLat = geoPoint.latitude;
			}

			if (geoPoint.latitude < minLat) {
				minLat = geoPoint.latitude;
			}

			if (geoPoint.longitude > maxLon) {
				maxLon = geoPoint.longitude;
			}

			if (geoPoint.longitude < minLon) {
				minLon = geoPoint.longitude;
			}
		}

		BoundingBox pointsBox = new BoundingBox(minLat, minLon, maxLat, maxLon);

		setAnimationMoveMapTo(pointsBox.getCenterPoint());

		for (zoom = 21; zoom >= 0; --zoom) {
			bb = getMapViewPosition().getBoundingBox(pointsBox.getCenterPoint().latitude, pointsBox.getCenterPoint().longitude, zoom);

			if (pointsBox.minLatitude > bb.minLatitude
					&& pointsBox.maxLatitude < bb.maxLatitude
					&& pointsBox.minLongitude > bb.minLongitude
					&& pointsBox.maxLongitude < bb.maxLongitude) {
				break;
			}
		}

		if (zoom < 0) {
			zoom = 0;
		}

		setAnimationToZoom(zoom);
	}

	/**
	 * Attributes that are missing stay 0, so a <node> without an id gets id 0. Child tags are
	 * consumed and ignored.
	 */
	protected Node parseNode(XmlPullParser parser) throws IOException,
			XmlPullParserException {
		double latitude = 0, longitude = 0;
		int id = 0;

		for (int i = 0; i < parser.getAttributeCount(); ++i) {
			if (parser.getAttributeName(i).equals("id")) {
				id = Integer.parseInt(parser.getAttributeValue(i));
			} else if (parser.getAttributeName(i).equals("lon")) {
				longitude = Double.parseDouble(parser.getAttributeValue(i));
			} else if (parser.getAttributeName(i).equals("lat")) {
				latitude = Double.parseDouble(parser.getAttributeValue(i));
			}
		}

		while (parser.next() != XmlPullParser.END_TAG) {
			if (parser.getEventType() != XmlPullParser.START_TAG) {
				continue;
			}

			String name = parser.getName();

			if (name.equals("tag")) {
				parser.nextTag();
			} else {
				skipElement(parser);
			}
		}

		return new Node(id, longitude, latitude);
	}

	/**
	 * Hook for a confirmed single tap in raw screen coordinates; it runs 350 ms after the release,
	 * right after onSingleTap.
	 */
	protected void onScreenTap(int x, int y) {
	}

	/**
	 * Hook for a confirmed single tap in map pixels, delayed by the 350 ms double-tap window.
	 */
	protected void onSingleTap(int x, int y) {
	}

	/**
	 * Clears the "default" render too; later loads recreate renders by name on demand.
	 * mapBoundary, nodes and the icon cache are left as they are.
	 */
	public void clearMap() {
		renderList.clear();
		regionList.clear();

		refreshOverlays();
	}

	/**
	 * Fires from ACTION_UP after a press longer than 500 ms that moved less than 20 pixels, so it
	 * arrives on release, not while the finger is held.
	 */
	protected void onLongPress(int x, int y) {
	}

	/**
	 * Called from onDetachedFromWindow; onAttachedToWindow builds a new controller if the view is
	 * attached again.
	 */
	public void destroy() {
		overlayController.interrupt();
	}

	protected void onRotationStep() {
	}

	protected boolean isMoveAnimating() {
		return moveMapHandler.isAnimating;
	}

	/**
	 * @return the list of dynamic overlays associated with this MapView.
	 */
	public List<Overlay> getDynamicOverlays() {
		return this.dynamicOverlays;
	}

	/**
	 * Null until setJPGOverlay has been given a non-null item.
	 */
	public Overlay getJPGOverlay() {
		return jpgOverlay;
	}

	public List<Overlay> getMapOverlays() {
		return this.mapOverlays;
	}

	/**
	 * @return the {@code MapViewPosition} of this {@code MapView}.
	 */
	public MapViewPosition getMapViewPosition() {
		return this.mapViewPosition;
	}

	/**
	 * @return the {@code MapZoomControls} of this {@code MapView}.
	 */
	public MapZoomControls getMapZoomControls() {
		return this.mapZoomControls;
	}

	/**
	 * @return the Controller of Overlays
	 */
	public OverlayController getOverlayController() {
		return overlayController;
	}

	/**
	 * @return the list of overlays associated with this MapView.
	 */
	public List<Overlay> getOverlays() {
		return this.overlays;
	}

	/**
	 * @return the Projection of this MapView.
	 */
	public Projection getProjection() {
		return this.projection;
	}

	/**
	 * Without a boundary, panning is no longer clamped and isInMap returns true for every point,
	 * until loadOsmMap or a parse rebuilds it.
	 */
	public void getRidOfMapBoundary() {
		mapBoundary = null;
	}

	/**
	 * @return the rotation angle to the north in degrees.
	 */
	public float getRotationAngle() {
		// atan2 of sine and cosine folds any angle into the range −180..180; for example 270 is
		// returned as −90.
		return (float) Math.toDegrees(Math.atan2(Math.sin(Math.toRadians(rotationAngle)), Math.cos(Math.toRadians(rotationAngle))));
	}

	byte getZoomLevelMax() {
		return this.mapZoomControls.getZoomLevelMax();
	}

	/**
	 * Rebuilds every overlay item from regionList in three passes, judged against the current zoom
	 * level, so it must run after each zoom change; the zoom handler and pinch code do so.
	 */
	protected void refreshOverlays() {
		// overlayItems is listOverlay's own item list, so clearing it removes the previous shapes.
		overlayItems.clear();

		for (Region region : regionList) {
			// Shapes appear only from their render's minLevel and only for regions marked
			// showRegion. Closed regions become polygons and open ones polylines.
			if (region.getRender().minLevel <= getMapViewPosition().getZoomLevel() && region.showRegion) {
				PolygonalChain polygonalChain = new PolygonalChain(region.getGeoPoints());
				List<PolygonalChain> pcs = new ArrayList<PolygonalChain>();
				pcs.add(polygonalChain);

				if (region.isClosed()) {
					Polygon polygon = new Polygon(pcs, region.getRender().fillPaint, region.getRender().strokePaint);
					overlayItems.add(polygon);
				} else {
					Polyline polyline = new Polyline(polygonalChain, region.getRender().strokePaint);
					overlayItems.add(polyline);
				}
			}
		}

		textListOverlay.getOverlayItems().clear();

		for (Region region : regionList) {
			// Labels use the render's textLevel as their own minimum zoom,
			// so labels can appear later than shapes.
			if (region.getRender().textLevel <= getMapViewPosition().getZoomLevel() && region.showLabel) {
				GeoPoint gp = new GeoPoint(region.getCenterLat(), region.getCenterLon());
				TextOverlay textOverlay = new TextOverlay(gp, region.label,
						region.getRender().textPaint, region.getRender().shadowPaint);
				textListOverlay.getOverlayItems().add(textOverlay);
			}
		}

		for (Region region : regionList) {
			// Icon markers depend only on the render's minLevel, not on showRegion or showLabel,
			// and go into textListOverlay together with the labels.
			if (region.drawable != null && region.getRender().minLevel <= getMapViewPosition().getZoomLevel()) {
				GeoPoint gp = new GeoPoint(region.getCenterLat(), region.getCenterLon());

				Marker marker = null;
				// Regions not flagged iconCentered are anchored at the bottom centre, like a pin; the
				// others are centred on the point.
				if (!region.iconCentered) {
					marker = new Marker(gp, Marker.boundCenterBottom(region.drawable));
				} else {
					marker = new Marker(gp, Marker.boundCenter(region.drawable));
				}

				textListOverlay.getOverlayItems().add(marker);
			}
		}

		redraw();
	}

	/**
	 * invalidate may be called only on the UI thread, while postInvalidate queues the same request
	 * from any thread.
	 */
	public void invalidateOnUiThread() {
		if (AndroidUtils.currentThreadIsUiThread()) {
			invalidate();
		} else {
			postInvalidate();
		}
	}

	public boolean isDetached() {
		// True from onDetachedFromWindow until the next onAttachedToWindow.
		return detached;
	}

	public boolean isInMap(GeoPoint geoPoint) {
		// The comparisons are strict, so a point exactly on the boundary edge counts as outside.
		return mapBoundary == null
				|| (geoPoint.latitude > mapBoundary.minLatitude
						&& geoPoint.latitude < mapBoundary.maxLatitude
						&& geoPoint.longitude > mapBoundary.minLongitude && geoPoint.longitude < mapBoundary.maxLongitude);
	}

	/**
	 * Restores a saved state to this {@link MapView}.
	 *
	 * @param savedInstanceState the Bundle that should be used.
	 */
	public void loadSavedInstanceState(Bundle savedInstanceState) {
		// The keys match onSaveInstanceState, and a missing key falls back to the current value.
		// Rotation is applied first, through setRotationAngle, which also redraws and notifies the
		// callback.
		double lon = savedInstanceState.getDouble("sailsmap_lon", getMapViewPosition().getCenter().longitude);
		double lat = savedInstanceState.getDouble("sailsmap_lat", getMapViewPosition().getCenter().latitude);
		int zoom = savedInstanceState.getInt("sailsmap_level", getMapViewPosition().getZoomLevel());

		setRotationAngle((float) savedInstanceState.getDouble("sailsmap_rot", getRotationAngle()));

		getMapViewPosition().setCenter(new GeoPoint(lat, lon));
		getMapViewPosition().setZoomLevel((byte) zoom);
	}

	/**
	 * After a detach, destroy has interrupted the old controller, so a fresh one is created and
	 * given the current size before start.
	 */
	@Override protected void onAttachedToWindow() {
		super.onAttachedToWindow();

		if (detached) {
			overlayController = new OverlayController(this);
			overlayController.onSizeChanged();
		}

		overlayController.start();
		detached = false;
	}

	@Override protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();

		destroy();

		detached = true;
	}

	/**
	 * Holds the shape overlays; it must be declared before overlayItems, which initialises from
	 * its item list.
	 */
	ListOverlay listOverlay = new ListOverlay();

	/**
	 * Holds the text labels and icon markers built by refreshOverlays.
	 */
	TextListOverlay textListOverlay = new TextListOverlay();

	/**
	 * An alias of listOverlay's item list, not a copy.
	 */
	List<OverlayItem> overlayItems = listOverlay.getOverlayItems();

	private ListOverlay jpgOverlay = null;

	@Override
	protected void onDraw(Canvas canvas) {
		// The canvas is scaled about the view centre so pinch and zoom animations preview the next
		// level before it is committed.
		canvas.save();
		canvas.scale(scale, scale, getWidth() / 2, getHeight() / 2);

		// The controller draws the overlays it prepared in redrawOverlays.
		overlayController.draw(canvas);

		if (dynamicOverlays != null) {
			MapPosition mapPosition = getMapViewPosition().getMapPosition();
			BoundingBox boundingBox = getMapViewPosition().getBoundingBox();
			int mapCenterX = getWidth() / 2;
			int mapCenterY = getHeight() / 2;

			for (Overlay o : dynamicOverlays) {
				// The scale argument is 1.0 because the canvas already carries scale; the current
				// box, zoom and rotation are passed fresh on every frame.
				o.draw(boundingBox, mapPosition.zoomLevel, canvas, 1.0F, mapCenterX, mapCenterY, rotationAngle);
			}
		}

		canvas.restore();
		canvas.scale(scale, scale, getWidth() / 2, getHeight() / 2);
	}

	/**
	 * allow rotation and zoom
	 */
	boolean rotationEnabled = true;
	/**
	 * When false, zoomIn and zoomOut do nothing and pinching leaves scale untouched; when
	 * rotationEnabled is false, pinching cannot start a rotation.
	 */
	boolean zoomEnabled = true;
	/**
	 * isRotating becomes true once the fingers turn more than 20° and is cleared on ACTION_UP;
	 * isPinching stays true from the first two-finger move until ACTION_UP.
	 */
	private boolean isRotating;
	private boolean isPinching;
	/**
	 * True while ZoomRefreshHandler is animating; zoom requests that arrive meanwhile go into
	 * pendingZoomSteps, positive for in and negative for out.
	 */
	private boolean isZooming = false;
	private boolean rotationPending = false;
	private int pendingZoomSteps = 0;

	boolean detached = false;
	/**
	 * These handlers bind to the Looper of the thread that builds the view and hold the view only
	 * weakly.
	 */
	ZoomRefreshHandler zoomRefreshHandler = new ZoomRefreshHandler(this);
	RotationHandler rotationHandler = new RotationHandler(this);

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		// Only the zoom controls are laid out, since the map itself is drawn in onDraw.
		mapZoomControls.layoutControls(changed, l, t, r, b);
	}

	@Override
	protected final void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// Both specs become AT_MOST with the same size, and the measured size is the larger of
		// that size and the controls' size. An offered width of 1080 with 200-pixel controls gives
		// 1080.
		widthMeasureSpec = MeasureSpec.makeMeasureSpec(
				MeasureSpec.getSize(widthMeasureSpec),
				MeasureSpec.AT_MOST);
		heightMeasureSpec = MeasureSpec.makeMeasureSpec(
				MeasureSpec.getSize(heightMeasureSpec),
				MeasureSpec.AT_MOST);
		mapZoomControls.measureControls(widthMeasureSpec, heightMeasureSpec);

		int measuredWidth = Math.max(MeasureSpec.getSize(widthMeasureSpec),
				mapZoomControls.getMeasuredControlsWidth());

		int measuredHeight = Math.max(MeasureSpec.getSize(heightMeasureSpec),
				mapZoomControls.getMeasuredControlsHeight());
		setMeasuredDimension(measuredWidth, measuredHeight);

	}

	/**
	 * @param saveInstanceState
	 *            the MapViews saved state will be stored in this Bundle object.
	 */
	public void onSaveInstanceState(Bundle saveInstanceState) {
		// These keys are read back by loadSavedInstanceState; rotation is stored already
		// normalised.
		saveInstanceState.putDouble("sailsmap_lon", getMapViewPosition().getCenter().longitude);
		saveInstanceState.putDouble("sailsmap_lat", getMapViewPosition().getCenter().latitude);
		saveInstanceState.putDouble("sailsmap_rot", getRotationAngle());
		saveInstanceState.putInt("sailsmap_level", getMapViewPosition().getZoomLevel());
	}

	@Override
	protected synchronized void onSizeChanged(int w, int h, int oldw, int oldh) {
		// Zero sizes are ignored. Otherwise the padded drawing bounds are updated, for example
		// height 800 with 12 px padding gives boundBottom 788, and the controller learns the new
		// size before redrawing.
		if (w > 0 && h > 0) {
			boundLeft = padding_in_pixel;
			boundBottom = h - padding_in_pixel;
			overlayController.onSizeChanged();
			redraw();
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// pos is in map pixels and feeds taps and panning; screenPos stays in screen pixels and
		// feeds the pinch geometry and onScreenTap.
		int[] pos = screenToMapPixel(event.getX(), event.getY());
		int[] screenPos = new int[] { (int) event.getX(), (int) event.getY() };
		int[] secondPointerPos = new int[2];

		if ((event.getAction() & MotionEvent.ACTION_MASK) == MotionEvent.ACTION_DOWN) {
			// Baselines for tap and long-press detection and for the first pan step.
			touchDownTime = event.getEventTime();
			lastTouchX = pos[0];
			lastTouchY = pos[1];

			touchDownPoint[0] = pos[0];
			touchDownPoint[1] = pos[1];
		}

		// Pointer down
		if ((event.getAction() & MotionEvent.ACTION_MASK) == MotionEvent.ACTION_POINTER_DOWN) {
			if (event.getPointerCount() > 1) {
				secondPointerPos = screenToMapPixel(event.getX(1), event.getY(1));
			}
		}

		// Pointer up
		if ((event.getAction() & MotionEvent.ACTION_MASK) == MotionEvent.ACTION_UP) {
			// Press duration; together with movement under 20 map pixels it separates taps (under
			// 200 ms) from long presses (over 500 ms).
			long interval = event.getEventTime() - touchDownTime;

			// 單一點操作
			if (interval < 200 && (Math.abs(pos[0] - touchDownPoint[0]) < 20) && (Math.abs(pos[1] - touchDownPoint[1]) < 20)) {
				if (!isZooming) {
					// remember the tap count and last tap time
					if (event.getEventTime() - lastTapTime > 350) {
						tapCount = 0;
					}

					tapCount++;
					lastTapTime = event.getEventTime();

					// double tap?
					if (tapCount >= 2 && (Math.abs(pos[0] - lastTapPoint[0]) < 20) && (Math.abs(pos[1] - lastTapPoint[1]) < 20)) {
						zoomIn();
						tapCount = 0;
					}

					// Updated after the double-tap check, so the check compares this tap with the
					// one before it.
					lastTapPoint[0] = pos[0];
					lastTapPoint[1] = pos[1];

					final int tapX = pos[0];
					final int tapY = pos[1];
					final int screenTapX = screenPos[0];
					final int screenTapY = screenPos[1];

					// Single-tap callbacks wait 350 ms, the double-tap window. If a second tap
					// follows within it, tapCount is no longer 1 when this runs, so the single-tap
					// callbacks never fire for a double tap.
					Handler h = new Handler();
					h.postDelayed(new Runnable() {
						@Override
						public void run() {
							if (tapCount == 1) {
								tapCount = 0;
								onSingleTap(tapX, tapY);
								onScreenTap(screenTapX, screenTapY);
							}
						}
					}, 350);
				}
			}

			if (interval > 500 && (Math.abs(pos[0] - touchDownPoint[0]) < 20) && (Math.abs(pos[1] - touchDownPoint[1]) < 20)) {

				onLongPress(pos[0], pos[1]);
			}

			// When the pinch ends, a scale above 1.2 is finished as an animated zoom in. From 1.5
			// the zoom handler adds 0.08 per tick and passes 2 after 7 ticks at 2.06. A scale
			// below 0.8 zooms out in the same way; anything between snaps back to 1.
			if (isPinching) {
				isPinching = false;

				if (scale > 1.2) {
					zoomIn();
				} else if (scale < 0.8) {
					zoomOut();
				} else {
					scale = DEFAULT_SCALE;
				}
			}

			isRotating = false;
		}

		// Pointer up
		if ((event.getAction() & MotionEvent.ACTION_MASK) == MotionEvent.ACTION_POINTER_UP) {
			// A finger lifting while another stays down makes the next move re-baseline the pinch.
			pinchStarted = true;
		}

		if ((event.getAction() & MotionEvent.ACTION_MASK) == MotionEvent.ACTION_MOVE) {

			// check pinch gestures
			if (event.getPointerCount() == 1) {
				// While isPinching stays set, lifting one finger of a pinch does not start a pan.
				if (!isPinching) {
					// The new centre pixel is the view centre minus the finger's motion. In a
					// 1000-wide view, a 30-pixel move right gives dx 470, so the map follows the
					// finger.
					int dx = (getWidth() / 2) - (pos[0] - lastTouchX);
					int dy = (getHeight() / 2) - (pos[1] - lastTouchY);

					// Stops any centre animation so it does not fight the drag; the new centre is
					// clamped by withInMapBoundary.
					moveMapHandler.stop();
					getMapViewPosition().setCenter(withInMapBoundary(getProjection().fromPixels(dx, dy)));

					lastTouchX = pos[0];
					lastTouchY = pos[1];

					onMapDrag(pos[0], pos[1]);
				}
			} else {
				// Uses pointer index 1 in screen pixels, the same space as screenPos, for the
				// finger distance and angle.
				isPinching = true;
				secondPointerPos[0] = (int) event.getX(1);
				secondPointerPos[1] = (int) event.getY(1);

				double distanceX = (screenPos[0] - secondPointerPos[0]) * (screenPos[0] - secondPointerPos[0]);
				double distanceY = (screenPos[1] - secondPointerPos[1]) * (screenPos[1] - secondPointerPos[1]);
				double distance = Math.pow(distanceX + distanceY, 0.5);
				double thisPinchAngle = Math.atan2(screenPos[1] - secondPointerPos[1], screenPos[0] - secondPointerPos[0]);

				// Takes baselines at the start of a pinch so the first move gives a ratio of 1 and
				// no rotation.
				if (pinchStarted || pinchStartDistance == 0) {
					pinchStartDistance = distance;
					lastPinchAngle = thisPinchAngle;
					pinchStarted = false;
				}

				// Rotation starts only after the fingers turn more than 20° from the baseline, and
				// the baseline then moves to the current angle so the threshold itself is not
				// applied as a jump.
				if (Math.abs(Math.toDegrees(thisPinchAngle - lastPinchAngle)) > 20) {
					if (rotationEnabled) {
						isRotating = true;
					}

					lastPinchAngle = thisPinchAngle;
				}

				if (isRotating) {
					// From then on, each move adds only the angle turned since the previous move.
					rotationAngle += Math.toDegrees(thisPinchAngle - lastPinchAngle);

					getOverlayController().postRotate(rotationAngle);

					if (viewChangedCallback != null) {
						viewChangedCallback.OnRotationAngleChanged();
						onRotationStep();
					}

					lastPinchAngle = thisPinchAngle;
				}

				// Each move multiplies scale by its own distance ratio, for example 300 / 250 =
				// 1.2. The ratio is skipped when zooming is disabled, or when it would push past
				// the maximum or minimum zoom level.
				if ((getMapViewPosition().getZoomLevel() == getZoomLevelMax() && (distance / pinchStartDistance) >= 1 && scale > 1)
						|| (getMapViewPosition().getZoomLevel() == getMapZoomControls().getZoomLevelMin()
								&& (distance / pinchStartDistance) <= 1 && scale < 1)
						|| !zoomEnabled) {
					// zoom limit reached or zooming disabled
				} else {
					scale *= (float) (distance / pinchStartDistance);
				}

				// At a zoom limit, a scale that points past the limit snaps back to 1.
				if ((getMapViewPosition().getZoomLevel() == getZoomLevelMax() && scale > 1)
						|| (getMapViewPosition().getZoomLevel() == getMapZoomControls().getZoomLevelMin() && scale < 1)) {
					scale = DEFAULT_SCALE;
				}

				// Crossing 0.5 or 2 commits a whole level at once: 1.9 × 1.1 = 2.09 moves one
				// level in and resets scale to 1.
				if (scale < 0.5f) {
					scale = DEFAULT_SCALE;
					getMapViewPosition().setZoomLevel((byte) (getMapViewPosition().getZoomLevel() - 1));
					refreshOverlays();
					pinchStartDistance = distance;
				} else if (scale > 2.0f) {
					scale = DEFAULT_SCALE;
					getMapViewPosition().setZoomLevel((byte) (getMapViewPosition().getZoomLevel() + 1));
					refreshOverlays();
					pinchStartDistance = distance;
				} else {
					pinchStartDistance = distance;
					redraw();
				}
			}
		}

		// Consuming every event keeps the rest of the gesture coming to this view.
		return true;
	}

	public void redraw() {
		// Skipped before layout, when there is no area to draw into.
		if (getWidth() <= 0 || getHeight() <= 0) {
			return;
		}

		// The controller rebuilds its drawing, then the view is invalidated on whichever thread
		// path fits.
		overlayController.redrawOverlays();
		invalidateOnUiThread();
	}

	/**
	 * Shifts the current angle by 360° so the animation takes the short way: from 170° to −170° it
	 * becomes −190° → −170°, a 20° turn.
	 */
	protected void setAnimatingToRotationAngle(float angle) {
		if (rotationAngle - angle > 180) {
			rotationAngle -= 360;
		} else if (rotationAngle - angle < -180) {
			rotationAngle += 360;
		}

		rotationHandler.setToRotationAngle(angle);
	}

	protected void setAnimationMoveMapTo(GeoPoint geoPoint) {
		moveMapHandler.to(geoPoint);
	}

	/**
	 * Clamps the target level, then counts pending steps so queued steps are not repeated. From
	 * level 15 with nothing pending and a target of 18, the first zoomIn starts the animation and
	 * the next two raise pendingZoomSteps to 2.
	 */
	protected void setAnimationToZoom(byte level) {
		if (level > getZoomLevelMax()) {
			level = getZoomLevelMax();
		} else if (level < getMapZoomControls().getZoomLevelMin()) {
			level = getMapZoomControls().getZoomLevelMin();
		}

		int zoomDelta = level - (getMapViewPosition().getZoomLevel() + pendingZoomSteps);

		while (zoomDelta != 0) {
			if (zoomDelta > 0) {
				zoomIn();
				zoomDelta--;
			} else {
				zoomOut();
				zoomDelta++;
			}
		}
	}

	public void setBuiltInZoomControls(boolean show) {
		mapZoomControls.setShowMapZoomControls(show);
	}

	/**
	 * A null item removes the overlay; otherwise the single item replaces any earlier one.
	 */
	public void setJPGOverlay(OverlayItem overlayItem) {
		if (overlayItem != null) {
			if (jpgOverlay == null) {
				jpgOverlay = new ListOverlay();
			}

			jpgOverlay.getOverlayItems().clear();
			jpgOverlay.getOverlayItems().add(overlayItem);
		} else {
			jpgOverlay = null;
		}
	}

	/**
	 * The theme is loaded before the map so regions find its named renders instead of creating
	 * fallback styles. Raw resource maps are always parsed as OSM XML.
	 */
	public void setMapAndRenderFile(int mapResId, int renderResId) {
		clearMap();
		// get style
		loadRenderTheme(getContext().getResources().openRawResource(renderResId));
		// refresh map
		loadOsmMap(getContext().getResources().openRawResource(mapResId));

		refreshOverlays();

		// Re-sends the rotation callback so listeners match a non-zero angle after the reload.
		if (rotationAngle != 0 && viewChangedCallback != null) {
			viewChangedCallback.OnRotationAngleChanged();
		}
	}

	public void setMapAndRenderFile(File mapFile, File renderFile) {
		try {
			// Cleared even when renderFile is null, so every render is then created on demand with
			// the fallback style.
			renderList.clear();

			if (renderFile != null) {
				loadRenderTheme(new FileInputStream(renderFile));
			}
		} catch (FileNotFoundException ex) {
			ex.printStackTrace();
		}

		try {
			regionList.clear();
			FileInputStream fis = new FileInputStream(mapFile);

			// Any name containing ".json" anywhere is parsed as GeoJSON; everything else as OSM
			// XML. If the map file is missing, regionList is left empty and no refresh happens.
			if (mapFile.getName().contains(".json")) {
				loadJsonMap(fis);
			} else {
				loadOsmMap(fis);
			}

			refreshOverlays();
		} catch (FileNotFoundException ex) {
			ex.printStackTrace();
		}

		if (rotationAngle != 0 && viewChangedCallback != null) {
			viewChangedCallback.OnRotationAngleChanged();
		}
	}

	/**
	 * Replaces only the regions; the current renderList and icon cache stay, so an earlier theme
	 * still applies.
	 */
	public void setMapFile(File mapFile) {
		try {
			regionList.clear();
			FileInputStream fis = new FileInputStream(mapFile);

			if (mapFile.getName().contains(".json")) {
				loadJsonMap(fis);
			} else {
				loadOsmMap(fis);
			}

			refreshOverlays();
		} catch (FileNotFoundException ex) {
			ex.printStackTrace();
		}
	}

	public void setOutsourcingPath(String path) {
		// Any path that is not a directory turns the icon file lookup in parseWay off.
		outsourcingDir = new File(path);

		if (!outsourcingDir.isDirectory()) {
			outsourcingDir = null;
		}
	}

	public void setRotationAngle(float angle) {
		// The angle is folded into −180..180 with atan2, and clearing inAnim makes any pending
		// rotation message exit without changing it.
		rotationAngle = (float) Math.toDegrees(Math.atan2(Math.sin(Math.toRadians(angle)), Math.cos(Math.toRadians(angle))));

		rotationHandler.inAnim = false;
		getOverlayController().postRotate(rotationAngle);

		redraw();

		if (viewChangedCallback != null) {
			viewChangedCallback.OnRotationAngleChanged();
		}
	}

	// view change callback
	public interface ViewChangedCallback {
		/**
		 * Called whenever rotationAngle changes from a gesture, animation tick or setter.
		 */
		void OnRotationAngleChanged();
	}

	private ViewChangedCallback viewChangedCallback = null;

	public void setViewChangedCallback(ViewChangedCallback callback) {
		viewChangedCallback = callback;
	}

	/**
	 * Only the centre animation is stopped; zoom and rotation animations carry on.
	 */
	public void stopAnimation() {
		moveMapHandler.stop();
	}

	/**
	 * Each coordinate is clamped on its own; with boundary latitudes 10..20, latitude 25 becomes
	 * 20 while longitude may stay unchanged.
	 */
	public GeoPoint withInMapBoundary(GeoPoint geoPoint) {
		if (mapBoundary != null) {
			double lon = geoPoint.longitude;
			double lat = geoPoint.latitude;

			if (lat < mapBoundary.minLatitude) {
				lat = mapBoundary.minLatitude;
			}

			if (lat > mapBoundary.maxLatitude) {
				lat = mapBoundary.maxLatitude;
			}

			if (lon < mapBoundary.minLongitude) {
				lon = mapBoundary.minLongitude;
			}

			if (lon > mapBoundary.maxLongitude) {
				lon = mapBoundary.maxLongitude;
			}

			geoPoint = new GeoPoint(lat, lon);
		}

		return geoPoint;
	}

	/**
	 * Does nothing at the maximum level. If an animation is already running, the step is queued in
	 * pendingZoomSteps for ZoomRefreshHandler to run when the current step ends.
	 */
	protected void zoomIn() {
		if (!zoomEnabled) {
			return;
		}

		// only when the maximum zoom level is not reached yet
		if (getMapViewPosition().getZoomLevel() != getMapZoomControls().getZoomLevelMax()) {
			if (!isZooming) {
				zoomRefreshHandler.startZoom(true);
			} else {
				pendingZoomSteps++;
			}
		}
	}

	/**
	 * Mirror of zoomIn: does nothing at the minimum level, and while animating it queues a step
	 * out as a negative pending count.
	 */
	protected void zoomOut() {
		if (!zoomEnabled) {
			return;
		}

		// only when the minimum zoom level is not reached yet
		if (getMapViewPosition().getZoomLevel() != getMapZoomControls().getZoomLevelMin()) {
			if (!isZooming) {
				zoomRefreshHandler.startZoom(false);
			} else {
				pendingZoomSteps--;
			}
		}
	}

	/**
	 * Every 10 ms it moves 10% of the remaining gap to targetAngle, so 0° to 90° takes about 58
	 * ticks before the gap is under 0.2° and it snaps exactly. The view is held weakly, so a
	 * pending message does not keep it alive.
	 */
	static class RotationHandler extends Handler {
		public int period = 10;
		public boolean inAnim = false;
		private WeakReference<MapView> viewRef;

		private float targetAngle = 0;

		RotationHandler(MapView view) {
			view.rotationPending = true;
			viewRef = new WeakReference<MapView>(view);
			sleep(0);
		}

		@Override
		public void handleMessage(Message msg) {
			if (!inAnim || viewRef.get() == null) {
				return;
			}

			MapView view = viewRef.get();

			// Each step closes the gap by a fixed fraction, slowing down as the target nears.
			view.rotationAngle = (view.rotationAngle * 0.9f) + (targetAngle * 0.1f);

			view.getOverlayController().postRotate(view.rotationAngle);

			if ((view.viewChangedCallback != null)) {
				view.viewChangedCallback.OnRotationAngleChanged();
			}

			if (Math.abs(view.rotationAngle - targetAngle) < 0.2) {
				view.rotationAngle = targetAngle;

				view.getOverlayController().postRotate(view.rotationAngle);

				inAnim = false;
			} else {
				// animation not ready, delay cycle period and try again
				sleep(period);
				view.redraw();
			}
		}

		/**
		 * sleep(0) replaces any pending tick, so a new target starts from the current angle at
		 * once.
		 */
		public void setToRotationAngle(float angle) {
			this.targetAngle = angle;
			inAnim = true;
			sleep(0);
		}

		/**
		 * Removing pending messages first leaves at most one tick queued, so repeated calls do not
		 * speed the animation up.
		 */
		public void sleep(long delay) {
			removeMessages(0);
			sendMessageDelayed(obtainMessage(0), delay);
		}
	}

	/**
	 * Each tick moves the centre to centre × smoothing + target × (1 − smoothing). The animation
	 * ends once the squared remaining distance drops below a millionth of the starting one, that
	 * is, 0.1% of the starting distance; with 0.95 that takes 135 ticks.
	 */
	private static class MoveMapAnimationHandler extends Handler {
		// smoothing factor 0.95
		static final int SMOOTHING_PRESET_0 = 0;

		// smoothing factor 0.90
		static final int SMOOTHING_PRESET_1 = 1;

		// smoothing factor 0.99
		static final int SMOOTHING_PRESET_2 = 2;

		public boolean isAnimating = false;
		private GeoPoint target;

		int animationStep = 0;
		private int frameCount = 0;
		private double smoothing = 0.9;
		private double startDistanceSq = 0;
		private WeakReference<MapView> viewRef;

		MoveMapAnimationHandler(MapView view) {
			viewRef = new WeakReference<MapView>(view);
		}

		private void setSmoothingPreset(int preset) {
			switch (preset) {
				case SMOOTHING_PRESET_0:
					smoothing = 0.95;
					break;

				case SMOOTHING_PRESET_1:
					smoothing = 0.9;
					break;

				case SMOOTHING_PRESET_2:
					smoothing = 0.99;
					break;

				default:
					// do nothing
					break;
			}
		}

		@Override
		public void handleMessage(Message msg) {
			MapView view = viewRef.get();

			if (!isAnimating || view == null) {
				return;
			}

			GeoPoint center = view.getMapViewPosition().getCenter();
			GeoPoint geoPoint = new GeoPoint(
					center.latitude * smoothing + target.latitude * (1 - smoothing),
					center.longitude * smoothing + target.longitude * (1 - smoothing));

			view.getMapViewPosition().setCenter(geoPoint);

			isAnimating = true;

			// squared distance to the target relative to the starting distance
			double thisDistanceSq = Math.pow(geoPoint.latitude - target.latitude, 2)
					+ Math.pow(geoPoint.longitude - target.longitude, 2);

			// Setting the exact target on the final tick removes the small error that is left.
			if (thisDistanceSq / startDistanceSq < 0.000001) {
				// finish animation
				isAnimating = false;
				view.getMapViewPosition().setCenter(target);
			} else {
				// animation not ready, delay cycle period and try again.
				sleep(10);
			}
		}

		public void sleep(long delay) {
			removeMessages(0);
			sendMessageDelayed(obtainMessage(0), delay);
		}

		public void start() {
			isAnimating = true;
			sleep(0);
		}

		public void stop() {
			isAnimating = false;
		}

		// initialize animation to destination
		public void to(GeoPoint destination) {
			MapView view = viewRef.get();
			if (view != null) {
				GeoPoint here = view.getMapViewPosition().getCenter();
				startDistanceSq = Math.pow(here.latitude - destination.latitude, 2)
						+ Math.pow(here.longitude - destination.longitude, 2);
			}

			if (startDistanceSq != 0) {
				target = new GeoPoint(destination.latitude, destination.longitude);
				animationStep = 0;
				setSmoothingPreset(SMOOTHING_PRESET_0);
				start();
			}
		}

		/**
		 * An unknown preset keeps the previous smoothing value.
		 */
		public void to(GeoPoint destination, int preset) {
			target = new GeoPoint(destination.latitude, destination.longitude);
			animationStep = 0;
			setSmoothingPreset(preset);
			start();
		}
	}

	/**
	 * Animates scale by +0.08 toward 2 or −0.05 toward 0.5 every 10 ms. Once it passes the target
	 * it commits a zoom level, resets scale to 1 and refreshes the overlays. From 1, zooming in
	 * passes 2 after 13 ticks at 2.04, and zooming out passes 0.5 after 11 ticks at 0.45.
	 */
	static class ZoomRefreshHandler extends Handler {
		public int period = 10;
		private boolean zoomingIn;
		private float targetScale;
		private WeakReference<MapView> viewRef;

		ZoomRefreshHandler(MapView view) {
			viewRef = new WeakReference<MapView>(view);
		}

		/**
		 * Sets isZooming at once, so zoomIn and zoomOut calls made right afterwards queue instead
		 * of restarting the animation.
		 */
		void startZoom(boolean isZoomIn) {
			if (viewRef.get() != null) {
				viewRef.get().isZooming = true;
			}

			this.zoomingIn = isZoomIn;

			if (zoomingIn) {
				this.targetScale = 2;
			} else {
				this.targetScale = 0.5f;
			}

			sleep(0);
		}

		// steps the scale toward the target and applies the zoom level once it is passed
		@Override
		public void handleMessage(Message msg) {
			if (viewRef.get() == null) {
				return;
			}

			MapView view = viewRef.get();
			// diff is taken before the step so the check below can see scale cross the target,
			// which is a change of sign.
			float diff = targetScale - view.scale;

			if (targetScale > view.scale) {
				view.scale += 0.08f;
			} else {
				view.scale -= 0.05f;
			}

			if (diff > 0
					&& targetScale - view.scale < 0
					|| diff < 0
					&& targetScale - view.scale > 0) {
				view.scale = DEFAULT_SCALE;

				if (zoomingIn) {
					view.getMapViewPosition().setZoomLevel((byte) (view.getMapViewPosition().getZoomLevel() + 1));
				} else {
					view.getMapViewPosition().setZoomLevel((byte) (view.getMapViewPosition().getZoomLevel() - 1));
				}

				view.refreshOverlays();

				// With nothing queued, it returns here; refreshOverlays has already called redraw.
				if (view.pendingZoomSteps == 0) {
					view.isZooming = false;
					return;
				}

				// The scale was just reset to 1, so a new target of 2 or 0.5 starts a whole new
				// step from that base, in the queued step's direction.
				zoomingIn = view.pendingZoomSteps > 0;
				if (view.pendingZoomSteps > 0) {
					targetScale = 2;
					view.pendingZoomSteps--;
				} else {
					targetScale = 0.5f;
					view.pendingZoomSteps++;
				}

				// continue zoom
				sleep(period);
			} else {
				sleep(period);
			}

			// Redraws after each tick so onDraw shows the scale in between.
			view.redraw();
		}

		/**
		 * One pending tick at a time, as in the other handlers.
		 */
		public void sleep(long delay) {
			removeMessages(0);
			sendMessageDelayed(obtainMessage(0), delay);
		}
	}
}

/*
 * Exercises the map engine under Robolectric against the venue in the app's assets. It covers
 * loading the two floors and their regions, fitting and drawing a floor, panning and zooming by
 * touch and buttons, finding which regions hold a position, and dropping and tapping pins. Most
 * tests start from showVenue, which loads the building into one SAILS engine, attaches it to a map
 * view set as the activity's content and idles the main looper. Gestures are built as
 * MotionEvents, and their delayed effects run by advancing the main looper's clock.
 */
package com.fenrovia.engine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Point;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.ViewGroup;

import com.fenrovia.engine.core.model.GeoPoint;
import com.fenrovia.engine.overlay.Marker;
import com.fenrovia.engine.overlay.Polygon;
import com.fenrovia.engine.overlay.TextOverlay;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The engine's jobs on the shipped venue: load it, show a floor, tell a point's regions, markers.
 */
@RunWith(RobolectricTestRunner.class)
public class VenueMapTest {
	/**
	 * Relative to the working directory, so the tests must run from the module's root for the path
	 * to resolve.
	 */
	static final File VENUE = new File("src/main/assets/airshow");

	/**
	 * JUnit makes a new instance per test method, so each test gets its own set-up activity and
	 * engine.
	 */
	private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
	private final SAILS sails = new SAILS(activity);

	/**
	 * Keeps the regions' order, so assertions on the result check order as well as membership.
	 */
	static List<String> labels(List<LocationRegion> regions) {
		List<String> labels = new ArrayList<String>();
		for (LocationRegion region : regions) {
			labels.add(region.label);
		}
		return labels;
	}

	/**
	 * An unknown name fails the test with that name as the message instead of returning null.
	 */
	static MapDataBase floor(SAILS sails, String name) {
		for (MapDataBase floor : sails.locationManager.buildingDataBase.floorDataBases) {
			if (floor.directoryName.equals(name)) {
				return floor;
			}
		}
		throw new AssertionError(name);
	}

	private SAILSMapView showVenue() {
		assertTrue(sails.loadBuilding(VENUE));
		SAILSMapView mapView = new SAILSMapView(activity, null);
		mapView.setSAILSEngine(sails);
		activity.setContentView(mapView);
		// Idling runs the layout and posted work, so the view has a size before projections or
		// taps use it.
		shadowOf(Looper.getMainLooper()).idle();
		return mapView;
	}

	@Test
	public void theVenueLoadsAndTheMapShowsAFloorWithItsRegions() throws InterruptedException {
		SAILSMapView mapView = showVenue();
		List<MapDataBase> floors = sails.locationManager.buildingDataBase.floorDataBases;
		assertEquals("1F", floors.get(0).directoryName);
		assertEquals("2F", floors.get(1).directoryName);
		assertEquals(Arrays.asList("展馆一层", "飞机展台", "纪念品商店", "电梯 1F"), labels(floors.get(0).regions));
		assertEquals(Arrays.asList("展馆二层", "航空餐厅", "观景台", "电梯 2F"), labels(floors.get(1).regions));
		assertEquals(6, floors.get(0).graphNodes.size());
		assertEquals(6, floors.get(1).graphNodes.size());

		// An unknown floor name returns false and leaves the last loaded floor as the one browsed,
		// as the next assertion checks.
		assertTrue(mapView.loadFloorMap("2F"));
		assertTrue(mapView.loadFloorMap("1F"));
		assertFalse(mapView.loadFloorMap("3F"));
		assertEquals("1F", mapView.getCurrentBrowseFloorName());
		// the floor is fitted into the view: its centre in the middle, zoomed in to the hall
		GeoPoint center = mapView.getMapViewPosition().getCenter();
		assertEquals(22.0103, center.latitude, 1e-6);
		assertEquals(113.3705, center.longitude, 1e-6);
		assertEquals(18, mapView.getMapViewPosition().getZoomLevel());
		// one shape per region, the labels shown by the theme and the icons found beside IconPatterns
		int shapes = 0;
		for (Object item : mapView.listOverlay.getOverlayItems()) {
			shapes += item instanceof Polygon ? 1 : 0;
		}
		// Four shapes match the four 1F regions, while only three labels and three icons are
		// expected.
		assertEquals(4, shapes);
		int texts = 0, icons = 0;
		for (Object item : mapView.textListOverlay.getOverlayItems()) {
			texts += item instanceof TextOverlay ? 1 : 0;
			icons += item instanceof Marker ? 1 : 0;
		}
		assertEquals(3, texts);
		assertEquals(3, icons);
		// Masking with 0xFFFFFF drops the alpha byte, so only the RGB of the third region's fill
		// is compared.
		assertEquals(0xFFD9A0, mapView.regionList.get(2).getRender().fillPaint.getColor() & 0xFFFFFF);
		// a drag pans the map with the finger, the zoom-in button zooms it in
		long now = SystemClock.uptimeMillis();
		mapView.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 100, 200, 0));
		mapView.dispatchTouchEvent(MotionEvent.obtain(now, now + 100, MotionEvent.ACTION_MOVE, 150, 200, 0));
		mapView.dispatchTouchEvent(MotionEvent.obtain(now, now + 300, MotionEvent.ACTION_UP, 150, 200, 0));
		// At zoom 18 the world is 256 << 18 = 67,108,864 pixels wide, about 5.364e-6 degrees per
		// pixel. A 50-pixel drag to the right moves the centre about 2.68e-4 degrees west, to
		// about 113.370232.
		assertEquals(113.3705 - 50 * 360.0 / (256 << 18), mapView.getMapViewPosition().getCenter().longitude, 1e-6);
		((ViewGroup) mapView.getChildAt(0)).getChildAt(1).performClick();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
		assertEquals(19, mapView.getMapViewPosition().getZoomLevel());
		// the overlay thread takes up the redraw and goes back to waiting
		PausableThread overlayThread = mapView.getOverlayController();
		// Polls up to 100 times, 20 ms apart (about two seconds), for the thread to drain its work
		// and park; the asserts below fail if it never does.
		for (int i = 0; i < 100 && (overlayThread.hasWork() || overlayThread.getState() != Thread.State.WAITING); i++) {
			Thread.sleep(20);
		}
		assertFalse(overlayThread.hasWork());
		assertEquals(Thread.State.WAITING, overlayThread.getState());
	}

	@Test
	public void aZoomButtonPressedDuringTheAnimationZoomsItsOwnWay() {
		SAILSMapView mapView = showVenue();
		mapView.loadFloorMap("1F");
		ViewGroup buttons = (ViewGroup) mapView.getChildAt(0);
		for (int first = 0; first < 2; first++) {
			// zoom-out is the first button, zoom-in the second
			buttons.getChildAt(first).performClick();
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
			buttons.getChildAt(1 - first).performClick();
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
			// Each pair of presses cancels out, so the level must end at 18 in both orders. The
			// second press comes 50 ms into the first one's animation, and the 1000 ms idle lets
			// both finish.
			assertEquals(18, mapView.getMapViewPosition().getZoomLevel());
		}
	}

	@Test
	public void theCurrentLocationIsInTheRegionsHoldingIt() {
		// No view here: the lookups read the location manager's floor and position, which the test
		// sets directly.
		assertTrue(sails.loadBuilding(VENUE));
		SAILSLocationManager locationManager = sails.locationManager;
		// With no current floor or position set, no region is reported.
		assertTrue(sails.getCurrentInRegions().isEmpty());
		locationManager.currentMapDataBase = floor(sails, "1F");
		locationManager.finalLocator.setPosition(22.01048, 113.37080);
		// The point lies in both the shop's shape and the hall's, and the shop comes first in the
		// expected list.
		assertEquals(Arrays.asList("纪念品商店", "展馆一层"), labels(sails.getCurrentInRegions()));
		// Slightly further south, the point leaves the shop but stays in the hall.
		locationManager.finalLocator.setPosition(22.01030, 113.37080);
		assertEquals(Arrays.asList("展馆一层"), labels(sails.getCurrentInRegions()));
		// The same coordinates on 2F fall in that floor's third and first regions.
		locationManager.currentMapDataBase = floor(sails, "2F");
		locationManager.finalLocator.setPosition(22.01048, 113.37080);
		assertEquals(Arrays.asList("观景台", "展馆二层"), labels(sails.getCurrentInRegions()));
		// Longitude 113.37200 lies outside every 2F region, so the list is empty.
		locationManager.finalLocator.setPosition(22.01048, 113.37200);
		assertTrue(sails.getCurrentInRegions().isEmpty());
	}

	/**
	 * A down and an up 50 ms apart at one pixel. The 400 ms idle runs past the window in which a
	 * second tap would make a double tap, so the tap is handled as single.
	 */
	private static void tap(SAILSMapView mapView, int x, int y) {
		long now = SystemClock.uptimeMillis();
		mapView.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
		mapView.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
	}

	@Test
	public void aTapDropsAPinThatCallsBackAndMarkersFollowTheFloor() {
		SAILSMapView mapView = showVenue();
		mapView.loadFloorMap("1F");
		// Anchored at bottom-centre, the 30-pixel-tall pin covers the 30 pixels above its point;
		// the later taps 15 pixels up aim at its middle.
		Drawable pin = Marker.boundCenterBottom(new BitmapDrawable(activity.getResources(),
				Bitmap.createBitmap(20, 30, Bitmap.Config.ARGB_8888)));
		final List<MarkerManager.LocationRegionMarker> dropped = new ArrayList<>();
		final List<MarkerManager.LocationRegionMarker> clicked = new ArrayList<>();
		PinMarkerManager pins = mapView.getPinMarkerManager();
		pins.setOnPinMarkerGenerateCallback(pin, dropped::add);
		pins.setOnPinMarkerClickCallback(clicked::add);

		// Projected with 1F shown; the later taps reuse these pixels after the floor changes.
		Point shop = mapView.getProjection().toPixels(new GeoPoint(22.01048, 113.37080), null);
		tap(mapView, shop.x, shop.y);
		assertEquals(1, dropped.size());
		// The dropped pin's region carries the shown floor and the tapped point as its centre,
		// within 1e-5 degrees.
		LocationRegion dropAt = dropped.get(0).locationRegion;
		assertEquals("1F", dropAt.getFloorName());
		assertEquals(113.37080, dropAt.getCenterLongitude(), 1e-5);
		assertEquals(22.01048, dropAt.getCenterLatitude(), 1e-5);
		// Dropping a pin does not count as clicking it.
		assertTrue(clicked.isEmpty());

		// once drawn, a tap on the pin calls back and drops no second pin
		mapView.draw(new Canvas(Bitmap.createBitmap(mapView.getWidth(), mapView.getHeight(), Bitmap.Config.ARGB_8888)));
		tap(mapView, shop.x, shop.y - 15);
		assertEquals(1, clicked.size());
		assertSame(dropped.get(0), clicked.get(0));
		assertEquals(1, dropped.size());

		// a region marker shows only on its floor, and the pin only on the pin's floor
		LocationRegion deck = floor(sails, "2F").regions.get(2);
		mapView.getMarkerManager().setLocationRegionMarker(deck, pin);
		// With 1F shown, the 2F region's marker stays out of the overlay while the 1F pin remains.
		assertTrue(mapView.getMarkerManager().markerOverlay.getOverlayItems().isEmpty());
		assertEquals(1, pins.markerOverlay.getOverlayItems().size());
		mapView.loadFloorMap("2F");
		assertEquals(1, mapView.getMarkerManager().markerOverlay.getOverlayItems().size());
		assertTrue(pins.markerOverlay.getOverlayItems().isEmpty());
		// where the hidden pin sat, a tap upstairs is no click on it
		tap(mapView, shop.x, shop.y - 15);
		assertEquals(1, clicked.size());

		// markers of a region without a floor are skipped by the lookups
		LocationRegion nowhere = new LocationRegion();
		mapView.getMarkerManager().setLocationRegionMarker(nowhere, pin);
		pins.setRegionMarker(nowhere, pin);
		// Neither manager returns a region at the shop's pixels, so floorless markers are passed
		// over.
		assertTrue(mapView.getMarkerManager().getLocationRegionByMarkerXY(shop.x, shop.y).isEmpty());
		assertTrue(pins.getLocationRegionByMarkerXY(shop.x, shop.y).isEmpty());
	}

	@Test
	public void twoTapsWithinTheDoubleTapWindowZoomInAndDropNoPin() {
		SAILSMapView mapView = showVenue();
		mapView.loadFloorMap("1F");
		final List<MarkerManager.LocationRegionMarker> dropped = new ArrayList<>();
		mapView.getPinMarkerManager().setOnPinMarkerGenerateCallback(Marker.boundCenterBottom(new BitmapDrawable(
				activity.getResources(), Bitmap.createBitmap(20, 30, Bitmap.Config.ARGB_8888))), dropped::add);
		// Two taps 250 ms apart fall inside the double-tap window. The final 1000 ms idle lets the
		// zoom finish and gives any pending single tap time to drop a pin.
		for (int i = 0; i < 2; i++) {
			long now = SystemClock.uptimeMillis();
			mapView.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 200, 300, 0));
			mapView.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, 200, 300, 0));
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(250));
		}
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
		assertEquals(19, mapView.getMapViewPosition().getZoomLevel());
		assertTrue(dropped.isEmpty());
	}

	@Test
	public void zoomingByTheMapPositionRedrawsTheOverlays() {
		SAILSMapView mapView = showVenue();
		mapView.loadFloorMap("1F");
		Object shape = mapView.listOverlay.getOverlayItems().get(0);
		// Zooming through the map position rather than the view still rebuilds the region shapes,
		// so the first overlay item is a new object afterwards.
		mapView.getMapViewPosition().zoomIn();
		assertEquals(19, mapView.getMapViewPosition().getZoomLevel());
		assertNotSame(shape, mapView.listOverlay.getOverlayItems().get(0));
	}

	@Test
	public void aRegionOfFewerThanTwoPointsKeepsItsCenter() {
		Region region = new Region();
		// An empty point list is accepted without throwing.
		region.setPoints(new ArrayList<GeoPoint>());
		region.setPoints(Arrays.asList(new GeoPoint(22.01, 113.37)));
		// With one point the centre is not recomputed, so the latitude stays at its default of 0.
		assertEquals(0, region.getCenterLat(), 0);
	}
}

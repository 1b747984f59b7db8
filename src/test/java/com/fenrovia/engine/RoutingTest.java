/*
 * Checks path routing on the shipped venue through a map view. Each test loads the venue, shows a
 * floor, sets start and target regions on the view's PathRoutingManager and enables its handler.
 * It then advances the main looper so routing runs, and compares the listener's calls, logged in
 * order as strings, with the route's nodes and the points drawn on the shown floor. Some tests
 * place the user by writing the location manager's floor and smoothed coordinates and setting the
 * static in-building flag by reflection. The after-test hook resets that flag and the static route
 * mode, since both outlive a test.
 */
package com.fenrovia.engine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import com.fenrovia.engine.core.model.GeoPoint;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * Routing on the shipped venue: a route across its floors, drawn on the shown floor.
 */
@RunWith(RobolectricTestRunner.class)
public class RoutingTest {
	/**
	 * Built anew for each test, since JUnit makes a new instance per test method.
	 */
	private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
	/**
	 * Every listener call in arrival order, so assertions can check both content and sequence.
	 */
	private final List<String> heard = new ArrayList<String>();

	private final PathRoutingManager.OnRoutingUpdateListener listener = new PathRoutingManager.OnRoutingUpdateListener() {
		public void onSwitchFloorInfoRefresh(List<PathRoutingManager.SwitchFloorInfo> list, int nearestIndex) {
			// Logged as "switch <nearestIndex>" followed by one "from>to:nodeType/direction" entry
			// per floor switch.
			StringBuilder text = new StringBuilder("switch " + nearestIndex);
			for (PathRoutingManager.SwitchFloorInfo info : list) {
				text.append(" " + info.fromFloorname + ">" + info.toFloorname + ":" + info.nodeType + "/" + info.direction);
			}
			heard.add(text.toString());
		}

		public void onReachNearestTransferDistanceRefresh(int meters, int nextTransferType) {
			heard.add("transfer " + meters + " " + nextTransferType);
		}

		public void onTotalDistanceRefresh(int meters) {
			heard.add("distance " + meters);
		}

		public void onArrived(LocationRegion targetRegion) {
			heard.add("arrived " + targetRegion.label);
		}

		public void onRouteSuccess() {
			heard.add("success");
		}

		public void onRouteFail() {
			heard.add("fail");
		}

		public void onPathDrawFinish() {
			heard.add("drawn");
		}
	};

	/**
	 * Advances the main looper and the shared clock by the given milliseconds.
	 */
	private static void idle(int millis) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
	}

	private static List<String> regions(PathRoutingManager routing) {
		List<String> regions = new ArrayList<String>();
		for (SAILS.GeoNode node : routing.pathNodes) {
			// Each node's floor, followed by its region's label when it lies in one.
			regions.add(node.floorname + (node.BelongsRegion == null ? "" : " " + node.BelongsRegion.label));
		}
		return regions;
	}

	static List<String> points(PathRoutingManager routing) {
		List<String> points = new ArrayList<String>();
		for (GeoPoint point : routing.getCurrentFloorRoutingPathNodes()) {
			// Five decimals of a degree, about a metre, so small numeric noise does not change the
			// strings.
			points.add(String.format("%.5f,%.5f", point.longitude, point.latitude));
		}
		return points;
	}

	/**
	 * The same setup as the README test, with the listener attached last.
	 */
	private SAILSMapView showVenue() {
		SAILSMapView mapView = new SAILSMapView(activity, null);
		activity.setContentView(mapView);
		SAILS sails = new SAILS(activity);
		sails.loadBuilding(VenueMapTest.VENUE);
		mapView.setSAILSEngine(sails);
		mapView.loadFloorMap("1F");
		mapView.getPathRoutingManager().setOnRoutingUpdateListener(listener);
		return mapView;
	}

	private static LocationRegion region(SAILSMapView mapView, String label) {
		return mapView.sails.findRegionsByLabel(label).get(0);
	}

	@After
	public void normalRoutingOutside() throws ReflectiveOperationException {
		// routeMode is static, so a mode set by one test would carry into the next without this
		// reset.
		PathRoutingManager.routeMode = PathRoutingManager.NORMAL_ROUTING;
		inBuilding(false);
	}

	// the in-building state, which BLE scans set through BTLEFloorDetermine.updateBuildingState
	private static void inBuilding(boolean in) throws ReflectiveOperationException {
		// A private static field, so the reflective set passes null as its target.
		Field field = BTLEFloorDetermine.class.getDeclaredField("inBuilding");
		field.setAccessible(true);
		field.set(null, in);
	}

	@Test
	public void aRouteFromAShopToAnotherFloorIsDrawnOnTheShownFloor() {
		SAILSMapView mapView = new SAILSMapView(activity, null);
		activity.setContentView(mapView);
		// README: route on the shipped venue
		SAILS sails = new SAILS(activity);
		sails.loadBuilding(VenueMapTest.VENUE);
		mapView.setSAILSEngine(sails);
		mapView.loadFloorMap("1F");
		PathRoutingManager routing = mapView.getPathRoutingManager();
		routing.setStartRegion(sails.findRegionsByLabel("飞机展台").get(0));
		routing.setTargetRegion(sails.findRegionsByLabel("观景台").get(0));
		routing.setOnRoutingUpdateListener(listener);
		routing.enableHandler();
		// README end
		idle(600);
		// With no location the nearest index is -1. The route's two switches are 1F to 2F at node
		// type 7, direction 1, then 2F to the target at type 8, direction 3.
		String refresh = "switch -1 1F>2F:7/1 2F>觀景台:8/3";
		// First run: success, the 146 m total, the switch list, then the drawing.
		assertEquals(Arrays.asList("success", "distance 146", refresh, "drawn"), heard);
		assertEquals(146, routing.getPathDistance());
		// from the shop's centre onto the path, through the elevator on both floors, to the deck
		assertEquals(Arrays.asList("1F", "1F", "1F", "1F", "1F 电梯 1F", "2F 电梯 2F", "2F", "2F", "2F 观景台"), regions(routing));
		assertTrue(mapView.getOverlays().contains(routing.routeOverlay));
		// Only the 1F part is drawn: from the shop along the corridor to the elevator at
		// 113.37050,22.01010.
		assertEquals(Arrays.asList("113.37020,22.01048", "113.37020,22.01048", "113.37020,22.01030", "113.37050,22.01030",
				"113.37050,22.01010"), points(routing));
		// the unchanged route is not drawn again; the other floor shows its part
		idle(1000);
		// A further second brings distance and switch twice more and nothing else, so refreshes
		// come about every 500 ms.
		assertEquals(Arrays.asList("distance 146", refresh, "distance 146", refresh), heard.subList(4, heard.size()));
		mapView.loadFloorMap("2F");
		// Showing 2F redraws, and the drawn part now starts at the elevator.
		idle(500);
		assertEquals("drawn", heard.get(heard.size() - 1));
		assertEquals(Arrays.asList("113.37050,22.01010", "113.37050,22.01030", "113.37080,22.01030", "113.37080,22.01048"),
				points(routing));
	}

	@Test
	public void withoutAPathTheRouteFailsAndNothingIsDrawn() {
		SAILSMapView mapView = showVenue();
		PathRoutingManager routing = mapView.getPathRoutingManager();
		routing.setStartRegion(region(mapView, "飞机展台"));
		routing.setTargetRegion(region(mapView, "观景台"));
		// the floors are joined by an elevator only
		routing.setRouteMode(PathRoutingManager.STAIR_ONLY);
		routing.enableHandler();
		idle(1000);
		// The handler keeps retrying, so one second of looper time logs two failures.
		assertEquals(Arrays.asList("fail", "fail"), heard);
		assertFalse(routing.isRoutingSuccess());
		assertTrue(routing.getCurrentFloorRoutingPathNodes().isEmpty());
		// The handler is still running, so changing the mode back lets the next run succeed.
		routing.setRouteMode(PathRoutingManager.NORMAL_ROUTING);
		idle(500);
		assertTrue(routing.isRoutingSuccess());
	}

	@Test
	public void aRouteOnOneFloorTakesNoTransfer() {
		SAILSMapView mapView = showVenue();
		PathRoutingManager routing = mapView.getPathRoutingManager();
		routing.setStartRegion(region(mapView, "飞机展台"));
		routing.setTargetRegion(region(mapView, "纪念品商店"));
		routing.enableHandler();
		idle(600);
		// One floor gives a single switch entry, straight to the target at type 8.
		assertEquals(Arrays.asList("success", "distance 101", "switch -1 1F>紀念品商店:8/3", "drawn"), heard);
		assertEquals(Arrays.asList("1F", "1F", "1F", "1F", "1F", "1F 纪念品商店"), regions(routing));
	}

	@Test
	public void fromTheCurrentLocationOnceLocatedUntilArrival() throws ReflectiveOperationException {
		SAILSMapView mapView = showVenue();
		PathRoutingManager routing = mapView.getPathRoutingManager();
		routing.setStartRegion(PathRoutingManager.MY_LOCATION);
		routing.setTargetRegion(region(mapView, "观景台"));
		routing.enableHandler();
		idle(600);
		// With no location yet the route does not run, so nothing is logged.
		assertTrue(heard.isEmpty());
		// Routing from MY_LOCATION puts the view into centre lock and following the phone's
		// heading.
		assertEquals(SAILSMapView.LOCATION_CENTER_LOCK | SAILSMapView.FOLLOW_PHONE_HEADING, mapView.getMode());
		// located near the souvenir shop, then a step into the corridor
		SAILSLocationManager locationManager = mapView.sails.locationManager;
		// Writes the state that scans and the locators would otherwise set.
		inBuilding(true);
		locationManager.currentMapDataBase = VenueMapTest.floor(mapView.sails, "1F");
		locationManager.finalLocator.smoothLongitude = 113.37080;
		locationManager.finalLocator.smoothLatitude = 22.01045;
		idle(500);
		String refresh = "switch 0 1F>2F:7/1 2F>觀景台:8/3";
		// Now located, the nearest switch index is 0, and the elevator (type 7) is reported 70 m
		// ahead.
		assertEquals(Arrays.asList("success", "distance 143", refresh, "transfer 70 7", "drawn"), heard);
		assertEquals("113.37080,22.01045", points(routing).get(0));
		locationManager.finalLocator.smoothLongitude = 113.37060;
		locationManager.finalLocator.smoothLatitude = 22.01030;
		idle(500);
		// The step cuts the total to 106 m and the elevator to 32 m, and the route is drawn again
		// from the new spot.
		assertEquals(Arrays.asList("distance 106", refresh, "transfer 32 7", "drawn"), heard.subList(5, heard.size()));
		assertEquals(Arrays.asList("113.37060,22.01030", "113.37060,22.01030", "113.37050,22.01030", "113.37050,22.01010"),
				points(routing));
		// a list kept from an earlier route, with the same ends and a transfer this route doesn't pass
		SAILS.GeoNode elsewhere = new SAILS.GeoNode(113.37060, 22.01030);
		elsewhere.BelongsRegion = region(mapView, "飞机展台");
		routing.switchFloorInfos = new ArrayList<PathRoutingManager.SwitchFloorInfo>(routing.switchFloorInfos);
		// Puts an extra elevator switch in position 1 of the list, at a node whose region is the
		// stand.
		routing.switchFloorInfos.add(1, routing.new SwitchFloorInfo(elsewhere, PathRoutingManager.SwitchFloorInfo.ELEVATOR, 1, "2F"));
		idle(500);
		// The extra entry leaves the logged distance, switch text and transfer unchanged.
		assertEquals(Arrays.asList("distance 106", refresh, "transfer 32 7"), heard.subList(9, 12));
		heard.subList(9, heard.size()).clear();
		// on the deck upstairs
		locationManager.currentMapDataBase = VenueMapTest.floor(mapView.sails, "2F");
		locationManager.finalLocator.smoothLongitude = 113.37080;
		locationManager.finalLocator.smoothLatitude = 22.01048;
		// Standing on the deck on 2F ends the route: arrival is logged, routing is disabled and
		// nothing is drawn.
		idle(1000);
		assertEquals(Arrays.asList("arrived 观景台"), heard.subList(9, heard.size()));
		assertTrue(routing.isArriveTarget());
		assertFalse(routing.isRoutingEnable());
		assertTrue(routing.getCurrentFloorRoutingPathNodes().isEmpty());
	}

	@Test
	public void aRouteFromAPointStartsAtItsProjectionOnAPathRunningNorth() {
		SAILS sails = new SAILS(activity);
		assertTrue(sails.loadBuilding(VenueMapTest.VENUE));
		MapDataBase floor = VenueMapTest.floor(sails, "1F");
		// the path from node 1 to the stand runs due north
		List<SAILS.GeoNode> route = floor.computeRoute(113.37022, 22.01032, floor.findRegionsByLabel("飞机展台").get(0));
		// The second node is the start point's projection: the path's longitude at the start's own
		// latitude.
		assertEquals(113.37020, route.get(1).longitude, 1e-6);
		assertEquals(22.01032, route.get(1).latitude, 1e-6);
	}
}

/*
 * Runs under Robolectric with one SAILS engine per test. Each test either writes a small building
 * into a temporary folder or loads the shared VenueMapTest.VENUE, then asserts on the parsed
 * BuildingDataBase: floors, access points, beacons, regions, the path graph, magic nodes and
 * fingerprint patterns. Fingerprint tests call loadFingerPrints and then poll isNewMapDataBase
 * before they assert.
 */
package com.fenrovia.engine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The rules loading and linking a building rests on: what the files' parsers keep and drop, region
 * containment, and the links between floors, regions, paths and beacons.
 */
@RunWith(RobolectricTestRunner.class)
public class BuildingRulesTest {
	/**
	 * Gives each test a fresh root that is deleted afterwards, so one test's files never reach
	 * another.
	 */
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	/**
	 * JUnit makes a new instance for each test method, so each test gets its own engine.
	 */
	private final SAILS sails = new SAILS(RuntimeEnvironment.getApplication());

	/**
	 * Paths are relative to the temporary root and may name a floor folder, which is created as
	 * needed.
	 */
	private void write(String path, String text) throws IOException {
		File file = new File(folder.getRoot(), path);
		file.getParentFile().mkdirs();
		Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
	}

	/**
	 * Fails the test at once if the building does not load, then returns the engine's parsed
	 * building.
	 */
	private BuildingDataBase load() {
		assertTrue(sails.loadBuilding(folder.getRoot()));
		return sails.locationManager.buildingDataBase;
	}

	@Test
	public void floorsNeedAnIdAndANameAndAreSortedByNumber() throws IOException {
		// Of the four floors, only B (number -1) and U (number 2) are kept: 3F has id 0, and the
		// id-7 floor has no name.
		write("floorlist.xml", "<FloorList><floor id=\"0\" number=\"3\" name=\"3F\"/><floor id=\"7\" number=\"4\"/>"
				+ "<floor id=\"2\" number=\"2\" name=\"U\"/><floor id=\"1\" number=\"-1\" name=\"B\" desc=\"Parking\"/></FloorList>");
		// without index.xml the floor's map is map.xml; without either nothing of it loads
		write("B/map.xml", "<osm/>");
		write("U/region.xml", "<osm><node id=\"1\" lat=\"0\" lon=\"0\"/><node id=\"2\" lat=\"0\" lon=\"1\"/>"
				+ "<node id=\"3\" lat=\"1\" lon=\"1\"/><way id=\"1\"><nd ref=\"1\"/><nd ref=\"2\"/><nd ref=\"3\"/></way></osm>");
		BuildingDataBase building = load();
		assertEquals(2, building.floorDataBases.size());
		// Sorted by number, so -1 comes before 2 whatever the order in the file.
		assertEquals("B", building.floorDataBases.get(0).directoryName);
		assertEquals("U", building.floorDataBases.get(1).directoryName);
		// The list opens with a header entry. A negative floor gives B with its absolute number in
		// two digits, then three spaces and the desc; a positive floor gives F. So -1 with Parking
		// gives "B01   Parking" and 2 gives "F02".
		assertEquals(Arrays.asList("+ FLOOR", "B01   Parking", "F02"), building.floorLabels);
		assertEquals("map.xml", building.floorDataBases.get(0).vectorMapFile.getName());
		assertNull(building.floorDataBases.get(1).vectorMapFile);
		assertTrue(building.floorDataBases.get(1).regions.isEmpty());
		// The B folder, which has no floorlist.xml of its own, does not load as a building.
		assertFalse(sails.loadBuilding(new File(folder.getRoot(), "B")));
	}

	@Test
	public void fingerprintsKeepOnlyListedApsStrongestFirst() throws IOException, InterruptedException {
		write("floorlist.xml", "<FloorList><floor id=\"1\" number=\"1\" name=\"1F\"/></FloorList>");
		write("1F/index.xml", "<sailsfloor><floor><read type=\"fingerprintlist\" filepath=\"rss.xml\"/>"
				+ "<parameter map_scale=\"2.5\"/></floor></sailsfloor>");
		write("1F/aplist.xml", "<WiFiAPList><ap id=\"3\" ssid=\"C\" maxholdpwd=\"-40\"/><ap id=\"1\" ssid=\"A\"/>"
				+ "<ap id=\"2\" maxholdpwd=\"-40\"/></WiFiAPList>");
		write("1F/btaplist.xml", "<BTAPList><ap id=\"9\" ssid=\"B9\" maxholdpwd=\"-58\"/></BTAPList>");
		write("1F/rss.xml", "<RSSFingerPrintList><way><node type=\"WIFI\" lon=\"1\" lat=\"2\">"
				+ "<ap id=\"1\" ssid=\"A\" avgPow=\"-70\"/><ap id=\"2\" ssid=\"B\" avgPow=\"-30\"/><ap id=\"3\" ssid=\"C\" avgPow=\"-50\"/>"
				+ "</node></way></RSSFingerPrintList>");
		write("1F/btrss.xml", "<RSSFingerPrintList><way><node type=\"BTLE\" lon=\"1\" lat=\"2\">"
				+ "<ap id=\"8\" ssid=\"B8\" avgPow=\"-50\"/><ap id=\"9\" ssid=\"B9\" avgPow=\"-60\"/></node></way></RSSFingerPrintList>");
		MapDataBase floor = load().floorDataBases.get(0);
		// map_scale is read from the parameter element of the floor's index.xml.
		assertEquals(2.5, floor.mapScale, 0);
		// Ids 1 and 3 are kept and ap 2, which has no ssid, is dropped, as the print below also
		// shows.
		assertEquals(2, floor.wifiAps.size());
		assertEquals(1, floor.wifiAps.get(0).mac);
		assertEquals(-58, floor.beacons.get(0).maxHoldPwd, 0);
		assertEquals("B9", floor.beacons.get(0).nameBTLE);
		// Each beacon points back to the floor that loaded it.
		assertSame(floor, floor.beacons.get(0).mapDataBase);

		assertTrue(floor.loadFingerPrints(null));
		// Waits up to 100 × 20 ms, about two seconds, for the floor to report its new prints.
		for (int i = 0; i < 100 && !floor.isNewMapDataBase(); i++) {
			Thread.sleep(20);
		}
		// Gives one group for the WiFi prints and one for the BTLE prints.
		assertEquals(2, floor.fingerPrintGroups.size());
		for (java.util.List<GeoFingerPrint> group : floor.fingerPrintGroups) {
			GeoFingerPrint print = group.get(0);
			if (print.mode == GeoFingerPrint.WIFI_MODE) {
				// Trace: the unlisted ap 2 at -30 is dropped, then ap 3 at -50 comes before ap 1
				// at -70.
				assertEquals(Arrays.asList(-50.0, -70.0), print.wifiRssi);
				assertEquals(3, print.wifiAPs.get(0).mac);
			} else {
				// Of BT ids 8 and 9, only 9 is in btaplist.xml, and the print holds the floor's
				// own beacon object.
				assertEquals(1, print.beacons.size());
				assertSame(floor.beacons.get(0), print.beacons.get(0));
			}
		}
	}

	@Test
	public void beaconsNeedTheIdsOfTheirTypeAndFindTheirFloor() {
		assertTrue(sails.loadBuilding(VenueMapTest.VENUE));
		BuildingDataBase building = sails.locationManager.buildingDataBase;
		assertEquals(12, building.beacons.size());
		Beacon first = building.beacons.get(0);
		// ID_BTLE is stored as the id that addressToId derives from the MAC text.
		assertEquals(Beacon.addressToId("D0:00:00:00:01:01"), first.idBTLE);
		assertEquals("欢迎来到航展", first.push_name);
		assertSame(building.floorDataBases.get(0), first.mapDataBase);
		// Beacons 0 and 3 are matched to floors 0 and 1.
		assertSame(building.floorDataBases.get(1), building.beacons.get(3).mapDataBase);
		Beacon wifi = building.beacons.get(6);
		// Type 1 carries a WiFi id.
		assertEquals(1, wifi.beaconType);
		assertEquals(Beacon.addressToId("00:11:22:33:44:01"), wifi.idWiFi);
		assertEquals(113.37020, wifi.longitude, 0);
	}

	@Test
	public void beaconsWithoutTheIdsOfTheirTypeAreDropped() throws IOException {
		write("floorlist.xml", "<FloorList><floor id=\"1\" number=\"1\" name=\"1F\"/></FloorList>");
		write("beacons.xml", "<osm><node lat=\"1\" lon=\"2\"><tag k=\"BEACON_TYPE\" v=\"3\"/><tag k=\"ID_BTLE\" v=\"5\"/></node>"
				+ "<node lat=\"1\" lon=\"2\"><tag k=\"BEACON_TYPE\" v=\"2\"/><tag k=\"ID_WIFI\" v=\"6\"/></node>"
				+ "<node lat=\"1\" lon=\"2\"><tag k=\"beacon_type\" v=\"3\"/><tag k=\"ID_BTLE\" v=\"5\"/><tag k=\"ID_WIFI\" v=\"6\"/>"
				+ "<tag k=\"IBEACON_PREFIX\" v=\"0201\"/><tag k=\"FLOOR\" v=\"9\"/></node></osm>");
		BuildingDataBase building = load();
		// Type 3 with only ID_BTLE is dropped, as is type 2 with only ID_WIFI; the node carrying
		// both ids is the one kept.
		assertEquals(1, building.beacons.size());
		Beacon both = building.beacons.get(0);
		assertEquals(6, both.idWiFi);
		// The iBeacon prefix is kept as the tag's text.
		assertEquals("0201", both.iBeacon.prefix);
		// FLOOR 9 matches no listed floor, so the beacon gets no floor database.
		assertNull(both.mapDataBase);
	}

	@Test
	public void transferRegionsHoldTheirPathNodesAndJoinTheFloors() {
		assertTrue(sails.loadBuilding(VenueMapTest.VENUE));
		BuildingDataBase building = sails.locationManager.buildingDataBase;
		LocationRegion hall = building.floorDataBases.get(0).regions.get(0);
		LocationRegion lift1 = building.floorDataBases.get(0).regions.get(3);
		LocationRegion lift2 = building.floorDataBases.get(1).regions.get(3);
		// containment is strict to the outline, and the hall holds every node of its floor
		assertTrue(lift1.isInRegion(113.37050, 22.01010));
		assertFalse(lift1.isInRegion(113.37050, 22.01020));
		assertFalse(lift1.isInRegion(113.37060, 22.01010));
		assertEquals(6, hall.pathNodes.size());
		assertEquals(1, lift1.getFloorNumber());
		assertEquals("2F", lift2.getFloorName());
		// a node takes the region that is not the boundary
		assertSame(lift1, lift1.pathNodes.get(0).region);
		// Node 6 on the first floor and node 11 on the second are the elevator's nodes.
		assertEquals(6, lift1.pathNodes.get(0).id);
		assertEquals(11, lift2.pathNodes.get(0).id);
		// the elevator's nodes are neighbours across the floors, both ways
		DijkstraAlgorithm3D.Dijkstra3DNode node6 = null, node11 = null;
		for (DijkstraAlgorithm3D.Dijkstra3DNode node : building.graphNodes) {
			// Scans every graph node, keeping the last one with each id; if either id is missing,
			// the test fails with a NullPointerException below.
			node6 = node.nodeId == 6 ? node : node6;
			node11 = node.nodeId == 11 ? node : node11;
		}
		assertTrue(node6.mNeighborList.contains(node11));
		assertTrue(node11.mNeighborList.contains(node6));
		// Besides node 11, node 6 has exactly one other neighbour.
		assertEquals(2, node6.mNeighborList.size());
	}

	@Test
	public void aPathRefToAnUnknownNodeIsSkippedAndTheFloorLoadsOn() throws IOException {
		write("floorlist.xml", "<FloorList><floor id=\"1\" number=\"1\" name=\"1F\"/></FloorList>");
		write("1F/map.xml", "<osm/>");
		// Way 1 refers to node 9, which the file never defines.
		write("1F/path.xml", "<osm><node id=\"1\" lat=\"0\" lon=\"0\"/><node id=\"2\" lat=\"0\" lon=\"0.001\"/>"
				+ "<node id=\"3\" lat=\"0.001\" lon=\"0.001\"/><way id=\"1\"><nd ref=\"1\"/><nd ref=\"9\"/><nd ref=\"2\"/></way>"
				+ "<way id=\"2\"><nd ref=\"2\"/><nd ref=\"3\"/></way></osm>");
		write("1F/region.xml", "<osm><node id=\"11\" lat=\"0.0009\" lon=\"0.0009\"/><node id=\"12\" lat=\"0.0009\" lon=\"0.0011\"/>"
				+ "<node id=\"13\" lat=\"0.0011\" lon=\"0.0011\"/><way id=\"1\"><nd ref=\"11\"/><nd ref=\"12\"/><nd ref=\"13\"/>"
				+ "<nd ref=\"11\"/><tag k=\"label\" v=\"R\"/></way></osm>");
		MapDataBase floor = load().floorDataBases.get(0);
		assertEquals(2, floor.pathPolylines.size());
		// Way 1 keeps nodes 1 and 2 only, with 9 skipped, and still counts as a polyline.
		assertEquals(2, floor.pathPolylines.get(0).size());
		// The region's way ends on its first node, and its label tag is R.
		assertEquals(1, floor.regions.size());
	}

	@Test
	public void magicNodesWithAMacAreKeptWithTheirModel() {
		assertTrue(sails.loadBuilding(VenueMapTest.VENUE));
		MapDataBase floor = sails.locationManager.buildingDataBase.floorDataBases.get(0);
		String nodes = "<osm><node id=\"1\" lat=\"22.0103\" lon=\"113.3702\"><tag k=\"type\" v=\"MN-P01\"/>"
				+ "<tag k=\"mac_address\" v=\"00:11:22:33:44:55\"/><tag k=\"height\" v=\"3\"/></node>"
				+ "<node id=\"2\" lat=\"0\" lon=\"0\"/></osm>";
		floor.loadMagicNodes(new java.io.InputStreamReader(new java.io.ByteArrayInputStream(nodes.getBytes(StandardCharsets.UTF_8)),
				StandardCharsets.UTF_8));
		// Node 2 has no tags and is not kept.
		assertEquals(1, floor.magicNodeDataBases.size());
		// The type tag MN-P01 maps to TYPE_P01.
		assertEquals(MagicNodeDataBase.TYPE_P01, floor.magicNodeDataBases.first().model);
		// The serial is the MAC's last three bytes: 33:44:55 reads as 0x334455.
		assertEquals(0x334455, floor.magicNodeDataBases.first().serial);
	}

	@Test
	public void blePatternsAreBuiltFromTheBeaconFingerprints() throws IOException, InterruptedException {
		assertTrue(sails.loadBuilding(VenueMapTest.VENUE));
		MapDataBase floor = sails.locationManager.buildingDataBase.floorDataBases.get(0);
		assertTrue(floor.loadFingerPrints(null));
		for (int i = 0; i < 100 && !floor.isNewMapDataBase(); i++) {
			Thread.sleep(20);
		}
		// Built only after the prints have arrived, which the poll above waits for.
		floor.buildBtlePatterns();
		assertFalse(floor.patternPrints.isEmpty());
		// The first pattern and its first permit list share a longitude.
		assertEquals(floor.patternPrints.get(0).lon, floor.patternPrints.get(0).permitLists.get(0).lon, 0);
	}
}

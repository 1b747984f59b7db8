/*
 * Loads a building's floors from floorlist.xml and keeps them sorted with matching display labels.
 * It merges each floor's path graph into one list of 3D nodes, in which transfer regions link
 * floors through their goto lists. Routing snaps a position onto the nearest edge of its floor,
 * runs DijkstraAlgorithm3D.findPath from a region's first path node, then reads the route by
 * following previous links back to that node. Those previous links live on the shared graphNodes
 * and are reused while lastTargetNode still equals the entry node. loadFloorList must run before
 * routing and beacon parsing, because it calls buildNodeGraph, which fills graphNodes and
 * transferRegions, and parseBeacon resolves floors against the loaded list.
 */
package com.fenrovia.engine;

import android.util.Xml;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Manages the floors of a building.  Objects common to several floors, like elevators, are
 * represented by transfer regions, which connect the path graphs of the different floors.
 */
class BuildingDataBase {
	File rootDirectory = null;
	boolean editMode=false;
	/**
	 * Placeholder so currentFloor is non-null before addOrSelectFloor selects or creates a floor.
	 */
	MapDataBase currentFloor = new MapDataBase(this, "0", "initial", "initail", 0);
	/**
	 * Sorted with Collections.sort after loading and after each edit-mode insert; once
	 * addOrSelectFloor rebuilds the labels, floorLabels entry i + 1 describes element i.
	 */
	List<MapDataBase> floorDataBases = new ArrayList<MapDataBase>();
	/**
	 * Every region of type "transfer" from all floors, collected by buildNodeGraph and searched by
	 * findRegion on its self id.
	 */
	List<LocationRegion> transferRegions = new ArrayList<LocationRegion>();
	List<WiFiAP> wifiAPs = new ArrayList<WiFiAP>();
	List<Beacon> beacons = new ArrayList<Beacon>();
	/**
	 * Index 0 holds the "+ FLOOR" entry, so floor labels start at index 1.
	 */
	List<String> floorLabels = new ArrayList<String>();
	List<Beacon> fingerprintBeacons = new ArrayList<Beacon>();
	List<Beacon> trilaterationBeacons = new ArrayList<Beacon>();

	/**
	 * One 3D node for each floor graph node across all floors; nodes are looked up by nodeId
	 * together with their floor's sortKey.
	 */
	List<DijkstraAlgorithm3D.Dijkstra3DNode> graphNodes = new ArrayList<DijkstraAlgorithm3D.Dijkstra3DNode>();
	
	private MapDataBase overrideFloor = null;
	/**
	 * This flag, not a null check on overrideFloor, decides whether getOverrideFloor returns a
	 * floor.
	 */
	private boolean hasOverrideFloor = false;
	
	String buildingId;
	String buildingName;
	
	/**
	 * Entry node of the region used in the last findPath run; buildPathToRegion skips a new search
	 * while the entry node is unchanged.
	 */
	DijkstraAlgorithm3D.Dijkstra3DNode lastTargetNode = null;
	private List<SAILS.GeoNode> lastPath;
	/**
	 * Set together with lastPath when buildPathToRegion returns a complete route.
	 */
	private boolean hasPath;

	BuildingDataBase(final String id, final String name) {
		buildingId = id;
		buildingName = name;		
		floorLabels.add(0, "+ FLOOR");

	}

	/**
	 * Maps a floor number to a fixed-width label: -12 gives "B12", -3 gives "B03", 0 gives
	 * "Lobby", 5 gives "F05" and 12 gives "F12". The branches cover every int, so the result is
	 * non-null.
	 */
	public static String FloorNumToString(int floorNumber) {
		String result = null;
		
		if (floorNumber<=-10)
		{
			result = "B" + Integer.toString(-floorNumber);
		}
		else if (floorNumber>-10 && floorNumber<0)
		{
			result = "B0" + Integer.toString(-floorNumber);
		}
		else if (floorNumber==0)
		{
			result = "Lobby";
		}
		else if (floorNumber<10 && floorNumber>0)
		{
			result = "F0" + Integer.toString(floorNumber);
		}
		else if (floorNumber>=10)
		{
			result = "F" + Integer.toString(floorNumber);
		}
		
		return result;
	}

	
	/**
	 * Linear search that returns the first node with both the given node id and floor sortKey, or
	 * null when none matches.
	 */
	private DijkstraAlgorithm3D.Dijkstra3DNode findNode(final int nodeId, final int floor) {
		DijkstraAlgorithm3D.Dijkstra3DNode result = null;
		
		if (graphNodes != null) {
			for (DijkstraAlgorithm3D.Dijkstra3DNode node : graphNodes) {
				if (node.nodeId == nodeId && node.mapDataBase.sortKey==floor) {
					result = node;
					break;
				}
			}
		}
		return result;
	}

	/**
	 * Returns the first transfer region whose self id equals the target, or null; regions from
	 * every floor share this one list.
	 */
	private LocationRegion findRegion(final int targetRegionId) {
		
		if (transferRegions == null || transferRegions.isEmpty()) {
			return null;
		}
		
		for (LocationRegion region : transferRegions) {
			if (region.self == targetRegionId) {
				return region;
			}
		}
		return null;
	}
	
	
	/**
	 * Consumes the current element and all its children. Depth counts open tags, so for
	 * <a><b/></a> it goes 1, 2, 1, 0 and stops on the END_TAG of a. It must be called on a
	 * START_TAG.
	 */
	private void skipSubtree(final XmlPullParser parser) throws IOException, XmlPullParserException {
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
	 * Runs three passes whose order matters. Transfer regions are gathered first so findRegion can
	 * see regions on floors not yet visited. Every 3D node is created before any neighbor is
	 * linked, because neighbors are resolved through findNode on the full list. The lists are
	 * appended to, not cleared.
	 */
	private void buildNodeGraph() {

		
		for (MapDataBase mapdatabase : floorDataBases) {
			for (LocationRegion lr : mapdatabase.regions) {
				if (lr.type != null && lr.type.equals("transfer")) {
					transferRegions.add(lr);
				}
			}
		}
		
		/*
		 * Go through each floor and place its nodes in a total list
		 */
		for (MapDataBase mapdatabase : floorDataBases) {
			for (DijkstraAlgorithm.DijkstraNode node : mapdatabase.graphNodes) {
				graphNodes.add(new DijkstraAlgorithm3D.Dijkstra3DNode(node, mapdatabase));
			}
		}
		/*
		 * Now match each floor node with its node in the total list and create
		 * the neighbors
		 */
		for (MapDataBase mapdatabase : floorDataBases) {
			for (DijkstraAlgorithm.DijkstraNode node : mapdatabase.graphNodes) {
				// Finds the 3D wrapper of this floor node by id and floor, then copies its
				// neighbor list as 3D nodes resolved on the same floor.
				for (DijkstraAlgorithm3D.Dijkstra3DNode node3d : graphNodes) {
					if ( node.id==node3d.nodeId && mapdatabase.sortKey == node3d.mapDataBase.sortKey) {
						for (DijkstraAlgorithm.DijkstraNode innerNeighbor : node.mNeighborList) {
							DijkstraAlgorithm3D.Dijkstra3DNode neighbor = findNode(innerNeighbor.id, mapdatabase.sortKey);
							node3d.mNeighborList.add(neighbor);
						}
						/*
						 * If this is a transfer region, search through
						 * the list of goto's and establish connections
						 */
						if (node.region != null && 
								node.region.type != null && 
										node.region.type.equals("transfer") && 
										!node.region.goToList.isEmpty()) {
							
							// Each goto id names a target transfer region; the first missing
							// region, or one with null pathNodes, stops the loop, so later ids are
							// not linked.
							for (Integer val : node.region.goToList) {
								LocationRegion targetRegion = findRegion(val);
								if (targetRegion != null && targetRegion.pathNodes != null) {
									Iterator<DijkstraAlgorithm.DijkstraNode> targetPathNodes = targetRegion.pathNodes.iterator();
									DijkstraAlgorithm3D.Dijkstra3DNode neighbor = null;
									// Only the first path node of the target region serves as the
									// landing point on the other floor.
									if (targetPathNodes.hasNext()) {
										neighbor  = findNode(targetPathNodes.next().id, targetRegion.getFloorNumber());
										node3d.mNeighborList.add(neighbor);
									}
									// If the target region lists this region in its own goto list,
									// no reverse edge is added here, and that direction is left to
									// the target's goto entries. Otherwise the landing node gets
									// an edge back to this node, making the link two-way.
									boolean linksBack = false;
									for (Integer val2 : targetRegion.goToList) {
										if (node.region.self == val2)
										{
											linksBack = true;
											break;
										}
									}
									if (!linksBack && neighbor != null) {
										neighbor.mNeighborList.add(node3d);
									}
								}
								else {
									break;
								}
							}
						}
						// Only the first 3D node matching id and floor is linked; the scan over
						// graphNodes stops here.
						break;
					}
				}
			}
		}
	}
	
	/**
	 * Real-world Vincenty distance divided by the mapScale of the floor with that sortKey; 20 with
	 * scale 2 gives 10. If no floor matches, mapScale stays 0 and the double division yields
	 * infinity, or NaN for a zero distance.
	 */
	double scaledDistance(final double lon1, final double lat1, final double lon2, final double lat2, final int floor) {
		double result = SAILSLocationManager.vincentyDistance(lon1, lat1, lon2, lat2);
		double mapScale = 0;
		
		for (MapDataBase b : floorDataBases) {
			if (b.sortKey == floor) {
				mapScale = b.mapScale;
				break;
			}
		}
		
		// Divide the real world distance by the map scale of the floor
		return (result / mapScale);
	}
	
	/**
	 * Calculates the scaled length of a path consisting of GeoNodes.
	 * @param list The path used to calculate length.
	 * @return Returns the summed scaled distance between consecutive nodes on the same floor.
	 */
	double pathLength(final List<SAILS.GeoNode> list) {
		// Each step pairs the node at index with the one after it, and only pairs on the same
		// floor are summed, so a floor change adds nothing. For floors 1, 1, 2 only the first pair
		// counts. The break when index reaches size - 1 keeps the last node from being paired past
		// the end, and lists of fewer than two nodes give 0.
		double result = 0;
		int index = 0;
		
		if (list.size() >=2) {
			for (SAILS.GeoNode n : list) {
				if (list.get(index + 1).floornumber == n.floornumber) {
					result += scaledDistance(n.longitude, n.latitude, list.get(index + 1).longitude, list.get(index + 1).latitude,n.floornumber);
				}
				index++;
				if (index == list.size() - 1) {
					break;
				}
			}
			
		}
		return result;
	}
	
	/**
	 * In edit mode a new floor is added and made current, and the result is the label index of the
	 * floor whose directoryName equals selectedFloorName, or 0 if none does. Otherwise the floor
	 * with the given sortKey becomes current and the result is 1, or 0 with currentFloor unchanged
	 * when none matches. The node graph is not rebuilt here.
	 */
	int addOrSelectFloor(final int selectedFloorNumber, final String selectedFloorName, final String selectedFloorType) {
		int result = 0;
		if (editMode)
		{
			MapDataBase temp = new MapDataBase(this, "0", selectedFloorName, selectedFloorType, selectedFloorNumber);

			/*
			 * add the new floor and make it the current one
			 */
			temp.setNewMapDataBase();
			floorDataBases.add(temp);
			currentFloor = temp;

			// Sorting must come before the labels are rebuilt, so each label's position (index +
			// 1) matches the floor's position in floorDataBases.
			Collections.sort(floorDataBases);  //sorted by floor number

			floorLabels.clear();
			floorLabels.add(0, "+ FLOOR");
			
			int index = 0;
			
			for (MapDataBase d : floorDataBases) {
				if ("".equals(d.description) || d.description == null) {
					floorLabels.add(FloorNumToString(d.sortKey));
				}
				else {
					// For example, sortKey 2 with description "Parking" gives "F02   Parking".
					floorLabels.add(FloorNumToString(d.sortKey) + "   " + d.description);
				}
				// Index + 1 skips the "+ FLOOR" label at position 0; if several floors match, the
				// last one wins.
				if (d.directoryName.equals(selectedFloorName)) {
					result = index + 1;
				}
				index++;
			}
		}
		else
		{
			for (MapDataBase d : floorDataBases) {
				if (d.sortKey == selectedFloorNumber) {
					currentFloor = d;
					// With duplicate sortKeys, the last matching floor becomes current.
					result = 1;
				}
			}
		}
		return result;
	}
	
	/**
	 * Parses a beacon from the building MetaFile
	 * @param parser The file parser for the building MetaFile
	 * @return Returns the parsed beacon when it reaches the end of its own tag, or null if its
	 * type and ids are incomplete
	 * @throws IOException Thrown from parser
	 * @throws XmlPullParserException Thrown from parser
	 */
	Beacon parseBeacon(final XmlPullParser parser) throws IOException, XmlPullParserException {
		Beacon result = null;
		String storeLink = null;
		String pushLink = null;
		String pushName = null;
		String iBeaconPrefix = null;
		String iBeaconUUID = null;
		String iBeaconMajor = null;
		String iBeaconMinor = null;
		int iBeaconTxPower = 0;
		double latitude = 0;
		double longitude = 0;
		MapDataBase beaconFloor = null;
		String macWifi = null;
		String macBTLE=null;
		String wifiSSID=null;
		String btleName = null;
		long idBTLE=0;
		long idWiFi=0;
		int powBT = 0;
		int powWiFi=0;
		int beaconType=0;

		// Coordinates come from the beacon element's own attributes; a missing lat or lon stays 0.
		for (int i=0; i < parser.getAttributeCount(); i++) {
			if (parser.getAttributeName(i).equals("lat")) {
				latitude = Double.parseDouble(parser.getAttributeValue(i));
			}
			else if (parser.getAttributeName(i).equals("lon")) {
				longitude = Double.parseDouble(parser.getAttributeValue(i));
			}
		}

		int event;

		// The loop ends on the first END_TAG it sees. That is the beacon's own, because each child
		// tag's END_TAG is consumed by nextTag and any other child is consumed whole by
		// skipSubtree.
		while((event=parser.next())!= XmlPullParser.END_TAG) { // escape when beacon tag completes
			if (event == XmlPullParser.START_TAG) { // attribute value tags
				if (parser.getName().equals("tag")) { // checking for tag subset
					
					// Each tag element carries its key as attribute 0 and its value as attribute
					// 1, so attribute order in the file matters. Keys match case-insensitively and
					// unknown keys are ignored. Numeric values go through parseInt or parseLong,
					// which throw NumberFormatException on bad text.
					if (parser.getAttributeValue(0).equalsIgnoreCase("BEACON_TYPE")) {
						beaconType = Integer.parseInt(parser.getAttributeValue(1));
					}
					//**** WiFi special records *****//
					else if (parser.getAttributeValue(0).equalsIgnoreCase("MAC_WIFI")) {
						macWifi = parser.getAttributeValue(1);
					}
					else if (parser.getAttributeValue(0).equalsIgnoreCase("ID_WIFI")) {
						idWiFi = Long.parseLong(parser.getAttributeValue(1));
					}
					else if (parser.getAttributeValue(0).equalsIgnoreCase("WIFI_SSID")) {
						wifiSSID = parser.getAttributeValue(1);
					}
					else if (parser.getAttributeValue(0).equalsIgnoreCase("POW_WIFI")) {
						powWiFi = Integer.parseInt(parser.getAttributeValue(1));
					}
					//****** END WiFi Records ***********//

					//****** BTLE Records ***************//
					else if (parser.getAttributeValue(0).equalsIgnoreCase("MAC_BTLE")) {
						macBTLE = parser.getAttributeValue(1);
					}
					else if (parser.getAttributeValue(0).equalsIgnoreCase("ID_BTLE")) {
						idBTLE = Long.parseLong(parser.getAttributeValue(1));
					}
					else if (parser.getAttributeValue(0).equalsIgnoreCase("NAME_BTLE")) {
						btleName = parser.getAttributeValue(1);
					}
					else if (parser.getAttributeValue(0).equalsIgnoreCase("POW_BTLE")) {
						powBT = Integer.parseInt(parser.getAttributeValue(1));
					}
					//********** END BTLE Records ***************************//

					//************ iBeacon records ***************************//
					else if (parser.getAttributeValue(0).equalsIgnoreCase("IBEACON_1MTXPOWER")) {
						iBeaconTxPower = Integer.parseInt(parser.getAttributeValue(1));
					}
					else if (parser.getAttributeValue(0).equalsIgnoreCase("IBEACON_MAJOR")) {
						iBeaconMajor = parser.getAttributeValue(1);
					}
					else if (parser.getAttributeValue(0).equalsIgnoreCase("IBEACON_MINOR")) {
						iBeaconMinor = parser.getAttributeValue(1);
					}
					else if (parser.getAttributeValue(0).equalsIgnoreCase("IBEACON_PREFIX")) {
						iBeaconPrefix = parser.getAttributeValue(1);
					}
					else if (parser.getAttributeValue(0).equalsIgnoreCase("IBEACON_UUID")) {
						iBeaconUUID = parser.getAttributeValue(1);
					}
					//********** END iBeacon record *************************//
					//********** Begin link records *************************//
					else if (parser.getAttributeValue(0).equalsIgnoreCase("STORE_LINK")) {
						storeLink = parser.getAttributeValue(1);
					}
					else if (parser.getAttributeValue(0).equalsIgnoreCase("PUSH_LINK")) {
						pushLink = parser.getAttributeValue(1); 
					}
					else if (parser.getAttributeValue(0).equalsIgnoreCase("PUSH_NAME")) {
						pushName = parser.getAttributeValue(1);
					}
					else if (parser.getAttributeValue(0).equalsIgnoreCase("FLOOR")) {
						// Resolved against floorDataBases by sortKey, so floors must be loaded
						// before beacons are parsed; an unknown number leaves beaconFloor null.
						int floorNum = Integer.parseInt(parser.getAttributeValue(1));
						for (MapDataBase m : floorDataBases) {
							if (m.sortKey==floorNum) {
								beaconFloor = m;
								break;
							}
						}
					}
					// Moves onto this tag's END_TAG so the while condition does not take it for
					// the beacon's end.
					parser.nextTag();
				}
				else { // subtree elements need skipped
					skipSubtree(parser);
				}
			}
		}
		Beacon b = new Beacon();
		if (storeLink != null) {
			b.store_link = storeLink;
		}
		if (pushLink != null) {
			b.push_link = pushLink;
		}
		if (pushName != null) {
			b.push_name = pushName;
		}
		// The iBeacon record is built only when a prefix was given; the other iBeacon values may
		// still be null.
		if (iBeaconPrefix != null) {
			b.iBeacon = new Beacon.IBeacon(iBeaconPrefix, iBeaconUUID, iBeaconMajor, iBeaconMinor, iBeaconTxPower);
		}
		
		// The type picks which fields are copied. Type 1 takes the WiFi fields and needs a nonzero
		// WiFi id, 2 takes the BTLE fields and needs a nonzero BTLE id, and 3 takes both and needs
		// both ids. Any other type or a zero id returns null, discarding the parsed link and
		// iBeacon data.
		if (beaconType == 1 && idWiFi!=0) {
			b.longitude = longitude;
			b.latitude = latitude;
			b.mapDataBase = beaconFloor;
			b.macWiFi = macWifi;
			b.idWiFi = idWiFi;
			b.ssidWiFi = wifiSSID;
			b.powWiFi = powWiFi;
			b.beaconType = beaconType;
			result = b;
		}
		else if (beaconType == 2 && idBTLE!=0) {
			b.longitude = longitude;
			b.latitude = latitude;
			b.mapDataBase = beaconFloor;
			b.macBTLE = macBTLE;
			b.idBTLE = idBTLE;
			b.nameBTLE = btleName;
			b.powBTLE = powBT;
			b.beaconType = beaconType;
			result = b;
		}
		else if (beaconType == 3 && idBTLE!=0 && idWiFi!=0) {
			b.longitude = longitude;
			b.latitude = latitude;
			b.mapDataBase = beaconFloor;
			b.macWiFi = macWifi;
			b.idWiFi = idWiFi;
			b.ssidWiFi = wifiSSID;
			b.powWiFi = powWiFi;
			b.macBTLE = macBTLE;
			b.idBTLE = idBTLE;
			b.nameBTLE = btleName;
			b.powBTLE = powBT;
			b.beaconType = beaconType;
			result = b;
		}
	
		return result;
	}
  
	/**
	 * Projects the point onto every edge whose ends both lie on the floor, treating longitude as x
	 * and latitude as y. It returns a new node with id 0, not added to graphNodes, at the closest
	 * projection, with both edge ends as neighbors and the nearer end as previous. It returns null
	 * if the floor has no such edge.
	 */
	DijkstraAlgorithm3D.Dijkstra3DNode findNearestEdgeNode(
			final double longitude,
			final double latitude,
			final int floor) {
		
        double nearestDistance = Double.MAX_VALUE;

        // Records handled edges so each undirected edge is measured once. After A to B,
        // processedMap[A] holds B, so when B's turn reaches A, the lookup processedMap[A].get(B)
        // is non-null and the edge is skipped.
        HashMap<DijkstraAlgorithm3D.Dijkstra3DNode,HashMap<DijkstraAlgorithm3D.Dijkstra3DNode,DijkstraAlgorithm3D.Dijkstra3DNode>> processedMap = 
                new HashMap<DijkstraAlgorithm3D.Dijkstra3DNode,HashMap<DijkstraAlgorithm3D.Dijkstra3DNode,DijkstraAlgorithm3D.Dijkstra3DNode>>();

        DijkstraAlgorithm3D.Dijkstra3DNode firstNode = null;
        DijkstraAlgorithm3D.Dijkstra3DNode secondNode = null;
        DijkstraAlgorithm3D.Dijkstra3DNode result = null;
        
        for (DijkstraAlgorithm3D.Dijkstra3DNode endNode : graphNodes) {
        	if (endNode.mapDataBase.sortKey == floor) {
				for (DijkstraAlgorithm3D.Dijkstra3DNode endNode2 : endNode.mNeighborList) {
					if (endNode2.mapDataBase.sortKey == floor) {
			            HashMap<DijkstraAlgorithm3D.Dijkstra3DNode,DijkstraAlgorithm3D.Dijkstra3DNode> pairedWithNeighbor
				            = processedMap.get(endNode2);
	
				        if (null == pairedWithNeighbor) {
		                    pairedWithNeighbor = new HashMap<DijkstraAlgorithm3D.Dijkstra3DNode, DijkstraAlgorithm3D.Dijkstra3DNode>();
							processedMap.put(endNode2, pairedWithNeighbor);
				        }
		
				        if (null == pairedWithNeighbor.get(endNode)) {
				        	double y1 = endNode.getLatitude();
		                    double y2 = endNode2.getLatitude();
		                    double x1 = endNode.getLongitude();
		                    double x2 = endNode2.getLongitude();
		                    double y3 = latitude;
		                    double x3 = longitude;
			
							// Worked case: edge (0,0) to (2,2) and point (2,0) give m = 1, b1 = 2,
							// y = 1 and x = 1, so the foot is (1,1), which lies within the edge.
							double m = (y2 - y1) / (x2 - x1);
			
		                    // Intercept of the perpendicular line through point 3
		                    double b1 = 1 / m * x3 + y3;
		
		                    // Foot of the perpendicular from point 3 on the line through point 1 and 2
							double y = (-m * x1 + y1) / (m * m + 1) + m * m * b1 / (m * m + 1);
							// A horizontal edge makes m zero and b1 infinite, and a vertical one
							// makes m infinite, so the foot is set directly instead, to (x3, y1)
							// or (x1, y3).
							if (y2 == y1) {
			                    y = y1;
							} else if (x1 == x2) {
			                    y = y3;
							}

		                    double x = -(y - b1) * m;
		                    if (y2 == y1) {
			                    x = x3;
		                    } else if (x1 == x2) {
			                    x = x1;
		                    }

		                    double dist1To3 = 
		                    		SAILSLocationManager.vincentyDistance(x3, y3, x1, y1);
		                    double dist2To3 = 
		                    		SAILSLocationManager.vincentyDistance(x3, y3, x2, y2);

		                    double dist;

		                    // The nearer endpoint's distance is the fallback when the foot falls
		                    // outside the edge.
		                    if (dist1To3 > dist2To3) {
		                    	dist = dist2To3;
		                    } else {
			                    dist = dist1To3;
		                    }
		                    // Use the foot point only when it lies within the bounds of the edge
		                    if (!((x > x1 && x > x2) || (x < x1 && x < x2) ||
				                    (y < y1 && y < y2) || (y > y1 && y > y2))) {
		                    
		                    	dist = SAILSLocationManager.vincentyDistance(x3, y3, x, y);
		                    }
		                    // The strict comparison keeps the first edge found at equal distances.
		                    // The nearer endpoint becomes firstNode, and on an exact tie endNode
		                    // is chosen.
		                    if (dist < nearestDistance) {
			                    nearestDistance = dist;
			                    if (dist1To3 > dist2To3) {
			                        firstNode = endNode2;
			                        secondNode = endNode;
			                    } else {
			                        firstNode = endNode;
			                        secondNode = endNode2;
			                    }
			                    DijkstraAlgorithm.DijkstraNode node = new DijkstraAlgorithm.DijkstraNode(0, x, y);
			                    result = new DijkstraAlgorithm3D.Dijkstra3DNode(node,endNode.mapDataBase);

		                    }

				            HashMap<DijkstraAlgorithm3D.Dijkstra3DNode,DijkstraAlgorithm3D.Dijkstra3DNode> pairedWithNode
					            = processedMap.get(endNode);
		
				            if (null == pairedWithNode) {
			                    pairedWithNode = new HashMap<DijkstraAlgorithm3D.Dijkstra3DNode,DijkstraAlgorithm3D.Dijkstra3DNode>();
					            processedMap.put(endNode, pairedWithNode);
				            }
		
				            pairedWithNode.put(endNode2, endNode);
				        }
					}
				}
        	}
		}
		if (result == null) {
			return null;
		}
		// previous points at the nearer end, which buildPathToRegion passes to findPath and
		// follows first.
		result.previous = firstNode;
		result.mNeighborList.add(firstNode);
		result.mNeighborList.add(secondNode);
		return result;
	}
	

	MapDataBase getOverrideFloor() {
		if (!hasOverrideFloor)
			return null;
		else {
			return overrideFloor;
		}
	}
	
	/**
	 * Returns a GeoNode route from the position to the region's first path node: the raw position,
	 * the snapped edge point, then graph nodes along previous links. It returns null if the region
	 * has no path nodes, the floor is null, no edge is found, or the previous chain does not end
	 * at the entry node.
	 */
	List<SAILS.GeoNode> buildPathToRegion(
			final double longitude,
			final double latitude,
			final MapDataBase floor,
			final LocationRegion region,
			final boolean stopAtTarget) {
		List<SAILS.GeoNode> result = null;
		if (region.pathNodes == null || region.pathNodes.size()==0) {
			return null;
		}
		if (floor == null) {
			return null;
		}
		DijkstraAlgorithm3D.Dijkstra3DNode regionEntryNode = findNode(region.pathNodes.get(0).id, region.getFloorNumber());
		DijkstraAlgorithm3D.Dijkstra3DNode nearestNode = findNearestEdgeNode(longitude, latitude, floor.sortKey);
		if (nearestNode != null) {
			// findPath runs only when the entry node differs from the last one; otherwise previous
			// links from the earlier run are reused. The entry node is cached only when the
			// position is not exactly the region's center, and at the center the cache is cleared
			// so the next call searches again.
			if (regionEntryNode != lastTargetNode) {
				DijkstraAlgorithm3D.findPath(graphNodes, regionEntryNode, nearestNode.previous, stopAtTarget);
				if ((region.getCenterLatitude() != latitude || region.getCenterLongitude() !=longitude)) {
					lastTargetNode = regionEntryNode;
				}
				else if (region.getCenterLatitude() == latitude && region.getCenterLongitude() ==longitude) {
					lastTargetNode = null;
				}
			}
			
			result = new ArrayList<SAILS.GeoNode>();
			SAILS.GeoNode start = new SAILS.GeoNode(longitude, latitude);
			start.floornumber = floor.sortKey;
			start.floorname = floor.directoryName;
			
			result.add(start);
			
			// If the nearer end's next hop is the edge's other end, the route goes from the point
			// straight along the edge instead of stepping back to the nearer end first. For edge A
			// to B with A nearer and A's previous B, the route goes point, B.
			DijkstraAlgorithm3D.Dijkstra3DNode lastNode = nearestNode.previous != null ? nearestNode.previous.previous : null;
			
			if (nearestNode.mNeighborList.contains(lastNode)) {
				nearestNode.previous = lastNode;
			}
			
			// Walks previous links, adding each node with its floor and region. A node with no
			// previous ends the walk, and the route counts only if that node is the entry node.
			while(true) {
				SAILS.GeoNode gNode = new SAILS.GeoNode(nearestNode.getLongitude(),nearestNode.getLatitude());
				gNode.floornumber = nearestNode.mapDataBase.sortKey;
				gNode.floorname = nearestNode.mapDataBase.directoryName;
				gNode.BelongsRegion = nearestNode.region;
				result.add(gNode);
				if (nearestNode.previous == null) {
					if (nearestNode == regionEntryNode) {
						lastPath =result;
						hasPath =true;
						return result;
					}
					else {
						result = null;
						break;
					}
				}
				nearestNode = nearestNode.previous;
			}
		}
		return result;
	}

	/**
	 * Removes every floor with that sortKey; graphNodes, transferRegions, floorLabels and
	 * currentFloor are left as they are.
	 */
	void removeFloor(final int floorNumber) {
		Iterator<MapDataBase> iterator = floorDataBases.iterator();
		while (iterator.hasNext()) {
			if (iterator.next().sortKey == floorNumber) {
				iterator.remove();
			}
		}
	}

	void setOverrideFloor(final MapDataBase floor) {
		overrideFloor = floor;
		hasOverrideFloor = true;
	}

	/**
	 * Returns false when the directory is unreadable or has no floorlist.xml, and true after
	 * parsing it. Floors are appended to floorDataBases and labels to floorLabels without clearing
	 * either, then the graph is built from all loaded floors.
	 */
	boolean loadFloorList(final File searchFile) throws IOException, XmlPullParserException {
		boolean success = false;
		
		if (!searchFile.isDirectory() || !searchFile.canRead()) {
			return success;
		}
		/*
		 * Search for the floorlist.xml file, which lists the floors of the building.
		 */
		File floorList = new File(searchFile,"floorlist.xml");
		if (floorList.exists()) {
			
			FileInputStream mIn = new FileInputStream(floorList);

			InputStreamReader mReader = new InputStreamReader(mIn);

			try {
				XmlPullParser parser = Xml.newPullParser();

				parser.setInput(mReader);

				/*
				 * Walk through the list of floors and create a floor object for each one
				 */
				parser.nextTag();  //automatically goes into the FloorList tag
				// require throws XmlPullParserException unless the root element is FloorList.
				parser.require(XmlPullParser.START_TAG, "", "FloorList");
				while(parser.next()!= XmlPullParser.END_TAG) {// stops at the end of the floor list
					if (parser.getEventType() == XmlPullParser.START_TAG) {
						if (parser.getName().equals("floor")) {
							String ID = "0";
							int number = 0;
							String desc = null;
							String name = null;
							for (int i=0; i < parser.getAttributeCount(); i++) {
								if (parser.getAttributeName(i).equals("id")) {
									ID = parser.getAttributeValue(i);
								}
								else if (parser.getAttributeName(i).equals("number")) {
									number = Integer.parseInt(parser.getAttributeValue(i));
								}
								else if (parser.getAttributeName(i).equals("desc")) {
									desc = parser.getAttributeValue(i);
								}
								else if (parser.getAttributeName(i).equals("name")) {
									name = parser.getAttributeValue(i);
								}
							}
						
							MapDataBase temp = null;
							// A floor is kept only with a name and an id other than "0". A missing
							// id keeps the default "0", so such floors are dropped, and a missing
							// number gives floor 0.
							if (!ID.equals("0") && name != null) {
								temp = new MapDataBase(this, ID, name, desc, number);
							}
						
							if (temp != null) {
								floorDataBases.add(temp);
							}
							// Moves to the floor element's END_TAG so the loop's next() continues
							// with the following sibling.
							parser.nextTag();
						}
						else {
							skipSubtree(parser);
						}
					}
				}
			} finally {
				// Closing the reader also closes the FileInputStream it wraps, even when parsing
				// throws.
				mReader.close();
			}
			// Sorting comes before the labels so they follow floor order, and buildNodeGraph runs
			// only after every floor has been added.
			Collections.sort(floorDataBases);
			for (MapDataBase d : floorDataBases) {
				if ("".equals(d.description) || d.description == null) {
					floorLabels.add(FloorNumToString(d.sortKey));
				}
				else {
					floorLabels.add(FloorNumToString(d.sortKey) + "   " + d.description);
				}
			}
			buildNodeGraph();
			success = true;
		}

		return success;
	}

	/**
	 * Returns the graph node on that floor nearest by Vincenty distance, the first one on ties, or
	 * null when no node lies on that floor.
	 */
	DijkstraAlgorithm3D.Dijkstra3DNode findNearestNode(final double longitude,
			final double latitude, final int floor) {
		
        double nearestDistance = Double.MAX_VALUE;
        DijkstraAlgorithm3D.Dijkstra3DNode result = null;
		
        for (DijkstraAlgorithm3D.Dijkstra3DNode endNode : graphNodes) {
        	if (endNode.mapDataBase.sortKey == floor) {
        		double dist = 
        				SAILSLocationManager.vincentyDistance(longitude, latitude, endNode.getLongitude(), endNode.getLatitude());
        		if (dist < nearestDistance) {
        			nearestDistance = dist;
        			result = endNode;
        		}
        	}
        }
        return result;
	}

	/**
	 * Call to remove a temporarily set override floor.
	 */
	void clearOverrideFloor() {
		overrideFloor = null;
		hasOverrideFloor = false;
	}
	
	/**
	 * Only floorDataBases is cleared. The graph, transfer regions and labels remain.
	 */
	void clearFloors() {
		floorDataBases.clear();
	}
	
	public String getBuildingID() {
		return buildingId;
	}


}

/*
 * Loads one floor's positioning and map data from XML files in a floor directory, then answers
 * location, region and routing queries against it. Construction reads the WiFi AP list and the
 * beacon list first. It then reads index.xml, or map.xml if index.xml is absent, and loadMapFiles
 * parses path.xml into a graph, region.xml into typed region lists and boundary.xml into line
 * segments before linking graph nodes to the regions that contain them. Fingerprint files are read
 * later by loadFingerPrints, on one worker thread per file, with pendingReads and completedReads
 * shared under this object's lock; the matching methods return empty lists while reads are
 * pending. Region and boundary ways resolve node refs against parsedNodes from the same parse
 * pass, and path ways resolve them against graphNodes.
 */
package com.fenrovia.engine;

import android.net.wifi.ScanResult;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.util.Xml;

import com.fenrovia.engine.DijkstraAlgorithm.DijkstraNode;
import com.fenrovia.engine.GeoFingerPrint.FingerPrintInfo;
import com.fenrovia.engine.GeoFingerPrint.PatternPrintInfo;
import com.fenrovia.engine.SAILS.BoundaryLine;
import com.fenrovia.engine.SAILS.GeoNode;
import com.fenrovia.engine.SAILS.Node;
import com.fenrovia.engine.core.model.GeoPoint;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.TreeSet;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Holds one floor's state, all read from the directory named directoryName under the building's
 * rootDirectory; fingerprint matches point back to it through mapData.
 */
class MapDataBase implements Comparable<MapDataBase>
{
  /**
   * Select what parseOsm does with node and way elements: magic nodes, regions, routing paths or
   * boundary segments.
   */
  final static private int MODE_NODES = 0;
  final static private int MODE_REGIONS = 1;
  final static private int MODE_PATHS = 2;
  final static private int MODE_BOUNDARIES = 3;

  /**
   * Set by the last fingerprint worker thread to finish, or by setNewMapDataBase; while it is
   * true, loadFingerPrints returns without reloading, until resetNewMapDataBase clears it.
   */
  boolean newMapDataBase = false;
  /**
   * pendingReads counts fingerprint files queued by loadFingerPrints and completedReads counts
   * those finished; the last thread to finish sets both back to 0.
   */
  private int pendingReads = 0;
  private int completedReads = 0;
  /**
   * Set to the floor directory by loadMapDataBase and loadMapFiles; loadFingerPrints and
   * hasBtRssFile list files from it.
   */
  private File mapDirectory = null;
  
  /**
   * Comes from the fingerprintlist entry of index.xml, or is "rss.xml" when only map.xml exists;
   * its name without extension is matched as a substring of file names.
   */
  private String fingerPrintFileName = null;
  
  private String dataName = null;
  
  WiFiAPFilter wifiFilter = null;
  BTLEAPFilter btleFilter = null;
  
  /**
   * Sorted by WiFiAP's natural order at the end of loadWifiApList, which the binary searches in
   * fingerprint parsing and matching depend on.
   */
  List<WiFiAP> wifiAps = new ArrayList<WiFiAP>(); 
  /**
   * Sorted with ComparatorBeaconBTLEById at the end of loadBeaconList; parseFingerPrints searches
   * it with the same comparator.
   */
  List<Beacon> beacons = new ArrayList<Beacon>();
  /**
   * One inner list per way element of a fingerprint file; the mode of each list's first print
   * decides which matcher and pattern builder use the list.
   */
  List<List<GeoFingerPrint>> fingerPrintGroups = new ArrayList<List<GeoFingerPrint>>();
  List<PatternPrintInfo> patternPrints = new ArrayList<PatternPrintInfo>();

  
  /**
   * Stays null until a boundary parse; each MODE_BOUNDARIES pass replaces it with a new list.
   */
  List<BoundaryLine> boundaryLines = null;
  
  // sorted alphabetically
  List<String> regionTypes = new ArrayList<String>();
  /**
   * Every parsed region except "#ZONE" ones, typed or not; a region whose type is, for example,
   * "store" is in both regions and storeRegions.
   */
  List<LocationRegion> regions = new ArrayList<LocationRegion>();
  /**
   * Regions labelled "#ZONE"; these are kept out of regions and regionTypes, so label and position
   * searches do not see them.
   */
  List<LocationRegion> zoneRegions = new ArrayList<LocationRegion>();
  List<LocationRegion> buildingRegions = new ArrayList<LocationRegion>();
  List<LocationRegion> facilityRegions = new ArrayList<LocationRegion>();
  List<LocationRegion> storeRegions = new ArrayList<LocationRegion>();
  List<LocationRegion> transferRegions = new ArrayList<LocationRegion>();
  List<LocationRegion> gatewayRegions = new ArrayList<LocationRegion>();

  /**
   * Ordered by MNDBComparator, so entries with an equal serial after the first are not kept.
   */
  TreeSet<MagicNodeDataBase> magicNodeDataBases = null;
  TreeSet<MagicNode> magicNodes = null;
  TreeSet<MagicNode> magicNodeIndex = null;
  List<MagicNodeDataBase> magicNodeDataBaseList = new ArrayList<MagicNodeDataBase>();
  
  /**
   * Filled by MODE_PATHS parses and never cleared there, so a second path load appends a second
   * copy of the nodes.
   */
  List<DijkstraNode> graphNodes = new ArrayList<DijkstraNode>();
  /**
   * One polyline per path way, holding only the refs that resolved to graph nodes, in file order.
   */
  List<List<GeoPoint>> pathPolylines = new ArrayList<List<GeoPoint>>();
  /**
   * The destination of the last findPath run; computeRoute compares it by reference to decide
   * whether the previous links in graphNodes can be reused.
   */
  private DijkstraNode lastDestination;
  private List<GeoNode> routeNodes;
  private boolean routeFound;
  
  /**
   * Divisor applied by scaledDistance; it stays 1.0 unless index.xml gives map_scale or a
   * magic-node "scale" way sets it.
   */
  double mapScale = 1.0;
  float mapOrientation = 0.0f;

  File vectorMapFile = null;
  File jpgMapFile = null;
  
  private boolean loaded = false;
  
  /**
   * Nodes of the parse pass in progress, searched by findNodeById; loadRegions and loadMagicNodes
   * set it back to null when done.
   */
  private List<Node> parsedNodes = null;
  String floorId;
  String directoryName;
  String description;
  int sortKey;
  int mapLevel;
  double referenceLatitude;
  double centerLatitude;
  double centerLongitude;
  float mapRotation;
  private BuildingDataBase buildingDataBase;
  
  /**
   * All loading happens here. Any exception is logged and swallowed, so a floor can come back
   * partly loaded; isLoaded reports whether loadMapFiles got as far as linking regions.
   */
  MapDataBase( BuildingDataBase buildingDataBase, String floorId, String directoryName, String description, int sortKey )
  {
    this.floorId = floorId;
    this.directoryName = directoryName;
    this.description = description;
    this.sortKey = sortKey;
    this.buildingDataBase = buildingDataBase;

    
    try
    {
      loadMapDataBase();
      
    }
    catch( Exception e )
    {
      Log.e( "xml", "map database:" + this.directoryName + " read error" );
      e.printStackTrace();
    }
  }
  
  /**
   * Linear scan that returns the first graph node with the id, or null; parsePathWay calls it once
   * per ref, so path parsing cost grows with refs times nodes.
   */
  private DijkstraAlgorithm.DijkstraNode findGraphNode( int id )
  {
    DijkstraNode pn, returnValue;
    
    pn = returnValue = null;
    if( graphNodes != null )
      for( Iterator<DijkstraNode> i = graphNodes.iterator(); i.hasNext(); )
      {
        pn = i.next();
        if( pn.id == id )
        {
          returnValue = pn;
          break;
        }
      }
    
    return returnValue;
  }
  
  /**
   * Example: "rss.xml" gives "rss" (new File with a null parent keeps just the child name) and
   * "a/b.c.xml" gives "a/b.c"; ".xml" and "rss" come back unchanged because a dot must follow at
   * least one character.
   */
  static String stripExtension( String name )
  {
    File f = new File( name );
    String ret = name;
    
    if( !f.isDirectory() )
    {
      String fn = f.getName();
      int dp = fn.lastIndexOf( '.' );
      
      // isDirectory checks the real file system relative to the working directory, so a name that
      // resolves to an existing directory is returned as is.
      if( dp > 0 )
        ret = new File( f.getParent(), fn.substring( 0, dp ) ).getPath();
    }
    
    return ret;
  }
  
  /**
   * Expects the parser on the <osm> start tag and reads its children up to the matching end tag,
   * dispatching node and way elements by mode and skipping everything else. Ways look up their
   * refs among the nodes read so far in this pass, so a node that appears after the way using it
   * is not found and its ref is dropped.
   */
  private List<Node> parseOsm( XmlPullParser xpp, int mode ) throws IOException, XmlPullParserException
  {
    // A new list for each pass, so refs in one file never resolve against nodes of another file.
    parsedNodes = new ArrayList<Node>();
    if( mode == MODE_BOUNDARIES )
      boundaryLines = new ArrayList<BoundaryLine>();
    
    // Throws XmlPullParserException if the root is not <osm>; the load methods catch it and log
    // it.
    xpp.require( XmlPullParser.START_TAG, "", "osm" );
    while( xpp.next() != XmlPullParser.END_TAG )
    {
      if( xpp.getEventType() == XmlPullParser.START_TAG )
      {
        String tagName = xpp.getName();
        
        if( tagName.equals( "node" ) )
        {
          if( ( mode == MODE_NODES ) || ( mode == MODE_REGIONS ) || ( mode == MODE_BOUNDARIES ) )
          {
            Node n = parseNode( xpp );
            parsedNodes.add( n );
          }
          if( mode == MODE_PATHS )
          {
            DijkstraNode n = parseGraphNode( xpp );
            graphNodes.add( n );
          }
        }
        else if( tagName.equals( "way" ) )
        {
          if( mode == MODE_NODES )
          {
            Node n = parseWayNode( xpp );
            if( n != null )
              parsedNodes.add( n );
          }
          else if( mode == MODE_REGIONS )
          {
            LocationRegion region = parseRegion( xpp );
            if( region != null )
            {
              // "#ZONE" is checked before the type, so a zone region never enters regions or the
              // type lists, whatever its type.
              if( region.label.equals( "#ZONE" ) )
              {
                zoneRegions.add( region );
              }
              else
              {
                if( region.type != null )
                {
                  String type = region.type;
                  // Keeps regionTypes sorted and unique: with ["building","store"], "facility" is
                  // not found, binarySearch returns -2 and it is inserted at index 1; a type
                  // already present is skipped.
                  int idx = Collections.binarySearch( regionTypes, type );
                  
                  if( idx < 0 )
                  {
                    regionTypes.add( -idx - 1, type );
                  }
                  
                  if( region.type.equals( "facility" ) )
                    facilityRegions.add( region );
                  
                  if( region.type.equals( "building" ) )
                    buildingRegions.add( region );
                  
                  if( region.type.equals( "store" ) )
                    storeRegions.add( region );
                  
                  if( region.type.equals( "transfer" ) )
                    transferRegions.add( region );
                  
                  if( region.type.equals( "gateway" ) )
                    gatewayRegions.add( region );
                }
                regions.add( region );
              }
            }
          }
          else if( mode == MODE_PATHS )
          {
            parsePathWay( xpp );
          }
          else if( mode == MODE_BOUNDARIES )
          {
            parseBoundaryWay( xpp );
          }
        }
        else
        {
          skipElement( xpp );
        }
      }
    }
    return parsedNodes;
  }
  
  /**
   * Missing id, lon or lat attributes stay 0; child elements are skipped, so the parser ends on
   * this node's end tag.
   */
  private DijkstraNode parseGraphNode( XmlPullParser xpp ) throws IOException, XmlPullParserException
  {
    double lon = 0, lat = 0;
    int id = 0;
    
    for( int i = 0; i < xpp.getAttributeCount(); i++ )
    {
      if( xpp.getAttributeName( i ).equals( "id" ) )
        id = Integer.parseInt( xpp.getAttributeValue( i ) );
      else if( xpp.getAttributeName( i ).equals( "lon" ) )
        lon = Double.parseDouble( xpp.getAttributeValue( i ) );
      else if( xpp.getAttributeName( i ).equals( "lat" ) )
        lat = Double.parseDouble( xpp.getAttributeValue( i ) );
    }
    
    while( xpp.next() != XmlPullParser.END_TAG )
    {
      if( xpp.getEventType() == XmlPullParser.START_TAG )
      {
        skipElement( xpp );
      }
    }
    
    return new DijkstraNode( id, lon, lat );
  }
  
  private Node findNodeById( int id )
  {
    Node pn, returnValue;
    
    pn = returnValue = null;
    if( parsedNodes != null )
      for( Iterator<Node> i = parsedNodes.iterator(); i.hasNext(); )
      {
        pn = i.next();
        if( pn.id == id )
        {
          returnValue = pn;
          break;
        }
      }
    
    return returnValue;
  }
  
  /**
   * Tag children are read by attribute position, with key at index 0 and value at index 1, not by
   * attribute name. Keys match without case; other keys are ignored. Nodes read here always get
   * bearing 0.
   */
  private Node parseNode( XmlPullParser xpp ) throws IOException, XmlPullParserException
  {
    double lon = 0, lat = 0;
    String t = "";
    String mac = "";
    int id = 0;
    double height = 0;
    
    for( int i = 0; i < xpp.getAttributeCount(); i++ )
    {
      if( xpp.getAttributeName( i ).equals( "id" ) )
        id = Integer.parseInt( xpp.getAttributeValue( i ) );
      else if( xpp.getAttributeName( i ).equals( "lon" ) )
        lon = Double.parseDouble( xpp.getAttributeValue( i ) );
      else if( xpp.getAttributeName( i ).equals( "lat" ) )
        lat = Double.parseDouble( xpp.getAttributeValue( i ) );
    }
    
    while( xpp.next() != XmlPullParser.END_TAG )
    {
      if( xpp.getEventType() == XmlPullParser.START_TAG )
      {
        if( xpp.getName().equals( "tag" ) )
        {
          // A tag element with fewer than two attributes makes getAttributeValue return null or
          // fail here.
          if( xpp.getAttributeValue( 0 ).equalsIgnoreCase( "type" ) )
          {
            t = xpp.getAttributeValue( 1 );
          }
          else if( xpp.getAttributeValue( 0 ).equalsIgnoreCase( "mac_address" ) )
          {
            mac = xpp.getAttributeValue( 1 );
          }
          else if( xpp.getAttributeValue( 0 ).equalsIgnoreCase( "height" ) )
          {
            height = Double.parseDouble( xpp.getAttributeValue( 1 ) );
          }
          
          // Moves to the tag's end tag so the next call to next() goes on to the following
          // sibling; this relies on tag elements having no content.
          xpp.nextTag();
        }
        else
        {
          skipElement( xpp );
        }
      }
    }
    
    return new Node( id, t, lon, lat, mac, 0, height );
  }
  
  /**
   * Turns consecutive resolved refs into segments: refs 1, 2, 3 give 1-2 and 2-3. A later ref that
   * does not resolve is skipped and the chain continues from the last resolved node; if the first
   * ref does not resolve, previousPN stays null and the next ref starts the chain.
   */
  private void parseBoundaryWay( XmlPullParser xpp ) throws IOException, XmlPullParserException
  {
    Node previousPN, pn, lastPN;
    
    previousPN = null;
    
    while( xpp.next() != XmlPullParser.END_TAG )
    {
      if( xpp.getEventType() == XmlPullParser.START_TAG )
      {
        if( xpp.getName().equals( "nd" ) )
        {
          pn = null;
          lastPN = null;
          for( int i = 0; i < xpp.getAttributeCount(); i++ )
          {
            if( xpp.getAttributeName( i ).equals( "ref" ) )
            {
              if( previousPN == null )
              {
                pn = findNodeById( Integer.parseInt( xpp.getAttributeValue( i ) ) );
                previousPN = pn;
              }
              else
              {
                pn = findNodeById( Integer.parseInt( xpp.getAttributeValue( i ) ) );
                
                if( pn != null )
                {
                  lastPN = pn;
                  boundaryLines.add( new BoundaryLine( previousPN.longitude, previousPN.latitude, lastPN.longitude,
                      lastPN.latitude ) );
                  previousPN = pn;
                }
              }
            }
          }
          xpp.nextTag();
        }
        else
        {
          skipElement( xpp );
        }
      }
    }
  }
  
  /**
   * Adds one polyline per way and an undirected edge between each pair of consecutive resolved
   * nodes. A ref that does not resolve sets previousPN to null and breaks the chain: refs 1, 99
   * (unknown), 2 give no edge 1-2. A repeated way adds its edges again. An empty polyline is still
   * added.
   */
  private void parsePathWay( XmlPullParser xpp ) throws IOException, XmlPullParserException
  {
    DijkstraNode pn, previousPN;
    List<GeoPoint> pl;
    
    previousPN = null;
    pl = new ArrayList<GeoPoint>();
    
    while( xpp.next() != XmlPullParser.END_TAG )
    {
      if( xpp.getEventType() == XmlPullParser.START_TAG )
      {
        if( xpp.getName().equals( "nd" ) )
        {
          pn = null;
          for( int i = 0; i < xpp.getAttributeCount(); i++ )
          {
            if( xpp.getAttributeName( i ).equals( "ref" ) )
            {
              pn = findGraphNode( Integer.parseInt( xpp.getAttributeValue( i ) ) );
              // A ref with no matching graph node adds no point and no edge.
              if( pn != null )
                pl.add( new GeoPoint( pn.getLatitude(), pn.getLongitude() ) );
              
              if( previousPN != null && pn != null )
              {
                previousPN.mNeighborList.add( pn );
                pn.mNeighborList.add( previousPN );
              }
              previousPN = pn;
            }
          }
          xpp.nextTag();
        }
        else
        {
          skipElement( xpp );
        }
      }
    }
    
    pathPolylines.add( pl );
  }
  
  /**
   * Tag keys match without case. label1 replaces the label and label2 and label3 append to it, so
   * label1 "A" then label2 "B" gives "AB", while a later label or label1 overwrites. Resolved nd
   * refs become the vertices in file order. A number that fails to parse throws
   * NumberFormatException, which none of the load methods catch, so it reaches the constructor's
   * handler.
   */
  private LocationRegion parseRegion( XmlPullParser xpp ) throws IOException, XmlPullParserException
  {
    LocationRegion region = new LocationRegion();
    List<GeoNode> nodes = new ArrayList<GeoNode>();
    Node tempNode;
    String temp;
    region.floor = this;
    // Starting from "" lets label2 append without producing "null" and lets label comparisons
    // elsewhere run without a null check.
    region.label = "";
    
    while( xpp.next() != XmlPullParser.END_TAG )
    {
      if( xpp.getEventType() == XmlPullParser.START_TAG )
      {
        String tagName = xpp.getName();
        
        if( tagName.equals( "tag" ) )
        {
          if( xpp.getAttributeValue( 0 ).equalsIgnoreCase( "label" ) )
          {
            region.label = xpp.getAttributeValue( 1 );
          }
          else if( xpp.getAttributeValue( 0 ).equalsIgnoreCase( "level" ) )
          {
            // Byte.parseByte takes -128 to 127; a larger level throws NumberFormatException.
            region.level = Byte.parseByte( xpp.getAttributeValue( 1 ) );
          }
          else if( xpp.getAttributeValue( 0 ).equalsIgnoreCase( "errordistance" ) )
          {
            region.fusionCoefficient = Double.parseDouble( xpp.getAttributeValue( 1 ) );
          }
          else if( xpp.getAttributeValue( 0 ).equalsIgnoreCase( "trilateration" ) )
          {
            region.trilateration = Boolean.parseBoolean( xpp.getAttributeValue( 1 ) );
          }
          else if( xpp.getAttributeValue( 0 ).equalsIgnoreCase( "url" ) )
          {
            region.url = xpp.getAttributeValue( 1 );
          }
          else if( xpp.getAttributeValue( 0 ).equalsIgnoreCase( "chinese_t" ) )
          {
            region.chinese_t = xpp.getAttributeValue( 1 );
          }
          else if( xpp.getAttributeValue( 0 ).equalsIgnoreCase( "chinese_s" ) )
          {
            region.chinese_s = xpp.getAttributeValue( 1 );
          }
          else if( xpp.getAttributeValue( 0 ).equalsIgnoreCase( "english" ) )
          {
            region.english = xpp.getAttributeValue( 1 );
          }
          else if( xpp.getAttributeValue( 0 ).equalsIgnoreCase( "japanese" ) )
          {
            region.japanese = xpp.getAttributeValue( 1 );
          }
          else if( xpp.getAttributeValue( 0 ).equalsIgnoreCase( "type" ) )
          {
            region.type = xpp.getAttributeValue( 1 );
          }
          else if( xpp.getAttributeValue( 0 ).equalsIgnoreCase( "subtype" ) )
          {
            region.subtype = xpp.getAttributeValue( 1 );
          }
          else if( xpp.getAttributeValue( 0 ).equalsIgnoreCase( "label1" ) )
          {
            region.label = xpp.getAttributeValue( 1 );
          }
          else if( xpp.getAttributeValue( 0 ).equalsIgnoreCase( "label2" ) )
          {
            region.label += xpp.getAttributeValue( 1 );
          }
          else if( xpp.getAttributeValue( 0 ).equalsIgnoreCase( "label3" ) )
          {
            region.label += xpp.getAttributeValue( 1 );
          }
          else if( xpp.getAttributeValue( 0 ).equalsIgnoreCase( "self" ) )
          {
        	  region.self = Integer.parseInt(xpp.getAttributeValue( 1 ));
          }
          else if( xpp.getAttributeValue( 0 ).equalsIgnoreCase( "goto" ) )
          {
        	  temp = xpp.getAttributeValue( 1 );
        	  // Whitespace is removed before splitting: "3, 5 ,7" becomes "3,5,7" and adds 3, 5
        	  // and 7 to goToList.
        	  temp = temp.replaceAll("\\s", "");
        	  String[] gotos = temp.split(",");
        	  for(String go : gotos)
        	  {
        		  region.goToList.add(Integer.parseInt(go));
        	  }
          }
          xpp.nextTag();
        }
        else if( tagName.equals( "nd" ) )
        {
          for( int i = 0; i < xpp.getAttributeCount(); i++ )
          {
            if( xpp.getAttributeName( i ).equals( "ref" ) )
            {
              tempNode = findNodeById( Integer.parseInt( xpp.getAttributeValue( i ) ) );
              if( tempNode != null )
                nodes.add( new GeoNode( tempNode.longitude, tempNode.latitude ) );
            }
          }
          xpp.nextTag();
        }
        else
        {
          skipElement( xpp );
        }
      }
    }
    
    // Vertices are passed in ref order, so the file's ref order defines the region outline.
    region.setVertexList( nodes );
    
    return region;
  }
  
  /**
   * Turns a magic-node way into one Node placed at its first ref, with the bearing from the first
   * ref to the second. A "scale" way with both endpoints resolved sets mapScale and mapOrientation
   * and returns null instead of a node. If the first ref does not resolve, the node sits at 0,0
   * with bearing 0. Every node built here has id 0.
   */
  private Node parseWayNode( XmlPullParser xpp ) throws IOException, XmlPullParserException
  {
    double lon = 0, lat = 0;
    String t = "";
    String mac = "";
    double height = 0, bearing = 0;
    int refIndex = 0;
    double scale_length = 0;
    Node pn, pnA = null, pnB = null;
    boolean include = true;
    
    while( xpp.next() != XmlPullParser.END_TAG )
    {
      if( xpp.getEventType() == XmlPullParser.START_TAG )
      {
        String tagName = xpp.getName();
        
        if( tagName.equals( "tag" ) )
        {
          if( xpp.getAttributeValue( 0 ).equalsIgnoreCase( "type" ) )
          {
            t = xpp.getAttributeValue( 1 );
          }
          else if( xpp.getAttributeValue( 0 ).equalsIgnoreCase( "mac_address" ) )
          {
            mac = xpp.getAttributeValue( 1 );
          }
          else if( xpp.getAttributeValue( 0 ).equalsIgnoreCase( "height" ) )
          {
            height = Double.parseDouble( xpp.getAttributeValue( 1 ) );
          }
          else if( xpp.getAttributeValue( 0 ).equalsIgnoreCase( "length" ) )
          {
            scale_length = Double.parseDouble( xpp.getAttributeValue( 1 ) );
          }
          xpp.nextTag();
        }
        else if( tagName.equals( "nd" ) )
        {
          for( int i = 0; i < xpp.getAttributeCount(); i++ )
          {
            if( xpp.getAttributeName( i ).equals( "ref" ) )
            {
              // Only the first two refs are kept, as endpoints A and B.
              if( refIndex == 0 )
              {
                pnA = findNodeById( Integer.parseInt( xpp.getAttributeValue( i ) ) );
              }
              if( refIndex == 1 )
              {
                pnB = findNodeById( Integer.parseInt( xpp.getAttributeValue( i ) ) );
              }
            }
          }
          // Counts nd elements, not ref attributes, so a third or later nd is read but ignored.
          refIndex++;
          xpp.nextTag();
        }
        else
        {
          skipElement( xpp );
        }
      }
    }
    
    pn = null;
    
    if( pnA != null )
    {
      lon = pnA.longitude;
      lat = pnA.latitude;
      
      if( pnB != null )
      {
        bearing = SAILSLocationManager.bearingDegrees( pnA.longitude, pnA.latitude, pnB.longitude, pnB.latitude );
        
        // A "scale" way whose second ref does not resolve never reaches this branch and is
        // returned as an ordinary node.
        if( t.equalsIgnoreCase( "scale" ) )
        {
          include = false;
          // Worked example: if vincentyDistance between the endpoints gives 20 and length is 10,
          // mapScale becomes 2.0, and scaledDistance then halves every distance. A length of 0
          // leaves mapScale unchanged, but the way is still left out.
          if( scale_length != 0 )
          {
            mapScale = SAILSLocationManager.vincentyDistance( pnA.longitude, pnA.latitude, pnB.longitude,
                pnB.latitude ) / scale_length;
            mapOrientation = (float) bearing;
          }
        }
      }
    }
    
    if( include )
    {
      pn = new Node( 0, t, lon, lat, mac, bearing, height );
    }
    
    return pn;
  }
  
  /**
   * Must be called on a start tag, or it throws IllegalStateException. It ends on the matching end
   * tag: for <a><b/></a> depth goes 1, 2, 1, 0.
   */
  private void skipElement( XmlPullParser parser ) throws IOException, XmlPullParserException
  {
    if( parser.getEventType() != XmlPullParser.START_TAG )
    {
      throw new IllegalStateException();
    }
    int depth = 1;
    while( depth != 0 )
    {
      switch( parser.next() )
      {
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
   * Example: a vincentyDistance of 30 with mapScale 1.5 gives 20.
   */
  double scaledDistance( double lon1, double lat1, double lon2, double lat2 )
  {
    return SAILSLocationManager.vincentyDistance( lon1, lat1, lon2, lat2 ) / mapScale;
  }
  
  
  /**
   * Returns every region whose outline contains the point, sorted by RegionByLevelComparator; zone
   * regions are not searched. After clearCaches, regions is null and the result is empty.
   */
  List<LocationRegion> findRegionsContaining( double longitude, double latitude )
  {
    List<LocationRegion> returnRegions = new ArrayList<LocationRegion>();
    
    if( regions != null )
    {
      for( LocationRegion lr : regions )
      {
        if( lr.isInRegion( longitude, latitude ) )
          returnRegions.add( lr );
      }
      // sort by level
      Collections.sort( returnRegions, new LocationRegion.RegionByLevelComparator() );
    }
    
    return returnRegions;
  }

  
  /**
   * Returns a point list running from the given position to the first graph node of region lr, or
   * null when lr has no linked graph node or the graph is empty. The start is the graph node
   * nearest the position. The route is the position, then its projection onto the segment from
   * start to start.previous, then start.previous and each following previous node; when start has
   * no previous node the route is the position then start.
   */
  List<GeoNode> computeRoute(double longitude, double latitude, LocationRegion lr )
  {
    List<GeoNode> returnRoute = null;
    List<GeoNode> route = null;
    DijkstraNode destination = null;
    DijkstraNode pn = null;
    DijkstraNode start = null;
    double startLatitude;
    double previousLatitude;
    double startLongitude;
    double previousLongitude;
    double slope;
    double perpendicularIntercept;
    double projectedLatitude;
    double projectedLongitude;
    
    if( lr.pathNodes == null || lr.pathNodes.size() == 0 )
    {
      returnRoute = null;
    }
    else
    {
      // The region's first linked graph node is the destination. pathNodes is set by
      // linkNodesToRegions.
      destination = lr.pathNodes.get( 0 );
    
      // Uses raw vincentyDistance, not scaledDistance; mapScale does not change which node is
      // nearest.
      start = findNearestGraphNode( longitude, latitude );
      if( start == null )
      {
    	  returnRoute = null;
      }
      else
      {
    	// paths are recomputed only when the destination changes
    	if( destination != lastDestination )
    	{
    	  // The walk below only follows the previous links left in graphNodes by the last findPath
    	  // run; with an unchanged destination they are reused for whatever start is chosen.
    	  DijkstraAlgorithm.findPath( graphNodes, destination, start, false );
    	  lastDestination = destination;
    	}
      
    	route = new ArrayList<GeoNode>();
        route.add( new GeoNode( longitude, latitude ) );

      // When there is a previous node the projected point takes start's place, so start itself is
      // not added to the route.
      pn = start.previous;
      if (pn != null)
      {
    	    // project the current position onto the first path segment
    	    startLatitude = start.getLatitude();
    		previousLatitude = pn.getLatitude();
    		startLongitude = start.getLongitude();
    		previousLongitude = pn.getLongitude();
    		// Finds the foot of the perpendicular from the position to the line through start and
    		// previous, in raw lon/lat. With slope m, c = startLat - m*startLon and b = lat +
    		// lon/m, the lines y = m*x + c and y = -x/m + b meet at y = (c + m*m*b)/(m*m + 1) and
    		// x = (b - y)*m. Example: start (0,0), previous (2,2), position (2,0) gives m = 1, b =
    		// 2, c = 0, y = 1, x = 1, so (1,1).
    		slope = (previousLatitude - startLatitude) / (previousLongitude - startLongitude);
    		perpendicularIntercept = latitude + 1.0 / slope * longitude;
    		projectedLatitude = (-(previousLatitude - startLatitude) / (previousLongitude - startLongitude) * startLongitude + startLatitude)
    		    / (slope * slope + 1.0) + slope * slope * perpendicularIntercept / (slope * slope + 1.0);
    		// For an east-west segment m is 0 and b is infinite, so the formula gives no number;
    		// the latitude is set to the segment's, and the position's longitude is kept because
    		// of the check below.
    		if(previousLatitude == startLatitude)
            {
    			projectedLatitude = startLatitude;
            }
    		else if(startLongitude == previousLongitude)
    		{
    			// A north-south segment keeps the position's latitude.
    			projectedLatitude = latitude;
    		}
    		projectedLongitude = -(projectedLatitude - perpendicularIntercept) * slope;
    		// longitude is overwritten here, so the position point already added to the route
    		// keeps the original value and only the projected point uses the new one.
    		if(previousLatitude != startLatitude)
    		{
    			if(startLongitude == previousLongitude)
    			{
    				longitude = startLongitude;
    			}
    			else 
    			{
    				longitude = projectedLongitude;
    			}
    		}	
    		
    		route.add( new GeoNode( longitude, projectedLatitude ) );
      }
      else
      {
    	  pn = start;
      }
      
      // Walks previous links until null; a previous cycle in the graph would not end this loop.
      do
      {
        route.add( new GeoNode(pn.getLongitude(), pn.getLatitude()) );
        pn = pn.previous;
      }
      while( pn != null );

      returnRoute = route;
      
      routeNodes = route;
      routeFound = true;
    }
    }
    
    
    return returnRoute;
  }
  
  /**
   * Returns fingerprint matches from WIFI_MODE groups, sorted by FingerPrintInfo's natural order,
   * or an empty list while a fingerprint load is pending. Only the readings kept by
   * filterAndSortLimit with a limit of 5 are used, and only for APs listed in aplist.xml.
   */
  List<FingerPrintInfo> matchWifiFingerPrints( List<ScanResult> scanResults )
  {
    if( pendingReads != 0 )
    {
    	return new ArrayList<GeoFingerPrint.FingerPrintInfo>();
    }
    
    List<ScanResult> filteredResults = wifiFilter.filterAndSortLimit( scanResults, 5 );
    
    List<WiFiAP> aps = new ArrayList<WiFiAP>();
    List<Double> rssi = new ArrayList<Double>();
    // prepare for quick comparison
    for( ScanResult sr : filteredResults )
    {
      // The BSSID becomes the numeric id used in aplist.xml, and the result is searched in sorted
      // wifiAps; aps and rssi are kept parallel, index by index.
      long id = WiFiAP.macToLong( sr.BSSID );
      int idx = Collections.binarySearch( wifiAps, new WiFiAP( id, sr.SSID ) );
      if( idx >= 0 )
      {
        aps.add( wifiAps.get( idx ) );
        rssi.add( (double) sr.level );
      }
    }
    
    List<FingerPrintInfo> returnFingerprints = new ArrayList<FingerPrintInfo>();
    
    // Only groups whose first print has WIFI_MODE are compared. The first element stands
    // for the whole group.
    for( List<GeoFingerPrint> listRss : fingerPrintGroups )
    {
      GeoFingerPrint rss = listRss.get( 0 );
      
      if( rss.mode == GeoFingerPrint.WIFI_MODE )
      {
        for( GeoFingerPrint gfp : listRss )
        {

          FingerPrintInfo fpi = gfp.rssFingerPrintWeightingAverageCompare( aps, rssi );
          if( fpi.diff != Double.MAX_VALUE )
          {
            fpi.mapData = this;
            // Inserts in sorted position; an info that compares equal to one already in the list
            // is dropped.
            int idx = Collections.binarySearch( returnFingerprints, fpi );
            if( idx < 0 )
            {
              returnFingerprints.add( -idx - 1, fpi );
            }
          }
        }
      }
    }
    
    return returnFingerprints;
  }
  
  /**
   * Pairs an AP with its stored average power; compareTo sorts by descending rssi, so -40 comes
   * before -70 and the strongest signal is first.
   */
  class TempGFP implements Comparable<TempGFP>
  {
    final double rssi;
    final WiFiAP wifiAP;
    
    TempGFP( WiFiAP wifiAP, double rssi )
    {
      this.wifiAP = wifiAP;
      this.rssi = rssi;
    }

    @Override
    public int compareTo( TempGFP rhs )
    {
      return rssi > rhs.rssi ? -1 : rssi == rhs.rssi ? 0 : 1;
    }
  }

  /**
   * Beacon counterpart of TempGFP, with the same descending-rssi order.
   */
  class TempBTLEGFP implements Comparable<TempBTLEGFP>
  {
    final double rssi;
    final Beacon beacon;
    
    TempBTLEGFP( Beacon beacon, double rssi )
    {
      this.beacon = beacon;
      this.rssi = rssi;
    }
    
    @Override
    public int compareTo( TempBTLEGFP rhs )
    {
      return rssi > rhs.rssi ? -1 : rssi == rhs.rssi ? 0 : 1;
    }
  }
  
  /**
   * Reads one way element and returns one GeoFingerPrint per node child. The type attribute sets
   * the mode, MAGC, MAGD and MAGB fill adjustedDistance, signalOffset and valid (only the exact
   * text "true" counts), and each ap child is matched against wifiAps or beacons by mode. APs or
   * beacons not found are dropped, and the rest are stored strongest first. wifiAps and beacons
   * must be loaded before this runs.
   */
  List<GeoFingerPrint> parseFingerPrints( XmlPullParser xpp ) throws IOException, XmlPullParserException
  {
    List<GeoFingerPrint> returnFingerprints = new ArrayList<GeoFingerPrint>();
    GeoFingerPrint rss;
    
    while( xpp.next() != XmlPullParser.END_TAG )
    {
      if( xpp.getEventType() == XmlPullParser.START_TAG )
      {
        String tagName = xpp.getName();
        if( tagName.equals( "node" ) )
        {
          String s = "";
          double lon = 0, lat = 0, magc = 0, magd = 0;
          boolean magb = false;
          
          for( int i = 0; i < xpp.getAttributeCount(); i++ )
          {
            if( xpp.getAttributeName( i ).equals( "type" ) )
              s = xpp.getAttributeValue( i );
            else if( xpp.getAttributeName( i ).equals( "lon" ) )
              lon = Double.parseDouble( xpp.getAttributeValue( i ) );
            else if( xpp.getAttributeName( i ).equals( "lat" ) )
              lat = Double.parseDouble( xpp.getAttributeValue( i ) );
            else if( xpp.getAttributeName( i ).equals( "MAGC" ) )
              magc = Double.parseDouble( xpp.getAttributeValue( i ) );
            else if( xpp.getAttributeName( i ).equals( "MAGD" ) )
              magd = Double.parseDouble( xpp.getAttributeValue( i ) );
            else if( xpp.getAttributeName( i ).equals( "MAGB" ) )
              magb = xpp.getAttributeValue( i ).equals( "true" );
          }
          
          rss = new GeoFingerPrint( lon, lat );
          rss.adjustedDistance = magc;
          rss.signalOffset = magd;
          rss.valid = magb;
          
          // mode tags the kind: WIFI_MODE for WIFI, BEACON_MODE for BTLE. Any other type keeps the
          // GeoFingerPrint default.
          if( s.equals( "WIFI" ) ) {
        	 rss.mode = GeoFingerPrint.WIFI_MODE;
          }
          else if( s.equals( "BTLE" ) ) {
         	 rss.mode = GeoFingerPrint.BEACON_MODE;
          }
          returnFingerprints.add( rss );
          
          // temp holder
          List<TempGFP> tempWiFi = new ArrayList<TempGFP>();
          List<TempBTLEGFP> tempBTLE = new ArrayList<TempBTLEGFP>();
          
          while( xpp.next() != XmlPullParser.END_TAG )
          {
            if( xpp.getEventType() == XmlPullParser.START_TAG )
            {
              if( xpp.getName().equals( "ap" ) )
              {
                long id = 0;
                String ssid = null;
                double avgPwd = 0.0;
                
                for( int i = 0; i < xpp.getAttributeCount(); i++ )
                {
                  if( xpp.getAttributeName( i ).equals( "id" ) )
                    id = Long.parseLong( xpp.getAttributeValue( i ) );
                  else if( xpp.getAttributeName( i ).equals( "ssid" ) )
                    ssid = xpp.getAttributeValue( i );
                  else if( xpp.getAttributeName( i ).equals( "avgPow" ) )
                	avgPwd = Double.parseDouble( xpp.getAttributeValue( i ) );
                }
                
                // An ap with id 0 or no ssid is ignored; prints with any other mode keep no APs.
                if( id != 0 && ssid != null )
                {
                  if( rss.mode == GeoFingerPrint.WIFI_MODE )
                  {
                    int idx = Collections.binarySearch( wifiAps, new WiFiAP( id, ssid ) );
                    if( idx >= 0 )
                    {
                      WiFiAP w = wifiAps.get( idx );
                      tempWiFi.add( new TempGFP( w, avgPwd ) );
                    }
                    // else ignore it
                  }
                  else
                  if( rss.mode == GeoFingerPrint.BEACON_MODE )
                  {
                    Beacon b = new Beacon();
                    b.idBTLE = id;
                    b.mapDataBase = this;
                    b.nameBTLE = ssid;
                    // This Beacon is only a search key; on a match the stored instance from
                    // beacons is kept, so all prints share one object per beacon.
                    int idx = Collections.binarySearch( beacons, b, new Beacon.ComparatorBeaconBTLEById() );
                    if( idx >= 0 )
                    {
                  	  b = beacons.get(idx);
                  	  tempBTLE.add( new TempBTLEGFP( b, avgPwd ) );
                    }
                  }
                }
              }
              else
              {
                skipElement( xpp );
              }
              xpp.nextTag();
            }
          }
          // After sorting, wifiAPs and wifiRssi (or beacons and beaconRssi) are parallel lists in
          // descending power, the form the compare methods receive.
          if( rss.mode == GeoFingerPrint.WIFI_MODE ) {
        	  Collections.sort(tempWiFi);
        	  for(TempGFP tgfp : tempWiFi) {
        		  rss.wifiAPs.add(tgfp.wifiAP);
        		  rss.wifiRssi.add(tgfp.rssi);
        	  }
          }
          else
          if( rss.mode == GeoFingerPrint.BEACON_MODE ) {
        	  Collections.sort(tempBTLE);
        	  for(TempBTLEGFP bgfp : tempBTLE) {
        		  rss.beacons.add(bgfp.beacon);
        		  rss.beaconRssi.add(bgfp.rssi);
        	  }
          }
        }
        else
        {
          skipElement( xpp );
        }
      }
    }
    
    return returnFingerprints;
  }
  
  /**
   * Replaces wifiAps with the entries under a WiFiAPList root. An entry needs a non-zero id and an
   * ssid; strength stays Integer.MIN_VALUE when maxholdpwd is absent. The list is sorted at the
   * end so binary searches work.
   */
  void loadWifiApList( InputStreamReader input ) throws IOException, XmlPullParserException
  {
    wifiAps = new ArrayList<WiFiAP>();
    
    XmlPullParser xpp = Xml.newPullParser();
    xpp.setInput( input );
    xpp.nextTag();
    
    xpp.require( XmlPullParser.START_TAG, "", "WiFiAPList" );
    while( xpp.next() != XmlPullParser.END_TAG )
    {
      if( xpp.getEventType() == XmlPullParser.START_TAG )
      {
        String tagName = xpp.getName();
        if( tagName.equals( "ap" ) )
        {
          int pwd = Integer.MIN_VALUE;
          String ssid = null;
          long id = 0;
          
          for( int i = 0; i < xpp.getAttributeCount(); i++ )
          {
            if( xpp.getAttributeName( i ).equals( "id" ) )
              id = Long.parseLong( xpp.getAttributeValue( i ) );
            else if( xpp.getAttributeName( i ).equals( "ssid" ) )
              ssid = xpp.getAttributeValue( i );
            else if( xpp.getAttributeName( i ).equals( "maxholdpwd" ) )
              pwd = Integer.parseInt( xpp.getAttributeValue( i ) );
          }
          if( id != 0 && ssid != null )
          {
            WiFiAP o = new WiFiAP( id, ssid );
            o.strength = pwd;
            wifiAps.add( o );
          }
          
          xpp.nextTag();
        }
        else
        {
          skipElement( xpp );
        }
      }
    }
    
    // Sorting happens only after every entry is read, so a parse exception leaves wifiAps
    // unsorted.
    Collections.sort( wifiAps );
  }
  
  boolean isLoaded()
  {
    return loaded;
  }
  
  /**
   * Starts background loading of every fingerprint file in mapDirectory and returns at once. It
   * returns true without doing anything while newMapDataBase is set or reads are pending, and
   * false only when no fingerprint file name is known. If no file name matches, no thread starts
   * and the handler is never sent a message.
   */
  boolean loadFingerPrints( final Handler loadCompletionHandler ) throws FileNotFoundException
  {
    boolean returnValue = false;
    
    if( isNewMapDataBase() || getPendingReads() != 0 )
    {
      returnValue = true;
    }

    else
    {
      // A synchronized list, because each worker thread adds its groups to it at the same time as
      // the others.
      fingerPrintGroups = Collections.synchronizedList( new ArrayList<List<GeoFingerPrint>>() );
      
      if( fingerPrintFileName != null )
      {
        String baseName = stripExtension( fingerPrintFileName );
        
        for( File f : mapDirectory.listFiles() )
        {
          // All matching files are counted before any thread starts, so no thread can see
          // completedReads equal to pendingReads until the last file is done. With base name
          // "rss", "rss.xml" matches, and so does any name containing both "rss" and "xml", such
          // as "btrss.xml".
          if( f.getName().contains( baseName ) && f.getName().contains( "xml" ) )
            incrementPendingReads();
        }

        // The directory is listed a second time; it must yield the same matches as the counting
        // pass, or the counters never meet.
        for( File f : mapDirectory.listFiles() )
        {
          if( f.getName().contains( baseName ) && f.getName().contains( "xml" ) )
          {
            FileInputStream fis = new FileInputStream( f );
            final InputStreamReader in = new InputStreamReader( fis );
            // One thread per file, all appending to the synchronized fingerPrintGroups and bumping
            // the shared counters under this map's lock. The last thread to finish flags
            // newMapDataBase and posts the handler message.
            new Thread( new Runnable() {
              @Override
              public void run()
              {
                try
                {
                  loadFingerPrintList( in );
                }
                catch( Exception e )
                {
                  e.printStackTrace();
                }
                // The increment and the completion check run under one lock, so exactly one thread
                // sees the last completion and reports it.
                synchronized( MapDataBase.this )
                {
                  incrementCompletedReads();
                  if( allReadsCompleted() )
                  {
                    // A failed file still counts as completed, so the handler fires even when some
                    // files could not be parsed.
                    newMapDataBase = true;
                    resetReadCounters();
                    if( loadCompletionHandler != null )
                      loadCompletionHandler.sendMessage( new Message() );
                  }
                }
              }
            } ).start();
          }
        }
        returnValue = true;
      }
    }
    
    return returnValue;
  }
  
  /**
   * Linear scan with raw vincentyDistance; the strict comparison keeps the earliest node on ties,
   * and an empty graph gives null.
   */
  DijkstraNode findNearestGraphNode( double longitude, double latitude )
  {
    double bestDistance = Double.MAX_VALUE;
    double distance;
    DijkstraNode bestNode = null;
    
    for( DijkstraNode pn : graphNodes )
    {
      distance = SAILSLocationManager.vincentyDistance( longitude, latitude, pn.getLongitude(), pn.getLatitude() );
      if( distance < bestDistance )
      {
        bestDistance = distance;
        bestNode = pn;
      }
    }
    
    return bestNode;
  }
  
  /**
   * Exact, case-sensitive label match over regions only; zone regions are never returned.
   */
  List<LocationRegion> findRegionsByLabel( String label )
  {
    List<LocationRegion> retRegions = new ArrayList<LocationRegion>();
    
    for( LocationRegion lr : regions )
    {
      if( lr.label.equals( label ) )
        retRegions.add( lr );
    }
    
    return retRegions;
  }
  
  /**
   * Orders magic nodes by descending accuracy and never returns 0, so a TreeSet using it keeps
   * every node, and a node with equal accuracy is placed after the existing ones.
   */
  class MNComparator implements Comparator<Object>
  {
    // Note: this comparator imposes orderings that are inconsistent with equals.
    @Override
    public int compare( Object o1, Object o2 )
    {
      int retV = 0;
      
      if( ( (MagicNode) o1 ).accuracy > ( (MagicNode) o2 ).accuracy )
        retV = -1;
      else
        retV = 1;
      
      return retV;
    }
  }
  
  /**
   * Casts both arguments to MagicNodeDataBase; loadMagicNodes builds magicNodeDataBases with it.
   */
  class MNDBComparator implements Comparator<Object>
  {
    @Override
    public int compare( Object o1, Object o2 )
    {
      int retV = 0;
      
      // Sorts by descending serial. Equal values compare as 0, so a TreeSet keeps only the first
      // entry for a MAC and logs the duplicate.
      if( ( (MagicNodeDataBase) o1 ).serial > ( (MagicNodeDataBase) o2 ).serial )
      {
        retV = -1;
      }
      else if( ( (MagicNodeDataBase) o1 ).serial == ( (MagicNodeDataBase) o2 ).serial )
      {
        retV = 0;
        Log.e( "MNDB", "Same MAC Address(" + ( (MagicNodeDataBase) o1 ).macAddress
            + ") is found in Magic Node Data Base, Please check!!" );
      }
      else
        retV = 1;
      
      return retV;
    }
  }
  
  /**
   * Bluetooth counterpart of matchWifiFingerPrints: empty while reads are pending, otherwise
   * matches from BEACON_MODE groups in sorted order, using at most the 5 satellites kept by
   * filterLimited.
   */
  List<FingerPrintInfo> matchBluetoothFingerPrints( List<Satellite> satellites )
  {
    if( pendingReads != 0 )
    	return new ArrayList<GeoFingerPrint.FingerPrintInfo>();
    
    List<Satellite> filteredResults = btleFilter.filterLimited( satellites, 5 );
    
    List<Beacon> aps = new ArrayList<Beacon>();
    List<Double> rssi = new ArrayList<Double>();

    // prepare for quick comparison
    for( Satellite sr : filteredResults )
    {
      // Searches beacons by each satellite's mBP using ComparatorBeaconWiFiById; aps and rssi stay
      // parallel.
      int idx = Collections.binarySearch( beacons, sr.mBP, new Beacon.ComparatorBeaconWiFiById() );
      if( idx >= 0 )
      {
        aps.add( beacons.get( idx ) );
        rssi.add( (double) sr.getRSSI() );
      }
    }
    
    List<FingerPrintInfo> returnFingerprints = new ArrayList<FingerPrintInfo>();
    
    for( List<GeoFingerPrint> listRss : fingerPrintGroups )
    {
      GeoFingerPrint rss = listRss.get( 0 );
      
      // Only BTLE groups (BEACON_MODE) are matched here.
      if( rss.mode == GeoFingerPrint.BEACON_MODE )
      {
        for( GeoFingerPrint gfp : listRss )
        {

          FingerPrintInfo fpi = gfp.rssBTFingerPrintWeightingAverageCompare( aps, rssi );
          if( fpi.diff != Double.MAX_VALUE )
          {
            fpi.mapData = this;
            int idx = Collections.binarySearch( returnFingerprints, fpi );
            if( idx < 0 )
            {
              returnFingerprints.add( -idx - 1, fpi );
            }
          }
        }
      }
    }
    
    return returnFingerprints;
  }
  
  /**
   * Called by the last worker thread under the lock, so the next loadFingerPrints call starts from
   * zero.
   */
  void resetReadCounters()
  {
    pendingReads = completedReads = 0;
  }
  
  /**
   * Replaces beacons with the entries under a BTAPList root; an entry needs a non-zero id and an
   * ssid, and the list is sorted by id at the end for binary search.
   */
  void loadBeaconList( InputStreamReader input ) throws IOException, XmlPullParserException
  {
    beacons = new ArrayList<Beacon>();
    
    XmlPullParser xpp = Xml.newPullParser();
    xpp.setInput( input );
    xpp.nextTag();
    
    xpp.require( XmlPullParser.START_TAG, "", "BTAPList" );
    while( xpp.next() != XmlPullParser.END_TAG )
    {
      if( xpp.getEventType() == XmlPullParser.START_TAG )
      {
        String tagName = xpp.getName();
        if( tagName.equals( "ap" ) )
        {
          // Double.MIN_VALUE is the smallest positive double, so a beacon without maxholdpwd gets
          // a value just above zero.
          double pwd = Double.MIN_VALUE;
          String ssid = null;
          long id = 0;
          
          for( int i = 0; i < xpp.getAttributeCount(); i++ )
          {
            if( xpp.getAttributeName( i ).equals( "id" ) )
              id = Long.parseLong( xpp.getAttributeValue( i ) );
            else if( xpp.getAttributeName( i ).equals( "ssid" ) )
              ssid = xpp.getAttributeValue( i );
            else if( xpp.getAttributeName( i ).equals( "maxholdpwd" ) )
              pwd = Double.parseDouble( xpp.getAttributeValue( i ) );
          }
          if( id != 0 && ssid != null )
          {
        	  Beacon o = new Beacon();
        	  o.idBTLE = id;
              o.nameBTLE = ssid;
              o.maxHoldPwd = pwd;
              o.mapDataBase = this;
              beacons.add( o );
          }
          
          xpp.nextTag();
        }
        else
        {
          skipElement( xpp );
        }
      }
    }
    
    Collections.sort( beacons, new Beacon.ComparatorBeaconBTLEById() );
  }
  
  /**
   * Sums scaled distances between consecutive points: for a, b, c it returns d(a,b) + d(b,c). A
   * route with fewer than two points gives 0.
   */
  double pathLength( List<GeoNode> route )
  {
    double retV = 0;
    
    if( route.size() >= 2 )
    {
      retV = 0;
      
      int pos = 0;
      
      for( GeoNode p : route )
      {
        retV += scaledDistance( p.longitude, p.latitude, route.get( pos + 1 ).longitude,
            route.get( pos + 1 ).latitude );
        pos++;
        
        // Stops once pos + 1 reaches the size, so route.get(pos + 1) never goes past the last
        // point.
        if( route.size() == pos + 1 )
          break;
      }
    }
    
    return retV;
  }
  
  /**
   * Returns the first linked graph node of the first region with level 10 or more and exactly this
   * label, or null when none matches or its pathNodes is null.
   */
  DijkstraNode findRegionEntryNode( String regionLabel )
  {
    DijkstraNode retV = null;
    
    for( LocationRegion r : regions )
    {
      // Only regions with level 10 or more are used as entry targets. pathNodes.get(0) throws if pathNodes
      // is non-null but empty.
      if( r.level >= 10 && r.label.equals( regionLabel ) )
      {
        retV = r.pathNodes == null ? null : r.pathNodes.get( 0 );
        break;
      }
    }
    
    return retV;
  }
  
  void incrementPendingReads()
  {
    pendingReads++;
  }
  
  /**
   * Runs on the worker threads started by loadFingerPrints. Under an RSSFingerPrintList root, each
   * way element becomes one group added to fingerPrintGroups.
   */
  void loadFingerPrintList( InputStreamReader input ) throws IOException, XmlPullParserException
  {
    XmlPullParser xpp = Xml.newPullParser();
    xpp.setInput( input );
    xpp.nextTag();
    
    xpp.require( XmlPullParser.START_TAG, "", "RSSFingerPrintList" );
    while( xpp.next() != XmlPullParser.END_TAG )
    {
      if( xpp.getEventType() == XmlPullParser.START_TAG )
      {
        String tagName = xpp.getName();
        if( tagName.equals( "way" ) )
        {
          // Groups from different files can interleave in fingerPrintGroups, since several threads
          // add to it at once.
          fingerPrintGroups.add( parseFingerPrints( xpp ) );
        }
        else
        {
          skipElement( xpp );
        }
      }
    }
  }
  
  /**
   * Floors order by sortKey ascending; compareTo never returns 0, so two floors with equal keys
   * each compare as greater than the other.
   */
  @Override
  public int compareTo( MapDataBase another )
  {
    int retV;
    
    retV = sortKey < another.sortKey ? -1 : 1;
    
    return retV;
  }
  
  void incrementCompletedReads()
  {
    completedReads++;
  }
  
  /**
   * Parse errors are logged and swallowed; boundaryLines keeps the segments read before the error.
   * Refs resolve only against nodes in the same file.
   */
  void loadBoundaries( InputStreamReader input )
  {
    XmlPullParser xpp;
    
    xpp = Xml.newPullParser();
    try
    {
      xpp.setInput( input );
      xpp.nextTag();
      parseOsm( xpp, MODE_BOUNDARIES );
    }
    catch( XmlPullParserException e )
    {
      e.printStackTrace();
      Log.d( "XML", "XML file read error!" );
    }
    catch( IOException e )
    {
      e.printStackTrace();
    }
  }
  
  int getPendingReads()
  {
    return pendingReads;
  }
  
  /**
   * Parse errors are logged and swallowed; graph nodes and edges read before the error remain.
   */
  void loadPaths( InputStreamReader input )
  {
    XmlPullParser xpp;
    
    xpp = Xml.newPullParser();
    try
    {
      xpp.setInput( input );
      xpp.nextTag();
      parseOsm( xpp, MODE_PATHS );
    }
    catch( XmlPullParserException e )
    {
      e.printStackTrace();
      Log.d( "XML", "XML file read error!" );
    }
    catch( IOException e )
    {
      e.printStackTrace();
    }
  }
  
  int getCompletedReads()
  {
    return completedReads;
  }
  
  /**
   * Regions are appended to the existing lists, so a second load adds them again.
   */
  void loadRegions( InputStreamReader input )
  {
    XmlPullParser xpp;
    
    xpp = Xml.newPullParser();
    try
    {
      xpp.setInput( input );
      xpp.nextTag();
      parseOsm( xpp, MODE_REGIONS );
    }
    catch( XmlPullParserException e )
    {
      e.printStackTrace();
      Log.d( "XML", "XML file read error!" );
    }
    catch( IOException e )
    {
      e.printStackTrace();
    }
    
    // findNodeById finds nothing after this until the next parse pass.
    parsedNodes = null;
  }
  
  /**
   * Reads nodes and magic-node ways with MODE_NODES and adds a MagicNodeDataBase for each one that
   * has a MAC address. The first constructor argument is the position of the node's type in
   * MODEL_NAMES plus one, so a type not listed gives 0; way nodes get a MAC only from a
   * mac_address tag. A "scale" way in this file sets mapScale and mapOrientation as a side effect.
   */
  void loadMagicNodes( InputStreamReader input )
  {
    XmlPullParser xpp;
    
    magicNodeDataBases = new TreeSet<MagicNodeDataBase>( new MNDBComparator() );
    xpp = Xml.newPullParser();
    try
    {
      xpp.setInput( input );
      xpp.nextTag();
      parseOsm( xpp, MODE_NODES );
    }
    catch( XmlPullParserException e )
    {
      e.printStackTrace();
      Log.d( "XML", "XML file read error!" );
    }
    catch( IOException e )
    {
      e.printStackTrace();
    }
    
    // parsedNodes is null if parsing failed before parseOsm assigned it.
    for( Node n : parsedNodes )
    {
      // The node's type names its model (MagicNodeDataBase.MODEL_NAMES); tilt, tx power and gain
      // are not in the file.
      if( n.macAddress.length() != 0 )
        magicNodeDataBases.add( new MagicNodeDataBase( Arrays.asList( MagicNodeDataBase.MODEL_NAMES ).indexOf( n.type ) + 1,
            n.height, 0, n.macAddress, 0, 0 ) );
    }
    // Clears the node list that the loop above read.
    parsedNodes = null;
  }
  
  /**
   * Also true when both counters are 0.
   */
  boolean allReadsCompleted()
  {
    return completedReads == pendingReads;
  }
  
  BuildingDataBase getBuildingDataBase()
  {
    return buildingDataBase;
  }
  
  boolean isNewMapDataBase()
  {
    return newMapDataBase;
  }
  
  /**
   * Drops fingerprints, regions and the graph; findRegionsContaining then returns an empty list.
   */
  void clearCaches()
  {
    fingerPrintGroups = null;
    regions = null;
    graphNodes = null;
  }
  
  /**
   * Clearing the flag lets the next loadFingerPrints call read the files again.
   */
  void resetNewMapDataBase()
  {
    fingerPrintGroups = null;
    newMapDataBase = false;
  }
  
  /**
   * Order matters: path.xml must be parsed before linkNodesToRegions so there are graph nodes to
   * link, and region.xml before it so there are regions. A missing file is skipped; loaded becomes
   * true only when the directory is readable.
   */
  void loadMapFiles() throws FileNotFoundException
  {
    FileInputStream fis;
    InputStreamReader in;
    
    File floorDir = new File( getBuildingDataBase().rootDirectory, directoryName );
    mapDirectory = floorDir;
    if( floorDir.isDirectory() && floorDir.canRead() )
    {
      // File names are fixed here and do not come from index.xml.
      File f = new File( floorDir, "path.xml" );
      if( f.exists() )
      {
        fis = new FileInputStream( f );
        in = new InputStreamReader( fis );
        loadPaths( in );
      }
      
      File g = new File( floorDir, "region.xml" );
      if( g.exists() )
      {
        fis = new FileInputStream( g );
        in = new InputStreamReader( fis );
        loadRegions( in );
      }
      
      File h = new File( floorDir, "boundary.xml" );
      if( h.exists() )
      {
        fis = new FileInputStream( h );
        in = new InputStreamReader( fis );
        loadBoundaries( in );
      }
      
      // Runs even when path.xml or region.xml is missing; no region then gets pathNodes, and
      // computeRoute returns null for all of them.
      linkNodesToRegions();
      loaded = true;
    }
  }
  
  /**
   * Returns true when index.xml or map.xml was found and the map files were loaded, and false
   * otherwise, in which case loaded stays false. The AP and beacon lists are read first because
   * fingerprint parsing resolves ids against them.
   */
  boolean loadMapDataBase() throws IOException, XmlPullParserException
  {
    boolean returnValue = false;
    FileInputStream fis;
    InputStreamReader in;
    
    File floorDir = new File( getBuildingDataBase().rootDirectory, directoryName );
    mapDirectory = floorDir;
    if( floorDir.isDirectory() && floorDir.canRead() )
    {
      File f = new File( floorDir, "aplist.xml" );
      if( f.exists() )
      {
        fis = new FileInputStream( new File( floorDir, "aplist.xml" ) );
        in = new InputStreamReader( fis );
        loadWifiApList( in );
      }
      // Filters are built even when a list file is missing; they then hold no entries.
      wifiFilter = new WiFiAPFilter();
      for( WiFiAP ap : wifiAps )
        wifiFilter.addFilter( ap.mac, ap.ssid, null, 1 );
      
      f = new File( floorDir, "btaplist.xml" );
      if( f.exists() )
      {
        fis = new FileInputStream( new File( floorDir, "btaplist.xml" ) );
        in = new InputStreamReader( fis );
        loadBeaconList( in );
      }
      btleFilter = new BTLEAPFilter();
      for( Beacon ap : beacons )
        btleFilter.addFilter( ap.idBTLE, null, 1 );
      
      // Without index.xml, map.xml is the vector map and "rss.xml" the fingerprint name; with it,
      // each read entry names a file by type and parameter entries set map values.
      f = new File( floorDir, "index.xml" );
      if( !f.exists() )
      {
        f = new File( floorDir, "map.xml" );
        if( f.exists() )
        {
          vectorMapFile = f;
          fingerPrintFileName = "rss.xml";
          loadMapFiles();
          returnValue = true;
        }
      }
      else
      {
        fis = new FileInputStream( new File( floorDir, "index.xml" ) );
        in = new InputStreamReader( fis );
        
        XmlPullParser xpp = Xml.newPullParser();
        xpp.setInput( in );
        xpp.nextTag();
        
        // Throws XmlPullParserException if the root is not sailsfloor; the constructor catches it,
        // and loadMapFiles is then not reached.
        xpp.require( XmlPullParser.START_TAG, "", "sailsfloor" );
        while( xpp.next() != XmlPullParser.END_TAG )
        {
          if( xpp.getEventType() == XmlPullParser.START_TAG )
          {
            String tagName = xpp.getName();
            if( tagName.equals( "floor" ) )
            {
              while( xpp.next() != XmlPullParser.END_TAG )
              {
                if( xpp.getEventType() == XmlPullParser.START_TAG )
                {
                  tagName = xpp.getName();
                  if( tagName.equals( "read" ) )
                  {
                    String filePath = null;
                    String type = null;
                    for( int i = 0; i < xpp.getAttributeCount(); i++ )
                    {
                      if( xpp.getAttributeName( i ).equals( "filepath" ) )
                        filePath = xpp.getAttributeValue( i );
                      else if( xpp.getAttributeName( i ).equals( "type" ) )
                        type = xpp.getAttributeValue( i );
                    }
                    
                    // A read entry of any other type is ignored; only the fingerprintlist path is
                    // kept as text, and the map types are kept as File objects.
                    f = new File( floorDir, filePath );
                    if( type.equals( "vectormap" ) )
                    {
                      vectorMapFile = f;
                    }
                    else if( type.equals( "jpgmap" ) )
                    {
                      jpgMapFile = f;
                    }
                    else if( type.equals( "fingerprintlist" ) )
                    {
                      fingerPrintFileName = filePath;
                    }
                    
                    xpp.nextTag();
                  }
                  else if( tagName.equals( "parameter" ) )
                  {
                	// Only the first attribute of a parameter element is read, so each element
                	// sets at most one value.
                	if(xpp.getAttributeCount() != 0)
                	{
	                    if( xpp.getAttributeName( 0 ).equals( "map_orientation" ) )
	                    {
	                      mapOrientation = Float.parseFloat( xpp.getAttributeValue( 0 ) );
	                    }
	                    else if( xpp.getAttributeName( 0 ).equals( "map_scale" ) )
	                    {
	                      mapScale = Double.parseDouble( xpp.getAttributeValue( 0 ) );
	                    }
	                    else if( xpp.getAttributeName( 0 ).equals( "map_level" ) )
	                    {
	                      mapLevel = Integer.parseInt( xpp.getAttributeValue( 0 ) );
	                    }
	                    else if( xpp.getAttributeName( 0 ).equals( "map_center_lon" ) )
	                    {
	                      centerLongitude = Double.parseDouble( xpp.getAttributeValue( 0 ) );
	                    }
	                    else if( xpp.getAttributeName( 0 ).equals( "map_center_lat" ) )
	                    {
	                      centerLatitude = Double.parseDouble( xpp.getAttributeValue( 0 ) );
	                    }
	                    else if( xpp.getAttributeName( 0 ).equals( "map_rotation" ) )
	                    {
	                    	mapRotation = Float.parseFloat( xpp.getAttributeValue( 0 ) );
	                    }
                	}
                    xpp.nextTag();
                  }
                  else
                  {
                    skipElement( xpp );
                  }
                }
              }
            }
            else
            {
              skipElement( xpp );
            }
          }
        }
        loadMapFiles();
        
        returnValue = true;
      }
    }
    
    return returnValue;
  }
  
  /**
   * True when any file in mapDirectory has both "btrss" and "xml" in its name; false before
   * mapDirectory is set.
   */
  boolean hasBtRssFile()
  {
    boolean returnValue = false;
    
    if( mapDirectory != null )
    {
      for( File f : mapDirectory.listFiles() )
      {
        if( f.getName().contains( "btrss" ) && f.getName().contains( "xml" ) )
        {
          returnValue = true;
          break;
        }
      }
    }
    
    return returnValue;
  }
  
  /**
   * Builds patternPrints for every WIFI_MODE print by matching its own APs and readings against
   * every WIFI_MODE print, itself included, and keeping up to the 5 best in sorted order. Cost
   * grows with the square of the print count. patternPrints is cleared first, and
   * buildBtlePatterns clears it too, so only the last kind built is held.
   */
  void buildWifiPatterns()
  {
    patternPrints.clear();
    
    for( List<GeoFingerPrint> list : fingerPrintGroups )
    {
      GeoFingerPrint gfp = list.get( 0 );
      
      if( gfp.mode == GeoFingerPrint.WIFI_MODE )
      {
        for( GeoFingerPrint gfp2 : list )
        {
          List<FingerPrintInfo> srcInfo, matches = new ArrayList<FingerPrintInfo>();
          
          srcInfo = new ArrayList<FingerPrintInfo>();
          
          // compare against every fingerprint of the same kind
          for( List<GeoFingerPrint> testLists : fingerPrintGroups )
          {
            GeoFingerPrint testGfp = testLists.get( 0 );
            
            if( testGfp.mode == GeoFingerPrint.WIFI_MODE )
            {
              for( GeoFingerPrint compGfp : testLists )
              {
                // The print under test supplies the readings, and each stored print scores them,
                // as a live scan would be scored.
                FingerPrintInfo fpi = compGfp.rssFingerPrintWeightingAverageCompare( gfp2.wifiAPs, gfp2.wifiRssi );
                
                if( fpi.diff != Double.MAX_VALUE )
                {
                  int idx = Collections.binarySearch( srcInfo, fpi );
                  if( idx < 0 )
                  {
                    srcInfo.add( -idx - 1, fpi );
                  }
                }
              }
            }
          }
          
          // take up to the first 5 entries of the sorted list
          int count = ( srcInfo.size() > 5 ? 5 : srcInfo.size() );
          
          for( FingerPrintInfo fpi : srcInfo )
          {
            matches.add( fpi );
            
            // only 5
            count--;
            if( count == 0 )
              break;
          }
          
          // Two matches are required because swX divides by matches.size() - 1.
          if( matches.size() >= 2 )
          {
            double runningX, runningY, runningSqDev, runningDiff, meanX, meanY, sqError;
            runningX = runningY = runningSqDev = 0.0;
            double centerX, centerY;
            double swX = 0.0;
            
            // do this in 2 steps, first get the average center offset from (first) center point
            centerX = matches.get( 0 ).lon;
            centerY = matches.get( 0 ).lat;
            
            for( FingerPrintInfo fpi : matches )
            {
              double distance;
              
              distance = scaledDistance( centerX, centerY, fpi.lon, fpi.lat );
              runningSqDev += Math.pow( distance, 2.0 );
              
              runningX += fpi.lon;
              runningY += fpi.lat;
            }
            
            // Worked example: two matches 2 apart in scaled distance give runningSqDev 4 and swX =
            // sqrt(4 / 1) = 2.
            swX = Math.sqrt( runningSqDev / ( matches.size() - 1 ) );
            
            meanX = runningX / matches.size();
            meanY = runningY / matches.size();
            
            runningDiff = 0.0;
            for( FingerPrintInfo fpi : matches )
            {
              sqError = Math.pow( scaledDistance( meanX, meanY, fpi.lon, fpi.lat ), 2.0 );
              runningDiff += sqError;
            }
            
            // Same two matches: the mean lies midway, each match is 1 away, and swY = sqrt((1 + 1)
            // / 2) = 1.
            double swY = Math.sqrt( runningDiff / matches.size() );
            
            PatternPrintInfo ppi = new GeoFingerPrint.PatternPrintInfo( gfp2.longitude, gfp2.latitude, meanX, meanY,
                swX, swY, matches );
            
            patternPrints.add( ppi );
          }
        }
      }
    }
  }
  
  /**
   * Same computation as buildWifiPatterns over BEACON_MODE groups, scoring each print's beacons
   * and beaconRssi with rssBTFingerPrintWeightingAverageCompare; it clears and refills the same
   * patternPrints.
   */
  void buildBtlePatterns()
  {
    patternPrints.clear();
    
    for( List<GeoFingerPrint> list : fingerPrintGroups )
    {
      GeoFingerPrint gfp = list.get( 0 );
      
      if( gfp.mode == GeoFingerPrint.BEACON_MODE )
      {
        for( GeoFingerPrint gfp2 : list )
        {
          List<FingerPrintInfo> srcInfo, matches = new ArrayList<FingerPrintInfo>();
          
          srcInfo = new ArrayList<FingerPrintInfo>();
          
          // compare against every fingerprint of the same kind
          for( List<GeoFingerPrint> testLists : fingerPrintGroups )
          {
            GeoFingerPrint testGfp = testLists.get( 0 );
            
            if( testGfp.mode == GeoFingerPrint.BEACON_MODE )
            {
              for( GeoFingerPrint compGfp : testLists )
              {
                // BTLE prints are matched on their beacons and beaconRssi.
                FingerPrintInfo fpi = compGfp.rssBTFingerPrintWeightingAverageCompare( gfp2.beacons, gfp2.beaconRssi );
                
                if( fpi.diff != Double.MAX_VALUE )
                {
                  int idx = Collections.binarySearch( srcInfo, fpi );
                  if( idx < 0 )
                  {
                    srcInfo.add( -idx - 1, fpi );
                  }
                }
              }
            }
          }
          
          // take up to the first 5 entries of the sorted list
          int count = ( srcInfo.size() > 5 ? 5 : srcInfo.size() );
          
          for( FingerPrintInfo fpi : srcInfo )
          {
            matches.add( fpi );
            
            // only 5
            count--;
            if( count == 0 )
              break;
          }
          
          if( matches.size() >= 2 )
          {
            double runningX, runningY, runningSqDev, runningDiff, meanX, meanY, sqError;
            runningX = runningY = runningSqDev = 0.0;
            double centerX, centerY;
            double swX = 0.0;
            
            // do this in 2 steps, first get the average center offset from (first) center point
            centerX = matches.get( 0 ).lon;
            centerY = matches.get( 0 ).lat;
            
            for( FingerPrintInfo fpi : matches )
            {
              double distance;
              
              distance = scaledDistance( centerX, centerY, fpi.lon, fpi.lat );
              runningSqDev += Math.pow( distance, 2.0 );
              
              runningX += fpi.lon;
              runningY += fpi.lat;
            }
            
            swX = Math.sqrt( runningSqDev / ( matches.size() - 1 ) );
            
            meanX = runningX / matches.size();
            meanY = runningY / matches.size();
            
            runningDiff = 0.0;
            for( FingerPrintInfo fpi : matches )
            {
              sqError = Math.pow( scaledDistance( meanX, meanY, fpi.lon, fpi.lat ), 2.0 );
              runningDiff += sqError;
            }
            
            double swY = Math.sqrt( runningDiff / matches.size() );
            
            PatternPrintInfo ppi = new GeoFingerPrint.PatternPrintInfo( gfp2.longitude, gfp2.latitude, meanX, meanY,
                swX, swY, matches );
            
            patternPrints.add( ppi );
          }
        }
      }
    }
  }
  
  /**
   * Adds every graph node inside a region to its pathNodes in graph order, so pathNodes.get(0),
   * which routing uses as the destination, is the earliest-parsed node inside. Regions with no
   * node inside keep pathNodes null. Running it again adds every node a second time.
   */
  void linkNodesToRegions()
  {
    for( LocationRegion r : regions )
    {
      for( DijkstraNode n : graphNodes )
      {
        if( r.isInRegion( n.getLongitude(), n.getLatitude() ) )
        {
          if( r.pathNodes == null )
            r.pathNodes = new ArrayList<DijkstraAlgorithm.DijkstraNode>();
          
          r.pathNodes.add( n );
          
          // A node inside several regions keeps the last one, in regions order, whose type is not
          // "boundary": inside a "building" region and then a "store" region, it points to the
          // store.
          if( r.type == null || !r.type.equals( "boundary" ) )
            n.region = r;
        }
      }
    }
  }
  
  /**
   * Makes loadFingerPrints skip loading until resetNewMapDataBase is called.
   */
  public void setNewMapDataBase()
  {
    newMapDataBase = true;
  }
  
  /**
   * Replaces only regions; the typed lists, zoneRegions, regionTypes and the region links of graph
   * nodes keep what parsing built.
   */
  public void setRegionList(List<LocationRegion> newRegionList)
  {
	  regions = newRegionList;
  }
}

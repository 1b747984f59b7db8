/*
 * Loads a routing graph and labelled regions for a map view, and writes them out as XML. Each map
 * setter lets the superclass load, then rebuilds regions from the inherited regionList and gives
 * each region the path nodes inside it. The graph comes from path.xml in a map directory: parseOsm
 * turns node elements into graph nodes and way elements into two-way neighbour links. Regions only
 * receive the path nodes present when they are rebuilt, so load the graph before setting the map.
 * Other methods export regions and the render list as XML and fit a region to a zoom level.
 */
package com.fenrovia.engine;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.util.Xml;

import com.fenrovia.engine.core.model.BoundingBox;
import com.fenrovia.engine.core.model.GeoPoint;
import com.fenrovia.engine.overlay.ScreenDensity;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlSerializer;

class MREMapView extends MapView {

	/**
	 * Graph nodes from the last parse. parseOsm replaces the list, and regions hold the same node
	 * objects, so neighbour links made here are visible through a region's own node list.
	 */
	List<DijkstraAlgorithm.DijkstraNode> pathNodes =new ArrayList<DijkstraAlgorithm.DijkstraNode>();
	/**
	 * Rebuilt from scratch on every buildRegions call, so regions from an earlier map never
	 * linger; both XML exporters read it.
	 */
	List<LocationRegion> regions = new ArrayList<LocationRegion>();
	
	static char[] emptyCharsA={};
	static char[] emptyCharsB={};
	
	MREMapView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/**
	 *  find a node according to its id
	 * @param id
	 * The id of the node
	 * @return
	 * The node searched for
	 */
	private DijkstraAlgorithm.DijkstraNode findNode(int id){
		// Linear scan that returns the first node with a matching id, or null when none matches.
		// Each way reference costs one full pass, so parsing ways grows with references times
		// nodes.
		DijkstraAlgorithm.DijkstraNode node = null;
		if(pathNodes!=null)
		for(DijkstraAlgorithm.DijkstraNode n:pathNodes){
			if(n.id==id){
				node=n;
				break;
			}
		}
		return node;
	}
	
	/**
	 * The method to parse Osm structure
	 * parse the whole table
	 * @param parser The XML parser for the OSM file 
	 * @throws IOException failed to read the stream.
	 * @throws XmlPullParserException
	 */
	private void parseOsm(XmlPullParser parser) throws IOException, XmlPullParserException {
	// Both lists are reset before reading, so a failed parse leaves only the nodes read up to the
	// error.
	nodes=new ArrayList<>();
	pathNodes=new ArrayList<DijkstraAlgorithm.DijkstraNode>();
	// Throws unless the parser sits on a start tag matching the given namespace and name.
	// parseStream's nextTag call puts it on the root element first.
	parser.require(XmlPullParser.START_TAG, "", "");
    // Walks only the direct children of the root. Each child handler consumes its element up to
    // its own end tag, so this loop sees the next sibling.
    while (parser.next() != XmlPullParser.END_TAG) {
        if (parser.getEventType() != XmlPullParser.START_TAG) {
            continue;
        }
        String name = parser.getName();
        if (name.equals("node")) {
            pathNodes.add(parseGraphNode(parser));
        } else if (name.equals("way")) {
            // Ways can link only nodes already added above, so node elements must come before the
            // ways that reference them in the file.
            parseWay(parser);
        } else {
            skipElement(parser);
        }
    	}
	}
	
	private DijkstraAlgorithm.DijkstraNode parseGraphNode(XmlPullParser parser) throws IOException, XmlPullParserException {
		// An attribute that is absent keeps its value of 0, so a node without coordinates lands at
		// 0,0 rather than failing.
		double latitude = 0, longitude=0;
		int id=0;
		for(int i =0;i<parser.getAttributeCount();i++){
			if(parser.getAttributeName(i).equals(""))
				id = Integer.parseInt(parser.getAttributeValue(i));
			else
				if(parser.getAttributeName(i).equals("lon"))
					longitude = Double.parseDouble(parser.getAttributeValue(i));
				else
					if(parser.getAttributeName(i).equals("lat"))
					latitude = Double.parseDouble(parser.getAttributeValue(i));
		}
		// Child elements of a node are skipped whole; the loop ends on the node's own end tag,
		// leaving the parser ready for the next sibling.
		while (parser.next() != XmlPullParser.END_TAG) {
	        if (parser.getEventType() != XmlPullParser.START_TAG) {
	            continue;
	        }
	        {
	            skipElement(parser);
	        }
	    }
		return new DijkstraAlgorithm.DijkstraNode(id, longitude, latitude);
	}
	
	// links each pair of consecutively referenced nodes as neighbours in both directions
	private void parseWay(XmlPullParser parser) throws IOException, XmlPullParserException {
		DijkstraAlgorithm.DijkstraNode n1,n2;
		// n1 holds the previously referenced node. A reference that resolves to no node sets it to
		// null and breaks the chain: refs A, missing, B link neither pair, so A and B stay
		// unlinked.
		n1 = null;
		while (parser.next() != XmlPullParser.END_TAG) {
	        if (parser.getEventType() != XmlPullParser.START_TAG) {
	            continue;
	        }
	        if(parser.getName().equals("")){
	        // Every ref attribute on a matching child is resolved by id through findNode.
	        for(int i =0;i<parser.getAttributeCount();i++){
	        		if(parser.getAttributeName(i).equals("ref")){
	        			n2 = findNode(Integer.parseInt(parser.getAttributeValue(i)));
	        			if(n1!=null&&n2!=null)
	        			{
	        			// Links are added in both directions, so the graph is undirected. A pair
	        			// repeated in another way is added again.
	        			n1.mNeighborList.add(n2);
	        			n2.mNeighborList.add(n1);
	        			}
	        			n1=n2;
	        		}
	        			
	        }
	        // Moves past the child's end tag; the loop assumes reference children have no content.
	        parser.nextTag();
	        }
	        else skipElement(parser);
	    }
	}
	
	/**
	 * build up regions according to regions with $label and navi tag
	 */
	private void buildRegions(){
		// Fresh list first, so an empty regionList below leaves no stale regions and skips node
		// assignment.
		regions=new ArrayList<LocationRegion>();
		SAILS.GeoNode gn;
		if(regionList.size()==0)return;
		for(Region region: regionList){
			// Only regions flagged for navigation or labelled #ZONE become location regions. The
			// label must not be null, because equals is called on it.
			if(region.navi||region.label.equals("#ZONE")){
				LocationRegion lr = new LocationRegion();
				lr.label = region.getLabel();
				for(GeoPoint p: region.getGeoPoints()){
					// GeoNode takes longitude before latitude, the reverse of the GeoPoint fields
					// read here.
					gn=new SAILS.GeoNode(p.longitude, p.latitude);
					lr.mBoundaryVertexList.add(gn);
					}
				// The vertex list is filled first, then handed to setVertexList, so that call sees
				// every boundary point.
				lr.setVertexList(lr.mBoundaryVertexList);
				lr.fusionCoefficient = region.errorDistance;
				lr.level=region.priority;
				// Optional fields are copied only when set, so LocationRegion keeps its own
				// defaults otherwise; for self, Integer.MAX_VALUE marks "not set".
				if(region.url!=null)lr.url=region.url;
				if(region.chineseT!=null)lr.chinese_t=region.chineseT;
				if(region.chineseS!=null)lr.chinese_s=region.chineseS;
				if(region.english!=null)lr.english=region.english;
				if(region.japanese!=null)lr.japanese = region.japanese;
				if(region.type!=null)lr.type=region.type;
				if(region.subtype!=null)lr.subtype=region.subtype;
				if(region.self!=Integer.MAX_VALUE)lr.self=region.self;
				if(!region.goToList.isEmpty()){
					for(Integer i: region.goToList)lr.goToList.add(i);
				}
			regions.add(lr);
			}
		}
		// Runs last, after every region has its boundary, since containment tests use it.
		assignNodesToRegions();
	}
	

	
	/**
	 * Finds the highest zoom level at which the bounding box of the region
	 * fits inside the view centered on the region
	 * @param region The region to be fitted
	 * @return the max zoom, -1 if no zoom level fits, 0 for a null region
	 */

    byte computeMaxZoom(LocationRegion region) {
    	if (region != null) {
    		BoundingBox bb = null;
    		// Grows a box over the boundary vertices: three vertices at latitudes 1, 3, 2 give
    		// minLatitude 1 and maxLatitude 3.
    		for (SAILS.GeoNode gn:region.mBoundaryVertexList) {
    			if (bb == null)
    				bb = new BoundingBox(gn.latitude, gn.longitude, gn.latitude, gn.longitude);
    			else {
    				double minLatitude = bb.minLatitude, maxLatitude = bb.maxLatitude,
    						minLongitude = bb.minLongitude, maxLongitude = bb.maxLongitude;
    				if (gn.latitude < bb.minLatitude)
    					minLatitude = gn.latitude;
    				if (gn.latitude > bb.maxLatitude)
    					maxLatitude = gn.latitude;
    				if (gn.longitude < bb.minLongitude)
    					minLongitude = gn.longitude;
    				if (gn.longitude > bb.maxLongitude)
    					maxLongitude = gn.longitude;
    				bb = new BoundingBox(minLatitude, minLongitude, maxLatitude, maxLongitude);
    			}
    		}
    		//get maximum zoom value
    		byte i;
    		// Tries zoom levels from 22 down, so the first level whose view around the region's
    		// centre holds the box is the deepest that fits.
    		for (i = 22; i >= 0; i--) {
    			BoundingBox map_bb = this.getMapViewPosition().
        				getBoundingBox(region.getCenterLatitude(), region.getCenterLongitude(), i); 		
        		// Strict comparisons, so a box that touches a view edge does not count as fitting.
        		if (bb.minLatitude > map_bb.minLatitude && bb.maxLatitude < map_bb.maxLatitude &&
        				bb.minLongitude > map_bb.minLongitude && bb.maxLongitude < map_bb.maxLongitude) {
        			return i;
        		}
        	}
    		// When no level fits, the byte counter drops from 0 to -1, the loop exits and -1 is
    		// returned.
    		return i;
    	}
    	// A null region gives zoom 0.
    	return 0;
	}
	
    /**
     * Construct a default theme(rendertheme.xml)
     * @return the theme as XML text
     * @throws IOException 
     */
	String initDefaultRender() throws IOException{
	XmlSerializer serializer = Xml.newSerializer();
	StringWriter writer = new StringWriter();
    serializer.setOutput(writer);
    serializer.startDocument("UTF-8", true);
    serializer.text("\r\n");
    serializer.startTag("", "rendertheme");
    serializer.text("\r\n");
    	
	// Each render entry becomes one render element. Each attribute group is written only when its
	// paint exists, so an entry without paints keeps just name and level.
	if(renderList.size()!=0)
	for(Region.Render render:renderList){
          serializer.text("	");
          serializer.startTag("", "render");
          serializer.attribute("", "name", render.sortKey);
          serializer.attribute("", "level", Integer.toString(render.minLevel));
        if(render.fillPaint!=null)
        {
          serializer.attribute("", "fill", "#"+String.format("", render.fillPaint.getColor()));
          // Alpha 0–255 is scaled to tenths: alpha 128 gives round(1280/255) = 5, written as 0.5.
          serializer.attribute("", "fill-alpha", Float.toString(Float.valueOf(
          Math.round(10*render.fillPaint.getAlpha()/255.0f)/10.0f)));
        }
        if(render.strokePaint!=null)
        {
          serializer.attribute("", "stroke", "#"+String.format("", render.strokePaint.getColor()));
          serializer.attribute("", "stroke-alpha", Float.toString(Float.valueOf(
              Math.round(10*render.strokePaint.getAlpha()/255.0f)/10.0f)));
          // Stroke width is divided by ScreenDensity.density and truncated: 6.0 at density 2.0
          // gives 3.
          serializer.attribute("", "stroke-width", Integer.toString((int)(render.strokePaint.getStrokeWidth()/ScreenDensity.density)));
        }
        if(render.textPaint!=null)
        {
          serializer.attribute("", "text-fill", "#"+String.format("", render.textPaint.getColor()));
          serializer.attribute("", "text-level", Integer.toString(render.textLevel));
        }
        if(render.shadowPaint!=null)
        {
          serializer.attribute("", "text-stroke", "#"+String.format("", render.shadowPaint.getColor()));
          serializer.attribute("", "text-stroke-width", Integer.toString((int)(render.shadowPaint.getStrokeWidth()/ScreenDensity.density)));
          // Text size uses the display metrics density instead, less 0.5 and rounded: size 24.5 at
          // density 2 gives 12.
          serializer.attribute("", "text-size", 
        		  Integer.toString(Math.round((render.shadowPaint.getTextSize() - 0.5f)/ (getContext().getResources().getDisplayMetrics().density))));
        }
    serializer.endTag("", "render");
    serializer.text("\r\n");
	}
    serializer.endTag("", "rendertheme");
    serializer.text("\r\n");
    serializer.endDocument();
	
	// The whole theme is built in memory and returned as text; nothing is written to disk here.
	return writer.toString();
	}
	
	/**
	 * Import an OSM xml into the path nodes and their links
	 * @param inputStream the reader of the dataset
	 */
	void parseStream(InputStreamReader inputStream){
        XmlPullParser parser = Xml.newPullParser();
        try {
        	// nextTag moves to the root start tag, the position parseOsm requires.
        	parser.setInput(inputStream);
        	parser.nextTag();
        	parseOsm(parser);
        } catch (XmlPullParserException e) {
        	e.printStackTrace();
        	Log.d("XML", "XML file read error!");
        } catch (IOException e) {
        	e.printStackTrace();
        }
	}
	
	boolean loadFromDirectory(File mapFile){
		boolean pathCheck = false;
		// Only a readable directory is searched, and only for a file named path.xml inside it.
		if(mapFile.isDirectory()&&mapFile.canRead()){
			File f = new File(mapFile,"path.xml");
			if(f.exists()){
				FileInputStream in;
				try {
					in = new FileInputStream(f);
					parseStream(new InputStreamReader(in));
					// Closing happens only after a successful parse call; an exception from
					// opening skips it.
					in.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
				// Set whenever path.xml exists, even if reading it failed, so true means "file
				// found", not "graph loaded".
				pathCheck = true;
			}
		}
		return pathCheck;
	}

	@Override
	public void autoSetMapZoomAndView() {
		super.autoSetMapZoomAndView();
		}
	
	void reloadRegions(){
		// Only redraws overlays; the region list is not rebuilt here.
		this.refreshOverlays();
	}
	
	
	 String toLabeledOsmXml() throws IOException{
			XmlSerializer serializer = Xml.newSerializer();
			StringWriter writer = new StringWriter();
		    serializer.setOutput(writer);
		    serializer.startDocument("UTF-8", true);
		    serializer.text("\r\n");
		    serializer.startTag("", "");
		    serializer.attribute("", "version", "0.6");
		    serializer.attribute("", "upload", "true");
		    serializer.attribute("", "generator", "JOSM");
		    serializer.text("\r\n");
		    if(regions.size()!=0){
		    // count numbers the nodes and cn the way references. Both advance over the same
		    // regions and vertices in the same order, so reference n points at node n: a
		    // three-vertex region gets nodes -1 to -3 and way refs -1 to -3, and the next region
		    // starts at -4.
		    int count=1,countWay=1,cn=1;
		    for(LocationRegion region:regions){
		    	// Regions with an empty label are skipped here and in the way loop alike, which
		    	// keeps the two counters in step.
		    	if(region.label.length()!=0)
		    	for(SAILS.GeoNode gn:region.mBoundaryVertexList){
		        serializer.text("	");
		        serializer.startTag("", "node");
		        serializer.attribute("", "", "-"+Integer.toString(count));
		        serializer.attribute("", "lat", Double.toString(gn.latitude));
		        serializer.attribute("", "lon", Double.toString(gn.longitude));
		        serializer.endTag("", "node");
		        serializer.text("\r\n");
		        count++;
		    	}
		    }
	    	for(LocationRegion region:regions){
		    	if(region.label.length()!=0){
		        serializer.text("\t");
		        serializer.startTag("", "way");
		        serializer.attribute("", "", "-"+Integer.toString(countWay));
		        serializer.text("\r\n	");
		        for(SAILS.GeoNode gn:region.mBoundaryVertexList){
			        serializer.text("	");
				    serializer.startTag("", "");
				    serializer.attribute("", "ref", "-"+Integer.toString(cn));
				    serializer.endTag("", "");
				    serializer.text("\r\n	");
				    cn++;
				    }
		        serializer.text("	");
		        serializer.startTag("", "tag");
		        // Each tag element holds a key string and the region's value. The errordistance
		        // key goes only on #ZONE regions, and level is always last.
		        serializer.attribute("", "", "label");
		        serializer.attribute("", "", region.label);
		        serializer.endTag("", "tag");
		        serializer.text("\r\n		");
		        if(region.label.equals("#ZONE")){
			        serializer.startTag("", "tag");
			        serializer.attribute("", "", "errordistance");
			        serializer.attribute("", "", Double.toString(region.fusionCoefficient));
			        serializer.endTag("", "tag");
			        serializer.text("\r\n		");
		        }
		        if(region.type!=null){
			        serializer.startTag("", "tag");
			        serializer.attribute("", "", "type");
			        serializer.attribute("", "", region.type);
			        serializer.endTag("", "tag");
			        serializer.text("\r\n		");
		        }
		        if(region.chinese_t!=null){
		        serializer.startTag("", "tag");
		        serializer.attribute("", "", "chinese_t");
		        serializer.attribute("", "", region.chinese_t);
		        serializer.endTag("", "tag");
		        serializer.text("\r\n		");
		        }
		        if(region.chinese_s!=null){
			        serializer.startTag("", "tag");
			        serializer.attribute("", "", "chinese_s");
			        serializer.attribute("", "", region.chinese_s);
			        serializer.endTag("", "tag");
			        serializer.text("\r\n		");
		        }
		        if(region.english!=null){
			        serializer.startTag("", "tag");
			        serializer.attribute("", "", "english");
			        serializer.attribute("", "", region.english);
			        serializer.endTag("", "tag");
			        serializer.text("\r\n		");
		        }
		        if(region.japanese!=null){
			        serializer.startTag("", "tag");
			        serializer.attribute("", "", "japanese");
			        serializer.attribute("", "", region.japanese);
			        serializer.endTag("", "tag");
			        serializer.text("\r\n		");
		        }
		        // Level is written for every labelled region, since it is a plain int with no
		        // unset marker.
		        serializer.startTag("", "tag");
		        serializer.attribute("", "", "level");
		        serializer.attribute("", "", Integer.toString(region.level));
		        serializer.endTag("", "tag");
		        serializer.text("\r\n	");
		        serializer.endTag("", "way");
		        serializer.text("\r\n"); 
		        countWay++;
		        }
	    	}
		    }
	        
	        serializer.endTag("", "");
	        serializer.text("\r\n"); 
	        serializer.endDocument();
		    return writer.toString();
		}
	 
	 String toOsmXml() throws IOException{
			XmlSerializer serializer = Xml.newSerializer();
			StringWriter writer = new StringWriter();
		    serializer.setOutput(writer);
		    serializer.startDocument("UTF-8", true);
		    serializer.text("\r\n");
		    serializer.startTag("", "");
		    serializer.attribute("", "version", "0.6");
		    serializer.attribute("", "upload", "true");
		    serializer.attribute("", "generator", "JOSM");
		    serializer.text("\r\n");
		    if(regions.size()!=0){
		    int count=1,countWay=1,cn=1;
		    // Unlike the labelled variant, every region is written, including unlabelled ones.
		    // Ways here also carry subtype, url, self and goto tags.
		    for(LocationRegion region:regions){
		    	for(SAILS.GeoNode gn:region.mBoundaryVertexList){
		        serializer.text("	");
		        serializer.startTag("", "node");
		        serializer.attribute("", "", "-"+Integer.toString(count));
		        serializer.attribute("", "lat", Double.toString(gn.latitude));
		        serializer.attribute("", "lon", Double.toString(gn.longitude));
		        serializer.endTag("", "node");
		        serializer.text("\r\n");
		        count++;
		    	}
		    }
		    
	    	// Same node numbering scheme as above: the nth vertex written is node -n, and the nth
	    	// way reference points back at it.
	    	for(LocationRegion region:regions){
		        serializer.text("	");
		        serializer.startTag("", "way");
		        serializer.attribute("", "", "-"+Integer.toString(countWay));
		        serializer.text("\r\n	");
		        for(SAILS.GeoNode gn:region.mBoundaryVertexList){
			        serializer.text("	");
				    serializer.startTag("", "");
				    serializer.attribute("", "ref", "-"+Integer.toString(cn));
				    serializer.endTag("", "");
				    serializer.text("\r\n	");
				    cn++;
				    }
		        serializer.text("	");
		        serializer.startTag("", "tag");
		        serializer.attribute("", "", "label");
		        serializer.attribute("", "", region.label);
		        serializer.endTag("", "tag");
		        serializer.text("\r\n		");
		        if(region.label.equals("#ZONE")){
			        serializer.startTag("", "tag");
			        serializer.attribute("", "", "errordistance");
			        serializer.attribute("", "", Double.toString(region.fusionCoefficient));
			        serializer.endTag("", "tag");
			        serializer.text("\r\n		");
		        }
		        if(region.type!=null){
			        serializer.startTag("", "tag");
			        serializer.attribute("", "", "type");
			        serializer.attribute("", "", region.type);
			        serializer.endTag("", "tag");
			        serializer.text("\r\n		");
		        }
		        if(region.subtype!=null){
			        serializer.startTag("", "tag");
			        serializer.attribute("", "", "subtype");
			        serializer.attribute("", "", region.subtype);
			        serializer.endTag("", "tag");
			        serializer.text("\r\n		");
		        }
		        if(region.chinese_t!=null){
		        serializer.startTag("", "tag");
		        serializer.attribute("", "", "chinese_t");
		        serializer.attribute("", "", region.chinese_t);
		        serializer.endTag("", "tag");
		        serializer.text("\r\n		");
		        }
		        if(region.chinese_s!=null){
			        serializer.startTag("", "tag");
			        serializer.attribute("", "", "chinese_s");
			        serializer.attribute("", "", region.chinese_s);
			        serializer.endTag("", "tag");
			        serializer.text("\r\n		");
		        }
		        if(region.english!=null){
			        serializer.startTag("", "tag");
			        serializer.attribute("", "", "english");
			        serializer.attribute("", "", region.english);
			        serializer.endTag("", "tag");
			        serializer.text("\r\n		");
		        }
		        if(region.japanese!=null){
			        serializer.startTag("", "tag");
			        serializer.attribute("", "", "japanese");
			        serializer.attribute("", "", region.japanese);
			        serializer.endTag("", "tag");
			        serializer.text("\r\n		");
		        }
		        if(region.url!=null){
			        serializer.startTag("", "tag");
			        serializer.attribute("", "", "url");
			        serializer.attribute("", "", region.url);
			        serializer.endTag("", "tag");
			        serializer.text("\r\n		");
		        }
		        // self is written only when it is not Integer.MAX_VALUE, the same "not set" marker
		        // used when regions are built.
		        if(region.self!=Integer.MAX_VALUE){
			        serializer.startTag("", "tag");
			        serializer.attribute("", "", "self");
			        serializer.attribute("", "", Integer.toString(region.self));
			        serializer.endTag("", "tag");
			        serializer.text("\r\n		");
		        }
				if(!region.goToList.isEmpty()){
			        serializer.startTag("", "tag");
			        serializer.attribute("", "", "goto");
			        String reference = "";
			        int i = 0;
			        // Joins the goto ids with commas: a list of 3, 7, 9 becomes "3,7,9". The break
			        // on the last element stops a trailing comma.
			        for(int c:region.goToList){
			        	reference += Integer.toString(c);
			        	i++;
			        	if(i==region.goToList.size())break;
			        	reference +=",";
			        }
			        serializer.attribute("", "", reference);
			        serializer.endTag("", "tag");
			        serializer.text("\r\n		");
				}
		        serializer.startTag("", "tag");
		        serializer.attribute("", "", "level");
		        serializer.attribute("", "", Integer.toString(region.level));
		        serializer.endTag("", "tag");
		        serializer.text("\r\n	");
		        serializer.endTag("", "way");
		        serializer.text("\r\n"); 
		        countWay++;
	        
	    	}
		    }
	        
	        serializer.endTag("", "");
	        serializer.text("\r\n"); 
	        serializer.endDocument();
		    return writer.toString();
		}
	 

	void assignNodesToRegions(){		
		// Every path node is tested against every region, so a node inside two overlapping regions
		// is added to both.
		for(LocationRegion r: regions){
		    for(DijkstraAlgorithm.DijkstraNode n: pathNodes){
		    	if(r.isInRegion(n.getLongitude(), n.getLatitude())){
		    		// A region's node list is created only when its first node arrives and stays
		    		// null when none fall inside. Fresh regions from buildRegions mean nodes are
		    		// never appended twice across rebuilds.
		    		if(r.pathNodes==null)r.pathNodes=new ArrayList<>();
		    			r.pathNodes.add(n);
		    	}
		    }
		}
	}

	@Override
	public void setAnimationMoveMapTo(GeoPoint pos) {
		super.setAnimationMoveMapTo(pos);
	}
	
	@Override
	public void setAnimationToZoom(byte zoomLevel) {
		super.setAnimationToZoom(zoomLevel);
	}
	
	@Override
	public void setMapAndRenderFile(int resourceId, int renderId) {
		super.setMapAndRenderFile(resourceId, renderId);
		// Regions are rebuilt after the superclass call so they use the regionList that call
		// leaves. The same order holds in the two setters below.
		buildRegions();
	}

	@Override
	public void setMapAndRenderFile(File mapFile, File renderTheme) {
		super.setMapAndRenderFile(mapFile, renderTheme);
		buildRegions();
	}

	@Override
	public void setMapFile(File mapFile) {
		super.setMapFile(mapFile);
		buildRegions();
	}
}

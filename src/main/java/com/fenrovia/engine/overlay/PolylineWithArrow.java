/*
 * Draws a polyline from a PolygonalChain and then filled triangle arrows on top of it. drawArrows
 * projects each point as toPath does and splits the line into runs whose direction stays within
 * DegreeTolerance. When a run ends and is longer than distanceTolerance, one arrow is placed at
 * the midpoint of the run, pointing from its start to its end. draw holds the chain's point list
 * lock while drawArrows reads it.
 */
package com.fenrovia.engine.overlay;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;

import com.fenrovia.engine.core.model.BoundingBox;
import com.fenrovia.engine.core.model.GeoPoint;
import com.fenrovia.engine.core.model.Point;
import com.fenrovia.engine.core.util.MercatorProjection;

import java.util.ArrayList;
import java.util.List;

public class PolylineWithArrow implements OverlayItem {
	private PolygonalChain polygonalChain;
	private Paint paintStroke;
	private final int arrowSize;
	/**
	 * Static, so it sets the most a run may turn, in degrees, for every instance at once.
	 */
	public static double DegreeTolerance = 3;
	/**
	 * The constructor replaces it with arrowSize*2*density; arrowSize 10 at density 2 gives 40.
	 */
	public double distanceTolerance=100;//In Pixels;

	public PolylineWithArrow(PolygonalChain polygonalChain, Paint paintStroke, int arrowSize) {
		this.polygonalChain = polygonalChain;
		this.paintStroke = paintStroke;
		this.arrowSize = arrowSize;
		distanceTolerance=this.arrowSize*2*ScreenDensity.density;
	}
	/**
	 * Screen position of a chain point; angle is the direction of the segment leaving it, set once
	 * the next point is projected.
	 */
	static class PixelNode{
		double x,y,angle;
		PixelNode(double x,double y,double angle){
			this.x=x;
			this.y=y;
			this.angle=angle;
		}
	}
	private void drawArrows(byte zoomLevel, Canvas canvas, Point topLeftPoint, int dx, int dy, float rotationAngle){
		int n=polygonalChain.getGeoPoints().size();
		// Under two points there is no segment, and the extra pass below reads index n-2.
		if(n<2)
			return;
		
	        
		List<PixelNode> arrowList=new ArrayList<>();
		
		// currentLength grows segment by segment; at a break, currentLength minus
		// lengthAfterLastArrow is the length of the run just ended.
		double currentLength=0,lengthAfterLastArrow=0;
		double lastAngle=0;
		PixelNode runStart=null,previousNode=null;
		
		for(int i=0;i<n+1;++i){
			// one extra pass over the second-to-last point closes the final segment
			GeoPoint geoPoint;
			if(i!=n){
				geoPoint = polygonalChain.getGeoPoints().get(i);
			}else{
				geoPoint = polygonalChain.getGeoPoints().get(n-2);
			}
			double latitude = geoPoint.latitude;
			float x = (float) (MercatorProjection.longitudeToPixelX(geoPoint.longitude, zoomLevel) - topLeftPoint.x);
			float y = (float) (MercatorProjection.latitudeToPixelY(
					latitude, zoomLevel) - topLeftPoint.y);
			
			double offsetX = (x - dx) * ScreenDensity.density;
			double offsetY = (y - dy) * ScreenDensity.density;
			double rotatedX = Math.cos(-rotationAngle / 180.0 * Math.PI) * offsetX
					+ Math.sin(-rotationAngle / 180.0 * Math.PI) * offsetY;
			double rotatedY = offsetY * Math.cos(-rotationAngle / 180.0 * Math.PI)
					- offsetX * Math.sin(-rotationAngle / 180.0 * Math.PI);
			
			PixelNode currentNode=new PixelNode(dx+rotatedX,dy+rotatedY,0);
			if(i==0){
				runStart=currentNode;
			}else{
				previousNode.angle=Math.atan2(currentNode.y-previousNode.y, currentNode.x-previousNode.x);
				
				// A run ends when direction turns more than DegreeTolerance from the run's first
				// segment, or on the extra pass. The atan2 of sine and cosine wraps the difference
				// into minus pi to pi, so 179 and -179 degrees differ by 2, not 358.
				if(Math.abs(Math.atan2(Math.sin(previousNode.angle-lastAngle),Math.cos(previousNode.angle-lastAngle)))>DegreeTolerance*Math.PI/180 ||i==n) {
					lastAngle=previousNode.angle;

					// With tolerance 40 a 60-pixel run gets an arrow and a 30-pixel run none.
					if(currentLength-lengthAfterLastArrow>distanceTolerance) {//Draw a new arrow
						// The arrow sits halfway between the run's start, runStart, and its end,
						// previousNode.
						PixelNode arrowNode=new PixelNode((previousNode.x+runStart.x)/2,(previousNode.y+runStart.y)/2,Math.atan2((previousNode.y-runStart.y), (previousNode.x-runStart.x)));
						arrowList.add(arrowNode);
						lengthAfterLastArrow=0;
					}else{
						lengthAfterLastArrow=currentLength;
					}
					
					// The break point starts the next run.
					runStart=previousNode;
					currentLength=lengthAfterLastArrow;
				}
				currentLength+=Math.pow(Math.pow(currentNode.y-previousNode.y, 2)+Math.pow(currentNode.x-previousNode.x, 2),0.5);
			}
			
			previousNode=currentNode;
		}

		// Each arrow is a triangle with base corners scaledWidth from the node at 120 degrees
		// either side of its direction and the tip 1.5*scaledWidth ahead; arrowSize 30 at density
		// 1 puts the corners about 7.1 and the tip about 10.6 pixels away.
		final double width = 0.23566666666666666*arrowSize;
		final double scaledWidth=width*ScreenDensity.density;
		// A copy switched to FILL_AND_STROKE, so the caller's stroke paint keeps its style.
		Paint p=new Paint(paintStroke);
		p.setStyle(Paint.Style.FILL_AND_STROKE);
		
		
		if(arrowList.size()>0){
			for(PixelNode node:arrowList){
				Path path = new Path();
				path.setFillType(Path.FillType.EVEN_ODD);
				
						
				path.moveTo((float) (node.x+scaledWidth*Math.cos(node.angle+Math.PI/3*2)),
						(float) (node.y+scaledWidth*Math.sin(node.angle+Math.PI/3*2)));
				path.lineTo((float) (node.x+scaledWidth*0.75*2*Math.cos(node.angle)),
						(float) (node.y+scaledWidth*0.75*2*Math.sin(node.angle)));
				path.lineTo((float) (node.x+scaledWidth*Math.cos(node.angle-Math.PI/3*2)),
						(float) (node.y+scaledWidth*Math.sin(node.angle-Math.PI/3*2)));
				path.close();
				
				
				canvas.drawPath(path, p);
			}
		}
	}
	
	@Override
	public synchronized boolean draw(BoundingBox boundingBox, byte zoomLevel, Canvas canvas, Point topLeftPoint,
			int dx, int dy, float rotationAngle) {
		// No chain or no paint means nothing is drawn.
		if (this.polygonalChain == null || this.paintStroke == null) {
			return false;
		}

		Path path = this.polygonalChain.toPath(zoomLevel, topLeftPoint, false, dx, dy, rotationAngle);
		// toPath gives null for under two points.
		if (path == null) {
			return false;

		}
		canvas.drawPath(path, this.paintStroke);
		
		// Arrows are drawn after the line so they sit on top of it.
		// The chain's live list is locked while the arrows walk it, as PolygonalChain asks.
		synchronized (this.polygonalChain.getGeoPoints()) {
			drawArrows(zoomLevel, canvas, topLeftPoint, dx, dy, rotationAngle);
		}

		return true;
	}

	/**
	 * @return the color and style for the line (might be null).
	 */
	public synchronized Paint getPaintStroke() {
		return this.paintStroke;
	}

	/**
	 * @return the PolygonalChain of the this polyline.
	 */
	public synchronized PolygonalChain getPolygonalChain() {
		return this.polygonalChain;
	}

	/**
	 * @param paintStroke
	 *            the new stroke Paint (may be null).
	 */
	public synchronized void setPaintStroke(Paint paintStroke) {
		this.paintStroke = paintStroke;
	}

	/**
	 * @param polygonalChain
	 *            the new PolygonalChain (may be null).
	 */
	public synchronized void setPolygonalChain(PolygonalChain polygonalChain) {
		this.polygonalChain = polygonalChain;
	}
}

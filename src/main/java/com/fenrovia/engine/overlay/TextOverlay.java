/*
 * Draws a text label, split into lines on " - ", centred on a geographic point of a map canvas.
 * draw projects the point to pixels relative to topLeftPoint, rotates that position around (dx,
 * dy), measures the text once into the cached textBounds and places a copy as screenBounds. It
 * then hides the label if screenBounds meets another label's screenBounds in textOverlayList, and
 * otherwise draws the lines with the stroke paint and then the fill paint. setText clears the
 * cached measurement, so the next draw measures again; most accessors share the instance lock with
 * draw.
 */
package com.fenrovia.engine.overlay;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;

import com.fenrovia.engine.core.model.BoundingBox;
import com.fenrovia.engine.core.model.GeoPoint;
import com.fenrovia.engine.core.model.Point;
import com.fenrovia.engine.core.util.MercatorProjection;

import java.util.List;

public class TextOverlay implements OverlayItem{
	private Paint paintFill;
	private Paint paintStroke;
	private GeoPoint geoPoint;
	private float radius;

	private boolean drawn = false;
	private String text;
	private String[] textLines;
	private boolean needsMeasure = true;
	private Rect screenBounds = new Rect();
	private Rect textBounds = new Rect();
	private double lineSpacing = 5;
	
	public List<TextOverlay> textOverlayList = null;
	
	public TextOverlay(GeoPoint geoPoint, String text,Paint paintFill,Paint paintStroke) {
		this.geoPoint = geoPoint;
		this.text = text;
		this.paintFill = paintFill;
		this.paintStroke = paintStroke;
	}
	
	private static double metersToPixels(double latitude, float meters, byte zoomLevel) {
		double groundResolution = MercatorProjection.calculateGroundResolution(latitude, zoomLevel);
		return meters / groundResolution;
	}
	
	private static void checkRadius(float radius) {
		if (radius < 0) {
			throw new IllegalArgumentException("radius must not be negative: " + radius);
		}
	}
	
	@Override
	public synchronized boolean draw(BoundingBox boundingBox, byte zoomLevel, Canvas canvas, Point topLeftPoint, int dx, int dy,float rotation) {
		// Without a point or any paint there is nothing to place, so false is returned and drawn
		// keeps its old value.
		if (this.geoPoint == null || (this.paintStroke == null && this.paintFill == null)) {
			return false;
		}
		
		double latitude = this.geoPoint.latitude;
		float pixelX = (float) (MercatorProjection.longitudeToPixelX(this.geoPoint.longitude, zoomLevel) - topLeftPoint.x);
		float pixelY = (float) (MercatorProjection.latitudeToPixelY(latitude, zoomLevel) - topLeftPoint.y);
		
		// The offset is taken from the rotation centre (dx, dy), scaled by screen
		// density before rotating.
		double pixelXScreenCenterToPixelXTarget = (pixelX - dx) * ScreenDensity.density;
		double pixelYScreenCenterToPixelYTarget = (pixelY - dy) * ScreenDensity.density;
		
		// rotate the offset around the reference point by the map rotation
		double pixelXScreenCenterToPixelXTargetRotation = pixelXScreenCenterToPixelXTarget * Math.cos(-rotation/180.0*Math.PI) + pixelYScreenCenterToPixelYTarget * Math.sin(-rotation/180.0*Math.PI);
		double pixelYScreenCenterToPixelYTargetRotation = pixelYScreenCenterToPixelYTarget * Math.cos(-rotation/180.0*Math.PI) - pixelXScreenCenterToPixelXTarget * Math.sin(-rotation/180.0*Math.PI);
		
		// The int cast snaps the rotated position to whole pixels before it is used for bounds and
		// drawing.
		pixelX = (int) (dx + pixelXScreenCenterToPixelXTargetRotation);
		pixelY = (int) (dy + pixelYScreenCenterToPixelYTargetRotation);
		
		if(this.needsMeasure)
		{
			// Measurement is cached until setText; with the longest line's bounds as width, height
			// is grown to cover all lines.
			textLines = text.split(" - ");
			String longestText = "";
			for(int i=0;i<textLines.length;i++)
			{
				if(textLines[i].length() > longestText.length())
					longestText = textLines[i];
			}
			if (this.paintStroke != null) {
				this.paintStroke.getTextBounds(longestText, 0, longestText.length(), this.textBounds);
			} else if (this.paintFill != null) {
				this.paintFill.getTextBounds(longestText, 0, longestText.length(), this.textBounds);
			}
			int height = this.textBounds.height();
			// Example: line height 10, lineSpacing 5, three lines gives (10 + 2.5) * 3 / 2 =
			// 18.75, so bottom grows by about 18 and top shrinks by about 18.
			this.textBounds.bottom = (int)(this.textBounds.bottom + (height + lineSpacing/2) * (textLines.length)/2.0);
			this.textBounds.top = (int)(this.textBounds.top - (height + lineSpacing/2) * (textLines.length)/2.0);
			this.textBounds.right += 20;
			this.needsMeasure = false;
		}
		// A copy, so offsetting never moves the cached textBounds; other overlays read this field
		// in their own overlap checks.
		this.screenBounds = new Rect(this.textBounds);
		this.screenBounds.offset((int) pixelX - this.textBounds.width() / 2, (int) (pixelY + this.textBounds.height() / 2));
		drawn = true;
		// hide this label if it overlaps any other label
		if(this.textOverlayList != null)
		{
			for(TextOverlay overlay : this.textOverlayList)
			{
				// Rect.intersect overwrites the rectangle it is called on, so a throwaway copy
				// keeps screenBounds intact.
				if(new Rect(screenBounds).intersect(overlay.screenBounds))
				{
					drawn = false;
					break;
				}
			}
		}
		
		if(drawn)	
		{
		
			if (this.paintStroke != null) {
				double height = this.paintStroke.descent() - this.paintStroke.ascent()+lineSpacing;
				// Half the distance from the first baseline to the last; startY shifts the block
				// up by it, centring the block on pixelY.
				double textHeight = height*(textLines.length - 1)/2.0;
				// Because ascent is negative, subtracting (descent + ascent) / 2 centres a single
				// baseline on pixelY. Example: ascent -12, descent 4, two lines gives height 21,
				// textHeight 10.5, startY = pixelY + 4 - 10.5.
				double startY = pixelY - (this.paintStroke.descent() + this.paintStroke.ascent()) / 2 - textHeight;
				
				for(int i=0;i<textLines.length;i++)
				{
					canvas.drawText(textLines[i], pixelX, (float)(startY + i*height), this.paintStroke);
				}
				
			}
			// Fill is drawn after stroke so it lies on top of the outline.
			if (this.paintFill != null) {
				double height = this.paintFill.descent() - this.paintFill.ascent()+lineSpacing;
				double textHeight = height*(textLines.length - 1)/2.0;
				double startY = pixelY - (this.paintFill.descent() + this.paintFill.ascent()) / 2 - textHeight;
				
				for(int i=0;i<textLines.length;i++)
				{
					canvas.drawText(textLines[i], pixelX, (float)(startY + i*height), this.paintFill);
				}
			}
		}
		// True even when the label was hidden by an overlap; isDrawn reports that.
		return true;
	}
	public synchronized GeoPoint getGeoPoint() {
		return this.geoPoint;
	}

	public synchronized Paint getPaintFill() {
		return this.paintFill;
	}

	public synchronized Paint getPaintStroke() {
		return this.paintStroke;
	}
	
	public synchronized float getRadius() {
		return this.radius;
	}

	public boolean isDrawn() {
		return drawn;
	}
	
	public synchronized void setGeoPoint(GeoPoint geoPoint) {
		this.geoPoint = geoPoint;
	}

	public synchronized void setPaintFill(Paint paintFill) {
		this.paintFill = paintFill;
	}

	public synchronized void setPaintStroke(Paint paintStroke) {
		this.paintStroke = paintStroke;
	}

	public synchronized void setText(String text)
	{
		this.text = text;
		// Forces the next draw to split and measure the new text.
		this.needsMeasure = true;
	}
	
	
}

/*
 * Draws map overlays on a background thread into an off-screen bitmap that is bufferScale times
 * the view on each side, then hands the finished frame to the UI thread. A resize or redraw
 * request sets a flag and wakes the worker. doWork first prepares the buffers under the write
 * lock, then draws into backBitmap under the read lock and swaps it to the front. The UI thread
 * paints frontBitmap through matrix, which shifts, rotates and scales the frame to follow map
 * movement made during or after drawing.
 */
package com.fenrovia.engine.overlay;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Point;

import com.fenrovia.engine.MapView;
import com.fenrovia.engine.PausableThread;
import com.fenrovia.engine.Projection;
import com.fenrovia.engine.core.model.BoundingBox;
import com.fenrovia.engine.core.model.MapPosition;

import java.util.List;
import java.util.concurrent.locks.ReentrantReadWriteLock;

public class OverlayController extends PausableThread {
	private Canvas canvas;
	private final MapView mapView;
	private final Matrix matrix;
	/**
	 * The write lock is held while buffers are recreated and the read lock while drawing into
	 * them, so a resize never recycles a bitmap mid-draw.
	 */
	private final ReentrantReadWriteLock bitmapLock=new ReentrantReadWriteLock();
	
	/**
	 * The worker draws into backBitmap and draw(Canvas) shows frontBitmap; swapBuffers exchanges
	 * them under the matrix lock.
	 */
	private Bitmap frontBitmap,backBitmap;
	private boolean needsResize;
	private boolean redrawNeeded=false;
	/**
	 * Rotation in degrees at the last finished frame; updateMatrix and postTranslate turn screen
	 * motion into that frame's axes.
	 */
	private float lastRotation=0;
	/**
	 * Last absolute angle given to postRotate, so only the change from it is applied to matrix.
	 */
	private float pendingRotation=0;
	private long lastDrawTime=0;
	private boolean overlaysOnly=false;
	private int viewWidth, viewHeight;

	private static final String tag = OverlayController.class.getSimpleName();

	public OverlayController(MapView mapView) {
		this.mapView = mapView;
		this.matrix = new Matrix();
		this.needsResize=true;
	}
	/**
	 * Start time of the last drawing pass, used by the 50 ms throttle in drawIfNeeded.
	 */
	private long lastUpdateTime=0;
	/**
	 * Lines up the frame drawn at lastDrawPosition with the position read after drawing. Example:
	 * zoom 14 to 15 gives scale 2 about the buffer center, and a 10-pixel move of the center
	 * becomes a shift of 10*density pixels toward the old center, turned by lastRotation.
	 */
	private void updateMatrix(MapPosition lastDrawPosition, MapPosition to, int halfWidth,int halfHeight,float rotation,float newRotation){
		Projection pj = mapView.getProjection();
		Point oldCenterPx = pj.toPoint(lastDrawPosition.geoPoint, null, lastDrawPosition.zoomLevel);
		Point newCenterPx = pj.toPoint(to.geoPoint, null, lastDrawPosition.zoomLevel);
		float scale = (float) Math.pow(2, to.zoomLevel
				- lastDrawPosition.zoomLevel);
		int cx = canvas.getWidth() / 2;
		int cy = canvas.getHeight() / 2;

		double d = Math.sqrt((oldCenterPx.x - newCenterPx.x) * (oldCenterPx.x - newCenterPx.x) + (oldCenterPx.y - newCenterPx.y)
				* (oldCenterPx.y - newCenterPx.y))
				* ScreenDensity.density;
		double angle = Math.atan2(oldCenterPx.y - newCenterPx.y, oldCenterPx.x - newCenterPx.x) + lastRotation
				/ 180.0 * Math.PI;
		
		matrix.reset();

		matrix.postTranslate((float) (d * Math.cos(angle)),
				(float) (d * Math.sin(angle)));

		matrix.postRotate(newRotation - rotation, cx, cy);

		matrix.postScale(scale, scale, cx, cy);
		
		// Centers the oversized buffer on the view: with viewWidth 1000 and bufferScale 1.414 the
		// shift is 1000*414/2/1000 = 207 pixels left.
		matrix.postTranslate(-viewWidth * (bufferScale*1000-1000) / 2/1000, -viewHeight * (bufferScale*1000-1000) / 2/1000);
	}
	/**
	 * Returns true only when new buffers were made. With a zero size (view not laid out) nothing
	 * changes and needsResize stays set. With an unchanged size it returns false and leaves
	 * redrawNeeded as it was, so a pending redraw runs on the next pass.
	 */
	private boolean resizeBuffers(){
		int w = mapView.getWidth();
		int h = mapView.getHeight();
		boolean sizeChanged=false;
		if (w > 0 && h > 0) {
			if (viewWidth == w && viewHeight == h) {
				needsResize = false;
			} else {
				recycleBitmaps();
				sizeChanged=true;
				viewWidth = w;
				viewHeight = h;

				// Sizes are truncated to int, so a 1080x1920 view gives two 1527x2714 buffers.
				frontBitmap = Bitmap.createBitmap(
						(int) (w * bufferScale), 
						(int) (h * bufferScale),
						Bitmap.Config.ARGB_8888);
				backBitmap = Bitmap.createBitmap(
						(int) (w * bufferScale), 
						(int) (h * bufferScale),
						Bitmap.Config.ARGB_8888);
				needsResize = false;
				redrawNeeded = true;
			}
		}
		return sizeChanged;
	}
	private void drawIfNeeded(){
		bitmapLock.readLock().lock();
		try{
			if (redrawNeeded) {
				// Cleared before drawing, so a request arriving during this pass sets it again and
				// causes another pass.
				redrawNeeded = false;
				// If the last pass started under 50 ms ago the worker sleeps a full 50 ms, so a
				// request 30 ms after a pass starts about 80 ms after it.
				if(System.currentTimeMillis() - lastUpdateTime<50){
					sleep(50);
				}
				lastUpdateTime = System.currentTimeMillis();
				if (!overlaysOnly) {
					drawAllLayers();
				} else {
					drawOverlays();
				}
			}
		}catch(InterruptedException e){
			e.printStackTrace();
		}finally{
			bitmapLock.readLock().unlock();
		}
	}
	/**
	 * doWork draws only when this returns true: at once when no resize is pending, otherwise only
	 * if resizeBuffers made new buffers.
	 */
	private boolean prepareBuffers(){
		bitmapLock.writeLock().lock();
		try{
			if(!needsResize)
				return true;
			return resizeBuffers();
		}finally{
			bitmapLock.writeLock().unlock();
		}
	}
	@Override
	protected void afterRun() {
		recycleBitmaps();
	}
	/**
	 * Also drops canvas, which is recreated on the next drawing pass.
	 */
	private void recycleBitmaps(){
		if(frontBitmap!=null){
			frontBitmap.recycle();
			frontBitmap=null;
		}
		if(backBitmap!=null){
			backBitmap.recycle();
			backBitmap=null;
		}
		canvas=null;
	}

	@Override
	protected void doWork() {
		if(prepareBuffers()){
			drawIfNeeded();
		}
	}

	@Override
	protected String getThreadName() {
		return tag;
	}

	@Override
	protected ThreadPriority getThreadPriority() {
		return ThreadPriority.BELOW_NORMAL;
	}

	@Override
	protected boolean hasWork() {
		// Work is pending while either a resize or a redraw is flagged.
		return needsResize||redrawNeeded;
	}

	public void onSizeChanged() {
		needsResize=true;
		this.wakeThread();
	}
	
	/**
	 * Ratio of buffer to view size per side, used for the buffers, the half sizes given to
	 * overlays and the centering shift in updateMatrix.
	 */
	float bufferScale = 1.414f;
	
	private void drawOverlays() {
		// One Canvas is reused and pointed at whichever bitmap is the back buffer now.
		if (canvas == null)
			canvas = new Canvas();

		backBitmap.eraseColor(0x0);
		canvas.setBitmap(backBitmap);

		// Read before the overlays draw and compared with the position read afterwards, so
		// movement during drawing goes into matrix.
		MapPosition lastDrawPosition = mapView.getMapViewPosition()
				.getMapPosition();

		BoundingBox bb = mapView.getMapViewPosition().getBoundingBox();
		List<Overlay> overlays = mapView.getOverlays();
		// Buffer center in buffer pixels, e.g. (int)(1000*1.414/2) = 707 for a 1000-pixel-wide
		// view.
		int halfWidth = (int) (viewWidth*bufferScale/ 2);
		int halfHeight = (int) (viewHeight*bufferScale / 2);
		float rotation=mapView.getRotationAngle();
		
		synchronized (overlays) {
			for (Overlay o : overlays) {
				o.draw(bb, lastDrawPosition.zoomLevel, canvas,
						bufferScale, halfWidth, halfHeight,rotation);
			}
		}
		MapPosition to = mapView.getMapViewPosition().getMapPosition();

		// Matrix update and swap share one block, so draw(Canvas) never pairs a new bitmap with an
		// old matrix.
		synchronized (matrix) {
			updateMatrix(lastDrawPosition, to, halfWidth, halfHeight, rotation, mapView.getRotationAngle());
			swapBuffers();
		}

		lastRotation = mapView.getRotationAngle();
		// Asks the view to repaint, where draw(Canvas) picks up the new front bitmap.
		mapView.postInvalidate();
	}
	/**
	 * Draws the JPG overlay first, then map overlays, then the other overlays, each painting over
	 * the ones before.
	 */
	private void drawAllLayers(){
		if (canvas == null)
			canvas = new Canvas();
		// With no buffer yet, or after the bitmaps are recycled, nothing is drawn.
		if(backBitmap==null)
			return;

		backBitmap.eraseColor(0x0);
		canvas.setBitmap(backBitmap);

		MapPosition lastDrawPosition = mapView.getMapViewPosition()
				.getMapPosition();

		BoundingBox bb = mapView.getMapViewPosition().getBoundingBox();
		List<Overlay> overlays = mapView.getOverlays();
		List<Overlay> mapOverlays=mapView.getMapOverlays();
        int halfWidth = (int) (viewWidth*bufferScale/ 2);
        int halfHeight = (int) (viewHeight*bufferScale / 2);
        
		float rotation=mapView.getRotationAngle();
		if(mapView.getJPGOverlay()!=null){
			mapView.getJPGOverlay().draw(bb, lastDrawPosition.zoomLevel, canvas,
					bufferScale, halfWidth, halfHeight,rotation);
		}
		synchronized (mapOverlays) {
			for (Overlay o : mapOverlays) {
				o.draw(bb, lastDrawPosition.zoomLevel, canvas,
					bufferScale, halfWidth, halfHeight,rotation);
			}
		}
		
		synchronized (overlays) {
			for (Overlay o : overlays) {
				o.draw(bb, lastDrawPosition.zoomLevel, canvas,
						bufferScale, halfWidth, halfHeight,rotation);
			}
		}
		MapPosition to = mapView.getMapViewPosition().getMapPosition();

		synchronized (matrix) {
			updateMatrix(lastDrawPosition, to, halfWidth, halfHeight, rotation, mapView.getRotationAngle());
			swapBuffers();
		}
		lastRotation = mapView.getRotationAngle();
		mapView.postInvalidate();
		// Once the view is detached the buffers are freed right after this last frame.
		if(mapView.isDetached()){
			recycleBitmaps();
		}
	}
	/**
	 * Draws nothing until a first frame has been swapped in.
	 */
	public void draw(Canvas canvas) {
		if(frontBitmap!=null){
		    synchronized (matrix) {
				canvas.drawBitmap(frontBitmap, matrix, null);
			}
		}
	}
	public void postRotate(float degrees){
		synchronized (matrix) {
			// Applies only the change about the view center: postRotate(30) then postRotate(45)
			// turns by 30 and then by 15 degrees.
			matrix.postRotate(degrees-pendingRotation, viewWidth/2, viewHeight / 2);
			pendingRotation=degrees;
		}
	}
	public void postTranslate(float dx, float dy){
		synchronized (matrix) {
			// The move is scaled by density and its direction turned by lastRotation, as in
			// updateMatrix.
			double d = Math.sqrt(dx*dx + dy*dy) * ScreenDensity.density;
			double angle = Math.atan2(dy , dx)+lastRotation/180.0*Math.PI;
			matrix.postTranslate((float) (d * Math.cos(angle)),
					(float) (d * Math.sin(angle)));
		}
	}
	public void postScale(float sx,float sy,float px,float py){
		synchronized (matrix) {
			// The pivot is always the view center.
			matrix.postScale(sx,sy, viewWidth/2, viewHeight / 2);
		}
	}
	private void swapBuffers(){
		Bitmap temp = frontBitmap;
		frontBitmap=backBitmap;
		backBitmap=temp;
	}
	/**
	 * Wakes a thread waiting on this object's monitor.
	 */
	private void wakeThread(){
		synchronized (this) {
			this.notify();
		}
	}
	/**
	 * Several calls before the worker runs still give a single pass.
	 */
	public void redrawOverlays(){
		this.redrawNeeded=true;
		wakeThread();
	}
	
}

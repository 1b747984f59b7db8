/*
 * Adds an Android ZoomControls widget to a MapView, sends its two buttons to the view's zoomIn and
 * zoomOut, and holds the zoom range that enables or disables those buttons. layoutControls reads
 * the widget's measured size, so measureControls must run first in each layout pass.
 */
package com.fenrovia.engine;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ZoomControls;

/**
 * The zoom buttons of a MapView, laid out in its bottom right corner, and the zoom range the map
 * may take.
 */
class MapZoomControls {
	private static final byte DEFAULT_ZOOM_LEVEL_MAX = 22;

	private final ZoomControls zoomControls;
	private byte zoomLevelMin = 0;
	private byte zoomLevelMax = DEFAULT_ZOOM_LEVEL_MAX;

	MapZoomControls(Context context, final MapView mapView) {
		zoomControls = new ZoomControls(context);
		zoomControls.setOnZoomInClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				mapView.zoomIn();
			}
		});
		zoomControls.setOnZoomOutClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				mapView.zoomOut();
			}
		});
		mapView.addView(zoomControls, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
				ViewGroup.LayoutParams.WRAP_CONTENT));
	}

	void layoutControls(boolean changed, int left, int top, int right, int bottom) {
		int width = zoomControls.getMeasuredWidth();
		int height = zoomControls.getMeasuredHeight();
		// The arguments are in the parent's frame, so right - left is the parent's width and the
		// widget sits flush in the bottom right corner. A 480 by 800 parent and a 120 by 50 widget
		// give layout(360, 750, 480, 800).
		zoomControls.layout(right - left - width, bottom - top - height, right - left, bottom - top);
	}

	void measureControls(int widthMeasureSpec, int heightMeasureSpec) {
		zoomControls.measure(widthMeasureSpec, heightMeasureSpec);
	}

	int getMeasuredControlsWidth() {
		// Hidden controls report zero, so the parent reserves no room for them when it measures.
		return zoomControls.getVisibility() == View.GONE ? 0 : zoomControls.getMeasuredWidth();
	}

	int getMeasuredControlsHeight() {
		return zoomControls.getVisibility() == View.GONE ? 0 : zoomControls.getMeasuredHeight();
	}

	byte getZoomLevelMax() {
		return zoomLevelMax;
	}

	byte getZoomLevelMin() {
		return zoomLevelMin;
	}

	void setZoomLevelMin(byte zoomLevelMin) {
		this.zoomLevelMin = zoomLevelMin;
	}

	void setShowMapZoomControls(boolean show) {
		zoomControls.setVisibility(show ? View.VISIBLE : View.GONE);
	}

	/**
	 * Disables the button whose direction the zoom range ends in.
	 */
	void onZoomLevelChange(byte zoomLevel) {
		// With the default range 0 to 22, level 22 disables zoom-in only, level 0 disables
		// zoom-out only, and any level in between leaves both enabled.
		zoomControls.setIsZoomInEnabled(zoomLevel < zoomLevelMax);
		zoomControls.setIsZoomOutEnabled(zoomLevel > zoomLevelMin);
	}
}

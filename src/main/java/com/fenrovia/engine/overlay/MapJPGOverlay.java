/*
 * Draws one bitmap over the map, stretched between the geographic corners topLeft and bottomRight.
 * Each draw projects both corners through the attached MapView, scales the bitmap by the projected
 * width, moves it into place and rotates it about the given center. The overlay owns its bitmap:
 * loading a replacement or clearing recycles the previous one.
 */
package com.fenrovia.engine.overlay;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Point;
import android.widget.ImageButton;

import com.fenrovia.engine.MapView;
import com.fenrovia.engine.core.model.BoundingBox;
import com.fenrovia.engine.core.model.GeoPoint;

import java.io.File;
import java.io.FileOutputStream;

/**
 * JPG地图
 */
public class MapJPGOverlay implements OverlayItem {
    /**
     * WARN and DEBUG are computed once when the class initializes, so assigning LOGLEVEL later
     * does not change them.
     */
    public static int LOGLEVEL = 0;
    public static boolean WARN = LOGLEVEL > 1;
    public static boolean DEBUG = LOGLEVEL > 0;

    public final static int DefaultRefreshPeriod = 100;
    /**
     * Must be assigned before the first draw with a bitmap loaded, because draw projects the
     * corners through this view.
     */
    public MapView mMapView = null;
    public ImageButton mLockButton = null;
    private final Paint paint;
    private Bitmap bitmap = null;
    private Point topLeftPixel = new Point();
    private Point bottomRightPixel = new Point();
    GeoPoint topLeft = new GeoPoint(0.0, 0.0);
    GeoPoint bottomRight = new GeoPoint(0.01, 0.01);

    public MapJPGOverlay(Bitmap bitmap) {
        this.bitmap = bitmap;

        this.paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        this.paint.setFilterBitmap(true);
    }

    /**
     * clear
     */
    public synchronized void clear() {
        if (bitmap != null) {
            bitmap.recycle();
        }
        bitmap = null;
    }

    @Override
    public synchronized boolean draw(BoundingBox boundingBox, byte zoomLevel,
                                     Canvas canvas, com.fenrovia.engine.core.model.Point topLeftPoint, int x, int y, float rotation) {
        if (bitmap == null) {
            return true;
        }

        mMapView.getProjection().toPixels(topLeft, topLeftPixel);
        mMapView.getProjection().toPixels(bottomRight, bottomRightPixel);

        float pixel_x = (topLeftPixel.x - x) * ScreenDensity.density;
        float pixel_y = (topLeftPixel.y - y) * ScreenDensity.density;

        float width = (bottomRightPixel.x - topLeftPixel.x) * ScreenDensity.density;

        // Scale the bitmap so that its width spans the projected corners.
        float scale_x = 1.0f;
        float scale_y = 1.0f;
        width = (bottomRightPixel.x - topLeftPixel.x) * ScreenDensity.density;
        // Both axes use the width ratio, so the aspect ratio is kept; for example, corners 200 px
        // apart at density 2 with an 800 px wide bitmap give 400 / 800 = 0.5.
        scale_x = width / (bitmap.getWidth());
        scale_y = width / (bitmap.getWidth());

        Matrix matrix = new Matrix();
        matrix.postScale(scale_x, scale_y);

        matrix.postTranslate((int)pixel_x + x + canvas.getWidth()*1465/10000*ScreenDensity.density, (int)pixel_y + y + canvas.getHeight()*1465/10000*ScreenDensity.density);
        // Rotation is applied last, after scaling and translation, so the placed image pivots
        // about (x, y) together with the map.
        matrix.postRotate(rotation, x, y);
        canvas.drawBitmap(bitmap, matrix, this.paint);
        return true;
    }

    /**
     * Location中点
     */
    public GeoPoint getBMPCenter() {
        if (bitmap == null) {
            return new GeoPoint(0.0, 0.0);
        }
        // The first coordinate is the negated bottomRight.longitude scaled by height over width
        // and halved, and the second is half of bottomRight.longitude; for example, 0.01 with a
        // 1000 by 500 bitmap gives (-0.0025, 0.005).
        return new GeoPoint(-bottomRight.longitude / bitmap.getWidth() * bitmap.getHeight() / 2, bottomRight.longitude / 2);
    }

    /**
     * 地图是否加载
     */
    public boolean isLoadMap() {
        if (bitmap == null) {
            return false;
        }
        return true;
    }

    /**
     * 加载地图
     */
    public synchronized void loadJPGMap(Bitmap bitmap) {
        // The previous bitmap is recycled, so callers must not keep using it after passing a
        // replacement.
        if (this.bitmap != null) {
            this.bitmap.recycle();
        }
        this.bitmap = bitmap;
    }

    /**
     * 保存地图为jpg
     */
    public boolean toSaveBMP(File file) {
        boolean isSave = false;
        if (bitmap != null) {
            try {
                FileOutputStream out = new FileOutputStream(file);
                // True is returned only when compress and close finish without throwing, and false
                // when no bitmap is loaded.
                bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
                out.close();
                isSave = true;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return isSave;
    }
}

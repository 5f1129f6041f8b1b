package com.ixvero.android.ui.widgets;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.util.DisplayMetrics;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.widget.ImageView;

import com.ixvero.android.lib.error.HmLog;

/**
 * An ImageView that draws its image through a matrix. At rest the image fills the view's width
 * when fill-width is on, else it is unscaled for ScaleType.CENTER and fitted inside otherwise;
 * always centred. Pinching zooms between the min and max factors of that rest scale, a double tap
 * toggles between the rest scale and 2x, and dragging pans. With the view bounds enforced the
 * image stays centred along a side where it is smaller than the view and leaves no gap where it is
 * larger. It reports that it can scroll sideways only while it can still pan that way, so a
 * ViewPager pages only from the image's edges.
 */
public class ImageZoomView extends ImageView {

    private static final String TAG = ImageZoomView.class.getSimpleName();
    private static final float DOUBLE_TAP_SCALE = 2f;

    private final Matrix mMatrix = new Matrix();
    private final float[] mValues = new float[9];
    private final ScaleGestureDetector mScaleDetector;
    private final GestureDetector mGestureDetector;
    private ScaleType mRestScaleType = ScaleType.FIT_CENTER;
    private boolean mFillWidth;
    private boolean mBoundsEnforced;
    private float mMinScale = 1f;
    private float mMaxScale = 3f;
    private float mBaseScale = 1f;

    public ImageZoomView(Context context) {
        super(context);
        super.setScaleType(ScaleType.MATRIX);
        mScaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                zoomTo(getScale() * detector.getScaleFactor(), detector.getFocusX(), detector.getFocusY());
                return true;
            }
        });
        mGestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDown(MotionEvent e) {
                return true;
            }

            @Override
            public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
                mMatrix.postTranslate(-distanceX, -distanceY);
                applyMatrix();
                return true;
            }

            @Override
            public boolean onDoubleTap(MotionEvent e) {
                if (getScale() > mBaseScale * 1.01f) {
                    resetMatrix();
                } else {
                    zoomTo(mBaseScale * DOUBLE_TAP_SCALE, e.getX(), e.getY());
                }
                return true;
            }
        });
    }

    /** Sets how the image sits at rest; the view itself always draws through its matrix. */
    @Override
    public void setScaleType(ScaleType scaleType) {
        mRestScaleType = scaleType;
        resetMatrix();
    }

    public void setFillWidthEnabled(boolean enabled) {
        mFillWidth = enabled;
        resetMatrix();
    }

    public void setMinScaleFactor(float factor) {
        mMinScale = factor;
    }

    public void setMaxScaleFactor(float factor) {
        mMaxScale = factor;
    }

    public void setViewBoundsEnforced(boolean enforced) {
        mBoundsEnforced = enforced;
    }

    /**
     * Decodes a local image file (a path or a file: URI), sampled down to about the screen size.
     * Anything else that is not a readable image, such as a web URL, leaves the view as it is.
     */
    public void setImageFile(String path) {
        if (path == null) return;
        String file = path.startsWith("file:") ? Uri.parse(path).getPath() : path;
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(file, options);
        if (options.outWidth <= 0 || options.outHeight <= 0) {
            HmLog.d(TAG, "setImageFile", "not a readable image file: " + path);
            return;
        }
        DisplayMetrics metrics = getResources().getDisplayMetrics();
        int screen = Math.max(metrics.widthPixels, metrics.heightPixels);
        options.inSampleSize = 1;
        while (Math.max(options.outWidth, options.outHeight) / (options.inSampleSize * 2) >= screen) {
            options.inSampleSize *= 2;
        }
        options.inJustDecodeBounds = false;
        Bitmap bitmap = BitmapFactory.decodeFile(file, options);
        if (bitmap != null) setImageBitmap(bitmap);
    }

    @Override
    public void setImageDrawable(Drawable drawable) {
        super.setImageDrawable(drawable);
        resetMatrix();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        resetMatrix();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (getDrawable() == null) return super.onTouchEvent(event);
        mScaleDetector.onTouchEvent(event);
        if (!mScaleDetector.isInProgress()) mGestureDetector.onTouchEvent(event);
        return true;
    }

    @Override
    public boolean canScrollHorizontally(int direction) {
        RectF r = imageRect();
        if (r == null) return false;
        return direction > 0 ? r.right > getWidth() + 1 : r.left < -1;
    }

    /** Back to the rest scale, centred. Waits for a drawable and a size. */
    private void resetMatrix() {
        Drawable d = getDrawable();
        int vw = getWidth(), vh = getHeight();
        if (d == null || vw == 0 || vh == 0 || d.getIntrinsicWidth() <= 0 || d.getIntrinsicHeight() <= 0) return;
        int dw = d.getIntrinsicWidth(), dh = d.getIntrinsicHeight();
        if (mFillWidth) {
            mBaseScale = (float) vw / dw;
        } else if (mRestScaleType == ScaleType.CENTER) {
            mBaseScale = 1f;
        } else {
            mBaseScale = Math.min((float) vw / dw, (float) vh / dh);
        }
        mMatrix.setScale(mBaseScale, mBaseScale);
        mMatrix.postTranslate((vw - dw * mBaseScale) / 2f, (vh - dh * mBaseScale) / 2f);
        applyMatrix();
    }

    private void zoomTo(float scale, float focusX, float focusY) {
        float target = Math.max(mBaseScale * mMinScale, Math.min(mBaseScale * mMaxScale, scale));
        float factor = target / getScale();
        mMatrix.postScale(factor, factor, focusX, focusY);
        applyMatrix();
    }

    private float getScale() {
        mMatrix.getValues(mValues);
        return mValues[Matrix.MSCALE_X];
    }

    private RectF imageRect() {
        Drawable d = getDrawable();
        if (d == null) return null;
        RectF r = new RectF(0, 0, d.getIntrinsicWidth(), d.getIntrinsicHeight());
        mMatrix.mapRect(r);
        return r;
    }

    private void applyMatrix() {
        RectF r = imageRect();
        if (mBoundsEnforced && r != null) {
            mMatrix.postTranslate(boundsShift(r.left, r.right, getWidth()), boundsShift(r.top, r.bottom, getHeight()));
        }
        setImageMatrix(mMatrix);
    }

    /** How far to move a side of the image so it is centred (smaller than the view) or gapless. */
    private static float boundsShift(float start, float end, int size) {
        if (end - start <= size) return (size - (end - start)) / 2f - start;
        if (start > 0) return -start;
        if (end < size) return size - end;
        return 0;
    }
}

/*
 * Stand-in for the Maps SDK's map: the real one draws Google's map tiles; this one keeps the
 * camera, markers, polygons and polylines, draws them as plain shapes on a grid in its MapView,
 * and tells the camera listeners about each change on the main looper (move started, move, idle;
 * cancelled when a new change interrupts an animation). Dragging the view pans the camera and a
 * tap on a marker clicks it. getMarkers, getPolygons and performMarkerClick are for tests.
 */
package com.google.android.gms.maps;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;
import android.os.Handler;
import android.os.Looper;
import android.view.MotionEvent;

import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polygon;
import com.google.android.gms.maps.model.PolygonOptions;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;

import java.util.ArrayList;
import java.util.List;

public class GoogleMap {
    private static final int REASON_GESTURE = 1, REASON_DEVELOPER_ANIMATION = 3;

    public interface OnCameraIdleListener {
        void onCameraIdle();
    }

    public interface OnCameraMoveCanceledListener {
        void onCameraMoveCanceled();
    }

    public interface OnCameraMoveListener {
        void onCameraMove();
    }

    public interface OnCameraMoveStartedListener {
        void onCameraMoveStarted(int reason);
    }

    public interface OnMarkerClickListener {
        boolean onMarkerClick(Marker marker);
    }

    private final MapView mView;
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private final List<Marker> mMarkers = new ArrayList<>();
    private final List<Polygon> mPolygons = new ArrayList<>();
    private final List<Polyline> mPolylines = new ArrayList<>();
    private final Runnable mRedraw;
    private final UiSettings mUiSettings = new UiSettings();
    private CameraPosition mCamera = new CameraPosition(new LatLng(0, 0), 2, 0, 0);
    private float mMinZoom = 2, mMaxZoom = 21;
    private boolean mMyLocationEnabled;
    private OnCameraIdleListener mIdleListener;
    private OnCameraMoveCanceledListener mCanceledListener;
    private OnCameraMoveListener mMoveListener;
    private OnCameraMoveStartedListener mStartedListener;
    private OnMarkerClickListener mMarkerClickListener;
    private Runnable mPending;
    private boolean mAnimating, mDragging;
    private float mDownX, mDownY, mLastX, mLastY;

    GoogleMap(MapView view) {
        mView = view;
        mRedraw = view::invalidate;
    }

    /**
     * Before layout this assumes a 360 by 640 dp view, so camera updates built from the map size
     * still give a result.
     */
    Point size() {
        if (mView.getWidth() > 0 && mView.getHeight() > 0) return new Point(mView.getWidth(), mView.getHeight());
        return new Point(Math.round(360 * density()), Math.round(640 * density()));
    }

    private float density() {
        return mView.getResources().getDisplayMetrics().density;
    }

    public final CameraPosition getCameraPosition() {
        return mCamera;
    }

    void restoreCamera(CameraPosition camera) {
        mCamera = camera;
    }

    public final Projection getProjection() {
        return new Projection(mCamera, size(), density());
    }

    public final UiSettings getUiSettings() {
        return mUiSettings;
    }

    /**
     * No main-thread check is made here, unlike the Maps SDK, which throws IllegalStateException
     * when map methods are called off the main thread.
     */
    public final void moveCamera(CameraUpdate update) {
        change(update, false);
    }

    public final void animateCamera(CameraUpdate update) {
        change(update, true);
    }

    private CameraPosition clamp(CameraPosition c) {
        float zoom = Math.max(mMinZoom, Math.min(mMaxZoom, c.zoom));
        return zoom == c.zoom ? c : new CameraPosition(c.target, zoom, c.tilt, c.bearing);
    }

    /** A move takes effect at once; an animation once its start has been told. */
    private void change(CameraUpdate update, final boolean animate) {
        interrupt();
        final CameraPosition to = clamp(update.mChange.apply(mCamera, size(), density()));
        if (!animate) setCamera(to);
        // An animation here lands in one step. The camera and getCameraPosition keep the old
        // position until this runs on the post after the start, and onCameraMove fires once. The
        // Maps SDK instead moves through frames over time and calls onCameraMove repeatedly.
        final Runnable finish = () -> {
            mPending = null;
            mAnimating = false;
            setCamera(to);
            if (mMoveListener != null) mMoveListener.onCameraMove();
            if (mIdleListener != null) mIdleListener.onCameraIdle();
        };
        mPending = () -> {
            mPending = null;
            if (mStartedListener != null) mStartedListener.onCameraMoveStarted(REASON_DEVELOPER_ANIMATION);
            if (animate) {
                mAnimating = true;
                mPending = finish;
                mHandler.post(finish);
            } else {
                finish.run();
            }
        };
        mHandler.post(mPending);
    }

    private void interrupt() {
        if (mPending != null) mHandler.removeCallbacks(mPending);
        mPending = null;
        if (mAnimating) {
            mAnimating = false;
            if (mCanceledListener != null) mCanceledListener.onCameraMoveCanceled();
        }
    }

    private void setCamera(CameraPosition camera) {
        mCamera = camera;
        mView.invalidate();
    }

    public final void setMinZoomPreference(float zoom) {
        mMinZoom = zoom;
        mMaxZoom = Math.max(mMaxZoom, zoom);
        setCamera(clamp(mCamera));
    }

    public final void setMaxZoomPreference(float zoom) {
        mMaxZoom = zoom;
        mMinZoom = Math.min(mMinZoom, zoom);
        setCamera(clamp(mCamera));
    }

    /** Turning it on needs a location permission, as in the SDK. */
    public final void setMyLocationEnabled(boolean enabled) {
        Context context = mView.getContext();
        if (enabled && context.checkCallingOrSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED
                && context.checkCallingOrSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            throw new SecurityException("my location requires permission ACCESS_FINE_LOCATION or ACCESS_COARSE_LOCATION");
        }
        // Only the flag is kept. No location dot or my-location button is drawn, unlike the Maps
        // SDK.
        mMyLocationEnabled = enabled;
    }

    public final boolean isMyLocationEnabled() {
        return mMyLocationEnabled;
    }

    public final void setOnCameraIdleListener(OnCameraIdleListener listener) {
        mIdleListener = listener;
    }

    public final void setOnCameraMoveCanceledListener(OnCameraMoveCanceledListener listener) {
        mCanceledListener = listener;
    }

    public final void setOnCameraMoveListener(OnCameraMoveListener listener) {
        mMoveListener = listener;
    }

    public final void setOnCameraMoveStartedListener(OnCameraMoveStartedListener listener) {
        mStartedListener = listener;
    }

    public final void setOnMarkerClickListener(OnMarkerClickListener listener) {
        mMarkerClickListener = listener;
    }

    public final Marker addMarker(MarkerOptions options) {
        Marker marker = new Marker(options, mMarkers, mRedraw);
        mMarkers.add(marker);
        mView.invalidate();
        return marker;
    }

    public final Polygon addPolygon(PolygonOptions options) {
        Polygon polygon = new Polygon(options, mPolygons, mRedraw);
        mPolygons.add(polygon);
        mView.invalidate();
        return polygon;
    }

    public final Polyline addPolyline(PolylineOptions options) {
        Polyline polyline = new Polyline(options, mPolylines, mRedraw);
        mPolylines.add(polyline);
        mView.invalidate();
        return polyline;
    }

    /** Removes every marker, polygon and polyline. */
    public final void clear() {
        mMarkers.clear();
        mPolygons.clear();
        mPolylines.clear();
        mView.invalidate();
    }

    /** Stand-in only: the markers on the map, oldest first. */
    public List<Marker> getMarkers() {
        return new ArrayList<>(mMarkers);
    }

    /** Stand-in only: the polygons on the map, oldest first. */
    public List<Polygon> getPolygons() {
        return new ArrayList<>(mPolygons);
    }

    /**
     * Stand-in only: what a tap on the marker does. The listener goes first; unless it consumes
     * the click, the camera centres on the marker. Returns whether the listener consumed it.
     */
    public boolean performMarkerClick(Marker marker) {
        if (mMarkerClickListener != null && mMarkerClickListener.onMarkerClick(marker)) return true;
        // The Maps SDK's default handling also opens the marker's info window; this only recentres
        // the camera.
        animateCamera(CameraUpdateFactory.newLatLng(marker.getPosition()));
        return false;
    }

    /** Drag pans the camera; a tap clicks the topmost marker under it. */
    boolean onTouch(MotionEvent event) {
        // Only one-finger panning and taps are handled. There is no pinch or double-tap zoom,
        // fling, rotation or tilt, which the Maps SDK's gestures also provide.
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                mDownX = mLastX = event.getX();
                mDownY = mLastY = event.getY();
                mDragging = false;
                return true;
            case MotionEvent.ACTION_MOVE:
                if (!mDragging && Math.hypot(event.getX() - mDownX, event.getY() - mDownY) > 8 * density()) {
                    interrupt();
                    mDragging = true;
                    if (mStartedListener != null) mStartedListener.onCameraMoveStarted(REASON_GESTURE);
                }
                if (mDragging) {
                    Point center = new Point(size().x / 2, size().y / 2);
                    center.offset(Math.round(mLastX - event.getX()), Math.round(mLastY - event.getY()));
                    setCamera(new CameraPosition(getProjection().fromScreenLocation(center), mCamera.zoom, mCamera.tilt, mCamera.bearing));
                    mLastX = event.getX();
                    mLastY = event.getY();
                    if (mMoveListener != null) mMoveListener.onCameraMove();
                }
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (mDragging) {
                    mDragging = false;
                    if (mIdleListener != null) mIdleListener.onCameraIdle();
                } else if (event.getActionMasked() == MotionEvent.ACTION_UP) {
                    Marker hit = markerAt(event.getX(), event.getY());
                    if (hit != null) performMarkerClick(hit);
                }
                return true;
            default:
                return false;
        }
    }

    private Marker markerAt(float x, float y) {
        Projection projection = getProjection();
        for (int i = mMarkers.size() - 1; i >= 0; i--) {
            Marker marker = mMarkers.get(i);
            Point at = projection.toScreenLocation(marker.getPosition());
            Bitmap icon = icon(marker);
            float w = icon != null ? icon.getWidth() : 16 * density(), h = icon != null ? icon.getHeight() : 24 * density();
            if (x >= at.x - w / 2 && x <= at.x + w / 2 && y >= at.y - h && y <= at.y) return marker;
        }
        return null;
    }

    private Bitmap icon(Marker marker) {
        BitmapDescriptor descriptor = marker.getIcon();
        return descriptor == null ? null : descriptor.getBitmap(mView.getContext());
    }

    /** Grid, polygons (holes cut out), polylines, then markers anchored at their bottom centre. */
    void draw(Canvas canvas) {
        Projection projection = getProjection();
        Point size = size();
        float density = density();
        canvas.drawColor(0xFFE8E4DA);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(0xFFCFCABB);
        LatLngBounds visible = projection.getVisibleRegion().latLngBounds;
        double span = visible.northeast.longitude - visible.southwest.longitude;
        if (span <= 0) span += 360;
        double step = Math.pow(10, Math.floor(Math.log10(span / 2)));
        double firstLng = Math.ceil(visible.southwest.longitude / step) * step;
        for (double lng = firstLng; lng <= visible.southwest.longitude + span && lng < firstLng + 100 * step; lng += step) {
            int x = projection.toScreenLocation(new LatLng(visible.southwest.latitude, lng)).x;
            canvas.drawLine(x, 0, x, size.y, paint);
        }
        double firstLat = Math.ceil(visible.southwest.latitude / step) * step;
        for (double lat = firstLat; lat <= visible.northeast.latitude && lat < firstLat + 100 * step; lat += step) {
            int y = projection.toScreenLocation(new LatLng(lat, visible.southwest.longitude)).y;
            canvas.drawLine(0, y, size.x, y, paint);
        }
        for (Polygon polygon : new ArrayList<>(mPolygons)) {
            Path path = new Path();
            path.setFillType(Path.FillType.EVEN_ODD);
            addRing(path, projection, polygon.getPoints(), true);
            for (List<LatLng> hole : polygon.getHoles()) addRing(path, projection, hole, true);
            paint.setStyle(Paint.Style.FILL);
            paint.setColor(polygon.getFillColor());
            canvas.drawPath(path, paint);
            stroke(canvas, paint, path, polygon.getStrokeColor(), polygon.getStrokeWidth());
        }
        for (Polyline polyline : new ArrayList<>(mPolylines)) {
            Path path = new Path();
            addRing(path, projection, polyline.getPoints(), false);
            stroke(canvas, paint, path, polyline.getColor(), polyline.getWidth());
        }
        paint.setStyle(Paint.Style.FILL);
        for (Marker marker : new ArrayList<>(mMarkers)) {
            Point at = projection.toScreenLocation(marker.getPosition());
            Bitmap icon = icon(marker);
            if (icon != null) {
                canvas.drawBitmap(icon, at.x - icon.getWidth() / 2f, at.y - icon.getHeight(), null);
            } else {
                paint.setColor(0xFFD93025);
                canvas.drawCircle(at.x, at.y - 16 * density, 8 * density, paint);
                canvas.drawRect(at.x - density, at.y - 10 * density, at.x + density, at.y, paint);
            }
        }
    }

    private static void addRing(Path path, Projection projection, List<LatLng> points, boolean close) {
        for (int i = 0; i < points.size(); i++) {
            Point p = projection.toScreenLocation(points.get(i));
            if (i == 0) path.moveTo(p.x, p.y);
            else path.lineTo(p.x, p.y);
        }
        if (close && !points.isEmpty()) path.close();
    }

    private static void stroke(Canvas canvas, Paint paint, Path path, int color, float width) {
        paint.setStyle(Paint.Style.STROKE);
        paint.setColor(color);
        paint.setStrokeWidth(width);
        canvas.drawPath(path, paint);
    }
}

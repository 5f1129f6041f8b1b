/*
 * Stand-in for the Maps SDK's polygon: made by GoogleMap.addPolygon, kept in the map's polygon
 * list until removed.
 */
package com.google.android.gms.maps.model;

import java.util.ArrayList;
import java.util.List;

public final class Polygon {
    private final List<LatLng> mPoints;
    private final List<List<LatLng>> mHoles;
    private final int mStrokeColor, mFillColor;
    private final float mStrokeWidth;
    private final List<Polygon> mOwner;
    private final Runnable mRedraw;

    /** Stand-in: made by GoogleMap.addPolygon, which passes its polygon list and its redraw. */
    public Polygon(PolygonOptions options, List<Polygon> owner, Runnable redraw) {
        mPoints = new ArrayList<>(options.mPoints);
        mHoles = new ArrayList<>(options.mHoles);
        mStrokeColor = options.mStrokeColor;
        mFillColor = options.mFillColor;
        mStrokeWidth = options.mStrokeWidth;
        mOwner = owner;
        mRedraw = redraw;
    }

    public List<LatLng> getPoints() {
        return new ArrayList<>(mPoints);
    }

    public List<List<LatLng>> getHoles() {
        return new ArrayList<>(mHoles);
    }

    public int getStrokeColor() {
        return mStrokeColor;
    }

    public float getStrokeWidth() {
        return mStrokeWidth;
    }

    public int getFillColor() {
        return mFillColor;
    }

    public void remove() {
        mOwner.remove(this);
        mRedraw.run();
    }
}

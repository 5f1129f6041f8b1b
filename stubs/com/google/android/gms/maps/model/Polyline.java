/*
 * Stand-in for the Maps SDK's polyline: made by GoogleMap.addPolyline, kept in the map's polyline
 * list until removed.
 */
package com.google.android.gms.maps.model;

import java.util.ArrayList;
import java.util.List;

public final class Polyline {
    private final List<LatLng> mPoints;
    private final int mColor;
    private final float mWidth;
    private final List<Polyline> mOwner;
    private final Runnable mRedraw;

    /** Stand-in: made by GoogleMap.addPolyline, which passes its polyline list and its redraw. */
    public Polyline(PolylineOptions options, List<Polyline> owner, Runnable redraw) {
        mPoints = new ArrayList<>(options.mPoints);
        mColor = options.mColor;
        mWidth = options.mWidth;
        mOwner = owner;
        mRedraw = redraw;
    }

    public List<LatLng> getPoints() {
        return new ArrayList<>(mPoints);
    }

    public int getColor() {
        return mColor;
    }

    public float getWidth() {
        return mWidth;
    }

    public void remove() {
        mOwner.remove(this);
        mRedraw.run();
    }
}

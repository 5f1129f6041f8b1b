/*
 * Stand-in for the Maps SDK's polygon options: the outline, the holes, the colours and the stroke
 * width (in screen pixels).
 */
package com.google.android.gms.maps.model;

import java.util.ArrayList;
import java.util.List;

public final class PolygonOptions {
    final List<LatLng> mPoints = new ArrayList<>();
    final List<List<LatLng>> mHoles = new ArrayList<>();
    int mStrokeColor = 0xff000000;
    int mFillColor;
    float mStrokeWidth = 10;

    public PolygonOptions addAll(Iterable<LatLng> points) {
        for (LatLng point : points) mPoints.add(point);
        return this;
    }

    public PolygonOptions addHole(Iterable<LatLng> points) {
        List<LatLng> hole = new ArrayList<>();
        for (LatLng point : points) hole.add(point);
        mHoles.add(hole);
        return this;
    }

    public PolygonOptions strokeColor(int color) {
        mStrokeColor = color;
        return this;
    }

    public PolygonOptions strokeWidth(float width) {
        mStrokeWidth = width;
        return this;
    }

    public PolygonOptions fillColor(int color) {
        mFillColor = color;
        return this;
    }
}

/*
 * Stand-in for the Maps SDK's polyline options: the points, the colour and the width (in screen
 * pixels).
 */
package com.google.android.gms.maps.model;

import java.util.ArrayList;
import java.util.List;

public final class PolylineOptions {
    final List<LatLng> mPoints = new ArrayList<>();
    int mColor = 0xff000000;
    float mWidth = 10;

    public PolylineOptions addAll(Iterable<LatLng> points) {
        for (LatLng point : points) mPoints.add(point);
        return this;
    }

    public PolylineOptions color(int color) {
        mColor = color;
        return this;
    }

    public PolylineOptions width(float width) {
        mWidth = width;
        return this;
    }
}

/*
 * Stand-in for the Maps SDK's projection: web-mercator between the map and the screen for the
 * camera at the time it was taken (the world is 256 dp wide at zoom 0; no tilt or bearing).
 */
package com.google.android.gms.maps;

import android.graphics.Point;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.VisibleRegion;

public final class Projection {
    private final LatLng mTarget;
    private final int mWidth, mHeight;
    private final double mWorld;

    Projection(CameraPosition camera, Point size, float density) {
        mTarget = camera.target;
        mWidth = size.x;
        mHeight = size.y;
        mWorld = 256 * density * Math.pow(2, camera.zoom);
    }

    /** Longitude as a fraction of the world width, from the 180th meridian eastward. */
    static double x(double longitude) {
        return (longitude + 180) / 360;
    }

    /** Latitude as a fraction of the world height, from the top. */
    static double y(double latitude) {
        double sin = Math.sin(Math.toRadians(Math.max(-85.05112878, Math.min(85.05112878, latitude))));
        return 0.5 - Math.log((1 + sin) / (1 - sin)) / (4 * Math.PI);
    }

    static LatLng latLng(double x, double y) {
        y = Math.max(0, Math.min(1, y));
        return new LatLng(90 - 360 * Math.atan(Math.exp((y - 0.5) * 2 * Math.PI)) / Math.PI, x * 360 - 180);
    }

    public Point toScreenLocation(LatLng location) {
        double dx = x(location.longitude) - x(mTarget.longitude);
        dx -= Math.floor(dx + 0.5);
        double dy = y(location.latitude) - y(mTarget.latitude);
        return new Point((int) Math.round(dx * mWorld + mWidth / 2.0), (int) Math.round(dy * mWorld + mHeight / 2.0));
    }

    public LatLng fromScreenLocation(Point point) {
        return latLng(x(mTarget.longitude) + (point.x - mWidth / 2.0) / mWorld,
                y(mTarget.latitude) + (point.y - mHeight / 2.0) / mWorld);
    }

    public VisibleRegion getVisibleRegion() {
        LatLng nearLeft = fromScreenLocation(new Point(0, mHeight));
        LatLng nearRight = fromScreenLocation(new Point(mWidth, mHeight));
        LatLng farLeft = fromScreenLocation(new Point(0, 0));
        LatLng farRight = fromScreenLocation(new Point(mWidth, 0));
        return new VisibleRegion(nearLeft, nearRight, farLeft, farRight,
                new LatLngBounds(new LatLng(nearLeft.latitude, farLeft.longitude),
                        new LatLng(farRight.latitude, nearRight.longitude)));
    }
}

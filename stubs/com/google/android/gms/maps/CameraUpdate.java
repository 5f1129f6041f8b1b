/*
 * Stand-in for the Maps SDK's camera change: how to get the new camera from the current one and
 * the map's size in pixels.
 */
package com.google.android.gms.maps;

import android.graphics.Point;

import com.google.android.gms.maps.model.CameraPosition;

public final class CameraUpdate {
    interface Change {
        CameraPosition apply(CameraPosition current, Point size, float density);
    }

    final Change mChange;

    CameraUpdate(Change change) {
        mChange = change;
    }
}

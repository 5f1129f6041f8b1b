/*
 * Stand-in for the Maps SDK's marker options: the position and the image (null for the default
 * pin).
 */
package com.google.android.gms.maps.model;

public final class MarkerOptions {
    LatLng mPosition;
    BitmapDescriptor mIcon;

    public MarkerOptions position(LatLng position) {
        mPosition = position;
        return this;
    }

    public MarkerOptions icon(BitmapDescriptor icon) {
        mIcon = icon;
        return this;
    }
}

/*
 * Stand-in for the Maps SDK's marker: made by GoogleMap.addMarker, kept in the map's marker list
 * until removed; a change redraws the map.
 */
package com.google.android.gms.maps.model;

import java.util.List;

public final class Marker {
    private final List<Marker> mOwner;
    private final Runnable mRedraw;
    private final LatLng mPosition;
    private BitmapDescriptor mIcon;

    /** Stand-in: made by GoogleMap.addMarker, which passes its marker list and its redraw. */
    public Marker(MarkerOptions options, List<Marker> owner, Runnable redraw) {
        if (options.mPosition == null) throw new IllegalArgumentException("no position in marker options");
        mPosition = options.mPosition;
        mIcon = options.mIcon;
        mOwner = owner;
        mRedraw = redraw;
    }

    public LatLng getPosition() {
        return mPosition;
    }

    public void setIcon(BitmapDescriptor icon) {
        mIcon = icon;
        mRedraw.run();
    }

    /** Stand-in only: the image, or null for the default pin. */
    public BitmapDescriptor getIcon() {
        return mIcon;
    }

    public void remove() {
        mOwner.remove(this);
        mRedraw.run();
    }
}

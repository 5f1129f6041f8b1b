/*
 * Stand-in for the Maps SDK's map controls settings: the stand-in map draws no controls, so a
 * setting changes nothing.
 */
package com.google.android.gms.maps;

public final class UiSettings {
    UiSettings() {
    }

    public void setMyLocationButtonEnabled(boolean enabled) {
    }
}

/*
 * Stand-in for the Maps SDK's map controls settings: records what is set.
 */
package com.google.android.gms.maps;

public final class UiSettings {
    private boolean mMyLocationButtonEnabled = true;

    UiSettings() {
    }

    public void setMyLocationButtonEnabled(boolean enabled) {
        mMyLocationButtonEnabled = enabled;
    }

    public boolean isMyLocationButtonEnabled() {
        return mMyLocationButtonEnabled;
    }
}

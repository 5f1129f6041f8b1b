/*
 * Stand-in for a Google Play services API handle (Plus.API, LocationServices.API, ...) that a
 * client is built with; it only carries its name.
 */
package com.google.android.gms.common.api;

public final class Api {
    private final String mName;

    public Api(String name) {
        mName = name;
    }

    @Override
    public String toString() {
        return mName;
    }
}

/*
 * Stand-in for Play services' location request: how often updates are wanted.
 */
package com.google.android.gms.location;

public final class LocationRequest {
    public static final int PRIORITY_HIGH_ACCURACY = 100;

    long mInterval = 3600000;
    long mFastestInterval = 600000;
    int mPriority = 102;

    public static LocationRequest create() {
        return new LocationRequest();
    }

    /**
     * Unlike Play services, setting the interval leaves an unset fastest interval alone, rather
     * than resetting it to a sixth.
     */
    public LocationRequest setInterval(long millis) {
        mInterval = millis;
        return this;
    }

    public LocationRequest setFastestInterval(long millis) {
        mFastestInterval = millis;
        return this;
    }

    public LocationRequest setPriority(int priority) {
        mPriority = priority;
        return this;
    }
}

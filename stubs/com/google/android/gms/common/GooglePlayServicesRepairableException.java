/*
 * Stand-in for Google Play services' "needs repair" error.
 */
package com.google.android.gms.common;

/**
 * Unlike Play services', carries no repair intent.
 */
public class GooglePlayServicesRepairableException extends Exception {
    private final int mConnectionStatusCode;

    public GooglePlayServicesRepairableException(int connectionStatusCode, String message) {
        super(message);
        mConnectionStatusCode = connectionStatusCode;
    }

    public int getConnectionStatusCode() {
        return mConnectionStatusCode;
    }
}

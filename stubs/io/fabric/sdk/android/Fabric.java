/*
 * Stand-in for Fabric's start-up: the real one starts kits that report to Fabric's servers; with
 * no server, this one starts none.
 */
package io.fabric.sdk.android;

import android.content.Context;

public class Fabric {
    private static Fabric sInstance;

    public static synchronized Fabric with(Context context, Kit... kits) {
        if (sInstance == null) sInstance = new Fabric();
        return sInstance;
    }
}

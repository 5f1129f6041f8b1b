/*
 * Stand-in for Fabric's start-up: the real one starts kits that report to Fabric's servers; this
 * one records which kits the app started (getKits).
 */
package io.fabric.sdk.android;

import android.content.Context;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class Fabric {
    private static final List<Kit> sKits = new ArrayList<>();
    private static Fabric sInstance;

    public static synchronized Fabric with(Context context, Kit... kits) {
        sKits.addAll(Arrays.asList(kits));
        if (sInstance == null) sInstance = new Fabric();
        return sInstance;
    }

    /** Stand-in only: the kits started so far. */
    public static synchronized List<Kit> getKits() {
        return new ArrayList<>(sKits);
    }
}

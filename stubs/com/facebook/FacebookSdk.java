/*
 * Stand-in for the Facebook SDK's set-up: records that it was initialized and with which
 * application id (getApplicationId); nothing is sent to Facebook.
 */
package com.facebook;

import android.content.Context;

public final class FacebookSdk {
    private static boolean sInitialized;
    private static String sApplicationId;

    public static synchronized void sdkInitialize(Context context, int callbackRequestCodeOffset) {
        sInitialized = true;
    }

    public static synchronized boolean isInitialized() {
        return sInitialized;
    }

    public static synchronized void setApplicationId(String applicationId) {
        sApplicationId = applicationId;
    }

    public static synchronized String getApplicationId() {
        return sApplicationId;
    }
}

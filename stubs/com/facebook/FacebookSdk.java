/*
 * Stand-in for the Facebook SDK's set-up: records that it was initialized; nothing is sent to
 * Facebook.
 */
package com.facebook;

import android.content.Context;

public final class FacebookSdk {
    private static boolean sInitialized;

    public static synchronized void sdkInitialize(Context context, int callbackRequestCodeOffset) {
        sInitialized = true;
    }

    public static synchronized boolean isInitialized() {
        return sInitialized;
    }

    public static void setApplicationId(String applicationId) {
    }
}

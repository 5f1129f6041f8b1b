/*
 * Logs each Appsee callback it implements as a debug line with a fixed message. The info objects
 * passed in are not read, and the class keeps no state, so one instance can serve any number of
 * sessions.
 */
package com.ixvero.android.utils;

import com.appsee.AppseeListener;
import com.appsee.AppseeScreenDetectedInfo;
import com.appsee.AppseeSessionEndedInfo;
import com.appsee.AppseeSessionEndingInfo;
import com.appsee.AppseeSessionStartedInfo;
import com.appsee.AppseeSessionStartingInfo;
import com.ixvero.android.lib.error.HmLog;

/**
 * Appsee session listener registered by the dispatcher; it logs each session and screen event.
 */
public class HmAppseeListener implements AppseeListener {

    /**
     * Tag under which every line from this listener is logged.
     */
    private static final String TAG = HmAppseeListener.class.getSimpleName();

    @Override
    public void onAppseeSessionStarting(AppseeSessionStartingInfo sessionInfo) {
        HmLog.d(TAG, "onAppseeSessionStarting", "session starting");
    }

    @Override
    public void onAppseeSessionStarted(AppseeSessionStartedInfo sessionInfo) {
        HmLog.d(TAG, "onAppseeSessionStarted", "session started");
    }

    @Override
    public void onAppseeSessionEnding(AppseeSessionEndingInfo sessionInfo) {
        HmLog.d(TAG, "onAppseeSessionEnding", "session ending");
    }

    @Override
    public void onAppseeSessionEnded(AppseeSessionEndedInfo sessionInfo) {
        HmLog.d(TAG, "onAppseeSessionEnded", "session ended");
    }

    /**
     * Screen detections are logged the same way, without the screen's details.
     */
    @Override
    public void onAppseeScreenDetected(AppseeScreenDetectedInfo screenInfo) {
        HmLog.d(TAG, "onAppseeScreenDetected", "screen detected");
    }
}

/*
 * Stand-in for the Appsee SDK's session listener.
 */
package com.appsee;

/**
 * Here Appsee.start calls only the starting callbacks.
 */
public interface AppseeListener {
    void onAppseeSessionStarting(AppseeSessionStartingInfo sessionInfo);

    void onAppseeSessionStarted(AppseeSessionStartedInfo sessionInfo);

    void onAppseeSessionEnding(AppseeSessionEndingInfo sessionInfo);

    void onAppseeSessionEnded(AppseeSessionEndedInfo sessionInfo);

    void onAppseeScreenDetected(AppseeScreenDetectedInfo screenInfo);
}

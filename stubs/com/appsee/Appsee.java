/*
 * Stand-in for the Appsee SDK: the real SDK records the screen and uploads sessions to Appsee's
 * servers; this one records nothing. start() opens a local session and tells the listeners, on
 * the main looper.
 */
package com.appsee;

import android.os.Handler;
import android.os.Looper;
import android.view.View;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class Appsee {
    private static final List<AppseeListener> sListeners = new ArrayList<>();
    private static String sApiKey;
    private static boolean sDebugToLogcat;

    public static synchronized void start(String apiKey) {
        if (sApiKey != null) return;
        sApiKey = apiKey;
        new Handler(Looper.getMainLooper()).post(() -> {
            for (AppseeListener listener : listeners()) listener.onAppseeSessionStarting(new AppseeSessionStartingInfo());
            for (AppseeListener listener : listeners()) listener.onAppseeSessionStarted(new AppseeSessionStartedInfo());
        });
    }

    private static synchronized List<AppseeListener> listeners() {
        return new ArrayList<>(sListeners);
    }

    public static synchronized void addAppseeListener(AppseeListener listener) {
        if (listener != null && !sListeners.contains(listener)) sListeners.add(listener);
    }

    public static void addEvent(String eventName, Map<String, ? extends Object> properties) {
    }

    public static void markViewAsSensitive(View view) {
    }

    public static void unmarkViewAsSensitive(View view) {
    }

    public static void setLocation(double latitude, double longitude, float horizontalAccuracy,
                                   float verticalAccuracy) {
    }

    public static synchronized void setDebugToLogcat(boolean debug) {
        sDebugToLogcat = debug;
    }
}

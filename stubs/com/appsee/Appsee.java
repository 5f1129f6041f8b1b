/*
 * Stand-in for the Appsee SDK: the real SDK records the screen and uploads sessions to Appsee's
 * servers; this one keeps what it is told in memory (getEvents, isSensitive, getLocation,
 * getApiKey). start() opens a local session and tells the listeners, on the main looper.
 */
package com.appsee;

import android.location.Location;
import android.os.Handler;
import android.os.Looper;
import android.view.View;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;

public class Appsee {
    private static final List<AppseeListener> sListeners = new ArrayList<>();
    private static final List<Map.Entry<String, Map<String, Object>>> sEvents =
            Collections.synchronizedList(new ArrayList<Map.Entry<String, Map<String, Object>>>());
    private static final Set<View> sSensitive = Collections.newSetFromMap(new WeakHashMap<View, Boolean>());
    private static String sApiKey;
    private static Location sLocation;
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
        sEvents.add(new java.util.AbstractMap.SimpleImmutableEntry<String, Map<String, Object>>(eventName,
                properties == null ? null : new HashMap<String, Object>(properties)));
    }

    public static synchronized void markViewAsSensitive(View view) {
        sSensitive.add(view);
    }

    public static synchronized void unmarkViewAsSensitive(View view) {
        sSensitive.remove(view);
    }

    public static synchronized void setLocation(double latitude, double longitude, float horizontalAccuracy,
                                                float verticalAccuracy) {
        sLocation = new Location("appsee");
        sLocation.setLatitude(latitude);
        sLocation.setLongitude(longitude);
        sLocation.setAccuracy(horizontalAccuracy);
    }

    public static synchronized void setDebugToLogcat(boolean debug) {
        sDebugToLogcat = debug;
    }

    /** Stand-in only: the events added so far, as (name, properties) pairs, oldest first. */
    public static List<Map.Entry<String, Map<String, Object>>> getEvents() {
        return new ArrayList<>(sEvents);
    }

    /** Stand-in only: whether the view is marked as sensitive (kept out of recordings). */
    public static synchronized boolean isSensitive(View view) {
        return sSensitive.contains(view);
    }

    /** Stand-in only: the last location given, or null. */
    public static synchronized Location getLocation() {
        return sLocation;
    }

    /** Stand-in only: the key start() was given, or null before start. */
    public static synchronized String getApiKey() {
        return sApiKey;
    }
}

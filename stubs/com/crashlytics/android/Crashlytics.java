/*
 * Stand-in for the Crashlytics SDK: the real one sends crash reports, keys and user details to
 * Fabric's servers; this one records them in memory (getKeys, getUserIdentifier, getUserEmail,
 * getUserName, getLoggedExceptions).
 */
package com.crashlytics.android;

import com.crashlytics.android.core.CrashlyticsCore;

import io.fabric.sdk.android.Kit;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Crashlytics extends Kit {
    private static final Map<String, String> sKeys = new HashMap<>();
    private static final List<Throwable> sExceptions = new ArrayList<>();
    private static String sUserIdentifier, sUserEmail, sUserName;

    private final CrashlyticsCore mCore;

    Crashlytics(CrashlyticsCore core) {
        mCore = core;
    }

    /** Stand-in only: the core this kit was built with. */
    public CrashlyticsCore getCore() {
        return mCore;
    }

    public static synchronized void setString(String key, String value) {
        sKeys.put(key, value);
    }

    public static synchronized void setUserIdentifier(String identifier) {
        sUserIdentifier = identifier;
    }

    public static synchronized void setUserEmail(String email) {
        sUserEmail = email;
    }

    public static synchronized void setUserName(String name) {
        sUserName = name;
    }

    public static synchronized void logException(Throwable throwable) {
        sExceptions.add(throwable);
    }

    /** Stand-in only: the keys set with setString. */
    public static synchronized Map<String, String> getKeys() {
        return new HashMap<>(sKeys);
    }

    public static synchronized String getUserIdentifier() {
        return sUserIdentifier;
    }

    public static synchronized String getUserEmail() {
        return sUserEmail;
    }

    public static synchronized String getUserName() {
        return sUserName;
    }

    /** Stand-in only: the exceptions logged so far. */
    public static synchronized List<Throwable> getLoggedExceptions() {
        return new ArrayList<>(sExceptions);
    }

    public static class Builder {
        private CrashlyticsCore mCore;

        public Builder core(CrashlyticsCore core) {
            mCore = core;
            return this;
        }

        public Crashlytics build() {
            return new Crashlytics(mCore != null ? mCore : new CrashlyticsCore.Builder().build());
        }
    }
}

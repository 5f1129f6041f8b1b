/*
 * Stand-in for the Crashlytics SDK: the real one sends crash reports, keys and user details to
 * Fabric's servers; this one sends and keeps nothing.
 */
package com.crashlytics.android;

import com.crashlytics.android.core.CrashlyticsCore;

import io.fabric.sdk.android.Kit;

public class Crashlytics extends Kit {

    public static void setString(String key, String value) {
    }

    public static void setUserIdentifier(String identifier) {
    }

    public static void setUserEmail(String email) {
    }

    public static void setUserName(String name) {
    }

    public static void logException(Throwable throwable) {
    }

    public static class Builder {

        public Builder core(CrashlyticsCore core) {
            return this;
        }

        public Crashlytics build() {
            return new Crashlytics();
        }
    }
}

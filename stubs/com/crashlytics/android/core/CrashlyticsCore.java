/*
 * Stand-in for the Crashlytics core kit settings: the real one turns crash reporting on or off;
 * the stand-in reports nothing either way.
 */
package com.crashlytics.android.core;

public class CrashlyticsCore {

    public static class Builder {

        public Builder disabled(boolean disabled) {
            return this;
        }

        public CrashlyticsCore build() {
            return new CrashlyticsCore();
        }
    }
}

/*
 * Stand-in for the Crashlytics core kit settings: records whether crash reporting was disabled.
 */
package com.crashlytics.android.core;

public class CrashlyticsCore {
    private final boolean mDisabled;

    CrashlyticsCore(boolean disabled) {
        mDisabled = disabled;
    }

    /** Stand-in only: true when built with disabled(true). */
    public boolean isDisabled() {
        return mDisabled;
    }

    public static class Builder {
        private boolean mDisabled;

        public Builder disabled(boolean disabled) {
            mDisabled = disabled;
            return this;
        }

        public CrashlyticsCore build() {
            return new CrashlyticsCore(mDisabled);
        }
    }
}

/*
 * Stand-in for the Appboy SDK's lifecycle listener: the real one opens and closes Appboy sessions
 * on its servers as activities start and stop; this one counts the started activities, so a
 * session is open while getOpenSessionCount() is above 0.
 */
package com.appboy;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

public class AppboyLifecycleCallbackListener implements Application.ActivityLifecycleCallbacks {
    private static int sStarted;

    /** Stand-in only: activities started and not yet stopped. */
    public static synchronized int getOpenSessionCount() {
        return sStarted;
    }

    @Override
    public void onActivityStarted(Activity activity) {
        synchronized (AppboyLifecycleCallbackListener.class) {
            sStarted++;
        }
    }

    @Override
    public void onActivityStopped(Activity activity) {
        synchronized (AppboyLifecycleCallbackListener.class) {
            sStarted = Math.max(0, sStarted - 1);
        }
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
    }

    @Override
    public void onActivityResumed(Activity activity) {
    }

    @Override
    public void onActivityPaused(Activity activity) {
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
    }
}

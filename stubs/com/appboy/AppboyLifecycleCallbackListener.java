/*
 * Stand-in for the Appboy SDK's lifecycle listener: the real one opens and closes Appboy sessions
 * on its servers as activities start and stop; with no server, this one does nothing.
 */
package com.appboy;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

public class AppboyLifecycleCallbackListener implements Application.ActivityLifecycleCallbacks {

    @Override
    public void onActivityStarted(Activity activity) {
    }

    @Override
    public void onActivityStopped(Activity activity) {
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

/*
 * Registers one application-wide lifecycle callback that, whenever an activity is destroyed, reads
 * the input method manager's view fields by reflection. Each field whose view resolves to that
 * activity is set to null. A view belonging to another live activity is left alone.
 */
package com.ixvero.android.ui.util.misc;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.ContextWrapper;
import android.os.Bundle;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import java.lang.reflect.Field;

/**
 * InputMethodManager keeps references to the last focused views, which keep a destroyed activity
 * alive. When an activity is destroyed, the references that point into it are cleared.
 */
public class IMMLeaks {

    private static final String[] VIEW_FIELDS = {"mCurRootView", "mServedView", "mNextServedView"};
    /**
     * Set before the callback is registered, so a repeated call within the same process never adds
     * a second callback.
     */
    private static boolean sInstalled;

    /** Installs the fix once per process; later calls do nothing. */
    public static void fixFocusedViewLeak(Application application) {
        if (sInstalled) return;
        sInstalled = true;
        // Fetched once and captured by the callback, so every later destruction checks this same
        // manager instance.
        final InputMethodManager imm = (InputMethodManager) application.getSystemService(Context.INPUT_METHOD_SERVICE);
        application.registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
            @Override
            public void onActivityDestroyed(Activity activity) {
                // Only this hook does work; the other callbacks stay empty.
                clearViewsOf(imm, activity);
            }

            @Override
            public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
            }

            @Override
            public void onActivityStarted(Activity activity) {
            }

            @Override
            public void onActivityResumed(Activity activity) {
            }

            @Override
            public void onActivityPaused(Activity activity) {
            }

            @Override
            public void onActivityStopped(Activity activity) {
            }

            @Override
            public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
            }
        });
    }

    /** Fields missing or of another type on this Android version are skipped. */
    private static void clearViewsOf(InputMethodManager imm, Activity activity) {
        for (String name : VIEW_FIELDS) {
            // Each field has its own try, so a failure on one name does not stop the remaining
            // names from being checked.
            try {
                Field field = InputMethodManager.class.getDeclaredField(name);
                field.setAccessible(true);
                Object value = field.get(imm);
                // Identity comparison: a view from another activity, or one whose context never
                // unwraps to an activity, keeps its reference.
                if (value instanceof View && contextOf((View) value) == activity) {
                    field.set(imm, null);
                }
            } catch (Throwable ignored) {
            }
        }
    }

    private static Context contextOf(View view) {
        Context context = view.getContext();
        // A themed wrapper around the activity is peeled with getBaseContext until an Activity
        // appears; a plain non-wrapper context ends the loop and is returned as is.
        while (!(context instanceof Activity) && context instanceof ContextWrapper) {
            context = ((ContextWrapper) context).getBaseContext();
        }
        return context;
    }
}

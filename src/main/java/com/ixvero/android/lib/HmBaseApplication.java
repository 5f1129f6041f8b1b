package com.ixvero.android.lib;

import android.app.Application;
import android.view.LayoutInflater;

import com.crashlytics.android.Crashlytics;
import com.ixvero.android.lib.error.HmErrorManager;
import com.ixvero.android.lib.error.HmLog;
import com.ixvero.android.lib.task.HmTaskManager;
import com.ixvero.android.lib.tracker.HmTracker;

import java.util.concurrent.locks.Lock;

/**
 * Base of the application: keeps the tracker and the task manager, builds the error manager
 * lazily, and records exceptions. Subclasses supply the error manager, the tracker and the lock
 * that guards lazy creation.
 */
public abstract class HmBaseApplication extends Application {

    private static final String TAG = HmBaseApplication.class.getSimpleName();

    private HmErrorManager errorManager;
    private HmTracker tracker;
    private HmTaskManager taskManager;

    protected abstract HmErrorManager buildErrorManager();

    protected abstract HmTracker buildTracker();

    protected abstract Lock getInitLock();

    public HmErrorManager getErrorManager() {
        if (errorManager == null) {
            getInitLock().lock();
            try {
                if (errorManager == null) {
                    errorManager = buildErrorManager();
                }
            } finally {
                getInitLock().unlock();
            }
        }
        return errorManager;
    }

    /**
     * Builds the tracker on first use when none has been set.
     */
    public HmTracker getTracker() {
        if (tracker == null) {
            setTracker(buildTracker());
        }
        return tracker;
    }

    public void setTracker(HmTracker tracker) {
        this.tracker = tracker;
    }

    /**
     * Returns the current task manager, which may be null.
     */
    public HmTaskManager getTaskManager(boolean autoCreate) {
        return taskManager;
    }

    /**
     * An inflater for views built outside any activity.
     */
    public LayoutInflater getLayoutInflater() {
        return LayoutInflater.from(this);
    }

    /**
     * Records an exception that is about to be shown to the user: the log and the crash reporter.
     */
    public void handleException(Exception ex) {
        HmLog.e(TAG, "handleException", ex);
        if (ex != null) {
            Crashlytics.logException(ex);
        }
    }
}

/*
 * Catches the back key before the input method sees it and turns one completed press into a call
 * to the activity's onBackPressed. setActivity must be called first, because
 * dispatchKeyEventPreIme dereferences the weak reference without a null check. The activity is
 * held weakly so this view does not keep it alive. When mDisableBackPressDetect is set or the
 * activity has been collected, every key goes to normal dispatch.
 */
package com.ixvero.android.ui.controls;

import android.app.Activity;
import android.content.Context;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.widget.LinearLayout;

import com.ixvero.android.lib.error.HmLog;

import java.lang.ref.WeakReference;

public class BackLinearLayout extends LinearLayout {
    private static final String TAG = BackLinearLayout.class.getSimpleName();
    private WeakReference<Activity> wActivity;
    public boolean mDisableBackPressDetect;

    public BackLinearLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public BackLinearLayout(Context context) {
        super(context);
    }

    public void setActivity(Activity activity) {
        wActivity = new WeakReference<>(activity);
    }

    @Override
    public boolean dispatchKeyEventPreIme(KeyEvent event) {
        HmLog.d(TAG, "dispatchKeyEventPreIme", "Event: " + event);
        Activity activity = wActivity.get();

        if (activity == null || mDisableBackPressDetect) {
            return super.dispatchKeyEventPreIme(event);
        }

        if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
            // Without a dispatcher state no press can be tracked, so the key falls through to
            // default handling.
            KeyEvent.DispatcherState state = getKeyDispatcherState();
            if (state != null) {
                // The first down starts tracking, and only a matching, uncancelled up triggers
                // onBackPressed, so one press fires once; repeats and cancelled presses fall
                // through to the superclass.
                if (event.getAction() == KeyEvent.ACTION_DOWN
                        && event.getRepeatCount() == 0) {
                    state.startTracking(event, this);
                    return true;
                } else if (event.getAction() == KeyEvent.ACTION_UP
                        && !event.isCanceled() && state.isTracking(event)) {
                    activity.onBackPressed();
                    return true;
                }
            }
        }

        return super.dispatchKeyEventPreIme(event);
    }

}

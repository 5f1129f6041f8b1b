/*
 * Wraps ScrollView to report each scroll position to a listener and, after a touch ends, to detect
 * when scrolling has stopped. onScrollChanged records the latest y and the time. On finger up or
 * cancel a Timer checks every 20 ms, and once more than 50 ms pass without a scroll event it
 * clears itself and calls onScrollStop with the y and the negated velocity. enableScrolling gates
 * both interception and touch handling, so turning it off leaves touches to the children.
 */
package com.ixvero.android.ui.controls;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.widget.ScrollView;

import com.ixvero.android.lib.error.HmLog;

import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;

public class HmScrollView extends ScrollView {
    private static final String TAG = HmScrollView.class.getSimpleName();
    private ScrollViewListener scrollListener;

    private boolean enableScrolling = true;
    private VelocityTracker mVelocityTracker;
    /**
     * True from finger down until up or cancel; it is passed with each scroll change, so the
     * listener can tell scrolling during a touch from scrolling after it.
     */
    private boolean mActiveScrolling = false;
    private int mLastY;

    /**
     * Non-null while stop detection runs; getLoadTimer starts at most one timer, and the task sets
     * this back to null when it reports the stop.
     */
    private Timer loadTimer = null;
    /**
     * Time in milliseconds of the latest scroll change; null until the first one.
     */
    private Long lastEvent = null;

    public boolean isEnableScrolling() {
        return enableScrolling;
    }

    public void setEnableScrolling(boolean enableScrolling) {
        this.enableScrolling = enableScrolling;
    }

    public HmScrollView(Context context) {
        super(context);
    }

    public HmScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public HmScrollView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        return isEnableScrolling() && super.onInterceptTouchEvent(ev);
    }

    public void setScrollListener(ScrollViewListener scrollListener) {
        this.scrollListener = scrollListener;
    }

    @Override
    protected void onScrollChanged(int l, int t, int oldl, int oldt) {
        super.onScrollChanged(l, t, oldl, oldt);
        mLastY = t;
        if (scrollListener != null)
            scrollListener.onScrollChanged(t, mActiveScrolling);
        // For example, if the last scroll event is at t = 1000 ms, the first check at or after
        // 1051 ms fires onScrollStop.
        lastEvent = new Date().getTime();
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        // Touch tracking runs only while a scroll listener is set, so without one stop detection
        // never starts.
        if (scrollListener != null) {
            switch (ev.getAction()) {
                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_CANCEL:
                    if (mVelocityTracker != null) {
                        mActiveScrolling = false;
                        // Units of 1 give velocity in pixels per millisecond, which is what
                        // onScrollStop later receives, negated.
                        mVelocityTracker.computeCurrentVelocity(1);
                        // Starts a timer only if none is running, so repeated up events do not
                        // stack timers.
                        getLoadTimer();
                    }
                    break;

                case MotionEvent.ACTION_DOWN:
                    mActiveScrolling = true;
                    if (mVelocityTracker != null) {
                        mVelocityTracker = VelocityTracker.obtain();
                        mVelocityTracker.addMovement(ev);
                    }
                    break;
                case MotionEvent.ACTION_MOVE:
                    try
                    {
                        // The tracker is created here when needed: a null tracker throws, and the
                        // catch obtains one and records the event.
                        mVelocityTracker.addMovement(ev);
                    }catch (NullPointerException ex){
                        mVelocityTracker = VelocityTracker.obtain();
                        mVelocityTracker.addMovement(ev);
                    }
                    break;
            }
        }
        return isEnableScrolling() && super.onTouchEvent(ev);
    }

    private Timer getLoadTimer(){
        if(loadTimer == null) {
            LoadTimerTask mLoadTask = new LoadTimerTask();
            loadTimer = new Timer();
            // A delay of 0 and a period of 20 ms mean the first check runs at once, then every 20
            // ms until the task cancels the timer.
            loadTimer.schedule(mLoadTask, 0, 20);
        }
        return loadTimer;
    }

    public interface ScrollViewListener {
        void onScrollChanged(int absoluteY, boolean activeScrolling);
        void onScrollStop(float mYVelocity, int y);
    }

    /**
     * Runs on the Timer's background thread and posts each check to the UI thread, where the touch
     * and scroll handlers set the same fields, so onScrollStop is called on the UI thread.
     */
    private class LoadTimerTask extends TimerTask {
        @Override
        public void run() {
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    // Reports a stop once no scroll event has arrived for more than 50 ms; a check
                    // still queued after the timer was cleared does nothing.
                    if(loadTimer != null && lastEvent != null && (new Date().getTime() - lastEvent) > 50){
                        // The timer is cancelled, purged and cleared before the callback, so a
                        // later finger up can start a new one.
                        loadTimer.cancel();
                        loadTimer.purge();
                        loadTimer = null;
                        HmLog.d(TAG, "calling onScrollStop", "abcde: mLastY: " + mLastY);
                        // Reports the last computed Y velocity, negated, together with the last
                        // recorded scroll y.
                        scrollListener.onScrollStop(-mVelocityTracker.getYVelocity(), mLastY);

                    }
                }
            });
        }
    }
}

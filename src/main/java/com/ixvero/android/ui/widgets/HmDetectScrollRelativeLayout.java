/*
 * Looks at each touch event as it is dispatched, without consuming or changing it. It keeps the Y
 * of the last finger-down, and on each move compares the distance from that point with the system
 * touch slop. The first time the slop is passed, it logs the direction and calls the optional
 * listener; a flag that is cleared on every down allows one report per gesture.
 */
package com.ixvero.android.ui.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ViewConfiguration;
import android.widget.RelativeLayout;

import com.ixvero.android.lib.error.HmLog;

/**
 * Watches the touches passing through it and reports a vertical scroll once per gesture, as soon
 * as the finger has moved more than the touch slop: down when it moved down the screen. The
 * touches still reach the children unchanged.
 */
public class HmDetectScrollRelativeLayout extends RelativeLayout {

    /**
     * Tag for the debug log lines this class writes.
     */
    private static String TAG = HmDetectScrollRelativeLayout.class.getSimpleName();

    /**
     * May stay null, in which case a scroll is only logged.
     */
    private ScrollEventListener mScrollEventListener;
    private float mDownY;
    private boolean mReported;

    public HmDetectScrollRelativeLayout(Context context) {
        super(context);
    }

    public HmDetectScrollRelativeLayout(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
    }

    public HmDetectScrollRelativeLayout(Context context, AttributeSet attributeSet, int defStyle) {
        super(context, attributeSet, defStyle);
    }

    public void setMotionEventListener(ScrollEventListener scrollEventListener) {
        this.mScrollEventListener = scrollEventListener;
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                // Each new gesture takes a new origin and may report again.
                mDownY = event.getY();
                mReported = false;
                break;
            case MotionEvent.ACTION_MOVE:
                // Screen Y grows downward, so a positive dy means the finger moved down. It is
                // measured from the down point, not the previous move, so slow drift still adds
                // up.
                float dy = event.getY() - mDownY;
                // The slop is scaled for the screen density and must be strictly exceeded; a
                // gesture that never passes it is never reported.
                if (!mReported && Math.abs(dy) > ViewConfiguration.get(getContext()).getScaledTouchSlop()) {
                    mReported = true;
                    HmLog.d(TAG, "dispatchTouchEvent", "scrolled " + (dy > 0 ? "down" : "up"));
                    if (mScrollEventListener != null) {
                        mScrollEventListener.onScrolled(dy > 0);
                    }
                }
                break;
            default:
                break;
        }
        // Always hands the event on to RelativeLayout, so the children receive every touch and the
        // return value is the one RelativeLayout gives.
        return super.dispatchTouchEvent(event);
    }

    /**
     * The down argument is true when the finger travelled toward the bottom of the screen.
     */
    public interface ScrollEventListener {
        public void onScrolled(boolean down);
    }
}

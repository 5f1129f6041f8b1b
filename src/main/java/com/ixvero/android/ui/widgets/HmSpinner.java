/*
 * Treats a click as the dropdown opening and the next time the window regains focus as its
 * closing, since the open popup takes window focus away. A flag set on click and cleared on close
 * means a close is reported only after an open, and only once.
 */
package com.ixvero.android.ui.widgets;

import android.content.Context;
import android.support.v7.widget.AppCompatSpinner;
import android.util.AttributeSet;

/**
 * Spinner that reports when its dropdown opens and when it closes again (the window regains
 * focus).
 */
public class HmSpinner extends AppCompatSpinner {

    private OnSpinnerEventsListener mListener;
    private boolean mOpened;

    public HmSpinner(Context context) {
        super(context);
    }

    public HmSpinner(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public HmSpinner(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public void setSpinnerEventsListener(OnSpinnerEventsListener listener) {
        mListener = listener;
    }

    @Override
    public boolean performClick() {
        // The flag is set before super.performClick opens the popup, so the later focus change is
        // recognised.
        mOpened = true;
        if (mListener != null) mListener.onSpinnerOpened();
        return super.performClick();
    }

    @Override
    public void onWindowFocusChanged(boolean hasWindowFocus) {
        super.onWindowFocusChanged(hasWindowFocus);
        // Focus coming back without an earlier click, for instance on return from another window,
        // reports nothing.
        if (mOpened && hasWindowFocus) {
            mOpened = false;
            if (mListener != null) mListener.onSpinnerClosed();
        }
    }

    public interface OnSpinnerEventsListener {
        void onSpinnerOpened();

        void onSpinnerClosed();
    }
}

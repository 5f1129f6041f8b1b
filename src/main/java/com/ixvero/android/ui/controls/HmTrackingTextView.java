/*
 * Font-aware text view that writes a debug log line with its current text each time performClick
 * runs, then clicks as usual.
 */
package com.ixvero.android.ui.controls;

import android.content.Context;
import android.util.AttributeSet;

import com.ixvero.android.lib.error.HmLog;

/**
 * HmTextView whose clicks are logged with its text.
 */
public class HmTrackingTextView extends HmTextView {
    private static final String TAG = HmTrackingTextView.class.getSimpleName();

    public HmTrackingTextView(Context context) {
        super(context);
    }

    public HmTrackingTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public HmTrackingTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    public boolean performClick() {
        // This is logged before super.performClick, so it is written even when nothing handles the
        // click. The superclass result is returned as is.
        HmLog.d(TAG, "performClick", "clicked: " + getText());
        return super.performClick();
    }
}

/*
 * Font button that writes a debug log line with its current text each time performClick runs, then
 * clicks as usual.
 */
package com.ixvero.android.ui.controls;

import android.content.Context;
import android.util.AttributeSet;

import com.ixvero.android.lib.error.HmLog;

/**
 * HmFontButton whose clicks are logged with its text.
 */
public class HmTrackingButton extends HmFontButton {
    private static final String TAG = HmTrackingButton.class.getSimpleName();

    public HmTrackingButton(Context context) {
        super(context);
    }

    public HmTrackingButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public HmTrackingButton(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    public boolean performClick() {
        // This is logged before super.performClick, so the line appears whether or not a click
        // listener is set. The returned value is the superclass's, unchanged.
        HmLog.d(TAG, "performClick", "clicked: " + getText());
        return super.performClick();
    }
}

/*
 * Button that applies the hmFont typeface through HmTextView.setCustomFont whenever it is built
 * with XML attributes.
 */
package com.ixvero.android.ui.controls;

import android.content.Context;
import android.support.v7.widget.AppCompatButton;
import android.util.AttributeSet;

/**
 * Button with the optional hmFont typeface, as HmTextView.
 */
public class HmFontButton extends AppCompatButton {

    /**
     * Without attributes there is no hmFont to read, so the default typeface stays.
     */
    public HmFontButton(Context context) {
        super(context);
    }

    public HmFontButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        HmTextView.setCustomFont(this, context, attrs);
    }

    public HmFontButton(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        HmTextView.setCustomFont(this, context, attrs);
    }
}

/*
 * An edit control that keeps the real edit field transparent and shows a formatted copy of its
 * text in the overlay text view the parent inflates and hides. Input is capped at nine characters,
 * and after each edit the text passes through HmSsnTextWatcher.formatSsn into the overlay.
 */
package com.ixvero.android.ui.controls;

import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.View;

import com.ixvero.android.lib.error.HmLog;
import com.ixvero.android.ui.util.HmSsnTextWatcher;
import com.ixvero.android.ui.util.UiHelper;

public class HmSlideUpSsnEditText extends HmSlideUpEditText {

    private static final String TAG = HmSlideUpSsnEditText.class.getSimpleName();

    public HmSlideUpSsnEditText(Context context) {
        super(context);
        init();
    }

    public HmSlideUpSsnEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public HmSlideUpSsnEditText(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    /**
     * Runs after the parent constructor has finished; the parent's own init is private, so this
     * method does not replace it. The watcher field is already set here because field initializers
     * run right after super returns.
     */
    public void init() {

        //turn on text box and set it to transparent
        slideUpEditTextView.setVisibility(View.VISIBLE);
        slideUpEditText.setVisibility(View.VISIBLE);
        slideUpEditText.setTextColor(UiHelper.getColor(android.R.color.transparent));
        slideUpEditText.addTextChangedListener(ssnTextWatcher);
        // Replaces any filter the parent installed from the max-length attribute; the digits key
        // listener is separate and stays.
        setMaxLength(9);
    }


    TextWatcher ssnTextWatcher  = new TextWatcher(){

        public void beforeTextChanged(CharSequence s, int start, int count, int after){}

        public void onTextChanged(CharSequence s, int start, int before, int count){}

        public void afterTextChanged(Editable s){
            HmLog.d(TAG, "afterTextChanged", "entering");

            // The overlay gets the formatted text while the edit field keeps the raw input, which
            // the limit of nine applies to.
            String text = HmSsnTextWatcher.formatSsn(s.toString());

            HmLog.d(TAG, "afterTextChanged", "after format");

            //set the visible box to the text
            slideUpEditTextView.setText(text);
        }

    };
}

package com.ixvero.android.ui.controls;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Typeface;
import android.support.v7.widget.AppCompatTextView;
import android.util.AttributeSet;

import com.ixvero.android.R;
import com.ixvero.android.lib.error.HmLog;

/**
 * TextView that can take its typeface from a font file under assets/fonts, named by the hmFont
 * attribute (index 0 of the HmEditText styleable).
 */
public class HmTextView extends AppCompatTextView {
    private static final String TAG = HmTextView.class.getSimpleName();

    public HmTextView(Context context) {
        super(context);
    }

    public HmTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setCustomFont(this, context, attrs);
    }

    public HmTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        setCustomFont(this, context, attrs);
    }

    /** Applies the hmFont of attrs to textView; no attribute or an unreadable file keeps the typeface. */
    static void setCustomFont(android.widget.TextView textView, Context context, AttributeSet attrs) {
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.HmEditText);
        String font = a.getString(0);
        a.recycle();
        if (font == null || textView.isInEditMode()) return;
        try {
            textView.setTypeface(Typeface.createFromAsset(context.getAssets(), "fonts/" + font));
        } catch (Exception e) {
            HmLog.e(TAG, "setCustomFont", "cannot load font " + font);
        }
    }
}

/*
 * ImageView whose height is taken from its measured width alone, whatever height the parent
 * offers.
 */
package com.ixvero.android.ui.controls;

import android.content.Context;
import android.support.v7.widget.AppCompatImageView;
import android.util.AttributeSet;

/**
 * ImageView that is as high as it is wide.
 */
public class HmSquareImageView extends AppCompatImageView {

    public HmSquareImageView(Context context) {
        super(context);
    }

    public HmSquareImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public HmSquareImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The width spec is passed for both dimensions, so the height is measured under the
        // width's limits. Then both sides are set to the measured width; for example, 320 pixels
        // wide gives 320 high.
        super.onMeasure(widthMeasureSpec, widthMeasureSpec);
        setMeasuredDimension(getMeasuredWidth(), getMeasuredWidth());
    }
}

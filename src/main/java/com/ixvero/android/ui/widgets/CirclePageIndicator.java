/*
 * Draws one filled circle per page in a single row, centred both ways in the view, with the
 * radius, gap and both colors read from resources once in the constructor. Callers push in the
 * page count and the current index, and each setter invalidates so the next onDraw repaints with
 * the new values. Nothing bounds the current index against the count: an index outside 0 to
 * count-1 leaves every dot in the page color, and a count of zero draws nothing.
 */
package com.ixvero.android.ui.widgets;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.support.v4.content.ContextCompat;
import android.util.AttributeSet;
import android.view.View;

import com.ixvero.android.R;

/**
 * A row of dots, one per page, centred in the view; the current page's dot is filled brighter.
 */
public class CirclePageIndicator extends View {

    /**
     * One Paint is shared by every dot, so its color is set again before each circle is drawn.
     */
    private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final float mRadius;
    private final float mGap;
    private final int mFillColor;
    private final int mPageColor;
    private int mCount;
    private int mCurrentItem;

    public CirclePageIndicator(Context context) {
        this(context, null);
    }

    public CirclePageIndicator(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public CirclePageIndicator(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        // getDimension returns the resource value already scaled to pixels for the current
        // density.
        mRadius = getResources().getDimension(R.dimen.hm_circle_indicator_radius);
        mGap = getResources().getDimension(R.dimen.hm_circle_indicator_gap);
        mFillColor = ContextCompat.getColor(context, R.color.hm_circle_indicator_fill);
        mPageColor = ContextCompat.getColor(context, R.color.hm_circle_indicator_page);
    }

    public void setCount(int count) {
        mCount = count;
        invalidate();
    }

    public void setCurrentItem(int item) {
        mCurrentItem = item;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // The step is the distance from one dot's centre to the next.
        float step = 2 * mRadius + mGap;
        // The row is count*step-gap wide, and the first centre sits one radius in from its left
        // edge. With radius 4, gap 6, three dots and a 100-pixel width: step 14, row 36, first
        // centre (100-36)/2+4 = 36, then 50 and 64, so the row runs from 32 to 68 about the view's
        // centre.
        float x = (getWidth() - (mCount * step - mGap)) / 2f + mRadius;
        float y = getHeight() / 2f;
        for (int i = 0; i < mCount; i++) {
            mPaint.setColor(i == mCurrentItem ? mFillColor : mPageColor);
            canvas.drawCircle(x + i * step, y, mRadius, mPaint);
        }
    }
}

/*
 * Draws a one-pixel white horizontal line that sweeps down the view. Each draw moves it one step
 * if at least DELAY milliseconds have passed since the last step, and the view keeps asking to be
 * redrawn until the line passes the bottom edge.
 */
package com.ixvero.android.ui.listings;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

public class HmAnimateVerticalLineView extends View {

    private static final int DELAY = 10;
    private static final int DURATION = 2000;

    private int pos = 0;
    private long lastTick = 0;

    private Paint paint;

    public HmAnimateVerticalLineView(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint = new Paint();
        paint.setColor(Color.WHITE);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (System.currentTimeMillis() - lastTick >= DELAY){
            // The step is the share of the height covered in one DELAY out of DURATION. For a
            // height of 1000 that is 10/2000 × 1000 = 5 px. The max with 1 keeps short views
            // moving, where the product would truncate to 0.
            pos += Math.max(1, (int)((double)DELAY/DURATION * getHeight()));
            lastTick = System.currentTimeMillis();
        }

        canvas.drawRect(0,pos,getWidth(),pos+1,paint);

        // pos is never reset, so each instance sweeps only once; after that the line stays drawn
        // at its final position.
        if (pos < getHeight())
            postInvalidate();
    }
}

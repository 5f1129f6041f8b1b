/*
 * RelativeLayout that can take over touch input from its children. While the public
 * mHideTouchEventsFromChildren flag is true, it intercepts each touch event, logs it and passes it
 * to an optional MapTouchEventListener. While the flag is false, it neither intercepts nor
 * consumes touches, so children and parents handle them as usual. The flag can be flipped at any
 * time, and the change applies from the next dispatched event.
 */
package com.ixvero.android.ui.listings;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.RelativeLayout;

import com.ixvero.android.lib.error.HmLog;

public class HmMapRelativeLayout extends RelativeLayout {

    private static String TAG = HmMapRelativeLayout.class.getSimpleName();
    public boolean mHideTouchEventsFromChildren;
    private MapTouchEventListener mapTouchEventListener;

    public HmMapRelativeLayout(Context context) {
        super(context);
    }

    public HmMapRelativeLayout(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
    }

    public HmMapRelativeLayout(Context context, AttributeSet attributeSet, int defStyle) {
        super(context, attributeSet, defStyle);
    }

    public void setMotionEventListener(MapTouchEventListener mapTouchEventListener) {
        this.mapTouchEventListener = mapTouchEventListener;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        // Returning true diverts the event away from the children to this layout's own
        // onTouchEvent.
        return this.mHideTouchEventsFromChildren;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!this.mHideTouchEventsFromChildren) {
            // Not consuming lets the event fall through to the parent.
            return false;
        }

        HmLog.d(TAG, "onTouchEvent", event.toString());

        if (mapTouchEventListener != null) {
            mapTouchEventListener.onTouchEvent(event);
        }

        // Consumes the event even with no listener set, so the rest of the gesture keeps arriving
        // here.
        return true;
    }

    public interface MapTouchEventListener {
        public void onTouchEvent(MotionEvent motionEvent);
    }

}

/*
 * A ViewPager whose touch handling can be switched off, so that its pages change only from code.
 */
package com.ixvero.android.ui.util;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;

/**
 * ViewPager whose swiping can be switched off; pages then change only through setCurrentItem.
 */
public class ManagedViewPager extends ViewPager {

    /**
     * This starts true, so a pager inflated from XML swipes until setPagingEnabled(false) is
     * called.
     */
    private boolean mPagingEnabled = true;

    public ManagedViewPager(Context context) {
        super(context);
    }

    public ManagedViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setPagingEnabled(boolean enabled) {
        mPagingEnabled = enabled;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        // With paging off, the short-circuit skips super entirely, so the pager never starts a
        // drag and touches stay with its children.
        return mPagingEnabled && super.onInterceptTouchEvent(event);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        return mPagingEnabled && super.onTouchEvent(event);
    }
}

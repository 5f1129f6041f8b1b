package com.ixvero.android.ui.util.slideshow.playlist;

/**
 * Slides in adapter order, wrapping round at both ends, each shown for the same duration.
 * Auto-advance is on until turned off.
 */
public class SequentialPlayList implements PlayList {

    private static final long SLIDE_DURATION = 5000;

    private int mCount;
    private int mCurrent;
    private boolean mAutoAdvance = true;

    public void setAutoAdvanceEnabled(boolean enabled) {
        mAutoAdvance = enabled;
    }

    @Override
    public boolean isAutoAdvanceEnabled() {
        return mAutoAdvance;
    }

    @Override
    public int getCurrentSlide() {
        return mCurrent;
    }

    @Override
    public int next() {
        mCurrent = mCount == 0 ? 0 : (mCurrent + 1) % mCount;
        return mCurrent;
    }

    @Override
    public int previous() {
        mCurrent = mCount == 0 ? 0 : (mCurrent + mCount - 1) % mCount;
        return mCurrent;
    }

    @Override
    public long getSlideDuration(int position) {
        return SLIDE_DURATION;
    }

    /** A new count starts again from the first slide. */
    @Override
    public void setSlideCount(int count) {
        mCount = count;
        mCurrent = 0;
    }
}

package com.ixvero.android.ui.util.slideshow.playlist;

/**
 * The order in which a SlideShowView shows its slides, and for how long.
 */
public interface PlayList {

    int getCurrentSlide();

    /** Moves to the next slide and returns its position. */
    int next();

    /** Moves to the previous slide and returns its position. */
    int previous();

    /** Milliseconds a slide stays before auto-advance moves on. */
    long getSlideDuration(int position);

    boolean isAutoAdvanceEnabled();

    void setSlideCount(int count);
}

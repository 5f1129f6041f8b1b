package com.ixvero.android.ui.util.slideshow;

import android.widget.Adapter;

/**
 * Gives a SlideShowView its slides. A slide is shown once its status is READY; prepareSlide is
 * called before it is asked for, discardSlide after it has been hidden.
 */
public interface SlideShowAdapter extends Adapter {

    enum SlideStatus { READY, LOADING }

    void prepareSlide(int position);

    void discardSlide(int position);

    SlideStatus getSlideStatus(int position);
}

package com.ixvero.android.ui.util.slideshow.transition;

/**
 * The new slide comes in from the left while the old one leaves to the right.
 */
public class ReverseSlideTransitionFactory extends SlideTransitionFactory {

    public ReverseSlideTransitionFactory(int duration) {
        super(duration, -1);
    }
}

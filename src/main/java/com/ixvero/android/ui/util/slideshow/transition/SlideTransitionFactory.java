package com.ixvero.android.ui.util.slideshow.transition;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.view.View;
import android.view.ViewGroup;

/**
 * The new slide comes in from the right while the old one leaves to the left.
 */
public class SlideTransitionFactory implements TransitionFactory {

    private final int mDuration;
    /** 1 for right to left, -1 for left to right. */
    private final int mDirection;

    public SlideTransitionFactory(int duration) {
        this(duration, 1);
    }

    protected SlideTransitionFactory(int duration, int direction) {
        mDuration = duration;
        mDirection = direction;
    }

    @Override
    public Animator getInAnimator(View target, ViewGroup parent) {
        return ObjectAnimator.ofFloat(target, View.TRANSLATION_X, mDirection * parent.getWidth(), 0).setDuration(mDuration);
    }

    @Override
    public Animator getOutAnimator(View target, ViewGroup parent) {
        return ObjectAnimator.ofFloat(target, View.TRANSLATION_X, 0, -mDirection * parent.getWidth()).setDuration(mDuration);
    }
}

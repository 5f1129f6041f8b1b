package com.ixvero.android.ui.util.slideshow.transition;

import android.animation.Animator;
import android.view.View;
import android.view.ViewGroup;

/**
 * Builds the animations that bring a slide in and take the previous one out; both run together.
 */
public interface TransitionFactory {

    Animator getInAnimator(View target, ViewGroup parent);

    Animator getOutAnimator(View target, ViewGroup parent);
}

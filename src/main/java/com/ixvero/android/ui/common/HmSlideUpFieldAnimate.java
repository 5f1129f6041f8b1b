package com.ixvero.android.ui.common;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.content.Context;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import com.ixvero.android.lib.error.HmLog;

import java.util.List;

/**
 * Animates a form field with a slide-up hint. Collapsed, the hint lies over the hidden field;
 * sliding out moves the hint away, shows the small label (hintBack) and the field; sliding in
 * reverses that and hides the field again. The animator sets (animator_slide_out_field,
 * animator_slide_in_field) hold three parts, in order for the hint, the label and the field.
 */
public class HmSlideUpFieldAnimate {

    private static final String TAG = HmSlideUpFieldAnimate.class.getSimpleName();

    private static final int MODE_INITIAL = 0;
    private static final int MODE_OUT = 1;
    private static final int MODE_IN = 2;

    /** Whether a slide-out may focus the field; callers also read it in their out listener. */
    public boolean mRequestFocus;
    /** Skips the focus of the slide-out that is running or comes next. */
    public boolean mCancelRequestFocus;

    private boolean mFocusAfterSlideOut;
    private final View mField;
    private final View mHint;
    private final View mHintBack;
    private final boolean mEditMode;
    private AnimatorSet mRunning;
    private OnInAnimatorListener mInListener;
    private OnOutAnimatorListener mOutListener;

    public HmSlideUpFieldAnimate(View field, View hint, View hintBack, boolean isInEditMode) {
        mField = field;
        mHint = hint;
        mHintBack = hintBack;
        mEditMode = isInEditMode;
    }

    /** Every slide-out focuses the field (while mRequestFocus allows it), not only those asking. */
    public void setRequestFocusAfterFirstSlideOut(boolean state) {
        mFocusAfterSlideOut = state;
    }

    public void setInOnAnimatorListener(OnInAnimatorListener listener) {
        mInListener = listener;
    }

    public void setOnOutAnimatorListener(OnOutAnimatorListener listener) {
        mOutListener = listener;
    }

    public void performField(AnimatorSet animatorSet, int mode) {
        performField(animatorSet, mode, false);
    }

    /**
     * Mode 0 puts the field at once in the set's end state, without listeners; mode 1 slides out,
     * then focuses the field (and shows the keyboard) when requestFocus or setRequestFocusAfter-
     * FirstSlideOut ask and mRequestFocus allows it, then calls the out listener; mode 2 slides in
     * and calls the in listener. A running slide of this field is dropped first.
     */
    public void performField(AnimatorSet animatorSet, final int mode, final boolean requestFocus) {
        if (mRunning != null) {
            mRunning.removeAllListeners();
            mRunning.cancel();
            mRunning = null;
        }
        animatorSet.removeAllListeners();
        List<Animator> parts = animatorSet.getChildAnimations();
        parts.get(0).setTarget(mHint);
        parts.get(1).setTarget(mHintBack);
        parts.get(2).setTarget(mField);
        mField.setVisibility(View.VISIBLE);

        if (mode == MODE_INITIAL || mEditMode) {
            animatorSet.start();
            animatorSet.end();
            finish(mode, requestFocus);
            return;
        }
        animatorSet.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                mRunning = null;
                finish(mode, requestFocus);
            }
        });
        mRunning = animatorSet;
        animatorSet.start();
    }

    private void finish(int mode, boolean requestFocus) {
        if (mode != MODE_OUT) {
            // hidden, so that a tap reaches the container, which slides the field out
            mField.setVisibility(View.INVISIBLE);
            if (mode == MODE_IN && mInListener != null) mInListener.onAnimatorEnd();
            return;
        }
        boolean focus = (requestFocus || mFocusAfterSlideOut) && mRequestFocus && !mCancelRequestFocus;
        mCancelRequestFocus = false;
        HmLog.d(TAG, "finish", "slide out ended - focus: " + focus);
        if (focus && mField.requestFocus()) {
            InputMethodManager imm = (InputMethodManager) mField.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
            if (imm != null) imm.showSoftInput(mField.findFocus(), InputMethodManager.SHOW_IMPLICIT);
        }
        if (mOutListener != null) mOutListener.onAnimatorEnd();
    }

    public interface OnInAnimatorListener {
        void onAnimatorEnd();
    }

    public interface OnOutAnimatorListener {
        void onAnimatorEnd();
    }
}

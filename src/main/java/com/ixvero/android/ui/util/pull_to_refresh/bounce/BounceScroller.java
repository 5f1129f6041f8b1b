package com.ixvero.android.ui.util.pull_to_refresh.bounce;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.content.Context;
import android.support.v4.view.ViewCompat;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.FrameLayout;

import com.ixvero.android.lib.error.HmLog;

/**
 * Wraps one content view and lets it be pulled down to show a header above it. A pull starts
 * only while events are enabled (callers enable them while their list sits at its top) and the
 * content cannot scroll up. The header's states, in order: STATE_SHOW when it starts to show,
 * STATE_OVER on a release past its height, STATE_FIT_EXTRAS once it has settled fully shown, and
 * STATE_HIDE once it is gone again, after resetState() or a release short of its height.
 */
public class BounceScroller extends FrameLayout {

    private static final String TAG = BounceScroller.class.getSimpleName();
    /** The content follows the finger at half its speed. */
    private static final float DRAG_RATE = 0.5f;
    private static final int SETTLE_DURATION = 250;

    public enum State { STATE_HIDE, STATE_SHOW, STATE_OVER, STATE_FIT_EXTRAS }

    private final int mTouchSlop;
    private BounceListener mListener;
    private View mHeader;
    private boolean mHeaderEnabled;
    private boolean mEnableEvents;
    private State mState = State.STATE_HIDE;
    private int mOffset;
    private int mDownOffset;
    private float mDownY;
    private boolean mDragging;
    private ValueAnimator mAnimator;

    public BounceScroller(Context context) {
        this(context, null);
    }

    public BounceScroller(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public BounceScroller(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    public BounceScroller setListener(BounceListener listener) {
        mListener = listener;
        return this;
    }

    public void enableHeader(boolean enable) {
        mHeaderEnabled = enable;
    }

    /** While disabled no new pull starts; one in progress goes on. */
    public void setEnableEvents(boolean enable) {
        mEnableEvents = enable;
    }

    /** The header sits above the content, hidden until pulled into view. */
    public void setHeaderView(View header) {
        if (mHeader != null) removeView(mHeader);
        mHeader = header;
        addView(header, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, Gravity.TOP));
        applyOffset(mOffset);
    }

    /** Slides the header out of view; STATE_HIDE follows once it is gone. */
    public void resetState() {
        HmLog.d(TAG, "resetState", "from " + mState + " at offset " + mOffset);
        mDragging = false;
        settle(0);
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        applyOffset(mOffset);
    }

    @Override
    protected void onDetachedFromWindow() {
        if (mAnimator != null) mAnimator.cancel();
        super.onDetachedFromWindow();
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                mDownY = event.getY();
                mDragging = false;
                break;
            case MotionEvent.ACTION_MOVE:
                startDrag(event);
                break;
            default:
                break;
        }
        return mDragging;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                // Kept when no child takes the touch, so a pull can still start here.
                return mHeaderEnabled && mHeader != null;
            case MotionEvent.ACTION_MOVE:
                if (!mDragging) startDrag(event);
                if (mDragging) drag(event.getY());
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (mDragging) release();
                break;
            default:
                break;
        }
        return true;
    }

    /** A pull starts on a downward move past the touch slop, when pulls are allowed. */
    private void startDrag(MotionEvent event) {
        View content = getContent();
        if (mDragging || !mHeaderEnabled || mHeader == null || !mEnableEvents
                || event.getY() - mDownY <= mTouchSlop
                || (content != null && ViewCompat.canScrollVertically(content, -1))) {
            return;
        }
        if (mAnimator != null) mAnimator.cancel();
        mDragging = true;
        mDownY = event.getY();
        mDownOffset = mOffset;
        getParent().requestDisallowInterceptTouchEvent(true);
    }

    private void drag(float y) {
        int offset = Math.max(0, mDownOffset + (int) ((y - mDownY) * DRAG_RATE));
        if (offset > 0 && mState == State.STATE_HIDE) setState(State.STATE_SHOW);
        applyOffset(offset);
        if (mListener != null) mListener.onOffset(true, offset);
    }

    private void release() {
        mDragging = false;
        int height = mHeader.getHeight();
        if (height > 0 && mOffset >= height) {
            // The settle starts first, so a resetState() from the STATE_OVER listener takes over.
            settle(height);
            setState(State.STATE_OVER);
        } else {
            settle(0);
        }
    }

    private void settle(final int target) {
        if (mAnimator != null) mAnimator.cancel();
        final ValueAnimator animator = ValueAnimator.ofInt(mOffset, target).setDuration(SETTLE_DURATION);
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                applyOffset((Integer) animation.getAnimatedValue());
                if (mListener != null) mListener.onOffset(true, mOffset);
            }
        });
        animator.addListener(new AnimatorListenerAdapter() {
            private boolean mCanceled;

            @Override
            public void onAnimationCancel(Animator animation) {
                mCanceled = true;
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                if (mAnimator == animation) mAnimator = null;
                if (!mCanceled) setState(target == 0 ? State.STATE_HIDE : State.STATE_FIT_EXTRAS);
            }
        });
        mAnimator = animator;
        animator.start();
    }

    private void setState(State state) {
        if (state == mState) return;
        HmLog.d(TAG, "setState", mState + " -> " + state);
        mState = state;
        if (mListener != null) mListener.onState(true, state);
    }

    /** The content moves down by the offset, and the header's bottom edge sits on its top. */
    private void applyOffset(int offset) {
        mOffset = offset;
        View content = getContent();
        if (content != null) content.setTranslationY(offset);
        if (mHeader != null) mHeader.setTranslationY(offset - mHeader.getHeight());
    }

    private View getContent() {
        for (int i = 0; i < getChildCount(); i++) {
            if (getChildAt(i) != mHeader) return getChildAt(i);
        }
        return null;
    }
}

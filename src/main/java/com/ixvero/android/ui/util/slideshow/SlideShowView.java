package com.ixvero.android.ui.util.slideshow;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;

import com.ixvero.android.lib.error.HmLog;
import com.ixvero.android.ui.util.slideshow.playlist.PlayList;
import com.ixvero.android.ui.util.slideshow.playlist.SequentialPlayList;
import com.ixvero.android.ui.util.slideshow.transition.SlideTransitionFactory;
import com.ixvero.android.ui.util.slideshow.transition.TransitionFactory;

/**
 * Shows the adapter's slides one at a time in the playlist's order. Changing slides runs the
 * transition factory's in and out animations together, then the old slide is removed and kept as
 * the adapter's convert view. While playing, each shown slide starts the timer that moves on after
 * the playlist's slide duration, if the playlist auto-advances and neither mOverrideAutoPlay nor a
 * zero mDisplayEvents holds it.
 */
public class SlideShowView extends FrameLayout {

    private static final String TAG = SlideShowView.class.getSimpleName();
    private static final long RETRY_DELAY = 100;

    /** Milliseconds of a slide change with the default factory; callers pass it to theirs. */
    public int mTransitionDuration = 500;
    /** When set, a shown slide does not start the auto-advance timer. */
    public boolean mOverrideAutoPlay;
    /** 0 stops shown slides and play() from starting the auto-advance timer again. */
    public int mDisplayEvents = 1;

    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private final PlayList mPlaylist = new SequentialPlayList();
    private SlideShowAdapter mAdapter;
    private TransitionFactory mTransitionFactory;
    private OnSlideShowEventListener mListener;
    private boolean mPlaying;
    private View mCurrentView;
    private int mCurrentPosition = -1;
    private View mRecycledView;
    private AnimatorSet mTransition;
    private int mPendingPosition;

    private final Runnable mAdvance = new Runnable() {
        @Override
        public void run() {
            next();
        }
    };

    /** Shows the slide that was still loading, once it is ready. */
    private final Runnable mShowPending = new Runnable() {
        @Override
        public void run() {
            showSlide(mPendingPosition);
        }
    };

    public interface OnSlideShowEventListener {
        void beforeSlideShown(SlideShowView parent, int position);

        void onSlideShown(SlideShowView parent, int position);

        void beforeSlideHidden(SlideShowView parent, int position);

        void onSlideHidden(SlideShowView parent, int position);
    }

    public SlideShowView(Context context) {
        super(context);
    }

    public SlideShowView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public SlideShowView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /** Starts again from the playlist's first slide. */
    public void setAdapter(SlideShowAdapter adapter) {
        if (mTransition != null) mTransition.end();
        removeAllViews();
        mCurrentView = null;
        mRecycledView = null;
        mCurrentPosition = -1;
        mAdapter = adapter;
        mPlaylist.setSlideCount(adapter == null ? 0 : adapter.getCount());
        if (mPlaying) showSlide(mPlaylist.getCurrentSlide());
    }

    public void setTransitionFactory(TransitionFactory factory) {
        mTransitionFactory = factory;
    }

    public void setOnSlideShowEventListener(OnSlideShowEventListener listener) {
        mListener = listener;
    }

    public PlayList getPlaylist() {
        return mPlaylist;
    }

    /** Shows the current slide if none is shown yet, else restarts the auto-advance timer. */
    public void play() {
        mPlaying = true;
        if (mCurrentView == null) {
            showSlide(mPlaylist.getCurrentSlide());
        } else {
            scheduleAdvance();
        }
    }

    /** Stops the auto-advance timer; the shown slide stays. */
    public void pause() {
        mPlaying = false;
        mHandler.removeCallbacks(mAdvance);
    }

    public void next() {
        showSlide(mPlaylist.next());
    }

    public void previous() {
        showSlide(mPlaylist.previous());
    }

    @Override
    protected void onDetachedFromWindow() {
        mHandler.removeCallbacks(mAdvance);
        mHandler.removeCallbacks(mShowPending);
        super.onDetachedFromWindow();
    }

    private void showSlide(final int position) {
        // A change still running is finished first, so its slide is fully shown before this one.
        if (mTransition != null) mTransition.end();
        mHandler.removeCallbacks(mAdvance);
        mHandler.removeCallbacks(mShowPending);
        if (mAdapter == null || position < 0 || position >= mAdapter.getCount()) return;
        mAdapter.prepareSlide(position);
        if (mAdapter.getSlideStatus(position) != SlideShowAdapter.SlideStatus.READY) {
            mPendingPosition = position;
            mHandler.postDelayed(mShowPending, RETRY_DELAY);
            return;
        }
        View view = mAdapter.getView(position, mRecycledView, this);
        if (view == null) return;
        HmLog.d(TAG, "showSlide", "position " + position + " after " + mCurrentPosition);
        mRecycledView = null;
        final View old = mCurrentView;
        final int oldPosition = mCurrentPosition;
        mCurrentView = view;
        mCurrentPosition = position;
        if (view.getParent() == null) addView(view, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        if (mListener != null) mListener.beforeSlideShown(this, position);
        if (old == null) {
            slideShown(position);
            return;
        }
        if (mListener != null) mListener.beforeSlideHidden(this, oldPosition);
        TransitionFactory factory = mTransitionFactory != null ? mTransitionFactory : new SlideTransitionFactory(mTransitionDuration);
        final AnimatorSet transition = new AnimatorSet();
        transition.playTogether(factory.getInAnimator(view, this), factory.getOutAnimator(old, this));
        transition.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                if (mTransition == transition) mTransition = null;
                removeView(old);
                old.setTranslationX(0);
                mRecycledView = old;
                mAdapter.discardSlide(oldPosition);
                if (mListener != null) mListener.onSlideHidden(SlideShowView.this, oldPosition);
                slideShown(position);
            }
        });
        mTransition = transition;
        transition.start();
    }

    private void slideShown(int position) {
        if (mListener != null) mListener.onSlideShown(this, position);
        scheduleAdvance();
    }

    private void scheduleAdvance() {
        mHandler.removeCallbacks(mAdvance);
        if (mPlaying && mPlaylist.isAutoAdvanceEnabled() && !mOverrideAutoPlay && mDisplayEvents != 0 && mCurrentView != null) {
            mHandler.postDelayed(mAdvance, mPlaylist.getSlideDuration(mCurrentPosition));
        }
    }
}

/*
 * Wraps the Google Maps fragment's view in a FrameLayout that sees every touch before passing it
 * on to the map. The wrapper updates the public state and mMapIsTouched fields and tells an
 * optional TappedListener when a gesture starts and ends, so other code can check whether the user
 * is touching the map right now.
 */
package com.ixvero.android.ui.util;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.google.android.gms.maps.MapFragment;
import com.ixvero.android.lib.error.HmLog;

public class TouchableMapFragment extends MapFragment {
    private static String TAG = TouchableMapFragment.class.getSimpleName();
    // 0 = not touched, 1 = single touch down, 2 = additional pointer down
    public int state;
    /**
     * True from the first finger down until the final release or a cancel.
     */
    public boolean mMapIsTouched;
    View mOriginalContentView;
    TouchableFrameLayout mTouchView;
    private TappedListener tappedListener;

    public void setTappedListener(TappedListener tappedListener) {
        this.tappedListener = tappedListener;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        HmLog.d(TAG, "onCreate", "yyyyy - Entered");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup parent, Bundle savedInstanceState) {
        HmLog.d(TAG, "onCreateView", "yyyyy - Entered");
        mOriginalContentView = super.onCreateView(inflater, parent, savedInstanceState);
        // The map view is wrapped only while the host activity is alive. Otherwise the method
        // returns whatever mTouchView already holds, which is null on the first call, and the
        // newly created map view goes unused.
        if (getActivity() != null && !getActivity().isDestroyed() && !getActivity().isFinishing()) {
            mTouchView = new TouchableFrameLayout(getActivity());
            mTouchView.addView(mOriginalContentView);
            return mTouchView;
        } else {
            return mTouchView;
        }
    }

    @Override
    public void onResume() {
        HmLog.d(TAG, "onResume", "yyyyy - Entered");
        super.onResume();
    }

    @Override
    public void onPause() {
        HmLog.d(TAG, "onPause", "yyyyy - Entered");
        super.onPause();
    }

    @Override
    public void onDestroyView() {
        HmLog.d(TAG, "onDestroyView", "yyyyy - Entered");
        super.onDestroyView();
    }

    @Override
    public void onDestroy() {
        HmLog.d(TAG, "onDestroy", "yyyyy - Entered");
        super.onDestroy();
    }

    public interface TappedListener {
        void onTapped(boolean down);
    }

    private class TouchableFrameLayout extends FrameLayout {

        public TouchableFrameLayout(Context context) {
            super(context);
        }

        @Override
        public boolean dispatchTouchEvent(MotionEvent ev) {
            // The action is masked, so a second finger's pointer down matches whatever its index.
            // ACTION_DOWN marks the first press; ACTION_UP, or ACTION_CANCEL when the gesture is
            // taken away, the final release. MOVE leaves the state unchanged.
            switch (ev.getActionMasked()) {
                case MotionEvent.ACTION_DOWN:
                    // The listener hears of a press only for the first finger, not for extra
                    // pointers.
                    if (tappedListener != null) {
                        tappedListener.onTapped(true);
                    }
                    state = 1;
                    mMapIsTouched = true;
                    break;
                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_CANCEL:
                    if (tappedListener != null) {
                        tappedListener.onTapped(false);
                    }
                    mMapIsTouched = false;
                    // ACTION_POINTER_UP is not matched, so lifting one of several fingers keeps
                    // state at 2 until the last finger rises.
                    state = 0;
                    break;
                case MotionEvent.ACTION_POINTER_DOWN:
                    mMapIsTouched = true;
                    state = 2;
                    break;
            }
            // Every event is forwarded unchanged, so the tracking never blocks the map's own
            // gestures.
            return super.dispatchTouchEvent(ev);
        }
    }
}

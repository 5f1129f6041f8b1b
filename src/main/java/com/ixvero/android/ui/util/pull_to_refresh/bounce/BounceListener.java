package com.ixvero.android.ui.util.pull_to_refresh.bounce;

/**
 * Hears a BounceScroller's header: each state it reaches and every offset it is pulled to.
 */
public interface BounceListener {

    void onState(boolean header, BounceScroller.State state);

    void onOffset(boolean header, int offset);
}

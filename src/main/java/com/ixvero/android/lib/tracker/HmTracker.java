package com.ixvero.android.lib.tracker;

import android.content.Context;

import java.util.Map;

/**
 * An analytics back end: receives events, page views and timings.
 */
public interface HmTracker {

    void logEvent(Context context, HmTrack event);

    void logPage(Context context, String page);

    /**
     * data holds "category", "value" (milliseconds), "name" and "label".
     */
    void logTiming(Context context, Map<Object, Object> data);
}

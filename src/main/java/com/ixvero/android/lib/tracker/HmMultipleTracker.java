/*
 * Fans each call out to a list of trackers, so one HmTracker slot can feed several analytics back
 * ends.
 */
package com.ixvero.android.lib.tracker;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Hands every event, page and timing to each tracker it holds, in list order.
 */
public class HmMultipleTracker implements HmTracker {

    private final List<HmTracker> trackers;

    public HmMultipleTracker(ArrayList<HmTracker> trackers) {
        // A null list becomes an empty one, so the loops do nothing; a given list is kept as is,
        // so later changes to it take effect here.
        this.trackers = trackers == null ? new ArrayList<HmTracker>() : trackers;
    }

    @Override
    public void logEvent(Context context, HmTrack event) {
        // Trackers are called in list order on the caller's thread; if one throws, those after it
        // are not called.
        for (HmTracker tracker : trackers) {
            tracker.logEvent(context, event);
        }
    }

    @Override
    public void logPage(Context context, String page) {
        for (HmTracker tracker : trackers) {
            tracker.logPage(context, page);
        }
    }

    @Override
    public void logTiming(Context context, Map<Object, Object> data) {
        for (HmTracker tracker : trackers) {
            tracker.logTiming(context, data);
        }
    }
}

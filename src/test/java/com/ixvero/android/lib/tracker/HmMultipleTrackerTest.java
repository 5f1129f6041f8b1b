/*
 * Checks that HmMultipleTracker passes each of its three logging calls on to every tracker it
 * holds, in call order.
 */
package com.ixvero.android.lib.tracker;

import android.content.Context;

import org.junit.Test;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import static org.junit.Assert.assertEquals;

public class HmMultipleTrackerTest {

    /**
     * Records every argument in one list in arrival order, so a single equals check covers both
     * the content and the order of the calls.
     */
    private static class RecordingTracker implements HmTracker {
        final List<Object> seen = new ArrayList<>();

        public void logEvent(Context context, HmTrack event) {
            seen.add(event);
        }

        public void logPage(Context context, String page) {
            seen.add(page);
        }

        public void logTiming(Context context, Map<Object, Object> data) {
            seen.add(data);
        }
    }

    @Test
    public void everyTrackerGetsEveryCall() {
        RecordingTracker first = new RecordingTracker();
        RecordingTracker second = new RecordingTracker();
        ArrayList<HmTracker> trackers = new ArrayList<>();
        trackers.add(first);
        trackers.add(second);
        HmMultipleTracker tracker = new HmMultipleTracker(trackers);

        HmTrack event = new HmTrack.HmTrackBuilder("HOME", "LIST").setKey("XTRKX_HOME_VIEWED").build();
        Map<Object, Object> timing = Collections.<Object, Object>singletonMap("value", 1500L);
        // A null context is enough, because the recording trackers never read it.
        tracker.logEvent(null, event);
        tracker.logPage(null, "SEARCH");
        tracker.logTiming(null, timing);

        List<Object> expected = new ArrayList<>();
        expected.add(event);
        expected.add("SEARCH");
        expected.add(timing);
        // Both lists must match exactly, so a tracker that is skipped, called twice or called out
        // of order fails.
        assertEquals(expected, first.seen);
        assertEquals(expected, second.seen);
    }
}

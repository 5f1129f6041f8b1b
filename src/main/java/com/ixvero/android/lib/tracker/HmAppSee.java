/*
 * Forwards an HmTrackAs event's key and property map to Appsee.
 */
package com.ixvero.android.lib.tracker;

import com.appsee.Appsee;

public class HmAppSee {

    public static void addEvent (HmTrackAs tracker) {
        Appsee.addEvent(tracker.key, tracker.map);
    }

}

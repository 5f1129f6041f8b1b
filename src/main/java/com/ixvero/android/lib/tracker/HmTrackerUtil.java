/*
 * Turns action codes into the key suffixes that HmTrack appends to composite keys.
 */
package com.ixvero.android.lib.tracker;

import java.util.HashMap;

/**
 * Provides the action codes available for tracking and their key suffixes.
 */
public class HmTrackerUtil {

    /**
     * Built lazily on the first getAction call, from the values the ACTION_ fields hold at that
     * moment.
     */
    private static HashMap<Integer, String> actionMap = null;

    /**
     * Codes run from 0 to 11, and each has one entry in actionMap.
     */
    public static int ACTION_CLICKED = 0;
    public static int ACTION_VIEWED = 1;
    public static int ACTION_ACCEPT = 2;
    public static int ACTION_REJECT = 3;
    public static int ACTION_CONFIRM = 4;
    public static int ACTION_UPDATED = 5;
    public static int ACTION_CLOSED = 6;
    public static int ACTION_FAILED = 7;
    public static int ACTION_COMPLETED = 8;
    public static int ACTION_CANCEL_CLICKED = 9;
    public static int ACTION_SELECTED = 10;
    public static int ACTION_SWIPED = 11;

    public static String getAction(int code) {
        if(actionMap == null) {
            actionMap = new HashMap<Integer, String>();
            actionMap.put(ACTION_CLICKED, "_CLICKED");
            actionMap.put(ACTION_VIEWED, "_VIEWED");
            actionMap.put(ACTION_ACCEPT, "_ACCEPT");
            actionMap.put(ACTION_REJECT, "_REJECT");
            actionMap.put(ACTION_CONFIRM, "_CONFIRM");
            actionMap.put(ACTION_UPDATED, "_UPDATED");
            actionMap.put(ACTION_CLOSED, "_CLOSED");
            actionMap.put(ACTION_FAILED, "_FAILED");
            actionMap.put(ACTION_COMPLETED, "_COMPLETED");
            actionMap.put(ACTION_CANCEL_CLICKED, "_CANCEL_CLICKED");
            actionMap.put(ACTION_SELECTED, "_SELECTED");
            actionMap.put(ACTION_SWIPED, "_SWIPED");
        }

        // Unknown codes, such as the builder default -1, map to an empty string, so no suffix is
        // appended. Code 0, for example, gives _CLICKED.
        return actionMap.containsKey(code) ? actionMap.get(code) : "";
    }
}

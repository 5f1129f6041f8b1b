/*
 * Plain holder of an int scroll value and a nullable fragmentId, defaulting to 0 and null.
 */
package com.ixvero.android.events;

public class ScrollEvent {

    public int scroll;
    public Long fragmentId;
}

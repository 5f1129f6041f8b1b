/*
 * Serializable value that carries a tag and a lifetime from HmRefreshableObject. update swaps the
 * value in place without touching the creation time, so expiry still counts from construction.
 */
package com.ixvero.android.managers;

import java.io.Serializable;

public class HmValue<T extends Serializable> extends HmRefreshableObject implements Serializable {

    // Fields
    private T value;
    public int mMaxAge;


    public HmValue (String tag, int maxAge, T value) {
        super (tag, maxAge);
        this.value = value;
        // Keeps maxAge exactly as passed: with the (tag, maxAge) constructor and maxAge 0, the
        // base lifetime becomes 3600 while mMaxAge stays 0.
        mMaxAge = maxAge;
    }


    public HmValue (int maxAge, String tag, T value) {
        super (maxAge, tag);
        this.value = value;
        mMaxAge = maxAge;
    }


    public void update(T value) {

        this.value = value;
    }


    /**
     * Return the latest object
     *
     * @return the latest object
     */
    public T getValue() {
        return value;
    }
}

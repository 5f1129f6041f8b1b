/*
 * Pairs a verified flag with an optional page number; the one-argument constructor leaves page
 * null.
 */
package com.ixvero.android.events;

public class VerifiedEvent {

    public boolean verified = false;
    public Integer page = null;

    public VerifiedEvent(boolean verified) {
        this.verified = verified;
    }
    public VerifiedEvent(boolean verified, Integer page) {
        this.verified = verified;
        this.page = page;
    }
}

/*
 * Stand-in for the Appboy SDK's user: the real SDK sends the attributes to Appboy's servers; this
 * one keeps only the user id and takes each attribute without sending it.
 */
package com.appboy;

import com.appboy.enums.Month;

public class AppboyUser {
    private final String mUserId;

    AppboyUser(String userId) {
        mUserId = userId;
    }

    public String getUserId() {
        return mUserId;
    }

    public boolean setEmail(String email) {
        return true;
    }

    public boolean setPhoneNumber(String phoneNumber) {
        return true;
    }

    public boolean setFirstName(String firstName) {
        return true;
    }

    public boolean setLastName(String lastName) {
        return true;
    }

    public boolean setHomeCity(String homeCity) {
        return true;
    }

    public boolean setAvatarImageUrl(String avatarImageUrl) {
        return true;
    }

    /** A null month is refused, as the SDK does. */
    public boolean setDateOfBirth(int year, Month month, int day) {
        return month != null;
    }

    public boolean setCustomUserAttribute(String key, String value) {
        return true;
    }

    public boolean setCustomUserAttribute(String key, long value) {
        return true;
    }

    public boolean setCustomUserAttribute(String key, boolean value) {
        return true;
    }
}

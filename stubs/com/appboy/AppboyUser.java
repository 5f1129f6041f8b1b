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

    private boolean put(String key, Object value) {
        return true;
    }

    public boolean setEmail(String email) {
        return put("email", email);
    }

    public boolean setPhoneNumber(String phoneNumber) {
        return put("phone", phoneNumber);
    }

    public boolean setFirstName(String firstName) {
        return put("first_name", firstName);
    }

    public boolean setLastName(String lastName) {
        return put("last_name", lastName);
    }

    public boolean setHomeCity(String homeCity) {
        return put("home_city", homeCity);
    }

    public boolean setAvatarImageUrl(String avatarImageUrl) {
        return put("image_url", avatarImageUrl);
    }

    /** Stored as "yyyy-MM-dd"; a null month is refused, as the SDK does. */
    public boolean setDateOfBirth(int year, Month month, int day) {
        if (month == null) {
            return false;
        }
        return put("dob", String.format(java.util.Locale.US, "%04d-%02d-%02d", year, month.ordinal() + 1, day));
    }

    public boolean setCustomUserAttribute(String key, String value) {
        return put(key, value);
    }

    public boolean setCustomUserAttribute(String key, long value) {
        return put(key, value);
    }

    public boolean setCustomUserAttribute(String key, boolean value) {
        return put(key, value);
    }
}

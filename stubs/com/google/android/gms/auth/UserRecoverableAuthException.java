/*
 * Stand-in for Play services' sign-in error that the user can fix through the carried intent.
 */
package com.google.android.gms.auth;

import android.content.Intent;

public class UserRecoverableAuthException extends Exception {
    private final Intent mIntent;

    public UserRecoverableAuthException(String message, Intent intent) {
        super(message);
        mIntent = intent;
    }

    public Intent getIntent() {
        return mIntent == null ? null : new Intent(mIntent);
    }
}

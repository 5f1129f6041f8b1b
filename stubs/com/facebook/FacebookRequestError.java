/*
 * Stand-in for the Facebook SDK's Graph request error: why a Graph request got no data.
 */
package com.facebook;

public final class FacebookRequestError {
    private final String mMessage;

    FacebookRequestError(String message) {
        mMessage = message;
    }

    public String getErrorMessage() {
        return mMessage;
    }

    @Override
    public String toString() {
        return "FacebookRequestError: " + mMessage;
    }
}

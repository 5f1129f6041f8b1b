/*
 * Stand-in for the Branch SDK's error: a failed call to Branch's servers, which this stand-in
 * never reports.
 */
package io.branch.referral;

public class BranchError {
    private final String mMessage;

    BranchError(String message) {
        mMessage = message;
    }

    public String getMessage() {
        return mMessage;
    }
}

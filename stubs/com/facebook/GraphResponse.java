/*
 * Stand-in for the Facebook SDK's Graph response: here always an error, since there is no Graph
 * service to answer.
 */
package com.facebook;

public class GraphResponse {
    private final FacebookRequestError mError;

    GraphResponse(FacebookRequestError error) {
        mError = error;
    }

    public FacebookRequestError getError() {
        return mError;
    }
}

/*
 * Stand-in for Google Plus in Play services: only the API handle a client is built with; no Plus
 * call is made.
 */
package com.google.android.gms.plus;

import com.google.android.gms.common.api.Api;

public final class Plus {
    public static final Api API = new Api("Plus.API");

    private Plus() {
    }
}

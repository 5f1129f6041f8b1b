/*
 * Stand-in for the Facebook SDK's sign-in result: the token and the permissions just denied.
 */
package com.facebook.login;

import com.facebook.AccessToken;

import java.util.Set;

public class LoginResult {
    private final AccessToken mAccessToken;
    private final Set<String> mRecentlyDenied;

    public LoginResult(AccessToken accessToken, Set<String> recentlyDeniedPermissions) {
        mAccessToken = accessToken;
        mRecentlyDenied = recentlyDeniedPermissions;
    }

    public AccessToken getAccessToken() {
        return mAccessToken;
    }

    public Set<String> getRecentlyDeniedPermissions() {
        return mRecentlyDenied;
    }
}

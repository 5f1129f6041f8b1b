/*
 * Stand-in for the Facebook SDK's access token: the real one comes from signing in to Facebook,
 * which cannot happen here, so there is never a current token.
 */
package com.facebook;

import android.os.Parcel;
import android.os.Parcelable;

public final class AccessToken implements Parcelable {
    private final String mToken;

    private AccessToken(String token) {
        mToken = token;
    }

    public String getToken() {
        return mToken;
    }

    /** Always null: nobody is signed in to Facebook. */
    public static AccessToken getCurrentAccessToken() {
        return null;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(mToken);
    }

    public static final Creator<AccessToken> CREATOR = new Creator<AccessToken>() {
        @Override
        public AccessToken createFromParcel(Parcel source) {
            return new AccessToken(source.readString());
        }

        @Override
        public AccessToken[] newArray(int size) {
            return new AccessToken[size];
        }
    };
}

/*
 * Stand-in for the Branch SDK: the real one asks Branch's servers which link opened the app; with
 * no server, a session has no known referrer, so initSession answers empty referring params and
 * no error, on the main looper.
 */
package io.branch.referral;

import android.app.Activity;
import android.content.Context;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import org.json.JSONObject;

public class Branch {
    private static Branch sInstance;

    public interface BranchReferralInitListener {
        void onInitFinished(JSONObject referringParams, BranchError error);
    }

    public static synchronized Branch getAutoInstance(Context context) {
        if (sInstance == null) sInstance = new Branch();
        return sInstance;
    }

    /** Null until getAutoInstance has run, as in the SDK. */
    public static synchronized Branch getInstance() {
        return sInstance;
    }

    /** The opening link and activity are taken as given; no server says where the link came from. */
    public boolean initSession(final BranchReferralInitListener callback, Uri data, Activity activity) {
        if (callback != null) {
            new Handler(Looper.getMainLooper()).post(() -> callback.onInitFinished(new JSONObject(), null));
        }
        return true;
    }
}

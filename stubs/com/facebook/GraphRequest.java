/*
 * Stand-in for the Facebook SDK's Graph request: the real one asks Facebook's Graph API; with no
 * service to ask, executeAsync answers on the main looper with no data and an error.
 */
package com.facebook;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import org.json.JSONObject;

public class GraphRequest {
    private final GraphJSONObjectCallback mCallback;

    public interface GraphJSONObjectCallback {
        void onCompleted(JSONObject object, GraphResponse response);
    }

    private GraphRequest(GraphJSONObjectCallback callback) {
        mCallback = callback;
    }

    public static GraphRequest newMeRequest(AccessToken accessToken, GraphJSONObjectCallback callback) {
        return new GraphRequest(callback);
    }

    public void setParameters(Bundle parameters) {
    }

    public void executeAsync() {
        if (mCallback == null) return;
        new Handler(Looper.getMainLooper()).post(() -> mCallback.onCompleted(null,
                new GraphResponse(new FacebookRequestError("No Facebook Graph service is reachable"))));
    }
}

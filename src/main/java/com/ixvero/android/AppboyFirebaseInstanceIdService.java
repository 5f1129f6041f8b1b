/*
 * When Firebase reports a refreshed token, asks the app's user manager for a token through a
 * listener. On success it stores the result as the device token, then registers the same value
 * with Appboy for push messages. Not-modified and failure results are ignored, and exceptions
 * thrown while starting the request are logged.
 */
package com.ixvero.android;

import com.appboy.Appboy;
import com.google.firebase.iid.FirebaseInstanceIdService;
import com.ixvero.android.lib.error.HmException;
import com.ixvero.android.lib.error.HmLog;
import com.ixvero.android.managers.http.HmHttpManager;
import com.ixvero.android.managers.login.HmUserManager;

public class AppboyFirebaseInstanceIdService extends FirebaseInstanceIdService {
    private static final String TAG = AppboyFirebaseInstanceIdService.class.getSimpleName();

    @Override
    public void onTokenRefresh() {
        HmLog.d(TAG, "onTokenRefresh", "q4321 - Entering");
        try {
            HmApplication.getInstance().getUserManager().getToken(new HmHttpManager.Listener<String>() {
                @Override
                public void onNotModified() {
                }

                @Override
                public void onSuccess(String result, String tag, int maxAge) {
                    HmLog.d(AppboyFirebaseInstanceIdService.TAG, "onTokenRefresh", "q4321 - onSuccess");
                    HmLog.d(AppboyFirebaseInstanceIdService.TAG, "onTokenRefresh", "q4321 - HmUserManager.updateDeviceToken");
                    // Stores the device token before the Appboy registration, so it is saved even
                    // if that registration throws.
                    HmUserManager.updateDeviceToken(result);
                    HmLog.d(AppboyFirebaseInstanceIdService.TAG, "onTokenRefresh", "q4321 - registerAppboyPushMessages");
                    // Reaches the service's application context through the outer instance, since
                    // this code runs inside the anonymous listener.
                    Appboy.getInstance(AppboyFirebaseInstanceIdService.this.getApplicationContext()).registerAppboyPushMessages(result);
                }

                @Override
                public void onFailure(HmException exception) {
                }
            });
        } catch (Exception ex) {
            // Only exceptions raised while the try block runs land here; if the listener runs
            // later, its errors are not caught by this handler.
            HmLog.e(TAG, "Exception while automatically registering Firebase token with Appboy.", ex);
        }
    }
}

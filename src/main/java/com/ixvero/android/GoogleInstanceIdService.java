/*
 * On a Google instance-id token refresh, requests a token through the user manager and saves it as
 * the device token on success, without logging or Appboy registration.
 */
package com.ixvero.android;

import com.google.android.gms.iid.InstanceIDListenerService;
import com.ixvero.android.lib.error.HmException;
import com.ixvero.android.managers.http.HmHttpManager;
import com.ixvero.android.managers.login.HmUserManager;

public class GoogleInstanceIdService extends InstanceIDListenerService {
    @Override
    public void onTokenRefresh() {
        HmApplication.getInstance().getUserManager().getToken(new HmHttpManager.Listener<String>() {
            // Not-modified and failure results are ignored, so the stored device token stays
            // unchanged.
            @Override
            public void onNotModified() {
            }

            @Override
            public void onSuccess(String token, String tag, int maxAge) {
                HmUserManager.updateDeviceToken(token);
            }

            @Override
            public void onFailure(HmException exception) {
            }
        });
    }
}

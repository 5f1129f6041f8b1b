/*
 * Sends user identity and named events to the AppsFlyer SDK singleton.
 */
package com.ixvero.android.lib.tracker;

import com.appsflyer.AppsFlyerLib;
import com.appsflyer.AppsFlyerProperties;
import com.ixvero.android.HmApplication;

public class HmAppsFlyer {

    /**
     * Sets the email, then the user id as decimal text; a null userId throws on unboxing.
     */
    public static void updateAppsFlyer (String email, Long userId) {
        updateAppsFlyer(email);
        AppsFlyerLib.getInstance().setCustomerUserId(Long.toString(userId));
    }

    public static void updateAppsFlyer (String email) {
        AppsFlyerLib.getInstance().setUserEmails(AppsFlyerProperties.EmailsCryptType.NONE, email);
    }

    /**
     * Sends no event values.
     */
    public static void trackEvent(String event) {
        AppsFlyerLib.getInstance().trackEvent(HmApplication.getContext(), event, null);
    }
}

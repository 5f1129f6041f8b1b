/*
 * Stand-in for the AppsFlyer SDK: the real one sends installs and events to AppsFlyer's servers;
 * with no server, this one sends and keeps nothing.
 */
package com.appsflyer;

import android.app.Application;
import android.content.Context;

import java.util.Map;

public class AppsFlyerLib {
    private static final AppsFlyerLib INSTANCE = new AppsFlyerLib();

    public static AppsFlyerLib getInstance() {
        return INSTANCE;
    }

    public void startTracking(Application application, String devKey) {
    }

    public void setCustomerUserId(String id) {
    }

    public void setUserEmails(AppsFlyerProperties.EmailsCryptType cryptType, String... emails) {
    }

    public void trackEvent(Context context, String eventName, Map<String, Object> eventValues) {
    }
}

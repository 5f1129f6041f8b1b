/*
 * Stand-in for the Appboy SDK's configuration: the real one reads Appboy settings from the app's
 * resources; this one answers the notification icon, which is the app's own icon.
 */
package com.appboy.configuration;

import android.content.Context;

public class AppboyConfigurationProvider {
    private final Context mContext;

    public AppboyConfigurationProvider(Context context) {
        mContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
    }

    public int getSmallNotificationIconResourceId() {
        return mContext.getApplicationInfo().icon;
    }
}

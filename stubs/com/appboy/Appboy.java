/*
 * Stand-in for the Appboy SDK's entry point: the real SDK sends events, user attributes and the
 * push token to Appboy's servers; this one keeps the user and the push token in memory so a test
 * or the start can read them (getCurrentUser, getAppboyPushMessageRegistrationId).
 */
package com.appboy;

import android.content.Context;

public class Appboy {
    private static Appboy sInstance;
    private static IAppboyNotificationFactory sNotificationFactory;

    private AppboyUser mUser = new AppboyUser(null);
    private String mPushToken;

    public static synchronized Appboy getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new Appboy();
        }
        return sInstance;
    }

    public static void setCustomAppboyNotificationFactory(IAppboyNotificationFactory factory) {
        sNotificationFactory = factory;
    }

    /** Stand-in only: the factory the app installed. */
    public static IAppboyNotificationFactory getCustomAppboyNotificationFactory() {
        return sNotificationFactory;
    }

    public boolean logCustomEvent(String eventName) {
        return true;
    }

    /** A different id starts a new user with no attributes; the same id keeps the current one. */
    public synchronized void changeUser(String userId) {
        if (userId != null && !userId.equals(mUser.getUserId())) {
            mUser = new AppboyUser(userId);
        }
    }

    public synchronized AppboyUser getCurrentUser() {
        return mUser;
    }

    public synchronized void registerAppboyPushMessages(String registrationId) {
        mPushToken = registrationId;
    }

    public synchronized void unregisterAppboyPushMessages() {
        mPushToken = null;
    }

    /** The token last registered, or null once unregistered. */
    public synchronized String getAppboyPushMessageRegistrationId() {
        return mPushToken;
    }
}

/*
 * Stand-in for the Intercom SDK: the real one registers the user with Intercom's servers and
 * opens its chat screens; this one records the registered user id, the user's attributes and
 * how often the messenger was asked to open (getUserId, getAttributes, getMessengerOpenCount).
 */
package io.intercom.android.sdk;

import android.app.Application;

import io.intercom.android.sdk.identity.Registration;

import java.util.HashMap;
import java.util.Map;

public class Intercom {
    private static final Intercom INSTANCE = new Intercom();

    private String mUserId;
    private final Map<String, Object> mAttributes = new HashMap<>();
    private int mMessengerOpens;

    public static void initialize(Application application, String apiKey, String appId) {
    }

    public static Intercom client() {
        return INSTANCE;
    }

    public synchronized void registerIdentifiedUser(Registration registration) {
        mUserId = registration.getUserId();
    }

    public synchronized void updateUser(UserAttributes userAttributes) {
        mAttributes.putAll(userAttributes.getAttributes());
    }

    /** Forgets the user and the attributes. */
    public synchronized void reset() {
        mUserId = null;
        mAttributes.clear();
    }

    public synchronized void displayMessenger() {
        mMessengerOpens++;
    }

    /** Stand-in only: the registered user id, or null. */
    public synchronized String getUserId() {
        return mUserId;
    }

    /** Stand-in only: the attributes sent since the last reset. */
    public synchronized Map<String, Object> getAttributes() {
        return new HashMap<>(mAttributes);
    }

    /** Stand-in only: how often the messenger was asked to open. */
    public synchronized int getMessengerOpenCount() {
        return mMessengerOpens;
    }
}

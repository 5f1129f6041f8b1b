/*
 * Stand-in for the AppsFlyer SDK: the real one sends installs and events to AppsFlyer's servers;
 * this one records the key, the customer id, the e-mails and the events (getDevKey,
 * getCustomerUserId, getUserEmails, getEvents).
 */
package com.appsflyer;

import android.app.Application;
import android.content.Context;

import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class AppsFlyerLib {
    private static final AppsFlyerLib INSTANCE = new AppsFlyerLib();

    private String mDevKey;
    private String mCustomerUserId;
    private final List<String> mEmails = new ArrayList<>();
    private final List<Map.Entry<String, Map<String, Object>>> mEvents = new ArrayList<>();

    public static AppsFlyerLib getInstance() {
        return INSTANCE;
    }

    public synchronized void startTracking(Application application, String devKey) {
        mDevKey = devKey;
    }

    public synchronized void setCustomerUserId(String id) {
        mCustomerUserId = id;
    }

    public synchronized void setUserEmails(AppsFlyerProperties.EmailsCryptType cryptType, String... emails) {
        mEmails.clear();
        mEmails.addAll(Arrays.asList(emails));
    }

    public synchronized void trackEvent(Context context, String eventName, Map<String, Object> eventValues) {
        mEvents.add(new AbstractMap.SimpleImmutableEntry<String, Map<String, Object>>(eventName,
                eventValues == null ? null : new HashMap<>(eventValues)));
    }

    public synchronized String getDevKey() {
        return mDevKey;
    }

    public synchronized String getCustomerUserId() {
        return mCustomerUserId;
    }

    /** Stand-in only: the e-mails last set. */
    public synchronized List<String> getUserEmails() {
        return new ArrayList<>(mEmails);
    }

    /** Stand-in only: the events tracked so far, as (name, values) pairs, oldest first. */
    public synchronized List<Map.Entry<String, Map<String, Object>>> getEvents() {
        return new ArrayList<>(mEvents);
    }
}

/*
 * Stand-in for Play services' advertising id: the real id comes from the Play services app; this
 * one is a random UUID made once per install and kept in the app's SharedPreferences.
 */
package com.google.android.gms.ads.identifier;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;

import java.io.IOException;
import java.util.UUID;

public class AdvertisingIdClient {
    static final String PREFS = "gms_stand_in";

    public static final class Info {
        private final String mId;

        Info(String id) {
            mId = id;
        }

        public String getId() {
            return mId;
        }
    }

    public static Info getAdvertisingIdInfo(Context context)
            throws IOException, GooglePlayServicesNotAvailableException, GooglePlayServicesRepairableException {
        SharedPreferences prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        synchronized (AdvertisingIdClient.class) {
            String id = prefs.getString("advertising_id", null);
            if (id == null) {
                id = UUID.randomUUID().toString();
                prefs.edit().putString("advertising_id", id).commit();
            }
            return new Info(id);
        }
    }
}

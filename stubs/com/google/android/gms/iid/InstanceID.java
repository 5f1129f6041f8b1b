/*
 * Stand-in for Play services' instance id: the real id is issued by Google's servers; this one is
 * a random id made once per install and kept in the app's SharedPreferences.
 */
package com.google.android.gms.iid;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.UUID;

public class InstanceID {
    private static InstanceID sInstance;
    private final String mId;

    private InstanceID(String id) {
        mId = id;
    }

    public static synchronized InstanceID getInstance(Context context) {
        if (sInstance == null) {
            SharedPreferences prefs = context.getSharedPreferences("gms_stand_in", Context.MODE_PRIVATE);
            String id = prefs.getString("instance_id", null);
            if (id == null) {
                id = UUID.randomUUID().toString().replace("-", "").substring(0, 11);
                prefs.edit().putString("instance_id", id).commit();
            }
            sInstance = new InstanceID(id);
        }
        return sInstance;
    }

    public String getId() {
        return mId;
    }
}

/*
 * Broadcast receiver that passes each received context and intent unchanged to a new Branch
 * InstallListener, then writes a debug log entry.
 */
package com.ixvero.android.utils;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.ixvero.android.lib.error.HmLog;

import io.branch.referral.InstallListener;

public class HmInstallListener extends BroadcastReceiver {
    public static final String TAG = HmInstallListener.class.getSimpleName();

    @Override
    public void onReceive(Context context, Intent intent) {
        intent.getStringExtra("referrer");

        InstallListener listener = new InstallListener();
        listener.onReceive(context, intent);
        HmLog.d(TAG,"onCreate", "INST1 - Entering - Tracking");
    }
}

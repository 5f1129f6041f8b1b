/*
 * Broadcast receiver that, on any intent it receives, starts HmMainService with an explicit intent
 * and logs before and after the start call.
 */
package com.ixvero.android.lib.launch;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.ixvero.android.lib.error.HmLog;
import com.ixvero.android.lib.service.HmMainService;

/**
 * Starts the HmMainService whenever this receiver gets a broadcast.
 *
 */
public class HmAutoStart extends BroadcastReceiver
{
    private static final String TAG = HmAutoStart.class.getSimpleName();

    @Override
    public void onReceive(Context context, Intent intent)
    {
        HmLog.i(TAG, "onReceive", "edcba - entered");
        // The incoming intent's action and extras are neither examined nor forwarded to the
        // service.
        Intent mIntent = new Intent(context, HmMainService.class);
        context.startService(mIntent);
        HmLog.i(TAG, "onReceive", "edcba - started");
    }

}

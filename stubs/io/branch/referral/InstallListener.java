/*
 * Stand-in for the Branch SDK's install-referrer receiver: the real one passes the referrer on to
 * Branch's servers; this one keeps the last one (getInstallReferrer).
 */
package io.branch.referral;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class InstallListener extends BroadcastReceiver {
    private static String sReferrer;

    @Override
    public void onReceive(Context context, Intent intent) {
        String referrer = intent.getStringExtra("referrer");
        if (referrer != null) {
            synchronized (InstallListener.class) {
                sReferrer = referrer;
            }
        }
    }

    /** Stand-in only: the last install referrer received, or null. */
    public static synchronized String getInstallReferrer() {
        return sReferrer;
    }
}

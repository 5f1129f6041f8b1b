/*
 * Stand-in for Play services' instance-id service: the real one is started by Play services when
 * the tokens must be refreshed; starting this one (as Play services would) calls onTokenRefresh.
 */
package com.google.android.gms.iid;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class InstanceIDListenerService extends Service {

    public void onTokenRefresh() {
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        onTokenRefresh();
        stopSelf(startId);
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}

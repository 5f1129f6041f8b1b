/*
 * Acts on broadcasts whose action is the package name plus a push-received or notification-opened
 * suffix. A received push is acted on only while the state manager reports foreground. An opened
 * notification always goes on, and any other action is logged but also falls through. Whenever the
 * extras decode into an HmInvoke, the dispatcher activity is started with it under "KEY_INVOKE".
 */
package com.ixvero.android.lib.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.ixvero.android.HmApplication;
import com.ixvero.android.lib.error.HmLog;
import com.ixvero.android.lib.launch.HmInvoke;
import com.ixvero.android.utils.HmDispatcherActivity;

public class HmPushBroadcastReceiver extends BroadcastReceiver {
    private static final String TAG = HmPushBroadcastReceiver.class.getSimpleName();
    public static final String SOURCE_KEY = "source";
    public static final String FEEDBACK = "feedback";
    public static final String FEED = "feed";
    public static final String HOME = "home";
    public static final String DESTINATION_VIEW = "destination";

    @Override
    public void onReceive(Context context, Intent intent) {
    	HmLog.d(TAG, "onReceive", "yxwvu - received message");
        String action = intent.getAction();
        String packageName = context.getPackageName();
        // Building both action names from the package name makes them match only broadcasts scoped
        // to this app's package.
        String pushActionType = packageName + ".intent.APPBOY_PUSH_RECEIVED";
        String notificationActionType = packageName + ".intent.APPBOY_NOTIFICATION_OPENED";

        intent.getIntExtra("nid", -1);

        HmLog.d(TAG, "onReceive", "Entered - action: " + action);
        if (pushActionType.equals(action)) {
        	HmLog.d(TAG, "onReceive", "Entered - push received action: " );
        	// In the background a received push ends here, so it opens no screen unless the app is
        	// showing.
        	if (!HmApplication.getInstance().getStateManager().isInForeground())
        		return;
        } else if (notificationActionType.equals(action)) {
        	HmLog.d(TAG, "onReceive", "Entered - notification opened action: " );
        } else {
        	// There is no return here, so an unsupported action still reaches the invoke decoding
        	// below.
        	HmLog.d(TAG, "onReceive", String.format("Ignoring intent with unsupported action %s", action));
        }
        
        HmLog.d(TAG, "onReceive", "yxwvu - isForeGround = " + HmApplication.getInstance().getStateManager().isInForeground() );

        // If the extras do not decode into an invoke, nothing is launched.
        HmInvoke invoke = HmInvoke.fromBundle(intent.getExtras());
        if (invoke != null) {
        	Intent i = HmDispatcherActivity.getIntent(HmApplication.getContext(), false);
        	// NO_HISTORY keeps the dispatcher off the back stack. NEW_TASK is required when
        	// starting from the application rather than an activity.
        	i.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_NEW_TASK);
        	i.putExtra("KEY_INVOKE", invoke);
        	HmApplication.getInstance().startActivity(i);
        }
    }
}

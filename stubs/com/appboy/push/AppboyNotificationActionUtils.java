/*
 * Stand-in for the Appboy SDK's notification action helper: adds one button per action in the
 * push bundle ("ab_a0_t", "ab_a1_t", ... button texts); a button opens the app's launch activity
 * with the action's index in the extra "ab_action_index".
 */
package com.appboy.push;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;

public class AppboyNotificationActionUtils {

    public static void addNotificationActions(Context context, NotificationCompat.Builder builder, Bundle notification) {
        if (notification == null) return;
        for (int i = 0; notification.getString("ab_a" + i + "_t") != null; i++) {
            Intent intent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
            if (intent == null) return;
            intent.putExtra("ab_action_index", i);
            PendingIntent pendingIntent = PendingIntent.getActivity(context, i, intent,
                    PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
            builder.addAction(0, notification.getString("ab_a" + i + "_t"), pendingIntent);
        }
    }
}

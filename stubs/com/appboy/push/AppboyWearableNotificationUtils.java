/*
 * Stand-in for the Appboy SDK's wearable helper: with "ab_wh" set to "true" in the push bundle the
 * app icon is hidden on a watch.
 */
package com.appboy.push;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;

public class AppboyWearableNotificationUtils {

    public static void setWearableNotificationFeaturesIfPresentAndSupported(Context context,
                                                                            NotificationCompat.Builder builder,
                                                                            Bundle notification) {
        if (notification != null && "true".equals(notification.getString("ab_wh"))) {
            builder.extend(new NotificationCompat.WearableExtender().setHintHideIcon(true));
        }
    }
}

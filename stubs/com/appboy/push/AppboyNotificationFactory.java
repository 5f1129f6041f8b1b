/*
 * Stand-in for the Appboy SDK's default notification factory: builds a plain notification from
 * the push bundle ("t" title, "a" text, see AppboyNotificationUtils) with the same helper steps.
 * Tapping it opens the app's launch activity.
 */
package com.appboy.push;

import android.app.Notification;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;

import com.appboy.IAppboyNotificationFactory;
import com.appboy.configuration.AppboyConfigurationProvider;

public class AppboyNotificationFactory implements IAppboyNotificationFactory {
    private static final AppboyNotificationFactory INSTANCE = new AppboyNotificationFactory();

    public static AppboyNotificationFactory getInstance() {
        return INSTANCE;
    }

    @Override
    public Notification createNotification(AppboyConfigurationProvider provider, Context context,
                                           Bundle notificationExtras, Bundle appboyExtras) {
        if (provider == null) provider = new AppboyConfigurationProvider(context);
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context).setAutoCancel(true);
        AppboyNotificationUtils.setTitleIfPresent(builder, notificationExtras);
        AppboyNotificationUtils.setContentIfPresent(builder, notificationExtras);
        AppboyNotificationUtils.setTickerIfPresent(builder, notificationExtras);
        AppboyNotificationUtils.setSmallIcon(provider, builder);
        AppboyNotificationUtils.setLargeIconIfPresentAndSupported(context, provider, builder, notificationExtras);
        AppboyNotificationUtils.setSoundIfPresentAndSupported(builder, notificationExtras);
        AppboyNotificationUtils.setSummaryTextIfPresentAndSupported(builder, notificationExtras);
        AppboyNotificationUtils.setPriorityIfPresentAndSupported(builder, notificationExtras);
        AppboyNotificationUtils.setStyleIfSupported(context, builder, notificationExtras, appboyExtras);
        AppboyNotificationActionUtils.addNotificationActions(context, builder, notificationExtras);
        AppboyNotificationUtils.setAccentColorIfPresentAndSupported(provider, builder, notificationExtras);
        AppboyNotificationUtils.setCategoryIfPresentAndSupported(builder, notificationExtras);
        AppboyNotificationUtils.setVisibilityIfPresentAndSupported(builder, notificationExtras);
        AppboyNotificationUtils.setPublicVersionIfPresentAndSupported(context, provider, builder, notificationExtras);
        AppboyWearableNotificationUtils.setWearableNotificationFeaturesIfPresentAndSupported(context, builder, notificationExtras);
        // Unlike the Appboy SDK, which sends a tap to its own push receiver, this stub starts the
        // launch activity directly, so no open is recorded.
        android.content.Intent open = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        if (open != null) {
            builder.setContentIntent(android.app.PendingIntent.getActivity(context, 0, open,
                    android.app.PendingIntent.FLAG_IMMUTABLE));
        }
        return builder.build();
    }
}

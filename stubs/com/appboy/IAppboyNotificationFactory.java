/*
 * Stand-in for the Appboy SDK's notification factory interface: builds the notification shown for
 * a push bundle.
 */
package com.appboy;

import android.app.Notification;
import android.content.Context;
import android.os.Bundle;

import com.appboy.configuration.AppboyConfigurationProvider;

public interface IAppboyNotificationFactory {
    Notification createNotification(AppboyConfigurationProvider appboyConfigurationProvider, Context context,
                                    Bundle notificationExtras, Bundle appboyExtras);
}

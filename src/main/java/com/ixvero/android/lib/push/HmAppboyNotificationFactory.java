/*
 * Builds the push notification for an incoming message from its extras. In the foreground no
 * notification is made: the parsed HmInvoke goes straight to HmDispatcherActivity. Otherwise, a
 * message whose URI maps to a launch invocation and which has a title gets a custom notification
 * that opens the dispatcher with the invocation; anything else goes to Appboy's default factory.
 * createNotificationBuilder assembles the base builder for the custom case from the extras using
 * Appboy's helper utilities.
 */
package com.ixvero.android.lib.push;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;
import android.widget.RemoteViews;

import com.appboy.IAppboyNotificationFactory;
import com.appboy.configuration.AppboyConfigurationProvider;
import com.appboy.push.AppboyNotificationActionUtils;
import com.appboy.push.AppboyNotificationFactory;
import com.appboy.push.AppboyNotificationRemoteViewsUtils;
import com.appboy.push.AppboyNotificationUtils;
import com.appboy.push.AppboyWearableNotificationUtils;
import com.ixvero.android.HmApplication;
import com.ixvero.android.lib.launch.HmInvoke;
import com.ixvero.android.managers.utils.Helper;
import com.ixvero.android.utils.HmDispatcherActivity;
import com.ixvero.android.utils.IntentHelper;
import com.ixvero.android.utils.UriToIntentMapper;

/**
 * Logic to intercept a notification.
 */
public class HmAppboyNotificationFactory implements IAppboyNotificationFactory
{
    private static final String TAG = HmAppboyNotificationFactory.class.getSimpleName();

    @Override
    public Notification createNotification(AppboyConfigurationProvider appboyConfigurationProvider,
                                           Context context,
                                           Bundle notificationExtras,
                                           Bundle appboyExtras)
    {
        // Stays null on the foreground path, so that branch returns null.
        Notification notification = null;

        // fromBundle returns null when the extras are missing or have no uri; that skips the
        // foreground dispatch and forces the Appboy default path.
        HmInvoke mInvoke = HmInvoke.fromBundle(notificationExtras);

        if (HmApplication.getInstance().getStateManager().isInForeground())
        {
            // In the foreground no notification is shown; the invocation is dispatched directly.
            if (mInvoke != null)
            {
                // Only this foreground path passes true to getIntent; the notification path below
                // passes false.
                Intent ditchIntent = HmDispatcherActivity.getIntent(HmApplication.getContext(), true);
                // NEW_TASK is required because the activity is started from the application rather
                // than from an activity; NO_HISTORY keeps the dispatcher off the back stack once
                // it leaves.
                ditchIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_NO_HISTORY);
                // HmInvoke is Serializable, so it travels as an extra; its transient mIntent field
                // is not carried along.
                ditchIntent.putExtra("KEY_INVOKE", mInvoke);
                HmApplication.getInstance().startActivity(ditchIntent);
            }

            return notification;

        }

        IntentHelper mHelper = null;
        UriToIntentMapper mMapper = null;
        HmInvoke launchInvoke = null;

        // Becomes false only when the mapper yields a launch invocation and the original message
        // has a title. For example, a uri with no "t" extra keeps the Appboy path.
        boolean isAppboyMessage = true; // Assume message is from Appboy.

        if (mInvoke != null)
        {
            mHelper = new IntentHelper();
            mMapper = new UriToIntentMapper(HmApplication.getContext(), mHelper);

            // Intercept notification...
            launchInvoke = mMapper.getInvokeFromUri(mInvoke);
            if (launchInvoke != null && Helper.hasData(mInvoke.mTitle))
            {
                isAppboyMessage = false;
            }
        }

        if (isAppboyMessage)
        {
            notification = AppboyNotificationFactory.getInstance().createNotification(appboyConfigurationProvider, context, notificationExtras, appboyExtras);
        }
        else
        {
            // The builder gets Appboy's standard title, content, icons and styling first, so the
            // title set next overrides Appboy's.
            NotificationCompat.Builder notificationBuilder = createNotificationBuilder(appboyConfigurationProvider, context, notificationExtras, appboyExtras);

            // launchInvoke is non-null here, because isAppboyMessage only turns false when it is.
            notificationBuilder.setContentTitle(launchInvoke.mTitle);

            Intent dispatcherIntent = HmDispatcherActivity.getIntent(HmApplication.getContext(), false);

            // The original mInvoke, not the mapped launchInvoke, is attached, so the dispatcher
            // receives the raw message fields.
            dispatcherIntent.putExtra("KEY_INVOKE", mInvoke);

            // Remove the launcher category
            if (dispatcherIntent.getCategories() != null && dispatcherIntent.getCategories().contains(Intent.CATEGORY_LAUNCHER))
                dispatcherIntent.removeCategory(Intent.CATEGORY_LAUNCHER);

            // DEFAULT category and MAIN action stand in for the launcher category removed above.
            dispatcherIntent.addCategory(Intent.CATEGORY_DEFAULT);
            dispatcherIntent.setAction(Intent.ACTION_MAIN);

            // Request code unique per notification, with no flags.
            PendingIntent contentIntent =
                    PendingIntent.getActivity(
                            context, (int) System.currentTimeMillis(),
                            dispatcherIntent,
                            0);
            // The time-based request code keeps the PendingIntents of separate notifications
            // distinct, so one does not reuse another's extras. Two notifications built in the
            // same millisecond, after truncation to int, would still share one.
            notificationBuilder.setContentIntent(contentIntent);

            notification = notificationBuilder.build();
        }

        return notification;
    }

    /**
     * The caller passes its notificationExtras as notification and its appboyExtras as
     * notificationExtras. Every helper reads the former, and only setStyleIfSupported also
     * receives the latter.
     */
    public NotificationCompat.Builder createNotificationBuilder(AppboyConfigurationProvider appConfigurationProvider,
                                                                Context context,
                                                                Bundle notification,
                                                                Bundle notificationExtras)
    {
        // Auto-cancel removes the notification once the user taps it.
        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(context).setAutoCancel(true);
        AppboyNotificationUtils.setTitleIfPresent(notificationBuilder, notification);
        AppboyNotificationUtils.setContentIfPresent(notificationBuilder, notification);
        AppboyNotificationUtils.setTickerIfPresent(notificationBuilder, notification);
        // The small icon ID and the large-icon result are both fed to the multi-line view built
        // below.
        int smallNotificationIconResourceId = AppboyNotificationUtils.setSmallIcon(appConfigurationProvider, notificationBuilder);
        boolean usingLargeIcon = AppboyNotificationUtils.setLargeIconIfPresentAndSupported(context, appConfigurationProvider, notificationBuilder, notification);

        AppboyNotificationUtils.setSoundIfPresentAndSupported(notificationBuilder, notification);

        // A custom multi-line content view is tried only on API levels 11 through 15.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB
             && android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.JELLY_BEAN)
        {
            // If using large icon, the notification space for body text is smaller, so only set multi line notification
            // if not using the large icon preference
            RemoteViews multiLineView = AppboyNotificationRemoteViewsUtils.createMultiLineContentNotificationView(context, notification, smallNotificationIconResourceId, !usingLargeIcon);
            if (multiLineView != null)
            {
                notificationBuilder.setContent(multiLineView);
                // Returning here skips every setting below, including summary, priority, style and
                // actions.
                return notificationBuilder;
            }
        }

        // Reached on API 16 and above, below 11, or when no multi-line view could be made.
        AppboyNotificationUtils.setSummaryTextIfPresentAndSupported(notificationBuilder, notification);
        AppboyNotificationUtils.setPriorityIfPresentAndSupported(notificationBuilder, notification);
        AppboyNotificationUtils.setStyleIfSupported(context, notificationBuilder, notification, notificationExtras);
        AppboyNotificationActionUtils.addNotificationActions(context, notificationBuilder, notification);
        AppboyNotificationUtils.setAccentColorIfPresentAndSupported(appConfigurationProvider, notificationBuilder, notification);
        AppboyNotificationUtils.setCategoryIfPresentAndSupported(notificationBuilder, notification);
        AppboyNotificationUtils.setVisibilityIfPresentAndSupported(notificationBuilder, notification);
        AppboyNotificationUtils.setPublicVersionIfPresentAndSupported(context, appConfigurationProvider, notificationBuilder, notification);
        AppboyWearableNotificationUtils.setWearableNotificationFeaturesIfPresentAndSupported(context, notificationBuilder, notification);
        return notificationBuilder;
    }
}

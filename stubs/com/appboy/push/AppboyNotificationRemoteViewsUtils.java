/*
 * Stand-in for the Appboy SDK's custom-view helper: a two-line view (title "t" over text "a") for
 * old Android versions, built on the platform's two-line list item; the icon is not shown.
 */
package com.appboy.push;

import android.content.Context;
import android.os.Bundle;
import android.widget.RemoteViews;

public class AppboyNotificationRemoteViewsUtils {

    /** Null when the bundle has neither a title nor a text. */
    public static RemoteViews createMultiLineContentNotificationView(Context context, Bundle notification,
                                                                     int smallIconResourceId, boolean showSmallIcon) {
        String title = notification == null ? null : notification.getString("t");
        String text = notification == null ? null : notification.getString("a");
        if (title == null && text == null) return null;
        RemoteViews views = new RemoteViews(context.getPackageName(), android.R.layout.simple_list_item_2);
        views.setTextViewText(android.R.id.text1, title == null ? "" : title);
        views.setTextViewText(android.R.id.text2, text == null ? "" : text);
        return views;
    }
}

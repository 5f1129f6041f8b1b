/*
 * Stand-in for the Appboy SDK's notification helpers: each copies one part of an Appboy push
 * bundle onto a notification builder. Keys: "t" title, "a" text, "s" summary, "p" priority
 * (-2..2), "sd" sound ("d" for the default), "ab_li" large icon (a local file path or file uri),
 * "ac" accent colour (ARGB number), "ab_ct" category, "ab_vs" visibility, "ab_pn" public version
 * (JSON with "t" and "a").
 */
package com.appboy.push;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;

import com.appboy.configuration.AppboyConfigurationProvider;

import org.json.JSONException;
import org.json.JSONObject;

public class AppboyNotificationUtils {

    private static String get(Bundle notification, String key) {
        Object value = notification == null ? null : notification.get(key);
        return value == null || value.toString().isEmpty() ? null : value.toString();
    }

    public static void setTitleIfPresent(NotificationCompat.Builder builder, Bundle notification) {
        if (get(notification, "t") != null) builder.setContentTitle(get(notification, "t"));
    }

    public static void setContentIfPresent(NotificationCompat.Builder builder, Bundle notification) {
        if (get(notification, "a") != null) builder.setContentText(get(notification, "a"));
    }

    public static void setTickerIfPresent(NotificationCompat.Builder builder, Bundle notification) {
        if (get(notification, "t") != null) builder.setTicker(get(notification, "t"));
    }

    /** Sets the configured small icon and returns its resource id. */
    public static int setSmallIcon(AppboyConfigurationProvider provider, NotificationCompat.Builder builder) {
        int icon = provider.getSmallNotificationIconResourceId();
        builder.setSmallIcon(icon);
        return icon;
    }

    /** Only a local image can be used here; true when one was decoded and set. */
    public static boolean setLargeIconIfPresentAndSupported(Context context, AppboyConfigurationProvider provider,
                                                            NotificationCompat.Builder builder, Bundle notification) {
        String source = get(notification, "ab_li");
        if (source == null) return false;
        Uri uri = Uri.parse(source);
        Bitmap bitmap = BitmapFactory.decodeFile(uri.getScheme() == null ? source : uri.getPath());
        if (bitmap == null) return false;
        builder.setLargeIcon(bitmap);
        return true;
    }

    public static void setSoundIfPresentAndSupported(NotificationCompat.Builder builder, Bundle notification) {
        String sound = get(notification, "sd");
        if (sound == null) return;
        if (sound.equals("d")) {
            builder.setDefaults(android.app.Notification.DEFAULT_SOUND);
        } else {
            builder.setSound(Uri.parse(sound));
        }
    }

    public static void setSummaryTextIfPresentAndSupported(NotificationCompat.Builder builder, Bundle notification) {
        if (get(notification, "s") != null) builder.setSubText(get(notification, "s"));
    }

    public static void setPriorityIfPresentAndSupported(NotificationCompat.Builder builder, Bundle notification) {
        try {
            int priority = Integer.parseInt(get(notification, "p"));
            if (priority >= NotificationCompat.PRIORITY_MIN && priority <= NotificationCompat.PRIORITY_MAX) {
                builder.setPriority(priority);
            }
        } catch (NumberFormatException e) {
            // absent or not a number: the default priority stays
        }
    }

    /** A big-text style holding the whole text, with the summary under it. */
    public static void setStyleIfSupported(Context context, NotificationCompat.Builder builder, Bundle notification,
                                           Bundle appboyExtras) {
        if (get(notification, "a") == null) return;
        NotificationCompat.BigTextStyle style = new NotificationCompat.BigTextStyle().bigText(get(notification, "a"));
        if (get(notification, "s") != null) style.setSummaryText(get(notification, "s"));
        builder.setStyle(style);
    }

    public static void setAccentColorIfPresentAndSupported(AppboyConfigurationProvider provider,
                                                           NotificationCompat.Builder builder, Bundle notification) {
        try {
            builder.setColor((int) Long.parseLong(get(notification, "ac")));
        } catch (NumberFormatException e) {
            // absent or not a number: no accent colour
        }
    }

    public static void setCategoryIfPresentAndSupported(NotificationCompat.Builder builder, Bundle notification) {
        if (get(notification, "ab_ct") != null) builder.setCategory(get(notification, "ab_ct"));
    }

    public static void setVisibilityIfPresentAndSupported(NotificationCompat.Builder builder, Bundle notification) {
        try {
            builder.setVisibility(Integer.parseInt(get(notification, "ab_vs")));
        } catch (NumberFormatException e) {
            // absent or not a number: the default visibility stays
        }
    }

    /** Builds the lock-screen version from the "ab_pn" JSON ("t" title, "a" text). */
    public static void setPublicVersionIfPresentAndSupported(Context context, AppboyConfigurationProvider provider,
                                                             NotificationCompat.Builder builder, Bundle notification) {
        String json = get(notification, "ab_pn");
        if (json == null) return;
        try {
            JSONObject object = new JSONObject(json);
            NotificationCompat.Builder publicBuilder = new NotificationCompat.Builder(context)
                    .setContentTitle(object.optString("t"))
                    .setContentText(object.optString("a"));
            setSmallIcon(provider, publicBuilder);
            builder.setPublicVersion(publicBuilder.build());
        } catch (JSONException e) {
            // not JSON: no public version
        }
    }
}

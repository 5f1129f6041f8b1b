/*
 * Stand-in for the Facebook SDK's share dialog: the real one shares through the Facebook app,
 * which is not installed here, so canShow answers false unless a test says otherwise
 * (setCanShow). A dialog shown anyway records its content (getLastShown) and ends as a cancel.
 */
package com.facebook.share.widget;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.share.Sharer;
import com.facebook.share.model.ShareLinkContent;

public class ShareDialog {
    private static volatile boolean sCanShow;
    private static volatile ShareLinkContent sLastShown;

    private FacebookCallback<Sharer.Result> mCallback;

    public ShareDialog(Activity activity) {
    }

    public static boolean canShow(Class<?> contentType) {
        return sCanShow;
    }

    /** Stand-in only: what canShow answers from now on. */
    public static void setCanShow(boolean canShow) {
        sCanShow = canShow;
    }

    /** Stand-in only: the content last passed to show, or null. */
    public static ShareLinkContent getLastShown() {
        return sLastShown;
    }

    public void registerCallback(CallbackManager callbackManager, FacebookCallback<Sharer.Result> callback) {
        mCallback = callback;
    }

    public void show(ShareLinkContent content) {
        sLastShown = content;
        final FacebookCallback<Sharer.Result> callback = mCallback;
        if (callback != null) new Handler(Looper.getMainLooper()).post(callback::onCancel);
    }
}

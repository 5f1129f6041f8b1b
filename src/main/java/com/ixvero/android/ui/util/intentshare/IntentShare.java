package com.ixvero.android.ui.util.intentshare;

import android.app.Activity;
import android.app.Application;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.IntentSender;
import android.content.pm.LabeledIntent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Parcelable;

import com.ixvero.android.lib.error.HmLog;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Opens a chooser over ACTION_SEND text/plain in which each app gets the text meant for it: e-mail
 * apps (those that answer mailto:) the subject and mail body, Twitter the Twitter body, Facebook
 * the link, every other app the plain text. From API 22 the listener hears the package the user
 * picked, or onCanceled when the activity comes back without a pick; before API 22 the chooser
 * does not say, and the listener hears nothing.
 */
public class IntentShare {

    private static final String TAG = IntentShare.class.getSimpleName();
    private static final String TWITTER = "com.twitter.android";
    private static final String FACEBOOK = "com.facebook.katana";
    private static final String ACTION_CHOSEN = "com.ixvero.android.intentshare.CHOSEN.";

    private final Activity mActivity;
    private String mChooserTitle;
    private String mText;
    private String mMailSubject;
    private String mMailBody;
    private String mTwitterBody;
    private Uri mFacebookBody;
    private IntentShareListener mListener;

    private IntentShare(Activity activity) {
        mActivity = activity;
    }

    public static IntentShare with(Activity activity) {
        return new IntentShare(activity);
    }

    public IntentShare chooserTitle(String chooserTitle) {
        mChooserTitle = chooserTitle;
        return this;
    }

    public IntentShare text(String text) {
        mText = text;
        return this;
    }

    public IntentShare mailSubject(String mailSubject) {
        mMailSubject = mailSubject;
        return this;
    }

    public IntentShare mailBody(String mailBody) {
        mMailBody = mailBody;
        return this;
    }

    public IntentShare twitterBody(String twitterBody) {
        mTwitterBody = twitterBody;
        return this;
    }

    public IntentShare listener(IntentShareListener listener) {
        mListener = listener;
        return this;
    }

    /** The link Facebook gets; without one Facebook gets the plain text. */
    public IntentShare facebookBody(Uri facebookBody) {
        mFacebookBody = facebookBody;
        return this;
    }

    public void deliver() {
        PackageManager pm = mActivity.getPackageManager();
        Set<String> mailApps = new HashSet<>();
        for (ResolveInfo ri : pm.queryIntentActivities(new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:")), 0)) {
            mailApps.add(ri.activityInfo.packageName);
        }
        // One explicit intent per app that takes shared text, carrying that app's text.
        List<Intent> targets = new ArrayList<>();
        for (ResolveInfo ri : pm.queryIntentActivities(new Intent(Intent.ACTION_SEND).setType("text/plain"), 0)) {
            String pkg = ri.activityInfo.packageName;
            Intent intent = new Intent(Intent.ACTION_SEND).setType("text/plain")
                    .setComponent(new ComponentName(pkg, ri.activityInfo.name));
            if (mailApps.contains(pkg)) {
                intent.putExtra(Intent.EXTRA_SUBJECT, mMailSubject).putExtra(Intent.EXTRA_TEXT, mMailBody);
            } else if (TWITTER.equals(pkg)) {
                intent.putExtra(Intent.EXTRA_TEXT, mTwitterBody);
            } else if (FACEBOOK.equals(pkg) && mFacebookBody != null) {
                intent.putExtra(Intent.EXTRA_TEXT, mFacebookBody.toString());
            } else {
                intent.putExtra(Intent.EXTRA_TEXT, mText);
            }
            targets.add(new LabeledIntent(intent, pkg, ri.loadLabel(pm), ri.getIconResource()));
        }
        HmLog.d(TAG, "deliver", "share targets: " + targets.size() + ", mail apps: " + mailApps);
        if (targets.isEmpty()) {
            if (mListener != null) mListener.onCanceled();
            return;
        }
        // The first target is the chooser's own intent, the others are offered beside it.
        Intent first = targets.remove(0);
        Intent chooser = (mListener != null && Build.VERSION.SDK_INT >= 22)
                ? Intent.createChooser(first, mChooserTitle, new ChoiceWatcher().start())
                : Intent.createChooser(first, mChooserTitle);
        chooser.putExtra(Intent.EXTRA_INITIAL_INTENTS, targets.toArray(new Parcelable[targets.size()]));
        mActivity.startActivity(chooser);
    }

    /**
     * Receives the chooser's report of the picked component; when the activity resumes after
     * having been paused with no pick reported, the chooser was left. Either way it then stops.
     */
    private class ChoiceWatcher extends BroadcastReceiver implements Application.ActivityLifecycleCallbacks {
        private final Application mApp = mActivity.getApplication();
        private boolean mPaused;
        private boolean mDone;

        IntentSender start() {
            String action = ACTION_CHOSEN + System.identityHashCode(this);
            mApp.registerReceiver(this, new IntentFilter(action));
            mApp.registerActivityLifecycleCallbacks(this);
            Intent intent = new Intent(action).setPackage(mApp.getPackageName());
            return PendingIntent.getBroadcast(mApp, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT).getIntentSender();
        }

        private boolean stop() {
            if (mDone) return false;
            mDone = true;
            mApp.unregisterReceiver(this);
            mApp.unregisterActivityLifecycleCallbacks(this);
            return true;
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            ComponentName chosen = intent.getParcelableExtra(Intent.EXTRA_CHOSEN_COMPONENT);
            HmLog.d(TAG, "onReceive", "chosen: " + chosen);
            if (chosen != null && stop()) mListener.onCompleted(chosen.getPackageName());
        }

        @Override
        public void onActivityPaused(Activity activity) {
            if (activity == mActivity) mPaused = true;
        }

        @Override
        public void onActivityResumed(Activity activity) {
            if (activity == mActivity && mPaused && stop()) mListener.onCanceled();
        }

        @Override
        public void onActivityDestroyed(Activity activity) {
            if (activity == mActivity) stop();
        }

        @Override
        public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
        }

        @Override
        public void onActivityStarted(Activity activity) {
        }

        @Override
        public void onActivityStopped(Activity activity) {
        }

        @Override
        public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
        }
    }
}

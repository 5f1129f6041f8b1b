/*
 * Routes each launch of the app to one of three places: the home screen, a rebuilt back stack, or
 * a screen mapped from a deep link URI. onCreate classifies the launching intent. A missing user
 * or a launcher start goes home. An ACTION_VIEW intent is left for the Branch session in onStart.
 * A notification intent carries an HmInvoke or a "uri" extra, which launchDeepLink resolves
 * through UriToIntentMapper. mForeground, captured once in onCreate, decides whether a resolved
 * target is offered in an alert dialog or started above a dashboard stack, and whether
 * launchHomeActivity starts anything at all.
 */
package com.ixvero.android.utils;

import android.app.TaskStackBuilder;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.widget.Toast;

import com.appsee.Appsee;
import com.crashlytics.android.Crashlytics;
import com.ixvero.android.HmApplication;
import com.ixvero.android.R;
import com.ixvero.android.lib.error.HmLog;
import com.ixvero.android.lib.launch.HmInvoke;
import com.ixvero.android.lib.tracker.HmAppSee;
import com.ixvero.android.lib.tracker.HmTrackAs;
import com.ixvero.android.managers.state.HmActivityElement;
import com.ixvero.android.managers.utils.Helper;
import com.ixvero.android.ui.HmBaseActivity;
import com.ixvero.android.ui.home.HmHomeActivity;
import com.ixvero.android.ui.util.dialog.HmStandardAlertDialog;

import io.branch.referral.Branch;
import io.branch.referral.BranchError;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class HmDispatcherActivity extends HmBaseActivity {
    // Project Statics
    public static final String KEY_BACKGROUND_NOTIFICATION = "KEY_BACKGROUND_NOTIFICATION";
    /**
     * Extra key for a serialized HmInvoke; onCreate reads it only on the notification path and
     * clears its mIntent so the mapper rebuilds the target from mUri.
     */
    public static final String KEY_INVOKE = "KEY_INVOKE";

    // Defines
    private static String TAG = HmDispatcherActivity.class.getSimpleName();

    // Internal vars
    private boolean mForeground;

    /**
     * Set when this launch should go home instead of following a deep link; reset to false at the
     * start of each onCreate.
     */
    private boolean mLaunchHome;
    /**
     * Starts true so onStart skips Branch; only the ACTION_VIEW branch of onCreate clears it.
     */
    private boolean mIgnoreBranch = true;
    private String mDeepLink;
    private boolean mIsBranchLink;
    private boolean isDeepLink;
    /**
     * Static so the Appsee listener is added once per process rather than once per dispatcher
     * instance.
     */
    private static HmAppseeListener mAppseeListener;

    /**
     * Builds an explicit intent from the application context; backgroundNotification is read back
     * in onCreate to choose which notification event is tracked.
     */
    public static Intent getIntent(Context context, boolean backgroundNotification) {
        Intent intent = new Intent(context.getApplicationContext(), HmDispatcherActivity.class);
        intent.putExtra(KEY_BACKGROUND_NOTIFICATION, backgroundNotification);
        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mUpdateForegroundingFlag = false; // disable foreground update in base activity
        HmLog.d(TAG, "onCreate", "zyxwv - entering: ");

        // Captured once here; launchDeepLink and launchHomeActivity both branch on this value, so
        // later background changes do not affect this instance.
        mForeground = ! HmApplication.getInstance().getStateManager().isInBackground();

        HmLog.d(TAG, "onCreate", "zyxwv - mForeground: " + mForeground);

        boolean backgroundOrForeground = getIntent().getBooleanExtra(KEY_BACKGROUND_NOTIFICATION, false);

        Intent intent = getIntent();

        Crashlytics.setString("activity", getClass().getSimpleName());
        if (mAppseeListener == null) {
            mAppseeListener = new HmAppseeListener();
            Appsee.addAppseeListener(mAppseeListener);
        }
        Appsee.start(HmApplication.getAppSeeKey());
        Appsee.setDebugToLogcat(true);

        String action = intent.getAction();

        mLaunchHome = false;
        HmInvoke invoke = null;
        // Order matters: a missing user wins over every other case, so even a deep link intent
        // goes home when getUser_2 returns null.
        if (HmApplication.getUser_2() == null) {
            mLaunchHome = true; // reroute to the initial entry activity
        }
        // if launched by the launcher
        else if (intent.hasCategory(Intent.CATEGORY_LAUNCHER) && action != null && action.equals(Intent.ACTION_MAIN)) {
            mLaunchHome = true; // reroute to the initial entry activity
        }
        // else if we were called by an intent that we support and have deep link content.
        else if (action != null && action.equals(Intent.ACTION_VIEW)) {
            // Returning here skips the launch logic below and keeps the activity open; onStart
            // then runs the Branch session, whose callback launches the link or falls back to
            // handleNonBranchDeepLink.
            mIgnoreBranch = false;
            isDeepLink = true;
            return;
        } else {
            // We were not called by the launcher.
            HmAppSee.addEvent(new HmTrackAs.HmTrackBuilder("APPLICATION_LAUNCHED_FROM_NOTIFICATION").build());

            if (backgroundOrForeground) {
                HmAppSee.addEvent(new HmTrackAs.HmTrackBuilder("APPLICATION_RECV_BACKGROUND_NOTIFICATION").build());
            } else {
                HmAppSee.addEvent(new HmTrackAs.HmTrackBuilder("APPLICATION_RECV_REMOTE_NOTIFICATION").build());
            }

            invoke = (HmInvoke) intent.getSerializableExtra(KEY_INVOKE);
            if (invoke != null) {
                // the target intent is always derived from the invoke's uri by the mapper
                invoke.mIntent = null;
            }
            if (invoke == null) {
                // fall back to a deep link passed as a uri extra
                String uri = intent.getStringExtra("uri");
                if (Helper.isNullorEmpty(uri)) {
                    // if the URI is missing, then send to the entry activity.
                    mLaunchHome = true;
                } else {
                    invoke = new HmInvoke(uri);
                }
            }
        }

        if (!mLaunchHome && launchDeepLink(invoke)) {
            // the launch deep link sets the view.
        } else {
            HmLog.d(TAG, "onCreate", "zyxwv - intent toString: " + intent.toString());

            if (mLaunchHome) {
                launchHomeActivity();
            }

            finish();
        }

    }

    /**
     * Resolves invoke through UriToIntentMapper and launches the result, returning true only when
     * a confirmation dialog is shown. A null invoke, an unrecognized URI or a mapping without an
     * intent goes home. In the foreground the button labels fall back to the hm_go and hm_cancel
     * strings, upper-cased; confirming starts the target, while cancel and back only finish. In
     * the background the target is pushed above dashboard tab 0.
     */
    private boolean launchDeepLink(HmInvoke invoke) {
        boolean isActionDialogLaunched = false;
        IntentHelper intents = new IntentHelper();
        UriToIntentMapper mapper = new UriToIntentMapper(this, intents);
        invoke = mapper.getInvokeFromUri(invoke);
        // Final copy so the dialog's confirm callback can reach the mapped intent.
        final HmInvoke launchInvoke = invoke;
        if (invoke == null || invoke.mIntent == null) {
            // we didn't recognize the URI.
            launchHomeActivity();
        } else {
            if (mForeground) {
                // then we just pop an alert dialog.
                String positiveButtonText = Helper.hasData(invoke.postiveButtonText) ? invoke.postiveButtonText : getResources().getString(R.string.hm_go);
                positiveButtonText = positiveButtonText.toUpperCase();
                String negativeButtonText = Helper.hasData(invoke.negativeButtonText) ? invoke.negativeButtonText : getResources().getString(R.string.hm_cancel);
                negativeButtonText = negativeButtonText.toUpperCase();

                showAlertDialog(invoke.mTitle, invoke.mMessage
                        , positiveButtonText, negativeButtonText, new HmStandardAlertDialog.OnDialogClick() {
                            @Override
                            public void onClick() {
                                startActivity(launchInvoke.mIntent);
                                finish();
                            }
                        }, new HmStandardAlertDialog.OnDialogClick() {
                            @Override
                            public void onClick() {
                                finish();
                            }
                        }, new HmStandardAlertDialog.OnDialogBackPressed() {
                            @Override
                            public void backPressed() {
                                finish();
                            }
                        });
                isActionDialogLaunched = true;
            } else {
                TaskStackBuilder builder = intents.getDashStack(HmDispatcherActivity.this);
                builder.addNextIntent(invoke.mIntent);
                builder.startActivities();
                finish();
            }
        }
        return isActionDialogLaunched;
    }

    /**
     * Starts something only when the app was in the background; in the foreground the running task
     * is left as it is and this activity just finishes. A saved back stack is replayed when one
     * exists and a user is present; otherwise home is started with FLAG_ACTIVITY_MULTIPLE_TASK
     * set.
     */
    private void launchHomeActivity() {
        if (!mForeground) {
            HmLog.d(TAG, "onCreate", "zyxwv - launcher and main - setting mExiting: ");

            Context context = HmApplication.getContext();
            HmApplication.getInstance().getStateManager().mGettingInitialized = false;
            TaskStackBuilder stack = reconstructBackStack();

            if (stack != null && HmApplication.getUser_2() != null) {
                stack.startActivities();
            } else {
                Intent intent = HmHomeActivity.getIntent(context);
                intent.setFlags(Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
                startActivity(intent);
            }
        }

        finish();
    }


    /**
     * Pops entries from the state manager until it returns null and turns them into a
     * TaskStackBuilder, dropping entries for this dispatcher; returns null when no other entry was
     * saved. Inserting each intent at index 0 reverses pop order: if pops yield C, B, A, the
     * builder receives A, B, C and C ends on top.
     */
    public TaskStackBuilder reconstructBackStack() {
        TaskStackBuilder builder = TaskStackBuilder.create(this);
        ArrayList<Intent> intents = new ArrayList<>();
        while (true) {
            // pop the saved activities, skipping the dispatcher itself.
            HmActivityElement element = this.stateManager.popActivity();
            if (element == null) {
                break;
            } else if (!element.activityName.equals(HmDispatcherActivity.class.getSimpleName())) {
                intents.add(0, element.intent);
            }
        }

        if (intents.size() == 0) {
            builder = null;
        } else {
            for(Intent intent : intents) {
                builder.addNextIntent(intent);
            }
        }

        return builder;
    }


    /**
     * Branch runs only for ACTION_VIEW launches. The callback uses "$android_deeplink_path" from
     * the referring parameters as the deep link. If Branch reports an error, or the key is absent
     * so getString throws JSONException, the URI in the intent data is handled directly instead.
     */
    @Override
    public void onStart() {
        super.onStart();

        if (!mIgnoreBranch) {
            Branch branch = Branch.getInstance();
            branch.initSession(new Branch.BranchReferralInitListener() {
                @Override
                public void onInitFinished(JSONObject referringParams, BranchError error) {
                    Toast.makeText(HmDispatcherActivity.this, "Branch is working", Toast.LENGTH_SHORT);
                    if (error == null) {
                        // launch your deeplink processing here, using deep link data contained in referringParams
                        mIsBranchLink = referringParams != null && referringParams.length() > 0;

                        HmLog.d(TAG,"start - branch.initSession.onInitFinished", "entered" );
                        HmLog.d(TAG,"start - branch.initSession.onInitFinished", "referringParams ..." );
                        try {
                            String s = referringParams.toString(2);
                            HmLog.d(TAG,"start - branch.initSession.onInitFinished", s );
                            HmLog.d(TAG,"start - branch.initSession.onInitFinished", "referringParams ..." );
                            mDeepLink = referringParams.getString("$android_deeplink_path");

                            if (Helper.hasData(mDeepLink)) {
                                mDeepLink.replace("/","");
                            }
                            HmInvoke invoke = new HmInvoke(mDeepLink);
                            boolean isActionDialogLaunched = launchDeepLink(invoke);

                            if (isActionDialogLaunched == false) {
                                HmLog.d(TAG, "deepLink: ", mDeepLink);
                            }

                        } catch (JSONException e) {
                            HmLog.d(TAG,"start - branch.initSession.onInitFinished", "referringParams parse Exception" );
                            handleNonBranchDeepLink();
                            e.printStackTrace();
                        }

                    } else {
                        HmLog.d(TAG,"onStart - branch.initSession.onInitFinished", error.getMessage());
                        handleNonBranchDeepLink();
                    }
                }
            }, this.getIntent().getData(), this);
        }
    }

    /**
     * Launches the intent's data URI as a deep link and returns launchDeepLink's result; with no
     * data URI, or an empty one, it goes home and returns false.
     */
    private boolean handleNonBranchDeepLink() {
        Intent intent = getIntent();
        Uri uri = intent.getData();
        if (uri != null) {
            String uriString = uri.toString();
            if (Helper.hasData(uriString)) {
                HmInvoke invoke = new HmInvoke(uriString);
                return launchDeepLink(invoke);
            } else {
                launchHomeActivity();
            }
        } else {
            launchHomeActivity();
        }
        return false;
    }


    /**
     * Only stores the new intent so later getIntent calls, such as the one in onStart, see it; no
     * routing is redone here.
     */
    @Override
    protected void onNewIntent(Intent intent) {
        this.setIntent(intent);
        HmLog.d(TAG, "onNewIntent", "zyxwv - entering: ");
    }

}

/*
 * Builds the settings screen: it reads the push-notification and server-environment preferences
 * from the store manager into two switches, then writes changes back as the user toggles them. The
 * switch listeners are attached before getSettings runs, so setting a switch's initial state can
 * fire onCheckedChanged; the firstStagingTime flag keeps that first programmatic toggle from
 * clearing the saved login. Clicks on feedback, sign-out and clear-onboarding first pass a network
 * check, then show dialogs whose fragment is kept in mSelectedFragment so the back button reaches
 * it. A processing fragment can be pushed onto the back stack under PROCESSING_TAG and is popped
 * again when a "ClearProcessingFragment" event arrives.
 */
package com.ixvero.android.ui.settings;

import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v7.widget.SwitchCompat;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.RelativeLayout;

import com.appboy.Appboy;
import com.ixvero.android.HmApplication;
import com.ixvero.android.R;
import com.ixvero.android.events.GenericEvent;
import com.ixvero.android.lib.error.HmLog;
import com.ixvero.android.managers.login.HmUser;
import com.ixvero.android.managers.store.HmStoreManager;
import com.ixvero.android.managers.utils.Helper;
import com.ixvero.android.ui.HmBackHandlerInterface;
import com.ixvero.android.ui.HmBaseFragment;
import com.ixvero.android.ui.common.activities.HmToolbarActivity;
import com.ixvero.android.ui.common.fragments.HmApprovalProcessingFragment;
import com.ixvero.android.ui.common.interfaces.HmApprovalActivityInterface;
import com.ixvero.android.ui.controls.HmTextView;
import com.ixvero.android.ui.util.UiHelper;
import com.ixvero.android.ui.util.dialog.HmAlertDialog;
import com.ixvero.android.ui.util.dialog.HmStandardAlertDialog;

import java.lang.ref.WeakReference;

import org.greenrobot.eventbus.Subscribe;

public class HmSettingsActivity
    extends HmToolbarActivity
    implements View.OnClickListener, CompoundButton.OnCheckedChangeListener, HmBackHandlerInterface,
               HmApprovalActivityInterface {
    private static final String TAG = HmSettingsActivity.class.getSimpleName();
    /**
     * Used both as the fragment tag and as the back-stack entry name, so popBackStack can remove
     * the processing fragment by name.
     */
    private static final String PROCESSING_TAG = "PROCESSING_TAG";
    private String CATEGORY = "MENU";
    private String SUB_CATEGORY = "SETTINGS";
    private SwitchCompat pushSwitch;
    private SwitchCompat stagingSwitch;

    private HmStoreManager   storeManager        = HmApplication.getInstance().getStoreManager();
    /**
     * Stays true until the staging switch has been applied once, either by getSettings or by the
     * first successful toggle; while true, a toggle saves the environment but leaves the stored
     * login alone.
     */
    private boolean          firstStagingTime    = true;
    /**
     * Counts taps on the version row; the 13th tap shows the version-code dialog and sets the
     * count back to 0.
     */
    private int              mVersionClickCount;
    /**
     * The dialog or fragment that gets first chance at the back button; set from the click
     * handlers and from setSelectedFragment.
     */
    private HmBaseFragment   mSelectedFragment;
    private boolean          mShowingProcessing;
    private boolean          mApprovalComplete;
    /**
     * Set in onPause and cleared in onResume; showProcessingFragment checks it because committing
     * a fragment transaction after the state is saved throws IllegalStateException.
     */
    private boolean          mPaused;
    private HmApprovalProcessingFragment mProcessingFragment;
    /**
     * Holds the activity only weakly, through the nested listener class below.
     */
    View.OnFocusChangeListener profileOnFocusChangeListener = new ProfileOnFocusChangeListener(this);

    public static Intent getIntent(Context context) {
        return new Intent(context, HmSettingsActivity.class);
    }

    @Override
    public void setSelectedFragment(HmBaseFragment baseFragment) {
        mSelectedFragment = baseFragment;
    }

    @Override
    public void setApprovalCompleted(boolean approved) {
        mApprovalComplete = approved;
    }

    @Override
    public boolean getApprovalCompleted() {
        return mApprovalComplete;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        HmLog.d(TAG, "onCreate", "sssss - Entering");
        setContentView(R.layout.activity_settings);
        HmLog.d(TAG, "onCreate", "sssss - setContentView");

        HmTextView signOutTextView = (HmTextView)findViewById(R.id.hm_sign_out_text_view);
        signOutTextView.setOnClickListener(this);
        findViewById(R.id.hm_sign_out_image_view).setOnClickListener(this);

        RelativeLayout stagingLayout = (RelativeLayout)findViewById(R.id.hm_setting_use_staging_layout);
        // The staging and clear-onboarding rows are shown only in beta debug builds; in other
        // builds GONE removes them from the layout.
        stagingLayout.setVisibility(HmApplication.isBetaDebugBuild() ? View.VISIBLE : View.GONE);

        RelativeLayout onboardingLayout = (RelativeLayout)findViewById(R.id.hm_setting_clear_onboarding_layout);
        onboardingLayout.setVisibility(HmApplication.isBetaDebugBuild() ? View.VISIBLE : View.GONE);
        findViewById(R.id.hm_clear_onboarding_button).setOnClickListener(this);

        final HmTextView versionText = (HmTextView)findViewById(R.id.hm_settings_version);
        findViewById(R.id.hm_settings_version_layout).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mVersionClickCount++;
                // The check is "greater than 12", so the dialog opens on tap 13 and not on tap 12.
                if (mVersionClickCount > 12) {
                    String versionCode = Helper.getVersionCode();
                    if (Helper.isNullorEmpty(versionCode)) {
                        versionCode = "Unable to acquire version code";
                    }
                    showAlertDialog("Version Code", "APK's version code is: " + versionCode,
                                    getString(R.string.hm_ok));
                    mVersionClickCount = 0;
                }
            }
        });

        try {
            PackageInfo pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
            versionText.setText(pInfo.versionName);
        }
        catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            // INVISIBLE keeps the version view's space in the layout, unlike GONE, so the row's
            // height does not change when the name can't be read.
            versionText.setVisibility(View.INVISIBLE);
        }

        stagingSwitch = (SwitchCompat)findViewById(R.id.hm_settings_use_staging_switch);
        pushSwitch = (SwitchCompat)findViewById(R.id.hm_settings_push_notifications_switch);

        findViewById(R.id.hm_settings_send_feedback).setOnClickListener(this);

        // The listeners must be attached before getSettings, because getSettings relies on
        // setChecked firing onCheckedChanged to save the initial environment.
        stagingSwitch.setOnCheckedChangeListener(this);
        pushSwitch.setOnCheckedChangeListener(this);

        getSettings();
    }

    @Override
    protected void onResume() {
        super.onResume();
        mPaused = false;
        clearProcessing();
        HmLog.d(TAG, "onResume", "sssss - Entered");
    }

    @Override
    protected void onPause() {
        super.onPause();
        mPaused = true;
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        switch (buttonView.getId()) {
            case R.id.hm_settings_use_staging_switch:
                // With no network the environment is left unchanged and firstStagingTime keeps its
                // value.
                if (checkNetworkAndShowError()) {
                    clearProcessing();
                }
                else {
                    int environment;
                    // The mapping is inverted: checked saves environment 0 and unchecked saves 1,
                    // which matches getSettings treating 1 as "useStaging" and showing it as an
                    // unchecked switch.
                    if (isChecked) {
                        environment = 0;
                    }
                    else {
                        environment = 1;
                    }
                    if (!firstStagingTime) {
                        storeManager.setLogin(null); //do not clear the login the first time
                    }
                    // The environment is written both to persistent storage and to the running
                    // application, so it applies now and after a restart.
                    storeManager.setEnvironment(environment);
                    HmApplication.getInstance().setEnvironment(environment);
                    firstStagingTime = false;
                }
                break;

            case R.id.hm_settings_push_notifications_switch:
                // The preference is saved per user id before registration is tried, so it is kept
                // even if no push token is found.
                storeManager.mPushNotifications.setData(isChecked, HmApplication.getUserId_2());
                // Looks for a token in three places, stopping at the first one that isn't null or
                // empty: Appboy's registration id, then the user manager's mGcmToken, then the
                // stored Google token.
                String gcmToken = Appboy.getInstance(this).getAppboyPushMessageRegistrationId();
                if (Helper.isNullorEmpty(gcmToken)) {
                    gcmToken = HmApplication.getInstance().getUserManager().mGcmToken;
                    if (Helper.isNullorEmpty(gcmToken)) {
                        gcmToken = HmApplication.getInstance().getStoreManager().mGoogleToken.getData();
                    }
                }

                if (isChecked) {
                    if (Helper.hasData(gcmToken)) {
                        Appboy.getInstance(this).registerAppboyPushMessages(gcmToken);
                    }
                    else {
                        // Without any token the switch stays checked and only this dialog is
                        // shown; the OK handler does nothing beyond closing it.
                        HmAlertDialog.newInstance(getString(R.string.hm_were_sorry),
                                "We weren't able to register you with the push network")
                                .setPositiveText(getString(R.string.hm_ok))
                                .setPositiveClick(new HmAlertDialog.OnDialogClick() {
                                    @Override
                                    public void onClick() {
                                    }
                                }).show(this);
                    }
                }
                else {
                    Appboy.getInstance(this).unregisterAppboyPushMessages();
                }
                break;
        }
    }


    private void getSettings() {
        HmLog.d(TAG, "getSettings", "sssss - Set checked");

        Boolean pushNotifications = storeManager.mPushNotifications.getData(HmApplication.getUserId_2());
        // A missing preference (null) counts as enabled, so push is on by default for a user who
        // never chose.
        pushSwitch.setChecked(pushNotifications == null || pushNotifications ? true : false);

        Integer environment = storeManager.getEnvironment();
        // No stored environment is treated as 0, which the switch shows as checked.
        if (environment == null) {
            environment = 0;
        }
        boolean useStaging = environment == 1 ? true : false;
        // When the switch already differs from useStaging, it already shows the stored value, so
        // no toggle is needed. Only the flag is cleared, so the user's next toggle will clear the
        // login.
        if (useStaging != stagingSwitch.isChecked()) {
            firstStagingTime = false;
        }
        else {
            // Here the switch matches useStaging, so setChecked(!useStaging) flips it and fires
            // onCheckedChanged while firstStagingTime is still true. For example, a stored 1 with
            // an already checked switch becomes unchecked, 1 is saved again and the login is kept.
            stagingSwitch.setChecked(useStaging ? false : true);
        }

    }

    @Override
    public void onClick(View view) {
        // Every click handled here, including sign-out and unknown ids passed to super, stops at
        // this network check first.
        if (checkNetworkAndShowError()) {
            clearProcessing();
            return;
        }

        switch (view.getId()) {
            case R.id.hm_settings_send_feedback:
                String intro = String.format(getString(R.string.hm_feedback_intro),
                                             HmApplication.getUser_2().getFirst_name());
                String errorMessage = UiHelper.sendEmail(this,
                        getString(R.string.hm_homeme_feedback_cs_address),
                        getString(R.string.hm_homeme_feedback), intro);

                if (errorMessage != null) {
                    showAlertDialog(getString(R.string.hm_send_us_feedback),
                                    errorMessage,
                                    getString(R.string.hm_ok));
                }
                break;
            case R.id.hm_sign_out_text_view:
            case R.id.hm_sign_out_image_view:
                // The returned dialog is kept in mSelectedFragment so onBackPressed can pass the
                // back button to it.
                mSelectedFragment = showAlertDialog(getString(R.string.dialog_sign_out_title),
                        getString(R.string.dialog_sign_out_message),
                        getString(R.string.hm_yes),
                        getString(R.string.hm_no),
                        new HmStandardAlertDialog.OnDialogClick() {
                            @Override
                            public void onClick() {
                                Intent returnIntent = new Intent();
                                // The caller that started this activity for a result reads this
                                // extra to know the user chose to sign out; the activity then
                                // finishes.
                                returnIntent.putExtra("SETTINGS_LOGGING_OUT_KEY", true);
                                setResult(RESULT_OK, returnIntent);
                                finish();
                            }
                        },
                        new HmStandardAlertDialog.OnDialogClick() {
                            @Override
                            public void onClick() {
                            }
                        });
                break;
            case R.id.hm_clear_onboarding_button:
                mSelectedFragment = showAlertDialog("Onboarding",
                        "Do you really want to clear onboarding?",
                        getString(R.string.hm_yes),
                        getString(R.string.hm_no),
                        new HmStandardAlertDialog.OnDialogClick() {
                            @Override
                            public void onClick() {
                                // A null user id is turned into "" for the onboarding key. Income
                                // type is cleared with the raw id, which may be null.
                                HmApplication.getInstance().getStoreManager().setOnboarding(null,
                                        HmApplication.getUserId_2() != null ? HmApplication.getUserId_2().toString() : "");

                                // Also clear the income data.
                                HmUser user = new HmUser();
                                user.setIncome(0L);

                                HmApplication.getInstance().getStoreManager().mIncomeType.setData(null, HmApplication.getUserId_2());
                                getHmApplication().getUserManager().updateUser(user, null);

                                // Restarting the app makes the cleared onboarding take effect
                                // right away.
                                UiHelper.restart(HmSettingsActivity.this);
                            }
                        },
                        new HmStandardAlertDialog.OnDialogClick() {
                            @Override
                            public void onClick() {
                            }
                        });
                break;
            default:
                super.onClick(view);
        }
    }

    private void showProcessingFragment() {
        // While paused the request is dropped, not queued, so nothing is shown when the activity
        // resumes.
        if (!mPaused) {
            mProcessingFragment = HmApprovalProcessingFragment.newInstance(true, true, null, "SETTINGS", false);
            FragmentManager fm = getFragmentManager();
            FragmentTransaction trans = fm.beginTransaction();
            trans.replace(R.id.base_container, mProcessingFragment, PROCESSING_TAG);
            // Adding the transaction under PROCESSING_TAG lets clearProcessingFragment pop it, and
            // anything added above it, in one call.
            trans.addToBackStack(PROCESSING_TAG);
            trans.commit();
            mShowingProcessing = true;
            HmLog.d(TAG, "showProcessingFragment", "iiiii - Calling setApprovalComplete");
            HmLog.d(TAG, "showProcessingFragment", "iiiii - Calling beginProcessing");
        }
    }

    /**
     * Returns true only when a processing fragment was being shown and its back-stack entry was
     * popped; otherwise it changes nothing and returns false.
     */
    private boolean clearProcessingFragment() {
        boolean removed = true;
        if (mShowingProcessing) {
            getFragmentManager().popBackStack(PROCESSING_TAG, FragmentManager.POP_BACK_STACK_INCLUSIVE);
            mShowingProcessing = false;
            mProcessingFragment = null;
        }
        else {
            removed = false;
        }
        return removed;
    }

    @Override
    public void onBackPressed() {
        // If the selected fragment returns false from onBackPressed, the press is consumed and the
        // reference is dropped. A true result, or no fragment, falls through to the default back
        // handling.
        if (mSelectedFragment != null && !mSelectedFragment.onBackPressed()) {
            mSelectedFragment = null;
        }
        else {
            super.onBackPressed();
        }
    }

    @Override
    @Subscribe
    public void onEvent(GenericEvent event) {
        HmLog.d(TAG, "onEvent", "GenericEvent - event.signalText = " + event.signalText);
        // Only the "ClearProcessingFragment" signal is handled; any other signalText is logged and
        // ignored.
        switch (event.signalText) {
            case "ClearProcessingFragment":
                clearProcessingFragment();
                // The approval flag is read again from the current user's verified state, and the
                // toolbar indicators are redrawn to match it.
                mApprovalComplete = HmApplication.getUser_2().isVerified();
                displayToolbarIndicators();
                break;
        }
    }

    // Hides the keyboard when a view loses focus, without holding the activity strongly.
    private static class ProfileOnFocusChangeListener implements View.OnFocusChangeListener {
        final WeakReference<HmSettingsActivity> wContext;

        ProfileOnFocusChangeListener(HmSettingsActivity activity) {
            wContext = new WeakReference<>(activity);
        }

        @Override
        public void onFocusChange(View v, boolean hasFocus) {
            // Once the activity has been garbage-collected the weak reference returns null and the
            // focus change is ignored. The keyboard is hidden only when the view loses focus.
            HmSettingsActivity activity = wContext.get();
            if (activity != null && !hasFocus) {
                UiHelper.hideKeyboard(v);
            }
        }
    }
}

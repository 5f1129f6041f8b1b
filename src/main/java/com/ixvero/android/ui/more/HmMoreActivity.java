/*
 * Shows a menu screen whose rows lead to sharing, store rating, a support chat, three web pages in
 * an in-app web view, and settings. onCreate inflates the layout, registers the activity for
 * network-restored callbacks, and makes itself the click listener for every row. onClick sorts
 * taps by view id, and only when the network check allows it. Settings is opened for a result, and
 * onActivityResult looks for a logging-out flag in that result; when the flag is set it clears the
 * login, records an event and finishes. Two boolean fields hold the flags exposed through the
 * tracker helper interface.
 */
package com.ixvero.android.ui.more;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.RelativeLayout;

import com.ixvero.android.R;
import com.ixvero.android.lib.error.HmLog;
import com.ixvero.android.lib.tracker.HmAppSee;
import com.ixvero.android.lib.tracker.HmTrackAs;
import com.ixvero.android.lib.tracker.HmTrackerHelperInterface;
import com.ixvero.android.ui.common.activities.HmToolbarActivity;
import com.ixvero.android.ui.common.interfaces.INetworkRestoredListener;
import com.ixvero.android.ui.settings.HmSettingsActivity;
import com.ixvero.android.ui.share.HmShareHelper;
import com.ixvero.android.ui.util.HmWebViewActivity;
import com.ixvero.android.ui.util.UiHelper;

/**
 * "More" menu screen with links to settings, sharing, rating, support chat and web pages.
 */
@SuppressLint("Registered")
public class HmMoreActivity extends HmToolbarActivity implements View.OnClickListener, HmTrackerHelperInterface, INetworkRestoredListener {

    // defines REQUEST_CODE for SHARING
    private static final int REQUEST_CODE_SHARE = 123;
    // logging out key and request code
    public static final String LOGGING_OUT_KEY = "SETTINGS_LOGGING_OUT_KEY";
    /**
     * Settings is started with this code, and onActivityResult matches it to look for the
     * LOGGING_OUT_KEY extra in the returned data.
     */
    private static final int SETTINGS_LOGOUT_REQUEST_CODE = 975;
    // codes for onActivityResult to open web pages
    private static final int REQUEST_CODE_WEB_FAQ = 128;
    /**
     * The web page request codes have no case in onActivityResult, so those results reach the
     * default branch and only clearProcessing runs.
     */
    private static final int REQUEST_CODE_WEB_PRIVACY = 414;
    private static final int REQUEST_CODE_WEB_TERMS = 424;

    private String CATEGORY = "MENU";
    private final String TAG = HmMoreActivity.class.getSimpleName();
    /**
     * Starts as true and is read and written only through the tracker interface methods below.
     */
    private boolean exitOnNoNetwork = true;
    /**
     * Starts as true and, like exitOnNoNetwork, is changed only through its interface setter.
     */
    private boolean eventsEnabled = true;

    /**
     * Set to true when the chat row is tapped and reset to false in onResume.
     */
    private boolean mStartChat;



    /**
     * Builds a plain explicit intent for this screen that carries no extras.
     */
    public static Intent getIntent(Context context) {
        return new Intent(context, HmMoreActivity.class);
    }


    // --------- HmTrackerHelperInterface - START

    // HmTrackerHelperInterface - is Exit from Activity on No Network
    @Override
    public boolean isExitOnNoNetwork() {
        return exitOnNoNetwork;
    }

    // HmTrackerHelperInterface  - is Exit from Activity on No Network - setter
    @Override
    public void setExitOnNoNetwork(boolean exitOnNoNetwork) {
        this.exitOnNoNetwork = exitOnNoNetwork;
    }

    // HmTrackerHelperInterface - is events enabled
    @Override
    public boolean isEventsEnabled() {
        return eventsEnabled;
    }

    // HmTrackerHelperInterface events enabled
    @Override
    public void setEventsEnabled(boolean screenEnabled) {
        this.eventsEnabled = screenEnabled;
    }


    // --------- HmTrackerHelperInterface - END

    /**
     * Lifecycle Method: Called when the activity is created.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // requesting indeterminate progress feature
        supportRequestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
        // The window feature is requested first because Android requires window features to be
        // requested before content is added; setContentView follows.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_more);
        // Registers for network-restored callbacks, which arrive in onNetworkAvailable.
        addRestoreNetworkListener(this);

        // Each cell is cast to RelativeLayout, so the layout must give these ids that type or a
        // ClassCastException is thrown. A missing id yields null and a NullPointerException at
        // setOnClickListener.
        RelativeLayout mSettingsCell = (RelativeLayout) this.findViewById(R.id.hm_menu_settings_cell);
        RelativeLayout mRateUs = (RelativeLayout) findViewById(R.id.hm_menu_rate_us_cell);
        RelativeLayout mTerms = (RelativeLayout) findViewById(R.id.hm_menu_terms_cell);
        RelativeLayout mPrivacy = (RelativeLayout) findViewById(R.id.hm_menu_privacy_cell);
        RelativeLayout mChat = (RelativeLayout) findViewById(R.id.hm_menu_chat_cell);
        RelativeLayout mFaq = (RelativeLayout) findViewById(R.id.hm_menu_faq_cell);
        RelativeLayout mShareLayout = (RelativeLayout) this.findViewById(R.id.hm_menu_share_cell);

        // share
        mShareLayout.setOnClickListener(this);
        // All seven rows share this activity as their listener, and onClick tells them apart by
        // view id.
        mSettingsCell.setOnClickListener(this);
        mChat.setOnClickListener(this);
        mFaq.setOnClickListener(this);
        mRateUs.setOnClickListener(this);
        mTerms.setOnClickListener(this);
        mPrivacy.setOnClickListener(this);
    }

    /**
     * on Resume
     */
    @Override
    protected void onResume() {
        super.onResume();
        // Clears any processing state left from before the screen went into the background, for
        // example after returning from the web view or settings.
        clearProcessing();
        // Stores 4 as the last toolbar tab in the shared state manager.
        getStateManager().mLastToolbarTab = 4;

        if (mStartChat) {
            mStartChat = false;
        }



    }


    @Override
    public void onNetworkAvailable() {
    }



    /**
     * onBackPressed()
     */
    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * UI click
     */
    @Override
    public void onClick(View v) {

        // no network do not click - stop
        if (!checkNetworkAndShowError()) {
            // A tap is handled only when checkNetworkAndShowError() returns false, and when it
            // returns true the tap is dropped.
            int viewId = v.getId();
            switch (viewId) {
                case R.id.hm_menu_share_cell:
                    HmShareHelper.shareApplication(HmMoreActivity.this);
                    break;
                case R.id.hm_menu_rate_us_cell:
                    launchPlayStore(this);
                    break;
                case R.id.hm_menu_faq_cell:
                    String faqUrl = "http://www.example-company.example/faq";
                    // Each web row passes its own URL and a null third argument to the web view
                    // intent, starts it with its own request code, then applies a fade transition
                    // right away.
                    startActivityForResult(HmWebViewActivity.getIntent(HmMoreActivity.this, faqUrl, null), REQUEST_CODE_WEB_FAQ);
                    overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
                    break;
                case R.id.hm_menu_privacy_cell:
                    String privacyUrl = "http://www.example-company.example/privacy";
                    startActivityForResult(HmWebViewActivity.getIntent(HmMoreActivity.this, privacyUrl,null), REQUEST_CODE_WEB_PRIVACY);
                    overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
                    break;
                case R.id.hm_menu_terms_cell:
                    String termsUrl = "http://www.example-company.example/terms";
                    startActivityForResult(HmWebViewActivity.getIntent(HmMoreActivity.this, termsUrl,null), REQUEST_CODE_WEB_TERMS);
                    overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
                    break;
                case R.id.hm_menu_chat_cell:

                    // The flag is set before the launch so that onResume clears it when the user
                    // comes back.
                    mStartChat = true;

                    // launch intercom
                    boolean launchSucceeded = UiHelper.launchIntercom();

                    // on intercom launch success
                    if (launchSucceeded) {
                        // The launch outcome is recorded as a success or a failure event, so each
                        // tap produces exactly one of the two events.
                        HmAppSee.addEvent(new HmTrackAs.HmTrackBuilder("INTERCOM_LAUNCH_SUCCESS").build());
                    } else {
                        HmAppSee.addEvent(new HmTrackAs.HmTrackBuilder("INTERCOM_LAUNCH_FAILED").build());
                    }
                    break;
                case R.id.hm_menu_settings_cell:
                    // Opened for a result so that a logout chosen in settings can be acted on
                    // here, and the drawer is closed after the transition.
                    startActivityForResult(HmSettingsActivity.getIntent(HmMoreActivity.this), SETTINGS_LOGOUT_REQUEST_CODE);
                    overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
                    closeDrawer();
                    break;
                default:
                    // Ids not listed above are passed to the base activity's click handling.
                    super.onClick(v); //default call to the base activity.
                    break;
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Runs for every request code before the switch, so processing state is cleared even for
        // results that need no handling.
        clearProcessing();

        switch (requestCode) {
            case REQUEST_CODE_SHARE:
                if (resultCode == RESULT_OK) {
                    // user has shared
                }
                break;

            case SETTINGS_LOGOUT_REQUEST_CODE:

                // Logout goes ahead only with RESULT_OK, non-null data, and the extra set to true.
                // A missing extra defaults to false, so nothing happens.
                if (resultCode == RESULT_OK) {

                    // User is logging out

                    if(data != null){

                        boolean loggingOut = data.getBooleanExtra(LOGGING_OUT_KEY, false);

                        if (loggingOut) {
                            HmLog.d(TAG, "onActivityResult", "zcall - SETTINGS_LOGOUT_REQUEST_CODE ");
                            HmLog.d(TAG, "onActivityResult", "zcall - calling clearLogin ");
                            // The inherited mLoggingOut flag is set before clearLogin runs and
                            // before the activity finishes.
                            mLoggingOut = true;
                            UiHelper.clearLogin(HmMoreActivity.this);
                            HmAppSee.addEvent(new HmTrackAs.HmTrackBuilder("MENU_SETTINGS_LOGOUT_SUCCESS").build());

                            // close activity
                            finish();
                        }
                    }
                }
                break;
            // The web page request codes end here with no further action.
            default:
                break;
        }
    }


}

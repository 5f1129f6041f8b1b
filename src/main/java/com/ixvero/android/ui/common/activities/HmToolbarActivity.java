/*
 * Wraps a subclass's content in a shared bottom toolbar with four tabs: home, search, profile and
 * more. onCreate installs the toolbar layout, wires the tab clicks and hides every badge, then
 * marks the tab matching the running subclass's simple class name; detail screens fall back to the
 * last saved tab. On resume or network restore, a UI-thread runnable refreshes the profile badge
 * from the current user, and tapping another tab clears the task and starts that tab's activity.
 * getTours loads the user's tours through a weak-referenced listener that stores the result in
 * mCurrentTourSet and announces it on EventBus, and an "UpdateToursIndicator" event triggers a
 * badge refresh.
 */
package com.ixvero.android.ui.common.activities;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.ixvero.android.HmApplication;
import com.ixvero.android.R;
import com.ixvero.android.events.GenericEvent;
import com.ixvero.android.lib.error.HmException;
import com.ixvero.android.lib.error.HmLog;
import com.ixvero.android.lib.tracker.HmTrackerHelperInterface;
import com.ixvero.android.managers.http.HmHttpManager;
import com.ixvero.android.managers.tours.HmTourSet;
import com.ixvero.android.managers.utils.Helper;
import com.ixvero.android.ui.HmBaseActivity;
import com.ixvero.android.ui.common.interfaces.INetworkRestoredListener;
import com.ixvero.android.ui.controls.HmTextView;
import com.ixvero.android.ui.dashboard.HmDashBoardActivity;
import com.ixvero.android.ui.listings.HmSearchListingsActivity;
import com.ixvero.android.ui.listings.HmToursLoadedEvent;
import com.ixvero.android.ui.more.HmMoreActivity;
import com.ixvero.android.ui.renter_status.HmProfileActivity;
import com.ixvero.android.ui.util.UiHelper;

import java.lang.ref.WeakReference;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

/**
 * Subclasses add their own layout through setContentView, which places it inside the
 * toolbar_container frame of activity_toolbar rather than replacing the whole window content.
 */
@SuppressLint("Registered")
public class HmToolbarActivity extends HmBaseActivity implements HmTrackerHelperInterface, View.OnClickListener,INetworkRestoredListener {
    private static final String TAG = HmToolbarActivity.class.getSimpleName();

    private String CATEGORY = "TOOLBAR";
    /**
     * Indicator types accepted by setIndicatorValue. There is no type 4, so More is 5 here, while
     * setToolbarSelection's local tab numbering uses 4 for More.
     */
    public static final int INDICATOR_TYPE_HOME = 1;
    public static final int INDICATOR_TYPE_SEARCH = 2;
    public static final int INDICATOR_TYPE_PROFILE = 3;
    public static final int INDICATOR_TYPE_MORE = 5;

    public static final String LOGGING_OUT_KEY = "SETTINGS_LOGGING_OUT_KEY";
    private static final int SETTINGS_LOGOUT_REQUEST_CODE = 975;

    /**
     * While true, onResume skips the toolbar refresh.
     */
    protected boolean mLoggingOut;

    private LinearLayout toolbarLayout;
    private ImageView toolbarShadow;

    private RelativeLayout homeIndicator;
    private HmTextView homeIndicatorTextView;
    private RelativeLayout searchIndicator;
    private HmTextView searchIndicatorTextView;
    private RelativeLayout renterPassIndicator;
    private HmTextView renterPassIndicatorTextView;
    private RelativeLayout moreIndicator;
    private HmTextView moreIndicatorTextView;

    /**
     * Reset to 0 on every displayProfileIndicators call, so the profile badge never shows more
     * than 1.
     */
    private int profileIndicatorCount;

    private ImageView homeImageView;
    private ImageView searchImageView;
    private ImageView renterPassImageView;
    private ImageView moreImageView;

    private HmTextView homeTextView;
    private HmTextView searchTextView;
    private HmTextView renterPassTextView;
    private HmTextView moreTextView;

    /**
     * Default to true; the shown code only stores and returns them.
     */
    private boolean exitOnNoNetwork = true;
    private boolean eventsEnabled = true;

    // the tour set loaded by getTours()
    public HmTourSet mCurrentTourSet = null;

    public boolean isExitOnNoNetwork() {
        return exitOnNoNetwork;
    }


    public void setExitOnNoNetwork(boolean exitOnNoNetwork) {
        this.exitOnNoNetwork = exitOnNoNetwork;
    }

    @Override
    public boolean isEventsEnabled() {
        return eventsEnabled;
    }

    @Override
    public void setEventsEnabled(boolean eventsEnabled) {
        this.eventsEnabled = eventsEnabled;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.supportRequestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
        // note:  this must precede the call to super.

        super.onCreate(savedInstanceState);
        // Uses the superclass setContentView because the override below inserts into
        // R.id.toolbar_container, which exists only after this base layout is set.
        super.setContentView(R.layout.activity_toolbar);

        // Registers for network-restored callbacks, which arrive in onNetworkAvailable.
        addRestoreNetworkListener(this);

        HmLog.d(TAG, "onCreate", "zyxwv - toolbarActivity - Entered");

        toolbarLayout = (LinearLayout) findViewById(R.id.hm_toolbar_layout);
        toolbarShadow = (ImageView) findViewById(R.id.hm_toolbar_shadow);

        RelativeLayout homeLayout;
        RelativeLayout searchLayout;
        RelativeLayout profileLayout;
        RelativeLayout moreLayout;

        // Access the toolbar buttons.
        homeLayout = (RelativeLayout) findViewById(R.id.hm_toolbar_home_layout);
        searchLayout = (RelativeLayout) findViewById(R.id.hm_toolbar_search_layout);
        profileLayout = (RelativeLayout) findViewById(R.id.hm_toolbar_renter_pass_layout);
        moreLayout = (RelativeLayout) findViewById(R.id.hm_toolbar_more_layout);

        // Set OnClickListeners.
        homeLayout.setOnClickListener(this);
        searchLayout.setOnClickListener(this);
        profileLayout.setOnClickListener(this);
        moreLayout.setOnClickListener(this);

        // Access the ImageViews.
        homeImageView = (ImageView) findViewById(R.id.hm_toolbar_home_image_view);
        searchImageView = (ImageView) findViewById(R.id.hm_toolbar_search_image_view);
        renterPassImageView = (ImageView) findViewById(R.id.hm_toolbar_renter_pass_image_view);
        moreImageView = (ImageView) findViewById(R.id.hm_toolbar_more_image_view);

        // Access the TextViews.
        homeTextView = (HmTextView) findViewById(R.id.hm_toolbar_home_text_view);
        searchTextView = (HmTextView) findViewById(R.id.hm_toolbar_search_text_view);
        renterPassTextView = (HmTextView) findViewById(R.id.hm_toolbar_renter_pass_text_view);
        moreTextView = (HmTextView) findViewById(R.id.hm_toolbar_more_text_view);

        homeIndicator = (RelativeLayout) findViewById(R.id.hm_toolbar_home_indicator);
        searchIndicator = (RelativeLayout) findViewById(R.id.hm_toolbar_search_indicator);
        renterPassIndicator = (RelativeLayout) findViewById(R.id.hm_toolbar_renter_pass_indicator);
        moreIndicator = (RelativeLayout) findViewById(R.id.hm_toolbar_more_indicator);
        homeIndicatorTextView = (HmTextView) findViewById(R.id.hm_toolbar_home_indicator_text);
        searchIndicatorTextView = (HmTextView) findViewById(R.id.hm_toolbar_search_indicator_text);
        moreIndicatorTextView = (HmTextView) findViewById(R.id.hm_toolbar_more_indicator_text);
        renterPassIndicatorTextView = (HmTextView) findViewById(R.id.hm_toolbar_renter_pass_indicator_text);

        // All badges start empty and gone. Of the four, only the profile badge is refreshed later,
        // by displayProfileIndicators.
        homeIndicatorTextView.setText("");
        searchIndicatorTextView.setText("");
        moreIndicatorTextView.setText("");
        renterPassIndicatorTextView.setText("");

        homeIndicator.setVisibility(View.GONE);
        searchIndicator.setVisibility(View.GONE);
        renterPassIndicator.setVisibility(View.GONE);
        moreIndicator.setVisibility(View.GONE);

        // Needs the image and text views found above, so it must stay after them.
        setToolbarSelection();
    }

    @Override
    protected void onResume() {
        super.onResume();

        HmLog.d(TAG, "onResume", "zyxwv - HmToolbarActivity entered");

        // Skips the badge refresh while offline, without Play services, or during logout.
        // onNetworkAvailable covers the offline case once the network returns.
        if (mNetworkAvailable && mPlayServicesAvailable && !mLoggingOut) {
            initialize();
        }
    }

    @Override
    protected void onPause() {
        HmLog.d(TAG, "onPause", "zyxwv - HmToolbarActivity entered");
        super.onPause();
    }

    @Override
    protected void onStop() {
        HmLog.d(TAG, "onStop", "zyxwv - HmToolbarActivity entered");
        super.onStop();
    }

    @Override
    protected void onStart() {
        HmLog.d(TAG, "onStart", "zyxwv - HmToolbarActivity entered");
        super.onStart();
    }

    @Override
    public void onNetworkAvailable() {
        // Runs when the network comes back. Unlike onResume, it does not check Play services or
        // mLoggingOut.
        initialize();
    }

    private void initialize() {

        HmLog.d(TAG, "initialize", "y2222 - call refreshToolbarData");
        refreshToolbarData();
    }

    private void refreshToolbarData() {
            HmLog.d(TAG,"refreshToolbarData","y2222 - non-dash - calling DisplayToolbarRunnable");
            // runOnUiThread runs the runnable at once when already on the UI thread and posts it
            // otherwise. The runnable holds only a weak reference, so a queued refresh does not
            // keep a destroyed activity reachable.
            runOnUiThread(new DisplayToolbarRunnable(this));
    }

    // static class to display the toolbar indicators on a UI thread
    private static class DisplayToolbarRunnable implements Runnable {

        private WeakReference<HmToolbarActivity> wActivity;

        public DisplayToolbarRunnable(final HmToolbarActivity activity) {
            wActivity = new WeakReference<>(activity);
        }

        @Override
        public void run() {

            // If the activity was garbage-collected before the runnable ran, the refresh is
            // skipped without any error.
            if (wActivity != null) {
                HmToolbarActivity activity = wActivity.get();
                if (activity != null) {
                    HmLog.d(TAG, "DisplayToolbarRunnable", "y2222 - starting displayToolbarIndicators");
                    activity.displayToolbarIndicators();
                }
            }
        }
    }

    public void displayToolbarIndicators() {
        displayProfileIndicators();
    }

    public void displayProfileIndicators() {

        // Starts from zero each time so repeated refreshes do not accumulate. When no credit check
        // can be submitted, the count goes from 0 to 1 and the badge shows "1".
        profileIndicatorCount = 0;

        // With no user, the profile badge is left untouched, which is hidden right after onCreate.
        if (HmApplication.getUser_2() != null) {

            HmLog.d(TAG, "displayProfileIndicators", "y2222 - canSubmitCreditCheck: " + HmApplication.getUser_2().canSubmitCreditCheck());
            // flag the profile tab when no credit check can be submitted.

                if (!HmApplication.getUser_2().canSubmitCreditCheck()) {
                    HmLog.d(TAG, "displayProfileIndicators", "y2222 - setIndicatorValue for no credit check");
                    profileIndicatorCount = profileIndicatorCount + 1;
                    setIndicatorValue(Integer.toString(profileIndicatorCount),INDICATOR_TYPE_PROFILE);
                } else {
                    // An empty string makes setIndicatorValue hide the profile badge.
                    setIndicatorValue("", INDICATOR_TYPE_PROFILE);
                }
            }
    }

    /**
     * Sets the text of an indicator.
     * <p/>
     * <p>If you wish to no longer display an indicator, call with a null or empty
     * string.</p>
     */
    public void setIndicatorValue(String s, int indicatorType) {

        // Visibility follows the string: null or empty gives GONE and anything else gives VISIBLE,
        // while the text is set either way. Types other than 1, 2, 3 and 5 fall to the default and
        // change nothing.
        switch (indicatorType) {
            case INDICATOR_TYPE_HOME:   // home
                homeIndicator.setVisibility(Helper.isNullorEmpty(s) ? View.GONE : View.VISIBLE);
                homeIndicatorTextView.setText((s));
                break;
            case INDICATOR_TYPE_SEARCH:   // search
                searchIndicator.setVisibility(Helper.isNullorEmpty(s) ? View.GONE : View.VISIBLE);
                searchIndicatorTextView.setText((s));
                break;
            case INDICATOR_TYPE_PROFILE:   // profile
                renterPassIndicator.setVisibility(Helper.isNullorEmpty(s) ? View.GONE : View.VISIBLE);
                renterPassIndicatorTextView.setText((s));
                break;
            case INDICATOR_TYPE_MORE:   // more
                moreIndicator.setVisibility(Helper.isNullorEmpty(s) ? View.GONE : View.VISIBLE);
                moreIndicatorTextView.setText((s));
                break;
            default:  // do nothing.
                break;
        }
    }

    /**
     * Marks the toolbar tab of the current activity as selected.
     */
    private void setToolbarSelection() {
        // These names are compared with getClass().getSimpleName(), so they must match subclass
        // names exactly. A subclass whose name is not listed gets no tab highlight.
        final String _HmDashBoardActivity = "HmDashBoardActivity";
        final String _HmSearchListingsActivity = "HmSearchListingsActivity";
        final String _HmProfileActivity = "HmProfileActivity";
        final String _HmMoreActivity = "HmMoreActivity";
        final String _HmWebActivity = "HmWebViewActivity";
        final String _HmTourActivity = "HmTourActivity";
        final String _HmMessagesActivity = "HmMessagesActivity";
        final String _HmMapActivity = "HmMapActivity";
        final String _HmPropertyViewActivity = "HmPropertyViewActivity";
        final String _HmFloorPlanViewActivity = "HmFloorPlanViewActivity";
        final String _HmSettingsActivity = "HmSettingsActivity";

        // Local tab numbers, compared with the state manager's mLastToolbarTab. They differ from
        // the INDICATOR_TYPE constants for More: 4 here, 5 there.
        final int NO_TOOLBAR_TAB = -1;
        final int TOOLBAR_HOME_TAB = 1;
        final int TOOLBAR_SEARCH_TAB = 2;
        final int TOOLBAR_PROFILE_TAB = 3;
        final int TOOLBAR_MORE_TAB = 4;

        final int _VERY_BAD_SWITCH = -1;

        int toolbarTab = NO_TOOLBAR_TAB;

        String sClass = this.getClass().getSimpleName();

        HmLog.d(TAG, "setToolbarSelection", "ppppp - Class: " + sClass);

        // Every tab is cleared first so that at most one ends up selected.
        homeImageView.setSelected(false);
        searchImageView.setSelected(false);
        renterPassImageView.setSelected(false);
        moreImageView.setSelected(false);
        homeTextView.setSelected(false);
        searchTextView.setSelected(false);
        renterPassTextView.setSelected(false);
        moreTextView.setSelected(false);


        // non-toolbar activities show the last selected toolbar tab
        switch (sClass) {

            // Detail screens have no tab of their own, so they take the last saved tab by swapping
            // sClass to that tab's activity name. For example, HmMapActivity with mLastToolbarTab
            // 2 becomes "HmSearchListingsActivity", which the next switch turns into the search
            // tab.
            case _HmFloorPlanViewActivity:
            case _HmPropertyViewActivity:
            case _HmMapActivity:
            case _HmMessagesActivity:
            case _HmTourActivity:
            case _HmWebActivity:
            case _HmSettingsActivity:


                toolbarTab = getStateManager().mLastToolbarTab;

                // With no saved tab, sClass keeps the detail screen's own name, and the next
                // switch maps it to -1, leaving every tab unselected.
                if (toolbarTab != NO_TOOLBAR_TAB) {
                    sClass = null;

                    if (toolbarTab == TOOLBAR_HOME_TAB) {
                        sClass = _HmDashBoardActivity;
                    }

                    if (toolbarTab == TOOLBAR_SEARCH_TAB) {
                        sClass = _HmSearchListingsActivity;
                    }

                    if (toolbarTab == TOOLBAR_PROFILE_TAB) {
                        sClass = _HmProfileActivity;
                    }

                    if (toolbarTab == TOOLBAR_MORE_TAB) {
                        sClass = _HmMoreActivity;
                    }

                }

                break;
        }

        // Turns the (possibly swapped) class name into a tab number. Any name not listed maps to
        // -1, so nothing gets selected.
        switch (sClass) {

            case _HmDashBoardActivity:
                toolbarTab = TOOLBAR_HOME_TAB;
                break;

            case _HmSearchListingsActivity:
                toolbarTab = TOOLBAR_SEARCH_TAB;
                break;

            case _HmProfileActivity:
                toolbarTab = TOOLBAR_PROFILE_TAB;
                break;

            case _HmMoreActivity:
                toolbarTab = TOOLBAR_MORE_TAB;
                break;

            default:
                toolbarTab = _VERY_BAD_SWITCH;
                break;
        }


        switch (toolbarTab) {
            case TOOLBAR_HOME_TAB:
                homeImageView.setSelected(true);
                homeTextView.setSelected(true);
                break;
            case TOOLBAR_SEARCH_TAB:
                searchImageView.setSelected(true);
                searchTextView.setSelected(true);
                break;
            case TOOLBAR_PROFILE_TAB:
                renterPassImageView.setSelected(true);
                renterPassTextView.setSelected(true);
                break;
            case TOOLBAR_MORE_TAB:
                moreImageView.setSelected(true);
                moreTextView.setSelected(true);
                break;
            default:
                break;
        }
    }

    /**
     * On*() Methods
     */

    @Override
    protected void onDestroy() {
        HmLog.d(TAG, "onDestroy", "zyxwv - HmToolbarActivity entered");

        HmLog.d(TAG, "onDestroy", "class: " + getClass().getName());
        super.onDestroy();
        ((HmApplication) getApplication()).getHttpManager().cancelRequests(this);

        // Runs after pending HTTP requests for this activity are cancelled. It releases drawables
        // under the content frame, then requests a garbage collection.
        Helper.unbindDrawables(getContentView());
        Runtime.getRuntime().gc();
    }

    @Override
    public void setContentView(int layoutResID) {
        // Subclass layouts are inflated into the toolbar_container frame so the toolbar stays
        // around them. This depends on onCreate having set activity_toolbar first.
        FrameLayout baseContainer = (FrameLayout) findViewById(R.id.toolbar_container);
        getLayoutInflater().inflate(layoutResID, baseContainer);
    }

    @Override
    public void setContentView(View view) {
        FrameLayout baseContainer = (FrameLayout) findViewById(R.id.toolbar_container);
        // Adds the view to the same frame, alongside anything already in it.
        baseContainer.addView(view);
    }

    @Override
    public FrameLayout getContentView() {
        // Returns the inner frame rather than the whole window, so onDestroy unbinds only the
        // subclass content.
        return (FrameLayout) findViewById(R.id.toolbar_container);
    }

    @Override
    public void onClick(View v) {
        // When checkNetworkAndShowError returns true, no navigation happens and any processing
        // state is cleared.
        if (checkNetworkAndShowError()) {
            clearProcessing();
        } else {

            String sClass = this.getClass().getSimpleName();

            switch (v.getId()) {
                case R.id.hm_toolbar_home_layout:

                    // Tapping the current screen's own tab does nothing. Otherwise startProcessing
                    // and the state manager's popActivity run, and then the target starts with
                    // NEW_TASK and CLEAR_TASK, which removes every existing activity in the task.
                    if (!sClass.equals("HmDashBoardActivity")) {
                        Intent intent = HmDashBoardActivity.getIntent(this);
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                        startProcessing();
                        stateManager.popActivity();
                        startActivity(intent);
                    }

                    break;
                case R.id.hm_toolbar_search_layout:

                    if (!sClass.equals("HmSearchListingsActivity")) {
                        Intent intent = HmSearchListingsActivity.getIntent(this);
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                        startProcessing();
                        stateManager.popActivity();
                        startActivity(intent);
                    }

                    break;
                case R.id.hm_toolbar_renter_pass_layout:

                    if (!sClass.equals("HmProfileActivity")) {

                        Intent intent = HmProfileActivity.getIntent(this);
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                        startProcessing();
                        stateManager.popActivity();
                        startActivity(intent);
                    }

                    break;
                case R.id.hm_toolbar_more_layout:

                    if (!sClass.equals("HmMoreActivity")) {
                        Intent intent = HmMoreActivity.getIntent(this);
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                        startProcessing();
                        stateManager.popActivity();
                        startActivity(intent);
                    }

                    break;
                default:  // do nothing.
                    break;
            }
        }
    }

    /**
     * The toolbar and its shadow are shown or hidden together.
     */
    protected void showToolbar(boolean toolbarVisible) {
        toolbarLayout.setVisibility((toolbarVisible) ? View.VISIBLE : View.GONE);
        toolbarShadow.setVisibility((!toolbarVisible) ? View.GONE : View.VISIBLE);
    }

    protected void getTours() {
        // The request is tagged with TAG. The listener keeps only a weak reference, so a
        // garbage-collected activity is not updated when the result arrives.
        HmApplication.getInstance().getTourManager().getTours(
                HmApplication.getUserId_2(),
                new GetToursListener(this),
                TAG);
    }

    /**
     * Delivers the tour request's outcome back to the activity, if it still exists, and broadcasts
     * it on the default EventBus.
     */
    public static class GetToursListener implements HmHttpManager.Listener<HmTourSet> {
        private WeakReference<HmToolbarActivity> wActivity;

        GetToursListener(final HmToolbarActivity activity) {
            setData(activity);
        }

        private void setData(final HmToolbarActivity activity) {
            wActivity = new WeakReference<>(activity);
        }

        @Override
        public void onSuccess(HmTourSet result, String tag, int maxAge) {

            HmLog.d(TAG, "GetAppointmentsListener", "y2222 - Success - entered");

            HmToolbarActivity activity = wActivity.get();

            if (activity != null) {
                activity.clearProcessing();
                // mCurrentTourSet is stored before the events are posted, so subscribers that read
                // it on delivery see the new set.
                activity.mCurrentTourSet = result;
                EventBus.getDefault().post(new GenericEvent("AppointmentsLoaded"));
                HmLog.d(TAG, "dispatchToursInfo", "y2222 - dispatch HmToursLoadedEvent");
                String activityName = activity.getClass().getSimpleName();
                // Carries the loading activity's simple class name so subscribers can tell which
                // screen the tours were loaded for.
                EventBus.getDefault().post(new HmToursLoadedEvent(activityName));
            }
        }

        /**
         * A not-modified response leaves mCurrentTourSet and the processing state unchanged.
         */
        @Override
        public void onNotModified() {

        }

        @Override
        public void onFailure(HmException ex) {

            HmLog.d(TAG, "GetAppointmentsListener", "y2222 - Failure - entered");

            HmToolbarActivity activity = wActivity.get();

            if (activity != null) {
                activity.clearProcessing();
                // Records whether Helper judges the failure unrecoverable.
                activity.mUnrecoverableFailure = Helper.isUnrecoverable(ex);
            }

            // Posted even when the activity has been garbage-collected, unlike the two success
            // events.
            EventBus.getDefault().post(new GenericEvent("ToolbarAppointmentFailed"));
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Processing is cleared for every result, before the request code is checked.
        clearProcessing();

        switch (requestCode) {

            case (SETTINGS_LOGOUT_REQUEST_CODE): {
                if (resultCode == Activity.RESULT_OK) {
                    // Logout runs only for request 975 with RESULT_OK and a true LOGGING_OUT_KEY
                    // extra. A missing extra counts as false.
                    if (data != null && data.getBooleanExtra(LOGGING_OUT_KEY, false)) {

                        UiHelper.clearLogin(this);
                    }
                }
                break;
            }
            default:
                // nothing to do.
                break;
        }
    }

    @Override
    @Subscribe
    public void onEvent(final GenericEvent event) {
        // The base class handles the event first, and this class then reacts only to
        // "UpdateToursIndicator".
        super.onEvent(event);
        HmLog.d(TAG, "onEvent", "y2222 - entered - signalText = "+event.signalText);

        switch (event.signalText) {

            case "UpdateToursIndicator":
                // invalidate the likes cache before refreshing the indicators
                HmLog.d(TAG, "onEvent", "y2222 - UpdateToursIndicator");
                HmApplication.getInstance().getLikesManager().invalidateCache();
                // Only reschedules the profile badge update; tours are not reloaded here.
                refreshToolbarData();
                break;

            default:  // do nothing.
                break;
        }
    }
}

/*
 * Runs a three-page onboarding flow (market choice, a core page with pre-approval and approval
 * sub-steps, and a completion page) in a pager whose swiping is turned off, so the code moves
 * between pages with setCurrentItem. On resume it takes onboarding data from HmOnboardingManager's
 * cache, or fetches it through LoadOnboardingListener, and navigateToStep maps the stored step
 * string to a page; each page selection writes the matching step string back to the manager.
 * Fragments report progress through EventBus events (HmChangePageEvent, GenericEvent), which post
 * user updates through UpdateUserListener; on success that listener chains into
 * CurrentUserListener, which either advances the core fragment or overlays the processing fragment
 * on base_container. The fragment fields set by the adapter, mCoreStep and the processing and
 * interrupt flags form shared state that back handling and both listeners read.
 */
package com.ixvero.android.ui.onboarding;

import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.support.v13.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;

import com.ixvero.android.HmApplication;
import com.ixvero.android.R;
import com.ixvero.android.events.GenericEvent;
import com.ixvero.android.lib.error.HmException;
import com.ixvero.android.lib.error.HmLog;
import com.ixvero.android.lib.tracker.HmAppSee;
import com.ixvero.android.lib.tracker.HmAppsFlyer;
import com.ixvero.android.lib.tracker.HmTrackAs;
import com.ixvero.android.managers.config.HmConfig;
import com.ixvero.android.managers.core.HmAddress;
import com.ixvero.android.managers.core.HmNull;
import com.ixvero.android.managers.core.HmSimpleDate;
import com.ixvero.android.managers.http.HmHttpManager;
import com.ixvero.android.managers.login.HmScoreError;
import com.ixvero.android.managers.login.HmSelf;
import com.ixvero.android.managers.login.HmUser;
import com.ixvero.android.managers.login.HmUserManager;
import com.ixvero.android.managers.onboarding.HmChangePageEvent;
import com.ixvero.android.managers.onboarding.HmOnboarding;
import com.ixvero.android.managers.onboarding.HmOnboardingManager;
import com.ixvero.android.ui.HmBackHandlerInterface;
import com.ixvero.android.ui.HmBaseActivity;
import com.ixvero.android.ui.HmBaseFragment;
import com.ixvero.android.ui.common.fragments.HmApprovalProcessingFragment;
import com.ixvero.android.ui.common.interfaces.HmApprovalActivityInterface;
import com.ixvero.android.ui.common.interfaces.INetworkRestoredListener;
import com.ixvero.android.ui.listings.HmSearchListingsActivity;
import com.ixvero.android.ui.util.ManagedViewPager;
import com.ixvero.android.ui.util.dialog.HmAlertDialog;
import com.ixvero.android.ui.util.dialog.HmStandardAlertDialog;

import java.lang.ref.WeakReference;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

public class HmOnboardingActivity extends HmBaseActivity implements View.OnClickListener, HmBackHandlerInterface, HmApprovalActivityInterface,INetworkRestoredListener {

    private String mId;
    private static String TAG = HmOnboardingActivity.class.getSimpleName();
    /**
     * Matches OnboardingPagerAdapter.getCount(): pager positions 0 to 2 are MARKET_PAGE, CORE_PAGE
     * and COMPLETION_PAGE.
     */
    private static final int PAGE_COUNT = 3;
    /**
     * PREAPPROVAL_PAGE and APPROVAL_PAGE are sub-steps inside the core fragment and step codes in
     * HmChangePageEvent and the listeners, not pager positions. Because APPROVAL_PAGE equals
     * CORE_PAGE (both 1), setCurrentItem(APPROVAL_PAGE) lands on the core page.
     */
    public static final int PREAPPROVAL_PAGE = 0;
    public static final int APPROVAL_PAGE = 1;
    public static final int PICK_CONTACT = 55;
    private static final int COMPLETION_PAGE = 2;
    ManagedViewPager                          mViewPager;
    private HmOnboarding                      mOnboardingData;
    /**
     * Read from the application singleton when the activity instance is built;
     * LoadOnboardingListener later stores fetched data into this same manager.
     */
    private HmOnboardingManager               mOnboardingManager = HmApplication.getInstance().getOnboardingManager();
    private final String                      SUB_CATEGORY_INCOME = "ONBOARDING_INCOME";
    /**
     * Used both as the fragment tag and as the back stack entry name, so clearProcessingFragment
     * can pop the processing overlay by name.
     */
    private static final String               PROCESSING_TAG = "PROCESSING_TAG";
    private static final int                  MARKET_PAGE     = 0;
    private static final int                  CORE_PAGE       = 1;
    /**
     * These three references are assigned only inside OnboardingPagerAdapter.getItem, so each
     * stays null until the pager creates that page; every use below checks for null first.
     */
    private HmOnboardingMarketFragment        mMarketFragment;
    private HmOnboardingCoreInfoFragment      mCoreInfoFragment;
    private HmOnboardingCompletionFragment    mCompletionFragment;
    /**
     * Set through setApprovalCompleted and handed to the completion fragment's togglePanels when
     * processing ends with "Continue".
     */
    public  boolean                           mApprovalCompleted = false;
    /**
     * Set when the core page is selected before its fragment exists; getItem then applies
     * mCoreStep to the new fragment and resets this flag.
     */
    private boolean                           mDeferredCorePageSet;
    /**
     * Core sub-step, PREAPPROVAL_PAGE (0) or APPROVAL_PAGE (1); written by getOnboardingPosition
     * and read when the core page is selected, both to set the fragment's page and to pick the
     * step string that is reported.
     */
    private int                               mCoreStep;
    private WeakReference<HmBaseFragment>     selectedFragment;
    private HmApprovalProcessingFragment      mProcessingFragment;
    /**
     * True from the commit in showProcessingFragment until clearProcessingFragment; while true,
     * back press asks for confirmation instead of navigating.
     */
    private boolean                           mShowingProcessing;
    /**
     * True while the exit-confirmation dialog from onBackPressed is up; mInterruptDialog holds
     * that dialog so it can be dismissed.
     */
    private boolean                           mShowingInterrupt;
    private HmAlertDialog                     mInterruptDialog;
    /**
     * Set in onPause and cleared in onResume; showProcessingFragment does nothing while it is
     * true, because a fragment transaction committed after state is saved throws
     * IllegalStateException.
     */
    private boolean                           mPaused;
    /**
     * When non-null, back press goes to this dialog and the field is reset to null.
     */
    private HmStandardAlertDialog             activeDialog = null;

    @Override
    public void setApprovalCompleted(boolean complete) {
        mApprovalCompleted = complete;
    }

    @Override
    public boolean getApprovalCompleted() {
        return mApprovalCompleted;
    }

    /**
     * Starts the activity with no extras; everything it shows comes from the store manager and the
     * onboarding manager.
     */
    public static void startActivity(Context context) {
        Intent intent = new Intent(context, HmOnboardingActivity.class);
        context.startActivity(intent);
    }

    /**
     * Builds the same explicit intent for callers that start it themselves, resolving the package
     * through the application context.
     */
    public static Intent getIntent(Context context) {
        return new Intent(context.getApplicationContext(), HmOnboardingActivity.class);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        HmLog.d(TAG, "onCreate", "j1234 - entering");
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_onboarding);
        // Both prefix fields on the shared renter status manager are set to "ONBOARDING" on every
        // create.
        HmApplication.getInstance().getRenterStatusManager().sub_prefix = "ONBOARDING";
        HmApplication.getInstance().getRenterStatusManager().prefix = "ONBOARDING";

        // Registers for onNetworkAvailable callbacks from the base activity.
        addRestoreNetworkListener(this);
        // The adapter keeps only a weak reference to this activity and stores each fragment it
        // builds in this activity's fields.
        OnboardingPagerAdapter mOnboardingPagerAdapter =
                new OnboardingPagerAdapter(this, getFragmentManager());
        mViewPager = (ManagedViewPager) findViewById(R.id.hm_onboarding_pager);
        mViewPager.setAdapter(mOnboardingPagerAdapter);
        // Assumes a current user is present in the store manager; onResume reads the id again.
        this.mId = HmApplication.getInstance().getStoreManager().getCurrentUser().getUser().getId().toString();

        //turn off paging - use the current step and back/forward navigation from the step to navigate (no swipes)
        mViewPager.setPagingEnabled(false);
        // With swipes turned off, only setCurrentItem calls from this class change the page, and
        // this listener reports each new page as an onboarding step.
        mViewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {

            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            @Override
            public void onPageSelected(int position) {
                HmLog.d(TAG, "onPageSelected", "iiiii - position = " + position);
                switch (position) {
                    case MARKET_PAGE:
                        HmLog.d(TAG, "onPageSelected", "iiiii - market fragment");
                        if (mMarketFragment != null) {
                            mMarketFragment.initialize();
                        }
                        mOnboardingManager.updateOnboardingStep(mId, "market");
                        break;
                    case CORE_PAGE:
                        HmLog.d(TAG, "onPageSelected", "iiiii - mCoreInfoFragment");
                        if (mCoreInfoFragment != null) {
                            // If the core fragment already exists it shows the saved sub-step now;
                            // otherwise the flag makes the adapter apply mCoreStep once getItem
                            // creates the fragment.
                            mCoreInfoFragment.setCurrentPage(mCoreStep);
                        } else {
                            mDeferredCorePageSet = true;
                        }
                        // Example: after navigateToStep handled "approval", mCoreStep is 1, so the
                        // step reported here is "approval".
                        mOnboardingManager.updateOnboardingStep(mId, (mCoreStep == 0) ? "preapproval" : "approval");
                        break;
                    case COMPLETION_PAGE:
                        HmLog.d(TAG, "onPageSelected", "iiiii - updateOnboardingStep - congrats");
                        mOnboardingManager.updateOnboardingStep(mId, "congrats");
                        break;

                }
            }

            @Override
            public void onPageScrollStateChanged(int state) {
            }
        });
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        HmLog.d(TAG, "onConfigurationChanged", "j1234 - entering");
    }

    @Override
    public void onNetworkAvailable() {
        // Runs the same initialize hook that onResume runs when network and Play services are
        // available.
        initialize();
    }
    private void initialize() {
    }

    @Override
    protected void onResume() {
        super.onResume();
        mPaused = false;
        HmLog.d(TAG, "onResume", "j1234 - entering");
        // Read again on each resume so the lookup below uses the user who is signed in now.
        mId = getStoreManager().getCurrentUser().getUser().getId().toString();
        // Either navigates at once from cached data or starts a fetch whose listener navigates
        // later.
        getOnboardingData();
        // Both flags come from HmBaseActivity.
        if(mNetworkAvailable && mPlayServicesAvailable) {
            initialize();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Blocks showProcessingFragment until the next onResume.
        mPaused = true;
    }

    @Override
    public void onClick(View v) {
    }

    /**
     * Process next request
     */
    public void processNextRequest() {
        // Moves forward one pager page only from the market page. Example: page 0 becomes 1 and
        // setCurrentItem(1) is called; on page 1 the same index is set again, so the core fragment
        // handles its own sub-steps; on page 2 nothing is set.
        int page = mViewPager.getCurrentItem();
        if (page < 2) {
            HmLog.d(TAG, "processNextRequest", "iiiii - setCurrentItem - page: " + page);
            // From the market page move on to the core page
            if (page == MARKET_PAGE) {
                page++;
            }
            mViewPager.setCurrentItem(page);
        }
        HmLog.d(TAG, "processNextRequest", "getCurrentItem() = " + mViewPager.getCurrentItem());
    }

    /**
     * Maps a stored step string to a pager position and, for the two core steps, also sets
     * mCoreStep as a side effect. Example: "preapproval" gives mCoreStep 0 and position 1,
     * "congrats" gives 2 with mCoreStep left as it was, and "market" or any unknown string gives
     * 0. A null step throws NullPointerException, since a Java switch on a null String does.
     */
    private int getOnboardingPosition(String step) {
        int position = 0;
        switch (step) {
            case "preapproval":
                mCoreStep = PREAPPROVAL_PAGE;
                position = 1;
                break;
            case "approval":
                mCoreStep = APPROVAL_PAGE;
                position = 1;
                break;
            case "congrats":
                position = 2;
                break;
            case "market":
            default:
                break;
        }
        return position;
    }

    /**
     * @return If a fragment was cleared
     */
    private boolean clearProcessingFragment() {
        // Dismisses any open exit-confirmation dialog first, then pops the back stack through the
        // PROCESSING_TAG entry inclusive, undoing the replace on base_container. It returns true
        // only when mShowingProcessing was set; otherwise it changes nothing.
        boolean                   clearStatus = false;

        if(mShowingProcessing) {
            if(mShowingInterrupt) {
                if(mInterruptDialog != null) {
                    // dismissAllowingStateLoss lets the dialog close even after the activity state
                    // has been saved.
                    mInterruptDialog.dismissAllowingStateLoss();
                }
                mShowingInterrupt = false;
            }
            getFragmentManager().popBackStack(PROCESSING_TAG,
                    FragmentManager.POP_BACK_STACK_INCLUSIVE);
            mShowingProcessing = false;
            mProcessingFragment = null;
            clearStatus         = true;
        }
        return clearStatus;
    }

    @Override
    public void onBackPressed() {
        // The checks run in a fixed order: processing overlay first, then an active dialog, then a
        // leftover processing fragment, and only then back navigation for the current pager page.
        int page = mViewPager.getCurrentItem();

        // While processing runs, back does not pop the overlay; it opens a confirmation dialog
        // whose positive "no" button only clears mShowingInterrupt and whose negative "yes" button
        // finishes the activity.
        if(mShowingProcessing) {
            mShowingInterrupt = true;
            mInterruptDialog = HmAlertDialog
                    .newInstance(getString(R.string.hm_pre_approval_processing),
                            getString(R.string.hm_preapproval_processing_exit_message))
                    .setPositiveText(getString(R.string.hm_no))
                    .setPositiveClick(new HmAlertDialog.OnDialogClick() {
                        @Override
                        public void onClick() {
                            mShowingInterrupt = false;
                        }
                    })
                    .setNegativeText(getString(R.string.hm_yes))
                    .setNegativeClick(new HmAlertDialog.OnDialogClick() {
                        @Override
                        public void onClick() {
                            finish();
                        }
                    }).show(this);
        }
        else if(activeDialog != null) {
            activeDialog.onBackPressed();
            activeDialog = null;
        }
        else {
            if(clearProcessingFragment()) {
                if(mCoreInfoFragment != null) {
                    HmLog.d(TAG, "onBackPressed",
                            "hhhhh - clearProcessingFragment: true - set current page APPROVAL_PAGE");
                    mCoreStep = APPROVAL_PAGE;
                }
                mViewPager.setCurrentItem(APPROVAL_PAGE);
            }
            else {

                // The market and core fragments get first chance to consume back through their own
                // onBackPressed; the completion page and any other position fall back to the
                // default activity behavior.
                switch (page) {
                    case MARKET_PAGE:
                        if (!(mMarketFragment != null && mMarketFragment.onBackPressed())) {
                            super.onBackPressed();
                        }
                        break;
                    case CORE_PAGE:
                        if (!(mCoreInfoFragment != null && mCoreInfoFragment.onBackPressed())) {
                            if (mViewPager != null) {
                                // Example: on the core page (1), back not used by the fragment
                                // moves the pager to the market page (0).
                                mViewPager.setCurrentItem(mViewPager.getCurrentItem() - 1);
                            }
                        }
                        break;
                    default:
                        super.onBackPressed();
                        break;
                }
            }
        }
    }

    private void getOnboardingData() {
        // A cached entry for mId skips the network; a miss shows the progress indicator, which
        // LoadOnboardingListener hides before it navigates.
        mOnboardingData = mOnboardingManager.getOnboardingData(mId);
        if (mOnboardingData == null) {
            showActivityProgress(true);
            HmLog.d(TAG, "getOnboardingData", "calling getOnboardingManager().getOnboarding");
            mOnboardingManager.getOnboarding(mId, new LoadOnboardingListener(this));
        } else {
            navigateToStep();
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * navigateToStep
     */
    private void navigateToStep() {
        // Requires mOnboardingData to be set. Example: step "approval" sets mCoreStep to 1 and the
        // pager to 1; the page listener then passes mCoreStep to the core fragment or defers it to
        // the adapter.
        HmLog.d(TAG, "navigateToStep", "iiiii - mOnboardingData.getStep(): " + mOnboardingData.getStep());
        int page = getOnboardingPosition(mOnboardingData.getStep());
        HmLog.d(TAG, "navigateToStep", "iiiii - setCurrentItem - page: " + page);
        mViewPager.setCurrentItem(page);
    }

    /**
     * Posts the selected default market for the user.
     *
     * @param marketData The selected market
     */
    private void postMarketData(String marketData) {
        HmLog.d(TAG, "postMarketData", "Entered");
        HmUser user = new HmUser();
        user.setDefault_market(marketData);
        // Passes skip as true and step -1, so neither listener runs its pre-approval or approval
        // branch; the update only refreshes the current user and clears the processing indicator.
        postOnboardingData(user, true, -1);
    }

    /**
     * Posts the income and moving date entered on the pre-approval step.
     *
     * @param income The income
     * @param movingDate The moving date text, may be null
     * @param hasRoommates Whether the user has roommates
     * @param isFirstTime Whether the user is renting for the first time
     */
    private void postPreApprovalData(Long income, String movingDate, Boolean hasRoommates, Boolean isFirstTime) {
        HmLog.d(TAG, "postPreApprovalData", "nnnnn - postPreApprovalData - entered ");
        HmUser user = new HmUser();
        user.setIncome(income);
        // The move-in text is left unset when none was entered.
        if(movingDate != null) {
            user.setMove_in_text(movingDate);
        }
        HmLog.d(TAG, "postPreApprovalData", "nnnnn - postOnboardingData - calling");
        HmAppSee.addEvent(new HmTrackAs.HmTrackBuilder("PREAPPROVAL_INCOME_FINISHED").build());
        // With step PREAPPROVAL_PAGE, UpdateUserListener records the income tracking events on
        // success, and CurrentUserListener then advances the core fragment or jumps to the
        // completion page.
        postOnboardingData(user, false, PREAPPROVAL_PAGE);
    }

    /**
     * The address being set sends this update through updateUserAddress in postOnboardingData; the
     * skip flag passes through to the listeners and decides background processing later.
     */
    private void postApprovalData(String ssn, HmSimpleDate dob, HmAddress address, boolean skip) {
        HmUser user = new HmUser();
        user.setSsn(ssn);
        user.setBirthdate(dob);
        user.setCurrent_address(address);
        postOnboardingData(user, skip, APPROVAL_PAGE);
    }

    private void postOnboardingData(HmUser user, boolean skip, int step) {
        HmLog.d(TAG, "onEvent", "nnnnn - postOnboardingData - entered ");
        // A null user is ignored, so no processing indicator is shown and no request is sent.
        if (user != null) {
            // The indicator shown here is cleared by the listeners through clearProcessing on both
            // success and failure.
            setProcessing(true, getResources().getString(R.string.hm_updating_onboarding_data));
            HmLog.d(TAG, "postOnboardingData", "calling postOnboardingData");
            boolean isMonthly = false;
            // The monthly/annual choice is read now and carried in the listener, because the
            // tracking event fires only after the response.
            if (mCoreInfoFragment != null) {
                isMonthly = mCoreInfoFragment.isMonthly();
            }
            // Users with no current address go through updateUser; the others go through
            // updateUserAddress with the address passed separately.
            if (user.getCurrent_address() == null) {
                getHmApplication().getUserManager()
                        .updateUser(user, new UpdateUserListener(this, skip, step, user, isMonthly));
            }
            else {
                getHmApplication().getUserManager()
                        .updateUserAddress(user, user.getCurrent_address(),
                                new UpdateUserListener(this, skip, step, user, isMonthly));
            }
        }
    }

    private void showProcessingFragment(boolean processBackground) {
        if(!mPaused) {
            boolean     complete;
            FragmentManager   fragManager;
            FragmentTransaction fragTransaction;

            // complete is true only when the core fragment exists, reports approval complete, and
            // processBackground is true. Example: a skipped approval passes false, so complete is
            // false whatever the fragment reports.
            complete = mCoreInfoFragment != null &&
                    mCoreInfoFragment.isApprovalComplete() && processBackground;
            mProcessingFragment = HmApprovalProcessingFragment.newInstance(complete, true, null,
                    "ONBOARDING", true);
            fragManager = getFragmentManager();

            fragTransaction = fragManager.beginTransaction();

            HmLog.d(TAG, "showProcessingFragment", "iiiii - complete = " + complete);

            // replace plus addToBackStack under PROCESSING_TAG is what lets
            // clearProcessingFragment and the back stack undo this overlay by name.
            fragTransaction.replace(R.id.base_container,
                    mProcessingFragment, PROCESSING_TAG);
            fragTransaction.addToBackStack(PROCESSING_TAG);
            fragTransaction.commit();
            if(mCoreInfoFragment != null) {
                // The core fragment's own indicators are cleared because the overlay now shows
                // progress.
                mCoreInfoFragment.clearProcessingIndicators();
            }
            // Set only when the transaction was committed; while paused the method does nothing
            // and the flag keeps its previous value.
            mShowingProcessing = true;
            HmLog.d(TAG, "showProcessingFragment", "iiiii - Fragment exists - HmOnboardingProcessingFragment - complete: " + complete);
            HmLog.d(TAG, "showProcessingFragment", "iiiii - Calling setApprovalComplete");
            HmLog.d(TAG, "showProcessingFragment", "iiiii - Calling beginProcessing");
        }
    }

    /**
     * HmChangePageEvent
     */
    @Subscribe
    public void onEvent(HmChangePageEvent event) {
        HmLog.d(TAG, "onEvent", "nnnnn - HmChangePageEvent - entering");

        // An approval-step event first asks processNextRequest to move forward; from the market
        // page that lands on the core page before the update branch below runs.
        if (event.step == APPROVAL_PAGE) {
            HmLog.d(TAG, "onEvent", "nnnnn - HmChangePageEvent - approval page");
            processNextRequest();
        }

        if (event.update) {
            HmUserExtended incomeInfo;
            HmLog.d(TAG, "onEvent", "nnnnn - HmChangePageEvent - update flag set");
            // For the pre-approval step, changed income is posted and the listeners advance the
            // page later; unchanged income advances at once without a request.
            if (event.step == PREAPPROVAL_PAGE) {
                HmLog.d(TAG, "onEvent", "nnnnn - HmChangePageEvent - preApproval step");
                if (mCoreInfoFragment == null) {
                    return;
                }

                if (mCoreInfoFragment.isIncomeModified()) {
                    HmLog.d(TAG, "onEvent", "nnnnn - HmChangePageEvent - isIncomeModified = true");
                    incomeInfo = mCoreInfoFragment.getIncomeUserInfo();
                    HmLog.d(TAG, "onEvent", "nnnnn - HmChangePageEvent - got mCoreInfoFragment.getIncomeUserInfo() ");
                    if (incomeInfo.isMonthly()) {
                        HmLog.d(TAG, "onEvent", "nnnnn - HmChangePageEvent - isMonthly true - set income ");
                        incomeInfo.setIncome(incomeInfo.getAnnualizedIncome());
                    }
                    HmLog.d(TAG, "onEvent", "nnnnn - HmChangePageEvent - postPreApprovalData ");
                    HmLog.d(TAG, "onEvent", "nnnnn - HmChangePageEvent - postPreApprovalData ");
                    // The posted values come from event.user, and the chosen income type is stored
                    // for the current user id.
                    postPreApprovalData(event.user.getIncome(),
                            event.user.getMove_in_text(), event.user.hasRoommates(),
                            event.user.getIs_first_time_renting());

                    HmLog.d(TAG, "onEvent", "nnnnn - HmChangePageEvent - posting income type to store manager ");
                    HmApplication.getInstance().getStoreManager().mIncomeType
                            .setData(event.incomeType, HmApplication.getUserId_2());
                }
                else {
                    HmLog.d(TAG, "onEvent", "nnnnn - HmChangePageEvent - incrementing page ");
                    // When the credit bureau is unavailable, the approval sub-step is skipped and
                    // the pager goes straight to the completion page.
                    if(!isBureauAvailable()) {
                        mViewPager.setCurrentItem(2);
                    }
                    else {
                        mCoreInfoFragment.incrementPage();
                    }
                }
            }
            if (event.step == APPROVAL_PAGE) {
                if(event.skip) {
                    // greenrobot EventBus delivers a plain @Subscribe on the posting thread, so
                    // the fragment transaction is moved to the UI thread here.
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // A skipped approval shows the processing fragment directly with
                            // processBackground false, without posting any user data.
                            showProcessingFragment(false);
                        }
                    });
                }
                else {
                    postApprovalData(event.user.getSsn(), event.user.getBirthdate(),
                            event.user.getCurrent_address(),
                            event.skip);
                }
            }
        }
    }

    private boolean isBureauAvailable() {
        HmConfig config = HmApplication.getConfig();
        // Returns false when there is no config or the environment reports the credit bureau as
        // unavailable; it assumes getEnvironment() returns non-null when config exists.
        if(config == null || config.getEnvironment().isCreditBureauAvailable() == false) {
            return false;
        }
        return true;
    }

    /**
     * GenericEvent
     */
    @Override
    @Subscribe
    public void onEvent(GenericEvent event) {
        // The base activity handles the event first; the switch then acts on the signals this flow
        // knows and ignores any others.
        super.onEvent(event);
        HmLog.d(TAG, "onEvent", "GenericEvent - event.signalText = " + event.signalText);
        switch (event.signalText) {
            case "SelectedMarket":
                // The market update is sent and the pager advances at once, without waiting for
                // the server response.
                postMarketData(event.messageText);
                processNextRequest();
                break;
            case "WelcomeComplete":
                processNextRequest();
                break;
            case "ShowListings":
                // Shows a loading indicator, opens the listings screen with a fade, and finishes
                // onboarding so back does not return here.
                setProcessing(true, HmApplication.getInstance().getResources()
                        .getString(R.string.hm_loading_data));
                startActivity(HmSearchListingsActivity.getIntent(HmOnboardingActivity.this));
                overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
                finish();
                break;

            case "ClearInterrupt":
                // Closes only the exit-confirmation dialog; the processing overlay stays.
                if(mShowingInterrupt) {
                    if(mInterruptDialog != null) {
                        mInterruptDialog.dismissAllowingStateLoss();
                    }
                    mShowingInterrupt = false;
                }
                break;

            case "ClearProcessingFragment":
                // If we gave an error, the messageText will be "Error" and there will be an
                // HmUser object we should get error info from to show it in the fragment
                if(event.messageText != null &&
                        (event.messageText.equals("Error") || event.messageText.equals("Back"))) {
                    // Both "Error" and "Back" return the pager to the core page and reset both
                    // error panels before any recoverable errors are applied.
                    mViewPager.setCurrentItem(APPROVAL_PAGE);
                    HmUser errorUser = (HmUser)event.object;
                    if(mCoreInfoFragment != null) {
                        mCoreInfoFragment.setSsnErrorInfo(false, null);
                        mCoreInfoFragment.setAddressErrorInfo(false, null);
                    }
                    if(errorUser != null) {
                        // A null error flag on the user counts as no error.
                        Boolean    hasError =(errorUser.getCredit_report_has_error() != null &&
                                errorUser.getCredit_report_has_error());

                        // If there is an unrecoverable error we won't eliminate any existing panel
                        if(hasError && errorUser.isCreditCheckUnrecoverable() == false) {
                            List<HmScoreError> errors = errorUser.getCredit_report_errors();
                            if(errors != null && errors.size() != 0) {
                                // Each recoverable error of type "ssn" or "address" shows its
                                // description in the matching panel; other types are ignored, and
                                // a later error of the same type overwrites an earlier one.
                                for (HmScoreError error : errors) {
                                    // If the error is recoverable, we'll translate it into a message
                                    // that we'll display in the ssn or address panel so that the
                                    // user can make any necessary changes.
                                    if (error.getRecoverable()) {
                                        if(mCoreInfoFragment != null) {
                                            switch (error.getError_type()) {
                                                case "ssn":
                                                    mCoreInfoFragment.setSsnErrorInfo(true,
                                                            error.getDescription());
                                                    break;
                                                case "address":
                                                    mCoreInfoFragment.setAddressErrorInfo(true,
                                                            error.getDescription());
                                                    break;
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                }

                // "Continue" moves to the completion page and lets the completion fragment pick
                // its panels from mApprovalCompleted.
                if ("Continue".equals(event.messageText)) {
                    mViewPager.setCurrentItem(COMPLETION_PAGE);
                    if(mCompletionFragment != null) {
                        mCompletionFragment.togglePanels(mApprovalCompleted);
                    }
                }
                // Runs for every messageText, including null, so the overlay is removed whether
                // processing ended in an error, a back, or a continue.
                clearProcessingFragment();
                break;
        }
    }

    @Override
    public void setSelectedFragment(HmBaseFragment backHandledFragment) {
        // Held weakly so this activity does not keep a detached fragment in memory.
        this.selectedFragment = new WeakReference<HmBaseFragment>(backHandledFragment);
    }

    @Override
    public HmBaseFragment getSelectedFragment() {
        // Returns null once the referenced fragment has been garbage collected.
        return selectedFragment.get();
    }

    /**
     * OnboardingPagerAdapter
     */
    public static class OnboardingPagerAdapter extends FragmentPagerAdapter {
        // Weak reference to the activity to avoid a reference leak
        private final WeakReference<HmOnboardingActivity> mActivity;

        /*
         * Create a new OnboardingPagerAdapter associated with the specified activity
        **/
        OnboardingPagerAdapter(HmOnboardingActivity activity, FragmentManager fragmentManager) {
            super(fragmentManager);
            this.mActivity = new WeakReference<HmOnboardingActivity>(activity);
        }

        @Override
        public Fragment getItem(int position) {
            HmLog.d(TAG, "getItem", "entering");
            Fragment fragment = null;
            HmOnboardingActivity activity = mActivity.get();
            // With the activity gone, null is returned and no field is assigned.
            if (activity == null) return fragment;

            switch (position) {
                case MARKET_PAGE:
                    activity.mMarketFragment = HmOnboardingMarketFragment.newInstance();
                    fragment = activity.mMarketFragment;
                    break;
                case CORE_PAGE:
                    activity.mCoreInfoFragment = HmOnboardingCoreInfoFragment.newInstance();
                    //this is needed to work around an issue where viewpager defers creation of a destination fragment
                    //and the current item hasn't been moved yet--fortunately it can be moved after the fragment is created
                    if (activity.mDeferredCorePageSet) {
                        activity.mCoreInfoFragment.setCurrentPage(activity.mCoreStep);
                        activity.mDeferredCorePageSet = false;
                    }
                    fragment = activity.mCoreInfoFragment;
                    break;
                case COMPLETION_PAGE:
                    activity.mCompletionFragment = HmOnboardingCompletionFragment.newInstance();
                    fragment = activity.mCompletionFragment;
                    break;
                default:
                    // Positions outside 0 to 2 also build a market fragment.
                    activity.mMarketFragment = HmOnboardingMarketFragment.newInstance();
                    fragment = activity.mMarketFragment;
                    break;
            }
            return fragment;
        }

        @Override
        public int getCount() {
            // Fixed at three pages.
            return PAGE_COUNT;
        }
    }

    /**
     * UpdateUserListener
     */
    public static class UpdateUserListener extends GenericNullReturnListener<HmOnboardingActivity> {
        private boolean                skip;
        private int                    step;
        private final HmUser user;
        private boolean                monthly;

        UpdateUserListener(HmOnboardingActivity context, boolean skip, int step, HmUser user, boolean monthly) {
            super(context);
            this.skip = skip;
            this.step = step;
            this.user = user;
            this.monthly = monthly;
        }

        @Override
        public void onSuccess(HmNull hmNull, String key, int validTime) {
            final HmOnboardingActivity    context = wContext.get();

            if (context != null) {
                HmLog.d(TAG, "UpdateUserListener", "onSuccess");
                // On success the current user is fetched again, and CurrentUserListener decides
                // the navigation from the same skip and step values.
                context.getHmApplication().getUserManager()
                        .getCurrentUser(new CurrentUserListener(context, skip, step, this), HmOnboardingActivity.TAG);
                // Pre-approval updates record income and move-date events only for fields that
                // were posted, plus one income-period event.
                if(step == PREAPPROVAL_PAGE) {
                    if(user.getIncome() != null) {
                        HmAppSee.addEvent(new HmTrackAs.HmTrackBuilder("INCOME_ADDED", "ONBOARDING",
                                "PREAPPROVAL").build());
                    }
                    if(user.getMove_in_text() != null) {
                        HmAppSee.addEvent(new HmTrackAs.HmTrackBuilder("MOVEDATE_ADDED", "ONBOARDING",
                                "PREAPPROVAL").build());
                    }
                    HmAppSee.addEvent(new HmTrackAs.HmTrackBuilder(monthly ?
                            "INCOME_MONTHLY" : "INCOME_ANNUAL", "ONBOARDING", "PREAPPROVAL").build());
                    boolean postedIncome;

                    Boolean storeObj = HmApplication.getInstance().getStoreManager().mPostedAppsFlyerIncome
                            .getData(HmApplication.getUserId_2());
                    // A missing stored flag counts as not posted, so the "Income" event is sent at
                    // most once per stored user id, after which the flag is set to true.
                    postedIncome = (storeObj != null && storeObj) ? true : false;
                    if(!postedIncome) {
                        HmAppsFlyer.trackEvent("Income");
                        HmApplication.getInstance().getStoreManager().mPostedAppsFlyerIncome
                                .setData(new Boolean(true), HmApplication.getUserId_2());
                    }
                }
                // Clears the indicator set in postOnboardingData; CurrentUserListener clears it
                // again when the refresh returns.
                context.clearProcessing();
            }
        }

        @Override
        public void onNotModified() {
            super.onNotModified();
        }

        @Override
        public void onFailure(HmException ex) {
            // The parent listener handles the failure first.
            super.onFailure(ex);

            HmLog.d(TAG, "UpdateUserListener", "onFailure");
            HmOnboardingActivity context = wContext.get();
            if (context != null) {
                context.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // A message starting with "Ssn has already" posts a ClearSsn event on the
                        // UI thread so the entered SSN can be cleared.
                        if(ex != null && ex.getMessage() != null && ex.getMessage().startsWith("Ssn has already")) {
                            EventBus.getDefault().post(new GenericEvent("ClearSsn"));
                        }
                    }
                });
                HmLog.d(TAG, "UpdateUserListener", "onFailure - has context");
                if(step == PREAPPROVAL_PAGE) {
                    HmAppSee.addEvent(new HmTrackAs.HmTrackBuilder("ONBOARDING_INCOME_UPDATE_FAILED")
                            .build());
                }
                context.clearProcessing();
                // The indicator is cleared before the base activity's handleException deals with
                // the error.
                context.handleException(ex);
            }
        }
    }

    /**
     * LoadOnboardingListener
     */
    public static class LoadOnboardingListener implements HmHttpManager.Listener<HmOnboarding> {
        private final WeakReference<HmOnboardingActivity> wContext;

        LoadOnboardingListener(HmOnboardingActivity context) {
            this.wContext = new WeakReference<>(context);
        }

        @Override
        public void onSuccess(HmOnboarding onboarding, String key, int validTime) {
            final HmOnboardingActivity context = wContext.get();
            if (context != null && !context.isFinishing()) {
                HmLog.d(TAG, "LoadOnboardingListener", "onSuccess");
                context.mOnboardingData = onboarding;
                // Start at the market step.
                context.mOnboardingData.setStep("market");
                HmUser currentUser = HmApplication.getUser_2();
                if(currentUser != null) {
                    // When a current user exists, its income and tentative roommate count are
                    // copied only when they have been entered.
                    if (currentUser.getIncome() != null) {
                        // Income and roommate count are copied only when set. Example: a tentative
                        // roommate count of 2 sets hasRoommates to true, and 0 sets it to false.
                        context.mOnboardingData.setCombinedIncome(currentUser.getIncome().toString());
                    }
                    if (currentUser.getTentative_roommate_count() != null) {
                        context.mOnboardingData.setHasRoommates(currentUser.getTentative_roommate_count().intValue() > 0);
                    }
                    // Moving text, market, SSN and birth date are copied as they are, null
                    // included.
                    context.mOnboardingData.setMovingText(currentUser.getMove_in_text());
                    context.mOnboardingData.setDefaultMarket(currentUser.getDefault_market());
                    context.mOnboardingData.setSsn(currentUser.getSsn());
                    context.mOnboardingData.setDob(currentUser.getBirthdate());
                }
                // Set the onboarding data in the centralized Onboarding Manager.
                context.mOnboardingManager.addOnboardingData(onboarding);

                // Hiding progress and moving the pager touch views, so both run on the UI thread.
                context.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        context.showActivityProgress(false);
                        context.navigateToStep();
                    }
                });
            }
        }

        @Override
        public void onNotModified() {

        }

        @Override
        public void onFailure(HmException ex) {
            HmOnboardingActivity context = wContext.get();
            HmLog.d(TAG, "LoadOnboardingListener", "onFailure");
            if(context != null && !context.isFinishing()) {
                HmLog.d(TAG, "LoadOnboardingListener", "onFailure - has context");
                context.showActivityProgress(false);
                HmLog.d(TAG, "getOnboardingData", "onFailure - calling handleException");
                context.handleException(ex);
            }
        }
    }

    /**
     * CurrentUserListener
     */
    public static class CurrentUserListener implements HmHttpManager.Listener<HmSelf> {
        /**
         * Handles the refreshed user after UpdateUserListener succeeds; the step and skip values
         * decide between showing the processing overlay and advancing the core page.
         */
        private WeakReference<HmOnboardingActivity> wContext;
        private boolean                skip;
        private int                    step;
        private UpdateUserListener     updateUserListener;
        public CurrentUserListener(HmOnboardingActivity context, boolean skip, int step, UpdateUserListener updateUserListener) {
            this.wContext = new WeakReference<>(context);
            this.skip = skip;
            this.step = step;
            this.updateUserListener = updateUserListener;
        }

        @Override
        public void onSuccess(final HmSelf hmSelfUser, String key, int validTime) {
            HmLog.d(TAG, "getCurrentUser", "onSuccess");
            if (wContext != null) {
                HmOnboardingActivity context = wContext.get();
                if (context != null) {
                    context.clearProcessing();
                    HmLog.d(TAG, "getCurrentUser", "qqqqq - skip = " + skip);

                    HmLog.d(TAG, "getCurrentUser", "qqqqq - canSubmitCreditCheck = " +
                            HmApplication.getInstance().getRenterStatusManager().canSubmitCreditCheck());
                    // Background processing runs only for a submitted approval that may go to a
                    // credit check. Example: skip false and canSubmitCreditCheck true give true;
                    // skip true gives false whatever the manager says.
                    boolean     processBackground = (!skip && HmApplication.getInstance().getRenterStatusManager().
                            canSubmitCreditCheck());
                    HmLog.d(TAG, "getCurrentUser", "qqqqq - processBackground = " + processBackground);
                    HmLog.d(TAG, "getCurrentUser", "qqqqq - step == APPROVAL_PAGE = " + (step == HmOnboardingActivity.APPROVAL_PAGE));
                    HmLog.d(TAG, "getCurrentUser", "qqqqq - context.mProcessingFragment != null: " + (context.mProcessingFragment != null ? true : false));
                    // After an approval update, the processing overlay is shown on the UI thread;
                    // showProcessingFragment does nothing while the activity is paused.
                    if(step == HmOnboardingActivity.APPROVAL_PAGE) {
                        final HmOnboardingActivity currentContext = context;
                        final boolean background = processBackground;
                        context.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                currentContext.showProcessingFragment(background);
                            }
                        });
                    }
                    // After a pre-approval update, the core fragment moves to its next sub-step,
                    // or the pager jumps to completion when the credit bureau is unavailable;
                    // nothing moves if the core fragment was never created.
                    if(step == PREAPPROVAL_PAGE) {
                        if(context.mCoreInfoFragment != null) {
                            if(!context.isBureauAvailable()) {
                                context.mViewPager.setCurrentItem(COMPLETION_PAGE);
                            }
                            else {
                                context.mCoreInfoFragment.incrementPage();
                            }
                        }
                    }
                    // The refreshed user is handed to HmUserManager.setAppBoyData for each step,
                    // including market updates.
                    HmUserManager.setAppBoyData(context,hmSelfUser.getUser());
                }
            }
        }

        @Override
        public void onNotModified() {
        }

        @Override
        public void onFailure(HmException ex) {
            if (wContext != null) {
                HmOnboardingActivity context = wContext.get();
                if (context != null) {
                    context.clearProcessing();
                    HmLog.d(TAG, "CurrentUserListener", "onFailure");
                }
            }
        }
    }
}

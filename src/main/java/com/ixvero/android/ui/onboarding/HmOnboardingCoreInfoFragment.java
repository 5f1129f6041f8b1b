/*
 * Runs a two-step onboarding screen whose pager shows an income page and then an approval page,
 * with one shared command button and header and title texts that change with the page. A button
 * click validates the current page and, when the command layout is marked selected, posts an
 * HmChangePageEvent on EventBus carrying the current page and that page's user info; the skip link
 * posts the same event with bypass set. Incoming GenericEvents keep the button selection in step
 * with the child fragments and open or close a custom address entry overlay. The event
 * subscription is live only between onStart and onStop, and back presses close the dialog first,
 * then the overlay, then step back a page.
 */
package com.ixvero.android.ui.onboarding;

import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.res.Configuration;
import android.os.Bundle;
import android.support.v13.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.ixvero.android.HmApplication;
import com.ixvero.android.R;
import com.ixvero.android.events.GenericEvent;
import com.ixvero.android.lib.error.HmLog;
import com.ixvero.android.lib.tracker.HmAppSee;
import com.ixvero.android.lib.tracker.HmTrackAs;
import com.ixvero.android.managers.core.HmAddress;
import com.ixvero.android.managers.login.HmUser;
import com.ixvero.android.managers.onboarding.HmChangePageEvent;
import com.ixvero.android.managers.utils.Helper;
import com.ixvero.android.ui.common.fragments.HmApprovalFragment;
import com.ixvero.android.ui.common.fragments.HmCustomAddressEntryFragment;
import com.ixvero.android.ui.common.fragments.HmGenericBaseFragment;
import com.ixvero.android.ui.controls.HmTextView;
import com.ixvero.android.ui.controls.HmTrackingButton;
import com.ixvero.android.ui.controls.HmTrackingTextView;
import com.ixvero.android.ui.util.ManagedViewPager;
import com.ixvero.android.ui.util.UiHelper;
import com.ixvero.android.ui.util.dialog.HmStandardAlertDialog;

import java.lang.ref.WeakReference;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

public class HmOnboardingCoreInfoFragment extends HmGenericBaseFragment implements View.OnClickListener {
    private static final String TAG = HmOnboardingCoreInfoFragment.class.getSimpleName();
    private static final String CATEGORY = "ONBOARDING";
    /**
     * Id of the inflated root view, taken in onCreateView and passed to showAlertDialog as the
     * dialog's container.
     */
    private int mContainerId;
    /**
     * Pager positions; they must match the cases in OnboardingCorePagerAdapter.getItem and stay
     * below its count of two.
     */
    private static final int INCOME_PAGE = 0;
    private static final int APPROVAL_PAGE = 1;

    private ManagedViewPager mViewPager;
    /**
     * Rebuilt on every onCreateView, including the re-inflation done in onConfigurationChanged.
     */
    private OnboardingCorePagerAdapter mOnboardingCorePagerAdapter;

    private HmCustomAddressEntryFragment mAddressFragment;
    /**
     * True from showAddressFragment until clearAddressFragment pops the overlay;
     * clearAddressFragment reads it to decide whether there is anything to pop.
     */
    private boolean mShowingCustomAddress;
    private static final String ADDRESS_TAG = "ADDRESS_TAG";

    // Info pages
    private HmOnboardingIncomeFragment mIncomeFragment;
    /**
     * Created once and reused: onCreateView and the adapter only create a child page when its
     * field is null, so the page instance survives re-inflation.
     */
    private HmApprovalFragment mApprovalFragment;
    /**
     * Its selected state gates the command button: onClick only advances when it is selected, and
     * the DataChanged event keeps it updated.
     */
    private RelativeLayout mCommandLayout;
    private HmTrackingButton mCommandButton;
    private HmTrackingTextView mCommandText;
    private ImageView mCommandIcon;
    private HmTrackingTextView mTitle;
    private HmTrackingTextView mStepTitle;
    private HmTextView mSubtitle;
    private HmTextView mSkipToSearch;
    private HmTextView mHeaderTextView;

    // Reference to any active dialog
    private HmStandardAlertDialog activeDialog = null;


    public static HmOnboardingCoreInfoFragment newInstance() {
        return new HmOnboardingCoreInfoFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_onboarding_core_info, container, false);
        // Cached for the alert dialogs shown from onClick and validatePage.
        mContainerId = rootView.getId();

        // Kept across calls, so a second onCreateView from onConfigurationChanged reuses the
        // existing child pages instead of replacing them.
        if (mIncomeFragment==null) {
            HmLog.d(TAG, "onCreateView", "h7777 - HmOnboardingIncomeFragment.newInstance() ");
            mIncomeFragment = HmOnboardingIncomeFragment.newInstance();
        }

        if (mApprovalFragment == null) {
            mApprovalFragment = HmApprovalFragment.newInstance(false, CATEGORY,true);
        }

        // The adapter uses the child fragment manager so the pages belong to this fragment, and it
        // holds only a weak reference back to it.
        mOnboardingCorePagerAdapter = new OnboardingCorePagerAdapter(this, this.getChildFragmentManager());
        mViewPager = (ManagedViewPager) rootView.findViewById(R.id.hm_onboarding_core_pager);
        mViewPager.setAdapter(mOnboardingCorePagerAdapter);

        mCommandButton = (HmTrackingButton) rootView.findViewById(R.id.hm_onboarding_core_command_button);
        mCommandLayout = (RelativeLayout) rootView.findViewById(R.id.hm_onboarding_core_command_layout);
        mCommandButton.setOnClickListener(this);
        mCommandText = (HmTrackingTextView) rootView.findViewById(R.id.hm_onboarding_core_command);
        mCommandIcon = (ImageView) rootView.findViewById(R.id.hm_onboarding_command_lock);
        // The lock icon starts hidden and is shown only while the approval page is selected; the
        // skip link likewise starts hidden below.
        mCommandIcon.setVisibility(View.GONE);
        mTitle = (HmTrackingTextView) rootView.findViewById(R.id.hm_onboarding_title);
        mSubtitle = (HmTextView) rootView.findViewById(R.id.hm_onboarding_subtitle);
        mStepTitle = (HmTrackingTextView) rootView.findViewById(R.id.hm_onboarding_step_title);
        mSkipToSearch = (HmTextView) rootView.findViewById(R.id.hm_onboarding_skip_and_take);
        UiHelper.underlineText(mSkipToSearch);
        mSkipToSearch.setOnClickListener(this);
        mSkipToSearch.setVisibility(View.GONE);

        // Sets the texts for page 0 to match what the listener sets when position 0 is selected;
        // the header text is only set by that listener.
        setTitle(1);
        // The greeting uses the first name only when a user is available; otherwise the title
        // keeps the text from the layout.
        if (HmApplication.getUser_2()!=null) {
            mTitle.setText(String.format(getString(R.string.hm_hi_name), HmApplication.getUser_2().getFirst_name()));
        }

        // Page changes drive all per-page UI: step number, command text, which texts and icons
        // show, and a refresh of the page being entered. The listener reads mHeaderTextView, which
        // is assigned just below, before the view is returned.
        mViewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {
                HmLog.d(TAG, "onPageSelected", "hhhhh - page: " + position);
                switch(position) {
                    case 0:
                        setTitle(1);
                        mCommandText.setText(getString(R.string.hm_next));
                        mHeaderTextView.setText(getString(R.string.hm_pre_approval));
                        if (HmApplication.getUser_2()!=null) {
                            mTitle.setText(String.format(getString(R.string.hm_hi_name), HmApplication.getUser_2().getFirst_name()));
                        }
                        mSubtitle.setText(R.string.hm_lets_get_you_preapproved);

                        mTitle.setVisibility(View.VISIBLE);
                        mSubtitle.setVisibility(View.VISIBLE);
                        mCommandIcon.setVisibility(View.GONE);

                        // Re-initializes the income page from its data each time it is entered,
                        // then drops focus from its inputs.
                        if (mIncomeFragment!=null) {
                            mIncomeFragment.initialize();
                            mIncomeFragment.setIncomeData();
                            mIncomeFragment.clearFocus();

                        }
                        mSkipToSearch.setVisibility(View.GONE);
                        break;
                    // On the approval page the command reads as a secure submit with the lock
                    // icon, the greeting texts hide and the skip link appears.
                    case 1:
                        setTitle(2);
                        mCommandText.setText(getString(R.string.hm_secure_submit));
                        mHeaderTextView.setText(getString(R.string.hm_pre_approval));
                        mTitle.setVisibility(View.GONE);
                        mSubtitle.setVisibility(View.GONE);
                        mCommandIcon.setVisibility(View.VISIBLE);
                        mSkipToSearch.setVisibility(View.VISIBLE);

                        if (mApprovalFragment!=null) {
                            mApprovalFragment.clearFocus();
                        }
                        break;
                }
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });

        mHeaderTextView = (HmTextView) rootView.findViewById(R.id.hm_ob_core_info_header_text_view);

        return rootView;
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // getView is the root from the previous inflation. Its children are removed and replaced
        // by a fresh inflation of the same layout, which rebinds every view field and creates a
        // new adapter. A null Bundle is passed, so no saved state is applied. The child page
        // fragments are kept because their fields are already set.
        ViewGroup parent = (ViewGroup) getView();
        if (parent!=null) {
            parent.removeAllViewsInLayout();
            // re-initialize layout
            View newView = onCreateView(getActivity().getLayoutInflater(), parent, null);
            parent.addView(newView);
        }
    }

    /**
     * Fills the placeholder of the step title string with the step number as text; for example,
     * step 2 is inserted as "2".
     */
    private void setTitle(int step) {
        mStepTitle.setText(String.format(getString(R.string.hm_onboarding_step_title), Integer.toString(step)));
    }

    @Override
    public void onStart() {
        super.onStart();
        // Events reach onEvent only while registered. The unregister in onStop keeps each register
        // paired, so a later onStart can register again; EventBus rejects a second registration of
        // the same subscriber.
        EventBus.getDefault().register(this);
    }

    @Override
    public void onStop() {
        EventBus.getDefault().unregister(this);
        super.onStop();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * Deferred recheck of the approval page's completeness. Holding the fragment weakly means a
     * pending post does not keep it alive; if it has been collected by run time, the task does
     * nothing.
     */
    private static class DataChangedDelayRunnable implements Runnable {
        private final WeakReference<HmOnboardingCoreInfoFragment> mFragment;

        public DataChangedDelayRunnable(HmOnboardingCoreInfoFragment fragment) {
            mFragment = new WeakReference<>(fragment);
        }

        @Override
        public void run() {
            HmOnboardingCoreInfoFragment fragment = mFragment.get();
            if (fragment != null) {
                HmLog.d(TAG, "DataChangedDelayRunnable", "run");
                // Marks the command layout selected only when the approval page reports
                // completeness, which lets onClick advance.
                fragment.mCommandLayout.setSelected(fragment.isApprovalComplete());
            }
        }
    }

    @Override
    @Subscribe
    public void onEvent(GenericEvent msg) {
        HmLog.d(TAG, "onEvent - GenericEvent", "hhhhh - event.signalText: " + msg.signalText);
        // Only three signals are handled; any other signal text is ignored.
        switch(msg.signalText) {
            case "DataChanged":
                // May need to correct Button color selection after control interaction
                HmLog.d(TAG, "onEvent - GenericEvent", "hhhhh - mViewPager.getCurrentItem() = " +
                        mViewPager.getCurrentItem());
                HmLog.d(TAG, "onEvent - GenericEvent", "h6666 - mIncomeFragment == null: " + (mIncomeFragment==null));
                if (mIncomeFragment!=null) {
                    HmLog.d(TAG, "onEvent", "h6666 - mIncomeFragment.getCurrentUserInfo() == null: " + (mIncomeFragment.getCurrentUserInfo()==null));
                }
                // On the income page the selection is recomputed at once. On the approval page it
                // is recomputed 250 ms later through the command layout's message queue, on the UI
                // thread.
                if (mViewPager.getCurrentItem() == INCOME_PAGE) {
                    mCommandLayout.setSelected(isPreapprovalComplete());
                } else {
                    HmLog.d(TAG, "onEvent - GenericEvent", "hhhhh - approval page ");
                    HmLog.d(TAG, "onEvent - GenericEvent", "hhhhh - isApprovalComplete() = " + isApprovalComplete());
                    mCommandLayout.postDelayed(new DataChangedDelayRunnable(this), 250);
                    HmLog.d(TAG, "onEvent - GenericEvent", "hhhhh - getSelected() = " + mCommandButton.isSelected());
                }
                break;
            case "SaveCustomAddress":
                // Acts only if the overlay was showing. clearAddressFragment first copies the
                // overlay's address to the approval user info; the user manager's current address
                // is then written over it, so that value is the one left in place.
                if (clearAddressFragment()) {
                    mViewPager.setCurrentItem(APPROVAL_PAGE);
                    HmLog.d(TAG, "onEvent - GenericEvent", "hhhhh - SaveCustomAddress - mApprovalFragment not null " + (mApprovalFragment!=null));
                    if (mApprovalFragment!=null) {
                        mApprovalFragment.getCurrentUserInfo().setCurrent_address(HmApplication.getInstance().getUserManager().getCurrentAddress());
                    }
                }
                break;
            case "ShowCustomAddress":
                showAddressFragment();
                break;
        }
    }

    /**
     * Adds a new address entry fragment over the pager's container with a back stack entry named
     * ADDRESS_TAG, so clearAddressFragment can pop it by name. The commit runs asynchronously, but
     * the flag is set at once.
     */
    private void showAddressFragment() {
        HmLog.d(TAG, "showAddressFragment", "iiiii - entering");
        FragmentManager fm = getChildFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();
        mAddressFragment = HmCustomAddressEntryFragment.newInstance();
        ft.add(R.id.hm_onboarding_core_info_fragment_container, mAddressFragment, ADDRESS_TAG);
        ft.addToBackStack(ADDRESS_TAG);
        ft.commit();
        mShowingCustomAddress = true;
    }

    /**
     * Pops the overlay, hands any address it holds to the approval page and refreshes that page's
     * local data. Returns true when an overlay was showing and false otherwise, so callers can
     * fall through to their other handling.
     */
    private boolean clearAddressFragment() {
        if (mShowingCustomAddress) {
            // POP_BACK_STACK_INCLUSIVE removes the entry named ADDRESS_TAG itself as well as any
            // entries above it.
            getChildFragmentManager().popBackStack(ADDRESS_TAG, FragmentManager.POP_BACK_STACK_INCLUSIVE);
            mShowingCustomAddress = false;
            if (mApprovalFragment != null && mAddressFragment != null) {
                HmAddress address = mAddressFragment.mAddress;
                if (address != null) {
                    mApprovalFragment.getCurrentUserInfo().setCurrent_address(address);
                    mApprovalFragment.setLocalApprovalData();
                }
            }
            // Cleared so the next overlay is created fresh by showAddressFragment.
            mAddressFragment = null;
            return true;
        } else {
            return false;
        }
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        // Records in the inherited isViewShown whether the view already exists when this fragment
        // becomes visible; a false hint leaves it unchanged.
        if (isVisibleToUser) {
            isViewShown = getView() != null;
        }
    }

    @Override
    public void onClick(View v) {
        // A click proceeds only when there is no base activity or when its network check returns
        // false; otherwise nothing happens.
        if (getBaseActivity() == null || !getBaseActivity().checkNetworkAndShowError()) {

            switch (v.getId()) {
                // Skipping asks for confirmation first. Update only closes the dialog, while Skip
                // repeats the network check, posts the next-page event with bypass set and records
                // a SKIPPED tracking event.
                case R.id.hm_onboarding_skip_and_take:
                    HmLog.d(TAG, "onClick - hm_onboarding_skip_textview", "mContainerId = " + mContainerId);

                    // Call the alert dialog; the dialog returns control on each button as appropriate
                    activeDialog = showAlertDialog(mContainerId, getString(R.string.hm_are_you_sure), getString(R.string.hm_you_can_get_preapproved),
                            getString(R.string.hm_update), getString(R.string.hm_skip),
                            new HmStandardAlertDialog.OnDialogClick() {
                                @Override
                                public void onClick() {
                                    // Update is pressed - dismiss the dialog
                                    activeDialog = null;
                                }
                            }
                            ,
                            new HmStandardAlertDialog.OnDialogClick() {
                                @Override
                                public void onClick() {
                                    // Skip is pressed - dismiss the dialog and process
                                    activeDialog = null;
                                    if (getBaseActivity() == null || !getBaseActivity().checkNetworkAndShowError()) {
                                        processNextRequest(true);
                                        HmAppSee.addEvent(new HmTrackAs.HmTrackBuilder("SKIPPED",
                                                CATEGORY,
                                                "PREAPPROVAL_SCREENING")
                                                .build()
                                        );
                                    }
                                }
                            },
                            true);

                    break;
                // Advances only when the page validates and the command layout is selected;
                // validatePage can itself show a dialog or hints and return false.
                case R.id.hm_onboarding_core_command_button:
                    HmLog.d(TAG, "onClick - hm_onboarding_core_command", "hhhhh - entered");
                    if (validatePage()) {
                        HmLog.d(TAG, "onClick - hm_onboarding_core_command", "hhhhh - before mCommandButton.isSelected()");
                        if (mCommandLayout.isSelected()) {
                            HmLog.d(TAG, "onClick - hm_onboarding_core_command", "hhhhh - before process next request");
                            processNextRequest(false);
                        }
                    }
                    break;
            }
        }
    }

    /**
     * Returns whether the current page may advance and, when it may not, shows the reason on the
     * page. On the approval page the checks run in this order: SSN present, SSN valid, date of
     * birth set, address valid. The first failure sets its hint and breaks to return false. For
     * example, an SSN that has data but is invalid passes the first check, fails the second, shows
     * the invalid SSN hint and returns false. When all pass, or the approval fragment is null, the
     * case falls through to default and returns true.
     */
    private boolean validatePage() {
        HmLog.d(TAG, "validatePage", "hhhhh - entered");
        switch (mViewPager.getCurrentItem()) {
            case INCOME_PAGE:
                if (mIncomeFragment!=null) {
                    HmLog.d(TAG, "validatePage", "h6666 - mIncomeFragment.getCurrentUserInfo() == null: " + (mIncomeFragment.getCurrentUserInfo()==null));
                    HmUser user = mIncomeFragment.getCurrentUserInfo();
                    // Returns true only when user info exists, income is set, move-in text is
                    // non-blank and income meets the minimum. Any other income-page state falls to
                    // the break and returns false; without income, the income field takes focus.
                    if (user!=null) {
                        if (mIncomeFragment.hasIncome()) {
                            HmLog.d(TAG, "validatePage", "hhhhh - evaluating tap - moving text = " + user.getMove_in_text());
                            if (!Helper.isNullorEmptyTrimmed(user.getMove_in_text())) {
                                // Example: if the resource minimum is larger than the annualized
                                // income, the dialog is shown and this method returns false. The
                                // dialog's Skip still calls processNextRequest, without bypass.
                                if (mIncomeFragment.getCurrentUserInfo().getAnnualizedIncome() < getResources().getInteger(R.integer.hm_minimum_income)) {
                                    // Income below the minimum: offer skip/retry
                                    activeDialog = showAlertDialog(mContainerId, getString(R.string.hm_were_sorry),
                                            getString(R.string.hm_your_income_may_affect),
                                            getString(R.string.hm_skip),
                                            getString(R.string.hm_retry),
                                            new HmStandardAlertDialog.OnDialogClick() {
                                                @Override
                                                public void onClick() {
                                                    // Skip is pressed - dismiss the dialog and continue
                                                    activeDialog = null;
                                                    processNextRequest(false);
                                                }
                                            }
                                            ,
                                            new HmStandardAlertDialog.OnDialogClick() {
                                                @Override
                                                public void onClick() {
                                                    // Retry is pressed - dismiss the dialog
                                                    activeDialog = null;
                                                }
                                            });
                                }
                                else {
                                    return true;
                                }
                            }
                        } else {
                            EventBus.getDefault().post(new GenericEvent("FocusIncome"));
                        }
                     }
                }
                break;
            case APPROVAL_PAGE:
                if (mApprovalFragment!=null && !mApprovalFragment.ssnHasData()) {
                    mApprovalFragment.setSsnHint(true, getString(R.string.hm_please_enter_ssn));
                    break;
                } else if (mApprovalFragment!=null && !mApprovalFragment.isSsnValid()) {
                    mApprovalFragment.setSsnHint(true, getString(R.string.hm_invalid_ssn));
                    break;
                } else if (mApprovalFragment!=null && !mApprovalFragment.isDobSet()) {
                    mApprovalFragment.setDobHint(true, getString(R.string.hm_select_date));
                    break;
                } else if (mApprovalFragment!=null && !mApprovalFragment.isAddressValid()) {
                    mApprovalFragment.setAddressHint(true, getString(R.string.hm_please_enter_your_address));
                    break;
                }
            default:
                return true;
        }
        return false;
    }

    /**
     * False when the income page has not been created.
     */
    private boolean isPreapprovalComplete() {
        return (mIncomeFragment!=null && mIncomeFragment.isPreapprovalComplete());
    }

    /**
     * Read by the delayed runnable to set the command layout's selection; false when the approval
     * page has not been created.
     */
    public boolean isApprovalComplete() {
        return (mApprovalFragment!=null && mApprovalFragment.isApprovalComplete());
    }

    /**
     * Forwards to the approval page and does nothing before that page exists; the two forwarding
     * methods below behave the same way.
     */
    public void setAddressErrorInfo(boolean isError, String value) {
        if (mApprovalFragment!=null) {
            mApprovalFragment.setAddressErrorInfo(isError, value);
        }
    }

    public void setSsnErrorInfo(boolean isError, String value) {
        if (mApprovalFragment!=null) {
            mApprovalFragment.setSsnErrorInfo(isError, value);
        }
    }


    public void clearProcessingIndicators() {
        if (mApprovalFragment != null) {
            mApprovalFragment.clearProcessingIndicators();
        }
    }

    /**
     * Returns false, not an error, when the income page does not exist.
     */
    public boolean isIncomeModified() {
        return mIncomeFragment!=null && mIncomeFragment.isModified();
    }

    /**
     * Null when the income page does not exist; the income page may itself return null user info.
     */
    public HmUserExtended getIncomeUserInfo() {
        HmLog.d(TAG, "getIncomeUserInfo", "h6666 - mIncomeFragment == null: " + (mIncomeFragment==null));
        if (mIncomeFragment!=null) {
            HmLog.d(TAG, "getIncomeUserInfo", "h6666 - mIncomeFragment.getCurrentUserInfo() == null: " + (mIncomeFragment.getCurrentUserInfo()==null));
        }
        return mIncomeFragment==null ? null : mIncomeFragment.getCurrentUserInfo();
    }

    /**
     * Falls back to false when no income user info is available.
     */
    public boolean isMonthly() {
        HmUserExtended userExtended = getIncomeUserInfo();
        return userExtended==null ? false : userExtended.isMonthly();
    }

    public String getIncomeType() {
        return mIncomeFragment==null ? null : mIncomeFragment.getIncomeType();
    }

    /**
     * Posts an HmChangePageEvent for the current page and does not change the page itself. Page 1
     * is the last page (count 2 minus 1) and sends the approval page's user info; page 0 sends the
     * income page's user info together with its income type. For example, from page 0 with bypass
     * true, the event carries true, 0, the income user info, true and the income type.
     */
    private void processNextRequest(boolean bypass) {
        HmLog.d(TAG, "processNextRequest", "hhhhh - entered");
        if (mViewPager!=null) {
            int current_page = mViewPager.getCurrentItem();
            if (current_page == mOnboardingCorePagerAdapter.getCount()-1) {
                HmLog.d(TAG, "processNextRequest", "hhhhh - step approval");
                if (mApprovalFragment!=null) {
                    if (bypass) {
                        EventBus.getDefault().post(new HmChangePageEvent(true, current_page, mApprovalFragment.getCurrentUserInfo(), true));
                    } else {
                        EventBus.getDefault().post(new HmChangePageEvent(false, current_page, mApprovalFragment.getCurrentUserInfo(), true));
                    }
                }
            } else {
                HmLog.d(TAG, "processNextRequest", "hhhhh - step pre-approval");
                if (mIncomeFragment!=null) {
                    HmLog.d(TAG, "processNextRequest", "h6666 - mIncomeFragment.getCurrentUserInfo() == null: " + (mIncomeFragment.getCurrentUserInfo()==null));
                    // This line reads incomeType from the returned user info, so that info must
                    // not be null here.
                    EventBus.getDefault().post(new HmChangePageEvent(bypass, current_page, mIncomeFragment.getCurrentUserInfo(), true, mIncomeFragment.getCurrentUserInfo().incomeType));
                }
            }
        }
    }

    /**
     * Moves one page forward from the current one through setCurrentPage.
     */
    public void incrementPage() {
        setCurrentPage(mViewPager.getCurrentItem() + 1);
    }

    /**
     * Ignored when the view has not been created yet.
     */
    public void setCurrentPage(int value) {
        if (mViewPager!=null) {
            HmLog.d(TAG, "getItem", "hhhhh - setCurrentPage - page: " + value);
            mViewPager.setCurrentItem(value);
        }
    }

    /**
     * Returns true when the press was consumed. The order matters: an open dialog is closed first;
     * then an open address overlay is popped and the approval page shown; then page 1 goes back to
     * page 0. On page 0 it returns false so the caller handles the press.
     */
    @Override
    public boolean onBackPressed() {

        // Captures button presses that close alert or return to a previous page

        if (activeDialog != null) {
            activeDialog.onBackPressed();
            activeDialog = null;
        } else if (clearAddressFragment()) {
            mViewPager.setCurrentItem(1);
        } else {
            int current_page = mViewPager.getCurrentItem();
            switch(current_page) {
                case 1:
                    mViewPager.setCurrentItem(0);
                    break;
                default:
                    return false;
            }
        }

        return true;
    }

    /**
     * Serves the two child pages from the outer fragment's cached fields and creates one only if
     * its field is null, so the pager and the outer fragment share the same instances. It holds
     * the outer fragment weakly, and getItem returns null if that fragment has been collected.
     */
    public static class OnboardingCorePagerAdapter extends FragmentPagerAdapter {
        private final WeakReference<HmOnboardingCoreInfoFragment> mFragment;

        OnboardingCorePagerAdapter(HmOnboardingCoreInfoFragment fragment, FragmentManager fm) {
            super(fm);
            mFragment = new WeakReference<>(fragment);
        }

        @Override
        public Fragment getItem(int position) {
            HmLog.d(TAG, "getItem", "hhhhh - entering");
            HmOnboardingCoreInfoFragment fragment = mFragment.get();
            if (fragment == null) {
                return null;
            }

            switch(position) {
                case INCOME_PAGE:
                    HmLog.d(TAG, "getItem", "hhhhh - creating HmOnboardingIncomeFragment");
                    if (fragment.mIncomeFragment==null) {
                        HmLog.d(TAG, "getItem", "h7777 - HmOnboardingIncomeFragment.newInstance() ");
                        fragment.mIncomeFragment = HmOnboardingIncomeFragment.newInstance();
                    }
                    return fragment.mIncomeFragment;
                case APPROVAL_PAGE:
                    HmLog.d(TAG, "getItem", "hhhhh - creating HmApprovalFragment");
                    if (fragment.mApprovalFragment == null) {
                        fragment.mApprovalFragment = HmApprovalFragment.newInstance(false, CATEGORY,true);
                    }
                    return fragment.mApprovalFragment;
                // Any position outside the two constants gets the income page, the same as
                // position 0.
                default:
                    HmLog.d(TAG, "getItem", "hhhhh - creating HmOnboardingIncomeFragment");
                    if (fragment.mIncomeFragment==null) {
                        HmLog.d(TAG, "getItem", "h7777 - HmOnboardingIncomeFragment.newInstance() ");
                        fragment.mIncomeFragment = HmOnboardingIncomeFragment.newInstance();
                    }
                    return fragment.mIncomeFragment;
            }
        }

        @Override
        public int getCount() {
            // Fixed at two, so position 1 is the last page, which processNextRequest relies on.
            return 2;
        }
    }
}

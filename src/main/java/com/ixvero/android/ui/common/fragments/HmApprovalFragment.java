/*
 * Shows and edits a user's SSN, date of birth and current address for an approval step, masking
 * the SSN and date until the user asks to see them. onCreate reads the readonly, category and
 * expanded arguments and creates a local HmUser copy. onCreateView binds the views, sets up the
 * date bounds and animations, and applies the readonly state, which a sticky
 * "SetApprovalReadOnlyState" GenericEvent can override. setApprovalData then fills the fields from
 * the global user and records a baseline for isModified. Edits go into the local copy and post
 * "DataChanged" events, and verified and isApprovalComplete check that copy and the SSN field.
 * When the global user holds a nine-character SSN, revealing a masked field first goes through
 * HmSsnLast4Activity, and onActivityResult unmasks the field on RESULT_OK.
 */
package com.ixvero.android.ui.common.fragments;

import android.animation.AnimatorInflater;
import android.animation.AnimatorSet;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.appsee.Appsee;
import com.ixvero.android.HmApplication;
import com.ixvero.android.R;
import com.ixvero.android.events.GenericEvent;
import com.ixvero.android.lib.error.HmLog;
import com.ixvero.android.managers.core.HmAddress;
import com.ixvero.android.managers.core.HmSimpleDate;
import com.ixvero.android.managers.login.HmUser;
import com.ixvero.android.managers.utils.Helper;
import com.ixvero.android.ui.common.HmSlideUpFieldAnimate;
import com.ixvero.android.ui.controls.HmSlideUpSsnText;
import com.ixvero.android.ui.controls.HmTextView;
import com.ixvero.android.ui.controls.tooltip.Tooltip;
import com.ixvero.android.ui.pincode.HmSsnLast4Activity;
import com.ixvero.android.ui.util.UiHelper;
import com.wdullaer.materialdatetimepicker.date.DatePickerDialog;

import java.util.Calendar;
import java.util.GregorianCalendar;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

/**
 * Serves as the click handler for every clickable view it binds and as the date picker's callback,
 * so onClick and onDateSet receive all user input except SSN typing.
 */
public class HmApprovalFragment extends HmGenericBaseFragment implements View.OnClickListener,
        DatePickerDialog.OnDateSetListener {

    /**
     * Used as the log tag and handed to the base class as the fragment tag in the constructor.
     */
    private static String TAG = HmApprovalFragment.class.getSimpleName();

    /**
     * Read from the arguments under HmSsnLast4Activity.KEY_CATEGORY and passed on unchanged in the
     * intents that launch that activity.
     */
    public String mCategory;
    private ImageView addressScoreErrorIcon;
    /**
     * Tooltip text shown when the address score icon is tapped; set together with the icon's
     * visibility by setAddressErrorInfo.
     */
    private String mAddressScoreError;
    private ImageView experianLogo;
    private ImageView ssnScoreErrorIcon;
    private String mSsnScoreError;

    // UI Setup
    private static final String KEY_READONLY = "KEY_READONLY";
    /**
     * Argument keys written by newInstance and read back in onCreate.
     */
    private static final String KEY_EXPANDED = "KEY_EXPANDED";
    /**
     * Starts from the arguments but is replaced whenever a "SetApprovalReadOnlyState" event
     * carries a non-null Boolean.
     */
    private boolean mReadonly;
    private boolean mExpanded;

    // SSN
    private HmSlideUpSsnText ssnLayout;
    private RelativeLayout ssnErrorLayout;
    private HmTextView ssnShowTextView;
    private HmTextView ssnErrorText;
    /**
     * True while ssnLayout uses numeric password input, so hideShowSsn only resets the input type
     * when the mode actually changes.
     */
    private boolean mSsnPasswordType;

    // Birth
    private RelativeLayout birthLayout;
    private HmTextView birthHint;
    private HmTextView birthShowTextView;
    private HmTextView birthTextView;
    private HmTextView birthHintBack;
    private HmTextView birthErrorText;
    private HmSlideUpFieldAnimate birthHelper;
    private AnimatorSet birthOutAnimatorSet;

    private View birthLine;
    private boolean mDobPasswordType;

    // Address
    private HmTextView addressHint;
    private HmTextView addressErrorText;
    private RelativeLayout addressLayout;

    // Other
    public InputMethodManager imm;
    private HmTextView errorMessageTextView;
    private HmTextView disclaimerText;
    /**
     * Date currently chosen. onDateSet edits it in place, so it is cloned wherever a separate
     * snapshot is needed.
     */
    GregorianCalendar mBirthDate = null;
    /**
     * Latest date the picker accepts (18 years before now); setPickerDialog passes it as the
     * maximum date.
     */
    GregorianCalendar mMinBirthDate = null;
    GregorianCalendar mFirstBirthDate = null;
    /**
     * Baseline values set by setOriginalData and compared in isModified.
     */
    private GregorianCalendar mSaveBirthDate;
    private String mSaveSsn;
    private DatePickerDialog birthPickerDialog;

    /**
     * Set to true only when a date came from the user model or from the picker; verified requires
     * it.
     */
    private boolean birthDateSet;
    private HmUser currentUserInfo;

    /**
     * True while the field is masked. Both start true in onCreateView and the show/hide taps
     * toggle them.
     */
    private boolean mHideSsn;
    private boolean mHideDob;

    /**
     * Request codes that tell onActivityResult whether the SSN or the date of birth should be
     * revealed.
     */
    private static final int REQUEST_SSN_PINCODE_CODE = 234;
    private static final int REQUEST_DOB_PINCODE_CODE = 235;

    /**
     * Returns the fragment's local copy, which holds unsaved edits, not the global user.
     */
    public HmUser getCurrentUserInfo() {
        return currentUserInfo;
    }

    /**
     * Puts the settings into the argument bundle so they survive the fragment being recreated;
     * onCreate reads them back.
     */
    public static HmApprovalFragment newInstance(boolean readonly, String category, boolean expanded) {
        HmApprovalFragment fragment = new HmApprovalFragment();
        Bundle args = new Bundle();
        args.putBoolean(KEY_READONLY, readonly);
        args.putBoolean(KEY_EXPANDED, expanded);
        args.putString(HmSsnLast4Activity.KEY_CATEGORY, category);
        fragment.setArguments(args);
        return fragment;
    }

    public HmApprovalFragment() {
        super.setFragmentTag(TAG);
    }

    // Lifecycle
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without arguments the flags stay false and mCategory stays null.
        if (getArguments() != null) {
            mReadonly = getArguments().getBoolean(KEY_READONLY);
            mCategory = getArguments().getString(HmSsnLast4Activity.KEY_CATEGORY);
            mExpanded = getArguments().getBoolean(KEY_EXPANDED, false);
        }

        imm = (InputMethodManager) HmApplication.getInstance().getSystemService(Context.INPUT_METHOD_SERVICE);
        HmLog.d(TAG, "a1111 - onCreate", "entering");

        // When the base class reports the fragment as shown, the fields are refilled from the
        // global user.
        setOnFragmentShownListener(new HmGenericBaseFragment.OnFragmentShownListener() {
            @Override
            public void fragmentShown() {
                // Now we selectively fill in userinfo data from the real HmUser
                setApprovalData();
            }
        });

        // Since we might modify the data in here, we're gonna need our own copy
        currentUserInfo = new HmUser();

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, final Bundle savedInstanceState) {
        // mExpanded only chooses between two layouts; both are expected to contain the same view
        // ids looked up below.
        int resource = mExpanded? R.layout.fragment_approval_expanded : R.layout.fragment_approval;
        View view = inflater.inflate(resource, container, false);

        HmLog.d(TAG, "a1111 - onCreateView", "entering");

        // Initialize ssn items
        view.setId(UiHelper.generateViewId());
        view.setBackground(null);
        ssnShowTextView = (HmTextView) view.findViewById(R.id.hm_profile_ssn_show_hide);
        ssnShowTextView.setOnClickListener(this);
        ssnShowTextView.setVisibility(View.VISIBLE);
        // Both fields start masked; setApprovalData masks them again whenever it refills.
        mHideSsn = true;
        mHideDob = true;

        ssnLayout = (HmSlideUpSsnText) view.findViewById(R.id.hm_approval_ssn_layout);
        ssnScoreErrorIcon = (ImageView) view.findViewById(R.id.hm_onboarding_ssn_score_icon);
        ssnScoreErrorIcon.setVisibility(View.INVISIBLE);
        ssnScoreErrorIcon.setOnClickListener(this);
        // Hide the actual ssn number. Any views that depend on this for their
        // contents would need to be marked as sensitive too.
        Appsee.markViewAsSensitive(ssnLayout);
        // Posts "DataChanged" on every change but copies the text into the local user only when
        // Helper.isValidSsn accepts it, so a partial entry leaves the previous SSN on the copy.
        ssnLayout.setOnTextChanged(new HmSlideUpSsnText.OnTextChanged() {
            @Override
            public void textChanged() {
                HmLog.d(TAG, "onTextChanged", "ssnEditText");
                // Save the ssn on the current user.
                HmLog.d(TAG, "ssnEdit - onTextChanged", "hhhhh - new GenericEvent(DataChanged)");
                EventBus.getDefault().post(new GenericEvent("DataChanged"));
                String ssn = ssnLayout.getText();
                if (Helper.isValidSsn(ssn)) {
                    currentUserInfo.setSsn(ssn);
                }
            }

        });

        ssnErrorText = (HmTextView) view.findViewById(R.id.hm_onboarding_ssn_error);
        ssnErrorLayout = (RelativeLayout) view.findViewById(R.id.hm_onboarding_ssn_error_layout);
        ssnErrorLayout.setOnClickListener(this);

        // Initialize birth controls
        birthLayout = (RelativeLayout) view.findViewById(R.id.hm_onboarding_dob_layout);
        birthShowTextView = (HmTextView) view.findViewById(R.id.hm_onboarding_dob_show_hide);
        birthShowTextView.setOnClickListener(this);
        birthShowTextView.setVisibility(View.VISIBLE);

        birthTextView = (HmTextView) view.findViewById(R.id.hm_onboarding_birth_date_text_view);
        birthHintBack = (HmTextView) view.findViewById(R.id.hm_onboarding_dob_hint_back);
        birthHint = (HmTextView) view.findViewById(R.id.hm_onboarding_dob_hint);
        birthErrorText = (HmTextView) view.findViewById(R.id.hm_onboarding_dob_error);
        birthErrorText.setOnClickListener(this);
        // Hide the actual birthDate. Any views that depend on this for their
        // contents would need to be marked as sensitive too.
        Appsee.markViewAsSensitive(birthLayout);
        // Load slide up animations.
        if (getActivity() == null || getActivity().isDestroyed() || getActivity().isFinishing())
            return view;
        AnimatorSet birthInAnimatorSet = (AnimatorSet) AnimatorInflater.loadAnimator(getActivity(),
                R.animator.animator_slide_in_field);
        birthOutAnimatorSet = (AnimatorSet) AnimatorInflater.loadAnimator(getActivity(),
                R.animator.animator_slide_out_field);

        // birthHelper animates the date text together with its front and back hints; mode 0 with
        // the slide-in set puts the field in its starting state.
        birthHelper = new HmSlideUpFieldAnimate(birthTextView, birthHint, birthHintBack, false);
        birthHelper.performField(birthInAnimatorSet, 0);

        // Fill in the DOB values
        birthLine = view.findViewById(R.id.hm_onboarding_dob_line);
        GregorianCalendar now = (GregorianCalendar) Calendar.getInstance();
        // Maximum date month is set to 18 years ago.
        mMinBirthDate = (GregorianCalendar) now.clone();
        // Keeps today's month and day but moves the year back 18, so the picker cannot select
        // anyone younger than 18.
        mMinBirthDate.set(Calendar.YEAR, now.get(Calendar.YEAR) - 18);
        // Default birth date is set to 37 years ago.
        mFirstBirthDate = (GregorianCalendar) now.clone();
        // Month 0 is January in Calendar, so the default is January 1 of the year 37 years back.
        mFirstBirthDate.set(now.get(Calendar.YEAR) - 37,0,1);
        // Cloned so that in-place edits by onDateSet leave mFirstBirthDate unchanged as the
        // default.
        mBirthDate = (GregorianCalendar) mFirstBirthDate.clone();

        // Initialize Address items
        addressLayout = (RelativeLayout) view.findViewById(R.id.hm_onboarding_address_layout);
        // Hide the actual Address. Any views that depend on this for their
        // contents would need to be marked as sensitive too.
        Appsee.markViewAsSensitive(addressLayout);
        addressHint = (HmTextView) view.findViewById(R.id.hm_onboarding_address_hint);
        addressHint.setOnClickListener(this);
        addressErrorText = (HmTextView) view.findViewById(R.id.hm_onboarding_address_error);
        addressErrorText.setOnClickListener(this);
        addressScoreErrorIcon = (ImageView) view.findViewById(R.id.hm_onboarding_address_score_icon);
        addressScoreErrorIcon.setVisibility(View.INVISIBLE);
        addressScoreErrorIcon.setOnClickListener(this);


        if (getActivity() == null || getActivity().isDestroyed() || getActivity().isFinishing()
                || getActivity() == null || getActivity().isDestroyed() || getActivity().isFinishing()) {
            return view;
        }

        disclaimerText = (HmTextView) view.findViewById(R.id.hm_onboarding_credit_disclaimer);
        experianLogo = (ImageView) view.findViewById(R.id.hm_approval_experian_logo);

        // Check if a readonly state was posted
        GenericEvent event = EventBus.getDefault().getStickyEvent(GenericEvent.class);

        if (event != null) {
            if (event.signalText != null) {
                if (event.signalText.equals("SetApprovalReadOnlyState")) {
                    Boolean ro = (Boolean) event.object;
                    if (ro != null) mReadonly = ro;
                    EventBus.getDefault().removeStickyEvent(GenericEvent.class);
                }
            }
        }

        // Initialize readonly state.
        setReadonly(mReadonly);

        errorMessageTextView = (HmTextView) view.findViewById(R.id.hm_custom_address_error_message);

        // When isViewShown is false the data is filled right away; otherwise filling is left to
        // the fragment-shown listener registered in onCreate.
        if (!isViewShown) {
            setApprovalData();
        }

        return view;
    }

    /**
     * Shows or hides the address score icon and stores the message that its tooltip will display
     * when tapped.
     */
    public void setAddressErrorInfo(boolean visible, String scoreError) {
        addressScoreErrorIcon.setVisibility(visible? View.VISIBLE: View.INVISIBLE);
        mAddressScoreError = scoreError;
    }

    public void setSsnErrorInfo(boolean visible, String scoreError) {
        ssnScoreErrorIcon.setVisibility(visible? View.VISIBLE: View.INVISIBLE);
        mSsnScoreError = scoreError;
    }

    /**
     * Hides both score icons and drops their tooltip messages.
     */
    public void clearProcessingIndicators() {
        setSsnErrorInfo(false, null);
        setAddressErrorInfo(false, null);
    }

    /**
     * Swaps the SSN input for its error layout. The text is only written in the error state, so
     * clearing the error keeps the old message hidden.
     */
    public void setSsnHint(boolean errorState, String string) {
        if (errorState) ssnErrorText.setText(string);
        ssnErrorLayout.setVisibility(errorState ? View.VISIBLE : View.INVISIBLE);
        ssnLayout.setVisibility(errorState ? View.INVISIBLE : View.VISIBLE);
    }

    /**
     * Swaps the address hint for the error text; the address hint keeps its text while hidden.
     */
    public void setAddressHint(boolean errorState, String string) {
        if (errorState) addressErrorText.setText(string);
        addressErrorText.setVisibility(errorState ? View.VISIBLE : View.INVISIBLE);
        addressHint.setVisibility(!errorState ? View.VISIBLE : View.INVISIBLE);
    }

    /**
     * Leaving the error state replays the birth field's slide-out (mode 2) so the hint returns to
     * its resting place.
     */
    public void setDobHint(boolean errorState, String string) {
        if (errorState)
            birthErrorText.setText(string);
        else
            // Update hint state.
            birthHelper.performField(birthOutAnimatorSet, 2);

        birthErrorText.setVisibility(errorState ? View.VISIBLE : View.INVISIBLE);
        birthHint.setVisibility(errorState ? View.INVISIBLE : View.VISIBLE);
        birthHintBack.setVisibility(!errorState ? View.VISIBLE : View.INVISIBLE);
    }

    /**
     * Rebuilds the UI by calling onCreateView into the existing root view. That rebinds every
     * field and resets the masks and default dates, so the data is refilled when the fragment is
     * shown, because onCreateView only fills it when it is not shown.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Redraw the fragment
        ViewGroup superView = (ViewGroup) getView();
        if (superView != null) {
            superView.removeAllViewsInLayout();
            View view = onCreateView(getActivity().getLayoutInflater(), superView, null);
            superView.addView(view);
            if (isViewShown) {
                setApprovalData();
            }
        }
    }

    /**
     * In editable mode, taps on the birth and address views open the pickers. In readonly mode
     * those listeners are removed, the SSN cannot be edited, and the prompts change to plain
     * labels.
     */
    public void setReadonly(boolean readOnly) {
        if (getActivity() == null || !isAdded())
            return;

        // Initialize listeners
        if (!readOnly) {
            birthLayout.setOnClickListener(this);
            addressLayout.setOnClickListener(this);
            addressHint.setOnClickListener(this);
            addressErrorText.setOnClickListener(this);
            birthErrorText.setOnClickListener(this);
        } else {
            ssnLayout.setEditable(false);
            birthLayout.setOnClickListener(null);
            addressHint.setOnClickListener(null);
            addressErrorText.setOnClickListener(null);
            birthErrorText.setOnClickListener(null);
        }

        // Initialize address items
        addressHint.setHint(getString( readOnly ? R.string.hm_current_address :
                R.string.hm_what_s_your_current_address));

        // Initialize birth items
        birthHint.setText(getString( readOnly ? R.string.hm_date_of_birth :
                R.string.hm_what_s_your_date_of_birth));
        birthHintBack.setText(getString( readOnly ? R.string.hm_date_of_birth :
                R.string.hm_what_s_your_date_of_birth));

        // Initialize ssn items
        ssnLayout.setHintText(getString( readOnly ? R.string.hm_social_security_number :
                R.string.hm_what_s_your_social_security_number));
        ssnLayout.setEditable(!readOnly);

        // Misc items
        disclaimerText.setVisibility(readOnly? View.GONE : View.VISIBLE);
        experianLogo.setVisibility(readOnly? View.GONE: View.VISIBLE);
    }

    /**
     * Clears focus from the whole window, not just this fragment's views.
     */
    public void clearFocus() {
        if (getActivity() == null || getActivity().isDestroyed() || getActivity().isFinishing())
            return;

        // Clear all focus in the view
        getActivity().getWindow().getDecorView().clearFocus();

    }

    /**
     * Fills the fields from the global user returned by HmApplication.getUser_2().
     */
    public void setApprovalData() {
        // Set approval data from the global model
        setApprovalData(HmApplication.getUser_2());
    }

    /**
     * Refills the fields from the local copy; onEvent uses this after "ClearSsn".
     */
    public void setLocalApprovalData() {
        // Set approval data from the local model
        setApprovalData(currentUserInfo);
    }

    /**
     * Masks both fields, writes SSN, date and address into the views, copies the date and a valid
     * address into the local user, stores the baseline for isModified and posts "DataChanged".
     */
    private void setApprovalData(HmUser approvalUserData) {
        // Read the information from the info passed in
        if (!isAdded()) return;

        // Fill in ssn text
        String tmpSsn = approvalUserData.getSsn();
        // The SSN is masked before its value is written, so it is never displayed in plain form.
        hideShowSsn(true);
        if (Helper.hasData(tmpSsn)) {
            ssnLayout.setText(tmpSsn);
            HmLog.d(TAG, "setApprovalData", "jjjjj - animating ssn");
            ssnLayout.slideOut();
        }
        else {
            // Clear it
            ssnLayout.setText("");
            // An empty SSN is cleared and the field slides back in, showing the prompt instead of
            // a value.
            ssnLayout.slideIn();
        }

        // Fill in DOB values
        hideShowDob(true);
        HmSimpleDate BirthdateString = approvalUserData.getBirthdate();
        if (BirthdateString != null && BirthdateString.getCalendar() != null) {
            // Save off the birthdate
            currentUserInfo.setBirthdate(BirthdateString);
            birthDateSet = true;
            mBirthDate = (GregorianCalendar) BirthdateString.getCalendar();
        }
        else {
            // Without a stored date, birthDateSet stays false, so verified fails until the picker
            // is used, even though a default date is loaded for the picker.
            birthDateSet = false;
            // Use the default birth date.
            mBirthDate = (GregorianCalendar) mFirstBirthDate.clone();
        }

        if (birthDateSet) {
            // Slide it out to show the date
            HmLog.d(TAG, "setApprovalData", "jjjjj - animating DOB");
            // Mode 1 slides the hint out of the way so the date text can be shown, still masked by
            // hideShowDob.
            birthHelper.performField(birthOutAnimatorSet, 1);
            UiHelper.displayStandardDate(birthTextView, mBirthDate);
            hideShowDob(true);
        }

        HmAddress address = approvalUserData.getCurrent_address();
        if (address != null && address.isValid()) {
            // Set address info
            addressHint.setText(address.getAddressFormatted());
            HmLog.d(TAG, "setApprovalData", "jjjjj - animating address");

            currentUserInfo.setCurrent_address(address);
            // A valid address is also pushed to the user manager, not only kept on the local copy.
            HmApplication.getInstance().getUserManager().setCurrentAddress(address);
        }

        // The baseline takes a clone of mBirthDate because onDateSet edits mBirthDate in place.
        // With a shared object, isModified would always see the two dates as equal.
        setOriginalData(addressHint.getText().toString(), (GregorianCalendar) mBirthDate.clone(), tmpSsn);
        HmLog.d(TAG, "setApprovalData", "hhhhh - new GenericEvent(DataChanged)");
        EventBus.getDefault().post(new GenericEvent("DataChanged"));
    }

    /**
     * The SSN baseline is trimmed, and it becomes "" when Helper.hasData rejects it, which matches
     * the trimmed comparison in isModified.
     */
    private void setOriginalData(String address, GregorianCalendar birthDate, String ssn) {
        mSaveBirthDate = birthDate;
        mSaveSsn = Helper.hasData(ssn) ? ssn.trim() : "";
    }

    /**
     * Returns "" before the view is created, so the validity checks fail rather than reading an
     * unbound field.
     */
    private String getSsn() {
        if (ssnLayout != null) {
            return ssnLayout.getText();
        } else {
            return "";
        }
    }

    /**
     * Checks the local copy, which setApprovalData fills only with an address that passed isValid.
     */
    public boolean isAddressValid() {
        HmUser user = getCurrentUserInfo();
        return user != null && user.getCurrent_address() != null && user.getCurrent_address().isValid();
    }

    @Override
    public boolean verified() {
        // Ensure it's valid
        // Full SSN is required even if the user goes to details and uses last4 to access it
        return (Helper.isValidSsn(getSsn()) && birthDateSet && isAddressValid());
    }


    /**
     * Counts any characters, including spaces, as data.
     */
    public boolean ssnHasData() {
        // determine if the ssn field has any text
        return (getSsn().length() != 0);
    }

    public boolean isSsnValid() {
        return Helper.isValidSsn(getSsn());
    }

    public boolean isDobSet() {
        return birthDateSet;
    }

    /**
     * Unlike verified, this requires a birth date on the local copy instead of the birthDateSet
     * flag.
     */
    public boolean isApprovalComplete() {
        HmLog.d(TAG, "isApprovalComplete", "hhhhh - currentUserInfo.getBirthdate() != null = " + (currentUserInfo.getBirthdate() != null));
        HmLog.d(TAG, "isApprovalComplete", "hhhhh - isSsnValid() = " + isSsnValid());
        HmLog.d(TAG, "isApprovalComplete", "hhhhh - address isValid = " + (currentUserInfo.getCurrent_address() != null && currentUserInfo.getCurrent_address().isValid()));
        return (isSsnValid() &&
                currentUserInfo.getBirthdate() != null &&
                currentUserInfo.getCurrent_address() != null &&
                currentUserInfo.getCurrent_address().isValid());
    }

    /**
     * Compares the trimmed SSN field and the birth date with the baseline; address changes are not
     * counted. This needs setApprovalData to have run first so that the baseline dates are set.
     */
    public boolean isModified() {
        return (!ssnLayout.getText().trim().equals(mSaveSsn)
                || !(mSaveBirthDate.equals(mBirthDate)));
    }

    public void hideKeyboard() {
        ssnLayout.hideKeyboard(true);
    }

    /**
     * Call before the entry animation so the SSN field does not take focus too early.
     */
    public void initialize() {
        // Tell the input control that we don't want it's dirty logic to take
        // effect quite yet. Ideally, it will wait until the animation is complete.
        ssnLayout.setAllowRequestFocus(false);
    }

    @Override
    public void onClick(View v) {
        // Dispatches on view id. Taps on an error view first clear the error state, then open the
        // same picker as the normal field.
        switch (v.getId()) {

            case R.id.hm_onboarding_dob_layout:
                launchDobPicker();
                break;
            case R.id.hm_onboarding_dob_error:
                setDobHint(false, null);
                launchDobPicker();
                break;
            case R.id.hm_onboarding_address_hint:
                launchAddressFragment();
                break;
            case R.id.hm_onboarding_address_error:
                setAddressHint(false, null);
                launchAddressFragment();
                break;
            case R.id.hm_onboarding_address_score_icon:
                if (isAdded()) {
                    Activity activity = getActivity();
                    if (activity != null) {
                        UiHelper.showToolTip(activity, addressScoreErrorIcon, mAddressScoreError, Tooltip.Gravity.TOP);
                    }
                }
                break;
            case R.id.hm_onboarding_ssn_score_icon:
                if (isAdded()) {
                    Activity activity = getActivity();
                    if (activity != null) {
                        UiHelper.showToolTip(activity, ssnScoreErrorIcon, mSsnScoreError, Tooltip.Gravity.TOP);
                    }
                }
                break;
            // Tapping the SSN error restores the input, allows it to take focus and slides it out
            // so the user can type.
            case R.id.hm_onboarding_ssn_error_layout:
                setSsnHint(false, null);
                ssnLayout.setAllowRequestFocus(true);
                ssnLayout.slideOut(true);
                break;
            case R.id.hm_onboarding_dob_show_hide:
                HmLog.d(TAG, "onClick", "kkkkk - mHideDob:" + mHideDob);
                // Toggles the mask; unmasking may first require the last-4 check in hideShowDob.
                hideShowDob(!mHideDob);
                break;
            case R.id.hm_profile_ssn_show_hide:
                hideShowSsn(!mHideSsn);
                break;
        }
    }

    /**
     * Posts "ShowCustomAddress" so another subscriber can show address entry. If a view has focus,
     * it also hides the keyboard and collapses an expanded SSN field that holds only whitespace.
     */
    private void launchAddressFragment() {
        HmLog.d(TAG, "onClick", "jjjjj - animating address");
        EventBus.getDefault().post(new GenericEvent("ShowCustomAddress"));

        InputMethodManager inputManager = (InputMethodManager)
                getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        if (getActivity() != null && getActivity().getCurrentFocus() != null) {
            inputManager.hideSoftInputFromWindow(getActivity().getCurrentFocus().getWindowToken(),
                        InputMethodManager.HIDE_NOT_ALWAYS);

            if (ssnLayout.mExpanded && Helper.isNullorEmptyTrimmed(getSsn())) {
                ssnLayout.slideIn();
            }
        }
    }

    /**
     * Hides the SSN keyboard before the date dialog opens; the returned dialog is kept in
     * birthPickerDialog.
     */
    private void launchDobPicker() {
        ssnLayout.hideKeyboard(true);
        birthPickerDialog = setPickerDialog();
    }

    /**
     * Reads the global user. For a nine-character SSN it returns substring(5, 9), the last four
     * characters; for any other length, or null, it returns null, which means revealing needs no
     * check.
     */
    private String getLast4() {
        HmUser user = HmApplication.getUser_2();
        String ssn = user.getSsn();
        if (ssn != null && ssn.length() == 9) {
            return ssn.substring(ssn.length()-4, ssn.length());
        }
        return null;
    }

    /**
     * Hiding switches to numeric password input. Showing reveals the SSN directly when getLast4 is
     * null; otherwise it starts a processing indicator and launches HmSsnLast4Activity, and
     * onActivityResult finishes the reveal.
     */
    private void hideShowSsn(boolean hide) {
        if (!isAdded()) return;
        if (hide) {
            mHideSsn = true;
            if (!mSsnPasswordType) {
                ssnLayout.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_VARIATION_PASSWORD);
                mSsnPasswordType = true;
            }
            ssnShowTextView.setText(getString(R.string.hm_show));

        }
        else {
            String last4 = getLast4();

            if (last4 == null) {
                ssnShowTextView.setText(getString(R.string.hm_hide));
                mSsnPasswordType = false;
                // Show the ssn as plain numeric input
                ssnLayout.setInputType(InputType.TYPE_CLASS_NUMBER);
                ssnLayout.setEditTextPositions();
                mHideSsn = false;
            }
            else {
                if (getActivity() == null || getActivity().isDestroyed() || getActivity().isFinishing())
                    return;

                Intent intent = HmSsnLast4Activity.getIntent(getActivity(), last4, mCategory);
                startProcessing(getString(R.string.hm_loading));
                startActivityForResult(intent, REQUEST_SSN_PINCODE_CODE);
            }
        }
    }

    /**
     * Works like hideShowSsn: hiding shows a mask string from the resources, and showing either
     * displays mBirthDate directly or goes through HmSsnLast4Activity first.
     */
    private void hideShowDob(boolean hide) {
        if (hide) {
            mHideDob = true;
            birthTextView.setText(getString(R.string.hm_mask_date));
            mDobPasswordType = true;
            birthShowTextView.setText(getString(R.string.hm_show));
        }
        else {
            String last4 = getLast4();

            if (last4 == null) {
                birthShowTextView.setText(getString(R.string.hm_hide));
                UiHelper.displayStandardDate(birthTextView, mBirthDate);
                mHideDob = false;
            }
            else {
                if (getActivity() == null || getActivity().isDestroyed() || getActivity().isFinishing())
                    return;

                Intent intent = HmSsnLast4Activity.getIntent(getActivity(), last4, mCategory);
                startProcessing(getString(R.string.hm_loading));
                startActivityForResult(intent, REQUEST_DOB_PINCODE_CODE);
            }
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Ends the processing indicator started before the last-4 activity was launched, whatever
        // the result.
        clearProcessing();

        ssnLayout.ignoreNext();
        ssnLayout.setEditTextPositions();

        // Only RESULT_OK reveals a field; a cancelled check leaves both fields masked.
        if (resultCode == Activity.RESULT_OK) {
            // The pincode was entered, so show the requested field.

            if (requestCode == REQUEST_SSN_PINCODE_CODE) {
                ssnShowTextView.setText(getString(R.string.hm_hide));
                mSsnPasswordType = false;
                ssnLayout.setInputType(InputType.TYPE_CLASS_NUMBER);
                ssnLayout.setEditTextPositions();
                mHideSsn = false;
            }

            if (requestCode == REQUEST_DOB_PINCODE_CODE) {
                mDobPasswordType = false;
                birthShowTextView.setText(getString(R.string.hm_hide));
                UiHelper.displayStandardDate(birthTextView, mBirthDate);
                mHideDob = false;
            }
        }
    }

    /**
     * Opens the dialog at mBirthDate, with mMinBirthDate as the latest choice. If the activity is
     * gone, the dialog is built but not shown and null is returned.
     */
    private DatePickerDialog setPickerDialog() {
        clearErrorMessage();
        birthPickerDialog = DatePickerDialog.newInstance(this, mBirthDate.get(Calendar.YEAR), mBirthDate.get(Calendar.MONTH), mBirthDate.get(Calendar.DAY_OF_MONTH));
        birthPickerDialog.setAccentColor(UiHelper.getColor(R.color.hm_guide_button_teal));
        birthPickerDialog.setMaxDate(mMinBirthDate);
        birthPickerDialog.setThemeDark(false);

        if (getActivity() == null || getActivity().isDestroyed() || getActivity().isFinishing())
            return null;

        // Collapse the empty ssn field.
        if (ssnLayout.mExpanded && Helper.isNullorEmptyTrimmed(getSsn())) {
            ssnLayout.slideIn();
        }

        birthPickerDialog.show(getActivity().getFragmentManager(), "Datepickerdialog");
        return birthPickerDialog;
    }

    @Override
    public void onDateSet(DatePickerDialog datePickerDialog, int year, int month, int day) {
        clearErrorMessage();
        birthDateSet = true;
        mBirthDate.set(Calendar.YEAR, year);
        mBirthDate.set(Calendar.MONTH, month);
        mBirthDate.set(Calendar.DAY_OF_MONTH, day);
        birthDateSet = true;

        HmLog.d(TAG, "onDateSet", "jjjjj - animating birthDate");
        setDobHint(false, null);
        birthHelper.performField(birthOutAnimatorSet, 1);

        HmLog.d(TAG, "onDateSet", "kkkkk - mHideDob:" + mHideDob);
        if (mHideDob) {
            birthTextView.setText(getString(R.string.hm_mask_date));
        }
        else {
            UiHelper.displayStandardDate(birthTextView, mBirthDate);
        }

        // Save off the birthdate date onto user
        HmSimpleDate holdDate = new HmSimpleDate(mBirthDate.getTime());
        currentUserInfo.setBirthdate(holdDate);
        HmLog.d(TAG, "onDateSet", "hhhhh - new GenericEvent(DataChanged)");
        EventBus.getDefault().post(new GenericEvent("DataChanged"));
    }

    /**
     * Clears the underline highlights and hides the address error message; it expects onCreateView
     * to have bound these views.
     */
    private void clearErrorMessage() {
        birthLine.setSelected(false);
        ssnLayout.setUnderlineSelection(false);
        errorMessageTextView.setVisibility(View.GONE);
    }

    @Override
    public void onResume() {
        super.onResume();
        HmLog.d(TAG, "onResume", "iiiii - entered");
        // Request focus for the control
        ssnLayout.refreshFocus();
        EventBus.getDefault().post(new GenericEvent("RequestFocus"));

    }

    @Override
    public void onStart() {
        super.onStart();
        EventBus.getDefault().register(this);
    }

    @Override
    public void onStop() {
        EventBus.getDefault().unregister(this);
        super.onStop();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Stops running SSN animations so they do not continue while the fragment is paused.
        ssnLayout.cancelAnimations();
    }

    @Override
    @Subscribe
    public void onEvent(GenericEvent ev) {
        super.onEvent(ev);

        if (ev.signalText.equals("SetApprovalReadOnlyState")) {
            Boolean ro = (Boolean) ev.object;
            if (ro != null) mReadonly = ro;
            EventBus.getDefault().removeStickyEvent(GenericEvent.class);
            setReadonly(mReadonly);
        }
        if (ev.signalText.equals("ClearSsn")) {
            currentUserInfo.setSsn(null);
            setLocalApprovalData();
        }
    }
}

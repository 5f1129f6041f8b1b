package com.ixvero.android.ui.common.fragments;

import android.animation.AnimatorInflater;
import android.animation.AnimatorSet;
import android.app.Activity;
import android.content.res.Configuration;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.AutoCompleteTextView;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.places.AutocompleteFilter;
import com.google.android.gms.location.places.Places;
import com.ixvero.android.HmApplication;
import com.ixvero.android.R;
import com.ixvero.android.events.GenericEvent;
import com.ixvero.android.lib.error.HmException;
import com.ixvero.android.lib.error.HmLog;
import com.ixvero.android.managers.core.HmAddress;
import com.ixvero.android.managers.http.HmHttpManager;
import com.ixvero.android.managers.location.HmGooglePlace;
import com.ixvero.android.managers.location.HmLocationManager;
import com.ixvero.android.managers.utils.Helper;
import com.ixvero.android.ui.HmBaseActivity;
import com.ixvero.android.ui.common.HmSlideUpFieldAnimate;
import com.ixvero.android.ui.controls.HmEditText;
import com.ixvero.android.ui.controls.HmSlideUpEditText;
import com.ixvero.android.ui.controls.HmTextView;
import com.ixvero.android.ui.controls.HmTrackingButton;
import com.ixvero.android.ui.listings.HmPlaceAdapter;
import com.ixvero.android.ui.util.UiHelper;
import com.ixvero.android.ui.widgets.HmSpinner;

import java.lang.ref.WeakReference;

import org.greenrobot.eventbus.EventBus;

/**
 * Onboarding Address Entry Fragment - Enter the addres menually.
 *
 */
public class HmCustomAddressEntryFragment extends HmGenericBaseFragment
                                            implements View.OnClickListener, AdapterView.OnItemClickListener,
                                                       GoogleApiClient.ConnectionCallbacks,
                                                       GoogleApiClient.OnConnectionFailedListener {

    //region Member Variables
    private static String TAG = HmCustomAddressEntryFragment.class.getSimpleName();

    /**
     * Address loaded in onCreate and replaced only by a successful save; verified() reads this
     * field, not what is currently typed in the fields.
     */
    public HmAddress mAddress;

    private ImageView locationClear;

    private AutoCompleteTextView addressEdit;
    private GoogleApiClient mGoogleApiClient;
    private HmPlaceAdapter mPlacesAdapter;
    /**
     * The first suggestion the places adapter reported. Pressing search in the address field uses
     * it when no row was tapped.
     */
    public HmPlaceAdapter.PlaceAutocomplete mLastPlace;
    private HmSlideUpEditText street1SlideEditText;
    private HmSlideUpEditText street2SlideEditText;
    private HmSlideUpEditText zipSlideEditText;
    private HmEditText street1EditText;
    private HmEditText street2EditText;
    private HmSlideUpEditText citySlideEditText;
    private HmEditText cityEditText;
    private HmEditText zipEditText;
    private HmTrackingButton saveAddressButton;
    private HmTextView errorMessageTextView;
    private HmSpinner mStatesSpinner;
    private HmLocationManager.LocationSpinnerAdapter statesAdapter;
    private boolean mFirstSpinnerLoad;
    private AnimatorSet statesInAnimatorSet;
    private AnimatorSet statesOutAnimatorSet;
    private HmSlideUpFieldAnimate statesHelper;

    //endregion

    //region Construction
    /**
     * Create the fragment.
     * @return
     */
    public static HmCustomAddressEntryFragment newInstance() {
        // Arguments are set before the fragment is attached, which the framework requires; the
        // bundle stays empty because onCreate reads the address from the user manager instead.
        HmCustomAddressEntryFragment fragment = new HmCustomAddressEntryFragment();
        Bundle args = new Bundle();
        fragment.setArguments(args);
        return fragment;
    }

    //endregion

    //region Lifecycle

    /**
     * Construction
     */
    public HmCustomAddressEntryFragment() {
        // Setting required variables
        super.setFragmentTag(TAG);
    }

    /**
     * On created.
     * @param savedInstanceState
     */
    @Override
    public void onCreate(final Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        HmLog.d(TAG, "onCreate", "bbbbb - entering");

        // Getting the current address
        mAddress = HmApplication.getInstance().getUserManager().getCurrentAddress();

        // Getting the google client.
        mGoogleApiClient = new GoogleApiClient.Builder(getActivity())
                .addApi(Places.GEO_DATA_API)
                .addApi(Places.PLACE_DETECTION_API)
                .addConnectionCallbacks(this)
                .addOnConnectionFailedListener(this).build();
    }

    /**
     * When creating the view.
     * @param inflater
     * @param container
     * @param savedInstanceState
     * @return The View.
     */
    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container,
                             final Bundle savedInstanceState) {

        // Inflating the layout.
        View view = inflater.inflate(R.layout.fragment_custom_address_entry, container, false);
        // Every inflation, including the one in onConfigurationChanged, gives the root a freshly
        // generated id.
        view.setId(UiHelper.generateViewId());
        // Consumes taps on empty parts of this layout so they don't reach views beneath it.
        view.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Just setting click listener so it won't pass to the outer layout.
            }
        });

        HmLog.d(TAG, "onCreateView", "bbbbb - entering");

        // Setting the slide layouts.
        street1SlideEditText = (HmSlideUpEditText) view.findViewById(R.id.hm_custom_address_1_layout);
        street2SlideEditText = (HmSlideUpEditText) view.findViewById(R.id.hm_custom_address_2_layout);
        citySlideEditText = (HmSlideUpEditText) view.findViewById(R.id.hm_custom_city_layout);
        zipSlideEditText = (HmSlideUpEditText) view.findViewById(R.id.hm_custom_zip_layout);

        // Getting the slide edit text.
        street1EditText = street1SlideEditText.getSlideUpEditText();
        street2EditText = street2SlideEditText.getSlideUpEditText();
        cityEditText = citySlideEditText.getSlideUpEditText();
        zipEditText = zipSlideEditText.getSlideUpEditText();

        // Adding the text watcher
        street1EditText.addTextChangedListener(textWatcher);
        street2EditText.addTextChangedListener(textWatcher);
        cityEditText.addTextChangedListener(textWatcher);
        zipEditText.addTextChangedListener(textWatcher);

        // Setting the emoji filters.
        street1EditText.setEmojiFilter();
        street2EditText.setEmojiFilter();
        cityEditText.setEmojiFilter();
        zipEditText.setEmojiFilter();
        // The number input class limits typed characters to digits. The raw phone type set next
        // changes only the keyboard shown, not that digit filter.
        zipEditText.setInputType(InputType.TYPE_CLASS_NUMBER);
        zipEditText.setRawInputType(InputType.TYPE_CLASS_PHONE);
        // Five characters fit a plain ZIP such as 12345; the longer 12345-6789 form cannot be
        // typed.
        zipSlideEditText.setMaxLength(5);

        // Setting the address autocomplete.
        addressEdit = (AutoCompleteTextView) view.findViewById(R.id.hm_onboarding_address_edittext);
        locationClear = (ImageView) view.findViewById(R.id.hm_onboarding_address_autocomplete_clear);
        locationClear.setOnClickListener(this);
        addressEdit.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Runs on the search action, on Enter, or whenever the event is null. Returning
                // false leaves the action unconsumed, so the default IME handling still runs.
                if ((actionId == EditorInfo.IME_ACTION_SEARCH)
                        || (event == null || event.getKeyCode() == KeyEvent.KEYCODE_ENTER)) {
                    // Done button hit, hide the keyboard.
                    HmLog.d(TAG, "onEditorAction", "IME done");
                    // The activity can be gone when a late IME action arrives. getSystemService
                    // and getCurrentFocus need a live one.
                    if (getActivity() != null && !getActivity().isDestroyed() && !getActivity().isFinishing()) {
                        InputMethodManager in = (InputMethodManager) getActivity().getSystemService(Activity.INPUT_METHOD_SERVICE);
                        if (getActivity() != null && getActivity().getCurrentFocus() != null) {
                            in.hideSoftInputFromWindow(getActivity().getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
                        }
                        // With nothing picked from the dropdown, the first suggestion is used as
                        // if it had been tapped.
                        if (mLastPlace != null) {
                            setCustomAddress(mLastPlace);
                            addressEdit.dismissDropDown();
                        }
                    }
                }
                return false;
            }
        });
        // Suggestions are limited to the US. That is why setCustomAddress strips the ", United
        // States" suffix.
        AutocompleteFilter filter = new AutocompleteFilter.Builder()
                .setCountry("US") // US Only
                .build();

        // Building the places adapter.
        mPlacesAdapter = new HmPlaceAdapter(getActivity(), android.R.layout.simple_list_item_1, null, filter);
        // Called with each new first result, so mLastPlace always follows the latest suggestion
        // list.
        mPlacesAdapter.setOnFirstEntry(new HmPlaceAdapter.OnFirstEntry() {
            @Override
            public void onFirstEntry(HmPlaceAdapter.PlaceAutocomplete firstEntry) {
                mLastPlace = firstEntry;
            }
        });
        if (mGoogleApiClient != null && mGoogleApiClient.isConnected()) {
            mPlacesAdapter.setGoogleApiClient(mGoogleApiClient);
        }
        addressEdit.setAdapter(mPlacesAdapter);
        addressEdit.setOnItemClickListener(this);
        addressEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                // don't care about this
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Setting the autocomplete using and X icon.
                if (locationClear != null) {
                    // The clear icon is selected only when the text has non-blank content, so "
                    // " counts as empty. Every keystroke also posts DataChanged.
                    locationClear.setSelected(addressEdit.getText().toString().trim().length() != 0);
                    EventBus.getDefault().post(new GenericEvent("DataChanged"));
                }
            }

            @Override
            public void afterTextChanged(Editable s) {
                // don't care about this
            }
        });

        // Adding focus listener.
        addressEdit.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                HmLog.d(TAG, "onFocusChange", "addressEdit");
                if (!hasFocus) {
                    UiHelper.hideKeyboard(v);
                }
            }
        });

        // Setting the edit text.
        street1EditText.setInputType(InputType.TYPE_TEXT_VARIATION_POSTAL_ADDRESS);
        street2EditText.setInputType(InputType.TYPE_TEXT_VARIATION_POSTAL_ADDRESS);
        // IME next moves through street 1, street 2, city and zip in that order. The zip field has
        // no listener and keeps the default IME behaviour.
        street1EditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if ((actionId == EditorInfo.IME_ACTION_NEXT)
                        || (event == null || event.getKeyCode() == KeyEvent.KEYCODE_ENTER)) {
                    // Moving to the next field.
                    HmLog.d(TAG, "onEditorAction", "IME done");
                    if (getActivity() != null && !getActivity().isDestroyed() && !getActivity().isFinishing()) {
                        street2SlideEditText.requestSlideUpFocus();
                    }
                }
                return false;
            }
        });
        street2EditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if ((actionId == EditorInfo.IME_ACTION_NEXT)
                        || (event == null || event.getKeyCode() == KeyEvent.KEYCODE_ENTER)) {
                    // Moving to the next field.
                    HmLog.d(TAG, "onEditorAction", "IME done");
                    if (getActivity() != null && !getActivity().isDestroyed() && !getActivity().isFinishing()) {
                        citySlideEditText.requestSlideUpFocus();
                    }
                }
                return false;
            }
        });
        cityEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if ((actionId == EditorInfo.IME_ACTION_NEXT)
                        || (event == null || event.getKeyCode() == KeyEvent.KEYCODE_ENTER)) {
                    // Moving to the next field.
                    HmLog.d(TAG, "onEditorAction", "IME done");
                    if (getActivity() != null && !getActivity().isDestroyed() && !getActivity().isFinishing()) {
                        zipSlideEditText.requestSlideUpFocus();
                    }
                }
                return false;
            }
        });

        // The address textview
        errorMessageTextView = (HmTextView) view.findViewById(R.id.hm_custom_address_error_message);

        // Setting the verify button.
        saveAddressButton = (HmTrackingButton) view.findViewById(R.id.hm_save_custom_address);
        saveAddressButton.setOnClickListener(this);
        // The selected state mirrors isAddressValid(), kept up to date by textWatcher and
        // setAddress. Selection does not disable clicks, so onClick validates again.
        saveAddressButton.setSelected(false);

        // Setting the states layout.
        RelativeLayout statesLayout = (RelativeLayout) view.findViewById(R.id.hm_address_states_layout);
        statesLayout.setOnClickListener(this);

        // Spinner the states
        statesAdapter = new HmLocationManager.LocationSpinnerAdapter(getActivity(), R.layout.spinner_profile, R.layout.spinner_profile_dropdown);
        mStatesSpinner = (HmSpinner) view.findViewById(R.id.hm_address_states_spinner);
        mStatesSpinner.setSpinnerEventsListener(new HmSpinner.OnSpinnerEventsListener() {
            @Override
            public void onSpinnerOpened() {
                hideAllKeyboard();
            }
            @Override
            public void onSpinnerClosed() {
                // NOT USED
            }
        });
        HmLog.d(TAG, "onItemSelected", "hhhhh - setting adapter");
        mStatesSpinner.setAdapter(statesAdapter);

        // The states
        HmTextView statesHint = (HmTextView) view.findViewById(R.id.hm_address_states_hint);
        HmTextView statesHintBack = (HmTextView) view.findViewById(R.id.hm_address_states_hint_back);

        // Setting the animation.
        statesInAnimatorSet = (AnimatorSet) AnimatorInflater.loadAnimator(getActivity(), R.animator.animator_slide_in_field);
        statesOutAnimatorSet = (AnimatorSet) AnimatorInflater.loadAnimator(getActivity(), R.animator.animator_slide_out_field);
        // The states spinner has no slide-up widget of its own. This helper animates its hint with
        // the in and out animator sets loaded above.
        statesHelper = new HmSlideUpFieldAnimate(mStatesSpinner, statesHint, statesHintBack, false);
        statesHelper.setOnOutAnimatorListener(new HmSlideUpFieldAnimate.OnOutAnimatorListener() {
            @Override
            public void onAnimatorEnd() {
                // Opens the dropdown only when the out animation was started by a tap on the
                // states layout. initialize clears mRequestFocus so loading an address does not
                // pop the list open.
                if (statesHelper.mRequestFocus && isVisible()) {
                    mStatesSpinner.performClick();
                }
            }
        });
        statesHelper.performField(statesInAnimatorSet, 0);
        mStatesSpinner.setOnTouchListener(new View.OnTouchListener() {
            public boolean onTouch(View v, MotionEvent event) {
                // Taking focus on touch down runs the focus listener below, which hides keyboards
                // before the dropdown opens. Returning false lets the spinner handle the touch as
                // usual.
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    mStatesSpinner.requestFocus();
                }
                return false;
            }
        });
        mStatesSpinner.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                // Losing focus plays the hint back in and hides the keyboard this spinner may have
                // left up.
                if (!hasFocus) {
                    UiHelper.hideKeyboard(v);
                    statesHelper.performField(statesInAnimatorSet, 2);
                } else {
                    hideAllKeyboard();
                }
            }
        });

        // Initializing with the current address.
        initialize(mAddress);
        if (isViewShown) {

        }

        // Returning the view.
        return view;
    }

    /**
     * On configuration changed.
     * @param newConfig The new config.
     */
    @Override
    public void onConfigurationChanged(final Configuration newConfig) {
        // Rebuilds the UI inside the existing root instead of recreating the fragment.
        // onCreateView runs again, so every view field, adapter and listener is replaced, and
        // initialize reloads the fields from mAddress. Text typed but not saved is replaced by
        // mAddress.
        super.onConfigurationChanged(newConfig);

        // Getting the content view.
        ViewGroup view = (ViewGroup) getView();
        if (view != null) {
            // Clearing the views.
            view.removeAllViewsInLayout();
            // Assumes an attached activity. The old root is passed as the container with attach
            // false, then the new view is added to it.
            View newView = onCreateView(getActivity().getLayoutInflater(), view, null);
            view.addView(newView);
        }
    }

    /**
     * Cancel focus requests.
     */
    private void cancelFocusAll() {
        street1SlideEditText.cancelRequestFocus();
        street2SlideEditText.cancelRequestFocus();
        citySlideEditText.cancelRequestFocus();
        zipSlideEditText.cancelRequestFocus();
    }

    /**
     * Hide all the keyboard edit texts.
     */
    private void hideAllKeyboard() {
        UiHelper.hideKeyboard(addressEdit);
        UiHelper.hideKeyboard(street1EditText);
        UiHelper.hideKeyboard(street2EditText);
        UiHelper.hideKeyboard(cityEditText);
        UiHelper.hideKeyboard(zipEditText);
    }

    /**
     * When the view is created.
     * @param view The view.
     * @param savedInstanceState The saved instance.
     */
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        HmLog.d(TAG, "onViewCreated", "bbbbb - entering");
        // onViewCreated runs after onCreateView, so the slide fields are bound here. initialize
        // has already turned off focus requests while loading.
        street1SlideEditText.setRequestFocusAfterFirstSlideOut(true);
        street2SlideEditText.setRequestFocusAfterFirstSlideOut(true);
        citySlideEditText.setRequestFocusAfterFirstSlideOut(true);
        zipSlideEditText.setRequestFocusAfterFirstSlideOut(true);
    }

    /**
     * Function, initializing the layout with the user address.
     */
    private void initialize(HmAddress address) {
        HmLog.d(TAG, "initialize", "bbbbb - initialize");

        // Disabling focus for all the slide edit texts.
        street1SlideEditText.setAllowRequestFocus(false);
        street2SlideEditText.setAllowRequestFocus(false);
        citySlideEditText.setAllowRequestFocus(false);
        zipSlideEditText.setAllowRequestFocus(false);

        // Setting the address.
        if (address != null) {
            // setAddress decides several slide states from the street value alone. The checks
            // below slide out each field by its own value.
            setAddress(address);
            // Cleared so the states out animation below does not open the dropdown when its
            // listener fires.
            statesHelper.mRequestFocus = false;
            zipEditText.setText(address.getZipcode());

            // Setting the hint.
            if (Helper.hasData(address.getStreet_address())) {
                street1SlideEditText.slideOut();
            }
            if (Helper.hasData(address.getUnit_number())) {
                street2SlideEditText.slideOut();
            }
            if (Helper.hasData(address.getCity())) {
                citySlideEditText.slideOut();
            }
            if (Helper.hasData(address.getState())) {
                statesHelper.performField(statesOutAnimatorSet, 1);
            }
            if (Helper.hasData(address.getZipcode())) {
                zipSlideEditText.slideOut();
            }
            // Focuses the address field 700 ms later, once the slide animations have had time to
            // play. Runs only when an address was loaded.
            addressEdit.postDelayed(new SetAddressRunnable(this), 700);
        }
    }

    /**
     * Static with a weak reference, so a pending post on addressEdit does not keep the fragment
     * alive.
     */
    private static class SetAddressRunnable implements Runnable {
        //region Member Variables
        private WeakReference<HmCustomAddressEntryFragment> wFragment;
        //endregion

        //region Construction

        /**
         * Constructor
         * @param fragment Reference the fragment.
         */
        public SetAddressRunnable(HmCustomAddressEntryFragment fragment ) {
            wFragment = new WeakReference<>(fragment);
        }

        //endregion

        //region Runnable Override

        @Override
        public void run() {
            HmLog.d(TAG, "setLeasaData", "t1357 - checking is added");

            // Focusing the address field if the fragment is still added.
            HmCustomAddressEntryFragment fragment = wFragment.get();
            // The fragment may have been collected or detached during the 700 ms delay. Only an
            // added fragment has live views to focus.
            if (fragment != null && fragment.isAdded()) {
                fragment.addressEdit.requestFocus();
            }
        }

        //endregion
    }

    //endregion

    //region OnClick Turn the edit text to show address

    /**
     * On click event.
     * @param v The view clicked.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.hm_onboarding_address_layout: {
                // Showing the address custom address.
                HmLog.d(TAG, "onClick", "jjjjj - animating address");
                EventBus.getDefault().post(new GenericEvent("ShowCustomAddress"));
            } break;
            // Clears both the field and the stored current address. mAddress keeps its value, so
            // verified() is unchanged by this.
            case R.id.hm_onboarding_address_autocomplete_clear: {
                addressEdit.setText("");
                HmApplication.getInstance().getUserManager().setCurrentAddress(null);
                EventBus.getDefault().post(new GenericEvent("DataChanged"));

            } break;
            case R.id.hm_address_states_layout: {

                // Show the dropdown list.
                if (getView() != null) {
                    // Moves focus to the root view, so the edit texts lose focus before the states
                    // animation starts.
                    getView().requestFocus();
                }
                // Makes the out animation's end listener open the dropdown.
                statesHelper.mRequestFocus = true;
                statesHelper.performField(statesOutAnimatorSet, 1, false);

            } break;
            case R.id.hm_save_custom_address: {
                if (isAddressValid()) {
                    // mAddress is replaced by a new object built from the fields, marked current,
                    // and stored as the user's current address.
                    mAddress = getAddress();
                    HmApplication.getInstance().getUserManager().setCurrentAddress(mAddress);
                    EventBus.getDefault().post(new GenericEvent("SaveCustomAddress"));
                } else {
                    showAddressError();
                }
            } break;
        }
    }

    //endregion

    //region Methods

    /**
     * Determines if the data in this fragment is verified to be correct.
     * @return True if valid, otherwise false.
     */
    @Override
    public boolean verified() {
        // Depends on the last saved or loaded address. Text typed since then does not count until
        // it is saved.
        return mAddress != null && mAddress.isValid();
    }

    /**
     * Showing address verification error .
     */
    private void showAddressError() {
        errorMessageTextView.setText(R.string.hm_complete_all_fields);
        errorMessageTextView.setVisibility(View.VISIBLE);
    }

    /**
     * Determines if all the address has been entered correctly
     * @return True if valid, otherwise false
     */
    private boolean isAddressValid() {
        // Street 2 is optional. Values are trimmed, so whitespace alone does not count as data,
        // and the zip must pass Helper.isValidZip.
        return  (Helper.hasData(street1EditText.getText().toString().trim()) &&
                Helper.hasData(cityEditText.getText().toString().trim()) &&
                mStatesSpinner.getSelectedItem() != null &&
                Helper.isValidZip(zipEditText.getText().toString().trim()));
    }

    /**
     * Getting the HmAddress from the text edits.
     * @return
     */
    public HmAddress getAddress() {
        HmAddress address = new HmAddress();
        address.setStreet_address(street1EditText.getText().toString().trim());
        address.setUnit_number(street2EditText.getText().toString().trim());
        address.setCity(cityEditText.getText().toString().trim());

        // Getting the selected state item.
        if (mStatesSpinner.getSelectedItem() != null) {
            // The cast assumes every item in statesAdapter is an HmGeoState. Only its code is
            // stored.
            HmLocationManager.HmGeoState state = (HmLocationManager.HmGeoState) mStatesSpinner.getSelectedItem();
            address.setState(state.code);
        }

        // Getting the zipcode.
        address.setZipcode(zipEditText.getText().toString().trim());
        // Marked current because the save path stores this object as the user's current address.
        address.setCurrent(true);
        return address;
    }

    /**
     * Setting the address to the text edits.
     * @param address The address to load.
     */
    public void setAddress(HmAddress address) {
        // A null address leaves every field as it is.
        if (address != null) {

            street1EditText.setText(address.getStreet_address());
            if (Helper.hasData(address.getStreet_address())) {
                street1SlideEditText.slideOut();
            } else {
                street1SlideEditText.slideIn();
            }

            street2EditText.setText(address.getUnit_number());
            if (Helper.hasData(address.getStreet_address())) {
                street2SlideEditText.slideOut();
            } else {
                street2SlideEditText.slideIn();
            }

            cityEditText.setText(address.getCity());
            if (Helper.hasData(address.getStreet_address())) {
                citySlideEditText.slideOut();
            } else {
                citySlideEditText.slideIn();
            }

            // The state
            int index = HmLocationManager.indexOfStateList(address.getState());
            // An unknown or empty state (index -1) falls back to the first entry in the list.
            mStatesSpinner.setSelection((index == -1) ? 0 : index);
            if (Helper.hasData(address.getState())) {
                statesHelper.performField(statesOutAnimatorSet, 1, false);
            } else {
                mFirstSpinnerLoad = true;
                statesHelper.performField(statesInAnimatorSet, 2, false);
            }
            zipEditText.setText(address.getZipcode());
            if (Helper.hasData(address.getStreet_address())) {
                zipSlideEditText.slideOut();
            } else {
                zipSlideEditText.slideIn();
            }

            // Save the address button.
            saveAddressButton.setSelected(isAddressValid());
        }
    }

    //region HmFragment Overrides

    @Override
    public boolean onBackPressed() {
        // Not handling the back press.
        return false;
    }

    //endregion

    /**
     * Creating the onTextChanged listener.
     */
    TextWatcher textWatcher = new TextWatcher() {
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            // don't care about this
        }

        public void onTextChanged(CharSequence s, int start, int before, int count) {
            // don't care about this
        }

        // Uses saveAddressButton, so no text may reach these fields before it is bound.
        // initialize, which sets text, runs after it.
        public void afterTextChanged(Editable editable) {
            HmLog.d(TAG, "afterTextChanged", "entering - editable = " + editable.toString());
            HmLog.d(TAG, "afterTextChanged", "after format = " + editable.toString());
            saveAddressButton.setSelected(isAddressValid());
        }
    };

    //endregion

    //region OnItemClickListener Implementation

    /**
     * On item selected from the custom address dropdown.
     * @param parent
     * @param view
     * @param position
     * @param id
     */
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Retrieve the place ID of the selected item from the Adapter.
        // The adapter stores each Place suggestion in a PlaceAutocomplete object, from which we
        // read the place ID.
        HmPlaceAdapter.PlaceAutocomplete item = (HmPlaceAdapter.PlaceAutocomplete) parent.getItemAtPosition(position);
        setCustomAddress(item);
    }

    /**
     * Setting the custom address
     * @param item The item selected from autocomplete.
     */
    private void setCustomAddress(HmPlaceAdapter.PlaceAutocomplete item) {
        // Stripping the "United States" text
        addressEdit.setText(addressEdit.getText().toString().replace(", United States", ""));

        // Hide the keyboard.
        UiHelper.hideKeyboard(addressEdit);

        // Check the network connection. return if no network exists.
        boolean isConnected = (getBaseActivity() != null) ? getBaseActivity().checkNetworkAndShowError() : false;
        if (!isConnected) {
            // placeId is a CharSequence, so it is converted before the lookup.
            standardizeAddress(item.placeId.toString());
        }
    }

    /**
     * Standardize the google provided address.
     * @param placeId Place id of the address.
     */
    private void standardizeAddress(String placeId) {
        // The processing overlay is cleared in GetPlaceByIdListener.onSuccess or onFailure.
        if (getBaseActivity() != null) {
            getBaseActivity().setProcessing(true, getResources().getString(R.string.hm_loading_address_data));
        }
        // The listener holds only a weak reference, so a slow lookup does not keep the fragment
        // alive.
        HmApplication.getInstance().getLocationManager().getPlaceById(placeId, new GetPlaceByIdListener(this));
        EventBus.getDefault().post(new GenericEvent("userChanged"));
    }

    //endregion

    //region GoogleApiClient.ConnectionCallbacks Implementation

    /**
     * Called when the GoogleApiClient is connected.
     * @param arg0 Containing any data.
     */
    @Override
    public void onConnected(Bundle arg0) {
        // The adapter receives the client only after the connection succeeds.
        mPlacesAdapter.setGoogleApiClient(mGoogleApiClient);
        HmLog.d(TAG, "onConnected", "connectionResult: ");
    }

    /**
     * Called when the GoogleApiClient connection is suspended.
     * @param i
     */
    @Override
    public void onConnectionSuspended(int i) {
        HmLog.d(TAG, "onConnectionSuspended", "connectionResult: ");
    }

    //endregion

    //region Lifecycle Events

    /**
     * On Pause
     */
    @Override
    public void onPause() {
        super.onPause();
        // Clears focus and animations when the fragment leaves the foreground. onStop runs the
        // same cleanup again.
        cleanup();
    }

    /**
     * Cancel focus requests and animations and clear the focus.
     */
    private void cleanup() {

        // Canceling animations

        // The street
        if (street1SlideEditText != null) {
            street1SlideEditText.cancelRequestFocus();
            street1SlideEditText.cancelAnimations();
        }
        if (street1EditText != null) {
            street1EditText.clearFocus();
        }

        // The unit
        if (street2SlideEditText != null) {
            street2SlideEditText.cancelRequestFocus();
            street2SlideEditText.cancelAnimations();
        }
        if (street2EditText != null) {
            street2EditText.clearFocus();
        }

        // The city
        if (citySlideEditText != null) {
            citySlideEditText.cancelRequestFocus();
            citySlideEditText.cancelAnimations();
        }
        if (cityEditText != null) {
            cityEditText.clearFocus();
        }

        // The zip
        if (zipSlideEditText != null) {
            zipSlideEditText.cancelRequestFocus();
            zipSlideEditText.cancelAnimations();
        }
        if (zipEditText != null) {
            zipEditText.clearFocus();
        }
    }


    /**
     * On start.
     */
    @Override
    public void onStart() {
        super.onStart();
        HmLog.d(TAG, "onStart", "iiiii - entered");

        // Start Google autocomplete client.
        if (mGoogleApiClient != null) {
            // Reconnects on every start because onStop disconnects.
            mGoogleApiClient.connect();
        }
    }

    /**
     * On stop.
     */
    @Override
    public void onStop() {

        // Disconnect the autocomplete adapter, or cancel its pending connection.
        if (mGoogleApiClient != null && (mGoogleApiClient.isConnected() || mGoogleApiClient.isConnecting())) {
            mGoogleApiClient.disconnect();
        }

        // Cleanup references.
        cleanup();

        // The local cleanup runs before the superclass stop.
        super.onStop();
    }

    //endregion

    //region GoogleApiClient.OnConnectionFailedListener Implementation


    /**
     * Get the connection faile message from Google services.
     * @param connectionResult
     */
    @Override
    public void onConnectionFailed(ConnectionResult connectionResult) {
        HmLog.d(TAG, "onConnectionFailed", "connectionResult: " + connectionResult.toString());
    }

    //endregion

    //region GetPlaceByIdListener Listeners

    private static class GetPlaceByIdListener implements HmHttpManager.Listener<HmGooglePlace> {
        //region Member Variables
        private WeakReference<HmCustomAddressEntryFragment> wFragment;
        //endregion

        //region Construction
        /**
         * Default Constructor
         *
         * @param fragment The fragment.
         */
        public GetPlaceByIdListener(HmCustomAddressEntryFragment fragment) {
            wFragment = new WeakReference<>(fragment);
        }
        //endregion

        //region HmHttpManager.Listener Implementation
        /**
         * Called when the request is completed with success.
         * @param placeResponse The address response list.
         * @param tag The tag of the callback object.
         * @param maxAge The max-age of the response (optional)
         */
        @Override
        public void onSuccess(HmGooglePlace placeResponse, final String tag, final int maxAge) {

            // Create the address that'll be replacing the spinners data.
            final HmAddress cAddress = placeResponse.getAddress();

            // Get a weak reference to the fragment.
            final HmCustomAddressEntryFragment fragment;
            // Nothing happens if the fragment or its activity is gone. Neither the current address
            // nor the processing overlay is touched then.
            if (wFragment != null && (fragment = wFragment.get()) != null) {
                HmBaseActivity baseActivity = fragment.getBaseActivity();
                if (baseActivity != null) {
                    // A final copy so the UI runnable below can capture it.
                    final HmCustomAddressEntryFragment finalFragment = fragment;

                    // Checking if the address is valid.
                    if (cAddress.isValid()) {

                        // Updating the current address.
                        HmLog.d(TAG, "GeocoderTask - onPostExecute", "iiiii - data valid saving to onboarding");
                        // Stored and announced from the thread this callback runs on. Only the
                        // field update is moved to the UI thread.
                        cAddress.setCurrent(true);
                        HmApplication.getInstance().getUserManager().setCurrentAddress(cAddress);

                        // Posting a generic event to show address is valid
                        HmLog.d(TAG, "getPlaceById", "hhhhh - new GenericEvent(DataChanged)");
                        EventBus.getDefault().post(new GenericEvent("DataChanged"));

                        // Setting the address
                        baseActivity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // Making sure we didn't detach from fragment.
                                if (finalFragment != null && finalFragment.isAdded()) {
                                    finalFragment.setAddress(cAddress);
                                }
                            }
                        });
                    }

                    // Checking if we need to clear the processing.
                    if (baseActivity != null && !baseActivity.isFinishing()) {
                        baseActivity.clearProcessing();
                    }
                }
            }
        }

        @Override
        public void onNotModified() {
            // NOT USED!
        }

        /**
         * Called when the request is completed with a failure.
         * @param exception The exception thrown by the operation.
         */
        @Override
        public void onFailure(final HmException exception) {
            HmLog.d(TAG, "onFailure", "place lookup failed");
            final HmCustomAddressEntryFragment fragment;
            if (wFragment != null && (fragment = wFragment.get()) != null) {
                final HmBaseActivity baseActivity = fragment.getBaseActivity();
                if (baseActivity != null && !baseActivity.isFinishing()) {
                    baseActivity.clearProcessing();
                    baseActivity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            baseActivity.handleException(exception);
                        }
                    });
                }
            }
        }

        //endregion
    }

    //endregion

}

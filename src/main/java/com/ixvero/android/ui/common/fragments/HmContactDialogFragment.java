/*
 * Shows a full-screen translucent dialog that lets the user email about a listing, call its
 * property, or book or edit a tour. The factories put the listing or property, category,
 * subcategory and flags into the arguments. onCreateDialog reads them back, inflates one of two
 * layouts and wires the click handlers. The call path opens the dialer, registers a static
 * EndCallListener with the application's TelephonyManager and records lead events. When that call
 * goes off-hook with a number equal to mPhone, postCall sends it to the messaging manager, and
 * PostCallListener then clears processing and finishes the host activity. mContext is set only by
 * the factories and is not restored from arguments, so every handler checks it for null and casts
 * it to HmBaseActivity.
 */
package com.ixvero.android.ui.common.fragments;

import android.app.Dialog;
import android.app.DialogFragment;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.view.View;

import com.ixvero.android.HmApplication;
import com.ixvero.android.R;
import com.ixvero.android.events.GenericEvent;
import com.ixvero.android.lib.error.HmException;
import com.ixvero.android.lib.error.HmLog;
import com.ixvero.android.lib.tracker.HmAppSee;
import com.ixvero.android.lib.tracker.HmTrackAs;
import com.ixvero.android.managers.core.HmNull;
import com.ixvero.android.managers.http.HmHttpManager;
import com.ixvero.android.managers.listing.HmListing;
import com.ixvero.android.managers.listing.HmProperty;
import com.ixvero.android.managers.utils.Helper;
import com.ixvero.android.ui.HmBaseActivity;
import com.ixvero.android.ui.controls.HmTextView;
import com.ixvero.android.ui.messages.HmMessagingActivity;
import com.ixvero.android.ui.util.HmPhoneTextWatcher;
import com.ixvero.android.ui.util.UiHelper;
import com.ixvero.android.ui.util.dialog.HmStandardAlertDialog;

import java.lang.ref.WeakReference;

import org.greenrobot.eventbus.EventBus;

public class HmContactDialogFragment extends DialogFragment {
    /**
     * Instance field rather than static; PostCallListener reads it through the fragment it holds.
     */
    private final String TAG = HmContactDialogFragment.class.getSimpleName();
    private static final int BOOKING_RENTER_STATUS_REQUEST_CODE = 660;

    private static final String KEY_CATEGORY = "KEY_CATEGORY";
    private static final String KEY_SUBCATEGORY = "KEY_SUBCATEGORY";
    private static final String KEY_LISTING = "KEY_LISTING";
    private static final String KEY_PROPERTY = "KEY_PROPERTY";
    /**
     * Static, so only one call listener stays registered across all dialog instances; each new
     * dial unregisters the previous one before storing its own.
     */
    private static PhoneStateListener sCallListener;
    private static final String KEY_FROM_TOUR = "KEY_FROM_TOUR";
    private static final String KEY_SHOW_TOUR = "KEY_SHOW_TOUR";

    private HmListing mListing;
    private HmProperty mProperty;
    private String mCategory;
    private String mSubCategory;
    private String mPhone;
    /**
     * Holds the context passed to a factory. Handlers and PostCallListener cast it to
     * HmBaseActivity, so callers must pass an HmBaseActivity or a ClassCastException follows.
     */
    private WeakReference<Context> mContext;
    private boolean mFromTour;
    private boolean mShowTour;
    /**
     * Created fresh in each onCreateDialog; postCall hands it to the messaging manager.
     */
    private PostCallListener postCallListener;

    /**
     * A null listing, category or subcategory is left out of the bundle, so onCreateDialog reads
     * null for it.
     */
    public static HmContactDialogFragment newInstance(Context context, HmListing listing, boolean fromTour, String category, String subCategory, boolean showTour) {
        HmContactDialogFragment fragment = new HmContactDialogFragment();
        fragment.mContext = new WeakReference<Context>(context);

        Bundle args = new Bundle();
        if (listing != null) {
            args.putSerializable(KEY_LISTING, listing);
        }
        args.putBoolean(KEY_SHOW_TOUR, showTour);

        args.putBoolean(KEY_FROM_TOUR, fromTour);
        if (category != null) {
            args.putString(KEY_CATEGORY, category);
        }
        if (subCategory != null) {
            args.putString(KEY_SUBCATEGORY, subCategory);
        }

        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Stores a property without a listing. The tour layout is then not inflated, and the email
     * button shows the problem alert because mListing stays null.
     */
    public static HmContactDialogFragment newInstance(Context context, HmProperty property, boolean fromTour, String category, String subCategory, boolean showTour) {
        HmContactDialogFragment fragment = new HmContactDialogFragment();
        fragment.mContext = new WeakReference<Context>(context);
        Bundle args = new Bundle();
        if (property != null) {
            args.putSerializable(KEY_PROPERTY, property);
        }
        args.putBoolean(KEY_SHOW_TOUR, showTour);

        args.putBoolean(KEY_FROM_TOUR, fromTour);
        if (category != null) {
            args.putString(KEY_CATEGORY, category);
        }
        if (subCategory != null) {
            args.putString(KEY_SUBCATEGORY, subCategory);
        }

        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Stores no category or subcategory, so mCategory stays null and the extra trackLead on
     * off-hook is skipped.
     */
    public static HmContactDialogFragment newInstance(Context context, HmListing listing, boolean fromTour, boolean showTour) {
        HmContactDialogFragment fragment = new HmContactDialogFragment();
        fragment.mContext = new WeakReference<Context>(context);

        Bundle args = new Bundle();
        if (listing != null) {
            args.putSerializable(KEY_LISTING, listing);
        }
        args.putBoolean(KEY_FROM_TOUR, fromTour);
        args.putBoolean(KEY_SHOW_TOUR, showTour);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        // Null is returned when the activity is gone or finishing, or when the new dialog has no
        // window.
        Dialog dialog = null;
        postCallListener = new PostCallListener(this);

        if (getActivity() != null && !getActivity().isDestroyed() && !getActivity().isFinishing()) {
            mCategory = getArguments().getString(KEY_CATEGORY);
            mSubCategory = getArguments().getString(KEY_SUBCATEGORY);
            mListing = (HmListing) getArguments().getSerializable(KEY_LISTING);
            mProperty = (HmProperty) getArguments().getSerializable(KEY_PROPERTY);
            // A listing's own property replaces any property argument, so the call button dials
            // the listing's property.
            if (mListing != null) {
                mProperty = mListing.getProperty();
            }

            mFromTour = getArguments().getBoolean(KEY_FROM_TOUR);
            mShowTour = getArguments().getBoolean(KEY_SHOW_TOUR);
            dialog = new Dialog(getActivity(), android.R.style.Theme_Translucent_NoTitleBar);
            View view = null;
            // The tour layout needs both the showTour flag and a listing; any other case uses the
            // plain contact layout.
            if (mShowTour && mListing != null) {
                view = getActivity().getLayoutInflater().inflate(R.layout.fragment_contact_with_tour_dialog, null);
            } else {
                view = getActivity().getLayoutInflater().inflate(R.layout.fragment_contact_dialog, null);
            }

            Drawable d = new ColorDrawable(Color.BLACK);
            // Alpha 130 out of 255 makes the black backdrop about 51% opaque (130 / 255 ≈ 0.51),
            // which dims the screen behind the content.
            d.setAlpha(130);

            // Without a window neither the backdrop nor the content can be set, so the method
            // returns null.
            if (dialog.getWindow() == null) {
                dialog = null;
            } else {
                dialog.getWindow().setBackgroundDrawable(d);
                dialog.getWindow().setContentView(view);


                if (mShowTour) {
                    HmTextView contactButton = (HmTextView) view.findViewById(R.id.hm_contact_item_tour_text_view);
                    String rentTourOptionLabel = "";
                    // A listing whose tour reports isFutureTour gets the edit label; a listing
                    // with no tour, or no listing at all, gets the book label.
                    if(mListing != null && mListing.getTour() != null){
                        rentTourOptionLabel = mListing.getTour().isFutureTour() ? getString(R.string.hm_edit_tour) : getString(R.string.hm_book_a_tour);
                    } else {
                        rentTourOptionLabel = getString(R.string.hm_book_a_tour);
                    }
                    contactButton.setText(rentTourOptionLabel);

                    contactButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            if (mContext != null) {
                                HmBaseActivity activity = (HmBaseActivity) mContext.get();
                                if (activity != null) {
                                    // The tour event is posted only when checkNetworkAndShowError
                                    // returns false.
                                    if (!activity.checkNetworkAndShowError()) {
                                        // The dialog does not handle the tour itself. It posts a
                                        // "ProcessTour" event carrying the listing on the default
                                        // EventBus and closes.
                                        EventBus.getDefault().post(new GenericEvent("ProcessTour", mListing));
                                        dismiss();
                                    }
                                }
                            }

                        }
                    });
                }

                view.findViewById(R.id.hm_contact_item_cancel_text_view).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        dismiss();
                    }
                });


                view.findViewById(R.id.hm_contact_item_email_text_view).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        if (mContext != null) {
                            final HmBaseActivity activity = (HmBaseActivity) mContext.get();
                            if (activity != null) {
                                if (!activity.checkNetworkAndShowError()) {
                                    // Without a listing there is nothing to message about. The
                                    // user sees an alert whose OK button finishes the host
                                    // activity, not just this dialog.
                                    if(mListing == null){
                                        if(activity != null){
                                            activity.showAlertDialog(HmApplication.getInstance().getString(R.string.hm_were_sorry), activity.getString(R.string.hm_problem_accessing_listing), HmApplication.getInstance().getString(R.string.hm_ok), new HmStandardAlertDialog.OnDialogClick() {
                                                @Override
                                                public void onClick() {
                                                    activity.finish();
                                                }
                                            });
                                        }

                                    } else {
                                        // The messaging screen gets the listing, the fromTour flag
                                        // and the tracking category and subcategory.
                                        Intent intent = HmMessagingActivity.getIntent(activity, mListing, mFromTour, mCategory, mSubCategory);
                                        startActivity(intent);
                                        dismiss();
                                    }
                                }
                            }
                        }

                    }
                });

                view.findViewById(R.id.hm_contact_item_call_text_view).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        if (mContext != null) {
                            final HmBaseActivity activity = (HmBaseActivity) mContext.get();
                            if (activity != null) {
                                if (!activity.checkNetworkAndShowError()) {

                                    // Uses mProperty first and falls back to the listing's
                                    // property. mProperty can be null here when only a listing set
                                    // by setListing is present.
                                    HmProperty property = null;
                                    if(mProperty != null){
                                        property = mProperty;
                                    } else if(mListing == null){
                                        property = null;
                                    } else {
                                        property = mListing.getProperty();
                                    }

                                    if(property == null){
                                        if(activity != null){
                                            activity.showAlertDialog(HmApplication.getInstance().getString(R.string.hm_were_sorry), activity.getString(R.string.hm_problem_accessing_listing), HmApplication.getInstance().getString(R.string.hm_ok), new HmStandardAlertDialog.OnDialogClick() {
                                                @Override
                                                public void onClick() {
                                                    activity.finish();
                                                }
                                            });
                                        }
                                    } else {
                                        // The unmasked number is kept in mPhone because
                                        // EndCallListener later compares the off-hook number with
                                        // it. An empty or missing number falls back to the
                                        // R.string.hm_customer_phone resource.
                                        if (property != null && !Helper.isNullorEmpty(property.getPhone_number())) {
                                            mPhone = HmPhoneTextWatcher.unmaskPhoneData(property.getPhone_number());
                                        } else {
                                            mPhone = getString(R.string.hm_customer_phone);
                                        }
                                        Intent intent = new Intent(Intent.ACTION_DIAL);
                                        // ACTION_DIAL only opens the dialer with the number filled
                                        // in; the user still has to place the call.
                                        intent.setData(Uri.parse("tel:" + mPhone));

                                        // The listener is registered with the application's
                                        // TelephonyManager, not the dialog, so it still receives
                                        // call states after the dialog is dismissed, until the
                                        // call ends.
                                        EndCallListener callListener = new EndCallListener();
                                        TelephonyManager mTM = (TelephonyManager) HmApplication.getInstance().getSystemService(Context.TELEPHONY_SERVICE);
                                        // A listener left by an earlier dial that never went
                                        // off-hook is replaced.
                                        if (sCallListener != null) {
                                            // Stops call-state callbacks to a listener left by an
                                            // earlier dial that was never unregistered by an
                                            // off-hook then idle sequence.
                                            mTM.listen(sCallListener, PhoneStateListener.LISTEN_NONE);
                                        }
                                        sCallListener = callListener;
                                        mTM.listen(callListener, PhoneStateListener.LISTEN_CALL_STATE);

                                        // Counts a lead as soon as the dialer opens.
                                        // EndCallListener may count a second one on off-hook if
                                        // mCategory is set.
                                        Helper.trackLead();

                                        // These placeholders stay in the events when no value
                                        // replaces them; tourId is never replaced on this path.
                                        String propertyName = "Property Name NA";
                                        String propertyId = "Property Id NA";
                                        String tourId = "Tour ID NA";

                                        if (property != null) {
                                            propertyId = property.getId();
                                            // the property may come without a listing
                                            if (mListing != null) {
                                                propertyName = mListing.getPropertyName();
                                            }
                                        }

                                        // Records two events: this one carries category and
                                        // subcategory, and the next one has neither.
                                        HmAppSee.addEvent(new HmTrackAs.HmTrackBuilder("LEAD_CALL_ATTEMPTED", mCategory, mSubCategory).propertyId(propertyId).propertyName(propertyName).tourId(tourId).build());

                                        HmAppSee.addEvent(new HmTrackAs.HmTrackBuilder("LEAD_CALL_ATTEMPTED").propertyId(propertyId).propertyName(propertyName).tourId(tourId).build());

                                        // The dialer is started before dismissing, while the
                                        // fragment is still attached and can call startActivity.
                                        startActivity(intent);
                                        dismiss();
                                    }
                                }
                            }
                        }
                    }
                });
                // Tapping the empty area around the options dismisses the dialog.
                view.findViewById(R.id.hm_contact_open_space).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        dismiss();
                    }
                });
            }

        }
        return dialog;

    }

    /**
     * onCreateDialog overwrites mListing from the arguments, so this only takes effect when called
     * after the dialog is created.
     */
    public void setListing(HmListing listing) {
        mListing = listing;
    }

    /**
     * Like setListing, this is overwritten by onCreateDialog if called before it.
     */
    public void setCategory(String category) {
        mCategory = category;
    }

    /**
     * Stretches the window to the full screen size from UiHelper so the dimmed backdrop covers
     * everything. Touching outside the content also cancels the dialog.
     */
    @Override
    public void onStart() {
        super.onStart();

        if (getDialog() != null) {
            if (getDialog().getWindow() != null) {
                getDialog().getWindow().setLayout(UiHelper.getScreenWidth(getActivity()), UiHelper.getScreenHeight(getActivity()));
            }
            getDialog().setCanceledOnTouchOutside(true);
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();

    }

    /**
     * On OFFHOOK, a number equal to mPhone counts as a call to this listing and reports it. The
     * listing id must parse as a long, or Long.parseLong throws. RINGING is only logged; IDLE after
     * OFFHOOK stops the listener.
     */
    private class EndCallListener extends PhoneStateListener {
        /**
         * Stays false until OFFHOOK, so an IDLE seen first, such as the state reported when
         * listening starts, keeps the listener registered.
         */
        private boolean mCallStarted;

        @Override
        public void onCallStateChanged(int state, String incomingNumber) {
            if (TelephonyManager.CALL_STATE_RINGING == state) {
                HmLog.d(TAG, "EndCallListener - ", "r1234 - RINGING, number: " + incomingNumber);
            }

            if (TelephonyManager.CALL_STATE_OFFHOOK == state) {
                mCallStarted = true;
                // Reads mPhone, mListing and mCategory from the enclosing fragment, so it uses the
                // values stored by the last dial on that instance.
                String phone = HmPhoneTextWatcher.unmaskPhoneData(incomingNumber);
                if (mPhone.equals(phone)) {
                    if (mListing != null && mListing.getId() != null) {
                        postCall(Long.parseLong(mListing.getId()));
                    }
                    if (mCategory != null) {
                        Helper.trackLead();
                    }
                }
                HmLog.d(TAG, "EndCallListener - ", "r1234 - OFFHOOK, number: " + incomingNumber);
            }

            if (state == TelephonyManager.CALL_STATE_IDLE) {
                HmLog.d(TAG, "EndCallListener - ", "r1234 - IDLE, number: " + incomingNumber);
                if (mCallStarted) {
                    TelephonyManager tm = (TelephonyManager) HmApplication.getInstance().getSystemService(Context.TELEPHONY_SERVICE);
                    // Unregisters after the call ends, so a finished call reports nothing more;
                    // sCallListener still points to this listener.
                    tm.listen(this, PhoneStateListener.LISTEN_NONE);
                }
            }
        }
    }

    /**
     * Reports the call to the messaging manager; the result arrives in postCallListener.
     */
    private void postCall(long listingId) {
        HmApplication.getInstance().getMessagingManager().postCall(listingId, postCallListener);
    }


    /**
     * Static and holding only a weak reference, so a pending request does not keep the fragment
     * alive. Once the fragment is collected, both callbacks do nothing.
     */
    public static class PostCallListener implements HmHttpManager.Listener<HmNull> {
        WeakReference<HmContactDialogFragment> wFragment;

        public PostCallListener(HmContactDialogFragment fragment) {
            wFragment = new WeakReference<HmContactDialogFragment>(fragment);
        }

        @Override
        public void onNotModified() {
            //Do nothing
        }

        @Override
        public void onSuccess(HmNull result, final String tag, int maxAge) {
            // On success, clears the activity's processing state and then finishes the activity.
            final HmContactDialogFragment fragment = wFragment.get();
            if (fragment != null) {
                final HmBaseActivity activity = (HmBaseActivity) fragment.mContext.get();
                if (activity != null) {
                    activity.clearProcessing();
                }
                HmLog.d(fragment.TAG, "PostCallListener", "yyyyy - onSuccess");
                if (activity != null) {
                    activity.finish();
                }
            }

        }

        @Override
        public void onFailure(HmException ex) {
            // On failure, only clears processing; the activity stays open.
            final HmContactDialogFragment fragment = wFragment.get();
            if (fragment != null) {
                if (fragment.mContext != null) {
                    final HmBaseActivity activity = (HmBaseActivity) fragment.mContext.get();

                    HmLog.d(fragment.TAG, "PostCallListener", "yyyyy - onSuccess");
                    if (activity != null) {
                        activity.clearProcessing();
                    }
                }
            }
        }
    }

}

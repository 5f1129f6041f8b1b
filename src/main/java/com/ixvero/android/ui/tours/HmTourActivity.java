/*
 * Hosts a tour flow that shows either a booking modal or the details of an existing tour. onCreate
 * picks the page from the intent: a numeric tour id string, a custom app URI whose first two parts
 * are tour and an integer, or a serialized listing with or without a tour attached. The chosen
 * page is kept in mCurrentPage, which onBackPressed and onRequestPermissionsResult read to decide
 * how to react. The application's tour manager is the state shared with other code. The listing
 * and current appointment are pushed to it here, and the appointment is set back to null in
 * onDestroy. Event bus messages switch pages, mark the tour as modified and refresh the details
 * once tours load, and the result intent asks the caller to refresh its tours.
 */
package com.ixvero.android.ui.tours;

import android.app.Activity;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;

import com.ixvero.android.HmApplication;
import com.ixvero.android.R;
import com.ixvero.android.events.GenericEvent;
import com.ixvero.android.lib.error.HmLog;
import com.ixvero.android.managers.listing.HmListing;
import com.ixvero.android.managers.tours.HmTour;
import com.ixvero.android.managers.tours.HmTourSet;
import com.ixvero.android.managers.utils.Helper;
import com.ixvero.android.ui.HmBackHandlerInterface;
import com.ixvero.android.ui.HmBaseFragment;
import com.ixvero.android.ui.common.activities.HmToolbarActivity;
import com.ixvero.android.ui.common.interfaces.INetworkRestoredListener;
import com.ixvero.android.ui.listings.HmToursLoadedEvent;
import com.ixvero.android.ui.util.dialog.HmStandardAlertDialog;
import com.ixvero.android.utils.UriToIntentMapper;

import java.lang.ref.WeakReference;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * Shows the tour booking modal for a listing, or the details of an existing tour.
 */
public class HmTourActivity extends HmToolbarActivity implements HmBackHandlerInterface, INetworkRestoredListener {
    private static String TAG = HmTourActivity.class.getSimpleName();
    private String CATEGORY = "TOURS";

    private HmTourDetailsFragment mTourDetailsFragment = null;

    private HmTourModalFragment mTourModalFragment = null;

    /**
     * Holds BOOKING_PAGE or TOURS_DETAIL_PAGE. It is written by showTourModal, showTourDetail,
     * onBackPressed and ShowConfirmationRunnable, and read by onBackPressed and
     * onRequestPermissionsResult.
     */
    private int mCurrentPage;
    /**
     * Stays 0 when no usable id arrives, and onCreate treats 0 as no tour, falling back to the
     * listing extra. The same id is looked up in the tour set when an HmToursLoadedEvent arrives.
     */
    private long mTourId;
    private HmListing mListing;
    /**
     * Set only by a Reload event. When true, onBackPressed returns RESULT_OK with flags asking the
     * caller to refresh its tours.
     */
    private boolean mModified;

    public static final String KEY_LISTING = "Listing";
    public static final String KEY_TOUR_ID = "TourID";
    private static final String KEY_CATEGORY = "KEY_CATEGORY";
    private static final String KEY_SUBCATEGORY = "KEY_SUBCATEGORY";
    private String mCategory;
    private String mSubCategory;

    private static final int BOOKING_PAGE = 0;
    private static final int TOURS_DETAIL_PAGE = 1;

    private static final int TOUR_ALERT_REQUEST_CODE = 654;
    private static final int RENTER_STATUS_REQUEST_CODE = 660;

    /**
     * Permission results kept when they arrive before the details fragment exists. Both stay null
     * until then and are handed to HmTourDetailsFragment.newInstance whenever that fragment is
     * created.
     */
    private String[] mPermissions;
    private int[] mGrants;


    /**
     * Set from a ShowTour event's payload. A back press on the booking page pops the modal back to
     * the details only when this is true, and otherwise finishes.
     */
    private boolean mEditMode;
    /**
     * True when onCreate opened the booking modal rather than the details. After a confirmation
     * the details fragment then still has to be added, because there is no details entry beneath
     * the modal to return to.
     */
    private boolean mCreateTourDetail;

    /**
     * The tags also name the back stack entries, so the show methods and onBackPressed can tell
     * which page is on top from the last entry's name.
     */
    private static final String TOUR_DETAIL_TAG = "TOUR_DETAIL";
    private static final String TOUR_MODAL_TAG = "TOUR_MODAL";

    private boolean mDeferRequestPermissionsExecution;

    /***************************************************************************
     *
     ** Function:	setListing()<br>
     ** Purpose:		Stores the listing as the tour manager's current listing<br>
     **
     ** @param listing		Listing<br>
     **
     ***************************************************************************
     */
    private void setListing(HmListing listing) {
        // Stored on the application-wide tour manager rather than in this activity.
        HmApplication.getInstance().getTourManager().setCurrentListing(listing);
    }

    private void setAppointment(HmTour Appointment) {
        // Counterpart of setListing for the tour. onCreate may pass null here when the listing
        // carries no tour, and onDestroy also sets null.
        HmApplication.getInstance().getTourManager().setCurrentAppointment(Appointment);
    }

    /***************************************************************************
     *
     ** Function:	getIntent()<br>
     ** Purpose:		Builds an intent that opens this activity for the given listing<br>
     **
     ** @param context				Context<br>
     ** @param listing				HmListing<br>
     ** @param category				Category<br>
     ** @param subCategory			SubCategory<br>
     **
     ** @return						Intent<br>
     **
     ***************************************************************************
     */
    public static Intent getIntent(Context context
            , HmListing listing
            , String category
            , String subCategory) {
        // The listing travels as a serializable extra. onCreate reads it back with
        // getSerializableExtra and uses it only when neither a tour id nor a tour URI is present.
        Intent intent = new Intent(context, HmTourActivity.class);
        intent.putExtra(KEY_LISTING, listing);
        intent.putExtra(KEY_CATEGORY, category);
        intent.putExtra(KEY_SUBCATEGORY, subCategory);
        return intent;
    }

    /**
     * Opens the details of an existing tour. The id is passed as a string, and onCreate parses it
     * only if Helper.isLong accepts it. A non-numeric id therefore leaves mTourId at 0, so the
     * activity then expects a listing extra and finishes when there is none.
     */
    public static Intent getIntent(Context context
            , String appointmentId
            , String category
            , String subCategory) {
        Intent intent = new Intent(context, HmTourActivity.class);
        intent.putExtra(KEY_TOUR_ID, appointmentId);
        intent.putExtra(KEY_CATEGORY, category);
        intent.putExtra(KEY_SUBCATEGORY, subCategory);
        return intent;
    }

    @Override
    public void setSelectedFragment(HmBaseFragment fragment) {

    }

    @Override
    public HmBaseFragment getSelectedFragment() {
        return selectedFragment;
    }

    private HmBaseFragment selectedFragment;

    /***************************************************************************
     *
     ** Function:	onCreate()<br>
     ** Purpose:		Reads the tour or listing from the intent and shows<br>
     **				either the tour details or the booking modal<br>
     **
     ** @param savedInstanceState		Bundle<br>
     **
     ***************************************************************************
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        HmLog.d(TAG, "onCreate", "i9876 - entering - calling base");

        super.onCreate(savedInstanceState);

        HmLog.d(TAG, "onCreate", "i9876 - entering - set content view");

        setContentView(R.layout.activity_appointments);
        addRestoreNetworkListener(this);
        clearBackStack();

        String customAppUri = getIntent().getStringExtra("customAppUri");
        String tourIdString = getIntent().getStringExtra(KEY_TOUR_ID);

        boolean fromCalendar = false;

        // Helper.isLong guards the parse, so a missing or malformed id leaves mTourId at its
        // default of 0 instead of throwing.
        if (Helper.isLong(tourIdString)) {
            mTourId = Long.parseLong(tourIdString);
        }

        HmLog.d(TAG, "onCreate", "i9876 -  Tour id: " + mTourId);

        mCategory = getIntent().getStringExtra(KEY_CATEGORY);
        mSubCategory = getIntent().getStringExtra(KEY_SUBCATEGORY);


        // A custom app URI overrides the intent's tour id. With parts tour and 42, mTourId becomes
        // 42 and the details page is forced. Any other first part, a non-integer second part or
        // fewer than two parts leaves the earlier id in place.
        if (Helper.hasData(customAppUri)) {
            List<String> uriParts = UriToIntentMapper.getUriParts(customAppUri);
            if (uriParts.size() >= 2) {

                String typeString = uriParts.get(0);
                String idString = uriParts.get(1);
                    if (typeString.equals("tour") && Helper.isInteger(idString)) {
                    fromCalendar = true;
                    mTourId = Integer.parseInt(idString);
                }
            }
        }

        boolean showDetail = false;

        // Details are shown for a URI tour or a non-zero id. Otherwise the listing decides, and
        // details are shown only if the listing already carries a tour.
        if (fromCalendar) {
            showDetail = true;
            HmLog.d(TAG, "onCreate", "i9876 - fromCalendar ");

        } else if (mTourId != 0) {
            HmLog.d(TAG, "onCreate", "i9876 - mTourId != null: ");
            showDetail = true;

        } else {
            HmLog.d(TAG, "onCreate", "i9876 - mTourId == null: ");

            mListing = (HmListing) getIntent().getSerializableExtra(KEY_LISTING);
            // With no tour id and no listing there is nothing to show, so the activity closes
            // before adding any fragment.
            if (mListing == null) {
                finish();
                return;
            }


            // The listing was just deserialized from the intent, so recreateTransient runs on it
            // before any other use.
            mListing.recreateTransient();
            if (mListing.getTour() != null) {
                HmLog.d(TAG, "onCreate", "i9876 -  Setting listing from mListing: " + mListing.getTour().getId());
            }

            setListing(mListing);
            // Called even when the listing has no tour, in which case null is passed to the tour
            // manager.
            setAppointment(mListing.getTour());

            showDetail = mListing.getTour() != null;
        }

        // Records that details were not shown at the start, so a later confirmation must add the
        // details fragment rather than pop back to an existing entry.
        mCreateTourDetail = !showDetail;

        if (showDetail) {
            showTourDetail();
        } else {
            showTourModal();

        }
    }


    private void showTourModal() {
        HmLog.d(TAG, "showTourModal", "i9876 - entering");

        mCurrentPage = BOOKING_PAGE;

        FragmentManager fragmentManager = getFragmentManager();
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();

        boolean needTransaction = false;
        // The modal fragment is created once and reused, and a freshly created instance always
        // needs a transaction to be shown.
        if (mTourModalFragment == null) {
            HmLog.d(TAG, "showTourModal", "i9876 - creating HmTourModalFragment.newInstance");
            mTourModalFragment = HmTourModalFragment.newInstance(true, mCategory, mSubCategory);
            needTransaction = true;
        }

        // For a reused fragment, the transaction is skipped only when the modal is already the top
        // back stack entry. This keeps repeated ShowTour events from stacking duplicate modal
        // entries.
        if (!needTransaction) {
            if (fragmentManager.getBackStackEntryCount() != 0) {

                HmLog.d(TAG, "showTourModal", "i9876 - getBackStackEntryCount() != 0");

                String fragmentTag = fragmentManager.getBackStackEntryAt(fragmentManager.getBackStackEntryCount() - 1).
                        getName();

                if (!fragmentTag.equals(TOUR_MODAL_TAG)) {
                    HmLog.d(TAG, "showTourModal", "i9876 - !fragmentTag.equals(TOUR_MODAL_TAG)");
                    needTransaction = true;
                } else {
                    HmLog.d(TAG, "showTourModal", "i9876 - fragmentTag.equals(TOUR_MODAL_TAG)");
                }

            } else {
                needTransaction = true;
            }
        }

        if (needTransaction) {
            HmLog.d(TAG, "showTourModal", "i9876 - replacing transaction");
            // Replaces the content of base_container and records the entry under TOUR_MODAL_TAG,
            // which is the name onBackPressed checks before popping the modal in edit mode.
            fragmentTransaction.replace(R.id.base_container, mTourModalFragment, TOUR_MODAL_TAG);
            fragmentTransaction.addToBackStack(TOUR_MODAL_TAG);
            fragmentTransaction.commit();
            // Runs the commit at once, so the back stack count and top entry name are already
            // current for the next show call or back press.
            fragmentManager.executePendingTransactions();
        }

    }


    private void showTourDetail() {
        HmLog.d(TAG, "showTourDetail", "i9876 - entering");

        mCurrentPage = TOURS_DETAIL_PAGE;

        FragmentManager fragmentManager = getFragmentManager();
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();

        // The page view is logged on every call, even when the details are already on top and no
        // transaction follows.
        getTracker().logPage(HmApplication.getInstance().getApplicationContext(), getTrackingName("APPOINTMENTBOOKED_VIEWED"));


        boolean needTransaction = false;


        if (mTourDetailsFragment == null) {
            HmLog.d(TAG, "showTourDetail", "i9876 - mTourDetailsFragment == null");

            // Passes any permission results held back by onRequestPermissionsResult. Both arrays
            // are null when none arrived before this point.
            mTourDetailsFragment = HmTourDetailsFragment.newInstance(mPermissions, mGrants, mCategory, mSubCategory);

            needTransaction = true;
        } else {
            HmLog.d(TAG, "showTourDetail", "i9876 - mTourDetailsFragment != null");

        }

        if (!needTransaction) {
            if (fragmentManager.getBackStackEntryCount() != 0) {

                HmLog.d(TAG, "showTourDetail", "i9876 - fragmentManager.getBackStackEntryCount() != 0");

                String fragmentTag = fragmentManager.getBackStackEntryAt(fragmentManager.getBackStackEntryCount() - 1).
                        getName();

                // Same top-entry check as showTourModal. For example, with the modal on top in
                // edit mode the details are added again above it.
                if (!fragmentTag.equals(TOUR_DETAIL_TAG)) {
                    HmLog.d(TAG, "showTourDetail", "i9876 - !fragmentTag.equals(TOUR_DETAIL_TAG)");
                    needTransaction = true;
                } else {
                    HmLog.d(TAG, "showTourDetail", "i9876 - fragmentTag.equals(TOUR_DETAIL_TAG)");
                }

            } else {
                needTransaction = true;
            }
        }

        if (needTransaction) {
            HmLog.d(TAG, "showTourDetail", "i9876 - replacing fragment");
            // Unlike the modal, the details go into hm_tours_layout rather than base_container.
            fragmentTransaction.replace(R.id.hm_tours_layout, mTourDetailsFragment, TOUR_DETAIL_TAG);
            fragmentTransaction.addToBackStack(TOUR_DETAIL_TAG);
            fragmentTransaction.commit();
            fragmentManager.executePendingTransactions();
        }

    }

    /**
     * If the network returns we can call initialize
     */
    @Override
    public void onNetworkAvailable() {
        initialize();
    }

    /***************************************************************************
     *
     ** Function:	onResume()<br>
     ** Purpose:		Initializes the page when network and play services are available<br>
     **
     ***************************************************************************
     */
    @Override
    protected void onResume() {
        super.onResume();
        HmLog.d(TAG, "onResume", "i9876 - Entered");


        clearProcessing();

        // When either flag is false, initialize is skipped here and runs later from
        // onNetworkAvailable.
        if (mNetworkAvailable && mPlayServicesAvailable) {
            initialize();
        }
    }

    /**
     * A centralized initialization method called from onResume and onNetworkAvailable.
     */
    private void initialize() {
        HmLog.d(TAG, "onResume", "i9876 - Initialize");


        getTours();


        // The flags reach only fragments that already exist. A fragment created after this call
        // does not get them from here.
        if (mTourDetailsFragment != null) {
            mTourDetailsFragment.mNetworkAvailable = true;
        }

        if (mTourModalFragment != null) {
            mTourModalFragment.mNetworkAvailable = true;
        }

        if (mTourDetailsFragment != null) {
            mTourDetailsFragment.mPlayServicesAvailable = true;
        }

        if (mTourModalFragment != null) {
            mTourModalFragment.mPlayServicesAvailable = true;
        }

    }

    /**************
     * Function:	onPause()<br>
     * **********
     */
    @Override
    protected void onPause() {
        super.onPause();
    }

    /**************
     * Function:	onStop()<br>
     * **********
     */
    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);


        restartProcessing();


        // Coming back from a RENTER_STATUS_REQUEST_CODE request while the current user's renter
        // status is still incomplete closes this activity.
        if (requestCode == RENTER_STATUS_REQUEST_CODE
                && !HmApplication.getInstance().getStoreManager().getCurrentUser().getUser().isRenterStatusComplete()) {
            finish();
        }
    }

    /**
     * Handle the back button press.
     */
    @Override
    public void onBackPressed() {
        Intent response = new Intent();

        // The result is set only after a Reload event. Otherwise the caller receives the default
        // canceled result.
        if (mModified) {
            response.putExtra("KEY_MODIFIED", true);
            response.putExtra("KEY_REFRESH_TOURS", true);
            response.putExtra("KEY_LISTING", mListing);
            setResult(Activity.RESULT_OK, response);
        }

        switch (mCurrentPage) {
            case BOOKING_PAGE:
                // In edit mode the modal sits above the details. The modal is popped when it is
                // the top entry, and an empty stack or any other top entry finishes the activity.
                if (mEditMode) {
                    FragmentManager fragmentManager = getFragmentManager();
                    if (fragmentManager.getBackStackEntryCount() == 0) {
                        finish();
                    } else {
                        String fragmentTag = fragmentManager.getBackStackEntryAt(fragmentManager.getBackStackEntryCount() - 1).getName();
                        if (fragmentTag.equals(TOUR_MODAL_TAG)) {

                            fragmentManager.popBackStackImmediate();
                            mEditMode = false;
                            if (mTourDetailsFragment != null) {
                                // Without a details fragment the page stays BOOKING_PAGE with edit
                                // mode now off, so the next back press finishes.
                                mCurrentPage = TOURS_DETAIL_PAGE;
                            }
                        } else {
                            finish();
                        }
                    }
                } else {
                    finish();
                }
                break;
            case TOURS_DETAIL_PAGE:
                boolean handled = false;

                // The details fragment may consume the back press, and the activity finishes only
                // when the fragment reports it did not.
                if (mTourDetailsFragment != null) {
                    handled = mTourDetailsFragment.onBackPressed();
                }

                if (!handled) {
                    finish();
                }
                break;
            default:
                finish();
        }
    }

    /**************************
     * Function:	onEvent()<br>
     * Purpose:		Takes the loaded tour and its listing as the current ones and refreshes the details<br>
     *
     * @param event	HmToursLoadedEvent<br>
     *
     ***************************************************************************
     */
    @Subscribe(sticky = true, threadMode = ThreadMode.MAIN)
    public void onEvent(HmToursLoadedEvent event) {
        HmLog.d(TAG, "onEvent", "i9876 - HmToursLoadedEvent");

        // The event is sticky and shared. Only events naming this class are handled and removed,
        // so events meant for other screens stay on the bus.
        if (event.sourceActivity.equals(getClass().getSimpleName())) {

            EventBus.getDefault().removeStickyEvent(HmToursLoadedEvent.class);

            HmLog.d(TAG, "onEvent", "i9876 - Matches: " + getClass().getSimpleName());
            HmLog.d(TAG, "onEvent", "i9876 - in AppointmentsLoaded");

            HmTourSet tourSet = HmApplication.getInstance().getTourManager().getCurrentAppointmentSet();

            HmTour tour;

            if (tourSet != null) {
                HmLog.d(TAG, "onEvent", "i9876 - calling findTourByListingId");
                // Looks up mTourId, taken from the intent or the URI, in the tour set the tour
                // manager currently holds. Nothing happens when the set, the tour or its listing
                // is null.
                tour = tourSet.findTourByTourId(mTourId);
                HmLog.d(TAG, "onEvent", "i9876 - called findTourByListingId");

                if (tour != null) {
                    HmLog.d(TAG, "onEvent", "i9876 - appointment not null");

                    HmListing listing = tour.getListing();

                    if (listing != null) {
                        mListing = listing;
                        HmLog.d(TAG, "onEvent", "i9876 - listing not null");

                        // The found tour is attached to its listing before the listing and its
                        // tour are published to the tour manager. The details fragment then
                        // re-reads its data.
                        listing.setAppointment(tour);
                        setListing(listing);

                        setAppointment(listing.getTour());

                        if (mTourDetailsFragment != null) {
                            HmLog.d(TAG, "onEvent", "i9876 - mTourDetailsFragment not null");
                            mTourDetailsFragment.setData();
                        }
                    }
                }
            }

        }
    }

    /***************************************************************************
     *
     ** Function:	onEvent()<br>
     ** Purpose:	A message received that re-configures the view based on the contents of the message<br>
     **
     ** @param event	GenericEvent<br>
     **
     ***************************************************************************
     */
    @Override
    @Subscribe
    public void onEvent(GenericEvent event) {
        HmLog.d(TAG, "onEvent", "i9876 - signalText: " + event.signalText);

        // Signals not listed here are ignored.
        switch (event.signalText) {

            case "ShowConfirmation":
                // mCreateTourDetail is captured now, so the runnable works with the value it had
                // when the event arrived.
                runOnUiThread(new ShowConfirmationRunnable(this, mCreateTourDetail));
                break;

            case "ShowMyAppointments":
                finish();
                break;

            case "ShowCancelDialog":
                // Confirming the dialog returns the same refresh result as a modified back press,
                // whether or not mModified is set.
                showAlertDialog(HmApplication.getInstance().getString(R.string.hm_cancel_tour),
                        HmApplication.getInstance().getString(R.string.hm_your_tour_has_been_canceled),
                        HmApplication.getInstance().getString(R.string.hm_ok),
                        new HmStandardAlertDialog.OnDialogClick() {
                            @Override
                            public void onClick() {

                                Intent response = new Intent();
                                response.putExtra("KEY_MODIFIED", true);
                                response.putExtra("KEY_REFRESH_TOURS", true);
                                response.putExtra("KEY_LISTING", mListing);
                                setResult(Activity.RESULT_OK, response);

                                finish();
                            }
                        });

                break;

            case "Reload":
                // Only marks the tour as modified. The result intent is built later, in
                // onBackPressed.
                mModified = true;
                HmLog.d(TAG, "onEvent", "x5555 - Reload: ");
                HmLog.d(TAG, "onEvent", "x5555 - displayHomeIndicators: ");
                break;

            case "ShowTour":
                // The payload is cast to Boolean, and any other type throws ClassCastException. A
                // null payload keeps the current edit mode.
                Boolean editMode = (Boolean) event.object;
                if (editMode != null) {
                    mEditMode = editMode;
                }

                runOnUiThread(new ShowTourModalRunnable(this));
                break;

        }
    }

    /**
     * Handles the result of a permissions request.
     *
     * @param requestCode int: The request code passed in requestPermissions(android.app.Activity, String[], int)
     * @param permissions String: The requested permissions. Never null.
     * @param grantResults int: The grant results for the corresponding permissions
     *                     which is either PERMISSION_GRANTED or PERMISSION_DENIED. Never null.
     */

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           @NonNull String[] permissions,
                                           @NonNull int[] grantResults) {
        mDeferRequestPermissionsExecution = false;
        // Results are forwarded only while the details page is current. On the booking page they
        // are dropped.
        switch (mCurrentPage) {
            case TOURS_DETAIL_PAGE:
                HmLog.d(TAG, "onRequestPermissionsResult", "txcall - entering");

                if (mTourDetailsFragment != null) {
                    HmLog.d(TAG, "onRequestPermissionsResult", "txcall - mTourDetailsFragment != null - executing now");
                    mTourDetailsFragment.onRequestPermissionsResult(requestCode, permissions, grantResults);
                } else {
                    HmLog.d(TAG, "onRequestPermissionsResult", "txcall - mTourDetailsFragment = null - deferring execution");

                    // When the details fragment does not exist yet, the results are stored and
                    // reach it through newInstance once showTourDetail or ShowConfirmationRunnable
                    // creates it.
                    mDeferRequestPermissionsExecution = true;

                    mPermissions = permissions;
                    mGrants = grantResults;
                }

                break;
        }
    }


    @Override
    protected void onDestroy() {
        HmLog.d(TAG, "onDestroy", "i9876 - entering ");

        // Sets the tour manager's current appointment to null, undoing what onCreate and the tours
        // loaded event stored there.
        HmApplication.getInstance().getTourManager().setCurrentAppointment(null);

        super.onDestroy();

        HmLog.d(TAG, "onDestroy", "i9876 - completed ");
    }

    /**
     * Shows the tour booking modal on the UI thread.
     */
    private static class ShowTourModalRunnable implements Runnable {
        /**
         * The weak reference lets the activity be collected if it is destroyed before the runnable
         * runs, in which case run does nothing.
         */
        private WeakReference<HmTourActivity> wActivity;

        /**
         * This constructor just persists a weak reference to the activity.
         */
        public ShowTourModalRunnable(HmTourActivity activity) {
            wActivity = new WeakReference<HmTourActivity>(activity);
        }

        @Override
        public void run() {
            HmLog.d(TAG, "runOnUiThread", "i9876 - ShowConfirmation event: ");

            HmTourActivity activity = wActivity.get();

            if (activity != null) {
                activity.showTourModal();
            }
        }

    }

    /**
     * Switches from the booking modal to the tour details on the UI thread.
     */
    private static class ShowConfirmationRunnable implements Runnable {
        private WeakReference<HmTourActivity> wActivity;
        /**
         * The value of mCreateTourDetail at the time the ShowConfirmation event arrived.
         */
        private boolean createTourDetail;

        /**
         * This constructor just persists a weak reference to the activity.
         */
        public ShowConfirmationRunnable(HmTourActivity activity, boolean createTourDetail) {
            wActivity = new WeakReference<HmTourActivity>(activity);
            this.createTourDetail = createTourDetail;
        }

        @Override
        public void run() {
            HmLog.d(TAG, "runOnUiThread", "i9876 - ShowConfirmation event: ");

            HmTourActivity activity = wActivity.get();

            if (activity != null) {

                activity.mCreateTourDetail = false;

                // Creates the details fragment without adding it, or refreshes the existing one.
                // Adding happens below only when the flow began on the modal.
                if (activity.mTourDetailsFragment == null) {
                    activity.mTourDetailsFragment = HmTourDetailsFragment.newInstance(activity.mPermissions, activity.mGrants, activity.mCategory, activity.mSubCategory);
                } else {
                    activity.mTourDetailsFragment.reloadDetailData();
                }
            }

            if (activity != null) {
                HmLog.d(TAG, "ShowConfirmationRunnable", "i9876 - popping backStack");

                FragmentManager fragmentManager = activity.getFragmentManager();
                // Pops the modal entry so that the details entry beneath it, if any, is on top
                // again.
                fragmentManager.popBackStackImmediate();
                fragmentManager.executePendingTransactions();

                if (activity != null) {
                    HmLog.d(TAG, "ShowConfirmationRunnable", "i9876 - calling showTourDetail");

                    // When the flow began on the modal, the stack is empty after the pop, so
                    // showTourDetail sees no entries and adds the new fragment. Otherwise the
                    // details are already on top and only the page marker changes.
                    if (createTourDetail) {
                        activity.showTourDetail();
                    } else {
                        activity.mCurrentPage = TOURS_DETAIL_PAGE;
                    }
                }
            }
        }
    }
}

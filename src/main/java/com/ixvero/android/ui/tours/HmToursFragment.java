/*
 * Shows the user's tours as one scrolling list, split into an upcoming section and a history
 * section, with a day header before each new day. Tour data arrives in two ways. A sticky
 * "SetTourData" GenericEvent carries it, or refreshTours asks the tour manager and gets the set
 * back through GetToursListener. Both paths end in fillTourLists, which stores the set in
 * mTourSet, requests photo and note counts for its listings, and rebuilds mWrappers and the
 * TourListingsAdapter on the UI thread. Row taps reach OnFunctionClickListener, which opens either
 * the tour, profile or ratings screen, and a rating result makes the next onResume reload from the
 * server.
 */
package com.ixvero.android.ui.tours;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Color;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;

import com.bumptech.glide.Glide;
import com.ixvero.android.HmApplication;
import com.ixvero.android.R;
import com.ixvero.android.events.GenericEvent;
import com.ixvero.android.lib.error.HmException;
import com.ixvero.android.lib.error.HmLog;
import com.ixvero.android.managers.HmDuration;
import com.ixvero.android.managers.http.HmHttpManager;
import com.ixvero.android.managers.likes.HmLikeTourSet;
import com.ixvero.android.managers.listing.HmListing;
import com.ixvero.android.managers.shared.HmRating;
import com.ixvero.android.managers.tours.HmTour;
import com.ixvero.android.managers.tours.HmTourEarliestComparator;
import com.ixvero.android.managers.tours.HmTourLatestComparator;
import com.ixvero.android.managers.tours.HmTourSet;
import com.ixvero.android.managers.utils.Helper;
import com.ixvero.android.ui.HmBaseActivity;
import com.ixvero.android.ui.common.HmEntityViewHolder;
import com.ixvero.android.ui.common.HmUiRoommateManager;
import com.ixvero.android.ui.common.adapters.IEntityListAdapter;
import com.ixvero.android.ui.common.fragments.HmEntityListFragment;
import com.ixvero.android.ui.common.fragments.HmImageChooserEvent;
import com.ixvero.android.ui.common.interfaces.IEntityFunctionClickListener;
import com.ixvero.android.ui.common.interfaces.IEntityListFragment;
import com.ixvero.android.ui.common.interfaces.IShareResourceClickListener;
import com.ixvero.android.ui.controls.HmTextView;
import com.ixvero.android.ui.controls.HmTrackingTextView;
import com.ixvero.android.ui.listings.HmSortEnum;
import com.ixvero.android.ui.renter_status.HmProfileActivity;
import com.ixvero.android.ui.share.HmShareHelper;
import com.ixvero.android.ui.util.UiHelper;
import com.ixvero.android.ui.util.dialog.HmStandardAlertDialog;

import java.lang.ref.WeakReference;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

public class HmToursFragment extends HmEntityListFragment {

    /**
     * Request code for the ratings screen opened by onFunction2Click; onActivityResult matches on
     * it to read the KEY_RATED extra.
     */
    private final static int RATING_REQUEST_CODE = 975;
    public static final String KEY_PERMISSIONS = "Permissions";
    public static final String KEY_GRANT_RESULTS = "GrantResults";
    /**
     * Used both as the log tag and as the request tag handed to the tour manager in refreshTours.
     */
    private static String TAG = HmToursFragment.class.getSimpleName();

    /**
     * Row kinds returned by getItemViewType. ListView requires them to stay within 0 to
     * getViewTypeCount() - 1, so adding a kind means raising that count as well.
     */
    private static final int VIEW_TYPE_TOUR = 0;
    private static final int VIEW_TYPE_HEADER = 1;
    private static final int VIEW_TYPE_TITLE = 2;

    /**
     * Set after a successful rating; onResume consumes it by calling refreshTours once and then
     * clearing it.
     */
    public boolean mRefreshOnResume = false;
    /**
     * PUBLIC STATIC FACTORY METHODS
     * ************************************************************************
     */
    public static HmToursFragment newInstance() {
        HmToursFragment fragment = new HmToursFragment();
        return fragment;
    }

    /**
     * Holds the KEY_RATED extra from the last rating result.
     */
    private boolean mRatingModified;
    /**
     * tourPanel holds the list and noTourPanel the empty-state message; the code shows one and
     * hides the other.
     */
    private LinearLayout tourPanel;
    private RelativeLayout noTourPanel;
    private HmTextView noApptMessage;
    /**
     * Gate for the "SetTourData" event, so only the first delivery fills the list; initialize()
     * reopens it.
     */
    private boolean mInitOnce;

    /**
     * Created once per fragment and given to every tour row's view holder in getView; both reach
     * the fragment only through weak references.
     */
    public OnShareResourceClickListener onShareResourceClickListener = new OnShareResourceClickListener(this);
    public OnFunctionClickListener onFunctionClickListener  = new OnFunctionClickListener(this);

    /**
     * Replaced on each fillTourLists run. The count listeners call notifyDataSetChanged on
     * whichever adapter is current when their reply arrives.
     */
    private TourListingsAdapter mAdapter;
    /**
     * Latest tour set shown. onResume re-renders from it when no refresh is pending, and
     * fillTourLists overwrites it, even with null.
     */
    public HmTourSet mTourSet;
    /**
     * Flat row list backing the adapter, in this order: upcoming title, its day headers and tours,
     * then the history title, its headers and tours.
     */
    private ArrayList<HmTourTypeWrapper> mWrappers;

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        HmLog.d(TAG, "onCreate", "x3333 - Entering");
        // Call the manager class
        uiManager = new HmUiRoommateManager(getBaseActivity(), null, null);
        // SUB_CATEGORY is read from the static OnFunctionClickListener without an instance, so it
        // is shared state. It is passed into the tour and rating screen intents.
        SUB_CATEGORY = "TOURS";

    }


    /**
     * VIEW LIFECYCLE
     * ************************************************************************
     */

    @Override
    public void onResume() {
        HmLog.d(TAG, "onResume", "x3333 - Entering");
        super.onResume();

        // Restarts Glide image loads tied to this fragment's lifecycle.
        Glide.with(this).resumeRequests();

        // get the sticky event
        HmImageChooserEvent event = EventBus.getDefault().getStickyEvent(HmImageChooserEvent.class);

        // Remove the sticky event if it's there
        if (event != null) {
            // A sticky image-chooser event means this resume follows that chooser. The event is
            // consumed and the list is left as it is, with no refresh or re-render.
            HmLog.d(TAG, "onResume", "r5432 - Skipping initialization");
            EventBus.getDefault().removeStickyEvent(HmImageChooserEvent.class);
        } else {

            HmLog.d(TAG, "onResume", "r5432 - Initializing");

            // After a rating change the set is fetched again once; otherwise the cached mTourSet
            // is redrawn. A null mTourSet here ends in the empty panel.
            if (mRefreshOnResume) {
                refreshTours();
                mRefreshOnResume = false;
            } else {
                fillTourLists(mTourSet, this);
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container,
                             Bundle savedInstanceState) {
        HmLog.d(TAG, "x3333 - onActivityCreated", "entering");
        // attachToRoot is false because the fragment returns the view and the container attaches
        // it.
        View view = inflater.inflate(R.layout.fragment_tours, container, false);

        view.setId(UiHelper.generateViewId());

        tourPanel = (LinearLayout) view.findViewById(R.id.hm_appts_panel);
        noTourPanel = (RelativeLayout) view.findViewById(R.id.hm_no_appts_panel);
        // These first visibilities are overwritten at once by setTabs(true) below, which shows the
        // empty panel until data arrives.
        tourPanel.setVisibility(View.VISIBLE);
        noTourPanel.setVisibility(View.GONE);

        // Get the views and register a listener with the list
        listingsListView = (ListView) view.findViewById(R.id.hm_my_appt_upcoming_list_view);

        // Search Button
        view.findViewById(R.id.hm_tours_search_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A true result from checkNetworkAndShowError only clears the progress indicator.
                // Otherwise a "StartSearch" GenericEvent is posted for another subscriber to act
                // on.
                if (getBaseActivity() != null) {
                    if (getBaseActivity().checkNetworkAndShowError()) {
                        clearProcessing();
                    } else {
                        EventBus.getDefault().post(new GenericEvent("StartSearch"));
                    }
                }
            }
        });

        noApptMessage = (HmTextView) view.findViewById(R.id.hm_no_tours_message);

        // Initial state: empty panel visible, list hidden, message in white. It runs here because
        // setTabs needs the views found above.
        setTabs(true);

        // get the sticky event
        HmImageChooserEvent event = EventBus.getDefault().getStickyEvent(HmImageChooserEvent.class);

        // Remove the sticky event if it's there
        if (event != null) {
            // onCreateView runs before onResume. Removing the event here means the following
            // onResume finds none and fills the list normally.
            HmLog.d(TAG, "onResume", "r5432 - Skipping initialization");
            EventBus.getDefault().removeStickyEvent(HmImageChooserEvent.class);
        }

        if ((this.getActivity() != null) &&
            (this.getActivity().isDestroyed()== false) &&
            (this.getActivity().isFinishing() == false)) {

            HmLog.d(TAG, "onCreateView", "x3333 - setting mTourSet");
            HmLog.d(TAG, "onCreateView", "x3333 - mTourSet is null: " + (mTourSet == null));

            HmLog.d(TAG, "onCreateView", "x3333 - onSuccess - calling - setDataWithPermission");

        }

        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // No load starts here; data comes from the sticky event, from onResume, or from an
        // explicit refreshTours call.
        HmLog.d(TAG, "x3333 - onActivityCreated", "calling: refreshTours");
    }

    /**
     * LOAD DATA METHODS
     * ************************************************************************
     */

    public void refreshTours() {

        // Shows a loading message. fillTourLists clears it once the reply is drawn, and
        // GetToursListener.onFailure clears it on error.
        startProcessing(getString(R.string.hm_loading_tours_data));

        // The listener keeps only a weak reference, so a reply arriving after the fragment is gone
        // is dropped, apart from its "UpdateToursCompleted" post.
        HmApplication.getInstance().getTourManager().getTours(
                HmApplication.getUserId_2(), new GetToursListener(this), TAG);    }

    /**
     * Static, taking the fragment explicitly, so listeners holding a weak reference can call it.
     * It stores the set, starts the count requests, then builds rows and visibility on the UI
     * thread. If the activity is gone, nothing happens, and the progress indicator is not cleared
     * either.
     */
    private static void fillTourLists(HmTourSet result, final HmToursFragment fragment) {

        if ((fragment.getActivity() != null) &&
                (!fragment.getActivity().isDestroyed()) &&
                (!fragment.getActivity().isFinishing())) {

            // The cast requires the host activity to be an HmBaseActivity; any other host throws
            // ClassCastException.
            final HmBaseActivity context = (HmBaseActivity) fragment.getActivity();

            HmLog.d(TAG, "fillTourLists", "x3333 - mTourSet == null: " + (fragment.mTourSet == null));
            if (fragment.mTourSet != null) {
                HmLog.d(TAG, "fillTourLists", "x3333 - mTourSet.size: " + fragment.mTourSet.size());
            }

            // Stored before the runnable is posted, so the UI code below reads the new set. A null
            // or empty result also replaces the previous set.
            fragment.mTourSet = result;
            // Counts are requested only when there are tours. Each reply writes counts onto this
            // same result's listings and then refreshes the adapter.
            if ((result != null) &&
                    (result.getTours() != null) &&
                    (result.getTours().size() > 0)) {

                HmLog.d(TAG, "fillTourLists", "r5432 - calling getNotesCount");
                HmApplication.getInstance().getLikesManager().getPhotosCount(
                        HmApplication.getUserId_2(),
                        new GetPhotosCountListener(result, fragment));

                HmLog.d(TAG, "fillTourLists", "r5432 - calling getNotesCount");
                HmApplication.getInstance().getLikesManager().getNotesCount(
                        HmApplication.getUserId_2(),
                        new GetNotesCountListener(result, fragment));
            }

            // A fresh list is made on the calling thread; the runnable fills it, and the new
            // adapter is built on this same list object.
            fragment.mWrappers = new ArrayList<>();
            // runOnUiThread runs the block at once when already on the UI thread, and otherwise
            // posts it to the main looper.
            context.runOnUiThread(new Runnable() {
                @Override
                public void run() {

                    // At this point mAdapter is still the previous run's adapter, if any. The
                    // panel state it sets is corrected by the branches below and by the second
                    // setTabs call.
                    fragment.setTabs(false);
                    if ((fragment.mTourSet != null) &&
                            (fragment.mTourSet.getTours() != null) &&
                            (fragment.mTourSet.getTours().size() != 0)) {

                        // Show tour panel for listview
                        HmLog.d(TAG, "fillTourLists", "x3333 - setting appt panel to visible: ");
                        fragment.tourPanel.setVisibility(View.VISIBLE);
                        fragment.noTourPanel.setVisibility(View.GONE);

                        // Fill adapters
                        HmLog.d(TAG, "fillTourLists", "x3333 - filling adapters: ");
                        // Checked again because a posted runnable can run after the activity has
                        // started finishing. In that case no adapter is built and the progress
                        // stays shown.
                        if ((fragment.getActivity() != null) &&
                                (!fragment.getActivity().isDestroyed()) &&
                                (!fragment.getActivity().isFinishing())) {

                            // ArrayAdapter keeps the list it is given rather than a copy, so
                            // wrappers added below show up as rows. The adapter is attached only
                            // after all of them are added.
                            fragment.mAdapter = new TourListingsAdapter(fragment, fragment.mWrappers);

                            // Both lists are copies, so sorting with each comparator does not
                            // reorder the lists held by the tour set.
                            List<HmTour> historyList = new ArrayList<>();
                            historyList.addAll(fragment.mTourSet.historyTours);
                            Collections.sort(historyList, new HmTourLatestComparator());
                            List<HmTour> upcomingList = new ArrayList<>();
                            upcomingList.addAll(fragment.mTourSet.upcomingTours);
                            Collections.sort(upcomingList, new HmTourEarliestComparator());

                            HmTourTypeWrapper wrapper;
                            // A title row is a wrapper with only a title set. getItemViewType
                            // turns a non-empty title into VIEW_TYPE_TITLE. The count is formatted
                            // into the title string, so 3 upcoming tours put 3 into its
                            // placeholder.
                            if (upcomingList.size() > 0) {

                                wrapper = new HmTourTypeWrapper();
                                String title = HmApplication.getInstance().getResources().getString(R.string.hm_upcoming);
                                title = String.format(title,upcomingList.size());
                                wrapper.setTitle(title);
                                fragment.mWrappers.add(wrapper);
                                // Appends day headers and tour rows directly after the title just
                                // added.
                                fragment.fillTableLayoutFromTours(upcomingList, fragment.mWrappers);
                            }

                            // The history title is used as is, with no count.
                            if (historyList.size() > 0) {
                                wrapper = new HmTourTypeWrapper();
                                wrapper.setTitle(HmApplication.getInstance().getResources().getString(R.string.hm_history));
                                fragment.mWrappers.add(wrapper);
                                fragment.fillTableLayoutFromTours(historyList, fragment.mWrappers);
                            }


                            fragment.listingsListView.setAdapter(fragment.mAdapter);

                            HmLog.d(TAG, "fillTourLists", "x3333 - upcoming tour count = " + upcomingList.size());
                            // Show the soon count
                            if (upcomingList.size() != 0) {
                                EventBus.getDefault().post(new GenericEvent(
                                        "SetIndicator",
                                        2,
                                        Integer.toString(upcomingList.size())));
                            }

                            // Now mAdapter is the new one. A non-zero row count shows the list. If
                            // the set had tours but neither the upcoming nor the history list held
                            // any, the count is 0 and the empty panel stays.
                            fragment.setTabs(false);
                            fragment.clearProcessing();
                        }
                    }
                    else {

                        // Null set, null tour list or zero tours: show the empty panel and end the
                        // progress indicator.
                        HmLog.d(TAG, "fillTourLists", "x3333 - setting appt panel to gone: ");
                        fragment.tourPanel.setVisibility(View.GONE);
                        fragment.noTourPanel.setVisibility(View.VISIBLE);
                        fragment.clearProcessing();
                    }
                }
            });
        }

    }

    /**
     * Reopens the "SetTourData" gate, so the next such event fills the list again.
     */
    public void initialize () {

        mInitOnce = false;
    }

    /****** LISTENERS & CALLBACKS & RECEIVERS */

    /**
     * Receive GenericEvents from EventBus
     *
     * @param event The event
     */
    @Override
    @Subscribe
    public void onEvent(GenericEvent event) {
        super.onEvent(event);

        HmLog.d(TAG, "onEvent", "x3333 - Entering: " + event.signalText);

        // Subscribe with no thread mode runs on the posting thread, which is why fillTourLists
        // moves its view work onto the UI thread itself.
        switch (event.signalText) {

            case "SetTourData":
                // The gate closes even when the activity check below fails, so an event arriving
                // while the activity is finishing is dropped until initialize() runs.
                if (!mInitOnce) {
                    mInitOnce = true;
                    HmLog.d(TAG, "onEvent", "x3333 - SetTourData: ");
                    if ((this.getActivity() != null) &&
                            (this.getActivity().isDestroyed()== false) &&
                            (this.getActivity().isFinishing() == false)) {
                        // The event's object must be an HmTourSet; any other type throws
                        // ClassCastException here.
                        mTourSet = (HmTourSet) event.object;
                        // Removes this exact sticky event so a later registration does not deliver
                        // it again.
                        EventBus.getDefault().removeStickyEvent(event);

                        HmLog.d(TAG, "onEvent", "x3333 - mTourSet is null: " + (mTourSet == null));

                        HmLog.d(TAG, "onEvent", "x3333 - calling setDataWithPermissions: ");
                        fillTourLists(mTourSet, this);
                    }
                }
                break;

            case "ShowApprovalPending":

                // Shows a fixed three-string alert from the base activity.
                getBaseActivity().showAlertDialog(
                        getString(R.string.hm_were_sorry),
                        getString(R.string.hm_your_approval_is_still_pending),
                        getString(R.string.hm_ok));
                break;

        }

    }

    /**
     * REQUIRED OVERRIDE METHODS
     * ************************************************************************
     */
    @Override
    public void setFavoriteTourSet(HmLikeTourSet favoriteTourSet) {

    }

    @Override
    public void showLikesList() {

    }

    /**
     * Walks a sorted list and appends a header wrapper whenever a tour's day differs from the
     * previous tour's day, then one tour wrapper per tour. Tours Mon 10:00, Mon 14:00 and Tue
     * 09:00 give: header Mon, tour, tour, header Tue, tour. Null entries are skipped and do not
     * update prevTour.
     */
    private void fillTableLayoutFromTours(List<HmTour> tourList, ArrayList<HmTourTypeWrapper> wrappers) {
        // Display each row
        HmTour prevTour = null;
        HmTour tour;
        HmTourTypeWrapper wrapper;

        if ((tourList != null) &&
                (tourList.size() != 0)) {

            for (int i = 0; i < tourList.size(); i++) {

                tour = tourList.get(i);

                if (tour != null) {

                    // Create wrapper for header information if necessary.
                    GregorianCalendar tourDate = tour.getTour_datetime();

                    if (tourDate != null) {

                        // prevTour is null only for the first non-null tour in this list. Each
                        // call therefore starts its own section with a header whenever that tour
                        // has a date.
                        if ((prevTour == null)
                                || (!Helper.isSameDay(tourDate, prevTour.getTour_datetime()))) {

                            wrapper = new HmTourTypeWrapper();
                            wrapper.setHeader(true);
                            String dayOfWeek = Helper.getDayOfWeek(tourDate);
                            String monthText = Helper.getShortMonthDisplayName(tourDate);
                            // The header reads weekday, comma, short month, then the day of month
                            // with a leading space, so day 5 adds " 5".
                            String theDay = " " + tourDate.get(GregorianCalendar.DAY_OF_MONTH);
                            String dayText = dayOfWeek + ", " + monthText + theDay;
                            wrapper.setHeaderText(dayText);
                            // The header's date comes from the first tour of that day.
                            wrapper.setTourDate(tour.getTour_datetime());
                            wrappers.add(wrapper);
                        }
                    }

                    // Updated even when this tour had no date, so the next tour is compared
                    // against it.
                    prevTour = tour;

                    // Create the wrapper for the tour
                    wrapper = new HmTourTypeWrapper();
                    wrapper.setHeader(false);
                    wrapper.setTour(tour);
                    wrappers.add(wrapper);
                }
            }
        }
    }

    /**
     * Resets to the empty state with a gray message, then decides. With init true the message
     * turns white and the list stays hidden. With init false, an adapter with zero rows keeps the
     * empty panel. A null adapter or one with rows shows the list. It must run only after
     * onCreateView has found the views.
     */
    private void setTabs(boolean init) {

        // With no adapter yet this is false, so a non-init call with mAdapter null shows the list
        // panel.
        boolean noAppts = ((mAdapter != null) && (mAdapter.getCount() == 0));

        noTourPanel.setVisibility(View.VISIBLE);

        // Bottom Panel
        HmLog.d(TAG, "setTabs", "x3333 - setting appt panel to gone - start: ");
        tourPanel.setVisibility(View.GONE);
        noApptMessage.setTextColor(UiHelper.getColor(R.color.hm_guide_light_gray_subheaders));

        if (init) {

            noApptMessage.setTextColor(Color.WHITE);
            noApptMessage.setText(getString(R.string.hm_add_tours_message));
        } else {

            if (noAppts) {
                noApptMessage.setText(getString(R.string.hm_add_tours_message));
            } else {
                noTourPanel.setVisibility(View.GONE);

                // Set to visible
                HmLog.d(TAG, "setTabs", "x3333 - setting appt panel to visible - else: ");
                tourPanel.setVisibility(View.VISIBLE);
                listingsListView.setVisibility(View.VISIBLE);
            }
        }
    }


    /**
     * When the renter status manager asks for verification and the user is not verified, the
     * profile screen opens with request code 901. On beta debug builds a dialog comes first: yes
     * opens the tour screen directly and no goes to the profile screen. Without the verification
     * requirement, or for a verified user, the tour screen opens directly.
     */
    private void processBooking (final HmListing listing) {

            if ((HmApplication.getInstance().getRenterStatusManager().mVerifyTour) &&
                    (!HmApplication.getUser_2().isVerified())) {

                // These values are left on the shared manager before the profile screen opens, for
                // code outside this fragment to read.
                HmApplication.getInstance().getRenterStatusManager().prefix = "APPOINTMENTS";
                HmApplication.getInstance().getRenterStatusManager().sub_prefix = "APPOINTMENTS";

                if (HmApplication.isBetaDebugBuild()) {
                    getBaseActivity().showAlertDialog(
                            "Booking Bypass",
                            "Debug mode bypass. Would you like to bypass all requirement checks and launch tours?",
                            HmApplication.getInstance().getResources().getString(R.string.hm_yes),
                            HmApplication.getInstance().getResources().getString(R.string.hm_no),
                            new HmStandardAlertDialog.OnDialogClick() { // positive
                                @Override
                                public void onClick() {
                                    if (getBaseActivity() != null) {
                                        // As in the search button, a true network check only
                                        // clears the progress indicator, and nothing is launched.
                                        if (getBaseActivity().checkNetworkAndShowError()) {
                                            clearProcessing();
                                        } else {
                                            launchAppointmentActivity(listing);
                                        }
                                    }
                                }
                            },
                            new HmStandardAlertDialog.OnDialogClick() {       // negative
                                @Override
                                public void onClick() {
                                    if (getBaseActivity() != null) {
                                        if (getBaseActivity().checkNetworkAndShowError()) {
                                            clearProcessing();
                                        } else {
                                            launchRenterPassActivity(901, listing);
                                        }
                                    }
                                }
                            });
                } else {
                    launchRenterPassActivity(901, listing);
                }
            } else {
                launchAppointmentActivity(listing);
            }
    }

    /**
     * Started through the activity's own startActivityForResult, so the result goes to the host
     * activity's onActivityResult, not directly to this fragment's.
     */
    private void launchAppointmentActivity(HmListing listing) {

        if (getActivity() != null) {
            Intent bookIntent = HmTourActivity.getIntent(getActivity(), listing, "HOME", SUB_CATEGORY);
            // Progress is shown before launching; nothing in this method clears it.
            startProcessing(getString(R.string.hm_loading));
            getActivity().startActivityForResult(bookIntent, 642);
            if (getActivity() != null) {
                getActivity().overridePendingTransition(
                        android.R.anim.fade_in,
                        android.R.anim.fade_out
                );
            }
        }
    }

    /**
     * Started through the fragment's startActivityForResult, so this fragment's onActivityResult
     * receives the result and clears the progress indicator. The listing is stored first via
     * setCurrentListing.
     */
    private void launchRenterPassActivity(int request_code, HmListing listing) {

        startProcessing();

        if (getActivity() != null) {
            setCurrentListing(listing);
            Intent intent = HmProfileActivity.getIntent(getActivity(), true);
            startActivityForResult(intent, request_code);

            if (getActivity() != null) {
                getActivity().overridePendingTransition(
                        android.R.anim.fade_in,
                        android.R.anim.fade_out
                );
            }
        }
    }

    /**
     * Clears progress for every request code. Only a rating result with RESULT_OK, data present
     * and KEY_RATED true reopens the event gate and schedules a refresh. Since onResume follows,
     * the reload runs right after returning.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        clearProcessing();

        switch (requestCode) {
            case RATING_REQUEST_CODE:
                if (resultCode == Activity.RESULT_OK) {

                    if (data != null) {

                        mRatingModified = data.getBooleanExtra("KEY_RATED", false);
                        if (mRatingModified) {

                            initialize();

                            boolean refresh = data.getBooleanExtra("KEY_RATED", false);
                            if(refresh) {
                                mRefreshOnResume = true;
                            }
                        }
                    }
                }
                break;
        }
    }

    /**
     * Adapter for the tour list: titles, day headers and tours.
     */
    public static class TourListingsAdapter extends ArrayAdapter<HmTourTypeWrapper> implements IEntityListAdapter {

        /**
         * A weak reference, so the adapter does not keep a destroyed fragment alive; getView draws
         * nothing once it is cleared.
         */
        private WeakReference<HmToursFragment> wFragment;

        /**
         * Scroll state, initialized flag and toolbar height are stored for IEntityListAdapter
         * callers; this class does not read them itself.
         */
        int mScrollState;

        private HmSortEnum mSort;
        private int cellHeight;
        private int toolbarHeight;
        private int toolbarCellHeight;

        boolean mInitialized;

        @Override
        public void setToolbarCellHeight (int cellHeight) {
            this.toolbarCellHeight = cellHeight;
        }

        @Override
        public int getToolbarCellHeight() {
            return this.toolbarCellHeight;
        }

        @Override
        public void setScrollState (int scrollState) {

            this.mScrollState = scrollState;
        }

        @Override
        public int getScrollState() {
            return this.mScrollState;
        }

        @Override
        public void setInitialized (boolean initialized) {

            this.mInitialized = initialized;
        }

        @Override
        public boolean getInitialized() {
            return this.mInitialized;
        }

        TourListingsAdapter(HmToursFragment fragment, ArrayList<HmTourTypeWrapper> objects) {

            // Resource id 0 is passed because getView inflates its own layouts for every row kind.
            super(fragment.getActivity(), 0, objects);

            wFragment = new WeakReference<>(fragment);
            // mSort is always null at this point, so every adapter starts with HM_SORT_NONE_ENUM.
            if (this.mSort == null) {
                this.mSort = HmSortEnum.HM_SORT_NONE_ENUM;
            }

            Resources res = HmApplication.getInstance().getResources();
            // getDimension returns pixels as a float, truncated by the cast. A cell of 120 px with
            // a 40 px toolbar gives toolbarCellHeight 160.
            this.cellHeight = (int) res.getDimension(R.dimen.hm_like_cell_height);
            this.toolbarHeight = (int) res.getDimension(R.dimen.hm_like_cell_toolbar_height);
            this.toolbarCellHeight = this.cellHeight + this.toolbarHeight;
        }


        @Override
        @NonNull
        public View getView(int position, View convertView, @NonNull ViewGroup parent) {

            HmDuration callTime = new HmDuration();

            HmToursFragment fragment = wFragment.get();
            View view = null;
            // Returns a row view only while the fragment and its activity are alive; otherwise
            // view stays null.
            if (fragment != null) {

                // So we don't try to draw if destroyed
                Activity activity = fragment.getActivity();
                if ((activity != null)
                        && (!activity.isDestroyed())
                        && (!activity.isFinishing())) {

                    final HmEntityViewHolder holder;
                    int type = getItemViewType(position);

                    final HmTourTypeWrapper item = getItem(position);

                    // A tour row needs an item, its tour and that tour's listing. An item of tour
                    // type lacking these is not a header, so the final branch draws it with its
                    // own title.
                    if ((type == VIEW_TYPE_TOUR)
                            && (item != null)
                            && (item.getTour() != null)
                            && (item.getTour().getListing() != null)) {

                        // Need a reference for later
                        item.getTour().setReferences();

                        final HmListing listing = item.getTour().getListing();

                        // Reuse depends on getItemViewType. A recycled tour-type view can come from
                        // the title layout, so only a view carrying an entity holder is reused.
                        if ((convertView == null) || !(convertView.getTag() instanceof HmEntityViewHolder)) {
                            LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                            convertView = inflater.inflate(R.layout.item_entity_listview_listing, parent, false);
                            // Start timing
                            callTime.reset();

                            // The holder gets the fragment in two interface roles and the current
                            // adapter. It is stored as the view's tag at the end of this branch.
                            holder = new HmEntityViewHolder(convertView, listing, fragment, fragment, fragment.mAdapter, true, "TOURS");

                        } else {
                            holder = (HmEntityViewHolder) convertView.getTag();
                        }

                        // Every field below is set again on each call because convertView may
                        // still show another tour's data.
                        holder.mPosition = position;
                        holder.mFunctionButton.setText(R.string.hm_view_tour);
                        holder.mTourButtonText.setText(R.string.hm_view_tour);
                        holder.mFunctionButton.setSelected(true);
                        holder.mFunctionButton.setTextColor(UiHelper.getColor(R.color.hm_guide_button_teal));
                        holder.setFavoriteListingClickListener(IEntityListFragment.onFavoriteListingClickListener);
                        holder.setFunctionClickListener(fragment.onFunctionClickListener);
                        holder.setShareResourceClickListener(fragment.onShareResourceClickListener);
                        holder.mRefreshImages = true;
                        // General listing data is bound first; the tour-state fields below then
                        // override parts of it.
                        holder.setData(listing);

                        HmTour tour = null;
                        // The tour for the time and rating display is taken from the listing, not
                        // from item.getTour().
                        if (listing != null) {
                            tour = listing.getTour();
                        }

                        if (tour != null) {
                            GregorianCalendar tourDate = tour.getTour_datetime();

                            HmLog.d(TAG, "getView", "x2468 - Listing id: " + listing.getId() + "   -  Tour id: " + tour.getId() );

                            if (tourDate != null) {

                                HmLog.d(TAG, "getView", "x2468 - has tour ");

                                if (tour.isFutureTour()) {
                                    HmLog.d(TAG, "getView", "x2468 - has future tour ");

                                    // A future tour shows its time as "hh:mm a" in the listing's
                                    // time zone, so 14:30 appears as "02:30 PM". Without a zone,
                                    // SimpleDateFormat uses the device default.
                                    SimpleDateFormat sdf = new SimpleDateFormat("hh:mm a");
                                    TimeZone tz = listing.getTimeZone();
                                    if (tz != null) {
                                        sdf.setTimeZone(tz);
                                    }
                                    String tourTime = sdf.format(tourDate.getTime());
                                    holder.listingTourTime.setText(tourTime);

                                    // Show tour time
                                    holder.listingTourTime.setVisibility(View.VISIBLE);
                                    if (tour.isCancelled()) {
                                        holder.propertyNotifiedText.setText(fragment.getString(R.string.hm_tour_cancelled));
                                        holder.propertyNotifiedText.setBackgroundColor(UiHelper.getColor(R.color.hm_guide_red_50));
                                    } else {
                                        holder.propertyNotifiedText.setText(fragment.getString(R.string.hm_property_notified));
                                        // Clearing the background stops a red "cancelled"
                                        // background from a recycled row staying on an active
                                        // tour.
                                        holder.propertyNotifiedText.setBackgroundResource(0);
                                    }
                                    holder.propertyNotifiedText.setVisibility(View.VISIBLE);
                                    holder.listingClockImage.setVisibility(View.VISIBLE);
                                } else {
                                    HmLog.d(TAG, "getView", "x2468 - has history tour ");

                                    // A past tour shows either a cancelled label or the rating
                                    // area. An existing rating passes its score to
                                    // setStarsForPosition; with no rating the stars are cleared
                                    // and a prompt is shown.
                                    if (tour.isCancelled()) {
                                        HmLog.d(TAG, "getView", "x2468 - has history tour ");

                                        holder.propertyNotifiedText.setVisibility(View.VISIBLE);
                                        holder.propertyNotifiedText.setText(fragment.getString(R.string.hm_tour_cancelled));
                                        holder.propertyNotifiedText.setBackgroundColor(UiHelper.getColor(R.color.hm_guide_red_50));
                                    } else {
                                        // Show rating if available
                                        holder.ratingImageView.setVisibility(View.VISIBLE);
                                        holder.ratingMessageText.setVisibility(View.VISIBLE);

                                        Resources res = HmApplication.getInstance().getResources();
                                        HmRating rating = listing.getRating();
                                        if (rating != null) {
                                            holder.ratingMessageText.setText(res.getString(R.string.hm_your_property_rating));
                                            int pos = rating.getScore();
                                            holder.setStarsForPosition(pos);
                                        } else {
                                            holder.ratingMessageText.setText(res.getString(R.string.hm_rate_property_now));
                                            holder.clearStars();
                                        }
                                    }
                                }
                            }
                        }

                        // Set the holder
                        convertView.setTag(holder);
                        view = convertView;

                    } else if (type == VIEW_TYPE_HEADER) {

                        HeaderViewHolder headerViewHolder;

                        // This reuse depends on ListView returning only header-type views for
                        // header rows, since the tag is cast without a check.
                        if (convertView == null) {

                            // Inflate the layout
                            LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                            convertView = inflater.inflate(R.layout.item_my_appt_day_header, parent, false);
                            headerViewHolder = new HeaderViewHolder(convertView);
                            // Set the holder
                            convertView.setTag(headerViewHolder);

                        } else {
                            headerViewHolder = (HeaderViewHolder) convertView.getTag();
                        }

                        if (item != null) {
                            headerViewHolder.headerTextView.setText(item.getHeaderText());
                        }
                        view = convertView;
                    } else {

                        TitleViewHolder titleViewHolder ;

                        // The tag check ensures only a view already carrying a title holder is
                        // reused; anything else is inflated fresh.
                        if ((convertView == null) || !(convertView.getTag() instanceof TitleViewHolder)) {

                            // Inflate the layout
                            LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                            convertView = inflater.inflate(R.layout.item_my_appt_title, parent, false);
                            titleViewHolder = new TitleViewHolder(convertView);
                            // Set the holder
                            convertView.setTag(titleViewHolder);

                        } else {
                            titleViewHolder = (TitleViewHolder) convertView.getTag();
                        }

                        if (item != null) {
                            titleViewHolder.titleTextView.setText(item.getTitle());
                        }
                        view = convertView;
                    }
                }
            }

            return view;
        }

        @Override
        public int getItemViewType(int position) {
            // The header flag wins over a title. A non-empty title gives a title row, and anything
            // else, including a null item, counts as a tour row.
            int viewType = VIEW_TYPE_TOUR;
            HmTourTypeWrapper typeWrapper = getItem(position);
            if (typeWrapper != null) {
                if (typeWrapper.isHeader()) {
                    viewType = VIEW_TYPE_HEADER;
                } else if (Helper.hasData(typeWrapper.getTitle())) {
                    viewType = VIEW_TYPE_TITLE;
                }
            }
            return viewType;
        }

        @Override
        public int getViewTypeCount() {
            // Must match the three row kinds, 0 to 2, or ListView's recycler misindexes its views.
            return 3;
        }

        private class HeaderViewHolder {
            HmTrackingTextView headerTextView;

            HeaderViewHolder(View convertView) {
                headerTextView = (HmTrackingTextView) convertView.findViewById(R.id.hm_my_appt_header_day);
            }
        }

        private class TitleViewHolder {
            HmTextView titleTextView;

            TitleViewHolder(View convertView) {
                titleTextView = (HmTextView) convertView.findViewById(R.id.hm_my_appt_title_text);
            }
        }
    }

    private static class OnFunctionClickListener implements IEntityFunctionClickListener {

        private WeakReference<HmToursFragment> wFragment;

        OnFunctionClickListener(HmToursFragment fragment) {
            this.wFragment = new WeakReference<>(fragment);
        }

        @Override
        public void onFunction2Click (HmListing listing, HmEntityListFragment fragIn) {

            if (fragIn.getBaseActivity() != null) {
                if (fragIn.getBaseActivity().checkNetworkAndShowError()) {
                    fragIn.clearProcessing();
                } else {

                    // The application context is enough here because the context only supplies the
                    // package for the Intent.
                    Intent intent = HmRatingsActivity.getIntent(HmApplication.getInstance(), listing, "HOME", SUB_CATEGORY);
                    fragIn.startActivityForResult(intent, RATING_REQUEST_CODE);
                }
            }
        }

        @Override
        public void onFunctionClick (HmListing listing, HmEntityListFragment fragIn) {

            // @[todo] x3333 - what if we have both or none?
            HmLog.d(TAG, "OnFunctionClickListener", "x7777 - onFunctionClick - entering");

            // Reads the weak reference and does nothing once the fragment is gone. The listing is
            // stored before processBooking chooses between the profile and tour screens.
            HmToursFragment fragment = wFragment.get();

            if ((fragment != null) &&
                    (fragment.getBaseActivity() != null)) {
                if (fragment.getBaseActivity().checkNetworkAndShowError()) {
                    fragment.clearProcessing();
                } else {
                    fragment.setCurrentListing(listing);
                    fragment.processBooking(listing);
                }
            }
        }
    }

    private static class OnShareResourceClickListener implements IShareResourceClickListener {

        final WeakReference<HmEntityListFragment> iFragment;
        OnShareResourceClickListener(HmEntityListFragment fragment) {
            this.iFragment = new WeakReference<>(fragment);
        }

        @Override
        public void onShareClick (HmListing listing) {

            HmLog.d(TAG, "OnShareResourceClickListener", "x7777 - onShareClick - entering");

            // Shares the listing's tour only while the fragment and its activity are alive.
            HmEntityListFragment fragment = iFragment.get();
            if ((fragment != null) &&
                    (fragment.getActivity() != null) &&
                    (!fragment.getActivity().isDestroyed()) &&
                    (!fragment.getActivity().isFinishing())) {
                HmShareHelper.shareTour(fragment.getActivity(), listing.getTour());
            }
        }
    }


    /**
     * LISTENERS
     * ************************************************************************
     */

    // This is the main one for returning tours to get listings from
    public static class GetToursListener implements HmHttpManager.Listener<HmTourSet> {

        private final WeakReference<HmToursFragment> wFragment;
        GetToursListener (HmToursFragment fragment) {
            // Store the fragment to a weak reference
            this.wFragment = new WeakReference<>(fragment);
        }

        @Override
        public void onSuccess(final HmTourSet result, String tag, int maxAge) {
            HmLog.d(TAG, "GetToursListener", "x5555 - Success - entered");

            // Posted before the fragment check, so subscribers learn the request finished even
            // when this fragment is already gone.
            EventBus.getDefault().post(new GenericEvent("UpdateToursCompleted"));

            // So we make sure the fragment is running
            HmToursFragment fragment = wFragment.get();

            if (fragment == null) {
                HmLog.d(TAG, "GetToursListener", "x3333 - onSuccess - no fragment");
            } else if ((fragment.getActivity() != null) &&
                (!fragment.getActivity().isDestroyed()) &&
                (!fragment.getActivity().isFinishing())) {

                HmLog.d(TAG, "GetToursListener", "x1111 - onSuccess - calling - setDataWithPermission");
                // fillTourLists stores the set, clears the progress indicator and redraws on the
                // UI thread.
                fillTourLists(result, fragment);

                if (fragment == null) {
                    fragment.clearProcessing();
                }
            }
        }

        @Override
        public void onNotModified() {
        }


        @Override
        public void onFailure(final HmException ex) {
            // On failure the progress indicator is cleared and the exception goes to the host
            // activity, both on the UI thread, only while that activity is alive.
            final HmToursFragment fragment = wFragment.get();

            if ((fragment != null) &&
                    (fragment.getActivity() != null) &&
                    (!fragment.getActivity().isDestroyed()) &&
                    (!fragment.getActivity().isFinishing())) {

                final HmBaseActivity context = (HmBaseActivity) fragment.getActivity();

                fragment.getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        fragment.clearProcessing();
                        context.handleException(ex);
                    }
                });
            }
        }
    }

    /**
     * Fills photo counts on the listings of the tour set that was current when the request was
     * made. The set is held strongly, while the fragment is reached weakly only to refresh the
     * adapter.
     */
    private static class GetPhotosCountListener implements HmHttpManager.Listener<Map<Long, Long>> {

        private HmTourSet tourSet;
        private WeakReference<HmToursFragment> wFragment;

        public GetPhotosCountListener(HmTourSet tourSet, HmToursFragment toursFragment) {
            this.tourSet = tourSet;
            wFragment = new WeakReference<>(toursFragment);
        }

        @Override
        public void onSuccess(Map<Long, Long> resultCounts, String tag, int maxAge) {

            HmLog.d(TAG, "GetPhotosCountListener", "r5432 - onSuccess");
            Long id;

            for (HmTour tour : this.tourSet.getTours()) {

                if (tour.getListing() != null) {
                    // The map is keyed by numeric listing id. A listing id "42" becomes 42L, and a
                    // reply {42=7} sets photoCount to 7. A non-numeric id throws
                    // NumberFormatException. Listings missing from the reply keep their previous
                    // count.
                    id = Long.parseLong(tour.getListing().getId());

                    if (resultCounts.containsKey(id)) {
                        HmLog.d(TAG, "GetPhotosCountListener", "r5432 - setting photo count - id:  " + id + "   - count : " + String.valueOf(resultCounts.get(id)));
                        tour.getListing().photoCount = resultCounts.get(id);
                    }
                }
            }

            if (wFragment != null) {
                final HmToursFragment fragment = wFragment.get();

                if ((fragment != null) &&
                        (fragment.mAdapter != null) &&
                        (fragment.getBaseActivity() != null)) {
                    // notifyDataSetChanged must run on the UI thread, since the reply can arrive
                    // on another thread.
                    fragment.getBaseActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            fragment.mAdapter.notifyDataSetChanged();
                        }
                    });
                }
            }
        }

        @Override
        public void onNotModified() {

        }

        @Override
        public void onFailure(HmException ex) {
            // On failure only a log line is written, and counts stay as they were.
            HmLog.d(TAG, "GetPhotosCountListener", "r5432 - onFailure");
        }
    }

    /**
     * Same flow as GetPhotosCountListener, but it writes noteCount from the reply.
     */
    private static class GetNotesCountListener implements HmHttpManager.Listener<Map<Long, Long>> {

        private HmTourSet tourSet;
        private WeakReference<HmToursFragment> wFragment;

        public GetNotesCountListener(HmTourSet tourSet, HmToursFragment toursFragment) {
            this.tourSet = tourSet;
            wFragment = new WeakReference<>(toursFragment);
        }

        @Override
        public void onSuccess(Map<Long, Long> resultCounts, String tag, int maxAge) {

            HmLog.d(TAG, "GetNotesCountListener", "r5432 - onSuccess");
            Long id;

            for (HmTour tour : this.tourSet.getTours()) {

                if (tour.getListing() != null) {
                    // Same key rule as for photos: "42" with {42=3} sets noteCount to 3, and a
                    // non-numeric id throws NumberFormatException.
                    id = Long.parseLong(tour.getListing().getId());

                    if (resultCounts.containsKey(id)) {
                        HmLog.d(TAG, "GetNotesCountListener", "r5432 - setting notes count - id:  " + id + "   - count : " + String.valueOf(resultCounts.get(id)));
                        tour.getListing().noteCount = resultCounts.get(id);
                    }
                }
            }

            if (wFragment != null) {
                final HmToursFragment fragment = wFragment.get();
                if ((fragment != null) &&
                        (fragment.mAdapter != null) &&
                        (fragment.getBaseActivity() != null)) {
                    // Redraws the rows on the UI thread so the new note counts show.
                    fragment.getBaseActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            fragment.mAdapter.notifyDataSetChanged();
                        }
                    });
                }
            }
        }

        @Override
        public void onNotModified() {

        }

        @Override
        public void onFailure(HmException ex) {
            HmLog.d(TAG, "GetNotesCountListener", "r5432 - onFailure");
        }
    }

}

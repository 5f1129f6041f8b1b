/*
 * Shows the signed-in user's liked listings as a list, or an empty panel when there are none,
 * inside the favorites screen. The data is an HmLikeTourSet, taken from the fragment arguments or
 * fetched through the likes manager when mRefreshOnResume is set. The fetch result goes into
 * LoadLikesAndToursListener, which stores it with setFavoriteTourSet and posts ShowLikesRunnable
 * to the UI thread, where showLikesList builds LikeListingsAdapter and then asks for note and
 * photo counts. Those two count listeners write into the shared listings and refresh the adapter.
 * Row clicks come back through the shared listeners: unliking posts RefreshDeletedList to onEvent,
 * and booking goes through processBooking, optionally via the profile screen and onActivityResult.
 */
package com.ixvero.android.ui.favorites;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.support.v4.view.GestureDetectorCompat;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;

import com.ixvero.android.HmApplication;
import com.ixvero.android.R;
import com.ixvero.android.events.GenericEvent;
import com.ixvero.android.lib.error.HmException;
import com.ixvero.android.lib.error.HmLog;
import com.ixvero.android.managers.HmDuration;
import com.ixvero.android.managers.http.HmHttpManager;
import com.ixvero.android.managers.likes.HmLikeTourSet;
import com.ixvero.android.managers.listing.HmListing;
import com.ixvero.android.managers.tours.HmTour;
import com.ixvero.android.managers.utils.Helper;
import com.ixvero.android.ui.HmBaseActivity;
import com.ixvero.android.ui.common.HmEntityViewHolder;
import com.ixvero.android.ui.common.adapters.IEntityListAdapter;
import com.ixvero.android.ui.common.fragments.HmEntityListFragment;
import com.ixvero.android.ui.common.fragments.HmImageChooserEvent;
import com.ixvero.android.ui.common.interfaces.IEntityFunctionClickListener;
import com.ixvero.android.ui.common.interfaces.IFavoriteListingClickListener;
import com.ixvero.android.ui.common.interfaces.IShareResourceClickListener;
import com.ixvero.android.ui.listings.HmSortEnum;
import com.ixvero.android.ui.renter_status.HmProfileActivity;
import com.ixvero.android.ui.share.HmShareHelper;
import com.ixvero.android.ui.tours.HmTourActivity;
import com.ixvero.android.ui.util.dialog.HmStandardAlertDialog;

import java.lang.ref.WeakReference;
import java.util.List;
import java.util.Map;

import org.greenrobot.eventbus.EventBus;

/**
 * Relies on fields and helpers inherited from HmEntityListFragment: mListings, listingsListView,
 * SUB_CATEGORY, mInitOnce, startProcessing, clearProcessing, getBaseActivity and the
 * current-listing accessors.
 */
public class HmLikesFragment extends HmEntityListFragment {
    private static String TAG = HmLikesFragment.class.getSimpleName();
    private static String KEY_NO_APPOINTMENTS = "AppointmentsNo";
    /**
     * Argument key under which newInstance stores the serialized set that onCreate reads back.
     */
    private static String KEY_SET = "Set";

    /**
     * Exactly one of these two panels is made visible by showLikesList; onCreateView hides both
     * until data is shown.
     */
    private RelativeLayout favoritesPanel;
    private LinearLayout noFavoritesPanel;

    /**
     * When true, the next onResume fetches fresh likes from the server instead of redrawing the
     * stored set, and the flag is cleared at once.
     */
    public boolean mRefreshOnResume;
    private boolean mNoInitialize;

    private GestureDetectorCompat mDetector;
    /**
     * Rebuilt on every showLikesList call; onEvent and each view holder use whichever instance is
     * current.
     */
    private LikeListingsAdapter mAdapter;
    /**
     * These three listeners are created once per fragment and handed to every view holder the
     * adapter creates; the function and share listeners hold the fragment only weakly.
     */
    public OnFunctionClickListener onFunctionClickListener = new OnFunctionClickListener(this);
    public OnLikeFavoriteListingClickListener onFavoriteListingClickListener = new OnLikeFavoriteListingClickListener();
    public OnShareResourceClickListener onShareResourceClickListener = new OnShareResourceClickListener(this);

    /**
     * Written by setFavoriteTourSet, which the network callback calls outside the UI-thread
     * runnable, so reads in showLikesList and writes both go through favoriteAppointmentSetLock.
     */
    private HmLikeTourSet mFavoriteAppointmentSet;
    private final Object favoriteAppointmentSetLock = new Object();

    public HmLikesFragment() {
        super.setFragmentTag(TAG);
    }

    /**
     * Packs both values into the argument bundle; the set travels through putSerializable, so it
     * is restored as a copy when the fragment is recreated from its arguments.
     */
    public static HmLikesFragment newInstance(boolean withNoAppointments,
                                              HmLikeTourSet set) {
        HmLikesFragment fragment = new HmLikesFragment();
        Bundle args = new Bundle();
        args.putBoolean(KEY_NO_APPOINTMENTS, withNoAppointments);
        args.putSerializable(KEY_SET, set);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        HmLog.d(TAG, "onCreate", "aaaaa - entering");

        // A fragment built with the plain constructor has no arguments, so the set stays null and
        // showLikesList shows the empty panel until setFavoriteTourSet or a refresh supplies data.
        if(getArguments() != null){
            mFavoriteAppointmentSet = (HmLikeTourSet) getArguments().getSerializable(KEY_SET);
        }
        // Passed later as the sub-category when the tour screen intent is built in
        // launchAppointmentActivity.
        SUB_CATEGORY = "LIKES";
    }

    @Override
    public void setFavoriteTourSet(HmLikeTourSet set) {
        synchronized (favoriteAppointmentSetLock) {
            mFavoriteAppointmentSet = set;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_likes, container, false);
        HmLog.d(TAG, "onCreateView", "aaaaa - entering");
        favoritesPanel = (RelativeLayout) rootView.findViewById(R.id.hm_favorites_layout);
        noFavoritesPanel = (LinearLayout) rootView.findViewById(R.id.hm_no_favorites_layout);
        listingsListView = (ListView) rootView.findViewById(R.id.hm_favorites_tour_list_view);

        rootView.findViewById(R.id.hm_favorites_layout).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // do not propagate click
            }
        });

        // A true result from checkNetworkAndShowError means an error was shown, so only the
        // progress state is cleared; otherwise a StartSearch GenericEvent is posted on the default
        // EventBus.
        rootView.findViewById(R.id.hm_likes_search_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (getBaseActivity() != null) {
                    if (getBaseActivity().checkNetworkAndShowError()) {
                        clearProcessing();
                    } else {
                        EventBus.getDefault().post(new GenericEvent("StartSearch"));
                    }
                }
            }
        });

        // When mDetector is null the touch is reported as not consumed, so normal touch handling
        // continues.
        favoritesPanel.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                HmLog.d(TAG, "favoritesPanel.setOnTouchListener", "mmmmm - Entered");
                return mDetector != null && mDetector.onTouchEvent(event);
            }
        });

        HmLog.d(TAG, "onCreateView", "r4321 - noFavoritesPanel - GONE");
        noFavoritesPanel.setVisibility(View.GONE);
        favoritesPanel.setVisibility(View.GONE);

        HmImageChooserEvent event = EventBus.getDefault().getStickyEvent(HmImageChooserEvent.class);
        if (event != null) {
            HmLog.d(TAG, "onResume", "r5432 - Skipping initialization");
            EventBus.getDefault().removeStickyEvent(HmImageChooserEvent.class);
        }

        return rootView;
    }

    /**
     * Only resets the inherited mInitOnce flag; it neither fetches nor redraws.
     */
    public void initialize() {
        mInitOnce = false;
    }

    @Override
    public void onResume() {
        super.onResume();
        HmLog.d(TAG, "onResume", "aaaaa - entering");
        // A sticky HmImageChooserEvent makes this resume skip both refresh and redraw; removing it
        // means only this one resume is skipped.
        HmImageChooserEvent event = EventBus.getDefault().getStickyEvent(HmImageChooserEvent.class);
        if (event != null) {
            HmLog.d(TAG, "onResume", "r5432 - Skipping initialization");
            EventBus.getDefault().removeStickyEvent(HmImageChooserEvent.class);
        }
        else {
            HmLog.d(TAG, "onResume", "r5432 - Initializing");
            // The flag is cleared right after the request starts, so a later resume redraws the
            // stored set even if the request has not returned yet.
            if (mRefreshOnResume) {
                refreshLikes();
                mRefreshOnResume = false;
            }
            else {
                showLikesList();
            }
        }
    }

    /**
     * Shows the loading state and requests likes and tours for the current user, tagged with TAG;
     * the stored set is not touched until LoadLikesAndToursListener receives the result.
     */
    public void refreshLikes() {
        startProcessing(getString(R.string.hm_loading_data));

        HmApplication.getInstance().getLikesManager().getLikesAndTours(
                HmApplication.getUserId_2(),
                new LoadLikesAndToursListener(this), TAG);
    }

    @Override
    public void showLikesList() {
        // Callers include runnables and event handlers that may run after the fragment is
        // detached, when getString and the views cannot be used.
        if (!isAdded()) {
            return;
        }
        synchronized (favoriteAppointmentSetLock) {
            // A null set, a null listingsSet, a null list or a list of size 0 all lead to the
            // empty panel; for example a set with three favorite listings shows the list panel
            // with three rows.
            if (mFavoriteAppointmentSet != null && mFavoriteAppointmentSet.listingsSet != null
                    && mFavoriteAppointmentSet.listingsSet.getFavorite_listings() != null
                    && mFavoriteAppointmentSet.listingsSet.getFavorite_listings().size() != 0) {
                {
                    favoritesPanel.setVisibility(View.VISIBLE);
                    noFavoritesPanel.setVisibility(View.GONE);
                    HmLog.d(TAG, "showLikesList", "r4321 - noFavoritesPanel - GONE");
                    // Java monitors are reentrant, so taking the same lock again inside the outer
                    // block does not block.
                    synchronized (favoriteAppointmentSetLock) {
                        // mListings is the same list object the set holds, and ArrayAdapter works
                        // on the list it is given, so later adapter removals also shrink the set's
                        // favorite list.
                        mListings = mFavoriteAppointmentSet.listingsSet.getFavorite_listings();
                    }

                    // The adapter takes its context from the fragment's activity, so it is only
                    // built while that activity is still running.
                    HmBaseActivity activity = getBaseActivity();
                    if (activity != null && !activity.isFinishing()) {
                        mAdapter = new LikeListingsAdapter(this, mListings);
                        listingsListView.setAdapter(mAdapter);

                        if (mListings != null && mListings.size() > 0) {
                            HmLog.d(TAG, "showLikesList", "r5432 - calling getNotesCount");
                            // The two count requests are independent; each listener writes its own
                            // field on the same listings, so they may return in either order.
                            HmApplication.getInstance().getLikesManager().getNotesCount(
                                    HmApplication.getUserId_2(), new GetNotesCountListener(mListings, activity, mAdapter));

                            HmLog.d(TAG, "showLikesList", "r5432 - calling getPhotosCount");
                            HmApplication.getInstance().getLikesManager().getPhotosCount(
                                    HmApplication.getUserId_2(), new GetPhotosCountListener(mListings, activity, mAdapter));
                        }
                    }
                }
            } else {
                // With nothing to show, an ExitTours GenericEvent is posted on the default bus
                // after switching to the empty panel.
                favoritesPanel.setVisibility(View.GONE);
                noFavoritesPanel.setVisibility(View.VISIBLE);
                HmLog.d(TAG, "showLikesList", "r4321 - noFavoritesPanel - VISIBLE");
                EventBus.getDefault().post(new GenericEvent("ExitTours"));
            }
        }
    }

    /**
     * Copies note counts from the server map into the listings, keyed by the listing id parsed as
     * a long; the activity is held weakly and the callback does nothing once it is gone or
     * finishing.
     */
    private static class GetNotesCountListener implements HmHttpManager.Listener<Map<Long, Long>> {
        private final List<HmListing> mListings;
        private WeakReference<HmBaseActivity> wActivity;
        private LikeListingsAdapter mAdapter;

        public GetNotesCountListener(List<HmListing> listings, HmBaseActivity activity, LikeListingsAdapter adapter) {
            this.mListings = listings;
            this.wActivity = new WeakReference<>(activity);
            this.mAdapter = adapter;
        }

        @Override
        public void onSuccess(final Map<Long, Long> result, String requestTag, int maxAge) {
            HmBaseActivity activity = wActivity.get();
            if (activity == null || activity.isFinishing()) {
                return;
            }

            final WeakReference<LikeListingsAdapter> adapter = new WeakReference<>(mAdapter);

            // The listings are updated on the UI thread, where the adapter also removes items from
            // the same list, and notifyDataSetChanged runs there too.
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    for (HmListing listing : mListings) {
                        // getId must be a decimal long string, otherwise Long.parseLong throws
                        // inside this runnable; for a result {12=3}, listing "12" gets noteCount 3
                        // and listing "15" keeps its previous value.
                        Long id = Long.parseLong(listing.getId());
                        if (result.containsKey(id)) {
                            listing.noteCount = result.get(id);
                        }
                    }
                    if (adapter != null) {
                        LikeListingsAdapter nAdapter = adapter.get();
                        if (nAdapter != null) {
                            nAdapter.notifyDataSetChanged();
                        }
                    }
                }
            });
        }

        /**
         * Unchanged or failed count requests leave the counts already on the listings as they are.
         */
        @Override
        public void onNotModified() {
        }

        @Override
        public void onFailure(HmException error) {

        }
    }

    /**
     * Same flow as GetNotesCountListener, but it fills photoCount from the photo count map.
     */
    private static class GetPhotosCountListener implements HmHttpManager.Listener<Map<Long, Long>> {
        private final List<HmListing> mListings;
        private WeakReference<HmBaseActivity> wActivity;
        private LikeListingsAdapter mAdapter;

        GetPhotosCountListener(List<HmListing> listings, HmBaseActivity activity, LikeListingsAdapter adapter) {
            this.mListings = listings;
            this.wActivity = new WeakReference<>(activity);
            this.mAdapter = adapter;
        }

        @Override
        public void onSuccess(final Map<Long, Long> result, String requestTag, int maxAge) {
            HmBaseActivity activity = wActivity.get();
            if (activity == null || activity.isFinishing()) {
                return;
            }

            final WeakReference<LikeListingsAdapter> adapter = new WeakReference<>(mAdapter);

            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    for (HmListing listing : mListings) {
                        // Same id rule as the notes listener: ids missing from the map keep their
                        // previous photoCount.
                        Long id = Long.parseLong(listing.getId());
                        if (result.containsKey(id)) {
                            listing.photoCount = result.get(id);
                        }
                    }
                    if (adapter != null) {
                        LikeListingsAdapter nAdapter = adapter.get();
                        if (nAdapter != null) {
                            nAdapter.notifyDataSetChanged();
                        }
                    }
                }
            });
        }

        @Override
        public void onNotModified() {
        }

        @Override
        public void onFailure(HmException error) {

        }
    }

    /**
     * Posted to the UI thread by LoadLikesAndToursListener; it redraws only if the fragment is
     * still referenced and added.
     */
    private static class ShowLikesRunnable implements Runnable {
        private WeakReference<HmLikesFragment> wFragment;

        public ShowLikesRunnable(HmLikesFragment fragment) {
            wFragment = new WeakReference<>(fragment);
        }

        @Override
        public void run() {
            HmLog.d(TAG, "ShowLikesRunnable", "t1357 - entered");
            HmLikesFragment frag = wFragment.get();
            if (frag != null && frag.isAdded()) {
                HmLog.d(TAG, "onEvent", "r4321 - initializeFavoritesData - calling showLikesList");
                frag.showLikesList();
            }
        }
    }

    /**
     * Handles the three outcomes of refreshLikes: a new set is stored and drawn, an unchanged
     * result redraws the stored set, and a failure reports the error on the UI thread.
     */
    public static class LoadLikesAndToursListener implements HmHttpManager.Listener<HmLikeTourSet> {
        private WeakReference<HmLikesFragment> wFragment;

        LoadLikesAndToursListener(HmLikesFragment activity) {
            wFragment = new WeakReference<>(activity);
        }

        @Override
        public void onSuccess(HmLikeTourSet result, String requestTag, int maxAge) {
            HmLog.d(TAG, "LoadLikesAndToursListener", "y2222 - onSuccess");
            if (wFragment.get() != null) {
                HmLikesFragment favoritesFragment = wFragment.get();
                if (favoritesFragment != null) {

                    HmLog.d(TAG, "LoadLikesAndToursListener", "y2222 - clearing processing");
                    favoritesFragment.clearProcessing();
                    // The set is stored before the runnable is posted, so showLikesList reads the
                    // new result when it runs.
                    favoritesFragment.setFavoriteTourSet(result);
                    HmBaseActivity activity = favoritesFragment.getBaseActivity();
                    if (activity != null) {
                        activity.runOnUiThread(new ShowLikesRunnable(favoritesFragment));
                    }
                }
                HmLog.d(TAG, "LoadLikesAndToursListener", "y2222 - postSticky - SetFavoritesData");
            }
        }

        @Override
        public void onNotModified() {
            // The server reported no change, so the stored set is kept and only the progress state
            // is cleared and the list redrawn.
            final HmLikesFragment fragment = wFragment.get();
            if (fragment != null) {
                fragment.clearProcessing();
                HmBaseActivity activity = fragment.getBaseActivity();
                if (activity != null) {
                    activity.runOnUiThread(new ShowLikesRunnable(fragment));
                }
            }
        }

        @Override
        public void onFailure(final HmException error) {
            HmLog.d(TAG, "LoadTourFavoritesListener", "y2222 - onFailure");
            final HmLikesFragment fragment = wFragment.get();
            if (fragment != null) {
                HmLog.d(TAG, "LoadAllFavoritesListener", "y2222 - onFailure -= has fragment");

                HmBaseActivity activity = fragment.getBaseActivity();
                if (activity != null) {
                    // The unrecoverable flag is recorded on the activity before the error is
                    // handled on the UI thread by the inherited handleException.
                    activity.mUnrecoverableFailure = Helper.isUnrecoverable(error);
                    fragment.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            fragment.clearProcessing();
                            fragment.handleException(error);
                        }
                    });
                }
            }
        }
    }

    /**
     * Books a tour for a listing: if the renter status manager requires verification and the user
     * is not verified, the booking goes through the profile screen with request code 901;
     * otherwise the tour screen opens directly.
     */
    private void processBooking(final HmListing listing) {
        if ((HmApplication.getInstance().getRenterStatusManager().mVerifyTour) && !HmApplication.getUser_2().isVerified()) {
            // These prefix fields are set on the shared renter status manager before either path
            // leaves this screen.
            HmApplication.getInstance().getRenterStatusManager().prefix = "APPOINTMENTS";
            HmApplication.getInstance().getRenterStatusManager().sub_prefix = "APPOINTMENTS";
            // In beta debug builds a dialog lets the tester choose: yes opens the tour screen
            // directly, no takes the normal profile path; each choice checks the network first.
            if (HmApplication.isBetaDebugBuild()) {
                getBaseActivity().showAlertDialog("Booking Bypass",
                        "Debug mode bypass. Would you like to bypass all requirement checks and launch tours?",
                        HmApplication.getInstance().getResources().getString(R.string.hm_yes),
                        HmApplication.getInstance().getResources().getString(R.string.hm_no),
                        new HmStandardAlertDialog.OnDialogClick() {
                            @Override
                            public void onClick() {
                                if (getBaseActivity() != null) {
                                    if (getBaseActivity().checkNetworkAndShowError()) {
                                        clearProcessing();
                                    } else {
                                        launchAppointmentActivity(listing);
                                    }
                                }
                            }
                        },
                        new HmStandardAlertDialog.OnDialogClick() {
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
            // Reached when verification is not required or the user is already verified.
            launchAppointmentActivity(listing);
        }
    }

    /**
     * Opens the tour screen for the listing with a fade transition; it is started through the
     * hosting activity with code 642, while this fragment's onActivityResult only acts on 901.
     */
    private void launchAppointmentActivity(HmListing listing) {
        if (getActivity() != null) {
            Intent bookIntent = HmTourActivity.getIntent(getActivity(), listing,
                    "HOME", SUB_CATEGORY);
            startProcessing(getString(R.string.hm_loading));
            getActivity().startActivityForResult(bookIntent, 642);
            if (getActivity() != null) {
                getActivity().overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
            }
        }
    }

    /**
     * Stores the listing with setCurrentListing before starting the profile screen from the
     * fragment, so onActivityResult can pick the same listing up again when the result comes back
     * with request_code.
     */
    private void launchRenterPassActivity(int request_code, HmListing listing) {
        startProcessing();
        if (getActivity() != null) {
            setCurrentListing(listing);
            Intent intent = HmProfileActivity.getIntent(getActivity(), true);
            startActivityForResult(intent, request_code);
            if (getActivity() != null) {
                getActivity().overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
            }
        }
    }

    /**
     * Every click posts RefreshDeletedList with the listing, whatever favoriteSelected is; onEvent
     * then removes that listing from the list.
     */
    private static class OnLikeFavoriteListingClickListener implements IFavoriteListingClickListener {
        OnLikeFavoriteListingClickListener() {
        }

        @Override
        public void onFavoriteListingClick(View view, HmListing listing, boolean favoriteSelected) {
            HmLog.d(TAG, "onFavoriteListingClick", "x7777 - onFavoriteListingClick - entering");
            EventBus.getDefault().post(new GenericEvent("RefreshDeletedList", listing));
        }
    }

    /**
     * Runs when a row's function button is pressed: offline it only clears the progress state;
     * online it drops a past appointment from the listing and hands it to processBooking of the
     * weakly held fragment.
     */
    private static class OnFunctionClickListener implements IEntityFunctionClickListener {
        WeakReference<HmLikesFragment> wFragment;

        public OnFunctionClickListener(HmLikesFragment fragment) {
            wFragment = new WeakReference<>(fragment);
        }

        @Override
        public void onFunctionClick(HmListing listing, HmEntityListFragment likesFragment) {
            HmLog.d(TAG, "OnFunctionClickListener", "x7777 - onFunctionClick - entering");
            if (likesFragment != null && likesFragment.getBaseActivity() != null) {
                if (likesFragment.getBaseActivity().checkNetworkAndShowError()) {
                    likesFragment.clearProcessing();
                } else {
                    if (listing.getTour() != null) {
                        // A listing whose tour is not in the future has its appointment set to
                        // null before booking; with no tour at all the listing is left as it is.
                        if (!listing.getTour().isFutureTour()) {
                            listing.setAppointment(null);
                        }
                    }

                    HmLikesFragment fragment = wFragment.get();
                    if (fragment != null) {
                        fragment.processBooking(listing);
                    }
                }
            }
        }

        @Override
        public void onFunction2Click(HmListing listing, HmEntityListFragment likesFragment) {
        }
    }

    /**
     * Shares a listing's property through HmShareHelper, but only for a listing that has a
     * property and while the fragment's activity is neither destroyed nor finishing.
     */
    private static class OnShareResourceClickListener implements IShareResourceClickListener {
        final WeakReference<HmEntityListFragment> iFragment;

        OnShareResourceClickListener(HmEntityListFragment fragment) {
            iFragment = new WeakReference<>(fragment);
        }

        @Override
        public void onShareClick(HmListing listing) {
            HmLog.d(TAG, "OnShareResourceClickListener", "x7777 - onShareClick - entering");
            if (listing == null || listing.getProperty() == null) {
                return;
            }
            HmEntityListFragment fragment = iFragment.get();
            if (fragment != null && fragment.getActivity() != null
                    && !fragment.getActivity().isDestroyed()
                    && !fragment.getActivity().isFinishing()) {
                HmShareHelper.shareProperty(fragment.getActivity(), listing.getProperty());
            }
        }
    }

    /**
     * The base handler runs first, then the signal text selects the case; unknown signals are
     * ignored.
     */
    @Override
    public void onEvent(GenericEvent event) {
        super.onEvent(event);

        HmLog.d(TAG, "onEvent", "x9999 - Entering: " + event.signalText);
        switch (event.signalText) {
            case "SetFavoritesData":
                HmLog.d(TAG, "onEvent", "x9999 - SetFavoritesData - before initOnce: ");
                break;

            case "RefreshDeletedList":
                HmListing aListing = (HmListing) event.object;
                // With no list loaded there is nothing to remove, so the set is cleared and the
                // empty panel shown.
                if (mListings == null) {
                    setFavoriteTourSet(null);
                    HmLog.d(TAG, "onEvent", "r4321 - RefreshDeletedList");
                    showLikesList();
                    EventBus.getDefault().post(new GenericEvent("ExitTours"));
                } else {
                    // Removing through the adapter changes mListings, so the loop must stop right
                    // after the removal; continuing would throw ConcurrentModificationException. A
                    // listing with no equal entry leaves the list unchanged.
                    for (HmListing cListing : mListings) {
                        if (cListing.equals(aListing)) {
                            mAdapter.remove(cListing);
                            // Removing the last row clears the set, so showLikesList switches to
                            // the empty panel; for example with two rows, the first removal only
                            // refreshes the list and the second shows the empty panel.
                            if (mAdapter.getCount() == 0) {
                                setFavoriteTourSet(null);
                                HmLog.d(TAG, "onEvent", "r4321 - RefreshDeletedList");
                                showLikesList();
                                EventBus.getDefault().post(new GenericEvent("ExitTours"));
                            } else {
                                mAdapter.notifyDataSetChanged();
                            }
                            break;
                        }
                    }
                }
                break;

            case "NotifyDatasetChanged":
                HmLog.d(TAG, "HmLikesFragment", "x9999 - event NotifyDatasetChanged: ");
                // Requires that showLikesList has already built mAdapter.
                mAdapter.notifyDataSetChanged();
                break;
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);

        HmLog.d(TAG, "onActivityResult", "r5432 - entered");

        // The progress state is cleared for every result; only code 901 with RESULT_OK continues
        // the booking, using the listing stored by launchRenterPassActivity.
        clearProcessing();

        switch (requestCode) {
            case 901:
                clearProcessing();
                if (resultCode == Activity.RESULT_OK) {
                    HmLog.d(TAG, "onActivityResult", "yyyyy - launchAppointmentActivity");
                    launchAppointmentActivity(getCurrentListing());
                }
                break;
        }
    }

    /**
     * Builds each row through HmEntityViewHolder and keeps the scroll, initialization and height
     * values that IEntityListAdapter exposes; the layout resource passed to ArrayAdapter is 0
     * because getView inflates rows itself.
     */
    public static class LikeListingsAdapter extends ArrayAdapter<HmListing> implements IEntityListAdapter {
        private String TAG = LikeListingsAdapter.class.getSimpleName();

        private WeakReference<HmLikesFragment> wFragment;
        private HmEntityViewHolder mLastHolder = null;
        private HmSortEnum mSort;

        private int cellHeight;
        private int toolbarHeight;
        private int toolbarCellHeight;

        private String mBookTour;
        private String mViewTour;

        public int mScrollState;
        public boolean mInitialized;

        @Override
        public void setToolbarCellHeight(int value) {
            toolbarCellHeight = value;
        }

        @Override
        public int getToolbarCellHeight() {
            return toolbarCellHeight;
        }

        @Override
        public void setScrollState(int value) {
            mScrollState = value;
        }

        @Override
        public int getScrollState() {
            return mScrollState;
        }

        @Override
        public void setInitialized(boolean value) {
            mInitialized = value;
        }

        @Override
        public boolean getInitialized() {
            return mInitialized;
        }

        public LikeListingsAdapter(HmLikesFragment fragment, List<HmListing> objects) {
            super(fragment.getActivity(), 0, objects);
            wFragment = new WeakReference<>(fragment);

            // mSort is always null at this point, so every adapter starts with HM_SORT_NONE_ENUM.
            if (mSort == null) {
                mSort = HmSortEnum.HM_SORT_NONE_ENUM;
            }

            Resources res = HmApplication.getInstance().getResources();
            cellHeight = (int) res.getDimension(R.dimen.hm_like_cell_height);
            toolbarHeight = (int) res.getDimension(R.dimen.hm_like_cell_toolbar_height);
            // The expanded height is the cell plus its toolbar, for example 100 px plus 40 px
            // gives 140 px; setToolbarCellHeight can replace it later.
            toolbarCellHeight = cellHeight + toolbarHeight;
            // Both button labels are read once here and reused for every row.
            mBookTour = HmApplication.getInstance().getResources().getString(R.string.hm_book_a_tour);
            mViewTour = HmApplication.getInstance().getResources().getString(R.string.hm_view_tour);
        }

        @Override
        public View getView(final int position, View aConvertView, ViewGroup parent) {

            HmDuration t0callTime = new HmDuration();

            final HmLikesFragment fragment = wFragment.get();
            // With the fragment or its activity gone there is no view to give, so null is
            // returned; while the activity is destroyed or finishing the passed view is returned
            // unchanged.
            if (fragment == null) {
                return null;
            }

            Activity activity = fragment.getActivity();
            if (activity == null) {
                return null;
            }
            if (activity.isDestroyed() || activity.isFinishing()) {
                return aConvertView;
            }

            HmListing listing = getItem(position);
            final HmEntityViewHolder holder;
            final HmEntityViewHolder fHolder;

            // A new row is inflated and given a holder wired to the fragment's shared listeners; a
            // recycled row reuses the holder stored in its tag.
            if (aConvertView == null) {
                LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                aConvertView = inflater.inflate(R.layout.item_entity_listview_listing, parent, false);

                t0callTime.reset();
                holder = new HmEntityViewHolder(
                        aConvertView,
                        getItem(position),
                        fragment,
                        fragment,
                        fragment.mAdapter,
                        false,
                        "LIKES");
                holder.setFavoriteListingClickListener(fragment.onFavoriteListingClickListener);
                holder.setFunctionClickListener(fragment.onFunctionClickListener);
                holder.setShareResourceClickListener(fragment.onShareResourceClickListener);

                fHolder = holder;
                // only one expanded panel at a time: collapse the previously expanded one
                holder.setOnPanelExpanded(new HmEntityViewHolder.OnPanelExpanded() {
                    @Override
                    public void expanded() {
                        if (fHolder != mLastHolder) {
                            if (mLastHolder != null) {
                                mLastHolder.collapse();
                            }
                            mLastHolder = fHolder;
                        }
                    }
                });
                aConvertView.setTag(holder);
            } else {
                holder = (HmEntityViewHolder) aConvertView.getTag();
            }

            // Rebinding runs for new and recycled rows alike, so position, labels and data always
            // follow the current item.
            holder.mPosition = position;
            t0callTime.reset();
            HmTour appt = listing.getTour();
            boolean hasTour = (appt != null);
            boolean isFutureTour = (hasTour && appt.isFutureTour());
            // A future tour shows the view label with the button selected; no tour or a past tour
            // shows the book label unselected.
            String buttonText = (isFutureTour) ? mViewTour : mBookTour;
            HmLog.d(TAG, "getView", "x7654 - hasTour: " + hasTour);
            holder.mFunctionButton.setText(buttonText);
            holder.mTourButtonText.setText(buttonText);
            holder.mFunctionButton.setSelected(isFutureTour);
            holder.mFunctionButton.setTextColor(
                    HmApplication.getInstance().getResources()
                            .getColorStateList(R.color.hm_text_command_teal_white_selector));
            // Set on every bind, including recycled rows, before setData binds the current item.
            holder.mRefreshImages = true;
            holder.setData(getItem(position));
            t0callTime.reset();
            return aConvertView;
        }
    }
}

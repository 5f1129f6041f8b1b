/*
 * Shows the floor plans of one listing for one bedroom count as a single scrolling list: a hero
 * row with the listing's photos, a header row with call, email and tour actions, then one row per
 * floor plan. The listing and bedroom aggregate come in as serialized extras, or from saved state
 * after re-creation. Each resume, or a restored network, runs initialize, which asks for tours and
 * requests the floor plans. FloorPlanListener passes the result to FloorPlanRunnable, which builds
 * the adapter through setData on the UI thread. Tour text and GenericEvent signals from the event
 * bus update the built adapter, and favorite changes are reported to the caller on back press.
 */
package com.ixvero.android.ui.listings;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.view.ViewPager;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.drawable.GlideDrawable;
import com.bumptech.glide.request.animation.GlideAnimation;
import com.bumptech.glide.request.target.ViewTarget;
import com.ixvero.android.HmApplication;
import com.ixvero.android.R;
import com.ixvero.android.events.GenericEvent;
import com.ixvero.android.lib.error.HmException;
import com.ixvero.android.lib.error.HmLog;
import com.ixvero.android.lib.tracker.HmAppSee;
import com.ixvero.android.lib.tracker.HmTrackAs;
import com.ixvero.android.managers.HmDuration;
import com.ixvero.android.managers.core.HmNull;
import com.ixvero.android.managers.http.HmHttpManager;
import com.ixvero.android.managers.listing.HmFloorPlan;
import com.ixvero.android.managers.listing.HmFloorPlanAggregate;
import com.ixvero.android.managers.listing.HmFloorPlanSet;
import com.ixvero.android.managers.listing.HmListing;
import com.ixvero.android.managers.listing.HmProperty;
import com.ixvero.android.managers.tours.HmTour;
import com.ixvero.android.managers.utils.Helper;
import com.ixvero.android.managers.utils.HmImage;
import com.ixvero.android.ui.common.activities.HmToolbarActivity;
import com.ixvero.android.ui.common.hzimageview.HmHeroImageAdapter;
import com.ixvero.android.ui.common.interfaces.INetworkRestoredListener;
import com.ixvero.android.ui.controls.HmTextView;
import com.ixvero.android.ui.controls.HmTrackingTextView;
import com.ixvero.android.ui.controls.tooltip.Tooltip;
import com.ixvero.android.ui.image.HmImageViewActivity;
import com.ixvero.android.ui.messages.HmMessagingActivity;
import com.ixvero.android.ui.renter_status.HmProfileActivity;
import com.ixvero.android.ui.share.HmShareHelper;
import com.ixvero.android.ui.tours.HmTourActivity;
import com.ixvero.android.ui.util.HmPhoneTextWatcher;
import com.ixvero.android.ui.util.UiHelper;
import com.ixvero.android.ui.util.dialog.HmAlertDialog;
import com.ixvero.android.ui.util.dialog.HmStandardAlertDialog;
import com.ixvero.android.ui.widgets.HmImageViewWithPlaceholder;
import com.ixvero.android.ui.widgets.HmSmallImageViewWithPlaceholder;
import com.ixvero.android.ui.widgets.HmViewPager;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * Implements INetworkRestoredListener so that onNetworkAvailable can run initialize once
 * connectivity returns, covering the case where onResume skipped it while offline.
 */
public class HmFloorPlanViewActivity extends HmToolbarActivity implements View.OnClickListener, INetworkRestoredListener {

    private static String TAG = HmFloorPlanViewActivity.class.getSimpleName();
    private static String CATEGORY = "SEARCH";
    private static String SUBCATEGORY = "FLOORPLAN";
    /**
     * Both keys are used for the launching intent extras and for the saved-instance bundle, so
     * onCreate reads either source the same way.
     */
    public static String KEY_LISTING = "Listing";
    public static String KEY_LISTING_GROUP = "ListingGroup";
    public static String KEY_MODIFIED = "Modified";
    /**
     * Request codes passed to startActivityForResult; onActivityResult acts on the booking and
     * contact codes, and the image viewer code only reaches its shared clearProcessing call.
     */
    private static final int BOOKING_RENTER_STATUS_REQUEST_CODE = 660;
    private static final int CONTACT_RENTER_STATUS_REQUEST_CODE = 770;
    private static final int IMAGE_VIEWER_REQUEST_CODE = 602;

    private ListView floorPlanListView;
    /**
     * Stays null until the first successful load reaches setData, so every notify elsewhere is
     * guarded by a null check.
     */
    public HmFloorPlanListAdapter mFloorPlanListAdapter;
    /**
     * Pinned copy of the contact header; the scroll listener shows it only after the inline header
     * row has scrolled out of view.
     */
    private LinearLayout headerLayout;
    private boolean initialized;
    /**
     * Set when the tour screen returns a modified result and cleared again by the next initialize.
     */
    private boolean mDeferredToolbarUpdate;
    /**
     * Supplies the bedroom count used both to request floor plans and to look up the header text.
     */
    private HmFloorPlanAggregate mGroup;
    private HmListing mListing;
    /**
     * Number handed to the dialer by the header's call action; EndCallListener compares the
     * off-hook number against it.
     */
    private String mPhone;
    public HmTextView mTourButtonText;
    /**
     * One instance serves every load; each successful response replaces its data before it is
     * posted to the UI thread.
     */
    private FloorPlanRunnable floorPlanRunnable;
    private PostCallListener postCallListener;
    /**
     * At most one phone-state listener is kept registered; a new call unregisters the previous
     * one, and onDestroy unregisters the last.
     */
    private EndCallListener mCallListener;
    /**
     * Header label looked up by bedroom count; it stays null when the lookup fails, and the header
     * row then gets a null text.
     */
    private String mBedroomText;
    /**
     * Holds tour button text that arrives before the adapter exists; setData copies it into the
     * new adapter.
     */
    private String mTourText = null;
    /**
     * Raised by any favorite change; onBackPressed then invalidates caches and returns the
     * favorite state as RESULT_OK.
     */
    private boolean mFavoriteModified;
    private static final int SHARE_REQUEST_CODE = 123;

    /**
     * Builds the launch intent; both objects travel as Serializable extras and are read back with
     * getSerializableExtra in onCreate.
     */
    public static Intent getIntent(Context context, HmListing listing, HmFloorPlanAggregate group) {
        Intent intent = new Intent(context, HmFloorPlanViewActivity.class);
        intent.putExtra(KEY_LISTING, listing);
        intent.putExtra(KEY_LISTING_GROUP, group);
        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The layout must be set before the findViewById calls below, which would otherwise return
        // null.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_floor_plan_view_detail);
        HmLog.d(TAG, "onCreate", "h1357 - Entered");

        // Registering here lets onNetworkAvailable call initialize after a lost connection
        // returns.
        addRestoreNetworkListener(this);

        floorPlanRunnable = new FloorPlanRunnable(this);
        // A fresh launch reads the intent extras; after re-creation the bundle written by
        // onSaveInstanceState takes precedence.
        if (savedInstanceState == null) {
            mListing = (HmListing) getIntent().getSerializableExtra(KEY_LISTING);
            if (mListing != null) {
                // recreateTransient is called on every listing obtained by deserialization, before
                // anything else uses it.
                mListing.recreateTransient();
            }
            mGroup = (HmFloorPlanAggregate) getIntent().getSerializableExtra(KEY_LISTING_GROUP);
        } else {
            mListing = (HmListing) savedInstanceState.getSerializable(KEY_LISTING);
            if (mListing != null) {
                mListing.recreateTransient();
            }
            mGroup = (HmFloorPlanAggregate) savedInstanceState.getSerializable(KEY_LISTING_GROUP);
        }

        headerLayout = (LinearLayout) findViewById(R.id.hm_floor_plan_unit_list_header_layout);
        // Starts hidden; the scroll listener decides visibility from then on.
        headerLayout.setVisibility(View.GONE);

        mTourButtonText = (HmTextView) findViewById(R.id.hm_contact_bar_tour_text);
        floorPlanListView = (ListView) findViewById(R.id.units_list_view);
        postCallListener = new PostCallListener(this);
        // Definitions are initialized before the bedroom header map is read from the store
        // manager.
        HmApplication.getInstance().getStoreManager().initializeDefinitions(false);
        Map<Integer, String> mBedroomMap = getStoreManager().getBedroomHeaderMap();
        HmLog.d(TAG, "onCreate", "mBedroomMap == null:  " + (mBedroomMap == null));
        HmLog.d(TAG, "onCreate", "mGroup == null:  " + (mGroup == null));

        // Text is set only when the map, the group and a matching bedroom key all exist; otherwise
        // mBedroomText stays null and a tracking event is sent.
        if (mBedroomMap != null && mGroup != null && mBedroomMap.containsKey(mGroup.getBedroom_count())) {
            mBedroomText = mBedroomMap.get(mGroup.getBedroom_count());
        } else {
            // In this branch the lookup has already failed, so containsKey is false; the two null
            // flags in the event record whether the map or the group caused the miss.
            boolean containsKey = mBedroomMap != null && mGroup != null && mBedroomMap.containsKey(mGroup.getBedroom_count());
            HmAppSee.addEvent(new HmTrackAs.HmTrackBuilder("HM_FLOORPLAN_BEDROOM_MAP_ERROR")
                    .add("BEDROOM_MAP_NULL", Boolean.toString(mBedroomMap == null))
                    .add("BEDROOM_MGROUP_NULL", Boolean.toString(mGroup == null))
                    .add("BEDROOM_CONTAINS_KEY", Boolean.toString(containsKey))
                    .build());
        }

        floorPlanListView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                // Position 0 is the hero and 1 the inline header, so the pinned header appears
                // once the first visible item is 2 or more, for example when the first floor plan
                // reaches the top, and hides again at 0 or 1.
                headerLayout.setVisibility(firstVisibleItem >= 2 ? View.VISIBLE : View.GONE);
            }
        });

        HmLog.d(TAG, "onCreate", "h1357 - Completed");
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Launches from this screen call startProcessing first, so the loading indicator is
        // cleared whenever the user comes back.
        clearProcessing();
        // Glide requests paused in onPause and onStop are restarted here.
        Glide.with(this).resumeRequests();

        // Loading runs only with network and Play Services available; otherwise onNetworkAvailable
        // runs initialize later.
        if (mNetworkAvailable && mPlayServicesAvailable) {
            HmLog.d(TAG, "onResume", "h1357 - entered  ");
            initialize();
        }
    }

    @Override
    public void onNetworkAvailable() {
        initialize();
    }

    /**
     * Runs on every qualifying resume and network restore, so the floor plans are requested again
     * each time the screen returns to the foreground.
     */
    private void initialize() {
        HmLog.d(TAG, "initialize", "h1357 - entered  ");
        // Falls back to the listing manager's current listing when neither the intent nor saved
        // state supplied one.
        if (mListing == null) {
            HmListing listing = HmApplication.getInstance().getListingManager().getCurrentListing();
            if (listing != null) {
                mListing = listing;
            }
        }

        //This gets the tour data
        getTours();
        HmLog.d(TAG, "initialize", "h1357 - calling loadFloorPlanData  ");
        // Needs mListing and mGroup to be non-null at this point, because their getters are called
        // directly.
        loadFloorPlanData(mListing.getProperty_id(), mGroup.getBedroom_count());
        // Redraws the existing rows with current state while the new request is still pending.
        if (mFloorPlanListAdapter != null) {
            mFloorPlanListAdapter.notifyDataSetChanged();
        }

        // The flag is only reset here; nothing else in this class reads it.
        if (mDeferredToolbarUpdate) {
            mDeferredToolbarUpdate = false;
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saved under the same keys as the launch extras so that onCreate restores them the same
        // way.
        outState.putSerializable(KEY_LISTING, mListing);
        outState.putSerializable(KEY_LISTING_GROUP, mGroup);
    }

    /**
     * Drops the tour and likes caches so that later reads fetch fresh data; called on favorite
     * changes, after a tour refresh and on back press.
     */
    private void invalidateCache() {
        HmApplication.getInstance().getTourManager().invalidateCache();
        HmApplication.getInstance().getLikesManager().invalidateCache();
    }

    @Override
    public void onClick(View v) {
        super.onClick(v);
    }

    /**
     * Sticky delivery hands over an event posted before this activity subscribed; a matching event
     * is then removed so it is not delivered again.
     */
    @Subscribe(sticky = true, threadMode = ThreadMode.MAIN)
    public void onEvent(HmToursLoadedEvent event) {
        HmLog.d(TAG, "onEvent", "y2222 - HmToursLoadedEvent");
        // The event names its source by simple class name, so events meant for other screens are
        // ignored and left sticky for them.
        if (!event.sourceActivity.equals(this.getClass().getSimpleName())) {
            return;
        }

        EventBus.getDefault().removeStickyEvent(HmToursLoadedEvent.class);
        HmLog.d(TAG, "onEvent", "y2222 - Matches: " + this.getClass().getSimpleName());

        // Skips the update while finishing, because the listing and adapter are being torn down.
        if (!isFinishing()) {
            // mCurrentTourSet is inherited; the listing's latest tour is looked up by id in the
            // manager's current appointment set.
            mCurrentTourSet = HmApplication.getInstance().getTourManager().getCurrentAppointmentSet();
            if (mCurrentTourSet != null) {
                HmLog.d(TAG, "onEvent", "y2222 - calling findTourByListingId");
                HmTour appointment = mCurrentTourSet.findLatestTourByListingId(mListing.getId());

                // The found tour, or null, is stored on the listing, and the listing becomes the
                // manager's current listing.
                mListing.setAppointment(appointment);
                HmApplication.getInstance().getListingManager().setCurrentListing(mListing);

                // With a tour the button reads the view-tour string, otherwise the book-tour
                // string.
                if (appointment != null) {
                    String tourText = HmFloorPlanViewActivity.this.getString(R.string.hm_view_tour);
                    // Before the first load the text goes into mTourText so setData can apply it;
                    // afterwards it is written straight into the adapter.
                    if (mFloorPlanListAdapter == null) {
                        HmLog.d(TAG, "onEvent.HmToursLoadedEvent", "FLR01 - has tour - Setting mTourText: " + tourText);
                        mTourText = tourText;
                    } else {
                        HmLog.d(TAG, "onEvent.HmToursLoadedEvent", "FLR01 - has tour - Setting adapter.mTourText: " + tourText);
                        mFloorPlanListAdapter.mTourText = tourText;
                    }
                    HmLog.d(TAG, "onEvent", "y2222 - mTourText = " + (mFloorPlanListAdapter == null ? "" : mFloorPlanListAdapter.mTourText));
                } else {
                    HmLog.d(TAG, "onEvent", "y2222 - appointment is null");
                    if (mFloorPlanListAdapter == null) {
                        HmLog.d(TAG, "onEvent.HmToursLoadedEvent", "FLR01 - no tour - Setting mTourText: Book Tour");
                        mTourText = HmFloorPlanViewActivity.this.getString(R.string.hm_book_tour);
                    } else {
                        HmLog.d(TAG, "onEvent.HmToursLoadedEvent", "FLR01 - no tour - Setting adapter.mTourText: Book Tour");
                        mFloorPlanListAdapter.mTourText = HmFloorPlanViewActivity.this.getString(R.string.hm_book_tour);
                    }
                    HmLog.d(TAG, "onEvent", "y2222 - mTourText = " + (mFloorPlanListAdapter == null ? "" : mFloorPlanListAdapter.mTourText));
                }

                // Redraws the header row with the new text; with no adapter yet, setData shows it
                // later.
                if (mFloorPlanListAdapter != null) {
                    HmLog.d(TAG, "onEvent.HmToursLoadedEvent", "FLR01 - notifyDataSetChanged");
                    mFloorPlanListAdapter.notifyDataSetChanged();
                }
            }
        }
    }

    @Override
    @Subscribe
    public void onEvent(GenericEvent event) {
        // Dispatches on the signal string; strings not matched by any case are ignored.
        switch (event.signalText) {
            case "NotifyDatasetChanged":
                if (mFloorPlanListAdapter != null) {
                    mFloorPlanListAdapter.notifyDataSetChanged();
                }
                break;
            case "FloorPlanExpanded":
                // For this signal, object carries the expanded row view and object2 its list
                // position.
                View view = (View) event.object;
                Integer position = (Integer) event.object2;
                if (view != null) {
                    // only scrollList if it's not going to be fully visible
                    if (!UiHelper.isViewVisible(floorPlanListView, view)) {
                        HmLog.d(TAG, "onEvent", "GenericEvent - FloorPlanExpanded - Not Fully Visible");
                        // Scrolls only when the row is not fully visible, leaving 10 dp above it;
                        // on a density of 3.0 the offset is (int)(10 * 3.0) = 30 px.
                        floorPlanListView.smoothScrollToPositionFromTop(position, (int)(10 * UiHelper.getDensity()));
                    } else {
                        HmLog.d(TAG, "onEvent", "GenericEvent - FloorPlanExpanded - Fully Visible");
                    }
                }
                break;
            case "FavoriteModified":
                // Same bookkeeping as setFavorite, so a favorite change made from another view
                // also gets reported on back press.
                mFavoriteModified = true;
                invalidateCache();
                if (mFloorPlanListAdapter != null) {
                    mFloorPlanListAdapter.notifyDataSetChanged();
                }
                break;
            case "ProcessTour":
                processTour();
                break;
            case "LaunchContactSheet":
                // Opens the inherited contact sheet for the listing with this screen's tracking
                // category and subcategory.
                launchContactDialog(this, mListing, false, CATEGORY, SUBCATEGORY, true);
                break;
            case "FavoriteError":
                // Posted by OnFloorplanFavoriteUpdate.favoriteFailed; the dialog's OK handler has
                // an empty body, so it only dismisses.
                HmAlertDialog.newInstance(
                        getString(R.string.hm_were_sorry),
                        getString(R.string.hm_unable_to_save_favorite))
                        .setPositiveText(getString(R.string.hm_ok))
                        .setPositiveClick(new HmAlertDialog.OnDialogClick() {
                            @Override
                            public void onClick() {
                            }
                        }).show(this);
                break;
        }
    }

    /**
     * Rebuilds the whole list from a floor-plan set, creates a new adapter and attaches it,
     * replacing any earlier adapter.
     */
    private void setData(HmFloorPlanSet floorPlanSet) {
        // Returns without touching the list when the listing, the set or its units list is null;
        // the rows themselves are built from getFloor_plans.
        if (mListing == null || floorPlanSet == null || floorPlanSet.getUnits() == null) {
            return;
        }

        // Build our list
        ArrayList<HmFloorPlanWrapper> floorPlanWrappers = new ArrayList<>();

        // Add hero.
        floorPlanWrappers.add(new HmFloorPlanWrapper(mListing));

        // Add header.
        floorPlanWrappers.add(null);

        // Update all floor plans with an index so we can display the name later.
        int ndx = 0;
        // Indices start at 1: the first plan gets 1 and the third gets 3, which the row shows
        // after the floor-plan string when the plan has no name.
        for (HmFloorPlan floorPlan : floorPlanSet.getFloor_plans()) {
            ndx++;
            floorPlan.setIndex(ndx);

            // Add floor plan.
            floorPlanWrappers.add(new HmFloorPlanWrapper(floorPlan, mListing));
        }

        HmLog.d(TAG, "setData", "FLR01 - Creating adapter");
        // The bedroom text becomes the header label; a null lookup result leaves the header
        // without text.
        mFloorPlanListAdapter = new HmFloorPlanListAdapter(this, floorPlanWrappers, mBedroomText);
        // Applies tour text that arrived before any adapter existed; when none arrived, the header
        // keeps its layout default.
        if (mTourText != null) {
            HmLog.d(TAG, "setData", "FLR01 - has tour text: " + mTourText);
            mFloorPlanListAdapter.mTourText = mTourText;
        }

        HmLog.d(TAG, "setData", "FLR01 - notifyDataSetChanged");
        mFloorPlanListAdapter.notifyDataSetChanged();

        HmLog.d(TAG, "setData", "FLR01 - setAdapter");
        floorPlanListView.setAdapter(mFloorPlanListAdapter);
    }

    /**
     * Shows the loading indicator, which FloorPlanRunnable.run or FloorPlanListener.onFailure
     * clears.
     */
    private void loadFloorPlanData(String propertyId, int bedroomCount) {
        startProcessing(getResources().getString(R.string.hm_loading_floorplans));
        // Requests are tagged with TAG, which lets onPause and onStop cancel them through
        // cancelRequests(TAG).
        HmApplication.getInstance().getListingManager().getFloorPlans(propertyId, bedroomCount, new FloorPlanListener(this), TAG);
    }

    /**
     * Reports the call for the listing id; PostCallListener finishes the activity on success.
     */
    private void postCall(long listingId) {
        HmApplication.getInstance().getMessagingManager().postCall(listingId, postCallListener);
    }

    /**
     * Marks the favorite as modified, registers a callback for the outcome and asks the listing to
     * update its favorite state.
     */
    private void setFavorite(boolean isLiked, ImageButton favoriteImageView, boolean notify) {
        mFavoriteModified = true;
        invalidateCache();
        // The callback must be set before setFavoriteUpdate so that it receives this update's
        // result.
        mListing.setOnFavoriteUpdated(new OnFloorplanFavoriteUpdate(favoriteImageView, notify));
        mListing.setFavoriteUpdate(this, isLiked);
        // Pushes the listing back as the manager's current listing so other screens see the
        // change.
        HmApplication.getInstance().getListingManager().setCurrentListing(mListing);
    }


    @Override
    protected void onStop() {
        // Cancels pending floor-plan requests so their listeners are not called while the screen
        // is stopped.
        HmApplication.getInstance().getHttpManager().cancelRequests(TAG);
        Glide.with(this).pauseRequests();
        super.onStop();
    }

    @Override
    protected void onPause() {
        // Same work as onStop; onResume restarts image loading and requests the data again.
        HmApplication.getInstance().getHttpManager().cancelRequests(TAG);
        Glide.with(this).pauseRequests();
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        // Unregisters the phone-state listener with LISTEN_NONE so call-state callbacks stop
        // reaching a destroyed activity.
        if (mCallListener != null) {
            TelephonyManager tm = (TelephonyManager) HmApplication.getInstance().getSystemService(Context.TELEPHONY_SERVICE);
            tm.listen(mCallListener, PhoneStateListener.LISTEN_NONE);
            mCallListener = null;
        }
        super.onDestroy();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Runs for every result, because each launch from this screen starts a loading indicator
        // first.
        clearProcessing();

        switch (requestCode) {
            // 642 is the request code that launchAppointmentActivity uses for the tour screen.
            case 642:
                if (resultCode == RESULT_OK) {
                    // With RESULT_OK the returned intent must be non-null, since its extras are
                    // read directly.
                    boolean modified = data.getBooleanExtra("KEY_MODIFIED", false);
                    if (modified) {
                        boolean refresh = data.getBooleanExtra("KEY_REFRESH_TOURS", false);
                        mDeferredToolbarUpdate = true;
                        // Caches are dropped only when the tour screen also asks for a tour
                        // refresh.
                        if (refresh)
                            invalidateCache();
                    }
                }
                break;
            case CONTACT_RENTER_STATUS_REQUEST_CODE:
                // Once the profile screen returns OK, the contact sheet that was waiting on it is
                // opened.
                if (resultCode == RESULT_OK) {
                    launchContactDialog(this, mListing, false, CATEGORY, SUBCATEGORY, true);
                }
                break;
            case BOOKING_RENTER_STATUS_REQUEST_CODE:
                if (resultCode == RESULT_OK) {
                    // Once the profile screen returns OK, booking continues into the tour screen.
                    launchAppointmentActivity();
                }
                break;
        }
    }

    /**
     * Opens the tour screen with loading shown; its result comes back under request code 642.
     */
    private void launchAppointmentActivity() {
        overridePendingTransition(R.anim.hm_fade_in, R.anim.hm_fade_out);
        Intent bookIntent = HmTourActivity.getIntent(this, mListing, CATEGORY, "PROPERTYDETAILS");
        startProcessing(getString(R.string.hm_loading));
        startActivityForResult(bookIntent, 642);
        overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
    }

    /**
     * Entry point for the header's tour button and the ProcessTour signal.
     */
    private void processTour() {
        processBooking();
    }

    /**
     * Books directly unless tour verification is required and the user is unverified; in that case
     * the renter status manager gets the appointments prefix and sub_prefix and the profile screen
     * opens with the booking request code.
     */
    private void processBooking() {
        // if booking verification is on and user is not verified
        if (HmApplication.getInstance().getRenterStatusManager().mVerifyTour && !HmApplication.getUser_2().isVerified()) {
            // set the instance status prefix to appointments
            HmApplication.getInstance().getRenterStatusManager().prefix = "APPOINTMENTS";
            // set the instance status subprefix to appointments
            HmApplication.getInstance().getRenterStatusManager().sub_prefix = "APPOINTMENTS";

            // Beta debug builds offer a choice: yes goes straight to booking, no goes through the
            // profile check; both first require the network check to pass.
            if (HmApplication.isBetaDebugBuild()) {
                showAlertDialog("Booking Bypass", "Debug mode bypass. Would you like to bypass all requirement checks and launch tours?", getString(R.string.hm_yes), getString(R.string.hm_no), new HmStandardAlertDialog.OnDialogClick() {
                    @Override
                    public void onClick() {
                        if (!checkNetworkAndShowError()) {
                            launchAppointmentActivity();
                        }
                    }
                }, new HmStandardAlertDialog.OnDialogClick() {
                    @Override
                    public void onClick() {
                        if (!checkNetworkAndShowError()) {
                            launchRenterPassActivity(BOOKING_RENTER_STATUS_REQUEST_CODE);
                        }
                    }
                });
            } else {
                launchRenterPassActivity(BOOKING_RENTER_STATUS_REQUEST_CODE);
            }

        } else {
            launchAppointmentActivity();
        }
    }

    /**
     * The request code decides which action onActivityResult resumes when the profile screen
     * returns OK.
     */
    private void launchRenterPassActivity(int request_code) {
        startProcessing();
        Intent intent = HmProfileActivity.getIntent(this, true);
        startActivityForResult(intent, request_code);
        overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
    }

    /**
     * Serves three row kinds chosen only by position, and reads the activity's listing and state
     * through the enclosing instance.
     */
    private class HmFloorPlanListAdapter extends ArrayAdapter<HmFloorPlanWrapper> {

        /**
         * Header tour label; while it has no data, the header keeps the text from its layout.
         */
        public String mTourText;

        private final String TAG = HmFloorPlanListAdapter.class.getSimpleName();
        private final int VIEW_TYPE_HERO = 0;
        private final int VIEW_TYPE_HEADER = 1;
        private final int VIEW_TYPE_FLOOR_PLAN = 2;
        /**
         * Weak reference used by click handlers and image loading, which skip their work once the
         * activity is gone.
         */
        private final WeakReference<HmFloorPlanViewActivity> wContext;
        private final String mHeaderText;
        private Resources resources;

        HmFloorPlanListAdapter(HmFloorPlanViewActivity context, List<HmFloorPlanWrapper> unitList, String headerText) {
            // The resource id is -1 because getView inflates its own layouts for every row type.
            super(context, -1, unitList);
            this.wContext = new WeakReference<>(context);
            this.mHeaderText = headerText;
            // Taken from the application, so string lookups while binding do not depend on the
            // activity.
            resources = HmApplication.getInstance().getResources();
        }

        @Override
        public int getViewTypeCount() {
            // Must match the three constants below so that ListView recycles each row only as a
            // row of the same kind.
            return 3;
        }

        @Override
        public int getItemViewType(int position) {
            int viewType;

            // Position 0 gives the hero, 1 the header and anything higher a floor plan; position 5
            // is the fourth plan, since plans start at 2.
            switch (position) {
                case 0:
                    viewType = VIEW_TYPE_HERO;
                    break;

                case 1:
                    viewType = VIEW_TYPE_HEADER;
                    break;

                default:
                    viewType = VIEW_TYPE_FLOOR_PLAN;
                    break;
            }

            return viewType;
        }

        @NonNull
        @Override
        public View getView(final int position, View convertView, @NonNull ViewGroup parent) {
            switch (getItemViewType(position)) {
                case VIEW_TYPE_HERO:
                    HeroViewHolder heroHolder;
                    if (convertView == null) {
                        LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                        convertView = inflater.inflate(R.layout.item_floor_plan_hero_image, parent, false);
                        // The hero holder binds the wrapper's listing once at creation; a recycled
                        // view keeps that holder and only setData runs again.
                        heroHolder = new HeroViewHolder(convertView, (getItem(position) == null ? null : getItem(position).getListing()));
                        convertView.setTag(heroHolder);
                    } else {
                        heroHolder = (HeroViewHolder) convertView.getTag();
                    }
                    heroHolder.setData();
                    break;

                case VIEW_TYPE_HEADER:
                    HeaderViewHolder headerHolder;
                    HmLog.d(TAG, "getView", "FLR01 - Type VIEW_TYPE_HEADER");
                    if (convertView == null) {
                        HmLog.d(TAG, "getView", "FLR01 - null == convertView");
                        LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                        convertView = inflater.inflate(R.layout.hm_floor_plan_units_header, parent, false);
                        // This branch does not store the holder as a tag, so a recycled header
                        // view can arrive without one and a new holder is built around it.
                        headerHolder = new HeaderViewHolder(convertView);
                    } else {
                        HmLog.d(TAG, "getView", "FLR01 - null != convertView");
                        headerHolder = (HeaderViewHolder) convertView.getTag();
                        if (headerHolder == null) {
                            headerHolder = new HeaderViewHolder(convertView);
                        }
                    }

                    HmLog.d(TAG, "getView", "FLR01 - checking headerHolder != null: " + (headerHolder != null));
                    if (headerHolder != null) {
                        HmLog.d(TAG, "getView", "FLR01 - headerHolder != null");
                        if (headerHolder.headerTextView != null)
                            headerHolder.headerTextView.setText(mHeaderText);

                        HmLog.d(TAG, "getView", "FLR01 - mTourText: " + mTourText);
                        // The tour text is written only when it has data, so an empty value keeps
                        // whatever the view showed before.
                        if (Helper.hasData(mTourText))
                            headerHolder.tourTextView.setText(mTourText);

                        // Click handlers are attached again on every bind, replacing the previous
                        // ones.
                        headerHolder.callLayout.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                // The action proceeds only when checkNetworkAndShowError returns
                                // false.
                                if (!checkNetworkAndShowError()) {
                                    HmProperty prop = (mListing != null && mListing.getProperty() != null ? mListing.getProperty() : null);
                                    // Without a property there is nothing to call; the dialog's OK
                                    // finishes the activity.
                                    if (prop == null) {
                                        showAlertDialog(HmApplication.getInstance().getString(R.string.hm_were_sorry), getString(R.string.hm_problem_accessing_listing), HmApplication.getInstance().getString(R.string.hm_ok), new HmStandardAlertDialog.OnDialogClick() {
                                            @Override
                                            public void onClick() {
                                                finish();
                                            }
                                        });
                                    } else {
                                        // Uses the property's number with its mask removed, or the
                                        // customer phone string when the property has none.
                                        if (prop != null && !Helper.isNullorEmpty(prop.getPhone_number())) {
                                            mPhone = HmPhoneTextWatcher.unmaskPhoneData(prop.getPhone_number());
                                        } else {
                                            mPhone = HmApplication.getInstance().getString(R.string.hm_customer_phone);
                                        }
                                        Intent intent = new Intent(Intent.ACTION_DIAL);
                                        intent.setData(Uri.parse("tel:" + mPhone));
                                        EndCallListener callListener = new EndCallListener();
                                        TelephonyManager mTM = ((TelephonyManager) HmApplication.getInstance().getSystemService(Context.TELEPHONY_SERVICE));
                                        // Unregisters the listener from an earlier call so that
                                        // only the new one reports call states.
                                        if (mCallListener != null) {
                                            mTM.listen(mCallListener, PhoneStateListener.LISTEN_NONE);
                                        }
                                        mCallListener = callListener;
                                        mTM.listen(callListener, PhoneStateListener.LISTEN_CALL_STATE);
                                        Helper.trackLead();

                                        // Placeholder values stay in the tracking events when no
                                        // property is available; the tour id always keeps its
                                        // placeholder.
                                        String propertyName = "Property Name NA";
                                        String propertyId = "Property Id NA";
                                        String tourId = "Tour ID NA";
                                        if (prop != null) {
                                            propertyId = prop.getId();
                                            propertyName = mListing.getPropertyName();
                                        }

                                        // The lead is tracked twice, once with this screen's
                                        // category and subcategory and once without.
                                        HmAppSee.addEvent(new HmTrackAs.HmTrackBuilder("LEAD_CALL_ATTEMPTED", CATEGORY, SUBCATEGORY).propertyId(propertyId).propertyName(propertyName).tourId(tourId).build());
                                        HmAppSee.addEvent(new HmTrackAs.HmTrackBuilder("LEAD_CALL_ATTEMPTED").propertyId(propertyId).propertyName(propertyName).tourId(tourId).build());

                                        startActivity(intent);
                                        // Calling a property also favorites it; with no button
                                        // passed, the callback has no view to update.
                                        setFavorite(true, null, true);
                                    }
                                }
                            }
                        });

                        headerHolder.emailLayout.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                if (!checkNetworkAndShowError()) {
                                    // Read before the listing check; with the activity gone and a
                                    // listing present, the click does nothing.
                                    Context context = wContext.get();
                                    if (mListing == null) {
                                        showAlertDialog(HmApplication.getInstance().getString(R.string.hm_were_sorry), HmFloorPlanViewActivity.this.getString(R.string.hm_problem_accessing_listing), HmApplication.getInstance().getString(R.string.hm_ok), new HmStandardAlertDialog.OnDialogClick() {
                                            @Override
                                            public void onClick() {
                                                finish();
                                            }
                                        });
                                    } else if (context != null) {
                                        Intent emailIntent = HmMessagingActivity.getIntent(context, mListing, false, CATEGORY, SUBCATEGORY);
                                        startActivity(emailIntent);
                                        // Opening the messaging screen also favorites the listing,
                                        // as the call action does.
                                        setFavorite(true, null, true);
                                    }
                                }
                            }
                        });

                        headerHolder.tourLayout.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                processTour();
                            }
                        });
                    }
                    break;

                default:
                    // Stays null and serves as the fallback when a row's wrapper is null.
                    HmFloorPlan floorPlan = null;
                    ViewHolder holder;
                    if (convertView == null) {
                        LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                        convertView = inflater.inflate(R.layout.item_floor_plan, parent, false);
                        // A new holder starts with the wrapper's plan and listing; recycled
                        // holders receive the current plan through setData.
                        holder = new ViewHolder(convertView, (getItem(position) != null ? getItem(position).getFloorPlan() : floorPlan), (getItem(position) != null ? getItem(position).getListing() : null));
                        convertView.setTag(holder);
                    } else {
                        holder = (ViewHolder) convertView.getTag();
                    }
                    holder.setData((getItem(position) != null ? getItem(position).getFloorPlan() : floorPlan));
                    break;
            }
            return convertView;
        }

        /**
         * Binds the hero row: the photo pager with its counter, the property name and address, and
         * the favorite and share buttons.
         */
        class HeroViewHolder {
            private final TextView propertyImageCounter;
            /**
             * Shadows the activity's listing with the one carried by the hero wrapper, which
             * setData built from that same field.
             */
            private HmListing mListing;
            private HmViewPager imagesContainer;
            private HmTextView propertyNameText;
            private HmTextView propertyAddressText;
            private final HmTextView propertyCszText;
            private HmTextView poweredByApartmentDataText;
            private ImageView shareImageView;
            private ImageButton favoriteImageView;
            HmHeroImageAdapter mImagesAdapter;

            private HeroViewHolder(View view, HmListing listing) {
                mListing = listing;
                imagesContainer = (HmViewPager) view.findViewById(R.id.hm_floor_plan_image_list);
                propertyNameText = (HmTextView) view.findViewById(R.id.detail_floor_plan_name_text);
                propertyAddressText = (HmTextView) view.findViewById(R.id.detail_floor_plan_address_text);
                propertyCszText = (HmTextView) view.findViewById(R.id.detail_floor_plan_csz_text);
                poweredByApartmentDataText = (HmTextView) view.findViewById(R.id.hm_detail_floor_plan_powered_by_text);
                propertyImageCounter = (TextView) view.findViewById(R.id.hm_property_cell_image_counter);
                shareImageView = (ImageView) view.findViewById(R.id.hm_floorplan_view_cell_share);
                favoriteImageView = (ImageButton) view.findViewById(R.id.floor_plan_favorite_image);
                favoriteImageView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        HmFloorPlanViewActivity context = wContext.get();
                        if (context == null) {
                            return;
                        }

                        if (context.checkNetworkAndShowError()) {
                            return;
                        }

                        setFavorite(!mListing.isFavorite(), favoriteImageView, false);
                    }
                });
                // Selected state shows the current favorite status when the holder is created.
                favoriteImageView.setSelected(mListing.isFavorite());

                // The pager adapter is filled once, from the listing's device-specific URLs, when
                // the holder is created.
                mImagesAdapter = new HmHeroImageAdapter(HmFloorPlanViewActivity.this, new ArrayList<HmImage>());
                List<String> urls = mListing.getDeviceSpecificUrls();
                mImagesAdapter.addAllUrls(urls);
                imagesContainer.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
                    @Override
                    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

                    }

                    @Override
                    public void onPageSelected(int position) {
                        // The counter reads "position + 1 / total": the third page of eight shows
                        // "3/8"; with no image list it shows "0/0".
                        int startCount = mListing.getImages() == null ? 0 : position + 1;
                        int imageCount = mListing.getImages() == null ? 0 : mListing.getImages().size();
                        propertyImageCounter.setText(startCount + "/" + imageCount);
                    }

                    @Override
                    public void onPageScrollStateChanged(int state) {

                    }
                });
            }

            /**
             * Reattaches the pager adapter, resets the counter and fills the text fields; without
             * a listing the row is left unbound.
             */
            public void setData() {
                if (mListing == null) {
                    return;
                }

                imagesContainer.setAdapter(mImagesAdapter);
                // A listing with images starts at "1/N", for example "1/8"; without an image list
                // the counter shows "0/0".
                int startCount = mListing.getImages() == null ? 0 : 1;
                int imageCount = mListing.getImages() == null ? 0 : mListing.getImages().size();
                propertyImageCounter.setText(startCount + "/" + imageCount);

                // Texts are cleared first so a missing property or address leaves them blank
                // instead of showing earlier values.
                propertyNameText.setText("");
                propertyAddressText.setText("");
                propertyCszText.setText("");
                if (mListing.getProperty() != null) {
                    propertyNameText.setText(mListing.getPropertyName());
                    // The powered-by label is only made visible here, never hidden again.
                    if (mListing.getProperty().hasApartmentDataId()) {
                        poweredByApartmentDataText.setVisibility(View.VISIBLE);
                    }
                    if (mListing.getProperty().getAddress() != null) {
                        propertyAddressText.setText(mListing.getAddress().getStreet_address());
                        propertyCszText.setText(mListing.getAddress().getCityStateZip());
                    }

                    // Sharing is wired only when the property exists, since the share helper
                    // receives the property.
                    shareImageView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            HmFloorPlanViewActivity context = wContext.get();
                            if (context == null) {
                                return;
                            }

                            if (context.checkNetworkAndShowError()) {
                                return;
                            }

                            HmShareHelper.shareProperty(HmFloorPlanViewActivity.this, mListing.getProperty());
                        }
                    });
                }
            }
        }

        /**
         * Binds one floor-plan row: thumbnail, name, status icon, rent, size, availability and
         * bed/bath text.
         */
        class ViewHolder {
            private View cellView;
            private HmSmallImageViewWithPlaceholder preloaderImageView;
            private HmTextView floorPlanNameTextView;
            private HmTextView sqFtTextView;
            private HmTextView rentTextView;
            private HmTextView availableTextView;
            private HmTextView bedBathTextView;
            private ImageView statusImageView;
            private HmFloorPlan mFloorPlan;

            public ViewHolder(View view, HmFloorPlan floorPlan, HmListing listing) {
                cellView = view;
                preloaderImageView = (HmSmallImageViewWithPlaceholder) view.findViewById(R.id.hm_floor_plan_item_imageview);
                floorPlanNameTextView = (HmTextView) view.findViewById(R.id.hm_floor_plant_item_bedroom_title);
                sqFtTextView = (HmTextView) view.findViewById(R.id.hm_floor_plan_item_sqft);
                rentTextView = (HmTextView) view.findViewById(R.id.hm_floor_plan_item_price);
                availableTextView = (HmTextView) view.findViewById(R.id.hm_floor_plan_item_available);
                bedBathTextView = (HmTextView) view.findViewById(R.id.hm_floor_plan_item_bed_bath);
                statusImageView = (ImageView) view.findViewById(R.id.hm_floor_plan_status_image_view);

                mFloorPlan = floorPlan;
                // ViewHolder declares no listing field, so this writes the activity's mListing;
                // the wrapper carries the listing that setData took from that same field.
                mListing = listing;
            }

            public void setData(final HmFloorPlan floorPlan) {
                // A null plan leaves the row as it was last bound.
                if (floorPlan != null) {
                    mFloorPlan = floorPlan;
                    // Measures how long binding takes; the elapsed time is logged below.
                    HmDuration callTime = new HmDuration();
                    cellView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            HmLog.d(TAG, "preloaderImageView.onClick", "z1234 Entered");

                            if (mListing != null && mListing.getProperty() != null) {
                                HmAppSee.addEvent(new HmTrackAs.HmTrackBuilder("CLICKED", CATEGORY, SUBCATEGORY).propertyName(mListing.getPropertyName()).add("floorplan_name", mFloorPlan.getName()).build());
                            }

                            // Opens the image viewer on the plan's device-specific images,
                            // starting at index 0; onActivityResult clears the loading state.
                            ArrayList<HmImage> imageList = Helper.urlsToHmImages(mFloorPlan.getDeviceSpecificUrls());
                            Intent intent = HmImageViewActivity.getIntent(HmFloorPlanViewActivity.this, imageList, 0);
                            setProcessing(true, getString(R.string.hm_loading));
                            HmFloorPlanViewActivity.this.startActivityForResult(intent, IMAGE_VIEWER_REQUEST_CODE);
                        }
                    });
                    preloaderImageView.getImageView().setScaleType(ImageView.ScaleType.FIT_CENTER);

                    final Context context = wContext.get();
                    // Loads the primary image only with a live activity and a non-empty image
                    // list; otherwise the row shows the unavailable drawable at once.
                    if (context != null && mFloorPlan.getImages() != null && mFloorPlan.getImages().size() != 0) {
                        // An animated placeholder runs until Glide delivers the image, which also
                        // stops the animation; a failed load shows the unavailable drawable.
                        AnimationDrawable animationDrawable = UiHelper.getPreloaderDrawable(HmFloorPlanViewActivity.this);
                        preloaderImageView.setPlaceholderImage(animationDrawable);
                        Glide.with(context).load(mFloorPlan.getPrimaryDeviceSpecificUrl()).crossFade().into(new ViewTarget<HmImageViewWithPlaceholder, GlideDrawable>(preloaderImageView) {
                            @Override
                            public void onResourceReady(GlideDrawable resource, GlideAnimation<? super GlideDrawable> glideAnimation) {
                                preloaderImageView.setImage(resource.getCurrent());
                                preloaderImageView.stopAnimation();
                            }

                            @Override
                            public void onLoadFailed(Exception e, Drawable errorDrawable) {
                                preloaderImageView.setImage(R.drawable.hm_floorplan_unavailable);
                            }
                        });
                    } else {
                        preloaderImageView.setImage(R.drawable.hm_floorplan_unavailable);
                    }

                    // Falls back to the floor-plan string plus the 1-based index set in setData,
                    // for example that string followed by " 3" for the third plan.
                    floorPlanNameTextView.setText(Helper.hasData(floorPlan.getName()) ? floorPlan.getName() : HmFloorPlanViewActivity.this.getString(R.string.hm_floorplan) + " " + floorPlan.getIndex());

                    statusImageView.setImageResource(UiHelper.getRenterStatusResource(floorPlan.getStatus()));
                    // Tapping the status icon shows a tooltip above it with the text for the
                    // plan's status.
                    statusImageView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            UiHelper.showToolTip(getContext(), statusImageView, UiHelper.getRenterStatusToolTipText(floorPlan.getStatus()), Tooltip.Gravity.TOP);
                        }
                    });

                    // Rent defaults to the N/A string when the plan has no price range.
                    String rent = HmFloorPlanViewActivity.this.getString(R.string.hm_na);
                    if (floorPlan.getPrice_range() != null) {
                        // Equal bounds give one amount, for example 1200 and 1200 format as a
                        // single value; otherwise both bounds are formatted and joined with " - ".
                        // intValue drops any fraction first.
                        if (floorPlan.getPrice_range().getMin().equals(floorPlan.getPrice_range().getMax())) {
                            rent = Helper.currencyFormatNoDecimal(floorPlan.getPrice_range().getMax().intValue());
                        } else {
                            rent = Helper.currencyFormatNoDecimal(floorPlan.getPrice_range().getMin().intValue()) + " - " + Helper.currencyFormatNoDecimal(floorPlan.getPrice_range().getMax().intValue());
                        }
                    }
                    rentTextView.setText(rent);

                    HmLog.d(TAG, "getView", " Setting images time: " + callTime.getElapsedMilliseconds());
                    // A null square footage shows N/A; otherwise the integer value and the sqft
                    // string, for example "850" followed by that string.
                    sqFtTextView.setText(floorPlan.getSquare_footage() == null ? resources.getString(R.string.hm_na) : Integer.toString(floorPlan.getSquare_footage().intValue()) + " " + resources.getString(R.string.hm_sqft));
                    int unitCount = floorPlan.getUnitCount();
                    // A unit count of -1 shows the N/A string in parentheses; any other value,
                    // zero included, shows the count and the available string.
                    availableTextView.setText(unitCount == -1 ? "(" + resources.getString(R.string.hm_na) + ")" : Integer.toString(unitCount) + " " + resources.getString(R.string.hm_available));
                    bedBathTextView.setText(UiHelper.getBedroomBathroomText(floorPlan, ", "));
                }
            }
        }

        /**
         * Holds the views of the contact header row: the bedroom label and the call, email and
         * tour actions.
         */
        class HeaderViewHolder {
            private HmTrackingTextView headerTextView;
            private RelativeLayout callLayout;
            private RelativeLayout emailLayout;
            private RelativeLayout tourLayout;
            private HmTextView tourTextView;

            HeaderViewHolder(View layoutView) {
                headerTextView = (HmTrackingTextView) layoutView.findViewById(R.id.hm_floor_plan_header_textview);
                callLayout = (RelativeLayout) layoutView.findViewById(R.id.hm_contact_bar_call_layout);
                emailLayout = (RelativeLayout) layoutView.findViewById(R.id.hm_contact_bar_email_layout);
                tourLayout = (RelativeLayout) layoutView.findViewById(R.id.hm_contact_bar_tour_layout);
                tourTextView = (HmTextView) layoutView.findViewById(R.id.hm_contact_bar_tour_text);
            }
        }
    }

    /**
     * Static, with a weak reference, so a pending post does not keep a destroyed activity alive;
     * it carries the latest floor-plan set to setData on the UI thread.
     */
    public static class FloorPlanRunnable implements Runnable {

        private WeakReference<HmFloorPlanViewActivity> wActivity;
        private HmFloorPlanSet floorPlanSet;

        public FloorPlanRunnable(HmFloorPlanViewActivity activity) {
            wActivity = new WeakReference<>(activity);
        }

        /**
         * Keeps a clone of the set, correlated before use; a null set leaves the field null, and
         * setData then returns early.
         */
        public void setFloorPlanData(HmFloorPlanSet floorPlanSet) {
            this.floorPlanSet = floorPlanSet;
            this.floorPlanSet = null;
            if (floorPlanSet != null) {
                this.floorPlanSet = floorPlanSet.clone();
                this.floorPlanSet.correlate();
            }
        }

        @Override
        public void run() {
            // Does nothing once the activity has been collected.
            HmFloorPlanViewActivity activity = wActivity.get();
            if (activity == null) {
                return;
            }

            activity.setData(floorPlanSet);
            // Ends the loading indicator started in loadFloorPlanData, even when setData returned
            // early.
            activity.clearProcessing();
        }
    }

    /**
     * Receives the floor-plan response and forwards it to the UI thread through the activity's
     * shared runnable.
     */
    public static class FloorPlanListener implements HmHttpManager.Listener<HmFloorPlanSet> {

        private final WeakReference<HmFloorPlanViewActivity> wContext;

        FloorPlanListener(HmFloorPlanViewActivity context) {
            wContext = new WeakReference<>(context);
        }

        @Override
        public void onSuccess(HmFloorPlanSet result, String tag, int maxAge) {
            final HmFloorPlanViewActivity context = wContext.get();
            if (context == null) {
                return;
            }

            // A null result closes the screen instead of showing an empty list.
            if (result == null) {
                context.finish();
            } else {
                HmLog.d(TAG, "floorPlanRunnable", "runOnUiThread");
                // The data is stored before posting, so the runnable builds from this response.
                context.floorPlanRunnable.setFloorPlanData(result);
                // runOnUiThread runs the runnable at once when already on the UI thread, otherwise
                // it is queued there.
                context.runOnUiThread(context.floorPlanRunnable);
            }
        }

        @Override
        public void onNotModified() {
        }

        @Override
        public void onFailure(HmException ex) {
            final HmFloorPlanViewActivity context = wContext.get();
            if (context == null) {
                return;
            }

            // The failure is shown on the UI thread; the list keeps any rows built earlier.
            context.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    HmLog.d(TAG, "getFloorPlans", "runOnUiThread");
                    context.clearProcessing();
                    context.showAlertDialog(HmApplication.getInstance().getString(R.string.hm_floorplans), HmApplication.getInstance().getString(R.string.hm_problem_loading_your_floorplans), HmApplication.getInstance().getString(R.string.hm_ok));
                }
            });
        }
    }

    /**
     * Watches call states after the user dials from the header; only the off-hook state does work,
     * while ringing and idle are only logged.
     */
    private class EndCallListener extends PhoneStateListener {
        @Override
        public void onCallStateChanged(int state, String incomingNumber) {
            if (TelephonyManager.CALL_STATE_RINGING == state) {
                HmLog.d(TAG, "EndCallListener - ", "r1234 - RINGING, number: " + incomingNumber);
            }
            if (TelephonyManager.CALL_STATE_OFFHOOK == state) {
                // The reported number is unmasked the same way as mPhone, so the two are compared
                // in the same format.
                String phone = HmPhoneTextWatcher.unmaskPhoneData(incomingNumber);

                // A match means the dialed property call went off hook; the call is reported for
                // the listing id parsed as a long, and the lead is tracked.
                if (mPhone.equals(phone)) {
                    if (mListing != null && mListing.getId() != null)
                        postCall(Long.parseLong(mListing.getId()));
                    Helper.trackLead();
                }

                HmLog.d(TAG, "EndCallListener - ", "r1234 - OFFHOOK, number: " + incomingNumber);
            }
            if (state == TelephonyManager.CALL_STATE_IDLE) {
                HmLog.d(TAG, "EndCallListener - ", "r1234 - IDLE, number: " + incomingNumber);
            }
        }
    }

    /**
     * Handles the call report; success clears loading and finishes the activity, failure only
     * clears loading.
     */
    public static class PostCallListener implements HmHttpManager.Listener<HmNull> {
        WeakReference<HmFloorPlanViewActivity> wActivity;

        public PostCallListener(HmFloorPlanViewActivity fragment) {
            wActivity = new WeakReference<>(fragment);
        }

        @Override
        public void onSuccess(HmNull result, String tag, int maxAge) {
            HmFloorPlanViewActivity activity = wActivity.get();
            if (activity == null) {
                return;
            }

            activity.clearProcessing();
            HmLog.d(TAG, "PostCallListener", "yyyyy - onSuccess");
            activity.finish();
        }

        @Override
        public void onNotModified() {
        }

        @Override
        public void onFailure(HmException ex) {
            HmFloorPlanViewActivity activity = wActivity.get();
            if (activity == null) {
                return;
            }

            HmLog.d(TAG, "PostCallListener", "yyyyy - onFailure");
            if (activity != null)
                activity.clearProcessing();
        }
    }

    /**
     * Carries the result of a favorite update back to the hero's button; built with a null button,
     * it has no view to update.
     */
    private static class OnFloorplanFavoriteUpdate implements HmListing.OnFavoriteUpdated {
        private WeakReference<ImageButton> wFavoriteImageView;
        private boolean mNotify;

        OnFloorplanFavoriteUpdate(ImageButton favoriteImageView, boolean notify) {
            if (favoriteImageView != null) {
                wFavoriteImageView = new WeakReference<>(favoriteImageView);
            }
            mNotify = notify;
        }

        @Override
        public void favoriteUpdated(HmListing listing, boolean favoriteState) {
            // Without a button reference it returns at once, so the call and email paths record no
            // favorite tracking event here.
            if (wFavoriteImageView == null)
                return;

            ImageButton favoriteImageView = wFavoriteImageView.get();

            if (listing != null && listing.getProperty() != null) {
                HmAppSee.addEvent(new HmTrackAs.HmTrackBuilder((favoriteState ? "PROPERTY_FAVORITED" : "PROPERTY_UNFAVORITED"), CATEGORY, SUBCATEGORY).listingId(listing.getId()).propertyId(listing.getProperty_id()).propertyName(listing.getPropertyName()).build());
            }

            // The button may have been collected; its selected state is updated only while it is
            // still referenced.
            if (favoriteImageView != null) {
                favoriteImageView.setSelected(favoriteState);
            }
        }

        @Override
        public void favoriteFailed(HmListing listing, boolean favoriteState, HmException exception) {
            // Sends the failure through the event bus, where onEvent(GenericEvent) shows the error
            // dialog.
            EventBus.getDefault().post(new GenericEvent("FavoriteError"));
        }
    }

    @Override
    public void onBackPressed() {
        // Only a changed favorite sets a result; otherwise the caller receives whatever result was
        // set before.
        if (mFavoriteModified) {
            invalidateCache();

            Intent returnIntent = new Intent();
            if (mListing != null) {
                // The favorite state is included only when a listing exists; RESULT_OK is set
                // either way.
                returnIntent.putExtra("KEY_FAVORITES_STATE", mListing.isFavorite());
            }
            setResult(RESULT_OK, returnIntent);
        }

        super.onBackPressed();
    }
}

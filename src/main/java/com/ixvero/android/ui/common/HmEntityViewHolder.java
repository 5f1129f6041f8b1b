/*
 * Binds one listing row of a list fragment: a collapsed summary toolbar, an expandable detail area
 * with notes and photos panels, a contact bar, and a hero image pager. The constructor looks up
 * the views and routes most clicks through onClick, which switches on the view id. setData rebinds
 * the row to a listing, resets the panels when the listing changes, and starts loading the first
 * image with Glide; while the list is flinging, a 50 ms polling Timer defers that load. Notes,
 * photos and their counts come from the likes manager through static listener classes that hold
 * weak references to the fragment and holder and switch to the UI thread before touching views.
 * Dialing from the contact bar registers one static PhoneStateListener, which reports the call
 * once the line goes off hook and unregisters itself when the line returns to idle.
 */
package com.ixvero.android.ui.common;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.support.v4.view.ViewPager;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.FrameLayout;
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
import com.ixvero.android.managers.core.HmNull;
import com.ixvero.android.managers.http.HmHttpManager;
import com.ixvero.android.managers.likes.HmNote;
import com.ixvero.android.managers.likes.HmPhoto;
import com.ixvero.android.managers.listing.HmListing;
import com.ixvero.android.managers.listing.HmProperty;
import com.ixvero.android.managers.utils.Helper;
import com.ixvero.android.managers.utils.HmImage;
import com.ixvero.android.ui.HmBaseActivity;
import com.ixvero.android.ui.common.adapters.HmNoteAdapter;
import com.ixvero.android.ui.common.adapters.HmPhotoAdapter;
import com.ixvero.android.ui.common.adapters.IEntityListAdapter;
import com.ixvero.android.ui.common.fragments.HmEntityListFragment;
import com.ixvero.android.ui.common.fragments.HmGenericBaseFragment;
import com.ixvero.android.ui.common.hzimageview.HmHeroImageAdapter;
import com.ixvero.android.ui.common.interfaces.IEntityFunctionClickListener;
import com.ixvero.android.ui.common.interfaces.IEntityListFragment;
import com.ixvero.android.ui.common.interfaces.IFavoriteListingClickListener;
import com.ixvero.android.ui.common.interfaces.IShareResourceClickListener;
import com.ixvero.android.ui.controls.HmTextView;
import com.ixvero.android.ui.controls.tooltip.Tooltip;
import com.ixvero.android.ui.listings.HmPropertyViewActivity;
import com.ixvero.android.ui.messages.HmMessagingActivity;
import com.ixvero.android.ui.renter_status.HmProfileActivity;
import com.ixvero.android.ui.tours.HmTourActivity;
import com.ixvero.android.ui.util.HmPhoneTextWatcher;
import com.ixvero.android.ui.util.UiHelper;
import com.ixvero.android.ui.util.dialog.HmStandardAlertDialog;
import com.ixvero.android.ui.widgets.HmCustomImageViewWithPlaceholder;
import com.ixvero.android.ui.widgets.HmViewPager;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

import org.greenrobot.eventbus.EventBus;
import org.lucasr.twowayview.TwoWayView;

public class HmEntityViewHolder implements View.OnClickListener {
	private final static String TAG = HmEntityViewHolder.class.getSimpleName();

    /**
     * Tracking category passed to the favorite update, the analytics events, and the messaging and
     * tour intents; launchContactDialog declares a local with the same value.
     */
    private static final String CATEGORY = "HOME";
	
	/**
	 * Duration in milliseconds passed to smoothScrollToPositionFromTop when an expanded row is
	 * scrolled to the top.
	 */
	private static final int SCROLL_DURATION = 200;
	/**
	 * Shared by every holder. Each dial unregisters the previous listener before registering a new
	 * one, so this code path has at most one call-state listener registered at a time.
	 */
	private static PhoneStateListener sEndCallListener;

    /**
     * Analytics subcategory, forwarded to tracking events, the favorite callback, the messaging
     * intent and the contact dialog.
     */
    public final String mSubcategory;
    /**
     * Forwarded to the messaging intent and the contact dialog; no other code here reads it.
     */
    private final boolean mFromTour;
    public final TextView listingName;
    public final TextView listingLocation;
    public final TextView listingImageCounter;
    public final ImageButton listingFavorite;
    public final ImageView listingStatus;
    public final View hitArea;
    public final HmCustomImageViewWithPlaceholder loaderImageView;
    public final RelativeLayout loaderLayout;
    public final View cellBackground;
    public final TextView listingBedRange;
    public final TextView listingRentRange;
    public final TextView listingTourTime;
    public final ImageView listingClockImage;
    public final HmTextView ratingMessageText;
    public final HmTextView mFunctionButton;
    public final HmTextView mTourButtonText;
    public final ImageView ratingImageView;
    public final HmTextView propertyNotifiedText;
    /**
     * Shows the note total as "(n)". setData fills it from the listing, and GetNoteCountListener
     * refreshes it from the server.
     */
    private final HmTextView myNotesCount;
    private final HmTextView myPhotosCount;
    /**
     * Horizontal photo strip. Its selected state is the panel's open flag, which showPanel turns
     * into visibility.
     */
    private final TwoWayView mPhotosPanel;
    private final View mPhotosDivider;
    /**
     * Notes list, opened and closed like the photo strip through its selected state; setData also
     * stores this holder as its tag.
     */
    private final ListView mNotesPanel;
    /**
     * Arrow beside the photo count. It is hidden when the count is null or zero, and showPanel
     * switches it between the down and right drawables.
     */
    private final ImageView mPhotosArrow;
    private final ImageView mNotesArrow;
    public LinearLayout summaryLayout;
    public LinearLayout detailLayout;
    /**
     * True while the detail layout is shown. Only showSummary writes it, so it stays unchanged
     * when showSummary returns early for a detached fragment.
     */
    public boolean mExpanded;
    /**
     * Both fragment references are weak, so the holder and its listeners do not keep the fragment
     * reachable; every use reads them with get() and checks for null.
     */
    private WeakReference<HmEntityListFragment> wFragment;
    private WeakReference<IEntityListFragment> wListFragment;
    private IFavoriteListingClickListener favoriteListingClickListener;
    private IEntityFunctionClickListener functionClickListener;
    private IShareResourceClickListener shareResourceClickListener;
    private OnPanelExpanded onPanelExpanded;
    private PostCallListener postCallListener;
    /**
     * Supplies the collapsed row height for showSummary and the list scroll state that decides
     * whether an image load is deferred.
     */
    private IEntityListAdapter iAdapter;

    public HmViewPager imagesContainer;
    public ImageView logo;
    public View mView;
    public View share;
    public boolean mRefreshImages;
    // relative position
    public int mPosition;
    /**
     * Request code for the profile activity that is opened when contacting requires a verified
     * user.
     */
    public static final int CONTACT_RENTER_STATUS_REQUEST_CODE = 770;
    /**
     * Pending first-image load built by setData. runGlide consumes it at once, or GlideTimerTask
     * consumes it later when scrolling settles.
     */
    private LoadData mLoadData;
    /**
     * Rebuilt by every setData for the listing bound at that moment; clearStars attaches it to the
     * star image and the rating text.
     */
    private View.OnClickListener ratingListener;
    private HmPhotoAdapter photosAdapter;
    private HmNoteAdapter notesAdapter;
    public HmHeroImageAdapter adapter;
    /**
     * Star drawables indexed by star count, 0 (empty) through 5; built only when the constructor
     * gets past its fragment and activity checks.
     */
    private List<Integer> ratingImageViewList;
    private HmListing mListing;
    /**
     * Number last dialed, kept unmasked so EndCallListener can compare it with the off-hook
     * number.
     */
    private  String mPhone;
    /**
     * Non-null only while a deferred image load is polling; killTimer and getLoadTimer manage it.
     */
    private Timer loadTimer = null;

    /**
     * Looks up the row's views and sends every contact, toolbar and detail click to onClick. The
     * hero adapter, the favorite and badge listeners, the page counter, the star list and the
     * pager tap are set up only when the fragment exists and its activity is neither destroyed nor
     * finishing; otherwise these fields stay null.
     */
    public HmEntityViewHolder(View view, HmListing listing, final HmEntityListFragment fragment, IEntityListFragment iFragment, IEntityListAdapter iEntityListAdapter, boolean fromTour, String subCategory) {
        mView = view;
        mListing = listing;
        mFromTour = fromTour;
        mSubcategory = subCategory;

        wFragment = new WeakReference<>(fragment);
        wListFragment = new WeakReference<>(iFragment);

        iAdapter = iEntityListAdapter;
        // Reused for every call report this holder posts; it finishes the hosting activity on
        // success.
        postCallListener = new PostCallListener(fragment);
        imagesContainer = (HmViewPager) view.findViewById(R.id.hm_listing_cell_image_list);
        listingName = (TextView) view.findViewById(R.id.hm_listing_cell_name);
        listingLocation = (TextView) view.findViewById(R.id.hm_listing_cell_address);
        listingImageCounter = (TextView) view.findViewById(R.id.hm_listing_cell_image_counter);
        listingFavorite = (ImageButton) view.findViewById(R.id.hm_listing_cell_favorites);
        listingStatus = (ImageView) view.findViewById(R.id.hm_listing_cell_approval);
        hitArea = (View) view.findViewById(R.id.hm_listing_item_badge_hit_area);
        loaderImageView = (HmCustomImageViewWithPlaceholder) view.findViewById(R.id.hm_listing_cell_imageview);
        loaderLayout = (RelativeLayout) view.findViewById(R.id.hm_listing_cell_main);
        cellBackground = view.findViewById(R.id.hm_listing_cell_background);
        listingBedRange = (TextView) view.findViewById(R.id.hm_listing_cell_bed_range);
        listingRentRange = (TextView) view.findViewById(R.id.hm_listing_cell_rent_range);
        listingTourTime = (TextView) view.findViewById(R.id.hm_listing_tour_time);
        listingClockImage = (ImageView)view.findViewById(R.id.hm_listing_tour_clock_image);

        summaryLayout = (LinearLayout)view.findViewById(R.id.hm_like_cell_toolbar);
        detailLayout = (LinearLayout)view.findViewById(R.id.hm_like_cell_detail);
        ratingImageView = (ImageView)view.findViewById(R.id.hm_ratings_tours_stars_image);
        propertyNotifiedText = (HmTextView)view.findViewById(R.id.hm_listing_property_notified);

        ratingMessageText = (HmTextView)view.findViewById(R.id.hm_listing_tour_rating_message);
        mFunctionButton = (HmTextView)view.findViewById(R.id.hm_like_cell_tool_function_button);
        mFunctionButton.setOnClickListener(this);
        mTourButtonText = (HmTextView)view.findViewById(R.id.hm_contact_bar_tour_text);

        // Each of these ids is handled by a case in onClick.
        view.findViewById(R.id.hm_likes_cell_property_details_layout).setOnClickListener(this);
        view.findViewById(R.id.hm_likes_cell_notes_layout).setOnClickListener(this);
        view.findViewById(R.id.hm_likes_cell_photos_layout).setOnClickListener(this);
        view.findViewById(R.id.hm_like_cell_detail_notes_layout).setOnClickListener(this);
        view.findViewById(R.id.hm_like_cell_detail_photos_layout).setOnClickListener(this);
        view.findViewById(R.id.hm_contact_bar_call_layout).setOnClickListener(this);
        view.findViewById(R.id.hm_contact_bar_email_layout).setOnClickListener(this);
        view.findViewById(R.id.hm_contact_bar_tour_layout).setOnClickListener(this);
        view.findViewById(R.id.hm_like_cell_detail_share_layout).setOnClickListener(this);

        // ToolBar
        view.findViewById(R.id.hm_like_cell_tool_note_button).setOnClickListener(this);
        view.findViewById(R.id.hm_like_cell_tool_contact_button).setOnClickListener(this);
        view.findViewById(R.id.hm_like_cell_tool_photo_button).setOnClickListener(this);
        view.findViewById(R.id.hm_like_cell_tool_share_button).setOnClickListener(this);

        myNotesCount = (HmTextView)view.findViewById(R.id.hm_likes_cell_notes_count);
        myPhotosCount = (HmTextView)view.findViewById(R.id.hm_likes_cell_photos_count);
        mPhotosPanel = (TwoWayView)view.findViewById(R.id.hm_like_cell_detail_photos_panel);
        mPhotosDivider = view.findViewById(R.id.hm_like_cell_detail_photos_divider);
        mNotesPanel = (ListView)view.findViewById(R.id.hm_like_cell_detail_notes_panel);
        mPhotosArrow = (ImageView)view.findViewById(R.id.hm_likes_cell_photos_arrow);
        mNotesArrow = (ImageView)view.findViewById(R.id.hm_likes_cell_notes_arrow);

        // Rows start collapsed: summary toolbar visible, detail hidden.
        summaryLayout.setVisibility(View.VISIBLE);
        detailLayout.setVisibility(View.GONE);
        // This listener replaces any onClick routing for the toolbar: a tap expands the row and,
        // while the fragment is alive, scrolls the row to the top.
        summaryLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showSummary(false);

                final HmEntityListFragment iFragment = wFragment.get();
                if (iFragment != null && mView != null) {
                    HmLog.d(TAG, "Constructor.setOnClickListener", "mPosition = " + mPosition);
                    scrollTo();
                }
            }
        });

        // Without a fragment or a live activity, the wiring below is skipped and the fields it
        // sets stay null.
        if (fragment == null) {
            return;
        }
        final Activity activity = fragment.getActivity();
        if (fragment.getActivity() == null || fragment.getActivity().isDestroyed() || fragment.getActivity().isFinishing()) {
            return;
        }
		// Starts empty; setAdapter fills it with the listing's images once the first image has
		// loaded.
		adapter = new HmHeroImageAdapter(activity, new ArrayList<HmImage>(), UiHelper.getColor(R.color.hm_guide_button_gray));
        // Toggles the favorite flag of the listing bound when the click happens. It returns early
        // when there is no base activity or checkNetworkAndShowError() returns true.
        final View.OnClickListener listener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (fragment.getBaseActivity() == null || fragment.getBaseActivity().checkNetworkAndShowError()) {
                    return;
                }

                // The callback gets the heart button and the caller's favorite listener, so it can
                // react once the update completes.
                OnAdapterFavoriteUpdate onAdapterFavoriteUpdate = new OnAdapterFavoriteUpdate(
                        listingFavorite, favoriteListingClickListener, v, CATEGORY, mSubcategory);
                mListing.setOnFavoriteUpdated(onAdapterFavoriteUpdate);
                mListing.setFavoriteUpdate(activity, !mListing.isFavorite());
                // Tells other screens that the likes data changed and must be reloaded.
                EventBus.getDefault().post(new GenericEvent("SetDashData", "SetLikesDirty", true));

            }
        };

        // The badge hit area shows a tooltip above the status icon, with text chosen from the
        // listing's approval status.
        hitArea.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                UiHelper.showToolTip(activity, listingStatus, UiHelper.getRenterStatusToolTipText(mListing.getApprovalStatus()), Tooltip.Gravity.TOP);
            }
        });
        listingFavorite.setOnClickListener(listener);

        imagesContainer.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {
                // The counter is 1-based. Selecting page index 2 of 5 images shows "3/5"; with no
                // image list it shows "0/0".
                int startCount = (mListing.getImages() == null) ? 0 : position + 1;
                int i = (mListing.getImages() == null) ? 0 : mListing.getImages().size();
                listingImageCounter.setText(startCount + "/" + i);
            }

            @Override
            public void onPageScrollStateChanged(int state) {
            }
        });

        ratingImageViewList = getImageList();


        // A pager tap toggles the row. If the detail is visible, showSummary(true) collapses it.
        // Otherwise the row expands and, while the fragment is alive, scrolls to the top.
        adapter.setOnPagerClickListener(new HmHeroImageAdapter.OnPagerClickListener() {
            @Override
            public void onClick() {
                boolean detailVisible = isShowingDetail();
                showSummary(detailVisible);

                if (!detailVisible) {
                    final HmEntityListFragment iFragment = wFragment.get();
                    if (iFragment != null && mView != null) {
                        HmLog.d(TAG, "Constructor.setOnPagerClickListener", "mPosition = " + mPosition);
                        scrollTo();
                    }
                }
            }
        });

    }

    public void setFavoriteListingClickListener(IFavoriteListingClickListener favoriteListingClickListener) {
        this.favoriteListingClickListener = favoriteListingClickListener;
    }

    public void setFunctionClickListener(IEntityFunctionClickListener functionClickListener) {
        this.functionClickListener = functionClickListener;
    }

    public void setShareResourceClickListener(IShareResourceClickListener shareResourceClickListener) {
        this.shareResourceClickListener = shareResourceClickListener;
    }

    public void setOnPanelExpanded(OnPanelExpanded onPanelExpanded) {
        this.onPanelExpanded = onPanelExpanded;
    }

    /**
     * Notifies onPanelExpanded before checking the fragment, so the callback fires even when the
     * scroll itself is skipped. The scroll is posted to the list instead of running directly, so
     * it runs after the current click handling returns.
     */
    private void scrollTo() {

        HmLog.d(TAG, "scrollTo", "mPosition = " + mPosition);
        if (onPanelExpanded != null) {
            onPanelExpanded.expanded();
        }
        final HmEntityListFragment iFragment = wFragment.get();
        if (iFragment == null || mView == null) {
            return;
        }
        HmLog.d(TAG, "scrollTo", "smoothScrollToPositionFromTop: = " + mPosition);
        iFragment.listingsListView.post(new Runnable() {
            @Override
            public void run() {
                iFragment.listingsListView.smoothScrollToPositionFromTop(mPosition, 0, SCROLL_DURATION);
            }
        });
    }

    /**
     * Callback fired by scrollTo whenever a row expands.
     */
    public interface OnPanelExpanded {
        public void expanded();
    }

    /**
     * Collapses only when expanded, so an already collapsed row keeps its layout params.
     */
    public void collapse() {
        if (mExpanded) {
            showSummary(true);
        }
    }

    @Override
    public void onClick(View v) {
        final HmEntityListFragment fragment = wFragment.get();
        final HmBaseActivity activity = (fragment != null) ? fragment.getBaseActivity() : null;

        switch(v.getId()) {

            // Sends the second function action for this listing to functionClickListener.
            case R.id.hm_ratings_tours_stars_layout:
                if (fragment == null || fragment.getBaseActivity() == null || fragment.getBaseActivity().checkNetworkAndShowError()) {
                    return;
                }
                functionClickListener.onFunction2Click(mListing, fragment);
                break;

            // Dials the property's number. When the property is missing it shows an error dialog
            // instead, and that dialog's OK finishes the hosting activity.
            case R.id.hm_contact_bar_call_layout:
                if (activity != null && !activity.checkNetworkAndShowError()) {

                    // property is null when there is no listing or the listing has no property.
                    final HmProperty property = (mListing != null && mListing.getProperty() != null) ? mListing.getProperty() : null;
                    final HmBaseActivity fActivity = activity;
                    if (property == null) {
                        if (activity != null) {
                            activity.showAlertDialog(
                                    HmApplication.getInstance().getString(R.string.hm_were_sorry),
                                    activity.getString(R.string.hm_problem_accessing_listing),
                                    HmApplication.getInstance().getString(R.string.hm_ok),
                                    new HmStandardAlertDialog.OnDialogClick() {

                                        @Override
                                        public void onClick() {
                                            if (fActivity != null) {
                                                fActivity.finish();
                                            }
                                        }
                                    });
                        }
                        break;
                    }

                    // The stored number is unmasked to plain digits. An empty or missing number
                    // falls back to the customer phone string resource.
                    if (property != null && !Helper.isNullorEmpty(property.getPhone_number())) {
                        mPhone = HmPhoneTextWatcher.unmaskPhoneData(property.getPhone_number());
                    } else {
                        mPhone = HmApplication.getInstance().getString(R.string.hm_customer_phone);
                    }

                    Intent intent = new Intent(Intent.ACTION_DIAL);
                    intent.setData(Uri.parse("tel:" + mPhone));

                    // Keeps the dialed number and the listing, so the call is reported only when
                    // the off-hook number matches.
                    PhoneStateListener endCallListener = new EndCallListener(mPhone, mListing, this);

                    TelephonyManager telephonyManager = (TelephonyManager) HmApplication.getInstance().getSystemService(Context.TELEPHONY_SERVICE);
                    // A listener left by an earlier dial that never went off-hook is replaced.
                    if (sEndCallListener != null) {
                        telephonyManager.listen(sEndCallListener, PhoneStateListener.LISTEN_NONE);
                    }
                    // Stored statically so the next dial from any holder can unregister it.
                    sEndCallListener = endCallListener;
                    telephonyManager.listen(endCallListener, PhoneStateListener.LISTEN_CALL_STATE);

                    // Counted as a lead here, and counted again by EndCallListener when the
                    // matching call connects.
                    Helper.trackLead();

                    // Placeholders that go into the events when there is no property; the tour id
                    // is always the placeholder in this path.
                    String propertyName = "Property Name NA";
                    String propertyId = "Property Id NA";
                    String tourId = "Tour ID NA";
                    if (property != null) {
                        propertyId = property.getId();
                        propertyName = mListing.getPropertyName();
                    }

                    // Two events are sent: one carries the category and subcategory, and the other
                    // carries only the event name.
                    HmTrackAs.HmTrackBuilder hmTrackRaw = new HmTrackAs.HmTrackBuilder("LEAD_CALL_ATTEMPTED", CATEGORY, mSubcategory)
                            .propertyId(propertyId)
                            .propertyName(propertyName)
                            .tourId(tourId);
                    HmAppSee.addEvent(hmTrackRaw.build());

                    HmTrackAs.HmTrackBuilder hmTrack = new HmTrackAs.HmTrackBuilder("LEAD_CALL_ATTEMPTED")
                            .propertyId(propertyId)
                            .propertyName(propertyName)
                            .tourId(tourId);
                    HmAppSee.addEvent(hmTrack.build());

                    if (activity != null) {
                        // The dialer starts only after the listener is registered, so the
                        // call-state changes of this call reach it.
                        activity.startActivity(intent);
                    }
                }
                break;
            case R.id.hm_contact_bar_email_layout:
                // Opens messaging for the listing. A missing listing shows the same error dialog,
                // which finishes the activity.
                if (activity != null && !activity.checkNetworkAndShowError()) {
                    final HmBaseActivity eActivity = activity;
                    if (mListing == null) {
                        if (activity != null) {
                            activity.showAlertDialog(
                                    HmApplication.getInstance().getString(R.string.hm_were_sorry),
                                    activity.getString(R.string.hm_problem_accessing_listing),
                                    HmApplication.getInstance().getString(R.string.hm_ok),
                                    new HmStandardAlertDialog.OnDialogClick() {

                                        @Override
                                        public void onClick() {
                                            eActivity.finish();
                                        }
                                    });
                        }
                        break;
                    }

                    Intent intent = HmMessagingActivity.getIntent(activity, mListing, mFromTour, CATEGORY, mSubcategory);
                    if (eActivity != null) {
                        eActivity.startActivity(intent);
                    }
                }
                break;
            // Shows the processing state and opens the tour screen for result with request code
            // 642 and a fade transition. The subcategory is HmEntityListFragment.SUB_CATEGORY, not
            // mSubcategory.
            case R.id.hm_contact_bar_tour_layout:
                if (fragment == null || fragment.getBaseActivity() == null || fragment.getBaseActivity().checkNetworkAndShowError()) {
                    return;
                }

                if (fragment != null) {
                    fragment.startProcessing();

                    Intent intent = HmTourActivity.getIntent(
                            HmApplication.getInstance(), mListing, CATEGORY, HmEntityListFragment.SUB_CATEGORY);

                        fragment.getActivity().startActivityForResult(intent, 642);
                        fragment.getActivity().overridePendingTransition(R.anim.hm_fade_in, R.anim.hm_fade_out);
                }
                break;

            // Same expand-and-scroll behavior as the summary toolbar's own listener.
            case R.id.hm_like_cell_toolbar:
                showSummary(false);
                final HmEntityListFragment iFragment = wFragment.get();
                if (iFragment != null && mView != null) {
                    HmLog.d(TAG, "hm_like_cell_toolbar", "mPosition = " + mPosition);
                    scrollTo();
                }
                break;

            // Adding a note or a photo skips the network check.
            case R.id.hm_like_cell_tool_note_button:
                addNote();
                break;
            case R.id.hm_like_cell_tool_photo_button:
                addPhoto();
                break;
            // The toolbar share button and the detail share row act the same way: a network check,
            // then the share listener when one is set.
            case R.id.hm_like_cell_tool_share_button:
                if (fragment == null || fragment.getBaseActivity() == null || fragment.getBaseActivity().checkNetworkAndShowError()) {
                    return;
                }
                if (shareResourceClickListener != null) {
                    shareResourceClickListener.onShareClick(mListing);
                }
                break;
            // Contact either goes through verification first or opens the contact dialog directly;
            // see launchEntityContactDialog.
            case R.id.hm_like_cell_tool_contact_button:
                if (fragment == null || fragment.getBaseActivity() == null || fragment.getBaseActivity().checkNetworkAndShowError()) {
                    return;
                }
                launchEntityContactDialog();
                break;
            case R.id.hm_like_cell_tool_function_button:
                if (fragment == null || fragment.getBaseActivity() == null || fragment.getBaseActivity().checkNetworkAndShowError()) {
                    return;
                }
                if (fragment != null && functionClickListener != null) {
                    functionClickListener.onFunctionClick(mListing, fragment);
                }
                break;
            case R.id.hm_like_cell_detail_notes_layout:
                addNote();
                break;
            case R.id.hm_like_cell_detail_photos_layout:
                addPhoto();
                break;
            case R.id.hm_like_cell_detail_share_layout:
                if (fragment == null || fragment.getBaseActivity() == null || fragment.getBaseActivity().checkNetworkAndShowError()) {
                    return;
                }
                if (shareResourceClickListener != null) {
                    shareResourceClickListener.onShareClick(mListing);
                }
                break;
            // Opens property details for result with request code 719, only while the activity is
            // live.
            case R.id.hm_likes_cell_property_details_layout:
                // Property Details
                if (fragment == null || fragment.getBaseActivity() == null || fragment.getBaseActivity().checkNetworkAndShowError()) {
                    return;
                }

                if (fragment != null && fragment.getActivity() != null && !fragment.getActivity().isDestroyed() && !fragment.getActivity().isFinishing()) {
                    fragment.startProcessing();
                    Intent intent = HmPropertyViewActivity.getIntent(fragment.getActivity(), mListing, null);
                    fragment.getActivity().startActivityForResult(intent, 719);
                }
                break;
            // A closed panel is not opened here: loadNotes fetches the notes, and its listener
            // flips the selection and shows the list. An open panel is closed at once.
            case R.id.hm_likes_cell_notes_layout:
                // show note list
                if (mListing == null || mListing.getId() == null) {
                    return;
                }
                if (!mNotesPanel.isSelected()) {
                    loadNotes();
                } else {
                    // hide note list
                    mNotesPanel.setSelected(false);
                    showPanel(mNotesPanel, mNotesArrow);
                }
                break;
            // Opening works like the notes panel, through loadPhotos and LoadPhotoListener.
            // Closing also hides the divider that LoadPhotoListener showed.
            case R.id.hm_likes_cell_photos_layout:
                // show photo list
                if (mListing == null || mListing.getId() == null) {
                    return;
                }
                if (!mPhotosPanel.isSelected()) {
                    loadPhotos();
                } else {
                    // hide photo list
                    mPhotosPanel.setSelected(false);
                    showPanel(mPhotosPanel, mPhotosArrow);
                    mPhotosDivider.setVisibility(View.GONE);
                }
                break;
        }
    }

    /**
     * Reports a completed call for the listing id; postCallListener then clears processing and, on
     * success, finishes the activity.
     */
    private void postCall(long id) {
        HmApplication.getInstance().getMessagingManager().postCall(id, postCallListener);
    }

    /**
     * When the renter-status manager requires verified contact and the current user is not
     * verified, the profile screen opens first. Otherwise the contact dialog opens.
     */
    private void launchEntityContactDialog() {
        HmEntityListFragment fragment = wFragment.get();
        if(fragment != null && fragment.isAdded()) {
            if(HmApplication.getInstance().getRenterStatusManager().mVerifyContact && !HmApplication.getUser_2().isVerified()) {
                launchRenterPassActivity(CONTACT_RENTER_STATUS_REQUEST_CODE);
            } else {
                launchContactDialog();
            }
        }
    }

    /**
     * The result goes to the fragment, because startActivityForResult is called on it. The listing
     * is stored first, so the fragment can tell which listing the returning result belongs to. The
     * activity is cast to HmBaseActivity for startProcessing.
     */
    private void launchRenterPassActivity(int request_code) {
        HmEntityListFragment iFragment = wFragment.get();
        if(iFragment == null) {
            return;
        }
        HmBaseActivity activity=(HmBaseActivity)iFragment.getActivity();
        if(activity == null) {
            return;
        }
        activity.startProcessing();
        final Intent intent = HmProfileActivity.getIntent(activity, true);
        if(iFragment != null) {
            iFragment.setCurrentListing(mListing);
            iFragment.startActivityForResult(intent, request_code);
            activity.overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
        }
    }

    /**
     * Stores the listing as current, then asks the fragment to show its contact dialog with this
     * row's tracking values.
     */
    private void launchContactDialog() {
        final HmEntityListFragment fragment = wFragment.get();
        if(fragment != null && fragment.isAdded()) {
            fragment.setCurrentListing(mListing);
            final String CATEGORY = "HOME";
            if(fragment.getActivity() != null) {
                fragment.launchContactDialog(fragment.getActivity(), mListing, mFromTour, CATEGORY, mSubcategory, false);
            }
        }
    }


    /**
     * Records this holder and listing as current on the list fragment, then hands off to the
     * fragment's permission check; nothing happens when the fragment is gone.
     */
    private void addPhoto() {
        IEntityListFragment iFragment = wListFragment.get();
        if (iFragment != null) {
            iFragment.setCurrentViewHolder(new WeakReference<HmEntityViewHolder>(this));
            iFragment.setCurrentListing(mListing);
            iFragment.checkPermission();
        }
    }

    /**
     * Builds a note for the current user and listing, stamped with the current time. The listing
     * id is parsed with Long.parseLong, which throws for a null or non-numeric id. The note is
     * built before the fragment check, but the GetNoteText event is posted only while the fragment
     * is alive.
     */
    private void addNote() {
        HmNote note = new HmNote(null, HmApplication.getUserId_2(),
                Long.valueOf(Long.parseLong(mListing.getId())), null, null, (GregorianCalendar)Calendar.getInstance());
        IEntityListFragment iFragment = wListFragment.get();
        if (iFragment != null) {
            iFragment.setCurrentViewHolder(new WeakReference<HmEntityViewHolder>(this));
            EventBus.getDefault().post(new GenericEvent("GetNoteText", note));
        }
    }

    /**
     * loadPhotos
     */
    public void loadPhotos() {

        HmLog.d(TAG, "loadPhotos", "r5432 - entering: ");
        HmApplication.getInstance().getLikesManager().getPhotoPaths(
				HmApplication.getUserId_2(),
                Long.parseLong(mListing.getId()),
                0,
                new LoadPhotoListener(wFragment, this));
    }

    /**
     * Returns null until a photo load has created the adapter.
     */
    public HmPhoto getPhotoById(Long id) {
        return (photosAdapter == null) ? null : photosAdapter.getPhotoById(id);
    }

    /**
     * loadNotes
     */
    public void loadNotes() {
        HmLog.d(TAG, "loadNotes", "x9999 - entering: ");

        HmApplication.getInstance().getLikesManager().getNotes(
                HmApplication.getUserId_2(),
                Long.parseLong(mListing.getId()),
                new LoadNotesListener(wFragment, this));
    }

    private boolean isShowingDetail() {

        return (detailLayout.getVisibility() == View.VISIBLE);
    }

    /**
     * Does nothing when the fragment is gone or detached. Collapsed rows take the fixed toolbar
     * height from the adapter. Expanded rows, and their detail layout, wrap their content.
     */
    private void showSummary(boolean showSummary) {
        HmEntityListFragment fragment = wFragment.get();
        if (fragment == null || !fragment.isAdded()) {
            return;
        }

        if (showSummary) {
            summaryLayout.setVisibility(View.VISIBLE);
            detailLayout.setVisibility(View.GONE);
            ViewGroup.LayoutParams params = new AbsListView.LayoutParams(
                    AbsListView.LayoutParams.MATCH_PARENT, iAdapter.getToolbarCellHeight());
            mView.setLayoutParams(params);
        } else {
            summaryLayout.setVisibility(View.GONE);
            detailLayout.setVisibility(View.VISIBLE);
            ViewGroup.LayoutParams params = new AbsListView.LayoutParams(
                    AbsListView.LayoutParams.MATCH_PARENT, AbsListView.LayoutParams.WRAP_CONTENT);
            mView.setLayoutParams(params);
            FrameLayout.LayoutParams frameParams = new FrameLayout.LayoutParams(
                    AbsListView.LayoutParams.MATCH_PARENT, AbsListView.LayoutParams.WRAP_CONTENT);
            detailLayout.setLayoutParams(frameParams);
        }
        mExpanded = !showSummary;
    }

    /**
     * getPhotoCount
     */
    public void getPhotoCount() {
        HmApplication.getInstance().getLikesManager().getPhotoCount(
                HmApplication.getUserId_2(),
                Long.parseLong(mListing.getId()),
                0,
                new GetPhotoCountListener(wFragment, this));
    }

    /**
     * Asks for the note total; GetNoteCountListener writes it to the label, the listing and the
     * arrow.
     */
    public void getNoteCount() {

        HmLog.d(TAG, "getNoteCount", "r5432 - onSuccess");
        HmApplication.getInstance().getLikesManager().getNoteCount(
                HmApplication.getUserId_2(),
                Long.parseLong(mListing.getId()),
                new GetNoteCountListener(wFragment, this));
    }

    /**
     * The panel's selected flag decides both its visibility and its arrow: selected shows the
     * panel with a down arrow, unselected hides it with a right arrow.
     */
    private void showPanel(View view, ImageView arrow) {
        view.setVisibility(view.isSelected() ? View.VISIBLE : View.GONE);
        arrow.setImageResource(
                view.isSelected() ? R.drawable.hm_mydocs_arrow_down : R.drawable.hm_mydocs_arrow_right);
    }

    /**
     * setData - rebinds the current listing
     */
    public void setData() {
        if (mListing != null) {
            setData(mListing);
        }
    }

    /**
     * Index n holds the drawable for n stars, so the list has six entries, 0 through 5.
     */
    private List<Integer> getImageList() {
        ArrayList<Integer> list = new ArrayList<>();
        list.add(R.drawable.hm_rate_stars_empty);
        list.add(R.drawable.hm_rate_stars_1);
        list.add(R.drawable.hm_rate_stars_2);
        list.add(R.drawable.hm_rate_stars_3);
        list.add(R.drawable.hm_rate_stars_4);
        list.add(R.drawable.hm_rate_stars_5);
        return list;
    }

    public void setStarsForPosition(int position) {
        setStarsForPosition(ratingImageViewList, position);
    }

    /**
     * Clamps the index into the list and makes the star image non-clickable. With six entries, -1
     * shows the empty stars and 7 shows five stars.
     */
    private void setStarsForPosition(List<Integer> list, int position) {
        ratingImageView.setClickable(false);
        ratingImageView.setImageResource(list.get(Math.min(Math.max(0, position), list.size() - 1)));
    }

    /**
     * Resets to empty stars and makes both the image and the message clickable again, using the
     * rating listener from the latest setData.
     */
    public void clearStars() {
        ratingImageView.setImageResource(ratingImageViewList.get(0));
        ratingImageView.setOnClickListener(ratingListener);
        ratingMessageText.setOnClickListener(ratingListener);
    }

    /**
     * Both ids are logged before any check, so the incoming listing and the current mListing must
     * be non-null. The rest resets the row, fills in the listing's texts, and starts the first
     * image load.
     */
    public void setData(final HmListing listing) {
        HmLog.d(TAG, "setData", "r5432 - incoming listing - id: " + listing.getId());
        HmLog.d(TAG, "setData", "r5432 - current listing - id: " + mListing.getId());

        // A different listing (by HmListing.equals) clears both panel adapters, closes both panels
        // and collapses the row, so the previous listing's notes or photos never show under the
        // new one.
        if (!listing.equals(mListing)) {
            HmLog.d(TAG, "setData", "r5432 - listing ids not equal: ");

            mPhotosPanel.setAdapter(null);
            mPhotosPanel.setSelected(false);
            mNotesPanel.setAdapter(null);
            mNotesPanel.setSelected(false);
            showPanel(mPhotosPanel, mPhotosArrow);
            showPanel(mNotesPanel, mNotesArrow);
            showSummary(true);
        }

        mListing = listing;
        // Lets code that only has the notes panel reach this holder.
        mNotesPanel.setTag(this);

        // The background placeholder stays visible until the first image arrives; the loader and
        // pager stay hidden while the old image and placeholder are cleared.
        cellBackground.setVisibility(View.VISIBLE);
        loaderImageView.setVisibility(View.INVISIBLE);
        imagesContainer.setVisibility(View.GONE);
        loaderImageView.getImageView().setImageDrawable(null);
        loaderImageView.stopAnimation();
        loaderImageView.getPlaceholderImage().setImageDrawable(null);

        // Detaching the pager adapter keeps the previous listing's images off screen until
        // setAdapter runs for the new one.
        imagesContainer.setAdapter(null);

        // A count of 3 shows "(3)", and a null count shows "(0)"; the count listeners later
        // replace these with server values.
        myPhotosCount.setText((mListing.photoCount == null) ? "(0)" : String.format("(%d)", mListing.photoCount));
        myNotesCount.setText((mListing.noteCount == null) ? "(0)" : String.format("(%d)", mListing.noteCount));

        HmLog.d(TAG, "setData", "r5432 - myPhotosCount.getText() value: " + myPhotosCount.getText());
        HmLog.d(TAG, "setData", "r5432 - myNotesCount.getText() value: " + myNotesCount.getText());

        listingName.setText(listing.getPropertyName());
        listingLocation.setText(listing.getCityState());

        imagesContainer.setVisibility(View.VISIBLE);
        listingFavorite.setSelected(listing.isFavorite());
        listingBedRange.setText(listing.mListingBedRange);
        listingBedRange.setVisibility(View.VISIBLE);

        listingRentRange.setText(listing.mListingRentRange);
        // Rating, tour time, clock and notified views are hidden for every bind; other code has to
        // show them again when needed.
        ratingImageView.setVisibility(View.GONE);
        ratingMessageText.setVisibility(View.GONE);
        listingTourTime.setVisibility(View.GONE);
        propertyNotifiedText.setVisibility(View.GONE);
        listingClockImage.setVisibility(View.GONE);
        listingImageCounter.setText(listing.mImageCounterText);

        listingStatus.setImageResource(listing.mStatusResource);

        // Cancels any deferred load from the previous binding before mLoadData is replaced, so a
        // stale timer cannot start a load for the old target.
        killTimer();
        mLoadData = null;
        // Only the first image's URL goes through Glide. When it succeeds, the target fills the
        // pager with the whole image list. With no images, mLoadData stays null and the background
        // placeholder remains.
        if (listing != null && listing.mImageList != null && listing.mImageList.size() != 0) {
            ViewTarget<HmCustomImageViewWithPlaceholder, GlideDrawable> viewTarget = new ViewTarget<HmCustomImageViewWithPlaceholder, GlideDrawable>(loaderImageView) {
                @Override
                public void onResourceReady(GlideDrawable resource, GlideAnimation<? super GlideDrawable> glideAnimation) {
                    loaderLayout.setVisibility(View.VISIBLE);
                    loaderImageView.setImage(resource.getCurrent());

                    cellBackground.setVisibility(View.GONE);
                    setAdapter(mListing);
                    loaderImageView.setVisibility(View.INVISIBLE);
                    imagesContainer.setVisibility(View.VISIBLE);
                    loaderImageView.stopAnimation();
                }

                @Override
                public void onLoadFailed(Exception e, Drawable errorDrawable) {
                    loaderImageView.setBackgroundColor(UiHelper.getColor(R.color.hm_background_white));
                    loaderImageView.setFailImageResource(R.drawable.hm_coming_soon);
                    loaderImageView.setVisibility(View.VISIBLE);
                    loaderImageView.stopAnimation();
                }
            };

            killTimer();
            mLoadData = new LoadData(listing.mImageList.get(0).getUrl(), null, viewTarget);
            if (listing.mImageList != null && listing.mImageList.size() > 0) {
                // while flinging, defer the image load until scrolling settles
                if (iAdapter.getScrollState() == AbsListView.OnScrollListener.SCROLL_STATE_FLING) {
                    getLoadTimer();
                    iAdapter.setInitialized(true);
                } else {
                    runGlide(mLoadData);
                }
            }
        }
        // The rating listener keeps the listing it was built for, even if mListing changes later.
        final HmListing fListing = mListing;
        HmLog.d(TAG, "setData", "x9999 - setting before ratingListener - mListing - id: " + fListing.getId());
        ratingListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final HmEntityListFragment fragment = wFragment.get();

                if (fragment == null || fragment == null || fragment.getBaseActivity() == null || fragment.getBaseActivity().checkNetworkAndShowError()) {
                    return;
                }
                HmLog.d(TAG, "setData", "x9999 - setting before onFunction2 invoke - mListing - id: " + fListing.getId());
                if (functionClickListener != null && fragment != null && fragment.getBaseActivity() != null && !fragment.getBaseActivity().checkNetworkAndShowError()) {
                    functionClickListener.onFunction2Click(fListing, fragment);
                }
            }
        };

        // An arrow shows only for a positive count, so an empty panel gets no arrow.
        mNotesArrow.setVisibility((listing.noteCount == null || listing.noteCount == 0) ? View.GONE : View.VISIBLE);
        mPhotosArrow.setVisibility((listing.photoCount == null || listing.photoCount == 0) ? View.GONE : View.VISIBLE);
    }

    /**
     * The pager is detached while the adapter is cleared and refilled, then reattached, so it
     * rebuilds from the complete image list.
     */
    private void setAdapter(HmListing listing) {
        imagesContainer.setAdapter(null);
        adapter.clear();
        adapter.addAll(listing.mImageList);
        imagesContainer.setAdapter(adapter);
    }

    /**
     * Returns without loading when the fragment or activity is gone or there is no load data or
     * target. Otherwise it shows a started spinner as the placeholder. Glide then loads the URL,
     * center-cropped with a cross-fade, into the target; with a null URL the spinner stays.
     */
    private void runGlide(LoadData loadData) {
        HmGenericBaseFragment fragment = wFragment.get();
        if (fragment == null) {
            return;
        }

        Activity activity = fragment.getActivity();
        if (activity == null || activity.isDestroyed() || activity.isFinishing() || loadData == null || loadData.mViewTarget == null) {
            return;
        }

        loaderImageView.setVisibility(View.VISIBLE);
        loaderImageView.setBackgroundColor(UiHelper.getColor(R.color.hm_guide_button_gray));
        AnimationDrawable spinner = UiHelper.getPreloaderDrawable(activity);
        loaderImageView.setPlaceholderImage(spinner);
        spinner.start();
        if (loadData.mUrl != null) {
            Glide.with(activity)
                    .load(loadData.mUrl)
                    .centerCrop()
                    .crossFade()
                    .into(loadData.mViewTarget);
        }
    }

    /**
     * cancel stops future runs and purge drops the cancelled task. The field is cleared so that
     * getLoadTimer creates a fresh timer next time.
     */
    public void killTimer() {
        if (loadTimer != null) {
            loadTimer.cancel();
            loadTimer.purge();
            loadTimer = null;
        }
    }

    /**
     * Creates at most one timer, whose task runs immediately and then every 50 ms on the timer's
     * own thread; while it exists, later calls return the same timer.
     */
    public Timer getLoadTimer() {
        if (loadTimer == null) {
            GlideTimerTask mLoadTask = new GlideTimerTask(wFragment, this);
            loadTimer = new Timer();
            loadTimer.schedule(mLoadTask, 0, 50);
        }
        return loadTimer;
    }

    /**
     * Polls the list scroll state from the timer thread. When the list is idle, it posts runGlide
     * to the UI thread and stops its timer. A gone activity also stops the timer. When the
     * fragment or holder has been collected, each tick simply returns.
     */
    private static class GlideTimerTask extends TimerTask {
        WeakReference<HmEntityListFragment> wFragment;
        WeakReference<HmEntityViewHolder> wHolder;

        private GlideTimerTask(final WeakReference<HmEntityListFragment> fragment, final HmEntityViewHolder holder) {
            this.wFragment = fragment;
            this.wHolder = new WeakReference<>(holder);
        }

        @Override
        public void run() {
            final HmGenericBaseFragment fragment = wFragment.get();
            final HmEntityViewHolder holder = wHolder.get();
            if (fragment == null || holder == null) {
                return;
            }
            Activity activity = fragment.getActivity();
            if (activity == null || activity.isDestroyed() || activity.isFinishing()) {
                holder.killTimer();
                return;
            }

            if (holder.iAdapter.getScrollState() == AbsListView.OnScrollListener.SCROLL_STATE_IDLE) {
                if (activity != null && !activity.isDestroyed() && !activity.isFinishing()) {
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // Reads mLoadData when the runnable executes, so a setData that ran in
                            // between supplies its own load.
                            holder.runGlide(holder.mLoadData);
                        }
                    });
                }
                // The timer is stopped even if the activity became unusable between the checks, so
                // each deferral starts at most one load.
                holder.killTimer();
            }
        }
    }

    /**
     * Bundles the URL to load with the Glide target that displays it; runGlide skips a null target
     * and does not load a null URL.
     */
    private static class LoadData {
        protected String mUrl;
        protected HmImage mImage;
        protected ViewTarget<HmCustomImageViewWithPlaceholder, GlideDrawable> mViewTarget;
        protected boolean loaded;

        public LoadData(String url, HmImage image, ViewTarget<HmCustomImageViewWithPlaceholder, GlideDrawable> viewTarget) {
            mUrl = url;
            mImage = image;
            mViewTarget = viewTarget;
        }
    }

    /**
     * Watches call state for one dial. It holds only a weak reference to the holder, so a
     * collected holder makes the call report be skipped.
     */
    private static class EndCallListener extends PhoneStateListener {
        private String mPhone;
        private HmListing mListing;
        private WeakReference<HmEntityViewHolder> wHolder;
        private boolean mOffHook;

        public EndCallListener(String phone, HmListing listing, HmEntityViewHolder holder) {
            mPhone = phone;
            mListing = listing;
            wHolder = new WeakReference<>(holder);
        }

        @Override
        public void onCallStateChanged(int state,String incomingNumber){
            if (TelephonyManager.CALL_STATE_RINGING == state) {
                HmLog.d(TAG, "EndCallListener - ", "r1234 - RINGING, number: " + incomingNumber);
            }
            if (TelephonyManager.CALL_STATE_OFFHOOK == state) {

                String phone = HmPhoneTextWatcher.unmaskPhoneData(incomingNumber);
                // mPhone is already unmasked, so the digits are compared with the digits; a
                // formatted or missing number that unmasks differently is not reported.
                if (mPhone.equals(phone)) {
                    if (mListing != null && mListing.getId() != null && wHolder.get() != null) {
                        wHolder.get().postCall(Long.parseLong(mListing.getId()));
                    }
                    Helper.trackLead();
                }
                HmLog.d(TAG, "EndCallListener - ", "r1234 - OFFHOOK, number: " + incomingNumber);
                mOffHook = true;
            }
            if (TelephonyManager.CALL_STATE_IDLE == state) {
                HmLog.d(TAG, "EndCallListener - ", "r1234 - IDLE, number: " + incomingNumber);
                if (mOffHook) {
                    TelephonyManager telephonyManager = (TelephonyManager) HmApplication.getInstance().getSystemService(Context.TELEPHONY_SERVICE);
                    telephonyManager.listen(this, PhoneStateListener.LISTEN_NONE);
                }
            }
        }
    }

    /**
     * Handles the notes response. The fragment and activity are checked on the calling thread,
     * then checked again on the UI thread together with isAdded, because the fragment can detach
     * in between.
     */
    private static class LoadNotesListener implements HmHttpManager.Listener<List<HmNote>> {

        private WeakReference<HmEntityListFragment> wFragment;
        private WeakReference<HmEntityViewHolder> wCurrentViewHolder;

        public LoadNotesListener(WeakReference<HmEntityListFragment> wFragment, HmEntityViewHolder entityViewHolder) {
            this.wFragment = wFragment;
            this.wCurrentViewHolder = new WeakReference<>(entityViewHolder);
        }

        @Override
        public void onSuccess(final List<HmNote> result, String tag, int maxAge) {

            HmLog.d(TAG, "getNotes.onSuccess", "x9999 - has viewHolder: ");
            final HmEntityListFragment fragment = wFragment.get();
            final HmEntityViewHolder holder = wCurrentViewHolder.get();

            if (fragment != null && holder != null && fragment.getActivity() != null &&
                    !fragment.getActivity().isDestroyed() && !fragment.getActivity().isFinishing()) {


                fragment.getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        HmLog.d(TAG, "getNotes runOnUiThread", "x9999 - entered: ");
                        if (fragment != null && fragment.getActivity() != null &&
                                !fragment.getActivity().isDestroyed() && !fragment.getActivity().isFinishing() &&
                                fragment.isAdded()) {
                            // Rebuilds the adapter from the response and flips the selection,
                            // which opens the panel when it was closed. UiHelper then sizes the
                            // list from its items, so it lays out fully inside the row.
                            holder.notesAdapter = new HmNoteAdapter(fragment, result, holder);
                            holder.mNotesPanel.setAdapter(holder.notesAdapter);
                            holder.mNotesPanel.setSelected(!holder.mNotesPanel.isSelected());
                            holder.showPanel(holder.mNotesPanel, holder.mNotesArrow);
                            UiHelper.setListViewHeightBasedOnChildren(holder.mNotesPanel);
                        }
                    }
                });
            }
        }

        /**
         * Not-modified and failure responses change nothing, so the notes panel stays closed.
         */
        @Override
        public void onNotModified() {
        }

        @Override
        public void onFailure(HmException ex) {
        }
    }

    /**
     * Handles the photo paths response. Only photos whose photoUrl names an existing local file
     * are kept, and that filtering runs before the switch to the UI thread. For example, 4 paths
     * with one file deleted leave 3 photos in the strip.
     */
    public static class LoadPhotoListener implements HmHttpManager.Listener<List<HmPhoto>> {

        private WeakReference<HmEntityListFragment> wFragment;
        private WeakReference<HmEntityViewHolder> wCurrentViewHolder;

        public LoadPhotoListener(WeakReference<HmEntityListFragment> wFragment, HmEntityViewHolder entityViewHolder) {
            this.wFragment = wFragment;
            this.wCurrentViewHolder = new WeakReference<>(entityViewHolder);
        }

        @Override
        public void onSuccess(final List<HmPhoto> result, String tag, int maxAge) {

            HmLog.d(TAG, "LoadPhotoListener", "r5432 - entered: ");
            final HmEntityListFragment fragment = wFragment.get();
            final HmEntityViewHolder holder = wCurrentViewHolder.get();

            if (fragment == null || holder == null) {
                return;
            }
            HmLog.d(TAG, "LoadPhotoListener", "r5432 - has viewHolder: ");

            if (fragment.getActivity() == null || fragment.getActivity().isDestroyed() || fragment.getActivity().isFinishing()) {
                return;
            }
            final List<HmPhoto> existingPhotos = new ArrayList<HmPhoto>();
            for (HmPhoto photo : result) {
                File file = new File(photo.photoUrl);
                if (file.exists()) {
                    existingPhotos.add(photo);
                }
            }
            fragment.getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    HmLog.d(TAG, "loadPhotos runOnUiThread", "x9999 - entered: ");
                    if (fragment.getActivity() != null && !fragment.getActivity().isDestroyed() && !fragment.getActivity().isFinishing() &&
                            fragment.isAdded()) {
                        // Photos are grouped into sets for the adapter. Unlike the notes listener,
                        // this one always marks the panel selected, so a repeated response keeps
                        // it open rather than toggling it.
                        holder.photosAdapter = new HmPhotoAdapter(fragment, HmPhotoAdapter.buildPhotoSets(existingPhotos), existingPhotos, holder);
                        holder.mPhotosPanel.setAdapter(holder.photosAdapter);
                        holder.mPhotosPanel.setSelected(true);
                        holder.showPanel(holder.mPhotosPanel, holder.mPhotosArrow);
                        holder.mPhotosDivider.setVisibility(View.VISIBLE);
                    }
                }
            });
        }

        @Override
        public void onNotModified() {
        }

        /**
         * Not-modified and failure responses leave the strip closed and its adapter unchanged.
         */
        @Override
        public void onFailure(HmException ex) {
        }
    }

    /**
     * Writes the server's photo total into the label, the bound listing and the arrow, then posts
     * NotifyDatasetChanged. A null total is treated as 0 and hides the arrow.
     */
    private static class GetPhotoCountListener implements HmHttpManager.Listener<Long> {

        private WeakReference<HmEntityListFragment> wFragment;
        private WeakReference<HmEntityViewHolder> wCurrentViewHolder;

        public GetPhotoCountListener(WeakReference<HmEntityListFragment> wFragment, HmEntityViewHolder entityViewHolder) {
            this.wFragment = wFragment;
            this.wCurrentViewHolder = new WeakReference<>(entityViewHolder);
        }

        @Override
        public void onSuccess(final Long result, String tag, int maxAge) {

            HmLog.d(TAG, "GetPhotoCountListener", "r5432 - entered: ");
            final HmEntityListFragment fragment = wFragment.get();
            final HmEntityViewHolder holder = wCurrentViewHolder.get();

            if (fragment == null || holder == null || !fragment.isAdded()) {
                return;
            }
            HmLog.d(TAG, "GetPhotoCountListener", "r5432 - has viewHolder: ");

            if (fragment.getActivity() != null && !fragment.getActivity().isDestroyed() && !fragment.getActivity().isFinishing()) {

                fragment.getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        HmLog.d(TAG, "getPhotos runOnUiThread", "r5432 - entered: ");

                        if (result != null) {
                            HmLog.d(TAG, "getPhotos runOnUiThread", "r5432 - myPhotosCount.setText value: " + String.valueOf(result));
                            // A result of 12 shows "(12)", formatted with the default locale.
                            holder.myPhotosCount.setText(String.format(Locale.getDefault(), "(%d)", result));
                            holder.mListing.photoCount = result;
                            holder.mPhotosArrow.setVisibility(View.VISIBLE);
                        } else {
                            HmLog.d(TAG, "getPhotos runOnUiThread", "r5432 - myPhotosCount.setText value: (0)");
                            holder.myPhotosCount.setText("(0)");
                            holder.mListing.photoCount = 0l;
                            holder.mPhotosArrow.setVisibility(View.GONE);
                        }
                        // Invalidating the label forces a redraw with the new text.
                        holder.myPhotosCount.invalidate();
                        HmLog.d(TAG, "getPhotos runOnUiThread", "r5432 - send NotifyDatasetChanged: ");
                        EventBus.getDefault().post(new GenericEvent("NotifyDatasetChanged"));
                    }
                });
            }
        }

        @Override
        public void onNotModified() {
        }

        @Override
        public void onFailure(HmException ex) {
        }
    }

    /**
     * Same flow as the photo count, for notes. A null total becomes 0 and hides the arrow, and
     * NotifyDatasetChanged is posted afterwards.
     */
    private static class GetNoteCountListener implements HmHttpManager.Listener<Long> {

        private WeakReference<HmEntityListFragment> wFragment;
        private WeakReference<HmEntityViewHolder> wCurrentViewHolder;

        public GetNoteCountListener(WeakReference<HmEntityListFragment> wFragment, HmEntityViewHolder entityViewHolder) {
            this.wFragment = wFragment;
            this.wCurrentViewHolder = new WeakReference<>(entityViewHolder);
        }

        @Override
        public void onSuccess(final Long result, String tag, int maxAge) {

            HmLog.d(TAG, "GetNoteCountListener.onSuccess", "r5432 - entered: ");
            final HmEntityListFragment fragment = wFragment.get();
            final HmEntityViewHolder holder = wCurrentViewHolder.get();

            if (fragment == null || holder == null || !fragment.isAdded()) {
                return;
            }
            HmLog.d(TAG, "GetNoteCountListener.onSuccess", "r5432 - has viewHolder: ");

            if (fragment.getActivity() == null || fragment.getActivity().isDestroyed() || fragment.getActivity().isFinishing()) {

                return;
            }

            fragment.getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    HmLog.d(TAG, "getNotes runOnUiThread", "x9999 - entered: ");
                    if (result != null) {
                        HmLog.d(TAG, "GetNoteCountListener", "r5432 - count : " + String.valueOf(result));
                        // Formatting uses the default locale; a result of 4 shows "(4)".
                        holder.myNotesCount.setText(String.format("(%d)", result));
                        holder.mListing.noteCount = result;
                        holder.mNotesArrow.setVisibility(View.VISIBLE);
                    } else {
                        HmLog.d(TAG, "GetNoteCountListener", "r5432 - count : (0)");
                        holder.myNotesCount.setText("(0)");
                        holder.mListing.noteCount = 0l;
                        holder.mNotesArrow.setVisibility(View.GONE);
                    }
                    HmLog.d(TAG, "GetNoteCountListener", "r5432 - new GenericEvent - NotifyDatasetChanged");
                    EventBus.getDefault().post(new GenericEvent("NotifyDatasetChanged"));
                }
            });
        }

        @Override
        public void onNotModified() {
        }

        @Override
        public void onFailure(HmException ex) {
        }
    }

    /**
     * Result of a call report. Success clears the processing state and finishes the hosting
     * activity; failure only clears processing, so the activity stays open.
     */
    public static class PostCallListener implements HmHttpManager.Listener<HmNull> {

        WeakReference<HmEntityListFragment> wFragment;

        public PostCallListener(HmEntityListFragment fragment) {
            wFragment = new WeakReference<>(fragment);
        }

        @Override
        public void onSuccess(HmNull result, String tag, int maxAge) {
            HmEntityListFragment fragment = wFragment.get();
            if (fragment != null) {
                HmBaseActivity activity = fragment.getBaseActivity();
                if (activity != null) {
                    activity.clearProcessing();
                }
                HmLog.d(TAG, "PostCallListener", "yyyyy - onSuccess");
                if (activity != null) {
                    activity.finish();
                }
            }
        }

        @Override
        public void onNotModified() {
        }

        @Override
        public void onFailure(HmException ex) {
            HmEntityListFragment fragment = wFragment.get();
            if (fragment != null) {
                HmBaseActivity activity = fragment.getBaseActivity();
                HmLog.d(TAG, "PostCallListener", "yyyyy - onFailure");
                if (activity != null) {
                    activity.clearProcessing();
                }
            }
        }
    }
}

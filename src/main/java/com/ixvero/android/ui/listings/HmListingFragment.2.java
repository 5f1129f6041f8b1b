package com.ixvero.android.ui.listings;
import android.app.FragmentTransaction;
import android.content.Context;
import android.graphics.Point;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.view.ViewPager;
import android.util.TypedValue;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.AutoCompleteTextView;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.appsee.Appsee;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.places.AutocompleteFilter;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.Marker;
import com.ixvero.android.HmApplication;
import com.ixvero.android.R;
import com.ixvero.android.lib.error.HmLog;
import com.ixvero.android.managers.listing.HmListing;
import com.ixvero.android.managers.listing.HmListingSet;
import com.ixvero.android.managers.listing.HmMapMarker;
import com.ixvero.android.ui.HmBaseFragment;
import com.ixvero.android.ui.controls.HmTextView;
import com.ixvero.android.ui.util.TouchableMapFragment;
import com.ixvero.android.ui.util.UiHelper;
import com.ixvero.android.ui.util.pull_to_refresh.bounce.BounceListener;
import com.ixvero.android.ui.util.pull_to_refresh.bounce.BounceScroller;
import com.ixvero.android.ui.widgets.HmDetectScrollRelativeLayout;
import com.ixvero.android.ui.widgets.HmLargeImageViewWithPlaceholder;
import com.ixvero.android.ui.widgets.HmViewPager;
import java.util.HashMap;
import java.util.Map;

/**
 * Fragment that shows search results both as a scrolling list and on a Google map, with a
 * place-autocomplete search box for each view and a swipeable image card for the selected map
 * listing. It receives its own map camera, marker and tap callbacks.
 */
public class HmListingFragment extends HmBaseFragment
        implements TouchableMapFragment.TappedListener
        , View.OnClickListener, AdapterView.OnItemClickListener,
        GoogleMap.OnCameraMoveStartedListener,
        GoogleMap.OnCameraIdleListener,
        GoogleMap.OnCameraMoveListener,
        GoogleMap.OnCameraMoveCanceledListener,
        GoogleMap.OnMarkerClickListener,
        OnMapReadyCallback,
        LocationListener
{
    private static String TAG = HmListingFragment.class.getSimpleName();

    private Animation mSearchBarSlideInTop;
    private Animation mSearchBarSlideOutTop;

    private int mFirstVisibleItemHold;

    private LocationTextWatch locationTextWatch;

    private ListView listingListView;

    private LinearLayout listingsView;
    private HmMapRelativeLayout listingMapView;
    private TouchableMapFragment mapFragment;
    private ImageView listingsLocationClear;
    private RelativeLayout noListingsPanel;
    private HmTextView phoneTextView;
    private HmTextView chatTextView;
    private MapTouchListener mapTouchListener;
    private FrameLayout mapListingsLayout;
    private HmViewPager mapListingsListView;
    private SearchActionListener searchActionListener;
    private int mapListingsLayoutBottom;
    private HmTextView mapListingLocation;
    private HmTextView mapListingName;
    private TextView mapListingCellCounter;
    private ImageView currentLocationImageView;
    private ImageView freeDrawImageView;
    private RelativeLayout searchLayout;
    private ImageButton mapListingFavorite;
    private MapTextWatch mapTextWatch;
    private FrameLayout mapListingLikeHitArea;
    private HmTextView mapListingBedRange;
    private HmTextView mapListingRentRange;
    private int mapListingsTabBottom;
    private HmMapListingImagesAdapter mapAdapter;
    private ImageView mapListingStatus;
    private HmTextView resultsTextView;

    private BounceListener mBounceListener;
    private HmLargeImageViewWithPlaceholder mapListingApiLoadPlaceHolder;
    private AutoCompleteTextView locationMapEditText;
    private ImageView mapLocationClear;
    private AutoCompleteTextView locationListingsEditText;
    private FrameLayout mMainLayout;
    private BounceScroller mScroller;
    private View mMapContainer;
    View.OnTouchListener mapListingsListViewTouchListener;

    /**
     * Evaluates to 10. Paging only starts once the list holds more than this many rows, so a short
     * first result never triggers a next-page load.
     */
    protected static final int LISTINGS_PAGE_HALF_SIZE = (int) Math.floor(10.0);

    private HmPlaceAdapter mListingsPlacesAdapter;
    private HmPlaceAdapter mMapPlacesAdapter;
    private HmSearchListingsAdapter mAdapter;
    private boolean mIsLastPage;
    private boolean mLikesModified;


    private HmMapMarker lastCluster;
    private HmMapMarker lastMarker;

    private HashMap<Long, Marker> markerMap;
    private HashMap<Long, HmMapMarker> listingMarkerMap;

    private boolean mListingsResultComplete;

    private HmListing mListing;

    protected Map<Integer, HmListingSet> mListingsMap;

    OnFavoriteUpdate onFavoriteUpdate;

    @Override
    @Nullable
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        HmLog.d(TAG, "onCreateView", "zyxwv - HmListingFragment entered");
        View view = inflater.inflate(R.layout.fragment_search_listing, container, false);
        HmLog.d(TAG, "onCreateView", "zyxwv - HmListingFragment inflated");

        listingListView = (ListView) view.findViewById(R.id.listing_list_view);
        listingListView.setVisibility(View.VISIBLE);
        // Returning false leaves the event unconsumed, so the list still scrolls normally. Only
        // ACTION_DOWN posts the touched event; every other action is ignored.
        listingListView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        postTouchedEvent();
                        break;

                    case MotionEvent.ACTION_CANCEL:
                    case MotionEvent.ACTION_OUTSIDE:
                    case MotionEvent.ACTION_MOVE:
                    case MotionEvent.ACTION_UP:
                    default:
                        break;
                }
                return false;
            }
        });

        mMainLayout = (FrameLayout) view.findViewById(R.id.hm_search_listing_main_layout);

        // The map layout is inflated without attaching it and then added to the main layout
        // explicitly. That places it above the content already in the inflated view.
        listingMapView = (HmMapRelativeLayout) inflater.inflate(R.layout.include_search_listing_map, container, false);

        mMainLayout.addView(listingMapView);

        listingsView = (LinearLayout) view.findViewById(R.id.hm_listings_panel);

        mapListingCellCounter = (TextView) view.findViewById(R.id.hm_listing_cell_image_counter);
        mapListingApiLoadPlaceHolder = (HmLargeImageViewWithPlaceholder) view.findViewById(R.id.hm_map_listing_api_image_view);

        mScroller = (BounceScroller) view.findViewById(R.id.hm_listing_bounce);
        mScroller.setListener(mBounceListener).enableHeader(true);
        mScroller.setEnableEvents(true);

        setHeaderView();

        FragmentTransaction fragmentTransaction = getFragmentManager().beginTransaction();

        HmLog.d(TAG, "OnCreateView", "yyyyy - Testing touchable fragment");
        // The map fragment is created and added only once per fragment instance. It is kept when
        // the view is recreated. commit() is asynchronous, but getMapAsync below only registers a
        // callback, so it does not need the fragment to be attached yet.
        if (mapFragment == null) {
            HmLog.d(TAG, "OnCreateView", "yyyyy - Creating touchable fragment");
            mapFragment = new TouchableMapFragment();
            fragmentTransaction.add(R.id.hm_touchable_map_container, mapFragment);

            fragmentTransaction.commit();
            HmLog.d(TAG, "OnCreateView", "yyyyy - Committed touchable fragment");
        }

        mMapContainer = (View) view.findViewById(R.id.hm_touchable_map_container);

        // INVISIBLE rather than GONE keeps the map layout measured and laid out while it is
        // hidden.
        listingMapView.setVisibility(View.INVISIBLE);

        mapListingsListView = (HmViewPager) view.findViewById(R.id.hm_map_listings_listview);

        mapListingsListView.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            @Override
            public void onPageSelected(int position) {
                // Positions are 0-based and shown 1-based. Position 2 of 5 images shows "3/5".
                // When the listing has no image list, it shows "0/0".
                int currentPage = mListing.getImages() == null ? 0 : position + 1;
                int pageCount = mListing.getImages() == null ? 0: mListing.getImages().size();

                mapListingCellCounter.setText(currentPage + "/" + pageCount);
            }

            @Override
            public void onPageScrollStateChanged(int state) {
            }
        });
        mapListingsListView.setOnTouchListener(mapListingsListViewTouchListener);

        mapListingsLayout = (FrameLayout) view.findViewById(R.id.hm_map_listings_layout);
        // The card is kept in layout while hidden, so its bottom can still be measured in the
        // layout callback below.
        mapListingsLayout.setVisibility(View.INVISIBLE);


        view.findViewById(R.id.hm_listing_cell_tour_booked).setVisibility(View.INVISIBLE);


        final HmDetectScrollRelativeLayout mVerticalScrollDetector = (HmDetectScrollRelativeLayout) view.findViewById(R.id.hm_vertical_scroll_frame);
        mVerticalScrollDetector.setMotionEventListener(new HmDetectScrollRelativeLayout.ScrollEventListener() {
            @Override
            public void onScrolled(boolean down) {
                HmLog.d(TAG, "onCreateView", "onScrolled - " + (down ? "down" : "up"));
                // On a downward scroll, the last selected cluster and/or marker is shown again.
                // The marker is re-shown only while its Google marker is still present in
                // markerMap.
                if (down) {
                    if (lastCluster != null) {
                        displayMapClusterItem(lastCluster);
                    }
                    if (lastMarker != null && markerMap.containsKey(lastMarker.getListing_id())) {
                        displayMapListingItem(lastMarker, false, markerMap.get(lastMarker.getListing_id()));
                    }
                }
            }
        });

        ImageView mSearchMapImageView;
        ImageView mSearchListingsImageView;


        searchLayout = (RelativeLayout) view.findViewById(R.id.hm_map_search_bar);
        mSearchMapImageView = (ImageView) view.findViewById(R.id.hm_map_search_image_view);
        mSearchListingsImageView = (ImageView) view.findViewById(R.id.hm_listings_search_image_view);

        mapLocationClear = (ImageView) view.findViewById(R.id.hm_map_autocomplete_clear);
        listingsLocationClear = (ImageView) view.findViewById(R.id.hm_listings_autocomplete_clear);
        // Hidden at start; only the listings clear button starts GONE, and the map one keeps its
        // layout visibility.
        listingsLocationClear.setVisibility(View.GONE);


        mSearchMapImageView.setOnClickListener(this);
        mSearchListingsImageView.setOnClickListener(this);
        mapLocationClear.setOnClickListener(this);
        listingsLocationClear.setOnClickListener(this);

        // The tap listener is registered before the map is requested, so taps are handled from the
        // time the map becomes ready.
        mapFragment.setTappedListener(this);

        listingMapView.setMotionEventListener(getOnMapTouchEvent());
        mapFragment.getMapAsync(this);


        locationMapEditText = (AutoCompleteTextView) view.findViewById(R.id.map_location_edittext);
        locationListingsEditText = (AutoCompleteTextView) view.findViewById(R.id.hm_listings_location_edittext);
        Appsee.unmarkViewAsSensitive(locationMapEditText);
        Appsee.unmarkViewAsSensitive(locationListingsEditText);

        locationMapEditText.addTextChangedListener(mapTextWatch);
        locationListingsEditText.addTextChangedListener(locationTextWatch);

        // If the activity is gone, the view is returned early. The place adapters, animations, map
        // card views and scroll/paging listeners set up below then stay unset for this view.
        if (getActivity() == null || getActivity().isDestroyed() || getActivity().isFinishing())
            return view;

        AutocompleteFilter mapPlaceFilter = new AutocompleteFilter.Builder()
                .setTypeFilter(1007)
                .build();

        // Both autocomplete adapters are bounded by the onboarding market bounds. The map box uses
        // a type filter, while the listings box is restricted by country.
        mMapPlacesAdapter = new HmPlaceAdapter(getActivity(),
                android.R.layout.simple_list_item_1, HmApplication.getInstance().getOnboardingManager().getMarketBounds(), mapPlaceFilter);

        // Listing search suggestions are limited to the US
        AutocompleteFilter listingsPlaceFilter = new AutocompleteFilter.Builder()
                .setCountry("US")
                .build();

        mListingsPlacesAdapter = new HmPlaceAdapter(getActivity(),
                android.R.layout.simple_list_item_1, HmApplication.getInstance().getOnboardingManager().getMarketBounds(), listingsPlaceFilter);

        locationMapEditText.setAdapter(mMapPlacesAdapter);
        locationListingsEditText.setAdapter(mListingsPlacesAdapter);

        Typeface type = Typeface.createFromAsset(HmApplication.getInstance().getAssets(), "fonts/lato-regular.ttf");
        locationListingsEditText.setTypeface(type);
        locationListingsEditText.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.hm_autocomplete_text_size));
        locationListingsEditText.setOnItemClickListener(this);

        locationMapEditText.setTypeface(type);
        locationMapEditText.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.hm_autocomplete_text_size));
        locationMapEditText.setOnTouchListener(mapTouchListener);
        locationMapEditText.setOnFocusChangeListener(UiHelper.getOnFocusChangeListener());
        locationMapEditText.setOnFocusChangeListener(UiHelper.getOnFocusChangeListener());
        locationMapEditText.setOnEditorActionListener(searchActionListener);
        locationMapEditText.setOnItemClickListener(this);

        locationListingsEditText.setOnFocusChangeListener(UiHelper.getOnFocusChangeListener());
        locationListingsEditText.setOnEditorActionListener(searchActionListener);

        if (getActivity() == null || getActivity().isDestroyed() || getActivity().isFinishing())
            return view;

        mSearchBarSlideInTop = AnimationUtils.loadAnimation(getActivity(), R.anim.hm_map_search_bar_slide_in);
        mSearchBarSlideOutTop = AnimationUtils.loadAnimation(getActivity(), R.anim.hm_map_search_bar_slide_out);

        currentLocationImageView = (ImageView) view.findViewById(R.id.hm_maps_location_image_view);
        currentLocationImageView.setOnClickListener(this);

        freeDrawImageView = (ImageView) view.findViewById(R.id.hm_maps_free_draw_image_view);
        freeDrawImageView.setOnClickListener(this);


        mapListingName = (HmTextView) view.findViewById(R.id.hm_listing_cell_name);
        mapListingLocation = (HmTextView) view.findViewById(R.id.hm_listing_cell_address);
        mapListingCellCounter = (TextView) view.findViewById(R.id.hm_listing_cell_image_counter);

        mapListingFavorite = (ImageButton) view.findViewById(R.id.hm_listing_cell_favorites);
        mapListingLikeHitArea = (FrameLayout) view.findViewById(R.id.hm_listing_cell_like_hit_area);
        mapListingStatus = (ImageView) view.findViewById(R.id.hm_listing_cell_approval);
        mapListingBedRange = (HmTextView) view.findViewById(R.id.hm_listing_cell_bed_range);
        mapListingRentRange = (HmTextView) view.findViewById(R.id.hm_listing_cell_rent_range);
        // The order matters here. A failed network check clears the processing state and stops
        // before anything changes. The likes cache is invalidated before the toggle. The favorite
        // callback gets the button before the listing is given the callback. The new state is
        // computed from the current one before the update call, and that same value is then
        // applied to the map marker.
        mapListingLikeHitArea.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (getBaseActivity() == null) {
                    return;
                }
                if (getBaseActivity().checkNetworkAndShowError()) {
                    HmLog.d(TAG, "mapListingLikeHitArea.setOnClickListener", "xasdf - clearProcessing");
                    clearProcessing();
                    return;
                }
                if (mListing == null) {
                    return;
                }

                // Invalidate the likes cache before toggling the favorite
                HmApplication.getInstance().getLikesManager().invalidateCache();

                onFavoriteUpdate.setLikeButton(mapListingFavorite);
                mListing.setOnFavoriteUpdated(onFavoriteUpdate);
                boolean favoriteState = !mListing.isFavorite();
                HmLog.d(TAG, "mapListingFavorite.setOnClickListener", "ttttt - setFavoriteUpdate - favoriteState: " + favoriteState);
                if (getActivity() == null || getActivity().isDestroyed() || getActivity().isFinishing()) {
                    return;
                }

                HmLog.d(TAG, "mapListingFavorite.setOnClickListener", "ttttt - calling setFavoriteUpdate ");
                mListing.setFavoriteUpdate(getActivity(), favoriteState);
                mLikesModified = true;

                // update the map markers to reflect the change
                HmLog.d(TAG, "mapListingFavorite.setOnClickListener", "ttttt - checking listingMarkerMap - listing: " + mListing.getId());
                // The listing id must be a numeric string, because Long.parseLong throws on
                // anything else, including null.
                Long listingId = Long.parseLong(mListing.getId());

                // Both maps are keyed by the numeric listing id. The marker's favorite flag is
                // updated first so that the icon regenerated from it reflects the new state. The
                // Google marker is only refreshed when it is currently on the map.
                if (listingMarkerMap.containsKey(listingId)) {
                    HmLog.d(TAG, "mapListingFavorite.setOnClickListener", "ttttt - has listing mapMarker");
                    HmMapMarker mapMarker = listingMarkerMap.get(listingId);
                    if (mapMarker != null) {
                        HmLog.d(TAG, "mapListingFavorite.setOnClickListener", "ttttt - setting mapMarker favorite : " + favoriteState);
                        mapMarker.setFavorite(favoriteState);
                        if (markerMap.containsKey(listingId)) {
                            HmLog.d(TAG, "mapListingFavorite.setOnClickListener", "ttttt - has Google marker");
                            Marker marker = markerMap.get(listingId);
                            if (marker != null) {
                                HmLog.d(TAG, "mapListingFavorite.setOnClickListener", "ttttt - setting marker bitmap");
                                marker.setIcon(mapMarker.getMarkerBitmap(HmApplication.getInstance().getApplicationContext()));
                            }
                        }
                    }
                }

            }
        });


        if (getActivity() == null || getActivity().isDestroyed() || getActivity().isFinishing())
            return view;

        WindowManager windowManager = (WindowManager) getActivity().getSystemService(Context.WINDOW_SERVICE);
        Display PageSize = windowManager.getDefaultDisplay();
        Point point = new Point();
        PageSize.getSize(point);

        // -------------------------------------------------------------------------------------------
        // Initialize visibility of the result views.
        // -------------------------------------------------------------------------------------------

        noListingsPanel = (RelativeLayout) view.findViewById(R.id.hm_no_listings_panel);
        // The no-results panel and the results text start hidden and empty. They are shown only
        // once a search result arrives.
        noListingsPanel.setVisibility(View.GONE);

        resultsTextView = (HmTextView) view.findViewById(R.id.hm_maps_results_display_text_view);
        resultsTextView.setText("");
        resultsTextView.setVisibility(View.INVISIBLE);

        phoneTextView = (HmTextView) view.findViewById(R.id.hm_listings_none_call_phone_text);
        chatTextView = (HmTextView) view.findViewById(R.id.hm_listings_none_send_message_text);

        phoneTextView.setOnClickListener(this);
        chatTextView.setOnClickListener(this);


        final View holdView = view;
        ViewTreeObserver vto = view.getViewTreeObserver();

        // Bottoms are 0 until the first layout pass, so they are read in a global-layout callback.
        // The listener removes itself first, so the values are captured only once. Both fields
        // start out equal.
        vto.addOnGlobalLayoutListener ( new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout()
            {
                holdView.getViewTreeObserver().removeOnGlobalLayoutListener(this);

                // This local variable shadows the field of the same name. It finds the same view
                // by id from the root.
                final FrameLayout mapListingsLayout = (FrameLayout) holdView.findViewById(R.id.hm_map_listings_layout);

                mapListingsLayoutBottom = mapListingsLayout.getBottom();
                mapListingsTabBottom = mapListingsLayoutBottom;
            }
        });


        listingListView.setAdapter(mAdapter);
        mapListingsListView.setAdapter(mapAdapter);

        listingListView.setOnScrollListener(new AbsListView.OnScrollListener() {

            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                HmLog.d(TAG, "onScrollStateChanged", "gxcall - scrollState: " + scrollState);
                // The adapter reads these fields to decide how to bind rows for the current scroll
                // state. The scroll mode is reset on every state change.
                mAdapter.mScrollState = scrollState;
                mAdapter.mScrollMode = 0;

                // Image downloads pause only while the list flings. Idle and touch-scroll states
                // both resume them, so a fling that ends in a drag restarts loading.
                if (scrollState == SCROLL_STATE_IDLE) {
                    getHttpManager().resume();
                } else if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_FLING) {
                    // pause downloads while the list is flinging
                    getHttpManager().pause();
                } else {
                    getHttpManager().resume();
                }
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {

                HmLog.d(TAG, "onCreateView", "zzzzz - onScroll -  entered");
                // onScroll fires many times per gesture with the same first row. Work happens only
                // when the first visible row changes. Because the held value starts at 0, the
                // initial callback at row 0 is ignored.
                if (mFirstVisibleItemHold == firstVisibleItem) {
                    return;
                }

                mFirstVisibleItemHold = firstVisibleItem;
                HmLog.d(TAG, "listingListView.setOnScrollListener.onScroll", "xbncx - mListingsResultComplete = " + mListingsResultComplete);
                // Paging runs only when the previous result has finished, at least one page is
                // loaded and the last page has not been reached. Otherwise repeated scroll
                // callbacks would request the same page again.
                if (!mListingsResultComplete) {
                    return;
                }

                final int loadedMapSize = mListingsMap.size();
                if (loadedMapSize <= 0) {
                    return;
                }

                //don't load something when we know we reached the end of a pages result
                if (mIsLastPage) {
                    return;
                }

                // Loads the next page when fewer than 10 rows lie below the last visible row. For
                // example, first 25, visible 6 and total 40 give lastItem 31, which leaves 9 rows,
                // so it loads. The page number is mListingsMap.size() + 1, so with pages 1 to 3
                // loaded it requests page 4. This assumes the loaded pages are numbered
                // contiguously from 1.
                final int lastItem = firstVisibleItem + visibleItemCount;
                if (totalItemCount > LISTINGS_PAGE_HALF_SIZE) {
                    if (totalItemCount - lastItem < 10) { // load the next page when close to the end of the list
                        HmLog.d(TAG, "onScroll", "zzzzz - onScroll - loading page: " + (mListingsMap.size() + 1));
                        setListMapView(0);
                        loadListingsFromApi(mListingsMap.size() + 1);
                    }
                }
            }
        });

        // Runs last, after both adapters and the scroll listener are attached, so results loaded
        // from here have views to bind to.
        initForApi();

        HmLog.d(TAG, "onCreateView", "zyxwv - HmListingFragment completed");

        return view;
    }

}

/*
 * Drives a listing search screen with two overlapping panels, a paginated list and a Google map,
 * switched by the list/map state kept in the state manager (0 list, 1 map). List pages are
 * requested through the listing manager with ListingSetListener, which hands each result to a
 * reused runnable on the UI thread; that runnable appends the rows plus a trailing "more"
 * indicator, and scrolling near the end asks for the next page. Map markers take the same
 * listener-to-runnable path into setMarkers, and a camera idle reloads them when the zoom changes
 * or the center moves more than 500 m. Tapping a marker loads one listing into a sliding image
 * tray, free-draw mode turns a finger path into a polygon that filters the markers, and place
 * autocomplete picks the bounds for the active panel. onCreate must build the runnables and
 * adapters before onCreateView wires views to them, onStart builds the Google API clients that
 * onStop tears down, and onResume starts the first loads.
 */
package com.ixvero.android.ui.listings;
import android.Manifest;
import android.animation.ObjectAnimator;
import android.app.Activity;
import android.app.FragmentTransaction;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Point;
import android.graphics.Typeface;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v13.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.ViewCompat;
import android.support.v4.view.ViewPager;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.TypedValue;
import android.view.Display;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.AbsListView.OnScrollListener;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import com.appsee.Appsee;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.drawable.GlideDrawable;
import com.bumptech.glide.request.animation.GlideAnimation;
import com.bumptech.glide.request.target.ViewTarget;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.places.AutocompleteFilter;
import com.google.android.gms.location.places.Place;
import com.google.android.gms.location.places.PlaceBuffer;
import com.google.android.gms.location.places.Places;
import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.Projection;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polygon;
import com.google.android.gms.maps.model.PolygonOptions;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;
import com.google.android.gms.maps.model.VisibleRegion;
import com.google.maps.android.PolyUtil;
import com.google.maps.android.SphericalUtil;
import com.ixvero.android.HmApplication;
import com.ixvero.android.R;
import com.ixvero.android.events.GenericEvent;
import com.ixvero.android.lib.error.HmException;
import com.ixvero.android.lib.error.HmLog;
import com.ixvero.android.lib.preloader.LoaderType;
import com.ixvero.android.lib.preloader.LoaderView;
import com.ixvero.android.lib.tracker.HmAppSee;
import com.ixvero.android.lib.tracker.HmTrackAs;
import com.ixvero.android.managers.HmDuration;
import com.ixvero.android.managers.core.HmBoundingBox;
import com.ixvero.android.managers.core.HmLatLngBounds;
import com.ixvero.android.managers.core.HmMarket;
import com.ixvero.android.managers.http.HmHttpManager;
import com.ixvero.android.managers.listing.HmListing;
import com.ixvero.android.managers.listing.HmListingSet;
import com.ixvero.android.managers.listing.HmMapMarker;
import com.ixvero.android.managers.listing.HmMapMarkerSet;
import com.ixvero.android.managers.listing.HmSearchCriteria;
import com.ixvero.android.managers.listing.HmSingleListingSet;
import com.ixvero.android.managers.location.HmLocationManager;
import com.ixvero.android.managers.state.HmStateManager;
import com.ixvero.android.managers.tours.HmTour;
import com.ixvero.android.managers.tours.HmTourSet;
import com.ixvero.android.managers.utils.Helper;
import com.ixvero.android.managers.utils.HmImage;
import com.ixvero.android.ui.HmBaseActivity;
import com.ixvero.android.ui.HmBaseFragment;
import com.ixvero.android.ui.common.hzimageview.HmHeroImageAdapter;
import com.ixvero.android.ui.controls.HmTextView;
import com.ixvero.android.ui.controls.tooltip.Tooltip;
import com.ixvero.android.ui.dashboard.HmDashBoardActivity;
import com.ixvero.android.ui.util.TouchableMapFragment;
import com.ixvero.android.ui.util.UiHelper;
import com.ixvero.android.ui.util.dialog.HmAlertDialog;
import com.ixvero.android.ui.util.dialog.HmStandardAlertDialog;
import com.ixvero.android.ui.util.pull_to_refresh.bounce.BounceListener;
import com.ixvero.android.ui.util.pull_to_refresh.bounce.BounceScroller;
import com.ixvero.android.ui.widgets.HmCustomImageViewWithPlaceholder;
import com.ixvero.android.ui.widgets.HmDetectScrollRelativeLayout;
import com.ixvero.android.ui.widgets.HmImageViewWithPlaceholder;
import com.ixvero.android.ui.widgets.HmLargeImageViewWithPlaceholder;
import com.ixvero.android.ui.widgets.HmViewPager;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * Fragment that shows search results both as a scrolling list and on a Google map, with a
 * place-autocomplete search box for each view and a swipeable image card for the selected map
 * listing. It receives its own map camera, marker and tap callbacks.
 * Map-based listing search screen. Camera, marker, tap and touch callbacks all work through mMap,
 * so they assume onMapReady has already stored a non-null map.
 */
public class HmListingFragment extends HmBaseFragment implements TouchableMapFragment.TappedListener,
	View.OnClickListener, AdapterView.OnItemClickListener,
	GoogleMap.OnCameraMoveStartedListener, GoogleMap.OnCameraIdleListener, GoogleMap.OnCameraMoveListener,
	GoogleMap.OnCameraMoveCanceledListener, GoogleMap.OnMarkerClickListener, OnMapReadyCallback, LocationListener
{
	/**
	 * Request code for a listing opened from the list. OnSearchListingClickListener passes the
	 * literal 401, and launchPropertyActivity hands it to the activity's startActivityForResult.
	 */
	public static final int REQUEST_PROPERTY_VIEW_LIST = 401;
	/**
	 * Request code for a listing opened from the map tray's image pager.
	 * LoadListingSuccessRunnable passes the literal 402.
	 */
	public static final int REQUEST_PROPERTY_VIEW_MAP = 402;

    /**
     * Category string recorded with every favorite tracking event, both from list rows (label
     * LIST) and from the map tray (label MAP).
     */
    private static String CATEGORY = "SEARCH";

    /**
     * Not kept as a private snapshot. It is re-read from the listing manager's current criteria
     * before each list or map request and in onResume, and searchByLocation and
     * clearSearchLocation write it back to the manager.
     */
    private HmSearchCriteria mSearchCriteria;

    /**
     * While true, the next onCameraIdle takes the whole visible area as the map region and loads
     * markers without the zoom or distance checks, and loadMapListingsFromApi shows no loading
     * message. Set by reloadMarketBounds, initForApi and a market pick; cleared once a marker
     * response or a failure has been handled.
     */
    private boolean mFirstMapLoad;

    /**
     * Each command value is also the request code handed to requestPermissions.
     * onRequestPermissionsResult can therefore re-run the same command through
     * dispatchPostPermissionCheck once access is granted.
     */
    private final int COMMAND_REQUEST_LOCATION_UPDATE = 101;

    /**
     * Multi purpose commands for launching stuff
     */
    public static final int COMMAND_GET_LAST_KNOWN_LOCATION = 102;
    /**
     * dispatchPostPermissionCheck switches on the literal values 101 to 106, so these constants
     * and those case labels must stay equal.
     */
    public static final int COMMAND_SET_LOCATION_ENABLED = 103;
    public static final int COMMAND_SET_LOCATION_DISABLED = 104;
    public static final int COMMAND_SET_COMMAND_BUTTON = 105;
    public static final int COMMAND_UPDATE_LOCATION = 106;


    /**
     * Keys for saving this fragment state to a bundle
     */
    private static final String KEY_IS_CLUSTER = "IsCluster";
    /**
     * onSaveInstanceState and onActivityCreated use the literal strings "IsCluster" and
     * "ListingId", which equal these keys. newInstance stores the criteria under
     * KEY_SEARCH_CRITERIA.
     */
    private static final String KEY_LISTING_ID = "ListingId";
    private static final String KEY_SEARCH_CRITERIA = "SearchCriteria";
	/**
	 * Camera state recorded at the last handled camera idle. onCameraIdle compares it with the new
	 * state to decide whether the user zoomed or panned far enough to reload markers. A null zoom
	 * counts as a zoom change.
	 */
	private LatLng mLastCameraCenter = null;
	private Float mLastCameraZoom = null;

    /* variables for listing vars */

	protected static final int LISTINGS_PAGE_HALF_SIZE = (int)Math.floor(10.0);
	/**
	 * Equals the literal 20 passed as the page size to getListings and getTourListings. The half
	 * size above is the row count the list must exceed before onScroll starts paging.
	 */
	public static final int LISTINGS_PAGE_SIZE = 20;

	/**
	 * Gate for list requests: while it is true, loadListingsFromApi does nothing. It is set when a
	 * request starts and cleared by LoadListingsSuccessRunnable, ListingSetListener.onNotModified
	 * and initForApi, and released at once when the page was already requested.
	 */
	private boolean mLoadingListings = false;
	/**
	 * Same gate for map marker requests. It is cleared by LoadMapSuccessRunnable,
	 * LoadMapFailureRunnable and MapMarkerSetListener.onNotModified.
	 */
	private boolean mMapLoadingListings = false;
	private boolean mMapReady = false;

	/**
	 * Tracks whether the map tray is slid up. slideListings animates only when the requested state
	 * differs from it, so repeated calls with the same value do nothing.
	 */
	private boolean mListingsShowing;

	/**
	 * onScroll returns early while the first visible row is unchanged. Starting at -1 lets the
	 * first scroll callback through.
	 */
	private int mFirstVisibleItemHold = -1;

    /**
     * The "displaying N" label built by the last setMarkers call. The map clear button puts it
     * back into the results label.
     */
    private String mCurrentResults = "";
	private GoogleMap mMap = null;

    /**
     * The page result most recently received or taken from the page cache in loadListingsFromApi.
     */
    private HmListingSet mSearchListings = null;
    /**
     * Markers from the last map response. loadInitialMapListingsFromApi sets it to null, and
     * LoadMapSuccessRunnable only fills it while it is null, so only that reset lets a new
     * response replace the markers.
     */
    private HmMapMarkerSet mMapMarkerSet = null;

	/**
	 * setMarkers clears and rebuilds these three maps together. The first maps a Google marker to
	 * its model for taps, the second maps a listing id to its Google marker for icon changes, and
	 * the third maps a listing id to its model.
	 */
	private HashMap<Marker, HmMapMarker> gMarkerMap = new HashMap<Marker, HmMapMarker>();
	private HashMap<Long, Marker> markerMap = new HashMap<Long, Marker>();
	private HashMap<Long, HmMapMarker> listingMarkerMap = new HashMap<Long, HmMapMarker>();

	/**
	 * The current selection. displayMapListingItem clears lastCluster and displayMapClusterItem
	 * clears lastMarker, so those calls leave at most one of the two set.
	 */
	private HmMapMarker lastMarker = null;
	private HmMapMarker lastCluster = null;

	/**
	 * Outer ring of the free-draw overlay polygon. Touch down resets it to the map region's
	 * rectangle, and expandPanningFrame widens it when the camera comes to rest in draw mode.
	 */
	private List<LatLng> mMapPolygonFrame = new ArrayList<LatLng>();
	/**
	 * Three regions that reloadMarketBounds starts from the same market box. mMainBoundingLatLng
	 * is the region sent with list requests; mBoundingLatLng is the region sent with map marker
	 * requests and used for the initial camera.
	 */
	private HmLatLngBounds mMarketBoundingLatLng;
	private HmLatLngBounds mMainBoundingLatLng;
	private HmLatLngBounds mBoundingLatLng;


    /**
     * The free-draw path in map coordinates. It becomes the hole cut into the overlay polygon and
     * the filter that setMarkers applies to markers.
     */
    private List<LatLng> mPolygonPoints = new ArrayList<LatLng>();
	private Polygon mPolygon;

	/**
	 * Id of the marker or cluster last selected, restored from saved state in onActivityCreated
	 * only when no id is set yet.
	 */
	private Long mCurrentListingId = null;

	/**
	 * When true, the next camera idle only records the camera position and clears the flag,
	 * without reloading markers.
	 */
	private boolean mCenteringSelectedMarker;

	private HmListing mListing;

	/**
	 * Kept so updateMapListing can remove the previous listener before adding a new one; otherwise
	 * each loaded listing would add one more counter listener to the pager.
	 */
	private ViewPager.OnPageChangeListener mMapPageListener;

    /**
     * Listings for list section
     */
    private List<HmListing> mListings = new ArrayList<HmListing>();

    /**
     * Page number to page result. Its size doubles as the count of loaded pages, so onScroll asks
     * for page size + 1. mIndicatorMap holds each page's trailing "more" row, and
     * requestedSections holds pages already asked for, which loadListingsFromApi does not request
     * again. clearCache empties all three.
     */
    protected Map<Integer, HmListingSet> mListingsMap = new HashMap<Integer, HmListingSet>();
    protected Map<Integer, HmListing> mIndicatorMap = new HashMap<Integer, HmListing>();
    protected Set<Integer> requestedSections = new HashSet<Integer>();

	/**
	 * Passed to cancelRequests before each new page request is sent.
	 */
	private Object fetchListingsKey = new Object();
	/**
	 * Sort order passed with each page request. A change made through setCurrentSort applies from
	 * the next request on.
	 */
	private HmSortEnum currentSort = HmSortEnum.HM_SORT_NONE_ENUM;

	/**
	 * Market box loaded by reloadMarketBounds. The clear buttons, the editor search and the place
	 * lookup call getHmBoundingLatLng on it directly, so they need it to be loaded.
	 */
	private HmBoundingBox marketBounds = null;

	private HmStateManager mStateManager;

	public boolean mReturningToActivity = false;
	private int mDeferredTab = 0;

	/**
	 * onResume sets these flags when the inherited mNetworkAvailable or mPlayServicesAvailable
	 * flag is false; a later resume reads them to decide which initialize calls to make.
	 */
	public boolean mHadNetworkFailure = false;
	public boolean mHadPlayServicesFailure = false;

	/**
	 * Pager adapter holding the images of the listing shown in the map tray. clearMapAdapter
	 * replaces it with an empty one.
	 */
	private HmMapListingImagesAdapter mapAdapter;
	/**
	 * List adapter over mListings. Pages are appended to it by LoadListingsSuccessRunnable and
	 * removed by clearCache.
	 */
	private HmSearchListingsAdapter mAdapter;

	/**
	 * Width divided by height of the map area. getLocationByPlaceId recomputes it from the main
	 * layout just before using it to widen a made-up viewport.
	 */
	private float mMapAspectRatio;

	/**
	 * Set by displayMapListingItem before it animates the camera to a tapped marker. The idle that
	 * follows then only records the camera and does not reload markers or clear the selection.
	 */
	private boolean mSetMarkerIgnore;
	/**
	 * When true, the next camera idle only records the camera position and clears the flag.
	 */
	private boolean mScrollAndMoveCamera;
	/**
	 * Request code of the last permission result, reused by the retry button of the location
	 * explanation dialog.
	 */
	private int mRequestCode;
	/**
	 * Taken from the page result's pagination. While true, onScroll asks for no more pages and no
	 * "more" indicator row is added. loadInitialListingsFromApi resets it.
	 */
	private boolean mIsLastPage;
	/**
	 * False until the first list response is handled. Until then page requests go through
	 * getTourListings with the user id; afterwards they go through getListings with the current
	 * appointment set. Reset for each new search.
	 */
	private boolean mListingToursInitialized;
	/**
	 * While false, a page 1 request clears any progress, posts ListingsLoadComplete and shows the
	 * loading message. It is set after a successful load, and clearCache resets it, so each new
	 * search shows the loader again.
	 */
	private boolean mPreloaderShown;
	/**
	 * Set when a free-draw stroke ends and cleared by the next camera idle.
	 */
	private boolean mResetFreeDrawBounds;
	/**
	 * Toggled by the free-draw button. The map touch listener records a path only while it is
	 * true, and camera idles then widen the frame and redraw the polygon.
	 */
	private boolean inDrawMode;

	/**
	 * Both listeners hold the fragment through weak references, so the list adapter that keeps
	 * them does not keep the fragment reachable.
	 */
	private OnSearchListingClickListener onSearchListingClickListener = new OnSearchListingClickListener(this);
	private OnSearchFavoriteListingClickListener onSearchFavoriteListingClickListener = new OnSearchFavoriteListingClickListener(this);

	/**
	 * Called when hm listing fragment is requested to launch a property by tap in either list or
	 * map views.
	 */

    private static class OnSearchListingClickListener implements OnListingClickListener {
        /**
         * A weak reference lets the fragment be collected while list rows still hold this
         * listener.
         */
        final WeakReference<HmListingFragment> wFragment;

        OnSearchListingClickListener(HmListingFragment fragment) {
            wFragment = new WeakReference <> (fragment);
        }

        @Override
        public void onListingClick(View view, HmListing listing) {
            HmListingFragment fragment;

            if ((fragment = wFragment.get()) != null) {
                // Without a base activity the listing is still opened; progress is started only
                // when there is an activity to show it on.
                if ((fragment.getBaseActivity() == null) || !fragment.getBaseActivity().checkNetworkAndShowError()) { // network error will be displayed
                    if (fragment.getBaseActivity() != null) {
                        fragment.getBaseActivity().startProcessing();
                    }
                    // 401: listing opened from the list
                    fragment.launchPropertyActivity(listing, 401);
                }
            }
        }
    }

	/**
	 * Built during field setup, before mapListingFavorite is assigned. The like handler calls
	 * setLikeButton with the real button before each toggle.
	 */
	OnFavoriteUpdate onFavoriteUpdate = new OnFavoriteUpdate(this.mapListingFavorite);

	/**
	 * False until the first marker response is drawn, and reset by initForApi.
	 */
	private boolean mMapInitialLoadComplete;
	/**
	 * Set once a marker request has finished in any way: success, not modified or failure.
	 */
	private boolean mMapMarkersLoaded;

	private boolean mInitialLoadComplete;
	/**
	 * Pull-to-refresh header states. SHOW starts the spinner, OVER posts a "PullToRefresh" event
	 * on the default EventBus, and FIT_EXTRAS resets the scroller only when a listings response
	 * has been handled since the last fit.
	 */
	private BounceListener mBounceListener = new BounceListener() {
		@Override
		public void onState(boolean header, BounceScroller.State state) {
			if (header) {
				if (state == BounceScroller.State.STATE_SHOW) {
					HmLog.d(TAG, "BounceScroller.onState", "xbncx - STATE_SHOW - animating");
					mPullLoaderView.startAnimation();
				} else if (state == BounceScroller.State.STATE_OVER) {
					HmLog.d(TAG, "BounceScroller.onState", "xbncx - STATE_OVER - issuing pull to refresh");
					EventBus.getDefault().post(new GenericEvent("PullToRefresh"));
				} else if (state == BounceScroller.State.STATE_FIT_EXTRAS) {
					HmLog.d(TAG, "BounceScroller.onState", "xbncx - STATE_FIT_EXTRAS - maybe reset state");

					// The flag is cleared after this check whatever its value. onScroll therefore
					// also skips paging until the next listings response sets it again.
					if (mListingsResultComplete) {
						HmLog.d(TAG, "BounceScroller.onState", "xbncx - STATE_FIT_EXTRAS");
						mScroller.resetState();
					}

					HmLog.d(TAG, "BounceScroller.onState", "xbncx - mListingsResultComplete = " + mListingsResultComplete);
					mListingsResultComplete = false;
				}
			}
		}

		@Override
		public void onOffset(boolean header, int offset) {

		}
	};

	/**
	 * Spinner inside the pull-to-refresh header that setHeaderView installs.
	 */
	private LoaderView mPullLoaderView;
	/**
	 * Bounce scroller wrapping the list. ScrollTopRunnable lets it react to pulls only while the
	 * list is at its top.
	 */
	private BounceScroller mScroller;

	/**
	 * Builds every runnable, listener and the list adapter before onCreateView, which wires views
	 * to them, so this order must be kept.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
	    super.onCreate(savedInstanceState);

		HmLog.d(TAG, "onCreate", "zyxwv - HmListingFragment entered");

		// Shared state manager that keeps the list/map state (0 list, 1 map) read across this
		// fragment.
		mStateManager = HmApplication.getInstance().getStateManager();

		loadListingsSuccessRunnable = new LoadListingsSuccessRunnable();
		loadListingsFailureRunnable = new LoadListingsFailureRunnable();

		loadMapSuccessRunnable = new LoadMapSuccessRunnable();
		loadMapFailureRunnable = new LoadMapFailureRunnable();

		loadListingSuccessRunnable = new LoadListingSuccessRunnable();
		loadListingFailureRunnable = new LoadListingFailureRunnable();

		searchActionListener = new SearchActionListener(this);
		locationTextWatch = new LocationTextWatch(this);
		mapTextWatch = new MapTextWatch(this);
		mapTouchListener = new MapTouchListener(this);

		imm = (InputMethodManager)(HmApplication.getInstance().getSystemService(Context.INPUT_METHOD_SERVICE));

		// Padding in pixels for the newLatLngBounds camera moves: 30 times the density value from
		// UiHelper, so a density of 3 gives 90.
		mPadding = 30 * UiHelper.getDensity();

		// The adapter works on the mListings list passed in, so its clear and addAll calls change
		// that list.
		mAdapter = new HmSearchListingsAdapter(this, mListings, onSearchListingClickListener, onSearchFavoriteListingClickListener);

		// With no live activity, mapAdapter stays null and the market bounds stay unloaded until
		// reloadMarketBounds is called again.
		if ((getActivity() != null) && (!getActivity().isDestroyed()) && (!getActivity().isFinishing())) {
			mapAdapter = new HmMapListingImagesAdapter(getActivity(), new ArrayList<>());

			reloadMarketBounds();

			HmLog.d(TAG, "onCreate", "zyxwv - HmListingFragment completed");
		}
	}

	/**
	 * Also used as the request tag for single-listing loads, and onPause and onStop cancel
	 * requests carrying this tag.
	 */
	private static String TAG = HmListingFragment.class.getSimpleName();

	/**
	 * Each runnable is one reused instance: a listener stores the latest response in it with a
	 * setter and then posts it to the UI thread, so it runs with whatever data was set last.
	 */
	private LoadListingsSuccessRunnable loadListingsSuccessRunnable;
	private LoadListingsFailureRunnable loadListingsFailureRunnable;

	private LoadMapSuccessRunnable loadMapSuccessRunnable;
	private LoadMapFailureRunnable loadMapFailureRunnable;

	private LoadListingSuccessRunnable loadListingSuccessRunnable;
	private LoadListingFailureRunnable loadListingFailureRunnable;

	/**
	 * Posted on the UI thread by MapMarkerSetListener.onFailure. It marks the marker load finished
	 * so later loads are allowed, ends the first-load phase, and shows an error dialog.
	 */
	public class LoadMapFailureRunnable implements Runnable {
		@Override
		public void run() {
			mMapLoadingListings = false;
			mFirstMapLoad = false;
			mMapMarkersLoaded = true;

			HmLog.d(TAG, "loadListingsFromApi", "xasdf - onFailure clearProcessing ");
			getBaseActivity().clearProcessing();
			getBaseActivity().showAlertDialog(HmApplication.getInstance().getString(R.string.hm_search_listings),
					HmApplication.getInstance().getString(R.string.hm_problem_loading_your_listings),
					HmApplication.getInstance().getString(R.string.hm_ok));
		}
	}

	/**
	 * Shows the list search box's clear icon only while its trimmed text is non-empty. The weak
	 * reference and isAdded check make it a no-op after the fragment is gone.
	 */
	private static class LocationTextWatch implements TextWatcher {

		WeakReference<HmListingFragment> wFragment;

		LocationTextWatch(HmListingFragment fragment) {
			wFragment = new WeakReference<HmListingFragment>(fragment);
		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count, int after) {
		}

		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {
			HmListingFragment fragment = wFragment.get();
			if ((fragment == null) || (!fragment.isAdded()))
				return;

			// GONE lets the text box take the icon's space when the icon is hidden.
			fragment.listingsLocationClear.setVisibility((fragment.locationListingsEditText.getText().toString().trim().length() != 0) ? View.VISIBLE : View.GONE);
		}

		@Override
		public void afterTextChanged(Editable s) {
		}
	}

	/**
	 * Map search box counterpart. It also blanks the results label while the user types.
	 */
	private static class MapTextWatch implements TextWatcher {

		WeakReference<HmListingFragment> wFragment;

		MapTextWatch(HmListingFragment fragment) {
			wFragment = new WeakReference<HmListingFragment>(fragment);
		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count, int after) {
		}

		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {
			HmListingFragment fragment = wFragment.get();
			if ((fragment == null) || (!fragment.isAdded()))
				return;

			// INVISIBLE keeps the icon's space so the map search bar layout does not shift.
			fragment.mapLocationClear.setVisibility((fragment.locationMapEditText.getText().toString().trim().length() != 0) ? View.VISIBLE : View.INVISIBLE);
			fragment.resultsTextView.setVisibility(View.INVISIBLE);
			fragment.resultsTextView.setText("");
		}

		@Override
		public void afterTextChanged(Editable s) {
		}
	}

	private LocationTextWatch locationTextWatch;
	private MapTextWatch mapTextWatch;
	private MapTouchListener mapTouchListener;
	private SearchActionListener searchActionListener;

	/**
	 * Posts a "Touched" event when the first finger goes down on the map search box.
	 */
	private static class MapTouchListener implements View.OnTouchListener {

		WeakReference<HmListingFragment> wFragment;

		MapTouchListener(HmListingFragment fragment) {
			wFragment = new WeakReference<HmListingFragment>(fragment);
		}

		@Override
		public boolean onTouch(View v, MotionEvent event) {
			HmListingFragment fragment = wFragment.get();
			if ((fragment == null) || (!fragment.isAdded()))
				return(true);

			switch (event.getAction())
			{
				case MotionEvent.ACTION_DOWN:              // Down only first pointer
					fragment.postTouchedEvent();
				break;
			}

			// Returning false leaves the event to the text box for normal focus and cursor
			// handling; once the fragment is gone the touch is consumed instead.
			return(false);
        }
    };

	public InputMethodManager imm;
	private int mPadding;

	/**
	 * Only the next page request uses the new order; rows already loaded are not re-sorted here.
	 */
	public void setCurrentSort(HmSortEnum sort) {
		currentSort = sort;
	}

	private LocationRequest mLocationRequest;

	private Polyline mInitPolyline;

	/**
	 * The criteria are stored in the arguments under KEY_SEARCH_CRITERIA, while loads here read
	 * the criteria from the listing manager.
	 */
	public static HmListingFragment newInstance(HmSearchCriteria searchCriteria) {
		HmListingFragment fragment = new HmListingFragment();

		Bundle args = new Bundle();

		args.putSerializable(KEY_SEARCH_CRITERIA, searchCriteria);

		fragment.setArguments(args);

		return(fragment);
	}

	/**
	 * Polls every 40 ms while the fragment is added, letting the bounce scroller take pull
	 * gestures only while the list is at its top. Each run posts a fresh instance and stores it so
	 * onPause can remove the pending one.
	 */
	private static class ScrollTopRunnable implements Runnable {
		private final WeakReference<HmListingFragment> wFragment;

		public ScrollTopRunnable(HmListingFragment fragment) {
			this.wFragment = new WeakReference<HmListingFragment>(fragment);
		}

		@Override
		public void run() {
			HmListingFragment fragment = wFragment.get();

			if (fragment == null)
				return;
			if (!fragment.isAdded())
				return;

			// True for an empty list or when the first visible child's top is 0.
			boolean listTop = fragment.listIsAtTop(fragment.listingListView);
			fragment.mScroller.setEnableEvents(listTop);
			// The new instance replaces the field so the removeCallbacks call in onPause targets
			// the run that is actually pending.
			fragment.mScrollTopRunnable = new ScrollTopRunnable(fragment);
			fragment.mScrollHandler.postDelayed(fragment.mScrollTopRunnable, 40);
		}

	}

	/**
	 * A Handler created with no looper argument binds to the looper of the thread that constructs
	 * the fragment.
	 */
	private static class ScrollTopHandler extends Handler {
	}

	private ScrollTopRunnable mScrollTopRunnable;
	private final ScrollTopHandler mScrollHandler = new ScrollTopHandler();


	/**
	 * Connection callbacks for the location client; neither callback acts on the fragment.
	 */
	public static class LocationConnectionCallbacks implements GoogleApiClient.ConnectionCallbacks {

		final WeakReference<HmListingFragment> wFragment;

		LocationConnectionCallbacks(HmListingFragment fragment) {
			wFragment = new WeakReference<HmListingFragment>(fragment);
		}

		@Override
		public void onConnected(Bundle bundle) {
			HmListingFragment fragment = wFragment.get();
		}

		@Override
		public void onConnectionSuspended(int i) {

		}
	}

	LocationConnectionCallbacks locationConnectionCallbacks = new LocationConnectionCallbacks(this);

	GoogleApiConnectionCallbacks mGoogleApiConnectionCallbacks = new GoogleApiConnectionCallbacks(this);

	GoogleApiFailedListener mGoogleApiFailedListener = new GoogleApiFailedListener(this);

	/**
	 * Returns false so the tray's image pager still handles swipes itself.
	 */
	View.OnTouchListener mapListingsListViewTouchListener = new View.OnTouchListener() {
		@Override
		public boolean onTouch(View v, MotionEvent event) {
			return false;
		}
	};

	/**
	 * The first client serves place autocomplete and place detail lookups; the second serves fused
	 * location. Both are built in onStart and disconnected and set to null in onStop.
	 */
	private GoogleApiClient mGoogleApiClient;
	private GoogleApiClient mGoogleLocationApiClient;

	/**
	 * Flags set by onRequestPermissionsResult or a failed location lookup. initialize turns them
	 * into dialogs.
	 */
	private boolean mShowDisableLocationCantComplete = false;
	private boolean mShowLocationExplanation = false;
	private boolean mShowLocationDenial = false;
	private boolean mLocationErrorOnResume;

	private FrameLayout mapListingsLayout;
	private int mapListingsLayoutBottom;
	private ImageView mapLocationClear;
	private ImageView listingsLocationClear;
	private HmMapRelativeLayout listingMapView;
	private RelativeLayout searchLayout;
	private FrameLayout mMainLayout;
	private View mMapContainer;

	private AutoCompleteTextView locationMapEditText;
	private AutoCompleteTextView locationListingsEditText;
	private ImageView currentLocationImageView;
	private ImageView freeDrawImageView;
	private HmTextView resultsTextView;

	private TouchableMapFragment mapFragment;

	private HmPlaceAdapter mMapPlacesAdapter;
	private HmPlaceAdapter mListingsPlacesAdapter;

	/**
	 * The y position the tray slides between: slideListings moves it from here up by the tray
	 * height and back. It stays 0 until the first layout pass records it.
	 */
	private int mapListingsTabBottom;

	private Location mLocation;
	private ListView listingListView;
	private LinearLayout listingsView;
	private HmTextView chatTextView;
	private HmTextView phoneTextView;
	/**
	 * Location state last asked for. A null value comes from commands issued without an on/off
	 * request, such as 102.
	 */
	private Boolean mLocationEnabled;
	/**
	 * Set when a listings response, success or failure, has been handled; cleared when a page
	 * request is sent. onScroll pages only while it is true.
	 */
	private boolean mListingsResultComplete;

	private String currentMarketName;

	private ImageButton mapListingFavorite;
	private HmLargeImageViewWithPlaceholder mapListingApiLoadPlaceHolder;
	private HmViewPager mapListingsListView;
	private FrameLayout mapListingLikeHitArea;
	private HmTextView mapListingName;

	private HmTextView mapListingLocation;
	private HmTextView mapListingRentRange;
	private HmTextView mapListingBedRange;

	private ImageView mapListingStatus;

	private TextView mapListingCellCounter;

	private Animation mSearchBarSlideOutTop;
	private Animation mSearchBarSlideInTop;
	private RelativeLayout noListingsPanel;

	/**
	 * Set by moveInitialZoom so onMapReady does not move the camera again; initForApi resets it.
	 */
	private boolean mMoveInitialZoomStarted;
	/**
	 * Set when a favorite is toggled from the list or the map tray; onStop then invalidates the
	 * likes cache.
	 */
	private boolean mLikesModified;

	public HmListingFragment() {
	}

    /**
     * Inflates the list layout, adds the map panel on top of it, attaches a TouchableMapFragment
     * and asks for the map asynchronously, then wires the search boxes, tray controls, list
     * adapters and the paging scroll listener. It ends with initForApi, which shows the
     * no-listings panel until the first page arrives. It returns early without a live activity,
     * leaving later controls unwired.
     */
    @Override
    @Nullable
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        HmLog.d(TAG, "onCreateView", "zyxwv - HmListingFragment entered");
        View view = inflater.inflate(R.layout.fragment_search_listing, container, false);
        HmLog.d(TAG, "onCreateView", "zyxwv - HmListingFragment inflated");

        listingListView = (ListView) view.findViewById(R.id.listing_list_view);
        // Every touch on the list posts "Touched" on finger down and returns false so the list
        // still scrolls.
        listingListView.setVisibility(View.VISIBLE);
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

        // The map panel is inflated on its own and added to the same frame as the list, so both
        // panels overlap and setListMapView switches between them by visibility.
        listingMapView = (HmMapRelativeLayout) inflater.inflate(R.layout.include_search_listing_map, container, false);

        mMainLayout.addView(listingMapView);

        listingsView = (LinearLayout) view.findViewById(R.id.hm_listings_panel);

        mapListingCellCounter = (TextView) view.findViewById(R.id.hm_listing_cell_image_counter);
        mapListingApiLoadPlaceHolder = (HmLargeImageViewWithPlaceholder) view.findViewById(R.id.hm_map_listing_api_image_view);

        mScroller = (BounceScroller) view.findViewById(R.id.hm_listing_bounce);
        mScroller.setListener(mBounceListener).enableHeader(true);
        mScroller.setEnableEvents(true);

        // Must run after mScroller is assigned, because it installs the pull-to-refresh header
        // into it.
        setHeaderView();

        FragmentTransaction fragmentTransaction = getFragmentManager().beginTransaction();

        HmLog.d(TAG, "OnCreateView", "yyyyy - Testing touchable fragment");
        // The map fragment is created and added whenever the view is created, since onDestroyView
        // removes it and clears the field. commit() is asynchronous, but getMapAsync below only registers a
        // callback, so it does not need the fragment to be attached yet.
        if (mapFragment == null) {
            HmLog.d(TAG, "OnCreateView", "yyyyy - Creating touchable fragment");
            mapFragment = new TouchableMapFragment();
            fragmentTransaction.add(R.id.hm_touchable_map_container, mapFragment);

            fragmentTransaction.commit();
            HmLog.d(TAG, "OnCreateView", "yyyyy - Committed touchable fragment");
        }

        mMapContainer = (View) view.findViewById(R.id.hm_touchable_map_container);

        // The map panel starts hidden until setListMapView(1) shows it.
        listingMapView.setVisibility(View.INVISIBLE);

        mapListingsListView = (HmViewPager) view.findViewById(R.id.hm_map_listings_listview);

        // Updates the image counter as the tray pager turns; with 5 images, page position 2 shows
        // "3/5", and a listing with no image list shows "0/0".
        mapListingsListView.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            @Override
            public void onPageSelected(int position) {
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
        // The tray stays hidden until slideListings first makes it visible to animate a loaded
        // listing up.
        mapListingsLayout.setVisibility(View.INVISIBLE);


        // The map tray reuses the list cell layout, whose tour badge is kept hidden here.
        view.findViewById(R.id.hm_listing_cell_tour_booked).setVisibility(View.INVISIBLE);


        // A downward swipe over the scroll frame re-applies the last selection. For a single
        // marker it passes false, which deselects it, recenters the camera on it and slides the
        // tray down.
        final HmDetectScrollRelativeLayout mVerticalScrollDetector = (HmDetectScrollRelativeLayout) view.findViewById(R.id.hm_vertical_scroll_frame);
        mVerticalScrollDetector.setMotionEventListener(new HmDetectScrollRelativeLayout.ScrollEventListener() {
            @Override
            public void onScrolled(boolean down) {
                HmLog.d(TAG, "onCreateView", "onScrolled - " + (down ? "down" : "up"));
                if (down) {
                    if (lastCluster != null) {
                        displayMapClusterItem(lastCluster);
                    }
                    // The marker must still be on the map, so the id is looked up in markerMap,
                    // which setMarkers rebuilds.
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
        listingsLocationClear.setVisibility(View.GONE);


        mSearchMapImageView.setOnClickListener(this);
        mSearchListingsImageView.setOnClickListener(this);
        mapLocationClear.setOnClickListener(this);
        listingsLocationClear.setOnClickListener(this);

        // Map taps reach onTapped, draw-mode touches reach the getOnMapTouchEvent listener, and
        // getMapAsync delivers the map to onMapReady.
        mapFragment.setTappedListener(this);

        listingMapView.setMotionEventListener(getOnMapTouchEvent());
        mapFragment.getMapAsync(this);


        locationMapEditText = (AutoCompleteTextView) view.findViewById(R.id.map_location_edittext);
        locationListingsEditText = (AutoCompleteTextView) view.findViewById(R.id.hm_listings_location_edittext);
        // Marks both search boxes as not sensitive for the Appsee session tracker.
        Appsee.unmarkViewAsSensitive(locationMapEditText);
        Appsee.unmarkViewAsSensitive(locationListingsEditText);

        locationMapEditText.addTextChangedListener(mapTextWatch);
        locationListingsEditText.addTextChangedListener(locationTextWatch);

        // Without a live activity the view is returned with no place adapters, fonts, animations
        // or tray controls wired.
        if (getActivity() == null || getActivity().isDestroyed() || getActivity().isFinishing())
            return view;

        // Map suggestions use a place-type filter, and both place adapters are given the market
        // bounds from the onboarding manager.
        AutocompleteFilter mapPlaceFilter = new AutocompleteFilter.Builder()
                .setTypeFilter(1007)
                .build();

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

        // The same font and size are applied to both autocomplete boxes.
        Typeface type = Typeface.createFromAsset(HmApplication.getInstance().getAssets(), "fonts/lato-regular.ttf");
        locationListingsEditText.setTypeface(type);
        locationListingsEditText.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.hm_autocomplete_text_size));
        locationListingsEditText.setOnItemClickListener(this);

        locationMapEditText.setTypeface(type);
        locationMapEditText.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.hm_autocomplete_text_size));
        locationMapEditText.setOnTouchListener(mapTouchListener);
        locationMapEditText.setOnFocusChangeListener(UiHelper.getOnFocusChangeListener());
        locationMapEditText.setOnFocusChangeListener(UiHelper.getOnFocusChangeListener());
        // Both boxes share one editor action listener, which picks map or list behavior from the
        // current list/map state. Suggestion picks from either box reach onItemClick.
        locationMapEditText.setOnEditorActionListener(searchActionListener);
        locationMapEditText.setOnItemClickListener(this);

        locationListingsEditText.setOnFocusChangeListener(UiHelper.getOnFocusChangeListener());
        locationListingsEditText.setOnEditorActionListener(searchActionListener);

        if (getActivity() == null || getActivity().isDestroyed() || getActivity().isFinishing())
            return view;

        // Slide animations for the map search bar, used by slideLocationText on map taps.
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
        // Toggles the favorite of the listing in the map tray, then repaints its map pin without
        // reloading markers. The callback is pointed at the tray's heart button before the toggle
        // so that the result updates that button.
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

                // onFavoriteUpdate was built before this button existed, so the button is handed
                // to it here.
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
                // Listing ids are strings on HmListing but Long keys in the marker maps, so the id
                // is parsed; it must be numeric.
                Long listingId = Long.parseLong(mListing.getId());

                // The model's favorite flag is updated first because getMarkerBitmap draws the
                // icon from the model's state.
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
                                // Swapping the icon in place keeps the pin where it is and leaves
                                // the other markers untouched.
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
        // Hidden here; initForApi at the end of this method shows it again until the first page
        // arrives.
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

        // Positions are 0 before layout, so the tray's bottom is read on the first layout pass.
        // Removing the listener first makes it run once.
        vto.addOnGlobalLayoutListener ( new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout()
            {
                holdView.getViewTreeObserver().removeOnGlobalLayoutListener(this);

                final FrameLayout mapListingsLayout = (FrameLayout) holdView.findViewById(R.id.hm_map_listings_layout);

                // Both fields take the same value; slideListings animates from
                // mapListingsTabBottom.
                mapListingsLayoutBottom = mapListingsLayout.getBottom();
                mapListingsTabBottom = mapListingsLayoutBottom;
            }
        });


        // Adapters come from onCreate; mapAdapter is null if onCreate ran without a live activity.
        listingListView.setAdapter(mAdapter);
        mapListingsListView.setAdapter(mapAdapter);

        // Pauses the HTTP manager's downloads during a fling and resumes them otherwise. The
        // scroll state is also copied into the adapter so ViewHolder.setData can delay image loads
        // while flinging.
        listingListView.setOnScrollListener(new AbsListView.OnScrollListener() {

            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                HmLog.d(TAG, "onScrollStateChanged", "gxcall - scrollState: " + scrollState);
                mAdapter.mScrollState = scrollState;
                mAdapter.mScrollMode = 0;

                // Both idle and touch scrolling resume downloads; only a fling pauses them.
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
                // Scroll callbacks arrive many times per row; acting only when the first visible
                // row changes cuts repeated checks.
                if (mFirstVisibleItemHold == firstVisibleItem) {
                    return;
                }

                mFirstVisibleItemHold = firstVisibleItem;
                HmLog.d(TAG, "listingListView.setOnScrollListener.onScroll", "xbncx - mListingsResultComplete = " + mListingsResultComplete);
                // No paging while a request is in flight or before any page has arrived, since the
                // page count would not be settled.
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

                final int lastItem = firstVisibleItem + visibleItemCount;
                // Short lists of 10 rows or fewer never trigger paging.
                if (totalItemCount > LISTINGS_PAGE_HALF_SIZE) {
                    if (totalItemCount - lastItem < 10) { // load the next page when close to the end of the list
                        HmLog.d(TAG, "onScroll", "zzzzz - onScroll - loading page: " + (mListingsMap.size() + 1));
                        // Records the list state and hides the list box's keyboard before paging.
                        setListMapView(0);
                        loadListingsFromApi(mListingsMap.size() + 1);
                    }
                }
            }
        });

        // Resets the page cache and load flags and shows the no-listings panel until onResume
        // starts loading.
        initForApi();

        HmLog.d(TAG, "onCreateView", "zyxwv - HmListingFragment completed");

        return view;
    }

	///////////////////////////////////////////////////////////////////////////////
	// Overrides
	///////////////////////////////////////////////////////////////////////////////
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		// Rebuilds the screen inside the existing root by calling onCreateView again with the root
		// as container. The map fragment is reused because mapFragment is still set.
		ViewGroup viewGroup =  (ViewGroup)getView();
		if(viewGroup != null) {
			viewGroup.removeAllViewsInLayout();
			View view = onCreateView(getActivity().getLayoutInflater(), viewGroup, null);
			viewGroup.addView(view);
		}
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// The literal key matches KEY_LISTING_ID; an id already set is not overwritten.
		if(savedInstanceState != null && mCurrentListingId == null) {
			setCurrentListingId(savedInstanceState.getLong("ListingId"));
		}
	}

	@Override
	public void onStart() {
		HmLog.d(TAG, "onStart", "zyxwv - HmListingFragment entered" );
		super.onStart();
		if(getActivity() == null || getActivity().isDestroyed() || getActivity().isFinishing())
			return;
		// The Places client is rebuilt on every start because onStop disconnects it and sets it to
		// null. Its callbacks reach the fragment through weak references.
		mGoogleApiClient = new GoogleApiClient.Builder(getActivity().getApplicationContext())
			.addApi(Places.GEO_DATA_API)
			.addApi(Places.PLACE_DETECTION_API)
			.addConnectionCallbacks(mGoogleApiConnectionCallbacks)
			.addOnConnectionFailedListener(mGoogleApiFailedListener)
			.build();
		// The request must exist before any command calls requestLocationUpdates with it.
		createLocationRequest();
		if(getActivity() == null || getActivity().isDestroyed() || getActivity().isFinishing())
			return;
		mGoogleLocationApiClient = new GoogleApiClient.Builder(getActivity().getApplicationContext())
			.addApi(LocationServices.API)
			.addConnectionCallbacks(new LocationConnectionCallbacks(this))
			.build();
		// Both connects are asynchronous; place adapters get the client in
		// GoogleApiConnectionCallbacks.onConnected.
		if(mGoogleApiClient != null)
			mGoogleApiClient.connect();
		if(mGoogleLocationApiClient != null)
			mGoogleLocationApiClient.connect();
	}

	@Override
	public void onStop() {
		HmLog.d(TAG, "onStop", "zyxwv - HmListingFragment entered");

		// Callbacks are unregistered before disconnecting so a late callback does not reach a
		// stopping fragment.
		if(mGoogleApiClient != null) {
			mGoogleApiClient.unregisterConnectionCallbacks(mGoogleApiConnectionCallbacks);
			mGoogleApiClient.unregisterConnectionFailedListener(mGoogleApiFailedListener);
			if(mGoogleApiClient.isConnected()) {
				mGoogleApiClient.disconnect();
			}
			mGoogleApiClient = null;
		}
		if(mGoogleLocationApiClient != null) {
			mGoogleLocationApiClient.unregisterConnectionCallbacks(locationConnectionCallbacks);
			if(mGoogleLocationApiClient.isConnected()) {
				// Location updates are removed while the client is still connected, since the
				// removal call needs a connected client.
				LocationServices.FusedLocationApi.removeLocationUpdates(mGoogleLocationApiClient, this);
			}
			if(mGoogleLocationApiClient.isConnected())
				mGoogleLocationApiClient.disconnect();
			mGoogleLocationApiClient = null;
		}
		// Cancels in-flight requests tagged with TAG, such as single-listing loads, and pauses
		// image loading.
		HmApplication.getInstance().getHttpManager().cancelRequests(TAG);
		Glide.with(this).pauseRequests();
		// Cached likes are dropped only when a favorite was toggled from this screen.
		if(mLikesModified)
			HmApplication.getInstance().getLikesManager().invalidateCache();

		super.onStop();
	}

	@Override
	public void onResume() {
		HmLog.d(TAG, "onResume", "zyxwv - HmListingFragment entered");
		super.onResume();

		HmLog.d(TAG, "onResume", "yyyyy - resumeRequests");
		Glide.with(this).resumeRequests();

		// With no stored login, nothing is loaded or restored.
		if(HmApplication.getInstance().getStoreManager().getLogin() != null) {
			if(mMapPlacesAdapter != null)
				mMapPlacesAdapter.mAborted = false;
			if(mListingsPlacesAdapter != null)
				mListingsPlacesAdapter.mAborted = false;
			if(mAdapter != null) {
				mAdapter.mInitialized = false;
			}

			// mNetworkAvailable and mPlayServicesAvailable are inherited flags.
			if(!mNetworkAvailable)
			{
				mHadNetworkFailure = true;
			}
			else
			{
				// Example: a resume after one without network finds mHadNetworkFailure set, clears
				// it and skips the first initialize; with Play services available and no earlier
				// Play services failure, the second check then calls initialize because
				// bInitialized is still false.
				boolean bInitialized = false;
				if(!mHadNetworkFailure) {
					initialize();
					bInitialized = true;
				}
				else {
					mHadNetworkFailure = false;
				}
				if(!mPlayServicesAvailable)
				{
					mHadPlayServicesFailure = true;
				}
				else
				{
					if(!mHadPlayServicesFailure) {
						if(!bInitialized) {
							initialize();
						}
						else {
							mHadPlayServicesFailure = false;
						}
					}

					// The criteria are shared with the listing manager, so a query set on another
					// screen shows up in both boxes.
					mSearchCriteria = HmApplication.getInstance().getListingManager().getCurrentSearchCriteria();
					if(Helper.hasData(mSearchCriteria.getQ())) {
						locationMapEditText.setText(mSearchCriteria.getQ());
						locationListingsEditText.setText(mSearchCriteria.getQ());
					}
					// Starts the 40 ms list-top polling that onPause stops.
					mScrollTopRunnable = new ScrollTopRunnable(this);
					mScrollHandler.postDelayed(mScrollTopRunnable, 40);
				}
			}
		}
	}

	@Override
	public void onPause() {
		// Stops the list-top polling, hides the keyboards, stops place lookups and cancels this
		// fragment's requests before the screen leaves the foreground.
		HmLog.d(TAG, "onPause", "zyxwv - HmListingFragment entered");
		if(mScrollTopRunnable != null)
			mScrollHandler.removeCallbacks(mScrollTopRunnable);
		UiHelper.hideKeyboard(locationMapEditText);
		UiHelper.hideKeyboard(locationListingsEditText);

		// mAborted is the place adapters' own flag; onResume sets it back to false.
		if(mMapPlacesAdapter != null)
			mMapPlacesAdapter.mAborted = true;
		if(mListingsPlacesAdapter != null)
			mListingsPlacesAdapter.mAborted = true;

		HmApplication.getInstance().getHttpManager().cancelRequests(TAG);
		Glide.with(this).pauseRequests();

		super.onPause();
	}

	@Override
	public void onDestroyView() {
		// Removes the map fragment so the next onCreateView creates a new one, then releases
		// drawables. Any exception during removal, such as from a missing activity, is ignored.
		HmLog.d(TAG, "onDestroyView", "zyxwv - HmListingFragment entered");
		try {
			HmLog.d(TAG, "onDestroyView", "yyyyy - Getting touchable fragment");
			TouchableMapFragment f = (TouchableMapFragment) getFragmentManager()
				.findFragmentById(R.id.hm_touchable_map_container);
			FragmentTransaction ft = getActivity().getFragmentManager().beginTransaction();
			HmLog.d(TAG, "onDestroyView", "yyyyy - Removing touchable fragment");
			ft.remove(f);
			ft.commit();
			HmLog.d(TAG, "onDestroyView", "yyyyy - Committing touchable fragment");
		}
		catch(Exception e) {
			//noop
		}
		// Clearing the field makes onCreateView create and add a new map fragment.
		mapFragment = null;
		Helper.unbindDrawables(getView());
		super.onDestroyView();
	}

	@Override
	public void onDestroy() {
		// Cuts the list and map adapters' links back to the fragment and activity, turns off the
		// my-location layer and drops the map before the fragment goes away.
		HmLog.d(TAG, "onDestroy", "zyxwv - HmListingFragment entered");
		//nullify anything that might touch fragment and/or activity!!!

		HmLog.d(TAG, "disableLocation", "mapReadyCallback.setFragment(null) ");

		if(mAdapter != null)
			mAdapter.wFragment = null;

		if(mapAdapter != null)
			mapAdapter.mActivity= null;

		try {
			HmLog.d(TAG, "disableLocation", "setting MyLocation to false ");
			// Turning off the my-location layer can throw SecurityException when location
			// permission is missing; it is printed and ignored.
			if(mMap != null)
				mMap.setMyLocationEnabled(false);
		} catch (SecurityException e) {
			e.printStackTrace();
		} catch(Exception e) {
			//noop
		}
		mMap = null;

		mLocationRequest = null;
		super.onDestroy();
		Runtime.getRuntime().gc();
	}

	///////////////////////////////////////////////////////////////////////////////
	// Methods
	///////////////////////////////////////////////////////////////////////////////
	public int getListMapState() {
		// 0 means the list panel, 1 the map panel, as set by setListMapView.
		return mStateManager.getListMapState();
	}

	/**
	 * Starts a fresh list load over the list region, then shows any location dialogs queued by
	 * permission results or a failed location lookup. The flags are cleared after showing so each
	 * dialog appears once.
	 */
	public void initialize() {
		HmLog.d(TAG, "initialize", "yyyyy - map width: " + mMapContainer.getWidth());
		HmLog.d(TAG, "initialize", "yyyyy - map height: " + mMapContainer.getHeight());
		// Example: a 1080 x 1920 container gives 0.5625. Before layout the height is 0 and float
		// division gives Infinity or NaN; getLocationByPlaceId recomputes the ratio before using
		// it.
		mMapAspectRatio = (float)mMapContainer.getWidth() / (float)mMapContainer.getHeight();
		initForApi();
		HmLog.d(TAG, "initialize", "xasdf - loadInitialListingsFromApi");
		loadInitialListingsFromApi();
		// Set by dispatchPostPermissionCheck when the last known location was unavailable.
		if(mLocationErrorOnResume) {
			getBaseActivity().showAlertDialog(getString(R.string.hm_maps),
				getString(R.string.hm_problem_accessing_location),
				getString(R.string.hm_ok),
				new HmStandardAlertDialog.OnDialogClick() {
					@Override
					public void onClick() {
					};
				});
		}
		// Retry runs the stored request code again with the last on/off request through
		// checkPermissions.
		if(mShowLocationExplanation) {
			getBaseActivity().showAlertDialog(getString(R.string.hm_maps),
				getString(R.string.hm_location_permission_is_required),
				getString(R.string.hm_retry),
				getString(R.string.hm_cancel),
				new HmStandardAlertDialog.OnDialogClick() {
					@Override
					public void onClick() {
						checkPermissions(mRequestCode, mLocationEnabled);
					};
				},
				new HmStandardAlertDialog.OnDialogClick() {
					@Override
					public void onClick() {
					};
				});
		}
		if(mShowLocationDenial) {
			getBaseActivity().showAlertDialog(getString(R.string.hm_maps),
				getString(R.string.hm_location_access_denied),
				getString(R.string.hm_retry),
				getString(R.string.hm_cancel),
				new HmStandardAlertDialog.OnDialogClick() {
					@Override
					public void onClick() {
					};
				},
				new HmStandardAlertDialog.OnDialogClick() {
					@Override
					public void onClick() {
					};
				});
		}
		if(mShowDisableLocationCantComplete) {
			getBaseActivity().showAlertDialog(getString(R.string.hm_maps),
				getString(R.string.hm_location_access_disable_denied),
				getString(R.string.hm_retry),
				getString(R.string.hm_cancel),
				new HmStandardAlertDialog.OnDialogClick() {
					@Override
					public void onClick() {
					};
				},
				new HmStandardAlertDialog.OnDialogClick() {
					@Override
					public void onClick() {
					};
				});
		}
		// Clearing these after the dialogs keeps them from showing again on the next resume.
		mShowLocationExplanation = false;
		mLocationErrorOnResume = false;
		mShowLocationDenial = false;
	}

	/**
	 * Points all three regions at the market box and marks the next camera idle as a first load,
	 * so markers are then fetched for whatever area the map shows. When no market bounds exist the
	 * regions keep their old values.
	 */
	public void reloadMarketBounds() {
		HmLog.d(TAG, "reloadMarketBounds", "yyyyy - entered");
		marketBounds = HmApplication.getInstance().getOnboardingManager().getHmMarketBounds();
		HmLog.d(TAG, "reloadMarketBounds", "yyyyy - market bounds is null: " + (marketBounds == null));
		mFirstMapLoad = true;

		if(null != marketBounds) {
			mBoundingLatLng =  marketBounds.getHmBoundingLatLng();
			mMarketBoundingLatLng = marketBounds.getHmBoundingLatLng();
			mMainBoundingLatLng = marketBounds.getHmBoundingLatLng();
		}
	}

	/**
	 * Centers the map on the map region at zoom 8.5. The started flag is set even when the map or
	 * region is missing.
	 */
	private void moveInitialZoom() {
		HmLog.d(TAG, "moveInitialZoom", "yyyyy - Entered");
		mMoveInitialZoomStarted = true;
		if(mMap != null && mBoundingLatLng != null)
			mMap.moveCamera(CameraUpdateFactory.newLatLngZoom(mBoundingLatLng.getCenter(), getZoomLevel()));
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		// Saves whether the selection is a cluster and its id, taking the marker's id when a
		// marker is selected, else the cluster's. Nothing is saved when nothing is selected.
		if(lastCluster != null || lastMarker != null) {
			outState.putBoolean("IsCluster", lastCluster != null);
			outState.putLong("ListingId", lastMarker != null ? lastMarker.getListing_id() : lastCluster.getListing_id());
			super.onSaveInstanceState(outState);
		}
	}

	private void setCurrentListingId(Long listingId) {
		mCurrentListingId = listingId;
	}

	/**
	 * Stores the listing as the listing manager's current listing before opening the property
	 * screen. The request goes through the activity, so the result reaches the activity's
	 * onActivityResult.
	 */
	public void launchPropertyActivity(HmListing listing, int listingRequestCodeView) {
		HmApplication.getInstance().getListingManager().setCurrentListing(listing);
		if(getActivity() == null || getActivity().isDestroyed() || getActivity().isFinishing())
			return;
		Intent intent = HmPropertyViewActivity.getIntent(getActivity(), listing, null);
		getActivity().startActivityForResult(intent, listingRequestCodeView);
	}

	/**
	 * Returns the list to an empty state (no-listings panel, cleared pages) and resets the load
	 * flags so the next loads behave as first loads.
	 */
	public void initForApi() {
		setListStateView(0);
		clearCache();
		mMoveInitialZoomStarted = false;
		mLoadingListings = false; //this is left set to true after an onPause
		mPreloaderShown = false; //this is left set to true after an onPause
		mInitialLoadComplete = false; //this is left set to true after an onPause
		mMapInitialLoadComplete = false;
		mFirstMapLoad = true;
		mMapMarkersLoaded = false;
	}

	/**
	 * Direction -1 asks whether the list can still scroll toward its top.
	 */
	private boolean canScrollUp() {
		HmLog.d(TAG, "canScrollUp", "xbncx - entered");
		if(!this.isAdded())
			return false;

		boolean canScroll = ViewCompat.canScrollVertically(listingListView, -1);
		HmLog.d(TAG, "canScrollUp", "xbncx - canScroll: " + canScroll);
		return canScroll;
	}

	private boolean listIsAtTop(ListView listView) {
		// getChildAt(0) is the first visible row, so the list counts as at top when it is empty or
		// when that row starts exactly at the top edge.
		return listView.getChildCount() == 0 || listView.getChildAt(0).getTop() == 0;
	}

	/**
	 * Asks for updates every 10 s, at most every 5 s, at high accuracy.
	 */
	protected void createLocationRequest() {
		mLocationRequest = new LocationRequest();
		mLocationRequest.setInterval(10000);
		mLocationRequest.setFastestInterval(5000);
		mLocationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
	}

	/**
	 * Removing updates needs a connected client, so nothing is done otherwise.
	 */
	protected void stopLocationUpdates() {
		if(mGoogleLocationApiClient != null && mGoogleLocationApiClient.isConnected())
			LocationServices.FusedLocationApi.removeLocationUpdates(mGoogleLocationApiClient, this);
	}

	@Override
	public void onLocationChanged(Location location) {
		if(location != null) {
			Appsee.setLocation(location.getLatitude(), location.getLongitude(), location.getAccuracy(), location.getAccuracy());
		}
	}

	/**
	 * Switches between the list (0) and the map (1)
	 * @param listMapEnum 0 for the list, 1 for the map
	 */
	public void setListMapView(int listMapEnum) {
		// Records the new state first, so clearAutoCompleteText then acts on the box of the panel
		// being shown.
		if(!this.isAdded())
			return;
		mStateManager.setListMapState(listMapEnum);
		// Hides the keyboard and suggestion dropdown of the newly active search box.
		clearAutoCompleteText();

		HmLog.d(TAG, "setListMapView", "yyyyy - listMapEnum: " + (listMapEnum == 0 ? "List": "Map"));
		listingsView.setVisibility(listMapEnum == 0 ? View.VISIBLE : View.INVISIBLE);
		listingMapView.setVisibility(listMapEnum == 1 ? View.VISIBLE : View.INVISIBLE);
		if(listMapEnum == 0)
			mAdapter.notifyDataSetChanged();
		if(listMapEnum == 1 && mapAdapter != null)
			mapAdapter.notifyDataSetChanged();
	}

	/**
	 * Sets the current state of the list view
	 * @param setView 0 shows the no-listings panel, 1 shows the list
	 */
	public void setListStateView(int setView) {
		// Only 0 and 1 are used: 0 shows the no-listings panel and hides the list, 1 the reverse.
		if(!this.isAdded())
			return;
		noListingsPanel.setVisibility((setView == 0 ? View.VISIBLE : View.INVISIBLE));
		listingListView.setVisibility(setView == 1 ? View.VISIBLE : View.INVISIBLE);

		if(setView == 1)
			mAdapter.notifyDataSetChanged();
	}

    @Override
    public void onClick(View view) {
        switch (view.getId()) {

            case R.id.hm_listings_search_image_view:
                if (getBaseActivity() != null) {
                    if (getBaseActivity().checkNetworkAndShowError()) {
                        HmLog.d(TAG, "onClick - hm_listings_search_image_view", "xasdf - clearProcessing");
                        clearProcessing();
                    } else {
                        initiateEditorSearch(this, locationListingsEditText.getText().toString());
                    }
                }
                break;

            case R.id.hm_listings_autocomplete_clear:
                if (getBaseActivity() != null) {
                    if (getBaseActivity().checkNetworkAndShowError()) {
                        HmLog.d(TAG, "onClick - hm_listings_autocomplete_clear", "xasdf - clearProcessing");
                        clearProcessing();
                    } else {
                        locationMapEditText.setText("");
                        locationListingsEditText.setText("");
                        // The list clear button resets the list region to the market, clears the
                        // query and reloads page 1.
                        mMainBoundingLatLng = marketBounds.getHmBoundingLatLng();
                        searchByLocation("");
                        loadInitialListingsFromApi();
                    }
                }
                break;

            case R.id.hm_listings_none_send_message_text:
                if (getBaseActivity() != null && !getBaseActivity().checkNetworkAndShowError()) {
                    UiHelper.launchIntercom();
                }
                break;

            case R.id.hm_listings_none_call_phone_text:
                if (getBaseActivity() != null && !getBaseActivity().checkNetworkAndShowError()) {
                    Intent intent = new Intent(Intent.ACTION_DIAL);
                    intent.setData(Uri.parse("tel:" + HmApplication.getInstance().getString(R.string.hm_customer_phone)));
                    if (getBaseActivity() != null) {
                        getBaseActivity().startActivity(intent);
                    }
                }
                break;

            case R.id.hm_map_search_image_view:
                if (getBaseActivity() != null) {
                    if (getBaseActivity().checkNetworkAndShowError()) {
                        HmLog.d(TAG, "onClick - hm_map_search_image_view", "xasdf - clearProcessing");
                        clearProcessing();
                    } else {
                        initiateEditorSearch(this, locationMapEditText.getText().toString());
                    }
                }
                break;

            case R.id.hm_map_autocomplete_clear:
                if (getBaseActivity() != null) {
                    if (getBaseActivity().checkNetworkAndShowError()) {
                        HmLog.d(TAG, "onClick - hm_map_autocomplete_clear", "xasdf - clearProcessing");
                        clearProcessing();
                    } else {
                        locationMapEditText.setText("");
                        locationListingsEditText.setText("");
                        // The map clear button restores the last "displaying" label and reloads
                        // the markers over the whole market.
                        resultsTextView.setText(mCurrentResults);
                        resultsTextView.setVisibility(View.VISIBLE);
                        mBoundingLatLng = marketBounds.getHmBoundingLatLng();
                        // fromSearch true marks this load as search-driven in
                        // LoadMapSuccessRunnable.
                        loadInitialMapListingsFromApi(true);
                    }
                }
                break;

            case R.id.hm_maps_free_draw_image_view:
                // The button's selected state is the current mode, so this flips it;
                // renderDrawMode applies the new value.
                inDrawMode = !freeDrawImageView.isSelected();
                renderDrawMode();
                break;

            case R.id.hm_maps_location_image_view:
                // Goes through the permission check with command 105, which turns the my-location
                // layer on or off.
                setCurrentLocationControls(!currentLocationImageView.isSelected());
                break;

            default:
                break;
        }

    }

    public void renderDrawMode() {
        // Entering draw mode only selects the button and hides touches from the map's children.
        // Leaving it removes the overlay polygon, drops the path and redraws every marker
        // unfiltered.
        freeDrawImageView.setSelected(inDrawMode);
        //while drawing, touch events are hidden from the map's children
        listingMapView.mHideTouchEventsFromChildren = inDrawMode;

        // Nothing is removed before the map is ready.
        if (!inDrawMode) {
            if (mMap != null) {
                if (mPolygon != null) {
                    mPolygon.remove();
                }
                mPolygonPoints.clear();
                setMarkers();
            }
        }
    }

    @Override
    public boolean onMarkerClick(Marker marker) {
        if (gMarkerMap.containsKey(marker)) {
            HmMapMarker mapMarker = gMarkerMap.get(marker);
            if (mapMarker.isCluster()) {
                mBoundingLatLng = mapMarker.getBounding_box().getHmBoundingLatLng();
                // The reload is started before the camera move; if it is still running when the
                // move's idle triggers another load, the mMapLoadingListings gate skips that
                // second request.
                loadMapListingsFromApi(false);
                // mPadding keeps markers on the cluster box's edge from sitting at the screen
                // border.
                mMap.moveCamera(CameraUpdateFactory.newLatLngBounds(mapMarker.getBounding_box().toLatLngBounds(), mPadding));
            }
            else {
                boolean selected = (!mapMarker.isSelected());
                displayMapListingItem(mapMarker, selected, marker);
            }
        }
        // Returning true consumes the tap, so the map's default marker behavior does not run.
        return true;
    }

    /**
     * Installs the preloader bar as the pull-to-refresh header with a spin-and-fade loader. It
     * needs mScroller and a live activity.
     */
    private void setHeaderView() {
        if (getActivity() != null && !getActivity().isDestroyed() && !getActivity().isFinishing()) {
            LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            RelativeLayout placeHolderView = (RelativeLayout) inflater.inflate(R.layout.layout_preloader_bar, null, false);
            placeHolderView.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT));
            mPullLoaderView = (LoaderView) placeHolderView.findViewById(R.id.hm_pull_to_refresh_placeholder);
            if (getActivity() != null && !getActivity().isDestroyed() && !getActivity().isFinishing()) {
                mPullLoaderView.initWithLoader(getActivity().getApplicationContext(), LoaderType.SPIN_AND_FADE);
                mScroller.setHeaderView(placeHolderView);
            }
        }
    }

    /**
     * Deselects the last marker and restores its icon, drops both selections and slides the tray
     * down.
     */
    private void clearSelectedMarkerAndTray() {
        //clear the tapped marker
        refreshLastMarker();
        lastMarker = null;
        setLastCluster(null);
        slideListings(false);
    }

    /**
     * Records the requested location state, then runs the command at once when fine or coarse
     * location is already granted; otherwise asks for both, with the command as the request code.
     * Returns true only when the command ran immediately.
     */
    private boolean checkPermissions(int command, Boolean locationEnabledRequest) {
        mLocationEnabled = locationEnabledRequest;
        HmLog.d(TAG, "checkPermissions", "Entering");
        boolean permissionGiven = false;
        if (getActivity() != null && !getActivity().isDestroyed() && !getActivity().isFinishing()) {
            // Either permission is enough to run the command now.
            if (ContextCompat.checkSelfPermission(getActivity(),
                    Manifest.permission.ACCESS_FINE_LOCATION)
                    == PackageManager.PERMISSION_GRANTED
                    || ContextCompat.checkSelfPermission(getActivity(),
                    Manifest.permission.ACCESS_COARSE_LOCATION)
                    == PackageManager.PERMISSION_GRANTED) {
                permissionGiven = true;
                dispatchPostPermissionCheck(command, locationEnabledRequest);
            } else {
                HmLog.d(TAG, "checkPermissions", "Checking");
                HmLog.d(TAG, "checkPermissions", "requestPermissions");
                if (getActivity() != null && !getActivity().isDestroyed() && !getActivity().isFinishing()) {
                    // The command value is the request code, so onRequestPermissionsResult knows
                    // which command to re-run.
                    ActivityCompat.requestPermissions(
                            getActivity(),
                            new String[]{Manifest.permission.ACCESS_FINE_LOCATION,
                                    Manifest.permission.ACCESS_COARSE_LOCATION},
                            command
                    );
                }
            }
        }
        // False also when there is no live activity and nothing was checked.
        return permissionGiven;
    }

    /**
     * Runs a location command once permission is known to be granted. SecurityException from the
     * location calls is printed and ignored.
     */
    private void dispatchPostPermissionCheck(int command, Boolean locationEnabledRequest) {
        try {
            switch (command) {
                // Command 103 starts location updates and turns on the my-location layer, only
                // when the location client is connected.
                case 103:
                    HmLog.d(TAG, "dispatchPostPermissionCheck", "COMMAND_SET_LOCATION_ENABLED");
                    if (mGoogleLocationApiClient != null && mGoogleLocationApiClient.isConnected()) {
                        LocationServices.FusedLocationApi.requestLocationUpdates(mGoogleLocationApiClient, mLocationRequest, this);
                        mMap.setMyLocationEnabled(true);
                    }
                    break;
                // Command 104 stops updates and turns the layer off; stopLocationUpdates itself
                // needs a connected client.
                case 104:
                    HmLog.d(TAG, "dispatchPostPermissionCheck", "COMMAND_SET_LOCATION_DISABLED");
                    stopLocationUpdates();
                    mMap.setMyLocationEnabled(false);
                    break;
                // Command 101 only starts location updates.
                case 101:
                    HmLog.d(TAG, "dispatchPostPermissionCheck", "COMMAND_REQUEST_LOCATION_UPDATE");
                    if (mGoogleLocationApiClient != null && mGoogleLocationApiClient.isConnected()) {
                        LocationServices.FusedLocationApi.requestLocationUpdates(mGoogleLocationApiClient, mLocationRequest, this);
                    }
                    break;
                // Command 106 acts only when a location is already held: it replaces it with the
                // client's last location and zooms to it, or flags an error for the next
                // initialize.
                case 106:
                    HmLog.d(TAG, "dispatchPostPermissionCheck", "COMMAND_SET_LOCATION_ENABLED");
                    if (mLocation != null) {
                        mLocation = LocationServices.FusedLocationApi.getLastLocation(mGoogleLocationApiClient);
                        boolean locationAvailable = (mLocation != null);
                        if (locationAvailable) {
                            HmLog.d(TAG, "dispatchPostPermissionCheck", "locationAvailable");
                            LatLng userLatLng = new LatLng(mLocation.getLatitude(), mLocation.getLongitude());
                            float zoom = 16;
                            HmLog.d(TAG, "dispatchPostPermissionCheck", "animateCamera");
                            mMap.animateCamera(CameraUpdateFactory.newLatLngZoom(userLatLng, zoom));
                        } else {
                            HmLog.d(TAG, "dispatchPostPermissionCheck", "location not Available");
                            mLocationErrorOnResume = true;
                        }
                    }
                    break;
                // Command 102 fetches the last location and animates the camera to it at zoom 16.
                case 102:
                    HmLog.d(TAG, "dispatchPostPermissionCheck", "COMMAND_GET_LAST_KNOWN_LOCATION");
                    if (mGoogleLocationApiClient != null && mGoogleLocationApiClient.isConnected()) {
                        mLocation = LocationServices.FusedLocationApi.getLastLocation(mGoogleLocationApiClient);
                    }
                    // setLastKnownLocation clears mLocation first, so with a disconnected client
                    // this stays null and the error flag is set; initialize shows that dialog on
                    // the next resume.
                    boolean locationAvailable = (mLocation != null);
                    if (locationAvailable) {
                        HmLog.d(TAG, "dispatchPostPermissionCheck", "locationAvailable");
                        LatLng userLatLng = new LatLng(mLocation.getLatitude(), mLocation.getLongitude());
                        float zoom = 16;
                        HmLog.d(TAG, "dispatchPostPermissionCheck", "animateCamera");
                        mMap.animateCamera(CameraUpdateFactory.newLatLngZoom(userLatLng, zoom));
                    } else {
                        HmLog.d(TAG, "dispatchPostPermissionCheck", "location not Available");
                        mLocationErrorOnResume = true;
                    }
                    break;
                // Command 105 applies the location button's new state: on turns on the layer,
                // moves to the last location and starts updates; off stops updates.
                case 105:
                    HmLog.d(TAG, "dispatchPostPermissionCheck", "COMMAND_SET_COMMAND_BUTTON");
                    // A null request leaves everything unchanged.
                    if (locationEnabledRequest != null) {
                        currentLocationImageView.setSelected(locationEnabledRequest);
                        mLocationEnabled = locationEnabledRequest;
                        HmLog.d(TAG, "dispatchPostPermissionCheck", "setting MyLocation - mLocationEnabled: " + mLocationEnabled);
                        mMap.setMyLocationEnabled(locationEnabledRequest);
                        currentLocationImageView.setSelected(mLocationEnabled);
                        if (currentLocationImageView.isSelected()) {
                            HmLog.d(TAG, "dispatchPostPermissionCheck", "calling setLastKnownLocation");
                            setLastKnownLocation(false);
                            if (mGoogleLocationApiClient != null && mGoogleLocationApiClient.isConnected()) {
                                LocationServices.FusedLocationApi.requestLocationUpdates(mGoogleLocationApiClient, mLocationRequest, this);
                            }
                        } else {
                            stopLocationUpdates();
                        }
                    }
                    break;
            }
        } catch (SecurityException exception) {
            exception.printStackTrace();
        }

    }

    /**
     * Clears the held location and runs command 102, either through the permission check or
     * directly when the caller knows access is granted. Does nothing before the map is ready.
     */
    private void setLastKnownLocation(boolean checkForPermission) {
        if (mMap != null) {

            HmLog.d(TAG, "setLastKnownLocation", "yyyyy - entered");

            mLocation = null;
            if (checkForPermission) {
                HmLog.d(TAG, "setLastKnownLocation", "yyyyy - calling checkPermissions");
                checkPermissions(102, null);
            } else {
                HmLog.d(TAG, "setLastKnownLocation", "yyyyy - calling dispatchPostPermissionCheck");
                dispatchPostPermissionCheck(102, null);
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {

        HmLog.d(TAG, "onRequestPermissionsResult", "Entered");
        // Stored so the explanation dialog's retry can run the same command again.
        mRequestCode = requestCode;

        switch (requestCode) {
            case 102:
            case 106:
            case 101:
            case 103:
            case 104:
            case 105:
                HmLog.d(TAG, "onRequestPermissionsResult", "In Switch");
                // Index 0 is fine and index 1 coarse location, the order checkPermissions requests
                // them in; both must be granted.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED && grantResults[1] == PackageManager.PERMISSION_GRANTED) {
                    HmLog.d(TAG, "onRequestPermissionsResult", "permissions available");
                    dispatchPostPermissionCheck(requestCode, mLocationEnabled);
                } else {
                    if (getActivity() != null && !getActivity().isDestroyed() && !getActivity().isFinishing()) {
                        // shouldShowRequestPermissionRationale is true after a plain denial and
                        // false when the user chose not to be asked again.
                        if (ActivityCompat.shouldShowRequestPermissionRationale(getActivity(),
                                Manifest.permission.ACCESS_FINE_LOCATION)) {
                            HmLog.d(TAG, "checkPermissions", "shouldShowRequestPermissionRationale is true");
                            mShowLocationExplanation = true;
                        } else {
                            HmLog.d(TAG, "checkPermissions", "shouldShowRequestPermissionRationale is false");
                            // Code 104 was a request to turn location off, so its denial gets its
                            // own message.
                            if (requestCode == 104) {
                                mShowDisableLocationCantComplete = true;
                            } else {
                                mShowLocationDenial = true;
                            }
                        }
                    }

                }
                break;
        }
    }

    /**
     * Fixed zoom for the initial camera move over the market center.
     */
    private float getZoomLevel() {
        return 8.5f;
    }

    /**
     * Redraws the current marker set keeping only markers inside the given path.
     */
    private void setMarkers(List<LatLng> polygonPoints) {
        if (mMapMarkerSet != null && mMapMarkerSet.getMap_markers() != null) {
            setMarkers(mMapMarkerSet.getMap_markers(), polygonPoints);
        }
    }

    /**
     * Redraws the current marker set with no path filter; does nothing before any markers have
     * arrived.
     */
    private void setMarkers() {
        HmLog.d(TAG, "setMarkers", "zzzzz: mMapMarkerSet != null " + (mMapMarkerSet != null));
        if (mMapMarkerSet != null) {
            HmLog.d(TAG, "setMarkers", "zzzzz: mMapMarkerSet.getMap_markers() != null " + (mMapMarkerSet.getMap_markers() != null));
        }
        if (mMapMarkerSet != null && mMapMarkerSet.getMap_markers() != null) {
            HmLog.d(TAG, "setMarkers", "zzzzz: nothing is null ");
            setMarkers(mMapMarkerSet.getMap_markers(), null);
        }
    }

    /**
     * Rebuilds every marker and the three lookup maps from the given list, shows the "displaying
     * N" label and reselects the last marker. Needs the map to be ready.
     */
    private void setMarkers(List<HmMapMarker> mapMarkers, List<LatLng> polygonPoints) {
        HmLog.d(TAG, "setMarkers", "zzzzz: clearing ");
        // GoogleMap.clear also removes polygons and polylines, which is why draw-mode callers
        // redraw the overlay right after this.
        mMap.clear();
        markerMap.clear();
        listingMarkerMap.clear();
        gMarkerMap.clear();
        int listingsCount = 0;
        HmLog.d(TAG, "setMarkers", "zzzzz: for each ");
        for (HmMapMarker mapMarker : mapMarkers) {
            // Markers without a listing id are skipped, since every lookup map is keyed by it.
            if (mapMarker.getListing_id() != null) {
                boolean drawIt = true;
                //only markers inside a drawn polygon are shown
                if (polygonPoints != null && polygonPoints.size() > 2) {
                    // A path needs at least 3 points to filter; with geodesic false, edges are
                    // straight lines on the map projection.
                    drawIt = PolyUtil.containsLocation(mapMarker.getPin().getLatLng(), polygonPoints, false);
                }
                if (drawIt) {
                    Marker marker = mMap.addMarker(new MarkerOptions()
                            .position(mapMarker.getPin().getLatLng())
                            .icon(mapMarker.getMarkerBitmap(HmApplication.getInstance().getApplicationContext())));
                    gMarkerMap.put(marker, mapMarker);
                    markerMap.put(mapMarker.getListing_id(), marker);
                    listingMarkerMap.put(mapMarker.getListing_id(), mapMarker);
                    // A cluster adds its whole count. Example: pins with counts 1, 1 and 12 give
                    // 14 in the label.
                    listingsCount += mapMarker.getCount();
                }
            }
        }
        mCurrentResults = String.format(getString(R.string.hm_displaying), listingsCount);
        resultsTextView.setText(mCurrentResults);
        resultsTextView.setVisibility(View.VISIBLE);
        // The tray stays up for the selected listing across redraws. The refreshed model from the
        // new set replaces the old one when its id is still present.
        if (lastMarker != null) {
            //re-select the last marker, using its refreshed instance when there is one
            if (listingMarkerMap.containsKey(lastMarker.getListing_id())) {
                lastMarker = listingMarkerMap.get(lastMarker.getListing_id());;
            }
            lastMarker.setSelected(true);
            lastMarker.setColor(lastMarker.getColorForListing());
            slideListings(true);
        }
    }

    @Override
    public void onCameraIdle() {
        HmLog.d(TAG, "onCameraIdle", "w1234: Entered: ");
        if(null != mMap) {
            CameraPosition camera = mMap.getCameraPosition();
            if(null != camera) {
                VisibleRegion tmp = mMap.getProjection().getVisibleRegion();
                if(null != tmp && null != tmp.latLngBounds) {
                    HmLatLngBounds bounds = new HmLatLngBounds(tmp.latLngBounds);
                    // The frame is widened before drawing so the overlay still covers the map
                    // while it is panned.
                    if (inDrawMode)
                        expandPanningFrame();
                    if (mResetFreeDrawBounds) {
                        mResetFreeDrawBounds = false;
                    }

                    // The first idle after the map appears, a reset or a market pick loads markers
                    // for exactly what is on screen.
                    if (mFirstMapLoad) {
                        mBoundingLatLng = bounds;
                        HmLog.d(TAG, "onCameraIdle", "xasdf: : mFirstMapLoad -  calling loadInitialMapListingsFromApi");
                        loadInitialMapListingsFromApi(false);
                    } else {
                        HmLog.d(TAG, "onCameraIdle", "zzzzz: : zoom = " + camera.zoom);
                        HmLog.d(TAG, "onCameraIdle", "zzzzz: : bearing = " + camera.bearing);
                        HmLog.d(TAG, "onCameraIdle", "zzzzz: : target = " + camera.target);

                        // Each of these three flags marks a camera move made by this class and is
                        // consumed by the idle that follows it.
                        if (mSetMarkerIgnore) {
                            mSetMarkerIgnore = false;
                            mLastCameraZoom = camera.zoom;
                            mLastCameraCenter = bounds.getCenter();
                        } else if (mCenteringSelectedMarker) {
                            mCenteringSelectedMarker = false;
                            mLastCameraZoom = camera.zoom;
                            mLastCameraCenter = bounds.getCenter();
                        } else if (mScrollAndMoveCamera) {
                            mLastCameraZoom = camera.zoom;
                            mLastCameraCenter = bounds.getCenter();
                            mScrollAndMoveCamera = false;
                        } else {
                            // Pans shorter than this keep the current markers and selection.
                            double maxDist = 500; // max distance in meters
                            // The Float is unboxed and compared exactly, so any zoom change
                            // counts; a null zoom counts as a change too.
                            if (mLastCameraZoom == null || mLastCameraZoom != camera.zoom) {
                                mSetMarkerIgnore = false;
                                HmLog.d(TAG, "onCameraIdle", "zzzzz: Zoom change: ");
                                clearSelectedMarkerAndTray();
                                HmLog.d(TAG, "onCameraIdle", "zzzzz: setting API bounding region: ");
                                mBoundingLatLng = bounds;
                                loadInitialMapListingsFromApi(false);
                            } else {
                                // With no recorded center, a same-zoom idle does not reload.
                                if (mLastCameraCenter != null && SphericalUtil.computeDistanceBetween(mLastCameraCenter,
                                        bounds.getCenter()) > maxDist) {
                                    HmLog.d(TAG, "onCameraIdle", "zzzzz: Zoom distance change: ");
                                    HmLog.d(TAG, "onCameraIdle", "zzzzz: setting API bounding region: ");
                                    mSetMarkerIgnore = false;
                                    clearSelectedMarkerAndTray();
                                    mBoundingLatLng = bounds;
                                    loadInitialMapListingsFromApi(false);
                                } else {
                                    // A small pan in draw mode only redraws the overlay with the
                                    // widened frame.
                                    if (inDrawMode)
                                        drawPolygon();
                                }
                            }
                            // Recorded after every user-driven idle so the next one measures from
                            // here.
                            mLastCameraZoom = camera.zoom;
                            mLastCameraCenter = bounds.getCenter();
                        }
                    }
                }
            }
        }
    }

    @Override
    public void onCameraMoveCanceled() {

    }

    @Override
    public void onCameraMove() {

    }

    @Override
    public void onCameraMoveStarted(int reason) {

    }

    @Override
    public void onMapReady(GoogleMap googleMap) {
        HmLog.d(TAG, "onMapReady", "Entered - thread id " + Thread.currentThread().getId());
        mMapReady = true;
        mMap = googleMap;
        // The OK action clears the task and starts the dashboard, leaving this screen behind.
        if (null == mMap) {
            getBaseActivity().showAlertDialog(HmApplication.getInstance().getString(R.string.hm_search_listings), HmApplication.getInstance().getString(R.string.hm_problem_loading_your_map), HmApplication.getInstance().getString(R.string.hm_ok), new HmStandardAlertDialog.OnDialogClick() {
                @Override
                public void onClick() {
                    Intent intent = HmDashBoardActivity.getIntent(getBaseActivity());
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                    startProcessing();
                    startActivity(intent);
                }
            });
        } else {
            mMap.setOnCameraIdleListener(this);
            mMap.setOnCameraMoveCanceledListener(this);
            mMap.setOnCameraMoveListener(this);
            mMap.setOnCameraMoveStartedListener(this);
            mMap.setOnMarkerClickListener(this);
            // Location is toggled by currentLocationImageView, so the map's own button is turned
            // off.
            mMap.getUiSettings().setMyLocationButtonEnabled(false);
            mMap.setMinZoomPreference(6);
            mMap.setMaxZoomPreference(17f);

            HmLog.d(TAG, "onMapReady", "yyyyy - checking mMoveInitialZoomStarted");
            HmLog.d(TAG, "reloadMarketBounds", "yyyyy - map is Ready");
            // A market pick may already have moved the camera before the map was ready; the flag
            // keeps that move from being repeated.
            if (!mMoveInitialZoomStarted) {
                HmLog.d(TAG, "reloadMarketBounds", "yyyyy - calling moveInitialZoom");
                moveInitialZoom();
            }
            HmLog.d(TAG, "onMapReady", "zzcall - before barrier");
        }
    }

    /**
     * Widens the draw-mode overlay's outer ring from the current map region. The region's corners
     * are projected to screen points, and the new corners are placed relative to the screen
     * origin. Example: a 100 x 200 px region gives a northeast corner at (400, -600) and a
     * southwest corner at (-300, 800) before projecting back to coordinates.
     */
    private void expandPanningFrame() {
        Projection proj = mMap.getProjection();

        Point oldNE = proj.toScreenLocation(mBoundingLatLng.getLatLngBounds().northeast);
        Point oldSW = proj.toScreenLocation(mBoundingLatLng.getLatLngBounds().southwest);

        HmLog.d(TAG, "expandPanningFrame", "inDrawMode - original bounding box: " + mBoundingLatLng.getLatLngBounds().toString());
        // Screen y grows downward, so the southwest corner has the larger y.
        final int width = oldNE.x - oldSW.x;
        final int height = oldSW.y - oldNE.y;
        final int expansionRatio = 4;

        // expanded corners are placed relative to the screen origin, three frame sizes
        // beyond it towards the top left and four towards the bottom right
        final Point neCorner = new Point(width * expansionRatio, -height * 3);
        final Point swCorner = new Point(-width * 3, height * expansionRatio);

        // Off-screen points are projected with the current camera, giving coordinates beyond the
        // visible area.
        LatLng newNE = proj.fromScreenLocation(neCorner);
        LatLng newSW = proj.fromScreenLocation(swCorner);
        LatLngBounds llb = new LatLngBounds(newSW, newNE);

        HmLatLngBounds newBounds = new HmLatLngBounds(llb);

        HmLog.d(TAG, "expandPanningFrame", "inDrawMode - expanded bounding box: " + newBounds.getLatLngBounds().toString());
        // The rectangle becomes the outer ring used by the next drawPolygon.
        mMapPolygonFrame = newBounds.getRectangleBounds();
    }

    /**
     * Deselects the last marker's model and redraws its pin from that model so it shows
     * unselected. The pin is looked up by listing id in markerMap and skipped when it is no longer
     * on the map.
     */
    private void refreshLastMarker() {
        if (lastMarker != null) {
            HmLog.d(TAG, "refreshLastMarker", "ttttt - lastMarker.setSelected false ");
            lastMarker.setSelected(false);
            HmLog.d(TAG, "refreshLastMarker", "ttttt - lastMarker.isFavorite = " + lastMarker.isFavorite());
            if (markerMap.containsKey(lastMarker.getListing_id())) {
                HmLog.d(TAG, "refreshLastMarker", "ttttt - markerMap.containsKey = " + lastMarker.getListing_id());
                Marker marker = markerMap.get(lastMarker.getListing_id());
                if (null != marker) {

                    HmLog.d(TAG, "refreshLastMarker", "ttttt - marker.setIcon - color " +
                            lastMarker.getColorForListing().toString());
                    marker.setIcon(lastMarker.getMarkerBitmap(HmApplication.getInstance().getApplicationContext()));
                }
            }
        }
        if (lastCluster != null) {
            Marker clusterMarker = null;
            HmMapMarker lastClusterMarker = lastCluster;
            lastClusterMarker.setSelected(false);
            HmMapMarker.MarkerColorEnum color = HmMapMarker.MarkerColorEnum.normal;

            if (null != clusterMarker && lastCluster != null) {
                try {
                    clusterMarker.setIcon(BitmapDescriptorFactory.fromBitmap(HmMapMarker.renderBitmap(getActivity(), Integer.toString(lastCluster.getCount()), color)));
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Slides the map search bar in or out; sliding out also hides the keyboard so it does not stay
     * over the map.
     */
    private void slideLocationText(boolean slideIn) {
        HmLog.d(TAG, "slideLocationText", "showTextBox: " + slideIn);
        if (!slideIn) {
            UiHelper.hideKeyboard(locationMapEditText);
        }

        // GONE after sliding out lets map touches reach the area the bar covered.
        searchLayout.startAnimation(slideIn ? mSearchBarSlideInTop : mSearchBarSlideOutTop);
        searchLayout.setVisibility(slideIn ? View.VISIBLE : View.GONE);
    }

    /**
     * Sizes the tray to the tray height dimension. Because getListViewHeight returns that same
     * dimension, the top margin works out to 0.
     */
    private void setListingsLayout() {
        RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) mapListingsLayout.getLayoutParams();
        HmLog.d(TAG, "setListingsLayout", "top: " + mapListingsLayout.getTop());
        final int mListingsHeight = getListViewHeight();
        HmLog.d(TAG, "setListingsLayout", "mListingsHeight: " + mListingsHeight);
        lp.height = mListingsHeight;
        // Example: a tray dimension of 400 px gives height 400 and top margin 400 - 400 = 0.
        lp.topMargin = (int)getResources().getDimension(R.dimen.hm_map_listing_tray_height) - lp.height;
        HmLog.d(TAG, "setListingsLayout", "topMargin: " + lp.topMargin);

        mapListingsLayout.setLayoutParams(lp);
    }

    /**
     * The tray height dimension converted to whole pixels.
     */
    private int getListViewHeight() {
        int pHeight = (int)getResources().getDimension(R.dimen.hm_map_listing_tray_height);
        return pHeight;
    }

    /**
     * Animates the tray's y over 230 ms between mapListingsTabBottom and that value minus the tray
     * height. Example: bottom 1800 and tray 400 slides up from 1800 to 1400, and down from 1400 to
     * 1800.
     */
    private void slideListings(boolean showListings) {
        HmLog.d(TAG, "slideListings", "showListings: " + showListings);
        HmLog.d(TAG, "slideListings", "mListingsShowing: " + mListingsShowing);
        if (showListings != mListingsShowing) {
            // The tray is made visible even when sliding down, since it ends below the visible
            // bottom.
            mapListingsLayout.setVisibility(View.VISIBLE);
            int mListingsTop = mapListingsLayout.getTop();
            HmLog.d(TAG, "slideListings", "mListingsTop: " + mListingsTop);
            int listViewHeight = getListViewHeight();
            HmLog.d(TAG, "slideListings", "listViewHeight: " + listViewHeight);
            ObjectAnimator oa;

            if (showListings) {
                HmLog.d(TAG, "slideListings", "animating up from: " + mapListingsTabBottom + " to : " + (mapListingsTabBottom - listViewHeight));
                // Before the first layout pass mapListingsTabBottom is still 0, so the animation
                // runs from y 0.
                oa = ObjectAnimator.ofFloat(mapListingsLayout, "y", mapListingsTabBottom, mapListingsTabBottom - listViewHeight);
            } else {
                HmLog.d(TAG, "slideListings", "animating down from: " + (mapListingsTabBottom - listViewHeight) + " to : " + mapListingsTabBottom);
                oa = ObjectAnimator.ofFloat(mapListingsLayout, "y", mapListingsTabBottom - listViewHeight, mapListingsTabBottom);
            }

            // The flag is updated right after the animation starts, so a call during the animation
            // compares against the target state.
            oa.setDuration(230);
            oa.start();

            HmLog.d(TAG, "slideListings", "mListingsShowing: " + mListingsShowing);
            mListingsShowing = showListings;
        }
    }

    /**
     * Puts a freshly loaded listing into the tray: stores it, adds its image URLs to the pager
     * adapter, replaces the page counter listener and sizes the tray.
     */
    private void updateMapListing(HmListing listing) {
        HmLog.d(TAG, "updateMapListing", "ttttt - refreshed listing: ");
        mListing = listing;
        List<String> urls = listing.getDeviceSpecificUrls();
        // The adapter was emptied by clearMapAdapter before the request, so only this listing's
        // images are shown.
        mapAdapter.addAllUrls(urls);
        // Removing the previous listener keeps one counter listener per pager.
        if (mMapPageListener != null) {
            mapListingsListView.removeOnPageChangeListener(mMapPageListener);
        }
        mMapPageListener = new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int i, float v, int i1) {
                // Not used
            }

            @Override
            public void onPageSelected(int i) {
                if(mListing != null) {
                    int startCount = mListing.getImages() == null ? 0 : i + 1;
                    int count = mListing.getImages() == null ? 0 : mListing.getImages().size();
                    mapListingCellCounter.setText(startCount + "/" + count);
                }
            }

            @Override
            public void onPageScrollStateChanged(int i) {
                // Not used
            }
        };
        mapListingsListView.addOnPageChangeListener(mMapPageListener);
        // Setting the adapter again makes the pager rebuild its pages from the new URLs.
        mapListingsListView.setAdapter(mapAdapter);
        // Sizing happens after the content is in place.
        setListingsLayout();
    }

    @Override
    public void onTapped(boolean down) {
        slideLocationText(!down);
        if (down) {
            postTouchedEvent();
        }
    }

    /**
     * Posts a "Touched" event on the default EventBus.
     */
    public void postTouchedEvent() {
        EventBus.getDefault().post(new GenericEvent("Touched"));
    }


    // Records the free-draw path on the map while in draw mode.
    private HmMapRelativeLayout.MapTouchEventListener getOnMapTouchEvent() {
        // Converts each touch to map coordinates. Touch down starts a new path inside the map
        // region's rectangle, each move adds a point and redraws the live line, and lifting the
        // finger turns the path into the new map region, refits the camera, returns touches to the
        // map and redraws the filtered markers with the overlay.
        return new HmMapRelativeLayout.MapTouchEventListener() {
            @Override
            public void onTouchEvent(MotionEvent motionEvent) {
                HmLog.d(TAG, "onTouchEvent", motionEvent.toString());
                if (inDrawMode) {
                    float x = motionEvent.getX();
                    float y = motionEvent.getY();
                    int x_co = Math.round(x);
                    int y_co = Math.round(y);
                    Point x_y_points = new Point(x_co, y_co);

                    // Screen pixels become coordinates with the current camera, so the path
                    // follows the map as it appears while drawing.
                    LatLng latLng = mMap.getProjection().fromScreenLocation(x_y_points);
                    Double latitude = latLng.latitude;
                    Double longitude = latLng.longitude;

                    int eventAction = motionEvent.getAction();

                    switch (eventAction) {
                        // A null rectangle leaves the path empty, and touch up then does nothing.
                        case MotionEvent.ACTION_DOWN:
                            // finger touches the screen
                            mPolygonPoints.clear();
                            mMapPolygonFrame = mBoundingLatLng.getRectangleBounds();
                            if (mMapPolygonFrame != null) {
                                mPolygonPoints.add(new LatLng(latitude, longitude));
                            }
                            break;
                        case MotionEvent.ACTION_MOVE:
                            // finger moves on the screen
                            mPolygonPoints.add(new LatLng(latitude, longitude));
                            // The whole line is redrawn on each move because a polyline's points
                            // are given at creation.
                            drawInitialPolyline();
                            break;
                        case MotionEvent.ACTION_UP:
                            // finger leaves the screen
                            HmLog.d(TAG, "onTouchEvent", "Drawing map");
                            // Only a stroke that began with a valid frame is finished.
                            if (mMapPolygonFrame != null) {
                                if (null != mInitPolyline)
                                    mInitPolyline.remove();
                                mInitPolyline = null;
                                // The down event added at least one point, which
                                // LatLngBounds.Builder.build needs.
                                mBoundingLatLng = new HmLatLngBounds(buildFreeDrawBoundingBox());
                                mResetFreeDrawBounds = true;

                                // Fits the camera to the stroke with 10 px padding. The idle that
                                // follows reloads markers for the new view when the zoom or center
                                // changed enough, and in draw mode LoadMapSuccessRunnable then
                                // filters them by this path.
                                mMap.moveCamera(CameraUpdateFactory.newLatLngBounds(mBoundingLatLng.getLatLngBounds(), 10));
                                // Touches reach the map's children again so it can pan and zoom;
                                // draw mode itself stays on.
                                listingMapView.mHideTouchEventsFromChildren = false;
                                // Redraws only the markers inside the stroke, then the overlay.
                                removeNonPolylineMarkers();
                            }
                            break;
                    }
                }
            }
        };
    }

    /**
     * The smallest box holding every point of the drawn path.
     */
    private LatLngBounds buildFreeDrawBoundingBox() {
        LatLngBounds.Builder builder = new LatLngBounds.Builder();

        for (LatLng latLng : mPolygonPoints) {
            builder.include(latLng);
        }
        HmLog.d(TAG, "buildFreeDrawBoundingBox", "zzzzz: build bounds: ");
        return builder.build();
    }

    /**
     * setMarkers clears the whole map, so the overlay polygon is drawn again afterwards.
     */
    private void removeNonPolylineMarkers() {
        setMarkers(mPolygonPoints);
        drawPolygon();
    }

    /**
     * Copies a favorite change made elsewhere into matching list rows; does nothing while
     * detached.
     */
    public void updateFavorite(HmListing listing) {
        if (isAdded() && null != mAdapter)
            mAdapter.updateFavorite(listing);
    }

    /**
     * A new empty adapter replaces the old one rather than clearing it, so the pager drops every
     * page at once. Does nothing while detached.
     */
    private void clearMapAdapter() {
        if (isAdded()) {
            mapAdapter = new HmMapListingImagesAdapter(getActivity(), new ArrayList<HmImage>());
            mapListingsListView.setAdapter(mapAdapter);
        }
    }

    /**
     * Empties the page cache, the requested-page set, the indicator rows and the list, and lets
     * the loader show again. mAdapter must exist, which onCreate ensures.
     */
    public void clearCache() {
        requestedSections.clear();
        mListingsMap.clear();
        mIndicatorMap.clear();
        mAdapter.clear();
        mPreloaderShown = false;
    }

    /**
     * Empties the tray pager, shows a preloader in its place and requests the full listing. The
     * request is tagged with TAG so onPause and onStop cancel it; the result reaches
     * LoadListingListener.
     */
    public void loadListing(String listingId) {
        if (listingId != null) {
            clearMapAdapter();
            mapListingApiLoadPlaceHolder.getImageView().setScaleType(ImageView.ScaleType.CENTER_CROP);
            AnimationDrawable preloader = UiHelper.getPreloaderDrawable(HmApplication.getInstance().getApplicationContext());
            mapListingApiLoadPlaceHolder.setPlaceholderImage(preloader);
            // The result is handled by LoadListingSuccessRunnable or LoadListingFailureRunnable on
            // the UI thread.
            HmApplication.getInstance().getListingManager().getListingWithProperty(listingId, new LoadListingListener(this), TAG);
        }
    }

    public void loadInitialListingsFromApi() {
        loadInitialListingsFromApi(mMainBoundingLatLng);
    }

    /**
     * Starts a fresh list search over the given region: shows progress, drops every cached page,
     * resets paging and the tour step, then requests page 1.
     */
    public void loadInitialListingsFromApi(HmLatLngBounds bounds) {
        HmLog.d(TAG, "loadInitialListingsFromApi", "xasdf - startProcessing");
        startProcessing();
        clearCache();
        // A new search may have more pages even if the last one ended.
        mIsLastPage = false;
        // The first page of a new search goes through getTourListings again.
        mListingToursInitialized = false;
        loadListingsFromApi(1, bounds);
    }

    /**
     * Requests markers for the map region unless a marker request is in flight. It shows a loading
     * message except during the first load and sets the results label to a loading text until
     * setMarkers replaces it.
     */
    public void loadMapListingsFromApi(boolean fromSearch) {
        if (!mMapLoadingListings) {
            mMapLoadingListings = true;
            // only show the bouncing ball for the first load
            if (!mFirstMapLoad) {
                HmLog.d(TAG, "loadMapListingsFromApi", "xasdf - clearProcessing");
                clearProcessing();

                HmLog.d(TAG, "loadMapListingsFromApi", "xasdf - startProcessing");
                ((HmBaseActivity) getActivity()).startProcessing(getResources()
                        .getString(com.ixvero.android.R.string.hm_loading_data));
            }

            HmLog.d(TAG, "loadMapListingsFromApi", "zzzzz - invoking getListings: ");

            // Replaced by the "displaying N" label when setMarkers runs.
            resultsTextView.setText(com.ixvero.android.R.string.hm_load_results_ellipsis);

            resultsTextView.setVisibility(View.VISIBLE);

            HmLog.d(TAG, "loadMapListingsFromApi", "yyyyy - Calling getMapListing with bounds: ");

            final MapMarkerSetListener mListener = new MapMarkerSetListener(this, fromSearch);

            // the current search, as the list reads it, so filters applied or reset show here too
            mSearchCriteria = HmApplication.getInstance().getListingManager().getCurrentSearchCriteria();
            // The request carries no tag, so the TAG-based cancels in onPause and onStop do not
            // reach it.
            HmApplication.getInstance().getListingManager().getMapListings(mSearchCriteria, mBoundingLatLng,
                    mListener,
                    null);
        }
    }

    /**
     * Resets the selection, the tray and the marker set before loading, so the response replaces
     * the markers in LoadMapSuccessRunnable.
     */
    public void loadInitialMapListingsFromApi(boolean fromSearch) {
        HmLog.d(TAG, "loadInitialMapListingsFromApi", "yyyyy - Entered");

        clearSelectedMarkerAndTray();
        clearMapAdapter();
        // LoadMapSuccessRunnable only stores a response while this is null.
        mMapMarkerSet = null;
        loadMapListingsFromApi(fromSearch);
    }

    /**
     * Page request over the list region with preloaders on and not from a pull.
     */
    public void loadListingsFromApi(int pageNumber) {
        loadListingsFromApi(pageNumber, true, false, mMainBoundingLatLng);
    }

    public void loadListingsFromApi(int pageNumber, HmLatLngBounds bounds) {
        loadListingsFromApi(pageNumber, true, false, bounds);
    }

    /**
     * Page request over the list region with caller-chosen preloader and pull flags.
     */
    public void loadListingsFromApi(int pageNumber, boolean showPreloaders, boolean fromPull) {
        loadListingsFromApi(pageNumber, showPreloaders, fromPull, mMainBoundingLatLng);
    }

    /**
     * Loads one list page. A page already requested is skipped and releases the gate, a page
     * already cached is only made current, and any other page is recorded, any earlier request
     * sent with fetchListingsKey is cancelled, and the page is sent. Its response reaches
     * ListingSetListener.
     */
    public void loadListingsFromApi(int pageNumber, boolean showPreloaders, boolean fromPull, HmLatLngBounds bounds) {
        HmLog.d(TAG, "loadListingsFromApi", "zzzzz - mLoadingListings: " + mLoadingListings);
        if (!mLoadingListings) {
            mLoadingListings = true;

            // A repeat request frees the gate at once and ends a pull gesture that asked for it.
            if (requestedSections.contains(pageNumber)) {
                HmLog.d(TAG, "loadListingsFromApi", "zzzzz - requested sections contains - page: " + pageNumber);
                HmLog.d(TAG, "loadListingsFromApi", "zzzzz - requested sections contains - mListingsMap size: " + mListingsMap.size());
                mLoadingListings = false;
                if (mScroller != null && fromPull) {
                    mScroller.resetState();
                }
            } else if (mListingsMap.containsKey(pageNumber)) {
                HmLog.d(TAG, "loadListingsFromApi", "zzzzz - mListingsMap contains page" + pageNumber);
                mSearchListings = mListingsMap.get(pageNumber);
            } else {
                HmLog.d(TAG, "loadListingsFromApi", "zzzzz - mListingsMap does not contain page: " + pageNumber);
                boolean clearProcessing = false;
                // only show the bouncing ball for the first page
                if (pageNumber == 1 && !mListingsMap.containsKey(pageNumber)) {
                    if (!mPreloaderShown) {
                        HmLog.d(TAG, "loadListingsFromApi", "xasdf - clearProcessing");
                        clearProcessing();
                        EventBus.getDefault().post(new GenericEvent("ListingsLoadComplete"));

                        if (showPreloaders) {
                            HmLog.d(TAG, "loadListingsFromApi", "xasdf - startProcessing");
                            ((HmBaseActivity) getActivity()).startProcessing(getResources()
                                    .getString(com.ixvero.android.R.string.hm_loading_data));
                        }
                    }
                    clearProcessing = true;
                }

                HmLog.d(TAG, "loadListingsFromApi", "zzzzz - adding requested sections - page: " + pageNumber);
                // Recorded before sending so repeated scroll callbacks do not ask for the same
                // page again.
                requestedSections.add(pageNumber);

                // Drops any earlier list request sent with fetchListingsKey before this one goes
                // out.
                getHttpManager().cancelRequests(fetchListingsKey);

                HmLog.d(TAG, "loadListingsFromApi", "zzzzz - clearProcessing before getListings: " + clearProcessing);
                final boolean fClearProcessing = clearProcessing;
                mSearchCriteria = HmApplication.getInstance().getListingManager().getCurrentSearchCriteria();
                // Stops onScroll from paging until this page's response is handled.
                mListingsResultComplete = false;
                HmLog.d(TAG, "loadListingsFromApi", "xbncx - mListingsResultComplete = false");

                final ListingSetListener mListener = new ListingSetListener(this, fromPull, pageNumber, fClearProcessing);
                // The first request of a search uses the tour listings call with the user id;
                // later ones pass the current appointment set.
                if (mListingToursInitialized) {
                    HmLog.d(TAG, "loadListingsFromApi", "y4444 - getListings ");
                    HmApplication.getInstance().getListingManager().getListings(mSearchCriteria,
                            currentSort, pageNumber, 20, bounds,
                            HmApplication.getInstance().getTourManager().getCurrentAppointmentSet(), mListener, null);
                } else {
                    HmLog.d(TAG, "loadListingsFromApi", "y4444 - getTourListings ");

                    HmApplication.getInstance().getListingManager().getTourListings(HmApplication.getUserId_2(), mSearchCriteria, currentSort, pageNumber,
                            20, bounds, mListener, null);
                }
            }
        }
    }

    /**
     * Reloads whichever panel is active: the list from page 1, or the map markers.
     */
    public void loadFromApi() {
        if (getListMapState() != 1) {
            HmLog.d(TAG, "loadFromApi", "xasdf - loadInitialListingsFromApi - startProcessing");
            loadInitialListingsFromApi();
        } else {
            loadInitialMapListingsFromApi(false);
        }
    }

    /**
     * Writes the text query into the shared criteria, then reloads the active panel; the map load
     * is marked as search-driven.
     */
    public void searchByLocationAndLoadFromApi(String location) {
        searchByLocation(location);

        if (getListMapState() != 1) {
            HmLog.d(TAG, "searchByLocationAndLoadFromApi", "xasdf - loadInitialListingsFromApi");
            loadInitialListingsFromApi();
        } else {
            loadInitialMapListingsFromApi(true);
        }
    }

    /**
     * Selects a cluster: the previous pin is restored, the cluster is marked selected and
     * recorded, and any single-marker selection is dropped. The tray and camera are not moved.
     */
    public void displayMapClusterItem(HmMapMarker clusterMarker) {
        mSetMarkerIgnore = false;
        refreshLastMarker();

        // Clusters also carry a listing id, which becomes the current id.
        setCurrentListingId(clusterMarker.getListing_id());
        // select this marker and track
        clusterMarker.setSelected(true);
        setLastCluster(clusterMarker);

        HmMapMarker.MarkerColorEnum markerColorEnum = HmMapMarker.MarkerColorEnum.normal;
        Marker marker = null;
        if (marker != null) {
            try {
                BitmapDescriptor bitmapDescriptor;
                bitmapDescriptor = BitmapDescriptorFactory.fromBitmap(
                        HmMapMarker.renderBitmap(getActivity(),
                                Integer.toString(clusterMarker.getCount().intValue()),
                                markerColorEnum));
                marker.setIcon(bitmapDescriptor);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        // Keeps the selection to one kind, as displayMapListingItem does the other way.
        lastMarker = null;
        HmLog.d(TAG, "refreshMarkerByListing", "zzzzz: invoking slideListings: ");
    }

    /**
     * Selects or deselects a single marker: restores the previous pin, repaints this one, centers
     * the camera on it, then loads its listing into the tray when selected or slides the tray down
     * when not. refreshPager doubles as the new selection state.
     */
    public void displayMapListingItem(HmMapMarker mapMarker, boolean refreshPager, Marker marker) {
        HmLog.d(TAG, "displayMapListingItem", "ttttt - refreshLastMarker");
        // Runs before lastMarker is replaced, so the previous pin is the one restored.
        refreshLastMarker();

        HmLog.d(TAG, "displayMapListingItem", "ttttt - setCurrentListingId - mapMarker.getListing_id() = " + mapMarker.getListing_id());
        setCurrentListingId(mapMarker.getListing_id());

        setLastCluster(null);
        lastMarker = mapMarker;
        HmLog.d(TAG, "displayMapListingItem", "ttttt - lastMarker.setSelected: " + refreshPager);
        // The pin icon is drawn from this flag, so it is set before setIcon.
        lastMarker.setSelected(refreshPager);

        if (marker != null) {
            HmLog.d(TAG, "displayMapListingItem", "ttttt - marker.setIcon: ");
            marker.setIcon(mapMarker.getMarkerBitmap(HmApplication.getInstance().getApplicationContext()));
        }

        mScrollAndMoveCamera = false;
        // The centering animation below ends in a camera idle; this flag makes that idle only
        // record the camera, keeping the selection and markers.
        mSetMarkerIgnore = true;

        // center the camera on the tapped marker
        if (marker != null) {
            CameraUpdate cu = CameraUpdateFactory.newLatLng(marker.getPosition());
            mMap.animateCamera(cu);
        }

        // load the selected listing, otherwise hide the listings
        if (refreshPager) {
            // The tray slides up later, in LoadListingSuccessRunnable, once the listing has
            // arrived.
            if (mapMarker.getListing_id() != null) {
                loadListing(Long.toString(mapMarker.getListing_id().longValue()));
            }
        } else {
            // A deselected marker hides the tray.
            slideListings(refreshPager);
        }
    }

    /**
     * A null argument clears the cluster selection.
     */
    public void setLastCluster(HmMapMarker clusterMarker) {
        lastCluster = clusterMarker;
    }

    /**
     * Draws the overlay with the current frame as the outer ring and the drawn path as its hole.
     */
    private void drawPolygon() {
        drawPolygon(mMapPolygonFrame, mPolygonPoints);
    }

    /**
     * Replaces the live stroke line with one through every point drawn so far, 9 px wide in the
     * guide green color.
     */
    private void drawInitialPolyline() {
        HmLog.d(TAG, "drawInitialPolyline", "Entering");
        if (mInitPolyline != null) {
            mInitPolyline.remove();
        }

        mInitPolyline = null;

        PolylineOptions polylineOptions = new PolylineOptions();
        polylineOptions.width(9).color(UiHelper.getColor(com.ixvero.android.R.color.hm_guide_green));

        polylineOptions.addAll(mPolygonPoints);
        mInitPolyline = mMap.addPolyline(polylineOptions);
    }

    /**
     * Draws the frame as a filled polygon with the path cut out as a hole, so the area outside the
     * drawn shape is shaded. Both lists must be non-empty; the previous polygon is removed first.
     */
    private void drawPolygon(List<LatLng> frame, List<LatLng> path) {
        HmLog.d(TAG, "drawPolygon", "Entering");
        if (path != null && path.size() != 0 && frame != null && frame.size() != 0) {
            if (mPolygon != null) {
                mPolygon.remove();
            }

            mPolygon = null;

            PolygonOptions mRectOptions = new PolygonOptions();
            // The frame is the outer ring, so the shading reaches as far as expandPanningFrame
            // widened it.
            mRectOptions.addAll(frame);
            mRectOptions.strokeColor(UiHelper.getColor(com.ixvero.android.R.color.hm_guide_green));
            mRectOptions.strokeWidth(9);
            // The hole leaves the drawn area unshaded.
            mRectOptions.addHole(path);
            mRectOptions.fillColor(0x1A1F4C76);
            mPolygon = mMap.addPolygon(mRectOptions);
        }
    }

    /**
     * Deselects the current-location button; when the map's my-location layer is on, command 103
     * is run through the permission check with a false request.
     */
    private void startSearch() {
        currentLocationImageView.setSelected(false);

        if (mMap.isMyLocationEnabled()) {
            checkPermissions(103, false);
        }
    }

    /**
     * Starts a text search: resets the map region to the market, writes the query and reloads the
     * active panel, then updates the location controls.
     */
    private static void initiateEditorSearch(HmListingFragment mFragment, String searchText) {
        mFragment.mBoundingLatLng = mFragment.marketBounds.getHmBoundingLatLng();
        mFragment.searchByLocationAndLoadFromApi(searchText);
        mFragment.startSearch();
    }


    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        HmPlaceAdapter.PlaceAutocomplete place = (HmPlaceAdapter.PlaceAutocomplete) parent.getItemAtPosition(position);
        HmLog.d(TAG, "onItemClick", "w1234 - entered");

        // A shown network error or a missing suggestion stops the search.
        if ((getBaseActivity() != null && getBaseActivity().checkNetworkAndShowError()) ||
                place == null) {
            return;
        }
        // Without market bounds the map region keeps its current value.
        if (marketBounds != null) {
            mBoundingLatLng = marketBounds.getHmBoundingLatLng();
        }
        startSearch();
        HmLog.d(TAG, "onItemClick", "w1234 - calling getLocationByPlaceId");
        getLocationByPlaceId(place);
    }

    /**
     * Empties the text query in the shared criteria before the bounds-based reloads that follow
     * it.
     */
    private void clearSearchLocation() {
        mSearchCriteria = HmApplication.getInstance().getListingManager().getCurrentSearchCriteria();
        mSearchCriteria.setQ("");
        HmApplication.getInstance().getListingManager().setCurrentSearchCriteria(mSearchCriteria);
    }

	/**
	 * Fetches the picked place and turns it into a search region for the active panel. A market
	 * name uses the market's box, a route falls back to a text search on its first part, a
	 * viewport of reasonable size is used as-is, and otherwise a box is built around the place's
	 * center. A failed lookup also falls back to a text search.
	 */
	private void getLocationByPlaceId(final HmPlaceAdapter.PlaceAutocomplete place) {
		// list/map state 1 is the map
		final boolean listSelected = getListMapState() != 1;
		HmLog.d(TAG, "getLocationByPlaceId", "w1234 - entered");
		PendingResult<PlaceBuffer> placeResult = Places.GeoDataApi
				.getPlaceById(mGoogleApiClient, place.placeId.toString());
		// The callback comes back asynchronously, after the suggestion dropdown has closed.
		placeResult.setResultCallback(new ResultCallback<PlaceBuffer>() {
			@Override
			public void onResult(@NonNull PlaceBuffer places) {
				HmLog.d(TAG, "getLocationByPlaceId", "w1234 - callback entered - setting default bounds");
				Float zoomLevel = null;
				// Both a successful status and at least one place are needed to use the result.
				if (places.getStatus().isSuccess() && places.getCount() > 0) {
					// The active panel's region is first reset to the market so a pick does not
					// build on an older narrower region.
					if(listSelected){
						mMainBoundingLatLng = marketBounds.getHmBoundingLatLng();
					}
					else{
						mBoundingLatLng = marketBounds.getHmBoundingLatLng();
					}
					HmLog.d(TAG, "getLocationByPlaceId", "w1234 - has a place");
					final Place myPlace = places.get(0);
					clearSearchControls();
					// The market is matched by the place's name.
					HmMarket market = HmApplication.getInstance().getOnboardingManager().findMarketInList(myPlace.getName().toString());
					HmLog.d(TAG, "getLocationByPlaceId", new StringBuilder().append("w1234 - viewPort: ").append(myPlace.getViewport() != null ? myPlace.getViewport().toString() : "null").toString());
					// hasBounds is the negation of HmLocationManager.boundingCoordinatesAreEqual
					// for the viewport.
					boolean hasBounds = !HmLocationManager.boundingCoordinatesAreEqual(myPlace.getViewport());
					boolean overrideViewPort = false;
					if (market != null) {
						// The list reloads directly with the market box.
						if(listSelected){

							mMainBoundingLatLng = market.getBounding_box().getHmBoundingLatLng();
							clearSearchLocation();
							loadFromApi();

						}
						else{
							mBoundingLatLng = market.getBounding_box().getHmBoundingLatLng();
							// The map sets first-load mode and moves to the market center; the
							// idle that follows then loads markers for the area shown.
							mFirstMapLoad = true;
							moveInitialZoom();
						}
					}
					else {
						// Routes are searched as text rather than by viewport.
						boolean isRoute = HmLocationManager.isRoute(myPlace.getPlaceTypes());
						if(isRoute){
							HmLog.d(TAG, "getLocationByPlaceId", "w1234 - is a route");
							String searchString;
							searchString = !Helper.hasData(place.toString()) ? null : place.toString();
							// Only the text before the first comma is searched; for example "Elm
							// Street, Springfield" becomes "Elm Street".
							String searchStringArray[] = searchString.split(",");
							if(searchStringArray.length > 0){
								searchString = searchStringArray[0];
							}
							searchByLocationAndLoadFromApi(searchString);
							// The place buffer is released on each path, including this early
							// return.
							places.release();
							return;
						}
						// A viewport is used only when HmLatLngBounds.distanceTo gives a size that
						// isReasonablePlaceTypeDistance accepts for the place's types; otherwise a
						// made-up box is used.
						if (hasBounds) {
							HmLog.d(TAG, "getLocationByPlaceId", "w1234 - viewport has bounds");
							HmLatLngBounds myLatLngBounds = new HmLatLngBounds(myPlace.getViewport());
							// The viewport's distance value is checked against the place's types.
							Float distance = myLatLngBounds.distanceTo();
							HmLog.d(TAG, "getLocationByPlaceId", "w1234 - viewport distance: " + Float.toString(distance.floatValue()));
							boolean isGoodDistance = HmLocationManager.isReasonablePlaceTypeDistance(myPlace.getPlaceTypes(), distance);
							HmLog.d(TAG, "getLocationByPlaceId", new StringBuilder().append("w1234 - isGoodDistance: ").append(isGoodDistance).toString());
							if (!listSelected) {
								mBoundingLatLng = myLatLngBounds;
							}
							else{
								mMainBoundingLatLng = myLatLngBounds;
							}
							// A usable viewport drives both the reload and the camera fit.
							if (isGoodDistance) {
								clearSearchLocation();
								loadFromApi();
								HmLog.d(TAG, "getLocationByPlaceId", "w1234 - loadFromApi");
								HmLog.d(TAG, "getLocationByPlaceId", "w1234 - moveCamera by bounds");
								mMap.moveCamera(CameraUpdateFactory.newLatLngBounds(myLatLngBounds.getLatLngBounds(), mPadding));
							}
							else {
								// A viewport judged too large or too small for the place type
								// falls back to the made-up box below.
								overrideViewPort = true;
							}
						}
						else {
							overrideViewPort = true;
						}
						if (overrideViewPort) {
							HmLog.d(TAG, "getLocationByPlaceId", "w1234 - overrideViewPort is true");
							// Turning first-load mode off makes the idle after this camera move go
							// through the zoom and distance checks instead.
							mFirstMapLoad = false;
							HmLog.d(TAG, "getLocationByPlaceId", new StringBuilder().append("w1234 - zoomLevel: ").append(zoomLevel).toString());
							HmLog.d(TAG, "getLocationByPlaceId", new StringBuilder().append("w1234 - myPlace.getPlaceTypes(): ").append(myPlace.getPlaceTypes() != null ? myPlace.getPlaceTypes().toString() : "null").toString());
							// The box is as tall as the type-based height and as wide as that
							// height times the screen aspect ratio, in the units
							// HmLatLngBounds(center, width, height) takes. Example: height 0.04
							// with ratio 0.5625 gives width 0.0225.
							double height = HmLocationManager.getSplitHeightByPlaceType(myPlace.getPlaceTypes());
							HmLog.d(TAG, "getLocationByPlaceId", new StringBuilder().append("w1234 - height: ").append(height).toString());
							LatLng center = myPlace.getLatLng();
							HmLog.d(TAG, "initialize", "yyyyy - map width: " + mMainLayout.getWidth());
							HmLog.d(TAG, "initialize", "yyyyy - map height: " + mMainLayout.getHeight());
							// Recomputed from the main layout, which is laid out by the time a
							// user picks a suggestion.
							mMapAspectRatio = ((float) mMainLayout.getWidth()) / ((float) mMainLayout.getHeight());
							double width = height * ((double) mMapAspectRatio);
							HmLog.d(TAG, "getLocationByPlaceId", new StringBuilder().append("w1234 - height: ").append(height).toString());
							HmLog.d(TAG, "getLocationByPlaceId", new StringBuilder().append("w1234 - width: ").append(width).toString());
							HmLog.d(TAG, "getLocationByPlaceId", "w1234 - center: " + center.toString());
							HmLatLngBounds myLatLngBounds = new HmLatLngBounds(center, width, height);

							HmLog.d(TAG, "getLocationByPlaceId", "w1234 - homemade bounds: " + myLatLngBounds.getLatLngBounds().toString());
							// Only the active panel's region is replaced; the camera moves either
							// way.
							if (listSelected) {
								mMainBoundingLatLng = myLatLngBounds;
							}
							else{
								mBoundingLatLng = myLatLngBounds;
							}
							HmLog.d(TAG, "getLocationByPlaceId", "w1234 - moveCamera by newLatLngBounds for override");
							mMap.moveCamera(CameraUpdateFactory.newLatLngBounds(myLatLngBounds.getLatLngBounds(), mPadding));
							clearSearchLocation();
							loadFromApi();
						}
					}
				}
				else {
					HmLog.d(TAG, "getLocationByPlaceId", "w1234 - no list of places - search by location");
					// An empty suggestion description searches with a null query.
					String searchString = !Helper.hasData(place.toString()) ? null : place.toString();
					searchByLocationAndLoadFromApi(searchString);
				}
				// Releases the place buffer after the result has been used.
				places.release();
			}
		});
	}

	/**
	 * Hides the active box's keyboard and dropdown, turns the location layer off, and stores the
	 * query in the shared criteria for the next load.
	 */
	public void searchByLocation(String value) {
		clearSearchControls();
		mSearchCriteria = HmApplication.getInstance().getListingManager().getCurrentSearchCriteria();
		mSearchCriteria.setQ(value);
		HmApplication.getInstance().getListingManager().setCurrentSearchCriteria(mSearchCriteria);
	}

	private void clearSearchControls() {
		clearAutoCompleteText();
		disableLocation();
	}

	/**
	 * Acts on the active panel's search box; keeps its text.
	 */
	public void clearAutoCompleteText() {
		AutoCompleteTextView autoCompleteTextView = getListMapState() != 1 ? locationListingsEditText : locationMapEditText;
		UiHelper.hideKeyboard(autoCompleteTextView);

		autoCompleteTextView.dismissDropDown();
	}

	/**
	 * Runs command 105 through the permission check with the requested on/off state.
	 */
	public void setCurrentLocationControls(boolean currentLocation) {
		checkPermissions(105, currentLocation);
	}

	/**
	 * Turns the my-location layer off without touching location updates; SecurityException is
	 * printed and ignored. The map must be ready.
	 */
	private void disableLocation() {
		mLocationEnabled = false;
		HmLog.d(TAG, "disableLocation", "setting MyLocation to false ");

		try {
			mMap.setMyLocationEnabled(false);
		}
		catch (SecurityException e) {
			e.printStackTrace();
		}
		currentLocationImageView.setSelected(false);
	}

	@Subscribe(sticky = true, threadMode = ThreadMode.MAIN)
	public void onEvent(HmToursLoadedEvent event) {
		HmLog.d(TAG, "onEvent", "y2222 - HmToursLoadedEvent");
		// sourceActivity is compared with this class's simple name.
		if (event.sourceActivity.equals(this.getClass().getSimpleName())) {
			// Removing the sticky event keeps a later registration from handling the same load
			// again.
			EventBus.getDefault().removeStickyEvent(HmToursLoadedEvent.class);
			HmLog.d(TAG, "onEvent", "y2222 - Matches: " + this.getClass().getSimpleName());

			HmSearchListingsActivity context = ((HmSearchListingsActivity) getActivity());

			if (context != null) {
				// refresh the listings' appointment data
				if (mAdapter != null && isAdded()) {
					// Rebuilds the appointment lookup before the adapter redraws tour badges with
					// it.
					HmApplication.getInstance().getTourManager().getCurrentAppointmentSet().createListingAppointmentMap();
					mAdapter.setCurrentAppointmentSet(HmApplication.getInstance().getTourManager().getCurrentAppointmentSet());
					mAdapter.notifyDataSetChanged();
				}
			}
		}
	}

	@Override
	public void onEvent(GenericEvent event) {
		super.onEvent(event);

		switch (event.signalText) {
			// Only a dialog is shown; the heart buttons keep the state they had.
			case "FavoriteError":
				if (getBaseActivity() != null) {
					HmAlertDialog.newInstance(getString(R.string.hm_were_sorry), getString(R.string.hm_unable_to_save_favorite))
							.setPositiveText(getString(R.string.hm_ok))
							.setPositiveClick(new HmAlertDialog.OnDialogClick() {
								@Override
								public void onClick() {
								}
							}).show(getBaseActivity());
				}
				break;
		}
	}

	@Override
	public boolean onBackPressed() {

		return false;
	}

	/**
	 * Pager adapter for the map tray's images. It inflates one page per image and loads the URL
	 * with Glide.
	 */
	public static class HmMapListingImagesAdapter extends HmHeroImageAdapter {

		/**
		 * Weak so the adapter does not keep the activity reachable.
		 */
		private WeakReference<Activity> mActivity;

		HmMapListingImagesAdapter(Activity activity, ArrayList<HmImage> imageArrayList) {
			super(activity, imageArrayList);
			mActivity = new WeakReference<>(activity);
			HmLog.d(TAG, "HmMapListingImagesAdapter - constructor", "Entered");
		}

		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			HmLog.d(TAG, "HmMapListingImagesAdapter - instantiateItem", "Entered");
			LayoutInflater inflater = (LayoutInflater) HmApplication.getInstance().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			View contentView;
			contentView = inflater.inflate(R.layout.item_map_property_image, null, false);
			String imageUrl = imageArrayList.get(position).getUrl();
			if (imageUrl != null) {
				final HmLargeImageViewWithPlaceholder preloaderImageView = (HmLargeImageViewWithPlaceholder) contentView.findViewById(R.id.hm_map_property_image_view);
				preloaderImageView.getImageView().setScaleType(ImageView.ScaleType.CENTER_CROP);

				// The listener is read at tap time, so one set after the page was built still
				// works.
				preloaderImageView.getImageView().setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {

						if (onPagerClickListener != null) {
							onPagerClickListener.onClick();
						}

					}
				});

				// With no activity left the page is added without an image.
				if (mActivity.get() != null) {
					Glide.with(mActivity.get())
							.load(imageUrl)
							.crossFade()
							.into(new ViewTarget<HmImageViewWithPlaceholder, GlideDrawable>(preloaderImageView) {
								@Override
								public void onResourceReady(GlideDrawable resource, GlideAnimation<? super GlideDrawable> glideAnimation) {
									preloaderImageView.setImage(resource.getCurrent());
									preloaderImageView.stopAnimation();
								}

								@Override
								public void onLoadFailed(Exception e, Drawable errorDrawable) {
									// do nothing
								}
							});
				}
			}
			// The page view itself is returned as the key that identifies this page.
			container.addView(contentView, 0);
			return contentView;
		}

	}

	/**
	 * List adapter with three row kinds: real listings, recognised by a non-null id, and id-less
	 * placeholder rows whose stored view type is either hidden (1) or the "more" indicator (2).
	 */
	public static class HmSearchListingsAdapter extends ArrayAdapter<HmListing> {

		private String TAG = HmSearchListingsAdapter.class.getSimpleName();

		static final int VIEW_TYPE_LISTING = 0;
		static final int VIEW_TYPE_HIDDEN = 1;
		static final int VIEW_TYPE_INDICATOR = 2;

		/**
		 * Set by the list scroll listener; ViewHolder.setData defers image loads while it is a
		 * fling.
		 */
		int mScrollState;
		int mScrollMode;
		private List<HmListing> mListings;
		private HmSortEnum mSort;
		/**
		 * Reset to false by onResume and set true when a row's image load is deferred during a
		 * fling.
		 */
		boolean mInitialized;
		private OnListingClickListener listingClickListener;
		private OnFavoriteListingClickListener favoriteListingClickListener;
		private WeakReference<HmListingFragment> wFragment;
		/**
		 * Tour data set by the tours-loaded event.
		 */
		HmTourSet currentAppointmentSet = null;

		HmSearchListingsAdapter(HmListingFragment fragment, List<HmListing> objects, OnListingClickListener listingClickListener, OnFavoriteListingClickListener favoriteListingClickListener) {
			super(fragment.getActivity(), 0, objects);
			mListings = objects;
			this.listingClickListener = listingClickListener;
			this.favoriteListingClickListener = favoriteListingClickListener;
			wFragment = new WeakReference<>(fragment);
			if (mSort == null) {
				mSort = HmSortEnum.HM_SORT_NONE_ENUM;
			}

		}

		void setCurrentAppointmentSet(HmTourSet hmTourSet) {
			this.currentAppointmentSet = hmTourSet;
		}

		@Override
		public int getViewTypeCount() {
			// ListView needs this to cover every value getItemViewType returns: 0, 1 and 2.
			return 3;
		}
		@Override
		public int getItemViewType(int position) {

			// A row with an id is a listing; otherwise its own view type decides.
			HmListing data = getItem(position);
			if (data.getId() != null) {

				return VIEW_TYPE_LISTING;
			}
			else {

				return data.getViewType();
			}

		}

		@NonNull
		@Override
		public View getView(int position, View convertView, @NonNull ViewGroup parent) {

			// Returns null when the fragment or its activity is gone.
			HmDuration callTime = new HmDuration();

			HmListingFragment fragment = wFragment.get();
			// Rows are built only while the fragment and its activity are alive.
			if (fragment == null) return null;

			Activity activity = fragment.getActivity();
			if (activity == null) return null;

			int viewType = getItemViewType(position);

			switch (viewType) {
				case VIEW_TYPE_LISTING: {
					ViewHolder holder;

					// A recycled row reuses its holder, which rebinds to the new position's
					// listing.
					if (convertView == null) {

						LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
						convertView = inflater.inflate(R.layout.item_listview_listing, parent, false);

						callTime.reset();
						holder = new ViewHolder(convertView, getItem(position), wFragment, this);
						convertView.setTag(holder);

					}
					else {

						holder = (ViewHolder) convertView.getTag();
					}

					callTime.reset();

					// setData rebinds every view, including images, on each call.
					holder.mRefreshImages = true;
					holder.setData(this.getItem(position));
					callTime.reset();

					break;
				}

				case VIEW_TYPE_HIDDEN: {
					// Hidden rows get a new bare View each time, so the old indicator row shows no
					// content.
					convertView = new View(activity);
					break;
				}

				// The indicator row inflates the footer layout with a loading image.
				case VIEW_TYPE_INDICATOR: {

					IndicatorViewHolder h;

					if (convertView == null) {

						LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
						convertView = inflater.inflate(R.layout.item_listing_footer, parent, false);

						ImageView iView = (ImageView) convertView.findViewById(R.id.listing_footer_loading_indicator);

						h = new IndicatorViewHolder(iView);
						iView.setTag(h);

					}
					else {

						h = (IndicatorViewHolder) convertView.getTag();
					}

					break;

				}

				default:
					break;
			}
			return convertView;
		}

      /**
       * Image indicator view holder.
       */
		private class IndicatorViewHolder {

			ImageView indicatorImageView;
			public int page;

			IndicatorViewHolder(ImageView view) {
				indicatorImageView = view;
			}

		}

      /**
       * Copies the favorite flag onto every row whose id matches, then redraws the list.
       */
      void updateFavorite(HmListing listing) {
         HmLog.d(TAG, "updateFavorite", "XHEART - entered ");
         for (HmListing lst : mListings) {
            if (lst.getId() != null && lst.getId().equals(listing.getId())) {
               HmLog.d(TAG, "updateFavorite", "ttttt - found match - setting favorite ");
               lst.setFavorite(listing.isFavorite());
            }
         }
         notifyDataSetChanged();
      }




      /**
       * Call listing star updates.
       */

      static class OnAdapterFavoriteUpdate implements HmListing.OnFavoriteUpdated {

          private static final String TAG = OnAdapterFavoriteUpdate.class.getSimpleName();

         /**
          * Weak references let the pending callback not keep the row's views or the fragment's
          * listener reachable.
          */
         WeakReference<ImageButton> wListingFavorite;
         private WeakReference<OnFavoriteListingClickListener> wOnFavoriteListingClickListener;
         private WeakReference<View> wHoldView;
         private HmListing mListing;

         OnAdapterFavoriteUpdate(ImageButton listingFavorite,
                                 OnFavoriteListingClickListener onFavoriteListingClickListener,
                                 View holdView, HmListing inListing) {
            HmLog.d(TAG, "Constructor", "XHEART - entered");
            wListingFavorite = new WeakReference<>(listingFavorite);
            wOnFavoriteListingClickListener = new WeakReference<>(onFavoriteListingClickListener);
            wHoldView = new WeakReference<>(holdView);
            mListing = inListing;
         }

         /**
          * Runs after a list row's favorite change succeeds: records a favorite or unfavorite
          * event labelled LIST, updates the row's heart, and forwards the change to the favorite
          * click listener.
          */
         @Override
         public void favoriteUpdated(HmListing inListing, boolean isFavorite) {
            HmLog.d(TAG, "favoriteUpdated", "XHEART - entered");
            if (inListing != null && inListing.getProperty() != null) {
               String like;
               if (isFavorite) {
                  like = "PROPERTY_FAVORITED";
               } else {
                  like = "PROPERTY_UNFAVORITED";
               }

               HmTrackAs.HmTrackBuilder trackBuilder
                       = new HmTrackAs.HmTrackBuilder(like, CATEGORY, "LIST")
                       .listingId(inListing.getId())
                       .propertyId(inListing.getProperty_id())
                       .propertyName(inListing.getPropertyName());

               HmAppSee.addEvent(trackBuilder.build());
            }

            ImageButton listingFavorite = wListingFavorite.get();
            if (listingFavorite != null) {
               HmLog.d(TAG, "favoriteUpdated", "XHEART - has weak ref to listing favorite - setSelected");
               listingFavorite.setSelected(isFavorite);
            }
            OnFavoriteListingClickListener onFavoriteListingClickListener = wOnFavoriteListingClickListener.get();
            View holdView = wHoldView.get();

            // The listener receives the listing's favorite value as it stands after the update.
            if (onFavoriteListingClickListener != null && mListing != null && holdView != null) {
               HmLog.d(TAG, "favoriteUpdated", "XHEART - has onFavoriteListingClickListener and holdview - call listener");
               onFavoriteListingClickListener.onFavoriteListingClick(holdView, mListing, mListing.isFavorite());
            }

         }

         /**
          * A failure posts "FavoriteError", which onEvent shows as a dialog.
          */
         @Override
         public void favoriteFailed(HmListing inListing, boolean isFavorite, HmException exception) {
            EventBus.getDefault().post(new GenericEvent("FavoriteError"));
         }
      }


      /**
       * View holder for a listing cell.
       */

      public static class ViewHolder {

         /**
          * Cached subviews of one list row, looked up once when the row is inflated and reused
          * whenever the row is recycled.
          */
         final TextView listingName;
         final TextView listingLocation;
         final TextView listingImageCounter;
         final ImageButton listingFavorite;
         final ImageView listingStatus;
         final View hitArea;
         final TextView listingRentRange;
         final TextView listingBedRange;
         final HmCustomImageViewWithPlaceholder loaderImageView;
         final RelativeLayout loaderLayout;

         /**
          * Per-row image pager, filled once the first image has loaded.
          */
         HmViewPager imagesContainer;
         private HmListing mListing;
         /**
          * Timer that polls for the fling to end before starting a deferred image load.
          */
         private Timer loadTimer = null;

         public HmHeroImageAdapter adapter;
         private WeakReference<HmListingFragment> wFragment;
         private WeakReference<HmSearchListingsAdapter> wAdapter;

         private final HmTextView tourBooked;

         /**
          * Set on finger down over the images and reset by setData.
          */
         boolean mTouched;

         /**
          * Pending task of the deferred load and the load it will run.
          */
         private GlideTimerTask mLoadTask = null;
         private LoadData mLoadData;

         /**
          * Set by getView before each bind.
          */
         boolean mRefreshImages;

         public View share;
         public ImageView logo;


         public ViewHolder(View view,
                           HmListing inListing,
                           WeakReference<HmListingFragment> inFragment,
                           HmSearchListingsAdapter inSearchAdapter) {

            mListing = inListing;

            wFragment = inFragment;
            wAdapter = new WeakReference<>(inSearchAdapter);

            imagesContainer = (HmViewPager) view.findViewById(R.id.hm_listing_cell_image_list);
            listingName = (TextView) view.findViewById(R.id.hm_listing_cell_name);
            listingLocation = (TextView) view.findViewById(R.id.hm_listing_cell_address);
            listingImageCounter = (TextView) view.findViewById(R.id.hm_listing_cell_image_counter);

            listingFavorite = (ImageButton) view.findViewById(R.id.hm_listing_cell_favorites);
            listingStatus = (ImageView) view.findViewById(R.id.hm_listing_cell_approval);
            hitArea = view.findViewById(R.id.hm_listing_item_badge_hit_area);

            loaderImageView = (HmCustomImageViewWithPlaceholder) view.findViewById(R.id.hm_listing_cell_imageview);
            loaderLayout = (RelativeLayout) view.findViewById(R.id.hm_listing_cell_main);
            tourBooked = (HmTextView) view.findViewById(R.id.hm_listing_cell_tour_booked);

            listingBedRange = (TextView) view.findViewById(R.id.hm_listing_cell_bed_range);
            listingRentRange = (TextView) view.findViewById(R.id.hm_listing_cell_rent_range);

            // Listeners and the image adapter are made only while the fragment and activity exist.
            HmListingFragment fragment = inFragment.get();
            if (fragment != null) {
               Activity activity = fragment.getActivity();
               if (activity != null) {
                  // One image adapter per row, with a gray background color.
                  adapter = new HmHeroImageAdapter(activity, new ArrayList<HmImage>(),
                      UiHelper.getColor(R.color.hm_guide_button_gray));

                  // Toggles the favorite of the listing bound at tap time; a shown network error
                  // stops it. The callback is registered on the listing first so the result
                  // updates this row's heart.
                  View.OnClickListener onClickListener = new View.OnClickListener() {
                     @Override
                     public void onClick(View v) {
                        if (fragment.getBaseActivity().checkNetworkAndShowError()) {
                           return;
                        }
                        HmLog.d(HmListingFragment.TAG, "ViewHolder.OnClickListener", "XHEART - entered ");
                        HmLog.d(HmListingFragment.TAG, "ViewHolder.OnClickListener", "XHEART - creating onAdapterFavoriteUpdate ");
                        // The callback needs the adapter's favorite listener, so nothing happens
                        // once the adapter is gone.
                        HmSearchListingsAdapter adapter = wAdapter.get();
                        if (adapter != null) {
                           OnAdapterFavoriteUpdate onAdapterFavoriteUpdate =
                               new OnAdapterFavoriteUpdate(
                                   listingFavorite,
                                   adapter.favoriteListingClickListener,
                                   v,
                                   ViewHolder.this.mListing);
                           HmLog.d(HmListingFragment.TAG, "ViewHolder.OnClickListener", "XHEART - setting setOnFavoriteUpdated ");
                           ViewHolder.this.mListing.setOnFavoriteUpdated(onAdapterFavoriteUpdate);
                           if (fragment != null) {
                              fragment.mLikesModified = true;
                           }
                           HmLog.d(HmListingFragment.TAG, "ViewHolder.OnClickListener", "XHEART - calling setFavoriteUpdate ");
                           HmLog.d(HmListingFragment.TAG, "ViewHolder.OnClickListener", "XHEART - setting to " + !ViewHolder.this.mListing.isFavorite());
                           // The new value is the opposite of the listing's current flag.
                           ViewHolder.this.mListing.setFavoriteUpdate(activity, !ViewHolder.this.mListing.isFavorite());
                        }
                     }
                  };

                  // A tap on the status badge shows a tooltip above the status icon with text for
                  // the listing's approval status.
                  hitArea.setOnClickListener(new View.OnClickListener() {
                     @Override
                     public void onClick(View v) {
                        HmListingFragment fragment = wFragment.get();
                        if (fragment != null) {
                           Activity activity = fragment.getActivity();
                           if (activity != null) {
                              UiHelper.showToolTip(activity,
                                  listingStatus,
                                  UiHelper.getRenterStatusToolTipText(mListing.getApprovalStatus()),
                                  Tooltip.Gravity.TOP);
                           }
                        }
                     }
                  });

                  listingFavorite.setOnClickListener(onClickListener);
                  // Keeps the row's image counter in step with the pager; with 8 images, position
                  // 0 shows "1/8".
                  imagesContainer.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
                     @Override
                     public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) { }

                     @Override
                     public void onPageSelected(int position) {
                        int current = mListing.getImages() == null ? 0 : position + 1;
                        int total = mListing.getImages() == null ? 0 : mListing.getImages().size();
                        listingImageCounter.setText(current + "/" + total);
                     }

                     @Override
                     public void onPageScrollStateChanged(int state) { }
                  });
                  // Records that the images were touched and returns false so the pager still
                  // swipes.
                  imagesContainer.setOnTouchListener(new View.OnTouchListener() {
                     @Override
                     public boolean onTouch(View v, MotionEvent event) {
                        switch (event.getAction()) {
                           case MotionEvent.ACTION_DOWN:
                              mTouched = true;
                              break;
                        }
                        return false;
                     }
                  });
                  // A tap on an image opens the listing through the list's click listener.
                  adapter.setOnPagerClickListener(new HmHeroImageAdapter.OnPagerClickListener() {
                     @Override
                     public void onClick() {
                        HmSearchListingsAdapter adapter = wAdapter.get();
                        if (adapter != null && adapter.listingClickListener != null) {
                           adapter.listingClickListener.onListingClick(imagesContainer, mListing);
                        }
                     }
                  });
               }
            }

         }

         /**
          * Rebinds the listing already held, if any.
          */
         public void setData() {
            if (mListing != null) {
               setData(mListing);
            }
         }

         /**
          * Binds a listing to the row: resets the previous row's images, fills text from the
          * listing's pre-formatted fields, shows or hides the tour badge, and loads the first
          * image, delayed while the list is flinging.
          */
         public void setData(HmListing inListing) {
            mTouched = false;
            mListing = inListing;

            // A recycled row may still show another listing's images, so they are cleared first.
            loaderImageView.setVisibility(View.INVISIBLE);
            imagesContainer.setVisibility(View.GONE);
            loaderImageView.getImageView().setImageDrawable(null);
            loaderImageView.stopAnimation();
            loaderImageView.getPlaceholderImage().setImageDrawable(null);
            imagesContainer.setAdapter(null);

            // The pager is made visible again with no adapter until the first image loads.
            listingName.setText(inListing.getPropertyName());
            listingLocation.setText(inListing.getCityState());
            imagesContainer.setVisibility(View.VISIBLE);

            listingFavorite.setSelected(inListing.isFavorite());

            // set up custom formatted info
            listingBedRange.setText(inListing.mListingBedRange);
            listingRentRange.setText(inListing.mListingRentRange);
            listingImageCounter.setText(inListing.mImageCounterText);
            listingStatus.setImageResource(inListing.mStatusResource);


            // A tour shows either a cancelled badge on red or a notified badge with no background;
            // no tour hides the badge.
            HmTour tour = mListing.getTour();
            boolean shouldShowTourBooked = tour != null;
            if (shouldShowTourBooked) {
               Resources res = HmApplication.getInstance().getResources();
               if (tour.isCancelled()) {
                  tourBooked.setText(res.getString(R.string.hm_tour_cancelled));
                  tourBooked.setBackgroundColor(UiHelper.getColor(R.color.hm_guide_red_50));
               } else {

                  tourBooked.setText(res.getString(R.string.hm_property_notified));
                  tourBooked.setBackgroundResource(0);
               }

               tourBooked.setVisibility(View.VISIBLE);
            } else {
               tourBooked.setVisibility(View.INVISIBLE);
            }

            /**
             * View target to manage image loading when adapter reloads.
             */

            ViewTarget<HmCustomImageViewWithPlaceholder, GlideDrawable> viewTarget =
                new ViewTarget<HmCustomImageViewWithPlaceholder, GlideDrawable>(loaderImageView) {
                   // A failed load shows the coming-soon image on white in place of the pager.
                   @Override
                   public void onLoadFailed(Exception e, Drawable errorDrawable) {
                      loaderImageView.setFailImageResource(R.drawable.hm_coming_soon);
                      loaderImageView.setVisibility(View.VISIBLE);
                      loaderImageView.setBackgroundColor(UiHelper.getColor(R.color.hm_background_white));
                      loaderImageView.stopAnimation();
                   }

                   // Shows the loaded first image, then fills the pager with all images and shows
                   // it instead.
                   @Override
                   public void onResourceReady(GlideDrawable resource,
                                               GlideAnimation<? super GlideDrawable> glideAnimation) {
                      loaderImageView.setImage(resource.getCurrent());
                      setAdapter(mListing);
                      loaderImageView.setVisibility(View.INVISIBLE);
                      imagesContainer.setVisibility(View.VISIBLE);
                      loaderImageView.stopAnimation();
                   }
                };


            // Stops a deferred load left over from the row's previous binding.
            killTimer();


            // Only the first image is loaded up front; the rest come with the pager once it is
            // filled.
            if (inListing.mImageList.size() > 0) {
               mLoadData = new LoadData(inListing.mImageList.get(0).getUrl(), null, viewTarget);
               HmSearchListingsAdapter adapter = wAdapter.get();
               if (adapter != null) {
                  // During a fling the load waits for the timer to see the list stop; otherwise it
                  // starts now.
                  if (adapter.mScrollState == OnScrollListener.SCROLL_STATE_FLING) {
                     getLoadTimer();
                     adapter.mInitialized = true;
                  } else {
                     // The row's loader animation starts with the load.
                     runGlide(mLoadData);
                  }
               }
            }
         }

         /**
          * Runs on the Timer's background thread every 50 ms. Once the list is idle it starts the
          * load on the UI thread and stops the timer; if the activity is gone it just stops.
          */
         private class GlideTimerTask extends TimerTask {
            @Override
            public void run() {
               // The fragment is read through the holder's weak reference.
               HmListingFragment fragment = wFragment.get();
               if (fragment != null) {
                  Activity activity = fragment.getActivity();
                  if (activity == null) {
                     ViewHolder.this.killTimer();
                  } else {
                     HmSearchListingsAdapter adapter = wAdapter.get();
                     // Glide and views must be used on the UI thread, hence runOnUiThread.
                     if (adapter != null && adapter.mScrollState == OnScrollListener.SCROLL_STATE_IDLE) {
                        activity.runOnUiThread(new Runnable() {
                           @Override
                           public void run() {
                              runGlide(mLoadData);
                           }
                        });
                        ViewHolder.this.killTimer();
                     }
                  }
               }
            }
         }

         /**
          * Detaches the pager before refilling its adapter, then reattaches it so the pages are
          * rebuilt.
          */
         private void setAdapter(HmListing inListing) {

            imagesContainer.setAdapter(null);
            adapter.clear();
            adapter.addAll(inListing.mImageList);
            imagesContainer.setAdapter(adapter);
         }

         /**
          * Shows the loader animation and loads the URL with Glide tied to the activity,
          * center-cropped with a cross-fade.
          */
         private void runGlide(LoadData loadData) {
            HmListingFragment fragment = wFragment.get();
            if (fragment != null) {
               Activity activity = fragment.getActivity();
               // Needs a live activity and a target; a null URL leaves only the animation showing.
               if (activity != null && loadData != null && loadData.mViewTarget != null) {
                  loaderImageView.setVisibility(View.VISIBLE);
                  loaderImageView.setBackgroundColor(UiHelper.getColor(R.color.hm_guide_button_gray));
                  AnimationDrawable loadAnimation = UiHelper.getPreloaderDrawable(activity);
                  loaderImageView.setPlaceholderImage(loadAnimation);
                  loadAnimation.start();

                  // Glide with an activity ties the request to that activity's lifecycle.
                  if (loadData.mUrl != null) {
                     Glide.with(activity)
                         .load(loadData.mUrl)
                         .centerCrop()
                         .crossFade()
                         .into(loadData.mViewTarget);
                  }
               }
            }
         }

         /**
          * Holds a deferred load's URL and target until the fling ends.
          */
         private class LoadData {
            protected boolean loaded;
            private ViewTarget<HmCustomImageViewWithPlaceholder, GlideDrawable> mViewTarget;
            private WeakReference<HmTextView> wTourText;
            private HmListing mListing;
            private String mUrl;
            private HmImage mImage;

            LoadData(String url, HmImage loadImage,
                     ViewTarget<HmCustomImageViewWithPlaceholder, GlideDrawable> viewTarget) {
               mUrl = url;
               mImage = loadImage;
               mViewTarget = viewTarget;
            }
         }


         /**
          * cancel stops future runs and purge drops the cancelled task; the null lets getLoadTimer
          * make a new timer.
          */
         void killTimer() {
            if (loadTimer != null) {
               loadTimer.cancel();
               loadTimer.purge();
               loadTimer = null;
            }
         }

         /**
          * One timer per row; it runs first immediately and then every 50 ms.
          */
         Timer getLoadTimer() {
            if (loadTimer == null) {
               mLoadTask = new GlideTimerTask();
               loadTimer = new Timer();
               // The fixed 50 ms rate keeps checking until the task stops the timer.
               loadTimer.schedule(mLoadTask, 0L, 50L);
            }
            return loadTimer;
         }

      }

	}

	/**
	 * Called when a listing row or tray image is tapped.
	 */
	public interface OnListingClickListener {
		void onListingClick(View view, HmListing evt);
	}

	/**
	 * Called after a list row's favorite change succeeds.
	 */
	public interface OnFavoriteListingClickListener {
		void onFavoriteListingClick(View view, HmListing evt, boolean fromGuestNow);
	}

  /**
   * Handles the search key of both boxes. On the map panel it reuses the last place suggestion, if
   * there is one; otherwise it runs a text search on the active panel.
   */
  private static class SearchActionListener implements TextView.OnEditorActionListener {

    WeakReference<HmListingFragment> wFragment;

    SearchActionListener(HmListingFragment fragment) {
      this.wFragment = new WeakReference<>(fragment);
    }

    /**
     * Key-down events are consumed without searching, so a hardware Enter searches once, on its
     * key-up.
     */
    public boolean onEditorAction(TextView textView, int actionId, KeyEvent event) {
      boolean retVal = true;
      HmListingFragment fragment = wFragment.get();
      if (fragment != null) {
        HmLog.d(TAG, "onEditorAction", "w1234 - Entering");
        // Returning true for key-down keeps the IME from handling the event itself.
        if ((event != null) && (event.getAction() == KeyEvent.ACTION_DOWN)) {
          HmLog.d(TAG, "onEditorAction", "Action Down");
        } else if ((actionId != EditorInfo.IME_ACTION_SEARCH) &&
                (event != null && event.getKeyCode() != KeyEvent.KEYCODE_ENTER)
                ) {
          // Not handled: a key other than Enter that is not the search action.
          retVal = false;
        } else {
          // Reached by the search action, by Enter, or by any other action that comes with no key
          // event.
          HmLog.d(TAG, "onEditorAction", "w1234 - IME search");
          String searchTerm = null;

          // Empty text searches with a null query.
          if ((textView != null) && (Helper.hasData(textView.getText().toString()))) {
            searchTerm = textView.getText().toString();
          }

          // A shown network error stops the search; with no base activity it still runs.
          if (fragment.getBaseActivity() == null || !fragment.getBaseActivity().checkNetworkAndShowError()) {

            // State 1 is the map panel.
            boolean useMapData = (fragment.mStateManager.getListMapState() == 1);

            HmLog.d(TAG, "onEditorAction", "w1234 - useList: " + useMapData);
              if (useMapData) {
                // mLastResult is the map place adapter's last suggestion, which is searched
                // instead of the raw text.
                HmPlaceAdapter.PlaceAutocomplete place = (HmPlaceAdapter.PlaceAutocomplete) fragment.mMapPlacesAdapter.mLastResult;
                if (place != null) {
                  HmLog.d(TAG, "onEditorAction", "w1234 - has last result ");
                  fragment.locationMapEditText.setText(place.toString());
                  fragment.mBoundingLatLng = fragment.marketBounds.getHmBoundingLatLng();
                  fragment.startSearch();
                  HmLog.d(TAG, "onEditorAction", "w1234 - calling getLocationByPlaceId");
                  fragment.getLocationByPlaceId(place);
                  return true;
                }
              }
            HmLog.d(TAG, "onEditorAction", "w1234 - no last result ");
              // Reached on the list panel, or on the map when there is no last suggestion.
              initiateEditorSearch(fragment, searchTerm);
          }
        }
      }
      return retVal;
    }
  }

  /**
   * Hands marker responses to the fragment's reused runnables on the UI thread. The activity is
   * cast to HmSearchListingsActivity, so the fragment must be hosted there.
   */
  public static class MapMarkerSetListener implements HmHttpManager.Listener<HmMapMarkerSet> {

    private final WeakReference<HmListingFragment> wFragment;
    private final boolean fromSearch;

    MapMarkerSetListener(HmListingFragment fragment, boolean fromSearch) {
      this.wFragment = new WeakReference<>(fragment);
      this.fromSearch = fromSearch;
    }

    /**
     * The marker set is stored in the shared runnable before it is posted.
     */
    @Override public void onSuccess(HmMapMarkerSet markerSet, String tag, int maxAgeInSeconds) {
      HmListingFragment fragment = wFragment.get();
      if (fragment != null) {
        HmSearchListingsActivity activity = (HmSearchListingsActivity) fragment.getActivity();
        if (activity != null) {
          fragment.loadMapSuccessRunnable.setMapData(markerSet, fromSearch);
          activity.runOnUiThread(fragment.loadMapSuccessRunnable);
        }
      }
    }

    /**
     * Marks the load done and frees the gate without redrawing.
     */
    @Override public void onNotModified() {
      HmListingFragment fragment = wFragment.get();
      if (fragment != null) {
        fragment.mMapMarkersLoaded = true;
        fragment.mMapLoadingListings = false;
      }
    }

    /**
     * The failure runnable shows an error and frees the gate.
     */
    @Override public void onFailure(HmException exception) {
      HmListingFragment fragment = wFragment.get();
      if (fragment != null) {
        HmSearchListingsActivity activity = (HmSearchListingsActivity) fragment.getActivity();
        if (activity != null) {
          HmLog.d(TAG, "loadMapFailureRunnable", "onFailure - runOnUiThread");
          activity.runOnUiThread(fragment.loadMapFailureRunnable);
        }
      }
    }
  }

  /**
   * Carries a page request's page number and flags through to the runnables on the UI thread.
   */
  public static class ListingSetListener implements HmHttpManager.Listener<HmListingSet> {

    private final WeakReference<HmListingFragment> wFragment;
    private final boolean fromPull;
    private final int page;
    private final boolean fClearProcessing;

    ListingSetListener(HmListingFragment fragment, boolean fromPull, int page, boolean fClearProcessing) {
      this.wFragment = new WeakReference<>(fragment);
      this.fromPull = fromPull;
      this.page = page;
      this.fClearProcessing = fClearProcessing;
    }

    /**
     * Stores the page and flags in the shared success runnable, then posts it.
     */
    @Override public void onSuccess(HmListingSet listingSet, String tag, int maxAgeInSeconds) {
      HmListingFragment fragment = wFragment.get();
      if (fragment != null) {
        HmSearchListingsActivity activity = (HmSearchListingsActivity) fragment.getActivity();
        if (activity != null) {
          fragment.loadListingsSuccessRunnable.setListingData(listingSet, fromPull, page, fClearProcessing);
          activity.runOnUiThread(fragment.loadListingsSuccessRunnable);
        }
      }
    }

    /**
     * Only frees the gate; rows stay as they are.
     */
    @Override public void onNotModified() {
      HmListingFragment fragment = wFragment.get();
      if (fragment != null) {
        fragment.mLoadingListings = false;
      }
    }

    /**
     * The failure runnable learns whether to clear progress and end a pull gesture.
     */
    @Override public void onFailure(HmException ex) {
      HmListingFragment fragment = wFragment.get();
      if (fragment != null) {
        HmSearchListingsActivity activity = (HmSearchListingsActivity) fragment.getActivity();
        if (activity != null) {
          HmLog.d(TAG, "loadListingsFailureRunnable", "onFailure - runOnUiThread");
          fragment.loadListingsFailureRunnable.setException(fClearProcessing, fromPull);
          activity.runOnUiThread(fragment.loadListingsFailureRunnable);
        }
      }
    }
  }

  /**
   * Ends a failed page load: marks the result handled, clears progress when this load owned it,
   * restores touches, shows the no-listings panel and an error, and ends any pull gesture.
   */
  public class LoadListingsFailureRunnable implements Runnable {

    private boolean fClearProcessing;
    private boolean fromPull;

    /**
     * Called by ListingSetListener.onFailure right before posting.
     */
    void setException(boolean clearProcessing, boolean fromPull) {
      this.fClearProcessing = clearProcessing;
      this.fromPull = fromPull;
    }

    /**
     * Ignored once the fragment is detached.
     */
    @Override public void run() {
      if (HmListingFragment.this.isAdded()) {
        mListingsResultComplete = true;
        HmLog.d(TAG, "LoadListingsFailureRunnable", "xbncx - mListingsResultComplete = true");
        // Only the page 1 request that showed progress clears it.
        if (fClearProcessing) {
          getBaseActivity().clearProcessing();
          HmLog.d(TAG, "loadListingsFromApi", "xasdf - onFailure - clearProcessing ");
        }
        getBaseActivity().restoreTouchEvents();
        EventBus.getDefault().post(new GenericEvent("ListingsLoadComplete"));
        // The no-listings panel replaces the list after a failure.
        setListStateView(0);

        getBaseActivity().showAlertDialog(
                HmApplication.getInstance().getString(R.string.hm_were_sorry),
                HmApplication.getInstance().getString(R.string.hm_problem_processing_request),
                HmApplication.getInstance().getString(R.string.hm_ok));
        if (mScroller != null && fromPull) {
          mScroller.resetState();
        }
        mReturningToActivity = false;
      }
    }
  }

  /**
   * Applies a received page. A non-empty page, or any page after the first, is appended with a
   * trailing "more" row when more pages follow. An empty first page shows the no-listings panel.
   */
  public class LoadListingsSuccessRunnable implements Runnable {

    private HmListingSet listingSet;
    private boolean fromPull;
    private int page;
    private boolean fClearProcessing;

    /**
     * A null set leaves the previous flags and page stored, with only the set cleared.
     */
    void setListingData(HmListingSet listingSet, boolean fromPull, int page, boolean fClearProcessing) {
      this.listingSet = null;
      if (listingSet != null) {
        this.fromPull = fromPull;
        this.page = page;
        this.fClearProcessing = fClearProcessing;
        this.listingSet = listingSet;
        HmLog.d(TAG, "LoadListingsSuccessRunnable", "xzcall - page = " + page);
      }
    }

    /**
     * Runs on the UI thread; ignored while the fragment is detached.
     */
    @Override
    public void run() {
      if (isAdded()) {
        mListingsResultComplete = true;
        HmLog.d(TAG, "LoadListingsSuccessRunnable", "xbncx - mListingsResultComplete = true");
        mListingToursInitialized = true;

        // An empty page 1 means no results; an empty later page is still accepted to settle the
        // last-page flag.
        if ((listingSet != null) && (listingSet.getListings() != null) && ((listingSet.getListings().size() != 0) || (page != 1))) {

          // The list is shown instead of the no-listings panel.
          setListStateView(1);

          mSearchListings = listingSet;

          // turn the previous page's "more" indicator back into a regular list item
          if (mIndicatorMap.containsKey(page - 1)) {
            // The previous page's "more" row is switched to the hidden type now that its page has
            // a successor.
            HmListing modListing = mIndicatorMap.get(page - 1);
            // View type 1 renders as a bare hidden row.
            modListing.setViewType(1);
            if (getActivity() == null) {
              return;
            }
            mAdapter.notifyDataSetChanged();
          }

          // ensure adapter is cleared for the first page of a new search
          if ((page == 1) && (!mListingsMap.containsKey(page))) {
            // Only page 1 arriving before anything is cached clears rows from an earlier search.
            mAdapter.clear();
          }

          // Cached by page number; its size gives the next page to ask for.
          mListingsMap.put(page, mSearchListings);

          // A missing pagination or last-page value keeps the previous setting.
          if ((mSearchListings.getPagination() != null) && (mSearchListings.getPagination().getIs_last_page() != null)) {
            mIsLastPage = mSearchListings.getPagination().getIs_last_page();
          }

          // add next indicator if not last page
          if (!mIsLastPage) {
            // A "more" row has no id and view type 2. It is appended to this page and remembered
            // so the next page can hide it. Example: page 1 of 20 listings adds row 21; when page
            // 2 arrives row 21 is hidden and 21 more rows follow.
            HmListing modListing = new HmListing();
            modListing.setViewType(2);
            mIndicatorMap.put(page, modListing);
            mSearchListings.getListings().add(modListing);
          }

          if (mSearchListings.getListings().size() > 0) {
            HmLog.d(TAG, "LoadListingsSuccessRunnable", "xzcall - before first type = " + mSearchListings.getListings().get(0).getViewType());
          }
          // Rows are appended; earlier pages stay.
          mAdapter.addAll(mSearchListings.getListings());
          if (mSearchListings.getListings().size() > 0) {
            mAdapter.notifyDataSetChanged();
          }
          HmLog.d(TAG, "LoadListingsSuccessRunnable", "xzcall - after addall - count = " + mSearchListings.getListings().size());
          mReturningToActivity = false;
          // Progress is cleared only when this request was the page 1 request that showed it.
          if (fClearProcessing) {
            if (getBaseActivity() == null) {
              return;
            }
            HmLog.d(TAG, "LoadListingsSuccessRunnable", "asdf - clearProcessing ");
            getBaseActivity().clearProcessing();
          }
          // Ends a pull gesture that asked for this load.
          if (mScroller != null && fromPull) {
            mScroller.resetState();
          }

          // Tells other screens the load has finished.
          EventBus.getDefault().post(new GenericEvent("ListingsLoadComplete"));

          if (getBaseActivity() != null) {
            getBaseActivity().restoreTouchEvents();
            // The gate is freed here only when a base activity exists.
            mPreloaderShown = true;
            mLoadingListings = false;
          }
        } else {
          // no listings returned.
          if (getActivity() != null) {
            HmLog.d(TAG, "LoadListingsSuccessRunnable", "xzcall - no listings returned - page: " + page);
            HmLog.d(TAG, "LoadListingsSuccessRunnable", "xzcall - no listings - listingSet is null: " + (listingSet == null));
            if (listingSet != null) {
              HmLog.d(TAG, "LoadListingsSuccessRunnable", "xzcall - no listings - listingSet.getListings() is null: " + (listingSet.getListings() == null));
            }
            HmLog.d(TAG, "LoadListingsSuccessRunnable", "xasdf - clearProcessing");
            // No results: progress is cleared, the no-listings panel shown and the gate freed.
            getBaseActivity().clearProcessing();

            setListStateView(0);
            getBaseActivity().restoreTouchEvents();
            if (mScroller != null && fromPull) {
              mScroller.resetState();
            }
            mLoadingListings = false;
            EventBus.getDefault().post(new GenericEvent("ListingsLoadComplete"));
            mReturningToActivity = false;
            getBaseActivity().restoreTouchEvents();
          }
        }
      }
    }
  }

  /**
   * Draws a received marker set: stores it when the marker set was reset, redraws markers with the
   * draw-mode filter if needed, and ends the loading state.
   */
  public class LoadMapSuccessRunnable implements Runnable {

    private HmMapMarkerSet markerSet;
    private boolean fromSearch;

    /**
     * A null response leaves the previous fromSearch flag, with the stored set cleared; a non-null
     * one is stored as markerSet.clone().
     */
    void setMapData(HmMapMarkerSet markerSet, boolean fromSearch) {
      this.markerSet = null;
      if (markerSet != null) {
        this.fromSearch = fromSearch;
        this.markerSet = markerSet.clone();
      }
    }

    /**
     * Runs on the UI thread; ignored while the fragment is detached.
     */
    @Override
    public void run() {
      if (isAdded()) {
        mMapMarkersLoaded = true;
        // A response is only taken when the set was reset; otherwise the markers already stored
        // are redrawn. A null response leaves an empty set.
        if (mMapMarkerSet == null) {
          if (markerSet != null) {
            mMapMarkerSet = markerSet;
          } else {
            mMapMarkerSet = new HmMapMarkerSet();
          }
        }

        HmLog.d(TAG, "LoadMapSuccessRunnable",
                "zzzzz - markerSets count: " + mMapMarkerSet.getMap_markers().size());

        if (marketBounds == null) {
          HmLog.d(TAG, "LoadMapSuccessRunnable", "zzzzz ********************  - marketBounds null: ");
        }
        if (marketBounds != null) {
          HmLog.d(TAG, "mMapMarkerSet.filterListings",
                  "zzzzz: bounds -  " +
                          marketBounds.toLatLngBounds().northeast.toString() +
                          "   :     " +
                          marketBounds.toLatLngBounds().southwest.toString());
        }

        HmLog.d(TAG, "LoadMapSuccessRunnable",
                "zzzzz - count before filter: " + mMapMarkerSet.getMap_markers().size());

        HmLog.d(TAG, "LoadMapSuccessRunnable",
                "zzzzz - count after filter: " + mMapMarkerSet.getMap_markers().size());

        if (getBaseActivity() != null) {
          HmLog.d(TAG, "LoadMapSuccessRunnable", "zzzzz - has base activity ");
          // The tray's images are emptied since the selection no longer has a listing loaded.
          mapAdapter.clear();

          mapAdapter.notifyDataSetChanged();
          HmLog.d(TAG, "LoadMapSuccessRunnable", "zzzzz - after notifyDataSetChanged ");
          // In draw mode only markers inside the path are drawn, then the overlay goes back on
          // because setMarkers cleared the map.
          if (inDrawMode) {
            HmLog.d(TAG, "LoadMapSuccessRunnable", "zzzzz - setMarkers - in drawMode");
            setMarkers(mPolygonPoints);
            drawPolygon();
          } else {
              HmLog.d(TAG, "LoadMapSuccessRunnable", "zzzzz - setMarkers ");
              setMarkers();
          }

          HmLog.d(TAG, "LoadMapSuccessRunnable", "zzzzz: mMapInitialLoadComplete = " + mMapInitialLoadComplete);
          HmLog.d(TAG, "LoadMapSuccessRunnable", "zzzzz: fromSearch = " + fromSearch);
          // The first completed load, or any search-driven one, marks the initial load done.
          if ((!mMapInitialLoadComplete) || (fromSearch)) {
            HmLog.d(TAG, "LoadMapSuccessRunnable", "zzzzz: invoking openViewPortForMarkers: ");
            mMapInitialLoadComplete = true;
          }
          HmLog.d(TAG, "LoadMapSuccessRunnable", "zzzzz: mFirstMapLoad = " + mFirstMapLoad);
          // The first load showed no loading message, so only later loads clear one.
          if (!mFirstMapLoad) {
            HmLog.d(TAG, "LoadMapSuccessRunnable", "xasdf - clearProcessing ");
            getBaseActivity().clearProcessing();
          }
          // The first-load phase ends and the gate is freed for later camera moves.
          mPreloaderShown = true;
          mFirstMapLoad = false;
          mMapLoadingListings = false;
        }
      }
    }
  }



    /**
     * Hands the single-listing result to the reused runnables on the UI thread while the fragment
     * is added.
     */
    public static class LoadListingListener implements HmHttpManager.Listener<HmSingleListingSet> {
        private final WeakReference<HmListingFragment> wFragment;

        LoadListingListener(HmListingFragment fragment) {
            wFragment = new WeakReference <> (fragment);
        }

        /**
         * The result is stored in the shared runnable before it is posted.
         */
        @Override
        public void onSuccess(HmSingleListingSet result, String tag, int maxAge) {
            HmLog.d(TAG, "LoadListingListener", "onSuccess");

            HmListingFragment fragment;
            HmSearchListingsActivity context;
            if ((fragment = wFragment.get()) != null && fragment.isAdded() && (context = (HmSearchListingsActivity) fragment.getActivity()) != null) {
                fragment.loadListingSuccessRunnable.setListingData(result);
                context.runOnUiThread(fragment.loadListingSuccessRunnable);

            }
        }
        @Override
        public void onNotModified() {
        }

        /**
         * A failure shows an error and hides the tray.
         */
        @Override
        public void onFailure(HmException exception) {
            HmLog.d(TAG, "loadListingFailureRunnable", "onFailure");

            HmListingFragment fragment;
            HmSearchListingsActivity context;
            if ((fragment = wFragment.get()) != null && fragment.isAdded() && (context = (HmSearchListingsActivity) fragment.getActivity()) != null) {
                HmLog.d(TAG, "loadListingFailureRunnable", "onFailure - runOnUiThread");
                context.runOnUiThread(fragment.loadListingFailureRunnable);
            }
        }
    }
    /**
     * Clears progress and, while attached, hides the tray, removes the preloader and shows an
     * error dialog.
     */
    public class LoadListingFailureRunnable implements Runnable{
        @Override
        public void run() {
            HmLog.d(TAG, "LoadListingFailureRunnable", "xasdf - clearProcessing ");
            clearProcessing();

            // Only the progress clear happens once the fragment is detached.
            if (getBaseActivity() != null && isAdded()) {

                mapListingsListView.setVisibility(View.VISIBLE);
                slideListings(false);

                mapListingApiLoadPlaceHolder.stopAnimation();
                mapListingApiLoadPlaceHolder.setPlaceholderImage(null);
                mapListingApiLoadPlaceHolder.setVisibility(View.INVISIBLE);

                getBaseActivity().showAlertDialog(HmApplication.getInstance().getString(R.string.hm_search_listings), HmApplication.getInstance().getString(R.string.hm_problem_loading_this_listing), HmApplication.getInstance().getString(R.string.hm_ok));
            }
        }
    }

    /**
     * Fills the map tray with a loaded listing: image counter, name, "city, zip" line, heart, bed
     * and rent ranges, status icon, and a pager tap that opens the property screen, then slides
     * the tray up.
     */
    public class LoadListingSuccessRunnable implements Runnable{
        private HmSingleListingSet listingSet;

        /**
         * Stores listingSet.clone() and calls correlate() on it; a null result leaves it null.
         */
        void setListingData(HmSingleListingSet listingSet) {
            this.listingSet = null;
            if (listingSet != null) {
                this.listingSet = listingSet.clone();
                this.listingSet.correlate();
            }
        }

        /**
         * A missing listing only clears progress, with the tray left down.
         */
        @Override
        public void run() {
            boolean hasNoImages = false;
            // Checked before the attach test so the flag reflects the stored result alone.
            if (listingSet == null || listingSet.getListing() == null) {
                hasNoImages = true;
            }

            // This runs on the UI thread after the request returned; the fragment may have been detached meanwhile.
            Activity context = HmListingFragment.this.getActivity();
            if (context == null || !HmListingFragment.this.isAdded()) {
                return;
            }

            // The preloader is removed whether or not images arrived.
            if (mapListingApiLoadPlaceHolder != null) {
                mapListingApiLoadPlaceHolder.stopAnimation();
                mapListingApiLoadPlaceHolder.setPlaceholderImage(null);
            }

            HmLog.d(TAG, "LoadListingSuccessRunnable", "runOnUiThread");

            // No listing: the tray is not filled.
            if (hasNoImages) {
                HmLog.d(TAG, "LoadListingSuccessRunnable", "xasdf - clearProcessing ");
                clearProcessing();
            } else {

                int currentListingPosition = 0;
                int totalListings = 0;

                if (listingSet != null && listingSet.getListing() != null) {
                    // Shows the first image of N. For example, 5 images gives "1/5", and a null or
                    // empty image list gives "0/0".
                    currentListingPosition =  (listingSet.getListing().getImages() == null || listingSet.getListing().getImages().isEmpty()) ? 0 : 1;
                    totalListings = (listingSet.getListing().getImages() == null) ? 0 : listingSet.getListing().getImages().size();
                }

                // Must run before the text fields so the pager and counter listener belong to this
                // listing.
                updateMapListing(listingSet.getListing());

                if (mapListingCellCounter != null) {
                    mapListingCellCounter.setText(currentListingPosition + "/" + totalListings);
                }

                if (mapListingName != null) {
                    mapListingName.setText(listingSet.getListing().getPropertyName());
                }

                // Empty defaults keep the location line free of "null".
                String city = "";
                String zipCode = "";

                if (listingSet != null && listingSet.getListing() != null) {
                    city      = (listingSet.getListing().getCity()    == null) ? "" : listingSet.getListing().getCity().trim();
                    zipCode   = (listingSet.getListing().getZipCode() == null) ? "" : listingSet.getListing().getZipCode().trim();
                }

                if (mapListingLocation != null) {
                    // Example: city "Austin" and zip "78701" give "Austin, 78701"; an empty city
                    // gives just "78701".
                    String locationText = "" + city + ((city.equals(""))  ? "" : ", ") + zipCode;
                    mapListingLocation.setText(locationText);
                }

                HmLog.d(TAG, "loadListingSuccessRunnable", "ttttt - setSelected: " + listingSet.getListing().isFavorite());
                if (mapListingFavorite != null) {
                    mapListingFavorite.setSelected(listingSet.getListing().isFavorite());
                }

                if (mapListingBedRange != null) {
                    String listingBedRangeText = UiHelper.getBedroomRangeText(listingSet.getListing());
                    mapListingBedRange.setText(listingBedRangeText);
                }

                if (mapListingRentRange != null) {
                    String listingRentRangeText  = UiHelper.getRentRangeText(listingSet.getListing());
                    mapListingRentRange.setText(listingRentRangeText);
                }

                if (mapListingStatus != null) {

                    // Show the image for the listing's renter approval status.
                    mapListingStatus.setImageResource(UiHelper.getRenterStatusResource(listingSet.getListing().getApprovalStatus()));
                }

                if (mapAdapter != null) {

                    // Tapping a tray image clears every marker selection, toggles the listing's
                    // selected flag, redraws the pager and opens the listing.
                    mapAdapter.setOnPagerClickListener(new HmHeroImageAdapter.OnPagerClickListener() {
                        @Override
                        public void onClick() {

                            // Clears the selection flags across the marker set before opening the
                            // listing.
                            if (mMapMarkerSet != null) {
                                mMapMarkerSet.clearMarkersSelected();
                            }

                            if (mListing != null) {
                                boolean selectedState = mListing.isSelected();
                                mListing.setSelected(!selectedState);
                            }

                            mapAdapter.notifyDataSetChanged();

                            // 402: listing opened from the map
                            launchPropertyActivity(mListing, 402);
                        }
                    });
                }


                HmLog.d(TAG, "LoadListingSuccessRunnable", "xasdf - clearProcessing");

                // Slides the tray up now that it has content.
                slideListings(true);

                clearProcessing();
                HmLog.d(TAG, "LoadListingSuccessRunnable", "onSuccess");
            }
        }
    }

    /**
     * After a list favorite change, drops the likes cache so the next read fetches fresh likes.
     */
    private static class OnSearchFavoriteListingClickListener implements OnFavoriteListingClickListener {
        final WeakReference<HmListingFragment> wFragment;

        OnSearchFavoriteListingClickListener(HmListingFragment fragment) {
            wFragment = new WeakReference <> (fragment);
        }

        @Override
        public void onFavoriteListingClick(View view, HmListing listing, boolean isFavorite) {
            HmLog.d(TAG, "onFavoriteListingClick", "x7777 - onFavoriteListingClick - entering");

            // Invalidate likes cache to refresh
            HmApplication.getInstance().getLikesManager().invalidateCache();
        }
    }

    /**
     * Favorite callback for the map tray's heart: records a favorite or unfavorite event labelled
     * MAP and sets the heart's selected state.
     */
    public static class OnFavoriteUpdate implements HmListing.OnFavoriteUpdated {

        private WeakReference<ImageButton> button;

        OnFavoriteUpdate(ImageButton button) {
            this.button = new WeakReference <> (button);
        }

        /**
         * Repoints the callback at a new heart button; the map like handler calls it before each
         * toggle.
         */
        public void setLikeButton(ImageButton button) {
            this.button = new WeakReference <> (button);
        }

        /**
         * Tracking needs the listing's property; the heart is updated whenever the button is still
         * alive.
         */
        @Override
        public void favoriteUpdated(HmListing like, boolean isLiked) {

            ImageButton mapButton = button.get();

            if (like != null && like.getProperty() != null) {
                HmLog.d(TAG, "OnFavoriteUpdate.favoriteUpdated", "ttttt - (xx) listing.isFavorite " + like.isFavorite());

                HmTrackAs.HmTrackBuilder builder = new HmTrackAs.HmTrackBuilder(isLiked ? "PROPERTY_FAVORITED" : "PROPERTY_UNFAVORITED", CATEGORY, "MAP").listingId(like.getId()).propertyId(like.getProperty_id()).propertyName(like.getPropertyName());

                HmAppSee.addEvent(builder.build());
            }

            if (mapButton != null) {
                HmLog.d(TAG, "OnFavoriteUpdate.favoriteUpdated", "ttttt - setting selected heart - favorite state: " + isLiked);

                mapButton.setSelected(isLiked);
                HmLog.d(TAG, "OnFavoriteUpdate.favoriteUpdated", "ttttt - (xx) after - listing.isFavorite " + like.isFavorite());
            }
        }
        /**
         * A failure posts "FavoriteError", shown by onEvent as a dialog.
         */
        @Override
        public void favoriteFailed(HmListing like, boolean liked, HmException exception) {
            EventBus.getDefault().post(new GenericEvent("FavoriteError"));
        }
    }

    /**
     * When the Places client connects, it is handed to both place adapters so their suggestions
     * can query it.
     */
    public static class GoogleApiConnectionCallbacks implements GoogleApiClient.ConnectionCallbacks {
        final WeakReference<HmListingFragment> wFragment;

        GoogleApiConnectionCallbacks(HmListingFragment fragment) {
            wFragment = new WeakReference <> (fragment);
        }

        /**
         * Both place adapters must exist, which onCreateView ensures when it had a live activity.
         */
        @Override // ConnectionCallbacks
        public void onConnected(Bundle connectionHint) {
            HmListingFragment fragment;

            if ((fragment = wFragment.get()) != null) {
                fragment.mMapPlacesAdapter.setGoogleApiClient(fragment.mGoogleApiClient);
                fragment.mListingsPlacesAdapter.setGoogleApiClient(fragment.mGoogleApiClient);

                HmLog.d(TAG, "onConnected", "connectionResult: ");
            }
        }

        @Override // ConnectionCallbacks
        public void onConnectionSuspended(int cause) {
            HmLog.d(TAG, "onConnectionSuspended", "connectionResult: ");
        }
    };

    /**
     * Connection failures are only logged.
     */
    public static class GoogleApiFailedListener implements GoogleApiClient.OnConnectionFailedListener {
        final WeakReference<HmListingFragment> wFragment;

        GoogleApiFailedListener(HmListingFragment fragment) {
            wFragment = new WeakReference <> (fragment);
        }

        /**
         * Logs the connection result and takes no other action.
         */
        @Override // OnConnectionFailedListener
        public void onConnectionFailed(@NonNull ConnectionResult connectionResult) {
            HmLog.d(TAG, "onConnectionFailed", "connectionResult: " + connectionResult.toString());
        }
    };

}

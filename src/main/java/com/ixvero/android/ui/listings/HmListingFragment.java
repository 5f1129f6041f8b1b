package com.ixvero.android.ui.listings;
import android.content.Context;
import android.location.Location;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.AutoCompleteTextView;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.Polygon;
import com.google.android.gms.maps.model.Polyline;
import com.ixvero.android.HmApplication;
import com.ixvero.android.R;
import com.ixvero.android.events.GenericEvent;
import com.ixvero.android.lib.error.HmLog;
import com.ixvero.android.lib.preloader.LoaderView;
import com.ixvero.android.managers.core.HmBoundingBox;
import com.ixvero.android.managers.core.HmLatLngBounds;
import com.ixvero.android.managers.listing.HmListing;
import com.ixvero.android.managers.listing.HmListingSet;
import com.ixvero.android.managers.listing.HmMapMarker;
import com.ixvero.android.managers.listing.HmMapMarkerSet;
import com.ixvero.android.managers.listing.HmSearchCriteria;
import com.ixvero.android.managers.state.HmStateManager;
import com.ixvero.android.ui.HmBaseFragment;
import com.ixvero.android.ui.controls.HmTextView;
import com.ixvero.android.ui.util.TouchableMapFragment;
import com.ixvero.android.ui.util.UiHelper;
import com.ixvero.android.ui.util.pull_to_refresh.bounce.BounceListener;
import com.ixvero.android.ui.util.pull_to_refresh.bounce.BounceScroller;
import com.ixvero.android.ui.widgets.HmLargeImageViewWithPlaceholder;
import com.ixvero.android.ui.widgets.HmViewPager;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.greenrobot.eventbus.EventBus;

public class HmListingFragment extends HmBaseFragment implements TouchableMapFragment.TappedListener,
	View.OnClickListener, AdapterView.OnItemClickListener,
	GoogleMap.OnCameraMoveStartedListener, GoogleMap.OnCameraIdleListener, GoogleMap.OnCameraMoveListener,
	GoogleMap.OnCameraMoveCanceledListener, GoogleMap.OnMarkerClickListener, OnMapReadyCallback, LocationListener
{
	/**
	 * Request codes tell list-launched and map-launched property views apart when results return.
	 */
	public static final int REQUEST_PROPERTY_VIEW_LIST = 401;
	public static final int REQUEST_PROPERTY_VIEW_MAP = 402;

    private static String CATEGORY = "SEARCH";

    private HmSearchCriteria mSearchCriteria;

    private boolean mFirstMapLoad;

    private final int COMMAND_REQUEST_LOCATION_UPDATE = 101;

    /**
     * Multi purpose commands for launching stuff
     */
    public static final int COMMAND_GET_LAST_KNOWN_LOCATION = 102;
    public static final int COMMAND_SET_LOCATION_ENABLED = 103;
    public static final int COMMAND_SET_LOCATION_DISABLED = 104;
    public static final int COMMAND_SET_COMMAND_BUTTON = 105;
    public static final int COMMAND_UPDATE_LOCATION = 106;


    /**
     * Keys for saving this fragment state to a bundle
     */
    private static final String KEY_IS_CLUSTER = "IsCluster";
    /**
     * Bundle keys must stay stable, because saved state written under one key is read back under
     * the same key.
     */
    private static final String KEY_LISTING_ID = "ListingId";
    private static final String KEY_SEARCH_CRITERIA = "SearchCriteria";
	private LatLng mLastCameraCenter = null;
	private Float mLastCameraZoom = null;

    /* variables for listing vars */

	protected static final int LISTINGS_PAGE_HALF_SIZE = (int)Math.floor(10.0);
	public static final int LISTINGS_PAGE_SIZE = 20;

	private boolean mLoadingListings = false;
	private boolean mMapLoadingListings = false;
	private boolean mMapReady = false;

	private boolean mListingsShowing;

	private int mFirstVisibleItemHold = -1;

    private String mCurrentResults = "";
	private GoogleMap mMap = null;

    private HmListingSet mSearchListings = null;
    private HmMapMarkerSet mMapMarkerSet = null;

	/**
	 * These three maps index the same markers by different keys, so entries must be added and
	 * removed in all of them together.
	 */
	private HashMap<Marker, HmMapMarker> gMarkerMap = new HashMap<Marker, HmMapMarker>();
	private HashMap<Long, Marker> markerMap = new HashMap<Long, Marker>();
	private HashMap<Long, HmMapMarker> listingMarkerMap = new HashMap<Long, HmMapMarker>();

	private HmMapMarker lastMarker = null;
	private HmMapMarker lastCluster = null;

	private List<LatLng> mMapPolygonFrame = new ArrayList<LatLng>();
	private HmLatLngBounds mMarketBoundingLatLng;
	private HmLatLngBounds mMainBoundingLatLng;
	private HmLatLngBounds mBoundingLatLng;


    private List<LatLng> mPolygonPoints = new ArrayList<LatLng>();
	private Polygon mPolygon;

	private Long mCurrentListingId = null;

	private boolean mCenteringSelectedMarker;

	private HmListing mListing;

    /**
     * Listings for list section
     */
    private List<HmListing> mListings = new ArrayList<HmListing>();

    protected Map<Integer, HmListingSet> mListingsMap = new HashMap<Integer, HmListingSet>();
    protected Map<Integer, HmListing> mIndicatorMap = new HashMap<Integer, HmListing>();
    protected Set<Integer> requestedSections = new HashSet<Integer>();

	private Object fetchListingsKey = new Object();
	private HmSortEnum currentSort = HmSortEnum.HM_SORT_NONE_ENUM;

	private HmBoundingBox marketBounds = null;

	private HmStateManager mStateManager;

	public boolean mReturningToActivity = false;
	private int mDeferredTab = 0;

	public boolean mHadNetworkFailure = false;
	public boolean mHadPlayServicesFailure = false;

	private HmMapListingImagesAdapter mapAdapter;
	private HmSearchListingsAdapter mAdapter;

	private float mMapAspectRatio;

	private boolean mSetMarkerIgnore;
	private boolean mScrollAndMoveCamera;
	private int mRequestCode;
	private boolean mIsLastPage;
	private boolean mListingToursInitialized;
	private boolean mPreloaderShown;
	private boolean mResetFreeDrawBounds;
	private boolean inDrawMode;

	private OnSearchListingClickListener onSearchListingClickListener = new OnSearchListingClickListener(this);
	private OnSearchFavoriteListingClickListener onSearchFavoriteListingClickListener = new OnSearchFavoriteListingClickListener(this);

	/**
	 * Called when hm listing fragment is requested to launch a property by tap in either list or
	 * map views.
	 */

	private static class OnSearchListingClickListener implements OnListingClickListener {

		/**
		 * The listener holds the fragment weakly so it does not keep a destroyed fragment alive.
		 * Every callback returns early once the reference is cleared.
		 */
		final WeakReference<HmListingFragment> wFragment;

		OnSearchListingClickListener(HmListingFragment fragment) {
			wFragment = new WeakReference<HmListingFragment>(fragment);
		}

		@Override
		public void onListingClick(View view, HmListing listing) {
			HmListingFragment fragment = wFragment.get();
			if (fragment == null)
				return;

			// A true result from checkNetworkAndShowError stops the launch before processing
			// starts.
			if ((fragment.getBaseActivity() != null) && (fragment.getBaseActivity().checkNetworkAndShowError()))
				return;

			// Processing starts before the launch, and the launch uses the list request code even
			// when the tap came from the map views.
			fragment.getBaseActivity().startProcessing();

			fragment.launchPropertyActivity(listing, REQUEST_PROPERTY_VIEW_LIST);
		}
	}

	OnFavoriteUpdate onFavoriteUpdate = new OnFavoriteUpdate(this.mapListingFavorite);

	private boolean mMapInitialLoadComplete;
	private boolean mMapMarkersLoaded;

	private boolean mInitialLoadComplete;
	private BounceListener mBounceListener = new BounceListener() {
		@Override
		public void onState(boolean header, BounceScroller.State state) {
			if (header) {
				if (state == BounceScroller.State.STATE_SHOW) {
					HmLog.d(TAG, "BounceScroller.onState", "xbncx - STATE_SHOW - animating");
					mPullLoaderView.startAnimation();
				} else if (state == BounceScroller.State.STATE_OVER) {
					HmLog.d(TAG, "BounceScroller.onState", "xbncx - STATE_OVER - issuing pull to refresh");
					// Reaching STATE_OVER on the header only posts a "PullToRefresh" event; the
					// reload itself runs in whatever subscribes to it.
					EventBus.getDefault().post(new GenericEvent("PullToRefresh"));
				} else if (state == BounceScroller.State.STATE_FIT_EXTRAS) {
					HmLog.d(TAG, "BounceScroller.onState", "xbncx - STATE_FIT_EXTRAS - maybe reset state");

					// mListingsResultComplete allows at most one scroller reset per completed
					// result. It is cleared below on every STATE_FIT_EXTRAS, whether or not a
					// reset happened.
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

	private LoaderView mPullLoaderView;
	private BounceScroller mScroller;

	@Override
	public void onCreate(Bundle savedInstanceState) {
	    super.onCreate(savedInstanceState);

		HmLog.d(TAG, "onCreate", "zyxwv - HmListingFragment entered");

		mStateManager = HmApplication.getInstance().getStateManager();

		// These runnables and listeners exist only after onCreate; until then the fields are null.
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

		// The service is taken from the application context, so it does not hold the activity.
		imm = (InputMethodManager)(HmApplication.getInstance().getSystemService(Context.INPUT_METHOD_SERVICE));

		// The padding scales with screen density, e.g. a density of 3.0 gives 90 pixels.
		mPadding = 30 * UiHelper.getDensity();

		mAdapter = new HmSearchListingsAdapter(this, mListings, onSearchListingClickListener, onSearchFavoriteListingClickListener);

		// The map adapter and market bounds are set up only while the activity is alive and not
		// finishing. Otherwise mapAdapter stays null.
		if ((getActivity() != null) && (!getActivity().isDestroyed()) && (!getActivity().isFinishing())) {
			mapAdapter = new HmMapListingImagesAdapter(getActivity(), new ArrayList<>());

			reloadMarketBounds();

			HmLog.d(TAG, "onCreate", "zyxwv - HmListingFragment completed");
		}
	}

	private static String TAG = HmListingFragment.class.getSimpleName();

	private LoadListingsSuccessRunnable loadListingsSuccessRunnable;
	private LoadListingsFailureRunnable loadListingsFailureRunnable;

	private LoadMapSuccessRunnable loadMapSuccessRunnable;
	private LoadMapFailureRunnable loadMapFailureRunnable;

	private LoadListingSuccessRunnable loadListingSuccessRunnable;
	private LoadListingFailureRunnable loadListingFailureRunnable;

	/**
	 * As an inner class this runnable holds a strong reference to the fragment, unlike the static
	 * listeners that hold it weakly.
	 */
	public class LoadMapFailureRunnable implements Runnable {
		@Override
		public void run() {
			// A failed map load still clears the loading flags and sets mMapMarkersLoaded, so code
			// waiting on marker loading treats it as finished rather than pending.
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

			// Trimming means whitespace-only text hides the clear button. GONE here releases its
			// layout space, unlike INVISIBLE in the map watcher.
			fragment.listingsLocationClear.setVisibility((fragment.locationListingsEditText.getText().toString().trim().length() != 0) ? View.VISIBLE : View.GONE);
		}

		@Override
		public void afterTextChanged(Editable s) {
		}
	}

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

			// INVISIBLE keeps the clear button's space in the map search bar. Any edit also hides
			// and empties the results text.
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

	private static class MapTouchListener implements View.OnTouchListener {

		WeakReference<HmListingFragment> wFragment;

		MapTouchListener(HmListingFragment fragment) {
			wFragment = new WeakReference<HmListingFragment>(fragment);
		}

		@Override
		public boolean onTouch(View v, MotionEvent event) {
			HmListingFragment fragment = wFragment.get();
			// When the fragment is gone the touch is consumed. Otherwise false is returned, so the
			// map still receives every event.
			if ((fragment == null) || (!fragment.isAdded()))
				return(true);

			// getAction() is not masked, so a second finger arrives as ACTION_POINTER_DOWN and
			// does not match ACTION_DOWN.
			switch (event.getAction())
			{
				case MotionEvent.ACTION_DOWN:              // Down only first pointer
					fragment.postTouchedEvent();
				break;
			}

			return(false);
        }
    };

	public InputMethodManager imm;
	private int mPadding;

	public void setCurrentSort(HmSortEnum sort) {
		currentSort = sort;
	}

	private LocationRequest mLocationRequest;

	private Polyline mInitPolyline;

	/**
	 * The criteria travel in the fragment arguments, which the framework restores when it
	 * recreates the fragment. They must therefore be Serializable.
	 */
	public static HmListingFragment newInstance(HmSearchCriteria searchCriteria) {
		HmListingFragment fragment = new HmListingFragment();

		Bundle args = new Bundle();

		args.putSerializable(KEY_SEARCH_CRITERIA, searchCriteria);

		fragment.setArguments(args);

		return(fragment);
	}

	/**
	 * Polls the list position every 40 ms for as long as the fragment stays added. Each run posts
	 * a fresh instance and stores it in mScrollTopRunnable, so the loop ends only when the
	 * fragment is collected or detached.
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

			boolean listTop = fragment.listIsAtTop(fragment.listingListView);
			// Bounce events are enabled only while the list sits at its top, so a pull gesture
			// starts a refresh only from there.
			fragment.mScroller.setEnableEvents(listTop);
			fragment.mScrollTopRunnable = new ScrollTopRunnable(fragment);
			fragment.mScrollHandler.postDelayed(fragment.mScrollTopRunnable, 40);
		}

	}

	private static class ScrollTopHandler extends Handler {
	}

	private ScrollTopRunnable mScrollTopRunnable;
	/**
	 * A Handler built without a Looper binds to the looper of the thread that constructs the
	 * fragment.
	 */
	private final ScrollTopHandler mScrollHandler = new ScrollTopHandler();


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
	 * Returning false never consumes the touch, so the pager handles it normally.
	 */
	View.OnTouchListener mapListingsListViewTouchListener = new View.OnTouchListener() {
		@Override
		public boolean onTouch(View v, MotionEvent event) {
			return false;
		}
	};

	private GoogleApiClient mGoogleApiClient;
	private GoogleApiClient mGoogleLocationApiClient;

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

	private int mapListingsTabBottom;

	private Location mLocation;
	private ListView listingListView;
	private LinearLayout listingsView;
	private HmTextView chatTextView;
	private HmTextView phoneTextView;
	private Boolean mLocationEnabled;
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

	private boolean mMoveInitialZoomStarted;
	private boolean mLikesModified;

	/**
	 * The framework re-creates fragments through this no-argument constructor; pass data through
	 * newInstance instead.
	 */
	public HmListingFragment() {
	}

}

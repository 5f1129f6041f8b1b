package com.ixvero.android.ui.listings;
import android.app.FragmentTransaction;
import android.content.Intent;
import android.content.res.Configuration;
import android.location.Location;
import android.os.Bundle;
import android.support.v4.view.ViewCompat;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AutoCompleteTextView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;

import com.appsee.Appsee;
import com.bumptech.glide.Glide;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.places.Places;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.ixvero.android.HmApplication;
import com.ixvero.android.R;
import com.ixvero.android.lib.error.HmLog;
import com.ixvero.android.managers.core.HmBoundingBox;
import com.ixvero.android.managers.core.HmLatLngBounds;
import com.ixvero.android.managers.listing.HmListing;
import com.ixvero.android.managers.listing.HmMapMarker;
import com.ixvero.android.managers.listing.HmSearchCriteria;
import com.ixvero.android.managers.state.HmStateManager;
import com.ixvero.android.managers.utils.Helper;
import com.ixvero.android.ui.HmBaseFragment;
import com.ixvero.android.ui.util.TouchableMapFragment;
import com.ixvero.android.ui.util.UiHelper;
import com.ixvero.android.ui.util.dialog.HmStandardAlertDialog;

import java.lang.ref.WeakReference;

public class HmListingFragment extends HmBaseFragment implements TouchableMapFragment.TappedListener, View.OnClickListener,
	AdapterView.OnItemClickListener, GoogleMap.OnCameraMoveStartedListener, GoogleMap.OnCameraIdleListener,
	GoogleMap.OnCameraMoveListener, GoogleMap.OnCameraMoveCanceledListener, GoogleMap.OnMarkerClickListener,
	OnMapReadyCallback, LocationListener {

	///////////////////////////////////////////////////////////////////////////////
	// Constants
	///////////////////////////////////////////////////////////////////////////////
	private static String TAG = HmListingFragment.class.getSimpleName();

	///////////////////////////////////////////////////////////////////////////////
	// Data members
	///////////////////////////////////////////////////////////////////////////////
	private LinearLayout listingsView;
	private RelativeLayout noListingsPanel;
	private ListView listingListView;
	private AutoCompleteTextView locationListingsEditText;
	private HmSearchListingsAdapter mAdapter;
	private boolean mInitialLoadComplete;
	private boolean mLoadingListings;
	private boolean mPreloaderShown;
	private Boolean mLocationEnabled;
	private boolean mLocationErrorOnResume;
	private boolean mShowLocationExplanation;
	private boolean mShowLocationDenial;
	private boolean mShowDisableLocationCantComplete;
	private int mRequestCode;

	private HmSearchCriteria mSearchCriteria;

	private boolean mMapMarkersLoaded;
	private View mMapContainer;

	private HmPlaceAdapter mMapPlacesAdapter;
	private HmPlaceAdapter mListingsPlacesAdapter;
	private GoogleApiClient mGoogleLocationApiClient;
	private GoogleApiClient mGoogleApiClient;
	private ScrollTopRunnable mScrollTopRunnable;
	private LocationRequest mLocationRequest;
	private final ScrollTopHandler mScrollHandler;
	private HmStateManager mStateManager;
	private GoogleMap mMap;
	private HmMapRelativeLayout listingMapView;
	private HmBoundingBox marketBounds;
	private HmLatLngBounds mBoundingLatLng;
	private HmLatLngBounds mMarketBoundingLatLng;
	private HmLatLngBounds mMainBoundingLatLng;
	private boolean mFirstMapLoad;
	private boolean mMapInitialLoadComplete;
	private AutoCompleteTextView locationMapEditText;
	private HmMapListingImagesAdapter mapAdapter;
	private HmMapMarker lastMarker;
	private HmMapMarker lastCluster;
	private Long mCurrentListingId;
	GoogleApiConnectionCallbacks mGoogleApiConnectionCallbacks;
	GoogleApiFailedListener mGoogleApiFailedListener;
	LocationConnectionCallbacks locationConnectionCallbacks;

	public boolean mHadNetworkFailure;
	public boolean mHadPlayServicesFailure;
	private boolean mMoveInitialZoomStarted;
	private float mMapAspectRatio;
	private boolean mLikesModified;

	// Keeps re-posting itself so pull events are only enabled while the list is at its top
	private static class ScrollTopRunnable implements Runnable {
		private final WeakReference<HmListingFragment> wFragment;

		public ScrollTopRunnable(HmListingFragment fragment) {
			this.wFragment = new WeakReference<>(fragment);
		}

		@Override
		public void run() {
			HmListingFragment fragment = wFragment.get();
			// The weak reference lets a pending post outlive the fragment without keeping it
			// alive. The loop ends once the fragment is collected or detached.
			if(fragment == null || !fragment.isAdded())
				return;
			boolean bRet = fragment.listIsAtTop(fragment.listingListView);
			fragment.mScroller.setEnableEvents(bRet);
			fragment.mScrollTopRunnable = new ScrollTopRunnable(fragment);
			// Each run stores its successor in mScrollTopRunnable before posting it, so the
			// removeCallbacks in onPause always targets the pending instance. Polling is every 40
			// ms.
			fragment.mScrollHandler.postDelayed(fragment.mScrollTopRunnable, 40);
		}
	}

	/**
	 * The weak reference stops the Play Services client from retaining the fragment.
	 */
	public static class LocationConnectionCallbacks implements GoogleApiClient.ConnectionCallbacks {
		final WeakReference<HmListingFragment> wFragment;

		LocationConnectionCallbacks(HmListingFragment fragment) {
			this.wFragment = new WeakReference<>(fragment);
		}

		@Override
		public void onConnected(Bundle bundle) {
			HmListingFragment fragment = wFragment.get();
		}

		@Override
		public void onConnectionSuspended(int i) {
		}
	}

	///////////////////////////////////////////////////////////////////////////////
	// Overrides
	///////////////////////////////////////////////////////////////////////////////
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		// Rebuilds the views in place with the new configuration instead of recreating the
		// fragment.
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
		// Only fills an id not already set. Bundle.getLong returns 0 when onSaveInstanceState
		// stored no key, which happens when neither a marker nor a cluster was selected.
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
		// Both clients use the application context so they do not hold the activity. The activity
		// check is repeated because it can finish while the first client is built.
		mGoogleApiClient = new GoogleApiClient.Builder(getActivity().getApplicationContext())
			.addApi(Places.GEO_DATA_API)
			.addApi(Places.PLACE_DETECTION_API)
			.addConnectionCallbacks(mGoogleApiConnectionCallbacks)
			.addOnConnectionFailedListener(mGoogleApiFailedListener)
			.build();
		createLocationRequest();
		if(getActivity() == null || getActivity().isDestroyed() || getActivity().isFinishing())
			return;
		mGoogleLocationApiClient = new GoogleApiClient.Builder(getActivity().getApplicationContext())
			.addApi(LocationServices.API)
			.addConnectionCallbacks(new LocationConnectionCallbacks(this))
			.build();
		if(mGoogleApiClient != null)
			mGoogleApiClient.connect();
		if(mGoogleLocationApiClient != null)
			mGoogleLocationApiClient.connect();
	}

	@Override
	public void onStop() {
		HmLog.d(TAG, "onStop", "zyxwv - HmListingFragment entered");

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
				// Updates can only be removed while connected, so this comes before the disconnect
				// below.
				LocationServices.FusedLocationApi.removeLocationUpdates(mGoogleLocationApiClient, this);
			}
			if(mGoogleLocationApiClient.isConnected())
				mGoogleLocationApiClient.disconnect();
			// Clients are dropped so the next onStart builds fresh ones.
			mGoogleLocationApiClient = null;
		}
		// Drops pending HTTP calls tagged with this fragment's TAG.
		HmApplication.getInstance().getHttpManager().cancelRequests(TAG);
		Glide.with(this).pauseRequests();
		// The likes cache is only invalidated when this screen changed a like.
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

		if(HmApplication.getInstance().getStoreManager().getLogin() != null) {
			// Undoes the abort that onPause sets, so place lookups work again after returning.
			if(mMapPlacesAdapter != null)
				mMapPlacesAdapter.mAborted = false;
			if(mListingsPlacesAdapter != null)
				mListingsPlacesAdapter.mAborted = false;
			if(mAdapter != null) {
				mAdapter.mInitialized = false;
			}

			if(!mNetworkAvailable)
			{
				mHadNetworkFailure = true;
			}
			else
			{
				// initialize runs at most once per resume. After a recorded network failure, the
				// first branch only clears the flag, and the Play Services branch below may still
				// call it.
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

					mSearchCriteria = HmApplication.getInstance().getListingManager().getCurrentSearchCriteria();
					if(Helper.hasData(mSearchCriteria.getQ())) {
						locationMapEditText.setText(mSearchCriteria.getQ());
						locationListingsEditText.setText(mSearchCriteria.getQ());
					}
					// Restarts the top-of-list poll that onPause cancels. It only runs when logged
					// in, online and Play Services are available.
					mScrollTopRunnable = new ScrollTopRunnable(this);
					mScrollHandler.postDelayed(mScrollTopRunnable, 40);
				}
			}
		}
	}

	@Override
	public void onPause() {
		HmLog.d(TAG, "onPause", "zyxwv - HmListingFragment entered");
		if(mScrollTopRunnable != null)
			mScrollHandler.removeCallbacks(mScrollTopRunnable);
		UiHelper.hideKeyboard(locationMapEditText);
		UiHelper.hideKeyboard(locationListingsEditText);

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
		HmLog.d(TAG, "onDestroyView", "zyxwv - HmListingFragment entered");
		try {
			HmLog.d(TAG, "onDestroyView", "yyyyy - Getting touchable fragment");
			TouchableMapFragment f = (TouchableMapFragment) getFragmentManager()
				.findFragmentById(R.id.fragment_touchable_map);
			// The nested map fragment is removed before the view is torn down. Any failure, such
			// as a missing fragment or activity, is ignored so destruction continues.
			FragmentTransaction ft = getActivity().getFragmentManager().beginTransaction();
			HmLog.d(TAG, "onDestroyView", "yyyyy - Removing touchable fragment");
			ft.remove(f);
			ft.commit();
			HmLog.d(TAG, "onDestroyView", "yyyyy - Committing touchable fragment");
		}
		catch(Exception e) {
			//noop
		}
		Helper.unbindDrawables(getView());
		super.onDestroyView();
	}

	@Override
	public void onDestroy() {
		HmLog.d(TAG, "onDestroy", "zyxwv - HmListingFragment entered");
		//nullify anything that might touch fragment and/or activity!!!

		HmLog.d(TAG, "disableLocation", "mapReadyCallback.setFragment(null) ");

		// Clears back-references so adapters cannot reach this fragment or its activity after
		// destruction.
		if(mAdapter != null)
			mAdapter.wFragment = null;

		if(mapAdapter != null)
			mapAdapter.mActivity= null;

		try {
			HmLog.d(TAG, "disableLocation", "setting MyLocation to false ");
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
		return mStateManager.getListMapState();
	}

	public void initialize() {
		HmLog.d(TAG, "initialize", "yyyyy - map width: " + mMapContainer.getWidth());
		HmLog.d(TAG, "initialize", "yyyyy - map height: " + mMapContainer.getHeight());
		// Needs a laid-out container. For example, 1080 x 1920 gives 0.5625, while a height of 0
		// yields Infinity or NaN.
		mMapAspectRatio = (float)mMapContainer.getWidth() / (float)mMapContainer.getHeight();
		initForApi();
		HmLog.d(TAG, "initialize", "xasdf - loadInitialListingsFromApi");
		loadInitialListingsFromApi();
		// Each flagged dialog is shown in turn. The flags are reset below so a dialog appears once
		// per set.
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
		if(mShowLocationExplanation) {
			getBaseActivity().showAlertDialog(getString(R.string.hm_maps),
				getString(R.string.hm_location_permission_is_required),
				getString(R.string.hm_retry),
				getString(R.string.hm_cancel),
				new HmStandardAlertDialog.OnDialogClick() {
					@Override
					public void onClick() {
						// Retry asks for the permission again with the stored request code and
						// enabled state.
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
		mShowLocationExplanation = false;
		mLocationErrorOnResume = false;
		mShowLocationDenial = false;
	}

	public void reloadMarketBounds() {
		HmLog.d(TAG, "reloadMarketBounds", "yyyyy - entered");
		marketBounds = HmApplication.getInstance().getOnboardingManager().getHmMarketBounds();
		HmLog.d(TAG, "reloadMarketBounds", "yyyyy - market bounds is null: " + (marketBounds == null));
		mFirstMapLoad = true;

		// All three bounds start at the market bounds. A null result leaves the previous bounds in
		// place.
		if(null != marketBounds) {
			mBoundingLatLng =  marketBounds.getHmBoundingLatLng();
			mMarketBoundingLatLng = marketBounds.getHmBoundingLatLng();
			mMainBoundingLatLng = marketBounds.getHmBoundingLatLng();
		}
	}

	private void moveInitialZoom() {
		HmLog.d(TAG, "moveInitialZoom", "yyyyy - Entered");
		// Set even when the map or bounds are missing, so callers see the zoom as attempted.
		mMoveInitialZoomStarted = true;
		if(mMap != null && mBoundingLatLng != null)
			mMap.moveCamera(CameraUpdateFactory.newLatLngZoom(mBoundingLatLng.getCenter(), getZoomLevel()));
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		if(lastCluster != null || lastMarker != null) {
			outState.putBoolean("IsCluster", lastCluster != null);
			// When both are set, the marker's listing id wins over the cluster's.
			outState.putLong("ListingId", lastMarker != null ? lastMarker.getListing_id() : lastCluster.getListing_id());
			super.onSaveInstanceState(outState);
		}
	}

	private void setCurrentListingId(Long listingId) {
		mCurrentListingId = listingId;
	}

	public void launchPropertyActivity(HmListing listing, int listingRequestCodeView) {
		// The listing is stored before the activity check, so the manager holds it even if no
		// screen is launched.
		HmApplication.getInstance().getListingManager().setCurrentListing(listing);
		if(getActivity() == null || getActivity().isDestroyed() || getActivity().isFinishing())
			return;
		Intent intent = HmPropertyViewActivity.getIntent(getActivity(), listing, null);
		// Started from the activity, so the result arrives in the activity's onActivityResult, not
		// this fragment's.
		getActivity().startActivityForResult(intent, listingRequestCodeView);
	}

	public void initForApi() {
		// Shows the no-listings panel and clears cached data before a fresh load.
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

	private boolean canScrollUp() {
		HmLog.d(TAG, "canScrollUp", "xbncx - entered");
		if(!this.isAdded())
			return false;

		// -1 checks the upward direction.
		boolean canScroll = ViewCompat.canScrollVertically(listingListView, -1);
		HmLog.d(TAG, "canScrollUp", "xbncx - canScroll: " + canScroll);
		return canScroll;
	}

	private boolean listIsAtTop(ListView listView) {
		// An empty list counts as at the top, so pull events stay enabled when there is nothing to
		// scroll.
		return listView.getChildCount() == 0 || listView.getChildAt(0).getTop() == 0;
	}

	protected void createLocationRequest() {
		mLocationRequest = new LocationRequest();
		// Updates are wanted every 10 s and accepted no faster than every 5 s.
		mLocationRequest.setInterval(10000);
		mLocationRequest.setFastestInterval(5000);
		mLocationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
	}

	protected void stopLocationUpdates() {
		if(mGoogleLocationApiClient != null && mGoogleLocationApiClient.isConnected())
			LocationServices.FusedLocationApi.removeLocationUpdates(mGoogleLocationApiClient, this);
	}

	@Override
	public void onLocationChanged(Location location) {
		// Null locations are ignored.
		if(location != null) {
			Appsee.setLocation(location.getLatitude(), location.getLongitude(), location.getAccuracy(), location.getAccuracy());
		}
	}

	/**
	 * Switches between the list (0) and the map (1)
	 * @param listMapEnum 0 for the list, 1 for the map
	 */
	public void setListMapView(int listMapEnum) {
		if(!this.isAdded())
			return;
		// 0 shows the list and 1 shows the map. Any other value hides both. INVISIBLE keeps each
		// view's size in the layout.
		mStateManager.setListMapState(listMapEnum);
		clearAutoCompleteText();

		HmLog.d(TAG, "setListMapView", "yyyyy - listMapEnum: " + (listMapEnum == 0 ? "List": "Map"));
		listingsView.setVisibility(listMapEnum == 0 ? View.VISIBLE : View.INVISIBLE);
		listingMapView.setVisibility(listMapEnum == 1 ? View.VISIBLE : View.INVISIBLE);
		if(listMapEnum == 0)
			mAdapter.notifyDataSetChanged();
		// The map adapter may not exist yet, while the list adapter must already exist for value
		// 0.
		if(listMapEnum == 1 && mapAdapter != null)
			mapAdapter.notifyDataSetChanged();
	}

	/**
	 * Sets the current state of the list view
	 * @param setView 0 shows the no-listings panel, 1 shows the list
	 */
	public void setListStateView(int setView) {
		if(!this.isAdded())
			return;
		// Any value other than 0 or 1 hides both the panel and the list.
		noListingsPanel.setVisibility((setView == 0 ? View.VISIBLE : View.INVISIBLE));
		listingListView.setVisibility(setView == 1 ? View.VISIBLE : View.INVISIBLE);

		// The adapter must already exist when value 1 is passed.
		if(setView == 1)
			mAdapter.notifyDataSetChanged();
	}
}

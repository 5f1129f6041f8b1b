package com.ixvero.android.ui.listings;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.Polygon;
import com.google.android.gms.maps.model.PolygonOptions;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;
import com.ixvero.android.HmApplication;
import com.ixvero.android.events.GenericEvent;
import com.ixvero.android.lib.error.HmLog;
import com.ixvero.android.managers.core.HmBoundingBox;
import com.ixvero.android.managers.core.HmLatLngBounds;
import com.ixvero.android.managers.listing.HmListingSet;
import com.ixvero.android.managers.listing.HmMapMarker;
import com.ixvero.android.managers.listing.HmMapMarkerSet;
import com.ixvero.android.managers.listing.HmSearchCriteria;
import com.ixvero.android.ui.HmBaseActivity;
import com.ixvero.android.ui.HmBaseFragment;
import com.ixvero.android.ui.controls.HmTextView;
import com.ixvero.android.ui.util.TouchableMapFragment;
import com.ixvero.android.ui.util.UiHelper;
import com.ixvero.android.ui.util.pull_to_refresh.bounce.BounceScroller;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.greenrobot.eventbus.EventBus;

public class HmListingFragment extends HmBaseFragment implements TouchableMapFragment.TappedListener, View.OnClickListener,
        AdapterView.OnItemClickListener, GoogleMap.OnCameraMoveStartedListener, GoogleMap.OnCameraIdleListener,
        GoogleMap.OnCameraMoveListener, GoogleMap.OnCameraMoveCanceledListener, GoogleMap.OnMarkerClickListener, OnMapReadyCallback,
        LocationListener {
    private static String TAG = HmListingFragment.class.getSimpleName();
    private ImageView currentLocationImageView;
    private HmTextView resultsTextView;
    private boolean mLoadingListings;
    private boolean mMapLoadingListings;
    private GoogleMap mMap;
    private HmListingSet mSearchListings;
    private boolean mPreloaderShown;
    private HmMapMarkerSet mMapMarkerSet;
    private HmMapMarker lastMarker;
    private HmMapMarker lastCluster;
    private List<LatLng> mMapPolygonFrame;
    private List<LatLng> mPolygonPoints;
    protected Map<Integer, HmListingSet> mListingsMap;
    protected Set<Integer> requestedSections;
    private boolean mListingsResultComplete;
    private Object fetchListingsKey;
    private boolean mFirstMapLoad;
    private boolean mScrollAndMoveCamera;
    private boolean mSetMarkerIgnore;
    private boolean mListingToursInitialized;
    private HmSearchCriteria mSearchCriteria;
    private HmLatLngBounds mBoundingLatLng;
    private HmLatLngBounds mMainBoundingLatLng;
    private HmSortEnum currentSort;
    private BounceScroller mScroller;
    private Polygon mPolygon;
    private Polyline mInitPolyline;
    private HmBoundingBox marketBounds;

    public void loadMapListingsFromApi(boolean fromSearch) {
        // While this flag is true every later call does nothing; it is set here and not cleared in
        // this method, so only one map request runs at a time.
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

            resultsTextView.setText(com.ixvero.android.R.string.hm_load_results_ellipsis);

            resultsTextView.setVisibility(View.VISIBLE);

            HmLog.d(TAG, "loadMapListingsFromApi", "yyyyy - Calling getMapListing with bounds: ");

            // fromSearch is passed on so the listener can tell a location search apart from a
            // plain reload.
            final MapMarkerSetListener mListener = new MapMarkerSetListener(this, fromSearch);

            HmApplication.getInstance().getListingManager().getMapListings(mSearchCriteria, mBoundingLatLng,
                    mListener,
                    null);
        }
    }

    public void loadInitialMapListingsFromApi(boolean fromSearch) {
        HmLog.d(TAG, "loadInitialMapListingsFromApi", "yyyyy - Entered");

        // Selection, adapter and marker set are reset even when a map load is already running, in
        // which case the call below sends no new request.
        clearSelectedMarkerAndTray();
        clearMapAdapter();
        mMapMarkerSet = null;
        loadMapListingsFromApi(fromSearch);
    }

    public void loadListingsFromApi(int pageNumber) {
        loadListingsFromApi(pageNumber, true, false, mMainBoundingLatLng);
    }

    public void loadListingsFromApi(int pageNumber, HmLatLngBounds bounds) {
        loadListingsFromApi(pageNumber, true, false, bounds);
    }

    public void loadListingsFromApi(int pageNumber, boolean showPreloaders, boolean fromPull) {
        loadListingsFromApi(pageNumber, showPreloaders, fromPull, mMainBoundingLatLng);
    }

    public void loadListingsFromApi(int pageNumber, boolean showPreloaders, boolean fromPull, HmLatLngBounds bounds) {
        HmLog.d(TAG, "loadListingsFromApi", "zzzzz - mLoadingListings: " + mLoadingListings);
        if (!mLoadingListings) {
            mLoadingListings = true;

            // This page has already been requested, so no second request goes out; the
            // pull-to-refresh scroller is reset so it does not stay in its loading state.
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
                // The page is recorded before the request is sent, so a repeat call for it takes
                // the first branch instead of requesting again.
                requestedSections.add(pageNumber);

                // Any listings request still pending under the same key is cancelled before a new
                // one starts.
                getHttpManager().cancelRequests(fetchListingsKey);

                HmLog.d(TAG, "loadListingsFromApi", "zzzzz - clearProcessing before getListings: " + clearProcessing);
                final boolean fClearProcessing = clearProcessing;
                // Criteria are read again here so each page uses the current search, not the one
                // stored when the fragment started.
                mSearchCriteria = HmApplication.getInstance().getListingManager().getCurrentSearchCriteria();
                mListingsResultComplete = false;
                HmLog.d(TAG, "loadListingsFromApi", "xbncx - mListingsResultComplete = false");

                final ListingSetListener mListener = new ListingSetListener(this, fromPull, pageNumber, fClearProcessing);
                // mListingToursInitialized selects the plain listings call with the current
                // appointment set; otherwise the tour listings for the user are fetched. Both ask
                // for 20 listings per page.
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

    public void loadFromApi() {
        // State 1 takes the map path; any other value loads the list.
        if (getListMapState() != 1) {
            HmLog.d(TAG, "loadFromApi", "xasdf - loadInitialListingsFromApi - startProcessing");
            loadInitialListingsFromApi();
        } else {
            loadInitialMapListingsFromApi(false);
        }
    }

    public void searchByLocationAndLoadFromApi(String location) {
        // The location search runs first so the criteria already hold the new location when
        // loading starts.
        searchByLocation(location);

        if (getListMapState() != 1) {
            HmLog.d(TAG, "searchByLocationAndLoadFromApi", "xasdf - loadInitialListingsFromApi");
            loadInitialListingsFromApi();
        } else {
            loadInitialMapListingsFromApi(true);
        }
    }

    public void displayMapClusterItem(HmMapMarker clusterMarker) {
        // Selecting a cluster replaces any selected single listing: lastCluster is set here and
        // lastMarker is cleared below, while displayMapListingItem does the reverse.
        mSetMarkerIgnore = false;
        refreshLastMarker();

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

        lastMarker = null;
        HmLog.d(TAG, "refreshMarkerByListing", "zzzzz: invoking slideListings: ");
    }

    public void displayMapListingItem(HmMapMarker mapMarker, boolean refreshPager, Marker marker) {
        HmLog.d(TAG, "displayMapListingItem", "ttttt - refreshLastMarker");
        // The previous marker is refreshed before lastMarker is replaced, or it would keep its
        // selected look.
        refreshLastMarker();

        HmLog.d(TAG, "displayMapListingItem", "ttttt - setCurrentListingId - mapMarker.getListing_id() = " + mapMarker.getListing_id());
        setCurrentListingId(mapMarker.getListing_id());

        setLastCluster(null);
        lastMarker = mapMarker;
        HmLog.d(TAG, "displayMapListingItem", "ttttt - lastMarker.setSelected: " + refreshPager);
        // The marker counts as selected only when the pager is refreshed.
        lastMarker.setSelected(refreshPager);

        if (marker != null) {
            HmLog.d(TAG, "displayMapListingItem", "ttttt - marker.setIcon: ");
            marker.setIcon(mapMarker.getMarkerBitmap(HmApplication.getInstance().getApplicationContext()));
        }

        // Both flags are set before the camera animation starts, so the camera callbacks of this
        // fragment already see them.
        mScrollAndMoveCamera = false;
        mSetMarkerIgnore = true;

        // center the camera on the tapped marker
        if (marker != null) {
            CameraUpdate cu = CameraUpdateFactory.newLatLng(marker.getPosition());
            mMap.animateCamera(cu);
        }

        // load the selected listing, otherwise hide the listings
        if (refreshPager) {
            if (mapMarker.getListing_id() != null) {
                loadListing(Long.toString(mapMarker.getListing_id().longValue()));
            }
        } else {
            // Here refreshPager is always false, so the listings are hidden.
            slideListings(refreshPager);
        }
    }

    public void setLastCluster(HmMapMarker clusterMarker) {
        lastCluster = clusterMarker;
    }

    private void drawPolygon() {
        drawPolygon(mMapPolygonFrame, mPolygonPoints);
    }

    private void drawInitialPolyline() {
        HmLog.d(TAG, "drawInitialPolyline", "Entering");
        // Only one initial polyline is kept; the old one is removed before the new one is added.
        if (mInitPolyline != null) {
            mInitPolyline.remove();
        }

        mInitPolyline = null;

        PolylineOptions polylineOptions = new PolylineOptions();
        // Width 9 matches the polygon stroke width in drawPolygon.
        polylineOptions.width(9).color(UiHelper.getColor(com.ixvero.android.R.color.hm_guide_green));

        polylineOptions.addAll(mPolygonPoints);
        mInitPolyline = mMap.addPolyline(polylineOptions);
    }

    private void drawPolygon(List<LatLng> frame, List<LatLng> path) {
        HmLog.d(TAG, "drawPolygon", "Entering");
        // Both lists must be non-null and non-empty; otherwise nothing is drawn and the polygon
        // already on the map stays.
        if (path != null && path.size() != 0 && frame != null && frame.size() != 0) {
            if (mPolygon != null) {
                mPolygon.remove();
            }

            mPolygon = null;

            PolygonOptions mRectOptions = new PolygonOptions();
            // The frame is the outer ring and the path is cut out as a hole, so everything outside
            // the drawn area is shaded and the area itself stays clear.
            mRectOptions.addAll(frame);
            mRectOptions.strokeColor(UiHelper.getColor(com.ixvero.android.R.color.hm_guide_green));
            mRectOptions.strokeWidth(9);
            mRectOptions.addHole(path);
            // ARGB colour: alpha 0x1A is 26 of 255, about 10% opacity.
            mRectOptions.fillColor(0x1A1F4C76);
            mPolygon = mMap.addPolygon(mRectOptions);
        }
    }

    private void startSearch() {
        currentLocationImageView.setSelected(false);

        // Permissions are checked only while the my-location layer is on; 103 is the request code.
        if (mMap.isMyLocationEnabled()) {
            checkPermissions(103, false);
        }
    }

    private static void initiateEditorSearch(HmListingFragment mFragment, String searchText) {
        // Unlike onItemClick, marketBounds is used here without a null check, so it must be set
        // before this is called.
        mFragment.mBoundingLatLng = mFragment.marketBounds.getHmBoundingLatLng();
        mFragment.searchByLocationAndLoadFromApi(searchText);
        mFragment.startSearch();
    }


    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        HmPlaceAdapter.PlaceAutocomplete place = (HmPlaceAdapter.PlaceAutocomplete) parent.getItemAtPosition(position);
        HmLog.d(TAG, "onItemClick", "w1234 - entered");

        // Nothing happens if a network error was shown or the tapped row holds no place.
        if ((getBaseActivity() != null && getBaseActivity().checkNetworkAndShowError()) ||
                place == null) {
            return;
        }
        if (marketBounds != null) {
            mBoundingLatLng = marketBounds.getHmBoundingLatLng();
        }
        startSearch();
        HmLog.d(TAG, "onItemClick", "w1234 - calling getLocationByPlaceId");
        getLocationByPlaceId(place);
    }

    private void clearSearchLocation() {
        mSearchCriteria = HmApplication.getInstance().getListingManager().getCurrentSearchCriteria();
        // The query is emptied and the criteria are written back, so the listing manager holds the
        // cleared search.
        mSearchCriteria.setQ("");
        HmApplication.getInstance().getListingManager().setCurrentSearchCriteria(mSearchCriteria);
    }
}

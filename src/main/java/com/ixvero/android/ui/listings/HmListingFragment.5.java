package com.ixvero.android.ui.listings;

import android.animation.ObjectAnimator;
import android.content.Intent;
import android.graphics.Point;
import android.graphics.drawable.AnimationDrawable;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.widget.AdapterView;
import android.widget.AutoCompleteTextView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.Projection;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.VisibleRegion;
import com.google.maps.android.SphericalUtil;
import com.ixvero.android.HmApplication;
import com.ixvero.android.R;
import com.ixvero.android.events.GenericEvent;
import com.ixvero.android.lib.error.HmLog;
import com.ixvero.android.managers.core.HmLatLngBounds;
import com.ixvero.android.managers.listing.HmListing;
import com.ixvero.android.managers.listing.HmListingSet;
import com.ixvero.android.managers.listing.HmMapMarker;
import com.ixvero.android.ui.HmBaseFragment;
import com.ixvero.android.ui.dashboard.HmDashBoardActivity;
import com.ixvero.android.ui.util.TouchableMapFragment;
import com.ixvero.android.ui.util.UiHelper;
import com.ixvero.android.ui.util.dialog.HmStandardAlertDialog;
import com.ixvero.android.ui.widgets.HmLargeImageViewWithPlaceholder;
import com.ixvero.android.ui.widgets.HmViewPager;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.greenrobot.eventbus.EventBus;

/**
 * Map-based listing search screen. Camera, marker, tap and touch callbacks all work through mMap,
 * so they assume onMapReady has already stored a non-null map.
 */
public class HmListingFragment extends HmBaseFragment
        implements TouchableMapFragment.TappedListener,
        View.OnClickListener,
        AdapterView.OnItemClickListener,
        GoogleMap.OnCameraMoveStartedListener,
        GoogleMap.OnCameraIdleListener,
        GoogleMap.OnCameraMoveListener,
        GoogleMap.OnCameraMoveCanceledListener,
        GoogleMap.OnMarkerClickListener,
        OnMapReadyCallback,
        LocationListener {

    private static String TAG = HmListingFragment.class.getSimpleName();

    private boolean inDrawMode;
    private HmMapRelativeLayout listingMapView;
    private AutoCompleteTextView locationMapEditText;
    private HmSearchListingsAdapter mAdapter;
    private boolean mCenteringSelectedMarker;
    private boolean mFirstMapLoad;
    private Polyline mInitPolyline;
    private boolean mIsLastPage;
    private boolean mListingToursInitialized;
    private boolean mListingsShowing;
    private boolean mMoveInitialZoomStarted;
    private boolean mPreloaderShown;
    private boolean mResetFreeDrawBounds;
    private boolean mScrollAndMoveCamera;
    private Animation mSearchBarSlideInTop;
    private Animation mSearchBarSlideOutTop;
    private boolean mSetMarkerIgnore;
    private HmMapListingImagesAdapter mapAdapter;
    private HmLargeImageViewWithPlaceholder mapListingApiLoadPlaceHolder;
    private TextView mapListingCellCounter;
    private FrameLayout mapListingsLayout;
    private HmViewPager mapListingsListView;
    private int mapListingsTabBottom;
    private RelativeLayout searchLayout;
    private LatLng mLastCameraCenter;
    private Float mLastCameraZoom;
    private boolean mMapReady;
    private GoogleMap mMap;
    private HashMap<Long, Marker> markerMap;
    private HmMapMarker lastMarker;
    private HmMapMarker lastCluster;
    private List<LatLng> mMapPolygonFrame;
    private List<LatLng> mPolygonPoints;

    protected Map<Integer,HmListingSet> mListingsMap; /**the Listing set that dictates the contents of the adapter*/
    protected Map<Integer,HmListing> mIndicatorMap; /**the Listing set that dictates the indicator values, used to show progress*/
    protected Set<Integer> requestedSections;
    private HmLatLngBounds mBoundingLatLng;
    private HmLatLngBounds mMainBoundingLatLng;

    @Override
    public void onCameraIdle() {
        HmLog.d(TAG, "onCameraIdle", "w1234: Entered: ");
        if(null != mMap) {
            CameraPosition camera = mMap.getCameraPosition();
            if(null != camera) {
                VisibleRegion tmp = mMap.getProjection().getVisibleRegion();
                if(null != tmp && null != tmp.latLngBounds) {
                    HmLatLngBounds bounds = new HmLatLngBounds(tmp.latLngBounds);
                    // Runs before mBoundingLatLng is replaced below, so the frame is expanded from
                    // the previously loaded box, not the new viewport.
                    if (inDrawMode)
                        expandPanningFrame();
                    if (mResetFreeDrawBounds) {
                        mResetFreeDrawBounds = false;
                    }

                    if (mFirstMapLoad) {
                        mBoundingLatLng = bounds;
                        HmLog.d(TAG, "onCameraIdle", "xasdf: : mFirstMapLoad -  calling loadInitialMapListingsFromApi");
                        loadInitialMapListingsFromApi(false);
                    } else {
                        HmLog.d(TAG, "onCameraIdle", "zzzzz: : zoom = " + camera.zoom);
                        HmLog.d(TAG, "onCameraIdle", "zzzzz: : bearing = " + camera.bearing);
                        HmLog.d(TAG, "onCameraIdle", "zzzzz: : target = " + camera.target);

                        // Each of these flags is consumed by one idle, so only the single camera
                        // move it marks is exempt from reloading.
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
                            double maxDist = 500; // max distance in meters
                            // The null check must come first. The != unboxes mLastCameraZoom, so a
                            // null would throw. A null baseline forces a reload.
                            if (mLastCameraZoom == null || mLastCameraZoom != camera.zoom) {
                                mSetMarkerIgnore = false;
                                HmLog.d(TAG, "onCameraIdle", "zzzzz: Zoom change: ");
                                clearSelectedMarkerAndTray();
                                HmLog.d(TAG, "onCameraIdle", "zzzzz: setting API bounding region: ");
                                mBoundingLatLng = bounds;
                                loadInitialMapListingsFromApi(false);
                            } else {
                                // With no recorded centre, nothing is reloaded here however far
                                // the camera moved.
                                if (mLastCameraCenter != null && SphericalUtil.computeDistanceBetween(mLastCameraCenter,
                                        bounds.getCenter()) > maxDist) {
                                    HmLog.d(TAG, "onCameraIdle", "zzzzz: Zoom distance change: ");
                                    HmLog.d(TAG, "onCameraIdle", "zzzzz: setting API bounding region: ");
                                    mSetMarkerIgnore = false;
                                    clearSelectedMarkerAndTray();
                                    mBoundingLatLng = bounds;
                                    loadInitialMapListingsFromApi(false);
                                } else {
                                    // A small pan at the same zoom keeps the current results, and
                                    // only the draw-mode polygon is redrawn.
                                    if (inDrawMode)
                                        drawPolygon();
                                }
                            }
                            // The baseline moves on every idle that reaches this branch, so
                            // distance is measured from the last idle, not the last load. Three
                            // 300 m pans in one direction never trigger a reload.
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
        if (null == mMap) {
            getBaseActivity().showAlertDialog(HmApplication.getInstance().getString(R.string.hm_search_listings), HmApplication.getInstance().getString(R.string.hm_problem_loading_your_map), HmApplication.getInstance().getString(R.string.hm_ok), new HmStandardAlertDialog.OnDialogClick() {
                @Override
                public void onClick() {
                    Intent intent = HmDashBoardActivity.getIntent(getBaseActivity());
                    // NEW_TASK with CLEAR_TASK empties the back stack, so the dashboard becomes
                    // the only activity.
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                    startProcessing();
                    startActivity(intent);
                }
            });
        } else {
            // Listeners are registered before moveInitialZoom so the idle that follows the initial
            // move reaches onCameraIdle.
            mMap.setOnCameraIdleListener(this);
            mMap.setOnCameraMoveCanceledListener(this);
            mMap.setOnCameraMoveListener(this);
            mMap.setOnCameraMoveStartedListener(this);
            mMap.setOnMarkerClickListener(this);
            mMap.getUiSettings().setMyLocationButtonEnabled(false);
            // Zoom is clamped to 6–17, so onCameraIdle only ever compares zoom levels within that
            // range.
            mMap.setMinZoomPreference(6);
            mMap.setMaxZoomPreference(17f);

            HmLog.d(TAG, "onMapReady", "yyyyy - checking mMoveInitialZoomStarted");
            HmLog.d(TAG, "reloadMarketBounds", "yyyyy - map is Ready");
            // Prevents the initial zoom from being started a second time.
            if (!mMoveInitialZoomStarted) {
                HmLog.d(TAG, "reloadMarketBounds", "yyyyy - calling moveInitialZoom");
                moveInitialZoom();
            }
            HmLog.d(TAG, "onMapReady", "zzcall - before barrier");
        }
    }

    /**
     * Projects the loaded bounding box to screen pixels, builds a larger box and stores its
     * rectangle as mMapPolygonFrame. Needs mMap and mBoundingLatLng set. Screen y grows downward,
     * so NE.y is smaller than SW.y and both width and height come out positive.
     */
    private void expandPanningFrame() {
        Projection proj = mMap.getProjection();

        Point oldNE = proj.toScreenLocation(mBoundingLatLng.getLatLngBounds().northeast);
        Point oldSW = proj.toScreenLocation(mBoundingLatLng.getLatLngBounds().southwest);

        HmLog.d(TAG, "expandPanningFrame", "inDrawMode - original bounding box: " + mBoundingLatLng.getLatLngBounds().toString());
        final int width = oldNE.x - oldSW.x;
        final int height = oldSW.y - oldNE.y;
        final int expansionRatio = 4;

        // expanded corners are placed relative to the screen origin, three frame sizes
        // beyond it towards the top left and four towards the bottom right
        final Point neCorner = new Point(width * expansionRatio, -height * 3);
        // For a 300 x 500 px frame, the new NE corner is at (1200, -1500) and the new SW corner is
        // at (-900, 2000).
        final Point swCorner = new Point(-width * 3, height * expansionRatio);

        LatLng newNE = proj.fromScreenLocation(neCorner);
        LatLng newSW = proj.fromScreenLocation(swCorner);
        LatLngBounds llb = new LatLngBounds(newSW, newNE);

        HmLatLngBounds newBounds = new HmLatLngBounds(llb);

        HmLog.d(TAG, "expandPanningFrame", "inDrawMode - expanded bounding box: " + newBounds.getLatLngBounds().toString());
        mMapPolygonFrame = newBounds.getRectangleBounds();
    }

    /**
     * Deselects the previously selected marker and redraws its icon. The icon is only redrawn if
     * markerMap still holds that listing id.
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

    private void slideLocationText(boolean slideIn) {
        HmLog.d(TAG, "slideLocationText", "showTextBox: " + slideIn);
        if (!slideIn) {
            // The keyboard is hidden before the bar slides away so it is not left open over a
            // hidden field.
            UiHelper.hideKeyboard(locationMapEditText);
        }

        // Keeps the search bar's animation and visibility in step with slideIn.
        searchLayout.startAnimation(slideIn ? mSearchBarSlideInTop : mSearchBarSlideOutTop);
        searchLayout.setVisibility(slideIn ? View.VISIBLE : View.GONE);
    }

    private void setListingsLayout() {
        RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) mapListingsLayout.getLayoutParams();
        HmLog.d(TAG, "setListingsLayout", "top: " + mapListingsLayout.getTop());
        final int mListingsHeight = getListViewHeight();
        HmLog.d(TAG, "setListingsLayout", "mListingsHeight: " + mListingsHeight);
        lp.height = mListingsHeight;
        // The height equals the tray dimension, so this margin works out to 0. For example, a 200
        // px tray gives 200 - 200.
        lp.topMargin = (int)getResources().getDimension(R.dimen.hm_map_listing_tray_height) - lp.height;
        HmLog.d(TAG, "setListingsLayout", "topMargin: " + lp.topMargin);

        mapListingsLayout.setLayoutParams(lp);
    }

    private int getListViewHeight() {
        int pHeight = (int)getResources().getDimension(R.dimen.hm_map_listing_tray_height);
        return pHeight;
    }

    private void slideListings(boolean showListings) {
        HmLog.d(TAG, "slideListings", "showListings: " + showListings);
        HmLog.d(TAG, "slideListings", "mListingsShowing: " + mListingsShowing);
        // Does nothing when the tray is already in the requested state, so repeated calls don't
        // restart the animation.
        if (showListings != mListingsShowing) {
            mapListingsLayout.setVisibility(View.VISIBLE);
            int mListingsTop = mapListingsLayout.getTop();
            HmLog.d(TAG, "slideListings", "mListingsTop: " + mListingsTop);
            int listViewHeight = getListViewHeight();
            HmLog.d(TAG, "slideListings", "listViewHeight: " + listViewHeight);
            ObjectAnimator oa;

            if (showListings) {
                HmLog.d(TAG, "slideListings", "animating up from: " + mapListingsTabBottom + " to : " + (mapListingsTabBottom - listViewHeight));
                // Slides between the tab bottom and one tray height above it. With a tab bottom of
                // 1800 and a tray of 400, the tray moves from 1800 to 1400.
                oa = ObjectAnimator.ofFloat(mapListingsLayout, "y", mapListingsTabBottom, mapListingsTabBottom - listViewHeight);
            } else {
                HmLog.d(TAG, "slideListings", "animating down from: " + (mapListingsTabBottom - listViewHeight) + " to : " + mapListingsTabBottom);
                oa = ObjectAnimator.ofFloat(mapListingsLayout, "y", mapListingsTabBottom - listViewHeight, mapListingsTabBottom);
            }

            oa.setDuration(230);
            oa.start();

            HmLog.d(TAG, "slideListings", "mListingsShowing: " + mListingsShowing);
            // The flag changes when the animation starts, not when it ends.
            mListingsShowing = showListings;
        }
    }

    private HmListing mListing; //the current listing at the bottom of the map

    /**
     * Shows a listing's images in the bottom tray. listing must not be null.
     */
    private void updateMapListing(HmListing listing) {
        HmLog.d(TAG, "updateMapListing", "ttttt - refreshed listing: ");
        mListing = listing;
        List<String> urls = listing.getDeviceSpecificUrls();
        mapAdapter.addAllUrls(urls);
        mapListingsListView.addOnPageChangeListener( new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int i, float v, int i1) {
                // Not used
            }

            @Override
            public void onPageSelected(int i) {
                // Reads the mListing field, so the counter always reflects the listing currently
                // in the tray.
                if(mListing != null) {
                    // Page index 0 of 5 images shows "1/5". A listing without images shows "0/0".
                    int startCount = mListing.getImages() == null ? 0 : i + 1;
                    int count = mListing.getImages() == null ? 0 : mListing.getImages().size();
                    mapListingCellCounter.setText(startCount + "/" + count);
                }
            }

            @Override
            public void onPageScrollStateChanged(int i) {
                // Not used
            }
        });
        mapListingsListView.setAdapter(mapAdapter);
        setListingsLayout();
    }

    @Override
    public void onTapped(boolean down) {
        // Pressing the map hides the search bar, and releasing shows it again.
        slideLocationText(!down);
        if (down) {
            postTouchedEvent();
        }
    }

    public void postTouchedEvent() {
        EventBus.getDefault().post(new GenericEvent("Touched"));
    }


    // Records the free-draw path on the map while in draw mode.
    private HmMapRelativeLayout.MapTouchEventListener getOnMapTouchEvent() {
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

                    LatLng latLng = mMap.getProjection().fromScreenLocation(x_y_points);
                    Double latitude = latLng.latitude;
                    Double longitude = latLng.longitude;

                    // Multi-pointer actions such as ACTION_POINTER_DOWN match none of these cases
                    // and are ignored.
                    int eventAction = motionEvent.getAction();

                    switch (eventAction) {
                        case MotionEvent.ACTION_DOWN:
                            // finger touches the screen
                            mMapPolygonFrame = mBoundingLatLng.getRectangleBounds();
                            if (mMapPolygonFrame != null) {
                                mPolygonPoints.add(new LatLng(latitude, longitude));
                            }
                            break;
                        case MotionEvent.ACTION_MOVE:
                            // finger moves on the screen
                            mPolygonPoints.add(new LatLng(latitude, longitude));
                            drawInitialPolyline();
                            break;
                        case MotionEvent.ACTION_UP:
                            // finger leaves the screen
                            HmLog.d(TAG, "onTouchEvent", "Drawing map");
                            if (mMapPolygonFrame != null) {
                                if (null != mInitPolyline)
                                    mInitPolyline.remove();
                                mInitPolyline = null;
                                // The new search box is the tight bounds of every drawn point.
                                mBoundingLatLng = new HmLatLngBounds(buildFreeDrawBoundingBox());
                                mResetFreeDrawBounds = true;

                                // Moving to the drawn box with 10 px padding ends in a camera
                                // idle, which is why the reset flag is set just before this.
                                mMap.moveCamera(CameraUpdateFactory.newLatLngBounds(mBoundingLatLng.getLatLngBounds(), 10));
                                // Map children receive touches again once the stroke ends.
                                listingMapView.mHideTouchEventsFromChildren = false;
                                removeNonPolylineMarkers();
                            }
                            break;
                    }
                }
            }
        };
    }

    /**
     * LatLngBounds.Builder.build throws IllegalStateException when no point was included, so
     * mPolygonPoints must not be empty.
     */
    private LatLngBounds buildFreeDrawBoundingBox() {
        LatLngBounds.Builder builder = new LatLngBounds.Builder();

        for (LatLng latLng : mPolygonPoints) {
            builder.include(latLng);
        }
        HmLog.d(TAG, "buildFreeDrawBoundingBox", "zzzzz: build bounds: ");
        return builder.build();
    }

    private void removeNonPolylineMarkers() {
        setMarkers(mPolygonPoints);
        drawPolygon();
    }

    /**
     * Ignored while the fragment is detached or before the list adapter exists.
     */
    public void updateFavorite(HmListing listing) {
        if (isAdded() && null != mAdapter)
            mAdapter.updateFavorite(listing);
    }

    /**
     * Swaps in an empty image adapter only while attached, because getActivity is null otherwise.
     */
    private void clearMapAdapter() {
        if (isAdded()) {
            mapAdapter = new HmMapListingImagesAdapter(getActivity(), new ArrayList<String>());
            mapListingsListView.setAdapter(mapAdapter);
        }
    }

    /**
     * Resetting mPreloaderShown lets the next load show the preloader again. All the collections
     * and mAdapter must already exist.
     */
    public void clearCache() {
        requestedSections.clear();
        mListingsMap.clear();
        mIndicatorMap.clear();
        mAdapter.clear();
        mPreloaderShown = false;
    }

    /**
     * A null id is ignored. The tray is emptied and the preloader shown before the request, so old
     * images don't linger while the new listing loads.
     */
    public void loadListing(String listingId) {
        if (listingId != null) {
            clearMapAdapter();
            mapListingApiLoadPlaceHolder.getImageView().setScaleType(ImageView.ScaleType.CENTER_CROP);
            AnimationDrawable preloader = UiHelper.getPreloaderDrawable(HmApplication.getInstance().getApplicationContext());
            mapListingApiLoadPlaceHolder.setPlaceholderImage(preloader);
            HmApplication.getInstance().getListingManager().getListingWithProperty(listingId, new LoadListingListener(this), TAG);
        }
    }

    public void loadInitialListingsFromApi() {
        loadInitialListingsFromApi(mMainBoundingLatLng);
    }

    /**
     * The cache is cleared and paging flags reset before page 1 is requested, so results from the
     * previous bounds never mix with the new ones.
     */
    public void loadInitialListingsFromApi(HmLatLngBounds bounds) {
        HmLog.d(TAG, "loadInitialListingsFromApi", "xasdf - startProcessing");
        startProcessing();
        clearCache();
        mIsLastPage = false;
        mListingToursInitialized = false;
        loadListingsFromApi(1, bounds);
    }
}

package com.ixvero.android.ui.listings;
import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.net.Uri;
import android.support.annotation.NonNull;
import android.support.v13.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.AutoCompleteTextView;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polygon;
import com.google.maps.android.PolyUtil;
import com.ixvero.android.HmApplication;
import com.ixvero.android.R;
import com.ixvero.android.lib.error.HmLog;
import com.ixvero.android.lib.preloader.LoaderType;
import com.ixvero.android.lib.preloader.LoaderView;
import com.ixvero.android.managers.core.HmBoundingBox;
import com.ixvero.android.managers.core.HmLatLngBounds;
import com.ixvero.android.managers.listing.HmMapMarker;
import com.ixvero.android.managers.listing.HmMapMarkerSet;
import com.ixvero.android.ui.HmBaseFragment;
import com.ixvero.android.ui.controls.HmTextView;
import com.ixvero.android.ui.util.TouchableMapFragment;
import com.ixvero.android.ui.util.UiHelper;
import com.ixvero.android.ui.util.pull_to_refresh.bounce.BounceScroller;
import java.util.HashMap;
import java.util.List;

public class HmListingFragment extends HmBaseFragment
        implements  TouchableMapFragment.TappedListener, View.OnClickListener, AdapterView.OnItemClickListener,
                    GoogleMap.OnCameraMoveStartedListener, GoogleMap.OnCameraIdleListener,
                    GoogleMap.OnCameraMoveListener, GoogleMap.OnCameraMoveCanceledListener,
                    GoogleMap.OnMarkerClickListener, OnMapReadyCallback, LocationListener {

    private static String TAG = HmListingFragment.class.getSimpleName();

    private boolean inDrawMode = false;
    private List<LatLng> mPolygonPoints;
    private Polygon mPolygon;
    private BounceScroller mScroller;
    private LoaderView mPullLoaderView;
    private HmMapRelativeLayout listingMapView;
    private HashMap<Long, Marker> markerMap;
    private HashMap<Marker, HmMapMarker> gMarkerMap;
    private HashMap<Long, HmMapMarker> listingMarkerMap;
    private int mPadding;
    private HmBoundingBox marketBounds;
    private HmLatLngBounds mMainBoundingLatLng;
    private String mCurrentResults;
    private AutoCompleteTextView locationListingsEditText;
    private HmTextView resultsTextView;
    private AutoCompleteTextView locationMapEditText;
    private ImageView freeDrawImageView;
    private ImageView currentLocationImageView;
    private HmLatLngBounds mBoundingLatLng;
    private Boolean mLocationEnabled;
    private HmMapMarkerSet mMapMarkerSet;
    private GoogleMap mMap;
    private HmMapMarker lastMarker;
    private GoogleApiClient mGoogleLocationApiClient;
    private LocationRequest mLocationRequest;
    private Location mLocation;
    private int mRequestCode;
    private boolean mShowLocationExplanation;
    private boolean mShowLocationDenial;
    private boolean mShowDisableLocationCantComplete;
    private boolean mLocationErrorOnResume;

    @Override
    public void onClick(View view) {
        switch (view.getId()) {

            case R.id.hm_listings_search_image_view:
                // When checkNetworkAndShowError returns true, the action is abandoned and
                // clearProcessing runs instead. The same rule applies to every search and clear
                // button below.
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
                        // The listings clear resets mMainBoundingLatLng, while the map clear
                        // resets mBoundingLatLng. Each view keeps its own bounds, and both start
                        // again from the market bounds.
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
                    // The dial number comes from a string resource, so the dialer opens prefilled
                    // and nothing is called directly.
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
                        resultsTextView.setText(mCurrentResults);
                        resultsTextView.setVisibility(View.VISIBLE);
                        mBoundingLatLng = marketBounds.getHmBoundingLatLng();
                        loadInitialMapListingsFromApi(true);
                    }
                }
                break;

            case R.id.hm_maps_free_draw_image_view:
                // The new mode is the opposite of the button's selected state; renderDrawMode then
                // sets the button to match.
                inDrawMode = !freeDrawImageView.isSelected();
                renderDrawMode();
                break;

            case R.id.hm_maps_location_image_view:
                // Flips the location setting against the button's current selected state.
                setCurrentLocationControls(!currentLocationImageView.isSelected());
                break;

            default:
                break;
        }

    }

    /**
     * Leaving draw mode removes the polygon, empties the points and redraws every marker without
     * the polygon filter. mPolygonPoints must be non-null whenever mMap is set.
     */
    public void renderDrawMode() {
        freeDrawImageView.setSelected(inDrawMode);
        //while drawing, touch events are hidden from the map's children
        listingMapView.mHideTouchEventsFromChildren = inDrawMode;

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
        // Only markers created by setMarkers are in gMarkerMap; taps on anything else are ignored.
        // Returning true consumes every tap, so the map never runs its default centering or info
        // window.
        if (gMarkerMap.containsKey(marker)) {
            HmMapMarker mapMarker = gMarkerMap.get(marker);
            if (mapMarker.isCluster()) {
                // A cluster tap narrows the map bounds to the cluster's box and loads those
                // listings before moving the camera, inset by mPadding pixels.
                mBoundingLatLng = mapMarker.getBounding_box().getHmBoundingLatLng();
                loadMapListingsFromApi(false);
                mMap.moveCamera(CameraUpdateFactory.newLatLngBounds(mapMarker.getBounding_box().toLatLngBounds(), mPadding));
            }
            else {
                // A listing tap toggles its current selection.
                boolean selected = (!mapMarker.isSelected());
                displayMapListingItem(mapMarker, selected, marker);
            }
        }
        return true;
    }

    /**
     * Inflated with a null parent, so the layout params are set by hand. The activity state is
     * checked again before the loader is set up and attached as the scroller header.
     */
    private void setHeaderView() {
        if (getActivity() != null && !getActivity().isDestroyed() && !getActivity().isFinishing()) {
            LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            RelativeLayout placeHolderView = (RelativeLayout) inflater.inflate(R.layout.layout_preloader_bar, null, false);
            placeHolderView.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT));
            mPullLoaderView = (LoaderView) placeHolderView.findViewById(R.id.hm_pull_to_refresh_placeholder);
            if (getActivity() != null && !getActivity().isDestroyed() && !getActivity().isFinishing()) {
                // The loader gets the application context, so it does not hold the activity.
                mPullLoaderView.initWithLoader(getActivity().getApplicationContext(), LoaderType.SPIN_AND_FADE);
                mScroller.setHeaderView(placeHolderView);
            }
        }
    }

    /**
     * refreshLastMarker must run while lastMarker is still set; clearing it first would leave the
     * old marker drawn as selected.
     */
    private void clearSelectedMarkerAndTray() {
        //clear the tapped marker
        refreshLastMarker();
        lastMarker = null;
        setLastCluster(null);
        slideListings(false);
    }

    /**
     * mLocationEnabled is stored before anything else because, when the dialog is shown, the
     * result callback reads it to replay the command. Either fine or coarse permission counts as
     * granted here. Returns true only when the command ran right away. False means it waits on the
     * permission dialog, or the activity was gone and nothing ran.
     */
    private boolean checkPermissions(int command, Boolean locationEnabledRequest) {
        mLocationEnabled = locationEnabledRequest;
        HmLog.d(TAG, "checkPermissions", "Entering");
        boolean permissionGiven = false;
        if (getActivity() != null && !getActivity().isDestroyed() && !getActivity().isFinishing()) {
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
                    ActivityCompat.requestPermissions(
                            getActivity(),
                            new String[]{Manifest.permission.ACCESS_FINE_LOCATION,
                                    Manifest.permission.ACCESS_COARSE_LOCATION},
                            command
                    );
                }
            }
        }
        return permissionGiven;
    }

    /**
     * Runs the location action for a command code once a location permission is held.
     * checkPermissions also passes this code as the permission request code, so
     * onRequestPermissionsResult can replay the same action after the dialog. A SecurityException
     * from any location call is caught and printed only, and that action is then dropped.
     */
    private void dispatchPostPermissionCheck(int command, Boolean locationEnabledRequest) {
        try {
            switch (command) {
                case 103:
                    HmLog.d(TAG, "dispatchPostPermissionCheck", "COMMAND_SET_LOCATION_ENABLED");
                    if (mGoogleLocationApiClient != null && mGoogleLocationApiClient.isConnected()) {
                        LocationServices.FusedLocationApi.requestLocationUpdates(mGoogleLocationApiClient, mLocationRequest, this);
                        mMap.setMyLocationEnabled(true);
                    }
                    break;
                case 104:
                    HmLog.d(TAG, "dispatchPostPermissionCheck", "COMMAND_SET_LOCATION_DISABLED");
                    stopLocationUpdates();
                    mMap.setMyLocationEnabled(false);
                    break;
                case 101:
                    HmLog.d(TAG, "dispatchPostPermissionCheck", "COMMAND_REQUEST_LOCATION_UPDATE");
                    if (mGoogleLocationApiClient != null && mGoogleLocationApiClient.isConnected()) {
                        LocationServices.FusedLocationApi.requestLocationUpdates(mGoogleLocationApiClient, mLocationRequest, this);
                    }
                    break;
                case 106:
                    HmLog.d(TAG, "dispatchPostPermissionCheck", "COMMAND_SET_LOCATION_ENABLED");
                    if (mLocation != null) {
                        mLocation = LocationServices.FusedLocationApi.getLastLocation(mGoogleLocationApiClient);
                        boolean locationAvailable = (mLocation != null);
                        if (locationAvailable) {
                            HmLog.d(TAG, "dispatchPostPermissionCheck", "locationAvailable");
                            LatLng userLatLng = new LatLng(mLocation.getLatitude(), mLocation.getLongitude());
                            // Zoom 16 shows the user's position at street scale, much closer than
                            // the 8.5 used elsewhere.
                            float zoom = 16;
                            HmLog.d(TAG, "dispatchPostPermissionCheck", "animateCamera");
                            mMap.animateCamera(CameraUpdateFactory.newLatLngZoom(userLatLng, zoom));
                        } else {
                            HmLog.d(TAG, "dispatchPostPermissionCheck", "location not Available");
                            mLocationErrorOnResume = true;
                        }
                    }
                    break;
                case 102:
                    HmLog.d(TAG, "dispatchPostPermissionCheck", "COMMAND_GET_LAST_KNOWN_LOCATION");
                    // If the client is not connected, mLocation keeps its earlier value. From
                    // setLastKnownLocation that value is null, which sets mLocationErrorOnResume.
                    if (mGoogleLocationApiClient != null && mGoogleLocationApiClient.isConnected()) {
                        mLocation = LocationServices.FusedLocationApi.getLastLocation(mGoogleLocationApiClient);
                    }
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
                case 105:
                    HmLog.d(TAG, "dispatchPostPermissionCheck", "COMMAND_SET_COMMAND_BUTTON");
                    // A null request leaves the button and the location layer unchanged.
                    if (locationEnabledRequest != null) {
                        currentLocationImageView.setSelected(locationEnabledRequest);
                        mLocationEnabled = locationEnabledRequest;
                        HmLog.d(TAG, "dispatchPostPermissionCheck", "setting MyLocation - mLocationEnabled: " + mLocationEnabled);
                        mMap.setMyLocationEnabled(locationEnabledRequest);
                        currentLocationImageView.setSelected(mLocationEnabled);
                        // When enabled, the map jumps to the last known position first, then
                        // subscribes to updates. When disabled, updates are stopped.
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
     * mLocation is cleared first, so an earlier fix is never reused if the new lookup fails. With
     * checkForPermission false, the caller must already hold permission; otherwise the
     * SecurityException is swallowed in dispatch. Nothing happens until the map exists.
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

    /**
     * Only codes 101 to 106 are handled; any other request code is ignored. A denial does nothing
     * visible here and only sets one of the flags below for later handling.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {

        HmLog.d(TAG, "onRequestPermissionsResult", "Entered");
        mRequestCode = requestCode;

        switch (requestCode) {
            case 102:
            case 106:
            case 101:
            case 103:
            case 104:
            case 105:
                HmLog.d(TAG, "onRequestPermissionsResult", "In Switch");
                // This path needs both fine and coarse granted, unlike checkPermissions, where
                // either one is enough.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED && grantResults[1] == PackageManager.PERMISSION_GRANTED) {
                    HmLog.d(TAG, "onRequestPermissionsResult", "permissions available");
                    dispatchPostPermissionCheck(requestCode, mLocationEnabled);
                } else {
                    if (getActivity() != null && !getActivity().isDestroyed() && !getActivity().isFinishing()) {
                        if (ActivityCompat.shouldShowRequestPermissionRationale(getActivity(),
                                Manifest.permission.ACCESS_FINE_LOCATION)) {
                            HmLog.d(TAG, "checkPermissions", "shouldShowRequestPermissionRationale is true");
                            mShowLocationExplanation = true;
                        } else {
                            HmLog.d(TAG, "checkPermissions", "shouldShowRequestPermissionRationale is false");
                            // Code 104 is the one logged as disabling location, so its denial gets
                            // a separate flag from the others.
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

    private float getZoomLevel() {
        return 8.5f;
    }

    private void setMarkers(List<LatLng> polygonPoints) {
        if (mMapMarkerSet != null && mMapMarkerSet.getMap_markers() != null) {
            setMarkers(mMapMarkerSet.getMap_markers(), polygonPoints);
        }
    }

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
     * Rebuilds every marker from scratch. The map and all three lookups are cleared together, so
     * each drawn marker has an entry in each lookup. Markers with a null listing id are never
     * drawn.
     */
    private void setMarkers(List<HmMapMarker> mapMarkers, List<LatLng> polygonPoints) {
        HmLog.d(TAG, "setMarkers", "zzzzz: clearing ");
        mMap.clear();
        markerMap.clear();
        listingMarkerMap.clear();
        gMarkerMap.clear();
        int listingsCount = 0;
        HmLog.d(TAG, "setMarkers", "zzzzz: for each ");
        for (HmMapMarker mapMarker : mapMarkers) {
            if (mapMarker.getListing_id() != null) {
                boolean drawIt = true;
                //only markers inside a drawn polygon are shown
                if (polygonPoints != null && polygonPoints.size() > 2) {
                    drawIt = PolyUtil.containsLocation(mapMarker.getPin().getLatLng(), polygonPoints, false);
                }
                if (drawIt) {
                    Marker marker = mMap.addMarker(new MarkerOptions()
                            .position(mapMarker.getPin().getLatLng())
                            .icon(mapMarker.getMarkerBitmap(HmApplication.getInstance().getApplicationContext())));
                    gMarkerMap.put(marker, mapMarker);
                    markerMap.put(mapMarker.getListing_id(), marker);
                    listingMarkerMap.put(mapMarker.getListing_id(), mapMarker);
                    // The shown total sums each marker's count, not the number of markers. For
                    // example, pins with counts 1, 1 and 5 display 7.
                    listingsCount += mapMarker.getCount();
                }
            }
        }
        mCurrentResults = String.format(getString(R.string.hm_displaying), listingsCount);
        resultsTextView.setText(mCurrentResults);
        resultsTextView.setVisibility(View.VISIBLE);
        // lastMarker survives the rebuild. If its listing is gone from the new set, the old
        // instance is still marked selected and the tray still opens.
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
}

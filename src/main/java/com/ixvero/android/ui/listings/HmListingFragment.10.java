package com.ixvero.android.ui.listings;

import android.app.Activity;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.AutoCompleteTextView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.ixvero.android.HmApplication;
import com.ixvero.android.R;
import com.ixvero.android.events.GenericEvent;
import com.ixvero.android.lib.error.HmException;
import com.ixvero.android.lib.error.HmLog;
import com.ixvero.android.lib.tracker.HmAppSee;
import com.ixvero.android.lib.tracker.HmTrackAs;
import com.ixvero.android.managers.http.HmHttpManager;
import com.ixvero.android.managers.listing.HmListing;
import com.ixvero.android.managers.listing.HmMapMarkerSet;
import com.ixvero.android.managers.listing.HmSingleListingSet;
import com.ixvero.android.ui.HmBaseFragment;
import com.ixvero.android.ui.common.hzimageview.HmHeroImageAdapter;
import com.ixvero.android.ui.controls.HmTextView;
import com.ixvero.android.ui.util.TouchableMapFragment;
import com.ixvero.android.ui.util.UiHelper;
import com.ixvero.android.ui.widgets.HmLargeImageViewWithPlaceholder;
import com.ixvero.android.ui.widgets.HmViewPager;

import java.lang.ref.WeakReference;

import org.greenrobot.eventbus.EventBus;

public class HmListingFragment extends HmBaseFragment implements
        TouchableMapFragment.TappedListener, View.OnClickListener, AdapterView.OnItemClickListener,  GoogleMap.OnCameraMoveStartedListener,
        GoogleMap.OnCameraIdleListener, GoogleMap.OnCameraMoveListener, GoogleMap.OnCameraMoveCanceledListener, GoogleMap.OnMarkerClickListener, OnMapReadyCallback, LocationListener {
    /**
     * Used as the log tag by every nested class.
     */
    private static String TAG = HmListingFragment.class.getSimpleName();
    /**
     * Tracking category sent with favorite events.
     */
    private static String CATEGORY = "SEARCH";
    private HmMapListingImagesAdapter mapAdapter;
    private LoadListingFailureRunnable loadListingFailureRunnable;
    private LoadListingSuccessRunnable loadListingSuccessRunnable;
    private GoogleApiClient mGoogleApiClient;
    private HmPlaceAdapter mMapPlacesAdapter;
    private ImageView mapLocationClear;
    private ImageView listingsLocationClear;
    private AutoCompleteTextView locationMapEditText;
    private AutoCompleteTextView locationListingsEditText;
    private HmPlaceAdapter mListingsPlacesAdapter;
    private HmMapMarkerSet mMapMarkerSet;
    private HmListing mListing;
    private HmLargeImageViewWithPlaceholder mapListingApiLoadPlaceHolder;
    private HmTextView mapListingBedRange;
    private TextView mapListingCellCounter;
    private ImageButton mapListingFavorite;
    private HmTextView mapListingLocation;
    private HmTextView mapListingName;
    private HmTextView mapListingRentRange;
    private ImageView mapListingStatus;
    private HmViewPager mapListingsListView;
    private HmTextView resultsTextView;



    /**
     * A static class holding only a weak reference, so a pending request does not keep the
     * fragment alive.
     */
    public static class LoadListingListener implements HmHttpManager.Listener<HmSingleListingSet> {
        private final WeakReference<HmListingFragment> wFragment;

        LoadListingListener(HmListingFragment fragment) {
            wFragment = new WeakReference <> (fragment);
        }

        @Override
        public void onSuccess(HmSingleListingSet result, String tag, int maxAge) {
            HmLog.d(TAG, "LoadListingListener", "onSuccess");

            HmListingFragment fragment;
            HmSearchListingsActivity context;
            // The host activity must be an HmSearchListingsActivity, or this cast throws. A
            // collected, detached or activity-less fragment drops the result.
            if ((fragment = wFragment.get()) != null && fragment.isAdded() && (context = (HmSearchListingsActivity) fragment.getActivity()) != null) {
                // There is one shared success runnable per fragment, so its data is set just
                // before it is posted. A second response that arrives before the first post runs
                // replaces the data, and both posts then show the later listing.
                fragment.loadListingSuccessRunnable.setListingData(result);
                context.runOnUiThread(fragment.loadListingSuccessRunnable);

            }
        }
        @Override
        public void onNotModified() {
        }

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
    public class LoadListingFailureRunnable implements Runnable{
        @Override
        public void run() {
            HmLog.d(TAG, "LoadListingFailureRunnable", "xasdf - clearProcessing ");
            // This runs before the attached check, so processing is cleared even when the fragment
            // has been detached.
            clearProcessing();

            if (getBaseActivity() != null && isAdded()) {

                // On failure the list is shown again, the map listing panel slides out, and the
                // loading placeholder is stopped and hidden before the alert appears.
                mapListingsListView.setVisibility(View.VISIBLE);
                slideListings(false);

                mapListingApiLoadPlaceHolder.stopAnimation();
                mapListingApiLoadPlaceHolder.setPlaceholderImage(null);
                mapListingApiLoadPlaceHolder.setVisibility(View.INVISIBLE);

                getBaseActivity().showAlertDialog(HmApplication.getInstance().getString(R.string.hm_search_listings), HmApplication.getInstance().getString(R.string.hm_problem_loading_this_listing), HmApplication.getInstance().getString(R.string.hm_ok));
            }
        }
    }

    public class LoadListingSuccessRunnable implements Runnable{
        private HmSingleListingSet listingSet;

        void setListingData(HmSingleListingSet listingSet) {
            // Reset first so that a null result cannot leave the previous listing in place; run()
            // then takes the no-listing path.
            this.listingSet = null;
            if (listingSet != null) {
                this.listingSet = listingSet.clone();
                this.listingSet.correlate();
            }
        }

        @Override
        public void run() {
            boolean hasNoImages = false;
            // Set when there is no listing at all, not when only the image list is missing.
            if (listingSet == null || listingSet.getListing() == null) {
                hasNoImages = true;
            }

            // This runs on the UI thread after the request returned; the fragment may have been detached meanwhile.
            Activity context = HmListingFragment.this.getActivity();
            if (context == null || !HmListingFragment.this.isAdded()) {
                return;
            }

            if (mapListingApiLoadPlaceHolder != null) {
                mapListingApiLoadPlaceHolder.stopAnimation();
                mapListingApiLoadPlaceHolder.setPlaceholderImage(null);
            }

            HmLog.d(TAG, "LoadListingSuccessRunnable", "runOnUiThread");

            if (hasNoImages) {
                HmLog.d(TAG, "LoadListingSuccessRunnable", "xasdf - clearProcessing ");
                clearProcessing();
            } else {

                int currentListingPosition = 0;
                int totalListings = 0;

                if (listingSet != null && listingSet.getListing() != null) {
                    // Shows the first image of N. For example, 5 images gives "1/5", and a null
                    // image list gives "0/0".
                    currentListingPosition =  (listingSet.getListing().getImages() == null) ? 0 : 1;
                    totalListings = (listingSet.getListing().getImages() == null) ? 0 : listingSet.getListing().getImages().size();
                }

                updateMapListing(listingSet.getListing());

                if (mapListingCellCounter != null) {
                    mapListingCellCounter.setText(currentListingPosition + "/" + totalListings);
                }

                if (mapListingName != null) {
                    mapListingName.setText(listingSet.getListing().getPropertyName());
                }

                String city = "";
                String zipCode = "";

                if (listingSet != null && listingSet.getListing() != null) {
                    city      = (listingSet.getListing().getCity()    == null) ? "" : listingSet.getListing().getCity().trim();
                    zipCode   = (listingSet.getListing().getZipCode() == null) ? "" : listingSet.getListing().getZipCode().trim();
                }

                if (mapListingLocation != null) {
                    // For example, city "Springfield" and zip "12345" give "Springfield, 12345". A
                    // blank or null city gives just the zip code.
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

                    // The click listener is replaced on every successful load. A click clears all
                    // marker selections, toggles mListing's selection, and opens mListing with
                    // source code 402, using the value mListing has at click time.
                    mapAdapter.setOnPagerClickListener(new HmHeroImageAdapter.OnPagerClickListener() {
                        @Override
                        public void onClick() {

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

                // The listing panel slides in before the processing state is cleared. On failure
                // the panel slides out instead.
                slideListings(true);

                clearProcessing();
                HmLog.d(TAG, "LoadListingSuccessRunnable", "onSuccess");
            }
        }
    }


    public interface OnListingClickListener {
        void onListingClick(View view, HmListing listing);
    }

    public interface OnFavoriteListingClickListener {
        void onFavoriteListingClick(View view, HmListing listing, boolean isFavorite);
    }

    private static class OnSearchListingClickListener implements OnListingClickListener {
        final WeakReference<HmListingFragment> wFragment;

        OnSearchListingClickListener(HmListingFragment fragment) {
            wFragment = new WeakReference <> (fragment);
        }

        @Override
        public void onListingClick(View view, HmListing listing) {
            HmListingFragment fragment;

            if ((fragment = wFragment.get()) != null) {
                // Per the trailing note, a true result means the network error has already been
                // shown and nothing is launched. Without an activity, the launch goes ahead with
                // no network check and no processing state.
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
     * Only the likes cache is invalidated; the view, listing and new favorite state are not used
     * here.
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

    public static class OnFavoriteUpdate implements HmListing.OnFavoriteUpdated {

        /**
         * Held weakly so the callback does not keep a detached view alive. setLikeButton rebinds
         * it to another button.
         */
        private WeakReference<ImageButton> button;

        OnFavoriteUpdate(ImageButton button) {
            this.button = new WeakReference <> (button);
        }

        public void setLikeButton(ImageButton button) {
            this.button = new WeakReference <> (button);
        }

        @Override
        public void favoriteUpdated(HmListing like, boolean isLiked) {

            ImageButton mapButton = button.get();

            // Tracking needs both a listing and its property, but the button below is updated
            // either way.
            if (like != null && like.getProperty() != null) {
                HmLog.d(TAG, "OnFavoriteUpdate.favoriteUpdated", "ttttt - (xx) listing.isFavorite " + like.isFavorite());

                // The event name follows the new state, PROPERTY_FAVORITED or
                // PROPERTY_UNFAVORITED, under the SEARCH category with source "MAP".
                HmTrackAs.HmTrackBuilder builder = new HmTrackAs.HmTrackBuilder(isLiked ? "PROPERTY_FAVORITED" : "PROPERTY_UNFAVORITED", CATEGORY, "MAP").listingId(like.getId()).propertyId(like.getProperty_id()).propertyName(like.getPropertyName());

                HmAppSee.addEvent(builder.build());
            }

            if (mapButton != null) {
                HmLog.d(TAG, "OnFavoriteUpdate.favoriteUpdated", "ttttt - setting selected heart - favorite state: " + isLiked);

                mapButton.setSelected(isLiked);
                HmLog.d(TAG, "OnFavoriteUpdate.favoriteUpdated", "ttttt - (xx) after - listing.isFavorite " + like.isFavorite());
            }
        }
        @Override
        public void favoriteFailed(HmListing like, boolean liked, HmException exception) {
            // On failure only a generic "FavoriteError" event is posted; the button's selected
            // state is left unchanged.
            EventBus.getDefault().post(new GenericEvent("FavoriteError"));
        }
    }

    public static class GoogleApiConnectionCallbacks implements GoogleApiClient.ConnectionCallbacks {
        final WeakReference<HmListingFragment> wFragment;

        GoogleApiConnectionCallbacks(HmListingFragment fragment) {
            wFragment = new WeakReference <> (fragment);
        }

        @Override // ConnectionCallbacks
        public void onConnected(Bundle connectionHint) {
            HmListingFragment fragment;

            if ((fragment = wFragment.get()) != null) {
                // Both place adapters must already exist when the client connects. They only get
                // the client here, after a connection succeeds.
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

    public static class GoogleApiFailedListener implements GoogleApiClient.OnConnectionFailedListener {
        final WeakReference<HmListingFragment> wFragment;

        GoogleApiFailedListener(HmListingFragment fragment) {
            wFragment = new WeakReference <> (fragment);
        }

        @Override // OnConnectionFailedListener
        public void onConnectionFailed(@NonNull ConnectionResult connectionResult) {
            HmLog.d(TAG, "onConnectionFailed", "connectionResult: " + connectionResult.toString());
        }
    };

    public static class LocationConnectionCallbacks implements GoogleApiClient.ConnectionCallbacks {

        final WeakReference<HmListingFragment> wFragment;

        LocationConnectionCallbacks(HmListingFragment fragment) {
            wFragment = new WeakReference <> (fragment);
        }

        @Override
        public void onConnected(Bundle bundle) {
            HmListingFragment fragment = wFragment.get();
        }

        @Override
        public void onConnectionSuspended(int i) {

        }
    }

    private static class MapTouchListener implements View.OnTouchListener {

        WeakReference<HmListingFragment> wFragment;
        MapTouchListener(HmListingFragment fragment) {
            wFragment = new WeakReference <> (fragment);
        }

        @Override
        public boolean onTouch(View view, MotionEvent motionEvent) {
            HmListingFragment fragment;
            // Once the fragment is gone or detached, the touch is consumed so the map does nothing
            // with it.
            if ((fragment = wFragment.get()) == null || !fragment.isAdded()) {
                return true;
            }

            // Only the first finger going down posts a touched event. Returning false lets the map
            // go on handling the gesture.
            switch (motionEvent.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    fragment.postTouchedEvent();
                    break;
            }

            return false;
        }
    }
    private static class LocationTextWatch implements TextWatcher {

        WeakReference<HmListingFragment> wFragment;
        LocationTextWatch(HmListingFragment fragment) {
            wFragment = new WeakReference <> (fragment);
        }

        @Override
        public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

        }

        @Override
        public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            HmListingFragment fragment;
            if ((fragment = wFragment.get()) == null || !fragment.isAdded()) {
                return;
            }

            // Whitespace-only text counts as empty. The listings clear button uses GONE, which
            // frees its layout space, unlike the map one.
            fragment.listingsLocationClear.setVisibility((fragment.locationListingsEditText.getText().toString().trim().length() == 0) ? View.GONE : View.VISIBLE);

        }

        @Override
        public void afterTextChanged(Editable editable) {

        }
    }
    private static class MapTextWatch implements TextWatcher {

        WeakReference<HmListingFragment> wFragment;
        MapTextWatch(HmListingFragment fragment) {
            wFragment = new WeakReference <> (fragment);
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            HmListingFragment fragment;
            if ((fragment = wFragment.get()) == null || !fragment.isAdded()) {
                return;
            }

            // The map clear button uses INVISIBLE, so it keeps its space. Any edit also hides and
            // empties the results text.
            fragment.mapLocationClear.setVisibility((fragment.locationMapEditText.getText().toString().trim().length() == 0) ? View.INVISIBLE : View.VISIBLE);
            fragment.resultsTextView.setVisibility(View.INVISIBLE);
            fragment.resultsTextView.setText("");
        }

        @Override
        public void afterTextChanged(Editable s) {

        }
    }
}

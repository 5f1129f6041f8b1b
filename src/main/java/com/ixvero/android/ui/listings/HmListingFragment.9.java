package com.ixvero.android.ui.listings;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.AutoCompleteTextView;
import android.widget.TextView;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.LatLng;
import com.ixvero.android.HmApplication;
import com.ixvero.android.R;
import com.ixvero.android.events.GenericEvent;
import com.ixvero.android.lib.error.HmException;
import com.ixvero.android.lib.error.HmLog;
import com.ixvero.android.managers.core.HmBoundingBox;
import com.ixvero.android.managers.core.HmLatLngBounds;
import com.ixvero.android.managers.http.HmHttpManager;
import com.ixvero.android.managers.listing.HmListing;
import com.ixvero.android.managers.listing.HmListingSet;
import com.ixvero.android.managers.listing.HmMapMarkerSet;
import com.ixvero.android.managers.state.HmStateManager;
import com.ixvero.android.managers.utils.Helper;
import com.ixvero.android.ui.HmBaseFragment;
import com.ixvero.android.ui.util.TouchableMapFragment;
import com.ixvero.android.ui.util.pull_to_refresh.bounce.BounceScroller;

import java.lang.ref.WeakReference;
import java.util.List;
import java.util.Map;

import org.greenrobot.eventbus.EventBus;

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

  private AutoCompleteTextView locationMapEditText;
  private HmMapListingImagesAdapter mapAdapter;

  private boolean mMapLoadingListings;
  private boolean mFirstMapLoad;
  private boolean mMapInitialLoadComplete;
  private boolean mLoadingListings;

  private HmBoundingBox marketBounds;

  private HmLatLngBounds mBoundingLatLng;

  private List<LatLng> mPolygonPoints;

  private HmSearchListingsAdapter mAdapter;

  private HmListingSet mSearchListings;

  protected Map<Integer, HmListingSet> mListingsMap;

  protected Map<Integer, HmListing> mIndicatorMap;

  private boolean mIsLastPage;

  private boolean mPreloaderShown;

  public boolean mReturningToActivity;

  private boolean inDrawMode;

  private HmStateManager mStateManager;

  private HmMapMarkerSet mMapMarkerSet;
  private boolean mMapMarkersLoaded;
  private boolean mListingToursInitialized;
  private boolean mListingsResultComplete;
  private LoadListingsSuccessRunnable loadListingsSuccessRunnable;
  private LoadListingsFailureRunnable loadListingsFailureRunnable;
  private LoadMapSuccessRunnable loadMapSuccessRunnable;
  private LoadMapFailureRunnable loadMapFailureRunnable;

  private BounceScroller mScroller;
  private HmPlaceAdapter mMapPlacesAdapter;

  /**
   * Static, holding the fragment only weakly, so the text view's listener does not keep a
   * destroyed fragment alive; once the fragment is gone every editor action returns true and does
   * nothing.
   */
  private static class SearchActionListener implements TextView.OnEditorActionListener {

    WeakReference<HmListingFragment> wFragment;

    SearchActionListener(HmListingFragment fragment) {
      this.wFragment = new WeakReference<>(fragment);
    }

    public boolean onEditorAction(TextView textView, int actionId, KeyEvent event) {
      boolean retVal = true;
      HmListingFragment fragment = wFragment.get();
      if (fragment != null) {
        HmLog.d(TAG, "onEditorAction", "w1234 - Entering");
        // A key-down event is consumed without searching, so one Enter press searches only on its
        // key-up. With a null event, any action id reaches the search branch.
        if ((event != null) && (event.getAction() == KeyEvent.ACTION_DOWN)) {
          HmLog.d(TAG, "onEditorAction", "Action Down");
        } else if ((actionId != EditorInfo.IME_ACTION_SEARCH) &&
                (event != null && event.getKeyCode() != KeyEvent.KEYCODE_ENTER)
                ) {
          // Returning false only when the action is not IME search and a non-null event is not
          // Enter lets the view handle other keys itself.
          retVal = false;
        } else {
          HmLog.d(TAG, "onEditorAction", "w1234 - IME search");
          // Stays null when the field is empty, so initiateEditorSearch gets null rather than an
          // empty string.
          String searchTerm = null;

          if ((textView != null) && (Helper.hasData(textView.getText().toString()))) {
            searchTerm = textView.getText().toString();
          }

          // Searching goes ahead when there is no base activity or checkNetworkAndShowError
          // returns false.
          if (fragment.getBaseActivity() == null || !fragment.getBaseActivity().checkNetworkAndShowError()) {

            // A list/map state of 1 takes the map path, which prefers the last autocomplete result
            // over the typed text.
            boolean useMapData = (fragment.mStateManager.getListMapState() == 1);

            HmLog.d(TAG, "onEditorAction", "w1234 - useList: " + useMapData);
              if (useMapData) {
                HmPlaceAdapter.PlaceAutocomplete place = (HmPlaceAdapter.PlaceAutocomplete) fragment.mMapPlacesAdapter.mLastResult;
                if (place != null) {
                  HmLog.d(TAG, "onEditorAction", "w1234 - has last result ");
                  fragment.locationMapEditText.setText(place.toString());
                  // Bounds are reset to the market bounds before startSearch, and the place lookup
                  // runs after it. Returning here skips initiateEditorSearch.
                  fragment.mBoundingLatLng = fragment.marketBounds.getHmBoundingLatLng();
                  fragment.startSearch();
                  HmLog.d(TAG, "onEditorAction", "w1234 - calling getLocationByPlaceId");
                  fragment.getLocationByPlaceId(place);
                  return true;
                }
              }
            HmLog.d(TAG, "onEditorAction", "w1234 - no last result ");
              initiateEditorSearch(fragment, searchTerm);
          }
        }
      }
      return retVal;
    }
  }

  /**
   * Delivers marker results through the fragment's one reused LoadMapSuccessRunnable; nothing is
   * done if the fragment or its activity is gone.
   */
  public static class MapMarkerSetListener implements HmHttpManager.Listener<HmMapMarkerSet> {

    private final WeakReference<HmListingFragment> wFragment;
    private final boolean fromSearch;

    MapMarkerSetListener(HmListingFragment fragment, boolean fromSearch) {
      this.wFragment = new WeakReference<>(fragment);
      this.fromSearch = fromSearch;
    }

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
     * Clears the loading flags on the callback's own thread without posting to the UI thread, and
     * marks markers as loaded though no new data came.
     */
    @Override public void onNotModified() {
      HmListingFragment fragment = wFragment.get();
      if (fragment != null) {
        fragment.mMapMarkersLoaded = true;
        fragment.mMapLoadingListings = false;
      }
    }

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
   * Carries page, pull and clear-processing flags per request into the shared
   * LoadListingsSuccessRunnable or LoadListingsFailureRunnable.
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
     * Only the loading flag is cleared; the list, processing overlay and touch events are left as
     * they are.
     */
    @Override public void onNotModified() {
      HmListingFragment fragment = wFragment.get();
      if (fragment != null) {
        fragment.mLoadingListings = false;
      }
    }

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

  public class LoadListingsFailureRunnable implements Runnable {

    private boolean fClearProcessing;
    private boolean fromPull;

    void setException(boolean clearProcessing, boolean fromPull) {
      this.fClearProcessing = clearProcessing;
      this.fromPull = fromPull;
    }

    /**
     * On failure the list state goes to 0 and the sorry dialog is always shown, whichever page
     * failed.
     */
    @Override public void run() {
      if (HmListingFragment.this.isAdded()) {
        mListingsResultComplete = true;
        HmLog.d(TAG, "LoadListingsFailureRunnable", "xbncx - mListingsResultComplete = true");
        if (fClearProcessing) {
          getBaseActivity().clearProcessing();
          HmLog.d(TAG, "loadListingsFromApi", "xasdf - onFailure - clearProcessing ");
        }
        getBaseActivity().restoreTouchEvents();
        EventBus.getDefault().post(new GenericEvent("ListingsLoadComplete"));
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

  public class LoadListingsSuccessRunnable implements Runnable {

    private HmListingSet listingSet;
    private boolean fromPull;
    private int page;
    private boolean fClearProcessing;

    /**
     * One instance serves every response, so run sees only the data set last. A null set leaves
     * the previous flags and page in place and sends run to the no-listings branch.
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

    @Override
    public void run() {
      if (isAdded()) {
        mListingsResultComplete = true;
        HmLog.d(TAG, "LoadListingsSuccessRunnable", "xbncx - mListingsResultComplete = true");
        mListingToursInitialized = true;

        // An empty first page counts as no results, but an empty later page still goes through the
        // success path so the previous page's indicator is turned back into a list item.
        if ((listingSet != null) && (listingSet.getListings() != null) && ((listingSet.getListings().size() != 0) || (page != 1))) {

          setListStateView(1);

          mSearchListings = listingSet;

          // turn the previous page's "more" indicator back into a regular list item
          if (mIndicatorMap.containsKey(page - 1)) {
            HmListing modListing = mIndicatorMap.get(page - 1);
            modListing.setViewType(1);
            // Returning here skips adding the page, so mLoadingListings stays true.
            if (getActivity() == null) {
              return;
            }
            mAdapter.notifyDataSetChanged();
          }

          // ensure adapter is cleared for the first page of a new search
          if ((page == 1) && (!mListingsMap.containsKey(page))) {
            mAdapter.clear();
          }

          mListingsMap.put(page, mSearchListings);

          // Without pagination data mIsLastPage keeps its value from the previous page.
          if ((mSearchListings.getPagination() != null) && (mSearchListings.getPagination().getIs_last_page() != null)) {
            mIsLastPage = mSearchListings.getPagination().getIs_last_page();
          }

          // add next indicator if not last page
          if (!mIsLastPage) {
            // The indicator goes into the page's own list, so the set stored in mListingsMap holds
            // it too; it is keyed by page so the next page can convert it.
            HmListing modListing = new HmListing();
            modListing.setViewType(2);
            mIndicatorMap.put(page, modListing);
            mSearchListings.getListings().add(modListing);
          }

          if (mSearchListings.getListings().size() > 0) {
            HmLog.d(TAG, "LoadListingsSuccessRunnable", "xzcall - before first type = " + mSearchListings.getListings().get(0).getViewType());
          }
          mAdapter.addAll(mSearchListings.getListings());
          if (mSearchListings.getListings().size() > 0) {
            mAdapter.notifyDataSetChanged();
          }
          HmLog.d(TAG, "LoadListingsSuccessRunnable", "xzcall - after addall - count = " + mSearchListings.getListings().size());
          mReturningToActivity = false;
          if (fClearProcessing) {
            // Returning here also skips the scroller reset, the completion event and restoring
            // touch events.
            if (getBaseActivity() == null) {
              return;
            }
            HmLog.d(TAG, "LoadListingsSuccessRunnable", "asdf - clearProcessing ");
            getBaseActivity().clearProcessing();
          }
          if (mScroller != null && fromPull) {
            mScroller.resetState();
          }

          EventBus.getDefault().post(new GenericEvent("ListingsLoadComplete"));

          // mLoadingListings is cleared only when the base activity is present, so a missing
          // activity leaves loading marked as in progress.
          if (getBaseActivity() != null) {
            getBaseActivity().restoreTouchEvents();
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

  public class LoadMapFailureRunnable implements Runnable {

    @Override public void run() {
      // Failure also marks markers as loaded and ends the first-load state, as success does.
      mMapLoadingListings = false;
      mFirstMapLoad = false;
      mMapMarkersLoaded = true;
      HmLog.d(TAG, "loadListingsFromApi", "xasdf - onFailure clearProcessing ");
      getBaseActivity().clearProcessing();
      getBaseActivity().showAlertDialog(
              HmApplication.getInstance().getString(R.string.hm_search_listings),
              HmApplication.getInstance().getString(R.string.hm_problem_loading_your_listings),
              HmApplication.getInstance().getString(R.string.hm_ok));
    }
  }

  public class LoadMapSuccessRunnable implements Runnable {

    private HmMapMarkerSet markerSet;
    private boolean fromSearch;

    void setMapData(HmMapMarkerSet markerSet, boolean fromSearch) {
      this.markerSet = null;
      if (markerSet != null) {
        this.fromSearch = fromSearch;
        // The set is cloned, so later changes to the response object do not reach what run uses.
        this.markerSet = markerSet.clone();
      }
    }

    @Override
    public void run() {
      if (isAdded()) {
        mMapMarkersLoaded = true;
        // Only the first marker set is kept; later responses leave mMapMarkerSet unchanged and
        // only redraw markers.
        if (mMapMarkerSet == null) {
          if (markerSet != null) {
            mMapMarkerSet = markerSet;
          } else {
            // An empty set when none arrived keeps the marker count logging and setMarkers off a
            // null set.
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
          mapAdapter.clear();

          mapAdapter.notifyDataSetChanged();
          HmLog.d(TAG, "LoadMapSuccessRunnable", "zzzzz - after notifyDataSetChanged ");
          // In draw mode markers are limited to the polygon's points and the polygon is drawn
          // again after the adapter is cleared.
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
          // Set on the first load and again on any search-triggered load.
          if ((!mMapInitialLoadComplete) || (fromSearch)) {
            HmLog.d(TAG, "LoadMapSuccessRunnable", "zzzzz: invoking openViewPortForMarkers: ");
            mMapInitialLoadComplete = true;
          }
          HmLog.d(TAG, "LoadMapSuccessRunnable", "zzzzz: mFirstMapLoad = " + mFirstMapLoad);
          // The processing overlay is cleared here only after the first map load; mFirstMapLoad is
          // then reset, so every later load clears it.
          if (!mFirstMapLoad) {
            HmLog.d(TAG, "LoadMapSuccessRunnable", "xasdf - clearProcessing ");
            getBaseActivity().clearProcessing();
          }
          mPreloaderShown = true;
          mFirstMapLoad = false;
          mMapLoadingListings = false;
        }
      }
    }
  }

}

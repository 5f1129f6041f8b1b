/*
 * Builds GET, POST and DELETE requests for the listing search, map search, listing, property,
 * floor plan and saved search endpoints of the API host. Each request is sent through the shared
 * HmHttpManager, and most methods correlate the parsed result set before handing it to the
 * caller's listener. Each request method wraps the caller's listener in its own, so the raw HTTP
 * outcome is filtered first: most methods turn a not-modified reply into a Server-code failure,
 * while getListings and getListingWithProperty pass it through. getTourListings starts the listing
 * search and the tour fetch on a background task and joins them with a latch before merging tours
 * into the listings. The class also holds the current search criteria, sort and listing for
 * screens to share, static helpers that index lists and link listings, units, floor plans and
 * favorites, and holiday lookups read from the app config.
 */
package com.ixvero.android.managers.listing;

import android.content.res.Resources;

import com.google.android.gms.maps.model.LatLng;
import com.ixvero.android.HmApplication;
import com.ixvero.android.R;
import com.ixvero.android.lib.error.HmErrorManager;
import com.ixvero.android.lib.error.HmException;
import com.ixvero.android.lib.error.HmLog;
import com.ixvero.android.lib.task.HmAbortableCountDownLatch;
import com.ixvero.android.managers.HmBaseManager;
import com.ixvero.android.managers.config.HmConfig;
import com.ixvero.android.managers.config.HmConfigDefinitions;
import com.ixvero.android.managers.core.HmDate;
import com.ixvero.android.managers.core.HmLatLngBounds;
import com.ixvero.android.managers.core.HmNull;
import com.ixvero.android.managers.error.HmErrorType;
import com.ixvero.android.managers.http.HmHttpManager;
import com.ixvero.android.managers.http.HmHttpRequest;
import com.ixvero.android.managers.tours.HmTourSet;
import com.ixvero.android.managers.utils.Helper;
import com.ixvero.android.ui.listings.HmSortEnum;

import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

/**
 * Description:  Provides methods for pulling down listing and map listings data.
 */
public class HmListingManager extends HmBaseManager {
    private static final String TAG = HmListingManager.class.getSimpleName();
    private final HmHttpManager httpManager;
    private final HmErrorManager errorManager;
    /**
     * Read once in the constructor from the application singleton; it supplies the API subdomain
     * and API path strings placed in every request this class builds.
     */
    private Resources resources;

    //region Search criteria
    /**
     * Current search criteria manager is working with.
     */
    private HmSearchCriteria currentSearchCriteria;

    public HmSearchCriteria getCurrentSearchCriteria() {
        return currentSearchCriteria;
    }

    public void setCurrentSearchCriteria(HmSearchCriteria currentSearchCriteria) {
        this.currentSearchCriteria = currentSearchCriteria;
    }
    //endregion

    //region Sort criteria
    /**
     * Current sort manager is working with.
     */
    private HmSortEnum currentSort;

    public HmSortEnum getCurrentSort() {
        return currentSort;
    }

    public void setCurrentSort(HmSortEnum currentSort) {
        this.currentSort = currentSort;
    }
    //endregion

    //region Listing
    /**
     * Current listing manager is working with.
     */
    private HmListing currentListing;

    public HmListing getCurrentListing() {
        return currentListing;
    }

    public void setCurrentListing(HmListing currentListing) {
        this.currentListing = currentListing;
    }
    //endregion

    public HmListingManager(HmHttpManager httpManager, HmErrorManager errorManager) {
        // Both collaborators are stored as given, and resources come from
        // HmApplication.getInstance(), so the application instance must exist before a manager is
        // constructed.
        this.httpManager = httpManager;
        this.errorManager = errorManager;
        this.resources = HmApplication.getInstance().getResources();
    }

    //region Search Listings
    /** Listing by id format string. */
    private static final String LISTING_BY_ID_URI = "/listings/%s";
    /** Listing search path. */
    private static final String LISTING_SEARCH_PATH_URI = "/listings/search";
    /** Listing map search path. */
    private static final String LISTING_MAP_SEARCH_PATH_URI = "/listings/map_search";
    /** Properties path. */
    private static final String PROPERTIES_URI = "/properties/";
    /** Saved search by id format string. */
    private static final String SAVED_SEARCH_BY_ID_URI = "/users/self/saved_searches/%s";
    /** Saved search path. */
    private static final String SAVED_SEARCH_URI = "/users/self/saved_searches";
    /** Floor plans path and query params placeholder. */
    private static final String FLOOR_PLANS_URI = "/properties/%s/floor_plans?bedroom_count=%s";

    /**
     * Utility method to change a latitude and longitude values to comma separated string.
     * @param latlng The latitude and longitude values.
     * @return The comma separated string for latitude and longitude.
     */
    private static String latLngToString(LatLng latlng) {
        // Each coordinate goes through Double.toString with no rounding or formatting, so latitude
        // 40.7 and longitude -74.0 become "40.7,-74.0", the form used for the bounding box query
        // values.
        return Double.toString(latlng.latitude) + "," + Double.toString(latlng.longitude);
    }

    /**
     * Sends one page of the listing search as a GET with criteria, sort, bounds and paging as
     * query parameters. On success the set is correlated with the given tour set before the caller
     * sees it; a not-modified reply and failures are passed on unchanged.
     */
    public void getListings(HmSearchCriteria searchCriteria, HmSortEnum sort, int page, int pageSize, HmLatLngBounds mBounds, final HmTourSet tourSet, final HmHttpManager.Listener<HmListingSet> listener, String requestTag) {
        HmLog.d(TAG, "getListings", "Entered - thread id " + Thread.currentThread().getId());

        String path = LISTING_SEARCH_PATH_URI;
        HmLog.d(TAG, "Listing search path", "Path " + path);

        // Setup search criteria parameters.
        Map<String, String> params = new HashMap<String, String>();
        // Without criteria the request starts from an empty map; with criteria it uses the map
        // returned by getParams(false), and the sort, bounds and paging keys below are put into
        // that same map.
        if (searchCriteria != null) {
            params = searchCriteria.getParams(false);
        }

        // HM_SORT_NONE_ENUM and null both add no order key, leaving the order to the server.
        if (sort != null && sort != HmSortEnum.HM_SORT_NONE_ENUM) {
            switch (sort) {
                case HM_SORT_LOWEST_PRICE_ENUM:
                    params.put("order[price]", "asc");
                    break;
                case HM_SORT_HIGHEST_PRICE_ENUM:
                    params.put("order[price]", "desc");
                    break;
                case HM_SORT_DATE_LISTED_ENUM:
                // Both date sorts fall through to the same key, newest created first, so the
                // request for date available is identical to the one for date listed.
                case HM_SORT_DATE_AVAILABLE_ENUM:
                    params.put("order[created_at]", "desc");
                    break;
            }
        }

        // The box is sent only when both corners are present; with one corner missing, the search
        // is not limited by area at all.
        if (mBounds != null && mBounds.getTopLeft() != null && mBounds.getBottomRight() != null) {
            params.put("geo_bounding_box[top_left]", latLngToString(mBounds.getTopLeft()));
            params.put("geo_bounding_box[bottom_right]", latLngToString(mBounds.getBottomRight()));
        }

        // Paging parameters.
        params.put("page", Integer.toString(page));
        // Page and size are sent as given with no range check; for example page 2 with pageSize 20
        // adds page=2 and per_page=20.
        params.put("per_page", Integer.toString(pageSize));

        HmHttpRequest req = new HmHttpRequest(
                HmApplication.getProtocol(),
                resources.getString(R.string.api_subdomain),
                HmApplication.getDomain(),
                resources.getString(R.string.api_path),
                path,
                0, // GET
                params,
                requestTag);

        httpManager.executeRequest(req, new HmHttpManager.Listener<HmListingSet>() {
            @Override
            public void onSuccess(HmListingSet result, String tag, int maxAge) {
                // correlate receives tourSet as passed, which is null when this is called from
                // getTourListings; the tours are joined there later with correlateTours.
                if (result != null) {
                    // Update the listings in the set with the associations.
                    result.correlate(tourSet);
                }
                listener.onSuccess(result, tag, maxAge);
            }

            @Override
            public void onNotModified() {
                // Unlike the other request methods here, a not-modified reply is forwarded as it
                // is instead of being reported as a failure.
                listener.onNotModified();
            }

            @Override
            public void onFailure(HmException ex) {
                HmLog.d(HmListingManager.class.getSimpleName(), "getListings", "onFailure");
                listener.onFailure(ex);
            }
        }, HmListingSet.class);
    }

    /**
     * Static, so one lock is shared by every manager instance; it guards the paired writes of the
     * failure flag and its exception from the callbacks.
     */
    private static final Object listingsToursLock = new Object();

    /**
     * Results of a getTourListings run, shared by every run on this manager; each run reads them
     * only after its own latch has released.
     */
    private HmTourSet mTourSet;
    private HmListingSet mListingsSet;
    /**
     * Reset to false at the start of each run and set true by any not-modified or failure callback
     * of either request.
     */
    private boolean getListingsFailed;
    private HmException listingsCurrentException;
    public HmAbortableCountDownLatch propertyLocationLatch;

    /**
     * Runs on a background task: starts the listing search and the tour fetch for the user, waits
     * for both to report, then reports one combined outcome. If either request fails or returns
     * not-modified, the listener gets onFailure with the stored exception; otherwise the listings
     * are correlated with the tours and passed to onSuccess.
     */
    public void getTourListings(final Long userId, final HmSearchCriteria searchCriteria, final HmSortEnum sort, final int page, final int pageSize, final HmLatLngBounds mBounds, final HmHttpManager.Listener<HmListingSet> listener, final String requestTag) {
        executeAsync(new Runnable() {
            @Override
            public void run() {
                // One count per request, listings and tours. The latch counts down in onSuccess,
                // onNotModified and onFailure, so await returns only after each call has reported
                // one of those outcomes.
                final HmAbortableCountDownLatch latch = new HmAbortableCountDownLatch(2);

                // Call listings API
                getListingsFailed = false;
                // A null tour set is passed here because the tours are fetched in parallel; they
                // are merged only after both calls have counted down.
                getListings(searchCriteria, sort, page, pageSize, mBounds, null, new HmHttpManager.Listener<HmListingSet>() {
                    @Override
                    public void onSuccess(HmListingSet result, String tag, int maxAge) {
                        mListingsSet = result;
                        latch.countDown();
                    }

                    @Override
                    public void onNotModified() {
                        // A not-modified reply cannot give listings to merge, so it is treated as
                        // a failure with a Server error code.
                        synchronized (listingsToursLock) {
                            listingsCurrentException = errorManager.createException(HmErrorType.Server.getCode());
                            getListingsFailed = true;
                        }
                        latch.countDown();
                    }

                    @Override
                    public void onFailure(HmException ex) {
                        synchronized (listingsToursLock) {
                            listingsCurrentException = ex;
                            getListingsFailed = true;
                        }
                        latch.countDown();
                    }
                }, requestTag);

                // Call tours API
                HmApplication.getInstance().getTourManager().getTours(userId, new HmHttpManager.Listener<HmTourSet>() {
                    @Override
                    public void onSuccess(HmTourSet result, String tag, int maxAge) {
                        // Stored for the merge after the latch; a null tour set is passed to
                        // correlateTours as it is.
                        mTourSet = result;
                        latch.countDown();

                    }

                    @Override
                    public void onNotModified() {
                        synchronized (listingsToursLock) {
                            listingsCurrentException = errorManager.createException(HmErrorType.Server.getCode());
                            getListingsFailed = true;
                        }
                        latch.countDown();
                    }

                    @Override
                    public void onFailure(HmException ex) {
                        // Both requests write into the same two fields, so when both fail, the
                        // exception written last is the one passed to the listener.
                        synchronized (listingsToursLock) {
                            listingsCurrentException = ex;
                            getListingsFailed = true;
                        }
                        latch.countDown();
                    }
                }, TAG);

                try {
                    HmLog.d(TAG, "getTourListings", "latch await");
                    // Blocks this background task, not the caller's thread, until both requests
                    // have counted down.
                    latch.await();
                    HmLog.d(TAG, "getTourListings", "latch await - released");
                    // The merged result has no single HTTP response behind it, so success is
                    // reported with an empty tag and a maxAge of 0.
                    if (getListingsFailed) {
                        listener.onFailure(listingsCurrentException);
                    } else {
                        // A null listing set skips the tour merge and is still passed to
                        // onSuccess.
                        if (mListingsSet != null) {
                            mListingsSet.correlateTours(mTourSet);
                        }
                        listener.onSuccess(mListingsSet, "", 0);
                    }
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Sends the map search as a GET with the criteria and optional bounding box only; no sort or
     * paging keys are added, and on success the marker set is correlated before the listener gets
     * it.
     */
    public void getMapListings(final HmSearchCriteria searchCriteria, HmLatLngBounds mBounds, final HmHttpManager.Listener<HmMapMarkerSet> listener, String requestTag) {
        HmLog.d(TAG, "getMapListings", "Entered - thread id " + Thread.currentThread().getId());

        String path = LISTING_MAP_SEARCH_PATH_URI;
        HmLog.d(TAG, "Listing map search path", "Path " + path);

        // Setup search criteria parameters.
        Map<String, String> params = new HashMap<String, String>();
        // Same parameter rule as getListings: a null criteria object gives an empty map, otherwise
        // the map from getParams(false) receives the bounds keys.
        if (searchCriteria != null) {
            params = searchCriteria.getParams(false);
        }

        if (mBounds != null && mBounds.getTopLeft() != null && mBounds.getBottomRight() != null) {
            params.put("geo_bounding_box[top_left]", latLngToString(mBounds.getTopLeft()));
            params.put("geo_bounding_box[bottom_right]", latLngToString(mBounds.getBottomRight()));
        }

        HmHttpRequest req = new HmHttpRequest(
                HmApplication.getProtocol(),
                resources.getString(R.string.api_subdomain),
                HmApplication.getDomain(),
                resources.getString(R.string.api_path),
                path,
                0, // GET
                params,
                requestTag);

        httpManager.executeRequest(req, new HmHttpManager.Listener<HmMapMarkerSet>() {
            @Override
            public void onSuccess(HmMapMarkerSet result, String tag, int maxAge) {
                if (result != null) {
                    // Update the listings in the set with the associations.
                    result.correlate();
                }
                listener.onSuccess(result, tag, maxAge);
            }

            @Override
            public void onNotModified() {
                // A not-modified reply is turned into a failure carrying the Server error code, so
                // callers only see onSuccess or onFailure.
                listener.onFailure(errorManager.createException(HmErrorType.Server.getCode()));
            }

            @Override
            public void onFailure(HmException ex) {
                HmLog.d(HmListingManager.class.getSimpleName(), "getListings", "onFailure");
                listener.onFailure(ex);
            }
        }, HmMapMarkerSet.class);
    }
    //endregion

    //region Get Listing and Property
    public void getListing(String listingId, final HmHttpManager.Listener<HmSingleListingSet> listener, String requestTag) {
        // The id is inserted as given, so listingId "42" gives "/listings/42"; the request carries
        // no query parameters.
        String path = String.format(LISTING_BY_ID_URI, listingId);
        HmLog.d(TAG, "Listing path", "Path " + path);

        HmHttpRequest req = new HmHttpRequest(
                HmApplication.getProtocol(),
                resources.getString(R.string.api_subdomain),
                HmApplication.getDomain(),
                resources.getString(R.string.api_path),
                path,
                0, // GET
                null,
                requestTag);

        httpManager.executeRequest(req, new HmHttpManager.Listener<HmSingleListingSet>() {
            @Override
            public void onSuccess(HmSingleListingSet result, String tag, int maxAge) {
                HmLog.d(HmListingManager.class.getSimpleName(), "getListing", "onSuccess");
                // A null result is forwarded uncorrelated, so the listener must handle a null set.
                if (result != null) {
                    // Update the listing in the set with the associations.
                    result.correlate();
                }
                listener.onSuccess(result, tag, maxAge);
            }

            @Override
            public void onNotModified() {
                listener.onFailure(errorManager.createException(HmErrorType.Server.getCode()));
            }

            @Override
            public void onFailure(HmException ex) {
                HmLog.d(HmListingManager.class.getSimpleName(), "getListing", "onFailure");
                listener.onFailure(ex);
            }
        }, HmSingleListingSet.class);
    }

    /**
     * Fetches a listing, then, when it names a property, fetches that property and attaches it
     * before calling onSuccess. The listener is called once, either with the listing alone, with
     * the listing and property, or with the property request's failure.
     */
    public void getListingWithProperty(String listingId, final HmHttpManager.Listener<HmSingleListingSet> listener, String requestTag) {
        getListing(listingId, new HmHttpManager.Listener<HmSingleListingSet>() {
            @Override
            public void onSuccess(final HmSingleListingSet result, String tag, int maxAge)
            {
                // Without a result, a listing or a property id there is nothing to fetch, so the
                // else branch hands over the listing result unchanged.
                if (result != null && result.getListing() != null && result.getListing().getProperty_id() != null) {
                    result.correlate();
                    // The property request is tagged with this class's TAG rather than the
                    // caller's requestTag.
                    getProperty(result.getListing().getProperty_id(), new HmHttpManager.Listener<HmPropertySet>() {
                        @Override
                        public void onSuccess(HmPropertySet propResult, String tag, int maxAge) {
                            // The property set is stored even when null, but the listing's
                            // property is replaced only when a set came back; the listener
                            // receives the listing result, not the property result.
                            result.setPropertySet(propResult);
                            if (propResult != null) {
                                result.getListing().setProperty(propResult.getProperty());
                            }
                            listener.onSuccess(result, tag, maxAge);
                        }

                        @Override
                        public void onNotModified() {

                        }

                        @Override
                        public void onFailure(HmException ex) {
                            listener.onFailure(ex);
                        }
                    }, TAG);
                } else {
                    listener.onSuccess(result, tag, maxAge);
                }
            }

            @Override
            public void onNotModified() {
                listener.onNotModified();
            }

            @Override
            public void onFailure(HmException ex) {
                listener.onFailure(ex);
            }
        }, requestTag);
    }

    public void getProperty(String propertyId, final HmHttpManager.Listener<HmPropertySet> listener, String requestTag) {
        // The id is appended directly to "/properties/", so propertyId "7" gives "/properties/7".
        String path = PROPERTIES_URI + propertyId;
        HmLog.d(TAG, "Property path", "Path " + path);

        HmHttpRequest req = new HmHttpRequest(
                HmApplication.getProtocol(),
                resources.getString(R.string.api_subdomain),
                HmApplication.getDomain(),
                resources.getString(R.string.api_path),
                path,
                0, // GET
                null,
                requestTag);

        httpManager.executeRequest(req, new HmHttpManager.Listener<HmPropertySet>() {
            @Override
            public void onSuccess(HmPropertySet result, String tag, int maxAge) {
                // A null result is forwarded to the listener as it is.
                if (result != null) {
                    result.correlate();
                }
                listener.onSuccess(result, tag, maxAge);
            }

            @Override
            public void onNotModified() {
                listener.onFailure(errorManager.createException(HmErrorType.Server.getCode()));
            }

            @Override
            public void onFailure(HmException ex) {
                HmLog.d(HmListingManager.class.getSimpleName(), "getProperty", "onFailure");
                listener.onFailure(ex);
            }
        }, HmPropertySet.class);
    }

    public void getFloorPlans(String propertyId, int bedroomCount, final HmHttpManager.Listener<HmFloorPlanSet> listener, String requestTag) {
        // The bedroom count is formatted through %s, so property "7" with 2 bedrooms gives
        // "/properties/7/floor_plans?bedroom_count=2", with the query string carried in the path
        // instead of the params map.
        String path = String.format(FLOOR_PLANS_URI, propertyId, bedroomCount);
        HmLog.d(TAG, "Property path", "Path " + path);

        HmHttpRequest req = new HmHttpRequest(
                HmApplication.getProtocol(),
                resources.getString(R.string.api_subdomain),
                HmApplication.getDomain(),
                resources.getString(R.string.api_path),
                path,
                0, // GET
                null,
                requestTag);

        httpManager.executeRequest(req, new HmHttpManager.Listener<HmFloorPlanSet>() {
            @Override
            public void onSuccess(HmFloorPlanSet result, String tag, int maxAge) {
                // A null set is forwarded without correlation.
                if (result != null) {
                    // Update the floor plans in the set with the associations.
                    result.correlate();
                }
                listener.onSuccess(result, tag, maxAge);
            }

            @Override
            public void onNotModified() {
                listener.onFailure(errorManager.createException(HmErrorType.Server.getCode()));
            }

            @Override
            public void onFailure(HmException ex) {
                HmLog.d(HmListingManager.class.getSimpleName(), "getProperty", "onFailure");
                listener.onFailure(ex);
            }
        }, HmFloorPlanSet.class);
    }
    //endregion

    //region Favorite helpers
    public static <T> HashMap<String, T> createMapFromList( List<T> list)
    {
        // Keys each element by its toString value; a null list gives an empty map, and elements
        // with equal strings keep only the last one added.
        HashMap <String, T> mapLookup = new HashMap<>();
        if (list != null) {
            for (T rec : list) mapLookup.put(rec.toString(), rec);
        }
        return mapLookup;
    }

    /**
     * Indexes listings by id and sets each listing's property from the lookup by its property id.
     * A listing whose property id has no entry gets a null property.
     */
    public static HashMap<String, HmListing> associateListings(List<HmListing> listingSet, HashMap<String, HmProperty> propertyHashSet) {
        HashMap<String, HmListing> listingLookup = new HashMap<>();
        for(HmListing rec : listingSet)
        {
            try {
                // The listing is keyed before its property is resolved, so a failure in the inner
                // property step, caught there, still leaves the listing in the returned map.
                listingLookup.put(rec.getId(), rec);
                try {
                    HmProperty prop = (propertyHashSet.get(rec.getProperty_id()));
                    rec.setProperty(prop);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return listingLookup;
    }

    /**
     * Sets each unit's floor plan from the lookup by its floor plan id; units with no matching
     * entry get null. Exceptions are caught per unit, so one bad unit does not stop the loop.
     */
    public static void associateFloorPlansWithUnits(List<HmUnit> unitSet, HashMap<String, HmFloorPlan> floorPlanHashMap) {

        for (HmUnit unit : unitSet) {
            try {
                HmFloorPlan floorplan = floorPlanHashMap.get(unit.getFloor_plan_id());
                unit.setFloorPlan(floorplan);
            } catch (Exception e) {
                try {
                    e.printStackTrace();
                } catch (Exception e2) {
                    e2.printStackTrace();
                }
            }
        }

    }

    /**
     * Only sets favorite to true for ids present in the map; ids without a listing are skipped,
     * and no flag is ever cleared, so listings not named stay as they were.
     */
    static void updateListingsWithFavorites(HmListingCurrentUser currentUser, HashMap<String, HmListing> listingSet) {
        for (String rec : currentUser.getFavorite_listing_ids()) {
            if (listingSet.containsKey(rec)) {
                listingSet.get(rec).setFavorite(true);
            }
        }
    }
    //endregion

    //region Saved Search
    public void getSavedSearches(final HmHttpManager.Listener<HmSavedSearches> listener, String requestTag) {
        // Fetches the user's saved searches as a GET; unlike the listing calls, the result is
        // forwarded without any correlation step.
        String path = SAVED_SEARCH_URI;
        HmLog.d(TAG, "Saved search path", "Path " + path);

        HmHttpRequest req = new HmHttpRequest(
                HmApplication.getProtocol(),
                resources.getString(R.string.api_subdomain),
                HmApplication.getDomain(),
                resources.getString(R.string.api_path),
                path,
                0, // GET
                null,
                requestTag);

        httpManager.executeRequest(req, new HmHttpManager.Listener<HmSavedSearches>() {
            @Override
            public void onSuccess(HmSavedSearches result, String tag, int maxAge) {
                listener.onSuccess(result, tag, maxAge);
            }

            @Override
            public void onNotModified() {
                listener.onFailure(errorManager.createException(HmErrorType.Server.getCode()));
            }

            @Override
            public void onFailure(HmException ex) {
                HmLog.d(HmListingManager.class.getSimpleName(), "getListings", "onFailure");
                listener.onFailure(ex);
            }
        }, HmSavedSearches.class);
    }

    public void addSavedSearch(HmSearchCriteria searchCriteria, final HmHttpManager.Listener<HmNull> listener) {
        String path = SAVED_SEARCH_URI;
        HmLog.d(TAG, "Add saved search path", "Path " + path);

        // getParams(true) is used here where the search calls use false; searchCriteria must be
        // non-null because it is dereferenced directly.
        Map<String, String> params = searchCriteria.getParams(true);

        // This request is built without a request tag, as is the delete below.
        HmHttpRequest req = new HmHttpRequest(
                HmApplication.getProtocol(),
                resources.getString(R.string.api_subdomain),
                HmApplication.getDomain(),
                resources.getString(R.string.api_path),
                path,
                1, // POST
                params);

        httpManager.executeRequest(req, new HmHttpManager.Listener<HmNull>() {
            @Override
            public void onSuccess(HmNull result, String tag, int maxAge) {
                HmLog.d(HmListingManager.class.getSimpleName(), "setSavedSearch", "onSuccess");
                listener.onSuccess(result, tag, maxAge);
            }

            @Override
            public void onNotModified() {
                listener.onFailure(errorManager.createException(HmErrorType.Server.getCode()));
            }

            @Override
            public void onFailure(HmException ex) {
                HmLog.d(HmListingManager.class.getSimpleName(), "setSavedSearch", "onFailure");
                listener.onFailure(ex);
            }
        }, null);
    }

    public void deleteSavedSearch(String savedSearchId, final HmHttpManager.Listener<HmNull> listener) {
        // The id is inserted as given, so id "5" gives "/users/self/saved_searches/5".
        String path = String.format(SAVED_SEARCH_BY_ID_URI, savedSearchId);
        HmLog.d(TAG, "Delete saved search path", "Path " + path);

        HmHttpRequest req = new HmHttpRequest(
                HmApplication.getProtocol(),
                resources.getString(R.string.api_subdomain),
                HmApplication.getDomain(),
                resources.getString(R.string.api_path),
                path,
                3, // DELETE
                null);

        httpManager.executeRequest(req, new HmHttpManager.Listener<HmNull>() {
            @Override
            public void onSuccess(HmNull result, String tag, int maxAge) {
                HmLog.d(HmListingManager.class.getSimpleName(), "deleteSavedSearch", "onSuccess");
                listener.onSuccess(result, tag, maxAge);
            }

            @Override
            public void onNotModified() {
                listener.onFailure(errorManager.createException(HmErrorType.Server.getCode()));
            }

            @Override
            public void onFailure(HmException ex) {
                HmLog.d(HmListingManager.class.getSimpleName(), "deleteSavedSearch", "onFailure");
                listener.onFailure(ex);
            }
        }, null);
    }

    /**
     * Replaces a saved search by deleting it and then adding the new criteria as a fresh entry.
     * The add starts only after the delete succeeds; if the delete fails, the listener gets that
     * failure and nothing is added.
     */
    public void updateSavedSearch(String savedSearchId, final HmSearchCriteria searchCriteria, final HmHttpManager.Listener<HmNull> listener) {
        this.deleteSavedSearch(savedSearchId, new HmHttpManager.Listener<HmNull>() {
            @Override
            public void onSuccess(HmNull result, String tag, int maxAge) {
                // If this add fails, the old search has already been deleted, so the listener's
                // failure means neither version remains.
                addSavedSearch(searchCriteria, new HmHttpManager.Listener<HmNull>() {
                    @Override
                    public void onSuccess(HmNull result, String tag, int maxAge) {
                        listener.onSuccess(result, tag, maxAge);
                    }

                    @Override
                    public void onNotModified() {

                    }

                    @Override
                    public void onFailure(HmException ex) {
                        listener.onFailure(ex);
                    }
                });
            }

            @Override
            public void onNotModified() {
            }

            @Override
            public void onFailure(HmException ex) {
                listener.onFailure(ex);
            }
        });
    }
    //endregion

    //region Holidays
    public static List<HmDate> getHolidays(TimeZone timeZone) {
        // Returns null, never an empty list, when the config, its environment, its definitions or
        // the holiday list is missing or empty.
        List<HmDate> results = null;

        HmConfig config = HmApplication.getConfig();
        HmConfigDefinitions definitions = config != null &&
                        config.getEnvironment() != null &&
                        config.getEnvironment().getDefinitions() != null ?
                                 config.getEnvironment().getDefinitions() :
                                 null;

        // getHolidays is called up to three times with the same time zone; the list returned by
        // the last call is the one kept.
        if (definitions != null && definitions.getHolidays(timeZone) != null && definitions.getHolidays(timeZone).size() != 0) {
            results = definitions.getHolidays(timeZone);
        }
        return results;
    }

    /**
     * Returns true when the calendar's date, with time removed, matches any configured holiday for
     * the time zone; a null calendar or no holidays gives false.
     */
    public static boolean isHoliday(GregorianCalendar calendar, TimeZone timezone) {
        boolean isHoliday = false;
        if (calendar != null) {
            // The caller's calendar is cloned so that the time stripping acts on the copy and the
            // caller's object is not passed on.
            GregorianCalendar dayToProcess = (GregorianCalendar)calendar.clone();
            dayToProcess = Helper.getDateNoTime(dayToProcess);

            List<HmDate> holidays = getHolidays(timezone);
            if (holidays != null) {
                // The loop stops at the first match, since one matching holiday is enough.
                for (HmDate holiday: holidays) {
                    // Determine if calendar value is to be considered a holiday.
                    if (Helper.isSameDay(dayToProcess, holiday.getCalendar())) {
                        isHoliday = true;
                        break;
                    }
                }
            }
        }

        return isHoliday;
    }
    //endregion

    public interface Listener<T> {
        /**
         * Single-call callback that, unlike HmHttpManager.Listener, carries no tag, maxAge or
         * not-modified case.
         */
        void onSuccess(T listingSet);
        void onFailure(HmException ex);
    }
}

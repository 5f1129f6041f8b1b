/*
 * Talks to the favorites endpoints for listings and units, merges favorite listings with the
 * user's tours into one cached set, and hands note and photo work to the store manager on a
 * background task. getLikesAndTours is the central path: on an executeAsync worker it starts
 * getLikes and the tour manager's getTours together, blocks on a two-count latch until both
 * callbacks have counted down, then reports either the recorded failure or a correlated
 * HmLikeTourSet, which it also caches in currentFavoriteAppointmentSet. The favorite set and
 * delete methods each build one HmHttpRequest and map the HTTP listener's three callbacks onto the
 * caller's listener, treating onNotModified as a Server error. invalidateCache and clearCache drop
 * the cached results so the next merge starts fresh.
 */
package com.ixvero.android.managers.likes;

import android.content.res.Resources;

import com.ixvero.android.HmApplication;
import com.ixvero.android.R;
import com.ixvero.android.lib.error.HmErrorManager;
import com.ixvero.android.lib.error.HmException;
import com.ixvero.android.lib.error.HmLog;
import com.ixvero.android.lib.task.HmAbortableCountDownLatch;
import com.ixvero.android.managers.HmBaseManager;
import com.ixvero.android.managers.core.HmNull;
import com.ixvero.android.managers.error.HmErrorType;
import com.ixvero.android.managers.http.HmHttpManager;
import com.ixvero.android.managers.http.HmHttpRequest;
import com.ixvero.android.managers.store.HmStoreManager;
import com.ixvero.android.managers.tours.HmTourSet;

import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class HmLikesManager extends HmBaseManager {

	/**
	 * Collection path for listing favorites; the delete form appends the listing id as a string,
	 * e.g. "abc" gives "/users/self/favorite_listings/abc".
	 */
	private static final String LISTING_FAVORITES_URI = "/users/self/favorite_listings";
	private static final String UNIT_FAVORITES_URI = "/users/self/favorite_units";
	private static final String DELETE_LISTING_FAVORITES_URI = LISTING_FAVORITES_URI + "/%s";
	/**
	 * Unit ids are Longs and are formatted with %d, e.g. 42 gives "/users/self/favorite_units/42".
	 */
	private static final String DELETE_UNIT_FAVORITES_URI = UNIT_FAVORITES_URI + "/%d";

	private static final String TAG = HmLikesManager.class.getSimpleName();

    /**
     * Both locks are static, so they are shared by every instance; this one guards the writes of
     * the failure flag and exception from the two concurrent callbacks in getLikesAndTours.
     */
    private static final Object allFavoritesLock = new Object();
    /**
     * Guards reads and writes of currentFavoriteAppointmentSet between the merge worker and
     * callers of the getter.
     */
    private static final Object allLikesSetLock = new Object();

	private final HmHttpManager httpManager;
	private final HmErrorManager errorManager;
	private Resources resources;
    /**
     * Set by either callback in getLikesAndTours; if both requests fail, the exception written
     * last is the one reported.
     */
    private boolean allFavoritesFailed = false;
    private HmException allFavoritesCurrentException;
	/**
	 * Latest results of the two requests, kept only until they are merged or clearCache runs.
	 */
	private HmLikeListingsSet mListingsSet;
	private HmTourSet mAppointmentSet;
    /**
     * Last merged set; null until the first successful merge and again after invalidateCache.
     */
    private HmLikeTourSet currentFavoriteAppointmentSet;

	/**
	 * Interface for successful results or errors
	 *
	 * @param <T> The HmDataSet of type specified
	 */
	public interface Listener<T> {
		/**
		 * Returned on error
		 *
		 * @param ex Throwable
		 */
		void onFailure(HmException ex);

		/**
		 * Returned on success with the result
		 *
		 * @param result the result of type T
		 */
		void onSuccess(T result);
	}

	/**
	 * Resources come from the HmApplication singleton, so the application must be initialised
	 * before this manager is built.
	 */
	public HmLikesManager(HmHttpManager httpManager, HmStoreManager storeManager, HmErrorManager errorManager) {
		super();
		this.httpManager = httpManager;
		this.errorManager = errorManager;

		resources = HmApplication.getInstance().getResources();
	}

    public HmLikeTourSet getCurrentFavoriteAppointmentSet() {
        synchronized (allLikesSetLock) {
            return this.currentFavoriteAppointmentSet;
        }
    }

    private void setCurrentFavoriteAppointmentSet(HmLikeTourSet currentFavoriteAppointmentSet) {
        synchronized (allLikesSetLock) {
            this.currentFavoriteAppointmentSet = currentFavoriteAppointmentSet;
        }
    }

    /**
     * Runs entirely on an executeAsync worker, which blocks until both requests report back, so
     * the caller's thread is never held.
     */
    public void getLikesAndTours(final Long userId,
                                 final HmHttpManager.Listener<HmLikeTourSet> listener,
                                 String requestTag) {
        executeAsync(new Runnable() {
            @Override
            public void run() {
                // One count per request; each success or failure callback counts down once, so
                // await returns only after both have answered.
                final HmAbortableCountDownLatch latch = new HmAbortableCountDownLatch(2);

                // Cleared before the requests start so a failure from an earlier call does not
                // make this one fail.
                allFavoritesFailed = false;

                getLikes(new HmHttpManager.Listener<HmLikeListingsSet>() {
                    @Override
                    public void onSuccess(HmLikeListingsSet hmLikeListings,
                                          String eTag,
                                          int cacheAge) {
                        HmLog.d(TAG, "getLikesAndTours", "y2222 - getLikes.onSuccess - latch countDown invoking");
                        mListingsSet = hmLikeListings;
                        latch.countDown();
                    }

                    @Override
                    public void onNotModified() {}

                    @Override
                    public void onFailure(HmException failure) {
                        HmLog.d(TAG, "getLikesAndTours", "y2222 - getLikes.onFailure");

                        synchronized (allFavoritesLock) {
                            allFavoritesCurrentException = failure;
                            allFavoritesFailed = true;
                        }
                        latch.countDown();
                    }
                }, requestTag);

                // The tour request is tagged with TAG rather than requestTag, so it is not grouped
                // under the caller's tag.
                HmApplication.getInstance().getTourManager().getTours(userId, new HmHttpManager.Listener<HmTourSet>() {
                    @Override
                    public void onSuccess(HmTourSet hmLikeUnits,
                                          String eTag,
                                          int cacheAge) {
                        HmLog.d(TAG, "getLikesAndTours", "y2222 - getTours.onSuccess - latch countDown invoking");
                        mAppointmentSet = hmLikeUnits;
                        latch.countDown();
                    }

                    @Override
                    public void onNotModified() {}

                    @Override
                    public void onFailure(HmException failure) {
                        HmLog.d(TAG, "getLikesAndTours", "y2222 - getTours.onFailure");
                        synchronized (allFavoritesLock) {
                            allFavoritesCurrentException = failure;
                            allFavoritesFailed = true;
                        }
                        latch.countDown();
                    }
                }, TAG);

                try {
                    HmLog.d(TAG, "getLikesAndTours", "y2222 - latch await");
                    // Blocks this worker thread; both callbacks must count down for the code below
                    // to run.
                    latch.await();
                    HmLog.d(TAG, "getLikesAndTours", "y2222 - latch await - released");

                    // Either failure fails the whole call, and a result that did arrive from the
                    // other request is not passed on.
                    if (allFavoritesFailed) {
                        listener.onFailure(allFavoritesCurrentException);
                    } else {
                        HmLikeTourSet combinedSet = new HmLikeTourSet();
                        combinedSet.listingsSet = mListingsSet;
                        combinedSet.tourSet = mAppointmentSet;
                        // Correlation runs only after both halves are set, since it links the
                        // listings set with the tour set.
                        combinedSet.correlate();

                        // Cached before the listener is called, so a listener reading
                        // getCurrentFavoriteAppointmentSet sees this set.
                        synchronized (allLikesSetLock) {
                            currentFavoriteAppointmentSet = combinedSet;
                        }

                        // The merged set comes from two responses, so there is no single eTag or
                        // cache age; empty and 0 are passed instead.
                        listener.onSuccess(combinedSet, "", 0);
                    }

                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        });
    }

	/**
	 * Fetches the favorite listings and correlates them before handing them on, so every listener
	 * receives a correlated set.
	 */
	public void getLikes(final HmHttpManager.Listener<HmLikeListingsSet> listener, String requestTag) {
		final String path = LISTING_FAVORITES_URI;

		HmLog.d(TAG, "Listing favorites path", "Path " + path);

		HmHttpRequest req = new HmHttpRequest(HmApplication.getProtocol(),
											  resources.getString(R.string.api_subdomain),
											  HmApplication.getDomain(),
											  resources.getString(R.string.api_path),
											  path,
											  0,
											  null,
				                              requestTag);

		this.httpManager.executeRequest(req, new HmHttpManager.Listener<HmLikeListingsSet>() {
			@Override
			public void onSuccess(HmLikeListingsSet hmLikeListings, String eTag, int cacheAge) {
				HmLog.d(HmLikesManager.class.getSimpleName(), "getLikes", "onSuccess");
				hmLikeListings.correlate();
				listener.onSuccess(hmLikeListings, eTag, cacheAge);
			}

			@Override
			public void onNotModified() {
				// There is no stored copy to return here, so a not-modified answer reaches the
				// caller as a Server error; getLikesAndTours depends on this to count its latch
				// down.
				listener.onFailure(errorManager.createException(HmErrorType.Server.getCode()));
			}

			@Override
			public void onFailure(HmException failure) {
				HmLog.d(HmLikesManager.class.getSimpleName(), "getLikes", "onFailure");
				listener.onFailure(failure);
			}
		}, HmLikeListingsSet.class);
	}

	/**
	 * Adds a listing favorite by sending listing_id as a request parameter; unlike the other
	 * favorite methods, listener may be null and each callback checks for it.
	 */
	public void setListingFavorite(String listingId,
	                               final HmHttpManager.Listener<HmNull> listener,
	                               String requestTag) {
		final String path = LISTING_FAVORITES_URI;

		HmLog.d(TAG, "Set listing favorites path", "Path " + path);

		Map<String, String> params = new HashMap<String, String>();
		// A null listingId is put into the map as is.
		params.put("listing_id", listingId);

		HmHttpRequest req = new HmHttpRequest(HmApplication.getProtocol(),
		                                      resources.getString(R.string.api_subdomain),
		                                      HmApplication.getDomain(),
		                                      resources.getString(R.string.api_path),
		                                      path,
		                                      1,
		                                      params,
		                                      requestTag);

		this.httpManager.executeRequest(req, new HmHttpManager.Listener<HmNull>() {
			@Override
			public void onSuccess(HmNull hmLikeListings, String eTag, int cacheAge) {
				HmLog.d(HmLikesManager.class.getSimpleName(), "setListingFavorite", "onSuccess");
				if (listener != null) {
					listener.onSuccess(hmLikeListings, eTag, cacheAge);
				}
			}

			@Override
			public void onNotModified() {
				if (listener != null) {
					listener.onFailure(errorManager.createException(HmErrorType.Server.getCode()));
				}
			}

			@Override
			public void onFailure(HmException failure) {
				HmLog.d(HmLikesManager.class.getSimpleName(), "setListingFavorite", "onFailure");
				if (listener != null) {
					listener.onFailure(failure);
				}
			}
		}, null);
	}

	/**
	 * Removes a listing favorite by putting the id in the path; listener must not be null, and
	 * this request is built without a request tag.
	 */
	public void deleteListingFavorite(String listingId, final HmHttpManager.Listener<HmNull> listener) {
		final String path = String.format(DELETE_LISTING_FAVORITES_URI, listingId);

		HmLog.d(TAG, "Delete listing favorites path", "Path " + path);

		HmHttpRequest req = new HmHttpRequest(HmApplication.getProtocol(),
											  resources.getString(R.string.api_subdomain),
											  HmApplication.getDomain(),
											  resources.getString(R.string.api_path),
											  path,
											  3,
											  null);

		this.httpManager.executeRequest(req, new HmHttpManager.Listener<HmNull>() {
			@Override
			public void onSuccess(HmNull hmLikeListings, String eTag, int cacheAge) {
				HmLog.d(HmLikesManager.class.getSimpleName(), "deleteListingFavorite", "onSuccess");
				listener.onSuccess(hmLikeListings, eTag, cacheAge);
			}

			@Override
			public void onNotModified() {
				listener.onFailure(errorManager.createException(HmErrorType.Server.getCode()));
			}

			@Override
			public void onFailure(HmException failure) {
				HmLog.d(HmLikesManager.class.getSimpleName(), "deleteListingFavorite", "onFailure");
				listener.onFailure(failure);
			}
		}, null);
	}

	/**
	 * Adds a unit favorite; unitId is unboxed by Long.toString, so a null id throws
	 * NullPointerException before any request is made, and listener must not be null.
	 */
	public void setUnitFavorite(Long unitId,
                               final HmHttpManager.Listener<HmNull> listener,
                               String requestTag) {
		final String path = UNIT_FAVORITES_URI;

		HmLog.d(TAG, "Set unit favorites path", "Path " + path);

		Map<String, String> params = new HashMap<String, String>();
		params.put("unit_id", Long.toString(unitId));

		HmHttpRequest req = new HmHttpRequest(HmApplication.getProtocol(),
		                                      resources.getString(R.string.api_subdomain),
		                                      HmApplication.getDomain(),
		                                      resources.getString(R.string.api_path),
		                                      path,
		                                      1,
		                                      params,
                                              requestTag);

		this.httpManager.executeRequest(req, new HmHttpManager.Listener<HmNull>() {
			@Override
			public void onSuccess(HmNull hmLikeListings, String eTag, int cacheAge) {
				HmLog.d(HmLikesManager.class.getSimpleName(), "setUnitFavorite", "onSuccess");
				listener.onSuccess(hmLikeListings, eTag, cacheAge);
			}

			@Override
			public void onNotModified() {
				listener.onFailure(errorManager.createException(HmErrorType.Server.getCode()));
			}

			@Override
			public void onFailure(HmException failure) {
				HmLog.d(HmLikesManager.class.getSimpleName(), "setUnitFavorite", "onFailure");
				listener.onFailure(failure);
			}
		}, null);
	}

	/**
	 * Removes a unit favorite by id in the path; no request tag is set, and only failures are
	 * logged.
	 */
	public void deleteUnitFavorite(Long unitId, final HmHttpManager.Listener<HmNull> listener) {
		final String path = String.format(DELETE_UNIT_FAVORITES_URI, unitId);

		HmLog.d(TAG, "Delete unit favorites path", "Path " + path);

		HmHttpRequest req = new HmHttpRequest(HmApplication.getProtocol(),
				resources.getString(R.string.api_subdomain),
				HmApplication.getDomain(),
				resources.getString(R.string.api_path),
				path,
				3,
				null);

		this.httpManager.executeRequest(req, new HmHttpManager.Listener<HmNull>() {
			@Override
			public void onSuccess(HmNull hmLikeListings, String eTag, int cacheAge) {
				listener.onSuccess(hmLikeListings, eTag, cacheAge);
			}

			@Override
			public void onNotModified() {
				listener.onFailure(errorManager.createException(HmErrorType.Server.getCode()));
			}

			@Override
			public void onFailure(HmException failure) {
				HmLog.d(HmLikesManager.class.getSimpleName(), "deleteUnitFavorite", "onFailure");
				listener.onFailure(failure);
			}
		}, null);
	}

	/**
	 * Only the merged set is dropped; mListingsSet and mAppointmentSet stay until clearCache.
	 */
	public void invalidateCache() {
        setCurrentFavoriteAppointmentSet(null);
	}

	/**
	 * Resets the failure flag, both partial results and the merged set; the flag and partial
	 * fields are written here without taking allFavoritesLock.
	 */
	public void clearCache() {
        allFavoritesFailed = false;
		mListingsSet = null;
        invalidateCache();
		mAppointmentSet = null;
	}

	/**
	 * Each note and photo method from here down only moves the store manager call onto an
	 * executeAsync task; the store manager is fetched from HmApplication at run time and reports
	 * through the listener.
	 */
	public void getNoteCount(final Long userId, final Long listingId, final HmHttpManager.Listener<Long> listener) {
		executeAsync(new Runnable() {
			@Override
			public void run() {
				HmApplication.getInstance().getStoreManager().getNoteCount(userId, listingId, listener);
			}
		});
	}

	public void getNotes(final Long userId, final Long listingId, final HmHttpManager.Listener<List<HmNote>> listener) {
		executeAsync(new Runnable() {
			@Override
			public void run() {
				HmApplication.getInstance().getStoreManager().getNotes(userId, listingId, listener);
			}
		});
	}

	/**
	 * Returns a map of counts for the user, built by the store manager's getNotesCount.
	 */
	public void getNotesCount(final Long userId, final HmHttpManager.Listener<Map<Long, Long>> listener) {
		executeAsync(new Runnable() {
			@Override
			public void run() {
				HmApplication.getInstance().getStoreManager().getNotesCount(userId, listener);
			}
		});
	}

	/**
	 * noteId is passed through to storeNote, and the listener receives a Long from the store
	 * manager.
	 */
	public void saveNote(final Long userId,
						 final Long listingId,
						 final Long noteId,
						 final String title,
						 final String note,
						 final GregorianCalendar noteDate,
						 final HmHttpManager.Listener<Long> listener) {
		executeAsync(new Runnable() {
			@Override
			public void run() {
				// storeNote takes the date before the note text, the reverse of this method's own
				// parameter order.
				HmApplication.getInstance().getStoreManager()
						.storeNote(userId, listingId, noteId, title, noteDate, note, listener);
			}
		});
	}

	public void removeNote(final Long userId, final Long listingId, final Long noteId, final HmHttpManager.Listener<Long> listener) {
		executeAsync(new Runnable() {
			@Override
			public void run() {
				HmApplication.getInstance().getStoreManager().deleteNote(userId, listingId, noteId, listener);
			}
		});
	}

	/**
	 * type is passed unchanged to the store manager and selects which photo paths are returned for
	 * the listing.
	 */
	public void getPhotoPaths(final Long userId,
							  final Long listingId,
							  final int type,
							  final HmHttpManager.Listener<List<HmPhoto>> listener) {
		executeAsync(new Runnable() {
			public void run() {
				HmApplication.getInstance().getStoreManager().getPhotoPaths(userId, listingId, type, listener);
			}
		});
	}

	public void savePhotoPath(final Long userId,
							  final Long listingId,
							  final Long photoPathId,
							  final int type,
							  final String photoPath,
							  final HmHttpManager.Listener<Long> listener) {
		executeAsync(new Runnable() {
			public void run() {
				// storePhotoPath takes type before photoPathId, the reverse of this method's own
				// parameter order.
				HmApplication.getInstance().getStoreManager()
						.storePhotoPath(userId, listingId, type, photoPathId, photoPath, listener);
			}
		});
	}

	public void getPhotosCount(final Long userId, final HmHttpManager.Listener<Map<Long, Long>> listener) {
		executeAsync(new Runnable() {
			public void run() {
				HmApplication.getInstance().getStoreManager().getPhotosCount(userId, listener);
			}
		});
	}

	public void getPhotoCount(final Long userId,
	                          final Long listingId,
	                          final int type,
	                          final HmHttpManager.Listener<Long> listener) {
		executeAsync(new Runnable() {
			@Override
			public void run() {
				HmApplication.getInstance().getStoreManager().getPhotoCount(userId, listingId, type, listener);
			}
		});
	}

	/**
	 * The deletion is keyed by user, listing, type and photoPathId, all passed as given.
	 */
	public void removePhotoPath(final Long userId, final Long listingId, final int type, final Long photoPathId, final HmHttpManager.Listener<Long> listener) {
		executeAsync(new Runnable() {
			@Override
			public void run() {
				HmApplication.getInstance().getStoreManager().deletePhotoPath(userId, listingId, type, photoPathId, listener);
			}
		});
	}
}

/*
 * Loads, creates and changes the signed-in renter's roommate requests and submits a credit check
 * through HmHttpManager, building every request from the application's protocol and domain plus
 * the api_subdomain and api_path string resources. Roommate reads go to two endpoints, outgoing
 * and incoming; getAllRoommatesDispatch starts both, waits on a two-count latch and merges the
 * answers into one correlated HmRoommateSet. getRoommatesAndUser adds a second two-count latch
 * over that merge and the current-user fetch. Results and failure flags from these waits live in
 * instance fields that clearCache resets, and several callbacks are re-posted to the main thread
 * with executeOnMain. It also reads from the app config whether tours and contacts require a
 * credit score, and turns Google Play services auth exceptions into a dialog or a recovery
 * activity.
 */
package com.ixvero.android.managers.renter_status;

import android.app.Dialog;
import android.content.Intent;
import android.content.res.Resources;

import com.google.android.gms.auth.GooglePlayServicesAvailabilityException;
import com.google.android.gms.auth.UserRecoverableAuthException;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.ixvero.android.HmApplication;
import com.ixvero.android.R;
import com.ixvero.android.lib.error.HmErrorManager;
import com.ixvero.android.lib.error.HmException;
import com.ixvero.android.lib.error.HmLog;
import com.ixvero.android.lib.task.HmAbortableCountDownLatch;
import com.ixvero.android.managers.HmBaseManager;
import com.ixvero.android.managers.config.HmConfig;
import com.ixvero.android.managers.config.HmConfigDefinitions;
import com.ixvero.android.managers.core.HmNull;
import com.ixvero.android.managers.error.HmErrorType;
import com.ixvero.android.managers.http.HmHttpManager;
import com.ixvero.android.managers.http.HmHttpRequest;
import com.ixvero.android.managers.login.HmSelf;
import com.ixvero.android.managers.login.HmUser;
import com.ixvero.android.managers.store.HmStoreManager;
import com.ixvero.android.ui.HmBaseActivity;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Extends HmBaseManager, which supplies the executeAsync and executeOnMain calls used below to
 * move work off the caller's thread and callbacks back onto the main thread.
 */
public class HmRenterStatusManager extends HmBaseManager {
    private static final String TAG = HmRenterStatusManager.class.getSimpleName();
    private static final String CREDIT_CHECK_URI = "/users/self/credit_check/submit";
    private static final String ROOMMATES_URI 		= "/users/self/roommate_requests";
    private static final String ROOMMATES_INCOMING_URI 		= "/users/self/roommate_requests/incoming";
    /**
     * The %s templates take the numeric request id. String.format renders a long in decimal, so id
     * 42 with ROOMMATES_URI_ACCEPT gives /users/self/roommate_requests/42/accept.
     */
    private static final String ROOMMATES_URI_BY_ID = "/users/self/roommate_requests/%s";
    private static final String ROOMMATES_URI_ACCEPT	= "/users/self/roommate_requests/%s/accept";
    private static final String ROOMMATES_URI_REJECT	= "/users/self/roommate_requests/%s/reject";
    private static final String ROOMMATES_URI_REMIND	= "/users/self/roommate_requests/%s/remind";

    private static final int CONFIG_MAX_AGE = 15 ;
    private static final int SECONDS_PER_MINUTE = 60 ;
    private final HmHttpManager httpManager;
    private final HmStoreManager storeManager;
    private final HmErrorManager errorManager;
    private final Resources resources;
    /**
     * Replaced on every getRoommatesAndUser call. Its callbacks read this field when they fire
     * rather than capturing it, so calls to getRoommatesAndUser must not overlap.
     */
    private HmAbortableCountDownLatch roommateUserLatch;
    /**
     * Set by either getRoommatesAndUser callback on failure, under lockUserRoommates, and checked
     * after the latch is released. It is reset at the start of each call.
     */
    private boolean roommatesUserLoadFailed ;
    private final Object lockReminder = new Object ();
    private final Object lockRoommates = new Object ();
    private final Object lockUserRoommates = new Object ();
    /**
     * Holds the exception of whichever failing callback wrote last. It is not reset at the start
     * of a call, only in clearCache.
     */
    private HmException roommatesUserCurrentException ;
    /**
     * Cache of the last correlated incoming set, filled by getIncomingRoommates on success. It is
     * null until then and after clearCache.
     */
    private HmIncomingRoommateSet incomingRoommatesSet ;
    /**
     * Roommate set and user gathered by getRoommatesAndUser between its callbacks. A not-modified
     * answer leaves the previous value in place, so the combined result then carries that older
     * value. After clearCache mRoommateSet is null, but clearCache does not reset mLatchUser.
     */
    private HmRoommateSet mRoommateSet ;
    private HmUser mLatchUser ;
    /**
     * These are false by Java default until initializeVerificationRequired runs. That method sets
     * them true, then lowers them only when the config says so.
     */
    public boolean mVerifyTour;
    public boolean mVerifyContact;
    public String prefix;
    public String sub_prefix;


    /**
     * The three managers are kept for the object's lifetime. Resources are looked up once from the
     * application singleton and read again on every request for the api_subdomain and api_path
     * strings.
     */
    public HmRenterStatusManager(HmHttpManager httpManager, HmStoreManager storeManager, HmErrorManager errorManager) {
    	this.httpManager = httpManager;
        this.storeManager = storeManager;
        this.errorManager = errorManager;

        resources = HmApplication.getInstance().getResources();
    }

    /**
     * Drops both cached sets and the combined-load failure state so the next load starts fresh.
     * The latch and mLatchUser are left as they are.
     */
    public void clearCache () {
        incomingRoommatesSet = null;
        roommatesUserCurrentException = null ;
        roommatesUserLoadFailed = false ;
        mRoommateSet = null ;
    }
    /**
     * Lighter callback shape than HmHttpManager.Listener. Success carries only the result, with no
     * tag or max age, and there is no not-modified case.
     */
    public interface Listener<T> {
    	void onSuccess(T result);
      void onFailure(HmException ex);

    }

    /**
     * Returns null until getIncomingRoommates has succeeded, and again after clearCache.
     */
    public HmIncomingRoommateSet getIncomingRoommatesSet() {
        return incomingRoommatesSet;
    }

    public void setIncomingRoommatesSet(HmIncomingRoommateSet incomingRoommatesSet) {
        this.incomingRoommatesSet = incomingRoommatesSet;
    }

    /**
     * Fetches the outgoing roommate requests. The listener is called directly from HmHttpManager's
     * callback with no executeOnMain hop, so it runs on whatever thread that manager delivers on.
     */
    public void getRoommates ( final HmHttpManager.Listener<HmRoommateSet> listener, String protocol_tag) {

        String path = ROOMMATES_URI;
        HmLog.d ( TAG, "Get Roommates path", "Path " + path  ) ;
            // Request type code 0 with no parameters. The caller's protocol_tag is passed through
            // to HmHttpManager unchanged.
            HmHttpRequest req = new HmHttpRequest (
                HmApplication.getProtocol (), resources.getString(R.string.api_subdomain),
                HmApplication.getDomain (), resources.getString(R.string.api_path), path, 0, null,protocol_tag);

            HmLog.d ( TAG, "getRoommates", "executeRequest " ) ;
            httpManager.executeRequest(req, new HmHttpManager.Listener<HmRoommateSet>() {
			    @Override
			    public void onSuccess(HmRoommateSet result, String tag, int maxAge) {
                    HmLog.d ( TAG, "getRoommates", "executeRequest - onSuccess" ) ;
                    listener.onSuccess(result,tag,maxAge);

			    }

			    @Override
			    public void onNotModified() {
                    HmLog.d ( TAG, "getRoommates", "onNotModified - onFailure" ) ;
                        // A not-modified answer is turned into a Server-type exception, so callers
                        // of this method see onFailure instead of onNotModified.
                        listener.onFailure(errorManager.createException(HmErrorType.Server.getCode()));
			    }

			    @Override
			    public void onFailure(HmException ex) {
                    HmLog.d ( TAG, "getRoommates", "executeRequest - onFailure" ) ;
                    listener.onFailure(ex);
			    }
            }, HmRoommateSet.class);
            
    }

    /**
     * Same request shape as getRoommates but on the incoming endpoint. On success it also
     * correlates and caches the result.
     */
    public void getIncomingRoommates ( final HmHttpManager.Listener<HmIncomingRoommateSet> listener, String protocol_tag) {

        String path = ROOMMATES_INCOMING_URI;
        HmLog.d ( TAG, "Get Incoming Roommates path", "Path " + path  ) ;
            HmHttpRequest req = new HmHttpRequest (
                HmApplication.getProtocol (), resources.getString(R.string.api_subdomain),
                HmApplication.getDomain (), resources.getString(R.string.api_path), path, 0, null,protocol_tag);

            HmLog.d ( TAG, "getIncomingRoommates", "executeRequest " ) ;
            httpManager.executeRequest(req, new HmHttpManager.Listener<HmIncomingRoommateSet>() {
			    @Override
			    public void onSuccess(HmIncomingRoommateSet result, String tag, int maxAge) {
                    HmLog.d ( TAG, "getIncomingRoommates", "executeRequest -  onSuccess" ) ;
                    HmLog.d(HmRenterStatusManager.class.getSimpleName(), "getIncomingRoommates", "onSuccess");
                    // correlate runs before the set is cached and handed on, so both the cache and
                    // the listener get the correlated form.
                    result.correlate();
                    incomingRoommatesSet = result;
                    listener.onSuccess(result, tag, maxAge);

			    }

			    @Override
			    public void onNotModified() {
                    HmLog.d ( TAG, "getIncomingRoommates", "executeRequest -  onNotModifed" ) ;
                    // As in getRoommates, not-modified reaches the caller as a Server-type
                    // failure.
                    listener.onFailure(errorManager.createException(HmErrorType.Server.getCode()));

			    }

			    @Override
			    public void onFailure(HmException ex) {
                    HmLog.d ( TAG, "getIncomingRoommates", "executeRequest -  onFailure" ) ;
                    HmLog.d(HmRenterStatusManager.class.getSimpleName(), "getIncomingRoommates", "onFailure");
                    listener.onFailure(ex);
			    }
            }, HmIncomingRoommateSet.class);
            
    }


    /**
     * Loads the merged roommate set and the current user, then reports both together, or a single
     * failure, through executeOnMain. The two loads run one after the other on the background
     * thread given by executeAsync.
     */
    public void getRoommatesAndUser ( final HmHttpManager.Listener<HmRoommateAndUserData> listener, final String protocol_tag) {
    	HmLog.d ( TAG, "getRoommatesAndUser", "Entered" ) ;

        // Reset before the new latch exists, so a failure left over from an earlier call does not
        // fail this one. The stored exception itself is not cleared.
        roommatesUserLoadFailed = false ;

        HmLog.d ( TAG, "getRoommatesAndUser", "new CountDownLatch(2)" ) ;
        // One count for the roommate merge and one for the user fetch. Each of the three outcomes
        // of both callbacks counts down exactly once.
        roommateUserLatch = new HmAbortableCountDownLatch(2);

        HmLog.d ( TAG, "getRoommatesAndUser", "calling executeAsync" ) ;

        executeAsync ( new Runnable() {

    		@Override
    		public void run() {
                HmLog.d ( TAG, "getRoommatesAndUser", "Execute async - getAllRoommates ") ;
    			// getAllRoommatesSync blocks here until both roommate endpoints report, so
    			// getCurrentUser below starts only afterwards. Its own listener is posted through
    			// executeOnMain, so this first count-down happens on the main thread. TAG is
    			// passed as the protocol tag.
    			getAllRoommatesSync(new HmHttpManager.Listener<HmRoommateSet>() {
                    @Override
                    public void onSuccess(HmRoommateSet result, String tag, int maxAge) {
                        HmLog.d(TAG, "getRoommatesAndUser", "onSuccess - getAllRoommates ");
                        // Stored in the field because the combined result is built later, in a
                        // separate runnable.
                        mRoommateSet = result;
                        roommateUserLatch.countDown();
                    }


                    @Override
                    public void onNotModified() {
                        HmLog.d(TAG, "getRoommatesAndUser", "onNotModified - getAllRoommates ");
                        // Counts down without touching mRoommateSet, so the field keeps whatever
                        // it held before.
                        roommateUserLatch.countDown();
                    }

                    @Override
                    public void onFailure(HmException ex) {
                        HmLog.d(TAG, "getRoommatesAndUser", "onFailure - getAllRoommates ");
                        // Both callbacks can write this state from different threads. The shared
                        // lock keeps the exception and the flag set together.
                        synchronized (lockUserRoommates) {
                            roommatesUserCurrentException = ex;
                            roommatesUserLoadFailed = true;
                        }
                        roommateUserLatch.countDown();
                    }
                }, TAG)  ;
                HmApplication.getInstance().getUserManager().getCurrentUser(new HmHttpManager.Listener<HmSelf>() {
                    @Override
                    public void onSuccess(HmSelf userResult, String tag, int maxAge) {
                        HmLog.d(TAG, "getRoommatesAndUser", "onSuccess - getCurrentUser ");
                        // The fresh user is pushed to the store before counting down, so the store
                        // is up to date by the time the listener hears of success.
                        storeManager.setCurrentUser(userResult);
                        mLatchUser = userResult.getUser() ;
                        roommateUserLatch.countDown();

                    }

                    @Override
                    public void onNotModified() {
                        HmLog.d(TAG, "getRoommatesAndUser", "onNotModified - getCurrentUser ");
                        roommateUserLatch.countDown();
                    }

                    @Override
                    public void onFailure(HmException ex) {
                        HmLog.d(TAG, "getRoommatesAndUser", "onFailure - getCurrentUser ");
                        synchronized (lockUserRoommates) {
                            roommatesUserCurrentException = ex;
                            roommatesUserLoadFailed = true;
                        }
                        roommateUserLatch.countDown();
                    }
                }, protocol_tag);


                try {
                    HmLog.d ( TAG, "getRoommatesAndUser", "await") ;
                    // Blocks the background thread until both loads have counted down. For the
                    // roommate half, that also means the main thread has run the posted dispatch
                    // callback.
                    roommateUserLatch.await();
                    HmLog.d ( TAG, "getRoommatesAndUser", "await - released") ;

                    // Any failure fails the whole call. For example, if the roommates load
                    // succeeds but the user fetch fails, the listener only gets the user fetch's
                    // exception, and the roommate set is dropped.
                    if (roommatesUserLoadFailed) {

                        executeOnMain(new Runnable() {
                            @Override
                            public void run() {
                                listener.onFailure(roommatesUserCurrentException);
                            }
                        });

                    } else {
                        executeOnMain ( new Runnable() {
                            @Override
                            public void run() {
                                // Built on the main thread from the two fields. The tag is empty
                                // and max age 0 because the result is assembled here rather than
                                // taken from one HTTP response.
                                HmRoommateAndUserData set = new HmRoommateAndUserData();
                                set.roommateSet = mRoommateSet;
                                set.user = mLatchUser;
                                    listener.onSuccess(set, "", 0);
                            }
                        });
                    }

                } catch (InterruptedException e) {
                    // On interruption only the stack trace is printed, and the listener receives
                    // no callback at all.
                    e.printStackTrace();
                }

            };

           
    	});

   
    }

    /**
     * Runs the blocking merge through executeAsync, so the caller's thread never waits on the
     * latch. The listener is still called on the main thread via executeOnMain.
     */
    public void getAllRoommates(final HmHttpManager.Listener<HmRoommateSet> listener, final String protocol_tag) {

        // Each dispatch collects into its own synchronized lists, so results from an earlier load
        // are never merged into a new one, and both response callbacks can append to them without
        // extra locking.
        HmLog.d ( TAG, "getAllRoommates", "Entering " ) ;
        executeAsync ( new Runnable() {

            @Override
            public void run() {
                getAllRoommatesDispatch(protocol_tag, listener);
            }});

    }

    /**
     * The same merge as getAllRoommates, but on the caller's thread, which blocks in latch.await
     * until both requests report. getRoommatesAndUser relies on this blocking to order its two
     * loads.
     */
    public void getAllRoommatesSync(final HmHttpManager.Listener<HmRoommateSet> listener, final String protocol_tag) {

        HmLog.d ( TAG, "getAllRoommates", "Entering " ) ;
        getAllRoommatesDispatch(protocol_tag, listener);

    }

    /**
     * Starts the outgoing and incoming requests back to back, waits for both, then posts either
     * the merged set or a failure to the main thread.
     */
    private void getAllRoommatesDispatch(final String protocol_tag,final HmHttpManager.Listener<HmRoommateSet> listener) {
        HmLog.d ( TAG, "getAllRoommatesDispatch", "Execute async - getRoommates " ) ;
        // One count per endpoint. Each request's success or failure handler counts down once.
        final HmAbortableCountDownLatch latch = new HmAbortableCountDownLatch(2);
        final List<HmRoommateRequest> requests = Collections.synchronizedList(new ArrayList<HmRoommateRequest>());
        final List<HmUser> users = Collections.synchronizedList(new ArrayList<HmUser>());
        // One-element arrays let the anonymous callbacks write results into locals, which they can
        // only capture when final.
        final HmException[] failure = new HmException[1];
        final boolean[] failed = new boolean[1];
        HmLog.d ( TAG, "getAllRoommatesDispatch", "Calling getRoommates " ) ;
        getRoommates(new HmHttpManager.Listener<HmRoommateSet>() {
                         @Override
                         public void onSuccess(HmRoommateSet result, String tag, int maxAge) {
                             HmLog.d(TAG, "getAllRoommatesDispatch", "OnSuccess - getRoommates ");
                             // A null or empty list from the server is skipped, so the merged
                             // lists are never null, only possibly empty.
                             if (result.getRoommate_requests() != null && result.getRoommate_requests().size() > 0)
                                 requests.addAll(result.getRoommate_requests());

                             if (result.getUsers() != null && result.getUsers().size() > 0)
                                 users.addAll(result.getUsers());
                             latch.countDown();
                         }


                         // getRoommates reports not-modified as onFailure, so this handler is not
                         // reached through it. It leaves the latch untouched.
                         @Override
                         public void onNotModified() {
                             HmLog.d(TAG, "getAllRoommatesDispatch", "onNotModified - getRoommates ");
                         }

                         @Override
                         public void onFailure(HmException ex) {
                             HmLog.d(TAG, "getAllRoommatesDispatch", "onFailure - getRoommates ");
                             synchronized (lockRoommates) {
                                 failure[0] = ex;
                                 failed[0] = true;
                             }
                             latch.countDown();
                         }

                     }, protocol_tag);
                           HmLog.d ( TAG, "getAllRoommatesDispatch", "Execute async - getIncomingRoommates " ) ;
                           getIncomingRoommates(new HmHttpManager.Listener<HmIncomingRoommateSet>() {
                                                    @Override
                                                    public void onSuccess(HmIncomingRoommateSet result, String tag, int maxAge) {
                                                        HmLog.d(TAG, "getAllRoommatesDispatch", "OnSuccess - getIncomingRoommates ");
                                                        if (result.getRoommate_requests() != null && result.getRoommate_requests().size() > 0)
                                                            requests.addAll(result.getRoommate_requests());

                                                        if (result.getUsers() != null && result.getUsers().size() > 0)
                                                            users.addAll(result.getUsers());
                                                        latch.countDown();
                                                    }


                                                    @Override
                                                    public void onNotModified() {
                                                        // getIncomingRoommates also reports not-modified as
                                                        // onFailure, so this handler is not reached through
                                                        // it either.
                                                        HmLog.d(TAG, "getAllRoommatesDispatch", "OnModified - getIncomingRoommates ");
                                                    }

                                                    @Override
                                                    public void onFailure(HmException ex) {
                                                        HmLog.d(TAG, "getAllRoommatesDispatch", "onFailure - getIncomingRoommates ");
                                                        synchronized (lockRoommates) {
                                                            failure[0] = ex;
                                                            failed[0] = true;
                                                        }
                                                        latch.countDown();
                                                    }
                                                }, protocol_tag);
                           try {
                               HmLog.d ( TAG, "getAllRoommatesDispatch", "roommateLatch await") ;
                              // Waits on the calling thread for both endpoint callbacks.
                              latch.await();
                               HmLog.d ( TAG, "getAllRoommatesDispatch", "roommateLatch await - released") ;

                               // A failure in either request fails the whole call, even if the
                               // other request succeeded. Both failure handlers write the same
                               // slot, so when both fail, the listener receives whichever
                               // exception was stored last.
                               if (failed[0]) {
                                 executeOnMain(new Runnable() {
                                     @Override
                                     public void run() {
                                         listener.onFailure(failure[0]);
                                     }
                                 });

                             } else {


                                 executeOnMain(new Runnable() {
                                     @Override
                                     public void run() {
                                         // Merge outgoing and incoming requests into one set

                                         HmRoommateSet set = new HmRoommateSet();
                                         // The lists hold outgoing and incoming entries in the
                                         // order their callbacks ran. For example, 2 outgoing
                                         // requests with 1 user, plus 1 incoming request with 2
                                         // users, give 3 requests and 3 users. addAll does not
                                         // drop a user sent by both endpoints.
                                         set.setRoommate_requests(requests);
                                         set.setUsers(users);

                                         // Correlates the merged set as a whole. The incoming half
                                         // was already correlated and cached separately inside
                                         // getIncomingRoommates.
                                         set.correlate();

                                         listener.onSuccess(set, "", 0);
                                     }
                                 });
                             }

                           } catch (InterruptedException e) {
                               // As in getRoommatesAndUser, an interrupted wait prints the trace
                               // and the listener is never called.
                               e.printStackTrace();
                           }


    }

    /**
     * Posts a new roommate request with name, email and phone_number form parameters, using
     * request type code 1 against the base roommate path. The typed result comes back as
     * HmRoommateResponse.
     */
    public void addRoommate(final String name, final String email, final String phone_number, final HmHttpManager.Listener<HmRoommateResponse> listener){
        String path = ROOMMATES_URI;

        HmLog.d ( TAG, "Add listing Roommate path", "Path " + path  ) ;
        Map<String, String> params = new HashMap<String, String>();
        params.put("name",name);
        params.put("email",email);
        params.put("phone_number", phone_number);

        HmHttpRequest req = new HmHttpRequest (
			   HmApplication.getProtocol (), resources.getString(R.string.api_subdomain),
               HmApplication.getDomain (), resources.getString(R.string.api_path), path, 1, params);

        httpManager.executeRequest(req, new HmHttpManager.Listener<HmRoommateResponse>() {
			    @Override
			    public void onSuccess(final HmRoommateResponse result, final String tag, final int maxAge) {
                    HmLog.d ( HmRenterStatusManager.class.getSimpleName(), "addRoommate", "onSuccess" ) ;
                        // Success and failure are re-posted to the main thread. Not-modified is
                        // not, and reaches the listener on the HTTP callback's thread.
                        executeOnMain(new Runnable() {
                            @Override
                            public void run() {
                                listener.onSuccess(result,tag, maxAge);
                            }
                        });

			    }

			    @Override
			    public void onNotModified() {
                        listener.onFailure(errorManager.createException(HmErrorType.Server.getCode()));
			    }

			    @Override
			    public void onFailure(final HmException ex) {
                    HmLog.d ( HmRenterStatusManager.class.getSimpleName(), "addRoommate", "onFailure" ) ;
                        executeOnMain(new Runnable() {
                            @Override
                            public void run() {
                                listener.onFailure(ex);
                            }
                        });
			    }
        }, HmRoommateResponse.class);
    }

    /**
     * Sends request type code 2 with an empty parameter map to the accept path. The response class
     * is null, so the HmNull result is whatever HmHttpManager passes for that case.
     */
    public void acceptRoommate(final long id, final HmHttpManager.Listener<HmNull> listener){
        String path = String.format(ROOMMATES_URI_ACCEPT, id);

        HmLog.d ( TAG, "Accept Roommate path", "Path " + path  ) ;
        Map<String, String> params = new HashMap<String, String>();

        HmHttpRequest req = new HmHttpRequest (
			   HmApplication.getProtocol (), resources.getString(R.string.api_subdomain),
               HmApplication.getDomain (), resources.getString(R.string.api_path), path, 2, params);

        httpManager.executeRequest(req, new HmHttpManager.Listener<HmNull>() {
			    @Override
			    public void onSuccess(final HmNull result, final String tag, final int maxAge) {
                    HmLog.d ( HmRenterStatusManager.class.getSimpleName(), "acceptRoommate", "onSuccess" ) ;
                        // The accept, remind and reject callbacks call the listener directly,
                        // without executeOnMain, unlike addRoommate and deleteRoommate.
                        listener.onSuccess(result,tag, maxAge);

			    }

			    @Override
			    public void onNotModified() {
                        listener.onFailure(errorManager.createException(HmErrorType.Server.getCode()));
			    }

			    @Override
			    public void onFailure(final HmException ex) {
                    HmLog.d ( HmRenterStatusManager.class.getSimpleName(), "acceptRoommate", "onFailure" ) ;
                        listener.onFailure(ex);
			    }
        }, null);
    }

    /**
     * Same shape as acceptRoommate, including type code 2, empty parameters and direct callbacks,
     * but it targets the remind path.
     */
    public void remindRoommate(final long id, final HmHttpManager.Listener<HmNull> listener){
        String path = String.format(ROOMMATES_URI_REMIND, id);

        HmLog.d ( TAG, "Remind Roommate path", "Path " + path  ) ;
        Map<String, String> params = new HashMap<String, String>();

        HmHttpRequest req = new HmHttpRequest (
			   HmApplication.getProtocol (), resources.getString(R.string.api_subdomain),
               HmApplication.getDomain (), resources.getString(R.string.api_path), path, 2, params);

        httpManager.executeRequest(req, new HmHttpManager.Listener<HmNull>() {
			    @Override
			    public void onSuccess(final HmNull result, final String tag, final int maxAge) {
                    HmLog.d ( HmRenterStatusManager.class.getSimpleName(), "remindRoommate", "onSuccess" ) ;
                        listener.onSuccess(result,tag, maxAge);

			    }

			    @Override
			    public void onNotModified() {
                        listener.onFailure(errorManager.createException(HmErrorType.Server.getCode()));
			    }

			    @Override
			    public void onFailure(final HmException ex) {
                    HmLog.d ( HmRenterStatusManager.class.getSimpleName(), "remindRoommate", "onFailure" ) ;
                        listener.onFailure(ex);
			    }
        }, null);
    }

    /**
     * Same shape as acceptRoommate, but it targets the reject path.
     */
    public void rejectRoommate(final long id, final HmHttpManager.Listener<HmNull> listener){
        String path = String.format(ROOMMATES_URI_REJECT, id);

        HmLog.d ( TAG, "Reject Roommate path", "Path " + path  ) ;
        Map<String, String> params = new HashMap<String, String>();

        HmHttpRequest req = new HmHttpRequest (
			   HmApplication.getProtocol (), resources.getString(R.string.api_subdomain),
               HmApplication.getDomain (), resources.getString(R.string.api_path), path, 2, params);

        httpManager.executeRequest(req, new HmHttpManager.Listener<HmNull>() {
			    @Override
			    public void onSuccess(final HmNull result, final String tag, final int maxAge) {
                    HmLog.d ( HmRenterStatusManager.class.getSimpleName(), "rejectRoommate", "onSuccess" ) ;
                        listener.onSuccess(result,tag, maxAge);

			    }

			    @Override
			    public void onNotModified() {
                        listener.onFailure(errorManager.createException(HmErrorType.Server.getCode()));
			    }

			    @Override
			    public void onFailure(final HmException ex) {
                    HmLog.d ( HmRenterStatusManager.class.getSimpleName(), "rejectRoommate", "onFailure" ) ;
                        listener.onFailure(ex);
			    }
        }, null);
    }

    /**
     * Uses request type code 3 on the bare request path, for example
     * /users/self/roommate_requests/42 for id 42, with no parameters.
     */
    public void deleteRoommate(final long id, final HmHttpManager.Listener<HmNull> listener) {

    	String path = String.format(ROOMMATES_URI_BY_ID, id);
    	
      HmLog.d ( TAG, "Delete favorites path", "Path " + path  ) ;
      
        HmHttpRequest req = new HmHttpRequest (
			   HmApplication.getProtocol (), resources.getString(R.string.api_subdomain),
               HmApplication.getDomain (), resources.getString(R.string.api_path), path, 3, null);
        
               
	        httpManager.executeRequest(req, new HmHttpManager.Listener<HmNull>() {
			    @Override
			    public void onSuccess(final HmNull result, final String tag, final int maxAge) {
                    HmLog.d ( HmRenterStatusManager.class.getSimpleName(), "deleteRoommate", "onSuccess" ) ;
                    // Success and failure are posted to the main thread. Not-modified is reported
                    // directly, as in addRoommate.
                    executeOnMain ( new Runnable() {
                        @Override
                        public void run() {
                            listener.onSuccess(result,tag, maxAge);
                        }
                    }) ;

			    }

			    @Override
			    public void onNotModified() {
                        listener.onFailure(errorManager.createException(HmErrorType.Server.getCode()));
			    }

			    @Override
			    public void onFailure(final HmException ex) {
                    HmLog.d ( HmRenterStatusManager.class.getSimpleName(), "deleteRoommate", "onFailure" ) ;
                    executeOnMain(new Runnable() {
                        @Override
                        public void run() {
                            listener.onFailure(ex);
                        }
                    });
			    }
	        }, null);
    }

    /**
     * Delegates the decision entirely to the object returned by HmApplication.getUser_2().
     */
    public boolean canSubmitCreditCheck () {
    	return HmApplication.getUser_2().canSubmitCreditCheck();
    }

    
    /**
     * Posts to the credit check path with type code 1 and no parameters. Unlike the other methods,
     * all three outcomes, not-modified included, reach the listener through executeOnMain.
     */
    public void submitCreditCheck (final HmHttpManager.Listener<HmNull> listener) {
        String path = CREDIT_CHECK_URI;
        HmLog.d ( TAG, "Credit check path", "Path " + path  ) ;

        HmHttpRequest req = new HmHttpRequest (
			   HmApplication.getProtocol (), resources.getString(R.string.api_subdomain),
               HmApplication.getDomain (), resources.getString(R.string.api_path), path, 1, null);
        httpManager.executeRequest(req, new HmHttpManager.Listener<HmNull>() {
			    @Override
			    public void onSuccess(final HmNull result, final String tag, final int maxAge) {
                    HmLog.d ( HmRenterStatusManager.class.getSimpleName(), "submitCreditCheck", "onSuccess" ) ;
                    executeOnMain(new Runnable() {
                        @Override
                        public void run() {
                            listener.onSuccess(result,tag, maxAge);
                        }
                    });

			    }

			    @Override
			    public void onNotModified() {
                        executeOnMain(new Runnable() {
                            @Override
                            public void run() {
                                listener.onFailure(errorManager.createException(HmErrorType.Server.getCode()));
                            }
                        });
			    }

			    @Override
			    public void onFailure(final HmException ex) {
                    HmLog.d ( HmRenterStatusManager.class.getSimpleName(), "submitCreditCheck", "onFailure" ) ;
                    executeOnMain(new Runnable() {
                        @Override
                        public void run() {
                            listener.onFailure(ex);
                        }
                    });
			    }
            }, HmNull.class);
    }

    /**
     * Reads the credit-score requirement for tours and contacts from the app config, defaulting
     * each to true. For example, a tour value of false with a null contact value gives mVerifyTour
     * false and mVerifyContact true.
     */
    public void initializeVerificationRequired () {
        HmConfigDefinitions defs = null ;
        mVerifyTour = true;
        mVerifyContact = true ;
        
        HmConfig config = HmApplication.getConfig () ;
        
        // Each link of the config chain is null-checked, so a missing config, environment or
        // definitions block leaves both flags true.
        if ( config != null 
        		&& config.getEnvironment() != null
        		&& config.getEnvironment().getDefinitions() != null )
        	defs = config.getEnvironment().getDefinitions() ;
    	// Both the tour and the contact definitions must be present. If either is missing, neither
    	// flag is read, so a tour value of false is ignored when contact is absent.
    	if (  defs != null 
    			&& defs.getTour() != null
    			&& defs.getContact() != null) {
            synchronized (verificationLock) {
                // A null Boolean means required. The cast unboxes a non-null value to its
                // primitive.
                mVerifyTour = defs.getTour().getRequire_credit_score() == null ? true : (boolean) defs.getTour().getRequire_credit_score();
                mVerifyContact = defs.getContact().getRequire_credit_score() == null ? true : defs.getContact().getRequire_credit_score();
            }
    	}
    	
    }
    /**
     * Static, so it is shared by every instance, and it guards the two flag writes above.
     */
    private static final Object verificationLock = new Object () ;


    /**
     * On the activity's UI thread, this shows Google Play services' own error dialog for an
     * availability problem, or starts the recovery intent for a user-fixable auth problem. Any
     * other exception is ignored.
     */
    public static void handleException(final HmBaseActivity activity, final int requestCode, final Exception e) {
        activity.runOnUiThread(new Runnable() {
            public void run() {
                // GooglePlayServicesAvailabilityException is a subclass of
                // UserRecoverableAuthException, so it must be tested first or it would be handled
                // by the intent branch.
                if (e instanceof GooglePlayServicesAvailabilityException) {
                    // The Google Play services APK is old, disabled, or not present.
                    // Show a dialog created by Google Play services that allows
                    // the user to update the APK
                    int statusCode = ((GooglePlayServicesAvailabilityException)e).getConnectionStatusCode();
                    Dialog dialog = GooglePlayServicesUtil.getErrorDialog(statusCode,
                            activity,
                            requestCode);
                    dialog.show();
                } else if (e instanceof UserRecoverableAuthException) {
                    // Unable to authenticate, such as when the user has not yet granted
                    // the app access to the account, but the user can fix this.
                    // Forward the user to an activity in Google Play services.
                    Intent intent = ((UserRecoverableAuthException)e).getIntent();
                    // The outcome comes back through the activity's onActivityResult under the
                    // same requestCode, which is how the caller knows to retry.
                    activity.startActivityForResult(intent,
                            requestCode);
                }
            }
        });
    }

}

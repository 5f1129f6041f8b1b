/*
 * Sends contact messages about a listing to the API as JSON requests through the shared HTTP
 * manager. postEmail and postCall each build a nested JSON body that holds the listing id. Each
 * wraps that body in a request aimed at the configured API host and path and hands it to
 * executeJsonRequest. Results reach the caller's listener through an internal listener, which
 * turns a not-modified reply into a failure, so every callback it gets ends in either onSuccess or
 * onFailure for the caller.
 */
package com.ixvero.android.managers.messaging;

import android.content.res.Resources;

import com.ixvero.android.HmApplication;
import com.ixvero.android.R;
import com.ixvero.android.lib.error.HmErrorManager;
import com.ixvero.android.lib.error.HmException;
import com.ixvero.android.lib.error.HmLog;
import com.ixvero.android.managers.HmBaseManager;
import com.ixvero.android.managers.core.HmNull;
import com.ixvero.android.managers.error.HmErrorType;
import com.ixvero.android.managers.http.HmHttpManager;
import com.ixvero.android.managers.http.HmHttpRequest;
import com.ixvero.android.managers.store.HmStoreManager;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class HmMessagingManager extends HmBaseManager {

    private static final String TAG = HmMessagingManager.class.getSimpleName();

    public interface Listener<T> {
        void onSuccess(T object);

        void onFailure(HmException hmException);
    }

    private static final int SECONDS_PER_MINUTE = 60;
    private static final int MESSAGING_MAX_AGE = 15;
    private static final int MESSAGING_MAX_AGE_SECONDS = MESSAGING_MAX_AGE * SECONDS_PER_MINUTE;

    private static final String POST_MESSAGES_EMAIL_URI = "/users/self/messages/email";
    private static final String POST_MESSAGES_CALL_URI = "/users/self/messages/call";

    /**
     * Read once from the application instance in the constructor, so the application must exist
     * before this manager is built; it supplies the API subdomain and path strings for every
     * request.
     */
    private Resources resources;
    private final HmHttpManager httpManager;
    private final HmErrorManager errorManager;

    public HmMessagingManager(HmHttpManager httpManager,
                              HmStoreManager storeManager,
                              HmErrorManager errorManager) {
        this.httpManager = httpManager;
        this.errorManager = errorManager;
        resources = HmApplication.getInstance().getResources();
    }
    /**
     * Posts an email message about a listing.
     *
     * @param listingId Listings Id.
     * @param userMessage message text, sent URL-encoded.
     * @param listener response/error notifier.
     */
    public void postEmail(final long listingId, final String userMessage, final HmHttpManager.Listener<HmNull> listener) {
        // The URI constant has no format specifiers, so path is the constant itself and the
        // listing id reaches the server only through the JSON body built below.
        final String path = String.format(POST_MESSAGES_EMAIL_URI, listingId);

        HmLog.d(TAG, "Add post email path", "Path " + path);
        HmHttpRequest request;

        // Builds {"id": listingId}; put only throws for a null key, so the catch just prints the
        // trace and carries on.
        JSONObject oListing = new JSONObject();
        try {
            oListing.put("id",listingId);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // Collects {"listing": {...}, "body": ...}; a JSONException here leaves the object partly
        // filled and the request is still sent.
        JSONObject email = new JSONObject();
        try {
            email.put("listing",oListing);

            String encodedMessage;

            try {
                 // The message is URL-encoded as UTF-8 before it goes into the JSON, for example
                 // "Hi there!" becomes "Hi+there%21".
                 encodedMessage = URLEncoder.encode(userMessage, "UTF-8");
            }
            catch(UnsupportedEncodingException e)
            {
                // In this case no request is sent: the caller gets the failure and the method
                // returns before the payload is finished.
                listener.onFailure(new HmException(e));
                e.printStackTrace();
                return;
            }
            email.put("body", encodedMessage);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // The final payload looks like {"email": {"listing": {"id": 42}, "body": "Hi+there%21"}}.
        JSONObject json = new JSONObject();
        try {
            json.put("email",email);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        Map<String,String> headers = new HashMap<>();
        // The header declares the body as JSON, which matches the JSONObject passed as the last
        // request argument.
        headers.put("Content-Type", "application/json");
        request = new HmHttpRequest(HmApplication.getProtocol(),
                resources.getString(R.string.api_subdomain),
                HmApplication.getDomain(),
                resources.getString(R.string.api_path),
                path,
                1,
                null,
                headers,
                json);

        // The response, eTag and max-age pass through to the caller unchanged on success.
        httpManager.executeJsonRequest(request, new HmHttpManager.Listener<HmNull>() {
            @Override
            public void onSuccess(final HmNull emailResponse, final String eTag, final int maxAgeSeconds) {
                HmLog.d(HmMessagingManager.class.getSimpleName(), "postEmail", "onSuccess");
                listener.onSuccess(emailResponse, eTag, maxAgeSeconds);
            }

            @Override
            public void onNotModified() {
                // A not-modified reply carries no result, so it is reported as a failure using the
                // server error code from the error manager.
                listener.onFailure(errorManager.createException(HmErrorType.Server.getCode()));
            }
            @Override
            public void onFailure(HmException error) {
                HmLog.d(HmMessagingManager.class.getSimpleName(), "postEmail", "onFailure");
                listener.onFailure(error);
            }
        }, null);
    }

    /**
     * Posts a call message about a listing.
     *
     * @param listingId Listings Id.
     * @param listener response/error notifier.
     */
    public void postCall(final long listingId, final HmHttpManager.Listener<HmNull> listener) {
        // Built in the same order as postEmail but with no message text; the path again equals the
        // URI constant.
        final String path = String.format(POST_MESSAGES_CALL_URI, listingId);

        HmLog.d(TAG, "Add post email path", "Path " + path);
        HmHttpRequest request;

        JSONObject oListing = new JSONObject();
        try {
            oListing.put("id",listingId);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // Holds {"listing": {"id": listingId}}, which is nested under the "call" key below.
        JSONObject email = new JSONObject();
        try {
            email.put("listing",oListing);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        JSONObject json = new JSONObject();
        try {
            // The final payload looks like {"call": {"listing": {"id": 42}}}.
            json.put("call",email);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        Map<String,String> headers = new HashMap<>();
        headers.put("Content-Type", "application/json");
        request = new HmHttpRequest(HmApplication.getProtocol(),
                resources.getString(R.string.api_subdomain),
                HmApplication.getDomain(),
                resources.getString(R.string.api_path),
                path,
                1,
                null,
                headers,
                json);

        // Relays results the same way as postEmail, including turning a not-modified reply into a
        // server-error failure.
        httpManager.executeJsonRequest(request, new HmHttpManager.Listener<HmNull>() {
            @Override
            public void onSuccess(HmNull aVoid, String eTag, int maxAgeSeconds) {
                HmLog.d(HmMessagingManager.class.getSimpleName(), "postEmail", "onSuccess");
                listener.onSuccess(aVoid, eTag, maxAgeSeconds);
            }

            @Override
            public void onNotModified() {
                listener.onFailure(errorManager.createException(HmErrorType.Server.getCode()));
            }

            @Override
            public void onFailure(HmException error) {
                HmLog.d(HmMessagingManager.class.getSimpleName(), "postEmail", "onFailure");
                listener.onFailure(error);
            }
        }, null);
    }
}

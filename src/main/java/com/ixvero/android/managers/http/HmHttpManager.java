/*
 * Turns HmHttpRequest objects or raw URLs into Volley requests, adds the client and login headers,
 * and queues each one through add with its tag, cache rule and single-try retry policy. Each
 * request gets a Reply that records the 304 flag and Cache-Control max-age on the network thread,
 * then on delivery calls the Listener's onSuccess, onNotModified or onFailure. Failures pass
 * through toException, which maps a missing response or the server's error body to an HmException.
 * pause and resume stop and restart the whole queue.
 */
package com.ixvero.android.managers.http;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.BasicNetwork;
import com.android.volley.toolbox.DiskBasedCache;
import com.ixvero.android.HmApplication;
import com.ixvero.android.R;
import com.ixvero.android.lib.HmProxyHurlStack;
import com.ixvero.android.lib.error.HmErrorManager;
import com.ixvero.android.lib.error.HmException;
import com.ixvero.android.lib.error.HmLog;
import com.ixvero.android.managers.HmBaseManager;
import com.ixvero.android.managers.error.HmErrorType;
import com.ixvero.android.managers.login.HmAccessToken;
import com.ixvero.android.managers.store.HmStoreManager;

import org.codehaus.jackson.JsonNode;
import org.codehaus.jackson.map.DeserializationConfig;
import org.codehaus.jackson.map.ObjectMapper;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Sends the app's requests through one Volley queue over HmProxyHurlStack, with a disk cache in
 * the app's cache dir, and parses the answers with the shared Jackson mapper. Listeners are called
 * on the main thread, where Volley delivers.
 */
public class HmHttpManager extends HmBaseManager {

    private static final String TAG = HmHttpManager.class.getSimpleName();
    /**
     * Written between the parts by multiPartBody and named again in the Content-Type from
     * sendMultiPart; both must use this one value.
     */
    private static final String BOUNDARY = "HmMultiPartBoundary";
    /**
     * Pulls the seconds out of a Cache-Control header, e.g. "public, max-age=300" gives 300.
     */
    private static final Pattern MAX_AGE = Pattern.compile("max-age=(\\d+)");
    // One try only, so a slow POST is never sent twice
    private static final int TIMEOUT_MS = 20000;

    private final HmApplication application;
    private final HmStoreManager storeManager;
    /**
     * Handed out by getMapper, so the setting made on it in the constructor also applies to
     * callers that parse with it.
     */
    private final ObjectMapper mapper = new ObjectMapper();
    private final RequestQueue requestQueue;
    private boolean paused;

    public HmHttpManager(HmApplication application, HmErrorManager errorManager, HmStoreManager storeManager) {
        this.application = application;
        this.storeManager = storeManager;

        // Some models have no ignoreUnknown, so extra keys from the server must not fail a parse
        mapper.configure(DeserializationConfig.Feature.FAIL_ON_UNKNOWN_PROPERTIES, false);

        // Answers are cached on disk in a "volley" folder under the cache dir; the queue starts at
        // once, so requests can be added as soon as the manager exists.
        requestQueue = new RequestQueue(new DiskBasedCache(new File(application.getCacheDir(), "volley")),
                new BasicNetwork(new HmProxyHurlStack()));
        requestQueue.start();
    }

    public ObjectMapper getMapper() {
        return mapper;
    }

    /**
     * The app-level client credential: the platform and the client's api version.
     */
    public static String getAndroidAuthHeader() {
        // Static, so it can be built without a manager; if the api version string were 2.1, this
        // gives "Android 2.1". apiHeaders sends it as Authorization.
        return "Android " + HmApplication.getInstance().getString(R.string.hm_api_version);
    }

    /**
     * GET params go in the query string, the others as a form body. A null class parses no body.
     */
    public <T> void executeRequest(HmHttpRequest request, Listener<T> listener, Class<T> clazz) {
        // The request's own headers are merged over the client headers, and its requestTag becomes
        // the Volley tag that cancelRequests matches.
        send(request.getMethod(), request.toUriString(), request.getParams(), apiHeaders(request.getHeaders()),
                request.getRequestTag(), listener, clazz);
    }

    /**
     * A raw URL, for third-party web APIs: only the given headers are sent.
     */
    public <T> void executeRequest(int method, String url, HashMap<String, String> params,
                                   HashMap<String, String> headers, Listener<T> listener, Class<T> clazz) {
        // The given headers are copied as they are, with no client or login headers, and no tag is
        // set, so only clearAllRequestQueue cancels this request.
        send(method, url, params, new HashMap<String, String>(headers), null, listener, clazz);
    }

    /**
     * Sends the request's JSONObject as an application/json body.
     */
    public <T> void executeJsonRequest(HmHttpRequest request, Listener<T> listener, Class<T> clazz) {
        HmLog.d(TAG, "executeJsonRequest", request.toUriString());
        final Map<String, String> headers = apiHeaders(request.getHeaders());
        // One Reply serves as both the success and the error listener of this request.
        final Reply<T> reply = new Reply<>(listener, request.getRequestTag());
        // With no JSONObject the request carries no body.
        String body = request.getJsonObject() == null ? null : request.getJsonObject().toString();

        add(new JacksonJsonRequest<T>(request.getMethod(), request.toUriString(), body, clazz, reply, reply) {
            @Override
            public Map<String, String> getHeaders() {
                return headers;
            }

            @Override
            protected Response<T> parseNetworkResponse(NetworkResponse response) {
                // Records the 304 flag and max-age before Volley delivers the parsed result.
                return reply.seen(response, super.parseNetworkResponse(response));
            }
        }, request.getRequestTag());
    }

    /**
     * Sends the request's file under its fileParam (and its params as fields) as multipart/form-data.
     */
    public void executeMultiPartImageRequest(HmHttpRequest request, Listener<?> listener) {
        sendMultiPart(request, listener);
    }

    /** Queues a Volley request that the app builds itself, such as an image load. */
    public void addRequest(Request<?> request) {
        // Bypasses add, so the request keeps its own tag, cache setting and retry policy.
        requestQueue.add(request);
    }

    public void cancelRequests(Object tag) {
        requestQueue.cancelAll(tag);
    }

    public void clearAllRequestQueue() {
        // A filter that accepts every request cancels all of them whatever their tag, including
        // those queued through addRequest.
        requestQueue.cancelAll(new RequestQueue.RequestFilter() {
            @Override
            public boolean apply(Request<?> request) {
                return true;
            }
        });
    }

    /**
     * Drops the cached answer of a GET, whose cache key is its URL.
     */
    public void clearCacheEntry(String uri) {
        // For a GET with params, pass the URL with the query string that send appended, since that
        // is the URL the request was queued under.
        requestQueue.getCache().remove(uri);
    }

    /**
     * Queued requests wait until resume.
     */
    public synchronized void pause() {
        // The flag makes a repeated pause do nothing; stop halts the dispatchers while queued
        // requests stay in the queue.
        if (!paused) {
            paused = true;
            requestQueue.stop();
        }
    }

    public synchronized void resume() {
        if (paused) {
            paused = false;
            // start brings up new dispatchers that pick up the requests left waiting since pause.
            requestQueue.start();
        }
    }

    /****************************************************************************************************
     * Private methods
     *****************************************************************************************************/

    private <T> void send(int method, String url, final Map<String, String> params, final Map<String, String> headers,
                          String tag, Listener<T> listener, Class<T> clazz) {
        HmLog.d(TAG, "send", HmHttpRequest.getMethodString(method) + " " + url);
        final Reply<T> reply = new Reply<>(listener, tag);
        // For GET the params go into the URL and getParams returns null, so they are not also sent
        // as a body.
        final boolean get = method == Request.Method.GET;
        if (get && params != null && !params.isEmpty()) {
            // Joins with & when the URL already has a query: "/list?page=2" plus {"q": "a b"}
            // gives "/list?page=2&q=a+b".
            url += (url.contains("?") ? "&" : "?") + encode(params);
        }

        add(new JacksonRequest<T>(method, url, clazz, reply, reply) {
            @Override
            public Map<String, String> getHeaders() {
                return headers;
            }

            @Override
            protected Map<String, String> getParams() {
                return get ? null : params;
            }

            @Override
            protected Response<T> parseNetworkResponse(NetworkResponse response) {
                return reply.seen(response, super.parseNetworkResponse(response));
            }
        }, tag);
    }

    private <T> void sendMultiPart(HmHttpRequest request, Listener<T> listener) {
        final Map<String, String> headers = apiHeaders(request.getHeaders());
        final Reply<T> reply = new Reply<>(listener, request.getRequestTag());
        final byte[] body;
        try {
            // The whole body, file included, is built in memory before queuing; a read failure
            // reaches onFailure at once on the calling thread and nothing is queued.
            body = multiPartBody(request);
        } catch (IOException e) {
            HmLog.e(TAG, "sendMultiPart", e);
            listener.onFailure(new HmException(e));
            return;
        }

        add(new JacksonRequest<T>(request.getMethod(), request.toUriString(), null, reply, reply) {
            @Override
            public Map<String, String> getHeaders() {
                return headers;
            }

            @Override
            public String getBodyContentType() {
                // Must name the same BOUNDARY that multiPartBody wrote between the parts.
                return "multipart/form-data; boundary=" + BOUNDARY;
            }

            @Override
            public byte[] getBody() {
                return body;
            }

            @Override
            protected Response<T> parseNetworkResponse(NetworkResponse response) {
                return reply.seen(response, super.parseNetworkResponse(response));
            }
        }, request.getRequestTag());
    }

    private void add(Request<?> request, String tag) {
        request.setTag(tag);
        // Only GET answers are cached; a cached POST answer must never stand in for a new POST
        request.setShouldCache(request.getMethod() == Request.Method.GET);
        // A 20-second timeout, zero retries and a backoff multiplier of 1, so each request is sent
        // once.
        request.setRetryPolicy(new DefaultRetryPolicy(TIMEOUT_MS, 0, 1f));
        requestQueue.add(request);
    }

    /**
     * The client headers, the stored login's token when there is one, then the request's own.
     */
    private Map<String, String> apiHeaders(Map<String, String> own) {
        // A new map per request, so merging one request's own headers never changes another's.
        Map<String, String> headers = new HashMap<>();
        headers.put("X-HTTP-HOMEME-CLIENT-VERSION", application.getString(R.string.hm_api_version));
        headers.put("X-HTTP-HOMEME-CLIENT-PLATFORM", "android");
        headers.put("Authorization", getAndroidAuthHeader());
        HmAccessToken login = storeManager.getLogin();
        // The token header goes out only when the store holds a login that has a token.
        if (login != null && login.getAccess_token() != null) {
            headers.put("X-HTTP-HOMEME-ACCESS-TOKEN", login.getAccess_token());
        }
        if (own != null) {
            // Added last, so a request's own value replaces a client header of the same name, such
            // as Authorization.
            headers.putAll(own);
        }
        return headers;
    }

    private static String encode(Map<String, String> params) {
        StringBuilder query = new StringBuilder();
        try {
            for (Map.Entry<String, String> p : params.entrySet()) {
                // URLEncoder form-encodes in UTF-8: a space becomes "+" and "&" becomes "%26".
                // Pairs follow the map's iteration order.
                query.append(query.length() == 0 ? "" : "&").append(URLEncoder.encode(p.getKey(), "UTF-8"))
                        .append('=').append(URLEncoder.encode(p.getValue(), "UTF-8"));
            }
        } catch (UnsupportedEncodingException e) {
            // UTF-8 is always there
        }
        return query.toString();
    }

    private static byte[] multiPartBody(HmHttpRequest request) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        if (request.getParams() != null) {
            for (Map.Entry<String, String> p : request.getParams().entrySet()) {
                // Each param becomes a text part: a boundary line, a Content-Disposition naming
                // the field, a blank line, then the value.
                out.write(("--" + BOUNDARY + "\r\nContent-Disposition: form-data; name=\"" + p.getKey()
                        + "\"\r\n\r\n" + p.getValue() + "\r\n").getBytes("UTF-8"));
            }
        }
        File file = request.getFile();
        // The type is guessed from the file name, e.g. "photo.jpg" gives image/jpeg; an unknown
        // extension falls back to application/octet-stream.
        String type = URLConnection.guessContentTypeFromName(file.getName());
        out.write(("--" + BOUNDARY + "\r\nContent-Disposition: form-data; name=\"" + request.getFileParam()
                + "\"; filename=\"" + file.getName() + "\"\r\nContent-Type: "
                + (type != null ? type : "application/octet-stream") + "\r\n\r\n").getBytes("UTF-8"));
        // The file is copied in 8 KB chunks; finally closes it even when a read fails, and the
        // IOException goes on to sendMultiPart.
        InputStream in = new FileInputStream(file);
        try {
            byte[] buffer = new byte[8192];
            for (int n; (n = in.read(buffer)) > 0; ) {
                out.write(buffer, 0, n);
            }
        } finally {
            in.close();
        }
        // The boundary followed by "--" marks the end of the last part.
        out.write(("\r\n--" + BOUNDARY + "--\r\n").getBytes("UTF-8"));
        return out.toByteArray();
    }

    /**
     * Status and {"error":{"item","message"}} body become an HmException carrying the server's
     * message; no answer at all means no connection.
     */
    private HmException toException(VolleyError error) {
        NetworkResponse response = error.networkResponse;
        // No response means no answer arrived, as on a timeout or with no network, so the code is
        // HmErrorType.Server's and both texts ask the user to check the connection.
        if (response == null) {
            String text = application.getString(R.string.hm_request_not_completed_make_sure_you_are_connected);
            return new HmException(HmErrorType.Server.getCode(), text, text);
        }
        String description = null;
        try {
            // path gives a missing node rather than null, so a body without error.message leaves
            // description null; a body that is not JSON lands in the catch.
            JsonNode message = mapper.readTree(new String(response.data, "UTF-8")).path("error").path("message");
            description = message.isTextual() ? message.getTextValue() : null;
        } catch (Exception e) {
            HmLog.d(TAG, "toException", "no error body: " + e.getMessage());
        }
        HmLog.d(TAG, "toException", "status " + response.statusCode + ": " + description);
        // The HTTP status becomes the code: 422 with {"error":{"item":"email","message":"Taken"}}
        // gives HmException(422, "Taken", "Taken"); 500 with an HTML page gives the generic
        // message and a null description, so HmDefaultErrorDelegate shows its generic text.
        return new HmException(response.statusCode,
                description != null ? description : application.getString(R.string.hm_error_completing_your_request),
                description);
    }

    /**
     * Volley's two callbacks for one request, turned into the Listener's three.
     */
    private class Reply<T> implements Response.Listener<T>, Response.ErrorListener {

        private final Listener<T> listener;
        private final String tag;
        /**
         * Volatile because seen writes these on a Volley thread and onResponse reads them on the
         * main thread.
         */
        private volatile int maxAge;
        private volatile boolean notModified;

        Reply(Listener<T> listener, String tag) {
            this.listener = listener;
            this.tag = tag;
        }

        // Runs on a Volley thread before delivery: notes the 304 and Cache-Control max-age
        Response<T> seen(NetworkResponse response, Response<T> parsed) {
            // Volley sets notModified when the server answered 304.
            notModified = response.notModified;
            String cacheControl = response.headers == null ? null : response.headers.get("Cache-Control");
            Matcher m = MAX_AGE.matcher(cacheControl == null ? "" : cacheControl);
            // With no Cache-Control header, or no max-age in it, maxAge is 0.
            maxAge = m.find() ? Integer.parseInt(m.group(1)) : 0;
            return parsed;
        }

        @Override
        public void onResponse(T value) {
            if (notModified) {
                // A 304 calls onNotModified instead of onSuccess; the value Volley delivered is
                // not passed on.
                listener.onNotModified();
            } else {
                // The request's tag and the max-age in seconds go along with the value.
                listener.onSuccess(value, tag, maxAge);
            }
        }

        @Override
        public void onErrorResponse(VolleyError error) {
            // Every Volley failure reaches the listener only as the HmException that toException
            // builds.
            listener.onFailure(toException(error));
        }
    }
}

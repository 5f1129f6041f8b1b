/*
 * Volley request that turns an HTTP response body into an instance of a given class, using the
 * ObjectMapper held by the application's HTTP manager. parseNetworkResponse picks one of four
 * paths from two flags: whether Content-Encoding is gzip, and whether this is a beta debug build,
 * whose paths decode the body to text and log it first. Every failure is logged and swallowed, so
 * the result is always a success response, carrying null when parsing failed; deliverResponse
 * passes that value on to the listener.
 */
package com.ixvero.android.managers.http;

import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.toolbox.HttpHeaderParser;
import com.ixvero.android.HmApplication;
import com.ixvero.android.lib.error.HmLog;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.StringWriter;
import java.io.UnsupportedEncodingException;
import java.util.zip.GZIPInputStream;

import org.codehaus.jackson.JsonParseException;
import org.codehaus.jackson.map.JsonMappingException;
import org.codehaus.jackson.map.ObjectMapper;

public class JacksonRequest<T> extends Request<T> {

    private static final String TAG = JacksonRequest.class.getSimpleName();


    /**
     * Receives the parsed object, which is null when mClazz is null or parsing failed.
     */
    private final Response.Listener<T> mListener;
    private final Class<T> mClazz;

    public JacksonRequest(int method, String url, Class<T> clazz, Response.Listener<T> listener, Response.ErrorListener errorListener) {
        super(method, url, errorListener);
        mListener = listener;
        mClazz = clazz;
    }

    @Override
    protected Response<T> parseNetworkResponse(NetworkResponse response) {

        HmLog.d(TAG, "parseNetworkResponse", "x1111 - Entered - thread id " + Thread.currentThread().getId());
        HmLog.d(TAG, "parseNetworkResponse", "x1111 - class " + (mClazz != null ? mClazz.toString() : "null"));

        // if we have a gzip, then we will unzip
        T retval = null;

        // No target type: deliver null at once, still with cache headers taken from the response.
        if (mClazz == null) {
            return Response.success(retval, HttpHeaderParser.parseCacheHeaders(response));
        }

        // Exact, case-sensitive match, so a value such as "GZIP" or "gzip, deflate" takes the
        // plain path.
        String encoding = response.headers.get("Content-Encoding");
        boolean zipped = encoding != null && encoding.equals("gzip");

        GZIPInputStream gis = null;

        try {
            HmLog.d(TAG, "parseNetworkResponse", "x1111 - getting object mapper ");
            // Goes through the application singleton, so it must be set up before any response is
            // parsed; a null along this chain ends in the catch-all handler below.
            ObjectMapper mapper = HmApplication.getInstance().getHttpManager().getMapper();

            if (!zipped) {

                HmLog.d(TAG, "parseNetworkResponse", "x1111 - standard deserialize ");

                if (HmApplication.isBetaDebugBuild()) {

                    // Decodes with the charset named in Content-Type, or Volley's default when
                    // none is given.
                    String jsonStr = new String(response.data,
                            HttpHeaderParser.parseCharset(response.headers));

                    HmLog.d(TAG, "parseNetworkResponse", "x1111 - response body coming ... ");

                    HmLog.d(TAG, "parseNetworkResponse", "x1111 - " + jsonStr);

                    retval = mapper.readValue(jsonStr, mClazz);
                    HmLog.d(TAG, "parseNetworkResponse", "x1111 - standard deserialize - complete ");
                } else {
                    retval = mapper.readValue(response.data, mClazz);
                    HmLog.d(TAG, "parseNetworkResponse", "x1111 - standard deserialize - complete ");
                }
            } else {

                HmLog.d(TAG, "parseNetworkResponse", "x1111 - gZip deserialize ");

                // The constructor reads the gzip header, so a body that is not really gzip throws
                // an IOException here, handled by the outer catch.
                gis = new GZIPInputStream(new ByteArrayInputStream(response.data));

                if (HmApplication.isBetaDebugBuild()) {


                    String bodyStr = "";

                    try {
                        // Unlike the plain debug path, this one always decodes as UTF-8 and
                        // ignores the Content-Type charset.
                        final String CHARSET = "UTF-8";
                        InputStreamReader reader = new InputStreamReader(gis, CHARSET);
                        StringWriter writer = new StringWriter();

                        int buffSize = 1024 * 10;
                        char[] buffer = new char[buffSize];
                        // Copies in 10240-char chunks until read stops returning a positive count.
                        for (int length = 0; (length = reader.read(buffer)) > 0; ) {
                            writer.write(buffer, 0, length);
                        }

                        bodyStr = writer.toString();


                        HmLog.d(TAG, "parseNetworkResponse", "x1111 - response body coming ... ");

                        HmLog.d(TAG, "parseNetworkResponse", "x1111 - " + bodyStr);

                        // the stream has been consumed above, so parse the text that was read
                        retval = mapper.readValue(bodyStr, mClazz);
                        HmLog.d(TAG, "parseNetworkResponse", "x1111 - gzip - betaDebug deserialize complete ");
                    } catch (UnsupportedEncodingException xcp) {

                        xcp.printStackTrace();
                    }

                } else {
                    retval = mapper.readValue(gis, mClazz);
                    HmLog.d(TAG, "parseNetworkResponse", "x1111 - gzip - deserialize complete");
                }
            }

        } catch (JsonMappingException jme) {
            HmLog.d(TAG, "parseNetworkResponse", "x1111 - exception - JsonMappingException | JsonParseException ");
            jme.printStackTrace();
        } catch (JsonParseException jpe) {
            HmLog.d(TAG, "parseNetworkResponse", "x1111 - exception - JsonMappingException | JsonParseException ");
            jpe.printStackTrace();
        } catch (IOException e) {
            HmLog.d(TAG, "parseNetworkResponse", "x1111 - exception - IOException ");
            e.printStackTrace();
        } catch (Exception e) {
            HmLog.d(TAG, "parseNetworkResponse", "x1111 - Exception " + e.getMessage());
            e.printStackTrace();
        } finally {
            HmLog.d(TAG, "parseNetworkResponse", "finally ");

            // Only the gzip path opens a stream; an error on close is ignored because the result
            // is already set.
            if (gis != null) {
                try {
                    gis.close();
                } catch (IOException e) {
                    // ignore
                }
            }
        }

        HmLog.d(TAG, "parseNetworkResponse", "x1111 - returning Response.success ");
        // Also reached after any failure, so callers get a success with null rather than an error
        // listener call.
        return Response.success(retval, HttpHeaderParser
                .parseCacheHeaders(response));
    }

    @Override
    protected void deliverResponse(T response) {
        // The listener must be non-null; it is called directly with whatever parsing produced,
        // including null.
        HmLog.d(TAG, "deliverResponse", "x1111 - Entered - thread id " + Thread.currentThread().getId());
        HmLog.d(TAG, TAG, "x1111 - class " + (response != null ? response.toString() : "null"));

        mListener.onResponse(response);
    }

}

/*
 * Volley request that sends a string body as UTF-8 JSON and turns the response into an object of a
 * given class with the app's shared Jackson ObjectMapper. Volley calls parseNetworkResponse to
 * build the result, which first unzips the body when the response declares gzip encoding. Volley
 * then passes the parsed object to deliverResponse, which hands it to the listener. Any parse or
 * I/O failure becomes a ParseError for the error listener instead, and a null class skips parsing
 * and delivers null.
 */
package com.ixvero.android.managers.http;

import com.android.volley.NetworkResponse;
import com.android.volley.ParseError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.toolbox.HttpHeaderParser;
import com.ixvero.android.HmApplication;
import com.ixvero.android.lib.error.HmLog;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.zip.GZIPInputStream;

import org.codehaus.jackson.JsonParseException;
import org.codehaus.jackson.map.JsonMappingException;
import org.codehaus.jackson.map.ObjectMapper;

public class JacksonJsonRequest<T> extends Request<T> {
    private static final String PROTOCOL_CHARSET = "utf-8";
    private static final String TAG = JacksonJsonRequest.class.getSimpleName();
    // content type for POST and PUT
    private static final String PROTOCOL_CONTENT_TYPE = String.format("application/json; charset=%s", PROTOCOL_CHARSET);

    private ObjectMapper mMapper = HmApplication.getInstance().getHttpManager().getMapper();
    private final Response.Listener<T> mListener;

    /**
     * Body text for POST and PUT requests, which getBody encodes as UTF-8.
     */
    private final String mRequestBody;
    private final Class<T> mClazz;

    public JacksonJsonRequest(int method, String url, String requestBody, Class<T> clazz,
                                Response.Listener<T> listener, Response.ErrorListener errorListener) {
        super(method, url, errorListener);
        mListener = listener;
        mRequestBody = requestBody;
        mClazz = clazz;
    }

    @Override
    protected Response<T> parseNetworkResponse(NetworkResponse response) {
        HmLog.d(TAG, "parseNetworkResponse", "x9876 - Entered - thread id " + Thread.currentThread().getId());
        HmLog.d(TAG, "parseNetworkResponse", "x9876 - class " + ((mClazz != null) ? mClazz.toString() : "null"));
        Response<T> returnResponse;

        // With no target class the response body is ignored, and a null result is delivered as a
        // success that still carries cache headers parsed from the response.
        if (mClazz == null) {
            returnResponse = Response.success(null, HttpHeaderParser.parseCacheHeaders(response));
        }
        else {

            // Gzip is chosen only when the Content-Encoding value equals exactly "gzip"; any other
            // value, or no header at all, parses the bytes as plain JSON.
            String contentEncoding = response.headers.get("Content-Encoding");
            boolean isGzip = ( contentEncoding != null && contentEncoding.equals("gzip") ? true : false);
            T jsonResponse = null;
            GZIPInputStream gZipStream = null;

            // Every failure below returns a ParseError. The catches run from the most specific to
            // the generic Exception, which also covers runtime errors thrown by the mapper.
            try {
                HmLog.d(TAG, "parseNetworkResponse", "x1111 - getting object mapper ");
                ObjectMapper mapper = HmApplication.getInstance().getHttpManager().getMapper();

                if (!isGzip) {
                    HmLog.d(TAG, "parseNetworkResponse", "x9876 - standard deserialize ");
                    jsonResponse = mapper.readValue(response.data, mClazz);
                    HmLog.d(TAG, "parseNetworkResponse", "x9876 - standard deserialize - complete ");
                } else {
                    HmLog.d(TAG, "parseNetworkResponse", "x9876 - gZip deserialize ");
                    // ungzip and deserialize
                    gZipStream = new GZIPInputStream(new ByteArrayInputStream((response.data)));

                    jsonResponse = mapper.readValue(gZipStream, mClazz);
                }
            }
            catch(JsonMappingException | JsonParseException jsonException) {
                HmLog.d(TAG, "parseNetworkResponse", "x9876 - exception - JsonMappingException | JsonParseException ");
                jsonException.printStackTrace();
                return Response.error(new ParseError(jsonException));
            }
            catch(IOException ioException) {
                HmLog.d(TAG, "parseNetworkResponse", "x9876 - exception - IOException ");
                ioException.printStackTrace();
                return Response.error(new ParseError(ioException));
            }
            catch(Exception ex) {
                HmLog.d(TAG, "parseNetworkResponse", "x9876 - Exception " + ex.getMessage());
                ex.printStackTrace();
                return Response.error(new ParseError(ex));
            }
            finally {
                HmLog.d(TAG, "parseNetworkResponse", "finally ");
                // Returning from a catch still runs this block, so the gzip stream is closed after
                // a failure as well as after a success.
                if (gZipStream != null) {
                    try {
                        gZipStream.close();
                    } catch (IOException e) {
                    }
                }
            }

            HmLog.d(TAG, "parseNetworkResponse", "x9876 - returning Response.success ");
            // The cache entry is built from the response headers so Volley can cache the parsed
            // result.
            returnResponse = Response.success(jsonResponse, HttpHeaderParser.parseCacheHeaders(response));
        }

        return returnResponse;
    }

    @Override
    protected void deliverResponse(T response) {
        HmLog.d(TAG, "deliverResponse", "x9876 - Entered - thread id " + Thread.currentThread().getId());
        HmLog.d(TAG, "JacksonRequest", "x9876 - class " + ((response != null) ? response.toString() : "null"));
        // Reached only after parseNetworkResponse returned a success; the value is null when no
        // class was given.
        mListener.onResponse(response);
    }

    @Override
    public String getBodyContentType() {
        return PROTOCOL_CONTENT_TYPE;
    }

    @Override
    public byte[] getBody() {
        byte[] body = null;
        try {
            // If encoding fails, the body stays null and null is returned; a null mRequestBody
            // throws a NullPointerException, which the generic catch handles with the same result.
            body = mRequestBody.getBytes(PROTOCOL_CHARSET);
        }
        catch(IOException ioEx) {
            HmLog.d(TAG, "getBody", "x9876 - Ioexception: " + ioEx.getMessage());
            ioEx.printStackTrace();
        }
        catch(Exception ex) {
            HmLog.d(TAG, "getBody", "x9876 - exception: " + ex.getMessage());
        }

        return body;
    }

}

/*
 * Volley request that parses a JSON array response into a List of the given element class, using
 * the app's shared ObjectMapper. The list is kept in responseList rather than returned:
 * parseNetworkResponse delivers a null success, so the listener receives null and must read
 * getResponseList from the request. Mapping and I/O failures become a ParseError.
 */
package com.ixvero.android.managers.http;

import com.android.volley.NetworkResponse;
import com.android.volley.ParseError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.toolbox.HttpHeaderParser;
import com.ixvero.android.HmApplication;
import com.ixvero.android.lib.error.HmLog;
import com.ixvero.android.managers.utils.Helper;

import java.io.IOException;
import java.util.List;

import org.codehaus.jackson.map.JsonMappingException;
import org.codehaus.jackson.map.ObjectMapper;

public class JacksonListRequest <T> extends Request<T> {
    private final Response.Listener<T> mListener;

    /**
     * Written by parseNetworkResponse before the listener is called; until then it holds null or
     * whatever the setter stored.
     */
    private List<T> responseList;

    public List<T> getResponseList() {
        return responseList;
    }

    public void setResponseList(List<T> responseList) {
        this.responseList = responseList;
    }


    private final Class<T> mClazz;

    public JacksonListRequest(int method, String url, Class<T> clazz,
                                  Response.Listener<T> listener, Response.ErrorListener errorListener) {
        super(method, url, errorListener);
        mListener = listener;
        mClazz = clazz;
    }

    @Override
    protected Response<T> parseNetworkResponse(NetworkResponse response) {

        HmLog.d("JacksonRequest", "parseNetworkResponse", "status=" + response.statusCode);
        ObjectMapper mapper = HmApplication.getInstance().getHttpManager().getMapper();
        try {
            responseList = mapper.readValue(response.data,
                    mapper.getTypeFactory().constructCollectionType(List.class, mClazz));
            return Response.success(null, HttpHeaderParser.parseCacheHeaders(response));
        } catch (JsonMappingException e) {
            return Response.error(new ParseError(e));
        } catch (IOException e) {
            // On an I/O failure the raw body is logged, decoded with the platform default charset,
            // before the error is returned; JsonMappingException is caught first and is not
            // logged.
            Helper.logException("JacksonRequest", "parseNetworkResponse", "IOException", e);
            String foo = new String(response.data);
            HmLog.d("JacksonRequest", "parseNetworkResponse", foo);
            return Response.error(new ParseError(e));
        }

    }

    @Override
    protected void deliverResponse(T response) {
        mListener.onResponse(response);
    }

}

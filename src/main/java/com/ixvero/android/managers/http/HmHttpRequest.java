package com.ixvero.android.managers.http;

import android.content.res.Resources;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.ixvero.android.HmApplication;
import com.ixvero.android.R;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONObject;

/**
 * Available methods {@link com.android.volley.Request.Method}
 * {@link com.android.volley.Request.Method} Methods are passed as an integer intValue, an converted as a string via the toMethodString method.
 */
public class HmHttpRequest {

    //the path to the api i.e. /api
    private String apiPath;

    //custom headers
    private Map<String, String> headers = null;

    //authentication required
    private boolean authenticationRequired;

    public RequestQueue requestQueue;

    private File file;

    private String fileParam;

    private String requestTag;

    //https
    private String protocol;

    //ex. webservice
    private String subDomain;

    //the domain
    private String domain;

    //ex. /test;
    private String path;

    //see {@link com.android.volley.Request.Method}
    private int method;

    /**
     * Only set by the last constructor or setJsonObject; null otherwise.
     */
    private JSONObject jsonObject;

    //post or put params
    private Map<String, String> params;

    /**
     * Create an HmHttpRequest from a Uri
     * @param protocol
     * @param subDomain
     * @param domain
     * @param apiPath
     * @param path
     * @param method {@link com.android.volley.Request.Method}
     * @param params
     */
    public HmHttpRequest(String protocol, String subDomain, String domain, String apiPath, String path, int method, Map<String, String> params) {
        // Headers, file, fileParam, requestTag and jsonObject stay null here, and no constructor
        // sets authenticationRequired, so it starts false.
        this.protocol = protocol;
        this.subDomain = subDomain;
        this.domain = domain;
        this.apiPath = apiPath;
        this.path = path;
        this.method = method;
        this.params = params;
    }

    /**
     * Create an HmHttpRequest from a Uri
     * @param protocol https://
     * @param subDomain ex. webservice
     * @param domain the domain
     * @param apiPath /api
     * @param path ex. /test
     * @param method {@link com.android.volley.Request.Method}
     * @param params the get or post params
     * @param requestTag the request tag
     */
    public HmHttpRequest(String protocol, String subDomain, String domain, String apiPath, String path, int method, Map<String, String> params, String requestTag) {
        // Same as the basic constructor plus a request tag; headers remain null.
        this.protocol = protocol;
        this.subDomain = subDomain;
        this.domain = domain;
        this.apiPath = apiPath;
        this.path = path;
        this.method = method;
        this.params = params;
        this.requestTag = requestTag;
    }

    /**
     * Create an HmHttpRequest from a Uri
     * @param protocol "https://"  (with the :// included
     * @param subDomain "webservice." (without the trailing period included
     * @param domain the domain
     * @param apiPath "/api"
     * @param path ex. "/test"
     * @param method {@link com.android.volley.Request.Method}
     * @param params the get or post params
     * @param headers custom headers if desired
     */
    public HmHttpRequest(String protocol, String subDomain, String domain, String apiPath, String path, int method, Map<String, String> params, Map<String, String> headers) {
        // The given headers map is kept as is, not copied, so later changes to it show through.
        this.protocol = protocol;
        this.subDomain = subDomain;
        this.domain = domain;
        this.apiPath = apiPath;
        this.path = path;
        this.method = method;
        this.params = params;
        this.headers = headers;
    }

    /**
     * Create an HmHttpRequest from a Uri
     * @param protocol "https://"  (with the :// included
     * @param subDomain "webservice." (without the trailing period included
     * @param domain the domain
     * @param apiPath "/api"
     * @param path ex. "/test"
     * @param method {@link com.android.volley.Request.Method}
     * @param params the get or post params
     * @param headers custom headers if desired
     * @param file the file for upload
     * @param fileParam
     */
    public HmHttpRequest(String protocol, String subDomain, String domain, String apiPath, String path,
                         int method, Map<String, String> params, Map<String, String> headers,
                         File file, String fileParam) {
        // Only constructor that sets file and fileParam; requestTag stays null.
        this.protocol = protocol;
        this.subDomain = subDomain;
        this.domain = domain;
        this.apiPath = apiPath;
        this.path = path;
        this.method = method;
        this.params = params;
        this.headers = headers;
        this.file = file;
        this.fileParam = fileParam;
    }

    /**
     * Create an HmHttpRequest from a Uri
     * @param protocol "https://"  (with the :// included
     * @param subDomain "webservice." (without the trailing period included
     * @param domain the domain
     * @param apiPath "/api"
     * @param path ex. "/test"
     * @param method {@link com.android.volley.Request.Method}
     * @param params the get or post params
     * @param headers custom headers if desired
     * @param requestTag the request tag
     */
    public HmHttpRequest(String protocol, String subDomain, String domain, String apiPath, String path, int method, Map<String, String> params, Map<String, String> headers, String requestTag) {
        this.protocol = protocol;
        this.subDomain = subDomain;
        this.domain = domain;
        this.apiPath = apiPath;
        this.path = path;
        this.method = method;
        this.params = params;
        this.headers = headers;
        this.requestTag = requestTag;
    }

    /**
     * Create an HmHttpRequest from a Uri
     * @param protocol "https://"  (with the :// included
     * @param subDomain "webservice." (without the trailing period included
     * @param domain the domain
     * @param apiPath "/api"
     * @param path ex. "/test"
     * @param method {@link com.android.volley.Request.Method}
     * @param params the get or post params
     * @param headers custom headers if desired
     * @param jsonObject
     */
    public HmHttpRequest(String protocol, String subDomain, String domain, String apiPath, String path, int method, Map<String, String> params, Map<String, String> headers, JSONObject jsonObject) {
        // jsonObject is kept alongside params; nothing here decides which of the two forms the
        // body.
        this.protocol = protocol;
        this.subDomain = subDomain;
        this.domain = domain;
        this.apiPath = apiPath;
        this.path = path;
        this.method = method;
        this.params = params;
        this.headers = headers;
        this.jsonObject = jsonObject;
    }

    public String getProtocol() {
        return protocol;
    }

    public void setProtocol(String protocol) {
        this.protocol = protocol;
    }

    public String getSubDomain() {
        return subDomain;
    }

    public void setSubDomain(String subDomain) {
        this.subDomain = subDomain;
    }

    public String getDomain() {
        return domain;
    }

    public void setDomain(String domain) {
        this.domain = domain;
    }

    public String getApiPath() {
        return apiPath;
    }

    public void setApiPath(String apiPath) {
        this.apiPath = apiPath;
    }

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }

    /**
     * For volley
     * @return @link com.android.volley.Request.Method
     */
    public int getMethod() {
        return method;
    }

    /**
     * For okhttp client
     * @return
     */
    public String toMethodString(){
        return getMethodString(method);
    }

    /**
     * Only GET, POST, PUT and DELETE are mapped; any other Volley constant, such as PATCH or HEAD,
     * yields "OTHER", which is not an HTTP method name.
     */
    public static String getMethodString(int method){
        return (method == Request.Method.GET ? "GET" :
                method == Request.Method.POST ? "POST" :
                method == Request.Method.PUT ? "PUT" :
                method == Request.Method.DELETE ? "DELETE" : "OTHER");
    }

    /**
     * @link com.android.volley.Request.Method}
     * @param method
     */
    public void setMethod(int method) {
        this.method = method;
    }

    public File getFile() {
        return file;
    }

    public void setFile(File file) {
        this.file = file;
    }

    public String getFileParam() {
        return fileParam;
    }

    public void setFileParam(String fileParam) {
        this.fileParam = fileParam;
    }

    public Map<String, String> getParams() {
        return params;
    }

    public void setParams(Map<String, String> params) {
        this.params = params;
    }

    public Map<String, String> getHeaders() {
        return headers;
    }

    public void setHeaders(Map<String, String> headers) {
        this.headers = headers;
    }

    public boolean isAuthenticationRequired() {
        return authenticationRequired;
    }

    public void setAuthenticationRequired(boolean authenticationRequired) {
        this.authenticationRequired = authenticationRequired;
    }

    public String getRequestTag() {
        return requestTag;
    }

    public void setRequestTag(String requestTag) {
        this.requestTag = requestTag;
    }

    public JSONObject getJsonObject() {
        return jsonObject;
    }

    public void setJsonObject(JSONObject jsonObject) {
        this.jsonObject = jsonObject;
    }

    @Override
    public String toString() {
        // Leaves out apiPath, headers, file, tag and jsonObject, so two requests can print alike
        // yet differ.
        return "HmHttpRequest{" +
                "protocol='" + protocol + '\'' +
                ", subDomain='" + subDomain + '\'' +
                ", domain='" + domain + '\'' +
                ", path='" + path + '\'' +
                ", method=" + method +
                ", params=" + params +
                '}';
    }

    public String toUriString(){
        return protocol +
                (subDomain != null ? subDomain + "." : "") +
                domain +
                (apiPath != null ? apiPath : "") +
                path;
    }

    /**
     * Rewrites params in place through the map entries, so the caller's map changes too, and a
     * second call encodes again ("a b" becomes "a+b", then "a%2Bb"). params and every value must
     * be non-null.
     */
    public void encodeParameters() {
        Iterator<?> paramsIt = params.entrySet().iterator();
        while (paramsIt.hasNext()) {
            Map.Entry pair = (Map.Entry)paramsIt.next();
            try {
                pair.setValue(URLEncoder.encode(pair.getValue().toString(), "utf-8"));
            } catch (UnsupportedEncodingException e) {
                // UTF-8 is always supported on Java, so this branch is not expected to run.
                e.printStackTrace();
            }
        }
    }

    /**
     * Same layout as toUriString but built from the app-wide protocol and domain plus resource
     * strings, with no request path; the subdomain is always present.
     */
    public static String getBaseUri(){
        Resources res = HmApplication.getInstance().getResources();
        return HmApplication.getProtocol()
                + res.getString(R.string.api_subdomain) + "."
                + HmApplication.getDomain()
                + res.getString(R.string.api_path);
    }
}

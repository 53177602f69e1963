/*
 * Builds absolute service URLs and sends the app's HTTP requests, with a fixed set of common
 * parameters and headers on every call. Subclasses call the get and post overloads, which all fall
 * through to one five-argument form. That form merges the common parameters with the caller's,
 * builds the request through OKHttpUtil with a User-Agent header and an optional Authorization
 * header, and runs it. A response handler then converts the response into the caller's type. The
 * request method takes a separate path through HttpUtil and returns only the raw status and body,
 * wrapped in TestResponse.
 */
package com.pelverix.http;

import com.core.sdk.core.LogUtil;
import com.core.sdk.utils.HttpUtil;
import com.pelverix.http.resp.DefaultHandler;
import com.pelverix.http.resp.HttpResponseHandler;
import com.pelverix.service.SettingService;
import com.pelverix.task.ConfigInfoLoadTask;
import com.pelverix.util.StringUtil;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.Response;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Random;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

public abstract class HttpService {


    public static final String userAgentHeader = "User-Agent";

    private final static String authorizationHeader = "Authorization";

    public static final String baseUrl = "https://www.bookhub.example/GoodBooks";

    private static final boolean enableDebug = false;

    public static final String clientVersion = "5.1";

    public static final String appUserAgent = "books by BookHub";

    private static final String serviceUrl = baseUrl + "/iOSServices";

    private static final String testServiceUrl = "http://test.bookhub.example/GoodBooks/iOSServices";

    /**
     * serviceUrl is built only from constant strings, so it is a compile-time constant and is
     * already set when this static initializer runs.
     */
    private static final String defaultServiceUrl = getDefaultServiceUrl();

    private static final String getDefaultServiceUrl() {
        return serviceUrl;
    }

    /**
     * Turns a service name into a full ".aspx" service URL unless it is already an http(s) URL.
     */
    public static String resolveUrl(String serviceApi) {
        String lowerApi = StringUtil.toLowerCase(serviceApi);
        if (!lowerApi.startsWith("http:") && !lowerApi.startsWith("https:")) {
            // The slash test runs on the untrimmed value, and trim is applied only when joining.
            // "ValidateUser" and "/ValidateUser" both become serviceUrl + "/ValidateUser.aspx".
            if (serviceApi.startsWith("/")) {
                serviceApi = defaultServiceUrl + serviceApi.trim() + ".aspx";
            } else {
                serviceApi = defaultServiceUrl + "/" + serviceApi.trim() + ".aspx";
            }
        }
        return serviceApi;
    }

    /**
     * Prefixes a relative path with a randomly chosen configured host, "d" if none is configured.
     */
    public static String resolveRandomHostUrl(String path) {
        String lowerPath = StringUtil.toLowerCase(path);
        if (!lowerPath.startsWith("http:") && !lowerPath.startsWith("https:")) {
            // The host list is read again on every call, so hosts loaded later by
            // ConfigInfoLoadTask take effect without a restart.
            List<String> hosts = ConfigInfoLoadTask.getHosts();
            String host = "d";
            if (hosts != null && hosts.size() > 0) {
                // A new Random is made on each call, and nextInt(size) picks an index from 0 to
                // size-1. With hosts ["a","b"], the URL goes to either host "a" or host "b".
                host = hosts.get(new Random().nextInt(hosts.size()));
            }
            // The chosen label becomes a subdomain, and the URL always uses plain http with the
            // "/GoodBooks" path prefix.
            host = String.format("http://%s.bookhub.example/GoodBooks", host);
            if (path.startsWith("/")) {
                path = host + path.trim();
            } else {
                path = host + "/" + path.trim();
            }
        }
        return path;
    }

    public static String resolveHostUrl(String url, String host, String domain) {
        String lowerUrl = StringUtil.toLowerCase(url);
        if (!lowerUrl.startsWith("http:") && !lowerUrl.startsWith("https:")) {
            StringBuffer hostUrl = new StringBuffer("http://" + host + "." + domain);
            hostUrl.append("/GoodBooks");
            if (url.startsWith("/")) {
                url = hostUrl.toString() + url.trim();
            } else {
                url = hostUrl.toString() + "/" + url.trim();
            }
        }
        return url;
    }

    /**
     * Holds the simple name of the concrete subclass, for example "UserService", so log lines show
     * which service made the call.
     */
    protected final String tag = getClass().getSimpleName();

    protected <T> T get(String url, Type resultType) throws Exception {
        return this.get(url, null, resultType, null);
    }

    protected <T> T get(String url, Map<String, String> params, Type resultType)
            throws Exception {
        return this.get(url, params, resultType, null);
    }

    protected <T> T get(String url, Map<String, String> params,
                        Type resultType, String userId) throws Exception {
        return this.get(url, params, resultType, userId, null);
    }

    protected <T> T get(String url,
                        Map<String, String> params, Type resultType, String userId,
                        HttpResponseHandler handler) throws Exception {
        // The common parameters go in first and the caller's map is added after them, so a caller
        // key with the same name replaces the common value.
        Map<String, String> postParams = getCommonParams();
        if (params != null && params.size() > 0) {
            postParams.putAll(params);
        }
        // The headers come from buildHeaders, so the Authorization header is sent only when userId
        // is not blank.
        Request request = OKHttpUtil.buildRequest(url, HttpUtil.Method.GET, postParams,buildHeaders(userId));
        LogUtil.d(tag, "get,url=" + request.urlString());
        // The second argument to execute is always null here.
        Response okResp = (Response) OKHttpUtil.execute(request, null);
        if(handler==null){
            // When no handler is given, the shared DefaultHandler decides how the response maps to
            // resultType.
            handler= DefaultHandler.getInstance();
        }
        // The cast to T is unchecked and erased, so a type mismatch surfaces as a
        // ClassCastException at the caller's assignment, not here.
        return (T) handler.handle(okResp, resultType);
    }

    private final Map<String, String> buildHeaders(String userId) {
        Map<String, String> headers = new HashMap<>();
        headers.put(userAgentHeader, appUserAgent);
        // A null, empty or whitespace-only userId leaves the request anonymous. Any other value is
        // sent unchanged as the Authorization header.
        if (userId != null && userId.trim().length() > 0) {
            headers.put(authorizationHeader, userId);
        }
        return headers;
    }

    protected <T> T post(String url, Map<String, String> params,
                         Type resultType) throws Exception {
        return this.post(url, params, resultType, null);
    }

    protected <T> T post(String url, Map<String, String> params,
                         Type resultType, String userId) throws Exception {
        return this.post(url, params, resultType, userId, null);
    }

    protected <T> T post(String url, Map<String, String> params,
                         Type resultType, String userId, HttpResponseHandler handler) throws Exception {
        // The merge order matches get: common parameters first, then the caller's values override
        // them.
        Map<String, String> postParams = getCommonParams();
        if (params != null && params.size() > 0) {
            postParams.putAll(params);
        }
        // Only the bare URL is logged, because the parameters travel in the request body.
        LogUtil.d(tag, "post,url=" + url);
        Request request = OKHttpUtil.buildRequest(url, HttpUtil.Method.POST, postParams, buildHeaders(userId));

        Response okResp = (Response) OKHttpUtil.execute(request, null);
        if(handler==null){
            handler= DefaultHandler.getInstance();
        }
        return (T) handler.handle(okResp, resultType);

    }

    public static final Map<String, String> getCommonParams() {
        // A new map is built on every call, so callers may add to it or change it freely. The
        // device id and version are read from SettingService each time.
        Map<String, String> map = new HashMap<String, String>();
        map.put("appID", "YOUR_APP_ID");
        map.put("passID", "YOUR_PASS_ID");
        map.put("deviceID", SettingService.getDeviceId());
        map.put("deviceType", "Android");
        map.put("ver", SettingService.getVersion());
        map.put("appPackageName", "com.example.bookhub");
        map.put("clientVersion", clientVersion);
        return map;
    }

    public static final List<NameValuePair> getCommonParamPairs() {
        List<NameValuePair> pairs = new ArrayList<NameValuePair>();
        Map<String, String> map = getCommonParams();
        // The order of the pairs follows HashMap iteration, so it is not fixed.
        Iterator<String> itr = map.keySet().iterator();
        while (itr.hasNext()) {
            String key = itr.next();
            String value = map.get(key);
            pairs.add(new BasicNameValuePair(key, value));
        }
        return pairs;
    }


    /**
     * Raw result of a request: HTTP status code and response body.
     */
    public static class TestResponse {
        private int statusCode;
        private String body;

        public int getStatusCode() {
            return statusCode;
        }

        public void setStatusCode(int statusCode) {
            this.statusCode = statusCode;
        }

        public String getBody() {
            return body;
        }

        public void setBody(String body) {
            this.body = body;
        }

        public TestResponse(int statusCode, String body) {
            this.statusCode = statusCode;
            this.body = body;
        }

        public TestResponse() {
        }
    }

    /**
     * Sends a request and returns the status code and body without mapping them to a bean.
     */
    protected HttpService.TestResponse request(String url, HttpUtil.Method method,
                                               Map<String, String> params, String userId) throws Exception {
        Map<String, String> postParams = getCommonParams();
        if (params != null && params.size() > 0) {
            postParams.putAll(params);
        }
        LogUtil.d(tag, method.name() + ",url=" + url);
        Map<String, String> headers = buildHeaders(userId);
        // This path uses HttpUtil rather than OKHttpUtil and sends the parameters as text. No
        // response handler is used.
        HttpResponse resp = HttpUtil.execute(HttpUtil.buildRequest(
                url,
                method,
                postParams,
                HttpUtil.ParamSendType.text, headers));
        // The status is read before the body and is never checked, so error statuses come back to
        // the caller inside TestResponse.
        int statusCode = resp.getStatusLine().getStatusCode();
        String body = null;
        try {
            body = HttpUtil.getStringFromInputStream(resp.getEntity()
                    .getContent());
        } catch (Exception ex) {
            ex.printStackTrace();
            throw ex;
        }
        return new HttpService.TestResponse(statusCode, body);
    }
}

/*
 * Holds one OkHttpClient for the whole process, plus two static helpers around it. buildRequest
 * turns a URL, a GET or POST choice, parameters and headers into an okhttp Request, and execute
 * runs such a request synchronously on that client. Every call made through the client first
 * passes the interceptor, which may swap the request's URL before anything goes out. The client is
 * static and built once when the class loads, so its timeouts and interceptor apply to every
 * request built anywhere and cannot differ per call.
 */
package com.pelverix.http;

import com.core.sdk.utils.HttpUtil;
import com.squareup.okhttp.Callback;
import com.squareup.okhttp.FormEncodingBuilder;
import com.squareup.okhttp.HttpUrl;
import com.squareup.okhttp.Interceptor;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.Response;

import java.io.IOException;
import java.util.Map;
import java.util.concurrent.TimeUnit;

/**
 * The app's single okhttp client. Every request first passes an interceptor that sends URLs of the
 * app's hosts to the server named by the "pelverix.server" system property ({@link HttpUtil#rewriteUrl}).
 */
public final class OKHttpUtil {

    /**
     * Built on first use of the class and shared by every call, so every request gets the same
     * timeouts and interceptor.
     */
    private static final OkHttpClient client = createClient();

    private OKHttpUtil() {
    }

    private static OkHttpClient createClient() {
        OkHttpClient c = new OkHttpClient();
        // A server has 30 seconds to accept the connection, then 60 seconds for each read or
        // write, before the call fails with an IOException.
        c.setConnectTimeout(30, TimeUnit.SECONDS);
        c.setReadTimeout(60, TimeUnit.SECONDS);
        c.setWriteTimeout(60, TimeUnit.SECONDS);
        // Added to interceptors() rather than networkInterceptors(), so it runs once per call,
        // before okhttp opens a connection.
        c.interceptors().add(new Interceptor() {
            @Override
            public Response intercept(Chain chain) throws IOException {
                Request request = chain.request();
                String url = request.urlString();
                String target = HttpUtil.rewriteUrl(url);
                // The request is rebuilt only when the URL actually changed; an unchanged URL
                // passes on the original request object.
                if (!target.equals(url)) {
                    request = request.newBuilder().url(target).build();
                }
                return chain.proceed(request);
            }
        });
        return c;
    }

    /**
     * Builds a request: GET adds the parameters to the URL's query, POST sends them as a form body.
     * Each header is set on the request.
     */
    public static Request buildRequest(String url, HttpUtil.Method method, Map<String, String> params,
                                       Map<String, String> headers) {
        Request.Builder builder = new Request.Builder();
        // Any method other than POST, including null, takes the GET branch.
        if (method == HttpUtil.Method.POST) {
            FormEncodingBuilder form = new FormEncodingBuilder();
            if (params != null) {
                for (Map.Entry<String, String> e : params.entrySet()) {
                    // a value not known (e.g. the user of a guest) is left out, as a GET leaves it empty
                    if (e.getValue() != null) {
                        form.add(e.getKey(), e.getValue());
                    }
                }
            }
            builder.url(url).post(form.build());
        } else {
            // HttpUrl.parse returns null for text that is not an http or https URL. That null
            // becomes an IllegalArgumentException here rather than a failure later, at call time.
            HttpUrl httpUrl = HttpUrl.parse(url);
            if (httpUrl == null) {
                throw new IllegalArgumentException("invalid url:" + url);
            }
            HttpUrl.Builder urlBuilder = httpUrl.newBuilder();
            if (params != null) {
                for (Map.Entry<String, String> e : params.entrySet()) {
                    urlBuilder.addQueryParameter(e.getKey(), e.getValue());
                }
            }
            builder.url(urlBuilder.build()).get();
        }
        if (headers != null) {
            for (Map.Entry<String, String> e : headers.entrySet()) {
                // header() replaces an earlier value of the same name rather than adding a second
                // one.
                builder.header(e.getKey(), e.getValue());
            }
        }
        return builder.build();
    }

    /**
     * Runs the request on this thread and returns the okhttp {@link Response} (the caller reads and
     * closes its body). Every caller passes a null callback.
     */
    public static Object execute(Request request, Callback callback) throws IOException {
        // Blocks this thread until the response headers arrive, so it belongs off Android's main
        // thread. Network errors and timeouts surface as IOException, but a non-2xx status is
        // returned normally and is left for the handler to check.
        return client.newCall(request).execute();
    }
}

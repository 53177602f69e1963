/* Small replacement of the in-house SDK (com.core.sdk), written from the app's calls. */
package com.core.sdk.utils;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.client.utils.URIBuilder;
import org.apache.http.config.Registry;
import org.apache.http.config.RegistryBuilder;
import org.apache.http.conn.socket.ConnectionSocketFactory;
import org.apache.http.conn.socket.PlainConnectionSocketFactory;
import org.apache.http.impl.client.HttpClientBuilder;
import org.apache.http.impl.conn.PoolingHttpClientConnectionManager;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;

import java.io.ByteArrayOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Type;
import java.net.URI;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * HTTP over Apache HttpClient 4.5: builds GET/POST requests from parameter maps, runs them and maps
 * the reply to a String, a Bitmap or a Gson bean.
 * <p>
 * It also holds the one server setting of the app: when the system property {@value #SERVER_PROPERTY}
 * is set (e.g. {@code http://127.0.0.1:8080}), every request to the app's own hosts
 * ({@code bookhub.example}, {@code *.bookhub.example}, {@code *.pagehall.example}) goes to that base
 * instead, keeping path and query (see {@link #rewriteUrl(String)}). Unset, URLs are left alone.
 */
public final class HttpUtil {

	/** System property naming the server that replaces the app's hosts, e.g. "http://127.0.0.1:8080". */
	public static final String SERVER_PROPERTY = "pelverix.server";

	/** HTTP method of a built request. */
	public enum Method {
		GET, POST
	}

	/** How the parameters travel: {@code text} is a URL-encoded query (GET) or form body (POST), UTF-8. */
	public enum ParamSendType {
		text
	}

	private static final int TIMEOUT_MS = 60000;

	private static HttpClient client;

	private HttpUtil() {
	}

	/**
	 * Points a URL of the app's hosts at the server named by {@value #SERVER_PROPERTY}. For
	 * {@code https://www.bookhub.example/GoodBooks/x.aspx?a=1} and the setting
	 * {@code http://127.0.0.1:8080} it gives {@code http://127.0.0.1:8080/GoodBooks/x.aspx?a=1}. Other
	 * hosts, and every URL while the setting is unset, come back unchanged.
	 */
	public static String rewriteUrl(String url) {
		String base = System.getProperty(SERVER_PROPERTY);
		if (url == null || base == null || base.trim().length() == 0) {
			return url;
		}
		int schemeEnd = url.indexOf("://");
		if (schemeEnd <= 0) {
			return url;
		}
		String scheme = url.substring(0, schemeEnd).toLowerCase(Locale.US);
		if (!scheme.equals("http") && !scheme.equals("https")) {
			return url;
		}
		int authStart = schemeEnd + 3;
		int authEnd = authStart;
		while (authEnd < url.length() && "/?#".indexOf(url.charAt(authEnd)) < 0) {
			authEnd++;
		}
		String host = url.substring(authStart, authEnd);
		host = host.substring(host.lastIndexOf('@') + 1);
		int colon = host.indexOf(':');
		if (colon >= 0) {
			host = host.substring(0, colon);
		}
		host = host.toLowerCase(Locale.US);
		if (host.endsWith(".")) {
			host = host.substring(0, host.length() - 1);
		}
		if (!isAppHost(host)) {
			return url;
		}
		String rest = url.substring(authEnd);
		if (!rest.startsWith("/")) {
			rest = "/" + rest;
		}
		base = base.trim();
		while (base.endsWith("/")) {
			base = base.substring(0, base.length() - 1);
		}
		return base + rest;
	}

	private static boolean isAppHost(String host) {
		return host.equals("bookhub.example") || host.endsWith(".bookhub.example")
				|| host.endsWith(".pagehall.example");
	}

	/**
	 * Builds a request: GET puts the parameters in the query, POST sends them as a UTF-8 form. Each
	 * header is set on the request.
	 */
	public static HttpRequestBase buildRequest(String url, Method method, Map<String, String> params,
			ParamSendType sendType, Map<String, String> headers) throws Exception {
		HttpRequestBase request;
		if (method == Method.POST) {
			HttpPost post = new HttpPost(url);
			List<NameValuePair> pairs = new ArrayList<NameValuePair>();
			if (params != null) {
				for (Map.Entry<String, String> e : params.entrySet()) {
					pairs.add(new BasicNameValuePair(e.getKey(), e.getValue()));
				}
			}
			post.setEntity(new UrlEncodedFormEntity(pairs, "UTF-8"));
			request = post;
		} else {
			URIBuilder builder = new URIBuilder(url);
			if (params != null) {
				for (Map.Entry<String, String> e : params.entrySet()) {
					builder.addParameter(e.getKey(), e.getValue());
				}
			}
			request = new HttpGet(builder.build());
		}
		if (headers != null) {
			for (Map.Entry<String, String> e : headers.entrySet()) {
				request.setHeader(e.getKey(), e.getValue());
			}
		}
		return request;
	}

	/**
	 * Runs the request (sent to the configured server when its host is one of the app's) and returns
	 * the raw response. The caller reads or closes the entity.
	 */
	public static HttpResponse execute(HttpUriRequest request) throws IOException {
		if (request instanceof HttpRequestBase) {
			HttpRequestBase base = (HttpRequestBase) request;
			String url = base.getURI().toString();
			String target = rewriteUrl(url);
			if (!target.equals(url)) {
				base.setURI(URI.create(target));
			}
		}
		return getClient().execute(request);
	}

	/**
	 * Runs the request and maps a 2xx reply to the asked type: {@code String.class} gives the body
	 * text, {@code Bitmap.class} the decoded picture, any other type the body parsed by Gson. Any
	 * other status throws an IOException naming it.
	 */
	public static Object execute(HttpUriRequest request, Type type) throws Exception {
		HttpResponse resp = execute(request);
		HttpEntity entity = resp.getEntity();
		try {
			int code = resp.getStatusLine().getStatusCode();
			if (code < 200 || code >= 300) {
				throw new IOException("请求失败,responseCode=" + code + ",url=" + request.getURI());
			}
			if (type == Bitmap.class) {
				return entity == null ? null : BitmapFactory.decodeStream(entity.getContent());
			}
			String body = entity == null ? null : EntityUtils.toString(entity, "UTF-8");
			if (type == String.class || type == null) {
				return body;
			}
			return GsonUtil.getGson().fromJson(body, type);
		} finally {
			EntityUtils.consumeQuietly(entity);
		}
	}

	/** Reads the whole stream as UTF-8 text and closes it. */
	public static String getStringFromInputStream(InputStream in) throws IOException {
		try {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buf = new byte[4096];
			int n;
			while ((n = in.read(buf)) != -1) {
				out.write(buf, 0, n);
			}
			return out.toString("UTF-8");
		} finally {
			in.close();
		}
	}

	/** Closes the stream if there is one; errors are ignored. */
	public static void closeFileOutPutStream(FileOutputStream out) {
		if (out != null) {
			try {
				out.close();
			} catch (IOException e) {
				// nothing to do
			}
		}
	}

	/**
	 * The shared client, plain http only. Its connection manager is built here so that HttpClient's
	 * SSL classes (which the Android runtime replaces with older versions) are not needed; the
	 * setting sends the app's hosts to a plain-http server.
	 */
	private static synchronized HttpClient getClient() {
		if (client == null) {
			Registry<ConnectionSocketFactory> registry = RegistryBuilder.<ConnectionSocketFactory>create()
					.register("http", PlainConnectionSocketFactory.getSocketFactory())
					.build();
			PoolingHttpClientConnectionManager cm = new PoolingHttpClientConnectionManager(registry);
			cm.setMaxTotal(20);
			cm.setDefaultMaxPerRoute(10);
			RequestConfig config = RequestConfig.custom()
					.setConnectTimeout(TIMEOUT_MS)
					.setSocketTimeout(TIMEOUT_MS)
					.setConnectionRequestTimeout(TIMEOUT_MS)
					.build();
			client = HttpClientBuilder.create()
					.setConnectionManager(cm)
					.setDefaultRequestConfig(config)
					.build();
		}
		return client;
	}
}

/*
 * Checks the HTTP layer directly, without screens. fetch runs a real GET against the shared server
 * with the common parameters and hands the OkHttp response to DefaultHandler. reply builds a
 * response by hand, for status codes and bodies the server does not send. The URL helpers are
 * checked as pure functions of their arguments and of the hosts the app has loaded.
 */
package com.pelverix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.graphics.Bitmap;

import com.core.sdk.utils.HttpUtil;
import com.google.gson.reflect.TypeToken;
import com.pelverix.http.HttpService;
import com.pelverix.http.OKHttpUtil;
import com.pelverix.http.resp.DefaultHandler;
import com.pelverix.model.Result;
import com.squareup.okhttp.MediaType;
import com.squareup.okhttp.Protocol;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.Response;
import com.squareup.okhttp.ResponseBody;

import org.apache.http.NameValuePair;
import org.junit.Test;

import java.io.IOException;
import java.lang.reflect.Type;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Rules of the HTTP layer that the screens rest on: DefaultHandler's parsing and errors, HttpService's
 * URL helpers and common parameters.
 */
public class HttpRulesTest extends AppTestBase {

    /**
     * The anonymous TypeToken subclass keeps the generic type Result<List<String>> at runtime,
     * which a plain class literal would lose.
     */
    private static final Type HOSTS = new TypeToken<Result<List<String>>>() {}.getType();

    private static Object fetch(String url, Type type) throws Exception {
        Request request = OKHttpUtil.buildRequest(url, HttpUtil.Method.GET, HttpService.getCommonParams(), null);
        // execute's result is cast back to the OkHttp Response that DefaultHandler reads, with the
        // asked type deciding what the body becomes.
        return DefaultHandler.getInstance().handle((Response) OKHttpUtil.execute(request, null), type);
    }

    private static Response reply(int code, String body) {
        // OkHttp's Response.Builder needs a request, protocol and code before build(), so a fixed
        // URL and HTTP/1.1 are given although nothing is sent.
        return new Response.Builder().request(new Request.Builder().url("http://127.0.0.1/x").build())
                .protocol(Protocol.HTTP_1_1).code(code).message("m")
                .body(ResponseBody.create(MediaType.parse("application/json"), body)).build();
    }

    @Test
    public void defaultHandlerTurnsRepliesIntoTheAskedType() throws Exception {
        String services = server.getBaseUrl() + "/GoodBooks/iOSServices/GetHosts.aspx";
        // With String.class the raw body comes back, so text is the JSON itself; the same URL
        // parsed with HOSTS yields status "0" and the single host "d".
        String text = (String) fetch(services, String.class);
        assertTrue(text, text.startsWith("{") && text.contains("\"d\""));
        Result<List<String>> hosts = (Result<List<String>>) fetch(services, HOSTS);
        assertEquals("0", hosts.getStatus());
        assertEquals(Arrays.asList("d"), hosts.getReturnJSON());
        // Asking for Bitmap.class decodes the image bytes, here the 60 by 80 cover the server
        // serves.
        Bitmap cover = (Bitmap) fetch(server.getBaseUrl() + "/GoodBooks/covers/1001.png", Bitmap.class);
        assertEquals(60, cover.getWidth());
        assertEquals(80, cover.getHeight());
        // An empty 200 body yields null rather than an exception.
        assertNull(DefaultHandler.getInstance().handle(reply(200, ""), HOSTS));
    }

    @Test
    public void defaultHandlerRefusesRepliesThatAreNot2xx() throws Exception {
        try {
            // The body is valid JSON, so the IOException shows the status code is checked before
            // any parsing; its message carries responseCode=500.
            DefaultHandler.getInstance().handle(reply(500, "{\"status\":\"0\",\"returnJSON\":[\"d\"]}"), HOSTS);
            fail("a 500 reply parsed");
        } catch (IOException expected) {
            assertTrue(expected.getMessage(), expected.getMessage().contains("responseCode=500"));
        }
        try {
            // A 404 from the real server takes the same path, even when only the raw text is asked
            // for.
            fetch(server.getBaseUrl() + "/GoodBooks/books/lost.pdf", String.class);
            fail("no error for a missing file");
        } catch (IOException expected) {
            assertTrue(expected.getMessage(), expected.getMessage().contains("responseCode=404"));
        }
    }

    @Test
    public void urlHelpersPutPathsOnTheAppHosts() {
        String service = "https://www.bookhub.example/GoodBooks/iOSServices/GetCover2.aspx";
        // A bare name and a name with a leading slash give the same service URL; an absolute URL
        // comes back unchanged, even with an upper-case scheme.
        assertEquals(service, HttpService.resolveUrl("GetCover2"));
        assertEquals(service, HttpService.resolveUrl("/GetCover2"));
        assertEquals("HTTP://h.example/GetCover2", HttpService.resolveUrl("HTTP://h.example/GetCover2"));
        // download hosts: a loaded prefix (the server has only "d"), else "d"
        String file = "http://d.bookhub.example/GoodBooks/books/1001.yltxt";
        // Relative paths, with or without a leading slash, go on the download host; an absolute
        // URL stays as given.
        assertEquals(file, HttpService.resolveRandomHostUrl("books/1001.yltxt"));
        assertEquals(file, HttpService.resolveRandomHostUrl("/books/1001.yltxt"));
        assertEquals("https://c.example/1.png", HttpService.resolveRandomHostUrl("https://c.example/1.png"));
        String retry = "http://r81.pagehall.example/GoodBooks/books/1003.pdf";
        // resolveHostUrl builds the host from the given prefix and domain, and keeps an already
        // absolute URL as it is.
        assertEquals(retry, HttpService.resolveHostUrl("books/1003.pdf", "r81", "pagehall.example"));
        assertEquals(retry, HttpService.resolveHostUrl("/books/1003.pdf", "r81", "pagehall.example"));
        assertEquals(file, HttpService.resolveHostUrl(file, "r81", "pagehall.example"));
        // the key request's form carries every common parameter
        Map<String, String> pairs = new HashMap<>();
        for (NameValuePair p : HttpService.getCommonParamPairs()) {
            pairs.put(p.getName(), p.getValue());
        }
        Map<String, String> common = HttpService.getCommonParams();
        // Map equality ignores order, so the form pairs must carry the same names and values as
        // the query map.
        assertEquals(common, pairs);
        assertTrue(common.toString(), common.get("deviceID").length() > 0 && common.get("ver").length() > 0);
    }
}

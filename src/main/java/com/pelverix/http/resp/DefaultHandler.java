/*
 * Serves as the fallback response handler, through one shared instance. handle checks the HTTP
 * status first, then picks how to read the body from the requested type, and always closes the
 * body before returning or throwing.
 */
package com.pelverix.http.resp;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.core.sdk.utils.GsonUtil;
import com.squareup.okhttp.Response;
import com.squareup.okhttp.ResponseBody;

import java.io.IOException;
import java.lang.reflect.Type;

/**
 * The handler used when a service gives none: a 2xx reply becomes the body text for
 * {@code String.class}, the decoded picture for {@code Bitmap.class}, and the body parsed by Gson
 * for any other type (null for an empty body). Any other status throws an IOException naming it.
 */
public class DefaultHandler implements HttpResponseHandler {

    private static final DefaultHandler instance = new DefaultHandler();

    public static DefaultHandler getInstance() {
        return instance;
    }

    protected DefaultHandler() {
    }

    @Override
    public Object handle(Response response, Type resultType) throws Exception {
        ResponseBody body = response.body();
        try {
            int code = response.code();
            // The status is checked before the body is read, so a 404 or a 304 throws even when a
            // body came with it; the finally block still closes that body.
            if (code < 200 || code >= 300) {
                throw new IOException("请求失败,responseCode=" + code + ",url=" + response.request().urlString());
            }
            if (body == null) {
                return null;
            }
            // decodeStream returns null for data that is not an image, so a Bitmap result can be
            // null without an exception.
            if (resultType == Bitmap.class) {
                return BitmapFactory.decodeStream(body.byteStream());
            }
            // Reads the whole body into memory. A body can be read only once, which is why the
            // Bitmap case returns before this line.
            String text = body.string();
            if (resultType == null || resultType == String.class) {
                return text;
            }
            return GsonUtil.getGson().fromJson(text, resultType);
        } finally {
            if (body != null) {
                body.close();
            }
        }
    }
}

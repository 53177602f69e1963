package com.pelverix.http.resp;

import com.squareup.okhttp.Response;

import java.lang.reflect.Type;

/**
 * Turns an okhttp response into the value a service asked for.
 */
public interface HttpResponseHandler {

    /**
     * Reads the response (and closes its body) and returns it as the given type.
     */
    Object handle(Response response, Type resultType) throws Exception;
}

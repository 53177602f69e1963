/*
 * Wraps every reply of the bookstore server. Status and message say whether the call worked, the
 * payload is typed by T, and extendInfo carries extra named strings. Status is text, so callers
 * compare strings, and which code means success depends on the service.
 */
package com.pelverix.model;

import java.io.Serializable;
import java.util.Map;

/**
 * Reply of the bookstore server: a status, a message, the payload under "returnJSON" and
 * extra string values under "extendInfo".
 */
public class Result<T> implements Serializable {

    private static final long serialVersionUID = 1L;

    /** "0" (or "1", by service) for success, other codes for errors */
    private String status;
    private String message;
    /**
     * Payload of type T, for example a User for the login service.
     */
    private T returnJSON;
    private Map<String, String> extendInfo;

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public T getReturnJSON() {
        return returnJSON;
    }

    public void setReturnJSON(T returnJSON) {
        this.returnJSON = returnJSON;
    }

    public Map<String, String> getExtendInfo() {
        return extendInfo;
    }

    public void setExtendInfo(Map<String, String> extendInfo) {
        this.extendInfo = extendInfo;
    }
}

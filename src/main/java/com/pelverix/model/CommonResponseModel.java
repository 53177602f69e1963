/*
 * Keeps the status code of a reply, written through its only accessor, a setter.
 */
package com.pelverix.model;

import java.io.Serializable;

/**
 * Outcome of a call that only reports a status, with an optional payload.
 */
public class CommonResponseModel<T> implements Serializable {

    private static final long serialVersionUID = 1L;

    private int status;

    public void setStatus(int status) {
        this.status = status;
    }
}

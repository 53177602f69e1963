/*
 * Wraps a single key string for one book file, with a getter and a setter.
 */
package com.pelverix.model;

import java.io.Serializable;

/**
 * The decryption key of a book file.
 */
public class NewKeyModel implements Serializable {

    private static final long serialVersionUID = 1L;

    private String key;

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }
}

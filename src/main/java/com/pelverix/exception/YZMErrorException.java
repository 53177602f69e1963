/*
 * Thrown when the entered verification code is wrong.
 */
package com.pelverix.exception;

/**
 * The captcha or SMS verification code is wrong.
 */
public class YZMErrorException extends Exception {

    private static final long serialVersionUID = 1L;

    public YZMErrorException(String message) {
        super(message);
    }
}

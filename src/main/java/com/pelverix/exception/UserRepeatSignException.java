/*
 * Thrown on a second sign-in on the same day.
 */
package com.pelverix.exception;

/**
 * The user already signed in today.
 */
public class UserRepeatSignException extends Exception {

    private static final long serialVersionUID = 1L;

    public UserRepeatSignException(String message) {
        super(message);
    }
}

/*
 * Thrown when the phone number belongs to another account.
 */
package com.pelverix.exception;

/**
 * The phone number is already bound to another account.
 */
public class UserTelRepeatException extends Exception {

    private static final long serialVersionUID = 1L;

    public UserTelRepeatException(String message) {
        super(message);
    }
}

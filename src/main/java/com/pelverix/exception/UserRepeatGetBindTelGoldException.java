/*
 * Thrown when a one-time reward is claimed again, with a message.
 */
package com.pelverix.exception;

/**
 * The one-time reward (bound phone, channel gold) was already claimed.
 */
public class UserRepeatGetBindTelGoldException extends Exception {

    private static final long serialVersionUID = 1L;

    public UserRepeatGetBindTelGoldException(String message) {
        super(message);
    }
}

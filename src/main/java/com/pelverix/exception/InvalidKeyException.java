/*
 * Thrown when the server's book key cannot be used; the message carries the details.
 */
package com.pelverix.exception;

/**
 * The server's book key is invalid (too short, or it does not open the file); the download does not retry it.
 */
public class InvalidKeyException extends Exception {

    private static final long serialVersionUID = 1L;

    public InvalidKeyException(String message) {
        super(message);
    }
}

/*
 * Has only the default constructor, so its message is null.
 */
package com.pelverix.exception;

/**
 * The network cannot be used; BaseRoboAsyncTask shows its message.
 */
public class NetworkInvalableException extends Exception {

    private static final long serialVersionUID = 1L;
}

/*
 * Thrown when an action needs a logged-in user and none is there.
 */
package com.pelverix.exception;

/**
 * No user is logged in; BaseRoboAsyncTask does not retry it and shows nothing when the message is blank.
 */
public class UserNeverLoginedException extends Exception {

    private static final long serialVersionUID = 1L;

    public UserNeverLoginedException(String message) {
        super(message);
    }
}

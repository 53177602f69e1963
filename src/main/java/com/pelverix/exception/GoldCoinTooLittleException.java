/*
 * Thrown when gold is too low for a purchase; the message is given by the thrower.
 */
package com.pelverix.exception;

/**
 * Not enough gold for the purchase; BaseRoboAsyncTask does not retry it and callers offer a recharge.
 */
public class GoldCoinTooLittleException extends Exception {

    private static final long serialVersionUID = 1L;

    public GoldCoinTooLittleException(String message) {
        super(message);
    }
}

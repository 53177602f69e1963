/*
 * Stand-in for the Umeng self-update service: the answer of an update check. The stand-in never
 * has an update.
 */
package com.umeng.update;

/**
 * Umeng's response carries an update's version and log; this one carries nothing.
 */
public class UpdateResponse {
}

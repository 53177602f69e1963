/*
 * Stand-in for the Umeng social sign-in and share SDK: the error given to a sign-in callback.
 */
package com.umeng.socialize.exception;

public class SocializeException extends RuntimeException {

    private static final long serialVersionUID = 1L;
}

/*
 * Carries a chapter load failure with a message and an ErrorCode.
 */
package com.pelverix.exception;

/**
 * An online chapter could not be fetched; the message holds the details and the code the cause.
 */
public class LoadChapterException extends Exception {

    private static final long serialVersionUID = 1L;

    /**
     * The only constructor overwrites this default, so a null code passed in stays null.
     */
    private ErrorCode errorCode = ErrorCode.CODE_NORMAL;

    public LoadChapterException(String message, ErrorCode errorCode) {
        super(message);
        this.errorCode = errorCode;
    }

    public ErrorCode getErrorCode() {
        return errorCode;
    }
}

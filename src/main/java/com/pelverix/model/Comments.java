/*
 * Read-only holder for a comment's user name, text and date.
 */
package com.pelverix.model;

import java.io.Serializable;

/**
 * A reader comment on a book.
 */
public class Comments implements Serializable {

    private static final long serialVersionUID = 1L;

    private String userName;
    private String content;
    /** "yyyy-MM-dd HH:mm:ss" */
    private String commentDate;

    public String getUserName() {
        return userName;
    }

    public String getContent() {
        return content;
    }

    /**
     * Returned as the raw string; nothing here parses it into a date.
     */
    public String getCommentDate() {
        return commentDate;
    }
}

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

    public void setUserName(String userName) {
        this.userName = userName;
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public String getCommentDate() {
        return commentDate;
    }

    public void setCommentDate(String commentDate) {
        this.commentDate = commentDate;
    }
}

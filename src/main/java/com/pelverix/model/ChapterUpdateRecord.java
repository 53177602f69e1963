/*
 * Pairs a book id with the time its chapter list was last refreshed, through getters and setters.
 */
package com.pelverix.model;

import java.io.Serializable;

/**
 * When the chapter list of an online book was last updated from the server.
 */
public class ChapterUpdateRecord implements Serializable {

    private static final long serialVersionUID = 1L;

    private String bookId;
    /** epoch milliseconds */
    private long lastUpdateTime;

    public String getBookId() {
        return bookId;
    }

    public void setBookId(String bookId) {
        this.bookId = bookId;
    }

    public long getLastUpdateTime() {
        return lastUpdateTime;
    }

    /**
     * Reads 0 until set, which is earlier than any real update time.
     */
    public void setLastUpdateTime(long lastUpdateTime) {
        this.lastUpdateTime = lastUpdateTime;
    }
}

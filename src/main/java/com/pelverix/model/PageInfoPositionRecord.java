/*
 * Stores one reader note: the book, the selected text, the note text, its action type and when it
 * was created.
 */
package com.pelverix.model;

import java.io.Serializable;

/**
 * A note written by the reader on a text selection.
 */
public class PageInfoPositionRecord implements Serializable {

    private static final long serialVersionUID = 1L;

    private String bookId;
    /** the selected text */
    private String originalText;
    /** the reader's note */
    private String remarksText;
    /** 1 = note */
    private int actionType;
    private long createTime;

    public String getBookId() {
        return bookId;
    }

    public void setBookId(String bookId) {
        this.bookId = bookId;
    }

    public String getOriginalText() {
        return originalText;
    }

    public void setOriginalText(String originalText) {
        this.originalText = originalText;
    }

    public String getRemarksText() {
        return remarksText;
    }

    public void setRemarksText(String remarksText) {
        this.remarksText = remarksText;
    }

    /**
     * Only a setter exists; 1 marks a note, and an unset type stays 0.
     */
    public void setActionType(int actionType) {
        this.actionType = actionType;
    }

    public long getCreateTime() {
        return createTime;
    }

    /**
     * Nothing here stamps the time, unlike BuyRecord's constructor; the caller must set it, or it
     * stays 0.
     */
    public void setCreateTime(long createTime) {
        this.createTime = createTime;
    }
}

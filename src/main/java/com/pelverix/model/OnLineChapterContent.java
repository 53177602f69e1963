/*
 * Holds a chapter's ID and text from the server, plus two fields the client fills in about who
 * paid and how much.
 */
package com.pelverix.model;

import java.io.Serializable;

/**
 * The text of a chapter of an online book.
 */
public class OnLineChapterContent implements Serializable {

    private static final long serialVersionUID = 1L;

    private String ID;
    private String content;
    /** gold spent on it (client side) */
    private int selfUsedCoin;
    /** who bought it (client side) */
    private String selfUserId;

    public String getID() {
        return ID;
    }

    public void setID(String ID) {
        this.ID = ID;
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public int getSelfUsedCoin() {
        return selfUsedCoin;
    }

    /**
     * Defaults to 0 until the client records what was paid.
     */
    public void setSelfUsedCoin(int selfUsedCoin) {
        this.selfUsedCoin = selfUsedCoin;
    }

    public void setSelfUserId(String selfUserId) {
        this.selfUserId = selfUserId;
    }
}

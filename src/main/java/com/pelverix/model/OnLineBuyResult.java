/*
 * Carries what a purchase cost and the chapters it returned, each with its text.
 */
package com.pelverix.model;

import java.io.Serializable;
import java.util.List;

/**
 * Result of a chapter purchase.
 */
public class OnLineBuyResult implements Serializable {

    private static final long serialVersionUID = 1L;

    /** gold taken */
    private int buyCoin;
    /** the bought chapters with their text */
    private List<OnLineChapterContent> contentlist;

    public int getBuyCoin() {
        return buyCoin;
    }

    public void setBuyCoin(int buyCoin) {
        this.buyCoin = buyCoin;
    }

    /**
     * Null when never set, so callers check it before looping; each entry carries a chapter's ID
     * and content.
     */
    public List<OnLineChapterContent> getContentlist() {
        return contentlist;
    }

    public void setContentlist(List<OnLineChapterContent> contentlist) {
        this.contentlist = contentlist;
    }
}

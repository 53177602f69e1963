/*
 * Carries one ranking list of the store: its ID, the name shown and its cover image URL. ID and
 * name have setters; the cover URL does not.
 */
package com.pelverix.model;

import java.io.Serializable;

/**
 * A ranking list of books.
 */
public class Rank implements Serializable {

    private static final long serialVersionUID = 1L;

    private String ID;
    private String rankName;
    /** URL of the cover image */
    private String coverUrl;

    public String getID() {
        return ID;
    }

    public void setID(String ID) {
        this.ID = ID;
    }

    public String getRankName() {
        return rankName;
    }

    public String getCoverUrl() {
        return coverUrl;
    }
}

/*
 * Carries one store special, a series of books, by its seriesID, its shown name and its cover
 * image URL. ID and name have setters; the cover URL does not.
 */
package com.pelverix.model;

import java.io.Serializable;

/**
 * A special (a series of books put together by the store).
 */
public class Special implements Serializable {

    private static final long serialVersionUID = 1L;

    private String seriesID;
    private String seriesName;
    /** URL of the cover image */
    private String coverUrl;

    public String getSeriesID() {
        return seriesID;
    }

    public void setSeriesID(String seriesID) {
        this.seriesID = seriesID;
    }

    public String getSeriesName() {
        return seriesName;
    }

    public void setSeriesName(String seriesName) {
        this.seriesName = seriesName;
    }

    public String getCoverUrl() {
        return coverUrl;
    }
}

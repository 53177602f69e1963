/*
 * Holds one advert's title, cover image URL and tap target as plain strings with getters and
 * setters.
 */
package com.pelverix.model;

import java.io.Serializable;

/**
 * One advert: its image, its title and where a tap leads.
 */
public class AdvertLocationItem implements Serializable {

    private static final long serialVersionUID = 1L;

    private String title;
    private String coverUrl;
    /** "flag:path", e.g. "bookid:123", "series:45" or "url:http://..." */
    private String clickUrl;

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getCoverUrl() {
        return coverUrl;
    }

    public void setCoverUrl(String coverUrl) {
        this.coverUrl = coverUrl;
    }

    public String getClickUrl() {
        return clickUrl;
    }

    public void setClickUrl(String clickUrl) {
        this.clickUrl = clickUrl;
    }
}

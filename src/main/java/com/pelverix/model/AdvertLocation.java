/*
 * Holds the advert list for the category page; getCategory returns null when no list has been set.
 */
package com.pelverix.model;

import java.io.Serializable;
import java.util.List;

/**
 * Adverts of the store pages.
 */
public class AdvertLocation implements Serializable {

    private static final long serialVersionUID = 1L;

    /** adverts shown on the category page */
    private List<AdvertLocationItem> category;

    public List<AdvertLocationItem> getCategory() {
        return category;
    }
}

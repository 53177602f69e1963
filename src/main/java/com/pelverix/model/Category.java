/*
 * Plain data holder for a category's numeric id, name and cover URL; the cover has only a getter.
 */
package com.pelverix.model;

import java.io.Serializable;

/**
 * A book category of the catalog.
 */
public class Category implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * An int, so it reads 0 until set.
     */
    private int id;
    private String name;
    /** URL of the cover image */
    private String coverUrl;

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getCoverUrl() {
        return coverUrl;
    }
}

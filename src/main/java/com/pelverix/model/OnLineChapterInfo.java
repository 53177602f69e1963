/*
 * Describes one entry of an online book's chapter list: its id, owning book, name, position, kind,
 * price and optional source URL.
 */
package com.pelverix.model;

import java.io.Serializable;

/**
 * A chapter of an online book.
 */
public class OnLineChapterInfo implements Serializable {

    private static final long serialVersionUID = 1L;

    private String id;
    private String bookId;
    private String name;
    private int order;
    /** 1 = volume header, 2 = chapter fetched first (sample chapter), 0 = chapter */
    private int type;
    /** price, 0 = free */
    private int coin;
    /** source page of the text, if any */
    private String url;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public void setBookId(String bookId) {
        this.bookId = bookId;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public int getOrder() {
        return order;
    }

    public void setOrder(int order) {
        this.order = order;
    }

    /**
     * An int that defaults to 0, so an unset type reads as a plain chapter.
     */
    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    /**
     * An unset price reads 0 and so counts as free.
     */
    public int getCoin() {
        return coin;
    }

    public void setCoin(int coin) {
        this.coin = coin;
    }

    /**
     * Only a getter exists; the value is null when the chapter has no source page.
     */
    public String getUrl() {
        return url;
    }
}

/*
 * Holds one book's reading position for one user, both as sent to and read from the server's
 * progress sync and as stored on the device. The five-argument constructor fixes the position:
 * book id, chapter, place in the chapter, overall percent and record date. Of these, only the book
 * id has a setter. Book details and the owner can be added afterwards through setters, and sid
 * keys the local copy.
 */
package com.pelverix.model;

import java.io.Serializable;

/**
 * Reading progress of one book, sent to and received from the server's progress sync
 * (elements of "jsonData" and of the reply), also kept locally per user.
 */
public class UpdateProgressParam implements Serializable {

    private static final long serialVersionUID = 1L;

    /** local key, book id + user name */
    private String sid;
    /**
     * The owner. sid combines the book id with the user name, so the same book read by two users
     * gives two local entries.
     */
    private String userId;
    private String bookid;
    private String bookTitle;
    private String bookAuthor;
    private String bookCoverURL;
    private String ebookURL;
    private long bookSize;
    private int bookScore;
    /**
     * Chapter the reader is in; it stays as passed to the constructor, since there is no setter.
     */
    private int chapter;
    private float perInChapter;
    private float totalPercent;
    /**
     * Time of the reading record as text; whoever calls the constructor chooses its format.
     */
    private String recordDate;

    public UpdateProgressParam() {
    }

    public UpdateProgressParam(String bookid, int chapter, float perInChapter, float totalPercent, String recordDate) {
        this.bookid = bookid;
        this.chapter = chapter;
        this.perInChapter = perInChapter;
        this.totalPercent = totalPercent;
        this.recordDate = recordDate;
    }

    public String getSid() {
        return sid;
    }

    public void setSid(String sid) {
        this.sid = sid;
    }

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public String getBookid() {
        return bookid;
    }

    public void setBookid(String bookid) {
        this.bookid = bookid;
    }

    public String getBookTitle() {
        return bookTitle;
    }

    public void setBookTitle(String bookTitle) {
        this.bookTitle = bookTitle;
    }

    public String getBookAuthor() {
        return bookAuthor;
    }

    public void setBookAuthor(String bookAuthor) {
        this.bookAuthor = bookAuthor;
    }

    public String getBookCoverURL() {
        return bookCoverURL;
    }

    public void setBookCoverURL(String bookCoverURL) {
        this.bookCoverURL = bookCoverURL;
    }

    public String getEbookURL() {
        return ebookURL;
    }

    public void setEbookURL(String ebookURL) {
        this.ebookURL = ebookURL;
    }

    public long getBookSize() {
        return bookSize;
    }

    public void setBookSize(long bookSize) {
        this.bookSize = bookSize;
    }

    public int getBookScore() {
        return bookScore;
    }

    public void setBookScore(int bookScore) {
        this.bookScore = bookScore;
    }

    public int getChapter() {
        return chapter;
    }

    public float getPerInChapter() {
        return perInChapter;
    }

    public float getTotalPercent() {
        return totalPercent;
    }

    public String getRecordDate() {
        return recordDate;
    }
}

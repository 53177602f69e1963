/*
 * Holds one reading position in a book: the chapter index, how far into that chapter and into the
 * whole book the reader is, an optional page index, and when the position was taken, as text.
 * ReadRecordDao stores each record whole as JSON, one per bookId, and create() builds the starting
 * record for a book.
 */
package com.pelverix.core;

import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Where a user is in a book.
 */
public class ReadRecord implements Serializable {

    private static final long serialVersionUID = 1L;

    private String bookId;
    private String userId;
    /** chapter index */
    private int chapter;
    /** position within the chapter */
    private float perInChapter;
    /** position within the book */
    private float totalPercent;
    /** page within the chapter, -1 = unknown (use perInChapter) */
    private int pageIndex;
    /** "yyyy-MM-dd HH:mm:ss" */
    private String recordDate;

    public ReadRecord() {
    }

    /**
     * A record at the start of the book, dated now.
     */
    public static ReadRecord create(String bookId) {
        // Every field but bookId and recordDate keeps its Java default: chapter 0, both fractions
        // 0, pageIndex 0 and userId null.
        ReadRecord record = new ReadRecord();
        record.setBookId(bookId);
        // A new formatter on each call, so no formatter is shared between threads; the fixed-width
        // pattern makes these strings sort in time order.
        record.setRecordDate(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.CHINA).format(new Date()));
        return record;
    }

    public String getBookId() {
        return bookId;
    }

    public void setBookId(String bookId) {
        this.bookId = bookId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public int getChapter() {
        return chapter;
    }

    public void setChapter(int chapter) {
        this.chapter = chapter;
    }

    public float getPerInChapter() {
        return perInChapter;
    }

    public void setPerInChapter(float perInChapter) {
        this.perInChapter = perInChapter;
    }

    public float getTotalPercent() {
        return totalPercent;
    }

    public void setTotalPercent(float totalPercent) {
        this.totalPercent = totalPercent;
    }

    public int getPageIndex() {
        return pageIndex;
    }

    public void setPageIndex(int pageIndex) {
        this.pageIndex = pageIndex;
    }

    public String getRecordDate() {
        return recordDate;
    }

    public void setRecordDate(String recordDate) {
        this.recordDate = recordDate;
    }
}

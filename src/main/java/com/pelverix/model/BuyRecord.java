/*
 * Stores who spent how many coins on which book and chapter range, stamped with the time the
 * record was made.
 */
package com.pelverix.model;

import java.io.Serializable;

/**
 * A local record of a chapter purchase.
 */
public class BuyRecord implements Serializable {

    private static final long serialVersionUID = 1L;

    private String userName;
    private String bookId;
    private String bookTitle;
    private int coin;
    private String startChapterName;
    private String endChapterName;
    private long createTime;

    /**
     * Leaves every field null or zero, including createTime. There are no setters, so only the
     * other constructor gives a filled record.
     */
    public BuyRecord() {
    }

    /**
     * bookTitle comes last in the parameters, after the chapter names, unlike the field order.
     * createTime is set to the current epoch milliseconds here.
     */
    public BuyRecord(String userName, String bookId, int coin, String startChapterName, String endChapterName,
                     String bookTitle) {
        this.userName = userName;
        this.bookId = bookId;
        this.coin = coin;
        this.startChapterName = startChapterName;
        this.endChapterName = endChapterName;
        this.bookTitle = bookTitle;
        this.createTime = System.currentTimeMillis();
    }

    public String getUserName() {
        return userName;
    }

    public String getBookId() {
        return bookId;
    }

    public String getBookTitle() {
        return bookTitle;
    }

    public int getCoin() {
        return coin;
    }

    public String getStartChapterName() {
        return startChapterName;
    }

    public String getEndChapterName() {
        return endChapterName;
    }

    public long getCreateTime() {
        return createTime;
    }
}

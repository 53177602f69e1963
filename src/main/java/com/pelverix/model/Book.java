/*
 * Carries one book's catalog data and its shelf state in one serializable object, mostly through
 * getters and setters. A few methods derive values from the fields: getBookType reads bookFormat
 * first and falls back to the suffix of bookURL. getGenericBookCoverURL hands a non-blank cover
 * path to HttpService, and the has/is checks read the flag fields. Because bookURL can change from
 * a remote URL to a local path, the type and the MD5 id derived from it can change with it.
 */
package com.pelverix.model;

import com.pelverix.http.HttpService;
import com.pelverix.util.old.Utilities;
import java.io.Serializable;
import java.util.Locale;

/**
 * A book of the store, and a book on the shelf (local database).
 */
public class Book implements Serializable {

    /**
     * Fixed, so serialized objects stay readable by this class as long as the fields remain
     * compatible.
     */
    private static final long serialVersionUID = 1L;

    private String bookID;
    private String bookTitle;
    private String bookAuthor;
    /** partner (publisher) of the book, blank if none */
    private String bookPartner;
    private String bookUploadedUserName;
    private String bookDesc;
    private String bookCoverURL;
    /** file URL, or the id for an online book; a local path once downloaded */
    private String bookURL;
    /** "EPUB", "TXT", "PDF", "PDFV2" or "ONLINE" (any case) */
    private String bookFormat;
    /** bytes */
    private long bookSize;
    /** price, ×100 gives gold coins */
    private float bookScore;
    private int bookWords;
    /** online books: 0 being written, 1 finished */
    private int writeStatus;
    /** 0 to 10 */
    private float bookAverageRating;
    /** 3 or above 100: a campaign ending at endDate */
    private int bookTag;
    /** "yyyy/MM/dd HH:mm:ss" */
    private String endDate;
    /** 0 normal, 1 discount purchase (优惠购买) */
    private int purchaseFlag;
    /** 1 = limited free */
    private int freeFlag;
    /** gold per chapter while discounted, 0 = no discount */
    private int discountGoldNum;
    /** encoded file key (client side) */
    private String bookKey2;
    /** source file of an imported book */
    private String tmpImportFilePath;
    /** file name (without suffix) older versions saved the book under */
    private String oldBookFileName;
    private int lastUpdateChapterOrder;
    /** 1 = downloaded */
    private int downloadStatus;
    private long downloadTime;
    /** 1 = downloaded from the store */
    private int bookFrom;
    /** shelf group */
    private int groupId;
    /** progress synced with the server */
    private boolean uploadToServer;

    /**
     * Kind of a book, from its format or else from the suffix of its file URL.
     */
    public enum BookType {
        /**
         * UNKNOW is the fallback when neither the format nor the file suffix is recognised. PDFV2
         * and ONLINE come only from the format, never from a suffix.
         */
        PDF, PDFV2, EPUB, TXT, ONLINE, UNKNOW
    }

    public Book() {
    }

    /**
     * The type named by the format ("EPUB", "txt", ...); without a known format, the type the
     * file suffix of the book URL gives (".txt"/".yltxt", ".epub", ".pdf"); else UNKNOW.
     */
    public BookType getBookType() {
        // Trimmed and upper-cased with an English locale, so " epub" and "Epub" both match EPUB.
        // It also keeps a device locale such as Turkish from changing how the "i" of "online" is
        // cased.
        String format = bookFormat == null ? "" : bookFormat.trim().toUpperCase(Locale.ENGLISH);
        for (BookType type : BookType.values()) {
            // UNKNOW is skipped, so a format literally reading "unknow" still falls through to the
            // suffix check.
            if (type != BookType.UNKNOW && type.name().equals(format)) {
                return type;
            }
        }
        String suffix = getFileSuffix(bookURL);
        if (suffix.contains("txt")) {
            return BookType.TXT;
        } else if (suffix.contains("epub")) {
            return BookType.EPUB;
        } else if (suffix.contains("pdf")) {
            return BookType.PDF;
        }
        return BookType.UNKNOW;
    }

    /**
     * Lower-case suffix of the file name of a URL or path, without query; "" if there is none.
     */
    private static String getFileSuffix(String url) {
        if (url == null) {
            return "";
        }
        String name = url.trim();
        // The query is cut off before the last '/' is looked for, so a '/' or '.' inside the query
        // cannot be taken for part of the file name.
        int q = name.indexOf('?');
        if (q >= 0) {
            name = name.substring(0, q);
        }
        // Without a '/', lastIndexOf gives -1, and adding 1 keeps the whole string.
        name = name.substring(name.lastIndexOf('/') + 1);
        int dot = name.lastIndexOf('.');
        // A dot in a directory name does not count: "a.v1/file" gives "", while "b.tar.gz" gives
        // "gz".
        return dot < 0 ? "" : name.substring(dot + 1).toLowerCase(Locale.ENGLISH);
    }

    /**
     * Full URL of the cover: a relative cover path is put on one of the download hosts.
     */
    public String getGenericBookCoverURL() {
        // A null, empty or whitespace-only cover yields null instead of being resolved to a host.
        if (bookCoverURL == null || bookCoverURL.trim().length() == 0) {
            return null;
        }
        return HttpService.resolveRandomHostUrl(bookCoverURL.trim());
    }

    /**
     * Parts of the description separated by "|"; the first is the description proper.
     */
    public String[] splitBookDesc() {
        if (bookDesc == null) {
            return null;
        }
        // The '|' is escaped because split takes a regular expression. Trailing empty parts are
        // dropped, so "text||" gives just ["text"] and "" gives [""].
        return bookDesc.split("\\|");
    }

    public String getWriteStatusText() {
        // Any value other than 1, not just 0, gets the being-written text.
        return writeStatus == 1 ? "已完结" : "连载中";
    }

    /** Limited free (限免): every chapter can be read without paying. */
    public boolean hasFree() {
        return freeFlag == 1;
    }

    /** Discount: every chapter costs {@link #getDiscountGoldNum()} gold. */
    public boolean hasDiscount() {
        // A zero or negative gold amount means no discount.
        return discountGoldNum > 0;
    }

    /** A book the user imported from a local file. */
    public boolean isImportedBook() {
        // A whitespace-only path does not count as imported.
        return tmpImportFilePath != null && tmpImportFilePath.trim().length() > 0;
    }

    /**
     * MD5 (lower-case hex) of the book URL: the id given to books that have no store id.
     */
    public String getMd5BookId() {
        // Books with the same URL get the same id, and the id changes whenever bookURL changes,
        // for example to a local path after download.
        return Utilities.hashString(bookURL);
    }

    public String getBookID() {
        return bookID;
    }

    public void setBookID(String bookID) {
        this.bookID = bookID;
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

    public String getBookPartner() {
        return bookPartner;
    }

    public String getBookUploadedUserName() {
        return bookUploadedUserName;
    }

    public String getBookDesc() {
        return bookDesc;
    }

    public void setBookDesc(String bookDesc) {
        this.bookDesc = bookDesc;
    }

    public String getBookCoverURL() {
        return bookCoverURL;
    }

    public void setBookCoverURL(String bookCoverURL) {
        this.bookCoverURL = bookCoverURL;
    }

    public String getBookURL() {
        return bookURL;
    }

    public void setBookURL(String bookURL) {
        this.bookURL = bookURL;
    }

    public String getBookFormat() {
        return bookFormat;
    }

    public void setBookFormat(String bookFormat) {
        this.bookFormat = bookFormat;
    }

    public long getBookSize() {
        return bookSize;
    }

    public void setBookSize(long bookSize) {
        this.bookSize = bookSize;
    }

    /**
     * A score of 1.5 stands for 150 gold coins; the float is returned unconverted, so the
     * multiplication is left to the caller.
     */
    public float getBookScore() {
        return bookScore;
    }

    public void setBookScore(float bookScore) {
        this.bookScore = bookScore;
    }

    public int getBookWords() {
        return bookWords;
    }

    public float getBookAverageRating() {
        return bookAverageRating;
    }

    public int getBookTag() {
        return bookTag;
    }

    public String getEndDate() {
        return endDate;
    }

    public int getPurchaseFlag() {
        return purchaseFlag;
    }

    public int getDiscountGoldNum() {
        return discountGoldNum;
    }

    public String getBookKey2() {
        return bookKey2;
    }

    public void setBookKey2(String bookKey2) {
        this.bookKey2 = bookKey2;
    }

    public String getTmpImportFilePath() {
        return tmpImportFilePath;
    }

    public String getOldBookFileName() {
        return oldBookFileName;
    }

    public void setLastUpdateChapterOrder(int lastUpdateChapterOrder) {
        this.lastUpdateChapterOrder = lastUpdateChapterOrder;
    }

    public int getDownloadStatus() {
        return downloadStatus;
    }

    public void setDownloadStatus(int downloadStatus) {
        this.downloadStatus = downloadStatus;
    }

    public void setDownloadTime(long downloadTime) {
        this.downloadTime = downloadTime;
    }

    public void setBookFrom(int bookFrom) {
        this.bookFrom = bookFrom;
    }

    public void setGroupId(int groupId) {
        this.groupId = groupId;
    }

    public void setUploadToServer(boolean uploadToServer) {
        this.uploadToServer = uploadToServer;
    }
}

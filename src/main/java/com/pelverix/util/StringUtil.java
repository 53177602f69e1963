/*
 * Static helpers that return "" or null for null input instead of throwing, used for names, titles
 * and URL pieces. The file-name helpers chain: getFileName strips the query, fragment and folders,
 * and getFileNameWithoutSuffix then cuts the last suffix. Lower-casing uses Locale.ENGLISH, so
 * results do not change with the device language.
 */
package com.pelverix.util;

import java.net.URLDecoder;
import java.util.Locale;

/**
 * Small null-safe string helpers: file names from URLs, normalised names, titles and masks.
 */
public class StringUtil {

    /** Longest title shown in the action bar before it is cut. */
    private static final int MAX_TITLE_LENGTH = 12;

    private StringUtil() {
    }

    /**
     * @return the text lower-cased, "" for null
     */
    public static String toLowerCase(String s) {
        if (s == null) {
            return "";
        }
        return s.toLowerCase(Locale.ENGLISH);
    }

    /**
     * @return the text trimmed and lower-cased, "" for null
     */
    public static String normalize(String s) {
        if (s == null) {
            return "";
        }
        return s.trim().toLowerCase(Locale.ENGLISH);
    }

    /**
     * The file name of a URL or path: what follows the last '/', without query or fragment.
     * "http://h/books/a.yltxt?x=1" gives "a.yltxt".
     *
     * @return the name, null for null
     */
    public static String getFileName(String url) {
        if (url == null) {
            return null;
        }
        String s = url.trim();
        // The query is cut before the fragment. In "a.txt#x?y", the '?' cut leaves "a.txt#x" and
        // the '#' cut then leaves "a.txt".
        int cut = s.indexOf('?');
        if (cut != -1) {
            s = s.substring(0, cut);
        }
        cut = s.indexOf('#');
        if (cut != -1) {
            s = s.substring(0, cut);
        }
        // With no '/', lastIndexOf gives -1 and the whole text is returned; a trailing '/' gives
        // "".
        return s.substring(s.lastIndexOf('/') + 1);
    }

    /**
     * "a.b.txt" gives "a.b"; a name without '.' is returned as it is.
     *
     * @return the name without its last suffix, null for null
     */
    public static String getFileNameWithoutSuffix(String fileName) {
        if (fileName == null) {
            return null;
        }
        int dot = fileName.lastIndexOf('.');
        // ".profile" gives "", because its only dot is the first character.
        return dot == -1 ? fileName : fileName.substring(0, dot);
    }

    /**
     * The user name sent to the server for an account: the account name trimmed, "" for null.
     */
    public static String toUserName(String accountName) {
        if (accountName == null) {
            return "";
        }
        return accountName.trim();
    }

    /**
     * Hides the middle of an account name for logs and messages: "13800138000" gives
     * "138****8000"; a name under 8 characters keeps only its first character.
     *
     * @return the masked name, "" for null
     */
    public static String mask(String name) {
        if (name == null) {
            return "";
        }
        int len = name.length();
        // Names of 8 or more characters keep 3 characters in front and 4 behind. Shorter ones keep
        // 1 in front and none behind, and "" keeps nothing. "abcdefgh" gives "abc*efgh", and "abc"
        // gives "a**".
        int head = len >= 8 ? 3 : Math.min(1, len);
        int tail = len >= 8 ? 4 : 0;
        StringBuilder sb = new StringBuilder(name.substring(0, head));
        for (int i = head; i < len - tail; i++) {
            sb.append('*');
        }
        // When tail is 0, substring(len) appends nothing.
        return sb.append(name.substring(len - tail)).toString();
    }

    /**
     * URL-decodes (UTF-8) a text such as an advert link's path.
     *
     * @return the decoded text; the text itself if it cannot be decoded; null for null
     */
    public static String decode(String s) {
        if (s == null) {
            return null;
        }
        try {
            // Plus signs become spaces and %XX sequences become bytes. A malformed % sequence
            // makes decode throw, and the input comes back unchanged.
            return URLDecoder.decode(s, "UTF-8");
        } catch (Exception e) {
            return s;
        }
    }

    /**
     * An action-bar title: trimmed, and cut to 12 characters ending in "…" when longer.
     *
     * @return the title, "" for null
     */
    public static String formatTitle(String title) {
        if (title == null) {
            return "";
        }
        String t = title.trim();
        if (t.length() > MAX_TITLE_LENGTH) {
            // A 13-character title keeps its first 11 characters plus the ellipsis, 12 in all; a
            // title of exactly 12 characters stays whole.
            t = t.substring(0, MAX_TITLE_LENGTH - 1) + "…";
        }
        return t;
    }
}

/*
 * Provides MD5 hashing, helpers that turn URLs into names, and a per-book key store on disk.
 * saveBookKey and readBookKey both go through getBookKeyPath, which joins PathUtil.getKeyDir with
 * the hash from getKeyFromUrl. A key saved under a server URL can therefore be read back through a
 * local path with the same file name. Keys are stored trimmed and read back as the file's text.
 */
package com.pelverix.util.old;

import com.core.sdk.utils.IOUtil;
import com.pelverix.util.PathUtil;
import com.pelverix.util.StringUtil;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;

/**
 * Helpers of the old code: hashing, names made from URLs, and the store of book keys.
 * <p>
 * A book's key is kept as text in the key folder, in the file {@code <getKeyFromUrl(url)>.key}.
 * The name comes from the URL's file name only, so the book URL and the local copy of its file
 * (which the download names the same) find the same key.
 */
public class Utilities {

    /**
     * @return the MD5 of the text's UTF-8 bytes in lower-case hex, null for null
     */
    public static String hashString(String s) {
        if (s == null) {
            return null;
        }
        try {
            // Each digest byte is masked to 0..255 and printed as two hex digits, so the result is
            // always 32 lower-case characters.
            byte[] digest = MessageDigest.getInstance("MD5").digest(s.getBytes(StandardCharsets.UTF_8));
            StringBuilder sb = new StringBuilder();
            for (byte b : digest) {
                sb.append(String.format("%02x", b & 0xff));
            }
            return sb.toString();
        } catch (Exception e) {
            // Any failure is rethrown unchecked, so callers never handle a checked exception here.
            throw new IllegalStateException(e);
        }
    }

    /**
     * The key a URL is stored under: the hash of its file name, trimmed and lower-cased
     * ("http://h/books/A.yltxt" and "/sdcard/AIReader/a.yltxt" give the same key). A URL without
     * a file name is hashed whole.
     */
    public static String getKeyFromUrl(String url) {
        String name = StringUtil.normalize(StringUtil.getFileName(url));
        // A URL ending in '/' gives an empty file name, and the whole normalised URL is then
        // hashed instead.
        if (name.length() == 0) {
            name = StringUtil.normalize(url);
        }
        return hashString(name);
    }

    /**
     * @return the URL with every character other than letters, digits, '.', '_' and '-' replaced
     * by '_', so it can be used as a file name
     */
    public static String toFileName(String url) {
        if (url == null) {
            return null;
        }
        return url.trim().replaceAll("[^A-Za-z0-9._-]", "_");
    }

    private static String getBookKeyPath(String url) {
        // PathUtil.getKeyDir is joined without adding a separator.
        return PathUtil.getKeyDir() + getKeyFromUrl(url) + ".key";
    }

    /**
     * Saves the book key for the book URL, replacing an older one.
     *
     * @return true when the key was written; false for a blank key or a failed write
     */
    public static boolean saveBookKey(String key, String url) {
        // A blank key is refused, so this method never writes an empty key file.
        if (key == null || key.trim().length() == 0 || url == null) {
            return false;
        }
        try {
            // The result is whatever IOUtil.saveFileForText reports; an exception is logged and
            // becomes false.
            return IOUtil.saveFileForText(getBookKeyPath(url), key.trim());
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * @return the book key saved for the URL (or for a local file of the same name), null when
     * none is saved
     */
    public static String readBookKey(String url) {
        if (url == null) {
            return null;
        }
        String path = getBookKeyPath(url);
        // isFile rejects both a missing path and a folder of that name.
        if (!new File(path).isFile()) {
            return null;
        }
        try {
            return IOUtil.getFileForText(path);
        } catch (Exception e) {
            // A read error is logged and reported as null, the same as having no key.
            e.printStackTrace();
            return null;
        }
    }
}

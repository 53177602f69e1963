/*
 * Turns a downloaded book path into the path of its readable text. A path whose last suffix starts
 * with ".yltxt" is read whole, decrypted by YLEncryption with the key decoded from the Book, and
 * written beside the original. Any other path is returned as given.
 */
package com.pelverix.util.old;

import com.pelverix.exception.InvalidKeyException;
import com.pelverix.model.Book;
import com.pelverix.util.StringUtil;

import org.apache.commons.io.FileUtils;

import java.io.File;

/**
 * Makes a downloaded TXT book readable.
 * <p>
 * An encrypted ".yltxt" file is decrypted with the book's key ({@link Book#getBookKey2()}, see
 * {@link YLEncryption}) into the file beside it named with ".yltxte" added, which is the path
 * {@code PathUtil.getTxtBookPath} gives the reader: UTF-8 text. A plain ".txt" is read as it is.
 */
public class CreatContent {

    /**
     * @return the path of the readable text of the book
     */
    public static String create(String txtPath, Book book) throws Exception {
        String name = StringUtil.normalize(StringUtil.getFileName(txtPath));
        int dot = name.lastIndexOf('.');
        // The name is lower-cased first, so ".YLTXT" also decrypts; the test is a prefix match on
        // the last suffix.
        if (dot == -1 || !name.substring(dot).startsWith(".yltxt")) {
            return txtPath;
        }
        String key2 = book.getBookKey2();
        if (key2 == null || key2.trim().length() == 0) {
            // A book without a stored key fails here, before the file is read.
            throw new InvalidKeyException("book[" + book.getBookID() + "] has no key");
        }
        byte[] text = YLEncryption.decrypt(FileUtils.readFileToByteArray(new File(txtPath)), YLEncryption.decodeKey(key2));
        String contentPath = txtPath + ".yltxte";
        // The whole file is decrypted and rewritten on every call, replacing any earlier output.
        FileUtils.writeByteArrayToFile(new File(contentPath), text);
        return contentPath;
    }
}

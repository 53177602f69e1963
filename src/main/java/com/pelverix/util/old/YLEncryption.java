/*
 * Holds the key transport format and the decryption used for book files. encodeKey and decodeKey
 * convert between a key and the Base64 form kept on a Book. decrypt derives a 16-byte AES key from
 * the trimmed key by MD5 and runs AES in CTR mode from a zero counter. getEncryptedPath and
 * readFileKey tie a Book or file path to the download location and to the key store in Utilities.
 */
package com.pelverix.util.old;

import android.util.Base64;

import com.pelverix.model.Book;
import com.pelverix.util.PathUtil;
import com.pelverix.util.StringUtil;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * The encryption of book files.
 * <p>
 * An encrypted book file (".yltxt") is the book's UTF-8 text run through AES/CTR/NoPadding: the
 * AES key is the MD5 of the book key (the text of at least 100 characters that the server's
 * GetCover2 gives for the book), the counter block starts at sixteen zero bytes. CTR keeps the
 * length, and encrypting and decrypting are the same operation: the stand-in server makes its
 * files with {@link #decrypt(byte[], String)}.
 * <p>
 * On a {@link Book} the key travels encoded ({@code bookKey2}): the Base64 of the key's UTF-8
 * bytes, see {@link #encodeKey(String)} and {@link #decodeKey(String)}.
 */
public class YLEncryption {

    /**
     * @return the key as stored on a book (Base64 of its UTF-8 bytes, no line breaks), null for null
     */
    public static String encodeKey(String key) {
        if (key == null) {
            return null;
        }
        // The key is trimmed before encoding, so " k " and "k" encode alike.
        return Base64.encodeToString(key.trim().getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP);
    }

    /**
     * @return the key that {@link #encodeKey(String)} encoded, null for null
     */
    public static String decodeKey(String key2) {
        if (key2 == null) {
            return null;
        }
        // Malformed Base64 makes Base64.decode throw IllegalArgumentException. NO_WRAP matches the
        // encoder's output.
        return new String(Base64.decode(key2, Base64.NO_WRAP), StandardCharsets.UTF_8);
    }

    public static byte[] decrypt(byte[] data, String key) throws Exception {
        // key must be non-null. Trimming here matches encodeKey, and MD5 yields exactly the 16
        // bytes AES-128 needs.
        byte[] aesKey = MessageDigest.getInstance("MD5").digest(key.trim().getBytes(StandardCharsets.UTF_8));
        Cipher cipher = Cipher.getInstance("AES/CTR/NoPadding");
        // The counter starts at zero on every call, so data must be passed from the file's first
        // byte; decrypting a slice taken from the middle gives the wrong text.
        cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(aesKey, "AES"), new IvParameterSpec(new byte[16]));
        // With NoPadding in CTR mode, exactly as many bytes come out as go in.
        return cipher.doFinal(data);
    }

    /**
     * @return where the download keeps the book's file as it came from the server: the app
     * folder plus the file name of the book URL
     */
    public static String getEncryptedPath(Book book) {
        return PathUtil.getRootDir() + StringUtil.getFileName(book.getBookURL());
    }

    /**
     * @return the key saved for the file, looked up by its file name (see
     * {@link Utilities#readBookKey(String)}), null when none is saved
     */
    public static String readFileKey(String path) throws Exception {
        return Utilities.readBookKey(path);
    }
}

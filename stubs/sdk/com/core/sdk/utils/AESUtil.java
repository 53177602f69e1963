/* Small replacement of the in-house SDK (com.core.sdk), written from the app's calls. */
package com.core.sdk.utils;

import android.util.Base64;

import java.security.MessageDigest;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * AES helper for values kept encrypted with a text key (the app decrypts a stored password with
 * the login name).
 */
public final class AESUtil {

	private AESUtil() {
	}

	/**
	 * Decrypts a Base64 AES/ECB/PKCS5 value. The 128-bit key is the MD5 digest of the UTF-8 key text.
	 *
	 * @throws Exception when the value is not a valid cipher text for this key
	 */
	public static String decrypt(String key, String encrypted) throws Exception {
		byte[] raw = MessageDigest.getInstance("MD5").digest(key.getBytes("UTF-8"));
		Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
		cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(raw, "AES"));
		byte[] plain = cipher.doFinal(Base64.decode(encrypted, Base64.DEFAULT));
		return new String(plain, "UTF-8");
	}

	/**
	 * Encrypts a value so that {@link #decrypt(String, String)} with the same key gives it back.
	 */
	public static String encrypt(String key, String value) throws Exception {
		byte[] raw = MessageDigest.getInstance("MD5").digest(key.getBytes("UTF-8"));
		Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
		cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(raw, "AES"));
		return Base64.encodeToString(cipher.doFinal(value.getBytes("UTF-8")), Base64.NO_WRAP);
	}
}

/*
 * encPwd and decPwd are inverses under one fixed key: encPwd encrypts and then hex-encodes, and
 * decPwd decodes the hex and then decrypts.
 */
package cn.alvarex.crypto;

import java.nio.charset.StandardCharsets;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * Encrypts the passwords and tokens that the console stores in the conf file. The encrypted form is
 * the hex of an AES cipher text, so it is at least 32 characters long, which is how callers tell it
 * from a plain value.
 */
public class PwdConf {
	private static final SecretKeySpec KEY = new SecretKeySpec(
			"JDSMSServer.conf".getBytes(StandardCharsets.US_ASCII), "AES");

	public static String encPwd(String pwd) {
		try {
			// Each call builds its own Cipher because Cipher objects are stateful and not shared
			// between threads.
			Cipher c = Cipher.getInstance("AES/ECB/PKCS5Padding");
			c.init(Cipher.ENCRYPT_MODE, KEY);
			// PKCS5 padding rounds up to the next 16-byte block and always adds at least one byte.
			// A 5-byte password gives 16 bytes, which is 32 hex digits; a 16-byte password gives
			// 32 bytes, which is 64 digits.
			byte[] bs = c.doFinal(pwd.getBytes(StandardCharsets.UTF_8));
			StringBuilder sb = new StringBuilder();
			for (byte b : bs) {
				sb.append(String.format("%02x", b & 0xff));
			}
			return sb.toString();
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	/** A value that is not an encrypted form comes back unchanged. */
	public static String decPwd(String enc) {
		try {
			// With an odd-length input, the last character is dropped here.
			byte[] bs = new byte[enc.length() / 2];
			for (int i = 0; i < bs.length; i++) {
				bs[i] = (byte) Integer.parseInt(enc.substring(i * 2, i * 2 + 2), 16);
			}
			Cipher c = Cipher.getInstance("AES/ECB/PKCS5Padding");
			c.init(Cipher.DECRYPT_MODE, KEY);
			return new String(c.doFinal(bs), StandardCharsets.UTF_8);
		} catch (Exception e) {
			return enc;
		}
	}
}

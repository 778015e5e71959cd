package cn.alvarex.otherModem.common;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;

/**
 * DES (ECB, PKCS5 padding) keyed from a string: its first 8 UTF-8 bytes, zero-padded when shorter.
 * The String forms take and give the cipher text as hex, so it can stand in a URL as it is.
 */
public class DesUtils {
	private final Cipher encryptCipher;
	private final Cipher decryptCipher;

	public DesUtils(String key) throws Exception {
		byte[] kb = new byte[8];
		byte[] given = key.getBytes("UTF-8");
		System.arraycopy(given, 0, kb, 0, Math.min(given.length, 8));
		SecretKey secret = SecretKeyFactory.getInstance("DES").generateSecret(new DESKeySpec(kb));
		encryptCipher = Cipher.getInstance("DES/ECB/PKCS5Padding");
		encryptCipher.init(Cipher.ENCRYPT_MODE, secret);
		decryptCipher = Cipher.getInstance("DES/ECB/PKCS5Padding");
		decryptCipher.init(Cipher.DECRYPT_MODE, secret);
	}

	public synchronized byte[] encrypt(byte[] bs) throws Exception {
		return encryptCipher.doFinal(bs);
	}

	public synchronized byte[] decrypt(byte[] bs) throws Exception {
		return decryptCipher.doFinal(bs);
	}

	public String encrypt(String s) throws Exception {
		StringBuilder sb = new StringBuilder();
		for (byte b : encrypt(s.getBytes("UTF-8"))) {
			sb.append(String.format("%02x", b & 0xff));
		}
		return sb.toString();
	}

	public String decrypt(String hex) throws Exception {
		byte[] bs = new byte[hex.length() / 2];
		for (int i = 0; i < bs.length; i++) {
			bs[i] = (byte) Integer.parseInt(hex.substring(i * 2, i * 2 + 2), 16);
		}
		return new String(decrypt(bs), "UTF-8");
	}
}

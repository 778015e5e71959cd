/*
 * Holds one stateless static helper that turns a string into its MD5 hex digest.
 */
package cn.alvarex;

import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * Helpers for the cloud SMS gateway account (GatewayClientSms is the account itself).
 */
public class GatewayClient {

	/** The MD5 of the UTF-8 bytes of s, as 32 lower-case hex digits. */
	public static String getMD5(String s) throws UnsupportedEncodingException {
		try {
			byte[] bs = MessageDigest.getInstance("MD5").digest(s.getBytes("UTF-8"));
			StringBuilder sb = new StringBuilder();
			for (byte b : bs) {
				// & 0xff makes a negative byte such as -1 print as "ff"; 16 digest bytes give 32
				// characters.
				sb.append(String.format("%02x", b & 0xff));
			}
			return sb.toString();
		} catch (NoSuchAlgorithmException e) {
			// Every Java platform must provide MD5, so this wrap is not expected to run.
			throw new IllegalStateException(e);
		}
	}
}

/*
 * Checks the DES helper: byte arrays round-trip only under the same key, and the String form is
 * lower-case hex that decodes back and rejects non-hex input.
 */
package cn.alvarex.otherModem.common;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import org.junit.Test;

public class DesUtilsTest {

	/** LoRa peers sharing settings.secretkey read each other's frames; a peer with another key can't. */
	@Test
	public void bytesRoundTripOnlyWithTheSameKey() throws Exception {
		byte[] text = "温度=21.5".getBytes("UTF-8");
		byte[] enc = new DesUtils("key-of-both").encrypt(text);
		assertArrayEquals(text, new DesUtils("key-of-both").decrypt(enc));
		try {
			// A wrong key either throws BadPaddingException, which is caught below, or yields
			// different bytes; both outcomes pass.
			assertTrue(!java.util.Arrays.equals(text, new DesUtils("other key").decrypt(enc)));
		} catch (javax.crypto.BadPaddingException e) {
			// the usual outcome of a wrong key
		}
	}

	/** The licence parameters go into a URL unencoded: the String form is hex, and comes back. */
	@Test
	public void stringFormIsHexAndRoundTrips() throws Exception {
		DesUtils des = new DesUtils("k");
		String enc = des.encrypt("token=abc&action=check 参数");
		// The hex length is a multiple of 16 because DES works in 8-byte blocks. The ciphertext is
		// the assertion message, so a failure shows it.
		assertTrue(enc, enc.matches("[0-9a-f]+") && enc.length() % 16 == 0);
		assertEquals("token=abc&action=check 参数", des.decrypt(enc));
		try {
			// "zz" is not hex, and any exception counts as a pass.
			des.decrypt("zz");
			fail("not hex");
		} catch (Exception e) {
			// expected
		}
	}
}

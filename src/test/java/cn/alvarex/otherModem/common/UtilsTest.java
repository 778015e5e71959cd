/*
 * Pins the byte helpers used by the device drivers: the argument order of mergeByteArray, the XOR
 * checksum format, hex round trips through a named charset, and fixed-width padding and trimming
 * of frame fields.
 */
package cn.alvarex.otherModem.common;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import org.junit.Test;

public class UtilsTest {

	/** The read loops do acc = mergeByteArray(newPart, acc): the new bytes go after what was read. */
	@Test
	public void mergeAppendsFirstAfterSecond() {
		byte[] acc = null;
		// Starts from null; merging onto a null accumulator yields just the new bytes.
		acc = Utils.mergeByteArray("+CSQ:".getBytes(), acc);
		acc = Utils.mergeByteArray("23,99\r\nOK".getBytes(), acc);
		assertEquals("+CSQ:23,99\r\nOK", new String(acc));
		// A null first argument returns the second one unchanged.
		assertArrayEquals("x".getBytes(), Utils.mergeByteArray(null, "x".getBytes()));
	}

	/** BeiDou sentences end in "*" and the XOR of the bytes between "$" and "*", as 2 upper-case hex digits. */
	@Test
	public void xorCheck() {
		// 'A' is 0x41 and 'B' is 0x42, and their XOR is 0x03, printed as two digits.
		assertEquals("03", Utils.getXORCheckStr("AB".getBytes()));
		// 0xA0 XOR 0x0F is 0xAF, which shows that the letters come out upper-case.
		assertEquals("AF", Utils.getXORCheckStr(new byte[] { (byte) 0xA0, 0x0F }));
		// No bytes gives an XOR of 0, still printed as two digits.
		assertEquals("00", Utils.getXORCheckStr(new byte[0]));
	}

	/** NB-IoT and BeiDou texts travel as hex; frame fields are padded to fixed widths. */
	@Test
	public void hexAndFields() {
		byte[] bs = Utils.getByteArray("北斗 ok", "GBK");
		String hex = Utils.byteArr2HexStr(bs);
		assertEquals(bs.length * 2, hex.length());
		// Decoding accepts upper-case hex even though byteArr2HexStr output is not assumed to be
		// upper-case.
		assertEquals("北斗 ok", Utils.getString(Utils.hexStr2ByteArr(hex.toUpperCase()), "GBK"));
		try {
			Utils.hexStr2ByteArr("ABC");
			fail("odd length");
		} catch (NumberFormatException e) {
			// expected
		}
		assertEquals("0000001A", Utils.complementStrWithZero("1A", 8));
		// A value longer than the width is kept whole, not cut down.
		assertEquals("123456789", Utils.complementStrWithZero("123456789", 8));
		assertEquals(15, Utils.complementStrWithSpace("gw1", 15).length());
		assertEquals("23,99", Utils.deletePrefix(Utils.deleteSuffix("+CSQ:23,99OK", "OK"), "+CSQ:"));
		// A string without the suffix comes back unchanged.
		assertEquals("23", Utils.deleteSuffix("23", "OK"));
	}
}

/*
 * Provides the bit-level codecs shared by the PDU classes: hex strings and bytes, semi-octet
 * addresses, septet packing and unpacking around a user data header, and mapping between Java text
 * and septets through the default and extension tables. All methods are static and stateless;
 * getUdhSeptets ties the offset where encoding starts writing septets to where decoding starts
 * reading them.
 */
package cn.welrenix.pduUtils.gsm3040;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;

/**
 * GSM 03.40 / 03.38 helpers: hex and BCD conversion, the 7-bit default alphabet and septet packing.
 */
public class PduUtils {
	// GSM 03.38 default alphabet, indexed by septet value; 0x1B is the escape to the extension table
	private static final String GSM_ALPHABET = "@\u00a3$\u00a5\u00e8\u00e9\u00f9\u00ec\u00f2\u00c7\n\u00d8\u00f8\r\u00c5\u00e5"
			+ "\u0394_\u03a6\u0393\u039b\u03a9\u03a0\u03a8\u03a3\u0398\u039e\u001b\u00c6\u00e6\u00df\u00c9"
			+ " !\"#\u00a4%&'()*+,-./0123456789:;<=>?"
			+ "\u00a1ABCDEFGHIJKLMNOPQRSTUVWXYZ\u00c4\u00d6\u00d1\u00dc\u00a7"
			+ "\u00bfabcdefghijklmnopqrstuvwxyz\u00e4\u00f6\u00f1\u00fc\u00e0";

	private static final int ESCAPE = 0x1B;

	// Extension table: septet values after an escape, and the characters they stand for
	private static final String EXT_SEPTETS = "\n\u0014()/<=>@e";

	/**
	 * Paired by position with EXT_SEPTETS: the n-th septet there stands for the n-th character
	 * here.
	 */
	private static final String EXT_CHARS = "\f^{}\\[~]|\u20ac";

	/**
	 * Indexed by nibble value; 0xF has no entry because it marks filler.
	 */
	private static final String BCD_DIGITS = "0123456789*#abc";

	public static byte[] pduToBytes(String pdu) {
		// An odd length drops the last character; a non-hex pair throws NumberFormatException.
		byte[] bytes = new byte[pdu.length() / 2];
		for (int i = 0; i < bytes.length; i++) {
			bytes[i] = (byte) Integer.parseInt(pdu.substring(i * 2, i * 2 + 2), 16);
		}
		return bytes;
	}

	public static String bytesToPdu(byte[] bytes) {
		StringBuilder sb = new StringBuilder(bytes.length * 2);
		for (byte b : bytes) {
			// Digits are upper case, unlike Utils.byteArr2HexStr.
			sb.append(String.format("%02X", b & 0xFF));
		}
		return sb.toString();
	}

	public static int swapNibbles(int b) {
		// Example: 0x12 gives 0x21; only the low eight bits of b matter.
		return ((b << 4) & 0xF0) | ((b >>> 4) & 0x0F);
	}

	/**
	 * Type of number bits of an address type octet: 0x10 international, 0x50 (80) alphanumeric.
	 */
	public static int extractAddressType(int addressType) {
		return addressType & 0x70;
	}

	/**
	 * Reads numDigits semi-octets, low nibble first; an F nibble is filler.
	 */
	public static String readBCDNumbers(int numDigits, byte[] data) {
		StringBuilder sb = new StringBuilder();
		// The loop also stops at the end of data; {0x21, 0xF3} with 3 digits reads "123".
		for (int i = 0; i < numDigits && i / 2 < data.length; i++) {
			int nibble = (i % 2 == 0) ? data[i / 2] & 0x0F : (data[i / 2] >>> 4) & 0x0F;
			if (nibble < 0x0F) {
				sb.append(BCD_DIGITS.charAt(nibble));
			}
		}
		return sb.toString();
	}

	/**
	 * Writes digits as semi-octets, low nibble first, padding an odd count with F.
	 */
	public static byte[] encodeBCDNumbers(String digits) {
		// Example: "123" gives {0x21, 0xF3}; letters are matched case-insensitively.
		byte[] data = new byte[(digits.length() + 1) / 2];
		for (int i = 0; i < data.length; i++) {
			int low = BCD_DIGITS.indexOf(Character.toLowerCase(digits.charAt(i * 2)));
			int high = i * 2 + 1 < digits.length() ? BCD_DIGITS.indexOf(Character.toLowerCase(digits.charAt(i * 2 + 1))) : 0x0F;
			data[i] = (byte) ((high << 4) | (low & 0x0F));
		}
		return data;
	}

	/**
	 * Unpacks count septets from packed data, starting at septet index first.
	 */
	public static byte[] unpackSeptets(byte[] data, int first, int count) {
		byte[] septets = new byte[Math.max(count, 0)];
		for (int i = 0; i < septets.length; i++) {
			// Septet i starts at bit 7(first + i), counted from the low bit of the first octet;
			// starting at bit 2..7 of an octet it spills into the next, e.g. septet 1 takes one
			// bit of octet 0 and six of octet 1.
			int bit = (first + i) * 7;
			int value = (data[bit / 8] & 0xFF) >>> (bit % 8);
			if (bit % 8 > 1 && bit / 8 + 1 < data.length) {
				// Past the last octet the upper bits are simply left 0.
				value |= (data[bit / 8 + 1] & 0xFF) << (8 - bit % 8);
			}
			septets[i] = (byte) (value & 0x7F);
		}
		return septets;
	}

	/**
	 * Decodes packed 7-bit data of unknown septet count. When the octets hold one septet more than
	 * the text and that septet is zero, it is the padding of the last octet and is dropped.
	 */
	public static String decode7bitEncoding(byte[] data) {
		int count = data.length * 8 / 7;
		// Example: 7 octets give 8 septets exactly.
		if (count > 0 && (data.length * 8) % 7 == 0 && (data[data.length - 1] & 0xFE) == 0) {
			count--;
		}
		return septetsToString(unpackSeptets(data, 0, count));
	}

	/**
	 * Decodes 8-bit data; when udh (the header with its length octet) is given, the data starts with it.
	 */
	public static String decode8bitEncoding(byte[] udh, byte[] data) {
		int skip = udh == null ? 0 : udh.length;
		// ISO-8859-1 maps each octet to the char of equal value, so no byte is rejected or lost.
		return new String(data, skip, data.length - skip, StandardCharsets.ISO_8859_1);
	}

	public static byte[] encode8bitUserData(String text) {
		return text.getBytes(StandardCharsets.ISO_8859_1);
	}

	/**
	 * Packs septets after the header udh (with its length octet, may be null); fill bits align the
	 * first septet to a septet boundary.
	 */
	public static byte[] encode7bitUserData(byte[] udh, byte[] septets) {
		int udhLength = udh == null ? 0 : udh.length;
		int first = getUdhSeptets(udhLength);
		// Bits round up to octets: a 6-octet header (7 septets) plus 153 septets is 1120 bits, 140
		// octets.
		byte[] data = new byte[((first + septets.length) * 7 + 7) / 8];
		if (udh != null) {
			System.arraycopy(udh, 0, data, 0, udhLength);
		}
		// Septets are ORed in from bit 7 × first, so the fill bits between header and text stay
		// zero.
		for (int i = 0; i < septets.length; i++) {
			int bit = (first + i) * 7;
			int value = septets[i] & 0x7F;
			data[bit / 8] |= (byte) (value << (bit % 8));
			if (bit % 8 > 1) {
				data[bit / 8 + 1] |= (byte) (value >>> (8 - bit % 8));
			}
		}
		return data;
	}

	/**
	 * Septets taken by a user data header of udhLength octets (its length octet included) and its fill bits.
	 */
	public static int getUdhSeptets(int udhLength) {
		// Example: 6 octets are 48 bits, rounded up to 7 septets, leaving one fill bit; 0 gives 0.
		return (udhLength * 8 + 6) / 7;
	}

	public static String septetsToString(byte[] septets) {
		StringBuilder sb = new StringBuilder(septets.length);
		for (int i = 0; i < septets.length; i++) {
			// An escape in last position has no partner and is decoded as a plain septet.
			if (septets[i] == ESCAPE && i + 1 < septets.length) {
				int ext = EXT_SEPTETS.indexOf(septets[++i]);
				// An unknown extension code shows the default-alphabet character
				sb.append(ext >= 0 ? EXT_CHARS.charAt(ext) : GSM_ALPHABET.charAt(septets[i]));
			} else {
				sb.append(GSM_ALPHABET.charAt(septets[i]));
			}
		}
		return sb.toString();
	}

	/**
	 * Text to septets of the default alphabet, extension characters as escape pairs; characters
	 * outside both tables become '?'.
	 */
	public static byte[] stringToSeptets(String text) {
		ByteArrayOutputStream out = new ByteArrayOutputStream(text.length());
		for (int i = 0; i < text.length(); i++) {
			char c = text.charAt(i);
			// A literal escape character is not looked up, so it cannot open an extension pair; it
			// ends as '?'.
			int index = c == ESCAPE ? -1 : GSM_ALPHABET.indexOf(c);
			int ext = EXT_CHARS.indexOf(c);
			if (index >= 0) {
				out.write(index);
			} else if (ext >= 0) {
				out.write(ESCAPE);
				out.write(EXT_SEPTETS.charAt(ext));
			} else {
				out.write('?');
			}
		}
		return out.toByteArray();
	}
}

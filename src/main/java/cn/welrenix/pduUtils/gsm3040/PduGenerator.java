/*
 * Encodes the text by the data coding scheme, splits it when it exceeds one part, and has
 * encodePart lay out each part's submit fields before its user data; all parts share mpRefNo and
 * carry their 1-based number and the total.
 */
package cn.welrenix.pduUtils.gsm3040;

import cn.welrenix.pduUtils.gsm3040.ie.ConcatInformationElement;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Encodes an SMS-SUBMIT into the hex PDUs for AT+CMGS, one per part.
 */
public class PduGenerator {
	private static final int MAX_UD_OCTETS = 140;

	private static final int ESCAPE = 0x1B;

	/**
	 * Each PDU starts with "00" (the SMSC from the SIM); the TPDU length for AT+CMGS is
	 * hex.length() / 2 - 1. A text longer than one part is split into parts that carry a
	 * concatenation header with reference mpRefNo (8-bit element up to 255, else 16-bit).
	 */
	public List<String> generatePduList(SmsSubmitPdu pdu, int mpRefNo) {
		String text = pdu.getDecodedText() == null ? "" : pdu.getDecodedText();
		int dcs = pdu.getDataCodingScheme();
		boolean sevenBit = (dcs & 0x0C) == 0x00;
		boolean ucs2 = (dcs & 0x0C) == 0x08;
		byte[] data = sevenBit ? PduUtils.stringToSeptets(text)
				: ucs2 ? text.getBytes(StandardCharsets.UTF_16BE) : PduUtils.encode8bitUserData(text);

		List<byte[]> parts = new ArrayList<byte[]>();
		int udhLength = 0;
		// One part holds 160 septets or 140 octets; only longer data is split.
		if (data.length > capacity(sevenBit, 0)) {
			// Header size counts the length octet, IEI, IEL and element data; an element built
			// with the same mpRefNo gives the size every part will use, 6 for a 3-octet element.
			udhLength = new ConcatInformationElement(mpRefNo, 0, 0).getData().length + 3;
			int capacity = capacity(sevenBit, udhLength);
			if (ucs2) {
				capacity &= ~1;
			}
			// Example: 200 septets with a 6-octet header (153 per part) split into 153 and 47.
			for (int pos = 0; pos < data.length;) {
				int end = Math.min(pos + capacity, data.length);
				if (end < data.length) {
					end = keepCharacterWhole(data, pos, end, sevenBit, ucs2);
				}
				parts.add(Arrays.copyOfRange(data, pos, end));
				pos = end;
			}
		} else {
			parts.add(data);
		}

		List<String> pdus = new ArrayList<String>();
		for (int i = 0; i < parts.size(); i++) {
			byte[] udh = null;
			if (parts.size() > 1) {
				byte[] ieData = new ConcatInformationElement(mpRefNo, parts.size(), i + 1).getData();
				udh = new byte[udhLength];
				udh[0] = (byte) (udhLength - 1);
				// The IEI is chosen from the element's data length, 3 octets meaning the 8-bit
				// reference form.
				udh[1] = (byte) (ieData.length == 3 ? ConcatInformationElement.CONCAT_8BIT_REF : ConcatInformationElement.CONCAT_16BIT_REF);
				udh[2] = (byte) ieData.length;
				System.arraycopy(ieData, 0, udh, 3, ieData.length);
			}
			pdus.add(PduUtils.bytesToPdu(encodePart(pdu, udh, parts.get(i), sevenBit)));
		}
		return pdus;
	}

	/** User data room in septets (7-bit) or octets, after a header of udhLength octets. */
	private int capacity(boolean sevenBit, int udhLength) {
		return sevenBit ? MAX_UD_OCTETS * 8 / 7 - PduUtils.getUdhSeptets(udhLength) : MAX_UD_OCTETS - udhLength;
	}

	/** Moves a part's end back so an escape pair or a UTF-16 surrogate pair is not cut. */
	private int keepCharacterWhole(byte[] data, int pos, int end, boolean sevenBit, boolean ucs2) {
		if (sevenBit) {
			int i = pos;
			// Steps character by character from the part's start, an escape counting two;
			// overshooting end means a pair straddles the cut, so the cut moves back one and the
			// escape opens the next part.
			while (i < end) {
				i += data[i] == ESCAPE ? 2 : 1;
			}
			return i > end ? end - 1 : end;
		}
		// A first byte of 0xD8..0xDB marks a high surrogate; moving back two keeps it with its low
		// surrogate in the next part.
		if (ucs2 && (data[end - 2] & 0xFC) == 0xD8) {
			return end - 2;
		}
		return end;
	}

	private byte[] encodePart(SmsSubmitPdu pdu, byte[] udh, byte[] part, boolean sevenBit) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		out.write(0x00);
		// Clears the header flag 0x40 and the validity format bits 0x18, so they reflect only this
		// part's settings.
		int firstOctet = pdu.getFirstOctet() & ~0x58;
		if (pdu.getValidityPeriod() > 0) {
			firstOctet |= SmsSubmitPdu.TP_VPF_RELATIVE;
		}
		if (udh != null) {
			firstOctet |= 0x40;
		}
		out.write(firstOctet);
		out.write(pdu.getMessageReference());
		String address = pdu.getAddress() == null ? "" : pdu.getAddress();
		out.write(address.length());
		out.write(pdu.getAddressType());
		out.writeBytes(PduUtils.encodeBCDNumbers(address));
		out.write(pdu.getProtocolIdentifier());
		out.write(pdu.getDataCodingScheme());
		if (pdu.getValidityPeriod() > 0) {
			out.write(encodeValidityPeriod(pdu.getValidityPeriod()));
		}
		int udhLength = udh == null ? 0 : udh.length;
		if (sevenBit) {
			// For 7-bit, UDL counts septets including the header's: 7 + 153 = 160 in a full
			// concatenated part.
			out.write(PduUtils.getUdhSeptets(udhLength) + part.length);
			out.writeBytes(PduUtils.encode7bitUserData(udh, part));
		} else {
			out.write(udhLength + part.length);
			if (udh != null) {
				out.writeBytes(udh);
			}
			out.writeBytes(part);
		}
		return out.toByteArray();
	}

	/**
	 * Relative validity octet: 5-minute steps up to 12 h, 30-minute steps up to 24 h, then days
	 * up to 30, then weeks (at most 63).
	 */
	private int encodeValidityPeriod(int hours) {
		if (hours <= 12) {
			// 1 hour gives 11, read as (11 + 1) × 5 minutes.
			return hours * 12 - 1;
		}
		if (hours <= 24) {
			return 143 + (hours - 12) * 2;
		}
		// Partial days round up: 25 hours gives 2 days, octet 168; 31 days give 5 weeks, octet
		// 197.
		int days = (hours + 23) / 24;
		if (days <= 30) {
			return 166 + days;
		}
		return Math.min(192 + (days + 6) / 7, 255);
	}
}

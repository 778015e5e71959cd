/*
 * Feeds hand-built hex PDUs to PduParser and checks the typed object it returns for each case: a
 * deliver PDU with a concatenation header, UCS2 text from an alphanumeric originator, a class 0
 * 7-bit deliver, and a status report. Timestamps are compared as formatted strings through a
 * shared helper.
 */
package cn.welrenix.pduUtils.gsm3040;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.text.SimpleDateFormat;
import java.util.Date;

import org.junit.Test;

/**
 * Received PDUs, built by hand from GSM 03.40, through PduParser as the modem handlers use it.
 */
public class PduParserTest {
	// SCTS 2026-12-15 04:02:00, zone +8h
	private static final String SCTS = "62215140200023";

	/**
	 * Formats to whole seconds and drops the zone, so only the wall-clock time the parser produced
	 * is compared.
	 */
	private static String format(Date date) {
		return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(date);
	}

	@Test
	public void deliver7bitWithConcatHeader() {
		// SMSC +8613800210500, UDHI set, originator +8613800138000, UDH 05 00 03 2A 02 01,
		// one fill bit, then "hellohello" (UDL 7 + 10 septets)
		String raw = "0891683108200105F0" + "44" + "0D91683108108300F0" + "0000" + SCTS
				+ "11" + "0500032A0201" + "D06536FB8D2EB3D96F";
		Pdu pdu = new PduParser().parsePdu(raw);
		assertTrue(pdu instanceof SmsDeliveryPdu);
		assertEquals("8613800210500", pdu.getSmscAddress());
		assertEquals("8613800138000", pdu.getAddress());
		// 0x91 is the type octet given in the raw originator field.
		assertEquals(0x91, pdu.getAddressType());
		// The cast is needed because the timestamp getter is on SmsDeliveryPdu, not on Pdu.
		assertEquals("2026-12-15 04:02:00", format(((SmsDeliveryPdu) pdu).getTimestamp()));
		assertEquals("hellohello", pdu.getDecodedText());
		assertTrue(pdu.isConcatMessage());
		// The reference, sequence and total come from the UDH bytes: 0x2A is 42, part 1 of 2.
		assertEquals(42, pdu.getMpRefNo());
		assertEquals(1, pdu.getMpSeqNo());
		assertEquals(2, pdu.getMpMaxNo());
	}

	@Test
	public void deliverUcs2FromAlphanumericOriginator() {
		// No SMSC, originator "Test" (alphanumeric, 8 semi-octets), DCS 08, "你好"
		String raw = "00" + "04" + "08D0D4F29C0E" + "0008" + SCTS + "04" + "4F60597D";
		Pdu pdu = new PduParser().parsePdu(raw);
		// The originator is read back as text, not as a digit string.
		assertEquals("Test", pdu.getAddress());
		assertEquals("你好", pdu.getDecodedText());
		assertEquals("2026-12-15 04:02:00", format(((SmsDeliveryPdu) pdu).getTimestamp()));
		// The first octet has no UDHI here, so the PDU is not treated as part of a concatenated
		// message.
		assertFalse(pdu.isConcatMessage());
	}

	@Test
	public void deliverFlash7bit() {
		// No SMSC, originator +8613800138000, DCS 10 (class 0, default alphabet), "hello"
		String raw = "00" + "04" + "0D91683108108300F0" + "0010" + SCTS + "05" + "E8329BFD06";
		Pdu pdu = new PduParser().parsePdu(raw);
		// The class 0 coding still decodes through the default alphabet.
		assertEquals("hello", pdu.getDecodedText());
	}

	@Test
	public void statusReport() {
		// Reference 0x2A to +8613800138000, status 0x00 (delivered)
		String raw = "00" + "06" + "2A" + "0D91683108108300F0" + SCTS + "62215140500023" + "00";
		SmsStatusReportPdu pdu = (SmsStatusReportPdu) new PduParser().parsePdu(raw);
		// The reference byte 0x2A reads back as 42.
		assertEquals(42, pdu.getMessageReference());
		assertEquals("8613800138000", pdu.getAddress());
		assertEquals(0, pdu.getStatus());
		assertEquals("2026-12-15 04:02:00", format(pdu.getTimestamp()));
		// The discharge time is the second timestamp field, read separately from the service
		// centre timestamp.
		assertEquals("2026-12-15 04:05:00", format(pdu.getDischargeTime()));
	}
}

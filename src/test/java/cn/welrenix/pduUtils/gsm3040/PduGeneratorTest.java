package cn.welrenix.pduUtils.gsm3040;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.List;

import org.junit.Test;

/**
 * Submit PDUs as the SMS engine builds them for AT+CMGS, decoded back through PduParser.
 */
public class PduGeneratorTest {
	private static SmsSubmitPdu submit(String number, int dcs, String text) {
		SmsSubmitPdu pdu = new SmsSubmitPdu();
		pdu.setAddress(number);
		pdu.setDataCodingScheme(dcs);
		pdu.setDecodedText(text);
		return pdu;
	}

	/** Parses every part, checks the concatenation header and returns the joined text. */
	private static String decodeParts(List<String> hexes, int refNo, String number) {
		StringBuilder text = new StringBuilder();
		for (int i = 0; i < hexes.size(); i++) {
			Pdu pdu = new PduParser().parsePdu(hexes.get(i));
			assertTrue(pdu instanceof SmsSubmitPdu);
			assertTrue(hexes.get(i).length() / 2 - 1 <= 164);
			assertEquals(number, pdu.getAddress());
			assertEquals(hexes.size() > 1, pdu.isConcatMessage());
			if (hexes.size() > 1) {
				assertEquals(refNo, pdu.getMpRefNo());
				assertEquals(i + 1, pdu.getMpSeqNo());
				assertEquals(hexes.size(), pdu.getMpMaxNo());
			}
			text.append(pdu.getDecodedText());
		}
		return text.toString();
	}

	@Test
	public void singlePart7bit() {
		SmsSubmitPdu pdu = submit("+8613800138000", 0x00, "hellohello");
		pdu.setValidityPeriod(24);
		pdu.setStatusReportRequest(true);
		List<String> hexes = new PduGenerator().generatePduList(pdu, 1);
		// SMSC from SIM, SRR + relative VP, international address, VP A7 (24 h), 10 septets packed
		assertEquals("0031000D91683108108300F00000A70AE8329BFD4697D9EC37", hexes.get(0));
		SmsSubmitPdu back = (SmsSubmitPdu) new PduParser().parsePdu(hexes.get(0));
		assertEquals(24, back.getValidityPeriod());
		assertEquals("hellohello", back.getDecodedText());
		assertFalse(back.hasTpUdhi());
	}

	@Test
	public void multiPart7bitKeepsEscapePairsWhole() {
		// 152 plain septets, then escaped characters: the 8-bit reference header leaves 153 septets
		// a part, so the first escape pair would straddle the boundary
		String text = "x".repeat(152) + "{€}" + " end";
		List<String> hexes = new PduGenerator().generatePduList(submit("13800138000", 0x00, text), 42);
		assertEquals(2, hexes.size());
		assertEquals(text, decodeParts(hexes, 42, "13800138000"));
	}

	@Test
	public void multiPartUcs2And8bitWith16bitReference() {
		// The 16-bit reference header leaves 66 UTF-16 units a part: unit 65 starts a surrogate pair
		String text = "短信网关测试".repeat(10) + "短信网关测" + "\ud83d\ude00" + "短信网关测试".repeat(5);
		List<String> hexes = new PduGenerator().generatePduList(submit("+8613800138000", 0x08, text), 300);
		assertEquals(2, hexes.size());
		assertEquals(text, decodeParts(hexes, 300, "8613800138000"));

		String data = "\u00ff\u0001".repeat(80);
		hexes = new PduGenerator().generatePduList(submit("10086", 0x04, data), 7);
		assertEquals(2, hexes.size());
		assertEquals(data, decodeParts(hexes, 7, "10086"));
	}
}

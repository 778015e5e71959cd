/*
 * Holds the decoded fields of one SMS TPDU, with the SMSC prefix and the raw hex, and derives from
 * them the message type, the header flag, the text and the concatenation numbers. The subclass
 * fixes the first octet at construction, which drives getTpMti and hasTpUdhi. The parser sets user
 * data and its length, and getDecodedText reads them past the header; concatenation values come
 * from the first concat element added.
 */
package cn.welrenix.pduUtils.gsm3040;

import cn.welrenix.pduUtils.gsm3040.ie.ConcatInformationElement;
import cn.welrenix.pduUtils.gsm3040.ie.InformationElement;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Fields shared by the GSM 03.40 TPDUs (SMS-DELIVER, SMS-SUBMIT, SMS-STATUS-REPORT).
 */
public abstract class Pdu {
	public static final int ADDRESS_INTERNATIONAL = 0x91;

	public static final int ADDRESS_UNKNOWN = 0x81;

	private int smscInfoLength;

	private int smscAddressType;

	private String smscAddress;

	private String rawPdu;

	private int firstOctet;

	private int messageReference;

	private String address;

	/**
	 * Starts as 0x81; only a '+' address or setAddressType changes it, and a later plain address
	 * keeps the earlier type.
	 */
	private int addressType = ADDRESS_UNKNOWN;

	private int protocolIdentifier;

	private int dataCodingScheme;

	/**
	 * Read by getDecodedText as septets for 7-bit data and octets otherwise, header included.
	 */
	private int udLength;

	private byte[] udData;

	private String decodedText;

	private List<InformationElement> informationElements = new ArrayList<InformationElement>();

	protected Pdu(int firstOctet) {
		this.firstOctet = firstOctet;
	}

	public int getFirstOctet() {
		return firstOctet;
	}

	protected void setFirstOctet(int firstOctet) {
		this.firstOctet = firstOctet;
	}

	/** Message type indicator: 0 deliver, 1 submit, 2 status report. */
	public int getTpMti() {
		// Value 3 has no PDU class; PduFactory rejects it.
		return firstOctet & 0x03;
	}

	public boolean hasTpUdhi() {
		return (firstOctet & 0x40) != 0;
	}

	public int getSmscInfoLength() {
		return smscInfoLength;
	}

	public void setSmscInfoLength(int smscInfoLength) {
		this.smscInfoLength = smscInfoLength;
	}

	public int getSmscAddressType() {
		return smscAddressType;
	}

	public void setSmscAddressType(int smscAddressType) {
		this.smscAddressType = smscAddressType;
	}

	public String getSmscAddress() {
		return smscAddress;
	}

	public void setSmscAddress(String smscAddress) {
		this.smscAddress = smscAddress;
	}

	public String getRawPdu() {
		return rawPdu;
	}

	public void setRawPdu(String rawPdu) {
		this.rawPdu = rawPdu;
	}

	public int getMessageReference() {
		return messageReference;
	}

	public void setMessageReference(int messageReference) {
		this.messageReference = messageReference;
	}

	/** The originator (deliver) or recipient (submit, status report), digits without '+'. */
	public String getAddress() {
		return address;
	}

	/** A leading '+' marks an international number (type 0x91) and is not kept. */
	public void setAddress(String address) {
		if (address != null && address.startsWith("+")) {
			// Example: "+123" is stored as "123" with type 0x91.
			address = address.substring(1);
			addressType = ADDRESS_INTERNATIONAL;
		}
		this.address = address;
	}

	public int getAddressType() {
		return addressType;
	}

	public void setAddressType(int addressType) {
		this.addressType = addressType;
	}

	public int getProtocolIdentifier() {
		return protocolIdentifier;
	}

	public void setProtocolIdentifier(int protocolIdentifier) {
		this.protocolIdentifier = protocolIdentifier;
	}

	/** 0x00 7-bit, 0x04 8-bit, 0x08 UCS2. */
	public int getDataCodingScheme() {
		return dataCodingScheme;
	}

	public void setDataCodingScheme(int dataCodingScheme) {
		this.dataCodingScheme = dataCodingScheme;
	}

	public int getUDLength() {
		return udLength;
	}

	public void setUDLength(int udLength) {
		this.udLength = udLength;
	}

	public byte[] getUDData() {
		return udData;
	}

	public void setUDData(byte[] udData) {
		this.udData = udData;
	}

	public void addInformationElement(InformationElement ie) {
		informationElements.add(ie);
	}

	public List<InformationElement> getInformationElements() {
		// The live list is returned, so changes by a caller affect the concatenation getters.
		return informationElements;
	}

	public void setDecodedText(String decodedText) {
		this.decodedText = decodedText;
	}

	/**
	 * The text set on this PDU, or else the user data decoded after its header by the data coding
	 * scheme: 7-bit septets counted by UDL, 8-bit as ISO-8859-1, UCS2 as UTF-16BE.
	 */
	public String getDecodedText() {
		// A text set by setDecodedText wins over udData; with neither, null comes back. Nothing is
		// cached, so each call decodes again.
		if (decodedText != null || udData == null) {
			return decodedText;
		}
		// The header spans its length octet plus that many octets: a first byte 0x05 gives 6.
		int udhLength = hasTpUdhi() && udData.length > 0 ? (udData[0] & 0xFF) + 1 : 0;
		switch (dataCodingScheme & 0x0C) {
			case 0x00 :
				// UDL includes the header's septets: with a 6-octet header and UDL 160, first is 7
				// and the text is the 153 septets 7..159; the octet count also caps it.
				int first = PduUtils.getUdhSeptets(udhLength);
				int count = Math.min(udLength, udData.length * 8 / 7) - first;
				return PduUtils.septetsToString(PduUtils.unpackSeptets(udData, first, count));
			case 0x04 :
				// Both bounds are clamped to the array, so short data yields less text instead of
				// an exception.
				return PduUtils.decode8bitEncoding(null, Arrays.copyOfRange(udData, Math.min(udhLength, udData.length), Math.min(udLength, udData.length)));
			default :
				int end = Math.min(udLength, udData.length);
				int start = Math.min(udhLength, end);
				// An odd trailing byte is dropped so only whole UTF-16 units are decoded; schemes
				// with bits 0x0C both set also land here.
				return new String(udData, start, (end - start) & ~1, StandardCharsets.UTF_16BE);
		}
	}

	private ConcatInformationElement getConcatInformationElement() {
		// The first match wins; any later concat element is ignored.
		for (InformationElement ie : informationElements) {
			if (ie instanceof ConcatInformationElement) {
				return (ConcatInformationElement) ie;
			}
		}
		return null;
	}

	public boolean isConcatMessage() {
		return getConcatInformationElement() != null;
	}

	/** Reference shared by the parts of a concatenated message, 0 if not concatenated. */
	public int getMpRefNo() {
		ConcatInformationElement ie = getConcatInformationElement();
		return ie == null ? 0 : ie.getMpRefNo();
	}

	/** Sequence number of this part, starting at 1; 0 if not concatenated. */
	public int getMpSeqNo() {
		ConcatInformationElement ie = getConcatInformationElement();
		return ie == null ? 0 : ie.getMpSeqNo();
	}

	/** Number of parts, 0 if not concatenated. */
	public int getMpMaxNo() {
		ConcatInformationElement ie = getConcatInformationElement();
		return ie == null ? 0 : ie.getMpMaxNo();
	}
}

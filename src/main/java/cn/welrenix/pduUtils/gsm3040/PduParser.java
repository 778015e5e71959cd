package cn.welrenix.pduUtils.gsm3040;

import cn.welrenix.pduUtils.gsm3040.ie.InformationElement;
import cn.welrenix.pduUtils.gsm3040.ie.InformationElementFactory;

import java.util.Calendar;

/**
 * Class implementing basic parsing functionality, like reading
 * single shorts, strings etc..
 */
public class PduParser {
	// Raw pdu bytes
	private byte[] pduBytes;
	
	// Counter for current parsing position
	private int position;
	
	//Basic parsing methods	
	private int readUnsignedByte() {
		// Guards every read, so a truncated PDU fails here with the offending octet index.
		if (position < 0 || position >= pduBytes.length) {
			throw new IllegalArgumentException("PDU too short: expected data at octet " + position);
		}
		// Masking turns Java's signed byte into 0..255.
		int retVal = pduBytes[position] & 0xFF;
		position++;
		return retVal;
	}
	
	/**
	 * Reads one swapped-nibble BCD octet, e.g. 0x21 becomes 0x12, giving 12.
	 */
	private int readBcdByte() {
		int data = readUnsignedByte();
		
		// First, swap nibbles
		data = PduUtils.swapNibbles((byte)data);
		
		// Then convert to number - MSB first
		int retVal = 0;
		retVal += ((data >>> 4) & 0x0F) * 10;
		retVal += (data & 0x0F);
		
		return retVal;
	}
	
	private Calendar readTimestamp() {
		// Seven octets in fixed order: YY MM DD hh mm ss, then the zone octet.
		int year = readBcdByte();
		int month = readBcdByte();
		int day = readBcdByte();
		int hour = readBcdByte();
		int minute = readBcdByte();
		int second = readBcdByte();
		int timestamp = readUnsignedByte();
		
		boolean negative = (timestamp & 0x08) == 0x08;
		int timezone = PduUtils.swapNibbles(timestamp) & 0x7F;
		// TODO Timezones not applied
		
		Calendar cal = Calendar.getInstance();
		// Two-digit year maps to 2000..2099; Calendar months are zero-based, hence month - 1.
		cal.set(Calendar.YEAR, year + 2000);
		cal.set(Calendar.MONTH, month - 1);
		cal.set(Calendar.DAY_OF_MONTH, day);
		cal.set(Calendar.HOUR_OF_DAY, hour);
		cal.set(Calendar.MINUTE, minute);
		cal.set(Calendar.SECOND, second);		
		return cal;
	}

	/**
	 * addressLength counts semi-octets (digits), not octets. A length of 0 reads nothing and
	 * returns null.
	 */
	private String readAddress(int addressLength, int addressType) {
		if (addressLength > 0) {
			// First read raw address data
			int addressDataOctetLength = addressLength / 2 + ((addressLength % 2) == 1 ? 1 : 0);
			if (addressDataOctetLength > pduBytes.length - position) {
				throw new IllegalArgumentException("PDU too short: address length " + addressLength + " exceeds remaining data");
			}
			byte[] addressData = new byte[addressDataOctetLength];
			
			System.arraycopy(pduBytes, position, addressData, 0, addressDataOctetLength);
			position += addressDataOctetLength;

			// If it is alphanumeric - decode
			switch (PduUtils.extractAddressType(addressType)) {
				case 80 :
					// Alphanumeric originator address
					return truncateSeptets(addressLength, PduUtils.decode7bitEncoding(addressData));
				default :
					return PduUtils.readBCDNumbers(addressLength, addressData);											
			}			
		}
		
		return null;
	}
	
	/**
	 * Relative validity: 1..143 gives 5-minute steps (143 gives 720), 144..167 gives 30-minute
	 * steps after 12 h (167 gives 1440), 168..196 gives days (168 gives 2 days), and 197..255
	 * gives weeks (197 gives 5 weeks). A value of 0 returns 0.
	 */
	private int readValidityMinutes() {
		int validity = readUnsignedByte();
		int minutes = 0;
		if ((validity > 0) && (validity <= 143)) {
			minutes = (validity + 1) * 5;
		} else if ((validity > 143) && (validity <= 167)) {
			minutes = 12 * 60 + (validity - 143) * 30;
		} else if ((validity > 167) && (validity <= 196)) {
			minutes = (validity - 166) * 24 * 60;
		} else if ((validity > 196) && (validity <= 255)) {
			minutes = (validity - 192) * 7 * 24 * 60;
		}
		return minutes;
	}

	/**
	 * Main entry point for pdu parsing. Will parse
	 * hex encoded PDU message and will return fully populated
	 * PDU object (e.g. SmsDeliver or SmsSubmit)
	 * 
	 * @param rawPdu hex encoded PDU
	 * @return parsed PDU
	 */
	public Pdu parsePdu(String rawPdu) {
		// Resets parser state, so one instance can be reused for consecutive PDUs.
		this.pduBytes = PduUtils.pduToBytes(rawPdu);
		this.position = 0;		
		
		// First read PDU header		
		Pdu pdu = readPduHeader();
		pdu.setRawPdu(rawPdu);

		// Now Message type based parsing
		switch (pdu.getTpMti()) {
			case 0 :
				readDeliverPdu((SmsDeliveryPdu)pdu);
				break;				
			case 1 :
				readSubmitPdu((SmsSubmitPdu)pdu);
				break;				
			case 2 :
				readStatusReportPdu((SmsStatusReportPdu)pdu);
				break;				
		}
		
		return pdu;
	}
	private Pdu readPduHeader() {
		//TODO Avoid brutal readings here - create more sophisticated approach
		int addressLength = readUnsignedByte();
		Pdu pdu = null;
		if (addressLength > 0) {
			// The SMSC length octet counts the type octet too. Length 7 leaves 6 digit octets,
			// read as 12 semi-octets.
			int addressType = readUnsignedByte();			

			// Read SMSC address
			String smscAddress = readAddress((addressLength - 1) * 2, addressType);

			int firstOctet = readUnsignedByte();
			pdu = PduFactory.createPdu(firstOctet);			
			pdu.setSmscAddressType(addressType);
			pdu.setSmscAddress(smscAddress);
			pdu.setSmscInfoLength(addressLength);
		} else {
			int firstOctet = readUnsignedByte();			
			pdu = PduFactory.createPdu(firstOctet);
		}				
		
		return pdu;
	}
	private void readUserData(Pdu pdu) {
		// Read user data
		int udLength = readUnsignedByte();
		pdu.setUDLength(udLength);
		// Copy all remaining bytes as user data
		int udOctetLength = pduBytes.length - position;
		byte[] udData = new byte[udOctetLength];
		System.arraycopy(pduBytes, position, udData, 0, udOctetLength);
		pdu.setUDData(udData);
		
		// If UD has header, read its fields
		if (pdu.hasTpUdhi()) {
			int udhLength = readUnsignedByte();
			int endUdh = position + udhLength;	// Do not use backward reading here - do it from UDH start index			
			// Returns if UDHL plus its own length octet would exceed the copied user data.
			if ((udhLength < 0) || (udhLength + 1) > udOctetLength) {
				// Invalid UDH length(+1 because of udhl octet) - exit from parsing UDH part
				return;
			}
			
			do {
				// Each element needs at least the IEI and IEDL octets inside the header.
				if (position + 2 > endUdh) {
					return;
				}
				int iei = readUnsignedByte();
				int iedl = readUnsignedByte();
				// Zero-length or overrunning elements are skipped, but position still advances
				// past their declared length.
				if ((iedl > 0) && (position+iedl <= endUdh)) {
					// Read info element data
					byte [] ieData = new byte[iedl];
					System.arraycopy(pduBytes, position, ieData, 0, iedl);
					
					// Create information element
					InformationElement ie = InformationElementFactory.createInformationElement(iei, ieData);
					pdu.addInformationElement(ie);
				}
				position+=iedl;
			} while (position <= endUdh);
		}
	}

	private void readDeliverPdu(SmsDeliveryPdu pdu) {
		// Read originator address
		int addressLength = readUnsignedByte();			
		int addressType = readUnsignedByte();
		String originatorAddress = readAddress(addressLength, addressType);
		pdu.setAddressType(addressType);
		// A zero-length originator leaves the address unset rather than storing null.
		if (originatorAddress != null) {
			pdu.setAddress(originatorAddress);	
		}

		// Read protocol identifier
		int protocolId = readUnsignedByte();			
		pdu.setProtocolIdentifier(protocolId);

		// Read data coding scheme
		int dcs = readUnsignedByte();
		if ((dcs & 0xF0) == 0xF0) {
			// Data coding/message class group - bit 2 selects 8-bit data, else the default alphabet
			dcs &= 0xF7;
		} else if ((dcs & 0xE0) == 0xC0) {
			// Message waiting group in the default alphabet
			dcs &= 0xF3;
		} else if (((dcs & 0x80) != 0) || ((dcs & 0x20) != 0) || ((dcs & 0x0C) == 0x0C)) {
			// Message waiting group in UCS2, reserved group, compressed or unknown alphabet - use UCS2
			dcs = 8;
		}
		pdu.setDataCodingScheme(dcs);

		// SMSC timestamp
		Calendar timestamp = readTimestamp();			
		pdu.setTimestamp(timestamp);			
		
		// Read userData		
		readUserData(pdu);		
	}
	private void readStatusReportPdu(SmsStatusReportPdu pdu) {
		// Read message reference
		int messageReference = readUnsignedByte();
		pdu.setMessageReference(messageReference);

		// Read destination address
		int addressLength = readUnsignedByte();			
		int addressType = readUnsignedByte();
		String destinationAddress = readAddress(addressLength, addressType);
		pdu.setAddressType(addressType);
		pdu.setAddress(destinationAddress);

		// Read timestamp
		Calendar timestamp = readTimestamp();			
		pdu.setTimestamp(timestamp);

		// Read discharge time
		Calendar dt = readTimestamp();
		pdu.setDischargeTime(dt);

		// Read status
		int status = readUnsignedByte();
		pdu.setStatus(status);
	}
	
	private void readSubmitPdu(SmsSubmitPdu pdu) {	
		// Read message reference
		int messageReference = readUnsignedByte();
		pdu.setMessageReference(messageReference);

		// Read destination address
		int addressLength = readUnsignedByte();			
		int addressType = readUnsignedByte();
		String destinationAddress = readAddress(addressLength, addressType);
		pdu.setAddressType(addressType);
		pdu.setAddress(destinationAddress);

		// Read protocol identifier
		int protocolId = readUnsignedByte();
		pdu.setProtocolIdentifier(protocolId);

		int dcs = readUnsignedByte();			
		pdu.setDataCodingScheme(dcs);

		// Read validity period information
		switch (pdu.getTpVpf()) {
			case 24 :
				// Absolute format
				Calendar validityDate = readTimestamp();
				pdu.setValidityTimestamp(validityDate);
				break;
			case 16 :
				// Relative format
				int validityInt = readValidityMinutes();
				// Stored in whole hours, truncated, e.g. 90 minutes becomes 1.
				pdu.setValidityPeriod(validityInt / 60);		
				break;
		}

		// Read userData		
		readUserData(pdu);
	}

	/**
	 * Keeps only characters fully covered by the declared semi-octets. 14 semi-octets give 56
	 * bits, so 8 septets; padding bits would otherwise decode as an extra character.
	 */
	private String truncateSeptets(int validSemiOctetNumber, String addressFieldString) {
		int validBitNumber = validSemiOctetNumber * 4;
		int valid7BitCharNumber = validBitNumber / 7;
		return addressFieldString.substring(0, Math.min(valid7BitCharNumber, addressFieldString.length()));
	}
}

/*
 * Every name jssc reports is typed PORT_SERIAL. Each call asks jssc afresh and wraps the names in
 * jssc's order, so a port plugged in later shows up on the next call.
 */
package cn.alvarex.helper;

import java.util.Enumeration;
import java.util.Vector;

import jssc.SerialPortList;

/**
 * The serial ports of this machine, as jssc lists them.
 */
public class CommPortIdentifier {
	public static final int PORT_SERIAL = 1;

	private final String name;

	private CommPortIdentifier(String name) {
		this.name = name;
	}

	public static Enumeration<CommPortIdentifier> getPortIdentifiers() {
		Vector<CommPortIdentifier> ports = new Vector<CommPortIdentifier>();
		// When jssc finds no ports, the enumeration is simply empty.
		for (String name : SerialPortList.getPortNames()) {
			ports.add(new CommPortIdentifier(name));
		}
		return ports.elements();
	}

	public String getName() {
		return name;
	}

	public int getPortType() {
		return PORT_SERIAL;
	}
}

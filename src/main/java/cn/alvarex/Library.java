/*
 * Both values are fixed constants; nothing is read from the build or the environment.
 */
package cn.alvarex;

/**
 * What the server prints about itself at start.
 */
public class Library {
	private static final String VERSION = "1.0";

	public static String getLibraryDescription() {
		return "JDSMSServer: SMS, LoRa, NB-IoT and BeiDou gateway server with a web console.";
	}

	public static String getLibraryVersion() {
		return VERSION;
	}
}

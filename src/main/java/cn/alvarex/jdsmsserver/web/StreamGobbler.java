/*
 * Reads the given stream line by line on its own thread and prints each line to standard output as
 * the type label, then ">", then the line. It stops at end of stream, and a read error is printed
 * and ends the loop.
 */
package cn.alvarex.jdsmsserver.web;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

/**
 * 监控线程
 */
class StreamGobbler extends Thread {

	InputStream stream;

	String type;

	StreamGobbler(InputStream is, String type) {
		this.stream = is;
		this.type = type;
	}

	@Override
	public void run() {
		try {
			InputStreamReader isr = new InputStreamReader(stream);
			BufferedReader br = new BufferedReader(isr);
			String line = null;
			while ((line = br.readLine()) != null)
				System.out.println(type + ">" + line);
		} catch (IOException ioe) {
			ioe.printStackTrace();
		}
	}
}

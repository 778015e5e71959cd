/*
 * Subclasses supply the transport through open, close, send and receive; this class adds command
 * and response handling on top. connect must run first, starting a daemon reader that appends to
 * the shared buffer, while callers send with write and then block in getResponse,
 * getResponseByteArray or getResponseString. Every access to the buffer locks on it; the reader
 * notifies after each chunk and waitResponse rechecks for a terminator on every wake-up.
 * disconnect clears connected, waits up to two seconds for the reader, then closes the link.
 */
package cn.alvarex.modem;

import cn.alvarex.GatewayException;
import cn.alvarex.Service;
import cn.alvarex.TimeoutException;
import cn.alvarex.helper.Logger;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The link to a modem (serial port or TCP). A reader thread collects what the modem sends; a
 * response is complete when the gateway's ATHandler finds a terminator in it. Incoming-call
 * lines (+CLIP) are taken out of the stream and handed to the Service.
 */
public abstract class AModemDriver {
	/**
	 * Group 1 is the text between the quotes. Example: "RING\r\n+CLIP: \"100\",129\r\n" matches
	 * whole, gives caller 100, and the whole match, including the optional RING, is removed from
	 * the buffer.
	 */
	private static final Pattern CLIP = Pattern.compile("(?:RING\\s*)?\\+CLIP:\\s*\"([^\"]*)\"[^\r\n]*\r?\n");

	/** Longest wait for a complete response, in milliseconds. */
	private static final int RESPONSE_TIMEOUT = 15000;

	private final ModemGateway gateway;

	private final ByteArrayOutputStream buffer = new ByteArrayOutputStream();

	private volatile boolean connected;

	private boolean ok;

	private Thread reader;

	protected AModemDriver(ModemGateway gateway) {
		this.gateway = gateway;
	}

	public ModemGateway getGateway() {
		return gateway;
	}

	/** Opens the link; port errors carry "NoSuchPort" or "PortInUse" in their message. */
	protected abstract void open() throws GatewayException, IOException;

	protected abstract void close() throws IOException;

	protected abstract void send(byte[] data) throws IOException;

	/** Bytes received since the last call, or null when none came (may wait a little). */
	protected abstract byte[] receive() throws IOException;

	public void connect() throws GatewayException, IOException {
		open();
		connected = true;
		reader = new Thread(this::readLoop, "modem-reader-" + gateway.getGatewayId());
		reader.setDaemon(true);
		reader.start();
	}

	public void disconnect() throws IOException, InterruptedException {
		// Clearing the flag ends readLoop after its current receive; close runs even if the reader
		// has not stopped within the two-second join.
		connected = false;
		if (reader != null) {
			reader.join(2000);
			reader = null;
		}
		close();
	}

	public boolean isConnected() {
		return connected;
	}

	private void readLoop() {
		while (connected) {
			try {
				byte[] data = receive();
				if (data == null || data.length == 0) {
					Thread.sleep(20);
					continue;
				}
				String caller = null;
				synchronized (buffer) {
					buffer.write(data, 0, data.length);
					// ISO-8859-1 maps each byte to one char and back, so string offsets equal byte
					// offsets and rest.length() below is the byte count to write.
					String text = new String(buffer.toByteArray(), StandardCharsets.ISO_8859_1);
					Matcher m = CLIP.matcher(text);
					if (m.find()) {
						caller = m.group(1);
						String rest = text.substring(0, m.start()) + text.substring(m.end());
						buffer.reset();
						buffer.write(rest.getBytes(StandardCharsets.ISO_8859_1), 0, rest.length());
					}
					buffer.notifyAll();
				}
				if (caller != null) {
					// Told on its own thread: a listener may use this modem, whose answers this
					// thread reads.
					final String callerId = caller;
					new Thread(() -> Service.getInstance().notifyCall(gateway, callerId), "call-" + gateway.getGatewayId()).start();
				}
			} catch (Exception e) {
				// The link is lost: waiting callers fail at once instead of timing out.
				if (connected) {
					Logger.getInstance().logError("Modem link lost.", e, gateway.getGatewayId());
				}
				connected = false;
				synchronized (buffer) {
					buffer.notifyAll();
				}
			}
		}
	}

	/** Drops pending input, then sends the command. */
	public void write(String s) throws IOException {
		// Clearing first means leftover unsolicited lines or a late answer to an earlier command
		// cannot be taken as this command's response.
		clearBuffer();
		send(s.getBytes(StandardCharsets.UTF_8));
	}

	public void write(byte[] data) throws IOException {
		clearBuffer();
		send(data);
	}

	/** Sends the command and keeps pending input (unsolicited lines still to be read). */
	public void writeNoClear(String s) throws IOException {
		send(s.getBytes(StandardCharsets.UTF_8));
	}

	public void clearBuffer() throws IOException {
		synchronized (buffer) {
			buffer.reset();
		}
	}

	/** Waits for a complete response and takes it out of the buffer. */
	public String getResponse() throws GatewayException, TimeoutException, IOException, InterruptedException {
		return new String(getResponseByteArray(), StandardCharsets.ISO_8859_1);
	}

	public byte[] getResponseByteArray() throws GatewayException, TimeoutException, IOException, InterruptedException {
		byte[] data = waitResponse();
		// null means the deadline passed or the link dropped during the wait; a link already down
		// before the wait gives a GatewayException from waitResponse instead.
		if (data == null) {
			throw new TimeoutException("No response from modem " + gateway.getGatewayId());
		}
		return data;
	}

	/** Like getResponse, but gives what has come so far instead of failing on a timeout. */
	public String getResponseString() throws GatewayException, IOException, InterruptedException {
		byte[] data = waitResponse();
		if (data == null) {
			synchronized (buffer) {
				data = buffer.toByteArray();
				buffer.reset();
			}
		}
		return new String(data, StandardCharsets.ISO_8859_1);
	}

	private byte[] waitResponse() throws GatewayException, InterruptedException {
		if (!connected) {
			throw new GatewayException("Modem " + gateway.getGatewayId() + " is not connected.");
		}
		// The deadline is fixed once, so wake-ups from notifyAll or spurious ones do not stretch
		// the 15 s total.
		long end = System.currentTimeMillis() + RESPONSE_TIMEOUT;
		synchronized (buffer) {
			while (true) {
				String text = new String(buffer.toByteArray(), StandardCharsets.ISO_8859_1);
				// An empty buffer skips the handler, and any non-negative index ends the wait.
				// Example: index 0 sets ok; index 2 still returns the response but clears ok.
				int term = text.isEmpty() ? -1 : gateway.getATHandler().findMatchingTerminator(text);
				if (term >= 0) {
					ok = term == 0;
					byte[] data = buffer.toByteArray();
					buffer.reset();
					return data;
				}
				long left = end - System.currentTimeMillis();
				if (left <= 0 || !connected) {
					ok = false;
					return null;
				}
				buffer.wait(left);
			}
		}
	}

	/** True when the last response ended with OK. */
	public boolean isOk() {
		return ok;
	}
}

package cn.alvarex.modem;

import cn.alvarex.GatewayException;

import java.io.IOException;
import java.io.InputStream;
import java.net.ConnectException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.util.Arrays;

/**
 * A modem reached over TCP (an IP modem or a serial-to-network server), raw bytes both ways.
 */
public class IPModemDriver extends AModemDriver {
	private final String host;

	private final int port;

	private Socket socket;

	private InputStream in;

	public IPModemDriver(ModemGateway gateway, String host, int port) {
		super(gateway);
		this.host = host;
		this.port = port;
	}

	@Override
	protected void open() throws GatewayException, IOException {
		Socket s = new Socket();
		try {
			s.connect(new InetSocketAddress(host, port), 10000);
			s.setSoTimeout(100);
		} catch (ConnectException | UnknownHostException | SocketTimeoutException e) {
			s.close();
			throw new GatewayException("NoSuchPort: " + host + ":" + port + " " + e.getMessage());
		}
		socket = s;
		in = s.getInputStream();
	}

	@Override
	protected void close() throws IOException {
		if (socket != null) {
			socket.close();
		}
	}

	@Override
	protected void send(byte[] data) throws IOException {
		socket.getOutputStream().write(data);
		socket.getOutputStream().flush();
	}

	@Override
	protected byte[] receive() throws IOException {
		byte[] b = new byte[1024];
		try {
			int n = in.read(b);
			if (n < 0) {
				throw new IOException("Connection closed by " + host + ":" + port);
			}
			return Arrays.copyOf(b, n);
		} catch (SocketTimeoutException e) {
			return null;
		}
	}
}

/*
 * Lists the serial ports of this machine and sends their names to a process listening on local
 * port 8092. The connection is opened first with a 10-second timeout, so if nothing listens no
 * scan happens and the error is printed. Otherwise the names go over as one serialized ArrayList
 * of strings.
 */
package cn.alvarex.jdsmsserver.web;

import cn.alvarex.helper.CommPortIdentifier;

import java.io.IOException;
import java.io.ObjectOutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Enumeration;

public class SearchSerialPort {
	public static void main(String[] args) {
		try {
			Socket client = new Socket();
			client.connect(new InetSocketAddress("127.0.0.1",8092),10000);
			
			Enumeration<CommPortIdentifier> portList = CommPortIdentifier.getPortIdentifiers();
			ArrayList<String> ports = new ArrayList<String>();
			System.out.println("has port!"+portList.hasMoreElements());
			while(portList.hasMoreElements()){
				CommPortIdentifier portId = portList.nextElement();
				// Ports of any other type are left out of the list.
				if(portId.getPortType()==CommPortIdentifier.PORT_SERIAL){
					String name = portId.getName();
					System.out.println(name);
					ports.add(name);
				}
			}
			ObjectOutputStream oout = null;
			try {
				oout = new ObjectOutputStream(client.getOutputStream());
				System.out.println("output result");
				oout.writeObject(ports);
				oout.flush();
				System.out.println("output result success");
			} finally{
				// Blocks until the peer sends a byte or closes the connection, keeping this
				// process alive until then.
				client.getInputStream().read();
				System.out.println("connection shutdown");
			}
		} catch (IOException e) {
			e.printStackTrace();
			System.out.println(e.getMessage());
		}
	}

}

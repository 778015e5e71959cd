/*
 * Lists the machine's IPv4 addresses by walking every network interface and each address bound to
 * it. It logs interface names and addresses to the log4j root logger along the way. main runs the
 * lookup once and logs any failure.
 */
package cn.alvarex.jdsmsserver.interfaces;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;

import org.apache.log4j.Logger;

/**
 * ip地址相关操作类
 */
public class IPconfig {
	private static Logger log ;
	static {
		log = Logger.getRootLogger();
	}
	public static void main(String[] args) {
		IPconfig ipConfig = new IPconfig();
		try {
			ipConfig.getIPs();
		} catch (Exception e) {
			log.error("get ip list failed",e);
		}
	}
	
	/**
	 * 获取本机ip地址
	 */
	public List<String> getIPs() throws Exception{
		List<String> ipList = new ArrayList<String>();
		//获得所有网卡
		Enumeration<NetworkInterface> allNetInterfaces = NetworkInterface
				.getNetworkInterfaces();
		InetAddress ip = null;
		//遍历网卡
		while (allNetInterfaces.hasMoreElements()) {
			NetworkInterface netInterface = allNetInterfaces.nextElement();
			log.info("getIPs()-- the name of net work:" + netInterface.getName());
			//获得拥有某块网卡的所有IP
			Enumeration<InetAddress> addresses = netInterface
					.getInetAddresses();
			log.info("getIPs()-- the ips of " + netInterface.getName());
			//遍历每块网卡的IP
			while (addresses.hasMoreElements()) {
				ip = addresses.nextElement();
				// Only IPv4 addresses are kept and IPv6 ones are skipped. Loopback and inactive
				// interfaces are not filtered out, so their addresses can appear in the list.
				if (ip != null && ip instanceof Inet4Address) {
					log.info(netInterface.getName() + ":" + ip.getHostAddress());
					ipList.add(ip.getHostAddress());
				}
			}
		}
		// The list is empty when no IPv4 address is found; the order follows the interface
		// enumeration.
		return ipList;
	}
}

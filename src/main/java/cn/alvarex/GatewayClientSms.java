/*
 * Client for an HTTP gateway on port 8070 of a configured host, used to query balances, recharge,
 * apply for service, register and submit batches of outbound messages. All state is static:
 * getInstance reads the user name, password and host from the JDSMSServer properties once, caches
 * the instance, and when md.register is true fetches the SMS and wechat balances into the static
 * counters. Every request method fills bracketed placeholders in a URL, reads the response line by
 * line and returns the text of the last <error>…</error> match. A non-200 reply or any exception
 * gives "-1", and getErrorCodeDesc turns these codes into readable messages.
 */
package cn.alvarex;

import cn.alvarex.helper.Logger;
import cn.alvarex.jdsmsserver.JDSMSServer;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.configuration.ConfigurationException;
import org.apache.commons.configuration.PropertiesConfiguration;
import org.apache.commons.io.FileUtils;

public class GatewayClientSms {

	private static String sn = "YOUR_SERIAL_NUMBER";
	private static String pwd = "YOUR_PASSWORD";// password
	/**
	 * Filled by getInstance from getBalance: a numeric reply such as "250" becomes 250, and any
	 * reply starting with "-" becomes -1.
	 */
	private static int surplusNumber;// sms remain number
	/**
	 * Filled the same way as surplusNumber, but from getBalance_wechat.
	 */
	private static int wechatNumber;//wechat remain number
	private static String userName = "";
	/**
	 * Host part of every request URL; each method appends ":8070" and its own path.
	 */
	private static String urlAddress = "gateway.sms-service.example";
	private static GatewayClientSms clientSms;
	/**
	 * Keys are the code strings the request methods return; a code with no entry, including a
	 * positive balance, maps to null.
	 */
	private static Map<String, String> errorDesc = new HashMap<String, String>();
	static {
		errorDesc.put("-200", "远程数据库出错,请联系技术人员");
		errorDesc.put("-9004", "用户代码有误");
		errorDesc.put("-9003", "用户密码有误");
		errorDesc.put("-1", "网络异常,请检查网络连接");
		errorDesc.put("-3", "网关短信剩余条数不足,请及时充值...");
		errorDesc.put("-9001", "http接口参数丢失");
		errorDesc.put("-9005", "网关不存在");
		errorDesc.put("-4", "序列号已存在");
		errorDesc.put("-5", "网关服务申请失败");
		errorDesc.put("-6", "充值失败");
		errorDesc.put("-7", "卡号或密码错误");
	}

	public static int getSurplusNumber() {
		return surplusNumber;
	}

	public static void setSurplusNumber(int surplusNumber) {
		GatewayClientSms.surplusNumber = surplusNumber;
	}

	public String getUserName() {
		return userName;
	}

	/**
	 * Although this is an instance method, it writes the static field, so the next request from
	 * any caller uses the new user name.
	 */
	public void setUserName(String userName) {
		GatewayClientSms.userName = userName;
	}

	private boolean initialized = false;

	/**
	 * Only an empty string triggers the reload from md.pwd; a null pwd is returned as it is.
	 */
	public String getPwd() {
		if ("".equals(pwd)) {
			pwd = JDSMSServer.getInstance().getProperties()
					.getString("md.pwd");
		}
		return pwd;
	}

	public void setPwd(String pwd) {
		GatewayClientSms.pwd = pwd;
	}

	/**
	 * Returns the cached instance after the first call, so later changes to the properties are not
	 * read again. The user name and password are loaded before the instance is built, and
	 * urlAddress is set before the balance calls because those calls build their URLs from it. The
	 * instance is cached before the balance queries run, so a reply that is neither numeric nor
	 * negative makes parseInt throw, yet the instance stays cached.
	 */
	public static GatewayClientSms getInstance() {
		if (clientSms != null)
			return clientSms;
		userName = JDSMSServer.getInstance().getProperties()
				.getString("md.userName");
		pwd = JDSMSServer.getInstance().getProperties()
				.getString("md.pwd");
		clientSms = new GatewayClientSms();
		urlAddress = JDSMSServer.getInstance().getProperties()
				.getString("service.ip", "gateway.sms-service.example");
		// compareToIgnoreCase returns 0 only for equal text, so this exact configured address is
		// swapped for the default host.
		if (urlAddress.compareToIgnoreCase("203.0.113.10") == 0) {
			urlAddress = "gateway.sms-service.example";
		}
		if (JDSMSServer.getInstance().getProperties()
				.getBoolean("md.register", false)) {
			String number = clientSms.getBalance();
			surplusNumber = Integer.parseInt(number.startsWith("-") ? "-1" : number);
			number = clientSms.getBalance_wechat();
			wechatNumber = Integer.parseInt(number.startsWith("-") ? "-1" : number);
		}
		return clientSms;
	}


	// 是否注册过MD网关
	public boolean isRegister() {
		// Any exception thrown while reading the flag is printed and the method answers false.
		try {
			return JDSMSServer.getInstance().getProperties()
					.getBoolean("md.register", false);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return false;
	}

	// 查询该网关短信剩余条数
	public String getBalance() {
		// Sends the user name and password unencoded as query parameters through a GET request.
		String urlStr = "http://" + urlAddress
				+ ":8070/balance?userId=[userId]&password=[password]";
		// Stays "-1" when a 200 reply holds no <error> tag.
		String result = "-1";
		URL url;
		try {
			urlStr = urlStr.replace("[userId]", this.getUserName()).replace(
					"[password]", this.getPwd());
			url = new URL(urlStr);
			URLConnection URLconnection = url.openConnection();
			HttpURLConnection httpConnection = (HttpURLConnection) URLconnection;
			int responseCode = httpConnection.getResponseCode();
			String sCurrentLine = "";
			if (responseCode == HttpURLConnection.HTTP_OK) {
				InputStream urlStream = httpConnection.getInputStream();
				BufferedReader bufferedReader = new BufferedReader(
						new InputStreamReader(urlStream));
				sCurrentLine = "";
				while ((sCurrentLine = bufferedReader.readLine()) != null) {
					// The greedy group runs from the first <error> to the last </error> on one
					// line. Across lines, the last line that matches decides the result.
					Pattern pattern = Pattern.compile("<error>(.*)</error>");
					Matcher matcher = pattern.matcher(sCurrentLine);
					while (matcher.find()) {
						result = matcher.group(1);
					}
				}
			} else {
				result = "-1";
			}

		} catch (Exception e) {
			// result holds whatever was last assigned when the exception occurs, usually "-1", so
			// the log normally shows the network message.
			Logger.getInstance().logError("查询网关"+urlAddress+"短信剩余条数失败,错误原因: "+getErrorCodeDesc(result), e, null);
			result = "-1";
		}
		return result;
	}

	// 网关服务充值
	public String chargeFee(String cardNum, String cardPassword) {
		String result = "-1";
		String urlStr = "http://"
				+ urlAddress
				+ ":8070/charge?cardNum=[cardNum]&cardPassword=[cardPassword]&serialnum=[serialnum]";
		try {

			// The user name is sent as serialnum. The card number and password go into the URL
			// without URL encoding.
			urlStr = urlStr.replace("[serialnum]", this.getUserName())
					.replace("[cardNum]", cardNum)
					.replace("[cardPassword]", cardPassword);
			URL url = new URL(urlStr);
			URLConnection URLconnection = url.openConnection();
			HttpURLConnection httpConnection = (HttpURLConnection) URLconnection;
			int responseCode = httpConnection.getResponseCode();
			String sCurrentLine = "";
			if (responseCode == HttpURLConnection.HTTP_OK) {
				InputStream urlStream = httpConnection.getInputStream();
				BufferedReader bufferedReader = new BufferedReader(
						new InputStreamReader(urlStream));
				sCurrentLine = "";
				while ((sCurrentLine = bufferedReader.readLine()) != null) {
					Pattern pattern = Pattern.compile("<error>(.*)</error>");
					Matcher matcher = pattern.matcher(sCurrentLine);
					while (matcher.find()) {
						result = matcher.group(1);
					}
				}
			} else {
				result = "-1";
			}

		} catch (Exception e) {
			Logger.getInstance().logError("网关充值失败",e, null);
			result = "-1";
		}
		return result;
	}

	// 网关服务申请
	public String gatewayApply(String serialnum, String pwd,
			String telephone, String companyName, String userDesc) {
		String result = "-1";
		String urlStr = "http://"
				+ urlAddress
				+ ":8070/apply?serialnum=[serialnum]&pwd=[pwd]&telephone=[telephone]&companyName=[companyName]&userDesc=[userDesc]";
		try {

			// Only companyName and userDesc are URL-encoded with UTF-8, because they are free
			// text. The other values are inserted as given, and a null argument makes replace or
			// encode throw, which yields "-1".
			urlStr = urlStr
					.replace("[serialnum]", serialnum)
					.replace("[pwd]", pwd)
					.replace("[telephone]", telephone)
					.replace("[companyName]",
							URLEncoder.encode(companyName, "UTF8"))
					.replace("[userDesc]", URLEncoder.encode(userDesc, "UTF8"));
			URL url = new URL(urlStr);
			URLConnection URLconnection = url.openConnection();
			HttpURLConnection httpConnection = (HttpURLConnection) URLconnection;
			int responseCode = httpConnection.getResponseCode();
			String sCurrentLine = "";
			if (responseCode == HttpURLConnection.HTTP_OK) {
				InputStream urlStream = httpConnection.getInputStream();
				BufferedReader bufferedReader = new BufferedReader(
						new InputStreamReader(urlStream));
				sCurrentLine = "";
				while ((sCurrentLine = bufferedReader.readLine()) != null) {
					Pattern pattern = Pattern.compile("<error>(.*)</error>");
					Matcher matcher = pattern.matcher(sCurrentLine);
					while (matcher.find()) {
						result = matcher.group(1);
					}
				}
			} else {
				result = "-1";
			}

		} catch (Exception e) {
			Logger.getInstance().logError("网关服务申请失败", e, null);
			result = "-1";
		}
		return result;
	}

	// 注册网关
	public String register() {
		// Same request and parsing as getBalance, but on the register path.
		String urlStr = "http://" + urlAddress
				+ ":8070/register?userId=[userId]&password=[password]";
		String result = "-1";
		URL url;
		try {
			urlStr = urlStr.replace("[userId]", this.getUserName()).replace(
					"[password]", this.getPwd());
			url = new URL(urlStr);
			URLConnection URLconnection = url.openConnection();
			HttpURLConnection httpConnection = (HttpURLConnection) URLconnection;
			int responseCode = httpConnection.getResponseCode();
			String sCurrentLine = "";
			if (responseCode == HttpURLConnection.HTTP_OK) {
				InputStream urlStream = httpConnection.getInputStream();
				BufferedReader bufferedReader = new BufferedReader(
						new InputStreamReader(urlStream));
				sCurrentLine = "";
				while ((sCurrentLine = bufferedReader.readLine()) != null) {
					Pattern pattern = Pattern.compile("<error>(.*)</error>");
					Matcher matcher = pattern.matcher(sCurrentLine);
					while (matcher.find()) {
						result = matcher.group(1);
					}
				}
			} else {
				result = "-1";
			}
		} catch (Exception e) {
			Logger.getInstance().logError("网关服务注册失败", e, null);
			result = "-1";
		}
		return result;
	}

	// 提交发送短信
	public String SendMessage(List<OutboundMessage> msgList) {
		// "-30" is returned when the outer try fails, and also when a 200 reply carries no <error>
		// tag.
		String result = "-30";
		try {
			StringBuffer sbContent = new StringBuffer();
			StringBuffer sbRecipients = new StringBuffer();
			// Each recipient is followed by a comma. Each text gets the signature in 【】, has "%"
			// turned into the full-width "％" and "~" removed, then gets a single "~" separator
			// before URL encoding. For example, texts "hi" and "a~b" with signature S become
			// "hi【S】~" and "ab【S】~", joined in one encoded block.
			for (int i1 = 0; i1 < msgList.size(); i1++) {
				OutboundMessage msg = msgList.get(i1);
				sbRecipients.append(msg.getRecipient() + ",");
				String text = msg.getText();
				// Read again for every message. The default "" makes the fallback mark the one
				// appended when no signature is configured.
				String signature = JDSMSServer.getInstance().getProperties()
						.getString("settings.signature", "");
				if (signature != null && !signature.isEmpty()) {
					text += "【" + signature + "】";
				} else {
					text += "【示例】";
				}
				String textTmp = text;
				textTmp = textTmp.replaceAll("%", "％");
				sbContent.append(URLEncoder.encode(textTmp.replaceAll("~", "")
						+ "~", "UTF8"));
			}
			String urlStr = "http://" + urlAddress + ":8070/send";
			String queryString = "userId=[userId]&password=[password]&recipient=[recipient]&text=[text]&gateway=md";
			URL url;
			try {
				queryString = queryString.replace("[userId]", this.getUserName())
						.replace("[password]", this.getPwd())
						.replace("[recipient]", sbRecipients.substring(0, sbRecipients.length() - 1))
						.replace("[text]", sbContent);
				url = new URL(urlStr);
				HttpURLConnection httpConnection = (HttpURLConnection) url
						.openConnection();
				// The parameters go in a form-encoded POST body, not in the URL. A connect timeout
				// of 0 means the connection waits without limit.
				httpConnection.setRequestMethod("POST");
				httpConnection.setConnectTimeout(0);
				httpConnection.setInstanceFollowRedirects(true);
				httpConnection.setRequestProperty("Content-Type",
						"application/x-www-form-urlencoded");
				httpConnection.setDefaultUseCaches(false);
				httpConnection.setDoOutput(true);
				PrintWriter out = new PrintWriter(
						httpConnection.getOutputStream());
				out.print(queryString);

				// Closing the writer flushes the body before getResponseCode sends the request and
				// reads the reply.
				out.close();
				int responseCode = httpConnection.getResponseCode();
				String sCurrentLine = "";
				if (responseCode == HttpURLConnection.HTTP_OK) {
					InputStream urlStream = httpConnection.getInputStream();
					BufferedReader bufferedReader = new BufferedReader(
							new InputStreamReader(urlStream));
					sCurrentLine = "";
					while ((sCurrentLine = bufferedReader.readLine()) != null) {
						Pattern pattern = Pattern.compile("<error>(.*)</error>");
						Matcher matcher = pattern.matcher(sCurrentLine);
						while (matcher.find()) {
							result = matcher.group(1);
						}
					}
				} else {
					result = "-1";
				}

			} catch (Exception e) {
				Logger.getInstance().logError("GatewayClinetSms->SendMessage occur error",e, null);
				result = "-1";
			}
			return result;
		} catch (Exception e) {
			Logger.getInstance().logError(
					"GatewayClientSms: sending messages4Gateway exception!", e, null);
			return "-30";
		}
	}

	/**
	 * Returns null for any code without an entry.
	 */
	public static String getErrorCodeDesc(String key) {
		return errorDesc.get(key);
	}

	/**
	 * The PropertiesConfiguration built here is discarded; getInstance reads its settings through
	 * JDSMSServer. The method then sends three identical messages to one number and prints the
	 * returned code.
	 */
	public static  void main(String[] args) throws UnsupportedEncodingException, ConfigurationException {
		new PropertiesConfiguration(
				FileUtils.getFile(System.getProperty("user.dir"), "conf",
						"JDSMSServer.conf"));
		ArrayList<OutboundMessage> list=new ArrayList<OutboundMessage>();
		for (int i = 0; i < 3; i++) {
			OutboundMessage msg = new OutboundMessage("13900000000", "测试,#");
			list.add(msg);
		}
		System.out.println(GatewayClientSms.getInstance().SendMessage(list));
	}

	/**
	 * Uses the same balance endpoint and parsing as getBalance; only the logged text differs.
	 */
	public String getBalance_wechat() {
		String urlStr = "http://" + urlAddress
				+ ":8070/balance?userId=[userId]&password=[password]";
		String result = "-1";
		URL url;
		try {
			urlStr = urlStr.replace("[userId]", this.getUserName()).replace(
					"[password]", this.getPwd());
			url = new URL(urlStr);
			URLConnection URLconnection = url.openConnection();
			HttpURLConnection httpConnection = (HttpURLConnection) URLconnection;
			int responseCode = httpConnection.getResponseCode();
			String sCurrentLine = "";
			if (responseCode == HttpURLConnection.HTTP_OK) {
				InputStream urlStream = httpConnection.getInputStream();
				BufferedReader bufferedReader = new BufferedReader(
						new InputStreamReader(urlStream));
				sCurrentLine = "";
				while ((sCurrentLine = bufferedReader.readLine()) != null) {
					Pattern pattern = Pattern.compile("<error>(.*)</error>");
					Matcher matcher = pattern.matcher(sCurrentLine);
					while (matcher.find()) {
						result = matcher.group(1);
					}
				}
			} else {
				result = "-1";
			}

		} catch (Exception e) {
			Logger.getInstance().logError("查询网关"+urlAddress+"微信剩余条数失败,错误原因: "+getErrorCodeDesc(result), e, null);
			result = "-1";
		}
		return result;
	}


	public static int getWechatNumber() {
		return wechatNumber;
	}

	public static void setWechatNumber(int wechatNumber) {
		GatewayClientSms.wechatNumber = wechatNumber;
	}

}

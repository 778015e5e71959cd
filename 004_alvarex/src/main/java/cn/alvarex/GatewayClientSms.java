/*
 * Talks to an SMS gateway over HTTP on port 8070 of a configured host. It can query the remaining
 * message balance, recharge with a card, apply for and register gateway service, and post batches
 * of messages. getInstance builds the one shared object: it loads the user name, password and host
 * from JDSMSServer properties and, when md.register is true, caches the balance in surplusNumber.
 * Every request method fills placeholders in a URL template, then on HTTP 200 scans the reply line
 * by line for an <error>…</error> tag whose text is the result code. Failures collapse to "-1",
 * and getErrorCodeDesc maps codes to readable text.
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

/**
 * 网关短信发送类
 */
public class GatewayClientSms {
	private static String sn = "YOUR_SERIAL_NUMBER";
	private static String pwd = "YOUR_PASSWORD";
	/**
	 * Cached remaining message count; getInstance stores the parsed balance here, or -1 when the
	 * gateway answered with a negative code.
	 */
	private static int surplusNumber = 0;
	private static String userName = "";
	private static String urlAddress = "203.0.113.10";
	/**
	 * The single shared instance, created on the first getInstance call and returned unchanged
	 * afterwards.
	 */
	private static GatewayClientSms clientSms = null;
	/**
	 * Maps gateway result codes to Chinese descriptions; filled once by the static block below.
	 */
	private static Map<String, String> errorDesc = new HashMap<String, String>();
	private boolean register = false;

	static {
		errorDesc.put("-200", "远程数据库出错,请联系示例技术人员");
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

	/**
	 * @return the surplusNumber
	 */
	public static int getSurplusNumber() {
		return surplusNumber;
	}

	/**
	 * @param surplusNumber
	 *            the surplusNumber to set
	 */
	public static void setSurplusNumber(int surplusNumber) {
		GatewayClientSms.surplusNumber = surplusNumber;
	}

	/**
	 * 返回用户名
	 */
	public String getUserName() {
		// userName is static, so this getter and the setter below read and change the value shared
		// by every instance.
		return this.userName;
	}

	/**
	 * 设置用户名
	 * 
	 * @param userName
	 */
	public void setUserName(String userName) {
		this.userName = userName;
	}

	/**
	 * 返回密码
	 */
	public String getPwd() {
		// An empty password is reloaded from the md.pwd property, and the reloaded value is kept
		// for later calls.
		if ("".equals(this.pwd))
			this.pwd = JDSMSServer.getInstance().getProperties().getString("md.pwd");
		return this.pwd;
	}

	/**
	 * 设置密码
	 * 
	 * @param pwd
	 */
	public void setPwd(String pwd) {
		this.pwd = pwd;
	}

	/**
	 * 得到类实例
	 */
	public static GatewayClientSms getInstance() {
		// After the first call the cached instance is returned, so later changes to the properties
		// are not re-read here.
		if (clientSms != null)
			return clientSms;
		// Credentials and host must be assigned before getBalance runs below, because it builds
		// its URL from these static fields.
		userName = JDSMSServer.getInstance().getProperties().getString("md.userName");
		pwd = JDSMSServer.getInstance().getProperties().getString("md.pwd");
		clientSms = new GatewayClientSms();
		urlAddress = JDSMSServer.getInstance().getProperties().getString("service.ip", "203.0.113.10");
		if (JDSMSServer.getInstance().getProperties().getBoolean("md.register", false)) {
			String Number = clientSms.getBalance();
			// A reply such as "-9003" is stored as -1, while a reply such as "250" becomes 250.
			surplusNumber = Integer.parseInt(Number.startsWith("-") ? "-1" : Number);
		}
		return clientSms;
	}

	/**
	 * 是否注册
	 */
	public boolean isRegister() {
		// Reads md.register on every call, defaulting to false; if reading the property throws,
		// the trace is printed and false is returned.
		try {
			return JDSMSServer.getInstance().getProperties().getBoolean("md.register", false);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return false;
	}

	/**
	 * 查询网关剩余条数
	 */
	public String getBalance() {
		// Returns the gateway's reply text, normally the remaining count. It returns "-1" when the
		// status is not 200 or the request throws.
		String urlStr = "http://" + GatewayClientSms.urlAddress + ":8070/balance?userId=[userId]&password=[password]";
		URL url = null;
		URLConnection URLconnection = null;
		HttpURLConnection httpConnection = null;
		int responseCode;
		String result = "-1";
		String sCurrentLine = "";
		BufferedReader bufferedReader = null;
		InputStream urlStream = null;
		try {
			urlStr = urlStr.replace("[userId]", this.getUserName()).replace("[password]", this.getPwd());
			url = new URL(urlStr);
			URLconnection = url.openConnection();
			httpConnection = (HttpURLConnection) URLconnection;
			responseCode = httpConnection.getResponseCode();
			if (responseCode == HttpURLConnection.HTTP_OK) {
				urlStream = httpConnection.getInputStream();
				bufferedReader = new BufferedReader(new InputStreamReader(urlStream));
				while ((sCurrentLine = bufferedReader.readLine()) != null) {
					// The last match across all lines wins. A body containing <error>120</error>
					// yields "120", and a body with no tag leaves the default "-1".
					Pattern pattern = Pattern.compile("<error>(.*)</error>");
					Matcher matcher = pattern.matcher(sCurrentLine);
					while (matcher.find()) {
						result = matcher.group(1);
					}
				}
			} else
				result = "-1";
		} catch (Exception e) {
			// result still holds whatever was read before the exception, usually "-1", so the
			// logged description is looked up from that value.
			Logger.getInstance().logError(
					"查询网关" + urlAddress + "短信剩余条数失败,错误原因: " + GatewayClientSms.getErrorCodeDesc(result), e, null);
			result = "-1";
		}
		return result;
	}

	/**
	 * 网关充值
	 * 
	 * @param cardNum
	 * @param cardPassword
	 */
	public String chargeFee(String cardNum, String cardPassword) {
		String result = "-1";
		String urlStr = "http://" + GatewayClientSms.urlAddress
				+ ":8070/charge?cardNum=[cardNum]&cardPassword=[cardPassword]&serialnum=[serialnum]";
		URL url = null;
		URLConnection URLconnection = null;
		HttpURLConnection httpConnection = null;
		int responseCode;
		BufferedReader bufferedReader = null;
		InputStream urlStream = null;
		String sCurrentLine = "";
		try {
			// The account user name is sent as the serialnum parameter; the card number and
			// password are inserted as given.
			urlStr = urlStr.replace("[serialnum]", this.getUserName()).replace("[cardNum]", cardNum)
					.replace("[cardPassword]", cardPassword);
			url = new URL(urlStr);
			URLconnection = url.openConnection();
			httpConnection = (HttpURLConnection) URLconnection;
			responseCode = httpConnection.getResponseCode();
			if (responseCode == HttpURLConnection.HTTP_OK) {
				urlStream = httpConnection.getInputStream();
				bufferedReader = new BufferedReader(new InputStreamReader(urlStream));
				while ((sCurrentLine = bufferedReader.readLine()) != null) {
					Pattern pattern = Pattern.compile("<error>(.*)</error>");
					Matcher matcher = pattern.matcher(sCurrentLine);
					while (matcher.find()) {
						result = matcher.group(1);
					}
				}
			} else
				result = "-1";

		} catch (Exception e) {
			Logger.getInstance().logError("网关充值失败", e, null);
			result = "-1";
		}
		return result;
	}

	/**
	 * 网关短信申请
	 * 
	 * @param serialnum
	 * @param pwd
	 * @param telephone
	 * @param companyName
	 * @param userDesc
	 */
	public String gatewayApply(String serialnum, String pwd, String telephone, String companyName, String userDesc) {
		String result = "-1";
		String urlStr = "http://" + urlAddress
				+ ":8070/apply?serialnum=[serialnum]&pwd=[pwd]&telephone=[telephone]&companyName=[companyName]&userDesc=[userDesc]";
		URL url = null;
		URLConnection URLconnection = null;
		HttpURLConnection httpConnection = null;
		int responseCode;
		BufferedReader bufferedReader = null;
		InputStream urlStream = null;
		String sCurrentLine = "";
		try {
			// Only companyName and userDesc are URL-encoded as UTF-8, so they can carry Chinese
			// text and spaces; the other values are inserted unchanged.
			urlStr = urlStr.replace("[serialnum]", serialnum).replace("[pwd]", pwd).replace("[telephone]", telephone)
					.replace("[companyName]", URLEncoder.encode(companyName, "UTF8"))
					.replace("[userDesc]", URLEncoder.encode(userDesc, "UTF8"));
			url = new URL(urlStr);
			URLconnection = url.openConnection();
			httpConnection = (HttpURLConnection) URLconnection;
			responseCode = httpConnection.getResponseCode();
			if (responseCode == HttpURLConnection.HTTP_OK) {
				urlStream = httpConnection.getInputStream();
				bufferedReader = new BufferedReader(new InputStreamReader(urlStream));
				while ((sCurrentLine = bufferedReader.readLine()) != null) {
					Pattern pattern = Pattern.compile("<error>(.*)</error>");
					Matcher matcher = pattern.matcher(sCurrentLine);
					while (matcher.find()) {
						result = matcher.group(1);
					}
				}
			} else
				result = "-1";
		} catch (Exception e) {
			Logger.getInstance().logError("网关服务申请失败", e, null);
			result = "-1";
		}
		return result;
	}

	/**
	 * 注册
	 */
	public String register() {
		// Uses the shared credentials and the same reply parsing as getBalance, returning the tag
		// text or "-1".
		String urlStr = "http://" + GatewayClientSms.urlAddress + ":8070/register?userId=[userId]&password=[password]";
		URL url = null;
		URLConnection URLconnection = null;
		HttpURLConnection httpConnection = null;
		int responseCode;
		BufferedReader bufferedReader = null;
		InputStream urlStream = null;
		String sCurrentLine = "";
		String result = "-1";
		try {
			urlStr = urlStr.replace("[userId]", this.getUserName()).replace("[password]", this.getPwd());
			url = new URL(urlStr);
			URLconnection = url.openConnection();
			httpConnection = (HttpURLConnection) URLconnection;
			responseCode = httpConnection.getResponseCode();
			if (responseCode == HttpURLConnection.HTTP_OK) {
				urlStream = httpConnection.getInputStream();
				bufferedReader = new BufferedReader(new InputStreamReader(urlStream));
				while ((sCurrentLine = bufferedReader.readLine()) != null) {
					Pattern pattern = Pattern.compile("<error>(.*)</error>");
					Matcher matcher = pattern.matcher(sCurrentLine);
					while (matcher.find()) {
						result = matcher.group(1);
					}
				}
			} else
				result = "-1";
		} catch (Exception e) {
			Logger.getInstance().logError("网关服务注册失败", e, null);
			result = "-1";
		}
		return result;
	}

	/**
	 * 发送短信
	 * 
	 * @param msgList
	 */
	public String SendMessage(List<OutboundMessage> msgList) {
		int responseCode = 0;
		URL url = null;
		String urlStr = "";
		String queryString = "";
		HttpURLConnection httpConnection = null;
		PrintWriter out = null;
		BufferedReader bufferedReader = null;
		InputStream urlStream = null;
		String sCurrentLine = "";
		// The result stays "-30" when a 200 reply carries no <error> tag; the outer catch also
		// returns it directly.
		String result = "-30";
		StringBuffer sbContent = null;
		StringBuffer sbRecipients = null;
		try {
			sbContent = new StringBuffer();
			sbRecipients = new StringBuffer();
			// Recipients are joined with commas, and each text is followed by a "~". Any "~"
			// inside a text is removed first, so it only acts as the separator. For the texts "hi"
			// and "a~b", the text field becomes "hi%7Eab%7E".
			for (OutboundMessage msg : msgList) {
				sbRecipients.append(msg.getRecipient() + ",");
				sbContent.append(URLEncoder.encode(msg.getText().replaceAll("~", "") + "~", "UTF8"));
			}
			urlStr = "http://" + GatewayClientSms.urlAddress + ":8070/send";
			queryString = "userId=[userId]&password=[password]&recipient=[recipient]&text=[text]&gateway=md";
			try {
				// The trailing comma is cut off. With an empty list, substring(0, -1) throws, and
				// the inner catch turns that into "-1".
				queryString = queryString.replace("[userId]", this.getUserName()).replace("[password]", this.getPwd())
						.replace("[recipient]", sbRecipients.substring(0, sbRecipients.length() - 1))
						.replace("[text]", sbContent);
				url = new URL(urlStr);
				httpConnection = (HttpURLConnection) url.openConnection();
				httpConnection.setRequestMethod("POST");
				httpConnection.setConnectTimeout(0); // disabled
				httpConnection.setInstanceFollowRedirects(true);
				httpConnection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
				httpConnection.setDefaultUseCaches(false);
				httpConnection.setDoOutput(true);
				// The form body must be written and closed before getResponseCode, which completes
				// the request and waits for the reply.
				out = new PrintWriter(httpConnection.getOutputStream());
				out.print(queryString);
				out.close();
				responseCode = httpConnection.getResponseCode();
				if (responseCode == HttpURLConnection.HTTP_OK) {
					urlStream = httpConnection.getInputStream();
					bufferedReader = new BufferedReader(new InputStreamReader(urlStream));
					while ((sCurrentLine = bufferedReader.readLine()) != null) {
						Pattern pattern = Pattern.compile("<error>(.*)</error>");
						Matcher matcher = pattern.matcher(sCurrentLine);
						while (matcher.find()) {
							result = matcher.group(1);
						}
					}
				} else
					result = "-1";

			} catch (Exception e) {
				// Network and protocol failures report "-1". Errors while building the batch, such
				// as a null text, reach the outer catch and return "-30".
				Logger.getInstance().logError("GatewayClinetSms->SendMessage occur error", e, null);
				result = "-1";
			}
		} catch (Exception e) {
			Logger.getInstance().logError("GatewayClientSms: sending messages4Gateway exception!", e, null);
			return "-30";
		}
		return result;
	}

	/**
	 * Returns null for any code not in the table, including positive balance values.
	 */
	public static String getErrorCodeDesc(String key) {
		return errorDesc.get(key);
	}

	/**
	 * @param args
	 * @throws UnsupportedEncodingException
	 * @throws ConfigurationException
	 */
	public static void main(String[] args) throws UnsupportedEncodingException, ConfigurationException {
		PropertiesConfiguration cfg = new PropertiesConfiguration(
				FileUtils.getFile(System.getProperty("user.dir"), "conf", "JDSMSServer.conf"));
		// Sends three identical test messages through the shared instance and prints the gateway's
		// result code; getInstance needs JDSMSServer properties to be available.
		ArrayList<OutboundMessage> list = new ArrayList<OutboundMessage>();
		for (int i = 0; i < 3; i++) {
			OutboundMessage msg = new OutboundMessage("13800000000", "测试,#");
			list.add(msg);
		}
		System.out.println(getInstance().SendMessage(list));
	}

}

/*
 * Reads one request parameter by decoding the raw query string with a chosen charset, falling back
 * to the container's decoded value. Parameters sent only in a POST body are not in the query
 * string and so always come from the fallback.
 */
package cn.alvarex.jdsmsserver.web;

import java.net.URLDecoder;

import javax.servlet.http.HttpServletRequest;

/**
 * 按指定字符集重新解码请求参数（查询串中的原始字节），取不到时用请求已解码的值
 */
public class HttpRequestReader {

	private HttpServletRequest req;

	private String charset;

	public HttpRequestReader(HttpServletRequest req, String charset) {
		this.req = req;
		this.charset = charset;
	}

	public String getParameter(String name) {
		String query = req.getQueryString();
		if (query != null) {
			try {
				for (String pair : query.split("&")) {
					int pos = pair.indexOf('=');
					// pos > 0 skips pairs without '=' or with an empty name. The first matching
					// pair wins, so a repeated name yields its first value.
					if (pos > 0 && name.equals(URLDecoder.decode(pair.substring(0, pos), charset))) {
						return URLDecoder.decode(pair.substring(pos + 1), charset);
					}
				}
			} catch (Exception e) {
			}
		}
		// Reached when there is no query string, no pair matches, or a decode throws, for example
		// on an unknown charset or a malformed % escape.
		return req.getParameter(name);
	}
}

/*
 * Static helpers for a mail-handling program. They cover MIME encoded-word decoding and charset
 * recoding of header text, HTML escaping and text-to-HTML formatting, literal string splitting and
 * replacing, and date and size formatting. They also handle file copying and concatenation with
 * byte-order-aware int and long I/O, whole-file read and write under a FileLock, recursive
 * directory deletion, and launching external processes. Most methods are independent, but decode
 * relies on min and sigleDecode, which in turn use fixISO8859_Q and formatRequest, and lockRead
 * and lockWrite rely on getFileLock, releaseFileLock and closeFileChannel. The only shared mutable
 * state is the DecimalFormat stack used by formatbytesString and the serial counter behind getSNO.
 * Many methods catch exceptions themselves and return "", null, 0 or a partial result instead of
 * throwing.
 */
package cn.alvarex.util;

import cn.alvarex.io.ReadLineInput;
import cn.alvarex.util.cache.ByteArray1PoolManager;
import cn.alvarex.util.cache.NioByteBufferPoolManager;

import gnu.regexp.RE;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.io.StringReader;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;
import java.text.DecimalFormat;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.EmptyStackException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Stack;
import java.util.StringTokenizer;
import java.util.Vector;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.naming.NamingEnumeration;
import javax.naming.directory.Attribute;
import javax.naming.directory.Attributes;
import javax.naming.directory.BasicAttribute;
import javax.naming.directory.DirContext;
import javax.naming.directory.ModificationItem;

import org.apache.html.dom.HTMLDocumentImpl;
import org.cyberneko.html.parsers.DOMFragmentParser;
import org.w3c.dom.DocumentFragment;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.w3c.dom.html.HTMLDocument;
import org.xml.sax.InputSource;

public class Util {
	
	/**
	 * Adds fieldname=value to attrs only when value is non-null and non-empty, so a blank value
	 * leaves no attribute at all.
	 */
	public static void addLDAPValue(Attributes attrs,String fieldname,String value){
		if(value==null) return;
		if(value.equals("")) return;
		Attribute cn1 = new BasicAttribute(fieldname, value);
		attrs.put(cn1);
	}
	/**
	 * Always appends exactly one REPLACE_ATTRIBUTE modification to alMods: a null or empty value
	 * is swapped for a single space first, so the check at 71 always passes.
	 */
	public static void modifyLDAPValue(ArrayList alMods, String fieldname,
			String value) {
		boolean bDelete = false;
		if (value == null){
			bDelete = true;
			}
		if (value != null && value.equals("")) {
			bDelete = true;
		}
		if (value == null) value=" ";
		if (value.equals("")) value=" ";

			if(!value.equals("")){
				Attribute mod0 = new BasicAttribute(fieldname, value);
				ModificationItem modItem=new ModificationItem
				(DirContext.REPLACE_ATTRIBUTE,mod0);
				alMods.add(modItem);
			}

	}
	/**
	 * Returns the first value of the named attribute as text. A String value is returned directly,
	 * and a value that fails the String cast is cast to byte[] and decoded with the platform
	 * default charset. A null findAttrs gives null, while an absent attribute makes attr.getAll()
	 * throw, which is printed and leaves "".
	 */
	public static String getLDAPValue(Attributes findAttrs, String key){
		
		if(findAttrs==null) return null;
		Attribute attr = findAttrs.get(key);
		String strValue ="";
		byte[] bs=null;

		try {
			NamingEnumeration vals = attr.getAll();
			if (vals.hasMoreElements()) {
					Object obj = vals.next();
					String classname = obj.getClass().getCanonicalName();
					try{
						strValue = (String)obj;
					}catch (Exception ee){
						bs= (byte[])obj;
					}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		if (bs != null)
			strValue = new String(bs);
		
		return strValue; 
	}

	/**
	 * Doubles every single quote so the text can sit inside a single-quoted SQL literal: it's
	 * becomes it''s.
	 */
	public static String processSQL(String sql) {
		sql = replace(sql,"'","''");
		return sql;
	}


	/**
	 * 清空目录
	 *
	 * @param file
	 *            File
	 * @throws IOException
	 */
	public static void cleanDir(File file) throws IOException {
		// Deletes everything inside file but keeps file itself; subdirectories are emptied by
		// deleteDir and then removed. If file is not a listable directory, listFiles gives null
		// and the resulting exception is caught and printed.
		try {
			File[] files = file.listFiles();
			File temp_file = null;
			for (int i = 0; i < files.length; i++) {
				temp_file = files[i];
				if (temp_file.exists() && temp_file.isDirectory()) {
					Util.deleteDir(temp_file);
					temp_file.delete();
				}
				if (temp_file.exists() && temp_file.isFile()) {
					temp_file.delete();
				}
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * 删除目录
	 *
	 * @param file
	 *            File
	 * @throws IOException
	 */
	public static void deleteDir(File file) throws IOException {
		// Deletes depth-first: children first, then file itself at 173. Each plain file gets up to
		// four delete attempts 200 ms apart, because iCount reaches 4 after the fourth failure and
		// 4 > iMaxTry ends the loop. Every exception, including a null listing, is swallowed, so a
		// partial deletion is silent.
		try {
			File[] files = file.listFiles();
			File temp_file = null;
			int iCount = 0; // 计数器
			int iMaxTry = 3;
			for (int i = 0; i < files.length; i++) {
				temp_file = files[i];
				if (temp_file.exists() && temp_file.isDirectory()) {
					Util.deleteDir(temp_file);
				}
				if (temp_file.exists() && temp_file.isFile()) {
					iCount = 0;
					while (true) {
						try {
							// 删除失败时重试。
							if (temp_file.delete())
								break;
						} catch (Exception exception) {
						}
						iCount++;
						if (iCount > iMaxTry)
							break;
						Thread.sleep(200);
					}
				}
			}
			file.delete();
		} catch (Exception e) {

		}

	}

	public static String v2u(String username) {

		if(username==null) return "";
		String str = username.replace('@', '-');
		str = str.replace('.', '-');

		return str;

	}
	/**
	 * user@example.com --> user
	 */
	public static String getUsername(String mailaddr) {
		// Cuts at the first '@'; null input or no '@' yields "".
		if (mailaddr == null) return "";
		int i = mailaddr.indexOf("@");
		if (i == -1) return "";
		return mailaddr.substring(0,i);
	}
	/**
	 * user@example.com --> example.com
	 */
	public static String getDomain(String mailaddr) {
		if (mailaddr == null)
			return "";
		// Returns everything after the first '@'; "a@" gives "", and any later '@' stays in the
		// result.
		int i = mailaddr.indexOf("@");
		if (i == -1)
			return "";
		try {
			return mailaddr.substring(i + 1);
		} catch (Exception e) {

		}
		return "";
	}
	public static String fixISO8859_Q(String str) {
		if (str == null)
			return "";
		// Searches a lowercased copy so the marker is found in any case; the offsets still apply
		// to the original str.
		String str_temp = str.toLowerCase();
		int i_start = str_temp.indexOf("=?iso-8859-1?q?");
		if (i_start == -1)
			return str;
		// 15 is the length of the marker, so i_start now points at the first encoded character.
		i_start = i_start + 15;
		int i_end = str.indexOf("?=", i_start);
		if (i_end == -1)
			return str;
		String str_1 = str.substring(i_start, i_end);
		if (str_1.equals(""))
			return str;
		String str_2 = Util.replace(str_1, " ", "=20");
		// Every occurrence of the encoded text anywhere in str gets its spaces turned into "=20",
		// e.g. "=?ISO-8859-1?Q?a b?=" becomes "=?ISO-8859-1?Q?a=20b?=". Only the first such
		// encoded word is examined.
		str = Util.replace(str, str_1, str_2);
		return str;
	}
	/**
	 * Strips at most one leading and one trailing double quote; a string made of a single quote
	 * character becomes "" after the first strip.
	 */
	public static String removeQuate(String str) {
		if (str == null)
			return "";
		if (str.startsWith("\""))
			str = str.substring(1);
		if (str.endsWith("\""))
			str = str.substring(0, str.length() - 1);
		return str;
	}

	/**
	 * Scratch runner that calls several helpers with fixed inputs, discards most results, prints
	 * the min result and waits for one byte on stdin.
	 */
	public static void main(String[] argv) {
		
		Util.splitfixedlength2returnby("", ";,", 2);
		boolean b = java.util.regex.Pattern.matches("a*b", "aaaaab");
		b = java.util.regex.Pattern.matches(".\\*@a\\.com", "a1@a.com");
		b = java.util.regex.Pattern.matches("\\*@a\\.com", "b1@a.com");
		b = java.util.regex.Pattern.matches("\\*@a\\.com", "b1@b.com");

		File dir1 = new File("e:\\temp\\dir1");
		try {
			Util.cleanDir(dir1);
		} catch (Exception e) {
		}

		countStringInString("sssfdddff", "/f");

		String s3=encodeURL("%28","gbk");

		String str="";
		str=null;

		try{
			String cmd[] = new String[3];
			cmd[0] = "\"\"c:\\mailsrv\\sa\\learn-spam.bat\"\"";
			cmd[1] = "\"\"c:\\mailsrv\\sa\"\"";
			cmd[2] = "\"\"c:\\mailsrv\\sa\\testspam.txt\"\"";
			File wp = new File("c:\\mailsrv\\sa");
			Util.exec(1, cmd, wp);
		}catch (Exception e) {
			e.printStackTrace();
		}
		
		int i1=-1;
		int i2=1;
		int i3=-1;
		int i4=4;
		
		int i = Util.min(i1, i2, i3, i4);
		
		System.out.println("min:"+i);
		
		
        byte[] bs;
		 bs = "~{0.:CU_>c@V2?5ZH}4N;n6/02EE~}".getBytes();
		 try{
			 str = new String(bs,"hz-gb-2312");
		 }catch (Exception e) {
			 e.printStackTrace();
		 }
		
		try{
			i = System.in.read();
		}catch (Exception e) {
			
		}
		
		
	}
	
	/**
	 * Returns the smallest non-negative argument and treats negatives as absent. The non-negatives
	 * are packed into ints, and index ends as their count minus one. Example min(-1,1,-1,4): ints
	 * = {1,4}, index 1, so the result is 1. If all four are negative, index is -1, no branch
	 * matches and -1 is returned.
	 */
	public static int min(int i1,int i2,int i3,int i4){
		int[] ints = new int[4];
		int index=0;
		if(i1>=0) {
			ints[index]=i1;
			index++;
		}
		if(i2>=0){
			ints[index]=i2;
			index++;
		}
		if(i3>=0){
			ints[index]=i3;
			index++;
		}
		if(i4>=0){
			ints[index]=i4;
			index++;
		}
		index--;
		if(index==0) return ints[0];

		if(index==1) return Math.min(ints[0], ints[1]);

		if(index==2){
			int k = Math.min(ints[0], ints[1]);
			return Math.min(ints[2], k); 
		}
		
		if(index==3){
			int k1 = Math.min(ints[0], ints[1]);
			int k2 = Math.min(ints[2], k1);
			return Math.min(ints[3], k2); 
		}
		return -1;
		
	}
	
	/**
	 * from邮件地址解码
	 */
	public static String decode(String str, String str_os,
			String str_browser) {
		// Decodes the MIME encoded words of a header value one after another, always picking the
		// earliest remaining marker. Markers are searched in the lowercased str_temp so case
		// doesn't matter, slices come from the untouched str, and substitutions go into str_clone.
		// Because positions never come from str_clone, replacements of a different length don't
		// shift later searches.
		String str_temp = str.toLowerCase();
		int i_gb_start = -1;
		int i_gbk_start = -1;
		int i_iso_start = -1;
		int i_hz_start = -1;

		i_gb_start = str_temp.indexOf("=?gb2312?");
		i_gbk_start = str_temp.indexOf("=?gbk?");
		i_iso_start = str_temp.indexOf("=?iso-8859-1?");
		i_hz_start = str_temp.indexOf("=?hz-gb-2312?");

		int i_start = -1;
		int i_end = -1;
		
		int from_last=-1;  //根据这次流程赋值的结束位置,计算反馈结果字符串到本次的起始位置. 然后据此来设置下次循环的开始位置.

		String str_1 = "";
		String str_2 = "";
		boolean b_flag = false;
		String str_clone = new String(str);

		while (true) {
			if (i_gb_start == -1 && i_gbk_start == -1 && i_iso_start == -1
					&& i_hz_start == -1)
				break;
			b_flag = true;
			// min ignores the -1 of markers that were not found, so the earliest marker present
			// wins.
			i_start = Util.min(i_gb_start, i_gbk_start, i_iso_start, i_hz_start);
			if (i_start == i_gb_start) {
				// The "?=" search starts past the marker plus two characters, skipping the
				// encoding letter and its '?'. For "=?gbk?Q?=C4?=" the search starts at 8 and
				// finds the end at 11, whereas searching from 0 would stop at the "?=" at 7.
				i_end = str.indexOf("?=", i_start + 9 + 2);
			} else if (i_start == i_gbk_start) {
				i_end = str.indexOf("?=", i_start + 6 + 2);
			} else if (i_start == i_iso_start) {
				i_end = str.indexOf("?=", i_start + 13 + 2);
			} else if (i_start == i_hz_start) {
				i_end = str.indexOf("?=", i_start + 13 + 2);
			} else {
				i_end = str.indexOf("?=");
			}
			// An unterminated word ends decoding; words already replaced stay replaced.
			if (i_end == -1)
				break;

			// Together with 391 this sets from_last to i_end + 2: for a 30-character str with
			// i_end 20, from_last is first 8, then 30 - 8 = 22, just past "?=", where the next
			// marker searches begin.
			from_last = str.length() - (i_end + 2);

			str_1 = str.substring(i_start, i_end + 2);
			str_2 = sigleDecode(str_1, str_os, str_browser);
			// replace substitutes every identical copy of the word in str_clone at once.
			str_clone = Util.replace(str_clone, str_1, str_2);

			from_last = str.length() - from_last;

			i_gb_start = str_temp.indexOf("=?gb2312?", from_last);
			i_gbk_start = str_temp.indexOf("=?gbk?", from_last);
			i_iso_start = str_temp.indexOf("=?iso-8859-1?", from_last);
			i_hz_start = str_temp.indexOf("=?hz-gb-2312?", from_last);

		}
		// Input without any recognised encoded word is recoded as a whole from the os charset to
		// the browser charset.
		if (!b_flag) {
			str_clone = Util.formatRequest(str_clone, str_os, str_browser);
			return str_clone;
		} else {
			return str_clone;
		}
	}
	/**
	 * Decides per encoded word. gb2312, hz-gb-2312 and gbk words come back unchanged. iso-8859-1
	 * words, and words with none of these markers, go through formatRequest; Q-encoded iso words
	 * first get their spaces fixed by fixISO8859_Q. An empty string is returned as is.
	 */
	public static String sigleDecode(String str, String os, String browser) {
		// =?gb2312?B?zPLQ0LTt?=
		boolean b_gb = false;
		String str_1 = str.toLowerCase();

		if (str_1.indexOf("=?gb2312?") != -1)
			b_gb = true;
		if (str_1.indexOf("=?hz-gb-2312?") != -1)
			b_gb = true;
		if (str_1.indexOf("=?gbk?") != -1)
			b_gb = true;

		boolean fix = false;
		if (str_1.indexOf("=?iso-8859-1?") != -1) {
			b_gb = false;
			if (str_1.indexOf("=?iso-8859-1?q?") != -1)
				fix = true;
		}

		if (str_1.equals("")) {
			b_gb = true;
		}

		if (fix) {
			str = Util.fixISO8859_Q(str);
		}

		if (!b_gb) {
			str = Util.formatRequest(str, os, browser);
		}
		return str;
	}
	/**
	 * Takes the first header line in strs and extracts the text after "filename=" up to the next
	 * ';' or the end of the line. For attachment; filename="a b.txt" it yields a b.txt after
	 * removeQuate, and that is then run through decode. A null array, a blank first line or no
	 * "filename=" gives "".
	 */
	public static String decodeFilename(String[] strs, String os,
			String browser) {
		String filename = "";
		if (strs != null) {
			filename = strs[0];
			if (filename == null)
				return "";
			filename = filename.trim();
			if (filename.equals(""))
				return "";
			filename.toLowerCase();
			int i = filename.indexOf("filename=");
			if (i < 0)
				return "";
			int last_i = filename.indexOf(";", i);
			if (last_i < 0)
				last_i = filename.length();
			String str = filename.substring(i + 9, last_i);
			// 去掉引号
			str = Util.removeQuate(str);
			// 信件内容解码
			str = decode(str, os, browser);
			return str;
		}
		return "";
	}

	/**
	 * getEmailDate本地化后显示的格式
	 *
	 * @param ldate
	 *            long
	 * @return String
	 */
	public static String toLocalDate(long ldate) {
		Date date = new Date(ldate);
		return toLocalDate(date);
	}

	/**
	 * getEmailDate本地化后显示的格式
	 *
	 * @param date
	 *            Date
	 * @return String
	 */
	public static String toLocalDate(Date date) {
		// Uses the deprecated Date getters, which work in the default time zone, to build
		// yyyy-MM-dd HH:mm:ss; formatDateNum pads every field except the year to two digits.
		int i_year = date.getYear() + 1900;
		int i_month = date.getMonth() + 1;
		int i_day = date.getDate();
		int i_hour = date.getHours();
		int i_min = date.getMinutes();
		int i_second = date.getSeconds();
		String str_temp = i_year+"-"+formatDateNum(String.valueOf(i_month))+"-"+formatDateNum(String.valueOf(i_day))+" "+formatDateNum(String.valueOf(i_hour))+":"+formatDateNum(String.valueOf(i_min))+":"+formatDateNum(String.valueOf(i_second));
		return str_temp;
	}

	/**
	 * getEmailDate本地化后显示的格式
	 *
	 * @param date
	 *            Date
	 * @return String
	 */
	public static String toLocalDateM(Date date) {
		// Same fields as toLocalDate, but month and day are left unpadded and seconds are omitted:
		// year-M-d HH:mm.
		int i_year = date.getYear() + 1900;
		int i_month = date.getMonth() + 1;
		int i_day = date.getDate();
		int i_hour = date.getHours();
		int i_min = date.getMinutes();
		int i_second = date.getSeconds();
		String str_temp = i_year + "-" + i_month + "-" + i_day + " "
		+ formatDateNum(String.valueOf(i_hour)) + ":"+formatDateNum(String.valueOf(i_min));
		return str_temp;
	}

	/**
	 * Left-pads a one-digit string to two digits: "7" becomes "07", while "12" becomes "012" and
	 * then "12". A longer string loses only its first added character, so "123" stays "123".
	 */
	public static String formatDateNum(String str){
		str = "0" + str;
		if (str.length() > 2)
			str = str.substring(1);
		return str;
	}
	/**
	 * Percent-encodes every byte of the trimmed string in clientCharset, letters included, using
	 * lowercase hex: byte 0xD6 becomes "%d6". An unsupported charset throws before str is cleared,
	 * so the trimmed input is returned.
	 */
	public static String formatBGHref(String str,String clientCharset) {
		if(str==null) str="";
		str = str.trim();
		try{
			byte[] bs = str.getBytes(clientCharset);
			String str_temp = "";
			str="";
			int iTemp=0;
			for(int i=0;i<bs.length;i++){
				iTemp =bs[i]&0xff;
				str_temp = "%"+Integer.toHexString(iTemp);
				str+=str_temp;
			}
		}catch(Exception e)
		{
			
		}
		return str;
	}

	public static String getTestWapUnicode(){
		String str="";
		
		// Fixed non-ASCII sample written with Unicode escapes.
		str ="\u4e2d\u6587\u6d4b\u8bd5";
		
		return str;
	}
	/**
	 * Encodes the trimmed string with the os charset and decodes those bytes with the browser
	 * charset, so text that was read as os bytes is re-read as browser text. Null or blank input
	 * gives "", and an unknown charset name leaves the trimmed input unchanged.
	 */
	public static String formatRequest(String str, String os, String browser) {
		if (str == null)
			str = "";
		str = str.trim();
		if (str.equals(""))
			return "";
		try {
			byte[] bs = str.getBytes(os);
			str = new String(bs, browser);
		} catch (Exception e) {

		}
		return str;
	}
	/**
	 * Opposite direction of formatRequest: browser-charset bytes are decoded as the os charset.
	 * Blank input is not short-circuited here.
	 */
	public static String GBToISO(String str, String browser, String os) {
		if (str == null)
			str = "";
		str = str.trim();
		try {
			byte[] bs = str.getBytes(browser);
			str = new String(bs, os);
			return str;
		} catch (Exception e) {
		}
		return str;
	}
	/**
	 * Maps a browser language tag to a Java charset name, ignoring case: zh-tw and zh-hk map to
	 * Big5, any tag containing "en-" maps to iso-8859-1, and everything else, null included, maps
	 * to GBK.
	 */
	public static String langToEncoding(String encode){
		if(encode==null) return "GBK";
		encode = encode.toLowerCase();
		
		if(encode.equals("zh-cn")) return "GBK";
		
		if(encode.equals("zh-tw")) return "Big5";
		
		if(encode.equals("zh-hk")) return "Big5";
		
		if(encode.equals("zh-mo")) return "GBK";
		
		if(encode.indexOf("en-")!=-1)
			{
			//找到
	        return "iso-8859-1";
			}
		
		return "GBK";
	}

	/**
	 * 处理邮件头,邮件内容Encoding.<br>
	 * gb2312, x-gbk="GBK", big5="Big5"
	 */
	public static String getCharset(String orgset) {
		// gb2312 and x-gbk map to GBK; big5, or any label containing big5 after its first
		// character, maps to Big5. Any other label is returned exactly as given, untrimmed.
		String tempC = orgset.trim().toLowerCase();
		if (tempC.equals("gb2312"))
			return "GBK";
		else if (tempC.equals("big5"))
			return "Big5";
		else if (tempC.equals("x-gbk"))
			return "GBK";
		else if (tempC.indexOf("big5") > 0)
			return "Big5";

		return orgset;
	}


	/**
	 * Splits on a literal delimiter, not a regex, and keeps empty pieces: split("a;;b;", ";")
	 * gives {"a","","b",""}. Null or empty input gives {""}, and a null or empty delimiter gives
	 * {in}.
	 */
	public static String[] split(String in, String dism) {
		String[] o = { "" };
		if (in == null) {
			return o;
		} else if (in.equals("")) {
			return o;
		}
		if (dism == null) {
			o[0] = in;
			return o;
		} else if (dism.equals("")) {
			o[0] = in;
			return o;
		}
		Stack stk = new Stack();
		String[] out;
		int size;
		int i_len = dism.length();
		int i_1 = 0;
		String temp_str = in;
		while (true) {
			i_1 = temp_str.indexOf(dism);
			if (i_1 == -1) {
				stk.push(temp_str);
				break;
			} else {
				String str_1 = temp_str.substring(0, i_1);
				temp_str = temp_str.substring(i_1 + i_len);
				stk.push(str_1);
			}
		}
		// Pieces were pushed in order and are popped into out from the end, so out keeps the input
		// order.
		size = stk.size();
		out = new String[size];
		for (int i = 0; i < size; i++) {
			out[size - i - 1] = stk.pop().toString();
		}
		return out;
	}
	/**
	 * 代替split()的一种方式，效率高
	 * @param in
	 * @param dism
	 * @return
	 * Vector
	 */
	public static Vector splitV(String in, String dism) {
		// Same splitting as split, but pieces are appended straight to a Vector; null or empty
		// input gives an empty Vector rather than one empty element.
		Vector v=new Vector();
		if (in == null) {
			return v;
		} else if (in.equals("")) {
			return v;
		}
		if (dism == null) {
			v.add(in);
			return v;
		} else if (dism.equals("")) {
			v.add(in);
			return v;
		}
		int i_len = dism.length();
		int i_1 = 0;
		String temp_str = in;
		while (true) {
			i_1 = temp_str.indexOf(dism);
			if (i_1 == -1) {
				v.add(temp_str);
				break;
			} else {
				String str_1 = temp_str.substring(0, i_1);
				temp_str = temp_str.substring(i_1 + i_len);
				v.add(str_1);
			}
		}
		return v;
	}

	public static String replaceReturn2Space(String in) {
		String instr = "";
		instr = in;
		// CRLF is replaced before lone LF and CR so each pair becomes one space, not two.
		instr = replace(instr, "\r\n", " ");
		instr = replace(instr, "\n", " ");
		instr = replace(instr, "\r", " ");
		return instr;
	}

	public static String htmlspecialchars(String in, boolean nl2br, boolean space2nbsp) {
		if (in == null) {
			in = "";
			return in;
		}
		String instr = "";
		instr = in;
		// & is escaped first so the ampersands of later entities aren't escaped again: "<" ends as
		// "&lt;", not "&amp;lt;". Single quotes are left alone, and with nl2br a lone CR is kept.
		instr = replace(instr, "&", "&amp;");
		instr = replace(instr, "\"", "&quot;");
		instr = replace(instr, "<", "&lt;");
		instr = replace(instr, ">", "&gt;");
		if (nl2br) {
			instr = replace(instr, "\r\n", "<br/>");
			instr = replace(instr, "\n", "<br/>");
		}
		if (space2nbsp)
			instr = replace(instr, " ", "&nbsp;");
		return instr;
	}

	public static String htmlspecialchars_equot(String in, boolean nl2br, boolean space2nbsp) {
		if (in == null) {
			in = "";
			return in;
		}
		String instr = "";
		instr = in;
		instr = replace(instr, "&", "&amp;");
		// Unlike htmlspecialchars, double quotes become a backslash followed by "&quot;", and
		// single quotes get a backslash prefix.
		instr = replace(instr, "\"", "\\&quot;");
		instr = replace(instr, "\'", "\\\'");
		instr = replace(instr, "<", "&lt;");
		instr = replace(instr, ">", "&gt;");
		if (nl2br) {
			instr = replace(instr, "\r\n", "<br/>");
			instr = replace(instr, "\n", "<br/>");
		}
		if (space2nbsp)
			instr = replace(instr, " ", "&nbsp;");
		return instr;
	}

	public static String filespecialchars(String in) {
		if (in == null) {
			in = "";
			return in;
		}
		String instr = "";
		instr = in;
		// '/', '\\', '#', ',', ';' and '.' all become '_': "a/b.txt" turns into "a_b_txt".
		instr = replace(instr, "/", "_");
		instr = replace(instr, "\\", "_");
		instr = replace(instr, "#", "_");
		instr = replace(instr, ",", "_");
		instr = replace(instr, ";", "_");
		instr = replace(instr, ".", "_");
		return instr;
	}

	/**
	 * Replaces every literal occurrence of org. A null str or null org returns str unchanged, and
	 * a null value deletes the matches.
	 */
	public static String replace(String str, String org, String value) {
		if (str == null)
			return str;
		if (org == null)
			return str;
		if (value == null)
			value = "";
		int i_len = org.length();
		int i_1 = 0;
		String temp_str = str;
		int i = 0;
		int len = value.length();
		while (true) {
			i_1 = temp_str.indexOf(org, i);
			if (i_1 == -1) {
				break;
			} else {
				String str_1 = temp_str.substring(0, i_1);
				String str_2 = temp_str.substring(i_1 + i_len);
				temp_str = str_1 + value + str_2;
				// The search resumes just after the inserted text, so a value containing org is
				// not rescanned: replace("aa","a","ab") gives "abab".
				i = i_1 + len;
			}
		}
		return temp_str;
	}

	/**
	 * Percent-encodes only characters that take more than one byte in GBK, as %xx%xx of their
	 * first two bytes; single-byte characters pass through. If GBK is unavailable, every character
	 * is treated as single-byte.
	 */
	public static String decodeURL(String url) {
		int len = url.length();
		String temp_str = "";
		String temp_url = "";
		String str_1 = "";
		byte[] bs = null;
		for (int i = 0; i < len; i++) {
			temp_str = url.substring(i, i + 1);
			try {
				bs = temp_str.getBytes("gbk");
			} catch (Exception e) {
				bs = new byte[1];
			}
			if (bs.length == 1) {
				temp_url = temp_url + temp_str;
			} else {
				// Integer.toHexString of a negative byte gives eight digits such as "ffffffd6", so
				// only the last two are kept.
				str_1 = Integer.toHexString(bs[0]);
				str_1 = str_1.substring(str_1.length() - 2, str_1.length());
				temp_url = temp_url + "%" + str_1;
				str_1 = Integer.toHexString(bs[1]);
				str_1 = str_1.substring(str_1.length() - 2, str_1.length());
				temp_url = temp_url + "%" + str_1;
			}
		}
		return temp_url;
	}

	/**
	 * 会有空格,实际上是空格的最后一个
	 *
	 * @param str
	 *            String
	 * @return String
	 */
	public static String getLastWord(String str) {
		// Returns the last whitespace-separated token: "a b  c " gives "c"; null or blank input
		// gives "".
		if (str == null)
			return "";
		str = str.trim();
		StringTokenizer stk = new StringTokenizer(str);
		String temp_str = "";
		while (stk.hasMoreTokens()) {
			temp_str = stk.nextToken();
		}
		return temp_str;
	}


	/**
	 * 向下
	 *
	 * @param v
	 *            Vector
	 * @param index
	 *            int
	 */
	public static void downVector(Vector v, int index) {
		// Moves the element at index one place toward the end; it does nothing when index is
		// already the last position or beyond.
		if (index >= v.size() - 1)
			return;
		if (v.size() == 0)
			return;
		Object obj = v.elementAt(index);
		v.removeElementAt(index);
		v.insertElementAt(obj, index + 1);
	}

	/**
	 * 向上
	 *
	 * @param v
	 *            Vector
	 * @param index
	 *            int
	 */
	public static void upVector(Vector v, int index) {
		// Moves the element at index one place toward the front; it does nothing for index 0 or
		// out-of-range indexes.
		if (index > v.size() - 1)
			return;
		if (index < 1)
			return;
		if (v.size() == 0)
			return;
		Object obj = v.elementAt(index);
		v.removeElementAt(index);
		v.insertElementAt(obj, index - 1);
	}

	/**
	 * 对文本做预格式处理
	 *
	 * @param str
	 *            String
	 * @return String
	 */
	public static String formatTextPlain(String str,boolean bhref) {
		// Escapes HTML first, then, when bhref is set, links URLs and mail addresses with
		// gnu.regexp, and finally converts line breaks and spaces and wraps the result in html and
		// body tags. Any regex error is swallowed and the text is left unlinked.
		str = htmlspecialchars(str, false, false);

		if(bhref){
			try {
				// The URL match needs a trailing whitespace character, which $4 puts back, so a
				// URL at the very end of the text is not linked.
				RE uri = new RE("(http\\:\\/\\/)((\\S)*)(\\s|\\r|\\n|\\t)", RE.REG_ICASE);
				str = uri.substituteAll(str,"<a href=\"http://$2\">$1$2</a>$4");

				// An address needs a colon or whitespace on both sides; the delimiters are
				// restored through $1 and $7.
				RE mail = new RE("(\\:|\\r|\\n|\\t|\\s)(([^\\:\\r\\n\\t\\s])+)(@)((\\S)+)(\\:|\\r|\\n|\\t|\\s)", RE.REG_ICASE);
				str = mail.substituteAll(str, "$1<a href=\"mailto:$2$4$5\">$2$4$5</a>$7");
			} catch (Exception e) {

			}
		}
		// Line breaks and spaces are converted after linking so the patterns can see them.
		str = replace(str, "\r\n", "<br/>");
		str = replace(str, "\n", "<br/>");
		str = replace(str, " ", "&nbsp;");
		// The space-to-&nbsp; step also hit the space inside generated anchor tags, and this
		// restores it.
		str = replace(str, "<a&nbsp;href", "<a href");
		str="<html><body>" + str + "</body></html>";
		return str;
	}

	/**
	 * Returns the lowercased text after the last dot: "a.tar.GZ" gives "gz"; null or no dot gives
	 * "".
	 */
	public static String getFileExt(String filename){
		if(filename==null) return "";
		int iExt = filename.lastIndexOf(".");
		if(iExt==-1) return "";
		String sExt = filename.substring(iExt+1);
		return sExt.toLowerCase();
	}
	/**
	 * 正文每行前添加 ">"
	 * @param str
	 * @return
	 * String
	 */
	public static String formatReturnContent(String str){
		// Quotes a reply body: a '>' is added after every CRLF, and two quoted lines are
		// prepended, the second of which supplies the '>' for the first line of str. Lines broken
		// by a bare LF get no marker.
		str = replace(str,"\r\n","\r\n>");
		str="\r\n>\r\n>"+str;
		return str;
	}
	/**
	 * Copies in 2048-byte chunks; FileOutputStream creates or truncates target. Errors are only
	 * printed.
	 */
	public static void copyFile(String source, String target) {
		try {
			FileInputStream fis = new FileInputStream(source);
			FileOutputStream fos = new FileOutputStream(target);
			int i = 0;
			byte[] bsTemp = new byte[2048];
			while ((i = fis.read(bsTemp)) != -1) {
				fos.write(bsTemp, 0, i);
			}
			fis.close();
			fos.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public static void copyFile(String source, String target,long iBeginIndex) {
		try {
			FileInputStream fis = new FileInputStream(source);
			FileOutputStream fos = new FileOutputStream(target);
			// Skips the first iBeginIndex bytes of source before copying the rest.
			fis.skip(iBeginIndex);
			int i = 0;
			byte[] bsTemp = new byte[2048];
			while ((i = fis.read(bsTemp)) != -1) {
				fos.write(bsTemp, 0, i);
			}
			fis.close();
			fos.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	/**
	 * Appends source from offset iBeginIndex at fos's current pointer; fos stays open for the
	 * caller.
	 */
	public static void copyFile(String source, RandomAccessFile fos,long iBeginIndex) {
		try {
			FileInputStream fis = new FileInputStream(source);
			fis.skip(iBeginIndex);
			int i = 0;
			byte[] bsTemp = new byte[2048];
			while ((i = fis.read(bsTemp)) != -1) {
				fos.write(bsTemp, 0, i);
			}
			fis.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	public static void copyFile(RandomAccessFile source, RandomAccessFile fos,long iBeginIndex) {
		try {
			// Copies from offset iBeginIndex to the end of source, writing at fos's current
			// pointer; neither file is closed here.
			source.seek(iBeginIndex);
			int i = 0;
			byte[] bsTemp = new byte[2048];
			while ((i = source.read(bsTemp)) != -1) {
				fos.write(bsTemp, 0, i);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	/**
	 * 设置指定位置的字节数组
	 * 
	 * @param f
	 *            RandomAccessFile
	 * @param pos
	 *            long
	 * @param bs
	 *            byte[]
	 * @param iOff
	 *            int
	 * @param iLen
	 *            int
	 * @throws IOException
	 */
	public static void setFileBytes(RandomAccessFile f,long pos,byte[] bs,int iOff,int iLen)throws IOException {
		// Leaves the file pointer just after the written range, as setFileByte and getFileByte do
		// after their byte.
		f.seek(pos);
		f.write(bs,iOff,iLen);
	}
	/**
	 * 设置文件中指定位置的字节值．
	 * 
	 * @param f
	 *            RandomAccessFile
	 * @param pos
	 *            long
	 * @param b
	 *            byte
	 * @throws IOException
	 */
	public static void setFileByte(RandomAccessFile f, long pos, byte b) throws IOException {
		f.seek(pos);
		f.writeByte(b);
	}
	/**
	 * 获得文件某一个位置的字节值
	 * 
	 * @param f
	 *            RandomAccessFile
	 * @param pos
	 *            long
	 * @return byte
	 * @throws IOException
	 */
	public static byte getFileByte(RandomAccessFile f, long pos) throws IOException {
		f.seek(pos);
		byte b = f.readByte();
		return b;
	}

	/**
	 * 合并文件
	 * 
	 * @param rafTarget
	 *            RandomAccessFile    目标
	 * @param fos
	 *            RandomAccessFile 参照
	 * @param lBeginIndex
	 *            long
	 * @param lLen
	 *            long
	 * @throws IOException
	 */
	public static void catFile(RandomAccessFile rafTarget, RandomAccessFile fos,long lBeginIndex, long lLen)throws IOException {

		// Copies exactly lLen bytes of fos, starting at lBeginIndex, to rafTarget's pointer, and
		// then leaves fos positioned at lBeginIndex + lLen even if the source ended earlier. A
		// negative lLen does nothing.
		if (lLen >= 0){
			
			long lPer = 0;
			long lCur = 0;
			boolean bEnd = false;
			byte[] bsOrg = new byte[2048];
			int iRead = 0;
			fos.seek(lBeginIndex);
			int iOrgRead = 0;
			byte[] bsOrgTemp = null;
			// 读取文件的相应数据，把数据取出放于数组bsOrg中。
			long lSubLen = lLen;
			
			while ((iRead = fos.read(bsOrg)) > 0) {
				bsOrgTemp = null;
				lCur = fos.getFilePointer();
				lPer = lCur;
				iOrgRead = iRead;

				// 如果读取的数据大于设定的范围,计算有效数据个数,
				if (lSubLen - iRead < 0) {
					iRead = (int) lSubLen;
					bEnd = true;
				}
				// Short chunks are copied to an array of exact size because write(byte[]) writes
				// the whole array.
				if (iRead < 2048) {
					bsOrgTemp = new byte[iRead];
					System.arraycopy(bsOrg, 0, bsOrgTemp, 0, iRead);
				} else {// 相等的处理。
					bsOrgTemp = bsOrg;
				}
				rafTarget.write(bsOrgTemp);
				lSubLen = lSubLen - iRead;
				if (bEnd)
					break;
			}// end of while(iRead){
			fos.seek(lBeginIndex + lLen);
			
		}
	}

	/**
	 * 合并文件：把fsrc的全部内容写入rafTarget。
	 * 
	 * @param rafTarget
	 *            RandomAccessFile
	 * @param fsrc
	 *            File
	 */
	public static void catFile(RandomAccessFile rafTarget, File fsrc) {
		// Appends all of fsrc at rafTarget's current pointer.
		try{
			FileInputStream fis = new FileInputStream(fsrc);
			int i = 0;
			byte[] bsTemp = new byte[2048];
			while ((i = fis.read(bsTemp)) != -1) {
				rafTarget.write(bsTemp, 0, i);
			}
			fis.close();
		}catch(Exception e){
			e.printStackTrace();
		}
	}
	
	/**
	 * Copies fsrc line by line, writing the bytes of each line that ReadLineInput.ReadLine returns
	 * followed by CR LF (13, 10), until ReadLine returns null. lReadBytes, bb and temp_bs are
	 * reused across all calls.
	 */
	public static void catFile_ByLine(RandomAccessFile rafTarget, File fsrc) {
		try{
			RandomAccessFile fis = 
				new RandomAccessFile(fsrc.getAbsolutePath(), "r");
			int i = 0;
			byte[] bsTemp = null;
			try {
				LongObj lReadBytes = new LongObj();
				ByteBuffer bb = new ByteBuffer();
				byte[] temp_bs = new byte[1024]; 
				while ((bsTemp = ReadLineInput.ReadLine(fis,false,lReadBytes,bb,temp_bs)) != null) {
					rafTarget.write(bsTemp);
					rafTarget.writeByte((byte)13);
					rafTarget.writeByte((byte)10);
				}
			} catch (IOException ioe) {
				ioe.printStackTrace();
			}			
			fis.close();
		}catch(Exception e){
			e.printStackTrace();
		}
	}
	
	public static void copyFile(File source, File target) {
		try {
			FileInputStream fis = new FileInputStream(source);
			FileOutputStream fos = new FileOutputStream(target);
			int i = 0;
			byte[] bsTemp = new byte[2048];
			while ((i = fis.read(bsTemp)) != -1) {
				fos.write(bsTemp, 0, i);
			}
			fis.close();
			fos.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * 把gb2312字符串变成iso-8859-1字符串
	 * 
	 * @param str
	 *            String
	 * @return String
	 */
	public static String conv(String str) {
		// Re-reads GB2312 bytes as ISO-8859-1 characters, one character per byte, so convi
		// restores the text exactly when every character was GB2312-encodable. Null input or an
		// encoding error gives null.
		try{
			if(str==null) return null;
		}catch (Exception ex){
			return null; 
		}
		
		try {
			byte[] bs = str.getBytes("gb2312");
			String str_temp = new String(bs, "iso-8859-1");
			return str_temp;
		} catch (Exception e) {
		   
			e.printStackTrace();
		}
		return null;
	}
	/**
	 * conv's inverse
	 * @param str
	 * @return
	 */
	public static String convi(String str) {
		// Turns each character back into one byte with ISO-8859-1 and decodes the bytes as GB2312.
		try{
		if(str==null) return null;
		}catch (Exception ex){
			return null;
		}
		
		try {
			byte[] bs = str.getBytes("iso-8859-1");			
			String str_temp = new String(bs, "gb2312");
			return str_temp;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}
	/**
	 *  per method改变字节的读取次序．
	 * 
	 * @param raf
	 *            RandomAccessFile
	 * @param osengian
	 *            int
	 * @return int
	 */
	public static int ReadOSInt(RandomAccessFile raf, int osengian) {


		// osengian 0 reads big-endian with readInt, and any other value reads little-endian: bytes
		// 01 02 03 04 give 0x04030201. Any error, end of file included, returns 0, which looks the
		// same as a stored 0.
		try{
			if(osengian==0){
				return raf.readInt();
			}
		}catch (Exception e){
			e.printStackTrace();
			return 0;
		}
		int iRet = 0;
		try{
			int b1,b2,b3,b4;
			// & 0xff undoes the sign extension of readByte, so byte 0xFF adds 255 rather than -1.
			b1 = raf.readByte(); b1 &=0xff;
			b2 = raf.readByte(); b2 &=0xff;
			b3 = raf.readByte(); b3 &=0xff;
			b4 = raf.readByte(); b4 &=0xff;
			iRet = (b4<<24)|((b3<<16)+(b2<<8)+b1);
			return iRet;
		}catch (Exception e){
			e.printStackTrace();
			return 0;
		}

	}

	/**
	 * 向一个文件中写入int值，同样按照大小尾写入
	 * 
	 * @param raf
	 *            RandomAccessFile
	 * @param osengian
	 *            int
	 * @param iValue
	 *            int
	 */
	public static void WriteOSInt(RandomAccessFile raf,
		int osengian, int iValue) {
		// Mirror of ReadOSInt: 0 writes big-endian with writeInt, any other value writes the
		// lowest byte first, so 0x04030201 becomes 01 02 03 04.
		try{
		if (osengian == 0) {
			
			raf.writeInt(iValue);
			return;
		}
		}catch (Exception ex){
			return ;
		}
		
		try {
			int b;
			b = iValue & 0xff;
			raf.writeByte(b);
			b = iValue >> 8 & 0xff;
			raf.writeByte(b);
			b = iValue >> 16 & 0xff;
			raf.writeByte(b);
			b = iValue >> 24 & 0xff;
			raf.writeByte(b);
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	/**
	 * 按大小尾从raf读取一个long
	 * 
	 * @param raf
	 *            RandomAccessFile
	 * @param osengian
	 *            int
	 * @return long
	 */
	public static long ReadOSLong(RandomAccessFile raf, int osengian) {
		try{
		if (osengian == 0) {
			return raf.readLong();
		}
		}catch (Exception ex){
			return 0;
		}

		try {
			// b1 to b8 are long so that shifts of 32 to 56 bits don't wrap as int shifts would.
			long b1,b2,b3,b4,b5,b6,b7,b8;
			b1 = raf.readByte();b1 &=0xff;
			b2 = raf.readByte();b2 &=0xff;
			b3 = raf.readByte();b3 &=0xff;
			b4 = raf.readByte();b4 &=0xff;
			b5 = raf.readByte();b5 &=0xff;
			b6 = raf.readByte();b6 &=0xff;
			b7 = raf.readByte();b7 &=0xff;
			b8 = raf.readByte();b8 &=0xff;
			
			long iRet = 0L;
			iRet =((b8 << 56))+(b7<<48)+(b6<<40)+(b5<<32)+((b4 << 24) + (b3 << 16)+ (b2 << 8)+ b1);
			return iRet;
		} catch (Exception e) {
			return 0;
		}

	}

	/**
	 * Mirror of ReadOSLong: 0 writes big-endian with writeLong, any other value writes eight
	 * bytes, lowest first.
	 */
	public static void WriteOSLong(RandomAccessFile raf,
		   int osengian, long iValue) {
		try{	
		if (osengian == 0) {
			raf.writeLong(iValue);
			return;
		}
		}catch (Exception ex){
			return;
		}
		
		try{
			long b = 0L;
			b = iValue&0xff;
			raf.writeByte((int)b);
			b = (iValue>>8)&0xff;
			raf.writeByte((int)b);
			b = (iValue>>16)&0xff;
			raf.writeByte((int)b);
			b = (iValue>>24)&0xff;
			raf.writeByte((int)b);
			b=(iValue>>32)&0xff;
			raf.writeByte((int)b);
			b=(iValue>>40)&0xff;
			raf.writeByte((int)b);
			b=(iValue>>48)&0xff;
			raf.writeByte((int)b);
			b=(iValue>>56)&0xff;
			raf.writeByte((int)b);
		}catch (Exception e){
			e.printStackTrace();
		}
	}

	/**
	 * Null or unparsable input gives 0, as in the long and float variants below, so a stored 0
	 * can't be told apart from a failure.
	 */
	public static int getInt4String(String iStr) {
		int i = 0;
		try {
			i = Integer.parseInt(iStr);
		} catch (Exception e) {
			i = 0;
		}
		return i;
	}

	/**
	 * Only "true" in any case gives true; null and every other string give false.
	 */
	public static boolean getBool4String(String bStr) {
		if(bStr==null) return false;
		boolean b = false;
		if (bStr.toLowerCase().equals("true"))
			b = true;
		return b;
	}

	public static long getLong4String(String lStr) {
		long i = 0;
		try {
			i = Long.parseLong(lStr);
		} catch (Exception e) {
			i = 0;
		}
		return i;
	}
	public static float getFloat4String(String fStr) {
		float f;
		try {
			f = Float.parseFloat(fStr);
		} catch (Exception e) {
			f = 0;
		}
		return f;
	}
	public static String getStr4Bool(boolean b) {
		if (b)
			return "TRUE";
		return "FALSE";
	}
	/**
	 * Returns the first element cast to String, or "" for an empty list.
	 */
	public static String getFirstString(ArrayList al) {
		int iSize = al.size();
		String strTemp = "";
		if (iSize == 0) {
			strTemp = "";
		} else {
			strTemp = (String) al.get(0);
		}
		return strTemp;
	}
	/**
	 * 0 is treated as no date and gives ""; other values use the default locale and time zone.
	 */
	public static String getDateFromLong_str(long l) {
		if (l == 0)
			return "";
		try {
			Date d = new Date(l);
			return d.toLocaleString();
		} catch (Exception exception) {
			return "";
		}
	}
	/**
	 * Tries yyyy-MM-dd kk:mm:ss, then yyyy-MM-dd kk:mm, then yyyy-MM-dd, and returns null if none
	 * fits. The ParsePosition form returns null instead of throwing, and the index is reset before
	 * each retry. Text after a matching prefix is ignored, and kk takes hours 1 to 24.
	 */
	public static Date getDateFromString(String strDate) {

		Date tempDate = null;

		SimpleDateFormat sd = new SimpleDateFormat("yyyy-MM-dd kk:mm:ss");
		ParsePosition pp = new ParsePosition(0);
		tempDate = (Date) sd.parse(strDate, pp);
		// 另一种yyyy-MM-dd kk:mm 格式
		if (tempDate == null) {
			sd.applyPattern("yyyy-MM-dd kk:mm");
			pp.setIndex(0);
			tempDate = (Date) sd.parse(strDate, pp);
		}
		// 另一种yyyy-MM-dd 格式
		if (tempDate == null) {
			sd.applyPattern("yyyy-MM-dd");
			pp.setIndex(0);
			tempDate = (Date) sd.parse(strDate, pp);
		}
		return tempDate;
	}

	/**
	 * Reads one CRLF-terminated line, a read at a time, using only buf[0], and returns its bytes
	 * without the CR LF. A bare LF, or a CR not followed by LF, stays in the line. End of stream
	 * before a CRLF, or 4096 bytes without one, returns null and discards what was read. Both
	 * pooled objects are returned on every non-throwing exit.
	 */
	public static byte[] readLine(InputStream in) throws IOException {

		byte[] buf = (byte[]) ByteArray1PoolManager.SINGLETON.getObject();
		int i = 0;
		java.nio.ByteBuffer bb = (java.nio.ByteBuffer) NioByteBufferPoolManager.SINGLETON.getObject();
		int i_token = 0;
		int i_total=0;
		for (i = in.read(buf); i > 0; i = in.read(buf)) {

			// 1切 '\n'
			// 0不切 none
			if (buf[0] == '\n' && i_token == 1) {
				i_token = 2;
				break;
			}
			if (buf[0] == '\r') {
				i_token = 1;
			} else {
				i_token = 0;
			}
			
			bb.put(buf[0]);
			
			i_total++;
			
			if(i_total >= 4096) break;			
			
		}
		if (i_token == 2) {
			// The -1 drops the CR stored on the previous pass.
			byte[] bs_ret = new byte[bb.position() - 1];
			bb.rewind();
			bb.get(bs_ret);
			ByteArray1PoolManager.SINGLETON.returnObject(buf);
			NioByteBufferPoolManager.SINGLETON.returnObject(bb);			
			return bs_ret;
		}
		
		ByteArray1PoolManager.SINGLETON.returnObject(buf);
		NioByteBufferPoolManager.SINGLETON.returnObject(bb);		
		
		return null;
	}

	/**
	 * Reads up to LF and drops every CR on the way. If any byte was read, the collected bytes are
	 * returned, so "\r\n" gives an empty array. End of stream with nothing read gives null, and an
	 * immediate LF gives an empty array. Reading stops after 4096 bytes.
	 */
	public static byte[] Slow_readNewLine(InputStream in) throws IOException {

		byte[] buf = (byte[]) ByteArray1PoolManager.SINGLETON.getObject();
		int i = 0;
		int iTotal = 0;
		java.nio.ByteBuffer bb = (java.nio.ByteBuffer) NioByteBufferPoolManager.SINGLETON.getObject();
		int i_token = 1;
		for (i = in.read(buf); i > 0 && buf[0] != '\n'; i = in.read(buf)) {
			iTotal += i;
			
			if (buf[0] != '\r') {
				bb.put(buf[0]);
			}
			
			if(iTotal >= 4096) break;
		}
		if (iTotal > 0) {
			byte[] bs_ret = new byte[bb.position()];
			bb.rewind();
			bb.get(bs_ret);
			ByteArray1PoolManager.SINGLETON.returnObject(buf);
			NioByteBufferPoolManager.SINGLETON.returnObject(bb);			
			return bs_ret;
		}
		// 如果输出Stream关闭时，返回null.
		if (i < 0){
			ByteArray1PoolManager.SINGLETON.returnObject(buf);
			NioByteBufferPoolManager.SINGLETON.returnObject(bb);			
			return null;
		}
		
		ByteArray1PoolManager.SINGLETON.returnObject(buf);
		NioByteBufferPoolManager.SINGLETON.returnObject(bb);		
		
		return new byte[0];
	}

	/**
	 * Collects the IPv4 address of every interface as a dotted string and skips IPv6 addresses.
	 * Any error returns what was gathered so far.
	 */
	public static ArrayList getAllIPAddresses(){
		ArrayList al = new ArrayList();
		try{
			Enumeration enumInterfaces = NetworkInterface.getNetworkInterfaces();
			NetworkInterface netinter = null;
			while(enumInterfaces.hasMoreElements()){
				netinter = (NetworkInterface)enumInterfaces.nextElement();

				Enumeration enumInetAddresses = netinter.getInetAddresses();
				InetAddress addr = null;
				while(enumInetAddresses.hasMoreElements()){
					addr = (InetAddress)enumInetAddresses.nextElement();
					if(addr instanceof Inet4Address){
						String strIP = addr.getHostAddress();
						al.add(strIP);
					}
				}
			}
		}catch (Exception e){
			
		}
		return al;
	}
	/**
	 * Unpadded year-M-d in the default time zone; null gives "".
	 */
	public static String getString4Date(Date date){
		if(date ==null) return "";
		int iYear = 1900;
		int iMonth = 1;
		int iDate= 1;
		iYear = date.getYear() +1900;
		iMonth = date.getMonth() + 1;
		iDate = date.getDate();
		String strRet = String.valueOf(iYear)+"-"+String.valueOf(iMonth)+"-" + String.valueOf(iDate);		
		return strRet;
	}
	/**
	 * Today's date in the same unpadded year-M-d form.
	 */
	public static String getCurDate(){
		Date date = new Date();
		int iYear = 1900;
		int iMonth = 1;
		int iDate= 1;
		
		iYear = date.getYear() +1900;
		iMonth = date.getMonth() + 1;
		iDate = date.getDate();
		
		String strRet = String.valueOf(iYear)+"-"+String.valueOf(iMonth)+"-" + String.valueOf(iDate);
		return strRet;
		
	}

	/**
	 * Current date and time, every field unpadded: year-M-d H:m:s.
	 */
	public static String getCurDateTime(){
		Date date = new Date();
		int iYear = 1900;
		int iMonth = 1;
		int iDate= 1;
		int iHour = 0;
		int iMinute = 0;
		int iSecond = 0;
		iYear = date.getYear() +1900;
		iMonth = date.getMonth() + 1;
		iDate = date.getDate();
		iHour = date.getHours ();
		iMinute =date.getMinutes();
		iSecond = date.getSeconds();
		
		String strRet = String.valueOf(iYear)+"-"+String.valueOf(iMonth)+"-" + String.valueOf(iDate)+" "+iHour+":"+iMinute+":"+iSecond;		
		return strRet;
		
	}
	
	/**
	 * Same as getString4Date but with month and day zero-padded: yyyy-MM-dd.
	 */
	public static String getString4DateX(Date date){
		if(date ==null) return "";
		int iYear = 1900;
		int iMonth = 1;
		int iDate= 1;
		iYear = date.getYear() +1900;
		iMonth = date.getMonth() + 1;
		iDate = date.getDate();
		String strRet = String.valueOf(iYear)+"-";
		if(iMonth<10){
			strRet +="0"+String.valueOf(iMonth);
		}else{
			strRet +=String.valueOf(iMonth);
		}
		if(iDate<10){
			strRet +="-0"+String.valueOf(iDate);
		}else{
			strRet +="-"+String.valueOf(iDate);
		}
		return strRet;
	}
	
	/**
	 * 执行多个参数的系统进程. 可以考虑使用单例模式。
	 * 
	 * @param args
	 */
	public static void exec(int OSType,String[] args,File wokingPath) throws Exception{

		

		// Starts a process and returns without waiting for it; null args does nothing. OSType 1
		// joins all args into one string, cmd.exe /C "arg1 arg2 ...", which Runtime.exec(String)
		// tokenizes on whitespace. Any other OSType passes /bin/sh followed by args as an array,
		// so args[0] is the script. wokingPath is the working directory.
		if (args == null)
			return; //
		int iCount = args.length;
		String[] cmd = new String[3];
		String cmdAll = "";
		Process curProcess = null;
		if (OSType == 1) {
			// cmd.exe /C "\"c:\command.bat\" \"c:\\command\" \"c:\\1\\2\\2.txt\""
			cmd = new String[iCount + 2];
			cmd[0] = "cmd.exe";
			cmd[1] = " /C \"";
			for (int i = 0; i < iCount; i++) {
				cmd[2 + i] = args[i];
			}
			for (int i = 0; i < cmd.length; i++) {
				if (i == 0)
					cmdAll = cmd[0];
				else
					cmdAll = cmdAll + " " + cmd[i];
			}
			cmdAll = cmdAll + "\"";

			curProcess = Runtime.getRuntime().exec(cmdAll, null, wokingPath);
		} else {
			cmd = new String[iCount + 1];
			cmd[0] = "/bin/sh";
			for (int i = 0; i < iCount; i++) {
				cmd[1 + i] = args[i];
			}
			curProcess = Runtime.getRuntime().exec(cmd, null, wokingPath);

		}
		// Each output stream is drained on its own thread by ProcessMonitor, since a child whose
		// pipe fills up and is never read can block.
		InputStream stderr = curProcess.getErrorStream();
		ProcessMonitor pmerr = new ProcessMonitor(stderr,
				"Util.exec", "STDERR");// 错误输出
		new Thread(pmerr, "STDERR_exec").start();
		InputStream stdout = curProcess.getInputStream();
		ProcessMonitor pmout = new ProcessMonitor(stdout,
				"Util.exec", "OUTPUT");// 标准输出
		new Thread(pmout, "OUTPUT_exec").start();
		

	}
	
	/**
	 * Pool of "#.##" DecimalFormat objects shared by all threads. Each Stack push and pop is
	 * synchronized, and every caller formats with an instance it alone holds, since DecimalFormat
	 * is not thread-safe. The pool grows to the peak number of callers in flight.
	 */
	private static Stack m_stDecimalFormat = new Stack();
	private static DecimalFormat getDecimalFormat_cache(){
		DecimalFormat dateFormat;
		try{
			// An empty stack throws EmptyStackException, and that case creates a fresh format with
			// up to two decimals.
			dateFormat = (DecimalFormat) m_stDecimalFormat.pop();
		}catch (EmptyStackException ex){
			dateFormat = new DecimalFormat("#.##");
		}
		return dateFormat;		
	}
	
	private static void putDecimalFormat_cache(DecimalFormat dateFormat){
		m_stDecimalFormat.push(dateFormat);
	}

	/**
	 * Gives a readable size: 1536 makes lK 1 and lM 0, so the result is "1.5K"; 3145728 gives
	 * "3M"; 500 gives "500". The format goes back to the pool afterward.
	 */
	public static String formatbytesString(long l){
		

		String sRet = "0";
		DecimalFormat form = getDecimalFormat_cache();
		
		long lK = l/1024;
		long lM = lK/1024;
		double dK = l/1024.0; 
		double dM = dK/1024.0;
		StringBuffer sb = new StringBuffer();
		try{
		if(lM>0){
			sb.append(form.format(dM));
			sb.append("M");
		}else if(lK>0){
			sb.append(form.format(dK));
			sb.append("K");
		}else{
			sb.append(String.valueOf(l));
		}
		}catch (Exception e){}

		putDecimalFormat_cache(form);
		return sb.toString();
	}
	
	/**
	 * iSize is in kilobytes, and integer division truncates: 1500 gives "1M", 800 gives "800K".
	 */
	public static String formatKSize(int iSize){
		  int iM = iSize / 1024;
		  String strTemp = "";
		  if (iM == 0){
			strTemp = String.valueOf(iSize) + "K";
		  } else {
			strTemp = String.valueOf(iM) + "M";
		  }
		  return strTemp;
	  }

	  /**
	   * "size" is the recursive byte total from getDirSize, while "num" counts only the direct
	   * entries, files and subdirectories alike; both are stored as strings. A non-directory gives
	   * 0 and 0.
	   */
	  public static Hashtable getDirSizeNum(File fdir){
		  long lSize=0;
		  File fFolder=null;
		  File[] fFolders=null;
		  int inum=0;
		  if(fdir.isDirectory()){
			  fFolders=fdir.listFiles();
			  for(int i=0;i<fFolders.length;i++){
				  fFolder=fFolders[i];
				  if(fFolder.isDirectory()){
					  lSize +=getDirSize(fFolder);
				  }else{
					  lSize += fFolder.length();
						  
					}
				    inum++;
				}			  
		  }
		  Hashtable hsRet= new Hashtable();
		  hsRet.put("size",String.valueOf(lSize));
		  hsRet.put("num",String.valueOf(inum));
		  return hsRet;
	  }
	  
	  /**
	   * Recursive sum of file lengths; directory entries themselves add nothing, and a
	   * non-directory gives 0.
	   */
	  public static long getDirSize(File fdir){
	 	long lSize=0;
	 	File fFolder=null;
	 	File[] fFolders=null;
	 	if(fdir.isDirectory()){
	 		fFolders=fdir.listFiles();
	 		for(int i=0;i<fFolders.length;i++){
	 			fFolder=fFolders[i];
	 			if(fFolder.isDirectory()){
	 				lSize +=getDirSize(fFolder);
	 			}else{
	 				lSize += fFolder.length();
	 					
	 				}
	 	    } 
	 	} 
	 	return lSize;
	 }
	  
	/**
	 * Percent-decodes despite its name: each valid "%xx" becomes one byte, and the bytes are then
	 * decoded with charset, so "%28" becomes "(". s is turned into bytes with the platform default
	 * charset, and strings of fewer than 3 bytes come back unchanged. An unsupported charset
	 * returns s.
	 */
	public static String encodeURL(String s,String charset){
		
		if(s== null) return null;
		if(s.length()==0) return "";
		
		String sRet="";
		byte bs[] = s.getBytes();
		if(bs.length<3) return s;
		byte bsDes[] = new byte[bs.length];
		byte tempb=0;
		char tempc='\0';
		String temps="";
		int tempi=0;
		int j =0;
		
		int i =0 ;
		// The loop stops at length - 2 so bs[i+2] always exists; the last one or two bytes are
		// copied by the tail checks at 1772 and 1778. Invalid hex such as "%zz" keeps the '%' and
		// advances one byte.
		for( i=0;i< bs.length-2 ;){
			if (bs[i]== '%'){
				// bytes get 2,3第2，3的%编码．
				temps =temps+(char)bs[i+1];
				temps =temps+(char)bs[i+2];
				
				try{
					tempi = Integer.parseInt(temps,16);					
					bsDes[j] = (byte)tempi;
					j++;
					i+=3;
				}catch (Exception e){
					bsDes[j] = bs[i];
					j++;
					i++;
				}
				temps="";
			}else {
				bsDes[j] = bs[i];
				i++;
				j++;
			}
		}
		if(i==bs.length-2){
			bsDes[j]=bs[i];
			i++;j++;
			bsDes[j]=bs[i];
			i++;j++;
		}
		if(i==bs.length-1){
			bsDes[j]=bs[i];
			i++;j++;
		}
		byte[] bs1 = new byte[j];
		System.arraycopy(bsDes, 0, bs1, 0, j);
		temps="";
		try{	
			temps=new String(bs1,charset);
		}catch(Exception e){
			temps=s;
		}
		return temps;
	}
	/**
	 * A missing key gives "" instead of null.
	 */
	public static String getStringForHS(Hashtable hs,String name){
		String strTemp = (String)hs.get(name);
		if(strTemp==null){
			return "";
		}
		return strTemp;
	}
	
	/**
	 * Counts non-overlapping occurrences: ("aaaa","aa") gives 2. Null arguments give 0 through the
	 * caught exception.
	 */
	public static int countStringInString(String str,String findStr){
		int iRet=0;
		try{
			int i=0;
			int iStart=0;
			int iLen=findStr.length();
			while((i=str.indexOf(findStr,iStart))!=-1){
				iStart = i+iLen;
				iRet++;
			}	
		}catch(Exception e){
			
		}
		return iRet;
	}
	
	
	/**
	 * Returns the first key, in enumeration order, whose value equals sValue, or null if none
	 * does; keys and values are cast to String.
	 */
	public static String findHsKey(Hashtable hs,String sValue){
		Enumeration xenum = hs.keys();
		String sKey=null;
		String tempValue = null;
		while(xenum.hasMoreElements()){
			sKey = (String)xenum.nextElement();
			tempValue = (String)hs.get(sKey);
			if(tempValue.equals(sValue)){
				return sKey;
			}
		}
		return null;
	}
	
	/**
	 * Returns the text after the last '/': "/a/b.html" gives "b.html". It gives "" when there is
	 * no slash, the slash is last, or the input is shorter than 2 characters.
	 */
	public static String getURLLastName(String uri){
		if(uri==null) return "";
		int iLen = uri.length();
		if(iLen <2 ) return "";
		int i=0;
		
		i = uri.lastIndexOf("/");
		if(i ==-1) return "";
		if(i >=iLen-1) return "";
		String strRet = uri.substring(i+1);
		return strRet;
	}
	
	
	/**
	 * 0 maps to Sun through 6 to Sat; any other index gives "".
	 */
	public static String getWeekString(int iIndex){
		if(iIndex==0) return "Sun";
		if(iIndex==1) return "Mon";
		if(iIndex==2) return "Tue";
		if(iIndex==3) return "Wed";
		if(iIndex==4) return "Thu";
		if(iIndex==5) return "Fri";
		if(iIndex==6) return "Sat";
		return "";
	}
	
	/**
	 * Cuts a list with three or more ',' or ';' separators before the third one and appends "...".
	 * "a,b,c,d" has separators at 1, 3 and 5 and becomes "a,b,c...". Shorter lists come back
	 * unchanged.
	 */
	public static String getShortShowAddr(String sAddr){
		int i = sAddr.indexOf(',');
		if(i==-1)  i = sAddr.indexOf(';');
		if(i==-1) return sAddr;
		
	
		i = sAddr.indexOf(',',i+1);
		if(i==-1)  i = sAddr.indexOf(';',i+1);
		if(i==-1) return sAddr;
		
		i = sAddr.indexOf(',',i+1);
		if(i==-1)  i = sAddr.indexOf(';',i+1);
		if(i==-1) return sAddr;
		
		sAddr = sAddr.substring(0,i)+"...";
		
		return sAddr;
	}
	
	/**
	 * Normalizes to the +86 form by stripping a leading "0", "+860", "+86", "86" or "+" and then
	 * prepending "+86". The checks run in that order, so "+860" wins over "+86". Input shorter
	 * than 11 characters gives null, and null input throws inside the first try, returning the
	 * null sTemp.
	 */
	public static String formatPhone(String sPhone){
		String sTemp = sPhone;
		try{
		if(sPhone.length()<11) return null;
		}catch(Exception ex){
			return sTemp;
		}
		
		try{
		if(sPhone.indexOf('0')==0){
			sTemp = sPhone.substring(1);
		}else if(sPhone.indexOf("+860")==0){
			sTemp = sPhone.substring(4);
		}else if(sPhone.indexOf("+86")==0){
			sTemp = sPhone.substring(3);
		}else if(sPhone.indexOf("86")==0){
			sTemp = sPhone.substring(2);
		}else if(sPhone.indexOf("+")==0){
			sTemp = sPhone.substring(1);	
		}else{
			sTemp = sPhone;
		}
		
		sTemp = "+86"+sTemp;
		
		}catch (Exception ex){
		}
		
		return sTemp;
	}
	
	public static String excludeMailAddress(String sMailAddrs,String sMyAddr){
		String sTemp = "";
		String[] strs = sMailAddrs.split("[;,]");
		int iSize = strs.length;
		if(iSize ==0 ) return sMailAddrs;
		sMyAddr.toLowerCase();
		Hashtable hs=new Hashtable();
		boolean bHasAddr = false;
		
		return sTemp;
	}
	
	/**
	 * Counter and running value behind getSNO, guarded by m_syncObj.
	 */
	private static int m_iSerail=0;
	private static long m_lStart=System.currentTimeMillis();
	private static Object m_syncObj= new Object();
	/**
	 * Adds the incremented counter to m_lStart under the lock. m_lStart starts at class-load time
	 * in milliseconds, and successive calls add 1, 2, 3 and so on, so each value is larger than
	 * the previous one within this JVM. The counter restarts from 0 after passing 20,000,000.
	 */
	public static String getSNO(){
		synchronized(m_syncObj){
			if(m_iSerail>20000000){
				m_iSerail = 0;
			}
			m_iSerail++;
			m_lStart += m_iSerail;
			return String.valueOf(m_lStart);
		}
	}
	
	/**
	 * Parses possibly malformed HTML with NekoHTML's DOMFragmentParser into a fragment of a new
	 * HTMLDocumentImpl and flattens it with getHtmlText(StringBuffer, Node). If parsing throws,
	 * the original string is returned.
	 */
	public static String getHtmlText(String strContent){
		// try to parse it into html format
		DOMFragmentParser parser = new DOMFragmentParser();
		HTMLDocument document = new HTMLDocumentImpl();
		DocumentFragment fragment = document.createDocumentFragment();
		try {
			parser.parse(new InputSource(new StringReader(strContent)), fragment);
			StringBuffer sb = new StringBuffer();
			sb.setLength(0);
			Util.getHtmlText(sb, fragment);
			strContent = sb.toString();
		} catch (Exception ee) {
		}
		try{
			document.close();
		}catch (Exception e){
			
		}
		return strContent; 
	}
	
	/**
	 * 清理控制字符．为空白或换行．（当小于＃10）
	 * @param str
	 * @return
	 */
	public static String cleanNoshowChar(String str){
		// Drops every character below 0x0A, so tab goes while LF and CR stay; null returns null.
		if(str==null) return str;
		int iLen = str.length();
		StringBuffer sb = new StringBuffer();
		for(int i=0;i< iLen;i++) {
			char c= str.charAt(i);
			//ignore low symbol
			if(c>=0x0A){
				sb.append(c);
			}
		}
		return sb.toString();
	}
	
	public static void getHtmlText(StringBuffer sb, Node node){
		// The walk starts outside body, so text shows only below a body element.
		getHtmlText(sb, node, false);	
	}
	
	/**
	 * Depth-first walk of the tree. Text nodes are emitted only when bBody is set, after
	 * StringUtil.supertrim with " \t\r\n", and empty results are skipped. A body element turns
	 * bBody on for all its descendants, and br and p append CRLF wherever they appear.
	 */
	public static void getHtmlText(StringBuffer sb, Node node, boolean bBody) {
		boolean bTempBody = bBody;

		if (node.getNodeType() == Node.TEXT_NODE) {
			if (bBody) {
				String strValue = node.getNodeValue();
				strValue =StringUtil.supertrim(strValue," \t\r\n");
				if (!strValue.equals("")) {
					sb.append(strValue);
				}
			}
		} else if (node.getNodeType() == Node.ELEMENT_NODE) {
			String nodename = node.getNodeName().toLowerCase();

			if (nodename.equals("br")) {
				sb.append("\r\n");
			} else if (nodename.equals("p")) {
				sb.append("\r\n");
			}
			if (nodename.equals("body")) {
				bTempBody = true;
			}
		}

		// Get the children of this node.
		NodeList children = node.getChildNodes();
		if (children != null) {
			int len = children.getLength();
			for (int i = 0; i < len; i++) {
				getHtmlText(sb, children.item(i), bTempBody);
			}
		}
	}

	/**
	 * 从字符串中解析出可以的邮件地址<br>
	 * c 给定的字符
	 * 
	 * @return true 代表是分隔符
	 */
	public static boolean isEmailAddressSplit(char c) {
		
		// ';', ',', '<', '>' and space count as separators.
		if (c==';'||c==','||c=='<'||c=='>'||c==' ')
			return true;
		return false;
	}

	/**
	 * ("abcdefg", 5) gives "abcde..."; any cut result is three characters longer than len.
	 */
	public static String fixShowLength(String str, int len) {
		if (str == null)
			return null;
		int iOrgLen = str.length();
		if (iOrgLen <= len) return str;
		String strRet=str.substring(0,len);
		strRet+="...";
		return strRet;
	}
	/**
	 * 把超长的字符串，按ｎ变幻行．
	 * @param strContent
	 * @param strSplit
	 * @param fixedlength
	 * @return
	 */
	public static String splitfixedlength2returnby(String strContent,
			String strSplit, int fixedlength) {
		// After each character, if the counter has reached fixedlength a CRLF is appended and the
		// counter resets, so lines hold fixedlength + 1 characters: ("abcdefg", null, 2) gives
		// "abc\r\ndef\r\ng". With strSplit, breaks come only after a split character once the
		// counter has reached the limit. Content no longer than fixedlength comes back unchanged,
		// and an empty strSplit counts as null.
		int iStart=0;
		if (strContent == null)
			return null;
		if(strSplit!=null && strSplit.equals(""))
			strSplit=null;
		int iLen = strContent.length();
		if(iLen<=fixedlength) return strContent;
		char tempC='\0';
		StringBuffer sb= new StringBuffer();
		int iCurLen=0;
		for(int i=0;i< iLen;i++) {
			tempC= strContent.charAt(i);
			if(strSplit!=null) {
				sb.append(tempC);
				if(strSplit.indexOf(tempC)>=0) {
					if(iCurLen>=fixedlength) {
						sb.append("\r\n");
						iCurLen=0;
					}else {
						iCurLen++;
					}
				}else {
					iCurLen++;
				}
			}else {
				sb.append(tempC);
				if(iCurLen>=fixedlength) {
					sb.append("\r\n");
					iCurLen=0;
				}else {
					iCurLen++;
				}				
			}
		}
		return sb.toString();
	}
	/**
	 * pszMatch 通配符内容 *?
	 * pszString 原字符串
	 * 
	 * 
	 */
	public static boolean StrWildMatch(String pszString,String pszMatch,boolean bCase){
		// Builds a regex by turning '*' into ".*" and '?' into ".?", so '?' matches zero or one
		// character and other regex metacharacters keep their regex meaning: "*.txt" becomes
		// ".*.txt". The whole string must match, and bCase false lowercases both sides. An invalid
		// pattern throws PatternSyntaxException to the caller.
		if((pszString==null)||(pszMatch==null)) return false;
		if(bCase==false){
			pszString=pszString.toLowerCase();
			pszMatch=pszMatch.toLowerCase();
		}
		pszMatch = Util.replace(pszMatch,"*",".*");
		pszMatch=Util.replace(pszMatch,"?",".?");
		Pattern p=null;
		p=Pattern.compile(pszMatch);
		Matcher m=p.matcher(pszString);
		boolean b=m.matches();
		return b;
	}
	/**
	 * synchronized serializes callers in this JVM, and the FileLock guards against other
	 * processes. Mode "rw" creates a missing file. The lock is tried up to seven times, for i from
	 * 0 to 6, with a 2 s sleep after each failure but the last, about 12 s in all, and null is
	 * returned if it never succeeds. Once locked, the whole file is read with one read call sized
	 * by its length. finally releases the lock before closing the channel and the file.
	 */
	public static synchronized byte[] lockRead(String filename){
		byte[] bsRet =null;		
		RandomAccessFile rfMsg = null;
		FileChannel fc=null;
		FileLock fl = null;
		try{
			rfMsg = new RandomAccessFile(filename,"rw");
			fc=null;
			fl=null;
			try{
				fc = rfMsg.getChannel();
				fl=null;
				int iTry= 5;
				for(int i=0;;i++){
					fl = getFileLock(fc);
					if(fl!=null){
						try{
							long m_lSize = rfMsg.length();
							bsRet = new byte[(int)m_lSize];
							rfMsg.read(bsRet);
							break;
						}catch (IOException e){
							e.printStackTrace();
							break;
						}
					}// no fl!=null;
					if((i)>iTry) {
						break;
					}
					try{
						Thread.sleep(2000);
					}catch (Exception e){
						break;
					}	
				}
			}catch (Exception e){
				;
			}
		}catch(Exception e){
			
		}finally {
			releaseFileLock(fl);
			closeFileChannel(fc);
			try{
				if(rfMsg!=null) rfMsg.close();
			}catch (IOException e){
				e.printStackTrace();
			}
		}
		return bsRet;
	}
	
	/**
	 * Uses the same locking as lockRead. i grows only after a failed attempt, so the seventh
	 * failure (i = 6 > 5) closes everything and returns false. Once locked, truncate(0) and a
	 * write from position 0 replace the contents, and true means the write finished.
	 */
	public static synchronized boolean lockWrite(String filename ,byte[] bsContent){
		RandomAccessFile raf=null;
		FileChannel fc =null;
		FileLock fl = null;
		try{
			raf = new RandomAccessFile(filename,"rw");
		    fc = raf.getChannel();
			fl=null;
			int iTry = 5;
			
			for(int i=0;;){
				fl = getFileLock(fc);
				if(fl==null){
					if(i > iTry ) {
						closeFileChannel(fc);
						try{
							raf.close();
						}catch (IOException e){
							e.printStackTrace();
						}
						return false;
					}
					try{
					 	i++;
						Thread.sleep(2000);
					}catch (Exception e){
						return false;
					}
				}else{
					try{
						fc.truncate(0);
						raf.write(bsContent);
						break;
					}catch (IOException e){
						e.printStackTrace();
						return false;
					}
				}				
			}
		}catch(Exception e){
			
			return false;
		} finally{
			releaseFileLock(fl);
			closeFileChannel(fc);
			try{
				if(raf!=null) raf.close();
			}catch (Exception e){
				e.printStackTrace();
			}
			
		}
		return true;
	}
	
	/**
	 * tryLock gives null when another program holds the lock. Exceptions, such as an overlapping
	 * lock in this JVM or a closed channel, are swallowed and also give null.
	 */
	public static FileLock getFileLock(FileChannel fc){
		if(fc==null) return null;
		FileLock fl = null;
		try{
			fl = fc.tryLock();
		}catch (Exception e){
		}
		return fl;
	}
	
	/**
	 * Null-tolerant release that swallows errors, as are the two close helpers below.
	 */
	public static void releaseFileLock(FileLock fl){
		if(fl!=null){
			try{
				fl.release();
			}catch (Exception e){
				;
			}
		}
	}

	public static void closeFileChannel(FileChannel fc){
		if(fc!=null){
			try{
				fc.close();
			}catch (Exception e){
				;
			}
		}
	}
	
	public static void closeRandomAccessFile(RandomAccessFile raf){
		if(raf!=null){
			try{
				raf.close();
			}catch (Exception e){
				;
			}
		}
	}
	
	/**
	 * Uses the 32-bit String.hashCode, so different strings can map to the same result; -123
	 * becomes "_123".
	 */
	public static String hash(String s){
		//负数的 "-" 将变成 "_"
		int iHash=s.hashCode();
		String sHash = String.valueOf(iHash);
		sHash = replace(sHash,"-","_");
		return sHash;
	}
	
	/**
	 * Single-argument overload: only maps null to "" and trims, with no charset recoding.
	 */
	public static String formatRequest(String sourceStr){
		if(sourceStr==null) sourceStr="";
		return sourceStr.trim();
	}
}

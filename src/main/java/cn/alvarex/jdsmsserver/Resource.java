/*
 * Parses a properties-like file into java.util.Properties. Each line containing "=" starts a tag:
 * the bytes before it become the trimmed key and the bytes after it start the value. Lines
 * beginning with a space or tab append their trimmed text to that value with no separator. Lines
 * come from ReadLineInput.ReadLine, and the value collects in a ByteBuffer until the next tag
 * line, a blank line or end of file stores it.
 */
package cn.alvarex.jdsmsserver;

import cn.alvarex.util.ByteBuffer;
import java.io.RandomAccessFile;
import java.util.Properties;

/**
 * @Descript 资源文件 读取类
 * 
 */

public class Resource {
	public Properties m_prop = null;
	public String m_FileName = null;
	public String m_DefaultLang = "";
	public String m_ShowName = "";
	public String m_Key = "";

	/**
	 * Needs load first, since m_prop starts null.
	 */
	public String getString(String key) {
		String strRet = m_prop.getProperty(key);
		if (strRet == null) {
			strRet = "";
		}
		return strRet;
	}

	public void load(String resFile) throws Exception {
		m_FileName = resFile;
		m_prop = new Properties();
		RandomAccessFile pFile = new RandomAccessFile(resFile, "r");
		ByteBuffer TagDS = (ByteBuffer)ByteBufferPoolManager.SINGLETON.getObject();// Tag 内容
		byte[] szSpoolLine = null;
		String szTagName = null; // Tag名称
		HeaderPair p_HeaderPair = null;//Tag Value Name
		LongObj lObj = new LongObj();
		ByteBuffer bb = new ByteBuffer();
		byte[] temp_bs = new byte[1024];
		while ((szSpoolLine = ReadLineInput.ReadLine(pFile, false,lObj,bb,temp_bs)) != null) {
			// 空行结束读取
			if ("".equals(new String(szSpoolLine,SysConts.New_FileCharSet).trim())) {
				// The first blank line ends parsing. A pending value with bytes is stored here; an
				// empty one is stored by the check after the loop.
				if (TagDS.length() > 0) {
					// 加入 TagDS 内容
					m_prop.put(szTagName.trim(), new String(TagDS.getBuffer(),SysConts.New_FileCharSet));
					TagDS.clear();
					szTagName = null;
				}
				break;

			} else if (szSpoolLine[0] == ' ' || szSpoolLine[0] == '\t') {
				// A continuation line under a blank tag name stops loading, keeping only the keys
				// already stored.
				if ("".equals(szTagName.trim())) {
					pFile.close();
					ByteBufferPoolManager.SINGLETON.returnObject(TagDS);
					return;
				}

				// 当前内容，直接添加到 Tag内容
				String strTempLine = new String(szSpoolLine,SysConts.New_FileCharSet);
				strTempLine = StringUtil.supertrim(strTempLine, " \t");
				szSpoolLine = strTempLine.getBytes(SysConts.New_FileCharSet);
				TagDS.add(szSpoolLine, 0, szSpoolLine.length);

				continue;
			} else {
				// A new tag line first stores the previous tag, so with "a=1" then "b=2", a is
				// stored when the b line is read.
				if (TagDS.length() > 0) {
					// 加入 TagDS 内容
					p_HeaderPair = new HeaderPair(szTagName.trim(),TagDS.getBuffer()); 
					m_prop.put(szTagName.trim(), new String(TagDS.getBuffer(),SysConts.New_FileCharSet));
					szTagName = null;
					TagDS.clear();
				}
			}
			// 取得的内容中，包含Tag

			// One byte to one character, so the position of '=' is also its byte offset.
			String strSpoolLine = new String(szSpoolLine, "ISO-8859-1");
			int iEndTagPos = strSpoolLine.indexOf("=");

			// 如果 没找到
			if (iEndTagPos == -1) {
				// A line without "=" stops loading. Earlier tags with non-empty values were
				// already stored just above.
				pFile.close();
				ByteBufferPoolManager.SINGLETON.returnObject(TagDS);
				return;
			}

			// The bytes before '=' become the key.
			szTagName = new String(szSpoolLine, 0, iEndTagPos, SysConts.New_FileCharSet);

			// 切换 记录 内容
			TagDS.add(szSpoolLine, iEndTagPos + 1, szSpoolLine.length
					- iEndTagPos - 1);

		}
		// Stores the last tag at end of file. It also stores one such as "key=" left by the
		// blank-line branch, which then maps to an empty string.
		if (szTagName != null) {
			//加入 TagDS 内容
			m_prop.put(szTagName.trim(), new String(TagDS.getBuffer(),SysConts.New_FileCharSet));
		}
		pFile.close();
		ByteBufferPoolManager.SINGLETON.returnObject(TagDS);
	}

}

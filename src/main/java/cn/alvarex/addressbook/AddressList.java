/*
 * Keeps one address book in memory and moves it to and from XML files. The book is itself the root
 * folder: init or initfromfile reads an address.xml through ConfParam into the inherited alAddress
 * and alAddressFolder lists, giving a new id to every folder or contact that has none and writing
 * the file back when it did so. Lookups find folders and contacts by a name path or an id path,
 * and folder changes clear the page cache and call save, which keeps a size-based .bk backup and
 * then rewrites m_File from the in-memory tree. Other methods import CSV, plain delimited text or
 * RTX organisation XML, and export to CSV or XML; m_File must be set before save or
 * initfromRTXFile write anything.
 */
package cn.alvarex.addressbook;

import cn.alvarex.cache.CachePool;
import cn.alvarex.io.ReadLineInput;
import cn.alvarex.jdsmsserver.JDSMSServer;
import cn.alvarex.util.ByteBuffer;
import cn.alvarex.util.ConfParam;
import cn.alvarex.util.LongObj;
import cn.alvarex.util.Param;
import cn.alvarex.util.StringUtil;
import cn.alvarex.util.SysConts;
import cn.alvarex.util.Util;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;
import java.util.Vector;

import org.dom4j.Attribute;
import org.dom4j.Document;
import org.dom4j.Element;
import org.dom4j.io.SAXReader;

/**
 * Top-level contacts live in this object's own alAddress and top-level folders in its
 * alAddressFolder, so the list can act as the parent folder of what it holds; addAddress_id falls
 * back to it when no folder matches.
 */
public class AddressList extends AddressFolder {

	/**
	 * Users collected by parseRtxNode from children of Sys_User elements; used only during
	 * initfromRTXFile and emptied at its end.
	 */
	public ArrayList addrlist = new ArrayList();

	/**
	 * Departments collected by parseRtxNode from children of RTX_Dept elements; each has a parent
	 * stub carrying only the parent's id.
	 */
	public ArrayList folderlist = new ArrayList();

	/**
	 * One single-entry map per RTX_DeptUser child, keyed by user id with the department id as
	 * value, so a user in two departments gives two maps.
	 */
	public ArrayList rallist = new ArrayList();

	/**
	 * 指示address文件（包括全路径）
	 */
	public String m_File;

	/**
	 * Directory of the book file without a trailing separator, set by init.
	 */
	public String m_FilePath;

	/**
	 * Plain file name set by init; the name is always address.xml there.
	 */
	public String m_ShortFileName;

	/**
	 * save treats m_domain and m_username both null as the public address book and updates its
	 * CachePool timestamps; the constructor leaves both null.
	 */
	public String m_domain;

	public String m_username;

	/**
	 * 缓冲页面
	 */
	private Hashtable pageCache;

	/**
	 * 读入时补全了缺失的id，需要回写文件
	 */
	private boolean needSave;

	/**
	 * Entries stay until a folder is added or removed or cleanCachePage runs, since a changed tree
	 * would leave cached pages stale; Hashtable rejects a null key or item with
	 * NullPointerException.
	 */
	public void putCachePage(String key, AddrPageCacheItem item) {
		pageCache.put(key, item);
	}

	/**
	 * Gives null when nothing is cached under the key.
	 */
	public AddrPageCacheItem getCachePage(String key) {
		AddrPageCacheItem strContent = (AddrPageCacheItem) pageCache.get(key);
		return strContent;
	}

	public void cleanCachePage() {
		pageCache.clear();
	}

	/**
	 * Paths start empty, so save or initfromRTXFile only write somewhere useful after init,
	 * initfromfile or a direct assignment to m_File.
	 */
	public AddressList() {
		m_File = "";
		m_FilePath = "";
		m_ShortFileName = "";
		m_domain = null;
		m_username = null;

		pageCache = new Hashtable();
		needSave = false;
	}

	/**
	 * 一些杂碎功能函数
	 * 
	 * @param argc
	 */
	public static void main(String argc[]) {
		// init with a null username loads the shared book at the address book root, then 1000
		// contacts named a1 go to the folder found for the id path "/" or, if none is found, to
		// the root list; one save writes them all at the end.
		try {
			AddressList addrlist = new AddressList();
			addrlist.init(null, null, "public");
			for (int i = 0; i < 1000; i++) {
				Address addr = new Address();
				addr.m_id = createId();
	
				addr.Name = "a1"; // 名字
				addr.username = "a1";
				addr.EmailAddress = "a1@a.com"; // Email地址
				addr.Organization = ""; // 机构
				addr.Department = ""; // 部门
				addr.Address = ""; // 地址
				addr.Postalcode = ""; // 邮编
				addr.Telephone = ""; // 电话
				addr.Employment = ""; // 职务
				addr.Orderrule = ""; // 排序规则
				addrlist.addAddress_id(addr, "/");
			}
			addrlist.save();
		} catch (Exception e) {
			e.printStackTrace();

		}
	}

	private static void inputFromFile(String domain) {
		try {
			FileInputStream in = new FileInputStream("e:\\temp\\henan.txt");

			AddressList addrlist = new AddressList();
			addrlist.init(null, null, "public");

			// Reassigned after init so that both the save at the end and the one inside
			// addAddressFolder write to this file instead of the loaded one.
			addrlist.m_File = "e:\\temp\\address.xml";
			byte[] bs = (byte[]) null;
			String strLine = null;
			String[] tokenstrTemp = null;
			String pathName = null;
			String folderid = null;
			AddressFolder tempFolder = null;

			while ((bs = Util.readLine(in)) != null) {
				strLine = new String(bs, "GBK");

				// The pattern needs six whitespace characters and then at least one more, so
				// columns must be separated by seven or more; shorter gaps stay inside a column.
				tokenstrTemp = strLine.split("\\s\\s\\s\\s\\s\\s(\\s)+");

				
				if (tokenstrTemp == null) {
					break;
				}

				// name,username[,folder]

				if (tokenstrTemp.length < 2) {
					continue;
				}

				// Exactly two columns: the contact goes to the root; three or more columns use the
				// third as a folder name under the root.
				if (tokenstrTemp.length < 3) {
					Address addr = new Address();
					addr.m_id = createId();

					addr.Name = tokenstrTemp[0];
					addr.username = tokenstrTemp[1];
					addr.EmailAddress = tokenstrTemp[1] + "@" + domain;

					addr.Organization = ""; // 机构
					addr.Department = ""; // 部门
					addr.Address = ""; // 地址
					addr.Postalcode = ""; // 邮编
					addr.Telephone = ""; // 电话
					addr.Employment = ""; // 职务
					addr.Orderrule = ""; // 排序规则

					addrlist.addAddress_id(addr, "/");
					continue;
				}

				pathName = "/" + tokenstrTemp[2];

				// The folder is looked up by its name path, but created under the id path "/",
				// then looked up again by name so its object can be used.
				tempFolder = addrlist.findAddressFolder(pathName);
				if (tempFolder == null) {
					addrlist.addAddressFolder("/", tokenstrTemp[2]);
					tempFolder = addrlist.findAddressFolder(pathName);
				}

				// addAddress_id resolves folders by id path, so the folder's full id is passed
				// rather than the name path.
				folderid = tempFolder.getFullId();

				Address addr = new Address();
				addr.m_id = createId();

				addr.Name = tokenstrTemp[0];
				addr.username = tokenstrTemp[1];
				addr.EmailAddress = tokenstrTemp[1] + "@" + domain;

				addr.Organization = ""; // 机构
				addr.Department = ""; // 部门
				addr.Address = ""; // 地址
				addr.Postalcode = ""; // 邮编
				addr.Telephone = ""; // 电话
				addr.Employment = ""; // 职务
				addr.Orderrule = ""; // 排序规则

				addrlist.addAddress_id(addr, folderid);
			}

			addrlist.save();
		} catch (Exception e) {
			e.printStackTrace();

		}
	}

	/**
	 * 从地址簿目录（有用户名时为用户子目录）下的address.xml读入
	 */
	public void init(String domain, String username, String foldertype) {
		// Example: with a book path P and username "bob" the file becomes P/bob/address.xml and
		// m_FilePath P/bob; with no username it is P/address.xml and m_FilePath P.
		String strListFile = "";
		strListFile = JDSMSServer.getInstance().getAddressBookPath()
				+ SysConts.FILE_SEPARATOR;

		// Set before reading because parseAddress and parseFolder copy m_foldertype into every
		// contact and subfolder they create.
		m_foldertype = foldertype;

		if (username != null) {
			strListFile += username;
			strListFile += SysConts.FILE_SEPARATOR;
		}

		// Drops the final separator character that was appended above.
		m_FilePath = strListFile.substring(0,
				strListFile.length() - 1);
		m_ShortFileName = "address.xml";

		strListFile += "address.xml";

		initfromfile(domain, username, strListFile, foldertype);
	}

	/**
	 * Linear search of the map pairs: returns the internal field name of the first pair whose
	 * output name equals the column title, or null, which makes the caller skip that column.
	 */
	private String findFieldName(ArrayList alMap, String outputname) {
		FormatPair fp = null;
		for (int i = 0; i < alMap.size(); i++) {
			fp = (FormatPair) alMap.get(i);
			if (fp.m_OutputName.equals(outputname))
				return fp.m_FieldName;
		}
		return null;
	}

	/**
	 * Columns are mapped by position: the i-th entry of alField names the field of the i-th
	 * column, a null entry skips the column and unknown names are ignored. Contacts go to the root
	 * list without ids, and nothing is saved; errors are printed and the import stops.
	 */
	public void initfromNormalfile(String domain, String username,
			String strListFile, ArrayList alField,int iIgnoreLines,String incharset) {
		if (alField == null)
			return;

		try {
			String strTemp = null;

			ByteBuffer bb = null;
			byte[] temp_bs = null;

			RandomAccessFile raf = new RandomAccessFile(strListFile, "r");
			LongObj lo = new LongObj();
			byte[] bs = (byte[]) null;
			int iNum = 1;

			ArrayList alTitle = new ArrayList();
			ArrayList alRecord = new ArrayList();

			String[] titles = null;
			String str1 = null;
			String strFieldname = null;
			Address addr = null;

			bb = new ByteBuffer();
			temp_bs = new byte[1024];
			// ReadLine reuses lo, bb and temp_bs between calls and returns null at the end of the
			// file.
			while ((bs = ReadLineInput.ReadLine(raf, false, lo, bb, temp_bs)) != null) {
				// iNum only advances while skipping. Example: iIgnoreLines 2 skips lines one and
				// two, iNum reaches 3 and every later line is read; with 0 nothing is skipped.
				if (iNum <= iIgnoreLines){
					iNum++;
					continue;
				}
				strTemp = new String(bs,incharset);
				// Every comma or semicolon splits the line, and each cell is then passed through
				// StringUtil.supertrim with the quote character.
				titles = strTemp.split("[,;]");

				// Empty
				alRecord.clear();
				for (int i = 0; i < titles.length; i++) {
					str1 = titles[i];
					str1 = StringUtil.supertrim(str1, "\"");
					alRecord.add(str1);
				}

				addr = new Address();
				// The loop stops at the shorter of the field list and the row, so a short row
				// leaves the remaining fields as new Address sets them.
				for (int i = 0; i < alField.size() && i < alRecord.size(); i++) {						
					strFieldname = (String) alField.get(i);
					if (strFieldname == null)
						continue;

					if (strFieldname.equals("name")) {
						addr.Name = (String) alRecord.get(i);
					} else if (strFieldname.equals("email")) {
						addr.EmailAddress = (String) alRecord.get(i);
					} else if (strFieldname.equals("telephone")) {
						addr.Telephone = (String) alRecord.get(i);
					} else if (strFieldname.equals("postalcode")) {
						addr.Postalcode = (String) alRecord.get(i);
					} else if (strFieldname.equals("address")) {
						addr.Address = (String) alRecord.get(i);
					} else if (strFieldname.equals("employment")) {
						addr.Employment = (String) alRecord.get(i);
					} else if (strFieldname.equals("organization")) {
						addr.Organization = (String) alRecord.get(i);
					} else if (strFieldname.equals("department")) {
						addr.Department = (String) alRecord.get(i);
					} else if (strFieldname.equals("orderrule")) {
						addr.Orderrule = (String) alRecord.get(i);
					}
				}

				alAddress.add(addr);
			}

			raf.close();
		} catch (Exception e) {
			e.printStackTrace();

		}
	}

	public void initfromOutlookfile(String domain, String username,
			String strListFile, String strMap,String incharset) {

		// A map that parseMap turns into null stops the import before the file is opened.
		ArrayList alMap = parseMap(strMap);
		if (alMap == null)
			return;

		try {
			String strTemp = null;

			ByteBuffer bb = null;
			byte[] temp_bs = null;

			RandomAccessFile raf = new RandomAccessFile(strListFile, "r");
			LongObj lo = new LongObj();
			byte[] bs = (byte[]) null;
			int iNum = 1;

			ArrayList alTitle = new ArrayList();
			ArrayList alRecord = new ArrayList();

			String[] titles = null;
			String str1 = null;
			String strFieldname = null;
			Address addr = null;

			bb = new ByteBuffer();
			temp_bs = new byte[1024];
			while ((bs = ReadLineInput.ReadLine(raf, false, lo, bb, temp_bs)) != null) {
				strTemp = new String(bs,incharset);
				titles = strTemp.split("[,;]");

				// 第一行是标题
				if (iNum == 1) {
					for (int i = 0; i < titles.length; i++) {
						str1 = titles[i];
						str1 = StringUtil.supertrim(str1, "\"");
						alTitle.add(str1);
					}
					iNum++;
					continue;
				}

				alRecord.clear();
				for (int i = 0; i < titles.length; i++) {
					str1 = titles[i];
					str1 = StringUtil.supertrim(str1, "\"");
					alRecord.add(str1);
				}

				addr = new Address();
				// Each column's title is translated through the map; a title with no pair in the
				// map is skipped.
				for (int i = 0; i < alTitle.size() && i < alRecord.size(); i++) {						
					str1 = (String) alTitle.get(i);
					strFieldname = findFieldName(alMap, str1);
					if (strFieldname == null)
						continue;

					if (strFieldname.equals("name")) {
						addr.Name = (String) alRecord.get(i);
					} else if (strFieldname.equals("email")) {
						addr.EmailAddress = (String) alRecord.get(i);
					} else if (strFieldname.equals("telephone")) {
						addr.Telephone = (String) alRecord.get(i);
					} else if (strFieldname.equals("postalcode")) {
						addr.Postalcode = (String) alRecord.get(i);
					} else if (strFieldname.equals("address")) {
						addr.Address = (String) alRecord.get(i);
					} else if (strFieldname.equals("employment")) {
						addr.Employment = (String) alRecord.get(i);
					} else if (strFieldname.equals("organization")) {
						addr.Organization = (String) alRecord.get(i);
					} else if (strFieldname.equals("department")) {
						addr.Department = (String) alRecord.get(i);
					} else if (strFieldname.equals("orderrule")) {
						addr.Orderrule = (String) alRecord.get(i);
					}
				}

				addr.m_foldertype = m_foldertype;
				alAddress.add(addr);
			}

			raf.close();
		} catch (Exception e) {
			e.printStackTrace();

		}
	}

	/**
	 * Reads an RTX export into the scratch lists, links departments into a tree and attaches users
	 * to their departments, then writes the tree as address-book XML to m_File and empties the
	 * scratch lists; reading and writing errors go to the caller.
	 */
	public void initfromRTXFile(String domain, String username,
			String strListFile, String incharset) throws Exception{
		SAXReader reader = new SAXReader();
		// Both SAX features turn off loading of external entities, so entity references are not
		// fetched from outside the file.
		reader.setFeature("http://xml.org/sax/features/external-general-entities", false);
		reader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		File file = new File(strListFile);
		Document doc = reader.read(file);
		Element root = doc.getRootElement();

		parseRtxNode(root, "");
		
		// Quadratic linking: every other department whose parent stub id equals this department's
		// id becomes its child.
		for(int i = 0; i < folderlist.size(); i++){
			AddressFolder af = (AddressFolder) folderlist.get(i);

			for(int j = 0; j < folderlist.size(); j++){
				if(j != i){
					AddressFolder childaf = (AddressFolder) folderlist.get(j);
					if(childaf.m_parentFolder.m_id.equals(af.m_id))
						af.alAddressFolder.add(childaf);
				}
			}			
			
			// For each user, the relation maps are scanned; a map only returns a value when its
			// key is this user's id, and a match on this department's id adds the user once. The
			// result replaces the department's contact list.
			ArrayList addrt = new ArrayList();
		    for(int j = 0; j < addrlist.size(); j++){
		    	Address addr = (Address) addrlist.get(j);
		    	for(int k = 0; k < rallist.size(); k++){
		    		Map tmp = (Map) rallist.get(k);
		    		if(af.m_id.equals((String) tmp.get(addr.m_id))){
		    			addrt.add(addr);
		    			break;
		    		}
		    	}
		    }
		    af.alAddress = addrt;
		}
		
		// Written with the file charset that the XML declaration names, so the bytes and the
		// declaration agree.
		String strContent = buildFolderXml().toString();
		Util.lockWrite(m_File, strContent.getBytes(SysConts.New_FileCharSet));	
		
		addrlist.clear();
		folderlist.clear();
		rallist.clear();
	}
	
	/**
	 * Recursive walk over the whole document: an element's attributes are read only when its
	 * parent is Sys_User, RTX_Dept or RTX_DeptUser, which decides whether it becomes a user, a
	 * department or a relation. Other elements, and those without attributes, are only descended
	 * into.
	 */
	private void parseRtxNode(Element root, String prefix) {
		if (root == null) {
			return;
		}

		List attrs = root.attributes();
		Element pe = root.getParent();
		
		boolean isDisplay = false;
		if (pe != null && ("Sys_User".equalsIgnoreCase(pe.getName())
				|| "RTX_Dept".equalsIgnoreCase(pe.getName()) || "RTX_DeptUser"
				.equalsIgnoreCase(pe.getName()))) {
			isDisplay = true;
		}
		
		if (attrs != null && attrs.size() > 0 && isDisplay) {
			if("Sys_User".equalsIgnoreCase(pe.getName())){
				Address addr = new Address();
				for (int i = 0; i < attrs.size(); i++) {
					Attribute attr = (Attribute) attrs.get(i);
					if("ID".equalsIgnoreCase(attr.getName())){
						addr.m_id = attr.getValue();
					} else if("Name".equalsIgnoreCase(attr.getName())){
						addr.Name = attr.getValue();
					} else if("Mobile".equalsIgnoreCase(attr.getName())){
						addr.Telephone = attr.getValue();
					} else if("Email".equalsIgnoreCase(attr.getName())){
						addr.EmailAddress = attr.getValue();
					}
				}				
				addrlist.add(addr);
			} else if("RTX_Dept".equalsIgnoreCase(pe.getName())){
				AddressFolder af = new AddressFolder();
				
				for (int i = 0; i < attrs.size(); i++) {
					Attribute attr = (Attribute) attrs.get(i);
					if("DeptID".equalsIgnoreCase(attr.getName())){
						af.m_id = attr.getValue();
					} else if("DeptName".equalsIgnoreCase(attr.getName())){
						af.m_FolderName = attr.getValue();
					} else if("PDeptID".equalsIgnoreCase(attr.getName())){
						// Only the parent's id is known at this point, so a bare folder holding
						// that id stands in as the parent until the linking loop in
						// initfromRTXFile compares ids.
						AddressFolder tfolder = new AddressFolder();
						tfolder.m_id = attr.getValue();
						af.m_parentFolder = tfolder;
					}
				}				
				folderlist.add(af);
			} else if("RTX_DeptUser".equalsIgnoreCase(pe.getName())){
				Map<String, String> map = new HashMap<String, String>();
				String key = "";
				String value = "";
				for (int i = 0; i < attrs.size(); i++) {
					Attribute attr = (Attribute) attrs.get(i);
					if("DeptID".equalsIgnoreCase(attr.getName())){
						value = attr.getValue();
					} else if("UserID".equalsIgnoreCase(attr.getName())) {
						key = attr.getValue();
					}
				}
								
				// A missing UserID or DeptID attribute leaves an empty string in the map.
				map.put(key, value); 
				rallist.add(map);
			}
		}

		List childNodes = root.elements();
		prefix += "\t";
		for (int i = 0; i < childNodes.size(); i++) {
			this.parseRtxNode((Element) childNodes.get(i), prefix);
		}
	}
	
	/**
	 * Root departments are those whose parent stub id is "0"; each writes its own subtree through
	 * getFolderXML and is also added to alAddressFolder so the in-memory root matches the written
	 * file.
	 */
	private StringBuffer buildFolderXml(){
		StringBuffer sbContent = new StringBuffer();
		sbContent.append("<?xml version=\"1.0\" encoding=\"" + SysConts.New_FileCharSet
				+ "\"?>\r\n");
		sbContent.append("<addresslist>\r\n");
		
		int size = folderlist.size();
		AddressFolder addrfolder = null;
		for (int k = 0; k < size; ++k) {
			addrfolder = (AddressFolder) folderlist.get(k);
			if("0".equals(addrfolder.m_parentFolder.m_id)){
				sbContent.append(addrfolder.getFolderXML());				
				alAddressFolder.add(addrfolder);
			}			
		}		
		sbContent.append("</addresslist>");
		
		return sbContent;
	}

	/**
	 * m_File is set first so the later save writes back to the same file. A positive result from
	 * ConfParam.Open returns at once and leaves the lists as they were. Top-level address elements
	 * fill alAddress in file order and folder elements fill alAddressFolder, which is then sorted.
	 */
	public void initfromfile(String domain, String username,
			String strListFile, String foldertype) {
		m_File = strListFile;

		ConfParam tempCF = new ConfParam();
		if (tempCF.Open(strListFile) > 0) {
			return;
		}

		Vector v = tempCF.GetParamVt("addresslist.address");
		Param tempParam = null;
		Enumeration xenum = v.elements();
		String strTemp = "";

		alAddress.clear();

		while (xenum.hasMoreElements()) {
			tempParam = (Param) xenum.nextElement();

			// 分析元素
			parseAddress(tempParam, alAddress, domain, username, this);
		}

		/********************************************************
		 *分析地址文件夹数据	
		 ********************************************************/
		v = tempCF.GetParamVt("addresslist.folder");
		xenum = v.elements();
		strTemp = "";

		AddressFolder addrfolder = null;
		Param subParam = null;
		alAddressFolder.clear();

		int iSize = 0;
		while (xenum.hasMoreElements()) {
			tempParam = (Param) xenum.nextElement();

			addrfolder = parseFolder(tempParam, domain, username, this,
					foldertype);
			// Folders with an empty name are dropped, although ids generated while parsing them
			// have already set needSave.
			if ( addrfolder.m_FolderName.equals("") )
				continue;
			
			alAddressFolder.add(addrfolder);
		}

		/********************************************************
		 * 排序地址文件夹	
		 ********************************************************/
		AddressFolderComparator anc = new AddressFolderComparator();
		Collections.sort(alAddressFolder, anc);

		// needSave is set by parseFolder or parseAddress whenever an id was generated, so the new
		// ids are written back and stay stable on the next read.
		if (needSave)
			save();
	}

	/**
	 * Same parsing as initfromfile but from an XML string: contacts are additionally sorted with
	 * AddressNameComparator, and the book is never saved here even when ids were generated.
	 */
	public void initfromString(String domain, String username,
			String strXml, String foldertype) {

		ConfParam tempCF = new ConfParam();
		if (tempCF.OpenString(strXml) > 0) {
			return;
		}

		/************************************************************************
		 * 读取所有的联系人，依次分析
		 ************************************************************************/
		// v,xenum,tempParam都是临时变量.
		Vector v = tempCF.GetParamVt("addresslist.address");
		Param tempParam = null;
		Enumeration xenum = v.elements();
		String strTemp = "";

		alAddress.clear();

		while (xenum.hasMoreElements()) {
			tempParam = (Param) xenum.nextElement();

			// 分析元素
			parseAddress(tempParam, alAddress, domain, username, this);
		}

		AddressNameComparator aec = new AddressNameComparator();
		Collections.sort(alAddress, aec);

		/********************************************************
		 *分析地址文件夹数据	
		 ********************************************************/
		v = tempCF.GetParamVt("addresslist.folder");
		xenum = v.elements();
		strTemp = "";

		AddressFolder addrfolder = null;
		Param subParam = null;
		alAddressFolder.clear();

		int iSize = 0;
		while (xenum.hasMoreElements()) {
			tempParam = (Param) xenum.nextElement();

			addrfolder = parseFolder(tempParam, domain, username, this,
					foldertype);
			if ( addrfolder.m_FolderName.equals("") )
				continue;
			
			alAddressFolder.add(addrfolder);
		}

		/********************************************************
		 * 排序地址文件夹	
		 ********************************************************/
		AddressFolderComparator anc = new AddressFolderComparator();
		Collections.sort(alAddressFolder, anc);
	}

	/**
	 * 读入当前地址簿
	 * 
	 */
	private AddressFolder parseFolder(Param curParam, String domain,
			String username, AddressFolder parentaf, String foldertype) {
		int iSize = curParam.alSubParam.size();

		AddressFolder addrfolder = new AddressFolder();
		addrfolder.m_parentFolder = parentaf; // 父目录

		addrfolder.m_FolderName = (String) curParam.Attributes.get("name");

		addrfolder.m_id = (String) curParam.Attributes.get("id");
		addrfolder.m_foldertype = foldertype;

		if (addrfolder.m_id == null) {
			needSave = true; // 一定需要保存
			addrfolder.m_id = "";
		}

		if (addrfolder.m_id.equals("")) {
			needSave = true; // 一定需要保存
			addrfolder.m_id = createId();
		}

		// 迭代处理这些子节点
		Param subParam = null;
		for (int k = 0; k < iSize; ++k) {
			subParam = (Param) curParam.alSubParam.get(k);

			if (subParam.ElementName.equals("folder")) { // 读入子文件夹
				AddressFolder subFolder = parseFolder(subParam, domain,
						username, addrfolder, foldertype);

				// Subfolders take this list's m_foldertype, not the foldertype argument.
				subFolder.m_foldertype = m_foldertype;

				if (subFolder != null) {
					addrfolder.alAddressFolder.add(subFolder);
				}
			} else if (subParam.ElementName.equals("address")) { // 分析联系人
				parseAddress(subParam, addrfolder.alAddress, domain, username,
						addrfolder);
			}
		}

		return addrfolder;
	}

	/**
	 * 可能是Public address，也可Local address
	 * 
	 * @param tempParam
	 * @param al
	 * @param domain
	 * @param username为空表示是Public域
	 */
	private void parseAddress(Param tempParam, ArrayList al, String domain,
			String username, AddressFolder parentaf) {
		// 分析联系人
		Address addr = null;
		String strTemp = "";
		Param subParam = null;
		int iSize = 0;

		addr = new Address();
		addr.m_parentFolder = parentaf;
		iSize = tempParam.alSubParam.size();
		for (int k = 0; k < iSize; ++k) {
			subParam = (Param) tempParam.alSubParam.get(k);

			// 获得联系人的各项属性
			if (subParam.ElementName.equals("name"))
				addr.Name = subParam.ParamValue;
			else if (subParam.ElementName.equals("email"))
				addr.EmailAddress = subParam.ParamValue;
			else if (subParam.ElementName.equals("organization"))
				addr.Organization = subParam.ParamValue; // 机构
			else if (subParam.ElementName.equals("department"))
				addr.Department = subParam.ParamValue; // 部门
			else if (subParam.ElementName.equals("address"))
				addr.Address = subParam.ParamValue; // 地址
			else if (subParam.ElementName.equals("postalcode"))
				addr.Postalcode = subParam.ParamValue; // 邮编
			else if (subParam.ElementName.equals("telephone"))
				addr.Telephone = subParam.ParamValue; // 电话
			else if (subParam.ElementName.equals("employment"))
				addr.Employment = subParam.ParamValue; // 职务
			else if (subParam.ElementName.equals("id"))
				addr.m_id = subParam.ParamValue; // 记录Id
			else if (subParam.ElementName.equals("orderrule"))
				addr.Orderrule = subParam.ParamValue; // 排序规则
		}

		if (addr.m_id == null)
			addr.m_id = "";
		if (addr.m_id.equals("")) {
			addr.m_id = createId();
			needSave = true;
		}

		addr.username = username;
		addr.m_foldertype = m_foldertype;

		if (!addr.Name.equals("")) {
			al.add(addr);
		}

		if (username == null) {
			// 如果是在公用联系人中
			String absAccount = "public";
			if (domain != null) {
				absAccount = domain;
			}

		} else {
			String absAccount = username + "@" + domain;
		}
	}

	/**
	 * Backup rule: the current file replaces the .bk file only when it is larger. Example: current
	 * 5000 bytes, backup 4000 gives a new 5000-byte backup before rewriting; current 3000, backup
	 * 4000 keeps the old backup and overwrites the current file.
	 */
	public void save() {
		// 备份,保存
		// A failed write, or one that Util.lockWrite reports as not done, is thrown to the caller.
		try {
			File f = new File(m_File);

			long lOldSize = 0;
			long lNewSize = 0;
			if (f.exists()) {
				lNewSize = f.length();
			}

			String backupfile = m_File + ".bk";
			File fbk = new File(backupfile);
			if (fbk.exists()) {
				lOldSize = fbk.length();
			}

			// 当前文件比备份大时才用它替换备份
			if (lNewSize > lOldSize) {
				if (fbk.exists()) {
					fbk.delete();
				}

				if (f.exists())
					f.renameTo(fbk);
			}

			// 以下保存
			f = new File(m_File);

			// For the public book the cache time is set one hour (3,600,000 ms) ahead before
			// writing and set to the file's real modification time after a successful write.
			if (m_domain == null && m_username == null) {
				// 公共通讯录
				CachePool.m_cmPublicAddrBook.setLastTime(m_File, System
						.currentTimeMillis()
						+ 1000 * 3600);
			}

			String strContent = buildXml().toString();
			// Creates missing parent directories, such as a new per-user directory, before
			// writing.
			f.getParentFile().mkdirs();
			if (!Util.lockWrite(m_File, strContent.getBytes(
					SysConts.New_FileCharSet)))
				throw new IOException("cannot write " + m_File);

			if (m_domain == null && m_username == null) {
				// 公共通讯录
				File file = new File(m_File);

				CachePool.m_cmPublicAddrBook.setLastTime(m_File, file
						.lastModified());
			}

		} catch (Exception e) {
			e.printStackTrace();
			throw new IllegalStateException(e);
		}
	}

	/**
	 * Declaration naming the file charset, then the root's own contacts, then each top-level
	 * folder with its subtree, all inside addresslist.
	 */
	private StringBuffer buildXml() {
		StringBuffer sbContent = new StringBuffer();

		sbContent.append("<?xml version=\"1.0\" encoding=\"" + SysConts.New_FileCharSet
				+ "\"?>\r\n");
		sbContent.append("<addresslist>\r\n");

		sbContent.append(getAddressXML());

		AddressFolder addrfolder = null;
		int iSize = alAddressFolder.size();
		for (int k = 0; k < iSize; ++k) {
			addrfolder = (AddressFolder) alAddressFolder.get(k);
			sbContent.append(addrfolder.getFolderXML());
		}
		sbContent.append("</addresslist>");

		return sbContent;
	}

	/**
	 * The same body as buildXml without the XML declaration.
	 */
	public StringBuffer getXML_notXmlHeader() {
		StringBuffer sbContent = new StringBuffer();

		sbContent.append("<addresslist>\r\n");

		sbContent.append(getAddressXML());

		AddressFolder addrfolder = null;
		int iSize = alAddressFolder.size();
		for (int k = 0; k < iSize; ++k) {
			addrfolder = (AddressFolder) alAddressFolder.get(k);
			sbContent.append(addrfolder.getFolderXML());
		}
		sbContent.append("</addresslist>");

		return sbContent;
	}

	/**
	 * Removes, for each name, the first contact with that name from the named folder, or from the
	 * root when foldername is null or unknown; a name with no match removes nothing. The book is
	 * neither saved nor the page cache cleared.
	 */
	public void delete(String[] strAddrs, String foldername) {
		if (strAddrs == null)
			return;

		String strTemp = "";
		StringTokenizer stk = null;
		String addrtype = "";
		String addrvalue = "";

		Address addr = null;
		ArrayList al = null;

		if (foldername == null) {
			al = alAddress;
		} else {
			AddressFolder af = findAddressFolder(foldername);
			if (af == null) {
				al = alAddress;
			} else {
				al = af.alAddress;
			}
		}

		for (int i = 0; i < strAddrs.length; ++i) {
			strTemp = strAddrs[i];

			addr = findAddressByName(al, strTemp);
			if (strTemp != null) {
				al.remove(addr);
			}
		}

		return;
	}

	/**
	 * Returns the first contact with an equal Name, so among duplicates only the earliest is
	 * found; null when none matches.
	 */
	private Address findAddressByName(ArrayList al, String name) {
		int iSize = al.size();
		Address addr = null;
		for (int k = 0; k < iSize; ++k) {
			addr = (Address) al.get(k);
			if (addr.Name.equals(name)) {
				return addr;
			}
		}

		return null;
	}

	/**
	 * Looks only at the direct contacts of the folder found by name path, not in its subfolders.
	 */
	public Address findAddress(String addrname, String foldername) {
		AddressFolder af = findAddressFolder(foldername);
		if (af == null)
			return null;

		Address addr = null;
		int iSize = af.alAddress.size();
		for (int k = 0; k < iSize; ++k) {
			addr = (Address) af.alAddress.get(k);
			if (addr.Name.equals(addrname)) {
				return addr;
			}
		}

		return null;
	}

	public Address findAddress(String addrname) {
		Address addr = null;

		if (addrname == null)
			return null;

		if (addrname.equals(""))
			return null;

		// Splits at the last slash. Example: "/friends/Li" gives folder path "/friends" and name
		// "Li"; a name with no slash makes substring(0, -1) throw, which returns null.
		int i = addrname.lastIndexOf("/");
		String path = null;
		String realname = null;
		try {
			path = addrname.substring(0, i);
			realname = addrname.substring(i + 1);
		} catch (Exception e) {
			return null;
		}

		AddressFolder af = findAddressFolder(path);
		if (af == null)
			return null;

		int iSize = af.alAddress.size();
		for (int k = 0; k < iSize; ++k) {
			addr = (Address) af.alAddress.get(k);
			if (addr.Name.equals(realname)) {
				return addr;
			}
		}

		return null;
	}

	public void delAddressFolderFromABS(AddressFolder af) {
		if (af != null) {
			Address addr = null;
			for (int i = 0; i < af.alAddress.size(); ++i) {
				addr = (Address) af.alAddress.get(i);

			}

			AddressFolder tempFolder = null;
			for (int i = 0; i < af.alAddressFolder.size(); ++i) {
				tempFolder = (AddressFolder) af.alAddressFolder.get(i);
				delAddressFolderFromABS(tempFolder);
			}
		}
	}

	/**
	 * Only a folder held directly in the root list is removed; the cache is cleared whenever the
	 * folder is found, and nothing is saved.
	 */
	public void delAddressFolder(String foldername) {
		AddressFolder af = findAddressFolder(foldername);
		if (af != null) {
			alAddressFolder.remove(af);
			pageCache.clear();// 删除目录后清除缓冲
		}
	}

	private Address findAddressById(ArrayList al, String name) {
		int iSize = al.size();
		Address addr = null;
		for (int k = 0; k < iSize; ++k) {
			addr = (Address) al.get(k);
			if (addr.m_id.equals(name)) {
				return addr;
			}
		}

		return null;
	}

	/**
	 * Folder found by name path, contact matched by id.
	 */
	public Address findAddress_id(String addrname, String foldername) {
		AddressFolder af = findAddressFolder(foldername);
		if (af == null)
			return null;

		Address addr = null;
		int iSize = af.alAddress.size();
		for (int k = 0; k < iSize; ++k) {
			addr = (Address) af.alAddress.get(k);
			if (addr.m_id.equals(addrname)) {
				return addr;
			}
		}

		return null;
	}

	/**
	 * Folder found by id path, contact matched by name.
	 */
	public Address findAddress_idname(String addrname, String foldername) {
		AddressFolder af = findAddressFolder_id(foldername);
		if (af == null)
			return null;

		Address addr = null;
		int iSize = af.alAddress.size();
		for (int k = 0; k < iSize; ++k) {
			addr = (Address) af.alAddress.get(k);
			if (addr.Name.equals(addrname)) {
				return addr;
			}
		}

		return null;
	}

	/**
	 * Folder found by id path, contact matched by id; a null or empty contact id returns null
	 * before any lookup.
	 */
	public Address findAddress_idid(String addrid, String foldername) {
		if (addrid == null)
			return null;

		if (addrid.equals(""))
			return null;

		AddressFolder af = findAddressFolder_id(foldername);
		if (af == null)
			return null;

		Address addr = null;
		int iSize = af.alAddress.size();
		for (int k = 0; k < iSize; ++k) {
			addr = (Address) af.alAddress.get(k);
			if (addr.m_id.equals(addrid)) {
				return addr;
			}
		}

		return null;
	}

	/**
	 * The argument is "folder id path/contact id", split at the last slash as in findAddress; a
	 * value without a slash returns null.
	 */
	public Address findAddress_id(String addrname) {
		Address addr = null;

		if (addrname == null)
			return null;

		if (addrname.equals(""))
			return null;

		int i = addrname.lastIndexOf("/");
		String path = null;
		String realname = null;
		try {
			path = addrname.substring(0, i);
			realname = addrname.substring(i + 1);
		} catch (Exception e) {
			return null;
		}

		AddressFolder af = findAddressFolder_id(path);
		if (af == null)
			return null;

		int iSize = af.alAddress.size();
		for (int k = 0; k < iSize; ++k) {
			addr = (Address) af.alAddress.get(k);
			if (addr.m_id.equals(realname)) {
				return addr;
			}
		}

		return null;
	}

	/**
	 * A folder without a parent, which is the root, is emptied instead of removed; any other
	 * folder is detached from its parent. The book is saved even when no folder is found, and the
	 * result is 0 in every case.
	 */
	public int delAddressFolder_id(String foldername) {
		AddressFolder af = findAddressFolder_id(foldername);
		if (af != null) {
			if (af.m_parentFolder == null) {
				af.alAddress.clear();
				af.alAddressFolder.clear();
			} else {
				af.m_parentFolder.alAddressFolder.remove(af);
			}

			pageCache.clear();// 删除目录后清除缓冲
		}

		save();

		return 0;
	}

	/**
	 * Takes a full id path, removes the contact from its own parent folder and returns it, or null
	 * when not found; nothing is saved.
	 */
	public Address delAddress_id(String addressid) {
		Address addr = findAddress_id(addressid);
		if (addr != null && addr.m_parentFolder != null) {
			addr.m_parentFolder.alAddress.remove(addr);
		}

		return addr;
	}

	/**
	 * Results: 2 for a null or empty name, 1 when the parent id path is unknown or a subfolder
	 * with that name exists, 4 when a contact in the parent has that name, and 0 after the folder
	 * is added and the book saved.
	 */
	public int addAddressFolder(String folderPath, String name) {
		if (name == null)
			return 2;
		if (name.equals(""))
			return 2; // 目录名不允许为空

		AddressFolder fparent = findAddressFolder_id(folderPath);
		if (fparent == null)
			return 1; // 不存在指定的父目录

		AddressFolder af = fparent.findCurAddressFolder(name);
		if (af != null)
			return 1; // 目录已存在

		Address addr = fparent.findCurAddress(name);
		if (addr != null)
			return 4; // 同名联系人已存在

		pageCache.clear();// 添加目录后清除缓冲

		af = new AddressFolder();
		af.m_id = createId();
		af.m_FolderName = name;
		af.m_parentFolder = fparent;
		fparent.alAddressFolder.add(af);

		save();

		return 0;
	}

	/**
	 * An unknown folder id path puts the contact in the root. The cache is not cleared and nothing
	 * is saved, so the caller must call save.
	 */
	public void addAddress_id(Address addr, String foldername) {
		AddressFolder af = findAddressFolder_id(foldername);
		if (af == null) {
			addr.m_parentFolder = this;
			alAddress.add(addr);
		} else {
			addr.m_parentFolder = af;
			af.alAddress.add(addr);
		}
	}

	/**
	 * The map is read in pairs: field name, then output name. Example: "name|Name|email|E-mail"
	 * gives pairs (name, Name) and (email, E-mail).
	 */
	public static ArrayList parseMap(String strMap) {
		FormatPair fp = null;

		ArrayList alFormat = new ArrayList();

		String[] fps = strMap.split("\\|");
		if (fps == null)
			return null;

		if (fps.length == 0)
			return null;

		// 字段名与输出名成对出现
		for (int i = 0; i < fps.length; i++) {
			fp = new FormatPair();

			fp.m_FieldName = (String) fps[i];
			i++;

			fp.m_OutputName = (String) fps[i];
			alFormat.add(fp);
		}

		return alFormat;
	}

	/**
	 * Writes a CSV header of quoted titles for recognised fields, in map order, then the rows from
	 * outputOutlookFolder; an existing file is deleted first. An unknown folder id gathers no
	 * contacts, and showsuball "true" includes contacts of all subfolders.
	 */
	public void outputOutlook(String outputfile, String charset, String strMap,
			String folderid, String showsuball) {

		if ( strMap == null )
			return;
		
		if (outputfile == null)
			return;

		FormatPair fp = null;
		ArrayList alFormat = parseMap(strMap);

		StringBuffer sbContent = new StringBuffer();

		
		for (int i = 0; i < alFormat.size(); i++) {
			fp = (FormatPair) alFormat.get(i);

			if (fp.m_FieldName.equals("name")   ) {
				sbContent.append(",\"" + fp.m_OutputName + "\"");
			}else
			if (fp.m_FieldName.equals("telephone")   ) {
				sbContent.append(",\"" + fp.m_OutputName + "\"");
			}else
			if (fp.m_FieldName.equals("email") ) {
				sbContent.append(",\"" + fp.m_OutputName + "\"");
			}else
			if (fp.m_FieldName.equals("postalcode")  ) {
				sbContent.append(",\"" + fp.m_OutputName + "\"");
			}else
			if (fp.m_FieldName.equals("address") ) {
				sbContent.append(",\"" + fp.m_OutputName + "\"");
			}else
			if (fp.m_FieldName.equals("employment")) {
				sbContent.append(",\"" + fp.m_OutputName + "\"");
			}else
			if (fp.m_FieldName.equals("organization")) {
				sbContent.append(",\"" + fp.m_OutputName + "\"");
			}else
			if (fp.m_FieldName.equals("department")   ) {
				sbContent.append(",\"" + fp.m_OutputName + "\"");
			}else
			if (fp.m_FieldName.equals("orderrule")  ) {
				sbContent.append(",\"" + fp.m_OutputName + "\"");
			}
		}
		
		String strRet = sbContent.toString();
		// The leading comma before the first title is passed through supertrim with "," so the
		// header does not start with an empty column.
		strRet = StringUtil.supertrim(strRet, ",");
		sbContent.setLength(0);
		sbContent.append(strRet);

		ArrayList alaladdr = new ArrayList();
		AddressFolder af = findAddressFolder_id(folderid);
		if (af != null) {
			if (showsuball.equals("true")) {
				af.getAddress(true, alaladdr);
			} else {
				af.getAddress(false, alaladdr);
			}
		}

		sbContent.append(outputOutlookFolder(alFormat, alaladdr));

		try {
			File f = new File(outputfile);
			if (f.exists())
				f.delete();
			f.createNewFile();

			RandomAccessFile raf = new RandomAccessFile(f, "rw");
			String strContent = sbContent.toString();
			raf.write(strContent.getBytes(charset));
			raf.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Exports as XML through a separate AddressList whose content is chosen by showsuball and the
	 * folder id path; write errors are printed and not passed on.
	 */
	public void outputOutlook(String outputfile, String charset,
			String folderid, String showsuball) {
		if (outputfile == null)
			return;

		ArrayList alaladdr = new ArrayList();

		AddressFolder af = findAddressFolder_id(folderid);
		
		// Addresses are added by reference, keeping their own m_parentFolder. With showsuball
		// "true" and folder "/", the whole list is exported as it is.
		AddressList addrlist = new AddressList();
		if ( showsuball.equals("true")){
			if ( folderid.trim().equals("/") ){
				addrlist = this;
			} else {
				addrlist.alAddressFolder.add(af); 
			}
		} else {
			// Without showsuball only the folder's direct contacts are copied into the new list's
			// root, so subfolders are left out.
			ArrayList al = af.alAddress;
			Address addr = null;
			int iSize = al.size();
			for (int k = 0; k < iSize; ++k) {
				addr = (Address) al.get(k);
				addrlist.alAddress.add(addr);
			}			
		}

		try {
			addrlist.saveTempFile(outputfile, charset);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * The file charset name occurs first in the XML declaration, so replaceFirst renames the
	 * declared encoding to charset; the bytes are then encoded with the same charset, so
	 * declaration and content agree.
	 */
	public void saveTempFile(String outputfile, String charset) {
		// A failed write is thrown to the caller.
		try {
			String strContent = buildXml().toString().replaceFirst(SysConts.New_FileCharSet, charset);
			if (!Util.lockWrite(outputfile, strContent.getBytes(charset)))
				throw new IOException("cannot write " + outputfile);
		} catch (Exception e) {
			e.printStackTrace();
			throw new IllegalStateException(e);
		}
	}

}

/*
 * Holds one address-book entry as public string fields and moves it between forms. parseXml builds
 * an entry from an XML string through ConfParam, and getXml writes the same element names back
 * with escaped text. outputFormatAddress emits the fields named by a list of FormatPair objects as
 * comma-joined quoted values. The entry's path comes from its parent folder through getFullId, and
 * compareTo orders entries by the numeric value of Orderrule.
 */
package cn.alvarex.addressbook;

import cn.alvarex.helper.Logger;
import cn.alvarex.util.ConfParam;
import cn.alvarex.util.StringUtil;
import cn.alvarex.util.Util;

import java.util.ArrayList;

public class Address implements Comparable<Address>{
	public String m_id = "";
	public String Name;

	public String Telephone;
	public String EmailAddress = "";
	public String Organization;
	public String Department;
	public String Employment;
	public String Address;
	public String Postalcode;
	public String username;
	public String m_foldertype;
	public String Orderrule;
	/**
	 * Set when the entry sits in a folder, because getFullId builds the entry's path from it; null
	 * puts the entry directly under "/".
	 */
	public AddressFolder m_parentFolder = null;

	/**
	 * Every text field except username starts as "", with m_id and EmailAddress set by their
	 * initialisers, so trim and toLowerCase work on a fresh entry; username stays null.
	 */
	public Address() {
		this.Name = "";
		this.Organization = "";
		this.Department = "";
		this.Address = "";
		this.Postalcode = "";
		this.Telephone = "";
		this.Employment = "";
		username = null;
		this.m_foldertype = "";
		this.Orderrule = "";
		m_parentFolder = null;
	}

	public String getFullId() {

		String tempId = "";
		String tempRootId = "";
		if (m_parentFolder == null) {
			tempRootId = "/";
		} else
			tempRootId = m_parentFolder.getFullId();

		// A parent path of "/" already ends in a slash. Example: with no parent, id "a" gives
		// "/a"; under a folder whose path is "/r" it gives "/r/a".
		if (tempRootId.equals("/")) {
			tempId = tempRootId + m_id;
		} else {
			tempId = tempRootId + "/" + m_id;
		}

		return tempId;
	}

	public String outputFormatAddress(ArrayList alFormat) {

		FormatPair fp = null;
		StringBuffer sbContent = new StringBuffer();

		// Fields go out in list order, and the field names are matched case-sensitively. Each
		// known name adds a comma plus the quoted value; unknown names add nothing. Example: name
		// then email, with Name Li and email a@b, gives ,"Li","a@b" before the supertrim call.
		for (int i = 0; i < alFormat.size(); i++) {
			fp = (FormatPair) alFormat.get(i);
			if (fp.m_FieldName.equals("name"))
				sbContent.append(",\"" + this.Name + "\"");
			else if (fp.m_FieldName.equals("email"))
				sbContent.append(",\"" + this.EmailAddress + "\"");
			else if (fp.m_FieldName.equals("telephone"))
				sbContent.append(",\"" + this.Telephone + "\"");

			else if (fp.m_FieldName.equals("postalcode"))
				sbContent.append(",\"" + this.Postalcode + "\"");
			else if (fp.m_FieldName.equals("address"))
				sbContent.append(",\"" + this.Address + "\"");
			else if (fp.m_FieldName.equals("employment"))
				sbContent.append(",\"" + this.Employment + "\"");
			else if (fp.m_FieldName.equals("organization"))
				sbContent.append(",\"" + this.Organization + "\"");
			else if (fp.m_FieldName.equals("department"))
				sbContent.append(",\"" + this.Department + "\"");
			else if (fp.m_FieldName.equals("orderrule"))
				sbContent.append(",\"" + this.Orderrule + "\"");

		}
		String strRet = sbContent.toString();

		strRet = StringUtil.supertrim(strRet, ",");

		return strRet;
	}

	public static Address parseXml(String strXml) {
		ConfParam tempCF = new ConfParam();
		// OpenString returning 1 is treated as a failed parse and yields null.
		if (tempCF.OpenString(strXml) == 1)
			return null;

		// Only the listed elements are read. username, m_foldertype and m_parentFolder keep their
		// constructor values, so a parsed entry's path is "/" plus its id until it is attached to
		// a folder.
		Address addr = new Address();
		addr.Name = tempCF.GetParamString("address.name");
		addr.EmailAddress = tempCF.GetParamString("address.email");
		addr.Organization = tempCF.GetParamString("address.organization");
		addr.Department = tempCF.GetParamString("address.department");
		addr.Address = tempCF.GetParamString("address.address");
		addr.Postalcode = tempCF.GetParamString("address.postalcode");
		addr.Telephone = tempCF.GetParamString("address.telephone");
		addr.Employment = tempCF.GetParamString("address.employment");
		addr.Orderrule = tempCF.GetParamString("address.orderrule");
		addr.m_id = tempCF.GetParamString("address.id");

		return addr;
	}

	public String getXml() {
		Address addr = this;
		StringBuffer sb = new StringBuffer();
		// The element names match the address.* keys that parseXml reads. Every value except the
		// id goes through Util.htmlspecialchars.
		sb.append("   <address>\r\n");
		sb.append("        <id>" + addr.m_id + "</id>\r\n");
		sb.append("        <name>"
				+ Util.htmlspecialchars(addr.Name, false, false) + "</name>\r\n");
		sb.append("        <telephone>"
				+ Util.htmlspecialchars(addr.Telephone, false, false)
				+ "</telephone>\r\n");
		sb.append("        <email>"
				+ Util.htmlspecialchars(addr.EmailAddress, false, false)
				+ "</email>\r\n");
		sb.append("        <organization>"
				+ Util.htmlspecialchars(addr.Organization, false, false)
				+ "</organization>\r\n");
		sb.append("        <department>"
				+ Util.htmlspecialchars(addr.Department, false, false)
				+ "</department>\r\n");
		sb.append("        <employment>"
				+ Util.htmlspecialchars(addr.Employment, false, false)
				+ "</employment>\r\n");
		sb.append("        <orderrule>"
				+ Util.htmlspecialchars(addr.Orderrule, false, false)
				+ "</orderrule>\r\n");
		sb.append("        <address>"
				+ Util.htmlspecialchars(addr.Address, false, false)
				+ "</address>\r\n");
		sb.append("        <postalcode>"
				+ Util.htmlspecialchars(addr.Postalcode, false, false)
				+ "</postalcode>\r\n");
		sb.append("   </address>\r\n");
		return sb.toString();
	}
	
	public String toString(){
		Address addr = this;
		String ret = "ID: " + addr.m_id + " 姓名: " + addr.Name + " 电话号码: "+addr.Telephone + " 邮件地址: " +
				addr.EmailAddress + " 公司名称 : " + addr.Organization + "\n 部门名称: " + addr.Department +
				" 职位名称: " + addr.Employment + "  地址: " + addr.Address + " 邮编: "  + addr.Postalcode + 
				" 排序规则： " + addr.Orderrule;
		return ret;
	}

	/**
	 * Orders by Orderrule parsed as a double, with blank counting as 0. The catch also covers a
	 * null Orderrule. Each value is parsed on its own and any error is logged. Values not
	 * parsed stay 0, so "x" vs "2" gives -1 while "2" vs "x" gives 1.
	 */
	@Override
	public int compareTo(Address o) {
		double rule1 = 0.0;
		double rule2 = 0.0;
		Address addr1 = this;
		Address addr2 = o;
		try {
			if (!addr1.Orderrule.trim().isEmpty()) {
				rule1 = Double.parseDouble(addr1.Orderrule.trim());
			}
		} catch (Exception e) {
			e.printStackTrace();
			Logger.getInstance().logError(" Number format error.", e, null);
		}
		try {
			if (!addr2.Orderrule.trim().isEmpty()) {
				rule2 = Double.parseDouble(addr2.Orderrule.trim());
			}
		} catch (Exception e) {
			e.printStackTrace();
			Logger.getInstance().logError(" Number format error.", e, null);
		}
		
		// A value parsed from "NaN" is neither greater than nor equal to anything, so it gives -1
		// in either position.
		if(rule1 > rule2)
			return 1;
		else if(rule1 == rule2)
			return 0;
		else
			return -1;
	}
}

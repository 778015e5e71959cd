/*
 * Parses an XML configuration from a file or a string into a list of Param objects, one per
 * element, named by dotted element path such as addresslist.address. During parsing, startElement,
 * characters and endElement keep the current path and a counter, store each element's attributes
 * and text, and link it to a parent Param. Lookups then scan the list in document order. The list,
 * the key map and the counters are never cleared, so a second parse on the same instance adds to
 * the first.
 */
package cn.alvarex.util;

import cn.alvarex.addressbook.Address;
import cn.alvarex.xml.MinML;

import java.io.ByteArrayInputStream;
import java.io.CharArrayReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Vector;

import org.xml.sax.AttributeList;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;

public class ConfParam extends MinML
{
	private int sequence = 0;
	private String elementPath = "";
	private int level = 1;
	private int curNum = 1;

	private Vector params = new Vector();
	private HashMap paramsByKey = new HashMap();
	private Param lastParam = null;

	private String encoding = "UTF-8";

	public ConfParam()
	{
		super();
	}

	/**
	 * Returns 0 on success, and 1 for a null string or any failure. The encoding from the
	 * declaration is only stored here, because the reader passes characters that are already
	 * decoded.
	 */
	public int OpenString(String strXml)
	{
		if(strXml == null)
			return 1;
		
		try
		{
			int iIndex = strXml.indexOf("?>");
			if(iIndex != -1)
			{
				String strheader = strXml.substring(0, iIndex+2);
				try
				{
					readEncodingDecl(strheader);
				}
				catch(Exception e)
				{
					
				}
			}
			
			CharArrayReader careader = new CharArrayReader(strXml.toCharArray());
			this.parse(careader);
			careader.close();
			
			return 0;
		} catch (IOException e)
		{
			return 1;
		} catch (SAXException e)
		{
			return 1;
		} catch (Throwable e)
		{
			return 1;
		}
	}

	// 0:success
	// 3:lock error;
	// 4:IOException
	// 5:SAXException
	// 6:Throwable
	// 7:File Not Exist
	public int Open(String ConfFileName)
	{
		File fExist = new File(ConfFileName);
		if ( !fExist.exists())
		{
			return 7;
		}

		// The first line is read only to find an encoding declaration. Any failure here keeps the
		// previous encoding, which is UTF-8 by default.
		try
		{
			FileInputStream fis = new FileInputStream(ConfFileName);
			
			//read first line, maybe have encoding decl.
			byte[] bs = Util.Slow_readNewLine(fis);
			readEncodingDecl(new String(bs));
			fis.close();
		} catch (FileNotFoundException e1)
		{
			e1.printStackTrace();
		} catch (IOException e)
		{
			
		}catch(Exception e)
		{
			
		}

		byte[] bsXmlContent = null;

		// A null result from Util.lockRead is reported as 3. Otherwise the bytes are decoded with
		// the chosen encoding before parsing.
		bsXmlContent = Util.lockRead(ConfFileName);
		if (bsXmlContent == null)
			return 3;

		try
		{
			ByteArrayInputStream bai = new ByteArrayInputStream(bsXmlContent);

			InputStreamReader ISR = new InputStreamReader(bai,encoding);

			this.parse(ISR);

			ISR.close();
			bai.close();

			return 0;
		} catch (IOException e)
		{
			e.printStackTrace();
			return 4;
		} catch (SAXException e)
		{
			e.printStackTrace();
			return 5;
		} catch (Throwable e)
		{
			e.printStackTrace();
			return 6;
		}
	}
	
	/**
	 * Example: <?xml version="1.0" encoding="GBK"?> is cut to the text between <? and ?> and split
	 * on whitespace. The token encoding="GBK" then gives GBK after StringUtil.supertrim with a
	 * double quote. A pair written with spaces around the equals sign splits into separate tokens
	 * and is not matched.
	 */
	private void readEncodingDecl(String header)
	{
		int i1 = header.indexOf("<?");
		if(i1 < 0)
			return;
		
		int i2 = header.indexOf("?>");
		if(i2 < 0)
			return;
		
		header = header.substring(i1+2, i2);
		
		String[] ss = header.split("\\s+");
		
		if(ss.length < 2)
			return;
		
		if 	(!ss[0].equals("xml"))
			return;
		
		for(int i = 1; i < ss.length; i++)
		{
			String[] ssPair = ss[i].split("=");
			if(ssPair != null && ssPair.length > 1)
			{
				if(ssPair[0].equals("encoding"))
				{
					encoding = ssPair[1];
					encoding = StringUtil.supertrim(encoding, "\"");
				}
			}
		}
	}

	public void startDocument()
	{
		elementPath = "";
	}

	public void endDocument()
	{

	}
	
	/**
	 * Builds the element's path from its parent's path and copies its attributes. The parent is
	 * found by asking the previously started element's Param to resolve the parent path.
	 */
	public void startElement(String name, AttributeList attributes)
	{
		String sUpPrefix = elementPath; //父元素的key
		if(elementPath.equals(""))
		{
			elementPath += name;
		}
		else
		{
			elementPath += "." + name;
		}
		String sCurKey = elementPath; // 当前元素的key
		
		Param tempParam = new Param();
		tempParam.ParamName = sCurKey;
		tempParam.ElementName = name;
		
		byte[] bsTemp = null;
		String strName = "";
		String strValue = "";
		
		for (int i = 0; i < attributes.getLength(); i++)
		{
			try
			{
				strName = attributes.getName(i);
			} catch (Exception e)
			{
				strName = attributes.getName(i);
			}
			try
			{
				strValue = attributes.getValue(i);
			}catch(Exception e)
			{
				strValue = attributes.getValue(i);
			}
			tempParam.Attributes.put(strName, strValue);
		}
		
		Param upParam = null;
		if( !sUpPrefix.equals(""))  //不是根节点
		{
			if (lastParam != null)  //找到上个元素
			{
				upParam = lastParam.getParam(sUpPrefix);
			}
		}
		
		lastParam = tempParam; // tempParam是本元素，执行完startElement后就是上个元素。。。 所以"上一个"用lastParam
		
		// level goes up here and never goes down in endElement, so it counts started elements just
		// as curNum does. The map key uses the value after the increment: the third element, at
		// path a.b, is stored under a.b.4.
		tempParam.m_iLevel = level;
		level++;
		tempParam.m_iCurNum = curNum;
		curNum++;
		params.add(tempParam);
		String mkey = tempParam.ParamName + "." + level;
		paramsByKey.put(mkey, tempParam);
		if (upParam != null)
		{
			tempParam.m_ParentParam = upParam;
			upParam.alSubParam.add(tempParam);
		}
	}

	/**
	 * Drops the last path segment. The root name has no dot, so it stays in elementPath until
	 * startDocument clears it.
	 */
	public void endElement(String name)
	{
		int i = -1;
		i = elementPath.lastIndexOf(".");
		if (i > -1)
		{
			elementPath = elementPath.substring(0, i);
		}
	}

	/**
	 * The key is rebuilt from the current path and counter, so text reaches the most recently
	 * started element only while its path is still current. After another element has started, the
	 * key no longer matches and the text is dropped. Chunks are joined because SAX may deliver one
	 * text node in several calls.
	 */
	public void characters(char[] ch, int start, int length)
	{
		Param tempParam = null;
		
		String mkey = elementPath + "." + level;
		
		tempParam = (Param) paramsByKey.get(mkey);
		if (tempParam != null)
		{
			byte[] bsTemp = null;
			try
			{
				tempParam.ParamValue = tempParam.ParamValue + new String(ch, start, length);
			}catch(Exception e)
			{
				tempParam.ParamValue =  new String(ch, start, length);
			}
		}
	}

	// catch error
	public void fatalError(SAXParseException e) throws SAXException
	{
		// Rethrowing ends the parse, which Open reports as 5 and OpenString as 1.
		System.out.println("Parse XML File Error: " + e);

		throw e;
	}

	/**
	 * If nothing matches, this returns the last Param scanned, or null when the list is empty.
	 */
	private Param findParamAtLevel(String ParamName, int iLevel)
	{
		Param tempParam = null;
		Enumeration xenum = params.elements();
		while (xenum.hasMoreElements())
		{
			tempParam = (Param) xenum.nextElement();
			if (tempParam.ParamName.equals(ParamName) && tempParam.m_iLevel == iLevel)
			{
				return tempParam;
			}
		}

		return tempParam;
	}

	/**
	 * Returns the first element in document order with exactly this dotted path, or null.
	 */
	public Param GetParam(String ParamName)
	{
		Param tempParam = null;
		Enumeration xenum = params.elements();
		while (xenum.hasMoreElements())
		{
			tempParam = (Param) xenum.nextElement();
			if (tempParam.ParamName.equals(ParamName))
			{
				return tempParam;
			}
		}

		return null;
	}

	public Vector GetParamVt(String ParamName)
	{
		Param tempParam = null;
		Enumeration xenum = params.elements();
		Vector tempVector = new Vector();

		while (xenum.hasMoreElements())
		{
			tempParam = (Param) xenum.nextElement();
			if (tempParam.ParamName.equals(ParamName))
			{
				tempVector.add(tempParam);
			}
		}

		return tempVector;
	}

	/**
	 * Returns the trimmed text of the first match, or an empty string when there is none.
	 * GetParamString_null differs only in returning null.
	 */
	public String GetParamString(String ParamName)
	{
		Param tempParam = null;

		tempParam = GetParam(ParamName);

		String strValue = "";

		if (tempParam != null)
		{
			strValue = tempParam.ParamValue.trim();
		}

		return strValue;
	}
	public String GetParamString_null(String ParamName)
	{
		Param tempParam = null;

		tempParam = GetParam(ParamName);

		String strValue = null;

		if (tempParam != null)
		{
			strValue = tempParam.ParamValue.trim();
		}

		return strValue;
	}
	public static void main(String[] args)
	{
		String strListFile = "E:\\addressbook\\TestAddressBook\\accounts\\aa\\address.xml";
		ConfParam tempCF = new ConfParam();
		if( tempCF.Open(strListFile) > 0)
			return ;
		Vector v = tempCF.GetParamVt("addresslist.address");
		Param tempParam = null;
		Enumeration xenum = v.elements();
		String strTemp = "";
		while (xenum.hasMoreElements())
		{
			tempParam = (Param) xenum.nextElement();
			parseAddress(tempParam);
		}
	}
	
	/**
	 * Maps each direct child's element name to an Address field. Unknown names are ignored, a
	 * repeated name overwrites the earlier value, and values are not trimmed.
	 */
	public static void parseAddress(Param tempParam)
	{
		int iSize = tempParam.alSubParam.size();
		Param subParam = null;
		Address addr = new Address();
		for (int i = 0; i < iSize; i++)
		{
			subParam = (Param) tempParam.alSubParam.get(i);
			
			if(subParam.ElementName.equals("name"))
			{
				addr.Name = subParam.ParamValue;
			}
			else if(subParam.ElementName.equals("email"))
			{
				addr.EmailAddress = subParam.ParamValue;
			}
			else if(subParam.ElementName.equals("organization"))
			{
				addr.Organization = subParam.ParamValue;
			}
			else if(subParam.ElementName.equals("department"))
			{
				addr.Department = subParam.ParamValue;
			}
			else if(subParam.ElementName.equals("address"))
			{
				addr.Address = subParam.ParamValue;
			}
			else if(subParam.ElementName.equals("postalcode"))
			{
				addr.Postalcode = subParam.ParamValue;
			}
			else if(subParam.ElementName.equals("telephone"))
			{
				addr.Telephone = subParam.ParamValue;
			}
			else if(subParam.ElementName.equals("employment"))
			{
				addr.Employment = subParam.ParamValue;
			}
			else if(subParam.ElementName.equals("id"))
			{
				addr.m_id = subParam.ParamValue;
			}
		}
		System.out.println(addr);
	}
}

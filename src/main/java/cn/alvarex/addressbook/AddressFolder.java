/*
 * Models the address book as a folder tree: each folder holds its own Address entries in alAddress
 * and its child folders in alAddressFolder, with m_parentFolder pointing back up. Paths are built
 * upward by getFullId (ids) and getFullName (names), and resolved downward by the find methods,
 * which consume one segment per level starting from the folder they are called on. Output walks
 * the tree depth-first: getFolderXML nests folder elements around each folder's address elements,
 * and the outputOutlook methods emit one comma-joined line per address through
 * Address.outputFormatAddress. findAddr searches recursively, and addAdress merges this subtree
 * into another tree by matching full ids.
 */
package cn.alvarex.addressbook;

import cn.alvarex.util.ConfParam;
import cn.alvarex.util.Param;
import cn.alvarex.util.Util;

import java.util.ArrayList;

public class AddressFolder
{
	public String m_FolderName = "";
	public String m_id = "";
	public String m_foldertype = "";
	public ArrayList alAddress = new ArrayList();
	/**
	 * Raw list of child AddressFolder objects; every recursive method below walks it.
	 */
	public ArrayList alAddressFolder = new ArrayList();
	public AddressFolder m_parentFolder = null;
	/**
	 * Shared by all folders. createId takes its next value, so ids made in the same millisecond
	 * still differ by their prefix.
	 */
	private static int m_iSNo=0;
	
	/**
	 * Builds counter_millis. Example: the fourth call at time 1000 returns "3_1000".
	 */
	public static String createId() 
	{
		String strId = "";
		int iTemp =m_iSNo++;
		strId +=iTemp;
		strId += "_";
		strId +=  String.valueOf(System.currentTimeMillis());
		return strId;
	}
	
	/**
	 * Adds list references, not addresses. With bShowsuball, each subfolder's lists come first,
	 * depth-first, and this folder's own alAddress is added last, so al becomes a list of lists in
	 * the shape the two-argument outputOutlookFolder reads. The lists are not copied, so later
	 * edits to a folder show up in al.
	 */
	public void getAddress(boolean bShowsuball,ArrayList al)
	{
		
		if(bShowsuball)
		{
			int iSize = alAddressFolder.size();
			AddressFolder af = null;
			for(int i=0;i<iSize;i++)
			{
				af = (AddressFolder)alAddressFolder.get(i);
				af.getAddress(bShowsuball,al);
				
			}
		}
			
		al.add(alAddress);	
	}
	
	/**
	 * al is the target tree's folder that paths are resolved from. If no folder there has this
	 * folder's full id, the whole subtree is hung under the target folder that matches the
	 * parent's full id, or is dropped if that is missing too. Otherwise this folder's addresses
	 * get fresh ids and are appended to the matching folder, and then each child repeats the
	 * merge.
	 */
	public void addAdress(AddressFolder al)
	{
		AddressFolder af=al.findAddressFolder_id(this.getFullId());
		if (null==af)
		{
			af=al.findAddressFolder_id(m_parentFolder.getFullId());
			if (null!=af)
			{
				af.alAddressFolder.add(this);
				this.m_parentFolder=af;
			}
			// Returning here is enough, because the attached subtree already carries its children
			// and addresses.
			return ;
		}
		
		
		
		Address tempAddress=null;
		for(int i=0; i<this.alAddress.size(); i++)
		{
			tempAddress=(Address)this.alAddress.get(i);
			// Each merged entry gets a new createId value; the same Address object also stays in
			// this folder's alAddress.
			tempAddress.m_id=AddressFolder.createId();
			tempAddress.m_parentFolder=af;
			af.alAddress.add(tempAddress);
			
		}
		
		
		af=null;
		for (int i=0; i<this.alAddressFolder.size(); i++)
		{
			af=(AddressFolder)this.alAddressFolder.get(i);
			af.addAdress(al);
		}
		
	}
	
	
	/**
	 * Resolves a slash path of folder names, one level per call, starting from this folder. null,
	 * "" and "/" return this, and the first child whose name equals the segment is taken. Example:
	 * "/a/b" loses its slash, takes "a", and asks that child for "b". "a/" returns child a,
	 * because the leftover "" resolves to itself. No match gives null.
	 */
	public AddressFolder findAddressFolder(String name)
	{
		if(name == null)
		{
			return this;
	
		}
		if(name.length() == 0)
		{
			return this;
		}
		if(name.startsWith("/"))
			name = name.substring(1);
		
		if(name.length() == 0)
		{
			return this;
		}
		int i=name.indexOf("/");
		String curName="";
		String subName=null;
		if( i == -1)
		{
			curName = name;
			
		}
		else{
			curName = name.substring( 0, i);
			try{
			subName = name.substring(i+1);
			}
			catch (Exception e)
			{
				
			}
	
		}
		
		AddressFolder addrfolder=null; 
		int iSize = alAddressFolder.size();
		AddressFolder findfolder=null;
		
		for(int k=0; k<iSize; k++)
		{
			addrfolder = (AddressFolder)alAddressFolder.get(k);
			
			if(addrfolder.m_FolderName.equals(curName))
			{
				if(subName == null)
					return addrfolder;
				findfolder = addrfolder.findAddressFolder(subName);
				return findfolder;
				
			}
		}
		
		return null;
		
	}
	
	/**
	 * Looks only at direct children and returns the first with an exactly equal name, or null.
	 */
	public AddressFolder findCurAddressFolder(String name)
	{
	
		int iSize = alAddressFolder.size();
		AddressFolder af=null; 
		
		for(int i=0; i<iSize; i++)
		{
			af = (AddressFolder)alAddressFolder.get(i);
			if(af.m_FolderName.equals(name))
				return af;
		}
		return null;

	}
	
	/**
	 * Searches this folder only. remove(Object) finds the element by equals, which Address does
	 * not override, so it removes that very object. Returning at once matters, because iSize was
	 * read before the removal and continuing would index past the shortened list.
	 */
	public void deleteCurAddress_id(String id)
	{
	
		int iSize = alAddress.size();
		Address addr=null; 
		
		for(int i=0; i<iSize; i++)
		{
			addr = (Address)alAddress.get(i);
			if(addr.m_id.equals(id))
			{
				alAddress.remove(addr);
				return ;
			}
		}
		

	}	
	
	/**
	 * Same pattern as deleteCurAddress_id, applied to direct child folders; the removed folder's
	 * m_parentFolder is left unchanged.
	 */
	public void deleteCurAddressFolder_id(String id)
	{
	
		int iSize = alAddressFolder.size();
		AddressFolder af=null; 
		
		for(int i=0; i<iSize; i++)
		{
			af = (AddressFolder)alAddressFolder.get(i);
			if(af.m_id.equals(id))
			{
				alAddressFolder.remove(af);
				return ;
			}
		}
		

	}
	

	/**
	 * Exact, case-sensitive Name match in this folder only; returns the first hit or null.
	 */
	public Address findCurAddress(String name)
	{

		int iSize = alAddress.size();
		Address addr=null; 
		
		for(int i=0; i<iSize; i++)
		{
			addr = (Address)alAddress.get(i);
			if(addr.Name.equals(name))
				return addr;
		}
		return null;
	}
	
	/**
	 * Same walk as findAddressFolder, but segments are compared with each child's m_id, so it
	 * resolves the paths getFullId produces when called on the root. Example: with root id "",
	 * child c has full id "/c", and root.findAddressFolder_id("/c") returns it; "/" returns the
	 * root itself.
	 */
	public AddressFolder findAddressFolder_id(String name)
	{
		if(name == null)
		{
			return this;
	
		}
		if(name.length() == 0)
		{
			return this;
		}
		if(name.startsWith("/"))
			name = name.substring(1);
		
		if(name.length() == 0)
		{
			return this;
		}
		int i=name.indexOf("/");
		String curName="";
		String subName=null;
		if( i == -1)
		{
			curName = name;
			
		}
		else{
			curName = name.substring( 0, i);
			try{
			subName = name.substring(i+1);
			}
			catch (Exception e)
			{
				
			}
	
		}
		
		AddressFolder addrfolder=null; 
		int iSize = alAddressFolder.size();
		AddressFolder findfolder=null;
		
		for(int k=0; k<iSize; k++)
		{
			addrfolder = (AddressFolder)alAddressFolder.get(k);
			
			if(addrfolder.m_id.equals(curName))
			{
				if(subName == null)
					return addrfolder;
				findfolder = addrfolder.findAddressFolder_id(subName);
				return findfolder;
				
				
			}
		}
		return null;
  }
	
	/**
	 * Same rules as findAddressFolder, matching m_FolderName; it resolves getFullName paths just
	 * as findAddressFolder_id resolves getFullId paths.
	 */
	public AddressFolder findAddressFolder_fullname(String fullname)
	{
		if(fullname == null)
		{
			return this;
			
		}
		if(fullname.length() == 0)
		{
			return this;
		}
		if(fullname.startsWith("/"))
			fullname = fullname.substring(1);
		
		if(fullname.length() == 0)
		{
			return this;
		}
		
		int i=fullname.indexOf("/");
		String curName="";
		String subName=null;
		if( i == -1)
		{
			curName = fullname;
			
		}
		else{
			curName = fullname.substring( 0, i);
			try{
			subName = fullname.substring(i+1);
			}
			catch (Exception e)
			{
				
			}
			
		}
		
		AddressFolder addrfolder=null; 
		int iSize = alAddressFolder.size();
		
		AddressFolder findfolder=null;
		for(int k=0; k<iSize; k++)
		{
			addrfolder = (AddressFolder)alAddressFolder.get(k);
			
			if(addrfolder.m_FolderName.equals(curName))
			{
				if(subName == null)
					return addrfolder;
				findfolder = addrfolder.findAddressFolder_fullname(subName);
				return findfolder;		
				
			}
		}
		return null;
        
        }
	
	/**
	 * A folder with no parent gets "/" plus its id, and a parent path of "/" avoids a double
	 * slash. Example: root id "" gives "/", its child "c" gives "/c" and grandchild "d" gives
	 * "/c/d"; with root id "r" the grandchild would be "/r/c/d".
	 */
	public String getFullId()
	{

		String tempId="";
		String tempRootId ="";
		if(this.m_parentFolder != null)
			tempRootId = m_parentFolder.getFullId() ;
		else
			tempRootId ="";
		
		if(tempRootId.equals("/"))
		{

			tempId = tempRootId + m_id;	
		
	     }
		 else
		 {
			 tempId = tempRootId + "/" + m_id;
		 }

		return tempId;
	}
	
	/**
	 * Builds the name path the same way getFullId builds the id path. Example: root name "", then
	 * "a", then "b" gives "/a/b".
	 */
	public String getFullName()
	{
		String tempId="";
		String tempRootId ="";
		if(this.m_parentFolder != null)
			tempRootId = m_parentFolder.getFullName() ;
		else
			tempRootId ="";
		
		if(tempRootId.equals("/"))
		{

			tempId = tempRootId + m_FolderName;	
		
	     }
		 else
		 {
			 tempId = tempRootId + "/" + m_FolderName;
		 }

		return tempId;	
		
		
	}
	

	
	
	/**
	 * Writes the same element layout as Address.getXml for each entry of this folder only, in list
	 * order; an empty folder gives an empty buffer.
	 */
	public StringBuffer getAddressXML()
	{
		ArrayList al = this.alAddress;
		Address addr = null;
		
		int iSize = al.size();
		StringBuffer sb = new StringBuffer();
		sb.append("");
		
		for(int k=0; k<iSize; k++)
		{
			addr = (Address) al.get(k);	
			sb.append("   <address>\r\n");
			sb.append("        <id>"+addr.m_id+"</id>\r\n");
			sb.append("        <name>"+Util.htmlspecialchars(addr.Name,false,false)+"</name>\r\n");
			sb.append("        <telephone>"+Util.htmlspecialchars(addr.Telephone,false,false)+"</telephone>\r\n");
			sb.append("        <email>"+Util.htmlspecialchars(addr.EmailAddress,false,false)+"</email>\r\n");
			sb.append("        <organization>"+Util.htmlspecialchars(addr.Organization,false,false)+"</organization>\r\n");
			sb.append("        <department>"+Util.htmlspecialchars(addr.Department,false,false)+"</department>\r\n");
			sb.append("        <employment>"+Util.htmlspecialchars(addr.Employment,false,false)+"</employment>\r\n");
			sb.append("        <orderrule>"+Util.htmlspecialchars(addr.Orderrule,false,false)+"</orderrule>\r\n");
			sb.append("        <address>"+Util.htmlspecialchars(addr.Address,false,false)+"</address>\r\n");
			sb.append("        <postalcode>"+Util.htmlspecialchars(addr.Postalcode,false,false)+"</postalcode>\r\n");
			sb.append("   </address>\r\n");		
		}
		return sb;

	}

	/**
	 * Reads only the name attribute of the folder element and sets foldertype. Id, addresses and
	 * subfolders are not read, so m_id stays "" and both lists stay empty. OpenString returning 1
	 * yields null.
	 */
	public static AddressFolder parseXml(String strXml,String foldertype)
	{
		ConfParam tempCF = new ConfParam();
		if (tempCF.OpenString(strXml)==1)
	        return null;		
		
		AddressFolder af=new AddressFolder();
		Param p = tempCF.GetParam("folder");
		af.m_FolderName=p.getAttribte("name");
		af.m_foldertype = foldertype;
		
		return af;
	}
	/**
	 * Recursive: this folder's element holds its addresses first and then each child's full folder
	 * element, so the nesting mirrors the tree. The name is escaped but the id is written as is.
	 */
	public StringBuffer getFolderXML()
	{
		StringBuffer sbContent = new StringBuffer();
		
		sbContent.append("<folder name=\""+Util.htmlspecialchars(this.m_FolderName,false,false) +"\" id=\""+m_id+"\" >\r\n");
		sbContent.append(getAddressXML());
		

		AddressFolder addrfolder=null; 

		int iSize = alAddressFolder.size();
		
		
		for(int k=0; k<iSize; k++)
		{
			addrfolder = (AddressFolder)alAddressFolder.get(k);
			sbContent.append(	addrfolder.getFolderXML());
			
		}
		sbContent.append("</folder>\r\n");
		return sbContent;
	}
	

	/**
	 * Each address line is preceded by a CRLF, so non-empty output starts with a line break; an
	 * empty folder gives "".
	 */
	public String outputOutlookAddress(ArrayList alFormat)
	{
	    ArrayList al = this.alAddress;
		Address addr = null;
		
		int iSize = al.size();
		StringBuffer sb = new StringBuffer();
		sb.append("");
		
		for(int k=0; k<iSize; k++)
		{
			addr = (Address) al.get(k);	
			
			sb.append("\r\n");
			sb.append(addr.outputFormatAddress(alFormat));
			
		}
		return sb.toString();	
	}
	
	
	/**
	 * Pre-order: this folder's lines come first, then each child's whole output in list order.
	 */
	public String outputOutlookFolder(ArrayList alFormat)
	{
		
		StringBuffer sbContent = new StringBuffer();
		
		sbContent.append(this.outputOutlookAddress(alFormat));
		

		AddressFolder addrfolder=null; 

		int iSize = alAddressFolder.size();
		
		
		for(int k=0; k<iSize; k++)
		{
			addrfolder = (AddressFolder)alAddressFolder.get(k);
			sbContent.append(	addrfolder.outputOutlookFolder(alFormat));
			
		}
		
		return sbContent.toString();
	}
	
	/**
	 * Ignores this folder's own contents and prints the lists in alaladdr instead, in order, such
	 * as the list of lists that getAddress fills.
	 */
	public String outputOutlookFolder(ArrayList alFormat, ArrayList alaladdr){
		StringBuffer sbContent = new StringBuffer();
		
		
		
		AddressFolder addrfolder=null; 
		ArrayList aladdr = null;
		Address addr = null;
		int iSize = alaladdr.size();
		for(int i = 0; i < alaladdr.size(); i++){
			aladdr = (ArrayList) alaladdr.get(i);
			for(int j = 0; j < aladdr.size(); j++){
				addr = (Address) aladdr.get(j);
				sbContent.append("\r\n");
				sbContent.append(addr.outputFormatAddress(alFormat));
			}
		}
		
		return sbContent.toString();
	}
	
	
	/**
	 * Substring search: the same as the six-argument form with bWhole false.
	 */
	public void findAddr( ArrayList alRet,String name,String email,String mobile,String tel)
	{
		findAddr(alRet,name,email,mobile,tel,false);
	}
	
	
	/**
	 * Appends matches from this folder and all subfolders to alRet. Returns at once if name,
	 * email, mobile and tel are all empty or alRet is null. Every compared criterion must match,
	 * ignoring case.
	 */
	public void findAddr( ArrayList alRet,String name,String email,String mobile,String tel,boolean bWhole)
	{
		
		if (null==name)
			name="";
		if (null==email)
			email="";
		if (null==mobile)
			mobile="";
		if (null==tel)
			tel="";
		// mobile is not lowercased and takes part only in the all-empty check below. No field is
		// compared with it, so bHasMatchAction stays false and a search on mobile alone adds
		// nothing.
		name=name.toLowerCase(); email=email.toLowerCase(); tel=tel.toLowerCase();
		
		if (name.equals("")&&email.equals("")&&mobile.equals("")&&tel.equals(""))
			return ;
		
		if (null==alRet)
			return ;
		
		Address addr=null; 
		
		int iSize = alAddress.size();

		boolean bMatch=false;
		int iMatch=0;
		for(int i=0; i<iSize; i++)
		{
			addr = (Address)alAddress.get(i);
			
			bMatch=true;
			
			boolean bHasMatchAction=false; 
			
			if (!name.equals(""))
			{
				bHasMatchAction=true;
				if(bWhole){
					if(!addr.Name.toLowerCase().equals(name))
						bMatch=false;
				}else{
					if (addr.Name.toLowerCase().indexOf(name)<0)
						bMatch=false;	
				}
			}
				
			
			if (!email.equals(""))
			{
				bHasMatchAction=true; 
				// Only the first occurrence is examined, in both modes.
				int iFindIdx=addr.EmailAddress.toLowerCase().indexOf(email);
				
				if(bWhole){
					// whole match: the found text must be bounded by address separators
					int iLenFind=email.length();
					int iLenAb=addr.EmailAddress.length();
					
					if(iFindIdx < 0)
						bMatch = false;
					else if (iFindIdx<0 || iLenFind!=iLenAb)
					{
						if (iFindIdx==0 )
						{
							char ch=addr.EmailAddress.charAt(iLenFind);
							if (!Util.isEmailAddressSplit(ch))
								bMatch=false;
						}
						else
						{
							char ch=addr.EmailAddress.charAt(iFindIdx-1);
							if (!Util.isEmailAddressSplit(ch))
								bMatch=false;
							else
							{
								if (iFindIdx+iLenFind < iLenAb)
								{
									ch=addr.EmailAddress.charAt(iFindIdx+iLenFind);
									if (!Util.isEmailAddressSplit(ch))
										bMatch=false;
								}
							}
						}
					}	
				}else{
					if(iFindIdx<0)
						bMatch=false;
				}
				
			}
				
			if (!tel.equals(""))
				{
					bHasMatchAction=true; 
					if(bWhole){
						if(!addr.Telephone.toLowerCase().equals(tel))
							bMatch=false;
					}else{
						if (addr.Telephone.toLowerCase().indexOf(tel)<0)
							bMatch=false;
					}
				}
			
			
			if(!bHasMatchAction)
				bMatch=false;
			
			if (bMatch)
				alRet.add(addr);
					
		}
		
		AddressFolder addrfolder=null; 

		iSize = alAddressFolder.size();
		// Recursion passes the already lowercased criteria, so this folder's hits come before
		// those of each subfolder, depth-first.
		for(int k=0; k<iSize; k++)
		{
			addrfolder = (AddressFolder)alAddressFolder.get(k);
			addrfolder.findAddr(alRet, name,email, mobile,tel, bWhole);
			
			
		}
		return ;
		
	}
	
}

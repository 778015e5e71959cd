/*
 * Generates JavaScript text, one d.add(...) call per address folder, by walking every folder tree
 * depth-first. Ids come from the instance counter iIndex, so each child call gets its parent's id
 * as pid and ids stay unique across calls on the same instance.
 */
package cn.alvarex.util;

import cn.alvarex.addressbook.AddressFolder;
import cn.alvarex.addressbook.AddressList;

public class ShowLeaf {
    public ShowLeaf() {
    }

    public String getXML(AddressList addrlist, int pid, String foldertype,
                         String curfoldertype, String subtype, int startindex) {

        // A positive startindex resets the counter; otherwise numbering continues from the
        // previous call, or after 2 on a new instance.
        if (startindex > 0)
            iIndex = startindex;
        StringBuffer sbXML = new StringBuffer();
        AddressFolder addrfolder = null;
        int iSize = addrlist.alAddressFolder.size();

        for (int k = 0; k < iSize; k++) {
            addrfolder = (AddressFolder) addrlist.alAddressFolder.get(k);
            sbXML.append(getFolderXML(addrfolder, pid, foldertype,curfoldertype, subtype));
        }

        return sbXML.toString();
    }

    public int iIndex = 2;

    public StringBuffer getFolderXML(AddressFolder af, int pid,
                                      String foldertype, String curfoldertype, String subtype) {
        int iTemp;
        // On a new instance the first folder gets id 3 and its first child id 4 with pid 3.
        iTemp = ++iIndex;
        AddressFolder addrfolder = null;
        int iSize = af.alAddressFolder.size();

        String fullid = af.getFullId();
        String fullname = af.getFullName();
        StringBuffer sbXML = new StringBuffer();
        sbXML.append("d.add(" + iTemp);
        sbXML.append("," + pid);
        sbXML.append(",\"");
        sbXML.append(escapeJs(Util.htmlspecialchars(af.m_FolderName, false, false)));
        sbXML.append("\",\"javascript:showlistaddr('");
        sbXML.append(foldertype);
        sbXML.append("','");
        sbXML.append(fullid);
        sbXML.append("','");
        sbXML.append(curfoldertype);
        sbXML.append("','");
        sbXML.append(subtype);
        sbXML.append("','");
        sbXML.append(escapeJs(escapeJs(fullname)));
        sbXML.append("');");
        sbXML.append("\",\"\",null,\"");
        sbXML.append(foldertype);
        sbXML.append("\",\"");
        sbXML.append(fullid);
        sbXML.append("\");");

        for (int k = 0; k < iSize; k++) {
            addrfolder = (AddressFolder) af.alAddressFolder.get(k);
            sbXML.append(getFolderXML(addrfolder, iTemp, foldertype,
                    curfoldertype, subtype));
        }

        return sbXML;
    }

    private static String escapeJs(String s) {
        if (s == null)
            return null;
        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            // Only ASCII letters, digits, space and underscore pass through; 0x10000 | c gives
            // five hex digits, and dropping the first leaves a zero-padded four-digit code.
            if ((c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z')
                    || (c >= '0' && c <= '9') || c == ' ' || c == '_')
                sb.append(c);
            else
                sb.append("\\u").append(Integer.toHexString(0x10000 | c).substring(1));
        }
        return sb.toString();
    }
}

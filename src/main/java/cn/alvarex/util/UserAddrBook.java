/*
 * Gives one user two address books: a public list read from an address.xml file and shared through
 * CachePool, and a personal list built for a domain and user. init must run before any lookup,
 * because the lookups read m_PublicAddress and m_PersonalAddress directly. The personal list is
 * set only when a username is given. Lookups either merge hits from both lists or stop at the
 * first hit, with find searching the personal list first and the other lookups searching the
 * public list first.
 */
package cn.alvarex.util;

import cn.alvarex.addressbook.Address;
import cn.alvarex.addressbook.AddressFolder;
import cn.alvarex.addressbook.AddressList;
import cn.alvarex.cache.CachePool;
import cn.alvarex.jdsmsserver.JDSMSServer;

import java.io.File;
import java.util.ArrayList;

/**
 *
 * <p>Description: 管理用户通讯录类</p>
 */
public class UserAddrBook {


    /**
     * Static, so one value is shared by every instance; isFlag and setFlag read and write it
     * through instances, and init clears it whenever it builds a new public list.
     */
    public static boolean flag = false;

    public boolean isFlag() {
		return flag;
	}

	public void setFlag(boolean flag) {
		UserAddrBook.flag = flag;
	}

	/**
    * 公共通讯录列表
    */
    public AddressList m_PublicAddress = null;

    /**
    * 个人通讯录列表
    */
    public AddressList m_PersonalAddress = null;

    /**
    * 公共通用录最后改动时间
    */
    public static long m_lUserGroupModified = 0;

    /**
     * 作用： 取得静态公共通用录对象
     * @return AddressList
     */
    public static AddressList getPublicAddresslist() {

    	  AddressList al = null;

            // The key is the file separator followed by address.xml with no directory before it,
            // while init puts the server's address book path in front, so the two methods use
            // different cache keys.
            String strListFile = "";
            strListFile = "" + SysConts.FILE_SEPARATOR;
            strListFile += "address.xml";

            // The cached list is looked up by path along with the file's current modification
            // time; when the file is gone, its entry is removed so the cache does not keep a list
            // for a missing file.
            File file = new File(strListFile);
            if (file.exists()) {
            	al = (AddressList) CachePool.
                        m_cmPublicAddrBook.getCacheObj(strListFile, file.lastModified());
            }
            else {
            	CachePool.m_cmPublicAddrBook.removeCacheObj(strListFile);
            }
            // On a cache miss, or when the file is absent, a new public list is built; it is
            // cached only while the file exists, and the old entry is removed first so the new
            // list and timestamp replace it.
            if (al == null) {
                al = new AddressList();
                al.init(null, null, "public");

                if (file.exists()) {
                	CachePool.m_cmPublicAddrBook.removeCacheObj(strListFile);
                    CachePool.m_cmPublicAddrBook.setCacheObj(strListFile, file.lastModified(), al);
                }
            }

        return al;

    }


  /**
   *  初始化此用户公共/个人通讯录内容
   * @param domain 域名
   * @param username 用户名
   */

    public void init(String domain, String username) {

        String strListFile = "";
//取得全局地址簿路径
        strListFile =  JDSMSServer.getInstance().getAddressBookPath() + SysConts.FILE_SEPARATOR;
        strListFile += "address.xml";

        // Uses the same path-and-timestamp cache logic as getPublicAddresslist, but stores the
        // result in this instance's field.
        File file = new File(strListFile);
        if (file.exists()) {
            m_PublicAddress = (AddressList) CachePool.m_cmPublicAddrBook.
                    getCacheObj(strListFile, file.lastModified());
        }
        else {
        	CachePool.m_cmPublicAddrBook.removeCacheObj(strListFile);
        }
        if (m_PublicAddress == null) {
            m_PublicAddress = new AddressList();
            m_PublicAddress.init(null, null, "public");

            if (file.exists()) {
            	CachePool.m_cmPublicAddrBook.removeCacheObj(strListFile);
            	CachePool.m_cmPublicAddrBook.setCacheObj(strListFile, file.lastModified(), m_PublicAddress);
            }
            // Runs only when the public list was rebuilt rather than taken from the cache.
            setFlag(false);
        }
        // With a null username the personal list keeps its previous value, which is null on a new
        // instance, and every lookup below reads it.
        if (username != null) {

            m_PersonalAddress = new AddressList();
            m_PersonalAddress.init(domain, username, "personal");
        }

    }

    /**
    * 作用：  查找此名称的联系人并返回其联系人对象
    * @param name 联系人名称
    * @return
    */
    public Address find(String name) {
        // A blank or all-space name returns null without searching; a null name throws on trim.
        if (name.trim().equals(""))
            return null;

        // 个人通通录先找
        for (int i = 0; i < m_PersonalAddress.alAddress.size(); i++) {
            // The personal list is searched before the public one, and names must match exactly
            // and with the same case.
            Address addr = (Address) m_PersonalAddress.alAddress.get(i);
            if (addr.Name.equals(name))
                return addr;
        }

        // 公共通通录继尔查找
        for (int i = 0; i < m_PublicAddress.alAddress.size(); i++) {
            Address addr = (Address) m_PublicAddress.alAddress.get(i);
            if (addr.Name.equals(name))
                return addr;
        }

        return null;
    }

    /**
    * 作用：  根据名称,邮箱,移动电话,固定电话查询通讯录,并将其选取内容作为返回
    * @param name 名称
    * @param email 邮箱
    * @param mobile 移动电话
    * @param tel 固定电话
    * @return
    */
    public ArrayList findAddr(String name, String email, String mobile,
                              String tel) {
        // Both lists append into one result, so public entries come before personal ones.
        ArrayList alRet = new ArrayList();

        // 公共通讯录在前
        m_PublicAddress.findAddr(alRet, name, email, mobile, tel);
        m_PersonalAddress.findAddr(alRet, name, email, mobile, tel);

        return alRet;
    }

    /**
     * 作用：  根据名称,邮箱,移动电话,固定电话查询通讯录,并将其选取内容作为返回
     * @param name 名称
     * @param email 邮箱
     * @param mobile 移动电话
     * @param tel 固定电话
     * @param bWhole 是否为完全精确查询
     * @return
     */
    public ArrayList findAddr(String name, String email, String mobile,String tel, boolean bWhole) {
        ArrayList alRet = new ArrayList();

        // 公共通讯录在前
        m_PublicAddress.findAddr(alRet, name, email, mobile, tel, bWhole);
        m_PersonalAddress.findAddr(alRet, name, email, mobile, tel, bWhole);

        return alRet;
    }


    /**
    * 作用： 只取第一个完全匹配的记录
    * @param name 名称
    * @param email 邮箱
    * @param mobile 移动电话
    * @param tel 固定电话
    * @return
    */
    public Address findFirstAddr(String name, String email, String mobile,
                                 String tel){
    	// Matching is exact (bWhole true). The personal list is searched only when the public list
    	// found nothing, so alRet is still empty and its first element then comes from the
    	// personal list.
    	Address addr = null;
    	ArrayList alRet = new ArrayList();
    	// 公共通讯录在前
    	 m_PublicAddress.findAddr(alRet, name, email, mobile, tel, true);
         if (alRet.size() > 0) {
        	 addr = (Address) alRet.get(0);
        	 return addr;
         }
         //	 个人通讯录查找
         m_PersonalAddress.findAddr(alRet, name, email, mobile, tel, true);
         if (alRet.size() > 0) {
        	 addr = (Address) alRet.get(0);
        	 return addr;
         }

    	return null;
    }



    /**
    * 作用：  根据目录ID查找通讯录目录树的目录对象
    * @param fullpath
    * @return
    */
    public AddressFolder findAddressFolder_fullid(String fullpath) {
        AddressFolder af = null;

        // substring keeps the slash, so "/public/a" becomes "/a" and "/personal/a" becomes "/a"; a
        // path with neither prefix returns null.
        if (fullpath.startsWith("/public/")) {
            af = m_PublicAddress.findAddressFolder_id(fullpath.substring(7));

        }
        if (fullpath.startsWith("/personal/")) {
            af = m_PersonalAddress.
                 findAddressFolder_id(fullpath.substring(9));
        }
        return af;
    }

    /**
    * 作用： 根据目录名称查地通讯录目录树的目录对象
    * @param fullpath
    * @return
    */
    public AddressFolder findAddressFolder_fullname(String fullpath) {
        AddressFolder af = null;

        if (fullpath.startsWith("/public/")) {
            af = m_PublicAddress.findAddressFolder_fullname(fullpath.substring(7));

        }
        if (fullpath.startsWith("/personal/")) {
            af = m_PersonalAddress.
                 findAddressFolder_fullname(fullpath.substring(9));
        }
        return af;
    }

    /**
    * 作用：根据 电话号码 查询通讯录内的名称，返回
    * @param recipient 电话号码，将最为查询条件
    * @param uab 用户通讯录对象地址簿
    * @return 返回满足条件的第一条记录的名称
    */
    public String findAddrName(String recipient, UserAddrBook uab) {
        // Searches the lists of uab, not this instance, matching recipient exactly as the
        // telephone field, and returns "" when neither list matches.
        String name = "";
        ArrayList<Address> aladdr = new ArrayList<>();
        // 公共通讯录在前
        uab.m_PublicAddress.findAddr(aladdr, "", "", "", recipient, true);
        if (aladdr.size() > 0) {
            name = aladdr.get(0).Name;
        } else {
            uab.m_PersonalAddress.findAddr(aladdr, "", "", "", recipient, true);
            if (aladdr.size() > 0) {
                name = aladdr.get(0).Name;
            }

        }
        return name;
    }

    /**
    * 作用：根据名称查询通讯录内的电话号码，可能是多个，以'@'开头、以逗号分隔
    * @param name 名称，将最为查询条件
    * @param uab 用户通讯录对象地址簿
    * @return 满足条件的电话号码列表，没有找到时返回名称本身
    */
    public String findAddrTel(String name, UserAddrBook uab) {

        ArrayList<Address> aladdr = new ArrayList<>();
        // 公共通讯录在前
        uab.m_PublicAddress.findAddr(aladdr, name, "", "", "");
        uab.m_PersonalAddress.findAddr(aladdr, name, "", "", "");
        if (aladdr.size() > 0) {
            StringBuffer tels = new StringBuffer();
            // For two matches with telephones 123 and 456 the result is "'@','123','456'"; with no
            // match the name is returned unchanged.
            tels.append("'@'");
            for (int i = 0; i < aladdr.size(); i++) {
                Address addr = aladdr.get(i);
                tels.append(",'" + addr.Telephone + "'");
            }
            return tels.toString();
        } else {
            return name;
        }

    }


};

/*
 * Serves the address book web pages for the session user: it lists entries, fills a picker page,
 * adds or edits one entry, deletes entries, imports a whole book, and saves per-entry sort rules.
 * Each action reads request parameters and fills in defaults, takes the User from the session
 * attribute "user", and picks the public or personal AddressList by foldertype. It then ends with
 * findForward to a JSP, or back to "/address?action=forwardjsp" with query parameters that carry
 * the view state. edit and del load a separate AddressList, change it, save it and then re-init
 * the user's UserAddrBook so later listings see the change. inaddr and saveOrder change the lists
 * held by the session's UserAddrBook and save them directly. Status and error texts come from the
 * default resource bundle and are set as request attributes for the target page.
 */
package cn.alvarex.jdsmsserver.web;

import cn.alvarex.addressbook.Address;
import cn.alvarex.addressbook.AddressFolder;
import cn.alvarex.addressbook.AddressList;
import cn.alvarex.addressbook.AddressRuleComparator;
import cn.alvarex.cache.CachePool;
import cn.alvarex.jdsmsserver.JDSMSServer;
import cn.alvarex.jdsmsserver.ResourceManager;
import cn.alvarex.util.GetFile;
import cn.alvarex.helper.Logger;
import cn.alvarex.util.MultipartRequest;
import cn.alvarex.util.SysConts;
import cn.alvarex.util.UserAddrBook;
import cn.alvarex.util.Util;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Raw ArrayList and Enumeration are used throughout, so these warnings are suppressed for the
 * whole class.
 */
@SuppressWarnings({ "rawtypes", "unchecked" })
public class AddressBookAction extends WebAction
{

    // Builds the entry list for addrlist.jsp, either from a search over the whole book or from one
    // folder's contents, then flattens it into one list sorted by Address's natural ordering.
    public void forwardjsp(HttpServletRequest request,
            HttpServletResponse response) throws ServletException, IOException
    {
        // Must run before the first getParameter call, otherwise the container may already have
        // decoded the body with its default charset.
        request.setCharacterEncoding("UTF8");

        // foldertype chooses which book is read; curfoldertype is the book the page was viewing,
        // and the two are only compared to decide editability.
        String foldertype = request.getParameter("foldertype");
        if (foldertype == null)
            foldertype = "personal"; // 个人,非公共
        String curfoldertype = request.getParameter("curfoldertype");
        if (curfoldertype == null)
            curfoldertype = "personal"; // 默认个人
        String folderid = request.getParameter("folderid");
        if (folderid == null)
            folderid = "";
        String showsuball = request.getParameter("showsuball");
        if (showsuball == null)
            showsuball = "false"; // 默认为不显示子文件夹

        String sname = request.getParameter("s_name");
        if (sname == null)
            sname = "";
        String semail = request.getParameter("s_email");
        if (semail == null)
            semail = "";
        String smobile = request.getParameter("s_mobile");
        if (smobile == null)
            smobile = "";
        String stel = request.getParameter("s_tel");
        if (stel == null)
            stel = "";
        String showtype = request.getParameter("showtype");

        // getSession(true) creates a session if none exists, so a new visitor reaches the null
        // check and is sent to error.jsp instead of failing later.
        User user = (User) request.getSession(true).getAttribute("user");
        if (user == null)
        {
            request.setAttribute(
                    "error",
                    ResourceManager
                            .getInstance()
                            .getBykey(ResourceManager.getInstance().m_sDefault)
                            .getString("settings.address_return_login_page"));
            // Error code 1 goes to error.jsp together with the localized "return to login page"
            // message.
            request.setAttribute("errCode", new Integer(0x00000001));
            request.getRequestDispatcher("error.jsp").forward(request, response);
            return;
        }
        String username = user.getUserId();

        UserAddrBook uab = user.getAddrBook();
        AddressList al = null;

        // Entries are editable only when both parameters name the same book; for example
        // foldertype "public" with curfoldertype "personal" leaves "false".
        String tempEditable = "false";
        if (foldertype.equals("personal")
                && curfoldertype.equals("personal"))
        {
            tempEditable = "true";
        }
        if (foldertype.equals("public")
                && curfoldertype.equals("public"))
        {
            tempEditable = "true";
        }

        Address addr = null;
        // Each element of alaladdr is itself an ArrayList of Address, as the flattening loop below
        // casts them.
        ArrayList alaladdr = new ArrayList();
        ArrayList aladdr = null;

        // Search mode ignores folderid and showsuball and passes the four search strings, empty
        // when absent, to findAddr as one list.
        if ("find".equals(showtype))
        {
            aladdr = uab.findAddr(sname, semail, smobile, stel);
            alaladdr.add(aladdr);
        }
        else
        {
            if (foldertype.equals("public"))
            {
                al = uab.m_PublicAddress;
            }
            else
            {
                al = uab.m_PersonalAddress;
            }

            // With the default empty folderid, or any id that matches no folder, af is null and
            // the page gets an empty list rather than an error.
            AddressFolder af = al.findAddressFolder_id(folderid);
            addr = null;

            if (af != null)
            {
                // Only the exact string "true" passes true to getAddress; any other value,
                // including the default "false", passes false.
                if (showsuball.equals("true"))
                {
                    af.getAddress(true, alaladdr);
                }
                else
                {
                    af.getAddress(false, alaladdr);
                }
            }
        }

        aladdr = null;
        // Merges every per-folder list into addrs so that a single sort orders entries across all
        // folders together.
        int iSize = alaladdr.size();

        ArrayList addrs = new ArrayList();
        for (int k = 0; k < iSize; k++)
        {
            aladdr = (ArrayList) alaladdr.get(k);
            int iAddrSize = 0;
            iAddrSize = aladdr.size();
            for (int j = 0; j < iAddrSize; j++)
            {
                addr = (Address) aladdr.get(j);
                addrs.add(addr);
            }
        }
        // With no comparator, Address must implement Comparable, otherwise this sort throws
        // ClassCastException.
        Collections.sort(addrs);

        // The view parameters are echoed back so addrlist.jsp can build links and forms that
        // return to the same view.
        request.setAttribute("curfoldertype", curfoldertype);
        request.setAttribute("foldertype", foldertype);
        request.setAttribute("folderid", folderid);
        request.setAttribute("showsuball", showsuball);
        request.setAttribute("username", username);
        request.setAttribute("showtype", showtype);
        request.setAttribute("tempEditable", tempEditable);

        request.setAttribute("sname", sname);
        request.setAttribute("stel", stel);
        request.setAttribute("semail", semail);
        request.setAttribute("addrs", addrs);
        request.setAttribute("semail", semail);
        findForward("addrlist.jsp", true, request, response);
    }

    // Gathers entries exactly as forwardjsp does, but takes its search criteria from name, email,
    // mobile and tel, sorts with AddressRuleComparator and forwards to addrfill.jsp.
    public void filljsp(HttpServletRequest request, HttpServletResponse response)
            throws ServletException, IOException
    {
        request.setCharacterEncoding("UTF8");

        /* 得到上一次调用addrlist.jsp时所有的参数 */
        String foldertype = request.getParameter("foldertype");
        if (foldertype == null)
            foldertype = "personal"; // 个人,非公共，默认为个人文件夹
        String curfoldertype = request.getParameter("curfoldertype");
        if (curfoldertype == null)
            curfoldertype = "personal"; // 默认为个人文件夹
        String folderid = request.getParameter("folderid");
        if (folderid == null)
            folderid = "";
        String showsuball = request.getParameter("showsuball");
        if (showsuball == null)
            showsuball = "false"; // 默认为不显示子文件夹

        String name = request.getParameter("name");
        if (name == null)
            name = "";
        else
            name = new String(name.getBytes("ISO8859-1"), "UTF-8");
        String email = request.getParameter("email");
        if (email == null)
            email = "";
        String mobile = request.getParameter("mobile");
        if (mobile == null)
            mobile = "";
        String tel = request.getParameter("tel");
        if (tel == null)
            tel = "";
        String showtype = request.getParameter("showtype");

        User user = (User) request.getSession(true).getAttribute("user");
        user.getUserId();

        UserAddrBook uab = user.getAddrBook();
        AddressList al = null;

        String tempEditable = "false";
        if (foldertype.equals("personal")
                && curfoldertype.equals("personal"))
        {
            tempEditable = "true";
        }
        if (foldertype.equals("public")
                && curfoldertype.equals("public"))
        {
            tempEditable = "true";
        }

        Address addr = null;
        ArrayList alaladdr = new ArrayList();
        ArrayList aladdr = null;
        if ("find".equals(showtype))
        {
            aladdr = uab.findAddr(name, email, mobile, tel);
            alaladdr.add(aladdr);
        }
        else
        {
            if (foldertype.equals("public"))
            {
                al = uab.m_PublicAddress;
            }
            else
            {
                al = uab.m_PersonalAddress;
            }

            AddressFolder af = al.findAddressFolder_id(folderid);
            addr = null;

            if (af != null)
            {
                if (showsuball.equals("true"))
                {
                    af.getAddress(true, alaladdr);
                }
                else
                {
                    af.getAddress(false, alaladdr);
                }
            }
        }

        aladdr = null;
        int iSize = alaladdr.size();

        String tempId = null;
        int iNum = 0;

        ArrayList addrs = new ArrayList();

        // This page orders entries with AddressRuleComparator instead of the natural ordering that
        // forwardjsp uses.
        AddressRuleComparator aec = new AddressRuleComparator();

        for (int k = 0; k < iSize; k++)
        {
            aladdr = (ArrayList) alaladdr.get(k);
            int iAddrSize = 0;
            iAddrSize = aladdr.size();
            for (int j = 0; j < iAddrSize; j++)
            {
                addr = (Address) aladdr.get(j);
                addrs.add(addr);
            }
        }

        // An empty result skips the sort and is passed to the page as an empty list.
        if (addrs.size() > 0)
        {
            Collections.sort(addrs, aec);
        }

        request.setAttribute("curfoldertype", curfoldertype);
        request.setAttribute("foldertype", foldertype);
        request.setAttribute("folderid", folderid);
        request.setAttribute("showsuball", showsuball);
        request.setAttribute("showtype", showtype);

        request.setAttribute("name", name);
        request.setAttribute("email", email);
        request.setAttribute("mobile", mobile);
        request.setAttribute("tel", tel);

        request.setAttribute("addrs", addrs);

        findForward("addrfill.jsp", true, request, response);

    }

    // Re-enters forwardjsp in search mode; because no search fields are passed, they default to
    // empty strings there.
    public void forwardfindjsp(HttpServletRequest request,
            HttpServletResponse response) throws ServletException, IOException
    {
        findForward("/address?action=forwardjsp&showtype=find", true, request,
                response);
    }

    // Shows the edit form; the form reads its own parameters from the forwarded request.
    public void forwardeditjsp(HttpServletRequest request,
            HttpServletResponse response) throws ServletException, IOException
    {
        findForward("editaddr.jsp", true, request, response);
    }

    public void addressbookList()
    {
    }

    /**
     * 进行地址修改或者增加
     * 
     * @param request
     * @param response
     * @throws ServletException
     * @throws IOException
     */
    public void edit(HttpServletRequest request, HttpServletResponse response)
            throws ServletException, IOException
    {
        // A missing session user leaves username null, which edit passes on to the personal list
        // and to the entry's username field.
        User user = (User) request.getSession(true).getAttribute("user");
        String username = user != null ? user.getUserId() : null;
        String retUrl = "";
        // An empty user id is treated the same as no user.
        if ("".equals(username))
            username = null;
        String foldertype = request.getParameter("foldertype");
        String curfoldertype = request.getParameter("curfoldertype");
        if (curfoldertype == null)
            curfoldertype = "personal";
        String showsuball = request.getParameter("showsuball");
        if (showsuball == null)
            showsuball = "false";
        String name = request.getParameter("name");
        String addressid = request.getParameter("addressid");
        if (addressid == null)
            addressid = "";
        String oldaddressid = request.getParameter("oldaddressid");
        if (oldaddressid == null)
            oldaddressid = "";
        String folderid = request.getParameter("folderid");
        // The folderid and oldfolderid parameters must be present; an empty value stands for the
        // root folder "/".
        if (folderid.equals(""))
            folderid = "/";
        String oldfolderid = request.getParameter("oldfolderid");
        if (oldfolderid.equals(""))
            oldfolderid = "/";

        // Every failure path returns to the edit form with the original entry id, so the user
        // stays on the entry being edited.
        retUrl = "editaddr.jsp?foldertype=" + foldertype + "&curfoldertype="
                + curfoldertype + "&folderid=" + folderid + "&showsuball="
                + showsuball + "&addressid=" + oldaddressid + "&editable=true";

        // An empty foldertype or curfoldertype stops the edit before any list is loaded or
        // changed.
        if (foldertype.equals("") || curfoldertype.equals(""))
        {
            request.setAttribute(
                    "status",
                    ResourceManager
                            .getInstance()
                            .getBykey(ResourceManager.getInstance().m_sDefault)
                            .getString(
                                    "settings.address_failed_to_operate_the_address_book"));
            findForward(retUrl, true, request, response);
            return;

        }
        if (name.equals(""))
        {
            request.setAttribute(
                    "status",
                    ResourceManager
                            .getInstance()
                            .getBykey(ResourceManager.getInstance().m_sDefault)
                            .getString(
                                    "settings.address_the_name_in_the_address_book_can’t_be_empty"));
            findForward(retUrl, true, request, response);
            return;

        }
        AddressList addrlist = null;
        // The public book lives at the address book path plus separator plus "address.xml". A
        // cached copy is keyed by that path and the file's last-modified time, and a new public
        // list is built when the file is missing or nothing is cached.
        if (foldertype.equals("public"))
        {
            String strListFile = "";
            strListFile = JDSMSServer.getInstance().getAddressBookPath()
                    + SysConts.FILE_SEPARATOR;
            strListFile += "address.xml";

            File file = new File(strListFile);
            if (file.exists())
            {
                addrlist = (AddressList) CachePool.m_cmPublicAddrBook
                        .getCacheObj(strListFile, file.lastModified());
            }
            if (addrlist == null)
            {
                addrlist = new AddressList();
                addrlist.init(null, null, "public");
            }
        }
        else
        {
            // The personal book is always loaded anew for username, so edits start from the saved
            // state rather than the session copy.
            addrlist = new AddressList();
            addrlist.init(null, username, "personal");
        }

        Address addr = null;
        boolean bAddNew = false; // 是否是新增加
        // 指定名称是否已经重名了
        addr = addrlist.findAddress_idname(name, folderid);
        if (addr != null)
        {
            if (!addr.m_id.equals(addressid))
            {
                request.setAttribute(
                        "status",
                        ResourceManager
                                .getInstance()
                                .getBykey(ResourceManager.getInstance().m_sDefault)
                                .getString(
                                        "settings.address_this_address_has_already_existed"));
                findForward(retUrl, true, request, response);
                return;
            }
        }

        // A miss by id, including the default empty addressid, means the form is creating a new
        // entry.
        addr = addrlist.findAddress_idid(addressid, folderid);
        if (addr == null)
        {
            bAddNew = true; // 原先没有该项。增加
            addr = new Address();
            addr.Name = name;
        }
        if (foldertype.equals("public"))
        { // 公共文件夹项目
            addr.m_foldertype = "public";
        }
        else
        {
            // 个人文件夹项目
            addr.m_foldertype = "personal";
        }
        // The name is assigned again so that existing entries are renamed as well; new entries
        // were already given it.
        addr.Name = name;
        addr.username = username;
        String telephone = request.getParameter("telephone");
        // Every optional field goes through Util.formatRequest before it is stored.
        addr.Telephone = Util.formatRequest(telephone);
        String email = request.getParameter("email");
        addr.EmailAddress = Util.formatRequest(email);
        String organization = request.getParameter("organization");
        addr.Organization = Util.formatRequest(organization);
        String department = request.getParameter("department");
        addr.Department = Util.formatRequest(department);
        String address = request.getParameter("address");
        addr.Address = Util.formatRequest(address);
        String postalcode = request.getParameter("postalcode");
        addr.Postalcode = Util.formatRequest(postalcode);
        String employment = request.getParameter("employment");
        addr.Employment = Util.formatRequest(employment);
        String orderrule = request.getParameter("orderrule");
        addr.Orderrule = Util.formatRequest(orderrule);

        try
        {

            // Only new entries get an id from createId and are inserted into folderid; an existing
            // entry was changed in place, so save alone persists it.
            if (bAddNew)
            {
                addr.m_id = AddressList.createId();
                addrlist.addAddress_id(addr, folderid);
            }
            addrlist.save();
            // Re-initialising the user's book makes the session copy reload what was just saved,
            // so the listing shown next is current.
            if (user != null)
                user.getAddrBook().init(null, user.getUserId());
            request.setAttribute(
                    "status",
                    ResourceManager
                            .getInstance()
                            .getBykey(ResourceManager.getInstance().m_sDefault)
                            .getString(
                                    "settings.address_operate_the_address_book_successfully"));
            // These search fields are trimmed without null checks, so the form must send them.
            // When all are blank the plain folder view is shown; otherwise the search view is
            // shown.
            String sname = request.getParameter("s_name");
            String semail = request.getParameter("s_email");
            String stel = request.getParameter("s_tel");
            if (sname.trim().equals("") && semail.trim().equals("")
                    && stel.trim().equals(""))
            {
                // The listing returns to oldfolderid, the folder the user was viewing, which may
                // differ from the folder the entry was saved into.
                findForward("/address?action=forwardjsp&showsuball="
                        + showsuball + "&curfoldertype=" + curfoldertype
                        + "&foldertype=" + foldertype + "&folderid="
                        + oldfolderid, true, request, response);
            }
            else
            {
                findForward("/address?action=forwardjsp&showtype=find&showsuball="
                        + showsuball
                        + "&curfoldertype="
                        + curfoldertype
                        + "&foldertype=" + foldertype + "&folderid=" + oldfolderid,
                        true, request, response);
            }
        }
        catch (Exception e)
        {
            // On failure the error is logged and the edit form is shown again with a failure
            // status.
            Logger.getInstance().logError("地址本操作失败", e, null);
            request.setAttribute(
                    "status",
                    ResourceManager
                            .getInstance()
                            .getBykey(ResourceManager.getInstance().m_sDefault)
                            .getString(
                                    "settings.address_failed_to_operate_the_address_book"));
            findForward(retUrl, true, request, response);
        }
    }

    // Deletes one or more entries given as a semicolon-separated addressid, saves the book once
    // and returns to the listing.
    public void del(HttpServletRequest request, HttpServletResponse response)
            throws ServletException, IOException
    {
        String retUrl = "";
        try
        {
            String addressid = request.getParameter("addressid");
            addressid = Util.formatRequest(addressid);
            String foldertype = request.getParameter("foldertype");
            String showsuball = request.getParameter("showsuball");
            if (showsuball == null)
                showsuball = "false";
            User user = (User) request.getSession(true).getAttribute("user");
            String username = user != null ? user.getUserId() : null;
            // A missing user first becomes "" and later null, so the personal list is initialised
            // with null as its owner.
            if (username == null)
                username = "";
            String curfoldertype = request.getParameter("curfoldertype");
            curfoldertype = Util.formatRequest(curfoldertype);
            String folderid = request.getParameter("folderid");
            folderid = Util.formatRequest(folderid);
            // retUrl is built before validation so that failures also return to the listing view.
            retUrl = "/address?action=forwardjsp&foldertype=" + foldertype
                    + "&curfoldertype=" + curfoldertype + "&folderid="
                    + folderid + "&showsuball=" + showsuball;

            if (foldertype.equals(""))
            {
                request.setAttribute(
                        "status",
                        ResourceManager
                                .getInstance()
                                .getBykey(ResourceManager.getInstance().m_sDefault)
                                .getString(
                                        "settings.address_failed_to_operate_the_address_book"));
                findForward(retUrl, true, request, response);
                return;
            }
            if (username.equals(""))
                username = null;

            AddressList addrlist = null;

            if (foldertype.equals("public"))
            {
                String strListFile = "";
                strListFile = JDSMSServer.getInstance().getAddressBookPath()
                        + SysConts.FILE_SEPARATOR;
                strListFile += "address.xml";

                File file = new File(strListFile);
                if (file.exists())
                {
                    addrlist = (AddressList) CachePool.m_cmPublicAddrBook
                            .getCacheObj(strListFile, file.lastModified());
                }
                if (addrlist == null)
                {
                    addrlist = new AddressList();
                    addrlist.init(null, null, "public");
                }
            }
            else
            {
                addrlist = new AddressList();
                addrlist.init(null, username, "personal");
            }
            // split drops trailing empty strings, so "a1;a2;" yields two ids, while an empty
            // addressid still yields one element, "".
            String[] strs = addressid.split(";");
            if (strs != null && strs.length > 0)
            {
                for (int i = 0; i < strs.length; i++)
                {
                    addrlist.delAddress_id(strs[i]);
                }
                // The book is saved once after all deletions, then the session copy is reloaded as
                // in edit.
                addrlist.save();
                if (user != null)
                    user.getAddrBook().init(null, user.getUserId());
            }
            request.setAttribute(
                    "status",
                    ResourceManager
                            .getInstance()
                            .getBykey(ResourceManager.getInstance().m_sDefault)
                            .getString(
                                    "settings.address_delete_the_address_book_successfully"));
            findForward(retUrl, true, request, response);

        }
        catch (Exception e)
        {
            e.printStackTrace();
            request.setAttribute(
                    "status",
                    ResourceManager
                            .getInstance()
                            .getBykey(ResourceManager.getInstance().m_sDefault)
                            .getString(
                                    "settings.address_failed_to_operate_the_address_book"));
            findForward(retUrl, true, request, response);
        }
    }

    /* 由GetFile.java实现 */
    public void outaddr(HttpServletRequest request,
            HttpServletResponse response) throws ServletException, IOException
    {
        // Produces the export download through GetFile.getfile, which writes the response itself.
        GetFile.getfile(request, response);
    }

    /**
     * 将文件导入到用户的数据中，该文件是一个地址本 该文件通过文件域取得,
     * foldertype标识使用的是公共文件还是个人文件, folderid标识是导入的文件夹的目标id
     * curfoldertype为当前查看的是公共文件本还是个人地址本 inoutformat的值为xml表示为用我们的格式来
     * 读取地址本，为csv表示用outlook的格式(csv)来读取地址本，为xml_rtx表示用RTX的格式来读取地址本
     * incharset为读取csv地址本所用的字符集编码，默认为GBK intype为add表示增加, 为replace表示替换
     */
    public void inaddr(HttpServletRequest request,
            HttpServletResponse response) throws ServletException, IOException
    {
        /* 得到存放文件的目录 */
        String retUrl = "";
        // Uploaded files are written into the server temp directory while MultipartRequest parses
        // the request.
        String strTempPath = JDSMSServer.getInstance().getServerTempPath();
        String foldertype = "";
        String curfoldertype = "";
        User user = (User) request.getSession(true).getAttribute("user");
        File tempfile;
        String filename;
        String folderid;
        String inoutformat;
        String incharset;
        String intype;
        try
        {
            MultipartRequest req = new MultipartRequest(request, strTempPath,
                    -1);
            curfoldertype = req.getParameter("curfoldertype");
            if (curfoldertype == null)
            {
                curfoldertype = "personal";
            }
            // Until curfoldertype is read, retUrl stays "", so a parse failure forwards to an
            // empty URL.
            retUrl = "inaddr.jsp?curfoldertype=" + curfoldertype;

            Enumeration files = req.getFileNames();
            tempfile = null;
            filename = null;
            // Only the first uploaded file field is used; any others are ignored.
            if (files.hasMoreElements())
            {
                String name = (String) files.nextElement();
                tempfile = req.getFile(name);
                filename = tempfile.getAbsolutePath();
            }

            // The defaults are: personal book, root folder "/", xml format, GBK charset for CSV,
            // and add mode.
            foldertype = req.getParameter("foldertype");
            if (foldertype == null)
            {
                foldertype = "personal";
            }
            folderid = req.getParameter("folderid");
            if (folderid == null)
            {
                folderid = "/";
            }
            inoutformat = req.getParameter("inoutformat");
            if (inoutformat == null)
            {
                inoutformat = "xml";
            }
            incharset = req.getParameter("incharset");
            if (incharset == null)
            {
                incharset = "GBK";
            }
            intype = req.getParameter("intype");
            if (intype == null)
            {
                intype = "add";
            }
            // If no file was uploaded, or the temp file no longer exists, the page goes back to
            // inaddr.jsp with an import-failed status.
            if (tempfile == null || !tempfile.exists())
            {
                request.setAttribute(
                        "status",
                        ResourceManager
                                .getInstance()
                                .getBykey(ResourceManager.getInstance().m_sDefault)
                                .getString(
                                        "settings.address_failed_to_import_the_address_book"));
                findForward(retUrl, true, request, response);
                return;
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
            request.setAttribute(
                    "status",
                    ResourceManager
                            .getInstance()
                            .getBykey(ResourceManager.getInstance().m_sDefault)
                            .getString(
                                    "settings.address_failed_to_import_the_address_book"));
            findForward(retUrl, true, request, response);
            return;
        }

        // 将读取的地址本读取到AddressList中
        try
        {
            // al is a temporary list filled from the uploaded file; it is never saved itself, and
            // its contents are moved into the user's book below.
            AddressList al = new AddressList();
            String path = tempfile.getPath(); /* 得到的是临时文件路径 */
            String shortname = "address.xml";
            UserAddrBook uab = user.getAddrBook();

            /* 读取地址本 */
            if (inoutformat.equals("xml"))
            {
                al.m_ShortFileName = shortname;
                if (foldertype.equals("public"))
                {
                    al.m_foldertype = "public";
                    al.initfromfile(null, null, filename,
                            "public");
                }
                else
                {
                    al.m_foldertype = "personal";
                    al.initfromfile(null, user.getUserId(), filename,
                            "personal");
                }
            }
            else if (inoutformat.equals("csv"))
            {
                // Alternating pairs of field key and CSV column header tell initfromOutlookfile
                // which column fills which field, read with incharset.
                String strMap = "name|姓名|email|电子邮件地址|telephone|业务电话|postalcode"
                        + "|公司所在地的邮政编码|address|办公地点|employment|职务|organization|公司|department|部门";
                al.m_ShortFileName = shortname;
                if (foldertype.equals("public"))
                {
                    al.m_foldertype = "public";
                    al.initfromOutlookfile(null, null, filename, strMap,
                            incharset);
                }
                else
                {
                    al.m_foldertype = "personal";
                    al.initfromOutlookfile(null, user.getUserId(),
                            filename, strMap, incharset);
                }
            }
            else if (inoutformat.equals("xml_rtx"))
            {
                al.m_ShortFileName = shortname;
                if (foldertype.equals("public"))
                {
                    al.m_foldertype = "public";
                    al.initfromRTXFile(null, null, filename,
                            "public");
                }
                else
                {
                    al.m_foldertype = "personal";
                    al.initfromRTXFile(null, user.getUserId(), filename,
                            "personal");
                }
            }

            AddressFolder tempAF = null;
            // Replace mode points the target folder's address and subfolder lists at the imported
            // lists themselves, without copying; when folderid matches no folder, the root list is
            // the target.
            if (intype.equals("replace"))
            {
                if (foldertype.equals("public"))
                // replace操作
                {
                    // m_File is set to the same path plus "address.xml" key that edit and del use
                    // for the cache, so the removeCacheObj below drops that entry and they reload
                    // from disk.
                    path = JDSMSServer.getInstance().getAddressBookPath();
                    al.m_FilePath = path;
                    // 设置user文件的路径
                    al.m_File = path + SysConts.FILE_SEPARATOR + shortname;
                    tempAF = uab.m_PublicAddress
                            .findAddressFolder_id(folderid);
                    if (tempAF == null)
                        tempAF = uab.m_PublicAddress;
                    tempAF.alAddress = al.alAddress;
                    tempAF.alAddressFolder = al.alAddressFolder;
                    uab.m_PublicAddress.save();
                    // cleanCachePage runs after save so nothing built from the old contents stays
                    // cached.
                    uab.m_PublicAddress.cleanCachePage();
                    System.out.println("公共地址本路径:" + al.m_File);
                    CachePool.m_cmPublicAddrBook.removeCacheObj(al.m_File);
                    uab.setFlag(true);
                }
                else
                {
                    path = JDSMSServer.getInstance().getAddressBookPath()
                            + SysConts.FILE_SEPARATOR + user.getUserId();
                    al.m_FilePath = path;
                    // 设置user文件的路径
                    al.m_File = path + SysConts.FILE_SEPARATOR + shortname;
                    tempAF = uab.m_PersonalAddress
                            .findAddressFolder_id(folderid);
                    // 找不到，默认是根文件夹
                    if (tempAF == null)
                        tempAF = uab.m_PersonalAddress;
                    tempAF.alAddress = al.alAddress;
                    tempAF.alAddressFolder = al.alAddressFolder;
                    uab.m_PersonalAddress.save();
                    uab.m_PersonalAddress.cleanCachePage();
                }
            }
            // 将读取到的AddressList加到根文件夹或者folderid文件夹中，
            else if (intype.equals("add")) // add操作
            {
                if (foldertype.equals("public"))
                {
                    // 增加到folderid文件夹中
                    tempAF = uab.m_PublicAddress
                            .findAddressFolder_id(folderid);
                    // 找不到，默认是根文件夹
                    if (tempAF == null)
                        tempAF = uab.m_PublicAddress;
                    al.addAdress(tempAF);
                    // 保存修改后的地址本
                    uab.m_PublicAddress.save();
                    uab.m_PublicAddress.cleanCachePage();
                }
                else
                {
                    // 增加到指定文件夹中
                    tempAF = uab.m_PersonalAddress
                            .findAddressFolder_id(folderid);
                    if (tempAF == null)
                        tempAF = uab.m_PersonalAddress;
                    al.addAdress(tempAF);
                    // 保存修改后的地址本
                    uab.m_PersonalAddress.save();
                    uab.m_PersonalAddress.cleanCachePage();
                }
            }

            // The uploaded temp file is removed once its contents have been merged and saved.
            tempfile.delete();
            // The return URL has no folderid, so the listing opens with forwardjsp's default empty
            // folder id.
            retUrl = "/address?action=forwardjsp&foldertype=" + foldertype
                    + "&curfoldertype=" + curfoldertype;
            request.setAttribute(
                    "status",
                    ResourceManager
                            .getInstance()
                            .getBykey(ResourceManager.getInstance().m_sDefault)
                            .getString(
                                    "settings.address_import_the_address_book_successfully"));
            findForward(retUrl, true, request, response);
        }
        catch (Exception e)
        {
            e.printStackTrace();
            request.setAttribute(
                    "status",
                    ResourceManager
                            .getInstance()
                            .getBykey(ResourceManager.getInstance().m_sDefault)
                            .getString(
                                    "settings.address_failed_to_import_the_address_book"));
            findForward(retUrl, true, request, response);
        }
    }

    /**
     * 保存排序的规则
     * 
     * @param request
     * @param response
     * @throws ServletException
     * @throws IOException
     */
    public void saveOrder(HttpServletRequest request,
            HttpServletResponse response) throws ServletException, IOException
    {
        String retUrl = "";

        String foldertype = request.getParameter("foldertype");
        if (foldertype == null)
            foldertype = "personal"; // 个人,非公共，默认为个人文件夹
        String showsuball = request.getParameter("showsuball");
        if (showsuball == null)
            showsuball = "false"; // 默认为不显示子文件夹
        String folderid = request.getParameter("folderid");
        // folderid must be present; an empty value stands for the root folder "/".
        if (folderid.equals(""))
            folderid = "/";
        String curfoldertype = request.getParameter("curfoldertype");
        if (curfoldertype == null)
            curfoldertype = "personal"; // 默认个人文件夹
        retUrl = "/address?action=forwardjsp&foldertype=" + foldertype
                + "&curfoldertype=" + curfoldertype + "&folderid=" + folderid
                + "&showsuball=" + showsuball;
        // 是普通查询还是简单查询
        String name = request.getParameter("s_name");
        String tel = request.getParameter("s_tel");
        String email = request.getParameter("s_email");
        // Any non-blank search field sends the user back to the search view rather than the folder
        // view.
        if ((name != null && !name.trim().equals(""))
                || (tel != null && !tel.trim().equals(""))
                || (email != null && !email.trim().equals("")))
        {
            retUrl += "&showtype=find";
        }
        User user = (User) request.getSession(true).getAttribute("user");
        UserAddrBook uab = user.getAddrBook();
        AddressList al = null;
        if (foldertype.equals("public"))
        {
            al = uab.m_PublicAddress;
        }
        else
        {
            al = uab.m_PersonalAddress;
        }
        ArrayList alaladdr = new ArrayList();
        // Only entries collected here can be updated, namely the entries in the shown folder, plus
        // its subfolders when showsuball is "true".
        AddressFolder af = al.findAddressFolder_id(folderid);
        Address addr = null;
        if (af != null)
        {
            if (showsuball.equals("true"))
            {
                af.getAddress(true, alaladdr);
            }
            else
            {
                af.getAddress(false, alaladdr);
            }
        }
        ArrayList aladdr = null;

        for (int i = 0; i < alaladdr.size(); i++)
        {
            aladdr = (ArrayList) alaladdr.get(i);
            for (int j = 0; j < aladdr.size(); j++)
            {
                addr = (Address) aladdr.get(j);
                // Each entry's rule arrives as "ruleNum_" plus its id; for example "ruleNum_a7" =
                // "3" stores formatRequest("3") as a7's Orderrule, and a blank or missing value
                // leaves the rule unchanged.
                String rule = request.getParameter("ruleNum_" + addr.m_id);
                if (rule != null && !rule.trim().equals(""))
                    addr.Orderrule = Util.formatRequest(rule);
            }
        }
        try
        {
            // A failed save only sets a failure status; the success path sets none, and the
            // finally block forwards in both cases.
            al.save();
        }
        catch (Exception e)
        {
            Logger.getInstance().logError("地址本操作失败", e, null);
            request.setAttribute(
                    "status",
                    ResourceManager
                            .getInstance()
                            .getBykey(ResourceManager.getInstance().m_sDefault)
                            .getString(
                                    "settings.address_failed_to_operate_the_address_book"));
        }
        finally
        {
            findForward(retUrl, true, request, response);
        }
    }
}

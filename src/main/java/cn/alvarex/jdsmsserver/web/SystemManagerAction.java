/*
 * Web handlers for administering the SMS server: listing, adding, editing, deleting and charging
 * users, granting or revoking permission and send limits, exporting users to an .xls sheet and
 * bulk-importing them from .xls or .xlsx uploads, plus pages for gateways, device lists and
 * message records. Database work goes through DbHelper.getDbHelper with the "db1" settings from
 * the server properties. Each handler answers in one of two ways: it sets request attributes and
 * forwards to a JSP or another action, or it writes a small XML document rooted at result whose
 * error element carries a code, where 0 means success. Most handlers read their inputs from the
 * instance fields userId, password, userDesc, pageIndex, addNumber and condition, while the bulk
 * operations take the ticked ids from the selectFlag parameter. Uploads go from importUserInfo,
 * which saves the file, to one of the two format-specific importers, which share getCellText and
 * addUserToBatch to check rows and queue batched inserts.
 */
package cn.alvarex.jdsmsserver.web;

import cn.alvarex.AGateway;
import cn.alvarex.Service;
import cn.alvarex.jdsmsserver.JDSMSServer;
import cn.alvarex.jdsmsserver.ResourceManager;
import cn.alvarex.otherModem.bigdipper.BDDeviceInfoGetter;
import cn.alvarex.otherModem.driver.loraDriver.LoRaDriver;
import cn.alvarex.otherModem.nbiot.NbIoTDeviceInfoGetter;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.UUID;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.fileupload.FileItem;
import org.apache.commons.fileupload.disk.DiskFileItemFactory;
import org.apache.commons.fileupload.servlet.ServletFileUpload;
import org.apache.commons.io.FileUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.poi.hssf.usermodel.HSSFCell;
import org.apache.poi.hssf.usermodel.HSSFCellStyle;
import org.apache.poi.hssf.usermodel.HSSFFont;
import org.apache.poi.ss.usermodel.BorderStyle;
import org.apache.poi.ss.usermodel.FillPatternType;
import org.apache.poi.ss.usermodel.HorizontalAlignment;
import org.apache.poi.hssf.usermodel.HSSFRow;
import org.apache.poi.hssf.usermodel.HSSFSheet;
import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.xssf.usermodel.XSSFSheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.dom4j.Document;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;

public class SystemManagerAction extends JDWebAction {
	private static final long serialVersionUID = 1L;
	/**
	 * Target or filter user id for addUser, showModifyUser, modifyUser, userChargeUp and the
	 * charge-info handlers; the charge-info handlers rewrite an empty value to null before
	 * querying.
	 */
	private String userId;
	private String password;
	private String userDesc;
	/**
	 * Page number handed to getUserList and getAddRecordList.
	 */
	private int pageIndex;
	/**
	 * Signed amount applied by userChargeUp; a negative value lowers the balance, which is floored
	 * at zero.
	 */
	private int addNumber;
	/**
	 * Search filter for msgRecord; when it is absent, msgRecord replaces it with an empty
	 * Condition.
	 */
	private Condition condition;

	/**
	 * Fills the send-message page: gateway ids from the Service singleton, skipping null entries,
	 * and the in-use LoRa, NB-IoT and BeiDou device ids, each list stored as its own request
	 * attribute before forwarding to sendMessage.jsp.
	 */
	public void Init(HttpServletRequest req, HttpServletResponse resp) {

		ArrayList<String> gateways = new ArrayList<String>();
		Iterator<AGateway> iter = Service.getInstance().getGateways().iterator();
		while (iter.hasNext()) {
			AGateway gateway = iter.next(); //网关可能为null
			if (gateway != null) {
				gateways.add(gateway.getGatewayId());
			}
		}
		iter = null;
		req.setAttribute("gateways", gateways);

		/**
		 * 正在使用的LoRa设备列表
		 */
		ArrayList<String> loraList =new ArrayList<String>();
		// Each list is built index by index into a new ArrayList, so the JSP gets its own list
		// object, not the driver's.
		for(int i =0;i< LoRaDriver.getInstance().getUsingLoraList().size(); i++ ){
			loraList.add(LoRaDriver.getInstance().getUsingLoraList().get(i));
		}
		req.setAttribute("loralist",loraList);

		/**
		 * 正在使用的NB-IoT设备列表
		 */
		ArrayList<String> nbiotList =new ArrayList<String>();
		for(int i =0;i< NbIoTDeviceInfoGetter.getInstance().getUsingNbIoTList().size(); i++ ){
			nbiotList.add(NbIoTDeviceInfoGetter.getInstance().getUsingNbIoTList().get(i));
		}
		req.setAttribute("nbiotlist",nbiotList);

		/**
		 * 正在使用的北斗设备列表
		 */
		ArrayList<String> bdList =new ArrayList<String>();
		for(int i =0;i< BDDeviceInfoGetter.getInstance().getUsingBDList().size(); i++ ){
			bdList.add(BDDeviceInfoGetter.getInstance().getUsingBDList().get(i));
		}
		req.setAttribute("bdlist",bdList);
		this.findForward("/sendMessage.jsp", true, req, resp);
	}

	/**
	 * Puts page pageIndex of users into the page attribute for user-maintain.jsp. On any failure
	 * it still forwards there, with an empty Page and the localized database-failure message, so
	 * the view always finds a page attribute.
	 */
	public void userList(HttpServletRequest req, HttpServletResponse resp) {
		Page page = null;
		DbHelper hepler = null;

		try {
			hepler = DbHelper.getDbHelper(JDSMSServer.getInstance().getProperties(), "db1");
			page = hepler.getUserList(pageIndex);
			req.setAttribute("page", page);
			this.findForward("/user-maintain.jsp", true, req, resp);
		} catch (Exception e) {
			e.printStackTrace();
			req.setAttribute("page", new Page());
			req.setAttribute("message", ResourceManager.getInstance().getBykey(ResourceManager.getInstance().m_sDefault).getString("settings.sending_failed_to_access_the_database"));
			this.findForward("/user-maintain.jsp", true, req, resp);
		}
	}

	/**
	 * 查询用户信息
	 * 
	 * @param request
	 * @param response
	 */
	public void userList4XML(HttpServletRequest request, HttpServletResponse response) {
		// The reply is a result element holding error and, only when error is 0, a users element.
		// If loading fails, error is 1 and users is left out, so clients must check error before
		// reading users.
		response.setContentType("text/xml; charset=UTF-8");
		DbHelper helper = null;
		String errorcode = "0";
		Document doc = DocumentHelper.createDocument(); //创建XML文档 
		Element rootElt = doc.addElement("result");
		try {
			Page page = new Page();
			try {
				helper = DbHelper.getDbHelper(JDSMSServer.getInstance().getProperties(), "db1");
				page = helper.getUserList(pageIndex);
			} catch (Exception e) {
				e.printStackTrace();
				errorcode = "1";
			}
			rootElt.addElement("error").addText(errorcode); //添加返回错误代码
			if ("0".equals(errorcode)) {
				Element userList = rootElt.addElement("users"); //创建用户列表节点
				// Page data is an untyped list; each element is cast to User, and the paging
				// totals follow the user entries inside users.
				ArrayList list = page.getData();
				Iterator iter = list.iterator();
				while (iter.hasNext()) {
					User currentUser = (User) iter.next();
					Element userElt = userList.addElement("user");
					userElt.addElement("userId").addText(currentUser.getUserId());
					userElt.addElement("userDesc").addText(currentUser.getUserDesc());
					userElt.addElement("surplusNumber").addText(String.valueOf(currentUser.getSurplusNumber()));
				}
				userList.addElement("totalNumbers").addText(String.valueOf(page.getTotalNum()));
				userList.addElement("pageNum").addText(String.valueOf(page.getPageNum()));
				userList.addElement("pageSize").addText(String.valueOf(page.getPageSize4User()));
				userList.addElement("pageIndex").addText(String.valueOf(page.getPageIndex()));
			}
			String xmlString = doc.asXML();
			response.getWriter().print(xmlString);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * 添加用户
	 * 
	 * @param request
	 * @param response
	 */
	public void addUser(HttpServletRequest request, HttpServletResponse response) {
		// Error codes: -1 when a user with this id already exists, 1 when the insert returns false
		// or any database call throws, 0 on success. The refreshed user list is added only on 0.
		response.setContentType("text/xml; charset=UTF-8");
		DbHelper helper = null;
		String errorcode = "0";
		try {
			helper = DbHelper.getDbHelper(JDSMSServer.getInstance().getProperties(), "db1");
			User user = helper.findUserById(this.userId);
			if (user != null) {
				errorcode = "-1";
			}
			if ("0".equals(errorcode)) {
				user = new User();
				user.setUserId(userId);
				user.setPassword(password);
				user.setUserDesc(userDesc);
				// New accounts start with no message balance; userChargeUp raises it later.
				user.setSurplusNumber(0);
				if (!helper.addUser(user)) {
					errorcode = "1";
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
			errorcode = "1";
		}
		Document doc = DocumentHelper.createDocument(); //创建XML文档 
		Element rootElt = doc.addElement("result");
		rootElt.addElement("error").addText(errorcode); //添加返回错误代码
		try {
			if ("0".equals(errorcode)) {
				Element userList = rootElt.addElement("users"); //创建用户列表节点
				// The list is re-read for pageIndex after the insert, so the reply already holds
				// the new user if it falls on that page.
				Page page = helper.getUserList(pageIndex);
				ArrayList list = page.getData();
				Iterator iter = list.iterator();
				while (iter.hasNext()) {
					User currentUser = (User) iter.next();
					Element userElt = userList.addElement("user");
					userElt.addElement("userId").addText(currentUser.getUserId());
					userElt.addElement("userDesc").addText(currentUser.getUserDesc());
					userElt.addElement("surplusNumber").addText(String.valueOf(currentUser.getSurplusNumber()));
					// Flag 0 maps to the localized no text and any other value to yes. Only this
					// reply carries the isAssginPermission element; userList4XML does not send it.
					userElt.addElement("isAssginPermission").addText(String.valueOf(currentUser.getFlag() == 0 ? ResourceManager.getInstance().getBykey(ResourceManager.getInstance().m_sDefault).getString("settings.user_no") : ResourceManager.getInstance().getBykey(ResourceManager.getInstance().m_sDefault).getString("settings.user_yes")));
				}
				userList.addElement("totalNumbers").addText(String.valueOf(page.getTotalNum()));
				userList.addElement("pageNum").addText(String.valueOf(page.getPageNum()));
				userList.addElement("pageSize").addText(String.valueOf(page.getPageSize4User()));
				userList.addElement("pageIndex").addText(String.valueOf(page.getPageIndex()));
			}

			String xmlString = doc.asXML();
			response.getWriter().print(xmlString);
		} catch (Exception e) {

		}
	}

	/**
	 * 授予所选用户权限
	 * 
	 * @param request
	 * @param response
	 */
	public void assignPermission(HttpServletRequest request, HttpServletResponse response) {
		// selectFlag carries the ids ticked in the list form. With nothing ticked, no database
		// call is made. In both cases the request is forwarded to the userList action at page 1,
		// so the list is reloaded.
		DbHelper hepler = null;
		try {
			hepler = DbHelper.getDbHelper(JDSMSServer.getInstance().getProperties(), "db1");
			String[] userIdArray = request.getParameterValues("selectFlag");
			if (userIdArray != null) {
				hepler.assignUserPermission(userIdArray);
			}
			this.findForward("/systemManager?action=userList&pageIndex=1", true, request, response);
		} catch (Exception e) {
			e.printStackTrace();
			request.setAttribute("user", new User());
			request.setAttribute("message", ResourceManager.getInstance().getBykey(ResourceManager.getInstance().m_sDefault).getString("settings.sending_failed_to_access_the_database"));
			this.findForward("/systemManager?action=userList&pageIndex=1", true, request, response);
		}
	}

	/**
	 * 撤销所选用户权限
	 * 
	 * @param request
	 * @param response
	 */
	public void revokePermission(HttpServletRequest request, HttpServletResponse response) {
		// Mirrors assignPermission, but calls revokePermission on the selected ids and then
		// returns to page 1 of the user list.
		DbHelper hepler = null;
		try {
			hepler = DbHelper.getDbHelper(JDSMSServer.getInstance().getProperties(), "db1");
			String[] userIdArray = request.getParameterValues("selectFlag");
			if (userIdArray != null) {
				hepler.revokePermission(userIdArray);
			}
			this.findForward("/systemManager?action=userList&pageIndex=1", true, request, response);
		} catch (Exception e) {
			e.printStackTrace();
			request.setAttribute("user", new User());
			request.setAttribute("message", ResourceManager.getInstance().getBykey(ResourceManager.getInstance().m_sDefault).getString("settings.sending_failed_to_access_the_database"));
			this.findForward("/systemManager?action=userList&pageIndex=1", true, request, response);
		}
	}

	/**
	 * 取消所选用户的发送限制
	 *
	 * @param request
	 * @param response
	 */
	public void nolimitsend(HttpServletRequest request, HttpServletResponse response) {
		DbHelper hepler = null;
		try {
			hepler = DbHelper.getDbHelper(JDSMSServer.getInstance().getProperties(), "db1");
			String[] userIdArray = request.getParameterValues("selectFlag");
			if (userIdArray != null) {
				// Besides the database change, each id is marked with "true" as a servlet-context
				// attribute. That scope is shared by all sessions of the web application.
				hepler.setnolimit(userIdArray);
				for (int i = 0; i < userIdArray.length; i++) {
					String userId = userIdArray[i];
					request.getSession(true).getServletContext().setAttribute(userId, "true");
				}
			}
			this.findForward("/systemManager?action=userList&pageIndex=1", true, request, response);
		} catch (Exception e) {
			e.printStackTrace();
			request.setAttribute("user", new User());
			request.setAttribute("message", ResourceManager.getInstance().getBykey(ResourceManager.getInstance().m_sDefault).getString("settings.sending_failed_to_access_the_database"));
			this.findForward("/systemManager?action=userList&pageIndex=1", true, request, response);
		}
	}

	/**
	 * Same flow as nolimitsend, but it calls setlimit. It sets the same "true" context marker for
	 * each id, so both handlers signal a change the same way.
	 */
	public void usersetlimit(HttpServletRequest request, HttpServletResponse response) {
		DbHelper hepler = null;
		try {
			hepler = DbHelper.getDbHelper(JDSMSServer.getInstance().getProperties(), "db1");
			String[] userIdArray = request.getParameterValues("selectFlag");
			if (userIdArray != null) {
				hepler.setlimit(userIdArray);
				for (int i = 0; i < userIdArray.length; i++) {
					String userId = userIdArray[i];
					request.getSession(true).getServletContext().setAttribute(userId, "true");
				}
			}
			this.findForward("/systemManager?action=userList&pageIndex=1", true, request, response);
		} catch (Exception e) {
			e.printStackTrace();
			request.setAttribute("user", new User());
			request.setAttribute("message", ResourceManager.getInstance().getBykey(ResourceManager.getInstance().m_sDefault).getString("settings.sending_failed_to_access_the_database"));
			this.findForward("/systemManager?action=userList&pageIndex=1", true, request, response);
		}
	}

	/**
	 * Looks up userId for modifyUser.jsp. An unknown id leaves the user attribute null, while a
	 * database failure puts an empty User there along with the failure message.
	 */
	public void showModifyUser(HttpServletRequest request, HttpServletResponse response) {
		User user = null;
		DbHelper hepler = null;
		try {
			hepler = DbHelper.getDbHelper(JDSMSServer.getInstance().getProperties(), "db1");
			user = hepler.findUserById(this.userId);
			request.setAttribute("user", user);
			this.findForward("/modifyUser.jsp", true, request, response);
		} catch (Exception e) {
			e.printStackTrace();
			request.setAttribute("user", new User());
			request.setAttribute("message", ResourceManager.getInstance().getBykey(ResourceManager.getInstance().m_sDefault).getString("settings.sending_failed_to_access_the_database"));
			this.findForward("/modifyUser.jsp", true, request, response);
		}
	}

	/**
	 * 修改用户信息
	 * 
	 * @param request
	 * @param response
	 */
	public void modifyUser(HttpServletRequest request, HttpServletResponse response) {
		// Only id, password and description are set on a fresh User before modifyUser is called.
		// The reply's error is 0, or -1 if any step threw.
		response.setContentType("text/xml; charset=UTF-8");
		DbHelper helper = null;
		String errorcode = "0";
		try {
			helper = DbHelper.getDbHelper(JDSMSServer.getInstance().getProperties(), "db1");
			User user = new User();
			user.setUserId(this.userId);
			user.setPassword(this.password);
			user.setUserDesc(this.userDesc);
			helper.modifyUser(user);
		} catch (Exception e) {
			e.printStackTrace();
			errorcode = "-1";
		}
		Document doc = DocumentHelper.createDocument(); //创建XML文档 
		Element rootElt = doc.addElement("result");
		rootElt.addElement("error").addText(errorcode); //添加返回错误代码
		String xmlString = doc.asXML();
		try {
			response.getWriter().print(xmlString);
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Deletes every id in selectFlag with one helper call, then forwards back to page 1 of the
	 * user list. With no ticks, nothing is deleted.
	 */
	public void delUser(HttpServletRequest request, HttpServletResponse response) {
		DbHelper hepler = null;
		try {
			hepler = DbHelper.getDbHelper(JDSMSServer.getInstance().getProperties(), "db1");
			String[] userIdArray = request.getParameterValues("selectFlag");
			if (userIdArray != null) {
				hepler.delUser(userIdArray);
			}
			this.findForward("/systemManager?action=userList&pageIndex=1", true, request, response);
		} catch (Exception e) {
			e.printStackTrace();
			request.setAttribute("user", new User());
			request.setAttribute("message", ResourceManager.getInstance().getBykey(ResourceManager.getInstance().m_sDefault).getString("settings.sending_failed_to_access_the_database"));
			this.findForward("/systemManager?action=userList&pageIndex=1", true, request, response);
		}
	}

	/**
	 * 为用户充值短信发送数量
	 * 
	 * @param request
	 * @param response
	 */
	public void userChargeUp(HttpServletRequest request, HttpServletResponse response) {
		// Error codes: -1 when userId is unknown, 1 on a database exception, 0 otherwise. The
		// reply also carries surplusNumber whenever the user was found.
		response.setContentType("text/xml; charset=UTF-8");
		DbHelper helper = null;
		String errorcode = "0";
		User user = null;
		try {
			helper = DbHelper.getDbHelper(JDSMSServer.getInstance().getProperties(), "db1");
			user = helper.findUserById(this.userId);
			if (user != null) {
				int surplusNumber = user.getSurplusNumber();
				// Worked case: with 10 left and addNumber -15, the sum is -5, so the stored
				// balance becomes 0, while updateAddRecord still records -15.
				if (surplusNumber + addNumber < 0) {
					user.setSurplusNumber(0);
				} else {
					user.setSurplusNumber(surplusNumber + addNumber);
				}
				// updateSendRecord stores the changed balance first, then updateAddRecord records
				// the signed amount that was requested.
				helper.updateSendRecord(user);
				helper.updateAddRecord(userId, addNumber);
			} else {
				errorcode = "-1";
			}
		} catch (Exception e) {
			e.printStackTrace();
			errorcode = "1";
		}
		// user is non-null here, because error stays 0 only on the path where the user was found.
		// The marker is the same context attribute that the limit handlers set.
		if ("0".equals(errorcode)) {
			request.getSession(true).getServletContext().setAttribute(user.getUserId(), "true");
		}
		Document doc = DocumentHelper.createDocument(); //创建XML文档 
		Element rootElt = doc.addElement("result");
		rootElt.addElement("error").addText(errorcode); //添加返回错误代码
		if (user != null) {
			rootElt.addElement("surplusNumber").addText(String.valueOf(user.getSurplusNumber()));
		}
		String xmlString = doc.asXML();
		try {
			response.getWriter().print(xmlString);
		} catch (IOException e) {
			e.printStackTrace();
		}

	}

	/**
	 * 查询充值信息
	 * 
	 * @param request
	 * @param response
	 */
	public void showChargeInfo(HttpServletRequest request, HttpServletResponse response) {
		// The query receives null for an empty filter. Afterwards the value is reset to an empty
		// string, so checkChargeInfo.jsp gets an empty string rather than null in its userId
		// attribute.
		Page page = null;
		DbHelper helper = null;
		try {
			helper = DbHelper.getDbHelper(JDSMSServer.getInstance().getProperties(), "db1");
			if ("".equals(userId)) { //查询用户名为空时,用null进行查询
				userId = null;
			}
			page = helper.getAddRecordList(userId, pageIndex);
			if (userId == null) {
				userId = "";
			}
			request.setAttribute("userId", userId);
			request.setAttribute("page", page);
			this.findForward("/checkChargeInfo.jsp", true, request, response);
		} catch (Exception e) {
			e.printStackTrace();
			request.setAttribute("page", new Page());
			request.setAttribute("message", ResourceManager.getInstance().getBykey(ResourceManager.getInstance().m_sDefault).getString("settings.sending_failed_to_access_the_database"));
			this.findForward("/checkChargeInfo.jsp", true, request, response);
		}
	}

	/**
	 * 查询充值信息,以XML格式返回
	 * 
	 * @param request
	 * @param response
	 */
	public void showChargeInfo4XML(HttpServletRequest request, HttpServletResponse response) {
		// Unlike showChargeInfo, this handler leaves userId null after an empty filter. The
		// records element is added before error, so it comes first in the XML and stays empty when
		// loading fails with error 1.
		response.setContentType("text/xml; charset=UTF-8");
		DbHelper helper = null;
		String errorcode = "0";
		Document doc = DocumentHelper.createDocument(); //创建XML文档 
		Element rootElt = doc.addElement("result");
		try {
			if ("".equals(this.userId)) { //查询用户名为空时,用null进行查询
				this.userId = null;
			}
			Element recordList = rootElt.addElement("records"); //创建充值记录列表节点
			Page page = new Page();
			try {
				helper = DbHelper.getDbHelper(JDSMSServer.getInstance().getProperties(), "db1");
				page = helper.getAddRecordList(userId, pageIndex);
			} catch (Exception e) {
				e.printStackTrace();
				errorcode = "1";
			}
			rootElt.addElement("error").addText(errorcode); //添加返回错误代码
			if ("0".equals(errorcode)) {
				ArrayList list = page.getData();
				Iterator iter = list.iterator();
				while (iter.hasNext()) {
					Record currentRecord = (Record) iter.next();
					Element userElt = recordList.addElement("record");
					// Each record gives addTime, userId and addNumber. addNumber is negative for
					// deductions made through userChargeUp.
					userElt.addElement("addTime").addText(currentRecord.getAddTime());
					userElt.addElement("userId").addText(currentRecord.getUserId());
					userElt.addElement("addNumber").addText(String.valueOf(currentRecord.getAddNumber()));
				}
				recordList.addElement("totalNumbers").addText(String.valueOf(page.getTotalNum()));
				recordList.addElement("pageNum").addText(String.valueOf(page.getPageNum()));
				recordList.addElement("pageSize").addText(String.valueOf(page.getPageSize4User()));
				recordList.addElement("pageIndex").addText(String.valueOf(page.getPageIndex()));
			}
			String xmlString = doc.asXML();
			response.getWriter().print(xmlString);
		} catch (Exception e) {

		}
	}

	/**
	 * Exports every user to an .xls workbook: one header row of localized column names, then one
	 * row per user with id, password, available count and description. The file is written to
	 * uploadPath under a random UUID prefix, and the XML reply gives the error code and the file's
	 * absolute path.
	 */
	public void storeUserInfo(HttpServletRequest request, HttpServletResponse response) {
		response.setContentType("text/xml; charset=UTF-8");
		HSSFWorkbook workbook = new HSSFWorkbook();
		HSSFSheet sheet = workbook.createSheet("address book");
		HSSFCellStyle style = workbook.createCellStyle(); //样式对象
		// The fill colour and font colour are palette indices. The same bold, bordered, centred
		// style is applied to header and data cells alike.
		style.setFillForegroundColor((short) 40);
		style.setFillPattern(FillPatternType.SOLID_FOREGROUND);
		style.setBorderBottom(BorderStyle.THIN);
		style.setBorderLeft(BorderStyle.THIN);
		style.setBorderRight(BorderStyle.THIN);
		style.setBorderTop(BorderStyle.THIN);
		style.setAlignment(HorizontalAlignment.CENTER);
		HSSFFont font = workbook.createFont();
		font.setColor((short) 20);
		font.setFontHeightInPoints((short) 12);
		font.setBold(true);
		style.setFont(font);
		DbHelper helper = null;
		String errorcode = "0";
		List<User> list = new ArrayList<User>();
		try {
			try {
				helper = DbHelper.getDbHelper(JDSMSServer.getInstance().getProperties(), "db1");
				list = helper.getAllUser();
			} catch (Exception e) {
				// If loading fails, error becomes 1 but the list stays empty, so a file with only
				// the header row is still written and its path returned.
				errorcode = "1";
			}
			int rowNum = 0;
			// rowNum is post-incremented, so the header is row 0 and users fill rows 1 to n.
			HSSFRow row = sheet.createRow(rowNum++);
			HSSFCell cell = row.createCell(0);
			cell.setCellStyle(style);
			cell.setCellValue(ResourceManager.getInstance().getBykey(ResourceManager.getInstance().m_sDefault).getString("settings.user_user_name"));
			cell = row.createCell(1);
			cell.setCellStyle(style);
			cell.setCellValue(ResourceManager.getInstance().getBykey(ResourceManager.getInstance().m_sDefault).getString("settings.user_user_password"));
			cell = row.createCell(2);
			cell.setCellStyle(style);
			cell.setCellValue(ResourceManager.getInstance().getBykey(ResourceManager.getInstance().m_sDefault).getString("settings.user_the_available_number"));
			cell = row.createCell(3);
			cell.setCellStyle(style);
			cell.setCellValue(ResourceManager.getInstance().getBykey(ResourceManager.getInstance().m_sDefault).getString("settings.user_user_description"));
			Iterator<User> iter = list.iterator();
			while (iter.hasNext()) {
				User user = iter.next();
				row = sheet.createRow(rowNum++);
				cell = row.createCell(0);
				cell.setCellStyle(style);
				cell.setCellValue(user.getUserId());
				cell = row.createCell(1);
				cell.setCellStyle(style);
				cell.setCellValue(user.getPassword());
				cell = row.createCell(2);
				cell.setCellStyle(style);
				cell.setCellValue(user.getSurplusNumber());
				cell = row.createCell(3);
				cell.setCellStyle(style);
				cell.setCellValue(user.getUserDesc());
			}
			UUID uuid = UUID.randomUUID();
			// The random prefix keeps repeated exports from overwriting each other; names take the
			// form of a UUID followed by UserInfo.xls.
			File destFile = new File(uploadPath, uuid.toString() + "UserInfo.xls");
			FileOutputStream bf = new FileOutputStream(destFile);
			workbook.write(bf);
			Document doc = DocumentHelper.createDocument(); //创建XML文档 
			Element rootElt = doc.addElement("result");
			rootElt.addElement("error").addText(errorcode); //添加返回错误代码
			rootElt.addElement("path").addText(destFile.getAbsolutePath()); //添加用户文件路径
			String xmlString = doc.asXML();
			response.getWriter().print(xmlString);
		} catch (Exception e) {
			log.error("备份用户信息失败", e);
		}
		response.setContentType("text/xml; charset=UTF-8");
	}

	/**
	 * 文件上传接口
	 * 
	 * @param request
	 * @param response
	 */
	@SuppressWarnings("static-access")
	public void importUserInfo(HttpServletRequest request, HttpServletResponse response) {
		// Receives a multipart upload, saves each non-empty file field into uploadPath under a
		// random UUID prefix, and passes the last saved file to the .xls or .xlsx importer
		// according to its extension. Requests over 100,000,000 bytes fail in parseRequest, and
		// parts over 4096 bytes are buffered in temporary files in tempPath.
		DiskFileItemFactory factory = new DiskFileItemFactory();
		// 设置内存缓冲区，超过后写入临时文件
		factory.setSizeThreshold(4096);
		// 设置临时文件存储目录
		factory.setRepository(tempPath);

		ServletFileUpload upload = new ServletFileUpload(factory);
		upload.setSizeMax(100000000);
		// Part headers, file names included, are decoded as GB2312.
		upload.setHeaderEncoding("GB2312");
		String fileName = "";
		File batchFile = null;
		try {
			List fileItems = upload.parseRequest(request);
			Iterator iter = fileItems.iterator();
			while (iter.hasNext()) {
				FileItem item = (FileItem) iter.next();
				// 如果是文件域  form表单中的file控件属性
				if (!item.isFormField()) {
					fileName = item.getName();
					long size = item.getSize();
					// A file control left empty arrives with no name and size 0, and is skipped.
					if ((fileName == null || fileName.equals("")) && size == 0) {
						continue;
					}
					fileName = fileName.substring(fileName.lastIndexOf("\\") + 1, fileName.length());
					UUID uuid = UUID.randomUUID();
					//将文件写入 uploadPath 目录
					item.write(new File(this.uploadPath, uuid.toString() + fileName));
					// batchFile is replaced on each file part, so when several files are sent,
					// only the last one is imported.
					batchFile = new File(this.uploadPath, uuid.toString() + fileName);
					System.out.println("batchFileName: " + batchFile.getName());
				}
			}
		} catch (Exception e) {
			log.error("文件上传失败!", e);
		}
		// When parsing failed or no file was sent, the method ends without writing to the
		// response.
		if (batchFile == null) {
			return;
		}
		// Only the two listed spellings of each extension match. A name ending in .Xls, for
		// example, matches neither branch, and the request ends without a reply.
		if (StringUtils.endsWithAny(batchFile.getName(), new String[] {
				".xls",
				".XLS" })) { //是excel文件
			this.importUserInfo4XLS(batchFile, request, response);
		} else if (StringUtils.endsWithAny(batchFile.getName(), new String[] {
				".xlsx",
				".XLSX" })) {
			this.importUserInfo4XLSX(batchFile, request, response);
		}
	}

	/**
	 * 处理xls文件
	 * 
	 * @param file
	 * @param request
	 * @param response
	 */
	public void importUserInfo4XLS(File file, HttpServletRequest request, HttpServletResponse response) {
		// Reads the first sheet and skips its first row as a header. Each remaining row is
		// checked, and new users are queued into one insert batch on a single connection. The
		// counts are then reported through a script that calls parent.callback with a message and
		// the imported count.
		int sameRecords = 0;
		int validateRecords = 0;
		String matchStr = "\\d+"; //只支持所有的数字
		String currentUserId = "";
		String currentPassword = "";
		String currentUserDesc = "";
		String currentSurplusNumber = "";
		int surplusNumber = 0;
		long batchRecord = 0;
		long updateRecordCount = 0;
		DbHelper helper = null;
		String matchPassword = "[a-zA-Z0-9]+";
		response.setContentType("text/html; charset=GB18030");
		try {
			// database supplies the connection and the table name for the insert; helper performs
			// the per-row existence lookups.
			DbHelper database = DbHelper.getDbHelper(JDSMSServer.getInstance().getProperties(), "db1");
			helper = DbHelper.getDbHelper(JDSMSServer.getInstance().getProperties(), "db1");
			String sql = "insert into %s (user_id,password,user_desc,surplus_number) values(?,?,?,?)";
			sql = String.format(sql, new Object[] {
					database.getProperty("tables.sms_user") });
			// try-with-resources closes the workbook, stream, statement and connection in reverse
			// order when the block ends or throws.
			try (Connection conn = database.getConnection();
					PreparedStatement pstmt = conn.prepareStatement(sql);
					InputStream input = FileUtils.openInputStream(file);
					HSSFWorkbook workbook = new HSSFWorkbook(input)) {
				HSSFSheet sheet = workbook.getSheetAt(0);
				Iterator<Row> rowIterator = sheet.rowIterator();
				long time = System.currentTimeMillis();
				if (rowIterator.hasNext()) {
					rowIterator.next(); //开始的一行为表头，不读取
				}
				while (rowIterator.hasNext()) {
					Row row = rowIterator.next();
					// Values are taken in the order cellIterator returns cells, which covers only
					// cells that exist in the row: id, then password, then available count, then
					// an optional description. A row missing any of the first three is skipped.
					Iterator<Cell> cells = row.cellIterator();
					if (cells.hasNext()) {
						Cell cell = cells.next();
						currentUserId = getCellText(cell);
					} else {
						continue; //无用户名则跳过
					}
					if (cells.hasNext()) {
						Cell cell = cells.next();
						currentPassword = getCellText(cell);
					} else {
						continue; //无密码，则跳过
					}
					if (cells.hasNext()) {
						Cell cell = cells.next();
						currentSurplusNumber = getCellText(cell);
					} else {
						continue; //无剩余短信条数，则跳过
					}
					if (cells.hasNext()) {
						Cell cell = cells.next();
						currentUserDesc = getCellText(cell);
					}
					// Passwords may hold only letters and digits. getCellText returns null for a
					// blank cell, so an empty id or password also skips the row.
					if (currentUserId == null || currentPassword == null || "".equals(currentUserId) || "".equals(currentPassword) || !currentPassword.matches(matchPassword)) { //用户名为空或密码为空或密码非字母和数字,则跳过此条
						continue;
					}
					try {
						// The lookup sees only users already in the database, not rows queued
						// earlier in this batch. A repeated id within one file is therefore not
						// counted in sameRecords here.
						User user = helper.findUserById(currentUserId);
						if (user != null) {
							sameRecords++;
							continue;
						}
					} catch (Exception e) {
						continue;
					}
					// Available count: empty or blank means 0; otherwise it must be all digits and
					// fit in an int. For example, 12 becomes 12, while -3 fails the pattern and
					// 3000000000 fails parseInt; both of those rows are skipped.
					if (currentSurplusNumber != null && !"".equals(currentSurplusNumber)) {
						if (currentSurplusNumber.matches(matchStr)) { //导入的剩余条数为数字时，则处理
							try {
								surplusNumber = Integer.parseInt(currentSurplusNumber);
							} catch (Exception e) { //若不能转为整型则跳过
								continue;
							}
						} else {
							continue;
						}
					} else {
						surplusNumber = 0;
					}
					// validateRecords counts rows that passed every check, including any whose
					// addBatch then throws.
					validateRecords++;
					try {
						this.addUserToBatch(pstmt, currentUserId, currentPassword, currentUserDesc, surplusNumber);
						batchRecord++;
					} catch (Exception e) {
						log.error("用户代号：" + currentUserId + "插入数据库失败，请检查数据库连接或用户代码格式是否有误", e);
						continue;
					}
					// Every 5000 queued rows, the batch is executed and cleared to keep its size
					// bounded. updateRecordCount adds the length of the returned array, one entry
					// per queued row.
					if (batchRecord == 5000) {
						int[] num = pstmt.executeBatch();
						pstmt.clearBatch();
						updateRecordCount += num.length;
						batchRecord = 0;
					}
				}
				// Flushes whatever is left after the last full block. For example, 12,345 rows run
				// as 5000, then 5000, then 2345 here.
				int[] num = pstmt.executeBatch();
				updateRecordCount += num.length;
				long time2 = System.currentTimeMillis();
				System.out.println("共更新了" + updateRecordCount + "条记录,共耗时" + (time2 - time) / 1000 + "秒");
			} catch (IOException e) {
				log.error("解析文件出错，请检查文件..", e);
				// On a file-reading error here, and on any other failure in the outer catch, the
				// method returns without writing a reply.
				return;
			}
		} catch (Exception e) {
			log.error("导入用户失败", e);
			return;
		}
		try {
			String message = "导入文件中共计有" + validateRecords + "个有效用户名, 存在" + sameRecords + "个用户同名, 实际导入" + updateRecordCount + "个新用户";
			// The message lists rows that passed the checks, rows whose id already existed and
			// rows inserted. The script calls callback on the parent window of the page that
			// receives this HTML.
			response.getWriter().println("<script> parent.callback('" + message + "','" + updateRecordCount + "')</script>");
		} catch (IOException e) {
		}
	}

	/**
	 * 处理xlsx文件
	 * 
	 * @param file
	 * @param request
	 * @param response
	 */
	public void importUserInfo4XLSX(File file, HttpServletRequest request, HttpServletResponse response) {
		// Uses the same row rules, batching and reply as importUserInfo4XLS; only the workbook
		// type differs, with XSSFWorkbook reading the .xlsx format.
		int sameRecords = 0;
		int validateRecords = 0;
		String matchStr = "\\d+"; //只支持所有的数字
		String currentUserId = "";
		String currentPassword = "";
		String currentUserDesc = "";
		String currentSurplusNumber = "";
		int surplusNumber = 0;
		long batchRecord = 0;
		long updateRecordCount = 0;
		DbHelper helper = null;
		String matchPassword = "[a-zA-Z0-9]+";
		response.setContentType("text/html; charset=GB18030");
		try {
			DbHelper database = DbHelper.getDbHelper(JDSMSServer.getInstance().getProperties(), "db1");
			helper = DbHelper.getDbHelper(JDSMSServer.getInstance().getProperties(), "db1");
			String sql = "insert into %s (user_id,password,user_desc,surplus_number) values(?,?,?,?)";
			sql = String.format(sql, new Object[] {
					database.getProperty("tables.sms_user") });
			// Resources are opened and closed the same way as in the .xls importer.
			try (Connection conn = database.getConnection();
					PreparedStatement pstmt = conn.prepareStatement(sql);
					InputStream input = FileUtils.openInputStream(file);
					XSSFWorkbook workbook = new XSSFWorkbook(input)) {
				XSSFSheet sheet = workbook.getSheetAt(0);
				Iterator<Row> rowIterator = sheet.rowIterator();
				long time = System.currentTimeMillis();
				if (rowIterator.hasNext()) {
					rowIterator.next(); //开始的一行为表头，不读取
				}
				while (rowIterator.hasNext()) {
					Row row = rowIterator.next();
					Iterator<Cell> cells = row.cellIterator();
					if (cells.hasNext()) {
						Cell cell = cells.next();
						currentUserId = getCellText(cell);
					} else {
						continue; //无用户名则跳过
					}
					if (cells.hasNext()) {
						Cell cell = cells.next();
						currentPassword = getCellText(cell);
					} else {
						continue; //无密码，则跳过
					}
					if (cells.hasNext()) {
						Cell cell = cells.next();
						currentSurplusNumber = getCellText(cell);
					} else {
						continue; //无剩余短信条数，则跳过
					}
					if (cells.hasNext()) {
						Cell cell = cells.next();
						currentUserDesc = getCellText(cell);
					}
					if (currentUserId == null || currentPassword == null || "".equals(currentUserId) || "".equals(currentPassword) || !currentPassword.matches(matchPassword)) { //用户名为空或密码为空或密码非字母和数字,则跳过此条
						continue;
					}
					try {
						User user = helper.findUserById(currentUserId);
						if (user != null) {
							sameRecords++;
							continue;
						}
					} catch (Exception e) {
						continue;
					}
					if (currentSurplusNumber != null && !"".equals(currentSurplusNumber)) {
						if (currentSurplusNumber.matches(matchStr)) { //导入的剩余条数为数字时，则处理
							try {
								surplusNumber = Integer.parseInt(currentSurplusNumber);
							} catch (Exception e) { //若不能转为整型则跳过
								continue;
							}
						} else {
							continue;
						}
					} else {
						surplusNumber = 0;
					}
					validateRecords++;
					try {
						this.addUserToBatch(pstmt, currentUserId, currentPassword, currentUserDesc, surplusNumber);
						batchRecord++;
					} catch (Exception e) {
						log.error("用户代号：" + currentUserId + "插入数据库失败，请检查数据库连接或用户代码格式是否有误", e);
						continue;
					}
					// Same 5000-row flush as the .xls importer; keep the two in step when changing
					// the batch size.
					if (batchRecord == 5000) {
						int[] num = pstmt.executeBatch();
						pstmt.clearBatch();
						updateRecordCount += num.length;
						batchRecord = 0;
					}
				}
				int[] num = pstmt.executeBatch();
				updateRecordCount += num.length;
				long time2 = System.currentTimeMillis();
				System.out.println("共更新了" + updateRecordCount + "条记录,共耗时" + (time2 - time) / 1000 + "秒");
			} catch (IOException e) {
				log.error("解析文件出错，请检查文件..", e);
				return;
			}
		} catch (Exception e) {
			log.error("导入用户失败", e);
			return;
		}
		try {
			String message = "导入文件中共计有" + validateRecords + "个有效用户名, 存在" + sameRecords + "个用户同名, 实际导入" + updateRecordCount + "个新用户";
			response.getWriter().println("<script> parent.callback('" + message + "','" + updateRecordCount + "')</script>");
		} catch (IOException e) {
		}
	}

	/**
	 * Binds the four values in the insert's column order (user_id, password, user_desc,
	 * surplus_number) and queues the row. Nothing reaches the database until executeBatch runs.
	 */
	private void addUserToBatch(PreparedStatement pstmt, String userId, String password, String userDesc, int surplusNumber) throws SQLException {
		pstmt.setString(1, userId);
		pstmt.setString(2, password);
		pstmt.setString(3, userDesc);
		pstmt.setInt(4, surplusNumber);
		pstmt.addBatch();
	}

	/**
	 * Turns a cell into text for the import checks. Numbers are cut to a whole long, so 12.0 gives
	 * 12 and 3.7 gives 3. Formula cells return their formula text, such as SUM(A1:A2), not the
	 * computed result. Blank and error cells give null.
	 */
	private String getCellText(Cell cell) {
		switch (cell.getCellType()) {
			case Cell.CELL_TYPE_NUMERIC:
				return (long) cell.getNumericCellValue() + "";
			case Cell.CELL_TYPE_STRING:
				return cell.getStringCellValue();
			case Cell.CELL_TYPE_FORMULA:
				return cell.getCellFormula();
			case Cell.CELL_TYPE_BLANK:
				return null;
			case Cell.CELL_TYPE_BOOLEAN:
				return cell.getBooleanCellValue() + "";
			case Cell.CELL_TYPE_ERROR:
				return null;
			default:
		}
		return null;
	}

	/**
	 * 取消等待发送的短信
	 * 
	 * @param req
	 * @param resp
	 */
	public void cancelWaitMsg(HttpServletRequest req, HttpServletResponse resp) {
		// Acts for the User stored in the session under user. After the cancel, the request goes
		// to the unsentRecord action at page 1, so the list is shown again.
		DbHelper hepler = null;
		try {
			User user = (User) req.getSession(true).getAttribute("user");
			hepler = DbHelper.getDbHelper(JDSMSServer.getInstance().getProperties(), "db1");
			hepler.cancelWaitMsg(user);
		} catch (Exception e) {
			req.setAttribute("page", new Page());
			req.setAttribute("message", ResourceManager.getInstance().getBykey(ResourceManager.getInstance().m_sDefault).getString("settings.sending_failed_to_access_the_database"));
			this.findForward("/unsentrecord.jsp", true, req, resp);
		}
		this.findForward("/smsAction?action=unsentRecord&pageIndex=1", true, req, resp);
	}

	/**
	 * 删除已取消发送的短信记录
	 * 
	 * @param req
	 * @param resp
	 */
	public void deleteCanceledMsg(HttpServletRequest req, HttpServletResponse resp) {
		// Removes cancelled messages for the session user, then shows the unsent-record list from
		// page 1, as cancelWaitMsg does.
		DbHelper hepler = null;
		try {
			User user = (User) req.getSession(true).getAttribute("user");
			hepler = DbHelper.getDbHelper(JDSMSServer.getInstance().getProperties(), "db1");
			hepler.deleteCanceledMsg(user);
		} catch (Exception e) {
			req.setAttribute("page", new Page());
			req.setAttribute("message", ResourceManager.getInstance().getBykey(ResourceManager.getInstance().m_sDefault).getString("settings.sending_failed_to_access_the_database"));
			this.findForward("/unsentrecord.jsp", true, req, resp);
		}
		this.findForward("/smsAction?action=unsentRecord&pageIndex=1", true, req, resp);
	}

	/**
	 * 按条件查看短信记录
	 * 
	 * @param req
	 * @param resp
	 */
	public void msgRecord(HttpServletRequest req, HttpServletResponse resp) {
		// Searches messages using the condition field and the session user, and fills
		// msgrecord.jsp. A missing condition is replaced by an empty Condition before the query,
		// and again on the failure path.
		DbHelper hepler = null;
		Page page = null;
		try {
			User user = (User) req.getSession(true).getAttribute("user");
			hepler = DbHelper.getDbHelper(JDSMSServer.getInstance().getProperties(), "db1");
			if (this.condition == null) {
				this.condition = new Condition();
			}
			page = hepler.findMsgByCondition(this.condition, user);
			req.setAttribute("page", page);
			this.findForward("/msgrecord.jsp", true, req, resp);
		} catch (Exception e) {
			e.printStackTrace();
			if (this.condition == null) {
				this.condition = new Condition();
			}
			req.setAttribute("page", new Page());
			req.setAttribute("message", ResourceManager.getInstance().getBykey(ResourceManager.getInstance().m_sDefault).getString("settings.sending_failed_to_access_the_database"));
			this.findForward("/msgrecord.jsp", true, req, resp);
		}
	}

}

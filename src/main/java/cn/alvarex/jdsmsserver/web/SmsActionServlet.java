/*
 * Accepts an SMS submission from a logged-in user, either as typed recipients or as an uploaded
 * .txt, .xls or .xlsx list, and queues one outgoing row per valid recipient in the table named by
 * tables.sms_out. service checks the session user, parses the multipart request and normalises the
 * schedule time. It then hands off to one of the SendMessage overloads, and the file overload
 * picks a parser by file extension. Every sender follows the same steps: check the user's
 * remaining quota, add inserts to a batch through addBatchRecord on a pooled connection, subtract
 * the inserted count when the user's send limit is 1, and leave the outcome in request attributes.
 * Init then fills the port lists and the request is forwarded back to sendMessage.jsp.
 */
package cn.alvarex.jdsmsserver.web;

import cn.alvarex.AGateway;
import cn.alvarex.GatewayClientSms;
import cn.alvarex.Service;
import cn.alvarex.jdsmsserver.JDSMSServer;
import cn.alvarex.jdsmsserver.ResourceManager;
import cn.alvarex.jdsmsserver.interfaces.ConnectionPool;
import cn.alvarex.otherModem.bigdipper.BDDeviceInfoGetter;
import cn.alvarex.otherModem.driver.loraDriver.LoRaDriver;
import cn.alvarex.otherModem.nbiot.NbIoTDeviceInfoGetter;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Scanner;
import java.util.UUID;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.commons.fileupload.FileItem;
import org.apache.commons.fileupload.disk.DiskFileItemFactory;
import org.apache.commons.fileupload.servlet.ServletFileUpload;
import org.apache.commons.io.FileUtils;
import org.apache.commons.io.FilenameUtils;
import org.apache.commons.io.LineIterator;
import org.apache.commons.lang3.ArrayUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;
import org.apache.poi.hssf.usermodel.HSSFCell;
import org.apache.poi.hssf.usermodel.HSSFRow;
import org.apache.poi.hssf.usermodel.HSSFSheet;
import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.xssf.streaming.SXSSFWorkbook;
import org.apache.poi.xssf.usermodel.XSSFCell;
import org.apache.poi.xssf.usermodel.XSSFRow;
import org.apache.poi.xssf.usermodel.XSSFSheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;

/**
 * The only instance fields are the upload and temp directories created in init. All per-submission
 * state lives in local variables, in request attributes and in the session attribute "user", which
 * checkLogin refreshes and the send methods read and update.
 */
public class SmsActionServlet extends HttpServlet {

	/**
	 * File path
	 */
	private File uploadPath;

	/**
	 * Temp path
	 */
	private File tempPath;

	/**
	 * Root logger shared by every method; failures on single recipients are logged here rather
	 * than returned to the caller.
	 */
	protected Logger log = Logger.getRootLogger();

	/**
	 * Check customer is login
	 * 
	 * @param req
	 *            HttpServletRequest
	 * @param resp
	 *            HttpServletResponse
	 * @return boolean
	 * @throws ServletException
	 *             ServletException
	 * @throws IOException
	 *             IOException
	 */
	private boolean checkLogin(HttpServletRequest req, HttpServletResponse resp)
			throws ServletException, IOException {
		// getSession(true) never returns null, so a request without a session gets a fresh one
		// whose "user" attribute is null; calling getUserId on it then throws inside the try below
		// and ends in the same error forward as an unknown user.
		HttpSession session = req.getSession(true);

		User user = (User) session.getAttribute("user");

		try {
			// Every outcome other than finding the user in the user table, including any exception
			// from the lookup, falls through to the error forward after the catch.
			DbHelper helper = DbHelper.getDbHelper(JDSMSServer.getInstance()
					.getProperties(), "db1");
			// 判断用户是否存在用户表中
			User user1 = helper.findUserById(user.getUserId());
			// The database copy wins: when its remaining quota or send limit differs from the
			// session copy, it replaces the session user, so the quota checks later in this
			// request see current figures.
			if (user1 != null) {
				// 更新用户剩余短信额度
				if (user.getSurplusNumber() != user1.getSurplusNumber()
						|| user.getSendlimit() != user1.getSendlimit()) {
					session.setAttribute("user", user1);
				}
				// Returns true for any user still present in the table, whether or not the session
				// copy was replaced.
				return true;
			}
		} catch (Exception e) {
			/* nothing */
		}

		// The caller must stop when this method returns false, because the request has already
		// been forwarded to /error.jsp with errCode 1.
		req.setAttribute("error",
				"登录已失效或者没有登录，系统即将返回到登录页面");
		req.setAttribute("errCode", new Integer(1));
		req.getRequestDispatcher("/error.jsp").forward(req, resp);
		return false;
	}

	/**
	 * @param date
	 * @return Timestamp
	 * @throws ParseException
	 *             ParseException
	 */
	protected Timestamp DateFromString(String date) throws ParseException {
		// Converts only an exact 14-digit value in yyyyMMddHHmmss form; null, empty or any other
		// shape yields null, which callers store as an unscheduled message. SimpleDateFormat is
		// lenient by default, so out-of-range fields roll over instead of throwing.
		SimpleDateFormat df = new SimpleDateFormat("yyyyMMddHHmmss");
		if (date == null || "".equals(date)) {
			return null;
		} else if (date.matches("\\d{14}")) {
			return new java.sql.Timestamp((df.parse(date)).getTime());
		}
		return null;
	}

	@Override
	protected void service(HttpServletRequest request,
			HttpServletResponse response) throws ServletException, IOException {
		
		// Login must be checked first, because every send method below reads the session "user"
		// attribute without a null check.
		if (!checkLogin(request, response)) {
			return;
		}

		request.setCharacterEncoding("UTF-8");
		DiskFileItemFactory factory = new DiskFileItemFactory();

		// Parts up to 4096 bytes stay in memory and larger ones spill to tempPath. A request body
		// over 100000000 bytes makes parseRequest throw, which lands in the upload-failure branch
		// below.
		factory.setSizeThreshold(4096); // 设置最大缓存，超过的存储文件
		// 设置存储路径
		factory.setRepository(tempPath);

		// 生成新的文件上传对象
		ServletFileUpload upload = new ServletFileUpload(factory);

		// 设置最大上传的文件大小 100M
		upload.setSizeMax(100000000);
		
		//解决multi/form-data 上传中文乱码问题
		upload.setHeaderEncoding("UTF-8");

		// Form values start as empty strings, so a missing field never leaves them null for the
		// later regex and split calls.
		String mobiles = "";

		String content = "";

		String sendport = "";

		String fileName = "";

		String sendDate = "";

		// 是否增加短信后缀
		boolean bSMSSuffix = false;

		// Stays null, meaning send immediately, unless sendDate parses below.
		Timestamp sendTime = null;

		// 解析文件信息
		File batchFile = null;

		// 是否批量数据
		boolean isBatch = false;

		// 获取发送端口
		String flag = getSendPortFlag();

		// The default port flag is computed once before parsing; a sendport field whose value is
		// blank or the text null is replaced by it.
		try {
			// 解析上传的内容
			List<FileItem> fileItems = upload.parseRequest(request);

			// 对多个形式的项目进行操作
			Iterator<FileItem> iter = fileItems.iterator();
			// Fields are read in the order the browser sent them, and a repeated field name
			// overwrites the earlier value.
			while (iter.hasNext()) {
				FileItem item = (FileItem) iter.next();
				// 保存文本内容
				if (item.isFormField()) {
					if ("mobiles".equals(item.getFieldName())) {
						// mobiles is read with getString() and no charset, while content and
						// sendDate are decoded as UTF-8 explicitly.
						mobiles = item.getString();
					}
					if ("content".equals(item.getFieldName())) {
						content = item.getString("UTF-8");
					}

					if ("sendport".equals(item.getFieldName())) {

						// 发送端口

						sendport = item.getString();
						// 如果没有配置端口，设置默认自动生成
						if (sendport == null
								|| "".equals(sendport.trim())
								|| "null".equalsIgnoreCase(sendport)) {
							// A request that lacks the sendport field entirely never reaches this
							// line, so sendport stays an empty string rather than the default
							// flag.
							sendport = flag;
						}
					}
					if ("sendDate".equals(item.getFieldName())) {
						// 定时发送
						sendDate = item.getString("UTF-8");
						if (sendDate == null)
							sendDate = "";
					}

					if ("sms_suffix".equals(item.getFieldName())) {
						String str = item.getString();

						// Only "1" and "0" change the suffix switch; any other value keeps the
						// previous setting, which starts as false.
						if (str.equals("1")) {
							bSMSSuffix = true;
						} else if (str.equals("0")) {
							bSMSSuffix = false;
						}
					}
				}
				// 保存文件
				if (!item.isFormField()) {
					// A file input left empty arrives with no name and size 0 and is skipped; any
					// other file part switches the request to batch mode.
					fileName = item.getName();

					long size = item.getSize();
					if ((fileName == null || fileName.equals("")) && size == 0) {
						continue;
					}
					// getName strips any directory part that a browser includes in the submitted
					// name.
					fileName = FilenameUtils.getName(fileName);
					// The random UUID prefix keeps uploads with equal names from overwriting each
					// other in uploadPath. When several files are sent, only the last one becomes
					// batchFile.
					UUID uuid = UUID.randomUUID();
					item.write(new File(uploadPath, uuid.toString() + fileName));
					isBatch = true;
					batchFile = new File(uploadPath, uuid.toString() + fileName);
					System.out.println("batchFileName: " + batchFile.getName());
				}

			}

		} catch (Exception e) {
			// Any failure while parsing or writing, including an oversized body, sends the user
			// back to the form with the port lists rebuilt by Init; nothing is queued.
			log.error("文件上传失败!", e);
			request.setAttribute("error", "文件上传失败!");
			try {
				Init(request, response);
			} catch (Exception e1) {
				e1.printStackTrace();
			}
			request.getRequestDispatcher("/sendMessage.jsp").forward(request,
					response);
			return;
		}

		// 处理时间格式
		if ("".equals(sendDate)) {
			sendTime = null;
		} else if (sendDate.matches("\\d{12}")) {
			// Two input shapes are turned into the 14 digits DateFromString needs. Twelve digits
			// get "00" seconds appended. The slash form yyyy/MM/dd HH:mm loses its slashes, colon
			// and spaces, leaving 12 digits, and then gets "00". Any other text passes through
			// unchanged and yields null unless it is already 14 digits.
			sendDate = sendDate + "00";
		} else if (sendDate
				.matches("\\d{4}\\/\\d{2}\\/\\d{2}\\s+\\d{2}\\:\\d{2}")) {
			sendDate = sendDate.replaceAll("/|:|\\s+", "");
			sendDate = sendDate + "00";
		}
		// A parse failure also means an unscheduled message rather than an error shown to the
		// user.
		try {
			sendTime = DateFromString(sendDate);
		} catch (Exception e) {
			sendTime = null;
		}

		// 判断发送方式
		if (!isBatch) {
			// Typed recipients may be separated by any run of whitespace, semicolons, commas, full
			// stops or vertical bars, so "a, b;c" yields three entries. A leading separator
			// produces an empty first entry, which the recipient pattern later drops.
			String splitStr = "[\\s;,.|]+";
			String[] recipients = mobiles.split(splitStr);
			SendMessage(recipients, content, sendport, sendTime, request,
					bSMSSuffix);
		} else {
			// The suffix option applies only to typed recipients; the file path never receives
			// bSMSSuffix.
			SendMessage(batchFile, content, sendport, sendTime, request);
		}

		// Init runs on every path that returns to the form, because the page is rendered with the
		// gateway and device lists it sets.
		try {
			Init(request, response);
		} catch (Exception e) {
			e.printStackTrace();
		}
		request.getRequestDispatcher("/sendMessage.jsp").forward(request,
				response);
	}

	/**
	 * 构建短信后缀
	 * 
	 * @return
	 */
	private String buildSmsSuffix() {
		String strSmsSuffix = "";
		Date dtNow = new Date();
		String strFormat = "yyyy-MM-dd HH:MM:SS";
		// The suffix is a timestamp, not fixed text. A non-empty settings.system_suffix is used as
		// a SimpleDateFormat pattern, otherwise yyyy-MM-dd HH:mm:ss is used. Literal words in the
		// setting therefore need single quotes to survive formatting.
		if ("".equals(JDSMSServer
				.getInstance()
				.getProperties()
				.getString("settings.system_suffix",
						""))) {
			strFormat = "yyyy-MM-dd HH:mm:ss";
		} else {
			strFormat = JDSMSServer.getInstance().getProperties()
					.getString("settings.system_suffix", "");
		}
		SimpleDateFormat dateformat = new SimpleDateFormat(strFormat);
		// Called once per typed submission, so all of its recipients share the same suffix time.
		strSmsSuffix = dateformat.format(new Date());
		return strSmsSuffix;
	}

	/**
	 * 发送短信
	 * 
	 * @param recipients
	 *            String[]
	 * @param content
	 *            String
	 */
	public void SendMessage(String[] recipients, String content,
			String sendport, Timestamp sendDate, HttpServletRequest request,
			boolean bSMSSuffix) {
		// Queues one row per valid typed recipient with the same text, after the optional suffix
		// has been appended once.
		String error = "";
		// Typed recipients may contain letters as well as digits after an optional leading +, so
		// this check is looser than the digits-only pattern of the spreadsheet parsers.
		String matchStr = "\\+?[a-zA-Z0-9]+";

		User user = (User) request.getSession(true).getAttribute("user");

		Connection conn = null;
		PreparedStatement pstmt = null;
		boolean sendMessage = false;
		if (bSMSSuffix)
			content += buildSmsSuffix();

		// 判断用户剩余条数
		if (!"admin".equals(user.getUserId())) {
			// The quota test counts every array entry, including ones the pattern will later
			// reject: a user with 5 left can submit 5 entries but not 6. A send limit of 0 skips
			// the test entirely.
			if (user.getSurplusNumber() >= recipients.length
					|| user.getSendlimit() == 0) {
				sendMessage = true;
			}
		} else {
			// The user id admin is never quota-checked here and is never charged below.
			sendMessage = true;
		}

		if (sendMessage) {
			// Only recipients whose addBatch call throws are collected and returned as errlist;
			// entries that fail the pattern are dropped without being listed.
			ArrayList<String> err = new ArrayList<String>(); // 插入失败的手机号码
			try {
				DbHelper database = DbHelper.getDbHelper(JDSMSServer
						.getInstance().getProperties(), "db1");
				conn = ConnectionPool.getInstance().getConnection();
				// The table name is put in with String.format before preparing, since a
				// placeholder cannot stand for a table. Every sender in this class uses the same
				// 20-column insert, filled by addBatchRecord in exactly this column order.
				String sql = "insert into %s "
						+ "(type,recipient,text,wap_url,wap_expiry_date,wap_signal,create_date,originator,encoding,status_report,flash_sms,dst_port,src_port,sent_date,ref_no,priority,status,errors,gateway_id,user_id) values"
						+ "(?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)";
				sql = String.format(sql, database.getProperty("tables.sms_out"));
				pstmt = conn.prepareStatement(sql);

				int validateCount = 0;
				for (int i = 0; i < recipients.length; i++) {
					String recipient = recipients[i];
					// A leading "++" is removed before validation, so "++123" is queued as "123";
					// a single leading + is kept and allowed by the pattern.
					if (recipient.startsWith("++")) { // for substitute recipient
						recipient = recipient.substring(2);
					}
					// 判断电话号码的正确性
					if (recipient.matches(matchStr)) {
						try {
							this.addBatchRecord(pstmt, recipient, content,
									sendport, sendDate, user.getUserId());
							validateCount++;
						} catch (Exception e) {
                            log.error("手机号：" + recipient + "插入数据库失败，请检查数据库连接，手机号码格式是否有误", e);
							err.add(recipient);
						}
					}
				}
				// All typed rows go into one batch, with no periodic flush. The number of update
				// counts returned replaces the local tally, and that number is what is charged
				// against the quota.
				int[] num = pstmt.executeBatch();

				// 重新获取实际插入的数据
				validateCount = num.length;

				// 更新用户剩余短信额度
				try {
					// 等于1时才计算用户额度
					if (!"admin".equals(user.getUserId())
							&& user.getSendlimit() == 1) {
						// Only users with send limit 1 are charged. The inserted count is
						// subtracted from the session copy, which is then persisted: 20 left and 3
						// inserted stores 17. A failure here is only logged and does not turn the
						// send into an error.
						DbHelper helper = DbHelper.getDbHelper(JDSMSServer
								.getInstance().getProperties(), "db1");
						user.setSurplusNumber(user.getSurplusNumber()
								- validateCount);
						helper.modifyUserSurplusNumber(user);
						// Writing the user back keeps the session balance in step with the
						// database for the next checkLogin comparison.
						request.getSession(true).setAttribute("user", user);
					}
				} catch (Exception e) {
					log.error("更新用户余额失败", e);
				}

			} catch (Exception e) {
				// An exception before or during executeBatch shows the queue-failure message and
				// returns without setting errlist or gatewaynum.
				log.error("send message failed", e);
				error = ResourceManager
						.getInstance()
						.getBykey(ResourceManager.getInstance().m_sDefault)
						.getString(
								"settings.sending_failed_to_add_messages_to_the_queue_ready_to_send");
				request.setAttribute("error", error);
				return;
			} finally {
				// releaseResource closes the statement but not the connection; the connection goes
				// back to the pool on the next line, on success and failure alike.
				this.releaseResource(null, conn, pstmt);
				ConnectionPool.getInstance().returnConnection(conn);
			}

			error = ResourceManager
					.getInstance()
					.getBykey(ResourceManager.getInstance().m_sDefault)
					.getString(
							"settings.sending_add_messages_successfully_to_the_queue_ready_to_send");
			request.setAttribute("error", error);
			request.setAttribute("errlist", err);
		} else {

			// A refusal happens before any connection is taken, and the message shows the balance
			// from the session copy.
			error = "你的余额不足，还剩余 " + user.getSurplusNumber() + "条 ,请及时充值！";
			request.setAttribute("error", error);
		}
		// The page gets the gateway client's remaining count, with -1 shown as 0.
		request.setAttribute("gatewaynum",
				GatewayClientSms.getSurplusNumber() == -1 ? 0
						: GatewayClientSms.getSurplusNumber());
	}

	/**
	 * 发送短信
	 * 
	 * @param file
	 *            File 批量发送的文档
	 * @param content
	 *            String 短信内容
	 */
	public void SendMessage(File file, String content, String sendPort,
			Timestamp sendDate, HttpServletRequest request) {

		// Start and end markers go to the server's user console under the xls tag, around
		// whichever parser runs.
		JDSMSServer.getInstance().userConsolePrintByTime("xls",
				"开始短信数据上传:" + file.getName());

		// The parser is chosen only by the exact-case suffixes listed. A name ending in another
		// case mix, such as .Txt, matches none of them: nothing is queued and no result message is
		// set. ".xlsx" does not end with ".xls", so the order of the tests does not matter.
		if (StringUtils.endsWithAny(file.getName(), new String[] { ".txt",
				".TXT" })) {
			sendMessageText(file, content, sendPort, sendDate, request);
		} else if (StringUtils.endsWithAny(file.getName(), new String[] {
				".xls", ".XLS" })) {
			// .xls uploads go to sendMessageSXSXLS and .xlsx uploads to sendMessageSXSXLSX.
			this.sendMessageSXSXLS(file, content, sendPort, sendDate, request);
		} else if (StringUtils.endsWithAny(file.getName(), new String[] {
				".xlsx", ".XLSX" })) {
			this.sendMessageSXSXLSX(file, content, sendPort, sendDate, request);
		}

		JDSMSServer.getInstance().userConsolePrintByTime("xls", "结束短信数据上传");
	}

	/**
	 * 发送短信
	 * 
	 * @param file
	 *            File 批量发送的excel文档
	 * @param content
	 *            String 短信内容
	 */
	public void sendMessageXLSX(File file, String content, String sendPort,
			Timestamp sendDate, HttpServletRequest request) {
		// Reads the first sheet of an .xlsx workbook and queues one message per data row. It takes
		// the recipient from column 0, and it charges the quota even when sending was refused,
		// which then charges 0.
		User user = (User) request.getSession(true).getAttribute("user");

		String error = "";
		// Spreadsheet recipients must be an optional + followed by 1 to 25 digits, matched against
		// the whole cell text.
		String matchStr = "\\+?\\d{1,25}";
		ArrayList<String> err = new ArrayList<String>(); // 插入失败的手机号码
		List<String> title = new ArrayList<String>(); // 标题
		HashMap<String, ArrayList<String>> map = new HashMap<String, ArrayList<String>>();
		String recipient = ""; // 手机号码
		String sendContent = ""; // 短信正文
		InputStream input = null;
		Connection conn = null;
		PreparedStatement pstmt = null;
		boolean hasValueFirst = false; // 第一列是否包含标题
		boolean isPrevious = false; // 是否上一代模板
		// A non-blank settings.device_signature is appended to every queued text, after the
		// fallback to the page content has been applied.
		String signature = JDSMSServer
				.getInstance()
				.getProperties()
				.getString("settings.device_signature", ""); // 签名
		long batchRecord = 0;
		long record = 0;

		int updateRecordCount = 0;

		// 判断用户剩余条数
		boolean sendMessage = false;

		try {
			DbHelper database = DbHelper.getDbHelper(JDSMSServer.getInstance()
					.getProperties(), "db1");
			conn = ConnectionPool.getInstance().getConnection();
			String sql = "insert into %s "
					+ "(type,recipient,text,wap_url,wap_expiry_date,wap_signal,create_date,originator,encoding,status_report,flash_sms,dst_port,src_port,sent_date,ref_no,priority,status,errors,gateway_id,user_id) values"
					+ "(?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)";
			sql = String.format(sql, database.getProperty("tables.sms_out"));
			pstmt = conn.prepareStatement(sql);

			try {
				input = FileUtils.openInputStream(file);
				// XSSFWorkbook loads the whole workbook into memory from the stream. An
				// IOException while reading gives the file-parse message; other exceptions reach
				// the outer catch and give the queue-failure message.
				XSSFWorkbook workbook = new XSSFWorkbook(input);
				XSSFSheet sheet = workbook.getSheetAt(0);

				boolean isContinue = true;
				// Row 0 decides the layout. If it has cells in columns 0 and 1 but none in column
				// 2, the sheet uses the two-column layout: column 0 holds the recipient, column 1
				// the text, and no header row is consumed. Otherwise row 0 is a header whose cells
				// become labels for the content columns.
				XSSFRow linerow = sheet.getRow(0);
				if (linerow != null) {
					XSSFCell varyCell = linerow.getCell(0);
					XSSFCell varyCell1 = linerow.getCell(1);
					XSSFCell varyCell2 = linerow.getCell(2);

					// row count = 2 计算第一和需要列内容是否有值 如果有值就是上一代模板
					if (varyCell != null && varyCell1 != null
							&& varyCell2 == null) {
						isPrevious = true;
					}
				}

				// A non-blank cell in column 0 of the header is taken as the label of the
				// recipient column, so it is skipped before the other header cells are collected
				// as titles.
				if (linerow != null) {
					XSSFCell lineCell = linerow.getCell(0);
					if (lineCell != null) {
						if (lineCell.getCellType() != Cell.CELL_TYPE_BLANK) {
							hasValueFirst = true;
						}
					}
				}

				Iterator<Row> rowIterator = sheet.rowIterator();
				// getLastRowNum is zero-based, so adding 1 counts every row up to the last, header
				// included: a header plus 100 recipients needs a remaining quota of at least 101.
				// Unlike the typed path, a send limit of 0 does not bypass this check.
				int sendRowNum = sheet.getLastRowNum() + 1;// 行数

				if (!"admin".equals(user.getUserId())) {
					if (user.getSurplusNumber() >= sendRowNum) {
						sendMessage = true;
					}
				} else {
					sendMessage = true;
				}

				if (sendMessage) {
					long time = System.currentTimeMillis();
					// In the header layout the first row from the iterator is consumed as titles.
					// rowIterator yields only rows that exist in the file, so if row 0 is absent
					// the first row that exists is taken as the header.
					if (!isPrevious) {// 非上一代模板
						if (rowIterator.hasNext()) {
							Row row = rowIterator.next();

							Iterator<Cell> cells = row.cellIterator();

							Cell cell = null;
							// cellIterator yields only defined cells. With a non-blank first
							// header cell, that cell is skipped and the cells after it become
							// titles in order.
							if (hasValueFirst) {
								cell = cells.next();
							}
							while (cells.hasNext()) {
								cell = cells.next();
								title.add(this.cellToString(cell));
							}
						}
					}
					while (rowIterator.hasNext()) {
						Row row = rowIterator.next();

						// Rows without a cell in column 0 are skipped. The recipient text comes
						// from cellToString, so a phone number stored as a numeric cell loses its
						// decimal part.
						Cell cell = row.getCell(0);
						if (cell == null) {
							continue;
						}
						recipient = this.cellToString(cell);

						String previousSendContent = "";
						StringBuffer sContent = new StringBuffer();
						ArrayList<String> msg = new ArrayList<String>();
						// In the two-column layout the message is column 1 as it stands, and a row
						// without that cell is skipped.
						if (isPrevious) {
							cell = row.getCell(1);
							if (cell == null) {
								continue;
							}
							previousSendContent = this.cellToString(cell);
							sContent.append(previousSendContent);
						} else {
							// In the header layout, every column from 1 up to the row's last cell
							// is read, with missing cells as empty strings, and paired in order
							// with the titles. Each non-empty trimmed value is preceded by its
							// title: titles "A:" and "B:" with cells "x" and blank give "A:x".
							// Pairing stops when either list runs out.
							for (int i = 1; i < row.getLastCellNum(); i++) {
								cell = row.getCell(i);
								if (cell == null) {
									msg.add("");
								} else {
									msg.add(this.cellToString(cell));
								}
							}
							Iterator<String> iterMsg = msg.iterator();
							Iterator<String> iterTitle = title.iterator();
							while (iterMsg.hasNext() && iterTitle.hasNext()) {
								String strMsg = "";
								strMsg = iterMsg.next().trim();
								if (!"".equals(strMsg)) {
									sContent.append(iterTitle.next());
									sContent.append(strMsg);
								} else {
									iterTitle.next();
								}
							}

						}
						// 判断电话号码的正确性
						if (!recipient.matches(matchStr)) {
							continue;
						}

						// A text that is empty or whitespace only is replaced by the page content,
						// and the row is skipped when that is blank too. Each pair of negated
						// tests reduces to a single blank check, since a non-blank string is never
						// empty.
						sendContent = sContent.toString();
						// 如果excel没有内容就去页面获取
						if (!StringUtils.isNotEmpty(sendContent)
								|| !StringUtils.isNotBlank(sendContent)) {
							if (!StringUtils.isNotEmpty(content)
									|| !StringUtils.isNotBlank(content)) {
								continue;
							}
							sendContent = content; // 取页面内容
						}
						// 增加签名
						try {
							// The signature is appended just before queuing, so it is added once
							// per row to either the sheet text or the page content.
							if (!signature.trim().isEmpty()) {
								sendContent += signature;
							}
							this.addBatchRecord(pstmt, recipient, sendContent,
									sendPort, sendDate, user.getUserId());
							batchRecord++;
						} catch (Exception e) {
							log.error("手机号：" + recipient + "插入数据库失败，请检查数据库连接"
                                    + "或手机号码格式是否有误", e);
							// Only rows whose addBatch throws are reported in errlist. Rows that
							// fail the recipient pattern or lack any text are skipped without
							// being listed.
							err.add(recipient);
                            continue;
						}
						// 每10w提交一次数据
						if (batchRecord == 100000) {
							// Every 100000 queued rows the batch is executed and cleared, which
							// bounds its size, and the update counts are added to the tally. With
							// 250000 rows there are flushes at 100000 and 200000 and a final
							// execution of 50000 below, 250000 in total.
							int[] num = pstmt.executeBatch();
							pstmt.clearBatch();
							updateRecordCount += num.length;
							batchRecord = 0;
						}
					}
					// Executes whatever remains after the last full chunk; with fewer than 100000
					// rows this is the only execution.
					int[] num = pstmt.executeBatch();
					updateRecordCount += num.length;
					long time2 = System.currentTimeMillis();
					System.out.println("共更新了" + updateRecordCount + "条记录,"
							+ "共耗时" + (time2 - time) / 1000L + "秒");
				}
				// 更新用户剩余短信额度
				try {
					// 等于1时才计算用户额度

					if (!"admin".equals(user.getUserId())
							&& user.getSendlimit() == 1) {
						// Charged only for send limit 1, using the executed count rather than the
						// row count used for the quota check. This block sits outside the
						// sendMessage test, so a refused upload leaves the tally at 0 and writes
						// the balance back unchanged.
						DbHelper helper = DbHelper.getDbHelper(JDSMSServer
								.getInstance().getProperties(), "db1");
						user.setSurplusNumber(user.getSurplusNumber()
								- updateRecordCount);
						helper.modifyUserSurplusNumber(user);
						request.getSession(true).setAttribute("user", user);
					}

				} catch (Exception e) {
					log.error("更新用户余额失败", e);
				}

			} catch (IOException e) {
				// Opening or reading the file failed with IOException. The user sees the parse
				// message, and the finally block still closes the stream and returns the
				// connection.
				error = "解析文件出错，请检查文件..";
				request.setAttribute("error", error);
				log.error("解析文件出错，请检查文件..", e);
				return;
			}

		} catch (Exception e) {
			// Other failures, such as a file that is not a valid workbook or an SQL error during
			// execution, show the queue-failure message. No rollback is attempted for batches
			// already executed.
			log.error("send message failed", e);
			error = ResourceManager
					.getInstance()
					.getBykey(ResourceManager.getInstance().m_sDefault)
					.getString(
							"settings.sending_failed_to_add_messages_to_the_queue_ready_to_send");
			request.setAttribute("error", error);
			return;
		} finally {
			// releaseResource closes the workbook's input stream and the statement; the pooled
			// connection is handed back next.
			this.releaseResource(input, conn, pstmt);
			ConnectionPool.getInstance().returnConnection(conn);
		}

		// Only the success path and the quota refusal reach this point; both early returns have
		// already set their own message.
		if (sendMessage) {
			error = ResourceManager
					.getInstance()
					.getBykey(ResourceManager.getInstance().m_sDefault)
					.getString(
							"settings.sending_add_messages_successfully_to_the_queue_ready_to_send");
			request.setAttribute("error", error);
			request.setAttribute("errlist", err);
		} else {
			error = "你的余额不足，还剩余 " + user.getSurplusNumber() + "条 ,请及时充值！";
			request.setAttribute("error", error);
		}
	}

	/**
	 * Applies the same layout rules as the .xlsx parser to the first sheet of a .xls workbook read
	 * with HSSF. It differs in taking the recipient from the row's first defined cell, in checking
	 * the recipient before building the text, and in charging the quota only when sending went
	 * ahead.
	 */
	public void sendMessageSXSXLS(File file, String content, String sendPort,
			Timestamp sendDate, HttpServletRequest request) {
		String error = "";
		String matchStr = "\\+?\\d{1,25}";
		ArrayList<String> err = new ArrayList<String>(); // 插入失败的手机号码
		List<String> title = new ArrayList<String>(); // 标题
		HashMap<String, ArrayList<String>> map = new HashMap<String, ArrayList<String>>();
		String sendContent = ""; // 短信正文
		InputStream input = null;
		Connection conn = null;
		PreparedStatement pstmt = null;
		boolean hasValueFirst = false; // 第一列是否包含标题
		boolean isPrevious = false; // 是否上一代模板
		String signature = JDSMSServer
				.getInstance()
				.getProperties()
				.getString("settings.device_signature", ""); // 签名
		long batchRecord = 0;

		int updateRecordCount = 0;

		User user = (User) request.getSession(true).getAttribute("user");

		// 判断用户剩余条数
		boolean sendMessage = false;

		try {
			DbHelper database = DbHelper.getDbHelper(JDSMSServer.getInstance()
					.getProperties(), "db1");
			conn = ConnectionPool.getInstance().getConnection();
			String sql = "insert into %s "
					+ "(type,recipient,text,wap_url,wap_expiry_date,wap_signal,create_date,originator,encoding,status_report,flash_sms,dst_port,src_port,sent_date,ref_no,priority,status,errors,gateway_id,user_id) values"
					+ "(?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)";
			sql = String.format(sql, database.getProperty("tables.sms_out"));
			pstmt = conn.prepareStatement(sql);

			try {
				input = FileUtils.openInputStream(file);
				HSSFWorkbook workbook = new HSSFWorkbook(input);
				HSSFSheet sheet = workbook.getSheetAt(0);

				HSSFRow linerow = sheet.getRow(0);
				if (linerow != null) {
					HSSFCell varyCell = linerow.getCell(0);
					HSSFCell varyCell1 = linerow.getCell(1);
					HSSFCell varyCell2 = linerow.getCell(2);

					// row count = 2 计算第一和需要列内容是否有值 如果有值就是上一代模板
					if (varyCell != null && varyCell1 != null
							&& varyCell2 == null) {
						isPrevious = true;
					}

				}
				if (linerow != null) {
					HSSFCell lineCell = linerow.getCell(0);
					if (lineCell != null) {
						if (lineCell.getCellType() != Cell.CELL_TYPE_BLANK) {
							hasValueFirst = true;
						}
					}
				}

				Iterator<Row> rowIterator = sheet.rowIterator();

				int sendRowNum = sheet.getLastRowNum() + 1;// 行数

				if (!"admin".equals(user.getUserId())) {
					if (user.getSurplusNumber() >= sendRowNum) {
						sendMessage = true;
					}
				} else {
					sendMessage = true;
				}
				if (sendMessage) {
					long time = System.currentTimeMillis();
					if (!isPrevious) {
						if (rowIterator.hasNext()) {
							Row row = rowIterator.next();

							Iterator<Cell> cells = row.cellIterator();

							Cell cell = null;
							if (hasValueFirst) {
								cell = cells.next();
							}
							while (cells.hasNext()) {
								cell = cells.next();
								title.add(this.cellToString(cell));
							}
						}
					}
					while (rowIterator.hasNext()) {
						Row row = rowIterator.next();
						Iterator<Cell> cells = row.cellIterator();
						Cell cell;
						String recipient = "";
						// The recipient is the first defined cell from cellIterator, which need
						// not be column 0: a row whose column 0 is absent but whose column 1 holds
						// digits uses that value as the recipient.
						if (!cells.hasNext()) {
							continue;
						}

						cell = cells.next();
						recipient = this.cellToString(cell);

						String previousSendContent = "";
						StringBuffer sContent = new StringBuffer();
						ArrayList<String> msg = new ArrayList<String>();
						while (cells.hasNext()) {
							msg.add(this.cellToString(cells.next()));
						}
						// The remaining cells are converted and then discarded by clear, so msg
						// starts empty for the per-column reading below.
						msg.clear();
						// 判断电话号码的正确性
						if (!recipient.matches(matchStr)) {
							continue;
						}

						// The recipient pattern has already been checked at this point, so invalid
						// rows never build their text.
						if (isPrevious) {
							cell = row.getCell(1);
							if (cell == null) {
								continue;
							}
							previousSendContent = this.cellToString(cell);
							sContent.append(previousSendContent);
						} else {
							for (int i = 1; i < row.getLastCellNum(); i++) {
								cell = row.getCell(i);
								if (cell == null) {
									msg.add("");
								} else {
									msg.add(this.cellToString(cell));
								}
							}
							Iterator<String> iterMsg = msg.iterator();
							Iterator<String> iterTitle = title.iterator();
							while (iterMsg.hasNext() && iterTitle.hasNext()) {
								String strMsg = "";
								strMsg = iterMsg.next().trim();
								if (!"".equals(strMsg)) {
									sContent.append(iterTitle.next());
									sContent.append(strMsg);
								} else {
									iterTitle.next();
								}
							}

						}

						// 判断excel 是否有内容 没有就去页面获取
						sendContent = sContent.toString();

						// Blank text falls back to the page content, and the row is skipped if
						// that is blank as well.
						if (!StringUtils.isNotEmpty(sendContent)
								|| !StringUtils.isNotBlank(sendContent)) {
							if (!StringUtils.isNotEmpty(content)
									|| !StringUtils.isNotBlank(content)) {
								continue;
							}
							sendContent = content;
						}

						// 增加签名
						try {
							if (!signature.trim().isEmpty()) {
								sendContent += signature;
							}
							// 插入数据库
							this.addBatchRecord(pstmt, recipient, sendContent,
									sendPort, sendDate, user.getUserId());

							batchRecord++;
						} catch (Exception e) {
							log.error("手机号：" + recipient + "插入数据库失败，请检查数据库连接"
                                    + "或手机号码格式是否有误", e);
							err.add(recipient);
                            continue;
						}
						// 每10w提交一次数据
						if (batchRecord == 100000) {
							// The same 100000-row chunked execution as in the other file parsers.
							int[] num = pstmt.executeBatch();
							pstmt.clearBatch();
							updateRecordCount += num.length;
							batchRecord = 0;
						}
					}
					// Executes the rows left after the last full chunk and adds them to the tally.
					int[] num = pstmt.executeBatch();
					updateRecordCount += num.length;
					long time2 = System.currentTimeMillis();
					System.out.println("共更新了" + updateRecordCount + "条记录,"
							+ "共耗时" + (time2 - time) / 1000L + "秒");

					// 更新用户剩余短信额度
					try {
						// 等于1时才扣用户短信数
						if (!"admin".equals(user.getUserId())
								&& user.getSendlimit() == 1) {
							// Runs only inside the sendMessage branch, with the executed count,
							// and only for send limit 1.
							DbHelper helper = DbHelper.getDbHelper(JDSMSServer
									.getInstance().getProperties(), "db1");
							user.setSurplusNumber(user.getSurplusNumber()
									- updateRecordCount);
							helper.modifyUserSurplusNumber(user);
							request.getSession(true).setAttribute("user", user);
						}
					} catch (Exception e) {
						log.error("更新用户余额失败", e);
					}

				}

			} catch (IOException e) {
				error = "解析文件出错，请检查文件..";
				request.setAttribute("error", error);
				log.error("解析文件出错，请检查文件..", e);
				return;
			}

		} catch (Exception e) {
			log.error("send message failed", e);
			error = ResourceManager
					.getInstance()
					.getBykey(ResourceManager.getInstance().m_sDefault)
					.getString(
							"settings.sending_failed_to_add_messages_to_the_queue_ready_to_send");
			request.setAttribute("error", error);
			return;
		} finally {
			this.releaseResource(input, conn, pstmt);
			ConnectionPool.getInstance().returnConnection(conn);
		}

		if (sendMessage) {
			error = ResourceManager
					.getInstance()
					.getBykey(ResourceManager.getInstance().m_sDefault)
					.getString(
							"settings.sending_add_messages_successfully_to_the_queue_ready_to_send");
			request.setAttribute("error", error);
			request.setAttribute("errlist", err);
		} else {
			error = "你的余额不足，还剩余 " + user.getSurplusNumber() + "条 ,请及时充值！";
			request.setAttribute("error", error);
		}

	}

	/**
	 * Reads .xlsx uploads with the same layout rules and recipient handling as sendMessageXLSX.
	 * The SXSSFWorkbook wrapper, with a window of 100 rows, only limits rows kept while writing.
	 * All reading here goes through getXSSFWorkbook, so the whole source workbook is still held in
	 * memory.
	 */
	public void sendMessageSXSXLSX(File file, String content, String sendPort,
			Timestamp sendDate, HttpServletRequest request) {
		User user = (User) request.getSession(true).getAttribute("user");

		String error = "";
		String matchStr = "\\+?\\d{1,25}";
		ArrayList<String> err = new ArrayList<String>(); // 插入失败的手机号码
		List<String> title = new ArrayList<String>(); // 标题
		HashMap<String, ArrayList<String>> map = new HashMap<String, ArrayList<String>>();
		String recipient = ""; // 手机号码
		String sendContent = ""; // 短信正文
		InputStream input = null;
		Connection conn = null;
		PreparedStatement pstmt = null;
		boolean hasValueFirst = false; // 第一列是否包含标题
		boolean isPrevious = false; // 是否上一代模板
		String signature = JDSMSServer
				.getInstance()
				.getProperties()
				.getString("settings.device_signature", ""); // 签名
		long batchRecord = 0;
		int updateRecordCount = 0;

		// 判断用户剩余条数
		boolean sendMessage = false;

		try {
			DbHelper database = DbHelper.getDbHelper(JDSMSServer.getInstance()
					.getProperties(), "db1");
			conn = ConnectionPool.getInstance().getConnection();
			String sql = "insert into %s "
					+ "(type,recipient,text,wap_url,wap_expiry_date,wap_signal,create_date,originator,encoding,status_report,flash_sms,dst_port,src_port,sent_date,ref_no,priority,status,errors,gateway_id,user_id) values"
					+ "(?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)";
			sql = String.format(sql, database.getProperty("tables.sms_out"));
			pstmt = conn.prepareStatement(sql);

			try {
				input = FileUtils.openInputStream(file);
				XSSFWorkbook srcbook = new XSSFWorkbook(input);

				// Change XSSFWorkbook to SXSSFWorkbook
				SXSSFWorkbook workbook = new SXSSFWorkbook(srcbook, 100);
				Sheet sheet = workbook.getXSSFWorkbook().getSheetAt(0);

				Row linerow = sheet.getRow(0);
				Row linerow2 = sheet.getRow(1);
				if (linerow != null) {
					Cell varyCell = linerow.getCell(0);
					Cell varyCell1 = linerow.getCell(1);
					Cell varyCell2 = linerow.getCell(2);

					// row count = 2 计算第一和需要列内容是否有值 如果有值就是上一代模板
					if (varyCell != null && varyCell1 != null
							&& varyCell2 == null) {
						isPrevious = true;
					}
				}

				if (linerow != null) {
					Cell lineCell = linerow.getCell(0);
					if (lineCell != null) {
						if (lineCell.getCellType() != Cell.CELL_TYPE_BLANK) {
							hasValueFirst = true;
						}
					}
				}

				Iterator<Row> rowIterator = sheet.rowIterator();
				// The quota is compared with the zero-based last row number plus one, header
				// included, as in the other sheet parsers.
				int sendRowNum = sheet.getLastRowNum() + 1;// 行数

				if (!"admin".equals(user.getUserId())) {
					if (user.getSurplusNumber() >= sendRowNum) {
						sendMessage = true;
					}
				} else {
					sendMessage = true;
				}

				if (sendMessage) {
					long time = System.currentTimeMillis();
					if (!isPrevious) {
						if (rowIterator.hasNext()) {
							Row row = rowIterator.next();

							Iterator<Cell> cells = row.cellIterator();

							Cell cell = null;
							if (hasValueFirst) {
								cell = cells.next();
							}
							while (cells.hasNext()) {
								cell = cells.next();
								title.add(this.cellToString(cell));
							}
						}
					}
					while (rowIterator.hasNext()) {
						Row row = rowIterator.next();

						// The recipient comes from column 0, and rows without that cell are
						// skipped.
						Cell cell = row.getCell(0);
						if (cell == null) {
							continue;
						}
						recipient = this.cellToString(cell);

						String previousSendContent = "";
						StringBuffer sContent = new StringBuffer();
						ArrayList<String> msg = new ArrayList<String>();
						if (isPrevious) {
							cell = row.getCell(1);
							if (cell == null) {
								continue;
							}
							previousSendContent = this.cellToString(cell);
							sContent.append(previousSendContent);
						} else {
							for (int i = 1; i < row.getLastCellNum(); i++) {
								cell = row.getCell(i);
								if (cell == null) {
									msg.add("");
								} else {
									msg.add(this.cellToString(cell));
								}
							}
							Iterator<String> iterMsg = msg.iterator();
							Iterator<String> iterTitle = title.iterator();
							while (iterMsg.hasNext() && iterTitle.hasNext()) {
								String strMsg = "";
								strMsg = iterMsg.next().trim();
								if (!"".equals(strMsg)) {
									sContent.append(iterTitle.next());
									sContent.append(strMsg);
								} else {
									iterTitle.next();
								}
							}

						}
						// 判断电话号码的正确性
						if (!recipient.matches(matchStr)) {
							continue;
						}

						sendContent = sContent.toString();
						// 如果excel没有内容就去页面获取
						if (!StringUtils.isNotEmpty(sendContent)
								|| !StringUtils.isNotBlank(sendContent)) {
							if (!StringUtils.isNotEmpty(content)
									|| !StringUtils.isNotBlank(content)) {
								continue;
							}
							sendContent = content; // 取页面内容
						}
						// 增加签名
						try {
							if (!signature.trim().isEmpty()) {
								sendContent += signature;
							}
							this.addBatchRecord(pstmt, recipient, sendContent,
									sendPort, sendDate, user.getUserId());
							batchRecord++;
						} catch (Exception e) {
							log.error("手机号：" + recipient + "插入数据库失败，请检查数据库连接"
                                    + "或手机号码格式是否有误", e);
							err.add(recipient);
                            continue;
						}
						// 每10w提交一次数据
						if (batchRecord == 100000) {
							int[] num = pstmt.executeBatch();
							pstmt.clearBatch();
							updateRecordCount += num.length;
							batchRecord = 0;
						}
					}
					// Executes the rows left after the last full chunk; with fewer than 100000
					// rows this is the only execution.
					int[] num = pstmt.executeBatch();
					updateRecordCount += num.length;
					long time2 = System.currentTimeMillis();
					System.out.println("共更新了" + updateRecordCount + "条记录,"
							+ "共耗时" + (time2 - time) / 1000L + "秒");
				}
				// 更新用户剩余短信额度
				try {
					// 等于1时才计算用户额度
					if (!"admin".equals(user.getUserId())
							&& user.getSendlimit() == 1) {
						// Sits outside the sendMessage test, as in sendMessageXLSX, so a refused
						// upload is charged 0 and the unchanged balance is written back.
						DbHelper helper = DbHelper.getDbHelper(JDSMSServer
								.getInstance().getProperties(), "db1");
						user.setSurplusNumber(user.getSurplusNumber()
								- updateRecordCount);
						helper.modifyUserSurplusNumber(user);
						request.getSession(true).setAttribute("user", user);
					}
				} catch (Exception e) {
					log.error("更新用户余额失败", e);
				}
			} catch (IOException e) {
				error = "解析文件出错，请检查文件..";
				request.setAttribute("error", error);
				log.error("解析文件出错，请检查文件..", e);
				return;
			}

		} catch (Exception e) {
			log.error("send message failed", e);
			error = ResourceManager
					.getInstance()
					.getBykey(ResourceManager.getInstance().m_sDefault)
					.getString(
							"settings.sending_failed_to_add_messages_to_the_queue_ready_to_send");
			request.setAttribute("error", error);
			return;
		} finally {
			this.releaseResource(input, conn, pstmt);

			ConnectionPool.getInstance().returnConnection(conn);

		}

		if (sendMessage) {
			error = ResourceManager
					.getInstance()
					.getBykey(ResourceManager.getInstance().m_sDefault)
					.getString(
							"settings.sending_add_messages_successfully_to_the_queue_ready_to_send");
			request.setAttribute("error", error);
			request.setAttribute("errlist", err);
		} else {

			error = "你的余额不足，还剩余 " + user.getSurplusNumber() + "条 ,请及时充值！";
			request.setAttribute("error", error);
		}

	}

	/**
	 * 释放资源
	 * 
	 * @param input
	 * @param conn
	 * @param pstmt
	 */
	public void releaseResource(InputStream input, Connection conn,
			PreparedStatement pstmt) {

		// Closes only the stream and the statement. The connection stays open for the caller to
		// return to ConnectionPool. Any exception while closing is logged and not rethrown.
		try {
			if (input != null) {
				input.close();
				input = null;
			}
			if (pstmt != null) {
				pstmt.close();
				pstmt = null;
			}
		} catch (Exception e) {
			log.error("释放资源出现异常", e);
		}

	}

	/**
	 * 发送短信
	 * 
	 * @param file
	 *            File 批量发送的excel文档
	 * @param content
	 *            String 短信内容
	 */
	public void sendMessageXLS(File file, String content, String sendPort,
			Timestamp sendDate, HttpServletRequest request) {
		// Parses the first sheet of a .xls workbook exactly as sendMessageSXSXLS does: recipient
		// from the first defined cell, pattern check before the text is built, and charging only
		// when sending went ahead.
		String error = "";
		String matchStr = "\\+?\\d{1,25}";

		ArrayList<String> err = new ArrayList<String>(); // 插入失败的手机号码

		List<String> title = new ArrayList<String>(); // 标题
		HashMap<String, ArrayList<String>> map = new HashMap<String, ArrayList<String>>();
		String sendContent = ""; // 短信正文
		InputStream input = null;
		Connection conn = null;
		PreparedStatement pstmt = null;
		boolean hasValueFirst = false; // 第一列是否包含标题
		boolean isPrevious = false; // 是否上一代模板
		String signature = JDSMSServer
				.getInstance()
				.getProperties()
				.getString("settings.device_signature", ""); // 签名
		long batchRecord = 0;

		int updateRecordCount = 0;

		// 判断用户剩余条数
		User user = (User) request.getSession(true).getAttribute("user");
		boolean sendMessage = false;

		try {
			DbHelper database = DbHelper.getDbHelper(JDSMSServer.getInstance()
					.getProperties(), "db1");
			conn = ConnectionPool.getInstance().getConnection();
			String sql = "insert into %s "
					+ "(type,recipient,text,wap_url,wap_expiry_date,wap_signal,create_date,originator,encoding,status_report,flash_sms,dst_port,src_port,sent_date,ref_no,priority,status,errors,gateway_id,user_id) values"
					+ "(?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)";
			sql = String.format(sql, database.getProperty("tables.sms_out"));
			pstmt = conn.prepareStatement(sql);

			try {
				input = FileUtils.openInputStream(file);
				HSSFWorkbook workbook = new HSSFWorkbook(input);
				HSSFSheet sheet = workbook.getSheetAt(0);
				HSSFRow linerow = sheet.getRow(0);
				if (linerow != null) {
					HSSFCell varyCell = linerow.getCell(0);
					HSSFCell varyCell1 = linerow.getCell(1);
					HSSFCell varyCell2 = linerow.getCell(2);

					// row count = 2 计算第一和需要列内容是否有值 如果有值就是上一代模板
					if (varyCell != null && varyCell1 != null
							&& varyCell2 == null) {
						isPrevious = true;
					}

				}

				if (linerow != null) {
					HSSFCell lineCell = linerow.getCell(0);
					if (lineCell != null) {
						if (lineCell.getCellType() != Cell.CELL_TYPE_BLANK) {
							hasValueFirst = true;
						}
					}
				}

				Iterator<Row> rowIterator = sheet.rowIterator();
				int sendRowNum = sheet.getLastRowNum() + 1;// 行数

				if (!"admin".equals(user.getUserId())) {
					if (user.getSurplusNumber() >= sendRowNum) {
						sendMessage = true;
					}
				} else {
					sendMessage = true;
				}

				if (sendMessage) {
					long time = System.currentTimeMillis();
					if (!isPrevious) {
						if (rowIterator.hasNext()) {
							Row row = rowIterator.next();

							Iterator<Cell> cells = row.cellIterator();

							Cell cell = null;
							if (hasValueFirst) {
								cell = cells.next();
							}
							while (cells.hasNext()) {
								cell = cells.next();
								title.add(this.cellToString(cell));
							}
						}
					}
					while (rowIterator.hasNext()) {
						Row row = rowIterator.next();
						Iterator<Cell> cells = row.cellIterator();
						Cell cell;
						String recipient;
						// A row with no defined cells is skipped.
						if (cells.hasNext()) {
							cell = cells.next();
							recipient = this.cellToString(cell);
						} else {
							continue;
						}
						String previousSendContent = "";
						StringBuffer sContent = new StringBuffer();
						ArrayList<String> msg = new ArrayList<String>();
						while (cells.hasNext()) {
							msg.add(this.cellToString(cells.next()));

						}
						msg.clear();

						// 判断电话号码的正确性
						if (!recipient.matches(matchStr)) {
							continue;
						}

						// The two-column layout takes column 1 as the text; otherwise titles and
						// columns are paired as in the other sheet parsers.
						if (isPrevious) {
							cell = row.getCell(1);

							if (cell == null) {
								continue;
							}

							previousSendContent = this.cellToString(cell);

							sContent.append(previousSendContent);
						} else {
							for (int i = 1; i < row.getLastCellNum(); i++) {
								cell = row.getCell(i);

								if (cell == null) {
									msg.add("");
								} else {
									msg.add(this.cellToString(cell));
								}

							}
							Iterator<String> iterMsg = msg.iterator();
							Iterator<String> iterTitle = title.iterator();
							while (iterMsg.hasNext() && iterTitle.hasNext()) {
								String strMsg = "";

								strMsg = iterMsg.next().trim();
								if (!"".equals(strMsg)) {
									sContent.append(iterTitle.next());

									sContent.append(strMsg);
								} else {
									iterTitle.next();
								}
							}

						}

						// 判断excel 是否有内容 没有就去页面获取
						sendContent = sContent.toString();

						if (!StringUtils.isNotEmpty(sendContent)
								|| !StringUtils.isNotBlank(sendContent)) {
							if (!StringUtils.isNotEmpty(content)
									|| !StringUtils.isNotBlank(content)) {
								continue;
							}
							sendContent = content;
						}

						// 增加签名
						try {
							if (!signature.trim().isEmpty()) {
								sendContent += signature;
							}
							this.addBatchRecord(pstmt, recipient, sendContent,
									sendPort, sendDate, user.getUserId());
							batchRecord++;
						} catch (Exception e) {
							log.error("手机号：" + recipient + "插入数据库失败，请检查数据库连接"
                                    + "或手机号码格式是否有误", e);
							err.add(recipient);
                            continue;
						}
						// 每10w提交一次数据
						if (batchRecord == 100000) {
							int[] num = pstmt.executeBatch();
							pstmt.clearBatch();
							updateRecordCount += num.length;
							batchRecord = 0;
						}
					}
					// Executes the rows left after the last full chunk and adds them to the tally.
					int[] num = pstmt.executeBatch();
					updateRecordCount += num.length;
					long time2 = System.currentTimeMillis();
					System.out.println("共更新了" + updateRecordCount + "条记录,"
							+ "共耗时" + (time2 - time) / 1000L + "秒");

					// 更新用户剩余短信额度
					try {
						// 等于1时才计算用户额度
						if (!"admin".equals(user.getUserId())
								&& user.getSendlimit() == 1) {
							DbHelper helper = DbHelper.getDbHelper(JDSMSServer
									.getInstance().getProperties(), "db1");
							user.setSurplusNumber(user.getSurplusNumber()
									- updateRecordCount);
							helper.modifyUserSurplusNumber(user);
							request.getSession(true).setAttribute("user", user);
						}
					} catch (Exception e) {
						log.error("更新用户余额失败", e);
					}
				}
			} catch (IOException e) {
				error = "解析文件出错，请检查文件..";
				request.setAttribute("error", error);
				log.error("解析文件出错，请检查文件..", e);
				return;
			}
		} catch (Exception e) {
			log.error("send message failed", e);
			error = ResourceManager
					.getInstance()
					.getBykey(ResourceManager.getInstance().m_sDefault)
					.getString(
							"settings.sending_failed_to_add_messages_to_the_queue_ready_to_send");
			request.setAttribute("error", error);
			return;
		} finally {
			this.releaseResource(input, conn, pstmt);

			ConnectionPool.getInstance().returnConnection(conn);

		}

		if (sendMessage) {

			error = ResourceManager
					.getInstance()
					.getBykey(ResourceManager.getInstance().m_sDefault)
					.getString(
							"settings.sending_add_messages_successfully_to_the_queue_ready_to_send");
			request.setAttribute("error", error);
			request.setAttribute("errlist", err);
		} else {

			error = "你的余额不足，还剩余 " + user.getSurplusNumber() + "条 ,请及时充值！";
			request.setAttribute("error", error);
		}
	}

	/**
	 * 发送短信
	 * 
	 * @param file
	 *            File 批量发送的文本文档
	 * @param content
	 *            String 短信内容
	 */
	public void sendMessageText(File file, String content, String sendPort,
			Timestamp sendDate, HttpServletRequest request) {
		// Text uploads hold one message per line: a recipient, optionally followed by # and the
		// text. Only the first # splits, so "123#a#b" queues "a#b" to 123, and a bare "123" uses
		// the page content.
		String error = "";
		// As on the typed path, recipients may contain letters after an optional +.
		String matchStr = "\\+?[a-zA-Z0-9]+";

		ArrayList<String> err = new ArrayList<String>(); // 插入失败的手机号码

		String recipient = ""; // 手机号码
		String sendContent = ""; // 短信正文
		long batchRecord = 0;
		long record = 0;
		int updateRecordCount = 0;
		User user = (User) request.getSession(true).getAttribute("user");
		// 判断用户剩余条数
		boolean sendMessage = false;
		Scanner in = null;
		LineIterator iterator = null;
		Connection conn = null;
		PreparedStatement pstmt = null;
		String signature = JDSMSServer
				.getInstance()
				.getProperties()
				.getString("settings.device_signature", ""); // 签名
		try {
			DbHelper database = DbHelper.getDbHelper(JDSMSServer.getInstance()
					.getProperties(), "db1");
			conn = ConnectionPool.getInstance().getConnection();
			String sql = "insert into %s "
					+ "(type,recipient,text,wap_url,wap_expiry_date,wap_signal,create_date,originator,encoding,status_report,flash_sms,dst_port,src_port,sent_date,ref_no,priority,status,errors,gateway_id,user_id) values"
					+ "(?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)";
			sql = String.format(sql, database.getProperty("tables.sms_out"));
			pstmt = conn.prepareStatement(sql);

			String splitStr = "#";
			long time = System.currentTimeMillis();
			try {
				// 计算记录数
				in = new Scanner(file);

				// The first pass counts lines for the quota check with a Scanner on the file in
				// the platform default charset. Counting stops once no token remains, so trailing
				// blank lines are not counted, but blank or invalid lines in between are.
				int sendRowNum = 0;
				while (in.hasNext()) {
					in.nextLine();
					sendRowNum++;
				}
				// Closed before the second pass; the finally block closes it again, which has no
				// further effect on a closed Scanner.
				in.close();
				// 判断用户额度
				if (!"admin".equals(user.getUserId())) {
					// There is no send-limit-0 bypass on this path either.
					if (user.getSurplusNumber() >= sendRowNum) {
						sendMessage = true;
					}
				} else {
					sendMessage = true;
				}

				if (sendMessage) {
					// The second pass streams the file as UTF-8 one line at a time, so a large
					// list is never held in memory as a whole.
					iterator = FileUtils.lineIterator(file,
							StandardCharsets.UTF_8.name());

					while (iterator.hasNext()) {
						String lineText = iterator.nextLine();
						// Empty or whitespace-only lines are skipped without being reported.
						if (!StringUtils.isNotEmpty(lineText)
								|| !StringUtils.isNotBlank(lineText)) {
							continue;
						}
						// Every line longer than 3 characters is logged at info level.
						if (lineText.length() > 3) {
							log.info("line:" + lineText);
						}
						String[] texts = lineText.split(splitStr, 2);
						// The split limit of 2 makes the length 1 or 2. A line starting with #
						// gives an empty recipient, which the pattern then rejects.
						switch (ArrayUtils.getLength(texts)) {
						case 1:
							recipient = texts[0];
							sendContent = content;
							break;
						case 2:
							recipient = texts[0];
							sendContent = texts[1];
							break;
						}

						// 判断电话号码的正确性
						if (!recipient.matches(matchStr)) {
							continue;
						}
						// 判断短信内容的正确性
						if (!StringUtils.isNotEmpty(sendContent)
								|| !StringUtils.isNotBlank(sendContent)) {
							// Unlike the sheet parsers, blank text after # is skipped rather than
							// replaced by the page content: "123#" followed by spaces queues
							// nothing.
							continue;
						}

						// 增加签名
						try {
							// The signature is added once to each queued text, whether it came
							// from the line or from the page.
							if (!signature.trim().isEmpty()) {
								sendContent += signature;
							}
							this.addBatchRecord(pstmt, recipient, sendContent,
									sendPort, sendDate, user.getUserId());
							batchRecord++;
							record++;
						} catch (Exception e) {
							log.error("手机号：" + recipient + "插入数据库失败，请检查数据库连接"
                                    + "或手机号码格式是否有误", e);
							err.add(recipient);
                            continue;
						}
						// 每10w提交一次数据
						if (batchRecord == 100000) {
							// Every 100000 queued rows the batch is executed and cleared, and the
							// update counts are added to the tally.
							int[] num = pstmt.executeBatch();
							pstmt.clearBatch();
							updateRecordCount += num.length;
							batchRecord = 0;
						}
					}
					// Executes the rows left after the last full chunk; fewer than 100000 lines
					// means this is the only execution.
					int[] num = pstmt.executeBatch();
					updateRecordCount += num.length;
					long time2 = System.currentTimeMillis();
					System.out.println("共更新了" + updateRecordCount + "条记录,"
							+ "共耗时" + (time2 - time) / 1000L + "秒");

					// 更新用户剩余短信额度
					try {
						// 等于1时才计算用户额度
						if (!"admin".equals(user.getUserId())
								&& user.getSendlimit() == 1) {
							// Charged only for send limit 1, using the executed count, which can
							// be lower than the line count checked above.
							DbHelper helper = DbHelper.getDbHelper(JDSMSServer
									.getInstance().getProperties(), "db1");
							user.setSurplusNumber(user.getSurplusNumber()
									- updateRecordCount);
							helper.modifyUserSurplusNumber(user);
							request.getSession(true).setAttribute("user", user);
						}
					} catch (Exception e) {
						log.error("更新用户余额失败", e);
					}
				}

			} catch (IOException e) {
				error = "解析文件出错，请检查文件..";
				request.setAttribute("error", error);
				log.error("解析文件出错，请检查文件..", e);
				return;
			}

		} catch (Exception e) {
			log.error("send message failed", e);
			error = ResourceManager
					.getInstance()
					.getBykey(ResourceManager.getInstance().m_sDefault)
					.getString(
							"settings.sending_failed_to_add_messages_to_the_queue_ready_to_send");
			request.setAttribute("error", error);
			return;
		} finally {
			// Both readers are closed here because an early exception may leave either of them
			// open; exceptions from closing are ignored.
			try {
				if (in != null) {
					in.close();
				}
				LineIterator.closeQuietly(iterator);
			} catch (Exception e2) {

			}
			// The statement is closed and the connection goes back to the pool, on success and
			// failure alike.
			this.releaseResource(null, conn, pstmt);
			ConnectionPool.getInstance().returnConnection(conn);
		}

		if (sendMessage) {

			error = ResourceManager
					.getInstance()
					.getBykey(ResourceManager.getInstance().m_sDefault)
					.getString(
							"settings.sending_add_messages_successfully_to_the_queue_ready_to_send");
			request.setAttribute("error", error);
			request.setAttribute("errlist", err);
		} else {
			error = "你的余额不足，还剩余 " + user.getSurplusNumber() + "条 ,请及时充值！";
			request.setAttribute("error", error);
		}
	}

	/**
	 * 添加到批处理
	 * 
	 * @param pstmt
	 * @param recipient
	 * @param sendContent
	 * @param sendPort
	 * @param sendDate
	 * @param userId
	 * @throws SQLException
	 */
	private void addBatchRecord(PreparedStatement pstmt, String recipient,
			String sendContent, String sendPort, Timestamp sendDate,
			String userId) throws SQLException {
		// Binds all 20 placeholders in the column order of the shared insert and then queues the
		// row; nothing reaches the database until the caller runs executeBatch.
		pstmt.setString(1, "O");
		pstmt.setString(2, recipient);
		pstmt.setString(3, sendContent);
		pstmt.setString(4, null);
		pstmt.setTimestamp(5, null);
		pstmt.setString(6, null);
		// create_date is taken when each row is bound, so the rows of one large upload get
		// increasing timestamps.
		pstmt.setTimestamp(7, new Timestamp(System.currentTimeMillis()));
		pstmt.setString(8, "");
		pstmt.setString(9, "U");
		pstmt.setInt(10, 0);
		pstmt.setInt(11, 0);
		// dst_port and src_port are set to -1 for every row, and originator was set to an empty
		// string above.
		pstmt.setInt(12, -1);
		pstmt.setInt(13, -1);
		// sent_date receives the schedule time from service, which is null when none was given or
		// parsed.
		pstmt.setTimestamp(14, sendDate);
		pstmt.setString(15, null);
		pstmt.setInt(16, 0);
		pstmt.setString(17, "U");
		pstmt.setInt(18, 0);
		// gateway_id receives sendport as settled in service: the form value, or the default flag
		// from getSendPortFlag.
		pstmt.setString(19, sendPort);
		pstmt.setString(20, userId);
		pstmt.addBatch();
	}

	/**
	 * Turns any cell into text for recipients, titles and message parts, so every caller compares
	 * and concatenates strings only.
	 */
	private String cellToString(Cell cell) {
		Object result = null;
		switch (cell.getCellType()) {
		case Cell.CELL_TYPE_NUMERIC: // 数字
			// Numeric cells are truncated to a whole number: a number stored as 12345678901.0
			// becomes "12345678901", and 12.7 becomes "12".
			result = "" + (long) cell.getNumericCellValue();
			break;
		case Cell.CELL_TYPE_STRING: // 文本
			result = cell.getStringCellValue();
			break;
		case Cell.CELL_TYPE_FORMULA:
			// Formula cells yield the formula text rather than its computed value, so a formula
			// cell never matches the digits-only recipient pattern.
			result = cell.getCellFormula();
			break;
		case Cell.CELL_TYPE_BLANK: // 空白
			result = "";
			break;
		case Cell.CELL_TYPE_BOOLEAN: // 布尔型
			result = "" + cell.getBooleanCellValue();
			break;
		// Error, blank and unknown types all give an empty string, which fails the recipient
		// patterns and counts as blank text.
		case Cell.CELL_TYPE_ERROR:
			result = "";
			break;
		default:
			result = "";
			break;
		}

		return (String) result;
	}

	/**
	 * Initialize gateway
	 * 
	 * @param request
	 *            HttpServletRequest
	 * @param response
	 *            HttpServletResponse
	 */
	public void initGateways(HttpServletRequest request,
			HttpServletResponse response) {
		// Publishes only the ids of the gateways registered with Service, skipping null entries,
		// under the same "gateways" attribute that Init fills with its filtered list.
		ArrayList<String> gateways = new ArrayList<String>();

		Iterator<AGateway> iter = Service.getInstance().getGateways()
				.iterator();
		while (iter.hasNext()) {
			AGateway gateway = (AGateway) iter.next();
			if (gateway != null) {
				gateways.add(gateway.getGatewayId());
			}
		}
		iter = null;
		request.setAttribute("gateways", gateways);
	}

	/**
	 * Init necessary parameters
	 * 
	 * @param req
	 *            HttpServletRequest
	 * @param resp
	 *            HttpServletResponse
	 * @throws Exception
	 */
	public void Init(HttpServletRequest req, HttpServletResponse resp)
			throws Exception {
		// The switches are read again on every call, so configuration changes show on the next
		// render. device, phone and gateway default to yes; lora, nbiot and bd default to no.
		String device_using = JDSMSServer.getInstance().getProperties()
				.getString("settings.device_using", "yes");
		String phone_using = JDSMSServer.getInstance().getProperties()
				.getString("settings.phone_using", "yes");
		String gateway_using = JDSMSServer.getInstance().getProperties()
				.getString("settings.gateway_using", "yes");

		// 获取是否开启lora模块
		String lora_using = JDSMSServer.getInstance().getProperties()
				.getString("settings.lora_using", "no");
		// 获取是否开启nbiot模块
		String nbiot_using = JDSMSServer.getInstance().getProperties()
				.getString("settings.nbiot_using", "no");
		// 获取是否开启北斗模块
		String bd_using = JDSMSServer.getInstance().getProperties()
				.getString("settings.bd_using", "no");

		ArrayList<String> gateways = new ArrayList<String>();
		
		// The "md" entry comes first, and only while the gateway client reports a positive
		// remaining count and gateway_using is yes.
		if(GatewayClientSms.getSurplusNumber() > 0 && "yes".equals(gateway_using))
			gateways.add("md");

		// Device gateways registered with Service follow, listed by id.
		if ("yes".equals(device_using)) {
			Iterator<AGateway> iter = Service.getInstance()
					.getGateways().iterator();
			while (iter.hasNext()) {

				AGateway gateway = (AGateway) iter.next();

				if (gateway != null) {
					gateways.add(gateway.getGatewayId());
				}

			}
			iter = null;
		}

		ArrayList<String> phones = new ArrayList<String>();
		// Each list is copied from its source only when its switch is exactly "yes"; a disabled
		// module yields an empty list rather than a missing attribute.
		if ("yes".equals(phone_using)) {
			for (int i = 0; i < PhoneInfoCache.getInstance()
					.getUsingPhoneNos().size(); i++) {
				phones.add(PhoneInfoCache.getInstance().getUsingPhoneNos()
						.get(i));
			}
		}

		ArrayList<String> loraList = new ArrayList<String>();
		// 获取正在运行的lora列表
		if ("yes".equals(lora_using)) {
			for (int i = 0; i < LoRaDriver.getInstance().getUsingLoraList()
					.size(); i++) {
				loraList.add(LoRaDriver.getInstance().getUsingLoraList().get(i));
			}
		}

		ArrayList<String> nbiotList = new ArrayList<String>();

		// 获取正在运行的nbiot列表
		if ("yes".equals(nbiot_using)) {
			for (int i = 0; i < NbIoTDeviceInfoGetter.getInstance()
					.getUsingNbIoTList().size(); i++) {
				nbiotList.add(NbIoTDeviceInfoGetter.getInstance()
						.getUsingNbIoTList().get(i));
			}
		}

		ArrayList<String> bdList = new ArrayList<String>();

		// 获取正在运行的北斗列表
		if ("yes".equals(bd_using)) {
			for (int i = 0; i < BDDeviceInfoGetter.getInstance()
					.getUsingBDList().size(); i++) {
				bdList.add(BDDeviceInfoGetter.getInstance().getUsingBDList()
						.get(i));
			}
		}

		// All five lists are set on every call, even when empty.
		req.setAttribute("bdlist", bdList);
		req.setAttribute("nbiotlist", nbiotList);
		req.setAttribute("loralist", loraList);
		req.setAttribute("phones", phones);
		req.setAttribute("gateways", gateways);
	}

	@Override
	public void init() throws ServletException {
		// Both folders are created at startup, before any request arrives, since service writes
		// uploads into uploadPath and gives tempPath to the upload factory. mkdir creates only the
		// last directory level.
		uploadPath = new File(this.getServletContext().getRealPath("data"));
		if (!uploadPath.exists()) {
			uploadPath.mkdir();
		}
		tempPath = new File(this.getServletContext().getRealPath("temp"));
		if (!tempPath.exists()) {
			tempPath.mkdir();
		}
		super.init();
	}

	/**
	 * 获取短信发送端口标识，用来发送短信 *:设备#:服务器网关$:手机
	 * 
	 * @return
	 */
	private String getSendPortFlag() {
		// Starts as *, which is also the result when nothing in the chosen order is enabled.
		String flag = "*";

		// settings.using_sorted picks the priority order among device, gateway and phone; any
		// value outside 0 to 5 keeps *.
		int isorted = Integer.parseInt(JDSMSServer.getInstance()
				.getProperties().getString("settings.using_sorted", "0"));
		String device_using = JDSMSServer.getInstance().getProperties()
				.getString("settings.device_using", "yes");
		String phone_using = JDSMSServer.getInstance().getProperties()
				.getString("settings.phone_using", "yes");
		String gateway_using = JDSMSServer.getInstance().getProperties()
				.getString("settings.gateway_using", "yes");

		// 获取是否开启lora模块
		String lora_using = JDSMSServer.getInstance().getProperties()
				.getString("settings.lora_using", "no");
		// 获取是否开启nbiot模块
		String nbiot_using = JDSMSServer.getInstance().getProperties()
				.getString("settings.nbiot_using", "no");
		// 获取是否开启北斗模块
		String bd_using = JDSMSServer.getInstance().getProperties()
				.getString("settings.bd_using", "no");

		// Orders by value: 0 device, gateway, phone; 1 device, phone, gateway; 2 gateway, device,
		// phone; 3 gateway, phone, device; 4 phone, device, gateway; 5 phone, gateway, device. The
		// first enabled source wins: with 3, gateway off and phone on, the flag is $.
		switch (isorted) {
		case 0:
			if (device_using.equals("yes")) {
				flag = "*";
			} else {
				if (gateway_using.equals("yes")) {
					flag = "#";
				} else {
					if (phone_using.equals("yes")) {
						flag = "$";
					}
				}
			}
			break;
		case 1:
			if (device_using.equals("yes")) {
				flag = "*";
			} else {
				if (phone_using.equals("yes")) {
					flag = "$";
				} else {
					if (gateway_using.equals("yes")) {
						flag = "#";
					}
				}
			}
			break;
		case 2:
			if (gateway_using.equals("yes")) {
				flag = "#";
			} else {
				if (device_using.equals("yes")) {
					flag = "*";
				} else {
					if (phone_using.equals("yes")) {
						flag = "$";
					}
				}
			}
			break;
		case 3:
			if (gateway_using.equals("yes")) {
				flag = "#";
			} else {
				if (phone_using.equals("yes")) {
					flag = "$";
				} else {
					if (device_using.equals("yes")) {
						flag = "*";
					}
				}
			}
			break;
		case 4:
			if (phone_using.equals("yes")) {
				flag = "$";
			} else {
				if (device_using.equals("yes")) {
					flag = "*";
				} else {
					if (gateway_using.equals("yes")) {
						flag = "#";
					}
				}
			}
			break;
		case 5:
			if (phone_using.equals("yes")) {
				flag = "$";
			} else {
				if (gateway_using.equals("yes")) {
					flag = "#";
				} else {
					if (device_using.equals("yes")) {
						flag = "*";
					}
				}
			}
			break;
		default:
			break;
		}

		// Only when device, phone and gateway are all off do the other modules take over, in the
		// fixed order bd, nbiot, lora. If all six switches are off, the flag stays *.
		if (!device_using.equals("yes") && !phone_using.equals("yes")
				&& !gateway_using.equals("yes")) {
			if (bd_using.equals("yes")) {
				flag = "-";
			} else if (nbiot_using.equals("yes")) {
				flag = "~";
			} else if (lora_using.equals("yes")) {
				flag = "@";
			}
		}

		return flag;
	}
}

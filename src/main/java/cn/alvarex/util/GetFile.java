/*
 * Serves file downloads over HTTP: address-book exports, named files from the server temp
 * directory, and spreadsheets of SMS records. getfile writes the user's public or personal address
 * book to the server temp file as XML or CSV, or else resolves a plain file name inside the temp
 * path. In both cases it then hands the result to FileManager.GetFile. getSMSFile first converts a
 * message list into text rows and writes them to a timestamped .xlsx file through writeExcelSXS.
 * Only after that file is complete does exportFile stream it to the client and delete it.
 * writeExcel is a jxl-based variant of the same sheet-splitting writer.
 */
package cn.alvarex.util;

import cn.alvarex.jdsmsserver.JDSMSServer;
import cn.alvarex.jdsmsserver.web.Condition;
import cn.alvarex.jdsmsserver.web.InMessage;
import cn.alvarex.jdsmsserver.web.OutMessage;
import cn.alvarex.jdsmsserver.web.User;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import jxl.Workbook;
import jxl.write.Label;
import jxl.write.NumberFormats;
import jxl.write.WritableCellFormat;
import jxl.write.WritableSheet;
import jxl.write.WritableWorkbook;
import jxl.write.WriteException;
import jxl.write.biff.RowsExceededException;

import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.DataFormat;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.xssf.streaming.SXSSFWorkbook;

public class GetFile {
	public static void getfile(HttpServletRequest request,
			HttpServletResponse response) throws ServletException, IOException {
		String path = "";
		String allFileName = null;
		long startPos = 0L;
		boolean deleteFile = false;

		String queryString = request.getQueryString();
		String uri = request.getRequestURI();
		String filename = "";
		try {
			// A null query string throws here, but the empty catch swallows it, so filename stays
			// empty and the request continues.
			if ((uri != null) && (!queryString.equals(""))) {
				int index = queryString.indexOf("filename=/");
				if (index != -1) {
					filename = queryString.substring(index + 10);
					filename = Util.encodeURL(filename, "GBK");
				}
			}
		} catch (Exception err) {
		}
		String originalName = Util.getURLLastName(request.getRequestURI());
		String decodedName = URLDecoder.decode(originalName, "GBK");
		// Decoded exactly like decodedName, so for plain temp-file requests the download name
		// matches the requested name; the export branches overwrite it below.
		String isoName = URLDecoder.decode(originalName, "GBK");
		String contentTypeName = decodedName;
		String fileType = "gf";

		String folderType = request.getParameter("foldertype");
		if (folderType == null)
			folderType = "personal";
		String folderId = request.getParameter("folderid");
		if (folderId == null)
			folderId = "/";
		String showSubAll = request.getParameter("showsuball");
		if (showSubAll == null)
			showSubAll = "false";

		String format = request.getParameter("format");
		if (format == null) {
			format = "xml";
		}
		String tempFile = JDSMSServer.getInstance().getServerTempFile();
		// Assumes a logged-in session: the "user" attribute must already be set, because its
		// address book is read on the next line.
		User user = (User) request.getSession(true).getAttribute("user");
		UserAddrBook addrBook = user.getAddrBook();
		String charset;
		// Any format other than "xml" or "csv" skips both export branches, leaves allFileName null
		// and falls through to serving a named temp file.
		if (format.equals("xml")) {
			charset = request.getParameter("charset");
			if (charset == null)
				charset = "GBK";
			if (folderType.equals("public"))
				addrBook.m_PublicAddress.outputOutlook(tempFile, charset,
						folderId, showSubAll);
			else {
				addrBook.m_PersonalAddress.outputOutlook(tempFile, charset,
						folderId, showSubAll);
			}

			path = JDSMSServer.getInstance().getServerTempPath();
			allFileName = tempFile;
			isoName = "address.xml";
			contentTypeName = isoName;
		} else if (format.equals("csv")) {
			// Pipe-separated list that alternates field names with escaped label strings; it is
			// passed unchanged to outputOutlook, which receives the CSV arguments.
			String fieldMap = "name|\u59D3\u540D|email|\u7535\u5B50\u90AE\u4EF6\u5730\u5740|telephone|\u4E1A\u52A1\u7535\u8BDD|postalcode|\u516C\u53F8\u6240\u5728\u5730\u7684\u90AE\u653F\u7F16\u7801|address|\u529E\u516C\u5730\u70B9|employment|\u804C\u52A1|organization|\u516C\u53F8|department|\u90E8\u95E8";
			charset = request.getParameter("charset");
			if (charset == null)
				charset = "GBK";
			if (folderType.equals("public"))
				addrBook.m_PublicAddress.outputOutlook(tempFile, charset,
						fieldMap, folderId, showSubAll);
			else {
				addrBook.m_PersonalAddress.outputOutlook(tempFile, charset,
						fieldMap, folderId, showSubAll);
			}

			path = JDSMSServer.getInstance().getServerTempPath();
			allFileName = tempFile;
			isoName = "address.csv";
			contentTypeName = isoName;
		}
		startPos = 0L;
		if (allFileName == null) {
			path = JDSMSServer.getInstance().getServerTempPath();
			// Only a bare file name is accepted: "a/../b" yields getName "b", which differs, so
			// the request gets 404, as do "." and "..".
			if (!decodedName.equals(new File(decodedName).getName())
					|| decodedName.equals("..") || decodedName.equals(".")) {
				response.sendError(HttpServletResponse.SC_NOT_FOUND);
				return;
			}
			allFileName = path + SysConts.FILE_SEPARATOR + decodedName;
		}
		FileManager.GetFile(fileType, path, allFileName, isoName, request,
				response, contentTypeName, startPos);
	}

	/**
	 * The caller owns the file. Headers are set before the body is written, and the file is
	 * deleted only after both streams are closed and only when isDel is true.
	 */
	public static void exportFile(HttpServletResponse response,
			HttpServletRequest request, File file, boolean isDel)
			throws IOException {
		OutputStream outStream = null;
		InputStream inStream = null;
		// The name is URL-encoded as UTF-8, so a space becomes "+" in the attachment header.
		String filename = URLEncoder.encode(file.getName(), "UTF-8");
		response.setContentType("application/force-download");
		response.setHeader("Location", filename);
		response.setHeader("Content-Disposition", "attachment;filename="
				+ filename);
		outStream = response.getOutputStream();
		inStream = new FileInputStream(file.getPath());
		byte[] buffer = new byte[1024];
		int count = -1;
		while ((count = inStream.read(buffer)) != -1) {
			outStream.write(buffer, 0, count);
		}
		outStream.flush();
		inStream.close();
		outStream.close();
		if (isDel)
			file.delete();
	}

	/**
	 * Splits records over sheets of at most 10000 rows each, each under a header row. For example,
	 * 25000 records give Sheet1 (0–9999), Sheet2 (10000–19999) and Sheet3 (20000–24999). Every
	 * cell is written as text.
	 */
	public static void writeExcel(OutputStream os, String[] title, List lists)
			throws IOException, RowsExceededException, WriteException {
		WritableWorkbook workbook = Workbook.createWorkbook(os);
		int sheetNum = 1;
		int recNum = 0;
		int sheetSize = 10000;
		// A do-while guarantees at least one sheet. With an empty list, continue jumps to the
		// condition 0 < 0, ending with a header-only Sheet1.
		do {
			int rowNum = 0;
			String sheetName = "Sheet" + sheetNum;
			WritableSheet sheet = workbook.createSheet(sheetName, sheetNum);
			sheetNum++;
			WritableCellFormat format = new WritableCellFormat(NumberFormats.TEXT);
			for (int i = 0; i < title.length; i++) {
				sheet.setColumnView(i, 30);
				sheet.addCell(new Label(i, rowNum, title[i], format));
			}
			rowNum++;
			if (lists.isEmpty())
				continue;
			// recNum carries the position across sheets, so each new sheet resumes where the
			// previous one stopped.
			int i = recNum;
			// 写记录部分
			for (int sheetRecNum = 0; (i < lists.size())
					&& (sheetRecNum < sheetSize); sheetRecNum++) {
				List row = (List) lists.get(i);
				for (int j = 0; j < row.size(); j++) {
					sheet.addCell(new Label(j, rowNum, row.get(j).toString(),
							format));
				}
				i++;
				recNum++;
				rowNum++;
			}
		} while (recNum < lists.size());
		workbook.write();
		workbook.close();
		// Unlike writeExcelSXS, this method closes the caller's stream itself.
		os.close();
	}

	/**
	 * Streaming xlsx version of writeExcel. Each sheet holds up to 1,000,000 records plus the
	 * header, which stays under the format's 1,048,576-row limit; 1,500,000 records produce two
	 * sheets. The caller must close os.
	 */
	public static void writeExcelSXS(OutputStream os, String[] title,
			List lists) throws IOException, RowsExceededException, WriteException {
		SXSSFWorkbook workbook = new SXSSFWorkbook();

		CellStyle txtStyle = workbook.createCellStyle();
		DataFormat txtFormat = workbook.createDataFormat();
		// "@" is the text number format, so IDs and phone numbers are kept as typed rather than
		// turned into numbers.
		txtStyle.setDataFormat(txtFormat.getFormat("@")); // 设置为文本格式

		int sheetNum = 1;
		int recNum = 0;
		int sheetSize = 1000000;
		do {
			int rowNum = 0;
			String sheetName = "Sheet" + sheetNum;
			Sheet sheet = workbook.createSheet(sheetName);
			sheetNum++;

			// 表头开始
			Row headLine = sheet.createRow(rowNum);
			for (int i = 0; i < title.length; i++) {
				Cell cell = headLine.createCell(i);
				cell.setCellStyle(txtStyle);
				cell.setCellValue(title[i]);
			}
			// 表头完成
			rowNum++;

			if (lists.isEmpty())
				continue;
			int i = recNum;
			// 写记录部分
			for (int sheetRecNum = 0; (i < lists.size())
					&& (sheetRecNum < sheetSize); sheetRecNum++) {
				List row = (List) lists.get(i);
				Row rowLine = sheet.createRow(rowNum);
				for (int j = 0; j < row.size(); j++) {
					Cell cell = rowLine.createCell(j);
					cell.setCellStyle(txtStyle);
					// Every value goes through toString, so Long IDs and date objects are stored
					// as their string form.
					cell.setCellValue(row.get(j).toString());
				}
				i++;
				recNum++;
				rowNum++;
			}
		} while (recNum < lists.size());

		try {
			workbook.write(os);
		} finally {
			// dispose runs even when write fails, clearing the temporary files that SXSSFWorkbook
			// buffers rows in.
			workbook.dispose();
		}
	}

	public static void getSMSFile(HttpServletRequest req,
			HttpServletResponse resp, List msgList, Condition condition)
			throws IOException {
		Date date = new Date();
		SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmssSSS");
		// Millisecond timestamp, e.g. 20240101123000123, which also serves as the download file
		// name.
		String filename = sdf.format(date);

		// 首选创建本地文件
		String tempPath = JDSMSServer.getInstance().getServerTempPath();
		File file = new File(tempPath + "\\" + filename + ".xlsx");
		file.createNewFile();

		JDSMSServer.getInstance().userConsolePrintByTime("xls",
				"开始生成记录文件：" + filename);
		// Failures while building the workbook are printed, the file created above is deleted and
		// an IOException is thrown instead of streaming it.
		try {
			// Condition type 3 selects received messages (InMessage); every other type is treated
			// as sent messages (OutMessage).
			if (condition.getType() == 3)
				getInSMSFile(req, resp, msgList, file);
			else {
				getOutSMSFile(req, resp, msgList, file);
			}

		} catch (Exception e) {
			e.printStackTrace();
			file.delete();
			throw new IOException(e.getMessage(), e);
		}
		JDSMSServer.getInstance().userConsolePrintByTime("xls",
				"开始WEB输出短信记录文件：" + filename);
		// Runs only after the workbook is fully written and closed; a failure above leaves here
		// through the rethrown IOException.
		exportFile(resp, req, file, true); // 导出并删除本地
		JDSMSServer.getInstance().userConsolePrintByTime("xls",
				"结束WEB输出短信记录文件：" + filename);
	}

	/**
	 * Builds one row per OutMessage in the eight-column order of title, then writes the rows to
	 * file as xlsx. msgList must hold only OutMessage objects, or the cast fails.
	 */
	public static void getOutSMSFile(HttpServletRequest req,
			HttpServletResponse resp, List msgList, File file)
			throws IOException, RowsExceededException, WriteException {
		String[] title = { "ID", "状态", "操作员代码", "发送时间", "内容", "发送目标", "端口", "类型" };
		List rows = new ArrayList();
		JDSMSServer.getInstance().userConsolePrintByTime("xls", "开始读取数据库记录列表");
		for (int i = 0; i < msgList.size(); i++) {
			List rowData = new ArrayList();
			String label = "";
			OutMessage msg = (OutMessage) msgList.get(i);
			rowData.add(Long.valueOf(msg.getId()));
			// Only 'F' and 'S' get a label; any other status leaves label as its initial empty
			// string.
			switch (msg.getStatus()) {
			case 'F':
				label = "失败";
				break;
			case 'S':
				label = "成功";
			}

			rowData.add(label);
			rowData.add(msg.getUserId());
			rowData.add(msg.getCreateTime());
			rowData.add(msg.getContent());
			// A blank name shows only the recipient; otherwise the format is name(recipient), e.g.
			// Li(13800000000).
			if (msg.getName().trim().equals(""))
				rowData.add(msg.getRecipient());
			else {
				rowData.add(msg.getName() + "(" + msg.getRecipient() + ")");
			}
			// The gateway id "*" gets a descriptive label; any other id is shown as stored.
			if ("*".equals(msg.getGateway_id().trim())) {
				label = "*(自动选择)";
			} else
				label = msg.getGateway_id();
			rowData.add(label);

			switch (msg.getType()) {
			case 'O':
				label = "普通";
				break;
			case 'W':
				label = "WAP";
			}

			rowData.add(label);
			rows.add(rowData);
		}
		JDSMSServer.getInstance().userConsolePrintByTime("xls",
				"完成读取数据库记录列表,数量：" + rows.size());
		JDSMSServer.getInstance().userConsolePrintByTime("xls", "开始本地文件写入");
		FileOutputStream fileOut = new FileOutputStream(file);
		writeExcelSXS(fileOut, title, rows);
		fileOut.close();
		JDSMSServer.getInstance().userConsolePrintByTime("xls", "完成本地文件写入");
	}

	/**
	 * Inbound counterpart of getOutSMSFile with six columns: ID, originator (as name(originator)
	 * when a name exists), content, message date, receive date and gateway. msgList must hold only
	 * InMessage objects.
	 */
	public static void getInSMSFile(HttpServletRequest req,
			HttpServletResponse resp, List msgList, File file)
			throws IOException, RowsExceededException, WriteException {
		String[] title = { "ID", "短信来源", "内容", "发送时间", "接收时间", "端口" };
		List rows = new ArrayList();
		for (int i = 0; i < msgList.size(); i++) {
			List rowData = new ArrayList();
			InMessage msg = (InMessage) msgList.get(i);
			rowData.add(Long.valueOf(msg.getId()));
			if (msg.getName().trim().equals(""))
				rowData.add(msg.getOriginator());
			else {
				rowData.add(msg.getName() + "(" + msg.getOriginator() + ")");
			}
			rowData.add(msg.getContent());
			rowData.add(msg.getMsgDate());
			rowData.add(msg.getRecvDate());
			rowData.add(msg.getGateway_id());
			rows.add(rowData);
		}
		FileOutputStream fileOut = new FileOutputStream(file);
		writeExcelSXS(fileOut, title, rows);
		fileOut.close();
	}
}

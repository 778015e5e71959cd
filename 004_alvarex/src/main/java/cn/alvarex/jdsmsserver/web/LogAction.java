/*
 * Serves the "logs" folder under the working directory to the web admin pages. init lists the log
 * files newest first, 20 per page, and forwards the page to systemlog.jsp. download streams one
 * file, and view pages through one file's lines, 1000 per page, into logview.jsp. delete removes
 * the named files and then rebuilds the list by calling init. Each action first rejects file names
 * containing "/", "\" or "..", so that only entries directly inside the logs folder are touched.
 */
package cn.alvarex.jdsmsserver.web;

import cn.alvarex.jdsmsserver.ResourceManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Comparator;
import java.util.Date;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.LineIterator;

/**
 * 系统日志Action：日志列表、下载、删除和查看
 */

public class LogAction extends JDWebAction {

	private static final long serialVersionUID = -5366592979297101850L;
	/**
	 * Name of the single log file that download sends; it starts as an empty string.
	 */
	private String download="";
	/**
	 * Page number for the file list in init, which starts at 1.
	 */
	private Integer pageIndex1=1;
	/**
	 * Page number and file name used by view.
	 */
	private Integer pageIndex;
	private String name;
	@SuppressWarnings("unchecked")
	protected void init(HttpServletRequest req, HttpServletResponse resp)
			throws ServletException, IOException {

		File file = FileUtils.getFile(new String[] {
				System.getProperty("user.dir"), "logs" });
		if (file.exists() && file.isDirectory()) {
			Page page=new Page();
			page.setPageSize(20);
			page.setPageIndex(pageIndex1);
			ArrayList<LogBean> logInfos = page.getData();
			File[] logs = file.listFiles(new LogFileFilter2());
			// Sorts by last-modified time, newest first; on equal times the shorter name comes
			// first.
			Arrays.sort(logs, new Comparator() {//按照时间顺序排列
				public int compareByTime(File o1, File o2) {
					long time1 = o1.lastModified();
					long time2 = o2.lastModified();
					if (time1 > time2) {
						return -1;
					}
					if (time1 < time2) {
						return 1;
					}
					if (o1.getName().length() > o2.getName().length()) {
						return 1;
					}
					if (o1.getName().length() < o2.getName().length()) {
						return -1;
					}
					return 0;
				}

				@Override
				public int compare(Object o, Object o1) {
					return compareByTime((File) o, (File) o1);
				}
			});
			// The date pattern comes from the default language resource, so the listing follows
			// the loaded language.
			SimpleDateFormat format = new SimpleDateFormat(ResourceManager
					.getInstance().getBykey(ResourceManager.getInstance().m_sDefault).getString(
							"settings.log_date"));

			// The counter i is 1-based, so logs[i-1] is read: on page 2 with size 20, i runs from
			// 21 to 40 (logs[20] to logs[39]) and stops early at logs.length.
			for (int i=(page.getPageIndex()-1)*page.getPageSize()+1;i<=(page.getPageSize()*page.getPageIndex()) && i <= logs.length; i++) {
				File tmp = logs[i-1];
				LogBean log = new LogBean();
				log.setName(tmp.getName());
				log.setLogname(tmp.getCanonicalPath());
				Date date = new Date(tmp.lastModified());
				Calendar c = Calendar.getInstance();
				c.setTime(date);
				String str = format.format(date);
				int weekday = c.get(Calendar.DAY_OF_WEEK);
				// Calendar.DAY_OF_WEEK runs from 1 (Sunday) to 7 (Saturday), and each case appends
				// the localized weekday name.
				switch (weekday) {
				case 1:
					str = str
							+ ResourceManager.getInstance().getBykey(ResourceManager.getInstance().m_sDefault).getString(
									"settings.log_sunday");
					break;
				case 2:
					str = str
							+ ResourceManager.getInstance().getBykey(ResourceManager.getInstance().m_sDefault).getString(
									"settings.log_monday");
					break;
				case 3:
					str = str
							+ ResourceManager.getInstance().getBykey(ResourceManager.getInstance().m_sDefault).getString(
									"settings.log_tuesday");
					break;
				case 4:
					str = str
							+ ResourceManager.getInstance().getBykey(ResourceManager.getInstance().m_sDefault).getString(
									"settings.log_wednesday");
					break;
				case 5:
					str = str
							+ ResourceManager.getInstance().getBykey(ResourceManager.getInstance().m_sDefault).getString(
									"settings.log_thursday");
					break;
				case 6:
					str = str
							+ ResourceManager.getInstance().getBykey(ResourceManager.getInstance().m_sDefault).getString(
									"settings.log_friday");
					break;
				case 7:
					str = str
							+ ResourceManager.getInstance().getBykey(ResourceManager.getInstance().m_sDefault).getString(
									"settings.log_saturday");
					break;
				}
				log.setCreatedate(str);
				FileInputStream f = new FileInputStream(tmp);
				// Size in whole KB rounded up, because the integer division drops the remainder:
				// 2500 bytes gives 2, and the remainder of 452 adds 1, giving 3.
				double fsize=f.available() / 1024;
				double rfsize=f.available() % 1024;
				if (rfsize!=0) {
					fsize=fsize+1;
				}
				log.setLogsize(fsize);
				f.close();
				logInfos.add(log);
			}
			
			page.setTotalNum(logs.length);//把总的日志数量放进去
			// Page count is the ceiling of count / size: 45 logs at 20 per page give 3 pages.
			if (logs.length%page.getPageSize()==0) {
				page.setPageNum(logs.length/page.getPageSize());
			}else {
				page.setPageNum((logs.length/page.getPageSize())+1);
			}
			req.setAttribute("page", page);
			findForward("systemlog.jsp", true, req, resp);
		}
	}

	protected void download(HttpServletRequest req, HttpServletResponse resp)
			throws ServletException, IOException {
		if (download.indexOf("/") >= 0) {
			return;
		}
		if (download.indexOf("\\") >= 0) {
			return;
		}
		if (download.indexOf("..") >= 0) {
			return;
		}
		File file = FileUtils.getFile(new String[] { System.getProperty("user.dir"),
				"logs", download });
		resp.setContentType("application/x-download");
		// The request's file name is used as the attachment name.
		resp.addHeader("Content-Disposition", "attachment;filename=" + download);// resp.addHeader方法，返回信息的头部，前面是一段描述
		FileInputStream in = null;
		OutputStream out = null;
		try {
			in = new FileInputStream(file);
			resp.setHeader("Content-Length", in.available() + "");
			out = resp.getOutputStream();
			// Copies in 4 KB chunks, flushing and pausing 2 ms after each one to slow the
			// transfer.
			byte[] buffer = new byte[1024 * 4];// 4KB
			int len = 0;
			while ((len = in.read(buffer)) > 0) {
				out.write(buffer, 0, len);
				out.flush();
				Thread.sleep(2);
			}
			out.flush();
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (in != null) {
				in.close();
			}
			if (out != null) {
				out.close();
			}
		}
	}

	protected void delete(HttpServletRequest req, HttpServletResponse resp)
			throws ServletException, IOException {

		// "file" holds a comma-separated list of names; empty, ".", or path-like entries are
		// skipped, not treated as errors.
		String f = req.getParameter("file");

		File file = FileUtils.getFile(new String[] { System.getProperty("user.dir"),
				"logs" });
		if (file.exists() && file.isDirectory()) {
			String[] tmp = f.split(",");
			for (int i = 0; i < tmp.length; i++) {
				// 只允许删除日志目录下的文件
				if (tmp[i].indexOf("/") >= 0 || tmp[i].indexOf("\\") >= 0
						|| tmp[i].indexOf("..") >= 0 || tmp[i].length() == 0 || tmp[i].equals(".")) {
					continue;
				}
				File log = new File(file,tmp[i]);
				FileUtils.forceDelete(log);
			}
			// Re-renders the list, so the page shows the folder after the deletions.
			init(req, resp);
		}
	}

	protected void view(HttpServletRequest req, HttpServletResponse resp)
			throws ServletException, IOException {
			// 只允许查看日志目录下的文件
			if (name != null && (name.indexOf("/") >= 0 || name.indexOf("\\") >= 0
					|| name.indexOf("..") >= 0)) {
				return;
			}
			Page page=new Page();
			page.setPageSize(1000);
			page.setPageIndex(pageIndex);
			ArrayList data=page.getData();
			long b=(page.getPageIndex()-1)*page.getPageSize()+1;//分页记录起始索引号
			long e=page.getPageIndex()*page.getPageSize();//分页记录结束索引号
			LineIterator it = FileUtils.lineIterator(FileUtils.getFile(new String[] {
					System.getProperty("user.dir"), "logs" ,name }));
			int i=1;
			while(it.hasNext()){
				if (i>=b && i<=e) {
					data.add(it.nextLine());
				}else{
					// Lines outside the range are still read to move the iterator on and keep the
					// count going.
					it.next();
				}
				i++;
			}
			it.close();
			page.setTotalNum(i);//把行数放进去
			if (i%page.getPageSize()==0) {
				page.setPageNum(i/page.getPageSize());
			}else {
				page.setPageNum((i/page.getPageSize())+1);
			}
			req.setAttribute("page", page);
			findForward("logview.jsp", true, req, resp);
	}
}

/*
 * Serves the files in the logs directory under user.dir for listing, download, deletion and paged
 * viewing. init lists files accepted by LogFileFilter, sorts them newest first, fills a
 * 20-per-page Page of LogBean entries and forwards to systemlog.jsp. delete removes the named
 * files and then reruns init to show the updated list. view shows one log at 1000 lines per page
 * through logview.jsp. download and view take the file name from fields, delete from the "file"
 * parameter, and all three return without a response when the name contains '/', '\\' or "..".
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

public class LogAction extends JDWebAction {

	private static final long serialVersionUID = -5366592979297101850L;
	
	/**
	 * File name that download streams; "" by default.
	 */
	private String download = "";
	/**
	 * 1-based list page used by init, starting at 1.
	 */
	private Integer pageIndex1 = 1;
	/**
	 * 1-based page of lines used by view; it has no default.
	 */
	private Integer  pageIndex;
	/**
	 * Log file that view reads.
	 */
	private String name;

	protected void init(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
		File file = FileUtils.getFile(new String[]{System.getProperty("user.dir"), "logs"});
		// When the logs directory is missing, nothing is forwarded.
		if (file.exists() && file.isDirectory()) {
			Page page = new Page();
			page.setPageSize(20);
			page.setPageIndex(pageIndex1);
			ArrayList<LogBean> logInfos = page.getData();
			File[] logs = file.listFiles(new LogFileFilter());
			// Newer lastModified sorts first. On a tie the shorter name sorts first, so app.log
			// precedes app.log.1.
			Arrays.sort(logs, new Comparator<Object>() {

				public int compareFiles(File o1, File o2) {
					long time1 = o1.lastModified();
					long time2 = o2.lastModified();
					if (time1 > time2) {
						return -1;
					} else if (time1 < time2) {
						return 1;
					} else {
						if (o1.getName().length() > o2.getName().length()) {
							return 1;
						} else if (o1.getName().length() < o2.getName().length()) {
							return -1;
						} else {
							return 0;
						}
					}
				}

				@Override
				public int compare(Object o, Object o1) {
					return compareFiles((File) o, (File) o1);
				}
			});

			SimpleDateFormat format = new SimpleDateFormat(ResourceManager.getInstance().getBykey(ResourceManager.getInstance().m_sDefault).getString("settings.log_date"));

			// The 1-based window covers positions (index-1)*size+1 to index*size, capped at the
			// file count. For example, page 2 reads logs[20] to logs[39].
			for (int i = (page.getPageIndex() - 1) * page.getPageSize() + 1; i <= page.getPageSize() * page.getPageIndex() && i <= logs.length; i++) {
				File tmp = logs[i - 1];
				LogBean log = new LogBean();
				log.setName(tmp.getName());
				log.setLogname(tmp.getCanonicalPath());
				Date date = new Date(tmp.lastModified());
				Calendar calendar = Calendar.getInstance();
				calendar.setTime(date);
				String str = format.format(date);

				// Calendar numbers Sunday as 1 through Saturday as 7; the localized weekday name
				// is appended after the formatted date.
				int dayOfWeek = calendar.get(Calendar.DAY_OF_WEEK);
				switch (dayOfWeek) {
				case 1:
					str += ResourceManager.getInstance().getBykey(ResourceManager.getInstance().m_sDefault).getString("settings.log_sunday");
					break;
				case 2:
					str += ResourceManager.getInstance().getBykey(ResourceManager.getInstance().m_sDefault).getString("settings.log_monday");
					break;
				case 3:
					str += ResourceManager.getInstance().getBykey(ResourceManager.getInstance().m_sDefault).getString("settings.log_tuesday");
					break;
				case 4:
					str += ResourceManager.getInstance().getBykey(ResourceManager.getInstance().m_sDefault).getString("settings.log_wednesday");
					break;
				case 5:
					str += ResourceManager.getInstance().getBykey(ResourceManager.getInstance().m_sDefault).getString("settings.log_thursday");
					break;
				case 6:
					str += ResourceManager.getInstance().getBykey(ResourceManager.getInstance().m_sDefault).getString("settings.log_friday");
					break;
				case 7:
					str += ResourceManager.getInstance().getBykey(ResourceManager.getInstance().m_sDefault).getString("settings.log_saturday");
					break;
				}

				log.setCreatedate(str);
				FileInputStream fileInputStream = new FileInputStream(tmp);
				
				// The size rounds up to whole kilobytes: 2500 bytes gives 2 by integer division,
				// plus 1 for the remainder, so 3. An empty file gives 0.
				double fsize = fileInputStream.available()/1024;
				double rfsize = fileInputStream.available()%1024;
				if(rfsize!=0) fsize+=1;
				log.setLogsize(fsize);
				fileInputStream.close();
				logInfos.add(log);
			}
			page.setTotalNum(logs.length);
			// The page count is the ceiling of the file count over 20: 45 files give 3 pages, 40
			// give 2.
			if (logs.length % page.getPageSize() == 0) {
				page.setPageNum(logs.length / page.getPageSize());
			} else {
				page.setPageNum(logs.length / page.getPageSize() + 1);
			}
			req.setAttribute("page", page);
			findForward("systemlog.jsp",true,req,resp);
		}
		
	}
	
	protected void download(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
		// These checks keep the resolved path inside the logs directory.
		if(download.indexOf("/")>=0) return;
		if(download.indexOf("\\")>=0) return;
		if(download.indexOf("..")>=0) return;
		
		File file = FileUtils.getFile(new String[]{System.getProperty("user.dir"), "logs", download});
		resp.setContentType("application/x-download");
		resp.addHeader("Content-Disposition", "attachment;filename="+download);
		FileInputStream in=null;
		OutputStream out=null;
		try {
			in = new FileInputStream(file);
			// The length comes from available() on the freshly opened stream.
			resp.setHeader("Content-Length",in.available() + "");
			out = resp.getOutputStream();
			byte[] buffer = new byte[4096];
			int len = 0;
			while ((len = in.read(buffer)) > 0) {
				out.write(buffer, 0, len);
				out.flush();
				// Each 4 KB chunk is flushed and followed by a 2 ms pause. Any exception, an
				// interrupt included, is printed, and both streams are still closed in the
				// finally.
				Thread.sleep(2L);
			}
			out.flush();
		} catch (Exception ex) {
			ex.printStackTrace();
		} finally {
			if (in != null) {
				in.close();
			}
			if (out != null) {
				out.close();
			}
		}
	}
	
	protected void delete(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
		// The value may hold several comma-separated names. The separator checks apply to the
		// whole string before it is split.
		String f = req.getParameter("file");
		if(f.indexOf("/")>=0) return;
		if(f.indexOf("\\")>=0) return;
		if(f.indexOf("..")>=0) return;
		
		File file = FileUtils.getFile(new String[]{System.getProperty("user.dir"), "logs"});
		if (file.exists() && file.isDirectory()) {
			String[] tmp = f.split(",");
			for (int i = 0; i < tmp.length; i++) {
				// Skipping empty and "." entries keeps the logs directory itself from being
				// resolved as a target.
				if (tmp[i].length() == 0 || tmp[i].equals(".")) continue;
				File log = new File(file, tmp[i]);
				// forceDelete throws when a file is missing, which stops the remaining deletions
				// and the refresh.
				FileUtils.forceDelete(log);
			}
			// Redisplays the list at the current pageIndex1.
			init(req, resp);
		}
	}
	
	protected void view(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
		if(name.indexOf("/")>=0) return;
		if(name.indexOf("\\")>=0) return;
		if(name.indexOf("..")>=0) return;
		
		Page page = new Page();
		page.setPageSize(1000);
		page.setPageIndex(pageIndex);
		ArrayList<String> data = page.getData();
		long begin = (page.getPageIndex() - 1) * page.getPageSize() + 1;
		long end = page.getPageIndex() * page.getPageSize();
		LineIterator it = FileUtils.lineIterator(FileUtils.getFile(new String[]{System.getProperty("user.dir"),"logs", name}));
		int i = 1;
		while (it.hasNext()) {
			if (i >= begin && i <= end) {
				data.add(it.nextLine());
			} else {
				// Lines outside the window are read past so the count i keeps advancing through
				// the whole file.
				it.next();
			}
			i++;
		}
		it.close();
		page.setTotalNum(i);
		if (i % page.getPageSize() == 0) {
			page.setPageNum(i / page.getPageSize());
		} else {
			page.setPageNum(i / page.getPageSize() + 1);
		}
		req.setAttribute("page", page);
		findForward("logview.jsp", true, req, resp);
	}

}

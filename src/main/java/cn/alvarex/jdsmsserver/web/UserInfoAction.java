/*
 * Lists, downloads and deletes files kept in the "infos" folder under the working directory. init
 * builds one page of LogBean rows from the files accepted by LogFileFilter, sets the total and
 * page count, stores the Page as the "page" request attribute and forwards to userInfo.jsp.
 * download sends the file named by the download field as an attachment. delete removes each
 * comma-separated name given in the "file" parameter, then calls init so the page shows the new
 * list.
 */
package cn.alvarex.jdsmsserver.web;

import cn.alvarex.jdsmsserver.ResourceManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.io.FileUtils;

public class UserInfoAction extends JDWebAction {

	private static final long serialVersionUID = -5366592979297101850L;

	// 需要下载的文件名
	private String download = "";

	/**
	 * Page number used by init, starting at 1; page 1 shows files 1 to 20.
	 */
	private Integer pageIndex1 = 1;

	private Integer pageIndex;

	private String name;

	protected void init(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException
	{
		File file = FileUtils.getFile(new String[] { System.getProperty("user.dir"), "infos" });
		// 基本验证
		if(!file.exists()||!file.isDirectory()) return;
		// 模拟分页查询
		Page page = new Page();
		page.setPageSize(20);
		page.setPageIndex(pageIndex1);
		ArrayList<LogBean> logInfos = page.getData();
		// Rows follow the order of this array, which listFiles does not sort.
		File[] logs = file.listFiles(new LogFileFilter());
		// 格式化时间参数
		SimpleDateFormat format = new SimpleDateFormat(ResourceManager.getInstance().getBykey(ResourceManager.getInstance().m_sDefault).getString("settings.user_date"));
		// i is 1-based, so the row for i is logs[i - 1]; with 45 files, page 3 runs i from 41 to
		// 45 and stops at logs.length.
		for (int i = (page.getPageIndex() - 1) * page.getPageSize() + 1; i <= page.getPageSize() * page.getPageIndex() && i <= logs.length; i++) {
			// 获取当前文件
			File tmp = logs[i - 1];
			LogBean log = new LogBean();
			log.setName(tmp.getName());
			log.setLogname(tmp.getCanonicalPath());
			Date date = new Date(tmp.lastModified());
			Calendar c = Calendar.getInstance();
			c.setTime(date);
			String str = format.format(date);
			// Calendar numbers weekdays from 1 for Sunday to 7 for Saturday, and the localized
			// weekday name is appended to the formatted date.
			int j = c.get(Calendar.DAY_OF_WEEK);
			switch (j) {
			case 1:
				str += ResourceManager.getInstance().getBykey(ResourceManager.getInstance().m_sDefault).getString("settings.user_sunday");
				break;
			case 2:
				str += ResourceManager.getInstance().getBykey(ResourceManager.getInstance().m_sDefault).getString("settings.user_monday");
				break;
			case 3:
				str += ResourceManager.getInstance().getBykey(ResourceManager.getInstance().m_sDefault).getString("settings.user_tuesday");
				break;
			case 4:
				str += ResourceManager.getInstance().getBykey(ResourceManager.getInstance().m_sDefault).getString("settings.user_wednesday");
				break;
			case 5:
				str += ResourceManager.getInstance().getBykey(ResourceManager.getInstance().m_sDefault).getString("settings.user_thursday");
				break;
			case 6:
				str += ResourceManager.getInstance().getBykey(ResourceManager.getInstance().m_sDefault).getString("settings.user_friday");
				break;
			case 7:
				str += ResourceManager.getInstance().getBykey(ResourceManager.getInstance().m_sDefault).getString("settings.user_saturday");
				break;
			default:
				break;
			}
			log.setCreatedate(str);
			FileInputStream f = new FileInputStream(tmp);
			// Integer division rounds down, so a file under 1024 bytes shows a size of 0.
			log.setLogsize(f.available() / 1024);
			f.close();
			logInfos.add(log);
		}
		page.setTotalNum(logs.length);
		// Page count is the ceiling of files over page size: 45 files give 2 + 1 = 3 pages, 40
		// files give 2, and an empty folder gives 0.
		if (logs.length % page.getPageSize() == 0) {
			page.setPageNum(logs.length / page.getPageSize());
		} else {
			page.setPageNum((logs.length / page.getPageSize()) + 1);
		}
		req.setAttribute("page", page);
		findForward("userInfo.jsp", true, req, resp);
	}

	protected void download(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException
	{
		// 只取文件名，防止访问infos目录以外的文件
		File file = FileUtils.getFile(new String[] { System.getProperty("user.dir"), "infos", new File(download).getName() });
		resp.setContentType("application/x-download");
		// Only the base name of download is used to build the path, so the file is always looked
		// up directly inside infos, and the header name has its control characters removed.
		resp.addHeader("Content-Disposition", "attachment;filename=" + headerFileName(file.getName()));
		FileInputStream in = null;
		OutputStream out = null;
		try {
			in = new FileInputStream(file);
			// 设置响应长度
			resp.setHeader("Content-Length", in.available() + "");
			out = resp.getOutputStream();
			// Copies in 4096-byte chunks and sleeps 2 ms after each flush, so a 1 MB file (256
			// chunks) takes at least about half a second.
			byte[] b = new byte[4096];
			int len = 0;
			while ((len = in.read(b)) > 0) {
				out.write(b, 0, len);
				out.flush();
				Thread.sleep(2);
			}
			out.flush();
		} catch (Exception e) {
			// Any failure, including a missing file, is only printed, so the client receives the
			// headers and whatever bytes were already written.
			e.printStackTrace();
		} finally {
            if(in!=null) in.close();
            if(out!=null) out.close();
		}
	}

	/**
	 * Keeps every character from 0x20 upward except 0x7f and drops the rest, so "a\r\nb.log"
	 * becomes "ab.log" and cannot split the header.
	 */
	private static String headerFileName(String name)
	{
		StringBuilder sb = new StringBuilder(name.length());
		for (int i = 0; i < name.length(); i++) {
			char c = name.charAt(i);
			if (c >= 0x20 && c != 0x7f) {
				sb.append(c);
			}
		}
		return sb.toString();
	}

	protected void delete(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException
	{
		// 获取要删除的文件名
		String f = req.getParameter("file");
		// 获取日志目录
		File file = FileUtils.getFile(new String[] { System.getProperty("user.dir"), "infos" });
		if(!file.exists()||!file.isDirectory()) return;
		// Expects the "file" parameter to be present; e.g. "a.log,b.log" yields two names.
		String[] tmp=f.split(",");
		for(int i=0;i<tmp.length;i++)
		{
			// 只取文件名，防止删除目录以外的文件
			String n=new File(tmp[i]).getName();
			// new File("..").getName() is "..", and ".", ".." or an empty name would not point to
			// a file inside infos, so these are skipped.
			if(n.length()==0||n.equals(".")||n.equals("..")) continue;
			File log=new File(file,n);
			// FileUtils.forceDelete throws if the file is missing, which stops the remaining names
			// and the refresh below.
			FileUtils.forceDelete(log);
		}
		init(req,resp);
	}
}

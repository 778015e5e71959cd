/*
 * Serves file downloads and spreadsheet exports over HTTP. getfile picks the file to send: by
 * default it writes the session user's public or personal address book as XML or CSV into the
 * server temp file, and only for another format value does it map the last URI segment to a name
 * in the server temp directory; either way FileManager.GetFile sends it. getSMSFile turns outgoing
 * or incoming messages into rows, writeExcel writes them as an .xls workbook into a timestamped
 * temp file, and exportFile streams that file as an attachment and then deletes it.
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

/**
 * 根据下载路径来获得下载文件
 */
public class GetFile {
    public GetFile() {
    }

    /**
     * Because format defaults to "xml", a request without a format parameter always exports the
     * address book; the plain-file branch runs only for another format, e.g.
     * /dl/report.txt?format=raw sends tempPath + separator + "report.txt".
     */
    static public void getfile(HttpServletRequest request,
                               HttpServletResponse response) throws ServletException,
            IOException {
        String path = "";
        String AllFileName = null;
        long lStartPos = 0;
        boolean bDeleteFile = false;
        String qs = request.getQueryString();
        String sURI = request.getRequestURI();
        String filename = "";
        // Any exception here is swallowed, so a request without a query string still proceeds with
        // an empty filename.
        try { //如果qs=filename=/~yy
            if (sURI != null && !qs.equals("")) {
                int lIndex = qs.indexOf("filename=/");
                if (lIndex != -1) {
                    // 10 is the length of "filename=/", so "filename=/a.txt" yields "a.txt" before
                    // GBK URL encoding.
                    filename = qs.substring(lIndex + 10);
                    filename = Util.encodeURL(filename, "GBK");
                }
            }
        } catch (Exception ex1) {
        }
        // The last URI segment, decoded as GBK, is the name looked up in the temp directory in the
        // plain-file branch.
        String orgFname = Util.getURLLastName(request.getRequestURI());
        // 解码
        String fname = URLDecoder.decode(orgFname, "GBK");
        String fisoname = URLDecoder.decode(orgFname, "GBK");
        String ContenttypeName = fname;
        String type = "";
        type = "gf";

        // 获取参数
        String foldertype = request.getParameter("foldertype");
        if (foldertype == null)
            foldertype = "personal";
        String folderid = request.getParameter("folderid");
        if (folderid == null)
            folderid = "/";
        String showsuball = request.getParameter("showsuball");
        if (showsuball == null)
            showsuball = "false";
        String format = request.getParameter("format");
        if (format == null)
            format = "xml";
        // Both export formats write into this one temp file path, which then becomes AllFileName.
        String strTempFile= JDSMSServer.getInstance().getServerTempFile();

        // Precondition: the session holds a User under "user", because its address book is read
        // before the format is checked.
        User user = (User) request.getSession(true).getAttribute("user");
        UserAddrBook uab = user.getAddrBook();
        // 是否为 xml 格式
        if (format.equals("xml")) {
            String charset = request.getParameter("charset");
            if (charset == null)
                charset = "GBK";
            // Any foldertype other than "public", including the default "personal", exports the
            // personal address book.
            if (foldertype.equals("public")) {
                // 保存地址本
                uab.m_PublicAddress.outputOutlook(strTempFile,charset,folderid,showsuball);

            } else {
                // 保存地址本
                uab.m_PersonalAddress.outputOutlook(strTempFile,charset,folderid,showsuball);

            }

            path = JDSMSServer.getInstance().getServerTempPath();
            AllFileName = strTempFile;
            fisoname ="address.xml";
            ContenttypeName = fisoname;

        } else if (format.equals("csv")) {
            // Alternating field key and column header separated by '|', passed to the CSV overload
            // of outputOutlook.
            String strMap = "name|姓名|email|电子邮件地址|telephone|业务电话|postalcode|公司所在地的邮政编码|address|办公地点|employment|职务|organization|公司|department|部门";
            String charset = request.getParameter("charset");
            if (charset == null)
                charset = "GBK";
            if (foldertype.equals("public")) {
                // 保存地址本
                uab.m_PublicAddress.outputOutlook(strTempFile,charset,
                        strMap,folderid,showsuball);

            } else {
                // 保存地址本
                uab.m_PersonalAddress.outputOutlook(strTempFile,charset,
                        strMap,folderid,showsuball);

            }
            path = JDSMSServer.getInstance().getServerTempPath();
            AllFileName = strTempFile;
            fisoname = "address.csv";
            ContenttypeName = fisoname;
        }
        lStartPos = 0;
        // Reached only when format is neither xml nor csv.
        if (AllFileName == null) {
            path = JDSMSServer.getInstance().getServerTempPath();
            // Only a single non-empty path component is accepted, so the name can address only an
            // entry directly in the temp directory; anything else gets a 404.
            if (!isPlainFileName(fname)) {
                response.sendError(HttpServletResponse.SC_NOT_FOUND);
                return;
            }
            AllFileName = path + SysConts.FILE_SEPARATOR + fname;
        }
        // In both export branches the offered name and ContenttypeName are the fixed address.xml
        // or address.csv, not the URI name.
        FileManager.GetFile(type, path, AllFileName, fisoname,
                request, response, ContenttypeName,
                lStartPos);
    }

    /**
     * True only for a non-empty name that is not "." or "..", has no '/', '\\' or NUL, and that
     * File.getName returns unchanged; "a.xls" passes, "../a.xls" fails on '/'.
     */
    private static boolean isPlainFileName(String name) {
        return name != null && name.length() > 0
                && !name.equals(".") && !name.equals("..")
                && name.indexOf('/') < 0 && name.indexOf('\\') < 0
                && name.indexOf('\0') < 0
                && new File(name).getName().equals(name);
    }
    
    /**
     * 导出文件
     * @param response http响应对象
     * @param request http请求对象
     * @param file 需要导出的文件
     * @param isDel 导出后是否删除文件
     */
    public static void exportFile(HttpServletResponse response,HttpServletRequest request,File file,boolean isDel)throws IOException{
        OutputStream out = null;
        InputStream in = null;
        //转换文件名称为utf-8格式，保证跨平台跨语言
        String filename = URLEncoder.encode(file.getName(),"UTF-8");

        response.setContentType("application/force-download");
        response.setHeader("Location", filename);
        response.setHeader("Content-Disposition", "attachment;filename=" + filename);

        out = response.getOutputStream();
        in = new FileInputStream(file.getPath());
        byte[] buffer=new byte[1024];
        int i=-1;
        // Copies in 1024-byte chunks until read returns -1; both streams are closed before the
        // file is deleted.
        while((i=in.read(buffer))!=-1){
            out.write(buffer,0,i);
        }
        out.flush();
        in.close();
        out.close();
        //导出后删除服务器上的文件
        if(isDel)
            file.delete();
    }
    /** 将List列表以Excel文件方式输出
	 * @param os 输出流
	 * @param title 标题栏
	 * @param lists 数据集合，元素为List
	 */
	public static void writeExcel(OutputStream os,String[] title,List lists)throws IOException,RowsExceededException,WriteException{
		// Each sheet holds at most 10000 records plus a repeated title row; recNum counts records
		// across sheets and is where the next sheet resumes. With 25000 records, Sheet1 and Sheet2
		// get 10000 each and Sheet3 gets 5000. An empty list still yields one sheet with only
		// titles, since the do-while runs once. Every value is written as its toString in a text
		// cell, and the caller's stream is closed at the end.
		WritableWorkbook wwb = Workbook.createWorkbook(os);
		int sheetNum=1;
		int recNum=0;
		int sheetSize=10000;
		do{
			int rowNum=0;
			String sheetName="Sheet"+sheetNum;
			WritableSheet ws = wwb.createSheet(sheetName, sheetNum);
			sheetNum++;
			WritableCellFormat format = new WritableCellFormat(NumberFormats.TEXT);
			
			for(int i=0;i<title.length;i++){
				ws.setColumnView(i, 30);  
				ws.addCell(new Label(i,rowNum,title[i],format));
			}
			rowNum++;

			if (!lists.isEmpty()) {   
				int i=recNum;
				int sheetRecNum=0;
				// Each row fills as many columns as its own list has elements, independent of the
				// title count.
				while(i<lists.size()&&sheetRecNum<sheetSize){
				      List row=(List) lists.get(i); 
				      for(int j=0;j<row.size();j++){     
				    	  ws.addCell(new Label(j,rowNum,row.get(j).toString(), format));    
				      }   
				      i++;
				      recNum++;
				      rowNum++;
				      sheetRecNum++;
				} 		 
			}
			

		}while(recNum<lists.size());
		wwb.write();
		wwb.close();
		os.close();
	}
	
	/**
	 * 导出sms文件
	 * @param req http 请求对象
	 * @param resp http 响应对象
	 * @param msgList 要导出的短信列表
	 * @param condition 查询条件，类型为3时导出接收短信
	 * @throws IOException
	 */
	public static void getSMSFile(HttpServletRequest req,HttpServletResponse resp,List msgList, Condition condition) throws IOException{
		//获取文件名称
		Date date=new Date();
		// A 17-digit timestamp to the millisecond gives each export its own .xls name.
		SimpleDateFormat sdf=new SimpleDateFormat("yyyyMMddHHmmssSSS");
		String filename=sdf.format(date);
		//获取临时文件保存路径
		String strTempFile = JDSMSServer.getInstance().getServerTempPath();
		
		File f=new File(strTempFile+"\\"+filename+".xls");
		f.createNewFile();
		try {
			// Type 3 selects incoming messages; every other type is exported as outgoing.
			if(condition.getType()==3){
				getInSMSFile(req,resp,msgList,f);
			}
			else
				getOutSMSFile(req,resp,msgList,f);
		} catch (Exception e) {
			// On any failure the partly written file is removed and the error rethrown as an
			// IOException keeping the original cause.
			e.printStackTrace();
			f.delete();
			throw new IOException(e.getMessage(), e);
		}
		
		//将文件导出
		exportFile(resp,req,f,true);
		
	}
	
	/**
	 * 导出OutSms
	 * @param req http请求对象
	 * @param resp http响应对象
	 * @param msgList 需要导出的短信列表
	 * @param f 导出文件路径
	 */
	public static void getOutSMSFile(HttpServletRequest req,HttpServletResponse resp,List msgList,File f)throws IOException,RowsExceededException,WriteException{
		// Column order must match the order values are added to tempList below.
		String[] title={"ID","状态","操作员代码","发送时间","内容","发送目标","端口","类型"};
		List lists=new ArrayList();
		
		for(int i=0;i<msgList.size();i++){
			List tempList=new ArrayList();
			String mediaStr="";
			OutMessage msg=(OutMessage)msgList.get(i);
			tempList.add(msg.getId());
			// 'F' and 'S' map to failure and success; 'W' and any other status leave the column
			// empty.
			switch(msg.getStatus()){
			case 'F':mediaStr="失败";break;
			case 'W':break;
			case 'S':mediaStr="成功";break;
			}
			tempList.add(mediaStr);
			tempList.add(msg.getUserId());
			tempList.add(msg.getCreateTime());
			tempList.add(msg.getContent());
			// A blank name shows only the recipient; otherwise the cell reads name(recipient).
			if(msg.getName().trim().equals(""))
				tempList.add(msg.getRecipient());
			else
				tempList.add(msg.getName()+"("+msg.getRecipient()+")");
			// "*" is shown with an automatic-selection note; any other gateway id is shown as is.
			if("*".equals(msg.getGateway_id().trim()))
				mediaStr="*(自动选择)";
			else
				mediaStr=msg.getGateway_id();
			tempList.add(mediaStr);
			// For a type other than 'O' or 'W', mediaStr still holds the port text, which then
			// fills the type column too.
			switch(msg.getType()){
			case 'O':mediaStr="普通";break;
			case 'W':mediaStr="WAP";break;
			}
			tempList.add(mediaStr);
			lists.add(tempList);
		}
		
		writeExcel(new FileOutputStream(f), title, lists);
	}
	
	/**
	 * 导出inSms
	 * @param req http请求对象
	 * @param resp http响应对象
	 * @param msgList 需要导出的短信列表
	 * @param f 导出文件路径
	 */
	public static void getInSMSFile(HttpServletRequest req,HttpServletResponse resp,List msgList,File f)throws IOException,RowsExceededException,WriteException{
		// Order matches the values added per message: id, source, content, message date, receive
		// date, gateway.
		String[] title={"ID","短信来源","内容","发送时间","接收时间","端口"};
		List lists=new ArrayList();
		
		for(int i=0;i<msgList.size();i++){
			List tempList=new ArrayList();
			InMessage msg=(InMessage)msgList.get(i);
			tempList.add(msg.getId());
			if(msg.getName().trim().equals(""))
				tempList.add(msg.getOriginator());
			else
				tempList.add(msg.getName()+"("+msg.getOriginator()+")");

			tempList.add(msg.getContent());
			tempList.add(msg.getMsgDate());
			tempList.add(msg.getRecvDate());
			tempList.add(msg.getGateway_id());
			lists.add(tempList);
		}
		
		writeExcel(new FileOutputStream(f), title, lists);
	}
}

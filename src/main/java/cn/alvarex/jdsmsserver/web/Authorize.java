/*
 * Keeps device authorization entries as key/value pairs, loaded once from ./conf/authorize.conf
 * when the class is first used. setAuthorize changes only the in-memory copy; save writes all
 * entries back to the same file.
 */
package cn.alvarex.jdsmsserver.web;

import cn.alvarex.helper.Logger;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Properties;

public class Authorize {

	private static Properties props ;
	
	static {
		props = new Properties();
		FileInputStream f=null;
		final String file = "./conf/authorize.conf";
		try {
			 f= new FileInputStream(file);
			 props.load(f);
		} catch (FileNotFoundException e) {
			Logger.getInstance().logError("授权文件不存在！", e, null);
			File f1 = new File(file);
			try {
				f1.createNewFile();
			} catch (IOException e1) {
				Logger.getInstance().logError("创建授权文件失败！", e1, null);
			}
			Logger.getInstance().logInfo("创建授权文件成功！", null, null);
		} catch (IOException e) {
			Logger.getInstance().logError("加载设备授权信息失败！", e, null);
		}finally{
			if(f!=null)
				try {
					f.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
		}
	}
	
	public static void setAuthorize(String key,String value){
		props.setProperty(key, value);
	}
	
	public static String getAuthorize(String key){
		// A missing key returns an empty string, never null.
		return props.getProperty(key, ""); 
		
	}
	
	public static void save() throws Exception{
		FileOutputStream f=null;
		// Overwrites the whole file with the current properties. The path is relative to the
		// working directory.
		f= new FileOutputStream("./conf/authorize.conf");
		
		props.store(f, "");
		f.flush();
		f.close();
		
	}
	
}

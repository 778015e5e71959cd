/*
 * Holds shared constants and resolves install paths from the MAILROOT and PERL_HOME environment
 * variables.
 */
package cn.alvarex.util;

import java.util.Map;

//系统常数类
 public class SysConts {

	 static public String SPOOL_FILE_DATA_START = "<<MAIL-DATA>>";
	 static public final int OS_WIN32 =1;
	 static public final int OS_LINUX =2;

	 //新的收件原数据编码
	 static public String New_InCharSet ="UTF-8";
	 static public String New_FileCharSet= "UTF-8";

	 /**
	  * Read from the running JVM, so paths built with it follow the host platform.
	  */
	 public  static final String FILE_SEPARATOR=System.getProperty("file.separator");

	 // 获取MAILROOT环境变量所指路径
	 public static String mailRoot() {
		 Map<String ,String> map = System.getenv();
		 String mailroot=map.get("MAILROOT");
		 if(mailroot==null){
			 try {
				 throw new Exception("请配置MAILROOT环境变量");
			 } catch (Exception e) {
				 e.printStackTrace();
			 }
		 }

		 // One trailing separator is removed so callers can append FILE_SEPARATOR plus a name.
		 if (mailroot.endsWith(SysConts.FILE_SEPARATOR)) {
			 mailroot = mailroot.substring(0, mailroot.length()-1);
		 }
		 return mailroot;
	 }

	 //获取perlbin路径
	 public static String perlbin(){
		 Map<String ,String> map = System.getenv();
		 String perl=map.get("PERL_HOME");
		 if(perl==null){
			 try {
				 throw new Exception("请配置PERL_HOME环境变量");
			 } catch (Exception e) {
				 e.printStackTrace();
			 }
		 }
		 if (perl.endsWith(SysConts.FILE_SEPARATOR)) {
			 perl = perl.substring(0, perl.length()-1);
		 }
		 // With '/' as separator, PERL_HOME=/opt/perl/ gives /opt/perl/bin.
		 return perl+FILE_SEPARATOR+"bin";
	 }


	 public static void main(String args[]) throws Exception {
		 System.out.println(perlbin());
	 }


}

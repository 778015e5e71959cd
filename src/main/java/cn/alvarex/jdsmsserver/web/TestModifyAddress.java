/*
 * Prints the name of each subdirectory of the accounts folder under the current working directory,
 * one per line, and skips plain files.
 */
package cn.alvarex.jdsmsserver.web;

import cn.alvarex.util.SysConts;

import java.io.File;

public class TestModifyAddress {
	public static void main(String[] args){
		//获取账户目录的路径
		final String addressbookPath=System.getProperty("user.dir") + SysConts.FILE_SEPARATOR + "accounts";
		File file=new File(addressbookPath);
		//列出目录下的文件，输出其中的子目录名称
		File[] userFiles=file.listFiles();
		for (File uFiles : userFiles) {
			if(uFiles.isDirectory()){
				System.out.println(uFiles.getName());
			}
		}
	}
}

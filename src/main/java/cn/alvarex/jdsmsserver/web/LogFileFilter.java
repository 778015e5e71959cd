/*
 * Accepts only regular files, so listFiles with this filter leaves out directories.
 */
package cn.alvarex.jdsmsserver.web;

import java.io.File;
import java.io.FileFilter;

/**
 * 列出目录中的普通文件
 */
public class LogFileFilter implements FileFilter {

	public boolean accept(File file) {
		return file.isFile();
	}
}

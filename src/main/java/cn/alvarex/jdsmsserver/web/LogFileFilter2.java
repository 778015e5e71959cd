/*
 * Accepts regular files whose name contains ".log" anywhere, so "a.log.1" passes, and so does a
 * name such as "x.logs".
 */
package cn.alvarex.jdsmsserver.web;

import java.io.File;
import java.io.FileFilter;

/**
 * 列出日志目录中的日志文件（名称含 .log，包括滚动产生的 .log.1 等）
 */
public class LogFileFilter2 implements FileFilter {

	public boolean accept(File file) {
		return file.isFile() && file.getName().indexOf(".log") >= 0;
	}
}

/*
 * Parses a multipart request once, in the constructor, with Commons FileUpload: form fields go
 * into one table, and each part with a file name is written to saveDir under a generated name and
 * recorded by field name. The getters only read these tables. Any parse or write failure surfaces
 * as an IOException.
 */
package cn.alvarex.util;

import java.io.File;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.List;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.fileupload.FileItem;
import org.apache.commons.fileupload.FileUploadException;
import org.apache.commons.fileupload.disk.DiskFileItemFactory;
import org.apache.commons.fileupload.servlet.ServletFileUpload;

/**
 * A multipart/form-data request: its form fields, and its uploaded files saved in a folder.
 */
public class MultipartRequest {
	/**
	 * Shared by all instances and raised under the class lock, so two uploads in the same
	 * millisecond still get different names.
	 */
	private static int seq = 0;

	private final Hashtable<String, String> parameters = new Hashtable<String, String>();
	private final Hashtable<String, UploadFileInfo> files = new Hashtable<String, UploadFileInfo>();

	/**
	 * @param saveDir folder the uploaded files are saved in
	 * @param maxSize largest request in bytes; -1 for no limit
	 */
	public MultipartRequest(HttpServletRequest request, String saveDir, int maxSize) throws IOException {
		String charset = request.getCharacterEncoding() == null ? "UTF-8" : request.getCharacterEncoding();
		File dir = new File(saveDir);
		dir.mkdirs();
		ServletFileUpload upload = new ServletFileUpload(new DiskFileItemFactory());
		upload.setSizeMax(maxSize);
		upload.setHeaderEncoding(charset);
		try {
			List<FileItem> items = upload.parseRequest(request);
			for (FileItem item : items) {
				if (item.isFormField()) {
					// When a field repeats, only its first value is kept.
					if (!parameters.containsKey(item.getFieldName())) {
						parameters.put(item.getFieldName(), item.getString(charset));
					}
				} else if (item.getName() != null && item.getName().length() > 0) {
					// Backslashes become slashes so a client path like C:\dir\a.txt reduces to
					// a.txt.
					String orgName = new File(item.getName().replace('\\', '/')).getName();
					int dot = orgName.lastIndexOf('.');
					// The saved name is millis, underscore, sequence number and the original
					// extension, e.g. 1234_5.txt for a.txt.
					String snoName = System.currentTimeMillis() + "_" + nextSeq() + (dot >= 0 ? orgName.substring(dot) : "");
					item.write(new File(dir, snoName));
					// A repeated file field writes every file to disk, but the table keeps only
					// the last one.
					files.put(item.getFieldName(), new UploadFileInfo(dir.getPath(), orgName, item.getContentType(), item.getName(), snoName));
				}
			}
		} catch (FileUploadException e) {
			throw new IOException(e.getMessage(), e);
		} catch (IOException e) {
			throw e;
		} catch (Exception e) {
			throw new IOException(e.getMessage(), e);
		}
	}

	private static synchronized int nextSeq() {
		return ++seq;
	}

	/** The first value of a form field, or null. */
	public String getParameter(String name) {
		return parameters.get(name);
	}

	/** The names of the file fields that carried a file. */
	public Enumeration<String> getFileNames() {
		return files.keys();
	}

	/** The saved file of a file field, or null. */
	public File getFile(String name) {
		UploadFileInfo info = files.get(name);
		return info == null ? null : info.getFile();
	}
}

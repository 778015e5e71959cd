/*
 * Serves a file from disk to an HTTP response. GetFile first checks that the canonical path of the
 * requested file lies inside a base directory and answers 404 if it does not. It then sets a
 * content type derived from the extension of a separate name argument, optionally adds an
 * attachment header, and streams the file bytes from a starting offset. Content-type resolution
 * falls back on a shared static table of defaults for its list of text extensions, so init must
 * run before any call whose extension reaches that list. All state is static and shared by every
 * caller.
 */
package cn.alvarex.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Hashtable;

import javax.servlet.ServletOutputStream;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class FileManager  
{
	/**
	 * Settings table filled by init and null until then; isTextFile reads its "edit" entry through
	 * getParameter.
	 */
	private static Hashtable defaults;
	/**
	 * Stays empty until init copies SysConts.FILE_SEPARATOR into it.
	 */
	private static String separator = "";

	        /* **********/
	        /* Read File  */
	        /* **********/
	public static void GetFile(String getType, String base_dir, String filefullname, 
			String orgFileName, HttpServletRequest request, HttpServletResponse response, 
			String ContenttypeName,long lStartPos)
	throws IOException  {
		// Rejects any path whose canonical form falls outside base_dir before anything is written
		// to the response.
		if (!isWithinBase(base_dir, filefullname)) {
			response.sendError(HttpServletResponse.SC_NOT_FOUND);
			return;
		}
		int i = 0;
		String extention = "";

		if((i = filefullname.lastIndexOf(".")) > 0
				&& i != (filefullname.length() - 1)) {
			extention = filefullname.substring(i + 1);
		}

		// The type comes from ContenttypeName, not from filefullname, so callers choose the MIME
		// type through the name they pass here.
		String contentType = getContentType(ContenttypeName);
		boolean bVisible = false;
		if((i = filefullname.lastIndexOf(separator)) > 0 &&  i != (filefullname.length() - 1)) {
			String filename = filefullname.substring(i + 1);
		} else {
			String filename = filefullname;
		}


		response.setContentType(contentType);

		// Only the "gf" request type adds a Content-Disposition attachment header with orgFileName
		// as the suggested name; other types send no such header.
		if (getType.equals("gf")) {
        	setHeader(orgFileName, request, response);
        }
		ServletOutputStream out = response.getOutputStream();
		// Copies the file from byte lStartPos to its end straight into the servlet output stream.
		dumpFile(filefullname, out, lStartPos);
		out.flush();
		
		response.setStatus(HttpServletResponse.SC_OK);
		response.flushBuffer();
		out.close();
	}



	/**
	 * Both paths are canonicalized, which resolves ".." segments and symbolic links. The base gets
	 * a trailing separator so the prefix match cannot cross a name boundary: with base /srv/files,
	 * the path /srv/files2/a.txt fails because it does not start with /srv/files/. A null baseDir
	 * resolves to the current working directory. The base directory itself also fails, since its
	 * canonical path lacks the trailing separator.
	 */
	private static boolean isWithinBase(String baseDir, String fileName) throws IOException {
		String base = new File(baseDir == null ? "" : baseDir).getCanonicalPath();
		String target = new File(fileName).getCanonicalPath();
		if (!base.endsWith(File.separator)) {
			base = base + File.separator;
		}
		return target.startsWith(base);
	}

	/**
	 * Maps the text after the last dot, uppercased, to a MIME type. A null name, a name with no
	 * dot or only a leading dot, and a name ending in a dot all give text/html. For "Report.Pdf"
	 * the suffix becomes "PDF" and the result is application/pdf; suffixes that match no branch
	 * give application/octet-stream.
	 */
	private static String getContentType(String contentTypeName) {
		if(contentTypeName == null) { return "text/html"; }

		int i = 0; if((i = contentTypeName.lastIndexOf(".")) <= 0) return "text/html";
		if(i == (contentTypeName.length() - 1)) return "text/html";

		String type = "text/html";
			String ext = contentTypeName.substring(i + 1).toUpperCase();
			if(ext.equals("GIF")) { type = "image/gif"; }
			else if(ext.equals("PNG")) { type = "image/png"; }
			else if(ext.equals("TIF"))  { type = "image/tiff"; }

			else if(ext.equals("JPG") || ext.equals("JPEG"))   {
				type = "image/jpeg";
			}
			else if(ext.equals("TXT") || ext.equals("JAVA") || ext.equals("C")
					|| ext.equals("CPP") || ext.startsWith("HTM")
					|| ext.equals("SHTML") || ext.equals("JHTML")
					|| ext.equals("JSP") || ext.equals("PHP")
					|| ext.equals("BAT"))  {
				type = "text/plain";
			}
			else if(isTextFile(ext)) { type = "text/plain"; }
			else if(ext.equals("AU")) { type = "audio/basic"; }
			else if(ext.equals("AVI")) { type = "video/avi"; }
			else if(ext.equals("PS")) { type = "application/postscript"; } 		
			else if(ext.equals("PDF")) { type = "application/pdf"; } 
			else if(ext.equals("MP3")) { type = "audio/mpeg"; } 
			else if(ext.equals("MPEG") ||
					ext.equals("MPE") || ext.equals("MPG") || ext.equals("MPA"))	
				{ type="video/mpeg"; }

			else if(ext.equals("MID") || ext.equals("MIDI")) { type = "audio/mid"; }
			else if(ext.equals("MTS")) { type = "application/metastream"; }
			else if(ext.equals("MOV") || ext.equals("QT")) { type = "video/quicktime"; }
			else if(ext.equals("PPT")) { type = "application/powerpoint"; }
			else if(ext.equals("RPM")) { type = "audio/x-pn-realaudio-plugin"; }
			else if(ext.equals("RAM") || ext.startsWith("RA")) { type = "audio/x-pn-realaudio"; }
			

			else if(ext.equals("SVF")) { type = "application/x-shockwave-flash"; }
			else if(ext.equals("WAV")) { type = "audio/wav"; }
			else if(ext.equals("DOC") || ext.equals("RTF") || ext.equals("DOT"))
			{ return "application/vnd.ms-word"; }
			else if(ext.equals("XLS") || ext.equals("XLM") || ext.equals("XLT"))				
			{ type = "application/vnd.ms-excel"; }
			else if(ext.equals("XML") || ext.equals("XSL"))  { type = "text/xml"; }
			else if(ext.equals("ZIP")) { type = "application/zip"; }
			else type = "application/octet-stream";
			return type;
	}

	/**
	 * Wrapping the suffix in commas turns the search into a whole-entry match: "SH" finds ",SH,"
	 * while "C" does not match inside ",CSH,". The defaults table must already be filled by init.
	 */
	private static boolean isTextFile(String ext) {
		String edit = getParameter("edit");
		if(edit.indexOf("," + ext.toUpperCase() + ",") >= 0) { return true; }
		return false;
	}

	private static String getParameter(String key) {
		String value = (String)defaults.get(key);
		return value;
	}

	private static void setHeader(String orgFileName, HttpServletRequest request,
			HttpServletResponse response) {
		response.setHeader("Content-Disposition", "attachment;filename=\""
				+ orgFileName + "\"");
	}
	
	
	/**
	 * Streams the file in 4096-byte chunks. A positive lStartPos skips that many leading bytes,
	 * while zero or a negative value starts at the beginning. Any exception is caught and reported
	 * only as a false return.
	 */
	private static boolean dumpFile(String fileName, OutputStream output, long lStartPos) {
		byte[] buffer = new byte[4096];
		boolean success = true;
		try {
			FileInputStream input = new FileInputStream(fileName);
			if (lStartPos > 0){
				input.skip(lStartPos);
			}
			int c = 0;
			while (( c = input.read(buffer)) != -1){
				output.write(buffer, 0,c);
			}
			input.close();
		}
		catch(Exception e) { success = false; }
		return success;
	}



	/**
	 * Must run before GetFile can resolve suffixes through the edit list; calling it again
	 * replaces the table with fresh defaults.
	 */
	public static void init() 
	{
		separator = SysConts.FILE_SEPARATOR;
		defaults = new Hashtable();
		setDefaults(defaults);
	}

	/**
	 * Fills only keys that are absent, so values already in the table are kept. The edit list is
	 * uppercased to match the uppercased suffix that isTextFile looks up.
	 */
	private static void setDefaults(Hashtable hashtable) {

		if(hashtable.get("dir") == null) { hashtable.put("dir", "."); }
		if(hashtable.get("bgcolor") == null) { hashtable.put("bgcolor", "#3366FF"); }
		if(hashtable.get("fgcolor") == null) { hashtable.put("fgcolor", "#FFFFFF"); }
		if(hashtable.get("visicolor") == null) { hashtable.put("visicolor", "#FFFF00"); }
		if(hashtable.get("title") == null) { hashtable.put("title", "Example FileManager"); }
		if(hashtable.get("mode") == null) { hashtable.put("mode", "1"); }
		if(hashtable.get("window") == null) { hashtable.put("window", "0"); }
		if(hashtable.get("edit") == null) 
		{ 
			hashtable.put("edit", ",txt,htm,html,shtml,java,jsp,cpp,h,jsp,pl,sh,csh,xml,bat,php,ini".toUpperCase()); 
		}
		if(hashtable.get("security") == null) { hashtable.put("security", "0"); }	
		if(hashtable.get("encoding") == null) { hashtable.put("encoding", "GB2312"); }	
	}
}

/*********** end of FileManager *****************/

/*
 * Holds a process-wide Hashtable in a static field, whose methods are synchronized. It sits beside
 * a static get entry point taking an HTTP servlet request and response.
 */
package cn.alvarex.jdsmsserver;

import java.io.IOException;
import java.util.Hashtable;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class GetJsResource {
    public static Hashtable   m_shsResourc = new Hashtable();

    public static void get(HttpServletRequest request,
            HttpServletResponse response)
            throws ServletException, IOException {
     
        
        
    }
	
}

/*
 * Wraps one servlet call so that page code reads parameters, files, path segments, cookies and
 * session values through a single object, and writes to the response through an HTMLWriter. For a
 * multipart body, the constructor parses every part into two maps up front. After that,
 * getParameter, getParameterNames, getFileItem and isFileParameter read only those maps, never the
 * servlet request. close ends the page when m_page_open is set and flushes the writer.
 */
package web;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.io.Writer;
import java.util.Collections;
import java.util.Enumeration;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.fileupload.FileItem;
import org.apache.commons.fileupload.FileUploadException;
import org.apache.commons.fileupload.disk.DiskFileItemFactory;
import org.apache.commons.fileupload.servlet.ServletFileUpload;

/**
 * Wraps the request and response of a servlet call: parameters (multipart ones too), the path,
 * the session, cookies and an HTMLWriter on the response.
 */
public class Request
{
	/**
	 * Upload parts by field name; null unless the request was multipart, which getFileItem and
	 * isFileParameter treat as having no files. A later file part with the same field name
	 * replaces an earlier one.
	 */
	private Map<String,FileItem> m_file_items;
	/**
	 * Non-null only for multipart requests, and then the only source of parameters; LinkedHashMap
	 * keeps the order in which the parts arrived.
	 */
	private Map<String,String> m_parameters;
	/**
	 * Package-private so other classes here can set it; close writes the closing body and html
	 * tags only while it is true, then clears it so a second close writes nothing more.
	 */
	boolean m_page_open;
	/**
	 * Filled on the first getPathSegment call and reused afterwards.
	 */
	private String[] m_path_segments;
	public HttpServletRequest request;
	public HttpServletResponse response;
	public HTMLWriter writer;

	public Request(HttpServletRequest request, HttpServletResponse response, Writer writer)
	{
		this.request = request;
		this.response = response;
		// With a null writer there is no HTMLWriter, and close and debug then write nothing to the
		// response.
		if (writer != null) {
			this.writer = new HTMLWriter(writer);
			this.writer.m_context = request.getContextPath();
		}
		// parseRequest consumes the request body, so it runs once here and its results are kept in
		// the maps.
		if (ServletFileUpload.isMultipartContent(request)) {
			m_parameters = new LinkedHashMap<String,String>();
			m_file_items = new LinkedHashMap<String,FileItem>();
			try {
				for (FileItem item : new ServletFileUpload(new DiskFileItemFactory()).parseRequest(request)) {
					if (item.isFormField()) {
						// For plain fields the first value of a name wins: fields a=1 then a=2
						// leave "1".
						if (!m_parameters.containsKey(item.getFieldName())) {
							m_parameters.put(item.getFieldName(), item.getString("UTF-8"));
						}
					}
					else {
						m_file_items.put(item.getFieldName(), item);
						// A file field's parameter value is the client's file name, while the part
						// itself goes to m_file_items.
						m_parameters.put(item.getFieldName(), item.getName());
					}
				}
			}
			catch (FileUploadException e) {
				// Wrapped unchecked so the constructor declares no checked exceptions.
				throw new RuntimeException(e);
			}
			catch (UnsupportedEncodingException e) {
				throw new RuntimeException(e);
			}
		}
	}

	/**
	 * Ends the page opened by a Head and flushes the response.
	 */
	public void close() throws IOException
	{
		if (writer != null) {
			if (m_page_open) {
				writer.write("</body></html>");
				m_page_open = false;
			}
			writer.flush();
		}
	}

	public void debug(Exception e)
	{
		// The trace always goes to standard output; it is also written into the page, HTML-escaped
		// inside pre, when a writer exists.
		e.printStackTrace(System.out);
		if (writer != null) {
			try {
				writer.write("<pre>").write(WriterBase.escape(e.toString()));
				for (StackTraceElement element : e.getStackTrace()) {
					writer.write('\n').write(WriterBase.escape(element.toString()));
				}
				writer.write("</pre>");
			}
			catch (IOException e1) {
				throw new RuntimeException(e1);
			}
		}
	}

	public FilePathStringBuilder getBaseFilePath()
	{
		return new FilePathStringBuilder(request.getServletContext().getRealPath("/"));
	}

	public String getContext()
	{
		return request.getContextPath();
	}

	public String getCookieValue(String name)
	{
		// getCookies returns null when the request carries none; the first cookie with a matching
		// name wins.
		Cookie[] cookies = request.getCookies();
		if (cookies != null) {
			for (Cookie cookie : cookies) {
				if (cookie.getName().equals(name)) {
					return cookie.getValue();
				}
			}
		}
		return null;
	}

	public <E extends Enum<E>> E getEnum(String name, Class<E> enum_class)
	{
		// Enum.valueOf throws IllegalArgumentException when no constant matches and
		// NullPointerException when the parameter is missing.
		return Enum.valueOf(enum_class, getParameter(name));
	}

	public FileItem getFileItem(String name)
	{
		return m_file_items == null ? null : m_file_items.get(name);
	}

	public int getInt(String name, int default_value)
	{
		String value = getParameter(name);
		// Both a missing and an empty parameter give the default; any other non-integer text makes
		// parseInt throw NumberFormatException.
		if (value == null || value.length() == 0) {
			return default_value;
		}
		return Integer.parseInt(value);
	}

	public String getParameter(String name)
	{
		if (m_parameters != null) {
			return m_parameters.get(name);
		}
		return request.getParameter(name);
	}

	public Enumeration<String> getParameterNames()
	{
		if (m_parameters != null) {
			return Collections.enumeration(m_parameters.keySet());
		}
		return request.getParameterNames();
	}

	/**
	 * @param index the index of the segment of the path after the context, -1 for the last
	 * @return the segment or null
	 */
	public String getPathSegment(int index)
	{
		if (m_path_segments == null) {
			// Servlet path "/Views" with path info "/j_w/3" gives "Views/j_w/3", split into
			// ["Views","j_w","3"].
			String path = request.getServletPath();
			if (request.getPathInfo() != null) {
				path += request.getPathInfo();
			}
			m_path_segments = (path.startsWith("/") ? path.substring(1) : path).split("/");
		}
		if (index < 0) {
			// Negative indexes count from the end: -1 becomes 2 for three segments and returns
			// "3".
			index += m_path_segments.length;
		}
		if (index < 0 || index >= m_path_segments.length) {
			return null;
		}
		return m_path_segments[index];
	}

	public Object getSessionAttribute(String name)
	{
		// getSession() creates a session when none exists yet.
		return request.getSession().getAttribute(name);
	}

	public String getString(String name, String default_value)
	{
		String value = getParameter(name);
		// Unlike getInt, an empty string is returned as it is, not replaced by the default.
		return value == null ? default_value : value;
	}

	public String getURL()
	{
		return request.getRequestURL().toString();
	}

	public boolean isFileParameter(String name)
	{
		return m_file_items != null && m_file_items.containsKey(name);
	}

	public void removeSessionAttribute(String name)
	{
		request.getSession().removeAttribute(name);
	}

	public void setCookie(String name, String value, boolean persistent)
	{
		Cookie cookie = new Cookie(name, value);
		// A root application has an empty context path, so the cookie path falls back to "/".
		cookie.setPath(request.getContextPath().length() == 0 ? "/" : request.getContextPath());
		if (persistent) {
			// 31,536,000 seconds, one year; without this the cookie keeps the default max age and
			// lasts only for the browser session.
			cookie.setMaxAge(60 * 60 * 24 * 365);
		}
		response.addCookie(cookie);
	}

	public void setSessionAttribute(String name, Object value)
	{
		request.getSession().setAttribute(name, value);
	}

	public boolean userHasRole(String role)
	{
		return request.isUserInRole(role);
	}
}

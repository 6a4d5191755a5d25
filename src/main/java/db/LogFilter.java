/*
 * Servlet filter that, when the site defines log pages, looks up the request's servlet path plus
 * query string. On a match, it records the mapped page name in page_log before passing the request
 * on.
 */
package db;

import java.io.IOException;
import java.util.Map;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;

public class LogFilter
	implements Filter
{
	public void destroy()
	{
	}
	public void doFilter(ServletRequest servlet_request, ServletResponse servlet_response, FilterChain chain)
		throws IOException, ServletException
	{
		Site site = Site.getInstance((HttpServletRequest)servlet_request);
		Map<String, String> log_pages = site.getLogPages();
		if (log_pages != null) {
			String path = ((HttpServletRequest)servlet_request).getServletPath();
			String query_string = ((HttpServletRequest)servlet_request).getQueryString();
			if (query_string != null) {
				// Keys must match exactly, query string included, e.g. /report?id=3.
				path += '?' + query_string;
			}
			String page = log_pages.get(path);
			if (page != null) {
				// A connection is opened per logged request and closed right after the insert.
				DBConnection db = new DBConnection(site);
				db.insert("page_log", "page", "'" + page + "'");
				db.close();
			}
		}
		chain.doFilter(servlet_request, servlet_response);
	}
	public void init(FilterConfig config)
		throws ServletException
	{
	}
}

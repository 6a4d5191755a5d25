/*
 * Collects links and scripts through chainable calls into two buffers and writes nothing until
 * close(). close() writes the doctype, the title, fixed library includes and a context variable
 * for scripts. It then writes the collected links ahead of the scripts, opens the body and sets
 * the request's m_page_open flag.
 */
package web;

import java.io.IOException;

/**
 * Writes the head of a page and opens its body. A name without a '/' stands for a file of the
 * site's js or css folder, a path starting with '/' is taken from the context.
 */
public class Head
{
	private StringBuilder m_links = new StringBuilder();
	private Request m_request;
	private StringBuilder m_scripts = new StringBuilder();
	private String m_title;

	public Head(Request request, String title)
	{
		m_request = request;
		m_title = title;
	}

	public void close() throws IOException
	{
		HTMLWriter writer = m_request.writer;
		writer.write("<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>").write(WriterBase.escape(m_title)).write("</title>");
		writer.write("<link rel=\"stylesheet\" href=\"").write(m_request.getContext()).write("/lib/bootstrap/css/bootstrap.min.css\">");
		writer.write("<script src=\"").write(m_request.getContext()).write("/lib/mootools/mootools-core.min.js\"></script>");
		writer.write("<script src=\"").write(m_request.getContext()).write("/lib/mootools/mootools-more.min.js\"></script>");
		// The context is escaped to sit inside a single-quoted JavaScript string.
		writer.write("<script>var context='").write(HTMLWriter.escapeJavascriptString(m_request.getContext())).write("';</script>");
		writer.write(m_links.toString()).write(m_scripts.toString());
		writer.write("</head><body>");
		m_request.m_page_open = true;
	}

	public Head favIcon()
	{
		m_links.append("<link rel=\"icon\" href=\"").append(m_request.getContext()).append("/favicon.ico\">");
		return this;
	}

	public Head javascriptInclude(String name)
	{
		m_scripts.append("<script src=\"").append(url(name, "js")).append("\"></script>");
		return this;
	}

	public Head styleSheet(String name)
	{
		m_links.append("<link rel=\"stylesheet\" href=\"").append(url(name, "css")).append("\">");
		return this;
	}

	private String url(String name, String type)
	{
		// The extension is added when missing: "site" with type js becomes "site.js", and then
		// "/js/site.js" after the context.
		if (!name.endsWith("." + type)) {
			name += "." + type;
		}
		// A full URL containing "://" is returned before the context is added.
		if (name.indexOf("://") != -1) {
			return name;
		}
		return m_request.getContext() + (name.startsWith("/") ? name : "/" + type + "/" + name);
	}
}

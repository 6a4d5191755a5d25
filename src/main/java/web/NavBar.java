/*
 * Writes the bar through HTMLWriter's tag stack. open() pushes a nav, a container div and a first
 * ul, and keeps the nav's mark. Items are written as li elements. ulOpen replaces the current ul
 * with a new one, and dropdownOpen and dropdownClose nest a menu. close() unwinds everything to
 * the mark. The setters take effect only when called before open().
 */
package web;

import java.io.IOException;

/**
 * Writes a Bootstrap navigation bar.
 */
public class NavBar
{
	private boolean m_inverse;
	private int m_mark;
	private boolean m_static_top;
	private HTMLWriter m_writer;

	public NavBar(HTMLWriter writer)
	{
		m_writer = writer;
	}

	public void a(String text, String href) throws IOException
	{
		m_writer.write("<li>");
		m_writer.a(text, href);
		m_writer.write("</li>");
	}

	public void aOnClick(String text, String on_click) throws IOException
	{
		m_writer.write("<li>");
		m_writer.aOnClick(text, on_click);
		m_writer.write("</li>");
	}

	public void close() throws IOException
	{
		m_writer.tagsCloseTo(m_mark);
	}

	public void divider() throws IOException
	{
		m_writer.write("<li class=\"divider\"></li>");
	}

	public void dropdownClose() throws IOException
	{
		// Pops the ul and then the li pushed by dropdownOpen, so it must follow a dropdownOpen
		// with nothing else left open.
		m_writer.tagClose();
		m_writer.tagClose();
	}

	/**
	 * @param label the HTML of the toggle
	 */
	public void dropdownOpen(String label) throws IOException
	{
		m_writer.setAttribute("class", "dropdown");
		m_writer.tagOpen("li");
		m_writer.write("<a href=\"#\" class=\"dropdown-toggle\" data-toggle=\"dropdown\">").write(label).write(" <span class=\"caret\"></span></a>");
		m_writer.setAttribute("class", "dropdown-menu");
		m_writer.tagOpen("ul");
	}

	public NavBar open() throws IOException
	{
		m_writer.setAttribute("class", "navbar " + (m_inverse ? "navbar-inverse" : "navbar-default") + (m_static_top ? " navbar-static-top" : ""));
		m_mark = m_writer.tagOpen("nav");
		m_writer.setAttribute("class", "container-fluid");
		m_writer.tagOpen("div");
		m_writer.setAttribute("class", "nav navbar-nav");
		m_writer.tagOpen("ul");
		return this;
	}

	public NavBar setInverse(boolean inverse)
	{
		m_inverse = inverse;
		return this;
	}

	public NavBar setStaticTop(boolean static_top)
	{
		m_static_top = static_top;
		return this;
	}

	/**
	 * Ends the list of items and starts another, on the right of the bar when right is true.
	 */
	public void ulOpen(boolean right) throws IOException
	{
		// Pops the current ul, so the bar's ul must be on top of the stack, not an open dropdown.
		m_writer.tagClose();
		m_writer.setAttribute("class", right ? "nav navbar-nav navbar-right" : "nav navbar-nav");
		m_writer.tagOpen("ul");
	}
}

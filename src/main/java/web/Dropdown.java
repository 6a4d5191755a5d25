/*
 * Writes a dropdown through HTMLWriter. The setters must run before open(), which writes the
 * wrapping div, the toggle button and an open ul. aOnClick adds list items, and close() closes
 * everything back to the div's mark.
 */
package web;

import java.io.IOException;

/**
 * Writes a button that drops down a menu.
 */
public class Dropdown
{
	private String m_button_class;
	private String m_div_class;
	private boolean m_dropdown_menu_right;
	private String m_label;
	private int m_mark;
	private HTMLWriter m_writer;

	/**
	 * @param label the HTML of the button, or null for a caret only
	 */
	public Dropdown(String label, String button_class, HTMLWriter writer)
	{
		m_label = label;
		m_button_class = button_class;
		m_writer = writer;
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

	public Dropdown open() throws IOException
	{
		// addToAttribute appends to any class queued before open() without adding a space, so a
		// queued class must end with its own space.
		m_writer.addToAttribute("class", m_div_class == null ? "dropdown" : "dropdown " + m_div_class);
		// The mark is the div's stack index, so close() also pops the ul pushed further down.
		m_mark = m_writer.tagOpen("div");
		m_writer.write("<button type=\"button\" class=\"btn btn-default ").write(m_button_class).write("\" data-toggle=\"dropdown\">");
		if (m_label != null) {
			m_writer.write(m_label).write(' ');
		}
		m_writer.write("<span class=\"caret\"></span></button>");
		// The class is queued for the ul opened on the next line; the right variant aligns the
		// menu to the right of the button.
		m_writer.setAttribute("class", m_dropdown_menu_right ? "dropdown-menu dropdown-menu-right" : "dropdown-menu");
		m_writer.tagOpen("ul");
		return this;
	}

	public Dropdown setDivClass(String div_class)
	{
		m_div_class = div_class;
		return this;
	}

	public Dropdown setDropdownMenuRight(boolean dropdown_menu_right)
	{
		m_dropdown_menu_right = dropdown_menu_right;
		return this;
	}
}

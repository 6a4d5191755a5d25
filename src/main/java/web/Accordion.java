/*
 * Builds an accordion through HTMLWriter's tag stack. open() starts a div with a random UUID id
 * and keeps its stack mark. Each heading() closes the previous group's elements and starts a new
 * group. close() unwinds to the mark and then writes the accordion_init call, which passes the
 * active group when one was set.
 */
package web;

import java.io.IOException;
import java.util.UUID;

/**
 * Writes groups of items under headings, one group shown at a time (accordion_init in site.js).
 */
public class Accordion
{
	private String m_active_group;
	private int m_group = -1;
	private String m_id;
	private int m_mark;
	private HTMLWriter m_writer;

	public Accordion(HTMLWriter writer)
	{
		m_writer = writer;
	}

	public void aOnClick(String text, String on_click) throws IOException
	{
		itemOpen();
		m_writer.aOnClick(text, on_click);
		itemClose();
	}

	public void close() throws IOException
	{
		m_writer.tagsCloseTo(m_mark);
		m_writer.javascript("accordion_init($('" + m_id + "')" + (m_active_group == null ? "" : "," + m_active_group) + ")");
	}

	public void heading(String text) throws IOException
	{
		// m_group starts at -1, so the first heading only opens a group. Later headings close back
		// to mark + 1, which keeps the outer accordion div open.
		if (++m_group > 0) {
			m_writer.tagsCloseTo(m_mark + 1);
		}
		m_writer.accordionGroupOpen(text);
	}

	public void itemClose() throws IOException
	{
		m_writer.write("</div>");
	}

	public void itemOpen() throws IOException
	{
		m_writer.write("<div class=\"accordion-item\">");
	}

	public void open() throws IOException
	{
		m_id = UUID.randomUUID().toString();
		m_writer.setAttribute("id", m_id);
		m_writer.setAttribute("class", "accordion");
		m_mark = m_writer.tagOpen("div");
	}

	public void setActiveGroup(int group)
	{
		m_active_group = Integer.toString(group);
	}

	public void setActiveGroup(String heading)
	{
		m_active_group = "'" + HTMLWriter.escapeJavascriptString(heading) + "'";
	}
}

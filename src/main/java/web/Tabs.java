/*
 * Writes a tabs container div and one nested div per panel, each carrying its label in data-label.
 * The container's tagOpen returns a mark, and panel and close pass it to tagsCloseTo to end the
 * open panels. Call open first, then panel once per tab, then close, which also emits the script
 * that builds the tabs.
 */
package web;

import java.io.IOException;

/**
 * Writes tab panels; site.js builds the tabs from the labels of the panels.
 */
public class Tabs
{
	private String m_id;
	/**
	 * Set by open; -1 until then.
	 */
	private int m_mark = -1;
	private boolean m_show_close;
	private boolean m_start_with_last;
	private HTMLWriter m_writer;

	public Tabs(String id, HTMLWriter writer)
	{
		m_id = id;
		m_writer = writer;
	}

	public void close() throws IOException
	{
		m_writer.tagsCloseTo(m_mark);
		// The id is escaped for a single-quoted JavaScript string before being embedded in the
		// script.
		m_writer.javascript("new Tabs($('" + HTMLWriter.escapeJavascriptString(getID()) + "'))");
	}

	public String getID()
	{
		// An id of "people" gives "people tabs".
		return m_id + " tabs";
	}

	public void open() throws IOException
	{
		m_writer.setAttribute("id", getID());
		m_writer.setAttribute("class", "tabs");
		if (m_show_close) {
			m_writer.setAttribute("data-show-close", "true");
		}
		if (m_start_with_last) {
			m_writer.setAttribute("data-start-with-last", "true");
		}
		m_mark = m_writer.tagOpen("div");
	}

	public void panel(String label) throws IOException
	{
		// Closing to one past the container's mark ends the previous panel while the container
		// stays open.
		m_writer.tagsCloseTo(m_mark + 1);
		m_writer.setAttribute("class", "tab-pane");
		m_writer.setAttribute("data-label", label);
		m_writer.tagOpen("div");
	}

	public Tabs setShowClose(boolean show_close)
	{
		m_show_close = show_close;
		return this;
	}

	public void setStartWithLast(boolean start_with_last)
	{
		m_start_with_last = start_with_last;
	}
}

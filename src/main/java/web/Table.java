/*
 * Writes an HTML table lazily: the table tag opens only on the first row, cell or close call.
 * Class names and styles gathered by addClass and addStyle are applied at that moment, so they
 * must be added before then. A field tracks the open row and another the open cell's tag, so that
 * each new cell closes the previous cell and each new row closes the previous cell and row. close
 * ends whatever is still open.
 */
package web;

import java.io.IOException;

/**
 * Writes an HTML table row by row; the table starts with the first row or cell.
 */
public class Table
{
	private String m_cell;
	/**
	 * Space-separated class names: addClass("a") then addClass("b") gives "a b".
	 */
	private StringBuilder m_class;
	private boolean m_open;
	private boolean m_row_open;
	/**
	 * Declarations accumulate as "property:value;": addStyle("width","100%") adds "width:100%;".
	 */
	private StringBuilder m_style;
	private HTMLWriter m_writer;

	public Table(HTMLWriter writer)
	{
		m_writer = writer;
	}

	public Table addClass(String class_name)
	{
		if (m_class == null) {
			m_class = new StringBuilder(class_name);
		}
		else {
			m_class.append(' ').append(class_name);
		}
		return this;
	}

	public Table addStyle(String property, String value)
	{
		if (m_style == null) {
			m_style = new StringBuilder();
		}
		m_style.append(property).append(':').append(value).append(';');
		return this;
	}

	public Table border(int border) throws IOException
	{
		// Sent to the writer at once, unlike the class and style, which wait for open.
		m_writer.setAttribute("border", border);
		return this;
	}

	/**
	 * Opens a cell, and the row first when none is open, so that the style goes to the cell.
	 */
	private void cell(String tag, String style) throws IOException
	{
		// The previous cell closes first; when no row is open yet, tr opens the table and the row.
		closeCell();
		if (!m_row_open) {
			tr();
		}
		if (style != null) {
			m_writer.addStyle(style);
		}
		m_writer.tagOpen(tag);
		m_cell = tag;
	}

	public void close() throws IOException
	{
		// Ensures the table tag is written even when no row or cell was ever added.
		open();
		closeCell();
		if (m_row_open) {
			m_writer.tagClose();
		}
		m_writer.tagClose();
	}

	private void closeCell() throws IOException
	{
		if (m_cell != null) {
			m_writer.tagClose();
			m_cell = null;
		}
	}

	private void open() throws IOException
	{
		if (!m_open) {
			if (m_class != null) {
				m_writer.setAttribute("class", m_class.toString());
			}
			if (m_style != null) {
				m_writer.addStyle(m_style.toString());
			}
			m_writer.tagOpen("table");
			m_open = true;
		}
	}

	public Table td() throws IOException
	{
		cell("td", null);
		return this;
	}

	public void td(Td td) throws IOException
	{
		cell("td", td.getStyle());
	}

	public Table td(String text) throws IOException
	{
		cell("td", null);
		m_writer.write(text);
		return this;
	}

	public Table th(String text) throws IOException
	{
		cell("th", null);
		m_writer.write(text);
		return this;
	}

	public Table tr() throws IOException
	{
		open();
		closeCell();
		// Only one row stays open at a time; the previous row closes before the new one opens.
		if (m_row_open) {
			m_writer.tagClose();
		}
		m_writer.tagOpen("tr");
		m_row_open = true;
		return this;
	}
}

/*
 * Writes a row's column value as an HTML link, or as escaped plain text in printer-friendly views,
 * configured through chained setters. The address comes from a base URL plus query parameters read
 * from named columns. Otherwise it comes from a column value, prefixed by the base URL or request
 * context and an optional directory column. When an onclick prefix is set, or a relative href
 * names a viewable file, the link runs script built from before and after templates around the
 * escaped href. A nested value renderer, if set, draws the link's content instead of the text.
 */
package db;

import db.column.ColumnBase;
import db.column.ColumnValueRenderer;

import java.io.IOException;

import web.HTMLWriter;
import web.URLStringBuilder;
import web.Util;

public class LinkValueRenderer
	implements ColumnValueRenderer
{
	private String m_dir_column;
	private String m_href_column;
	/**
	 * Parallel to m_value_columns: query parameter names[i] takes the row's value of
	 * value_columns[i].
	 */
	private String[] m_names;
	private String m_on_click_after;
	private String m_on_click_before;
	private String m_show_if_set_column;
	private String m_target;
	private String m_text;
	private String m_text_column;
	private String m_url_base;
	private String[] m_value_columns;
	private ColumnValueRenderer m_value_renderer; // rendered inside the link if non-null
	// static methods
	private static String getTemplateString(String template, View view)
	{
		// Replaces each <%column%> with the row's value of that column, JS-escaped: edit(<%id%>,
		// with id 7 becomes edit(7,. Every <% needs a closing %>.
		int i1 = template.indexOf("<%");
		if (i1 == -1) {
			return template;
		}
		StringBuilder sb = new StringBuilder();
		int i2 = -2;
		while (i1 != -1) {
			sb.append(template.substring(i2 + 2, i1));
			i2 = template.indexOf("%>", i1 + 2);
			String column = template.substring(i1 + 2, i2);
			sb.append(escapeJS(view.data().getString(column)));
			i1 = template.indexOf("<%", i2 + 2);
		}
		sb.append(template.substring(i2 + 2));
		return sb.toString();
	}
	private static String escapeJS(String s)
	{
		if (s == null) {
			return s;
		}
		StringBuilder sb = new StringBuilder(s.length());
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			if (c == '\\' || c == '\'' || c == '"' || c == '<' || c == '>' || c == '&' || c < 0x20 || c == '\u2028' || c == '\u2029') {
				sb.append(String.format("\\u%04x", (int)c));
			}
			else {
				sb.append(c);
			}
		}
		return sb.toString();
	}
	// public methods
	public LinkValueRenderer setDirColumn(String dir_column)
	{
		m_dir_column = dir_column;
		return this;
	}
	public LinkValueRenderer setHrefColumn(String href_column)
	{
		m_href_column = href_column;
		return this;
	}
	public LinkValueRenderer setNamesAndValuesColumns(String[] names, String[] value_columns)
	{
		m_names = names;
		m_value_columns = value_columns;
		return this;
	}
	public LinkValueRenderer setOnClick(String on_click, String on_click_after)
	{
		m_on_click_before = on_click;
		m_on_click_after = on_click_after;
		return this;
	}
	public LinkValueRenderer setShowIfSetColumn(String show_if_set_column)
	{
		m_show_if_set_column = show_if_set_column;
		return this;
	}
	public LinkValueRenderer setTarget(String target)
	{
		m_target = target;
		return this;
	}
	public LinkValueRenderer setText(String text)
	{
		m_text = text;
		return this;
	}
	public LinkValueRenderer setTextColumn(String text_column)
	{
		m_text_column = text_column;
		return this;
	}
	public LinkValueRenderer setUrlBase(String url_base)
	{
		m_url_base = url_base;
		return this;
	}
	public LinkValueRenderer setValueRenderer(ColumnValueRenderer value_renderer)
	{
		m_value_renderer = value_renderer;
		return this;
	}
	// public methods (ColumnValueRenderer)
	public void writeValue(View view, ColumnBase<?> column, Request request)
		throws IOException
	{
		// The whole cell stays empty when the show-if column is false.
		if (m_show_if_set_column != null && view.data().getBoolean(m_show_if_set_column) == false) {
			return;
		}
		String text;
		// Text comes from the fixed text, else the text column, else this column's own value.
		if (m_text != null) {
			text = m_text;
		}
		else if (m_text_column != null) {
			text = view.data().getString(m_text_column);
		}
		else {
			text = view.data().getString(column.getName());
		}
		if (view.isPrinterFriendly()) {
			request.writer.write(HTMLWriter.escape(text));
			return;
		}
		String on_click_before = m_on_click_before;
		String on_click_after = m_on_click_after;
		String href;
		if (m_names != null) {
			URLStringBuilder url = new URLStringBuilder(m_url_base);
			for (int i = 0; i < m_names.length; i++) {
				url.set(m_names[i], view.data().getString(m_value_columns[i]));
			}
			href = url.toString();
		}
		else {
			// An empty href writes nothing at all.
			href = view.data().getString(m_href_column == null ? column.getName() : m_href_column);
			if (href.length() == 0) {
				return;
			}
			StringBuilder url = new StringBuilder();
			if (m_url_base != null) {
				url.append(m_url_base);
			}
			else if (href.length() > 0 && href.startsWith("http://") == false && href.startsWith("https://") == false && m_on_click_before == null) {
				url.append(request.getContext());
			}
			// The directory sits between prefix and href with slashes added: base files, directory
			// 12 and href a.pdf give files/12/a.pdf.
			if (m_dir_column != null) {
				if (url.length() > 0 && url.charAt(url.length() - 1) != '/') {
					url.append('/');
				}
				url.append(view.data().getString(m_dir_column));
				url.append('/');
			}
			if (href.length() > 0) {
				// Relative viewable files open in a Dialog titled with the link text, replacing
				// any configured onclick templates.
				if (href.startsWith("http://") == false && href.startsWith("https://") == false && Util.fileIsViewable(href)) {
					on_click_before = "new Dialog({url:'";
					on_click_after = "',title:'" + escapeJS(text) + "'})";
				}
				url.append(href);
				href = url.toString();
			}
		}
		// If the text column is empty for a non-empty href, the column's name is shown as the link
		// text.
		if (m_text_column != null && (text == null || text.length() == 0) && href.equals("") == false) {
			text = m_text_column;
		}
		if (on_click_before == null) {
			if (m_target != null) {
				request.writer.setAttribute("target", m_target);
			}
			if (m_value_renderer != null) {
				request.writer.aOpen(href);
				m_value_renderer.writeValue(view, column, request);
				request.writer.tagClose();
			}
			else {
				request.writer.a(HTMLWriter.escape(text), href);
			}
		}
		else {
			// The href is JS-escaped and placed between the expanded before and after templates.
			String on_click = getTemplateString(on_click_before, view) + escapeJS(href) + getTemplateString(on_click_after, view);
			if (m_value_renderer != null) {
				request.writer.aOnClickOpen(on_click);
				m_value_renderer.writeValue(view, column, request);
				request.writer.tagClose();
			}
			else {
				request.writer.aOnClick(HTMLWriter.escape(text), on_click);
			}
		}
	}
}

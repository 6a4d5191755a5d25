/*
 * Renders a cell as a button that navigates to m_url_base plus one query parameter per entry in
 * m_names. Each parameter takes the current row's value from the matching entry of
 * m_value_columns.
 */
package db;

import db.column.ColumnBase;
import db.column.ColumnValueRenderer;

import java.io.IOException;

import web.URLStringBuilder;

public class AButtonValueRenderer implements ColumnValueRenderer
{
	private String m_button_text;
	private String m_url_base;
	private String[] m_names;
	private String[] m_value_columns;
	/**
	 * The built URL goes between these two strings to form the onclick script, which assigns
	 * document.location.
	 */
	private String m_on_click_before = "document.location='";
	private String m_on_click_after = "'";

	public AButtonValueRenderer(String url_base, String[] names, String[] value_columns, String button_text)
		{
			m_url_base = url_base;
			m_names = names;
			m_value_columns = value_columns;
			m_button_text = button_text;
		}

	public void writeValue(View view, ColumnBase<?> column, Request request) throws IOException
		{
			URLStringBuilder url = new URLStringBuilder(m_url_base);
			// The two arrays are walked in step, so m_value_columns must be at least as long as
			// m_names. For example, names {"id"} with columns {"person_id"} sets id to the row's
			// person_id.
			for (int i = 0; i < m_names.length; ++i)
				url.set(m_names[i], view.data().getString(m_value_columns[i]));
			
			request.writer.aButtonOnClick(m_button_text, m_on_click_before + url.toString() + m_on_click_after);
		}
}

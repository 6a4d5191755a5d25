/*
 * Lays out several named columns of a view side by side in one cell, both for input forms and for
 * display. The form or view writes each column's input or value by name, so this class adds only
 * spacing and optional labels.
 */
package db.column;

import db.Form;
import db.Request;
import db.View;

import java.io.IOException;

import web.HTMLWriter;

/**
 * Column renderer/inputter that renders multiple columns inline.
 */
public class MultiColumnRenderer implements ColumnValueRenderer,
		ColumnInputRenderer {
	private String[] m_columns;
	private boolean m_show_labels_for_inputs;
	private boolean m_show_labels_for_values;

	/**
	 * Constructs a MultiColumnRenderer.
	 * 
	 * @param columns
	 *            an array of the columns to display
	 */
	public MultiColumnRenderer(String[] columns,
			boolean show_labels_for_inputs, boolean show_labels_for_values) {
		m_columns = columns;
		m_show_labels_for_inputs = show_labels_for_inputs;
		m_show_labels_for_values = show_labels_for_values;
	}

	@Override
	public boolean writeInput(View view, Form form, ColumnBase<?> column,
			View.Mode mode, String default_value, Request request)
			throws IOException {
		HTMLWriter writer = request.writer;
		writer.write("<div style=\"vertical-align:baseline;\">");
		// Columns appear in array order with one space between them.
		for (int i = 0; i < m_columns.length; i++) {
			ColumnBase<?> c = view.getColumn(m_columns[i]);
			if (i > 0)
				writer.space();
			if (m_show_labels_for_inputs) {
				// A column configured in the view writes its own label. Otherwise the name is
				// shown with underscores as spaces, so "zip_code" becomes "zip code", except for
				// boolean table columns, which get only the colon.
				if (c != null)
					c.writeLabel(request);
				else if (!request.db_2.getTable(view.getViewDef().getFrom())
						.getColumn(m_columns[i]).isBoolean())
					writer.write(m_columns[i].replace('_', ' '));
				writer.write(": ");
			}
			// Each column's input is handed to the form by name.
			form.writeColumnInput(m_columns[i]);
		}
		writer.write("</div>");
		return true;
	}

	@Override
	public void writeValue(View view, ColumnBase<?> column, Request request)
			throws IOException {
		HTMLWriter writer = request.writer;
		for (int i = 0; i < m_columns.length; i++) {
			ColumnBase<?> c = view.getColumn(m_columns[i]);
			if (i > 0)
				writer.space();
			if (m_show_labels_for_values) {
				if (c != null)
					c.writeLabel(request);
				else
					writer.write(m_columns[i].replace('_', ' '));
				writer.write(": ");
			}
			// The view renders each value by name. No table lookup is made here, so boolean
			// columns also get their name as a label.
			view.writeColumnHTML(m_columns[i]);
		}
	}
}

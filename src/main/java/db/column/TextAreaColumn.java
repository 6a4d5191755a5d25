/*
 * Edits a text column as a single-line input, an expanding area or a textarea that can carry a
 * rich text editor, choosing by the configured rows and flags. Rich text values are shown as
 * stored HTML without escaping; other values fall back to the base display. The fields carry
 * JSONField and are set through chained setters.
 */
package db.column;

import db.Form;
import db.JSONField;
import db.Request;
import db.View;

import java.io.IOException;
import java.util.Map;

import web.HTMLWriter;
import web.Util;
import web.WriterBase;

public class TextAreaColumn extends ColumnBase<TextAreaColumn> {
	@JSONField
	private int m_cols;
	@JSONField
	private boolean m_is_expanding;
	@JSONField
	private boolean m_is_rich_text;
	@JSONField
	private int m_rows;
	@JSONField
	private String m_style;

	public TextAreaColumn(String name) {
		super(name);
	}

	public TextAreaColumn setCols(int cols) {
		m_cols = cols;
		return this;
	}

	public TextAreaColumn setIsExpanding(boolean is_expanding) {
		m_is_expanding = is_expanding;
		return this;
	}

	public TextAreaColumn setIsRichText(boolean is_rich_text) {
		m_is_rich_text = is_rich_text;
		return this;
	}

	public TextAreaColumn setRows(int rows) {
		m_rows = rows;
		return this;
	}

	public TextAreaColumn setStyle(String style) {
		m_style = style;
		return this;
	}

	@Override
	protected void writeInput(View.Mode mode, String default_value, View view,
			Form form, Request request) throws IOException {
		HTMLWriter writer = request.writer;
		String value = getValue(
				request.db_2.getTable(view.getViewDef().getFrom()).getColumn(
						m_name), default_value, view);
		if ((m_encryption_column != null) && (mode == View.Mode.EDIT_FORM)) {
			// Default value for a longtext is the encrypted value
			// So we decrypt it (scramble=decrypt!) for editing
			value = Util.scramble(value, view.data().getInt(
					m_encryption_column));
		}
		// A row count of exactly 1 turns the column into a single-line text input sized by the
		// column count.
		if (m_rows == 1) {
			writer.textInput(m_name, Integer.toString(m_cols), value);
		} else {
			if (m_is_expanding) {
				writer.textAreaExpanding(m_name, m_style, value);
			} else {
				writeTextArea(m_name, value, m_cols, m_rows, view, writer);
				if (m_is_rich_text) {
					writer.javascript("rich_text('" + m_name + "');");
				}
			}
		}
	}

	/**
	 * Zero or negative sizes fall back to 5 rows and 40 columns. The value is escaped so text
	 * shows literally. When the column is the view's rich text edit id, the textarea gets that id,
	 * starts hidden, and gets a validate hook that copies the CKEditor content back into it before
	 * the form is checked.
	 */
	protected static void writeTextArea(String column_name, String value,
			int cols, int rows, View view, HTMLWriter writer)
			throws IOException {
		String rich_text_edit_id = view.getViewDef().getRichTextEditId();
		if (column_name.equals(rich_text_edit_id)) {
			writer.setAttribute("id", column_name);
			writer.setAttribute("style", "display:none;height:200px;");
		}
		writer.setAttribute("class", "form-control");
		writer.textAreaOpen(column_name, (rows > 0) ? Integer.toString(rows)
				: "5", (cols > 0) ? Integer.toString(cols) : "40");
		if (value != null) {
			writer.write(WriterBase.escape(value));
		}
		writer.tagClose();
		if (column_name.equals(rich_text_edit_id)) {
			writer.javascript("$('" + column_name + "')"
					+ ".validate=function(){CKEDITOR.instances['" + column_name
					+ "'].updateElement();return true}");
		}
	}

	@Override
	public boolean writeValue(View view, Map<String, Object> data,
			Request request) throws IOException {
		// Rich text is written raw so stored HTML renders; an empty or null value writes nothing
		// and returns false.
		if (m_is_rich_text) {
			String value = view.data().getString(m_name);
			if((value != null) && (value.length() > 0)) {
				request.writer.write(value);
				return true;
			} else {
				return false;
			}
		} else {
			return super.writeValue(view, data, request);
		}
	}
}

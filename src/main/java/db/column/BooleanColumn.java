package db.column;

import db.Form;
import db.Request;
import db.View;

import java.io.IOException;

import web.HTMLWriter;

/**
 * Renders a boolean column either as a checkbox or as a pair of radio buttons labelled with the
 * given yes and no strings.
 */
public class BooleanColumn extends ColumnBase<BooleanColumn> implements
		ColumnInputRenderer, ColumnLabelRenderer, ColumnValueRenderer {
	private boolean m_checkbox;
	private String[] m_values;
	private boolean m_label_with_input;

	/**
	 * Creates a BooleanColumn that displays its value as yes/no.
	 * 
	 * @param name
	 *            the column name
	 */
	public BooleanColumn(String name, boolean label_with_input) {
		super(name);
		m_label_with_input = label_with_input;
		m_checkbox = true;
		setValueRenderer(this, false);
	}

	/**
	 * Creates a BooleanColumn that displays its value as String values.
	 * 
	 * @param name
	 *            the column name
	 * @param yes
	 *            the value of yes
	 * @param no
	 *            the value if no
	 */
	public BooleanColumn(String name, String yes, String no) {
		super(name);
		m_values = new String[] { yes, no };
		setValueRenderer(this, false);
	}

	/**
	 * Writes nothing. When m_label_with_input is set, writeInput writes the display name itself.
	 */
	@Override
	public void writeLabel(ColumnBase<?> column, HTMLWriter writer)
			throws IOException {
	}

	@Override
	public boolean writeInput(View view, Form form, ColumnBase<?> column,
			View.Mode mode, String default_value, Request request)
			throws IOException {
		HTMLWriter writer = request.writer;
		// Only the first constructor sets m_checkbox. The second sets m_values instead, so exactly
		// one of the two forms is usable.
		if (m_checkbox) {
			writer.checkbox(m_name, m_label_with_input ? column
					.getDisplayName(true) : null,
					mode == View.Mode.EDIT_FORM && view.data().getBoolean(m_name),
					false);
			// An unchecked checkbox submits nothing. This hidden input, under a fresh unique name,
			// carries the column name in every submission.
			writer.hiddenInput("db_boolean" + writer.newID(), m_name);
		} else {
			if (m_label_with_input) {
				writer.write(column.getDisplayName(true));
				writer.space();
			}
			// The option values are always "true" and "false", matching Boolean.toString, so
			// EDIT_FORM preselects the stored value. Other modes preselect nothing.
			writer.radioButtons(m_name, m_values, new String[] { "true", "false" },
					mode == View.Mode.EDIT_FORM ? Boolean.toString(view.data().getBoolean(m_name))
							: null, null);
		}
		return true;
	}

	@Override
	public void writeValue(View view, ColumnBase<?> column, Request request)
			throws IOException {
		if (m_checkbox)
			request.writer.write(view.data().getBoolean(m_name) ? "yes" : "no");
		else
			request.writer.write(view.data().getBoolean(m_name) ? m_values[0]
					: m_values[1]);
	}
}

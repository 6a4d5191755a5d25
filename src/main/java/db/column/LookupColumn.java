package db.column;

import db.Filter;
import db.Form;
import db.Query;
import db.Request;
import db.SelectRenderer;
import db.View;

import java.io.IOException;
import java.sql.ResultSet;
import java.sql.SQLException;

import web.HTMLWriter;
import web.Select;

/**
 * Column holding the id of a row in another table. It displays one or more columns of that row.
 */
public class LookupColumn extends ColumnBase<LookupColumn> implements
		ColumnValueRenderer {
	public enum Mode {
		/**
		 * FILTER_FIRST writes a search box that fetches matching options. SELECT uses the
		 * SelectRenderer. TABLE writes a select-list view of the lookup table.
		 */
		FILTER_FIRST, SELECT, TABLE
	}

	private String m_base_url;
	private String m_column;
	private String[] m_columns;
	private String m_table;
	private String m_value_column;
	private String m_one_column;
	private Mode m_mode = Mode.SELECT;
	private String m_order_by;
	private String m_separator = " ";
	private boolean m_show_form_link;
	private String m_on_click_before;
	private String m_on_click_after;

	/**
	 * Constructs a LookupColumn that selects and orders by the display column.
	 * 
	 * @param name
	 *            column name in the database
	 * @param table
	 *            the other table to select keys/values from
	 * @param column
	 *            the name of the other column to display the value of
	 */
	public LookupColumn(String name, String table, String column) {
		// With no where clause, the lookup rows are ordered by the display column.
		this(name, table, column, new Query("*", table, null, column), column);
	}

	/**
	 * Constructs a LookupColumn using the given other table filter and sort order.
	 * 
	 * @param name
	 *            the name of the column in this view's primary table
	 * @param table
	 *            the lookup table
	 * @param column
	 *            name of column in lookup table
	 * @param where
	 *            filter for lookup table
	 * @param order_by
	 *            order by for lookup table
	 */
	public LookupColumn(String name, String table, String column, String where,
			String order_by) {
		this(name, table, column, new Query("*", table, where, order_by),
				order_by);
	}

	/**
	 * Constructs a LookupColumn with the specified query.
	 * 
	 * @param name
	 *            the name of the column
	 * @param table
	 *            the other table
	 * @param column
	 *            the column of the other table to display
	 * @param query
	 *            used to create select options
	 */
	public LookupColumn(String name, String table, String column, Query query,
			String order_by) {
		super(name);
		m_table = table;
		m_column = column;
		// column may list several columns, e.g. "first,last". Each is read separately in
		// lookupValue and joined with m_separator.
		m_columns = column.split(",");
		// By default the lookup id is read from this column of the current row. setOneColumn
		// changes that.
		m_one_column = name;
		m_order_by = order_by;
		// table may carry an alias after a space, e.g. "people p". The id column is then qualified
		// with the part before it: "people.id".
		int index = table.indexOf(' ');
		if (index == -1)
			m_value_column = table + ".id";
		else
			m_value_column = table.substring(0, index) + ".id";
		// The default input is a select over the query, showing column and submitting id.
		m_input_renderer = new SelectRenderer(query, column, "id");
		setValueRenderer(this, true);
	}

	protected String getArgs() {
		return m_table + "\t" + m_column;
	}

	public Mode getMode() {
		return m_mode;
	}

	public String getOrderBy(String from, boolean descending) {
		// One correlated subquery per order-by entry. A trailing " DESC" is stripped, and
		// direction comes only from descending. Example: order "last,first DESC", from "orders",
		// table "people", one column "person" gives "(SELECT last FROM people WHERE
		// orders.person=people.id),(SELECT first FROM people WHERE orders.person=people.id)".
		String[] order_by_columns = m_order_by.split(",");
		StringBuilder s = new StringBuilder();
		for (String order_by : order_by_columns) {
			if (s.length() > 0)
				s.append(',');
			s.append("(SELECT ");
			s.append(order_by.endsWith(" DESC") ? order_by.subSequence(0,
					order_by.length() - 5) : order_by);
			s.append(" FROM ");
			s.append(m_table);
			s.append(" WHERE ");
			s.append(from);
			s.append('.');
			s.append(m_one_column);
			s.append('=');
			s.append(m_value_column);
			s.append(')');
			if (descending)
				s.append(" DESC");
		}
		return s.toString();
	}

	public String lookupValue(String id, Request request) {
		// A null or empty id returns null, and writeValue then writes nothing.
		if (id == null || id.length() == 0)
			return null;
		ResultSet rs = request.db_2.select("SELECT " + m_column + " FROM "
				+ m_table + " WHERE " + m_value_column + "=" + id);
		StringBuilder s = new StringBuilder();
		try {
			// Non-null values from every matching row are joined. No match gives "", not null.
			while (rs.next())
				for (String column_name : m_columns) {
					String value = rs.getString(column_name);
					if (value != null) {
						if (s.length() > 0)
							s.append(m_separator);
						s.append(value);
					}
				}
			rs.getStatement().close();
		} catch (SQLException e) {
			// SQL failures are rethrown unchecked.
			throw new RuntimeException(e);
		}
		return s.toString();
	}

	public LookupColumn setAllowEditing() {
		((SelectRenderer) m_input_renderer).setEditViewDef(m_table);
		return this;
	}

	public LookupColumn setAllowNoSelection(boolean allow_no_selection) {
		((SelectRenderer) m_input_renderer)
				.setAllowNoSelection(allow_no_selection);
		return this;
	}

	public LookupColumn setBaseURL(String base_url) {
		m_base_url = base_url;
		return this;
	}

	public LookupColumn setFilter(Filter filter) {
		((SelectRenderer) m_input_renderer).setFilter(filter);
		return this;
	}

	public LookupColumn setFirstChoice(String first_choice,
			String first_choice_value) {
		((SelectRenderer) m_input_renderer).setFirstOption(first_choice,
				first_choice_value);
		return this;
	}

	@Override
	public LookupColumn setIsRequired(boolean is_required) {
		((SelectRenderer) m_input_renderer).setIsRequired(is_required);
		// The required flag is set on both the select and the column.
		return super.setIsRequired(is_required);
	}

	/**
	 * Set the display mode.
	 * 
	 * @param mode
	 *            the display notation
	 * @see Mode
	 */
	public LookupColumn setMode(Mode mode) {
		// Any mode other than SELECT drops the select renderer. The SelectRenderer setters must
		// therefore be called before this, not after.
		m_mode = mode;
		if (mode != Mode.SELECT)
			m_input_renderer = null;
		return this;
	}

	@Override
	public LookupColumn setOnChange(String on_change) {
		((SelectRenderer) m_input_renderer).setOnChange(on_change);
		return this;
	}

	public LookupColumn setOnClick(String on_click_before, String on_click_after) {
		m_on_click_before = on_click_before;
		m_on_click_after = on_click_after;
		return this;
	}

	public LookupColumn setOneColumn(String one_column) {
		m_one_column = one_column;
		return this;
	}

	/**
	 * @param separator
	 *            the separator to put in between column values
	 */
	public LookupColumn setSeparator(String separator) {
		m_separator = separator;
		return this;
	}

	public LookupColumn setShowFormLink(boolean show_form_link) {
		m_show_form_link = show_form_link;
		return this;
	}

	public LookupColumn setType(Select.Type type) {
		((SelectRenderer) m_input_renderer).setType(type);
		return this;
	}

	@Override
	public void writeInput(View.Mode m, String default_value, View v, Form f,
			Request request) throws IOException {
		// On Enter, the typed text is sent as a filter to the get_select command. The returned
		// options replace the span with id m_name + "select". Returning false keeps Enter from
		// submitting the form.
		if (m_mode == Mode.FILTER_FIRST)
			request.writer
					.write(
							"<div class=\"input-group\" style=\"margin-bottom:0\"><span class=\"input-group-addon\">")
					.icon("search")
					.write(
							"<input type=\"text\" onkeydown=\"if(event.keyCode==13){new Request({url:context+'/db?cmd=get_select&name=")
					.write(m_name).write("&db_view_def=")
					.write(m_table).write("&option_column=")
					.write(m_column).write("&filter='+this.value,method:'get',onSuccess:function(t){$('").write(m_name)
					.write("select').set('html',t)}}).send();return false;}\"> <span id=\"").write(m_name)
					.write("select\"></span></div>");
		else if (m_mode == Mode.TABLE) {
			// A hidden many_id input followed by a SELECT_LIST view of the lookup table.
			request.writer.setAttribute("id", "select list hidden");
			request.writer.hiddenInput("many_id", null);
			request.site.newView(m_table, request).setMode(View.Mode.SELECT_LIST)
					.writeComponent();
		} else
			m_input_renderer.writeInput(v, f, this, m, default_value, request);
	}

	@Override
	public void writeValue(View v, ColumnBase<?> column, Request request)
			throws IOException {
		// In ADD_FORM there is no stored row yet, so the id comes from the column default.
		String id = v.getMode() == View.Mode.ADD_FORM ? column
				.getDefaultValue(request) : v.data().getString(m_one_column);
		String value = lookupValue(v.getMode() == View.Mode.ADD_FORM ? column
				.getDefaultValue(request) : v.data().getString(m_one_column),
				request);
		// Precedence: form-link dialog, then base URL + id, then the on-click script with the id
		// between its two parts, else plain text.
		if (value != null)
			if (m_show_form_link) {
				request.writer.setAttribute("title", id);
				request.writer
						.aOnClick(
								value,
								"new Dialog({url:'"
										+ request.getContext()
										+ "/Views/"
										+ m_table
										+ "/component?db_mode="
										+ View.Mode.READ_ONLY_FORM
										+ "&db_key_value="
										+ id
										+ "'})");
			} else if (m_base_url != null)
				request.writer.a(value, m_base_url + id);
			else if (m_on_click_before != null)
				request.writer.aOnClick(value, m_on_click_before + id
						+ m_on_click_after);
			else
				request.writer.write(value);
	}
}

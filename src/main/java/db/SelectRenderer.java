/*
 * Renders a column either as an HTML select input on forms or as escaped plain text on read-only
 * pages. The options come from one of three sources, fixed by the constructor used: a collection
 * of SelectOption objects, a Query read through RowsSelect, or an array of texts with an optional
 * parallel array of values. The chained setters only store flags and strings. writeInput then
 * applies them while it builds and writes the select, and can add a pencil button that opens a
 * dialog for editing the option records. writeValue turns a stored value back into its option
 * text.
 */
package db;

import db.column.ColumnBase;
import db.column.ColumnInputRenderer;
import db.column.ColumnValueRenderer;

import java.io.IOException;
import java.util.Collection;
import java.util.Iterator;

import web.HTMLWriter;
import web.Select;
import web.SelectOption;

public class SelectRenderer implements ColumnInputRenderer, ColumnValueRenderer
{
	private boolean
		m_allow_no_selection,
		m_is_required;
	private String
		m_edit_view_def,
		m_first_option_text,
		m_first_option_value,
		m_on_change,
		m_option_column,
		m_value_col;
	private Collection<? extends SelectOption>
		m_options;
	private Filter
		m_filter;
	private Query
		m_query;
	private Select.Type
		m_type = Select.Type.SELECT;
	private String[]
		m_option_values,
		m_options_texts;
	private RowsSelectOptionRenderer
		m_option_renderer;

	public SelectRenderer(Collection<? extends SelectOption> options)
	{
		m_options = options;
	}

	public SelectRenderer(Query query, String option_column, String value_col)
	{
		m_query = query;
		m_option_column = option_column;
		m_value_col = value_col;
	}

	public SelectRenderer(String[] options)
	{
		m_options_texts = options;
	}

	public SelectRenderer(String[] options,
		String[] option_values)
	{
		m_options_texts = options;
		m_option_values = option_values;
	}

	public SelectRenderer setAllowNoSelection(boolean allow_no_selection)
	{
		m_allow_no_selection = allow_no_selection;
		return this;
	}

	public SelectRenderer setEditViewDef(String edit_view_def)
	{
		m_edit_view_def = edit_view_def;
		return this;
	}

	public SelectRenderer setFilter(Filter filter)
	{
		m_filter = filter;
		return this;
	}

	public SelectRenderer setFirstOption(String first_option_text,
		String first_option_value)
	{
		m_first_option_text = first_option_text;
		m_first_option_value = first_option_value;
		return this;
	}

	public SelectRenderer setIsRequired(boolean is_required)
	{
		m_is_required = is_required;
		return this;
	}

	public SelectRenderer setOnChange(String on_change)
	{
		m_on_change = on_change;
		return this;
	}

	public SelectRenderer setOptionRenderer(RowsSelectOptionRenderer
		option_renderer)
	{
		m_option_renderer = option_renderer;
		return this;
	}

	public SelectRenderer setType(Select.Type type)
	{
		m_type = type;
		return this;
	}

	public boolean writeInput(View view, Form form, ColumnBase<?> column,
		View.Mode mode, String default_value, Request request)
		throws IOException
	{
		Select select;
		String name = column.getName();
		// The option sources are checked in a fixed order: the collection first, then the query,
		// then the arrays.
		if (m_options != null)
		{
			select = new Select(name, m_options).setType(m_type);
			// Add forms preselect the column default, filter forms preselect nothing, and every
			// other mode preselects the stored value.
			if (mode == View.Mode.ADD_FORM)
				select.setSelectedOption(null, default_value);
			else if (mode != View.Mode.FILTER_FORM)
			{
				Iterator<? extends SelectOption> i = m_options.iterator();
				if (i.hasNext())
				{
					// If the first option has a null value, the options are treated as text-only,
					// so the stored value is matched against option texts instead of option
					// values.
					if (i.next().getValue() == null)
						select.setSelectedOption(view.data().getString(name),
							null);
					else
						select.setSelectedOption(null, view.data().getString(
							name));
				}
			}
		}
		else if (m_query != null)
		{
			// RowsSelect receives the query as SQL text, with the column to show and the column to
			// submit.
			select = new RowsSelect(name, m_query.toString(), m_option_column,
				m_value_col, request).setType(m_type);
			if (m_filter != null)
				((RowsSelect)select).setFilter(m_filter);
			if (m_option_renderer != null)
			{
				((RowsSelect)select).setOptionRenderer(m_option_renderer);
			}
			if (mode == View.Mode.ADD_FORM)
				select.setSelectedOption(null, default_value);
			else if (mode != View.Mode.FILTER_FORM)
				select.setSelectedOption(null, view.data().getString(name));
		}
		else
		{
			select = new Select(name, m_options_texts, m_option_values)
				.setType(m_type);
			// With arrays, only add and edit forms preselect. Matching is by text when no value
			// array exists, otherwise by value.
			if (mode == View.Mode.ADD_FORM)
				select.setSelectedOption(default_value, null);
			else if (mode == View.Mode.EDIT_FORM)
			{
				if (m_option_values == null)
					select.setSelectedOption(view.data().getString(name),
						null);
				else
					select.setSelectedOption(null, view.data().getString(
						name));
			}
		}
		HTMLWriter writer = request.writer;
		// The required and title attributes are set on the shared writer just before select.write
		// is called.
		if (m_is_required)
		{
			select.setIsRequired(true);
			writer.setAttribute("required", "yes");
			writer.setAttribute("title", column.getDisplayName(false));
		}
		if (m_first_option_text != null)
			select.addFirstOption(m_first_option_text, m_first_option_value);
		// Filter forms always allow an empty choice, so a filter can be left unset.
		if (m_allow_no_selection || mode == View.Mode.FILTER_FORM)
			select.setAllowNoSelection(true);
		if (m_on_change != null)
			select.setOnChange(m_on_change);
		select.write(request);
		// The edit button is skipped on filter forms and shown only when the edit view def has no
		// access policy or its policy allows edit buttons.
		if (m_edit_view_def != null && mode != View.Mode.FILTER_FORM)
		{
			AccessPolicy access_policy = request.site.getViewDef(
				m_edit_view_def).getAccessPolicy();
			if (access_policy == null || access_policy.showEditButtons(
				request))
			{
				writer.space();
				// Collect options for dialog and write button.
				StringBuilder options = new StringBuilder("column:'");
				options.append(column.getName());
				options.append("',db_view_def:'");
				options.append(view.getViewDef().getName());
				options.append('\'');
				if (mode == View.Mode.EDIT_FORM)
				{
					options.append(",db_key_value:");
					options.append(view.data().getString("id"));
				}
				String title = new StringBuilder("Edit ").append(request.site
					.getViewDef(m_edit_view_def)
					.getRecordNamePlural()).toString();
				writer.setAttribute("style", "vertical-align:baseline;");
				writer.setAttribute("title", title);
				writer.buttonIconOnClick("pencil", new StringBuilder("new" +
					" Dialog({title:'").append(HTMLWriter.escapeJavascriptString
					(title)).append("',width:'auto',url:context+'/Views/").append
					(m_edit_view_def).append("/component',").append(
					options.toString()).append("})").toString());
			}
		}
		return true;
	}

	/**
	 * The display text is resolved in order: a matching collection option, then a matching value
	 * in the arrays, then a database lookup through the query, and otherwise the raw value. Empty
	 * or null values write nothing.
	 */
	public void writeValue(View view, ColumnBase<?> column, Request request)
		throws IOException
	{
		String value;
		if (view.getMode() == View.Mode.ADD_FORM)
			value = column.getDefaultValue(request);
		else
			value = view.data().getString(column.getName());
		if (value == null || value.length() == 0)
			return;
		if (m_options != null)
		{
			for (SelectOption option: m_options)
			{
				if (value.equals(option.getValue()))
				{
					request.writer.write(encode(option.getText()));
					return;
				}
			}
		}
		// Text-only arrays have no values to match, so they fall through and the raw value is
		// printed.
		if (m_option_values != null)
		{
			for (int i = 0; i < m_option_values.length; i++)
			{
				if (value.equals(m_option_values[i]))
				{
					request.writer.write(encode(m_options_texts[i]));
					return;
				}
			}
		}
		// For example, value 3 runs lookupString(from, option_column, "value_col='3'"). When no
		// row matches, nothing is written.
		if (m_query != null)
		{
			value = request.db_2.lookupString(m_query.getFrom(),
				m_option_column, new StringBuilder(String.valueOf(m_value_col))
				.append("='").append(DBConnection.escape(value)).append("'")
				.toString());
			if (value != null)
				request.writer.write(encode(value));
			return;
		}
		request.writer.write(encode(value));
	}

	/**
	 * Escapes the five HTML-special characters, so a<b becomes a&lt;b. A null input returns null.
	 */
	private static String encode(String text)
	{
		if (text == null)
			return null;
		StringBuilder encoded = new StringBuilder(text.length());
		for (int i = 0; i < text.length(); i++)
		{
			char c = text.charAt(i);
			switch (c)
			{
			case '&':
				encoded.append("&amp;");
				break;
			case '<':
				encoded.append("&lt;");
				break;
			case '>':
				encoded.append("&gt;");
				break;
			case '"':
				encoded.append("&quot;");
				break;
			case '\'':
				encoded.append("&#39;");
				break;
			default:
				encoded.append(c);
			}
		}
		return encoded.toString();
	}
}

package db;

import db.column.Column;
import db.column.ColumnBase;
import db.column.ColumnInputRenderer;
import db.column.ColumnValueRenderer;

import java.io.IOException;
import java.util.Iterator;

import web.HTMLWriter;
import web.SelectOption;

/**
* A collection of SelectOption's, usually SelectOption's loaded from a query.
* <p>
* For example, suppose we have a table of countries.  We can select all the countries of North 
* America and populate a combo box with the country names by passing an Options object for the 
* country table with a North America select query.  Then call getOptionByText() on the 
* Options object to get the SelectOption for a given country name.
* <p>
* {@link db.Query Query} rows can be used to populate an Options object.  If we pass the 
* query to the Options constructor to create a {@link db.DBObjects DBObjects} object, then 
* each row of the query will be used to instantiate an {@link db.Option Option} object.  
* Therefore, the query must select the <code>id</code> and <code>text</code> columns to 
* contain the option's ID and text.
* <p>
* {@link #newColumn} returns a Column definition that can be rendered with a combo box with the Options' 
* values and, if editing is allowed, a button for editing the options.  Clicking the edit button launches 
* a dialog showing the options view.
*/

public class Options
	extends DBObjects<SelectOption>
	implements ColumnInputRenderer, ColumnValueRenderer
	{
	// Private data
	private boolean m_allow_editing;
	private boolean m_allow_no_selection;

	// Public methods

	/**
	* Instantiate an Options object for the given Query.
	* @param query The query.
	* @param allow_no_selection true to include "no selection" in the list of options, or false 
	*   to specifically exclude "no selection".
	* @param site Site object.
	*/
	public Options(Query query, boolean allow_no_selection, Site site)
		{
		this(query.getFirstTable(), query, allow_no_selection, site);
		}

	/**
	* Instantiate an Options object for the given Query.
	* @param name The name of the option table.
	* @param query The query.
	* @param allow_no_selection true to include "no selection" in the list of options, or false 
	*   to specifically exclude "no selection".
	* @param site Site object.
	*/
	public Options(String name, Query query, boolean allow_no_selection, Site site)
		{
		super(name, query, Option.class, site);
		m_allow_no_selection = allow_no_selection;
		} // end constructor

	/**
	* Get the option having the given text.
	* @param text The text of the desired option.
	* @return The SelectOption having the given text.
	*/
	public SelectOption getOptionByText(String text)
		{
		// Options are loaded lazily on the first lookup. The first option with matching text wins,
		// and null is returned when none matches. text must not be null.
		if(m_objects == null)
			load();
		for(SelectOption option : m_objects)
			{
			if(text.equals(option.getText()))
				return option;
			}
		return null;
		} // end getOptionByText()

	/**
	* Get the option having the given value.
	* @param option_value The value of the desired option.
	* @return The SelectOption having the given value.
	*/
	public SelectOption getOptionByValue(String option_value)
		{
		if(m_objects == null)
			load();
		for(SelectOption option : m_objects)
			{
			// Options whose value is null never match here.
			if(option_value.equals(option.getValue()))
				return option;
			}
		return null;
		} // end getOptionByValue()

	/**
	 * Returns a ColumnBase configured to display as a combo box with the values of the option table 
	 * specified in the constructor.  If specified by setAllowEditing(), the column also includes a 
	 * button with a pencil icon for editing the options.
	 *
	 * @param name Name of the column.
	 * @return A ColumnBase object to render the combo box.
	 */
	public Column newColumn(String name)
		{
		// This Options object renders both the input and the displayed value, so both use the same
		// loaded option list.
		return new Column(name)
			.setInputRenderer(this)
			.setValueRenderer(this,false);
		}

	/**
	 * Specify whether the input combo box is followed by an icon that displays a dialog for editing 
	 * the table options.
	 * @param allow_editing True to allow editing, false to not allow editing.  Default is false
	 * @return this
	 */
	public Options setAllowEditing(boolean allow_editing)
		{
		m_allow_editing = allow_editing;
		return this;
		} // end setAllowEditing()

	public boolean writeInput(
		View view,
		Form form,
		ColumnBase<?> column,
		View.Mode view_mode,
		String default_value,
		Request request)
		throws IOException
		{
		// The select box is written first, so the edit button always follows it.
		new SelectRenderer(getObjects())
			.setAllowNoSelection(m_allow_no_selection)
			.writeInput(view, form, column, view_mode, default_value, request);

		if(m_allow_editing)
			{
			HTMLWriter writer = request.writer;

			writer.space();

			// Build the options block passed to the edit Dialog.
			StringBuilder options = new StringBuilder();
			options.append("column:'").append(column.getName()).append('\'');
			options.append(",db_view_def:'");
			options.append(view.getViewDef().getName());
			options.append('\'');
			// Only an edit form has a current record, so the key is added only there. It is
			// appended unquoted, as a bare JavaScript value.
			if(view_mode == View.Mode.EDIT_FORM)
				{
				options.append(",db_key_value:");
				options.append(view.data().getString("id"));
				}

			String title = "Edit " +
				request.site.getViewDef(m_query.getFirstTable()).getRecordNamePlural();
			writer.setAttribute("style", "vertical-align:baseline;");
			writer.setAttribute("title", title);
			// The dialog loads the component of the option table, which is the query's first
			// table. The title is escaped for the JavaScript string.
			writer.buttonIconOnClick("pencil", "new Dialog({title:'" +
				HTMLWriter.escapeJavascriptString(title) +
				"',width:'auto',url:context+'/Views/" + m_query.getFirstTable() + "/component'," +
				options.toString() + ",column:'" + column.getName() + "'})");
			}

		// This renderer always reports that it wrote an input.
		return true;
		} // end writeInput()

	public void writeValue(View view, ColumnBase<?> column, Request request)
		throws IOException
		{
		String value = view.data().getString(column.getName());
		if(m_objects == null)
			load();
		for(SelectOption option : m_objects)
			{
			// Options without a value are matched by their text. Page returns a null value, so
			// pages match by name. If nothing matches, nothing is written. value must not be null.
			if(value.equals(option.getValue() != null ? option.getValue() : option.getText()))
				{
				request.writer.write(HTMLWriter.escape(option.getText()));
				return;
				}
			}
		}

	} // end Options

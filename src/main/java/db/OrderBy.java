package db;

import db.column.ColumnBase;
import db.column.LookupColumn;

import web.Util;

/**
* The OrderBy class generates an ORDER BY for data queries.
* It holds a list of sort columns, each ascending or descending and optionally with NULLS FIRST.
* <p>
* The {@link #buildOrderBy} method generates an order-by SQL string for a query in which the 
* given column is moved to the end of the existing sort list.
*/
public class OrderBy
	{
	// Private data

	private String[] m_column_names;
	/**
	 * The three arrays are parallel: index i describes one sort column. Every constructor and
	 * set() keeps their lengths equal.
	 */
	private boolean[] m_descending;
	private boolean[] m_nulls_first;

	// Public methods

	/**
	* Instantiate an empty OrderBy object.
	*/
	public OrderBy()
		{
	    m_column_names = new String[] {};
	    m_descending = new boolean[] {};
	    m_nulls_first = new boolean[] {};
		}

	/**
	* Instantiate an OrderBy object for the given column, ascending order, without NULLS FIRST.
	* @param column_name Name of the column to order by
	*/
	public OrderBy(String column_name)
		{
		this(column_name, false, false);
		}

	/**
	* Instantiate an OrderBy object for the given column and sort order, without NULLS FIRST.
	* @param column_name Name of the column to order by.
	* @param descending true for descending, false for ascending.
	*/
	public OrderBy(String column_name, boolean descending)
		{
		this(column_name, descending, false);
		}

	/**
	* Instantiate an OrderBy object for the given column and sort order.
	* @param column_name Name of the column to order by.
	* @param descending true for descending, false for ascending.
	* @param nulls_first true to add NULLS FIRST to the column. 
	*/
	public OrderBy(String column_name, boolean descending, boolean nulls_first)
		{
	    m_column_names = new String[] { column_name };
	    m_descending = new boolean[] { descending };
	    m_nulls_first = new boolean[] { nulls_first };
		}

	// Private methods

	/**
	* Append the column name, "DESC", and "NULLS FIRST" if applicable to a string builder.
	* @param sb The string builder.
	* @param i  The column index.
	*/
	private void append(StringBuilder sb, int i)
		{
		sb.append(m_column_names[i]);
		if(m_descending[i])
			sb.append(" DESC");
		if(m_nulls_first[i])
			sb.append(" NULLS FIRST");
		}

	/**
	* Append the display name and sort icon to a string builder.
	* The display name is either the column's display name or one derived from the column name.
	* @param sb          The string builder.
	* @param column_name Name of the column to display.
	* @param descending  True if sorting is descending.
	* @param context     Servlet request context.
	* @param view        The view holding the column.
	*/
	static public void appendDisplayName(StringBuilder sb, String column_name, boolean descending, String context, View view)
		{
		ColumnBase<?> column = view.getColumn(column_name);
		sb.append(column == null ? ColumnBase.getDisplayName(column_name, true) :
			column.getDisplayName(true));
		sb.append(" <img src=\"");
		sb.append(context);
		if(descending)
			sb.append("/images/sort_up.gif");
		else
			sb.append("/images/sort_down.gif");
		sb.append("\" border=\"0\" style=\"margin-bottom:3px;\" />");
		}

	// Public methods

	/**
	* Append the column display names and sort icons to a string builder.
	* The display names are those written by {@link #appendDisplayName appendDisplayName() }
	* @param display_names The string builder.
	* @param column_name   Name of the column to be appended at the end of the sort list.
	* @param descending    True if sorting is descending.
	* @param context       Servlet request context.
	* @param view          The view holding the columns.
	*/
	public void appendDisplayNames(StringBuilder display_names, String column_name, boolean descending, String context,
		View view)
		{
		int num_appended = 0;
		for(int i = 0; i < m_column_names.length; ++i)
			{
			// The order here matches buildOrderBy(), so the labels line up with the generated SQL.
			// Labels are separated by spaces.
			if(!column_name.equals(m_column_names[i]))
				{
				if(num_appended > 0)
					display_names.append(' ');
				appendDisplayName(display_names, m_column_names[i], m_descending[i], context, view);
				++num_appended;
				}
			}
		if(num_appended > 0)
			display_names.append(' ');
		appendDisplayName(display_names, column_name, descending, context, view);
		}

	/**
	* Return order-by SQL text for the given column.
	* The returned SQL includes all other sort columns before the given column.
	* @param column_name Name of the column to be appended at the end of the sort list.
	* @param descending True if sorting is descending.
	* @return The SQL text for the ORDER BY clause.
	*/
	public String buildOrderBy(String column_name, boolean descending)
		{
		StringBuilder sb = new StringBuilder();

		int num_appended = 0;
		for(int i = 0; i < m_column_names.length; ++i)
			{
			// The chosen column is removed from its old place and appended last. For example, "a,b
			// DESC,c" with buildOrderBy("b", false) gives "a,c,b".
			if(!column_name.equals(m_column_names[i]))
				{
				if(num_appended > 0)
					sb.append(',');
				append(sb, i);
				++num_appended;
				}
			}
		if(num_appended > 0)
			sb.append(',');

	    // The moved column takes only the direction passed in. Its old DESC and NULLS FIRST are
	    // not carried over.
	    sb.append(column_name);
	    if(descending)
	    	sb.append(" DESC");

	    return sb.toString();
		}

	/**
	* Returns the name of the column sorted at the given position.
	* @param position Position of the column in the sort list.
	* @return Name of the column.
	*/
	public String columnName(int position)
		{
		// position must be below size().
		return m_column_names[position];
		}

	/**
	* Return whether the columns in this OrderBy equal the columns of another OrderBy.
	* @return True if the same columns.
	*/
	public boolean columnsEqual(OrderBy order_by)
		{
		if(m_column_names.length != order_by.m_column_names.length)
			return false;

  		// The comparison ignores direction and NULLS FIRST.
  		for(int i = 0, n = m_column_names.length; i < n; ++i)
			if(!m_column_names[i].equals(order_by.m_column_names[i]))
				return false;
  		return true;
		}

	/**
	* Return whether a column is being sorted descending.
	* @param position Position of the column in the sort list.
	* @return True if descending, false if not descending (ascending).
	*/
	public boolean descending(int position)
		{
		return m_descending[position];
		}

	/**
	* Get the position of the column within the sort list.
	* @param column_name name of the column.
	* @return Position of the column within the sort list. Non-negative if in the sort list, -1 if not in the sort list.
	*/
	public int indexOf(String column_name)
		{
		return Util.indexOf(m_column_names, column_name);
		}

	/**
	* Set the sort order
	* @param order_by SQL ORDER BY text string.
	*/
	public void set(String order_by)
		{
	    // The text is split on commas with no trimming, so "a, b" yields " b". Suffixes are
	    // matched case-sensitively. An empty string gives one empty column name.
	    m_column_names = order_by.split(",");
	    m_descending = new boolean[m_column_names.length];
	    m_nulls_first = new boolean[m_column_names.length];
	    for(int i = 0; i < m_column_names.length; ++i)
	    	{
	    	// NULLS FIRST is stripped before DESC because append() writes it last. "d DESC NULLS
	    	// FIRST" becomes "d", descending, nulls first.
	    	if(m_column_names[i].endsWith(" NULLS FIRST"))
	    		{
	    		m_nulls_first[i] = true;
	    		// 12 is the length of " NULLS FIRST".
	    		m_column_names[i] = m_column_names[i].substring(0,m_column_names[i].length()-12);
	    		}
	    	if(m_column_names[i].endsWith(" DESC"))
	    		{
	    		m_descending[i] = true;
	    		// 5 is the length of " DESC".
	    		m_column_names[i] = m_column_names[i].substring(0,m_column_names[i].length()-5);
	    		}
	    	}
		} // end set()

	/**
	* Get the number of sort columns.
	* @return The number of columns.
	*/
	public int size()
		{
		return m_column_names.length;
		}

	public String toQueryString(View view, Request request)
		{
		ColumnBase<?> column;
		StringBuilder sb = new StringBuilder();

		for(int i = 0; i < m_column_names.length; i += 1)
			{
			if(i > 0)
		    	sb.append(',');

			column = view.getColumn(m_column_names[i]);
			// A LookupColumn builds its own ORDER BY from the view's FROM. Other columns may
			// override the text for each direction. Otherwise the stored name and flags are used.
			if(column != null && column instanceof LookupColumn)
				sb.append(((LookupColumn)column).getOrderBy(view.getFrom(),
					m_descending[i]));
		    else if(column != null && m_descending[i] &&
		    		null != column.getOrderByDesc())
		    	sb.append(column.getOrderByDesc());
		    else if(column != null && !m_descending[i] &&
		    		null != column.getOrderBy())
		    	sb.append(column.getOrderBy());
		    else
				append(sb, i);
			}
		return sb.toString();
		}

	/**
	 * The output uses the same format that set() parses, so it round-trips.
	 */
	public String toString()
		{
		StringBuilder sb = new StringBuilder();

		for(int i = 0; i < m_column_names.length; ++i)
			{
			if(i > 0)
		    	sb.append(',');
		   	append(sb, i);
			}

		return sb.toString();
		} // end toString

	} // end OrderBy

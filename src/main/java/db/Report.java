package db;

import db.column.ColumnBase;

import java.io.IOException;
import java.text.NumberFormat;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;

import web.HTMLWriter;

/**
 * Renders a view's query as an HTML table or CSV, with optional side-by-side tables and a totals
 * row.
 */
public class Report
{
	/**
	 * Formats for a summed column's total; any other type passed to addSum prints the raw double.
	 */
	public static final int SUM_INT = 0;
	public static final int SUM_CURRENCY = 1;
	public static final int SUM_PERCENT = 2;
	
	private Request m_request;
	protected View m_view;
	/**
	 * m_column_names must be set before write(); it stays null when the request has no col
	 * parameter.
	 */
	protected String m_column_names[], m_ids[], m_where;
	protected boolean m_csv_mode;
	protected ReportFilter m_filter;

	private NumberFormat m_format = NumberFormat.getCurrencyInstance(Locale.US);
	private int m_num_columns;
	private Map<String, Integer> m_sums = new HashMap<String, Integer>();
	/**
	 * -1 until writeHead opens the first HTML table; afterwards marks that table so it can be
	 * closed later.
	 */
	private int m_table_mark = -1;
	private boolean m_select_relationships = true;

	/**
	 * Reads id, col and mode from the request. Each col must be a word or table.word, so
	 * "people.name" passes and "name desc" throws.
	 */
	public
	Report(
		View view,
		Request request)
	{
		m_view = view;
		m_request = request;

		// get id(s)
		m_ids = request.request.getParameterValues("id");
			
		// get col: column names, each one optionally prefixed by its table
		m_column_names = request.request.getParameterValues("col");
		if ( m_column_names != null) {
			for ( String column_name : m_column_names) {
				if ( !column_name.matches("\\w+(\\.\\w+)?")) {
					throw new RuntimeException("invalid column " + column_name);
				}
			}
		}
		
		// csv?
		m_csv_mode = "csv".equals(request.getParameter("mode"));
	}
	
	public void
	addSum(
		String column,
		int type)
	{
		m_sums.put(column, type);
	}
	
	protected void
	appendSelect(
		StringBuilder select,
		StringBuilder order_by)
	{
		// set the select & order-by columns
		for ( int i = 0; i < m_column_names.length; i++) {
			if  ( i > 0) {
				select.append(',');
			}
			select.append(m_column_names[i]);
			// Columns containing a space are selected but left out of the order-by.
			if ( m_column_names[i].indexOf(' ') == -1) {
				if ( order_by.length() > 0) {
					order_by.append(',');
				}
				order_by.append(m_column_names[i]);
			}
		}
	}
	
		/**
		 * Joins a relationship only if it or a descendant supplies a selected column, and returns
		 * whether it joined.
		 */
		private boolean
	leftJoinRelationships(
		Query query,
		Relationship relationship,
		Request request)
	{
		boolean has_column = false;
		
		// do the relationship's children first so that parent joins are in the correct order
		Iterator iterator = relationship.getMany(request).getRelationships().iterator();
		
		while ( iterator.hasNext()) {
			Relationship r = (Relationship)iterator.next();
			has_column |= leftJoinRelationships(query, r, request);
		}		
		
		// If a descendant was joined, this relationship is joined as well, whatever its own
		// columns.
		if ( !has_column) {
			// has_column check on just the 'parent' table columns
			String prefix = relationship.one.getFrom() + ".";
				
			for ( String column_name : m_column_names) {
				if ( column_name.startsWith(prefix)) {
					has_column = true;
					break;
				}
			}
		}
		
		if ( has_column) {
			relationship.leftJoin(query, request);
		}
			
		return has_column;
	}

	public Report
	setColumnNames(
		String[] columns)
	{
		m_column_names = columns;
		
		return this;
	}

	public Report
	setCSVMode()
	{
		m_csv_mode = true;
		
		return this;
	}
	
	public Report
	setFilter(
		ReportFilter filter)
	{
		m_filter = filter;
		
		return this;
	}
	
	public Report
	setNumColumns(
		int num_columns)
	{
		m_num_columns = num_columns;
		
		return this;
	}
	
	public Report
	setSelectRelationships(
		boolean select_relationships)
	{
		m_select_relationships = select_relationships;
		
		return this;
	}
	
	public Report
	setWhere(
		String where)
	{
		m_where = where;
		
		return this;
	}
	
	public void
	write()
		throws IOException
	{
		ColumnBase<?>[] columns = new ColumnBase[m_column_names.length];
		String[] previous, values;
		double[] sums;
		int rows_per_column = 0;
		String select, order_by, filter;
		Query query;

		previous = new String[m_column_names.length];
		sums = new double[m_column_names.length];
		values = new String[m_column_names.length];

		HTMLWriter writer = m_request.writer;

		// build the select and order-by lists
		StringBuilder select_sb = new StringBuilder();
		StringBuilder order_by_sb = new StringBuilder();
		
		appendSelect(select_sb, order_by_sb);

		select = select_sb.toString();
		order_by = order_by_sb.toString();
		
		// build the query
		query = new Query(select, m_view.getViewDef().getSelectFrom(), m_where, null);
		
		// skip relationships?
		if ( m_select_relationships) {
			for ( Relationship relationship : m_view.getRelationships()) {
				leftJoinRelationships(query, relationship, m_request);
			}
		}
		
		// add order by
		query.addOrderBy(order_by);
		
		// should i restrict the dataset by id?
		if ( m_ids != null && m_ids.length > 0) {
			StringBuilder where;
		
			where = new StringBuilder(m_view.getFrom());
			where.append(".id IN (");
			
			for ( int i = 0; i < m_ids.length; i++) {
				if ( i > 0) {
					where.append(',');
				}
				// ids come from the request, so quote and escape them
				where.append('\'').append(DBConnection.escape(m_ids[i])).append('\'');
			}
			
			where.append(')');
			query.andWhere(where.toString());
		}
		
		// get the filter for the fixed fields
		if ( ( filter = m_view.getState().getBaseFilter()) != null) {
			query.andWhere(filter);
		}
		
		// get the filter for the criteria fields
		if ( ( filter = m_view.getState().filter) != null) {
			query.andWhere(filter);
		}
		
		m_view.select(query);
		
		// collect the columns
		for ( int i = 0; i < m_column_names.length; i++) {
			columns[i] = m_view.getColumn(m_column_names[i]);
		}
		
		// and write it
		if ( m_num_columns > 0) {
			// Rows are split evenly across m_num_columns tables, rounded up: 45 rows over 2 gives
			// 23 per table. The count ignores m_filter and duplicate skipping.
			rows_per_column = (int)Math.ceil((double)m_request.db_2.countRows(query.getFrom(), query.getWhere())/(double)m_num_columns);
			writer.write("<table width=\"100%\"><tr><td valign=\"top\">");
		}
		
		writeHead(columns);

		for ( ; m_view.next(); ) {
			int i, n;
			
			if ( m_filter != null && !m_filter.accept(m_view, m_request)) {
				continue;
			}

			for ( i = 0; i < m_column_names.length; i++) {
				// Values are read by result position, so appendSelect must keep m_column_names'
				// order.
				values[i] = m_view.data().getString(i + 1);
				
				// Only columns registered with addSum are totalled. Empty values are skipped, and
				// anything non-numeric throws NumberFormatException.
				if ( m_sums.get(m_column_names[i]) != null && values[i].length() > 0) {
					sums[i] += Double.parseDouble(values[i]);
				}
			}
			
			if ( m_csv_mode) {
				int num_columns = 0;
			
				for ( i = 0; i < m_column_names.length; i++) {
					// don't include hidden fields in the output
					if ( columns[i] != null && columns[i].isHidden(m_request)) {
						continue;
					}
					
					if ( num_columns > 0) {
						writer.write(',');
					}
					writer.write('\"');
					
					m_view.writeColumnHTML(m_column_names[i]);
					
					writer.write('\"');
					
					num_columns++;
				}
				
				// and terminate the row
				writer.write('\n');
			}
			else { // html mode
				// skip duplicated top-level data
				for ( n = values.length, i = 0; i < n && values[i].equals(previous[i]); i++) {
					// do nothing
				}
				
				// i is the first column that differs from the previous row. Values are never null
				// and previous starts null, so the first row prints in full. A row matching in
				// every column is dropped.
				if ( i == values.length) {
					continue;
				}
				
				writer.write("<tr class=\"report_cells\">");
	
				// mark the columns that are duplicates (to make it easier to read)
				for ( int j = 0; j < i; j++) {
					writer.write("<td>&nbsp;</td>");
					previous[j] = values[j];
				}
				
				for ( ; i < m_column_names.length; i++) {
					// don't include hidden fields in the output
					if ( columns[i] != null) {
						if ( columns[i].isHidden(m_request)) {
							continue;
						}
					
						if ( columns[i].getAlign() != null) {
							writer.setAttribute("align", columns[i].getAlign());
						}
					}
					
					writer.tagOpen("td");
					
					if ( !m_view.writeColumnHTML(m_column_names[i])) {
						writer.nbsp();
					}
									
					writer.tagClose();
					
					// and set the value
					previous[i] = values[i];
				}
	
				writer.write("</tr>");
	
				// Starts a new side-by-side table after every rows_per_column result rows, counted
				// by result-set position, unless this was the last row.
				if ( m_num_columns > 0 && (m_view.data().getRow() % rows_per_column) == 0 && !m_view.data().isLast()) {
					writeHead(columns);
					
					// Clearing the first remembered value makes the new table's first row print in
					// full.
					previous[0] = null;
				}
			}
		
			// and flush the writer occasionally to reduce memory
			if ( m_view.data().getRow() % 20 == 0) {
				// The count uses result-set position, so filtered or duplicate rows still advance
				// it.
				writer.flush();
			}
		}
		
		// set the totals
		if ( m_sums.size() > 0) {
			int num_columns = 0;
			Integer type;
			
			if ( !m_csv_mode) {
				writer.write("<tr>");
			}
			
			// Each visible column gets one cell. Summed columns show their total, the first
			// visible column shows "total" when not summed, and other cells are blank.
			for ( int i = 0; i < columns.length; i++) {
				// don't include hidden fields in the output
				if ( columns[i] != null) {
					if ( columns[i].isHidden(m_request)) {
						continue;
					}
					
					if ( columns[i].getAlign() != null && !m_csv_mode) {
						writer.setAttribute("align", columns[i].getAlign());
					}
				}
	
				// add the cell separator if needed
				if ( m_csv_mode) {
					if ( num_columns > 0) {
						writer.write(',');
					}
				}
				else {
					writer.tagOpen("td");
				}
				
				// is this a column we sum?
				if ( ( type = m_sums.get(m_column_names[i])) != null) {
					if ( type == SUM_INT) {
						writer.write((int)sums[i]);
					}
					else if ( type == SUM_CURRENCY) {
						writer.write(m_format.format(sums[i]));
					}
					else if ( type == SUM_PERCENT) {
						writer.write(sums[i]);
						writer.write("%");
					}
					else {	
						writer.write(sums[i]);
					}
				}
				
				else if ( num_columns == 0) {
					writer.write("total");
				}
				else if ( !m_csv_mode){
					writer.nbsp();
				}
				
				if ( !m_csv_mode) {
					writer.tagClose();
				}
				
				num_columns++;
			}
			
			if ( !m_csv_mode) {
				writer.write("</tr>");
			}
		}
		
		// finish off the table
		if ( !m_csv_mode) {
			writer.tagsCloseTo(m_table_mark);
		}
		if ( !m_csv_mode && m_num_columns > 0) {
			writer.write("</td></tr></table>");
		}
	}
	
		/**
		 * Writes the column headings. In HTML mode, each call after the first also closes the
		 * previous table and starts the next side-by-side cell.
		 */
		private void
	writeHead(
		ColumnBase<?>[] columns)
		throws IOException
	{
		HTMLWriter writer = m_request.writer;
	
		if ( m_csv_mode) {
			Rows data = m_view.data();
			int num_columns = 0;
	
			for ( int i = 0; i < m_column_names.length; i++) {
				// don't include hidden fields in the output
				if ( columns[i] != null) {
					if ( columns[i].isHidden(m_request)) {
						continue;
					}
				}
			
				// add the cell separator if needed
				if ( num_columns > 0) {
					writer.write(',');
				}
				
				writer.write((columns[i] == null) ? ColumnBase.getDisplayName(data.getColumnName(i + 1), false) : columns[i].getDisplayName(false));

				num_columns++;
			}
				
			// and terminate the row
			writer.write('\n');
		}
		else {
			// close the previous table when drawing multiple columns of tables
			if ( m_table_mark != -1) {
				writer.tagsCloseTo(m_table_mark);
				writer.write("</td><td valign=\"top\">");
			}

			writer.setAttribute("class", "report");
			m_table_mark = writer.tagOpen("table");
			writer.write("<thead><tr class=\"db_columnheads\">");
			
			m_view.setSubmitSort(true);
				
			Rows data = m_view.data();
			
			// write each column head
			for ( int i = 0; i < m_column_names.length; i++) {
				// don't include hidden fields in the output
				if ( columns[i] != null) {
					if ( columns[i].isHidden(m_request)) {
						continue;
					}
				}
				
				m_view.writeColumnHead(data.getColumnName(i + 1), true);
			}
			
			writer.write("</tr></thead>");
		}
	}
}

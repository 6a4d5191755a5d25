/*
 * Writes a column's date value in the pattern given to the constructor, using one SimpleDateFormat
 * for all calls.
 */
package db;

import db.column.ColumnBase;
import db.column.ColumnValueRenderer;

import java.io.IOException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;

public class SimpleDateValueRenderer implements ColumnValueRenderer
{
	private DateFormat
		m_date_format;

	public SimpleDateValueRenderer(String format)
	{
		m_date_format = new SimpleDateFormat(format);
	}

	public void writeValue(View view, ColumnBase<?> column, Request request)
		throws IOException
	{
		java.util.Date date = view.data().getDate(column.getName());
		// A null date writes nothing.
		if (date != null)
			request.writer.write(m_date_format.format(date));
	}
}

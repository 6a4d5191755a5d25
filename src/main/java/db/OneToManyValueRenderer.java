package db;

import db.column.ColumnBase;
import db.column.ColumnValueRenderer;

import java.io.IOException;
import java.sql.ResultSet;
import java.sql.SQLException;

import web.HTMLWriter;

/**
* A column value renderer that displays a list of associated rows from a 'many' table in a 'one' 
* table in a single column.
*/
public class OneToManyValueRenderer
	implements ColumnValueRenderer
	{
	// Private data
	private String m_column;
	private String m_delimeter = ", ";
	private String m_many_column;
	private String m_many_table;
	private String m_one_column;

	/**
	* Instantiate a OneToManyValueRenderer object
	* @param column The column in the 'many' table to be displayed.
	* @param many_table The 'many' table.
	* @param many_column The lookup column in the 'many' table.
	* @param one_column The join column in this 'one' table.
	*/
	public OneToManyValueRenderer(String column, String many_table, String many_column, String one_column)
		{
		m_column = column;
		m_many_column = many_column;
		m_many_table = many_table;
		m_one_column = one_column;
		} // end constructor

	/**
	* Specify the delimeter between column values.  Default is ", ".
	* @param delimeter The delimeter between column values.
	* @return this
	*/
	public OneToManyValueRenderer setDelimeter(String delimeter)
		{
		m_delimeter = delimeter;
		return this;
		} // end setDelimeter()

	public void writeValue(View view, ColumnBase<?> column, Request request)
		throws IOException
		{
		try	{
			String one_value = view.data().getString(m_one_column);
			// An empty 'one' value becomes "=NULL", which matches no rows in SQL, so nothing is
			// written. Only the value is escaped. Column and table names go in verbatim and must
			// be valid SQL identifiers. getString() must not return null here.
			ResultSet rs = request.db_2.select("SELECT " + m_column + " FROM " + m_many_table + 
				" WHERE " + m_many_column + "=" + (one_value.length() == 0 ? "NULL" : "'" + DBConnection.escape(one_value) + "'"));
			while(rs.next())
				{
				// The delimiter goes before every row except the first, e.g. "a, b, c".
				if(!rs.isFirst())
					request.writer.write(m_delimeter);
				request.writer.write(HTMLWriter.escape(rs.getString(1)));
				}
			}
		catch(SQLException e)
			{
			// SQL errors are rethrown unchecked, since only IOException may be declared.
			throw new RuntimeException(e);
			}
		} // end writeValue()

	} // end OneToManyValueRenderer

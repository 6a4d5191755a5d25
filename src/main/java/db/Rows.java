/*
 * Wraps a JDBC result set for one connection, turning SQL exceptions into unchecked ones or
 * fallback values. select runs a query, reusing the current statement once a result exists;
 * callers then step with next and read columns by name or 1-based index. getString renders values
 * as display text: booleans as yes/no, dates as MM/dd/yyyy, nulls as empty. The position checks
 * and next return false before any select, while most column getters need a prior select.
 */
package db;

import java.sql.Date;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Time;
import java.sql.Timestamp;
import java.sql.Types;
import java.text.SimpleDateFormat;
import java.util.Calendar;

public class
Rows
{
	private DBConnection m_db;
	/**
	 * Null until the first select; close and the position methods check for that.
	 */
	private ResultSet m_rs;

	public
	Rows(
		DBConnection db)
	{
		m_db = db;
	}

	public void
	close()
	{
		if ( m_rs != null) {
			try {
				// Closing the statement also closes its result set under JDBC rules.
				m_rs.getStatement().close();
			}
			catch ( SQLException se) {
				throw new RuntimeException(se);
			}
		}
	}

	public boolean
	getBoolean(
		String columnName)
	{
		// Unlike most getters, a failed lookup yields false rather than an exception, so a missing
		// column reads as false.
		try {
			return m_rs.getBoolean(columnName);
		}
		catch ( SQLException se) {
			return false;
		}
	}

	public boolean
	getBoolean(
		int columnIndex)
	{
		try {
			return m_rs.getBoolean(columnIndex);
		}
		catch ( SQLException se) {
			return false;
		}
	}

	public Calendar
	getCalendar(
		String columnName)
	{
		Calendar cal;
		Date d;

		// create the date
		cal = Calendar.getInstance();

		try {
			// A SQL null date returns null rather than a calendar left at the current time.
			if ( ( d = m_rs.getDate(columnName)) == null) {
				return null;
			}
			cal.setTime(d);
		}
		catch ( SQLException se) {
			throw new RuntimeException(se);
		}

		return cal;
	}

	public int
	getColumnIndex(
		String columnName)
	{
		// -1 signals an unknown column; getString(int) turns -1 into an empty string.
		try {
			return m_rs.findColumn(columnName);
		}
		catch ( SQLException se) {
			return -1;
		}
	}

	public String
	getColumnName(
		int column_index)
	{
		try {
			// Indexes are 1-based, as in JDBC.
			return m_rs.getMetaData().getColumnName(column_index);
		}
		catch ( SQLException se) {
			throw new RuntimeException(se);
		}
	}

	public String[]
	getColumnNames()
	{
		return m_db.getColumnNames(m_rs);
	}

	public int
	getColumnType(
		String column_name)
	{
		try {
			return m_rs.getMetaData().getColumnType(m_rs.findColumn(column_name));
		}
		catch ( SQLException e) {
			throw new RuntimeException(e);
		}
	}

	public int
	getColumnType(
		int column_index)
	{
		try {
			return m_rs.getMetaData().getColumnType(column_index);
		}
		catch ( SQLException e) {
			throw new RuntimeException(e);
		}
	}

	public Date
	getDate(
		String columnName)
	{
		try {
			return m_rs.getDate(columnName);
		}
		catch ( SQLException se) {
			throw new RuntimeException(se);
		}
	}

	public Date
	getDate(
		int columnIndex)
	{
		try {
			return m_rs.getDate(columnIndex);
		}
		catch ( SQLException se) {
			throw new RuntimeException(se);
		}
	}

	public double
	getDouble(
		String columnName)
	{
		try {
			return m_rs.getDouble(columnName);
		}
		catch ( SQLException se) {
			throw new RuntimeException(se);
		}
	}

	public double
	getDouble(
		int columnIndex)
	{
		try {
			return m_rs.getDouble(columnIndex);
		}
		catch ( SQLException se) {
			throw new RuntimeException(se);
		}
	}

	public float
	getFloat(
		String columnName)
	{
		try {
			return m_rs.getFloat(columnName);
		}
		catch ( SQLException se) {
			throw new RuntimeException(se);
		}
	}

	public float
	getFloat(
		int columnIndex)
	{
		try {
			return m_rs.getFloat(columnIndex);
		}
		catch ( SQLException se) {
			throw new RuntimeException(se);
		}
	}

	public int
	getInt(
		String columnName)
	{
		try {
			return m_rs.getInt(columnName);
		}
		catch ( SQLException se) {
			throw new RuntimeException(se);
		}
	}

	public int
	getInt(
		int columnIndex)
	{
		try {
			return m_rs.getInt(columnIndex);
		}
		catch ( SQLException se) {
			throw new RuntimeException(se);
		}
	}

	public int
	getRow()
	{
		try {
			return m_rs.getRow();
		}
		catch ( SQLException se) {
			throw new RuntimeException(se);
		}
	}

	public String
	getString(
		int column_index)
	{
		// -1 comes from getColumnIndex for unknown columns and reads as empty instead of failing.
		if ( column_index == -1) {
			return "";
		}

		try {
			// The display form is chosen by the column's SQL type.
			int column_type = m_rs.getMetaData().getColumnType(column_index);

			if ( column_type == Types.BOOLEAN) {
				// Booleans render as yes or no, never true or false.
				return m_rs.getBoolean(column_index) ? "yes" : "no";
			}
			else if ( column_type == Types.DATE) {
				Date d;

				if ( ( d = m_rs.getDate(column_index)) != null) {
					// Dates render with a two-digit month and day and a four-digit year; a null
					// date gives an empty string.
					return new SimpleDateFormat("MM/dd/yyyy").format(d);
				}
				else {
					return "";
				}
			}
			else {
				// Other types use the driver's string form; SQL null becomes an empty string, so
				// callers can use the result without a null check.
				String v = m_rs.getString(column_index);

				return (v != null) ? v : "";
			}
		}
		catch ( SQLException se) {
			try {
				// The diagnostic output is best effort; a failure while describing the column is
				// ignored so that the original exception is the one rethrown.
				System.out.println("exception in Rows.getString(" + column_index + "): " + m_rs.getMetaData().getTableName(0) + '(' + m_rs.getMetaData().getColumnName(column_index) + ')');
			}
			catch ( SQLException se2) {
			}

			throw new RuntimeException(se);
		}
	}

	public String
	getString(
		String columnName)
	{
		try {
			// An unknown column name reads as an empty string instead of throwing.
			return getString(m_rs.findColumn(columnName));
		}
		catch ( SQLException se) {
			return "";
		}
	}

	public Time
	getTime(
		String columnName)
	{
		try {
			return m_rs.getTime(columnName);
		}
		catch ( SQLException se) {
			throw new RuntimeException(se);
		}
	}

	public Time
	getTime(
		int columnIndex)
	{
		try {
			return m_rs.getTime(columnIndex);
		}
		catch ( SQLException se) {
			throw new RuntimeException(se);
		}
	}

	public Timestamp
	getTimestamp(
		String columnName)
	{
		try {
			return m_rs.getTimestamp(columnName);
		}
		catch ( SQLException se) {
			throw new RuntimeException(se);
		}
	}

	public Timestamp
	getTimestamp(
		int columnIndex)
	{
		try {
			return m_rs.getTimestamp(columnIndex);
		}
		catch ( SQLException se) {
			throw new RuntimeException(se);
		}
	}

	public boolean
	isAfterLast()
	{
		try {
			// Before any select there is no result set, so the position checks report false rather
			// than failing.
			if ( m_rs == null) {
				return false;
			}

			return m_rs.isAfterLast();
		}
		catch ( SQLException se) {
			throw new RuntimeException(se);
		}
	}

	public boolean
	isBeforeFirst()
	{
		try {
			if ( m_rs == null) {
				return false;
			}

			return m_rs.isBeforeFirst();
		}
		catch ( SQLException se) {
			throw new RuntimeException(se);
		}
	}

	public boolean
	isColumnValueNull(
		String columnName)
	{
		try {
			// wasNull refers to the last column read, so the value is read only to set that flag.
			m_rs.getString(columnName);

			return m_rs.wasNull();
		}
		catch ( SQLException se) {
			throw new RuntimeException(se);
		}
	}

	public boolean
	isFirst()
	{
		try {
			if ( m_rs == null) {
				return false;
			}

			return m_rs.isFirst();
		}
		catch ( SQLException se) {
			throw new RuntimeException(se);
		}
	}

	public boolean
	isLast()
	{
		try {
			if ( m_rs == null) {
				return false;
			}

			return m_rs.isLast();
		}
		catch ( SQLException se) {
			throw new RuntimeException(se);
		}
	}

	public boolean
	next()
	{
		try {
			// With no result set, iteration ends at once.
			if ( m_rs == null) {
				return false;
			}

			return m_rs.next();
		}
		catch ( SQLException se) {
			throw new RuntimeException(se);
		}
	}

	public Rows
	select(
		Query query)
	{
		try {
			// After the first query the existing statement is reused, so under JDBC its previous
			// result set closes when the new one opens.
			if ( m_rs != null) {
				m_rs = m_rs.getStatement().executeQuery(query.toString());
			}
			else {
				// The first query goes through the connection, whose statement later queries
				// reuse.
				m_rs = m_db.select(query.toString());
			}
		}
		catch ( SQLException se) {
			throw new RuntimeException(se);
		}

		return this;
	}

	public boolean
	wasNull()
	{
		try {
			// Refers to the column most recently read from the underlying result set.
			return m_rs.wasNull();
		}
		catch ( SQLException se) {
			throw new RuntimeException(se);
		}
	}
}

/*
 * Holds one lazily opened JDBC connection from the site and turns method arguments into SQL text
 * by string concatenation, covering schema changes, row reads, inserts and updates against the
 * public schema. Table descriptions are kept as JDBCTable objects in the site's cache map; methods
 * that change a table's columns, defaults or name remove its entry so the next getTable rebuilds
 * it from metadata. Most failures close the connection and rethrow through
 * Util.getRuntimeException, while the lookup helpers log and return a default, and the create and
 * drop helpers report false or print. An insert into a table with an id column runs inside BEGIN
 * and LOCK TABLE on m_locked_statement, reads the new id from the table's sequence, then commits.
 * The select methods return open result sets whose statement the caller must close.
 */
package db;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.Writer;
import java.lang.reflect.Field;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.Date;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import web.Util;

public class DBConnection
{
	/**
	 * JDBCTable descriptions keyed by table name; filled only by getTable and only for tables that
	 * exist.
	 */
	private Map<String, JDBCTable> m_cache;
	/**
	 * Statement holding an open transaction with a SHARE lock, set by lock() and cleared by insert
	 * on COMMIT or ABORT; null when no transaction is open.
	 */
	private Statement m_locked_statement;
	private Site m_site;

// ----------------------------------------------------------------------------
// FIELDS
// ----------------------------------------------------------------------------
	private Connection p_connection;
	/**
	 * Set together with p_connection the first time newStatement or getMetaData runs; both stay
	 * null until then.
	 */
	private DatabaseMetaData p_meta_data;

// ----------------------------------------------------------------------------
// PUBLIC CONSTRUCTORS
// ----------------------------------------------------------------------------
	public DBConnection(Site site)
	{
		m_site = site;
		// No connection is opened here; the first newStatement or getMetaData call opens it
		// through m_site.
		m_cache = site.getDBCache();
	}

// ----------------------------------------------------------------------------
// PUBLIC METHODS
// ----------------------------------------------------------------------------
	public void addColumn(String table, String column, String type, String size, String primary_table)
	{
		// Builds ALTER TABLE t ADD COLUMN "c" type, with the column name quoted and the type text
		// appended as given.
		try
		{
			Statement st = newStatement();
			StringBuilder sql = new StringBuilder("ALTER TABLE ");
			sql.append(table);
			sql.append(" ADD COLUMN \"");
			sql.append(column);
			sql.append("\" ");
			sql.append(type);
			// Type checks are case-insensitive: any bool type gets DEFAULT FALSE, and a type
			// ending in char gets the size, so ("varchar", "40") gives varchar(40). Size is
			// ignored for every other type.
			if (type.toLowerCase().startsWith("bool"))
				sql.append(" DEFAULT FALSE");
			else if (type.toLowerCase().endsWith("char") && size != null && size.length() > 0)
			{
				sql.append('(');
				sql.append(size);
				sql.append(')');
			}
			// A non-null primary_table turns the column into a foreign key on that table's id, so
			// deleting the parent row deletes this row.
			if (primary_table != null)
			{
				sql.append(" REFERENCES ");
				sql.append(primary_table);
				sql.append("(id) ON DELETE CASCADE");
			}
			st.execute(sql.toString());
			st.close();
			// Foreign key columns get an index named table_column once the ALTER has succeeded.
			if (primary_table != null)
				createIndex(table, column);
			m_cache.remove(table);
		}
		catch (SQLException e)
		{
			// Any SQL failure closes the whole connection before rethrowing, so later calls on
			// this object work on a closed connection.
			close();
			throw Util.getRuntimeException(e);
		}
	}

	public void addColumn(String table, JDBCColumn column)
	{
		try
		{
			Statement st = newStatement();
			StringBuilder sql = new StringBuilder("ALTER TABLE ");
			sql.append(table);
			sql.append(" ADD COLUMN ");
			column.appendSQL(sql);
			// A referenced table that does not exist yet is created with only its id column before
			// the ALTER runs, because the REFERENCES clause needs the target to exist.
			if (column.m_primary_table != null && tableExists(column.m_primary_table) == false)
				createTable(column.m_primary_table, null);
			System.out.println(sql.toString());
			st.execute(sql.toString());
			st.close();
			if (column.m_primary_table != null)
				createIndex(table, column.name);
			m_cache.remove(table);
		}
		catch (SQLException e)
		{
			close();
			throw Util.getRuntimeException(e);
		}
	}

	public void alterColumnType(String table, String column, String type, String size)
	{
		try
		{
			Statement st = newStatement();
			String sql = "ALTER TABLE " + table + " ALTER COLUMN \"" + column + "\" TYPE " + type;
			// Unlike addColumn, these checks are case-sensitive, so only upper-case CHAR types
			// take the size. The USING clauses convert existing text values: DATE parses them as
			// MM/DD/YYYY and INTEGER reads up to ten digits.
			if (type.endsWith("CHAR") && size != null && size.length() > 0)
				sql += "(" + size + ")";
			else if (type.equals("DATE"))
				sql += " USING to_date(" + column + ",'MM/DD/YYYY')";
			else if (type.equals("INTEGER"))
				sql += " USING to_number(" + column + ",'9999999999')";
			System.out.println(sql);
			st.execute(sql);
			st.close();
			m_cache.remove(table);
		}
		catch (SQLException e)
		{
			close();
			throw Util.getRuntimeException(e);
		}
	}

	/***
	 * Looks up the given column and where condition. Appends the given value
	 * with the already existing value using the given conjuction.
	 * 
	 * @param from
	 * @param column
	 * @param value
	 * @param conjunction
	 * @param where
	 */
	public void appendValueToRow(String from, String column, String value, String conjunction, String where)
	{
		// lookupString returns the trimmed value, or null when there is no row or the value is
		// null. With "red" stored, conjunction ", " and value "blue", the column becomes "red,
		// blue".
		String current_value = lookupString(from, column, where);
		if (current_value != null)
			value = current_value + conjunction + value;
		// escape doubles single quotes so the joined value fits inside the quoted literal.
		update(from, column + "='" + escape(value) + "'", where);
	}

	public void close()
	{
		try
		{
			// The isClosed check makes repeated calls harmless, and a connection that was never
			// opened is left alone.
			if (p_connection != null && p_connection.isClosed() == false)
				p_connection.close();
		}
		catch (SQLException e)
		{
			close();
			throw Util.getRuntimeException(e);
		}
	}

	public int countRows(String from, String where)
	{
		StringBuilder query = new StringBuilder("SELECT COUNT(1) FROM ");
		query.append(from);
		// A null where counts every row of the table.
		if (where != null)
		{
			query.append(" WHERE ");
			query.append(where);
		}
		try
		{
			Statement st = newStatement();
			ResultSet rs = st.executeQuery(query.toString());
			// COUNT always yields exactly one row, so next() is not checked.
			rs.next();
			int count = rs.getInt(1);
			st.close();
			return count;
		}
		catch (SQLException e)
		{
			System.out.println(query.toString());
			close();
			throw Util.getRuntimeException(e);
		}
	}

	public int countRows(Query query)
	{
		try
		{
			Statement st = newStatement();
			// The query runs as a derived table, which PostgreSQL requires to carry an alias, here
			// "a".
			ResultSet rs = st.executeQuery("SELECT COUNT(1) FROM (" + query.toString() + ") a");
			rs.next();
			int count = rs.getInt(1);
			st.close();
			return count;
		}
		catch (SQLException e)
		{
			System.out.println(query.toString());
			close();
			throw Util.getRuntimeException(e);
		}
	}

	public void createConcatAggregate()
	{
		try
		{
			Statement st = newStatement();
			// Defines a text aggregate that folds values with textcat from an empty start, so
			// 'a','b' aggregate to 'ab'. Any failure, such as the aggregate already existing, is
			// ignored.
			st.execute("CREATE AGGREGATE concat(BASETYPE=text,SFUNC=textcat,STYPE=text,INITCOND='')");
			st.close();
		}
		catch (SQLException e)
		{
		}
	}

	public boolean createIndex(String table, String columns)
	{
		try
		{
			Statement st = newStatement();
			// The index name is the table name plus the column list with commas turned into
			// underscores, so ("orders", "a,b") creates orders_a_b ON orders(a,b). A name clash or
			// any other SQL error returns false.
			st.execute("CREATE INDEX " + table + "_" + columns.replace(',', '_') + " ON " + table + '(' + columns + ')');
			st.close();
			return true;
		}
		catch (SQLException e)
		{
			return false;
		}
	}

	public void createManyToManyLinkTable(String table1, String table2)
	{
		createManyToManyLinkTable(table1, table2, null, null, false);
	}

	public void createManyToManyLinkTable(String table1, String table2, String columns, String owner_table,
			boolean timestamp_records)
	{
		// For ("people", "groups") this makes table people_groups with people_id and groups_id,
		// each cascading on delete from its parent. The table has no id column, so insert returns
		// -1 for it.
		StringBuilder c = new StringBuilder(table1);
		c.append("_id INTEGER REFERENCES ");
		c.append(table1);
		c.append("(id) ON DELETE CASCADE,");
		c.append(table2);
		c.append("_id INTEGER REFERENCES ");
		c.append(table2);
		c.append("(id) ON DELETE CASCADE");
		if (columns != null)
		{
			c.append(',');
			c.append(columns);
		}
		createTable(table1 + "_" + table2, false, c.toString(), owner_table, timestamp_records);
		// One index per side, so lookups from either parent table can use an index.
		createIndex(table1 + "_" + table2, table1 + "_id");
		createIndex(table1 + "_" + table2, table2 + "_id");
	}

	public boolean createManyTable(String one_table, String many_table, String columns)
	{
		return createManyTable(one_table, many_table, columns, null, false);
	}

	public boolean createManyTable(String one_table, String many_table, String columns, String owner_table,
			boolean timestamp_records)
	{
		// The linking column defaults to one_table + "_id".
		return createManyTable(one_table, many_table, one_table + "_id", columns, owner_table, timestamp_records);
	}

	public boolean createManyTable(String one_table, String many_table, String many_column, String columns,
			String owner_table, boolean timestamp_records)
	{
		StringBuilder c = new StringBuilder(many_column);
		c.append(" INTEGER REFERENCES ");
		c.append(one_table);
		c.append("(id) ON DELETE CASCADE");
		if (columns != null)
		{
			c.append(',');
			c.append(columns);
		}
		boolean table_created = createTable(many_table, true, c.toString(), owner_table, timestamp_records);
		// The index is created only when the table was created by this call, and it is always
		// named after one_table + "_id".
		if (table_created)
			createIndex(many_table, one_table + "_id");
		return table_created;
	}

	public boolean createTable(String table, String columns)
	{
		return createTable(table, true, columns, null, false);
	}

	public boolean createTable(String table, boolean id, String columns, String owner_table, boolean timestamp_records)
	{
		// An existing table is left as is, with no column comparison, and false is returned.
		if (tableExists(table))
			return false;
		try
		{
			StringBuilder s = new StringBuilder("CREATE TABLE ");
			Statement st = newStatement();
			s.append(table);
			s.append(" (");
			// SERIAL makes the sequence table_id_seq, which insert reads for the new id and
			// renameTable renames.
			if (id)
				s.append("id SERIAL PRIMARY KEY");
			if (columns != null && columns.length() > 0)
			{
				// The comma is added only when the id column came first.
				if (id)
					s.append(',');
				s.append(columns);
			}
			// The underscore-prefixed columns added here are skipped by getColumnNames and by
			// getTableNames(false) listings.
			if (timestamp_records)
				s.append(",_timestamp_ TIMESTAMP");
			if (owner_table != null && owner_table.length() > 0)
			{
				s.append(",_owner_ INTEGER REFERENCES ");
				s.append(owner_table);
				s.append("(id) ON DELETE CASCADE");
			}
			s.append(") WITHOUT OIDS");
			st.execute(s.toString());
			st.close();
			return true;
		}
		catch (SQLException e)
		{
			// Failure is printed and reported as false without closing the connection.
			System.out.println(e);
			return false;
		}
	}

	public boolean createView(String view, Query query)
	{
		try
		{
			Statement st = newStatement();
			// Returns false on any SQL error, including a view of that name already existing.
			st.execute("CREATE VIEW " + view + " AS " + query.toString());
			st.close();
			return true;
		}
		catch (SQLException e)
		{
			return false;
		}
	}

	public static String decodeBinary(String s)
	{
		if (s == null)
			return null;
		StringBuilder sb = new StringBuilder();
		// Hex form: after the leading \x, each two hex digits become one char, so \x4142 becomes
		// "AB". The input must have an even number of digits.
		if (s.startsWith("\\x"))
		{
			for (int i = 2; i < s.length(); i += 2)
				sb.append((char) Integer.parseInt(s.substring(i, i + 2), 16));
		}
		else
		{
			for (int i = 0; i < s.length(); i++)
			{
				char c = s.charAt(i);
				// Escape form: a doubled backslash yields one backslash, and a backslash followed
				// by three octal digits yields that char, so \101 becomes 'A'. A backslash needs
				// enough characters after it.
				if (c == '\\' && s.charAt(i + 1) == '\\')
					sb.append(s.charAt(++i));
				else if (c == '\\')
				{
					sb.append((char) Integer.parseInt(s.substring(i + 1, i + 4), 8));
					// Skips the three octal digits; the loop's i++ then moves past the last one.
					i += 3;
				}
				else
					sb.append(c);
			}
		}
		return sb.toString();
	}

	public void delete(String table, String where)
	{
		try
		{
			Statement st = newStatement();
			// A null where deletes every row.
			if (where != null)
				st.execute("DELETE FROM " + table + " WHERE " + where);
			else
				st.execute("DELETE FROM " + table);
			st.close();
		}
		catch (SQLException e)
		{
			close();
			throw Util.getRuntimeException(e);
		}
	}

	public void dropAllTables()
	{
		// getTableNames returns null when no table is left, which ends the loop.
		String[] tables = getTableNames(true);
		while (tables != null)
		{
			// dropTable prints and swallows errors, so a table still referenced by another table's
			// foreign key stays until a later pass has dropped the referencing table.
			for (String table : tables)
				dropTable(table);
			String[] left = getTableNames(true);
			// A pass that leaves as many tables as it began with made no progress, so the loop
			// stops with an exception naming them.
			if (left != null && left.length == tables.length)
				throw new RuntimeException("cannot drop tables " + String.join(",", left));
			tables = left;
		}
		// Everything is gone, so the whole cache is cleared rather than one entry at a time.
		m_cache.clear();
	}

	public void dropColumn(String table, String column)
	{
		try
		{
			Statement st = newStatement();
			String sql = "ALTER TABLE " + table + " DROP COLUMN \"" + column + "\"";
			System.out.println(sql);
			st.execute(sql);
			st.close();
			m_cache.remove(table);
		}
		catch (SQLException e)
		{
			close();
			throw Util.getRuntimeException(e);
		}
	}

	public void dropIndex(String index)
	{
		try
		{
			Statement st = newStatement();
			st.execute("DROP INDEX " + index);
			st.close();
		}
		catch (SQLException e)
		{
			System.out.println(e);
		}
	}

	public void dropTable(String table)
	{
		// A missing table is a no-op, and the cache entry is removed only when the drop succeeds.
		if (tableExists(table) == false)
			return;
		try
		{
			Statement st = newStatement();
			st.execute("DROP TABLE " + table);
			st.close();
			m_cache.remove(table);
		}
		catch (SQLException e)
		{
			System.out.println(e);
		}
	}

	public static String encodeBinary(String s)
	{
		if (s == null)
			return null;
		StringBuilder buf = new StringBuilder();
		for (int i = 0; i < s.length(); i++)
		{
			char c = s.charAt(i);
			// Control chars, chars from 127 up, single quotes and backslashes become two literal
			// backslashes plus a zero-padded octal code, so a quote (39, octal 47) becomes \\047.
			// Chars from 512 up give four or more octal digits.
			if (c < 32 || c == '\'' || c == '\\' || c >= 127)
			{
				buf.append("\\\\");
				String octal = Integer.toOctalString(c);
				if (octal.length() == 1)
					buf.append("00");
				else if (octal.length() == 2)
					buf.append('0');
				buf.append(octal);
			}
			else
				buf.append(c);
		}
		return buf.toString();
	}

	public static String escape(String s)
	{
		if (s == null)
			return null;
		StringBuilder sb = new StringBuilder(s);
		// Each single quote is doubled, so O'Neil becomes O''Neil.
		for (int i = 0; i < sb.length(); i++)
		{
			char c = sb.charAt(i);
			if (c == '\'')
			{
				sb.insert(i, '\'');
				// Skips the quote just inserted so it is not doubled again.
				i++;
			}
		}
		return sb.toString();
	}

	/**
	 * Unlike most methods, a failure here leaves the connection open and puts the SQL text in the
	 * exception message.
	 */
	public void execute(String sql)
	{
		try
		{
			Statement st = newStatement();
			st.executeUpdate(sql);
			st.close();
		}
		catch (SQLException e)
		{
			// readTableDef calls this once per row, so a failing row stops the load at that point.
			throw new RuntimeException(sql, e);
		}
	}

	public boolean exists(String from, String where)
	{
		StringBuilder query = new StringBuilder("SELECT EXISTS(SELECT 1 FROM ");
		query.append(from);
		if (where != null)
		{
			query.append(" WHERE ");
			query.append(where);
		}
		query.append(")");
		try
		{
			Statement st = newStatement();
			ResultSet rs = st.executeQuery(query.toString());
			// EXISTS always returns one true or false row.
			rs.next();
			boolean exists = rs.getBoolean(1);
			st.close();
			return exists;
		}
		catch (SQLException e)
		{
			System.out.println(query.toString());
			close();
			throw Util.getRuntimeException(e);
		}
	}

	public List<String> findColumns(String column)
	{
		ArrayList<String> tables = new ArrayList<String>();
		try
		{
			// Each table is checked with column treated as a metadata name pattern, and any table
			// with at least one match is listed. An SQL error ends the scan and returns the tables
			// found so far.
			ResultSet t = getMetaData().getTables(null, "public", null, new String[] { "TABLE" });
			for (; t.next();)
			{
				String table = t.getString("TABLE_NAME");
				ResultSet columns = getMetaData().getColumns(null, "public", table, column);
				if (columns.isBeforeFirst())
					tables.add(table);
				columns.close();
			}
			t.close();
		}
		catch (SQLException e)
		{
		}
		return tables;
	}

	public static String formatDate(Calendar c)
	{
		// Uses the default locale's short date style.
		return DateFormat.getDateInstance(DateFormat.SHORT).format(new java.sql.Date(c.getTimeInMillis()));
	}

	public String[] getColumnNames(ResultSet rs)
	{
		ArrayList<String> columns = new ArrayList<String>();
		try
		{
			ResultSetMetaData rsmd = rs.getMetaData();
			int num_cols = rsmd.getColumnCount();
			for (int i = 1; i <= num_cols; i++)
			{
				String column_name = rsmd.getColumnName(i);
				// id and underscore-prefixed columns such as _timestamp_ and _owner_ are left out,
				// so only user-facing columns are returned.
				if (column_name.equals("id") == false && column_name.startsWith("_") == false)
					columns.add(column_name);
			}
		}
		catch (SQLException e)
		{
		}
		return columns.toArray(new String[columns.size()]);
	}

	public static ArrayList<String> getDatabases(Connection connection)
	{
		ArrayList<String> databases = new ArrayList<String>();
		try
		{
			Statement st = connection.createStatement();
			// Runs on the connection passed in, not on this object's, and drops names starting
			// with "template". Errors give whatever was collected so far.
			ResultSet rs = st.executeQuery("SELECT datname FROM pg_database ORDER BY datname");
			for (; rs.next();)
			{
				String database = rs.getString(1);
				if (database.startsWith("template") == false)
					databases.add(database);
			}
			st.close();
		}
		catch (SQLException e)
		{
		}
		return databases;
	}

	public ArrayList<String[]> getForeignKeys(String table)
	{
		try
		{
			ArrayList<String[]> foreign_tables = new ArrayList<String[]>();
			// Exported keys are the foreign keys in other tables that point at this table's
			// primary key; each entry is {referencing table, referencing column}.
			ResultSet rs = getMetaData().getExportedKeys(null, "public", table);
			for (; rs.next();)
			{
				String[] table_column = { rs.getString("FKTABLE_NAME"), rs.getString("FKCOLUMN_NAME") };
				foreign_tables.add(table_column);
			}
			rs.close();
			return foreign_tables;
		}
		catch (SQLException e)
		{
			close();
			throw Util.getRuntimeException(e);
		}
	}

	public ResultSet getIndexes(String table)
	{
		try
		{
			// unique=false lists all indexes, not only unique ones. The caller owns and must close
			// the result set.
			return getMetaData().getIndexInfo(null, "public", table, false, false);
		}
		catch (SQLException e)
		{
			close();
			throw Util.getRuntimeException(e);
		}
	}

	public DatabaseMetaData getMetaData()
	{
		// Same lazy opening as newStatement, so either one can be the first call.
		if (p_connection == null)
		{
			p_connection = m_site.newConnection();
			try
			{
				p_meta_data = p_connection.getMetaData();
			}
			catch (SQLException e)
			{
				close();
				throw Util.getRuntimeException(e);
			}
		}
		return p_meta_data;
	}

	private Object[] getObjects(ResultSet rs) throws SQLException
	{
		ResultSetMetaData meta_data = rs.getMetaData();
		int num_cols = meta_data.getColumnCount();
		Object[] values = new Object[num_cols];
		for (int i = 0; i < num_cols; i++)
		{
			int type = meta_data.getColumnType(i + 1);
			// Columns are mapped by SQL type: BIT and BOOLEAN to Boolean (NULL reads as false),
			// INTEGER to Integer, TIMESTAMP to Timestamp, and everything else to String.
			if (type == Types.BIT || type == Types.BOOLEAN)
				values[i] = rs.getBoolean(i + 1);
			else if (type == Types.INTEGER)
			{
				int n = rs.getInt(i + 1);
				// wasNull keeps a NULL integer as null instead of 0.
				if (rs.wasNull() == false)
					values[i] = n;
			}
			else if (type == Types.TIMESTAMP)
				values[i] = rs.getTimestamp(i + 1);
			else
				values[i] = rs.getString(i + 1);
		}
		return values;
	}

	public String[] getSequences()
	{
		ArrayList<String> table_names = new ArrayList<String>();
		try
		{
			ResultSet tables = getMetaData().getTables(null, "public", null, new String[] { "SEQUENCE" });
			for (; tables.next();)
				table_names.add(tables.getString("TABLE_NAME"));
			tables.close();
		}
		catch (SQLException e)
		{
			System.out.println(e);
		}
		// An empty result gives null, not an empty array.
		if (table_names.size() == 0)
			return null;
		return table_names.toArray(new String[table_names.size()]);
	}

	public JDBCTable getTable(String name)
	{
		return getTable(name, false);
	}

	public JDBCTable getTable(String name, boolean create)
	{
		// A cache hit is returned without checking that the table still exists. On a miss with
		// create set, a table with only an id column is made first. A missing table gives null and
		// is not cached.
		JDBCTable jdbc_table = m_cache.get(name);
		if (jdbc_table == null)
		{
			if (create)
				createTable(name, null);
			if (tableExists(name))
			{
				jdbc_table = new JDBCTable(name, getMetaData());
				m_cache.put(name, jdbc_table);
			}
		}
		return jdbc_table;
	}

	public JDBCTable getTable(ResultSet rs, String column_name)
	{
		try
		{
			ResultSetMetaData md = rs.getMetaData();
			// Returns the table of the first result column whose name matches exactly, or null
			// when none matches.
			for (int i = 1, n = md.getColumnCount(); i <= n; i++)
			{
				String name = md.getColumnName(i);
				if (column_name.equals(name))
				{
					String table_name = md.getTableName(i);
					return getTable(table_name, false);
				}
			}
			return null;
		}
		catch (SQLException e)
		{
			close();
			throw Util.getRuntimeException(e);
		}
	}

	public String[] getTableNames(boolean get_hidden_tables)
	{
		ArrayList<String> table_names = new ArrayList<String>();
		try
		{
			ResultSet tables = getMetaData().getTables(null, "public", null, new String[] { "TABLE" });
			for (; tables.next();)
			{
				String table = tables.getString("TABLE_NAME");
				// With get_hidden_tables false, names starting with an underscore are skipped.
				if (get_hidden_tables == false && table.charAt(0) == '_')
					continue;
				table_names.add(table);
			}
			tables.close();
		}
		catch (SQLException e)
		{
			System.out.println(e);
		}
		// Returns null, not an empty array, when there are no tables; dropAllTables depends on
		// this to stop.
		if (table_names.size() == 0)
			return null;
		return table_names.toArray(new String[table_names.size()]);
	}

	public int insert(String from, NameValuePairs name_value_pairs)
	{
		return (insert(from, name_value_pairs.getNamesString(), name_value_pairs.getValuesString(this, from)));
	}

	/**
	 * <p>
	 * Performes an <code>insert</code> into the given table.
	 * </p>
	 * 
	 * <p>
	 * If the given table contains an <code>id</code> column, the id of the new
	 * row is returned after the <code>insert</code> is performed. Otherwise the
	 * default value (<code>-1</code>) is returned.
	 * </p>
	 * 
	 * <p>
	 * If the given table contains a <code>_timestamp_</code> column the
	 * timestamp will be added automatically. To avoid having the timestamp
	 * added rename the column as something else, such as
	 * <code>timestamp</code>.
	 * </p>
	 * 
	 * @param from
	 * @param columns
	 * @param values
	 * @return the id of the newly inserted row if an <code>id</code> column
	 *         exists or <code>-1</code> if no <code>id</code> column exists
	 */
	public int insert(String from, String columns, String values)
	{
		int id = -1;
		// from must name an existing table, since getTable returns null for a missing one. Only a
		// table with an id column returns a real id.
		boolean return_id = (getTable(from).getColumn("id") != null);
		// _timestamp_ is filled in only when the caller's column list does not already mention it;
		// the check is a plain substring search.
		if (getTable(from).getColumn("_timestamp_") != null
				&& (columns == null || columns.indexOf("_timestamp_") == -1))
		{
			if (columns != null)
				columns += ",_timestamp_";
			else
				columns = "_timestamp_";
			if (values != null)
				values += ",'" + (new SimpleDateFormat("MM/dd/yyyy hh:mm:ss a").format(new java.util.Date())) + "'";
			else
				values = "'" + (new SimpleDateFormat("MM/dd/yyyy hh:mm:ss a").format(new java.util.Date())) + "'";
		}
		StringBuilder q = new StringBuilder("INSERT INTO ");
		q.append(from);
		// With no column list the values must follow the table's column order, including id.
		if (columns != null)
		{
			q.append(" (");
			q.append(columns);
			q.append(')');
		}
		q.append(" VALUES(");
		q.append(values);
		q.append(");");
		try
		{
			// A lock already taken by lock() is used as is. Otherwise only tables with an id get a
			// locked transaction, and the rest use a plain statement.
			Statement statement = m_locked_statement;
			if (statement == null)
			{
				if (return_id)
					statement = lock(from);
				else
					statement = newStatement();
			}
			try
			{
				statement.executeUpdate(q.toString());
				if (return_id)
				{
					// The SHARE lock blocks other sessions' inserts into the table until COMMIT,
					// so the sequence's last_value read here is the id this insert just used.
					ResultSet rs = statement.executeQuery("SELECT last_value FROM " + from + "_id_seq");
					rs.next();
					id = rs.getInt(1);
					rs.close();
				}
				// Committing ends the transaction and releases the lock, including a lock taken by
				// a caller before this insert.
				if (m_locked_statement != null)
				{
					m_locked_statement.execute("COMMIT");
					m_locked_statement = null;
				}
				statement.close();
			}
			catch (SQLException e)
			{
				System.out.println(q.toString());
				System.out.println(e);
				try
				{
					// ABORT rolls back the failed transaction and clears the lock field. Errors
					// from ABORT are ignored so the original exception is the one rethrown.
					if (m_locked_statement != null)
					{
						m_locked_statement.execute("ABORT");
						m_locked_statement = null;
					}
				}
				catch (SQLException e1)
				{
				}
				close();
				throw Util.getRuntimeException(e);
			}
		}
		catch (SQLException e)
		{
			System.out.println(q.toString());
			close();
			throw Util.getRuntimeException(e);
		}
		return id;
	}

	public boolean isClosed()
	{
		try
		{
			// A connection that was never opened also counts as closed.
			if (p_connection != null && p_connection.isClosed() == false)
				return false;
			return true;
		}
		catch (SQLException e)
		{
			close();
			throw Util.getRuntimeException(e);
		}
	}

	protected Statement lock(String from)
	{
		// A transaction already open is reused, so repeated calls before an insert take the lock
		// only once.
		if (m_locked_statement == null)
		{
			try
			{
				m_locked_statement = newStatement();
				m_locked_statement.execute("BEGIN");
				// The lock lasts until insert commits or aborts; nothing else in this class ends
				// it.
				m_locked_statement.execute("LOCK TABLE " + from + " IN SHARE MODE");
			}
			catch (SQLException e)
			{
				close();
				throw Util.getRuntimeException(e);
			}
		}
		return m_locked_statement;
	}

	public boolean lookupBoolean(Query query)
	{
		boolean value = false;
		try
		{
			Statement st = newStatement();
			// These lookups limit the query to one row. A NULL value reads as false (or 0 for the
			// number lookups), not as the default, which is used only when there is no row or the
			// query fails. Errors are logged and the connection stays open.
			ResultSet rs = st.executeQuery(query.setLimit(1).toString());
			if (rs.next())
				value = rs.getBoolean(1);
			st.close();
		}
		catch (SQLException e)
		{
			System.out.println("lookupBoolean exception for " + query.toString());
			System.out.println(e.toString());
		}
		return value;
	}

	public Calendar lookupCalendar(String from, String column, String where)
	{
		// Builds the query from column, from and where, and returns null when there is no row, the
		// value is NULL, or the query fails.
		Date date = lookupDate(new Query(column, from, where, null));
		if (date == null)
			return null;
		Calendar calendar = Calendar.getInstance();
		calendar.setTime(date);
		return calendar;
	}

	public Date lookupDate(Query query)
	{
		Date date = null;
		try
		{
			Statement st = newStatement();
			ResultSet rs = st.executeQuery(query.setLimit(1).toString());
			if (rs.next())
				date = rs.getDate(1);
			st.close();
		}
		catch (SQLException e)
		{
			System.out.println("lookupDate exception for " + query.toString());
			System.out.println(e.toString());
		}
		return date;
	}

	public double lookupDouble(Query query, double default_value)
	{
		double value = default_value;
		try
		{
			Statement st = newStatement();
			ResultSet rs = st.executeQuery(query.setLimit(1).toString());
			if (rs.next())
				value = rs.getDouble(1);
			st.close();
		}
		catch (SQLException e)
		{
			System.out.println("lookupDouble exception for " + query.toString());
			System.out.println(e.toString());
		}
		return value;
	}

	public int lookupInt(String from, String column, String where, int default_value)
	{
		return lookupInt(new Query(column, from, where, null), default_value);
	}

	public int lookupInt(Query query, int default_value)
	{
		int value = default_value;
		try
		{
			Statement st = newStatement();
			ResultSet rs = st.executeQuery(query.setLimit(1).toString());
			if (rs.next())
				value = rs.getInt(1);
			st.close();
		}
		catch (SQLException e)
		{
			System.out.println("lookupInt exception for " + query.toString());
			System.out.println(e.toString());
		}
		return value;
	}

	public float lookupFloat(Query query, float default_value)
	{
		float value = default_value;
		try
		{
			Statement st = newStatement();
			ResultSet rs = st.executeQuery(query.setLimit(1).toString());
			if (rs.next())
				value = rs.getFloat(1);
			st.close();
		}
		catch (SQLException e)
		{
			System.out.println("lookupFloat exception for " + query.toString());
			System.out.println(e.toString());
		}
		return value;
	}

	public String lookupString(Query query)
	{
		String value = null;
		try
		{
			Statement st = newStatement();
			// Unlike the other lookups, the query is not limited here, so only the first row of a
			// larger result is read.
			ResultSet rs = st.executeQuery(query.toString());
			if (rs.next())
				value = rs.getString(1);
			st.close();
		}
		catch (SQLException e)
		{
			System.out.println("lookupString exception for '" + query.toString() + '\'');
			System.out.println(e.toString());
		}
		return value;
	}

	public String lookupString(String sql)
	{
		String value = null;
		try
		{
			Statement st = newStatement();
			ResultSet rs = st.executeQuery(sql);
			if (rs.next())
				value = rs.getString(1);
			st.close();
		}
		catch (SQLException e)
		{
			System.out.println("lookupString exception for '" + sql + '\'');
			System.out.println(e.toString());
		}
		return value;
	}

	/**
	 * Looks up and concatenates all values matching the given columns in the
	 * row identified by the given where string. This is a shortcut for
	 * select(column,"table_name","id=100").next().getString(1)+' '+rs.getString
	 * (2)+'...'.
	 * 
	 * @param column
	 * @param where
	 * @return
	 */
	public String lookupString(String from, String column, String where)
	{
		StringBuilder value = new StringBuilder();
		try
		{
			Statement st = newStatement();
			ResultSet rs = st.executeQuery(new Query(column, from, where, null).setLimit(1).toString());
			// The column list is split on commas only to count result columns. For "first,last" a
			// row ("Ann ", "Lee") gives "Ann Lee", and ("Ann", NULL) gives "Ann".
			String[] columns = column.split(",");
			if (rs.next())
			{
				for (int i = 1; i <= columns.length; i++)
				{
					String s = rs.getString(i);
					if (s != null)
					{
						if (value.length() > 0)
							value.append(' ');
						value.append(s.trim());
					}
				}
			}
			st.close();
		}
		catch (SQLException e)
		{
			System.out.println("lookupString exception for 'SELECT " + column + " FROM " + from + " WHERE " + where
					+ '\'');
			System.out.println(e.toString());
			// Unlike the other lookups, a failure here closes the connection and rethrows.
			close();
			throw Util.getRuntimeException(e);
		}
		// No row, or all values NULL, gives null rather than an empty string.
		if (value.length() == 0)
			return null;
		return value.toString();
	}

	private Statement newStatement() throws SQLException
	{
		// Opens the connection and caches its metadata on first use. Each call returns a new
		// Statement that the caller must close.
		if (p_connection == null)
		{
			p_connection = m_site.newConnection();
			try
			{
				p_meta_data = p_connection.getMetaData();
			}
			catch (SQLException e)
			{
				close();
				throw Util.getRuntimeException(e);
			}
		}
		return p_connection.createStatement();
	}

	/**
	 * Loads the values of a row into an Object of the given class. This method
	 * is useful for populating an object with the values of a given row.
	 * 
	 * @param object
	 *            Object to be populated with the values of the given row in the
	 *            database.
	 * @param rs
	 *            ResultSet.
	 * @param field_columns
	 *            Map to relate specific fields to database columns when the
	 *            names don't match exactly.
	 */
	public void readObject(Object object, ResultSet rs, Map<String, String> field_columns)
	{
		try
		{
			// Collects the result's column names so fields can be matched against them.
			Set<String> columns = new TreeSet<String>();
			ResultSetMetaData rsmd = rs.getMetaData();
			int n = rsmd.getColumnCount();
			for (int i = 1; i <= n; i++)
				columns.add(rsmd.getColumnName(i));
			// Only fields declared by the object's own class are considered, not inherited ones,
			// and they must be accessible from this class.
			for (Field field : object.getClass().getDeclaredFields())
			{
				String field_name = field.getName();
				// An m_ prefix is stripped before matching, so field m_name reads column "name".
				// An entry in field_columns takes precedence over the name match.
				if (field_name.startsWith("m_"))
					field_name = field_name.substring(2);
				String column = null;
				if (field_columns != null)
					column = field_columns.get(field_name);
				if (column == null && columns.contains(field_name))
					column = field_name;
				if (column != null)
				{
					// boolean and int fields are set directly, so NULL becomes false or 0. All
					// other fields get the trimmed string and keep their value when the column is
					// NULL.
					if (field.getType() == boolean.class)
						field.setBoolean(object, rs.getBoolean(column));
					else if (field.getType() == int.class)
						field.setInt(object, rs.getInt(column));
					else
					{
						String value = rs.getString(column);
						if (value != null)
							field.set(object, value.trim());
					}
				}
			}
		}
		catch (IllegalAccessException f)
		{
			close();
			throw Util.getRuntimeException(f);
		}
		catch (SQLException e)
		{
			close();
			throw Util.getRuntimeException(e);
		}
	}

	public String[] readRow(String sql)
	{
		String[] cols = null;
		ResultSet rs = select(sql);
		try
		{
			int num_cols = rs.getMetaData().getColumnCount();
			// Returns null when the query yields no row; only the first row is read.
			if (rs.next())
			{
				cols = new String[num_cols];
				for (int i = 0; i < num_cols; i++)
					cols[i] = rs.getString(i + 1);
			}
			// Closing the statement made by select also releases the result set.
			rs.getStatement().close();
			return cols;
		}
		catch (SQLException e)
		{
			close();
			throw Util.getRuntimeException(e);
		}
	}

	public void readRow(String sql, NameValuePairs name_value_pairs)
	{
		ResultSet rs = select(sql);
		try
		{
			if (rs.next())
			{
				// Every column of the first row is stored under its column name; nothing is set
				// when there is no row.
				for (int i = 1, n = rs.getMetaData().getColumnCount(); i <= n; i++)
					name_value_pairs.set(rs.getMetaData().getColumnName(i), rs.getString(i));
			}
			rs.getStatement().close();
		}
		catch (SQLException e)
		{
			close();
			throw Util.getRuntimeException(e);
		}
	}

	public ArrayList<String[]> readRows(Query query)
	{
		return readRows(query.toString());
	}

	public ArrayList<String[]> readRows(String sql)
	{
		ArrayList<String[]> rows = new ArrayList<String[]>();
		ResultSet rs = select(sql);
		try
		{
			int num_cols = rs.getMetaData().getColumnCount();
			// Every row is read into memory with each value as a string, in result order.
			while (rs.next())
			{
				String[] cols = new String[num_cols];
				for (int i = 0; i < num_cols; i++)
					cols[i] = rs.getString(i + 1);
				rows.add(cols);
			}
			rs.getStatement().close();
			return rows;
		}
		catch (SQLException e)
		{
			close();
			throw Util.getRuntimeException(e);
		}
	}

	public Object[] readRowObjects(Query query)
	{
		Object[] objects = null;
		ResultSet rs = select(query);
		try
		{
			// Returns null when there is no row; values are typed as in getObjects.
			if (rs.next())
				objects = getObjects(rs);
			rs.getStatement().close();
			return objects;
		}
		catch (SQLException e)
		{
			close();
			throw Util.getRuntimeException(e);
		}
	}

	public ArrayList<Object[]> readRowsObjects(Query query)
	{
		ArrayList<Object[]> rows = new ArrayList<Object[]>();
		ResultSet rs = select(query);
		try
		{
			while (rs.next())
				rows.add(getObjects(rs));
			rs.getStatement().close();
			return rows;
		}
		catch (SQLException e)
		{
			close();
			throw Util.getRuntimeException(e);
		}
	}

	public List<String> readValues(String sql)
	{
		ArrayList<String> rows = new ArrayList<String>();
		ResultSet rs = select(sql);
		try
		{
			// Only the first column of each row is collected.
			while (rs.next())
				rows.add(rs.getString(1));
			rs.getStatement().close();
			return rows;
		}
		catch (SQLException e)
		{
			close();
			throw Util.getRuntimeException(e);
		}
	}

	public void readTableDef(BufferedReader reader) throws IOException
	{
		// Reads the format writeTable produces: a header such as t(a,b), one line of SQL literals
		// per row, and a line holding only \. as the end.
		String table = reader.readLine();
		String row = reader.readLine();
		while (row != null && !"\\.".equals(row))
		{
			// Each column name in the header is quoted, so t(a,b) becomes t("a","b"), and the row
			// line is inserted as given as the VALUES list.
			execute("INSERT INTO " + table.replace("(", "(\"").replace(",", "\",\"").replace(")", "\")") + " VALUES(" + row + ')');
			row = reader.readLine();
		}
		// Moves the id sequence to the largest loaded id so later SERIAL defaults do not reuse ids
		// that came from the file. Run through lookupString because setval returns a value.
		lookupString("SELECT setval(pg_get_serial_sequence('" + table.substring(0, table.indexOf('(')) + "','id'),max(id)) FROM " + table.substring(0, table.indexOf('(')));
	}

	public void removeJDBCTableFromCache(String table)
	{
		m_cache.remove(table);
	}

	public void renameColumn(String table, String column, String new_name) throws SQLException
	{
		Statement st = newStatement();
		// Both names are quoted, so their case is kept as given.
		st.execute("ALTER TABLE " + table + " RENAME COLUMN \"" + column + "\" TO \"" + new_name + '"');
		st.close();
		m_cache.remove(table);
	}

	public void renameTable(String table, String new_name) throws SQLException
	{
		Statement st = newStatement();
		st.execute("ALTER TABLE " + table + " RENAME TO " + new_name);
		// The table's SERIAL sequence is renamed to match and the id default is pointed at it, so
		// insert's read of new_name_id_seq keeps working.
		if (sequenceExists(table + "_id_seq"))
		{
			st.execute("ALTER TABLE " + table + "_id_seq RENAME TO " + new_name + "_id_seq");
			st.execute("ALTER TABLE " + new_name + " ALTER COLUMN id SET DEFAULT nextval('public." + new_name
					+ "_id_seq'::text)");
		}
		st.close();
		m_cache.remove(table);
		// Foreign key columns in other tables named old_id are renamed to new_id, so renaming
		// person to people turns person_id into people_id. Other foreign key column names are left
		// alone.
		List<String[]> referencing_tables = getForeignKeys(new_name);
		for (String[] referencing_table : referencing_tables)
		{
			if (referencing_table[1].equals(table + "_id"))
				renameColumn(referencing_table[0], referencing_table[1], new_name + "_id");
		}
	}

	public boolean rowExists(String table, String where)
	{
		boolean row_exists = false;
		try
		{
			Statement st = newStatement();
			ResultSet rs;
			// A null or empty where checks whether the table has any row at all.
			if (where == null || where.length() == 0)
				rs = st.executeQuery("SELECT 1 FROM " + table + " LIMIT 1");
			else
				rs = st.executeQuery("SELECT 1 FROM " + table + " WHERE " + where + " LIMIT 1");
			// isBeforeFirst is true only when the result has at least one row.
			row_exists = rs.isBeforeFirst();
			st.close();
			return row_exists;
		}
		catch (SQLException e)
		{
			close();
			throw Util.getRuntimeException(e);
		}
	}

	public ResultSet select(Query query)
	{
		return select(query.toString());
	}

	public ResultSet select(String query)
	{
		Statement statement;
		try
		{
			// The statement is left open; the caller closes it with rs.getStatement().close().
			// getResultSet gives null when the SQL is not a query.
			statement = newStatement();
			statement.execute(query);
			return statement.getResultSet();
		}
		catch (SQLException e)
		{
			// Logs and rethrows with the query text but keeps the connection open.
			System.out.println("DBConnection.select exception: " + query);
			System.out.println(e);
			e.printStackTrace(System.out);
			throw new RuntimeException(query, e);
		}
	}

	public ResultSet select(String columns, String from, String where)
	{
		StringBuilder query = new StringBuilder("SELECT ");
		query.append(columns);
		query.append(" FROM ");
		query.append(from);
		// Here an empty where is skipped like null; the four-argument version below skips only
		// null.
		if (where != null && where.length() > 0)
		{
			query.append(" WHERE ");
			query.append(where);
		}
		return select(query.toString());
	}

	public ResultSet select(String columns, String from, String where, String order_by)
	{
		StringBuilder query = new StringBuilder("SELECT ");
		query.append(columns);
		query.append(" FROM ");
		query.append(from);
		if (where != null)
		{
			query.append(" WHERE ");
			query.append(where);
		}
		if (order_by != null)
		{
			query.append(" ORDER BY ");
			query.append(order_by);
		}
		return select(query.toString());
	}

	/**
	 * Selects all columns from the given table using the given ids.
	 * 
	 * @param from
	 * @param ids
	 * @return
	 */
	public ResultSet select(String from, String[] ids)
	{
		StringBuilder query = new StringBuilder("SELECT * FROM ");
		query.append(from);
		query.append(" WHERE id IN(");
		// ids are joined raw into IN(...) and must be non-empty numeric literals.
		for (int i = 0; i < ids.length; i++)
		{
			if (i > 0)
				query.append(',');
			query.append(ids[i]);
		}
		query.append(')');
		try
		{
			return newStatement().executeQuery(query.toString());
		}
		catch (SQLException e)
		{
			throw new RuntimeException(query.toString(), e);
		}
	}

	public boolean sequenceExists(String table)
	{
		boolean sequence_exists = false;
		try
		{
			// Like tableExists, the name is used as a metadata pattern, and errors give false.
			ResultSet tables = getMetaData().getTables(null, "public", table, new String[] { "SEQUENCE" });
			sequence_exists = tables.isBeforeFirst();
			tables.close();
		}
		catch (SQLException e)
		{
		}
		return sequence_exists;
	}

	public void setColumnDefault(String table, String column_name, String default_value)
	{
		try
		{
			Statement st = newStatement();
			// A null or empty default removes the column's default.
			if (default_value == null || default_value.length() == 0)
				st.execute("ALTER TABLE " + table + " ALTER COLUMN \"" + column_name + "\" DROP DEFAULT");
			else
			{
				// The column must exist in the cached table description. String columns get a
				// quoted literal, and other types get the escaped text unquoted.
				JDBCColumn jdbc_column = getTable(table).getColumn(column_name);
				if (jdbc_column.isString())
					st.execute("ALTER TABLE " + table + " ALTER COLUMN \"" + column_name + "\" SET DEFAULT '"
							+ escape(default_value) + "'");
				else
					st.execute("ALTER TABLE " + table + " ALTER COLUMN \"" + column_name + "\" SET DEFAULT "
							+ escape(default_value));
			}
			st.close();
			m_cache.remove(table);
		}
		catch (SQLException e)
		{
			close();
			throw Util.getRuntimeException(e);
		}
	}

	public void setNotNull(String table, String column, boolean not_null) throws SQLException
	{
		Statement st = newStatement();
		// The column name is not quoted here, unlike in the other ALTER methods.
		if (not_null)
			st.execute("ALTER TABLE " + table + " ALTER " + column + " SET NOT NULL");
		else
			st.execute("ALTER TABLE " + table + " ALTER " + column + " DROP NOT NULL");
		st.close();
		m_cache.remove(table);
	}

	public void setOwner(String table, String owner) throws SQLException
	{
		Statement st = newStatement();
		st.execute("ALTER TABLE " + table + " OWNER TO " + owner);
		st.close();
	}

	public void setOwnerForAllTables(String owner)
	{
		try
		{
			// Hidden tables are included. getTableNames and getSequences return null when they
			// find nothing, so this expects at least one table and one sequence.
			for (String table : getTableNames(true))
				setOwner(table, owner);
			for (String table : getSequences())
				setOwner(table, owner);
		}
		catch (SQLException e)
		{
			close();
			throw Util.getRuntimeException(e);
		}
	}

	public boolean tableExists(String table)
	{
		boolean table_exists = false;
		try
		{
			// The name is used as a metadata pattern in the public schema. Any SQL error counts as
			// the table not existing.
			ResultSet tables = getMetaData().getTables(null, "public", table, new String[] { "TABLE" });
			table_exists = tables.isBeforeFirst();
			tables.close();
		}
		catch (SQLException e)
		{
		}
		return table_exists;
	}

	public void truncateTable(String table)
	{
		// RESTART IDENTITY resets the table's sequences, and CASCADE also truncates tables whose
		// foreign keys point at this one.
		execute("TRUNCATE TABLE " + table + " RESTART IDENTITY CASCADE");
	}

	public void update(String from, NameValuePairs name_value_pairs, String where)
	{
		// An empty pair set only logs; no SQL is run.
		if (name_value_pairs.size() == 0)
			System.out.println("name_value_pairs empty in DBConnection.update() where " + where);
		else
			update(from, name_value_pairs.getUpdateString(this, from), where);
	}

	public int update(String from, String names_and_values, String where)
	{
		String sql;
		// A null where updates every row. Returns the number of rows changed.
		if (where == null)
			sql = "UPDATE " + from + " SET " + names_and_values;
		else
			sql = "UPDATE " + from + " SET " + names_and_values + " WHERE " + where;
		try
		{
			Statement st = newStatement();
			int num_rows = st.executeUpdate(sql);
			st.close();
			return num_rows;
		}
		catch (SQLException e)
		{
			System.out.println(sql);
			close();
			throw Util.getRuntimeException(e);
		}
	}

	public int updateOrInsert(String from, NameValuePairs name_value_pairs, String where)
	{
		// -1 means no matching row or a failed lookup, and both lead to an insert. The update
		// targets the found row by id, so only that first match changes.
		int id = lookupInt(from, "id", where, -1);
		if (id != -1)
		{
			update(from, name_value_pairs.getUpdateString(this, from), "id=" + id);
			return id;
		}
		else
			return insert(from, name_value_pairs);
	}

	public boolean valuesDiffer(String from, String key_value, NameValuePairs values, String[] columns)
	{
		try
		{
			Statement st = newStatement();
			String select;
			// Named columns are quoted; a null list selects every column and compares each name
			// held in values.
			if(columns != null)
			{
				StringBuilder s = new StringBuilder();
				for(int i = 0; i < columns.length; i++)
				{
					if(i > 0) s.append(',');
					s.append('"');
					s.append(columns[i]);
					s.append('"');
				}
				select = s.toString();
			}
			else select = "*";
			ResultSet rs = st.executeQuery("SELECT " + select + " FROM " + from + " WHERE id=" + key_value);
			// The row with this id must exist, because next() is not checked.
			rs.next();
			if(columns != null)
			{
				for(String column : columns)
				{
					// Values are compared as text, so "10" against a stored "10.00" counts as
					// different. The first mismatch returns true.
					if(!values.getString(column).equals(rs.getString(column)))
					{
						st.close();
						return true;
					}
				}
			}
			else
			{
				for(String name : values.getNames())
				{
					if(!values.getString(name).equals(rs.getString(name)))
					{
						st.close();
						return true;
					}
				}
			}
			st.close();
			return false;
		}
		catch (SQLException e)
		{
			// An SQL error is reported as the values differing.
			return true;
		}
	}

	public static String wildcardTerm(String term)
	{
		// A term with * has each * turned into %, so "ab*" gives "ab%". A term without * is
		// matched anywhere, so "ab" gives "%ab%".
		int index = term.indexOf('*');
		if (index != -1)
			return term.replace('*', '%');
		return '%' + term + '%';
	}

	public void writeTable(String table, String columns, String where, Writer writer) throws IOException
	{
		try
		{
			ResultSet rs = select(columns, table, where);
			ResultSetMetaData rsmd = rs.getMetaData();
			// Writes the header line table(col1,col2,...) that readTableDef reads back.
			writer.write(table);
			writer.write('(');
			for(int c = 1, n = rsmd.getColumnCount(); c <= n; c++)
			{
				if(c > 1) writer.write(',');
				writer.write(rsmd.getColumnName(c));
			}
			writer.write(")\n");
			while(rs.next())
			{
				for(int c = 1, num_cols = rsmd.getColumnCount(); c <= num_cols; c++)
				{
					if(c > 1) writer.write(',');
					String value = rs.getString(c);
					// NULL is written as the bare keyword so readTableDef inserts it as NULL.
					if(value == null) writer.write("NULL");
					else
					{
						int type = rsmd.getColumnType(c);
						// Text, date, timestamp and bit values are quoted with single quotes
						// doubled, newlines and carriage returns written as \n and \r, and
						// surrounding whitespace trimmed. Other types are written as is.
						if((type == Types.CHAR) || (type == Types.VARCHAR) || (type == Types.LONGVARCHAR) || (type == Types.DATE) || (type == Types.TIMESTAMP) || (type == Types.BIT))
						{
							writer.write('\'');
							writer.write(escape(value).replace("\n","\\n").replace("\r","\\r").trim());
							writer.write('\'');
						}
						else writer.write(value);
					}
				}
				writer.write('\n');
			}
			// The \. line marks the end of the data for readTableDef.
			writer.write("\\.\n");
			rs.getStatement().close();
		}
		catch(SQLException e)
		{
			close();
			throw Util.getRuntimeException(e);
		}
	}
}

package db;

import java.sql.DatabaseMetaData;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The columns of a table, in the order of the table: a definition built with add, or read from
 * the database.
 */
public class JDBCTable
	implements Iterable<JDBCColumn>
{
	/**
	 * A LinkedHashMap keeps the columns in insertion order, which is the order getSQL and getCode
	 * write them in.
	 */
	private Map<String, JDBCColumn> m_columns = new LinkedHashMap<String, JDBCColumn>();
	private String m_name;
	public JDBCTable()
	{
	}
	public JDBCTable(String name)
	{
		m_name = name;
	}
	public JDBCTable(String name, DatabaseMetaData meta_data)
	{
		m_name = name;
		try {
			String escape = meta_data.getSearchStringEscape();
			// The table name is a LIKE pattern for getColumns, so '_' and '%' are escaped to match
			// literally; unescaped, "a_b" would also match "axb".
			String pattern = name.replace("_", escape + "_").replace("%", escape + "%");
			// Only the "public" schema is read.
			ResultSet rs = meta_data.getColumns(null, "public", pattern, null);
			while (rs.next()) {
				add(new JDBCColumn(rs.getString("COLUMN_NAME"), rs));
			}
			rs.close();
			// getImportedKeys takes the plain table name, not a pattern. A foreign key on a column
			// not read above is ignored.
			rs = meta_data.getImportedKeys(null, "public", name);
			while (rs.next()) {
				JDBCColumn column = getColumn(rs.getString("FKCOLUMN_NAME"));
				if (column != null) {
					column.setPrimaryTable(rs.getString("PKTABLE_NAME"));
				}
			}
			rs.close();
		}
		catch (SQLException e) {
			throw new RuntimeException(e);
		}
	}
	public JDBCTable add(JDBCColumn column)
	{
		// A column with a name already present replaces the old one and keeps its position.
		m_columns.put(column.name, column);
		return this;
	}
	public void create(DBConnection db)
	{
		db.execute(getSQL());
	}
	/**
	 * Adds to the table in the database the columns of table_def that it lacks.
	 */
	public JDBCTable createMissingColumns(JDBCTable table_def, DBConnection db)
	{
		for (JDBCColumn column : table_def) {
			// The column is added both in the database and here, so later lookups on this table
			// see it.
			if (getColumn(column.name) == null) {
				db.addColumn(m_name, column);
				add(column);
			}
		}
		return this;
	}
	/**
	 * Drops from the table in the database the columns, other than id, that table_def lacks.
	 */
	public JDBCTable dropExtraColumns(JDBCTable table_def, DBConnection db)
	{
		// Iterates over a copy of the names, so removing from m_columns inside the loop does not
		// throw ConcurrentModificationException.
		for (String column_name : getColumnNamesAll()) {
			if (!column_name.equals("id") && table_def.getColumn(column_name) == null) {
				db.dropColumn(m_name, column_name);
				m_columns.remove(column_name);
			}
		}
		return this;
	}
	/**
	 * @return Java code that builds the definition of this table, without its id
	 */
	public String getCode()
	{
		StringBuilder code = new StringBuilder("new JDBCTable()");
		for (JDBCColumn column : this) {
			if (!column.name.equals("id")) {
				code.append("\n\t");
				column.appendCode(code);
			}
		}
		return code.toString();
	}
	public JDBCColumn getColumn(String name)
	{
		return m_columns.get(name);
	}
	/**
	 * @return the names of the columns other than id and the ones starting with '_'
	 */
	public String[] getColumnNames()
	{
		List<String> names = new ArrayList<String>();
		for (String name : m_columns.keySet()) {
			if (!name.equals("id") && name.charAt(0) != '_') {
				names.add(name);
			}
		}
		return names.toArray(new String[names.size()]);
	}
	public String[] getColumnNamesAll()
	{
		return m_columns.keySet().toArray(new String[m_columns.size()]);
	}
	public String getSQL()
	{
		StringBuilder sql = new StringBuilder("CREATE TABLE ");
		sql.append(m_name);
		sql.append(" (");
		for (JDBCColumn column : this) {
			// A '(' at the end means no column is written yet, so every column but the first is
			// preceded by ", ".
			if (sql.charAt(sql.length() - 1) != '(') {
				sql.append(", ");
			}
			column.appendSQL(sql);
		}
		sql.append(')');
		return sql.toString();
	}
	public Iterator<JDBCColumn> iterator()
	{
		return m_columns.values().iterator();
	}
}

/*
 * Describes one table column as a JDBC type code with size, nullability, default, uniqueness and
 * an optional referenced table. It turns that column into a PostgreSQL column definition
 * (appendSQL, getSQLType) or into Java source that rebuilds the same column (appendCode). The
 * constructors normalize the type code, the type name and the size once, and the later methods
 * branch on m_type and size. A column can also be read from a row with the
 * DatabaseMetaData.getColumns labels; its stored default is then unwrapped from the quoted cast
 * form.
 */
package db;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;

public class JDBCColumn
	implements Comparable<JDBCColumn>
{
	/**
	 * Positions matter: the constructor and getSQLType pick names by fixed index, so inserting or
	 * reordering entries changes the emitted SQL types.
	 */
	public static final String[] types = new String[] {
		"BOOLEAN",
		"BYTEA",
		"CHAR",
		"DATE",
		"DOUBLE PRECISION",
		"INTEGER",
		"REAL",
		"TIME",
		"TIMESTAMP",
		"VARCHAR"
	};
	public String name;
	public int size;
	public String type_name;
	/**
	 * Default kept as text; null means no DEFAULT clause, except that boolean columns still get
	 * DEFAULT false.
	 */
	private String m_default_value;
	private boolean m_is_nullable = true;
	/**
	 * Chooses ON DELETE SET NULL instead of CASCADE for the foreign key.
	 */
	private boolean m_on_delete_set_null;
	protected String m_primary_table;
	private int m_type;
	private boolean m_unique;
	public JDBCColumn(String name, int type)
	{
		this(name, type, 0);
	}
	public JDBCColumn(String name, int type, int size)
	{
		this.name = name;
		m_type = type;
		// Sizes above 1000 become -1, which getSQLType treats as unsized: a VARCHAR of 4000 is
		// emitted as plain VARCHAR.
		this.size = (size > 1000 ? -1 : size);
		// Type codes not listed below leave type_name null, and getSQLType then throws for them
		// unless the column is named id.
		if (type == Types.BINARY) {
			type_name = types[1];
		}
		else if (type == Types.BOOLEAN || type == Types.BIT) {
			// BIT is folded into BOOLEAN so later checks compare against BOOLEAN only; new boolean
			// columns default to false.
			m_type = Types.BOOLEAN;
			type_name = types[0];
			m_default_value = "false";
		}
		else if (type == Types.CHAR) {
			type_name = types[2];
		}
		else if (type == Types.DATE) {
			type_name = types[3];
		}
		else if (type == Types.DOUBLE) {
			type_name = types[4];
			// These fixed sizes replace the size passed in; getSQLType never prints a size for
			// these types.
			this.size = 20;
		}
		else if (type == Types.INTEGER) {
			type_name = types[5];
			this.size = 10;
		}
		else if (type == Types.REAL) {
			type_name = types[6];
			this.size = 10;
		}
		else if (type == Types.TIME) {
			type_name = types[7];
		}
		else if (type == Types.TIMESTAMP) {
			type_name = types[8];
			this.size = 17;
		}
		else if (type == Types.VARCHAR) {
			type_name = types[9];
		}
	}
	public JDBCColumn(String primary_table)
	{
		// Foreign key column named after its table: "users" gives an INTEGER column users_id
		// referencing users.
		this(primary_table + "_id", Types.INTEGER);
		m_primary_table = primary_table;
	}
	public JDBCColumn(String name, String primary_table)
	{
		this(name, Types.INTEGER);
		m_primary_table = primary_table;
	}
	public JDBCColumn(String name, ResultSet rs)
		throws SQLException
	{
		this(name, rs.getInt("DATA_TYPE"), rs.getInt("COLUMN_SIZE"));
		m_default_value = rs.getString("COLUMN_DEF");
		if (m_default_value != null) {
			// A quoted default such as 'it''s'::text is cut at the "'::" cast and unescaped to
			// it's, so the closing quote must be followed by a cast.
			if (m_default_value.charAt(0) == '\'') {
				m_default_value = m_default_value.substring(1, m_default_value.indexOf("'::")).replace("''", "'");
			}
			// A true boolean default is stored as yes; appendSQL and appendCode turn yes back into
			// true.
			if (m_type == Types.BOOLEAN && "true".equals(m_default_value)) {
				m_default_value = "yes";
			}
		}
		// Only NULLABLE equal to 1 (columnNullable) counts as nullable; no-nulls and unknown both
		// become NOT NULL.
		m_is_nullable = (rs.getInt("NULLABLE") == 1);
	}
	public void alterType(String table_name, DBConnection db)
	{
		db.alterColumnType(table_name, name, getSQLType(), Integer.toString(size));
	}
	public void appendCode(StringBuilder code)
	{
		// Writes a chained .add(...) call: a VARCHAR named title, size 50, not nullable gives
		// .add(new JDBCColumn("title", Types.VARCHAR, 50).setIsNullable(false)).
		code.append(".add(new JDBCColumn(\"");
		code.append(name);
		code.append("\", ");
		// Foreign key columns are written with name and table only, e.g. .add(new
		// JDBCColumn("users_id", "users")), so their default, nullability and uniqueness are not
		// carried over.
		if (m_primary_table != null) {
			code.append('\"');
			code.append(m_primary_table);
			code.append("\")");
		}
		else {
			code.append("Types.");
			if (m_type == Types.BINARY) {
				code.append("BINARY");
			}
			else if (m_type == Types.BOOLEAN) {
				code.append("BOOLEAN");
			}
			else if (m_type == Types.CHAR) {
				code.append("CHAR");
				if (size > 0) {
					code.append(", ");
					code.append(size);
				}
			}
			else if (m_type == Types.DATE) {
				code.append("DATE");
			}
			else if (m_type == Types.DOUBLE) {
				code.append("DOUBLE");
			}
			else if (m_type == Types.INTEGER) {
				code.append("INTEGER");
			}
			else if (m_type == Types.REAL) {
				code.append("REAL");
			}
			else if (m_type == Types.TIME) {
				code.append("TIME");
			}
			else if (m_type == Types.TIMESTAMP) {
				code.append("TIMESTAMP");
			}
			else if (m_type == Types.VARCHAR) {
				code.append("VARCHAR");
				if (size > 0) {
					code.append(", ");
					code.append(size);
				}
			}
			else {
				throw new RuntimeException("unknown type");
			}
			code.append(')');
			if (m_default_value != null) {
				code.append(".setDefaultValue(");
				// Non-boolean defaults are quoted for setDefaultValue(String); boolean ones stay
				// bare so setDefaultValue(boolean) is chosen, with yes mapped back to true.
				if (m_type != Types.BOOLEAN) {
					code.append('"');
					code.append(m_default_value);
					code.append('"');
				}
				else {
					code.append("yes".equals(m_default_value) ? "true" : m_default_value);
				}
				code.append(')');
			}
			if (m_is_nullable == false) {
				code.append(".setIsNullable(false)");
			}
			if (m_unique) {
				code.append(".setUnique(true)");
			}
		}
		code.append(')');
	}
	public void appendSQL(StringBuilder sql)
	{
		sql.append('\"');
		sql.append(name);
		sql.append("\" ");
		sql.append(getSQLType());
		// The id column stops at SERIAL PRIMARY KEY, with no default, NOT NULL or reference.
		if (name.equals("id")) {
			return;
		}
		if (m_default_value != null) {
			sql.append(" DEFAULT ");
			// String defaults are quoted and escaped; all others, including now() and numbers, are
			// written raw.
			if (isString()) {
				sql.append('\'');
				sql.append(DBConnection.escape(m_default_value));
				sql.append('\'');
			}
			else {
				sql.append(m_type == Types.BOOLEAN && "yes".equals(m_default_value) ? "true" : m_default_value);
			}
		}
		else if (m_type == Types.BOOLEAN) {
			sql.append(" DEFAULT false");
		}
		if (m_is_nullable == false) {
			sql.append(" NOT NULL");
		}
		if (m_primary_table != null) {
			sql.append(" REFERENCES ");
			sql.append(m_primary_table);
			sql.append("(id) ON DELETE ");
			// Deleting the referenced row cascades unless setOnDeleteSetNull(true) was called.
			sql.append(m_on_delete_set_null ? "SET NULL" : "CASCADE");
		}
		if (m_unique) {
			sql.append(" UNIQUE");
		}
	}
	public int compareTo(JDBCColumn column)
	{
		return name.compareTo(column.name);
	}
	public void create(String table_name, DBConnection db)
	{
		db.addColumn(table_name, this);
	}
	public boolean equals(Object object)
	{
		if (object instanceof JDBCColumn == false) {
			return false;
		}
		return name.equals(((JDBCColumn)object).name);
	}
	public String getDefaultValue()
	{
		return m_default_value;
	}
	public String getPrimaryTable()
	{
		return m_primary_table;
	}
	public int getType()
	{
		return m_type;
	}
	public String getSQLType()
	{
		// Any column named id becomes a serial primary key whatever its type; CHAR and VARCHAR
		// carry a length only when size is positive, e.g. VARCHAR(50).
		if (name.equals("id")) {
			return "SERIAL PRIMARY KEY";
		}
		if (m_type == Types.BINARY) {
			return types[1];
		}
		if (m_type == Types.BOOLEAN) {
			return types[0];
		}
		if (m_type == Types.CHAR) {
			return(size > 0 ? types[2] + "(" + size + ")" : types[2]);
		}
		if (m_type == Types.DATE) {
			return types[3];
		}
		if (m_type == Types.DOUBLE) {
			return types[4];
		}
		if (m_type == Types.INTEGER) {
			return types[5];
		}
		if (m_type == Types.REAL) {
			return types[6];
		}
		if (m_type == Types.TIME) {
			return types[7];
		}
		if (m_type == Types.TIMESTAMP) {
			return types[8];
		}
		if (m_type == Types.VARCHAR) {
			return(size > 0 ? types[9] + "(" + size + ")" : types[9]);
		}
		throw new RuntimeException("unknown type");
	}
	public boolean isBinary()
	{
		if (m_type == Types.BINARY) {
			return true;
		}
		return false;
	}
	public boolean isBoolean()
	{
		if (m_type == Types.BOOLEAN) {
			return true;
		}
		return false;
	}
	public boolean isDate()
	{
		if (m_type == Types.DATE) {
			return true;
		}
		return false;
	}
	public boolean isDouble()
	{
		if (m_type == Types.DOUBLE) {
			return true;
		}
		return false;
	}
	public boolean isNullable()
	{
		return m_is_nullable;
	}
	public boolean isNumber()
	{
		if (m_type == Types.INTEGER || m_type == Types.REAL || m_type == Types.DOUBLE) {
			return true;
		}
		return false;
	}
	public boolean isString()
	{
		if (m_type == Types.VARCHAR || m_type == Types.CHAR || m_type == Types.LONGVARCHAR) {
			return true;
		}
		return false;
	}
	public boolean isText()
	{
		if (m_type == Types.VARCHAR && (size <= 0 || size > 1000)) {
			return true;
		}
		return false;
	}
	public boolean isTime()
	{
		if (m_type == Types.TIME) {
			return true;
		}
		return false;
	}
	public boolean isTimestamp()
	{
		if (m_type == Types.TIMESTAMP) {
			return true;
		}
		return false;
	}
	public JDBCColumn setDefaultToCurrentTimestamp()
	{
		// appendSQL writes now() raw for a TIMESTAMP, so PostgreSQL fills in the current time.
		m_default_value = "now()";
		return this;
	}
	public JDBCColumn setDefaultValue(String default_value)
	{
		m_default_value = default_value;
		return this;
	}
	public JDBCColumn setDefaultValue(boolean default_value)
	{
		m_default_value = (default_value ? "true" : "false");
		return this;
	}
	public JDBCColumn setIsNullable(boolean is_nullable)
	{
		m_is_nullable = is_nullable;
		return this;
	}
	public JDBCColumn setOnDeleteSetNull(boolean on_delete_set_null)
	{
		m_on_delete_set_null = on_delete_set_null;
		return this;
	}
	public JDBCColumn setPrimaryTable(String primary_table)
	{
		m_primary_table = primary_table;
		return this;
	}
	public JDBCColumn setUnique(boolean unique)
	{
		m_unique = unique;
		return this;
	}
}

/*
 * Holds the configuration shared by every kind of relationship, and maps part of it to the
 * _relationship_defs_ table. Each setter returns this cast to T, the concrete subclass, so chained
 * calls keep the subclass's own methods. _init_ shapes the table, _new_view_def_ supplies the view
 * for editing its rows, and _read_ and _write_ move the fields between rows and objects. Only
 * many_view_def_name and many_table_column are stored; the other flags exist only in memory.
 */
package db;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;

public abstract class RelationshipDef<T>
{
	private boolean m_head_on_top;
	/**
	 * Comma-separated column list used by Relationship.addOneColumns; null turns the aggregated
	 * column off.
	 */
	protected String m_many_table_column;
	protected String m_many_table_column_where;
	private boolean m_show_many_rows;
	private boolean m_show_many_rows_option;
	private boolean m_show_on_form = true;
	private boolean m_span_form_cols = true;
	private String m_view_role;
	public String many_view_def_name;

	public String getManyTableColumn()
	{
		return m_many_table_column;
	}

	public boolean headOnTop()
	{
		return m_head_on_top;
	}

	public String getManyTableColumnWhere()
	{
		return m_many_table_column_where;
	}

	public String getViewRole()
	{
		return m_view_role;
	}

	/**
	 * Each subclass adds the join it needs to the given query for the one-side table.
	 */
	public abstract void leftJoin(Query query, String table, Request request);

	public T setHeadOnTop(boolean head_on_top)
	{
		m_head_on_top = head_on_top;
		return (T)this;
	}

	public T setManyTableColumn(String many_table_column)
	{
		m_many_table_column = many_table_column;
		return ((T)this);
	}

	public T setManyTableColumnWhere(String many_table_column_where)
	{
		m_many_table_column_where = many_table_column_where;
		return ((T)this);
	}

	public T setShowManyRows(boolean show_many_rows)
	{
		m_show_many_rows = show_many_rows;
		return ((T)this);
	}

	public T setShowManyRowsOption(boolean show_many_rows_option)
	{
		m_show_many_rows_option = show_many_rows_option;
		return ((T)this);
	}

	public T setShowOnForm(boolean show_on_form)
	{
		m_show_on_form = show_on_form;
		return ((T)this);
	}

	public T setSpanFormCols(boolean span_form_cols)
	{
		m_span_form_cols = span_form_cols;
		return ((T)this);
	}

	public T setViewRole(String view_role)
	{
		m_view_role = view_role;
		return ((T)this);
	}

	public boolean showManyRows()
	{
		return m_show_many_rows;
	}

	public boolean showManyRowsOption()
	{
		return m_show_many_rows_option;
	}

	public boolean showOnForm()
	{
		return m_show_on_form;
	}

	public boolean spanFormCols()
	{
		return m_span_form_cols;
	}

	/**
	 * Adds missing columns and drops extra ones, so the table ends up matching the declared
	 * columns.
	 */
	protected static void _init_(DBConnection db)
	{
		JDBCTable table_def = new JDBCTable().add(new JDBCColumn("_views_")).
			add(new JDBCColumn("many_view_def_name", Types.VARCHAR, 30)).
			add(new JDBCColumn("many_table_column", Types.VARCHAR, 30));
		db.getTable("_relationship_defs_", true).createMissingColumns(table_def, db).dropExtraColumns(table_def, db);
	}

	/**
	 * Returns the editing view only for "_relationship_defs_" and null for any other name, so
	 * callers can try other providers.
	 */
	protected static ViewDef _new_view_def_(String name)
	{
		if (name.equals("_relationship_defs_"))
		{
			ViewDef view_def = new ViewDef(name)
			{
				@Override
				public boolean beforeDelete(StringBuilder where, Request request)
				{
					// Every change releases the cached definition of the owning view, found
					// through _views__id. Edits then take effect the next time that view is
					// loaded. Before delete and update, the row is located by the where clause or
					// key; after insert, it is located by the new id.
					request.releaseViewDef(request.db_2.lookupString("_views_", "name", "id=" + request.db_2.lookupString(
						"_relationship_defs_", "_views__id", where.toString())));
					return true;
				}

				@Override
				public void afterInsert(NameValuePairs name_value_pairs, int id, Request request)
				{
					request.releaseViewDef(request.db_2.lookupString("_views_", "name", "id=" + request.db_2.lookupString(
						"_relationship_defs_", "_views__id", "id=" + id)));
				}

				@Override
				public boolean beforeUpdate(String key_value, NameValuePairs name_value_pairs, Request request)
				{
					request.releaseViewDef(request.db_2.lookupString("_views_", "name", "id=" + request.db_2.lookupString(
						"_relationship_defs_", "_views__id", "id=" + key_value)));
					return true;
				}
			};
			view_def.setAllowQuickEdit(true);
			view_def.setDefaultOrderBy("many_view_def_name");
			view_def.setRecordName("Relationship Def");
			return view_def;
		}
		return null;
	}

	/**
	 * Reads only the two stored fields and rethrows SQL errors unchecked.
	 */
	protected void _read_(ResultSet rs)
	{
		try
		{
			many_view_def_name = rs.getString("many_view_def_name");
			m_many_table_column = rs.getString("many_table_column");
		}
		catch (SQLException e)
		{
			throw new RuntimeException(e);
		}
	}

	/**
	 * Inserts a new row on every call; existing rows for the view are left as they are.
	 */
	protected void _write_(int view_id, DBConnection db)
	{
		NameValuePairs name_value_pairs = new NameValuePairs();
		name_value_pairs.clear();
		name_value_pairs.set("_views__id", view_id);
		name_value_pairs.set("many_view_def_name", many_view_def_name);
		name_value_pairs.set("many_table_column", m_many_table_column);
		db.insert("_relationship_defs_", name_value_pairs);
	}
}

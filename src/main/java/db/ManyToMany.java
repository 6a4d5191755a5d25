/*
 * Defines a many-to-many relationship reached through a join table named by m_many_many_table.
 * getManyLookupColumn finds the lookup column pointing at the many side on the join table's view
 * def. On first use it creates that column and stores it there, so later calls reuse it. leftJoin
 * works out the many table from the join table name and asks the query to join through it.
 */
package db;

import db.column.LookupColumn;

public class ManyToMany
	extends RelationshipDef<ManyToMany>
{
	private boolean m_allow_editing;
	private String m_many_lookup_display_column_name;
	private String m_many_many_table;
	private LookupColumn.Mode m_mode;
	public ManyToMany(String many_view_def_name, String many_many_table, String many_lookup_display_column)
	{
		this.many_view_def_name = many_view_def_name;
		m_many_many_table = many_many_table;
		m_many_lookup_display_column_name = many_lookup_display_column;
	}
	public boolean allowEditing()
	{
		return m_allow_editing;
	}
	public LookupColumn getManyLookupColumn(Request request)
	{
		ViewDef many_view_def = request.site.getViewDef(many_view_def_name);
		ViewDef many_many_view_def = request.site.getViewDef(m_many_many_table);
		// Column name comes from the many view's table, e.g. tags gives tags_id.
		String column_name = many_view_def.getFrom() + "_id";
		LookupColumn lookup_column = (LookupColumn)many_many_view_def.getColumn(column_name);
		if (lookup_column == null) {
			lookup_column = new LookupColumn(
				column_name,
				many_view_def.getFrom(),
				m_many_lookup_display_column_name,
				new Query("id," + m_many_lookup_display_column_name, many_view_def.getFrom(), null, m_many_lookup_display_column_name).setDistinct(true, m_many_lookup_display_column_name),
				m_many_lookup_display_column_name
			);
			// The lookup is labelled with the many view's record name in lower case.
			lookup_column.setDisplayName(many_view_def.getRecordName().toLowerCase());
			if (m_mode != null) {
				lookup_column.setMode(m_mode);
			}
			many_many_view_def.setColumn(lookup_column);
		}
		return lookup_column;
	}
	public String getManyManyTable()
	{
		return m_many_many_table;
	}
	public void leftJoin(Query query, String one_table, Request request)
	{
		String many_table;
		// Expects the join table to be named one_many or many_one: with one table users,
		// users_tags and tags_users both give tags.
		int i = m_many_many_table.indexOf(one_table);
		if (i == 0) {
			many_table = m_many_many_table.substring(one_table.length() + 1);
		}
		else {
			many_table = m_many_many_table.substring(0, m_many_many_table.length() - one_table.length() - 1);
		}
		query.leftJoin(one_table, many_table, m_many_many_table);
	}
	public ManyToMany setAllowEditing(boolean allow_editing)
	{
		m_allow_editing = allow_editing;
		return this;
	}
	public ManyToMany setMode(LookupColumn.Mode mode)
	{
		m_mode = mode;
		return this;
	}
}

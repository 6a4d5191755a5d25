/*
 * Connects a "one" view to the "many" view named by a RelationshipDef, producing three outputs: an
 * aggregated SQL column that lists related records, the JavaScript call for adding a related
 * record, and the HTML row that shows related records under a one record. It has two modes. In the
 * plain mode, getMany builds a cached many view and restricts it to the current one key each time
 * it is called. In the shared-data mode, the one view's own result set already carries the many
 * rows, and writeManyTableRow walks that cursor until the grouping value changes. That mode reads
 * m_many without calling getMany, so m_many must already be set.
 */
package db;

import db.column.Column;

import java.io.IOException;
import java.util.List;

import web.HTMLWriter;

public class Relationship
{
	public RelationshipDef<?> def;
	public View one;
	private View m_many;
	/**
	 * Name of the many-side column that is null when a one row in the shared result set has no
	 * related rows.
	 */
	private String m_many_key;
	/**
	 * Set only by the OneToMany constructor; selects the shared-cursor path in writeManyTableRow.
	 */
	private boolean m_shares_data;
	private boolean m_show_label = true;

	public Relationship(RelationshipDef<?> def, View one)
	{
		this.def = def;
		this.one = one;
	}

	public Relationship(OneToMany one_to_many, View one, String many_key)
	{
		def = one_to_many;
		this.one = one;
		m_many_key = many_key;
		m_shares_data = true;
		// Shared mode writes the many rows inline, so the definition is forced to show them.
		one_to_many.setShowManyRows(true);
	}

	/**
	 * Adds to the query a subquery column that joins the related records' display values into one
	 * comma-separated string. Returns false when no many-table column is configured. For example,
	 * column "first,last" on table "people" gives trim(', ' FROM (SELECT concat(first||'
	 * '||last||', ') FROM (SELECT first,last FROM people WHERE ...) AS t)) AS people.
	 */
	boolean addOneColumns(Query query, Request request)
	{
		String column = def.getManyTableColumn();
		if (column != null)
		{
			// Several columns are joined with a space so each related record shows as one value.
			if (column.indexOf(',') != -1)
			{
				StringBuilder buf = new StringBuilder();
				String[] columns = column.split(",");
				for (int j = 0; j < columns.length; j++)
				{
					if (j > 0)
						buf.append("||' '||");
					buf.append(columns[j]);
				}
				column = buf.toString();
			}
			ViewDef many_view_def = request.site.getViewDef(def.many_view_def_name);
			String many_from = many_view_def.getFrom();
			StringBuilder s = new StringBuilder();
			s.append("trim(', ' FROM (SELECT concat(");
			s.append(column);
			s.append("||', ') FROM (SELECT ");
			// The inner select uses the raw comma list, not the joined expression, so the outer
			// concat can refer to those columns by name.
			s.append(def.getManyTableColumn());
			s.append(" FROM ");
			s.append(many_from);
			// OneToMany links by the foreign key "<one table>_id" on the many table. ManyToMany
			// goes through the link table, which holds both "<many>_id" and "<one>_id".
			if (def instanceof OneToMany)
				s.append(" WHERE " + one.getFrom() + ".id=" + many_from + "." + one.getFrom() + "_id");
			else
				s.append(" LEFT JOIN " + ((ManyToMany)def).getManyManyTable() + " ON(" +
					many_from  + ".id=" + ((ManyToMany)def).getManyManyTable() + "." + many_from +
					"_id) WHERE " + one.getFrom() + ".id=" + ((ManyToMany)def).getManyManyTable() +
					"." + one.getFrom() + "_id");
			if (def.getManyTableColumnWhere() != null)
			{
				s.append(" AND (");
				s.append(def.getManyTableColumnWhere());
				s.append(')');
			}
			s.append(" ORDER BY ");
			String order_by = many_view_def.getDefaultOrderBy();
			// Falls back to ordering by the displayed expression when the many view has no default
			// order.
			s.append(order_by != null ? order_by : column);
			s.append(") AS t)) AS ");
			// The alias comes from the plural record name, so "Line Items" becomes line_items.
			s.append(many_view_def.getRecordNamePlural().toLowerCase().replace(' ', '_'));
			query.addRelationColumn(s.toString());
			return true;
		}
		return false;
	}

	/**
	 * Builds a call such as go_add(this,'orders','items','item'). When the many view uses a dialog
	 * for adding, it also appends ,true,c_(this) and, if a rich-text field exists, its id as the
	 * last argument.
	 */
	protected String getAddJavascript(Request request)
	{
		ViewDef view_def = request.site.getViewDef(def.many_view_def_name);
		StringBuilder js = new StringBuilder("go_add(this,'");
		js.append(one.getRoot().getViewDef().getName());
		js.append("','");
		js.append(def.many_view_def_name);
		js.append("','");
		js.append(view_def.getRecordName().toLowerCase());
		js.append('\'');
		if (view_def.useDialogFor(View.Mode.ADD_FORM))
		{
			js.append(",true,c_(this)");
			String rte_column = view_def.getRichTextEditId();
			if (rte_column != null)
			{
				js.append(",'");
				js.append(rte_column);
				js.append('\'');
			}
		}
		js.append(')');
		return js.toString();
	}

	/**
	 * Creates the many view once and reuses it, but rebuilds its where clause on every call so it
	 * follows the one view's current key. For example, one table "orders" with key 7 gives
	 * "orders_id=7". A ManyToMany to products gives "orders_id=7 AND products_id=id".
	 */
	public View getMany(Request request)
	{
		if (m_many == null)
		{
			m_many = request.site.newView(def.many_view_def_name, request);
			// Clears any filter so the many view is limited only by the relationship's where
			// clause.
			m_many.m_state.filter = null;
			m_many.setPrinterFriendly(one.isPrinterFriendly());
			m_many.m_relationship = this;
			// Adds the foreign key as a hidden column when the many view lacks it, so rows and add
			// forms still carry the link to the one record.
			if (def instanceof OneToMany && m_many.getColumn(one.getFrom() + "_id") == null)
				m_many.setColumn(new Column(one.getFrom() + "_id").
					setIsHidden(true));
		}
		StringBuilder where = new StringBuilder();
		if (def instanceof ManyToMany)
		{
			where.append(one.getFrom());
			where.append("_id=");
			where.append(one.getState().key_value);
			where.append(" AND ");
			where.append(m_many.getFrom());
			where.append("_id=id");
		}
		else
		{
			where.append(one.getFrom());
			where.append("_id=");
			where.append(one.getState().key_value);
		}
		m_many.setWhere(where.toString());
		return m_many;
	}

	public String getManyKey()
	{
		return (m_many_key);
	}

	public void leftJoin(Query query, Request request)
	{
		def.leftJoin(query, one.getFrom(), request);
	}

	/**
	 * Requires the many view to have current data, because the one id is read from its "<one
	 * table>_id" column.
	 */
	public void selectOne()
	{
		one.selectByID(m_many.data().getInt(one.getFrom() + "_id"));
	}

	public void selectOne(int one_id)
	{
		one.selectByID(one_id);
	}

	public void setShowLabel(boolean show_label)
	{
		m_show_label = show_label;
	}

	public boolean sharesData()
	{
		return m_shares_data;
	}

	protected void writeAddFormHiddenInputs(Request request) throws IOException
	{
		// Posts the one record's key under the foreign-key name, so a new many record is linked to
		// it.
		request.writer.hiddenInput(one.getFrom() + "_id", one.getKeyValue());
	}

	/**
	 * Writes one table row holding the related records for the current one record. In shared mode
	 * it also advances the one view's cursor past the rows it consumes.
	 */
	public void writeManyTableRow(String label_class, int depth, Request request) throws IOException
	{
		String grouping_column = null;
		String grouping_column_value = null;

		if (m_shares_data)
		{
			grouping_column = one.getGroupingColumn();
			grouping_column_value = one.data().getString(grouping_column);
			if (m_many.data() == null)
				one.shareData();
			// A null key means this one row has no related rows, as a left join leaves it. The
			// cursor moves to the next row and nothing is written.
			if (m_many.data().isColumnValueNull(m_many_key))
			{
				one.next();
				return;
			}
		}
		else // query the db for many rows for this one
		{
			getMany(request);
			if (one.data() != null)
				m_many.select();
		}
		boolean show_add_link = m_many.showAddButton() && depth < 2;
		// isBeforeFirst is true only when the result set has rows and none has been read yet, so
		// the row is skipped for an empty result unless an add link, an administrator or shared
		// mode calls for it.
		if (show_add_link || request.isUserAdministrator() || m_shares_data || (m_many.data() != null && m_many.data().isBeforeFirst()))
		{
			boolean show_related_rows = false;
			HTMLWriter writer = request.writer;

			// When the row sits inside a nested form, it is wrapped in a full-width cell that
			// holds its own table. The closing markup at the end of the method must be written
			// under matching conditions.
			if (depth > 0 && def.spanFormCols())
			{
				writer.write("<tr><td");
				if (depth == 1 && !m_shares_data)
					writer.write(" colspan=\"2\"");
				else
				{
					writer.write(" colspan=\"");
					writer.write(one.getNumCols());
					writer.write("\"");
				}
				writer.write("><table align=\"left\">");
			}

			writer.setAttribute("id", m_many.getViewDef().getName() + "_row");
			int row = writer.tagOpen("tr");

			int rwc_id = 0;
			boolean head_on_top = def.headOnTop();
			// Only the top two levels get a label cell, with window controls, add button and
			// toggle checkboxes. Deeper levels only check whether any nested relationship shows
			// its rows.
			if (depth < 2)
			{
				rwc_id = writeManyTableRowLabel(label_class, show_add_link, depth, request);
				if (m_many.data() != null && m_many.data().isBeforeFirst())
				{
					List<Relationship> relationships = m_many.getRelationships();
					for (Relationship relationship : relationships)
						if (relationship.def.showManyRowsOption())
						{
							writer.write("<br /><center>");
							relationship.writeOneRowsCheckbox(request);
							writer.write("</center>");
							show_related_rows = true;
						}
						else if (relationship.def.showManyRows())
							show_related_rows = true;
				}
				else if (m_shares_data)
					show_related_rows = m_many.getRelationships().size() > 0;
				writer.tagClose();
			}
			else
			{
				List<Relationship> relationships = m_many.getRelationships();
				for (Relationship relationship : relationships)
					if (relationship.def.showManyRows())
					{
						show_related_rows = true;
						break;
					}
			}
			writer.setAttribute("style", "border:0");
			writer.tagOpen("td"); // many
			m_many.m_num_rows = 0;
			if (head_on_top || m_shares_data || (m_many.data() != null && m_many.data().isBeforeFirst()))
			{
				if (head_on_top && depth < 2)
				{
					writer.tagOpen("table");
					writer.write("<tr><td>");
					m_many.writeListHead();
				}
				m_many.writeTableOpen();
				String[] columns = m_many.getColumnNamesFormTable();
				m_many.initTotals(columns);
				boolean column_heads_written = false; // only write column heads if there's data
				if (head_on_top && depth < 2 && m_many.getViewDef().showColumnHeads())
				{
					m_many.writeColumnHeadsRow(columns, false);
					column_heads_written = true;
				}
				// In shared mode the loop does not use the many cursor; it ends only at the break
				// below, when the one cursor moves past its group.
				while (m_shares_data || m_many.next())
				{
					if (!column_heads_written && m_many.getViewDef().showColumnHeads())
					{
						m_many.writeColumnHeadsRow(columns, false);
						column_heads_written = true;
					}
					m_many.writeRow(columns);
					if (show_related_rows)
						m_many.writeRelationsTableRows(label_class, depth);
					m_many.m_num_rows++;
					if (m_shares_data)
					{
						// When related rows are written, this loop does not advance the one cursor
						// itself.
						if (!show_related_rows)
							one.next();
						if (one.data().isAfterLast() || !grouping_column_value.equals(one.data().getString(grouping_column)))
						{
							// Starts the next one record from the row that ended this group, by
							// taking that row's id as the one key.
							if (!one.data().isAfterLast())
								one.m_state.key_value = one.data().getString("id");
							break;
						}
					}
				}
				m_many.m_total_rows = m_many.m_num_rows;
				m_many.writeTableClose(columns);
				if (head_on_top && depth < 2)
				{
					writer.write("</td></tr>");
					writer.tagClose();
				}
			}
			// Nonzero only when the label span was written, so window controls are emitted only
			// alongside their span.
			if (rwc_id != 0)
				m_many.writeRowWindowControls(rwc_id);
			writer.tagsCloseTo(row);

			if ((show_add_link || request.isUserAdministrator() || m_shares_data || m_many.m_num_rows > 0) && depth > 0 && def.spanFormCols())
				writer.write("</table></td></tr>");
		}
	}

	/**
	 * Writes the label cell and returns the id of its row-window controls span, or 0 when no span
	 * was written. Attributes set before tagOpen go on the tag opened next. In the first branch,
	 * therefore, the class goes on the span, not the cell.
	 */
	private int writeManyTableRowLabel(String label_class, boolean show_add_link, int depth, Request request) throws IOException
	{
		int rwc_id = 0;
		HTMLWriter writer = request.writer;
		writer.setAttribute("valign", "top");
		if (m_show_label && !m_shares_data)
		{
			writer.tagOpen("td");
			if (label_class != null)
				writer.setAttribute("class", label_class);
			writer.setAttribute("style", "margin-right:5px;");
			writer.tagOpen("span");
			rwc_id = m_many.writeRowWindowControlsSpan();
			writer.tagClose();
		}
		else
		{
			if (label_class != null)
				writer.setAttribute("class", label_class);
			// Without a label the cell is indented by depth, for example 20px at depth 2.
			writer.setAttribute("style", "padding-left:" + depth * 10 + "px");
			writer.tagOpen("td");
		}
		// Administrators get an add button even when the view hides it, though not in shared or
		// printer-friendly output.
		if (!show_add_link && !m_shares_data && !m_many.isPrinterFriendly() && request.isUserAdministrator())
		{
			show_add_link = true;
			writer.setAttribute("class", "btn btn-xs btn-success");
		}
		if (show_add_link && !m_shares_data && !m_many.isPrinterFriendly())
		{
			writer.write("<hr style=\"margin:2px 0\">");
			writer.setAttribute("style", "margin-right:5px;");
			// Link-type relationships attach existing records, so their button reads "add link".
			writer.aButtonOnClick((def instanceof ManyToMany) || (def instanceof OneToManyLink) ? "add link" :
				m_many.getViewDef().getAddButtonText(), getAddJavascript(request));
		}
		return rwc_id;
	}

	/**
	 * Writes a checkbox that stores the opposite of the current showManyRows setting in the cookie
	 * "show" plus the lowercased plural, then reloads the page. The checkbox is checked while the
	 * rows are shown.
	 */
	protected void writeOneRowsCheckbox(Request request) throws IOException
	{
		String record_name_plural = m_many.getViewDef().getRecordNamePlural().toLowerCase();
		HTMLWriter writer = request.writer;
		writer.write("<hr><center><input type=\"checkbox\"");
		if (def.showManyRows())
			writer.write(" checked");
		writer.write(" onclick=\"cookie_set('show" + record_name_plural + "','" +
			(def.showManyRows() ? "0" : "1") +
			"',true);document.location=document.location\"> show ");
		writer.write(record_name_plural);
	}
}

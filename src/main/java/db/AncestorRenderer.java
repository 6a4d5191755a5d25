/*
 * Shows a value from an ancestor record by following foreign keys. Starting from an id in the
 * first table of m_ones, each step reads the next table's <name>_id column. The last table
 * supplies m_column for display. It serves both as an input renderer and as a value renderer.
 */
package db;

import db.column.ColumnBase;
import db.column.ColumnInputRenderer;
import db.column.ColumnValueRenderer;

import java.io.IOException;

public class AncestorRenderer implements ColumnInputRenderer, ColumnValueRenderer
{
	private String[] m_ones;
	private String m_column;

	public AncestorRenderer(String[] ones, String column)
		{
			m_ones = ones;
			m_column = column;
		}

	public boolean writeInput(View view, Form form, ColumnBase<?> column, View.Mode mode, String default_value, Request request) throws IOException
		{
			String id;
			// In an add form the row doesn't exist yet, so the starting id is the key_value saved
			// in the ViewState named by the first table.
			if (mode == View.Mode.ADD_FORM)
				id = ((ViewState) request.getOrCreateState(ViewState.class, m_ones[0])).key_value;
			else
				id = view.data().getString(m_ones[0] + "_id");
			
			writeValue(id, request);
			
			return true;
		}

	public void writeValue(View view, ColumnBase<?> column, Request request) throws IOException
		{
			writeValue(view.data().getString(column.getName()), request);
		}

	private void writeValue(String id, Request request) throws IOException
		{
			// For example, ones {"room","building"} with column "name" reads building_id from room
			// where id matches, then writes name from building for that id.
			for (int i = 0; i < m_ones.length - 1; ++i)
				id = request.db_2.lookupString(m_ones[i], m_ones[i + 1] + "_id", "id=" + id);
			
			request.writer.write(request.db_2.lookupString(m_ones[m_ones.length - 1], m_column, "id=" + id));
		}
}

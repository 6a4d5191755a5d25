/*
 * Stores the order users give list items by drag and drop. write emits script that makes a table
 * body sortable and, on each drop, posts the new id order. reorder then writes each item's
 * position, either into the view's own _order_ column or into a per-user link table.
 */
package db;

import java.io.IOException;

import web.HTMLWriter;
import web.SelectOption;

public class Reorderable
{
	private String m_id_column;
	private String m_many_many_table;
	private String m_instructions = "(click and drag items in the list to change their order)";

	public Reorderable()
	{
	}

	public Reorderable(String many_many_table, String id_column)
	{
		m_many_many_table = many_many_table;
		m_id_column = id_column;
	}

	/**
	 * Position i in the posted list gets _order_ i+1. With a link table, the user's old rows are
	 * deleted and inserted again in the new order. Non-numeric ids are skipped but still use a
	 * position, so "12,x,9" gives 12 order 1 and 9 order 3. Afterwards the cached options, from
	 * the session or else the site, are refreshed.
	 */
	public void reorder(Request request)
	{
		int id = request.getUser().getId();
		String[] ids = request.getString("ids", null).split(",");
		String from = request.site.getViewDef(request.getParameter("db_view_def")).getFrom();
		if (m_many_many_table != null)
			request.db_2.delete(m_many_many_table, "people_id=" + id);
		for (int i = 0; i < ids.length; i++)
		{
			// ids are numeric row keys; anything else is not put into the SQL
			if (!ids[i].matches("\\d+"))
				continue;
			if (m_many_many_table != null)
				request.db_2.insert(m_many_many_table, "_order_,people_id," + m_id_column, (i + 1) + "," + id + "," + ids[i]);
			else
				request.db_2.update(from, "_order_=" + (i + 1), "id=" + ids[i]);
		}
		DBObjects<SelectOption> options = (DBObjects<SelectOption>)request.getSessionAttribute(request.getParameter("db_view_def"));
		if (options == null)
			options = (DBObjects<SelectOption>)request.site.getObjects(request.getParameter("db_view_def"));
		if (options != null)
			options.afterUpdate(null, null, request);
	}

	public Reorderable setInstructions(String instructions)
	{
		m_instructions = instructions;
		return this;
	}

	public void write(int reorderable_id, ViewDef view_def, HTMLWriter writer) throws IOException
	{
		writer.scriptOpen();
		// el.id.substr(2) drops a two-character prefix from each row's id, so a row "r_15" posts
		// 15.
		writer.write("var r=$('reorderable").write(reorderable_id).
			write("').getElement('tbody');var s=new Sortables(r,{constrain:true,onComplete:function(e){XHR_post(context+'/db','db_cmd=reorder&" +
			"db_view_def=").write(view_def.getName()).write("&ids='+s.serialize(false,function(el){return el.id.substr(2);}).join(',')");
		writer.write(")}});");
		writer.scriptClose();
		writer.write("<p><span style=\"font-size:smaller\">").write(m_instructions).write("</span></p>");
	}
}

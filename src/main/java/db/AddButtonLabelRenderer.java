/*
 * Writes a column header: the column's display name, then a span holding a horizontal rule and an
 * "add" button that runs the given onclick script.
 */
package db;

import db.column.ColumnBase;
import db.column.ColumnLabelRenderer;

import java.io.IOException;

import web.HTMLWriter;

public class AddButtonLabelRenderer implements ColumnLabelRenderer
{
	private String m_on_click;
	
	public AddButtonLabelRenderer(String on_click)
		{
			m_on_click = on_click;
		}
			
	public void writeLabel(ColumnBase<?> column, HTMLWriter writer) throws IOException
		{
			writer.write(column.getDisplayName(false));
			// Attributes are staged before the tag opens, so this id lands on the span and the
			// style on the button.
			writer.setAttribute("id", "add_span");
			writer.tagOpen("span");
			writer.write("<hr style=\"margin:2px 0\">");
			writer.setAttribute("style", "font-weight:normal;");
			writer.aButtonOnClick("add", m_on_click);
			writer.tagClose();
		}

}

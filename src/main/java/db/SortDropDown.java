/*
 * Renders one drop-down sort control for each key in the view's current sort order. Choosing an
 * item posts the new order to the view-state endpoint and redraws the component. init switches off
 * the view's built-in sorting, so these drop-downs are the sort control. write reads the order
 * from the view state and writes, for each key, a button followed by a ul menu of orderings.
 */
package db;

import db.column.ColumnBase;

import java.io.IOException;

import web.HTMLWriter;

public class SortDropDown extends Feature
{
    public void init(ViewDef view_def)
    {
	view_def.setAllowSorting(false);
    }

    private void writeSortButton(String column_name,boolean descending,View view,HTMLWriter writer) throws IOException
    {
	writer.setAttribute("class","btn btn-default");
	// The click shows the element right after the button, which is the menu written next, and
	// keeps it in Element.p.
	writer.aOnClickOpen("var e=this.getNext();e.setStyle('display','block');Element.p=e;");
	ColumnBase<?> column=view.getColumn(column_name);
	// When the view has no column object for the name, the label falls back to the static display
	// name. The chevron shows the current direction.
	writer.write(column==null?ColumnBase.getDisplayName(column_name,true):column.getDisplayName(true)).space();
	writer.icon(descending?"chevron-down":"chevron-up");
	writer.tagClose();
    }

    private void writeSortListItem(String column_name,ColumnBase<?> column,boolean descending,View view,HTMLWriter writer) throws IOException
    {
	int mark=writer.tagOpen("li");
	String order_by=column_name;
	if (descending)
	    order_by+=" DESC";
	// The order is sent as db_orderby, for example "name DESC". When the post returns, the
	// enclosing component is replaced so the new order shows.
	writer.aOnClickOpen("XHR_post(context+'/ViewStates/"+view.getViewDef().getName()+"','db_orderby="+order_by+"',function(t){c_(this).replace()}.bind(this))");
	writer.write(column==null?ColumnBase.getDisplayName(column_name,true):column.getDisplayName(true)).space();
	writer.icon(descending?"chevron-down":"chevron-up");
	writer.tagsCloseTo(mark);
    }

    public String write(View view,Request request) throws IOException
    {
	HTMLWriter writer=request.writer;
	writer.write("<div class=\"btn-group\">");
	OrderBy order_by=view.getState().order_by;
	for (int i=0;i<order_by.size();i++)
	{
	    writeSortButton(order_by.columnName(i),order_by.descending(i),view,writer);
	    writer.setAttribute("class","dropdown-menu");
	    writer.tagOpen("ul");
	    // The first item flips the current key's direction, so a key sorted ascending offers its
	    // descending form first.
	    writeSortListItem(order_by.columnName(i),view.getColumn(order_by.columnName(i)),!order_by.descending(i),view,writer);
	    for (String column:view.getColumnNamesTable())
	    {
		if (!column.equals(order_by.columnName(i)))
		{
		    ColumnBase<?> c=view.getColumn(column);
		    // A name with no column object is always offered. Otherwise the column must be
		    // sortable, not hidden and viewable in this mode. Each offered column gets an
		    // ascending and a descending item.
		    if (c==null||c.isSortable()&&!c.isHidden(request)&&c.userCanView(view.getMode(),request))
		    {
			writeSortListItem(column,c,false,view,writer);
			writeSortListItem(column,c,true,view,writer);
		    }
		}
	    }
	    writer.tagClose();
	}
	writer.write("</div>");
	// Markup goes straight to the request writer, so nothing is returned.
	return null;
    }
}

package db;

import java.io.IOException;

import web.HTMLWriter;

/**
* A Pager object is used by the {@link db.table.Table Table} class to write the paging controls to 
* the HTML writer.  The {@link db.table.Table Table} class implements a view paging capability which 
* allows the user to page through the rows of a view.
*/
public class Pager
	{
	ViewState m_state;
	ViewDef m_view_def;
	boolean m_write_dropdown = true;
	HTMLWriter m_writer;

	// Public methods

	/**
	* Instantiate a Pager object.
	* @param state    The {@link ViewState} object.
	* @param view_def The view definition.
	* @param writer   Writer to write the paging controls.
	*/
	public Pager(ViewState state, ViewDef view_def, HTMLWriter writer)
		{
		m_state = state;
		m_view_def = view_def;
		m_writer = writer;
		}

	/**
	* Specify whether to write a dropdown menu when the user hovers over the page counter.
	* The dropdown contains items to support viewing all rows, not just the page, and to set
	* the number of rows in a page.
	* @param write_dropdown True to write a dropdown menu, false to not write a dropdown menu.
	* Default is true.
	*/
	public Pager setWriteDropdown(boolean write_dropdown)
		{
		m_write_dropdown = write_dropdown;
		return this;
		}

	/**
	* Write the paging controls for the number of records currently being displayed.
	* @param num_rows   The number records that will be accesible via paging in the current view.
	* The number of rows is normally the paging window for subviews or the number of rows in a 
	* page for regular views.
	* @param total_rows  The number of rows available in the table.
	*/
	private void writeNumRecords(int num_rows, int total_rows)
		throws IOException
		{
		if(m_write_dropdown)
			{
			// Mouse-up is stopped so clicks in the dropdown do not reach enclosing elements.
			m_writer.setAttribute("onmouseover", "this.getElement('ul').dropdown()");
			m_writer.setAttribute("onmouseup", "event.preventDefault();event.stopPropagation();");
			}
		m_writer.setAttribute("style", "display:inline;position:relative;");
		m_writer.tagOpen("div");
		// The range form is used only without a section and when rows lie outside this page. For
		// example, start 10, 10 rows and 95 total give "items 11 - 20 (of 95)". Otherwise a plain
		// count such as "95 items" is shown.
		if(m_view_def.getSectionDef() == null && (m_state.getRowWindowStart() != 0 || num_rows < total_rows))
			{
			m_writer.write(m_view_def.getRecordNamePlural().toLowerCase());
			m_writer.space();
			m_writer.write(m_state.getRowWindowStart() + 1);
			if(num_rows > 1)
				m_writer.write(" - ").write(m_state.getRowWindowStart() + num_rows);
			// "(of N)" needs a positive window size and rows after this page.
			if(m_state.getRowWindowSize() > 0 && m_state.getRowWindowStart() + num_rows < total_rows)
				m_writer.write(" (of ").write(total_rows).write(')');
			}
		else
			{
			m_writer.write(num_rows);
			m_writer.nbsp();
			m_writer.write(num_rows == 1 ? m_view_def.getRecordName().toLowerCase() :
				m_view_def.getRecordNamePlural().toLowerCase());
			}
		if(m_write_dropdown)
			{
			m_writer.write("<ul class=\"dropdown-menu\"><li>");
			m_writer.aOnClick("Set number of rows...",
				"var n=prompt('number of rows','" + m_state.getRowWindowSize() + "');" +
				"if(n)XHR_post(context+'/ViewStates/" + m_view_def.getName() +
				"','row_window_size='+n,function(t){c_(this).replace()}.bind(this))");
			m_writer.write("</li>");
			// "View all rows" is offered only when some rows are hidden.
			if(num_rows < total_rows)
				{
				m_writer.write("<li>");
				m_writer.aOnClick("View all rows",
					"XHR_post(context+'/ViewStates/" + m_view_def.getName() +
					"','row_window_size=all',function(t){c_(this).replace()}.bind(this))");
				m_writer.write("</li>");
				}
			m_writer.write("</ul>");
			}
		m_writer.tagClose();
		} // end writeNumRecords()

	/**
	* Write the paging controls.
	* @param num_rows   The number records that will be accessible via paging in the current view.
	* @param total_rows The number of rows available in the table.
	*/
	public void write(int num_rows, int total_rows)
		throws IOException
		{
		int row_window_size = m_state.getRowWindowSize();

		// Write start-of-page controls and decrement page controls

		if(m_state.getRowWindowStart() > 0)
			{
			// Each control posts a new window start to this view's state and replaces the
			// component with the response.
			m_writer.buttonIconOnClick("fast-backward",
				"XHR_post(context+'/ViewStates/" + m_view_def.getName() + "','row_window_start=0',function(t){c_(this).replace()}.bind(this))");
			m_writer.nbsp();
			// "backward" appears only when the start exceeds one window. With start 10 and size
			// 10, fast-backward to 0 already covers it.
			if(m_state.getRowWindowStart() > row_window_size)
				{
				m_writer.buttonIconOnClick("backward",
					"XHR_post(context+'/ViewStates/" + m_view_def.getName() + "','row_window_start=" +
					(m_state.getRowWindowStart() - row_window_size) + "',function(t){c_(this).replace()}.bind(this))");
				m_writer.nbsp();
				}
			}

		// Write the page counter

		writeNumRecords(num_rows, total_rows);

		// Write increment page controls and end-of-page controls

		if(row_window_size > 0 && m_state.getRowWindowStart() + num_rows < total_rows)
			{
			// "forward" is skipped when the next page is the last one, since fast-forward reaches
			// it. With start 0, 10 rows, 15 total and size 10, only fast-forward is shown.
			if(m_state.getRowWindowStart() + num_rows < total_rows - row_window_size)
				{
				m_writer.nbsp();
				m_writer.buttonIconOnClick("forward",
					"XHR_post(context+'/ViewStates/" + m_view_def.getName() + "','row_window_start=" +
					(m_state.getRowWindowStart() + row_window_size) + "',function(t){c_(this).replace()}.bind(this))");
				}

			m_writer.nbsp();
			// Fast-forward targets the last full window but never goes before the next page. With
			// 95 total, size 10 and start 0, it jumps to max(85, 10) = 85.
			m_writer.buttonIconOnClick("fast-forward",
				"XHR_post(context+'/ViewStates/" + m_view_def.getName() + "','row_window_start=" +
				Math.max(total_rows - row_window_size, m_state.getRowWindowStart() + row_window_size) +
				"',function(t){c_(this).replace()}.bind(this))");
			}
		} // end write()

	} // end Pager

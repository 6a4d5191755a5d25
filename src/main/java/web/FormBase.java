/*
 * Form options are set with chainable setters before open(), because open() and close() read them.
 * open() pushes an outer div and an inner div on the writer's stack around raw panel and form
 * markup, then pushes a table. Rows are raw tr markup tracked by m_row_open. close() pops the
 * table, closes m_tabs when it is set, and pops the inner div, then the outer div, writing raw
 * closing markup between the pops. m_buttons_location puts the buttons above the table, below it,
 * or nowhere.
 */
package web;

import java.io.IOException;
import java.util.UUID;

/**
 * Writes an HTML form: open() writes the start and the head, rowOpen() labelled rows, close() the end.
 * @param <F> the class of the form, returned by the setters
 */
public class FormBase<F extends FormBase<F>>
{
	public static enum Location { HEAD, BOTTOM, NONE };
	private String m_action;
	protected Location m_buttons_location = Location.BOTTOM;
	protected boolean m_center;
	protected boolean m_multipart;
	private String m_name;
	private String m_on_click;
	/**
	 * True while a tr and its second td are open, so calling rowClose twice writes the closing
	 * markup only once.
	 */
	private boolean m_row_open;
	protected boolean m_show_labels = true;
	protected String m_submit_text = "save";
	protected Tabs m_tabs;
	protected HTMLWriter m_writer;

	public FormBase(String name, String action, HTMLWriter writer)
	{
		m_name = name;
		m_action = action;
		m_writer = writer;
	}

	public void close() throws IOException
	{
		rowClose();
		// Pops the table pushed last in open(); the tagClose calls in this method mirror the
		// pushes in open() in reverse order.
		m_writer.tagClose();
		if (m_tabs != null) {
			m_tabs.close();
		}
		if (m_buttons_location == Location.BOTTOM) {
			m_writer.write("<div style=\"text-align:center;\">");
			writeButtons();
			m_writer.write("</div>");
		}
		m_writer.tagClose();
		m_writer.write("</form>");
		m_writer.write("</div></div>");
		m_writer.tagClose();
	}

	protected void formOpen() throws IOException
	{
		m_writer.write("<form method=\"post\"");
		if (m_name != null) {
			m_writer.write(" name=\"").write(m_name).write('"');
		}
		if (m_action != null) {
			m_writer.write(" action=\"").write(m_action).write('"');
		}
		if (m_multipart) {
			m_writer.write(" enctype=\"multipart/form-data\"");
		}
		m_writer.write('>');
	}

	@SuppressWarnings("unchecked")
	public F open() throws IOException
	{
		if (m_center) {
			m_writer.addStyle("display:table;margin:0 auto;");
		}
		m_writer.tagOpen("div");
		m_writer.write("<div class=\"panel panel-default\"><div class=\"panel-body\">");
		formOpen();
		m_writer.tagOpen("div");
		writeHead();
		m_writer.setAttribute("class", "form_table");
		m_writer.tagOpen("table");
		// The unchecked cast holds as long as each subclass passes itself as F, as Form does.
		return (F)this;
	}

	public void rowClose() throws IOException
	{
		if (m_row_open) {
			m_writer.write("</td></tr>");
			m_row_open = false;
		}
	}

	public void rowOpen(String label) throws IOException
	{
		rowClose();
		m_writer.write("<tr><td class=\"form_label\">").write(label).write("</td><td>");
		m_row_open = true;
	}

	@SuppressWarnings("unchecked")
	public F setButtonsLocation(Location buttons_location)
	{
		m_buttons_location = buttons_location;
		return (F)this;
	}

	@SuppressWarnings("unchecked")
	public F setMultipart(boolean multipart)
	{
		m_multipart = multipart;
		return (F)this;
	}

	@SuppressWarnings("unchecked")
	public F setOnClick(String on_click)
	{
		m_on_click = on_click;
		return (F)this;
	}

	@SuppressWarnings("unchecked")
	public F setSubmitText(String submit_text)
	{
		m_submit_text = submit_text;
		return (F)this;
	}

	protected void writeButtons() throws IOException
	{
		writeSubmit();
	}

	protected void writeHead() throws IOException
	{
		if (m_buttons_location == Location.HEAD) {
			m_writer.write("<div style=\"text-align:right;\">");
			writeButtons();
			m_writer.write("</div>");
		}
	}

	protected void writeSubmit() throws IOException
	{
		m_writer.setAttribute("id", UUID.randomUUID().toString());
		// The random id is queued for the button. Without an on_click the button calls
		// submit_form(this).
		m_writer.aButtonOnClick(m_submit_text, m_on_click != null ? m_on_click : "submit_form(this)");
	}
}

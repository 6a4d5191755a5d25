/*
 * Renders the HTML form for one record view in add, edit, read-only or filter mode, writing
 * through the inherited writer. write() runs open, writeBody and close in that order. formOpen
 * emits hidden inputs telling the server which command to run. writeBody picks rows by mode and
 * relationship, and writeColumnRow filters each column by visibility and permission before writing
 * its label and input. Mode, printer-friendly flag and relationship are shared state read while
 * writing, so setMode and setPrinterFriendly take effect only if called before write.
 */
package db;

import db.column.ColumnBase;
import db.column.LookupColumn;
import db.column.PasswordColumn;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import web.FormBase;
import web.URLStringBuilder;

public class Form extends FormBase<Form> {

	protected Request m_request;

	private Relationship m_relationship;

	protected View m_view;

	protected ViewState m_view_state;

	private ViewDef m_view_def;

	private View.Mode m_mode;

	private boolean m_printer_friendly;

	/**
	 * The form name is the record name with spaces turned into underscores, e.g. "sales order"
	 * becomes "sales_order", and the action is the context path plus "/db". Filter forms always
	 * submit with "search"; other modes use the view def's save text if it has one. Buttons go to
	 * the head unless the view def names a location.
	 */
	public Form(View view, Request request) {
		super(view.getViewDef().getRecordName().replace(' ', '_'), request.getContext() + "/db", request.writer);
		m_view = view;
		m_relationship = view.getRelationship();
		m_request = request;
		m_view_def = view.getViewDef();
		m_view_state = view.getState();
		m_mode = view.getMode();
		m_center = m_view_def.center();
		// Multipart encoding is switched on only when the view def has a file column, so file
		// inputs can upload.
		m_multipart = m_view_def.hasFileColumn(request);
		if (m_mode == View.Mode.FILTER_FORM) {
			m_submit_text = "search";
		}
		else {
			String submit_text = m_view_def.getSaveLinkText();
			if (submit_text != null) {
				m_submit_text = submit_text;
			}
		}
		Location buttons_location = m_view_def.getFormButtonsLocation();
		if (buttons_location != null) {
			m_buttons_location = buttons_location;
		}
		else {
			m_buttons_location = Location.HEAD;
		}
	}

	public void close() throws IOException {
		m_writer.tagClose();
		if (m_tabs != null) {
			m_tabs.close();
		}
		// The bottom submit button is skipped in read-only mode, where there is nothing to save.
		if (m_mode != View.Mode.READ_ONLY_FORM && m_buttons_location == Location.BOTTOM) {
			m_writer.write("<div style=\"text-align:center;\">");
			writeSubmit();
			m_writer.write("</div>");
		}
		// Tasks appear only on a live edit form and are given the key from the db_key_value
		// request parameter, not from the view state.
		if (m_mode == View.Mode.EDIT_FORM && !m_printer_friendly && m_view_def.m_tasks != null) {
			for (Task task : m_view_def.m_tasks.values()) {
				m_writer.write("<div style=\"padding-left:10px;padding-right:10px\">");
				task.write(m_view_def.getName(), m_request.getParameter("db_key_value"), m_request);
				m_writer.write("</div>");
			}
		}
		if (m_view_def.repeatHeadAtBottom()) {
			writeHead();
		}
		m_writer.tagClose();
		m_writer.write("</form>");
		// The print link reopens the same view under "/print" with db_mode set, so the print page
		// can restore edit or read-only mode.
		if (m_view_def.showPrintLink() && (m_mode == View.Mode.EDIT_FORM || m_mode == View.Mode.READ_ONLY_FORM) && !m_printer_friendly) {
			m_writer.write("<tr><td style=\"padding:5px\"><p>");
			URLStringBuilder url = m_view_def.getURL(m_request);
			url.append("/print");
			url.set("db_mode", m_mode);
			m_writer.setAttribute("title", "view form for printing");
			m_writer.buttonIconOnClick("print", "window.open('" + url.toString() + "','','')");
			m_writer.write("</p></td></tr>");
		}
		// Hooks run after the form element is closed, so anything they write lands outside the
		// form.
		if (m_view_def.m_form_hooks != null) {
			for (FormHook form_hook : m_view_def.m_form_hooks) {
				form_hook.after(m_view, m_mode, m_printer_friendly, m_request);
			}
		}
		m_writer.write("</div></div>");
		m_writer.tagClose();
	}

	@Override
	protected void formOpen() throws IOException {
		super.formOpen();
		if (m_mode == View.Mode.ADD_FORM && m_relationship != null && m_relationship.def instanceof ManyToMany) {
			m_writer.hiddenInput("db_view_def", ((ManyToMany)m_relationship.def).getManyManyTable());
		}
		else {
			m_writer.hiddenInput("db_view_def", m_view_def.getName());
		}
		m_writer.hiddenInput("db_add_relationship", null);
		if (m_mode == View.Mode.ADD_FORM) {
			if (m_relationship != null && m_relationship.def instanceof OneToManyLink) {
				m_writer.hiddenInput("db_cmd", "link");
				m_writer.hiddenInput("db_one_name", m_relationship.one.getViewDef().getName());
				m_writer.hiddenInput("db_one_from", m_relationship.one.getViewDef().getFrom());
			}
			else {
				m_writer.hiddenInput("db_cmd", "insert");
			}
			if (m_relationship != null) {
				m_relationship.writeAddFormHiddenInputs(m_request);
			}
		}
		else if (m_mode == View.Mode.EDIT_FORM) {
			m_writer.hiddenInput("db_cmd", "update");
			m_writer.hiddenInput("db_key_value", m_view_state.key_value);
		}
		else {
			m_writer.hiddenInput("db_cmd", "set_filter_from_form");
		}
	}

	/**
	 * Looks for a default in this order, stopping at the first non-null: request parameter, column
	 * default, the "db_tab_" parameter when the column drives tabbed sections, then the database
	 * column default. Returns null if none applies.
	 */
	private String getDefaultValue(String column_name, ColumnBase<?> column) {
		String default_value = m_request.getParameter(column_name);
		if (default_value == null && column != null) {
			default_value = column.getDefaultValue(m_request);
		}
		if (default_value == null && m_view_def.getSectionDef() != null && column_name.equals(m_view_def.getSectionDef().columnName()) && m_view_def.getSectionDef().type() == SectionDef.Type.TABS) {
			default_value = m_request.getParameter("db_tab_" + column_name);
		}
		if (default_value == null) {
			JDBCTable jdbc_table = m_request.db_2.getTable(m_view_def.getFrom());
			if (jdbc_table != null) {
				JDBCColumn jdbc_column = jdbc_table.getColumn(column_name);
				if (jdbc_column != null) {
					default_value = jdbc_column.getDefaultValue();
				}
			}
		}
		return default_value;
	}

	/**
	 * Builds the delrecform call as (record name, view name(s), key, this). For many-to-many the
	 * view name is joined with the link table and the key is the one-side key plus the row id,
	 * e.g. "4,12". Without an id column, the key is the first two table columns joined, e.g.
	 * "3,7", which needs at least two columns.
	 */
	private String getDeleteOnClick() {
		if (m_relationship != null && m_relationship.def instanceof ManyToMany) {
			return "delrecform('" + m_view_def.getRecordName() + "','" + m_view_def.getName() + "," + ((ManyToMany)m_relationship.def).getManyManyTable() + "','" + m_relationship.one.getKeyValue() + "," + m_view.data().getString("id") + "',this)";
		}
		if (m_view.data().getColumnIndex("id") == -1) {
			String [] columns = m_request.db_2.getTable(m_view_def.getFrom()).getColumnNames();
			return "delrecform('" + m_view_def.getRecordName() + "','" + m_view_def.getName() + "','" + m_view.data().getString(columns[0]) + "," + m_view.data().getString(columns[1]) + "',this)";
		}
		return "delrecform('" + m_view_def.getRecordName() + "','" + m_view_def.getName() + "','" + m_view.data().getString("id") + "',this)";
	}

	public Form setMode(View.Mode mode) {
		m_mode = mode;
		return this;
	}

	public Form setPrinterFriendly(boolean printer_friendly) {
		m_printer_friendly = printer_friendly;
		return this;
	}

	public Form setWidth(String width) {
		return this;
	}

	/**
	 * Adding through a one-to-many link whose lookup column is in TABLE mode gets no submit
	 * button.
	 */
	private boolean showSubmitButton() {
		if (m_mode == View.Mode.ADD_FORM && m_relationship != null && m_relationship.def instanceof OneToManyLink) {
			LookupColumn column = ((OneToManyLink)m_relationship.def).getManyLookupColumn(m_request);
			if (column.getMode() == LookupColumn.Mode.TABLE) {
				return false;
			}
		}
		return true;
	}

	public void write() throws IOException {
		open();
		writeBody();
		close();
	}

	protected void writeBody() throws IOException {
		// Link adds show only the lookup input. Many-to-many adds show the lookup plus the link
		// table's extra columns. All other modes walk the view's form columns.
		if (m_mode == View.Mode.ADD_FORM && m_relationship != null && m_relationship.def instanceof OneToManyLink) {
			m_writer.write("<tr><td>");
			LookupColumn column = ((OneToManyLink)m_relationship.def).getManyLookupColumn(m_request);
			writeColumnInput(column.getName(), column);
			m_writer.write("</td></tr>");
		}
		else if (m_mode == View.Mode.ADD_FORM && m_relationship != null && m_relationship.def instanceof ManyToMany) {
			LookupColumn column = ((ManyToMany)m_relationship.def).getManyLookupColumn(m_request);
			writeColumnRow(column.getName(), column);
			// the first two columns of the link table are the keys; the rest are extra fields
			String [] column_names_form = m_request.db_2.getTable(((ManyToMany)m_relationship.def).getManyManyTable()).getColumnNames();
			for (int i = 2; i < column_names_form.length; i++) {
				writeColumnRow(column_names_form[i], m_view.getColumn(column_names_form[i]));
			}
		}
		else {
			List<Relationship> relationships = m_view.getRelationships();
			List<Relationship> relationships_written = new ArrayList<Relationship>();
			// A form column whose name matches a relationship's many view def name is replaced by
			// that relationship's table at that position.
			for (String column_name : m_view.getColumnNamesForm()) {
				boolean is_relationship = false;
				for (Relationship relationship : relationships) {
					if (column_name.equals(relationship.def.many_view_def_name)) {
						is_relationship = true;
						String view_role = relationship.def.getViewRole();
						if (view_role == null || m_request.userHasRole(view_role)) {
							relationship.writeManyTableRow(m_view.m_style_base + "formlabel", 1, m_request);
						}
						// Recorded even when the role check fails, so the trailing loop does not
						// write it a second time.
						relationships_written.add(relationship);
						break;
					}
				}
				if (!is_relationship) {
					writeColumnRow(column_name, m_view.getColumn(column_name));
				}
			}
			// Relationships not placed inline are appended after the columns, except on filter
			// forms. Here administrators see them regardless of role, unlike the inline case
			// above.
			if (m_mode != View.Mode.FILTER_FORM) {
				for (Relationship relationship : relationships) {
					if (relationship.def.showOnForm() && !relationships_written.contains(relationship)) {
						String view_role = relationship.def.getViewRole();
						if (view_role == null || m_request.userHasRole(view_role) || m_request.isUserAdministrator()) {
							relationship.writeManyTableRow(m_view.m_style_base + "formlabel", 1, m_request);
						}
					}
				}
			}
		}
	}

	public void writeColumnInput(String column_name) throws IOException {
		writeColumnInput(column_name, m_view.getColumn(column_name));
	}

	/**
	 * With a column, the column writes its own input. Without one, a printer-friendly form shows
	 * the stored value as HTML, and otherwise a generic input is written.
	 */
	public void writeColumnInput(String column_name, ColumnBase<?> column) throws IOException {
		if (column != null) {
			column.writeInput(getDefaultValue(column_name, column), m_printer_friendly, m_view, this, m_request);
		}
		else if (m_printer_friendly) {
			m_view.writeColumnHTML(column_name);
		}
		else {
			ColumnBase.writeInput(column_name, getDefaultValue(column_name, null), m_view, m_request);
		}
	}

	private void writeColumnLabel(String column_name, ColumnBase<?> column) throws IOException {
		JDBCTable jdbc_table = m_request.db_2.getTable(m_view_def.getFrom());
		JDBCColumn jdbc_column = jdbc_table == null ? null : jdbc_table.getColumn(column_name);
		if (jdbc_column != null) {
			// The label becomes a blank space for a database boolean column while it is editable:
			// not printing, not read-only, and the column is absent or editable by this user.
			// Otherwise the column's label is written, or the name with underscores as spaces,
			// e.g. "due_date" becomes "due date".
			if (!(!m_printer_friendly && jdbc_column.isBoolean() && m_mode != View.Mode.READ_ONLY_FORM && (column == null || (!column.isReadOnly(m_mode, m_request) && column.userCanEdit(m_request))))) {
				if (column != null) {
					column.writeLabel(m_request);
				}
				else {
					m_writer.write(column_name.replace('_', ' '));
				}
			}
			else {
				m_writer.nbsp();
			}
		}
		else {
			if (column != null) {
				column.writeLabel(m_request);
			}
			else {
				m_writer.write(column_name.replace('_', ' '));
			}
		}
	}

	public void writeColumnRow(String column_name, ColumnBase<?> column) throws IOException {
		// Add forms never show the id. Columns hidden or excluded from add forms still carry their
		// default as a hidden input, so the insert receives it.
		if (m_mode == View.Mode.ADD_FORM) {
			if (column_name.equals("id")) {
				return;
			}
			if (column != null && (column.isHidden(m_request) || !column.showOnAddForm())) {
				String default_value = getDefaultValue(column_name, column);
				if (default_value != null) {
					m_writer.hiddenInput(column_name, default_value);
				}
				return;
			}
		}
		else if (m_mode == View.Mode.READ_ONLY_FORM) {
			if (column != null && (column.isHidden(m_request) || !column.showOnReadOnlyForm())) {
				return;
			}
		}
		else {
			// In edit and filter modes, administrators still see hidden columns, marked with class
			// "info"; everyone else gets no row.
			if (column != null && column.isHidden(m_request)) {
				if (m_request.isUserAdministrator()) {
					m_writer.setAttribute("class", "info");
				}
				else {
					return;
				}
			}
		}
		// Password columns are kept from users who are neither administrators nor have the
		// "people" role, in filter and read-only forms and when editing a record whose id differs
		// from the user's own id.
		if (column != null && column instanceof PasswordColumn && !m_request.userHasRole("people") && !m_request.isUserAdministrator() && (m_mode == View.Mode.FILTER_FORM || m_mode == View.Mode.READ_ONLY_FORM || m_mode == View.Mode.EDIT_FORM && m_view.data().getInt("id") != m_request.getUser().getId())) {
			return;
		}
		// Columns the user may not view are shown to administrators marked "info" and skipped for
		// others.
		if (column != null && !column.userCanView(m_mode, m_request)) {
			if (m_request.isUserAdministrator()) {
				m_writer.setAttribute("class", "info");
			}
			else {
				return;
			}
		}
		// The row gets id column_name + "_row", e.g. "email_row", so it can be found and shown
		// later when initially hidden.
		m_writer.setAttribute("id", column_name + "_row");
		if (column != null && column.isInitiallyHidden()) {
			m_writer.setAttribute("style", "display:none");
		}
		// The mark lets tagsCloseTo close the cell and row in one call, whichever branch opened
		// the cells.
		int mark = m_writer.tagOpen("tr");
		if (m_show_labels && m_view_def.showFormLabels()) {
			m_writer.setAttribute("class", m_view.m_style_base + "formlabel");
			if (column != null && column.getLabelVerticalAlignment() != null) {
				m_writer.setAttribute("valign", column.getLabelVerticalAlignment());
			}
			m_writer.tagOpen("td");
			writeColumnLabel(column_name, column);
			m_writer.write("</td><td>");
		}
		else {
			m_writer.tagOpen("td");
		}
		if (m_mode == View.Mode.READ_ONLY_FORM) {
			// Read-only rows show stored HTML, with a non-breaking space when nothing was written,
			// so the cell keeps its height.
			if (!m_view.writeColumnHTML(column_name)) {
				m_writer.nbsp();
			}
		}
		else {
			writeColumnInput(column_name, column);
		}
		m_writer.tagsCloseTo(mark);
	}

	/**
	 * Printer-friendly forms get no head. Dialog forms only register a delete action with the
	 * dialog. Other forms get a head table with the text or crumbs, then the buttons.
	 */
	protected void writeHead() throws IOException {
		if (m_printer_friendly) {
			return;
		}
		boolean write_button_delete = m_mode == View.Mode.EDIT_FORM && (m_view_def.getAccessPolicy() == null || m_view_def.getAccessPolicy().showDeleteButtonForRow(m_view, m_request));
		if (m_view_def.useDialogFor(m_mode)) {
			if (write_button_delete || m_mode == View.Mode.EDIT_FORM && m_request.isUserAdministrator()) {
				m_writer.javascript("Dialog.top().add_delete(function(){" + getDeleteOnClick() + "});");
			}
		}
		else {
			m_writer.write("<table class=\"form_head\" style=\"min-width:500px;width:100%;\"><tr>");
			String head_text = m_view_def.getFormHeadText(m_mode, m_request);
			if (head_text == null) {
				if (m_view_state.show_return_link) {
					// A random id lets the script find this cell and write crumbs into it; the id
					// is then cleared.
					String id = UUID.randomUUID().toString();
					m_writer.write("<td id=\"").write(id).write("\"></td>");
					m_writer.javascript("(function(){var e=$('" + id + "');var c=c_(e);if(c)c.writeCrumbs(e);e.id='';})();");
				}
			}
			else {
				if (m_view_state.show_return_link) {
					m_writer.write("<td>");
					m_writer.aOnClick(head_text, m_view_def.getFormCloseOnClick(m_mode));
					m_writer.write("</td>");
				}
				else {
					m_writer.tag("td", head_text);
				}
			}
			if (m_mode != View.Mode.READ_ONLY_FORM) {
				boolean first_button = true;
				m_writer.write("<td style=\"text-align:right;\">");
				// Administrators get a delete button even when the access policy refuses one,
				// styled as a danger button.
				if (!write_button_delete && m_mode == View.Mode.EDIT_FORM && m_request.isUserAdministrator()) {
					write_button_delete = true;
					m_writer.setAttribute("class", "btn btn-xs btn-danger");
				}
				if (write_button_delete) {
					m_writer.aButtonOnClick("delete", getDeleteOnClick());
					first_button = false;
				}
				// Cancel and submit live in the head only when buttons are located there,
				// separated by " | ".
				if (m_buttons_location == Location.HEAD) {
					if (m_view_def.showFormCancel()) {
						if (!first_button) {
							m_writer.write(" | ");
						}
						else {
							first_button = false;
						}
						m_writer.aButtonOnClick("cancel", m_view_def.getFormCloseOnClick(m_mode));
					}
					if (showSubmitButton()) {
						if (!first_button) {
							m_writer.write(" | ");
						}
						writeSubmit();
					}
				}
				m_writer.write("</td>");
			}
			m_writer.write("</tr></table>");
		}
	}

	/**
	 * The onclick is "submit_form(this)" for filter forms and "submit_form(this,{validate:true})"
	 * for add and edit forms. Each button gets a random id, and administrators see the record key
	 * as its tooltip.
	 */
	public void writeSubmit() throws IOException {
		StringBuilder on_click = new StringBuilder();
		on_click.append("submit_form(this");
		if (m_mode == View.Mode.ADD_FORM || m_mode == View.Mode.EDIT_FORM) {
			on_click.append(",").append("{validate:true}");
		}
		on_click.append(')');
		m_writer.setAttribute("id", UUID.randomUUID().toString());
		if (m_request.isUserAdministrator()) {
			m_writer.setAttribute("title", m_view_state.key_value);
		}
		m_writer.setAttribute("name", "save");
		m_writer.aButtonOnClick(m_submit_text, on_click.toString());
	}

}

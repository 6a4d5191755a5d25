/*
 * Renders a database table as HTML lists and forms for one request, taking its definition from a
 * ViewDef and its persistent sort, filter, row-window and current-key state from a ViewState held
 * by the request. The public entry points (get, write, writeComponent, writeEditForm, newEditForm)
 * first run processRequest, which applies the db_relationship, db_mode and where parameters, may
 * switch to a nested many-side view, and marks the request as processed. For lists, select()
 * builds a Query and keeps its cursor in m_data; skip() moves past the row window start, and
 * writeTable then walks the cursor with next(), writing section breaks, rows, buttons and totals
 * until the window is full. Relationships connect views in a tree: a view reached through one
 * keeps it in m_relationship, getRoot climbs back to the top, and shareData hands the same cursor
 * to many-side views that share data. Column definitions come from this view's own map first and
 * then from the ViewDef.
 */
package db;

import db.column.ColumnBase;
import db.column.FileColumn;
import db.column.PasswordColumn;
import db.column.UserNameColumn;

import java.io.IOException;
import java.io.StringWriter;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import web.Dropdown;
import web.HTMLWriter;
import web.Head;
import web.Tabs;
import web.URLStringBuilder;
import web.Util;
import web.WriterBase;

public class View
{
	/**
	 * Chooses what write() produces: the add button alone, a list, or a form; LIST is the default
	 * and is the only mode that request parameters may replace in processRequest.
	 */
	public static enum Mode { ADD_BUTTON, ADD_FORM, EDIT_FORM, FILTER_FORM, LIST, READ_ONLY_FORM, READ_ONLY_LIST, SELECT_LIST };
	private boolean m_add_one_columns = true;
	private boolean m_alternate_row;
	private String[] m_checked_values;
	/**
	 * Passed to every column's writeValue call made through writeColumnHTML, so all columns of
	 * this view get the same map.
	 */
	private Map<String,Object> m_column_data = new HashMap<String,Object>();
	/**
	 * Column definitions owned by this view; getColumn checks this map before the ViewDef, and it
	 * stays null until setColumn first puts an entry into it.
	 */
	private Map<String,ColumnBase<?>> m_columns;
	private List<String> m_column_names_form;
	private String[] m_column_names_form_table;
	private String[] m_column_names_table;
	/**
	 * Result cursor of the last select; set to null by setWhere so that the next write selects
	 * again, and may be the very Rows object of a parent view when shareData passed it down.
	 */
	protected Rows m_data;
	private String m_distinct_on;
	private List<String> m_first_characters = new ArrayList<String>();
	/**
	 * Set only by addSharedRelationship; when it is set, writeTable does not advance the cursor
	 * after writing a row.
	 */
	private String m_grouping_column;
	/**
	 * Component id returned by the writer in componentOpen; the add button's element id "add:" +
	 * m_id is built from it.
	 */
	protected String m_id;
	private int m_limit;
	protected Mode m_mode = Mode.LIST;
	/**
	 * -1 means not yet counted; getNumCols fills it once and keeps it for later calls.
	 */
	private int m_num_cols = -1;
	/**
	 * Rows written in the current window; select and skip reset it to 0, and -1 means no selection
	 * has happened yet.
	 */
	protected int m_num_rows = -1;
	protected Pager m_pager;
	/**
	 * Section value of the last row written, so writeTable can detect where a new section starts,
	 * including across repeated writeList calls for tabs and accordions.
	 */
	private String m_previous_section_value;
	private boolean m_printer_friendly;
	private Query m_query;
	protected Request m_request;
	/**
	 * Set by processRequest; until then getKeyValue and getMode still read request parameters, and
	 * the write and form methods reroute through processRequest.
	 */
	protected boolean m_request_processed;
	/**
	 * The relationship through which this view was reached as its many side; null for a top-level
	 * view.
	 */
	protected Relationship m_relationship;
	private List<Relationship> m_relationships = new ArrayList<Relationship>();
	/**
	 * Non-zero only when writeTableOpen made the table reorderable; it then becomes part of the
	 * table's element id and is passed to the reorderable writer.
	 */
	private int m_reorderable_id;
	private String[] m_row_template;
	/**
	 * Id of the row-window span written in the list head; 0 means no span was written and
	 * writeRowWindowControls does nothing.
	 */
	private int m_rwc_id;
	private String m_section_value;
	/**
	 * "*" selects every column; any other value is a comma list, which also turns on access-policy
	 * and timestamp adjustments in select and selectByID.
	 */
	private String m_select_columns = "*";
	private boolean m_select_distinct;
	protected String m_select_from;
	protected boolean m_select_relationships;
	private boolean m_show_related_rows_depth_zero;
	protected ViewState m_state;
	/**
	 * Prefix of the CSS class names this view writes, for example "db_row", "db_listhead" or
	 * "db_separator_row".
	 */
	protected String m_style_base = "db_";
	private boolean m_submit_sort;
	protected ViewDef m_view_def;
	protected int m_total_rows;
	/**
	 * Running sums indexed like the table's column array; stays null unless some column has totals
	 * enabled.
	 */
	private double[] m_totals;
	private String m_where;
	protected HTMLWriter m_writer;

	public View(ViewDef view_def, Request request)
	{
		// The state is looked up by the view def's name, so every View built for the same
		// definition in the same request shares one ViewState.
		m_view_def = view_def;
		m_request = request;
		m_state = (ViewState)request.getOrCreateState(ViewState.class,view_def.getName());
		m_writer = request.writer;
		List<RelationshipDef<?>> relationship_defs = view_def.getRelationshipDefs();
		if (relationship_defs != null) {
			for (RelationshipDef<?> relationship_def : relationship_defs) {			
				// Each relationship gets this view as its one side; the many-side views are
				// obtained later through getMany.
				m_relationships.add(new Relationship(relationship_def,this));
			}
		}
		// The pager reads the row window from the same state object that select and skip use.
		m_pager = new Pager(m_state,m_view_def,m_writer);
	}
	
	/**
	 * Adds a relationship after construction, next to the ones declared by the ViewDef, and
	 * returns it so the caller can configure it.
	 */
	public Relationship addRelationship(RelationshipDef<?> relationship_def)
	{
		Relationship relationship = new Relationship(relationship_def,this);
		m_relationships.add(relationship);
		return relationship;
	}

	/**
	 * Uses key to join the many view's rows rather than a declared relationship definition; the
	 * grouping column is kept on this view and also stops writeTable from advancing the cursor
	 * after each row.
	 */
	public Relationship addSharedRelationship(String many_view_def_name, String grouping_column, String key)
	{
		m_grouping_column = grouping_column;
		Relationship relationship = new Relationship(new OneToMany(many_view_def_name),this,key);
		m_relationships.add(relationship);
		return relationship;
	}
		
	/**
	 * Without an access policy every row may show a delete button; writeButtons still shows it to
	 * administrators when this returns false.
	 */
	private boolean canDeleteRow()
	{
		if (m_view_def.getAccessPolicy() != null) {
			if (!m_view_def.getAccessPolicy().showDeleteButtonForRow(this, m_request)) {
				return false;
			}
		}
		return true;
	}
	
	boolean canViewColumn(ColumnBase<?> column)
	{
		// A column with no definition carries no restriction, so it is shown.
		if (column == null) {
			return true;
		}
		// User name and password columns are never shown, whatever the mode or user; other columns
		// need to be not hidden and viewable in the current mode.
		if (!(column instanceof UserNameColumn || column instanceof PasswordColumn)) {
			if (!column.isHidden(m_request) && column.userCanView(m_mode,m_request)) {
				return true;
			}
		}
		return false;
	}

	public String componentOpen() throws IOException
	{
		// The URL always names the root view, and db_relationship lets processRequest route a
		// later request back to this nested view.
		URLStringBuilder url = new URLStringBuilder(m_request.getContext());
		url.append("/Views/");
		url.append(getRoot().m_view_def.getName());
		if (m_relationship != null) {
			url.set("db_relationship",m_relationship.def.many_view_def_name);
		}
		url.set("db_mode",m_mode.toString());
		if (m_view_def.center()) {
			m_writer.setAttribute("style","display:table;margin:0 auto;");
		}
		// The component label is "done" when the view shows a done link and otherwise the
		// lowercase plural record name.
		m_id = m_writer.componentOpen(url.toString(),m_view_def.showDoneLink()?"done":m_view_def.getRecordNamePlural().toLowerCase());
		return m_id; 	
	}

	public Rows data()
	{
		return m_data;
	}
	
	/**
	 * Routes a /Views request on its path: segment 1 names the view def and segment 2 picks the
	 * output, with anything else falling through to a plain write.
	 */
	public static void get(Request request) throws IOException
	{
		String view_def_name = request.getPathSegment(1);
		String third_path_segment = request.getPathSegment(2);
		if ("component".equals(third_path_segment)) {
			request.site.newView(view_def_name,request).writeComponent();
		}
		else if ("input".equals(third_path_segment)) {
			// The column input endpoint renders one column's input as part of an add form when no
			// valid key is given and of an edit form when one is.
			String key_value = Validation.getValidKeyValue(request.getParameter("db_key_value"), true);
			View view = request.site.newView(view_def_name,request);
			if (key_value == null) {
				view.newAddForm().writeColumnInput(request.getParameter("column"));
			}
			else {
				view.newEditForm().writeColumnInput(request.getParameter("column"));
			}
		}
		else if ("page".equals(third_path_segment)) {
			// Full page: site page open, the component, then close.
			request.site.writePageOpen(view_def_name,request);
			request.site.newView(view_def_name,request).writeComponent();			
			request.writer.br();
			request.close();
		}
		else if ("print".equals(third_path_segment)) {
			// Print version: a head with the report style sheet and the component in
			// printer-friendly mode, which drops buttons and sort menus.
			new Head(request,request.site.getDisplayName()).styleSheet("report").close();
			request.site.newView(view_def_name,request).setPrinterFriendly(true).writeComponent();
			request.close();
		}
		else if ("value".equals(third_path_segment)) {
			View view = request.site.newView(view_def_name,request);
			String column = request.getParameter("column");
			AccessPolicy access_policy = view.m_view_def.getAccessPolicy();
			// A single value is written only if the row with that id exists, the column may be
			// viewed and the access policy shows the row; otherwise nothing is written.
			if (view.selectByID(Validation.getValidInteger("db_key_value",-1,request)) && view.canViewColumn(view.getColumn(column)) && (access_policy == null || access_policy.showRow(view,request))) {
				// The column value is escaped before it is written out.
				request.writer.write(WriterBase.escape(view.data().getString(column)));
			}
		}
		else {
			request.site.newView(view_def_name,request).write();
		}
	}

	/**
	 * Looks a column up by name, returning null when neither this view nor its definition knows
	 * it.
	 */
	public ColumnBase<?> getColumn(String name)
	{
		ColumnBase<?> column = null;
		if (m_columns != null) {
			column = m_columns.get(name);
		}
		if (column == null) {
			column = m_view_def.getColumn(name);
			// A definition column that asks to be cloned is copied once and stored through
			// setColumn, so later lookups on this view return that same copy.
			if (column != null && column.cloneForViews()) {
				try {
					setColumn(column = (ColumnBase<?>)column.clone());
				}
				catch (CloneNotSupportedException e) {
					m_request.abort(e);
				}
			}
		}
		// Unknown qualified names fall back to the part after the first dot, so "orders.total" is
		// looked up as "total"; the recursion strips one more prefix on each call.
		if (column == null) {
			int index = name.indexOf('.');
			if (index != -1) {
				return getColumn(name.substring(index + 1));
			}
		}
		return column;
	}
	
	/**
	 * Captures a column's rendered HTML as a string by pointing both this view's writer and the
	 * request's writer at a string buffer, then restoring the saved writer.
	 */
	public String getColumnHTML(String column)
	{		
		HTMLWriter save_writer = m_writer;
		StringWriter string_writer = new StringWriter();
		HTMLWriter new_writer = new HTMLWriter(string_writer);
		m_writer = new_writer;
		m_request.writer = new_writer;
		try {
			writeColumnHTML(column);
		}
		catch (IOException e) {
			m_request.abort(e);
		}
		m_writer = save_writer;
		m_request.writer = save_writer;
		return string_writer.toString();
	}

	/**
	 * Candidate columns for the column chooser: the definition's full list, or the table column
	 * list when it has none, keeping only those the user can view.
	 */
	protected String[] getColumnNamesAll()
	{
		ArrayList<String> column_names = new ArrayList<String>();
		String[] column_names_all = m_view_def.getColumnNamesAll();
		if (column_names_all == null) {
			column_names_all = getColumnNamesTable();
		}
		for (String column_name : column_names_all) {
			if (canViewColumn(getColumn(column_name))) {
				column_names.add(column_name);
			}
		}
		return column_names.toArray(new String[column_names.size()]);
	}

	/**
	 * Form columns come from an explicit setting, then the view def, then the table itself;
	 * "admin__" views list all table columns via getColumnNamesAll instead of getColumnNames.
	 */
	public List<String> getColumnNamesForm()
	{
		if (m_column_names_form == null) {
			m_column_names_form = m_view_def.getColumnNamesForm();
		}
		if (m_column_names_form == null) {
			if (m_view_def.getName().startsWith("admin__")) {
				setColumnNamesForm(m_request.db_2.getTable(m_view_def.getFrom()).getColumnNamesAll());
			}
			else {
				setColumnNamesForm(m_request.db_2.getTable(m_view_def.getFrom()).getColumnNames());
			}
		}
		return m_column_names_form;
	}

	/**
	 * Same fallback chain as the form columns, except that when a result set exists its column
	 * names are used before asking the table.
	 */
	public String[] getColumnNamesFormTable()
	{
		if (m_column_names_form_table == null) {
			m_column_names_form_table = m_view_def.getColumnNamesFormTable();
		}
		if (m_column_names_form_table == null) {
			if (m_view_def.getName().startsWith("admin__")) {
				m_column_names_form_table = m_request.db_2.getTable(m_view_def.getFrom()).getColumnNamesAll();				
			}
			else if (m_data != null) {
				m_column_names_form_table = m_data.getColumnNames();
			}
			else {
				m_column_names_form_table = m_request.db_2.getTable(m_view_def.getFrom()).getColumnNames();
			}
		}
		return m_column_names_form_table;
	}
	
	/**
	 * Columns chosen by the user and kept in the state take priority over every other source and
	 * are not cached in this object.
	 */
	public String[] getColumnNamesTable()
	{
		String[] column_names_table = m_state.getColumnNamesTable(null);
		if (column_names_table != null) {
			return column_names_table;
		}
		if (m_column_names_table == null) {
			m_column_names_table = m_view_def.getColumnNamesTable();
		}
		if (m_column_names_table == null) {
			// Derives names from an explicit select list: "t.name as label,p.id" gives
			// ["label","id"]; text after " as " wins (index + 4 skips " as "), otherwise the table
			// prefix up to the first dot is dropped.
			if (!"*".equals(m_select_columns)) {
				m_column_names_table = m_select_columns.split(",");
				for (int i = 0; i < m_column_names_table.length; i++) {
					int index = m_column_names_table[i].indexOf(" as ");
					if (index != -1) {
						m_column_names_table[i] = m_column_names_table[i].substring(index + 4);
					}
					else {
						index = m_column_names_table[i].indexOf('.');
						if (index != -1) {
							m_column_names_table[i] = m_column_names_table[i].substring(index + 1);
						}
					}
				}
			}
			else if (m_view_def.getName().startsWith("admin__")) {
				m_column_names_table = m_request.db_2.getTable(m_view_def.getFrom()).getColumnNamesAll();
			}
			else if (m_data != null) {
				// Without a select list or definition, the column names of an existing result set
				// are used before the table's.
				m_column_names_table = m_data.getColumnNames();
			}
			else {
				JDBCTable table = m_request.db_2.getTable(m_view_def.getFrom());
				if (table == null) {
					m_request.abort("table " + m_view_def.getFrom() + " not found in View.getColumnNamesTable()");
				}
				m_column_names_table = table.getColumnNames();
			}
		}	
		return m_column_names_table;
	}

	/**
	 * Breadcrumb label for rows of this view: the plural name for read-only lists, the source
	 * table's record name when the view only wraps a single data-sharing relationship, otherwise
	 * this view's record name.
	 */
	protected String getCrumb()
	{
		String crumb;
		if (m_mode == Mode.READ_ONLY_LIST) {
			crumb = m_request.site.getViewDef(m_view_def.getFrom()).getRecordNamePlural().toLowerCase();
		}
		else if (m_relationship == null && m_relationships.size() == 1 && m_relationships.get(0).sharesData()) {
			crumb = m_request.site.getViewDef(m_view_def.getFrom()).getRecordName().toLowerCase();
		}
		else {
			crumb = m_view_def.getRecordName().toLowerCase();
		}
		if (m_view_def.getCrumbColumn() != null) {
			// The crumb column of the current row is appended, rendered as HTML, so the crumb
			// names the specific record.
			crumb += " " + getColumnHTML(m_view_def.getCrumbColumn());
		}
		return crumb;
	}

	public String getFrom()
	{
		return m_view_def.getFrom();
	}

	public String getGroupingColumn()
	{
		return m_grouping_column;
	}
	
	/**
	 * Before the request is processed, a valid db_key_value is stored in the state only if the
	 * request targets this view: either no db_relationship is given or it names this view's
	 * relationship.
	 */
	public String getKeyValue()
	{
		if (!m_request_processed) {
			String db_relationship = Validation.getValidIdentifier("db_relationship",m_request);
			if (db_relationship == null || (m_relationship != null && db_relationship.equals(m_relationship.def.many_view_def_name))) {
				String key_value = Validation.getValidKeyValue(m_request.getParameter("db_key_value"), true);
				if (key_value != null) {
					m_state.key_value = key_value;
				}
			}
		}
		return m_state.key_value;
	}
	
	/**
	 * Like getKeyValue, db_mode is taken from the request only when the request targets this view,
	 * and only until the request has been processed.
	 */
	public Mode getMode()
	{
		if (!m_request_processed) {
			String db_relationship = Validation.getValidIdentifier("db_relationship",m_request);
			if (db_relationship == null || (m_relationship != null && db_relationship.equals(m_relationship.def.many_view_def_name))) {
				String db_mode = Validation.getValidIdentifier("db_mode",m_request);
				if (db_mode != null) {
					setMode(Mode.valueOf(db_mode));
				}
			}
		}
		return m_mode;
	}
	
	/**
	 * Counted the same way canViewColumn decides, except that user name and password columns are
	 * not excluded here; one more is added for the button column, and the count is used as the
	 * colspan of separator rows.
	 */
	public int getNumCols()
	{
		if (m_num_cols == -1) {
			m_num_cols = 0;
			for (String column : getColumnNamesTable()) {
				ColumnBase<?> c = getColumn(column);
				if (c == null || (!c.isHidden(m_request) && c.userCanView(m_mode,m_request))) {
					m_num_cols++;
				}
			}
			if (showButtons()) {
				m_num_cols++;
			}
		}
		return m_num_cols;
	}

	public int getNumRows()
	{
		return m_num_rows;
	}

	/**
	 * Builds the JavaScript that opens this row in the given mode, either in a dialog or by
	 * pushing a new crumb onto the component.
	 */
	protected String getOnClickForRow(Mode mode)
	{
		URLStringBuilder url = getRowURL(mode);
		url.set("db_mode",mode);
		// For an add started from a tabbed list with the cursor on a row, the current tab's value
		// is passed as db_tab_<column> so the new record can start in that section.
		if (mode == Mode.ADD_FORM && m_view_def.getSectionDef() != null && m_view_def.getSectionDef().type() == SectionDef.Type.TABS && m_data.getRow() != 0) {
			url.set("db_tab_" + m_view_def.getSectionDef().columnName(),HTMLWriter.escapeJavascriptString(m_data.getString(m_view_def.getSectionDef().columnName())));
		}
		// Views that use dialogs for this mode load the component endpoint into a dialog whose ok
		// button text matches the action; other modes fall through to the push below.
		if (m_view_def.useDialogFor(mode)) {
			url.append("/component");
			if (mode == Mode.ADD_FORM) {
				return "new Dialog({cancel:true,ok:{text:'add'},title:'Add " + m_view_def.getRecordName() + "',url:'" + url.toString() + "',owner:c_(this),width:'auto'})";
			}
			else if (mode == Mode.EDIT_FORM) {
				return "new Dialog({cancel:true,ok:{text:'save'},title:'Edit " + m_view_def.getRecordName() + "',url:'" + url.toString() + "',owner:c_(this),width:'auto'})";				
			}
			else if (mode == Mode.FILTER_FORM) {
				return "new Dialog({cancel:true,ok:{text:'search'},title:'Search " + m_view_def.getRecordNamePlural() + "',url:'" + url.toString() + "',owner:c_(this),width:'auto'})";				
			}
			else if (mode == Mode.READ_ONLY_FORM) {
				return "new Dialog({cancel:false,ok:{text:'done',click:function(){Dialog.top().close()}},title:'View " + m_view_def.getRecordName() + "',url:'" + url.toString() + "',owner:c_(this),width:'auto'})";				
			}
		}
		return "c_(this).push('" + url.toString() + "','" + HTMLWriter.escapeJavascriptString(getCrumb()) + "')";
	}

	public Relationship getRelationship()
	{
		return m_relationship;
	}
	
	public Relationship getRelationship(String many_table_view_def_name)
	{
		return getRelationship(many_table_view_def_name,new ArrayList<String>());
	}

	/**
	 * Searches this view's relationships first, then descends depth first into each many view; the
	 * name is pushed before descending and popped if nothing is found there.
	 */
	private Relationship getRelationship(String many_table_view_def_name, List<String> stack)
	{
		// stack holds the views already being searched, so cyclic relationships end
		if (stack.indexOf(m_view_def.getName()) != -1) {
			return null;
		}
		for (Relationship relationship : m_relationships) {
			if (relationship.def.many_view_def_name.equals(many_table_view_def_name)) {
				return relationship;
			}
		}
		stack.add(m_view_def.getName());
		for (Relationship many_relationship : m_relationships) {
			Relationship found = many_relationship.getMany(m_request).getRelationship(many_table_view_def_name,stack);
			if (found != null) {
				return found;
			}
		}
		stack.remove(stack.size() - 1);
		return null;
	}

	public List<Relationship> getRelationships()
	{
		return m_relationships;
	}

	/**
	 * Follows one-side links up to the top-level view, which owns the URL that every nested
	 * request is routed through.
	 */
	protected View getRoot()
	{
		if (m_relationship != null) {
			return m_relationship.one.getRoot();
		}
		return this;
	}
	
	private URLStringBuilder getRowURL(Mode mode)
	{
		URLStringBuilder url = new URLStringBuilder(m_request.getContext() + "/Views/");
		// The URL names the source table when the root only wraps one data-sharing relationship,
		// the root's source table when this nested view shares data, and the root view's name
		// otherwise.
		if (m_relationship == null && m_relationships.size() == 1 && m_relationships.get(0).sharesData()) {
			url.append(m_view_def.getFrom());
		}
		else if (m_relationship != null && m_relationship.sharesData()) {
			url.append(getRoot().m_view_def.getFrom());
		}
		else {
			url.append(getRoot().m_view_def.getName());			
		}		
		if (m_relationship != null) {
			url.set("db_relationship",m_relationship.def.many_view_def_name);
		}
		// Add forms have no existing record, so no key is passed for them.
		if (mode != Mode.ADD_FORM) {
			url.set("db_key_value",m_state.key_value);
		}
		return url;
	}

	public String getSelectFrom()
	{
		String select_from = m_select_from;
		if (select_from == null) {
			select_from = m_view_def.getSelectFrom();
		}
		if (select_from == null) {
			return getFrom();
		}
		// replace the "$(@user id)" placeholder with the current user's id
		int index = select_from.indexOf("$(@user id)");
		if (index != -1) {
			// "$(@user id)" is 11 characters long, so substring(index + 11) resumes right after
			// it: "tasks where owner=$(@user id)" becomes "tasks where owner=7" for user 7; only
			// the first occurrence is replaced.
			select_from = select_from.substring(0,index) + m_request.getUser().getId() + select_from.substring(index + 11);
		}
		return select_from;
	}
	
	public ViewState getState()
	{
		return m_state;
	}
	
	public ViewDef getViewDef()
	{
		return m_view_def;
	}
	
	public boolean hasFileColumn()
	{
		// Columns this view stores itself are checked too, since they may differ from the
		// definition's; hidden file columns do not count.
		if (m_view_def.hasFileColumn(m_request)) {
			return true;
		}
		if (m_columns == null) {
			return false;
		}
		for (ColumnBase<?> column : m_columns.values()) {
			if (column instanceof FileColumn && !column.isHidden(m_request)) {
				return true;
			}			
		}
		return false;
	}
	
	/**
	 * Allocates one slot per column only if at least one column is totalled, so m_totals stays
	 * null for tables without totals.
	 */
	void initTotals(String[] columns)
	{
		for (String column_name : columns) {
			ColumnBase<?> column = getColumn(column_name);
			if (column != null && column.total()) {
				m_totals = new double[columns.length];
				break;
			}			
		}
	}

	public boolean isPrinterFriendly()
	{
		return m_printer_friendly;
	}

	/**
	 * Detects the end of the row window and, when reached, counts the rows left by walking the
	 * cursor to the end: window start 20, size 10 and 35 rows give 30 plus 5 more next() calls, so
	 * m_total_rows is 35.
	 */
	protected boolean isRowWindowLast()
	{
		// Sectioned views never end the window here and so never get a total row count from this
		// method.
		if (m_num_rows == m_state.getRowWindowSize() && m_view_def.getSectionDef() == null) {
			m_total_rows = m_state.getRowWindowStart() + m_num_rows;			
			while(next()) {
				m_total_rows++;
			}
			return true;
		}
		return false;
	}
	
	/**
	 * Adds left joins for every relationship and, recursively, for the relationships of each many
	 * view.
	 */
	private void leftJoinRelationships(Query query)
	{
		for (Relationship relationship : m_relationships) {
			relationship.leftJoin(query,m_request);
			relationship.getMany(m_request).leftJoinRelationships(query);
		}
	}

	/**
	 * Sets add mode before delegating, since newEditForm only turns LIST into EDIT_FORM and keeps
	 * any other mode.
	 */
	public Form newAddForm() throws IOException
	{
		m_mode = Mode.ADD_FORM;
		return newEditForm();
	}
	
	public Form newEditForm() throws IOException
	{
		// An unprocessed request is first routed by processRequest, which may hand back a nested
		// view; that view then builds the form.
		if (!m_request_processed) {
			return processRequest(this,m_request).newEditForm();
		}
		if (m_mode == Mode.LIST) {
			m_mode = Mode.EDIT_FORM;
		}
		if (m_mode == Mode.ADD_FORM) {
			// An add form starts with no row, so any earlier selection is dropped.
			m_data = null;
		}
		else if (m_mode == Mode.EDIT_FORM || m_mode == Mode.READ_ONLY_FORM) {
			if (m_data == null) {
				if (m_state.key_value == null) {
					System.out.println("m_state.key_value is null in View.newEditForm");
					return null;
				}
				// Loads the current record by the key held in the state; the key must parse as an
				// integer.
				selectByID(Integer.parseInt(m_state.key_value));
			}
			else {
				// When a row is already selected its id becomes the current key, so later buttons
				// and URLs refer to it.
				m_state.key_value = m_data.getString("id");
			}
			// Non-administrators who may not update this row get a read-only form instead of an
			// edit form.
			if (m_view_def.getAccessPolicy() != null && !m_request.isUserAdministrator()) {
				if (!m_view_def.getAccessPolicy().canUpdateRow(m_view_def.getFrom(),m_state.key_value,m_request)) {
					m_mode = Mode.READ_ONLY_FORM;
				}
			}
		}
		return m_view_def.newForm(this,m_request).setPrinterFriendly(m_printer_friendly);
	}
	
	/**
	 * Advances the cursor and records the current row's key in the state; a view sharing its
	 * parent's cursor takes the key from the relationship's many-key column, others from "id".
	 */
	public boolean next()
	{
		if (m_data != null && m_data.next()) {
			if (m_relationship != null && m_relationship.sharesData()) {
				m_state.key_value = m_data.getString(m_relationship.getManyKey());
			}
			else {
				m_state.key_value = m_data.getString("id");				
			}
			return true;
		}
		return false;
	}

	public static View processRequest(View view, Request request)
	{
		String db_relationship = request.getParameter("db_relationship");
		// A relationship name other than this view's own selects the nested many view that the
		// request is really for, and the rest of the method works on that view.
		if (db_relationship != null && !db_relationship.equals(view.m_view_def.getName())) {
			view = view.getRelationship(db_relationship).getMany(request);
		}
		String mode = request.getParameter("db_mode");
		// Only a view still in LIST mode takes its mode from the request, so a mode set in code
		// before processing is kept.
		if (mode != null && view.m_mode == Mode.LIST) {
			try {
				view.m_mode = request.getEnum("db_mode",Mode.class);
			}
			catch (Exception e) {
				request.abort(e);
			}
		}
		String where = request.getParameter("where");
		// Only administrators may pass a where clause through the request.
		if (where != null && !request.isUserAdministrator()) {
			request.abort("only an administrator can give a view its where clause");
		}
		if (where != null) {
			// For an add under a relationship, the where clause selects and positions the one-side
			// row instead, so the add form works against that parent record.
			if (view.m_mode == Mode.ADD_FORM && view.m_relationship != null) {
				view.m_relationship.one.setWhere(where);
				view.m_relationship.one.select();
				view.m_relationship.one.next();
			}
			else {
				view.setWhere(where);					
			}
		}
		// The state then applies its own request parameters, after which the view counts as
		// processed.
		view.m_state.processRequest(request);
		view.m_request_processed = true;
		return view;
	}
	
	/**
	 * Returns the current row window as arrays of rendered column HTML, one array per row visible
	 * through the cursor.
	 */
	public List<String[]> readRows(String[] columns)
	{
		String extra_column = null;
		int num_values = columns.length;
		// Under a record-owner policy each array gets one extra trailing value, the raw owner
		// column, after the rendered columns.
		if (m_view_def.getAccessPolicy() != null && m_view_def.getAccessPolicy() instanceof RecordOwnerAccessPolicy) {
			num_values++;
			extra_column = ((RecordOwnerAccessPolicy)m_view_def.getAccessPolicy()).getOwnerColumn();
		}
		if (m_data == null) {
			select();
		}
		skip();
		List<String[]> rows = new ArrayList<String[]>();		
		while (next()) {
			String[] values = new String[num_values];
			for (int i = 0; i < columns.length; i++) {
				values[i] = getColumnHTML(columns[i]);
			}
			if (extra_column != null) {
				values[columns.length] = m_data.getString(extra_column);
			}
			rows.add(values);
			// Stops at the end of the row window, which also fills m_total_rows.
			if (isRowWindowLast()) {
				return rows;
			}
		}
		return rows;
	}
	
	public View select()
	{
		// Builds the list query from the select columns, the resolved source and any where clause,
		// then lets policies, columns and relationships extend it.
		Query query = new Query(m_select_columns,getSelectFrom(),m_where,null);
		m_num_rows = 0;
		if (m_select_distinct) {
			query.setDistinct(true,m_distinct_on);
		}
		// These adjustments are made only for an explicit column list, not for "*".
		if (!m_select_columns.equals("*")) {
			if (m_view_def.getAccessPolicy() != null) {
				m_view_def.getAccessPolicy().adjustQuery(query);
			}
			if (m_view_def.timestampRecords()) {
				query.addColumns("_timestamp_");
			}
		}
		for (String column_name : getColumnNamesTable()) {
			ColumnBase<?> column = getColumn(column_name);
			if (column != null) {
				column.adjustQuery(query,m_mode);
			}
		}
		// One-side columns are added from the first relationship, other than a link relationship,
		// whose addOneColumns returns true; the later ones are skipped.
		if (m_add_one_columns) {
			for (Relationship relationship : m_relationships) {
				if (!(relationship.def instanceof OneToManyLink) && relationship.addOneColumns(query,m_request)) {
					break;
				}
			}
		}
		if (m_select_relationships) {
			leftJoinRelationships(query);
		}
		// A many-to-many view also needs its link table in the from list.
		if (m_relationship != null && m_relationship.def instanceof ManyToMany) {
			query.addFrom(((ManyToMany)m_relationship.def).getManyManyTable());
		}		
		// The base filter and the user's filter are both ANDed onto any where clause.
		String base_filter = m_state.getBaseFilter();
		if (base_filter != null) {
			query.andWhere(base_filter);
		}
		if (m_state.filter != null) {
			query.andWhere(m_state.filter);
		}
		SectionDef section_def = m_view_def.getSectionDef();
		// When the user's order matches the section order it is used alone; otherwise the section
		// order goes first and the user's order is appended, so rows stay grouped by section.
		if (section_def != null && section_def.orderBy().columnsEqual(m_state.order_by)) {
			query.addOrderBy(m_state.order_by.toQueryString(this,m_request));
		}
		else {
			if (section_def != null && section_def.orderBy() != null) {
				query.insertOrderBy(section_def.orderBy().toQueryString(this,m_request));
			}
			if (m_state.order_by != null) {
				query.addOrderBy(m_state.order_by.toQueryString(this,m_request));
			}
		}
		if (m_limit > 0) {
			query.setLimit(m_limit);
		}
		return select(query);
	}
	
	/**
	 * Runs the query into a new cursor and passes that cursor on to every many view that shares
	 * data.
	 */
	public View select(Query query)
	{
		m_query = query;
		m_data = new Rows(m_request.db_2);
		m_data.select(query);
		shareData();
		return this;
	}
	
	/**
	 * Selects a single record by id and leaves the cursor on it; returns false when no row
	 * matched.
	 */
	public boolean selectByID(int id)
	{
		Query query = new Query(m_select_columns,getSelectFrom(),"id=" + id,null);
		if (!m_select_columns.equals("*")) {
			if (m_view_def.getAccessPolicy() != null) {
				m_view_def.getAccessPolicy().adjustQuery(query);
			}
			if (m_view_def.timestampRecords()) {
				query.addColumns("_timestamp_");
			}
		}
		select(query);
		return next();
	}
	
	public View setAddOneColumns(boolean add_one_columns)
	{
		m_add_one_columns = add_one_columns;
		return this;
	}
	
	public View setCheckedValues(String[] checked_values)
	{
		m_checked_values = checked_values;
		return this;
	}
	
	/**
	 * Stores a per-view column under its own name, replacing any earlier one with that name;
	 * getColumn prefers it over the definition's column.
	 */
	public View setColumn(ColumnBase<?> column)
	{
		if (m_columns == null) {
			m_columns = new HashMap<String,ColumnBase<?>>();
		}
		m_columns.put(column.getName(),column);
		return this;
	}
	
	/**
	 * Copies the names into a new list, replacing any earlier form column list.
	 */
	public View setColumnNamesForm(String[] column_names)
	{
		m_column_names_form = new ArrayList<String>();
		for (String column_name : column_names) {
			m_column_names_form.add(column_name);
		}
		return this;
	}
	
	public View setColumnNamesFormTable(String[] columns)
	{
		m_column_names_form_table = columns;
		return this;
	}
	
	public View setColumnNamesTable(String[] columns)
	{
		m_column_names_table = columns;
		return this;
	}
	
	public View setLimit(int limit)
	{
		m_limit = limit;
		return this;
	}

	public View setMode(Mode mode)
	{
		m_mode = mode;
		return this;
	}

	public View setPrinterFriendly(boolean printer_friendly)
	{
		m_printer_friendly = printer_friendly;
		return this;
	}
	
	/**
	 * Builds an explicit, table-qualified select list from the table columns: source "people" with
	 * columns name,email gives "people.id,people.name,people.email".
	 */
	public View setSelectColumnNamesTable()
	{
		StringBuilder select = new StringBuilder(m_view_def.getFrom());
		select.append(".id");
		for (String column_name : getColumnNamesTable()) {
			select.append(',');
			select.append(m_view_def.getFrom());
			select.append('.');
			select.append(column_name);
		}
		m_select_columns = select.toString();
		return this;
	}
	
	public View setSelectColumns(String select_columns)
	{
		m_select_columns = select_columns;
		return this;
	}
	
	public View setSelectDistinct(boolean select_distinct, String distinct_on)
	{
		m_select_distinct = select_distinct;
		m_distinct_on = distinct_on;
		return this;
	}

	public View setSelectFrom(String select_from)
	{
		m_select_from = select_from;
		return this;
	}
	
	public View setSelectRelationships(boolean select_relationships)
	{
		m_select_relationships = select_relationships;
		return this;
	}
	
	public View setShowRelatedRowsDepthZero(boolean show_related_rows_depth_zero)
	{
		m_show_related_rows_depth_zero = show_related_rows_depth_zero;
		return this;
	}
	
	public View setStyleBase(String style_base)
	{
		m_style_base = style_base;
		return this;
	}
	
	public View setSubmitSort(boolean submit_sort)
	{
		m_submit_sort = submit_sort;
		return this;
	}
	
	public View setRowTemplate(String[] row_template)
	{
		m_row_template = row_template;
		return this;
	}

	/**
	 * The where clause is URL-decoded as UTF-8 and kept undecoded if decoding fails; the cursor is
	 * dropped so the next write selects again.
	 */
	public View setWhere(String where)
	{
		if (where != null) {
			try {
				where = URLDecoder.decode(where,"UTF-8");
			}
			catch (Exception e) {}
		}
		m_where = where;
		m_data = null;
		return this;
	}
	
	/**
	 * Recursively hands this view's cursor to every many view that shares data, so all of them
	 * read the same rows.
	 */
	protected void shareData()
	{
		for (Relationship relationship : m_relationships) {
			if (relationship.sharesData()) {
				View many = relationship.getMany(m_request);
				many.m_data = m_data;
				many.shareData();
			}
		}
	}

	protected boolean showAddButton()
	{
		if (m_printer_friendly || m_mode == Mode.SELECT_LIST) {
			return false;
		}
		if (m_view_def.getAccessPolicy() != null) {
			if (!m_view_def.getAccessPolicy().showAddButton(this,m_request)) {
				return false;
			}
		}
		return true;
	}

	protected boolean showButtons()
	{
		// No buttons on read-only, select or printed lists, on lists with check boxes, or on a
		// view that shares its parent's rows.
		if (m_mode == Mode.READ_ONLY_LIST || m_mode == Mode.SELECT_LIST || m_printer_friendly || m_state.getCheckBoxesName() != null) {
			return false;
		}
		if (m_relationship != null && m_relationship.sharesData()) {
			return false;
		}
		if (m_request.isUserAdministrator()) {
			return true;
		}
		AccessPolicy access_policy = m_view_def.getAccessPolicy();
		if (access_policy != null) {
			// Under a policy, the button column is left out only when no view buttons would show
			// (or a view column replaces them) and neither delete nor edit buttons are allowed.
			if ((!access_policy.showViewButtons(m_request) || m_view_def.getViewColumn() != null) && 
				!access_policy.showDeleteButtons(m_request) && !access_policy.showEditButtons(m_request)) {
				return false;
			}
		}
		return true;
	}

	/**
	 * Moves the cursor forward by the row window start and resets the row count; rows the access
	 * policy hides do not count, since i is decremented for them; returns false when the rows run
	 * out first.
	 */
	protected boolean skip()
	{
		m_num_rows = 0;		
		for (int i = 0; i < m_state.getRowWindowStart(); i++) {
			if (m_view_def.getAccessPolicy() != null) {
				if (!m_view_def.getAccessPolicy().showRow(this,m_request)) {
					i--;
				}
			}
			if (!next()) {
				return false;
			}
		}
		return true;
	}
	
	public void write() throws IOException
	{
		if (!m_request_processed) {
			processRequest(this,m_request).write();
			return;
		}
		if (m_mode == Mode.ADD_BUTTON) {
			writeButtonAdd();
		}
		else if (m_mode == Mode.LIST || m_mode == Mode.READ_ONLY_LIST || m_mode == Mode.SELECT_LIST) {
			// Lists are wrapped in a one-cell table so features, the list and the footer line up.
			m_writer.tagOpen("table");
			m_writer.write("<tr><td>");
			writeFeatures();
			SectionDef section_def = m_view_def.getSectionDef();
			if (section_def != null) {
				// A sectioned list selects here so it can check for rows and walk sections; an
				// empty result still goes through writeList.
				select();
				if (!next()) {
					writeList();
				}
				else {
					SectionDef.Type section_type = section_def.type();
					if (section_type == SectionDef.Type.TABS) {
						Tabs tabs = new Tabs(m_view_def.getName(),m_writer);
						m_writer.tagOpen("table");
						m_writer.write("<tr><td>");
						if (section_def.startWithLast()) {
							tabs.setStartWithLast(true);
						}
						tabs.open();
						// Each writeList call writes rows until the section value changes
						// (writeTable stops there), so every pass of this loop fills one tab with
						// one section.
						while (!m_data.isAfterLast()) {
							m_section_value = section_def.getValue(this,m_request);
							tabs.panel(m_section_value);
							writeList();
						}
						tabs.close();
						m_writer.write("</td></tr>");
						// For tabs, afterList is written once after all panels, and writeListFoot
						// leaves it out for that case.
						m_view_def.afterList(this, m_printer_friendly, m_request);
						m_writer.tagClose();
					}
					else if (section_type == SectionDef.Type.ACCORDION) {
						m_writer.tagOpen("table");
						m_writer.write("<tr><td>");
						while (!m_data.isAfterLast()) {
							m_section_value = section_def.getValue(this,m_request);
							// Each accordion group is closed back to its mark after its section's
							// rows, just like the tab panels.
							int section_mark = m_writer.accordionGroupOpen(m_section_value);
							writeList();
							m_writer.tagsCloseTo(section_mark);
						}
						m_writer.write("</td></tr>");
						m_writer.tagClose();
						m_writer.javascript("accordion_init()");
					}
					else {
						writeList();
					}
				}
			}
			else {	
				writeList();
			}
			if (m_mode == Mode.SELECT_LIST) {
				m_writer.write("<p><small><strong>Click a row to link that " + m_view_def.getRecordName().toLowerCase() + "</strong></small></p>");
			}
			m_writer.write("</td></tr>");
			m_writer.tagClose();
		}
		else {
			// Every form mode goes through newEditForm, which may return null when no key is
			// known, and then nothing is written.
			Form edit_form = newEditForm();
			if (edit_form != null) {
				edit_form.write();
			}
		}
	}
	
	public void writeAddForm() throws IOException
	{
		m_mode = Mode.ADD_FORM;
		writeEditForm();
	}

	protected void writeButtonAdd() throws IOException
	{
		// The id lets writeComponent click this button when the request asks for action=add.
		m_writer.setAttribute("id", "add:" + m_id);
		String on_click = m_relationship != null ? m_relationship.getAddJavascript(m_request) : getOnClickForRow(Mode.ADD_FORM);
		// Link-style relationships get a plain "add link" button; all others use the theme's add
		// button.
		if (m_relationship != null && (m_relationship.def instanceof OneToManyLink || m_relationship.def instanceof ManyToMany)) {
			m_writer.aButtonOnClick("add link",on_click);
		}
		else {
			m_view_def.getViewTheme().writeButtonAdd(on_click,m_writer);
		}
	}
	
	private void writeButtonDelete() throws IOException
	{
		String key_value = null;
		String view_def;
		
		// Many-to-many rows are removed from the link table: view_def becomes "source,link table"
		// and the key "one key,many key".
		if (m_relationship != null && m_relationship.def instanceof ManyToMany) {
			view_def = m_view_def.getFrom() + "," + ((ManyToMany)m_relationship.def).getManyManyTable();
			key_value = m_relationship.one.m_state.key_value + "," + m_state.key_value;
		}
		else if (m_request.db_2.getTable(m_view_def.getFrom()) != null && m_request.db_2.getTable(m_view_def.getFrom()).getColumn("id") == null) {
			view_def = m_view_def.getFrom();
			String[] columns = m_request.db_2.getTable(view_def).getColumnNames();
			if (columns.length >= 2) {
				key_value = m_data.getString(columns[0]) + "," + m_data.getString(columns[1]);
			}
		}
		else {
			view_def = m_view_def.getName();
			key_value = m_state.key_value;
		}
		// A one-to-many link gets an unlink button that also passes the one side's table; other
		// cases pass a flag that is true only for many-to-many.
		if (key_value != null) {
			if (m_relationship != null && m_relationship.def instanceof OneToManyLink) {
				m_writer.aButtonOnClick("unlink","delrectable('" + m_view_def.getRecordName() + "',true,'" + view_def + "','" + key_value + "',this,'" + m_relationship.one.getFrom() + "')");
			}
			else {
				String on_click = "delrectable('" + m_view_def.getRecordName() + "'," + (m_relationship != null && m_relationship.def instanceof ManyToMany) + ",'" + view_def + "','" + key_value + "',this)";
				if (m_relationship != null && m_relationship.def instanceof ManyToMany) {
					m_writer.aButtonOnClick("unlink", on_click);
				}
				else {
					m_view_def.getViewTheme().writeButtonDelete(on_click,m_writer);
				}
			}
		}
	}
	
	private void writeButtonEdit() throws IOException
	{
		if (m_request.isUserAdministrator()) {
			// Administrators see the record key as the edit button's tooltip.
			m_writer.setAttribute("title",m_state.key_value);
		}
		m_view_def.getViewTheme().writeButtonEdit(getOnClickForRow(Mode.EDIT_FORM),m_writer);
	}
	
	private void writeButtonFilter() throws IOException
	{
		if (m_state.filter != null) {
			// With an active filter the button clears it on the server and reloads the component;
			// otherwise it pushes the filter form.
			m_writer.aButtonOnClick("clear filter", "XHR_post(context+'/db','db_cmd=clear_filter&db_view_def=" + m_view_def.getName() + "',function(t){c_(this).replace()}.bind(this))");
		}
		else {
			m_writer.aButtonOnClick("filter", "c_(this).push('" + m_view_def.getURL(m_request) + "?db_mode=" + Mode.FILTER_FORM + "','filter')");
		}
	}
	
	/**
	 * Writes the per-row view, edit and delete buttons for the current cursor row, with a space
	 * between buttons.
	 */
	protected void writeButtons() throws IOException
	{
		int num_buttons = 0;

		if (m_view_def.getViewColumn() == null && m_view_def.getAccessPolicy() != null && m_view_def.getAccessPolicy().showViewButtons(m_request)) {
			writeButtonView();
			num_buttons++;
		}
		
		// Link relationships never get an edit button from the policy check, only through the
		// administrator fallback below.
		boolean write_button_edit = !(m_relationship != null && m_relationship.def instanceof OneToManyLink);
		if (write_button_edit) {
			if (m_view_def.getAccessPolicy() != null) {
				write_button_edit = m_view_def.getAccessPolicy().showEditButtonForRow(this,m_request);
			}
		}
		// When the policy hides edit or delete, administrators still get the button, with a
		// different class set on the writer just before it is written.
		if (!write_button_edit && m_request.isUserAdministrator()) {
			write_button_edit = true;
			m_writer.setAttribute("class","btn btn-xs btn-primary");
		}
		if (write_button_edit) {
			if (num_buttons > 0) {
				m_writer.space();
			}
			writeButtonEdit();
			num_buttons++;
		}

		boolean write_button_delete = canDeleteRow();
		if (!write_button_delete && m_request.isUserAdministrator()) {
			write_button_delete = true;
			m_writer.setAttribute("class","btn btn-xs btn-danger");
		}
		if (write_button_delete) {
			if (num_buttons > 0) {
				m_writer.space();
			}
			writeButtonDelete();
		}
	}

	/**
	 * Writes the same buttons from row arrays instead of the cursor; edit depends on the
	 * many-to-many allowEditing setting, and there is no administrator fallback.
	 */
	private void writeButtons(String[] columns, String[] values) throws IOException
	{
		int num_buttons = 0;

		if (m_view_def.getViewColumn() == null && m_view_def.getAccessPolicy() != null && m_view_def.getAccessPolicy().showViewButtons(m_request)) {
			writeButtonView();
			num_buttons++;
		}
		
		boolean write_button_edit = true;
		if (m_relationship != null && m_relationship.def instanceof ManyToMany) {
			write_button_edit = ((ManyToMany)m_relationship.def).allowEditing();
		}
		
		if (write_button_edit) {
			if (m_view_def.getAccessPolicy() != null) {
				write_button_edit = m_view_def.getAccessPolicy().showEditButtonForRow(columns,values,m_request);
			}
		}
		if (write_button_edit) {
			if (num_buttons > 0) {
				m_writer.space();
			}
			writeButtonEdit();
			num_buttons++;
		}
		
		boolean write_button_delete = true;
		if (m_view_def.getAccessPolicy() != null) {
			write_button_delete = m_view_def.getAccessPolicy().showDeleteButtonForRow(columns,values,m_request);
		}
		if (write_button_delete) {
			if (num_buttons > 0) {
				m_writer.space();
			}
			writeButtonDelete();
		}
	}

	private void writeButtonView() throws IOException
	{
		m_writer.aButtonOnClick("view",getOnClickForRow(Mode.READ_ONLY_FORM));
	}
	
	/**
	 * Writes one cell per viewable column of the current row and adds totalled columns into
	 * m_totals at that column's index.
	 */
	public void writeCells(String[] columns) throws IOException
	{	
		for (int i = 0; i < columns.length; i++) {
			ColumnBase<?> column = getColumn(columns[i]);
			if (canViewColumn(column)) {
				if (column != null) {
					if (column.getAlign() != null) {
						m_writer.setAttribute("style","text-align:" + column.getAlign());
					}
					if (column.total()) {
						m_totals[i] += column.getDouble(this,m_request);
					}
				}
				m_writer.tagOpen("td");
				// The view column is wrapped in a link that opens the read-only form, when the
				// policy shows view buttons.
				if (columns[i].equals(m_view_def.getViewColumn()) && m_view_def.getAccessPolicy() != null && m_view_def.getAccessPolicy().showViewButtons(m_request)) {
					m_writer.aOnClickOpen(getOnClickForRow(Mode.READ_ONLY_FORM));
					// A column that writes nothing gets a non-breaking space so the cell is not
					// empty.
					if (!writeColumnHTML(columns[i])) {
						m_writer.nbsp();
					}
					m_writer.tagClose();
				}
				else if (!writeColumnHTML(columns[i])) {
					m_writer.nbsp();
				}
				m_writer.tagClose();
			}
		}
	}

	/**
	 * Writes a column header; with the dropdown it also marks the sorted column, shows its
	 * direction and offers the sort menu and optional first-letter filter.
	 */
	public void writeColumnHead(String column_name, boolean include_dropdown) throws IOException
	{
		ColumnBase<?> column = getColumn(column_name);
		String column_head = column == null ? ColumnBase.getDisplayName(column_name, true) : column.getColumnHead();
		if (include_dropdown) {
			OrderBy order_by = m_state.order_by;
		    boolean sortable = !m_printer_friendly && (column == null || column.isSortable());
			int order_by_size = order_by.size();
			int index = order_by.indexOf(column_name);
			if (index != -1) {
				m_writer.setAttribute("class","sorted");
			}
			if (sortable) {
				m_writer.addToAttribute("style","cursor:pointer;white-space:nowrap;position:relative;");
				m_writer.setAttribute("onmouseover","(this).getElement('ul').dropdown()");
				m_writer.setAttribute("onmouseup","event.preventDefault();event.stopPropagation();");
			}
			if (column != null && column.getMaxWidth() > 0) {
				m_writer.addToAttribute("style","max-width:" + column.getMaxWidth() + "px;");
			}
			m_writer.tagOpen("th");
			m_writer.write("<div style=\"position:relative;\">");
			m_writer.write(column_head);
			if (sortable) {
				if (index != -1) {
					m_writer.nbsp();
					m_writer.setAttribute("style","margin-bottom:2px");
					m_writer.img(order_by.descending(index) ? "sort_up.gif" : "sort_down.gif");
				}
				m_writer.write("<ul class=\"dropdown-menu\" style=\"text-align:left;\">");
				// Offers only orders that change something: with the order exactly [name
				// ascending], the name header offers just "sort by name descending", since both
				// replace items and both append items are skipped.
				if (order_by_size == 0 || order_by_size > 1 || !column_name.equals(order_by.columnName(0)) || order_by.descending(0)) {
					writeSortMenuItem(column_name,false,false);
				}
				if (order_by_size == 0 || order_by_size > 1 || !column_name.equals(order_by.columnName(0)) || !order_by.descending(0)) {
					writeSortMenuItem(column_name,false,true);
				}	
				if (order_by_size > 0) {
					if (!column_name.equals(order_by.columnName(order_by_size - 1)) || (order_by_size > 1 && order_by.descending(order_by_size - 1))) {
						writeSortMenuItem(column_name,true,false);
					}
					if (!column_name.equals(order_by.columnName(order_by_size - 1)) || (order_by_size > 1 && !order_by.descending(order_by_size - 1))) {
						writeSortMenuItem(column_name,true,true);
					}
				}
				if (column != null && column.canFilterByAlphabet()) {
					m_writer.write("<li>filter by:<table><tr>");
					// The first-letter filter offers the distinct uppercase first characters of
					// the column, eight per row; each posts an and_filter for that letter followed
					// by a URL-encoded percent sign.
					List<String> first_characters = m_request.db_2.readValues("select distinct upper(substring(" + column_name + " from 1 for 1)) from " + m_view_def.getFrom() + " order by 1");
					for (int i = 0; i < first_characters.size(); i++) {
						if (i > 0 && i % 8 == 0) {
							m_writer.write("</tr><tr>");
						}
						String first_character = first_characters.get(i);
						m_writer.write("<td style=\"padding-left:5px;padding-right:5px;\" onclick=\"XHR_post(context+'/db','db_cmd=and_filter&db_view_def=");
						m_writer.write(m_view_def.getName());
						m_writer.write("&db_column=");
						m_writer.write(column_name);
						m_writer.write("&");
						m_writer.write(column_name);
						m_writer.write("=");
						m_writer.write(first_character);
						m_writer.write("%25',function(t){c_(this).replace()}.bind(this));return false;\">");
						m_writer.write(first_character);
						m_writer.write("</td>");
					}
					m_writer.write("</tr></table>");
					m_writer.aOnClick("clear","XHR_post(context+'/db','db_cmd=and_filter&db_view_def=" + m_view_def.getName() + "&db_column=" + column_name + "',function(t){c_(this).replace()}.bind(this));");
					m_writer.write("</li>");
				}
				m_writer.write("</ul>");
			}
			m_writer.write("</div>");
			m_writer.tagClose();			
		}
		else {
			if (column != null && column.getMaxWidth() > 0) {
				m_writer.addToAttribute("style","max-width:" + column.getMaxWidth() + "px;");
			}
			m_writer.tag("th",column_head);
		}
	}
	
	/**
	 * When sorting submits the form, the current order travels in a hidden db_orderby input that
	 * writeSortMenuItem's links fill in before submitting.
	 */
	public void writeColumnHeads(String[] columns, boolean include_popup_menu) throws IOException
	{	
		if (m_submit_sort) {
			m_writer.hiddenInput("db_orderby", m_state.order_by.toString());
		}
		for (String column : columns) {
			if (canViewColumn(getColumn(column))) {
				writeColumnHead(column,include_popup_menu);
			}
		}
	}
	
	public void writeColumnHeadsRow(boolean include_popup_menu) throws IOException
	{
		writeColumnHeadsRow(getColumnNamesTable(),include_popup_menu);
	}
	
	public void writeColumnHeadsRow(String[] columns, boolean include_popup_menu) throws IOException
	{
		m_writer.write("<thead><tr class=\"" + m_style_base + "columnheads\">");
		// Lists with check boxes get a leading header with a select-all toggle, matching the check
		// box cell written for each row.
		if (m_state.getCheckBoxesName() != null) {
			m_writer.write("<th>");
			m_writer.aButtonOnClick("select all","cb_set_all(this.ancestor('FORM'),'db_check',$(this).value=='select all');this.value=this.value=='select all'?'deselect all':'select all'");
			m_writer.write("</th>");
		}
		writeColumnHeads(columns,include_popup_menu);
		if (showButtons()) {
			m_writer.write("<th>&nbsp;</th>");
		}
		m_writer.write("</tr></thead>");
	}

	/**
	 * Returns whether anything was written; columns without a definition are written from the
	 * current row by ColumnBase's static writer.
	 */
	public boolean writeColumnHTML(String column_name) throws IOException
	{
		ColumnBase<?> column = getColumn(column_name);
		if (column != null) {
			return column.writeValue(this,m_column_data,m_request);
		}
		return ColumnBase.writeValue(column_name,100,this,m_writer);
	}

	/**
	 * Writes the named columns of every selected row, spaces between columns and commas between
	 * rows: "first,last" over two rows gives "Ann Lee, Bo Kim"; returns the number of rows
	 * written.
	 */
	public int writeColumnValues(String column) throws IOException
	{
		String[] columns = column.split(",");	
		int num_rows = 0;
		select();
		while (next()) {
			if (num_rows++ > 0) {
				m_writer.write(", ");
			}
			for (int i = 0; i < columns.length; i++) {
				if (i > 0) {
					m_writer.space();
				}
				writeColumnHTML(columns[i]);
			}
		}
		return num_rows;
	}

	private void writeColumnsPopup() throws IOException
	{
		String[] column_names_all = m_state.getColumnNamesAll(this);
		String[] column_names_table = m_state.getColumnNamesTable(this);
		m_writer.setAttribute("style","display:inline-block;");
		Dropdown dropdown = new Dropdown("<img src=\"" + m_request.getContext() + "/images/columns.png\">","btn-xs",m_writer).open();
		for (String column_name : column_names_all) {
			ColumnBase<?> column = getColumn(column_name);
			if (canViewColumn(column)) {
				String text = column == null ? ColumnBase.getDisplayName(column_name,true) : column.getDisplayName(true);
				// Columns not currently in the table keep a hidden check image, so every label
				// stays aligned; each item posts toggle_column and reloads the component.
				if (column_names_table != null  && Util.indexOf(column_names_table,column_name) == -1) {
					text = "<img src=\"" + m_request.getContext() + "/images/check.png\" style=\"visibility:hidden;\"> " + text;
				}
				else {
					text = "<img src=\"" + m_request.getContext() + "/images/check.png\"> " + text;				
				}
				dropdown.aOnClick(text,"XHR_post(context+'/db','db_cmd=toggle_column&db_view_def=" + m_view_def.getName() +
								"&db_column=" + column_name + "',function(){c_(this).replace()}.bind(this))");
			}
		}
		dropdown.close();
	}
	
	public void writeComponent() throws IOException
	{
		if (!m_request_processed) {
			processRequest(this,m_request).writeComponent();
			return;
		}
		// The component is opened, the view written and the component's tag closed, in that order.
		componentOpen();
		write();
		m_writer.tagClose();
		if ("add".equals(m_request.getParameter("action"))) {
			m_writer.javascript("$('add:" + m_id + "').click();");
		}
	}
	
	public void writeEditForm() throws IOException
	{
		if (!m_request_processed) {
			processRequest(this,m_request).writeEditForm();
			return;
		}
		Form form = newEditForm(); 
		// Forms are wrapped in their own component whose URL carries the mode and whose label is
		// the crumb.
		m_writer.componentOpen(m_request.getContext() + "/Views/" + m_view_def.getName() + "?db_mode=" + m_mode.toString(), getCrumb());
		form.write();
		m_writer.tagClose();	
	}

	private void writeFeatures() throws IOException
	{
		List<Feature> features = m_view_def.getFeatures();
		if (features != null) {
			ArrayList<String> quick_filter_ids = new ArrayList<String>();
			// When no filter is set, the default values of the quick filters are joined with AND
			// into the state's filter, for example "status='open' AND type='bug'".
			if (m_state.filter == null) {
				StringBuilder filter = new StringBuilder();
				String default_value;
				for (Feature feature : features) {
					if (feature instanceof QuickFilter) {
						if ((default_value = ((QuickFilter)feature).getDefaultValue()) != null) {
							if (filter.length() > 0) {
								filter.append(" AND ");
							}
							filter.append(((QuickFilter)feature).getFilter() + "='" + default_value + "'");
						}
					}
				}
				if (filter.length() > 0) {
					m_state.setFilter(filter.toString());
				}
			}
			m_writer.write("<div style=\"padding-bottom:2px\">");
			for (Feature feature : features) {
				String id = feature.write(this,m_request);
				if (feature instanceof QuickFilter) {
					quick_filter_ids.add(id);
				}
				m_writer.space();
			}
			m_writer.write("</div>");
			if (quick_filter_ids.size() > 0) {
				// The iterator stays in step with the loop because both walk the same features in
				// the same order and only quick filters use an id.
				Iterator<String> i = quick_filter_ids.iterator();
				m_writer.scriptOpen();
				m_writer.write("new QuickFilters([");
				boolean first = true;
				for (Feature feature : features) {
					if (feature instanceof QuickFilter) {
						if (first) {
							first = false;
						}
						else {
							m_writer.write(',');							
						}
						m_writer.write("['").write(i.next()).write("','").write(HTMLWriter.escapeJavascriptString(((QuickFilter)feature).getFilter())).write("']");
					}
				}
				m_writer.write("],'").write(HTMLWriter.escapeJavascriptString(m_view_def.getName())).write("');");
				m_writer.scriptClose();
			}
		}
	}
	
	private void writeJavascriptQuickEdit(String[] column_names) throws IOException
	{
		m_writer.scriptOpen();
		// Loads the quick edit script and registers the view's database columns that the user can
		// see, each tagged 'b' for boolean or 's' otherwise, e.g.
		// qe_add('tasks',['done','b','title','s']).
		m_writer.write("Asset.javascript(context+'/js/quick_edit.js',{onload: function(){qe_add('");
		m_writer.write(m_view_def.getName());
		m_writer.write("',[");					
		int num_columns = 0;					
		for (String column_name : column_names) {
			JDBCColumn jdbc_column = m_request.db_2.getTable(m_view_def.getFrom()).getColumn(column_name);
			if (jdbc_column != null && canViewColumn(getColumn(column_name))) {
				if (num_columns > 0) {
					m_writer.write(',');
				}
				m_writer.write('\'');
				m_writer.write(column_name);
				m_writer.write("','");					
				if (jdbc_column.isBoolean()) {
					m_writer.write('b');				
				}
				else {
					m_writer.write('s');
				}
				m_writer.write('\'');					
				num_columns++;
			}
		}
		m_writer.write("]);}});");
		m_writer.scriptClose();
	}
	
	/**
	 * Writes one bordered list: optional head, the table, hidden pager controls, jump-to-section
	 * links and the footer.
	 */
	public void writeList() throws IOException
	{
		m_writer.write("<div class=\"list_border_outer\"><div class=\"list_border_inner\">");
		if (m_view_def.showHead()) {
			writeListHead();
		}
		writeTable(m_view_def.allowSorting(), true);
		writeRowWindowControls(m_rwc_id);
		SectionDef section_def = m_view_def.getSectionDef();
		// Jump links are only worth writing for more than one section; a script fills every
		// span#fc marker written by writeTable with links to each section anchor.
		if (section_def != null && section_def.firstCharOnly() && m_first_characters.size() > 1) {
			m_writer.scriptOpen();
			m_writer.write("$$('span#fc').each(function(s){s.set('html','&nbsp;&nbsp;&nbsp;&nbsp;jump to section: ");
			for (int i = 0; i < m_first_characters.size(); i++) {
				if (i > 0) {
					m_writer.space();
				}
				m_writer.a(m_first_characters.get(i),"#" + m_first_characters.get(i));
			}
			m_writer.write("');});");
			m_writer.scriptClose();
		}
		writeListFoot();
		m_writer.write("</div></div>");
	}

	protected void writeListHead() throws IOException
	{
		// A list head template replaces the whole default head.
		if (m_view_def.getListHeadTemplate() != null) {
			writeListHeadTemplate();
			return;
		}
		// The head table is written only when it will hold something: a title, done link, record
		// count, column editor, filter, add button, or administrator controls.
		boolean show_add_link = showAddButton();
		if (m_mode == Mode.READ_ONLY_LIST || m_view_def.showDoneLink() || m_view_def.showNumRecords()
				|| m_view_def.showTableColumnEditor() || (m_relationship == null && m_view_def.showFilterLink())
				|| show_add_link || m_request.isUserAdministrator()) {
			m_writer.setAttribute("style","margin:5px auto;width:100%;clear:both;");
			m_writer.tagOpen("table");
			m_writer.write("<tr class=\"" + m_style_base + "listhead\"><td>");
			if (m_mode == Mode.READ_ONLY_LIST) {
				m_writer.setAttribute("style","font-size:15.6px;font-weight:bold");
				m_writer.tag("span",m_view_def.getRecordNamePlural());
				AccessPolicy access_policy = m_view_def.getAccessPolicy(); 
				// The pencil icon switches the read-only list into LIST mode, shown only when the
				// user can change something or the view has no policy.
				if (m_request.isUserAdministrator() || access_policy == null || 
						!access_policy.isReadOnly(this,m_request) ||
						access_policy.showAddButton(this,m_request) ||
						access_policy.showEditButtons(m_request) ||
						access_policy.showDeleteButtons(m_request)) {
					m_writer.space();
					URLStringBuilder url = new URLStringBuilder(m_request.getContext());
					url.append("/Views/");
					url.append(getRoot().m_view_def.getName());
					if (m_relationship != null) {
						url.set("db_relationship",m_relationship.def.many_view_def_name);
					}
					m_writer.setAttribute("style","float:right;margin-left:5px;vertical-align:baseline;");
					url.set("db_mode",Mode.LIST);
					m_writer.buttonIconOnClick("pencil","c_(this).push('" + url.toString() + "','" + getCrumb() + "')");
				}
			}
			else if (m_view_def.showDoneLink()) {
				m_writer.space();
				m_writer.aButtonOnClick("done","if(Dialog.top())Dialog.top().close();else c_(this).pop(1)");
			}
			else if (m_view_def.showNumRecords()) {
				// The record count span is written now and filled later by writeRowWindowControls,
				// once the rows have been counted.
				m_rwc_id = writeRowWindowControlsSpan();
			}
			m_writer.write("&nbsp;</td>");
			if (m_mode != Mode.READ_ONLY_LIST) {		
				m_writer.write("<td align=\"right\" style=\"white-space:nowrap;padding:2px 6px 2px 0;\"> ");
				if (m_view_def.showTableColumnEditor()) {
					writeColumnsPopup();
					m_writer.nbsp();
				}
				if (!m_printer_friendly) {
					if (m_relationship == null && m_view_def.showFilterLink()) {
						writeButtonFilter();
					}
					if (show_add_link || m_request.isUserAdministrator()) {
						if (m_relationship == null && m_view_def.showFilterLink()) {
							m_writer.write(" | ");
						}
						// Administrators see the add button even when the policy hides it, styled
						// with a different class.
						if (!show_add_link) {
							m_writer.setAttribute("class","btn btn-xs btn-success");
						}
						writeButtonAdd();
					}
				}
				m_writer.write("</td>");
			}
			m_writer.write("</tr>");
			m_writer.tagClose();
		}
	}
	
	private void writeListHeadTemplate() throws IOException
	{
		for (String template_section : m_view_def.getListHeadTemplate()) {
			int start = template_section.indexOf("$(");
			if (start == -1) {
				m_writer.write(template_section);
			}
			else {
				int end = template_section.indexOf(')',start + 2);
				String placeholder = template_section.substring(start + 2, end);
				m_writer.write(template_section.substring(0,start));
				if (placeholder.equals("@buttons")) {
					writeButtons();
				}
				m_writer.write(template_section.substring(end + 1));
			}
		}
	}
	
	private void writeListFoot() throws IOException
	{
		m_writer.write("<div style=\"margin-top:10px;\">");
		// The print button appears only for top-level, non-printed lists that wrote at least one
		// row.
		if (m_num_rows > 0 && m_view_def.showPrintLink() && !m_printer_friendly && m_relationship == null) {
			m_writer.setAttribute("style","float:right;");
			m_writer.setAttribute("title","view list for printing");
			m_writer.buttonIconOnClick("print","window.open('" + new URLStringBuilder(m_request.getContext()).append("/Views/").append(m_view_def.getName()).append("/print") + "','','')");
		}
		SectionDef section_def = m_view_def.getSectionDef();
		if  (section_def == null || section_def.type() != SectionDef.Type.TABS) {
			m_view_def.afterList(this, m_printer_friendly, m_request);
		}
		m_writer.write("</div>");
	}
	
	/**
	 * At depth 0 every relationship shown on forms writes its many rows; deeper levels write only
	 * those that also show many rows.
	 */
	public void writeRelationsTableRows(String label_class, int depth) throws IOException
	{
		for (Relationship relationship : m_relationships) {
			if (relationship.def.showOnForm() && (depth == 0 || relationship.def.showManyRows())) {
				relationship.writeManyTableRow(label_class,depth + 1,m_request);
			}
		}
	}

	public void writeRow() throws IOException
	{
		writeRow(getColumnNamesTable());
	}

	protected void writeRow(String[] columns) throws IOException
	{
		// Reorderable tables give each row the id "id" plus its record id.
		if (m_reorderable_id != 0) {
			m_writer.setAttribute("id","id" + m_data.getString("id"));
			m_writer.setAttribute("style","cursor:pointer");
		}
		else if (m_mode == Mode.SELECT_LIST) {
			// In a select list, clicking a row puts its id into the hidden "select list hidden"
			// element and submits the form.
			StringBuilder on_click = new StringBuilder();
			on_click.append("var e=$('select list hidden');e.value='");
			on_click.append(m_data.getString("id"));
			on_click.append("';submit_form(e");
			if (m_mode == Mode.ADD_FORM || m_mode == Mode.EDIT_FORM) {
				on_click.append(",{validate:true}");
			}
			on_click.append(')');
			m_writer.setAttribute("onclick", on_click.toString());			
			m_writer.setAttribute("style","cursor:pointer");
		}
		if (m_row_template != null || m_view_def.getRowTemplate() != null) {
			writeRowTemplate();
		}
		else if (m_view_def.alternateRows()) {
			// Alternate rows switch between the row1 and row2 classes on each call, so the
			// alternation carries across sections.
			writeRow(columns, m_alternate_row ? m_style_base + "row2" : m_style_base + "row1");
			m_alternate_row = !m_alternate_row;
		}
		else {
			writeRow(columns, m_mode == Mode.READ_ONLY_LIST ? m_style_base + "ro_row" : m_style_base + "row");
		}
	}

	private void writeRow(String[] columns, String class_name) throws IOException
	{
		if (class_name != null) {
			m_writer.setAttribute("class", class_name);
		}
		if (m_view_def.allowQuickEdit()) {
			// Quick edit rows carry their record id in a kv attribute.
			m_writer.setAttribute("kv", m_data.getString("id"));
		}
		m_writer.tagOpen("tr");
		String check_boxes_name = m_state.getCheckBoxesName();
		if (check_boxes_name != null) {
			// The check box value joins the configured columns with '|', e.g. columns first,last
			// give "Ann|Lee"; the box starts checked when that value is among the checked values.
			StringBuilder values = new StringBuilder();
			String[] check_boxes_columns = m_state.getCheckBoxesColumns();
			for (int i = 0; i < check_boxes_columns.length; i++) {
				if (i > 0) {
					values.append('|');
				}
				values.append(m_data.getString(check_boxes_columns[i]));
			}
			String value = values.toString();
			m_writer.write("<td><input type=\"checkbox\" id=\"cb");
			m_writer.write(m_data.getString("id"));
			m_writer.write("\" class=\"");
			m_writer.write(m_style_base);
			m_writer.write("check\" name=\"");
			m_writer.write(check_boxes_name);
			m_writer.write("\" value=\"");
			m_writer.write(value);
			m_writer.write('"');
			if (m_checked_values != null) {
				for (String checked_value : m_checked_values) {
					if (value.equals(checked_value)) {
						m_writer.write(" checked");
						break;
					}
				}
			}
			m_writer.write(" /></td>");
		}
		writeCells(columns);
		// The buttons go in a last, right-aligned cell only when showButtons agrees, matching the
		// header cell written in writeColumnHeadsRow.
		if (showButtons()) {
			m_writer.setAttribute("align","right");
			m_writer.setAttribute("class",m_style_base + "button_cell");
			m_writer.setAttribute("style","white-space:nowrap;width:10px;");
			m_writer.tagOpen("td");
			writeButtons();
			m_writer.tagClose();
		}
		m_writer.tagClose();
	}
	
	/**
	 * Fills the row template from the current row; this view's own template wins over the view
	 * def's.
	 */
	private void writeRowTemplate() throws IOException
	{
		for (String template_section : m_row_template == null ? m_view_def.getRowTemplate() : m_row_template) {
			int start = template_section.indexOf("$(");
			if (start == -1) {
				m_writer.write(template_section);
			}
			else {
				int end = template_section.indexOf(')',start + 2);
				String column = template_section.substring(start + 2, end);
				// Names starting with '@' are commands; only "@buttons" produces output, and the
				// section's text is kept either way.
				if (column.charAt(0) == '@') {
					m_writer.write(template_section.substring(0,start));
					if (column.equals("@buttons")) {
						writeButtons();
					}
					m_writer.write(template_section.substring(end + 1));
				}
				else {
					// "relationship:column" takes the column from the first related row
					int index = column.indexOf(':');
					String value = null;
					if (index != -1) {
						Relationship relationship = getRelationship(column.substring(0,index));
						View many = relationship.getMany(m_request);
						many.setLimit(1);
						many.select();
						if (many.next()) {
							value = many.getColumnHTML(column.substring(index + 1));
						}
					}
					else {
						value = getColumnHTML(column);
					}
					// A section whose value is empty or missing is left out entirely, so text
					// around a blank value vanishes with it.
					if (value != null && value.length() > 0) {
						m_writer.write(template_section.substring(0,start));
						m_writer.write(value);
						m_writer.write(template_section.substring(end + 1));
					}
				}
			}
		}
	}
	
	/**
	 * Fills the row template from arrays instead of the cursor, first setting the current key from
	 * the id column so the buttons refer to this row; empty values drop their section as above.
	 */
	public void writeRowTemplate(String[] columns, String[] values) throws IOException
	{
		m_state.key_value = values[Util.indexOf(columns,"id")];
		for (String template_section : m_row_template == null ? m_view_def.getRowTemplate() : m_row_template) {
			int start = template_section.indexOf("$(");
			if (start == -1) {
				m_writer.write(template_section);
			}
			else {
				int end = template_section.indexOf(')',start + 2);
				String column = template_section.substring(start + 2, end);
				if (column.equals("@buttons") || values[Util.indexOf(columns,column)].length() > 0) {
					m_writer.write(template_section.substring(0,start));
					if (column.equals("@buttons")) {
						writeButtons(columns,values);
					}
					else {
						m_writer.write(values[Util.indexOf(columns,column)]);
					}
					m_writer.write(template_section.substring(end + 1));
				}
			}
		}
	}
	
	/**
	 * Writes the pager into a hidden div and moves it into the rwcs span from the list head,
	 * because the row counts are only known after the table is written.
	 */
	public void writeRowWindowControls(int id) throws IOException
	{	
		if (id == 0) {
			return;
		}
		m_writer.setAttribute("id", "rwc" + id);
		m_writer.setAttribute("style", "display:none");
		m_writer.tagOpen("div");
		if (m_printer_friendly || m_relationship != null) {
			// Nested and printed lists get the pager without its dropdown.
			m_pager.setWriteDropdown(false);
		}
		m_pager.write(m_num_rows,m_total_rows);
		m_writer.tagClose();
		m_writer.javascript("var from=$('rwc" + id + "');var to=$('rwcs" + id + "');from.moveChildrenTo(to);from.destroy();to.id='';");
	}

	/**
	 * Writes an empty span that will receive the pager and lets each feature add to it; returns
	 * the id needed by writeRowWindowControls.
	 */
	public int writeRowWindowControlsSpan() throws IOException
	{	
		int id = m_writer.newID();
		m_writer.setAttribute("id", "rwcs" + id);
		m_writer.tag("span",null);
		List<Feature> features = m_view_def.getFeatures();
		if (features != null) {
			for (Feature feature : features) {
				feature.writeRowWindowControlsSpan(this,m_request);
			}
		}
		return id;
	}

	private void writeSortMenuItem(String column_name, boolean add, boolean descending) throws IOException
	{
		String context = m_request.getContext();
		StringBuilder item_text = new StringBuilder();
		item_text.append("sort by ");
		// Appending extends the current order through buildOrderBy; otherwise the column alone
		// becomes the order, with " DESC" when descending.
		String order_by = add ? m_state.order_by.buildOrderBy(column_name, descending) :
			descending ? column_name + " DESC" : column_name;
		if (add) {
			m_state.order_by.appendDisplayNames(item_text, column_name, descending, context, this);
		}
		else {
			OrderBy.appendDisplayName(item_text, column_name, descending, context, this);
		}
		m_writer.write("<li>");
		// With form-submitted sorting the new order goes into the form's db_orderby field;
		// otherwise it is posted to the view state and the component reloaded.
		if (m_submit_sort) {
			m_writer.aOnClick(item_text.toString(),"var f=this.ancestor('FORM');f.db_orderby.value='" + order_by + "';f.submit();");
		}
		else {
			m_writer.aOnClick(item_text.toString(),"XHR_post(context+'/ViewStates/" + m_view_def.getName() + "','db_orderby=" + order_by +
					"',function(t){c_(this).replace()}.bind(this));");
		}
		m_writer.write("</li>");
	}
	
	/**
	 * Opens a row with one cell spanning every column and returns the mark for tagsCloseTo.
	 */
	private int writeSpanRowOpen(String td_class) throws IOException
	{	
		int mark = m_writer.tagOpen("tr");
		if (td_class != null) {
			m_writer.setAttribute("class",td_class);
		}
		m_writer.setAttribute("colspan",getNumCols());
		m_writer.tagOpen("td");
		return mark;
	}
	
	/**
	 * Writes the table for the row window, starting at the cursor, and stops at a section change
	 * for tabs and accordions or when the window is full.
	 */
	public void writeTable(boolean sort_links, boolean show_find) throws IOException
	{
		// Without a cursor the view selects now, and an empty result writes nothing.
		if (m_data == null) {
			select();
			if (!next()) {
				return;
			}
		}
		if (!skip()) {
			return;
		}
		// Row 0 means the cursor is not on any row, so there is nothing to write.
		if (m_data.getRow() == 0) {
			return;
		}
		AccessPolicy access_policy = m_view_def.getAccessPolicy();
		String[] columns = getColumnNamesTable();
		SectionDef section_def = m_view_def.getSectionDef();
		// Tabs and accordions start with the first row's section so that it does not count as a
		// break; separator rows keep null so the first section still gets its separator.
		if (section_def != null && m_previous_section_value == null && section_def.type() != SectionDef.Type.SEPARATOR_ROWS) {
			m_previous_section_value = section_def.getValue(this,m_request);
		}
		initTotals(columns);
		if (m_printer_friendly) {
			m_writer.setAttribute("border","1");
		}
		writeTableOpen();
		if (m_view_def.showColumnHeads() && m_row_template == null && m_view_def.getRowTemplate() == null && m_mode != Mode.READ_ONLY_LIST) {
			writeColumnHeadsRow(sort_links);
		}
		do {
			if (access_policy == null || access_policy.showRow(this,m_request)) {
				if (section_def != null) {
					String s = section_def.getValue(this,m_request);
					// At a section change, separator-row lists close the previous section's totals
					// and write a separator with an anchor; other section types stop here and
					// leave the cursor on the first row of the next section.
					if (!s.equals(m_previous_section_value)) {
						if (section_def.type() == SectionDef.Type.SEPARATOR_ROWS) {
							if (m_totals != null && m_previous_section_value != null) {
								writeTotalsRow();
							}
						}
						m_previous_section_value = s;
						if (section_def.type() != SectionDef.Type.SEPARATOR_ROWS) {
							break;
						}
						int mark = writeSpanRowOpen(m_style_base + "separator_row");
						m_writer.write("<a name=\"").write(s).write("\" style=\"text-decoration:none\"></a>").write(s);
						if (section_def.firstCharOnly()) {
							// First-character sections get a span#fc marker that writeList later
							// fills with jump links.
							m_writer.setAttribute("id","fc");
							m_writer.tag("span",null);
							m_first_characters.add(s);
						}
						m_writer.tagsCloseTo(mark);
					}
				}
				writeRow(columns);
				if (m_show_related_rows_depth_zero) {
					writeRelationsTableRows(m_style_base + "formlabel",0);
				}
				m_num_rows++;
				if (isRowWindowLast()) {
					break;
				}
				// Without a grouping column the cursor moves to the next row here; hidden rows
				// always advance the cursor so the loop moves on.
				if (m_grouping_column == null) {
					next();
				}
			}
			else {
				next();
			}
		} while (!m_data.isAfterLast());
		if (m_totals != null) {	
			writeTotalsRow();
		}
		writeTableClose(columns);
	}
	
	protected void writeTableClose(String[] columns) throws IOException
	{
		m_writer.tagClose();
		if (m_view_def.allowQuickEdit()) {
			writeJavascriptQuickEdit(columns);
		}
		// Reordering is only set up when there is more than one row to reorder.
		if (m_reorderable_id != 0 && m_num_rows > 1) {
			m_view_def.getReorderable(m_request).write(m_reorderable_id,m_view_def,m_writer);
		}
	}

	protected void writeTableOpen() throws IOException
	{
		// A table is reorderable only if its definition has a reorderable and either sorting is
		// off or the query is ordered exactly by "_order_", or by "category,_order_" when the
		// section column is category.
		String o = m_view_def.getSectionDef() == null ? "_order_" : m_view_def.getSectionDef().columnName() + ",_order_";
		boolean reorderable = m_view_def.getReorderable(m_request) != null && (!m_view_def.allowSorting() || o.equals(m_query.getOrderBy()));
		m_writer.setAttribute("id", m_view_def.getName());
		if (reorderable) {
			m_reorderable_id = m_writer.newID();
			m_writer.setAttribute("id", "reorderable" + m_reorderable_id);
		}
		if (m_view_def.allowQuickEdit()) {
			m_writer.setAttribute("onclick","quick_edit(event,'" + m_view_def.getName() + "');return true");
		}
		String table_class = "table table-condensed table-bordered table-hover";
		if (m_view_def.alternateRows()) {
			table_class += " table-striped";
		}
		m_writer.setAttribute("class", table_class);
		m_writer.tagOpen("table");
	}

	/**
	 * Writes one totals row if any column is totalled: "Total" takes the first column's place,
	 * totalled columns show their sums, and the sums are reset to 0 so the next section starts
	 * from zero.
	 */
	private void writeTotalsRow() throws IOException
	{
		ColumnBase<?> column;
		String[] columns = getColumnNamesTable();
		for (String c : columns) {
			column = getColumn(c);
			if (column != null && column.total()) {
				m_writer.write("<tr><td align=\"right\"><b>Total</b></td>");
				for (int j = 1; j < columns.length; j++) {
					// The section column is skipped, so no cell is written for it in the totals
					// row.
					if (m_view_def.getSectionDef() == null || !columns[j].equals(m_view_def.getSectionDef().columnName())) {
						m_writer.write("<td align=\"right\">");
						column = getColumn(columns[j]);
						if (column != null && column.total()) {
							if (column.isTotalCurrency()) {
								m_writer.writeCurrency(m_totals[j]);
							}
							else {
								m_writer.write((int)m_totals[j]);
							}
							m_totals[j] = 0;
						}
						m_writer.write("</td>");
					}
				}
				if (showButtons()) {
					m_writer.write("<td></td>");
				}
				m_writer.write("</tr>");
				return;
			}
		}
	}
}

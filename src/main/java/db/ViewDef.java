/*
 * Holds the definition of one view: the table it reads from and writes to, the column lists for
 * lists and forms, display flags, and chains of insert, update and delete hooks with an optional
 * access policy. Configuration is built with setters that return this, so calls can be chained.
 * The write paths insert, update and delete share one order: check ids, consult the access policy,
 * run the before-hooks (the first false stops the write), write through r.db_2, optionally add a
 * history row, then run the after-hooks. getOnSuccess and related getters return JavaScript
 * strings for the client. _init_, _load_ and _store_ keep the definition itself in the _views_,
 * _columns_ and _relationship_defs_ tables.
 */
package db;

import db.column.ColumnBase;
import db.column.FileColumn;

import java.io.IOException;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import web.FormBase;
import web.HTMLWriter;
import web.URLStringBuilder;
import web.Util;

//-------------------------------------------------------------------------------

/**
 A ViewDef is a View definition object. It is a superset of a database table definition, and
 serves as the basis for forms and lists.
 */
public class ViewDef implements Cloneable,DeleteHook,InsertHook,UpdateHook
	{
	/**
	 * m_from is the table that insert, update and delete write to; in delete, a comma in it marks
	 * a pair written as "many_table,table".
	 */
	@DBField protected String
		m_name,
		m_from;

	private String
		m_on_success,
		m_on_success_after,
		m_on_delete,
		m_crumb_column,
		m_null_tab_label,
		m_save_link_text,
		m_select_from,
		m_base_filter,
		m_form_head_text;
	@DBField protected String
		m_record_name;
	@DBField private String
		m_add_button_text,
		m_default_order_by,
		m_form_width;

	/**
	 * When m_column_names_form_table is null, getColumnNamesFormTable returns m_column_names_table
	 * instead.
	 */
	@DBField private String[] // list of column names
		m_column_names_table,
		m_column_names_form_table;
	/**
	 * m_column_names_all is set only through setShowTableColumnPicker.
	 */
	private String[]
		m_column_names_all,
		m_row_template,
		m_list_head_template;
	/**
	 * Stays null until addColumnNameForm or setColumnNamesForm creates it, so getColumnNamesForm
	 * can return null.
	 */
	@DBField private List<String>
		m_column_names_form;

	/**
	 * Defaults to 200 in the constructor.
	 */
	@DBField private int m_row_window_size;

	/**
	 * Null unless setFormButtonsLocation is called.
	 */
	@DBField private FormBase.Location m_forms_buttons_location;

	private boolean m_allow_sorting;
	@DBField private boolean
		m_allow_quick_edit,
		m_show_num_records,
		m_show_filter_link,
		m_alternate_rows;
	private	boolean
		m_timestamp_records,
		m_stay_on_save;
	@DBField private boolean
		m_center;
	private boolean
		m_show_table_column_picker,
		m_show_column_heads,
		m_show_done_link,
		m_show_form_cancel,
		m_show_print_link,
		m_show_form_labels,
		m_show_head,
		m_repeat_head_at_bottom;
	private boolean
		m_keep_history;

	private String m_view_column;
	private String m_rich_text_edit_id;

	private ViewTheme m_theme;
	/**
	 * Modes in this set are shown in a dialog; getFormCloseOnClick, getOnSuccess and useDialogFor
	 * all read it.
	 */
	private Set<View.Mode>
		m_dialog_modes;
	/**
	 * Package-private and created on the first addFormHook, so it is null while no hook is added.
	 */
	ArrayList<FormHook> m_form_hooks;

	/**
	 * The three hook lists stay null until their first add, and every method that walks them
	 * checks for null first.
	 */
	private List<InsertHook> m_insert_hooks;
	private List<UpdateHook> m_update_hooks;
	private List<DeleteHook> m_delete_hooks;

	/**
	 * Keyed by column name, so setColumn with an existing name replaces the earlier column.
	 */
	private Map<String,ColumnBase<?>> m_columns;
	private Reorderable m_reorderable;
	private SectionDef m_section_def;
	private AccessPolicy m_access_policy;

	/**
	 * Null until the first addRelationshipDef; _store_ writes only the OneToMany entries.
	 */
	private List<RelationshipDef<?>> m_relationship_defs;
	/**
	 * A TreeMap keyed by task name, so tasks iterate in name order and a task with a repeated name
	 * replaces the earlier one.
	 */
	Map<String,Task> m_tasks;

	private List<Feature> m_features;

//-----------------------------------------------

	public ViewDef(String name,String from,String table)
		{
		// The table argument becomes the select source only; writes always go to from.
		m_name = name;
		m_from = from;
		m_select_from = table;

		// Fields not set here keep Java defaults: false, null or zero.
		m_theme = new ViewTheme();
		m_show_column_heads = true;
		m_center = true;
		m_columns = new HashMap<String,ColumnBase<?>>();
		m_dialog_modes = new HashSet<View.Mode>();
		m_allow_sorting = true;
		m_add_button_text = "add";
		m_row_window_size = 200;
		m_show_num_records = true;
		m_on_success = null;
		m_on_delete = null;
		m_default_order_by = null;
		m_form_width = null;
		m_record_name = null;
		m_null_tab_label = "other";
		m_column_names_form_table = null;
		m_timestamp_records = false;
		m_allow_quick_edit = false;
		m_alternate_rows = false;
		m_view_column = null;
		m_stay_on_save = false;
		m_show_form_labels = true;
		m_show_head = true;
		m_show_form_cancel = true;
		m_crumb_column = null;
		m_forms_buttons_location = null;
		}

	public ViewDef(String name)
		{
		// The name doubles as the table name, and a null select source makes getSelectFrom return
		// m_from.
		this(name,name,null);
		}

//-----------------------------------------------

	public ViewDef addColumnNameForm(String column_name)
		{
		// Appends, so calling it after setColumnNamesForm extends that list.
		if (m_column_names_form == null)
			m_column_names_form = new ArrayList<String>();
		m_column_names_form.add(column_name);
		return this;
		}

	public ViewDef addDeleteHook(DeleteHook delete_hook)
		{
		if (m_delete_hooks == null)
			m_delete_hooks = new ArrayList<DeleteHook>();
		m_delete_hooks.add(delete_hook);
		return this;
		}

	public ViewDef addFeature(Feature feature)
		{
		if (m_features == null)
			m_features = new ArrayList<Feature>();
		m_features.add(feature);
		// init runs after the feature is in the list, so it already appears in getFeatures when
		// init looks.
		feature.init(this);
		return this;
		}

	public ViewDef addFormHook(FormHook form_hook)
		{
		if (m_form_hooks == null)
			m_form_hooks = new ArrayList<FormHook>();
		m_form_hooks.add(form_hook);
		return this;
		}

	public ViewDef addInsertHook(InsertHook insert_hook)
		{
		if (m_insert_hooks == null)
			m_insert_hooks = new ArrayList<InsertHook>();
		m_insert_hooks.add(insert_hook);
		return this;
		}

	public ViewDef addRelationshipDef(RelationshipDef<?> relationship_def)
		{
		if (m_relationship_defs == null)
			m_relationship_defs = new ArrayList<RelationshipDef<?>>();
		m_relationship_defs.add(relationship_def);
		return this;
		}

	public ViewDef addTask(Task task)
		{
		if (m_tasks == null)
			m_tasks = new TreeMap<String,Task>();
		// Keyed by getName, so two tasks with one name keep only the later one.
		m_tasks.put(task.getName(),task);
		return this;
		}

	public ViewDef addUpdateHook(UpdateHook update_hook)
		{
		if (m_update_hooks == null)
			m_update_hooks = new ArrayList<UpdateHook>();
		m_update_hooks.add(update_hook);
		return this;
		}

//-----------------------------------------------

	public void afterDelete(String where,Request r)
		{
		// Runs every delete hook in the order added; none can stop the others.
		if (m_delete_hooks != null)
			for (DeleteHook delete_hook : m_delete_hooks)
				delete_hook.afterDelete(where,r);
		}

	public void afterInsert(NameValuePairs nvps,int id,Request r)
		{
		// Insert hooks run first, then the access policy, then the session defaults below.
		if (m_insert_hooks != null)
			for (InsertHook insert_hook : m_insert_hooks)
				insert_hook.afterInsert(nvps,id,r);
		if (m_access_policy != null)
			m_access_policy.afterInsert(nvps,id,r);

		// Each submitted column whose defaultIsPrevious is set is saved under session key
		// "default:" plus its name; for example city=Paris becomes "default:city" = "Paris".
		for (String name : nvps.getNames()) // store column values for subsequent default values in forms
			{
			ColumnBase<?> column = getColumn(name);
			if (column != null && column.defaultIsPrevious())
				r.setSessionAttribute("default:" + column.getName(),nvps.getString(name));
			}
		}

	/**
	 * Empty here; subclasses can override it to add output after a list.
	 */
	protected void afterList(View v,boolean printer_friendly,Request r) throws IOException
		{
		}

	public void afterUpdate(String id,NameValuePairs nvps,Request r)
		{
		// Runs every update hook in order; none can stop the others.
		if (m_update_hooks != null)
			for (int i=0;i<m_update_hooks.size();i++)
				m_update_hooks.get(i).afterUpdate(id,nvps,r);
		}

	public boolean allowQuickEdit()
		{
		return m_allow_quick_edit;
		}

	public boolean allowSorting()
		{
		return m_allow_sorting;
		}

	public boolean alternateRows()
		{
		return m_alternate_rows;
		}

	public boolean beforeDelete(StringBuilder where,Request r)
		{
		// where is passed as a StringBuilder so a hook can change the condition before the delete;
		// the first hook that returns false stops the chain, and later hooks are not called.
		if (m_delete_hooks != null)
			for (int i=0;i<m_delete_hooks.size();i++)
				if (!m_delete_hooks.get(i).beforeDelete(where,r))
					return false;

		return true;
		}

	public boolean beforeInsert(NameValuePairs nvps,Request r)
		{
		// The access policy is asked before any insert hook, and a refusal there skips all the
		// hooks.
		if (m_access_policy != null)
			if (!m_access_policy.beforeInsert(nvps,r))
				return false;

		if (m_insert_hooks != null)
			{
			for (int i=0;i<m_insert_hooks.size();i++)
				if (!m_insert_hooks.get(i).beforeInsert(nvps,r))
					return false;

			return true;
			}

		return true;
		}

	public boolean beforeUpdate(String id,NameValuePairs nvps,Request r)
		{
		if (m_update_hooks != null)
			{
			for (int i=0;i<m_update_hooks.size();i++)
				if (!m_update_hooks.get(i).beforeUpdate(id,nvps,r))
					return false;

			return true;
			}

		return true;
		}

	public boolean center()
		{
		return m_center;
		}

	/**
	 * Object.clone copies field references, so the clone shares its lists, maps, theme and column
	 * objects with the original.
	 */
	public Object clone() throws CloneNotSupportedException
		{
		return super.clone();
		}

	public void delete(String id,Request r) // id can be comma delim list
		{
		// Throws NumberFormatException before any SQL is built if any comma part is not an
		// integer.
		checkIDs(id);
		String table = m_from;
		StringBuilder where = new StringBuilder();

		// A comma in id means a link row keyed by two ids rather than a row keyed by id.
		if (id.indexOf(',') != -1)
			{
			int i = m_from.indexOf(',');
			// With a plain table, the first two column names that getColumnNames returns are
			// paired with the two ids; for example "3,7" on columns [a_id,b_id] gives "a_id=3 AND
			// b_id=7".
			if (i == -1) // simple many-to-many view
				{
				String ids[] = id.split(",");
				String[] names = r.db_2.getTable(table).getColumnNames();

				where.append(names[0]);
				where.append('=');
				where.append(ids[0]);
				where.append(" AND ");
				where.append(names[1]);
				where.append('=');
				where.append(ids[1]);
				}
			else // end-user many-to-many relationship
				{
				// Splits at the first comma; the delete then targets the part after it, not
				// m_from.
				String many_table = m_from.substring(0,i);
				table = m_from.substring(i + 1);

				String ids[] = id.split(",");
				// With many_table "people" and table "people_events", "3,7" gives "people_id=7 AND
				// events_id=3"; with table "events_people" the prefix before "_people" is used,
				// giving "events_id=3 AND people_id=7". Only the first two ids are used.
				if (table.startsWith(many_table))  // filtered many view
					{
					where.append(many_table);
					where.append("_id=");
					where.append(ids[1]);
					where.append(" AND ");
					where.append(table.substring(many_table.length() + 1));
					where.append("_id=");
					where.append(ids[0]);
					}
				else // filtered relationship view
					{
					where.append(table.substring(0,table.indexOf(many_table) - 1));
					where.append("_id=");
					where.append(ids[0]);
					where.append(" AND ");
					where.append(many_table);
					where.append("_id=");
					where.append(ids[1]);
					}
				}
			}
		else
			{
			where.append("id=");
			where.append(id);
			}

		// Administrators skip the policy; anyone else gets a RuntimeException before any hook runs
		// when canDeleteRow refuses.
		if (m_access_policy != null && !r.isUserAdministrator())
			{
			if (!m_access_policy.canDeleteRow(table,id,r))
				throw new RuntimeException("user doesn't have delete rights for this record, delete failed");
			}

		// A hook veto ends the delete quietly, with no error and no afterDelete.
		if (beforeDelete(where,r))
			{
			// This must run before the row is deleted, because it reads the row's _order_ value;
			// with orders 1 to 5, deleting 3 moves rows 4 and 5 to 3 and 4.
			if (r.db_2.getTable(table).getColumn("_order_") != null)
				{
				// close the gap in the ordering left by the deleted row
				String w = "_order_ > " + r.db_2.lookupString(m_from,"_order_",where.toString());
				// With sections, only rows that share the deleted row's section value are shifted.
				if (m_section_def != null)
					w += " AND " + m_section_def.columnName() + "='" + DBConnection.escape(r.db_2.lookupString(m_from,m_section_def.columnName(),where.toString())) + "'";

				r.db_2.execute("UPDATE " + table + " SET _order_=_order_-1 WHERE " + w);
				}

			r.db_2.delete(table,where.toString());
			// Receives the condition as the hooks left it.
			afterDelete(where.toString(),r);
			}
		}

	public AccessPolicy getAccessPolicy()
		{
		return m_access_policy;
		}

	public String getAddButtonText()
		{
		return m_add_button_text;
		}

	public String getBaseFilter()
		{
		return m_base_filter;
		}

	public ColumnBase<?> getColumn(String name)
		{
		return m_columns.get(name);
		}

	public String[] getColumnNamesAll()
		{
		return m_column_names_all;
		}

	public List<String> getColumnNamesForm()
		{
		return m_column_names_form;
		}

	public String[] getColumnNamesFormTable()
		{
		return m_column_names_form_table != null ? m_column_names_form_table : m_column_names_table;
		}

	public String[] getColumnNamesTable()
		{
		return m_column_names_table;
		}

	public String getCrumbColumn()
		{
		return m_crumb_column;
		}

	public String getDefaultOrderBy()
		{
		return m_default_order_by;
		}

	public List<Feature> getFeatures()
		{
		return m_features;
		}

	public FormBase.Location getFormButtonsLocation()
		{
		return m_forms_buttons_location;
		}

	/**
	 * Dialog modes close the top dialog; other modes pop one level from the enclosing component.
	 */
	public String getFormCloseOnClick(View.Mode mode)
		{
		return m_dialog_modes.contains(mode) ? "Dialog.top().ok()" : "c_(this).pop(1)";
		}

	public String getFormHeadText(View.Mode mode,Request r)
		{
		// Ignores mode and r; a subclass can override it to vary the text.
		return m_form_head_text;
		}

	public String getFormWidth()
		{
		return m_form_width;
		}

	public String getFrom()
		{
		return m_from;
		}

	public String[] getListHeadTemplate()
		{
		return m_list_head_template;
		}

	public String getName()
		{
		return m_name;
		}

	public String getNullTabLabel()
		{
		return m_null_tab_label;
		}

	public String getOnDelete(Request r)
		{
		if (m_on_delete != null)
			return m_on_delete;

		return null;
		}

	public String getOnSuccess(View.Mode mode,Request r)
		{
		String add_relationship;
		// A non-empty db_add_relationship parameter means a child record is to be added from this
		// form, and that case returns before m_on_success is consulted.
		if ((add_relationship = Validation.getValidIdentifier("db_add_relationship",r)) != null && add_relationship.length() > 0)
			{
			ViewDef many_view_def = r.site.getViewDef(add_relationship);
			String url = r.getContext() + "/Views/" + URLStringBuilder.encode(m_name) + "?db_relationship=" + URLStringBuilder.encode(add_relationship) + "&db_mode=" + View.Mode.ADD_FORM;
			// once the child is saved, the component shows the saved record's edit form instead of its add form
			String saved = "var c=c_($('" + Validation.getValidIdentifier("db_submit_id",r) + "'));if(c)c.stack.getLast().url='" + r.getContext() + "/Views/" + URLStringBuilder.encode(m_name) + "?db_mode=" + View.Mode.EDIT_FORM + "&db_key_value=" + ((ViewState)r.getOrCreateState(ViewState.class,m_name)).key_value + "';";

			// The related view's own dialog modes decide whether its add form opens in a dialog or
			// is pushed onto the component.
			if (many_view_def.m_dialog_modes.contains(View.Mode.ADD_FORM))
				return saved + "new Dialog" +
					"({" +
					"cancel:true," +
					"ok:{text:'add'}," +
					"title:'Add " + many_view_def.getRecordName() + "'," +
					"url:'" + url + "'," +
					"owner:c," +
					"width:'auto'" +
					"})";
			else
				return saved + "c.push('" + url + "','" + many_view_def.getRecordName().toLowerCase() + "')";
			}

		// An explicit m_on_success replaces the default script entirely, and m_on_success_after is
		// then not appended.
		if (m_on_success != null)
			return m_on_success;

		String on_success;
		// Defaults: empty in a dialog mode, a "<Record> saved" fade alert when staying on save,
		// otherwise a pop of one level.
		if (m_dialog_modes.contains(mode))
			on_success = "";
		else
		if (m_stay_on_save)
			on_success = "fade_alert('" + getRecordName() + " saved',$('" + Validation.getValidIdentifier("db_submit_id",r) + "'));";
		else
			on_success = "c_(this.form).pop(1);";

		// Appended after whichever default was chosen.
		if (m_on_success_after != null)
			on_success += m_on_success_after;

		return on_success;
		}

	public String getRecordName()
		{
		// Falls back to "Record", and getRecordNamePlural falls back to "Records".
		if (m_record_name != null)
			return m_record_name;

		return "Record";
		}

	public String getRecordNamePlural()
		{
		if (m_record_name != null)
			return Util.pluralize(m_record_name);

		return "Records";
		}

	public List<RelationshipDef<?>> getRelationshipDefs()
		{
		return m_relationship_defs;
		}

	public Reorderable getReorderable(Request r)
		{
		// Ignores r; a subclass can override it to decide per request.
		return m_reorderable;
		}

	public String getRichTextEditId()
		{
		return m_rich_text_edit_id;
		}

	public String[] getRowTemplate()
		{
		return m_row_template;
		}

	public int getRowWindowSize()
		{
		return m_row_window_size;
		}

	public String getSaveLinkText()
		{
		return m_save_link_text;
		}

	public SectionDef getSectionDef()
		{
		return m_section_def;
		}

	public String getSelectFrom()
		{
		if (m_select_from != null)
			return m_select_from;

		return m_from;
		}

	public ViewTheme getViewTheme()
		{
		return m_theme;
		}

	public URLStringBuilder getURL(Request r)
		{
		return new URLStringBuilder(r.getContext()).append("/Views/").append(m_name);
		}

	public String getViewColumn()
		{
		return m_view_column;
		}

	public boolean hasFileColumn(Request r)
		{
		// True only for a FileColumn that is not hidden for this request, so hidden file columns
		// do not count.
		for (ColumnBase<?> column : m_columns.values())
			if (column instanceof FileColumn && !column.isHidden(r))
				return true;

		return false;
		}

	public boolean insert(Request r)
		{
		// Lets a hook take over the whole insert: the first hook that returns true ends the loop,
		// and false means no hook handled it or none exist.
		if (m_insert_hooks != null)
			{
			for (int i=0;i<m_insert_hooks.size();i++)
				if (m_insert_hooks.get(i).insert(r))
					return true;

			return false;
			}

		return false;
		}

	public int insert(NameValuePairs nvps,Request r) // if -1 returned, then beforeInsert disallowed the insert
		{
		int id;

		// A caller-supplied _timestamp_ is kept; otherwise one is set.
		if (m_timestamp_records && !nvps.containsName("_timestamp_"))
			nvps.set_timestamp_();

		// Runs before beforeInsert, so the policy and hooks see the pairs it adds.
		nvps.addUnspecifiedBools(r);

		// -1 tells the caller that the policy or a hook refused; nothing was written.
		if (!beforeInsert(nvps,r))
			return -1;

		// A table with _order_ gets the marker NEXT, and with sections NEXT: plus the section
		// condition; for example section column category with value Tools gives
		// "NEXT:category='Tools'".
		if (r.db_2.getTable(m_from).getColumn("_order_") != null)
			{
			nvps.set("_order_",m_section_def == null
				? "NEXT"
				: "NEXT:" + m_section_def.columnName() + "='" + DBConnection.escape(nvps.getString(m_section_def.columnName())) + "'");
			}

		id = r.db_2.insert(m_from,nvps);
		// The history row records the new id, the user name and the word "created" in the table
		// named m_from plus "_history".
		if (m_keep_history)
			{
			NameValuePairs nvp = new NameValuePairs();
			nvp.set(m_from + "_id",id);
			nvp.set("person",r.getUser().getName(r.db_2));
			nvp.set("changes","created");
			nvp.set_timestamp_();
			r.db_2.insert(m_from + "_history",nvp);
			}

		afterInsert(nvps,id,r);

		return id;
		}

	/**
	 * Shared by all instances; the first call returns 0, and each call returns the current value
	 * and then increments it.
	 */
	public static synchronized int newID() {return s_next_id++;}

	public Form newForm(View v,Request r)
		{
		// newForm and newView are factories, so a subclass can supply its own Form or View.
		return new Form(v,r);
		}

	public View newView(Request r)
		{
		return new View(this,r);
		}

	public boolean repeatHeadAtBottom()
		{
		return m_repeat_head_at_bottom;
		}

	public ViewDef setAccessPolicy(AccessPolicy access_policy)
		{
		m_access_policy = access_policy;
		return this;
		}

	public ViewDef setAddButtonText(String button_name)
		{
		m_add_button_text = button_name;
		return this;
		}

	public ViewDef setAllowQuickEdit(boolean allow_quick_edit)
		{
		m_allow_quick_edit = allow_quick_edit;
		return this;
		}

	public ViewDef setAllowSorting(boolean allow_sorting)
		{
		m_allow_sorting = allow_sorting;
		return this;
		}

	public ViewDef setAlternateRows(boolean alternate_rows)
		{
		m_alternate_rows = alternate_rows;
		return this;
		}

	public ViewDef setBaseFilter(String base_filter)
		{
		m_base_filter = base_filter;
		return this;
		}

	public ViewDef setCenter(boolean center)
		{
		m_center = center;
		return this;
		}

	public ViewDef setColumn(ColumnBase<?> column)
		{
		m_columns.put(column.getName(),column);
		return this;
		}

	public ViewDef setColumnNamesForm(String... column_names)
		{
		// Replaces any earlier list, unlike addColumnNameForm, which appends.
		m_column_names_form = new ArrayList<String>();
		for (String column_name : column_names)
			m_column_names_form.add(column_name);
		return this;
		}

	public ViewDef setColumnNamesFormTable(String[] column_names_table)
		{
		m_column_names_form_table = column_names_table;
		return this;
		}

	public ViewDef setColumnNamesTable(String[] column_names_table)
		{
		m_column_names_table = column_names_table;
		return this;
		}

	public ViewDef setColumnNamesTableAndForm(String[] column_names)
		{
		// The table list keeps the given array itself, while the form list gets its own copy in a
		// new ArrayList.
		m_column_names_table = column_names;
		setColumnNamesForm(column_names);
		return this;
		}

	public ViewDef setCrumbColumn(String crumb_column)
		{
		m_crumb_column = crumb_column;
		return this;
		}

	public ViewDef setDefaultOrderBy(String order_by)
		{
		m_default_order_by = order_by;
		return this;
		}

	public ViewDef setDialogModes(View.Mode... modes)
		{
		// Adds to the modes already set and never clears them.
		for (View.Mode mode : modes)
			m_dialog_modes.add(mode);

		return this;
		}

	public ViewDef setFormHeadText(String form_head)
		{
		m_form_head_text = form_head;
		return this;
		}

	public ViewDef setFormButtonsLocation(FormBase.Location forms_buttons_location)
		{
		m_forms_buttons_location = forms_buttons_location;
		return this;
		}

	public ViewDef setFormWidth(String form_width)
		{
		m_form_width = form_width;
		return this;
		}

	public ViewDef setFrom(String from)
		{
		m_from = from;
		return this;
		}

	public ViewDef setKeepHistory(boolean keep_history,Site site)
		{
		m_keep_history = keep_history;
		// Enabling creates the history table through a connection opened and closed here; insert
		// and update then write rows into it. Disabling only clears the flag.
		if (keep_history)
			{
			DBConnection db = new DBConnection(site);
			db.createManyTable(m_from,m_from + "_history","person VARCHAR,changes VARCHAR",null,true);
			db.close();
			}
		return this;
		}

	public ViewDef setListHeadTemplate(String[] template)
		{
		m_list_head_template = template;
		return this;
		}

	public ViewDef setName(String name)
		{
		m_name = name;
		return this;
		}

	public ViewDef setNullTabLabel(String null_tab_label)
		{
		m_null_tab_label = null_tab_label;
		return this;
		}

	public ViewDef setOnDelete(String on_delete)
		{
		m_on_delete = on_delete;
		return this;
		}

	public ViewDef setOnSuccess(String on_success)
		{
		m_on_success = on_success;
		return this;
		}

	public ViewDef setRecordName(String record_name)
		{
		// A name that starts with '_' is stored unchanged; an empty name throws
		// StringIndexOutOfBoundsException here.
		if (record_name.charAt(0) != '_')
			{
			// Underscores become spaces, empty words are skipped, each word gets an upper-case
			// first letter, and the result goes through Util.singularize; for example "line_items"
			// becomes "Line Items" before singularize.
			String[] words = record_name.replace('_',' ').split(" ");

			StringBuilder s = new StringBuilder();
			for (int i=0;i<words.length;i++)
				if (words[i].length() > 0)
					{
					if (i > 0)
						s.append(' ');
					s.append(words[i].substring(0,1).toUpperCase() + words[i].substring(1));
					}

			m_record_name = Util.singularize(s.toString());
			return this;
			}

		m_record_name = record_name;
		return this;
		}

	/**
	 * Also sets the default order to _order_, so a later setDefaultOrderBy call overrides it.
	 */
	public ViewDef setReorderable(Reorderable reorderable) {m_reorderable = reorderable; m_default_order_by = "_order_"; return this;}

	public ViewDef setRepeatHeadAtBottom(boolean repeat_head_at_bottom)
		{
		m_repeat_head_at_bottom = repeat_head_at_bottom;
		return this;
		}

	public ViewDef setRichTextEditId(String rich_text_edit_id)
		{
		m_rich_text_edit_id = rich_text_edit_id;
		return this;
		}

	public ViewDef setRowTemplate(String[] template)
		{
		m_row_template = template;
		return this;
		}

	public ViewDef setRowWindowSize(int row_window_size)
		{
		m_row_window_size = row_window_size;
		return this;
		}

	public ViewDef setSaveLinkText(String save_link_text)
		{
		m_save_link_text = save_link_text;
		return this;
		}

	public ViewDef setSectionDef(SectionDef section_def)
		{
		m_section_def = section_def;
		return this;
		}

	public ViewDef setSelectFrom(String select_from)
		{
		m_select_from = select_from;
		return this;
		}

	public ViewDef setShowColumnHeads(boolean show_column_heads)
		{
		m_show_column_heads = show_column_heads;
		return this;
		}

	public ViewDef setShowDoneLink(boolean show_done_link)
		{
		m_show_done_link = show_done_link;
		return this;
		}

	public ViewDef setShowFilterLink(boolean show_filter_link)
		{
		m_show_filter_link = show_filter_link;
		return this;
		}

	public ViewDef setShowFormCancel(boolean show_form_cancel)
		{
		m_show_form_cancel = show_form_cancel;
		return this;
		}

	public ViewDef setShowFormLabels(boolean show_form_labels)
		{
		m_show_form_labels = show_form_labels;
		return this;
		}

	public ViewDef setShowHead(boolean show_head)
		{
		m_show_head = show_head;
		return this;
		}

	public ViewDef setShowNumRecords(boolean show_num_records)
		{
		m_show_num_records = show_num_records;
		return this;
		}

	public ViewDef setShowPrintLink(boolean show_print_link)
		{
		m_show_print_link = show_print_link;
		return this;
		}

	public ViewDef setShowTableColumnPicker(boolean show_table_column_picker,String[] column_names_all)
		{
		// The picker flag and the full column list are set together.
		m_show_table_column_picker = show_table_column_picker;
		m_column_names_all = column_names_all;
		return this;
		}

	public ViewDef setStayOnSave(boolean stay_on_save)
		{
		m_stay_on_save = stay_on_save;
		return this;
		}

	public ViewDef setTimestampRecords(boolean timestamp_records)
		{
		m_timestamp_records = timestamp_records;
		return this;
		}

	public ViewDef setViewColumn(String view_column)
		{
		m_view_column = view_column;
		return this;
		}

	public boolean showColumnHeads()
		{
		return m_show_column_heads;
		}

	public boolean showDoneLink()
		{
		return m_show_done_link;
		}

	public boolean showFilterLink()
		{
		return m_show_filter_link;
		}

	public boolean showFormCancel()
		{
		return m_show_form_cancel;
		}

	public boolean showFormLabels()
		{
		return m_show_form_labels;
		}

	public boolean showHead()
		{
		return m_show_head;
		}

	public boolean showNumRecords()
		{
		return m_show_num_records;
		}

	public ViewDef setOnSuccessAfter(String on_success_after)
		{
		m_on_success_after = on_success_after;
		return this;
		}

	public boolean showPrintLink()
		{
		return m_show_print_link;
		}

	public boolean showTableColumnEditor()
		{
		return m_show_table_column_picker;
		}

	public boolean stayOnSave()
		{
		return m_stay_on_save;
		}

	public boolean timestampRecords()
		{
		return m_timestamp_records;
		}

	public boolean update(Request r)
		{
		// Mirrors insert(Request): the first hook that returns true has handled the update.
		if (m_update_hooks != null)
			{
			for (int i=0;i<m_update_hooks.size();i++)
				if (m_update_hooks.get(i).update(r))
					return true;

			return false;
			}

		return false;
		}

	public void update(String id,NameValuePairs nvps,Request r)
		{
		checkIDs(id);
		// Administrators skip the policy; others get a RuntimeException before the hooks run.
		if (m_access_policy != null && !r.isUserAdministrator())
			{
			if (!m_access_policy.canUpdateRow(m_from,id,r))
				throw new RuntimeException("user does not have edit rights for " + m_from);
			}

		// Unlike insert, this always overwrites _timestamp_, using a 12-hour clock with an AM/PM
		// marker.
		if (m_timestamp_records)
			nvps.set("_timestamp_",new SimpleDateFormat("MM/dd/yyyy hh:mm:ss a").format(new Date()));

		// A veto returns quietly, with nothing written and no afterUpdate.
		if (!beforeUpdate(id,nvps,r))
			return;

		// id is removed so it is not written as a column; the row is chosen by the condition
		// below.
		nvps.remove("id");
		// addUnspecifiedBools runs only when at least two pairs remain after id is removed.
		if (nvps.size() > 1)
			nvps.addUnspecifiedBools(r);

		if (m_keep_history)
			{
			// record the changed values as a JSON object in the history table
			ResultSet rs = r.db_2.select(new Query(nvps.getNamesString(),m_from,"id=" + id));
			try
				{
				rs.next();

				StringBuilder changes = new StringBuilder();
				for (String name : nvps.getNames())
					{
					// Boolean columns are compared with XOR and others with Util.areEqual on
					// strings; each difference adds an entry, for example
					// {"status":{"from":"open","to":"closed"},"flag":{"from":"false","to":"true"}}.
					if (r.db_2.getTable(m_from).getColumn(name).isBoolean())
						{
						if (rs.getBoolean(name) ^ nvps.getBoolean(name))
						changes.append(changes.length() == 0 ? "{" : ",")
								.append('"').append(name).append("\":{\"from\":\"")
								.append(rs.getBoolean(name) ? "true" : "false").append("\",\"to\":\"")
								.append(nvps.getBoolean(name) ? "true" : "false").append("\"}");
						}
					else
					if (!Util.areEqual(rs.getString(name),nvps.getString(name)))
						changes.append(changes.length() == 0 ? "{" : ",")
								.append('"').append(name).append("\":{\"from\":\"")
								.append(Util.escapeDoubleQuotes(rs.getString(name))).append("\",\"to\":\"")
								.append(Util.escapeDoubleQuotes(nvps.getString(name))).append("\"}");
					}

				// A history row is written only when some value changed; the closing brace is
				// added here.
				if (changes.length() > 0)
					{
					NameValuePairs nvp = new NameValuePairs();
					nvp.set(m_from + "_id",id);
					nvp.set("person",r.getUser().getName(r.db_2));
					nvp.set_timestamp_();
					nvp.set("changes",changes.append('}').toString());
					r.db_2.insert(m_from + "_history",nvp);
					}
				}
			catch (SQLException e1)
				{
				// An SQL error is passed to r.abort.
				r.abort(e1);
				}
			}

		r.db_2.update(m_from,nvps,"id=" + id);
		// afterUpdate gets the pairs without id, as they were written.
		afterUpdate(id,nvps,r);
		}

	public boolean useDialogFor(View.Mode mode)
		{
		return m_dialog_modes.contains(mode);
		}

	public String validate(Request r)
		{
		// Returns the first error found as a JavaScript dialog_alert string, or null when every
		// parameter passes.
		for (Enumeration<String> e_params = r.getParameterNames() ; e_params.hasMoreElements() ; )
			{
			String name = e_params.nextElement();

			// Empty names, db_ control parameters and id are skipped.
			if (name.length() == 0 || name.startsWith("db_") || name.equals("id"))
				continue;

			ColumnBase<?> column_def = getColumn(name);

			if (column_def != null)
				{
				String error;
				// The column's own validate runs first, and its error wins over the type checks.
				if ((error = column_def.validate(r)) != null)
					return error;
				}

			// The type checks use the table of the view named by the db_view_def parameter, not
			// necessarily this one.
			JDBCTable table = r.db_2.getTable(r.site.getViewDef(r.getParameter("db_view_def")).getFrom());
			if (table != null)
				{
				// Empty values are not type-checked.
				String s = r.getParameter(name);
				if (s != null && s.length() != 0)
					{
					JDBCColumn c = table.getColumn(name);
					if (c != null)
						{
						if (c.isDate())
							{
							try
								{
								new SimpleDateFormat("MM/dd/yyyy").parse(s);
								}
							catch (ParseException e)
								{
								// The label is the column's display name, or the parameter name
								// with underscores shown as spaces when no column is defined.
								return "dialog_alert('','" + (column_def != null ? column_def.getDisplayName(false) : name.replace('_',' ')) + " value \"" + HTMLWriter.escapeJavascriptString(s) + "\" is not a valid date')";
								}
							}
						else
						if (c.getType() == Types.DOUBLE)
							{
							try
								{
								// Commas are removed before parsing, so "1,234.5" passes.
								new Double(Util.deleteAll(s,','));
								}
							catch (NumberFormatException e)
								{
								return "dialog_alert('','" + (column_def != null ? column_def.getDisplayName(false) : name.replace('_',' ')) + " value \"" + HTMLWriter.escapeJavascriptString(s) + "\" is not a valid number')";
								}
							}
						else
						if (c.getType() == Types.INTEGER)
							{
							try
								{
								new Integer(Util.deleteAll(s,','));
								}
							catch (NumberFormatException e)
								{
								return "dialog_alert('','" + (column_def != null ? column_def.getDisplayName(false) : name.replace('_',' ')) + " value \"" + HTMLWriter.escapeJavascriptString(s) + "\" is not a valid integer')";
								}
							}
						else
						if (c.getType() == Types.REAL)
							{
							try
								{
								new Float(Util.deleteAll(s,','));
								}
							catch (NumberFormatException e)
								{
								return "dialog_alert('','" + (column_def != null ? column_def.getDisplayName(false) : name.replace('_',' ')) + " value \"" + HTMLWriter.escapeJavascriptString(s) + "\" is not a valid number')";
								}
							}
						}
					}
				}
			}

		return null;
		}

//----------------------------------------------- protected/administration

	protected static void _init_(DBConnection db)
		{
		// Describes the _views_ columns; creating the missing ones and dropping the extras makes
		// the stored table match this list.
		JDBCTable table_def = new JDBCTable()
			.add(new JDBCColumn("name",Types.VARCHAR,30))
			.add(new JDBCColumn("add_button_text",Types.VARCHAR,30))
			.add(new JDBCColumn("allow_quick_edit",Types.BOOLEAN))
			.add(new JDBCColumn("alternate_rows",Types.BOOLEAN))
			.add(new JDBCColumn("column_names_form",Types.VARCHAR))
			.add(new JDBCColumn("column_names_form_table",Types.VARCHAR))
			.add(new JDBCColumn("column_names_table",Types.VARCHAR))
			.add(new JDBCColumn("default_order_by",Types.VARCHAR,30))
			.add(new JDBCColumn("form_width",Types.VARCHAR,10))
			.add(new JDBCColumn("forms_use_submit_buttons",Types.BOOLEAN))
			.add(new JDBCColumn("from",Types.VARCHAR,30))
			.add(new JDBCColumn("record_name",Types.VARCHAR,30))
			.add(new JDBCColumn("row_window_size",Types.INTEGER))
			.add(new JDBCColumn("show_filter_link",Types.BOOLEAN))
			.add(new JDBCColumn("show_num_records",Types.BOOLEAN))
			.add(new JDBCColumn("table_align",Types.VARCHAR,10))
			.add(new JDBCColumn("table_width",Types.VARCHAR,10));
		db.getTable("_views_",true).createMissingColumns(table_def,db).dropExtraColumns(table_def,db);

		// The column and relationship tables are set up after _views_.
		ColumnBase._init_(db);
		RelationshipDef._init_(db);
		}

	protected boolean _load_(DBConnection db)
		{
		ResultSet rs;
		try
			{
			// Finds the definition by name; no row, or any SQLException, leads to false.
			rs = db.select("SELECT * FROM _views_ WHERE name='" + DBConnection.escape(m_name) + "'");
			if (rs.next())
				{
				// id is read before the statement is closed, because closing a JDBC Statement also
				// closes its ResultSet.
				String id = rs.getString("id");

				// Fills this object's fields from the row.
				DBObject.load(this,rs);
				rs.getStatement().close();

				// Each stored column is rebuilt and added through setColumn.
				rs = db.select("SELECT * FROM _columns_ WHERE _views__id=" + id);
				while (rs.next())
					setColumn(ColumnBase._load_(rs));
				rs.getStatement().close();

				rs = db.select("SELECT * FROM _relationship_defs_ WHERE _views__id=" + id);
				while (rs.next())
					{
					// Every stored relationship is rebuilt as a OneToMany.
					OneToMany one_to_many = new OneToMany(rs.getString("many_view_def_name"));
					one_to_many._read_(rs);
					addRelationshipDef(one_to_many);
					}
				rs.getStatement().close();

				return true;
				}

			rs.getStatement().close();
			}
		catch (SQLException e) {}

		return false;
		}

	protected static ViewDef _new_view_def_(String name)
		{
		// Only "_views_" gets a built-in definition; any other name returns null.
		if (name.equals("_views_"))
			{
			ViewDef view = new ViewDef(name)
				{
				// These overrides do not call the base methods, so hooks added to this view never
				// run on delete or update; instead the affected name is looked up before the row
				// changes and passed to releaseViewDef.
				public boolean beforeDelete(StringBuilder where,Request r)
					{
					r.releaseViewDef(r.db_2.lookupString("_views_","name",where.toString()));
					return true;
					}

				public boolean beforeUpdate(String id,NameValuePairs nvps,Request r)
					{
					r.releaseViewDef(r.db_2.lookupString("_views_","name","id=" + id));
					return true;
					}
				};
			view.setDefaultOrderBy("name")
				.setColumnNamesForm("name","from","allow_quick_edit","alternate_rows","column_names_form","column_names_form_table","column_names_table","default_order_by","form_width","forms_use_submit_buttons","record_name","row_window_size","show_filter_link","show_num_records","table_align","table_width")
				.setOnDelete("get_nav_list('views');$('pane').replace('admin?action=get_classes_forms')")
				.setOnSuccess("get_nav_list('views');$('pane').replace('admin?action=get_classes_forms');")
				.setRecordName("View")
				.addRelationshipDef(new OneToMany("_columns_"))
				.addRelationshipDef(new OneToMany("_relationship_defs_"));
			return view;
			}

		return null;
		}

	protected void _store_(DBConnection db)
		{
		NameValuePairs nvps = new NameValuePairs();
		nvps.set("name",m_name);

		// The returned id keys the column and relationship rows below.
		int view_id = DBObject.store(this,"_views_",nvps,db);

		// Old child rows are deleted and then rewritten from memory, so the stored columns and
		// relationships match this object exactly.
		db.delete("_columns_","_views__id=" + view_id);
		for (ColumnBase<?> column : m_columns.values())
			column._store_(view_id,db);

		db.delete("_relationship_defs_","_views__id=" + view_id);
		// Only OneToMany relationship defs are written; other kinds are skipped.
		if (m_relationship_defs != null)
			for (RelationshipDef<?> rd : m_relationship_defs)
				if (rd instanceof OneToMany)
					rd._write_(view_id,db);
		}

//----------------------------------------------- private/members

	private static void checkIDs(String id)
		{
		// Any part that is not an integer throws NumberFormatException, and so does an empty id.
		for (String part : id.split(","))
			Integer.parseInt(part);
		}

	/**
	 * Starts at zero and is changed only inside the synchronized newID.
	 */
	private static int
		s_next_id;

	}

//-------------------------------------------------------------------------------

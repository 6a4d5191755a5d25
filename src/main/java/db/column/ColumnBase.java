/*
 * Models one configurable column of a database-backed view: display, default-value, validation,
 * permission and rendering settings, mostly set through chained setters that return T. During a
 * request the view calls getDefaultValue and writeInput to build form controls, validate and
 * setValue to accept posted values, and writeValue to render stored values. Optional renderer
 * objects can take over input, label or value output. Static helpers choose an HTML control or
 * display format from the JDBC column type. _init_, _load_, _store_ and _new_view_def_ keep column
 * definitions in a _columns_ table and provide a view for editing it.
 */
package db.column;

import db.DBConnection;
import db.DBField;
import db.Form;
import db.JDBCColumn;
import db.JDBCTable;
import db.NameValuePairs;
import db.Person;
import db.Query;
import db.Request;
import db.Rows;
import db.SectionDef;
import db.Validation;
import db.Validator;
import db.View;
import db.ViewDef;

import java.io.IOException;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Time;
import java.sql.Types;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import web.Dropdown;
import web.HTMLWriter;
import web.Util;
import web.WriterBase;

/**
 * T is the type every setter returns through an unchecked (T)this cast, so a subclass that passes
 * its own type as T gets chained calls typed as that subclass.
 */
public class ColumnBase<T> implements Cloneable {
  @DBField
  protected String m_align;
  private boolean m_can_filter_by_alphabet;
  private boolean m_clone_for_views;
  private String m_column_head;
  /**
   * When non-null, selects how getDefaultValue computes a default, and m_default_value then holds
   * that mode's argument (cookie, parameter, setting name or SQL) instead of a literal default.
   */
  protected DefaultValue m_compute_default_value;
  protected String m_default_value;
  @DBField
  private int m_display_length;
  @DBField
  private String m_display_name;
  private String m_edit_role;
  /**
   * Name of another column whose integer value is the key given to Util.scramble in setValue and
   * writeValue; while set, isSortable returns false.
   */
  protected String m_encryption_column;
  protected ColumnInputRenderer m_input_renderer;
  @DBField
  protected boolean m_is_hidden;
  private boolean m_is_initially_hidden;
  @DBField
  protected boolean m_is_read_only;
  @DBField
  protected boolean m_is_required;
  private boolean m_is_searchable = true;
  private boolean m_is_sortable = true;
  private int m_max_width;
  @DBField
  protected String m_name;
  protected ColumnLabelRenderer m_label_renderer;
  private String m_label_vertical_alignment;
  private String m_on_change;
  private String m_order_by;
  private String m_order_by_desc;
  private String m_post_text;
  private String m_pre_text;
  private SectionDef m_section_def;
  private boolean m_show_on_add_form = true;
  private boolean m_show_on_read_only_form = true;
  @DBField
  private boolean m_show_previous_values_dropdown;
  private boolean m_total;
  private boolean m_total_currency;
  /**
   * Created lazily by addValidator; null means validate runs only the required check.
   */
  private List<Validator> m_validators;
  private ColumnValueRenderer m_value_renderer;
  private String m_view_role;

  public ColumnBase(String name) {
    m_name = name;
  }

  /**
   * Validators run in the order added, and validate returns the first error any of them reports.
   */
  public T addValidator(Validator validator) {
    if (m_validators == null) {
      m_validators = new ArrayList<Validator>();
    }
    m_validators.add(validator);
    return (T)this;
  }

  /**
   * Empty in this class, so the query is left unchanged for every mode.
   */
  public void adjustQuery(Query query, View.Mode mode) {
  }

  public boolean canFilterByAlphabet() {
    return m_can_filter_by_alphabet;
  }

  /**
   * Object.clone makes a shallow copy, so the validator list and renderer objects are shared
   * between the copy and the original.
   */
  @Override
  public Object clone() throws CloneNotSupportedException {
    return super.clone();
  }

  public boolean cloneForViews() {
    return m_clone_for_views;
  }

  public boolean defaultIsPrevious() {
    if (m_compute_default_value == DefaultValue.PREVIOUS) {
      return true;
    }
    return false;
  }

  public String getAlign() {
    return m_align;
  }

  /**
   * Falls back to the display name with non-breaking spaces, e.g. name "first_name" gives
   * "first&nbsp;name".
   */
  public String getColumnHead() {
    if (m_column_head != null) {
      return m_column_head;
    }
    return getDisplayName(true);
  }

  /**
   * A request parameter named after the column wins over every other default. Otherwise a computed
   * mode returns from the switch, so the literal m_default_value is returned only when no mode is
   * set. E.g. after setDefaultToCookie("theme"), "theme" is the cookie name read, never the value
   * returned.
   */
  public String getDefaultValue(Request request) {
    String default_value = request.getParameter(m_name);
    if (default_value != null) {
      return default_value;
    } else if (m_compute_default_value != null) {
      switch(m_compute_default_value) {
        case COOKIE:
          return request.getCookieValue(m_default_value);
        case REQUEST_PARAMETER:
          return request.getParameter(m_default_value);
        case SESSION_ATTRIBUTE:
          // Keyed by the column name itself, not by m_default_value.
          return (String)request.getSessionAttribute(m_name);
        case USER_ID:
          // Without a logged-in user the default is the string "0".
          Person user = request.getUser();
          if (user != null) {
            return Integer.toString(user.getId());
          }
          return "0";
        case SETTING:
          return request.site.getSettings().getString(m_default_value);
        case LONG_DATE:
          return DateFormat.getDateInstance(DateFormat.LONG).format(new Date());
        case LONG_TIME:
          return DateFormat.getTimeInstance(DateFormat.LONG).format(new Date());
        case SHORT_DATE:
          // Fixed M/d/yyyy pattern, the same one getValue and writeValue use for dates, unlike the
          // locale-dependent formats of the other cases.
          return new SimpleDateFormat("M/d/yyyy").format(new Date());
        case SHORT_DATE_TIME:
          return DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT).format(new Date());
        case SHORT_TIME:
          return DateFormat.getTimeInstance(DateFormat.SHORT).format(new Date());
        case SQL:
          // m_default_value holds the query text passed to lookupString.
          return request.db_2.lookupString(m_default_value);
        case PREVIOUS:
          // Reads the session attribute "default:" plus the column name, e.g. "default:city" for
          // column "city".
          return (String)request.getSessionAttribute("default:" + m_name);
      }
    }
    return m_default_value;
  }

  /**
   * Without an explicit display name, drops any prefix up to the first '.', e.g.
   * "orders.ship_date" becomes "ship date", or "ship&nbsp;date" with non-breaking spaces.
   */
  public String getDisplayName(boolean use_non_breaking_spaces) {
    if (m_display_name != null) {
      return getDisplayName(m_display_name, use_non_breaking_spaces);
    }
    int index = m_name.indexOf('.');
    return getDisplayName((index == -1) ? m_name : m_name.substring(index + 1), use_non_breaking_spaces);
  }

  /**
   * Each underscore becomes a space, or "&nbsp;" when use_non_breaking_spaces is true, in which
   * case existing spaces also become "&nbsp;". E.g. "a_b c" with true gives "a&nbsp;b&nbsp;c".
   */
  public static String getDisplayName(String name, boolean use_non_breaking_spaces) {
    StringBuilder display_name = new StringBuilder(name);
    for (int i = 0; i < display_name.length(); ++i) {
      char c = display_name.charAt(i);
      if (c == '_' || (use_non_breaking_spaces && c == ' ')) { // replace with non-breaking space, ' '
        if (use_non_breaking_spaces) {
          display_name.replace(i, i + 1, "&nbsp;");
          i += 5; // we just added six characters, so skip over them
        } else {
          display_name.setCharAt(i, ' ');
        }
      }
    }
    return display_name.toString();
  }

  /**
   * Reads the current row of the view's data by column name.
   */
  public double getDouble(View view, Request request) {
    return view.data().getDouble(m_name);
  }

  public String getLabelVerticalAlignment() {
    return m_label_vertical_alignment;
  }

  public int getMaxWidth() {
    return m_max_width;
  }

  public String getName() {
    return m_name;
  }

  public String getOrderBy() {
    return m_order_by;
  }

  public String getOrderByDesc() {
    return m_order_by_desc;
  }

  public SectionDef getSectionDef() {
    return m_section_def;
  }

  /**
   * In ADD_FORM returns the default unchanged. In EDIT_FORM it formats the current row's value by
   * column kind: binary is decoded, dates use M/d/yyyy and timestamps a short date-time. Time
   * columns, null dates and timestamps, a null column and all other modes give null; writeInput
   * reads edit-form times from the row itself.
   */
  protected static String getValue(JDBCColumn column, String default_value, View view) {
    View.Mode mode = view.getMode();
    if (mode == View.Mode.ADD_FORM) {
      return default_value;
    } else if (mode == View.Mode.EDIT_FORM) {
      if (column != null) {
        if (column.isBinary()) {
          return DBConnection.decodeBinary(view.data().getString(column.name));
        } else if (column.isDate()) {
          java.util.Date date = view.data().getDate(column.name);
          if (date != null) {
            return new SimpleDateFormat("M/d/yyyy").format(date);
          }
        } else if (column.isTimestamp()) {
          java.sql.Timestamp timestamp = view.data().getTimestamp(column.name);
          if (timestamp != null) {
            return DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT).format(timestamp);
          }
        } else if (!column.isTime()) {
          return view.data().getString(column.name);
        }
      }
    }
    return null;
  }

  public ColumnValueRenderer getValueRenderer() {
    return m_value_renderer;
  }

  /**
   * Ignores the request here and returns the stored flag.
   */
  public boolean isHidden(Request request) {
    return m_is_hidden;
  }

  public boolean isInitiallyHidden() {
    return m_is_initially_hidden;
  }

  public boolean isReadOnly(View.Mode mode, Request request) {
    return m_is_read_only;
  }

  public boolean isRequired() {
    return m_is_required;
  }

  public boolean isSearchable() {
    return m_is_searchable;
  }

  /**
   * A column is sortable when flagged sortable or given an explicit order-by, but never while an
   * encryption column is set. E.g. setIsSortable(false).setOrderBy("x") stays sortable.
   */
  public boolean isSortable() {
    if (m_is_sortable || m_order_by != null) {
      if (m_encryption_column == null) {
        return true;
      }
    }
    return false;
  }

  public boolean isTotalCurrency() {
    return m_total_currency;
  }

  public T setAlign(String align) {
    m_align = align;
    return (T)this;
  }

  public T setCanFilterByAlphabet(boolean can_filter_by_alphabet) {
    m_can_filter_by_alphabet = can_filter_by_alphabet;
    return (T)this;
  }

  public T setCloneForViews(boolean clone_for_views) {
    m_clone_for_views = clone_for_views;
    return (T)this;
  }

  public T setColumnHead(String column_head) {
    m_column_head = column_head;
    return (T)this;
  }

  /**
   * Overwrites m_default_value, so a literal default set earlier is replaced, and a later
   * setDefaultValue call would replace the cookie name.
   */
  public T setDefaultToCookie(String cookie) {
    m_compute_default_value = DefaultValue.COOKIE;
    m_default_value = cookie;
    return (T)this;
  }

  /**
   * Modes without an argument leave m_default_value as it was, but getDefaultValue does not return
   * it while a mode is set.
   */
  public T setDefaultToLongDate() {
    m_compute_default_value = DefaultValue.LONG_DATE;
    return (T)this;
  }

  public T setDefaultToLongTime() {
    m_compute_default_value = DefaultValue.LONG_TIME;
    return (T)this;
  }

  public T setDefaultToPrevious() {
    m_compute_default_value = DefaultValue.PREVIOUS;
    return (T)this;
  }

  public T setDefaultToRequestParameter(String parameter_name) {
    m_compute_default_value = DefaultValue.REQUEST_PARAMETER;
    m_default_value = parameter_name;
    return (T)this;
  }

  public T setDefaultToSessionAttribute() {
    m_compute_default_value = DefaultValue.SESSION_ATTRIBUTE;
    return (T)this;
  }

  public T setDefaultToSetting(String name) {
    m_compute_default_value = DefaultValue.SETTING;
    m_default_value = name;
    return (T)this;
  }

  public T setDefaultToShortDate() {
    m_compute_default_value = DefaultValue.SHORT_DATE;
    return (T)this;
  }

  public T setDefaultToShortDateTime() {
    m_compute_default_value = DefaultValue.SHORT_DATE_TIME;
    return (T)this;
  }

  public T setDefaultToShortTime() {
    m_compute_default_value = DefaultValue.SHORT_TIME;
    return (T)this;
  }

  public T setDefaultToSQL(String sql) {
    m_compute_default_value = DefaultValue.SQL;
    m_default_value = sql;
    return (T)this;
  }

  public T setDefaultToUserId() {
    m_compute_default_value = DefaultValue.USER_ID;
    return (T)this;
  }

  /**
   * Stores "yes" or "no", the string the boolean checkbox in writeInput compares against on add
   * forms.
   */
  public T setDefaultValue(boolean default_value) {
    m_default_value = default_value ? "yes" : "no";
    return (T)this;
  }

  public T setDefaultValue(String default_value) {
    m_default_value = default_value;
    return (T)this;
  }

  public T setDisplayLength(int display_length) {
    m_display_length = display_length;
    return (T)this;
  }

  public T setDisplayName(String display_name) {
    m_display_name = display_name;
    return (T)this;
  }

  public T setEditRole(String edit_role) {
    m_edit_role = edit_role;
    return (T)this;
  }

  public T setEncryptionColumn(String encryption_column) {
    m_encryption_column = encryption_column;
    return (T)this;
  }

  public T setInputRenderer(ColumnInputRenderer input_renderer) {
    m_input_renderer = input_renderer;
    return (T)this;
  }

  /**
   * The object must implement both renderer interfaces, or one of the casts throws
   * ClassCastException.
   */
  public T setInputAndValueRenderers(Object input_and_value_renderer, boolean sortable) {
    m_input_renderer = (ColumnInputRenderer)input_and_value_renderer;
    m_value_renderer = (ColumnValueRenderer)input_and_value_renderer;
    m_is_sortable = sortable;
    return (T)this;
  }

  public T setIsHidden(boolean is_hidden) {
    m_is_hidden = is_hidden;
    return (T)this;
  }

  public T setIsInitiallyHidden(boolean is_initially_hidden) {
    m_is_initially_hidden = is_initially_hidden;
    return (T)this;
  }

  public T setIsReadOnly(boolean is_read_only) {
    m_is_read_only = is_read_only;
    return (T)this;
  }

  public T setIsRequired(boolean is_required) {
    m_is_required = is_required;
    return (T)this;
  }

  public T setIsSearchable(boolean is_searchable) {
    m_is_searchable = is_searchable;
    return (T)this;
  }

  public T setIsSortable(boolean is_sortable) {
    m_is_sortable = is_sortable;
    return (T)this;
  }

  public T setLabelRenderer(ColumnLabelRenderer label_renderer) {
    m_label_renderer = label_renderer;
    return (T)this;
  }

  public T setLabelVerticalAlignment(String label_vertical_alignment) {
    m_label_vertical_alignment = label_vertical_alignment;
    return (T)this;
  }

  public T setMaxWidth(int max_width) {
    m_max_width = max_width;
    return (T)this;
  }

  public T setOnChange(String on_change) {
    m_on_change = on_change;
    return (T)this;
  }

  public T setOrderBy(String order_by) {
    m_order_by = order_by;
    return (T)this;
  }

  public T setOrderByDesc(String order_by_desc) {
    m_order_by_desc = order_by_desc;
    return (T)this;
  }

  public T setPostText(String post_text) {
    m_post_text = post_text;
    return (T)this;
  }

  public T setPreText(String pre_text) {
    m_pre_text = pre_text;
    return (T)this;
  }

  public T setSectionDef(SectionDef section_def) {
    m_section_def = section_def;
    return (T)this;
  }

  public T setShowOnAddForm(boolean show_on_add_form) {
    m_show_on_add_form = show_on_add_form;
    return (T)this;
  }

  public T setShowOnReadOnlyForm(boolean show_on_read_only_form) {
    m_show_on_read_only_form = show_on_read_only_form;
    return (T)this;
  }

  public T setShowPreviousValuesDropdown(boolean show_previous_values_dropdown) {
    m_show_previous_values_dropdown = show_previous_values_dropdown;
    return (T)this;
  }

  public T setTotal(boolean total, boolean total_currency) {
    m_total = total;
    m_total_currency = total_currency;
    return (T)this;
  }

  /**
   * Without an encryption column, the posted value is stored under the column name as is. With
   * one, the value is scrambled by an integer key, defaulting to 0.
   */
  public void setValue(String value, NameValuePairs row, View.Mode mode, Request request) throws Exception {
    if (m_encryption_column != null) {
      if (mode == View.Mode.EDIT_FORM) {
        // On edit, the key comes from the stored record: table from the view def named by the
        // db_view_def parameter, row from the validated db_key_value id.
        int n = request.db_2.lookupInt(request.site.getViewDef(request.getParameter("db_view_def")).getFrom(), m_encryption_column, "id=" + Validation.getValidIntegerString("db_key_value", request), 0);
        row.set(m_name, Util.scramble(value, n));
      } else {
        // Outside edit forms, the key is the posted parameter named after the encryption column.
        int n = request.getInt(m_encryption_column, 0);
        row.set(m_name, Util.scramble(value, n));
      }
    } else {
      row.set(m_name, value);
    }
  }

  /**
   * Also replaces the sortable flag, so a sortable column becomes unsortable unless true is
   * passed.
   */
  public T setValueRenderer(ColumnValueRenderer value_renderer, boolean sortable) {
    m_value_renderer = value_renderer;
    m_is_sortable = sortable;
    return (T)this;
  }

  public T setViewRole(String view_role) {
    m_view_role = view_role;
    return (T)this;
  }

  public boolean showOnAddForm() {
    return m_show_on_add_form;
  }

  public boolean showOnReadOnlyForm() {
    return m_show_on_read_only_form;
  }

  public boolean showPreviousValuesDropdown() {
    return m_show_previous_values_dropdown;
  }

  public boolean total() {
    return m_total;
  }

  /**
   * With no edit role set, every user may edit.
   */
  public boolean userCanEdit(Request request) {
    if (m_edit_role != null) {
      if (!request.userHasRole(m_edit_role)) {
        return false;
      }
    }
    return true;
  }

  public boolean userCanView(View.Mode mode, Request request) {
    if (m_view_role != null) {
      if (!request.userHasRole(m_view_role)) {
        return false;
      }
    }
    return true;
  }

  /**
   * The required check fails only when the parameter is present and empty; an absent parameter
   * passes. Failure returns a JavaScript dialog call and success returns null. E.g. required
   * "zip_code" posted empty gives "dialog_alert('Required Field','Please enter a value for zip
   * code')".
   */
  public String validate(Request request) {
    String value = request.getParameter(m_name);
    if (m_is_required) {
      if (value != null && value.length() == 0) {
        return "dialog_alert('Required Field','Please enter a value for " + getDisplayName(false) + "')";
      }
    }
    if (m_validators != null) {
      for (Validator validator : m_validators) {
        String error = validator.validate(request);
        if (error != null) {
          return error;
        }
      }
    }
    return null;
  }

  /**
   * Writes the pre text, then either a read-only rendering or an editable control, then the post
   * text.
   */
  public void writeInput(String default_value, boolean printer_friendly, View view, Form form, Request request) throws IOException {
    View.Mode mode = view.getMode();
    HTMLWriter writer = request.writer;
    if (m_pre_text != null) {
      writer.write(m_pre_text);
      writer.space();
    }
    // The read-only path never applies to filter forms. It applies when printer friendly,
    // read-only, or on an edit form the user may not edit.
    if (mode != View.Mode.FILTER_FORM && (printer_friendly || m_is_read_only || (mode == View.Mode.EDIT_FORM && !userCanEdit(request)))) {
      // On add forms the default travels as a hidden input so it is still posted; a null default
      // writes nothing.
      if (mode == View.Mode.ADD_FORM) {
        if (default_value != null) {
          writer.hiddenInput(m_name, default_value);
          if (m_value_renderer != null) {
            m_value_renderer.writeValue(view, this, request);
          } else {
            writer.write(WriterBase.escape(default_value));
          }
        }
      } else {
        view.writeColumnHTML(m_name);
      }
    } else {
      // These attributes are set on the writer before the control is written.
      if (m_is_required) {
        writer.setAttribute("required", "yes");
        writer.setAttribute("title", getDisplayName(false));
      }
      if (m_on_change != null) {
        writer.setAttribute("onchange", m_on_change);
      }
      if (m_show_previous_values_dropdown) {
        // Returns early, so the post text is not written after the dropdown.
        writeInputWithPreviousDropdown(m_name, view, default_value, request);
        return;
      } else if (m_input_renderer != null) {
        // A renderer returning false also skips the post text.
        if (!m_input_renderer.writeInput(view, form, this, mode, default_value, request)) {
          return;
        }
      } else {
        writeInput(mode, default_value, view, form, request);
      }
    }
    if (m_post_text != null) {
      writer.space();
      writer.write(m_post_text);
    }
  }

  /**
   * Boolean columns get a checkbox wrapped with the column label. It is checked on edit when the
   * stored value is true, and on add when the default is "yes". The hidden db_boolean input
   * carries the column name beside the checkbox. Other columns, and names missing from the table,
   * go through the static writer.
   */
  protected void writeInput(View.Mode mode, String default_value, View view, Form form, Request request) throws IOException {
    JDBCColumn column = request.db_2.getTable(view.getViewDef().getFrom()).getColumn(m_name);
    HTMLWriter writer = request.writer;
    if (column != null && column.isBoolean()) {
      writer.write("<div class=\"checkbox\" style=\"margin:0;min-height:0;\"><label style=\"margin:0;\">");
      writer.checkbox(m_name, null, (mode == View.Mode.EDIT_FORM && view.data().getBoolean(m_name)) || (mode == View.Mode.ADD_FORM && "yes".equals(default_value)), true);
      writer.hiddenInput("db_boolean" + writer.newID(), m_name);
      writer.space();
      writeLabel(request);
      writer.write("</label></div>");
    } else {
      writeInput(m_name, default_value, view, request);
    }
  }

  /**
   * Throws RuntimeException when the table lacks the column, then picks a control by JDBC type.
   * Booleans become a checkbox, checked for "yes" or "t". Times, dates, text and binary each get
   * their own control; anything else gets a text input sized to column.size.
   */
  public static void writeInput(String column_name, String default_value, View view, Request request) throws IOException {
    JDBCColumn column = request.db_2.getTable(view.getViewDef().getFrom()).getColumn(column_name);
    if (column == null) {
      throw new RuntimeException("column " + column_name + " not found in table " + view.getViewDef().getFrom());
    }
    String value = getValue(column, default_value, view);
    HTMLWriter writer = request.writer;
    if (column.isBoolean()) {
      writer.checkbox(column_name, column_name.replace('_', ' '), value != null && (value.equals("yes") || value.equals("t")), false);
      writer.hiddenInput("db_boolean" + writer.newID(), column_name);
    } else if (column.isTime()) {
      // Edit forms read the stored Time directly. Other modes parse the default with "hh:mm a",
      // e.g. "09:30 PM". If parsing fails, hour keeps the current time set by getInstance.
      Calendar hour = null;
      if (view.getMode() == View.Mode.EDIT_FORM) {
        Time time = view.data().getTime(column_name);
        if (time != null) {
          hour = Calendar.getInstance();
          hour.setTime(time);
        }
      } else {
        if (value != null) {
          try {
            hour = Calendar.getInstance();
            hour.setTime(new SimpleDateFormat("hh:mm a").parse(value));
          } catch (ParseException e) {
            // Don't bother reporting parse problems to the user.
          }
        }
      }
      writer.timeInput(column_name, hour);
    } else if (column.isDate()) {
      writer.dateInput(column_name, value);
    } else if (column.isText()) {
      writer.textAreaExpanding(column_name, "min-width:100px", value);
    } else if (column.isBinary()) {
      // Binary values are decoded and shown in a 40 by 5 text area.
      TextAreaColumn.writeTextArea(column_name, DBConnection.decodeBinary(value), 40, 5, view, writer);
    } else {
      writer.textInput(column_name, Integer.toString(column.size), value);
    }
  }

  /**
   * Offers every distinct non-null value already stored in this column of the view's table. The
   * text input gets a random UUID id and a keyup handler only when such values exist. Clicking a
   * menu entry copies its text into the input before the dropdown.
   */
  private static void writeInputWithPreviousDropdown(String name, View view, String default_value, Request request) throws IOException {
    ViewDef view_def = view.getViewDef();
    JDBCColumn column = request.db_2.getTable(view_def.getFrom()).getColumn(name);
    List<String> values = request.db_2.readValues("SELECT DISTINCT " + name + " FROM " + view_def.getFrom() + " WHERE " + name + " IS NOT NULL ORDER BY " + name);
    HTMLWriter writer = request.writer;
    writer.write("<div class=\"input-group\" style=\"display:flex\">");
    String id = UUID.randomUUID().toString();
    writer.setAttribute("id", id);
    if (values.size() > 0) {
      writer.setAttribute("onkeyup", "fill_choice(this,$(this).getNext().getElement('ul'))");
    }
    writer.textInput(name, Integer.toString(column.size), getValue(column, default_value, view));
    if (values.size() > 0) {
      final Dropdown dropdown = new Dropdown(null, "dropdown-toggle", request.writer)
      .setDivClass("input-group-btn")
      .setDropdownMenuRight(true)
      .open();
      for (String value : values) {
        dropdown.aOnClick(WriterBase.escape(value), "$(this).ancestor('DIV').getPrevious().value=this.get('text');");
      }
      dropdown.close();
    }
    writer.write("</div>");
  }

  /**
   * A label renderer, when set, replaces the plain display name.
   */
  public void writeLabel(Request request) throws IOException {
    if (m_label_renderer != null) {
      m_label_renderer.writeLabel(this, request.writer);
    } else {
      request.writer.write(getDisplayName(false));
    }
  }

  /**
   * Returns false and writes nothing for null or empty input. Binary text is decoded first; with
   * an encryption number it is scrambled and left untrimmed, otherwise trimmed. Any exception is
   * rethrown as RuntimeException.
   */
  private static boolean writeString(String s, View view, int display_length, boolean is_binary, int encryption_number, HTMLWriter writer) {
    try {
      if (s == null || s.length() == 0) {
        return false;
      }
      if (is_binary) {
        s = DBConnection.decodeBinary(s);
      }
      if (encryption_number != 0) {
        s = Util.scramble(s, encryption_number);
      } else {
        s = s.trim();
      }
      // Longer text, when not printer friendly, shows its first display_length characters, a
      // "more..." link and the rest in a hidden span the link reveals. E.g. length 10 and 25
      // characters gives 10 shown and 15 hidden.
      if (display_length > 0 && s.length() > display_length && !view.isPrinterFriendly()) {
        writer.write(WriterBase.escape(s.substring(0, display_length)));
        writer.write("<span> <a onclick=\"var p=$(this).getParent();p.getNext().setStyle('display','');p.dispose();return false;\" style=\"text-decoration:underline;cursor:pointer;\">more...</a></span>");
        writer.write("<span style=\"display:none\">");
        writer.write(WriterBase.escape(s.substring(display_length)));
        writer.write("</span>");
      } else {
        // List modes keep text on one line; other modes turn newlines into <br> after escaping.
        if (view.getMode() == View.Mode.LIST || view.getMode() == View.Mode.READ_ONLY_LIST) {
          writer.write(WriterBase.escape(s));
        } else {
          writer.write(Util.newlines2BRs(WriterBase.escape(s)));
        }
      }
    } catch (Exception exception) {
      throw new RuntimeException(exception);
    }
    return true;
  }

  /**
   * A value renderer takes over and always counts as written. Otherwise returns false when the
   * view has no data. Encrypted columns use the key stored in the current row. A positive display
   * length routes through writeString for truncation. Everything else goes through the static
   * type-based writer.
   */
  public boolean writeValue(View view, Map<String, Object> json_data, Request request) throws IOException {
    if (m_value_renderer != null) {
      m_value_renderer.writeValue(view, this, request);
      return true;
    }
    Rows data = view.data();
    if (data == null) {
      return false;
    }
    int column_type = data.getColumnType(m_name);
    if (m_encryption_column != null) {
      return writeString(data.getString(m_name), view, m_display_length, column_type == Types.BINARY, data.getInt(m_encryption_column), request.writer);
    } else if (m_display_length > 0) {
      return writeString(data.getString(m_name), view, m_display_length, column_type == Types.BINARY, 0, request.writer);
    } else {
      return writeValue(m_name, m_display_length, view, request.writer);
    }
  }

  /**
   * Strips an " AS " alias and a table prefix before lookup. E.g. "o.total AS order_total" becomes
   * "order_total" and "orders.total" becomes "total". Returns false for no data and for null
   * dates, times and timestamps.
   */
  public static boolean writeValue(String column_name, int display_length, View view, HTMLWriter writer) throws IOException {
    Rows data = view.data();
    if (data == null) {
      return false;
    }
    int n = column_name.lastIndexOf(" AS ");
    if (n != -1) {
      column_name = column_name.substring(n + 4);
    }
    n = column_name.indexOf('.');
    if (n != -1) {
      column_name = column_name.substring(n + 1);
    }
    int column_number = data.getColumnIndex(column_name);
    int column_type = data.getColumnType(column_number);
    if (column_type == Types.BIT || column_type == Types.BOOLEAN) {
      // With quick edit on, a checkbox whose click calls qe_send_b with the view def name replaces
      // the yes/no text.
      if (view.getViewDef().allowQuickEdit()) {
        writer.setAttribute("onclick", "qe_send_b('" + view.getViewDef().getName() + "',this)");
        writer.checkbox(null, null, data.getBoolean(column_number), true);
      } else {
        writer.write(data.getBoolean(column_number) ? "yes" : "no");
      }
    } else if (column_type == Types.DATE) {
      java.util.Date value = data.getDate(column_number);
      if (value != null) {
        writer.write(new SimpleDateFormat("M/d/yyyy").format(value));
      } else {
        return false;
      }
    } else if (column_type == Types.DOUBLE) {
      writer.write(data.getDouble(column_number));
    } else if (column_type == Types.INTEGER) {
      writer.write(data.getInt(column_number));
    } else if (column_type == Types.REAL) {
      writer.write(data.getFloat(column_number));
    } else if (column_type == Types.TIME) {
      java.sql.Time time = data.getTime(column_number);
      if (time != null) {
        writer.write(DateFormat.getTimeInstance(DateFormat.SHORT).format(time));
      } else {
        return false;
      }
    } else if (column_type == Types.TIMESTAMP) {
      java.sql.Timestamp timestamp = data.getTimestamp(column_number);
      if (timestamp != null) {
        writer.write(DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT).format(timestamp));
      } else {
        return false;
      }
    } else {
      // Every type not handled above, including binary, is written as a string with no encryption.
      return writeString(data.getString(column_number), view, display_length, column_type == Types.BINARY, 0, writer);
    }
    return true;
  }

  /**
   * Declares the _columns_ schema and makes the stored table match it, adding missing columns and
   * dropping extra ones. type holds a class name and type_args its tab-separated constructor
   * arguments.
   */
  public static void _init_(DBConnection db) {
    JDBCTable columns = new JDBCTable()
    .add(new JDBCColumn("_views_"))
    .add(new JDBCColumn("name", Types.VARCHAR, 30))
    .add(new JDBCColumn("display_name", Types.VARCHAR, 30))
    .add(new JDBCColumn("align", Types.VARCHAR, 30))
    .add(new JDBCColumn("display_length", Types.INTEGER))
    .add(new JDBCColumn("is_hidden", Types.BOOLEAN))
    .add(new JDBCColumn("is_read_only", Types.BOOLEAN))
    .add(new JDBCColumn("is_required", Types.BOOLEAN))
    .add(new JDBCColumn("show_previous", Types.BOOLEAN))
    .add(new JDBCColumn("type", Types.VARCHAR))
    .add(new JDBCColumn("type_args", Types.VARCHAR));
    db.getTable("_columns_", true).createMissingColumns(columns, db).dropExtraColumns(columns, db);
  }

  /**
   * Builds a column from one _columns_ row. With no type it is a plain Column. Otherwise the class
   * is loaded by name and the first public constructor with one more parameter than type_args has
   * items is called. The column name goes first and each other Integer or String parameter is
   * filled from the split arguments. E.g. "people\tname" gives two args, matching a
   * three-parameter constructor. Checked exceptions are rethrown as RuntimeException.
   */
  public static ColumnBase<?> _load_(ResultSet rs) {
    ColumnBase<?> column = null;
    try {
      String class_name = rs.getString("type");
      if (class_name != null) {
        Class<?> c = Class.forName(class_name);
        String string_args = rs.getString("type_args");
        String[] args;
        if (string_args != null) {
          args = string_args.split("\t");
        } else {
          args = new String[0];
        }
        for (Constructor<?> constructor: c.getConstructors()) {
          Class<?>[] parameter_types = constructor.getParameterTypes();
          if (args.length == parameter_types.length - 1) {
            ArrayList<Object> object_args = new ArrayList<Object>();
            object_args.add(rs.getString("name"));
            for (int i = 1; i < parameter_types.length; ++i) {
              if (parameter_types[i] == Integer.class) {
                object_args.add(Integer.valueOf(args[i - 1]));
              } else if (parameter_types[i] == String.class) {
                object_args.add(args[i - 1]);
              }
            }
            column = (ColumnBase<?>)constructor.newInstance(object_args.toArray());
            break;
          }
        }
      } else {
        column = new Column(rs.getString("name"));
      }
      // Stored display settings then overwrite whatever the constructor set; per JDBC, SQL NULL
      // reads as 0 or false here.
      column.m_align = rs.getString("align");
      column.m_display_length = rs.getInt("display_length");
      column.m_display_name = rs.getString("display_name");
      column.m_is_hidden = rs.getBoolean("is_hidden");
      column.m_is_read_only = rs.getBoolean("is_read_only");
      column.m_is_required = rs.getBoolean("is_required");
      column.m_show_previous_values_dropdown = rs.getBoolean("show_previous");
    } catch (SQLException e) {
      throw new RuntimeException(e);
    } catch (ClassNotFoundException e) {
      throw new RuntimeException(e);
    } catch (IllegalArgumentException e) {
      throw new RuntimeException(e);
    } catch (InstantiationException e) {
      throw new RuntimeException(e);
    } catch (IllegalAccessException e) {
      throw new RuntimeException(e);
    } catch (InvocationTargetException e) {
      throw new RuntimeException(e);
    }
    return column;
  }

  /**
   * Returns null for any name but "_columns_". Insert, update and delete hooks call releaseViewDef
   * with the name of the view owning the row, found through _views__id.
   */
  public static ViewDef _new_view_def_(String name) {
    if (name.equals("_columns_")) {
      ViewDef view_def = new ViewDef(name) {
        @Override
        public boolean beforeDelete(StringBuilder where_clause, Request request) {
          // The owning view is found through the delete's own where clause, before the row is
          // gone.
          request.releaseViewDef(request.db_2.lookupString("_views_", "name", "id=" + request.db_2.lookupString("_columns_", "_views__id", where_clause.toString())));
          return true;
        }

        @Override
        public void afterInsert(NameValuePairs row, int id, Request request) {
          request.releaseViewDef(request.db_2.lookupString("_views_", "name", "id=" + request.db_2.lookupString("_columns_", "_views__id", "id=" + id)));
        }

        @Override
        public boolean beforeInsert(NameValuePairs row, Request request) {
          // When db_table is posted, type_args is rebuilt as table, tab, db_column, the same tab
          // format _load_ splits.
          String table = request.getParameter("db_table");
          if (table != null) {
            row.set("type_args", table + "\t" + request.getParameter("db_column"));
          }
          return true;
        }

        @Override
        public boolean beforeUpdate(String id,NameValuePairs row, Request request) {
          String table = request.getParameter("db_table");
          if (table != null) {
            row.set("type_args", table + "\t" + request.getParameter("db_column"));
          }
          request.releaseViewDef(request.db_2.lookupString("_views_", "name", "id=" + request.db_2.lookupString("_columns_", "_views__id", "id=" + id)));
          return true;
        }
      };
      view_def.setAllowQuickEdit(true);
      view_def.setDefaultOrderBy("name");
      view_def.setColumnNamesForm("type", "type_args", "name", "align", "display_length", "display_name", "is_hidden", "is_read_only", "is_required", "show_previous");
      view_def.setColumnNamesTable(new String[] { "type", "name", "align", "display_length", "display_name", "is_hidden", "is_read_only", "is_required", "show_previous" });
      view_def.setRecordName("Column");
      view_def.setColumn(new Column("name").setIsRequired(true));
      view_def.setColumn(new Column("type_args").setIsHidden(true));
      return view_def;
    }
    return null;
  }

  /**
   * Inserts one _columns_ row linked to the given view id, carrying the class name as type and,
   * for LookupColumn, its constructor arguments.
   */
  public void _store_(int view_id, DBConnection db) {
    NameValuePairs row = new NameValuePairs();
    row.set("_views__id", view_id);
    String class_name = getClass().getName();
    if (!class_name.equals("Column")) {
      row.set("type", class_name);
    }

    // only LookupColumn has its constructor arguments stored
    if (this instanceof LookupColumn) {
      row.set("type_args", ((LookupColumn)this).getArgs());
    }

    db.insert("_columns_", row);
  }

  /**
   * Modes getDefaultValue switches on; being private, they are chosen only through the
   * setDefaultTo setters.
   */
  private static enum DefaultValue {
    COOKIE,
    LONG_DATE,
    LONG_TIME,
    PREVIOUS,
    REQUEST_PARAMETER,
    SESSION_ATTRIBUTE,
    SETTING,
    SHORT_DATE,
    SHORT_DATE_TIME,
    SHORT_TIME,
    SQL,
    USER_ID;
  }
}

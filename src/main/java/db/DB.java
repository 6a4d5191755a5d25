/*
 * A servlet that dispatches browser requests on a command parameter, working through view
 * definitions, their columns and the database connection db_2. GET requests carrying cmd write
 * HTML: either a select of distinct column values or a slash-separated list of file names. POST
 * requests use db_task or db_cmd to change session attributes, settings, the user's theme,
 * filters, rows, uploaded files or passwords, and write back text or JavaScript for the client to
 * run. Each branch wraps the raw request in a Request, works through it, and calls release. Any
 * exception goes to abortAlert instead.
 */
package db;

import db.column.ColumnBase;
import db.column.FileColumn;
import db.column.LookupColumn;

import java.io.File;
import java.io.IOException;
import java.util.Enumeration;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import web.HTMLWriter;

public class DB extends HttpServlet {

  private static final long serialVersionUID = 1L;

  @Override
  protected void doGet(HttpServletRequest http_request, HttpServletResponse http_response)
  throws ServletException, IOException {
    // The encoding is set before the first getParameter call, because the container decodes
    // parameters with the encoding in effect when they are first read.
    http_request.setCharacterEncoding("UTF-8");
    http_response.setCharacterEncoding("UTF-8");
    String cmd = http_request.getParameter("cmd");
    http_response.setContentType("text/html");
    // Without cmd the response stays empty and no Request is built.
    if (cmd != null) {
      Request request = new Request(http_request, http_response);
      try {
        if (cmd.equals("get_select")) {
          String option_column = request.getParameter("option_column");
          JDBCTable jdbc_table = request.db_2.getTable(request.getParameter("db_view_def"));
          View view = jdbc_table == null ? null : request.site.newView(request.getParameter("db_view_def"), request);
          // option_column may list several comma-separated columns. Each must exist in the JDBC
          // table and in the view, and be viewable, before any SQL is built. If the table is
          // unknown, view stays null and the first column throws.
          for (String column : option_column.split(","))
            if (view == null || jdbc_table.getColumn(column) == null || !view.canViewColumn(view.getColumn(column))) throw new RuntimeException("no column " + column + " to list in " + request.getParameter("db_view_def"));
          // Example: option_column "city" and db_view_def "people" give SELECT DISTINCT ON(city)
          // id,city FROM people, which returns one row per distinct city with the id of one of its
          // rows.
          String query = "SELECT DISTINCT ON(" + option_column + ") " + "id," + option_column + " FROM " + request.getParameter("db_view_def");
          String filter = request.getParameter("filter");
          // The filter matches anywhere in the value, ignoring case, so "an" matches "Diane". A
          // null or empty filter adds no WHERE clause.
          if (filter != null && filter.length() > 0) query += " WHERE " + option_column + " ILIKE '%" + DBConnection.escape(filter) + "%'";
          // PostgreSQL requires the ORDER BY of a DISTINCT ON query to begin with the same
          // expressions, so this clause is needed as well as sorting the options.
          query += " ORDER BY " + option_column;
          new RowsSelect(request.getParameter("name"), query, option_column, "id", request).write(request);
        }
        else if (cmd.equals("list_files")) listFiles(request.site.getViewDef(request.getParameter("db_view_def")), request);
        // release is reached only when nothing above threw. On failure abortAlert answers instead.
        request.release();
      }
      catch (Exception e) {request.abortAlert(e);}
    }
  }

  @Override
  protected void doPost(HttpServletRequest http_request, HttpServletResponse http_response)
  throws ServletException, IOException {
    http_request.setCharacterEncoding("UTF-8");
    http_response.setCharacterEncoding("UTF-8");
    Request request = new Request(http_request, http_response);
    http_response.setContentType("text/plain");
    String db_cmd = request.getParameter("db_cmd");
    try {
      // Only the first parameter other than db_cmd is stored, because the loop returns after it.
      // The names user, sql and old_user_name, and any name containing a colon, raise an error
      // instead. If db_cmd is the only parameter, the loop ends and control falls through to the
      // handling below.
      if ("set_session_attribute".equals(db_cmd)) {
        Enumeration<String> parameter_names = request.getParameterNames();
        while (parameter_names.hasMoreElements()) {
          String parameter_name = parameter_names.nextElement();
          if (parameter_name.equals("db_cmd")) continue;
          if (parameter_name.equals("user") || parameter_name.equals("sql") || parameter_name.equals("old_user_name") || parameter_name.indexOf(':') != -1) throw new RuntimeException("the session value " + parameter_name + " is kept by the program");
          request.setSessionAttribute(parameter_name, request.getParameter(parameter_name));
          request.release();
          return;
        }
      }
      // Only administrators get past the check. As above, the first parameter not starting with
      // db_ is saved through the settings, a fade_alert script is written, and the method returns.
      if ("set_setting".equals(db_cmd)) {
        if (!request.isUserAdministrator()) throw new RuntimeException("only an administrator can change the settings");
        Enumeration<String> parameter_names = request.getParameterNames();
        while (parameter_names.hasMoreElements()) {
          String parameter_name = parameter_names.nextElement();
          if (parameter_name.startsWith("db_")) continue;
          request.site.getSettings().set(parameter_name, request.getParameter(parameter_name), request.db_2);
          // The id of the element to fade comes from db_submit_id and passes through
          // getValidIdentifier before it is put into the script.
          request.writer.write("fade_alert('saved',$('"+Validation.getValidIdentifier("db_submit_id", request)+"'))");
          request.release();
          return;
        }
      }
      if ("set_theme".equals(db_cmd)) {
        Person user = request.getUser();
        String theme = request.getParameter("theme");
        request.db_2.update("people", "theme='"+(theme == null ? null : DBConnection.escape(theme))+"'", "id="+user.getId());
        request.setSessionAttribute("user", null);
        request.release();
        return;
      }
      // A db_task takes priority over every db_cmd below. It requires db_view_def to name a view
      // definition whose m_tasks holds that task.
      String task = request.getParameter("db_task");
      String view_def_name = request.getParameter("db_view_def");
      ViewDef view_def = view_def_name == null ? null : request.site.getViewDef(view_def_name);
      if (task != null) {
        view_def.m_tasks.get(task).perform(request);
        request.release();
        return;
      }
      // From here db_cmd must be present, since equals is called on it.
      if (db_cmd.equals("and_filter")) {
        ViewState view_state = (ViewState)request.getOrCreateState(ViewState.class, view_def_name);
        String filter = " AND "+view_state.filter;
        // The stored filter is prefixed with " AND " so that every condition starts the same way.
        // Example: for "a = '1' AND b ILIKE 'x'" with db_column b, the match is at index 12, and
        // substring(5,12) leaves "a = '1'". That match and anything after it are dropped. Index 0
        // means the column's condition was the first one, so the whole filter is cleared. The
        // form's conditions are then appended.
        int index = filter.lastIndexOf(" AND "+request.getParameter("db_column")+" ");
        if (index != -1) view_state.filter = index == 0 ? null : filter.substring(5, index);
        setFilterFromForm(view_def, true, request);
      }
      else if (db_cmd.equals("clear_filter")) ViewState.setFilter(view_def_name, null, request);
      else if (db_cmd.equals("delete")) {
        String one = Validation.getValidIdentifier("db_one_from", request);
        // With db_one_from, the row is only unlinked by setting its <one>_id column to NULL.
        // Without it, the view definition deletes the row.
        if (one != null) request.db_2.update(view_def.getFrom(), one+"_id=NULL", "id="+Validation.getValidIntegerString("db_key_value", request));
        else view_def.delete(Validation.getValidIntegerString("db_key_value", request), request);
        String on_delete = view_def.getOnDelete(request);
        if (on_delete != null) {
          request.writer.write(on_delete);
          // The semicolon separates the on-delete script from the form-closing script that may
          // follow.
          request.writer.write(';');
        }
        String form = request.getParameter("form");
        if (form != null) request.writer.write(view_def.getFormCloseOnClick(View.Mode.EDIT_FORM));
      }
      else if (db_cmd.equals("import_views")) Admin.importViews(request.getParameter("site_url"), request);
      else if (db_cmd.equals("insert")) insert(view_def, request);
      else if (db_cmd.equals("link")) {
        // The many row's foreign key, named db_one_from plus _id, is set to the key currently held
        // in the ViewState of the view named by db_one_name.
        request.db_2.update(view_def.getFrom(), Validation.getValidIdentifier("db_one_from", request)+"_id="+Validation.getValidKeyValue(((ViewState)request.getOrCreateState(ViewState.class, request.getParameter("db_one_name"))).key_value, false), "id="+Validation.getValidIntegerString("many_id", request));
        request.writer.write(view_def.getOnSuccess(View.Mode.EDIT_FORM, request));
      }
      else if (db_cmd.equals("quicksearch")) {
        String value = request.getParameter("value");
        List<Feature> features = view_def.getFeatures();
        if (features != null) for (Feature feature : features) {
          // An empty value is passed as null. Each Quicksearch feature of the view sets the search
          // over its own columns. value itself must not be null.
          if (feature instanceof Quicksearch) ViewState.setQuicksearch(view_def.getName(), value.length() > 0 ? value : null, ((Quicksearch)feature).getColumns(), request);
        }
      }
      else if (db_cmd.equals("read")) writeFile(view_def, request);
      else if (db_cmd.equals("reorder")) view_def.getReorderable(request).reorder(request);
      else if (db_cmd.equals("set")) {
        String value;
        if ((value = request.getParameter("password")) != null) {
          String id = Validation.getValidIntegerString("id", request);
          Person user = request.getUser();
          // Users may change their own password. An administrator, or a user with the 'people'
          // role, may change anyone's. Otherwise nothing is written and no message is shown.
          if (id.equals(Integer.toString(user.getId())) || user.isAdministrator() || request.db_2.rowExists("user_roles", "people_id=" + user.getId() + " AND role='people'")) {
            request.db_2.update("people", "password='"+People.hashPassword(value)+"'", "id="+id);
            request.writer.write("dialog_alert('','password changed')");
          }
        }
      }
      else if (db_cmd.equals("set_filter_from_form")) setFilterFromForm(view_def, false, request);
      else if (db_cmd.equals("update")) update(view_def, request);
      else if (db_cmd.equals("update_file")) {
        // Casting to FileColumn means db_column must name a file column, or a ClassCastException
        // results.
        String column = ((FileColumn)view_def.getColumn(request.getParameter("db_column"))).getName();
        String id = Validation.getValidIntegerString("db_key_value", request);
        NameValuePairs name_value_pairs = new NameValuePairs();
        // These are the pairs beforeUpdate receives: the file name currently stored for the row,
        // the new text under db_<column>_text, and the directory value when the column has a dir
        // column.
        name_value_pairs.set(column, request.db_2.lookupString(view_def_name, column, "id="+id));
        name_value_pairs.set("db_"+column+"_text", request.getParameter(column+"_text"));
        FileColumn file_column = (FileColumn)view_def.getColumn(column);
        String dir_column = file_column.getDirColumn();
        if (dir_column != null) name_value_pairs.set(dir_column, request.getParameter(dir_column));
        file_column.beforeUpdate(id, name_value_pairs, request);
      }
      else if (db_cmd.equals("toggle_column")) ViewState.toggleColumn(view_def_name, request.getParameter("db_column"), request);
      request.release();
    }

    catch (Exception e) {
      String s = e.toString();
      // For duplicate-key errors, the full stack trace goes to standard output, and the alert
      // shows only the part of the message after "Detail:".
      if (s.indexOf("ERROR: duplicate key value") != -1) {
        e.printStackTrace(System.out);
        request.abortAlert(s.substring(s.indexOf("Detail:")+12));
      }
      else request.abortAlert(e);
    }
  }

  private void insert(ViewDef view_def, Request request) throws Exception {
    // A validation error is written as the response and stops the insert.
    String error = view_def.validate(request);
    if (error != null) {
      request.writer.write(error);
      return;
    }
    // The view definition's own insert, then the access policy's insert, each get the first
    // chance. The generic path below runs only when neither reports it handled the request.
    if (!view_def.insert(request)) if (view_def.getAccessPolicy() == null || !view_def.getAccessPolicy().insert(request)) {
      int many_column = -1;
      NameValuePairs name_value_pairs = new NameValuePairs();
      // Multi-row mode: each row's values come from parameters named r<row><column>, so row 2's
      // qty is "r2qty". The db_columns values are repeated on every row.
      if (request.getParameter("db_num_rows") != null) {
        String[] columns = request.getParameter("db_columns").split(",");
        int num_rows = Integer.parseInt(request.getParameter("db_num_rows"));
        String required_column = request.getParameter("db_required_column");
        String[] row_columns = request.getParameter("db_row_columns").split(",");
        for (int i = 0; i < num_rows; i++) {
          name_value_pairs.clear();
          if (many_column != -1) name_value_pairs.set(request.getParameter("db_many_column"), many_column);
          name_value_pairs.set(columns, request);
          int j;
          for (j = 0; j < row_columns.length; j++) {
            String value = request.getParameter("r"+i+row_columns[j]);
            // A row whose required column is empty is skipped: break leaves j short of
            // row_columns.length, so no insert happens for it.
            if (row_columns[j].equals(required_column) && value.length() == 0) break;
            name_value_pairs.set(row_columns[j], value);
          }
          if (j == row_columns.length) view_def.insert(name_value_pairs, request); // all required fields are filled
        }
      }
      else {
        @SuppressWarnings("unchecked")
        Enumeration<String> params = request.getParameterNames();
        while (params.hasMoreElements()) {
          String name = params.nextElement();
          // Parameters with empty names, or names starting with db_, are control values and are
          // not stored.
          if (name.length() > 0 && !name.startsWith("db_")) {
            ColumnBase<?> column = view_def.getColumn(name);
            if (request.isFileParameter(name)) {
              if (column != null && column instanceof FileColumn) {
                // The FileColumn puts what it needs into name_value_pairs. An error message from
                // it aborts the whole insert with a dialog before any row is written.
                error = ((FileColumn)column).handleFile(request.getFileItem(name), View.Mode.ADD_FORM, name_value_pairs, request);
                if (error != null) {
                  request.writer.write("dialog_alert('Error','"+HTMLWriter.escapeJavascriptString(error)+"');");
                  return;
                }
              }
              else throw new RuntimeException("column "+name+" missing file handler");
            }
            else {
              // Known columns convert the raw text through setValue in ADD_FORM mode. Unknown
              // names are stored as sent.
              if (column != null) column.setValue(request.getParameter(name), name_value_pairs, View.Mode.ADD_FORM, request);
              else name_value_pairs.set(name, request.getParameter(name));
            }
          }
        }
        int id = view_def.insert(name_value_pairs, request);
        ViewState state = (ViewState)request.getOrCreateState(ViewState.class, view_def.getName());
        // The new row's id becomes the view's current key, so later requests refer to the inserted
        // row.
        if (state != null) state.key_value = Integer.toString(id);
      }
    }
    // The success script is written on every path that passes validation, including when a custom
    // insert handled the request.
    request.writer.write(view_def.getOnSuccess(View.Mode.ADD_FORM, request));
  }

  private void listFiles(ViewDef view_def, Request request) throws IOException {
    FileColumn column = (FileColumn)(view_def.getColumn(request.getParameter("column")));
    File[] files = column.listDirectory(request);
    if (files != null) {
      // The case-insensitive TreeSet sorts the names and merges names that differ only in case.
      // Directories and names starting with a dot are left out.
      Set<String> file_names = new TreeSet<String>(String.CASE_INSENSITIVE_ORDER);
      for (File file : files) {
        if (file.isFile()) {
          String name = file.getName();
          if (name.charAt(0) != '.') file_names.add(name);
        }
      }
      int num_files = 0;
      for (String file_name : file_names) {
        // Names are joined by '/', so "b.txt" and "A.pdf" give "A.pdf/b.txt". A null listing
        // writes nothing.
        if (num_files > 0) request.writer.write('/');
        request.writer.write(file_name);
        num_files++;
      }
    }
  }

  /**
   * Builds a WHERE fragment from every non-db_ parameter with a non-empty value, joined with AND,
   * and stores it as the view's filter. When and is true, it starts from the filter already
   * stored.
   */
  private void setFilterFromForm(ViewDef view_def, boolean and, Request request) throws IOException {
    StringBuilder filter = new StringBuilder();
    JDBCTable jdbc_table = request.db_2.getTable(view_def.getFrom());
    String and_filter = and ? ((ViewState)request.getOrCreateState(ViewState.class, view_def.getName())).filter : null;
    if (and_filter != null) filter.append(and_filter);
    @SuppressWarnings("unchecked")
    Enumeration<String> params = request.getParameterNames();
    while (params.hasMoreElements()) {
      String name = params.nextElement();
      if (!name.startsWith("db_")) {
        // Values are escaped before being placed in the SQL text. Empty values add no condition,
        // so blank form fields are ignored.
        String value = DBConnection.escape(request.getParameter(name));
        if (value.length() > 0) {
          if (filter.length() > 0) filter.append(" AND ");
          ColumnBase<?> column = view_def.getColumn(name);
          // Lookup columns that exist in the table are compared for exact equality with the
          // submitted value.
          if (column != null && column instanceof LookupColumn && jdbc_table.getColumn(name) != null) {
            filter.append(name).append(" = '").append(value).append("'");
          }
          else {
            JDBCColumn jdbc_column = jdbc_table.getColumn(name);
            // A boolean column adds only its name, which tests for true whatever non-empty value
            // was sent. For text, "NULL" becomes IS NULL, and any other value uses ILIKE with no
            // added wildcards.
            if (jdbc_column.isBoolean()) filter.append(name);
            else if (jdbc_column.isDate()) filter.append(name).append("='").append(value).append("'");
            else if (jdbc_column.isNumber()) filter.append(name).append("='").append(value).append("'");
            else if ("NULL".equals(value)) filter.append(name).append(" IS NULL");
            else filter.append(name).append(" ILIKE '").append(value).append("'");
          }
        }
      }
    }
    // An empty result leaves the stored filter unchanged. In the and_filter path,
    // view_state.filter has already been edited directly before this method runs.
    if (filter.length() > 0) ViewState.setFilter(view_def.getName(), filter.toString(), request);
    request.writer.write(view_def.getOnSuccess(View.Mode.FILTER_FORM, request));
  }

  private void update(ViewDef view_def, Request request) throws Exception {
    // Same flow as insert, in EDIT_FORM mode, but with no access policy or multi-row mode. The row
    // is identified by db_key_value.
    String error = view_def.validate(request);
    if (error != null) {
      request.writer.write(error);
      return;
    }
    if (!view_def.update(request)) {
      NameValuePairs name_value_pairs = new NameValuePairs();
      @SuppressWarnings("unchecked")
      Enumeration<String> params = request.getParameterNames();
      while (params.hasMoreElements()) {
        String name = params.nextElement();
        if (name.length() > 0 && !name.startsWith("db_")) {
          ColumnBase<?> column = view_def.getColumn(name);
          if (request.isFileParameter(name)) {
            if (column != null && column instanceof FileColumn) {
              error = ((FileColumn)column).handleFile(request.getFileItem(name), View.Mode.EDIT_FORM, name_value_pairs, request);
              if (error != null) {
                request.writer.write("dialog_alert('Error','"+HTMLWriter.escapeJavascriptString(error)+"');");
                return;
              }
            }
            else throw new RuntimeException("column "+name+" missing file handler");
          }
          else {
            if (column != null) column.setValue(request.getParameter(name), name_value_pairs, View.Mode.EDIT_FORM, request);
            else name_value_pairs.set(name, request.getParameter(name));
          }
        }
      }
      view_def.update(Validation.getValidIntegerString("db_key_value", request), name_value_pairs, request);
    }
    request.writer.write(view_def.getOnSuccess(View.Mode.EDIT_FORM, request));
  }

  private void writeFile(ViewDef view_def, Request request) throws IOException {
    FileColumn column = (FileColumn)view_def.getColumn(request.getParameter("column"));
    try {
      // The file to write is named by the request parameter carrying the column's own name. Any
      // failure writes its message as plain text instead of the file.
      column.writeFile(request.getParameter(column.getName()), request);
    }
    catch (Exception e) {
      request.writer.write(e.getMessage());
    }
  }

}

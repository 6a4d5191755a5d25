/*
 * Serves the administrator console. When a request has no "action", writeAdminPage sends the full
 * page: a nav bar, a side list built by writeAccordion, an empty tab strip and JavaScript helpers.
 * Those helpers call back to "admin" with an action name, and handleRequest dispatches each one to
 * a schema change, an import or export, a file or log view, the SQL console or a state listing,
 * writing an HTML fragment to request.writer. Methods marked @AdminTask are found by reflection
 * and run through MethodForm. Schema changes release the table's cached view def so it is rebuilt
 * on the next read.
 */
package db;

import db.column.Column;
import db.column.LookupColumn;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.lang.reflect.Method;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.sql.DatabaseMetaData;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Enumeration;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import web.Accordion;
import web.AdminTask;
import web.FilePathStringBuilder;
import web.FormBase;
import web.HTMLWriter;
import web.NavBar;
import web.Select;
import web.Table;
import web.Tabs;
import web.Td;
import web.Util;

/**
 * A Module whose admin pages and tasks are reached through handleRequest, with "admin__" view
 * definitions supplied by newViewDef.
 */
public class Admin extends Module {
	/**
	 * Adds a column using the type, size and optional reference table from the request. When the
	 * new column is "_order_", it also gives every existing row a starting sequence so the rows
	 * can be reordered.
	 */
	static void columnAdd(Request request) {
		String column = request.getParameter("column");
		String table = request.getParameter("table");
		String reftable = request.getParameter("reftable");
		// An absent or empty reftable (the "references" select in writeColumnForm left unselected)
		// is passed as null rather than as an empty table name.
		request.db_2.addColumn(
				table,
				column,
				request.getParameter("type"),
				request.getParameter("size"),
				reftable==null||reftable.length()==0 ? null : request.getParameter("reftable")
				);
		request.releaseViewDef(table);  // release view def from cache so it will be re-read next time
		// newViewDef makes an "admin__" view reorderable only when this column exists, so existing
		// rows need values right away instead of all being empty.
		if ( column.equals("_order_") ) {
			ViewDef view_def = request.site.getViewDef(table);
			SectionDef section_def = view_def.getSectionDef();
			String section_value = null;
			ResultSet rs;
			if ( section_def != null ) {
				// Rows are sorted by the section column first and then by the view's default
				// order, or by id if there is none. This keeps each section's rows together, which
				// the counter reset below depends on.
				rs = request.db_2.select(new StringBuilder("SELECT id,").append(section_def.columnName()).append(" FROM ").append(table).append(" ORDER BY ").append(section_def.columnName()).append(",").append(view_def.getDefaultOrderBy() == null ? "id" : view_def.getDefaultOrderBy()).toString());
			} else {
				rs = request.db_2.select(new StringBuilder("SELECT id FROM ").append(table).append(" ORDER BY ").append(view_def.getDefaultOrderBy() == null ? "id" : view_def.getDefaultOrderBy()).toString());
			}
			// The counter runs per section. For example, rows in sections A, A, B get _order_
			// values 1, 2, 1.
			int order = 1;
			try {
				while ( rs.next() ) {
					if ( section_def != null ) {
						String value = section_def.getValue(rs, request);
						// A change of section value, or the first row (section_value still null),
						// restarts numbering at 1. Without a SectionDef the numbering never
						// restarts.
						if ( section_value == null || ! section_value.equals(value) ) {
							section_value = value;
							order = 1;
						}
					}
					// Issues one UPDATE per row, keyed by the id read from result column 1, and
					// increments the counter after using it.
					request.db_2.update(table, new StringBuilder("_order_=").append(order++).toString(), new StringBuilder("id=").append(rs.getInt(1)).toString());
				}
				// Closes the statement that produced the result set once all rows are numbered. A
				// SQLException is rethrown unchecked because the method declares no checked
				// exceptions.
				rs.getStatement().close();
			} catch ( SQLException e ) {
				throw new RuntimeException(e);
			}
		}
	}

	@AdminTask
	public static void dropAllIdMapTables(DBConnection db) {
		TableImporter.dropAllIdMapTables(db);
	}

	/**
	 * Writes the table to a file under the base file path: a header line of column names, then one
	 * line per row. Non-numeric values are quoted and numeric values are written raw.
	 */
	private static void exportCSV(String table, String filename, Request request) throws IOException, SQLException {
		FileWriter fw = new FileWriter(request.getBaseFilePath().append(filename).toString());
		// The column order from getColumnNames fixes both the header and the field order of every
		// data line, so the two stay aligned.
		String columns[] = request.db_2.getTable(table).getColumnNames();
		
		// output headers
		for (int i = 0; i < columns.length; i++) {
			if (i > 0) fw.write(',');
			fw.write(columns[i]);
		}
		fw.write('\n');

		ResultSet rs = request.db_2.select(new StringBuilder("SELECT * FROM ").append(table).toString());
		while (rs.next()) {
			for (int i = 0; i < columns.length; i++) {
				// isNumber decides quoting per column. For example, id 7 and name Bob are written
				// as 7,"Bob".
				boolean is_numeric = request.db_2.getTable(table).getColumn(columns[i]).isNumber();
				if (i > 0) fw.write(',');
				String value = rs.getString(columns[i]);
				// A null value writes nothing between the commas, so a row with a null middle
				// value reads as 7,,"Bob". This keeps the field count equal to the header count.
				if (value != null) {
					if (!is_numeric) {
						fw.write('"');
						// Util.escapeDoubleQuotes is applied inside the quotes so a quote within a
						// value does not end the field early.
						fw.write(Util.escapeDoubleQuotes(value));
						fw.write('"');
					} else {
						fw.write(value);
					}
				}
			}
			fw.write('\n');
		}
		// Closes the statement behind the result set and then the file. The confirmation text is
		// written only after both close.
		rs.getStatement().close();
		fw.close();
		request.writer.write("export done");
	}

	@AdminTask
	public static void exportCSV(Request request) throws IOException, SQLException {
		exportCSV(request.getParameter("table"), request.getParameter("filename"), request);
	}
	
	/**
	 * Found by writeAccordionItems through the name pattern method name + "Form" with a single
	 * Request parameter. It renders a MethodForm that targets exportCSV, with a filename text
	 * field.
	 */
	public static void exportCSVForm(Request request) throws IOException {
		HTMLWriter writer = request.writer;		
		MethodForm method_form = new MethodForm(Admin.class);
		method_form.open("exportCSV", request);
		Table table = new Table(writer);
		table.tr().td("filename").td(); writer.textInput("filename", null, null);
		table.close();
		method_form.close(writer);
	}
	
	@AdminTask("site url")
	public static void exportViews(String site_url, Request request) {
		try {
			URL url = new URL(new StringBuilder("http://").append(site_url).append("/db").toString());
			URLConnection conn = url.openConnection();
			conn.setDoOutput(true);
			OutputStreamWriter osw = new OutputStreamWriter(conn.getOutputStream());
			// This server's address is built as host, colon, port and then the context path. For
			// example, host "h", port 8080 and context "/app" give "h:8080/app".
			String remote_url = new StringBuilder(request.request.getServerName()).append(':').append(request.request.getServerPort()).append(request.getContext()).toString();
			osw.write(new StringBuilder("db_cmd=import_views&site_url=").append(remote_url).toString());
			osw.flush();
			// Reading the input stream completes the exchange. The response body is read line by
			// line until it ends and then discarded.
			BufferedReader br = new BufferedReader(new InputStreamReader(conn.getInputStream()));
			String line = br.readLine();
			while (line != null) {
				line = br.readLine();
			}
			osw.close();
			br.close();
		} catch (MalformedURLException e) {
			throw new RuntimeException(e);
		} catch (IOException e) {
			throw new RuntimeException(e);
		}
	}
	
	@Override
	public boolean handleRequest(Request request) throws IOException {
		if ( super.handleRequest(request) ) return true;
		
		// Returns false for non-administrators and writes nothing for them.
		if ( !request.isUserAdministrator() ) return false;
		
		String action = request.getParameter("action");
		// A request with "method" but no "action" comes from the XHR_post links written by
		// writeAccordionItems and the nav bar (method=...&class=...), and MethodForm runs that
		// task.
		if ( action == null && request.getParameter("method") != null ) {
			MethodForm.handleRequest(request);
			return true;
		}
		
		// Each recognised action writes only its fragment and returns true from the end of the
		// chain. Only a request with no action falls through to the full admin page.
		if ( action != null) {
			try {
				if ( action.equals("backup") ) {
					request.site.backup();
				} else if (action.equals("clear_cache")) {
					request.site.clearCache();
				} else if (action.equals("column_add")) {
					columnAdd(request);
				} else if (action.equals("column_drop")) {
					String table = request.getParameter("table");
					request.db_2.dropColumn(table, request.getParameter("column"));
					request.releaseViewDef(table);
				} else if (action.equals("column_index")) {
					request.db_2.createIndex(request.getParameter("table"), request.getParameter("column"));
				} else if (action.equals("column_rename")) {
					String table = request.getParameter("table");
					request.db_2.renameColumn(table, request.getParameter("column"), request.getParameter("newname"));
					request.releaseViewDef(table);
				} else if (action.equals("create directory")) {
					// Starts from the base file path, appends the optional "path" and then "dir"
					// through FileManager.appendInside, and lets mkdirs create every missing
					// parent directory.
					FilePathStringBuilder directory = request.getBaseFilePath();
					if ( request.getParameter("path") != null ) FileManager.appendInside(directory, request.getParameter("path"));
					FileManager.appendInside(directory, request.getParameter("dir"));
					new File(directory.toString()).mkdirs();
				} else if (action.equals("create_view")) {
					// Reached from the create_view JavaScript prompt. It stores the site's view
					// def for the entered name into the database.
					request.site.getViewDef(request.getParameter("view"))._store_(request.db_2);
				} else if (action.equals("drop_index")) {
					request.db_2.dropIndex(request.getParameter("index"));
				} else if (action.equals("drop_not_null")) {
					request.db_2.setNotNull(request.getParameter("table"), request.getParameter("column"), false);
				} else if (action.equals("edit file")) {
					FileManager.writeFileEditor(request.getParameter("file"), request);
				} else if (action.equals("edit settings")) {
					request.site.newView("_settings_", request).writeComponent();
				} else if (action.equals("edit_table")) {
					// The "admin__" prefix routes this view name to newViewDef below, which builds
					// an editable view of the raw table.
					request.site.newView(new StringBuilder("admin__").append(request.getParameter("table")).toString(), request).writeComponent();
				} else if (action.equals("exportCSV")) {
					exportCSV(request.getParameter("table"), request.getParameter("filename"), request);
				} else if (action.equals("file manager")) {
					FileManager.handleFile(request);
				} else if (action.equals("generate jdbctable")) {
					request.writer.write("<p><b>JDBCTable</b></p>");
					request.writer.write(request.db_2.getTable(request.getParameter("table")).getCode());
				} else if (action.equals("generate sql")) {
					request.writer.write("<p><b>SQL</b></p>");
					request.writer.write(request.db_2.getTable(request.getParameter("table")).getSQL());
				} else if ( action.equals("get_column_form") ) {
					String table = request.getParameter("table");
					String column = request.getParameter("column");
					// With no column parameter the form opens in add mode. With one it edits that
					// column's type and size.
					writeColumnForm(table, column==null ? null : request.db_2.getTable(table).getColumn(column), request);
				} else if ( action.equals("get default form") ) {
					String table = request.getParameter("table");
					writeDefaultForm(table, request.db_2.getTable(table).getColumn(request.getParameter("column")), request);
				} else if ( action.equals("get file manager") ) {
					FileManager.write(request);
				} else if (action.equals("get log")) {
					request.writer.write("<pre>");
					// The log file is resolved inside the "log path" setting through appendInside.
					// String.valueOf turns a missing setting into the text "null" instead of
					// passing a null into the path builder.
					BufferedReader br = new BufferedReader(new FileReader(FileManager.appendInside(new FilePathStringBuilder(String.valueOf(request.site.getSettings().getString("log path"))), request.getParameter("log")).toString()));
					String l = br.readLine();
					while ( l != null ) {
						request.writer.write(l).write("\n");
						l = br.readLine();
					}
					br.close();
					request.writer.write("</pre>");
				} else if (action.equals("get logs")) {
					request.writer.write("<table border=\"1\"><tr><td valign=\"top\">");
					// File.list returns null when the path is not a readable directory. Both that
					// case and an empty directory print a message and return at once.
					String[] logs = new File(request.site.getSettings().getString("log path")).list();
					if (logs == null || logs.length == 0) {
						request.writer.write(new StringBuilder("no logs found in ").append(request.site.getSettings().getString("log path")).toString());
						return true;
					}
					for (String log : logs) {
						// Each link loads "get log" for that file into the right-hand cell whose
						// id is "log".
						request.writer.aOnClick(log, new StringBuilder("$('log').replace('admin?action=get log&log=").append(log).append("')").toString());
						request.writer.br();
					}
					request.writer.write("</td><td id=\"log\" valign=\"top\"></td></tr></table>");
				} else if ( action.equals("get_many_to_many_link_table_create_form") ) {
					writeManyToManyLinkTableCreateForm(request);
				} else if ( action.equals("get_method_form") ) {
					String class_name = request.getParameter("class");
					String site_class = request.site.getClass().getName();
					// Resolution order: with no class, the named module is used; then "Admin" for
					// this class; then the site's own class; then any of the site's extra classes
					// matched by simple name.
					if ( class_name == null ) {
						new MethodForm(request.site.getModule(request.getParameter("module"))).write(request.getParameter("method"), request);
					} else if ( class_name.equals("Admin") ) {
						new MethodForm(Admin.class).write(request.getParameter("method"), request);
					} else if ( class_name.equals(site_class.substring(site_class.indexOf('.')+1)) ) {
						new MethodForm(request.site.getClass()).write(request.getParameter("method"), request);
					} else {
						Class<?> classes[] = request.site.getClasses();
						// Stops at the first class whose simple name matches. If none matches,
						// nothing is written.
						for (Class<?> c : classes) {
							if (c.getSimpleName().equals(class_name)) {
								new MethodForm(c).write(request.getParameter("method"), request);
								break;
							}
						}
					}
				} else if (action.equals("get_module")) {
					String module_name = request.getParameter("module");
					Module module = request.site.getModule(module_name);
					if (module == null) request.writer.write(new StringBuilder("module ").append(module_name).append(" not found").toString());
					else module.writeAdminPane(request);
				} else if (action.equals("get_object")) {
					request.site.newView(request.getParameter("object"), request).writeComponent();
				} else if ( action.equals("get_nav_list") ) {
					writeAccordion(request);
				} else if (action.equals("get_schema_diff_form")) {
					writeSchemaDiffForm(request);
				} else if (action.equals("get_session_attributes")) {
					writeSessionAttributes(request);
				} else if (action.equals("get sql form")) {
					writeSQLForm(request);
				} else if (action.equals("get state")) {
					// Lays out three top-aligned cells: session attributes, threads and the view
					// def cache. The first and last sections are opened with componentOpen, and
					// their remove links are built with componentReplaceJS.
					Table table = new Table(request.writer); Td td = new Td(request.writer).addStyle("vertical-align", "top"); table.td(td); request.writer.h3("Session Attributes");
					componentOpen(null, request); writeSessionAttributes(request);
					table.td(td); request.writer.h3("Threads"); writeThreads(request);
					table.td(td); request.writer.h3("ViewDef Cache"); componentOpen(null, request); writeViewDefCache(request);
					table.close();
				} else if (action.equals("get_table")) {
					writeTablePane(request.getParameter("table"), request);
				} else if (action.equals("get_table_create_form")) {
					writeTableCreateForm(request);
				} else if ( action.equals("get_view") ) {
					ViewState.setShowReturnLink("_views_", false, request);  // don't return to get_view
					request.site.newView("_views_", request).writeEditForm();
				} else if ( action.equals("get_view_def_cache") ) {
					writeViewDefCache(request);
				} else if (action.equals("import file")) {
					importFile(request);
				} else if (action.equals("many_to_many_link_table_create")) {
					request.db_2.createManyToManyLinkTable(request.getParameter("table1"), request.getParameter("table2"));
				} else if (action.equals("schema_columns_create")) {
					new Schema().addMissingColumns(request.getParameter("table"), request.getParameter("url"), request);
				} else if (action.equals("schema_diff")) {
					new Schema().diff(request.getParameter("url"), request);
				} else if (action.equals("schema_table_create")) {
					new Schema().createTable(request.getParameter("table"), request.getParameter("url"), request);
				} else if (action.equals("search")) {
					writeSearchPanel(request);
				} else if (action.equals("set column default")) {
					request.db_2.setColumnDefault(request.getParameter("table"), request.getParameter("column"), request.getParameter("default"));
				} else if (action.equals("set column type")) {
					request.db_2.alterColumnType(request.getParameter("table"), request.getParameter("column"), request.getParameter("type"), request.getParameter("size"));
				} else if (action.equals("set_not_null")) {
					request.db_2.setNotNull(request.getParameter("table"), request.getParameter("column"), true);
				} else if (action.equals("sitedef_read")) {
					request.site.readSiteDef(request);
				} else if (action.equals("sitedef_write")) {
					request.site.writeSiteDef(request);
				} else if (action.equals("sql")) {
					// Stores the statement in the session so writeSQLForm pre-fills the text area
					// with it the next time the form is opened.
					String sql = request.getParameter("sql");
					request.setSessionAttribute("sql", sql);
					try {
						ResultSet rs = request.db_2.select(sql);
						// A null result set gets the text "empty results". A RuntimeException from
						// the query is printed as text in place of the table.
						if ( rs != null ) {
							request.writer.setAttribute("border", "1");
							Table table = new Table(request.writer).addClass("table table-striped table-condensed table-bordered table-hover");
							ResultSetMetaData metadata = rs.getMetaData();
							int num_columns = metadata.getColumnCount();
							// JDBC column indexes are 1-based, so the loops run from 1 to the
							// column count inclusive.
							for (int i = 1; i <= num_columns; i++) {
								table.th(metadata.getColumnLabel(i));
							}
							while (rs.next()) {
								table.tr();
								for (int i = 1; i <= num_columns; i++) {
									table.td(rs.getString(i));
								}
							}
							table.close();
						} else {
							request.writer.write("empty results");
						}
					} catch (RuntimeException e) {
						request.writer.write(e.toString());
					}
				} else if (action.equals("table_create")) {
					request.db_2.createTable(request.getParameter("table"), request.getParameter("columns"));
				} else if (action.equals("table_delete")) {
					// The where text comes from the table_delete JavaScript prompt and arrives
					// URI-encoded.
					request.db_2.delete(request.getParameter("table"), request.getParameter("where"));
				} else if ( action.equals("table_drop")) {
					tableDrop(request);
				} else if ( action.equals("table_rename") ) {
					request.db_2.renameTable(request.getParameter("table"), request.getParameter("newname"));
					// Echoes the new name back as the response body.
					request.writer.write(request.getParameter("newname"));
				} else if ( action.equals("tables with column") ) {
					// The "where" text is appended directly after the column name. For example,
					// column "status" and where "='open'" give the condition status='open'. The
					// search panel always sends "where", possibly empty.
					String column = request.getParameter("column");
					String where = request.getParameter("where");
					List<String> tables = request.db_2.findColumns(column);
					// An empty "where" only lists the tables that have the column and counts no
					// rows.
					if ( where.length() > 0 ) {
						request.writer.h4(new StringBuilder("Tables with column ").append(column).append(" where ").append(where).toString());
						for ( String table : tables ) {
							int num_rows = request.db_2.countRows(table, new StringBuilder(String.valueOf(column)).append(where).toString());
							// Only tables with at least one matching row are listed, each with its
							// count, for example orders(3).
							if ( num_rows > 0 ) {
								request.writer.write(table).write("(").write(num_rows).write(")").br();
							}
						}
					} else {
						request.writer.h4(new StringBuilder("Tables with column ").append(column).toString());
						for ( String table : tables ) {
							request.writer.write(table).br();
						}
					}
				} else if (action.equals("toggle_remote")) {
					// Flips the flag and then reads it again so the message reports the state now
					// in effect.
					request.site.setAllowRemote(!request.site.allowRemote());
					request.writer.write(new StringBuilder("remote access to this site is now ").append(request.site.allowRemote() ? "allowed" : "not allowed").toString());
				} else if (action.equals("truncate table")) {
					request.db_2.truncateTable(request.getParameter("table"));
				} else if (action.equals("write file")) {
					FileManager.writeFile(request.getParameter("file"), request.getParameter("data"), request);
				} else {
					// An unrecognised action writes a message and returns false, unlike the known
					// actions, which return true.
					request.writer.write(new StringBuilder("unknown action: ").append(action).toString());
					return false;
				}
				return true;
			} catch ( SQLException e ) {
				request.abort(e);
			}
		}
		writeAdminPage(request);
		return true;
	}

	@AdminTask
	public static void importCSV(Request request) throws IOException {
		FileReader fr = new FileReader(request.getBaseFilePath().append(request.getParameter("filename")).toString());
		CSVReader r = new CSVReader(request.getParameter("table"), fr, request.db_2);
		if ( request.getParameter("first_line") != null ) {
			r.setColumns(r.readLine());  // read column names
		}
		r.readRows();
		fr.close();
		request.writer.write("import done");
	}
	
	/**
	 * Counterpart form for importCSV, found by the "Form" suffix. It has a filename field and the
	 * first_line checkbox that importCSV tests for presence.
	 */
	public static void importCSVForm(Request request) throws IOException {
		HTMLWriter writer = request.writer;
		MethodForm method_form = new MethodForm(Admin.class);
		method_form.open("importCSV", request);
		Table table = new Table(writer);
		table.tr().td(); writer.write("filename");
		table.td(); writer.textInput("filename", null, null);
		table.tr().td().td(); writer.checkbox("first_line","first line is column names",false,false);		
		table.close();
		method_form.close(writer);
	}

	/**
	 * A three-step wizard for tab-separated files, driven by the "step" parameter. With no step it
	 * writes a filename form. Step 2 reads the header line and offers a checkbox and a type for
	 * each column. Step 3 creates the table from the checked columns and inserts every later line.
	 */
	private void importFile( Request request ) throws IOException {
		String step = request.getParameter("step");
		HTMLWriter writer = request.writer;
		if ( step == null ) {
			String id = writer.componentOpen(null, null);
			web.Form form = componentFormOpen(id, request).setSubmitText("Start");
			writer.hiddenInput("action", "import file");
			writer.hiddenInput("step", "2");
			form.rowOpen("filename");
			writer.textInput("filename", null, null);
			form.close();
			writer.tagClose();
		} else if ( "2".equals(step) ) {
			String filename = request.getParameter("filename");
			BufferedReader br = new BufferedReader(new FileReader(request.getBaseFilePath().append(filename).toString()));
			String l = br.readLine(); // get 1st line, ignore rest
			br.close();
			// Step 2 answers with JavaScript that sets the component's innerHTML. The form HTML
			// sits inside a single-quoted string that the quote written at the end of the step
			// closes.
			writer.write("$('").write(request.getParameter("id")).write("').innerHTML='");
			web.Form form = componentFormOpen(null, request).setSubmitText("Import");
			writer.hiddenInput("action", "import file");
			writer.hiddenInput("filename",filename);
			writer.hiddenInput("step", "3");
			form.rowOpen("table");
			writer.textInput("table", null, null);
			form.rowOpen("columns");
			Table table = new Table(writer);
			String types[] = {"INT", "VARCHAR"};
			// Header names are split on tabs. Each column gets a checkbox named "col" + name and
			// INT/VARCHAR radio buttons named after the column itself.
			for (String column : l.split("\t")) {
				table.tr().td();
				writer.checkbox("col"+column, column, true, false);
				table.td();
				writer.radioButtons(column, types, null, null, null);
			}
			table.close();
			form.close();
			writer.write('\'');
		} else if ( "3".equals(step) ) {
			// create table
			StringBuilder sb = new StringBuilder();
			// Builds the column list from checked boxes, which arrive with the value "on".
			// substring(3) strips "col", and the radio value under that name gives the type. For
			// example, colname=on, name=VARCHAR, colage=on, age=INT give "name VARCHAR,age INT".
			for (Enumeration<String> e = request.getParameterNames(); e.hasMoreElements(); ) {
				String parameter = e.nextElement();
				if ( parameter.startsWith("col") && "on".equals(request.getParameter(parameter)) ) {
					if ( sb.length() > 0 ) sb.append(',');
					String column = parameter.substring(3);
					sb.append(column).append(' ').append(request.getParameter(column));
				}
			}
			String table = request.getParameter("table");
			request.db_2.createTable(table, sb.toString());
			
			// read data
			String filename = request.getParameter("filename");
			BufferedReader br = new BufferedReader(new FileReader(request.getBaseFilePath().append(filename).toString()));
			String l = br.readLine(); // 1st line has the column names
			String[] columns = l.split("\t");
			l = br.readLine();
			// One NameValuePairs is reused for every line. Each row sets the same checked columns,
			// so each insert carries the current line's values.
			NameValuePairs name_value_pairs = new NameValuePairs();
			while ( l != null ) {
				// The limit -1 keeps trailing empty fields. For example, "a\t\t" yields three
				// values, so indexes found in the header always stay within range.
				String values[] = l.split("\t", -1);
				for ( String column : columns ) {
					// Unchecked columns send no parameter and are left out of the insert, matching
					// the table created above.
					if ( request.getParameter("col" + column) != null ) {
						name_value_pairs.set(column, values[Util.indexOf(columns, column)]);
					}
				}
				request.db_2.insert(table, name_value_pairs);
				l = br.readLine();
			}
			br.close();			
		}
	}

	@AdminTask({"site url", "from table", "to table", "columns", "map ids", "truncate table"})
	public static void importTable(String site_url, String from_table, String to_table, String columns, boolean map_ids, boolean truncate_table, Request request) {
		if (truncate_table) request.db_2.truncateTable(to_table);
		new TableImporter(request.db_2).setMapIds(map_ids).setToTable(to_table).importTable(site_url, from_table, columns, request);
	}

	@AdminTask("site url")
	public static void importViews(String site_url, Request request) {
		request.db_2.delete("_views_", null);
		new TableImporter(request.db_2).setMapIds(true).importTable(site_url, "_views_", "*", request);
		new TableImporter(request.db_2).importTable(site_url, "_columns_", "*", request);
		new TableImporter(request.db_2).importTable(site_url, "_relationship_defs_", "*", request);
		TableImporter.dropAllIdMapTables(request.db_2);
		try {
			// Reloads the "remote" group of the nav list so the result shows without a full page
			// reload.
			request.writer.javascript("get_nav_list('remote')");
		} catch (IOException e) {
			throw new RuntimeException(e);
		}
	}

	@Override
	public ViewDef newViewDef(String name, Site site) {
		if ( name.startsWith("admin__") ) {
			String table = name.substring(7);
			ViewDef view_def = new ViewDef(name, table, null);
			view_def.setAllowQuickEdit(true);
			view_def.setRecordName(table);
			view_def.setShowTableColumnPicker(true, null);
			
			// Opens its own DBConnection for the schema lookups and closes it before returning.
			DBConnection db = new DBConnection(site);
			JDBCTable jdbc_table = db.getTable(table);
			// The same "_order_" column that columnAdd numbers makes the view reorderable.
			if (jdbc_table.getColumn("_order_") != null) view_def.setReorderable(new Reorderable());
			for (String column_name : jdbc_table.getColumnNamesAll()) {
				if (column_name.equals("_owner_")) {
					view_def.setColumn(new LookupColumn(column_name, "people", "first,last").setAllowNoSelection(true).setShowFormLink(true));					
				} else if ( column_name.endsWith("_id") && jdbc_table.getColumn(column_name).getType() == Types.INTEGER ) {
					String one_table = column_name.substring(0, column_name.length()-3);
					// "people" shows first and last names, like _owner_ above. Any other existing
					// table shows its first column, and a table without columns gets no lookup.
					if ( one_table.equals("people") ) {
						view_def.setColumn(new LookupColumn(column_name, one_table, "first,last").setAllowNoSelection(true).setShowFormLink(true));
					} else if ( db.getTable(one_table) != null ) {
						String[] column_names = db.getTable(one_table).getColumnNames();
						if ( column_names.length > 0 ) view_def.setColumn(new LookupColumn(column_name, one_table, column_names[0]).setAllowNoSelection(true).setShowFormLink(true));
					}
				}
			}
			// get relationships
			for ( String[] foreign_key : db.getForeignKeys(table) ) {
				if (foreign_key[1].equals(new StringBuilder(table).append("_id").toString())) view_def.addRelationshipDef(new OneToMany(foreign_key[0]));
			}
			db.close();
			return view_def;
		}
		return null;
	}

	/**
	 * Drops the table and releases its view def, as the column actions do, so a cached definition
	 * of the dropped table is not reused.
	 */
	static void tableDrop(Request request) {
		String table = request.getParameter("table");
		request.db_2.dropTable(table);
		request.releaseViewDef(table);  // release view def from cache so it will be re-read next time
	}

	private void writeAccordion(Request request) throws IOException {
		Accordion accordion = new Accordion(request.writer);
		
		accordion.open();
		
		Collection<Module> modules_list = request.site.getModules();
		accordion.heading("modules");
		for (Module module : modules_list) {
			if (module.showOnAdminPage()) {
				// Module names are escaped for JavaScript strings both as the tab label and inside
				// the action text.
				accordion.aOnClick(module.getName(), new StringBuilder("new_tab('").append(HTMLWriter.escapeJavascriptString(module.getName())).append("','get_module&module=").append(HTMLWriter.escapeJavascriptString(module.getName())).append("')").toString());
			}
		}

		Collection<db.DBObjects<?>> objects_list = request.site.getAllObjects();
		if (objects_list.size() > 0) {
			accordion.heading("objects");
			for (DBObjects<?> objects : objects_list) {
				accordion.aOnClick(objects.getName(), new StringBuilder("new_tab('").append(HTMLWriter.escapeJavascriptString(objects.getName())).append("','get_object&object=").append(HTMLWriter.escapeJavascriptString(objects.getName())).append("')").toString());
			}
		}

		accordion.heading("tables");
		accordion.aOnClick("- create table -", "new_tab('Create Table','get_table_create_form')");
		accordion.aOnClick("- create many to many link table -", "new_tab('Create Many To Many Link Table','get_many_to_many_link_table_create_form')");
		String[] tables = request.db_2.getTableNames(false);
		if ( tables != null ) {
			for (String table : tables) {
				accordion.aOnClick(table, new StringBuilder("new_tab('").append(table).append("','get_table&table=").append(table).append("')").toString());
			}
		}

		accordion.heading("views");
		accordion.aOnClick("- create view -", "create_view()");
		View views = request.site.newView("_views_", request);
		views.select();
		// isBeforeFirst is true only when the query returned rows, so with no stored views the
		// heading appears without any items.
		if ( views.data().isBeforeFirst() ) {
			// Each view name is rendered as a link whose click opens a tab labelled with the name
			// and passes the row id as db_key_value to get_view.
			views.setColumn(new Column("name").setValueRenderer(new LinkValueRenderer().setHrefColumn("id").setTextColumn("name").setOnClick("new_tab('<%name%>','get_view&db_key_value=","')"), false));			
			writeRows(accordion, views, new String[] {"name"}, request.writer);
		}
		writeAccordionItems(accordion, request.site.getDisplayName(), request.site.getClass());						
		Class<?> classes[] = request.site.getClasses();
		if ( classes != null ) {
			for ( Class<?> c : classes ) {
				writeAccordionItems(accordion, new StringBuilder(c.getSimpleName()).append(" tasks").toString(), c);
			}
		}
		// The display parameter chooses the open group: a leading digit selects by position, and
		// anything else selects by heading. For example, get_nav_list('tables') opens the tables
		// group.
		String display = request.getParameter("display");
		if ( display != null ) {
			if ( Character.isDigit(display.charAt(0)) ) {
				accordion.setActiveGroup(Integer.parseInt(display));
			} else {
				accordion.setActiveGroup(display);
			}
		}
		accordion.close();
	}

	private void writeAccordionItems(Accordion accordion, String heading, Class<?> c) {
		try {
			Map<String,Method> methods = new TreeMap<String,Method>();
			for ( Method method : c.getMethods() ) {
				// The TreeMap sorts links by method name and keeps one entry per name, so of two
				// annotated overloads only the later one is kept.
				if ( method.isAnnotationPresent(AdminTask.class) ) methods.put(method.getName(), method);
			}
			if ( methods.size() > 0 ) {
				accordion.heading(heading);
				for ( Method method : methods.values() ) {
					boolean has_form;
					try {
						// A public static-or-instance method named method + "Form" taking one
						// Request means the task has a custom form. For example, exportCSV finds
						// exportCSVForm.
						c.getMethod(new StringBuilder(method.getName()).append("Form").toString(), new Class<?>[] {Request.class});
						has_form = true;
					} catch (NoSuchMethodException e) {
						has_form = false;
					}
					if ( !has_form ) {
						// Without a custom form, any boolean, int or String parameter still needs
						// user input. For example, importTable gets a form, while
						// dropAllIdMapTables does not.
						for ( Class<?> type : method.getParameterTypes() ) {
							if ( type == boolean.class || type == int.class || type == String.class ) {
								has_form = true;
								break;
							}
						}
					}
					if ( has_form ) {
						// Tasks with a form open a tab through get_method_form. The others are
						// posted at once and their response is shown in an alert dialog.
						accordion.aOnClick(new StringBuilder(method.getName()).append("...").toString(), new StringBuilder("new_tab('").append(method.getName()).append("','get_method_form&class=").append(c.getSimpleName()).append("&method=").append(method.getName()).append("')").toString());
					} else {
						accordion.aOnClick(method.getName(), new StringBuilder("XHR_post('admin','method=").append(method.getName()).append("&class=").append(c.getSimpleName()).append("',function(t){dialog_alert('',t)})").toString());
					}
				}
			}
		} catch (IllegalArgumentException e) {
			throw new RuntimeException(e);
		} catch (SecurityException e) {
			throw new RuntimeException(e);
		} catch (IOException e) {
			throw new RuntimeException(e);
		}
	}
	
	/**
	 * Writes the complete console page and then closes the request. The head includes the
	 * quick_edit script, and the table layout places the nav list cell, with id "navlist" so
	 * get_nav_list can replace it, beside the tab strip.
	 */
	private void writeAdminPage(Request request) throws IOException {
		HTMLWriter writer = request.writer;
		
		request.site.newHead(request).javascriptInclude("quick_edit").close();
		NavBar nav_bar = new NavBar(request.writer).setStaticTop(true).open();
		nav_bar.aOnClick("Home", new StringBuilder("document.location='").append(request.getContext()).append("/").append(request.site.getDefaultPage()).append("'").toString());
		nav_bar.aOnClick("Backup", "XHR_post('admin','action=backup',function(t){dialog_alert('','done')})");
		nav_bar.aOnClick("File Manager", "new_tab('File Manager','get file manager')");
		nav_bar.aOnClick("Import", "new_tab('Import','import file')");
		// The Logs entry appears only when a "log path" setting exists, matching what "get logs"
		// needs.
		if ( request.site.getSettings().getString("log path") != null ) nav_bar.aOnClick("Logs", "new_tab('Logs','get logs')");
		nav_bar.dropdownOpen("Remote");
		// The label shows the opposite of the current remote setting, because clicking it posts
		// toggle_remote.
		nav_bar.aOnClick(new StringBuilder(request.site.allowRemote() ? "don't allow" : "allow").append(" remote access to this site").toString(), "XHR_post('admin','action=toggle_remote',function(t){dialog_alert('',t)})");
		nav_bar.aOnClick("drop all Id map tables", "XHR_post('admin','method=dropAllIdMapTables&class=Admin',function(t){dialog_alert('',t)})");
		nav_bar.aOnClick("import table", "new_tab('Import Table','get_method_form&class=Admin&method=importTable')");
		nav_bar.aOnClick("import views", "new_tab('Import Views','get_method_form&class=Admin&method=importViews')");
		nav_bar.aOnClick("export views", "new_tab('Export Views','get_method_form&class=Admin&method=exportViews')");
		nav_bar.aOnClick("schema diff", "new_tab('Schema Diff','get_schema_diff_form')");
		nav_bar.dropdownClose();
		nav_bar.aOnClick("Search", "new_tab('Search','search')");
		nav_bar.aOnClick("Settings", "new_tab('Settings','edit settings')");
		nav_bar.aOnClick("SQL", "new_tab('SQL','get sql form')");
		nav_bar.aOnClick("State", "new_tab('State','get state')");
		nav_bar.ulOpen(true);
		request.site.writeUserDropdown(nav_bar, request);
		nav_bar.close();
		
		writer.write("<table style=\"width:100%\"><tr><td id=\"navlist\" valign=\"top\" style=\"width:10%\">");
		writeAccordion(request);
		writer.write("</td><td valign=\"top\">");

		Tabs tabs = new Tabs("admin", writer).setShowClose(true);
		tabs.open();
		tabs.close();
								
		writer.write("</td></tr></table>");
		
		writer.scriptOpen();
		writer.javascriptFunction("column_drop", "table,column,f", "dialog_confirm('Drop column '+column+'?',function(){XHR_post('admin','action=column_drop&table='+table+'&column='+column,f)})");
		writer.javascriptFunction("column_rename", "table,column,f", "var new_name=prompt('enter new name', column);if(new_name)XHR_post('admin','action=column_rename&table='+table+'&column='+column+'&newname='+new_name,f)");
		writer.javascriptFunction("create_view", null, "var view=prompt('enter view name');if(view)XHR_post('admin','action=create_view&view='+view,function(){get_nav_list('views')})");
		writer.javascriptFunction("get_nav_list", "section", "$('navlist').replace('admin?action=get_nav_list&display='+section);");
		// num_tabs numbers each new tab label, so successive tabs read "1:SQL", "2:orders" and so
		// on.
		writer.write("var num_tabs=1;");
		// new_tab adds a tab and loads admin?action=<action> into its panel, showing it once
		// loaded. The action text may carry extra parameters, such as "get_table&table=orders".
		writer.javascriptFunction("new_tab", "label,action",
			new StringBuilder("var tabs=$('").append(tabs.getID()).append("').tabs;")
					.append("var tab=tabs.addTab((num_tabs++)+':'+label);")
					.append("tab.panel.replace('admin?action='+action,{on_complete:function(){tabs.show(tab);}})").toString());
		writer.javascriptFunction("table_delete", "table", "var where=prompt('delete where');if(where)XHR_post('admin','action=table_delete&table='+table+'&where='+encodeURIComponent(where),function(t){dialog_alert('','done')})");
		// After a drop, the current tab is closed and the tables group of the nav list is
		// refreshed, since the dropped table's pane is no longer valid.
		writer.javascriptFunction("table_drop", "table", "dialog_confirm('Drop table '+table+'?',function(){XHR_post('admin','action=table_drop&table='+table,function(){$('admin tabs').tabs.closeTab();get_nav_list('tables');})})");
		writer.javascriptFunction("truncate_table","table","dialog_confirm('Delete all rows from table '+table+'?',function(){XHR_post('admin','action=truncate table&table='+table,function(t){dialog_alert('','done')})})"); 
		writer.javascriptFunction("table_rename", "table", "var new_name=prompt('enter new name', table);if(new_name)XHR_post('admin','action=table_rename&table='+table+'&newname='+new_name,function(){dialog_alert('','table renamed');get_nav_list('tables')})");
		writer.scriptClose();

		request.close();
	}

	/**
	 * One form serves two modes. With a null column it adds a column (name, type, size,
	 * references). With a column it changes the type and size of that column.
	 */
	private void writeColumnForm(String table, JDBCColumn jdbc_column, Request request) throws IOException {
		HTMLWriter writer = request.writer;
		
		// The form has no buttons of its own. writeColumns and writeTablePane open it inside a
		// Dialog that has ok and cancel buttons.
		web.Form form = new web.Form(null, null, writer).setButtonsLocation(FormBase.Location.NONE).open();
		writer.hiddenInput("table", table);
		if (jdbc_column == null) {
			writer.hiddenInput("action", "column_add");
			form.rowOpen("name");
			writer.write("<input type=\"text\" name=\"column\" />");
		} else {
			writer.hiddenInput("action", "set column type");
			writer.hiddenInput("column", jdbc_column.name);
		}
		form.rowOpen("type");
		Select types = new Select("type", JDBCColumn.types);
		if (jdbc_column != null) types.setSelectedOption(jdbc_column.type_name, null);
		types.write(request);
		form.rowOpen("size");
		// Size is pre-filled only for char types with a size from 1 to 999. For example,
		// VARCHAR(50) shows 50, while an INTEGER column or a size of 1000 or more leaves the field
		// empty.
		if (jdbc_column == null || !jdbc_column.type_name.toLowerCase().endsWith("char") || jdbc_column.size <= 0 || jdbc_column.size >= 1000) {
			writer.textInput("size", "3", null);
		} else {
			writer.textInput("size", "3", Integer.toString(jdbc_column.size));
		}
		if (jdbc_column == null) {
			form.rowOpen("references");
			// Allowing no selection lets the add form leave reftable empty, which columnAdd turns
			// into null.
			new Select("reftable", request.db_2.getTableNames(false)).setAllowNoSelection(true).write(request);
		}
		form.close();
	}

	/**
	 * Lists every column of the table with click actions. The name renames, the type edits the
	 * column, the default sets the default (except for "id"), the checkbox toggles nullability,
	 * and links drop the column or index it. Each callback replaces the enclosing tab pane to show
	 * the new state.
	 */
	private void writeColumns(String table, Request request) throws IOException {
		JDBCTable jdbc_table = request.db_2.getTable(table);
		String[] column_names = jdbc_table.getColumnNamesAll();
		HTMLWriter writer = request.writer;
		writer.write("<table class=\"table table-condensed table-bordered\" style=\"width:auto;\"><tr><th>name</th><th>type</th><th>default</th><th>nullable</th><th>references</th><th>actions</th></tr>");
		for ( String column : column_names ) {
			writer.write("<tr><td onclick=\"column_rename('").write(table).write("','").write(column).write("',function(){this.ancestorWithClass('tab-pane').replace()}.bind(this))\" style=\"cursor:pointer;\">");
			writer.write(column);
			writer.write("</td><td onclick=\"new Dialog({url:'admin?action=get_column_form&table=").write(table).write("&column=").write(column).write("',title:'Edit Column',owner:this.ancestorWithClass('tab-pane'),ok:true,cancel:true})\" style=\"cursor:pointer;\">");
			JDBCColumn jdbc_column = jdbc_table.getColumn(column);
			int size = jdbc_column.size;
			String type_name = jdbc_column.type_name;
			writer.write(type_name);
			// The size is shown only for type names ending in upper-case "CHAR" with a positive
			// size, for example VARCHAR(50).
			if ( type_name.endsWith("CHAR") && size > 0 ) {
				writer.write('(').write(Integer.toString(size)).write(')');
			}
			if ( column.equals("id") ) {
				writer.write("</td><td>");
			} else {
				writer.write("</td><td onclick=\"new Dialog({url:'admin?action=get default form&table=").write(table).write("&column=").write(column).write("',title:'Set Default',owner:this.ancestorWithClass('tab-pane'),ok:true,cancel:true})\" style=\"cursor:pointer;\">");
				writer.write(jdbc_column.getDefaultValue());
			}
			writer.write("</td><td>");
			// The handler reads the box after it changes. Ticking it (now nullable) posts
			// drop_not_null, and unticking it posts set_not_null.
			writer.setAttribute("onchange", new StringBuilder("XHR_post('admin','action='+(this.checked?'drop':'set')+'_not_null&table=").append(table).append("&column=").append(column).append("',function(t){this.ancestorWithClass('tab-pane').replace()}.bind(this))").toString());
			writer.checkbox(null, null, jdbc_column.isNullable(), true);
			writer.write("</td><td>");
			String primary_table = jdbc_column.getPrimaryTable();
			if ( primary_table != null ) {
				writer.write(primary_table);
			} else {
				writer.nbsp();
			}
			writer.write("</td><td>");
			writer.aOnClick("drop", new StringBuilder("column_drop('").append(table).append("','").append(column).append("',function(){this.ancestorWithClass('tab-pane').replace()}.bind(this))").toString());
			writer.write(",&nbsp;");
			writer.aOnClick("index", new StringBuilder("XHR_post('admin','action=column_index&table=").append(table).append("&column=").append(column).append("',function(t){this.ancestorWithClass('tab-pane').replace()}.bind(this))").toString());
			writer.write("</td></tr>");
		}
		writer.write("</table>");
	}

	/**
	 * A plain POST form pre-filled with the current default, sent with action "set column
	 * default". It is loaded into the Set Default dialog from writeColumns.
	 */
	private void writeDefaultForm(String table, JDBCColumn jdbc_column, Request request) throws IOException {
		HTMLWriter writer = request.writer;
		writer.write("<form method=\"POST\">");
		writer.hiddenInput("table", table);
		writer.write("<table style=\"width:100%\">");
		writer.hiddenInput("action", "set column default");
		writer.hiddenInput("column", jdbc_column.name);
		writer.write("<tr><td class=\"form_label\">default</td><td>");
		writer.textInput("default", null, jdbc_column.getDefaultValue());
		writer.write("</td></tr>");
		writer.write("<tr><td>&nbsp;</td></tr>");
		writer.write("</table></form>");
	}

	/**
	 * Lists the table's indexes from the standard index-info columns. An index over several
	 * columns yields one row per column, each with its own drop link.
	 */
	private void writeIndexes(DBConnection db, String table, HTMLWriter writer) throws IOException, SQLException {
		ResultSet indexes = db.getIndexes(table);
		writer.write("<table class=\"table table-condensed table-bordered\" style=\"width:auto;\"><tr><th>name</th><th>column</th><th>unique</th><th>clustered</th><th>actions</th></tr>");
		while ( indexes.next() ) {
			String index = indexes.getString("INDEX_NAME");
			writer.write("<tr><td>");
			writer.write(index);
			writer.write("</td><td>");
			writer.write(indexes.getString("COLUMN_NAME"));
			String asc_or_desc = indexes.getString("ASC_OR_DESC");
			// ASC_OR_DESC can be null when no sort order applies, in which case no suffix is
			// shown.
			if ( asc_or_desc != null ) {
				writer.write(" (");
				writer.write(asc_or_desc);
				writer.write(")");
			}
			writer.write("</td><td style=\"text-align:center\">");
			// X marks a unique index (NON_UNIQUE false) and, in the next cell, a clustered one.
			if ( !indexes.getBoolean("NON_UNIQUE") ) writer.write("X");
			writer.write("</td><td style=\"text-align:center\">");
			if ( indexes.getShort("TYPE") == DatabaseMetaData.tableIndexClustered ) writer.write("X");
			writer.write("</td><td>");
			// After dropping, the last element of the tab pane is reloaded with the table pane so
			// the index list is current.
			writer.aOnClick("drop", new StringBuilder("XHR_post('admin','action=drop_index&index=").append(index).append("',function(t){$(this).ancestorWithClass('tab-pane').getLast().replace('admin?action=get_table&table=").append(table).append("')}.bind(this))").toString());
			writer.write("</td></tr>");
		}
		writer.write("</table>");
		indexes.close();
	}
	
	/**
	 * Two table-name fields posted as many_to_many_link_table_create. On success the tables group
	 * is refreshed and a confirmation is shown.
	 */
	private void writeManyToManyLinkTableCreateForm(Request request) throws IOException {
		HTMLWriter writer = request.writer;
		writer.formOpen("POST", "admin");
		writer.hiddenInput("action", "many_to_many_link_table_create");
		writer.write("<table style=\"border-collapse:separate;border-spacing:2px;\"><tr><td>");
		writer.write("table 1");
		writer.write("</td><td style=\"padding:2px;\">");
		writer.textInput("table1", null, null);
		writer.write("</td></tr><tr><td style=\"padding:2px;\">");
		writer.write("table 2");
		writer.write("</td><td style=\"padding:2px;\">");
		writer.textInput("table2", null, null);
		writer.write("</td></tr></table>");
		writer.aButtonOnClick("create", "send_form(this,function(t){get_nav_list('tables');dialog_alert('','table created')});");
		writer.tagClose();
	}

	/**
	 * Writes one table row per record of the view inside an accordion item. It selects first if
	 * the view has no data yet, and falls back to the view's table columns when columns is null.
	 */
	private void writeRows(Accordion accordion, View view, String[] columns, HTMLWriter writer) throws IOException {
		if ( view.data() == null ) view.select();
		if ( columns == null ) columns = view.getColumnNamesTable();
		accordion.itemOpen();
		writer.tagOpen("table");
		while ( view.next() ) {
			writer.write("<tr>");
			for ( String column : columns ) {
				writer.write("<td>");
				view.writeColumnHTML(column);
				writer.write("</td>");
			}	
			writer.write("</tr>");
		}
		writer.tagClose(); // table
		accordion.itemClose();
	}

	/**
	 * The url field gets the id "url" so the diff button can read it and load the schema_diff
	 * result into the "results" div.
	 */
	private void writeSchemaDiffForm(Request request) throws IOException {
		HTMLWriter writer = request.writer;
		Table table = new Table(request.writer);
		table.tr().td("url").td(); writer.setAttribute("id", "url"); writer.textInput("url", "60", null);
		table.close();
		writer.aButtonOnClick("diff", "$('results').replace('admin?action=schema_diff&url='+$('url').value)");
		writer.write("<div id=\"results\"></div>");
	}
	
	private void writeSearchPanel(Request request) throws IOException {
		HTMLWriter writer = request.writer;
		writer.write("Column: <input /><br />");
		writer.write("Where: <input /><br />");
		// The inputs have no names, so the button finds them by walking back over siblings: two
		// steps back is the Where input (past its br), and two more is the Column input. The
		// result replaces the div with id "tables with column".
		writer.aButtonOnClick("search", "var w=this.getPrevious().getPrevious();var c=w.getPrevious().getPrevious();$('tables with column').replace('?action=tables with column&column='+c.value+'&where='+w.value)");
		writer.write("<div id=\"tables with column\"></div>");
	}

	@SuppressWarnings("unchecked")
	private void writeSessionAttributes(Request request) throws IOException {
		String remove = request.getParameter("remove");
		if ( remove != null ) request.removeSessionAttribute(remove);
		Table table = new Table(request.writer).addStyle("border", "solid black 1px");
		table.th("name").th("value").th("action");
		ArrayList<String> l = Collections.list(request.request.getSession().getAttributeNames());
		Collections.sort(l);
		for ( String name : l ) {
			table.tr().td(name).td(request.getSessionAttribute(name).toString()).td();
			request.writer.aOnClick("remove", componentReplaceJS(new StringBuilder("action=get_session_attributes&remove=").append(name).toString(), request));
		}
		table.close();
	}
	
	/**
	 * One row per thread from the site: name, state, and its stack trace with one frame per line.
	 */
	private void writeThreads(Request request) throws IOException {
		List<Thread> threads = request.site.getThreads();
		Table table = new Table(request.writer).border(1);
		for ( Thread thread : threads ) {
			table.tr().td(thread.getName()).td(thread.getState().toString());
			table.td();
			for ( StackTraceElement ste : thread.getStackTrace() ) {
				request.writer.write(ste.toString()); request.writer.br();
			}
		}
		table.close();
	}
	
	/**
	 * Pre-fills the text area with the last statement stored by the sql action. Execute posts the
	 * URI-encoded text as action=sql and writes the response into the following empty div.
	 */
	private void writeSQLForm(Request request) throws IOException {
		HTMLWriter writer = request.writer;
		writer.textAreaOpen(null, "5", "80");
		String sql = (String)request.getSessionAttribute("sql");
		if ( sql != null ) writer.write(sql);
		writer.tagClose();
		writer.nbsp();
		writer.aButtonOnClick("execute", "new Request({url:context+'/admin',method:'post',data:'action=sql&sql='+encodeURIComponent(this.getParent().getElement('textarea').get('value')),onComplete:function(t){this.getNext().set('html',t)}.bind(this)}).send()");
		writer.write("<div></div>");
	}

	/**
	 * The columns text goes unchanged to createTable, the same call that importFile step 3 gives
	 * comma-separated "name TYPE" pairs. On success the tables group of the nav list is refreshed.
	 */
	private void writeTableCreateForm(Request request) throws IOException {
		HTMLWriter writer = request.writer;
		
		web.Form form = new web.Form(null, "admin", writer).setOnClick("send_form(this,function(t){dialog_alert('','table created');get_nav_list('tables');})").setSubmitText("create").setButtonsLocation(FormBase.Location.BOTTOM).open();
		writer.hiddenInput("action", "table_create");
		form.rowOpen("table");
		writer.textInput("table", null, null);
		form.rowOpen("columns");
		writer.textAreaOpen("columns", "2", "80");
		writer.tagClose();
		form.close();
	}
	
	/**
	 * Writes a table's pane: a bar of table actions, then the columns, the indexes and the
	 * referencing tables. The trailing empty div is the pane's last element, which the bar's
	 * getLast() links replace with their output.
	 */
	private void writeTablePane(String table, Request request) throws IOException, SQLException {
		HTMLWriter writer = request.writer;
		
		writer.h3(table);
		
		// write buttons
		NavBar nav_bar = new NavBar(writer).setInverse(true).open();
		nav_bar.aOnClick("add column", new StringBuilder("new Dialog({url:context+'/admin?action=get_column_form&table=").append(table).append("',title:'Add Column',owner:this.ancestorWithClass('tab-pane'),ok:true,cancel:true})").toString());
		nav_bar.aOnClick("delete where...", new StringBuilder("table_delete('").append(table).append("')").toString());
		nav_bar.aOnClick("delete all rows", new StringBuilder("truncate_table('").append(table).append("')").toString());
		nav_bar.aOnClick("drop", new StringBuilder("table_drop('").append(table).append("')").toString());
		int num_rows = request.db_2.countRows(table, null);
		// The label carries the row count with singular or plural, for example "edit 1 row" or
		// "edit 12 rows".
		nav_bar.aOnClick(new StringBuilder("edit ").append(num_rows).append(num_rows==1 ? " row" : " rows").toString(), new StringBuilder("$(this).ancestorWithClass('tab-pane').getLast().replace('admin?action=edit_table&table=").append(table).append("')").toString());
		nav_bar.aOnClick("export", new StringBuilder("$(this).ancestorWithClass('tab-pane').getLast().replace('admin?action=get_method_form&class=Admin&method=exportCSV&table=").append(table).append("')").toString());
		nav_bar.aOnClick("import", new StringBuilder("$(this).ancestorWithClass('tab-pane').getLast().replace('admin?action=get_method_form&class=Admin&method=importCSV&table=").append(table).append("')").toString());
		nav_bar.aOnClick("rename", new StringBuilder("table_rename('").append(table).append("')").toString());
		nav_bar.dropdownOpen("generate");
		nav_bar.aOnClick("JDBCTable", new StringBuilder("$(this).ancestorWithClass('tab-pane').getLast().replace('admin?action=generate jdbctable&table=").append(table).append("')").toString());
		nav_bar.aOnClick("SQL", new StringBuilder("$(this).ancestorWithClass('tab-pane').getLast().replace('admin?action=generate sql&table=").append(table).append("')").toString());
		nav_bar.dropdownClose();
		nav_bar.close();
		
		// write columns
		writer.h4("columns");
		writeColumns(table, request);
		
		// write indexes
		writer.h4("indexes");
		writeIndexes(request.db_2, table, writer);

		// write referenced by
		List<String[]> referencing_tables = request.db_2.getForeignKeys(table);
		if ( referencing_tables.size() > 0 ) {
			writer.write("<p><b>referenced by: </b>");
			for ( int i = 0; i < referencing_tables.size(); i++ ) {
				if ( i > 0 ) writer.write(", ");
				writer.write(new StringBuilder(String.valueOf(referencing_tables.get(i)[0])).append('(').append(referencing_tables.get(i)[1]).append(')').toString());
			}
			writer.write("</p>");
		}
		
		// empty div for results
		request.writer.write("<div></div>");
	}
	
	/**
	 * Releases the named view def first, then lists the cached names. The loop runs over an array
	 * copy of the key set, each with a remove link that re-requests this listing.
	 */
	private void writeViewDefCache(Request request) throws IOException {
		String remove = request.getParameter("remove");
		if ( remove != null ) request.releaseViewDef(remove);
		Table table = new Table(request.writer).border(1);
		for ( String name : request.site.m_view_defs.keySet().toArray(new String[0]) ) {
			table.tr().td(name).td();
			request.writer.aOnClick("remove", componentReplaceJS(new StringBuilder("action=get_view_def_cache&remove=").append(name).toString(), request));
		}
		table.close();
	}
}

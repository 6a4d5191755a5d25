/*
 * Links a database column holding a file name to a file on disk, under a base path, an optional
 * fixed subdirectory and an optional per-row subdirectory taken from another column. The
 * constructor registers the column as a delete, insert and update hook on its view definition, so
 * row changes drive file work: text from the inline editor is written before insert or update,
 * generated upload names are renamed to the row id after insert, and a file is removed before
 * delete unless another row still names it. The fluent setters configure the fields, which every
 * path builder reads. Form rendering, upload handling and the hooks share the request parameters
 * "db_key_value" and "db_<name>_text". Two static admin tasks compare the table against the
 * directory.
 */
package db.column;

import db.DBConnection;
import db.DeleteHook;
import db.FileManager;
import db.Form;
import db.InsertHook;
import db.NameValuePairs;
import db.Relationship;
import db.Request;
import db.Rows;
import db.Site;
import db.UpdateHook;
import db.View;
import db.ViewDef;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.FilenameFilter;
import java.io.IOException;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.apache.commons.fileupload.FileItem;

import web.AdminTask;
import web.FilePathStringBuilder;
import web.HTMLWriter;
import web.Select;
import web.Util;
import web.WriterBase;

public class FileColumn extends ColumnBase<FileColumn> implements DeleteHook,
	InsertHook, UpdateHook {
    /**
     * When true, or when the user is an administrator, the action select offers choosing an
     * existing server file; writeInput also shows the select when this is set.
     */
    private boolean m_allow_choosing = false;
    /**
     * Adds the "create a new file" action; together with m_allow_choosing it decides between the
     * action select and a plain file input.
     */
    private boolean m_allow_editing = true;
    /**
     * When set, replaces the site or request base path in the three getDirectory overloads;
     * getFile does not read it.
     */
    private String m_base_file_path;

    /**
     * Name of another column whose value is a per-row subdirectory; the value "id" means the row
     * key itself is the subdirectory.
     */
    private String m_dir_column;
    /**
     * Fixed subdirectory under the base path, also used as a URL segment in links.
     */
    protected String m_directory;
    /**
     * When true, uploads on the add form get a temporary unique name that afterInsert renames to
     * the new row id.
     */
    protected boolean m_generate_file_names = false;

    /**
     * Passed to writeLink, which appends the row id to build the print button target.
     */
    private String m_print_url;

    /**
     * When true, writeValue appends the file's last-modified time.
     */
    private boolean m_show_date;
    /**
     * Taken from the view definition's FROM clause; every lookup, count and update in the hooks
     * targets it.
     */
    private String m_table;

    /**
     * Column whose value is the link text and the sort key in place of the file name.
     */
    private String m_title_column;

    /**
     * Registering as all three hooks ties file creation, renaming and deletion to the view's row
     * operations.
     */
    public FileColumn(String name, ViewDef view_def, String directory) {
	super(name);
	m_directory = directory;
	m_table = view_def.getFrom();
	view_def.addDeleteHook(this);
	view_def.addInsertHook(this);
	view_def.addUpdateHook(this);
    }

    /**
     * @return the extension of a file name with its dot, or "" when it has none
     */
    protected static String extension(String file_name) {
	// lastIndexOf keeps only the final suffix, so "a.tar.gz" yields ".gz" and "readme" yields "".
	int dot = file_name.lastIndexOf('.');
	return dot == -1 ? "" : file_name.substring(dot);
    }

    @Override
    public void afterDelete(String where, Request request) {
    }

    @Override
    public void afterInsert(NameValuePairs name_value_pairs, int row_id,
	    Request request) {
	// Only generated names need renaming; a null value means no file was stored for this row.
	if (m_generate_file_names && name_value_pairs.getString(m_name) != null) {
	    String old_file_name = name_value_pairs.getString(m_name);
	    // For row 42 and a temporary name like "file123.pdf" this builds "42.pdf", keeping the
	    // upload's extension.
	    String new_file_name = new StringBuilder(String.valueOf(row_id))
		    .append(extension(old_file_name)).toString();

	    // The row is updated only when the rename succeeds, so on failure it keeps the temporary
	    // name that still matches the file on disk.
	    if (new File(FileManager.appendInside(getDirectory(request), old_file_name).toString()).renameTo(new File(getDirectory(request).append(new_file_name).toString()))) {
		request.db_2.update(getTable(),
			new StringBuilder(String.valueOf(m_name)).append("='")
				.append(DBConnection.escape(new_file_name)).append("'").toString(),
			new StringBuilder("id=").append(row_id).toString());
	    }
	}
    }

    @Override
    public void afterUpdate(String key_value, NameValuePairs name_value_pairs,
	    Request request) {
    }

    @Override
    public boolean beforeDelete(StringBuilder where, Request request) {
	// Reads the file name of the row matched by the delete's where clause before the row
	// disappears.
	String filename = request.db_2.lookupString(getTable(), m_name,
		where.toString());

	if (filename != null && filename.length() != 0) {
	    // If more than one row names the same file, the file is left on disk and only the row
	    // goes.
	    if (request.db_2.countRows(getTable(),
		    new StringBuilder(String.valueOf(m_name)).append("='")
			    .append(DBConnection.escape(filename)).append("'")
			    .toString()) > 1) {
		return true;
	    }

	    String dir_column_value = null;

	    // The subdirectory value must also be read before the row is deleted, otherwise the file's
	    // directory could not be resolved.
	    if (m_dir_column != null) {
		dir_column_value = request.db_2.lookupString(getTable(),
			m_dir_column, where.toString());
	    }

	    // The result of delete is ignored, and every branch returns true, so this hook never stops
	    // a row deletion.
	    new File(FileManager.appendInside(getDirectory(dir_column_value, request.site),
		    filename).toString()).delete();

	    return true;
	}

	return true;
    }

    @Override
    public boolean beforeInsert(NameValuePairs name_value_pairs,
	    Request request) {
	String dir = null;

	if (m_dir_column != null) {
	    // With "id" as the subdirectory column, the key comes from the "db_key_value" request
	    // parameter rather than from the submitted values.
	    if (m_dir_column.equals("id")) {
		dir = request.getParameter("db_key_value");
	    } else {
		dir = name_value_pairs.getString(m_dir_column);
	    }
	}

	// Passing true makes writeTextFile throw if a file with the submitted name already exists, so
	// an insert cannot overwrite another row's file.
	writeTextFile(name_value_pairs, dir, true, request.site);

	return true;
    }

    @Override
    public boolean beforeUpdate(String key_value,
	    NameValuePairs name_value_pairs, Request request) {
	// Skips all file work when the update does not touch this column.
	if (name_value_pairs.containsName(m_name)) {
	    String dir = null;

	    if (m_dir_column != null) {
		if (m_dir_column.equals("id")) {
		    dir = key_value;
		} else {
		    dir = name_value_pairs.getString(m_dir_column);
		}
	    }

	    // The stored name is read before the update is applied, so it is still the previous file
	    // name.
	    String old_name = request.db_2
		    .lookupString(getTable(), m_name,
			    new StringBuilder("id=").append(key_value)
				    .toString());

	    if (old_name == null) {
		writeTextFile(name_value_pairs, dir, true, request.site);
	    } else {
		// The existence check runs only on a rename; saving under the same name is expected to
		// overwrite the row's own file.
		writeTextFile(name_value_pairs, dir,
			!old_name.equals(name_value_pairs.getString(m_name)),
			request.site);

		if (!old_name.equals(name_value_pairs.getString(m_name))) {
		    // Runs before the row changes, so the count in deleteOldFile still sees this row
		    // holding the old name.
		    deleteOldFile(name_value_pairs.getString(m_name), key_value,
			    request);
		}
	    }
	}

	return true;
    }

    // checks that all filenames in the database exist in the filesystem
    @AdminTask({ "table", "column", "show only problems" })
    public static void checkFilesInDatabase(String table, String column,
	    boolean show_only_problems, Request request) {
	// Builds one HTML table row per database row, listing the file name, the optional subdirectory
	// and a status of "ok", "missing" or "filename is null".
	HTMLWriter writer = request.writer;

	try {
	    // The cast assumes the named column of the named table is a FileColumn.
	    FileColumn file_column = (FileColumn) request.site.getViewDef(table)
		    .getColumn(column);
	    String dir_column = file_column.getDirColumn();
	    // For table "docs", column "file" and subdirectory column "folder" this produces SELECT
	    // file,folder FROM docs ORDER BY folder,file.
	    StringBuilder sql = new StringBuilder("SELECT ").append(column);

	    if (dir_column != null) {
		sql.append(',').append(dir_column);
	    }

	    sql.append(" FROM ").append(table).append(" ORDER BY ");

	    if (dir_column != null) {
		sql.append(dir_column).append(',');
	    }

	    sql.append(column);

	    ResultSet rs = request.db_2.select(sql.toString());

	    writer.write("<table class=\"table table-condensed table-bordered\" style=\"width:auto;\"><tr><th>filename</th>");

	    if (dir_column != null) {
		writer.write("<th>dir column</th>");
	    }

	    writer.write("<th>status</th></tr>");

	    while (rs.next()) {
		String dir_column_value = null;
		String filename = rs.getString(1);
		String problem = null;

		// A null name is reported without probing the file system.
		if (filename == null) {
		    problem = "filename is null";
		} else {
		    if (dir_column != null) {
			dir_column_value = rs.getString(2);
		    }

		    FilePathStringBuilder file_path = file_column.getDirectory(
			    dir_column_value, request.site);

		    file_path.append(filename);

		    if (!new File(file_path.toString()).exists()) {
			problem = "missing";
		    }
		}

		// With show_only_problems set, rows whose status is "ok" are skipped.
		if (problem != null || !show_only_problems) {
		    writer.write("<tr><td>");

		    if (filename != null) {
			writer.write(filename);
		    }

		    if (dir_column != null) {
			writer.write("</td><td>");

			if (dir_column_value != null) {
			    writer.write(dir_column_value);
			}
		    }

		    writer.write("</td><td>").write(
			    problem == null ? "ok" : problem).write("</td></tr>");
		}
	    }

	    writer.write("</table>");
	    // Closing the statement releases the result set opened by select.
	    rs.getStatement().close();
	} catch (SQLException e) {
	    throw new RuntimeException(e);
	} catch (IOException e) {
	    throw new RuntimeException(e);
	}
    }

    @AdminTask({ "table", "column" })
    public static void checkFilesNotInDatabase(String table, String column,
	    final Request request) {
	try {
	    // Lists files in the column's directory that no row names; the directory comes from
	    // getDirectory(request), so a subdirectory column is resolved from request parameters.
	    FileColumn file_column = (FileColumn) request.site.getViewDef(table)
		    .getColumn(column);

	    request.writer.h3("Files not in database");
	    new File(file_column.getDirectory(request).toString())
		    .list(new FilenameFilter() {
			@Override
			public boolean accept(File file, String filename) {
			    if (!request.db_2.rowExists(table,
				    new StringBuilder(String
					    .valueOf(column))
					    .append("='")
					    .append(DBConnection
						    .escape(filename))
					    .append("'").toString())) {
				// A failed write of one name is dropped so the scan continues with the next file.
				try {
				    request.writer.write(filename).br();
				} catch (IOException e) {
				}
			    }

			    return false;
			}
		    });
	} catch (IOException e) {
	    request.abort(e);
	}
    }

    private void deleteOldFile(String filename, String key_value,
	    Request request) {
	// Re-reads the name stored for the row so the comparison uses the database value, not the
	// caller's.
	String old_filename = request.db_2.lookupString(getTable(), m_name,
		new StringBuilder("id=").append(key_value).toString());

	if (!filename.equals(old_filename)) {
	    // A count of exactly one means only this row names the old file, so deleting it cannot
	    // break another row.
	    if (request.db_2.countRows(getTable(),
		    new StringBuilder(String.valueOf(m_name)).append("='")
			    .append(old_filename == null ? null : DBConnection.escape(old_filename))
			    .append("'").toString()) == 1) {
		// The directory is resolved from the row id, looking up the subdirectory column unless it
		// is "id".
		new File(FileManager.appendInside(getDirectory(key_value, request), old_filename)
			.toString()).delete();
	    }
	}
    }

    public String getDirColumn() {
	return m_dir_column;
    }

    protected String getDirColumnValue(View view, View.Mode mode) {
	if (m_dir_column != null) {
	    // On the add form the row does not exist yet, so the subdirectory comes from the parent
	    // record of the view's relationship.
	    if (mode == View.Mode.ADD_FORM) {
		Relationship relation = view.getRelationship();

		if (relation != null) {
		    // Loads the parent row by its key value when it has not been read yet; the key must
		    // parse as an integer.
		    if (relation.one.data() == null) {
			relation.one.selectByID(Integer.parseInt(relation.one
				.getKeyValue()));
		    }

		    // Returns the parent's id column whatever m_dir_column names.
		    return relation.one.data().getString("id");
		}
	    } else if (mode == View.Mode.EDIT_FORM) {
		// On the edit form the subdirectory is read from the current row; other modes yield null.
		return view.data().getString(m_dir_column);
	    }
	}

	return null;
    }

    protected FilePathStringBuilder getDirectory(String dir_column_value,
	    Site site) {
	FilePathStringBuilder dir;

	// Each call starts a new path, so appending to the result never alters m_base_file_path or
	// shared state from the site.
	if (m_base_file_path != null) {
	    dir = new FilePathStringBuilder(m_base_file_path);
	} else {
	    dir = site.getBaseFilePath();
	}

	if (m_directory != null) {
	    dir.append(m_directory);
	}

	// The subdirectory goes through FileManager.appendInside, the helper used for every stored
	// file and subdirectory name in this class.
	if (m_dir_column != null && dir_column_value != null) {
	    FileManager.appendInside(dir, dir_column_value);
	}

	return dir;
    }

    // for delete
    protected FilePathStringBuilder getDirectory(String id, Request request) {
	FilePathStringBuilder dir;

	if (m_base_file_path != null) {
	    dir = new FilePathStringBuilder(m_base_file_path);
	} else {
	    dir = request.getBaseFilePath();
	}

	if (m_directory != null) {
	    dir.append(m_directory);
	}

	if (m_dir_column != null) {
	    if ("id".equals(m_dir_column)) {
		FileManager.appendInside(dir, id);
	    } else {
		String dir_column_value = request.db_2.lookupString(getTable(),
			m_dir_column,
			new StringBuilder("id=").append(id).toString());

		// A null subdirectory value leaves the path at the column's base directory.
		if (dir_column_value != null) {
		    FileManager.appendInside(dir, dir_column_value);
		}
	    }
	}

	return dir;
    }

    /**
     * Resolves the directory from the current request: "db_key_value" when the subdirectory column
     * is "id", otherwise the parameter named after that column.
     */
    protected FilePathStringBuilder getDirectory(Request request) {
	FilePathStringBuilder dir;

	if (m_base_file_path != null) {
	    dir = new FilePathStringBuilder(m_base_file_path);
	} else {
	    dir = request.getBaseFilePath();
	}

	if (m_directory != null) {
	    dir.append(m_directory);
	}

	if (m_dir_column != null) {
	    String dir_column_value = request
		    .getParameter("id".equals(m_dir_column) ? "db_key_value"
			    : m_dir_column);

	    if (dir_column_value != null) {
		FileManager.appendInside(dir, dir_column_value);
	    }
	}

	return dir;
    }

    /**
     * Builds the path straight from the row data with plain append, starting from
     * request.getBaseFilePath() and never from m_base_file_path; an empty subdirectory value is
     * skipped.
     */
    public File getFile(Rows data, Request request) {
	FilePathStringBuilder path = request.getBaseFilePath();

	if (m_directory != null) {
	    path.append(m_directory);
	}

	if (m_dir_column != null) {
	    String dir_column_value = data.getString(m_dir_column);

	    if (dir_column_value != null && dir_column_value.length() > 0) {
		path.append(dir_column_value);
	    }
	}

	path.append(data.getString(m_name));

	return new File(path.toString());
    }

    @Override
    public String getOrderBy() {
	// Sorts case-insensitively by title or file name, for example "lower(title)"; getOrderByDesc
	// adds " DESC".
	return new StringBuilder("lower(")
		.append(m_title_column == null ? m_name : m_title_column)
		.append(")").toString();
    }

    @Override
    public String getOrderByDesc() {
	return new StringBuilder("lower(")
		.append(m_title_column == null ? m_name : m_title_column).append(
			") DESC").toString();
    }

    protected String getTable() {
	return m_table;
    }

    /**
     * Builds a URL prefix ending in a slash so a file name can be appended, for example "/app"
     * with directory "docs" and subdirectory "7" gives "/app/docs/7/".
     */
    protected String getURLPath(final View view, final Request request) {
	StringBuilder url_path = new StringBuilder(request.getContext());

	if (m_directory != null) {
	    url_path.append('/');
	    url_path.append(m_directory);
	}

	if (m_dir_column != null) {
	    String dir_column_value = view.data().getString(m_dir_column);

	    if (dir_column_value != null) {
		url_path.append('/');
		url_path.append(dir_column_value);
	    }
	}

	url_path.append('/');

	return url_path.toString();
    }

    /**
     * Returns null on success or when no file was chosen, and returns a message string only when
     * an add-form upload would collide with an existing name; other failures abort the request.
     */
    public String handleFile(FileItem file_item, View.Mode mode,
	    NameValuePairs name_value_pairs, Request request) {
	String filename = file_item.getName();

	if (filename.length() == 0) {
	    return null;
	}

	// Slashes become dashes so a client path cannot add directories, for example "C:\dir\a.txt"
	// becomes "C:-dir-a.txt".
	filename = filename.replace('\\', '-').replace('/', '-');
	filename = filename.replace("%20", " ");

	FilePathStringBuilder file_path = getDirectory(request);
	File dir = new File(file_path.toString());

	// Creates missing directories and aborts only when the directory neither exists nor can be
	// created.
	if (!dir.exists() && !dir.mkdirs()) {
	    request.abort(new StringBuilder("problem with directory ").append(
		    dir.getAbsolutePath()).toString());
	}

	file_path.append(filename);

	File file = new File(file_path.toString());

	if (mode == View.Mode.ADD_FORM) {
	    if (m_generate_file_names) {
		String extension = extension(filename);

		try {
		    // createTempFile gives a unique name such as "file" plus random digits plus the
		    // original extension; afterInsert later renames it to the row id.
		    file = File.createTempFile("file",
			    extension, dir);
		    filename = file.getName();
		} catch (IOException e) {
		    request.abort(e);
		}
	    } else {
		if (file.exists()) {
		    return new StringBuilder("A file with the name ").append(
			    filename).append(" has already been uploaded")
			    .toString();
		}
	    }
	}

	try {
	    file_item.write(file);

	    // On the edit form the new file is written first, then the previous one is removed when no
	    // other row names it.
	    if (mode == View.Mode.EDIT_FORM) {
		deleteOldFile(filename, request.getParameter("db_key_value"),
			request);
	    }
	} catch (Exception e) {
	    request.abort(e);
	}

	// Stores the final name, which may be the generated one, so the row saves what is actually on
	// disk.
	name_value_pairs.set(m_name, filename);

	return null;
    }

    @Override
    public boolean insert(Request request) {
	return false;
    }

    public File[] listDirectory(Request request) {
	// listFiles returns null when the directory does not exist.
	return new File(getDirectory(request).toString()).listFiles();
    }

    public boolean searchFile(String dir, String filename, String text,
	    boolean case_sensitive, boolean whole_words) {
	// Builds a path relative to the working directory from the fixed subdirectory, optional
	// subdirectory and name, for example "docs/7/a.txt".
	StringBuilder file_path = new StringBuilder();

	if (m_directory != null) {
	    file_path.append(m_directory);
	}

	if (dir != null) {
	    file_path.append(File.separatorChar);
	    file_path.append(dir);
	}

	file_path.append(File.separatorChar);
	file_path.append(filename);

	return searchFile(new File(file_path.toString()), text, case_sensitive,
		whole_words);
    }

    public boolean searchFile(File file, String text, boolean case_sensitive,
	    boolean whole_words) {
	boolean found = false;

	// Lowercasing both the search text and each line makes the match case-insensitive.
	if (!case_sensitive) {
	    text = text.toLowerCase();
	}

	try {
	    BufferedReader reader = new BufferedReader(new FileReader(file));

	    for (String line = reader.readLine(); line != null; line = reader
		    .readLine()) {
		if (!case_sensitive) {
		    line = line.toLowerCase();
		}

		int index = line.indexOf(text);

		// Only the first occurrence on each line is tested; a whole word needs a
		// non-letter-or-digit character, or the line edge, on both sides.
		if (index != -1) {
		    if (!whole_words
			    || (index == 0 || !Character.isLetterOrDigit(line
				    .charAt(index - 1)))
			    && (index + text.length() == line.length() || !Character
				    .isLetterOrDigit(line.charAt(index
					    + text.length())))) {
			found = true;
			break;
		    }
		}
	    }

	    reader.close();
	} catch (FileNotFoundException e) {
	    throw new RuntimeException(e);
	} catch (IOException e) {
	    throw new RuntimeException(e);
	}

	return found;
    }

    public FileColumn setAllowChoosing(boolean allow_choosing) {
	m_allow_choosing = allow_choosing;

	return this;
    }

    public FileColumn setAllowEditing(boolean allow_editing) {
	m_allow_editing = allow_editing;

	return this;
    }

    public FileColumn setBaseFilePath(String base_file_path) {
	m_base_file_path = base_file_path;

	return this;
    }

    public FileColumn setDirColumn(String dir_column) {
	m_dir_column = dir_column;

	return this;
    }

    public FileColumn setGenerateFileNames(boolean generate_file_names) {
	m_generate_file_names = generate_file_names;

	return this;
    }

    public FileColumn setPrintUrl(String print_url) {
	m_print_url = print_url;

	return this;
    }

    public FileColumn setShowDate(boolean show_date) {
	m_show_date = show_date;

	return this;
    }

    public FileColumn setTitleColumn(String title_column) {
	m_title_column = title_column;

	return this;
    }

    @Override
    public void setValue(String value, NameValuePairs name_value_pairs,
	    View.Mode mode, Request request) throws Exception {
	// The editor textarea posts under "db_<name>_text"; without it the value is handled by the
	// normal column path.
	String text = request.getParameter(new StringBuilder("db_").append(
		m_name).append("_text").toString());

	if (text == null) {
	    super.setValue(value, name_value_pairs, mode, request);

	    return;
	}

	try {
	    File file = new File(getDirectory(request).toString());

	    file.mkdirs();

	    // On the add form a new "file….html" temporary file holds the text; otherwise the existing
	    // file named by value is overwritten.
	    if (mode == View.Mode.ADD_FORM) {
		file = File.createTempFile("file", ".html", file);
	    } else {
		file = new File(FileManager.appendInside(getDirectory(request), value).toString());
	    }

	    FileWriter file_writer = new FileWriter(file);

	    file_writer.write(text);
	    file_writer.close();

	    // The column stores just the file name, never the directory.
	    name_value_pairs.set(m_name, file.getName());
	} catch (IOException e) {
	    throw new RuntimeException(e);
	}
    }

    @Override
    public boolean update(Request request) {
	return false;
    }

    private void writeActionSelect(ViewDef view_def, View.Mode mode,
	    String dir, Request request) throws IOException {
	List<String> actions = new ArrayList<String>();
	HTMLWriter writer = request.writer;

	if (m_allow_editing) {
	    actions.add("create a new file");
	}

	actions.add("upload a file");

	// Administrators can always pick a server file, even when choosing is disabled for other
	// users.
	if (m_allow_choosing || request.isUserAdministrator()) {
	    actions.add("select a file on the server");
	}

	// The select's change handler and the script below hand control to the client-side
	// FileColumnSelect object, which reads the chosen action.
	new Select("db_actions").setOnChange("this.fcs.change()").setOptions(
		actions).write(request);
	writer.scriptOpen();
	// Produces script like var e=$('db_actions');e.fcs=new
	// FileColumnSelect(e,'docs','file',{in_dialog:true,dir_column:'folder',dir:'7'});e.fcs.change();
	writer.write("var e=$('db_actions');e.fcs=new FileColumnSelect(e,'");
	writer.write(view_def.getName());
	writer.write("','");
	writer.write(m_name);
	writer.write("',{");

	// Tracks whether an option is already written so a comma is placed only between options.
	boolean has_options = false;

	if (view_def.useDialogFor(mode)) {
	    writer.write("in_dialog:true");
	    has_options = true;
	}

	if (dir != null) {
	    if (has_options) {
		writer.write(',');
	    }

	    writer.write("dir_column:'");
	    writer.write(m_dir_column);
	    writer.write("',dir:'");
	    writer.write(HTMLWriter.escapeJavascriptString(dir));
	    writer.write('\'');
	}

	// Calling change right away sets up the controls for the initially selected action.
	writer.write("});e.fcs.change();");
	writer.scriptClose();
    }

    public void writeFile(String filename, Request request) {
	// The name is resolved inside the directory from the current request, and the file's contents
	// are written to the response.
	request.writer.write(new File(FileManager.appendInside(getDirectory(request), filename)
		.toString()), false);
    }

    @Override
    public void writeInput(String default_value, boolean printer_friendly,
	    View view, Form form, Request request) throws IOException {
	View.Mode mode = view.getMode();
	// Resolved up front because both the action select and the hidden inputs need the
	// subdirectory.
	String dir_column_value = getDirColumnValue(view, mode);
	HTMLWriter writer = request.writer;
	String filename = null;

	if (mode != View.Mode.ADD_FORM) {
	    filename = view.data().getString(m_name);
	}

	// The add form, or a row with an empty name, gets controls for supplying a file rather than
	// showing one.
	if (mode == View.Mode.ADD_FORM || filename.length() == 0) {
	    if (m_allow_choosing || m_allow_editing) {
		writer.write("action: ");
		writeActionSelect(view.getViewDef(), mode, dir_column_value,
			request);
		writer.write("<div style=\"height:5px;\"></div>");
	    } else {
		if (m_is_required) {
		    writer.setAttribute("required", "yes");
		    writer.setAttribute("title", getDisplayName(false));
		}

		writer.fileInput(m_name);
	    }
	} else {
	    if (mode == View.Mode.EDIT_FORM
		    && Util.fileIsViewable(filename)) {
		// The hidden inputs carry the current name and subdirectory so the update hooks can locate
		// the file to rewrite.
		writer.hiddenInput(m_name, filename);

		if (m_dir_column != null) {
		    writer.hiddenInput(m_dir_column, dir_column_value);
		}

		// The textarea is named "db_<name>_text", the parameter setValue and writeTextFile read
		// back.
		writer.setAttribute("id",
			new StringBuilder("db_").append(m_name).append("_text")
				.toString());
		writer.textAreaOpen(new StringBuilder("db_").append(m_name)
			.append("_text").toString(), "5", "80");

		List<String> lines = Util
			.readFile(FileManager.appendInside(
					getDirectory(dir_column_value,
						request.site), filename).toString());

		// Lines are joined with single newlines and escaped so the file text shows literally
		// inside the textarea.
		for (int i = 0; i < lines.size(); i++) {
		    if (i > 0) {
			writer.write('\n');
		    }

		    writer.write(WriterBase.escape(lines.get(i)));
		}

		writer.tagClose();
		// Turns the plain textarea into a rich text editor once it exists on the page.
		writer.javascript(new StringBuilder(
			"rich_text('db_").append(m_name)
			.append("_text');").toString());
	    } else {
		// For non-viewable files the current value is shown as a link with a "(replace)" control.
		if (view.getMode() == View.Mode.EDIT_FORM) {
		    view.writeColumnHTML(m_name);
		    writeReplaceLink(view, this, mode, writer);

		    if (m_dir_column != null && mode == View.Mode.EDIT_FORM) {
			writer.hiddenInput(m_dir_column, dir_column_value);
		    }
		}
	    }
	}
    }

    public static void writeLink(String text, String url, Request request)
	    throws IOException {
	writeLink(text, url, null, null, request);
    }

    public static void writeLink(String text, String url, String print_url,
	    String id, Request request) throws IOException {
	HTMLWriter writer = request.writer;

	// Viewable files open in a dialog; other types get a plain link with an icon chosen by
	// extension.
	if (Util.fileIsViewable(url)) {
	    StringBuilder on_click = new StringBuilder("new Dialog({url:'");

	    on_click.append(HTMLWriter.escapeJavascriptString(url));
	    on_click.append("',title:'");
	    on_click.append(HTMLWriter.escapeJavascriptString(text));

	    if (print_url != null) {
		// The print button is embedded in the dialog title, so quotes are written as &quot; for
		// the onclick attribute and \\' inside the JavaScript string.
		on_click.append(" <button onclick=&quot;window.open(context+\\'");
		on_click.append(print_url);
		on_click.append(id);
		on_click.append("\\',\\'\\',\\'\\');");
		on_click.append("return false;&quot; class=&quot;btn btn-default btn-xs&quot;>");
		on_click.append("<span class=&quot;glyphicon glyphicon-print&quot; style=&quot;padding-bottom:2px&quot;></span></button>");
	    }

	    on_click.append("'})");
	    writer.aOnClick(text, on_click.toString());
	} else {
	    // Matching is case-insensitive, so "Report.PDF" gets the pdf icon and opens in a new tab.
	    String lc = url.toLowerCase();
	    String img;

	    if (lc.endsWith(".gif") || lc.endsWith(".jpg")
		    || lc.endsWith(".jpeg") || lc.endsWith(".png")) {
		img = "document-image.png";
		// Images and PDFs open in a new tab; the remaining types get a "download" title.
		writer.setAttribute("target", "_blank");
	    } else if (lc.endsWith(".pdf")) {
		img = "document-pdf.png";
		writer.setAttribute("target", "_blank");
	    } else if (lc.endsWith("doc") || lc.endsWith(".docx")
		    || lc.endsWith(".dot")) {
		img = "document-word.png";
		writer.setAttribute("title", "download");
	    } else if (lc.endsWith(".ods")) {
		img = "document-table.png";
		writer.setAttribute("title", "download");
	    } else if (lc.endsWith(".odt") || lc.endsWith(".pages")) {
		img = "document-text-image.png";
		writer.setAttribute("title", "download");
	    } else if (lc.endsWith(".odp") || lc.endsWith(".ppt")
		    || lc.endsWith(".pptx")) {
		img = "document-powerpoint.png";
		writer.setAttribute("title", "download");
	    } else if (lc.endsWith(".xls") || lc.endsWith(".xlsx")) {
		img = "document-excel.png";
		writer.setAttribute("title", "download");
	    } else {
		img = "document.png";
		writer.setAttribute("title", "download");
	    }

	    writer.a(new StringBuilder("<img src=\"").append(request.getContext())
		    .append("/images/").append(img)
		    .append("\" style=\"vertical-align:baseline;\" /> ")
		    .append(text).toString(), url);
	}
    }

    protected void writeReplaceLink(final View view, final FileColumn column,
	    View.Mode mode, HTMLWriter writer) throws IOException {
	// this is only called when the file already exists
	writer.javascriptFunction("show_file_input", "a,n",
		"var p=a.parentNode;p.removeChildren();new Element('INPUT').setProperties({type:'file',name:n}).inject(p);");
	writer.space();

	StringBuilder on_click = new StringBuilder("show_file_input(this,'")
		.append(m_name).append("')");

	// Inside a dialog the dialog is resized to fit the new input.
	if (view.getViewDef().useDialogFor(mode)) {
	    on_click.append(";Dialog.top().size()");
	}

	writer.setAttribute("style", "font-size:9pt");
	writer.aOnClick("(replace)", on_click.toString());
    }

    private void writeTextFile(NameValuePairs name_value_pairs, String dir,
	    boolean check_if_file_exists, Site site) {
	String text = name_value_pairs.getString(new StringBuilder("db_")
		.append(m_name).append("_text").toString());

	// Without editor text there is nothing to write, and the submitted values are left as they
	// are.
	if (text == null) {
	    return;
	}

	// The editor field is removed so it is not saved as a database column.
	name_value_pairs.remove(new StringBuilder("db_").append(m_name).append(
		"_text").toString());

	FilePathStringBuilder fpsb = getDirectory(dir, site);
	File d = new File(fpsb.toString());

	if (!d.exists()) {
	    d.mkdirs();
	}

	FileManager.appendInside(fpsb, name_value_pairs.getString(m_name));

	File file = new File(fpsb.toString());

	// When the check is on and a file of that name exists, the RuntimeException carries a
	// user-facing message and nothing is written.
	if (check_if_file_exists && file.exists()) {
	    throw new RuntimeException(new StringBuilder(
		    "A file with the name ").append(
		    name_value_pairs.getString(m_name)).append(
		    " already exists on the server.").toString());
	}

	try {
	    FileWriter file_writer = new FileWriter(file);

	    file_writer.write(text);
	    file_writer.close();
	} catch (IOException e) {
	    throw new RuntimeException(e);
	}
    }

    public void writeValue(Rows data, Request request) throws IOException {
	String dir_column_value = null;
	String filename = data.getString(m_name);
	// For context "/app", directory "docs", subdirectory "7" and name "a.pdf" the link is
	// "/app/docs/7/a.pdf"; an empty subdirectory value is left out.
	StringBuilder href = new StringBuilder(request.getContext());
	HTMLWriter writer = request.writer;

	if (m_directory != null) {
	    href.append('/');
	    href.append(m_directory);
	}

	if (m_dir_column != null) {
	    dir_column_value = data.getString(m_dir_column);

	    if (dir_column_value != null && dir_column_value.length() > 0) {
		href.append('/');
		href.append(dir_column_value);
	    }
	}

	href.append('/');
	href.append(filename);

	if (m_title_column == null) {
	    // Without a title column, the escaped file name is the link text.
	    writer.a(HTMLWriter.escape(filename), href.toString());
	} else {
	    writeLink(data.getString(m_title_column), href.toString(),
		    m_print_url, data.getString("id"), request);
	}

	if (m_show_date) {
	    // The date comes from getFile, which resolves from the request's base path, and is
	    // formatted in the default locale's short date and time style.
	    File file = getFile(data, request);

	    if (file.exists()) {
		writer.write(" <span style=\"font-size:smaller\">(");
		writer.write(DateFormat.getDateTimeInstance(DateFormat.SHORT,
			DateFormat.SHORT)
			.format(new Date(file.lastModified())));
		writer.write(")</span>");
	    }
	}
    }

    @Override
    public boolean writeValue(View view, Map<String, Object> data,
	    Request request) throws IOException {
	// Renders the current row of the view and returns true.
	writeValue(view.data(), request);

	return true;
    }
}

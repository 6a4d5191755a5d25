/*
 * Tests the admin console end to end by sending the same GET and POST requests its pages send,
 * through a logged-in Server.Client. Each test checks the returned HTML or script text, then reads
 * the database through Server.value and Server.query or the web application's folder through
 * Server.webapp. Every test creates tables, files and settings named with a "j_" prefix and
 * removes most of them again at the end. Settings changed with setting are restored in finally
 * blocks.
 */
package backend;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.PosixFilePermissions;
import java.util.Arrays;

import jakarta.mail.internet.MimeMessage;

import db.DBConnection;
import db.Module;
import db.SectionDef;
import db.Site;
import db.ViewDef;

import org.junit.jupiter.api.Test;

/**
 * The admin console (/admin) as the administrator uses it: the requests that its pages send.
 */
class AdminTest
{
	/**
	 * JUnit Jupiter creates a new instance for each test method by default, so each test gets its
	 * own client from Server.admin().
	 */
	private final Server.Client m_admin = Server.admin();

	AdminTest()
	{
		m_admin.get("/admin"); // the browser follows the login's redirect
	}

	/**
	 * Posts the names and values to /admin as the console's XHR_post and forms do.
	 */
	private String admin(String... names_and_values)
	{
		// The arguments alternate between names and values; only the response body is returned.
		return m_admin.post("/admin", names_and_values).body();
	}

	private static String column(String table, String column, String what)
	{
		// Returns one column attribute from information_schema; the tests treat null as "no such
		// column".
		return Server.value("SELECT " + what + " FROM information_schema.columns WHERE table_name='" + table + "' AND column_name='" + column + "'");
	}

	@Test
	void theConsoleAndItsNavList()
	{
		String page = m_admin.get("/admin").body();
		// The console page holds the nav bar's actions and the empty navlist that get_nav_list
		// fills.
		for (String item : new String[] { "new_tab('File Manager','get file manager')", "action=backup", "action=toggle_remote", "new_tab('SQL','get sql form')", "new_tab('State','get state')", "id=\"navlist\"" })
			assertTrue(page.contains(item), item);
		// A real table is created so that the tables list has an entry whose link can be checked.
		admin("action", "table_create", "table", "j_nav", "columns", "name VARCHAR");
		String list = admin("action", "get_nav_list", "display", "tables");
		for (String item : new String[] { "get_module&module=Admin", "get_module&module=People", "get_object&object=_roles_", "get_table&table=j_nav", "create_view()", "'tables')" })
			assertTrue(list.contains(item), item);
		// The internal tables _settings_ and _views_ do not appear in the list.
		assertFalse(list.contains("module=_settings_") || list.contains("table=_views_"));
		admin("action", "table_drop", "table", "j_nav");
	}

	@Test
	void tablesColumnsAndIndexes()
	{
		assertTrue(admin("action", "get_table_create_form").contains("value=\"table_create\""));
		// "columns" is a comma-separated list of definitions; the console adds an id SERIAL
		// PRIMARY KEY, as the generated SQL in the defaults test shows.
		admin("action", "table_create", "table", "j_t", "columns", "name VARCHAR(20),n VARCHAR");
		admin("action", "table_create", "table", "j_u", "columns", "title VARCHAR");
		assertTrue(admin("action", "get_many_to_many_link_table_create_form").contains("value=\"many_to_many_link_table_create\""));
		// The link table is named after both tables, j_t_j_u, and gets one foreign key to each.
		admin("action", "many_to_many_link_table_create", "table1", "j_t", "table2", "j_u");
		assertEquals("2", Server.value("SELECT count(*) FROM information_schema.table_constraints WHERE table_name='j_t_j_u' AND constraint_type='FOREIGN KEY'"));
		assertTrue(admin("action", "get_table", "table", "j_t").contains("referenced by: </b>j_t_j_u(j_t_id)"));

		// the column form sends JDBCColumn's type names
		String form = admin("action", "get_column_form", "table", "j_t");
		assertTrue(form.contains("value=\"column_add\"") && form.contains("<option value=\"BOOLEAN\">") && form.contains("<option value=\"j_u\">"));
		// Empty size and reftable mean no length and no reference; a BOOLEAN column gets the
		// default false.
		admin("action", "column_add", "table", "j_t", "column", "flag", "type", "BOOLEAN", "size", "", "reftable", "");
		admin("action", "column_add", "table", "j_t", "column", "code", "type", "VARCHAR", "size", "5", "reftable", "");
		// A reftable adds a foreign key, which the table pane lists as j_t_j_u_id.
		admin("action", "column_add", "table", "j_t", "column", "j_u_id", "type", "INTEGER", "size", "", "reftable", "j_u");
		assertEquals("false", column("j_t", "flag", "column_default"));
		assertEquals("5", column("j_t", "code", "character_maximum_length"));
		String pane = admin("action", "get_table", "table", "j_t");
		assertTrue(pane.contains("<td>j_t_j_u_id</td><td>j_u_id (A)") && pane.contains("<td>j_u</td>"));

		// type, default, not null
		Server.query("INSERT INTO j_t(name,n) VALUES('b','12'),('a','7'),('c',NULL)");
		assertTrue(admin("action", "get_column_form", "table", "j_t", "column", "n").contains("value=\"set column type\""));
		// Converting n from VARCHAR to INTEGER keeps the data: '12' and '7' sum to 19, and the
		// NULL is left out of the sum.
		admin("action", "set column type", "table", "j_t", "column", "n", "type", "INTEGER", "size", "");
		admin("action", "set column type", "table", "j_t", "column", "code", "type", "VARCHAR", "size", "8");
		assertEquals("19", Server.value("SELECT sum(n) FROM j_t"));
		assertEquals("8", column("j_t", "code", "character_maximum_length"));
		// The column form shows the new length 8 as its size field.
		assertTrue(admin("action", "get_column_form", "table", "j_t", "column", "code").contains("name=\"size\" size=\"3\" value=\"8\""));
		admin("action", "set column default", "table", "j_t", "column", "name", "default", "none");
		assertTrue(admin("action", "get default form", "table", "j_t", "column", "name").contains("value=\"none\""));
		admin("action", "set_not_null", "table", "j_t", "column", "name");
		assertEquals("NO", column("j_t", "name", "is_nullable"));
		admin("action", "drop_not_null", "table", "j_t", "column", "name");
		assertEquals("YES", column("j_t", "name", "is_nullable"));

		// rename, index, drop
		admin("action", "column_rename", "table", "j_t", "column", "code", "newname", "kode");
		// The index is named table_column, so j_t_kode.
		admin("action", "column_index", "table", "j_t", "column", "kode");
		assertTrue(admin("action", "get_table", "table", "j_t").contains("<td>j_t_kode</td><td>kode"));
		admin("action", "drop_index", "index", "j_t_kode");
		admin("action", "column_drop", "table", "j_t", "column", "kode");
		// Dropping the column also leaves no index of that name behind.
		assertNull(Server.value("SELECT indexname FROM pg_indexes WHERE indexname='j_t_kode'"));
		assertNull(column("j_t", "kode", "column_name"));

		// a new _order_ column numbers the rows, in the order of id when the view has none
		admin("action", "column_add", "table", "j_t", "column", "_order_", "type", "INTEGER", "size", "", "reftable", "");
		// The rows were inserted as b, a, c, so ids 1 to 3 give _order_ 1, 2, 3 in that order.
		assertEquals("[[b, 1], [a, 2], [c, 3]]", Arrays.deepToString(Server.query("SELECT name,_order_ FROM j_t ORDER BY id").toArray()));
		// and within each section, when the view that a site's module gives has sections
		Server.query("CREATE TABLE j_s (id SERIAL PRIMARY KEY, grp VARCHAR)");
		Server.query("INSERT INTO j_s(grp) VALUES('y'),('x'),('y')");
		// A module whose view of j_s has separator-row sections on grp, so _order_ numbering
		// restarts in each group.
		Module sections = new Module("j_sections") {
			@Override
			public ViewDef newViewDef(String name, Site site)
			{
				return name.equals("j_s") ? new ViewDef("j_s").setSectionDef(new SectionDef("grp", SectionDef.Type.SEPARATOR_ROWS, null)) : null;
			}
		};
		Site site = Site.getInstance(null); // the site of the first request
		// The module is added only for the column_add below and removed right after it.
		site.addModule(sections, new DBConnection(site));
		admin("action", "column_add", "table", "j_s", "column", "_order_", "type", "INTEGER", "size", "", "reftable", "");
		site.removeModule(sections);
		// By id the groups are y, x, y, so y gets 1 and 2 and x gets 1.
		assertEquals("[[y, 1], [x, 1], [y, 2]]", Arrays.deepToString(Server.query("SELECT grp,_order_ FROM j_s ORDER BY id").toArray()));
		admin("action", "table_drop", "table", "j_s");

		// generated code
		assertTrue(admin("action", "generate sql", "table", "j_t").contains("CREATE TABLE j_t ("));
		assertTrue(admin("action", "generate jdbctable", "table", "j_t").contains("new JDBCTable()"));

		// search for tables with a column
		assertTrue(admin("action", "search").contains("id=\"tables with column\""));
		// Lists every table that has the column, here the referencing table and the link table.
		String found = admin("action", "tables with column", "column", "j_u_id", "where", "");
		assertTrue(found.contains("j_t<br") && found.contains("j_t_j_u<br"), found);
		Server.query("INSERT INTO j_u(title) VALUES('u')");
		Server.query("UPDATE j_t SET j_u_id=(SELECT id FROM j_u) WHERE name='a'");
		// The where value is a condition on the column; only the row named 'a' has a value, so j_t
		// shows a count of 1 and j_t_j_u, which has no rows, shows none.
		found = admin("action", "tables with column", "column", "j_u_id", "where", " IS NOT NULL");
		assertTrue(found.contains("j_t(1)") && !found.contains("j_t_j_u("), found);

		// its rows in the admin__ view: quick edit, a column picker, lookups and the tables that reference it
		String rows = admin("action", "edit_table", "table", "j_t");
		// edit_table lists the rows through an admin__ view: quick edit, a column toggle and a
		// lookup link that shows j_u's title "u" for key 1.
		assertTrue(rows.contains("quick_edit(event,'admin__j_t')") && rows.contains("db_cmd=toggle_column&db_view_def=admin__j_t&db_column=name") && rows.contains("db_mode=READ_ONLY_FORM&db_key_value=1'});return false\" title=\"1\">u</a>"));
		// The edit form of the row named 'a' offers to add j_t_j_u rows.
		assertTrue(m_admin.get("/Views/admin__j_t?db_mode=EDIT_FORM&db_key_value=" + Server.value("SELECT id FROM j_t WHERE name='a'")).body().contains("go_add(this,'admin__j_t','j_t_j_u',"));

		// rows
		admin("action", "table_delete", "table", "j_t", "where", "name='b'");
		assertEquals("2", Server.value("SELECT count(*) FROM j_t"));
		admin("action", "truncate table", "table", "j_t");
		assertEquals("0", Server.value("SELECT count(*) FROM j_t"));

		// rename: the sequence and the referencing columns follow
		assertEquals("j_v", admin("action", "table_rename", "table", "j_u", "newname", "j_v"));
		assertEquals("j_v_id_seq", Server.value("SELECT sequence_name FROM information_schema.sequences WHERE sequence_name LIKE 'j_v%'"));
		// The foreign key column j_u_id was renamed along with the table, to j_v_id.
		assertEquals("j_v_id", column("j_t", "j_v_id", "column_name"));
		Server.query("INSERT INTO j_v(title) VALUES('v')"); // the renamed sequence numbers it
		// Tables that reference others are dropped before the tables they reference.
		for (String table : new String[] { "j_t_j_u", "j_t", "j_v" })
			admin("action", "table_drop", "table", table);
		assertNull(Server.value("SELECT table_name FROM information_schema.tables WHERE table_name LIKE 'j_t%' OR table_name='j_v'"));
	}

	@Test
	void generatedCodeAndSQLKeepTheColumnDefaults()
	{
		// The note default is written as SQL 'it''s', a quote doubled inside a literal.
		admin("action", "table_create", "table", "j_g", "columns", "made TIMESTAMP DEFAULT now(),flag BOOLEAN DEFAULT true,n INTEGER DEFAULT 0,note VARCHAR DEFAULT 'it''s'");
		String sql = admin("action", "generate sql", "table", "j_g");
		// The generated SQL quotes each column name and keeps the defaults as SQL text.
		assertTrue(sql.endsWith("(\"id\" SERIAL PRIMARY KEY, \"made\" TIMESTAMP DEFAULT now(), \"flag\" BOOLEAN DEFAULT true, \"n\" INTEGER DEFAULT 0, \"note\" VARCHAR DEFAULT 'it''s')"), sql);
		// Running the generated statement under a new name checks that it is valid SQL; j_h is
		// dropped at the end.
		Server.query(sql.substring(sql.indexOf("CREATE")).replace("j_g", "j_h"));
		String code = admin("action", "generate jdbctable", "table", "j_g");
		// In the Java code the string default is unquoted to "it's", the boolean becomes the
		// literal true and the integer stays a string, "0".
		assertTrue(code.endsWith("new JDBCTable()\n\t.add(new JDBCColumn(\"made\", Types.TIMESTAMP).setDefaultValue(\"now()\"))\n\t.add(new JDBCColumn(\"flag\", Types.BOOLEAN).setDefaultValue(true))"
			+ "\n\t.add(new JDBCColumn(\"n\", Types.INTEGER).setDefaultValue(\"0\"))\n\t.add(new JDBCColumn(\"note\", Types.VARCHAR).setDefaultValue(\"it's\"))"), code);
		// In the default form the apostrophe is HTML-escaped as &#39;.
		assertTrue(admin("action", "get default form", "table", "j_g", "column", "note").contains("value=\"it&#39;s\""));
		for (String table : new String[] { "j_g", "j_h" })
			admin("action", "table_drop", "table", table);
	}

	@Test
	void csvAndTabDelimitedFilesInTheWebApplicationsDirectory() throws IOException
	{
		Server.query("CREATE TABLE j_c (id SERIAL PRIMARY KEY, name VARCHAR, n INTEGER)");
		// A value with embedded double quotes and a NULL check how the export writes both.
		Server.query("INSERT INTO j_c(name,n) VALUES('a \"q\"',1),('b',NULL)");
		// the table pane's "export" and "import" open forms that post to the tasks
		String form = admin("action", "get_method_form", "class", "Admin", "method", "exportCSV", "table", "j_c");
		assertTrue(form.contains("name=\"method\" value=\"exportCSV\"") && form.contains("name=\"table\" value=\"j_c\"") && form.contains("name=\"filename\""));
		assertTrue(admin("method", "exportCSV", "class", "Admin", "table", "j_c", "filename", "j_c.csv").startsWith("export done"));
		// The export writes a header line, double-quotes strings with inner quotes escaped by
		// backslashes, leaves numbers bare and writes NULL as an empty field.
		assertEquals("name,n\n\"a \\\"q\\\"\",1\n\"b\",\n", Files.readString(Server.webapp.resolve("j_c.csv")));
		assertTrue(admin("action", "get_method_form", "class", "Admin", "method", "importCSV", "table", "j_d").contains("name=\"first_line\""));
		// With first_line "on" the header names the columns; j_d did not exist, so the import
		// creates it.
		assertTrue(admin("method", "importCSV", "class", "Admin", "table", "j_d", "filename", "j_c.csv", "first_line", "on").startsWith("import done"));
		// Importing the export back gives the original values, with the quotes and the null
		// intact.
		assertEquals("[[a \"q\", 1], [b, null]]", Arrays.deepToString(Server.query("SELECT name,n FROM j_d ORDER BY id").toArray()));
		Files.writeString(Server.webapp.resolve("j_e.csv"), "\"x, y\",5\n");
		// Without first_line the first line is data, and a quoted field containing a comma stays
		// one field.
		admin("method", "importCSV", "class", "Admin", "table", "j_c", "filename", "j_e.csv");
		assertEquals("5", Server.value("SELECT n FROM j_c WHERE name='x, y'"));

		// the nav bar's "Import": a tab-delimited file into a new table of the columns picked
		Files.writeString(Server.webapp.resolve("j_f.tsv"), "a\tb\tc\n1\tone\tx\n2\ttwo\ty\n");
		// The first step's form leads to step 2.
		assertTrue(admin("action", "import file").contains("name=\"step\" value=\"2\""));
		form = admin("action", "import file", "step", "2", "filename", "j_f.tsv", "id", "c1");
		// Step 2 answers with a script that fills element c1 with a column picker, guessing INT
		// for column a.
		assertTrue(form.startsWith("$('c1').innerHTML=") && form.contains("name=\"colc\"") && form.contains("name=\"a\" value=\"INT\""));
		// Step 3 creates the table with only the columns whose col<name> box is "on"; c is not
		// picked.
		admin("action", "import file", "step", "3", "filename", "j_f.tsv", "table", "j_f", "cola", "on", "a", "INT", "colb", "on", "b", "VARCHAR");
		assertEquals("[[1, one], [2, two]]", Arrays.deepToString(Server.query("SELECT a,b FROM j_f ORDER BY a").toArray()));
		assertNull(column("j_f", "c", "column_name"));
		// a row with empty trailing fields, and a column that is not picked though it has a type
		Files.writeString(Server.webapp.resolve("j_g.tsv"), "color\tn\tx\nred\t\t\n");
		// x has a type but no colx flag, so it is not created; the empty n field becomes null.
		admin("action", "import file", "step", "3", "filename", "j_g.tsv", "table", "j_g", "colcolor", "on", "color", "VARCHAR", "coln", "on", "n", "INT", "x", "VARCHAR");
		assertEquals("[[red, null]]", Arrays.deepToString(Server.query("SELECT color,n FROM j_g").toArray()));
		assertNull(column("j_g", "x", "column_name"));
		// lines with fewer fields than the columns, into a new table and under a first line that names fewer columns
		Files.writeString(Server.webapp.resolve("j_h.csv"), "name,n\nTea\n");
		// The first import creates j_h with columns name and n; Tea's missing n is stored as null.
		admin("method", "importCSV", "class", "Admin", "table", "j_h", "filename", "j_h.csv", "first_line", "on");
		Files.writeString(Server.webapp.resolve("j_h.csv"), "name\nMilk\n");
		// The second file names only the column name, and its row is still added.
		admin("method", "importCSV", "class", "Admin", "table", "j_h", "filename", "j_h.csv", "first_line", "on");
		assertEquals("[[Tea, null], [Milk, null]]", Arrays.deepToString(Server.query("SELECT name,n FROM j_h ORDER BY id").toArray()));
		for (String table : new String[] { "j_c", "j_d", "j_f", "j_g", "j_h" })
			admin("action", "table_drop", "table", table);
	}

	private String cache()
	{
		return admin("action", "get_view_def_cache");
	}

	@Test
	void viewDefinitionsAndTheCacheOfThem()
	{
		Server.query("CREATE TABLE j_w (id SERIAL PRIMARY KEY, name VARCHAR)");
		Server.query("INSERT INTO j_w(name) VALUES('b'),('a')");
		// create_view adds a row to _views_ whose id the following requests use.
		admin("action", "create_view", "view", "j_w");
		String id = Server.value("SELECT id FROM _views_ WHERE name='j_w'");
		assertTrue(admin("action", "get_nav_list", "display", "views").contains("new_tab('j_w','get_view&db_key_value=" + id + "')"));
		String form = admin("action", "get_view", "db_key_value", id);
		// The view's form offers go_add links for its columns and relationship defs.
		assertTrue(form.contains("name=\"default_order_by\"") && form.contains("go_add(this,'_views_','_columns_','column')") && form.contains("go_add(this,'_views_','_relationship_defs_','relationship def')"));

		// saving the view releases its cached definition: a new _order_ column follows the new order
		assertTrue(cache().contains("<td>j_w</td>"));
		// The update goes through /db, the generic data handler, as the Settings and view forms
		// do.
		m_admin.post("/db", "db_cmd", "update", "db_view_def", "_views_", "db_key_value", id, "default_order_by", "name");
		assertFalse(cache().contains("<td>j_w</td>"));
		admin("action", "column_add", "table", "j_w", "column", "_order_", "type", "INTEGER", "size", "", "reftable", "");
		// With default_order_by now set to name, a and b are numbered 1 and 2.
		assertEquals("[[a, 1], [b, 2]]", Arrays.deepToString(Server.query("SELECT name,_order_ FROM j_w ORDER BY _order_").toArray()));

		// so does adding one of its columns, of the type the row names
		m_admin.get("/Views/j_w?db_mode=LIST");
		// The type column names the column class; TextAreaColumn makes the edit form use a
		// textarea, and display_name changes the list's sort label.
		m_admin.post("/db", "db_cmd", "insert", "db_view_def", "_columns_", "_views__id", id, "name", "name", "display_name", "Title", "type", "db.column.TextAreaColumn");
		assertTrue(m_admin.get("/Views/j_w?db_mode=LIST").body().contains("sort by Title"));
		assertTrue(m_admin.get("/Views/j_w?db_mode=EDIT_FORM&db_key_value=1").body().contains("<textarea name=\"name\""));

		// and adding or deleting one of its relationship defs
		m_admin.post("/db", "db_cmd", "insert", "db_view_def", "_relationship_defs_", "_views__id", id, "many_view_def_name", "j_x");
		assertFalse(cache().contains("<td>j_w</td>"));
		m_admin.get("/Views/j_w?db_mode=LIST");
		// The relationship def just added is deleted by its id.
		m_admin.post("/db", "db_cmd", "delete", "db_view_def", "_relationship_defs_", "db_key_value", Server.value("SELECT id FROM _relationship_defs_ WHERE _views__id=" + id));
		assertFalse(cache().contains("<td>j_w</td>"));

		// the cache list removes one, clear_cache all
		m_admin.get("/Views/j_w?db_mode=LIST");
		// Passing remove drops that entry from the cache list.
		assertFalse(admin("action", "get_view_def_cache", "remove", "j_w").contains("<td>j_w</td>"));
		admin("action", "clear_cache");
		// An empty cache renders as an empty bordered table.
		assertEquals("<table border=\"1\"></table>", cache());
		Server.query("DELETE FROM _views_ WHERE id=" + id);
		admin("action", "table_drop", "table", "j_w");
	}

	@Test
	void siteDefWritesAndReadsTheViewDefinitions() throws IOException
	{
		admin("action", "create_view", "view", "j_sd");
		admin("action", "sitedef_write");
		// site.def holds each table in a COPY-style block: a header naming the table and its
		// columns, data lines, and a "\." line that ends the block.
		String def = Files.readString(Server.webapp.resolve("site.def"));
		assertTrue(def.startsWith("_views_(id,name,") && def.contains(",'j_sd','add','f',") && def.contains("\\.\n_columns_(id,") && def.endsWith("\\.\n"), def);
		Server.query("DELETE FROM _views_ WHERE name='j_sd'");
		admin("action", "sitedef_read");
		// Reading site.def back restores the deleted row; "from" is quoted because FROM is an SQL
		// keyword.
		assertEquals("j_sd", Server.value("SELECT \"from\" FROM _views_ WHERE name='j_sd'"));
		// the tables read back take new rows
		admin("action", "create_view", "view", "j_sd2");
		// A view created after the read-back still gets added next to it, making two.
		assertEquals("2", Server.value("SELECT count(*) FROM _views_ WHERE name LIKE 'j_sd%'"));
		Server.query("DELETE FROM _views_ WHERE name LIKE 'j_sd%'");
	}

	@Test
	void theSqlConsoleAndTheSessionState()
	{
		Server.query("CREATE TABLE j_q (id SERIAL PRIMARY KEY, name VARCHAR)");
		// A statement that returns no rows answers "empty results".
		assertEquals("empty results", admin("action", "sql", "sql", "INSERT INTO j_q(name) VALUES('a')"));
		assertTrue(admin("action", "sql", "sql", "SELECT name FROM j_q").contains("<tr><th>name</th></tr><tr><td>a</td></tr></table>"));
		// A failing statement answers with the exception text, which includes the SQL.
		assertEquals("java.lang.RuntimeException: SELECT nope FROM j_q", admin("action", "sql", "sql", "SELECT nope FROM j_q"));
		// The last SQL is kept in the session and fills the SQL form again.
		assertTrue(admin("action", "get sql form").contains(">SELECT nope FROM j_q</textarea>"));
		String state = admin("action", "get state");
		// The state pane lists session attributes, the Nightly entry and the ViewDef cache.
		assertTrue(state.contains("<td>sql</td><td>SELECT nope FROM j_q</td>") && state.contains("<td>Nightly</td>") && state.contains("<h3>ViewDef Cache</h3>"));
		assertFalse(admin("action", "get_session_attributes", "remove", "sql").contains("<td>sql</td>"));
		// Once the sql attribute is removed, the form's textarea is empty.
		assertTrue(admin("action", "get sql form").contains("></textarea>"));
		admin("action", "table_drop", "table", "j_q");
	}

	@Test
	void modulePanesTasksAndObjects()
	{
		String pane = admin("action", "get_module", "module", "People");
		assertTrue(pane.contains("<h3>Tasks</h3>") && pane.contains("get_method_form&module=People&method=syncUserRoles"));
		assertEquals("module j_none not found", admin("action", "get_module", "module", "j_none"));
		String form = admin("action", "get_method_form", "module", "People", "method", "syncUserRoles");
		// Task forms name their arguments arg0, arg1 and so on; arg0 is the "add default role"
		// checkbox.
		assertTrue(form.contains("name=\"module\" value=\"People\"") && form.contains("name=\"arg0\"> add default role"));
		Server.query("INSERT INTO people(user_name,first) VALUES('j_p','J'),('j_p2','J')");
		// With arg0 "on", each person gets the default role "user".
		assertEquals("People.syncUserRoles done", admin("method", "syncUserRoles", "module", "People", "arg0", "on"));
		assertEquals("user", Server.value("SELECT role FROM user_roles WHERE user_name='j_p'"));
		Server.query("DELETE FROM user_roles WHERE user_name='j_p2'");
		// Without arg0 no default role is added, so j_p2, whose role was deleted, stays without
		// one.
		assertEquals("People.syncUserRoles done", admin("method", "syncUserRoles", "module", "People"));
		assertNull(Server.value("SELECT role FROM user_roles WHERE user_name='j_p2'"));
		Server.query("DELETE FROM user_roles WHERE user_name='j_p'");
		Server.query("DELETE FROM people WHERE user_name LIKE 'j_p%'");

		// a task without a form, from the nav bar
		Server.query("CREATE TABLE j_id_map (old_id INT, new_id INT)");
		// A task without arguments runs directly and drops tables named like j_id_map.
		assertEquals("Admin.dropAllIdMapTables done", admin("method", "dropAllIdMapTables", "class", "Admin"));
		assertNull(column("j_id_map", "old_id", "column_name"));

		// the file checks of FileColumn, which the site lists; a class that it does not list has no task forms
		assertTrue(admin("action", "get_nav_list").contains("get_method_form&class=FileColumn&method=checkFilesNotInDatabase"));
		Server.query("UPDATE people SET picture='j_none.png' WHERE user_name='admin'");
		// The picture file named for admin does not exist, so the check reports it as missing,
		// with a count of 1.
		assertTrue(admin("method", "checkFilesInDatabase", "class", "FileColumn", "arg0", "people", "arg1", "picture").contains("<td>j_none.png</td><td>1</td><td>missing</td>"));
		Server.query("UPDATE people SET picture=NULL WHERE user_name='admin'");
		// Schema is a class that the site does not list, so its task form is empty.
		assertEquals("", admin("action", "get_method_form", "class", "Schema", "method", "diff"));

		assertTrue(admin("action", "get_object", "object", "_roles_").contains("<td>people</td>"));
	}

	@Test
	void theFileManager() throws IOException
	{
		Files.writeString(Server.webapp.resolve("j_page.html"), "<p>hi</p>");
		String root = admin("action", "get file manager");
		// The listing links files and subfolders but hides WEB-INF.
		assertTrue(root.contains("edit file&file=j_page.html") && root.contains("dir=META-INF") && !root.contains("WEB-INF"));
		admin("action", "create directory", "dir", "j_dir");
		admin("action", "create directory", "path", "j_dir", "dir", "sub");
		// An upload is posted as multipart; the reply is a script that refreshes element c1.
		assertEquals("$('c1').replace()", m_admin.postFile("/admin", "file", "j_up.png", new byte[] { 1, 2, 3 }, "action", "file manager", "dir", "j_dir", "id", "c1").body());
		assertArrayEquals(new byte[] { 1, 2, 3 }, Files.readAllBytes(Server.webapp.resolve("j_dir/j_up.png")));
		String dir = admin("action", "get file manager", "dir", "j_dir");
		// The subfolder link URL-encodes its path, "/" as %2F, and an image is shown through
		// encodeURI inside HTML-escaped quotes.
		assertTrue(dir.contains("get file manager&dir=j_dir%2Fsub','sub')") && dir.contains("<img src=&quot;'+encodeURI('/j_dir/j_up.png')+'&quot; />"));
		// The file's text is HTML-escaped inside a textarea that code_mirror turns into an editor.
		assertTrue(admin("action", "edit file", "file", "j_page.html").contains(">&lt;p&gt;hi&lt;/p&gt;</textarea><script>code_mirror('data','xml',true);"));
		assertEquals("dialog_alert('','file saved');", admin("action", "write file", "file", "j_page.html", "data", "<p>bye</p>"));
		assertEquals("<p>bye</p>", Files.readString(Server.webapp.resolve("j_page.html")));
	}

	@Test
	void theFileManagerKeepsToTheSiteFolderAndQuotesNames() throws IOException
	{
		// names with an apostrophe stay inside the script literals of the listing
		Files.createDirectories(Server.webapp.resolve("j_q/it's"));
		Files.writeString(Server.webapp.resolve("j_q/it's.html"), "x");
		// The apostrophe in the element id is escaped as \' in the script reply.
		assertEquals("$('it\\'s').replace()", m_admin.postFile("/admin", "file", "Bob's.png", new byte[] { 1 }, "action", "file manager", "dir", "j_q", "id", "it's").body());
		String list = admin("action", "get file manager", "dir", "j_q");
		assertTrue(list.contains("'it\\'s')") && list.contains("encodeURI('/j_q/Bob\\'s.png')") && list.contains("file=j_q/it\\'s.html')"), list);
		// paths that lead out of the site folder are refused
		Path outside = Server.webapp.resolveSibling("j_outside.html");
		Files.writeString(outside, "kept");
		// Writing outside the site folder is ignored, so the outside file keeps "kept".
		admin("action", "write file", "file", "../j_outside.html", "data", "over");
		assertFalse(admin("action", "edit file", "file", "../j_outside.html").contains("kept"));
		assertEquals("kept", Files.readString(outside));
		Files.deleteIfExists(Server.webapp.resolveSibling("j_out.png"));
		// An upload into ".." creates nothing beside the site folder.
		m_admin.postFile("/admin", "file", "j_out.png", new byte[] { 1 }, "action", "file manager", "dir", "..", "id", "c1");
		assertFalse(Files.exists(Server.webapp.resolveSibling("j_out.png")));
		// Listing ".." does not show the folder that contains the site folder.
		assertFalse(admin("action", "get file manager", "dir", "..").contains("test-webapp"));
		// A new directory name that climbs out of the folder is refused as well.
		admin("action", "create directory", "path", "j_q", "dir", "../../j_made");
		assertFalse(Files.exists(Server.webapp.resolveSibling("j_made")));
	}

	/**
	 * Saves the setting as the Settings pane does: a new row, a changed row, or with a null value the row deleted.
	 * @return the former value, null when there was no row
	 */
	private String setting(String name, String value)
	{
		// Null when no setting has this name, which selects the insert branch below.
		String id = Server.value("SELECT id FROM _settings_ WHERE name='" + name + "'");
		String old = Server.value("SELECT value FROM _settings_ WHERE name='" + name + "'");
		// A null value deletes the row, which is how the tests restore a setting that did not
		// exist before.
		if (value == null)
			m_admin.post("/db", "db_cmd", "delete", "db_view_def", "_settings_", "db_key_value", id);
		else if (id == null)
			m_admin.post("/db", "db_cmd", "insert", "db_view_def", "_settings_", "name", name, "value", value);
		else
			m_admin.post("/db", "db_cmd", "update", "db_view_def", "_settings_", "db_key_value", id, "name", name, "value", value);
		return old;
	}

	@Test
	void logsFromTheLogPathSetting() throws IOException
	{
		// A fresh temporary folder, so the first "get logs" finds no logs in it.
		Path logs = Files.createTempDirectory("j_logs");
		String old = setting("log path", logs.toString());
		try {
			assertTrue(m_admin.get("/admin").body().contains("new_tab('Logs','get logs')"));
			assertEquals("<table border=\"1\"><tr><td valign=\"top\">no logs found in " + logs, admin("action", "get logs"));
			Files.writeString(logs.resolve("j.log"), "one\ntwo\n");
			// Each log file gets a link that loads it into the log element.
			assertTrue(admin("action", "get logs").contains("$('log').replace('admin?action=get log&log=j.log')"));
			// A log's text is returned inside pre.
			assertEquals("<pre>one\ntwo\n</pre>", admin("action", "get log", "log", "j.log"));
			Files.writeString(logs.resolveSibling("j_other.log"), "secret");
			// A log name that leads out of the log folder does not return the other file's
			// contents.
			assertFalse(admin("action", "get log", "log", "../j_other.log").contains("secret"));
		}
		finally {
			// Restored in finally so that a failing assertion does not leave the setting changed.
			setting("log path", old);
		}
		// Once the setting is restored, the Logs tab is gone; this holds when there was no log
		// path before the test.
		assertFalse(m_admin.get("/admin").body().contains("get logs"));
	}

	@Test
	void backupRunsTheBackupCommandAndMailsWhenItFails() throws Exception
	{
		Path script = Server.webapp.resolve("j_backup.sh");
		// The script writes to a temporary file and renames it, so j_backup.out exists only once
		// its content is complete.
		Files.writeString(script, "#!/bin/sh\necho saved > j_backup.tmp && mv j_backup.tmp j_backup.out\n");
		// Execute permission is set through POSIX file permissions, so this test needs a POSIX
		// file system.
		Files.setPosixFilePermissions(script, PosixFilePermissions.fromString("rwxr-xr-x"));
		String old_cmd = setting("backup cmd", "j_backup.sh");
		String old_email = setting("contact email", "j_admin@example.com");
		try {
			// The action answers with an empty body, and the polling below waits for the backup to
			// finish afterwards.
			assertEquals("", admin("action", "backup"));
			Path out = Server.webapp.resolve("j_backup.out");
			// Up to 50 polls of 100 ms, at most about 5 seconds, for the output to appear.
			for (int i = 0; i < 50 && !Files.exists(out); i++)
				Thread.sleep(100);
			assertEquals("saved\n", Files.readString(out));
			// The number of mails received so far, so that the next mail is found at this index.
			int mails = Server.mail.getReceivedMessages().length;
			setting("backup cmd", "j_missing.sh");
			// A missing command fails, and a mail about the failure goes to the contact email.
			admin("action", "backup");
			MimeMessage[] messages = Server.mail.getReceivedMessages();
			assertEquals(mails + 1, messages.length);
			assertEquals("Back end backup failed", messages[mails].getSubject());
			assertEquals("j_admin@example.com", messages[mails].getAllRecipients()[0].toString());
		}
		finally {
			setting("backup cmd", old_cmd);
			setting("contact email", old_email);
		}
	}
}

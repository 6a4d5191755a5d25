package backend;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * The remote tools of the admin console and the /remote servlet, between this site and itself by its localhost URL.
 */
class RemoteTest
{
	/**
	 * JUnit makes a new instance for each test method by default, so each test logs in its own
	 * admin client.
	 */
	private final Server.Client m_admin = Server.admin();
	private final String m_site = "127.0.0.1:" + Server.port;

	/**
	 * Posts the form to /admin as the logged-in admin and returns only the body text.
	 */
	private String admin(String... names_and_values)
	{
		return m_admin.post("/admin", names_and_values).body();
	}

	private static String rows(String sql)
	{
		// deepToString turns the rows into text such as [[1, a's, t]], with SQL NULL shown as
		// null.
		return Arrays.deepToString(Server.query(sql).toArray());
	}

	@BeforeEach
	void allowRemoteAccess()
	{
		m_admin.get("/admin"); // the browser follows the login's redirect
		Server.query("CREATE TABLE j_par (id SERIAL PRIMARY KEY, name VARCHAR, ok BOOLEAN)");
		Server.query("CREATE TABLE j_kid (id SERIAL PRIMARY KEY, j_par_id INTEGER REFERENCES j_par(id), note VARCHAR)");
		// The doubled quote stores a's. The second parent has a NULL ok, and the single child row
		// points at parent 2.
		Server.query("INSERT INTO j_par(name,ok) VALUES('a''s',true),('b',NULL)");
		Server.query("INSERT INTO j_kid(j_par_id,note) VALUES(2,'of b')");
		// The message confirms that access was off before this toggle.
		assertEquals("remote access to this site is now allowed", admin("action", "toggle_remote"));
	}

	@AfterEach
	void disallowRemoteAccess()
	{
		// This fails if a test leaves access off; a test that turns it off turns it back on in a
		// finally block.
		assertEquals("remote access to this site is now not allowed", admin("action", "toggle_remote"));
		// IF EXISTS is used because one test drops j_kid itself, and j_par2 is only created by the
		// import test.
		Server.query("DROP TABLE IF EXISTS j_kid, j_par, j_par2");
	}

	@Test
	void theRemoteServletOnlyAnswersWhileRemoteAccessIsAllowed()
	{
		// A client with no login, so /remote is reached without a session.
		Server.Client anyone = new Server.Client();
		assertTrue(m_admin.get("/admin").body().contains(">don't allow remote access to this site<"));
		String schema = anyone.get("/remote?action=get_schema").body();
		// The schema is XML, and the j_par_id column carries its foreign key target as
		// primarytable.
		assertTrue(schema.startsWith("<database><table name=\"_columns_\">") && schema.contains("<table name=\"j_kid\">\n<column name=\"id\" type=\"4\" size=\"10\"></column>\n<column name=\"j_par_id\" type=\"4\" size=\"10\" primarytable=\"j_par\"></column>\n<column name=\"note\" type=\"12\""), schema);
		// The export is a header of the table and its columns, then one line per row with quotes
		// doubled, booleans as 't' and NULL bare, ended by a \. line.
		assertEquals("j_par(id,name,ok)\n1,'a''s','t'\n2,'b',NULL\n\\.\n", anyone.get("/remote?action=export&from=j_par&columns=*").body());
		// An empty size and a reftable add an INTEGER column with a foreign key to j_par.
		anyone.post("/remote", "action", "column_add", "table", "j_kid", "column", "j_par2_id", "type", "INTEGER", "size", "", "reftable", "j_par");
		assertEquals("[[j_par]]", rows("SELECT ccu.table_name FROM information_schema.key_column_usage kcu JOIN information_schema.constraint_column_usage ccu USING (constraint_name) WHERE kcu.table_name='j_kid' AND kcu.column_name='j_par2_id'"));
		// against itself, the schema tools find nothing to create
		assertEquals(200, anyone.post("/remote", "action", "schema_columns_create", "table", "j_par", "url", "http://" + m_site).statusCode());
		assertEquals(200, anyone.post("/remote", "action", "schema_table_create", "table", "j_none", "url", "http://" + m_site).statusCode());
		// j_par still has its three columns, so the column tool added none.
		assertEquals("[[id], [name], [ok]]", rows("SELECT column_name FROM information_schema.columns WHERE table_name='j_par' ORDER BY ordinal_position"));
		anyone.post("/remote", "action", "table_drop", "table", "j_kid");
		// A null result means no table is named j_kid any longer.
		assertNull(Server.value("SELECT table_name FROM information_schema.tables WHERE table_name='j_kid'"));

		// Turns access off partway through; the finally turns it back on, so the toggle after the
		// test finds it on.
		admin("action", "toggle_remote");
		try {
			assertEquals("", anyone.get("/remote?action=get_schema").body());
			assertEquals("", anyone.get("/remote?action=export&from=j_par&columns=*").body());
			anyone.post("/remote", "action", "table_drop", "table", "j_par");
			// Both rows remain, so the drop sent while access was off had no effect.
			assertEquals("2", Server.value("SELECT count(*) FROM j_par"));
		}
		finally {
			admin("action", "toggle_remote");
		}
	}

	@Test
	void schemaDiffFindsNoDifferenceWithItself() throws IOException
	{
		String form = admin("action", "get_schema_diff_form");
		assertTrue(form.contains("$('results').replace('admin?action=schema_diff&url='+$('url').value)") && form.contains("<div id=\"results\"></div>"), form);
		// Only the header row and the script come back, with no difference rows between them.
		assertEquals("<table border=\"1\"><tr><th>table</th><th>column</th><th>local</th><th>remote</th></tr><script>function schema_diff(){$('results').replace('admin?action=schema_diff&url=http://" + m_site + "');}</script></table>", admin("action", "schema_diff", "url", "http://" + m_site));
		// a schema that names a document type definition elsewhere is read without fetching it
		Files.writeString(Server.webapp.resolve("j_schema.xml"), "<!DOCTYPE database SYSTEM \"http://127.0.0.1:1/database.dtd\"><database></database>");
		// That schema declares no tables, so j_par, which this site has, is listed as a
		// difference.
		assertTrue(admin("action", "schema_diff", "url", "http://" + m_site + "/j_schema.xml?").contains("<td>j_par</td>"));
	}

	@Test
	void importTableMapsTheIdsOfTheRowsItCopies()
	{
		assertTrue(admin("action", "get_method_form", "class", "Admin", "method", "importTable").contains("name=\"arg4\"> map ids"));
		// The arguments are the site, the source table, the target table, the columns, and the map
		// ids checkbox as arg4.
		assertEquals("Admin.importTable done", admin("method", "importTable", "class", "Admin", "arg0", m_site, "arg1", "j_par", "arg2", "j_par", "arg3", "*", "arg4", "on"));
		admin("method", "importTable", "class", "Admin", "arg0", m_site, "arg1", "j_kid", "arg2", "j_kid", "arg3", "*", "arg4", "on");
		// Importing j_par into itself adds copies with new ids 3 and 4.
		assertEquals("[[1, a's, t], [2, b, null], [3, a's, t], [4, b, null]]", rows("SELECT * FROM j_par ORDER BY id"));
		// The copied child's parent id 2 was mapped to the new id 4 through j_par_id_map.
		assertEquals("[[2, of b], [4, of b]]", rows("SELECT j_par_id,note FROM j_kid ORDER BY id"));
		assertEquals("[[2, 4]]", rows("SELECT old_id,new_id FROM j_par_id_map WHERE old_id=2"));
		assertEquals("Admin.dropAllIdMapTables done", admin("method", "dropAllIdMapTables", "class", "Admin"));
		// The pattern matches every map table of a j_ table, so none of them remain.
		assertNull(Server.value("SELECT table_name FROM information_schema.tables WHERE table_name LIKE 'j_%_id_map'"));

		// into another table, emptied first, of the columns named
		Server.query("CREATE TABLE j_par2 (id SERIAL PRIMARY KEY, name VARCHAR, ok BOOLEAN)");
		Server.query("INSERT INTO j_par2(name) VALUES('old')");
		// arg5 empties the target first, so the 'old' row is gone. Only name is copied, so ok
		// stays null for all four rows j_par holds by then.
		admin("method", "importTable", "class", "Admin", "arg0", m_site, "arg1", "j_par", "arg2", "j_par2", "arg3", "name", "arg5", "on");
		assertEquals("[[a's, null], [b, null], [a's, null], [b, null]]", rows("SELECT name,ok FROM j_par2 ORDER BY id"));
	}

	@Test
	void exportViewsHasTheOtherSiteImportThem()
	{
		admin("action", "create_view", "view", "j_rv");
		// The export runs between sitedef_write and sitedef_read; the read in finally brings j_rv
		// back, which the count after the block shows.
		admin("action", "sitedef_write");
		try {
			assertEquals("Admin.exportViews done", admin("method", "exportViews", "class", "Admin", "arg0", m_site));
			// the other site, being this one, replaced its views by this one's, none once it had deleted them
			assertEquals("0", Server.value("SELECT count(*) FROM _views_"));
		}
		finally {
			admin("action", "sitedef_read");
		}
		assertEquals("1", Server.value("SELECT count(*) FROM _views_ WHERE name='j_rv'"));
		// Deletes the view this test created, since the teardown does not.
		Server.query("DELETE FROM _views_ WHERE name='j_rv'");
	}
}

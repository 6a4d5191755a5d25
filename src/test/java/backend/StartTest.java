/*
 * Checks a running server over HTTP through Server.Client. A first request to / must redirect to
 * /index.jsp and leave the framework's tables in the public schema. The admin console must offer a
 * login form and show its SQL tab only after the right password. Logging out must bring back the
 * login form.
 */
package backend;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.http.HttpResponse;
import java.sql.Connection;
import java.sql.ResultSet;
import java.util.TreeSet;

import org.junit.jupiter.api.Test;

class StartTest
{
	@Test
	void theFirstRequestBuildsTheTablesAndSlashGoesToTheDefaultPage() throws Exception
	{
		// The test expects this request to leave behind the tables checked below, so it runs
		// before the metadata query.
		HttpResponse<String> response = new Server.Client().get("/");
		assertEquals(302, response.statusCode());
		assertEquals("/index.jsp", response.headers().firstValue("Location").get());
		TreeSet<String> tables = new TreeSet<String>();
		// Only base tables (type TABLE) in the public schema are listed, so views with the same
		// names would not count.
		try (Connection connection = Server.database.connect(); ResultSet rs = connection.getMetaData().getTables(null, "public", null, new String[] { "TABLE" })) {
			while (rs.next()) {
				tables.add(rs.getString("TABLE_NAME"));
			}
		}
		// Each expected name is checked for presence rather than the set being compared exactly,
		// so tables other tests create do not break this one.
		for (String table : new String[] { "_columns_", "_modules_", "_relationship_defs_", "_roles_", "_settings_", "_views_", "designs", "designs_css_files", "designs_items", "designs_js_files", "pages", "pages_items", "people", "user_roles" }) {
			assertTrue(tables.contains(table), table);
		}
		assertTrue(new Server.Client().get("/index.jsp").body().contains("class=\"navbar"));
	}

	@Test
	void theAdminConsoleAsksForALoginAndTakesOnlyTheRightPassword()
	{
		Server.Client client = new Server.Client();
		assertTrue(client.get("/admin").body().contains("action=\"j_security_check\""));
		// A wrong password stays on the login page with an error text, and the console still hides
		// its SQL tab for this client.
		HttpResponse<String> response = client.post("/j_security_check", "j_username", "admin", "j_password", "wrong");
		assertTrue(response.body().contains("The user name or the password is wrong."));
		assertFalse(client.get("/admin").body().contains("new_tab('SQL'"));
		response = client.post("/j_security_check", "j_username", "admin", "j_password", "admin");
		// The right password answers with a 303 redirect, and the same client then sees the
		// console.
		assertEquals(303, response.statusCode());
		assertTrue(client.get("/admin").body().contains("new_tab('SQL'"));
	}

	@Test
	void logoutEndsTheSession()
	{
		Server.Client client = Server.admin();
		assertTrue(client.get("/admin").body().contains("new_tab('SQL'"));
		// Logout redirects to the default page, and the next /admin request gets the login form
		// again.
		HttpResponse<String> response = client.get("/logout");
		assertEquals(302, response.statusCode());
		assertEquals("/index.jsp", response.headers().firstValue("Location").get());
		assertTrue(client.get("/admin").body().contains("action=\"j_security_check\""));
	}
}

/*
 * Builds a design and three pages through the /db insert form, then fetches them as an anonymous
 * visitor and as the administrator to check the served HTML. It then edits and deletes rows and
 * checks that what is served follows each change. insert is the shared helper: it prefixes the
 * fixed form fields, posts, fails on any body that contains "error", and returns the new row's id.
 * The p_notes table is created with plain SQL so that a page item of type view has a row to show.
 */
package db;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import backend.Server;

class PagesTest
{
	/**
	 * Builds the form as name, value pairs: db_cmd=insert and db_view_def=table come first, then
	 * the caller's pairs are copied after them. For example, insert(admin, "pages", "name",
	 * "p_home") posts six strings.
	 */
	static String insert(Server.Client admin, String table, String... names_and_values)
	{
		String[] form = new String[names_and_values.length + 4];
		form[0] = "db_cmd";
		form[1] = "insert";
		form[2] = "db_view_def";
		form[3] = table;
		System.arraycopy(names_and_values, 0, form, 4, names_and_values.length);
		String body = admin.post("/db", form).body();
		assertFalse(body.contains("error"), body);
		// The returned id is the table's largest id, which is the inserted row as long as no other
		// row with a larger id is added at the same time.
		return Server.value("SELECT max(id) FROM " + table);
	}

	@Test
	void pagesAndDesignsAreMadeInTheirViewsAndServed()
	{
		Server.Client admin = Server.admin();
		String pane = admin.get("/admin?action=get_module&module=Pages").body();
		assertTrue(pane.contains("/Views/designs?") && pane.contains("/Views/pages?"), pane);
		Server.query("CREATE TABLE p_notes (id SERIAL PRIMARY KEY, note VARCHAR)");
		Server.query("INSERT INTO p_notes (note) VALUES ('first note')");
		String design = insert(admin, "designs", "name", "p_design");
		// The three design items go in this order: opening div, page slot, closing div. The page's
		// own content is later expected between the two divs.
		insert(admin, "designs_items", "designs_id", design, "type", "html", "data", "<div id=\"p_top\">");
		insert(admin, "designs_items", "designs_id", design, "type", "page");
		insert(admin, "designs_items", "designs_id", design, "type", "html", "data", "</div>");
		insert(admin, "designs_css_files", "designs_id", design, "filename", "p_style");
		insert(admin, "designs_js_files", "designs_id", design, "filename", "p_script");
		String page = insert(admin, "pages", "name", "p_home", "designs_id", design);
		insert(admin, "pages_items", "pages_id", page, "type", "html", "data", "<p>welcome</p>");
		insert(admin, "pages_items", "pages_id", page, "type", "view", "data", "p_notes");
		// This page has no design and has its own url, so it is served bare at /p/plain.
		String plain = insert(admin, "pages", "name", "p_plain", "url", "/p/plain");
		insert(admin, "pages_items", "pages_id", plain, "type", "html", "data", "<p>plain</p>");
		// A role on a page makes a visitor get the login form, which posts to j_security_check,
		// while the administrator sees the content.
		String secret = insert(admin, "pages", "name", "p_secret", "role", "administrator");
		insert(admin, "pages_items", "pages_id", secret, "type", "html", "data", "<p>secret</p>");

		Server.Client visitor = new Server.Client();
		String html = visitor.get("/p_home").body();
		assertTrue(html.startsWith("<!DOCTYPE html><html><head>"), html);
		assertTrue(html.contains("<link rel=\"stylesheet\" href=\"/css/p_style.css\">") && html.contains("<script src=\"/js/p_script.js\">"), html);
		// (?s) lets .* cross line breaks, so this checks the order: design div, html item, view
		// row, closing div.
		assertTrue(html.matches("(?s).*<div id=\"p_top\"><p>welcome</p>.*first note.*</div>.*"), html);
		assertEquals("<p>plain</p>", visitor.get("/p/plain").body());
		assertTrue(visitor.get("/p_secret").body().contains("action=\"j_security_check\""));
		assertTrue(admin.get("/p_secret").body().contains("<p>secret</p>"));

		// an edited page is served as edited: without its design, also under its new url, and for its role only
		String response = admin.post("/db", "db_cmd", "update", "db_view_def", "pages", "db_key_value", page, "name", "p_home", "url", "/p/home", "designs_id", "", "role", "").body();
		assertFalse(response.contains("error"), response);
		assertTrue(visitor.get("/p_home").body().startsWith("<p>welcome</p>"));
		assertTrue(visitor.get("/p/home").body().startsWith("<p>welcome</p>"));
		// Giving the plain page a role sends the visitor to the login form there as well.
		admin.post("/db", "db_cmd", "update", "db_view_def", "pages", "db_key_value", plain, "name", "p_plain", "url", "/p/plain", "role", "administrator");
		assertTrue(visitor.get("/p/plain").body().contains("action=\"j_security_check\""));
		// an edited design is served as edited
		admin.post("/db", "db_cmd", "update", "db_view_def", "designs_css_files", "db_key_value", Server.value("SELECT max(id) FROM designs_css_files"), "filename", "p_other");
		admin.post("/db", "db_cmd", "update", "db_view_def", "designs", "db_key_value", design, "name", "p_design2");
		// The page is saved with its design id again after the design edits, and the served page
		// then links the renamed css file.
		admin.post("/db", "db_cmd", "update", "db_view_def", "pages", "db_key_value", page, "name", "p_home", "url", "/p/home", "designs_id", design);
		assertTrue(visitor.get("/p/home").body().contains("/css/p_other.css"));
		// a deleted page is no longer served
		admin.post("/db", "db_cmd", "delete", "db_view_def", "pages", "db_key_value", page);
		// After the delete, the old url gets the not found reply.
		assertTrue(visitor.get("/p/home").body().contains("not found"));
	}
}

/*
 * Checks people, accounts and roles end to end over HTTP. Each test adds its own person through
 * the people form and acts as that person, as the administrator or as an anonymous client. It then
 * reads the people and user_roles tables with SQL to see what was stored. The helpers build the
 * form posts: add returns the new id, save sends the edit form, logsIn reports whether a fresh
 * login is answered with a redirect, roles joins a person's roles, and storedSalted checks the
 * format of the password column.
 */
package db;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import jakarta.mail.internet.MimeMessage;

import org.junit.jupiter.api.Test;

import backend.Server;

/**
 * People, roles and accounts, run over HTTP as the login form, the user menu, the people forms and
 * the admin console send them.
 */
class PeopleTest
{
	/**
	 * Adds a person through the people add form; the password is the user name.
	 * @return the id
	 */
	private static String add(Server.Client admin, String user_name)
	{
		// The password equals the user name, so a test can log in as the new person right away.
		admin.post("/db", "db_cmd", "insert", "db_view_def", "people", "first", user_name, "last", "P", "email", user_name + "@example.com", "user_name", user_name, "password", user_name);
		// The user name is escaped, so a name such as p_o'neil still gives a valid SQL literal.
		return Server.value("SELECT id FROM people WHERE user_name='" + DBConnection.escape(user_name) + "'");
	}

	/**
	 * Saves the edit form of the people list, with the active check box on or off.
	 */
	private static void save(Server.Client admin, String id, String user_name, boolean active)
	{
		// The active box is sent as on only when it is checked. db_boolean1 names the box in both
		// cases, and leaving out active stores false, as the deactivate checks show.
		if (active) {
			admin.post("/db", "db_cmd", "update", "db_view_def", "people", "db_key_value", id, "first", "Edited", "user_name", user_name, "active", "on", "db_boolean1", "active");
		}
		else {
			admin.post("/db", "db_cmd", "update", "db_view_def", "people", "db_key_value", id, "first", "Edited", "user_name", user_name, "db_boolean1", "active");
		}
	}

	private static boolean logsIn(String user_name, String password)
	{
		Server.Client client = new Server.Client();
		client.get("/admin");
		// Only a 303 answer counts as a successful login; any other status counts as failure.
		return client.post("/j_security_check", "j_username", user_name, "j_password", password).statusCode() == 303;
	}

	private static String roles(String id)
	{
		// Gives user_name:role pairs sorted by role, for example "p_roles:people,p_roles:user".
		// With no rows the aggregate is NULL, which the tests check with assertNull.
		return Server.value("SELECT string_agg(user_name || ':' || role, ',' ORDER BY role) FROM user_roles WHERE people_id=" + id);
	}

	/** @return whether the password of the person that where finds is stored as salt, iterations and PBKDF2 hash */
	private static boolean storedSalted(String where)
	{
		// The pattern needs 64 hex characters, then $20000$, then 40 hex characters. PostgreSQL's
		// ~ yields t or f, and only t counts.
		return "t".equals(Server.value("SELECT password ~ '^[0-9a-f]{64}[$]20000[$][0-9a-f]{40}$' FROM people WHERE " + where));
	}

	/** what the "change" button of the password in an edit form posts */
	private static String setPassword(Server.Client client, String id, String password)
	{
		// The person is named by the id field here, not by db_key_value.
		return client.post("/db", "db_cmd", "set", "db_view_def", "people", "password", password, "id", id).body();
	}

	@Test
	void aPasswordResetIsMailedAndThenLogsIn() throws Exception
	{
		add(Server.admin(), "p_reset");
		// Counting the mails first lets the test find its own message by index, even if earlier
		// tests sent mail.
		int mails = Server.mail.getReceivedMessages().length;
		Server.Client client = new Server.Client();
		// An unknown user name gets an alert and sends no mail.
		assertEquals("dialog_alert('','no account with that user name was found')", client.post("/resetpw", "user_name", "p_nobody").body());
		assertEquals(mails, Server.mail.getReceivedMessages().length);
		assertEquals("dialog_alert('','new password sent')", client.post("/resetpw", "user_name", "p_reset").body());
		MimeMessage[] messages = Server.mail.getReceivedMessages();
		assertEquals(mails + 1, messages.length);
		assertEquals("p_reset@example.com", messages[mails].getAllRecipients()[0].toString());
		// The new password is read from between the quotes that follow "is now" in the mail body.
		Matcher password = Pattern.compile("is now \"([^\"]+)\"").matcher(messages[mails].getContent().toString());
		assertTrue(password.find());
		// After the reset, the old password no longer logs in.
		assertFalse(logsIn("p_reset", "p_reset"));
		assertTrue(logsIn("p_reset", password.group(1)));
		assertTrue(storedSalted("user_name='p_reset'"));
	}

	@Test
	void aPasswordIsChangedByItsOwnerOrAnAdministratorOnly()
	{
		Server.Client admin = Server.admin();
		String own = add(admin, "p_own");
		String other = add(admin, "p_other");
		Server.Client client = new Server.Client().login("p_own", "p_own");
		assertEquals("dialog_alert('','password changed')", setPassword(client, own, "new1"));
		// For another person's id, an ordinary user gets an empty body and the password is not
		// stored, as the later login with new2 shows.
		assertEquals("", setPassword(client, other, "new2"));
		assertEquals("dialog_alert('','password changed')", setPassword(admin, other, "new3"));
		assertTrue(logsIn("p_own", "new1"));
		assertFalse(logsIn("p_other", "new2"));
		assertTrue(logsIn("p_other", "new3"));
		assertTrue(storedSalted("id=" + own));
		// An MD5 hash written straight into the column still logs in, so login accepts this older
		// format as well as the salted one.
		Server.query("UPDATE people SET password=md5('old') WHERE id=" + own); // a password stored as MD5 before
		assertTrue(logsIn("p_own", "old"));
	}

	@Test
	void aUserEditsTheirOwnAccount()
	{
		String id = add(Server.admin(), "p_account");
		Server.Client client = new Server.Client().login("p_account", "p_account");
		String form = client.get("/People/account").body();
		// The account form is keyed by the logged-in person's own id.
		assertTrue(form.contains("name=\"db_view_def\" value=\"account\"") && form.contains("name=\"db_key_value\" value=\"" + id + "\""), form);
		// Every field of the account form is posted, including an empty birthday and an empty
		// theme.
		client.post("/db", "db_cmd", "update", "db_view_def", "account", "db_key_value", id, "first", "Renamed", "last", "P", "email", "p_account@example.com", "user_name", "p_account", "birthday", "", "theme", "");
		assertEquals("Renamed", Server.value("SELECT first FROM people WHERE id=" + id));
		// The user menu shows the new first name next to the last name.
		assertTrue(client.get("/index.jsp").body().contains("Renamed P <span class=\"caret\">"));
	}

	@Test
	void theThemeChosenInTheUserMenuStylesTheNextPage() throws Exception
	{
		String id = add(Server.admin(), "p_theme");
		Path themes = Server.webapp.resolve("themes");
		Files.createDirectories(themes.resolve("site"));
		Files.createDirectories(themes.resolve("p_dark"));
		// the site reads its themes when it starts: run its start again, as after a deployer adds themes
		restartSite();
		try {
			Server.Client client = new Server.Client().login("p_theme", "p_theme");
			String page = client.get("/index.jsp").body();
			assertTrue(page.contains("href=\"/themes/site/site.css\"") && page.contains("'db_cmd=set_theme&theme=p_dark'"), page);
			assertEquals(200, client.post("/db", "db_cmd", "set_theme", "theme", "p_dark").statusCode());
			assertEquals("p_dark", Server.value("SELECT theme FROM people WHERE id=" + id));
			page = client.get("/index.jsp").body();
			// The chosen theme's css replaces the site theme, and that theme's menu item is shown
			// disabled.
			assertTrue(page.contains("href=\"/themes/p_dark/p_dark.css\"") && page.contains("id=\"theme_p_dark\" class=\"menu-item disabled\""), page);
		}
		finally {
			// Directories are deleted innermost first, because Files.delete fails on a directory
			// that is not empty. The site is then started again without them.
			Files.delete(themes.resolve("p_dark"));
			Files.delete(themes.resolve("site"));
			Files.delete(themes);
			restartSite();
		}
	}

	private static void restartSite()
	{
		DBConnection db = new DBConnection(Site.s_site);
		Site.s_site.init(db);
		db.close();
	}

	@Test
	void theUserMenuShowsThePictureSettingsLogoutAndForAdministratorsTheAdminLink()
	{
		String id = add(Server.admin(), "p_menu");
		Server.query("UPDATE people SET picture='me.jpg' WHERE id=" + id);
		String page = new Server.Client().login("p_menu", "p_menu").get("/index.jsp").body();
		assertTrue(page.contains("<img src=\"/people/" + id + "/me.jpg\"") && page.contains("/People/account") && page.contains(">Logout</a>"), page);
		// An ordinary user's page has no link to the admin console.
		assertFalse(page.contains("href=\"/admin\""));
		Server.Client admin = Server.admin();
		// The administrator's admin link appears on other pages but not on the admin page itself.
		assertFalse(admin.get("/admin").body().contains("href=\"/admin\""));
		assertTrue(admin.get("/index.jsp").body().contains("<a href=\"/admin\">admin</a>"));
	}

	@Test
	void peopleAreListedAddedEditedDeactivatedReactivatedAndDeleted()
	{
		Server.Client admin = Server.admin();
		String id = add(admin, "p_person");
		assertTrue(admin.get("/Views/people/component").body().contains("p_person@example.com"));
		// Both the new person and the built-in admin account have salted passwords.
		assertTrue(storedSalted("id=" + id) && storedSalted("user_name='admin'"));
		assertEquals("t", Server.value("SELECT active FROM people WHERE id=" + id));
		// A new active person gets the user role under their user name.
		assertEquals("p_person:user", roles(id));
		save(admin, id, "p_person2", true);
		assertEquals("Edited", Server.value("SELECT first FROM people WHERE id=" + id));
		// Renaming the person also renames the user name on their role rows.
		assertEquals("p_person2:user", roles(id));
		save(admin, id, "p_person2", false);
		assertEquals("f", Server.value("SELECT active FROM people WHERE id=" + id));
		// Deactivating removes every role row, and the person can no longer log in.
		assertNull(roles(id));
		assertFalse(logsIn("p_person2", "p_person"));
		save(admin, id, "p_person2", true);
		// Reactivating gives the user role back.
		assertEquals("p_person2:user", roles(id));
		admin.post("/db", "db_cmd", "delete", "db_view_def", "people", "db_key_value", id);
		assertNull(Server.value("SELECT id FROM people WHERE id=" + id));
		// Deleting the person also leaves no role rows under their user name.
		assertNull(Server.value("SELECT id FROM user_roles WHERE user_name='p_person2'"));
	}

	@Test
	void aUserNameWithAnApostropheOrOfThirtyCharactersKeepsItsAccountAndRoles()
	{
		Server.Client admin = Server.admin();
		String id = add(admin, "p_o'neil");
		// Logging in with an apostrophe in the name still opens that person's own account form.
		String form = new Server.Client().login("p_o'neil", "p_o'neil").get("/People/account").body();
		assertTrue(form.contains("name=\"db_key_value\" value=\"" + id + "\""), form);
		save(admin, id, "p_o'neil", false);
		// reactivated and renamed in one save, to a name as long as people.user_name allows
		save(admin, id, "p_o'neil_renamed_to_30_letters", true);
		assertEquals("p_o'neil_renamed_to_30_letters:user", roles(id));
		admin.post("/db", "db_cmd", "delete", "db_view_def", "people", "db_key_value", id);
		assertNull(Server.value("SELECT id FROM people WHERE id=" + id));
	}

	@Test
	void aPersonsRolesAreAddedAndDeleted()
	{
		Server.Client admin = Server.admin();
		String id = add(admin, "p_roles");
		String other = add(admin, "p_roles_other");
		// A role is added with the user_roles insert form keyed on people_id; roles list sorted,
		// so people comes before user.
		admin.post("/db", "db_cmd", "insert", "db_view_def", "user_roles", "people_id", id, "role", "people");
		assertEquals("p_roles:people,p_roles:user", roles(id));
		// holders of the role people change the passwords of others
		assertEquals("dialog_alert('','password changed')", setPassword(new Server.Client().login("p_roles", "p_roles"), other, "x"));
		// The role row is deleted by its own id, which is looked up by person and role.
		admin.post("/db", "db_cmd", "delete", "db_view_def", "user_roles", "db_key_value", Server.value("SELECT id FROM user_roles WHERE people_id=" + id + " AND role='people'"));
		assertEquals("p_roles:user", roles(id));
	}

	@Test
	void aRoleAddedToTheRoleListCanBeGivenToAPerson()
	{
		Server.Client admin = Server.admin();
		assertTrue(admin.get("/admin").body().contains("get_object&object=_roles_"));
		String role_form = "/Views/user_roles/component?db_mode=ADD_FORM";
		assertTrue(admin.get(role_form).body().contains("<option value=\"people\">"));
		// The new role goes into _roles_, and finally deletes it so later tests see the same role
		// options.
		admin.post("/db", "db_cmd", "insert", "db_view_def", "_roles_", "role", "p_editor");
		try {
			assertTrue(admin.get("/admin?action=get_object&object=_roles_").body().contains("<td>p_editor</td>"));
			assertTrue(admin.get(role_form).body().contains("<option value=\"p_editor\">"));
		}
		finally {
			admin.post("/db", "db_cmd", "delete", "db_view_def", "_roles_", "db_key_value", Server.value("SELECT id FROM _roles_ WHERE role='p_editor'"));
		}
	}

	@Test
	void syncUserRolesMendsTheRowsAndGivesActivePeopleTheDefaultRole()
	{
		Server.Client admin = Server.admin();
		String id = add(admin, "p_sync");
		String inactive = add(admin, "p_sync_off");
		save(admin, inactive, "p_sync_off", false);
		Server.query("DELETE FROM user_roles WHERE people_id=" + id);
		// Leaves the rows inconsistent: the person's own rows are removed, then one row is
		// inserted under the inactive person's user name and one with a NULL role.
		Server.query("INSERT INTO user_roles (people_id,user_name,role) VALUES (" + id + ",'p_sync_off','people'),(" + id + ",'p_sync',NULL)");
		admin.get("/admin");
		// arg0=on checks the task's single boolean argument. The console answers with the module
		// and method names followed by done.
		assertEquals("People.syncUserRoles done", admin.post("/admin", "method", "syncUserRoles", "module", "People", "arg0", "on").body());
		// After the sync the person's roles read people and user under their own user name.
		assertEquals("p_sync:people,p_sync:user", roles(id));
		// No row remains under the inactive person's name.
		assertNull(Server.value("SELECT id FROM user_roles WHERE user_name='p_sync_off'"));
	}

	@Test
	void theLoginFormCreatesAnAccountWhenTheSettingAllowsIt()
	{
		Server.Client admin = Server.admin();
		Server.Client visitor = new Server.Client();
		// Without the setting, the login form offers no account creation.
		assertFalse(visitor.get("/admin").body().contains("create a new account"));
		// The setting row goes in through the settings view, and finally removes it so later
		// visitors see the plain login form.
		admin.post("/db", "db_cmd", "insert", "db_view_def", "_settings_", "name", "allow create accounts", "value", "yes");
		try {
			String page = visitor.get("/admin").body();
			assertTrue(page.contains("create a new account") && page.contains("<input type=\"hidden\" name=\"db_view_def\" value=\"people\">"), page);
			// The anonymous visitor posts the people insert form directly, and the new account
			// gets the user role.
			visitor.post("/db", "db_cmd", "insert", "db_view_def", "people", "first", "New", "email", "p_new@example.com", "user_name", "p_new", "password", "p_new");
			assertTrue(logsIn("p_new", "p_new"));
			assertEquals("p_new:user", roles(Server.value("SELECT id FROM people WHERE user_name='p_new'")));
		}
		finally {
			admin.post("/db", "db_cmd", "delete", "db_view_def", "_settings_", "db_key_value", Server.value("SELECT id FROM _settings_ WHERE name='allow create accounts'"));
		}
	}
}

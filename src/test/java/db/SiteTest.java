/*
 * Checks site-wide services on the shared Site.s_site. It covers settings set over /db and read
 * through Settings, and the guard on who may change settings or the session user. It also checks
 * module options kept as JSON in _modules_, the Nightly thread's stop and its nightly run with a
 * backup command, and the logging of page hits. Greeting and Words are modules whose JSONField
 * fields are the stored options. Tests that add modules, files, settings or tables remove them
 * again in finally.
 */
package db;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Calendar;
import java.util.HashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import jakarta.mail.internet.MimeMessage;
import javax.servlet.ServletContext;
import javax.servlet.ServletContextEvent;

import org.junit.jupiter.api.Test;

import backend.Server;

class SiteTest
{
	public static class Greeting extends Module
	{
		/**
		 * The saved JSON uses the field names, as in {"m_greeting":"good day","m_loud":true}.
		 */
		@JSONField
		private String m_greeting = "hello";
		@JSONField
		private boolean m_loud;

		public Greeting()
		{
			super("p_options");
		}
	}

	public static class Words extends Module
	{
		/**
		 * Stays null until it is read back from _modules_.
		 */
		@JSONField
		private String[] m_words;

		public Words()
		{
			super("p_words");
		}
	}

	@Test
	void settingsAreSetReadBackAndEditedInTheirView()
	{
		Server.Client admin = Server.admin();
		Settings settings = Site.s_site.getSettings();
		// The default is what getString returns while no row exists for the name.
		Site.s_site.setSettingDefaultValue("p_default", "none");
		// The reply names db_submit_id, so the saved alert is tied to that button.
		assertEquals("fade_alert('saved',$('p_button'))", admin.post("/db", "db_cmd", "set_setting", "db_submit_id", "p_button", "p_default", "7").body());
		assertEquals("7", settings.getString("p_default"));
		assertEquals(7, settings.getInt("p_default"));
		assertEquals("1", Server.value("SELECT count(*) FROM _settings_ WHERE name='p_default'"));
		// Setting the same name again; getBoolean reads the text yes as true.
		admin.post("/db", "db_cmd", "set_setting", "p_default", "yes");
		assertTrue(settings.getBoolean("p_default"));

		String list = admin.get("/admin?action=edit%20settings").body();
		assertTrue(list.contains("p_default") && list.contains(">yes<"), list);
		String id = Server.value("SELECT id FROM _settings_ WHERE name='p_default'");
		admin.post("/db", "db_cmd", "update", "db_view_def", "_settings_", "db_key_value", id, "name", "p_default", "value", "2.5");
		// Editing the row through the settings view changes what Settings returns, with no set
		// call.
		assertEquals(2.5, settings.getDouble("p_default"));
		admin.post("/db", "db_cmd", "delete", "db_view_def", "_settings_", "db_key_value", id);
		// Once the row is deleted, the default applies again.
		assertEquals("none", settings.getString("p_default"));
		admin.post("/db", "db_cmd", "insert", "db_view_def", "_settings_", "name", "p_added", "value", "x");
		assertEquals("x", settings.getString("p_added"));
		admin.post("/db", "db_cmd", "delete", "db_view_def", "_settings_", "db_key_value", Server.value("SELECT id FROM _settings_ WHERE name='p_added'"));
		// A name with no row and no default reads as null.
		assertNull(settings.getString("p_added"));
	}

	@Test
	void settingsAreTheAdministratorsAndTheSessionUserIsTheProgramsOwn()
	{
		Server.Client admin = Server.admin();
		Site.s_site.setSettingDefaultValue("p_guarded", "kept");
		// An anonymous client gets a JSON error, and the value stays unchanged.
		assertTrue(new Server.Client().post("/db", "db_cmd", "set_setting", "p_guarded", "changed").body().startsWith("{\"error\""));
		assertEquals("kept", Site.s_site.getSettings().getString("p_guarded"));
		// Even the administrator gets an error when setting the session's user attribute, and the
		// admin page still answers 200 afterwards.
		assertTrue(admin.post("/db", "db_cmd", "set_session_attribute", "user", "admin").body().startsWith("{\"error\""));
		assertEquals(200, admin.get("/admin").statusCode());
	}

	@Test
	void moduleOptionsAreSavedInModulesAndReadBackAtStart()
	{
		Server.Client admin = Server.admin();
		DBConnection db = new DBConnection(Site.s_site);
		Greeting options = new Greeting();
		Site.s_site.addModule(options, db);
		try {
			String pane = admin.get("/admin?action=get_module&module=p_options").body();
			assertTrue(pane.contains("name=\"greeting\"") && pane.contains("hello") && pane.contains("name=\"loud\""), pane);
			// The form posts greeting and loud without the m_ prefix, and yes sets the boolean.
			assertTrue(admin.post("/p_options", "action", "save", "greeting", "good day", "loud", "yes").body().startsWith("fade_alert('saved'"));
			assertEquals("{\"m_greeting\":\"good day\",\"m_loud\":true}", Server.value("SELECT json FROM _modules_ WHERE name='p_options'"));
			Greeting restarted = new Greeting();
			// A second instance added under the same name reads the saved JSON back, as at a
			// restart.
			Site.s_site.addModule(restarted, db);
			assertEquals("good day", restarted.m_greeting);
			assertTrue(restarted.m_loud);
		}
		finally {
			// The module is removed with the same connection, which is then closed.
			options.remove(Site.s_site, db);
			db.close();
		}
	}

	@Test
	void moduleArrayOptionsAreSavedAndReadBackAtStart()
	{
		Server.admin();
		DBConnection db = new DBConnection(Site.s_site);
		Words words = new Words();
		Site.s_site.addModule(words, db);
		try {
			// store writes the options even though none were set, so the array is saved as null.
			words.store(db);
			assertEquals("{\"m_words\":null}", Server.value("SELECT json FROM _modules_ WHERE name='p_words'"));
			Server.query("UPDATE _modules_ SET json='{\"m_removed\":[\"x\"],\"m_words\":[\"caf\\u00e9\",\"tea\"]}' WHERE name='p_words'");
			Words restarted = new Words();
			Site.s_site.addModule(restarted, db);
			assertArrayEquals(new String[] { "caf\u00e9", "tea" }, restarted.m_words);
		}
		finally {
			words.remove(Site.s_site, db);
			db.close();
		}
	}

	@Test
	void stoppingTheProgramEndsTheNightlyThreadWhichRunsTheNightlyTasksAndTheBackup() throws Exception
	{
		Server.admin();
		Site site = Site.s_site;
		// The Nightly thread is expected first in the site's thread list.
		Thread nightly = site.getThreads().get(0);
		assertEquals("Nightly", nightly.getName());
		assertTrue(nightly.isAlive());
		// contextDestroyed gets a proxy ServletContext whose methods all return null. The join
		// then waits up to ten seconds for the thread to end.
		new ContextListener().contextDestroyed(new ServletContextEvent((ServletContext)Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] { ServletContext.class }, (proxy, method, args) -> null)));
		nightly.join(10000);
		assertFalse(nightly.isAlive());

		CountDownLatch ran = new CountDownLatch(1);
		Module module = new Module("p_nightly") {
			@Override
			public void nightly(Site s, DBConnection db)
			{
				ran.countDown();
			}
		};
		DBConnection db = new DBConnection(site);
		site.addModule(module, db);
		Settings settings = site.getSettings();
		// The nightly hour is the current hour, and the new Nightly thread runs the module's
		// nightly task within the ten second wait.
		settings.set("nightly hour", Calendar.getInstance().get(Calendar.HOUR_OF_DAY), db);
		settings.set("contact email", "p_contact@example.com", db);
		// A backup command that does not exist leads to a "Back end backup failed" mail to the
		// contact address.
		settings.set("backup cmd", "p_missing_backup.sh", db);
		int mails = Server.mail.getReceivedMessages().length;
		try {
			// The stopped thread is replaced in the list by a newly started one.
			site.getThreads().remove(nightly);
			site.addThread(NightlyThread.getThread());
			assertTrue(ran.await(10, TimeUnit.SECONDS));
			assertTrue(Server.mail.waitForIncomingEmail(10000, mails + 1));
			MimeMessage mail = Server.mail.getReceivedMessages()[mails];
			assertEquals("p_contact@example.com", mail.getAllRecipients()[0].toString());
			assertEquals("Back end backup failed", mail.getSubject());

			Path script = Server.webapp.resolve("p_backup.sh");
			Files.writeString(script, "#!/bin/sh\necho done > p_backup.txt\n");
			script.toFile().setExecutable(true);
			settings.set("backup cmd", "p_backup.sh", db);
			// The second run calls site.nightly directly. The script's relative output file lands
			// in the web app directory, which is polled every 100 ms for up to ten seconds.
			site.nightly();
			for (int i = 0; i < 100 && !Files.exists(Server.webapp.resolve("p_backup.txt")); i++) {
				Thread.sleep(100);
			}
			assertEquals("done\n", Files.readString(Server.webapp.resolve("p_backup.txt")));
		}
		finally {
			site.removeModule(module);
			// The nightly hour row is deleted, while contact email and backup cmd are set back to
			// empty.
			Server.admin().post("/db", "db_cmd", "delete", "db_view_def", "_settings_", "db_key_value", Server.value("SELECT id FROM _settings_ WHERE name='nightly hour'"));
			Files.deleteIfExists(Server.webapp.resolve("p_backup.sh"));
			Files.deleteIfExists(Server.webapp.resolve("p_backup.txt"));
			settings.set("contact email", "", db);
			settings.set("backup cmd", "", db);
			db.close();
		}
	}

	@Test
	void pageHitsAreLoggedForTheLogPagesThatTheSiteNames()
	{
		Server.Client visitor = new Server.Client();
		visitor.get("/");
		Server.query("CREATE TABLE page_log (id SERIAL PRIMARY KEY, page VARCHAR, time TIMESTAMP DEFAULT now())");
		// m_log_pages maps a full path with its query to the name stored in page_log, and finally
		// resets it to null.
		Site.s_site.m_log_pages = new HashMap<String, String>();
		Site.s_site.m_log_pages.put("/p_news?from=mail", "news from mail");
		try {
			visitor.get("/p_news?from=mail");
			visitor.get("/p_news");
			visitor.get("/p_news?from=mail");
			// Only the two requests whose path and query match exactly are logged; /p_news alone
			// is not.
			assertEquals("2", Server.value("SELECT count(*) FROM page_log"));
			// Each logged row stores the mapped name, not the path.
			assertEquals("news from mail", Server.value("SELECT DISTINCT page FROM page_log"));
		}
		finally {
			Site.s_site.m_log_pages = null;
			Server.query("DROP TABLE page_log");
		}
	}
}

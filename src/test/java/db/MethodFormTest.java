/*
 * Registers a module with two admin tasks on the shared site and then drives the admin console
 * over HTTP. It requests the navigation list, the module pane and the generated form for run, then
 * posts calls to both tasks. run stores its arguments in m_result, so the test can check that each
 * posted field arrived converted to its parameter's type, along with the request, site and
 * connection passed in. The module is removed in finally so that later tests see the site without
 * it.
 */
package db;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.GregorianCalendar;

import javax.servlet.http.HttpServletRequest;

import org.junit.jupiter.api.Test;

import backend.Server;
import web.AdminTask;

/**
 * The tasks of a module as a site's code would write them, run from the admin console.
 */
class MethodFormTest
{
	public static class Tasks extends Module
	{
		/**
		 * Set by run and read by the test after the post, because the response body only reports
		 * that the task finished.
		 */
		String m_result;

		public Tasks()
		{
			super("j_tasks");
		}

		/**
		 * The names label count, name and flag in the form, while the Calendar row gets an empty
		 * label; the request, site and connection parameters get no fields.
		 */
		@AdminTask({ "count", "name", "flag" })
		public void run(int count, Calendar day, String name, boolean flag, HttpServletRequest http_request, Site site, DBConnection db)
		{
			// Posting arg0=3, a short date for 29 February 2024, arg2=x and arg3=on gives "3
			// 2024-02-29 x true POST true true".
			m_result = count + " " + new SimpleDateFormat("yyyy-MM-dd").format(day.getTime()) + " " + name + " " + flag + " " + http_request.getMethod() + " " + (site == Site.s_site) + " " + db.tableExists("people");
		}

		@AdminTask
		public void ping(Request request) throws IOException
		{
			// Text written here comes before the console's own reply, which gives "pong Tasks.ping
			// done".
			request.writer.write("pong ");
		}
	}

	@Test
	void aModulesTasksTakeTheArgumentsOfTheirTypes()
	{
		Server.Client admin = Server.admin();
		admin.get("/admin");
		Tasks tasks = new Tasks();
		DBConnection db = new DBConnection(Site.s_site);
		Site.s_site.addModule(tasks, db);
		// The connection is only used to add the module, so it is closed before any request is
		// sent.
		db.close();
		try {
			assertTrue(admin.post("/admin", "action", "get_nav_list").body().contains("get_module&module=j_tasks"));
			String pane = admin.post("/admin", "action", "get_module", "module", "j_tasks").body();
			assertTrue(pane.contains("get_method_form&module=j_tasks&method=run')") && pane.contains("data:'method=ping&module=j_tasks'"), pane);
			String form = admin.post("/admin", "action", "get_method_form", "module", "j_tasks", "method", "run").body();
			assertTrue(form.contains("<td>count</td><td><textarea name=\"arg0\"></textarea></td></tr><tr><td></td><td><input type=\"text\" class=\"date\" size=\"10\" name=\"arg1\"></td></tr><tr><td>name</td><td><textarea name=\"arg2\"></textarea></td></tr><tr><td></td><td><div class=\"checkbox\"><label><input type=\"checkbox\" name=\"arg3\"> flag</label>"), form);
			// The date is written in the default locale's short style; month 1 is February in
			// GregorianCalendar.
			String day = DateFormat.getDateInstance(DateFormat.SHORT).format(new GregorianCalendar(2024, 1, 29).getTime());
			assertEquals("Tasks.run done", admin.post("/admin", "method", "run", "module", "j_tasks", "arg0", "3", "arg1", day, "arg2", "x", "arg3", "on").body());
			assertEquals("3 2024-02-29 x true POST true true", tasks.m_result);
			assertEquals("pong Tasks.ping done", admin.post("/admin", "method", "ping", "module", "j_tasks").body());
		}
		finally {
			Site.s_site.removeModule(tasks);
		}
	}
}

/*
 * Runs Report over views of small tables through throwaway modules whose handleRequest builds and
 * writes a report. The tests fetch those module paths as the administrator and compare the HTML or
 * CSV that comes back. Request parameters pick the columns (col), the output mode, selected ids
 * and the number of side-by-side columns, and a saved view filter narrows the rows. A third test
 * attaches an email insert hook to a view and checks the mail sent when a row is inserted through
 * the /db form.
 */
package db;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;

import org.junit.jupiter.api.Test;

import backend.Server;
import db.column.CurrencyColumn;
import jakarta.mail.internet.MimeMessage;

class ReportTest
{
	@Test
	void aReportOfAViewIsWrittenAsHTMLAndAsCSV()
	{
		Server.Client admin = Server.admin();
		Server.query("CREATE TABLE p_sales (id SERIAL PRIMARY KEY, region VARCHAR, item VARCHAR, amount INTEGER, price DOUBLE PRECISION)");
		Server.query("INSERT INTO p_sales (region, item, amount, price) VALUES ('north','apples',3,1.5),('north','pears',2,2),('south','plums',4,0.25),('west','figs',1,9)");
		// A currency column with a display name gives the "unit price" heading and the dollar
		// formatting seen in the output.
		Site.s_site.addViewDef(new ViewDef("p_sales").setColumn(new CurrencyColumn("price").setDisplayName("unit price")));
		Module module = new Module("p_report") {
			@Override
			public boolean handleRequest(Request request) throws IOException
			{
				// The filter drops any row whose item is figs, from both the rows and the sums.
				Report report = new Report(request.site.newView("p_sales", request), request).setFilter((view, r) -> !"figs".equals(view.data().getString("item")));
				report.addSum("amount", Report.SUM_INT);
				report.addSum("price", Report.SUM_CURRENCY);
				// n is read only when it is present, so without it the report keeps its own number
				// of columns.
				if (request.getParameter("n") != null) {
					report.setNumColumns(request.getInt("n", 1));
				}
				report.write();
				return true;
			}
		};
		Site.s_site.addModule(module, new DBConnection(Site.s_site));
		try {
			String html = admin.get("/p_report?col=region&col=item&col=amount&col=price").body();
			assertTrue(html.startsWith("<table class=\"report\"><thead><tr class=\"db_columnheads\">"), html);
			assertTrue(html.contains(">unit&nbsp;price<"), html);
			// A repeated region shows as &nbsp; on the second north row. With figs filtered out,
			// the totals are 3+2+4=9 and 1.50+2.00+0.25=3.75.
			assertTrue(html.contains("<tr class=\"report_cells\"><td>north</td><td>apples</td><td>3</td><td align=\"right\">$1.50</td></tr>"
				+ "<tr class=\"report_cells\"><td>&nbsp;</td><td>pears</td><td>2</td><td align=\"right\">$2.00</td></tr>"
				+ "<tr class=\"report_cells\"><td>south</td><td>plums</td><td>4</td><td align=\"right\">$0.25</td></tr>"
				+ "<tr><td>total</td><td>&nbsp;</td><td>9</td><td align=\"right\">$3.75</td></tr></table>"), html);
			// With ids 1 and 3, only apples and plums are written, so the totals are 3+4=7 and
			// 1.50+0.25=1.75. Data cells are quoted; the heading and total rows are not.
			assertEquals("region,item,amount,unit price\n\"north\",\"apples\",\"3\",\"$1.50\"\n\"south\",\"plums\",\"4\",\"$0.25\"\ntotal,,7,$1.75",
				admin.get("/p_report?col=region&col=item&col=amount&col=price&mode=csv&id=1&id=3").body());
			// The saved filter excludes south from the next request of this admin session.
			admin.post("/ViewStates/p_sales", "filter", "region<>'south'");
			html = admin.get("/p_report?col=region&col=amount&n=2").body();
			// With n=2 the rows are split over two side-by-side tables, and the single total 6 is
			// 3+2+1 from both north rows and the west row.
			assertTrue(html.matches("<table width=\"100%\"><tr><td valign=\"top\"><table class=\"report\">.*<td>north</td><td>2</td>.*</table></td><td valign=\"top\"><table class=\"report\">.*<td>west</td><td>1</td></tr><tr><td>total</td><td>6</td></tr></table></td></tr></table>"), html);
		}
		finally {
			Site.s_site.removeModule(module);
		}
	}

	@Test
	void aReportTakesEmptyValuesAndOnlyColumnNames()
	{
		Server.Client admin = Server.admin();
		Server.query("CREATE TABLE p_visits (id SERIAL PRIMARY KEY, place VARCHAR, hours INTEGER)");
		// One row has NULL hours and the other has a NULL place.
		Server.query("INSERT INTO p_visits (place, hours) VALUES ('home', NULL), (NULL, 2)");
		Module module = new Module("p_visits_report") {
			@Override
			public boolean handleRequest(Request request) throws IOException
			{
				Report report = new Report(request.site.newView("p_visits", request), request);
				report.addSum("hours", Report.SUM_INT);
				report.write();
				return true;
			}
		};
		Site.s_site.addModule(module, new DBConnection(Site.s_site));
		try {
			String html = admin.get("/p_visits_report?col=place&col=hours").body();
			// A NULL number is shown as 0 and a NULL text as &nbsp;, and the total is 2.
			assertTrue(html.contains("<td>home</td><td>0</td></tr><tr class=\"report_cells\"><td>&nbsp;</td><td>2</td></tr><tr><td>total</td><td>2</td></tr>"), html);
			html = admin.get("/p_visits_report?col=upper(place)+AS+place").body();
			// A col value that is an expression rather than a column name is not run as given, so
			// no upper-cased HOME appears.
			assertFalse(html.contains("HOME"), html);
		}
		finally {
			Site.s_site.removeModule(module);
		}
	}

	@Test
	void anInsertHookMailsTheNewRecord() throws Exception
	{
		Server.Client admin = Server.admin();
		Server.query("CREATE TABLE p_orders (id SERIAL PRIMARY KEY, item VARCHAR, person INTEGER)");
		// The admin's name is set so that the person column can be checked by name in the mail.
		Server.query("UPDATE people SET first='Ada', last='Admin' WHERE user_name='admin'");
		// The hook gets the address, the word used for the record in the subject, and the columns
		// to list.
		Site.s_site.addViewDef(new ViewDef("p_orders").addInsertHook(new EmailInsertHook("p_orders@example.com", "order", new String[] { "item", "person" })));
		int mails = Server.mail.getReceivedMessages().length;
		String person = Server.value("SELECT id FROM people WHERE user_name='admin'");
		admin.post("/db", "db_cmd", "insert", "db_view_def", "p_orders", "item", "tea", "person", person);
		// The mail can arrive after the response, so the test waits up to ten seconds for it.
		assertTrue(Server.mail.waitForIncomingEmail(10000, mails + 1));
		MimeMessage mail = Server.mail.getReceivedMessages()[mails];
		assertEquals("p_orders@example.com", mail.getAllRecipients()[0].toString());
		assertEquals("p_orders@example.com", mail.getFrom()[0].toString());
		assertEquals("A new order has been added", mail.getSubject());
		// The integer person column shows as the person's first and last name. Carriage returns
		// are removed before comparing.
		assertEquals("A new order has been added.\n\nitem: tea\nperson: Ada Admin", ((String)mail.getContent()).replace("\r", "").strip());
	}
}

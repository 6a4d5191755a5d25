/*
 * Tests the db package end to end against the running server: column types, renderers, view
 * features, DBObject storage, readers and importers. Most tests register ViewDefs on Site.s_site
 * over p_ tables. They then use an admin client to post commands to /db, or to add rows with
 * PagesTest.insert. They check the HTML that /Views/<name>/component returns for list, add-form
 * and edit-form modes. value extracts input values from that HTML, and tables creates the item
 * tables that two tests share.
 */
package db;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.net.http.HttpRequest;
import java.nio.file.Files;
import java.nio.file.Path;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;

import org.junit.jupiter.api.Test;
import org.xml.sax.Attributes;

import backend.Server;
import db.column.BooleanColumn;
import db.column.Column;
import db.column.CurrencyColumn;
import db.column.EmailColumn;
import db.column.FileColumn;
import db.column.LookupColumn;
import db.column.MultiColumnRenderer;
import db.column.PasswordColumn;
import db.column.PercentColumn;
import db.column.PictureColumn;
import db.column.TextAreaColumn;
import db.column.UserNameColumn;

class LibraryTest
{
	/**
	 * Returns the value attribute of the first tag whose name attribute equals name, with value
	 * later in the same tag, and fails the test when none matches. For example, name="price" ...
	 * value="1,234.50" gives 1,234.50. The name is placed in the pattern as is, so regex
	 * characters in it act as regex.
	 */
	static String value(String html, String name)
	{
		Matcher matcher = Pattern.compile("name=\"" + name + "\"[^>]*value=\"([^\"]*)\"").matcher(html);
		assertTrue(matcher.find(), name + " in " + html);
		return matcher.group(1);
	}

	/**
	 * The tables are created only when to_regclass finds no p_items, so the two tests that call
	 * this can run in either order and share rows. In fresh tables, p_kinds gets ids 1 for hot and
	 * 2 for cold, which later assertions depend on.
	 */
	static void tables()
	{
		if (Server.value("SELECT to_regclass('p_items')") == null) {
			Server.query("CREATE TABLE p_groups (id SERIAL PRIMARY KEY, name VARCHAR)");
			Server.query("CREATE TABLE p_kinds (id SERIAL PRIMARY KEY, name VARCHAR, p_groups_id INTEGER)");
			Server.query("INSERT INTO p_groups (name) VALUES ('drinks')");
			// Both kinds belong to group 1, drinks, which the ancestor renderer shows later.
			Server.query("INSERT INTO p_kinds (name, p_groups_id) VALUES ('hot', 1), ('cold', 1)");
			Server.query("CREATE TABLE p_items (id SERIAL PRIMARY KEY, name VARCHAR, email VARCHAR, price DOUBLE PRECISION, share DOUBLE PRECISION, done BOOLEAN, secret VARCHAR, login VARCHAR,"
				+ " p_kinds_id INTEGER, other_kind INTEGER, notes VARCHAR, memo VARCHAR, date DATE, level INTEGER, size VARCHAR, color VARCHAR, code VARCHAR, file VARCHAR, picture VARCHAR)");
			Server.query("CREATE TABLE p_tags (id SERIAL PRIMARY KEY, p_items_id INTEGER, name VARCHAR)");
		}
	}

	@Test
	void columnTypesAndFeaturesInAView()
	{
		Server.Client admin = Server.admin();
		tables();
		// Dates are built from the current year so the year filter has this year and the previous
		// one to offer.
		int year = Calendar.getInstance().get(Calendar.YEAR);
		// The table shows neither other_kind nor memo, and the form shows neither date nor code.
		// The list and form assertions depend on these splits.
		Site.s_site.addViewDef(new ViewDef("p_items")
			.setDefaultOrderBy("id")
			.setColumnNamesTable(new String[] { "name", "email", "price", "share", "done", "secret", "login", "p_kinds_id", "notes", "date" })
			.setColumnNamesForm("name", "email", "price", "share", "done", "secret", "login", "p_kinds_id", "other_kind", "notes", "memo")
			.setColumn(new EmailColumn("email"))
			.setColumn(new CurrencyColumn("price"))
			.setColumn(new PercentColumn("share"))
			.setColumn(new BooleanColumn("done", "sure", "nope"))
			.setColumn(new PasswordColumn("secret"))
			.setColumn(new UserNameColumn("login"))
			.setColumn(new LookupColumn("p_kinds_id", "p_kinds", "name"))
			.setColumn(new LookupColumn("other_kind", "p_kinds", "name").setMode(LookupColumn.Mode.FILTER_FIRST))
			.setColumn(new TextAreaColumn("notes").setRows(4).setCols(30).setIsRichText(true))
			.setColumn(new TextAreaColumn("memo").setIsExpanding(true))
			.setColumn(new Column("date").setValueRenderer(new SimpleDateValueRenderer("yyyy-MM-dd"), true))
			.addFeature(new Quicksearch(new String[] { "name", "code" }, "find"))
			.addFeature(new SortDropDown())
			.addFeature(new YearFilter("p_items")));

		// Field validation rejects a malformed email and an empty login with these messages.
		assertTrue(admin.post("/db", "db_cmd", "insert", "db_view_def", "p_items", "name", "x", "login", "x", "email", "not an address").body().contains("Invalid Address"));
		assertTrue(admin.post("/db", "db_cmd", "insert", "db_view_def", "p_items", "name", "x", "login", "").body().contains("Please enter a value for login"));
		// Dates are posted as M/d/yyyy, and the yyyy-MM-dd renderer shows 6/1/year as year-06-01.
		// tea keeps the new row's key for the edit form.
		String tea = PagesTest.insert(admin, "p_items", "name", "Tea", "email", "tea@example.com", "price", "1234.5", "share", "12.5", "done", "on", "secret", "pw", "login", "tea", "p_kinds_id", "1", "notes", "<b>strong</b>", "date", "6/1/" + year, "code", "leaf");
		// Old is dated last year, so it is absent from the list while the current year is the
		// selected filter.
		PagesTest.insert(admin, "p_items", "name", "Old", "login", "old", "date", "6/1/" + (year - 1));
		PagesTest.insert(admin, "p_items", "name", "Coffee", "login", "coffee", "date", "7/1/" + year, "code", "brew", "p_kinds_id", "2");
		// The code "brew too" contains brew, so the upper-case BREW quicksearch matches Water as
		// well as Coffee.
		PagesTest.insert(admin, "p_items", "name", "Water", "login", "water", "code", "brew too");

		String list = admin.get("/Views/p_items/component").body();
		assertTrue(list.contains("<td><a href=\"mailto:tea@example.com\">tea@example.com</a></td>"), list);
		// Currency shows 1234.5 as $1,234.50, and percent shows 12.5 as 12.5%. The boolean labels
		// give sure for Tea's checked box and nope for rows posted without done.
		assertTrue(list.contains(">$1,234.50</td>") && list.contains(">12.5%</td>") && list.contains(">sure</td>") && list.contains(">nope</td>"), list);
		assertTrue(list.contains("<td>hot</td>") && list.contains("<td><b>strong</b></td>") && list.contains("<td>" + year + "-06-01</td>"), list);
		// Neither the password value nor the login column appears in the list.
		assertFalse(list.contains(">pw<") || list.contains(">secret<") || list.contains(">login<") || list.contains(">Old<"), list);
		assertTrue(list.contains("placeholder=\"find\"") && list.contains("db_cmd=quicksearch&db_view_def=p_items"), list);
		// An ordering link that posts name DESC to /ViewStates/p_items is offered, and the
		// component ends right after the last row.
		assertTrue(list.contains("'/ViewStates/p_items','db_orderby=name DESC'") && list.endsWith("</td></tr></table></div>"), list);
		// The year filter lists last year and this year, with this year selected.
		assertTrue(list.contains("<option>" + (year - 1) + "</option><option selected=\"selected\">" + year + "</option>"), list);
		assertTrue(list.contains("'extract(year from date)']],'p_items');"), list);

		String add = admin.get("/Views/p_items/component?db_mode=ADD_FORM").body();
		assertTrue(add.contains("<input type=\"password\" name=\"secret\">") && add.contains("<input type=\"checkbox\" name=\"done\">"), add);
		// The options are ordered by name, so cold (2) comes before hot (1).
		assertTrue(add.contains("<select id=\"p_kinds_id\" name=\"p_kinds_id\"><option value=\"2\">cold</option><option value=\"1\">hot</option></select>"), add);
		// For FILTER_FIRST, the form holds a get_select URL whose last parameter takes the typed
		// text. Appending co returns a select with only the kinds that match, here cold.
		Matcher get_select = Pattern.compile("url:context\\+'(/db\\?cmd=get_select&name=other_kind[^']*)'").matcher(add);
		assertTrue(get_select.find(), add);
		assertEquals("<select id=\"other_kind\" name=\"other_kind\"><option value=\"2\">cold</option></select>", admin.get(get_select.group(1) + "co").body());
		assertTrue(add.contains("<textarea name=\"notes\" rows=\"4\" cols=\"30\" class=\"form-control\"></textarea><script>rich_text('notes');</script>"), add);
		assertTrue(add.contains("<textarea name=\"memo\" class=\"expanding\""), add);
		String edit = admin.get("/Views/p_items/component?db_mode=EDIT_FORM&db_key_value=" + tea).body();
		// The edit form shows the stored price with a thousands separator, so 1234.5 appears as
		// 1,234.50.
		assertEquals("1,234.50", value(edit, "price"));
		// The login column's edit form carries a link that sets a password through the people
		// view.
		assertTrue(edit.contains("db_cmd=set&db_view_def=people&password="), edit);

		// The filter posted to /ViewStates/p_items narrows the list to last year, so Old shows and
		// Tea does not.
		admin.post("/ViewStates/p_items", "filter", "extract(year from date)='" + (year - 1) + "'");
		list = admin.get("/Views/p_items/component").body();
		assertTrue(list.contains(">Old<") && !list.contains(">Tea<"), list);
		admin.post("/db", "db_cmd", "quicksearch", "db_view_def", "p_items", "value", "BREW");
		list = admin.get("/Views/p_items/component").body();
		// The list states the active search in words, naming the searched columns and the text.
		assertTrue(list.contains(">Coffee<") && list.contains(">Water<") && list.endsWith("</table></div>") && !list.contains(">Tea<") && list.contains(" where name or code contains \"BREW\""), list);
		// An empty value clears the quicksearch. With name DESC ordering, Tea is listed before
		// Coffee.
		admin.post("/db", "db_cmd", "quicksearch", "db_view_def", "p_items", "value", "");
		admin.post("/ViewStates/p_items", "db_orderby", "name DESC");
		list = admin.get("/Views/p_items/component").body();
		assertTrue(list.indexOf(">Tea<") < list.indexOf(">Coffee<") && !list.contains(">Old<"), list);
	}

	@Test
	void columnDefaultsFillTheAddForm() throws Exception
	{
		Server.Client admin = Server.admin();
		// There is one VARCHAR column per default source, and each column's input in the add form
		// is checked for its default.
		Server.query("CREATE TABLE p_defaults (id SERIAL PRIMARY KEY, c_cookie VARCHAR(40), c_param VARCHAR(40), c_session VARCHAR(40), c_user VARCHAR(40), c_setting VARCHAR(40), c_long_date VARCHAR(40), c_long_time VARCHAR(40),"
			+ " c_short_date VARCHAR(40), c_short_date_time VARCHAR(40), c_short_time VARCHAR(40), c_sql VARCHAR(40), c_previous VARCHAR(40), c_fixed VARCHAR(40))");
		// This setting default is the value c_setting is expected to pick up.
		Site.s_site.setSettingDefaultValue("p_setting", "from setting");
		Site.s_site.addViewDef(new ViewDef("p_defaults")
			.setColumn(new Column("c_cookie").setDefaultToCookie("p_cookie"))
			.setColumn(new Column("c_param").setDefaultToRequestParameter("p_param"))
			.setColumn(new Column("c_session").setDefaultToSessionAttribute())
			.setColumn(new Column("c_user").setDefaultToUserId())
			.setColumn(new Column("c_setting").setDefaultToSetting("p_setting"))
			.setColumn(new Column("c_long_date").setDefaultToLongDate())
			.setColumn(new Column("c_long_time").setDefaultToLongTime())
			.setColumn(new Column("c_short_date").setDefaultToShortDate())
			.setColumn(new Column("c_short_date_time").setDefaultToShortDateTime())
			.setColumn(new Column("c_short_time").setDefaultToShortTime())
			.setColumn(new Column("c_sql").setDefaultToSQL("SELECT 'from ' || 'sql'"))
			.setColumn(new Column("c_previous").setDefaultToPrevious())
			.setColumn(new Column("c_fixed").setDefaultValue("fixed")));
		// set_session_attribute answers with an empty body. The value it stores under c_session is
		// what the session-attribute default of that column shows.
		assertEquals("", admin.post("/db", "db_cmd", "set_session_attribute", "c_session", "from session").body());
		// A stored row gives the previous-value default something to repeat.
		PagesTest.insert(admin, "p_defaults", "c_previous", "kept");
		// The request parameter and cookie go only with this request. send takes a builder so that
		// the Cookie header can be added.
		String add = admin.send(HttpRequest.newBuilder(Server.uri("/Views/p_defaults/component?db_mode=ADD_FORM&p_param=from+parameter")).header("Cookie", "p_cookie=baked")).body();
		assertEquals("baked", value(add, "c_cookie"));
		assertEquals("from parameter", value(add, "c_param"));
		assertEquals("from session", value(add, "c_session"));
		// The user default is the logged-in admin's id from people.
		assertEquals(Server.value("SELECT id FROM people WHERE user_name='admin'"), value(add, "c_user"));
		assertEquals("from setting", value(add, "c_setting"));
		// Long and short dates are compared exactly. The time forms are only parsed, because their
		// value depends on the moment of the request.
		assertEquals(DateFormat.getDateInstance(DateFormat.LONG).format(new Date()), value(add, "c_long_date"));
		DateFormat.getTimeInstance(DateFormat.LONG).parse(value(add, "c_long_time"));
		// The short date is expected in M/d/yyyy form.
		assertEquals(new SimpleDateFormat("M/d/yyyy").format(new Date()), value(add, "c_short_date"));
		DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT).parse(value(add, "c_short_date_time"));
		DateFormat.getTimeInstance(DateFormat.SHORT).parse(value(add, "c_short_time"));
		assertEquals("from sql", value(add, "c_sql"));
		assertEquals("kept", value(add, "c_previous"));
		assertEquals("fixed", value(add, "c_fixed"));
	}

	enum Size { SMALL, EXTRA_LARGE }

	public static class Stored
	{
		@DBField
		private String m_name = "one";
		@DBField
		private Size m_size = Size.EXTRA_LARGE;
		@DBField
		private List<String> m_tags = List.of("a", "b");
	}

	@Test
	void objectsStoreAndLoadEnumAndListFieldsAndValuesAreDecoded()
	{
		Server.admin();
		DBConnection db = new DBConnection(Site.s_site);
		// p_stored is prepared for Stored's annotated fields before anything is stored.
		DBObject.init("p_stored", Stored.class, db);
		NameValuePairs name = new NameValuePairs();
		name.set("name", "one");
		// store writes a Stored with its field initialisers and returns the new row's id, which
		// the calls below use in their where clauses.
		int id = DBObject.store(new Stored(), "p_stored", name, db);
		// it's is appended to that row's tags with a comma separator. On load the list becomes a,
		// b, it's, so the quote is kept.
		db.appendValueToRow("p_stored", "tags", "it's", ",", "id=" + id);
		// A row inserted by plain SQL leaves size empty.
		Server.query("INSERT INTO p_stored (name) VALUES ('two')");
		Stored loaded = new Stored();
		// SMALL is set first to show what load writes. Row id brings EXTRA_LARGE back, while row
		// two, with no size stored, leaves SMALL in place.
		loaded.m_size = Size.SMALL;
		assertTrue(DBObject.load(loaded, "p_stored", "id=" + id, db));
		assertEquals(Size.EXTRA_LARGE, loaded.m_size);
		assertEquals(List.of("a", "b", "it's"), loaded.m_tags);
		loaded = new Stored();
		loaded.m_size = Size.SMALL;
		assertTrue(DBObject.load(loaded, "p_stored", "name='two'", db));
		assertEquals(Size.SMALL, loaded.m_size);
		db.close();

		// parseArray keeps 1 as an integer, turns 1e5 into the double 100000.0 and null into null.
		assertEquals(Arrays.asList(1, null, 100000.0, "x"), JSON.parseArray("[1,null,1e5,\"x\"]", 0));
		// decodeBinary turns a doubled backslash into one backslash and the escape \001 into the
		// character with code 1.
		assertEquals("a\\b\001", DBConnection.decodeBinary("a\\\\b\\001"));
	}

	@Test
	void renderersOptionsAndFileColumnsInAView() throws Exception
	{
		Server.Client admin = Server.admin();
		tables();
		// A tab-delimited file is written into the webapp, and skipLine drops its header row.
		// color_rows then holds the rows red, Red and grn, Green.
		Path colors = Server.webapp.resolve("p_colors.tsv");
		Files.writeString(colors, "value\ttext\nred\tRed\ngrn\tGreen\n");
		TabDelimitedReader reader = new TabDelimitedReader(colors.toString());
		reader.skipLine();
		List<String[]> color_rows = reader.read();
		reader.close();
		// p_items_more is a second view over p_items. view_def is kept so the file and picture
		// columns can be built with it.
		ViewDef view_def = new ViewDef("p_items_more", "p_items", null);
		// SelectRenderer takes the texts Red and Green as labels and red and grn as values. notes
		// gets an inline input renderer in place of a text input.
		Site.s_site.addViewDef(view_def
			.setColumnNamesTable(new String[] { "name", "code", "p_kinds_id", "other_kind", "size", "level", "memo", "amounts", "color", "file", "picture" })
			.setColumnNamesForm("name", "p_kinds_id", "other_kind", "size", "level", "amounts", "color", "notes")
			.setColumn(new Column("name").setValueRenderer(new LinkValueRenderer().setUrlBase("/p_item").setNamesAndValuesColumns(new String[] { "id" }, new String[] { "id" }), true))
			.setColumn(new Column("code").setValueRenderer(new AButtonValueRenderer("/p_go", new String[] { "c" }, new String[] { "code" }, "go"), false))
			.setColumn(new LookupColumn("p_kinds_id", "p_kinds", "name").setMode(LookupColumn.Mode.TABLE).setValueRenderer(new AncestorRenderer(new String[] { "p_kinds", "p_groups" }, "name"), false))
			.setColumn(new Options(new Query("id,name AS text", "p_kinds", null, "name"), true, Site.s_site).setAllowEditing(true).newColumn("other_kind"))
			.setColumn(new Column("size").setInputAndValueRenderers(new EnumRenderer(Size.class), false))
			.setColumn(new Column("level").setInputAndValueRenderers(new SliderInputRenderer().setBoundaryText("low", "high"), true))
			.setColumn(new Column("memo").setValueRenderer(new OneToManyValueRenderer("name", "p_tags", "p_items_id", "id").setDelimeter("; "), false))
			.setColumn(new Column("amounts").setInputAndValueRenderers(new MultiColumnRenderer(new String[] { "price", "share" }, true, true), false))
			.setColumn(new Column("color").setInputAndValueRenderers(new SelectRenderer(color_rows.stream().map(r -> r[1]).toArray(String[]::new), color_rows.stream().map(r -> r[0]).toArray(String[]::new)), true)
				.setLabelRenderer(new AddButtonLabelRenderer("p_add_color()")))
			.setColumn(new Column("notes").setInputRenderer((view, form, column, mode, value, request) -> {
				// A FileSelect over the site's p_files directory, limited to the txt extension, is
				// written for the column. After the upload below, the edit form offers
				// p_readme.txt.
				new FileSelect(column.getName(), request.site.getBaseFilePath().append("p_files").toString(), "txt").write(request);
				return true;
			}))
			.setColumn(new FileColumn("file", view_def, "p_files"))
			.setColumn(new PictureColumn("picture", view_def, "p_pictures", 20, 100)));

		String add = admin.get("/Views/p_items_more/component?db_mode=ADD_FORM").body();
		// In TABLE mode the lookup renders a hidden many_id input and loads its choices from the
		// p_kinds SELECT_LIST view.
		assertTrue(add.contains("<input type=\"hidden\" name=\"many_id\" id=\"select list hidden\">") && add.contains("data-url=\"/Views/p_kinds?db_mode=SELECT_LIST\""), add);
		// The Options column has an empty first option, then the kinds by name. Editing is
		// allowed, so it also refers to the p_kinds component.
		assertTrue(add.contains("<select id=\"other_kind\" name=\"other_kind\"><option value=\"\"></option><option value=\"2\">cold</option><option value=\"1\">hot</option></select>")
			&& add.contains("url:context+'/Views/p_kinds/component',column:'other_kind',db_view_def:'p_items_more'"), add);
		// EnumRenderer uses the qualified constant as the value and lower-case words as the text,
		// so EXTRA_LARGE shows as extra large.
		assertTrue(add.contains("<option value=\"db.LibraryTest$Size.EXTRA_LARGE\">extra large</option>"), add);
		assertTrue(add.contains("low<input type=\"range\" name=\"level\">high"), add);
		// The multi-column renderer puts labelled price and share inputs in the single amounts
		// row.
		assertTrue(add.contains("price: <input type=\"text\" name=\"price\" size=\"20\"> share: <input type=\"text\" name=\"share\" size=\"20\">"), add);
		// The label of color carries an add button that runs the given script.
		assertTrue(add.contains("<option value=\"red\">Red</option><option value=\"grn\">Green</option>") && add.contains("color<span id=\"add_span\"><hr style=\"margin:2px 0\"><input type=\"button\" class=\"btn btn-default btn-xs\" value=\"add\" onclick=\"p_add_color()\" style=\"font-weight:normal;\"></span>"), add);

		// postFile sends a multipart request, with the file under the file field and the other
		// pairs as form fields.
		String body = admin.postFile("/db", "file", "p_readme.txt", "read me".getBytes(), "db_cmd", "insert", "db_view_def", "p_items_more", "name", "Juice", "code", "j 1", "p_kinds_id", "2", "other_kind", "1",
			"size", "db.LibraryTest$Size.EXTRA_LARGE", "level", "40", "price", "3.5", "share", "10", "color", "grn").body();
		assertFalse(body.contains("error"), body);
		// max(id) is the Juice row just inserted.
		String id = Server.value("SELECT max(id) FROM p_items");
		// Two tags are attached to Juice, for the one-to-many renderer on memo.
		Server.query("INSERT INTO p_tags (p_items_id, name) VALUES (" + id + ", 'fresh'), (" + id + ", 'sweet')");
		// A 200 by 100 PNG is uploaded. With the sizes 20 and 100 given to the picture column, the
		// stored image is 100 wide and its thumbnail 20 wide.
		BufferedImage image = new BufferedImage(200, 100, BufferedImage.TYPE_INT_RGB);
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		ImageIO.write(image, "png", png);
		// The picture is sent in a separate update of the same row.
		body = admin.postFile("/db", "picture", "p_pic.png", png.toByteArray(), "db_cmd", "update", "db_view_def", "p_items_more", "db_key_value", id).body();
		assertFalse(body.contains("error"), body);
		assertEquals("read me", Files.readString(Server.webapp.resolve("p_files/p_readme.txt")));
		assertEquals(100, ImageIO.read(Server.webapp.resolve("p_pictures/p_pic.png").toFile()).getWidth());
		assertEquals(20, ImageIO.read(Server.webapp.resolve("p_pictures/thumbs/p_pic.png").toFile()).getWidth());

		// The where parameter limits the list to the new row.
		String list = admin.get("/Views/p_items_more/component?where=p_items.id=" + id).body();
		assertTrue(list.contains("<td><a href=\"/p_item?id=" + id + "\">Juice</a></td>"), list);
		// The button URL carries code as c, with the space in j 1 encoded as +.
		assertTrue(list.contains("value=\"go\" onclick=\"document.location='/p_go?c=j+1'\">"), list);
		// Kind 2 shows its group, drinks, and other_kind 1 shows hot. The posted level 40 shows as
		// 0.4, the tags are joined with "; ", and grn shows as Green.
		assertTrue(list.contains("<td>drinks</td><td>hot</td><td></td><td>0.4</td><td>fresh; sweet</td><td>price: 3.5 share: 10.0</td><td>Green</td>"), list);
		assertTrue(list.contains("p_files/p_readme.txt") && list.contains("p_pictures/thumbs/p_pic.png"), list);
		String edit = admin.get("/Views/p_items_more/component?db_mode=EDIT_FORM&db_key_value=" + id).body();
		assertTrue(edit.contains("<option value=\"db.LibraryTest$Size.EXTRA_LARGE\" selected=\"selected\">") && edit.contains("<input type=\"range\" name=\"level\" value=\"40\">"), edit);
		// The notes input is now the FileSelect, listing the file uploaded above.
		assertTrue(edit.contains("<select id=\"notes\" name=\"notes\"><option value=\"p_readme.txt\">p_readme.txt</option></select>"), edit);
	}

	@Test
	void storedTextShowsAsTextAndEmptyValuesAsNothing()
	{
		Server.Client admin = Server.admin();
		// Row 1 holds markup, a display-name address and a link. Row 2 holds an empty string and
		// nulls, and status takes the column default new.
		Server.query("CREATE TABLE p_memos (id SERIAL PRIMARY KEY, name VARCHAR, email VARCHAR, href VARCHAR, kind INTEGER, code VARCHAR, flag BOOLEAN, done BOOLEAN, secret VARCHAR, n INTEGER, status VARCHAR DEFAULT 'new')");
		Server.query("INSERT INTO p_memos (name, email, href, kind, code, flag, done, n) VALUES ('<b>Tea</b>', 'Bob Brown <bob@example.com>', 'http://example.com/', 1, 'it''s', true, true, 3), ('Mate', '', NULL, NULL, NULL, NULL, NULL, 0)");
		Server.query("CREATE TABLE p_memos_tags (id SERIAL PRIMARY KEY, code VARCHAR, tag VARCHAR)");
		Server.query("INSERT INTO p_memos_tags (code, tag) VALUES ('it''s', '<b>green</b>')");
		// A plain SQL view over p_memos, used at the end as a view-backed ViewDef.
		Server.query("CREATE VIEW p_memos_all AS SELECT * FROM p_memos");
		BooleanColumn flag = new BooleanColumn("flag", "sure", "nope");
		// The edit form below renders done, built with false, as a checkbox with a hidden
		// db_boolean input, while flag, with its labels, renders as radio buttons.
		BooleanColumn done = new BooleanColumn("done", false);
		Site.s_site.addViewDef(new ViewDef("p_memos_v", "p_memos", null)
			.setDefaultOrderBy("id")
			.setColumnNamesTable(new String[] { "name", "email", "href", "kind", "code", "secret" })
			.setColumnNamesForm("status", "name", "code", "flag", "done", "secret", "email")
			.setColumn(new Column("name").setIsReadOnly(true))
			.setColumn(new EmailColumn("email").setShowPreviousValuesDropdown(true))
			.setColumn(new Column("href").setValueRenderer(new LinkValueRenderer().setTextColumn("name"), false))
			.setColumn(new Options(new Query("id,tag AS text", "p_memos_tags", null, "tag"), true, Site.s_site).newColumn("kind"))
			.setColumn(new Column("code").setInputRenderer(new SelectRenderer(new String[] { "it's", "other" }).setEditViewDef("p_memos_tags"))
				.setValueRenderer(new OneToManyValueRenderer("tag", "p_memos_tags", "code", "code"), false))
			.setColumn(flag.setInputRenderer(flag))
			.setColumn(done.setInputRenderer(done))
			.setColumn(new Column("secret").setEncryptionColumn("n"))
			.setColumn(new Column("status").setIsReadOnly(true).setValueRenderer(new SelectRenderer(new String[] { "New" }, new String[] { "new" }), false)));

		// flag=false is stored as false, which PostgreSQL returns as f. secret is posted along
		// with the row.
		String body = admin.post("/db", "db_cmd", "update", "db_view_def", "p_memos_v", "db_key_value", "1", "secret", "abc", "flag", "false").body();
		assertFalse(body.contains("error"), body);
		assertEquals("f", Server.value("SELECT flag FROM p_memos WHERE id=1"));
		String list = admin.get("/Views/p_memos_v/component").body();
		// Row 1's name is escaped both as the text of the href link and in its own cell.
		assertTrue(list.contains("<td><a href=\"http://example.com/\">&lt;b&gt;Tea&lt;/b&gt;</a></td>") && list.contains("<td>&lt;b&gt;Tea&lt;/b&gt;</td>"), list);
		assertTrue(list.contains("<a href=\"mailto:Bob Brown &lt;bob@example.com&gt;\">Bob Brown &lt;bob@example.com&gt;</a>"), list);
		// Kind 1's option text and the tags that match code it's both show as escaped markup, and
		// secret shows abc. For row 2 the empty email shows as &nbsp;, while the null href, kind
		// and code give empty cells.
		assertTrue(list.contains("<td>&lt;b&gt;green&lt;/b&gt;</td><td>&lt;b&gt;green&lt;/b&gt;</td><td>abc</td>") && list.contains("<td>Mate</td><td>&nbsp;</td><td></td><td></td><td></td>"), list);
		// The print page escapes the stored markup as well.
		String print = admin.get("/Views/p_memos_v/print").body();
		assertTrue(print.contains("&lt;b&gt;Tea&lt;/b&gt;") && !print.contains("<b>"), print);
		// A name passed in the URL appears escaped in the add form. The code select offers an edit
		// button for p_memos_tags, and status carries its default new.
		String add = admin.get("/Views/p_memos_v/component?db_mode=ADD_FORM&name=%3Cb%3ETea%3C/b%3E").body();
		assertTrue(add.contains("&lt;b&gt;Tea&lt;/b&gt;") && !add.contains("<b>") && add.contains("title=\"Edit P Memos Tags\"") && add.contains("name=\"status\" value=\"new\""), add);
		// Row 2's null flag checks the nope radio. The previous-values dropdown on email lists row
		// 1's escaped address.
		String edit = admin.get("/Views/p_memos_v/component?db_mode=EDIT_FORM&db_key_value=2").body();
		assertTrue(edit.contains("<input type=\"radio\" name=\"flag\" value=\"false\" checked=\"checked\"> nope") && edit.matches("(?s).*name=\"db_boolean\\d+\" value=\"done\".*")
			&& edit.contains(">Bob Brown &lt;bob@example.com&gt;</a>"), edit);
		// With no table given, this ViewDef reads row 2 from the SQL view of the same name.
		Site.s_site.addViewDef(new ViewDef("p_memos_all").setColumnNamesForm("name"));
		String form = admin.get("/Views/p_memos_all/component?db_mode=READ_ONLY_FORM&db_key_value=2").body();
		assertTrue(form.contains(">Mate<"), form);
	}

	@Test
	void readersAndImportersFillTablesShownInViews() throws Exception
	{
		Server.Client admin = Server.admin();
		DBConnection db = new DBConnection(Site.s_site);
		Server.query("CREATE TABLE p_stock (id SERIAL PRIMARY KEY, name VARCHAR, qty VARCHAR)");
		Path csv = Server.webapp.resolve("p_stock.csv");
		// The CSV has a quoted field with a comma, spaces around Coffee, a quoted number,
		// backslash-escaped quotes around Mate and a line holding only a comma. The table ends
		// with 3 rows, so that last line adds none.
		Files.writeString(csv, "\"Tea, green\",3\n Coffee , \"4\"\n\\\"Mate\\\",5\n,\n");
		new CSVReader("p_stock", Files.newBufferedReader(csv), db).readRows();
		String list = admin.get("/Views/p_stock").body();
		assertTrue(list.contains("<td>Tea, green</td><td>3</td>") && list.contains("<td>Coffee</td><td>4</td>") && list.contains("<td>&quot;Mate&quot;</td><td>5</td>"), list);
		assertEquals("3", Server.value("SELECT count(*) FROM p_stock"));
		Files.writeString(csv, "name,skip,qty\nTea,x,3\n");
		// Column index 1 is ignored, so the data line Tea,x,3 yields Tea and 3.
		CSVReader reader = new CSVReader(csv.toString(), 2).setIgnoreColumns(new int[] { 1 });
		reader.skipLine();
		assertEquals(List.of("Tea", "3"), List.of(reader.readLine()));
		reader.close();

		Server.query("CREATE TABLE p_src (id SERIAL PRIMARY KEY, name VARCHAR, note VARCHAR)");
		Server.query("INSERT INTO p_src (name, note) VALUES ('one', 'it''s'), ('two', NULL)");
		Server.query("CREATE TABLE p_copy (id SERIAL PRIMARY KEY, name VARCHAR, note VARCHAR, origin VARCHAR)");
		// p_copy already holds zero and two. With name as the unique column, the incoming two
		// matches row 2 instead of adding a row, giving 3 rows.
		Server.query("INSERT INTO p_copy (name) VALUES ('zero'), ('two')");
		// Remote access is enabled only for the import and switched off in finally, even if the
		// import throws.
		Site.s_site.setAllowRemote(true);
		try {
			// Rows are pulled from p_src on this server, each gets origin=remote, and old and new
			// ids are recorded. This gives 1:3 for one, now row 3, and 2:2 for two, matched to the
			// existing row.
			new TableImporter(db).setToTable("p_copy").setMapIds(true).setUniqueColumn("name").addValue("origin", "remote").importTable("localhost:" + Server.port, "p_src", "id,name,note", null);
		}
		finally {
			Site.s_site.setAllowRemote(false);
		}
		list = admin.get("/Views/p_copy").body();
		// The quote in it's is escaped as &#39;, and the pre-existing zero row has no note or
		// origin.
		assertTrue(list.contains("<td>one</td><td>it&#39;s</td><td>remote</td>") && list.contains("<td>zero</td><td>&nbsp;</td><td>&nbsp;</td>"), list);
		assertEquals("3", Server.value("SELECT count(*) FROM p_copy"));
		assertEquals("1:3,2:2", Server.value("SELECT string_agg(old_id || ':' || new_id, ',' ORDER BY old_id) FROM p_copy_id_map"));
		// Drops the id map tables, including p_copy_id_map.
		TableImporter.dropAllIdMapTables(db);
		assertEquals(null, Server.value("SELECT to_regclass('p_copy_id_map')"));

		Server.query("CREATE TABLE p_feed (id SERIAL PRIMARY KEY, title VARCHAR, href VARCHAR, price VARCHAR)");
		Files.writeString(Server.webapp.resolve("p_feed.xml"), "<feed><entry><link href=\"http://example.com/tea\"/><title>Tea</title><meta><key>colour</key><value>green</value></meta>"
			+ "<meta><key>price</key><value>3</value></meta></entry><entry><title>Coffee</title></entry></feed>");
		// Each Trigger names the target column, then what fills it. title comes from title text,
		// href from link's href attribute, and price from the value that follows a key with the
		// text price, so colour is skipped.
		Trigger[] triggers = { new Trigger("title", "title"), new Trigger("href", "link", "href"), new Trigger("price", "key", "price", "value") };
		new XMLHandler(db) {
			@Override
			public void startElement(String uri, String local_name, String q_name, Attributes attributes)
			{
				// Element starts the triggers handle come first. An entry start clears the
				// collected pairs and arms the triggers for the new entry.
				if (!handleStartElement(local_name, attributes) && local_name.equals("entry")) {
					m_nvp.clear();
					collect(triggers, false);
				}
			}

			@Override
			public void endElement(String uri, String local_name, String q_name)
			{
				// Each closed entry inserts one p_feed row, so Coffee, which has no link or price,
				// gets empty cells for both.
				handleEndElement(local_name);
				if (local_name.equals("entry")) {
					m_db.insert("p_feed", m_nvp);
				}
			}
		}.parse(Server.uri("/p_feed.xml").toURL().openConnection());
		db.close();
		list = admin.get("/Views/p_feed").body();
		assertTrue(list.contains("<td>Tea</td><td>http://example.com/tea</td><td>3</td>") && list.contains("<td>Coffee</td><td>&nbsp;</td><td>&nbsp;</td>"), list);
	}
}

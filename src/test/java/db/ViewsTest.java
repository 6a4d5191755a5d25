package db;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import db.column.Column;
import db.column.FileColumn;
import db.column.LookupColumn;
import db.column.PictureColumn;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import backend.Server;

/**
 * Views and records through /Views, /ViewStates and /db, on views configured as a site's code configures them.
 */
class ViewsTest
{
	private static Server.Client s_admin;

	@BeforeAll
	static void setUp()
	{
		Server.admin();
		Server.query("CREATE TABLE v_kinds (id SERIAL PRIMARY KEY, kind VARCHAR(20))");
		Server.query("INSERT INTO v_kinds (kind) VALUES ('fruit'),('nut')");
		Server.query("CREATE TABLE v_items (id SERIAL PRIMARY KEY, name VARCHAR(30), qty INTEGER, done BOOLEAN DEFAULT false, day DATE, v_kinds_id INTEGER REFERENCES v_kinds(id), _order_ INTEGER)");
		Server.query("INSERT INTO v_items (name,qty,day,v_kinds_id,_order_) VALUES ('apple',3,'2026-01-02',1,1),('banana',5,NULL,1,2),('cherry',1,'2026-03-04',2,3)");
		Server.query("CREATE TABLE v_parts (id SERIAL PRIMARY KEY, v_items_id INTEGER REFERENCES v_items(id) ON DELETE CASCADE, part VARCHAR(20))");
		Server.query("INSERT INTO v_parts (v_items_id,part) VALUES (1,'stem'),(NULL,'pit')");
		Server.query("CREATE TABLE v_tags (id SERIAL PRIMARY KEY, tag VARCHAR(20))");
		Server.query("INSERT INTO v_tags (tag) VALUES ('red'),('sweet')");
		Server.query("CREATE TABLE v_items_v_tags (v_items_id INTEGER REFERENCES v_items(id) ON DELETE CASCADE, v_tags_id INTEGER REFERENCES v_tags(id) ON DELETE CASCADE)");
		Server.query("CREATE TABLE v_docs (id SERIAL PRIMARY KEY, doc VARCHAR, pic VARCHAR, width INTEGER, height INTEGER)");
	}

	@BeforeEach
	void registerViews()
	{
		s_admin = Server.admin();
		Site site = Site.s_site;
		site.addViewDef(new ViewDef("v_items")
			.setShowFilterLink(true)
			.setReorderable(new Reorderable())
			.addFeature(new Quicksearch(new String[] { "name" }, null))
			.setColumn(new Column("name").setCanFilterByAlphabet(true))
			.setColumn(new LookupColumn("v_kinds_id", "v_kinds", "kind"))
			.addRelationshipDef(new OneToMany("v_parts"))
			.addRelationshipDef(new OneToManyLink("v_loose", "part").setLookupViewDefName("v_parts"))
			.addRelationshipDef(new ManyToMany("v_tags", "v_items_v_tags", "tag"))
			.addTask(new Task("double", false, false) {
				@Override
				public void perform(Request request)
				{
					request.db_2.execute("UPDATE v_items SET qty=qty*2 WHERE id=" + request.getParameter("db_key_value"));
				}
			}));
		site.addViewDef(new ViewDef("v_loose").setFrom("v_parts"));
		ViewDef docs = new ViewDef("v_docs");
		site.addViewDef(docs.setColumn(new FileColumn("doc", docs, "v_docs")).setColumn(new PictureColumn("pic", docs, "v_pics", 50, 200)));
	}

	private static String get(String path)
	{
		return s_admin.get(path).body();
	}

	private static String post(String path, String... names_and_values)
	{
		return s_admin.post(path, names_and_values).body();
	}

	/**
	 * @return the first column of the rows of the list in html
	 */
	private static String names(String html)
	{
		StringBuilder names = new StringBuilder();
		Matcher m = Pattern.compile("<tr [^>]*class=\"db_row\"[^>]*><td>([^<]*)").matcher(html);
		while (m.find()) {
			names.append(names.length() == 0 ? "" : ",").append(m.group(1));
		}
		return names.toString();
	}

	@Test
	void showsAViewInEachFormAndMode()
	{
		String list = get("/Views/v_items");
		assertEquals("apple,banana,cherry", names(list));
		assertTrue(list.contains("<td>fruit</td>"));
		String component = get("/Views/v_items/component");
		assertTrue(component.matches("<div id=\"[-0-9a-f]+\" class=\"component\" data-url=\"/Views/v_items\\?db_mode=LIST\".*</div>"), component);
		assertTrue(get("/Views/v_items/page").matches("<!DOCTYPE html>.*class=\"component\".*</body></html>"));
		String print = get("/Views/v_items/print");
		assertTrue(print.contains("/css/report.css") && !print.contains("delrectable("));
		assertEquals("banana", get("/Views/v_items/value?db_key_value=2&column=name"));
		assertEquals("<input type=\"text\" name=\"qty\" size=\"10\" value=\"5\">", get("/Views/v_items/input?column=qty&db_key_value=2"));
		assertTrue(get("/Views/v_items?db_mode=ADD_FORM").contains("<input type=\"hidden\" name=\"db_cmd\" value=\"insert\">"));
		String edit = get("/Views/v_items?db_mode=EDIT_FORM&db_key_value=1");
		assertTrue(edit.contains("name=\"db_cmd\" value=\"update\"") && edit.contains("value=\"apple\""));
		assertTrue(get("/Views/v_items?db_mode=READ_ONLY_FORM&db_key_value=3").contains("<td>cherry</td>"));
		assertTrue(get("/Views/v_items?db_mode=FILTER_FORM").contains("value=\"set_filter_from_form\""));
		assertEquals("apple,banana,cherry", names(get("/Views/v_items?db_mode=READ_ONLY_LIST").replace("db_ro_row", "db_row")));
		assertTrue(get("/Views/v_items?db_mode=SELECT_LIST").contains("Click a row to link that record"));
	}

	@Test
	void pagesSortsAndFiltersTheList()
	{
		post("/ViewStates/v_items", "row_window_size", "2");
		String page = get("/Views/v_items");
		assertEquals("apple,banana", names(page));
		assertTrue(page.contains("records 1 - 2 (of 3)"));
		post("/ViewStates/v_items", "row_window_start", "2");
		assertEquals("cherry", names(get("/Views/v_items")));
		post("/ViewStates/v_items", "row_window_size", "all");
		post("/ViewStates/v_items", "row_window_start", "0");
		post("/ViewStates/v_items", "db_orderby", "qty DESC");
		assertEquals("banana,apple,cherry", names(get("/Views/v_items")));

		assertTrue(get("/Views/v_items").contains("c_(this).push('/Views/v_items?db_mode=FILTER_FORM','filter')"));
		post("/db", "db_cmd", "set_filter_from_form", "db_view_def", "v_items", "name", "%an%", "qty", "", "db_boolean1", "done");
		assertEquals("banana", names(get("/Views/v_items")));
		post("/db", "db_cmd", "clear_filter", "db_view_def", "v_items");
		post("/db", "db_cmd", "set_filter_from_form", "db_view_def", "v_items", "qty", "3", "v_kinds_id", "1");
		assertEquals("apple", names(get("/Views/v_items")));
		post("/db", "db_cmd", "clear_filter", "db_view_def", "v_items");
		post("/ViewStates/v_items", "filter", "qty<5");
		assertEquals("apple,cherry", names(get("/Views/v_items")));
		post("/db", "db_cmd", "clear_filter", "db_view_def", "v_items");

		// the letters of the alphabet filter come from the column, and pick rows by their first letter
		String list = get("/Views/v_items");
		assertTrue(list.contains("&db_column=name&name=B%25'"), list);
		post("/db", "db_cmd", "and_filter", "db_view_def", "v_items", "db_column", "name", "name", "B%");
		assertEquals("banana", names(get("/Views/v_items")));
		post("/db", "db_cmd", "and_filter", "db_view_def", "v_items", "db_column", "name", "name", "C%");
		assertEquals("cherry", names(get("/Views/v_items")));
		post("/db", "db_cmd", "and_filter", "db_view_def", "v_items", "db_column", "name");
		assertEquals("banana,apple,cherry", names(get("/Views/v_items")));
	}

	@Test
	void quicksearchFindsRowsByItsColumns()
	{
		post("/db", "db_cmd", "quicksearch", "db_view_def", "v_items", "value", "err");
		String list = get("/Views/v_items");
		assertEquals("cherry", names(list));
		assertTrue(list.contains("where name contains"));
		post("/db", "db_cmd", "quicksearch", "db_view_def", "v_items", "value", "");
		assertEquals("apple,banana,cherry", names(get("/Views/v_items")));
	}

	@Test
	void theColumnPickerAndQuickEditOfTheAdminView()
	{
		String list = get("/Views/admin__v_items");
		assertTrue(list.contains("onclick=\"quick_edit(event,'admin__v_items');return true\""));
		assertTrue(list.contains("qe_add('admin__v_items',['id','s','name','s','qty','s','done','b',"));
		assertTrue(list.contains("qe_send_b('admin__v_items',this)"));
		assertTrue(list.contains("kv=\"1\""));
		assertTrue(list.contains("db_cmd=toggle_column&db_view_def=admin__v_items&db_column=qty"));
		post("/db", "db_cmd", "toggle_column", "db_view_def", "admin__v_items", "db_column", "qty");
		assertFalse(get("/Views/admin__v_items").contains("<td>5</td>"));
		post("/db", "db_cmd", "toggle_column", "db_view_def", "admin__v_items", "db_column", "qty");
		assertTrue(get("/Views/admin__v_items").contains("<td>5</td>"));
	}

	@Test
	void reorderingRowsRenumbersThem()
	{
		String list = get("/Views/admin__v_items");
		assertTrue(list.contains("<table id=\"reorderable") && list.contains("var r=$('reorderable"));
		post("/db", "db_cmd", "reorder", "db_view_def", "admin__v_items", "ids", "3,1,2");
		assertEquals("cherry,apple,banana", names(get("/Views/v_items")));
		post("/db", "db_cmd", "reorder", "db_view_def", "admin__v_items", "ids", "1,2,3");
	}

	@Test
	void aNewOrderColumnNumbersTheRowsOfEachSection()
	{
		Server.query("CREATE TABLE v_sorted (id SERIAL PRIMARY KEY, kind VARCHAR(20), name VARCHAR(20))");
		Server.query("INSERT INTO v_sorted (kind,name) VALUES ('nut','pecan'),('fruit','fig'),('nut','almond')");
		Module module = new Module("v_sections") {
			@Override
			public ViewDef newViewDef(String name, Site site)
			{
				return name.equals("v_sorted") ? new ViewDef(name).setSectionDef(new SectionDef("kind", SectionDef.Type.SEPARATOR_ROWS, null)) : null;
			}
		};
		Site.s_site.addModule(module, new DBConnection(Site.s_site));
		try {
			post("/admin", "action", "column_add", "table", "v_sorted", "column", "_order_", "type", "INTEGER", "size", "", "reftable", "");
			assertEquals("fig 1,pecan 1,almond 2", Server.value("SELECT string_agg(name || ' ' || _order_, ',' ORDER BY kind, id) FROM v_sorted"));
		}
		finally {
			Site.s_site.removeModule(module);
		}
	}

	@Test
	void getSelectWritesTheMatchingOptions()
	{
		String select = get("/db?cmd=get_select&name=v_items_id&db_view_def=v_items&option_column=name&filter=an");
		assertTrue(select.contains("name=\"v_items_id\"") && select.contains(">banana</option>") && !select.contains(">apple</option>"), select);
	}

	@Test
	void insertsUpdatesAndDeletesRecords()
	{
		assertEquals("dialog_alert('','qty value \"x\" is not a valid integer')", post("/db", "db_cmd", "insert", "db_view_def", "v_items", "name", "bad", "qty", "x"));
		assertEquals("c_(this.form).pop(1);", post("/db", "db_cmd", "insert", "db_view_def", "v_items", "name", "date", "qty", "7", "done", "on", "db_boolean1", "done", "day", "12/10/2026"));
		String id = Server.value("SELECT id FROM v_items WHERE name='date'");
		assertEquals("7|true|2026-12-10|4", Server.value("SELECT qty||'|'||done||'|'||day||'|'||_order_ FROM v_items WHERE id=" + id));
		post("/db", "db_cmd", "update", "db_view_def", "v_items", "db_key_value", id, "name", "durian", "qty", "8", "db_boolean1", "done", "day", "");
		assertEquals("durian|8|false|", Server.value("SELECT name||'|'||qty||'|'||done||'|'||coalesce(day::text,'') FROM v_items WHERE id=" + id));
		post("/db", "db_cmd", "delete", "db_view_def", "v_items", "db_key_value", id);
		assertEquals("0", Server.value("SELECT count(*) FROM v_items WHERE id=" + id));
	}

	@Test
	void aTaskRunsOnTheRecordOfItsForm()
	{
		assertTrue(get("/Views/v_items?db_mode=EDIT_FORM&db_key_value=3").contains("XHR_post('/db','db_task=double&db_view_def=v_items&db_key_value=3'"));
		post("/db", "db_task", "double", "db_view_def", "v_items", "db_key_value", "3");
		assertEquals("2", Server.value("SELECT qty FROM v_items WHERE id=3"));
		Server.query("UPDATE v_items SET qty=1 WHERE id=3");
	}

	@Test
	void childListsLinksAndManyToManyRelationships()
	{
		String edit = get("/Views/v_items?db_mode=EDIT_FORM&db_key_value=1");
		assertTrue(edit.contains("<td>stem</td>") && edit.contains("go_add(this,'v_items','v_parts','v part')"), edit);
		assertTrue(edit.contains("<option value=\"1\" selected=\"selected\">fruit</option>"));
		assertTrue(get("/Views/v_items?db_relationship=v_parts&db_mode=ADD_FORM").contains("<input type=\"hidden\" name=\"v_items_id\" value=\"1\">"));
		post("/db", "db_cmd", "insert", "db_view_def", "v_parts", "v_items_id", "1", "part", "leaf");
		assertTrue(get("/Views/v_items?db_mode=EDIT_FORM&db_key_value=1").contains("<td>leaf</td>"));

		String link = get("/Views/v_items?db_relationship=v_loose&db_mode=ADD_FORM");
		assertTrue(link.contains("name=\"db_cmd\" value=\"link\"") && link.contains(">pit</option>"), link);
		String pit = Server.value("SELECT id FROM v_parts WHERE part='pit'");
		post("/db", "db_cmd", "link", "db_view_def", "v_loose", "db_one_name", "v_items", "db_one_from", "v_items", "many_id", pit);
		assertEquals("1", Server.value("SELECT v_items_id FROM v_parts WHERE id=" + pit));
		post("/db", "db_cmd", "delete", "db_view_def", "v_loose", "db_key_value", pit, "db_one_from", "v_items");
		assertEquals(null, Server.value("SELECT v_items_id FROM v_parts WHERE id=" + pit));

		assertTrue(get("/Views/v_items?db_relationship=v_tags&db_mode=ADD_FORM").contains("name=\"db_view_def\" value=\"v_items_v_tags\""));
		post("/db", "db_cmd", "insert", "db_view_def", "v_items_v_tags", "v_items_id", "1", "v_tags_id", "2");
		edit = get("/Views/v_items?db_mode=EDIT_FORM&db_key_value=1");
		assertTrue(edit.contains("<td>sweet</td>") && edit.contains("delrectable('V Tag',true,'v_tags,v_items_v_tags','1,2',this)"), edit);
		post("/db", "db_cmd", "delete", "db_view_def", "v_tags,v_items_v_tags", "db_key_value", "1,2");
		assertEquals("0", Server.value("SELECT count(*) FROM v_items_v_tags"));
	}

	@Test
	void filesAndPicturesAreUploadedListedReadEditedAndRemovedWithTheirRows() throws IOException
	{
		File docs = Server.webapp.resolve("v_docs").toFile();
		File pics = Server.webapp.resolve("v_pics").toFile();
		s_admin.postFile("/db", "doc", "notes.txt", "first".getBytes(), "db_cmd", "insert", "db_view_def", "v_docs");
		assertEquals("first", Files.readString(new File(docs, "notes.txt").toPath()));
		assertTrue(s_admin.postFile("/db", "doc", "notes.txt", "again".getBytes(), "db_cmd", "insert", "db_view_def", "v_docs").body().contains("A file with the name notes.txt has already been uploaded"));
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		ImageIO.write(new BufferedImage(400, 100, BufferedImage.TYPE_INT_RGB), "png", png);
		s_admin.postFile("/db", "pic", "wide.png", png.toByteArray(), "db_cmd", "insert", "db_view_def", "v_docs");
		assertEquals("200|50", Server.value("SELECT width||'|'||height FROM v_docs WHERE pic='wide.png'"));
		assertEquals(200, ImageIO.read(new File(pics, "wide.png")).getWidth());
		assertEquals(50, ImageIO.read(new File(pics, "thumbs/wide.png")).getWidth());

		String list = get("/Views/v_docs");
		assertTrue(list.contains("<a href=\"/v_docs/notes.txt\">notes.txt</a>") && list.contains("<a href=\"/v_pics/wide.png\"><img src=\"/v_pics/thumbs/wide.png\"></a>"), list);
		assertEquals("first", get("/v_docs/notes.txt"));
		String id = Server.value("SELECT id FROM v_docs WHERE doc='notes.txt'");
		assertTrue(get("/Views/v_docs?db_mode=EDIT_FORM&db_key_value=" + id).contains("<textarea name=\"db_doc_text\" rows=\"5\" cols=\"80\" id=\"db_doc_text\">first</textarea>"));
		post("/db", "db_cmd", "update", "db_view_def", "v_docs", "db_key_value", id, "doc", "notes.txt", "db_doc_text", "second");
		assertEquals("second", post("/db", "db_cmd", "read", "db_view_def", "v_docs", "column", "doc", "doc", "notes.txt"));
		post("/db", "db_cmd", "update_file", "db_view_def", "v_docs", "db_column", "doc", "db_key_value", id, "doc_text", "third");
		assertEquals("third", Files.readString(new File(docs, "notes.txt").toPath()));

		assertTrue(get("/Views/v_docs?db_mode=ADD_FORM").contains("e.fcs=new FileColumnSelect(e,'v_docs','doc',{});e.fcs.change();"));
		post("/db", "db_cmd", "insert", "db_view_def", "v_docs", "doc", "new", "db_doc_text", "<p>made here</p>");
		String made = Server.value("SELECT doc FROM v_docs WHERE doc LIKE 'file%.html'");
		assertEquals("<p>made here</p>", Files.readString(new File(docs, made).toPath()));
		assertEquals(made + "/notes.txt", get("/db?cmd=list_files&db_view_def=v_docs&column=doc"));

		post("/db", "db_cmd", "delete", "db_view_def", "v_docs", "db_key_value", id);
		post("/db", "db_cmd", "delete", "db_view_def", "v_docs", "db_key_value", Server.value("SELECT id FROM v_docs WHERE pic='wide.png'"));
		assertFalse(new File(docs, "notes.txt").exists() || new File(pics, "wide.png").exists() || new File(pics, "thumbs/wide.png").exists());
	}
}

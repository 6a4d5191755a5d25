/*
 * Exercises the backend's HTTP endpoints through an admin client and checks the returned HTML,
 * script text or database rows. Tables are created once for the class in setUp, and the view
 * definitions are registered on the shared Site before each test. Because the tests share those
 * rows, several of them put back what they change, such as qty of row 3, the _order_ numbers,
 * filters and inserted rows. Lists are read with names, which collects the first cell of each
 * db_row. Server.value and Server.query read and change the database directly, next to the
 * requests.
 */
package db;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;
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
import java.time.Duration;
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
	/**
	 * Reassigned before each test, so all requests within one test go through the same admin
	 * client and share its view state.
	 */
	private static Server.Client s_admin;

	@BeforeAll
	static void setUp()
	{
		Server.admin();
		Server.query("CREATE TABLE v_kinds (id SERIAL PRIMARY KEY, kind VARCHAR(20))");
		Server.query("INSERT INTO v_kinds (kind) VALUES ('fruit'),('nut')");
		// _order_ is the column Reorderable renumbers, and v_kinds_id is the column the lookup
		// shows as kind text.
		Server.query("CREATE TABLE v_items (id SERIAL PRIMARY KEY, name VARCHAR(30), qty INTEGER, done BOOLEAN DEFAULT false, day DATE, v_kinds_id INTEGER REFERENCES v_kinds(id), _order_ INTEGER)");
		// On a fresh table SERIAL gives apple, banana and cherry ids 1, 2 and 3, matching their
		// _order_ values. banana's NULL day matters to the sectioned view test.
		Server.query("INSERT INTO v_items (name,qty,day,v_kinds_id,_order_) VALUES ('apple',3,'2026-01-02',1,1),('banana',5,NULL,1,2),('cherry',1,'2026-03-04',2,3)");
		Server.query("CREATE TABLE v_parts (id SERIAL PRIMARY KEY, v_items_id INTEGER REFERENCES v_items(id) ON DELETE CASCADE, part VARCHAR(20))");
		// pit belongs to no item, so the one-to-many link test has a free part to attach and
		// detach.
		Server.query("INSERT INTO v_parts (v_items_id,part) VALUES (1,'stem'),(NULL,'pit')");
		Server.query("CREATE TABLE v_tags (id SERIAL PRIMARY KEY, tag VARCHAR(20))");
		Server.query("INSERT INTO v_tags (tag) VALUES ('red'),('sweet')");
		Server.query("CREATE TABLE v_items_v_tags (v_items_id INTEGER REFERENCES v_items(id) ON DELETE CASCADE, v_tags_id INTEGER REFERENCES v_tags(id) ON DELETE CASCADE)");
		// width and height are filled when a picture is uploaded through PictureColumn.
		Server.query("CREATE TABLE v_docs (id SERIAL PRIMARY KEY, doc VARCHAR, pic VARCHAR, width INTEGER, height INTEGER)");
	}

	@BeforeEach
	void registerViews()
	{
		// Registers the views the way site code does. v_items gets a filter link, reordering, a
		// quicksearch on name, an alphabet filter on name, a lookup that shows kind in place of
		// v_kinds_id, three relationships and one task.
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
					// Doubles qty of the record whose key the form posts as db_key_value.
					// aTaskRunsOnTheRecordOfItsForm sets it back afterwards.
					request.db_2.execute("UPDATE v_items SET qty=qty*2 WHERE id=" + request.getParameter("db_key_value"));
				}
			}));
		// v_loose reads v_parts under another name, so the OneToManyLink above can list and link
		// parts through its own view definition.
		site.addViewDef(new ViewDef("v_loose").setFrom("v_parts"));
		ViewDef docs = new ViewDef("v_docs");
		// The upload test expects a 400x100 picture to be stored 200 pixels wide with a thumbnail
		// 50 pixels wide. Files of doc go to the v_docs folder and pictures go to v_pics.
		site.addViewDef(docs.setColumn(new FileColumn("doc", docs, "v_docs")).setColumn(new PictureColumn("pic", docs, "v_pics", 50, 200)));
	}

	private static String get(String path)
	{
		// Only the body is returned and the status is not checked, so every assertion rests on
		// content.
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
		// Matches rows whose tr carries the class db_row and captures the text of the first cell
		// up to the next tag. When nothing matches the result is an empty string, which some tests
		// use to assert that no row was listed.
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
		// The component is a div with a generated id of hex digits and hyphens, and its data-url
		// reloads the list in LIST mode.
		assertTrue(component.matches("<div id=\"[-0-9a-f]+\" class=\"component\" data-url=\"/Views/v_items\\?db_mode=LIST\".*</div>"), component);
		assertTrue(get("/Views/v_items/page").matches("<!DOCTYPE html>.*class=\"component\".*</body></html>"));
		String print = get("/Views/v_items/print");
		// The print form links the report stylesheet and writes no delete handlers.
		assertTrue(print.contains("/css/report.css") && !print.contains("delrectable("));
		assertEquals("banana", get("/Views/v_items/value?db_key_value=2&column=name"));
		// Returns only the input element for qty of record 2, prefilled with 5.
		assertEquals("<input type=\"text\" name=\"qty\" size=\"10\" value=\"5\">", get("/Views/v_items/input?column=qty&db_key_value=2"));
		assertTrue(get("/Views/v_items?db_mode=ADD_FORM").contains("<input type=\"hidden\" name=\"db_cmd\" value=\"insert\">"));
		String edit = get("/Views/v_items?db_mode=EDIT_FORM&db_key_value=1");
		assertTrue(edit.contains("name=\"db_cmd\" value=\"update\"") && edit.contains("value=\"apple\""));
		assertTrue(get("/Views/v_items?db_mode=READ_ONLY_FORM&db_key_value=3").contains("<td>cherry</td>"));
		assertTrue(get("/Views/v_items?db_mode=FILTER_FORM").contains("value=\"set_filter_from_form\""));
		// The read-only list marks its rows db_ro_row. Renaming them lets names read the rows.
		assertEquals("apple,banana,cherry", names(get("/Views/v_items?db_mode=READ_ONLY_LIST").replace("db_ro_row", "db_row")));
		assertTrue(get("/Views/v_items?db_mode=SELECT_LIST").contains("Click a row to link that record"));
	}

	@Test
	void pagesSortsAndFiltersTheList()
	{
		// A window of 2 shows only the first two rows and the count text records 1 - 2 (of 3).
		post("/ViewStates/v_items", "row_window_size", "2");
		String page = get("/Views/v_items");
		assertEquals("apple,banana", names(page));
		assertTrue(page.contains("records 1 - 2 (of 3)"));
		// The start is a zero-based offset, so 2 skips apple and banana and leaves cherry.
		post("/ViewStates/v_items", "row_window_start", "2");
		assertEquals("cherry", names(get("/Views/v_items")));
		// Resets the window so later checks see all rows. The qty DESC order set next (banana 5,
		// apple 3, cherry 1) stays in effect for the rest of this test.
		post("/ViewStates/v_items", "row_window_size", "all");
		post("/ViewStates/v_items", "row_window_start", "0");
		post("/ViewStates/v_items", "db_orderby", "qty DESC");
		assertEquals("banana,apple,cherry", names(get("/Views/v_items")));

		assertTrue(get("/Views/v_items").contains("c_(this).push('/Views/v_items?db_mode=FILTER_FORM','filter')"));
		// name takes a LIKE pattern, and %an% matches banana but neither apple nor cherry. The
		// empty qty still leaves banana in the list.
		post("/db", "db_cmd", "set_filter_from_form", "db_view_def", "v_items", "name", "%an%", "qty", "", "db_boolean1", "done");
		assertEquals("banana", names(get("/Views/v_items")));
		post("/db", "db_cmd", "clear_filter", "db_view_def", "v_items");
		// Both conditions must hold: qty 3 with kind 1 leaves only apple.
		post("/db", "db_cmd", "set_filter_from_form", "db_view_def", "v_items", "qty", "3", "v_kinds_id", "1");
		assertEquals("apple", names(get("/Views/v_items")));
		post("/db", "db_cmd", "clear_filter", "db_view_def", "v_items");
		// A raw filter posted to the view state applies as well: qty<5 keeps apple (3) and cherry
		// (1), still in qty DESC order.
		post("/ViewStates/v_items", "filter", "qty<5");
		assertEquals("apple,cherry", names(get("/Views/v_items")));
		post("/db", "db_cmd", "clear_filter", "db_view_def", "v_items");

		// the letters of the alphabet filter come from the column, and pick rows by their first letter
		String list = get("/Views/v_items");
		// The letter link carries the pattern B% with the % URL-encoded as %25.
		assertTrue(list.contains("&db_column=name&name=B%25'"), list);
		post("/db", "db_cmd", "and_filter", "db_view_def", "v_items", "db_column", "name", "name", "B%");
		assertEquals("banana", names(get("/Views/v_items")));
		// This gives cherry, not an empty list, so a second and_filter on the same column replaces
		// that column's earlier pattern instead of adding to it.
		post("/db", "db_cmd", "and_filter", "db_view_def", "v_items", "db_column", "name", "name", "C%");
		assertEquals("cherry", names(get("/Views/v_items")));
		// Without a value the column's condition is dropped and the qty DESC order remains.
		post("/db", "db_cmd", "and_filter", "db_view_def", "v_items", "db_column", "name");
		assertEquals("banana,apple,cherry", names(get("/Views/v_items")));
	}

	@Test
	void quicksearchFindsRowsByItsColumns()
	{
		// err occurs only in cherry. The list then describes the search, and an empty value brings
		// all rows back.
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
		// admin__v_items is the admin form of the v_items view. Its rows start quick editing, and
		// qe_add lists each column with a one-letter type (s, b).
		String list = get("/Views/admin__v_items");
		assertTrue(list.contains("onclick=\"quick_edit(event,'admin__v_items');return true\""));
		assertTrue(list.contains("qe_add('admin__v_items',['id','s','name','s','qty','s','done','b',"));
		assertTrue(list.contains("qe_send_b('admin__v_items',this)"));
		// kv carries the record key on each row for quick editing.
		assertTrue(list.contains("kv=\"1\""));
		assertTrue(list.contains("db_cmd=toggle_column&db_view_def=admin__v_items&db_column=qty"));
		// Toggling hides qty, so banana's 5 cell disappears, and a second toggle brings it back.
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
		// ids gives the rows in their new order: 3,1,2 makes the plain list cherry, apple, banana.
		// The next call restores 1,2,3 for later tests.
		post("/db", "db_cmd", "reorder", "db_view_def", "admin__v_items", "ids", "3,1,2");
		assertEquals("cherry,apple,banana", names(get("/Views/v_items")));
		post("/db", "db_cmd", "reorder", "db_view_def", "admin__v_items", "ids", "1,2,3");
	}

	@Test
	void aNewOrderColumnNumbersTheRowsOfEachSection()
	{
		Server.query("CREATE TABLE v_sorted (id SERIAL PRIMARY KEY, kind VARCHAR(20), name VARCHAR(20))");
		Server.query("INSERT INTO v_sorted (kind,name) VALUES ('nut','pecan'),('fruit','fig'),('nut','almond')");
		// The module supplies a view only for v_sorted, sectioned by kind, and returns null for
		// every other name.
		Module module = new Module("v_sections") {
			@Override
			public ViewDef newViewDef(String name, Site site)
			{
				return name.equals("v_sorted") ? new ViewDef(name).setSectionDef(new SectionDef("kind", SectionDef.Type.SEPARATOR_ROWS, null)) : null;
			}
		};
		Site.s_site.addModule(module, new DBConnection(Site.s_site));
		try {
			// Adding _order_ through the admin page numbers rows within each kind section in id
			// order. fruit has only fig (1), and nut has pecan (id 1, number 1) then almond (id 3,
			// number 2).
			post("/admin", "action", "column_add", "table", "v_sorted", "column", "_order_", "type", "INTEGER", "size", "", "reftable", "");
			assertEquals("fig 1,pecan 1,almond 2", Server.value("SELECT string_agg(name || ' ' || _order_, ',' ORDER BY kind, id) FROM v_sorted"));
		}
		finally {
			// Removed in finally so later tests never see the module, even when the assertion
			// fails.
			Site.s_site.removeModule(module);
		}
	}

	@Test
	void getSelectWritesTheMatchingOptions()
	{
		// filter=an limits the options to names containing an, which is banana only.
		String select = get("/db?cmd=get_select&name=v_items_id&db_view_def=v_items&option_column=name&filter=an");
		assertTrue(select.contains("name=\"v_items_id\"") && select.contains(">banana</option>") && !select.contains(">apple</option>"), select);
	}

	@Test
	void insertsUpdatesAndDeletesRecords()
	{
		// A non-integer qty is answered with an alert script naming the column and the value.
		assertEquals("dialog_alert('','qty value \"x\" is not a valid integer')", post("/db", "db_cmd", "insert", "db_view_def", "v_items", "name", "bad", "qty", "x"));
		// db_boolean1 declares done a checkbox, so on stores true. 12/10/2026 is read month first
		// as 2026-12-10, and _order_ gets 4, one past the highest existing number 3.
		assertEquals("c_(this.form).pop(1);", post("/db", "db_cmd", "insert", "db_view_def", "v_items", "name", "date", "qty", "7", "done", "on", "db_boolean1", "done", "day", "12/10/2026"));
		String id = Server.value("SELECT id FROM v_items WHERE name='date'");
		assertEquals("7|true|2026-12-10|4", Server.value("SELECT qty||'|'||done||'|'||day||'|'||_order_ FROM v_items WHERE id=" + id));
		// done is listed as a checkbox but sent no value, so it becomes false. The empty day
		// becomes NULL, shown as empty by coalesce.
		post("/db", "db_cmd", "update", "db_view_def", "v_items", "db_key_value", id, "name", "durian", "qty", "8", "db_boolean1", "done", "day", "");
		assertEquals("durian|8|false|", Server.value("SELECT name||'|'||qty||'|'||done||'|'||coalesce(day::text,'') FROM v_items WHERE id=" + id));
		// The checkbox arrives as Done and still sets the done column, so column names in the
		// request match regardless of case.
		post("/db", "db_cmd", "update", "db_view_def", "v_items", "db_key_value", id, "qty", "8", "Done", "on", "db_boolean1", "Done");
		assertEquals("true", Server.value("SELECT done::text FROM v_items WHERE id=" + id));
		post("/db", "db_cmd", "delete", "db_view_def", "v_items", "db_key_value", id);
		assertEquals("0", Server.value("SELECT count(*) FROM v_items WHERE id=" + id));
	}

	@Test
	void aTaskRunsOnTheRecordOfItsForm()
	{
		// The edit form's task button posts db_task with the view and key. Running it doubles
		// cherry's qty from 1 to 2, and the next statements set it back.
		assertTrue(get("/Views/v_items?db_mode=EDIT_FORM&db_key_value=3").contains("XHR_post('/db','db_task=double&db_view_def=v_items&db_key_value=3'"));
		post("/db", "db_task", "double", "db_view_def", "v_items", "db_key_value", "3");
		assertEquals("2", Server.value("SELECT qty FROM v_items WHERE id=3"));
		Server.query("UPDATE v_items SET qty=1 WHERE id=3");
	}

	@Test
	void childListsLinksAndManyToManyRelationships()
	{
		String edit = get("/Views/v_items?db_mode=EDIT_FORM&db_key_value=1");
		// apple's edit form lists its part stem and offers adding a v_parts child, while the kind
		// lookup preselects fruit.
		assertTrue(edit.contains("<td>stem</td>") && edit.contains("go_add(this,'v_items','v_parts','v part')"), edit);
		assertTrue(edit.contains("<option value=\"1\" selected=\"selected\">fruit</option>"));
		// The hidden foreign key is 1 although this request names no record; it matches the record
		// of the edit form shown just before.
		assertTrue(get("/Views/v_items?db_relationship=v_parts&db_mode=ADD_FORM").contains("<input type=\"hidden\" name=\"v_items_id\" value=\"1\">"));
		post("/db", "db_cmd", "insert", "db_view_def", "v_parts", "v_items_id", "1", "part", "leaf");
		assertTrue(get("/Views/v_items?db_mode=EDIT_FORM&db_key_value=1").contains("<td>leaf</td>"));

		String link = get("/Views/v_items?db_relationship=v_loose&db_mode=ADD_FORM");
		// The link form offers parts that can be linked, including the free pit.
		assertTrue(link.contains("name=\"db_cmd\" value=\"link\"") && link.contains(">pit</option>"), link);
		String pit = Server.value("SELECT id FROM v_parts WHERE part='pit'");
		// link sets pit's v_items_id to 1. The delete through v_loose with db_one_from then
		// unlinks it back to NULL and keeps the row.
		post("/db", "db_cmd", "link", "db_view_def", "v_loose", "db_one_name", "v_items", "db_one_from", "v_items", "many_id", pit);
		assertEquals("1", Server.value("SELECT v_items_id FROM v_parts WHERE id=" + pit));
		post("/db", "db_cmd", "delete", "db_view_def", "v_loose", "db_key_value", pit, "db_one_from", "v_items");
		assertEquals(null, Server.value("SELECT v_items_id FROM v_parts WHERE id=" + pit));

		// The many-to-many add form posts to the join table's view.
		assertTrue(get("/Views/v_items?db_relationship=v_tags&db_mode=ADD_FORM").contains("name=\"db_view_def\" value=\"v_items_v_tags\""));
		post("/db", "db_cmd", "insert", "db_view_def", "v_items_v_tags", "v_items_id", "1", "v_tags_id", "2");
		edit = get("/Views/v_items?db_mode=EDIT_FORM&db_key_value=1");
		// The delete handler names both tables and the key pair item 1, tag 2. Posting those
		// removes the join row and leaves the tag.
		assertTrue(edit.contains("<td>sweet</td>") && edit.contains("delrectable('V Tag',true,'v_tags,v_items_v_tags','1,2',this)"), edit);
		post("/db", "db_cmd", "delete", "db_view_def", "v_tags,v_items_v_tags", "db_key_value", "1,2");
		assertEquals("0", Server.value("SELECT count(*) FROM v_items_v_tags"));
	}

	@Test
	void filesAndPicturesAreUploadedListedReadEditedAndRemovedWithTheirRows() throws IOException
	{
		// Uploaded files live in folders named after the columns' directories under the web
		// application root.
		File docs = Server.webapp.resolve("v_docs").toFile();
		File pics = Server.webapp.resolve("v_pics").toFile();
		s_admin.postFile("/db", "doc", "notes.txt", "first".getBytes(), "db_cmd", "insert", "db_view_def", "v_docs");
		assertEquals("first", Files.readString(new File(docs, "notes.txt").toPath()));
		// A second upload under an existing name is refused with a message, and the stored file
		// keeps first, as the read at the list check shows.
		assertTrue(s_admin.postFile("/db", "doc", "notes.txt", "again".getBytes(), "db_cmd", "insert", "db_view_def", "v_docs").body().contains("A file with the name notes.txt has already been uploaded"));
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		// A black 400x100 PNG is scaled to the 200 limit keeping its 4:1 ratio, which gives
		// 200|50, with a thumbnail 50 wide.
		ImageIO.write(new BufferedImage(400, 100, BufferedImage.TYPE_INT_RGB), "png", png);
		s_admin.postFile("/db", "pic", "wide.png", png.toByteArray(), "db_cmd", "insert", "db_view_def", "v_docs");
		assertEquals("200|50", Server.value("SELECT width||'|'||height FROM v_docs WHERE pic='wide.png'"));
		assertEquals(200, ImageIO.read(new File(pics, "wide.png")).getWidth());
		assertEquals(50, ImageIO.read(new File(pics, "thumbs/wide.png")).getWidth());

		String list = get("/Views/v_docs");
		assertTrue(list.contains("<a href=\"/v_docs/notes.txt\">notes.txt</a>") && list.contains("<a href=\"/v_pics/wide.png\"><img src=\"/v_pics/thumbs/wide.png\"></a>"), list);
		assertEquals("first", get("/v_docs/notes.txt"));
		String id = Server.value("SELECT id FROM v_docs WHERE doc='notes.txt'");
		// A text file's edit form shows its content in a textarea. update with db_doc_text, and
		// update_file with doc_text, each rewrite it.
		assertTrue(get("/Views/v_docs?db_mode=EDIT_FORM&db_key_value=" + id).contains("<textarea name=\"db_doc_text\" rows=\"5\" cols=\"80\" id=\"db_doc_text\">first</textarea>"));
		post("/db", "db_cmd", "update", "db_view_def", "v_docs", "db_key_value", id, "doc", "notes.txt", "db_doc_text", "second");
		assertEquals("second", post("/db", "db_cmd", "read", "db_view_def", "v_docs", "column", "doc", "doc", "notes.txt"));
		post("/db", "db_cmd", "update_file", "db_view_def", "v_docs", "db_column", "doc", "db_key_value", id, "doc_text", "third");
		assertEquals("third", Files.readString(new File(docs, "notes.txt").toPath()));

		assertTrue(get("/Views/v_docs?db_mode=ADD_FORM").contains("e.fcs=new FileColumnSelect(e,'v_docs','doc',{});e.fcs.change();"));
		// doc new together with text makes the server create a file with a generated name matching
		// file%.html that holds the text.
		post("/db", "db_cmd", "insert", "db_view_def", "v_docs", "doc", "new", "db_doc_text", "<p>made here</p>");
		String made = Server.value("SELECT doc FROM v_docs WHERE doc LIKE 'file%.html'");
		assertEquals("<p>made here</p>", Files.readString(new File(docs, made).toPath()));
		// list_files joins the names in the column's folder with /.
		assertEquals(made + "/notes.txt", get("/db?cmd=list_files&db_view_def=v_docs&column=doc"));

		post("/db", "db_cmd", "delete", "db_view_def", "v_docs", "db_key_value", id);
		post("/db", "db_cmd", "delete", "db_view_def", "v_docs", "db_key_value", Server.value("SELECT id FROM v_docs WHERE pic='wide.png'"));
		// Deleting the rows also removes their files and the picture's thumbnail.
		assertFalse(new File(docs, "notes.txt").exists() || new File(pics, "wide.png").exists() || new File(pics, "thumbs/wide.png").exists());
	}

	@Test
	void requestTextStaysAValueOrANameThatTheViewShows()
	{
		// A client that is not logged in, so these requests carry no admin rights.
		Server.Client anyone = new Server.Client();
		// A where parameter and an expression in db_orderby list no rows for this client.
		assertEquals("", names(anyone.get("/Views/v_items?where=qty%3E3").body()));
		assertEquals("", names(anyone.get("/Views/v_items?db_orderby=name%3D'cherry'%20DESC").body()));
		// The password column gives an empty value and an error from get_select.
		assertEquals("", anyone.get("/Views/people/value?column=password&db_key_value=" + Server.value("SELECT id FROM people WHERE user_name='admin'")).body());
		assertTrue(anyone.get("/db?cmd=get_select&name=p&db_view_def=people&option_column=password").body().startsWith("{\"error\""));
		// A view name with a WHERE clause appended is not read as a condition, so banana is not
		// listed.
		assertFalse(get("/db?cmd=get_select&name=n&db_view_def=v_items%20WHERE%20qty%3E3&option_column=name").contains(">banana<"));
		Server.query("INSERT INTO v_kinds (kind) VALUES ('nuts & seeds')");
		// Values are HTML-escaped when written, and the added kind is removed again.
		assertEquals("nuts &amp; seeds", get("/Views/v_kinds/value?column=kind&db_key_value=" + Server.value("SELECT id FROM v_kinds WHERE kind LIKE 'nuts%'")));
		Server.query("DELETE FROM v_kinds WHERE kind LIKE 'nuts%'");

		// Text holding a quote and another assignment stays part of the day value: qty stays 1 and
		// name stays cherry.
		post("/db", "db_cmd", "update", "db_view_def", "v_items", "db_key_value", "3", "day", "03/04/2026', qty='9");
		assertEquals("1|cherry", Server.value("SELECT qty||'|'||name FROM v_items WHERE id=3"));
		// An SQL expression sent as a value is stored as the literal text, and the next update
		// restores cherry.
		post("/db", "db_cmd", "update", "db_view_def", "v_items", "db_key_value", "3", "name", "md5('a')||'b'");
		assertEquals("md5('a')||'b'", Server.value("SELECT name FROM v_items WHERE id=3"));
		post("/db", "db_cmd", "update", "db_view_def", "v_items", "db_key_value", "3", "name", "cherry");
		// Multi-row insert of one row whose required qty is an expression or a NEXT: text. Neither
		// inserts a fig row.
		for (String qty : new String[] { "2*3", "NEXT:qty<0" }) {
			post("/db", "db_cmd", "insert", "db_view_def", "v_items", "db_num_rows", "1", "db_columns", "name", "name", "fig", "db_row_columns", "qty", "db_required_column", "qty", "r0qty", qty);
		}
		assertEquals("0", Server.value("SELECT count(*) FROM v_items WHERE name='fig'"));

		// Extra SQL after the kind id does not widen the filter, so no row is listed.
		post("/db", "db_cmd", "set_filter_from_form", "db_view_def", "v_items", "qty", "3", "v_kinds_id", "2 OR true");
		assertEquals("", names(get("/Views/v_items")));
		post("/db", "db_cmd", "clear_filter", "db_view_def", "v_items");
		get("/Views/v_items?db_mode=EDIT_FORM&db_key_value=1");
		// Neither the link with many_id 0 OR true nor the delete with extra text in db_one_from
		// changes any part: stem keeps item 1 and pit stays NULL.
		post("/db", "db_cmd", "link", "db_view_def", "v_loose", "db_one_name", "v_items", "db_one_from", "v_items", "many_id", "0 OR true");
		post("/db", "db_cmd", "delete", "db_view_def", "v_loose", "db_key_value", "1", "db_one_from", "part=NULL, v_items");
		assertEquals("1|stem,|pit", Server.value("SELECT string_agg(coalesce(v_items_id::text,'')||'|'||part, ',' ORDER BY id) FROM v_parts WHERE part IN ('stem','pit')"));
	}

	@Test
	void failedRequestsReleaseTheirConnectionAndSaySo() throws InterruptedException
	{
		// An unknown task is answered with a JSON error.
		assertTrue(post("/db", "db_task", "none", "db_view_def", "v_items").startsWith("{\"error\""));
		// Counts sessions on the test database, which includes connections the server holds from
		// its pool.
		String connections = "SELECT count(*) FROM pg_stat_activity WHERE datname=current_database()";
		int before = Integer.parseInt(Server.value(connections));
		for (int i = 0; i < 3; i++) {
			get("/Views/v_items?db_orderby=nope");
		}
		// Waits up to 50 times 100 ms, that is 5 seconds, for the count to fall back, so a slow
		// release does not fail the test.
		for (int i = 0; i < 50 && Integer.parseInt(Server.value(connections)) > before; i++) {
			Thread.sleep(100);
		}
		assertTrue(Integer.parseInt(Server.value(connections)) <= before);
	}

	@Test
	void viewsAsASiteConfiguresThemSortHideCloneAndSelect()
	{
		// The view is sectioned by day and its access policy hides cherry. The expected banana,
		// apple puts banana's NULL day before apple's date. The timeout stops the test if listing
		// the sections hangs.
		Site.s_site.addViewDef(new ViewDef("v_dated", "v_items", null)
			.setSectionDef(new SectionDef("day", SectionDef.Type.SEPARATOR_ROWS, new OrderBy("day", true, true)))
			.setAccessPolicy(new AccessPolicy(true, true, true, true) {
				@Override
				public boolean showRow(View view, Request request)
				{
					return !"cherry".equals(view.data().getString("name"));
				}
			}));
		assertEquals("banana,apple", assertTimeoutPreemptively(Duration.ofSeconds(10), () -> names(get("/Views/v_dated"))));

		// newView changes the display name on the view built for each request. The column is
		// cloned for views, so the ViewDef's column still reads name afterwards.
		Site.s_site.addViewDef(new ViewDef("v_named", "v_items", null) {
			@Override
			public View newView(Request request)
			{
				View view = super.newView(request);
				view.getColumn("name").setDisplayName("Fruit");
				return view;
			}
		}.addColumnNameForm("name").setColumn(new Column("name").setCloneForViews(true)));
		String add = get("/Views/v_named?db_mode=ADD_FORM");
		assertTrue(add.contains("Fruit") && add.contains("name=\"name\"") && !add.contains("name=\"qty\""), add);
		assertEquals("name", Site.s_site.getViewDef("v_named").getColumn("name").getDisplayName(false));

		// The name input becomes a select filled from a query on v_parts, which offers pit.
		Site.s_site.addViewDef(new ViewDef("v_picked", "v_items", null).setColumn(new Column("name").setInputRenderer(new SelectRenderer(new Query("part,v_items_id", "v_parts", null, "part"), "part", "v_items_id"))));
		assertTrue(get("/Views/v_picked?db_mode=ADD_FORM").contains(">pit</option>"));
	}

	@Test
	void filesStayInTheirFolderAndOddUploadsAreKept() throws IOException
	{
		// names and directories that lead out of the column's folder are refused
		File outside = Server.webapp.resolve("v_outside.txt").toFile();
		Files.writeString(outside.toPath(), "kept");
		String id = Server.value("INSERT INTO v_docs (doc) VALUES ('../v_outside.txt') RETURNING id");
		post("/db", "db_cmd", "update", "db_view_def", "v_docs", "db_key_value", id, "doc", "../v_outside.txt", "db_doc_text", "over");
		post("/db", "db_cmd", "update_file", "db_view_def", "v_docs", "db_column", "doc", "db_key_value", id, "doc_text", "over");
		assertFalse(post("/db", "db_cmd", "read", "db_view_def", "v_docs", "column", "doc", "doc", "../v_outside.txt").contains("kept"));
		post("/db", "db_cmd", "delete", "db_view_def", "v_docs", "db_key_value", id);
		assertEquals("kept", Files.readString(outside.toPath()));
		// Removed by SQL so later tests do not see the row, whatever the delete request did.
		Server.query("DELETE FROM v_docs WHERE id=" + id);
		// A key of .. must not list the web application root, where index.jsp lives.
		assertFalse(get("/db?cmd=list_files&db_view_def=people&column=picture&db_key_value=..").contains("index.jsp"));

		// a generated name for a file without an extension, a row without a file, a picture that is no image
		ViewDef gen = new ViewDef("v_gen").setFrom("v_docs");
		Site.s_site.addViewDef(gen.setColumn(new FileColumn("doc", gen, "v_gen").setGenerateFileNames(true)));
		// With generated names the README file is stored under the row's id, with no extension,
		// and the doc column holds that id.
		assertFalse(s_admin.postFile("/db", "doc", "README", "r".getBytes(), "db_cmd", "insert", "db_view_def", "v_gen").body().contains("error"));
		id = Server.value("SELECT max(id) FROM v_docs");
		assertEquals(id, Server.value("SELECT doc FROM v_docs WHERE id=" + id));
		assertEquals("r", Files.readString(Server.webapp.resolve("v_gen/" + id)));
		// A row without a file is inserted without error. width 1 marks it for the cleanup at the
		// end.
		assertFalse(post("/db", "db_cmd", "insert", "db_view_def", "v_gen", "width", "1").contains("error"));
		// Text uploaded as a picture is stored unchanged instead of failing.
		assertFalse(s_admin.postFile("/db", "pic", "v_plain.png", "text".getBytes(), "db_cmd", "insert", "db_view_def", "v_docs").body().contains("error"));
		assertEquals("text", Files.readString(Server.webapp.resolve("v_pics/v_plain.png")));
		// a directory and a picture whose names have an apostrophe stay inside the script literals of the edit form
		ViewDef dirs = new ViewDef("v_dirs").setFrom("v_docs");
		// The file column takes its directory from pic, so the directory name ends up in a script
		// literal.
		Site.s_site.addViewDef(dirs.setColumn(new FileColumn("doc", dirs, "v_dirs").setDirColumn("pic")).setColumn(new PictureColumn("pic", dirs, "v_pics", 0, 0).setPopupSize(300, 200)));
		// In the SQL literal '' stands for one apostrophe, which the edit form must write as \'
		// inside its script strings.
		Server.query("INSERT INTO v_docs (doc,pic) VALUES ('','O''Brien')");
		String edit = get("/Views/v_dirs?db_mode=EDIT_FORM&db_key_value=" + Server.value("SELECT id FROM v_docs WHERE pic='O''Brien'"));
		assertTrue(edit.contains("dir:'O\\'Brien'") && edit.contains("show_picture(encodeURI('/v_pics/O\\'Brien')"), edit);
		// a file name is text in the list
		Server.query("INSERT INTO v_docs (doc) VALUES ('v_<b>.txt')");
		assertTrue(get("/Views/v_docs").contains(">v_&lt;b&gt;.txt</a>"));
		// Removes every row this test inserted, matched by generated id, file name, width 1 or
		// picture name.
		Server.query("DELETE FROM v_docs WHERE doc IN ('" + id + "','v_<b>.txt') OR width=1 OR pic IN ('v_plain.png','O''Brien')");
	}
}

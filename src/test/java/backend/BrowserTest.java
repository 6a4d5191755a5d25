/*
 * Drives the admin console and two views through one headless Chromium, the way a user would. One
 * test clicks through these steps in order: it creates a table and a column, adds, edits and
 * deletes a row, runs a module task, adds a design and a person's role, lists a file column's
 * files, and filters a view. Later steps reuse what earlier ones made, such as the b_fruit table.
 * The browser and its wait are shared statics, made once in start and ended in stop. Results are
 * checked on the page and also in the database through Server.value and Server.query.
 */
package backend;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.file.Files;
import java.time.Duration;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.openqa.selenium.By;
import org.openqa.selenium.Keys;
import org.openqa.selenium.WebElement;
import org.openqa.selenium.chrome.ChromeDriver;
import org.openqa.selenium.chrome.ChromeDriverService;
import org.openqa.selenium.chrome.ChromeOptions;
import org.openqa.selenium.support.ui.ExpectedConditions;
import org.openqa.selenium.support.ui.Select;
import org.openqa.selenium.support.ui.WebDriverWait;

/**
 * The admin console and a view in Debian's headless Chromium, as a user clicks through them.
 */
class BrowserTest
{
	/**
	 * Created once for the class in start and quit in stop; every helper and the test use this one
	 * session, so its login cookie carries through all the steps.
	 */
	private static ChromeDriver s_browser;
	/**
	 * Each helper polls through this wait, so an element that hasn't appeared yet fails only after
	 * ten seconds instead of at once.
	 */
	private static WebDriverWait s_wait;

	@BeforeAll
	static void start()
	{
		// The browser and driver executables are named by fixed paths, so the test needs Chromium
		// and chromedriver installed at /usr/bin.
		ChromeOptions options = new ChromeOptions().setBinary("/usr/bin/chromium");
		// Headless mode needs no display, and the background networking, component update and sync
		// flags keep the browser from making requests of its own during the test.
		options.addArguments("--headless", "--no-sandbox", "--disable-gpu", "--disable-quic", "--no-first-run", "--disable-background-networking", "--disable-component-update", "--disable-sync");
		// The driver service is given its executable directly, so no driver lookup or download
		// takes place.
		s_browser = new ChromeDriver(new ChromeDriverService.Builder().usingDriverExecutable(new java.io.File("/usr/bin/chromedriver")).build(), options);
		s_wait = new WebDriverWait(s_browser, Duration.ofSeconds(10));
	}

	@AfterAll
	static void stop()
	{
		// Ends both the browser and the driver process it started.
		s_browser.quit();
	}

	private static WebElement find(String css)
	{
		// Waiting for clickable, not just present, lets callers click or type at once without
		// hitting an element that is hidden or covered by a closing dialog.
		return s_wait.until(ExpectedConditions.elementToBeClickable(By.cssSelector(css)));
	}

	private static WebElement link(String text)
	{
		// Matches the whole visible text of the link, so "tables" does not match a longer text
		// that contains it.
		return s_wait.until(ExpectedConditions.elementToBeClickable(By.linkText(text)));
	}

	private static void waitFor(String xpath)
	{
		// Returns nothing: it only blocks until a message or cell with the given text is visible.
		s_wait.until(ExpectedConditions.visibilityOfElementLocated(By.xpath(xpath)));
	}

	@Test
	void tablesRowsFiltersAndTasksFromTheConsole() throws Exception
	{
		// This first use of Server.port runs Server's static setup, which starts the site before
		// the page is requested.
		s_browser.get("http://localhost:" + Server.port + "/admin");
		find("input[name=j_username]").sendKeys("admin");
		find("input[name=j_password]").sendKeys("admin");
		find("input[type=submit]").click();

		link("tables").click();
		link("- create table -").click();
		find(".tab-pane.active input[name=table]").sendKeys("b_fruit");
		find(".tab-pane.active textarea[name=columns]").sendKeys("name VARCHAR(20)");
		// The form in the active tab creates the table, and the dialog's ok has to be dismissed
		// before the next click, because the modal would cover the page.
		find(".tab-pane.active input[value=create]").click();
		waitFor("//div[@class='modal-body' and text()='table created']");
		find(".modal input[value=ok]").click();

		// The XPath limits the match to the link inside the navlist cell, so another link with the
		// same text elsewhere on the page is not picked.
		s_wait.until(ExpectedConditions.elementToBeClickable(By.xpath("//td[@id='navlist']//a[text()='b_fruit']"))).click();
		link("add column").click();
		find(".modal input[name=column]").sendKeys("qty");
		new Select(find(".modal select[name=type]")).selectByVisibleText("INTEGER");
		find(".modal input[value=ok]").click();
		waitFor("//div[contains(@class,'tab-pane active')]//td[text()='qty']");

		// The link text includes the row count, and the new table has 0 rows.
		link("edit 0 rows").click();
		find(".tab-pane.active input[value=add]").click();
		find(".tab-pane.active input[name=name]").sendKeys("apple");
		find(".tab-pane.active input[name=qty]").sendKeys("3");
		find(".tab-pane.active input[value=save]").click();
		waitFor("//div[contains(@class,'tab-pane active')]//td[text()='apple']");
		// quick edit: a refused value is shown in an alert and the cell keeps its value; the list's images are there
		WebElement qty = find(".tab-pane.active tr.db_row td:nth-child(3)");
		qty.click();
		// Clicking the cell opens an input inside it; typing a non-number and pressing Enter
		// submits it for the refusal.
		qty.findElement(By.tagName("input")).sendKeys("abc", Keys.ENTER);
		waitFor("//div[@class='modal-body' and contains(text(),'is not a valid integer')]");
		find(".modal input[value=ok]").click();
		assertEquals("3", qty.getText());
		// naturalWidth is above 0 only for an image that loaded, so this waits until every img on
		// the page has loaded; $$ is the page's own selector function.
		s_wait.until(d -> s_browser.executeScript("return $$('img').every(function(i){return i.naturalWidth>0})"));
		find(".tab-pane.active input[value=edit]").click();
		find(".tab-pane.active input[name=name]").clear();
		find(".tab-pane.active input[name=name]").sendKeys("banana");
		find(".tab-pane.active input[value=save]").click();
		waitFor("//div[contains(@class,'tab-pane active')]//td[text()='banana']");
		// Concatenating the two columns lets one value check both the edited name and the
		// unchanged qty.
		assertEquals("banana|3", Server.value("SELECT name||'|'||qty FROM b_fruit"));
		find(".tab-pane.active input[value=delete]").click();
		find(".modal input[value=ok]").click();
		// Waits for the row to leave the page before counting, so the count is not read while the
		// delete is still in progress.
		s_wait.until(ExpectedConditions.invisibilityOfElementLocated(By.xpath("//td[text()='banana']")));
		assertEquals("0", Server.value("SELECT count(*) FROM b_fruit"));

		link("modules").click();
		link("People").click();
		link("syncUserRoles...").click();
		// The task link opens a form, and its button runs the method and shows the done message.
		find(".tab-pane.active button").click();
		waitFor("//div[contains(@class,'tab-pane active')]//div[text()='People.syncUserRoles done']");

		// an item added from a new design's add form: its data is code, and then the saved design shows with it
		link("Pages").click();
		// The trailing space makes each selector below a descendant of the designs component in
		// the active tab.
		String designs = ".tab-pane.active .component[data-crumb=designs] ";
		find(designs + "input[value=add]").click();
		find(designs + "input[name=name]").sendKeys("b_design");
		find(designs + "#designs_items_row input[value=add]").click();
		assertEquals("monospace", find(designs + "textarea[name=data]").getCssValue("font-family"));
		find(designs + "input[value=save]").click();
		// Only waits: a row in the items list appears once the save has come back.
		find(designs + "#designs_items_row tr.db_row");
		assertEquals("b_design", find(designs + "input[name=name]").getAttribute("value"));
		assertEquals("1", Server.value("SELECT count(*) FROM designs WHERE name='b_design'"));

		// a role added in a person's edit dialog leaves the dialog one delete button
		s_browser.get("http://localhost:" + Server.port + "/Views/people/page");
		find("tr.db_row input[value=edit]").click();
		WebElement add = find(".modal-body input[value=add]");
		add.click();
		find(".modal-footer input[value=add]").click();
		// The add button goes stale when the dialog redraws after the role is added; it is then
		// looked up again in the new dialog.
		s_wait.until(ExpectedConditions.stalenessOf(add));
		find(".modal-body input[value=add]");
		assertEquals(1, s_browser.findElements(By.cssSelector(".modal-footer input[value=delete]")).size());
		// Removes the newest user_roles row, the role just added, so the person is left with the
		// roles they had before.
		Server.query("DELETE FROM user_roles WHERE id=(SELECT max(id) FROM user_roles)");

		// the files on the server for a file column whose directory is the record's id: those of the record
		Files.createDirectories(Server.webapp.resolve("people/1"));
		Files.writeString(Server.webapp.resolve("people/1/b_own.png"), "");
		// Builds the select directly in the page, with id as its directory column and 1 as the
		// directory; change() asks the server for the file list.
		s_browser.executeScript("new FileColumnSelect(new Element('select').inject(document.body),'people','picture',{dir_column:'id',dir:'1'}).change()");
		waitFor("//select[@name='picture']/option[text()='b_own.png']");

		Server.query("INSERT INTO b_fruit (name) VALUES ('cherry'),('date')");
		// The view is made through SQL, with its filter link turned on, over the table made
		// earlier in the test.
		Server.query("INSERT INTO _views_ (name,\"from\",show_filter_link) VALUES ('b_fruit','b_fruit',true)");
		s_browser.get("http://localhost:" + Server.port + "/Views/b_fruit/page");
		find("input[value=filter]").click();
		// % is the SQL wildcard, so c% matches cherry but not date, and one row is left.
		find("input[name=name]").sendKeys("c%");
		find("input[value=search]").click();
		// The clear filter button only appears once the filtered page has loaded, so finding it is
		// the wait.
		find("input[value='clear filter']");
		assertEquals(1, s_browser.findElements(By.cssSelector("tr.db_row")).size());
	}
}

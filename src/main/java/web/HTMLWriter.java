/*
 * Writes HTML to the wrapped writer m_w, mostly through startTag. startTag writes an opening tag
 * from its fixed attribute pairs plus the queued ones, then empties the queue. Most methods ending
 * in Open push their tag on m_tags; scriptOpen instead sets m_in_script. Self-contained elements
 * such as inputs, images and headings write their closing markup directly. The marks returned by
 * tagOpen and accordionGroupOpen equal the stack size before the push, so helper classes can close
 * a whole subtree with one tagsCloseTo call. write emits text as given, while input values pass
 * through escape.
 */
package web;

import java.io.File;
import java.io.IOException;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.DateFormat;
import java.text.NumberFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

/**
 * Writes HTML. Attributes set with setAttribute, addToAttribute and addStyle are queued for the
 * next element written. Elements opened with tagOpen (and the other ...Open methods) are kept on
 * a stack and closed with tagClose or tagsCloseTo.
 */
public class HTMLWriter extends WriterBase
{
	/**
	 * Attributes queued for the next startTag. They are written in insertion order, and each
	 * startTag clears them.
	 */
	private Map<String,String> m_attributes = new LinkedHashMap<String,String>();
	/**
	 * Package-visible so other classes of the package can set it; img(src) puts it before the
	 * images folder.
	 */
	String m_context = "";
	/**
	 * The output format of dateInput, replaceable with setDateFormat; the input is always parsed
	 * as M/d/yyyy.
	 */
	private DateFormat m_date_format = new SimpleDateFormat("M/d/yyyy");
	/**
	 * Counter behind newID.
	 */
	private int m_id;
	/**
	 * Tells javascriptFunction whether a script element is already open.
	 */
	private boolean m_in_script;
	/**
	 * Stack of open tag names; tagClose pops the last one.
	 */
	private List<String> m_tags = new ArrayList<String>();

	public HTMLWriter(Writer writer)
	{
		super(writer);
	}

	public void a(String text, String href) throws IOException
	{
		startTag("a", "href", href);
		write(text);
		m_w.write("</a>");
	}

	/**
	 * Writes a button input: the code of on_click can use its value and form.
	 */
	public void aButtonOnClick(String text, String on_click) throws IOException
	{
		// The value goes through escape here because writeAttribute replaces only double quotes.
		startTag("input", "type", "button", "class", "btn btn-default btn-xs", "value", escape(text), "onclick", on_click);
	}

	public int accordionGroupOpen(String heading) throws IOException
	{
		// The mark is taken before the three divs are pushed, so tagsCloseTo(mark) closes the
		// whole group.
		int mark = m_tags.size();
		setAttribute("class", "panel panel-default");
		tagOpen("div");
		m_w.write("<div class=\"panel-heading\"><a class=\"accordion-toggle\" href=\"#\">");
		write(heading);
		m_w.write("</a></div>");
		setAttribute("class", "panel-collapse");
		tagOpen("div");
		setAttribute("class", "panel-body");
		tagOpen("div");
		return mark;
	}

	public void addStyle(String style) throws IOException
	{
		String s = m_attributes.get("style");
		// Joins styles with ';' unless the earlier style already ends with one: "color:red" plus
		// "margin:0" gives "color:red;margin:0".
		m_attributes.put("style", s == null || s.endsWith(";") ? (s == null ? style : s + style) : s + ";" + style);
	}

	public void addToAttribute(String name, String value) throws IOException
	{
		String s = m_attributes.get(name);
		// Values are joined directly, so "a" plus "b" gives "ab"; callers add any space
		// themselves.
		m_attributes.put(name, s == null ? value : s + value);
	}

	public void aOnClick(String text, String on_click) throws IOException
	{
		aOnClickOpen(on_click);
		write(text);
		tagClose();
	}

	public void aOnClickOpen(String on_click) throws IOException
	{
		// Appending ";return false" stops the browser from following href="#" after the handler
		// runs.
		startTag("a", "href", "#", "onclick", on_click + ";return false");
		m_tags.add("a");
	}

	public void aOpen(String href) throws IOException
	{
		startTag("a", "href", href);
		m_tags.add("a");
	}

	public void br() throws IOException
	{
		startTag("br");
	}

	public void buttonIconOnClick(String icon, String on_click) throws IOException
	{
		startTag("button", "type", "button", "class", "btn btn-default btn-xs", "onclick", on_click);
		icon(icon);
		m_w.write("</button>");
	}

	public void buttonOnClick(String text, String on_click) throws IOException
	{
		startTag("button", "type", "button", "class", "btn btn-default btn-sm", "onclick", on_click);
		write(text);
		m_w.write("</button>");
	}

	public void checkbox(String name, String label, boolean checked, boolean bare) throws IOException
	{
		if (!bare) {
			m_w.write("<div class=\"checkbox\"><label>");
		}
		// A null value for checked drops the attribute, because startTag skips pairs whose value
		// is null.
		startTag("input", "type", "checkbox", "name", name, "checked", checked ? "checked" : null);
		if (!bare) {
			if (label != null) {
				m_w.write(' ');
				write(label);
			}
			m_w.write("</label></div>");
		}
	}

	/**
	 * Opens an element that the browser reloads from url (c_() in site.js); close it with tagClose.
	 * @return the id of the element
	 */
	public String componentOpen(String url, String crumb) throws IOException
	{
		String id = UUID.randomUUID().toString();
		startTag("div", "id", id, "class", "component", "data-url", url, "data-crumb", crumb);
		m_tags.add("div");
		return id;
	}

	public void dateInput(String name, String value) throws IOException
	{
		if (value != null) {
			try {
				// Reformats a M/d/yyyy value with m_date_format; a value that fails to parse is
				// kept as given.
				value = m_date_format.format(new SimpleDateFormat("M/d/yyyy").parse(value));
			}
			catch (ParseException e) {
			}
		}
		startTag("input", "type", "text", "class", "date", "size", "10", "name", name, "value", escape(value));
	}

	public static String escapeJavascriptString(String s)
	{
		if (s == null) {
			return null;
		}
		StringBuilder sb = new StringBuilder(s.length());
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			switch (c) {
			case '\\': sb.append("\\\\"); break;
			case '\'': sb.append("\\'"); break;
			// Double quotes and '<' become hex escapes, so neither appears literally in the
			// result: a"<b becomes a\x22\x3cb.
			case '"': sb.append("\\x22"); break;
			case '<': sb.append("\\x3c"); break;
			case '\n': sb.append("\\n"); break;
			case '\r': sb.append("\\r"); break;
			default: sb.append(c);
			}
		}
		return sb.toString();
	}

	public void fileInput(String name) throws IOException
	{
		startTag("input", "type", "file", "name", name);
	}

	public void formOpen(String method, String action) throws IOException
	{
		startTag("form", "method", method, "action", action);
		m_tags.add("form");
	}

	public void h3(String text) throws IOException
	{
		tag("h3", text);
	}

	public void h4(String text) throws IOException
	{
		tag("h4", text);
	}

	public void hiddenInput(String name, String value) throws IOException
	{
		startTag("input", "type", "hidden", "name", name, "value", escape(value));
	}

	public void hr() throws IOException
	{
		startTag("hr");
	}

	public HTMLWriter icon(String name) throws IOException
	{
		m_w.write("<span class=\"glyphicon glyphicon-");
		m_w.write(name);
		m_w.write("\"></span>");
		return this;
	}

	/**
	 * @param src an image URL, or the name of a file in the images folder of the site
	 */
	public HTMLWriter img(String src) throws IOException
	{
		// A src without '/' is taken as a file name: "logo.png" becomes m_context +
		// "/images/logo.png".
		startTag("img", "src", src.indexOf('/') == -1 ? m_context + "/images/" + src : src);
		return this;
	}

	public void img(String file_name, String dir) throws IOException
	{
		startTag("img", "src", dir + file_name);
	}

	public void javascript(String code) throws IOException
	{
		scriptOpen();
		m_w.write(code);
		scriptClose();
	}

	public void javascriptFunction(String name, String parameters, String body) throws IOException
	{
		// Saves whether a script was already open, so the function gets its own script element
		// only when none was open.
		boolean in_script = m_in_script;
		if (!in_script) {
			scriptOpen();
		}
		m_w.write("function ");
		m_w.write(name);
		m_w.write('(');
		if (parameters != null) {
			m_w.write(parameters);
		}
		m_w.write("){");
		m_w.write(body);
		m_w.write('}');
		if (!in_script) {
			scriptClose();
		}
	}

	public void nbsp() throws IOException
	{
		m_w.write("&nbsp;");
	}

	public int newID()
	{
		// Pre-increment, so the ids of one writer start at 1 and do not repeat.
		return ++m_id;
	}

	public void passwordInput(String name) throws IOException
	{
		startTag("input", "type", "password", "name", name);
	}

	public void radioButtons(String name, String[] texts, String[] values, String selected_value, String on_change) throws IOException
	{
		for (int i = 0; i < texts.length; i++) {
			// When values is null, each text doubles as its value; otherwise values needs at least
			// as many entries as texts.
			String value = values == null ? texts[i] : values[i];
			m_w.write("<label class=\"radio-inline\">");
			// Only the button whose value equals selected_value is checked; a null selected_value
			// checks none.
			startTag("input", "type", "radio", "name", name, "value", escape(value), "checked", value.equals(selected_value) ? "checked" : null, "onchange", on_change);
			m_w.write(' ');
			write(texts[i]);
			m_w.write("</label>");
		}
	}

	public void scriptClose() throws IOException
	{
		m_w.write("</script>");
		m_in_script = false;
	}

	public void scriptOpen() throws IOException
	{
		m_w.write("<script>");
		m_in_script = true;
	}

	public void setAttribute(String name, int value) throws IOException
	{
		m_attributes.put(name, Integer.toString(value));
	}

	public void setAttribute(String name, String value) throws IOException
	{
		m_attributes.put(name, value);
	}

	public void setDateFormat(DateFormat date_format)
	{
		m_date_format = date_format;
	}

	public void slider(String name, String text_before, String text_after, String value) throws IOException
	{
		write(text_before);
		startTag("input", "type", "range", "name", name, "value", escape(value));
		write(text_after);
	}

	public void space() throws IOException
	{
		m_w.write(' ');
	}

	private void startTag(String tag, String... attributes) throws IOException
	{
		m_w.write('<');
		m_w.write(tag);
		for (int i = 0; i < attributes.length; i += 2) {
			// The fixed arguments alternate name and value. A pair is skipped when its value is
			// null or when a queued attribute has the same name, so setAttribute("class", ...)
			// replaces a default class.
			if (attributes[i + 1] != null && !m_attributes.containsKey(attributes[i])) {
				writeAttribute(attributes[i], attributes[i + 1]);
			}
		}
		for (Map.Entry<String,String> attribute : m_attributes.entrySet()) {
			if (attribute.getValue() != null) {
				writeAttribute(attribute.getKey(), attribute.getValue());
			}
		}
		// Clearing here limits queued attributes to exactly one element.
		m_attributes.clear();
		m_w.write('>');
	}

	public void tag(String tag, String text) throws IOException
	{
		startTag(tag);
		write(text);
		m_w.write("</");
		m_w.write(tag);
		m_w.write('>');
	}

	public void tagClose() throws IOException
	{
		m_w.write("</");
		// Pops the last opened tag; with an empty stack, remove(-1) throws
		// IndexOutOfBoundsException.
		m_w.write(m_tags.remove(m_tags.size() - 1));
		m_w.write('>');
	}

	/**
	 * @return a mark for tagsCloseTo that closes this element and the ones opened after it
	 */
	public int tagOpen(String tag) throws IOException
	{
		startTag(tag);
		m_tags.add(tag);
		// The index of the pushed tag, which equals the stack size before the push.
		return m_tags.size() - 1;
	}

	public void tagsCloseTo(int mark) throws IOException
	{
		// Pops until the stack holds mark tags, so the element at index mark and every later one
		// close; a mark at or above the size closes nothing.
		while (m_tags.size() > mark) {
			tagClose();
		}
	}

	public void textAreaExpanding(String name, String style, String value) throws IOException
	{
		startTag("textarea", "name", name, "class", "expanding", "rows", "1", "style", style);
		write(escape(value));
		m_w.write("</textarea>");
	}

	public void textAreaOpen(String name, String rows, String cols) throws IOException
	{
		startTag("textarea", "name", name, "rows", rows, "cols", cols);
		m_tags.add("textarea");
	}

	public void textInput(String name, String size, String value) throws IOException
	{
		startTag("input", "type", "text", "name", name, "size", size, "value", escape(value));
	}

	public void timeInput(String name, Calendar time) throws IOException
	{
		// A null time leaves out the value attribute; otherwise the time is formatted as h:mm a,
		// such as 2:05 PM in an English locale.
		startTag("input", "type", "text", "size", "8", "name", name, "value", time == null ? null : new SimpleDateFormat("h:mm a").format(time.getTime()));
	}

	public HTMLWriter write(char c) throws IOException
	{
		m_w.write(c);
		return this;
	}

	public void write(double d) throws IOException
	{
		m_w.write(Double.toString(d));
	}

	/**
	 * Writes the contents of a file, HTML escaped when escape is true.
	 */
	public void write(File file, boolean escape)
	{
		try {
			// Reads the whole file as UTF-8 and wraps any IOException in a RuntimeException, so
			// this overload declares no checked exception.
			String text = new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
			m_w.write(escape ? escape(text) : text);
		}
		catch (IOException e) {
			throw new RuntimeException(e);
		}
	}

	public void write(float f) throws IOException
	{
		m_w.write(Float.toString(f));
	}

	public HTMLWriter write(int i) throws IOException
	{
		m_w.write(Integer.toString(i));
		return this;
	}

	public HTMLWriter write(String s) throws IOException
	{
		// A null string writes nothing, so callers can pass optional text.
		if (s != null) {
			m_w.write(s);
		}
		return this;
	}

	private void writeAttribute(String name, String value) throws IOException
	{
		m_w.write(' ');
		m_w.write(name);
		m_w.write("=\"");
		// Replacing double quotes keeps the value inside its quoted attribute; other escaping is
		// left to callers, as the input methods show with escape(value).
		m_w.write(value.replace("\"", "&quot;"));
		m_w.write('"');
	}

	public void writeCurrency(double d) throws IOException
	{
		// Formats as US currency: 1234.5 gives $1,234.50.
		m_w.write(NumberFormat.getCurrencyInstance(Locale.US).format(d));
	}

	public void writePercent(double d) throws IOException
	{
		NumberFormat nf = NumberFormat.getInstance(Locale.US);
		// At most two fraction digits and no multiplication by 100: 33.3333 gives 33.33%.
		nf.setMaximumFractionDigits(2);
		m_w.write(nf.format(d));
		m_w.write('%');
	}

	public void writePercent(float f) throws IOException
	{
		writePercent((double)f);
	}

	public void writePercent(int i) throws IOException
	{
		m_w.write(Integer.toString(i));
		m_w.write('%');
	}
}

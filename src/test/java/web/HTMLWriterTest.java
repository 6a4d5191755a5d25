/*
 * Checks the two escaping functions and HTMLWriter's queued attributes and tag marks by comparing
 * exact output strings.
 */
package web;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.IOException;
import java.io.StringWriter;

import org.junit.jupiter.api.Test;

class HTMLWriterTest
{
	@Test
	void escapesForHTMLAndForJavaScriptStrings()
	{
		assertEquals("&lt;b&gt;Tom &amp; &quot;Jerry&#39;s&quot;&lt;/b&gt;", WriterBase.escape("<b>Tom & \"Jerry's\"</b>"));
		// Quotes, newlines and </ are replaced with escapes, so the result stays inside a
		// single-quoted script string without ending a script element.
		assertEquals("it\\'s \\x22x\\x22\\n\\x3c/script> c:\\\\", HTMLWriter.escapeJavascriptString("it's \"x\"\n</script> c:\\"));
	}

	@Test
	void queuedAttributesGoToTheNextElementAndMarksCloseTheirTags() throws IOException
	{
		StringWriter s = new StringWriter();
		HTMLWriter w = new HTMLWriter(s);
		w.setAttribute("class", "a");
		// The queued class goes only to tr. The mark returned here lets tagsCloseTo close td and
		// tr together, while the later p is opened and closed on its own.
		int mark = w.tagOpen("tr");
		w.setAttribute("title", "say \"hi\"");
		w.tagOpen("td");
		w.hiddenInput("v", "<&>");
		w.tagsCloseTo(mark);
		w.tagOpen("p");
		w.tagClose();
		assertEquals("<tr class=\"a\"><td title=\"say &quot;hi&quot;\"><input type=\"hidden\" name=\"v\" value=\"&lt;&amp;&gt;\"></td></tr><p></p>", s.toString());
	}
}

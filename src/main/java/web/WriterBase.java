/*
 * Holds the underlying Writer for subclasses and supplies HTML escaping of the five characters
 * that are special in markup and in quoted attributes.
 */
package web;

import java.io.IOException;
import java.io.Writer;

public class WriterBase
{
	protected Writer m_w;

	public WriterBase(Writer writer)
	{
		m_w = writer;
	}

	public static String escape(String s)
	{
		// Null passes through as null.
		if (s == null) {
			return null;
		}
		StringBuilder sb = new StringBuilder(s.length());
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			// Each character is examined once, so an existing "&amp;" becomes "&amp;amp;" rather
			// than staying as it is; "it's" gives "it&#39;s".
			switch (c) {
			case '&': sb.append("&amp;"); break;
			case '<': sb.append("&lt;"); break;
			case '>': sb.append("&gt;"); break;
			case '"': sb.append("&quot;"); break;
			case '\'': sb.append("&#39;"); break;
			default: sb.append(c);
			}
		}
		return sb.toString();
	}

	public void flush() throws IOException
	{
		m_w.flush();
	}
}

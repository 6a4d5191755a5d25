/*
 * Builds a URL from a raw path and query parameters. Parameter values are URL-encoded when they
 * are set; the path and the parameter names are not encoded. toString appends the parameters in
 * insertion order after "?" and joins them with "&".
 */
package web;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Builds a URL from a path and query parameters.
 */
public class URLStringBuilder
{
	/**
	 * Setting a name again replaces its value but keeps its first position.
	 */
	private Map<String,String> m_parameters = new LinkedHashMap<String,String>();
	private StringBuilder m_path;

	public URLStringBuilder(String path)
	{
		m_path = new StringBuilder(path);
	}

	public URLStringBuilder append(String s)
	{
		// Appended to the path as is, without encoding.
		m_path.append(s);
		return this;
	}

	public static String encode(String s)
	{
		try {
			// Form encoding: a space becomes "+" and "/" becomes "%2F".
			return URLEncoder.encode(s, "UTF-8");
		}
		catch (UnsupportedEncodingException e) {
			throw new RuntimeException(e);
		}
	}

	public void set(String name, Object value)
	{
		set(name, value == null ? null : value.toString());
	}

	public void set(String name, String value)
	{
		// A null value is stored as empty, giving "name=": set("q","a b") stores "a+b", so
		// toString gives "path?q=a+b".
		m_parameters.put(name, value == null ? "" : encode(value));
	}

	@Override
	public String toString()
	{
		StringBuilder url = new StringBuilder(m_path);
		char separator = '?';
		for (Map.Entry<String,String> parameter : m_parameters.entrySet()) {
			url.append(separator).append(parameter.getKey()).append('=').append(parameter.getValue());
			separator = '&';
		}
		return url.toString();
	}
}

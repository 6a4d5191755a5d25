package web;

/**
 * The attributes of a cell, for Table.td(Td).
 */
public class Td
{
	private StringBuilder m_style = new StringBuilder();

	public Td(HTMLWriter writer)
	{
	}

	public Td addStyle(String property, String value)
	{
		// Accumulates "property:value;" pairs; with none, getStyle returns an empty string.
		m_style.append(property).append(':').append(value).append(';');
		return this;
	}

	String getStyle()
	{
		return m_style.toString();
	}
}

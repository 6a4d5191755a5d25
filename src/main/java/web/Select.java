/*
 * Collects the options of a select element and writes them as HTML through the request's writer.
 * Options come from a collection of SelectOption or, when no collection is set, from an array of
 * texts with an optional parallel array of values. write sets the select's attributes, opens the
 * tag named by the type and emits an optional empty option and an optional first option ahead of
 * the rest. When a selected value is set, an option is marked by its value; otherwise it is marked
 * by its text.
 */
package web;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

/**
 * Writes a select input.
 */
public class Select
{
	/**
	 * The constant's lower-cased name is the tag name that write opens, so SELECT gives "select".
	 */
	public static enum Type { SELECT };
	private boolean m_allow_no_selection;
	private String m_first_option_text;
	private String m_first_option_value;
	private boolean m_is_required;
	private String m_name;
	private String m_on_change;
	/**
	 * Takes precedence over m_texts whenever it is non-null.
	 */
	protected Collection<? extends SelectOption> m_options;
	private String m_selected_text;
	private String m_selected_value;
	private String[] m_texts;
	private Type m_type = Type.SELECT;
	private String[] m_values;

	public Select(String name)
	{
		m_name = name;
	}

	public Select(String name, Collection<? extends SelectOption> options)
	{
		m_name = name;
		m_options = options;
	}

	public Select(String name, String[] texts)
	{
		this(name, texts, null);
	}

	public Select(String name, String[] texts, String[] values)
	{
		m_name = name;
		m_texts = texts;
		m_values = values;
	}

	public void addFirstOption(String text, String value)
	{
		m_first_option_text = text;
		m_first_option_value = value;
	}

	public Select setAllowNoSelection(boolean allow_no_selection)
	{
		m_allow_no_selection = allow_no_selection;
		return this;
	}

	public void setIsRequired(boolean is_required)
	{
		m_is_required = is_required;
	}

	public Select setOnChange(String on_change)
	{
		m_on_change = on_change;
		return this;
	}

	public Select setOptions(List<String> options)
	{
		// Values are cleared, so every option's value becomes its text.
		m_texts = options.toArray(new String[options.size()]);
		m_values = null;
		return this;
	}

	public void setOptions(String[] options, boolean sort)
	{
		// Cloned so that sorting leaves the caller's array in its own order.
		m_texts = options.clone();
		m_values = null;
		if (sort) {
			Arrays.sort(m_texts);
		}
	}

	/**
	 * Selects the option with this value, or with this text when value is null.
	 */
	public void setSelectedOption(String text, String value)
	{
		m_selected_text = text;
		m_selected_value = value;
	}

	public Select setType(Type type)
	{
		m_type = type;
		return this;
	}

	public void write(Request request) throws IOException
	{
		HTMLWriter writer = request.writer;
		if (m_is_required) {
			writer.setAttribute("required", "yes");
		}
		if (m_on_change != null) {
			writer.setAttribute("onchange", m_on_change);
		}
		writer.setAttribute("id", m_name);
		writer.setAttribute("name", m_name);
		// The attributes are all set on the writer before this tagOpen call.
		writer.tagOpen(m_type.toString().toLowerCase());
		if (m_allow_no_selection) {
			// An option with empty text and value, placed ahead of every other option.
			writeOption("", "", writer);
		}
		if (m_first_option_text != null) {
			writeOption(m_first_option_text, m_first_option_value, writer);
		}
		if (m_options != null) {
			for (SelectOption option : m_options) {
				writeOption(option.getText(), option.getValue(), writer);
			}
		}
		else if (m_texts != null) {
			for (int i = 0; i < m_texts.length; i++) {
				// When values are given, the array must hold at least as many entries as texts.
				writeOption(m_texts[i], m_values == null ? null : m_values[i], writer);
			}
		}
		writer.tagClose();
	}

	private void writeOption(String text, String value, HTMLWriter writer) throws IOException
	{
		if (value == null) {
			// A null value falls back to the text: text "Red" with no value gives value="Red".
			value = text;
		}
		writer.setAttribute("value", WriterBase.escape(value));
		// The selected value is compared with the raw value, before escaping; with no selected
		// value set, the text is compared against m_selected_text, and a null selected text marks
		// nothing.
		if (m_selected_value != null ? m_selected_value.equals(value) : text.equals(m_selected_text)) {
			writer.setAttribute("selected", "selected");
		}
		writer.tag("option", WriterBase.escape(text));
	}
}

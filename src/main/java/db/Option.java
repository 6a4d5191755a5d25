package db;

import web.SelectOption;
import web.URLStringBuilder;

/**
* An Option holds the value and text for a select option.
*/
public class Option
	extends DBObject
	implements SelectOption
	{
	// Private data

	@DBField
	private String m_id;

	@DBField
	private String m_text;

	// Public methods

	/**
	* Instantiate an empty Option object.
	*/
	public Option()
		{}

	/**
	* Instantiate an Option object with the given text and null value.
	* @param text  The option's text.
	*/
	public Option(String text)
		{
		m_text = text;
		}

	/**
	* Instantiate an Option object with the given text and value.
	* @param text  The option's text.
	* @param value The option's value.
	*/
	public Option(String text, String value)
		{
		m_text = text;
		if(value != null)
			m_id = URLStringBuilder.encode(value);
		} // end constructor

	public String getText()
		{
		return m_text;
		} // end getText()

	public String getValue()
		{
		return m_id;
		} // end getValue()

	} // end Option

package web;

/**
 * An option for Select. getText is its label, and it is also its value when getValue returns null.
 */
public interface SelectOption
{
	public String getText();

	/**
	 * @return the value of the option, or null to use its text
	 */
	public String getValue();
}

package db;

import web.SelectOption;

/**
 * Database-backed role record offered as a selectable option whose text is the role name.
 */
public class Role
	extends DBObject
	implements SelectOption
{
	@DBField
	private String		m_role;

	public
	String
	getText()
	{
		return m_role;
	}

	public
	String
	getValue()
	{
		return null;
	}
}

/*
 * Narrows the base access policy to users holding one role. Each override first asks the
 * superclass and then requires the role, so it can only take permissions away, never grant them.
 * Adding is the one exception, where a flag lets any user past the role check.
 */
package db;

public class	RoleAccessPolicy
	extends AccessPolicy
{
	/**
	 * When true, showAddButton skips the role check but still needs the base policy's consent.
	 */
	private boolean	m_anyone_can_add;
	private String m_role;

	public
	RoleAccessPolicy(
		String role,
		boolean show_add_button,
		boolean show_delete_buttons,
		boolean show_edit_buttons,
		boolean show_view_buttons)
	{
		super(show_add_button, show_delete_buttons, show_edit_buttons, show_view_buttons);

		m_role = role;
	}

	public boolean
	canDeleteRow(
		String from,
		String key_value,
		Request request)
	{
		if ( !super.canDeleteRow(from, key_value, request))  {
			return false;
		}

		return request.userHasRole(m_role);
	}

	public boolean
	canUpdateRow(
		String from,
		String key_value,
		Request request)
	{
		if ( !super.canUpdateRow(from, key_value, request))  {
			return false;
		}

		return request.userHasRole(m_role);
	}

	public RoleAccessPolicy
	setAnyoneCanAdd(
		boolean anyone_can_add)
	{
		m_anyone_can_add = anyone_can_add;

		return this;
	}

	public boolean
	showAddButton(
		View view,
		Request request)
	{
		if ( !super.showAddButton(view, request)) {
			return false;
		}

		// Example: with anyone_can_add false and a user lacking the role, the add button is hidden
		// even when the base policy shows it.
		if ( !m_anyone_can_add && !request.userHasRole(m_role)) {
			return false;
		}

		return true;
	}

	public boolean
	showDeleteButtonForRow(
		View view,
		Request request)
	{
		if ( !super.showDeleteButtonForRow(view, request)) {
			return false;
		}

		return request.userHasRole(m_role);
	}

	public boolean
	showDeleteButtonForRow(
		String[] column_names,
		String[] values,
		Request request)
	{
		if ( !super.showDeleteButtonForRow(column_names, values, request)) {
			return false;
		}

		return request.userHasRole(m_role);
	}

	public boolean
	showDeleteButtons(
		Request request)
	{
		if ( !super.showDeleteButtons(request)) {
			return false;
		}

		return request.userHasRole(m_role);
	}

	public boolean
	showEditButtonForRow(
		View view,
		Request request)
	{
		if ( !super.showEditButtonForRow(view, request)) {
			return false;
		}

		return request.userHasRole(m_role);
	}

	public boolean
	showEditButtons(
		Request request)
	{
		if ( !super.showEditButtons(request)) {
			return false;
		}

		return request.userHasRole(m_role);
	}
}

/*
 * Decides which add, edit, delete and view buttons a view shows and whether a row may be updated
 * or deleted, and supplies no-op insert hooks. Policies are linked with chain. Each check that
 * consults the chain asks the linked policy first, and a false there wins, so the result is the
 * AND of both. Row-level button checks then fall back to the table-wide showEditButtons or
 * showDeleteButtons answers. showRow, adjustQuery and isReadOnly ignore the chain apart from the
 * calls isReadOnly makes.
 */
package db;

public class AccessPolicy implements InsertHook
{
	protected boolean m_show_add_button;
	protected boolean m_show_edit_buttons;
	protected boolean m_show_delete_buttons;
	protected boolean m_show_view_buttons;
	
	/**
	 * Optional policy consulted before this one; null means this policy decides alone.
	 */
	private AccessPolicy m_chain_policy;
		
	/**
	 * Note the parameter order: delete comes before edit, unlike the field order.
	 */
	public AccessPolicy(boolean show_add_button, boolean show_delete_buttons, boolean show_edit_buttons, boolean show_view_buttons)
		{
			m_show_add_button = show_add_button;
			m_show_delete_buttons = show_delete_buttons;
			m_show_edit_buttons = show_edit_buttons;
			m_show_view_buttons = show_view_buttons;
		}

	public boolean showRow(View view, Request request)
		{
			return true;
		}

	public void adjustQuery(Query query)
		{
		}

	/**
	 * A view is read-only only when add, delete and edit buttons are all hidden; view buttons play
	 * no part.
	 */
	public boolean isReadOnly(View view, Request request)
		{
			return !showAddButton(view, request) && !showDeleteButtons(request) && !showEditButtons(request);
		}

	public boolean showDeleteButtons(Request request)
		{
			if (m_chain_policy != null && !m_chain_policy.showDeleteButtons(request))
				return false;
			
			return m_show_delete_buttons;
		}

	/**
	 * Default returns the value from showDeleteButtons.
	 * @return Boolean
	 */
	public boolean showDeleteButtonForRow(View view, Request request)
		{
			if (m_chain_policy != null && !m_chain_policy.showDeleteButtonForRow(view, request))
				return false;
			
			return showDeleteButtons(request);
		}
	
	public boolean showDeleteButtonForRow(String[] columns, String[] values, Request request)
		{
			if (m_chain_policy != null && !m_chain_policy.showDeleteButtonForRow(columns, values, request))
				return false;
			
			return showDeleteButtons(request);
		}
	
	public boolean showEditButtons(Request request)
		{
			if (m_chain_policy != null && !m_chain_policy.showEditButtons(request))
				return false;
			
			return m_show_edit_buttons;
		}

	public boolean showEditButtonForRow(View view, Request request)
		{
			if (m_chain_policy != null && !m_chain_policy.showEditButtonForRow(view, request))
				return false;
			
			return showEditButtons(request);
		}
	
	public boolean showEditButtonForRow(String[] columns, String[] values, Request request)
		{
			if (m_chain_policy != null && !m_chain_policy.showEditButtonForRow(columns, values, request))
				return false;
	
			return showEditButtons(request);
		}
	
	public boolean showViewButtons(Request request)
		{
			if (m_chain_policy != null && !m_chain_policy.showViewButtons(request))
				return false;
			
			return m_show_view_buttons;
		}

	public boolean beforeInsert(NameValuePairs name_value_pairs, Request request)
		{
			return true;
		}

	/**
	 * The default returns false, so a caller relying on this hook gets no insert from the base
	 * policy.
	 */
	public boolean insert(Request request)
		{
			return false;
		}

	public void afterInsert(NameValuePairs name_value_pairs, int row_id, Request request)
		{
		}

	/**
	 * Unlike showDeleteButtons, an administrator passes here even when delete buttons are off,
	 * though the chained policy can still refuse.
	 */
	public boolean canDeleteRow(String from, String value, Request request)
		{
			if (m_chain_policy != null && !m_chain_policy.canDeleteRow(from, value, request))
				return false;
			
			if (!request.isUserAdministrator() && !m_show_delete_buttons)
				return false;
			
			return true;
		}

	/**
	 * Same rule as canDeleteRow, but keyed on the edit flag.
	 */
	public boolean canUpdateRow(String from, String key_value, Request request)
		{
			if (m_chain_policy != null && !m_chain_policy.canUpdateRow(from, key_value, request))
				return false;
			
			if (!request.isUserAdministrator() && !m_show_edit_buttons)
				return false;
			
			return true;
		}

	public boolean showAddButton(View view, Request request)
		{
			if (m_chain_policy != null && !m_chain_policy.showAddButton(view, request))
				return false;
			
			return m_show_add_button;
		}

	/**
	 * Replaces any previously chained policy rather than appending to it, and returns this so it
	 * can be used inline right after construction.
	 */
	public AccessPolicy chain(AccessPolicy access_policy)
		{
			m_chain_policy = access_policy;
			return this;
		}
}

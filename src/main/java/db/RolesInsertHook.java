/*
 * Before a role row is inserted, copies the user name from the people row named by people_id into
 * the row data.
 */
package db;

public class 
RolesInsertHook
	implements InsertHook
{
	public void
	afterInsert(
		NameValuePairs row_data,
		int row_id,
		Request request)
	{
	}

	public boolean
	beforeInsert(
		NameValuePairs row_data,
		Request request)
	{
		// people_id passes through Validation before it forms the id condition.
		row_data.set("user_name", request.db_2.lookupString("people", "user_name", ("id=" + Validation.getValidKeyValue(row_data.getString("people_id"), true))));
		
		return true;
	}
	
	public boolean
	insert(
		Request request)
	{
		return false;
	}
}

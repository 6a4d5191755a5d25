package db.column;

import db.Form;
import db.Request;
import db.View;

import java.io.IOException;

/**
 * A Column for secure password entry. Labels display only as "password", and
 * password values are never shown.
 */
public class PasswordColumn extends ColumnBase<PasswordColumn> {

	/**
	 * Constructs a PasswordColumn with the given name.
	 * 
	 * @param name
	 *            the name of the column
	 */
	public PasswordColumn(String name) {
		super(name);
	}

	@Override
	public String getDisplayName(boolean use_non_breaking_spaces) {
		// The label is always "password", whatever the column name.
		return "password";
	}

	@Override
	protected void writeInput(View.Mode m, String default_value, View v, Form f,
			Request request) throws IOException {
		// ADD_FORM gets an empty password box. EDIT_FORM gets a button that prompts and posts the
		// new password separately, keyed by the row id, so no stored value reaches the page. Other
		// modes write nothing.
		if (m == View.Mode.ADD_FORM)
			request.writer.passwordInput(m_name);
		else if (m == View.Mode.EDIT_FORM)
			request.writer.aButtonOnClick("change",
					"var p=prompt('Enter new password');if(p)XHR_post('"
							+ request.getContext()
							+ "/db','db_cmd=set&db_view_def=people&password='+encodeURIComponent(p)+'&id="
							+ v.data().getString("id") + "',function(t){eval(t)})");
	}
}

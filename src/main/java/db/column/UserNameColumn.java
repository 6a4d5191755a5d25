/*
 * Column that is marked required from construction onward.
 */
package db.column;

public class UserNameColumn extends ColumnBase<UserNameColumn> {
	public UserNameColumn(String name) {
		super(name);
		setIsRequired(true);
	}
}

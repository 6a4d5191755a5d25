/*
 * Sets up the site on top of Site: it gives a display name, registers the FileColumn class, and
 * adds a People module with four extra columns.
 */
package backend;

import java.sql.Types;

import db.DBConnection;
import db.JDBCColumn;
import db.People;
import db.Site;
import db.column.FileColumn;

/**
 * The site: the modules of the framework and People.
 */
public class BackEnd extends Site
{
	public BackEnd(String base_directory)
	{
		super(base_directory, null, "user");
	}

	@Override
	public String getDisplayName()
	{
		return "Back end";
	}

	@Override
	protected Class<?>[] getClasses()
	{
		return new Class<?>[] { FileColumn.class };
	}

	@Override
	public void init(DBConnection db)
	{
		super.init(db);
		// super.init(db) runs first, and then the module is added on the same connection; new rows
		// get active = true by default.
		addModule(new People()
			.addColumn(new JDBCColumn("active", Types.BOOLEAN).setDefaultValue(true))
			.addColumn(new JDBCColumn("birthday", Types.DATE))
			.addColumn(new JDBCColumn("picture", Types.VARCHAR))
			.addColumn(new JDBCColumn("theme", Types.VARCHAR)), db);
	}
}

/*
 * Manages the _roles_ table: _init_ shapes its schema to one role text column, and addRole inserts
 * a role only when absent.
 */
package db;

import java.sql.Types;

public class
Roles
{
		public static void
	addRole(
		String role,
		DBConnection db)
	{
		if ( !db.exists("_roles_", "role='" + role + "'")) {
			db.insert("_roles_", "role", "'" + role + "'");
		}
	}
	
	protected static void 
	_init_(DBConnection db)
	{
		JDBCTable table_def = new JDBCTable()
		.add(new JDBCColumn("role", Types.VARCHAR, 0));
	      
		// Missing columns are added and extra ones dropped to match table_def.
		db.getTable("_roles_", true).createMissingColumns(table_def, db).dropExtraColumns(table_def, db);
	}
}

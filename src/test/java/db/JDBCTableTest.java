/*
 * Tests JDBCTable's reading and reshaping of schemas against a TestDatabase created once and
 * dropped after all tests. A Site subclass routes every new connection to that database, and each
 * test opens its own DBConnection through it. The tests cover syncing columns to a definition,
 * reading column references and regenerating CREATE SQL, and dropAllTables failing when a view
 * depends on a table.
 */
package db;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;

import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Types;
import java.time.Duration;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class JDBCTableTest
{
	private static TestDatabase s_database;
	private static Site s_site;

	@BeforeAll
	static void setUp()
	{
		s_database = new TestDatabase();
		// newConnection is overridden so DBConnection talks to the test database. The SQLException
		// is wrapped because this override declares no checked exceptions.
		s_site = new Site("/tmp", null, null) {
			@Override
			public String getDisplayName()
			{
				return "test";
			}

			@Override
			Connection newConnection()
			{
				try {
					return s_database.connect();
				}
				catch (SQLException e) {
					throw new RuntimeException(e);
				}
			}
		};
	}

	@AfterAll
	static void tearDown()
	{
		s_database.drop();
	}

	@Test
	void syncAddsMissingColumnsAndDropsExtraOnes()
	{
		DBConnection db = new DBConnection(s_site);
		// The table starts with a column the definition lacks (old) and without two that it has
		// (name, done).
		db.createTable("things", "old VARCHAR, _order_ INTEGER");
		JDBCTable table_def = new JDBCTable()
			.add(new JDBCColumn("name", Types.VARCHAR, 30))
			.add(new JDBCColumn("done", Types.BOOLEAN))
			.add(new JDBCColumn("_order_", Types.INTEGER));
		// Missing columns are added before extra ones are dropped, both measured against
		// table_def.
		db.getTable("things", true).createMissingColumns(table_def, db).dropExtraColumns(table_def, db);
		db.close();

		// A second connection is opened so the assertions read the table back as stored.
		db = new DBConnection(s_site);
		JDBCTable table = db.getTable("things");
		// id comes first although neither the CREATE text nor the definition names it.
		// getColumnNames leaves out id and _order_, which getColumnNamesAll includes.
		assertArrayEquals(new String[] { "id", "_order_", "name", "done" }, table.getColumnNamesAll());
		assertArrayEquals(new String[] { "name", "done" }, table.getColumnNames());
		assertEquals(30, table.getColumn("name").size);
		assertEquals(true, table.getColumn("done").isBoolean());
		db.close();
	}

	@Test
	void readsReferencesAndRebuildsTheTableFromItsSQL()
	{
		DBConnection db = new DBConnection(s_site);
		db.createTable("owners", "name VARCHAR(20)");
		// As the assertions show, new JDBCColumn("owners") produces a column named owners_id whose
		// primary table is owners.
		new JDBCTable("pets").add(new JDBCColumn("id", Types.INTEGER)).add(new JDBCColumn("owners")).add(new JDBCColumn("born", Types.DATE)).create(db);
		JDBCTable pets = db.getTable("pets");
		assertEquals("owners", pets.getColumn("owners_id").getPrimaryTable());
		assertNull(pets.getColumn("born").getPrimaryTable());
		db.dropTable("pets");
		// The SQL from getSQL is replayed with every occurrence of pets renamed to pets2. Column
		// order and the owners reference must survive the round trip.
		db.execute(pets.getSQL().replace("pets", "pets2"));
		assertArrayEquals(new String[] { "id", "owners_id", "born" }, db.getTable("pets2").getColumnNamesAll());
		assertEquals("owners", db.getTable("pets2").getColumn("owners_id").getPrimaryTable());
		db.close();
	}

	@Test
	void droppingAllTablesStopsAtATableThatAViewHolds()
	{
		DBConnection db = new DBConnection(s_site);
		db.createTable("kept", "name VARCHAR");
		db.createView("kept_names", new Query("name", "kept", null));
		// The 20-second preemptive timeout turns a hang into a failure. The view on kept makes
		// dropAllTables throw, and kept is still there afterwards.
		assertTimeoutPreemptively(Duration.ofSeconds(20), () -> assertThrows(RuntimeException.class, db::dropAllTables));
		assertArrayEquals(new String[] { "kept" }, db.getTableNames(true));
		db.close();
	}
}

/*
 * Creates a uniquely named PostgreSQL database on the local server when constructed, hands out
 * connections to it, and drops it on request.
 */
package db;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.UUID;

/**
 * A new PostgreSQL database on this machine for a test class.
 */
public class TestDatabase
{
	public static final String SERVER = "jdbc:postgresql://127.0.0.1:5432/";
	/**
	 * A random UUID with its hyphens removed leaves only hex digits, so the name needs no quoting
	 * and each instance gets its own database.
	 */
	public final String name = "backend_test_" + UUID.randomUUID().toString().replace("-", "");

	public TestDatabase()
	{
		execute("CREATE DATABASE " + name);
	}

	public Connection connect() throws SQLException
	{
		return DriverManager.getConnection(url(), "postgres", "");
	}

	public void drop()
	{
		// FORCE ends sessions still connected to the database, so open connections do not block
		// the drop.
		execute("DROP DATABASE IF EXISTS " + name + " WITH (FORCE)");
	}

	private static void execute(String sql)
	{
		// Connects to the server's postgres database, because a database cannot be created or
		// dropped from a connection to itself.
		try (Connection connection = DriverManager.getConnection(SERVER + "postgres", "postgres", ""); Statement st = connection.createStatement()) {
			st.execute(sql);
		}
		catch (SQLException e) {
			throw new RuntimeException(e);
		}
	}

	public String url()
	{
		return SERVER + name;
	}
}

/*
 * Stores named settings in the _settings_ table and keeps an in-memory cache of the stored rows
 * plus a map of defaults registered through add. init creates the table and loads every row with a
 * non-null value. The getters read the cache first and fall back to the default. set writes to the
 * database and then to the cache. The view def from newViewDef registers this object as its
 * delete, insert and update hook, so edits made through the generic views keep the cache matching
 * the table.
 */
package db;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Hashtable;
import java.util.Map;

public class Settings extends Module implements DeleteHook, InsertHook,
	UpdateHook
{
	private Map<String, String>
		m_default_values = new Hashtable<String, String>(),
		m_values = new Hashtable<String, String>();

	public Settings()
	{
		super("_settings_");
	}

	/**
	 * Always records the default. A row, and a cache entry, are created only when no row with this
	 * name exists yet. It opens and closes its own connection.
	 */
	public Settings add(String name, String default_value, Site site)
	{
		// Store default value in m_default_values.
		m_default_values.put(name, default_value);

		// Store value in database if not already there.
		DBConnection db = new DBConnection(site);
		if (!db.rowExists("_settings_", new StringBuilder("name='").append(
			DBConnection.escape(name)).append("'").toString()))
		{
			db.insert("_settings_", "name,value", new StringBuilder("'")
				.append(DBConnection.escape(name)).append("','").append(
				DBConnection.escape(default_value)).append("'").toString());
			m_values.put(name, default_value);
		}
		db.close();
		return this;
	}

	// DeleteHook method
	public void afterDelete(String where, Request request)
	{
	}

	// InsertHook method
	public void afterInsert(NameValuePairs name_value_pairs, int row_id,
		Request request)
	{
		m_values.put(name_value_pairs.getString("name"), name_value_pairs
			.getString("value"));
	}

	// UpdateHook method
	public void afterUpdate(String key_value, NameValuePairs name_value_pairs,
		Request request)
	{
		m_values.put(name_value_pairs.getString("name"), name_value_pairs
			.getString("value"));
	}

	// DeleteHook method
	public boolean beforeDelete(StringBuilder where, Request request)
	{
		// The setting's name is looked up through the delete's where clause before the row is
		// removed, because it cannot be found afterwards. Returning true lets the delete go ahead.
		m_values.remove(request.db_2.lookupString("_settings_", "name", where.
			toString()));
		return true;
	}

	// InsertHook method
	public boolean beforeInsert(NameValuePairs name_value_pairs,
		Request request)
	{
		return true;
	}

	// UpdateHook method
	public boolean beforeUpdate(String key_value,
		NameValuePairs name_value_pairs, Request request)
	{
		return true;
	}

	public boolean getBoolean(String name)
	{
		String value = getString(name);
		if (value == null)
			return false;
		// Matching ignores case, so "YES", "T" and "1" are true. Any other text, or a missing
		// setting, is false.
		value = value.toLowerCase();
		if ("yes".equals(value))
			return true;
		if ("y".equals(value))
			return true;
		if ("true".equals(value))
			return true;
		if ("t".equals(value))
			return true;
		if ("1".equals(value))
			return true;
		return false;
	}

	public double getDouble(String name)
	{
		// A missing setting makes the parse throw, and text that does not parse also throws. Both
		// cases return 0.
		try
		{
			return Double.parseDouble(getString(name));
		}
		catch (NumberFormatException e)
		{
			return 0;
		}
		catch (NullPointerException e)
		{
			return 0;
		}
	}

	public float getFloat(String name)
	{
		try
		{
			return Float.parseFloat(getString(name));
		}
		catch (NumberFormatException e)
		{
			return 0;
		}
		catch (NullPointerException e)
		{
			return 0;
		}
	}

	public int getInt(String name)
	{
		try
		{
			return Integer.parseInt(getString(name));
		}
		catch (NumberFormatException e)
		{
			return 0;
		}
		catch (NullPointerException e)
		{
			return 0;
		}
	}

	public String getString(String name)
	{
		String value = m_values.get(name);
		if (value == null)
			value = m_default_values.get(name);
		return value;
	}

	/**
	 * Because getInt treats a missing setting as 0, the first increment stores "1".
	 */
	public void increment(String name, DBConnection db)
	{
		set(name, getInt(name) + 1, db);
	}

	// Module method
	public void init(Site site, DBConnection db)
	{
		db.createTable("_settings_", "name VARCHAR(30),value VARCHAR");
		try
		{
			// Rows whose value is null are skipped, so getString falls back to the registered
			// default for them.
			ResultSet rs = db.select("SELECT name,value FROM _settings_");
			while (rs.next())
			{
				String value = rs.getString(2);
				if (value != null)
					m_values.put(rs.getString(1), value);
			}
		}
		catch (SQLException e)
		{
			System.out.println(e);
		}
	}

	public boolean insert(Request request)
	{
		return false;
	}

	// Module method
	public ViewDef newViewDef(String name, Site site)
	{
		if (name.equals("_settings_"))
		{
			ViewDef view_def = new ViewDef(name);
			view_def.setDefaultOrderBy("name");
			view_def.addDeleteHook(this);
			view_def.addInsertHook(this);
			view_def.addUpdateHook(this);
			view_def.setRecordName("Setting");
			return view_def;
		}
		return null;
	}

	public void set(String name, int value, DBConnection db)
	{
		set(name, Integer.toString(value), db);
	}

	public void set(String name, String value, DBConnection db)
	{
		// Insert or update is chosen from the cache, not by querying the table.
		if (!m_values.containsKey(name))
		{
			db.insert("_settings_", "name,value", new StringBuilder("'")
				.append(DBConnection.escape(name)).append("','").append(
				DBConnection.escape(value)).append("'").toString());
		}
		else
		{
			db.update("_settings_", new StringBuilder("name='").append(
				DBConnection.escape(name)).append("',value='").append(
				DBConnection.escape(value)).append("'").toString(),
				new StringBuilder("name='").append(DBConnection.escape(name))
				.append("'").toString());
		}
		m_values.put(name, value);
	}

	public boolean update(Request request)
	{
		return false;
	}
}

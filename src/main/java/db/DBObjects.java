/*
 * Keeps an in-memory list of the objects that one Query returns. Each row's object is created with
 * a no-argument constructor and filled through DBObject.load. The list is built on first use by
 * getObjects or copyObjects, and addHooks registers the instance on a ViewDef so that every
 * delete, insert or update through that view reloads it. An optional object given to setLastObject
 * is appended after the rows on every load.
 */
package db;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

/**
 * Read objects from the site.
 * Objects are only loaded when accessed.  Object collections are not locked
 * when loaded, and cleared (but not freed) by inserts, updates and deletes.
 */
public class DBObjects<T> implements Comparable<DBObjects<T>>,
		DeleteHook,
		InsertHook,
		UpdateHook
{
	/**
	 * Set by setLastObject and added to the end of the list after every load.
	 */
	private T m_last_object;
	protected String m_name;
	private Class<? extends DBObject> m_object_class;
	protected ArrayList<T> m_objects;
	protected Query m_query;
	private Site m_site;

	public DBObjects(Query query, Class<? extends DBObject> object_class, Site site) {
		this(query.getFirstTable(), query, object_class, site);
	}

	public DBObjects(String name, Query query, Class<? extends DBObject> object_class, Site site) {
		m_name = name;
		m_query = query;
		m_object_class = object_class;
		m_site = site;
	}

	public void addHooks(ViewDef view_def) {
		view_def.addDeleteHook(this);
		view_def.addInsertHook(this);
		view_def.addUpdateHook(this);
	}

	@Override
	public void afterDelete(String where, Request request) {
		load();
	}

	@Override
	public void afterInsert(NameValuePairs name_value_pairs, int row_id, Request request) {
		load();
	}

	@Override
	public void afterUpdate(String key_value, NameValuePairs name_value_pairs, Request request) {
		load();
	}

	@Override
	public boolean beforeDelete(StringBuilder where, Request request) {
		// Always allows the delete; this class only reacts after a change.
		return true;
	}

	@Override
	public boolean beforeInsert(NameValuePairs name_value_pairs, Request request) {
		return true;
	}

	@Override
	public boolean beforeUpdate(String key_value, NameValuePairs name_value_pairs, Request request) {
		return true;
	}

	@Override
	public int compareTo(DBObjects<T> objects) {
		// Orders collections by name alone.
		return m_name.compareTo(objects.m_name);
	}

	public boolean contains(T object) {
		// Reads m_objects directly, so the list must already be loaded by getObjects or
		// copyObjects.
		for (T item : m_objects) {
			if (item.equals(object)) {
				return true;
			}
		}
		return false;
	}
	
	public void copyObjects(DBObjects<T> objects) {
		if (objects.m_objects == null) {
			objects.load();
		}
		// The copy is shallow: the list is new, but its elements are shared with the source.
		m_objects = (ArrayList<T>)objects.m_objects.clone();
	}

	public String getName() {
		return m_name;
	}

	public List<T> getObjects() {
		if (m_objects == null) {
			load();
		}
		return m_objects;
	}

	@Override
	public boolean insert(Request request) {
		return false;
	}

	protected synchronized void load() {
		if (m_objects == null) {
			m_objects = new ArrayList<T>();
		} else {
			// The list is cleared in place, so a list already returned by getObjects also shows
			// the reloaded rows.
			m_objects.clear();
		}
		try {
			DBConnection db = new DBConnection(m_site);
			ResultSet rs = db.select(m_query);
			while (rs.next()) {
				// Each row gets a fresh instance from the class's no-argument constructor.
				T object = (T)m_object_class.newInstance();
				DBObject.load(object, rs);
				m_objects.add(object);
			}
			rs.getStatement().close();
			db.close();
		} catch (SQLException e) {
			throw new RuntimeException(e);
		} catch (InstantiationException e) {
			throw new RuntimeException(e);
		} catch (IllegalAccessException e) {
			throw new RuntimeException(e);
		}
		if (m_last_object != null) {
			m_objects.add(m_last_object);
		}
	}

	public ViewDef newViewDef(String name, Site site) {
		// Only this collection's own name yields a view; any other name returns null.
		if (name.equals(m_name)) {
			ViewDef view_def = new ViewDef(name);
			DBConnection db = new DBConnection(site);
			view_def._load_(db);
			db.close();
			addHooks(view_def);
			return view_def;
		}
		return null;
	}

	public void remove(Site site, DBConnection db) {
		site.removeObjects(this);
	}
	
	public synchronized DBObjects<T> setLastObject(T object) {
		m_last_object = object;
		return this;
	}
	
	@Override
	public boolean update(Request request) {
		return false;
	}
}

/*
 * Represents a site page stored in the database, with a name, URL, required role and main-menu
 * flag, and serves as a select option whose text is its name and whose value is always null.
 * canView and requiresUser decide access from the role, a builds a nav-bar link from getURL, and
 * write renders the page's stored items in their saved order.
 */
package db;

import java.io.IOException;
import java.sql.ResultSet;
import java.sql.SQLException;

import sitemenu.MenuItem;

import web.HTMLWriter;
import web.NavBar;
import web.SelectOption;

public class Page
	extends DBObject
	implements Comparable<Page>, SelectOption
	{
	// Private data

	@DBField
	private int m_designs_id;

	@DBField
	private int m_id;

	@DBField
	private String m_name;

	@DBField
	private boolean m_on_main_menu = true;

	@DBField
	private String m_role;

	@DBField
	private String m_url;

	// Public methods

	public Page() {}

	public Page(String name)
		{
		m_name = name;
		}

	public Page(String name, String url)
		{
		m_name = name;
		m_url = url;
		}

	public Page(String name, Module module, Site site)
		{
		m_name = name;
		// The URL joins the module and page names, so module "admin" and page "users" give
		// "/admin/users".
		m_url = "/" + module.getName() + "/" + name;
		m_on_main_menu = true;
		// Pages built this way take the site's default role, so requiresUser is true unless that
		// role is null.
		m_role = site.getDefaultRole();
		}

	public void a(NavBar nav_bar, Request request)
		throws IOException
		{
		String url = getURL();
		// URLs starting with "http" pass through unchanged; relative ones get the servlet context
		// prefixed.
		nav_bar.a(getName(), url.startsWith("http") ? url :
			request.getContext() + url);
		}

	public boolean canView(Request request)
		{
		// A null role lets anyone view the page, and administrators pass whatever the role is.
		if(m_role == null || request.isUserAdministrator())
			return true;
		return request.userHasRole(m_role);
		}

	public int compareTo(Page page)
		{
		return m_name.compareTo(page.m_name);
		}

	//TODO - why is Page.equals() comparing MenuItem names?
	@Override
	public boolean equals(Object object)
		{
		if(object instanceof MenuItem)
			return m_name.equals(((MenuItem)object).name);
		if(object == null)
			return false;
		if(object == this)
			return true;
		if(!(object instanceof Page))
			return false;
		// Two pages whose names are both null count as equal.
		if(m_name == null)
			return ((Page)object).m_name == null ? true : false;
		return m_name.equals(((Page)object).m_name);
		} // end equals()

	public int getDesignID()
		{
		return m_designs_id;
		}

	public String getName()
		{
		return m_name;
		}

	public String getText()
		{
		return m_name;
		} // end getText()

	public String getURL()
		{
		// With no stored URL, the path is "/" plus the page name, e.g. "/home".
		if(m_url == null)
			return "/" + m_name;
		else
			return m_url;
		} // end getURL()

	public String getValue()
		{
		return null;
		} // end getValue()

	public boolean onMainMenu()
		{
		return m_on_main_menu;
		}

	public boolean requiresUser()
		{
		if(m_role != null)
			return true;
		return false;
		} // end requiresUser()

	public Page setOnMainMenu(boolean on_main_menu)
		{
		m_on_main_menu = on_main_menu;
		return this;
		}

	public Page setRole(String role)
		{
		m_role = role;
		return this;
		}

	public void write(Request request)
		throws IOException
		{
		HTMLWriter writer = request.writer;

		// Write page elements

		ResultSet rs = request.db_2.select(
			"SELECT * FROM pages_items WHERE pages_id=" + m_id + " ORDER BY _order_");
		try	{
			while(rs.next())
				{
				// Items whose type is neither "html" nor "view" are skipped without output.
				String type =  rs.getString("type");
				if("html".equals(type))
					writer.write(rs.getString("data"));
				else if("view".equals(type))
					request.site.newView(rs.getString("data"), request).writeComponent();
				}
			}
		catch(SQLException e)
			{
			// stop writing items; what was written so far stays
			}
		finally
			{
			// Closing the statement in finally releases it even when reading rows fails partway.
			try	{ rs.getStatement().close(); }
			catch(SQLException e)
				{ throw new RuntimeException(e); }
			}
		} // end write()

	} // end Page

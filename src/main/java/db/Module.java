package db;

import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Calendar;
import java.util.Iterator;
import java.util.Map;
import java.util.TreeMap;

import web.AdminTask;
import web.HTMLWriter;

/**
 * Modules are plugins to a Site.  A Module's name defaults to its class name, and its
 * components are addressed at the site context followed by that name.
 * @see Site
 */
public class Module
{
	protected String m_display_name;
	protected String m_name;
	protected boolean m_is_secured = true;
	
	/**
	 * @param name The display name; the Module name is this with all '/' removed.
	 */
	public Module(String name)
	{
		m_display_name = name;
		// The name appears in URLs and in the "_modules_" table, so '/' is removed. For example,
		// "admin/users" becomes "adminusers", while the display name keeps the slash.
		m_name = name.replaceAll("/", "");
	}
	
	/**
	 * Names the Module after its class, or after its superclass for anonymous classes.
	 */
	public Module()
	{
		m_name = getClass().getSimpleName();
		// An anonymous class has an empty simple name, hence the fallback.
		if (0 == m_name.length())
			m_name = getClass().getSuperclass().getSimpleName();
		
		m_display_name = m_name;
	}
	
	/**
	 * Opens a form posting to this Module's component URL and writes a hidden "id" input.
	 * @param id Value of the hidden input.  Set to null to use <code>request.getParameter("id")</code>.
	 * @param request
	 * @return the opened {@link web.Form}
	 * @throws IOException
	 */
	protected web.Form componentFormOpen(String id, Request request) throws IOException
	{
		web.Form form = new web.Form(null, request.getContext() + '/' + m_name, request.writer).open();
		request.writer.hiddenInput("id", id == null ? request.getParameter("id") : id);
		return form;
	}
	
	/**
	 * Opens a component pointing to this Module's URL.
	 * @param parameters Parameters to add to the component URI.
	 * @param request
	 * @throws IOException
	 */
	protected String componentOpen(String parameters, Request request) throws IOException
	{
		String url = request.getContext() + '/' + m_name;
		if (parameters != null)
			url = url + "?" + parameters;
		return request.writer.componentOpen(url, null);
	}
	
	/**
	 * Returns JavaScript that replaces the enclosing component with this Module's URL.
	 * @param parameters Parameters to add to the component URI.
	 * @param request
	 */
	protected String componentReplaceJS(String parameters, Request request)
	{
		StringBuilder js = new StringBuilder("c_(this).replace('");
		js.append(request.getContext());
		js.append('/');
		js.append(m_name);
		if (parameters != null)
		{
			js.append('?');
			js.append(parameters);
		}
		js.append("')");

		return js.toString();
	}
	
	public final String getDisplayName()
	{
		return m_display_name;
	}

	public final String getName()
	{
		return m_name;
	}
	
	/**
	 * This implementation only handles the "save" action.
	 * @param request
	 * @see DBObject
	 * @return true if the action was handled
	 */
	public boolean handleRequest(Request request) throws IOException
	{
		// The JSONField form from writeAdminPane posts action=save to this Module's URL. This
		// copies the request into those fields and stores the Module's row.
		if ("save".equals(request.getParameter("action")))
		{
			DBObject.set(this, request);
			store(request.db_2);
			request.writer.write("fade_alert('saved',$('" + Validation.getValidIdentifier("db_submit_id", request) + "'))");
			return true;
		}

		return false;
	}
	
	public void init(Site site, DBConnection db)
	{
		
	}
	
	public boolean isSecured()
	{
		return m_is_secured;
	}
	
	/**
	 * Creates a ViewDef with a new name based on this Module's name and adds it to the site.
	 * @param from An existing table or valid "from" SQL string.
	 * @param site Where the ViewDef will be added.
	 * @return the new ViewDef
	 */
	protected ViewDef newPrivateViewDef(String from, Site site)
	{
		ViewDef view_def = new ViewDef(m_name + ViewDef.newID(), from, null);
		site.addViewDef(view_def);
		return view_def;
	}	

	/**
	 * Subclasses may return a ViewDef for the given name.
	 * @return null by default
	 */
	public ViewDef newViewDef(String name, Site site)
	{
		return null;
	}

	/**
	 * Called once per night during the hour given by the "nightly hour" setting.
	 */
	public void nightly(Site site, DBConnection db)
	{
		
	}

	public void remove(Site site, DBConnection db)
	{
		site.removeModule(this);
		// Deletes by the same class and name pair that store writes.
		db.delete("_modules_", "class='" + getClass().getName() + "' AND name='" + m_name + "'");
	}
	
	public Module setIsSecured(boolean is_secured)
	{
		m_is_secured = is_secured;
		return this;
	}
	
	/**
	 * A Module shows on the admin page unless its name starts with '_', if it has JSONField
	 * fields, methods annotated with AdminTask, or declares writeAdminPane itself.
	 */
	public boolean showOnAdminPage()
	{
		// A leading '_' hides the Module regardless of its fields or tasks.
		if (m_name.charAt(0) == '_')
			return false;

		Class<?> c = getClass();

		if (DBObject.getFields(c, JSONField.class).size() > 0)
			return true;
		
		for (Method method : c.getMethods())
		{
			if (method.isAnnotationPresent(AdminTask.class))
				return true;

			// Only a writeAdminPane declared in the Module's own class counts. One inherited from
			// Module or from any superclass does not.
			if (method.getName().equals("writeAdminPane") && method.getDeclaringClass() == c)
				return true;
		}
		return false;
	}
	
	public void store(DBConnection db)
	{
		NameValuePairs name_value_pairs = new NameValuePairs();
		// These two pairs identify the Module's row in "_modules_".
		name_value_pairs.set("class", getClass().getName());
		name_value_pairs.set("name", m_name);
		DBObject.store(this, "_modules_", name_value_pairs, db);
	}
	
	/**
	 * Writes a form for the fields annotated with JSONField, followed by a list of links
	 * for the methods annotated with AdminTask.  A task gets a form when the Module has a
	 * matching "...Form(Request)" method or the task takes parameters that can be entered.
	 * @param request
	 * @throws IOException
	 */
	public void writeAdminPane(Request request) throws IOException
	{
		HTMLWriter writer = request.writer;
		try
		{
			Map<String, Field> fields = DBObject.getFields(getClass(), JSONField.class);
			if (fields.size() > 0)
			{
				web.Form form = new web.Form(m_name, request.getContext() + "/" + m_name, writer);
				form.open();
				writer.hiddenInput("action", "save");

				for (String column_name : fields.keySet())
				{
					form.rowOpen(column_name.startsWith("m_") ? column_name.substring(2) : column_name);
					DBObject.writeInput(this, fields.get(column_name), writer);
					form.rowClose();
				}

				form.close();
			}
			
			boolean first = true;
			Class<?> c = getClass();
			// The TreeMap lists tasks sorted by name and keeps one entry per name, so only one of
			// several overloads is shown.
			Map<String, Method> methods = new TreeMap<String, Method>();
			
			for (Method method : c.getMethods())
				if (method.isAnnotationPresent(AdminTask.class))
					methods.put(method.getName(), method);
			
			for (Method method : methods.values())
			{
				boolean has_form;
				try
				{
					// Same probe as MethodForm.write, which prefers a "...Form(Request)" method
					// when one exists.
					c.getMethod(method.getName() + "Form", Request.class);
					has_form = true;
				}
				catch (NoSuchMethodException e)
				{
					has_form = false;
				}

				// Without any of these types there is nothing to enter, so the task runs directly
				// when clicked.
				if (!has_form)
					for (Class<?> type : method.getParameterTypes())
						if (type == boolean.class || type == int.class || type == float.class || type == String.class || type == Calendar.class)
						{
							has_form = true;
							break;
						}

				// The table is opened only at the first task, so a Module without tasks writes no
				// "Tasks" section.
				if (first)
				{
					writer.h3("Tasks");
					writer.tagOpen("table");
					writer.write("<tr><td style=\"vertical-align:top;\">");
					first = false;
				}

				writer.tagOpen("p");
				if (has_form)
					writer.aOnClick(method.getName() + "...", "this.ancestor('td').getNext().replace('admin?action=get_method_form&module=" + m_name + "&method=" + method.getName() + "')");
				else
					writer.aOnClick(method.getName(), "var td=this.ancestor('td').getNext();td.empty();new Request.HTML({" +
							"url:context+'/admin'," +
							"method:'post'," +
							"data:'method=" + method.getName() + "&module=" + m_name + "'," +
							"evalScripts:true," +
							"update:td" +
						"}).send();");
				writer.tagClose();
			}
			if (!first)
			{
				// This second cell receives task forms and results.
				writer.write("</td><td id=\"form_td\" style=\"vertical-align:top;\"></td></tr>");
				writer.tagClose();
			}
		}
		catch (IllegalArgumentException e) { throw new RuntimeException(e); }
		catch (SecurityException e) { throw new RuntimeException(e); }
	}
	
	static void _init_(DBConnection db)
	{
		// Backing table for store and remove. Class and name together identify a row.
		db.createTable("_modules_", "class VARCHAR,name VARCHAR,json VARCHAR");
	}
}

/*
 * Builds HTML forms for methods marked with AdminTask and runs those methods by reflection when
 * such a form is posted back. A form is written in order open, inputs, close: open writes the form
 * tag, hidden "method" plus "module" or "class" inputs and a heading; write adds either a custom
 * "...Form(Request)" page or one input per parameter named arg0, arg1 and so on; close adds the
 * run button and the result area. handleRequest is the receiving side. It reads "method" and
 * "class" or "module", finds the annotated method, turns each "argN" parameter into a value of
 * that parameter's type and invokes the method.
 */
package db;

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.text.DateFormat;
import java.text.ParseException;
import java.util.Calendar;
import java.util.Enumeration;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.fileupload.FileItem;

import web.AdminTask;
import web.HTMLWriter;
import web.Table;

public class MethodForm
{
	/**
	 * Set only by the Module constructor; it is null for a form made from a Class.
	 */
	private Module m_module;
	/**
	 * Set only by the Class constructor; it is null for a form made from a Module.
	 */
	private Class<?> m_object_class;
	
	public MethodForm(Class<?> object_class)
	{
		m_object_class = object_class;
	}
	
	public MethodForm(Module module)
	{
		m_module = module;
	}

	public void close(HTMLWriter writer) throws IOException
	{
		// The script shows "running..." in the form's next sibling, which is the empty div written
		// below. It posts the form's fields to context + "/admin", runs any scripts in the reply
		// and puts the reply into that div.
		writer.buttonOnClick("call", "var a=this.ancestor('form').getNext();" +
				"a.set('text','running...');" +
					"new Request.HTML({" +
						"url:context+'/admin'," +
						"method:'post'," +
						"data:this.getParent().toQueryString()," +
						"evalScripts:true," +
						"update:a" +
					"}).send();");
 
		// The empty div must follow the form directly, because the button script reaches it with
		// getNext().
		writer.write("</form><div></div>");
	}

	static public boolean handleRequest(Request request)
	{
		String class_name = request.getParameter("class");
		String method_name = request.getParameter("method");
		
		Module module = null;
		Class<?> object_class = null;
		// With "class" given, the target is Admin, DBConnection, the site's own class matched by
		// simple name, or else the first class from site.getClasses() whose full name ends with
		// the text.
		if (class_name != null)
		{
			if (class_name.equals("Admin"))
				object_class = Admin.class;
			else if (class_name.equals("DBConnection"))
				object_class = DBConnection.class;
			else if (!class_name.equals(request.site.getClass().getSimpleName()))
			{
				for (Class<?> c : request.site.getClasses())
					if (c.getName().endsWith(class_name))
					{
						object_class = c;
						break;
					}
			}
			else
				object_class = request.site.getClass();
		}
		else
		{
			// With no "class", the "module" parameter names the Module, and that Module becomes
			// the object the method is invoked on.
			module = request.site.getModule(request.getParameter("module"));
			object_class = module.getClass();
		}

		try
		{
			// Only the first public method with this name and the AdminTask annotation is called,
			// even when there are overloads.
			for (Method method : object_class.getMethods())
			{
				if (method_name.equals(method.getName()) && method.isAnnotationPresent(AdminTask.class))
				{
					Class<?>[] parameter_types = method.getParameterTypes();
					Object[] args = new Object[parameter_types.length];
					
					// Parameter i reads request parameter "arg"+i, the name write(Method) gives
					// its input. Context types (DBConnection, HttpServletRequest, Request, Site)
					// are filled from the request. A boolean is true when the parameter is
					// present, as a browser sends a checkbox only when it is checked. An int that
					// is missing or not numeric throws NumberFormatException, an
					// IllegalArgumentException, so the outer catch aborts the request.
					for (int arg_index = 0; arg_index < parameter_types.length; arg_index++)
					{
						if (parameter_types[arg_index] == Calendar.class)
						{
							Calendar calendar = Calendar.getInstance();
							DateFormat df = DateFormat.getDateInstance(DateFormat.SHORT);
							// The date is parsed with the default locale's SHORT date format. A
							// ParseException is rethrown below as a RuntimeException.
							calendar.setTime(df.parse(request.getParameter("arg" + arg_index)));
							args[arg_index] = calendar;
						}
						else if (parameter_types[arg_index] == DBConnection.class)
							args[arg_index] = request.db_2;
						else if (parameter_types[arg_index] == HttpServletRequest.class)
							args[arg_index] = request.request;
						else if (parameter_types[arg_index] == Request.class)
							args[arg_index] = request;
						else if (parameter_types[arg_index] == Site.class)
							args[arg_index] = request.site;
						else if (parameter_types[arg_index] == boolean.class)
							args[arg_index] = request.getParameter("arg" + arg_index) != null;
						else if (parameter_types[arg_index] == int.class)
							args[arg_index] = Integer.valueOf(request.getParameter("arg" + arg_index));
						else if (parameter_types[arg_index] == FileItem.class)
							args[arg_index] = request.getFileItem("arg" + arg_index);
						else
							args[arg_index] = request.getParameter("arg" + arg_index);
					}

					System.out.println("invoking " + object_class.getSimpleName() + "." + method.getName());
					Object return_value = null;
					try
					{
						// The target is the module found above. It is null when a class was named,
						// and Method.invoke takes null as the target for static methods.
						return_value = method.invoke(module, args);
					}
					catch (Exception e) { request.abort(e); }
					
					request.writer.write(object_class.getSimpleName() + "." + method.getName() + " done");
					System.out.println(object_class.getSimpleName() + "." + method.getName() + " done");
					
					// A boolean result is returned to the caller. Methods of any other return type
					// give false.
					if (method.getReturnType() == boolean.class)
						return (Boolean) return_value;

					return false;
				}
			}
		}
		catch (IllegalArgumentException e) { request.abort(e); }
		catch (SecurityException e) { throw new RuntimeException(e); }
		catch (ParseException e) { throw new RuntimeException(e); }
		catch (IOException e) { throw new RuntimeException(e); }
		
		// Reached only when no public method with this name carries AdminTask.
		System.out.println("method " + class_name + "." + method_name + " not found or not public or not annotated with AdminTask");

		return false;
	}

	public void open(String method_name, Request request) throws IOException
	{
		HTMLWriter writer = request.writer;

		writer.write("<form method=\"POST\">");
		writer.hiddenInput("method", method_name);
		if (m_module != null)
			writer.hiddenInput("module", m_module.getName());
		else if (m_object_class != null)
			writer.hiddenInput("class", m_object_class.getSimpleName());

		// Every other incoming parameter is copied into a hidden input, so the page's context
		// travels with the call. The four names skipped are the ones the form sets itself or that
		// select the handler.
		Enumeration<String> parameter_names = request.getParameterNames();
		while (parameter_names.hasMoreElements())
		{
			String parameter_name = parameter_names.nextElement();
			if (!parameter_name.equals("action") && !parameter_name.equals("class") && !parameter_name.equals("method") && !parameter_name.equals("module"))
				request.writer.hiddenInput(parameter_name, request.getParameter(parameter_name));
		}

		writer.h3((m_object_class != null ? m_object_class.getSimpleName() : m_module.getClass().getSimpleName()) + '.' + method_name);
	}

	public void write(String method_name, Request request) throws IOException
	{
		Class<?> c = m_object_class != null ? m_object_class : m_module.getClass();
		try
		{
			// A method named after the task plus "Form" that takes a Request writes its own form.
			// It is invoked on m_module.
			Method method = c.getMethod(method_name + "Form", Request.class);
			method.invoke(m_module, request);
		}
		catch (NoSuchMethodException e)
		{
			// Without a custom form method, the form is generated from the first public AdminTask
			// method with the matching name.
			for (Method method : c.getMethods())
				if (method_name.equals(method.getName()) && method.isAnnotationPresent(AdminTask.class))
				{
					write(method, request);
					break;
				}
		}
		catch (IllegalAccessException e) { throw new RuntimeException(e); }
		catch (InvocationTargetException e) { throw new RuntimeException(e); }
	}

	private void write(Method method, Request request) throws IOException
	{
		HTMLWriter writer = request.writer;
		open(method.getName(), request);
		// Labels are used in order. Only rows that show a label move the index forward, so
		// Calendar rows and unlabeled rows use none. Example: f(Request, String, boolean) with
		// labels {"Name","Force"} gives no row for Request, a textarea labeled Name, then a
		// checkbox labeled Force.
		String[] labels = method.getAnnotation(AdminTask.class).value();
		int label = 0;
		Class<?>[] parameter_types = method.getParameterTypes();
		Table table = new Table(writer);
		for (int i = 0; i < parameter_types.length; i++)
		{
			// The label "_owner_" turns the next parameter into a select of people, whatever its
			// type. Its value is the chosen id.
			if (labels.length > label && labels[label].equals("_owner_"))
			{
				table.tr().td();
				label++;
				writer.write("_owner_");
				table.td();
				new RowsSelect("arg" + i, "SELECT id,first,last FROM people ORDER BY first,last", "first,last", "id", request).write(request);
			}
			else if (parameter_types[i] == boolean.class)
			{
				table.tr().td().td();
				writer.checkbox("arg" + i, labels.length > label ? labels[label++] : null, false, false);
			}
			else if (parameter_types[i] == Calendar.class)
			{
				table.tr().td().td();
				writer.dateInput("arg" + i, null);
			}
			else if (parameter_types[i] == String.class || parameter_types[i] == int.class || parameter_types[i] == float.class)
			{
				table.tr().td();
				if (labels.length > label)
					writer.write(labels[label++]);
				table.td();
				writer.write("<textarea name=\"arg" + i + "\"></textarea>");
			}
			else if (parameter_types[i] == FileItem.class)
			{
				table.tr().td();
				if (labels.length > label)
					writer.write(labels[label++]);
				table.td();
				writer.fileInput("arg" + i);
			}
		}
		table.close();
		close(writer);
	}
}

/*
 * Extends the web request with a per-request database connection and the site found for the
 * servlet request, and ties the connection's lifetime to the request. Every abort, abortAlert,
 * close, debug and release path closes the connection. The class also keeps per-session objects,
 * storing view states and the logged-in user as session attributes so later requests reuse them.
 */
package db;

import java.io.IOException;
import java.io.Writer;
import java.text.SimpleDateFormat;
import java.util.Date;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import web.Util;

public class
Request extends web.Request
{
	/**
	 * Opened in the constructor once the site is known; closed by abort, abortAlert, close, debug
	 * or release.
	 */
	public DBConnection db_2;
	public Site site;

	public
	Request(
		HttpServletRequest request,
		HttpServletResponse response)
		throws IOException
	{
		// Delegates with the response's own writer, so output goes straight to the servlet
		// response.
		this(request, response, response.getWriter());
	}

	public
	Request(
		HttpServletRequest _request,
		HttpServletResponse _response,
		Writer writer)
	{
		super(_request, _response, writer);

		// The site must be set first, because both the date format setting and the connection read
		// from it.
		site = Site.getInstance(_request);

		// use the site's date format if one is set
		if ( this.writer != null) {
			String date_format;

			// Only a non-null date format setting replaces the writer's date format.
			if ( ( date_format = site.getSettings().getString("date format")) != null) {
				this.writer.setDateFormat(new SimpleDateFormat(date_format));
			}
		}

		db_2 = new DBConnection(site);
	}


	public void
	abort(
		Exception e)
	{
		db_2.close();

System.out.println("Request.abort: " + request.getRequestURL().toString());
		site.log(e);

		// Wraps the cause in an unchecked exception after logging it; the connection is already
		// closed by then.
		throw new RuntimeException(e);
	}

	public void
	abort(
		String error)
	{
		db_2.close();

		site.log(error);

		throw new RuntimeException(error);
	}

		public void
	abortAlert(
		Exception e)
	{
		db_2.close();

		String error;

		// Falls back to toString when the exception has no message, so the JSON error is never
		// built from null.
		if ( (error = e.getMessage()) == null) {
			error = e.toString();
		}

		try {
			site.log(e);
			// Newlines become spaces and double quotes are escaped so the message fits in one JSON
			// string; unlike abort, the method then returns normally.
			this.writer.write("{\"error\":\"" + Util.escapeDoubleQuotes(error.replace('\n', ' ')) + "\"}");
		}
		catch ( IOException e1) {
			site.log(e1);
			throw new RuntimeException(e1);
		}
	}

	public void
	abortAlert(
		String error)
	{
		db_2.close();

		try {
			site.log(error);
			this.writer.write("{\"error\":\"" + Util.escapeDoubleQuotes(error.replace('\n', ' ')) + "\"}");
		}
		catch ( IOException e) {
			site.log(e);
			throw new RuntimeException(e);
		}
	}

	public void
	close()
		throws IOException
	{
		// Closes the web-level resources first, then the connection only if it is still open, so
		// an earlier abort or release does not cause a second close.
		super.close();

		if ( !db_2.isClosed()) {
			db_2.close();
		}
	}

	public void
	debug(
		Exception e)
	{
		if ( !db_2.isClosed()) {
			db_2.close();
		}

		super.debug(e);
		}

	public Object
	getOrCreateState(
		Class<?> state_class,
		String state_id)
	{
		// Builds the session key from the simple class name and the id, e.g. class a.b.ViewState
		// with id orders gives ViewState:orders, the form releaseViewDef removes.
		String name = state_class.getName();
		int i;

		if ( ( i = name.lastIndexOf('.')) != -1) {
			name = name.substring(i + 1);
		}

		name += ':' + state_id;

		// ask the session for the value
		Object state = getSessionAttribute(name);

		// if no value create a new state
		if ( state == null) {
			try {
				// State is created through the site only on a session miss; reflective failures
				// become unchecked exceptions.
				state = site.newState(state_class, state_id, this);
			}
			catch ( InstantiationException e) {
				throw new RuntimeException(e);
			}
			catch ( IllegalAccessException e) {
				throw new RuntimeException(e);
			}

			setSessionAttribute(name, state);
		}

		return state;
	}

	public Person
	getUser()
	{
		// No remote user means not authenticated, so there is no session lookup or database
		// access.
		if ( request.getRemoteUser() == null) {
			return null;
		}

		Person p;

		// get the instance of person from the session
		if ( ( p = (Person)getSessionAttribute("user")) == null) {
			// The Person is built once per session; later calls return the stored one without
			// touching the database.
			if ( ( p = site.newUser(this)) != null) {
				setSessionAttribute("user", p);

				// record the login only when the people table exists
				if ( db_2.tableExists("people")) {
					// The login time is stored as month/day/year 12-hour text, and the user name
					// is passed through DBConnection.escape because it is embedded in the SQL
					// condition.
					db_2.update("people", "last_login='" + new SimpleDateFormat("MM/dd/yyyy hh:mm:ss a").format(new Date()) + "'", "user_name='" + DBConnection.escape(p.getUsername()) + "'");
				}
			}
		}

		return p;
	}

	public boolean
	isUserAdministrator()
	{
		Person p = getUser();

		// Anonymous users are never administrators.
		return ( p != null) ? p.isAdministrator() : false;
	}

	public void
	release()
	{
		if ( !db_2.isClosed()) {
			db_2.close();
		}
	}

	public void
	releaseViewDef(
		String id)
	{
		// because the table def may have changed remove it from the cache
		site.removeViewDef(id);
		// Removes both the plain id and its admin__ variant.
		site.removeViewDef("admin__" + id);

		// destroy any persistent state associated with it
		removeSessionAttribute("ViewState:" + id);
		removeSessionAttribute("ViewState:" + "admin__" + id);
	}
}

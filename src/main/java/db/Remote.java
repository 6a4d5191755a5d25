/*
 * Serves remote requests from other sites. GET can export a table's columns or write the schema as
 * XML, and POST can add columns, create or drop tables, or create tables and columns from a schema
 * at a given URL. Actions run only when the site allows remote access, and an unknown action does
 * nothing. Both handlers release the request at the end, whatever action ran.
 */
package db;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class Remote extends HttpServlet
{
	private static final long serialVersionUID = 1L;

	protected void doGet(HttpServletRequest http_request, HttpServletResponse http_response) throws ServletException,
		IOException
	{
		Request request = new Request(http_request, http_response);
		String action = request.getParameter("action");
		if (request.site.allowRemote())
		{
			if (action.equals("export"))
				request.db_2.writeTable(request.getParameter("from"), request.getParameter("columns"), null, http_response.getWriter());
			else if (action.equals("get_schema"))
				Schema.writeXML(request.db_2, request.writer);
		}
		request.release();
	}


	protected void doPost(HttpServletRequest http_request, HttpServletResponse http_response) throws ServletException,
		IOException
	{
		// The content type is set before the Request is built, so it is already in place for any
		// output.
		http_response.setContentType("text/html");
		String action = http_request.getParameter("action");
		Request request = new Request(http_request, http_response);
		if (request.site.allowRemote())
		{
			if (action.equals("column_add"))
				Admin.columnAdd(request);
			else if (action.equals("schema_columns_create"))
				new Schema().addMissingColumns(request.getParameter("table"), request.getParameter("url"), request);
			else if (action.equals("schema_table_create"))
				new Schema().createTable(request.getParameter("table"), request.getParameter("url"), request);
			else if (action.equals("table_drop"))
				Admin.tableDrop(request);
		}
		// Release runs even when remote access is refused, so the request is always released.
		request.release();
	}
}

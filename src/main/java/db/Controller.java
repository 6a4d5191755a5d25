/*
 * Front servlet that sends every GET and POST through one dispatcher. Special paths come first:
 * root and /logout redirect to the site's default page, paths ending in /none return nothing, and
 * any path containing a dot goes to the container's default servlet. Otherwise it wraps the call
 * in a Request and tries, in order, the Views and ViewStates endpoints, /resetpw, a matching Page,
 * and then a Module named by the first path segment. If none handles it, a not-found message is
 * written.
 */
package db;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class Controller extends HttpServlet
{
	private static final long serialVersionUID = 1L;

	protected void doGet(HttpServletRequest http_request, HttpServletResponse http_response) throws ServletException, IOException
		{
			handleRequest(http_request, http_response, false);
		}
	
	protected void doPost(HttpServletRequest http_request, HttpServletResponse http_response) throws ServletException, IOException
		{
			handleRequest(http_request, http_response, true);
		}

	private void handleRequest(HttpServletRequest http_request, HttpServletResponse http_response, boolean post) throws IOException, ServletException
		{
			// Encoding must be set before parameters are read or the writer is obtained, or it has
			// no effect.
			http_request.setCharacterEncoding("UTF-8");
			http_response.setCharacterEncoding("UTF-8");
			
			// If the servlet path is null, nothing is written.
			String path = http_request.getServletPath();
			if (path == null)
				return;

			if (path.equals("/"))
				{
					http_response.sendRedirect(http_request.getContextPath() + "/" + Site.getInstance(http_request).getDefaultPage());
					return;
				}

			if (path.endsWith("/none"))
			    return;
			
			if (path.equals("/logout"))
				{
				  http_request.getSession().invalidate();
				  http_response.sendRedirect(http_request.getContextPath() + "/" + Site.getInstance(http_request).getDefaultPage());
				  return;
				}
			
			// This is checked before the HTML content type is set, so static files keep the type
			// the default servlet gives them.
			if (path.indexOf('.') != -1)
			{
			  getServletContext().getNamedDispatcher("default").forward(http_request, http_response);
			  return;
			}

			http_response.setContentType("text/html");
			
			// A nowriter parameter selects the three-argument Request constructor, passing null as
			// the third argument.
			Request request = http_request.getParameter("nowriter") == null ? new Request(http_request, http_response) : new Request(http_request, http_response, null);
			
			try
				{
					String first_path_segment = request.getPathSegment(0);
			
					if ("Views".equals(first_path_segment))
						{
							View.get(request);
							request.release();
							return;
						}
			
					if ("ViewStates".equals(first_path_segment))
						{
							ViewState.set(request);
							request.release();
							return;
						}
			
					if (path.equals("/resetpw"))
						{
							// The reply is a script call to dialog_alert rather than HTML,
							// reporting whether mailPassword found the user name.
							if (request.site.mailPassword(request.getParameter("user_name"), request))
								request.writer.write("dialog_alert('','new password sent')");
							else
								request.writer.write("dialog_alert('','no account with that user name was found')");
							request.release();
							return;
						}
			
					// Check for the page.
					Pages pages = request.site.getPages();
					Page page = pages.getPage(path, request.db_2);
			
					if (page != null)
						{
						  if (page.requiresUser())
						  {
							// If there is no remote user, container authentication runs. A false
							// result means authenticate has already sent its own response, so the
							// handler just stops.
							if (http_request.getRemoteUser() == null && !http_request.authenticate(http_response))
							    {
							      request.release();
							      return;
							    }
					
							if (!page.canView(request))
								{
									request.writer.write("Access denied for page ").write(request.getURL().toString()).write(". Contact the site administrator for more info.<br /><br />");
									request.writer.a(request.site.getDisplayName() + " Home Page", request.getContext() + "/" + request.site.getDefaultPage());					
									request.release();
									return;
								}
						  }
					
							pages.handleRequest(request);
							request.release();
							return;
						}
				
					// Find module
					Module module = request.site.getModule(first_path_segment);
			
					if (module != null)
						{
					    // Secured modules get the same login challenge as pages that need a user.
					    if (module.isSecured() && http_request.getRemoteUser() == null && !http_request.authenticate(http_response))
				        {
							    request.release();
				          return;
				        }
			    
							if (module.handleRequest(request))
								{
									request.release();
									return;
								}
						}
			
					// page not found
					request.writer.write("page ").write(request.getURL().toString()).write(" not found.<br /><br />");
					request.writer.a(request.site.getDisplayName() + " Home Page", request.getContext() + "/" + request.site.getDefaultPage());
					request.release();
				}
			finally
				{
					// Releases the request on every exit path, including exceptions thrown by
					// handlers.
					request.release();
				}
		}
}

package db;

import javax.servlet.ServletContextEvent;
import javax.servlet.ServletContextListener;

/**
 * When a context is destroyed, verify that an instance of site exists, then tell it to destruct.
 *
 */

public class ContextListener
implements ServletContextListener
{

	public void contextDestroyed(ServletContextEvent event)
		{
			// If Site.s_site was never set there is nothing to destroy, so only the context path
			// is printed.
			if (Site.s_site == null)
				System.out.println("site " + event.getServletContext().getContextPath() + " not found");
			
			else
				Site.s_site.destroy();
		}

	public void contextInitialized(ServletContextEvent event)
		{
			
		}

}

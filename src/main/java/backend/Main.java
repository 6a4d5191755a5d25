package backend;

import java.io.File;

import org.apache.catalina.LifecycleException;
import org.apache.catalina.startup.Tomcat;

/**
 * Serves src/main/webapp with Tomcat on the port of the system property port (8080 by default).
 */
public class Main
{
	public static void main(String[] args) throws LifecycleException
	{
		Tomcat tomcat = start(Integer.getInteger("port", 8080), "src/main/webapp");
		// stopping Tomcat ends the site's threads (ContextListener.contextDestroyed)
		Runtime.getRuntime().addShutdownHook(new Thread(() -> {
			try {
				tomcat.stop();
			}
			catch (LifecycleException e) {
				e.printStackTrace();
			}
		}));
		// Blocks the main thread until the server is shut down.
		tomcat.getServer().await();
	}

	public static Tomcat start(int port, String webapp) throws LifecycleException
	{
		Tomcat tomcat = new Tomcat();
		// Tomcat's work and temp files go under target/tomcat, resolved to an absolute path so
		// they do not depend on later changes of directory.
		tomcat.setBaseDir(new File("target/tomcat").getAbsolutePath());
		tomcat.setPort(port);
		// getConnector creates the default HTTP connector on the port set above; without this call
		// Tomcat starts with no connector.
		tomcat.getConnector();
		// Turns on JNDI naming so the webapp can look up resources from its context.
		tomcat.enableNaming();
		tomcat.addWebapp("", new File(webapp).getAbsolutePath());
		tomcat.start();
		return tomcat;
	}
}

package backend;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.CookieManager;
import java.net.ServerSocket;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Comparator;
import java.util.stream.Stream;

import org.apache.catalina.startup.Tomcat;

import db.TestDatabase;

/**
 * The program as the launcher starts it, once for all the tests: Tomcat on a free port serving a
 * copy of src/main/webapp, on a new database.
 */
public class Server
{
	public static final TestDatabase database = new TestDatabase();
	public static final Path webapp = Paths.get("target/test-webapp").toAbsolutePath();
	public static final int port;

	static {
		try {
			try (ServerSocket socket = new ServerSocket(0)) {
				port = socket.getLocalPort();
			}
			copy(Paths.get("src/main/webapp"), webapp);
			System.setProperty("db.url", database.url());
			Tomcat tomcat = Main.start(port, webapp.toString());
			Runtime.getRuntime().addShutdownHook(new Thread(() -> {
				try {
					tomcat.stop();
				}
				catch (Exception e) {
				}
				database.drop();
			}));
		}
		catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	/**
	 * An HTTP client with its own cookies that doesn't follow redirects.
	 */
	public static class Client
	{
		private HttpClient m_client = HttpClient.newBuilder().cookieHandler(new CookieManager()).build();

		public HttpResponse<String> get(String path)
		{
			return send(HttpRequest.newBuilder(uri(path)).GET());
		}

		public Client login(String user_name, String password)
		{
			get("/admin");
			post("/j_security_check", "j_username", user_name, "j_password", password);
			return this;
		}

		/**
		 * Posts the form of the names and values.
		 */
		public HttpResponse<String> post(String path, String... names_and_values)
		{
			StringBuilder form = new StringBuilder();
			for (int i = 0; i < names_and_values.length; i += 2) {
				if (i > 0) {
					form.append('&');
				}
				form.append(URLEncoder.encode(names_and_values[i], StandardCharsets.UTF_8)).append('=').append(URLEncoder.encode(names_and_values[i + 1], StandardCharsets.UTF_8));
			}
			return send(HttpRequest.newBuilder(uri(path)).header("Content-Type", "application/x-www-form-urlencoded").POST(HttpRequest.BodyPublishers.ofString(form.toString())));
		}

		public HttpResponse<String> send(HttpRequest.Builder request)
		{
			try {
				return m_client.send(request.build(), HttpResponse.BodyHandlers.ofString());
			}
			catch (IOException e) {
				throw new UncheckedIOException(e);
			}
			catch (InterruptedException e) {
				throw new RuntimeException(e);
			}
		}
	}

	public static Client admin()
	{
		return new Client().login("admin", "admin");
	}

	private static void copy(Path from, Path to) throws IOException
	{
		if (Files.exists(to)) {
			try (Stream<Path> paths = Files.walk(to)) {
				paths.sorted(Comparator.reverseOrder()).forEach(path -> path.toFile().delete());
			}
		}
		try (Stream<Path> paths = Files.walk(from)) {
			for (Path path : (Iterable<Path>)paths::iterator) {
				Path target = to.resolve(from.relativize(path).toString());
				if (Files.isDirectory(path)) {
					Files.createDirectories(target);
				}
				else {
					Files.copy(path, target);
				}
			}
		}
	}

	public static URI uri(String path)
	{
		return URI.create("http://localhost:" + port + path);
	}
}

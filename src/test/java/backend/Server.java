/*
 * Starts the site once per JVM, when the class is first used: it picks a free port, makes a fresh
 * copy of the webapp, sets the database and mail system properties, starts GreenMail, and then
 * starts Tomcat through Main.start. The properties are set before Main.start is called. A shutdown
 * hook stops Tomcat and mail and then drops the database. Client sends HTTP requests to the site
 * with its own cookies, while query and value run SQL on the test database directly, so tests can
 * set up data and check results.
 */
package backend;

import java.io.ByteArrayOutputStream;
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
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.UUID;
import java.util.stream.Stream;

import org.apache.catalina.startup.Tomcat;

import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetup;

import db.TestDatabase;

/**
 * The program as the launcher starts it, once for all the tests: Tomcat on a free port serving a
 * copy of src/main/webapp, on a new database.
 */
public class Server
{
	public static final TestDatabase database = new TestDatabase();
	/** the SMTP server that the program sends its mail to */
	public static final GreenMail mail = new GreenMail(new ServerSetup(0, "127.0.0.1", ServerSetup.PROTOCOL_SMTP));
	/**
	 * Absolute, so the path stays the same whatever directory Tomcat works from.
	 */
	public static final Path webapp = Paths.get("target/test-webapp").toAbsolutePath();
	public static final int port;

	static {
		try {
			// Port 0 asks the OS for a free port; the socket is closed right away so Tomcat can
			// bind that port.
			try (ServerSocket socket = new ServerSocket(0)) {
				port = socket.getLocalPort();
			}
			// A fresh copy each run, so files the tests write go into the copy and not into
			// src/main/webapp.
			copy(Paths.get("src/main/webapp"), webapp);
			System.setProperty("db.url", database.url());
			mail.start();
			System.setProperty("mail.smtp.host", "127.0.0.1");
			System.setProperty("mail.smtp.port", Integer.toString(mail.getSmtp().getPort()));
			Tomcat tomcat = Main.start(port, webapp.toString());
			// The empty catch means database.drop still runs if stopping Tomcat or mail throws.
			Runtime.getRuntime().addShutdownHook(new Thread(() -> {
				try {
					tomcat.stop();
					mail.stop();
				}
				catch (Exception e) {
				}
				database.drop();
			}));
		}
		catch (Exception e) {
			// A failure here surfaces as an error initializing the class the first time any test
			// uses Server.
			throw new RuntimeException(e);
		}
	}

	/**
	 * An HTTP client with its own cookies that doesn't follow redirects.
	 */
	public static class Client
	{
		/**
		 * A new HttpClient does not follow redirects by default, and its own CookieManager keeps
		 * each client's session apart from the others.
		 */
		private HttpClient m_client = HttpClient.newBuilder().cookieHandler(new CookieManager()).build();

		public HttpResponse<String> get(String path)
		{
			return send(HttpRequest.newBuilder(uri(path)).GET());
		}

		public Client login(String user_name, String password)
		{
			get("/admin");
			// the container sends the browser back to the page that asked for the login
			post("/j_security_check", "j_username", user_name, "j_password", password).headers().firstValue("Location").ifPresent(location -> get(location));
			return this;
		}

		/**
		 * Posts the form of the names and values.
		 */
		public HttpResponse<String> post(String path, String... names_and_values)
		{
			StringBuilder form = new StringBuilder();
			// Reads the arguments in pairs; an odd count throws at names_and_values[i + 1].
			for (int i = 0; i < names_and_values.length; i += 2) {
				if (i > 0) {
					form.append('&');
				}
				// Names and values are URL-encoded as UTF-8; for example, "a b" is sent as a+b.
				form.append(URLEncoder.encode(names_and_values[i], StandardCharsets.UTF_8)).append('=').append(URLEncoder.encode(names_and_values[i + 1], StandardCharsets.UTF_8));
			}
			return send(HttpRequest.newBuilder(uri(path)).header("Content-Type", "application/x-www-form-urlencoded").POST(HttpRequest.BodyPublishers.ofString(form.toString())));
		}

		/**
		 * Posts a multipart form: the names and values, then a file under file_name with the bytes.
		 */
		public HttpResponse<String> postFile(String path, String file_parameter, String file_name, byte[] bytes, String... names_and_values)
		{
			// A random boundary is very unlikely to occur inside the file bytes.
			String boundary = "----" + UUID.randomUUID();
			ByteArrayOutputStream body = new ByteArrayOutputStream();
			StringBuilder part = new StringBuilder();
			for (int i = 0; i < names_and_values.length; i += 2) {
				// Multipart values are written as they are, with no encoding.
				part.append("--").append(boundary).append("\r\nContent-Disposition: form-data; name=\"").append(names_and_values[i]).append("\"\r\n\r\n").append(names_and_values[i + 1]).append("\r\n");
			}
			part.append("--").append(boundary).append("\r\nContent-Disposition: form-data; name=\"").append(file_parameter).append("\"; filename=\"").append(file_name).append("\"\r\nContent-Type: application/octet-stream\r\n\r\n");
			body.writeBytes(part.toString().getBytes(StandardCharsets.UTF_8));
			// The file bytes go in raw, between the part headers and the closing boundary.
			body.writeBytes(bytes);
			body.writeBytes(("\r\n--" + boundary + "--\r\n").getBytes(StandardCharsets.UTF_8));
			return send(HttpRequest.newBuilder(uri(path)).header("Content-Type", "multipart/form-data; boundary=" + boundary).POST(HttpRequest.BodyPublishers.ofByteArray(body.toByteArray())));
		}

		public HttpResponse<String> send(HttpRequest.Builder request)
		{
			try {
				// The response body is decoded as a string; non-2xx statuses are returned, not
				// thrown.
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
		// Each call logs in again and returns a new client with its own session.
		return new Client().login("admin", "admin");
	}

	/**
	 * @return the rows of the query, each value as a string
	 */
	public static List<String[]> query(String sql)
	{
		List<String[]> rows = new ArrayList<String[]>();
		// Each call opens a new connection and closes it afterwards, so statements don't share a
		// transaction.
		try (Connection connection = database.connect(); Statement st = connection.createStatement()) {
			// execute is true only when there is a result set, so DDL and DML statements return an
			// empty list.
			if (st.execute(sql)) {
				ResultSet rs = st.getResultSet();
				while (rs.next()) {
					String[] row = new String[rs.getMetaData().getColumnCount()];
					for (int i = 0; i < row.length; i++) {
						// getString gives null for SQL NULL, which value passes on.
						row[i] = rs.getString(i + 1);
					}
					rows.add(row);
				}
			}
		}
		catch (SQLException e) {
			throw new RuntimeException(e);
		}
		return rows;
	}

	/**
	 * @return the first value of the query, or null when it gives no rows
	 */
	public static String value(String sql)
	{
		List<String[]> rows = query(sql);
		// null means either no rows or a NULL first value.
		return rows.isEmpty() ? null : rows.get(0)[0];
	}

	private static void copy(Path from, Path to) throws IOException
	{
		if (Files.exists(to)) {
			try (Stream<Path> paths = Files.walk(to)) {
				// Reverse order deletes children before their parents; any delete that fails is
				// ignored.
				paths.sorted(Comparator.reverseOrder()).forEach(path -> path.toFile().delete());
			}
		}
		try (Stream<Path> paths = Files.walk(from)) {
			for (Path path : (Iterable<Path>)paths::iterator) {
				// The walk starts with from itself, which relativizes to an empty path, so to is
				// created first.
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
		// The path must begin with "/", since it is appended straight after the port.
		return URI.create("http://localhost:" + port + path);
	}
}

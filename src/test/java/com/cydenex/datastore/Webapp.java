package com.cydenex.datastore;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.stream.Stream;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.webapp.WebAppContext;

/**
 * The webapp of src/main/webapp started in Jetty on a free port, from a copy so that uploads and
 * another datastore.xml stay out of the sources; and a plain HTTP caller for it.
 */
public class Webapp {

	/**
	 * Port 0 lets the system choose a free port; url() reads the real port back from the first
	 * connector.
	 */
	public final Server server = new Server(0);
	public final File base;

	/**
	 * @param datastoreXml a datastore.xml under src/test/resources to use instead of the example's, or null
	 */
	public Webapp(String name, String datastoreXml) throws Exception {
		// Each name gets its own copy. Files from an earlier run are overwritten but never
		// removed.
		base = new File("target/webapps/" + name);
		Path source = Paths.get("src/main/webapp");
		try (Stream<Path> paths = Files.walk(source)) {
			// Files.walk yields a directory before its contents, so directories exist before their
			// files are copied.
			for (Path path : (Iterable<Path>) paths::iterator) {
				Path target = base.toPath().resolve(source.relativize(path).toString());
				if (Files.isDirectory(path)) {
					Files.createDirectories(target);
				} else {
					Files.copy(path, target, StandardCopyOption.REPLACE_EXISTING);
				}
			}
		}
		// Copied after the tree so that it replaces the example's datastore.xml.
		if (datastoreXml != null) {
			Files.copy(Paths.get("src/test/resources", datastoreXml), base.toPath().resolve("WEB-INF/datastore.xml"),
					StandardCopyOption.REPLACE_EXISTING);
		}
		WebAppContext context = new WebAppContext(base.getPath(), "/");
		// Classes come from the test classpath first, so objects taken out of the webapp can be
		// cast to the test's own classes.
		context.setParentLoaderPriority(true);
		server.setHandler(context);
		server.start();
	}

	/**
	 * The path is given without a leading slash, e.g. "categories".
	 */
	public String url(String path) {
		return "http://localhost:" + ((ServerConnector) server.getConnectors()[0]).getLocalPort() + "/" + path;
	}

	/** An answer: its status, body and the headers asked for. */
	public static class Answer {
		public int status;
		public String body;
		public HttpURLConnection connection;

		public String header(String name) {
			return connection.getHeaderField(name);
		}
	}

	/**
	 * Calls the webapp; headers come as name, value pairs, and a body is sent as JSON unless a
	 * Content-Type header is given.
	 */
	public Answer call(String method, String path, String body, String... headers) throws Exception {
		HttpURLConnection connection = (HttpURLConnection) new URL(url(path)).openConnection();
		connection.setRequestMethod(method);
		connection.setRequestProperty("Accept", "application/json");
		if (body != null) {
			// Set before the caller's headers, so a Content-Type pair given by the caller replaces
			// it.
			connection.setRequestProperty("Content-Type", "application/json");
		}
		for (int i = 0; i < headers.length; i += 2) {
			// Headers must come in pairs; an odd count throws ArrayIndexOutOfBoundsException.
			connection.setRequestProperty(headers[i], headers[i + 1]);
		}
		if (body != null) {
			connection.setDoOutput(true);
			try (OutputStream out = connection.getOutputStream()) {
				out.write(body.getBytes(StandardCharsets.UTF_8));
			}
		}
		Answer answer = new Answer();
		answer.connection = connection;
		answer.status = connection.getResponseCode();
		// HttpURLConnection throws from getInputStream for status 400 and above, so those bodies
		// come from getErrorStream, which may be null.
		InputStream in = answer.status < 400 ? connection.getInputStream() : connection.getErrorStream();
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		if (in != null) {
			byte[] buffer = new byte[4096];
			for (int n; (n = in.read(buffer)) > 0;) {
				bytes.write(buffer, 0, n);
			}
			in.close();
		}
		answer.body = new String(bytes.toByteArray(), StandardCharsets.UTF_8);
		return answer;
	}

	public void stop() throws Exception {
		server.stop();
	}
}

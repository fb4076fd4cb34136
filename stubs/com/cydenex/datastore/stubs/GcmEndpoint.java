package com.cydenex.datastore.stubs;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.FileInputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

/**
 * Stands in for Google's GCM send endpoint (https://android.googleapis.com/gcm/send, fixed inside
 * gcm-server's Sender) on this machine. It is an HTTP proxy on 127.0.0.1 that answers every CONNECT
 * itself: it then speaks TLS with the key of a PKCS12 keystore, whose certificate must name
 * android.googleapis.com, and answers each POST. Without "Authorization: key=" and the first line
 * of the API key file the answer is 401; otherwise 200 with one result per registration id, in
 * order: NotRegistered for an id starting with "unregistered", a message id for any other. A JVM
 * reaches it with -Dhttps.proxyHost=127.0.0.1 -Dhttps.proxyPort=PORT and a trust store holding its
 * certificate (-Djavax.net.ssl.trustStore).
 * <p>
 * Run: java GcmEndpoint.java PORT KEYSTORE PASSWORD API_KEY_FILE
 */
public class GcmEndpoint implements Runnable {

	/** The JSON body of each accepted request, in order. */
	public final List<String> received = Collections.synchronizedList(new ArrayList<String>());

	private final ServerSocket server;
	private final SSLSocketFactory tls;
	private final String apiKeyFile;

	public GcmEndpoint(int port, String keystore, String password, String apiKeyFile) throws Exception {
		KeyStore keys = KeyStore.getInstance("PKCS12");
		try (InputStream in = new FileInputStream(keystore)) {
			keys.load(in, password.toCharArray());
		}
		KeyManagerFactory factory = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		factory.init(keys, password.toCharArray());
		SSLContext context = SSLContext.getInstance("TLS");
		context.init(factory.getKeyManagers(), null, null);
		tls = context.getSocketFactory();
		this.apiKeyFile = apiKeyFile;
		server = new ServerSocket(port, 50, InetAddress.getByName("127.0.0.1"));
		Thread thread = new Thread(this, "gcm-endpoint");
		thread.setDaemon(true);
		thread.start();
	}

	public int getPort() {
		return server.getLocalPort();
	}

	public void run() {
		try {
			while (true) {
				final Socket socket = server.accept();
				Thread serving = new Thread(() -> serve(socket));
				serving.setDaemon(true);
				serving.start();
			}
		} catch (IOException ex) {
			// closed
		}
	}

	private void serve(Socket socket) {
		try (Socket plain = socket) {
			readHead(plain.getInputStream()); // CONNECT android.googleapis.com:443
			plain.getOutputStream().write("HTTP/1.1 200 Connection established\r\n\r\n".getBytes(StandardCharsets.UTF_8));
			SSLSocket ssl = (SSLSocket) tls.createSocket(plain, null, plain.getPort(), false);
			ssl.setUseClientMode(false);
			InputStream in = ssl.getInputStream();
			OutputStream out = ssl.getOutputStream();
			for (List<String> head; !(head = readHead(in)).isEmpty();) {
				byte[] body = new byte[Integer.parseInt(header(head, "Content-Length"))];
				new DataInputStream(in).readFully(body);
				String request = new String(body, StandardCharsets.UTF_8);
				String status = "401 Unauthorized";
				String answer = "Unauthorized";
				try (BufferedReader key = new BufferedReader(new FileReader(apiKeyFile))) {
					if (("key=" + key.readLine()).equals(header(head, "Authorization"))) {
						received.add(request);
						System.out.println("GCM " + request);
						status = "200 OK";
						answer = results(request);
					}
				}
				byte[] bytes = answer.getBytes(StandardCharsets.UTF_8);
				out.write(("HTTP/1.1 " + status + "\r\nContent-Type: application/json\r\nContent-Length: " + bytes.length
						+ "\r\n\r\n").getBytes(StandardCharsets.UTF_8));
				out.write(bytes);
				out.flush();
			}
		} catch (IOException ex) {
			// the client went away
		}
	}

	/** The multicast answer: one result per registration id of the request. */
	private static String results(String request) {
		// Ids are found only after "registration_ids":[ written with no space; other spacing gives
		// no results, where GCM accepts any valid JSON.
		Matcher ids = Pattern.compile("\"registration_ids\":\\[(.*?)\\]").matcher(request);
		Matcher id = Pattern.compile("\"([^\"]*)\"").matcher(ids.find() ? ids.group(1) : "");
		StringBuilder results = new StringBuilder();
		int count = 0;
		int success = 0;
		while (id.find()) {
			boolean unregistered = id.group(1).startsWith("unregistered");
			results.append(count++ > 0 ? "," : "")
					.append(unregistered ? "{\"error\":\"NotRegistered\"}" : "{\"message_id\":\"0:" + count + "\"}");
			success += unregistered ? 0 : 1;
		}
		// GCM gives each multicast its own id and counts replaced ids; here multicast_id is always
		// 1 and canonical_ids 0. Positions count every id, so a, unregisteredX, b give 0:1,
		// NotRegistered, 0:3.
		return "{\"multicast_id\":1,\"success\":" + success + ",\"failure\":" + (count - success)
				+ ",\"canonical_ids\":0,\"results\":[" + results + "]}";
	}

	/** The request line and headers up to the blank line; empty at the end of the stream. */
	private static List<String> readHead(InputStream in) throws IOException {
		List<String> lines = new ArrayList<String>();
		ByteArrayOutputStream line = new ByteArrayOutputStream();
		for (int c; (c = in.read()) >= 0;) {
			if (c == '\n') {
				String text = new String(line.toByteArray(), StandardCharsets.UTF_8).trim();
				if (text.isEmpty()) {
					break;
				}
				lines.add(text);
				line.reset();
			} else {
				line.write(c);
			}
		}
		return lines;
	}

	private static String header(List<String> head, String name) {
		for (String line : head) {
			if (line.toLowerCase().startsWith(name.toLowerCase() + ":")) {
				return line.substring(name.length() + 1).trim();
			}
		}
		return null;
	}

	public void close() throws IOException {
		server.close();
	}

	public static void main(String[] args) throws Exception {
		new GcmEndpoint(Integer.parseInt(args[0]), args[1], args[2], args[3]);
		System.out.println("GCM endpoint stand-in: HTTPS proxy on 127.0.0.1:" + args[0]);
		Thread.currentThread().join();
	}
}

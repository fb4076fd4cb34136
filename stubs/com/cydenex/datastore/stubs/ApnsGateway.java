package com.cydenex.datastore.stubs;

import java.io.DataInputStream;
import java.io.FileInputStream;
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

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

/**
 * Stands in for Apple's push gateway (gateway[.sandbox].push.apple.com:2195, which notnoop's APNS
 * client dials) on this machine. It is a SOCKS5 proxy on 127.0.0.1 that answers every connection
 * itself: after the SOCKS handshake it speaks TLS with the key of a PKCS12 keystore (the client
 * certificate is not checked) and reads the binary notification frames (command 0 or 1), keeping
 * each device token and payload. A JVM reaches it with -DsocksProxyHost=127.0.0.1
 * -DsocksProxyPort=PORT and a trust store holding its certificate (-Djavax.net.ssl.trustStore).
 * <p>
 * Run: java ApnsGateway.java PORT KEYSTORE PASSWORD
 */
public class ApnsGateway implements Runnable {

	/** The hex device token and the payload of each notification received, in order. */
	public final List<String[]> received = Collections.synchronizedList(new ArrayList<String[]>());

	private final ServerSocket server;
	private final SSLSocketFactory tls;

	public ApnsGateway(int port, String keystore, String password) throws Exception {
		KeyStore keys = KeyStore.getInstance("PKCS12");
		try (InputStream in = new FileInputStream(keystore)) {
			keys.load(in, password.toCharArray());
		}
		KeyManagerFactory factory = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		factory.init(keys, password.toCharArray());
		SSLContext context = SSLContext.getInstance("TLS");
		context.init(factory.getKeyManagers(), null, null);
		tls = context.getSocketFactory();
		server = new ServerSocket(port, 50, InetAddress.getByName("127.0.0.1"));
		Thread thread = new Thread(this, "apns-gateway");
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
			DataInputStream in = new DataInputStream(plain.getInputStream());
			OutputStream out = plain.getOutputStream();
			// SOCKS5: the greeting is answered with "no authentication", any CONNECT with success.
			in.readUnsignedByte();
			in.readFully(new byte[in.readUnsignedByte()]);
			out.write(new byte[] { 5, 0 });
			in.readFully(new byte[3]);
			int type = in.readUnsignedByte();
			in.readFully(new byte[(type == 1 ? 4 : type == 4 ? 16 : in.readUnsignedByte()) + 2]);
			out.write(new byte[] { 5, 0, 0, 1, 0, 0, 0, 0, 0, 0 });
			out.flush();

			SSLSocket ssl = (SSLSocket) tls.createSocket(plain, null, plain.getPort(), false);
			ssl.setUseClientMode(false);
			DataInputStream frames = new DataInputStream(ssl.getInputStream());
			// Apple's gateway also takes command 2 frames, wants 32-byte tokens and answers a
			// rejected enhanced frame with an error packet; this loop takes any token length,
			// reads any other command as if it were 0 and never writes back.
			for (int command; (command = frames.read()) >= 0;) {
				if (command == 1) {
					frames.readFully(new byte[8]); // identifier and expiry
				}
				byte[] token = new byte[frames.readUnsignedShort()];
				frames.readFully(token);
				byte[] payload = new byte[frames.readUnsignedShort()];
				frames.readFully(payload);
				StringBuilder hex = new StringBuilder();
				for (byte b : token) {
					hex.append(String.format("%02x", b));
				}
				received.add(new String[] { hex.toString(), new String(payload, StandardCharsets.UTF_8) });
				System.out.println("APNS " + hex + " " + new String(payload, StandardCharsets.UTF_8));
			}
		} catch (IOException ex) {
			// the client went away
		}
	}

	public void close() throws IOException {
		server.close();
	}

	public static void main(String[] args) throws Exception {
		new ApnsGateway(Integer.parseInt(args[0]), args[1], args[2]);
		System.out.println("APNS gateway stand-in: SOCKS5 on 127.0.0.1:" + args[0]);
		Thread.currentThread().join();
	}
}

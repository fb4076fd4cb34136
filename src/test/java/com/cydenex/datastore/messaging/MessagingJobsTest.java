/*
 * Tests push broadcasts, notification history, geolocation and mail in one webapp shared by all
 * tests in the class. Before the first test it creates keystores with keytool and starts APNS and
 * GCM test servers on free ports. JVM proxy and trust store properties send the webapp's outgoing
 * connections to those servers, and GreenMail receives SMTP. Each test clears its device and log
 * rows, sends through HTTP or a service, then polls what the servers received or what the history
 * shows. Pushes run asynchronously, so every check waits on them.
 */
package com.cydenex.datastore.messaging;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import javax.mail.Message.RecipientType;

import org.codemonkey.simplejavamail.Email;
import org.eclipse.jetty.webapp.WebAppContext;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.restlet.Application;

import com.cydenex.datastore.Webapp;
import com.cydenex.datastore.service.MailService;
import com.cydenex.datastore.stubs.ApnsGateway;
import com.cydenex.datastore.stubs.GcmEndpoint;
import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetup;

/**
 * Push notifications, their history, geolocation and mail in the webapp started with
 * messaging-datastore.xml, against the APNS and GCM stand-ins (reached through the JVM's SOCKS and
 * HTTPS proxy settings, trusted through a keytool-made trust store) and GreenMail.
 */
public class MessagingJobsTest {

	static final String TOKEN = "0123456789abcdef0123456789abcdef0123456789abcdef0123456789abcdef";
	static final String INACTIVE = "fedcba9876543210fedcba9876543210fedcba9876543210fedcba9876543210";
	/**
	 * These names are set from the values array in start by matching index, so both arrays must
	 * keep the same order.
	 */
	static final String[] PROXY_SETTINGS = { "socksProxyHost", "socksProxyPort", "https.proxyHost", "https.proxyPort",
			"javax.net.ssl.trustStore", "javax.net.ssl.trustStorePassword" };

	private static Webapp webapp;
	private static Connection sql;
	private static ApnsGateway apns;
	private static GcmEndpoint gcm;
	private static GreenMail mail;

	@BeforeClass
	public static void start() throws Exception {
		sql = DriverManager.getConnection("jdbc:mysql://localhost:3306/datastore", "datastore", "datastore");
		webapp = new Webapp("messaging", "messaging-datastore.xml");
		File stubs = new File(webapp.base, "WEB-INF/stubs");
		stubs.mkdirs();
		// Old files go first because keytool -genkeypair fails when the alias already exists in a
		// keystore kept from an earlier run.
		for (File old : stubs.listFiles()) {
			old.delete();
		}
		// The certificate's name and SAN are android.googleapis.com, so TLS hostname checks accept
		// the gateway keystore that both test servers present.
		keytool(stubs, "-genkeypair", "-keystore", "gateway.p12", "-alias", "gateway", "-keyalg", "RSA", "-validity", "2",
				"-dname", "CN=android.googleapis.com", "-ext", "SAN=dns:android.googleapis.com");
		keytool(stubs, "-exportcert", "-keystore", "gateway.p12", "-alias", "gateway", "-file", "gateway.cer");
		// The exported certificate goes into the trust store that the javax.net.ssl properties
		// below point the JVM at.
		keytool(stubs, "-importcert", "-noprompt", "-keystore", "trust.p12", "-alias", "gateway", "-file", "gateway.cer");
		keytool(stubs, "-genkeypair", "-keystore", "apns.p12", "-alias", "apns", "-keyalg", "RSA", "-validity", "2",
				"-dname", "CN=datastore");
		Files.write(new File(stubs, "gcm.key").toPath(), "local-gcm-key\n".getBytes());

		// Port 0 lets each server pick a free port, which getPort then reports for the proxy
		// settings.
		apns = new ApnsGateway(0, stubs + "/gateway.p12", "changeit");
		gcm = new GcmEndpoint(0, stubs + "/gateway.p12", "changeit", stubs + "/gcm.key");
		// The SOCKS proxy leads to the APNS server and the HTTPS proxy to the GCM server, in the
		// order of PROXY_SETTINGS.
		String[] values = { "127.0.0.1", "" + apns.getPort(), "127.0.0.1", "" + gcm.getPort(), stubs + "/trust.p12", "changeit" };
		for (int i = 0; i < values.length; i++) {
			System.setProperty(PROXY_SETTINGS[i], values[i]);
		}
		// Unlike the other servers, SMTP listens on a fixed port.
		mail = new GreenMail(new ServerSetup(3025, "127.0.0.1", "smtp"));
		mail.start();
	}

	private static void keytool(File dir, String... args) throws Exception {
		List<String> command = new ArrayList<String>();
		// keytool is taken from the running JVM's java.home, so it matches the JVM that will read
		// the keystores.
		command.add(System.getProperty("java.home") + "/bin/keytool");
		for (String arg : args) {
			command.add(arg);
		}
		// Every keystore gets the password changeit, which start also passes to the servers and
		// the trust store property.
		command.add("-storepass");
		command.add("changeit");
		Process process = new ProcessBuilder(command).directory(dir).inheritIO().start();
		// A nonzero keytool exit fails the setup, and inheritIO puts keytool's output in the test
		// log.
		assertEquals(0, process.waitFor());
	}

	@AfterClass
	public static void stop() throws Exception {
		// The proxy and trust store properties are cleared first, so later tests in the same JVM
		// do not go through the servers that are being closed.
		for (String setting : PROXY_SETTINGS) {
			System.clearProperty(setting);
		}
		mail.stop();
		apns.close();
		gcm.close();
		webapp.stop();
		clean();
		sql.close();
	}

	@Before
	public void cleanRows() throws Exception {
		clean();
	}

	private static void clean() throws Exception {
		sql.createStatement().execute("DELETE FROM devices WHERE device_id LIKE 'msgtest-%'");
		// Log rows are matched by payload text because every payload these tests send contains
		// msgtest.
		sql.createStatement().execute("DELETE FROM notification_logs WHERE payload LIKE '%msgtest%'");
	}

	private static void await(Callable<Boolean> condition) throws Exception {
		// Polls at most 200 times, 100 ms apart (about 20 s), then checks once more so a timeout
		// fails with an assertion.
		for (int i = 0; i < 200 && !condition.call(); i++) {
			Thread.sleep(100);
		}
		assertTrue(condition.call());
	}

	/** The history rows whose payload holds the text. */
	private static JSONArray history(String text) throws Exception {
		// %25 is the URL-encoded %, so the filter is payload LIKE %text%.
		return new JSONArray(webapp.call("GET", "notifications/history?payload[like]=%25" + text + "%25", null).body);
	}

	private static List<String> apnsTokens(String text) {
		List<String> tokens = new ArrayList<String>();
		// The servers add to these lists from their own threads, so reads hold the list's lock.
		synchronized (apns.received) {
			for (String[] notification : apns.received) {
				// Each entry holds the device token at index 0 and the payload at index 1.
				if (notification[1].contains(text)) {
					tokens.add(notification[0]);
				}
			}
		}
		return tokens;
	}

	private static String gcmRequest(String text) {
		synchronized (gcm.received) {
			for (String request : gcm.received) {
				if (request.contains(text)) {
					return request;
				}
			}
		}
		// Returns an empty string instead of null, so callers can call contains on the result
		// directly.
		return "";
	}

	@Test
	public void broadcastReachesActiveDevicesThroughApnsAndGcm() throws Exception {
		// A token that is not hex comes first: it must not keep the next iOS device from its push.
		sql.createStatement().execute("INSERT INTO devices VALUES ('msgtest-1','not-hex','ios',TRUE),"
				+ "('msgtest-2','" + TOKEN + "','ios',TRUE),('msgtest-3','android-msgtest','android',TRUE),"
				+ "('msgtest-4','unregistered-msgtest','android',TRUE),('msgtest-5','" + INACTIVE + "','ios',FALSE)");
		Webapp.Answer sent = webapp.call("POST", "notifications",
				"{\"payload\":{\"alert\":\"msgtest-broadcast\",\"badge\":2,\"sound\":\"default\"}}");
		// 202 means the broadcast was only accepted, so the checks below have to wait for it.
		assertEquals(sent.body, 202, sent.status);

		await(() -> history("msgtest-broadcast").length() == 1 && apnsTokens("msgtest-broadcast").contains(TOKEN));
		// The device stored with active FALSE is never pushed to.
		assertFalse(apnsTokens("msgtest-broadcast").contains(INACTIVE));
		String android = gcmRequest("msgtest-broadcast");
		// Both Android tokens go out in one GCM request.
		assertTrue(android, android.contains("\"android-msgtest\"") && android.contains("\"unregistered-msgtest\""));
		ResultSet unregistered = sql.createStatement().executeQuery("SELECT active FROM devices WHERE device_id='msgtest-4'");
		unregistered.next();
		// The broadcast left msgtest-4 inactive, while the other Android device stays active in
		// the data.
		assertFalse(unregistered.getBoolean(1));
	}

	@Test
	public void historyHasEachBroadcastWithItsDate() throws Exception {
		webapp.call("POST", "notifications", "{\"devices\":[{\"token\":\"" + TOKEN
				+ "\",\"type\":\"ios\"},{\"token\":\"android-msgtest\",\"type\":\"android\"}],\"payload\":{\"alert\":\"msgtest-history\"}}");
		await(() -> history("msgtest-history").length() == 1);

		long id = history("msgtest-history").getJSONObject(0).getLong("notification_log_id");
		JSONObject log = new JSONObject(webapp.call("GET", "notifications/history/" + id, null).body);
		// The two devices listed in the request make 2 recipients.
		assertEquals(2, log.getLong("recipients"));
		assertEquals("msgtest-history", new JSONObject(log.getString("payload")).getString("alert"));
		long created = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse(log.getString("createddate")).getTime();
		// createddate is parsed in the JVM's time zone and must fall within 60 s of now.
		assertTrue(log.toString(), Math.abs(System.currentTimeMillis() - created) < 60000);
	}

	@Test
	public void geolocatesTheForwardedCallerOr501WithoutDatabase() throws Exception {
		Path database = new File(webapp.base, "WEB-INF/GeoIP.dat").toPath();
		// The country database is copied from the system's GeoIP location into WEB-INF.
		Files.copy(Paths.get("/usr/share/GeoIP/GeoIP.dat"), database, StandardCopyOption.REPLACE_EXISTING);
		// The X-Forwarded-For address is what gets geolocated, because the webapp takes the client
		// address from that header.
		Webapp.Answer found = webapp.call("GET", "geolocation", null, "X-Forwarded-For", "8.8.8.8");
		assertEquals(found.body, 200, found.status);
		JSONObject country = new JSONObject(found.body);
		assertEquals("US", country.getString("code"));
		assertEquals("United States", country.getString("name"));

		Files.delete(database);
		// Without the database file the same request answers 501.
		assertEquals(501, webapp.call("GET", "geolocation", null, "X-Forwarded-For", "8.8.8.8").status);
	}

	@Test
	public void mailServiceDeliversToTheConfiguredSmtpServer() throws Exception {
		// Restlet's ServerServlet keeps its Application in this servlet context attribute, which
		// ends in the servlet's name.
		Application application = (Application) ((WebAppContext) webapp.server.getHandler()).getServletContext()
				.getAttribute("org.restlet.ext.servlet.ServerServlet.application.datastore");
		Email email = new Email();
		email.setFromAddress("Datastore", "datastore@localhost");
		email.addRecipient("User", "user@localhost", RecipientType.TO);
		email.setSubject("msgtest mail");
		email.setText("hello");
		((MailService) application.getServices().get(MailService.class)).sendMail(email);

		// Waits up to 5 s for exactly one message to reach GreenMail.
		assertTrue(mail.waitForIncomingEmail(5000, 1));
		assertEquals("msgtest mail", mail.getReceivedMessages()[0].getSubject());
	}
}

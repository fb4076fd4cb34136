/*
 * Starts the webapp with the Digest configuration before each test and stops it after. Setup also
 * writes a role, a scope on the categories resource and one account whose password is stored
 * unhashed. Each request first goes out without credentials to obtain the 401 challenge, then goes
 * out again with a Digest response computed from that challenge's realm and nonce. The test
 * compares status codes for the right and a wrong password at /token and on categories.
 */
package com.cydenex.datastore.security;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.cydenex.datastore.Webapp;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Statement;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * The webapp with digest-datastore.xml: HTTP Digest at /token and on the guarded categories,
 * whose scope grants GET only. Digest compares the stored password, so the user's is stored
 * as it is.
 */
public class DigestWebappTest {

	private Connection sql;
	private Webapp webapp;

	@Before
	public void setUp() throws Exception {
		sql = DriverManager.getConnection("jdbc:mysql://localhost:3306/datastore", "datastore", "datastore");
		// Clears leftovers from an interrupted run, so the fixed role id and username can be
		// inserted.
		cleanUp();
		Statement st = sql.createStatement();
		String date = "'2024-01-01 00:00:00'";
		st.execute("INSERT INTO roles (role_id, description, lastmoddate) VALUES (990201, 'digest-test', " + date + ")");
		st.execute("INSERT INTO scopes (scope_id, resource, methods, lastmoddate) VALUES ('digest-test.categories',"
				+ " 'com.cydenex.datastore.example.CategoryServerResource', 1, " + date + ")");
		st.execute("INSERT INTO role_scopes (role_id, scope_id) VALUES (990201, 'digest-test.categories')");
		st.execute("INSERT INTO accounts (username, password, role_id, lastmoddate) VALUES ('digest-dan', 'pw', 990201, " + date + ")");
		webapp = new Webapp("digest", "digest-datastore.xml");
	}

	@After
	public void tearDown() throws Exception {
		webapp.stop();
		cleanUp();
		sql.close();
	}

	private void cleanUp() throws Exception {
		Statement st = sql.createStatement();
		st.execute("DELETE FROM accounts WHERE username = 'digest-dan'");
		st.execute("DELETE FROM role_scopes WHERE role_id = 990201");
		st.execute("DELETE FROM scopes WHERE scope_id = 'digest-test.categories'");
		st.execute("DELETE FROM roles WHERE role_id = 990201");
	}

	@Test
	public void loginAndScopedRoutesWithDigest() throws Exception {
		Webapp.Answer login = call("POST", "/token", "pw");
		assertEquals(login.body, 200, login.status);
		assertTrue(login.body, !new JSONObject(login.body).getString("id_token").isEmpty());
		assertEquals(401, call("POST", "/token", "wrong").status);

		assertEquals(200, call("GET", "/categories", "pw").status);
		assertEquals(403, call("POST", "/categories", "pw").status);
		assertEquals(401, call("GET", "/categories", "wrong").status);
	}

	/** Answers the Digest challenge of a first unauthenticated call (RFC 2617 without qop). */
	private Webapp.Answer call(String method, String uri, String password) throws Exception {
		// /token gets a form body naming the webapp's URL as aud, a POST elsewhere gets an empty
		// JSON object, and any other call has no body.
		String body = "/token".equals(uri) ? "aud=" + webapp.url("") : "POST".equals(method) ? "{}" : null;
		String type = "/token".equals(uri) ? "application/x-www-form-urlencoded" : "application/json";
		// The digest uri keeps its leading slash, but webapp.call takes the path without it.
		Webapp.Answer challenge = webapp.call(method, uri.substring(1), body, "Content-Type", type);
		assertEquals(401, challenge.status);
		String header = challenge.header("WWW-Authenticate");
		String realm = param(header, "realm");
		String nonce = param(header, "nonce");
		// HA1 is MD5(username:realm:password), and the response is MD5(HA1:nonce:HA2), where HA2
		// is MD5(method:uri); for a login, HA2 is MD5 of POST:/token.
		String ha1 = md5("digest-dan:" + realm + ":" + password);
		String response = md5(ha1 + ":" + nonce + ":" + md5(method + ":" + uri));
		// The uri sent here must be the same text that was hashed into HA2, or the server's
		// comparison fails.
		return webapp.call(method, uri.substring(1), body, "Content-Type", type, "Authorization", "Digest username=\"digest-dan\", realm=\"" + realm
				+ "\", nonce=\"" + nonce + "\", uri=\"" + uri + "\", response=\"" + response + "\"");
	}

	private static String md5(String text) throws Exception {
		byte[] hash = MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8));
		// Signum 1 reads the hash as a positive number, and %032x pads it to 32 hex digits so that
		// leading zero bytes are kept.
		return String.format("%032x", new BigInteger(1, hash));
	}

	private static String param(String header, String name) {
		// Captures the quoted value after name=, and the assertion fails the test when the
		// challenge lacks that parameter.
		Matcher matcher = Pattern.compile(name + "=\"([^\"]*)\"").matcher(header);
		assertTrue(header, matcher.find());
		return matcher.group(1);
	}
}

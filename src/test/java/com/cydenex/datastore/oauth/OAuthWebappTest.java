package com.cydenex.datastore.oauth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import com.cydenex.datastore.Webapp;
import com.cydenex.datastore.oauth.mac.HmacUtils;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Statement;
import java.util.Base64;

import org.jasypt.util.password.StrongPasswordEncryptor;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * The webapp with oauth-datastore.xml: tokens from /token, checked through /introspect on every
 * guarded call, revoked at /revoke. The user's role grants GET on categories only.
 */
public class OAuthWebappTest {

	private Connection sql;
	private Webapp webapp;

	@Before
	public void setUp() throws Exception {
		sql = DriverManager.getConnection("jdbc:mysql://localhost:3306/datastore", "datastore", "datastore");
		cleanUp();
		Statement st = sql.createStatement();
		String date = "'2024-01-01 00:00:00'";
		st.execute("INSERT INTO oauth_clients (oauth_client_id, client_secret, supported_flows, lastmoddate) VALUES"
				+ " ('oauth-app', 'app-secret', 14, " + date + "), ('oauth-rs', 'rs-secret', 0, " + date + ")");
		st.execute("INSERT INTO roles (role_id, description, lastmoddate) VALUES (990001, 'oauth-test', " + date + ")");
		st.execute("INSERT INTO scopes (scope_id, resource, methods, lastmoddate) VALUES ('oauth-test.categories',"
				+ " 'com.cydenex.datastore.example.CategoryServerResource', 1, " + date + ")");
		st.execute("INSERT INTO role_scopes (role_id, scope_id) VALUES (990001, 'oauth-test.categories')");
		st.execute("INSERT INTO accounts (username, password, role_id, lastmoddate) VALUES ('oauth-alice', '"
				+ new StrongPasswordEncryptor().encryptPassword("pw") + "', 990001, " + date + ")");
		webapp = new Webapp("oauth", "oauth-datastore.xml");
	}

	@After
	public void tearDown() throws Exception {
		webapp.stop();
		cleanUp();
		sql.close();
	}

	private void cleanUp() throws Exception {
		Statement st = sql.createStatement();
		st.execute("DELETE FROM oauth_tokens WHERE client_id IN ('oauth-app', 'oauth-rs')");
		st.execute("DELETE FROM oauth_clients WHERE oauth_client_id IN ('oauth-app', 'oauth-rs')");
		st.execute("DELETE FROM accounts WHERE username = 'oauth-alice'");
		st.execute("DELETE FROM role_scopes WHERE role_id = 990001");
		st.execute("DELETE FROM scopes WHERE scope_id = 'oauth-test.categories'");
		st.execute("DELETE FROM roles WHERE role_id = 990001");
	}

	@Test
	public void bearerAndMacTokensOpenScopedRoutesUntilRevoked() throws Exception {
		JSONObject bearer = token("grant_type=password&username=oauth-alice&password=pw");
		assertNotNull(bearer.getString("id_token"));
		assertEquals(200, get("Bearer " + bearer.getString("access_token")));
		assertEquals(403, webapp.call("POST", "categories", "{}", "Authorization", "Bearer " + bearer.getString("access_token")).status);
		assertEquals(401, get(null));
		assertEquals(400, call("token", "grant_type=password&username=oauth-alice&password=wrong").status);

		JSONObject refreshed = token("grant_type=refresh_token&refresh_token=" + encode(bearer.getString("refresh_token")));
		assertEquals(204, call("revoke", "token=" + encode(refreshed.getString("access_token"))).status);
		assertEquals(401, get("Bearer " + refreshed.getString("access_token")));

		JSONObject mac = token("grant_type=password&username=oauth-alice&password=pw&token_type=mac&audience=" + encode(webapp.url("")));
		long ts = System.currentTimeMillis();
		MacChallengeResponse header = new MacChallengeResponse();
		header.setKeyId(mac.getString("kid"));
		header.setTimestamp(ts);
		header.setAccessToken(mac.getString("access_token"));
		header.setMac(HmacUtils.computeSignature(mac.getString("mac_algorithm"), mac.getString("mac_key"),
				"GET /categories HTTP/1.1\n" + ts + "\nlocalhost\n"));
		assertEquals(200, get("Mac " + header.getAuthenticator()));
	}

	private JSONObject token(String form) throws Exception {
		Webapp.Answer answer = call("token", form);
		assertEquals(answer.body, 200, answer.status);
		return new JSONObject(answer.body);
	}

	private Webapp.Answer call(String path, String form) throws Exception {
		String basic = Base64.getEncoder().encodeToString("oauth-app:app-secret".getBytes(StandardCharsets.UTF_8));
		return webapp.call("POST", path, form, "Content-Type", "application/x-www-form-urlencoded", "Authorization", "Basic " + basic);
	}

	private int get(String authorization) throws Exception {
		return authorization == null ? webapp.call("GET", "categories", null).status
				: webapp.call("GET", "categories", null, "Authorization", authorization).status;
	}

	private static String encode(String value) throws Exception {
		return URLEncoder.encode(value, "UTF-8");
	}
}

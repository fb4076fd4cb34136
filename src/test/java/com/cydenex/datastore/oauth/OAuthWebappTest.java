/*
 * Runs the webapp configured by oauth-datastore.xml once for the whole class and drives its token,
 * introspection and revocation endpoints over HTTP. start seeds a client that asks for tokens, a
 * second client used for introspection, a role granted one scope on the categories resource, and a
 * user in that role. cleanUp deletes the same rows, both before seeding and after the webapp
 * stops. The tests obtain tokens from /token with HTTP Basic client credentials, use them on
 * categories, and check status codes and OAuth JSON error bodies.
 */
package com.cydenex.datastore.oauth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import com.cydenex.datastore.Webapp;
import com.cydenex.datastore.client.AccessTokenClientResource;
import com.cydenex.datastore.client.OAuthProtectedClientResource;
import com.cydenex.datastore.client.Token;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Statement;
import java.util.Base64;

import org.jasypt.util.password.StrongPasswordEncryptor;
import org.json.JSONObject;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.restlet.data.Reference;
import org.restlet.resource.ClientResource;

/**
 * The webapp with oauth-datastore.xml: tokens from /token, checked through /introspect on every
 * guarded call, revoked at /revoke. The user's role, and the clients' default scope, grant GET on
 * categories only.
 */
public class OAuthWebappTest {

	private static Connection sql;
	private static Webapp webapp;

	@BeforeClass
	public static void start() throws Exception {
		sql = DriverManager.getConnection("jdbc:mysql://localhost:3306/datastore", "datastore", "datastore");
		// Deleting first clears rows left by an earlier run, so the inserts below do not collide
		// on their keys.
		cleanUp();
		Statement st = sql.createStatement();
		String date = "'2024-01-01 00:00:00'";
		st.execute("INSERT INTO oauth_clients (oauth_client_id, client_secret, supported_flows, lastmoddate) VALUES"
				+ " ('oauth-app', 'app-secret', 14, " + date + "), ('oauth-rs', 'rs-secret', 0, " + date + ")");
		// The role, scopes and role_scopes rows link the user to one scope. That scope's resource
		// is the fully qualified class name of the categories resource.
		st.execute("INSERT INTO roles (role_id, description, lastmoddate) VALUES (990001, 'oauth-test', " + date + ")");
		st.execute("INSERT INTO scopes (scope_id, resource, methods, lastmoddate) VALUES ('oauth-test.categories',"
				+ " 'com.cydenex.datastore.example.CategoryServerResource', 1, " + date + ")");
		st.execute("INSERT INTO role_scopes (role_id, scope_id) VALUES (990001, 'oauth-test.categories')");
		// The password is stored as a StrongPasswordEncryptor digest of pw, and the tests log in
		// with pw.
		st.execute("INSERT INTO accounts (username, password, role_id, lastmoddate) VALUES ('oauth-alice', '"
				+ new StrongPasswordEncryptor().encryptPassword("pw") + "', 990001, " + date + ")");
		// The webapp starts only after every row it will read exists.
		webapp = new Webapp("oauth", "oauth-datastore.xml");
	}

	@AfterClass
	public static void stop() throws Exception {
		// The webapp is stopped before cleanUp deletes the rows it uses.
		webapp.stop();
		cleanUp();
		sql.close();
	}

	private static void cleanUp() throws Exception {
		Statement st = sql.createStatement();
		// Tokens and the account are deleted before the clients and role they name, and
		// role_scopes before scopes and roles.
		st.execute("DELETE FROM oauth_tokens WHERE client_id IN ('oauth-app', 'oauth-rs')");
		st.execute("DELETE FROM oauth_clients WHERE oauth_client_id IN ('oauth-app', 'oauth-rs')");
		st.execute("DELETE FROM accounts WHERE username = 'oauth-alice'");
		st.execute("DELETE FROM role_scopes WHERE role_id = 990001");
		st.execute("DELETE FROM scopes WHERE scope_id = 'oauth-test.categories'");
		st.execute("DELETE FROM roles WHERE role_id = 990001");
	}

	@Test
	public void passwordGrantGivesABearerTokenWithIdToken() throws Exception {
		JSONObject bearer = token("grant_type=password&username=oauth-alice&password=pw");
		assertEquals("Bearer", bearer.getString("token_type"));
		// The granted scope comes from the user's role.
		assertEquals("oauth-test.categories", bearer.getString("scope"));
		assertFalse(bearer.getString("id_token").isEmpty());
		assertEquals(200, get("Bearer " + bearer.getString("access_token")));
		// The scope allows GET only, so a POST with a valid token is forbidden (403), not
		// unauthenticated (401).
		assertEquals(403, webapp.call("POST", "categories", "{}", "Authorization", "Bearer " + bearer.getString("access_token")).status);
		assertEquals(401, get("Bearer none"));
		// A refresh token is not accepted as an access token.
		assertEquals(401, get("Bearer " + bearer.getString("refresh_token")));
		// A request with no Authorization header at all also gives 401.
		assertEquals(401, get(null));
	}

	@Test
	public void clientCredentialsGrantGivesTheDefaultScope() throws Exception {
		JSONObject bearer = token("grant_type=client_credentials");
		// No user takes part in this grant, so the scope is the client's default.
		assertEquals("oauth-test.categories", bearer.getString("scope"));
		assertEquals(200, get("Bearer " + bearer.getString("access_token")));
		// Tokens issued at once are told apart (plain JWTs without a key pair).
		assertNotEquals(bearer.getString("access_token"), token("grant_type=client_credentials").getString("access_token"));
	}

	@Test
	public void refreshedTokenWorksUntilRevoked() throws Exception {
		JSONObject bearer = token("grant_type=password&username=oauth-alice&password=pw");
		// The refresh token is URL-encoded because it travels inside a form body.
		JSONObject refreshed = token("grant_type=refresh_token&refresh_token=" + encode(bearer.getString("refresh_token")));
		assertEquals(200, get("Bearer " + refreshed.getString("access_token")));
		// Introspection normally answers only local calls. The flag is lifted for this one HTTP
		// call and restored in finally, so later tests still see the default.
		TokenIntrospectServerResource.setLocalAccessOnly(false);
		try {
			Webapp.Answer introspection = call("introspect", "oauth-rs:rs-secret", "token=" + encode(refreshed.getString("access_token")));
			// exp is compared in seconds since the epoch, hence the division by 1000.
			assertTrue(new JSONObject(introspection.body).getLong("exp") > System.currentTimeMillis() / 1000);
		} finally {
			TokenIntrospectServerResource.setLocalAccessOnly(true);
		}
		// The client that obtained the token revokes it, and 204 means an empty answer.
		assertEquals(204, call("revoke", "oauth-app:app-secret", "token=" + encode(refreshed.getString("access_token"))).status);
		assertEquals(401, get("Bearer " + refreshed.getString("access_token")));
	}

	@Test
	public void errorsAreAnsweredAsOAuthJson() throws Exception {
		// A wrong client secret gives 401 invalid_client. A wrong user password gives 400
		// invalid_grant. authorization_code gives 501 unsupported_grant_type.
		Webapp.Answer answer = call("token", "oauth-app:wrong", "grant_type=client_credentials");
		assertEquals(answer.body, 401, answer.status);
		assertEquals("invalid_client", new JSONObject(answer.body).getString("error"));
		answer = call("token", "oauth-app:app-secret", "grant_type=password&username=oauth-alice&password=wrong");
		assertEquals(400, answer.status);
		assertEquals("invalid_grant", new JSONObject(answer.body).getString("error"));
		answer = call("token", "oauth-app:app-secret", "grant_type=authorization_code&code=x");
		assertEquals(501, answer.status);
		assertEquals("unsupported_grant_type", new JSONObject(answer.body).getString("error"));
		// Introspection answers only calls from within the webapp (RIAP).
		answer = call("introspect", "oauth-rs:rs-secret", "token=x");
		assertEquals(400, answer.status);
		assertEquals("invalid_request", new JSONObject(answer.body).getString("error"));
	}

	@Test
	public void macTokenSignsRequestsAndIsSentOnlyOnce() throws Exception {
		// Asks for a MAC token for the user, with the webapp root as the audience.
		AccessTokenClientResource endpoint = new AccessTokenClientResource(new Reference(webapp.url("token")));
		endpoint.setClientCredentials("oauth-app", "app-secret");
		Token mac = endpoint.request("oauth-alice", "pw", null, webapp.url(""), Token.Type.MAC);
		// As OAuthRestStoreClient does, a new resource for every request; the second sends only the kid.
		for (int i = 0; i < 2; i++) {
			// name=none need not match any category, since only a success status is checked.
			ClientResource resource = new OAuthProtectedClientResource(new Reference(webapp.url("categories/?name=none")), mac);
			resource.get();
			assertTrue(resource.getStatus().isSuccess());
		}
	}

	private static JSONObject token(String form) throws Exception {
		Webapp.Answer answer = call("token", "oauth-app:app-secret", form);
		// The body is the assertion message, so a failed grant shows the server's error.
		assertEquals(answer.body, 200, answer.status);
		return new JSONObject(answer.body);
	}

	private static Webapp.Answer call(String path, String client, String form) throws Exception {
		// client is given as id:secret and Base64-encoded for HTTP Basic.
		String basic = Base64.getEncoder().encodeToString(client.getBytes(StandardCharsets.UTF_8));
		return webapp.call("POST", path, form, "Content-Type", "application/x-www-form-urlencoded", "Authorization", "Basic " + basic);
	}

	private static int get(String authorization) throws Exception {
		// A null authorization sends the request with no Authorization header.
		return authorization == null ? webapp.call("GET", "categories", null).status
				: webapp.call("GET", "categories", null, "Authorization", authorization).status;
	}

	private static String encode(String value) throws Exception {
		return URLEncoder.encode(value, "UTF-8");
	}
}

/*
 * Runs the whole webapp with the HTTP Basic configuration against the local datastore database. It
 * checks login, route guarding, role administration, password change and reset, and cookie login.
 * Class setup writes a test role, one scope per resource and the links between them, then starts
 * the webapp. Each test adds its own account with a basic- prefix so that cleanUp can remove all
 * of them. cleanUp runs before seeding, to clear rows left by an earlier run, and again after the
 * webapp stops.
 */
package com.cydenex.datastore.security;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.cydenex.datastore.Webapp;
import com.cydenex.datastore.header.StoreAction;
import com.nimbusds.jwt.PlainJWT;
import com.nimbusds.jwt.ReadOnlyJWTClaimsSet;

import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Statement;
import java.util.Arrays;
import java.util.Base64;

import org.jasypt.util.password.StrongPasswordEncryptor;
import org.json.JSONObject;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The webapp with basic-datastore.xml: HTTP Basic at /token and on every guarded route. The
 * user's role holds GET and export on categories, GET, export and publish on items (whose
 * authorizer refuses export), GET on users (with the same authorizer), the roles resource and the
 * password actions.
 */
public class BasicWebappTest {

	/** The configured authorizer of items and users: every store action but export. */
	public static class NoExport extends StoreActionAuthorizer {
		public NoExport() {
			// With NOOP and PUBLISH allowed, a plain request and a publish pass, while export is
			// refused with 403.
			setAuthorizedActions(Arrays.asList(StoreAction.NOOP, StoreAction.PUBLISH));
		}
	}

	private static Connection sql;
	private static Webapp webapp;

	@BeforeClass
	public static void start() throws Exception {
		sql = DriverManager.getConnection("jdbc:mysql://localhost:3306/datastore", "datastore", "datastore");
		// Clears rows left by an interrupted earlier run, so that the fixed role id and scope ids
		// can be inserted again.
		cleanUp();
		Statement st = sql.createStatement();
		String date = "'2024-01-01 00:00:00'";
		st.execute("INSERT INTO roles (role_id, description, lastmoddate) VALUES (990101, 'basic-test', " + date + ")");
		// Each row gives the scope name suffix, the resource class it guards and the methods value
		// stored for that scope.
		String[][] scopes = { { "categories", "com.cydenex.datastore.example.CategoryServerResource", "17" },
				{ "items", "com.cydenex.datastore.example.ItemServerResource", "49" },
				{ "users", "com.cydenex.datastore.example.AccountServerResource", "1" },
				{ "roles", "com.cydenex.datastore.security.RoleServerResource", "15" },
				{ "password", "com.cydenex.datastore.security.CredentialSecretServerResource", "4" },
				{ "forget", "com.cydenex.datastore.security.ForgetCredentialSecretServerResource", "1" } };
		for (String[] scope : scopes) {
			// Scope ids share the basic-test. prefix, so cleanUp can remove them all with one
			// LIKE.
			st.execute("INSERT INTO scopes (scope_id, resource, methods, lastmoddate) VALUES ('basic-test." + scope[0] + "', '"
					+ scope[1] + "', " + scope[2] + ", " + date + ")");
			st.execute("INSERT INTO role_scopes (role_id, scope_id) VALUES (990101, 'basic-test." + scope[0] + "')");
		}
		webapp = new Webapp("basic", "basic-datastore.xml");
	}

	@AfterClass
	public static void stop() throws Exception {
		webapp.stop();
		cleanUp();
		sql.close();
	}

	private static void cleanUp() throws Exception {
		Statement st = sql.createStatement();
		// Accounts go first, and role_scopes before scopes and roles, because those rows refer to
		// the role and the scopes; the basic-temp roles are left by the roles test if its delete
		// did not run.
		st.execute("DELETE FROM accounts WHERE username LIKE 'basic-%'");
		st.execute("DELETE FROM role_scopes WHERE role_id = 990101");
		st.execute("DELETE FROM scopes WHERE scope_id LIKE 'basic-test.%'");
		st.execute("DELETE FROM roles WHERE role_id = 990101 OR description LIKE 'basic-temp%'");
	}

	/** Adds a user of the test role with password "pw". */
	private static void addUser(String username) throws Exception {
		// The column holds the jasypt digest of the password, which Basic authentication checks
		// the sent password against.
		sql.createStatement().execute("INSERT INTO accounts (username, password, role_id, lastmoddate) VALUES ('" + username
				+ "', '" + new StrongPasswordEncryptor().encryptPassword("pw") + "', 990101, '2024-01-01 00:00:00')");
	}

	private static String basic(String username, String password) {
		// HTTP Basic sends username:password encoded in UTF-8 and base64 after the word Basic.
		return "Basic " + Base64.getEncoder().encodeToString((username + ":" + password).getBytes(StandardCharsets.UTF_8));
	}

	private static Webapp.Answer login(String username, String password) throws Exception {
		// The token endpoint takes a form body whose aud names the webapp's own base URL.
		return webapp.call("POST", "token", "aud=" + webapp.url(""), "Content-Type", "application/x-www-form-urlencoded",
				"Authorization", basic(username, password));
	}

	@Test
	public void loginReturnsAnIdTokenOfOneHour() throws Exception {
		addUser("basic-login");
		Webapp.Answer answer = login("basic-login", "pw");
		assertEquals(answer.body, 200, answer.status);
		// The id_token is an unsigned JWT, so PlainJWT parses it and its claims are read without
		// any signature check.
		ReadOnlyJWTClaimsSet claims = PlainJWT.parse(new JSONObject(answer.body).getString("id_token")).getJWTClaimsSet();
		assertEquals("basic-login", claims.getClaim("username"));
		// One hour is 3600000 ms, and the lower bound of 3500000 allows up to 100 s between
		// issuing the token and this check.
		long lifetime = claims.getExpirationTime().getTime() - System.currentTimeMillis();
		assertTrue(String.valueOf(lifetime), lifetime > 3500000 && lifetime <= 3600000);
		assertEquals(401, login("basic-login", "wrong").status);
	}

	@Test
	public void scopesAndAuthorizerGuardMethodsAndStoreActions() throws Exception {
		addUser("basic-guard");
		String user = basic("basic-guard", "pw");
		assertEquals(200, webapp.call("GET", "categories", null, "Authorization", user).status);
		// GET is allowed on categories but POST is not, so an authenticated POST gets 403 rather
		// than 401.
		assertEquals(403, webapp.call("POST", "categories", "{}", "Authorization", user).status);
		Webapp.Answer anonymous = webapp.call("GET", "categories", null);
		assertEquals(401, anonymous.status);
		// An anonymous call gets a Basic challenge in WWW-Authenticate.
		assertTrue(anonymous.header("WWW-Authenticate"), anonymous.header("WWW-Authenticate").startsWith("Basic"));
		assertEquals(401, webapp.call("GET", "categories", null, "Authorization", basic("basic-guard", "wrong")).status);

		// X-Store-Action is checked against the role's actions: categories grant export but not
		// publish, and items grant publish while their authorizer refuses export even though the
		// role holds it.
		assertEquals(200, webapp.call("GET", "categories", null, "Authorization", user, "X-Store-Action", "export").status);
		assertEquals(403, webapp.call("GET", "categories", null, "Authorization", user, "X-Store-Action", "publish").status);
		assertEquals(200, webapp.call("GET", "items", null, "Authorization", user, "X-Store-Action", "publish").status);
		assertEquals(403, webapp.call("GET", "items", null, "Authorization", user, "X-Store-Action", "export").status);
		// users has actions as well as an authorizer: its own routes still reach the users resource.
		Webapp.Answer self = webapp.call("GET", "users/basic-guard", null, "Authorization", user);
		assertEquals(self.body, "basic-guard", new JSONObject(self.body).getString("username"));
	}

	@Test
	public void rolesAreAdministeredThroughTheRolesResource() throws Exception {
		addUser("basic-admin");
		String admin = basic("basic-admin", "pw");
		// The 201 body carries the new role's id, which builds the path for the later calls.
		Webapp.Answer created = webapp.call("POST", "roles", "{\"description\":\"basic-temp\"}", "Authorization", admin);
		assertEquals(created.body, 201, created.status);
		String role = "roles/" + new JSONObject(created.body).getLong("role_id");
		assertEquals(200, webapp.call("PUT", role, "{\"description\":\"basic-temp2\"}", "Authorization", admin).status);
		assertEquals("basic-temp2", new JSONObject(webapp.call("GET", role, null, "Authorization", admin).body).getString("description"));
		assertEquals(204, webapp.call("DELETE", role, null, "Authorization", admin).status);
		assertEquals(404, webapp.call("GET", role, null, "Authorization", admin).status);
	}

	@Test
	public void passwordIsChangedAndAForgottenOneReplacedWithTheTemporaryOne() throws Exception {
		addUser("basic-bob");
		String change = "{\"old\":{\"password\":\"%s\"},\"new\":{\"password\":\"%s\"}}";
		// The change body nests an old and a new password object; a wrong old password gives 401
		// even though Basic authentication itself succeeded.
		Webapp.Answer wrong = webapp.call("PUT", "users/basic-bob/password", String.format(change, "wrong", "pw2"),
				"Authorization", basic("basic-bob", "pw"));
		assertEquals(wrong.body, 401, wrong.status);
		assertEquals(204, webapp.call("PUT", "users/basic-bob/password", String.format(change, "pw", "pw2"),
				"Authorization", basic("basic-bob", "pw")).status);
		// After the change the old password no longer logs in, so later calls authenticate with
		// pw2.
		assertEquals(401, login("basic-bob", "pw").status);
		String bob = basic("basic-bob", "pw2");

		// forget returns a temporary password in the body, which then serves as the old password
		// for a change.
		Webapp.Answer forgotten = webapp.call("GET", "users/basic-bob/forget", null, "Authorization", bob);
		assertEquals(forgotten.body, 200, forgotten.status);
		String temporary = new JSONObject(forgotten.body).getString("temporary_password");
		assertEquals(204, webapp.call("PUT", "users/basic-bob/password", String.format(change, temporary, "pw3"),
				"Authorization", bob).status);
		assertEquals(200, login("basic-bob", "pw3").status);
		// The temporary password works for one change only, so using it again gives 401.
		assertEquals(401, webapp.call("PUT", "users/basic-bob/password", String.format(change, temporary, "pw4"),
				"Authorization", basic("basic-bob", "pw3")).status);
	}

	@Test
	public void cookieLoginPasswordChangeAndLogout() throws Exception {
		addUser("basic-carol");
		// auth/login takes the credentials as query parameters and answers 204 with an auth_user
		// cookie.
		assertEquals(401, webapp.call("GET", "auth/login?username=basic-carol&password=wrong", null).status);
		Webapp.Answer in = webapp.call("GET", "auth/login?username=basic-carol&password=pw", null);
		assertEquals(in.body, 204, in.status);
		String cookie = in.header("Set-Cookie");
		assertTrue(cookie, cookie.startsWith("auth_user=basic-carol"));

		String change = "{\"old\":{\"password\":\"pw\"},\"new\":{\"password\":\"pw2\"}}";
		// Without the cookie the change is refused, and sending auth_user authorizes it.
		assertEquals(401, webapp.call("POST", "auth/basic-carol", change).status);
		assertEquals(204, webapp.call("POST", "auth/basic-carol", change, "Cookie", "auth_user=basic-carol").status);
		assertEquals(200, login("basic-carol", "pw2").status);

		Webapp.Answer out = webapp.call("GET", "auth/logout?username=basic-carol", null, "Cookie", "auth_user=basic-carol");
		assertEquals(out.body, 204, out.status);
		// Logout clears the cookie by setting auth_user to an empty value.
		assertTrue(out.header("Set-Cookie"), out.header("Set-Cookie").startsWith("auth_user=;"));
	}
}

/*
 * Starts the example webapp once for the class and drives its data resources over HTTP, reading
 * and writing the database directly through JDBC. Before each test every row of the items,
 * categories, logs, operations and manifests tables is deleted, so each test builds its own data,
 * mostly through createTools. The tests cover create and read with nested objects and uploaded
 * content, filters, joins, paging and selection, and updates checked against If-Unmodified-Since.
 * They also cover deletes with their logs, synchronization, CSV export, CSV import as a polled
 * background operation, log bridge removal on undeploy and a read-only manifest resource.
 */
package com.cydenex.datastore.resource;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.sql.Connection;
import java.sql.DriverManager;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.slf4j.bridge.SLF4JBridgeHandler;

import com.cydenex.datastore.Webapp;
import com.cydenex.datastore.util.FileSearch;

/**
 * The data jobs of the example webapp, started from src/main/webapp against MariaDB.
 */
public class DataJobsTest {

	private static Webapp webapp;
	private static Connection sql;

	@BeforeClass
	public static void start() throws Exception {
		sql = DriverManager.getConnection("jdbc:mysql://localhost:3306/datastore", "datastore", "datastore");
		webapp = new Webapp("data", null);
	}

	@AfterClass
	public static void stop() throws Exception {
		webapp.stop();
		sql.close();
	}

	@Before
	public void clean() throws Exception {
		// The whole table is emptied, not only rows the tests created.
		for (String table : new String[] { "items", "categories", "logs", "operations", "manifests" }) {
			sql.createStatement().execute("DELETE FROM " + table);
		}
	}

	/**
	 * Formats millis as an HTTP date for If-Unmodified-Since, with English day and month names and
	 * the clock in GMT whatever the local zone.
	 */
	private static String httpDate(long millis) {
		SimpleDateFormat format = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss 'GMT'", Locale.US);
		format.setTimeZone(TimeZone.getTimeZone("GMT"));
		return format.format(new Date(millis));
	}

	/**
	 * Creates category tools with items hammer (2), saw (5) and nail (100), and category toys with
	 * ball (1). Returns the id of tools; the toys response is not checked.
	 */
	private long createTools() throws Exception {
		Webapp.Answer created = webapp.call("POST", "categories",
				"{\"name\":\"tools\",\"items\":[{\"name\":\"hammer\",\"quantity\":2},{\"name\":\"saw\",\"quantity\":5},{\"name\":\"nail\",\"quantity\":100}]}");
		assertEquals(created.body, 201, created.status);
		webapp.call("POST", "categories", "{\"name\":\"toys\",\"items\":[{\"name\":\"ball\",\"quantity\":1}]}");
		return new JSONObject(created.body).getLong("category_id");
	}

	private long itemId(String name) throws Exception {
		// Takes the first match for the name, and every item name in createTools is unique.
		return new JSONArray(webapp.call("GET", "items?name=" + name, null).body).getJSONObject(0).getLong("item_id");
	}

	@Test
	public void createsWithNestedObjectsAndGetsById() throws Exception {
		long tools = createTools();
		// category is given as a bare id, and picture as a MIME part: a header, a blank line, then
		// the body manual.
		Webapp.Answer item = webapp.call("POST", "items", "{\"name\":\"drill\",\"category\":" + tools
				+ ",\"picture\":\"Content-Type: text/plain\\r\\n\\r\\nmanual\"}");
		assertEquals(item.body, 201, item.status);
		long id = new JSONObject(item.body).getLong("item_id");
		// $expand=category replaces the category id with the nested category object.
		JSONObject read = new JSONObject(webapp.call("GET", "items/" + id + "?$expand=category", null).body);
		assertEquals("tools", read.getJSONObject("category").getString("name"));
		String picture = read.getString("picture");
		// The stored picture value holds a path containing /pictures/. Requested under content
		// from that point on, it returns the uploaded body.
		assertEquals("manual", webapp.call("GET", "content" + picture.substring(picture.indexOf("/pictures/")), null).body);
		assertEquals(404, webapp.call("GET", "content/pictures/none.txt", null).status);
		Webapp.Answer missing = webapp.call("GET", "items/999999", null);
		assertEquals(404, missing.status);
		// A 404 still carries a JSON body with a message.
		assertTrue(missing.body, new JSONObject(missing.body).has("message"));
	}

	@Test
	public void queriesWithFiltersJoinsOrderingPagingAndSelection() throws Exception {
		createTools();
		// quantity above 1 leaves hammer 2, saw 5 and nail 100. Descending order gives nail, saw,
		// hammer, and skipping 1 then taking 2 leaves saw and hammer. Content-Range reports
		// positions 1-2 of 3 matches.
		Webapp.Answer page = webapp.call("GET", "items?quantity[gt]=1&$orderby=quantity%20desc&$top=2&$skip=1", null);
		assertEquals(page.body, 200, page.status);
		JSONArray items = new JSONArray(page.body);
		assertEquals(2, items.length());
		assertEquals("saw", items.getJSONObject(0).getString("name"));
		assertEquals("items 1-2/3", page.header("Content-Range"));
		// category/name filters through the join to categories. %25 is an encoded %, so like
		// matches names starting with toy, and $select keeps only name.
		JSONArray toys = new JSONArray(webapp.call("GET", "items?category/name[like]=toy%25&$select=name", null).body);
		assertEquals(1, toys.length());
		assertEquals("{\"name\":\"ball\"}", toys.getJSONObject(0).toString());
		// [in] takes a comma-separated list, and here the two matches lie in different categories.
		assertEquals(2, new JSONArray(webapp.call("GET", "items?name[in]=saw,ball", null).body).length());
	}

	@Test
	public void updatesAndCreatesOrUpdatesWithVersionCheck() throws Exception {
		createTools();
		long saw = itemId("saw");
		assertEquals(200, webapp.call("PUT", "items/" + saw, "{\"name\":\"jigsaw\"}").status);
		// quantity[inc] adds to the stored value, so 5 + 3 gives the 8 checked below.
		assertEquals(200, webapp.call("PUT", "items/" + saw, "{\"quantity[inc]\":3}").status);
		JSONObject read = new JSONObject(webapp.call("GET", "items/" + saw, null).body);
		assertEquals("jigsaw", read.getString("name"));
		assertEquals(8, read.getInt("quantity"));

		// POST on an item id creates or updates that item. An If-Unmodified-Since an hour before
		// its last change gives 409, and an hour after gives 200.
		String body = "{\"item_id\":" + saw + ",\"name\":\"fretsaw\"}";
		Webapp.Answer stale = webapp.call("POST", "items/" + saw, body, "If-Unmodified-Since", httpDate(System.currentTimeMillis() - 3600000));
		assertEquals(stale.body, 409, stale.status);
		Webapp.Answer fresh = webapp.call("POST", "items/" + saw, body, "If-Unmodified-Since", httpDate(System.currentTimeMillis() + 3600000));
		assertEquals(fresh.body, 200, fresh.status);
		assertEquals("fretsaw", new JSONObject(fresh.body).getString("name"));
		// A body that is not valid JSON gives 400.
		assertEquals(400, webapp.call("PUT", "items/" + saw, "{broken").status);
	}

	@Test
	public void deletesAndLogsAndSynchronizes() throws Exception {
		// since falls two seconds before the items are created, so a synchronize that carries it
		// must conflict with them.
		long since = System.currentTimeMillis() - 2000;
		createTools();
		long hammer = itemId("hammer");
		long saw = itemId("saw");
		assertEquals(204, webapp.call("DELETE", "items/" + hammer, null).status);
		// A second delete of the same id finds nothing and gives 404.
		assertEquals(404, webapp.call("DELETE", "items/" + hammer, null).status);
		// Logs for items with action 2 must hold exactly one row, whose identifier is the deleted
		// hammer's id.
		JSONArray logs = new JSONArray(webapp.call("GET", "logs?target=items&action=2", null).body);
		assertEquals(1, logs.length());
		assertEquals(String.valueOf(hammer), logs.getJSONObject(0).getString("identifier"));

		Webapp.Answer sync = webapp.call("PUT", "items/synchronize", "{\"delete\":[],\"createOrUpdate\":[{\"item_id\":" + saw
				+ ",\"name\":\"bandsaw\",\"quantity\":6}]}", "If-Unmodified-Since", httpDate(since));
		assertEquals(sync.body, 409, sync.status);
		// With a date after every change, one call both deletes saw and creates plane.
		sync = webapp.call("PUT", "items/synchronize", "{\"delete\":[" + saw + "],\"createOrUpdate\":[{\"name\":\"plane\",\"quantity\":1}]}",
				"If-Unmodified-Since", httpDate(System.currentTimeMillis() + 2000));
		assertEquals(sync.body, 200, sync.status);
		assertEquals(404, webapp.call("GET", "items/" + saw, null).status);
		assertEquals(1, new JSONArray(webapp.call("GET", "items?name=plane", null).body).length());

		// A DELETE with a filter removes every match, and only nail has a quantity of at least
		// 100.
		assertEquals(204, webapp.call("DELETE", "items?quantity[gte]=100", null).status);
		assertEquals(0, new JSONArray(webapp.call("GET", "items?name=nail", null).body).length());
	}

	@Test
	public void exportsAndImportsCsv() throws Exception {
		createTools();
		// The CSV has no header row, quotes every value, ends each row with a newline and follows
		// ascending quantity.
		Webapp.Answer csv = webapp.call("GET", "items?$select=name,quantity&$orderby=quantity", null, "Accept", "text/csv");
		assertEquals(200, csv.status);
		assertEquals("\"ball\",\"1\"\n\"hammer\",\"2\"\n\"saw\",\"5\"\n\"nail\",\"100\"\n", csv.body);
		assertTrue(webapp.call("GET", "items?name=ball", null, "Accept", "text/csv").body.contains("\"ball\",\"1\""));

		String boundary = "XyZ";
		String multipart = "--" + boundary + "\r\nContent-Disposition: form-data; name=\"file\"; filename=\"items.csv\"\r\n"
				+ "Content-Type: text/csv\r\n\r\nname,quantity\nglue,7\ntape,9\n\r\n--" + boundary + "--\r\n";
		// An upload that cannot be parsed fails its operation, which then keeps no later import out.
		assertEquals(500, webapp.call("POST", "imports/items", multipart, "Content-Type", "multipart/form-data").status);
		// $skip=1 skips the CSV's header line name,quantity, so only glue and tape become items.
		Webapp.Answer started = webapp.call("POST", "imports/items?$skip=1", multipart, "Content-Type", "multipart/form-data; boundary=" + boundary);
		assertEquals(started.body, 200, started.status);
		long operation = new JSONObject(started.body).getLong("operation_id");
		// Polls every 100 ms, at most 50 times (about five seconds), while the status stays 1. The
		// operation must finish with status 4.
		long status = 1;
		for (int i = 0; i < 50 && status == 1; i++) {
			Thread.sleep(100);
			status = new JSONObject(webapp.call("GET", "operations/" + operation, null).body).getLong("status");
		}
		assertEquals(4, status);
		// The uploaded file was kept in the webapp only while it was read.
		assertTrue(FileSearch.search(webapp.base.getParentFile(), "items.csv").isEmpty());
		// No TMP-INF path built from the webapp's base path may remain.
		assertFalse(new File(webapp.base.getPath() + "TMP-INF").exists());
		assertEquals(9, new JSONArray(webapp.call("GET", "items?name=tape", null).body).getJSONObject(0).getInt("quantity"));

		// Status 1 on every operation makes the finished import appear to be running again. A new
		// import is then refused with 423, and deleting the operation gives 405.
		sql.createStatement().execute("UPDATE operations SET status = 1");
		Webapp.Answer refused = webapp.call("POST", "imports/items", multipart, "Content-Type", "multipart/form-data; boundary=" + boundary);
		assertEquals(refused.body, 423, refused.status);
		assertEquals(405, webapp.call("DELETE", "operations/" + operation, null).status);
	}

	@Test
	public void undeployTakesTheLogBridgeOff() throws Exception {
		// A second webapp is started and stopped at once, while the class's own webapp keeps
		// running.
		new Webapp("redeploy", null).stop();
		// Both webapps here load the bridge from the test's class path, so the stop takes every one off.
		assertFalse(SLF4JBridgeHandler.isInstalled());
	}

	@Test
	public void servesTheManifestReadOnly() throws Exception {
		// The manifest row is written through JDBC, since the resource is meant to take no writes.
		sql.createStatement().execute("INSERT INTO manifests (name, lastmoddate) VALUES ('v1', '2024-01-01 00:00:00')");
		Webapp.Answer manifest = webapp.call("GET", "manifests/v1", null);
		assertEquals(manifest.body, 200, manifest.status);
		assertEquals("v1", new JSONObject(manifest.body).getString("name"));
		// Any status below 400 would mean the POST was accepted.
		assertFalse(webapp.call("POST", "manifests", "{\"name\":\"v2\"}").status < 400);
	}
}

/*
 * Exercises JSON round trips of the book and shelf models against the local datastore database.
 * Writing covers id-only foreign fields, expansion and field selection. Reading covers nested
 * objects that become new rows, identity comparison, password hashing and saving blob content.
 * Class setup recreates the tables and seeds shelf 1 and book 1, which the find-based tests read.
 * All tests share one JdbcConnectionSource and one raw JDBC connection, and teardown closes the
 * source before dropping the tables.
 */
package com.cydenex.datastore.schema;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.cydenex.datastore.example.Account;
import com.cydenex.datastore.exception.DeserializationException;
import com.cydenex.datastore.representation.CloseableWrappedIterableRepresentation;
import com.cydenex.datastore.serialization.BlobDeserializer;
import com.cydenex.datastore.serialization.ForeignCollectionInstanceCreator;
import com.cydenex.datastore.serialization.LocalhostStringTypeBlobDeserializer;
import com.cydenex.datastore.serialization.ModelSerializationPolicy;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;
import com.j256.ormlite.dao.CloseableWrappedIterable;
import com.j256.ormlite.jdbc.JdbcConnectionSource;

import java.io.File;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.ServletContext;

import org.jasypt.util.password.StrongPasswordEncryptor;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.restlet.Context;
import org.restlet.data.Reference;

/**
 * Models written to and read from JSON through Model and the serialization classes, on MariaDB.
 */
public class ModelJsonTest {

	private static final String URL = "jdbc:mysql://localhost:3306/datastore";

	private static Connection sql;
	private static JdbcConnectionSource cs;

	@BeforeClass
	public static void setUp() throws Exception {
		sql = DriverManager.getConnection(URL, "datastore", "datastore");
		Book.createTables(sql);
		// Fixed ids are used because the tests look up book 1 and expect its shelf to be written
		// as the id 1.
		sql.createStatement().execute("INSERT INTO test_shelves VALUES (1, 'fiction', NULL, '2020-01-01 00:00:00')");
		sql.createStatement().execute("INSERT INTO test_books (book_id, title, pages, shelf_id, lastmoddate)"
				+ " VALUES (1, 'Dune', 412, 1, '2020-01-01 00:00:00')");
		cs = new JdbcConnectionSource(URL, "datastore", "datastore");
	}

	@AfterClass
	public static void tearDown() throws Exception {
		cs.close();
		Book.dropTables(sql);
		sql.close();
	}

	private static JsonObject json(String text) {
		return new JsonParser().parse(text).getAsJsonObject();
	}

	@Test
	public void writesForeignFieldsAsIdsUnlessExpanded() throws Exception {
		Book book = Model.find(cs, Book.class, 1L);
		// Under the default policy a foreign field is written as its id alone, so shelf comes out
		// as the number 1.
		assertEquals(1, book.toJsonTree().getAsJsonObject().get("shelf").getAsLong());

		// a list GET: the query result is written with the $expand of the request
		Map<String, Object> expand = new HashMap<String, Object>();
		// Keys of the expansion tree name the fields to expand; the null subtree leaves the
		// shelf's own foreign collection unexpanded, as the last assertion checks.
		expand.put("shelf", null);
		CloseableWrappedIterable<Book> books = Model.fetch(cs, Book.class, new Query());
		String text = new CloseableWrappedIterableRepresentation(books,
				ModelSerializationPolicy.DEFAULT.disableIdFieldOnlySerialization().withExpansionTree(expand)).getText();
		// The iterable holds an open database cursor, so it is closed once getText has written
		// every row.
		books.close();
		JsonObject shelf = new JsonParser().parse(text).getAsJsonArray().get(0).getAsJsonObject()
				.get("shelf").getAsJsonObject();
		assertEquals("fiction", shelf.get("label").getAsString());
		// the books of the expanded shelf are not expanded: ids only
		assertEquals(1, shelf.get("books").getAsJsonArray().get(0).getAsLong());
	}

	@Test
	public void writesOnlySelectedFields() throws Exception {
		Book book = Model.find(cs, Book.class, 1L);
		Map<String, Object> select = new HashMap<String, Object>();
		select.put("title", null);
		JsonObject json = book.toJsonTree(ModelSerializationPolicy.DEFAULT.disableIdFieldOnlySerialization()
				.withSelectingFields(select)).getAsJsonObject();
		// With only title selected, the object carries no id, shelf or date members at all.
		assertEquals("{\"title\":\"Dune\"}", json.toString());
	}

	@Test
	public void createsNestedObjectsAndLinksCollectionMembers() throws Exception {
		// The creator gets the connection source so that a JSON array can fill a ForeignCollection
		// field such as Shelf.books.
		ForeignCollectionInstanceCreator creator = new ForeignCollectionInstanceCreator(cs);
		Shelf shelf = Model.fromJson(json("{\"label\":\"poetry\",\"books\":[{\"title\":\"Odes\"},{\"title\":\"Sonnets\"}]}"),
				null, creator, Shelf.class);
		// Creating the shelf also inserts the two nested books with the shelf's new id, so exactly
		// 2 rows carry that shelf_id.
		shelf.createIfNotExists(cs);
		ResultSet rs = sql.createStatement().executeQuery("SELECT COUNT(*) FROM test_books WHERE shelf_id = " + shelf.shelfId);
		rs.next();
		assertEquals(2, rs.getInt(1));

		// a foreign field given as a bare id refers to the existing row
		Book book = Model.fromJson(json("{\"title\":\"Rhymes\",\"shelf\":" + shelf.shelfId + "}"), null, creator, Book.class);
		book.create(cs);
		// 3 is the two nested books plus the one linked by bare id; books is lazy, so size() reads
		// the table at this point.
		assertEquals(3, Model.find(cs, Shelf.class, shelf.shelfId).books.size());
	}

	@Test
	public void comparesIdentitiesWithJson() throws Exception {
		// Identity is matched on the id member, so the stored book 1 equals an object giving only
		// book_id 1.
		assertTrue(Model.find(cs, Book.class, 1L).equalsToJson(json("{\"book_id\":1}")));
		assertFalse(new Account().equalsToJson(json("{\"username\":\"ann\"}")));
	}

	@Test
	public void encryptsPasswordFieldsOnRead() {
		Account account = Model.fromJson(json("{\"username\":\"ann\",\"password\":\"secret\"}"), null, null,
				Account.class);
		// The stored value is a salted digest, so it differs from the input, yet checkPassword
		// still accepts the original text.
		String stored = (String) account.getFieldValue("password");
		assertFalse("secret".equals(stored));
		assertTrue(new StrongPasswordEncryptor().checkPassword("secret", stored));
	}

	@Test
	public void savesBlobFieldsThroughTheBlobDeserializer() throws Exception {
		final File root = Files.createTempDirectory("webapp").toFile();
		// Every call to the proxy except getContextPath returns the temp folder path plus a slash,
		// so any real-path lookup resolves under root; getContextPath returns /app.
		ServletContext servlet = (ServletContext) Proxy.newProxyInstance(getClass().getClassLoader(),
				new Class<?>[] { ServletContext.class }, new InvocationHandler() {
					public Object invoke(Object proxy, Method method, Object[] args) {
						return method.getName().equals("getContextPath") ? "/app" : root.getPath() + "/";
					}
				});
		Context context = new Context();
		// The context is registered under the attribute key the Restlet servlet extension uses for
		// its ServletContext.
		context.getAttributes().put("org.restlet.ext.servlet.ServletContext", servlet);
		Map<Class<?>, BlobDeserializer<?>> blobs = Collections.<Class<?>, BlobDeserializer<?>> singletonMap(
				String.class, new LocalhostStringTypeBlobDeserializer(context, new Reference("http://localhost:8080/")));

		// The blob is a header block, a blank line (CRLF CRLF), then the body; the body hello goes
		// to a file and the field receives that file's URL.
		Book book = Model.fromJson(json("{\"cover\":\"Content-Type: text/plain\\r\\n\\r\\nhello\"}"), blobs, null,
				Book.class);
		// The expected URL is the base reference, then the context path /app, then the baseURI
		// covers, then the file name.
		assertTrue(book.cover, book.cover.startsWith("http://localhost:8080/app/covers/"));
		// The file is found in root/covers under the last path segment of the returned URL.
		File saved = new File(new File(root, "covers"), book.cover.substring(book.cover.lastIndexOf('/') + 1));
		assertEquals("hello", new String(Files.readAllBytes(saved.toPath()), "UTF-8"));

		try {
			// Without the blank-line separator the content is refused, and the refusal reaches the
			// caller as a Gson JsonParseException.
			Model.fromJson(json("{\"cover\":\"no header block\"}"), blobs, null, Book.class);
			fail("a blob without headers should be refused");
		} catch (JsonParseException expected) {
		}
		try {
			// The baseURI of Remote is an absolute URL on another host, so the deserializer throws
			// instead of writing a file.
			blobs.get(String.class).deserialize("Content-Type: text/plain\r\n\r\nhello", Remote.class.getDeclaredField("file"));
			fail("a base that is no folder here should be refused");
		} catch (DeserializationException expected) {
		}
	}

	/**
	 * Holds only the annotation that is read by reflection in the refusal case; no instance is
	 * ever created.
	 */
	static class Remote {
		@BlobDatabaseField(baseURI = "http://elsewhere/files")
		String file;
	}
}

/*
 * Checks that Query conditions become the expected results on the local datastore database,
 * covering paths across foreign fields and collections, ordering, paging, grouping and deletes.
 * Class setup seeds two shelves and four books: Dune with 412 pages and Emma with 300 on fiction,
 * Cosmos with 365 on science, and Notes with 50 and no shelf. Every expected list below is worked
 * out from those rows, so a test that adds rows must remove them before it ends. Queries run
 * through Model.find via titles, so results come back as titles in database order unless an
 * ordering is set.
 */
package com.cydenex.datastore.schema;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import com.j256.ormlite.dao.CloseableIterator;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.dao.DaoManager;
import com.j256.ormlite.jdbc.JdbcConnectionSource;
import com.j256.ormlite.stmt.QueryBuilderWrapper;
import com.j256.ormlite.stmt.Where;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Queries turned into SQL by QueryParser (through Model.find, countOf and delete) and run on
 * MariaDB.
 */
public class QueryParserTest {

	private static final String URL = "jdbc:mysql://localhost:3306/datastore";

	private static Connection sql;
	private static JdbcConnectionSource cs;

	@BeforeClass
	public static void setUp() throws Exception {
		sql = DriverManager.getConnection(URL, "datastore", "datastore");
		Book.createTables(sql);
		sql.createStatement().execute("INSERT INTO test_shelves VALUES (1, 'fiction', '2020-01-01 00:00:00', '2020-01-01 00:00:00'),"
				+ " (2, 'science', '2020-01-01 00:00:00', '2020-01-01 00:00:00')");
		sql.createStatement().execute("INSERT INTO test_books (title, pages, shelf_id, createddate, lastmoddate) VALUES"
				+ " ('Dune', 412, 1, '2020-01-01 00:00:00', '2020-01-01 00:00:00'),"
				+ " ('Emma', 300, 1, '2021-06-01 00:00:00', '2021-06-01 00:00:00'),"
				+ " ('Cosmos', 365, 2, '2021-06-01 00:00:00', '2021-06-01 00:00:00'),"
				+ " ('Notes', 50, NULL, '2022-01-01 00:00:00', '2022-01-01 00:00:00')");
		cs = new JdbcConnectionSource(URL, "datastore", "datastore");
	}

	@AfterClass
	public static void tearDown() throws Exception {
		cs.close();
		// dropTables leaves the logs table in place, so the log rows this class adds are deleted
		// by target before the tables go.
		sql.createStatement().execute("DELETE FROM logs WHERE target = 'test_books'");
		Book.dropTables(sql);
		sql.close();
	}

	private static List<String> titles(Query query) throws SQLException {
		List<String> result = new ArrayList<String>();
		// find with a Query returns a List here, so the loop holds no open cursor that would need
		// closing.
		for (Book book : Model.find(cs, Book.class, query)) {
			result.add(book.title);
		}
		return result;
	}

	@Test
	public void filtersOnTextValuesAndJoinedPaths() throws SQLException {
		// Values are given as text and converted to each column's type; Dune fails the date
		// condition and Cosmos fails the label, which leaves only Emma.
		Query query = new Query().fieldIsGreaterThan("pages", "100").fieldIsEqualTo("shelf/label", "fiction")
				.fieldIsGreaterThan("createddate", "2021-01-01 00:00:00");
		assertEquals(Arrays.asList("Emma"), titles(query));

		// books/title goes the other way, through the foreign collection, and only shelf 2 holds
		// Cosmos.
		List<Shelf> shelves = Model.find(cs, Shelf.class, new Query().fieldIsEqualTo("books/title", "Cosmos"));
		assertEquals(1, shelves.size());
		assertEquals("science", shelves.get(0).label);

		// an empty list of values adds no condition
		query = new Query().fieldIsEqualTo("pages", "412").fieldIsEqualTo("title", new ArrayList<String>());
		// Only Dune has 412 pages, and the empty title list must not become a condition that
		// matches nothing.
		assertEquals(Arrays.asList("Dune"), titles(query));
	}

	@Test
	public void appliesInBetweenNullAndLikeOperators() throws SQLException {
		Query ordered = new Query().fieldIsOrderedBy("title", Query.Ordering.ASCENDING);
		// Zzz matches no row, so two titles come back in ascending order.
		assertEquals(Arrays.asList("Dune", "Notes"),
				titles(ordered.fieldIsIn("title", Arrays.asList("Notes", "Dune", "Zzz"))));
		ordered = new Query().fieldIsOrderedBy("title", Query.Ordering.ASCENDING);
		assertEquals(Arrays.asList("Emma", "Notes"),
				titles(ordered.fieldIsNotIn("title", Arrays.asList("Dune", "Cosmos"))));
		// BETWEEN is inclusive: Emma at 300 and Cosmos at 365 qualify, while Dune at 412 does not.
		assertEquals(Arrays.asList("Emma", "Cosmos"), titles(new Query().fieldIsBetween("pages", "300", "400")
				.fieldIsOrderedBy("pages", Query.Ordering.ASCENDING)));
		// shelf maps to the shelf_id column, which only Notes leaves null, so the other three
		// count as not null.
		assertEquals(Arrays.asList("Notes"), titles(new Query().fieldIsNull("shelf")));
		assertEquals(3, Model.countOf(cs, Book.class, new Query().fieldIsNotNull("shelf")));
		// Only Cosmos contains the letters os.
		assertEquals(Arrays.asList("Cosmos"), titles(new Query().fieldIsLike("title", "%os%")));
	}

	@Test
	public void ordersAndPagesResults() throws SQLException {
		// Descending by pages gives Dune, Cosmos, Emma, Notes; skipping 1 and taking 2 leaves
		// Cosmos and Emma.
		Query query = new Query().fieldIsOrderedBy("pages", Query.Ordering.DESCENDING).offsetResultsBy(1)
				.limitResultsTo(2);
		assertEquals(Arrays.asList("Cosmos", "Emma"), titles(query));
		// a count ignores the range
		assertEquals(4, Model.countOf(cs, Book.class, query));
	}

	@Test
	public void rejectsValuesOfTheWrongType() {
		try {
			// pages is an int column, so the text many cannot be converted and the query fails
			// with SQLException.
			titles(new Query().fieldIsEqualTo("pages", "many"));
			fail("a text value for an int column should fail");
		} catch (SQLException expected) {
		}
	}

	@Test
	public void deletesTheRowsAQueryFinds() throws SQLException {
		sql.createStatement().execute("INSERT INTO test_books (title, lastmoddate) VALUES ('Draft', '2020-01-01 00:00:00')");
		// The delete returns the number of rows removed, here 1, and the four seeded books remain.
		assertEquals(1, Model.delete(cs, Book.class, new Query().fieldIsEqualTo("title", "Draft")));
		assertEquals(4, Model.countOf(cs, Book.class, null));

		// paths through a foreign field and through a foreign collection
		sql.createStatement().execute("INSERT INTO test_shelves VALUES (3, 'drafts', NULL, '2020-01-01 00:00:00')");
		sql.createStatement().execute("INSERT INTO test_books (title, shelf_id, lastmoddate) VALUES ('Draft', 3, '2020-01-01 00:00:00')");
		// The path through shelf/label removes the Draft book on shelf 3 but leaves shelf 3
		// itself, which the next lines address.
		assertEquals(1, Model.delete(cs, Book.class, new Query().fieldIsEqualTo("shelf/label", "drafts")));
		// No book is titled Zzz, so no shelf matches and nothing is deleted.
		assertEquals(0, Model.delete(cs, Shelf.class, new Query().fieldIsEqualTo("books/title", "Zzz")));
		// Shelf 3 has no books left, so deleting it leaves the four seeded books untouched.
		assertEquals(1, Model.delete(cs, Shelf.class, new Query().fieldIsEqualTo("label", "drafts")));
		assertEquals(4, Model.countOf(cs, Book.class, null));
	}

	@Test
	public void wrappedBuilderCountsNegatesAndIterates() throws SQLException {
		Dao<Book, Long> dao = DaoManager.createDao(cs, Book.class);
		QueryBuilderWrapper<Book, Long> wrapper = new QueryBuilderWrapper<Book, Long>(dao.queryBuilder());
		Where<Book, Long> where = wrapper.where();
		where.not(where.eq("title", "Dune"));
		// The negated eq excludes Dune, which leaves 3 books both for countOf and for query.
		assertEquals(3, wrapper.countOf());
		assertEquals(3, wrapper.query().size());
		// Calling where() again replaces the earlier clause, so the result is the three books
		// other than Emma, not the two that are neither Dune nor Emma.
		wrapper.where().not().eq("title", "Emma");
		assertEquals(3, wrapper.query().size());

		// an empty where is dropped
		wrapper.where();
		// The iterator holds an open cursor, so it is closed after counting.
		CloseableIterator<Book> books = wrapper.iterator();
		int count = 0;
		while (books.hasNext()) {
			books.next();
			count++;
		}
		books.close();
		assertEquals(4, count);
	}

	@Test
	public void findsLogsTheWaySynchronizationAsks() throws SQLException {
		// Two DELETE logs share identifier 7 and one UPDATE log has identifier 8; grouping by
		// identifier must fold the first two into one row.
		new Log("test_books", Log.Action.DELETE, "7").create(cs);
		new Log("test_books", Log.Action.DELETE, "7").create(cs);
		new Log("test_books", Log.Action.UPDATE, "8").create(cs);
		Query query = new Query().fieldIsGreaterThan("createddate", "2000-01-01 00:00:00")
				.fieldIsEqualTo("target", "test_books").fieldIsEqualTo("action", Log.Action.DELETE.ordinal())
				.resultIsGroupBy("identifier");
		List<Log> logs = Model.find(cs, Log.class, query);
		assertEquals(1, logs.size());
		assertEquals("7", logs.get(0).getIdentifier());
	}
}

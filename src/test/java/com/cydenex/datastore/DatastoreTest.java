/*
 * Checks Datastore's table locking and its connection handling against a live database. Each test
 * gets a new Datastore and a second plain JDBC connection, which sees the locks from outside and
 * owns the probe table.
 */
package com.cydenex.datastore;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.sql.Statement;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import com.j256.ormlite.jdbc.JdbcDatabaseConnection;
import com.j256.ormlite.jdbc.JdbcPooledConnectionSource;
import com.j256.ormlite.support.ConnectionSource;
import com.j256.ormlite.support.DatabaseConnection;
import com.mysql.cj.jdbc.JdbcConnection;

/**
 * Datastore against the MariaDB database that .ci/run and the README set up.
 */
public class DatastoreTest {

	static final String URL = "jdbc:mysql://localhost:3306/datastore";

	private Datastore datastore;
	private Connection other;

	@Before
	public void setUp() throws SQLException {
		datastore = new Datastore(URL, "datastore", "datastore");
		other = DriverManager.getConnection(URL, "datastore", "datastore");
		other.createStatement().execute("CREATE TABLE IF NOT EXISTS lock_probe (id INT)");
		// With both waits cut to one second, an insert blocked by another session's lock fails
		// quickly instead of hanging the test.
		other.createStatement().execute("SET SESSION innodb_lock_wait_timeout = 1, lock_wait_timeout = 1");
	}

	@After
	public void tearDown() throws SQLException {
		datastore.closeConnection();
		other.createStatement().execute("DROP TABLE lock_probe");
		other.close();
	}

	@Test
	public void lockTablesKeepsOthersOutUntilUnlocked() throws SQLException {
		datastore.lockTables(new String[] { "lock_probe" }, Datastore.LockType.WRITE);
		Statement statement = other.createStatement();
		try {
			// The Datastore holds a WRITE lock on the table, so this insert must wait, and it
			// fails once the one-second wait runs out.
			statement.execute("INSERT INTO lock_probe VALUES (1)");
			fail("the table should be locked");
		} catch (SQLException expected) {
			assertTrue(expected.getMessage().toLowerCase().contains("lock"));
		}
		datastore.unlockTables();
		// The same statement object works again once the lock is gone, and it inserts exactly one
		// row.
		assertEquals(1, statement.executeUpdate("INSERT INTO lock_probe VALUES (2)"));
	}

	@Test
	public void lockingClosesItsStatementsAndReleasesItsConnections() throws SQLException {
		datastore.lockTable("lock_probe", Datastore.LockType.READ);
		datastore.unlockTables();
		// A second unlock with nothing locked must not throw.
		datastore.unlockTables();
		JdbcPooledConnectionSource source = (JdbcPooledConnectionSource) datastore.getConnectionSource();
		// After the lock and unlock calls the pool manages exactly one connection, so locking
		// returned what it borrowed instead of opening more.
		assertEquals(1, source.getCurrentConnectionsManaged());
		DatabaseConnection connection = source.getReadWriteConnection();
		// Zero open statements on the pooled driver connection shows that lock and unlock closed
		// every statement they created.
		assertEquals(0, ((JdbcDatabaseConnection) connection).getInternalConnection().unwrap(JdbcConnection.class)
				.getActiveStatementCount());
		source.releaseConnection(connection);
	}

	@Test
	public void reopensAfterCloseConnection() throws Exception {
		ConnectionSource first = datastore.getConnectionSource();
		assertTrue(first.isOpen());
		datastore.closeConnection();
		ConnectionSource second = datastore.getConnectionSource();
		// closeConnection discards the old source, and the next getConnectionSource builds a new
		// open one that still works for locking.
		assertNotSame(first, second);
		assertTrue(second.isOpen());
		datastore.lockTable("lock_probe", Datastore.LockType.READ);
		datastore.unlockTable();
	}
}

package com.cydenex.datastore.db;

import com.j256.ormlite.db.DatabaseType;

import java.sql.SQLException;

/**
 * A pooled connection source whose database type is chosen by the project's DatabaseTypeUtils.
 *
 */
public class JdbcPooledConnectionSource extends com.j256.ormlite.jdbc.JdbcPooledConnectionSource {

	public JdbcPooledConnectionSource(String url) throws SQLException {
		// No credentials, and a database type derived from the URL.
		this(url, null, null, null);
	}

	public JdbcPooledConnectionSource(String url, String username, String password, DatabaseType databaseType) throws SQLException {
		// A type passed in wins; only null makes the URL decide. Null credentials are passed
		// through unchanged.
		super(url, username, password, databaseType != null ? databaseType : DatabaseTypeUtils.createDatabaseType(url));
	}
}

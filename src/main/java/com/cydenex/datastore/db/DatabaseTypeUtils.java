package com.cydenex.datastore.db;

import com.j256.ormlite.db.DatabaseType;

/**
 * Chooses the database type of a JDBC URL: MssqlServerDatabaseType for SQL Server, otherwise the
 * type ORMLite picks.
 */
public class DatabaseTypeUtils {

	private static final String SQL_SERVER_URL_PREFIX = "jdbc:sqlserver:";

	public static DatabaseType createDatabaseType(String databaseUrl) {
		// The prefix match is case-sensitive, and a null URL throws NullPointerException.
		if (databaseUrl.startsWith(SQL_SERVER_URL_PREFIX)) {
			return new MssqlServerDatabaseType();
		}
		// Any other URL falls back to ORMLite's own choice.
		return com.j256.ormlite.db.DatabaseTypeUtils.createDatabaseType(databaseUrl);
	}
}

/*
 * Extends ORMLite's JDBC connection source so that callers may omit the database type. The shorter
 * constructors pass nulls to the four-argument one. After the superclass setup, it calls
 * initialize only when no type was given. initialize builds the type from the URL, loads that
 * type's driver, and then attaches the driver that DriverManager selects for the URL.
 */
package com.cydenex.datastore.db;

import com.j256.ormlite.db.DatabaseType;

import java.sql.DriverManager;
import java.sql.SQLException;

/**
 * A connection source providing connections from a JDBC driver.
 *
 */
public class JdbcConnectionSource extends com.j256.ormlite.jdbc.JdbcConnectionSource {

  public JdbcConnectionSource() {		
	}
	
	public JdbcConnectionSource(String url) throws SQLException {
		this(url, null, null, null);
	}

	public JdbcConnectionSource(String url, DatabaseType databaseType) throws SQLException {
		this(url, null, null, databaseType);
	}

	public JdbcConnectionSource(String url, String username, String password) throws SQLException {
		this(url, username, password, null);
	}
	
	public JdbcConnectionSource(String url, String username, String password, DatabaseType databaseType) throws SQLException {
		super(url, username, password, databaseType);	
		if (databaseType == null) {
		  initialize(url);
	  }
	}
	
	protected void initialize(String databaseUrl) throws SQLException {
			databaseType = DatabaseTypeUtils.createDatabaseType(databaseUrl);
			databaseType.loadDriver();
			databaseType.setDriver(DriverManager.getDriver(databaseUrl));			
	}	
	
}

package com.cydenex.datastore.db;

import com.j256.ormlite.db.SqlServerDatabaseType;

/**
 * Database type for Microsoft SQL Server.
 *
 */
public class MssqlServerDatabaseType extends SqlServerDatabaseType {
	/**
	 * Reports offset support so paging is requested, while both append methods add no LIMIT or
	 * OFFSET text to the query.
	 */
	@Override
	public boolean isOffsetSqlSupported() {
		return true;
	}
	
	@Override
	public void appendOffsetValue(StringBuilder sb, long offset) {
		// Intentionally appends nothing
	}	
	
	@Override
	public void appendLimitValue(StringBuilder sb, long limit, Long offset) {
		// Intentionally appends nothing
	}
}

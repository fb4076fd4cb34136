/*
 * Negation of a clause, written with the table name fixed at construction instead of the caller's
 * table name.
 */
package com.cydenex.datastore.query;

import com.j256.ormlite.db.DatabaseType;
import com.j256.ormlite.stmt.ArgumentHolder;
import com.j256.ormlite.stmt.query.Clause;

import java.sql.SQLException;
import java.util.List;

public class Not extends com.j256.ormlite.stmt.query.Not {

    private final String tableName;

    /**
     * Only the two-argument constructor passes a clause to negate; this one relies on the base
     * class default.
     */
    public Not(String tableName) {
        this.tableName = tableName;
    }

    public Not(String tableName, Clause clause) {
        super(clause);
        this.tableName = tableName;
    }

    @Override
    public void appendSql(DatabaseType databaseType, String tableName, StringBuilder sb, List<ArgumentHolder> argList) throws SQLException {
        super.appendSql(databaseType, this.tableName, sb, argList);
    }

}

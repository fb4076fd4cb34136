/*
 * A simple SQL comparison of one column with a value that is bound at construction to a fixed
 * table name, so the column reference it writes always names that table.
 */
package com.cydenex.datastore.query;

import com.j256.ormlite.db.DatabaseType;
import com.j256.ormlite.field.FieldType;
import com.j256.ormlite.stmt.ArgumentHolder;
import com.j256.ormlite.stmt.query.SimpleComparison;

import java.sql.SQLException;
import java.util.List;

public class Comparison extends SimpleComparison {

    private final String tableName;

    public Comparison(String tableName, String columnName, FieldType fieldType, Object value, String operation) throws SQLException {
        super(columnName, fieldType, value, operation);
        this.tableName = tableName;
    }

    @Override
    public void appendSql(DatabaseType databaseType, String tableName, StringBuilder sb, List<ArgumentHolder> argList) throws SQLException {
        // Drops the table name the caller passes and hands the stored one to the base class.
        super.appendSql(databaseType, this.tableName, sb, argList);
    }

}

/*
 * An IS NOT NULL test on one column that always writes its column against the table name it was
 * built with, not the table name supplied when the SQL is appended.
 */
package com.cydenex.datastore.query;

import com.j256.ormlite.db.DatabaseType;
import com.j256.ormlite.field.FieldType;
import com.j256.ormlite.stmt.ArgumentHolder;

import java.sql.SQLException;
import java.util.List;

public class IsNotNull extends com.j256.ormlite.stmt.query.IsNotNull {

    private final String tableName;

    public IsNotNull(String tableName, String columnName, FieldType fieldType) throws SQLException {
        super(columnName, fieldType);
        this.tableName = tableName;
    }

    @Override
    public void appendSql(DatabaseType databaseType, String tableName, StringBuilder sb, List<ArgumentHolder> argList) throws SQLException {
        super.appendSql(databaseType, this.tableName, sb, argList);
    }

}

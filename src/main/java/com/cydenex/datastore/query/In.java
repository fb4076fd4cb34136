/*
 * An IN or NOT IN clause whose column is always written against the table name given at
 * construction. The array constructor wraps its array as a list and delegates to the iterable
 * constructor.
 */
package com.cydenex.datastore.query;

import com.j256.ormlite.db.DatabaseType;
import com.j256.ormlite.field.FieldType;
import com.j256.ormlite.stmt.ArgumentHolder;

import java.sql.SQLException;
import java.util.Arrays;
import java.util.List;

public class In extends com.j256.ormlite.stmt.query.In {

    private final String tableName;

    public In(String tableName, String columnName, FieldType fieldType, Object[] objects, boolean in) throws SQLException {
        this(tableName, columnName, fieldType, Arrays.asList(objects), in);
    }

    public In(String tableName, String columnName, FieldType fieldType, Iterable<?> objects, boolean in) throws SQLException {
        super(columnName, fieldType, objects, in);
        this.tableName = tableName;
    }

    @Override
    public void appendSql(DatabaseType databaseType, String tableName, StringBuilder sb, List<ArgumentHolder> argList) throws SQLException {
        // Substitutes the stored table name for the one the statement builder passes in.
        super.appendSql(databaseType, this.tableName, sb, argList);
    }

}

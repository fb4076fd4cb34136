package com.j256.ormlite.stmt;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.db.DatabaseType;
import com.j256.ormlite.field.FieldType;
import com.j256.ormlite.stmt.query.Clause;
import com.j256.ormlite.stmt.query.ManyClause;
import com.j256.ormlite.table.TableInfo;
import com.cydenex.datastore.query.Comparison;
import com.cydenex.datastore.query.In;
import com.cydenex.datastore.query.IsNotNull;
import com.cydenex.datastore.query.IsNull;
import com.cydenex.datastore.query.Not;
import com.cydenex.datastore.reflect.Reflection;

import java.sql.SQLException;
import java.util.ArrayDeque;

/**
 * Where subclass that builds its clauses from the Comparison, In, IsNull, IsNotNull and Not types
 * imported here. Private members of Where (addClause, addNeedsFuture, findColumnFieldType, pop,
 * clauseStackLevel, idColumnName, idFieldType) are reached by reflection through their names.
 * Renaming any of them in Where fails at runtime, and the names held in the constants below must
 * change too.
 */
public class WhereClause<T, ID> extends Where<T, ID> {

	private final String METHOD_ADD_CLAUSE = "addClause";
	private final String METHOD_ADD_NEEDS_FUTURE = "addNeedsFuture";
	private final String METHOD_FIND_COLUMN_FIELD_TYPE = "findColumnFieldType";
	private final String METHOD_POP = "pop";

	private final String FIELD_CLAUSE_STACK_LEVEL = "clauseStackLevel";
	private final String FIELD_ID_COLUMN_NAME = "idColumnName";
	private final String FIELD_ID_FIELD_TYPE = "idFieldType";

    protected final String tableName;

    WhereClause(TableInfo<T, ID> tableInfo, StatementBuilder<T, ID> statementBuilder, DatabaseType databaseType) {
        super(tableInfo, statementBuilder, databaseType);
        // A null table info leaves tableName null, and every clause is then built with a null
        // table name.
        tableName = (tableInfo == null) ? null : tableInfo.getTableName();
    }

    /**
     * AND a group of other where operations to this and return the new operation. The others should have been built off of this object in order for
     * all the internal operation/clause lists to work properly.
     */

    public Where<T, ID> andOperator(Where<?, ?>... others) {
        // Each entry in others loses its last clause to buildClauseArray. With no others, the
        // ManyClause receives null.
        Clause[] clauses = buildClauseArray(others, "AND");
        Reflection.invokeMethod(METHOD_ADD_CLAUSE, this, new ManyClause(clauses, "AND"));
        return this;
    }

    /**
     * OR a group of other where operations to this and return the new operation. The others should have been built off of this object in order for
     * all the internal operation/clause lists to work properly.
     */

    public Where<T, ID> orOperator(Where<?, ?>... others) {
        Clause[] clauses = buildClauseArray(others, "OR");
        Reflection.invokeMethod(METHOD_ADD_CLAUSE, this, new ManyClause(clauses, "OR"));
        return this;
    }

    /**
     * Compare our field with a value for equality.
     */
    @Override
    public Where<T, ID> eq(String columnName, Object value) throws SQLException {
        FieldType fieldType = (FieldType) Reflection.invokeMethod(METHOD_FIND_COLUMN_FIELD_TYPE, this, columnName);
        Comparison comparison = new Comparison(tableName, columnName, fieldType, value, "=");

        Reflection.invokeMethod(METHOD_ADD_CLAUSE, this, comparison);
        return this;
    }

    /**
     * Compare our field with a value.
     */
    @Override
    public Where<T, ID> ge(String columnName, Object value) throws SQLException {
        FieldType fieldType = (FieldType) Reflection.invokeMethod(METHOD_FIND_COLUMN_FIELD_TYPE, this, columnName);
        Comparison comparison =
                new Comparison(tableName, columnName, fieldType, value, ">=");
        Reflection.invokeMethod(METHOD_ADD_CLAUSE, this, comparison);
        return this;
    }

    /**
     * Compare our field with a value.
     */
    @Override
    public Where<T, ID> gt(String columnName, Object value) throws SQLException {
        FieldType fieldType = (FieldType) Reflection.invokeMethod(METHOD_FIND_COLUMN_FIELD_TYPE, this, columnName);
        Comparison comparison =
                new Comparison(tableName, columnName, fieldType, value, ">");
        Reflection.invokeMethod(METHOD_ADD_CLAUSE, this, comparison);
        return this;
    }

    /**
     * Compare the column with a WHERE IN clause built from the objects in the collection.
     */
    @Override
    public Where<T, ID> in(String columnName, Iterable<?> objects) throws SQLException {
        FieldType fieldType = (FieldType) Reflection.invokeMethod(METHOD_FIND_COLUMN_FIELD_TYPE, this, columnName);
        // The last argument is true for IN. notIn() passes false.
        In in = new In(tableName, columnName, fieldType, objects, true);

        Reflection.invokeMethod(METHOD_ADD_CLAUSE, this, in);
        return this;
    }

    /**
     * Compare the column with a WHERE NOT IN clause built from the objects in the collection.
     */
    @Override
    public Where<T, ID> notIn(String columnName, Iterable<?> objects) throws SQLException {
        FieldType fieldType = (FieldType) Reflection.invokeMethod(METHOD_FIND_COLUMN_FIELD_TYPE, this, columnName);
        In in = new In(tableName, columnName, fieldType, objects, false);

        Reflection.invokeMethod(METHOD_ADD_CLAUSE, this, in);
        return this;
    }

    /**
     * Compare a field to null;
     */
    @Override
    public Where<T, ID> isNull(String columnName) throws SQLException {
        FieldType fieldType = (FieldType) Reflection.invokeMethod(METHOD_FIND_COLUMN_FIELD_TYPE, this, columnName);
        IsNull isNull = new IsNull(tableName, columnName, fieldType);
        Reflection.invokeMethod(METHOD_ADD_CLAUSE, this, isNull);
        return this;
    }

    /**
     * Compare a field to not null;
     */
    @Override
    public Where<T, ID> isNotNull(String columnName) throws SQLException {
        FieldType fieldType = (FieldType) Reflection.invokeMethod(METHOD_FIND_COLUMN_FIELD_TYPE, this, columnName);
        IsNotNull isNotNull = new IsNotNull(tableName, columnName, fieldType);
        Reflection.invokeMethod(METHOD_ADD_CLAUSE, this, isNotNull);
        return this;
    }


    /**
     * Compare our field with a value.
     */
    @Override
    public Where<T, ID> le(String columnName, Object value) throws SQLException {
        FieldType fieldType = (FieldType) Reflection.invokeMethod(METHOD_FIND_COLUMN_FIELD_TYPE, this, columnName);
        Comparison comparison =
                new Comparison(tableName, columnName, fieldType, value, "<=");
        Reflection.invokeMethod(METHOD_ADD_CLAUSE, this, comparison);
        return this;
    }

    /**
     * Compare our field with a value.
     */
    public Where<T, ID> lt(String columnName, Object value) throws SQLException {
        FieldType fieldType = (FieldType) Reflection.invokeMethod(METHOD_FIND_COLUMN_FIELD_TYPE, this, columnName);
        Comparison comparison = new Comparison(tableName, columnName, fieldType, value, "<");
        Reflection.invokeMethod(METHOD_ADD_CLAUSE, this, comparison);
        return this;
    }

    /**
     * Compare a field to a SQL LIKE value.
     */
    @Override
    public Where<T, ID> like(String columnName, Object value) throws SQLException {
        FieldType fieldType = (FieldType) Reflection.invokeMethod(METHOD_FIND_COLUMN_FIELD_TYPE, this, columnName);
        Comparison comparison = new Comparison(tableName, columnName, fieldType, value, "LIKE");
        Reflection.invokeMethod(METHOD_ADD_CLAUSE, this, comparison);
        return this;
    }

    /**
     * Compare our field with a value for inequality.
     */
    @Override
    public Where<T, ID> ne(String columnName, Object value) throws SQLException {
        FieldType fieldType = (FieldType) Reflection.invokeMethod(METHOD_FIND_COLUMN_FIELD_TYPE, this, columnName);
        Comparison comparison = new Comparison(tableName, columnName, fieldType, value, "<>");
        Reflection.invokeMethod(METHOD_ADD_CLAUSE, this, comparison);
        return this;
    }

    /**
     * Not the following operation or value.
     */

    public Where<T, ID> not() {
        Not not = new Not(tableName);
        // The Not is added as a clause and as pending, so it takes the next clause added.
        Reflection.invokeMethod(METHOD_ADD_CLAUSE, this, not);
        Reflection.invokeMethod(METHOD_ADD_NEEDS_FUTURE, this, not);
        return this;
    }

    /**
     * Pop the last clause of the passed in Where and add it to this one negated.
     */

    public Where<T, ID> not(Where<T, ID> comparison) {
        // Removes the last clause from the given Where, so that clause no longer stands on its own
        // there.
        Clause clause = (Clause) Reflection.invokeMethod(METHOD_POP, comparison, "NOT");
        Reflection.invokeMethod(METHOD_ADD_CLAUSE, this, new Not(tableName, clause));
        return this;
    }

    /**
     * Compare our id field with a value.
     */

    public Where<T, ID> idEq(ID id) throws SQLException {
        // Without an id column the call fails here and no clause is added.
        String idColumnName = (String) Reflection.getFieldValue(FIELD_ID_COLUMN_NAME, this);
        if (idColumnName == null) {
            throw new SQLException("Object has no id column specified");
        }
        FieldType idFieldType = (FieldType) Reflection.getFieldValue(FIELD_ID_FIELD_TYPE, this);
        Comparison comparison =
                new Comparison(tableName, idColumnName, idFieldType, id, "=");
        Reflection.invokeMethod(METHOD_ADD_CLAUSE, this, comparison);
        return this;
    }

    /**
     * Compare our id field with the id of another object.
     */
    @Override
    public <OD> Where<T, ID> idEq(Dao<OD, ?> dataDao, OD data) throws SQLException {
        String idColumnName = (String) Reflection.getFieldValue(FIELD_ID_COLUMN_NAME, this);
        if (idColumnName == null) {
            throw new SQLException("Object has no id column specified");
        }
        FieldType idFieldType = (FieldType) Reflection.getFieldValue(FIELD_ID_FIELD_TYPE, this);
        // The value compared is the id that the other DAO extracts from data, not data itself.
        Comparison comparison =
                new Comparison(tableName, idColumnName, idFieldType, dataDao.extractId(data),
                        "=");
        Reflection.invokeMethod(METHOD_ADD_CLAUSE, this, comparison);
        return this;
    }

    /**
     * Pops the last clause of each of the other wheres and builds the array of clauses, or returns null if there are none.
     */
    protected Clause[] buildClauseArray(Where<?, ?>[] others, String label) {
        Clause[] clauses;
        if (others.length == 0) {
            clauses = null;
        } else {
            ArrayDeque<Clause> listOfClauses = new ArrayDeque<Clause>();
            // Walking backwards and adding to the front keeps the array in argument order. For
            // example, after w.eq(a).eq(b), calling andOperator(w, w) pops b for index 1 and then
            // a for index 0, which gives [a, b]. Passing the same Where twice therefore takes its
            // top two clauses.
            for (int i = others.length - 1; i >= 0; i--) {
                int clauseStackLevel = (Integer) Reflection.getFieldValue(FIELD_CLAUSE_STACK_LEVEL, others[i]);
                // The check runs per entry. If it throws partway through, clauses already popped
                // from later entries are not returned to their Where.
                if (clauseStackLevel == 0) {
                    throw new IllegalStateException("No where clauses defined.  Did you miss a where operation?");
                }
                listOfClauses.addFirst((Clause) Reflection.invokeMethod(METHOD_POP, others[i], label));
            }
            clauses = new Clause[listOfClauses.size()];
            listOfClauses.toArray(clauses);
        }
        return clauses;
    }
}

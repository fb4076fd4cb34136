package com.cydenex.datastore;

import com.j256.ormlite.dao.DaoManager;
import com.j256.ormlite.db.H2DatabaseType;
import com.j256.ormlite.db.SqlServerDatabaseType;
import com.j256.ormlite.db.SqlServerJtdsDatabaseType;
import com.j256.ormlite.db.SqliteDatabaseType;
import com.j256.ormlite.jdbc.JdbcConnectionSource;
import com.j256.ormlite.stmt.StatementBuilder;
import com.j256.ormlite.support.CompiledStatement;
import com.j256.ormlite.support.ConnectionSource;
import com.j256.ormlite.support.DatabaseConnection;
import com.cydenex.datastore.db.JdbcPooledConnectionSource;
import com.cydenex.datastore.db.MssqlServerDatabaseType;

import java.sql.SQLException;
import java.util.Arrays;
import java.util.List;

import org.apache.log4j.Logger;

/**
 * Wraps an ORMLite connection source built from a JDBC url and credentials, and issues raw
 * table-lock statements on it. The connection source is created lazily and rebuilt whenever it is
 * found closed.
 */
public class Datastore {

    /**
     * One atomic update of a numeric field. getOperand gives "field[op]", so "count" with
     * INCREMENT and 5 renders as "count[inc]=5".
     */
    public final static class AtomicOperation {

        private final String field;
        private final Operator operation;
        private final int value;

        public enum Operator {
            INCREMENT("inc");
 
            private String operation;

            private Operator(String operation) {
                this.operation = operation;
            }

            @Override
            public String toString() {
                return operation;
            }
            
            public String toOperator() {
                return "[" + operation + "]";
            }
        }

        public AtomicOperation(String field, Operator operation, int value) {
            this.field = field;
            this.operation = operation;
            this.value = value;
        }

        public String getField() {
            return field;
        }

        public Operator getOperation() {
            return operation;
        }

        public int getValue() {
            return value;
        }
        
        /**
         * A null field yields an empty operand, and a null operation leaves the bare field name
         * with no bracket suffix.
         */
        public String getOperand() {
            return field == null ? "" : field + (operation == null ? "" : operation.toOperator());
        }

        @Override
        public String toString() {
            return getOperand() + "=" + value;
        }
    }

    public enum LockType {

        READ("READ"),
        WRITE("WRITE");

        private String lockType;

        private LockType(String lockType) {
            this.lockType = lockType;
        }

        @Override
        public String toString() {
            return lockType;
        }
    }
    
    protected Logger logger = Logger.getLogger("storeLogger");
    protected final String url;
    protected final String username;
    protected final String password;
    private JdbcConnectionSource connectionSource;
    
    public Datastore(String url, String username, String password) {
        this.url = url;
        this.username = username;
        this.password = password;
    }
    
    /**
     * Returns the cached source, or builds a new pooled one when there is none or it was closed.
     * If creation throws, the error is only logged, and the old closed source or null is returned.
     */
    public ConnectionSource getConnectionSource() {
        // ensure that it reconnect if the connection is closed
        if (connectionSource == null || !connectionSource.isOpen()) {
            try {
                // The field is typed as JdbcConnectionSource, but the instance created here is the
                // pooled subclass.
                connectionSource = new JdbcPooledConnectionSource(url);
                connectionSource.setUsername(username);
                connectionSource.setPassword(password);
            } catch (Exception ex) {
                logger.error(this.getClass().getSimpleName() + " failed to retrive datastore connection", ex);
            }
        }
        
        return connectionSource;
    }
    
    /**
     * Clears the DAO cache before closing, because cached DAOs hold the old source. Nulling the
     * field makes the next getConnectionSource open a fresh one.
     */
    public void closeConnection() {
        if (connectionSource != null) {
            DaoManager.clearDaoCache();
            // use close inside the quietly to hide exceptions
            connectionSource.closeQuietly();
            connectionSource = null;
        }
    }

    public String getUrl() {
        return url;
    }
    
    /**
     * Locks a table of a database.
     * 
     * @param table the table to be locked
     * @param lockType the table locking type
     * @throws java.sql.SQLException when there is any error
     */
    public void lockTable(String table, LockType lockType) throws SQLException {
        String[] tables = {table};
        lockTables(tables, lockType);
    }
    
    /**
     * Locks tables of a database.
     * 
     * @param tables the array of tables that will be locked
     * @param lockType the table locking type
     * @throws java.sql.SQLException when there is any error
     */
    public void lockTables(String[] tables, LockType lockType) throws SQLException {
        ConnectionSource source = getConnectionSource();
        // The support check goes by the concrete database type class, so a subclass of a listed
        // unsupported type is not matched.
        if (!isTableLevelLockingSupported(source.getDatabaseType().getClass())) {
            throw new SQLException("Table level locking was not supported with the given database type");
        }
        
        StringBuilder stringBuilder = new StringBuilder("LOCK TABLES ");
        for (String table : tables) {
            // Each table gets its own lock mode, so {"a","b"} with READ builds "LOCK TABLES a
            // READ,b READ" after the trailing comma is dropped.
            stringBuilder.append(table).append(" ").append(lockType.toString()).append(",");
        }
        // With an empty array there is no comma, lastIndexOf returns -1, and deleteCharAt throws
        // StringIndexOutOfBoundsException. The connection is kept for this thread until unlock.
        source.saveSpecialConnection(source.getReadWriteConnection());
        executeStatement(stringBuilder.deleteCharAt(stringBuilder.lastIndexOf(",")).toString());
    }
    
    /**
     * Unlocks a previously locked table.
     * 
     * @throws java.lang.ClassNotFoundException when there is any error in resolving a JDBC driver
     * @throws java.sql.SQLException when there is any error
     * @see #lockTable(java.lang.String, com.cydenex.datastore.Datastore.LockType) 
     */
    public void unlockTable() throws ClassNotFoundException, SQLException {
        unlockTables();
    }
    
    /**
     * Unlocks all previously locked tables.
     * 
     * @throws java.sql.SQLException when there is any error
     * @see #lockTables(java.lang.String[], com.cydenex.datastore.Datastore.LockType) 
     */
    public void unlockTables() throws SQLException {
        ConnectionSource source = getConnectionSource();
        if (!isTableLevelLockingSupported(source.getDatabaseType().getClass())) {
            throw new SQLException("Table level locking was not supported with the given database type");
        }
        
        // This releases every table held by the connection, not only ones named earlier, so lock
        // and unlock run on the connection that lockTables kept for this thread.
        executeStatement("UNLOCK TABLES");
        DatabaseConnection connection = source.getReadWriteConnection();
        source.clearSpecialConnection(connection);
        source.releaseConnection(connection);
    }
    
    /**
     * Determines if the database supports natively the LIMIT and OFFSET clauses
     * for pagination purpose.
     * 
     * @return true if the database supports natively pagination, otherwise false
     */
    public boolean isPaginationNativelySupported() {
        Class[] databaseTypes = {MssqlServerDatabaseType.class,
            SqlServerDatabaseType.class, SqlServerJtdsDatabaseType.class};
        List<Class> nonNatives = Arrays.asList(databaseTypes);
        return !nonNatives.contains(getConnectionSource().getDatabaseType().getClass());
    }
    
    /**
     * Verifies that the underlying SQL database of the store source supports
     * table level locking.
     * 
     * @param databaseType the store source database type
     * @return true if it supports table level locking, otherwise false
     */
    protected boolean isTableLevelLockingSupported(Class<?> databaseType) {
        Class[] unsupportedDatabaseTypes = {SqliteDatabaseType.class, H2DatabaseType.class};
        List<Class> unsupportedTypes = Arrays.asList(unsupportedDatabaseTypes);
        return !unsupportedTypes.contains(databaseType);
    }
    
    /**
     * Runs a raw statement on a read-write connection and returns the affected row count. The
     * statement is closed and the connection released here; between lock and unlock the connection
     * is the one kept for the thread, and it stays kept.
     */
    protected int executeStatement(String sqlStatement) throws SQLException {
        ConnectionSource source = getConnectionSource();
        DatabaseConnection connection = source.getReadWriteConnection();
        CompiledStatement statement = connection.compileStatement(sqlStatement,
                StatementBuilder.StatementType.EXECUTE, null, DatabaseConnection.DEFAULT_RESULT_FLAGS);
        try {
            return statement.runExecute();
        } finally {
            statement.close();
            source.releaseConnection(connection);
        }
    }
}

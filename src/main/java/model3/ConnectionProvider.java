package model3;

import java.sql.Connection;
import java.sql.SQLException;

/** What database code needs from the database facade (SBdb implements it). */
public interface ConnectionProvider {

    /** The physical name of a logical table. */
    String DBTableName(String name);

    /** The main connection (autocommit off). */
    Connection getDatabase();

    /** The SQL as the database takes it. */
    String modQuery(String sql);

    /** The next id for table.column, from the control table. */
    int nextControl(String table, String column) throws SQLException;

    void commit() throws SQLException;

    /** Rolls back the main connection; failures are logged, not thrown. */
    void doRollback();
}

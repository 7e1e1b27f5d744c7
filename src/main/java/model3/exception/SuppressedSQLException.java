package model3.exception;

import java.sql.SQLException;
import model3.ConnectionProvider;

/** Unchecked wrapper of an SQLException, for code paths that declare no SQLException. */
public class SuppressedSQLException extends RuntimeException {

    public SuppressedSQLException(String message, SQLException cause) {
        super(message, cause);
    }

    public static SuppressedSQLException withoutRollback(SQLException e) {
        return new SuppressedSQLException(e.getMessage(), e);
    }

    /** Rolls back the provider's connection, then wraps e with the message. */
    public static SuppressedSQLException withRollback(String message, SQLException e, ConnectionProvider provider) {
        provider.doRollback();
        return new SuppressedSQLException(message + ": " + e.getMessage(), e);
    }

    @Override
    public synchronized SQLException getCause() {
        return (SQLException) super.getCause();
    }
}

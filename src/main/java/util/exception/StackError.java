package util.exception;

import java.util.logging.Level;
import java.util.logging.Logger;

/** Reports an unexpected error with its stack trace to the log. */
public final class StackError {

    private static final Logger LOGGER = Logger.getLogger(StackError.class.getName());

    private StackError() {
    }

    public static void showStackError(String message, Throwable e) {
        LOGGER.log(Level.SEVERE, message != null ? message : String.valueOf(e), e);
    }

    public static void showStackError(Throwable e) {
        showStackError(null, e);
    }
}

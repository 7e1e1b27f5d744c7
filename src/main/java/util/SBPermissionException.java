package util;

/** The current user may not change the object. */
public class SBPermissionException extends Exception {

    /**
     * A checked exception: callers must catch or declare it.
     */
    public SBPermissionException(String message) {
        super(message);
    }
}

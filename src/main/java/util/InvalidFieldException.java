package util;

/** A value given for a field is not allowed (e.g. a name already in use). */
public class InvalidFieldException extends Exception {

    /**
     * A checked exception: callers must catch or declare it.
     */
    public InvalidFieldException(String message) {
        super(message);
    }
}

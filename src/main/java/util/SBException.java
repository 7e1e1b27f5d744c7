package util;

/** General StrataBugs error, optionally carrying data about what failed. */
public class SBException extends Exception {

    private transient Object data;

    public SBException(String message) {
        super(message);
    }

    public SBException(String message, Throwable cause) {
        super(message, cause);
    }

    public void setData(Object data) {
        this.data = data;
    }

    public Object getData() {
        return data;
    }
}

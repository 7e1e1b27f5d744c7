package ixtenix.panel;

/**A taxon inner panel setting that does not fit the well's data; code tells which.*/
public class InvalidTaxonFieldException extends Exception {

    private final int code;

    public InvalidTaxonFieldException(String msg, int code) {
        super(msg);
        this.code = code;
    }

    public int getCode() {
        return code;
    }
}

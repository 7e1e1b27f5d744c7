package ixtenix.panel;

/**A taxon inner panel setting that does not fit the well's data.*/
public class InvalidTaxonFieldException extends Exception {

    public InvalidTaxonFieldException(String msg, int code) {
        super(msg);
    }
}

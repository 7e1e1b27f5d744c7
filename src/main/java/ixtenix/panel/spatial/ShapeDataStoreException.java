package ixtenix.panel.spatial;

/** The data store of a shape store cannot be opened. */
public class ShapeDataStoreException extends Exception {

    public ShapeDataStoreException(String message) {
        super(message);
    }
}

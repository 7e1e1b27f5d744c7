package ixtenix.panel.spatial;

/** No shape store has the given ID. */
public class ShapeStoreNotFoundException extends RuntimeException {

    public ShapeStoreNotFoundException(int shapeStoreID) {
        super("Shape store not found: " + shapeStoreID);
    }
}

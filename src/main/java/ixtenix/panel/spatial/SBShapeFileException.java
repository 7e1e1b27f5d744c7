package ixtenix.panel.spatial;

/** The files of a shapefile cannot be found, read or written. */
public class SBShapeFileException extends RuntimeException {

    public SBShapeFileException(String message, Throwable cause) {
        super(message, cause);
    }
}

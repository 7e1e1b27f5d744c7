package ixtenix.graphics;

/** A width and height in chart units (mm). */
public record DimensionF(float width, float height) {

    public boolean fitsInside(DimensionF other) {
        return width <= other.width && height <= other.height;
    }
}

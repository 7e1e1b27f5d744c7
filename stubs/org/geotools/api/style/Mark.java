// Stand-in for GeoTools' org.geotools.api.style.Mark: a well-known shape ("circle" or "square") with fill and stroke.
package org.geotools.api.style;

public final class Mark implements GraphicalSymbol {

    private final String wellKnownName;
    private Fill fill;
    private Stroke stroke;

    public Mark(String wellKnownName, Fill fill, Stroke stroke) {
        this.wellKnownName = wellKnownName;
        this.fill = fill;
        this.stroke = stroke;
    }

    /**
     * Returns a String here; GeoTools' Mark returns an Expression.
     */
    public String getWellKnownName() {
        return wellKnownName;
    }

    public Fill getFill() {
        return fill;
    }

    public void setFill(Fill fill) {
        this.fill = fill;
    }

    public Stroke getStroke() {
        return stroke;
    }

    public void setStroke(Stroke stroke) {
        this.stroke = stroke;
    }
}

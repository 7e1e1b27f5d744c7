package ixtenix.panel.spatial;

import ixtenix.graphics.text.MapFill;

/** The fill for the features whose category attribute equals a value. */
public class CategoryFillEntry {

    private final Object value;
    private final MapFill fill;

    public CategoryFillEntry(Object value, MapFill fill) {
        this.value = value;
        this.fill = fill;
    }

    public Object getValue() {
        return value;
    }

    public MapFill getFill() {
        return fill;
    }
}

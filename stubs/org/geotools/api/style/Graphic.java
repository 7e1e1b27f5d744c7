// Stand-in for GeoTools' org.geotools.api.style.Graphic: symbols drawn at a size (in pixels; null: natural size).
package org.geotools.api.style;

import java.util.ArrayList;
import java.util.List;

import org.geotools.api.filter.expression.Expression;

public class Graphic {

    private final List<GraphicalSymbol> graphicalSymbols = new ArrayList<>();
    private Expression size;

    public List<GraphicalSymbol> graphicalSymbols() {
        return graphicalSymbols;
    }

    public Expression getSize() {
        return size;
    }

    public void setSize(Expression size) {
        this.size = size;
    }
}

// Stand-in for GeoTools' org.geotools.api.style.Symbolizer and its polygon, line, point and text kinds.
package org.geotools.api.style;

import java.awt.Font;

import org.geotools.api.filter.expression.Expression;

/** Sizes (stroke width, mark size, font size) are in the renderer's pixels. */
public sealed interface Symbolizer {

    /** @return the geometry attribute to draw, or null for the feature's default geometry */
    String geometry();

    record Polygon(Stroke stroke, Fill fill, String geometry) implements Symbolizer {
    }

    record Line(Stroke stroke, String geometry) implements Symbolizer {
    }

    record Point(Graphic graphic, String geometry) implements Symbolizer {
    }

    record Text(Expression label, Font font, Fill fill, String geometry) implements Symbolizer {
    }
}

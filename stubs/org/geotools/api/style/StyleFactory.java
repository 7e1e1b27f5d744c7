// Stand-in for GeoTools' org.geotools.api.style.StyleFactory: builds styles, rules, symbolizers, fills and strokes.
package org.geotools.api.style;

import java.awt.Color;
import java.awt.Font;

import org.geotools.api.filter.expression.Expression;
import org.geotools.api.filter.expression.Literal;

public class StyleFactory {

    public Style createStyle() {
        return new Style();
    }

    public FeatureTypeStyle createFeatureTypeStyle() {
        return new FeatureTypeStyle();
    }

    public Rule createRule() {
        return new Rule();
    }

    public Stroke createStroke(Expression color, Expression width) {
        return new Stroke(color, width);
    }

    public Fill createFill(Expression color, Expression opacity) {
        return new Fill(color, opacity, null);
    }

    /** A fill that repeats the graphic; the colour is used where the graphic cannot be drawn. */
    public Fill createFill(Expression color, Expression opacity, Graphic graphicFill) {
        return new Fill(color, opacity, graphicFill);
    }

    public Symbolizer createPolygonSymbolizer(Stroke stroke, Fill fill, String geometryPropertyName) {
        return new Symbolizer.Polygon(stroke, fill, geometryPropertyName);
    }

    public Symbolizer createLineSymbolizer(Stroke stroke, String geometryPropertyName) {
        return new Symbolizer.Line(stroke, geometryPropertyName);
    }

    public Symbolizer createPointSymbolizer(Graphic graphic, String geometryPropertyName) {
        return new Symbolizer.Point(graphic, geometryPropertyName);
    }

    /** @param font family, style and size (in pixels) of the label */
    public Symbolizer createTextSymbolizer(Fill fill, Font font, Expression label, String geometryPropertyName) {
        return new Symbolizer.Text(label, font, fill, geometryPropertyName);
    }

    /** A circle with a grey fill and a black outline. */
    public Mark getCircleMark() {
        return new Mark("circle", createFill(new Literal(Color.GRAY), new Literal(1)),
                createStroke(new Literal(Color.BLACK), new Literal(1)));
    }

    /** A graphic holding a grey square of 6 pixels. */
    public Graphic createDefaultGraphic() {
        Graphic g = new Graphic();
        g.graphicalSymbols().add(new Mark("square", createFill(new Literal(Color.GRAY), new Literal(1)),
                createStroke(new Literal(Color.BLACK), new Literal(1))));
        g.setSize(new Literal(6));
        return g;
    }
}

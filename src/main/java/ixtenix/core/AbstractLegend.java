package ixtenix.core;

import java.util.List;

import ixtenix.graphics.SBGraphics;

/**A chart legend: a list of items (symbol and text, or a heading) laid out
 * in columns within a box.*/
public abstract class AbstractLegend {

    /**A legend entry. With a null text the symbol is a heading (a String,
     * or an object drawn as its own heading such as an abundance scheme);
     * otherwise the symbol is drawn (a CorrLineStyle, Lithology, Boundary,
     * SampleType, FloatColor or Color) and the text beside it.*/
    public static class TextItem {

        public final Object symbol;
        public final Object text;

        public TextItem(Object symbol, Object text) {
            this.symbol = symbol;
            this.text = text;
        }

        public boolean isHeading() {
            return text == null;
        }
    }

    /**Draws the legend in the box x,y,w,h; returns the y below it.*/
    public abstract float draw(SBGraphics g, float x, float y, float w, float h, ChartProperties cp);

    /**Lays the items out in columns from the top left of the box (a new
     * column when one is full), with an optional border; returns the y below
     * the tallest column.*/
    protected float draw(SBGraphics g, float x, float y, float w, float h, ChartProperties cp, List<TextItem> items,
        boolean border) {
        // TODO fill: headings in bold, symbols (line style with boundary symbol, lithology
        // pattern, boundary line, sampling symbol, bar of FloatColor width, colour swatch) in a
        // column of symbol width left of the text, font cp.getFontSizeSmall(); frame if border
        if (border) {
            g.setColor(cp.foreground);
            g.setStroke(0.2f);
            g.drawRect(x, y, w, h);
        }
        return y + h;
    }
}

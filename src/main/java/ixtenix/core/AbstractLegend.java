package ixtenix.core;

import com.stratadata.model3.scheme.Boundary;

import java.awt.Color;
import java.awt.Font;
import java.text.AttributedString;
import java.util.List;

import ixtenix.correlation.CorrLineStyle;
import ixtenix.graphics.SBGraphics;
import ixtenix.util.DrawingUtils;

import model3.Lithology;

/**A chart legend: a list of items (symbol and text, or a heading) laid out
 * in columns within a box.*/
public abstract class AbstractLegend {

    /**A legend entry. With a null text the symbol is a heading (a String,
     * or an object drawn as its own heading such as an abundance scheme);
     * otherwise the symbol is drawn (a CorrLineStyle, Lithology, Boundary,
     * SampleType, FloatColor or Color; a String is written) and the text
     * (a String or AttributedString) beside it.*/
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

    /**Width of the symbol column, gap before the text and box padding, mm.*/
    private static final float SYMBOL_WIDTH = 6;
    private static final float GAP = 1.5f;
    private static final float PAD = 1.5f;

    /**Draws the legend in the box x,y,w,h; returns the y below it.*/
    public abstract float draw(SBGraphics g, float x, float y, float w, float h, ChartProperties cp);

    /**Lays the items out top down in columns as wide as the widest item (a
     * new column when one is full; no heading left at a column foot), font
     * cp.getFontSizeSmall(), headings in bold, with an optional border;
     * items that do not fit in the box are left out.
     * @return the y below the tallest column*/
    protected float draw(SBGraphics g, float x, float y, float w, float h, ChartProperties cp, List<TextItem> items,
        boolean border) {
        float fs = cp.getFontSizeSmall();
        float lh = fs * 1.6f;
        float colW = 0;
        for (TextItem it : items) {
            g.setFont(cp.font, it.isHeading() ? Font.BOLD : Font.PLAIN, fs);
            colW = Math.max(colW, it.isHeading() ? g.stringWidth(String.valueOf(it.symbol))
                : SYMBOL_WIDTH + GAP + (it.text instanceof AttributedString a ? g.stringWidth(a) : g.stringWidth(it.text.toString())));
        }
        colW = Math.min(colW, w - 2 * PAD);
        float cx = x + PAD;
        float cy = y + PAD;
        float bottom = cy;
        for (TextItem it : items) {
            if (cy > y + PAD && cy + (it.isHeading() ? 2 : 1) * lh > y + h - PAD) {
                cx += colW + 2 * PAD;
                cy = y + PAD;
            }
            if (cx + colW > x + w || cy + lh > y + h) {
                break;
            }
            float base = cy + lh * 0.7f;
            g.setColor(cp.foreground);
            g.setFont(cp.font, it.isHeading() ? Font.BOLD : Font.PLAIN, fs);
            if (it.isHeading()) {
                g.drawString(String.valueOf(it.symbol), cx, base, colW, SBGraphics.ALIGN_LEFT, true);
            } else {
                drawSymbol(g, it.symbol, cx, cy, lh, cp);
                g.setColor(cp.foreground);
                float tx = cx + SYMBOL_WIDTH + GAP;
                if (it.text instanceof AttributedString a) {
                    g.drawString(a, tx, base, colW - SYMBOL_WIDTH - GAP, true);
                } else {
                    g.drawString(it.text.toString(), tx, base, colW - SYMBOL_WIDTH - GAP, SBGraphics.ALIGN_LEFT, true);
                }
            }
            cy += lh;
            bottom = Math.max(bottom, cy);
        }
        if (border) {
            g.setColor(cp.foreground);
            g.setStroke(0.2f);
            g.drawRect(x, y, w, h);
        }
        return bottom + PAD;
    }

    /**Draws a key symbol in the symbol column of the row at y, lh high.*/
    private static void drawSymbol(SBGraphics g, Object symbol, float x, float y, float lh, ChartProperties cp) {
        float ym = y + lh / 2;
        float top = y + lh * 0.15f;
        float sh = lh * 0.7f;
        g.setStroke(0.2f);
        if (symbol instanceof CorrLineStyle s) {
            g.setColor(s.getColour() != null ? s.getColour() : cp.foreground);
            DrawingUtils.drawBoundary(g, s.getBnd() != null ? s.getBnd().getDBint() : 0, x, ym, x + SYMBOL_WIDTH, ym, s.getWeight());
        } else if (symbol instanceof Boundary b) {
            DrawingUtils.drawBoundary(g, b.getDBint(), x, ym, x + SYMBOL_WIDTH, ym, 0.2f);
        } else if (symbol instanceof Lithology l) {
            LithologyPattern.draw(g, l, x, top, SYMBOL_WIDTH, sh, true, true);
        } else if (symbol instanceof FloatColor f) {
            g.fillRect(x + (SYMBOL_WIDTH - f.width()) / 2, top, f.width(), sh, f.color());
        } else if (symbol instanceof Color c) {
            g.fillRect(x, top, SYMBOL_WIDTH, sh, c);
        } else if (symbol != null) {
            g.drawString(symbol.toString(), x, y + lh * 0.7f, SYMBOL_WIDTH, SBGraphics.ALIGN_LEFT, true);
        }
    }
}

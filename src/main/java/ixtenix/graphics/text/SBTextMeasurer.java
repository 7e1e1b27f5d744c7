/*
 * Measures text in chart units by taking AWT font metrics for the SBFont, scaled into graphics
 * units, and dividing each result by scale. Plain text is split into lines; its length is the
 * widest line and its depth is the line count times the line height, with the two swapped for
 * vertical text. Attributed text is measured through a TextLayout that lays the string's own
 * attributes over the settings' font.
 */
package ixtenix.graphics.text;

import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.font.TextAttribute;
import java.awt.font.TextLayout;
import java.text.AttributedCharacterIterator;
import java.text.AttributedString;
import java.text.CharacterIterator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import ixtenix.graphics.DimensionF;

/** Measures with the font metrics of a Graphics2D whose units are chart units times {@code scale}. */
public class SBTextMeasurer implements ITextMeasurer {

    private final Graphics2D g;
    private final float scale;

    public SBTextMeasurer(Graphics2D g, float scale) {
        this.g = g;
        this.scale = scale;
    }

    static String[] lines(String text) {
        // The -1 limit keeps trailing empty lines, so "a\n" gives two lines and its blank last
        // line still adds height; empty text gives one empty line.
        return text.split("\r?\n", -1);
    }

    private FontMetrics metrics(SBFont font) {
        return g.getFontMetrics(SBFont.toFont(font, g, scale));
    }

    @Override
    public float calculateLineLength(String line, SBFont font) {
        // The bounds are taken at the scaled font size, so dividing by scale gives chart units: at
        // scale 4 a 40-unit width is 10 mm.
        return (float) metrics(font).getStringBounds(line, g).getWidth() / scale;
    }

    @Override
    public float calculateHorizontalLineHeight(SBFont font) {
        // The metrics height includes ascent, descent and leading, so this is the full step from
        // one line to the next.
        return metrics(font).getHeight() / scale;
    }

    @Override
    public DimensionF calculateTextDimensions(String text, TextSettings settings) {
        return calculateTextDimensions(lines(text), settings);
    }

    @Override
    public DimensionF calculateTextDimensions(String[] lines, TextSettings settings) {
        float length = 0;
        for (String line : lines) {
            length = Math.max(length, calculateLineLength(line, settings.getFont()));
        }
        // Three lines at 5 mm each give 15 mm; for vertical text this becomes the width.
        final float across = lines.length * calculateHorizontalLineHeight(settings.getFont());
        return settings.isVertical() ? new DimensionF(across, length) : new DimensionF(length, across);
    }

    @Override
    public float calculateTextHeight(String text, TextSettings settings) {
        return calculateTextDimensions(text, settings).height();
    }

    @Override
    public float calculateTextHeight(AttributedString text, TextSettings settings) {
        final AttributedCharacterIterator it = text.getIterator();
        // A TextLayout cannot be built from empty text, so an empty string falls back to the
        // height of one empty plain line.
        if (it.getBeginIndex() == it.getEndIndex()) {
            return calculateTextHeight("", settings);
        }
        // The settings' font is the base; the string's own attributes, but for family and size, go over it.
        final StringBuilder sb = new StringBuilder();
        for (char c = it.first(); c != CharacterIterator.DONE; c = it.next()) {
            sb.append(c);
        }
        final AttributedString s = new AttributedString(sb.toString(),
                SBFont.toFont(settings.getFont(), g, scale).getAttributes());
        final int b = it.getBeginIndex();
        // Each pass handles one attribute run; positions are shifted by the begin index because
        // the copied string starts at 0.
        for (int i = b; i < it.getEndIndex(); i = it.getRunLimit()) {
            it.setIndex(i);
            final Map<AttributedCharacterIterator.Attribute, Object> atts = new HashMap<>(it.getAttributes());
            // Dropping these keys lets the settings' font decide family and size while other run
            // attributes, such as weight, still apply.
            atts.keySet().removeAll(List.of(TextAttribute.FONT, TextAttribute.FAMILY, TextAttribute.SIZE));
            s.addAttributes(atts, i - b, it.getRunLimit() - b);
        }
        final TextLayout tl = new TextLayout(s.getIterator(), g.getFontRenderContext());
        // For vertical text the advance along the line becomes its height on the page; otherwise
        // it is the depth of one line.
        return (settings.isVertical() ? tl.getAdvance() : tl.getAscent() + tl.getDescent() + tl.getLeading()) / scale;
    }
}

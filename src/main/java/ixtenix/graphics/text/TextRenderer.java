package ixtenix.graphics.text;

import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.geom.AffineTransform;
import java.awt.geom.Rectangle2D;

/**
 * Draws lines of text aligned in a box given in chart units (mm); the Graphics2D works in
 * chart units times {@code scale}. Alignments are on the page, for vertical text too, which
 * is turned a quarter anticlockwise with its first line on the left.
 */
public class TextRenderer {

    private final Graphics2D g;
    private final ITextMeasurer measurer;
    private final float scale;

    public TextRenderer(Graphics2D g, ITextMeasurer measurer, float scale) {
        this.g = g;
        this.measurer = measurer;
        this.scale = scale;
    }

    /** Draws the text and returns the area it covers, in chart units. */
    public Rectangle2D.Float drawString(String text, Rectangle2D.Float box, TextSettings settings) {
        return render(SBTextMeasurer.lines(text), box, settings, true);
    }

    public Rectangle2D.Float drawString(String[] lines, Rectangle2D.Float box, TextSettings settings) {
        return render(lines, box, settings, true);
    }

    /** The area {@code drawString} would cover, without drawing. */
    public Rectangle2D.Float calculateDrawnArea(String text, Rectangle2D.Float box, TextSettings settings) {
        return render(SBTextMeasurer.lines(text), box, settings, false);
    }

    public Rectangle2D.Float calculateDrawnArea(String[] lines, Rectangle2D.Float box, TextSettings settings) {
        return render(lines, box, settings, false);
    }

    private Rectangle2D.Float render(String[] lines, Rectangle2D.Float box, TextSettings s, boolean draw) {
        final boolean vertical = s.isVertical();
        final float lineHeight = measurer.calculateHorizontalLineHeight(s.getFont());
        final float[] lengths = new float[lines.length];
        float length = 0;
        for (int i = 0; i < lines.length; i++) {
            lengths[i] = measurer.calculateLineLength(lines[i], s.getFont());
            length = Math.max(length, lengths[i]);
        }
        final float across = lines.length * lineHeight;
        final float w = vertical ? across : length;
        final float h = vertical ? length : across;
        final float x = alignX(box, w, s);
        final float y = alignY(box, h, s);
        if (draw) {
            final Font oldFont = g.getFont();
            final AffineTransform oldTransform = g.getTransform();
            final Font font = SBFont.toFont(s.getFont(), g, scale);
            final FontMetrics fm = g.getFontMetrics(font);
            final float ascent = fm.getAscent() / scale;
            g.setFont(font);
            for (int i = 0; i < lines.length; i++) {
                if (vertical) {
                    // The baseline runs up from the bottom of the line's span.
                    final float bx = (x + i * lineHeight + ascent) * scale;
                    final float by = (alignY(box, lengths[i], s) + lengths[i]) * scale;
                    g.rotate(-Math.PI / 2, bx, by);
                    g.drawString(lines[i], bx, by);
                    g.setTransform(oldTransform);
                } else {
                    g.drawString(lines[i], alignX(box, lengths[i], s) * scale, (y + i * lineHeight + ascent) * scale);
                }
            }
            g.setFont(oldFont);
        }
        return new Rectangle2D.Float(x, y, w, h);
    }

    private static float alignX(Rectangle2D.Float box, float w, TextSettings s) {
        return switch (s.getHorizontalAlignment()) {
            case Left -> box.x;
            case Centre -> box.x + (box.width - w) / 2;
            case Right -> box.x + box.width - w;
        };
    }

    private static float alignY(Rectangle2D.Float box, float h, TextSettings s) {
        return switch (s.getVerticalAlignment()) {
            case Top -> box.y;
            case Middle -> box.y + (box.height - h) / 2;
            case Bottom -> box.y + box.height - h;
        };
    }
}

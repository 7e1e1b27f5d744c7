package ixtenix.graphics.text;

import java.awt.Graphics2D;
import java.awt.geom.Rectangle2D;
import java.util.Arrays;

import ixtenix.graphics.DimensionF;

/** Lays text out in a box (chart units) as the preferences ask: wrapped, truncated, rotated. */
public class TextArtist {

    private static final String ELLIPSIS = "...";

    private final Graphics2D g;
    private final float scale;

    public TextArtist(Graphics2D g, float scale) {
        this.g = g;
        this.scale = scale;
    }

    /** Draws the text and returns the area it covers, in chart units. */
    public Rectangle2D.Float drawText(String text, Rectangle2D.Float box, TextLayoutPreferences prefs) {
        final TextSettings s = prefs.buildSettings();
        final SBTextMeasurer m = new SBTextMeasurer(g, scale);
        String[] lines = prefs.getWrapText()
                ? new TextWrapper(m).wrapText(text, new DimensionF(box.width, box.height), s)
                : SBTextMeasurer.lines(text);
        if (prefs.getTruncateText()) {
            final boolean vertical = s.isVertical();
            final float length = vertical ? box.height : box.width;
            final float across = vertical ? box.width : box.height;
            final int max = Math.max(1, (int) (across / m.calculateHorizontalLineHeight(s.getFont()) + 1e-3f));
            final boolean cut = lines.length > max;
            lines = Arrays.copyOf(lines, Math.min(max, lines.length));
            for (int i = 0; i < lines.length; i++) {
                lines[i] = ellipsize(lines[i], length, cut && i == lines.length - 1, m, s.getFont());
            }
        }
        return new TextRenderer(g, m, scale).drawString(lines, box, s);
    }

    /** The line cut to fit {@code max} with an ellipsis, or with one added anyway when {@code force}. */
    private static String ellipsize(String line, float max, boolean force, SBTextMeasurer m, SBFont font) {
        if (!force && m.calculateLineLength(line, font) <= max) {
            return line;
        }
        for (int n = line.length(); n >= 0; n--) {
            final String s = line.substring(0, n).stripTrailing() + ELLIPSIS;
            if (m.calculateLineLength(s, font) <= max) {
                return s;
            }
        }
        return "";
    }
}

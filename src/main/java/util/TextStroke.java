/*
 * Lays the glyphs of a text along the flattened outline of any shape. createStrokedShape walks the
 * path segment by segment, rotates and moves each glyph outline to the point it reaches, and
 * returns them all as one path. The running offset next keeps the spacing continuous across
 * segment joins and restarts at zero on each moveto.
 */
package util;

import java.awt.Font;
import java.awt.Shape;
import java.awt.Stroke;
import java.awt.font.FontRenderContext;
import java.awt.font.GlyphVector;
import java.awt.geom.AffineTransform;
import java.awt.geom.GeneralPath;
import java.awt.geom.PathIterator;
import java.awt.geom.Point2D;

/** A stroke that draws the glyphs of a text along the path instead of a line. */
public class TextStroke implements Stroke {

    private static final FontRenderContext FRC = new FontRenderContext(null, true, true);
    private final String text;
    private final Font font;
    private final boolean repeat;

    /** @param repeat repeat the text until the end of the path */
    public TextStroke(String text, Font font, boolean repeat) {
        this.text = text;
        this.font = font;
        this.repeat = repeat;
    }

    @Override
    public Shape createStrokedShape(Shape shape) {
        GlyphVector gv = font.createGlyphVector(FRC, text);
        GeneralPath result = new GeneralPath();
        int n = gv.getNumGlyphs();
        if (n == 0) {
            return result;
        }
        float[] pts = new float[6];
        float moveX = 0, moveY = 0, lastX = 0, lastY = 0, next = 0;
        int glyph = 0;
        // Flatness 1 turns curves into straight pieces, so only moveto, lineto and close segments
        // arrive here.
        PathIterator it = shape.getPathIterator(null, 1);
        while (!it.isDone() && (glyph < n || repeat)) {
            int type = it.currentSegment(pts);
            if (type == PathIterator.SEG_MOVETO) {
                moveX = lastX = pts[0];
                moveY = lastY = pts[1];
                next = 0;
            } else {
                float x = type == PathIterator.SEG_CLOSE ? moveX : pts[0];
                float y = type == PathIterator.SEG_CLOSE ? moveY : pts[1];
                double len = Math.hypot(x - lastX, y - lastY), angle = Math.atan2(y - lastY, x - lastX);
                // place each glyph whose start falls on this segment
                while (next <= len && (glyph < n || repeat)) {
                    // With repeat, glyph keeps counting and the modulo wraps back to the first
                    // glyph; without it, both loops stop once all n are placed.
                    int g = glyph++ % n;
                    Point2D p = gv.getGlyphPosition(g);
                    AffineTransform t = AffineTransform.getTranslateInstance(lastX + next * Math.cos(angle),
                            lastY + next * Math.sin(angle));
                    t.rotate(angle);
                    // Moves the glyph's own layout position to the origin, so the rotation and the
                    // first translation put its start on the path.
                    t.translate(-p.getX(), -p.getY());
                    result.append(t.createTransformedShape(gv.getGlyphOutline(g)), false);
                    next += gv.getGlyphMetrics(g).getAdvance();
                }
                // Carries the overshoot into the next segment: e.g. advances of 6 on a segment of
                // length 10 place glyphs at 0 and 6, next ends at 12, so the next glyph starts 2
                // into the following segment.
                next -= len;
                lastX = x;
                lastY = y;
            }
            it.next();
        }
        return result;
    }
}

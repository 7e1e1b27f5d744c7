package util;

import java.awt.geom.Rectangle2D;

public final class RectUtils {

    private RectUtils() {
    }

    /** The rectangle shrunk by border on each side (never to a negative size). */
    public static Rectangle2D.Float makeSmallerRect(Rectangle2D.Float r, float border) {
        float w = Math.max(0, r.width - 2 * border), h = Math.max(0, r.height - 2 * border);
        return new Rectangle2D.Float(r.x + (r.width - w) / 2, r.y + (r.height - h) / 2, w, h);
    }

    /** The rectangle grown by border on each side; null stays null. */
    public static Rectangle2D.Float getRectWithBorder(Rectangle2D.Float r, float border) {
        return r == null ? null
                : new Rectangle2D.Float(r.x - border, r.y - border, r.width + 2 * border, r.height + 2 * border);
    }
}

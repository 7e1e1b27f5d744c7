package ixtenix.graphics.text;

import java.awt.Font;
import java.awt.Graphics2D;

import ixtenix.graphics.SBGraphics;

/** A font with its size in chart units (mm), before the graphics scale is applied. */
public record SBFont(Font base, float size) {

    /** The current family and style of the graphics, at the given size. */
    public static SBFont buildFontFromGraphics(SBGraphics g, float size) {
        return new SBFont(g.getFont(), size);
    }

    /** The AWT font in graphics units; the graphics' own font when there is no SBFont. */
    static Font toFont(SBFont f, Graphics2D g, float scale) {
        return f == null ? g.getFont() : f.base.deriveFont(f.size * scale);
    }
}

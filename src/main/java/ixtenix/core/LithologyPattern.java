package ixtenix.core;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Shape;
import java.util.List;

import ixtenix.graphics.SBGraphics;

import model3.Lithology;
import model3.SampleLithologyUnit;

/**Draws lithology fill patterns. A lithology names its pattern
 * (Lithology.getPattern()): DOTS (sand), DASH (shale, clay), BRICK
 * (limestone), RHOMB (dolomite), HATCH (diagonal lines), CROSS (evaporite),
 * WAVE (marl, silt), SOLID (coal); any other name or none draws the colour only.*/
public final class LithologyPattern {

    /**Pattern cell size, mm.*/
    private static final float CELL = 1.5f;

    private LithologyPattern() {
    }

    /**Fills the box x,y,w,h with the lithologies of a sample side by side,
     * each over a width proportional to its percentage.
     * @param border frame each lithology
     * @param colour fill with the lithology colour under the pattern
     * @param vertical split the box top to bottom instead of left to right*/
    public static void drawList(List<SampleLithologyUnit> units, SBGraphics g, float x, float y, float w, float h,
        boolean border, boolean colour, boolean vertical) {
        float total = (float) units.stream().mapToDouble(SampleLithologyUnit::getPct).sum();
        float pos = 0;
        for (SampleLithologyUnit u : units) {
            if (u.getPct() <= 0 || u.getLithology() == null) {
                continue;
            }
            float part = u.getPct() / Math.max(total, 100);
            if (vertical) {
                draw(g, u.getLithology(), x, y + pos * h, w, part * h, border, colour);
            } else {
                draw(g, u.getLithology(), x + pos * w, y, part * w, h, border, colour);
            }
            pos += part;
        }
    }

    /**Fills the box with one lithology: its colour (if colour) under its
     * pattern, framed if border.*/
    static void draw(SBGraphics g, Lithology lith, float x, float y, float w, float h, boolean border, boolean colour) {
        if (colour && lith.getColour() != null) {
            g.setColor(lith.getColour());
            g.fillRect(x, y, w, h);
        }
        g.setColor(Color.BLACK);
        g.setStroke(0.1f);
        if (lith.getPattern() != null) {
            Graphics2D g2 = g.getGraphics();
            Shape clip = g2.getClip();
            g2.clip(g.getRectangle(x, y, w, h));
            drawPattern(g, lith.getPattern(), x, y, w, h);
            g2.setClip(clip);
        }
        if (border) {
            g.drawRect(x, y, w, h);
        }
    }

    /**Draws the pattern's cells over the box (the caller clips to it).*/
    private static void drawPattern(SBGraphics g, String pattern, float x, float y, float w, float h) {
        float s = CELL;
        if (pattern.equals("SOLID")) {
            g.fillRect(x, y, w, h);
        } else if (pattern.equals("HATCH")) {
            for (float d = s; d < w + h + s; d += s) {
                g.drawLine(x + d, y, x + d - h - s, y + h + s);
            }
        }
        for (int r = 0; r * s < h; r++) {
            float yr = y + r * s;
            float ym = yr + s / 2;
            if (pattern.equals("BRICK") || pattern.equals("RHOMB")) {
                g.drawLine(x, yr, x + w, yr);
            }
            for (int c = -1; c * s < w + s; c++) {
                float xc = x + c * s;
                float xo = xc + (r % 2) * s / 2;
                boolean joint = (c + r) % 2 == 0;
                switch (pattern) {
                    case "DOTS" -> g.fillRect(xo, ym, 0.25f, 0.25f);
                    case "DASH" -> g.drawLine(xo, ym, xo + s * 0.6f, ym);
                    case "CROSS" -> {
                        g.drawLine(xo - 0.4f, ym, xo + 0.4f, ym);
                        g.drawLine(xo, ym - 0.4f, xo, ym + 0.4f);
                    }
                    case "BRICK" -> {
                        if (joint) {
                            g.drawLine(xc, yr, xc, yr + s);
                        }
                    }
                    case "RHOMB" -> {
                        if (joint) {
                            g.drawLine(xc, yr + s, xc + s / 2, yr);
                        }
                    }
                    case "WAVE" -> {
                        g.drawLine(xo, ym, xo + s / 4, ym - s / 4);
                        g.drawLine(xo + s / 4, ym - s / 4, xo + s / 2, ym);
                    }
                    default -> {
                        return;
                    }
                }
            }
        }
    }
}

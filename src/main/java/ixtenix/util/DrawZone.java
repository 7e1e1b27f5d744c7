package ixtenix.util;

import com.stratadata.model3.scheme.Boundary;

import java.awt.Color;
import java.awt.Paint;
import java.util.LinkedList;
import java.util.List;
import java.util.Optional;

/**A coloured interval of a block between two y positions (mm): upper (and,
 * for a ranged zone, lower) colour, boundary codes at top and base, optional
 * labels and fill patterns, the depths it spans, and the object it shows.*/
public class DrawZone {

    private final float yTop;
    private final float yBase;
    private final Color uppColour;
    private final Color lowColour;
    private final int topBnd;
    private final int baseBnd;
    private final String uppLabel;
    private final String lowLabel;
    private final Paint uppPattern;
    private final Paint lowPattern;
    private final double topDepth;
    private final double baseDepth;
    private Object object;

    public DrawZone(float yTop, float yBase, Color uppColour, Color lowColour, int topBnd, int baseBnd,
        String uppLabel, String lowLabel, Paint uppPattern, Paint lowPattern, double topDepth, double baseDepth) {
        this.yTop = yTop;
        this.yBase = yBase;
        this.uppColour = uppColour;
        this.lowColour = lowColour;
        this.topBnd = topBnd;
        this.baseBnd = baseBnd;
        this.uppLabel = uppLabel;
        this.lowLabel = lowLabel;
        this.uppPattern = uppPattern;
        this.lowPattern = lowPattern;
        this.topDepth = topDepth;
        this.baseDepth = baseDepth;
    }

    /**@return a copy placed between other y positions.*/
    public DrawZone transformed(float yTop, float yBase) {
        DrawZone z = new DrawZone(yTop, yBase, uppColour, lowColour, topBnd, baseBnd, uppLabel, lowLabel, uppPattern,
            lowPattern, topDepth, baseDepth);
        z.object = object;
        return z;
    }

    public float getYTop() {
        return yTop;
    }

    public float getYBase() {
        return yBase;
    }

    public Color getUppColour() {
        return uppColour;
    }

    public Optional<Boundary> topBoundary() {
        return Optional.ofNullable(Boundary.getBnd(topBnd));
    }

    public Optional<Boundary> baseBoundary() {
        return Optional.ofNullable(Boundary.getBnd(baseBnd));
    }

    public double getTopDepth() {
        return topDepth;
    }

    public Object getObject() {
        return object;
    }

    public void setObject(Object object) {
        this.object = object;
    }

    /**Splits zones where the block's data sections break. Sections are
     * {y, measured depth} points (see WellBlock.getDataSections): consecutive
     * points at different depths bound a section, points at the same depth a
     * gap (disconformity). A zone lying in one section is kept; a zone
     * spanning several becomes one part per section it overlaps, its ends
     * interpolated linearly within the section; parts in no section are dropped.*/
    public static LinkedList<DrawZone> divideDrawZones(List<DrawZone> zones, double[][] sections) {
        LinkedList<DrawZone> result = new LinkedList<>();
        for (DrawZone z : zones) {
            List<DrawZone> parts = new LinkedList<>();
            boolean whole = false;
            for (int i = 0; i + 1 < sections.length; i++) {
                double[] a = sections[i];
                double[] b = sections[i + 1];
                double top = Math.max(Math.min(a[1], b[1]), z.topDepth);
                double base = Math.min(Math.max(a[1], b[1]), z.baseDepth);
                if (Math.abs(b[1] - a[1]) < 1e-6 || base < top || (base == top && z.baseDepth > z.topDepth)) {
                    continue;
                }
                whole = top == z.topDepth && base == z.baseDepth;
                float y1 = (float) (a[0] + (top - a[1]) / (b[1] - a[1]) * (b[0] - a[0]));
                float y2 = (float) (a[0] + (base - a[1]) / (b[1] - a[1]) * (b[0] - a[0]));
                parts.add(z.transformed(Math.min(y1, y2), Math.max(y1, y2)));
            }
            if (parts.size() == 1 && whole) {
                result.add(z);
            } else {
                result.addAll(parts);
            }
        }
        return result;
    }
}

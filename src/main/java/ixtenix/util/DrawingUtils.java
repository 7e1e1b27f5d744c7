package ixtenix.util;

import com.stratadata.model3.scheme.Boundary;

import java.awt.Shape;
import java.awt.geom.GeneralPath;

import ixtenix.graphics.SBGraphics;

import model3.IGDIntervalZone;

/**Drawing helpers shared by panels.*/
public final class DrawingUtils {

    private DrawingUtils() {
    }

    /**Draws a boundary line of style bnd (a Boundary database code) from x1 to x2 at y.*/
    public static void drawBoundary(int bnd, float x1, float x2, float y, SBGraphics g, float weight) {
        drawBoundary(g, bnd, x1, y, x2, y, weight);
    }

    /**Draws a line from x1,y1 to x2,y2 in the current colour as boundary bnd
     * (a Boundary database code; 0 or unknown: a plain line), as
     * SBGraphics.appendBnd shapes it: wavy when unconformable (with "?"
     * marks when questionable), dashed when otherwise questionable, with the
     * fault symbol for faults.*/
    public static void drawBoundary(SBGraphics g, int bnd, float x1, float y1, float x2, float y2, float weight) {
        boolean unconf = IGDIntervalZone.isUnconformableBnd(bnd);
        if (IGDIntervalZone.isQuestionableBnd(bnd) && !unconf && !IGDIntervalZone.isFaultBnd(bnd)) {
            g.setDashStroke(weight);
        } else {
            g.setStroke(weight);
        }
        GeneralPath p = SBGraphics.createGeneralPath(x1, y1);
        Shape s = unconf ? g.appendUnconf(p, x1, x2, y1, y2, IGDIntervalZone.isQuestionableBnd(bnd), false, false, false)
            : g.appendBnd(p, Boundary.getBnd(bnd) != null ? bnd : Boundary.GRAD.getDBint(), x1, x2, y1, y2);
        g.drawShape(p);
        if (s != null) {
            g.fillShape(s, g.getColor());
        }
        g.setStroke(weight);
    }
}

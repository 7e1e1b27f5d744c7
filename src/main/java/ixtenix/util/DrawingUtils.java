package ixtenix.util;

import ixtenix.graphics.SBGraphics;

/**Drawing helpers shared by panels.*/
public final class DrawingUtils {

    private DrawingUtils() {
    }

    /**Draws a boundary line of style bnd (a Boundary database code) from x1 to x2 at y.*/
    public static void drawBoundary(int bnd, float x1, float x2, float y, SBGraphics g, float weight) {
        // TODO fill: the boundary symbol (dashed for questionable, wavy for unconformable)
        // along the line, with g.appendBnd / g.appendUnconf
        g.setStroke(weight);
        g.drawLine(x1, y, x2, y);
    }
}

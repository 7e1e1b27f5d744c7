package ixtenix.correlation;

import com.stratadata.model3.scheme.Boundary;

import java.awt.Color;

import ixtenix.core.ChartProperties;
import ixtenix.graphics.SBGraphics;

/**Draws correlation lines between blocks.*/
public final class CorrDrawUtils {

    private CorrDrawUtils() {
    }

    /**Draws one segment of a line from x1,y1 to x2,y2 in its style (boundary
     * symbol of the style).
     * @param colour null for the line's colour
     * @param label draw the style's label*/
    public static void drawCorrelationLine(SBGraphics g, CorrelationLine line, float x1, float x2, float y1, float y2,
        Color colour, boolean label, ChartProperties cp) {
        drawCorrelationLine(g, line, x1, x2, y1, y2, colour, label, cp, line.getStyle().getBnd(), line.getStyle().getBnd());
    }

    /**As above, with the boundary symbols at each end (style without a boundary:
     * the boundaries observed in each block).*/
    public static void drawCorrelationLine(SBGraphics g, CorrelationLine line, float x1, float x2, float y1, float y2,
        Color colour, boolean label, ChartProperties cp, Boundary bnd1, Boundary bnd2) {
        // TODO fill: stroke of the style's weight and colour (colour, else line.getColour()); the
        // boundary symbol (dashed for questionable, wavy for unconformable: g.appendBnd) changing
        // halfway from bnd1 to bnd2; label (line.toString(), abbreviated if getLabelAbr) at the
        // style's position, font cp.getFontSize(style.getFontSize()), coloured if colourLabels
        g.setColor(colour != null ? colour : line.getColour());
        g.setStroke(line.getStyle() != null ? line.getStyle().getWeight() : 0.2f);
        g.drawLine(x1, y1, x2, y2);
    }
}

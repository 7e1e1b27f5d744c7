package ixtenix.correlation;

import com.stratadata.model3.event.EventType;
import com.stratadata.model3.scheme.Boundary;

import java.awt.Color;
import java.awt.Font;
import java.awt.geom.Line2D;

import ixtenix.core.ChartProperties;
import ixtenix.graphics.SBGraphics;
import ixtenix.util.DrawingUtils;

import model3.IGDUnitBase;
import model3.SBEvent;
import model3.WellEvent;

/**Draws correlation lines between blocks.*/
public final class CorrDrawUtils {

    private CorrDrawUtils() {
    }

    /**Draws one segment of a line from x1,y1 to x2,y2 in its style (boundary
     * symbol of the style).
     * @param colour null for a line between neighbouring blocks, else (the
     * chart background) a tick towards a farther block: no label
     * @param label draw the style's label*/
    public static void drawCorrelationLine(SBGraphics g, CorrelationLine line, float x1, float x2, float y1, float y2,
        Color colour, boolean label, ChartProperties cp) {
        drawCorrelationLine(g, line, x1, x2, y1, y2, colour, label, cp, line.getStyle().getBnd(), line.getStyle().getBnd());
    }

    /**As above, with the boundary symbols at each end (style without a
     * boundary: the boundaries observed in each block); the symbol changes
     * halfway. Always in the line's colour (ticks must show on the chart).*/
    public static void drawCorrelationLine(SBGraphics g, CorrelationLine line, float x1, float x2, float y1, float y2,
        Color colour, boolean label, ChartProperties cp, Boundary bnd1, Boundary bnd2) {
        CorrLineStyle style = line.getStyle();
        Color c = line.getColour() != null ? line.getColour() : cp.foreground;
        float w = style != null ? style.getWeight() : 0.2f;
        int b1 = bnd1 != null ? bnd1.getDBint() : 0;
        int b2 = bnd2 != null ? bnd2.getDBint() : 0;
        g.setColor(c);
        if (b1 == b2) {
            DrawingUtils.drawBoundary(g, b1, x1, y1, x2, y2, w);
        } else {
            float xm = (x1 + x2) / 2;
            float ym = (y1 + y2) / 2;
            DrawingUtils.drawBoundary(g, b1, x1, y1, xm, ym, w);
            DrawingUtils.drawBoundary(g, b2, xm, ym, x2, y2, w);
        }
        if (label && colour == null && style != null && style.getLabel()) {
            g.setFont(cp.font, Font.PLAIN, cp.getFontSize(style.getFontSize()));
            g.setColor(style.colourLabels() ? c : cp.foreground);
            g.drawHorizontalLineLabel(getLabel(line, style), style.getAlignment(), style.getLabelPosition(), w,
                new Line2D.Float(x1, y1, x2, y2), cp.background);
        }
    }

    /**@return the name of the line's object (abbreviated if the style says
     * so), followed by the event type or unit boundary if the style shows it.*/
    static String getLabel(CorrelationLine line, CorrLineStyle style) {
        Object o = line.getObject();
        String name = o instanceof SBEvent e ? (style.getLabelAbr() && e.getAbr() != null ? e.getAbr() : e.getName())
            : o instanceof IGDUnitBase u ? (style.getLabelAbr() && u.getAbr() != null ? u.getAbr() : u.getName())
            : String.valueOf(o);
        Object type = line.getObjectType();
        if (!style.getShowLabelType() || type == null) {
            return name;
        }
        return name + " " + (type instanceof EventType t ? WellEvent.getType(t) : type.toString().toLowerCase());
    }
}

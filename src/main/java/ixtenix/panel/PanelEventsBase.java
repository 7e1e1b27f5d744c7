package ixtenix.panel;

import com.stratadata.model3.event.EventType;

import java.awt.Color;
import java.sql.SQLException;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;

import ixtenix.block.BlockProperties;
import ixtenix.block.CorrelationPoint;
import ixtenix.core.Chart;
import ixtenix.core.ChartProperties;
import ixtenix.core.PanelOcc;
import ixtenix.core.PanelTemplate;
import ixtenix.graphics.SBGraphics;
import ixtenix.util.ChartObject;

import model3.CompositeStandardEvent;

import util.SBException;

/**
 * Shared layout of event columns (well events, composite standard events): the
 * events become ChartObjects at their y positions, grouped and moved apart so
 * their labels do not overlap; with separate columns the base events go into
 * the second list.
 */
public abstract class PanelEventsBase extends SBPanel implements SBPanelHTML {

    PanelEventsProperties p;
    List<ChartObject> chartObjects, chartObjects2;
    float[] movedPositions, movedPositions2, symbolSizes, symbolSizes2;
    boolean separate;

    protected PanelEventsBase(PanelTemplate template, PanelOcc occ) {
        super(template, occ);
    }

    /**@return the events of the panel as ChartObjects at their (block) y positions.*/
    abstract List<ChartObject> getChartObjects(ChartProperties cp) throws SQLException;

    /**Groups the objects and adds them to chartObjects (and chartObjects2 when separate).*/
    abstract void addEvents(ChartProperties cp, List<ChartObject> objects) throws SQLException;

    /**@return the uppermost y position a label may take.*/
    abstract float gethPosition(ChartProperties cp, BlockProperties bp) throws SBException;

    @Override
    public PanelEventsProperties getProperties() {
        return p;
    }

    @Override
    public void setProperties(PanelProperties pp) {
        if (!(pp instanceof PanelEventsProperties)) {
            throw new IllegalArgumentException("Wrong properties type for " + this + ": " + pp);
        }
        p = (PanelEventsProperties) pp;
        chartObjects = null;
    }

    @Override
    public float getWidth(BlockProperties bp) {
        return p.panelWidth();
    }

    /**The layout is made when drawing (it depends on the font); this clears it.*/
    @Override
    public void setData(ChartProperties cp, double[][] sections) throws SBException, SQLException {
        chartObjects = chartObjects2 = null;
        movedPositions = movedPositions2 = null;
    }

    /**Makes the layout: the grouped events, their symbol sizes and moved label positions.*/
    void setData(ChartProperties cp, BlockProperties bp, double[][] sections, SBGraphics g) throws SQLException, SBException {
        separate = !p.singleColumn();
        chartObjects = new LinkedList<>();
        chartObjects2 = separate ? new LinkedList<>() : null;
        addEvents(cp, getChartObjects(cp));
        float rowHeight = cp.getFontSize(p.fontSize);
        float top = gethPosition(cp, bp);
        float base = top + bp.getHeight();
        symbolSizes = getSymbolSizes(chartObjects, rowHeight);
        movedPositions = getPositions(chartObjects, symbolSizes, top, base);
        if (separate) {
            symbolSizes2 = getSymbolSizes(chartObjects2, rowHeight);
            movedPositions2 = getPositions(chartObjects2, symbolSizes2, top, base);
        }
    }

    private static float[] getSymbolSizes(List<ChartObject> objects, float rowHeight) {
        float[] sizes = new float[objects.size()];
        int i = 0;
        for (ChartObject co : objects) {
            sizes[i++] = rowHeight * (co.getO() instanceof List<?> l ? Math.max(1, l.size()) : 1);
        }
        return sizes;
    }

    private static float[] getPositions(List<ChartObject> objects, float[] sizes, float top, float base) {
        float[] pos = new float[objects.size()];
        int i = 0;
        for (ChartObject co : objects) {
            pos[i++] = co.getyPos();
        }
        if (pos.length > 1) {
            moveSamplePositions(pos.length, pos, sizes, top, base);
        }
        return pos;
    }

    /**Draws the events of one ChartObject: symbol at the true position, joined to the
     * label rows at the moved position (index into movedPositions, or movedPositions2
     * for base events in separate columns); adds correlation points to lines.*/
    void drawEvents(SBGraphics g, ChartProperties cp, Chart.Mode mode, float x, float y, int index, ChartObject co,
            char units, HashSet<CorrelationPoint> lines) {
        // TODO fill: event symbol (triangle by type, getEventColor, confidence stroke), tie line, name/abbr (p.showType, p.showDepths
        // in units, cmpStd age), comments column when p.showCommentsColumn
    }

    /**@return the vertical label offset of an event type: tops above, bases below.*/
    float getEvTypeOffset(EventType type, float fontSize) {
        return switch (type) {
            case TOP -> -fontSize / 2;
            case BASE -> fontSize / 2;
            default -> 0;
        };
    }

    Color getEventColor(CompositeStandardEvent event, ChartProperties cp) {
        Color c = p.useColours() ? p.getColor(event.getDisc()) : null;
        return getConfidenceColor(event.getConfidence(), c != null ? c : cp.foreground);
    }
}

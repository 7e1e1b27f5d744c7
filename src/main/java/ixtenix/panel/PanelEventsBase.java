package ixtenix.panel;

import com.stratadata.model3.event.EventType;

import java.awt.Color;
import java.awt.Font;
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
import model3.SBEvent;
import model3.WellEvent;

import util.SB;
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
    abstract List<ChartObject> getChartObjects(ChartProperties cp) throws SQLException, SBException;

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
     * for base events in separate columns); events on correlation lines take their colour.*/
    void drawEvents(SBGraphics g, ChartProperties cp, Chart.Mode mode, float x, float y, int index, ChartObject co,
            char units, HashSet<CorrelationPoint> lines) {
        List<?> events = (List<?>) co.getO();
        boolean second = separate && getType(events.get(0)) == EventType.BASE;
        float cw = separate ? p.columnWidth / 2 : p.columnWidth, cx = x + (second ? cw : 0);
        float y0 = y + getPanelHeaderHeight(cp, mode), rh = cp.getFontSize(p.fontSize), s = rh * 0.6f;
        float yt = y0 + co.getyPos(), ym = y0 + (second ? movedPositions2 : movedPositions)[index];
        g.setFont(cp.font, Font.PLAIN, rh);
        g.setStroke(0.1f);
        g.setColor(cp.foreground);
        g.drawLine(cx, yt, cx + 1, yt);
        g.drawLine(cx + 1, yt, cx + 2, ym);
        g.drawLine(cx + 2, ym, cx + 2, ym + (events.size() - 1) * rh);
        for (int j = 0; j < events.size(); j++) {
            Object ev = events.get(j);
            EventType type = getType(ev);
            SBEvent sbe;
            Color c;
            String label, comments;
            if (ev instanceof WellEvent we) {
                sbe = we.getEvent();
                c = p.useColours() ? p.getColor(we.getDiscipline()) : cp.foreground;
                c = p.confidence ? getConfidenceColor(we.getConfidence(), c) : c;
                double age = p.showCmpStdAge && p.getCmpStd() != null ? p.getCmpStd().getAge(sbe.getEvID(), type) : Double.NaN;
                label = (p.showDepths ? SB.getDepthString((float) co.getCorrDepth(), units, 1) + " " : "") + getLabel(sbe, type)
                        + (we.getQualifier() != null && !we.getQualifier().isEmpty() ? " " + we.getQualifier() : "")
                        + (Double.isNaN(age) ? "" : " (" + cp.ageFormat.toAgeString(age, 2) + ")");
                comments = we.getComments();
            } else {
                CompositeStandardEvent ce = (CompositeStandardEvent) ev;
                sbe = ce.getEvent();
                c = getEventColor(ce, cp);
                label = (p.showDepths ? cp.ageFormat.toAgeString(p.getCmpStd().getAge(ce.getCSU()), 2) + " " : "")
                        + getLabel(sbe, type);
                comments = ce.getComments();
            }
            if (lines != null) {
                for (CorrelationPoint cpt : lines) {
                    if (cpt.line().getObject() == sbe && cpt.line().getObjectType() == type) {
                        c = cpt.line().getColour();
                    }
                }
            }
            float yr = ym + j * rh, sx = cx + 2.2f;
            float[] ys = switch (type) {
                case TOP -> new float[]{yr - s / 2, yr + s / 2, yr - s / 2};
                case BASE -> new float[]{yr + s / 2, yr - s / 2, yr + s / 2};
                default -> new float[]{yr - s / 2, yr + s / 2, yr};
            };
            g.setColor(c);
            g.fillPolygon(new float[]{sx, sx, sx + s}, ys, 3, c);
            g.drawString(label, sx + s + 0.4f, yr + g.stringHeightSB() / 2, cx + cw - sx - s - 0.6f, SBGraphics.ALIGN_LEFT, true);
            if (p.showCommentsColumn && comments != null && !comments.isBlank()) {
                g.drawString(comments, x + p.columnWidth + 0.5f, yr + g.stringHeightSB() / 2, p.commentsColumnWidth - 1,
                        SBGraphics.ALIGN_LEFT, true);
            }
        }
        g.setColor(cp.foreground);
    }

    private static EventType getType(Object event) {
        return event instanceof WellEvent we ? we.getTypeObj() : ((CompositeStandardEvent) event).getType();
    }

    /**@return the event name or abbreviation (p.abrs, with the name if p.eventNames), after its type if p.showType.*/
    private String getLabel(SBEvent e, EventType type) {
        boolean abr = p.abrs && e.getAbr() != null && !e.getAbr().isEmpty();
        return (p.showType ? type.getDescr() + " " : "") + (abr ? e.getAbr() + (p.eventNames ? " " + e.getName() : "") : e.getName());
    }

    /**@return the event whose label row (as drawn by drawEvents) is at x, y, or null.*/
    Object getEventAt(float x, float y, ChartProperties cp, float zoom) {
        boolean second = separate && x > p.columnWidth / 2;
        List<ChartObject> objects = second ? chartObjects2 : chartObjects;
        float[] moved = second ? movedPositions2 : movedPositions;
        float rh = cp.getFontSize(p.fontSize);
        for (int i = 0; objects != null && moved != null && i < objects.size(); i++) {
            List<?> events = (List<?>) objects.get(i).getO();
            int j = Math.round((y - moved[i]) / rh);
            if (j >= 0 && j < events.size() && Math.abs(y - moved[i] - j * rh) < Math.max(rh / 2, 1 / zoom)) {
                return events.get(j);
            }
        }
        return null;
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

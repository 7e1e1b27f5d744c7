/*
 * Builds and draws the events column of a well block. getChartObjects reads the events of the
 * block's interpretation, or three sample events when the block has no well, keeps those that pass
 * use and the block's depth range, and sorts them by depth. The base class layout then groups them
 * through addEvents and moves their labels apart, and draw paints each group with drawEvents. The
 * events list from the last load is what the workspace-copy and HTML methods read.
 */
package ixtenix.panel;

import com.stratadata.model3.Discipline;
import com.stratadata.model3.event.EventType;
import com.stratadata.model3.scheme.Confidence;

import java.awt.Color;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.EnumMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import ixtenix.block.BlockProperties;
import ixtenix.block.CorrelationPoint;
import ixtenix.block.WellBlock;
import ixtenix.core.Chart;
import ixtenix.core.ChartProperties;
import ixtenix.core.PanelOcc;
import ixtenix.core.PanelTemplate;
import ixtenix.correlation.CorrelationType;
import ixtenix.graphics.SBGraphics;
import ixtenix.util.ChartObject;
import ixtenix.util.ChartObjectCompareDepth;

import model3.CompositeStandard;
import model3.DataType;
import model3.SBEvent;
import model3.SBdb;
import model3.Sample;
import model3.Well;
import model3.WellEvent;
import model3.WellInterp;
import model3.WsWell;

import util.SBException;

/**Events column of a well block: the interpretation's events (tops, bases, singles) at their sample depths.*/
public class PanelEvents extends PanelEventsBase {

    private final WellBlock block;
    /**The events shown, as last loaded.*/
    private final List<WellEvent> events = new ArrayList<>();

    PanelEvents(PanelTemplate template, WellBlock block, PanelOcc occ) {
        // Without an occurrence, a new PanelOcc is made from the template's ID; the template's
        // properties must be PanelEventsProperties or the cast fails.
        super(template, occ != null ? occ : new PanelOcc(template.getID()));
        this.block = block;
        p = (PanelEventsProperties) template.getProperties();
    }

    @Override
    public WellBlock getBlock() {
        return block;
    }

    @Override
    public float draw(SBGraphics g, float x, float y, ChartProperties cp, BlockProperties bp, Chart.Mode mode,
            EnumMap<CorrelationType, HashSet<CorrelationPoint>> cLines) {
        // Events are placed below the panel header.
        float top = y + getPanelHeaderHeight(cp, mode);
        try {
            // The layout is rebuilt on each draw because it depends on the font, so label
            // positions always match the current graphics.
            setData(cp, bp, null, g);
            g.setColor(cp.foreground);
            g.setStroke(0.1f);
            // Separator between the events column and the comments column.
            if (p.showCommentsColumn) {
                g.drawLine(x + p.columnWidth, top, x + p.columnWidth, top + block.getHeight());
            }
            // With the block's own properties the clip starts at the top; for another depth range
            // it starts at the scaled depth of that range's upper bound (min when normal, max when
            // reversed).
            g.setClip(x, top + (bp == block.getProp() ? 0 : block.scaleDepth(bp.getNormal() ? bp.getMin() : bp.getMax())),
                    getWidth(bp), bp.getHeight());
            for (int k = 0; k < 2; k++) {
                // Pass 0 draws the first column and pass 1 the second; chartObjects2 is null in
                // single-column layout and the loop guard skips it.
                List<ChartObject> objects = k == 0 ? chartObjects : chartObjects2;
                for (int i = 0; objects != null && i < objects.size(); i++) {
                    double depth = objects.get(i).getCorrDepth();
                    // For another range only groups whose depth lies in [min, max] inclusive are
                    // drawn; i is passed on so drawEvents finds the matching moved position.
                    if (bp == block.getProp() || depth >= bp.getMin() && depth <= bp.getMax()) {
                        drawEvents(g, cp, mode, x, y, i, objects.get(i), bp.getUnits(), cLines.get(CorrelationType.EVENT));
                    }
                }
            }
        } catch (SQLException | SBException | RuntimeException e) {
            handleException(g, x, y, cp, bp, e);
        } finally {
            // The clip is cleared even after a failure so later panels are not clipped.
            g.clearClip();
        }
        // Returns the panel's right edge, where the next panel starts.
        return x + getWidth(bp);
    }

    /**Loads the events (for workspace copies and HTML); the layout is made when drawing.*/
    @Override
    public void setData(ChartProperties cp, double[][] sections) throws SBException, SQLException {
        // The base call clears the layout; reloading here fills the events list even when the
        // panel is never drawn.
        super.setData(cp, sections);
        getChartObjects(cp);
    }

    @Override
    List<ChartObject> getChartObjects(ChartProperties cp) throws SQLException, SBException {
        // Cleared so the list holds only this load's events.
        events.clear();
        Well well = block.getWell();
        List<ChartObject> list = new ArrayList<>();
        List<WellEvent> all = well == null ? getTemplateEvents() : null;
        if (well != null) {
            WellInterp wi = well.getInterp(getInterpID(block));
            // The interpretation is loaded before its events are read, and this panel observes it
            // weakly.
            well.loadInterp(wi);
            wi.addWeakObserver(this);
            all = wi.getEvents();
        }
        for (WellEvent ev : all) {
            // Events without a sample have no depth and are skipped.
            if (ev.getSample() == null || !use(ev)) {
                continue;
            }
            // Well depths are corrected as the chart properties ask; template events use the raw
            // sample depth and skip the range check.
            double depth = well != null ? well.getDepth(ev.getSample(), cp.correctDepths, cp.correctCuttings) : ev.getSample().getDepth();
            if (well == null || depth >= block.getTopDepth() && depth <= block.getBaseDepth()) {
                ChartObject<WellEvent> co = new ChartObject<>(ev, block.scaleDepth((float) depth));
                co.setCorrDepth(depth);
                list.add(co);
                events.add(ev);
            }
        }
        // Sorted by depth so addEvents can group neighbours.
        list.sort(new ChartObjectCompareDepth());
        return list;
    }

    /**@return whether the properties let the event through: discipline, category, type, confidence and
     * presence in the composite standard.*/
    private boolean use(WellEvent ev) {
        // A missing confidence counts as 0; the value must lie within [minUnconfidence,
        // maxUnconfidence].
        int conf = ev.getConfidence() != null ? ev.getConfidence().getDBint() : 0;
        if (!p.plotEventDisc(ev.getDiscipline()) || !p.plotEventCategory(ev.getEvent().getCatMnem())
                || !p.plotEventType(ev.getCharType()) || conf > p.maxUnconfidence || conf < p.minUnconfidence) {
            return false;
        }
        CompositeStandard std = p.getCmpStd();
        if (std == null || p.cmpStdExclude() == PanelEventsProperties.EventFilter.INCLUDE_ALL) {
            return true;
        }
        // An event is in the standard when both its event ID and its type match.
        boolean inStd = std.getEvents(true).stream()
                .anyMatch(e -> e.getEvID() == ev.getEvent().getEvID() && e.getType() == ev.getTypeObj());
        // INCLUDE_ONLY_CMPSTDEV keeps events in the standard; any other filter value keeps only
        // events not in it.
        return inStd == (p.cmpStdExclude() == PanelEventsProperties.EventFilter.INCLUDE_ONLY_CMPSTDEV);
    }

    private List<WellEvent> getTemplateEvents() {
        // The block must supply at least four template samples, as index 3 is read.
        List<Sample> s = block.getTemplateSamples();
        SBdb db = getDb();
        return List.of(
                new WellEvent(new SBEvent(db, 0, 0, "Event A", "EVA", null), EventType.TOP, s.get(0), Discipline.MICRO,
                        Confidence.CONFIDENT, null, null, null, null),
                new WellEvent(new SBEvent(db, 0, 0, "Event B", "EVB", null), EventType.BASE, s.get(1), Discipline.NANNO,
                        Confidence.PROBABLE, null, null, null, null),
                new WellEvent(new SBEvent(db, 0, 0, "Event C", "EVC", null), EventType.SINGLE, s.get(3), Discipline.PALY,
                        Confidence.CONFIDENT, null, null, null, "comment"));
    }

    /**Groups consecutive events of the same type at the same position (as PanelCompositeStandard.addEvents);
     * bases go into the second column when separate.*/
    @Override
    void addEvents(ChartProperties cp, List<ChartObject> objects) {
        LinkedList<WellEvent> group = null;
        float ypos = 0;
        for (ChartObject co : objects) {
            WellEvent ev = (WellEvent) co.getO();
            // A new group starts on a type change or when the position is 0.1 or more from the
            // group's first position: tops at 10.0 and 10.05 share a group, tops at 10.0 and 10.1
            // do not.
            if (group == null || ev.getTypeObj() != group.getLast().getTypeObj() || Math.abs(co.getyPos() - ypos) >= 0.1) {
                group = new LinkedList<>();
                ypos = co.getyPos();
                ChartObject<List<WellEvent>> gco = new ChartObject<>(group, ypos);
                gco.setCorrDepth(co.getCorrDepth());
                (separate && ev.getTypeObj() == EventType.BASE ? chartObjects2 : chartObjects).add(gco);
            }
            group.add(ev);
        }
    }

    @Override
    float gethPosition(ChartProperties cp, BlockProperties bp) throws SBException {
        // Labels may rise no higher than the scaled top of the range plus half a row.
        return block.scale(bp.getMin(), bp.getScaleType(), block.getScaleConverter()) + cp.getFontSize(p.fontSize) / 2;
    }

    @Override
    public Object getObject(float x, float y, ChartProperties cp, BlockProperties bp, float zoom) {
        // Hits are found on the label rows, not the symbols.
        return getEventAt(x, y, cp, zoom);
    }

    @Override
    public String getTooltip(float x, float y, ChartProperties cp, BlockProperties bp, float zoom) {
        Object o = getObject(x, y, cp, bp, zoom);
        // Only well events give a tooltip.
        return o instanceof WellEvent we ? we.toString(true, true, true, bp.getUnits(), true, true) : null;
    }

    @Override
    protected String getCaption() {
        return getPanelType().getNoun();
    }

    @Override
    public boolean drawsLines(CorrelationType type) {
        return type == CorrelationType.EVENT;
    }

    @Override
    public void fillWorkspaceWellData(SBdb ws, Set<Integer> dataTypes) throws SQLException, SBException {
        // Nothing is copied when the last load found no events.
        if (!events.isEmpty()) {
            WsWell wsWell = (WsWell) ws.getWell(block.getWell().getWellID());
            wsWell.getAddInterp(ws.fillInterp(getDb().getInterp(getInterpID(block))))
                    .fillEvents(wsWell, true, events.toArray(new WellEvent[0]));
            // Records that event data was written to the workspace.
            dataTypes.add(DataType.EVENTS);
        }
    }

    @Override
    public int addSamples(LinkedList<Sample> samples, ChartProperties cp) {
        // Each sample is merged once, however many events it carries.
        return SBPanelHTML.mergeSamples(samples, events.stream().map(WellEvent::getSample).distinct().toList());
    }

    @Override
    public String getRowString(LinkedList<Sample> samples, int index, ChartProperties cp) {
        // The cell lists every loaded event whose sample is the same object as the row's sample,
        // one per line, in its discipline colour when colours are used.
        return "<td>" + events.stream().filter(ev -> ev.getSample() == samples.get(index)).map(ev -> {
            Color c = p.useColours() ? p.getColor(ev.getDiscipline()) : null;
            return (c != null ? SBPanelHTML.getHTMLFontColour(c) : "") + ev.toString(p.showType, false, true) + (c != null ? "</font>" : "");
        }).collect(Collectors.joining("<br>")) + "</td>";
    }

    @Override
    public String toString() {
        return getCaption();
    }
}

package ixtenix.panel;

import java.sql.SQLException;
import java.util.EnumMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;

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

import model3.Sample;

import util.SBException;

/**Events column of a well block: the interpretation's events (tops, bases, singles) at their sample depths.*/
public class PanelEvents extends PanelEventsBase {

    private final WellBlock block;

    PanelEvents(PanelTemplate template, WellBlock block, PanelOcc occ) {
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
        try {
            setData(cp, bp, null, g);
            // TODO fill: as PanelCompositeStandard.draw: comments column divider, then drawEvents for each
            // ChartObject of chartObjects (and chartObjects2 when separate), with cLines.get(EVENT)
        } catch (SQLException | SBException | RuntimeException e) {
            handleException(g, x, y, cp, bp, e);
        }
        return x + getWidth(bp);
    }

    @Override
    List<ChartObject> getChartObjects(ChartProperties cp) throws SQLException {
        // TODO fill: the events of the interpretation getInterpID(block) that p lets through (plotEventDisc,
        // plotEventCategory, plotEventType, confidence, composite standard filter p.cmpStdExclude()), as
        // ChartObject<WellEvent> at block.scaleDepth of their sample depth (corrected per cp), sorted by depth
        return new LinkedList<>();
    }

    @Override
    void addEvents(ChartProperties cp, List<ChartObject> objects) throws SQLException {
        // TODO fill: group consecutive events of the same type at the same depth into ChartObject<List<WellEvent>>
        // (as PanelCompositeStandard.addEvents); base events into chartObjects2 when separate
    }

    @Override
    float gethPosition(ChartProperties cp, BlockProperties bp) throws SBException {
        return block.scale(bp.getMin(), bp.getScaleType(), block.getScaleConverter()) + cp.getFontSize(p.fontSize) / 2;
    }

    @Override
    public Object getObject(float x, float y, ChartProperties cp, BlockProperties bp, float zoom) {
        // TODO fill: the WellEvent whose label row is at y (as PanelCompositeStandard.getObject)
        return null;
    }

    @Override
    public String getTooltip(float x, float y, ChartProperties cp, BlockProperties bp, float zoom) {
        Object o = getObject(x, y, cp, bp, zoom);
        return o != null ? o.toString() : null;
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
    public int addSamples(LinkedList<Sample> samples, ChartProperties cp) {
        // TODO fill: merge the samples of the panel's events into the depth-sorted list; return their number
        return 0;
    }

    @Override
    public String getRowString(LinkedList<Sample> samples, int index, ChartProperties cp) {
        // TODO fill: "<td>" + names of the events at samples.get(index) + "</td>"
        return "<td></td>";
    }

    @Override
    public String toString() {
        return getCaption();
    }
}

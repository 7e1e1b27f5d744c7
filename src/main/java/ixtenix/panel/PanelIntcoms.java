package ixtenix.panel;

import java.sql.SQLException;
import java.util.EnumMap;
import java.util.HashSet;
import java.util.Iterator;

import ixtenix.block.BlockProperties;
import ixtenix.block.CorrelationPoint;
import ixtenix.block.WellBlock;
import ixtenix.core.Chart;
import ixtenix.core.ChartProperties;
import ixtenix.core.PanelOcc;
import ixtenix.core.PanelTemplate;
import ixtenix.correlation.CorrelationType;
import ixtenix.graphics.SBGraphics;

import util.SBException;

/**Interval comments column: the interpretation's interval comments, boxed between their top and base depths.*/
public class PanelIntcoms extends WellColumnPanel<PanelIntcomsProperties> {

    PanelIntcoms(PanelTemplate template, WellBlock block, PanelOcc occ) {
        super(template, block, occ, PanelIntcomsProperties.class);
    }

    @Override
    public float draw(SBGraphics g, float x, float y, ChartProperties cp, BlockProperties bp, Chart.Mode mode,
            EnumMap<CorrelationType, HashSet<CorrelationPoint>> cLines) {
        // TODO fill: drawCommentColumn(iterator of the loaded comments, ...)
        return x + getWidth(bp);
    }

    @Override
    public float getWidth(BlockProperties bp) {
        return p.panelWidth;
    }

    @Override
    public Object getObject(float x, float y, ChartProperties cp, BlockProperties bp, float zoom) {
        // TODO fill: the comment (Intcom) at y
        return null;
    }

    @Override
    public void setData(ChartProperties cp, double[][] sections) throws SBException, SQLException {
        // TODO fill: read the interpretation's interval comments (WellInterp.getIntcoms) within the block range
    }

    /**Draws comment boxes (Intcom, or Intcom.Builder for templates) between their top and base depths,
     * text shrunk (ip.shrinkText) or cut to fit, with depths if ip.showDepths.*/
    static void drawCommentColumn(Iterator<?> comments, SBGraphics g, WellBlock block, ChartProperties cp,
            BlockProperties bp, PanelIntcomsProperties ip, float x, float y) {
        // TODO fill: for each comment in the block range: box from scaled top to base depth, ip.panelWidth wide,
        // text in cp.getFontSize(ip.fontSize)
    }
}

package ixtenix.panel;

import java.sql.SQLException;
import java.util.EnumMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;

import ixtenix.block.BlockProperties;
import ixtenix.block.ChartBlock;
import ixtenix.block.CorrelationPoint;
import ixtenix.block.WellBlock;
import ixtenix.core.Chart;
import ixtenix.core.ChartProperties;
import ixtenix.core.PanelOcc;
import ixtenix.core.PanelTemplate;
import ixtenix.correlation.CorrelationType;
import ixtenix.graphics.SBGraphics;

import model3.LithBase;
import model3.SBdb;
import model3.Sample;

import util.SBException;

/**Interval lithology column: the well's lithology intervals as patterns, with qualifiers and grain size.*/
public class PanelIntLith extends WellColumnPanel<PanelIntLithProperties> {

    PanelIntLith(PanelTemplate template, WellBlock block, PanelOcc occ) {
        super(template, block, occ, PanelIntLithProperties.class);
    }

    @Override
    public float draw(SBGraphics g, float x, float y, ChartProperties cp, BlockProperties bp, Chart.Mode mode,
            EnumMap<CorrelationType, HashSet<CorrelationPoint>> cLines) {
        // TODO fill: drawLithology of the loaded intervals, then the grain size column if shown
        return x + getWidth(bp);
    }

    @Override
    public float getWidth(BlockProperties bp) {
        return p.width + p.grainSizeColumn.width();
    }

    @Override
    public Object getObject(float x, float y, ChartProperties cp, BlockProperties bp, float zoom) {
        // TODO fill: the lithology interval at y
        return null;
    }

    @Override
    public void setData(ChartProperties cp, double[][] sections) throws SBException, SQLException {
        // TODO fill: read the well's lithology intervals (Well.getLithIntervals), or initTemplateLithology for templates
    }

    /**Draws lithology intervals between topDepth and baseDepth of wellBlock's scale: pattern boxes width wide,
     * a grain size profile grainSizeWidth wide (0: none), Dunham names if dunham, highlight outlined.*/
    static void drawLithology(SBGraphics g, float x, float y, ChartProperties cp, BlockProperties bp, Chart.Mode mode,
            List<LithBase> lithology, float width, float grainSizeWidth, WellBlock wellBlock, boolean dunham,
            LithBase highlight, float topDepth, float baseDepth, ChartBlock block) throws SQLException {
        // TODO fill: y0 = y + block's panel header height; per interval clip to top/base, core.LithologyPattern fill,
        // outline, qualifiers; put the lithologies into cp.getKeyData()
    }

    /**Fills lith with demo intervals for template previews, between the samples' depths (null: the template depths).*/
    static void initTemplateLithology(SBdb sbdb, LinkedList<LithBase> lith, List<Sample> samples) throws SQLException, SBException {
        // TODO fill: a few LithIntervals of common lithologies (from sbdb) spanning the template depth range
    }
}

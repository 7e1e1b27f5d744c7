package ixtenix.panel;

import java.sql.SQLException;
import java.util.EnumMap;
import java.util.HashSet;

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

/**Cores column: the cored intervals of the well.*/
public class PanelCores extends WellColumnPanel<PanelCoresProperties> {

    PanelCores(PanelTemplate template, WellBlock block, PanelOcc occ) {
        super(template, block, occ, PanelCoresProperties.class);
    }

    @Override
    public float draw(SBGraphics g, float x, float y, ChartProperties cp, BlockProperties bp, Chart.Mode mode,
            EnumMap<CorrelationType, HashSet<CorrelationPoint>> cLines) {
        // TODO fill: a box per cored interval (hatched where recovered), core number, top/base depths if p.depths
        return x + getWidth(bp);
    }

    @Override
    public float getWidth(BlockProperties bp) {
        return p.width;
    }

    @Override
    public Object getObject(float x, float y, ChartProperties cp, BlockProperties bp, float zoom) {
        // TODO fill: the core interval at y
        return null;
    }

    @Override
    public void setData(ChartProperties cp, double[][] sections) throws SBException, SQLException {
        // TODO fill: read the well's core intervals within the block range (data sections)
    }
}

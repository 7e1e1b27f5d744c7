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

/**Sequence stratigraphy column: the surface picks of the interpretation (SB, MFS, TS ...), with their systems tracts.*/
public class PanelSQPicks extends WellColumnPanel<PanelSQPicksProperties> {

    PanelSQPicks(PanelTemplate template, WellBlock block, PanelOcc occ) {
        super(template, block, occ, PanelSQPicksProperties.class);
    }

    @Override
    public float draw(SBGraphics g, float x, float y, ChartProperties cp, BlockProperties bp, Chart.Mode mode,
            EnumMap<CorrelationType, HashSet<CorrelationPoint>> cLines) {
        // TODO fill: a line and symbol per pick at its sample depth (coloured by surface type), names (p.showNames) and surface ages (p.showAges); add points to cLines for SURFACE
        return x + getWidth(bp);
    }

    @Override
    public float getWidth(BlockProperties bp) {
        return p.width;
    }

    @Override
    public Object getObject(float x, float y, ChartProperties cp, BlockProperties bp, float zoom) {
        // TODO fill: the SQPick at y
        return null;
    }

    @Override
    public void setData(ChartProperties cp, double[][] sections) throws SBException, SQLException {
        // TODO fill: read getInterp of getInterpID(block): its SQPicks within the data sections
    }

    @Override
    public boolean drawsLines(CorrelationType type) {
        return type == CorrelationType.SURFACE;
    }
}

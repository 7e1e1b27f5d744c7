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

/**Casing column: the casing strings of the well, with their shoe depths.*/
public class PanelCasing extends WellColumnPanel<PanelCasingProperties> {

    PanelCasing(PanelTemplate template, WellBlock block, PanelOcc occ) {
        super(template, block, occ, PanelCasingProperties.class);
    }

    @Override
    public float draw(SBGraphics g, float x, float y, ChartProperties cp, BlockProperties bp, Chart.Mode mode,
            EnumMap<CorrelationType, HashSet<CorrelationPoint>> cLines) {
        // TODO fill: casing string lines down to each shoe with the shoe symbol, size label and shoe depth if p.depths
        return x + getWidth(bp);
    }

    @Override
    public float getWidth(BlockProperties bp) {
        return p.width;
    }

    @Override
    public Object getObject(float x, float y, ChartProperties cp, BlockProperties bp, float zoom) {
        // TODO fill: the casing at y
        return null;
    }

    @Override
    public void setData(ChartProperties cp, double[][] sections) throws SBException, SQLException {
        // TODO fill: read the well's casing shoes within the block range
    }
}

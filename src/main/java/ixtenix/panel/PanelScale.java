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

/**Depth scale column: depth ticks and labels of the block's scale (MD, TVD, TWT or age).*/
public class PanelScale extends WellColumnPanel<PanelScaleProperties> {

    PanelScale(PanelTemplate template, WellBlock block, PanelOcc occ) {
        super(template, block, occ, PanelScaleProperties.class);
    }

    @Override
    public float draw(SBGraphics g, float x, float y, ChartProperties cp, BlockProperties bp, Chart.Mode mode,
            EnumMap<CorrelationType, HashSet<CorrelationPoint>> cLines) {
        // TODO fill: ticks and labels (util.TickScheme on block scale and units, alternative units if p.alternativeUnits), total depth (p.TD) and sea bed (p.seaBed, drawSeaBed) marks
        return x + getWidth(bp);
    }

    @Override
    public float getWidth(BlockProperties bp) {
        return p.width;
    }

    @Override
    public Object getObject(float x, float y, ChartProperties cp, BlockProperties bp, float zoom) {
        // TODO fill: the depth (or age) at y, as a string
        return null;
    }

    @Override
    public void setData(ChartProperties cp, double[][] sections) throws SBException, SQLException {
        // nothing to load: the scale comes from the block
    }
}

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

/**Biostratigraphic comments column: the comments of the analyses (by discipline and analyst) at their sample depths.*/
public class PanelBiocoms extends WellColumnPanel<PanelBiocomsProperties> {

    PanelBiocoms(PanelTemplate template, WellBlock block, PanelOcc occ) {
        super(template, block, occ, PanelBiocomsProperties.class);
    }

    @Override
    public float draw(SBGraphics g, float x, float y, ChartProperties cp, BlockProperties bp, Chart.Mode mode,
            EnumMap<CorrelationType, HashSet<CorrelationPoint>> cLines) {
        // TODO fill: comment text boxes at the sample positions (moved apart), with sample name (p.drawSamples), analyst (p.drawAnalyst) and depths (p.showDepths)
        return x + getWidth(bp);
    }

    @Override
    public float getWidth(BlockProperties bp) {
        return p.panelWidth;
    }

    @Override
    public Object getObject(float x, float y, ChartProperties cp, BlockProperties bp, float zoom) {
        // TODO fill: the analysis (Smpdtl) whose comment box is at y
        return null;
    }

    @Override
    public void setData(ChartProperties cp, double[][] sections) throws SBException, SQLException {
        // TODO fill: collect the analyses (Smpdtl) of the block's samples whose discipline p.useDisc and analyst p.useAnalyst, with comments
    }
}

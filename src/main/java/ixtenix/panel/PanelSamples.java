package ixtenix.panel;

import java.sql.SQLException;
import java.util.EnumMap;
import java.util.HashSet;
import java.util.LinkedList;

import ixtenix.block.BlockProperties;
import ixtenix.block.CorrelationPoint;
import ixtenix.block.WellBlock;
import ixtenix.core.Chart;
import ixtenix.core.ChartProperties;
import ixtenix.core.PanelOcc;
import ixtenix.core.PanelTemplate;
import ixtenix.correlation.CorrelationType;
import ixtenix.graphics.SBGraphics;

import model3.Sample;
import model3.Smpdtl;

import util.SBException;

/**Samples column: a label (and type symbol, depth range) per sample of the well, moved apart to stay legible.*/
public class PanelSamples extends WellColumnPanel<PanelSamplesProperties> implements SBPanelHTML {

    PanelSamples(PanelTemplate template, WellBlock block, PanelOcc occ) {
        super(template, block, occ, PanelSamplesProperties.class);
    }

    @Override
    public float draw(SBGraphics g, float x, float y, ChartProperties cp, BlockProperties bp, Chart.Mode mode,
            EnumMap<CorrelationType, HashSet<CorrelationPoint>> cLines) {
        // TODO fill: per sample: type symbol (p.drawSymbols), range bar (p.drawRange), label at the moved position
        // joined by a tie line to the true depth, depth text (p.showDepths)
        return x + getWidth(bp);
    }

    @Override
    public float getWidth(BlockProperties bp) {
        return p.width;
    }

    @Override
    public Object getObject(float x, float y, ChartProperties cp, BlockProperties bp, float zoom) {
        // TODO fill: the sample whose label is at y
        return null;
    }

    @Override
    public void setData(ChartProperties cp, double[][] sections) throws SBException, SQLException {
        // TODO fill: the well's samples (corrected depths per cp) of the types p.useSampleType, within the block
        // range; positions scaled, then moveSamplePositions(cp, sections, block, ...) if p.moveSamplePositions
    }

    @Override
    public int addSamples(LinkedList<Sample> samples, ChartProperties cp) {
        // TODO fill: merge the panel's samples into the depth-sorted list; return their number
        return 0;
    }

    @Override
    public String getRowString(LinkedList<Sample> samples, int index, ChartProperties cp) {
        // TODO fill: "<td>name, depth</td>" if samples.get(index) is one of the panel's, else "<td></td>"
        return "<td></td>";
    }

    /**Moves the scaled sample positions pos apart (label size each) within each data section of the block,
     * so that labels do not overlap; samples (or the analyses' samples) give the depths of pos.*/
    public static void moveSamplePositions(ChartProperties cp, double[][] sections, WellBlock block, float[] pos,
            Sample[] samples, Smpdtl[] smpdtls, float size) throws SQLException, SBException {
        // TODO fill: group the positions by section (sample depth within [sections[i][0], sections[i][1]]), and per
        // group call moveSamplePositions(n, pos, size, scaled section top, scaled section base)
    }
}

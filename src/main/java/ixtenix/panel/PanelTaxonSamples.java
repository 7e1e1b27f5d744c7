package ixtenix.panel;

import java.sql.SQLException;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;

import ixtenix.block.BlockProperties;
import ixtenix.block.CorrelationPoint;
import ixtenix.core.Chart;
import ixtenix.core.ChartProperties;
import ixtenix.graphics.SBGraphics;

import model3.Sample;

import util.SBException;

/**Samples inner panel of a taxon panel: a label per analysis at the parent's (moved) sample positions,
 * barren marks and, optionally, the analyst column in the analysts' colours.*/
public class PanelTaxonSamples extends PanelTaxonBase {

    private String[] sampleStrings = new String[0];
    private PanelTaxonGroup.AnalysisInfo[] analysisInfo = new PanelTaxonGroup.AnalysisInfo[0];
    /**Whether some positions were moved: labels are then tied to their true depths by dog-leg lines.*/
    private boolean hasDogLegs;

    PanelTaxonSamples(PanelTaxonGroup parent, PanelTaxonOcc occ) {
        super(parent, occ);
    }

    private PanelTaxonSamplesProperties p() {
        return (PanelTaxonSamplesProperties) getPanelTaxonOcc().getProperties();
    }

    @Override
    PanelTaxonPropertiesBase getPanelTaxonProperties() {
        return p();
    }

    /**Sets the labels of the first n samples (one per analysis plotted).*/
    void setSampleStrings(int n, LinkedList<Sample> samples, ChartProperties cp) {
        sampleStrings = samples.stream().limit(n).map(Sample::toString).toArray(String[]::new);
    }

    void setAnalystStrings(PanelTaxonGroup.AnalysisInfo[] info, ChartProperties cp) {
        analysisInfo = info;
    }

    void completeSampleString(boolean hasDogLegs) {
        this.hasDogLegs = hasDogLegs;
    }

    @Override
    float draw(SBGraphics g, float x, float y, ChartProperties cp, BlockProperties bp, Chart.Mode mode,
            int firstSample, int lastSample, Integer iKey, HashSet<CorrelationPoint> eventLines,
            List<String> overplotStackSubHeaders, float headerKeyHeight) {
        // TODO fill: for samples firstSample..lastSample: label at parent.getSamplePosition(i) (dog-leg tie line to
        // parent.origSamplePosition if hasDogLegs), barren mark (p().plotBarren, parent.barren), depth range bar,
        // analyst string in its colour (p().analystPanel / p().analystColours)
        return x + getWidth(bp);
    }

    @Override
    public float getWidth(BlockProperties bp) {
        return p().panelSamplesProperties.width;
    }

    @Override
    Object getObject(float x, float y, ChartProperties cp, BlockProperties bp, float zoom) {
        return parent.getSample(y, zoom, bp, null);
    }

    @Override
    public String getTooltip(float x, float y, ChartProperties cp, BlockProperties bp, float zoom) {
        Object o = getObject(x, y, cp, bp, zoom);
        return o != null ? o.toString() : null;
    }

    @Override
    void setData(ChartProperties cp, double[][] sections) throws SQLException, SBException {
        // the sample strings and positions are set by the parent (setDataSamples)
    }

    @Override
    String getTextTitle(String delim) {
        return "Sample" + delim + "Analysis";
    }

    @Override
    String getText(int nSample, String delim) {
        return (nSample < sampleStrings.length ? sampleStrings[nSample] : "") + delim
                + (nSample < analysisInfo.length && analysisInfo[nSample] != null ? analysisInfo[nSample].analystString() : "");
    }
}

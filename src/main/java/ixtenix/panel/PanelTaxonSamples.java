/*
 * Draws the samples inner panel of a taxon panel: one label per plotted analysis, with optional
 * depth-range bars, type symbols, dog-leg lines, barren marks and an analyst column. The parent
 * taxon group fills the label and analyst arrays through setSampleStrings, setAnalystStrings and
 * completeSampleString, and it owns the sample positions, barren flags and sample objects that
 * draw reads by the same index. setData does nothing here, so draw and getText show only what the
 * parent last set. Settings come from the occurrence's properties, cast to the samples type.
 */
package ixtenix.panel;

import java.awt.Font;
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

    /**
     * Empty arrays, not null, so draw and getText work before the parent has set any labels.
     */
    private String[] sampleStrings = new String[0];
    private PanelTaxonGroup.AnalysisInfo[] analysisInfo = new PanelTaxonGroup.AnalysisInfo[0];
    /**Whether some positions were moved: labels are then tied to their true depths by dog-leg lines.*/
    private boolean hasDogLegs;

    PanelTaxonSamples(PanelTaxonGroup parent, PanelTaxonOcc occ) {
        super(parent, occ);
    }

    /**
     * The occurrence owns the properties; the cast holds only while it carries samples-panel
     * settings.
     */
    private PanelTaxonSamplesProperties p() {
        return (PanelTaxonSamplesProperties) getPanelTaxonOcc().getProperties();
    }

    @Override
    PanelTaxonPropertiesBase getPanelTaxonProperties() {
        return p();
    }

    /**Sets the labels of the first n samples (one per analysis plotted).*/
    void setSampleStrings(int n, LinkedList<Sample> samples, ChartProperties cp) {
        // With fewer than n samples the array is shorter than n, and draw and getText stop at its
        // length.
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
        PanelSamplesProperties sp = p().panelSamplesProperties;
        // y0 is the top of the data area below the panel header; every sample position is added to
        // it.
        float y0 = y + getPanelHeaderHeight(cp, mode), w = getWidth(bp);
        // The analyst column takes a third of the width, capped at 8, or 0 when hidden; for
        // example w = 30 gives 8 and w = 15 gives 5.
        float aw = p().analystPanel ? Math.min(w / 3, 8) : 0, sym = sp.drawSymbols ? 2.5f : 0;
        // For the block's own properties the clip starts at y0; for any other section it is moved
        // down by the scaled depth of that section's top (its minimum if normal, else its
        // maximum).
        g.setClip(x, y0 + (bp == getBlock().getProp() ? 0 : getBlock().scaleDepth(bp.getNormal() ? bp.getMin() : bp.getMax())),
                w, bp.getHeight());
        // The finally block clears the clip even if drawing throws, so it does not leak into later
        // panels.
        try {
            g.setFont(cp.font, Font.PLAIN, cp.getFontSizeSmall());
            g.setStroke(0.1f);
            // Both bounds apply: samples past the labelled ones are skipped even inside the
            // requested range.
            for (int i = firstSample; i < lastSample && i < sampleStrings.length; i++) {
                Sample s = parent.plotSmpdtl[i].getSample();
                // yt is the true position and ym the moved one; they differ only where labels were
                // shifted apart.
                float yt = y0 + parent.origSamplePosition[i], ym = y0 + parent.getSamplePosition(i);
                g.setColor(cp.foreground);
                if (sp.drawRange && s.hasDepthRange()) {
                    float[] r = parent.getSamplePositionRange(i, cp, 0);
                    // The range is offset by yt - ym so it lines up with the true depth; with yt =
                    // 50 and ym = 54 it moves up by 4.
                    g.drawLine(x + 0.4f, r[0] + yt - ym, x + 0.4f, r[1] + yt - ym);
                }
                if (sp.drawSymbols) {
                    PanelSamples.drawSymbol(g, s.getType(), x + 0.3f + sym / 2, yt, 1.2f, cp.foreground);
                }
                float lx = x + sym + 0.3f;
                // The dog-leg runs from the true depth to the moved label position, and the label
                // starts 1.5 further right.
                if (hasDogLegs) {
                    g.drawLine(lx, yt, lx + 1.2f, ym);
                    lx += 1.5f;
                }
                // A null barren flag counts as not barren.
                boolean barren = p().plotBarren && parent.barren[i] != null && parent.barren[i];
                float bw = barren ? g.stringWidth("B") + 0.5f : 0;
                // The label gets the width left after the analyst column and the barren mark, so
                // the three never overlap.
                g.drawString(sampleStrings[i], lx, ym + g.stringHeightSB() / 2, x + w - aw - bw - lx, SBGraphics.ALIGN_LEFT, true);
                if (barren) {
                    g.setColor(cp.accent);
                    g.drawString("B", x + w - aw - bw, ym + g.stringHeightSB() / 2);
                }
                // The analyst text is drawn only when the column is shown and the parent gave info
                // for this index.
                if (aw > 0 && i < analysisInfo.length && analysisInfo[i] != null) {
                    g.setColor(p().analystColours ? analysisInfo[i].analystColor() : cp.foreground);
                    g.drawString(analysisInfo[i].analystString(), x + w - aw + 0.3f, ym + g.stringHeightSB() / 2, aw - 0.6f,
                            SBGraphics.ALIGN_LEFT, true);
                }
            }
            // Resets the colour so that later drawing does not inherit the accent or an analyst
            // colour.
            g.setColor(cp.foreground);
        } finally {
            g.clearClip();
        }
        return x + getWidth(bp);
    }

    @Override
    public float getWidth(BlockProperties bp) {
        return p().panelSamplesProperties.width;
    }

    @Override
    Object getObject(float x, float y, ChartProperties cp, BlockProperties bp, float zoom) {
        // Hit testing ignores x and lets the parent find the sample at y.
        return parent.getSample(y, zoom, bp, null);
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
        // Indexes past either array give empty text, so an export row keeps its columns.
        return (nSample < sampleStrings.length ? sampleStrings[nSample] : "") + delim
                + (nSample < analysisInfo.length && analysisInfo[nSample] != null ? analysisInfo[nSample].analystString() : "");
    }
}

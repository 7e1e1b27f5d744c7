/*
 * Draws one label per sample of the block's well, or per template sample when the block has no
 * well. setData must run before drawing: it filters the samples by type and block range and fills
 * the parallel arrays. Those arrays hold each sample's depth, its true scaled position (origPos),
 * its label position (pos) and its label text. When moving is enabled, pos is spread apart so that
 * labels don't overlap. drawData then joins each true position to its label with a short leader
 * line. getObject hit-tests against pos, and the HTML export reuses labels.
 */
package ixtenix.panel;

import com.stratadata.model3.well.sample.SampleType;

import java.awt.Color;
import java.awt.Font;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

import ixtenix.block.BlockProperties;
import ixtenix.block.WellBlock;
import ixtenix.core.ChartProperties;
import ixtenix.core.PanelOcc;
import ixtenix.core.PanelTemplate;
import ixtenix.graphics.SBGraphics;

import model3.DataType;
import model3.SBdb;
import model3.Sample;
import model3.Smpdtl;
import model3.Well;
import model3.WsWell;

import util.SB;
import util.SBException;

/**Samples column: a label (and type symbol, depth range) per sample of the well, moved apart to stay legible.*/
public class PanelSamples extends WellColumnPanel<PanelSamplesProperties> implements SBPanelHTML {

    /**
     * This width is reserved left of the labels for the type symbol, and only when symbols are
     * drawn.
     */
    private static final float SYMBOL_WIDTH = 2.5f;

    /**
     * samples, depths, pos, origPos and labels are parallel: index i is the same sample in each,
     * and setData rebuilds all of them together.
     */
    private final List<Sample> samples = new ArrayList<>();
    private double[] depths = new double[0];
    private float[] pos = new float[0], origPos = new float[0];
    private String[] labels = new String[0];

    PanelSamples(PanelTemplate template, WellBlock block, PanelOcc occ) {
        super(template, block, occ, PanelSamplesProperties.class);
    }

    @Override
    void drawData(SBGraphics g, float x, float y0, ChartProperties cp, BlockProperties bp) {
        drawSeaBed(g, cp, bp, block, block.getScaleConverter(), x, y0);
        g.setFont(cp.font, Font.PLAIN, cp.getFontSizeSmall());
        g.setStroke(0.1f);
        g.setColor(cp.foreground);
        float sym = p.drawSymbols ? SYMBOL_WIDTH : 0;
        for (int i = 0; i < samples.size(); i++) {
            if (!inRange(depths[i], bp)) {
                continue;
            }
            Sample s = samples.get(i);
            float yt = y0 + origPos[i];
            if (p.drawRange && s.hasDepthRange()) {
                // depths[i] may be a corrected depth that differs from the sample's own depth. The
                // range bar is shifted by the same amount: with raw depth 1000 and corrected depth
                // 1003, top and base both move by +3.
                double shift = depths[i] - s.getDepth();
                float yTop = y0 + scale(s.getTopDepth() + shift), yBase = y0 + scale(s.getBaseDepth() + shift);
                g.drawLine(x + 0.4f, yTop, x + 0.4f, yBase);
                g.drawLine(x + 0.1f, yTop, x + 0.7f, yTop);
                g.drawLine(x + 0.1f, yBase, x + 0.7f, yBase);
            }
            if (p.drawSymbols) {
                // The symbol is centred in the reserved symbol width, at the sample's true
                // position and not at the moved label position.
                drawSymbol(g, s.getType(), x + 0.3f + sym / 2, yt, 1.2f, cp.foreground);
            }
            float lx = x + sym + 0.3f;
            // The leader goes from the true depth (origPos) to the label's possibly moved position
            // (pos).
            g.drawLine(lx, yt, lx + 1.2f, y0 + pos[i]);
            // The label is centred vertically on pos. The width argument is what is left of the
            // column after the symbol and the leader.
            g.drawString(labels[i], lx + 1.5f, y0 + pos[i] + g.stringHeightSB() / 2, x + p.width - lx - 1.8f,
                    SBGraphics.ALIGN_LEFT, true);
        }
    }

    /**Draws the symbol of a sample type centred on x,y: open circle cuttings, filled circle sidewall core,
     * square core, triangle outcrop, diamond log, cross unknown.*/
    public static void drawSymbol(SBGraphics g, SampleType type, float x, float y, float size, Color c) {
        // h is half the size, so every shape fits a size-by-size square centred on x,y.
        float h = size / 2;
        g.setColor(c);
        if (type == null) {
            g.drawLine(x - h, y - h, x + h, y + h);
            g.drawLine(x - h, y + h, x + h, y - h);
            return;
        }
        // A type with no case here draws nothing.
        switch (type) {
            case CU -> g.drawEllipse(x - h, y - h, size, size);
            case SC -> g.fillEllipse(x - h, y - h, size, size, c);
            case CO -> g.fillRect(x - h, y - h, size, size, c);
            case OC -> g.fillPolygon(new float[]{x - h, x, x + h}, new float[]{y + h, y - h, y + h}, 3, c);
            case LOG -> g.drawShape(g.pointsToArea(new float[]{x - h, x, x + h, x}, new float[]{y, y - h, y, y + h}, 4));
        }
    }

    @Override
    public float getWidth(BlockProperties bp) {
        return p.width;
    }

    @Override
    public boolean hasData(BlockProperties bp) {
        return !samples.isEmpty();
    }

    @Override
    public Object getObject(float x, float y, ChartProperties cp, BlockProperties bp, float zoom) {
        // The first sample whose label position lies within half the small font size of y is
        // returned. Samples outside the range are skipped.
        float bracket = cp.getFontSizeSmall() / 2;
        for (int i = 0; i < samples.size(); i++) {
            if (Math.abs(y - pos[i]) < bracket && inRange(depths[i], bp)) {
                return samples.get(i);
            }
        }
        return null;
    }

    @Override
    public void setData(ChartProperties cp, double[][] sections) throws SBException, SQLException {
        // Clearing comes first because the lists and arrays are rebuilt from scratch on every
        // load.
        samples.clear();
        Well well = block.getWell();
        if (well != null) {
            well.addWeakObserver(this);
        }
        List<Double> d = new ArrayList<>();
        // With a well, depths are corrected as set in the chart properties. Without a well, the
        // template samples are used and are not range-tested.
        for (Sample s : well != null ? well.getSamples(cp.correctDepths, cp.correctCuttings) : block.getTemplateSamples()) {
            double depth = getDepth(s, cp);
            // useSampleType passes samples with a null type, so untyped samples are never filtered
            // out here.
            if (p.useSampleType(s.getType()) && (well == null || inRange(depth, block.getProp()))) {
                samples.add(s);
                d.add(depth);
            }
        }
        int n = samples.size();
        // d was filled in step with samples, so depths[i] belongs to samples.get(i).
        depths = d.stream().mapToDouble(Double::doubleValue).toArray();
        pos = new float[n];
        labels = new String[n];
        for (int i = 0; i < n; i++) {
            pos[i] = scale(depths[i]);
            labels[i] = getLabel(samples.get(i), depths[i]);
        }
        // The clone keeps the unmoved positions, because moveSamplePositions rewrites pos in
        // place.
        origPos = pos.clone();
        // A single sample cannot overlap anything, so moving is skipped.
        if (p.moveSamplePositions && n > 1) {
            moveSamplePositions(cp, sections, block, pos, samples.toArray(new Sample[n]), null, cp.getFontSizeSmall());
        }
    }

    private String getLabel(Sample s, double depth) {
        // The name is the sample description if it is non-blank, else the type's description, else
        // an empty string.
        String name = s.getDescr() != null && !s.getDescr().isBlank() ? s.getDescr()
                : s.getType() != null ? s.getType().getDescr() : "";
        return p.showDepths ? name + " " + SB.getDepthString((float) depth, block.getProp().getUnits(), 2) : name;
    }

    @Override
    public void fillWorkspaceWellData(SBdb ws, Set<Integer> dataTypes) throws SQLException, SBException {
        WsWell wsWell = wsWell(ws);
        samples.forEach(s -> wsWell.getWsSample(s, true));
        if (!samples.isEmpty()) {
            dataTypes.add(DataType.SAMPLES);
        }
    }

    @Override
    public int addSamples(LinkedList<Sample> list, ChartProperties cp) {
        return SBPanelHTML.mergeSamples(list, samples);
    }

    @Override
    public String getRowString(LinkedList<Sample> list, int index, ChartProperties cp) {
        // A sample of the merged list that this panel does not hold gives an empty cell, which
        // keeps the HTML row aligned.
        int i = samples.indexOf(list.get(index));
        return "<td>" + (i >= 0 ? labels[i] : "") + "</td>";
    }

    /**Moves the scaled sample positions pos apart (label size each) within each data section of the block,
     * so that labels do not overlap; samples (or the analyses' samples) give the depths of pos.*/
    public static void moveSamplePositions(ChartProperties cp, double[][] sections, WellBlock block, float[] pos,
            Sample[] samples, Smpdtl[] smpdtls, float size) throws SQLException, SBException {
        int n = pos.length;
        double[] depth = new double[n];
        for (int i = 0; i < n; i++) {
            // Needs samples or smpdtls to be non-null, with at least pos.length entries. The
            // depths are recomputed here with the chart's corrections.
            Sample s = samples != null ? samples[i] : smpdtls[i].getSample();
            Well w = block.getWell() != null ? block.getWell(s.getWellID()) : null;
            depth[i] = w != null ? w.getDepth(s, cp.correctDepths, cp.correctCuttings) : s.getDepth();
        }
        // Each section row holds {scaled position, depth}. Without sections, one section spans the
        // block from top to base with infinite depth bounds, so it takes every item.
        if (sections == null) {
            sections = new double[][]{{block.scaleDepth(block.getTopDepth()), Double.NEGATIVE_INFINITY},
                {block.scaleDepth(block.getBaseDepth()), Double.POSITIVE_INFINITY}};
        }
        // done makes an item on a shared boundary move only in the first section that claims it.
        // The 0.003 tolerance widens each depth interval.
        boolean[] done = new boolean[n];
        for (int j = 0; j + 1 < sections.length; j++) {
            // the items of section j, by position
            List<Integer> idx = new ArrayList<>();
            for (int i = 0; i < n; i++) {
                if (!done[i] && depth[i] >= sections[j][1] - 0.003 && depth[i] <= sections[j + 1][1] + 0.003) {
                    idx.add(i);
                    done[i] = true;
                }
            }
            // Sorting by current position gives the spreading step an ordered run of positions.
            idx.sort(Comparator.comparingDouble(i -> pos[i]));
            float[] sectionPos = new float[idx.size()];
            for (int k = 0; k < sectionPos.length; k++) {
                sectionPos[k] = pos[idx.get(k)];
            }
            // The section's span is narrowed by half a label at each end so that labels stay
            // inside it. For example, boundaries 10 and 50 with size 3 give 11.5 to 48.5.
            float top = (float) Math.min(sections[j][0], sections[j + 1][0]) + size / 2;
            float base = (float) Math.max(sections[j][0], sections[j + 1][0]) - size / 2;
            moveSamplePositions(sectionPos.length, sectionPos, size, top, base);
            for (int k = 0; k < sectionPos.length; k++) {
                // The spread positions are written back to the items' original indices.
                pos[idx.get(k)] = sectionPos[k];
            }
        }
    }
}

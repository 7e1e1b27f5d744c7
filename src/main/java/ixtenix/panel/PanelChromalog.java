/*
 * Draws a chromalog column for a well: depth intervals with RGB colours, read from a text file
 * named after the well's code and drawn as filled rectangles scaled to the block's depth range.
 * The constructor loads the file, and setData loads it again, both through setFileData, which
 * clears and refills the shared data list. When the block has no well, setData adds fixed sample
 * intervals instead. draw clips each interval to the visible depth window, and hasData tests for
 * overlap with the span of the loaded intervals.
 */
package ixtenix.panel;

import com.stratadata.util.depth.DepthUnits;
import com.stratadata.util.depth.DepthUtils;

import java.awt.Color;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.util.EnumMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Observable;
import java.util.Observer;

import ixtenix.block.BlockProperties;
import ixtenix.block.CorrelationPoint;
import ixtenix.block.WellBlock;
import ixtenix.core.Chart;
import ixtenix.core.ChartProperties;
import ixtenix.core.PanelOcc;
import ixtenix.core.PanelTemplate;
import ixtenix.correlation.CorrelationType;
import ixtenix.graphics.SBGraphics;

import model3.Well;

import util.SB;
import util.SBException;

/**
 * Chromalog panel
 *
 */
public class PanelChromalog extends SBPanel implements Observer {

    private final WellBlock block;
    private PanelChromalogProperties p;

    /**
     * One coloured depth interval. When read by setFileData, top and base are held in metres.
     */
    private static class Interval {

        double top, base;
        Color colour;

        Interval(double top, double base, Color colour) {
            this.top = top;
            this.base = base;
            this.colour = colour;
        }
    }
    List<Interval> data = new LinkedList<>();
    public File file;

    public PanelChromalog(PanelTemplate template, WellBlock block, PanelOcc occ) throws SBException {
        // A null occurrence is replaced by a new one built from the template's ID.
        super(template, (occ != null) ? occ : new PanelOcc(template.getID()));
        this.block = block;
        p = (PanelChromalogProperties) template.getProperties();
        try {
            setFileData(p.getDir(), p.getUnits());
        } catch (IOException e) {
            throw new SBException(e.getMessage());
        }
    }

    @Override
    public WellBlock getBlock() {
        return block;
    }

    @Override
    public void setData(ChartProperties cp, double[][] sections) throws SBException {
        if (block.getWell() == null) {
            setTemplateData(cp);
            return;
        }
        try {
            setFileData(p.getDir(), p.getUnits());
        } catch (IOException e) {
            throw new SBException("File not found: " + e.getMessage());
        }
    }

    public void setFileData(File dir, DepthUnits units) throws FileNotFoundException, IOException {
        data.clear();
        if (block.getWell() == null) {
            return;
        }
        // The path is the directory, then SB.makeFileName of the well code, then ".txt". A missing
        // file is reported on standard output and leaves data empty instead of failing.
        File file = new File(dir.getAbsolutePath() + File.separator + SB.makeFileName(block.getWell().getWellCode()) + ".txt");
        if (!file.exists()) {
            System.out.println("File not found: " + file.getAbsolutePath());
            return;
        }
        try (BufferedReader in = new BufferedReader(new FileReader(file))) {
            for (String buff = in.readLine(); buff != null; buff = in.readLine()) {
                // Tokenise
                String[] tokens = buff.split("[^\\d.]");
                // Lines with fewer than four tokens are ignored. A line that fails to parse is
                // reported and skipped, and reading continues.
                if (tokens.length >= 4) {
                    try {
                        double top, base;
                        int r, g, b, nTok;
                        // Top
                        for (nTok = 0; tokens[nTok].isEmpty() && nTok < tokens.length;) {
                            nTok++;
                        }
                        top = Double.parseDouble(tokens[nTok]);
                        // Convert to metres
                        top = DepthUtils.convToM(top, units);
                        nTok++;
                        // Base
                        for (; tokens[nTok].isEmpty() && nTok < tokens.length;) {
                            nTok++;
                        }
                        base = Double.parseDouble(tokens[nTok]);
                        // Convert to metres
                        base = DepthUtils.convToM(base, units);
                        nTok++;
                        // r
                        for (; tokens[nTok].isEmpty() && nTok < tokens.length;) {
                            nTok++;
                        }
                        r = Integer.parseInt(tokens[nTok]);
                        nTok++;
                        // g
                        for (; tokens[nTok].isEmpty() && nTok < tokens.length;) {
                            nTok++;
                        }
                        g = Integer.parseInt(tokens[nTok]);
                        nTok++;
                        // b
                        for (; tokens[nTok].isEmpty() && nTok < tokens.length;) {
                            nTok++;
                        }
                        b = Integer.parseInt(tokens[nTok]);
                        // Color throws IllegalArgumentException for a component outside 0 to 255,
                        // and the catch handles it like any other parse failure.
                        data.add(new Interval(top, base, new Color(r, g, b)));
                    } catch (Exception ex) {
                        System.out.println("Exception in reading: " + ex.toString());
                    }
                }
            }
        }
    }

    /**
     * Sample intervals at fixed depths, shown when the block has no well.
     */
    private void setTemplateData(ChartProperties cp) {
        data.add(new Interval(10, 20, new Color(146, 134, 117)));
        data.add(new Interval(20, 30, new Color(99, 87, 71)));
        data.add(new Interval(30, 40, new Color(32, 27, 23)));
        data.add(new Interval(40, 50, new Color(8, 84, 71)));
        data.add(new Interval(50, 60, new Color(158, 149, 138)));
        data.add(new Interval(60, 70, new Color(116, 104, 91)));
        data.add(new Interval(70, 80, new Color(34, 28, 24)));
        data.add(new Interval(90, 90, new Color(34, 28, 21)));
    }

    @Override
    public float draw(SBGraphics g,
            float x, float y, ChartProperties cp,
            BlockProperties bp, Chart.Mode mode,
            EnumMap<CorrelationType, HashSet<CorrelationPoint>> cLines) {
        // This is true when drawing with the block's own properties, or with a section whose
        // minimum is within 0.01 of the block's top depth. Only then does the visibility test use
        // the plain y. Otherwise y is shifted by the header height plus the scaled section start,
        // which is the minimum, or the maximum when the section is not normal.
        final boolean firstOrOnly = bp == block.getProp() || Math.abs(bp.getMin() - block.getTopDepth()) < 0.01;

        // Is the panel visible?
        if (!g.isVisible(x,
                firstOrOnly ? y : block.scaleDepth(bp.getNormal() ? bp.getMin() : bp.getMax()) + y + getPanelHeaderHeight(cp, mode),
                getWidth(bp), bp.getHeight()
        )) {
            return x + getWidth(bp);
        }

        float topDepth, baseDepth;
        // The block's own properties cover its full depth range, and any other properties give a
        // section from getMin to getMax.
        if (bp == block.getProp()) {
            topDepth = block.getTopDepth();
            baseDepth = block.getBaseDepth();
        } else {
            topDepth = bp.getMin();
            baseDepth = bp.getMax();
        }

        try {
            for (Interval interval : data) {
                g.setColor(interval.colour);
                float top = (float) interval.top;
                float base = (float) interval.base;
                // Intervals ending above the window are skipped, and the loop stops at the first
                // interval that starts below it, so it relies on the intervals being in ascending
                // depth order. Partly visible intervals are clamped: with a window of 20 to 60, an
                // interval from 10 to 30 is drawn from 20 to 30.
                if (base < topDepth) {
                    continue;
                } else if (top > baseDepth) {
                    break;
                } else {
                    if (top < topDepth) {
                        top = topDepth;
                    }
                    if (base > baseDepth) {
                        base = baseDepth;
                    }
                    // Each edge is the panel origin plus the header height plus the scaled depth,
                    // so the rectangle height is the scaled base minus the scaled top.
                    float yPos1 = y + getPanelHeaderHeight(cp, mode) + block.scaleDepth(top);
                    float yPos2 = y + getPanelHeaderHeight(cp, mode) + block.scaleDepth(base);
                    g.fillRect(x, yPos1, p.getColumnWidth(), yPos2 - yPos1, interval.colour);
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return x + p.getColumnWidth();
    }

    @Override
    public boolean hasData(BlockProperties bp) {
        if (data == null || data.size() < 1) {
            return false;
        }
        // Overlap is tested against the range from the first interval's top to the last interval's
        // base, and the intervals in between are not checked.
        return bp.getMax() >= data.get(0).top && bp.getMin() <= data.get(data.size() - 1).base;
    }

    @Override
    public void update(Observable o, Object arg) {
        // Only notifications from this block's own well, compared by identity, are handled here.
        // Other Well notifications are ignored, and notifications that are not from a Well go to
        // the superclass.
        if (o instanceof Well) {
            if ((Well) o == block.getWell()) {
                setDataChanged();
                notifyListeners();
            }
        } else {
            super.update(o, arg);
        }
    }

    @Override
    public float getWidth(BlockProperties bp) {
        return p.getColumnWidth();
    }

    @Override
    public Object getObject(float x, float y, ChartProperties cp, BlockProperties bp,
            float zoom) {
        return null;
    }

    @Override
    public String getTooltip(float x, float y, ChartProperties cp, BlockProperties bp,
            float zoom) {
        return "Chromalog panel";
    }

    @Override
    protected String getCaption() {
        if (getPanelOcc() != null && getPanelOcc().getCaption() != null) {
            return getPanelOcc().getCaption();
        }
        return "Chromalog";
    }

    @Override
    protected Class<? extends PanelProperties> getPropertiesClass() {
        return PanelChromalogProperties.class;
    }

    @Override
    protected String getSubHeader() {
        return "";
    }

    @Override
    public String toString() {
        return getCaption();
    }

    @Override
    public PanelProperties getProperties() {
        return p;
    }
}

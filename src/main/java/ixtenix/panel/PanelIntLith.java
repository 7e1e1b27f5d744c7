/*
 * Draws a well's lithology intervals as a column of pattern boxes, with an optional grain size bar
 * to the right, Dunham names and qualifier text. Hit tests return a text description of an
 * interval. setData fills the lith list: from the well, after registering as its weak observer, or
 * with demo intervals from the template samples when the block has no well. draw, getObject,
 * hasData and fillWorkspaceWellData all read that list, so setData must run first. The static
 * helpers take all their inputs as parameters.
 */
package ixtenix.panel;

import java.awt.Color;
import java.awt.Font;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.EnumMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import ixtenix.block.BlockProperties;
import ixtenix.block.ChartBlock;
import ixtenix.block.CorrelationPoint;
import ixtenix.block.WellBlock;
import ixtenix.core.Chart;
import ixtenix.core.ChartProperties;
import ixtenix.core.LithologyPattern;
import ixtenix.core.PanelOcc;
import ixtenix.core.PanelTemplate;
import ixtenix.correlation.CorrelationType;
import ixtenix.graphics.SBGraphics;

import model3.DataType;
import model3.LithBase;
import model3.LithInterval;
import model3.SBdb;
import model3.Sample;
import model3.SampleLithologyUnit;

import util.SB;
import util.SBException;

/**Interval lithology column: the well's lithology intervals as patterns, with qualifiers and grain size.*/
public class PanelIntLith extends WellColumnPanel<PanelIntLithProperties> {

    /**Grain size class drawn full width (classes from 1 clay up to 10 cobbles).*/
    private static final int MAX_GRAIN_SIZE = 10;
    /**Lithologies of the template previews: shale, anhydrite.*/
    private static final int[] TEMPLATE_LITHS = {1064, 1000};

    /**
     * Only the LithInterval items in this list are drawn, matched by hit tests or outlined.
     */
    private final LinkedList<LithBase> lith = new LinkedList<>();

    PanelIntLith(PanelTemplate template, WellBlock block, PanelOcc occ) {
        super(template, block, occ, PanelIntLithProperties.class);
    }

    @Override
    public float draw(SBGraphics g, float x, float y, ChartProperties cp, BlockProperties bp, Chart.Mode mode,
            EnumMap<CorrelationType, HashSet<CorrelationPoint>> cLines) {
        // Qualifier boxes are placed from y0, the value returned by clip. The clip is cleared in
        // finally even when drawing fails.
        float y0 = clip(g, x, y, cp, bp, mode);
        try {
            // range holds the top and base depth passed to drawLithology, which trims intervals to
            // it.
            float[] range = getDepthRange(bp);
            // The well block serves both as the depth scale and as the source of the header
            // height; nothing is highlighted.
            drawLithology(g, x, y, cp, bp, mode, lith, p.width, p.grainSizeColumn.width(), block, p.dunham, null,
                    range[0], range[1], block);
            if (p.drawQualifiers) {
                g.setColor(cp.foreground);
                g.setFont(cp.font, Font.PLAIN, cp.getFontSizeTiny());
                for (LithBase lb : lith) {
                    if (lb instanceof LithInterval li && li.getQualifiers() != null && !li.getQualifiers().isBlank()) {
                        // Top and base are scaled separately; min and abs below keep the box
                        // correct whichever way the scale runs.
                        float y1 = y0 + scale(li.getTopDepth()), y2 = y0 + scale(li.getBaseDepth());
                        g.drawStringBox(li.getQualifiers(), null, x, Math.min(y1, y2), p.width, Math.abs(y2 - y1), false,
                                true, 1, cp.background);
                    }
                }
            }
        } catch (SQLException e) {
            // An SQL error raised while drawing is reported in the panel area instead of
            // propagating.
            handleException(g, x, y, cp, bp, e);
        } finally {
            g.clearClip();
        }
        // Returns the x just right of the lithology and grain size columns.
        return x + getWidth(bp);
    }

    @Override
    public float getWidth(BlockProperties bp) {
        return p.width + p.grainSizeColumn.width();
    }

    @Override
    public boolean hasData(BlockProperties bp) {
        return !lith.isEmpty();
    }

    @Override
    public Object getObject(float x, float y, ChartProperties cp, BlockProperties bp, float zoom) {
        for (LithBase lb : lith) {
            // The first interval whose scaled top-to-base span contains y, both ends included, is
            // described. y is compared with scale results without any offset.
            if (lb instanceof LithInterval li && y >= scale(li.getTopDepth()) && y <= scale(li.getBaseDepth())) {
                char u = block.getProp().getUnits();
                // The text gives top and base depth at precision 2 in the block's units and the
                // lithology units joined by commas. Qualifiers follow, then the Dunham name in
                // brackets, each only when set.
                return SB.getDepthString((float) li.getTopDepth(), u, 2) + " - " + SB.getDepthString((float) li.getBaseDepth(), u, 2)
                        + ": " + li.getLithology().stream().map(SampleLithologyUnit::toString).collect(Collectors.joining(", "))
                        + (li.getQualifiers() != null ? " " + li.getQualifiers() : "")
                        + (li.getDunham() != null ? " (" + li.getDunham() + ")" : "");
            }
        }
        return null;
    }

    @Override
    public void setData(ChartProperties cp, double[][] sections) throws SBException, SQLException {
        // The list is cleared first so repeated calls do not add intervals twice.
        lith.clear();
        if (block.getWell() == null) {
            initTemplateLithology(getDb(), lith, block.getTemplateSamples());
        } else {
            // Registers this panel as a weak observer of the well before copying the well's
            // intervals.
            block.getWell().addWeakObserver(this);
            lith.addAll(block.getWell().getLithIntervals());
        }
    }

    @Override
    public void fillWorkspaceWellData(SBdb ws, Set<Integer> dataTypes) {
        // Only a non-empty column fills the workspace well's lithology and records the LITHOLOGY
        // data type.
        if (!lith.isEmpty()) {
            wsWell(ws).fillLithology(lith);
            dataTypes.add(DataType.LITHOLOGY);
        }
    }

    /**Draws lithology intervals between topDepth and baseDepth of wellBlock's scale: pattern boxes width wide,
     * a grain size profile grainSizeWidth wide (0: none), Dunham names if dunham, highlight outlined.*/
    static void drawLithology(SBGraphics g, float x, float y, ChartProperties cp, BlockProperties bp, Chart.Mode mode,
            List<LithBase> lithology, float width, float grainSizeWidth, WellBlock wellBlock, boolean dunham,
            LithBase highlight, float topDepth, float baseDepth, ChartBlock block) throws SQLException {
        // A null list draws nothing.
        if (lithology == null) {
            return;
        }
        // Interval positions start below the block's panel header.
        float y0 = y + block.getPanelHeaderHeight(cp, mode);
        // While a visible key exists, each drawn interval's lithologies are also added to the key
        // data.
        boolean key = cp.key != null && cp.keyIsVisible();
        g.setFont(cp.font, Font.PLAIN, cp.getFontSizeTiny());
        for (LithBase lb : lithology) {
            // Skips items that are not intervals and intervals wholly outside the depth range. An
            // overlapping interval is trimmed: 80 to 100 with a range of 0 to 90 draws 80 to 90.
            if (!(lb instanceof LithInterval li) || li.getBaseDepth() < topDepth || li.getTopDepth() > baseDepth) {
                continue;
            }
            float y1 = y0 + wellBlock.scaleDepth((float) Math.max(topDepth, li.getTopDepth()));
            float y2 = y0 + wellBlock.scaleDepth((float) Math.min(baseDepth, li.getBaseDepth()));
            float top = Math.min(y1, y2), h = Math.abs(y2 - y1);
            LithologyPattern.drawList(li.getLithology(), g, x, top, width, h, false, true, false);
            if (grainSizeWidth > 0 && li.getGrainSize() > 0) {
                g.setColor(cp.foreground);
                g.setStroke(0.1f);
                // The bar is grainSize/10 of grainSizeWidth, capped at full width. On a column 10
                // wide, grain size 3 draws 3 and grain size 12 draws 10.
                g.fillRect(x + width, top, grainSizeWidth * Math.min(1, li.getGrainSize() / (float) MAX_GRAIN_SIZE), h,
                        Color.LIGHT_GRAY);
            }
            // The highlighted interval gets a red, thicker outline; the colour returns to
            // foreground afterwards.
            g.setColor(li == highlight ? Color.RED : cp.foreground);
            g.setStroke(li == highlight ? 0.4f : 0.1f);
            g.drawRect(x, top, width, h);
            g.setColor(cp.foreground);
            if (dunham && li.getDunham() != null && !li.getDunham().isBlank()) {
                g.drawStringBox(li.getDunham(), null, x, top, width, h, false, true, 1, cp.background);
            }
            if (key) {
                li.getLithology().forEach(cp.getKeyData()::putLithology);
            }
        }
    }

    /**Fills lith with demo intervals for template previews, between the samples' depths (null: the template depths).*/
    static void initTemplateLithology(SBdb sbdb, LinkedList<LithBase> lith, List<Sample> samples) throws SQLException, SBException {
        // With a null list or fewer than two samples, fixed depths from 10 to 90 are used;
        // otherwise the sample depths are sorted ascending. Each adjacent pair of depths makes one
        // interval, so n depths give n−1 intervals.
        double[] d = samples == null || samples.size() < 2 ? new double[]{10, 25, 40, 55, 70, 90}
                : samples.stream().mapToDouble(Sample::getDepth).sorted().toArray();
        for (int i = 0; i + 1 < d.length; i++) {
            List<SampleLithologyUnit> units = new ArrayList<>();
            // Intervals at index 1, 4, 7 and so on mix 60% of one template lithology with 40% of
            // the other; the rest are pure. The main lithology alternates by index: index 0 is the
            // first lithology at 100%, index 1 the second at 60% plus the first at 40%.
            boolean mixed = i % 3 == 1;
            units.add(new SampleLithologyUnit(sbdb.getLithdesc().getLithology(TEMPLATE_LITHS[i % 2]), mixed ? 60 : 100));
            if (mixed) {
                units.add(new SampleLithologyUnit(sbdb.getLithdesc().getLithology(TEMPLATE_LITHS[(i + 1) % 2]), 40));
            }
            // Grain size cycles 3, 4, 5, 6 with the interval index.
            lith.add(new LithInterval(d[i], d[i + 1], units, null, 3 + i % 4, null));
        }
    }
}

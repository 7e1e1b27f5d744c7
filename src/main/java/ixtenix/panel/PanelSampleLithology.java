/*
 * Draws a well panel in which each sample that has a lithology gets a small lithology pattern box,
 * joined by a leader line to a tick at its true depth. setData must run before anything is drawn:
 * it gathers the qualifying samples and records their scaled positions. It copies those as the
 * true positions, then lets PanelSamples.moveSamplePositions shift the working positions, using
 * the pattern height. draw renders ticks, leaders and boxes clipped to the panel, and feeds every
 * lithology unit into the chart key. getObject and getTooltip hit-test against the shifted
 * positions, and update watches the block's well for sample lithology changes.
 */
package ixtenix.panel;

import java.sql.SQLException;
import java.util.Arrays;
import java.util.EnumMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Observable;
import java.util.Observer;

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

import model3.Sample;
import model3.SampleLithology;
import model3.SampleLithologyUnit;
import model3.Well;

import util.SBException;
import util.exception.StackError;

public class PanelSampleLithology extends SBPanel implements Observer {

    /**
     * The panel block
     */
    private final WellBlock block;

    /**
     * The panel properties
     */
    private PanelSampleLithologyProperties p;

    /**
     * The position of the samples along the axis, in blockprops
     */
    private float[] samplePosition;


    /**
     * The original position of the samples along the axis, in blockprops
     */
    private float[] origSamplePosition;

    /**
     * The samples, only those to be plotted and with lithologies defined.
     */
    private Sample[] plotSamples;

    PanelSampleLithology(final PanelTemplate template, final WellBlock block, PanelOcc occ) {
        // A null occurrence is replaced by a new PanelOcc built from the template ID.
        super(template, (occ != null ? occ : new PanelOcc(template.getID())));
        assert template.getType() == PanelType.SAMPLELITH;
        this.block = block;
        // The cast relies on the template being SAMPLELITH; any other properties type throws
        // ClassCastException.
        this.p = (PanelSampleLithologyProperties) template.getProperties();
        init();

    }

    private void init() {
	// Template blocks have no well, so no observer is registered and update never fires from a
	// well for them.
	if (block.getWell() != null)
	    block.getWell().addWeakObserver(this);
    }

    public PanelSampleLithologyProperties getProperties() {
	return p;
    }

    /**
     * Null is rejected as well, since instanceof is false for null.
     */
    public void setProperties(PanelProperties prop) {
	if(prop instanceof PanelSampleLithologyProperties)
	    p = (PanelSampleLithologyProperties)prop;
	else
	    throw new IllegalArgumentException("Attempt to set panel sample lithology properties to " + prop);

    }

    @Override
    public float draw(SBGraphics g, float x, float y, ChartProperties cp, BlockProperties bp, Chart.Mode mode, EnumMap<CorrelationType, HashSet<CorrelationPoint>> cLines) {
        // True when drawing the block's own properties, or a section starting within 0.01 of the
        // block top; otherwise the visibility test begins at the section's scaled start, which is
        // min for normal sections and max for reversed ones.
        final boolean firstOrOnly = bp == block.getProp() || Math.abs(bp.getMin() - block.getTopDepth()) < 0.01;
        if (!g.isVisible(x, (firstOrOnly ? 0 : block.scaleDepth(bp.getNormal() ? bp.getMin() : bp.getMax())) + y + getPanelHeaderHeight(cp, mode), getWidth(bp), bp.getHeight()))
        {
            // Even when off screen, the lithologies are still put into the key.
            putKeyData(cp);
            return x + getWidth(bp);
        }

        // Draw a polygon patten for seabed and boundaries
        drawSeaBed(g, cp, bp, block, block.getScaleConverter(), x, y + getPanelHeaderHeight(cp, mode));

        g.setStroke(0.1f);

        // plotSamples stays null until setData runs, so only the seabed is drawn and nothing is
        // added to the key.
        if(plotSamples != null) {
            try {
                g.setClip(x, y + getPanelHeaderHeight(cp, mode), getWidth(block.getProp(), cp.drawEmptyPanels), bp.getHeight());
                g.setColor(cp.foreground);

                for(int i =0; i < plotSamples.length; i++) {
                    final Sample s = plotSamples[i];
                    // For a section, only depths in (min, max] are drawn; with a section of 100 to
                    // 200, a sample at exactly 100 is skipped and one at 200 is kept.
                    if(bp != block.getProp()) {
                        final double sampleDepth = block.getWell().getDepth(s, cp.correctDepths, cp.correctCuttings);
                        if(!(sampleDepth > bp.getMin() && sampleDepth <= bp.getMax())) {
                            continue;
                        }
                    }

                    // Uses the unshifted position, so the tick marks the real depth even when the
                    // box has been moved.
                    final float truPos = y + getPanelHeaderHeight(cp, mode) + origSamplePosition[i];

                    g.drawLine(x, truPos, x + 1.5f, truPos);

                    float ypos = samplePosition[i] + y + getPanelHeaderHeight(cp, mode);
                    // Pulls low boxes up; with y plus header at 0, block height 500 and pattHeight
                    // 10, any centre past 495 becomes 490, giving a box from 485 to 495.
                    if(ypos > (y + block.getHeight()) + getPanelHeaderHeight(cp, mode) - (p.pattHeight / 2f)) {
                        ypos = (y + block.getHeight() + getPanelHeaderHeight(cp, mode)) - p.pattHeight;
                    }


                    float ypos1 = ypos - (p.pattHeight / 2f);
                    // Stops the box rising above the header; the leader still ends at the
                    // unclamped centre ypos.
                    if(ypos1 < y + getPanelHeaderHeight(cp, mode)) {
                        ypos1 = y + getPanelHeaderHeight(cp, mode);
                    }

                    if(g.isVisible(x + 3, ypos1, p.width - 3, p.pattHeight)) {
                        LithologyPattern.drawList(s.getLithology().getLithology(), g, x + 3, ypos1, p.width - 3, p.pattHeight, false, true, false);


                        // Colour and stroke are reset because LithologyPattern.drawList may have
                        // changed them.
                        g.setColor(cp.foreground);
                        g.setStroke(0.1f);
                        g.drawLine(x + 1.5f, truPos, x + 3, ypos);
                        g.drawRect(x + 3, ypos1 , p.width - 3, p.pattHeight);

                    }

                }
            } catch(SQLException sqle) {
                // An SQL error from a depth lookup aborts the remaining samples, and finally still
                // clears the clip.
                StackError.showStackError("SQL Error", sqle);
            } finally
            {
                g.clearClip();
            }
            putKeyData(cp);
        }


        return x + getWidth(bp);
    }


    private void putKeyData(ChartProperties cp) {
        if(plotSamples != null && cp.key != null && cp.keyIsVisible()) {
            for (final Sample s : plotSamples) {
                for(final SampleLithologyUnit slu : s.getLithology().getLithology()) {
                    cp.getKeyData().putLithology(slu);
                }
            }
        }
    }

    public void setData(ChartProperties cp, double[][] sections) throws SQLException, SBException {

        final float minDepth = block.getTopDepth();
        final float maxDepth = block.getBaseDepth();
        // Get samples with lithology defined for this block.
         final LinkedList<Sample> samples = new LinkedList<Sample>();
         final Iterator<Sample> it;
         if(block.getWell() != null)
            it = block.getWell().getSamples(cp.correctDepths, cp.correctCuttings).iterator();
         else
            it =block.getTemplateSamples().iterator();
         while(it.hasNext()) {
                final Sample s = it.next();
                // The 0.0029 tolerance keeps near-boundary samples; for a top of 100, a sample at
                // 99.998 passes because 99.998 + 0.0029 >= 100. Template samples skip the depth
                // test entirely.
                if(!s.getLithology().getLithology().isEmpty() &&
                        (block.getWell() == null ||
                        (block.getWell().getDepth(s, cp.correctDepths, cp.correctCuttings) + 0.0029f >= minDepth && block.getWell().getDepth(s, cp.correctDepths, cp.correctCuttings) -  0.0029f < maxDepth))){
                    samples.add(s);
                }
         }

         plotSamples = new Sample[samples.size()];
         samplePosition = new float[samples.size()];

         for(int i = 0; i < samples.size(); i++) {
             final Sample s = samples.get(i);
             // Wells use the corrected depth; templates use the sample's own depth.
             samplePosition[i] = block.scaleDepth(block.getWell() != null ? (float)block.getWell().getDepth(s, cp.correctDepths, cp.correctCuttings) : (float)s.getDepth());
             plotSamples[i] = s;

         }

         // Copied before any shifting, so draw can tie each moved box back to its true depth.
         origSamplePosition = Arrays.copyOf(samplePosition, samplePosition.length);

        // With fewer than two samples there is nothing to move, so the shifted and true positions
        // stay equal.
        if(samples.size() < 2)
            return;

        PanelSamples.moveSamplePositions(cp, sections, block, samplePosition, plotSamples, null, p.pattHeight);


    }

    public float getWidth(BlockProperties bp) {
       return p.width;
    }

    public Object getObject(float x, float y,ChartProperties cp, BlockProperties bp, float zoom) {
        if(plotSamples == null)
            return null;

        // Hits fall within half a pattern height of a shifted centre; x is ignored, and the first
        // matching sample wins.
        final float bracket = p.pattHeight / 2f;
        for(int i = 0; i < plotSamples.length; i++) {
            final Sample sample = plotSamples[i];
            final float ypos = samplePosition[i];

            if(y > ypos - bracket && y < ypos + bracket)
                 return sample;
        }

        return null;
    }

  
    @Override
    public String getTooltip(float x, float y, ChartProperties cp, BlockProperties bp, float zoom) {
        final Object o = getObject(x, y, cp, bp, zoom);
        if(o != null) {
            // Samples get their lithology appended in parentheses; any other object uses its own
            // toString.
            if(o !=null && o instanceof Sample && ((Sample)o).getLithology() != null) {
                final Sample s = (Sample)o;
                return s.toString() + " (" + s.getLithology().toString() + ")";
            }
            return o.toString();
        }
        return null;
    }


    @Override
    public String toString() {
        return "Sample Lithology";
    }

    @Override
    public String getCaption() {
        if(getPanelOcc() != null && getPanelOcc().getCaption() != null) {
             return getPanelOcc().getCaption();
         } else {
          return "Sample Lithology";
         }
    }

    @Override
    public ChartBlock getBlock() {
        return block;
    }

    /**
     * Only a notification from the block's own well with SampleLithology.class as its argument
     * marks the data changed; a different well trips the assertion.
     */
    public void update(Observable o, Object arg) {
        if(o instanceof Well) {
            if(o == block.getWell()) {
                if(arg == SampleLithology.class) {
                    setDataChanged();
                    notifyListeners();
                }
            } else {
                assert false;
            }
        } else {
            super.update(o, arg);
        }
    }

    @Override
    public boolean hasData(BlockProperties bp) {
        // The block properties are ignored; any collected sample counts as data.
        return plotSamples != null && plotSamples.length  != 0;
    }

    @Override
    public Float getDataBound(boolean upper) {
        if(plotSamples == null || plotSamples.length == 0)
            return null;
        // The upper bound reads the first collected sample and the lower bound the last, using the
        // raw sample depth rather than the corrected depth used for placement.
        return upper ? (float)plotSamples[0].getDepth() : (float)plotSamples[plotSamples.length -1].getDepth();
    }

}

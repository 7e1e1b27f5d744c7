package ixtenix.block;

import com.stratadata.model3.scheme.Boundary;
import com.stratadata.model3.well.SectionType;
import com.stratadata.model3.well.sample.SampleType;
import com.stratadata.util.depth.DepthUnits;
import com.stratadata.util.depth.DepthUtils;

import java.awt.Color;
import java.awt.Font;
import java.awt.geom.Area;
import java.awt.geom.GeneralPath;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.io.FileWriter;
import java.io.IOException;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.EnumMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.ListIterator;
import java.util.Observable;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import ixtenix.core.BlockTemplate;
import ixtenix.core.CaptionTemplate;
import ixtenix.core.Chart;
import ixtenix.core.ChartProperties;
import ixtenix.core.PanelIsDefaultListener;
import ixtenix.core.PanelOcc;
import ixtenix.core.PanelTemplate;
import ixtenix.core.PanelWellHeader;
import ixtenix.correlation.Correlation;
import ixtenix.correlation.CorrelationLine;
import ixtenix.correlation.CorrelationType;
import ixtenix.correlation.EventLine;
import ixtenix.correlation.IGDUnitLine;
import ixtenix.correlation.SurfaceLine;
import ixtenix.data.ScaleConverter;
import ixtenix.graphics.SBGraphics;
import ixtenix.listener.ChartEvent;
import ixtenix.listener.ChartUpdate;
import ixtenix.panel.ChartPanel;
import ixtenix.panel.PanelBiozones;
import ixtenix.panel.PanelEvents;
import ixtenix.panel.PanelEventsProperties;
import ixtenix.panel.PanelFactory;
import ixtenix.panel.PanelSQPicks;
import ixtenix.panel.PanelType;
import ixtenix.panel.PanelWellDepthAge;
import ixtenix.panel.PanelZones;
import ixtenix.panel.SBPanel;
import ixtenix.panel.SBPanelHTML;
import ixtenix.util.DrawZone;

import model3.DataType;
import model3.IGDInterval;
import model3.IGDIntervalZone;
import model3.IGDIntervalZone.BoundaryType;
import model3.IGDScheme;
import model3.IGDUnit;
import model3.IGDUnitBase;
import model3.InterpHdr;
import model3.LOC;
import model3.LithBase;
import model3.SBdb;
import model3.SQPick;
import model3.Sample;
import model3.SampleLithologyUnit;
import model3.Smpdtl;
import model3.TVDList;
import model3.TVDepth;
import model3.TWTDepth;
import model3.Well;
import model3.WellEvent;
import model3.WellInterp;

import org.apache.commons.lang3.StringUtils;

import util.ColourUtils;
import util.SB;
import util.SBException;
import util.exception.StackError;

/**
 * Well display block
 */
public class WellBlock extends ChartBlock implements PanelIsDefaultListener {
    private static final Logger LOGGER = Logger.getLogger(WellBlock.class.getName());

    /**
     * List of panels that have been removed from the chart
     */
    public LinkedList<SBPanel> removedPanels = new LinkedList<>();

    /**
     * One entry per vertical section of the track, in depth order; each holds an MD min and max
     * and a normal flag that is false for a reversed span. Null means the track is not split.
     * setSubBlocks rebuilds it, getDataSections clears it for MD or subsidence scales or
     * multi-well blocks, and setWell(null) clears it.
     */
    private LinkedList<SubBlockProperties> subBlockProperties = null;

    /**
     * Width between subBlocks
     */
    static final float SUBBLOCK_GAP = 5;

    private boolean needsBzPanelInit = false;

    /**
     * Scale min for template
     */
    static final float TEMPLATE_MIN = 0,
    /**
     * Scale max for template
     */
    TEMPLATE_MAX = 100,
    /**
     * Scale scale for template
     */
    TEMPLATE_SCALE = 1000;

    /**
     * Fixture samples built only when the block is constructed without a well, so template panels
     * have something to show.
     */
    private LinkedList<Sample> templateSamples;
    /**
     * Background zones built by setDataIntervals and sorted by unit hierarchy; null when the chart
     * has no background scheme. update() reads the IGD type of the first zone to decide whether an
     * interp change affects them.
     */
    private LinkedList<DrawZone> intervals;

    /**
     * Constructor for non-template Well block used to display a single well with
     * detailed header.
     *
     * @param well well for block
     * @param db database
     * @throws SQLException
     * @throws SBException
     */
    public WellBlock(Well well, SBdb db) throws SQLException, SBException {
        // No template here; the block is always in MD scale and uses the well's own depth units.
        super(db, null);
        setWell(well);
        prop = new BlockProperties(BlockProperties.ScaleType.MD);
        prop.units = well.getWellUnits();
    }

    /**
     * Constructor block used for templates. If Well is null, WellBlock may be used
     * only as a template. If well is not null then properties should be null in
     * most cases.
     *
     * @param well well for block, if this is null the block serves as a template
     * in most cases
     * @param bp properties. This will only be non-null if the block is occupied by
     * a template
     * @param db database
     * @param template block template
     * @throws SQLException
     * @throws SBException
     */
    public WellBlock(SBdb db, BlockTemplate template, Well well, BlockProperties bp) throws SQLException, SBException {
        super(db, template);
        // Without a well there is no data to load, so fixture samples stand in; with a well,
        // setWell also moves the interp observer to the new interp.
        if (well == null) {
            setTemplateSamples();
        } else {
            setWell(well);
        }
        // Explicit properties win. Otherwise a template-only block gets the fixed 0 to 100 range,
        // and a real well gets a scale and depth bounds derived from its data before its units are
        // applied.
        if (bp != null) {
            prop = bp;
        } else if (well == null) {
            setTemplateProperties();
        } else {
            prop = new BlockProperties(BlockProperties.ScaleType.MD);
            setDefaultProperties();
            prop.setUnits(well.getWellUnits());
        }
        getHeight();
    }

    /**
     * Template-only block: no well and no properties, so the fixture samples and the 0 to 100
     * range are used.
     */
    WellBlock(SBdb sbdb, BlockTemplate template) throws SQLException, SBException {
        this(sbdb, template, null, null);
    }

    /**
     * calcHeight runs last because the height depends on min, max and scale; with 0 to 100 at
     * scale 1000 every template block gets the same height.
     */
    private void setTemplateProperties() {
        prop = new BlockProperties(BlockProperties.ScaleType.MD);
        prop.setMin(TEMPLATE_MIN);
        prop.setMax(TEMPLATE_MAX);
        prop.setScale(TEMPLATE_SCALE);
        prop.calcHeight();
    }

    /**
     * Properties are mandatory and a null value throws IllegalArgumentException; the well is
     * optional, and when one is given its depth units overwrite the units in the supplied
     * properties.
     */
    public WellBlock(Well well, SBdb db, BlockProperties bp) throws SQLException, SBException {
        super(db, null);
        if (bp == null) {
            throw (new IllegalArgumentException("Properties null in WellBlock constructor"));
        }
        prop = bp;
        if (well != null) {
            setWell(well);
            prop.units = well.getWellUnits();
        }
    }

    @Override
    public String toString() {
        // Joins the well text and the template name with " / ", so a well shown as "X-1" in
        // template "Std" gives "X-1 / Std". When the template has a parent, the parent's name is
        // used instead; if loading it fails, the template's own name is used.
        String s = "";

        // if a well is present, go with this
        if (getWell() != null) {
            s += getWell().toString();
        }

        if (getTemplate() != null) {
            if (!s.isEmpty()) {
                s += " / ";
            }

            // get most parent template name
            if (getTemplate().getParentID() != null) {
                try {
                    s += getTemplate().getParentName();
                } catch (SQLException sqlex) {
                    LOGGER.log(Level.WARNING, "Error loading parent template", sqlex);
                    s += getTemplate().getName();
                }
            } else {
                s += getTemplate().getName();
            }
        }

        return s;
    }

    /**
     * Sets default properties for this (non-templated) block.
     */
    public final void setDefaultProperties() throws SBException, SQLException {
        // The scale is set first because the default depth bounds are rounded relative to it;
        // index 0 of the result is the top and index 1 the base. This needs a well and a non-age
        // scale, since setTopDepth throws in age scale.
        setScale(getDefaultScale(getWell()));
        float bnd[] = getDefaultDepthBounds(getWell(), getScale());
        setTopDepth(bnd[0]);
        setBaseDepth(bnd[1]);
    }

    /**
     * Gets limits of the block in TVD form
     *
     * @param minDepth min depth for search
     * @param maxDepth max depth for search
     * @return float[] with min and max depths
     */
    @Override
    public float[] getTVDLimits(Float minDepth, Float maxDepth) {
        // A template block has no TVD data, so it returns a fixed range instead of querying the
        // well.
        if (getWell() == null) {
            return new float[]{19, 85};
        } else {
            return super.getTVDLimits(minDepth, maxDepth);
        }
    }

    /**
     * Gets limits of the block in Age form
     *
     * @param minDepth min depth for search
     * @param maxDepth max depth for search
     * @return float[] with min and max ages
     */
    @Override
    public float[] getAgeLimits(Float minDepth, Float maxDepth) {
        // Same as the TVD limits: a template block gets a fixed age range and never touches an
        // interp.
        if (getWell() == null) {
            return new float[]{0, 85};
        } else {
            return super.getAgeLimits(minDepth, maxDepth);
        }
    }

    /**
     * Draws the block from (x, y) and returns the x just past the last drawn column, which the
     * chart uses to place the next block. First it makes sure the LOC is loaded for age scale and
     * collects the disconformity paths. Then it draws either all panels in one column or the split
     * layout with repeated pipe panels, and finally overlays the disconformity lines and labels on
     * top of the panels.
     */
    @Override
    synchronized float draw(SBGraphics g, float x, float y, ChartProperties p, Chart.Mode mode, EnumMap<CorrelationType, HashSet<CorrelationPoint>> cLines, Chart.Mode vMode) {

        // Need to make sure we have the full LOC
        if (prop.scaleType == BlockProperties.ScaleType.AGE) {
            try {
                if (getWell() != null) {
                    WellInterp interp = getWell().getInterp(getInterpID());
                    if (interp != null) {
                        interp.loadLOC(getWell().getWellID());
                    }
                }
            } catch (SBException | SQLException sbe) {
                LOGGER.log(Level.SEVERE, "Error getting interp in WellBlock.draw()" + sbe.getMessage(), sbe);
                System.out.println();
            }
        }

        //get un-confidence paths etc. before plotting panels
        LinkedList<GeneralPath> disconformities = null;
        LinkedList<DisconformityText> disconformityText = null;
        if (prop.scaleType == BlockProperties.ScaleType.AGE) {
            LinkedList[] arr = setDisconformityClip(g, x, y, p, mode);
            if (arr != null) {
                disconformities = arr[0];
                disconformityText = arr[1];
            }
        } else {
            if (p.drawDisconformities) {
                disconformities = new LinkedList<>();
                disconformityText = new LinkedList<>();
                getDisconformityPaths(g, x, y, p, mode, disconformities, disconformityText);
                if (disconformities.isEmpty()) {
                    disconformities = null;
                }

                if (disconformityText.isEmpty()) {
                    disconformityText = null;
                }
            }
        }

        float xpos = x;
        final LinkedList<SBPanel> pipers = new LinkedList<>();

        if (subBlockProperties == null || subBlockProperties.isEmpty()) {
            // With no sections, the whole block is one column and drawPanels handles every panel.
            xpos = drawPanels(g, xpos, y, p, mode, cLines, vMode);
        } else {
            // Non-pipe panels are drawn once, at the left, using the whole-block properties, and
            // each advances xpos; pipe panels are only collected here and drawn per section below.
            for (SBPanel panel : getPanels()) {
                if (panel.pipe()) // data added to pipers, not dealt with now
                {
                    pipers.add(panel);
                } else {
                    float newxpos = panel.draw(g, xpos, y, p, prop, mode, cLines);
                    // print panel frame for panels not using background
                    panel.drawFrame(g, xpos, y, p, this, panel.getTemplatedCaption(p, prop), panel.getTemplatedSubCaption(p));
                    panel.drawSubHeader(g, xpos, y, p, prop);
                    xpos = newxpos;
                }
            }

            // With no pipe panels there is nothing to repeat, so the method returns here, before
            // the disconformity overlay at the end.
            if (pipers.isEmpty()) {
                return xpos;
            }

            ScaleConverter sc = getScaleConverter(getWell());

            int i = 0;
            Float lastBase = null;
            // For each section the height comes from its scaled limits: the first starts at 0 and
            // the last ends at the scaled display max. ypos is moved down by the smaller scaled
            // limit so a reversed section, whose max scales above its min, still starts at its
            // top; e.g. scaledMin 300 and scaledMax 120 give height 180 and ypos = y + 120.
            for (SubBlockProperties bp : subBlockProperties) {
                float ypos = y;
                float scaledMin = i == 0 ? 0 : scaleMeasuredDepth(bp.getMin(), sc);
                float scaledMax;
                if (i == subBlockProperties.size() - 1) {
                    scaledMax = scale(prop.getMax(), prop.getScaleType(), sc);
                } else {
                    scaledMax = scaleMeasuredDepth(bp.getMax(), sc);
                }
                bp.setHeight(Math.abs(scaledMax - scaledMin));
                if (i > 0) {
                    ypos += Math.min(scaledMin, scaledMax);
                }

                // Backgrounds go first, and each pipe panel's left x is recorded for the content
                // and frame passes. A panel with no data is skipped unless drawEmptyPanels is set,
                // so it takes no width, which matches getSubBlockWidth.
                float panelXPos[] = new float[pipers.size()];
                for (int j = 0; j < pipers.size(); j++) {
                    SBPanel panel = pipers.get(j);
                    panelXPos[j] = xpos;

                    if (p.drawEmptyPanels || (panel.hasData(prop))) {
                        panel.drawBackground(g, xpos, y, p, bp, mode);
                        xpos += panel.getWidth(prop);
                    }
                }

                for (CorrelationType cType : cLines.keySet()) {
                    if (cLines.get(cType) == null) {
                        continue;
                    }

                    // The points are copied so that dropping those outside this section's MD range
                    // leaves the shared cLines map untouched for the other sections.
                    HashSet<CorrelationPoint> lines = new HashSet<>(cLines.get(cType));
                    Iterator<CorrelationPoint> it = lines.iterator();
                    while (it.hasNext()) {
                        CorrelationPoint point = it.next();
                        if (point.measuredDepth() < bp.getMin() || point.measuredDepth() > bp.getMax()) {
                            it.remove();
                        }
                    }

                    if (lines.isEmpty()) {
                        continue;
                    }

                    // Lines are drawn in runs across neighbouring panels. A run ends at the left
                    // edge of a panel that draws this line type itself, or at xpos after the last
                    // panel. With pipers A, B, C where only B draws the type, one run goes from
                    // A's left edge to B's left edge, and the next from C's left edge to xpos.
                    int start = 0;

                    // draw correlation lines for pipe panels
                    if (!pipers.isEmpty()) {
                        for (int j = 0; j < pipers.size(); j++) {
                            if (pipers.get(j).drawsLines(cType) || j == pipers.size() - 1) {
                                drawCorrelationLines(g, panelXPos[start], pipers.get(j).drawsLines(cType) ? panelXPos[j] : xpos, y, p, mode, lines);
                                start = j + 1;
                            }
                        }
                    }
                }

                // first run draws panel contents, second run draws frames
                for (int k = 0; k < 2; k++) {
                    for (int j = 0; j < pipers.size(); j++) {
                        SBPanel panel = pipers.get(j);

                        if (p.drawEmptyPanels || (panel.hasData(prop))) {

                            switch (k) {
                                case 0:
                                    panel.draw(g, panelXPos[j], y, p, bp, mode, cLines);
                                    break;
                                case 1:
                                    if (i == 0 && mode != Chart.Mode.NO_HEADER) {
                                        panel.drawFrame(g, panelXPos[j], ypos, p, this, bp, panel.getTemplatedCaption(p, prop), panel.getTemplatedSubCaption(p));
                                        panel.drawSubHeader(g, panelXPos[j], ypos, p, prop);
                                    } else {
                                        panel.drawOutline(g, panelXPos[j], ypos, p, bp, mode);
                                    }
                                    break;
                            }
                        }
                    }
                }

                // From the second section on, an arrow joins it to the previous one; xpos at this
                // point is still the right edge of the current section.
                if (i > 0) {
                    drawPipeArrows(bp, subBlockProperties.get(i - 1), p, mode, g, xpos, ypos, lastBase);
                }

                xpos += SUBBLOCK_GAP;

                // lastBase keeps the bottom y of this section so the next section's arrow can
                // start from it.
                lastBase = ypos + bp.getHeight();
                i++;
            }
        }

        if (disconformities != null) {
            //remove clip that blanked over unconformity panel overlap area
            if (prop.scaleType == BlockProperties.ScaleType.AGE) {
                g.clearClip();
            }

            g.setColor(p.foreground);
            g.setStroke(0.8f);
            for (GeneralPath path : disconformities) {
                g.drawShape(path);
            }
        }

        if (disconformityText != null) {
            // Labels are drawn bold at the panel font size, each fitted into the rectangle
            // recorded for it.
            g.setFont(p.font, Font.BOLD, p.getFontSizePanel());
            for (DisconformityText t : disconformityText) {
                g.drawStringBox(t.text, (float) t.area.getX(), (float) t.area.getY(), (float) t.area.getWidth(), (float) t.area.getHeight(), false);
            }
        }

        return xpos;
    }

    /**
     * Draws arrow to show pipeline between physically separate well sections
     * (sub-blocks).
     */
    private void drawPipeArrows(SubBlockProperties bp, SubBlockProperties lastProp, ChartProperties p, Chart.Mode mode, SBGraphics g, float xpos, float ypos, float lastBase) {

        // Without any visible pipe panel width there is no column to connect, so nothing is drawn.
        if (getSubBlockWidth(false, p) <= 0) {
            return;
        }

        //if sub-blocks do not piece together, do not draw pipe
        if (Math.abs(bp.getMin() - lastProp.getMax()) > 0.1) {
            return;
        }

        g.setStroke(0.2f);
        g.setColor(p.foreground);

        // xpos is the right edge of the current section, so x2 is the centre of its pipe area and
        // x1 is the centre of the previous section, one width plus the gap further left. The
        // arrowhead is a 5-point-wide triangle centred on x2 whose tip is at arrowY[0].
        float x1 = xpos - getSubBlockWidth(false, p) * 1.5f - SUBBLOCK_GAP, x2 = xpos - getSubBlockWidth(false, p) / 2;
        float arrowX[] = new float[]{x2, x2 + 2.5f, x2 - 2.5f}; //point up
        float arrowY[];

        // When exactly one of the two sections is reversed, they meet at the same end of the
        // scale, so the connector is a U bend 10 points long. Going from normal to reversed, it
        // joins below this section's bottom with an upward arrow; going from reversed to normal,
        // it joins above the top with a downward arrow.
        if (bp.normal ^ lastProp.normal) {
            float y1, y2;
            if (lastProp.normal) { //if previous normal and this abnormal
                y1 = ypos + bp.getHeight() + getPanelHeaderHeight(p, mode);
                y2 = y1 + 10;
                arrowY = new float[]{y1, y1 + 3, y1 + 3};
            } else { //if previous ab-normal and this normal
                y1 = ypos + getPanelHeaderHeight(p, mode);
                y2 = y1 - 10;
                arrowY = new float[]{y1, y1 - 3, y1 - 3};
            }
            g.drawLine(x1, y1, x1, y2);
            g.drawLine(x1, y2, x2, y2);
            g.drawLine(x2, y2, x2, y1);
        } else {
            float y1 = lastBase + p.getPanelHeaderHeight();
            float y2 = y1 + 10;

            g.drawLine(x1, y1, x1, y2);
            g.drawLine(x1, y2, x1 + ((x2 - x1) / 2), y2);

            float y3 = ypos + getPanelHeaderHeight(p, mode) - 10;
            float y4 = y3 + 10;

            g.drawLine(x1 + ((x2 - x1) / 2), y2, x1 + ((x2 - x1) / 2), y3);
            g.drawLine(x1 + ((x2 - x1) / 2), y3, x2, y3);
            g.drawLine(x2, y3, x2, y4);

            arrowY = new float[]{y4, y4 - 3, y4 - 3};
        }

        g.fillPolygon(arrowX, arrowY, 3);
    }

    /**
     * Set the sections for the well track where the depth scale reverses.
     */
    private void setSubBlocks() {

        // Cleared first so that every early return below leaves the track unsplit.
        subBlockProperties = null;
        double reversals[][];
        // Only age scale (through the LOC) and TVD scale (through the TVD list) can reverse; every
        // other scale returns with no sections. Each reversal row is read as [start MD, end MD] of
        // a reversed span.
        switch (prop.scaleType) {
            case AGE:
                if (getInterp() == null || getInterp().getLOC() == null) {
                    return;
                }
                reversals = getInterp().getLOC().getReversals();
                break;
            case TVD:
                if (getTVDList() == null) {
                    return;
                }
                reversals = getTVDList().getReversals();
                break;
            default:
                return;
        }

        if (reversals != null) {
            ScaleConverter sc = getScaleConverter(getWell());
            subBlockProperties = new LinkedList<>();

            // The displayed limits are turned into MD so they can be compared with the reversal
            // rows; a missing limit counts as 0.
            double minMD = sc.getScaleLimitAsMeasuredDepth(IBlockProperties.ScaleLimitType.MIN).orElse(0d);
            double maxMD = sc.getScaleLimitAsMeasuredDepth(IBlockProperties.ScaleLimitType.MAX).orElse(0d);

            // Each reversal adds a normal section from the current start down to the reversal,
            // then a reversed section over the reversal, and the start moves to the reversal's
            // end. Rows are taken in the order given, and sections thinner than 0.01 are not
            // added. For a display of MD 1000 to 3000 with a reversal [1500, 1800], this gives
            // normal 1000-1500, reversed 1500-1800 and, below, normal 1800-3000.
            for (double rev[] : reversals) {
                if (rev[1] < minMD) {
                    continue; //skip if ends above min depth displayed
                }

                if (rev[0] > maxMD) {
                    continue; //skip if starts below max depth displayed
                }

                if (Math.abs(minMD - rev[0]) > 0.01) {
                    subBlockProperties.add(new SubBlockProperties((float) minMD, (float) rev[0], true));
                }

                if (Math.abs(rev[0] - rev[1]) > 0.01) {
                    subBlockProperties.add(new SubBlockProperties((float) rev[0], (float) rev[1], false));
                }

                minMD = (float) rev[1];
            }
            // The remaining tail down to the displayed max is always normal; it is trimmed in the
            // next pass like the others.
            if (Math.abs(minMD - maxMD) > 0.001) { //if not near equal
                // add final segment UP TO the final displayed depth - this needs to be truncated down below
                subBlockProperties.add(new SubBlockProperties((float) minMD, (float) maxMD, true));
            }

            // now snap section limits to the min and max displayed depths, dropping near-empty sections
            LinkedList<SubBlockProperties> newProp = new LinkedList<>();
            // Each limit is converted to scale units and trimmed to the display. A section that
            // shrinks to under 0.01 is dropped. A limit that lands on the display min or max is
            // replaced with the exact displayed MD limit, so the outer sections meet the edges of
            // the display. A section whose min ends up above its max is kept but logged.
            for (SubBlockProperties sbp : subBlockProperties) {
                float convertedSbpMin = (float) sc.convertAndTrimMeasuredDepth(sbp.getMin());
                float convertedSbpMax = (float) sc.convertAndTrimMeasuredDepth(sbp.getMax());
                if (Math.abs(convertedSbpMin - convertedSbpMax) < 0.01) {
                    continue;
                }
                if (Math.abs(convertedSbpMin - prop.getMin()) < 0.001) {
                    sbp.setMin(sc.getScaleLimitAsMeasuredDepth(IBlockProperties.ScaleLimitType.MIN).orElse(0d).floatValue());
                } else if (Math.abs(convertedSbpMin - prop.getMax()) < 0.001) {
                    sbp.setMin(sc.getScaleLimitAsMeasuredDepth(IBlockProperties.ScaleLimitType.MAX).orElse(0d).floatValue());
                }
                if (Math.abs(convertedSbpMax - prop.getMin()) < 0.001) {
                    sbp.setMax(sc.getScaleLimitAsMeasuredDepth(IBlockProperties.ScaleLimitType.MIN).orElse(0d).floatValue());
                } else if (Math.abs(convertedSbpMax - prop.getMax()) < 0.001) {
                    sbp.setMax(sc.getScaleLimitAsMeasuredDepth(IBlockProperties.ScaleLimitType.MAX).orElse(0d).floatValue());
                }
                if (sbp.getMin() > sbp.getMax()) {
                    LOGGER.log(Level.WARNING, "FOR: " + getWell() + " min is " + sbp.getMin() + " max is " + sbp.getMax());
                }
                newProp.add(sbp);
            }

            subBlockProperties = newProp;
        } else {
            subBlockProperties = null;
        }
    }

    @Override
    public String getDefaultCaption(ChartProperties p) {

        // The alternative name replaces the well name only when ALTERNATIVE is chosen and the
        // alternative is not blank; CONCAT appends it after two spaces. Name "A-1" with
        // alternative "B" gives "B" or "A-1  B". Without a well, the display string of the
        // WELLNAME caption template is returned.
        if (getWell() != null) {
            String blockCaption;
            if (p.blockCapWellNameDisplay != null && p.blockCapWellNameDisplay == PanelWellHeader.WellNameDisplay.ALTERNATIVE && StringUtils.isNotBlank(getWell().getHeader().getWellAltName())) {
                blockCaption = getWell().getHeader().getWellAltName();
            } else {
                blockCaption = getWell().getWellName();
            }

            if (p.blockCapWellNameDisplay != null && p.blockCapWellNameDisplay == PanelWellHeader.WellNameDisplay.CONCAT && StringUtils.isNotBlank(getWell().getHeader().getWellAltName())) {
                blockCaption += "  " + getWell().getHeader().getWellAltName();
            }
            return blockCaption;
        }
        return CaptionTemplate.WELLNAME.toDisplayString();
    }

    /**
     * A label and the rectangle it is boxed into; both kinds of disconformity collection fill
     * these, and draw renders them last.
     */
    private static class DisconformityText {

        String text;
        Rectangle2D area;
    }

    /**
     * Sets clip for unconformities.
     *
     * @param g draw object
     * @param x x coord
     * @param y y coord
     * @param p properties
     * @param mode draw mode
     * @return an array of two lists, or null if there is no LOC. Index 0 is a
     * list of GeneralPaths of the unconformities and index 1 is a list of
     * DisconformityText objects with their labels
     */
    @SuppressWarnings("rawtypes")
    private LinkedList[] setDisconformityClip(SBGraphics g, float x, float y, ChartProperties p, Chart.Mode mode) {

        // Without a LOC there is nothing to clip; draw treats null as no disconformities. When the
        // LOC has no disconformities, the returned array holds two nulls.
        if (getInterp() == null || getInterp().getLOC() == null) {
            return null;
        }

        assert (prop.scaleType == BlockProperties.ScaleType.AGE);

        LinkedList<GeneralPath> disconformities = null;
        LinkedList<DisconformityText> disconformityTexts = null;

        LOC.Disconformity discnfs[] = getInterp().getLOC().getDisconformities();
        if (discnfs != null) {
            disconformities = new LinkedList<>();
            disconformityTexts = new LinkedList<>();

            try {
                // x1 starts 1 point left of the block and becomes the left edge of the matching
                // section. path gathers every gap rectangle for the clip, while each gp is a
                // separate boundary line that draw strokes later.
                float x1 = x - 1;
                GeneralPath path = null;
                for (LOC.Disconformity u : discnfs) {
                    double d[] = u.getAges();

                    // d[0] is the start age and d[1] the end age of the gap; gaps lying wholly
                    // outside the displayed age range are skipped.
                    if (d[1] < prop.getMin()) {
                        continue;
                    }
                    if (d[0] > prop.getMax()) {
                        continue;
                    }

                    float uDepth = (float) u.getDepth();
                    boolean foundSubBlock = true;

                    // With sections, the disconformity belongs to the section of the same
                    // orientation that contains its depth, and x1 moves to that section's left
                    // edge. With section width 40 and gap 5, i = 2 gives x + 80 + 10 - 1.
                    if (subBlockProperties != null && !subBlockProperties.isEmpty()) {
                        foundSubBlock = false;
                        for (int i = 0; i < subBlockProperties.size(); i++) {
                            SubBlockProperties sbp = subBlockProperties.get(i);
                            if (sbp.normal == u.getNormal() && uDepth >= sbp.getMin() && uDepth <= sbp.getMax()) {
                                x1 = x + (i * getSubBlockWidth(false, p)) + (i * SUBBLOCK_GAP) - 1;
                                foundSubBlock = true;
                                break;
                            }
                        }
                    }

                    // No containing section means the depth sits at a junction. The section ending
                    // within 0.1 of it is found, and two separate lines are drawn, one across that
                    // section and one across the next; this case adds no clip area.
                    if (!foundSubBlock) {
                        // disconformity at a sub-block junction: draw lines either side of the gap
                        for (int i = 0; i < subBlockProperties.size(); i++) {
                            if (Math.abs(uDepth - subBlockProperties.get(i).getMax()) < 0.1) {
                                x1 += (i * getSubBlockWidth(false, p)) + (i * SUBBLOCK_GAP) - 1;
                                break;
                            }
                        }

                        float x2 = x1 + getSubBlockWidth(false, p) + 2;
                        float x3 = x2 + SUBBLOCK_GAP - 2;
                        float x4 = x3 + getSubBlockWidth(false, p) + 2;
                        float y1, y2;

                        // Which age goes on the left line depends on orientation: a normal
                        // disconformity puts its start age on the left and its end age on the
                        // right.
                        if (u.getNormal()) {
                            y1 = prop.scaleAge((float) d[0]) + y + getPanelHeaderHeight(p, mode);
                            y2 = prop.scaleAge((float) d[1]) + y + getPanelHeaderHeight(p, mode);
                        } else {
                            y2 = prop.scaleAge((float) d[0]) + y + getPanelHeaderHeight(p, mode);
                            y1 = prop.scaleAge((float) d[1]) + y + getPanelHeaderHeight(p, mode);
                        }

                        GeneralPath gp = SBGraphics.createGeneralPath(x1, y1);
                        // Unconformable boundaries get the decorated outline from appendUnconf;
                        // all others get a straight line.
                        if (IGDIntervalZone.isUnconformableBnd(u.getBnd())) {
                            g.appendUnconf(gp, x1, x2, y1, false, true, true, false);
                        } else {
                            SBGraphics.appendLine(gp, x2, y1);
                        }

                        disconformities.add(gp);
                        gp = SBGraphics.createGeneralPath(x4, y2);

                        if (IGDIntervalZone.isUnconformableBnd(u.getBnd())) {
                            g.appendUnconf(gp, x4, x3, y2, false, true, true, false);
                        } else {
                            SBGraphics.appendLine(gp, x3, y2);
                        }

                        disconformities.add(gp);
                        continue;
                    }

                    // set clip over the whole (sub-)block (inc. over header)
                    float x2 = x1 + getSubBlockWidth(true, p) + 2;
                    float y1 = prop.scaleAge((float) Math.max(d[0], prop.getMin())) + y + getPanelHeaderHeight(p, mode);
                    float y2 = prop.scaleAge((float) d[1]) + y + getPanelHeaderHeight(p, mode);

                    // All rectangles share one path, with a move between them, so a single Area
                    // can be subtracted later.
                    if (path == null) {
                        path = SBGraphics.createGeneralPath(x1, y1);
                    } else {
                        SBGraphics.appendMove(path, x1, y1);
                    }

                    GeneralPath gp = SBGraphics.createGeneralPath(x1, y1);

                    // The top line is decorated only when the gap starts inside the displayed
                    // range; a gap cut off at the display top gets a plain line there.
                    if (IGDIntervalZone.isUnconformableBnd(u.getBnd()) && !(d[0] < prop.getMin())) {
                        SBGraphics.appendLine(path, x2, y1);
                        g.appendUnconf(gp, x1, x2, y1, false, true, true, false);
                    } else {
                        SBGraphics.appendLine(path, x2, y1);
                        SBGraphics.appendLine(gp, x2, y1);
                    }

                    disconformities.add(gp);
                    SBGraphics.appendLine(path, x2, y2);

                    gp = SBGraphics.createGeneralPath(x2, y2);

                    // The bottom line runs right to left so the rectangle in path closes back at
                    // x1.
                    if (IGDIntervalZone.isUnconformableBnd(u.getBnd())) {
                        SBGraphics.appendLine(path, x1, y2);
                        g.appendUnconf(gp, x2, x1, y2, false, true, true, false);
                    } else {
                        SBGraphics.appendLine(path, x1, y2);
                        SBGraphics.appendLine(gp, x1, y2);
                    }

                    // The bottom line is kept only when it lies within the block's drawn height,
                    // so a gap running past the base gets no line at the bottom edge.
                    if (y2 <= y + getPanelHeaderHeight(p, mode) + getHeight()) {
                        disconformities.add(gp);
                    }

                    SBGraphics.appendLine(path, x1, y1);

                    // A label is added when durations are requested or the boundary code is 5. The
                    // text is the age span rounded to two places plus " Ma", prefixed by "? " for
                    // code 5; ages 12.5 and 15.75 give "3.25 Ma". The label box covers the gap
                    // rectangle.
                    if (p.drawDisconfDuration || u.getBnd() == 5) {
                        DisconformityText dt = new DisconformityText();
                        double length = Math.abs(d[0] - d[1]);
                        dt.text = (u.getBnd() == 5 ? "? " : "") + (p.drawDisconfDuration ? SB.round(length, 2) + " Ma" : "");
                        dt.area = new Rectangle2D.Float(x1, y1, x2 - x1, y2 - y1);
                        disconformityTexts.add(dt);
                    }
                }

                // The clip is the visible area, or the block's own rectangle with a small margin
                // when no visible area is known, minus every gap rectangle. Panels drawn
                // afterwards therefore leave the gaps blank until draw clears the clip.
                if (path != null) {
                    Area unconfArea = new Area(path);
                    Area outside;

                    if (g.getVisibleRect() != null) {
                        outside = new Area(g.getVisibleRect());
                    } else {
                        outside = new Area(g.createRect(x - 1, y - 1, getWidth(p) + 3, getHeight() + getPanelHeaderHeight(p, mode) + 2));
                    }
                    outside.subtract(unconfArea);

                    g.setClip(outside);
                }
            } catch (Exception e) {
                // Any failure is reported through StackError, and whatever paths were collected
                // before it are still returned.
                StackError.showStackError("Error setting unconformities", e);
            }
        }

        return new LinkedList[]{disconformities, disconformityTexts};
    }

    /**
     * Collects disconformity lines and question mark labels for depth scales.
     *
     * @param g draw object
     * @param x x coord
     * @param y y coord
     * @param p properties
     * @param mode draw mode
     * @param disconformities list that receives the disconformity paths
     * @param disconformityText list that receives the labels
     */
    private void getDisconformityPaths(SBGraphics g, float x, float y, ChartProperties p, Chart.Mode mode, List<GeneralPath> disconformities, List<DisconformityText> disconformityText) {
        // Only depth scales are handled here. A section list that exists but is empty also
        // returns; a null list does not.
        if (prop.scaleType == BlockProperties.ScaleType.AGE || (subBlockProperties != null && subBlockProperties.isEmpty())) {
            return;
        }

        if (getInterp() == null || getInterp().getLOC() == null) {
            return;
        }

        LOC.Disconformity discnfs[] = getInterp().getLOC().getDisconformities();

        if (discnfs != null) {
            // Lines cross the whole block width with a 1-point overhang on each side, because in
            // depth scales a disconformity is a single depth, not an age span.
            float x1 = x - 1;
            float x2 = x + getWidth(p) + 1;

            try {
                for (LOC.Disconformity u : discnfs) {
                    float md = (float) u.getDepth();

                    // getMDLimit(true) and getMDLimit(false) bound the displayed MD;
                    // disconformities outside those bounds are skipped.
                    if (md < getMDLimit(true)) {
                        continue;
                    }
                    if (md > getMDLimit(false)) {
                        continue;
                    }

                    float ypos = scaleDepth(md) + y + getPanelHeaderHeight(p, mode);

                    GeneralPath gp = SBGraphics.createGeneralPath(x1, ypos);
                    if (IGDIntervalZone.isUnconformableBnd(u.getBnd())) {
                        // Boundary code 5 is passed to appendUnconf as a separate flag to vary the
                        // decoration.
                        g.appendUnconf(gp, x1, x2, ypos, u.getBnd() == 5, true, true, true);
                    } else {
                        SBGraphics.appendLine(gp, x2, ypos);
                    }

                    disconformities.add(gp);

                    // Questionable boundaries also get a "?" label, boxed in a strip 1.5 times the
                    // panel font size tall that sits directly above the line.
                    if (IGDIntervalZone.isQuestionableBnd(u.getBnd())) {
                        DisconformityText t = new DisconformityText();
                        float textRectHeight = p.getFontSizePanel() * 1.5f;
                        t.text = "?";
                        t.area = new Rectangle2D.Float(x1, ypos - textRectHeight, x2 - x1, textRectHeight);
                        disconformityText.add(t);
                    }
                }
            } catch (RuntimeException re) {
                // A runtime failure is printed, and the paths collected before it are kept.
                re.printStackTrace();
            }
        }
    }

    /**
     * Returns array listing section depths. If no sections a null array will be
     * returned.
     *
     * @return array listing sections.
     */
    private double[][] getDataSections() {
        // Sections only exist for single-well blocks in age, TVD or TWT scale; MD and subsidence
        // clear the sub-blocks and return null. TWT passes this check, but setSubBlocks gives it
        // no sections.
        if (prop.scaleType == BlockProperties.ScaleType.MD || prop.scaleType == BlockProperties.ScaleType.SUBSIDENCE
                || getWell() == null || getWells().size() != 1) {
            subBlockProperties = null;
            return null;
        }

        // Every caller of this method (setData, prepareData and setDataIntervals(cp)) therefore
        // also refreshes subBlockProperties, which draw and the width and hit-test code read.
        setSubBlocks();
        LOC.Disconformity discnfs[] = null;
        if (prop.scaleType == BlockProperties.ScaleType.AGE) {
            // In age scale, no LOC means no sections; the sub-blocks set just above stay as they
            // are.
            if (getInterp().getLOC() == null) {
                return null;
            }

            discnfs = getInterp().getLOC().getDisconformities();
        }

        // With neither sections nor disconformities there is nothing to split, so null is
        // returned. With disconformities only, a single normal section from the top depth to the
        // base depth is used so the gaps can still be expressed as rows.
        if (subBlockProperties == null || subBlockProperties.isEmpty()) {
            if (discnfs == null) {
                return null;
            }

            //	Disconformities as 'panels', will use clips for other blocks
        }

        LinkedList<SubBlockProperties> sbp = subBlockProperties;
        if (sbp == null || sbp.isEmpty()) {
            sbp = new LinkedList<>();
            sbp.add(new SubBlockProperties(getTopDepth(), getBaseDepth(), true));
        }

        // Each row is [y, MD]. A row is added at the start of the first section, and in age scale
        // at the start of a normal section that follows another normal section. Every section then
        // adds its end row.
        LinkedList<double[]> sections = new LinkedList<>();

        for (int j = 0; j < sbp.size(); j++) {
            SubBlockProperties p = sbp.get(j);
            if (j == 0) {
                if (prop.scaleType == BlockProperties.ScaleType.AGE) {
                    sections.add(new double[]{prop.scaleAge((float) getInterp().getLOC().getAge(p.getMin(), !p.normal)), p.getMin()});
                } else {
                    sections.add(new double[]{scaleDepth(p.getMin()), p.getMin()});
                }
            } else if (prop.scaleType == BlockProperties.ScaleType.AGE && p.normal) {
                if (sbp.get(j - 1).normal) {
                    sections.add(new double[]{prop.scaleAge((float) getInterp().getLOC().getAge(p.getMin(), p.normal)), p.getMin()});
                }
            }

            // Each disconformity of the same orientation inside the section adds two rows at one
            // depth but two y values, one for each age, which is the jump across the gap. The scan
            // stops at the first disconformity deeper than the section. With section 1000-2000 and
            // a gap at 1500 spanning ages 10 to 12, the rows are y(age at 1000), y(10) and y(12)
            // at 1500, then y(age at 2000).
            if (discnfs != null) {
                for (LOC.Disconformity u : discnfs) {
                    if (u.getNormal() != p.normal) {
                        continue;
                    }
                    if (u.getDepth() > p.getMax()) {
                        break;
                    }
                    if (u.getDepth() < p.getMin() || u.getDepth() > p.getMax()) {
                        continue;
                    }

                    if (u.getNormal()) {
                        sections.add(new double[]{prop.scaleAge((float) u.getAges()[0]), u.getDepth()});
                        sections.add(new double[]{prop.scaleAge((float) u.getAges()[1]), u.getDepth()});
                    } else {
                        sections.add(new double[]{prop.scaleAge((float) u.getAges()[1]), u.getDepth()});
                        sections.add(new double[]{prop.scaleAge((float) u.getAges()[0]), u.getDepth()});
                    }
                }
            }

            if (prop.scaleType == BlockProperties.ScaleType.AGE) {
                // The end row in age scale uses !p.normal as the min-age preference, so at a
                // reversal boundary the age from the side that fits this section's direction is
                // chosen.
                sections.add(new double[]{prop.scaleAge((float) getInterp().getLOC().getAge(p.getMax(), !p.normal)), p.getMax()});
            } else {
                sections.add(new double[]{(scaleDepth(p.getMax())), p.getMax()});
            }
        }

        double sectionArr[][] = new double[sections.size()][];
        for (int i = 0; i < sections.size(); i++) {
            sectionArr[i] = sections.get(i);
        }

        return sectionArr;
    }

    @Override
    public synchronized void setData(ChartProperties cp) throws SBException, SQLException, IOException {
        if (getWell() != null) {
            for (SBPanel panel : getPanels()) {
                if (panel instanceof PanelBiozones) {
                    break;
                }
            }
        }

        // One section array is shared by every panel and by the background intervals, so they all
        // split at the same rows.
        double[][] sections = getDataSections();
        for (SBPanel panel : getPanels()) {
            panel.setData(cp, sections);
        }
        setDataIntervals(cp, sections);
    }

    @Override
    public void setData(ChartEvent e, ChartUpdate update) throws SBException, SQLException, IOException {
        // Interval-only events just rebuild the background zones, using the sections prepareData
        // stored in the update. All other events first go to the superclass.
        if (e.getArg() == IGDInterval.class) {
            setDataIntervals(update.getChartProperties(), update.getDataSections());
            return;
        }

        super.setData(e, update);
        setDataIntervals(update.getChartProperties(), update.getDataSections());
    }

    /**
     * Recomputes the sections, and with them the sub-blocks, before rebuilding the background
     * zones.
     */
    synchronized void setDataIntervals(ChartProperties cp) throws SQLException, SBException {
        setDataIntervals(cp, getDataSections());
    }

    /**
     * Gets width for a (sub)block.
     *
     * @param includeNonPipers include non-pipe panels in the width?
     * @param cp properties
     */
    private float getSubBlockWidth(boolean includeNonPipers, ChartProperties cp) {
        // Sums the widths of the panels that will be drawn: those with data, or all of them when
        // drawEmptyPanels is set, or any with overplot panels. Overplot panels add nothing, widths
        // under 1 are ignored, and with hideAdjacentBlankPanels a blank panel right after a
        // counted blank is skipped. A trailing blank is taken off again. Widths 30, blank 10 and
        // blank 10 give 30.
        float width = 0;
        SBPanel lastPlottedPanel = null;
        for (SBPanel panel : getPanels()) {
            if (!includeNonPipers && !panel.pipe()) {
                continue;
            } else {
                List<SBPanel> overplotPanels = panel.getOverplotPanels(cp);

                if (cp.drawEmptyPanels || (panel.hasData(prop)) || !overplotPanels.isEmpty()) {
                    if (panel.isOverplot()) {
                        continue;
                    }
                    if (cp.hideAdjacentBlankPanels && panel.getPanelType() == PanelType.BLANK && lastPlottedPanel != null && lastPlottedPanel.getPanelType() == PanelType.BLANK) {
                        continue;
                    }

                    float panelWidth = panel.getWidth(prop, cp.drawEmptyPanels);
                    if (panelWidth < 1) {
                        continue;
                    }
                    width += panelWidth;
                    lastPlottedPanel = panel;
                }
            }
        }

        if (lastPlottedPanel != null && lastPlottedPanel.getPanelType() == PanelType.BLANK) {
            width -= lastPlottedPanel.getWidth(prop);
        }
        return width;
    }

    @Override
    public float getWidth(ChartProperties cp) {
        // Unsplit blocks are the sum over all panels. Split blocks are the pipe width once per
        // section, plus the gaps, plus every non-pipe panel once; pipe width 40, three sections
        // and one non-pipe panel of 25 give 120 + 10 + 25 = 155.
        float width = getSubBlockWidth(true, cp);
        if (subBlockProperties != null && getNPipers() > 0) {
            width = getSubBlockWidth(false, cp) * subBlockProperties.size();
            width += (SUBBLOCK_GAP * (subBlockProperties.size() - 1));
            for (SBPanel p : getPanels()) {
                if (!p.pipe()) {
                    width += p.getWidth(prop, cp.drawEmptyPanels);
                }
            }
        }

        return width;
    }

    /**
     * Gets number of panels with pipe flag set to true (pipe panels).
     *
     * @return number of pipe panels
     */
    private int getNPipers() {
        int pipers = 0;
        for (SBPanel p : getPanels()) {
            if (p.pipe()) {
                pipers++;
            }
        }
        return pipers;
    }

    @Override
    public void prepareData(ChartUpdate update) {
        // Computes the sections once, also refreshing the sub-blocks, and stores them in the
        // update so setData(ChartEvent, ChartUpdate) can reuse them.
        update.setDataSections(getDataSections());
    }

    /**
     * Get scale converter.
     *
     * @return scale converter
     */
    public ScaleConverter getScaleConverter() {
        return super.getScaleConverter(getWell());
    }

    /**
     * Converts measured depth to a Y coordinate.
     *
     * @param depth depth to convert
     * @return Y coord for depth.
     */
    public float scaleDepth(float depth) {
        // Prefers the smaller age wherever a depth maps to more than one age.
        return scaleDepth(depth, true);
    }

    /**
     * Converts measured depth to a Y coordinate.
     *
     * @param depth depth to convert
     * @param well well for conversion
     * @return Y coord for depth.
     */
    public float scaleDepth(float depth, Well well) {
        return scaleDepth(depth, true, well);
    }

    /**
     * Converts measured depth to a Y coordinate.
     *
     * @param depth depth to convert
     * @param minPrefered if set the min age is preferred in case of age reversal,
     * false for maximum
     * @return Y coord for depth.
     */
    public float scaleDepth(float depth, boolean minPrefered) {
        return scaleDepth(depth, minPrefered, getWell());
    }

    /**
     * Converts measured depth to a Y coordinate.
     *
     * @param depth depth to convert
     * @param minPrefered if set the min age is preferred in case of age reversal,
     * false for maximum
     * @param well well used for conversion
     * @return Y coord for depth.
     */
    float scaleDepth(float depth, boolean minPrefered, Well well) {

        // MD is first turned into the scale's own depth, and prop.scaleDepth then maps that to y.
        // Age scale returns prop.scaleAge directly, or 0 when there is no LOC. MD scale uses the
        // depth unchanged.
        switch (prop.scaleType) {
            case AGE:
                if (getInterp(well) == null || getInterp(well).getLOC() == null) {
                    return 0;
                }
                // minPrefered picks between the ages a depth has inside a reversal.
                float age = (float) getInterp(well).getLOC().getAge(depth, minPrefered);
                return prop.scaleAge(age);
            case TVD:
                // With no TVD list the MD is scaled as if it were TVD; an SQL failure is printed
                // and the MD is used as well.
                try {
                    if (well != null && well.getTVDlist(false) != null) {
                        depth = well.getTVDlist(false).getTVDwithExtrapolation(depth).getTVDepth().floatValue();
                    }
                } catch (SQLException sql) {
                    sql.printStackTrace();
                }
                break;
            case SUBSIDENCE:
                try {
                    if (well != null && well.getTVDlist(false) != null) {
                        depth = well.getTVDlist(false).getTVDwithExtrapolation(depth).getTVDepth().floatValue();
                    }
                    if (getInterp(well) != null) {
                        LOC loc = getInterp(well).getLOC();
                        if (loc != null) {
                            // Subsidence converts to TVD and then, when the display max is deeper
                            // than the LOC base (also as TVD), shifts every depth down by the
                            // difference so the LOC base meets the bottom of the chart. With max
                            // 3000 and LOC base 2600, MD-as-TVD 1000 is drawn at 1400.
                            float maxLOCDepth = (float) loc.getMaxDepth();
                            // shift depths so that the base of the LOC lines up with the bottom of the chart
                            TVDList tvdList = well.getTVDlist(false);
                            if (tvdList != null) {
                                Double depthAsTVD = tvdList.getTVDwithExtrapolation(maxLOCDepth).getTVDepth();
                                if (depthAsTVD != null) {
                                    maxLOCDepth = depthAsTVD.floatValue();
                                }
                            }

                            if (prop.getMax() > maxLOCDepth) {
                                float shift = prop.getMax() - maxLOCDepth;
                                depth = depth + shift;
                            }
                        }
                    }
                } catch (SQLException sql) {
                    sql.printStackTrace();
                }
                break;
            case TWT:
                try {
                    // TWT scale converts MD to two-way time through the well's TWT list; without
                    // the list, the MD is scaled as-is.
                    if (well != null && well.getTWTlist() != null) {
                        depth = (float) well.getTWTlist().getTWT(depth).getTWT();
                    }
                } catch (SQLException sql) {
                    sql.printStackTrace();
                }
                break;
        }

        return prop.scaleDepth(depth);
    }

    /**
     * Converts TVD to a Y coordinate.
     *
     * @param depth TVD
     * @return Y for drawing
     */
    public float scaleTVD(double depth) {
        // The input is already TVD, so it goes straight to the property scaling with no well
        // conversion.
        return prop.scaleDepth((float) depth);
    }

    /**
     * Get depth associated with a Y coordinate
     *
     * @param yPos Y position (subject to panel and block origin as appropriate)
     * @return depth, -1 if the depth cannot be determined
     */
    public float getDepth(float yPos) {
        return getDepth(yPos, null);
    }

    /**
     * Get depth associated with a Y coordinate
     *
     * @param yPos Y position
     * @param sbp if TVD or AGE scale contains section depths, sbp is used to
     * find correct depth
     * @return depth, -1 if the depth cannot be determined
     */
    public float getDepth(float yPos, BlockProperties sbp) {

        // Age scale goes from y to age to MD through the LOC. Only sub-block properties narrow the
        // search to their MD range, which is how a reversed section resolves to the right depth;
        // any other properties are ignored. No LOC returns 0 here, not -1.
        if (prop.scaleType == BlockProperties.ScaleType.AGE) {
            if (!(sbp instanceof SubBlockProperties)) {
                sbp = null;
            }

            float age = prop.getAge(yPos);

            LOC loc = getInterp().getLOC();
            if (loc == null) {
                return 0;
            }

            return (float) loc.getDepth(age, sbp != null ? Double.valueOf(sbp.getMin()) : null, sbp != null ? Double.valueOf(sbp.getMax()) : null, true);
        }

        // In TVD scale a section's range selects the right MD for a TVD that occurs more than
        // once; if nothing is found, the plain conversion below is used.
        if (prop.scaleType == BlockProperties.ScaleType.TVD && sbp instanceof SubBlockProperties && getTVDList() != null) {
            TVDepth depth = getTVDList().getDepth(prop.getDepth(yPos), true, Float.valueOf(sbp.getMin()).doubleValue(), Float.valueOf(sbp.getMax()).doubleValue());
            if (depth != null) {
                return (float) depth.getDDepth();
            }
        }

        // Elsewhere the value is the scale-axis depth from prop.getDepth, with no conversion back
        // to MD, and NaN becomes -1.
        float depth = prop.getDepth(yPos);
        if (Float.isNaN(depth)) {
            depth = -1;
        }
        return depth;
    }

    /**
     * Turns a bracket length in points into data units at a given depth for a zoom. Age scale
     * takes the scale of the section holding that depth's age, or the longest section's scale,
     * divides the points by scale and zoom to get Ma, and multiplies by the absolute sedimentation
     * rate. Depth scales compute base * scale / 1000 / zoom; base 20, scale 2000 and zoom 2 give
     * 20.
     */
    public float getBracket(float bracketBase, float zoom, float depth) {
        Float scale = null;

        if (prop.scaleType == BlockProperties.ScaleType.AGE) {
            if (prop.getnScaleSections() > 1) {
                scale = prop.getScale(getAge(depth, true));
            }

            if (scale == null) {
                scale = prop.getScale(prop.getLongestSection());
            }

            float ma = (bracketBase / scale) / zoom;

            return ma * Math.abs(getInterp().getLOC().getSedimentationRate(depth));
        } else {
            scale = prop.getScale(depth);

            return bracketBase * (scale != null ? scale : prop.getScale(prop.getLongestSection())) / 1000f / zoom;
        }
    }

    /**
     * Hit-testing is shared with the other lookups through getPanelData; a point in a gap or past
     * the last panel gives null.
     */
    @Override
    public synchronized ChartPanel getPanel(float x, float y, ChartProperties cp) {

        PanelData panelData = getPanelData(x, y, cp);

        if (panelData != null) {
            return panelData.panel;
        } else {
            return null;
        }
    }

    /**
     * x is the block origin and xPos the absolute pointer x. The origin is returned only when the
     * panel under the pointer is the requested panel; y is passed through unchanged.
     */
    @Override
    public Point2D.Float getPanelOrigin(SBPanel panel, float x, float y, Chart.Mode mode, float xPos, ChartProperties cp) {
        PanelData panelData = getPanelData(xPos - x, y, cp);
        if (panelData != null && panelData.panel == panel) {
            return new Point2D.Float(x + panelData.xOrigin, y);
        }

        return null;
    }

    /**
     * The panel receives x relative to its own left edge, and the section's properties when there
     * is one, so its depth lookups use the right range.
     */
    @Override
    public Object getObject(float x, float y, ChartProperties cp, float zoom) {

        PanelData panelData = getPanelData(x, y, cp);
        if (panelData != null) {
            return panelData.panel.getObject(x - panelData.xOrigin, y, cp, panelData.sbp != null ? panelData.sbp : prop, zoom);
        }
        return null;
    }

    /**
     * Same routing as getObject: panel-relative x, and section properties when present, else the
     * whole-block properties.
     */
    @Override
    public String getTooltip(float x, float y, ChartProperties cp, float zoom) {
        PanelData panelData = getPanelData(x, y, cp);
        if (panelData != null) {
            return panelData.panel.getTooltip(x - panelData.xOrigin, y, cp, panelData.sbp != null ? panelData.sbp : prop, zoom);
        }
        return null;
    }

    /**
     * One hit-test result: the panel, its section (null when the block is not split) and the
     * panel's left x relative to the block.
     */
    private static class PanelData {

        final SBPanel panel;
        final SubBlockProperties sbp;
        final float xOrigin;

        PanelData(SBPanel panel, SubBlockProperties sbp, float xOrigin) {
            this.panel = panel;
            this.sbp = sbp;
            this.xOrigin = xOrigin;
        }
    }

    /**
     * For each pipe panel there is one or more sub-block that the panel may be
     * on. This is needed for getDepth & setScale calculation, etc.
     *
     * @param x x position
     * @param y y position
     * @param cp properties
     * @return panel data, null if a panel is not found
     */
    private PanelData getPanelData(float x, float y, ChartProperties cp) {

        // With two or more sections, the pointer is first stepped right across them. The first
        // section's width includes the non-pipe panels, and a pointer inside a gap returns null.
        // With a first width of 65, later widths of 40 and a gap of 5, x = 120 falls in the third
        // section, which starts at 115.
        float xLeft = 0;

        SubBlockProperties sbp = null;
        if (subBlockProperties != null && subBlockProperties.size() > 1) {
            int n = 0;
            while (x > xLeft + getSubBlockWidth(n == 0, cp)) {
                xLeft += getSubBlockWidth(n == 0, cp);

                if (x < xLeft + SUBBLOCK_GAP) {
                    return null;
                }

                xLeft += SUBBLOCK_GAP;
                n++;
            }
            sbp = subBlockProperties.get(n);
        }

        //run through conventional panels first (they are drawn before the pipe panels of the first sub-block)
        List<SBPanel> panelOrder;
        // In the first section the non-pipe panels are tested before the pipe panels, matching the
        // drawing order. With no split, the panels are tested in their stored order.
        if (sbp != null && sbp == subBlockProperties.get(0)) {
            panelOrder = new ArrayList<>();
            for (int i = 0; i < 2; i++) {
                for (SBPanel p : getPanels()) {
                    if ((i == 0 && !p.pipe()) || (i == 1 && p.pipe())) {
                        panelOrder.add(p);
                    }
                }
            }
        } else {
            panelOrder = panels;
        }

        for (SBPanel panel : panelOrder) {
            // Later sections contain only pipe panels, so non-pipe panels are skipped there.
            if (sbp != null && sbp != subBlockProperties.get(0) && !panel.pipe()) {
                continue;
            }

            // The same panels that draw skips are skipped here, empty ones unless drawEmptyPanels
            // is set and overplot ones, so the x positions match the drawn layout.
            if (!cp.drawEmptyPanels && !(panel.hasData(prop))) {
                continue;
            }

            if (panel.isOverplot()) {
                continue;
            }

            // Each kept panel takes the next slice from its left edge; the first slice containing
            // x wins.
            float xRight = xLeft + panel.getWidth(prop);
            if (x < xRight) {
                return new PanelData(panel, sbp, xLeft);
            }

            xLeft = xRight;
        }

        return null;
    }

    /**
     * Interp panels need their interp in memory before the superclass builds them: the
     * occurrence's interp ID is used, or the block's when it has none, and the interp is added to
     * the well and loaded.
     */
    @Override
    public SBPanel createPanel(PanelTemplate panelTemplate, PanelOcc po) throws SQLException, SBException {
        //make sure the interp is loaded for interp panels
        if (panelTemplate.getType().isInterpPanel() && getWell() != null) {
            getWell().loadInterps();
            InterpHdr interpHdr = getDb().getInterp(po.getInterpID() != null ? po.getInterpID() : getInterpID());
            if (interpHdr != null) {
                WellInterp wellInterp = getWell().getAddInterp(interpHdr);
                getWell().loadInterp(wellInterp);
            }
        }

        return super.createPanel(panelTemplate, po);
    }

    /**
     * Updates well when objects it contains have changed.
     */
    @Override
    public void update(Observable o, Object arg) {
        // From the block's current interp, an Integer argument of 2, 3 or 4 (the interval types
        // that hasPanel maps to litho, chrono and biozone) or a changed zone marks the interval
        // data changed, but only when it matches the type of the background zones. Listeners are
        // always notified, and the superclass is skipped.
        try {
            //if the block's interp changed, refresh background intervals of the same type
            if (o instanceof WellInterp) {
                if (o == getInterp()) {
                    if (arg instanceof Integer) {
                        Integer i = (Integer) arg;
                        if ((i == 3 || i == 4 || i == 2) && intervals != null && !intervals.isEmpty()) {

                            IGDIntervalZone zone = (IGDIntervalZone) intervals.getFirst().getObject();
                            if (arg.equals(zone.getIGDType())) {
                                setDataChanged(IGDIntervalZone.class);
                            }
                        }
                    } else if (arg instanceof IGDIntervalZone) {
                        IGDIntervalZone argZ = (IGDIntervalZone) arg;
                        if (intervals != null && !intervals.isEmpty()) {
                            IGDIntervalZone zone = (IGDIntervalZone) intervals.getFirst().getObject();
                            if (argZ.getIGDType() == zone.getIGDType()) {
                                setDataChanged(IGDIntervalZone.class);
                            }
                        }
                    }

                    notifyListeners();
                    return;
                } else {
                    ((WellInterp) o).deleteWeakObserver(this);
                }
            }

            // On the well, lithology changes are ignored entirely, and sample or sample-detail
            // changes mark all data changed; other arguments, and any exception caught here, go on
            // to the superclass.
            if (o == getWell()) {
                if (arg instanceof LithBase) {
                    return;
                } else if (arg instanceof Sample || arg == Sample.class) {
                    setDataChanged();
                    notifyListeners();
                    return;
                } else if (arg instanceof Smpdtl || arg == Smpdtl.class) {
                    setDataChanged();
                    notifyListeners();
                    return;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        super.update(o, arg);
    }

    /**
     * Gets current top depth.
     *
     * @return topDepth
     */
    public float getTopDepth() {
        // Uses the first match when a scale value maps to several depths.
        return getTopDepth(true, getWell());
    }

    /**
     * Gets current top depth.
     *
     * @param wellID ID of the well
     * @return top depth
     */
    public float getTopDepth(int wellID) {
        return getTopDepth(true, getWell(wellID));
    }

    /**
     * Gets top depth for first section.
     *
     * @param first use the first matching depth
     * @param well well to use
     * @return top depth
     */
    private float getTopDepth(boolean first, Well well) {
        // Age scale: 0 without a LOC; the LOC's shallowest depth when the display min is younger
        // than the LOC's youngest age; otherwise the depth of the display-min age.
        if (prop.scaleType == BlockProperties.ScaleType.AGE) {
            if (getInterp(well) == null || getInterp(well).getLOC() == null) {
                return 0f;
            } else if (prop.getMin() < getInterp(well).getLOC().getMinAge()) {
                return (float) getInterp(well).getLOC().getMinDepth();
            } else {
                return (float) getInterp(well).getLOC().getDepth(prop.getMin(), null, null, first);
            }
        } else if (prop.scaleType == BlockProperties.ScaleType.TVD && getTVDList(well) != null) {
            TVDepth d1 = getTVDList(well).getDepthWithExtrapolation(prop.getMin(), first);
            if (d1 != null) {
                return (float) d1.getDDepth();
            } else {
                try {
                    return prop.getMin();
                } catch (Exception e) {
                    StackError.showStackError(null, e);
                }
            }
        } else if (prop.scaleType == BlockProperties.ScaleType.TWT && getTWTList(well) != null) {
            TWTDepth d2[] = getTWTList(well).getDepths(prop.getMin());
            if (d2 != null && d2.length > 0) {
                return (float) d2[0].getDepth();
            }
            try {
                return (float) well.getTWTlist().getTopDD();
            } catch (Exception e) {
                StackError.showStackError(null, e);
            }
        }

        // MD and subsidence scales, and scales whose list is missing, already hold MD in the
        // property min.
        return prop.getMin();
    }

    /**
     * Sets new top depth / top age
     *
     * @param topDepth depth to set
     * @throws java.lang.UnsupportedOperationException when trying to set the
     * wellBlock depth in Age scale
     */
    public void setTopDepth(float topDepth) {
        // The value goes into the scale min as given, so in TVD or TWT scales it is read as a
        // value on that scale rather than as MD.
        if (prop.scaleType == BlockProperties.ScaleType.AGE) {
            throw new UnsupportedOperationException("Attempt to set wellBlock topDepth in age scale");
        } else {
            prop.setMin(topDepth);
        }
    }

    /**
     * Gets current base depth.
     *
     * @return base depth
     */
    public float getBaseDepth() {
        // Uses the first match only when the track has exactly one section.
        return getBaseDepth(subBlockProperties != null && subBlockProperties.size() == 1, getWell());
    }

    /**
     * Gets current base depth.
     *
     * @param wellID ID of the well
     * @return base depth
     */
    public float getBaseDepth(int wellID) {
        return getBaseDepth(subBlockProperties != null && subBlockProperties.size() == 1, getWell(wellID));
    }

    /**
     * Linear search over the block's wells; null when no well has that ID.
     */
    public Well getWell(int wellID) {
        for (Well w : getWells()) {
            if (w.getWellID() == wellID) {
                return w;
            }
        }

        return null;
    }

    /**
     * Gets current bottom depth.
     *
     * @param first (used if section)
     * @param well (used if multiple wells)
     * @return base depth
     */
    private float getBaseDepth(boolean first, Well well) {
        // Age scale: 0 without a LOC, otherwise the depth of the display-max age, with a negative
        // result (not found) replaced by the LOC's deepest depth.
        if (prop.scaleType == BlockProperties.ScaleType.AGE) {
            if (getInterp(well) == null || getInterp(well).getLOC() == null) {
                return 0f;
            }

            float depth = (float) getInterp(well).getLOC().getDepth(prop.getMax(), null, null, first);
            if (depth < 0) {
                depth = (float) getInterp(well).getLOC().getMaxDepth();
            }
            return depth;
        } else if (prop.scaleType == BlockProperties.ScaleType.TVD && getTVDList(well) != null) {
            if (getTVDList() != null) {
                TVDepth d1 = getTVDList().getDepthWithExtrapolation(prop.getMax(), first);
                if (d1 != null) {
                    return (float) d1.getDDepth();
                }
            }

            try {
                if (well.getTVDlist(false) != null) {
                    return (float) well.getTVDlist(false).getBaseDD();
                }
            } catch (Exception e) {
                StackError.showStackError(null, e);
            }
        } else if (prop.scaleType == BlockProperties.ScaleType.TWT && getTWTList(well) != null) {
            TWTDepth d2[] = getTWTList(well).getDepths(prop.getMax());
            if (d2 != null && d2.length > 0) {
                return (float) d2[0].getDepth();
            }

            try {
                return (float) well.getTWTlist().getBaseDD();
            } catch (Exception e) {
                StackError.showStackError(null, e);
            }
        }

        return prop.getMax();
    }

    /**
     * Sets new base depth / base age.
     *
     * @param baseDepth depth to set
     */
    public void setBaseDepth(float baseDepth) {
        // Age scale stores the oldest age at that depth, capped at the LOC's overall maximum age,
        // and needs an interp with a loaded LOC. Other scales store the value directly.
        if (prop.scaleType == BlockProperties.ScaleType.AGE) {
            prop.setMax((float) getInterp().getLOC().getMaxAge(Double.valueOf(baseDepth)));
            if (prop.getMax() > getInterp().getLOC().getMaxAge()) {
                prop.setMax((float) getInterp().getLOC().getMaxAge());
            }
        } else {
            prop.setMax(baseDepth);
        }
    }

    /**
     * Gets age from depth
     *
     * @param depth depth to convert
     * @param minPref set to true for lowest age, false for highest
     * @return age
     */
    float getAge(float depth, boolean minPref) {
        // Needs the current interp and a loaded LOC.
        return (float) getInterp().getLOC().getAge(depth, minPref);
    }

    /**
     * The observer is taken off the old interp before the superclass swaps the well and added to
     * the new one afterwards, so update() only hears from the current interp. A null well also
     * drops the sections.
     */
    @Override
    public void setWell(Well well) {
        if (well == null) {
            subBlockProperties = null;
        }

        if (getInterp() != null) {
            getInterp().deleteWeakObserver(this);
        }

        super.setWell(well);

        if (getInterp() != null) {
            getInterp().addWeakObserver(this);
        }
    }

    /**
     * Without a well the block reports 'W', matching the type given to the fixture samples.
     */
    public char getWellType() {
        if (getWell() == null) {
            return 'W';
        }

        return getWell().getType();
    }

    /**
     * Without a well the block reports a plain well section.
     */
    public SectionType getWellSectionType() {
        if (getWell() == null) {
            return SectionType.WELL;
        }
        return getWell().getSectionType();
    }

    /**
     * Writes block in HTML table format.
     *
     * @param out out stream
     * @param cp properties
     */
    public void writeHTML(FileWriter out, ChartProperties cp) throws IOException, SBException {

        // Only HTML-capable panels are exported. Each adds its samples to one shared list, and
        // panels that add none are dropped, so every column left has rows.
        LinkedList<SBPanelHTML> outPanels = new LinkedList<>();
        for (SBPanel panel : getPanels()) {
            if (panel instanceof SBPanelHTML) {
                outPanels.add((SBPanelHTML) panel);
            }
        }

        LinkedList<Sample> samples = new LinkedList<>();
        for (Iterator it = outPanels.iterator(); it.hasNext();) {
            SBPanelHTML panel = (SBPanelHTML) it.next();
            int nSamples = panel.addSamples(samples, cp);
            if (nSamples < 1) {
                it.remove();
            }
        }

        // No samples means SBException and nothing is written.
        if (samples.isEmpty()) {
            throw new SBException("No data to export");
        }

        out.write("<head>\n");
        out.write("<style type=\"text/css\"> table.SBTable {font-family:" + cp.font + "; border-collapse:collapse; }"
                + "table.SBTable td,th { border:1px solid black; }</style>");
        out.write("\n</head>\n\n");
        out.write("<body>\n");
        out.write("<table class=\"SBTable\">\n");
        // Two header rows come first, captions then sub-headers, followed by one row per sample
        // index; each panel writes its own cells for that index.
        for (int j = 0; j < 2; j++) {
            String row = "<tr>";
            for (SBPanelHTML p : outPanels) {
                switch (j) {
                    case 0:
                        row += p.getCaptionString();
                        break;
                    case 1:
                        row += p.getSubHeaderString();
                        break;
                }
            }
            row += "</tr>\n";
            out.write(row);
        }

        for (int i = 0; i < samples.size(); i++) {
            String row = "<tr>";
            for (SBPanelHTML p : outPanels) {
                row += p.getRowString(samples, i, cp);
            }
            row += "</tr>\n";
            out.write(row);
        }

        out.write("</table>\n");
        out.write("</body>");
    }

    @Override
    public BlockType getBlockType() {
        return BlockType.WELL;
    }

    /**
     * Get version on of block versions
     *
     * @param interpID index of version to load
     * @return Version specified
     */
    public InterpHdr getVersion(int interpID) {
        // Any SQL failure gives null, so callers cannot tell a failed lookup from an absent
        // interp.
        try {
            return getDb().getInterp(interpID);
        } catch (SQLException sql) {
            return null;
        }
    }

    /**
     * Sets list of default samples.
     */
    private void setTemplateSamples() throws SBException, SQLException {
        // Five fixture samples at fixed depths inside the 0 to 100 template range, one per sample
        // type. For the core, sidewall core and log samples, the single depth goes to the top
        // argument when the database uses sample tops and to the base otherwise.
        LinkedList<Sample> tempList = new LinkedList<>();
        boolean sampleTops = getDb().useSampleTops();
        Sample cutting = new Sample(getDb(), 'W', 10.0, 20.0, SampleType.CU, "cutting", new SampleLithologyUnit[]{
            new SampleLithologyUnit(getDb().getLithdesc().getLithology(1064), 100)}); //shale
        tempList.add(cutting);
        tempList.add(new Sample(getDb(), 'W', sampleTops ? Double.valueOf(35) : null, sampleTops ? null : Double.valueOf(35), SampleType.CO, "core",
                new SampleLithologyUnit[]{
                    new SampleLithologyUnit(getDb().getLithdesc().getLithology(1064), 50), //shale lithology colour
                    new SampleLithologyUnit(getDb().getLithdesc().getLithology(1000), 50) //anhydrite lithology colour
                }));
        tempList.add(new Sample(getDb(), 'W', sampleTops ? Double.valueOf(40) : null, sampleTops ? null : Double.valueOf(40), SampleType.SC, "sidewall core",
                new SampleLithologyUnit[]{new SampleLithologyUnit(getDb().getLithdesc().getLithology(1000), 100)}));
        tempList.add(new Sample(getDb(), 'W', Double.valueOf(50), Double.valueOf(60), SampleType.OC, "outcrop", (SampleLithologyUnit[]) null));
        tempList.add(new Sample(getDb(), 'W', sampleTops ? Double.valueOf(85) : null, sampleTops ? null : Double.valueOf(85), SampleType.LOG, "log", (SampleLithologyUnit[]) null));

        templateSamples = tempList;
    }

    /**
     * Null for blocks built with a well.
     */
    public LinkedList<Sample> getTemplateSamples() {
        return templateSamples;
    }

    /**
     * Used to calculate default depth bounds for a new well block at th defualt
     * scale and if the well depth units change
     *
     * @param isTop true for default top depth, false for default bottom depth
     * @param topDepth top depth (from well or Well Down Hole)
     * @param baseDepth base depth (from well or Well Down Hole)
     * @param charUnits well units from well depth
     * @return double value for default depth
     */
    public static double getDefaultDepthBound(boolean isTop, double topDepth, double baseDepth, char charUnits) {
        // The range is measured in the well's units; ranges under 0.0029 return the top unchanged.
        // Otherwise the step is 10 to the power of the truncated log10 of the range, minus 1. The
        // top is truncated down and the base rounded up to that step, then both are converted back
        // to metres. In metres, top 1234 and base 3456 give a range of 2222, a step of 100, and
        // bounds 1200 and 3500.
        DepthUnits units = DepthUnits.getUnits(charUnits);

        double depthRange = DepthUtils.convFromM(Math.abs(baseDepth - topDepth), units);

        if (depthRange < 0.0029f) {
            return topDepth;
        } else {
            int log = (int) Math.log10(depthRange);
            double mult = Math.pow(10, log - 1);
            log *= 10;
            if (isTop) {
                return DepthUtils.convToM((int) (DepthUtils.convFromM(topDepth, units) / mult) * mult, units);
            } else {
                return DepthUtils.convToM(Math.ceil(DepthUtils.convFromM(baseDepth, units) / mult) * mult, units);
            }
        }
    }

    /**
     * Gets whether block has an events panel with the specified interp.
     *
     * @param interpID interp ID
     * @return has panel with interpID
     */
    private boolean hasEventsPanel(int interpID) {
        // Matches by the interp each events panel reports for this block.
        for (SBPanel panel : getPanels()) {
            if (panel instanceof PanelEvents) {
                PanelEvents pEvents = (PanelEvents) panel;
                if (pEvents.getInterpID(this) == interpID) {
                    return true;
                }
            }
        }

        return false;
    }

    /**
     * Gets whether block has a surface picks panel with the specified interp.
     *
     * @param interpID interp ID
     * @return has panel with interpID
     */
    private boolean hasPicksPanel(int interpID) {
        for (SBPanel panel : getPanels()) {
            if (panel instanceof PanelSQPicks) {
                PanelSQPicks panelPicks = (PanelSQPicks) panel;
                if (panelPicks.getInterpID(this) == interpID) {
                    return true;
                }
            }
        }

        return false;
    }

    /**
     * Gets whether block has a zones panel of the specified type, interpID and
     * scheme.
     *
     * @param igdType IGD type (interval zone type)
     * @param interpID interp ID
     * @param schID schemeID (only checked if type BIOZONE)
     * @return has panel with interpID
     */
    boolean hasZonesPanel(int igdType, int interpID, int schID) {
        // A biozone panel with scheme ID 0 matches any scheme; other zone panels match on interp
        // and IGD type alone.
        for (SBPanel panel : getPanels()) {
            if (panel instanceof PanelZones) {
                PanelZones panelZones = (PanelZones) panel;
                if (panelZones.getInterpID(this) == interpID && panelZones.getIGDType() == igdType) {
                    if (panelZones instanceof PanelBiozones) {
                        PanelBiozones panelBiozones = (PanelBiozones) panelZones;
                        if (panelBiozones.getSchID() == 0 || panelBiozones.getSchID() == schID) {
                            return true;
                        }
                    } else {
                        return true;
                    }
                }
            }
        }

        return false;
    }

    /**
     * Finds the y positions where a correlation line's object occurs in this well, within the
     * displayed depths, as points for drawing. Only single-well blocks answer, and null means no
     * points. With visibleOnly, a panel must show the line's interp, or the block's own interp
     * when useBlockInterp allows substitution.
     */
    @Override
    public Collection<CorrelationPoint> getYPos(CorrelationLine line, boolean visibleOnly, boolean useBlockInterp, ChartProperties cp, int maxUnconfidence, boolean correlateRangedIntervals) throws SQLException, SBException {
        if (getWell() == null || getWells().size() > 1) {
            return null;
        }

        if (visibleOnly && !hasPanel(line.getCorrelationType(), line.getInterpID(), line.getObject() instanceof IGDUnitBase ? ((IGDUnitBase) line.getObject()).getSchID() : 0)) { //if checking visible panels only and panel is not currently displayed

            if (!useBlockInterp) {
                return null; //interp is not being used based on block - return
            }

            if (!hasPanel(line.getCorrelationType(), getInterpID(), line.getObject() instanceof IGDUnitBase ? ((IGDUnitBase) line.getObject()).getSchID() : 0)) {
                return null; //panel not in displayed block either
            }
        }

        getWell().loadInterps();

        WellInterp interp;
        interp = null;
        // A missing interp is tolerated only when the block's interp can stand in; interp then
        // stays null until a case below swaps it.
        try {
            interp = getWell().getInterp(line.getInterpID()); //load interps & and check that it is available
        } catch (SBException se) {
            if (!useBlockInterp) {
                return null;
            } else if (getInterp() == null) {
                return null;
            }
        }

        // The line's interp and, when substitution is allowed, the block's interp are both loaded
        // before their lists are read.
        getWell().loadInterp(interp);

        if (useBlockInterp) {
            getWell().loadInterp(getInterp());
        }

        // One candidate point: its MD, the boundary style to draw, whether the smaller age is
        // preferred when scaling (false for TOP boundaries), and whether it comes from observed
        // data.
        class DepthBndPair {

            double depth;
            Boundary bnd;
            boolean scaleMinPreferred;
            boolean isObserved;

            /**
             * @param depth measured depth
             * @param bnd boundary style
             * @param isObserved whether the point is from observed data
             */
            DepthBndPair(double depth, Boundary bnd, boolean isObserved) {
                this.depth = depth;
                this.bnd = bnd;
                this.scaleMinPreferred = true;
                this.isObserved = isObserved;
            }
        }

        ArrayList<DepthBndPair> depths = new ArrayList<>();
        // For events and surfaces, a boundary on the line's style leaves the point's own boundary
        // null, while without one the point carries the data's boundary. Zone searches instead
        // keep the style boundary when it is set.
        Boundary bnd = line.getStyle().getBnd();
        switch (line.getCorrelationType()) {
            case EVENT:
                EventLine eLine = (EventLine) line;

                // The block's interp stands in when the line's interp is missing or has no events.
                if (useBlockInterp && (interp == null || (interp != null && interp.getEvents().isEmpty()))) {
                    interp = getInterp(); //no version selected
                }

                for (WellEvent e : interp.getEvents()) {
                    // With visibleOnly, an event counts only if at least one events panel plots
                    // its discipline, category and type.
                    if (visibleOnly) {
                        boolean found = false;
                        for (SBPanel panel : getPanels()) {
                            if (!(panel instanceof PanelEvents)) {
                                continue;
                            }
                            PanelEventsProperties pEp = (PanelEventsProperties) panel.getProperties();

                            if (pEp.plotEventDisc(e.getDiscIDTaxon()) && pEp.plotEventCategory(e.getEvent().getCatMnem())
                                    && pEp.plotEventType(e.getCharType())) {
                                found = true;
                                break;
                            }
                        }

                        if (!found) {
                            continue; //not in a visible panel
                        }
                    }

                    // Matches on the event object and type, with confidence no worse than
                    // maxUnconfidence; the depth is corrected as the chart settings ask, and
                    // events are always marked observed.
                    if (e.getEvent() == eLine.getObject() && e.getTypeObj() == eLine.getEventType()
                            && e.getConfidence().getDBint() <= maxUnconfidence) {
                        depths.add(new DepthBndPair(getWell().getDepth(e.getSample(), cp.correctDepths, cp.correctCuttings), bnd == null ? e.getConfidenceAsBoundary() : null, true));
                    }
                }
                break;
            case SURFACE:
                if (useBlockInterp && (interp == null || (interp != null && interp.getSQPicks().isEmpty()))) {
                    interp = getInterp(); //no version selected
                }
                // Surface picks match by surface identity, and each keeps its own observed flag.
                for (SQPick p : interp.getSQPicks()) {
                    if (p.getSurface() == line.getObject()) {
                        depths.add(new DepthBndPair(getWell().getDepth(p.getSample(), cp.correctDepths, cp.correctCuttings), bnd == null ? Boundary.getBnd(p.getBndInt()) : null, p.isObserved()));
                    }
                }
                break;
            case CHRONO:
            case LITHO:
            case BIOZONE:
                // The zone list for the line's type comes from the line's interp, with the block's
                // interp standing in when the former is missing or empty.
                List<IGDIntervalZone> igdList = interp == null ? null : getYposIGDList(line, interp);

                if (useBlockInterp && (interp == null || (interp != null && igdList.isEmpty()))) {
                    igdList = getYposIGDList(line, getInterp()); //no version selected
                }

                // Searches a zone list for one unit. TOP scans from the start and takes the first
                // zone whose upper unit matches, or whose lower unit matches when ranged intervals
                // correlate. BASE scans from the end and matches the lower unit, or the upper unit
                // when ranged intervals correlate or the zone has no lower unit. Any other
                // boundary type falls through to TOP after the assert.
                class IGDListSearcher {

                    DepthBndPair searchList(List<IGDIntervalZone> igdList, IGDUnitBase lookForMe, Boundary bnd) throws SQLException {

                        BoundaryType bndType = (BoundaryType) line.getObjectType();
                        Sample sample = null;

                        switch (bndType) {
                            default:
                                assert false;
                            case TOP:
                                for (IGDIntervalZone zone : igdList) {
                                    // Zones with neither unit set carry nothing to match.
                                    if (zone.getUppZone() == 0 && zone.getLowZone() == 0) {
                                        continue;
                                    }

                                    IGDScheme scheme = getDb().getIGDScheme(zone.getSchID());
                                    if (scheme.findUnitBase(zone.getUppZone()) == lookForMe
                                            || (correlateRangedIntervals && zone.getLowZone() > 0 && scheme.findUnitBase(zone.getLowZone()) == lookForMe)) {

                                        // With maxUnconfidence 0, a zone whose matching unit is
                                        // marked questionable is passed over and the scan
                                        // continues.
                                        if (maxUnconfidence == 0 && ((zone.isQUzone() && zone.getUppZone() == lookForMe.getUnitID())
                                                || (zone.getLowZone() > 0 && zone.isQLzone() && zone.getLowZone() == lookForMe.getUnitID()))) {
                                            continue;
                                        }

                                        sample = zone.getTopSample();
                                        if (bnd == null) {
                                            bnd = Boundary.getBnd(zone.getTopBndInt());
                                        }
                                        break;
                                    }
                                }
                                break;
                            case BASE:
                                for (int i = igdList.size() - 1; i >= 0; i--) {
                                    IGDIntervalZone zone = igdList.get(i);
                                    if (zone.getUppZone() == 0 && zone.getLowZone() == 0) {
                                        continue;
                                    }

                                    IGDScheme scheme = getDb().getIGDScheme(zone.getSchID());
                                    if ((scheme.findUnitBase(zone.getUppZone()) == lookForMe && (correlateRangedIntervals || zone.getLowZone() <= 0))
                                            || (zone.getLowZone() > 0 && scheme.findUnitBase(zone.getLowZone()) == lookForMe)) {

                                        if (maxUnconfidence == 0 && ((zone.isQUzone() && zone.getUppZone() == lookForMe.getUnitID()) || (zone.getLowZone() > 0 && zone.isQLzone() && zone.getLowZone() == lookForMe.getUnitID()))) {
                                            continue;
                                        }

                                        sample = zone.getBaseSample();
                                        if (bnd == null) {
                                            bnd = Boundary.getBnd(zone.getBaseBndInt());
                                        }
                                        break;
                                    }
                                }
                                break;
                        }

                        // A point needs both a sample and a boundary style; otherwise the search
                        // counts as not found.
                        if (sample != null && bnd != null) {
                            return new DepthBndPair(getWell().getDepth(sample, cp.correctDepths, cp.correctCuttings), bnd, true);
                        }

                        return null;
                    }
                }

                IGDListSearcher searcher = new IGDListSearcher();
                DepthBndPair dbp = searcher.searchList(igdList, (IGDUnitBase) line.getObject(), bnd);
                // Falls back to units the scheme treats as matching. A result is accepted only
                // when every match lies at the same depth within 0.001: matches at 1500 and
                // 1500.0005 keep one, while 1500 and 1620 give nothing.
                if (dbp == null) { // - if not found try version units collapsed into correlated units & repeat search
                    IGDUnitBase lineUnit = (IGDUnitBase) line.getObject();
                    IGDScheme scheme = getDb().getIGDScheme(lineUnit.getSchID());
                    DepthBndPair potential = null;
                    for (IGDUnitBase similar : scheme.findMatchingUnits((IGDUnitBase) line.getObject(), (BoundaryType) line.getObjectType())) {
                        DepthBndPair p = searcher.searchList(igdList, similar, bnd);
                        if (p == null) {
                            continue;
                        }

                        if (potential != null && !(Math.abs(potential.depth - p.depth) < 0.001)) {
                            potential = null; // matching units at different depths - ambiguous
                            break;
                        }
                        potential = p;
                    }
                    dbp = potential;
                }

                if (dbp != null) {
                    BoundaryType bndType = (BoundaryType) line.getObjectType();
                    // TOP boundaries scale with the larger age preferred, so inside a reversal a
                    // top is placed at its older occurrence.
                    if (bndType == BoundaryType.TOP) {
                        dbp.scaleMinPreferred = false;
                    }
                    depths.add(dbp);
                }
                break;
            default:
                assert false;
                return null;
        }

        ArrayList<CorrelationPoint> ypos = new ArrayList<>();
        // Points outside the displayed top and base depths are dropped; y uses each point's age
        // preference.
        for (DepthBndPair pair : depths) { //only return points between top and bottom of well
            if (pair.depth >= getTopDepth() && pair.depth <= getBaseDepth()) {
                ypos.add(new CorrelationPoint(line, scaleDepth((float) pair.depth, pair.scaleMinPreferred), pair.bnd, Double.valueOf(pair.depth), pair.isObserved));
            }
        }

        return ypos.isEmpty() ? null : ypos;
    }

    /**
     * Maps correlation types to interval type codes: 3 for chrono, 2 for litho, and 4 for biozone,
     * which is also limited to the line unit's scheme.
     */
    private List<IGDIntervalZone> getYposIGDList(CorrelationLine line, WellInterp interp) {
        switch (line.getCorrelationType()) {
            case CHRONO:
                return interp.getIGDList(3);
            case LITHO:
                return interp.getIGDList(2);
            case BIOZONE:
                return interp.getIGDList(4, ((IGDUnit) line.getObject()).getSchID());
            default:
                assert false;
                return null;
        }
    }

    /**
     * Builds the set of distinct correlation lines a correlation definition yields from this
     * well's data within the displayed depths, with the same single-well, visibility and
     * interp-substitution rules as getYPos. Lines go into a HashSet, so repeated occurrences of an
     * object add one line.
     */
    @Override
    public Set<CorrelationLine> getCorrelationLines(Correlation c, ChartProperties cp) throws SQLException, SBException {
        if (getWell() == null || getWells().size() > 1) {
            return null;
        }

        if (c.getVisibleOnly() && !hasPanel(c.getCorrType(), c.getInterpID(), c.getSchID())) {
            if (!c.getUseBlockInterp()) {
                return null;
            }

            if (!hasPanel(c.getCorrType(), getInterpID(), c.getSchID())) {
                return null;
            }
        }

        getWell().loadInterps();

        WellInterp interp;
        interp = null;
        try {
            interp = getWell().getInterp(c.getInterpID()); //load interps & and check that it is available
        } catch (SBException se) {
            if (!c.getUseBlockInterp()) {
                return null;
            } else if (getInterp() == null) {
                return null;
            }
        }

        HashSet<CorrelationLine> lines = new HashSet<>();
        // Computed once, since every candidate below is tested against the same depth window.
        float topDepth = getTopDepth();
        float baseDepth = getBaseDepth();
        switch (c.getCorrType()) {
            case EVENT:
                if (c.getUseBlockInterp() && (interp == null || (interp != null && interp.getEvents().isEmpty()))) {
                    interp = getInterp(); //no version selected
                }

                // Events must be of an included type, lie inside the window and have confidence
                // within the limit.
                for (WellEvent e : interp.getEvents()) {
                    if (!c.includesType(e.getTypeObj())) {
                        continue; //limited to observed or chosen events
                    }

                    float depth = (float) getWell().getDepth(e.getSample(), cp.correctDepths, cp.correctCuttings);

                    if (depth < topDepth || depth > baseDepth) {
                        continue;
                    }

                    if (e.getConfidence().getDBint() <= c.getMaxUnconfidence()) {
                        lines.add(new EventLine(e.getEvent(), e.getTypeObj(), c.getDefaultLineStyle(), c.getInterpID()));
                    }
                }
                break;
            case SURFACE:
                if (c.getUseBlockInterp() && (interp == null || (interp != null && interp.getSQPicks().isEmpty()))) {
                    interp = getInterp(); //no version selected
                }
                // Surface picks must be of an included surface type and lie inside the window.
                for (SQPick p : interp.getSQPicks()) {
                    if (!c.includesType(p.getSurfaceType())) {
                        continue;
                    }

                    float depth = (float) getWell().getDepth(p.getSample(), cp.correctDepths, cp.correctCuttings);

                    if (depth < topDepth || depth > baseDepth) {
                        continue;
                    }

                    lines.add(new SurfaceLine(p.getSurface(), c.getDefaultLineStyle(), c.getInterpID()));
                }
                break;
            case CHRONO:
            case LITHO:
            case BIOZONE: {
                // The interval type code comes from the correlation's data type, so chrono, litho
                // and biozone share one loop.
                int igdType = DataType.getIGDType(c.getCorrType().getDataType());
                if (c.getUseBlockInterp() && (interp == null || (interp != null && interp.getIGDList(igdType).isEmpty()))) {
                    interp = getInterp(); //no version selected
                }

                // Only zones in the correlation's scheme, with an upper unit at the requested
                // hierarchy level, count; the lower unit is never used for these lines.
                for (IGDIntervalZone zone : interp.getIGDList(igdType)) {
                    if (zone.getSchID() != c.getSchID() || zone.getUppZone() == 0) {
                        continue;
                    }

                    IGDScheme scheme = getDb().getIGDScheme(zone.getSchID());
                    IGDUnitBase uppZone = scheme.findUnitBase(zone.getUppZone());
                    if (uppZone.getHier() != c.getHier()) {
                        continue;
                    }

                    //-- top
                    if (c.includesType(BoundaryType.TOP)) {
                        // Top and base lines are added independently, each only when its boundary
                        // type is included and its sample depth lies inside the window.
                        float depth = (float) getWell().getDepth(zone.getTopSample(), cp.correctDepths, cp.correctCuttings);
                        if (depth >= topDepth && depth <= baseDepth) {
                            lines.add(new IGDUnitLine(c.getCorrType(), uppZone, BoundaryType.TOP, c.getDefaultLineStyle(), c.getInterpID()));
                        }
                    }

                    //-- base
                    if (c.includesType(BoundaryType.BASE)) {
                        float depth = (float) getWell().getDepth(zone.getBaseSample(), cp.correctDepths, cp.correctCuttings);
                        if (depth >= topDepth && depth <= baseDepth) {
                            lines.add(new IGDUnitLine(c.getCorrType(), uppZone, BoundaryType.BASE, c.getDefaultLineStyle(), c.getInterpID()));
                        }
                    }
                }
                break;
            }
            default:
                assert false;
                break;
        }

        return lines;
    }

    /**
     * Get whether block has panel that can draw the specified correlation line
     *
     * @param ct corr type
     * @param interpID interp ID to limit search
     * @param schID scheme ID (only considered for BZ panels)
     * @return whether block has panel with 'ct' corr points
     */
    private boolean hasPanel(CorrelationType ct, int interpID, int schID) {
        // The zone type codes match those in getYposIGDList; only biozone panels check the scheme.
        switch (ct) {
            case EVENT:
                return hasEventsPanel(interpID);
            case SURFACE:
                return hasPicksPanel(interpID);
            case CHRONO:
                return hasZonesPanel(3, interpID, 0);
            case LITHO:
                return hasZonesPanel(2, interpID, 0);
            case BIOZONE:
                return hasZonesPanel(4, interpID, schID);
            default:
                return false;
        }
    }

    synchronized void setDataIntervals(ChartProperties cp, double sections[][]) throws SQLException, SBException {

        // Background zones need a positive scheme ID in the chart, a well, an interp ID of 0 or
        // more, and at most one well; anything else clears them.
        if (cp.bgSchID > 0 && getWell() != null && getInterpID() >= 0 && getWells().size() <= 1) {

            IGDScheme scheme = getWell().getDataModel().getIGDScheme(cp.bgSchID);
            WellInterp interp = getWell().getInterp(getInterpID());

            // A missing scheme or interp clears the zones; a null list returns before intervals is
            // replaced, so the previous zones stay.
            if (scheme == null || interp == null) {
                intervals = null;
                return;
            }

            getWell().loadInterp(interp);
            List<IGDIntervalZone> list = interp.getIGDList(scheme.getIGDType(), scheme.getID(), true);

            if (list == null) {
                return;
            }

            intervals = new LinkedList<>();
            // Zones need an upper unit at or above the chart's hierarchy cut-off. Zones wholly
            // outside the displayed depths are skipped, and the rest are clipped to them while
            // keeping their sample depths; a zone at 900-1300 on a display of 1000-3000 is drawn
            // from 1000 to 1300.
            for (IGDIntervalZone zone : list) {
                if (zone.getUppZone() <= 0) {
                    continue;
                }
                IGDUnitBase unit = scheme.findUnitBase(zone.getUppZone());
                if (unit == null || unit.getHier() > cp.bgHier) {
                    continue;
                }

                // test if well data is within the well depth range applied to the chart
                double topSampleDepth = getWell().getDepth(zone.getTopSample(), cp.correctDepths, cp.correctCuttings);
                double baseSampleDepth = getWell().getDepth(zone.getBaseSample(), cp.correctDepths, cp.correctCuttings);
                if (baseSampleDepth < getTopDepth() || topSampleDepth > getBaseDepth()) {
                    continue;
                }

                // reconcile non-hardcoded sample range with hard-coded depth range
                double topDepth = Math.max(topSampleDepth, getTopDepth());
                double baseDepth = Math.min(baseSampleDepth, getBaseDepth());

                float yTop = scaleDepth((float) topDepth);
                float yBase = scaleDepth((float) baseDepth);

                // Ranged zones also get the lower unit's colour, lightened by the same density, so
                // both units can be shown.
                Color lowColour = null;
                if (zone.getLowZone() > 0) {
                    IGDUnitBase lowUnit = scheme.findUnitBase(zone.getLowZone());
                    if (lowUnit != null) {
                        lowColour = ColourUtils.getLighterColour(lowUnit.getColour(), cp.bgDensity);
                    }
                }

                DrawZone i = new DrawZone(yTop, yBase,
                        ColourUtils.getLighterColour(unit.getColour(), cp.bgDensity), lowColour,
                        zone.getTopBndInt(), zone.getBaseBndInt(), null, null,
                        null, null,
                        topSampleDepth, baseSampleDepth);

                i.setObject(zone);
                intervals.add(i);
            }

            // Zones are split at the section rows so they follow reversals and disconformity gaps
            // like the panels do.
            if (sections != null) {
                intervals = DrawZone.divideDrawZones(intervals, sections);
            }

            // Collections.sort is stable, so zones are ordered by unit hierarchy ascending and
            // equal levels keep their depth order; a failed unit lookup counts as equal.
            Collections.sort(intervals, new Comparator<DrawZone>() {
                @Override
                public int compare(DrawZone o1, DrawZone o2) {
                    IGDIntervalZone z1 = (IGDIntervalZone) o1.getObject();
                    IGDIntervalZone z2 = (IGDIntervalZone) o2.getObject();

                    try {
                        IGDUnitBase u1 = scheme.findUnitBase(z1.getUppZone());
                        IGDUnitBase u2 = scheme.findUnitBase(z2.getUppZone());

                        if (u1.getHier() > u2.getHier()) {
                            return 1;
                        } else if (u1.getHier() >= u2.getHier()) {
                            return 0;
                        } else {
                            return -1;
                        }
                    } catch (SQLException sqle) {
                        sqle.printStackTrace();
                        return 0;
                    }
                }
            });
        } else {
            intervals = null;
        }
    }

    /**
     * The live list is returned, or an empty list when there are no zones, so callers never get
     * null.
     */
    @Override
    public List<DrawZone> getBackgroundZones() {
        return intervals == null ? Collections.EMPTY_LIST : intervals;
    }

    /**
     * Gets height of panel header in points.
     *
     * @param cp chart properties
     */
    @Override
    public float getHeaderHeight(ChartProperties cp) {
        // The tallest depth/age panel header plus the caption height, but never less than the
        // chart's panel header height; 40 + 12 against 30 gives 52.
        float maxHeight = 0;
        for (SBPanel panel : getPanels()) {
            if (panel instanceof PanelWellDepthAge) {
                PanelWellDepthAge daPanel = (PanelWellDepthAge) panel;
                maxHeight = Math.max(daPanel.getHeaderHeight(cp), maxHeight);
            }
        }

        return Math.max(maxHeight + cp.panelCaptionHeight, cp.getPanelHeaderHeight());
    }

    /**
     * Only blocks without a template follow the default panel template. Each panel of the new
     * default's type that does not already use it is removed and replaced at the same position by
     * a panel built from the new default. The listener moves to the replacement, and listeners are
     * notified once at the end.
     */
    @Override
    public void defaultTemplateChanged(PanelTemplate newDefault) {

        if (getTemplate() != null) {
            return;
        }

        // The list iterator's remove and add keep each replacement in the old panel's slot, so the
        // column order is unchanged.
        ListIterator<SBPanel> it = panels.listIterator();
        while (it.hasNext()) {
            SBPanel panel = it.next();

            if (panel.getPanelType() != newDefault.getType() || panel.getTemplate() == newDefault) {
                continue;
            }


            panel.deleteListener(this);
            it.remove();

            try {
                SBPanel replacement
                        = (SBPanel) PanelFactory.createPanel(this, newDefault, new PanelOcc(newDefault.getID()));
                replacement.registerListener(this);
                it.add(replacement);
                setPropertyChanged(replacement);
            } catch (Exception e) {
                StackError.showStackError("Error", e);
            }
        }

        notifyListeners();
    }
}

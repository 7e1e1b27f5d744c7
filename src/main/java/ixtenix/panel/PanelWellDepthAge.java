/*
 * Draws and edits a depth-against-age panel for one well or for a project of wells. It shows
 * depth/age curves (LOC nodes) and alternative curves, sample ages, and well events placed at
 * their composite-standard ages. It also shows taxon occurrences, zone boxes and sequence picks,
 * with an optional scheme block and palaeoenvironment strip in the header. The x axis maps age
 * through getXPos and getAge, using the range in sBlockProp when restrictSBlock has narrowed it
 * and the block's age alternate properties otherwise; y uses the block's depth scaling.
 * Construction runs init, builds the scheme block and calls restrictSBlock, and setData repeats
 * the scheme-block and range steps before drawing. Without a well, curves, events, zones and picks
 * are drawn from fixed fractions of the current depth and age windows.
 */
package ixtenix.panel;

import com.stratadata.model3.Discipline;
import com.stratadata.model3.event.EventType;
import com.stratadata.model3.scheme.Confidence;
import com.stratadata.model3.taxon.Category;
import com.stratadata.model3.well.analysis.hdr.AbundanceScheme;
import com.stratadata.model3.well.sample.SampleType;
import com.stratadata.model3.wellinterp.DuplicateNodeException;
import com.stratadata.model3.wellinterp.LOCNode;
import com.stratadata.util.depth.DepthUtils;

import java.awt.Color;
import java.awt.Font;
import java.awt.Shape;
import java.awt.font.TextAttribute;
import java.awt.geom.GeneralPath;
import java.awt.geom.Line2D;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.io.IOException;
import java.sql.SQLException;
import java.text.AttributedString;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.ListIterator;
import java.util.Observable;
import java.util.Optional;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.undo.UndoableEdit;

import ixtenix.block.BlockProperties;
import ixtenix.block.BlockProperties.ScaleType;
import ixtenix.block.ChartBlock;
import ixtenix.block.CorrelationPoint;
import ixtenix.block.ProjectBlock;
import ixtenix.block.SchemeBlock;
import ixtenix.block.WellBlock;
import ixtenix.core.Chart;
import ixtenix.core.ChartFactory;
import ixtenix.core.ChartProperties;
import ixtenix.core.PanelOcc;
import ixtenix.core.PanelTemplate;
import ixtenix.correlation.CorrelationType;
import ixtenix.graphics.SBGraphics;
import ixtenix.util.DrawingUtils;

import model3.CompositeStandard;
import model3.CompositeStandardEvent;
import model3.IGDInterval;
import model3.IGDIntervalZone;
import model3.IGDScheme;
import model3.IGDUnit;
import model3.IGDUnitBase;
import model3.LOC;
import model3.SBEvent;
import model3.SBdb;
import model3.SQPick;
import model3.Sample;
import model3.Smpdtl;
import model3.Surface;
import model3.TVDList;
import model3.TaxonOcc;
import model3.Well;
import model3.WellEvent;
import model3.WellInterp;
import model3.WsWell;
import model3.project.WellList;

import util.ColourUtils;
import util.InvalidFieldException;
import util.SB;
import util.SBException;

/**
 * Positions from getXPos are relative to the panel's left edge, and the drawing methods add the
 * panel x themselves. The mouse methods (getLocNode, getLOCorigin, getNeighbourPoint,
 * updateLOCNode) work in those panel-relative coordinates.
 */
public class PanelWellDepthAge extends SBPanel {

    /**
     * Age-axis properties narrowed by restrictSBlock. When non-null, its min and max replace the
     * block's age alternate range in getMinAge and getMaxAge, and so they also change getXPos,
     * getAge and getWidth.
     */
    private BlockProperties sBlockProp;
    /**
     * Scheme block drawn horizontally across the header. It is null when the properties name no
     * scheme block template, or when creating it in setData threw.
     */
    private SchemeBlock sBlock;
    private PanelWellDepthAgeProperties prop;
    private final WellBlock block;

    private final static Logger LOGGER = Logger.getLogger(PanelWellDepthAge.class.getName());

    /**
     * Snap window, divided by zoom, within which isNear treats a LOC node as under the cursor. At
     * zoom 2 a node must lie within 1 unit both across and down.
     */
    private final static float SNAPDEPTH = 2;
    /**
     * Vertical screen distance, divided by zoom, that getSample and getSamples turn into a depth
     * bracket by measuring how much depth it spans below the cursor.
     */
    private final static float BRACKET = 2;
    /**
     * Age half-width, divided by zoom, for matching the cursor to event ages. At zoom 2 an event
     * at age 10.0 matches cursor ages strictly between 9.95 and 10.05.
     */
    private final static double AGEBRACKET = 0.1;
    /**
     * The darker green marks samples of type LOG in drawSampleAges, and the lighter green marks
     * every other sample.
     */
    private final static Color DEEP_GREEN = new Color(0, 128, 128);
    private final static Color LIGHT_GREEN = new Color(0, 180, 180);
    /**
     * Sequence-surface colours read from the database's misc colours with fallbacks. drawSQPick
     * uses hstColour for MFS, lstColour for SB and CC, and tstColour for TS.
     */
    private final Color hstColour;
    private final Color tstColour;
    private final Color lstColour;
    /**
     * Composite standard events cached by buildEventCache. The scans in getEvents and
     * getCmpStdEvent stop once an event's age passes above the cursor bracket, so they depend on
     * this list being in increasing age order after the sort.
     */
    private List<CompositeStandardEvent> compositeStandardEvents = null;
    /**
     * Standard whose events are in the cache, compared by identity so buildEventCache reloads only
     * when a different instance is set. update sets it to null to force a reload when the standard
     * reports a change.
     */
    private CompositeStandard cmpStd = null;

    // the following code is for fudging a LOC line when no LOC is loaded, or as a line style template
    private final static double[][] LOC_TEMPLATE_DEPTH = new double[3][];
    private final static double[][] LOC_TEMPLATE_AGE = new double[3][];

    /**
     * Colours for the alternative templates by index. Index 0 is null and is not read, because
     * drawKey and drawAltCurves start at 1 and the main template gets the foreground or a project
     * colour.
     */
    private final static Color[] LOC_COLOURS = {null, Color.RED, Color.BLUE};
    /**
     * Template curves built lazily by getTemplateLOC. The array is static, so every instance
     * shares it, and setData clears all entries for blocks without a well so they are rebuilt
     * against the current windows.
     */
    private final static LOC[] LOC_TEMPLATES = new LOC[3];
    /**
     * Fractions of the age window for the six template top events. Each entry pairs with the same
     * index in EV_TOP_DEPTHS, which gives the fraction of the depth window.
     */
    private final static float[] EV_TOP_AGES = {(float) 0.22, (float) 0.31, (float) 0.35, (float) 0.36, (float) 0.80, (float) 0.82};
    private final static float[] EV_TOP_DEPTHS = {(float) 0.24, (float) 0.32, (float) 0.38, (float) 0.4, (float) 0.86, (float) 0.88};
    /**
     * Four template base events, read the same way as the top arrays. drawOccurrences indexes them
     * after the tops by subtracting the top count.
     */
    private final static float[] EV_BASE_AGES = {(float) 0.36, (float) 0.365, (float) 0.42, (float) 0.81};
    private final static float[] EV_BASE_DEPTHS = {(float) 0.37, (float) 0.39, (float) 0.45, (float) 0.67};

    static {
        // Row n holds template n and each column one of its five nodes. LOC_TEMPLATE_DEPTH[0][0] =
        // 0.15 with LOC_TEMPLATE_AGE[0][0] = 0.18 puts the first main-template node 15% down the
        // depth window and 18% along the age window. In every row the third and fourth depths are
        // equal, so that segment is horizontal.
        LOC_TEMPLATE_DEPTH[0] = new double[]{0.15, 0.22, 0.55, 0.55, 0.78};
        LOC_TEMPLATE_DEPTH[1] = new double[]{0.17, 0.23, 0.58, 0.58, 0.80};
        LOC_TEMPLATE_DEPTH[2] = new double[]{0.17, 0.21, 0.56, 0.56, 0.95};
        LOC_TEMPLATE_AGE[0] = new double[]{0.18, 0.26, 0.45, 0.67, 0.91};
        LOC_TEMPLATE_AGE[1] = new double[]{0.10, 0.28, 0.47, 0.64, 0.93};
        LOC_TEMPLATE_AGE[2] = new double[]{0.14, 0.28, 0.47, 0.71, 0.87};
    }

    /**
     * Order matters here. init seeds the age range and event cache before the scheme block takes
     * the age alternate properties, and restrictSBlock runs last so it can hand the scheme block a
     * narrowed range instead.
     */
    PanelWellDepthAge(final WellBlock block, final PanelTemplate template, final PanelOcc occ) throws SQLException, SBException {

        // A missing occurrence is replaced by a new one keyed by the template ID, so getPanelOcc
        // has a value from the start.
        super(template, occ != null ? occ : new PanelOcc(template.getID()));

        this.block = block;
        prop = (PanelWellDepthAgeProperties)template.getProperties();

        hstColour = getDb().getMiscColour("COL_HST", Color.RED);
        tstColour = getDb().getMiscColour("COL_TST", Color.GREEN);
        lstColour = getDb().getMiscColour("COL_LST", Color.BLUE);

        init();

        if (prop.sBlockTempl != null) {
            sBlock = (SchemeBlock)ChartFactory.createBlock(getDb(), prop.sBlockTempl);
            sBlock.setWells(block.getWells());
            // The scheme block gets a new BlockProperties built from the block's age alternate
            // properties. restrictSBlock may immediately replace what it is given.
            sBlockProp = new BlockProperties(block.getProp().getAltProp(ScaleType.AGE).getProperties());
            sBlock.setProperties(sBlockProp);
        }

        restrictSBlock();

    }

    private void init() throws SQLException, SBException {

        BlockProperties altProp = null;
        // altProp is only fetched when the block has no age alternate properties yet. An age range
        // that already exists is never widened here.
        if (!block.getProp().hasAltProp(ScaleType.AGE)) {
            altProp = block.getProp().getAltProp(ScaleType.AGE);
        }

        if (block.getWells() != null && !block.getWells().isEmpty()) {
            for (Well well : block.getWells()) {
                well.loadInterps();
                WellInterp interp = well.getInterp(getInterpID(block));
                well.loadInterp(interp);
                interp.addWeakObserver(this);
                if (altProp != null) {
                    if (interp.getLOC() != null) {
                        // Widening starts from altProp's current bounds. For example, one well
                        // with LOC ages 5–40 and another with 20–60 leave a minimum of at most 5
                        // and a maximum of at least 60.
                        altProp.setMin((float)Math.min(altProp.getMin(), interp.getLOC().getMinAge()));
                        altProp.setMax((float)Math.max(altProp.getMax(), interp.getLOC().getMaxAge()));
                    }
                }
            }
            if (altProp != null) {
                // The scale is recomputed once, after all wells have widened the range.
                altProp.setScale(SchemeBlock.calcIdealScale(altProp.getMin(), altProp.getMax()));
            }

        } else {

            if (altProp != null) {
                // Without wells the range is the composite standard's span, or 0 to 100 when none
                // is set, and half the ideal scale is used.
                altProp.setMin(prop.getCmpStd() != null ? (float)prop.getCmpStd().getMinAge() : 0);
                altProp.setMax(prop.getCmpStd() != null ? (float)prop.getCmpStd().getMaxAge() : 100);
                altProp.setScale(SchemeBlock.calcIdealScale(altProp.getMin(), altProp.getMax()) / 2);
            }

        }

        // The event cache is built last so that tooltips and drawing find compositeStandardEvents
        // filled whenever a standard is set.
        buildEventCache();

    }

    // event cache
    private void buildEventCache() {

        // Returns at once when no standard is set or the cached one is the same instance. That
        // keeps the repeated calls from getCmpStdEvent, drawOccurrences and
        // getCachedCmpStdEventAge cheap.
        if (prop.getCmpStd() == null || prop.getCmpStd() == cmpStd) {
            return;
        }

        (cmpStd = prop.getCmpStd()).addObserver(this);

        // Observing the new standard lets update clear cmpStd and rebuild when it changes. The
        // event list is then handed to CompositeStandardEvent.sort with mode 2 before any scan
        // reads it.
        compositeStandardEvents = cmpStd.getEvents(true);

        CompositeStandardEvent.sort(compositeStandardEvents, 2);

    }

    /**
     * Narrows the age axis to a single well's LOC when restrictAgeRangeToCurve is set and the
     * block holds exactly one well. On an AGE-scaled block the block's own min and max are copied.
     * Otherwise the LOC ages at the top and base MD limits, padded by extraAge, become the range;
     * each end only moves inward of the block's age range and is clamped back into it.
     */
    private void restrictSBlock() {

        if (prop.restrictAgeRangeToCurve && block.getWells() != null && block.getWells().size() == 1) {

            sBlockProp = null;

            if (getWellInterp().getLOC() != null) {

                if (block.getProp().getScaleType() == BlockProperties.ScaleType.AGE) {

                    if (sBlockProp == null) {
                        sBlockProp = new BlockProperties(block.getProp().getAltProp(ScaleType.AGE).getProperties());
                    }
                    sBlockProp.setMin(block.getProp().getMin());
                    sBlockProp.setMax(block.getProp().getMax());

                } else {

                    // Example: LOC ages 12 at the top limit and 30 at the base, with extraAge 2
                    // and a block age range of 5 to 60, give 10 to 32. A top age of 6 would give
                    // 4, which is raised back to 5.
                    double min = getWellInterp().getLOC().getAge(block.getMDLimit(true), true);
                    double max = getWellInterp().getLOC().getAge(block.getMDLimit(false), false);

                    if (min > block.getProp().getAltMin(ScaleType.AGE)) {
                        if (sBlockProp == null) {
                            sBlockProp = new BlockProperties(block.getProp().getAltProp(ScaleType.AGE).getProperties());
                        }
                        sBlockProp.setMin((float)min - prop.extraAge);
                        // A negative minimum is first set to zero, then still raised to the
                        // block's age minimum if that is higher.
                        if (sBlockProp.getMin() < 0) {
                            sBlockProp.setMin(0);
                        }
                        if (sBlockProp.getMin() < block.getProp().getAltMin(ScaleType.AGE)) {
                            sBlockProp.setMin(block.getProp().getAltMin(ScaleType.AGE));
                        }

                    }
                    if (max < block.getProp().getAltMax(ScaleType.AGE)) {
                        if (sBlockProp == null) {
                            sBlockProp = new BlockProperties(block.getProp().getAltProp(ScaleType.AGE).getProperties());
                        }
                        sBlockProp.setMax((float)max + prop.extraAge);
                        if (sBlockProp.getMax() > block.getProp().getAltMax(ScaleType.AGE)) {
                            sBlockProp.setMax(block.getProp().getAltMax(ScaleType.AGE));
                        }
                    }

                }

            }

        } else {
            // Any other configuration clears the narrowing, so getMinAge and getMaxAge fall back
            // to the block's age range.
            sBlockProp = null;
        }

        if (sBlock != null) {
            // The scheme block follows the narrowed range or the block range, keeping the header's
            // age axis in step with the plot below.
            sBlock.setProperties(sBlockProp != null ? sBlockProp : block.getProp().getAltProp(ScaleType.AGE));
        }

    }

    /**
     * Builds the default caption. A panel without a well is named by panel type. Otherwise it is
     * named by scale type, prefixed for a project block by its well list and a space. The final
     * default case returns without that prefix.
     */
    @Override
    public String toString() {

        String s = "";
        if (block instanceof ProjectBlock) {
            ProjectBlock b = (ProjectBlock)block;
            if (b.getWellList() != null) {
                s = b.getWellList() + " ";
            }
        }

        if (block == null || block.getWell() == null) {
            switch (getPanelType()) {
                case DEPTHAGE:
                    return "Depth/Age Plot";
                case SUBSIDENCE:
                    return "Subsidence";
                default:
                    // The assertion flags a panel type other than the two named here when
                    // assertions are enabled; otherwise the generic name is returned.
                    assert false;
                    return "Depth/Age Panel";
            }
        } else {

            switch (block.getProp().getScaleType()) {
                case MD:
                    return s + "Depth/Age Plot";
                case TVD:
                    return s + "TVD/Age Plot";
                case SUBSIDENCE:
                    return s + "Subsidence";
                default:
                    return "Depth/Age Panel";
            }

        }

    }

    /**
     * Only MD-scaled blocks report themselves as interactive. For TVD and subsidence scales,
     * drawCurve places nodes at converted depths, while the node lookups use each node's stored
     * depth.
     */
    public boolean interactive() {
        return block.getProp().getScaleType() == BlockProperties.ScaleType.MD;
    }

    /**
     * The tooltip is chosen by what getObject finds, in priority order. The scheme block header
     * gives none. A well event lists every matching event on that sample, and a composite standard
     * event lists matching taxon occurrences in the sample under the cursor. After that comes a
     * nearby LOC node, and finally the cursor age with a unit name and the hit object or its
     * sequence pick.
     */
    @Override
    public String getTooltip(final float x, final float y, final ChartProperties cp, final BlockProperties bp,
                             final float zoom) {

        final Object obj = getObject(x, y, cp, bp, zoom);
        if (obj instanceof SchemeBlock) {
            return null;
        }

        if (obj instanceof WellEvent) {

            final WellEvent wellEvent = (WellEvent)obj;

            // HTML allows several events to stack with line breaks in one tooltip.
            String string = "<html><strong>";
            boolean insertBreak = false;
            // getEvents is run again rather than reusing wellEvent, so every event within the
            // bracket is listed, nearest first. The list cannot be null here, because getObject
            // only returns a WellEvent when it was non-null.
            for (WellEvent event : getEvents(x, wellEvent.getSample(), bp, zoom)) {
                if (insertBreak) {
                    string += "<br>";
                }
                SBEvent sbEvent = event.getEvent();

                // The age is looked up by event ID and type, so the top and the base of the same
                // event each get their own age.
                double age = getProperties().getCmpStd().getAge(sbEvent.getEvID(), event.getTypeObj());
                string += cp.ageFormat.toAgeString(age, 2) +
                          "   Event: " +
                          event.toString(true, true, true, event.getSample().displayUnits, true, false);
                insertBreak = true;
            }

            return string + "</strong></html>";

        }

        if (obj instanceof CompositeStandardEvent) {

            Sample sample = getSample(y, zoom, cp);
            if (sample != null) {

                // show occurrence in tooltip
                CompositeStandardEvent[] cse = getCmpStdEvent(x, bp, zoom);

                // An occurrence is added once for each bracketed standard event whose taxon ID
                // matches. A taxon with both a top and a base in the bracket therefore appears
                // twice.
                String occString = "";
                for (Smpdtl smpdtl : sample.getSmpdtls()) {
                    for (TaxonOcc occ : smpdtl.getOccurUnsorted()) {
                        for (CompositeStandardEvent ev : cse) {
                            if (occ.getSpecID() == ev.getEvent().getSpecID()) {
                                occString += occ.toString();
                                occString += "<br>";
                            }
                        }
                    }
                }

                if (!occString.isEmpty()) {

                    String cmpStdString = "<html>";
                    cmpStdString += cp.ageFormat.toAgeString(getAge(x), 2) + " ";
                    cmpStdString += " (" + sample + ")";
                    cmpStdString += "<br>Occurrence : ";
                    cmpStdString += occString;

                    return cmpStdString + "</html>";

                }

                // When the sample holds no matching occurrence, only the cursor age is shown.
                return cp.ageFormat.toAgeString(getAge(x), 2);

            }

        }

        if (getWellInterp() != null && getWellInterp().getLOC() != null) {
            LOCNode node = getLocNode(x, y, zoom);
            if (node != null) {
                // The node's depth is stored in metres and is converted to the block's depth
                // units, with the unit abbreviation appended.
                final String locString = "Depth/Age Curve: " + cp.ageFormat.toAgeString(node.getAge(), 2) +
                                         " (" +
                                         SB.floatString(DepthUtils.convFromM(node.getDepth(),
                                                                             block.getProp().getDepthUnits()), 2) +
                                         block.getProp().getDepthUnits().getAbr() +
                                         ")";
                return locString;
            }
        }

        // Fallback text: the cursor age to two places, then the optional unit name and object.
        String strg = cp.ageFormat.toAgeString(getAge(x), 2) + " ";

        if (block instanceof ProjectBlock) {
            // getUnitName adds its own leading space, so project blocks show the age, then two
            // spaces, then the unit name.
            String s = getUnitName(getAge(x), true);
            if (s != null) {
                strg += s + " ";
            }
        }

        if (obj != null) {

            SQPick sqPick = null;

            // For a sample with a sequence pick in this interpretation, the pick text replaces the
            // bracketed sample name.
            if (obj instanceof Sample && getWellInterp() != null) {
                sqPick = getWellInterp().getSQPick((Sample)obj);
                if (sqPick != null) {
                    strg += " - " + sqPick.toString() + " ";
                }
            }

            // Anything other than a picked sample, including the depth number getObject returns
            // away from samples, is shown in parentheses.
            if (sqPick == null) {
                strg += "(" + obj.toString() + ")";
            }

        }

        return strg;

    }

    /**
     * Returns the displayed well's interpretation for this panel's interp ID. It gives null for
     * project blocks, for blocks without a well, or when the lookup throws; callers treat null as
     * nothing to edit or draw.
     */
    private WellInterp getWellInterp() {

        if (block instanceof ProjectBlock) {
            return null;
        }

        if (block.getWell() == null) {
            return null;
        }

        try {
            return block.getWell().getInterp(getInterpID(block));
        } catch (SBException e) {
            e.printStackTrace();
            return null;
        }

    }

    /**
     * Update the boundary type of the LOC node nearest the given position.
     * @param mouseX The X position of the mouse
     * @param mouseY The Y position of the mouse
     * @param bnd The boundary type to set
     * @param zoom The current zoom level
     * @return The edit, or null if nothing was changed
     * @throws InvalidFieldException If the boundary type cannot be set at this node
     */
    public UndoableEdit updateLOCNodeBnd(final float mouseX, final float mouseY, final int bnd,
                                         final float zoom) throws SBException, SQLException, InvalidFieldException {

        if (getWellInterp() == null) {
            throw new SBException("No version/composite standard selected");
        }

        // The node is first found in screen space, then matched back to the LOC by recomputing
        // each node's screen position within SMALL. getLOCorigin returns a point, not the node
        // itself.
        final Point2D node = getLOCorigin(mouseX, mouseY, zoom);
        if (node == null) {
            throw new SBException("No node found near cursor.\n(use upper node to select line below, expand depth/age range of chart if at edge of panel)");
        }

        final float SMALL = 0.0001f;
        boolean done = false;

        LOC loc = getWellInterp().getLOC();

        int originalBnd = -1;
        for (Iterator<LOCNode> nodeIt = loc.getNodeIterator(); nodeIt.hasNext();) {

            LOCNode locNode = nodeIt.next();
            final float yN = block.scaleDepth((float)locNode.getDepth());
            final float xN = getXPos((float)locNode.getAge());

            if (Math.abs(node.getY() - yN) < SMALL && Math.abs(node.getX() - xN) < SMALL) {

                // Setting the boundary a node already has produces no edit, and null tells the
                // caller nothing changed.
                if (locNode.getBnd() == bnd) {
                    return null;
                }

                // A disconformable boundary joins this node to the next, so there must be a next
                // node within 2.0 in depth. If the gap exceeds 0.001, the edited node is also
                // moved to the next node's depth to make the segment horizontal. Example: nodes at
                // 1500.0 and 1501.2 move the first to 1501.2, while 1500.0 and 1503.0 throw.
                if (IGDIntervalZone.isDisconformableBnd(bnd)) {

                    if (!nodeIt.hasNext()) {
                        throw new InvalidFieldException("Cannot set disconfirmity at last node");
                    }

                    LOCNode nextNode = nodeIt.next();
                    if (Math.abs(locNode.getDepth() - nextNode.getDepth()) > 2.0) {
                        throw new InvalidFieldException("Unconformity can only be set between horizontal nodes");
                    }
                    if (Math.abs(locNode.getDepth() - nextNode.getDepth()) > 0.001f) {
                        return getWellInterp().updateLOCNode(locNode, nextNode.getDepth(), locNode.getAge(),
                                                             bnd, block.getWell().getWellID());
                    }

                }

                // In the plain case only the boundary changes; depth and age are passed back
                // unchanged.
                return getWellInterp().updateLOCNode(locNode, locNode.getDepth(), locNode.getAge(),
                                                     bnd, block.getWell().getWellID());

            }

        }

        return null;

    }

    /**
     * Returns the panel-relative screen position of the LOC node nearest the cursor, or null when
     * none lies inside the snap window. The other node methods identify a node by matching
     * positions computed the same way.
     */
    public Point2D.Float getLOCorigin(final float mouseX, final float mouseY, final float zoom) {

        final LOCNode node = getLocNode(mouseX, mouseY, zoom);

        if (node != null) {
            final float xN = getXPos((float)node.getAge());
            final float yN = block.scaleDepth((float)node.getDepth());
            return new Point2D.Float(xN, yN);
        }

        return null;

    }

    /**
     * Scans every node and keeps the one with the smallest across-plus-down distance inside the
     * snap window. The starting bound of 1000 lets any node in the window beat having no node.
     */
    public LOCNode getLocNode(float mouseX, float mouseY, float zoom) {

        if (getWellInterp() == null) {
            return null;
        }

        float nearest = 1000;
        LOCNode origin = null;

        final LOC locLine = getWellInterp().getLOC();
        if (locLine != null) {

            for (Iterator<LOCNode> it = locLine.getNodeIterator(); it.hasNext();) {

                final LOCNode loc = it.next();

                final float xN = getXPos((float)loc.getAge());
                final float yN = block.scaleDepth((float)loc.getDepth());

                // isNear returns either a smaller distance, meaning a better hit, or nearest
                // unchanged.
                float tryNearest = isNear(mouseX, xN, mouseY, yN, nearest, zoom);
                if (tryNearest < nearest) {
                    nearest = tryNearest;
                    origin = loc;
                }

            }

            return origin;

        }

        return null;

    }

    /**
     * Given a node's exact screen position, returns the position of the node after it, or with
     * before set the one before it. It returns null when the point matches no node or that
     * neighbour does not exist. A match needs both coordinates within 0.0001, so the point must
     * come from the same position arithmetic, as getLOCorigin uses.
     */
    public Point2D.Float getNeighbourPoint(final float mouseX, final float mouseY, final boolean before) {

        if (getWellInterp() == null) {
            return null;
        }

        final float SMALL = 0.0001f;

        final LOC locLine = getWellInterp().getLOC();

        LOCNode previous = null;
        for (Iterator<LOCNode> it = locLine.getNodeIterator(); it.hasNext();) {

            final LOCNode loc = it.next();

            final float xN = getXPos((float)loc.getAge());
            final float yN = block.scaleDepth((float)loc.getDepth());

            if (Math.abs(mouseY - yN) < SMALL && Math.abs(mouseX - xN) < SMALL) {

                if (!before) {
                    if (it.hasNext()) {
                        // Advancing the shared iterator here has no side effect on the scan,
                        // because the method returns immediately.
                        LOCNode next = it.next();
                        return new Point2D.Float(getXPos((float)next.getAge()),
                                                 block.scaleDepth((float)next.getDepth()));
                    }
                } else if (previous != null) {
                    return new Point2D.Float(getXPos((float)previous.getAge()),
                                             block.scaleDepth((float)previous.getDepth()));
                }

                return null;

            }

            previous = loc;

        }

        return null;

    }

    /**
     * Looks for the handle at the age midpoint of a disconformable pair. For each node whose
     * predecessor has a disconformable boundary, the point halfway between their ages at the
     * node's depth is tested against the cursor within 1.5 units; ages 10 and 14 put the handle at
     * age 12. On a hit it returns both nodes' screen positions, both at the predecessor's depth.
     */
    public Point2D.Float[] getDisconfNeighbours(final float mouseX, final float mouseY) {

        if (getWellInterp() == null) {
            return null;
        }

        final float SMALL = 1.5f;

        if (getWellInterp().getLOC() == null) {
            return null;
        }

        LOCNode previous = null;
        for (Iterator<LOCNode> it = getWellInterp().getLOC().getNodeIterator(); it.hasNext();) {

            final LOCNode node = it.next();

            if (previous != null && IGDIntervalZone.isDisconformableBnd(previous.getBnd())) {

                // The assertion expects the pair to share a depth within 1.5, which
                // updateLOCNodeBnd arranges by moving the upper node onto the next node's depth.
                assert Math.abs(node.getDepth() - previous.getDepth()) < SMALL;

                final float xN = getXPos((float)(Math.abs(node.getAge() - previous.getAge()) / 2 + Math.min(node.getAge(),
                                                                                                            previous.getAge())));

                final float yN = block.scaleDepth((float)node.getDepth());

                if (Math.abs(mouseY - yN) < SMALL && Math.abs(mouseX - xN) < SMALL) {

                    return new Point2D.Float[] {new Point2D.Float(getXPos((float)previous.getAge()),
                                                                  block.scaleDepth((float)previous.getDepth())),
                                                new Point2D.Float(getXPos((float)node.getAge()),
                                                                  block.scaleDepth((float)previous.getDepth()))};

                }

            }

            previous = node;

        }

        return null;

    }

    /**
     * Returns the across-plus-down distance when the point lies inside the square window of
     * SNAPDEPTH / zoom and is closer than nearest; otherwise it returns nearest unchanged. For
     * example, at zoom 1 offsets of 0.5 and 0.8 give 1.3, which beats the initial 1000.
     */
    private float isNear(final float mouseX, final float x, final float mouseY, final float y, final float nearest,
                         final float zoom) {

        if (Math.abs(mouseX - x) < SNAPDEPTH / zoom && Math.abs(mouseY - y) < SNAPDEPTH / zoom &&
            Math.abs(mouseX - x) + Math.abs(mouseY - y) < nearest) {
            return Math.abs(mouseX - x) + Math.abs(mouseY - y);
        }

        return nearest;

    }

    /**
     * Moves the node found at oldPoint to the age and depth under newPoint, inverting getXPos with
     * the same direction test and using the block's depth mapping. Depth is rounded to 3 decimals
     * and age to 2. A bnd of zero or less keeps the node's existing boundary. The match uses a
     * looser 0.1 tolerance than the other node lookups.
     */
    public UndoableEdit updateLOCNode(final Point2D oldPoint, final Point2D newPoint, final int bnd) throws SQLException, SBException,
                                                                                                      InvalidFieldException {

        final WellInterp wellInterp = getWellInterp();
        if (wellInterp == null) {
            return null;
        }

        final float age;
        if (block.getProp().getAltAgeLeftToRight(BlockProperties.ScaleType.AGE)) {
            // Example: with ages left to right, an age scale of 2 and a minimum age of 10, an x of
            // 40 gives 40 / 2 + 10 = 30.
            age = (float)newPoint.getX() / block.getProp().getAltScale(ScaleType.AGE) + getMinAge();
        } else {
            age = getMaxAge() - (float)newPoint.getX() / block.getProp().getAltScale(ScaleType.AGE);
        }

        final float y = block.getDepth((float)newPoint.getY());

        final float SMALL = 0.1f;

        final LOC locLine = wellInterp.getLOC();

        for (Iterator<LOCNode> it = locLine.getNodeIterator(); it.hasNext();) {

            final LOCNode loc = it.next();

            final float xN = getXPos((float)loc.getAge());
            final float yN = block.scaleDepth((float)loc.getDepth());

            if (Math.abs(oldPoint.getX() - xN) < SMALL && Math.abs(oldPoint.getY() - yN) < SMALL) {

                return wellInterp.updateLOCNode(loc, SB.round(y, 3), SB.round(age, 2), bnd > 0 ? bnd : loc.getBnd(),
                                                block.getWell().getWellID());

            }

        }

        return null;

    }

    /**
     * Both screen positions are converted to depths before the interpretation moves the
     * disconformity from the old depth to the new one.
     */
    public UndoableEdit updateDisconf(final float oldY, final float newY) throws SQLException, SBException,
                                                                                 InvalidFieldException {

        final WellInterp wellInterp = getWellInterp();
        if (wellInterp == null) {
            return null;
        }

        return wellInterp.updateLOCDisconf(block.getDepth(oldY), block.getDepth(newY), block.getWellID());

    }

    @Override
    public PanelWellDepthAgeProperties getProperties() {
        return prop;
    }

    /**
     * Any other properties class is rejected up front, because the drawing methods read fields
     * that exist only on the depth/age properties.
     */
    @Override
    public void setProperties(final PanelProperties prop) {
        if (!(prop instanceof PanelWellDepthAgeProperties)) {
            throw new IllegalArgumentException("Attempt to set PanelWellDepthAge properties to " + prop);
        }
        this.prop = (PanelWellDepthAgeProperties)prop;
    }

    /**
     * Hit test in priority order. Above the plot (negative y) is the scheme block header.
     * Otherwise the depth under the cursor, in display units, is the fallback object, replaced by
     * the nearest sample. That sample gives way to a well event at the cursor age on it, or on any
     * sample within the bracket. Failing that, the first composite standard event bracketing the
     * cursor age wins over the sample or depth.
     */
    @Override
    public Object getObject(final float x, final float y, final ChartProperties cp, final BlockProperties bp,
                            final float zoom) {

        if (y < 0) {
            return sBlock;
        }

        final float depth = block.getDepth(y, null);
        Object obj = DepthUtils.convFromM(depth, block.getProp().getDepthUnits());

        if (block.getWell() != null) {

            final Sample nearestSample = getSample(y, zoom, cp);
            if (nearestSample != null) {

                obj = nearestSample;

                WellEvent event = getEvent(x, nearestSample, bp, zoom);
                if (event != null) {
                    return event;
                }

                // we are in a sample, look for samples near by (altered sample depth may put us between samples)
                List<Sample> samples = getSamples(y, zoom, cp);
                // A null list means no sample lies within the bracket, so only the nearest
                // sample's own events were checked.
                if (samples != null) {
                    for (Sample sample : samples) {
                        event = getEvent(x, sample, bp, zoom);
                        if (event != null) {
                            return event;
                        }
                    }
                }

            }
        }

        CompositeStandardEvent[] cmpStdEvent = getCmpStdEvent(x, bp, zoom);
        if (cmpStdEvent != null && cmpStdEvent.length > 0) {
            return cmpStdEvent[0];
        }

        return obj;

    }

    /**
     * Return the sample at the passed position.
     *
     * @param y The Y position to test.
     * @param zoom The current zoom level.
     * @return The sample or null if none found in bracket.
     */
    public Sample getSample(final float y, float zoom, ChartProperties cp) {

        final float depth = block.getDepth(y, null);
        // The bracket is the depth spanned by BRACKET / zoom screen units below the cursor; at
        // zoom 2 that is the depth covered by one unit.
        final float DEPTH_BRACKET = block.getDepth(y + BRACKET / zoom) - depth;

        Sample sample = null;

        final List<Sample> samples;
        try {
            samples = block.getWell().getSamples();
            if (samples == null || samples.isEmpty()) {
                return sample;
            }
        } catch (Exception ex) {
            return sample;
        }

        // A cursor outside the first-to-last sample depths, widened by the bracket, returns at
        // once. This takes the first and last list entries as the depth extremes.
        try {
            final double minSampDepth = block.getWell().getDepth(samples.get(0), cp.correctDepths, cp.correctCuttings);
            final double maxSampDepth =
                block.getWell().getDepth(samples.get(samples.size() - 1), cp.correctDepths, cp.correctCuttings);

            if (depth < minSampDepth - DEPTH_BRACKET || depth > maxSampDepth + DEPTH_BRACKET) {
                return sample;
            }
        } catch (Exception e) {
            return sample;
        }

        // Keeps the closest sample inside the bracket and stops at the first sample deeper than
        // it, which relies on samples being in increasing depth. A sample whose depth lookup
        // throws is printed and skipped.
        float distance = 1000;
        for (Sample s : samples) {

            try {

                double sDepth = block.getWell().getDepth(s, cp.correctDepths, cp.correctCuttings);

                if (sDepth >= depth - DEPTH_BRACKET && sDepth <= depth + DEPTH_BRACKET) {
                    if (Math.abs(sDepth - depth) < distance) {
                        distance = Math.abs((float)sDepth - depth);
                        sample = s;
                    }
                } else if (sDepth > depth + DEPTH_BRACKET) {
                    break;
                }

            } catch (Exception e) {
                System.out.println("Exception in getSample loop of PanelWellDepth.getObject: " + e.getMessage());
            }

        }

        return sample;

    }

    /**
     * Return the samples near the passed position.
     *
     * @param y The Y position to test.
     * @param zoom The current zoom level.
     * @return The samples or null if none found in bracket.
     */
    public List<Sample> getSamples(final float y, float zoom, ChartProperties cp) {

        // Uses the same bracket and early exit as getSample, but gathers every sample in the
        // bracket. It returns null rather than an empty list when none qualify.
        final float depth = block.getDepth(y, null);
        final float DEPTH_BRACKET = block.getDepth(y + BRACKET / zoom) - depth;

        final List<Sample> samples;
        try {
            samples = block.getWell().getSamples();
            if (samples == null || samples.isEmpty()) {
                return null;
            }

            final double minSampDepth = block.getWell().getDepth(samples.get(0), cp.correctDepths, cp.correctCuttings);
            final double maxSampDepth =
                block.getWell().getDepth(samples.get(samples.size() - 1), cp.correctDepths, cp.correctCuttings);

            if (depth < minSampDepth - DEPTH_BRACKET || depth > maxSampDepth + DEPTH_BRACKET) {
                return null;
            }
        } catch (Exception ex) {
            return null;
        }

        float distance = 1000;
        List<Sample> samples2 = null;
        for (Sample s : samples) {

            try {

                double sDepth = block.getWell().getDepth(s, cp.correctDepths, cp.correctCuttings);
                if (sDepth >= depth - DEPTH_BRACKET && sDepth <= depth + DEPTH_BRACKET) {

                    if (samples2 == null) {
                        samples2 = new ArrayList<Sample>();
                    }

                    samples2.add(s);

                } else if (sDepth > depth + DEPTH_BRACKET) {
                    break;
                }

            } catch (Exception e) {
                System.out.println("Exception in getSample loop of PanelWellDepth.getObject: " + e.getMessage());
            }

        }

        return samples2;

    }

    /**
     * The first element is the nearest match, because getEvents moves the nearest event to the
     * front.
     */
    private WellEvent getEvent(final float x, final Sample sample, BlockProperties bp, float zoom) {

        final List<WellEvent> events = getEvents(x, sample, bp, zoom);
        if (events != null) {
            return events.get(0);
        } else {
            return null;
        }

    }

    /**
     * Name of the scheme unit at the given age, with a leading space so it can be appended
     * directly. It returns null when there is no scheme or no unit, or after a printed SQL error.
     */
    String getUnitName(double age, boolean top) {

        if (prop.getScheme() != null) {
            try {
                IGDUnit unit = prop.getScheme().findUnit(age, top, true);
                if (unit == null) {
                    return null;
                }
                return " " + unit.getName();
            } catch (SQLException sql) {
                sql.printStackTrace();
                return null;
            }
        }

        return null;

    }

    /**
     * Finds this interpretation's events on the given sample whose composite-standard event lies
     * within AGEBRACKET / zoom of the cursor age. Returns null when events are not drawn, there is
     * no interpretation or standard, or nothing matches.
     */
    private List<WellEvent> getEvents(float x, Sample sample, BlockProperties bp, float zoom) {

        if (!prop.drawEvents) {
            return null;
        }

        final WellInterp wellInterp = getWellInterp();
        if (wellInterp == null) {
            return null;
        }

        if (getProperties().getCmpStd() == null) {
            return null;
        }

        double zoomBracket = AGEBRACKET / zoom;
        List<WellEvent> wellEvents = wellInterp.getEvents();

        // find out match cases
        List<WellEvent> returnedEvents = null;
        WellEvent nearest = null;
        float distance = 1000;
        for (WellEvent event : wellEvents) {

            // Samples are compared by identity, so events must reference the same Sample object
            // the caller found.
            if (event.getSample() != sample) {
                continue;
            }

            // A well event matches a standard event only when both the event object and the
            // character type agree, so a top and a base of one event are told apart.
            for (CompositeStandardEvent csEvent : compositeStandardEvents) {

                float evAge = (float)getProperties().getCmpStd().getAge(csEvent.getCSU());
                float age = getAge(x);
                if (age > evAge - zoomBracket && age < evAge + zoomBracket) {

                    if (csEvent.getEvent() == event.getEvent() && csEvent.getEvType() == event.getCharType()) {
                        // A match is added only when it is closer than every earlier one. The list
                        // therefore grows as an improving sequence, and nearest is its last
                        // element.
                        if (Math.abs(evAge - age) < distance) {
                            distance = Math.abs(evAge - age);
                            nearest = event;
                            if (returnedEvents == null) {
                                returnedEvents = new LinkedList<WellEvent>();
                            }
                            returnedEvents.add(event);
                        }
                    }

                }

                // The list is in increasing age order, so once an event lies above the bracket no
                // later one can match.
                if (evAge - zoomBracket > age) {
                    break;
                }

            }

        }

        // make sure nearest is first
        if (returnedEvents != null && returnedEvents.size() > 1) {
            // Example: matches at distances 0.04 and then 0.01 give [0.04, 0.01]. Moving nearest
            // to the front gives [0.01, 0.04], which getEvent and the tooltip rely on.
            returnedEvents.remove(nearest);
            returnedEvents.add(0, nearest);
        }

        return returnedEvents;

    }

    /**
     * Returns every cached standard event whose age lies within AGEBRACKET / zoom of the cursor
     * age, in list order. It returns null without a standard or when the cursor age is outside the
     * standard's span, and an empty array when nothing falls in the bracket.
     */
    private CompositeStandardEvent[] getCmpStdEvent(float x, BlockProperties bp, float zoom) {

        if (getProperties().getCmpStd() == null) {
            return null;
        }

        double age = getAge(x);
        if (age > prop.getCmpStd().getMaxAge() || age < prop.getCmpStd().getMinAge()) {
            return null;
        }

        buildEventCache();

        List<CompositeStandardEvent> events = new LinkedList<CompositeStandardEvent>();
        double zoomBracket = AGEBRACKET / zoom;
        for (CompositeStandardEvent e : compositeStandardEvents) {
            double eage = cmpStd.getAge(e.getCSU());
            if (age < eage + zoomBracket && age > eage - zoomBracket) {
                events.add(e);
            }
            if (eage > age + zoomBracket) {
                break;
            }
        }

        return events.toArray(new CompositeStandardEvent[events.size()]);

    }

    /**
     * Draw the panel.
     *
     * @param g The graphics used for the chart.
     * @param x The X position to draw the panel.
     * @param y The Y position to draw the panel.
     * @param cp The current properties of the chart.
     * @param bp The current properties of the block being drawn.
     * @param mode The drawing mode for the chart (for stratigraphy charts etc.).
     * @return The next x start position for the panel.
     */
    @Override
    public float draw(SBGraphics g, float x, float y, ChartProperties cp, BlockProperties bp, Chart.Mode mode,
                      EnumMap<CorrelationType, HashSet<CorrelationPoint>> cLines) {

        try {

            Color[] colours = null;
            // Project blocks draw each well in its own hue from getColours. Single-well panels
            // pass null and use each LOC's own colour.
            if (block instanceof ProjectBlock) {
                colours = getColours();
            }

            // The header pass runs for NORMAL and HEADER_ONLY, stacking down from the caption: the
            // key line, then the scheme block, then the palaeoenvironment strip.
            switch (mode) {
            case NORMAL:
            case HEADER_ONLY: {

                float ypos = y + cp.panelCaptionHeight;

                if (block instanceof ProjectBlock || prop.drawLOCAlternatives) {
                    ypos += drawKey(g, x, ypos, cp, bp, colours);
                }

                if (sBlock != null) {

                    // The scheme block is anchored to the bottom of the panel header, above the
                    // environment strip, using the heights getHeaderHeight adds up. ypos advances
                    // past it so the strip follows.
                    float sPos = y + block.getPanelHeaderHeight(cp, mode) - sBlock.getWidth(cp) - getEnvHeaderHeight();
                    sBlock.drawHorz(g, x, sPos, cp);
                    ypos += sBlock.getWidth(cp);
                }

                if (prop.getEnvScheme() != null && block.getWell() != null) {

                    // The strip uses the narrowed age properties when present, so it lines up with
                    // the plot's age axis.
                    PanelEnv.drawHorz(g, x, ypos, cp, sBlockProp != null ? sBlockProp : block.getProp().getAltProp(ScaleType.AGE),
                                      block.getWells(), prop.getEnvScheme(), getInterpID(block), prop.wellSort);
                }

                break;
            }

            case NO_HEADER:
                break;

            default:
                assert false;
            }

            // Body layers run for NORMAL and NO_HEADER in painting order: alternative curves under
            // the main curves, then sample ages, events and occurrences on top.
            switch (mode) {
            case NORMAL:
            case NO_HEADER:

                if (prop.drawLOCAlternatives) {
                    drawAltCurves(g, x, y, cp, mode);
                }

                if (prop.drawLOCs) {
                    drawLOC(g, x, y, cp, mode, colours);
                }

                if (prop.drawSampleAges) {
                    drawSampleAges(g, x, y, cp, bp, mode);
                }

                if (prop.drawEvents) {
                    drawEvents(g, x, y, cp, bp, mode, colours);
                }

                if (getProperties().drawOccs) {
                    drawOccurrences(g, x, y, cp, bp, mode);
                }

            break;
            case HEADER_ONLY:
                break;
            default:
                assert false;
            }

        } catch (Exception e) {
            // A failure while drawing goes to handleException instead of propagating, and the
            // returned x still advances by the panel width.
            handleException(g, x, y, cp, bp, e);
        }

        return x + getWidth(bp);

    }

    /**
     * Paints underneath the main draw: an optional fill of the plot area below the header, then
     * zone boxes and sequence picks. Curves and events drawn later sit on top of them.
     */
    @Override
    public void drawBackground(SBGraphics g, float x, float y, ChartProperties cp, BlockProperties bp, Chart.Mode mode) {

        try {

            if (cp.bgBlocks && prop.drawShading) {

                Float height = bp.getHeight();
                // A NaN block height is treated as zero.
                if (height.isNaN()) {
                    height = 0.0f;
                }

                g.setColor(cp.background != null ? cp.background : Color.WHITE);
                g.fillRect(x, y, getWidth(bp), height - cp.getPanelHeaderHeight());

                g.setColor(cp.foreground);

            }

            switch (mode) {
            case NORMAL:
            case NO_HEADER:

                if (prop.drawZones) {
                    drawIGD(g, x, y, cp, bp, mode);
                }

                if (prop.drawSQPicks) {
                    drawSQPicks(g, x, y, cp, bp, mode);
                }

                break;
            case HEADER_ONLY:
                break;
            default:
                assert false;
            }

        } catch (Exception e) {
            handleException(g, x, y, cp, bp, e);
        }

    }

    @Override
    protected String getCaption() {

        // A caption stored on the panel occurrence takes priority over the generated one.
        if (getPanelOcc() != null && getPanelOcc().getCaption() != null) {
            return getPanelOcc().getCaption();
        } else {
            return toString();
        }

    }

    /**
     * Builds a comma-separated list of the composite standard, scheme and palaeoenvironment scheme
     * names. An occurrence sub caption replaces it, and with none of the three set it returns an
     * empty string.
     */
    @Override
    protected String getSubCaption() {

        if (getPanelOcc() != null && getPanelOcc().getSubCaption() != null) {
            return getPanelOcc().getSubCaption();
        }

        String subcap = "";

        try {
            getDb().getInterp(getInterpID(block));
        } catch (SQLException sql) {
            sql.printStackTrace();
        }

        if (prop.getCmpStd() != null) {
            if (!subcap.isEmpty()) {
                subcap += ", ";
            }
            subcap += "Composite: " + prop.getCmpStd().getName();
        }

        if (prop.getScheme() != null) {
            if (!subcap.isEmpty()) {
                subcap += ", ";
            }
            subcap += "Scheme: " + prop.getScheme().toString();
        }

        if (prop.getEnvScheme() != null) {

            String envString = "";

            if (!subcap.isEmpty()) {
                envString += ", ";
            }

            try {
                envString += "Palaeoenvironments: " + prop.getEnvScheme();
                subcap += envString;
            } catch (Exception e) {
                e.printStackTrace();
            }

        }

        return subcap;

    }

    /**
     * Draws key to LOC colours
     * @param g Graphics to draw with
     * @param x The X position of the panel being drawn.
     * @param ypos The Y position of the panel being drawn.
     * @param cp Chart properties to be used (fonts etc.)
     * @param bp The block properties for the chart.
     * @return Height of key
     */
    private float drawKey(SBGraphics g, float x, float ypos, ChartProperties cp, BlockProperties bp, Color[] wellColours) {

        // detect and add strings/colours to array
        // draw strings as attributed string in appropriate colour, separated by commas
        final float fontSize = cp.getFontSize();
        // The baseline sits one font size below ypos. The method reports fontSize + 2 as its
        // height, the same amount getKeyHeight reserves.
        ypos += fontSize;
        String strg = "Showing " + (block.getProp().getScaleType() == ScaleType.SUBSIDENCE ? "subsidence" : "depth/age") +
                      " curves for ";

        final LinkedList<String> strings = new LinkedList<String>();
        final LinkedList<Color> colours = new LinkedList<Color>();

        if (block instanceof ProjectBlock) {

            final ProjectBlock pb = (ProjectBlock)block;

            strg += " wells: ";
            // With no well list the project draws the three templates, and the key shows one entry
            // in Color.RED for them.
            if (pb.getWellList() == null) {
                strings.add("<all with data>");
                colours.add(Color.RED);
            } else {
                // Colours are taken in well-list order with the same index drawLOC uses, so each
                // name matches its curve.
                int i = 0;
                for (Iterator<Well> wellIterator = ((ProjectBlock)block).getWells().iterator(); wellIterator.hasNext(); ) {
                    final Well well = wellIterator.next();
                    strings.add(well.getWellName());
                    colours.add(wellColours[i]);
                    i++;
                }
            }

        } else {
            strg += " versions: ";

            // The alternatives key lists every other interpretation with a LOC, lightened the same
            // way drawAltCurves draws them. Without a well it lists the two alternative templates.
            if (prop.drawLOCAlternatives) {

                if (block.getWell() == null) {
                    for (int i = 1; i < LOC_TEMPLATES.length; i++) {
                        strings.add("alternative " + i);
                        colours.add(ColourUtils.getLighterColour(LOC_COLOURS[i]));
                    }
                } else {
                    for (Iterator<WellInterp> it = block.getWell().getInterpIterator(); it.hasNext();) {
                        WellInterp interp = it.next();
                        if (interp.getLOC() != null && interp.getHeader().getInterpID() != getInterpID(block)) {
                            strings.add(interp.getHeader().getDescription());
                            colours.add(ColourUtils.getLighterColour(interp.getLOC().getColour()));
                        }
                    }
                }

            }
        }

        // Returning 0 when nothing is listed lets draw skip the key line entirely.
        if (strings.isEmpty()) {
            return 0;
        }

        g.setFontSize(fontSize);
        assert strings.size() == colours.size();

        for (int i = 0; i < strings.size(); i++) {
            if (i > 0) {
                strg += ", ";
            }
            strg += strings.get(i);
        }

        // Every character first gets the graphics font attributes. Then each name's span, found
        // with indexOf in the assembled text, is recoloured with that entry's colour.
        final AttributedString attString = new AttributedString(strg);
        g.setColor(cp.foreground);
        attString.addAttributes(getAttributes(g), 0, attString.getIterator().getEndIndex());
        for (int j = 0; j < strings.size(); j++) {
            int begin = strg.indexOf(strings.get(j));
            int end = begin + strings.get(j).length();
            attString.addAttribute(TextAttribute.FOREGROUND, colours.get(j), begin, end);
        }

        g.drawString(attString, x + 1, ypos, getWidth(bp), true);

        return fontSize + 2;

    }

    /**
     * Sum of the key line, the scheme block width and the palaeoenvironment strip, the same three
     * parts draw lays out in the header.
     */
    public float getHeaderHeight(ChartProperties cp) {
        return getKeyHeight(cp) + getSchemeHeaderHeight(cp) + getEnvHeaderHeight();
    }

    private float getSchemeHeaderHeight(ChartProperties cp) {
        float height = 0;
        if (sBlock != null) {
            height = sBlock.getWidth(cp);
        }
        return height;
    }

    /**
     * Only project blocks reserve strip height: 10 for each well whose interpretation has a LOC
     * and uses this panel's palaeoenvironment scheme instance. Three such wells out of five give
     * 30. A project block whose getWell is null reserves a flat 10.
     */
    private float getEnvHeaderHeight() {

        if (block instanceof ProjectBlock && prop.getEnvScheme() != null) {

            if (block.getWell() == null) {
                return 10;
            }

            float width = 0;
            for (Iterator<Well> wellIterator = ((ProjectBlock)block).getWells().iterator(); wellIterator.hasNext(); ) {
                Well well = wellIterator.next();
                try {
                    if (well.getInterp(getInterpID(block)) != null && well.getInterp(getInterpID(block)).getLOC() != null) {
                        if (well.getInterp(getInterpID(block)).getEnvScheme() == prop.getEnvScheme()) {
                            width += 10;
                        }
                    }
                } catch (SBException | SQLException sbe) {
                    sbe.printStackTrace();
                }

            }

            return width;

        } else {
            return 0;
        }

    }

    /**
     * Returns key height
     * @return The height of key
     */
    private float getKeyHeight(ChartProperties cp) {

        float keyHeight = 0;

        final float fontSize = cp.getFontSize();

        // Reserves one line of fontSize + 2 whenever a key is expected. For alternatives, finding
        // one other interpretation with a LOC is enough.
        if (block instanceof ProjectBlock) {
            keyHeight += fontSize + 2;
        } else if (prop.drawLOCAlternatives) {
            if (block.getWell() == null) {
                keyHeight += fontSize + 2;
            } else {
                for (Iterator<WellInterp> it = block.getWell().getInterpIterator(); it.hasNext();) {
                    WellInterp interp = it.next();
                    if (interp.getHeader().getInterpID() == getInterpID(block)) {
                        continue;
                    }
                    if (interp.getLOC() != null) {
                        keyHeight += fontSize + 2;
                        break;
                    }
                }
            }
        }

        return keyHeight;

    }

    /**
     * Draw sample ages into the panel.
     *
     * @param g The graphics to draw with.
     * @param x The X position of the panel being drawn.
     * @param y The Y position of the panel being drawn.
     * @param cp Chart properties to be used (fonts etc.)
     * @param bp The block properties for the chart.
     * @param mode The drawing mode (over slab etc.)
     *
     */
    private void drawSampleAges(SBGraphics g, float x, float y, ChartProperties cp, BlockProperties bp, Chart.Mode mode) throws
                                                                                                                         SQLException,
                                                                                                                         SBException {

        if (block instanceof ProjectBlock) {
            return;
        }

        // Without a well, the block's template samples are used with interp ID 0. The first one is
        // given an age 26% along the age window (LOC_TEMPLATE_AGE[0][1]), so a window of 0 to 100
        // gives 26.
        final int interpID;
        final List<Sample> samples;
        if (block.getWell() == null) {
            interpID = 0;
            samples = block.getTemplateSamples();
            final double sampleAge = getMinAge() + (getMaxAge() - getMinAge()) * LOC_TEMPLATE_AGE[0][1];
            samples.get(0).setAge(interpID, sampleAge, null, 1.6f, 1.2f, null, 0);
        } else {
            interpID = getInterpID(block);
            samples = block.getWell().getSamples();
        }

        final float symbolSize = 2f;
        final float thickLine = 0.32f;
        final float thinLine = 0.05f;
        final float endLine = symbolSize * 1.5f;
        final Color logSampleColour = DEEP_GREEN;
        final Color sampleColour = LIGHT_GREEN;

        for (Sample sample : samples) {

            if (sample.getDepth() < block.getTopDepth() || sample.getDepth() > block.getBaseDepth()) {
                continue;
            }

            // Samples without age data for this interpretation, outside the age window, or with an
            // age of zero or less are skipped.
            if (!sample.hasAgeData(interpID) || sample.getAge(interpID) < getMinAge() || sample.getAge(interpID) >
                                                                                         getMaxAge()) {
                continue;
            }

            if (sample.getAge(interpID) <= 0) {
                continue;
            }

            float yPos = block.scaleDepth((float)sample.getDepth()) + y + getPanelHeaderHeight(cp, mode);
            float xPos = x + getXPos(sample.getAge(interpID).floatValue());

            // Error bars run from the symbol to age minus and age plus the errors. Each ends in a
            // vertical tick of endLine, 3 units with a symbol size of 2.
            if (sample.getAgeErrorMinus(interpID) != null && sample.getAgeErrorMinus(interpID) != 0) {
                g.setStroke(thickLine);
                g.setColor(sample.getType() == SampleType.LOG ? logSampleColour : sampleColour);
                float barxPos = x + getXPos(sample.getAge(interpID).floatValue() - sample.getAgeErrorMinus(interpID).floatValue());
                g.drawLine(xPos, yPos, barxPos, yPos);
                g.drawLine(barxPos, yPos + endLine / 2, barxPos, yPos - endLine / 2);
            }
            if (sample.getAgeErrorPlus(interpID) != null && sample.getAgeErrorPlus(interpID) != 0) {
                g.setStroke(thickLine);
                g.setColor(sample.getType() == SampleType.LOG ? logSampleColour : sampleColour);
                float barxPos = x + getXPos(sample.getAge(interpID).floatValue() + sample.getAgeErrorPlus(interpID).floatValue());
                g.drawLine(xPos, yPos, barxPos, yPos);
                g.drawLine(barxPos, yPos + endLine / 2, barxPos, yPos - endLine / 2);
            }

            // An age below greater than the age draws a second dot at that age, joined to the
            // first by a light grey unconformity path.
            if (sample.getAgeBelow(interpID) != null && sample.getAgeBelow(interpID) > sample.getAge(interpID).floatValue()) {

                float xPos2 = x + getXPos(sample.getAgeBelow(interpID).floatValue());

                g.setStroke(thinLine);
                g.fillEllipse(xPos2 - symbolSize / 2, yPos - symbolSize / 2, symbolSize, symbolSize,
                              sample.getType() == SampleType.LOG ? logSampleColour : sampleColour);

                g.setStroke(thinLine);
                g.setColor(Color.LIGHT_GRAY);

                final GeneralPath gp = SBGraphics.createGeneralPath(xPos, yPos);

                g.appendUnconf(gp, xPos, xPos2, yPos, false, false, false, false);

                g.drawShape(gp);

            }

            // The main symbol is drawn last so it covers the bar ends.
            g.setColor(sample.getType() == SampleType.LOG ? logSampleColour : sampleColour);
            g.setStroke(thinLine);
            g.fillEllipse(xPos - symbolSize / 2, yPos - symbolSize / 2, symbolSize, symbolSize,
                          sample.getType() == SampleType.LOG ? logSampleColour : sampleColour);

        }

    }

    /**
     * Draw occurrences into the panel.
     *
     * @param g The graphics to draw with.
     * @param x The X position of the panel being drawn.
     * @param y The Y position of the panel being drawn.
     * @param cp Chart properties to be used (fonts etc.)
     * @param bp The block properties for the chart.
     * @param mode The drawing mode (over slab etc.)
     *
     */
    private void drawOccurrences(SBGraphics g, float x, float y, ChartProperties cp, BlockProperties bp, Chart.Mode mode) throws
                                                                                                                           SBException,
                                                                                                                           SQLException {

        if (block instanceof ProjectBlock) {
            return;
        }

        if (prop.getCmpStd() == null) {
            return;
        }

        // Occurrences need the event cache, so nothing is drawn until buildEventCache has filled
        // it at least once.
        if (compositeStandardEvents == null) {
            return;
        }

        final float meanSymbolSize = 0.3f;
        g.setStroke(0.2f);

        // Maps from species ID to the composite-standard age of its top event and of its base
        // event. A later event of the same species and type replaces an earlier one, and species
        // IDs of 0 or less are skipped.
        HashMap<Integer, Double> specAgeTop = new HashMap<Integer, Double>();
        HashMap<Integer, Double> specAgeBase = new HashMap<Integer, Double>();

        buildEventCache();

        for (CompositeStandardEvent event : compositeStandardEvents) {
            if (event.getEvent().getSpecID() > 0) {
                switch (event.getType()) {
                case TOP:
                    specAgeTop.put(event.getEvent().getSpecID(), cmpStd.getAge(event.getCSU()));
                    break;
                case BASE:
                    specAgeBase.put(event.getEvent().getSpecID(), cmpStd.getAge(event.getCSU()));
                    break;
                default:
                }
            }
        }

        if (block.getWell() != null) {
                // Each discipline's analyses are scanned. An analysis whose sample lies in the
                // block's depth window adds a symbol per taxon occurrence at the ages of that
                // taxon's top and base events.
                for (Discipline disc : Discipline.values()) {
                    List<Smpdtl> analyses = block.getWell().getAnalyses(disc, null, 0);
                    for (Smpdtl smpdtl : analyses) {
                        float depth = (float)block.getWell().getDepth(smpdtl.getSample(), cp.correctDepths,
                                                                      cp.correctCuttings);
                        if (depth <= block.getBaseDepth() && depth >= block.getTopDepth()) {

                            float yPos = block.scaleDepth(depth) + y + getPanelHeaderHeight(cp, mode);

                            for (TaxonOcc fss : smpdtl.getOccurUnsorted()) {

                                // Caved, reworked or contaminated occurrences are dropped unless
                                // includeCvRw is set. When kept, they are drawn light grey.
                                if (!getProperties().includeCvRw &&
                                    (fss.getCaved() || fss.getReworked() || fss.getContamination())) {
                                    continue;
                                }

                                if (!fss.getCaved() && !fss.getReworked() && !fss.getContamination()) {
                                    g.setColor(Color.DARK_GRAY);
                                } else {
                                    g.setColor(Color.LIGHT_GRAY);
                                }

                                float symbolSize = meanSymbolSize;
                                if (smpdtl.getHeader().getAbnSchID() > 0) {

                                    // With an abundance scheme, symbol size is 0.3 × (entry + 1) ×
                                    // 2 / 3, so entry 2 gives 0.6. A total count is used first,
                                    // then the sub-abundance unless the taxon is outside the
                                    // count, otherwise entry 1, which gives 0.4. orElseThrow
                                    // throws if the scheme ID has no scheme, and draw catches it.
                                    AbundanceScheme abnScheme = getDb().getAbundanceSchemeService()
                                        .findAbundanceScheme(smpdtl.getHeader().getAbnSchID()).orElseThrow();

                                    final int entry;

                                    if (fss.getTotalCount() > 0) {
                                        entry = abnScheme.getIndex(fss.getTotalCount());
                                    } else if (!fss.isOutsideCount()) {
                                        entry = abnScheme.getIndex(fss.getSubAbund());
                                    } else {
                                        entry = 1;
                                    }

                                    symbolSize = meanSymbolSize * (entry + 1) * 2 / 3;

                                }

                                // A top age draws a cross at the sample's depth. An age below the
                                // block's age minimum is pulled up to it.
                                if (specAgeTop.get(fss.getSpecID()) != null) {
                                    float topAge = specAgeTop.get(fss.getSpecID()).floatValue();
                                    if (topAge > 0 && topAge >= getMinAge() && topAge <= getMaxAge()) {
                                        if (topAge < block.getProp().getAltMin(ScaleType.AGE)) {
                                            topAge = block.getProp().getAltMin(ScaleType.AGE);
                                        }
                                        float xPosTop = getXPos(topAge);
                                        xPosTop += x;
                                        g.drawLine(xPosTop - symbolSize, yPos, xPosTop + symbolSize, yPos);
                                        g.drawLine(xPosTop, yPos - symbolSize, xPosTop, yPos + symbolSize);
                                    }
                                }

                                // A base age draws a circle through drawOccSymbol. An age above
                                // the block's age maximum is pulled down to it.
                                if (specAgeBase.get(fss.getSpecID()) != null) {
                                    float baseAge = specAgeBase.get(fss.getSpecID()).floatValue();
                                    if (baseAge > 0 && baseAge >= getMinAge() && baseAge <= getMaxAge()) {
                                        if (baseAge > block.getProp().getAltMax(ScaleType.AGE)) {
                                            baseAge = block.getProp().getAltMax(ScaleType.AGE);
                                        }
                                        float xPosBase = getXPos(baseAge);
                                        xPosBase += x;
                                        drawOccSymbol(g, false, symbolSize, xPosBase, yPos);
                                    }
                                }

                            }

                        }
                    }
                }

        } else {

            // Without a well, symbols are placed around each template event. Each event's depth
            // comes from its depth fraction, and symbols spread over 30% of the event's distance
            // below the top, using one of three multiplier patterns in turn.
            float top = block.getTopDepth();

            final float[][] depthMultipliers = new float[3][];
            depthMultipliers[0] = new float[] {0.1f, 0.25f, 0.5f, 0.7f};
            depthMultipliers[1] = new float[] {0.25f, 0.51f, 0.67f, 0.85f};
            depthMultipliers[2] = new float[] {0.12f, 0.23f, 0.6f};
            int m = 0;

            int nEvents = EV_TOP_AGES.length + EV_BASE_AGES.length;

            for (int i = 0; i < nEvents; i++) {

                boolean topEvent = i < EV_TOP_AGES.length;

                // for each event, we draw in a number of positions, depending on multiplier

                // we'll decide a single event depth (distance down hole)
                float evDepth =
                    top + (block.getBaseDepth() - top) * (topEvent ? EV_TOP_DEPTHS[i]
                                                          : EV_BASE_DEPTHS[i - EV_TOP_DEPTHS.length]);

                // m cycles through 0, 1, 2 across events, so the ten events use patterns
                // 0,1,2,0,1,2,0,1,2,0.
                if (m > depthMultipliers.length - 1) {
                    m = 0;
                }

                float xPos = x + getXPos(getMinAge() + (getMaxAge() - getMinAge()) *
                                         (topEvent ? EV_TOP_AGES[i] : EV_BASE_AGES[i - EV_TOP_AGES.length]));

                // Example: a top of 1000, a base of 2000 and the first top event at 0.24 give an
                // evDepth of 1240 and a range of 72, so multiplier 0.1 puts a symbol at 1247.2.
                // Top-event symbols go deeper than the event and base-event symbols shallower.
                float range = (evDepth - top) * 0.3f;

                for (int j = 0; j < depthMultipliers[m].length; j++) {

                    // In pattern 1, the first symbol of a top event or the last of a base event is
                    // a caved or reworked find. It is skipped unless includeCvRw is set, and
                    // otherwise drawn light grey.
                    if (m == 1 || m == 3) {
                        if (topEvent ? j == 0 : j == depthMultipliers[m].length - 1) {
                            if (!prop.includeCvRw) {
                                continue;
                            }
                            g.setColor(Color.LIGHT_GRAY);
                        } else {
                            g.setColor(Color.DARK_GRAY);
                        }
                    } else {
                        g.setColor(Color.DARK_GRAY);
                    }

                    float multiplier = range * depthMultipliers[m][j];
                    float depth = evDepth + (topEvent ? multiplier : -multiplier);
                    if (depth > block.getBaseDepth() || depth < block.getTopDepth()) {
                        continue;
                    }
                    drawOccSymbol(g, topEvent, meanSymbolSize, xPos,
                                  block.scaleDepth(depth) + y + getPanelHeaderHeight(cp, mode));
                }

                m++;

            }
        }

    }

    /**
     * A top is drawn as a cross with arms of symbolSize either side. A base is a circle of
     * diameter symbolSize centred on the point.
     */
    private void drawOccSymbol(SBGraphics g, boolean topEvent, float symbolSize, float xPos, float yPos) {

        if (topEvent) {
            g.drawLine(xPos - symbolSize, yPos, xPos + symbolSize, yPos);
            g.drawLine(xPos, yPos - symbolSize, xPos, yPos + symbolSize);
        } else {
            g.drawEllipse(xPos - 0.5f * symbolSize, yPos - 0.5f * symbolSize, symbolSize, symbolSize);
        }

    }

    /**
     * Draws every other interpretation's LOC for the well, lightened and in the thin basic style,
     * loading each LOC first. A failed load is logged and that curve skipped. Without a well,
     * templates 1 and 2 are drawn in their fixed colours, lightened.
     */
    private void drawAltCurves(SBGraphics g, float x, float y, ChartProperties cp, Chart.Mode mode) throws SQLException {

        if (block.getWell() != null) {
            if (getWellInterp() != null) {
                for (Iterator<WellInterp> it = block.getWell().getInterpIterator(); it.hasNext();) {
                    WellInterp interp = it.next();
                    try {
                        if (interp.getHeader().getInterpID() == getInterpID(block)) {
                            continue;
                        }
                        interp.loadLOC(block.getWellID());
                        if (interp.getLOC() != null) {
                            Color c = interp.getLOC().getColour();
                            c = ColourUtils.getLighterColour(c);
                            drawCurve(g, x, y, cp, mode, block.getWell(), interp.getLOC(), true, c);
                        }
                    } catch (SBException e) {
                        LOGGER.log(Level.WARNING, "SBException from loading alt LOC", e);
                    }

                }
            }
        } else {
            for (int i = 1; i < LOC_TEMPLATES.length; i++) {
                Color c = LOC_COLOURS[i];
                c = ColourUtils.getLighterColour(c);
                drawCurve(g, x, y, cp, mode, block.getWell(), getTemplateLOC(cp, i), true, c);
            }
        }

    }

    /**
     * Project blocks draw one curve per well with this interpretation loaded, coloured by position
     * in the well list; with no well list they draw the three templates. Single-well panels draw
     * the current LOC in its own colour, or template 0 in the foreground colour when there is no
     * well.
     */
    private void drawLOC(SBGraphics g, float x, float y, ChartProperties cp, Chart.Mode mode, Color[] colours) throws SQLException,
                                                                                                                SBException {

        if (block instanceof ProjectBlock) {

            final ProjectBlock pBlock = (ProjectBlock)block;

            if (pBlock.getWellList() == null) {
                for (int i = 0; i < LOC_TEMPLATES.length; i++) {
                    drawCurve(g, x, y, cp, mode, null, getTemplateLOC(cp, i), false, colours[i]);
                }
            } else {

                int i = 0;
                // i counts every well, including skipped ones, so the colour stays tied to the
                // well's position in the list.
                for (Iterator<Well> wellIterator = pBlock.getWells().iterator(); wellIterator.hasNext(); ) {
                    Well well = wellIterator.next();
                    if (well.hasInterpLoaded(getInterpID(block))) {
                        WellInterp interp = well.getInterp(getInterpID(block));
                        if (interp.getLOC() != null) {
                            drawCurve(g, x, y, cp, mode, well, interp.getLOC(), false, colours[i]);
                        }
                    }
                    i++;
                }

            }

        } else {

            if (block.getWell() == null) {
                drawCurve(g, x, y, cp, mode, null, getTemplateLOC(cp, 0), false, cp.foreground);
            } else {
                if (getWellInterp() != null && getWellInterp().getLOC() != null) {
                    drawCurve(g, x, y, cp, mode, block.getWell(), getWellInterp().getLOC(), false,
                              getWellInterp().getLOC().getColour());
                }
            }

        }

    }

    /**
     * Draw a single depth/age curve.
     *
     */
    private void drawCurve(SBGraphics g, float x, float y, ChartProperties cp, Chart.Mode mode, Well well, LOC locLine,
                           boolean basic, Color colour) throws SQLException {

        if (locLine == null) {
            return;
        }

        // Basic (alternative) curves get smaller node dots as well as half-width lines.
        final float symbolSize = basic ? 0.5f : 0.75f;

        g.setColor(colour);
        g.setFontSize(cp.getFontSize());

        GeneralPath gp = null;
        List<Point2D> nodePoints = new LinkedList<Point2D>();

        final Iterator<LOCNode> it = locLine.getNodeIterator();

        LOCNode loc;
        // Clipping rectangle in data units, with x as age and y as depth, covering the visible
        // windows. Segments are clipped to it before conversion to screen coordinates.
        Rectangle2D.Float boundary =
            new Rectangle2D.Float(getMinAge(), block.getTopDepth(), getMaxAge() - getMinAge(),
                                  block.getBaseDepth() - block.getTopDepth());
        // subsidence depths start at zero
        if (block.getProp().getScaleType() == BlockProperties.ScaleType.SUBSIDENCE) {
            boundary =
                new Rectangle2D.Float(getMinAge(), 0, getMaxAge() - getMinAge(),
                                      block.getBaseDepth() - block.getTopDepth());
        }

        // for subsidence, shift the curve so its deepest node meets the block base
        float subsidenceShift = 0;
        if ((locLine != null) &&
            (block.getProp().getScaleType() == BlockProperties.ScaleType.SUBSIDENCE)) {
            subsidenceShift = calcSubsidenceTVDShift(well, locLine);
        }

        // lastDepth and lastAge hold the previous node after any TVD conversion. bnd holds the
        // boundary of the node that starts the current segment, so each segment is styled by its
        // upper node.
        float lastDepth = 0;
        float lastAge = 0;
        int bnd = 0;
        LOCNode lastNode = null;
        while (it.hasNext()) {

            loc = it.next();

            double locDepth = loc.getDepth();
            // for TVD and subsidence, get TVD
            switch (block.getProp().getScaleType()) {
            // TVD and subsidence scales convert each MD to TVD. Subsidence also adds the shift
            // that lowers the deepest node to the block's maximum.
            case TVD:
            case SUBSIDENCE:
                locDepth = convertDepthToTVDForSubsidence((float)locDepth, well) + subsidenceShift;
                break;
            default:
                // don't convert
                break;
            }

            if (lastNode != null) {

                // On an AGE-scaled block, a node at the same depth as its predecessor draws no
                // segment. Its boundary carries over to the next segment, while lastNode and the
                // last position stay at the earlier node.
                if (block.getProp().getScaleType() == BlockProperties.ScaleType.AGE &&
                    Float.compare((float)locDepth, lastDepth) == 0) {
                    bnd = loc.getBnd();
                    continue;
                }

                Line2D.Float line =
                    new Line2D.Float(lastAge, lastDepth, (float)loc.getAge(), (float)locDepth);
                // A segment is drawn only if it intersects the window and clipLine accepts it. Its
                // end points are then mapped to the screen.
                if (boundary.intersectsLine(line) &&
                    g.clipLine(line, boundary.x, boundary.y, boundary.x + boundary.width,
                               boundary.y + boundary.height)) {
                    float x1 = getXPos(line.x1) + x;
                    float x2 = getXPos(line.x2) + x;
                    float y1, y2;
                    // TVD and subsidence depths are scaled through the block properties directly,
                    // while MD depths go through the block together with the well.
                    if ((block.getProp().getScaleType() == BlockProperties.ScaleType.SUBSIDENCE) ||
                         (block.getProp().getScaleType() == BlockProperties.ScaleType.TVD)) {
                        y1 = block.getProp().scaleDepth(line.y1) + y + getPanelHeaderHeight(cp, mode);
                        y2 = block.getProp().scaleDepth(line.y2) + y + getPanelHeaderHeight(cp, mode);
                    } else {
                        y1 = block.scaleDepth(line.y1, well) + y + getPanelHeaderHeight(cp, mode);
                        y2 = block.scaleDepth(line.y2, well) + y + getPanelHeaderHeight(cp, mode);
                    }

                    if (gp == null) {
                        gp = SBGraphics.createGeneralPath(x1, y1);
                    }

                    // Boundary code 1 switches to a dotted stroke and 2 to a dashed one at the
                    // curve's line width; other codes keep the current stroke. appendBnd adds the
                    // segment to the path and may return an extra shape, which is filled. Code 5
                    // instead draws a bold question mark above the segment midpoint.
                    if (bnd == 1) {
                        g.setDotStroke(locLine.getLineWidth());
                    } else if (bnd == 2) {
                        g.setDashStroke(locLine.getLineWidth());
                    }

                    Shape s = g.appendBnd(gp, bnd, x1, x2, y1, y2);
                    if (bnd == 5) {
                        Font f = g.getFont();
                        g.setFontStyle(Font.BOLD);
                        g.setFontSize(cp.getFontSizeHeader());
                        g.drawString("?", (x1 + x2) / 2, y1 - symbolSize * 2);
                        g.setFont(f);
                    } else if (s != null) {
                        g.fillShape(s, g.getColor());
                    }

                    // Node dots and rate labels are only added for single-well blocks. An end
                    // point gets a dot only when it lies inside the age and depth window.
                    if (!(block instanceof ProjectBlock)) {

                        if (lastAge >= getMinAge() && lastDepth >= block.getTopDepth()) {
                            nodePoints.add(new Point2D.Float(x1, y1));
                        }

                        if ((float)loc.getAge() <= getMaxAge() && (float)loc.getDepth() <=
                                                                  block.getBaseDepth()) {
                            nodePoints.add(new Point2D.Float(x2, y2));
                        }

                        if (!basic && prop.drawRates) {
                            // The rate label describes the segment from lastNode, in the block's
                            // units, written along the segment.
                            String string = locLine.getRateString(lastNode, block.getProp().getUnits(), cp.ageFormat, well);
                            g.drawString(string, new Point2D.Float(x1, y1), new Point2D.Float(x2, y2));
                        }
                    }

                }

            }

            lastNode = loc;
            lastDepth = (float)locDepth;
            lastAge = (float)loc.getAge();
            bnd = loc.getBnd();

        }

        // The whole path is stroked once at the end, at half the line width for basic curves.
        if (gp != null) {
            g.setStroke(basic ? locLine.getLineWidth() / 2 : locLine.getLineWidth());
            g.drawShape(gp);
        }

        // draw node points
        if (!nodePoints.isEmpty()) {
            // Node dots are filled after the line so they sit on top. They use the LOC's own
            // colour even when another colour drew the line.
            for (Point2D node : nodePoints) {
                g.fillEllipse((float)node.getX() - symbolSize / 2, (float)node.getY() - symbolSize / 2, symbolSize,
                              symbolSize,
                              locLine
                              .getColour());
            }
        }

    }

    /**
     * Converts MD to TVD through the well's TVD list with extrapolation. It returns the MD
     * unchanged when there is no well, no list, an SQL error while fetching the list, or a null
     * TVD.
     */
    private float convertDepthToTVDForSubsidence(float depthMD, Well well) {
        // convert from MD to TVD
        TVDList tvdList = null;
        final float depth = depthMD;
        try {
            if (well != null) {
                tvdList = well.getTVDlist(false);
            }
        } catch (SQLException ex) {
            Logger.getLogger(PanelWellDepthAge.class.getName()).log(Level.SEVERE, null, ex);
        }

        if (tvdList != null) {
            final Double tvDepth = tvdList.getTVDwithExtrapolation(depthMD).getTVDepth();
            if (tvDepth != null) {
                return tvDepth.floatValue();
            }
        }
        return depth;
    }

    /**
     * Downward shift that puts the curve's deepest node, after TVD conversion, at the block's
     * maximum depth. It is zero when that node is already at or below it; a block maximum of 3000
     * and a deepest TVD of 2500 give 500.
     */
    private float calcSubsidenceTVDShift(Well well, LOC locLine) {
        float maxLOCDepth = (float)locLine.getMaxDepth();
        maxLOCDepth = convertDepthToTVDForSubsidence(maxLOCDepth, well);
        float shift = 0;
        if (block.getProp().getMax() > maxLOCDepth) {
            shift = block.getProp().getMax() - maxLOCDepth;
        }
        return shift;
    }

    /**
     * Builds template n once from the current windows and caches it. If either range is under 1,
     * an empty LOC is returned uncached, so a later call with larger windows still builds it.
     * Depths 1000–2000 and ages 0–100 put template 0's first node at depth 1150 and age 18. The
     * third node gets boundary code 4 and the others 3.
     */
    private LOC getTemplateLOC(ChartProperties cp, int n) {

        if (LOC_TEMPLATES[n] == null) {

            LOC loc = new LOC(null, 0, 0, 0, cp.foreground, 1.0f);
            final float topDepth = block.getTopDepth();
            final float baseDepth = block.getBaseDepth();
            final float depthRange = baseDepth - topDepth;
            final float minAge = getMinAge();
            final float maxAge = getMaxAge();
            final float ageRange = maxAge - minAge;
            if (depthRange < 1 || ageRange < 1) {
                return loc;
            }
            try {
                loc.addNode(topDepth + depthRange * LOC_TEMPLATE_DEPTH[n][0], minAge + ageRange * LOC_TEMPLATE_AGE[n][0],
                            3);
                loc.addNode(topDepth + depthRange * LOC_TEMPLATE_DEPTH[n][1], minAge + ageRange * LOC_TEMPLATE_AGE[n][1],
                            3);
                loc.addNode(topDepth + depthRange * LOC_TEMPLATE_DEPTH[n][2],
                            minAge + ageRange * LOC_TEMPLATE_AGE[n][2], 4);
                loc.addNode(topDepth + depthRange * LOC_TEMPLATE_DEPTH[n][3],
                            minAge + ageRange * LOC_TEMPLATE_AGE[n][3], 3);
                loc.addNode(topDepth + depthRange * LOC_TEMPLATE_DEPTH[n][4],
                            minAge + ageRange * LOC_TEMPLATE_AGE[n][4], 3);
            } catch (DuplicateNodeException e) {
                // A duplicate node is printed, and the LOC built so far is still cached.
                e.printStackTrace();
            }

            LOC_TEMPLATES[n] = loc;

        }

        return LOC_TEMPLATES[n];

    }

    /**
     * For project blocks, makes one basic-style pass per well with this interpretation loaded,
     * each in its own colour; with no well list, one template pass in the first colour.
     * Single-well panels make one full pass with the well and no colour override.
     */
    void drawEvents(SBGraphics g, float x, float y, ChartProperties cp, BlockProperties bp, Chart.Mode mode,
                    Color[] colours) throws SQLException, SBException {

        if (block instanceof ProjectBlock) {

            if (((ProjectBlock)block).getWellList() == null) {
                drawEvents(g, x, y, cp, bp, mode, null, true, colours[0]);
            } else {
                // This writes false into the shared properties, so category colours stay off for
                // this panel afterwards.
                prop.useCatColours = false; // override for a panel with multiple wells
                // i starts at -1 and is increased before use, so the first loaded well takes
                // colours[0].
                int i = -1;
                for (Iterator<Well> wellIterator = ((ProjectBlock)block).getWells().iterator(); wellIterator.hasNext(); ) {
                    Well well = wellIterator.next();
                    if (well.hasInterpLoaded(getInterpID(block))) {
                        i++;
                        drawEvents(g, x, y, cp, bp, mode, well, true, colours[i]);
                    }
                }
            }

        } else {
            drawEvents(g, x, y, cp, bp, mode, block.getWell(), false, null);
        }

    }

    /**
     * Pairs a standard event with its age as a float for drawing.
     */
    class CmpStdEvAge {

        CompositeStandardEvent cmpStdEvt;
        float age;

        CmpStdEvAge(CompositeStandardEvent cmpStdEvt, Double age) {
            this.cmpStdEvt = cmpStdEvt;
            this.age = age.floatValue();
        }

    }

    /**
     * Refreshes the cache, then searches it linearly for the first event with the given event ID
     * and type, converting its CSU to an age through the standard. Returns null when none matches.
     */
    CmpStdEvAge getCachedCmpStdEventAge(int evID, EventType eventType) {
        buildEventCache();
        for (CompositeStandardEvent cmpStdEvt: compositeStandardEvents) {
            if (cmpStdEvt.getEvID() == evID && cmpStdEvt.getType() == eventType) {
                return new CmpStdEvAge(cmpStdEvt, cmpStd.getAge(cmpStdEvt.getCSU()));
            }
        }
        return null;
    }

    /**
     * Draws a well's events at their sample's depth and their standard event's age. Events are
     * skipped when plotEvent rejects them, they have no standard match, or they fall outside the
     * windows. Labels are collected and drawn together at the end so overlapping ones can be
     * spread. Without a well, fixed template tops and bases are drawn.
     */
    void drawEvents(SBGraphics g, float x, float y, ChartProperties cp, BlockProperties bp, Chart.Mode mode, Well well,
                    boolean basic, Color colour) throws SQLException, SBException {

        if (getProperties().getCmpStd() == null) {
            return;
        }

        // The standard's events are loaded before any age lookup in this pass.
        getProperties().getCmpStd().loadEvents();

        final float yTop = y + getPanelHeaderHeight(cp, mode);

        g.setStroke(0.25f);
        g.setFontSize(cp.getFontSizeSmall());

        final List<EventLabel> eventLabels = new LinkedList<EventLabel>();

        if (well != null) {

            WellInterp interp = well.getInterp(getInterpID(block));
            well.loadInterp(interp);

            List<WellEvent> events = interp.getEvents();

            for (WellEvent event : events) {

                if (!plotEvent(event)) {
                    continue;
                }

                final double depth = well.getDepth(event.getSample(), cp.correctDepths, cp.correctCuttings);

                int evID = event.getEvent().getEvID();

                CmpStdEvAge cmpStdEvt = getCachedCmpStdEventAge(evID, event.getTypeObj());

                if (cmpStdEvt == null || cmpStdEvt.age < getMinAge() || cmpStdEvt.age > getMaxAge()) {
                    continue;
                }

                float xPos = x + getXPos(cmpStdEvt.age);
                float yPos = block.scaleDepth((float)depth, well) + y + getPanelHeaderHeight(cp, mode);

                // check closer still for subsidence scaled chart
                if (block.getProp().getScaleType() == BlockProperties.ScaleType.SUBSIDENCE) {
                    // Subsidence-scaled blocks test the scaled screen position against the top of
                    // the plot. Other scales test the raw depth against the block's depth window
                    // with 0.0029 leeway at each end.
                    if (yPos < y + getPanelHeaderHeight(cp, mode) || y > y + block.getHeight()) {
                        continue;
                    }
                } else if (depth - 0.0029f > block.getBaseDepth() ||
                           depth + 0.0029f < block.getTopDepth()) {
                    continue;
                }

                Color evColour = colour != null ? colour : cp.foreground;
                // Category colours apply only to single-well panels and only to events with a
                // taxon. A category without a colour keeps the default.
                if (!(block instanceof ProjectBlock) && prop.useCatColours) {
                    if (event.getEvent().getTaxon() != null) {
                        final Optional<Category> optCat = getDb().getCategoryService().findCategory(event.getEvent().getTaxon().getCatMnem());
                        Category cat = optCat.get();

                        Color c = cat.getColour();
                        if (c != null) {
                            evColour = c;
                        }
                    }
                }

                Confidence ageConfidence = null;
                // With event confidence on, the symbol colour reflects the well event's
                // confidence, and the stroke later reflects the standard event's confidence.
                if (prop.useEvConf) {
                    evColour = getConfidenceColor(event.getConfidence(), evColour);
                    ageConfidence = cmpStdEvt.cmpStdEvt.getConfidence();
                }

                Sample prevSample = null;
                Sample nextSample = null;
                // For full plots with depth error bars, the well's sample list is walked outward
                // from the event's sample. The walk passes log samples and samples without data
                // for the event's discipline, to reach the neighbouring samples above and below.
                if (!basic && prop.drawDepthErrorBars) {

                    int index = block.getWell().getSamples().indexOf(event.getSample()) - 1;
                    while (index >= 0) {
                        prevSample = block.getWell().getSamples().get(index);
                        if (prevSample.getType() == SampleType.LOG) {
                            index--; // log, keep going
                            continue;
                        }
                        if (event.getDiscipline() != null && !prevSample.hasDisciplineData(event.getDiscipline().getChar())) {
                            index--; // no data for discipline, keep going
                            continue;
                        }
                        break;
                    }

                    index = block.getWell().getSamples().indexOf(event.getSample()) + 1;
                    while (index >= 0 && index < block.getWell().getSamples().size()) {
                        nextSample = block.getWell().getSamples().get(index);
                        if (nextSample.getType() == SampleType.LOG) {
                            index++; // log, keep going
                            continue;
                        }
                        if (event.getDiscipline() != null && !nextSample.hasDisciplineData(event.getDiscipline().getChar())) {
                            index++; // no data for discipline, keep going
                            continue;
                        }
                        break;
                    }

                }

                String label = "";
                if (prop.drawEventAbbreviations && event.getEvent().getAbr() != null) {
                    label += event.getEvent().getAbr();
                }

                if (prop.drawEventQualifiers) {
                    if (!label.isEmpty()) {
                        label += " ";
                    }
                    label += event.getQualifier();
                }

                if (prop.drawEventComments) {
                    if (!label.isEmpty()) {
                        label += " ";
                    }
                    label += event.getComments();
                }

                // Labels longer than 50 characters are cut to 50 and given an ellipsis, so 60
                // characters become 53.
                if (label.length() > 50) {
                    label = label.substring(0, 50) + "...";
                }

                drawEvent(g, well, cp, event, event.getTypeObj(), cmpStdEvt.cmpStdEvt, x, xPos, yTop, yPos, evColour, bp, !basic && prop.drawEventLines,
                          prevSample,
                          nextSample,
                          label, ageConfidence, eventLabels);

            }

        } else {

            // Template events sit at fractions of the age and depth windows and are red when
            // category colours are on. When qualifiers are drawn, the second top and the fourth
            // base carry the word qualifier as a sample label.
            float ageRange = getMaxAge() - getMinAge();
            float depthRange = block.getBaseDepth() - block.getTopDepth();

            if (colour == null) {
                colour = cp.foreground;
            }

            for (int i = 0; i < EV_TOP_AGES.length; i++) {
                drawEvent(g, null, cp, null, EventType.TOP, null, x, x + getXPos(getMinAge() + ageRange * EV_TOP_AGES[i]), yTop,
                          yTop +
                          block
                          .scaleDepth(block.getTopDepth() + depthRange * EV_TOP_DEPTHS[i]), prop.useCatColours ? Color.RED : colour, bp, !basic && prop.drawEventLines,
                          null, null,
                          prop.drawEventQualifiers && i == 1 ? "qualifier" : null, null, eventLabels);
            }

            for (int i = 0; i < EV_BASE_AGES.length; i++) {
                drawEvent(g, null, cp, null, EventType.BASE, null, x, x + getXPos(getMinAge() + ageRange * EV_BASE_AGES[i]), yTop,
                          yTop +
                          block
                          .scaleDepth(block.getTopDepth() + depthRange * EV_BASE_DEPTHS[i]), prop.useCatColours ? Color.RED : colour, bp, !basic && prop.drawEventLines,
                          null, null,
                          prop.drawEventQualifiers && i == 3 ? "qualifier" : null, null, eventLabels);
            }

        }

        // Labels go last, after every symbol, so they are laid out together and drawn over the
        // symbols.
        if (!eventLabels.isEmpty()) {
            drawEventLabels(g, eventLabels, cp);
        }

    }

    /**
     * Filters by the settings of the first composite standard panel in the scheme block that shows
     * the same standard instance; the event's discipline, category and type must all be enabled
     * there. Without such a panel every event is plotted, and without a standard none is.
     */
    public boolean plotEvent(WellEvent e) throws SQLException {

        if (prop.getCmpStd() == null) {
            return false;
        }

        // if event panel settings don't match with event settings, skip
        if (sBlock != null) {
            for (SBPanel p : sBlock.getPanels()) {
                if (p instanceof PanelCompositeStandard) {
                    PanelCompositeStandard pcs = (PanelCompositeStandard)p;
                    if (pcs.getCmpStd() == prop.getCmpStd()) {
                        if (!pcs.getProperties().plotEventDisc(e.getDiscIDTaxon())) {
                            return false;
                        }
                        if (!pcs.getProperties().plotEventCategory(e.getEvent().getCatMnem())) {
                            return false;
                        }
                        if (!pcs.getProperties().plotEventType(e.getCharType())) {
                            return false;
                        }
                        return true;
                    }
                }
            }
        }

        return true;

    }

    /**
     * Draws one event symbol at (xPos, yPos) with optional guide lines, depth error bars and age
     * error bars, and queues its label. x is the panel's left edge and yTop the top of the plot
     * below the header.
     */
    private void drawEvent(SBGraphics g, Well well, ChartProperties cp, WellEvent wellEvent, EventType type,
                           final CompositeStandardEvent cmpStdEvt, float x, float xPos, float yTop, float yPos,
                           Color evColour,
                           BlockProperties bp, boolean eventLines, Sample prevSample,
                           Sample nextSample, String qualfier, Confidence ageConf, List<EventLabel> labels) throws
                                                                                                                   SQLException {

        // Guide lines run up to the plot top and sideways to the minimum-age edge: the left edge
        // when ages increase left to right, the right edge otherwise.
        if (eventLines) {
            // draw line underneath to panel header
            g.setColor(Color.LIGHT_GRAY);
            g.setStroke(0.05f);
            g.drawLine(xPos, yPos, xPos, yTop);
            if (block.getProp().getAltAgeLeftToRight(BlockProperties.ScaleType.AGE)) {
                g.drawLine(xPos, yPos, x, yPos);
            } else {
                g.drawLine(xPos, yPos, x + getWidth(bp), yPos);
            }
        }

        final float symbolSize = prop.symbolSize;

        g.setColor(evColour);

        // stroke reflects the confidence of the composite standard age
        if (ageConf != null) {
            g.setStroke(getConfidenceStroke(ageConf, 0.4f));
        } else {
            g.setStroke(0.4f);
        }

        // -1 means no error. A positive value is the depth of the bar's end, so an end computed at
        // 0 or shallower is not drawn.
        double errorTop = -1;
        double errorBase = -1;

        // TOP is drawn as a cross, BASE as a circle and SINGLE as a diagonal stroke through a
        // circle. TOP and BASE take depth errors only when drawDepthErrorBars is on, SINGLE
        // whenever the event has them. A sample at 1500 with errors 10 minus and 5 plus gives bar
        // ends at 1490 and 1505.
        switch (type) {
            case TOP:
                g.drawLine(xPos, yPos - symbolSize, xPos, yPos + symbolSize);
                g.drawLine(xPos - symbolSize, yPos, xPos + symbolSize, yPos);
                if (wellEvent != null && prop.drawDepthErrorBars) {
                    if (wellEvent.getErrMinus() != null) {
                        errorTop = well.getDepth(wellEvent.getSample(), cp.correctDepths, cp.correctCuttings) -
                                   wellEvent.getErrMinus();
                    }
                    if (wellEvent.getErrPlus() != null) {
                        errorBase = well.getDepth(wellEvent.getSample(), cp.correctDepths, cp.correctCuttings) +
                                    wellEvent.getErrPlus();
                    }
                }
                break;
            case BASE:
                g.drawEllipse(xPos - symbolSize / 2, yPos - symbolSize / 2, symbolSize, symbolSize);
                if (wellEvent != null && prop.drawDepthErrorBars) {
                    if (wellEvent.getErrMinus() != null) {
                        errorTop = well.getDepth(wellEvent.getSample(), cp.correctDepths, cp.correctCuttings) -
                                   wellEvent.getErrMinus();
                    }
                    if (wellEvent.getErrPlus() != null) {
                        errorBase = well.getDepth(wellEvent.getSample(), cp.correctDepths, cp.correctCuttings) +
                                    wellEvent.getErrPlus();
                    }
                }
                break;
            case SINGLE:
                g.drawLine(xPos - symbolSize, yPos - symbolSize, xPos + symbolSize, yPos + symbolSize);
                g.drawEllipse(xPos - symbolSize / 2, yPos - symbolSize / 2, symbolSize, symbolSize);
                if (wellEvent != null) {
                    if (wellEvent.getErrMinus() != null) {
                        errorTop = well.getDepth(wellEvent.getSample(), cp.correctDepths, cp.correctCuttings) -
                                   wellEvent.getErrMinus();
                    }
                    if (wellEvent.getErrPlus() != null) {
                        errorBase = well.getDepth(wellEvent.getSample(), cp.correctDepths, cp.correctCuttings) +
                                    wellEvent.getErrPlus();
                    }
                }
                break;
            default:
                assert false;
        }

        // A bar end beyond the block's top or base is drawn to that edge without its end tick,
        // showing the error runs past the plot.
        if (errorTop > 0) {
            boolean overPlot = false;
            if (errorTop < block.getTopDepth()) {
                overPlot = true;
            }

            float prevYPos = block.scaleDepth(overPlot ? block.getTopDepth() : (float)errorTop) + yTop;
            g.setStroke(0.25f);
            g.drawLine(xPos, prevYPos, xPos, yPos);
            if (!overPlot) {
                g.drawLine(xPos - symbolSize / 2, prevYPos, xPos + symbolSize / 2, prevYPos);
            }
        }

        if (errorBase > 0) {
            boolean overPlot = false;
            if (errorBase > block.getBaseDepth()) {
                overPlot = true;
            }

            float nextYPos = block.scaleDepth(overPlot ? block.getBaseDepth() : (float)errorBase) + yTop;
            g.setStroke(0.25f);
            g.drawLine(xPos, nextYPos, xPos, yPos);
            if (!overPlot) {
                g.drawLine(xPos - symbolSize / 2, nextYPos, xPos + symbolSize / 2, nextYPos);
            }
        }

        // Age error ends come from the standard position (CSU) minus or plus the event's errors,
        // converted to ages by the standard. Template events get fixed offsets of 2.5 left and 4
        // right. Ends outside the panel are clamped to its edge and lose their tick.
        if (prop.drawAgeErrorBars) {

            g.setStroke(0.25f);
            Float[] errXpos = new Float[2];

            if (cmpStdEvt != null) {
                if (cmpStdEvt.getErrMinus() != null) {
                    errXpos[0] = x + getXPos((float)cmpStd.getAge(cmpStdEvt.getCSU() - cmpStdEvt.getErrMinus()));
                }
                if (cmpStdEvt.getErrPlus() != null) {
                    errXpos[1] = x + getXPos((float)cmpStd.getAge(cmpStdEvt.getCSU() + cmpStdEvt.getErrPlus()));
                }
            } else {
                // show a sample error bar for template events
                if (wellEvent == null) {
                    errXpos[0] = xPos - 2.5f;
                    errXpos[1] = xPos + 4f;
                }
            }

            for (Float f: errXpos) {

                if (f == null) {
                    continue;
                }

                float xErr = f;
                boolean overPlot = false;
                if (xErr < x) {
                    overPlot = true;
                    xErr = x;
                } else if (xErr > x + getWidth(bp)) {
                    overPlot = true;
                    xErr = x + getWidth(bp);
                }

                g.drawLine(xErr, yPos, xPos, yPos);
                if (!overPlot) {
                    g.drawLine(xErr, yPos - symbolSize / 2, xErr, yPos + symbolSize / 2);
                }

            }

        }

        // The label anchor sits just right of the symbol, at the symbol's height.
        if (qualfier != null && !qualfier.isEmpty()) {
            labels.add(new EventLabel(qualfier, evColour, xPos + symbolSize, yPos));
        }

    }

    /**
     * Groups labels into columns of horizontally overlapping labels. Within each column it sorts
     * by y and passes the positions to PanelSamples.moveSamplePositions with the small font size.
     * Each label is drawn at the adjusted y, lowered by half the text height.
     */
    private void drawEventLabels(final SBGraphics g, final List<EventLabel> labels, final ChartProperties cp) {

        final float offset = g.stringHeightSB() / 2;

        final List<List<EventLabel>> columns = new LinkedList<List<EventLabel>>();
        for (EventLabel label : labels) {

            // first try to fit in an existing column

            label.stringWidth = g.stringWidth(label.label);

            // A label joins the first column holding a label it overlaps. Any later column it also
            // overlaps is merged into that one and removed, so a single label can join two
            // columns.
            List<EventLabel> addedToColumn = null;
            ListIterator<List<EventLabel>> columnIterator = columns.listIterator();
            while (columnIterator.hasNext()) {
                List<EventLabel> column = columnIterator.next();
                // go through labels in column, check if this label overlaps
                for (EventLabel comp : column) {
                    // Overlap means either end of the new label lies within the compared label's
                    // span. For example, a label spanning 10 to 30 overlaps one that starts at 25.
                    if (label.xpos >= comp.xpos && label.xpos <= comp.xpos + comp.stringWidth ||
                        label.xpos + label.stringWidth >= comp.xpos &&
                        label.xpos + label.stringWidth <= comp.xpos + comp.stringWidth) {
                        if (addedToColumn == null) {
                            column.add(label);
                            addedToColumn = column;
                            break;
                        } else {
                            addedToColumn.addAll(column);
                            columnIterator.remove(); // remove this compared column, its in the destination
                            break;
                        }
                    }
                }
            }

            // if couldn't fit, add a new column
            if (addedToColumn == null) {
                List<EventLabel> newColumn = new LinkedList<EventLabel>();
                newColumn.add(label);
                columns.add(newColumn);
            }

        }

        // we now have sorted lists by column, sort by depth and encroach position if too close
        for (List<EventLabel> column : columns) {
            // Sorting by y puts each column in top-to-bottom order before the positions are
            // adjusted.
            Collections.sort(column, new Comparator<EventLabel>() {

                @Override
                public int compare(EventLabel o1, EventLabel o2) {
                    if (o1.ypos < o2.ypos) {
                        return -1;
                    }
                    if (o1.ypos > o2.ypos) {
                        return 1;
                    }
                    return 0;
                }

            });

            float[] newPositions = new float[column.size()];
            for (int i = 0; i < newPositions.length; i++) {
                newPositions[i] = column.get(i).ypos;
            }

            // we now have each column sorted
            if (column.size() > 1) {
                // Only columns with more than one label are adjusted, using the column's first and
                // last y as the limits. The values left in newPositions become the baselines.
                PanelSamples.moveSamplePositions(column.size(), newPositions, cp.getFontSizeSmall(), column.get(0).ypos, column.get(column.size() - 1).ypos);
            } else {
                newPositions[0] = column.get(0).ypos;
            }

            for (int i = 0; i < column.size(); i++) {
                EventLabel label = column.get(i);
                g.setColor(label.colour);
                g.drawString(label.label, label.xpos, newPositions[i] + offset);

            }

        }

    }

    /**
     * Label text, colour and anchor position. stringWidth is measured in drawEventLabels before
     * the overlap test.
     */
    private static class EventLabel {

        final Color colour;
        final String label;
        float xpos;
        float ypos;
        Float stringWidth;

        EventLabel(String label, Color colour, float xpos, float ypos) {
            this.colour = colour;
            this.label = label;
            this.xpos = xpos;
            this.ypos = ypos;
        }

        @Override
        public String toString() {
            return label;
        }

    }

    /**
     * Draws scheme zones as coloured boxes spanning each zone's depths and its unit's age range,
     * with the name inside and optional shading up to the header and across to the panel edge.
     * Project blocks only shade the scheme's age intervals over the full height. Without a well,
     * one sample zone is drawn from template positions.
     */
    private void drawIGD(SBGraphics g, float x, float y, ChartProperties cp, BlockProperties bp, Chart.Mode mode) throws
                                                                                                                   SQLException,
                                                                                                                   SBException {

        if (prop.getScheme() == null) {
            return;
        }

        if (block instanceof ProjectBlock) {
            if (prop.drawShading) {

                prop.getScheme().loadUnits();
                // Project shading covers each scheme interval between its two ages, over the whole
                // block height, lightened.
                for (Iterator<IGDScheme.ShadeInterval> it = prop.getScheme().getShadingIntervals(getMinAge(), getMaxAge()).iterator();
                     it.hasNext(); ) {

                    IGDScheme.ShadeInterval shadeInterval = it.next();
                    final float ux = getXPos(shadeInterval.getUage(), block.getProp().getAltProp());
                    final float lx = getXPos(shadeInterval.getLage(), block.getProp().getAltProp());
                    final float x1 = Math.min(ux, lx);
                    final float x2 = Math.max(ux, lx);
                    g.setColor(shadeInterval.getColour());
                    final Color colour = ColourUtils.getLighterColour(shadeInterval.getColour());
                    g.fillRect(x1 + x, y + getPanelHeaderHeight(cp, mode), x2 - x1, bp.getHeight(), colour);

                }

            }
            return;
        }

        if (!prop.drawZones) {
            return;
        }

        // x of the far end of the age axis relative to the panel, the maximum age when ages run
        // left to right and the minimum otherwise. Both equal the panel width.
        final float panelRight = getXPos(block.getProp().getAltAgeLeftToRight(BlockProperties.ScaleType.AGE) ? getMaxAge() : getMinAge());

        g.setStroke(0.2f);

        final LinkedList<Color> colours = new LinkedList<Color>();
        final LinkedList<Rectangle2D> rects = new LinkedList<Rectangle2D>();
        final LinkedList<String> names = new LinkedList<String>();

        if (block.getWell() != null) {

            if (getWellInterp() == null) {
                return;
            }

            // this scheme type is not drawn
            if (prop.getScheme().getIGDType() == 10) {
                return;
            }

            // Zones come from the interpretation for this scheme's type and ID. The loop below
            // still skips any zone whose scheme ID differs.
            final List<IGDIntervalZone> zones =
                getWellInterp().getIGDList(prop.getScheme().getIGDType(), getProperties().getScheme().getID(), 1,
                                           IGDIntervalZone.getNHier(prop.getScheme().getIGDType(), true));

            for (IGDIntervalZone zone : zones) {

                if (zone.getSchID() != prop.getScheme().getID()) {
                    continue;
                }

                double topDepth = block.getWell().getDepth(zone.getTopSample(), cp.correctDepths, cp.correctCuttings);
                double baseDepth = block.getWell().getDepth(zone.getBaseSample(), cp.correctDepths, cp.correctCuttings);

                // Zones wholly outside the depth window are skipped, and partly visible ones are
                // clipped to it.
                if (baseDepth < block.getTopDepth() || topDepth > block.getBaseDepth()) {
                    continue;
                }
                if (block.getTopDepth() > topDepth) {
                    topDepth = block.getTopDepth();
                }
                if (baseDepth > block.getBaseDepth()) {
                    baseDepth = block.getBaseDepth();
                }

                final float ytop = y + getPanelHeaderHeight(cp, mode) + block.scaleDepth((float)topDepth);
                final float ybase = y + getPanelHeaderHeight(cp, mode) + block.scaleDepth((float)baseDepth);

                // The upper zone's unit sets the box. Which unit age goes to which side depends on
                // the axis direction.
                IGDUnitBase unit = prop.getScheme().findUnitBase(zone.getUppZone());
                if (unit != null && unit.hasAges()) {

                    final float xleft =
                        getXPos((float)(block.getProp().getAltAgeLeftToRight(BlockProperties.ScaleType.AGE) ?
                                        unit.getUage().doubleValue() : unit.getLage().doubleValue()));
                    final float xright =
                        getXPos((float)(block.getProp().getAltAgeLeftToRight(BlockProperties.ScaleType.AGE) ?
                                        unit.getLage().doubleValue() : unit.getUage().doubleValue()));

                    // Boxes wholly off the axis are skipped. Partly visible ones are clipped to 0
                    // and panelRight before the panel x is added.
                    if (!(xright < 0) && !(xleft > panelRight)) {

                        float x1 = Math.min(xright, panelRight) + x;
                        float x2 = Math.max(xleft, 0) + x;
                        // The name gets a leading question mark when isQUzone is true. A non-empty
                        // informal name replaces the unit name.
                        names.add((zone.isQUzone() ? "?" : "") +
                                  (zone.getUppInf().isEmpty() ? unit.getName() : zone.getUppInf()));
                        rects.add(new Rectangle2D.Float(x2, ytop, x1 - x2, ybase - ytop));
                        // White units are boxed in light grey so the box stays visible against the
                        // background.
                        colours.add(unit.getColour().equals(Color.WHITE) ? Color.lightGray : unit.getColour());

                        // Shading fills a lighter band from the plot top down to the zone top
                        // within the box's age span. A second band covers the zone's depths from
                        // the minimum-age edge of the panel to the box.
                        if (prop.drawShading) {
                            g.setColor(unit.getColour());
                            final Color lighter = ColourUtils.getLighterColour(unit.getColour());
                            g.fillRect(x2, y + getPanelHeaderHeight(cp, mode), x1 - x2, ytop - y - getPanelHeaderHeight(cp, mode), lighter);
                            if (block.getProp().getAltAgeLeftToRight(BlockProperties.ScaleType.AGE)) {
                                g.fillRect(x, ytop, x2 - x, ybase - ytop, lighter);
                            } else {
                                g.fillRect(x1, ytop, x + panelRight - x1, ybase - ytop, lighter);
                            }
                        }

                    }

                }

                // A lower zone adds a second box over the same depths, with its own unit, name and
                // shading.
                if (zone.getLowZone() > 0) {

                    unit = prop.getScheme().findUnitBase(zone.getLowZone());
                    if (unit == null || !unit.hasAges()) {
                        continue;
                    }

                    final float xleft =
                        getXPos((float)(block.getProp().getAltAgeLeftToRight(BlockProperties.ScaleType.AGE) ?
                                        unit.getUage().doubleValue() : unit.getLage().doubleValue()));
                    final float xright =
                        getXPos((float)(block.getProp().getAltAgeLeftToRight(BlockProperties.ScaleType.AGE) ?
                                        unit.getLage().doubleValue() : unit.getUage().doubleValue()));

                    if (xright < 0 || xleft > panelRight) {
                        continue;
                    }

                    float x1 = Math.min(xright, panelRight) + x;
                    float x2 = Math.max(xleft, 0) + x;
                    colours.add(unit.getColour().equals(Color.WHITE) ? Color.lightGray : unit.getColour());
                    rects.add(new Rectangle2D.Float(x2, ytop, x1 - x2, ybase - ytop));
                    names.add((zone.isQLzone() ? "?" : "") +
                              (zone.getLowInf().isEmpty() ? unit.getName() : zone.getLowInf()));

                    if (prop.drawShading) {
                        g.setColor(unit.getColour());
                        final Color lighter = ColourUtils.getLighterColour(unit.getColour());
                        g.fillRect(x2, y + getPanelHeaderHeight(cp, mode), x1 - x2, ytop - y - getPanelHeaderHeight(cp, mode), lighter);
                        if (block.getProp().getAltAgeLeftToRight(BlockProperties.ScaleType.AGE)) {
                            g.fillRect(x, ytop, x2 - x, ybase - ytop, lighter);
                        } else {
                            g.fillRect(x1, ytop, x + panelRight - x1, ybase - ytop, lighter);
                        }
                    }

                }

            }

        } else {

            // Template samples 2 and 3 give the depths, and the main template's node ages at
            // fractions 0.26 and 0.45 give the age span.
            double topDepth = block.getTemplateSamples().get(2).getDepth();
            double baseDepth = block.getTemplateSamples().get(3).getDepth();

            final float ytop = y + getPanelHeaderHeight(cp, mode) + block.scaleDepth((float)topDepth);
            final float ybase = y + getPanelHeaderHeight(cp, mode) + block.scaleDepth((float)baseDepth);

            double uAge = getMinAge() + (getMaxAge() - getMinAge()) * LOC_TEMPLATE_AGE[0][1];
            double lAge = getMinAge() + (getMaxAge() - getMinAge()) * LOC_TEMPLATE_AGE[0][2];

            final float xleft = getXPos((float)(block.getProp().getAltAgeLeftToRight(BlockProperties.ScaleType.AGE) ? uAge : lAge));
            final float xright = getXPos((float)(block.getProp().getAltAgeLeftToRight(BlockProperties.ScaleType.AGE) ? lAge : uAge));
            rects.add(new Rectangle2D.Float(xleft, ytop, xright - xleft, ybase - ytop));
            names.add("Sub Zone 2");
            Color c = new Color(132, 207, 150);
            colours.add(c);

            if (prop.drawShading) {
                g.setColor(c);
                final Color lighter = ColourUtils.getLighterColour(c);
                g.fillRect(xleft, y + getPanelHeaderHeight(cp, mode), xright - xleft, ytop - y - getPanelHeaderHeight(cp, mode), lighter);
                if (block.getProp().getAltAgeLeftToRight(BlockProperties.ScaleType.AGE)) {
                    g.fillRect(x, ytop, xleft - x, ybase - ytop, lighter);
                } else {
                    g.fillRect(xright, ytop, x + panelRight - xright, ybase - ytop, lighter);
                }
            }

        }

        assert colours.size() == rects.size();
        assert names.size() == rects.size();

        // Boxes are filled after all the shading so it does not cover them. Each name goes through
        // drawString, which shrinks the font until it fits, then drawStringBox once more at the
        // final size.
        for (int i = 0; i < rects.size(); i++) {

            Color c = colours.get(i);
            Rectangle2D r = rects.get(i);

            g.setColor(c);
            g.fillRect((float)r.getX(), (float)r.getY(), (float)r.getWidth(), (float)r.getHeight(), colours.get(i));
            g.setColor(cp.foreground);

            drawString(g, names.get(i), (float)r.getX(), (float)r.getY(), (float)r.getWidth(), (float)r.getHeight(), cp.font, 0,
                       cp.getFontSizePanel());

            if (!g.drawStringBox(names.get(i), (float)r.getX(), (float)r.getY(), (float)r.getWidth(), (float)r.getHeight(),
                                 false)) {
                g.drawStringBox(names.get(i), (float)r.getX(), (float)r.getY(), (float)r.getWidth(), (float)r.getHeight(),
                                true);
            }

        }

    }

    /**
     * Tries the text in the box without and then with the second drawStringBox option, and on
     * failure retries 0.5 smaller. Text that never fits at size 8 tries 8, 7.5, and so on down to
     * 1, then stops at 0.5. It returns true whenever called with a size of at least 1.
     */
    boolean drawString(SBGraphics g, String string, float x, float y, float width, float height, String fontName,
                       int fontStyle, float fontSize) {

        if (fontSize < 1) {
            return false;
        }

        g.setFont(fontName, fontStyle, fontSize);

        if (!g.drawStringBox(string, x, y, width, height, false) && !g.drawStringBox(string, x, y, width, height, true)) {
            drawString(g, string, x, y, width, height, fontName, fontStyle, fontSize - 0.5f);
        }

        return true;

    }

    /**
     * Draws each sequence pick whose sample lies in the depth window and whose surface age is
     * strictly inside the age window. A failed corrected-depth lookup falls back to the sample's
     * own depth. Without a well, four template picks are drawn at template samples 0 to 3.
     */
    void drawSQPicks(SBGraphics g, float x, float y, ChartProperties cp, BlockProperties bp, Chart.Mode mode) {

        if (!prop.drawSQPicks) {
            return;
        }

        final float yTop = y + getPanelHeaderHeight(cp, mode);

        if (block.getWell() != null) {

            for (SQPick pick : getWellInterp().getSQPicks()) {
                double depth;
                try {
                    depth = block.getWell().getDepth(pick.getSample(), cp.correctDepths, cp.correctCuttings);
                } catch (SQLException sql) {
                    sql.printStackTrace();
                    depth = pick.getSample().getDepth();
                }
                if (depth < block.getTopDepth() || depth > block.getBaseDepth()) {
                    continue;
                }
                float yPos = block.scaleDepth((float)depth) + yTop;
                double age = pick.getSurface().getAge();
                if (age > getMinAge() && age < getMaxAge()) {
                    float xPos = x + getXPos((float)age);
                    drawSQPick(g, x, xPos, yTop, yPos, pick.getSurfaceType(), pick.getBndInt(), bp);
                }

            }

        } else {

            // templates
            float ageRange = getMaxAge() - getMinAge();
            int[] bnds = new int[] {4, 3, 2, 4};
            Surface.SurfaceType[] surfaceTypes = new Surface.SurfaceType[] {Surface.SurfaceType.SB, Surface.SurfaceType.MFS,
                                                                            Surface.SurfaceType.TS, Surface.SurfaceType.SB};
            float[] ages = new float[] {0.25f, 0.35f, 0.4f, 0.78f};

            for (int i = 0; i < 4; i++) {
                drawSQPick(g, x, x + getXPos(getMinAge() + ageRange * ages[i]), yTop,
                           block.scaleDepth((float)block.getTemplateSamples().get(i).getDepth()) + yTop,
                           surfaceTypes[i],
                           bnds[i], bp);
            }
        }

    }

    /**
     * Colours the pick by surface type; other types keep the current colour. The boundary is drawn
     * from the pick's age to the panel's right edge: codes 4 and 5 as an unconformity shape
     * through appendUnconf, with 5 passing true as its first flag, other codes through
     * DrawingUtils.drawBoundary. A vertical line then joins the pick to the plot top.
     */
    private void drawSQPick(SBGraphics g, float x, float xPos, float y, float yPos, Surface.SurfaceType surfaceType, int bnd,
                            BlockProperties bp) {

        switch (surfaceType) {
        case MFS:
            g.setColor(hstColour);
            break;
        case SB:
        case CC:
            g.setColor(lstColour);
            break;
        case TS:
            g.setColor(tstColour);
            break;
        default:
            break;
        }

        g.setStroke(0.15f);

        if (bnd == 4 || bnd == 5) {

            GeneralPath p = SBGraphics.createGeneralPath(x + getWidth(bp), yPos);
            Shape q = g.appendUnconf(p, x + getWidth(bp), xPos, yPos, bnd == 5, true, true, false);
            g.drawShape(p);
            if (q != null) {
                g.drawShape(q);
            }

        } else {
            DrawingUtils.drawBoundary(bnd, xPos, x + getWidth(bp), yPos, g, 0.15f);
        }

        g.setStroke(0.15f);
        g.drawLine(xPos, yPos, xPos, y);

    }

    /**
     * Get the X position for a given age value.
     *
     * @param age The age value
     * @return The corresponding X position
     */
    private float getXPos(float age) {

        float xpos;

        // Example: ages 10 to 50 at scale 2 put age 20 at (20 − 10) × 2 = 20 when ages run left to
        // right, and at (50 − 20) × 2 = 60 otherwise.
        if (block.getProp().getAltAgeLeftToRight(BlockProperties.ScaleType.AGE)) {
            xpos = (age - getMinAge()) * block.getProp().getAltScale(ScaleType.AGE);
        } else {
            xpos = (getMaxAge() - age) * block.getProp().getAltScale(ScaleType.AGE);
        }

        return xpos;

    }

    /**
     * Get the age value for a given X position.
     *
     * @param xpos The X position on the chart
     * @return The corresponding age value
     */
    public float getAge(float xpos) {

        float age;

        // Inverse of getXPos: with ages 10 to 50 at scale 2 running left to right, x 20 gives 20 /
        // 2 + 10 = 20.
        if (block.getProp().getAltAgeLeftToRight(BlockProperties.ScaleType.AGE)) {
            age = xpos / block.getProp().getAltScale(ScaleType.AGE) + getMinAge();
        } else {
            age = getMaxAge() - xpos / block.getProp().getAltScale(ScaleType.AGE);
        }

        return age;

    }

    /**
     * Width is the visible age span times the age scale, so ages 10 to 50 at scale 2 give 80. It
     * narrows whenever restrictSBlock narrows the range.
     */
    @Override
    public float getWidth(final BlockProperties bp) {

        float width;

        width = (getMaxAge() - getMinAge()) * block.getProp().getAltScale(ScaleType.AGE);

        return width;

    }

    /**
     * The narrowed range takes priority over the block's age range in getMaxAge and getMinAge, and
     * so in all age-to-x mapping.
     */
    private float getMaxAge() {
        if (sBlockProp != null) {
            return sBlockProp.getMax();
        }
        return block.getProp().getAltMax(ScaleType.AGE);
    }

    private float getMinAge() {
        if (sBlockProp != null) {
            return sBlockProp.getMin();
        }
        return block.getProp().getAltMin(ScaleType.AGE);
    }

    @Override
    public boolean pipe() {
        return false;
    }

    @Override
    public ChartBlock getBlock() {
        return block;
    }

    /**
     * Gives one evenly spaced hue per well, or per template when there is no well list, at
     * saturation and brightness 0.8; four wells give hues 0, 0.25, 0.5 and 0.75. An empty well
     * list returns null.
     */
    private Color[] getColours() {

        final WellList wellList = ((ProjectBlock)block).getWellList();
        final int nColours;
        if (wellList == null) {
            nColours = LOC_TEMPLATES.length;
        } else {
            nColours = ((ProjectBlock)block).getWells().size();
            if (nColours == 0) {
                return null;
            }
        }

        Color[] colours = new Color[nColours];

        final float inc = 1.0f / colours.length;
        float hue = 0;
        float saturation = 0.8f;
        float brightness = 0.8f;
        for (int i = 0; i < colours.length; i++) {
            colours[i] = Color.getHSBColor(hue, saturation, brightness);
            hue += inc;

        }
        return colours;

    }

    /**
     * Set the data.
     * @param cp Chart properties for the chart
     * @param sections The section lines to be used
     */
    @Override
    public void setData(final ChartProperties cp, double[][] sections) {

        // Template curves are cleared so they are rebuilt for the current windows. LOC_TEMPLATES
        // is static, so this affects every panel of this class.
        if (block.getWell() == null) {
            for (int i = 0; i < LOC_TEMPLATES.length; i++) {
                LOC_TEMPLATES[i] = null;
            }
        }

        // The scheme block is recreated only when the template changes, and dropped when no
        // template is set.
        if (prop.sBlockTempl == null) {
            sBlock = null;
        } else if (sBlock == null || sBlock.getTemplate() != prop.sBlockTempl) {
            try {
                sBlock = (SchemeBlock)ChartFactory.createBlock(getDb(), prop.sBlockTempl);
                sBlock.setWells(block.getWells());
            } catch (Exception e) {
                e.printStackTrace();
                sBlock = null;
            }
        }

        // The range is recomputed after the scheme block exists, so restrictSBlock can pass it the
        // result.
        restrictSBlock();

        if (sBlock != null) {
            try {
                // The scheme block is kept on this panel's interpretation before its data is set.
                if (sBlock.getInterpID() != getInterpID(block)) {
                    sBlock.setInterpID(getInterpID(block));
                }
                sBlock.setData(cp);
            } catch (SQLException | SBException | IOException sql) {
                // Checked exceptions from the scheme block are wrapped in RuntimeException, which
                // setData's signature allows.
                throw new RuntimeException("Error setting data for scheme block header", sql);
            }
        }

    }

    /**
     * Well notifications return without reaching super.update. Notifications from an
     * interpretation with this panel's ID mark a soft change when a LOC is passed, then notify
     * listeners and return. A changed composite standard clears cmpStd so buildEventCache reloads,
     * then falls through to super.update.
     */
    @Override
    public void update(final Observable obs, final Object arg) {

        if (obs instanceof Well) {
            if (!block.getWells().contains((Well)obs)) {
                // The assertion flags a notification from a well that is not in this block when
                // assertions are enabled.
                assert false;
            }
            return;
        } else if (obs instanceof WellInterp) {

            if (((WellInterp)obs).getHeader().getInterpID() == getInterpID(block)) {
                if (arg instanceof LOC) {
                    setSoftChanged();
                }
            } else {
                assert false;
            }
            notifyListeners();
            return;

        } else if (obs instanceof CompositeStandard) {
            cmpStd = null;
            buildEventCache();
        }

        super.update(obs, arg);

    }

    /**
     * Copies into the workspace the data this panel would draw, adding a data-type code to
     * dataTypes for each kind filled. The kinds are alternative LOCs, current LOCs for every well,
     * zones in the depth window, picks in the age window, plotted events in both windows, and
     * analyses with a taxon top in the age window.
     */
    @Override
    public void fillWorkspaceWellData(final SBdb ws, final Set<Integer> dataTypes) throws SQLException, SBException {

        WsWell wsWell = block.getWell() != null ? (WsWell) ws.getWell(block.getWell().getWellID()) : null;

        if (prop.drawLOCAlternatives && !(block instanceof ProjectBlock)) {
            for (Iterator<WellInterp> it = block.getWell().getInterpIterator(); it.hasNext();) {

                final WellInterp dbAltInterp = it.next();
                if (dbAltInterp.getHeader().getInterpID() == getInterpID(block)) {
                    continue;
                }

                // A missing workspace interpretation header is filled first. fillInterp's result
                // then supplies the interpretation the LOC is filled into.
                if (ws.getInterp(dbAltInterp.getHeader().getInterpID()) == null) {
                    ws.fillInterp(dbAltInterp.getHeader());
                }

                wsWell.getAddInterp(ws.fillInterp(dbAltInterp.getHeader())).fillLOC(dbAltInterp);
                dataTypes.add(17);
            }
        }

        if (prop.drawLOCs) {
            for (Well dbWell : block.getWells()) {

                ws.getWell(dbWell.getWellID()).getAddInterp(ws.fillInterp(getDb().getInterp(getInterpID(block))))
                .
                fillLOC(dbWell.
                        getInterp(
                                  getInterpID(block)));

                dataTypes.add(17);
            }
        }

        // add zones
        if (prop.drawZones && prop.getScheme() != null && !(block instanceof ProjectBlock)) {

            final List<IGDIntervalZone> toFill = new LinkedList<IGDIntervalZone>();
            final List<IGDIntervalZone> zones =
                getWellInterp().getIGDList(prop.getScheme().getIGDType(), getProperties().getScheme().getID(), 1,
                                           IGDIntervalZone.getNHier(prop.getScheme().getIGDType(), true));

            for (IGDIntervalZone zone : zones) {
                // A zone is copied when its scheme matches, it has an upper zone, and it overlaps
                // the depth window by raw sample depths.
                if (zone.getSchID() == prop.getScheme().getID() && zone.getUppZone() != 0 &&
                    zone.getBaseSample().getDepth() >= block.getTopDepth() &&
                    zone.getTopSample().getDepth() <= block.getBaseDepth()) {
                    toFill.add(zone);
                }
            }

            if (!toFill.isEmpty()) {
                dataTypes.add(IGDInterval.igdType2dType(prop.getScheme().getIGDType()));
                wsWell.getAddInterp(ws.fillInterp(getDb().getInterp(getInterpID(block))))
                    .fillIntervals(wsWell, true, toFill.toArray(new IGDIntervalZone[toFill.size()]));
            }

        }

        if (prop.drawSQPicks && !(block instanceof ProjectBlock)) {

            final List<SQPick> toFill = new LinkedList<SQPick>();
            for (SQPick pick : getWellInterp().getSQPicks()) {
                double age = pick.getSurface().getAge();
                if (age > getMinAge() && age < getMaxAge()) {
                    toFill.add(pick);
                }
            }

            wsWell.getAddInterp(ws.fillInterp(getDb().getInterp(getInterpID(block))))
                .fillWorkspace(wsWell, true, toFill.toArray(new SQPick[toFill.size()]));

        }

        // add events
        if (prop.drawEvents) {

            final List<Well> dbWells = new LinkedList<Well>();
            if (block instanceof ProjectBlock) {
                for (Iterator<Well> wellIterator = ((ProjectBlock)block).getWells().iterator(); wellIterator.hasNext(); ) { // add wells
                    final Well well = wellIterator.next();
                    if (well.hasInterpLoaded(getInterpID(block))) {
                        dbWells.add(well);
                    }
                }
            } else {
                dbWells.add(block.getWell());
            }

            for (Well well : dbWells) { // add events

                final WellInterp dbInterp = well.getInterp(getInterpID(block));

                List<WellEvent> toFill = new LinkedList<WellEvent>();
                for (WellEvent event : dbInterp.getEvents()) {

                    if (!plotEvent(event)) {
                        continue;
                    }

                    // Uses raw sample depth and the standard's age by event ID and type, with the
                    // same 0.0029 depth leeway as drawEvents.
                    final double depth = event.getSample().getDepth();
                    final float age = (float)getProperties().getCmpStd().getAge(event.getEvent().getEvID(), event
                                                                                .getTypeObj());
                    if (depth - 0.0029f > block.getBaseDepth() ||
                        depth + 0.0029f < block.getTopDepth() || age < getMinAge() ||
                        age > getMaxAge()) {
                        continue;
                    }

                    toFill.add(event);

                }

                if (!toFill.isEmpty()) {
                    WsWell ws_well = (WsWell) ws.getWell(well.getWellID());
                    ws_well.getAddInterp(ws.fillInterp(dbInterp.getHeader())).fillEvents(ws_well, true, toFill.toArray(new WellEvent[toFill.size()]));
                    dataTypes.add(16);
                }

            }

        }

        // add occurrence analyses
        if (prop.drawOccs && !(block instanceof ProjectBlock) && getProperties().getCmpStd() != null) {

            final List<Smpdtl> toFill = new LinkedList<>();
            for (Discipline disc : Discipline.values()) {

                List<Smpdtl> analyses = block.getWell().getAnalyses(disc, null, 0);
                for (Smpdtl smpdtl : analyses) {
                    double depth = smpdtl.getSample().getDepth();
                    if (depth <= block.getBaseDepth() && depth >= block.getTopDepth()) {

                        boolean found = false;
                        for (TaxonOcc fss : smpdtl.getOccurUnsorted()) {

                            // An analysis is kept once any of its taxa has a top age in the age
                            // window; the first hit ends the scan of that analysis.
                            float topAge = (float)getProperties().getCmpStd().getSpecAge(fss.getSpecID(), EventType.TOP);
                            if (topAge > 0 && topAge >= getMinAge() && topAge <= getMaxAge()) {
                                found = true;
                                break;
                            }

                        }

                        if (found) {
                            toFill.add(smpdtl);
                        }

                    }
                }

            }
            wsWell.fillAnalyses(toFill, true, 0);

        }

    }

}

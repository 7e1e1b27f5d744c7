/*
 * Draws a column panel of palaeoenvironment intervals for one well block, with optional analysis
 * range lines, a palaeobathymetry overlay and a comments column, plus a static horizontal strip
 * variant for many wells. setData must run before drawing: it turns the interpretation's intervals
 * (or fixed example data when the block has no well) into DrawEnv shapes, chooses which scheme
 * classes become columns, and fills titles, colours and classes. draw, drawBackground, getWidth
 * and the hit-testing methods then read that state. drawBackground paints the filled interval
 * shapes, and draw adds column lines, headers and overlays. The panel observes the well
 * interpretation and flags its data as changed when intervals or type 5 comments change.
 */
package ixtenix.panel;

import com.stratadata.model3.well.WellGeoSort;

import java.awt.Color;
import java.awt.Font;
import java.awt.geom.GeneralPath;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.EnumMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Observable;
import java.util.Observer;
import java.util.Set;

import ixtenix.block.BlockProperties;
import ixtenix.block.ChartBlock;
import ixtenix.block.CorrelationPoint;
import ixtenix.block.WellBlock;
import ixtenix.core.Chart;
import ixtenix.core.ChartProperties;
import ixtenix.core.PanelOcc;
import ixtenix.core.PanelTemplate;
import ixtenix.correlation.CorrelationType;
import ixtenix.data.ScaleConverter;
import ixtenix.graphics.SBGraphics;

import model3.EnvScheme;
import model3.IGDInterval;
import model3.IGDIntervalEnv;
import model3.IPSBathy;
import model3.Intcom;
import model3.InterpHdr;
import model3.SBdb;
import model3.Sample;
import model3.Smpdtl;
import model3.Well;
import model3.WellInterp;
import model3.WellManager;
import model3.WsWell;

import util.ColourUtils;
import util.SBException;

public class PanelEnv extends SBPanel implements Observer {

    /**
     * Supplies the well, interpretation, template samples and depth-to-position scaling that every
     * drawing and hit-test method relies on.
     */
    final private WellBlock block;
    /**
     * Cast from the template's properties in the constructor and replaced only through
     * setProperties.
     */
    private PanelEnvProperties props;

    /**
     * Null until setData first runs. After that an empty list means no interval was plotted, which
     * hasData and getObject test for.
     */
    private LinkedList<DrawEnv> drawEnvs;
    /**
     * Null when analyses are switched off or no sample qualified, so callers can treat null as
     * "nothing to draw".
     */
    private LinkedList<DrawEnvAnalysis> drawEnvAnalys;

    // Palaeobathymetry overlay
    private IPSBathy ipsBathy;

    /**
     * Index i stands for scheme class i + 1, because the database numbers classes from 1. A true
     * entry means that class gets a column.
     */
    private boolean[] classes = null; // null until setData called

    /**
     * Parallel to colours, with one entry per included class in class order. A null value tells
     * draw that setData has not yet run.
     */
    private String[] titles;
    private Color[] colours;

    // draw small indicators for short intervals
    private static float SMALL_HEIGHT = 1.5f;

    /**
     * The well from which the interpretation is drawn (or null). The interp
     * should be specified by defining a block for the well.
     *
     *
     * @throws util.SBException
     * @throws java.sql.SQLException
     *
     */
    PanelEnv(PanelTemplate template, WellBlock block, PanelOcc occ) throws SBException, SQLException {
        // A missing occurrence is replaced with a fresh one built from the template ID, so the
        // superclass always receives a non-null occurrence.
        super(template, (occ != null) ? occ : new PanelOcc(template.getID()));
        this.block = block;
        // The template's properties must be a PanelEnvProperties, or this cast throws
        // ClassCastException.
        props = (PanelEnvProperties) template.getProperties();
        init();
    }

    private void init() throws SBException, SQLException {        
        // Template blocks have no well, so nothing is loaded and no observer is registered for
        // them.
        if (block.getWell() != null) {
            block.getWell().loadInterps();
            WellInterp interp = block.getWell().getInterp(getInterpID(block));
            block.getWell().loadInterp(interp);
            // Registering as an observer is what makes update run when this interpretation's
            // intervals or comments change.
            interp.addWeakObserver(this);
        }
    }

    @Override
    public void drawBackground(SBGraphics g, float x, float y, ChartProperties cp, BlockProperties bp, Chart.Mode mode) {
        try {
            // Interval positions from setData are relative to the panel body, so the header height
            // is added to y before drawing.
            if (props.drawIntervals) {
                drawIntervals(g, x, y + getPanelHeaderHeight(cp, mode), cp, bp, mode);
            }
        } catch (Exception e) {
            // Any failure is drawn on the panel through handleException instead of being passed to
            // the chart's paint loop.
            handleException(g, x, y, cp, bp, e);
            e.printStackTrace();
        }
    }

    @Override
    public float draw(SBGraphics g, float x, float y, ChartProperties cp, BlockProperties bp, Chart.Mode mode, EnumMap<CorrelationType, HashSet<CorrelationPoint>> cLines) {
        if (titles == null) {
            return x; // nothing to draw until data has been set
        }

        ScaleConverter sc = block.getScaleConverter();
        // True for the block's main properties or for a section that starts at the top depth. Only
        // such panels draw column titles and measure from y directly; continuation sections are
        // offset by the scaled depth of their start.
        boolean firstOrOnly = (bp == block.getProp()) || sc.isTopDepth(bp.getMin());

        // only need to fetch env scheme if we're about to set it in key
        if (cp.key != null && cp.keyIsVisible() && cp.key.envSchemes) {
            // getSchemeID returns 0 when there is no real interval, so the key is left alone in
            // that case.
            int schID = getSchemeID();
            if (schID > 0) {
                try {
                    cp.getKeyData().putEnvScheme(getDb().getEnvScheme(schID));
                } catch (SQLException sql) {
                    sql.printStackTrace();
                }
            }
        }

        // Tests the rectangle covering all class columns. For a continuation section its top is
        // the scaled depth of the section's start, which is the minimum in normal orientation and
        // the maximum otherwise.
        if (!g.isVisible(x, firstOrOnly
                ? 0
                : block.scaleMeasuredDepth(bp.getNormal() ? bp.getMin() : bp.getMax(), sc) + y + getPanelHeaderHeight(cp, mode),
                titles.length * props.columnWidth, bp.getHeight() + (firstOrOnly ? getPanelHeaderHeight(cp, mode) : 0))) {
            // The full width is still returned so the next panel is placed correctly even when
            // this one is skipped.
            return x + getWidth(bp);
        }

        try {
            drawSeaBed(g, cp, bp, block, sc, x, y + getPanelHeaderHeight(cp, mode));

            g.setColor(cp.foreground);
            float xpos = x;
            g.setStroke(0.1f);
            g.setFont(cp.font, Font.PLAIN, cp.getFontSizePanel());
            // ytop is where column lines begin: the panel body top, moved down to the section
            // start for continuation panels.
            float ytop = y + block.getPanelHeaderHeight(cp, mode);
            if (!firstOrOnly) {
                ytop += block.scaleMeasuredDepth(bp.getNormal() ? bp.getMin() : bp.getMax(), sc);
            }

            // Half the panel font size is used as a margin above the body and around the vertical
            // titles.
            float pad = cp.getFontSizePanel() / 2f;

            // Unstacked mode draws one vertical line at the left edge of each class column and
            // centres that class's title in it.
            if (!props.stackColumns) {
                for (String title : titles) {
                    g.drawLine(xpos, ytop - (firstOrOnly ? pad : 0), xpos, ytop + bp.getHeight());
                    if (mode != Chart.Mode.NO_HEADER && firstOrOnly) {
                        g.drawStringVertical(title, xpos + (props.columnWidth / 2f),
                                ytop - pad * 2,
                                cp.panelSubHeaderHeight - pad * 2, true, false, true);
                    }
                    xpos += props.columnWidth;
                }
                // Analysis lines are drawn after the column lines so they sit on top of them.
                if (props.drawAnalyses && drawEnvAnalys != null) {
                    drawAnalyses(g, x, y, cp, bp, mode);
                }
                // Palaeobathymetry overlay
                if (props.drawIPSBathy) {
                    drawIPSBathy(g, x, y, cp, bp, mode);
                }
            } else {
                // draw one column if not showing individual intervals
                if (mode != Chart.Mode.NO_HEADER && firstOrOnly) {
                    // Uses the scheme name as the single column's title, or falls back to the
                    // caption when getSchemeName returns an empty string.
                    g.drawStringVertical(getSchemeName().isEmpty() ? getCaption() : getSchemeName(),
                            x + (props.columnWidth / 2f),
                            ytop - pad * 2,
                            cp.panelSubHeaderHeight - pad * 2, true, false, true);
                }
                // Moves past the single column so that any comments column starts at its right
                // edge.
                xpos += props.columnWidth;
            }
            // The comments column is added on the right only when the properties ask for it and
            // there is something to show; getWidth applies the same test, so the layout stays
            // consistent.
            if (props.commentsCol.show() && hasComments()) {
                g.setColor(cp.foreground);
                g.setStroke(0.2f);
                if (mode != Chart.Mode.NO_HEADER && firstOrOnly) {
                    g.drawStringVertical("Comments", xpos + (props.commentsCol.width() / 2f),
                            y + block.getPanelHeaderHeight(cp, mode) - cp.getFontSizeHeader(),
                            cp.panelSubHeaderHeight - cp.getFontSizeHeader(), true, false, true);
                    drawColumnDivider(g, xpos, y, ytop, firstOrOnly, cp, bp, mode);
                } else {
                    // Continuation sections get only the divider line, with no "Comments" heading.
                    g.drawLine(xpos, ytop, xpos, ytop + bp.getHeight()); // draw columns even when continuation panel
                }
                drawComments(g, xpos, y + getPanelHeaderHeight(cp, mode), bp, cp);
            }
        } catch (Exception e) {
            handleException(g, x, y, cp, bp, e);
            e.printStackTrace();
        }

        // getWidth includes the comments column, so the returned x is the right edge of the whole
        // panel.
        return x + getWidth(bp);
    }

    /**
     * Draws a horizontal environments panel for the supplied wells
     */
    static float drawHorz(SBGraphics g, float x, float y, ChartProperties cp, BlockProperties bp, List<Well> wells, EnvScheme scheme, int interpID,
            WellGeoSort sortOrder) {
        g.setFont(cp.font, Font.PLAIN, cp.getFontSizePanel());
        g.setStroke(0.1f);

        LinkedList<String> wellNames = new LinkedList<String>();

        float ypos = y;

        // Sort wells in the requested order
        WellManager.sortWells(wells, sortOrder);

        // Each well gets one strip. drawHorzWell returns 0 when it drew nothing, so such wells
        // take no vertical space and get no label.
        for (Well well : wells) {
            try {
                // The strip length is passed as bp.calcHeight(), because in this layout the
                // block's height dimension runs horizontally.
                float wellWidth = drawHorzWell(g, x, ypos, cp, bp, well, scheme, interpID, bp.calcHeight());
                if (wellWidth > 0) {
                    wellNames.add(well.getWellName());
                }
                ypos += wellWidth;
            } catch (Exception sbe) {
                // A failing well is skipped with a printed trace, so one bad well does not stop
                // the rest of the panel.
                sbe.printStackTrace();
            }
        }

        // Labels are laid over the left end of the strips, in a box as wide as the widest name
        // plus 2 units of padding.
        if (!wellNames.isEmpty()) {
            float maxWidth = 0;
            for (String s : wellNames) {
                float sWidth = g.stringWidth(s);
                if (sWidth > maxWidth) {
                    maxWidth = sWidth;
                }
            }
            maxWidth += 2f;
            ypos = y;
            g.setColor(cp.foreground);
            for (String s : wellNames) {
                // The background fill keeps each name readable over the coloured quarters below
                // it.
                g.fillRect(x, ypos, maxWidth, 10f, cp.background);
                g.drawString(s, x + 1f, ypos + (5f) + g.stringHeightSB() / 2f, maxWidth - 2f, 1, true);
                // The step of 10 matches colWidth in drawHorzWell. Only wells that returned a
                // non-zero width were added to wellNames, so each label lines up with its strip.
                ypos += 10;
            }
        }

        g.setStroke(0.4f);
        // The outline is bp.getHeight() long and covers every strip drawn.
        g.drawRect(x, y, bp.getHeight(), ypos - y);

        return ypos - y;
    }

    /**
     * Draws a horizontal well.
     */
    private static float drawHorzWell(SBGraphics g, float x, float y, ChartProperties cp, BlockProperties bp, Well well, EnvScheme scheme, int interpID, float height) throws SBException,
            SQLException {
        // Strip thickness. Each interval is split into a 2 by 2 grid of quarters, each half this
        // high.
        float colWidth = 10;

        // Get the samples in question
        WellInterp interp = well.getInterp(interpID);
        // Wells without this interpretation, without a LOC, without intervals, or with a different
        // scheme all return 0, so drawHorz gives them no strip and no label.
        if (interp == null) {
            return 0;
        }
        if (interp.getLOC() == null) {
            return 0; // no LOC, can't position envs
        }
        well.loadInterp(interp);

        if (interp.getEnvs() == null || interp.getEnvs().isEmpty()) {
            return 0;
        }

        // only use envs with the appropriate scheme
        if (interp.getEnvScheme() != scheme) {
            return 0;
        }

        // Each interval's top and base sample depths are corrected according to the chart flags,
        // then turned into ages through the interpretation's LOC so they can be placed on the age
        // axis.
        for (IGDIntervalEnv env : interp.getEnvs()) {
            double topDepth = well.getDepth(env.getTopSample(), cp.correctDepths, cp.correctCuttings),
                    baseDepth = well.getDepth(env.getBaseSample(), cp.correctDepths, cp.correctCuttings);

            double topAge = interp.getLOC().getAge(topDepth, false),
                    baseAge = interp.getLOC().getAge(baseDepth, false);

            // Keeps intervals that overlap the visible age range, even partly.
            if (baseAge > bp.getMin() && topAge < bp.getMax()) {
                // if we're in the visible range
                float x1 = getXPos((float) topAge, bp);
                float x2 = getXPos((float) baseAge, bp);
                // getXPos can map older ages to either side depending on direction, so the ends
                // are swapped to keep x1 <= x2 before clamping.
                if (x1 > x2) {
                    float temp = x1;
                    x1 = x2;
                    x2 = temp;
                }
                // Clamps both ends to the strip, between 0 and bp.getHeight(), so partly visible
                // intervals are cut at the edges.
                if (x1 < 0) {
                    x1 = 0;
                }
                if (x2 > bp.getHeight()) {
                    x2 = bp.getHeight();
                }

                // The four quarters take their colours from getUp, getLp, getUd and getLd, and
                // getAgeLeftToRight swaps left and right. For example, with x1 = 20 and x2 = 60
                // each quarter is 20 wide and 5 high: the left quarters start at x + 20 and the
                // right ones at x + 40.
                g.setColor(scheme.getColour(bp.getAgeLeftToRight() ? env.getUp() : env.getLp()));
                g.fillRect(x + x1, y, (x2 - x1) / 2, colWidth / 2, g.getColor());

                g.setColor(scheme.getColour(bp.getAgeLeftToRight() ? env.getLp() : env.getUp()));
                g.fillRect(x + x1 + (x2 - x1) / 2, y, (x2 - x1) / 2, colWidth / 2, g.getColor());

                g.setColor(scheme.getColour(bp.getAgeLeftToRight() ? env.getUd() : env.getLd()));
                g.fillRect(x + x1, y + colWidth / 2, (x2 - x1) / 2, colWidth / 2, g.getColor());

                g.setColor(scheme.getColour(bp.getAgeLeftToRight() ? env.getLd() : env.getUd()));
                g.fillRect(x + x1 + (x2 - x1) / 2, y + colWidth / 2, (x2 - x1) / 2, colWidth / 2, g.getColor());
            }
        }
        // Outlines the full strip, of length height, over all the intervals drawn in it.
        g.setColor(cp.foreground);
        g.drawRect(x, y, height, colWidth);

        // Returns the constant thickness, which drawHorz adds to its running y.
        return colWidth;
    }

    private void drawComments(SBGraphics g, float x, float topY, BlockProperties bp, ChartProperties cp) {
        Iterator it = null;
        // A template has no well, so it shows one example comment spanning template samples 0 to
        // 3. This needs at least four template samples.
        if (block.getWell() == null) {
            // template
            List<Intcom.Builder> list = new LinkedList<Intcom.Builder>();
            Intcom.Builder builder = new Intcom.Builder(getDb(), 5, block.getTemplateSamples().get(0).getDepth());
            builder.baseDepth(block.getTemplateSamples().get(3).getDepth());
            builder.comments("You can enter comments for " + IGDInterval.getIGDName(5) + " in the Samples & Interpretations module.");
            list.add(builder);
            it = list.iterator();
        } else {
            // A real well shows the interpretation's comments for interval type 5, the same type
            // that hasComments and update check.
            it = block.getInterp().getIntcoms(5).iterator();
        }
        // draw comment column
        PanelIntcomsProperties ip = new PanelIntcomsProperties(null);
        ip.fontSize = ChartProperties.FontSize.SMALL;
        ip.shrinkText = false;
        ip.showDepths = true;
        ip.panelWidth = props.commentsCol.width();
        PanelIntcoms.drawCommentColumn(it, g, block, cp, bp, ip, x, topY);
    }

    @Override
    protected String getCaption() {
        String text = "Palaeo\\environments";
        // The scheme name is appended only when getSchemeName finds one, so the caption never ends
        // with a dangling separator.
        if (!getSchemeName().isEmpty()) {
            text += " : " + getSchemeName();
        }
        return text;
    }

    String getSchemeName() {
        String text = "";
        // A scheme set in the properties wins. Otherwise the scheme of the first drawn interval is
        // looked up in the database, and the result is appended through its string form.
        if (props.scheme != null) {
            text = props.scheme.toString();
        } else if (block.getWell() != null) {
            if (drawEnvs != null && !drawEnvs.isEmpty()) {
                try {
                    text += getDb().getEnvScheme(drawEnvs.getFirst().env.getSchID());
                } catch (SQLException sql) {
                    sql.printStackTrace();
                }
            }
        }
        // Returns an empty string when no scheme is known or the lookup fails, and draw and
        // getCaption test for that.
        return text;
    }

    @Override
    protected String getSubCaption() {
        // Returns the header text only for a positive interpretation ID, so no sub-caption appears
        // without a saved interpretation.
        InterpHdr hdr = block.getVersion(getInterpID(block));
        return (hdr != null && hdr.getInterpID() > 0)
                ? hdr.toString() : null;
    }

    private boolean hasComments() {
        // hasComments and drawComments both use interval type 5, so the column appears exactly
        // when drawComments has entries to show.
        if (block.getWell() == null) {
            return true; // always comments in template
        }
        return !block.getInterp().getIntcoms(5).isEmpty();
    }

    /**
     * Returns the 1-based column position of a class among the included classes.
     */
    private int usedClassIndex(int classNo) throws SBException {
        // Counts the included flags from index 0 up to and including classNo. For example, with
        // classes {false, true, false, true} and classNo 3 the result is 2, so that class is drawn
        // in the second column. Needs classes to be non-null, and throws when classNo is not below
        // its length.
        int nUsed = 0;
        for (int i = 0; i < classes.length; i++) {
            if (classes[i]) {
                nUsed++;
            }
            if (i == classNo) {
                return nUsed;
            }
        }
        throw new SBException("classNo " + classNo + " not found");
    }

    private void drawIPSBathy(SBGraphics g, float x, float y, ChartProperties cp, BlockProperties bp, Chart.Mode mode) {

        // Both guards return before anything is drawn. classes is null when setData found no
        // scheme.
        if (ipsBathy == null || ipsBathy.get().isEmpty()) return;
        if (classes == null || classes.length < 9) return;
        
        ScaleConverter scaleConverter = block.getScaleConverter();
            
        // The previous plotted log-mean point, which is joined to the next one. A value of 0 means
        // there is no previous point, so no joining line is drawn.
        float xLastBath = 0, yLastBath = 0;
        final float SYMBOL_SIZE = 1.0f;

        // Points are joined in list order, so the cyan line follows the order in which getIPSBathy
        // returns them.
        for (IPSBathy.IPSBathyDepth bathy : ipsBathy.get()) {
            // Draw occurrences within depth range
            if (bp != block.getProp() && (bathy.getDepth() <= bp.getMin() || bathy.getDepth() >= bp.getMax())) {
                continue; // no relevant data to draw at this position
            }
            // Values at or below the threshold, or depths the converter cannot plot, are not drawn
            // and reset the previous point, which breaks the joining line.
            if (bathy.getBath() > 0.0029f &&
                scaleConverter.isWithinPlottableRange(bathy.getDepth())) {
                // Vertical position
                float yBath = y + block.scaleMeasuredDepth((float)bathy.getDepth(), scaleConverter) + getPanelHeaderHeight(cp, mode);
                // Save positions for plotting as lines 
                float xBavg = x + (float)bathy.getBavg() * props.columnWidth + props.columnWidth / 2f;
                float xBath = x + (float)bathy.getBath() * props.columnWidth + props.columnWidth / 2f;            
                float xPlot = x + bathy.getBlw()         * props.columnWidth + props.columnWidth / 2f;            
                // Plot the symbols and min/max/avg lines: log mean/max/min, avg, previous log mean, baseline
                g.setColor(Color.green);
                g.drawLine(xBavg, yBath, xBath, yBath); // arithmetic mean
                if (xLastBath > 0.0029f) {
                    g.setColor(Color.cyan); 
                    g.setStroke(0.3f);
                    g.drawLine(xLastBath, yLastBath, xBath, yBath); // lines connecting log mean
                }
                g.setColor(Color.green);
                g.fillEllipse(xBavg - 0.5f, yBath - 0.5f, SYMBOL_SIZE, SYMBOL_SIZE, Color.green); // arith.mean               
                g.setColor(Color.cyan); 
                g.fillEllipse(xBath - 0.5f, yBath - 0.5f, SYMBOL_SIZE, SYMBOL_SIZE, Color.cyan); // log.mean & max & min
                g.setColor(Color.black);
                g.fillEllipse(xPlot - 0.5f, yBath - 0.5f, SYMBOL_SIZE, SYMBOL_SIZE, Color.black); // baseline 
                // Save position for plotting as lines to next entry in list
                xLastBath = xBath; yLastBath = yBath;
                // Quality hint
                float xBno = 0; // will be set in if or else
                // A count of 8 or more puts a green marker at the panel's right edge. A lower
                // count gives a red marker moved left by columnWidth * (8 - count) / 8. For
                // example, a count of 4 with columnWidth 10 moves it 5 units left. getWidth
                // includes the comments column, so this edge is the panel's full right edge.
                if (bathy.getBno() >= 8) {
                    g.setColor(Color.green); 
                    xBno = x + getWidth(bp); // right on divider
                } else { 
                    g.setColor(Color.red);
                    xBno = (float)(x + getWidth(bp) - props.columnWidth * (8.0 - (double)bathy.getBno()) / 8.0); // right-aligned offset                     
                }            
                // A 0.6 by 0.6 square, shifted left by one eighth of a column from the position
                // worked out above.
                g.fillRect(xBno - props.columnWidth / 8f, // position  
                           yBath - 0.3f,                  // of hints
                           0.6f,                          // size of hints 
                           0.6f);
            } else { // break min/max/avg line across sections of discontinuous data
                xLastBath = 0; yLastBath = 0;
            }           
        }
    }

    private void drawAnalyses(SBGraphics g, float x, float y, ChartProperties cp, BlockProperties bp, Chart.Mode mode) {
        // Stroke width and colour come from the properties and apply to every analysis line.
        if (drawEnvAnalys == null || drawEnvAnalys.isEmpty()) {
            return;
        }

        g.setStroke(props.analyWidth);
        g.setColor(props.analyColour);

        for (DrawEnvAnalysis analy : drawEnvAnalys) {
            // Draw occurrences within depth range
            if (bp != block.getProp() && (analy.depth < bp.getMin() || analy.depth > bp.getMax())) {
                continue;
            }

            // Moves the line's start right by one column for each included class before
            // analy.start. For example, with classes {T, F, T, T} and start 2 it starts at x +
            // columnWidth.
            float startPoint = x;
            int nUsed = 0;
            for (int i = 0; i < classes.length; i++) {
                if (i == analy.start) {
                    startPoint += nUsed * props.columnWidth;
                    break;
                }
                if (classes[i]) {
                    nUsed++;
                }
            }
            // The line length counts only the included classes from start to end inclusive. With
            // the classes above and end 3, span is 2, so the line is two columns long.
            float span = 0;
            for (int i = analy.start; i <= analy.end; i++) {
                if (classes[i]) {
                    span += 1f;
                }
            }
            // ypos was stored relative to the panel body in setData, so y and the header height
            // are added here.
            g.drawLine(startPoint, analy.ypos + y + +getPanelHeaderHeight(cp, mode), startPoint + span * props.columnWidth, analy.ypos + y + +getPanelHeaderHeight(cp, mode));
        }
    }

    private void drawIntervals(SBGraphics g, float x, float ypos, ChartProperties cp, BlockProperties bp, Chart.Mode mode)
            throws SBException, SQLException {
        // Intervals are only available after setData, so nothing is drawn before it runs.
        if (drawEnvs == null) {
            return; // Paranoid check
        }

        // Draw interval rectangles
        if (!props.stackColumns) {
            // Outlines are collected and drawn only after every fill, so no later fill can cover
            // an earlier outline.
            LinkedList<GeneralPath> paths = new LinkedList<GeneralPath>();
            for (DrawEnv env : drawEnvs) {
                // Draw occurrences within depth range
                if (bp != block.getProp() && (env.baseDepth <= bp.getMin() || env.topDepth >= bp.getMax())) {
                    continue;
                }
                GeneralPath clip = new GeneralPath();
                // The horizontal extent of the shape, used only to lighten wider intervals when
                // shadeRangedIntervals is set.
                float span = Math.max(env.xpos[1], env.xpos[2]) - Math.min(env.xpos[0], env.xpos[2]);

                // The quadrilateral runs along the top from xpos[0] to xpos[1] and along the
                // bottom from xpos[3] to xpos[2], so it can slant across class columns.
                float upx = x + env.xpos[0];
                float udx = x + env.xpos[1];
                float ldx = x + env.xpos[2];
                float lpx = x + env.xpos[3];

                float uy = ypos + env.yposTop;
                float ly = ypos + env.yposBase;

                GeneralPath path = SBGraphics.createGeneralPath(upx, uy);
                SBGraphics.appendLine(path, udx, uy);
                SBGraphics.appendLine(path, ldx, ly);
                SBGraphics.appendLine(path, lpx, ly);
                path.closePath();
                paths.add(path);

                // Every class column is filled at the interval's full height inside a clip set to
                // the shape, so each column shows its own colour only where the shape covers it.
                clip.append(path, false);
                clip.closePath();
                g.setClip(clip);

                float ytop = (bp == block.getProp())
                        ? ypos : ypos + block.scaleMeasuredDepth(bp.getNormal() ? bp.getMin() : bp.getMax(), block.getScaleConverter());
                float xPos = x;
                float totalWidth = props.columnWidth * titles.length;
                for (int i = 0; i < titles.length; i++) {

                    // The lightening factor is (totalWidth - (span - columnWidth)) / totalWidth.
                    // With four columns of 10, totalWidth is 40: a span of 10 gives 1 and a span
                    // of 30 gives 0.5.
                    if (props.shadeRangedIntervals) {
                        // lighten according to the span of the interval
                        g.setColor(ColourUtils.getLighterColour(
                                colours[i],
                                (totalWidth - (span - props.columnWidth))
                                / (totalWidth)));
                    } else {
                        g.setColor(colours[i]);
                    }
                    g.fillRect(xPos, uy, props.columnWidth, ly - uy);
                    xPos += props.columnWidth;
                }
                // The clip is cleared after each interval so it does not carry over to the
                // outlines or to later panels.
                g.setClip(null);
            }

            g.setColor(cp.foreground);
            // draw the shapes
            g.setStroke(0.2f);
            for (GeneralPath gp : paths) {
                g.drawShape(gp);
            }

            // draw qualifiers
            for (DrawEnv env : drawEnvs) {
                // Qualifiers are drawn last, as a bar one third of a column wide, centred in the
                // qualifier class's column and spanning the interval's height.
                if (env.env != null && props.drawQualifiers && env.env.getQual() > 0) {
                    float y = ypos + env.yposTop;
                    float h = ypos + env.yposBase - y;
                    float w = props.columnWidth / 3f;
                    // This is a 0-based column index. With all classes shown, the qualifier number
                    // minus 1 is used directly; otherwise usedClassIndex finds its column. For
                    // example, qualifier 3 with all classes shown and columnWidth 10 is centred at
                    // x + 25.
                    int classNo = (props.drawAllClasses ? env.env.getQual() : usedClassIndex(env.env.getQual() - 1)) - 1;
                    float xpos = x + classNo * props.columnWidth + props.columnWidth / 2f - w / 2;
                    if (colours[classNo] == null) {
                        System.out.println("Colour null in env qualifier in panelEnv.drawIntervals");
                    } else {
                        g.fillRect(xpos, y, w, h, colours[classNo]);
                    }
                }
            }
        } else {
            // draw simple coloured rectangle if stacking columns
            int col = 0;
            g.setColor(cp.foreground);
            g.setStroke(0.2f);
            for (DrawEnv env : drawEnvs) {
                Color fillColour;
                if (env.env != null) {
                    assert env.env.getUp() - 1 >= 0;
                    // A real interval fills the single column with the colour of the column that
                    // holds its getUp class.
                    fillColour = colours[(props.drawAllClasses ? env.env.getUp() : usedClassIndex(env.env.getUp() - 1)) - 1];
                } else {
                    fillColour = templColours[col++];
                    if (col >= templColours.length) {
                        col = 0;
                    }
                }

                float uy = ypos + env.yposTop;
                float ly = ypos + env.yposBase;

                g.fillRect(x, uy, props.columnWidth, ly - uy, fillColour);
            }
        }
    }

    // only fill in properties necessary to save to the workspace.
    @Override
    public void fillWorkspaceWellData(SBdb ws, Set<Integer> dataTypes) throws SQLException, SBException {
        // Assumes a well block. The workspace must hold this well as a WsWell, because the cast
        // fails otherwise.
        WsWell wsWell = (WsWell) ws.getWell(block.getWell().getWellID());

        Integer schemeID = null;

        // ENVS
        if (drawEnvs != null) {

            // find all envs to intervals in drawenvs
            List<IGDIntervalEnv> wsEnvs = new ArrayList<IGDIntervalEnv>();

            // Every drawn interval, including each split piece, adds its env. schemeID ends up as
            // the last interval's scheme, and that then filters the analyses.
            for (DrawEnv o : drawEnvs) {
                wsEnvs.add(o.env);
                schemeID = o.env.getSchID();
            }

            if (!wsEnvs.isEmpty()) {
                dataTypes.add(15);

                // Fetches this interpretation from the database, fills it into the workspace,
                // attaches it to the workspace well, and then fills the collected intervals into
                // it.
                wsWell.getAddInterp(ws.fillInterp(getDb().getInterp(this.getInterpID(block)))).fillEnvs(wsWell, wsEnvs, true);
            }
        }

        // ANALYSES
        if (drawEnvAnalys != null) {
            List<Smpdtl> toFill = new LinkedList<Smpdtl>();

            // TODO: restructure how analyses are drawn, getting rid of duplication with setData().
            for (Sample sample : block.getWell().getSamples()) {
                for (Smpdtl smpdtl : sample.getSmpdtls()) {
                    if (props.useAnalyst(smpdtl.getHeader().getAnalyst())
                            && (schemeID == null || smpdtl.getHeader().getEnvSchID() == schemeID)
                            && smpdtl.getProximal() > 0 && smpdtl.getDistal() > 0) {
                        schemeID = smpdtl.getHeader().getEnvSchID();
                        toFill.add(smpdtl);
                        dataTypes.add(SBdb.getDType(smpdtl.getDiscipline()));

                    }
                }
            }

            if (!toFill.isEmpty()) {
                // Analyses are filled only when at least one qualified.
                wsWell.fillAnalyses(toFill, false, 0);
            }
        }
    }

    @Override
    public void setData(ChartProperties cp, double[][] sections) throws SBException, SQLException {
        // A new list on every call, so setData can be rerun safely after a data change or a change
        // of properties.
        drawEnvs = new LinkedList<DrawEnv>();

        if (block.getWell() == null) {
            setTemplateData();
            return;
        }
        // If the interpretation is not loaded, the method returns with an empty interval list and
        // leaves the previous titles, colours and classes as they were.
        if (!block.getWell().hasInterpLoaded(getInterpID())) {
            return;
        }

        // Starts from the scheme in the properties, if any. Otherwise the first interval in the
        // list fixes the scheme, and intervals of any other scheme are skipped.
        Integer schemeID = props.scheme != null ? props.scheme.getID() : null;
        ScaleConverter scaleConverter = block.getScaleConverter();

        // Get depths and heights directly from interpreted depths rather than using converted ages
        for (IGDIntervalEnv env : block.getWell().getInterp(getInterpID()).getEnvs()) {
            if ((props.scheme != null && env.getSchID() != props.scheme.getID())
                    || (schemeID != null && env.getSchID() != schemeID)) {
                continue;
            }

            double topSampleDepth = block.getWell().getDepth(env.getTopSample(), cp.correctDepths, cp.correctCuttings);
            double baseSampleDepth = block.getWell().getDepth(env.getBaseSample(), cp.correctDepths, cp.correctCuttings);

            // Only intervals the converter accepts for this top and base pair become DrawEnvs.
            // Their positions are relative to the panel body top.
            if (scaleConverter.isWithinPlottableRange(topSampleDepth, baseSampleDepth)) {
                // set the vertical positions
                float uy = block.scaleMeasuredDepth(topSampleDepth, scaleConverter);
                float ly = block.scaleMeasuredDepth(baseSampleDepth, scaleConverter);

                // draw small indicators for short intervals
                if (Math.abs(uy - ly) < SMALL_HEIGHT) {
                    if (scaleConverter.isWithinPlottableRange(topSampleDepth)) {
                        uy -= SMALL_HEIGHT / 2f;
                    }
                    if (scaleConverter.isWithinPlottableRange(baseSampleDepth)) {
                        ly += SMALL_HEIGHT / 2f;
                    }
                }

                drawEnvs.add(new DrawEnv(env, topSampleDepth, baseSampleDepth, uy, ly));
            }

            // Set even for intervals that were not plotted, so the first matching interval in the
            // list fixes the scheme whether or not it is drawn.
            schemeID = env.getSchID();


        }
        // Draw analyses
        drawEnvAnalys = null;
        if (props.drawAnalyses) {
            drawEnvAnalys = new LinkedList<DrawEnvAnalysis>();
            block.getWell().loadAnalyses();
            for (Sample sample : block.getWell().getSamples()) {
                // For each sample, the lowest proximal and highest distal class are taken over the
                // details that qualify, giving one range line per sample.
                Integer min = null,
                        max = null;
                for (Smpdtl smpdtl : sample.getSmpdtls()) {
                    if (props.useAnalyst(smpdtl.getHeader().getAnalyst())
                            && (schemeID == null || smpdtl.getHeader().getEnvSchID() == schemeID)
                            && smpdtl.getProximal() > 0 && smpdtl.getDistal() > 0) {
                        if (min == null || min > smpdtl.getProximal()) {
                            // DB classes start at 1, here start from 0
                            min = smpdtl.getProximal();
                        }
                        if (max == null || max < smpdtl.getDistal()) {
                            max = smpdtl.getDistal();
                        }
                        // Once a detail qualifies, the scheme is fixed, so later samples must
                        // match it.
                        schemeID = smpdtl.getHeader().getEnvSchID();
                    }
                }
                if (max != null) {
                    double depth = block.getWell().getDepth(sample,
                            cp.correctDepths,
                            cp.correctCuttings);

                    float ypos = block.scaleMeasuredDepth(depth, scaleConverter);

                    // Class numbers are stored 0-based, so they can index classes directly.
                    drawEnvAnalys.add(new DrawEnvAnalysis(depth, ypos, min - 1, max - 1));
                }
            }
            // An empty list is turned back into null so that hasData, getDataBound and draw all
            // see no analyses.
            if (drawEnvAnalys.isEmpty()) {
                drawEnvAnalys = null;
            }
        }
        // Set classes
        EnvScheme scheme = schemeID == null ? null : getDb().getEnvScheme(schemeID);
        // With no scheme the panel shows a single grey "No scheme" column and classes is null,
        // which the bathymetry overlay checks for.
        if (scheme == null) {
            assert drawEnvs.isEmpty();
            titles = new String[]{"No scheme"};
            colours = new Color[]{Color.GRAY};
            classes = null;
            return;
        }
        classes = new boolean[scheme.getNClasses()];

        // decide which classes to include
        boolean allClassesHidden = true;
        boolean includeAllClasses = props.drawAllClasses;
        if (!props.drawAllClasses) {
            // Marks the classes named by intervals of the chosen scheme, qualifier classes when
            // qualifiers are drawn, and only the two end classes of each analysis range.
            for (IGDIntervalEnv env : block.getWell().getInterp(getInterpID()).getEnvs()) {
                if (env.getSchID() != schemeID) {
                    continue;
                }
                // DB classes start at 1, here start from 0
                classes[env.getUp() - 1] = true;
                classes[env.getLp() - 1] = true;
                classes[env.getUd() - 1] = true;
                classes[env.getLd() - 1] = true;
                if (props.drawQualifiers && env.getQual() > 0) {
                    classes[env.getQual() - 1] = true;
                }
            }
            // include analyses
            if (drawEnvAnalys != null) {
                for (DrawEnvAnalysis da : drawEnvAnalys) {
                    classes[da.start] = true;
                    classes[da.end] = true;
                }
            }
        }

        // If all classes are hidden, include all classes
        for (int i = 0; i < classes.length; i++) {

            if (classes[i]) {
                allClassesHidden = false;
                break;
            }
        }

        if (allClassesHidden) {
            includeAllClasses = true;
        }

        if (includeAllClasses) {
            for (int i = 0; i < classes.length; i++) {
                classes[i] = true;
            }
        }
        // set colours and titles for included classes
        LinkedList<String> titlesList = new LinkedList<String>();
        LinkedList<Color> coloursList = new LinkedList<Color>();
        // Titles and colours are built in class order. getTerm and getColour take 1-based class
        // numbers.
        for (int i = 0; i < classes.length; i++) {
            if (classes[i]) {
                titlesList.add(scheme.getTerm(i + 1));
                coloursList.add(scheme.getColour(i + 1));
            }
        }
        titles = titlesList.toArray(new String[titlesList.size()]);
        colours = coloursList.toArray(new Color[coloursList.size()]);
        // Calculate the horizontal positions of all the classes
        for (DrawEnv env : drawEnvs) {
            if (!props.stackColumns) {
                // set positions for drawing lines
                env.xpos[0] = (props.drawAllClasses ? env.env.getUp() : usedClassIndex(env.env.getUp() - 1)) * props.columnWidth - props.columnWidth;
                env.xpos[1] = (props.drawAllClasses ? env.env.getUd() : usedClassIndex(env.env.getUd() - 1)) * props.columnWidth;
                env.xpos[2] = (props.drawAllClasses ? env.env.getLd() : usedClassIndex(env.env.getLd() - 1)) * props.columnWidth;
                env.xpos[3] = (props.drawAllClasses ? env.env.getLp() : usedClassIndex(env.env.getLp() - 1)) * props.columnWidth - props.columnWidth;
            } else {
                // Stacked mode draws every interval as a full rectangle across the single column.
                env.xpos[0] = 0;
                env.xpos[1] = props.columnWidth;
                env.xpos[2] = props.columnWidth;
                env.xpos[3] = 0;
            }
        }

        // resize if change in section depth
        if (sections != null) {
            // Each row of sections is {ypos, depth}, and consecutive rows bound one section.
            // Intervals that overlap a section are kept, clipped or split into it, and the result
            // replaces drawEnvs, so an interval crossing several sections becomes one piece per
            // section.
            LinkedList<DrawEnv> modList = new LinkedList<DrawEnv>();

            final int YPOS = 0, DDEPTH = 1;
            for (int j = 1; j < sections.length; j++) {
                // skip zero length intervals
                if (Math.abs(sections[j - 1][DDEPTH] - sections[j][DDEPTH]) < 0.001) {
                    continue;
                }
                for (DrawEnv dEnv : drawEnvs) {
                    if (dEnv.baseDepth < sections[j - 1][DDEPTH] || dEnv.topDepth > sections[j][DDEPTH]) {
                        continue; // interval out of bounds, skip it
                    }

                    // An interval lying wholly inside the section is kept as the same object. Ends
                    // within 0.01 depth of a section boundary are snapped to that boundary's
                    // position.
                    if (dEnv.topDepth >= sections[j - 1][DDEPTH] && dEnv.baseDepth <= sections[j][DDEPTH]) {
                        // simplest case of interval entirely within bounds
                        if (Math.abs(dEnv.topDepth - sections[j - 1][DDEPTH]) < 0.01) {
                            // next section, near interval top
                            dEnv.yposTop = (float) sections[j - 1][YPOS];
                        }
                        if (Math.abs(dEnv.baseDepth - sections[j][DDEPTH]) < 0.01) {
                            // next section, near interval base
                            dEnv.yposBase = (float) sections[j][YPOS];
                        }
                        // no need to generate new env
                        modList.add(dEnv);
                        continue;
                    }

                    // An interval covering the whole section becomes a copy with the section's
                    // depths and positions at both ends.
                    if (dEnv.topDepth < sections[j - 1][DDEPTH] && dEnv.baseDepth > sections[j][DDEPTH]) {
                        // in-section range spans whole section
                        modList.add(new DrawEnv(dEnv, sections[j - 1][DDEPTH], sections[j][DDEPTH], (float) sections[j - 1][YPOS], (float) sections[j][YPOS]));
                        continue;
                    }

                    // An interval running below the section is cut at the section base. For
                    // example, with section depths 100–200 at positions 50–80, an interval from
                    // 150 to 250 becomes 150–200, keeping its own top position and ending at 80.
                    if (dEnv.baseDepth > sections[j][DDEPTH]) {
                        // in-section range clipped at base
                        modList.add(new DrawEnv(dEnv, dEnv.topDepth, sections[j][DDEPTH],
                                dEnv.yposTop, (float) sections[j][YPOS]));
                        continue; // short cut to next range
                    }
                    // in-section range clipped at top
                    modList.add(new DrawEnv(dEnv, sections[j - 1][DDEPTH],
                            dEnv.baseDepth,
                            (float) sections[j - 1][YPOS], dEnv.yposBase));
                }
            }
            drawEnvs = modList;
        } // sections modification

        if (props.drawIPSBathy) {
            // Fetched only when the overlay is enabled; drawIPSBathy is called only under the same
            // flag.
            ipsBathy = block.getWell().getIPSBathy();
        }
    }

    /**
     * Four example classes for template panels. In stacked mode the colours are also reused in
     * turn for the example intervals.
     */
    private static final String[] templTitles = new String[]{"Class 1", "Class 2", "Class 3", "Class 4"};
    private static final Color[] templColours = new Color[]{new Color(255, 242, 89), new Color(254, 191, 16), new Color(235, 137, 33), new Color(204, 51, 51)};

    /**
     * Sets up example classes and interval shapes for drawing the panel in a
     * template, positioned on the block's template samples.
     */
    private void setTemplateData() {
        // The fourth example class is included only when all classes are to be drawn, so a
        // template shows three or four columns.
        classes = new boolean[]{true, true, true, props.drawAllClasses};

        LinkedList<String> titlesList = new LinkedList<String>();
        LinkedList<Color> coloursList = new LinkedList<Color>();
        for (int i = 0; i < classes.length; i++) {
            if (classes[i]) {
                titlesList.add(templTitles[i]);
                coloursList.add(templColours[i]);
            }
        }
        titles = titlesList.toArray(new String[titlesList.size()]);
        colours = coloursList.toArray(new Color[coloursList.size()]);

        ScaleConverter sc = block.getScaleConverter();
        LinkedList<Sample> templateSamples = block.getTemplateSamples();

        // Draw environment boundaries
        drawEnvs.add(new DrawEnv((IGDIntervalEnv) null, templateSamples.get(0).getDepth(), templateSamples.get(2).getDepth(),
                block.scaleMeasuredDepth((float) templateSamples.get(0).getDepth(), sc),
                block.scaleMeasuredDepth((float) templateSamples.get(2).getDepth(), sc)));
        drawEnvs.add(new DrawEnv((IGDIntervalEnv) null, templateSamples.get(2).getDepth(), templateSamples.get(3).getDepth(),
                block.scaleMeasuredDepth((float) templateSamples.get(2).getDepth(), sc),
                block.scaleMeasuredDepth((float) templateSamples.get(3).getDepth(), sc)));

        int[] zone1, zone2;
        // Class numbers in corner order (getUp, getUd, getLd, getLp), turned into positions by the
        // same formula as setData. With columnWidth 10, zone1 gives {0, 20, 20, 0}, a rectangle
        // over columns 1 and 2, and zone2 gives {0, 20, 30, 10}, a slanted shape.
        zone1 = new int[]{1, 2, 2, 1};
        zone2 = new int[]{1, 2, 3, 2};

        int[][] zones = {zone1, zone2};
        // Calculate the horizontal positions of all the classes
        for (int i = 0; i < zones.length; i++) {
            DrawEnv env = drawEnvs.get(i);
            if (!props.stackColumns) {
                // set positions for drawing lines
                env.xpos[0] = zones[i][0] * props.columnWidth - props.columnWidth;
                env.xpos[1] = zones[i][1] * props.columnWidth;
                env.xpos[2] = zones[i][2] * props.columnWidth;
                env.xpos[3] = zones[i][3] * props.columnWidth - props.columnWidth;
            } else {
                env.xpos[0] = 0;
                env.xpos[1] = props.columnWidth;
                env.xpos[2] = props.columnWidth;
                env.xpos[3] = 0;
            }
        }

        if (props.drawAnalyses) {
            drawEnvAnalys = new LinkedList<DrawEnvAnalysis>();

            // One example analysis at template sample 1, covering the first two classes.
            drawEnvAnalys.add(new DrawEnvAnalysis(templateSamples.get(1).getDepth(),
                    block.scaleMeasuredDepth((float) templateSamples.get(1).getDepth(), sc), 0, 1));
        } else {
            drawEnvAnalys = null;

        }
    }

    @Override
    public float getWidth(BlockProperties bp) {
        float width = 0;
        // The comments column is added in both modes, under the same test draw uses.
        if (props.commentsCol.show() && hasComments()) {
            width += props.commentsCol.width();
        }
        if (props.stackColumns) {
            return width + props.columnWidth;
        } else {
            if (titles == null) {
                return width + props.columnWidth;  // data not set yet
            }
            // One column per included class. In the no-scheme case titles has a single entry, so
            // the panel is one column wide.
            return width + props.columnWidth * (titles.length);
        }
    }

    @Override
    public Object getObject(float x, float y, ChartProperties cp, BlockProperties bp, float zoom) {
        // Returns null for templates or when no interval was plotted, because template entries
        // have no env to report.
        if (drawEnvs.isEmpty() || block.getWell() == null) {
            return null; // do nothing if template
        }

        float depth = block.getDepth(y, bp);
        // The hit tolerance shrinks as zoom grows: 2.5 units at zoom 1 and 1.25 at zoom 2. The
        // same value is used both for y positions and for depth comparisons.
        final float BRACKET = 2.5f / zoom;
        Iterator<DrawEnv> it = drawEnvs.iterator();
        while (it.hasNext()) {
            DrawEnv env = it.next();
            // In reversed orientation the top and base positions are swapped, so the y test still
            // runs from the smaller to the larger position.
            float toppos = bp.getNormal() ? env.yposTop : env.yposBase;
            float basepos = bp.getNormal() ? env.yposBase : env.yposTop;
            if ((y <= toppos - BRACKET || y >= basepos + BRACKET)) {
                continue; // interval not at this position
            }
            // flag interval as popup only if current visible depth range within that to which interval is to be mapped
            if (bp == block.getProp() || !(depth > env.baseDepth || depth < env.topDepth)) {
                // Near the top or base depth the result is a "Bnd:" string naming that boundary's
                // sample; otherwise it is the interval itself. The first matching entry in list
                // order wins.
                if (env.topDepth - BRACKET < depth && env.topDepth + BRACKET > depth) {
                    return "Bnd: " + env.env.getTopSample();
                } else if (env.baseDepth - BRACKET < depth && env.baseDepth + BRACKET > depth) {
                    return "Bnd: " + env.env.getBaseSample();
                } else {
                    return env.env;
                }
            }
        }
        return null;
    }

    @Override
    public String getTooltip(float x, float y, ChartProperties cp, BlockProperties bp, float zoom) {
        // The tooltip is the string form of whatever getObject finds, or null when nothing is
        // under the pointer.
        Object o = getObject(x, y, cp, bp, zoom);
        return (o == null) ? null : o.toString();
    }

    @Override
    public String toString() {
        String text = "Palaeoenvironments";
        String interpString = getInterpString();
        text += (interpString != null) ? " : " + interpString : "";
        return text;
    }

    String getInterpString() {
        String interpString = null;
        try {
            // Uses the well's copy of the interpretation when the block has a well, and otherwise
            // looks the interpretation up in the database.
            if (block.getWell() != null) {
                interpString = "" + block.getWell().getInterp(getInterpID(block));
            } else {
                interpString = "" + getDb().getInterp(getInterpID());
            }
        } catch (Exception e) {
            // On failure the trace is printed and null is returned, so toString then shows the
            // bare title.
            e.printStackTrace();
        }
        return interpString;
    }

    /**
     * Returns the sample of the interval boundary closest to the supplied y zoom.
     */
    public Sample getBoundarySample(float y, float zoom) {
        // The tolerance is turned into depth units by converting both y and y + 2.5 / zoom. For
        // example, depths of 1000 and 1002 give a bracket of 2. Tops are checked before bases, and
        // the first interval in the list within range wins. Needs real intervals, because template
        // entries have no env.
        float depth = block.getDepth(y);
        // set map tolerance according to zoom
        float depthBracket = block.getDepth(y + (2.5f / zoom)) - depth;

        for (DrawEnv env : drawEnvs) {
            if (Math.abs(env.topDepth - depth) < depthBracket) {
                // we're at the top of the interval
                return env.env.getTopSample();
            } else if (Math.abs(env.baseDepth - depth) < depthBracket) {
                // we're at the base of the interval
                return env.env.getBaseSample();
            }
        }
        return null;
    }

    public Sample getSample(float x, float y, float zoom, ChartProperties cp) {
        Sample sample = null;
        float depth = block.getDepth(y);

        try {
            // Finds the sample nearest the pointer depth within a tolerance of 2.5 / zoom. Any
            // failure, including a block with no well, prints a trace and returns null.
            sample = block.getWell().getSampleNearest(depth, 2.5f / zoom, cp.correctDepths, cp.correctCuttings);
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        return sample;
    }

    @Override
    public PanelEnvProperties getProperties() {
        return props;
    }

    private int getSchemeID() {

        // Returns 0 when there is no real interval, and draw treats only a positive ID as a
        // scheme.
        if (drawEnvs != null && !drawEnvs.isEmpty() && drawEnvs.getFirst().env != null) {
            return drawEnvs.getFirst().env.getSchID();
        }
        return 0;

    }

    public int getInterpID() {
        return getInterpID(block);
    }

    @Override
    public ChartBlock getBlock() {
        return block;
    }

    /**
     * After setData this reports data only when at least one interval piece was kept or an
     * analysis list exists. setData sets empty analysis lists to null, so the null test is enough.
     */
    @Override
    public boolean hasData(BlockProperties bp) {
        // true while data has not been set yet
        return (drawEnvs == null || !drawEnvs.isEmpty() || drawEnvAnalys != null);
    } 

    @Override
    public void setProperties(PanelProperties pp) {
        // Rejects any other properties type. titles, colours and the positions built from the old
        // properties stay in place until setData runs again.
        if (!(pp instanceof PanelEnvProperties)) {
            throw new IllegalArgumentException("Wrong properties type for PanelEnv: " + pp);
        } else {
            this.props = (PanelEnvProperties) pp;
        }
    }

    @Override
    public void update(Observable o, Object arg) {
        // Only interpretation events are handled here; all other observables go to the superclass.
        if (o instanceof WellInterp) {
            // An event from an interpretation that is not the block's current one removes this
            // panel as its observer, so stale interpretations stop calling it.
            if (((WellInterp) o).getHeader().getInterpID() == block.getInterpID()) {
                // Reacts to a changed interval or to the Integer 5, the same type used for the
                // comments column, by flagging the data as changed and notifying listeners.
                if (arg instanceof IGDIntervalEnv
                        || (arg instanceof Integer && ((Integer) arg) == 5)) {
                    super.setDataChanged();
                    super.notifyListeners();
                }

            } else {
                ((WellInterp) o).deleteWeakObserver(this);
            }
        } else {
            super.update(o, arg);
        }
    }

    @Override
    public Float getDataBound(boolean upper) {
        // Returns null only before setData has created either list.
        if (drawEnvs == null && drawEnvAnalys == null) {
            return null;
        }
        Double bound = null;
        if (drawEnvs != null && !drawEnvs.isEmpty()) {
            // Uses the first interval's top for the upper bound and the last interval's base for
            // the lower one, so it assumes the list runs from shallow to deep.
            double val = upper ? drawEnvs.get(0).topDepth :
                drawEnvs.get(drawEnvs.size() - 1).baseDepth;
            if (bound == null || (upper && val < bound) || (!upper && val > bound)) {
                bound = val;
            }
        }
        if (drawEnvAnalys != null && !drawEnvAnalys.isEmpty()) {
            double val = upper ? drawEnvAnalys.get(0).depth :
                drawEnvAnalys.get(drawEnvAnalys.size() - 1).depth;
            // The upper bound takes the smaller of the interval and analysis values, and the lower
            // bound the larger. For example, an interval top at 1200 and an analysis at 1150 give
            // an upper bound of 1150.
            if (bound == null || (upper && val < bound) || (!upper && val > bound)) {
                bound = val;
            }
        }
        return bound != null ? bound.floatValue() : null;
    }

    /**
     * One drawable interval or piece of an interval: its real depths, its vertical positions
     * relative to the panel body, and four corner x offsets.
     */
    private static class DrawEnv {

        /**
         * Null for template examples, which is why getObject and the stacked colour choice check
         * the template case first.
         */
        final IGDIntervalEnv env;
        final double topDepth;
        final double baseDepth;
        /**
         * Not final, because setData snaps these positions to section boundaries.
         */
        float yposTop;
        float yposBase;
        /**
         * Offsets from the panel's left edge in the order top-left, top-right, bottom-right,
         * bottom-left, matching the path built in drawIntervals.
         */
        final float[] xpos;

        /**
         * Construct from an interval env.
         */
        DrawEnv(IGDIntervalEnv env, double topDepth, double baseDepth, float yposTop, float yposBase) {
            this.env = env;
            this.topDepth = topDepth;
            this.baseDepth = baseDepth;
            this.yposTop = yposTop;
            this.yposBase = yposBase;
            xpos = new float[4];
        }

        /**
         * Copy another DrawEnv with new depths and vertical positions.
         */
        DrawEnv(DrawEnv dEnv, double topDepth, double baseDepth, float yposTop, float yposBase) {
            this.env = dEnv.env;
            // xpos is copied so that the pieces of a split interval never share one array.
            this.xpos = Arrays.copyOf(dEnv.xpos, 4);
            this.topDepth = topDepth;
            this.baseDepth = baseDepth;
            this.yposTop = yposTop;
            this.yposBase = yposBase;
        }
    }

    /**
     * One analysis range line: the corrected sample depth, its position relative to the panel
     * body, and the first and last class as 0-based indices, inclusive.
     */
    private static class DrawEnvAnalysis {

        final double depth;
        final float ypos;
        final int start;
        final int end;

        DrawEnvAnalysis(double corrDepth, float ypos, int start, int end) {
            this.depth = corrDepth;
            this.ypos = ypos;
            this.start = start;
            this.end = end;
        }
    }

}

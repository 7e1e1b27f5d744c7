/*
 * Draws a well's log curves into one chart column of fixed width, with optional depth guides, a
 * vertical value grid, a lithology or colour-banded background, area fills, symbol traces and
 * header labels for each curve. setData must run before anything is drawn: it builds the list of
 * log definitions, sorts it, and rebuilds the spectral fill bands and the azimuth-paired tadpole
 * samples from the well's curve service. Drawing is split into two passes through one private draw
 * method. The background pass paints guides, grid, lithology or bands and area fills, and the
 * foreground pass paints lines, symbols and headers over them. Every horizontal position comes
 * from scaleValue and every vertical one from the block's scaleDepth offset by the panel header
 * height, and curve list changes from the service are passed on to the panel's own listeners.
 */
package ixtenix.panel;

import com.stratadata.model3.well.curve.Curve;
import com.stratadata.model3.well.curve.WellCurveService;

import java.awt.Color;
import java.awt.Font;
import java.awt.geom.Point2D;
import java.sql.SQLException;
import java.util.Collections;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import ixtenix.block.BlockProperties;
import ixtenix.block.ChartBlock;
import ixtenix.block.CorrelationPoint;
import ixtenix.block.WellBlock;
import ixtenix.core.Chart;
import ixtenix.core.ChartProperties;
import ixtenix.core.PanelOcc;
import ixtenix.core.PanelTemplate;
import ixtenix.correlation.CorrelationType;
import ixtenix.graphics.SBGraphics;

import model3.LithBase;
import model3.LithInterval;
import model3.LogDef;
import model3.SBdb;
import model3.WsWell;
import model3.exception.SuppressedSQLException;

import util.SB;
import util.SBException;

/**
 * Registers itself with the well's curve service in init, so curveListUpdated is only ever called
 * for blocks that had a well at construction time.
 */
public class PanelWirelineLog extends SBPanel implements WellCurveService.Listener {

    private final static Logger LOGGER = Logger.getLogger(PanelWirelineLog.class.getName());

    /**
     * Number of hue classes the spectral fill uses: a hue is floored to a multiple of 1/12, so
     * 0.37 becomes 4/12, about 0.333, and neighbouring samples in the same class merge into one
     * band.
     */
    public static final int SF_DIVISIONS = 12;
    /**
     * Supplies the curves, lithology and depth-to-screen scaling; a null well marks a template
     * block, which gets demo bands, shared template lithology and no trace definitions.
     */
    private final WellBlock block;
    /**
     * Holds the column width, log shift, configured log definitions and display switches; it is
     * cast from the template at construction, can be swapped by setProperties, and setColumnWidth
     * writes into it directly.
     */
    private PanelWirelineLogProperties p;
    /**
     * DEFAULT_PEN_WEIGHT replaces a zero pen width in draw and sets the grid stroke; DOT_WEIGHT is
     * the fixed weight of every dotted stroke, whatever the definition's own pen width.
     */
    private final static float DEFAULT_PEN_WEIGHT = 0.1f, DOT_WEIGHT = 0.1f;

    /**
     * Lithology drawn behind the traces: a fresh list of the well's LithInterval entries, or for a
     * template block the shared TEMPLATE_LITH list itself rather than a copy.
     */
    private List<LithBase> lithList;
    /**
     * Log definitions in draw order, built by setData; draw, hasData and getDataBound treat null
     * or empty as nothing to show, and hasData and setData lock on the list object.
     */
    private List<LogDef> defs;
    
    /**
     * Static, so one template lithology list is loaded for the first template panel that needs it
     * and shared by every instance.
     */
    private static LinkedList<LithBase> TEMPLATE_LITH;

    /**
     * Falls back to a new PanelOcc for the template's ID when none is given; the template's
     * properties must be PanelWirelineLogProperties or the cast throws ClassCastException.
     */
    public PanelWirelineLog(PanelTemplate template, WellBlock block, PanelOcc occ) {
        super(template, occ != null ? occ : new PanelOcc(template.getID()));
        this.block = block;
        this.p = (PanelWirelineLogProperties) template.getProperties();
        init();
    }

    private void init() {
        // Only a block with a well gets a curve-service subscription; template blocks never
        // receive curveListUpdated.
        if (block.getWell() != null) {
            block.getWell().getCurveService().addListener(this);
        }
    }

    /**
     * Rebuilds lithList on every call, and draw calls it on each background pass when lithology is
     * on; other LithBase subtypes from the well are dropped. On an SQL or SBException error a
     * warning is logged and lithList keeps whatever was assigned before the failure, which for a
     * well can be the new empty list.
     */
    private void initLithology() {
        try {
            if (block.getWell() != null) {
                lithList = new LinkedList<>();
                for (LithBase interval : block.getWell().getLithIntervals()) {
                    if (interval instanceof LithInterval) {
                        lithList.add(interval);
                    }
                }
            } else {
                // The static list is created and stored in the same expression that hands it to
                // the loader, so any later call sees it non-null and skips loading.
                if (TEMPLATE_LITH == null) {
                    PanelIntLith.initTemplateLithology(getDb(), TEMPLATE_LITH = new LinkedList<>(), null);
                }
                lithList = TEMPLATE_LITH;
            }
        } catch (SQLException | SBException e) {
            LOGGER.log(Level.WARNING, "Error initialising lithology", e);
        }
    }

    /**
     * Colour bands in the order built: null means not built or reset after an SQL error, and an
     * empty list means built with nothing to show. initSpectralFill returns at once when this is
     * non-null, so setData nulls it to force a rebuild.
     */
    private List<SpectralFillInterval> spectralFill;

    /**
     * One depth range painted in a single colour; baseDepth is mutable so consecutive samples of
     * the same hue class stretch the current band downward.
     */
    private static class SpectralFillInterval {

        final double topDepth;
        double baseDepth;
        final Color colour;

        SpectralFillInterval(double top, double base, Color c) {
            topDepth = top;
            baseDepth = base;
            colour = c;
        }

        /**
         * Depths are held as double and narrowed to float only for comparison with the block's
         * float depths.
         */
        private float getTopDepth() {
            return (float) topDepth;
        }

        private float getBaseDepth() {
            return (float) baseDepth;
        }
    }

    /**
     * Turns each curve with the spectral fill abbreviation into bands: each valid sample is
     * clamped into the definition's range, mapped to a hue, floored into SF_DIVISIONS classes, and
     * a new band opens whenever the class changes. Blocks without a well get fixed demo bands
     * instead.
     */
    private void initSpectralFill() {
        if (spectralFill != null) {
            return;
        }
        // Without an abbreviation nothing is built and spectralFill stays null, so
        // drawSpectralFill paints nothing and getSubCaption adds no fill caption.
        if (p.spectralFillLogAbr == null || p.spectralFillLogAbr.isEmpty()) {
            return;
        }

        // Created before any data is read, so a well with no matching curve or no definition ends
        // with an empty list that later calls will not rebuild.
        spectralFill = new LinkedList<>();

        if (block.getWell() != null) {
            try {
                List<Curve> traces = block.getWell().getCurveService().getCurves(p.spectralFillLogAbr);

                LogDef logDef;
                // A definition stored in the properties map under this abbreviation wins over the
                // database one; an entry mapped to null falls back to the lookup.
                if (p.defs != null && p.defs.containsKey(p.spectralFillLogAbr) && p.defs.get(p.spectralFillLogAbr) != null) {
                    logDef = p.defs.get(p.spectralFillLogAbr);
                } else {
                    logDef = getDb().getLogDef(p.spectralFillLogAbr);
                }
                if (logDef == null) {
                    LOGGER.log(Level.CONFIG, "Can't find log definition for Abr: {0}", p.spectralFillLogAbr);
                    return;
                }
                float minVal = logDef.getMinval();
                float maxVal = logDef.getMaxval();
                // Ordering the bounds makes a definition with a reversed scale give the same hue
                // mapping as a normal one.
                if (minVal > maxVal) {
                    float f = minVal;
                    minVal = maxVal;
                    maxVal = f;
                }
                // For a logarithmic definition the mapping is done in log10 space, so bounds 0.2
                // and 2000 become about -0.70 and 3.30 and each decade gets an equal share of the
                // hue range.
                if (logDef.isAsLog()) {
                    minVal = (float) Math.log10(minVal);
                    maxVal = (float) Math.log10(maxVal);
                }
                LOGGER.log(Level.CONFIG, "Fill min/max values are: {0},{1}", new Object[]{minVal, maxVal});

                // Bands from all matching curves go into one list and samples inside any existing
                // band are skipped, so where curves overlap in depth the first curve processed
                // keeps that range.
                for (Curve curve : traces) {
                    boolean first = true;
                    double lastDepth = 0;
                    SpectralFillInterval interval = null;
                    // 999 lies outside every hue class, so the first sample that gets a class
                    // always opens a new band.
                    float hue = 999;
                    for (Curve.CurveValue value : curve.getTrace()) {
                        // Values at or below -999 are treated as absent readings and skipped
                        // without moving lastDepth.
                        if (value.value() <= -999.0) {
                            continue;
                        }
                        boolean overlap = false;
                        // Every band built so far is scanned for each sample, so cost grows with
                        // samples times bands.
                        for (SpectralFillInterval existing : spectralFill) {
                            if (value.depth() >= existing.getTopDepth() && value.depth() <= existing.getBaseDepth()) {
                                overlap = true;
                                break;
                            }
                        }
                        if (overlap) {
                            continue;
                        }
                        // The first usable sample opens no band; its depth only becomes the top of
                        // the first one.
                        if (first) {
                            lastDepth = value.depth();
                            first = false;
                        } else {
                            float val = (float) value.value();
                            if (logDef.isAsLog()) {
                                val = (float) Math.log10(val);
                            }
                            // Out-of-range values clamp to the nearest bound and take the end hue
                            // instead of being dropped.
                            if (val < minVal) {
                                val = minVal;
                            }
                            if (val > maxVal) {
                                val = maxVal;
                            }
                            // map the value linearly onto the spectrum's hue range
                            float huePrecise = ((val - minVal) * (p.spectrum.hueRight() - p.spectrum.hueLeft()) / (maxVal - minVal)) + p.spectrum.hueLeft();
                            // A negative hue becomes 1 minus itself, which is always above 1, so
                            // -0.2 turns into 1.2 and the check below drops the sample.
                            if (huePrecise < 0) {
                                huePrecise = 1 - huePrecise;
                            }
                            // Samples whose hue lies outside 0 to 1 are skipped without opening or
                            // extending a band.
                            if (huePrecise < 0 || huePrecise > 1) {
                                continue;
                            }
                            float hueClass = ((int) (huePrecise * SF_DIVISIONS)) / (float) SF_DIVISIONS;
                            // A class change opens a band from lastDepth to this depth, and
                            // lastDepth is not moved here, so it still holds the last sample that
                            // extended a band. Samples at 100 (first), 101 and 102 in class A and
                            // 103 in class B give a band from 100 to 102 in A and one from 102 to
                            // 103 in B.
                            if (hueClass != hue) {
                                interval = new SpectralFillInterval(lastDepth, value.depth(), Color.getHSBColor(hueClass, 1, 1));
                                spectralFill.add(interval);
                                hue = hueClass;
                            } else if (interval != null) {
                                // Same class as the open band: its base and lastDepth both move to
                                // this sample.
                                interval.baseDepth = value.depth();
                                lastDepth = value.depth();
                            }
                        }
                    }
                }
            } catch (SQLException sqlException) {
                // On an SQL error all partial bands are discarded and the field reset to null, so
                // the next call tries again.
                spectralFill = null;
                LOGGER.log(Level.WARNING, "Error initialising spectral fill", sqlException);
                return;
            }
        } else {
            // just put some arbitrary fillings in a demo block
            spectralFill.add(new SpectralFillInterval(10, 20, Color.getHSBColor(0.5f, 1, 1)));
            spectralFill.add(new SpectralFillInterval(20, 30, Color.getHSBColor(0.1f, 1, 1)));
            spectralFill.add(new SpectralFillInterval(30, 40, Color.getHSBColor(0.8f, 1, 1)));
            spectralFill.add(new SpectralFillInterval(40, 50, Color.getHSBColor(0.9f, 1, 1)));
            spectralFill.add(new SpectralFillInterval(50, 60, Color.getHSBColor(0.5f, 1, 1)));
            spectralFill.add(new SpectralFillInterval(60, 70, Color.getHSBColor(0.1f, 1, 1)));
            spectralFill.add(new SpectralFillInterval(70, 80, Color.getHSBColor(0.8f, 1, 1)));
            spectralFill.add(new SpectralFillInterval(80, 90, Color.getHSBColor(0.9f, 1, 1)));
        }
        LOGGER.log(Level.CONFIG, "Created: {0} spectral fill intervals", spectralFill.size());
    }

    /**
     * Tadpole samples keyed by the tadpole trace's abbreviation, each paired with an azimuth where
     * one was found; null until initAzimuth first finds a tadpole definition, and later runs
     * replace entries by key without clearing the others.
     */
    private HashMap<String, List<DependentCurve>> azimuthCurves;

    /**
     * A trace sample with an optional azimuth; a null dependent means no azimuth sample lay within
     * tolerance, and drawSymbol then draws only the tadpole head.
     */
    private static class DependentCurve {

        final double depth;
        double value;
        Double dependent;

        DependentCurve(double depth, double value, Double dependent) {
            this.depth = depth;
            this.value = value;
            this.dependent = dependent;
        }

        private float getTopDepth() {
            return (float) depth;
        }

        private float getValue() {
            return (float) value;
        }

        /**
         * Narrows to Float while keeping null, so callers can tell a missing azimuth from an
         * azimuth of zero.
         */
        private Float getDependent() {
            return dependent == null ? null : Float.valueOf(dependent.floatValue());
        }
    }

    /**
     * Pairs each tadpole definition (trace style 3 or 4 with symbol 7) with an azimuth curve,
     * taking names from the comma-separated azimuthAbr by position in the order p.getDefs()
     * iterates: with AZ1,AZ2 the first tadpole definition uses AZ1, the second AZ2, and a third
     * ends the loop. Needs explicit definitions, an azimuth abbreviation and a well.
     */
    private void initAzimuth() throws SQLException {
        if (p.defs == null || p.defs.isEmpty()) {
            return;
        }
        if (p.azimuthAbr == null || p.azimuthAbr.isEmpty()) {
            return;
        }
        if (block.getWell() == null) {
            return;
        }
        // Counts only tadpole definitions, so non-tadpole entries between them use up no azimuth
        // name.
        int logDefEntryIndex = 0;
        // split keeps any spaces around the commas as part of each name, and names are later
        // compared with equals.
        String[] abrs = p.azimuthAbr.split(",");
        List<Curve> wellTraces = block.getWell().getCurveService().getCurves();
        for (Map.Entry<String, LogDef> entry : p.getDefs().entrySet()) {
            // The database lookup always runs and is then overridden by a non-null definition from
            // the properties map.
            LogDef logDef = block.getWell().getDataModel().getLogDef(entry.getKey());
            if (entry.getValue() != null) {
                logDef = entry.getValue();
            }
            if (logDef == null) {
                continue;
            }

            // only symbol traces drawn as tadpoles take an azimuth curve
            if ((logDef.getTraceStyle() == 3
                    || logDef.getTraceStyle() == 4)
                    && logDef.getSymbol() == 7) {
                // When there are more tadpole definitions than azimuth names, the rest get no map
                // entry and drawTraceSymbols draws them through its plain loop with no azimuth.
                if (logDefEntryIndex >= abrs.length) {
                    break;
                }

                LinkedList<DependentCurve> tadpoleCurve = new LinkedList<>();
                if (azimuthCurves == null) {
                    azimuthCurves = new HashMap<>();
                }
                // The list is put in the map before it is filled, so it is filled in place; a
                // rerun replaces the entry for this abbreviation.
                azimuthCurves.put(logDef.getAbr(), tadpoleCurve);

                LinkedList<Curve> azTraces = new LinkedList<>();
                // Every well curve carrying this azimuth name becomes a candidate, searched in
                // list order.
                for (Curve wellTrace : wellTraces) {
                    if (wellTrace.getAbr().equals(abrs[logDefEntryIndex])) {
                        azTraces.add(wellTrace);
                    }
                }
                logDefEntryIndex++;

                // now iterate through traces for this abr
                for (Curve wellTrace : wellTraces) {
                    if (wellTrace.getAbr().equals(logDef.getAbr())) {
                        for (Iterator<Curve.CurveValue> it = wellTrace.getTrace().iterator(); it.hasNext();) {
                            Curve.CurveValue val = it.next();

                            DependentCurve d = null;
                            // For each trace sample the candidate curves are scanned from their
                            // start: the first azimuth sample within 0.0029 depth units matches,
                            // and a curve's scan ends at its first sample deeper than the trace
                            // sample, which relies on increasing depth order. Because the
                            // tolerance test comes first, a sample at 1500.000 still matches an
                            // azimuth sample at 1500.002.
                            for (Curve azCurve : azTraces) {
                                for (Curve.CurveValue azVal : azCurve.getTrace()) {
                                    if (Math.abs(val.depth() - azVal.depth()) < 0.0029f) {
                                        d = new DependentCurve(val.depth(), val.value(), azVal.value());
                                        break;
                                    }
                                    if (azVal.depth() > val.depth()) {
                                        break;
                                    }
                                }
                                if (d != null) {
                                    break;
                                }
                            }
                            // With no azimuth within tolerance in any candidate, the sample is
                            // kept with a null azimuth so its head is still drawn.
                            if (d == null) {
                                d = new DependentCurve(val.depth(), val.value(), null);
                            }
                            tadpoleCurve.add(d);
                        }
                    }
                }
            }
        }
    }

    /**
     * Widths of 10 or less are raised to 10, so 6 gives 10 and 25 stays 25; the value is stored in
     * the shared properties.
     */
    public void setColumnWidth(float width) {
        p.columnWidth = (width > 10) ? width : 10;
    }

    public float getColumnWidth() {
        return p.columnWidth;
    }

    @Override
    public PanelWirelineLogProperties getProperties() {
        return p;
    }

    /**
     * Only swaps the properties reference; definitions, bands and azimuth data built from the old
     * properties stay until the next setData.
     */
    @Override
    public void setProperties(PanelProperties p) {
        if (!(p instanceof PanelWirelineLogProperties)) {
            throw new IllegalArgumentException("Attempt to set PanelWirelineLogProperties to " + p);
        }
        this.p = (PanelWirelineLogProperties) p;
    }

    @Override
    public WellBlock getBlock() {
        return block;
    }

    /**
     * Draws one curve as polylines, collecting screen points into xPoints and yPoints. Samples
     * above topDepth are skipped and the first one past baseDepth is cut at the base and ends the
     * loop. A value past either column edge is shifted back by one column width: the run so far is
     * drawn up to the interpolated edge crossing and a new run starts at the opposite edge.
     * Wrapped runs use the alternate stroke and are drawn only when the definition wraps.
     */
    void drawTraceLine(SBGraphics g, Curve curve, float x, float y, ChartProperties cp, Chart.Mode mode, LogDef def, WellBlock wellBlock,
            float topDepth, float baseDepth, double shift, boolean mirrored) {
        int size = curve.getTrace().size();
        float[] xPoints = new float[size + 1], yPoints = new float[size + 1];

        // While onRightWrap holds, stored points are values beyond the right edge minus one column
        // width; onLeftWrap likewise holds values below the left edge plus one width.
        boolean onRightWrap = false, onLeftWrap = false;
        // With wrap off, off-scale stretches still pass through the wrap branches below but their
        // runs are not drawn, so those stretches show as gaps apart from the crossing segments
        // drawn between opposite wraps.
        boolean wrap = def.getWrapTrace(),
                logScale = def.isAsLog();

        int penStyle = def.getPenStyle();
        float weight = def.getPenWidth();
        // Unwrapped runs start with the definition's normal stroke; setStroke switches to the
        // alternate one only around wrapped runs.
        setStroke(g, penStyle, false, weight);

        boolean finished = false;
        int i = 0;
        // Stops when samples run out or straight after the sample that was cut at baseDepth.
        for (Iterator<Curve.CurveValue> it = curve.getTrace().iterator(); it.hasNext() && !finished;) {
            Curve.CurveValue val = it.next();

            // The log shift moves samples down before the window test; no point is interpolated at
            // topDepth, so the line starts at the first sample inside the window.
            if (val.depth() + shift < topDepth) {
                continue;
            }

            // Negative values cannot be placed on a log scale and are skipped; a zero value
            // reaches scaleValue, which returns 0 for it and so puts the point on the left edge.
            if (def.isAsLog() && val.value() < 0) {
                continue;
            }

            float depth = y + getPanelHeaderHeight(cp, mode) + wellBlock.scaleDepth((float) val.depth() + (float) shift);
            // Mirroring swaps the scale ends so the curve runs the other way across the column.
            float value = x + scaleValue(val.value(), mirrored ? def.getMaxval() : def.getMinval(),
                    mirrored ? def.getMinval() : def.getMaxval(), logScale, p.columnWidth);

            // The first sample past baseDepth is replaced by the point where the segment from the
            // previous point meets the base line: previous (10, 100), this (30, 110) and a base at
            // y 105 give x 20. With no earlier point the sample keeps its own depth.
            if (val.depth() + shift > baseDepth) {
                if (i != 0) {
                    // During a wrap the previous stored x is moved by one column width before
                    // interpolating against the current raw value.
                    float xval = xPoints[i - 1];
                    if (onLeftWrap) {
                        xval += p.columnWidth;
                    } else if (onRightWrap) {
                        xval -= p.columnWidth;
                    }

                    float blockDepth = y + getPanelHeaderHeight(cp, mode) + wellBlock.scaleDepth(baseDepth);

                    value = (value - xval) / (depth - yPoints[i - 1]) * (blockDepth - yPoints[i - 1]) + xval;
                    depth = blockDepth;
                }
                finished = true;
            }

            // CHECK IF CROSSING THE RIGHT 
            if (value > x + p.columnWidth) {  //check rhs
                //if its the beginning of the right wrap, give the incoming stroke a point on its limit
                if (!onRightWrap) {
                    // A run already in progress is closed at the right edge before the wrapped run
                    // starts; with no earlier points only the wrapped run is started.
                    if (i != 0) {
                        // The previous run was left-wrapped, so the line goes from below the left
                        // edge to beyond the right: that run is closed at the right edge and drawn
                        // with the alternate stroke if wrapping, then a segment across the column
                        // joins the two runs.
                        if (onLeftWrap) {
                            //CHECK ACCROSS LEFT-RIGHT
                            xPoints[i] = x + p.columnWidth;
                            //y = new y pos of cross point
                            yPoints[i] = (((depth - yPoints[i - 1]) / (value + p.columnWidth - xPoints[i - 1]))
                                    * ((x + p.columnWidth) - xPoints[i - 1])) + yPoints[i - 1];

                            if (wrap) {
                                setStroke(g, penStyle, true, weight);
                                g.drawPolyline(xPoints, yPoints, i + 1, true);
                                setStroke(g, penStyle, false, weight);
                            }

                            onLeftWrap = false;
                            // INSERT POINTS FOR LINE ON VOID THROUGH THE REMOVED AREA BETWEEN LEFT-RIGHT WRAP
                            Point2D.Float p1 = new Point2D.Float(x, yPoints[i]);
                            // The joining segment drops by the slope times the column width: a
                            // drop of 10 over a horizontal span of 40 in a 20-wide column gives 5,
                            // and the new run starts at that lower depth.
                            float range = depth - yPoints[i];
                            float xRange = value - x;
                            float xDelta = x + p.columnWidth - x;   // equals columnWidth
                            float yDelta = range / xRange * xDelta;
                            yPoints[i] += yDelta;
                            Point2D.Float p2 = new Point2D.Float(x + p.columnWidth, yPoints[i]);
                            // This joining segment is drawn whatever the wrap setting.
                            g.drawLine(p1.x, p1.y, p2.x, p2.y);
                        } else {
                            //CHECK align to right wraparound point
                            xPoints[i] = x + p.columnWidth;
                            //y = new y pos of cross point
                            yPoints[i] = (((depth - yPoints[i - 1]) / (value - xPoints[i - 1]))
                                    * ((x + p.columnWidth) - xPoints[i - 1])) + yPoints[i - 1];

                            // The unwrapped run is drawn up to the right-edge crossing with the
                            // current stroke.
                            g.drawPolyline(xPoints, yPoints, i + 1, true);
                        }
                    }

                    // START AGAIN
                    onRightWrap = true;
                    // The right-wrapped run starts at the left edge, at the crossing depth, or at
                    // this sample's depth when it is the first point.
                    xPoints[0] = x;
                    yPoints[0] = (i == 0) ? depth : yPoints[i];
                    i = 1;
                }

                // nominate the right wraparound point
                value -= p.columnWidth;
                // limit x between x and x + columnwidth
                xPoints[i] = Math.min(value, x + p.columnWidth);
                // The wrapped point is the value minus one column width, capped at the right edge:
                // with the column at 100 and width 20, 125 plots at 105 and 145 is held at 120.
                yPoints[i] = depth;
                i++;
                // continue skips the shared append below, which would add the point a second time.
                continue;

            } else if (value < x) {  // check lhs
                // Mirror of the right-edge case: any run in progress is closed at the left edge,
                // then a left-wrapped run starts at the right edge.
                if (!onLeftWrap) {
                    if (i != 0) {
                        if (onRightWrap) {
                            //CHECK lhs
                            xPoints[i] = x;
                            //y = new y pos of cross point
                            float range = (depth - yPoints[i - 1]);
                            // The doubled plus is a unary plus, so this is xPoints[i - 1] - value
                            // + columnWidth.
                            float xRange = (xPoints[i - 1] - value + +p.columnWidth);
                            // Simplifies to xPoints[i - 1] - x, the distance from the previous
                            // point to the left edge.
                            float xDelta = (xPoints[i - 1] + p.columnWidth - (x + p.columnWidth));
                            yPoints[i] = (range / xRange * xDelta) + yPoints[i - 1];

                            if (wrap) {
                                setStroke(g, penStyle, true, weight);
                                g.drawPolyline(xPoints, yPoints, i + 1, true);
                                setStroke(g, penStyle, false, weight);
                            }

                            onRightWrap = false;
                            // INSERT POINTS FOR LINE ON VOID THROUGH THE REMOVED AREA BETWEEN RIGHT-LEFT WRAP
                            Point2D.Float p1 = new Point2D.Float(x + p.columnWidth, yPoints[i]);
                            // Same drop as in the left-to-right case, measured over the span from
                            // the right edge to the raw value and scaled to one column width.
                            range = depth - yPoints[i];
                            xRange = x + p.columnWidth - value;
                            xDelta = x + p.columnWidth - x;   // equals columnWidth
                            float yDelta = range / xRange * xDelta;
                            yPoints[i] += yDelta;
                            Point2D.Float p2 = new Point2D.Float(x, yPoints[i]);
                            g.drawLine(p1.x, p1.y, p2.x, p2.y);
                        } else {
                            //CHECK align to lhs wraparound point
                            xPoints[i] = x;
                            //y = new y pos of cross point
                            float range = (depth - yPoints[i - 1]);
                            // Straight leftward crossing: a previous point at x 105, y 200 and
                            // this one at x 95, y 210 with the edge at 100 give a crossing at y
                            // 205.
                            float xRange = (xPoints[i - 1] - value);
                            float xDelta = xPoints[i - 1] - x;
                            yPoints[i] = (range / xRange * xDelta) + yPoints[i - 1];

                            g.drawPolyline(xPoints, yPoints, i + 1, true);
                        }
                    }
                    // The left-wrapped run starts at the right edge at the crossing depth.
                    onLeftWrap = true;
                    xPoints[0] = x + p.columnWidth;
                    yPoints[0] = (i == 0) ? depth : yPoints[i];
                    i = 1;
                }

                // nominate the left wraparound point
                value += p.columnWidth;
                // Values below the left edge plot one column width further right, floored at the
                // left edge: column 100 and width 20 put 95 at 115 and 70 at 100.
                xPoints[i] = Math.max(value, x);
                yPoints[i] = depth;
                i++;
                continue;

            } else {
                // this point is between left and right wraps
                if (onRightWrap) {
                    // Coming back from a right wrap: the wrapped run ends at the left edge, drawn
                    // only if wrapping, and the returning line restarts at the right edge at that
                    // depth.
                    onRightWrap = false;
                    xPoints[i] = x;
                    yPoints[i] = (((depth - yPoints[i - 1]) / ((xPoints[i - 1] + p.columnWidth) - value))
                            * (xPoints[i - 1] - x)) + yPoints[i - 1];

                    if (wrap) {
                        setStroke(g, penStyle, true, weight);
                        g.drawPolyline(xPoints, yPoints, i + 1, true);
                        setStroke(g, penStyle, false, weight);
                    }

                    xPoints[0] = x + p.columnWidth;
                    yPoints[0] = yPoints[i];
                    i = 1;
                }
                // Coming back from a left wrap: the wrapped run ends at the right edge and the
                // returning line restarts at the left edge.
                if (onLeftWrap) {
                    onLeftWrap = false;
                    xPoints[i] = x + p.columnWidth;
                    yPoints[i] = (((depth - yPoints[i - 1]) / ((value + p.columnWidth) - xPoints[i - 1]))
                            * ((x + p.columnWidth) - xPoints[i - 1])) + yPoints[i - 1];

                    if (wrap) {
                        setStroke(g, penStyle, true, weight);
                        g.drawPolyline(xPoints, yPoints, i + 1, true);
                        setStroke(g, penStyle, false, weight);
                    }

                    xPoints[0] = x;
                    yPoints[0] = yPoints[i];
                    i = 1;
                }
            }

            // An in-column point joins the current run.
            xPoints[i] = value;
            if (!wrap) {
                if (xPoints[i] < x) {
                    xPoints[i] = x;
                } else if (xPoints[i] > x + p.columnWidth) {
                    xPoints[i] = x + p.columnWidth;
                }
            }
            yPoints[i] = depth;
            i++;
        }
        // The final run keeps the alternate stroke if the curve ended while wrapped.
        if (!onLeftWrap && !onRightWrap) {
            setStroke(g, penStyle, false, weight);
        } else {
            setStroke(g, penStyle, true, weight);
        }
        // The last run is drawn unless it is wrapped and wrapping is off.
        if (wrap || (!onLeftWrap && !onRightWrap)) {
            g.drawPolyline(xPoints, yPoints, i, true);
        }
    }

    /**
     * Fills the area between one curve and a column edge, the left edge when fillLeft is true and
     * the right otherwise, by walking the samples as drawTraceLine does and closing each run into
     * a polygon with corner points on the fill edge. The cut at baseDepth is placed at the bottom
     * of blockHeight rather than at the scaled base depth, and the log shift and depth scale come
     * from the panel itself.
     */
    private void drawTraceFilled(SBGraphics g, Chart.Mode mode, Curve curve, float x, float y,
            float minval, float maxval,
            boolean logScale, ChartProperties cp, boolean fillLeft, Color fillColour, boolean wrap,
            float topDepth, float baseDepth, float blockHeight) {
        // Ten spare slots beyond the sample count hold the edge and corner points added when runs
        // are closed.
        int size = curve.getTrace().size() + 10;
        boolean onLeftWrap = false,
                onRightWrap = false,
                finished = false;

        // Fills called without a colour argument rely on this colour; the others pass fillColour
        // explicitly.
        g.setColor(fillColour);
        float[] xPoints = new float[size], yPoints = new float[size];
        int i = 0;
        for (ListIterator<Curve.CurveValue> it = curve.getTrace().listIterator(); it.hasNext() && !finished;) {
            Curve.CurveValue val = it.next();
            if (val.depth() + p.logShift < topDepth) {
                continue;
            }
            if (logScale && val.value() < 0) {
                continue;
            }

            float depth = y + getPanelHeaderHeight(cp, mode) + block.scaleDepth((float) val.depth() + (float) p.logShift);
            float value = x + scaleValue(val.value(), minval, maxval, logScale, p.columnWidth);

            if (val.depth() + p.logShift > baseDepth) {
                if (i != 0) {
                    float xval = xPoints[i - 1];
                    if (onLeftWrap) {
                        xval += p.columnWidth;
                    } else if (onRightWrap) {
                        xval -= p.columnWidth;
                    }

                    float blockDepth = y + getPanelHeaderHeight(cp, mode) + blockHeight;

                    value = (value - xval) / (depth - yPoints[i - 1]) * (blockDepth - yPoints[i - 1]) + xval;
                    depth = blockDepth;
                }
                finished = true;
            }
            // The first point anchors the polygon on the fill edge at the first depth; a first
            // value past the right edge anchors on the right edge whatever fillLeft says. The same
            // sample is then appended again as the curve's first point.
            if (i == 0) {
                yPoints[0] = depth;
                if ((value > x && value < x + p.columnWidth)
                        || value < x) {
                    if (fillLeft) {
                        xPoints[0] = x;
                    } else {
                        xPoints[0] = x + p.columnWidth;
                    }
                } else if (value > x + p.columnWidth) {
                    xPoints[0] = x + p.columnWidth;
                }
                i++;
            }

            // With wrap on, crossings are handled as in drawTraceLine, except that each closed run
            // is filled as a polygon and the wedge beside each crossing segment is filled as a
            // triangle.
            if (wrap) {
                if (value > x + p.columnWidth) {  //check rhs
                    if (!onRightWrap) {
                        if (i != 0) {
                            if (onLeftWrap) {
                                //CHECK ACCROSS LEFT-RIGHT
                                xPoints[i] = x + p.columnWidth;
                                //y = new y pos of cross point
                                yPoints[i] = (((depth - yPoints[i - 1]) / (value + p.columnWidth - xPoints[i - 1]))
                                        * ((x + p.columnWidth) - xPoints[i - 1])) + yPoints[i - 1];

                                // Closing a left-wrapped run at the right edge: a left fill closes
                                // on the run's own points, while a right fill adds two right-edge
                                // corners at the crossing and first depths.
                                if (fillLeft) {
                                    g.fillPolygon(xPoints, yPoints, i + 1);
                                } else {
                                    xPoints[i + 1] = x + p.columnWidth;
                                    yPoints[i + 1] = yPoints[i];
                                    xPoints[i + 2] = x + p.columnWidth;
                                    yPoints[i + 2] = yPoints[0];
                                    g.fillPolygon(xPoints, yPoints, i + 3, fillColour);
                                }

                                onLeftWrap = false;
                                // INSERT POINTS FOR LINE ON VOID THROUGH THE REMOVED AREA BETWEEN LEFT-RIGHT WRAP
                                Point2D.Float p1 = new Point2D.Float(x, yPoints[i]);
                                float range = depth - yPoints[i];
                                float xRange = value - x;
                                float xDelta = x + p.columnWidth - x;   // equals columnWidth
                                float yDelta = range / xRange * xDelta;
                                yPoints[i] += yDelta;
                                Point2D.Float p2 = new Point2D.Float(x + p.columnWidth, yPoints[i]);
                                // The triangle fills the wedge beside the crossing segment on the
                                // fill side, using the segment's two ends and one corner.
                                float[] triX = {p1.x, p2.x, (fillLeft ? p1.x : p2.x)};
                                float[] triY = {p1.y, p2.y, (fillLeft ? p2.y : p1.y)};
                                g.fillPolygon(triX, triY, 3);
                            } else {
                                //CHECK align to right wraparound point
                                xPoints[i] = x + p.columnWidth;
                                //y = new y pos of cross point
                                yPoints[i] = (((depth - yPoints[i - 1]) / (value - xPoints[i - 1]))
                                        * ((x + p.columnWidth) - xPoints[i - 1])) + yPoints[i - 1];

                                // Closing an unwrapped run at the right-edge crossing: a left fill
                                // adds a left-edge corner at the crossing depth, a right fill a
                                // right-edge corner at the first depth.
                                if (fillLeft) {
                                    xPoints[i + 1] = x;
                                    yPoints[i + 1] = yPoints[i];
                                    g.fillPolygon(xPoints, yPoints, i + 2);
                                } else {
                                    xPoints[i + 1] = x + p.columnWidth;
                                    yPoints[i + 1] = yPoints[0];
                                    g.fillPolygon(xPoints, yPoints, i + 2, fillColour);
                                }
                            }
                        }

                        // START AGAIN
                        onRightWrap = true;
                        xPoints[0] = x;
                        // The wrapped run starts at the left edge at the crossing depth.
                        yPoints[0] = (i == 0) ? depth : yPoints[i];
                        i = 1;
                    }

                    value -= p.columnWidth;
                    // limit x between x and x + columnwidth
                    xPoints[i] = Math.min(value, x + p.columnWidth);
                    yPoints[i] = depth;
                    i++;
                    continue;
                } else if (value < x) {  // check lhs
                    if (!onLeftWrap) {
                        if (i != 0) {
                            if (onRightWrap) {
                                //CHECK lhs
                                xPoints[i] = x;
                                //y = new y pos of cross point
                                float range = (depth - yPoints[i - 1]);
                                float xRange = (xPoints[i - 1] - value + +p.columnWidth);
                                float xDelta = (xPoints[i - 1] + p.columnWidth - (x + p.columnWidth));
                                yPoints[i] = (range / xRange * xDelta) + yPoints[i - 1];

                                // Closing a right-wrapped run at the left edge: a left fill adds
                                // two right-edge corners, a right fill closes on its own points.
                                if (fillLeft) {
                                    xPoints[i + 1] = x + p.columnWidth;
                                    yPoints[i + 1] = yPoints[i];
                                    xPoints[i + 2] = x + p.columnWidth;
                                    yPoints[i + 2] = yPoints[0];
                                    g.fillPolygon(xPoints, yPoints, i + 3);
                                } else {
                                    g.fillPolygon(xPoints, yPoints, i + 1, fillColour);
                                }

                                onRightWrap = false;
                                Point2D.Float p1 = new Point2D.Float(x + p.columnWidth, yPoints[i]);
                                range = depth - yPoints[i];
                                xRange = x + p.columnWidth - value;
                                xDelta = x + p.columnWidth - x;   // equals columnWidth
                                float yDelta = range / xRange * xDelta;
                                yPoints[i] += yDelta;
                                Point2D.Float p2 = new Point2D.Float(x, yPoints[i]);
                                float[] triX = {p1.x, p2.x, (fillLeft ? p2.x : p1.x)};
                                float[] triY = {p1.y, p2.y, (fillLeft ? p1.y : p2.y)};
                                g.fillPolygon(triX, triY, 3);
                            } else {
                                //CHECK align to lhs wraparound point
                                xPoints[i] = x;
                                //y = new y pos of cross point
                                float range = (depth - yPoints[i - 1]);
                                float xRange = (xPoints[i - 1] - value);
                                float xDelta = xPoints[i - 1] - x;
                                yPoints[i] = (range / xRange * xDelta) + yPoints[i - 1];

                                // Closing an unwrapped run at the left-edge crossing: a left fill
                                // adds one left-edge corner at the first depth, a right fill two
                                // right-edge corners.
                                if (fillLeft) {
                                    xPoints[i + 1] = x;
                                    yPoints[i + 1] = yPoints[0];
                                    g.fillPolygon(xPoints, yPoints, i + 2);
                                } else {
                                    xPoints[i + 1] = x + p.columnWidth;
                                    yPoints[i + 1] = yPoints[i];
                                    xPoints[i + 2] = x + p.columnWidth;
                                    yPoints[i + 2] = yPoints[0];
                                    g.fillPolygon(xPoints, yPoints, i + 3, fillColour);
                                }
                            }
                        }

                        onLeftWrap = true;
                        xPoints[0] = x + p.columnWidth;
                        yPoints[0] = (i == 0) ? depth : yPoints[i];
                        i = 1;
                    }

                    value += p.columnWidth;
                    xPoints[i] = Math.max(value, x);
                    yPoints[i] = depth;
                    i++;
                    continue;
                } else {
                    // this point is between left and right wraps
                    if (onRightWrap) {
                        onRightWrap = false;
                        xPoints[i] = x;
                        yPoints[i] = (((depth - yPoints[i - 1]) / ((xPoints[i - 1] + p.columnWidth) - value))
                                * (xPoints[i - 1] - x)) + yPoints[i - 1];

                        if (fillLeft) {
                            xPoints[i + 1] = x + p.columnWidth;
                            yPoints[i + 1] = yPoints[i];
                            xPoints[i + 2] = x + p.columnWidth;
                            yPoints[i + 2] = yPoints[0];
                            g.fillPolygon(xPoints, yPoints, i + 3);
                        } else {
                            g.fillPolygon(xPoints, yPoints, i + 1, fillColour);
                        }

                        // The new run begins with a point on the fill edge and one on the right
                        // edge at the crossing depth, so i restarts at 2 rather than 1.
                        if (fillLeft) {
                            xPoints[0] = x;
                        } else {
                            xPoints[0] = x + p.columnWidth;
                        }
                        yPoints[0] = yPoints[i];
                        xPoints[1] = x + p.columnWidth;
                        yPoints[1] = yPoints[i];
                        i = 2;
                    }

                    if (onLeftWrap) {
                        onLeftWrap = false;
                        xPoints[i] = x + p.columnWidth;
                        yPoints[i] = (((depth - yPoints[i - 1]) / ((value + p.columnWidth) - xPoints[i - 1]))
                                * ((x + p.columnWidth) - xPoints[i - 1])) + yPoints[i - 1];

                        if (fillLeft) {
                            g.fillPolygon(xPoints, yPoints, i + 1);
                        } else {
                            xPoints[i + 1] = x;
                            yPoints[i + 1] = yPoints[i];
                            xPoints[i + 2] = x;
                            yPoints[i + 2] = yPoints[0];
                            g.fillPolygon(xPoints, yPoints, i + 3, fillColour);
                        }

                        xPoints[0] = x;
                        yPoints[0] = yPoints[i];
                        i = 1;
                    }
                }

                xPoints[i] = value;
                if (!wrap) {
                    if (xPoints[i] < x) {
                        xPoints[i] = x;
                    } else if (xPoints[i] > x + p.columnWidth) {
                        xPoints[i] = x + p.columnWidth;
                    }
                }
                yPoints[i] = depth;
                i++;
            } else {
                // With wrap off, values are only clamped to the column edges, so with the column
                // at 100 and width 20 a value of 130 fills out to 120.
                xPoints[i] = value;
                if (!wrap) {
                    if (xPoints[i] < x) {
                        xPoints[i] = x;
                    } else if (xPoints[i] > x + p.columnWidth) {
                        xPoints[i] = x + p.columnWidth;
                    }
                }
                yPoints[i] = depth;
                i++;
            }

        }

        // The last run is closed by two points at the last and first depths on the fill edge, or
        // on the opposite edge if the curve ended wrapped; a left fill ending inside the column
        // closes through (x, last y) and (x, first y).
        if (i > 0) {
            //only need to do one or two points, as is same x,y for both
            yPoints[i] = yPoints[i - 1];
            yPoints[i + 1] = yPoints[0];

            if (!onLeftWrap && !onRightWrap) {
                xPoints[i] = (!fillLeft) ? (x + p.columnWidth) : x;
                xPoints[i + 1] = (!fillLeft) ? (x + p.columnWidth) : x;
                g.fillPolygon(xPoints, yPoints, i + 2);
            } else if (onLeftWrap || onRightWrap) {
                xPoints[i] = (fillLeft) ? (x + p.columnWidth) : x;
                xPoints[i + 1] = (fillLeft) ? (x + p.columnWidth) : x;
                g.fillPolygon(xPoints, yPoints, i + 2, fillColour);
            }
        }
    }

    /**
     * Draws one curve in its definition's style during either the background pass, which paints
     * only the area fills of styles 1 and 2, or the foreground pass, which paints lines and
     * symbols. Styles outside 0 to 4 draw nothing.
     */
    private void drawTrace(SBGraphics g, LogDef def, Curve curve, ChartProperties cp, Chart.Mode mode,
            float x, float y, Color lineColour, BlockProperties bp, boolean mirror, boolean background) throws SQLException {
        g.setColor(lineColour);

        int style = def.getTraceStyle();

        // a mirrored trace swaps left and right fills
        if (mirror) {
            switch (style) {
                case 1:
                    style = 2;
                    break;
                case 2:
                    style = 1;
                    break;
            }
        }

        float topDepth, baseDepth;
        // bp is the block's own properties for an unsplit block; otherwise it describes one
        // section and its min and max bound the depth window.
        if (bp == block.getProp()) {
            topDepth = block.getTopDepth();
            baseDepth = block.getBaseDepth();
        } else {
            topDepth = bp.getMin();
            baseDepth = bp.getMax();
        }

        switch (style) {
            // Curve only
            case 0:
                if (!background) {
                    drawTraceLine(g, curve, x, y, cp, mode, def, block,
                            topDepth, baseDepth, p.logShift, mirror);
                }
                break;
            // Left fill in the background, curve on top unless it has the fill colour
            case 1:
                if (!background) {
                    if (!def.getLineColour().equals(def.getBackColour())) {
                        g.setColor(def.getLineColour());
                        drawTraceLine(g, curve, x, y, cp, mode, def, block,
                                topDepth, baseDepth, p.logShift, mirror);
                    }
                } else if (p.drawLithology || p.spectralFillLogAbr != null || !def.getBackColour().equals(cp.background)) {
                    // The fill is painted when its colour differs from the chart background, or
                    // when lithology or a spectral fill sits behind it; otherwise it would only
                    // repaint the background colour.
                    drawTraceFilled(g, mode, curve, x, y, mirror ? def.getMaxval() : def.getMinval(), mirror ? def.getMinval() : def.getMaxval(),
                            def.isAsLog(), cp,
                            true, def.getBackColour(), def.getWrapTrace(),
                            topDepth, baseDepth, bp.getHeight());
                }
                break;
            // Right fill in the background, curve on top unless it has the fill colour
            case 2:
                if (!background) {
                    if (!def.getLineColour().equals(def.getBackColour())) {
                        g.setColor(def.getLineColour());
                        drawTraceLine(g, curve, x, y, cp, mode, def, block,
                                topDepth, baseDepth, p.logShift, mirror);
                    }
                } else if (p.drawLithology || p.spectralFillLogAbr != null || !def.getBackColour().equals(cp.background)) {
                    drawTraceFilled(g, mode, curve, x, y, mirror ? def.getMaxval() : def.getMinval(), mirror ? def.getMinval() : def.getMaxval(),
                            def.isAsLog(), cp,
                            false, def.getBackColour(), def.getWrapTrace(),
                            topDepth, baseDepth, bp.getHeight());
                }
                break;
            //Dots only
            case 3:
                if (!background) {
                    drawTraceSymbols(g, curve, x, y, cp, mode, def, topDepth, baseDepth, mirror);
                }
                break;
            //Dots & Curve
            case 4:
                if (!background) {
                    drawTraceLine(g, curve, x, y, cp, mode, def, block,
                            topDepth, baseDepth, p.logShift, mirror);
                    drawTraceSymbols(g, curve, x, y, cp, mode, def, topDepth, baseDepth, mirror);
                }
                break;
        }
    }

    /**
     * Places a symbol at each sample in the depth window, strictly inside the column and without
     * wrapping. Tadpoles with azimuth data read azimuthCurves; other symbols, and tadpoles without
     * that data, read the raw trace with no azimuth. A position closer than symbolSize/3, about
     * 0.43 units, to the previous one in both x and y is skipped.
     */
    private void drawTraceSymbols(SBGraphics g, Curve curve, float x, float y, ChartProperties cp, Chart.Mode mode, LogDef logDef,
            float topDepth, float baseDepth, boolean mirrored) {
        g.setColor(logDef.getLineColour());
        g.setStroke(logDef.getPenWidth());

        ListIterator<Curve.CurveValue> it = curve.getTrace().listIterator();
        Float lastY = null, lastX = null;
        float symbolSize = 1.3f;
        int symbol = logDef.getSymbol();
        // The tadpole path needs an azimuthCurves entry under this curve's abbreviation, built by
        // initAzimuth during setData.
        if (symbol == 7 && azimuthCurves != null && azimuthCurves.get(curve.getAbr()) != null) {
            List<DependentCurve> list = azimuthCurves.get(curve.getAbr());
            for (Iterator<DependentCurve> dit = list.iterator(); dit.hasNext();) {
                DependentCurve dc = dit.next();
                if (dc.getTopDepth() + p.logShift < topDepth) {
                    continue;
                }

                // The first sample past the window ends the scan, which relies on depths
                // increasing along the list.
                if (dc.getTopDepth() + p.logShift > baseDepth) {
                    break;
                }

                float yPos = y + getPanelHeaderHeight(cp, mode) + block.scaleDepth(dc.getTopDepth() + (float) p.logShift);
                float xPos = x + scaleValue(dc.getValue(), mirrored ? logDef.getMaxval() : logDef.getMinval(), mirrored ? logDef.getMinval() : logDef.getMaxval(), logDef.isAsLog(), p.columnWidth);

                // lastX and lastY update even when the symbol falls outside the column, so
                // crowding is judged against the last computed position, drawn or not.
                if (lastY != null) {
                    if (Math.abs(lastY - yPos) < symbolSize / 3) {
                        if (Math.abs(lastX - xPos) < symbolSize / 3) {
                            continue;
                        }
                    }
                }

                // Symbols on or beyond either edge are not drawn.
                if (xPos > x && xPos < x + p.columnWidth) {
                    drawSymbol(g, xPos, yPos, symbol, symbolSize, dc.getDependent());
                }

                lastY = yPos;
                lastX = xPos;
            }

        } else {
            for (Curve.CurveValue val; it.hasNext();) {
                val = it.next();
                if (val.depth() + p.logShift < topDepth) {
                    continue;
                }

                if (val.depth() + p.logShift > baseDepth) {
                    break;
                }

                float yPos = y + getPanelHeaderHeight(cp, mode) + block.scaleDepth((float) val.depth() + (float) p.logShift);
                float xPos = x + scaleValue(val.value(), mirrored ? logDef.getMaxval() : logDef.getMinval(), mirrored ? logDef.getMinval() : logDef.getMaxval(), logDef.isAsLog(), p.columnWidth);

                if (lastY != null) {
                    if (Math.abs(lastY - yPos) < symbolSize / 3) {
                        if (Math.abs(lastX - xPos) < symbolSize / 3) {
                            continue;
                        }
                    }
                }

                if (xPos > x && xPos < x + p.columnWidth) {
                    drawSymbol(g, xPos, yPos, symbol, symbolSize, null);
                }

                lastY = yPos;
                lastX = xPos;
            }
        }
    }

    /**
     * Symbol codes 0 to 7 each draw a shape centred on the position and any other code draws
     * nothing. Code 7 draws a tail for the azimuth and then falls through to code 1 to draw a
     * smaller filled circle as the head.
     */
    public static void drawSymbol(SBGraphics g, float xPos, float yPos, int symbol, float symbolSize, Float azimuth) {
        switch (symbol) {
            case 0: {
                // triangle
                float[] x = new float[]{xPos, xPos + symbolSize, xPos - symbolSize},
                        y = new float[]{yPos - symbolSize, yPos + symbolSize, yPos + symbolSize};
                g.fillPolygon(x, y, 3);
                break;
            }
            case 7: {
                // tadpole
                if (azimuth != null) {
                    // Screen y grows downward, so subtracting 90 degrees points azimuth 0 up and
                    // 90 to the right: at size 1.3, azimuth 0 gives a tail 2.6 units straight up.
                    double rads = Math.toRadians(azimuth - 90.0);
                    float yLen = (float) (symbolSize * 2 * Math.sin(rads));
                    float xLen = (float) ((symbolSize * 2 * Math.cos(rads)));

                    g.drawLine(xPos, yPos, (xPos + xLen), (yPos + yLen));
                }
                // The head shrinks to three quarters, 1.3 becoming a radius of 0.975, before the
                // circle case draws it.
                symbolSize *= 0.75f;
                // falls through to draw the head as a smaller circle
            }
            case 1: {
                // generate circle
                g.fillEllipse(xPos - symbolSize, yPos - symbolSize, symbolSize * 2, symbolSize * 2, null);
                break;
            }
            case 2: {
                // generate square
                g.fillRect(xPos - symbolSize, yPos - symbolSize, symbolSize * 2, symbolSize * 2);
                break;
            }
            case 3: {
                // generate diamond
                float[] x = new float[]{xPos, xPos + (symbolSize), xPos, xPos - (symbolSize)},
                        y = new float[]{yPos - (symbolSize), yPos, yPos + (symbolSize), yPos};
                g.fillPolygon(x, y, 4);
                break;
            }
            case 4: {
                // x shape
                g.drawLine(xPos - symbolSize, yPos - symbolSize, xPos + symbolSize, yPos + symbolSize);
                g.drawLine(xPos + symbolSize, yPos - symbolSize, xPos - symbolSize, yPos + symbolSize);
                break;
            }
            case 5: {
                // plus shape
                g.drawLine(xPos - symbolSize, yPos, xPos + symbolSize, yPos);
                g.drawLine(xPos, yPos - symbolSize, xPos, yPos + symbolSize);
                break;
            }
            case 6: {
                // x and plus shapes combined
                g.drawLine(xPos - symbolSize, yPos - symbolSize, xPos + symbolSize, yPos + symbolSize);
                g.drawLine(xPos + symbolSize, yPos - symbolSize, xPos - symbolSize, yPos + symbolSize);
                g.drawLine(xPos - symbolSize, yPos, xPos + symbolSize, yPos);
                g.drawLine(xPos, yPos - symbolSize, xPos, yPos + symbolSize);
                break;
            }
        }
    }

    /**
     * Background pass: guides, grid, lithology or bands and area fills; no correlation points are
     * passed.
     */
    @Override
    public void drawBackground(SBGraphics g, float x, float y, ChartProperties p, BlockProperties bp, Chart.Mode mode) {
        draw(g, x, y, p, bp, mode, null, true);
    }

    /**
     * Foreground pass: lines, symbols and headers.
     */
    @Override
    public float draw(SBGraphics g, float x, float y, ChartProperties cp, BlockProperties bp, Chart.Mode mode,
            EnumMap<CorrelationType, HashSet<CorrelationPoint>> cLines) {
        return draw(g, x, y, cp, bp, mode, cLines, false);
    }

    /**
     * Shared body of both passes. It returns x plus the column width, early when the column is out
     * of view or has no definitions, so callers can place the next panel from the return value.
     */
    private float draw(SBGraphics g, float x, float y, ChartProperties cp, BlockProperties bp, Chart.Mode mode,
            EnumMap<CorrelationType, HashSet<CorrelationPoint>> cLines, boolean background) {
        // A section whose top is within 0.01 of the block top counts as the first; headers are
        // drawn only there and its visibility test starts at y.
        boolean firstOrOnly = bp == block.getProp() || Math.abs(bp.getMin() - block.getTopDepth()) < 0.01;

        // Later sections test visibility from their own scaled top, min or max depending on
        // bp.getNormal().
        if (!g.isVisible(x, firstOrOnly ? y : block.scaleDepth(bp.getNormal() ? bp.getMin() : bp.getMax()) + y,
                getWidth(bp), bp.getHeight() + getPanelHeaderHeight(cp, mode))) {
            return x + getWidth(bp);
        }

        float hdrYpos;
        // Without definitions neither pass draws anything, not even depth guides or the grid.
        if (defs == null || defs.isEmpty() || defs.get(0) == null) {
            return x + getWidth(bp);
        }
        // Header baseline: one header font size above the top of the data area; each drawn trace
        // header moves it further up.
        hdrYpos = y + getPanelHeaderHeight(cp, mode) - cp.getFontSizeHeader();

        // Depth guides are drawn only in the background pass, before the grid and fills so those
        // paint over them.
        if (p.drawDepthGuides && background) {
            drawDepthGuides(g, x, y, cp, bp, mode);
        }
        try {
            if (p.drawVerticalGrid && background) {
                // An empty gridAbr with exactly one definition grids on that definition; otherwise
                // a grid is drawn for each definition whose abbreviation matches.
                String abr = p.gridAbr;
                if (abr.isEmpty() && defs.size() == 1) {
                    abr = defs.iterator().next().getAbr();
                }
                if (!abr.isEmpty()) {
                    for (LogDef def : defs) {
                        if (def.getAbr().equals(abr)) {
                            drawVerticalGrid(g, x, y, cp, mode, bp, def.getMinval(), def.getMaxval(), def.isAsLog());
                        }
                    }
                }
            }

            float topDepth, baseDepth;
            if (bp == block.getProp()) {
                topDepth = block.getTopDepth();
                baseDepth = block.getBaseDepth();
            } else {
                topDepth = bp.getMin();
                baseDepth = bp.getMax();
            }

            // Lithology takes precedence over spectral fill and is re-read from the well on every
            // background pass.
            if (background) {
                if (p.drawLithology) {
                    initLithology();
                    PanelIntLith.drawLithology(g, x, y, cp, bp, mode, lithList, p.columnWidth, 0, block, false, null, topDepth, baseDepth, block);
                } else if (p.spectralFillLogAbr != null) {
                    drawSpectralFill(g, x, y, cp, bp, mode, p.columnWidth, block, topDepth, baseDepth, block);
                }
            }

            for (LogDef def : defs) {
                Color lineColour = (def.getLineColour() != null) ? def.getLineColour() : cp.foreground;
                g.setColor(lineColour);
                float weight = (def.getPenWidth() != 0) ? def.getPenWidth() : DEFAULT_PEN_WEIGHT;
                g.setStroke(weight);

                // found records whether the well has any curve for this definition, which decides
                // whether its header shows when hideEmptyTraceHeaders is set.
                boolean found = false;
                if (block.getWell() != null) {
                    // Every curve with the definition's abbreviation is drawn; with mirror on each
                    // one is drawn a second time reflected.
                    for (Curve trace : block.getWell().getCurveService().getCurves(def.getAbr())) {
                        found = true;
                        drawTrace(g, def, trace, cp, mode, x, y, lineColour, bp, false, background);
                        if (p.mirror) {
                            drawTrace(g, def, trace, cp, mode, x, y, lineColour, bp, true, background);
                        }
                    }
                }
                if (!background) {
                    if (mode != Chart.Mode.NO_HEADER) {
                        // Headers appear only in the first section of a split block.
                        if (bp == block.getProp() || Math.abs(bp.getMin() - block.getTopDepth()) < 0.01) {
                            // Template blocks always show headers, since they have no curves to
                            // find.
                            if (!p.hideEmptyTraceHeaders || found || block.getWell() == null) {
                                float minval = def.getMinval(), maxval = def.getMaxval();
                                String tracetitle = def.getTitle(), units = def.getUnits();
                                Color hdrColour = def.getLineColour();
                                g.setColor(hdrColour);
                                // Filled styles get a 1.5-unit bar in the fill colour under the
                                // header; other styles get a line in the curve colour.
                                if (def.getTraceStyle() == 1
                                        || def.getTraceStyle() == 2) {
                                    g.fillRect(x, hdrYpos, p.columnWidth, 1.5f, def.getBackColour());
                                } else {
                                    g.drawLine(x, hdrYpos, x + p.columnWidth, hdrYpos);
                                }

                                g.setFont(cp.font, Font.PLAIN, cp.getFontSizePanel());
                                g.setColor(cp.foreground);
                                float fontTiny = cp.getFontSizeSmall();
                                // The title sits one and three quarter small font heights above
                                // the baseline and the units half a small font height above it, on
                                // the same row as the min and max labels.
                                g.drawString(tracetitle,
                                        x,
                                        hdrYpos - (fontTiny * 1.75f),
                                        getWidth(bp), 0, true);
                                g.setFont(cp.font, Font.PLAIN, fontTiny);
                                g.drawString(units,
                                        x,
                                        hdrYpos - (fontTiny / 2),
                                        getWidth(bp), 0, true);

                                // Both labels use the decimal places from getLogDp so they match.
                                int dp = getLogDp(minval, maxval);
                                String minstrg = SB.floatString(minval, dp).trim(),
                                        maxstrg = SB.floatString(maxval, dp).trim();
                                // Mirrored headers show both directions: min 0 and max 150 become
                                // 0/150 on the left and 150/0 on the right.
                                if (p.mirror) {
                                    String minTmp = minstrg;
                                    minstrg += "/" + maxstrg;
                                    maxstrg = maxstrg += "/" + minTmp;
                                }

                                g.drawString(minstrg, x + 0.8f, hdrYpos - (fontTiny / 2));
                                g.drawString(maxstrg,
                                        (x + p.columnWidth) - g.stringWidth(maxstrg) - 0.8f,
                                        hdrYpos - (fontTiny / 2));
                                // The next definition's header sits 3.25 small font heights
                                // higher, 6.5 units for a small font of 2.
                                hdrYpos -= fontTiny * 3.25f;
                            }
                        }
                    }
                }
            }
        } catch (SQLException | RuntimeException e) {
            // Any SQL or runtime error from either pass goes to handleException, and draw still
            // returns the column's right edge.
            handleException(g, x, y, cp, bp, e);
        }
        return x + p.columnWidth;
    }

    /**
     * Rebuilds the definition list: from the properties map when it has entries, with null values
     * looked up by abbreviation and dropped if not found; otherwise one definition per distinct
     * curve abbreviation in the well, or an empty list for a template block. It then sorts the
     * list and rebuilds spectral fill and azimuth data, so draw shows nothing until this has run.
     */
    @Override
    public void setData(ChartProperties cp, double[][] sections) throws SQLException {
        if (defs != null) {
            // The old list is emptied as well as replaced, so anything still holding the old
            // reference sees it empty.
            defs.clear();
        }
        if (p.defs == null || p.defs.isEmpty()) {
            if (block.getWell() != null) {
                defs = new LinkedList<>();
                synchronized (defs) {
                    for (Curve wellTrace : block.getWell().getCurveService().getCurves()) {
                        LogDef logDef = getDb().getLogDef(wellTrace.getAbr());
                        // contains relies on LogDef equality, so an abbreviation shared by several
                        // curves adds one definition.
                        if (!defs.contains(logDef)) {
                            defs.add(logDef);
                        }
                    }
                }
            } else {
                defs = getTemplateDefs();
            }
        } else {
            defs = new LinkedList<>();
            synchronized (defs) {
                for (Map.Entry<String, LogDef> entry : p.getDefs().entrySet()) {
                    if (entry.getValue() != null) {
                        defs.add(entry.getValue());
                    } else {
                        LogDef ld = getDb().getLogDef(entry.getKey());
                        if (ld != null) {
                            defs.add(ld);
                        }
                    }
                }
            }
        }
        if (defs != null) {
            // Reverse of LogDef's natural order; traces are drawn in this order, later ones on
            // top, and headers stack upward in it.
            Collections.sort(defs, Collections.reverseOrder());
        }

        if (p.spectralFillLogAbr != null) {
            // Nulling first makes initSpectralFill rebuild instead of returning at once.
            spectralFill = null;
            initSpectralFill();
        }
        if (p.azimuthAbr != null) {
            // Existing azimuthCurves entries are replaced by key but not cleared, and an SQL error
            // here propagates to the caller.
            initAzimuth();
        }
    }

    /**
     * Picks decimal places for header labels: about 2 minus log10 of each magnitude, floored at 0
     * with a zero treated as 100, then more places, up to 5, while either value passed through
     * SB.floatString and parsed back differs from it by more than 0.009. Bounds 0.2 and 150 start
     * at 2, from 2.7 for 0.2 and 0 for 150.
     */
    private int getLogDp(float minval, float maxval) {
        int dp = (int) Math.max(
                Math.max(0, 2 - Math.log10(Math.abs(minval) > 0 ? Math.abs(minval) : 100)),
                (int) Math.max(0, 2 - Math.log10(Math.abs(maxval) > 0 ? Math.abs(maxval) : 100)));
        float minvalParsed = Float.parseFloat(SB.floatString(minval, dp).trim()),
                maxvalParsed = Float.parseFloat(SB.floatString(maxval, dp).trim());

        while ((Math.abs(minvalParsed - minval) > 0.009
                || Math.abs(maxvalParsed - maxval) > 0.009) && dp < 5) {
            dp++;
            minvalParsed = Float.parseFloat(SB.floatString(minval, dp).trim());
            maxvalParsed = Float.parseFloat(SB.floatString(maxval, dp).trim());
        }
        return dp;
    }

    @Override
    protected String getCaption() {
        return "Wireline Logs";
    }

    /**
     * Lithology wins the subcaption; the fill caption appears only once bands exist, and otherwise
     * the result is null.
     */
    @Override
    protected String getSubCaption() {
        String subCaption = null;
        if (p.drawLithology) {
            subCaption = "with Lithology";
        } else if (p.spectralFillLogAbr != null && spectralFill != null && !spectralFill.isEmpty()) {
            subCaption = "colour fill: " + p.spectralFillLogAbr;
        }
        return subCaption;
    }

    /**
     * Always a new empty list, so template blocks draw no traces.
     */
    private List<LogDef> getTemplateDefs() {
        List<LogDef> l = new LinkedList<>();
        return l;
    }

    /**
     * Draws light grey horizontal lines every depthGuideInterval from the first multiple at or
     * below both the window top and the well's SB depth, plus an accent line at that SB depth when
     * it is positive and below the top. The stepping loops only end when the interval is positive.
     */
    private void drawDepthGuides(SBGraphics g, float x, float y, ChartProperties cp, BlockProperties bp, Chart.Mode mode) {
        int startDepth = p.depthGuideInterval;
        float topDepth = (bp == block.getProp()) ? block.getTopDepth() : bp.getMin();
        float hdr = y + getPanelHeaderHeight(cp, mode);

        // scroll through startdepth till we have the first that is on or under the top of the block
        while (startDepth < topDepth) {
            // With an interval of 50 and a top of 1234 the first guide lands at 1250.
            startDepth += p.depthGuideInterval;
        }

        // do the same for the well header's SB depth, and mark that depth
        if (block.getWell() != null && block.getWell().getHeader() != null) {
            while (startDepth < block.getWell().getHeader().getSBDepth()) {
                startDepth += p.depthGuideInterval;
            }
            if (block.getWell().getHeader().getSBDepth() > 0
                    && block.getWell().getHeader().getSBDepth() > topDepth) {
                g.setColor(cp.accent);
                g.setStroke(0.2f);
                float sbYPos = hdr + block.scaleDepth(block.getWell().getHeader().getSBDepth());
                // The SB depth line spans the whole panel width in the accent colour at weight
                // 0.2.
                g.drawLine(x, sbYPos, x + getWidth(bp), sbYPos);
            }
        }

        g.setColor(Color.LIGHT_GRAY);
        g.setStroke(0.1f);

        float yPos = hdr + block.scaleDepth(startDepth);
        float baseDepth = block.getBaseDepth();
        // Guides stop at the bottom of this section's drawn height or at the block's base depth,
        // whichever comes first.
        while ((yPos < hdr + bp.getHeight()) && (startDepth < baseDepth)) {
            g.drawLine(x, yPos, x + p.columnWidth, yPos);
            startDepth += p.depthGuideInterval;
            yPos = hdr + block.scaleDepth(startDepth);
        }
    }

    /**
     * Draws vertical grid lines for one definition's scale: on a linear scale at the step from
     * CalcGridInterval, centred on zero when the range spans it; on a log scale at steps that grow
     * tenfold each decade. Nothing is drawn for a range under 0.0001 wide, or on a log scale when
     * minval is 0.
     */
    private void drawVerticalGrid(SBGraphics g, float x, float y, ChartProperties cp, Chart.Mode mode,
            BlockProperties bp, float minval, float maxval, boolean aslog) {
        float top = y + getPanelHeaderHeight(cp, mode),
                base = top + bp.getHeight(),
                right = (x + p.columnWidth);

        g.setColor(Color.LIGHT_GRAY);
        g.setStroke(DEFAULT_PEN_WEIGHT);

        if (!aslog) {
            float x1, x2, intervalWidth, scaleWidth, xMid;

            scaleWidth = Math.abs(maxval - minval);
            if (scaleWidth < 0.0001) {
                return;
            }   // avoid divide by zero errors

            // Find size of vertical grid spacing in data units
            intervalWidth = sign(maxval - minval) * CalcGridInterval(maxval, minval);

            // number of grid intervals across the scale, and screen units per data unit
            int nInts = (int) Math.floor(scaleWidth / Math.abs(intervalWidth));
            // The sign of the range is in both intervalWidth and xScale, so their product is
            // positive: min 150 and max 0 in a width of 30 give intervalWidth -50 and xScale -0.2,
            // one line every 10 units.
            float xScale = p.columnWidth / sign(maxval - minval) / scaleWidth;

            // For -50 to 100 in a width of 30 the step is 50, the zero line sits 10 units in, and
            // lines repeat every 10 units both ways, with those outside the column skipped by
            // InRange.
            if ((maxval > 0) && (minval < 0)) {
                xMid = x + ((0 - minval) * xScale); // zero point on screen
                g.drawLine(xMid, top, xMid, base);

                for (int i = 0; i < nInts + 1; i++) {
                    float xval = intervalWidth * i;
                    x1 = xMid + xval * xScale;
                    x2 = xMid - xval * xScale;
                    if (InRange(x1, x, right)) {
                        g.drawLine(x1, top, x1, base);
                    }
                    if (InRange(x2, x, right)) {
                        g.drawLine(x2, top, x2, base);
                    }
                }
            } else {
                // Min 0, max 150 and width 30 give a step of 50 over 3 intervals and lines at 0,
                // 10, 20 and 30 units across.
                for (int i = 0; i < nInts + 1; i++) {
                    float xval = intervalWidth * i;
                    x1 = x + xval * xScale;
                    if (InRange(x1, x, right)) {
                        g.drawLine(x1, top, x1, base);
                    }
                }
            }
        } else {    // AS LOG
            if (minval != 0.0f) {
                if (Math.abs(maxval - minval) < 0.0001) {
                    return;
                }   // avoid divide by zero errors

                float logmin = (float) Math.log10(minval),
                        logmax = (float) Math.log10(maxval),
                        xScale = p.columnWidth / (logmax - logmin),
                        xInc;
                float x1;
                int intVal, nIter = 0;
                // Below 1 the step is the first power of ten at which minval scaled up reaches 1,
                // so 0.2 gives 0.1; from 1 up it is ten to the number of digits minus one, so 20
                // gives 10.
                if (logmin < 0) {
                    while ((intVal = (int) (minval * Math.pow(10, nIter))) <= 0) {
                        nIter++;
                    }
                    xInc = (float) (1.0 / Math.pow(10, nIter));
                } else {
                    while ((intVal = (int) (minval / Math.pow(10, nIter))) > 0) {
                        nIter++;
                    }
                    xInc = (float) Math.pow(10, nIter - 1);
                }
                float logVal = minval;
                // Lines start one step above minval and the step grows tenfold once a line reaches
                // ten times it: from 20 the lines fall at 30, 40 and on to 100, then 200, 300 and
                // onward.
                while (logVal < maxval) {
                    logVal += xInc;
                    x1 = (float) (x + xScale * (Math.log10(logVal) - logmin));
                    g.drawLine(x1, top, x1, base);

                    // step up a decade once the value reaches the next power of ten
                    int toDP = (int) (logVal / (xInc * 10.0));
                    if (toDP > 0) {
                        xInc *= 10;
                    }
                }
            }
        }
    }

    /**
     * Returns -1 only for negative input; zero gives 1.
     */
    private float sign(float x) {
        float t = 1;
        if (x < 0.0) {
            t = -1;
        }
        return t;
    }

    // Finds grid interval for linear values
    float CalcGridInterval(float xmin, float xmax) {
        // The tests run from widest to narrowest and each later match overwrites the step, so the
        // narrowest threshold the width fits wins: 150 gives 50, 7 gives 2, 0.8 gives 0.25, and
        // anything over 20000 keeps 2000. Argument order does not matter as only the absolute
        // difference is used.
        float xWidth;
        float dx;
        xWidth = Math.abs(xmax - xmin);
        dx = 2000;
        if (xWidth <= 20000) {
            dx = 1000;
        }
        if (xWidth <= 1000) {
            dx = 200;
        }
        if (xWidth <= 600) {
            dx = 150;
        }
        if (xWidth <= 500) {
            dx = 100;
        }
        if (xWidth <= 300) {
            dx = 50;
        }
        if (xWidth <= 100) {
            dx = 20;
        }
        if (xWidth <= 60) {
            dx = 15;
        }
        if (xWidth <= 50) {
            dx = 10;
        }
        if (xWidth <= 30) {
            dx = 5;
        }
        if (xWidth <= 10) {
            dx = 2;
        }
        if (xWidth <= 6) {
            dx = 1.5f;
        }
        if (xWidth <= 5) {
            dx = 1;
        }
        if (xWidth <= 3) {
            dx = 0.5f;
        }
        if (xWidth <= 1) {
            dx = 0.25f;
        }
        return dx;
    }

    // Tests to see if tested value is within range to be drawn
    boolean InRange(float xval, float x1, float x2) {
        // Bounds may come in either order and both ends count as inside.
        boolean isOK;
        float xmin, xmax;
        isOK = false;
        xmin = Math.min(x1, x2);
        xmax = Math.max(x1, x2);
        if ((xval <= xmax) && (xval >= xmin)) {
            isOK = true;
        }
        return isOK;
    }

    /**
     * The panel is always one column wide, whatever section is drawn.
     */
    @Override
    public float getWidth(BlockProperties bp) {
        return p.columnWidth;
    }

    @Override
    public Object getObject(float x, float y, ChartProperties cp, BlockProperties bp, float zoom) {
        return "Wireline Log Panel";
    }

    /**
     * Null outside the block's depth range, so no tooltip shows there; otherwise the depth string
     * in the block's units.
     */
    @Override
    public String getTooltip(float x, float y, ChartProperties cp, BlockProperties bp, float zoom) {
        float depth = block.getDepth(y, bp);
        if (depth < block.getTopDepth() || depth > block.getBaseDepth()) {
            return null;
        }
        return SB.getDepthString(depth, block.getProp().getUnits(), 2);
    }

    // pen styles: 0 solid, 1 dotted, 2 dashed; wrapped sections use the alternate stroke
    private static void setStroke(SBGraphics g, int style, boolean wrapping, float weight) {
        // Unknown pen styles leave the stroke as it was. Dotted strokes always use DOT_WEIGHT; for
        // wrapped runs solid and dashed lines turn dotted and dotted ones dashed, so wrapped
        // stretches look different from the rest.
        if (!wrapping) {
            switch (style) {
                case 0:
                    g.setStroke(weight);
                    break;
                case 1:
                    g.setDotStroke(DOT_WEIGHT);
                    break;
                case 2:
                    g.setDashStroke(weight);
                    break;
                default:
                    break;
            }
        } else {
            switch (style) {
                case 0:
                case 2:
                    g.setDotStroke(DOT_WEIGHT);
                    break;
                case 1:
                    g.setDashStroke(weight);
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Returns the offset from the column's left edge. Linear: (value minus min) times width over
     * range when min is below max, else (min minus value) times it, so min 0, max 150 and width 30
     * place 75 at 15, while min 150 and max 0 place 30 at 24. Log scale does the same in log10
     * space: min 0.2, max 2000 and width 40 give 10 units per decade and place 2 at 10.
     */
    static float scaleValue(double value, float minVal, float maxVal, boolean logScale, float colWidth) {
        float lhs = minVal;
        double retval;

        final boolean leftRightIncrease = (minVal < maxVal);

        final float scale;
        if (!logScale) {
            final float range = Math.max(minVal, maxVal) - Math.min(minVal, maxVal);
            scale = colWidth / range;
            retval = value * scale;
        } else {
            Double logVal = Math.log10(value);
            // A zero value gives negative infinity and a negative one NaN; both map to 0, the left
            // edge.
            if (logVal.isInfinite() || logVal.isNaN()) {
                return 0;
            }
            final float logMinVal = (float) Math.log10(minVal);
            final float logMaxVal = (float) Math.log10(maxVal);
            final float range = Math.max(logMinVal, logMaxVal) - Math.min(logMinVal, logMaxVal);
            scale = colWidth / range;
            retval = ((float) Math.log10(value)) * scale;
            lhs = (float) Math.log10(lhs);
        }

        if (leftRightIncrease) {
            retval += (0 - lhs) * scale;
        } else {
            retval = (lhs * scale) - retval;
        }

        return (float) retval;
    }

    /**
     * Lists the configured abbreviations after the caption in the map's iteration order, or just
     * the caption when no definitions map is set.
     */
    @Override
    public String toString() {
        String string = "Wireline Logs";
        if (p == null || p.defs == null) {
            return string;
        }
        string += " - ";
        boolean first = true;
        for (String def : p.getDefs().keySet()) {
            if (!first) {
                string += ", ";
            }
            first = false;
            string += def;
        }
        return string;
    }

    /**
     * Template blocks always report data, and with lithology on any lithology interval counts.
     * Otherwise, when the definitions built by setData cover exactly the configured abbreviations,
     * one of them having a curve that overlaps the block counts; in every other case any
     * overlapping curve does. The depth test uses the whole block, not bp.
     */
    @Override
    public boolean hasData(BlockProperties bp) {
        if (block.getWell() == null) {
            return true;
        }
        try {
            if (p.drawLithology && block.getWell() != null && !block.getWell().getLithIntervals().isEmpty()) {
                return true;
            }
        } catch (SQLException sql) {
            // An SQL error here is printed and the curve checks still run.
            sql.printStackTrace();
        }
        if (defs == null) {
            return false;
        }
        // Locks the list object; setData holds the lock of the new list while filling it.
        synchronized (defs) {
            if (defs == null || defs.isEmpty() || defs.get(0) == null) {
                return false;
            }
            HashSet<String> abrs = new HashSet<>();
            for (LogDef def : defs) {
                abrs.add(def.getAbr());
            }
            // The sets differ when a configured abbreviation had no definition or no map is set,
            // which sends the check to any curve at all.
            if (p.defs != null && abrs.equals(p.defs.keySet())) {
                boolean hasOne = false;
                for (LogDef def : defs) {
                    hasOne = checkCurveRange(def, bp);
                    if (hasOne) {
                        break;
                    }
                }
                return hasOne;
            }
        }
        return checkCurveRange(null, bp);
    }

    /**
     * Inclusive overlap against the whole block: a curve from 1900 to 2500 overlaps a block from
     * 1000 to 2000. Curves missing either depth are ignored, a null def accepts every
     * abbreviation, and a suppressed SQL error is printed and counts as no overlap.
     */
    private boolean checkCurveRange(LogDef def, BlockProperties bp) {
        boolean hasOne = false;
        try {
            // if any curve lies within this range, then definitely return true
            List<Curve> curves = block.getWell().getCurveService().getCurves();
            for (Curve wellTrace : curves) {
                if (def != null && !wellTrace.getAbr().equals(def.getAbr())) {
                    continue;
                }
                if (wellTrace.getTopDepth() == null || wellTrace.getBaseDepth() == null) {
                    continue;
                }
                if (wellTrace.getTopDepth() <= block.getBaseDepth()
                        && wellTrace.getBaseDepth() >= block.getTopDepth()) {
                    hasOne = true;
                    break;
                }
            }
        } catch (SuppressedSQLException sql) {
            sql.printStackTrace();
        }
        return hasOne;
    }
    
    /**
     * Upper asks for the shallowest top of any curve matching a definition, otherwise the deepest
     * base; null when nothing matches. It reads the well without a null check, so it needs a block
     * with a well.
     */
    @Override
    public Float getDataBound(boolean upper) {
        if (defs == null || defs.isEmpty()) {
            return null;
        }
        Double bound = null;
        List<Curve> curves = block.getWell().getCurveService().getCurves();
        for (LogDef def : defs) {
            for (Curve wellTrace : curves) {
                if (wellTrace.getAbr().equals(def.getAbr())) {
                    if (wellTrace.getTopDepth() == null || wellTrace.getBaseDepth() == null) {
                        continue;
                    }
                    double val = upper ? wellTrace.getTopDepth() : wellTrace.getBaseDepth();
                    if (bound == null || (upper && val < bound) || (!upper && val > bound)) {
                        bound = val;
                    }
                }
            }
        }
        return (bound != null) ? (float) (double) bound: null;
    }

    /**
     * Asks the workspace copy of the well to load curves for each definition, and lithology when
     * it is drawn, adding code 23 when the well has a curve to show and code 21 once lithology is
     * filled. defs must already be built by setData.
     */
    @Override
    public void fillWorkspaceWellData(SBdb ws, Set<Integer> dataTypes) throws SQLException, SBException {
        WsWell wsWell = (WsWell) ws.getWell(block.getWell().getWellID());
        for (LogDef def : defs) {
            wsWell.fillCurves(def.getAbr());
        }
        // With no definitions map any curve counts; otherwise only curves under a configured
        // abbreviation.
        boolean hasCurves = block.getWell().getCurveService().getCurves().stream()
                .anyMatch(curve -> p.defs == null || p.defs.containsKey(curve.getAbr()));
        if (hasCurves) {
            dataTypes.add(23);
        }
        if (p.drawLithology) {
            initLithology();
            if (lithList != null) {
                wsWell.fillLithology(lithList);
                dataTypes.add(21);
            }
        }
    }

    /**
     * Paints each band as a rectangle across the column clipped to the depth window; bands wholly
     * above it are skipped and the first band starting below it ends the loop, which relies on
     * bands being ordered by depth. The graphics colour is restored afterwards.
     */
    private void drawSpectralFill(SBGraphics g, float x, float y, ChartProperties cp,
            BlockProperties bp, Chart.Mode mode, float columnWidth,
            WellBlock wellBlock, float topDepth, float baseDepth, ChartBlock block) {
        if (spectralFill == null) {
            return;
        }

        Color origColor = g.getColor();
        float colTop = y + getPanelHeaderHeight(cp, mode, block);

        for (SpectralFillInterval interval : spectralFill) {
            if (interval.getTopDepth() > baseDepth) {
                break;  // can end once deeper than block to draw
            }
            float yTop = colTop + wellBlock.scaleDepth(interval.getTopDepth());
            if (interval.getTopDepth() < topDepth) {
                if (interval.getBaseDepth() < topDepth) {
                    continue;
                }
                yTop = colTop + wellBlock.scaleDepth(topDepth);
            }

            float yBase = colTop + wellBlock.scaleDepth(interval.getBaseDepth());
            if (interval.getBaseDepth() > baseDepth) {
                yBase = colTop + wellBlock.scaleDepth(baseDepth);
            }

            // Swapped so the rectangle has a positive height whichever way scaleDepth runs.
            if (yTop > yBase) {
                float temp = yTop;
                yTop = yBase;
                yBase = temp;
            }

            float[] xPoints = new float[]{x, x + columnWidth, x + columnWidth, x},
                    yPoints = new float[]{yTop, yTop, yBase, yBase};
            // Only rectangles that fall in the visible area are filled.
            if (g.isVisible(xPoints[0], yPoints[0], xPoints[1] - xPoints[0], yPoints[2] - yPoints[1])) {
                g.setColor(interval.colour);
                g.fillPolygon(xPoints, yPoints, xPoints.length, interval.colour);
            }
        }
        g.setColor(origColor);
    }

    /**
     * A curve list change only flags the panel and tells its listeners; definitions and bands are
     * rebuilt when setData next runs.
     */
    @Override
    public void curveListUpdated() {
        setDataChanged();
        notifyListeners();
    }
}

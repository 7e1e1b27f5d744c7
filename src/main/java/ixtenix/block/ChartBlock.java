package ixtenix.block;

import com.stratadata.model3.wellinterp.LOCNode;
import com.stratadata.util.depth.DepthUnits;

import java.awt.geom.Point2D;
import java.io.IOException;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.EnumMap;
import java.util.HashSet;
import java.util.List;
import java.util.Observable;
import java.util.Observer;
import java.util.Set;
import java.util.stream.Stream;

import ixtenix.core.BlockTemplate;
import ixtenix.core.Chart;
import ixtenix.core.ChartProperties;
import ixtenix.core.PanelOcc;
import ixtenix.core.PanelTemplate;
import ixtenix.correlation.CorrDrawUtils;
import ixtenix.correlation.Correlation;
import ixtenix.correlation.CorrelationLine;
import ixtenix.correlation.CorrelationType;
import ixtenix.data.ScaleConverter;
import ixtenix.graphics.SBGraphics;
import ixtenix.listener.ChartEvent;
import ixtenix.listener.ChartPropertyChangedNotification;
import ixtenix.listener.ChartUpdate;
import ixtenix.panel.ChartPanel;
import ixtenix.panel.PanelFactory;
import ixtenix.panel.PanelType;
import ixtenix.panel.SBPanel;

import model3.LOC;
import model3.SBdb;
import model3.Sample;
import model3.TVDList;
import model3.TVDepth;
import model3.TWTList;
import model3.Well;
import model3.WellInterp;

import util.SBException;
import util.SBPermissionException;
import util.exception.StackError;

/**A block made of panels side by side on one vertical scale (depth, age,
 * TWT...): well, project and scheme blocks. Observes its template, and is
 * the listener of its panels.*/
public abstract class ChartBlock extends ChartBlockBase implements Observer {

    protected BlockProperties prop;
    protected List<SBPanel> panels = new ArrayList<>();
    private float datumOffset;

    protected ChartBlock(SBdb sbdb, BlockTemplate template) {
        super(sbdb, template);
        if (template != null) {
            template.addObserver(this);
        }
    }

    /**Creates the panels of the template's panel occurrences (releasing the old ones).*/
    public void initPanels() throws SQLException, SBException {
        panels.forEach(p -> {
            p.deleteListener(this);
            p.terminate();
        });
        panels.clear();
        if (template != null) {
            for (PanelOcc occ : template.getPanels()) {
                panels.add(createPanel(template.getPanelTemplate(occ.getPanelID()), occ));
            }
        }
    }

    public SBPanel createPanel(PanelTemplate panelTemplate, PanelOcc occ) throws SQLException, SBException {
        SBPanel panel = (SBPanel) PanelFactory.createPanel(this, panelTemplate, occ);
        panel.registerListener(this);
        return panel;
    }

    @Override
    public void terminate() {
        if (template != null) {
            template.deleteObserver(this);
        }
        panels.forEach(SBPanel::terminate);
        super.terminate();
    }

    public List<SBPanel> getPanels() {
        return panels;
    }

    @Override
    public Stream<ChartPanel> members() {
        return panels.stream().map(ChartPanel.class::cast);
    }

    public BlockProperties getProp() {
        return prop;
    }

    public void setProperties(BlockProperties prop) {
        BlockProperties.ScaleType old = this.prop != null ? this.prop.getScaleType() : null;
        this.prop = prop;
        prop.calcHeight();
        setPropertyChanged(new ChartPropertyChangedNotification(old, prop.getScaleType()));
        notifyListeners();
    }

    @Override
    public String getProperties() {
        return prop != null ? prop.getProperties() : null;
    }

    /**Moves the observation of the well's interpretation to the new one.*/
    @Override
    public void setInterpID(int interpID) throws SQLException, SBException {
        WellInterp old = getInterp();
        super.setInterpID(interpID);
        WellInterp interp = getInterp();
        if (old != interp) {
            if (old != null) {
                old.deleteWeakObserver(this);
            }
            if (interp != null) {
                interp.addWeakObserver(this);
            }
        }
    }

    public void setUnits(DepthUnits units) {
        prop.setUnits(units);
        setPropertyChanged();
        notifyListeners();
    }

    public float getScale() {
        return prop.getScale();
    }

    public void setScale(float scale) {
        prop.setScale(scale);
        prop.calcHeight();
    }

    /**@return height of the data area in mm.*/
    public float getHeight() {
        return prop.calcHeight();
    }

    public float getDatumOffset() {
        return datumOffset;
    }

    public void setDatumOffset(float datumOffset) {
        this.datumOffset = datumOffset;
    }

    /**@return the measured depth at the top (or base) of the displayed range.*/
    public float getMDLimit(boolean top) {
        return getScaleConverter(getWell())
            .getScaleLimitAsMeasuredDepth(top ? IBlockProperties.ScaleLimitType.MIN : IBlockProperties.ScaleLimitType.MAX)
            .orElse((double) (top ? prop.getMin() : prop.getMax())).floatValue();
    }

    public WellInterp getInterp() {
        return getInterp(getWell());
    }

    /**@return the block's interpretation of the well, or null.*/
    public WellInterp getInterp(Well well) {
        try {
            return well != null ? well.getInterp(getInterpID()) : null;
        } catch (SBException e) {
            return null;
        }
    }

    public TVDList getTVDList() {
        return getTVDList(getWell());
    }

    public TVDList getTVDList(Well well) {
        try {
            return well != null ? well.getTVDlist(false) : null;
        } catch (SQLException e) {
            return null;
        }
    }

    public TWTList getTWTList(Well well) {
        try {
            return well != null ? well.getTWTlist() : null;
        } catch (SQLException e) {
            return null;
        }
    }

    public ScaleConverter getScaleConverter(Well well) {
        return new ScaleConverter(prop, getInterp(well) != null ? getInterp(well).getLOC() : null,
            getTVDList(well), getTWTList(well));
    }

    /**@return y (mm, from the top of the data area) of a measured depth.*/
    public float scaleMeasuredDepth(double depth, ScaleConverter sc) {
        return prop.scaleDepth((float) sc.convertMeasuredDepth(depth));
    }

    /**@return y of a value given in the domain of scale type (MD, age...).*/
    public float scale(float value, BlockProperties.ScaleType type, ScaleConverter sc) {
        if (type == prop.getScaleType() || type == BlockProperties.ScaleType.MD) {
            return type == prop.getScaleType() ? prop.scaleDepth(value) : scaleMeasuredDepth(value, sc);
        }
        float[] all = scaleToAll(value, type, sc);
        return all.length > 0 ? all[0] : Float.NaN;
    }

    /**@return every y at which a value of the scale type occurs (an age may
     * occur at several depths where the age model reverses).*/
    public float[] scaleToAll(double value, BlockProperties.ScaleType type, ScaleConverter sc) {
        if (type == prop.getScaleType()) {
            return new float[]{prop.scaleDepth((float) value)};
        }
        List<Double> mds = sc.toMeasuredDepths(value, type);
        float[] ys = new float[mds.size()];
        for (int i = 0; i < ys.length; i++) {
            ys[i] = scaleMeasuredDepth(mds.get(i), sc);
        }
        return ys;
    }

    /**@return a round scale giving the well about DEFAULT_HEIGHT mm: 1:500 to
     * 1:50000 for depths, mm/Ma for ages (about 150 mm for the age model).*/
    public float getDefaultScale(Well well) {
        if (prop != null && prop.getScaleType() == BlockProperties.ScaleType.AGE) {
            LOC loc = getInterp(well) != null ? getInterp(well).getLOC() : null;
            return loc != null ? SchemeBlock.calcIdealScale((float) loc.getMinAge(), (float) loc.getMaxAge()) : 10;
        }
        double[] r;
        try {
            r = getDataRange(well);
        } catch (SQLException e) {
            r = new double[]{0, 100};
        }
        double raw = (r[1] - r[0]) * 1000 / DEFAULT_HEIGHT;
        for (float s : SCALES) {
            if (s >= raw) {
                return s;
            }
        }
        return SCALES[SCALES.length - 1];
    }

    private static final float DEFAULT_HEIGHT = 200;
    private static final float[] SCALES = {500, 1000, 2000, 2500, 5000, 10000, 20000, 25000, 50000};

    /**@return {top, base} of the well's samples, else {0, TD}, else {0, 100}.*/
    private static double[] getDataRange(Well well) throws SQLException {
        double top = Double.MAX_VALUE;
        double base = -Double.MAX_VALUE;
        if (well != null) {
            for (Sample s : well.getSamples()) {
                top = Math.min(top, s.getDepth());
                base = Math.max(base, s.getDepth());
            }
        }
        if (base > top) {
            return new double[]{top, base};
        }
        return new double[]{0, well != null && well.getTD() > 0 ? well.getTD() : 100};
    }

    /**@return {top, base} of the well's data rounded for display (WellBlock.getDefaultDepthBound).*/
    public float[] getDefaultDepthBounds(Well well, float scale) throws SBException, SQLException {
        double[] r = getDataRange(well);
        char units = well != null ? well.getWellUnits() : prop.getUnits();
        return new float[]{(float) WellBlock.getDefaultDepthBound(true, r[0], r[1], units),
            (float) WellBlock.getDefaultDepthBound(false, r[0], r[1], units)};
    }

    /**@return {min, max} TVD over the measured depth range (default: the block's MD limits).*/
    public float[] getTVDLimits(Float minDepth, Float maxDepth) {
        float a = minDepth != null ? minDepth : getMDLimit(true);
        float b = maxDepth != null ? maxDepth : getMDLimit(false);
        TVDList tvd = getTVDList();
        if (tvd == null) {
            return new float[]{a, b};
        }
        List<Double> mds = new ArrayList<>(List.of((double) a, (double) b));
        tvd.getPoints().stream().map(TVDepth::getDDepth).filter(d -> d > a && d < b).forEach(mds::add);
        double[] t = mds.stream().mapToDouble(d -> tvd.getTVDwithExtrapolation(d.floatValue()).getTVDepth()).toArray();
        return new float[]{(float) Arrays.stream(t).min().getAsDouble(), (float) Arrays.stream(t).max().getAsDouble()};
    }

    /**@return {min, max} age over the measured depth range (default: the
     * age model's range); {0, 100} without an age model.*/
    public float[] getAgeLimits(Float minDepth, Float maxDepth) {
        LOC loc = getInterp() != null ? getInterp().getLOC() : null;
        if (loc == null) {
            return new float[]{0, 100};
        }
        if (minDepth == null && maxDepth == null) {
            return new float[]{(float) loc.getMinAge(), (float) loc.getMaxAge()};
        }
        double a = minDepth != null ? minDepth : loc.getMinDepth();
        double b = maxDepth != null ? maxDepth : loc.getMaxDepth();
        double lo = Math.min(loc.getAge(a, true), loc.getAge(b, false));
        double hi = Math.max(loc.getAge(a, true), loc.getAge(b, false));
        for (LOCNode n : loc.getNodes()) {
            if (n.getDepth() > a && n.getDepth() < b) {
                lo = Math.min(lo, n.getAge());
                hi = Math.max(hi, n.getAge());
            }
        }
        return new float[]{(float) lo, (float) hi};
    }

    @Override
    public float getHeaderHeight(ChartProperties cp) {
        return cp.getPanelHeaderHeight();
    }

    public float getPanelHeaderHeight(ChartProperties cp, Chart.Mode mode) {
        return mode == Chart.Mode.NO_HEADER ? 0 : getHeaderHeight(cp);
    }

    @Override
    public float getTotalHeight(ChartProperties cp, Chart.Mode mode) {
        return switch (mode) {
            case HEADER_ONLY -> getHeaderHeight(cp);
            case NO_HEADER -> getHeight();
            case NORMAL -> getHeaderHeight(cp) + getHeight();
        };
    }

    /**@return the panels drawn side by side: not overplot, with data (or
     * holding overplot panels) unless empty panels are drawn, no blank panel
     * after a blank one if adjacent blanks are hidden, and no trailing blank.*/
    List<SBPanel> getDrawnPanels(ChartProperties cp) {
        List<SBPanel> list = new ArrayList<>();
        for (SBPanel p : panels) {
            if (p.isOverplot() || !(cp.drawEmptyPanels || p.hasData(prop) || !p.getOverplotPanels(cp).isEmpty())
                || p.getWidth(prop, cp.drawEmptyPanels) < 1
                || cp.hideAdjacentBlankPanels && isBlank(p) && !list.isEmpty() && isBlank(list.get(list.size() - 1))) {
                continue;
            }
            list.add(p);
        }
        if (!list.isEmpty() && isBlank(list.get(list.size() - 1))) {
            list.remove(list.size() - 1);
        }
        return list;
    }

    private static boolean isBlank(SBPanel p) {
        return p.getPanelType() == PanelType.BLANK;
    }

    /**@return whether a panel is drawn in the column mode: HEADER_ONLY draws
     * only the frozen row header (the first getnVfreeze panels), NO_HEADER all but it.*/
    private boolean inColumn(SBPanel p, ChartProperties cp, Chart.Mode vMode) {
        return vMode == Chart.Mode.NORMAL || (panels.indexOf(p) < cp.getnVfreeze()) == (vMode == Chart.Mode.HEADER_ONLY);
    }

    @Override
    public float getWidth(ChartProperties cp) {
        float w = 0;
        for (SBPanel panel : getDrawnPanels(cp)) {
            w += panel.getWidth(prop, cp.drawEmptyPanels);
        }
        return w;
    }

    @Override
    public float getVheaderWidth(int nVfreeze, boolean drawEmpty) {
        float w = 0;
        for (int i = 0; i < Math.min(nVfreeze, panels.size()); i++) {
            SBPanel panel = panels.get(i);
            if (!panel.isOverplot() && (drawEmpty || panel.hasData(prop))) {
                w += panel.getWidth(prop);
            }
        }
        return w;
    }

    /**@return the panel at x,y (block coordinates, y below the header), or null.*/
    public ChartPanel getPanel(float x, float y, ChartProperties cp) {
        float left = 0;
        for (SBPanel panel : getDrawnPanels(cp)) {
            left += panel.getWidth(prop, cp.drawEmptyPanels);
            if (x < left) {
                return panel;
            }
        }
        return null;
    }

    /**@return x of the panel's left edge in the block, or null if not drawn.
     * With noRowHeader the block is drawn without its frozen row header
     * (vMode NO_HEADER): the row header panels are not drawn and the others move left.*/
    public Float getPanelOrigin(SBPanel panel, ChartProperties cp, boolean noRowHeader) {
        Chart.Mode vMode = noRowHeader ? Chart.Mode.NO_HEADER : Chart.Mode.NORMAL;
        float left = 0;
        for (SBPanel p : getDrawnPanels(cp)) {
            if (!inColumn(p, cp, vMode)) {
                continue;
            }
            if (p == panel) {
                return left;
            }
            left += p.getWidth(prop, cp.drawEmptyPanels);
        }
        return null;
    }

    /**@return the origin of the panel drawn at block position x,y, or null.*/
    public Point2D.Float getPanelOrigin(SBPanel panel, float x, float y, Chart.Mode mode, float xPos, ChartProperties cp) {
        Float px = getPanelOrigin(panel, cp, false);
        return px != null ? new Point2D.Float(x + px, y) : null;
    }

    @Override
    public void drawBlock(SBGraphics g, float x, float y, ChartProperties cp, Chart.Mode hMode, Chart.Mode vMode) {
        draw(g, x, y, cp, hMode, correlationPoints, vMode);
    }

    /**Draws the block; returns the x of its right edge.*/
    abstract float draw(SBGraphics g, float x, float y, ChartProperties cp, Chart.Mode mode,
        EnumMap<CorrelationType, HashSet<CorrelationPoint>> cLines, Chart.Mode vMode);

    /**Draws the panels from x, with their frames, sub-headers and the
     * correlation lines across the panels that do not draw them themselves;
     * returns the x of the right edge.*/
    float drawPanels(SBGraphics g, float x, float y, ChartProperties cp, Chart.Mode mode,
        EnumMap<CorrelationType, HashSet<CorrelationPoint>> cLines, Chart.Mode vMode) {
        List<SBPanel> drawn = getDrawnPanels(cp).stream().filter(p -> inColumn(p, cp, vMode)).toList();
        float[] left = new float[drawn.size() + 1];
        left[0] = x;
        for (int i = 0; i < drawn.size(); i++) {
            left[i + 1] = left[i] + drawn.get(i).getWidth(prop, cp.drawEmptyPanels);
            drawn.get(i).drawBackground(g, left[i], y, cp, prop, mode);
        }
        if (mode != Chart.Mode.HEADER_ONLY && cLines != null) {
            cLines.forEach((type, points) -> {
                int start = 0;
                for (int i = 0; i <= drawn.size(); i++) {
                    if (i == drawn.size() || drawn.get(i).drawsLines(type)) {
                        if (left[i] > left[start]) {
                            drawCorrelationLines(g, left[start], left[i], y, cp, mode, points);
                        }
                        start = i + 1;
                    }
                }
            });
        }
        for (int i = 0; i < drawn.size(); i++) {
            SBPanel panel = drawn.get(i);
            panel.draw(g, left[i], y, cp, prop, mode, cLines);
            if (mode != Chart.Mode.NO_HEADER) {
                panel.drawFrame(g, left[i], y, cp, this, panel.getTemplatedCaption(cp, prop), panel.getTemplatedSubCaption(cp));
                panel.drawSubHeader(g, left[i], y, cp, prop);
            } else {
                panel.drawOutline(g, left[i], y, cp, prop, mode);
            }
        }
        return left[drawn.size()];
    }

    /**Draws correlation points as lines from x1 to x2 (y is the block top).*/
    void drawCorrelationLines(SBGraphics g, float x1, float x2, float y, ChartProperties cp, Chart.Mode mode,
        HashSet<CorrelationPoint> lines) {
        float top = y + getPanelHeaderHeight(cp, mode);
        for (CorrelationPoint p : lines) {
            float yp = top + p.ypos();
            if (p.line().getStyle().getBnd() == null) {
                CorrDrawUtils.drawCorrelationLine(g, p.line(), x1, x2, yp, yp, null, false, cp, p.bnd(), p.bnd());
            } else {
                CorrDrawUtils.drawCorrelationLine(g, p.line(), x1, x2, yp, yp, null, false, cp);
            }
        }
    }

    /**@return the points of one line placed in this block, or null.*/
    public Collection<CorrelationPoint> getYPos(CorrelationLine line) {
        HashSet<CorrelationPoint> points = correlationPoints.get(line.getCorrelationType());
        if (points == null) {
            return null;
        }
        List<CorrelationPoint> found = points.stream().filter(p -> p.line() == line).toList();
        return found.isEmpty() ? null : found;
    }

    /**@return where a line meets the block (y from the top of the data
     * area), or null if it does not.*/
    public Collection<CorrelationPoint> getYPos(CorrelationLine line, boolean visibleOnly, boolean useBlockInterp,
        ChartProperties cp, int maxUnconfidence, boolean correlateRangedIntervals) throws SQLException, SBException {
        return null;
    }

    @Override
    public void addCorrelationData(Correlation c, ChartProperties cp) throws SQLException, SBException {
        if (c.getLines() == null) {
            return;
        }
        for (CorrelationLine line : c.getLines()) {
            Collection<CorrelationPoint> points = getYPos(line, c.getVisibleOnly(), c.getUseBlockInterp(), cp,
                c.getMaxUnconfidence(), c.getCorrelateRangedIntervals());
            if (points != null) {
                correlationPoints.computeIfAbsent(line.getCorrelationType(), t -> new HashSet<>()).addAll(points);
            }
        }
    }

    @Override
    public Set<CorrelationLine> getCorrelationLines(Correlation c, ChartProperties cp) throws SQLException, SBException {
        return null;
    }

    @Override
    public void setData(ChartProperties cp) throws SBException, SQLException, IOException {
        for (SBPanel panel : panels) {
            panel.setData(cp, null);
        }
    }

    @Override
    public void prepareData(ChartUpdate update) {
    }

    /**Sets the data of the block itself (it is the last node of the event path).*/
    @Override
    public void setData(ChartEvent e, ChartUpdate update) throws SBException, SQLException, IOException {
        setData(update.getChartProperties());
    }

    /**A panel's properties changed: re-layout.*/
    public void setPropertyChanged(SBPanel panel) {
        super.setPropertyChanged((Object) panel);
    }

    /**The template changed: rebuilds the panels if its occurrences differ
     * from the block's, and re-lays the block out (with its data); anything
     * else observed (well, interpretation) reloads the data.*/
    @Override
    public void update(Observable o, Object arg) {
        if (o == template) {
            if (!getPanelOccs().equals(template.getPanels())) {
                try {
                    initPanels();
                } catch (SQLException | SBException e) {
                    StackError.showStackError("Error rebuilding the panels of " + this, e);
                }
            }
            setPropertyChanged();
        } else {
            setDataChanged();
        }
        notifyListeners();
    }

    private List<PanelOcc> getPanelOccs() {
        return panels.stream().map(SBPanel::getPanelOcc).toList();
    }

    /**Replaces a panel by one made from another template (keeping its occurrence).*/
    public void replacePanel(SBPanel panel, PanelTemplate newTemplate) throws SQLException, SBException {
        int i = panels.indexOf(panel);
        if (i < 0) {
            throw new IllegalArgumentException("Panel not in block: " + panel);
        }
        PanelOcc occ = panel.getPanelOcc();
        SBPanel replacement = createPanel(newTemplate, new PanelOcc(newTemplate.getID(), occ.getInterpID(),
            occ.getCaption(), occ.getSubCaption(), occ.getCapOrient(), occ.getSchID()));
        panel.deleteListener(this);
        panel.terminate();
        panels.set(i, replacement);
        setPropertyChanged(replacement);
        notifyListeners();
    }

    /**Writes the block's panel occurrences to its template if they differ
     * (BlockTemplate.updatePanels, which tells the template's observers);
     * clears the local changes; with notify the observers are told anyway.*/
    public void updateTemplate(SBdb sbdb, boolean notify) throws SQLException, SBException, SBPermissionException {
        List<PanelOcc> occs = getPanelOccs();
        if (!occs.equals(template.getPanels())) {
            template.updatePanels(sbdb, BlockTemplate.createPanelOccUpdates(occs));
        } else if (notify) {
            template.notifyObservers();
        }
        localChanges = false;
    }

    /**Makes t the block's template (observed instead of the old one).*/
    public void setTemplate(BlockTemplate t) {
        if (template != null) {
            template.deleteObserver(this);
        }
        template = t;
        if (t != null) {
            t.addObserver(this);
        }
    }

    /**Copies the well data the panels need into a workspace.*/
    public void fillWorkspaceWellData(SBdb ws, Set<Integer> dataTypes) throws SQLException, SBException {
        for (SBPanel panel : panels) {
            panel.fillWorkspaceWellData(ws, dataTypes);
        }
    }
}

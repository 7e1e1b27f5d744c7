package ixtenix.block;

import com.stratadata.util.depth.DepthUnits;

import java.awt.geom.Point2D;
import java.io.IOException;
import java.sql.SQLException;
import java.util.ArrayList;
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
import ixtenix.panel.SBPanel;

import model3.SBdb;
import model3.TVDList;
import model3.TWTList;
import model3.Well;
import model3.WellInterp;

import util.SBException;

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

    /**Creates the panels of the template's panel occurrences.*/
    public void initPanels() throws SQLException, SBException {
        panels.forEach(p -> p.deleteListener(this));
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
        } catch (Exception e) { // SBException (and SQLException) of the model lookup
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
        // TODO fill: convert value (age/TVD/TWT) to all measured depths with sc and scale each
        if (type == prop.getScaleType()) {
            return new float[]{prop.scaleDepth((float) value)};
        }
        return new float[0];
    }

    public float getDefaultScale(Well well) {
        // TODO fill: a round scale (1:500..1:50000, or mm/Ma for age) fitting the well's depth or age range
        return prop != null && prop.getScaleType() == BlockProperties.ScaleType.AGE ? 10 : 1000;
    }

    /**@return {top, base} of the well's data rounded for display at this scale.*/
    public float[] getDefaultDepthBounds(Well well, float scale) throws SBException, SQLException {
        // TODO fill: top/base of the well's samples (or TD), rounded with WellBlock.getDefaultDepthBound
        return new float[]{0, well != null && well.getTD() > 0 ? (float) well.getTD() : 100};
    }

    /**@return {min, max} TVD of the measured depth range, for a TVD scale.*/
    public float[] getTVDLimits(Float minDepth, Float maxDepth) {
        // TODO fill: TVD (getTVDList) at minDepth/maxDepth (default: the block's MD limits)
        return new float[]{prop.getMin(), prop.getMax()};
    }

    /**@return {min, max} age of the measured depth range, for an age scale.*/
    public float[] getAgeLimits(Float minDepth, Float maxDepth) {
        // TODO fill: ages from the interp LOC at minDepth/maxDepth (default: the LOC's age range)
        return new float[]{prop.getMin(), prop.getMax()};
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

    private boolean isDrawn(SBPanel panel, ChartProperties cp) {
        return !panel.isOverplot() && (cp.drawEmptyPanels || panel.hasData(prop));
    }

    @Override
    public float getWidth(ChartProperties cp) {
        float w = 0;
        for (SBPanel panel : panels) {
            if (isDrawn(panel, cp)) {
                w += panel.getWidth(prop);
            }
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
        for (SBPanel panel : panels) {
            if (isDrawn(panel, cp)) {
                left += panel.getWidth(prop);
                if (x < left) {
                    return panel;
                }
            }
        }
        return null;
    }

    /**@return x of the panel's left edge in the block, or null if not drawn.
     * With rowHeaderOnly only the frozen row header is drawn: no offset applies.*/
    public Float getPanelOrigin(SBPanel panel, ChartProperties cp, boolean rowHeaderOnly) {
        float left = 0;
        for (SBPanel p : panels) {
            if (p == panel) {
                return left;
            }
            if (isDrawn(p, cp)) {
                left += p.getWidth(prop);
            }
        }
        return null;
    }

    /**@return the origin of the panel drawn at block position x,y that holds
     * xPos, or null.*/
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
     * correlation lines across them; returns the x of the right edge.*/
    float drawPanels(SBGraphics g, float x, float y, ChartProperties cp, Chart.Mode mode,
        EnumMap<CorrelationType, HashSet<CorrelationPoint>> cLines, Chart.Mode vMode) {
        // TODO fill: skip hidden overplot panels and adjacent blank panels
        // (cp.hideAdjacentBlankPanels), draw only the first getnVfreeze panels for
        // vMode HEADER_ONLY and the others for NO_HEADER, and draw cLines across
        // panels that do not draw them themselves (drawCorrelationLines)
        float xpos = x;
        for (SBPanel panel : panels) {
            if (!isDrawn(panel, cp)) {
                continue;
            }
            float next = panel.draw(g, xpos, y, cp, prop, mode, cLines);
            if (mode != Chart.Mode.NO_HEADER) {
                panel.drawFrame(g, xpos, y, cp, this, panel.getTemplatedCaption(cp, prop), panel.getTemplatedSubCaption(cp));
                panel.drawSubHeader(g, xpos, y, cp, prop);
            }
            xpos = next;
        }
        return xpos;
    }

    /**Draws correlation points as horizontal lines from x1 to x2.*/
    void drawCorrelationLines(SBGraphics g, float x1, float x2, float y, ChartProperties cp, Chart.Mode mode,
        HashSet<CorrelationPoint> lines) {
        // TODO fill: for each point, a line at y + header + ypos in the line's style
        // (colour, weight, boundary symbol) through CorrDrawUtils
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

    /**The template or the well changed.*/
    @Override
    public void update(Observable o, Object arg) {
        if (o == template) {
            // TODO fill: rebuild the panels from the template's panel occurrences (initPanels), then setData
            setPropertyChanged();
        } else {
            setDataChanged();
        }
        notifyListeners();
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

    /**Writes the block's panel occurrences to its (child) template.*/
    public void updateTemplate(SBdb sbdb, boolean notify) throws SQLException, SBException {
        // TODO fill: template.updatePanels(sbdb, BlockTemplate.createPanelOccUpdates of the
        // panels' occurrences); clear localChanges; notify the template observers if notify
        throw new UnsupportedOperationException("TODO");
    }

    /**Copies the well data the panels need into a workspace.*/
    public void fillWorkspaceWellData(SBdb ws, Set<Integer> dataTypes) throws SQLException, SBException {
        // TODO fill: each panel's fillWorkspaceWellData(ws, dataTypes), for the block's wells
        for (SBPanel panel : panels) {
            panel.fillWorkspaceWellData(ws, dataTypes);
        }
    }
}

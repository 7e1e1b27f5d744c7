package ixtenix.panel;

import java.sql.SQLException;
import java.util.EnumMap;
import java.util.HashSet;

import ixtenix.block.BlockProperties;
import ixtenix.block.CorrelationPoint;
import ixtenix.block.WellBlock;
import ixtenix.core.Chart;
import ixtenix.core.ChartProperties;
import ixtenix.core.PanelOcc;
import ixtenix.core.PanelTemplate;
import ixtenix.correlation.CorrelationType;
import ixtenix.graphics.SBGraphics;

import model3.SBdb;
import model3.Sample;
import model3.Well;
import model3.WellInterp;
import model3.WsWell;

import util.SBException;

/**A column of a well block with properties of class P, taken from its template.*/
abstract class WellColumnPanel<P extends PanelProperties> extends SBPanel {

    final WellBlock block;
    P p;
    /**
     * Kept because generics are erased at runtime. setProperties checks against it.
     */
    private final Class<P> propertiesClass;

    WellColumnPanel(PanelTemplate template, WellBlock block, PanelOcc occ, Class<P> propertiesClass) {
        super(template, occ != null ? occ : new PanelOcc(template.getID()));
        this.block = block;
        this.propertiesClass = propertiesClass;
        // Throws IllegalArgumentException if the template's properties are not of class P.
        setProperties(template.getProperties());
    }

    @Override
    public WellBlock getBlock() {
        return block;
    }

    @Override
    public P getProperties() {
        return p;
    }

    @Override
    protected Class<P> getPropertiesClass() {
        return propertiesClass;
    }

    @Override
    public void setProperties(PanelProperties pp) {
        // A null pp also fails isInstance, so it throws too.
        if (!propertiesClass.isInstance(pp)) {
            throw new IllegalArgumentException("Wrong properties for " + getClass().getSimpleName() + ": " + pp);
        }
        p = propertiesClass.cast(pp);
    }

    @Override
    protected String getCaption() {
        return getPanelType().getNoun();
    }

    @Override
    public String getTooltip(float x, float y, ChartProperties cp, BlockProperties bp, float zoom) {
        Object o = getObject(x, y, cp, bp, zoom);
        return o != null ? o.toString() : null;
    }

    @Override
    public String toString() {
        return getCaption();
    }

    /**@return {top, base} measured depth drawn for bp: a sub-block, or the whole block.*/
    float[] getDepthRange(BlockProperties bp) {
        return bp == block.getProp() ? new float[]{block.getTopDepth(), block.getBaseDepth()}
                : new float[]{bp.getMin(), bp.getMax()};
    }

    boolean inRange(double depth, BlockProperties bp) {
        float[] r = getDepthRange(bp);
        // Allows 0.003 beyond each end. For example, with range 1000 to 1500, 1500.002 is in and
        // 1500.004 is out.
        return depth >= r[0] - 0.003 && depth <= r[1] + 0.003;
    }

    /**@return y of a measured depth from the top of the data area.*/
    float scale(double depth) {
        return block.scaleDepth((float) depth);
    }

    /**@return the (corrected) depth of a sample; its own depth in template previews.*/
    double getDepth(Sample s, ChartProperties cp) throws SQLException {
        // The sample's own well is looked up by its well ID. With no block well (a template
        // preview), the raw depth is used.
        Well w = block.getWell() != null ? block.getWell(s.getWellID()) : null;
        return w != null ? w.getDepth(s, cp.correctDepths, cp.correctCuttings) : s.getDepth();
    }

    /**Draws the data with drawData, clipped to the data area of bp.*/
    @Override
    public float draw(SBGraphics g, float x, float y, ChartProperties cp, BlockProperties bp, Chart.Mode mode,
            EnumMap<CorrelationType, HashSet<CorrelationPoint>> cLines) {
        // Clips before the try, so the finally clause always has a clip to clear.
        float y0 = clip(g, x, y, cp, bp, mode);
        try {
            drawData(g, x, y0, cp, bp);
        } finally {
            g.clearClip();
        }
        return x + getWidth(bp);
    }

    /**Draws the panel's data from x; y0 is the top of the block's data area.*/
    void drawData(SBGraphics g, float x, float y0, ChartProperties cp, BlockProperties bp) {
    }

    /**Clips drawing to the data area of bp (sub-blocks start below the block's top), undone by g.clearClip().
     * @return y of the top of the block's data area*/
    float clip(SBGraphics g, float x, float y, ChartProperties cp, BlockProperties bp, Chart.Mode mode) {
        float top = y + getPanelHeaderHeight(cp, mode);
        // A sub-block's area starts at the scaled depth of its top: min when normal, max when
        // reversed.
        float sub = bp == block.getProp() ? 0 : block.scaleDepth(bp.getNormal() ? bp.getMin() : bp.getMax());
        g.setClip(x, top + sub, getWidth(bp), bp.getHeight());
        return top;
    }

    /**@return the workspace copy of the block's well.*/
    WsWell wsWell(SBdb ws) {
        return (WsWell) ws.getWell(block.getWell().getWellID());
    }

    /**@return the loaded interpretation shown by the panel, observed for changes; null in template previews.*/
    WellInterp loadInterp() throws SBException, SQLException {
        Well well = block.getWell();
        if (well == null) {
            return null;
        }
        WellInterp wi = well.getInterp(getInterpID(block));
        well.loadInterp(wi);
        // The panel is told when the interpretation changes.
        wi.addWeakObserver(this);
        return wi;
    }
}

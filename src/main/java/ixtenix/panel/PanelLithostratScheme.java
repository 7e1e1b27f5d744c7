package ixtenix.panel;

import java.util.Collection;
import java.util.Collections;
import java.util.EnumMap;
import java.util.HashSet;
import java.util.List;

import ixtenix.block.BlockProperties;
import ixtenix.block.CorrelationPoint;
import ixtenix.block.SchemeBlock;
import ixtenix.core.Chart;
import ixtenix.core.ChartProperties;
import ixtenix.core.PanelOcc;
import ixtenix.core.PanelTemplate;
import ixtenix.correlation.CorrelationType;
import ixtenix.graphics.SBGraphics;

import model3.IGDScheme;

/**Lithostratigraphic scheme column of a scheme block: its units (groups, formations, members) at their ages.*/
public class PanelLithostratScheme extends SBPanel {

    private final SchemeBlock block;
    private PanelIGDSchemeProperties p;

    public PanelLithostratScheme(PanelTemplate template, PanelOcc occ, SchemeBlock block) {
        super(template, occ != null ? occ : new PanelOcc(template.getID()));
        this.block = block;
        setProperties(template.getProperties());
    }

    public IGDScheme getScheme() {
        return p.getScheme();
    }

    @Override
    public SchemeBlock getBlock() {
        return block;
    }

    @Override
    public PanelIGDSchemeProperties getProperties() {
        return p;
    }

    @Override
    public void setProperties(PanelProperties pp) {
        if (!(pp instanceof PanelIGDSchemeProperties)) {
            throw new IllegalArgumentException("Wrong properties for PanelLithostratScheme: " + pp);
        }
        p = (PanelIGDSchemeProperties) pp;
    }

    @Override
    public Collection<Integer> getVisibleSchemes(int igdType) {
        return getScheme() != null && getScheme().getIGDType() == igdType ? List.of(getScheme().getID())
                : Collections.emptyList();
    }

    @Override
    public float draw(SBGraphics g, float x, float y, ChartProperties cp, BlockProperties bp, Chart.Mode mode,
            EnumMap<CorrelationType, HashSet<CorrelationPoint>> cLines) {
        // TODO fill: per hierarchy level a sub-column; per unit with ages in bp's range a box from
        // block.scale(top age) to block.scale(base age), unit colour, lithology colour or pattern, name or abbreviation (p.useAbrs), ages (p.showAges)
        return x + getWidth(bp);
    }

    @Override
    public float drawHorz(SBGraphics g, float x, float y, ChartProperties cp, BlockProperties bp) {
        // TODO fill: the same units across, at getXPos(age, bp); return the height used
        return p.getWidth();
    }

    @Override
    public float getWidth(BlockProperties bp) {
        return p.getWidth();
    }

    @Override
    public Object getObject(float x, float y, ChartProperties cp, BlockProperties bp, float zoom) {
        // TODO fill: the scheme unit (IGDUnitBase) at y
        return null;
    }

    @Override
    public String getTooltip(float x, float y, ChartProperties cp, BlockProperties bp, float zoom) {
        Object o = getObject(x, y, cp, bp, zoom);
        return o != null ? o.toString() : null;
    }

    @Override
    public void setData(ChartProperties cp, double[][] sections) {
        // TODO fill: load the scheme's units (IGDScheme.loadUnits) if a scheme is set
    }

    @Override
    protected String getCaption() {
        return getScheme() != null ? getScheme().toString() : "<No scheme>";
    }

    @Override
    public boolean drawsLines(CorrelationType type) {
        return type == CorrelationType.LITHO;
    }

    @Override
    public String toString() {
        return getCaption();
    }
}

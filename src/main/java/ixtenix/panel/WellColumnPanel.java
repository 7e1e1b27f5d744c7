package ixtenix.panel;

import ixtenix.block.BlockProperties;
import ixtenix.block.WellBlock;
import ixtenix.core.ChartProperties;
import ixtenix.core.PanelOcc;
import ixtenix.core.PanelTemplate;

/**A column of a well block with properties of class P, taken from its template.*/
abstract class WellColumnPanel<P extends PanelProperties> extends SBPanel {

    final WellBlock block;
    P p;
    private final Class<P> propertiesClass;

    WellColumnPanel(PanelTemplate template, WellBlock block, PanelOcc occ, Class<P> propertiesClass) {
        super(template, occ != null ? occ : new PanelOcc(template.getID()));
        this.block = block;
        this.propertiesClass = propertiesClass;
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
}

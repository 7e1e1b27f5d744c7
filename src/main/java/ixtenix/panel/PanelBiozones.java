package ixtenix.panel;

import ixtenix.block.WellBlock;
import ixtenix.core.PanelOcc;
import ixtenix.core.PanelTemplate;

import model3.IGDScheme;

/**Biozones column of one discipline: the zones of a biozone scheme (that of the occurrence, else of the template).*/
public class PanelBiozones extends PanelZones {

    PanelBiozones(PanelTemplate template, WellBlock block, PanelOcc occ) {
        super(template, block, occ);
    }

    /**@return the ID of the scheme shown, or 0 for all biozone schemes of the discipline.*/
    public int getSchID() {
        return getPanelOcc().getSchID() > 0 ? getPanelOcc().getSchID() : p.getIGDSchemeID();
    }

    @Override
    int getSchemeID() {
        return getSchID();
    }

    @Override
    protected String getCaption() {
        IGDScheme scheme = getSchID() > 0 ? getScheme(getSchID()) : null;
        return scheme != null ? scheme.toString() : getPanelType().getNoun();
    }
}

package ixtenix.panel;

import ixtenix.block.SchemeBlock;
import ixtenix.core.PanelOcc;
import ixtenix.core.PanelTemplate;
import ixtenix.correlation.CorrelationType;
import ixtenix.panel.panelIGDScheme.PanelIGDScheme;

/**Lithostratigraphic scheme column of a scheme block: its units (groups, formations, members) at their ages.*/
public class PanelLithostratScheme extends PanelIGDScheme {

    public PanelLithostratScheme(PanelTemplate template, PanelOcc occ, SchemeBlock block) {
        super(template, occ, block);
    }

    @Override
    public boolean drawsLines(CorrelationType type) {
        return type == CorrelationType.LITHO;
    }
}

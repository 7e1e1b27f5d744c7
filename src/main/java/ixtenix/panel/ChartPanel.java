package ixtenix.panel;

import java.util.Collection;
import java.util.Collections;

import ixtenix.block.ChartBlockBase;
import ixtenix.core.PanelOcc;
import ixtenix.core.PanelTemplate;
import ixtenix.listener.ChartNode;

/**
 * A panel of a block: a column of a well or scheme block (SBPanel) or a layer
 * of a map block (spatial.SBLayer). It is made from a panel template and its
 * occurrence in the block template, and is a node of the chart's event tree.
 */
public abstract class ChartPanel extends ChartNode {

    private final PanelTemplate template;
    private final PanelOcc panelOcc;

    protected ChartPanel(PanelTemplate template, PanelOcc panelOcc) {
        this.template = template;
        this.panelOcc = panelOcc;
    }

    public PanelTemplate getTemplate() {
        return template;
    }

    public int getTemplateID() {
        return template != null ? template.getID() : 0;
    }

    public PanelOcc getPanelOcc() {
        return panelOcc;
    }

    public PanelType getPanelType() {
        if (template != null) {
            return template.getType();
        }
        return getProperties() != null ? getProperties().getPanelType() : null;
    }

    public abstract ChartBlockBase getBlock();

    public abstract PanelProperties getProperties();

    protected Class<? extends PanelProperties> getPropertiesClass() {
        PanelProperties p = getProperties();
        return p != null ? p.getClass() : PanelProperties.class;
    }

    /**@return IDs of the schemes of IGD type igdType that the panel shows.*/
    public Collection<Integer> getVisibleSchemes(int igdType) {
        return Collections.emptyList();
    }

    /**Draw (or not) the selection outline of the panel.*/
    public abstract void setOutline(boolean outline);
}

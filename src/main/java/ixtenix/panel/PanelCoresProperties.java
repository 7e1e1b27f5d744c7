/*
 * Cores column settings, using the shared width and depth-label options under the cores panel
 * type. copy starts from a default instance.
 */
package ixtenix.panel;

/**Settings of the cores column.*/
public class PanelCoresProperties extends PanelColumnProperties {

    PanelCoresProperties(String props) {
        super(PanelType.CORES, props);
    }

    @Override
    public PanelProperties copy() {
        PanelCoresProperties p = new PanelCoresProperties(null);
        p.copy(this);
        return p;
    }
}

/*
 * Casing column settings, using the shared width and depth-label options. copy makes a default
 * instance and passes this one to copy(PanelProperties).
 */
package ixtenix.panel;

/**Settings of the casing column.*/
public class PanelCasingProperties extends PanelColumnProperties {

    PanelCasingProperties(String props) {
        super(PanelType.CASING, props);
    }

    @Override
    public PanelProperties copy() {
        PanelCasingProperties p = new PanelCasingProperties(null);
        p.copy(this);
        return p;
    }
}

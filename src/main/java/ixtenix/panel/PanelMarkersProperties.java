/*
 * Settings of the markers column, with parsing and properties handled by PanelColumnProperties;
 * copy makes a default instance and then copies this one into it.
 */
package ixtenix.panel;

/**Settings of the markers column.*/
public class PanelMarkersProperties extends PanelColumnProperties {

    PanelMarkersProperties(String props) {
        super(PanelType.MARKERS, props);
    }

    @Override
    public PanelProperties copy() {
        PanelMarkersProperties p = new PanelMarkersProperties(null);
        p.copy(this);
        return p;
    }
}

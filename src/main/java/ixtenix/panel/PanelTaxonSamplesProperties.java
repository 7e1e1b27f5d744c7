/*
 * Holds the samples inner panel's own three flags (barren marks, analyst colours, analyst column)
 * together with a nested samples-column settings object. Property indexes 0 to 2 are the flags;
 * each higher index is passed on to the nested object with 3 subtracted, and the positional string
 * follows the same split. Filters shared by all inner panels are copied through the base class.
 */
package ixtenix.panel;

import java.util.Arrays;
import java.util.Objects;

/**Settings of the samples inner panel of a taxon panel: a samples column plus analysis marks.
 * The positional string holds its own 3 fields followed by those of the samples column.*/
public class PanelTaxonSamplesProperties extends PanelTaxonPropertiesBase {

    private static final String[] PROP_NAMES = {"Mark barren samples", "Analyst colours", "Analyst column"};

    PanelSamplesProperties panelSamplesProperties = new PanelSamplesProperties();
    boolean plotBarren = true;
    boolean analystColours = false;
    /**Show the analyst (and analysis) of each sample.*/
    boolean analystPanel = false;

    /**
     * Fields beyond the three flags are joined back with "|" and parsed by the samples column;
     * with three or fewer fields its defaults stay.
     */
    PanelTaxonSamplesProperties(String props) {
        String[] s = split(props);
        for (int i = 0; i < s.length && i < PROP_NAMES.length; i++) {
            switch (i) {
                case 0 -> plotBarren = bool(s[i]);
                case 1 -> analystColours = bool(s[i]);
                case 2 -> analystPanel = bool(s[i]);
            }
        }
        if (s.length > PROP_NAMES.length) {
            panelSamplesProperties = new PanelSamplesProperties(String.join("|", Arrays.copyOfRange(s, PROP_NAMES.length, s.length)));
        }
    }

    /**
     * The base constructor copies the shared filters, and the nested column settings are copied
     * through their own copy().
     */
    private PanelTaxonSamplesProperties(PanelTaxonSamplesProperties rhs) {
        super(rhs);
        panelSamplesProperties = (PanelSamplesProperties) rhs.panelSamplesProperties.copy();
        plotBarren = rhs.plotBarren;
        analystColours = rhs.analystColours;
        analystPanel = rhs.analystPanel;
    }

    @Override
    public PanelTaxonPropertiesBase createCopy() {
        return new PanelTaxonSamplesProperties(this);
    }

    @Override
    public int getnProps() {
        // For example, nProp 5 is property 2 of the samples column.
        return PROP_NAMES.length + panelSamplesProperties.getnProps();
    }

    @Override
    public String getPropertyName(int nProp) {
        return nProp < PROP_NAMES.length ? PROP_NAMES[nProp] : panelSamplesProperties.getPropertyName(nProp - PROP_NAMES.length);
    }

    @Override
    public Object getProperty(int nProp) {
        return switch (nProp) {
            case 0 -> plotBarren;
            case 1 -> analystColours;
            case 2 -> analystPanel;
            default -> panelSamplesProperties.getProperty(nProp - PROP_NAMES.length);
        };
    }

    @Override
    public boolean setProperty(int nProp, Object prop) {
        if (nProp >= PROP_NAMES.length) {
            return panelSamplesProperties.setProperty(nProp - PROP_NAMES.length, prop);
        }
        // Null and an unchanged value both return false, so callers see true only on a real
        // change.
        if (prop == null || prop.equals(getProperty(nProp))) {
            return false;
        }
        switch (nProp) {
            case 0 -> plotBarren = (Boolean) prop;
            case 1 -> analystColours = (Boolean) prop;
            // Index 2 is the only one that reaches default, since higher indexes returned above.
            default -> analystPanel = (Boolean) prop;
        }
        return true;
    }

    @Override
    public Class<?> getPropertyClass(int nProp) {
        return nProp < PROP_NAMES.length ? Boolean.class : panelSamplesProperties.getPropertyClass(nProp - PROP_NAMES.length);
    }

    @Override
    public String getPropertiesString() {
        // The flags come first and the column string follows, matching the constructor's split at
        // index 3.
        return join(plotBarren, analystColours, analystPanel) + panelSamplesProperties.getPropertiesString();
    }

    @Override
    public PanelProperties copy() {
        return createCopy();
    }

    @Override
    public void copy(PanelProperties pp) {
        copyProperties(pp);
        // pp must be a PanelTaxonPropertiesBase, or the cast throws.
        copyFilters((PanelTaxonPropertiesBase) pp);
    }

    @Override
    public boolean equals(Object obj) {
        // Equal only when the shared filters, the three flags and the column settings all match.
        return obj instanceof PanelTaxonSamplesProperties rhs && super.equals(rhs) && plotBarren == rhs.plotBarren
                && analystColours == rhs.analystColours && analystPanel == rhs.analystPanel
                && panelSamplesProperties.equals(rhs.panelSamplesProperties);
    }

    @Override
    public int hashCode() {
        return Objects.hash(super.hashCode(), plotBarren, analystColours, analystPanel, panelSamplesProperties);
    }
}

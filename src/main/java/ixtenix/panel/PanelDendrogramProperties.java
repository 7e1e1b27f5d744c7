/*
 * Holds the dendrogram panel's own two settings, column width and presence/absence clustering, on
 * top of the taxon settings kept by its base class. A generic property editor reaches them by
 * index 0 and 1. The constructor reads them from a split settings string, and getPropertiesString
 * writes them back in the same order. createCopy and copy duplicate the panel, and equals and
 * hashCode combine both fields with the base class's state.
 */
package ixtenix.panel;

import java.util.Objects;

/**Settings of the dendrogram inner panel: a cluster tree of the samples by their taxa.*/
public class PanelDendrogramProperties extends PanelTaxonPropertiesBase {

    private static final String[] PROP_NAMES = {"Width", "Presence/absence only"};

    float width = 30;
    /**Cluster on presence/absence of taxa rather than on their counts.*/
    boolean presenceOnly = false;

    /**
     * Reads positional string fields: field 0 is the width and field 1 the flag. Missing trailing
     * fields keep the defaults, and extra fields are ignored, so "45" sets only the width to 45.
     */
    PanelDendrogramProperties(String props) {
        String[] s = split(props);
        for (int i = 0; i < s.length; i++) {
            switch (i) {
                case 0 -> width = Float.parseFloat(s[i]);
                case 1 -> presenceOnly = bool(s[i]);
            }
        }
    }

    private PanelDendrogramProperties(PanelDendrogramProperties rhs) {
        super(rhs);
        width = rhs.width;
        presenceOnly = rhs.presenceOnly;
    }

    @Override
    public PanelTaxonPropertiesBase createCopy() {
        return new PanelDendrogramProperties(this);
    }

    @Override
    public int getnProps() {
        return PROP_NAMES.length;
    }

    @Override
    public String getPropertyName(int nProp) {
        return PROP_NAMES[nProp];
    }

    @Override
    public Object getProperty(int nProp) {
        // Any index other than 0 returns presenceOnly; the width is boxed to a Float.
        return nProp == 0 ? (Object) width : presenceOnly;
    }

    @Override
    public boolean setProperty(int nProp, Object prop) {
        // A null or unchanged value returns false and stores nothing; otherwise the value is
        // stored and true tells the caller it changed.
        if (prop == null || prop.equals(getProperty(nProp))) {
            return false;
        }
        if (nProp == 0) {
            width = toFloat(prop);
        } else {
            presenceOnly = (Boolean) prop;
        }
        return true;
    }

    @Override
    public Class<?> getPropertyClass(int nProp) {
        return nProp == 0 ? Float.class : Boolean.class;
    }

    @Override
    public String getPropertiesString() {
        return join(width, presenceOnly);
    }

    @Override
    public PanelProperties copy() {
        return createCopy();
    }

    @Override
    public void copy(PanelProperties pp) {
        copyProperties(pp);
        copyFilters((PanelTaxonPropertiesBase) pp);
    }

    @Override
    public boolean equals(Object obj) {
        return obj instanceof PanelDendrogramProperties rhs && super.equals(rhs) && width == rhs.width
                && presenceOnly == rhs.presenceOnly;
    }

    @Override
    public int hashCode() {
        return Objects.hash(super.hashCode(), width, presenceOnly);
    }
}

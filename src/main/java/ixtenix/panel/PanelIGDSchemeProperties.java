/*
 * Holds a scheme column's settings: the scheme object, column width, abbreviation use and age
 * display, reached by index 0 to 3 from a generic property editor. The scheme comes to the
 * constructor apart from the settings string, which holds only the width and the two flags. String
 * field indexes are therefore one lower than property indexes. copy builds a new instance with the
 * same panel type and scheme, then passes this object to copy, which calls copyProperties.
 */
package ixtenix.panel;

import model3.IGDScheme;

/**Settings of a scheme column of a scheme block (IGD or lithostratigraphic scheme drawn by age).*/
public class PanelIGDSchemeProperties extends PanelProperties {

    private static final String[] PROP_NAMES = {"Scheme", "Column width", "Use abbreviations", "Show ages"};

    private IGDScheme scheme;
    private float width = 20;
    private boolean useAbrs = false;
    private boolean showAges = true;

    /**
     * String field 0 is the width, 1 is useAbrs and 2 is showAges. Missing fields keep the
     * defaults 20, false and true.
     */
    PanelIGDSchemeProperties(PanelType type, String props, IGDScheme scheme) {
        super(type);
        this.scheme = scheme;
        String[] s = split(props);
        for (int i = 0; i < s.length; i++) {
            switch (i) {
                case 0 -> width = Float.parseFloat(s[i]);
                case 1 -> useAbrs = bool(s[i]);
                case 2 -> showAges = bool(s[i]);
            }
        }
    }

    public IGDScheme getScheme() {
        return scheme;
    }

    public float getWidth() {
        return width;
    }

    public boolean useAbrs() {
        return useAbrs;
    }

    public boolean showAges() {
        return showAges;
    }

    @Override
    public int getIGDSchemeID() {
        // Without a scheme the ID is 0.
        return scheme != null ? scheme.getID() : 0;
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
        // Any index above 2 returns showAges.
        return switch (nProp) {
            case 0 -> scheme;
            case 1 -> width;
            case 2 -> useAbrs;
            default -> showAges;
        };
    }

    @Override
    public boolean setProperty(int nProp, Object prop) {
        // Null or unchanged values return false. A new scheme at index 0 is stored like the other
        // values, but it does not go into the settings string.
        if (prop == null || prop.equals(getProperty(nProp))) {
            return false;
        }
        switch (nProp) {
            case 0 -> scheme = (IGDScheme) prop;
            case 1 -> width = toFloat(prop);
            case 2 -> useAbrs = (Boolean) prop;
            default -> showAges = (Boolean) prop;
        }
        return true;
    }

    @Override
    public Class<?> getPropertyClass(int nProp) {
        return switch (nProp) {
            case 0 -> IGDScheme.class;
            case 1 -> Float.class;
            default -> Boolean.class;
        };
    }

    @Override
    public String getPropertiesString() {
        // The scheme is left out of the string and must be passed to the constructor again when
        // the settings are restored.
        return join(width, useAbrs, showAges);
    }

    @Override
    public PanelProperties copy() {
        // The null settings string gives a new object with default values before copy(this) runs.
        PanelIGDSchemeProperties p = new PanelIGDSchemeProperties(getPanelType(), null, scheme);
        p.copy(this);
        return p;
    }

    @Override
    public void copy(PanelProperties pp) {
        copyProperties(pp);
    }
}

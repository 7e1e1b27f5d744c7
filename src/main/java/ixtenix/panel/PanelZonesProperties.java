/*
 * Holds the settings of a zones column and converts them to and from a stored text and an indexed
 * property table. The scheme is given to the constructor and is not part of the text. The six
 * other values are, in the order of property indices 1 to 6, so text position i sets property i +
 * 1. Editors read and write through getProperty and setProperty, which accept null only for the
 * scheme.
 */
package ixtenix.panel;

import model3.IGDScheme;

/**Settings of a zones column: chrono-, litho- or biozones (of one scheme, or of all).*/
public class PanelZonesProperties extends PanelProperties {

    /**
     * Row labels by property index; getnProps and the switches below rely on this order.
     */
    private static final String[] PROP_NAMES = {"Scheme", "Column width", "Boundary depths", "Use abbreviations",
        "Vertical text", "Use colours", "Several schemes"};

    /**
     * Null means no fixed scheme: getIGDSchemeID then gives 0 and the column shows every scheme of
     * its type.
     */
    IGDScheme scheme;
    /**
     * Width in chart units, split evenly between the column's sub-columns.
     */
    float columnWidth = 15;
    boolean drawBndDepths = false;
    boolean useAbrs = false;
    boolean vertPref = true;
    boolean useColours = true;
    /**Several versions of a scheme shown in the one column.*/
    boolean multiScheme = false;

    PanelZonesProperties(PanelType type) {
        this(type, null, null);
    }

    PanelZonesProperties(PanelType type, String props, IGDScheme scheme) {
        super(type);
        this.scheme = scheme;
        // Missing trailing values keep the defaults above, so shorter texts still load; values
        // past the sixth are ignored.
        String[] s = split(props);
        for (int i = 0; i < s.length; i++) {
            switch (i) {
                case 0 -> columnWidth = Float.parseFloat(s[i]);
                case 1 -> drawBndDepths = bool(s[i]);
                case 2 -> useAbrs = bool(s[i]);
                case 3 -> vertPref = bool(s[i]);
                case 4 -> useColours = bool(s[i]);
                case 5 -> multiScheme = bool(s[i]);
            }
        }
    }

    public IGDScheme getScheme() {
        return scheme;
    }

    @Override
    public int getIGDSchemeID() {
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
        return switch (nProp) {
            case 0 -> scheme;
            case 1 -> columnWidth;
            case 2 -> drawBndDepths;
            case 3 -> useAbrs;
            case 4 -> vertPref;
            case 5 -> useColours;
            default -> multiScheme;
        };
    }

    @Override
    public boolean setProperty(int nProp, Object prop) {
        // Rejects null for every property but the scheme, and any value equal to the current one;
        // false tells the caller that nothing changed.
        if (nProp != 0 && prop == null || prop == getProperty(nProp) || prop != null && prop.equals(getProperty(nProp))) {
            return false;
        }
        switch (nProp) {
            case 0 -> scheme = (IGDScheme) prop;
            case 1 -> columnWidth = toFloat(prop);
            case 2 -> drawBndDepths = (Boolean) prop;
            case 3 -> useAbrs = (Boolean) prop;
            case 4 -> vertPref = (Boolean) prop;
            case 5 -> useColours = (Boolean) prop;
            default -> multiScheme = (Boolean) prop;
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
    public boolean allowNull(int nProp) {
        return nProp == 0;
    }

    @Override
    public boolean showRow(int row) {
        // The scheme row is hidden unless the panel shows biozones.
        return row != 0 || getPanelType().isBiozone();
    }

    @Override
    public String getPropertiesString() {
        // Must list the values in the order the constructor parses them, or stored settings load
        // into the wrong fields.
        return join(columnWidth, drawBndDepths, useAbrs, vertPref, useColours, multiScheme);
    }

    @Override
    public PanelProperties copy() {
        // The copy starts from the defaults with no scheme; copy(PanelProperties) then copies from
        // this instance.
        PanelZonesProperties p = new PanelZonesProperties(getPanelType());
        p.copy(this);
        return p;
    }

    @Override
    public void copy(PanelProperties pp) {
        copyProperties(pp);
    }
}

/*
 * Holds the five settings of the interval comments column: width, font size, shrink flag, depth
 * flag and IGD type. Each has a fixed index from 0 to 4, and that index is shared by the name
 * table, getProperty, setProperty, getPropertyClass, the parsing constructor and
 * getPropertiesString. All of these must stay in the same order, or stored strings will load into
 * the wrong fields. Fields missing from a stored string keep the defaults declared here.
 */
package ixtenix.panel;

import ixtenix.core.ChartProperties;

import model3.IGDInterval;

/**Settings of an interval comments column.*/
public class PanelIntcomsProperties extends PanelProperties {

    /**
     * Index i names property i in the switches below, so a new setting must be added here and in
     * every switch in the same position.
     */
    private static final String[] PROP_NAMES = {"Column width", "Font size", "Shrink text to fit", "Show depths", "Interval type"};

    float panelWidth = 30;
    ChartProperties.FontSize fontSize = ChartProperties.FontSize.SMALL;
    boolean shrinkText = true;
    boolean showDepths = false;
    /**IGD type of the comments shown (IGDInterval.LITHO ... OTHER).*/
    int igdType = IGDInterval.OTHER;

    /**
     * A null or empty string yields no fields and keeps every default; a shorter string sets only
     * the leading fields, and extra fields are ignored. A malformed number or an unknown font size
     * name throws.
     */
    PanelIntcomsProperties(String props) {
        super(PanelType.INTCOMS);
        String[] s = split(props);
        for (int i = 0; i < s.length; i++) {
            switch (i) {
                case 0 -> panelWidth = Float.parseFloat(s[i]);
                case 1 -> fontSize = ChartProperties.FontSize.valueOf(s[i]);
                case 2 -> shrinkText = bool(s[i]);
                case 3 -> showDepths = bool(s[i]);
                // Only this field is trimmed here; bool trims for itself, and Float.parseFloat
                // ignores surrounding whitespace.
                case 4 -> igdType = Integer.parseInt(s[i].trim());
            }
        }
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
            case 0 -> panelWidth;
            case 1 -> fontSize;
            case 2 -> shrinkText;
            case 3 -> showDepths;
            // Index 4, and any index above it, reports the IGD type.
            default -> igdType;
        };
    }

    @Override
    public boolean setProperty(int nProp, Object prop) {
        // Returns false for null or an unchanged value, so callers can tell whether anything
        // actually changed.
        if (prop == null || prop.equals(getProperty(nProp))) {
            return false;
        }
        switch (nProp) {
            case 0 -> panelWidth = toFloat(prop);
            case 1 -> fontSize = (ChartProperties.FontSize) prop;
            case 2 -> shrinkText = (Boolean) prop;
            case 3 -> showDepths = (Boolean) prop;
            // The cast requires an Integer; a value of another class throws ClassCastException.
            default -> igdType = (Integer) prop;
        }
        return true;
    }

    @Override
    public Class<?> getPropertyClass(int nProp) {
        return switch (nProp) {
            case 0 -> Float.class;
            case 1 -> ChartProperties.FontSize.class;
            case 4 -> Integer.class;
            default -> Boolean.class;
        };
    }

    @Override
    public String getPropertiesString() {
        // With the defaults this gives "30.0|SMALL|1|0|" followed by the type number and a
        // trailing "|", which the String constructor reads back in the same order.
        return join(panelWidth, fontSize, shrinkText, showDepths, igdType);
    }

    @Override
    public PanelProperties copy() {
        // A null string gives all defaults, which copy then overwrites with this object's
        // settings.
        PanelIntcomsProperties p = new PanelIntcomsProperties(null);
        p.copy(this);
        return p;
    }

    @Override
    public void copy(PanelProperties pp) {
        copyProperties(pp);
    }
}

/*
 * Holds the four settings of the scale column: width, the TD mark, the sea bed and alternative
 * units. The constructor reads them by position from a properties string, and getPropertiesString
 * writes them back in the same order. Index 0 to 3 addresses them in getProperty and setProperty,
 * matching PROP_NAMES.
 */
package ixtenix.panel;

/**Settings of the depth scale column.*/
public class PanelScaleProperties extends PanelProperties {

    private static final String[] PROP_NAMES = {"Width", "Total depth", "Sea bed", "Alternative units"};

    /**
     * These defaults stay in place for fields the parsed string does not supply.
     */
    float width = 15;
    boolean TD = true;
    boolean seaBed = true;
    /**Label the scale in the other depth units (feet for a metres chart).*/
    boolean alternativeUnits = false;

    PanelScaleProperties(String props) {
        super(PanelType.SCALE);
        String[] s = split(props);
        for (int i = 0; i < s.length; i++) {
            switch (i) {
                case 0 -> width = Float.parseFloat(s[i]);
                case 1 -> TD = bool(s[i]);
                case 2 -> seaBed = bool(s[i]);
                case 3 -> alternativeUnits = bool(s[i]);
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
            case 0 -> width;
            case 1 -> TD;
            case 2 -> seaBed;
            // Every index above 2 falls through to alternativeUnits.
            default -> alternativeUnits;
        };
    }

    @Override
    public boolean setProperty(int nProp, Object prop) {
        // Returns false without storing anything when the value is null or unchanged, so callers
        // can tell whether a setting changed.
        if (prop == null || prop.equals(getProperty(nProp))) {
            return false;
        }
        switch (nProp) {
            case 0 -> width = toFloat(prop);
            case 1 -> TD = (Boolean) prop;
            case 2 -> seaBed = (Boolean) prop;
            default -> alternativeUnits = (Boolean) prop;
        }
        return true;
    }

    @Override
    public Class<?> getPropertyClass(int nProp) {
        // Only the width is a float. The other three are Booleans, matching the casts in
        // setProperty.
        return nProp == 0 ? Float.class : Boolean.class;
    }

    @Override
    public String getPropertiesString() {
        return join(width, TD, seaBed, alternativeUnits);
    }

    @Override
    public PanelProperties copy() {
        PanelScaleProperties p = new PanelScaleProperties(null);
        p.copy(this);
        return p;
    }

    @Override
    public void copy(PanelProperties pp) {
        copyProperties(pp);
    }
}

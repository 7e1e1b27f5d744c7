/*
 * Holds the three settings of a surface-picks column: its width, and whether surface names and
 * surface ages are shown. The constructor reads them by position from a properties string, and
 * getPropertiesString writes them back in the same order. getProperty and setProperty address them
 * by index 0 to 2. That index order must match PROP_NAMES, the constructor switch and the join
 * call.
 */
package ixtenix.panel;

/**Settings of the sequence stratigraphy (surface picks) column.*/
public class PanelSQPicksProperties extends PanelProperties {

    private static final String[] PROP_NAMES = {"Column width", "Surface names", "Surface ages"};

    /**
     * These defaults stay in place for any field the parsed string does not supply.
     */
    float width = 15;
    boolean showNames = true;
    boolean showAges = false;

    PanelSQPicksProperties(String props) {
        super(PanelType.SQPICK);
        String[] s = split(props);
        // Fields are positional: a missing tail keeps the defaults, and fields past index 2 are
        // ignored because the switch has no case for them.
        for (int i = 0; i < s.length; i++) {
            switch (i) {
                case 0 -> width = Float.parseFloat(s[i]);
                case 1 -> showNames = bool(s[i]);
                case 2 -> showAges = bool(s[i]);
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
            case 1 -> showNames;
            // Every index other than 0 and 1 falls through to showAges.
            default -> showAges;
        };
    }

    @Override
    public boolean setProperty(int nProp, Object prop) {
        // Returning false for null or for an unchanged value lets the caller tell whether a
        // setting really changed.
        if (prop == null || prop.equals(getProperty(nProp))) {
            return false;
        }
        switch (nProp) {
            case 0 -> width = toFloat(prop);
            // The cast expects a Boolean, the class getPropertyClass reports for index 1 and 2.
            case 1 -> showNames = (Boolean) prop;
            default -> showAges = (Boolean) prop;
        }
        return true;
    }

    @Override
    public Class<?> getPropertyClass(int nProp) {
        return nProp == 0 ? Float.class : Boolean.class;
    }

    @Override
    public String getPropertiesString() {
        return join(width, showNames, showAges);
    }

    @Override
    public PanelProperties copy() {
        // Builds a fresh instance and then fills it from this one through copy(PanelProperties).
        PanelSQPicksProperties p = new PanelSQPicksProperties(null);
        p.copy(this);
        return p;
    }

    @Override
    public void copy(PanelProperties pp) {
        copyProperties(pp);
    }
}

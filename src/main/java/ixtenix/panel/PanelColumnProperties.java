/*
 * Shared settings of the simple interval columns: a width (default 10) and whether depths are
 * labelled. They are read from a positional string and exposed as index 0 and 1. Subclasses only
 * supply the panel type and copy.
 */
package ixtenix.panel;

/**Settings of a simple interval column (cores, casing, markers): width and depth labels.*/
abstract class PanelColumnProperties extends PanelProperties {

    private static final String[] PROP_NAMES = {"Column width", "Show depths"};

    float width = 10;
    boolean depths = true;

    PanelColumnProperties(PanelType type, String props) {
        super(type);
        String[] s = split(props);
        for (int i = 0; i < s.length; i++) {
            switch (i) {
                case 0 -> width = Float.parseFloat(s[i]);
                case 1 -> depths = bool(s[i]);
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
        // Index 0 is the width; any other index is the depth-label flag.
        return nProp == 0 ? (Object) width : depths;
    }

    @Override
    public boolean setProperty(int nProp, Object prop) {
        // Null and equal values return false without a change.
        if (prop == null || prop.equals(getProperty(nProp))) {
            return false;
        }
        if (nProp == 0) {
            width = toFloat(prop);
        } else {
            depths = (Boolean) prop;
        }
        return true;
    }

    @Override
    public Class<?> getPropertyClass(int nProp) {
        return nProp == 0 ? Float.class : Boolean.class;
    }

    @Override
    public String getPropertiesString() {
        return join(width, depths);
    }

    @Override
    public void copy(PanelProperties pp) {
        copyProperties(pp);
    }
}

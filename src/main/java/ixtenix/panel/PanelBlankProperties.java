/*
 * Holds two settings, width (default 5) and border (default on). They are read from and written
 * back to a positional string and exposed to the property editor as index 0 and 1.
 */
package ixtenix.panel;

/**Settings of a blank (spacer) column.*/
public class PanelBlankProperties extends PanelProperties {

    private static final String[] PROP_NAMES = {"Width", "Border"};

    float width = 5;
    boolean border = true;

    PanelBlankProperties(String props) {
        super(PanelType.BLANK);
        String[] s = split(props);
        for (int i = 0; i < s.length; i++) {
            switch (i) {
                case 0 -> width = Float.parseFloat(s[i]);
                case 1 -> border = bool(s[i]);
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
        // Index 0 is the width; any other index is the border flag.
        return nProp == 0 ? (Object) width : border;
    }

    @Override
    public boolean setProperty(int nProp, Object prop) {
        // Null is never accepted, and an equal value returns false so the caller can tell that
        // nothing changed.
        if (prop == null || prop.equals(getProperty(nProp))) {
            return false;
        }
        if (nProp == 0) {
            width = toFloat(prop);
        } else {
            border = (Boolean) prop;
        }
        return true;
    }

    @Override
    public Class<?> getPropertyClass(int nProp) {
        return nProp == 0 ? Float.class : Boolean.class;
    }

    @Override
    public String getPropertiesString() {
        return join(width, border);
    }

    @Override
    public PanelProperties copy() {
        PanelBlankProperties p = new PanelBlankProperties(null);
        p.copy(this);
        return p;
    }

    @Override
    public void copy(PanelProperties pp) {
        copyProperties(pp);
    }
}

/*
 * Holds the two float settings of a sample lithology column, the column width and the pattern box
 * height. They are read by position from a properties string and written back by
 * getPropertiesString in the same order. Index 0 is the width and index 1 is the pattern height,
 * in the property accessors, the constructor and PROP_NAMES alike.
 */
package ixtenix.panel;

/**Settings of the sample lithology column: box width and the height of each sample's pattern box.*/
public class PanelSampleLithologyProperties extends PanelProperties {

    private static final String[] PROP_NAMES = {"Column width", "Pattern height"};

    /**
     * These defaults stay in place when the parsed string has fewer than two fields.
     */
    float width = 10;
    float pattHeight = 3;

    PanelSampleLithologyProperties(String props) {
        super(PanelType.SAMPLELITH);
        String[] s = split(props);
        for (int i = 0; i < s.length; i++) {
            switch (i) {
                case 0 -> width = Float.parseFloat(s[i]);
                case 1 -> pattHeight = Float.parseFloat(s[i]);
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
        // Any index other than 0 returns pattHeight.
        return nProp == 0 ? width : pattHeight;
    }

    @Override
    public boolean setProperty(int nProp, Object prop) {
        // Nothing is stored, and false is returned, for null or for a value equal to the current
        // one.
        if (prop == null || prop.equals(getProperty(nProp))) {
            return false;
        }
        if (nProp == 0) {
            width = toFloat(prop);
        } else {
            pattHeight = toFloat(prop);
        }
        return true;
    }

    @Override
    public Class<?> getPropertyClass(int nProp) {
        // Both properties are floats, so setProperty converts either one with toFloat.
        return Float.class;
    }

    @Override
    public String getPropertiesString() {
        return join(width, pattHeight);
    }

    @Override
    public PanelProperties copy() {
        PanelSampleLithologyProperties p = new PanelSampleLithologyProperties(null);
        p.copy(this);
        return p;
    }

    @Override
    public void copy(PanelProperties pp) {
        copyProperties(pp);
    }
}

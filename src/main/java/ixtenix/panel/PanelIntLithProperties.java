/*
 * Holds the interval lithology column's settings: the width, the qualifier and Dunham flags, and
 * the grain size column as a ColumnWidth. A generic property editor reaches them by index 0 to 3.
 * Only index 3 accepts null, which resets the grain size column to width 10 with its show flag
 * false. The settings string stores only the grain size width, and a value read back from it is
 * built with the show flag true.
 */
package ixtenix.panel;

/**Settings of the interval lithology column.*/
public class PanelIntLithProperties extends PanelProperties {

    private static final String[] PROP_NAMES = {"Column width", "Qualifiers", "Dunham classification", "Grain size column"};
    private static final float GRAIN_SIZE_WIDTH = 10;

    float width = 20;
    boolean drawQualifiers = true;
    boolean dunham = false;
    ColumnWidth grainSizeColumn = new ColumnWidth(GRAIN_SIZE_WIDTH, false);

    PanelIntLithProperties(String props) {
        super(PanelType.INTLITH);
        String[] s = split(props);
        for (int i = 0; i < s.length; i++) {
            switch (i) {
                case 0 -> width = Float.parseFloat(s[i]);
                case 1 -> drawQualifiers = bool(s[i]);
                case 2 -> dunham = bool(s[i]);
                // A fourth string field is taken as the grain size width, with GRAIN_SIZE_WIDTH
                // and true as the other arguments.
                case 3 -> grainSizeColumn = new ColumnWidth(Float.parseFloat(s[i]), GRAIN_SIZE_WIDTH, true);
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
            case 1 -> drawQualifiers;
            case 2 -> dunham;
            default -> grainSizeColumn;
        };
    }

    @Override
    public boolean setProperty(int nProp, Object prop) {
        // Because && binds tighter than ||, this reads (nProp != 3 and prop is null) or (prop is
        // not null and equals the current value). Null is refused for indexes 0 to 2 but passes
        // through at index 3; an equal value makes no change.
        if (nProp != 3 && prop == null || prop != null && prop.equals(getProperty(nProp))) {
            return false;
        }
        switch (nProp) {
            case 0 -> width = toFloat(prop);
            case 1 -> drawQualifiers = (Boolean) prop;
            case 2 -> dunham = (Boolean) prop;
            // A new ColumnWidth is built from the given width and show flag, with GRAIN_SIZE_WIDTH
            // as the second argument, so the caller's object is not stored.
            default -> grainSizeColumn = prop == null ? new ColumnWidth(GRAIN_SIZE_WIDTH, false)
                    : new ColumnWidth(((ColumnWidth) prop).width(), GRAIN_SIZE_WIDTH, ((ColumnWidth) prop).show());
        }
        return true;
    }

    @Override
    public Class<?> getPropertyClass(int nProp) {
        return switch (nProp) {
            case 0 -> Float.class;
            case 3 -> ColumnWidth.class;
            default -> Boolean.class;
        };
    }

    @Override
    public boolean allowNull(int nProp) {
        return nProp == 3;
    }

    @Override
    public String getPropertiesString() {
        // The grain size column's show flag is not written, only its width.
        return join(width, drawQualifiers, dunham, grainSizeColumn.width());
    }

    @Override
    public PanelProperties copy() {
        // Starts from the defaults with a null settings string; copy(this) then calls
        // copyProperties.
        PanelIntLithProperties p = new PanelIntLithProperties(null);
        p.copy(this);
        return p;
    }

    @Override
    public void copy(PanelProperties pp) {
        copyProperties(pp);
    }
}

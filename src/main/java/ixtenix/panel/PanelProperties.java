package ixtenix.panel;

import java.awt.Color;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.Objects;

import util.ColourUtils;

/**
 * Settings of a panel. Two views: an editor view indexed by property number
 * (getnProps, getProperty, setProperty ...) and a '|'-separated positional
 * string (getPropertiesString, parsed by each subclass' String constructor).
 * Scheme objects and other references are held by ID columns of the template,
 * and reported by the get...ID methods.
 */
public abstract class PanelProperties {

    private final PanelType panelType;

    protected PanelProperties(PanelType panelType) {
        this.panelType = panelType;
    }

    public PanelType getPanelType() {
        return panelType;
    }

    public abstract int getnProps();

    public abstract String getPropertyName(int nProp);

    public abstract Object getProperty(int nProp);

    /**@return whether the value changed.*/
    public abstract boolean setProperty(int nProp, Object prop);

    /**@return the editor class of the property (Boolean, Color, Float, an enum ...).*/
    public abstract Class<?> getPropertyClass(int nProp);

    public abstract String getPropertiesString();

    public abstract PanelProperties copy();

    /**Copies the settings of pp into these properties.*/
    public abstract void copy(PanelProperties pp);

    /**@return the older, shorter layout of the settings.*/
    public String getPrefs() {
        return getPropertiesString();
    }

    public boolean showRow(int row) {
        return true;
    }

    public boolean hasShowRowDependencies(int row) {
        return false;
    }

    /**@return the property numbers before which a title row is shown.*/
    public int[] getTitleRows() {
        return new int[0];
    }

    public String getTitleName(int titleNo) {
        return null;
    }

    public String getToolTipText(int nProp) {
        return null;
    }

    public boolean allowNull(int nProp) {
        return false;
    }

    /**@return whether comp would draw much the same panel (widths within a tolerance).*/
    public boolean isSimilarTo(PanelProperties comp) {
        return equals(comp);
    }

    public boolean equalsLegacyPanelProperties(PanelProperties legacyProperties) {
        return equals(legacyProperties);
    }

    /**@return the analysts, as Userdef or abbreviation String, or null for all.*/
    public Collection<?> getAnalystList() {
        return null;
    }

    public int getEnvSchID() {
        return 0;
    }

    public int getCmpStdID() {
        return 0;
    }

    public int getSynSchID() {
        return 0;
    }

    public int getGrpSetID() {
        return 0;
    }

    public int getIGDSchemeID() {
        return 0;
    }

    /**The age curve of the panel's template (CHTPANL.agecurve_id), kept so that storing the template keeps it.*/
    int ageCurveID;

    public int getAgeCurveID() {
        return ageCurveID;
    }

    /**@return the ID of the block template drawn inside the panel, or 0.*/
    public int getBlockMbrTemplateID() {
        return 0;
    }

    /**@return log abbreviation to log definition string (null: the global definition), or null.*/
    public HashMap<String, String> getLogDefs() {
        return null;
    }

    public int getShapeStoreID() {
        return 0;
    }

    /**Equal when of the same class and type, with equal editor properties.*/
    @Override
    public boolean equals(Object obj) {
        if (obj == this) {
            return true;
        }
        if (obj == null || obj.getClass() != getClass() || ((PanelProperties) obj).panelType != panelType) {
            return false;
        }
        PanelProperties rhs = (PanelProperties) obj;
        for (int i = 0; i < getnProps(); i++) {
            if (!Objects.deepEquals(getProperty(i), rhs.getProperty(i))) {
                return false;
            }
        }
        return true;
    }

    @Override
    public int hashCode() {
        Object[] props = new Object[getnProps() + 1];
        for (int i = 0; i < getnProps(); i++) {
            props[i] = getProperty(i);
        }
        props[props.length - 1] = panelType;
        return Arrays.deepHashCode(props);
    }

    /**Copies every editor property of rhs, which must be of the same class.*/
    protected void copyProperties(PanelProperties rhs) {
        if (rhs == null || rhs.getClass() != getClass()) {
            throw new IllegalArgumentException(getClass().getSimpleName() + " cannot copy " + rhs);
        }
        for (int i = 0; i < getnProps(); i++) {
            setProperty(i, rhs.getProperty(i));
        }
        ageCurveID = rhs.ageCurveID;
    }

    /**@return the fields of a positional string; none for null.*/
    protected static String[] split(String props) {
        return props == null || props.isEmpty() ? new String[0] : props.split("\\|");
    }

    /**@return the values as a positional string "v0|v1|...|": booleans as 1/0, colours as
     * "r,g,b", enums by name, null as empty.*/
    protected static String join(Object... values) {
        StringBuilder sb = new StringBuilder();
        for (Object v : values) {
            if (v instanceof Boolean b) {
                sb.append(b ? 1 : 0);
            } else if (v instanceof Color c) {
                sb.append(ColourUtils.DBColourString(c, true, false));
            } else if (v instanceof Enum<?> e) {
                sb.append(e.name());
            } else if (v != null) {
                sb.append(v);
            }
            sb.append('|');
        }
        return sb.toString();
    }

    protected static boolean bool(String s) {
        return s.trim().equals("1");
    }

    protected static float toFloat(Object o) {
        return o instanceof Number n ? n.floatValue() : Float.parseFloat(o.toString());
    }

    /**Width of an optional column of a panel; width() is 0 when the column is hidden.*/
    public static class ColumnWidth {

        private float width;
        private boolean show;

        public ColumnWidth(float width, boolean show) {
            this(width, width, show);
        }

        /**A width of 0 or less hides the column, keeping the default width.*/
        public ColumnWidth(float width, float defaultWidth, boolean show) {
            this.width = width > 0 ? width : defaultWidth;
            this.show = show && width > 0;
        }

        public float width() {
            return show ? width : 0;
        }

        public boolean show() {
            return show;
        }

        public void showColumn(boolean show) {
            this.show = show;
        }

        public boolean isSimilarTo(ColumnWidth rhs) {
            return rhs != null && show == rhs.show && Math.abs(width() - rhs.width()) <= 3;
        }

        @Override
        public boolean equals(Object obj) {
            return obj instanceof ColumnWidth rhs && show == rhs.show && width() == rhs.width();
        }

        @Override
        public int hashCode() {
            return Objects.hash(show, width());
        }

        @Override
        public String toString() {
            return show ? "" + width : "hidden";
        }
    }
}

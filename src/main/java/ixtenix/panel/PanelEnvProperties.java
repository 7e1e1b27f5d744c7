/*
 * Holds the display settings for the palaeoenvironmental indicator columns and exposes them to a
 * generic property table as numbered properties. The settings can be loaded from a '|'-separated
 * preference string and written back to one. Through setProperty, changing some flags forces
 * others: stacking, bathymetry and the analyses switch. The same setter handles copying, and the
 * class supports exact and tolerance-based comparison between panels. Row visibility in the
 * property table depends on the analyses and stacking flags.
 */
package ixtenix.panel;

import com.stratadata.model3.user.Userdef;

import java.awt.Color;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.Objects;

import model3.EnvScheme;

import util.ColourUtils;

/**
 * Panel properties specific to the Palaeoenvironmental Indicator columns.
 */
public class PanelEnvProperties extends PanelProperties {

    /**
     * Width of the indicator column, stored as a float but exposed to the property table as an
     * int.
     */
    float columnWidth = 8f;
    boolean drawIntervals = true;
    boolean shadeRangedIntervals = false; //wider intervals appear lighter in colour
    boolean drawAllClasses = true;
    boolean drawIPSBathy = false;
    boolean drawAnalyses = false;
    float analyWidth = 1.5f;
    Color analyColour = Color.BLUE;
    /**
     * Selected analysts, kept sorted when set through setProperty; null means no filter, so
     * useAnalyst accepts every analyst.
     */
    private List<String> analysts = null;
    boolean stackColumns = false;
    boolean drawQualifiers = true;
    /**
     * This instance initializer can read DEFAULT_COMMENT_WIDTH even though it is declared later,
     * because static fields are initialized when the class loads, before any instance exists.
     */
    ColumnWidth commentsCol = new ColumnWidth(DEFAULT_COMMENT_WIDTH, false);
    EnvScheme scheme;

    private static float DEFAULT_COMMENT_WIDTH = 30f;

    /**
     * Creates a new instance of PanelEnvProperties from a '|'-separated preferences string.
     */
    PanelEnvProperties(String prefs, EnvScheme scheme, Collection<String> analysts)
    {
        super(PanelType.ENV);
        this.scheme = scheme;
        // The collection is copied into a LinkedList, but unlike setProperty it is not sorted and
        // an empty collection stays as an empty list.
        if (analysts != null)
            this.analysts = new LinkedList<String>(analysts);
        // With no preference string, every field keeps its default above.
        if (prefs == null)
            return;
        // Each field is read by its position. Fields missing at the end keep their defaults, and
        // fields past index 10 are ignored. A non-numeric field throws NumberFormatException.
        // Example: "10.0|1|0" gives width 10, intervals on, all classes off.
        String[] s = prefs.split("\\|");
        for (int i = 0; i < s.length;i++)
        {
            switch(i)
            {
                case 0: columnWidth = Float.parseFloat(s[i]);break;
                case 1: drawIntervals = Integer.parseInt(s[i]) == 1;break;
                case 2: drawAllClasses = Integer.parseInt(s[i]) == 1;break;
                case 3: drawAnalyses = Integer.parseInt(s[i]) == 1;break;
                case 4: analyWidth = Float.parseFloat(s[i]);break;
                case 5:
                    // The colour is parsed only if the field contains a comma; otherwise the
                    // default blue is kept.
                    if (s[i].contains(","))
                        analyColour = ColourUtils.getColour(s[i]);
                    break;
                case 6: drawIPSBathy = Integer.parseInt(s[i]) == 1;break;
                case 7: stackColumns = Integer.parseInt(s[i]) == 1;break;
                case 8: drawQualifiers = Integer.parseInt(s[i]) == 1;break;
                case 9:
                    // A stored comments width makes the comments column visible; the default built
                    // above is hidden.
                    commentsCol = new ColumnWidth(Float.parseFloat(s[i]), DEFAULT_COMMENT_WIDTH, true);
                    break;
                case 10:
                    shadeRangedIntervals = Integer.parseInt(s[i]) == 1;
                    break;
            }
        }
    }

    /**
     * @return the nProps
     */
    @Override
    public int getnProps() {
        return PROP_NAMES.length;
    }

    private static final int PROP_SCH = 0;
    private static final int PROP_COLWIDTH = 1;
    private static final int PROP_INTERVALS = 2;
    private static final int PROP_ALLCLASSES = 3;
    private static final int PROP_ANALYSES = 4;
    private static final int PROP_ANALYWEIGHT = 5;
    private static final int PROP_ANALYCOLOUR = 6;
    private static final int PROP_ANALYSTS = 7;
    private static final int PROP_IPS = 8;
    private static final int PROP_STACK = 9;
    private static final int PROP_QUAL = 10;
    private static final int PROP_COMMENTS = 11;
    private static final int PROP_SHADE = 12;

    /**
     * The order must match the PROP_ constants, because index nProp selects both the name and the
     * value.
     */
    private static final String[] PROP_NAMES = new String[] {
        "Scheme", "Column width", "Intervals", "All classes", "Analyses",
        "Analysis weight", "Analysis colour", "Analyses by",
        "Palaeobathymetry from IPS","Single column only","Draw qualifiers",
        "Comments", "Lighten shade of wider intervals"
    };

    /**
     * Gets the np-th property as string.
     * @param nProp Property number
     * @return Name of np-th property.
     */
    @Override
    public String getPropertyName(int nProp) {
        return PROP_NAMES[nProp];
    }

    @Override
    public Object getProperty(int nProp)
    {
        switch (nProp)
        {
            case PROP_SCH: return scheme;
            // Truncated, not rounded: 8.7 is shown as 8.
            case PROP_COLWIDTH: return (int)columnWidth;
            case PROP_INTERVALS: return drawIntervals;
            case PROP_ALLCLASSES: return drawAllClasses;
            case PROP_ANALYSES: return drawAnalyses;
            case PROP_ANALYWEIGHT: return analyWidth;
            case PROP_ANALYCOLOUR: return analyColour;
            case PROP_ANALYSTS: return analysts;
            case PROP_IPS: return drawIPSBathy;
            case PROP_STACK: return stackColumns;
            case PROP_QUAL: return drawQualifiers;
            case PROP_COMMENTS: return commentsCol;
            case PROP_SHADE: return shadeRangedIntervals;
                                 
            default: assert false;
        }
        return null;
    }

    @Override
    public boolean setProperty(int nProp, Object prop)
    {
        // Because == binds tighter than ^, this reads (prop is null) XOR (current is null), OR the
        // current value differs from prop. Only a real change reaches the switch, and otherwise
        // false is returned. For the column width, getProperty gives an Integer, which never
        // equals a Float prop, so setColumnWidth makes the final decision.
        if (prop == null ^ getProperty(nProp) == null
                || (getProperty(nProp) != null &&
                !getProperty(nProp).equals(prop)))
        {
            switch (nProp)
            {
                case PROP_SCH: scheme = (EnvScheme) prop; break;
                case PROP_COLWIDTH: return setColumnWidth(prop);
                case PROP_INTERVALS: drawIntervals = (Boolean) prop; break;
                case PROP_ALLCLASSES: drawAllClasses = (Boolean) prop;
                // Drawing bathymetry from IPS needs all classes, so turning them off is undone
                // while that flag is on.
                if (drawIPSBathy) drawAllClasses = true;
                break;
                case PROP_ANALYSES: drawAnalyses = (Boolean) prop;
                break;
                case PROP_ANALYWEIGHT: return setAnalyWidth(prop);
                case PROP_ANALYCOLOUR: analyColour = (Color) prop;
                break;
                case PROP_ANALYSTS:
                    if (prop instanceof Collection)
                    {
                        // The collection is copied and sorted, so equality checks and the hash do
                        // not depend on selection order.
                        analysts = new LinkedList<String>((Collection)prop);
                        Collections.sort(analysts);
                        //null when there are no analysts selected.  
                        if (analysts.isEmpty()) analysts = null;
                    } 
                    else analysts = null;
                    break;
                case PROP_IPS: drawIPSBathy = (Boolean)prop;
                if (drawIPSBathy) drawAllClasses = true;
                break;
                case PROP_STACK: stackColumns = (Boolean) prop;
                // Single-column mode resets the settings it cannot show. Turning stacking back off
                // does not restore the earlier values.
                if (stackColumns)
                {
                    drawIPSBathy = false;
                    drawIntervals = true;
                    drawAllClasses = true;
                    drawAnalyses = false;
                    drawQualifiers = false;
                }
                break;
                case PROP_QUAL: drawQualifiers = (Boolean) prop;
                break;
                // A null value hides the current comments column and keeps its width, rather than
                // dropping the object.
                case PROP_COMMENTS: if (prop == null) commentsCol.showColumn(false);
                else
                    commentsCol = (ColumnWidth) prop;
                break;
                case PROP_SHADE: shadeRangedIntervals = (Boolean) prop;
                break;                                    
                default: break;
            }
            return true;
        }
        else return false;
    }

    private boolean setColumnWidth(Object o)
    {
        float width;
        // Non-Float values, such as the Integer from getProperty or text from an editor, are
        // parsed from their string form.
        if (o instanceof Float)
            width = (Float)o;
        else
            width = Float.parseFloat(o.toString());
        // Widths below 3 are rejected, and so are changes smaller than 0.1. Example: with the
        // width at 8, the value 8.05 returns false, 2 returns false and 10 is stored.
        if (width >= 3 && Math.abs(columnWidth - width) >= 0.1)
        {
            columnWidth = width;
            return true;
        }
        else
        {
            return false;
        }
    }

    private boolean setAnalyWidth(Object o)
    {
        float width;
        if (o instanceof Float)
            width = (Float)o;
        else
            width = Float.parseFloat(o.toString());
        // Same rule as the column width, but the lower limit is 0.1.
        if (width >= 0.1 && Math.abs(analyWidth - width) >= 0.1)
        {
            analyWidth = width;
            return true;
        }
        else
        {
            return false;
        }

    }

    /**
     * Returns information regarding whether properties row 'row' should be shown
     * @param row
     * @return True if row should be shown, false if not
     */
    @Override
    public boolean showRow(int row)
    {
        switch(row)
        {
            // Colour, analyst and weight rows only matter when analyses are drawn.
            case PROP_ANALYCOLOUR:
            case PROP_ANALYSTS:
            case PROP_ANALYWEIGHT: return drawAnalyses;
               // Shading and qualifier rows are hidden in single-column mode, because stacking
               // switches off the features they control.
               case PROP_SHADE:
            case PROP_QUAL: return !stackColumns;

        }
        return true;
    }

    /** Does the visibility of other rows depend on row 'row' */
    @Override
    public boolean hasShowRowDependencies(int row) {
        switch (row) {
            // These two rows drive the visibility rules in showRow, so the table must refresh
            // other rows when they change.
            case PROP_ANALYSES: //fall

            case PROP_STACK:
                return true;
        }
        return false;
    }

    PanelEnvProperties()
    {
        super(PanelType.ENV);
    }

    /**
     * @param rhs
     * @return A copy of rhs
     */
    public static PanelEnvProperties createCopy(PanelEnvProperties rhs) {
        // The new object starts at the field defaults, and copy then overwrites each property that
        // differs.
        PanelEnvProperties ret = new PanelEnvProperties();
        ret.copy(rhs);
        return ret;
    }

    /**
     * Creates a copy of these properties
     * @return A copy of these properties
     */
    @Override
    public PanelProperties copy() {
        return createCopy(this);
    }


   /**
     * Returns a string containing the list of properties, including the comments column width
     */
    @Override
    public String getPropertiesString()
    {
        String string = new String();
        // The indices match the constructor's parse order, so a string written here can be read
        // back. Scheme and analysts are not included.
        String toString[] = new String[11];
        toString[0] = "" + columnWidth;
        toString[1] = "" + (drawIntervals ? 1 : 0);
        toString[2] = "" + (drawAllClasses ? 1 : 0);
        toString[3] = "" + (drawAnalyses ? 1 : 0);
        toString[4] = "" + analyWidth;
        toString[5] = "" + ColourUtils.DBColourString(analyColour, true, false);
        toString[6] = "" + (drawIPSBathy ? 1 : 0);
        toString[7] = "" + (stackColumns ? 1 : 0);
        toString[8] = "" + (drawQualifiers ? 1 : 0);
        toString[9] = "" + commentsCol.width();
        toString[10] = "" + (shadeRangedIntervals ? 1 : 0);

        for (String t : toString)
        {
            // Every field gets a trailing '|'; String.split drops the final empty piece, so the
            // round trip still works.
            string += t + "|";
        }
        return string;
    }

    @Override
    public int getEnvSchID() {
        // Without a scheme, the superclass supplies the ID.
        if (scheme != null)
            return scheme.getID();
        return super.getEnvSchID();
    }

    @Override
    public List<String> getAnalystList() {
        // Returns null when analyses are off or nothing is selected, so callers get either a
        // non-empty list or null.
        if ((analysts != null && analysts.isEmpty()) || !drawAnalyses)
            return null;
        return analysts;
    }

    boolean useAnalyst(String analyst) {
        if (analysts == null)
            return true;
        return analysts.contains(analyst);
    }

    @Override
    public void copy(PanelProperties pp) {
        if (!(pp instanceof PanelEnvProperties rhs))
        {
            throw new IllegalArgumentException("PanelEnvProperties cannot copy " + pp);
        }
        // Properties are applied in index order through setProperty, so the dependent rules run as
        // they would in the table. Stacking (9) comes after the flags it overrides, so a stacked
        // source still yields the forced values. The column width arrives as an int from
        // getProperty, so 8.7 is copied as 8.
        for (int i = 0; i < getnProps();i++)
            switch(i) {
                case PROP_ANALYSTS:
                    // Analysts are copied directly so an empty list stays empty, instead of being
                    // converted to null and sorted by setProperty.
                    analysts = rhs.analysts != null ? new LinkedList<>(rhs.analysts) : null;
                    break;
                default:
                    setProperty(i, rhs.getProperty(i));
            }
    }

    /**
     * Returns the class of the nProp-th property.
     */
    @Override
    public Class<?> getPropertyClass(int nProp)
    {
        switch(nProp)
        {
            case PROP_SCH: return EnvScheme.class;
            // Each of these properties is edited as a boolean.
            case PROP_ALLCLASSES: case PROP_ANALYSES: case PROP_INTERVALS:case PROP_IPS:case PROP_STACK:case PROP_QUAL: case PROP_SHADE:
                return Boolean.class;
            case PROP_ANALYCOLOUR: return Color.class;
            case PROP_COLWIDTH: return Integer.class;
            case PROP_ANALYWEIGHT: return Float.class;
            case PROP_ANALYSTS: return Userdef[].class;
            case PROP_COMMENTS: return ColumnWidth.class;

        }
        assert false;
        return null;
    }

    @Override
    public boolean allowNull(int nProp) {
        // A panel may have no scheme; null acceptance for other properties is decided by the
        // superclass.
        if (nProp == PROP_SCH)
            return true;
        return super.allowNull(nProp);
    }

    @Override
    public boolean equalsLegacyPanelProperties(PanelProperties legacyProperties) {
        if (!(legacyProperties instanceof PanelEnvProperties rhs))
            return false;
        for (int i = 0; i < getnProps(); i++) {
            // All other properties are compared through getProperty, so column widths are compared
            // as truncated ints.
            if (i == PROP_ANALYCOLOUR) //do not check if the analysis colour is the same
                continue;
            Object iProp1 = getProperty(i);
            Object iProp2 = rhs.getProperty(i);
            if (!Objects.equals(iProp1, iProp2)) {
                return false;
            }
        }
        return true;
    }
/**
 * computes hash code for use in comparisons
 */
    @Override
    public int hashCode() {
        int hash = 7;
        // Each field is folded in with the multiplier 73; floats go through their bit patterns,
        // and null references add 0 through Objects.hashCode.
        hash = 73 * hash + Float.floatToIntBits(this.columnWidth);
        hash = 73 * hash + (this.drawIntervals ? 1 : 0);
        hash = 73 * hash + (this.drawAllClasses ? 1 : 0);
        hash = 73 * hash + (this.drawAnalyses ? 1 : 0);
        hash = 73 * hash + Float.floatToIntBits(this.analyWidth);
        hash = 73 * hash + Objects.hashCode(this.analyColour);
        hash = 73 * hash + Objects.hashCode(this.analysts);
        hash = 73 * hash + Objects.hashCode(this.scheme);
        hash = 73 * hash + (this.drawIPSBathy ? 1 : 0);
        hash = 73 * hash + (this.stackColumns ? 1 : 0);
        hash = 73 * hash + (this.drawQualifiers ? 1 : 0);
       hash = 73 * hash + (this.shadeRangedIntervals ? 1 : 0);
        hash = 73 * hash + Objects.hashCode(this.commentsCol);
        return hash;
    }

    @Override
    public boolean isSimilarTo(PanelProperties comp) {
        if (!(comp instanceof PanelEnvProperties))
            return false;
        // An exact match short-circuits; otherwise each property is checked with the tolerances
        // below.
        if (this.equals(comp))
            return true;
        PanelEnvProperties rhs = (PanelEnvProperties) comp;
        for (int i = 0; i < getnProps(); i++) {
            switch (i) {
                case PROP_COLWIDTH:
                    // Widths up to 3 apart count as similar: 8 and 11 are similar, 8 and 11.5 are
                    // not.
                    if (Math.abs(columnWidth - rhs.columnWidth) > 3)
                        return false;
                    break;
                case PROP_ANALYWEIGHT:
                    // Analysis weights may differ by up to 1.
                    if (Math.abs(analyWidth - rhs.analyWidth) > 1)
                        return false;
                    break;
                case PROP_ANALYCOLOUR: //ignore the analysis colour
                    break;
                case PROP_COMMENTS:
                    if (!commentsCol.isSimilarTo(rhs.commentsCol))
                        return false;
                    break;
                default:
                    // Every other property must be exactly equal, using the values getProperty
                    // returns.
                    Object iProp1 = getProperty(i);
                    Object iProp2 = rhs.getProperty(i);
                    if (!Objects.equals(iProp1, iProp2)) {
                        return false;
                    }
            }
        }
        return true;
    }

}

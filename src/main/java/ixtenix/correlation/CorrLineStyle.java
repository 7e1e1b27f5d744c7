/*
 * Describes how a correlation line and its label are drawn: colour, weight, boundary, label
 * visibility, position, abbreviation, font size, alignment and label options. A style is built
 * from explicit values, or from the pipe-separated string that getProperties produces, optionally
 * on top of defaults chosen by correlation type. Setters store a value only when it differs and
 * return whether anything changed. equals and hashCode compare all ten fields, so styles behave as
 * values.
 */
package ixtenix.correlation;

import com.stratadata.model3.scheme.Boundary;

import java.awt.Color;
import java.util.Objects;

import ixtenix.core.ChartProperties;
import ixtenix.graphics.text.HorizontalAlignment;

import util.ColourUtils;
import util.SB;
import util.SBEnumUtils;

public class CorrLineStyle {

    /**
     * Constants are serialised by name() and parsed with valueOf; toString only supplies the
     * display text.
     */
    public static enum LabelPosition {

        ABOVE("Above"), BELOW("Below"), THROUGH("Through");
        private final String descr;

        private LabelPosition(String descr) {
            this.descr = descr;
        }

        @Override
        public String toString() {
            return descr;
        }
    }
    /**
     * These defaults apply in the string constructors to any field that is absent or left empty in
     * the property string, except colour, where an empty field means null.
     */
    private Color colour = Color.BLACK;
    private float weight = 0.2f;
    private Boundary bnd;
    private boolean label = true, labelAbr = false;
    private LabelPosition position = null;
    private ChartProperties.FontSizeExtended fontSize = ChartProperties.FontSizeExtended.SMALL;
    private HorizontalAlignment alignment = HorizontalAlignment.Centre;
    private boolean showLabelType = true, colourLabels = true;

    /**
     * Stores every argument as given; fontSize must not be null because hashCode and getProperties
     * dereference it.
     */
    public CorrLineStyle(Color colour, float weight, Boundary bnd, boolean label, LabelPosition position, boolean abr, ChartProperties.FontSizeExtended fontSize, HorizontalAlignment alignment, boolean showLabelType, boolean colourLabels) {
        this.colour = colour;
        this.weight = weight;
        this.bnd = bnd;
        this.label = label;
        this.position = position;
        this.labelAbr = abr;
        this.fontSize = fontSize;
        this.alignment = alignment;
        this.showLabelType = showLabelType;
        this.colourLabels = colourLabels;
    }

    /**
     * Parses with no correlation type, so no type-specific defaults are applied.
     */
    public CorrLineStyle(String props) {
        this(null, props);
    }

    /**
     * Type defaults are applied first and the property string then overrides them field by field.
     * BIOZONE, LITHO and CHRONO lines start with weight 0.4 and no colour; a style without colour
     * is given the line's own colour when listed in the chart key. Other types, and a null type,
     * keep the field defaults.
     */
    CorrLineStyle(CorrelationType type, String props) {
        if (type != null) {
            switch (type) {
                case BIOZONE:
                case LITHO:
                case CHRONO:
                    weight = 0.4f;
                    colour = null;
                    break;
            }
        }
        if (props != null) {
            // Fields are read by position in the order getProperties writes them: boundary,
            // weight, colour, label, position, abbreviation, font size, alignment, show type,
            // colour labels. Flags are true only for the integer 1, and an unknown constant or bad
            // number throws.
            String[] s = props.split("\\|");
            for (int i = 0; i < s.length; i++) {
                // an empty colour field means no colour; other empty fields keep their defaults
                if (i != 2 && s[i].isEmpty()) {
                    continue;
                }
                switch (i) {
                    case 0:
                        bnd = Boundary.valueOf(s[i]);
                        break;
                    case 1:
                        weight = Float.parseFloat(s[i]);
                        break;
                    case 2:
                        colour = s[i].isEmpty() ? null : ColourUtils.getColour(s[i]);
                        break;
                    case 3:
                        label = Integer.parseInt(s[i]) == 1;
                        break;
                    case 4:
                        position = s[i].isEmpty() ? null : LabelPosition.valueOf(s[i]);
                        break;
                    case 5:
                        labelAbr = Integer.parseInt(s[i]) == 1;
                        break;
                    case 6:
                        fontSize = ChartProperties.FontSizeExtended.valueOf(s[i]);
                        break;
                    case 7:
                        // Alignment is written as the upper-cased constant name and looked up
                        // through SBEnumUtils.searchEnum rather than valueOf.
                        alignment = SBEnumUtils.searchEnum(HorizontalAlignment.class,s[i]);
                        break;
                    case 8:
                        showLabelType = Integer.parseInt(s[i]) == 1;
                        break;
                    case 9:
                        colourLabels = Integer.parseInt(s[i]) == 1;
                        break;
                }
            }
        }
    }

    public Color getColour() {
        return colour;
    }

    public Boundary getBnd() {
        return bnd;
    }

    public LabelPosition getLabelPosition() {
        return position;
    }

    /**
     * A zero or negative stored weight is reported as 0.1, so such a value never reaches the
     * caller.
     */
    public float getWeight() {
        if (weight <= 0) {
            return 0.1f;
        }
        return weight;
    }

    public boolean getLabel() {
        return label;
    }

    public boolean getLabelAbr() {
        return labelAbr;
    }

    public ChartProperties.FontSizeExtended getFontSize() {
        return fontSize;
    }

    public HorizontalAlignment getAlignment() {
        return alignment;
    }

    public boolean getShowLabelType() {
        return showLabelType;
    }

    public boolean colourLabels() {
        return colourLabels;
    }

    /**
     * The output ends with a trailing pipe; a null boundary, colour, position or alignment is
     * written as an empty field, which the parser reads back as null for colour and as the
     * constructor's default for the others, so a null alignment comes back as Centre.
     */
    public String getProperties() {
        String[] props = new String[]{
            "" + (bnd != null ? bnd.name() : ""),
            "" + weight,
            colour != null ? ColourUtils.DBColourString(colour, true, false) : "",
            "" + (label ? 1 : 0),
            "" + (position != null ? position.name() : ""),
            "" + (labelAbr ? 1 : 0),
            fontSize.name(),
            "" + (alignment != null ? alignment.name().toUpperCase() : ""),
            "" + (showLabelType ? 1 : 0),
            "" + (colourLabels ? 1 : 0),};
        String s = "";
        for (String prop : props) {
            s += prop + "|";
        }
        return s;
    }

    /**
     * Combines the same ten fields as equals with the multiplier 67, treating null references as
     * 0.
     */
    @Override
    public int hashCode() {
        int hash = 3;
        hash = 67 * hash + (this.colour != null ? this.colour.hashCode() : 0);
        hash = 67 * hash + Float.floatToIntBits(this.weight);
        hash = 67 * hash + (this.bnd != null ? this.bnd.hashCode() : 0);
        hash = 67 * hash + (this.label ? 1 : 0);
        hash = 67 * hash + (this.labelAbr ? 1 : 0);
        hash = 67 * hash + (this.position != null ? this.position.hashCode() : 0);
        hash = 67 * hash + this.fontSize.hashCode();
        hash = 67 * hash + (this.alignment != null ? this.alignment.hashCode() : 0);
        hash = 67 * hash + (this.showLabelType ? 1 : 0);
        hash = 67 * hash + (this.colourLabels ? 1 : 0);
        return hash;
    }

    @Override
    @SuppressWarnings({"SimplifiableIfStatement", "ObjectEquality"})
    public boolean equals(Object obj) {
        if (obj == null) {
            return false;
        }
        if (getClass() != obj.getClass()) {
            return false;
        }
        final CorrLineStyle other = (CorrLineStyle) obj;
        if (this.colour != other.colour && (this.colour == null || !this.colour.equals(other.colour))) {
            return false;
        }
        if (Float.floatToIntBits(this.weight) != Float.floatToIntBits(other.weight)) {
            return false;
        }
        if (this.bnd != other.bnd) {
            return false;
        }
        if (this.label != other.label) {
            return false;
        }
        if (this.labelAbr != other.labelAbr) {
            return false;
        }
        if (this.fontSize != other.fontSize) {
            return false;
        }
        if (this.alignment != other.alignment) {
            return false;
        }
        if (this.showLabelType != other.showLabelType) {
            return false;
        }
        if (this.colourLabels != other.colourLabels) {
            return false;
        }
        return this.position == other.position;
    }

    /**
     * Objects.equals makes setting null over null, or an equal colour, report no change.
     */
    public boolean setColour(Color colour) {
        if (!Objects.equals(colour, this.colour)) {
            this.colour = colour;
            return true;
        }
        return false;
    }

    /**
     * The weight is first passed through SB.roundToSignificantFigures with two figures, and the
     * rounded value is what is compared and stored, so an input that rounds to the current weight
     * reports no change.
     */
    boolean setWeight(float weight) {
        float rounded = (float) SB.roundToSignificantFigures(weight, 2);
        if (Float.compare(rounded, this.weight) != 0) {
            this.weight = rounded;
            return true;
        }
        return false;
    }

    boolean setBnd(Boundary bnd) {
        if (this.bnd != bnd) {
            this.bnd = bnd;
            return true;
        }
        return false;
    }

    boolean setLabel(boolean label) {
        if (this.label != label) {
            this.label = label;
            return true;
        }
        return false;
    }

    boolean setLabelAbr(boolean labelAbr) {
        if (this.labelAbr != labelAbr) {
            this.labelAbr = labelAbr;
            return true;
        }
        return false;
    }

    boolean setPosition(LabelPosition position) {
        if (this.position != position) {
            this.position = position;
            return true;
        }
        return false;
    }

    public boolean setFontSize(ChartProperties.FontSizeExtended fontSize) {
        if (this.fontSize != fontSize) {
            this.fontSize = fontSize;
            return true;
        }
        return false;
    }

    public boolean setAlignment(HorizontalAlignment alignment) {
        if (this.alignment != alignment) {
            this.alignment = alignment;
            return true;
        }
        return false;
    }

    /**
     * CHRONO and SURFACE correlations default to no boundary and every other type to CONF; a null
     * type throws NullPointerException from the switch.
     */
    public static Boundary getDefaultBnd(CorrelationType type) {
        switch (type) {
            case CHRONO:
            case SURFACE:
                return null;
            default:
                return Boundary.CONF;
        }
    }

    public boolean setShowLabelType(boolean b) {
        if (showLabelType != b) {
            showLabelType = b;
            return true;
        }
        return false;
    }

    public boolean setColourLabels(boolean b) {
        if (colourLabels != b) {
            colourLabels = b;
            return true;
        }
        return false;
    }
}

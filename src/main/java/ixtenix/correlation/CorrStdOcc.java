/*
 * Holds one standard correlation setting in final fields set once by the constructor. copy makes a
 * variant with another interpretation and scheme. equals and hashCode cover all eleven fields, so
 * two occurrences with the same settings are equal. The data types travel to and from the database
 * as a comma-separated list of enum names: getDataTypesString writes the list, and parseDataTypes
 * reads it back, picking the enum class from the correlation type.
 */
package ixtenix.correlation;

import com.stratadata.model3.event.EventType;

import java.util.EnumSet;
import java.util.Objects;

import model3.IGDIntervalZone.BoundaryType;
import model3.Surface;

/**A standard correlation in a chart (a CHTCORROCC_STD row, with
 * CHTCORROCC_STD_UNIT for unit types): type, scope, the data types included
 * (event types, surface types or boundary types), style, interpretation,
 * scheme and hierarchy of units, and options.*/
@SuppressWarnings("rawtypes")
public class CorrStdOcc {

    final CorrelationType type;
    final CorrelationScope scope;
    /**
     * Raw EnumSet whose element class follows the type: EventType for EVENT, SurfaceType for
     * SURFACE, BoundaryType otherwise; null means no data types.
     */
    final EnumSet dataTypes;
    final boolean visible;
    final String style;
    final int interpID;
    final int schID;
    final int hier;
    final int maxUnconfidence;
    final boolean correlateRangedIntervals;
    final boolean useBlockInterp;

    public CorrStdOcc(CorrelationType type, CorrelationScope scope, EnumSet dataTypes, boolean visible, String style,
        int interpID, int schID, int hier, int maxUnconfidence, boolean correlateRangedIntervals, boolean useBlockInterp) {
        this.type = type;
        this.scope = scope;
        this.dataTypes = dataTypes;
        this.visible = visible;
        this.style = style;
        this.interpID = interpID;
        this.schID = schID;
        this.hier = hier;
        this.maxUnconfidence = maxUnconfidence;
        this.correlateRangedIntervals = correlateRangedIntervals;
        this.useBlockInterp = useBlockInterp;
    }

    public CorrelationType getType() {
        return type;
    }

    public CorrelationScope getScope() {
        return scope;
    }

    /**@return the data type names comma-separated (CHTCORROCC_STD.data_types), null for none.*/
    public String getDataTypesString() {
        // Enum names are joined in set order, so a set of two types gives "A,B"; an empty set
        // gives an empty string, not null, which parseDataTypes turns back into an empty set.
        return dataTypes == null ? null : String.join(",", ((EnumSet<?>) dataTypes).stream().map(Enum::name).toList());
    }

    /**@return the data types of a type (EventType for events, SurfaceType for surfaces, BoundaryType for units) read from
     * getDataTypesString(); null for null.*/
    @SuppressWarnings("unchecked")
    public static EnumSet parseDataTypes(CorrelationType type, String s) {
        if (s == null) {
            return null;
        }
        // Any type other than EVENT and SURFACE reads boundary types.
        Class c = type == CorrelationType.EVENT ? EventType.class
            : type == CorrelationType.SURFACE ? Surface.SurfaceType.class : BoundaryType.class;
        EnumSet set = EnumSet.noneOf(c);
        // Blank pieces are skipped and names trimmed, so " A, ,B" yields {A, B}; a name not in the
        // enum makes Enum.valueOf throw IllegalArgumentException.
        for (String n : s.split(",")) {
            if (!n.isBlank()) {
                set.add(Enum.valueOf(c, n.trim()));
            }
        }
        return set;
    }

    public boolean isVisible() {
        return visible;
    }

    public String getStyle() {
        return style;
    }

    public int getInterpID() {
        return interpID;
    }

    public int getSchID() {
        return schID;
    }

    public int getHier() {
        return hier;
    }

    public int getMaxUnconfidence() {
        return maxUnconfidence;
    }

    public boolean getCorrelateRangedIntervals() {
        return correlateRangedIntervals;
    }

    public boolean getUseBlockInterp() {
        return useBlockInterp;
    }

    public CorrStdOcc copy() {
        return copy(interpID, schID);
    }

    /**
     * The new occurrence gets the given interpretation and scheme and shares this one's dataTypes
     * set rather than a copy of it.
     */
    public CorrStdOcc copy(int interpID, int schID) {
        return new CorrStdOcc(type, scope, dataTypes, visible, style, interpID, schID, hier, maxUnconfidence,
            correlateRangedIntervals, useBlockInterp);
    }

    @Override
    public boolean equals(Object o) {
        // Compares every field, with dataTypes by set equality, so two occurrences read from
        // identical rows are equal; hashCode uses the same fields.
        return o instanceof CorrStdOcc c && type == c.type && scope == c.scope && Objects.equals(dataTypes, c.dataTypes)
            && visible == c.visible && Objects.equals(style, c.style) && interpID == c.interpID && schID == c.schID
            && hier == c.hier && maxUnconfidence == c.maxUnconfidence
            && correlateRangedIntervals == c.correlateRangedIntervals && useBlockInterp == c.useBlockInterp;
    }

    @Override
    public int hashCode() {
        return Objects.hash(type, scope, dataTypes, visible, style, interpID, schID, hier, maxUnconfidence,
            correlateRangedIntervals, useBlockInterp);
    }
}

/*
 * Represents a correlation line through the top or base boundary of a unit. The caller chooses the
 * correlation type, and the unit and boundary are stored in the inherited object and objectType
 * fields, which the getters cast back.
 */
package ixtenix.correlation;

import java.awt.Color;

import model3.IGDIntervalZone.BoundaryType;
import model3.IGDUnitBase;

/**A correlation line through the top or base of a chrono-, litho- or
 * biozone unit (CHTLN_UNIT: igd_id, CHTLN_UNIT_LSTRAT: unit_id).*/
public class IGDUnitLine extends CorrelationLine {

    public IGDUnitLine(CorrelationType type, IGDUnitBase unit, BoundaryType bndType, CorrLineStyle style, int interpID) {
        super(type, unit, bndType, style, interpID);
    }

    public IGDUnitBase getUnit() {
        return (IGDUnitBase) object;
    }

    public BoundaryType getBoundaryType() {
        return (BoundaryType) objectType;
    }

    @Override
    protected Color getObjectColour() {
        return getUnit().getColour();
    }

    @Override
    public String getDatumString() {
        // For unit 7 at the TOP boundary, this gives "U7:TOP".
        return "U" + getUnit().getUnitID() + ":" + getBoundaryType().name();
    }

    @Override
    public boolean hasLink() {
        return getUnit().getLink() != null;
    }

    @Override
    public CorrelationLine copy(CorrLineStyle style, int interpID) {
        // Passes the inherited type, so a LITHO line copies as LITHO rather than a fixed type.
        return new IGDUnitLine(type, getUnit(), getBoundaryType(), style, interpID);
    }

    @Override
    public String toString() {
        // Any boundary other than TOP is labelled " base".
        return getUnit() + (getBoundaryType() == BoundaryType.TOP ? " top" : " base");
    }
}

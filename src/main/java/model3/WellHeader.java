package model3;

import java.awt.Color;
import java.time.LocalDate;

/** Header fields of a well (table WELLS): alternative name, location, sea-bed depth, colour, operator, spud date, audit. */
public class WellHeader {

    private final String wellAltName;
    private final Double lat_dec;
    private final Double long_dec;
    private final float sbDepth;
    private final Color colour;
    private final String operator;
    private final LocalDate spudDate;
    private final Audit audit;

    public WellHeader(String wellAltName, Double lat_dec, Double long_dec, float sbDepth, Color colour, String operator,
            LocalDate spudDate, Audit audit) {
        this.wellAltName = wellAltName;
        this.lat_dec = lat_dec;
        this.long_dec = long_dec;
        this.sbDepth = sbDepth;
        this.colour = colour;
        this.operator = operator;
        this.spudDate = spudDate;
        this.audit = audit;
    }

    public String getWellAltName() {
        return wellAltName;
    }

    /** Latitude in decimal degrees; null if unknown. */
    public Double getLat_dec() {
        return lat_dec;
    }

    public Double getLong_dec() {
        return long_dec;
    }

    /** Sea-bed depth in metres (0 if none). */
    public float getSBDepth() {
        return sbDepth;
    }

    /** The well's colour (in multi-well plots). */
    public Color getColour() {
        return colour != null ? colour : Color.BLACK;
    }

    /** The operating company; null if none. */
    public String getOperator() {
        return operator;
    }

    /** The date drilling started; null if unknown. */
    public LocalDate getSpudDate() {
        return spudDate;
    }

    /** Copies the users named in the audit from db into the workspace ws, so that the audit can be shown and exported. */
    public void fillAuditWorkspace(SBdb db, SBdb ws) {
        if (audit != null) {
            ws.fillUser(db, audit.getCreator());
            ws.fillUser(db, audit.getModifier());
        }
    }
}

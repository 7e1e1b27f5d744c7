package model3;

import java.awt.Color;

/** A unit of a stratigraphic scheme: name, abbreviation, hierarchy level, colour and age range (Ma, either may be null). */
public abstract class IGDUnitBase {

    protected final int unitID;
    protected final int schID;
    protected final String name;
    protected final String abr;
    protected final int hier;
    protected final Color colour;
    protected final Double uage, lage;
    private IGDUnitBase link;

    protected IGDUnitBase(int unitID, int schID, String name, String abr, int hier, Color colour, Double uage, Double lage) {
        this.unitID = unitID;
        this.schID = schID;
        this.name = name;
        this.abr = abr;
        this.hier = hier;
        this.colour = colour;
        this.uage = uage;
        this.lage = lage;
    }

    public int getUnitID() {
        return unitID;
    }

    public int getSchID() {
        return schID;
    }

    public String getName() {
        return name;
    }

    /** Abbreviation; null if none. */
    public String getAbr() {
        return abr;
    }

    /** Hierarchy level (1 = highest, see IGDIntervalZone.getHierName). */
    public int getHier() {
        return hier;
    }

    public Color getColour() {
        return colour != null ? colour : Color.WHITE;
    }

    /** Age of the top (younger end). */
    public Double getUage() {
        return uage;
    }

    public Double getLage() {
        return lage;
    }

    public boolean hasAges() {
        return uage != null && lage != null;
    }

    /** In a workspace: the database unit this one copies (null if none). */
    public IGDUnitBase getLink() {
        return link;
    }

    public void setLink(IGDUnitBase link) {
        this.link = link;
    }

    @Override
    public String toString() {
        return name;
    }
}

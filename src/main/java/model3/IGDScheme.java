package model3;

import com.stratadata.model3.Discipline;
import java.awt.Color;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import model3.IGDIntervalZone.BoundaryType;
import util.ColourUtils;
import util.SBObservable;

/**
 * A stratigraphic scheme of one IGD type (table IGD_SCHEME sch_id, name, igd_type, disc_id) and its units, loaded lazily
 * (IGD_DICT, or IGD_DICT_LSTRAT for lithostratigraphy). In a workspace getLink() is the database scheme.
 */
public class IGDScheme extends SBObservable {

    /** An age interval to shade, with its colour. */
    public static class ShadeInterval {
        private final float uage, lage;
        private final Color colour;

        public ShadeInterval(float uage, float lage, Color colour) {
            this.uage = uage;
            this.lage = lage;
            this.colour = colour;
        }

        public float getUage() {
            return uage;
        }

        public float getLage() {
            return lage;
        }

        public Color getColour() {
            return colour;
        }
    }

    private final SBdb db;
    private final int schID;
    private final String name;
    private final int igdType;
    private final Discipline discipline;
    private List<IGDUnitBase> units;
    private IGDScheme link;

    public IGDScheme(SBdb db, int schID, String name, int igdType, Discipline discipline) {
        this.db = db;
        this.schID = schID;
        this.name = name;
        this.igdType = igdType;
        this.discipline = discipline;
    }

    /** A workspace copy (same id, units copied) of a database scheme, linked to it (and each unit to its database unit). */
    public static IGDScheme copyToWorkspace(SBdb ws, IGDScheme dbScheme) throws SQLException {
        IGDScheme copy = new IGDScheme(ws, dbScheme.schID, dbScheme.name, dbScheme.igdType, dbScheme.discipline);
        copy.units = new ArrayList<>();
        for (IGDUnitBase u : dbScheme.getUnits()) {
            IGDUnitBase c = unit(copy.igdType, u.unitID, u.schID, u.name, u.abr, u.hier, u.colour, u.uage, u.lage);
            c.setLink(u);
            copy.units.add(c);
        }
        copy.link = dbScheme;
        return copy;
    }

    public int getID() {
        return schID;
    }

    public String getName() {
        return name;
    }

    /** IGD type (IGDInterval.LITHO ...). */
    public int getIGDType() {
        return igdType;
    }

    /** Discipline of a biozone scheme; null otherwise. */
    public Discipline getDiscipline() {
        return discipline;
    }

    /** Loads the units once (connected). */
    public void loadUnits() throws SQLException {
        if (units == null) {
            boolean litho = igdType == IGDInterval.LITHO;
            units = !db.isConnected() ? new ArrayList<>() : SchemeStore.list(db, "SELECT " + (litho ? "unit_id" : "igd_id")
                    + ",name,abr,hier,colour,uage,lage FROM " + (litho ? "IGD_DICT_LSTRAT" : "IGD_DICT") + " WHERE sch_id=? ORDER BY uage, hier",
                    rs -> unit(igdType, rs.getInt(1), schID, rs.getString(2), rs.getString(3), rs.getInt(4),
                            ColourUtils.getColour(rs.getString(5)), WellStore.getDouble(rs, "uage"), WellStore.getDouble(rs, "lage")), schID);
        }
    }

    /** A unit of a scheme of this IGD type: a LithostratUnit for lithostratigraphy, else an IGDUnit. */
    static IGDUnitBase unit(int igdType, int id, int schID, String name, String abr, int hier, Color colour, Double uage, Double lage) {
        return igdType == IGDInterval.LITHO ? new LithostratUnit(id, schID, name, abr, hier, colour, uage, lage)
                : new IGDUnit(id, schID, name, abr, hier, colour, uage, lage);
    }

    public List<IGDUnitBase> getUnits() throws SQLException {
        loadUnits();
        return units;
    }

    /** Puts the units (workspace, XML). */
    public void setUnits(List<IGDUnitBase> units) {
        this.units = units;
    }

    /** The unit with this id; null if none. */
    public IGDUnitBase findUnitBase(int unitID) throws SQLException {
        for (IGDUnitBase u : getUnits()) {
            if (u.getUnitID() == unitID) {
                return u;
            }
        }
        return null;
    }

    /**
     * The unit of the lowest hierarchy level whose age range holds age; at a boundary, top chooses the unit below the
     * boundary (the age is a top) or above it; lowest false: the highest level instead. Null if none.
     */
    public IGDUnit findUnit(double age, boolean top, boolean lowest) throws SQLException {
        IGDUnit best = null;
        for (IGDUnitBase u : getUnits()) {
            if (u instanceof IGDUnit unit && u.hasAges() && (top ? u.uage <= age && age < u.lage : u.uage < age && age <= u.lage)
                    && (best == null || (lowest ? u.hier > best.hier : u.hier < best.hier))) {
                best = unit;
            }
        }
        return best;
    }

    /** Other units with the same top (BoundaryType.TOP: same uage) or base (same lage) as unit. */
    public List<IGDUnitBase> findMatchingUnits(IGDUnitBase unit, BoundaryType bnd) throws SQLException {
        List<IGDUnitBase> l = new ArrayList<>();
        Double a = bnd == BoundaryType.TOP ? unit.getUage() : unit.getLage();
        if (a != null) {
            for (IGDUnitBase u : getUnits()) {
                if (u != unit && a.equals(bnd == BoundaryType.TOP ? u.getUage() : u.getLage())) {
                    l.add(u);
                }
            }
        }
        return l;
    }

    /** The units of the highest hierarchy level overlapping [minAge, maxAge], as shading intervals in their colours. */
    public List<ShadeInterval> getShadingIntervals(float minAge, float maxAge) throws SQLException {
        int top = getUnits().stream().filter(IGDUnitBase::hasAges).mapToInt(IGDUnitBase::getHier).min().orElse(0);
        List<ShadeInterval> l = new ArrayList<>();
        for (IGDUnitBase u : units) {
            if (u.hasAges() && u.hier == top && u.lage > minAge && u.uage < maxAge) {
                l.add(new ShadeInterval((float) Math.max(u.uage, minAge), (float) Math.min(u.lage, maxAge), u.getColour()));
            }
        }
        return l;
    }

    public IGDScheme getLink() {
        return link;
    }

    public void setLink(IGDScheme link) {
        this.link = link;
    }

    @Override
    public String toString() {
        return name;
    }
}

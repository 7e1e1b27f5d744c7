package model3;

import com.stratadata.model3.Discipline;
import java.awt.Color;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import model3.IGDIntervalZone.BoundaryType;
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

    /** A workspace copy (same id, units copied) of a database scheme, linked to it. */
    public static IGDScheme copyToWorkspace(SBdb ws, IGDScheme dbScheme) throws SQLException {
        IGDScheme copy = new IGDScheme(ws, dbScheme.schID, dbScheme.name, dbScheme.igdType, dbScheme.discipline);
        dbScheme.loadUnits();
        copy.units = new ArrayList<>(dbScheme.units);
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
            units = new ArrayList<>();
            if (db.isConnected()) {
                // TODO fill: igdType LITHO: IGD_DICT_LSTRAT -> LithostratUnit, else IGD_DICT -> IGDUnit (WHERE sch_id=?, ordered by uage, hier)
            }
        }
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
        // TODO fill: scan getUnits() (IGDUnit with ages) as documented
        return null;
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
        // TODO fill: as documented, clipped to the range
        return new ArrayList<>();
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

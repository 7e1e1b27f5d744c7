package model3;

import java.sql.SQLException;
import java.util.HashMap;
import java.util.Map;
import model3.exception.SuppressedSQLException;
import util.ColourUtils;

/** The lithology dictionary (table LITHDESC), by lith id: read on demand when connected, in memory in a workspace. */
public class Lithdesc {

    private final SBdb db;
    private final Map<Integer, Lithology> lithologies = new HashMap<>();

    public Lithdesc(SBdb db) {
        this.db = db;
    }

    /** The lithology, or null if unknown. */
    public Lithology getLithology(int lithID) {
        Lithology l = lithologies.get(lithID);
        if (l == null && db.isConnected()) {
            try {
                WellStore.query(db, "SELECT * FROM LITHDESC WHERE lith_id=?", rs -> putLithology(new Lithology(lithID, rs.getString("descr"),
                        rs.getString("abr"), ColourUtils.getColour(rs.getString("colour")), rs.getString("pattern"))), lithID);
            } catch (SQLException e) {
                throw SuppressedSQLException.withoutRollback(e);
            }
            l = lithologies.get(lithID);
        }
        return l;
    }

    java.util.Collection<Lithology> values() {
        return lithologies.values();
    }

    public void putLithology(Lithology l) {
        lithologies.put(l.getLithID(), l);
    }
}

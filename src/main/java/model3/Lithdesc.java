package model3;

import java.util.HashMap;
import java.util.Map;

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
            // TODO fill: SELECT descr,abr,colour,pattern FROM LITHDESC WHERE lith_id=?; cache
        }
        return l;
    }

    public void putLithology(Lithology l) {
        lithologies.put(l.getLithID(), l);
    }
}

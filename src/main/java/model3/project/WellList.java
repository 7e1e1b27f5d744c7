package model3.project;

import java.util.List;

/** A named list of wells in a project (tables WELLIST wellist_id, name and WELLIST_MBR wellist_id, well_id, seq). */
public class WellList {

    private final int id;
    private final String name;
    private final List<Integer> wellIDs;

    public WellList(int id, String name, List<Integer> wellIDs) {
        this.id = id;
        this.name = name;
        this.wellIDs = wellIDs;
    }

    public int getID() {
        return id;
    }

    public String getName() {
        return name;
    }

    /** The member wells in list order. */
    public List<Integer> getWellIDs() {
        return wellIDs;
    }

    @Override
    public String toString() {
        return name;
    }
}

package model3.project;

import java.sql.SQLException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import model3.SBdb;
import model3.Well;

/** Well lists and project membership of wells (tables WELLIST, WELLIST_MBR, PROJ_WELL proj_id, well_id). */
public class WellListService {

    private final SBdb db;
    private final Map<Integer, WellList> lists = new HashMap<>();
    /** Workspace project membership, "projID:wellID". */
    private final Set<String> members = new HashSet<>();

    public WellListService(SBdb db) {
        this.db = db;
    }

    /** The well list, or null if unknown. */
    public WellList getWellList(int wellListID) {
        WellList l = lists.get(wellListID);
        if (l == null && db.isConnected()) {
            // TODO fill: SELECT name,proj_id FROM WELLIST WHERE wellist_id=?, members from WELLIST_MBR ordered by seq; cache
        }
        return l;
    }

    public void putWellList(WellList list) {
        lists.put(list.getID(), list);
    }

    /** Whether the well belongs to the project (a row in PROJ_WELL); every well belongs to "no project" (projID 0). */
    public boolean isWellProjectMember(int projID, int wellID) {
        if (projID <= 0) {
            return true;
        }
        if (!db.isConnected()) {
            return members.contains(projID + ":" + wellID);
        }
        // TODO fill: SELECT COUNT(*) FROM PROJ_WELL WHERE proj_id=? AND well_id=?
        return false;
    }

    /** Adds the well to the project (INSERT INTO PROJ_WELL when connected; caller commits). */
    public void addWellToProject(Well well, int projID) throws SQLException, util.SBPermissionException {
        if (!db.isConnected()) {
            members.add(projID + ":" + well.getWellID());
            return;
        }
        // TODO fill: INSERT INTO PROJ_WELL (proj_id, well_id) unless already a member
    }
}

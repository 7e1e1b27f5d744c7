package model3.project;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import model3.SBRestrictable;
import model3.SBdb;
import model3.Well;
import model3.exception.SuppressedSQLException;
import util.SBPermissionException;

/** Well lists and project membership of wells (tables WELLIST, WELLIST_MBR, PROJ_WELL proj_id, well_id). */
public class WellListService {

    private final SBdb db;
    private final Map<Integer, WellList> lists = new HashMap<>();

    public WellListService(SBdb db) {
        this.db = db;
    }

    /** The well list, or null if unknown (a workspace knows none). */
    public WellList getWellList(int wellListID) {
        WellList l = lists.get(wellListID);
        if (l == null && db.isConnected()) {
            try (PreparedStatement ps = db.getDatabase().prepareStatement("SELECT name FROM WELLIST WHERE wellist_id=?");
                    PreparedStatement pm = db.getDatabase().prepareStatement("SELECT well_id FROM WELLIST_MBR WHERE wellist_id=? ORDER BY seq")) {
                ps.setInt(1, wellListID);
                ResultSet rs = ps.executeQuery();
                if (rs.next()) {
                    List<Integer> wells = new ArrayList<>();
                    pm.setInt(1, wellListID);
                    ResultSet rm = pm.executeQuery();
                    while (rm.next()) {
                        wells.add(rm.getInt(1));
                    }
                    lists.put(wellListID, l = new WellList(wellListID, rs.getString(1), wells));
                }
            } catch (SQLException e) {
                throw SuppressedSQLException.withoutRollback(e);
            }
        }
        return l;
    }

    /**
     * Whether the well belongs to the project (a row in PROJ_WELL). Every well belongs to "no project" (projID 0), and a
     * workspace keeps no membership: its wells were taken for its charts, so they pass.
     */
    public boolean isWellProjectMember(int projID, int wellID) {
        if (projID <= 0 || !db.isConnected()) {
            return true;
        }
        try (PreparedStatement ps = db.getDatabase().prepareStatement("SELECT COUNT(*) FROM PROJ_WELL WHERE proj_id=? AND well_id=?")) {
            ps.setInt(1, projID);
            ps.setInt(2, wellID);
            ResultSet rs = ps.executeQuery();
            return rs.next() && rs.getInt(1) > 0;
        } catch (SQLException e) {
            throw SuppressedSQLException.withoutRollback(e);
        }
    }

    /** Adds the well to the project (INSERT INTO PROJ_WELL unless a member; the caller commits). Nothing in a workspace. */
    public void addWellToProject(Well well, int projID) throws SQLException, SBPermissionException {
        if (isWellProjectMember(projID, well.getWellID())) {
            return;
        }
        if (!SBRestrictable.canWrite(db)) {
            throw new SBPermissionException(SBRestrictable.getDeniedReason(true));
        }
        try (PreparedStatement ps = db.getDatabase().prepareStatement("INSERT INTO PROJ_WELL (proj_id,well_id) VALUES (?,?)")) {
            ps.setInt(1, projID);
            ps.setInt(2, well.getWellID());
            ps.executeUpdate();
        }
    }
}

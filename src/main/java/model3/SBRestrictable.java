package model3;

import com.stratadata.model3.user.Userdef;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

/** Something whose editing is restricted by user privilege, project and ACL rows (acm > 0: only ACL key holders). */
public interface SBRestrictable {

    /** Whether the current user may write this object (superuser: always; acm > 0: the user holds an ACL row). */
    boolean canWrite(SBdb db, Statement stmt) throws SQLException;

    /** Whether the current user may write anything at all: always in a workspace, else priv > 0 (0 is read-only). */
    static boolean canWrite(SBdb db) {
        return !db.isConnected() || db.getUser().getPriv() > 0;
    }

    /**
     * The rule for one object: the user may write at all, and is a superuser, or the object is open (acm 0) or the user
     * has a row (idColumn = id, user_id) in aclTable, e.g. ("CHART_ACL", "chart_id", id, acm).
     */
    static boolean canWrite(SBdb db, String aclTable, String idColumn, int id, int acm) throws SQLException {
        if (!canWrite(db)) {
            return false;
        }
        if (!db.isConnected() || acm <= 0 || Userdef.isSuperUser(db.getUser().getPriv())) {
            return true;
        }
        try (Statement st = db.getDatabase().createStatement(); ResultSet rs = st.executeQuery(db.modQuery("SELECT COUNT(*) FROM "
                + db.DBTableName(aclTable) + " WHERE " + idColumn + "=" + id + " AND user_id=" + db.getUserID()))) {
            return rs.next() && rs.getInt(1) > 0;
        }
    }

    /** The message shown when writing is refused. */
    static String getDeniedReason(boolean write) {
        return write ? "You have read-only access to this database: you cannot create or change anything."
                : "You do not have access to this item.";
    }
}

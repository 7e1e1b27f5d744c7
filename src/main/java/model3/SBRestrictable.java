package model3;

import java.sql.SQLException;
import java.sql.Statement;

/** Something whose editing is restricted by user privilege, project and ACL rows (acm > 0: only ACL key holders). */
public interface SBRestrictable {

    /** Whether the current user may write this object (superuser: always; acm > 0: the user holds an ACL row). */
    boolean canWrite(SBdb db, Statement stmt) throws SQLException;

    /** Whether the current user may write anything at all: always in a workspace, else priv > 0 (0 is read-only). */
    static boolean canWrite(SBdb db) {
        return !db.isConnected() || db.getUser() == null || db.getUser().getPriv() > 0;
    }

    /** The message shown when writing is refused. */
    static String getDeniedReason(boolean write) {
        return write ? "You have read-only access to this database: you cannot create or change anything."
                : "You do not have access to this item.";
    }
}

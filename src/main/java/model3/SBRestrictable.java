package model3;

/** The database-wide write check (user privilege) and its refusal message; templates add their ACL (StoredTemplate). */
public interface SBRestrictable {

    /** Whether the current user may write anything at all: always in a workspace, else priv > 0 (0 is read-only). */
    static boolean canWrite(SBdb db) {
        return !db.isConnected() || db.getUser().getPriv() > 0;
    }

    /** The message shown when writing is refused. */
    static String getDeniedReason(boolean write) {
        return write ? "You have read-only access to this database: you cannot create or change anything."
                : "You do not have access to this item.";
    }
}

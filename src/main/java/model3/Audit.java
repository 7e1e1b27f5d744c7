package model3;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Date;

/**
 * Audit columns of a row: created/creator, modified/modifier (last edit of the content) and updated/updater (last change of
 * any kind, used by refresh). Columns: created, creator, modified, modifier, updated, updater (TIMESTAMP / INT user id).
 */
public class Audit {

    private static final String[] COLUMNS = {"created", "creator", "modified", "modifier", "updated", "updater"};

    private Date created, modified, updated;
    private int creator, modifier, updater;

    /** Reads the audit columns of the current row (labels as in sqlFieldString()). */
    public Audit(ResultSet rs) throws SQLException {
        this(rs, "");
    }

    /** Reads the audit columns selected with sqlFieldString(prefix): labels prefix+column, e.g. "bcreated". */
    public Audit(ResultSet rs, String prefix) throws SQLException {
        created = rs.getTimestamp(prefix + "created");
        creator = rs.getInt(prefix + "creator");
        modified = rs.getTimestamp(prefix + "modified");
        modifier = rs.getInt(prefix + "modifier");
        updated = rs.getTimestamp(prefix + "updated");
        updater = rs.getInt(prefix + "updater");
    }

    /** A database copy of a workspace audit: the same dates, the user ids mapped through the workspace users' links. */
    public Audit(SBdb db, SBdb ws, Audit wsAudit) {
        if (wsAudit != null) {
            created = wsAudit.created;
            modified = wsAudit.modified;
            updated = wsAudit.updated;
            creator = dbUser(db, ws, wsAudit.creator);
            modifier = dbUser(db, ws, wsAudit.modifier);
            updater = dbUser(db, ws, wsAudit.updater);
        }
    }

    public Audit(Audit a) {
        created = a.created;
        creator = a.creator;
        modified = a.modified;
        modifier = a.modifier;
        updated = a.updated;
        updater = a.updater;
    }

    /** An audit read back from XML: the last update is the last modification. */
    public Audit(Date created, int creator, Date modified, int modifier) {
        this.created = created;
        this.creator = creator;
        this.modified = updated = modified;
        this.modifier = updater = modifier;
    }

    /** A new record: created, modified and updated now by the user. */
    public Audit(int userID) {
        created = modified = updated = new Date();
        creator = modifier = updater = userID;
    }

    private static int dbUser(SBdb db, SBdb ws, int wsUserID) {
        com.stratadata.model3.user.Userdef u = wsUserID > 0 ? ws.getUser(wsUserID) : null;
        return u != null && u.getLink() != null ? u.getLink().getUsrID() : db.getUserID();
    }

    /** The column list to put in a SELECT. */
    public static String sqlFieldString() {
        return String.join(",", COLUMNS);
    }

    /** The columns of table alias a, labelled a+column (read back with Audit(rs, a)). */
    public static String sqlFieldString(String alias) {
        StringBuilder b = new StringBuilder();
        for (String c : COLUMNS) {
            b.append(b.length() > 0 ? "," : "").append(alias).append('.').append(c).append(" AS ").append(alias).append(c);
        }
        return b.toString();
    }

    /** Marks a change now by the user (modified and updated). */
    public void touch(int userID) {
        modified = updated = new Date();
        modifier = updater = userID;
    }

    public Date getCreated() {
        return created;
    }

    public int getCreator() {
        return creator;
    }

    public Date getModified() {
        return modified;
    }

    public int getModifier() {
        return modifier;
    }

    public Date getUpdated() {
        return updated;
    }

    public int getUpdater() {
        return updater;
    }
}

package ixtenix.core;

import com.stratadata.model3.user.Userdef;
import com.stratadata.util.DateUtils;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.time.LocalDate;
import java.util.Arrays;
import java.util.Date;
import java.util.Observable;

import model3.Audit;
import model3.SBdb;

/**What the stored templates (chart, block, panel, correlation) share: the identity, name, project, audit and
 * access-control mode (acm > 0: ACL rows apply) of their row in table (key idColumn). Observers (what is made
 * from the template) are notified when it changes. Also the SQL helpers of the templates.*/
public abstract class StoredTemplate extends Observable implements TemplateDescr {

    private final String table;
    private final String idColumn;
    protected int id;
    protected String name;
    protected String comments;
    protected int projID;
    protected Audit audit;
    protected int acm;

    protected StoredTemplate(String table, String idColumn, int id, String name, String comments, int projID, Audit audit, int acm) {
        this.table = table;
        this.idColumn = idColumn;
        this.id = id;
        this.name = name;
        this.comments = comments;
        this.projID = projID;
        this.audit = audit;
        this.acm = acm;
    }

    @Override
    public int getID() {
        return id;
    }

    @Override
    public String getName() {
        return name;
    }

    public String getComments() {
        return comments;
    }

    @Override
    public int getProjID() {
        return projID;
    }

    /**Makes the template global (no project), in memory.*/
    public void setGlobal() {
        projID = 0;
    }

    @Override
    public LocalDate getModified() {
        return audit != null ? DateUtils.asLocalDate(audit.getModified()) : null;
    }

    public Date getUpdated() {
        return audit != null ? audit.getUpdated() : null;
    }

    /**@return the user ID of the creator.*/
    public int getCreator() {
        return audit != null ? audit.getCreator() : 0;
    }

    /**@return the user ID of the last modifier.*/
    public int getModifier() {
        return audit != null ? audit.getModifier() : 0;
    }

    public Audit getAuditCopy() {
        return audit != null ? new Audit(audit) : null;
    }

    /**@return true if the current user may change or delete the template: a superuser, a template without ACL
     * (acm 0), an unconnected workspace, or a user holding a key (a row id, user_id in the table's _ACL table).*/
    public boolean canWrite(SBdb sbdb, Statement stmt) throws SQLException {
        if (acm == 0 || !sbdb.isConnected() || sbdb.getUser() == null || Userdef.isSuperUser(sbdb.getUser().getPriv())) {
            return true;
        }
        String sql = sbdb.modQuery("SELECT user_id FROM " + sbdb.DBTableName(table + "_ACL") + " WHERE " + idColumn + "=" + id
            + " AND user_id=" + sbdb.getUserID());
        try (Statement st = stmt != null ? null : sbdb.getDatabase().createStatement();
            ResultSet rs = (stmt != null ? stmt : st).executeQuery(sql)) {
            return rs.next();
        }
    }

    /**Marks a change now by the current user, in memory and in the row (the caller commits).*/
    protected void touchRow(SBdb sbdb) throws SQLException {
        audit = touchRow(sbdb, audit, table, idColumn, id);
    }

    /**SQL work done as one transaction.*/
    public interface SqlWork {

        void run() throws SQLException;
    }

    /**Runs the work and commits it, or rolls back if it fails; does nothing in a workspace.*/
    public static void commit(SBdb sbdb, SqlWork work) throws SQLException {
        if (sbdb.isConnected()) {
            try {
                work.run();
                sbdb.commit();
            } catch (SQLException | RuntimeException e) {
                sbdb.doRollback();
                throw e;
            }
        }
    }

    /**Runs an SQL update with parameters (null: NULL, a Date: a TIMESTAMP).
     * @return the number of rows changed*/
    public static int update(SBdb sbdb, String sql, Object... args) throws SQLException {
        try (PreparedStatement ps = sbdb.getDatabase().prepareStatement(sbdb.modQuery(sql))) {
            for (int i = 0; i < args.length; i++) {
                ps.setObject(i + 1, args[i] instanceof Date d ? new Timestamp(d.getTime()) : args[i]);
            }
            return ps.executeUpdate();
        }
    }

    /**Inserts a row: columns is a comma-separated list matching args.*/
    public static void insert(SBdb sbdb, String table, String columns, Object... args) throws SQLException {
        update(sbdb, "INSERT INTO " + sbdb.DBTableName(table) + " (" + columns + ") VALUES (" + "?,".repeat(args.length - 1) + "?)", args);
    }

    /**@return the ID, or null (NULL) when not above 0.*/
    public static Integer dbID(int id) {
        return id > 0 ? id : null;
    }

    /**@return the audit values, in the order of Audit.sqlFieldString(), to append to insert arguments.*/
    public static Object[] auditArgs(Audit a, Object... before) {
        Object[] all = Arrays.copyOf(before, before.length + 6);
        System.arraycopy(new Object[] {a.getCreated(), dbID(a.getCreator()), a.getModified(), dbID(a.getModifier()),
            a.getUpdated(), dbID(a.getUpdater())}, 0, all, before.length, 6);
        return all;
    }

    /**Marks a row changed now by the current user: modified/modifier and updated/updater (in the database when
     * connected; the caller commits).
     * @return the audit to keep in memory: a changed copy of a (a new one if null)*/
    public static Audit touchRow(SBdb sbdb, Audit a, String table, String idColumn, int id) throws SQLException {
        Audit t = a != null ? new Audit(a) : new Audit(sbdb.getUserID());
        t.touch(sbdb.getUserID());
        if (sbdb.isConnected()) {
            update(sbdb, "UPDATE " + sbdb.DBTableName(table) + " SET modified=?,modifier=?,updated=?,updater=? WHERE "
                + idColumn + "=" + id, t.getModified(), dbID(t.getModifier()), t.getUpdated(), dbID(t.getUpdater()));
        }
        return t;
    }

    /**Notifies the observers whether or not setChanged was called.*/
    @Override
    public void notifyObservers() {
        setChanged();
        super.notifyObservers();
    }

    @Override
    public void notifyObservers(Object arg) {
        setChanged();
        super.notifyObservers(arg);
    }

    @Override
    public String toString() {
        return name;
    }
}

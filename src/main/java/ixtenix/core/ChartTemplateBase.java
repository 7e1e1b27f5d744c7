package ixtenix.core;

import com.stratadata.model3.user.Userdef;
import com.stratadata.util.DateUtils;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Observable;

import model3.Audit;
import model3.SBdb;

import util.InvalidFieldException;
import util.SBException;
import util.SBPermissionException;

/**Common part of stored chart and block templates: identity, name, project,
 * audit and access-control mode (acm > 0: ACL rows apply). Observers (the
 * charts and blocks made from it) are notified when it changes.*/
public abstract class ChartTemplateBase extends Observable implements TemplateDescr {

    /**Orders templates by last update, most recent first.*/
    public static class AuditComparator implements Comparator<ChartTemplateBase> {

        @Override
        public int compare(ChartTemplateBase a, ChartTemplateBase b) {
            Date da = a.getUpdated();
            Date db = b.getUpdated();
            if (da == null || db == null) {
                return da == db ? 0 : da == null ? 1 : -1;
            }
            return db.compareTo(da);
        }
    }

    protected final ChartManager cm;
    protected int id;
    protected String name;
    protected String comments;
    protected int projID;
    protected Audit audit;
    protected int acm;

    protected ChartTemplateBase(ChartManager cm, int id, String name, String comments, int projID, Audit audit, int acm) {
        this.cm = cm;
        this.id = id;
        this.name = name;
        this.comments = comments;
        this.projID = projID;
        this.audit = audit;
        this.acm = acm;
    }

    public ChartManager getChartManager() {
        return cm;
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

    public int getAcm() {
        return acm;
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

    /**@return a block template through the chart manager.*/
    public BlockTemplate getBlockTemplate(int blockID) throws SQLException {
        return cm.getBlockTemplate(blockID);
    }

    /**@return true if the current user may change or delete the template.*/
    public boolean canWrite(SBdb sbdb, Statement stmt) throws SQLException {
        return canWrite(sbdb, stmt, acm, this instanceof ChartTemplate ? "CHART" : "CHTBLOCK",
            this instanceof ChartTemplate ? "chart_id" : "block_id", id);
    }

    /**Checks that the template may move to (or be copied into) project projID:
     * its members (blocks and correlations of a chart, panels of a block) must
     * be global or of that project; when moving (copy false), a block must not
     * be used by charts of other projects.
     * @throws InvalidFieldException naming the members in the way*/
    public void checkProjectChange(SBdb sbdb, Statement stmt, int projID, boolean copy) throws SQLException, InvalidFieldException {
        if (!sbdb.isConnected()) {
            return;
        }
        String other = " WHERE x.proj_id IS NOT NULL" + (projID > 0 ? " AND x.proj_id<>" + projID : "");
        List<String> sql = new ArrayList<>();
        if (this instanceof ChartTemplate) {
            sql.add("SELECT x.descr FROM " + sbdb.DBTableName("CHTBLOCK") + " x" + other + " AND x.block_id IN (SELECT block_id FROM "
                + sbdb.DBTableName("CHTMBR") + " WHERE chart_id=" + id + ")");
            sql.add("SELECT x.descr FROM " + sbdb.DBTableName("CHARTCORR") + " x" + other + " AND x.corrsch_id IN (SELECT corrsch_id FROM "
                + sbdb.DBTableName("CHTCORROCC") + " WHERE chart_id=" + id + ")");
        } else {
            sql.add("SELECT x.descr FROM " + sbdb.DBTableName("CHTPANL") + " x" + other + " AND x.isvisible='Y' AND x.panel_id IN "
                + "(SELECT m.panel_id FROM " + sbdb.DBTableName("CHTBLOCKMBR") + " m," + sbdb.DBTableName("CHTBLOCK") + " b"
                + " WHERE m.block_id=b.block_id AND (b.block_id=" + id + " OR b.parent_id=" + id + "))");
            if (!copy) {
                sql.add("SELECT x.descr FROM " + sbdb.DBTableName("CHART") + " x WHERE (x.proj_id IS NULL"
                    + (projID > 0 ? " OR x.proj_id<>" + projID : " AND 1=0") + ") AND x.chart_id IN (SELECT chart_id FROM "
                    + sbdb.DBTableName("CHTMBR") + " WHERE block_id=" + id + ")");
            }
        }
        List<String> names = new ArrayList<>();
        try (Statement st = sbdb.getDatabase().createStatement()) {
            for (String q : sql) {
                try (ResultSet rs = st.executeQuery(sbdb.modQuery(q))) {
                    while (rs.next()) {
                        names.add(rs.getString(1));
                    }
                }
            }
        }
        if (!names.isEmpty()) {
            throw new InvalidFieldException("'" + name + "' cannot move to another project: it uses or is used by "
                + String.join(", ", names));
        }
    }

    /**@return true for a superuser, a template without ACL (acm 0), an unconnected workspace, or a user holding a key
     * (a row id, user_id in the table's _ACL table).*/
    public static boolean canWrite(SBdb sbdb, Statement stmt, int acm, String table, String idColumn, int id) throws SQLException {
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

    protected void touchRow(SBdb sbdb, String table, String idColumn) throws SQLException {
        audit = touchRow(sbdb, audit, table, idColumn, id);
    }

    /**@return an unstored copy (ID 0) with a new name, comments and project.*/
    public abstract ChartTemplateBase copy(ChartManager cm, String name, String comments, int projID) throws SQLException, SBException;

    /**Deletes the template and its member rows.*/
    public abstract void delete(SBdb sbdb) throws SQLException, SBException, SBPermissionException;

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

package ixtenix.core;

import com.stratadata.util.DateUtils;

import java.sql.SQLException;
import java.sql.Statement;
import java.time.LocalDate;
import java.util.Comparator;
import java.util.Date;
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
        // TODO fill: superuser, or acm == 0, or a row for the user in the template's
        // *_ACL table (CHART_ACL.chart_id / CHTBLOCK_ACL.block_id, user_id); stmt may be null
        return true;
    }

    /**Checks that the template (and what it uses) may move to project projID.
     * @throws InvalidFieldException if a member belongs to another project*/
    public void checkProjectChange(SBdb sbdb, Statement stmt, int projID, boolean copy) throws SQLException, InvalidFieldException {
        // TODO fill: members (blocks of a chart, panels of a block) with another project
        // than projID (and not global) forbid the change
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

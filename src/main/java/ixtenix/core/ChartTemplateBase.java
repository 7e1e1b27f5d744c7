package ixtenix.core;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.List;

import model3.Audit;
import model3.SBdb;

import util.InvalidFieldException;
import util.SBException;
import util.SBPermissionException;

/**Common part of stored chart and block templates.*/
public abstract class ChartTemplateBase extends StoredTemplate {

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

    protected ChartTemplateBase(ChartManager cm, String table, String idColumn, int id, String name, String comments, int projID,
        Audit audit, int acm) {
        super(table, idColumn, id, name, comments, projID, audit, acm);
        this.cm = cm;
    }

    /**@return a block template through the chart manager.*/
    public BlockTemplate getBlockTemplate(int blockID) throws SQLException {
        return cm.getBlockTemplate(blockID);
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

    /**@return an unstored copy (ID 0) with a new name, comments and project.*/
    public abstract ChartTemplateBase copy(ChartManager cm, String name, String comments, int projID) throws SQLException, SBException;

    /**Deletes the template and its member rows.*/
    public abstract void delete(SBdb sbdb) throws SQLException, SBException, SBPermissionException;
}

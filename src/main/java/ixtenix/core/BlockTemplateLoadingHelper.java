package ixtenix.core;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.time.LocalDate;

import ixtenix.block.BlockType;

import model3.Audit;
import model3.SBdb;

import util.SB;

/**SQL and result-set reading for block templates (CHTBLOCK, CHTBLOCKMBR).*/
public final class BlockTemplateLoadingHelper {

    /**The row holds a block without panel occurrences.*/
    public static class NullPanelException extends Exception {

        public NullPanelException() {
            super("No panel occurrence in row");
        }
    }

    private static final String BLOCK_COLUMNS = "block_id,parent_id,well_id,type,descr,comments,proj_id,acm";
    private static final String B_COLUMNS = "b.block_id,b.parent_id,b.well_id,b.type,b.descr,b.comments,b.proj_id,b.acm";

    private BlockTemplateLoadingHelper() {
    }

    /**@return a SELECT of CHTBLOCK rows; callers append " WHERE ...".*/
    public static String getBlockSelectString(SBdb sbdb) {
        return "SELECT " + BLOCK_COLUMNS + "," + Audit.sqlFieldString() + " FROM " + sbdb.DBTableName("CHTBLOCK");
    }

    /**@return a SELECT of the block and its children, one row per panel
     * occurrence (CHTBLOCKMBR columns NULL for a block without panels); the
     * audit columns carry the prefix "b".*/
    public static String getBlockSelectStringWithPanels(SBdb sbdb, int blockID) {
        return "SELECT " + B_COLUMNS + "," + Audit.sqlFieldString("b")
            + ",m.panel_no,m.panel_id,m.interp_id,m.caption,m.subcaption,m.cap_orient,m.sch_id FROM "
            + sbdb.DBTableName("CHTBLOCK") + " b LEFT JOIN " + sbdb.DBTableName("CHTBLOCKMBR")
            + " m ON m.block_id=b.block_id WHERE b.block_id=" + blockID + " OR b.parent_id=" + blockID
            + " ORDER BY b.block_id,m.panel_no";
    }

    /**@return a search over parent block templates, with nmbrs (panel count)
     * and the audit columns prefixed "b"; null arguments do not restrict,
     * projID 0 means global templates, the dates are inclusive.*/
    public static String getBlockSearchString(SBdb sbdb, BlockType type, String name, Integer projID,
        LocalDate dateFrom, LocalDate dateTo, Integer modifier) {
        StringBuilder sql = new StringBuilder("SELECT " + B_COLUMNS + "," + Audit.sqlFieldString("b")
            + ",COUNT(m.panel_no) AS nmbrs FROM " + sbdb.DBTableName("CHTBLOCK") + " b LEFT JOIN "
            + sbdb.DBTableName("CHTBLOCKMBR") + " m ON m.block_id=b.block_id WHERE b.parent_id IS NULL");
        if (type != null) {
            sql.append(" AND b.type=").append(SB.DBString(type.name()));
        }
        if (name != null && !name.isEmpty()) {
            sql.append(" AND ucase(b.descr) LIKE ").append(SB.DBString(name.toUpperCase()));
        }
        if (projID != null) {
            sql.append(" AND b.proj_id").append(projID > 0 ? "=" + projID : " IS NULL");
        }
        if (dateFrom != null) {
            sql.append(" AND b.modified>=").append(sbdb.DBDate(java.sql.Date.valueOf(dateFrom)));
        }
        if (dateTo != null) {
            sql.append(" AND b.modified<").append(sbdb.DBDate(java.sql.Date.valueOf(dateTo.plusDays(1))));
        }
        if (modifier != null) {
            sql.append(" AND b.modifier=").append(modifier);
        }
        return sql.append(" GROUP BY ").append(B_COLUMNS)
            .append(",b.created,b.creator,b.modified,b.modifier,b.updated,b.updater ORDER BY b.descr").toString();
    }

    public static BlockTemplate createBlockTemplateFromResultSet(ChartManager cm, ResultSet rs) throws SQLException {
        return createBlockTemplateFromResultSet(cm, rs, null);
    }

    /**@param prefix prefix of the audit columns, or null
     * @throws IllegalArgumentException if the type is not a BlockType*/
    public static BlockTemplate createBlockTemplateFromResultSet(ChartManager cm, ResultSet rs, String prefix) throws SQLException {
        int id = rs.getInt("block_id");
        int parentID = rs.getInt("parent_id");
        BlockType type = BlockType.valueOf(rs.getString("type").trim());
        String descr = rs.getString("descr");
        String comments = rs.getString("comments");
        int projID = rs.getInt("proj_id");
        int acm = rs.getInt("acm");
        Audit audit = prefix != null ? new Audit(rs, prefix) : new Audit(rs);
        if (parentID > 0) {
            return new BlockTemplateChild(cm, id, parentID, rs.getInt("well_id"), type, descr, comments, projID, audit, acm);
        }
        return TemplateFactory.newBlockTemplateFromResults(cm, id, type, descr, comments, projID, audit, acm);
    }

    /**@return the panel occurrence of a row of getBlockSelectStringWithPanels
     * @throws NullPanelException if the row has none*/
    public static PanelOcc getPanelOccFromResultSet(ResultSet rs) throws SQLException, NullPanelException {
        int panelID = rs.getInt("panel_id");
        if (rs.wasNull()) {
            throw new NullPanelException();
        }
        int interpID = rs.getInt("interp_id");
        Integer interp = rs.wasNull() ? null : interpID;
        int capOrient = rs.getInt("cap_orient");
        Integer orient = rs.wasNull() ? null : capOrient;
        PanelOcc occ = new PanelOcc(panelID, interp, rs.getString("caption"), rs.getString("subcaption"), orient,
            rs.getInt("sch_id"));
        occ.setPanelNo(rs.getInt("panel_no"));
        return occ;
    }
}

package ixtenix.core;

import com.stratadata.model3.audit.AuditImpl;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Date;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Optional;
import java.util.WeakHashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import ixtenix.block.BlockType;
import ixtenix.correlation.CorrelationTemplate;
import ixtenix.correlation.CorrelationType;
import ixtenix.panel.PanelType;
import model3.Audit;
import model3.IGDUnitBase;
import model3.LithostratUnit;
import model3.SBdb;

import org.apache.commons.lang3.StringUtils;
import util.SB;
import util.SBException;
import util.SBPermissionException;
import util.process.ModelProcess;

public class ChartManager {

    final SBdb sbdb;

    private final HashMap<Integer, PanelTemplate> panelsByID;
    private final EnumMap<PanelType, List<PanelTemplate>> panelsByType;
    private final HashMap<Integer, BlockTemplate> blocksByID;
    private final EnumMap<BlockType, List<BlockTemplate>> blocksByType;
    /**
     * Cached list of BlockTemplateInfo objects; entries are removed here when
     * their block template is deleted.
     */
    private List<BlockTemplateInfo> blockInfoList;
    private final HashMap<Integer, ChartTemplate> charts;
    private final HashMap<Integer, CorrelationTemplate> corrTemplates;
    private final EnumMap<CorrelationType, List<CorrelationTemplate>> corrByType;

    private final WeakHashMap<ChartContainer, Object> chartContainers
            = new WeakHashMap<>();
    
    /**
     * Find chart templates matching search parameters.
     *
     * <p>The dateFrom to dateTo range is inclusive.</p>
     *
     * @param name description of the chart template
     * @param projID return only chart templates belonging to this project; 0
     * for templates without a project
     * @param wellListID return only chart templates associated with this wellist
     * @param dateFrom the return only chart templates with a modified date in
     * this date range
     * @param dateTo the return only chart templates with a modified date in
     * this date range
     * @param modifier return only chart templates that were last modified by
     * this user
     * @param wellID return only chart templates containing an occurrence of
     * this well
     * @param onlyWithTemplateBlock return only chart templates containing a
     * WELL block occurrence without a well
     * @param multiWell return only chart templates with more than one member
     * (true) or exactly one member (false); NULL for no restriction
     * @return list of TemplateDescr representing descriptions of the resulting
     * templates
     * @throws SQLException
     */
    public List<TemplateDescr> searchChartHeaders(String name, Integer projID, Integer wellListID,
    	boolean onlyWithTemplateBlock, Date dateFrom, Date dateTo, Integer modifier, Integer wellID,
            Boolean multiWell)
            throws SQLException {
        if (name == null || name.isEmpty()) {
            name = "%";
        }
        
        String sql = "SELECT c.chart_id,c.descr,c.comments,c.proj_id,c.wellist_id,c.modified,c.modifier,"
                + "count(m.block_no) as nmbrs FROM " + sbdb.DBTableName("CHART") + " c"
                + " LEFT JOIN " + sbdb.DBTableName("CHTMBR") + " m ON m.chart_id=c.chart_id ";
        if (onlyWithTemplateBlock)
            sql += "INNER JOIN " + sbdb.DBTableName("CHTBLOCK") + " b ON m.block_id=b.block_id ";
        sql += "WHERE ucase(c.descr) like " + SB.DBString(name.toUpperCase());
        if (projID != null) {
            sql += " AND c.proj_id" + (projID > 0 ? ("=" + projID) : " IS NULL");
        }
        if (wellListID != null) {
            sql += " AND c.wellist_id" + "=" + wellListID;
        }
        if (dateFrom != null) {
            if (dateTo != null) {
                sql += " AND c.modified BETWEEN " + sbdb.DBDate(dateFrom)
                        + " AND " + sbdb.DBDate(dateTo);
            } else {
                sql += " AND c.modified > " + sbdb.DBDate(dateFrom);
            }
        }
        if (modifier != null) {
            sql += " AND c.modifier" + "=" + modifier;
        }
        if (wellID != null) {
            sql += " AND c.chart_id IN(SELECT DISTINCT chart_id FROM "
                    + sbdb.DBTableName("CHTMBR") + " WHERE well_id" + "=" + wellID + ")";
        }
        sql += " GROUP BY c.chart_id,c.descr,c.comments,c.proj_id,c.wellist_id,c.modified,c.modifier";
        if (multiWell != null || onlyWithTemplateBlock) {
            List<String> havings = new ArrayList<>();
            if (multiWell != null)
                havings.add("COUNT(m.block_no)" + (multiWell ? ">1" : "=1"));
            if (onlyWithTemplateBlock) {
                havings.add("COUNT(CASE WHEN m.well_id is null"
                        + " AND b.type='WELL' THEN 1 END) >0");
            }
            sql += " HAVING " + StringUtils.join(havings, " AND ");
        }

        Statement stmt = sbdb.getDatabase().createStatement();
        List<TemplateDescr> list = new LinkedList<>();
        try {
            
            ResultSet rs = stmt.executeQuery(sbdb.modQuery(sql));
            while (rs.next()) {
                int id = rs.getInt("chart_id");

                TemplateDescrImpl templ = new TemplateDescrImpl(id);
                templ.setDescription(rs.getString("descr"));
                templ.setComments(rs.getString("comments"));
                templ.setProjectID(rs.getInt("proj_id"));
                templ.setWellListID(rs.getInt("wellist_id"));
                AuditImpl audit = new AuditImpl();
                audit.setModifierID(rs.getInt("modifier"));
                Timestamp modifiedTimestamp = rs.getTimestamp("modified");
                if (modifiedTimestamp != null) {
                    audit.setModified(modifiedTimestamp.toLocalDateTime().toLocalDate());
                }
                templ.setAudit(audit);
                templ.setnMbrs(rs.getInt("nmbrs"));

                list.add(templ);
            }

        } finally {
            stmt.close();
        }

        return list;
    }

    /**
     * Returns a list of all Chart templates that contain wells with number
     * wellID, and which belongs to project with number projID.
     *
     * @param wellID the well to find in chart templates
     * @param projID return only templates in this project, or all templates if
     * set to NULL
     *
     * @return the requested list of chart template ID's
     * @throws SQLException in case of an SQL error
     */
    public List<Integer> searchChartMember(int wellID, Integer projID) throws SQLException {
        List<Integer> list = new LinkedList<>();
        if (sbdb.isConnected()) {
            String sql;
            if (projID != null) {
                sql = "SELECT DISTINCT c.chart_id as cid"
                        + " FROM " + sbdb.DBTableName("CHTMBR") + " m,"
                        + sbdb.DBTableName("CHART") + " c"
                        + " WHERE m.well_id" + "=" + wellID
                        + " AND c.proj_id" + "=" + projID
                        + " AND m.chart_id=c.chart_id";
        
            } else {
                sql = "SELECT DISTINCT chart_id as cid"
                        + " FROM " + sbdb.DBTableName("CHTMBR")
                        + " WHERE well_id" + "=" + wellID;
            }
            try (Statement stmt = sbdb.getDatabase().createStatement()) {
                ResultSet rs = stmt.executeQuery(sbdb.modQuery(sql));
                while (rs.next()) {
                    list.add(rs.getInt("cid"));
                }
            }
        } else {
            for (ChartTemplate templ : charts.values()) {
                for (ChartTemplate.BlockOcc block : templ.getBlocks()) {
                    if (block.getWellID() == wellID) {
                        list.add(templ.getID());
                        break;
                    }
                }
            }
        }
        return list;
    }

    /**
     * Returns a list of all BlockTemplateParent templates that have
     * BlockTemplateChild that contains well with number wellID.
     *
     * @param wellID
     * @return the requested list of parent block template ID's
     * @throws SQLException
     */
    public List<Integer> searchBlockTemplateChildren(int wellID)
            throws SQLException {
        List<Integer> list = new LinkedList<>();
        if (sbdb.isConnected()) {
            String sql = "SELECT DISTINCT parent_id as parent"
                    + " FROM " + sbdb.DBTableName("CHTBLOCK")
                    + " WHERE well_id" + "=" + wellID;
            try (Statement stmt = sbdb.getDatabase().createStatement()) {
                ResultSet rs = stmt.executeQuery(sbdb.modQuery(sql));
                while (rs.next()) {
                    list.add(rs.getInt("parent"));
                }
            }
        } else {
            for (BlockTemplate parent : blocksByID.values()) {
                if (((BlockTemplateParent) parent).getChild(wellID) != null) {
                    list.add(parent.getID());
                }
            }
        }
        return list;
    }

    /**
     * Find panel templates matching search parameters.
     *
     * @param type
     * @param name description of the panel template
     * @param projID return only panel templates belonging to this project; 0
     * for templates without a project
     * @return list of PanelTemplate
     * @throws SQLException
     * @throws SBException
     */
    public List<PanelTemplate> searchPanels(PanelType type,
        String name, Integer projID) throws SQLException, SBException {
        if (name == null || name.isEmpty()) {
            name = "%";
        }
        String sql = "SELECT panel_id,type,isvisible,descr,comments,isdefault,prop,sch_id,std_id"
                + ",envsch_id,synsch_id,grpset_id,proj_id,agecurve_id"
                + ",shape_id," + Audit.sqlFieldString() + ",acm"
                + " FROM " + sbdb.DBTableName("CHTPANL")
                + " WHERE ucase(descr) like " + SB.DBString(name.toUpperCase());
        if (projID != null) {
            sql += " AND " + "proj_id" + (projID > 0 ? ("=" + projID) : " IS NULL");
        }
        if (type != null) {
            sql += " AND " + "type" + "='" + type.name() + "'";
        }
        sql += " AND isvisible" + "='Y' ORDER BY type";

        Statement stmt = sbdb.getDatabase().createStatement();
        List<PanelTemplate> list = new LinkedList<>();
        try {
            
            ResultSet rs = stmt.executeQuery(sbdb.modQuery(sql));
            while (rs.next()) {
                list.add(getPanelTemplateFromResultSet(rs));
            }

        } finally {
            stmt.close();
        }

        return list;
    }

    /**
     * Get the ChartTemplate for this ID, or null if the template could not be
     * found. The returned template is not loaded with block occurrences from
     * the database.
     *
     * @param ID
     *
     * @return the ChartTemplate for this ID, or null if the template could not
     * be found
     *
     * @throws SQLException in case of an SQL error
     */
    public ChartTemplate getChartTemplate(int ID) throws SQLException {
        synchronized (charts) {
            if (charts.get(ID) != null) {
                return charts.get(ID);
            }
        }
        if (sbdb.isConnected()) {
            String sql = "SELECT chart_id,descr,comments,proj_id,wellist_id,props,sch_id,header,cht_key,"
                    + Audit.sqlFieldString() + ",acm"
                    + " FROM " + sbdb.DBTableName("CHART")
                    + " WHERE chart_id=" + ID;

            try (Statement stmt = sbdb.getDatabase().createStatement()) {
                ResultSet rs = stmt.executeQuery(sbdb.modQuery(sql));
                if (rs.next()) {
                    return getChartTemplateFromResultSet(rs);
                }
            }
        }
        return null;
    }
    public List<ChartTemplate> getCharts(Integer projID) throws SQLException{
        List<ChartTemplate> list = new ArrayList<>();
        for (ChartTemplate templ: charts.values()){
            if(projID == null || templ.getProjID() == projID){
                list.add(templ);
            }
        }
        return list;
    }
    /**
     * Get the ChartTemplate for this ID, with loaded block occurrences from the
     * database.
     *
     * @param ID
     *
     * @return the ChartTemplate for this ID, or null if the template could not
     * be found
     *
     * @throws SQLException in case of an SQL error
     */
    public ChartTemplate getLoadChartTemplate(int ID) throws SQLException {
        ChartTemplate templ = getChartTemplate(ID);
        if (templ == null) {
            return null;
        }
        try (Statement stmt = sbdb.getDatabase().createStatement()) {
            templ.loadMbrs(sbdb, stmt);
        }
        return templ;
    }

    private ChartTemplate getChartTemplateFromResultSet(ResultSet rs)
            throws SQLException {
        int ID = rs.getInt("chart_id");
        synchronized (charts) {
            if (charts.get(ID) != null) {
                return charts.get(ID);
            }
            // not found on the list, create a new object
            ChartTemplate t = createChartTemplateFromResultSet(ID, rs);
            charts.put(ID, t);
            return t;
        }
    }

    private ChartTemplate createChartTemplateFromResultSet(int ID, ResultSet rs)
            throws SQLException {
        String descr = rs.getString("descr");
        String comments = rs.getString("comments");
        int pID = rs.getInt("proj_id");
        int wellListID = rs.getInt("wellist_id");
        String props = rs.getString("props");
        int schID = rs.getInt("sch_id");
        String header = rs.getString("header");
        String key = rs.getString("cht_key");
        Audit audit = new Audit(rs);
        int acm = rs.getInt("acm");

        return new ChartTemplate(this, ID, descr, comments, pID, wellListID, props, schID, header, key, audit, acm);
    }

    /**
     * Delete this well from all chart templates
     *
     * @param wellID
     * @param projID limit to charts in this project; can be set NULL for all
     * charts
     * @return int array of [the number of blocks deleted, the number of blocks
     * updated, the number of templates deleted], where each chart that is not
     * empty is updated; if this results in a template containing no blocks in
     * the DB, it will be deleted with all its members; templates without the
     * wellID are not loaded
     * @throws SQLException
     * @throws SBException
     * @throws SBPermissionException
     */
    public int[] deleteWell(int wellID, Integer projID)
            throws SQLException, SBException, SBPermissionException {
        int i_deletedBlocks = 0,
                i_updatedBlocks = 1,
                i_deletedTemplates = 2;
        int[] results = new int[3];
        List<Integer> chartIDs = searchChartMember(wellID, projID);
        List<Integer> parentBlocks = searchBlockTemplateChildren(wellID);
        final Statement stmt = sbdb.isConnected() ? sbdb.getDatabase().createStatement() : null;
        try {
            for (Integer id : chartIDs) {
                ChartTemplate templ = getChartTemplate(id);
                assert (projID == null || templ.getProjID() == projID);
                int[] templRes = templ.deleteWell(sbdb, wellID, stmt);
                results[i_deletedBlocks] += templRes[0];
                results[i_updatedBlocks] += templRes[1];
                if (sbdb.isConnected()) {
                    sbdb.commit();
                    if (templRes[2] > 0) {
                        deleteTemplate(templ);
                        results[i_deletedTemplates]++;
                        sbdb.commit();
                    }
                } else {
                    if (templRes[2] > 0) {
                        charts.remove(templ.getID());
                    }
                }

            }
            //delete well from parent blocks
            for (Integer parentId : parentBlocks) {
                BlockTemplateParent parent = (BlockTemplateParent) blocksByID.get(parentId);
                if (parent == null) {
                    parent = (BlockTemplateParent) getBlockTemplate(parentId);
                }
                if (sbdb.isConnected()) {
                    deleteBlockChild(parent, wellID);
                    sbdb.commit();
                } else {
                    parent.removeChild(wellID);
                }
            }
        } finally {
            if (stmt != null) {
                stmt.close();
            }
        }

        return results;
    }

    /**
     * Notifies all registered chart containers that the well is about to be
     * deleted.
     *
     * @param wellID
     */
    public void fireWellWillBeDeleted(int wellID) {
        for (ChartContainer c : chartContainers.keySet()) {
            c.wellWillBeDeleted(wellID);
        }

    }

    void fireTemplateAdded(TemplateDescr template) {
        for (ChartContainer c : chartContainers.keySet()) {
            c.templateAdded(template);
        }
    }

    /**
     * Delete an existing chart or block template from the internal list and
     * from the database.
     *
     * @param templ the template to delete; unsaved changes are ignored
     *
     * @throws SQLException in case of an SQL error
     * @throws SBException if another error occurs
     * @throws SBPermissionException if the user is not allowed to delete
     * templates of this type
     */
    public void deleteTemplate(ChartTemplateBase templ) throws SQLException, SBException,
            SBPermissionException {
        if (templ == null) {
            throw new IllegalArgumentException("Can't delete: template is null");
        }
        if ((templ instanceof BlockTemplate) || (templ instanceof ChartTemplate)) {
        } else {
            throw new IllegalArgumentException("Unrecognised template type");
        }

        if (templ.countObservers() > 0) {
        }

        if (templ instanceof BlockTemplate) {
            try (Statement stmt = sbdb.getDatabase().createStatement()) {

                if (!templ.canWrite(sbdb, stmt)) {
                    throw new SBPermissionException("Can't delete read-only template: " + templ.getName());
                }

                String sql = "SELECT COUNT(DISTINCT(CHART_ID)) as n FROM "
                        + sbdb.DBTableName("CHTMBR") + " WHERE block_id" + "=" + templ.getID();
                int nRows;
                ResultSet rs = stmt.executeQuery(sbdb.modQuery(sql));
                if (rs.next()) {
                    nRows = rs.getInt("n");
                    if (nRows > 0) {
                        throw new SBException("Can't delete '" + templ.getName()
                                + "': block is used in " + nRows + " charts");
                    }
                }
                sql = "SELECT COUNT(*) as n from " + sbdb.DBTableName("CHTPANL_BLKMBR")
                        + " WHERE block_id" + "=" + templ.getID();
                rs = stmt.executeQuery(sbdb.modQuery(sql));
                if (rs.next()) {
                    nRows = rs.getInt("n");
                    if (nRows > 0) {
                        throw new SBException("Can't delete '" + templ.getName()
                                + "': block is used in " + nRows + " panels");
                    }
                }
                sql = "DELETE FROM " + sbdb.DBTableName("CHTPREF_BLK")
                        + " WHERE block_id" + "=" + templ.getID();
                stmt.executeUpdate(sbdb.modQuery(sql));
                sql = "DELETE FROM " + sbdb.DBTableName("CHTPREF_SCH")
                        + " WHERE block_id" + "=" + templ.getID();
                stmt.executeUpdate(sbdb.modQuery(sql));

            }
        }
        templ.delete(sbdb);
        //notify listeners
        if (templ instanceof BlockTemplate) {
            for (ChartContainer c : chartContainers.keySet()) {
                c.blockWillBeDeleted(templ.getID(), false);
            }

        } else if (templ instanceof ChartTemplate) {
            for (ChartContainer c : chartContainers.keySet()) {
                c.chartWillBeDeleted(templ.getID());
            }
        }
        if (templ instanceof BlockTemplate) {
            synchronized (blocksByID) {
                blocksByID.remove(templ.getID());
            }
            List list = blocksByType.get(((BlockTemplate) templ).getType());
            if (list != null) {
                list.remove(templ);
            }
            if (blockInfoList != null) {
                Optional<BlockTemplateInfo> info = blockInfoList.stream().filter(i -> i.getID() == templ.getID()).findFirst();
                if (info.isPresent()) {
                    blockInfoList.remove(info.get());
                }
            }
        } else {
            synchronized (charts) {
                charts.remove(templ.getID());
            }
        }
    }

    public void deleteBlockChild(BlockTemplateParent parent, int wellID) throws SQLException,
            SBException, SBPermissionException {
        BlockTemplateChild child = parent.removeChild(wellID);
        if (child == null) {
            throw new NullPointerException("No child block for wellID " + wellID);
        }
        child.delete(sbdb);
        for (ChartContainer c : chartContainers.keySet()) {
            c.blockWillBeDeleted(child.getID(), false);
        }
    }

    /**
     * Iterates through {@link BlockTemplateParent} child templates, and removes
     * any where the panel occurrences are the same as those in the parent
     * block template.
     *
     * @param parent
     *
     * @throws SQLException
     * @throws SBException
     * @throws SBPermissionException
     */
    public void deleteRedundantBlockChildren(BlockTemplateParent parent) throws SQLException,
            SBException, SBPermissionException {
        for (Integer wellID : parent.getChildWellIDs()) {
            BlockTemplateChild child = parent.getChild(wellID);
            if (child.getPanels().equals(parent.getPanels())) {
                Logger.getLogger(ChartManager.class.getName()).log(Level.INFO, "Deleting redundant child block template for well {0}", wellID);
                deleteBlockChild(parent, wellID);
            }
        }
    }

    /**
     * Resets the panel occurrence at panelIndex in the child template of the
     * given well to the parent's panel occurrence. The child template (or the
     * child row only, if in a DB) will be deleted only if this results in all
     * panels in the child matching those in the parent.
     *
     * @param parent
     * @param wellID the wellID of the child to update
     * @param panelIndex the index of the panel occ to replace; 0-based
     */
    public void resetBlockChildPanel(BlockTemplateParent parent,
            int wellID, int panelIndex) throws SQLException, SBException, SBPermissionException {
        PanelOcc parentPanelOcc = (PanelOcc) parent.getPanels().get(panelIndex);
        BlockTemplateChild child = parent.getChild(wellID);

        List<PanelOcc> childPanels = child.getPanels();
        PanelOcc realChildOcc = childPanels.get(panelIndex);
        childPanels.remove(panelIndex);
        childPanels.add(panelIndex, parentPanelOcc);
        if (parent.getPanels().equals(childPanels)) {
            deleteBlockChild(parent, wellID);
        } else {
            List<ChartPanelSnapshot> updates = BlockTemplate.createPanelOccUpdates(childPanels);
            updates.remove(panelIndex);
            PanelOcc newPanelOccForChild = PanelOcc.copy(parentPanelOcc);
            newPanelOccForChild.setPanelNo(null);
            ChartPanelSnapshot toUpdate = new ChartPanelSnapshot(newPanelOccForChild, null, null);
            updates.add(panelIndex, toUpdate);
            child.updatePanels(sbdb, updates);
        }
    }

    public void deleteCorrTemplate(CorrelationTemplate cTempl)
        throws SQLException, SBException, SBPermissionException {

        if (cTempl == null) {
            throw new IllegalArgumentException("Can't delete correlation: template is null");
        }
        int nRows;
        Statement stmt = sbdb.getDatabase().createStatement();
        String sql = "SELECT COUNT(*) as n FROM " + sbdb.DBTableName("CHTCORROCC")
                + " WHERE corrsch_id" + "=" + cTempl.getID();
        try {
            ResultSet rs = stmt.executeQuery(sbdb.modQuery(sql));
            if (rs.next()) {
                nRows = rs.getInt("n");
                if (nRows > 0) {
                    throw new SBException("Can't delete '" + cTempl.getName()
                            + "': in use in " + nRows + " charts");
                }
            }
        } finally {
            stmt.close();
        }

        cTempl.delete(sbdb);
        synchronized (corrTemplates) {
            corrTemplates.remove(cTempl.getID());
        }

        List list = corrByType.get(cTempl.getType());
        if (list != null) {
            list.remove(cTempl);
        }

    }

    public void deletePanelTemplate(int panelID)
        throws SQLException, SBException, SBPermissionException {

        synchronized (panelsByID) {
            PanelTemplate template = getPanelTemplate(panelID);

            if (sbdb.isConnected()) {
                template.delete(sbdb);
            } else {
                for (BlockTemplate block : blocksByID.values()) {
                    block.excludePanel(panelID);
                }
            }

            for (ChartContainer c : chartContainers.keySet()) {
                c.panelTemplateWillBeDeleted(template.getID());
            }
            panelsByID.remove(panelID);
            if(panelsByType.get(template.getType()) != null){
                panelsByType.get(template.getType()).remove(template);
            }

            
        }
    }

    
    public ModelProcess deleteCorrelationLinesLinkedToUnits(final List<IGDUnitBase> units){
        if(units.isEmpty()){
            return ModelProcess.emptyProcess();
        }
        return new ModelProcess() {
            
            private final List<ModelProcess> affectedTemplateProcesses = new LinkedList<>();
            @Override
            public void doDatabaseProcess() throws SQLException {
                List<Integer> unitIDs = new LinkedList<>();
                List<Integer> lstratUnitIDs = new LinkedList<>();
                
                for (IGDUnitBase unit : units) {
                    if(unit instanceof LithostratUnit) 
                        lstratUnitIDs.add(unit.getUnitID());
                    else
                        unitIDs.add(unit.getUnitID());
                }
                

                List<CorrelationTemplate> affectedCorrTemplates = new LinkedList<>();
                
                try (Statement stmt = sbdb.getDatabase().createStatement()) {
                    if(!unitIDs.isEmpty()){
                        String sql = "SELECT corrsch_id from "
                                + sbdb.DBTableName("CHTLN_UNIT") +" l WHERE l.igd_id in("
                                + StringUtils.join(unitIDs, ",") +") GROUP BY corrsch_id";
                        ResultSet rs = stmt.executeQuery(sbdb.modQuery(sql));
                        while (rs.next()) {
                            affectedCorrTemplates.add(getCorrTemplate(rs.getInt("corrsch_id")));
                        }
                    }
                    if(!lstratUnitIDs.isEmpty()){
                        String sql = "SELECT corrsch_id from "
                                + sbdb.DBTableName("CHTLN_UNIT_LSTRAT") +" l WHERE l.unit_id in("
                                + StringUtils.join(lstratUnitIDs, ",") +") GROUP BY corrsch_id";
                        ResultSet rs = stmt.executeQuery(sbdb.modQuery(sql));
                        while (rs.next()) {
                            affectedCorrTemplates.add(getCorrTemplate(rs.getInt("corrsch_id")));
                        }
                    }
                    
                    for(CorrelationTemplate templ: affectedCorrTemplates){
                        ModelProcess templProcess = templ.deleteLinesLinkedToUnits(units, sbdb, stmt);
                        templProcess.doDatabaseProcess();
                        affectedTemplateProcesses.add(templProcess);
                    }  
                }       
                
            }

            @Override
            public void doModelProcess() {
                for(ModelProcess p: affectedTemplateProcesses){
                    p.doModelProcess();
                }
            }            
        };
    }
}

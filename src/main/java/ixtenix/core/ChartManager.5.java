package ixtenix.core;
import com.stratadata.model3.user.Userdef;
import java.io.IOException;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.logging.Logger;

import ixtenix.block.BlockType;
import ixtenix.block.ChartBlock;
import ixtenix.block.ChartBlockBase;
import ixtenix.block.WellBlock;
import ixtenix.correlation.CorrelationTemplate;
import ixtenix.correlation.CorrelationType;
import ixtenix.panel.PanelProperties;
import ixtenix.panel.PanelPropertiesBuilder;
import ixtenix.panel.PanelTaxonGroupProperties;
import ixtenix.panel.PanelTaxonOcc;
import ixtenix.panel.PanelType;
import ixtenix.panel.spatial.ShapeStoreService;
import model3.SBRestrictable;
import model3.SBdb;
import model3.Surface;

import org.apache.commons.lang3.StringUtils;

import util.InvalidFieldException;
import util.SB;
import util.SBException;
import util.SBPermissionException;

public class ChartManager {


    private static final Logger LOGGER = Logger.getLogger(ChartManager.class.getName());

    final SBdb sbdb;

    private final HashMap<Integer,PanelTemplate> panelsByID;
    private final EnumMap<PanelType,List<PanelTemplate>> panelsByType;
    private final HashMap<Integer,BlockTemplate> blocksByID;
    private final EnumMap<BlockType,List<BlockTemplate>> blocksByType;
    private List<BlockTemplateInfo> blockInfoList;
    private final HashMap<Integer,ChartTemplate> charts;
    private final HashMap<Integer,CorrelationTemplate> corrTemplates;
    private final EnumMap<CorrelationType,List<CorrelationTemplate>> corrByType;
    private final ShapeStoreService shapeStoreService;

    private final WeakHashMap<PanelIsDefaultListener,Object> panelDefaultListeners = new WeakHashMap<>();
    private static final Object object = new Object();
    private final WeakHashMap<ChartContainer,Object> chartContainers = new WeakHashMap<>();

    public static final class ChartOcc {

        public final Object type;
        public final Object what;
        public final String where;

        ChartOcc(Object type,Object what,String where) {
            this.type = type;
            this.what = what;
            this.where = where;

        }

    }

    /**
     * Finds uses of given surfaces in charts.
     * @param   surfaces   the surfaces
     * @return  list of chart occurances (type,what,where)
     */
    public List<ChartOcc> getSurfaceUsages(List<Surface> surfaces) throws SQLException {
        List<Integer> surfaceIDs = new LinkedList<>();
        for (Surface surface : surfaces)
            surfaceIDs.add(surface.getSurfaceID());

        ArrayList<ChartOcc> occs = new ArrayList<>();

        String sql = "SELECT corrsch_id from " + sbdb.DBTableName("CHTLN_SURFACE") + " l " +
                    "WHERE l.surface_id in("+StringUtils.join(surfaceIDs,",")+") "+
                    "GROUP BY corrsch_id";

        try ( Statement stmt = sbdb.getDatabase().createStatement() ) {
            ResultSet rs = stmt.executeQuery(sbdb.modQuery(sql));
            while(rs.next()) {
                CorrelationTemplate templ = getCorrTemplate(rs.getInt("corrsch_id"));
                occs.add(new ChartOcc(
                    templ.getType(),
                    templ,
                    "correlation template"+(templ.getProjID()>0?" ("+sbdb.getProject(templ.getProjID())+")":"")
                ));
            }
        }
        return occs;
    }

    /**
     * Finds which tabs are using a template.
     * @param   templ   chart or block template
     */
    public List<String[]> getTabs(ChartTemplateBase templ) throws SQLException {
        List<String[]> list = new ArrayList<>();
        String sql = null;
        if (templ instanceof ChartTemplate)
            sql = "SELECT i.well_name as well, " +
                "u.abr as userAbr, i.well_id as wellid " +
                "FROM "+sbdb.DBTableName("CHTPREF_CHT")+" p, " +
                   sbdb.DBTableName("WELLS")+" i," +
                   sbdb.DBTableName("USERDEF")+" u " +
                "WHERE p.chart_id="+ templ.getID() +
                " AND p.well_id=i.well_id" +
                " AND u.user_id=p.user_id";
        else if (templ instanceof BlockTemplate && ((BlockTemplate)templ).getType()==BlockType.WELL)
            sql = "SELECT i.well_name as well, " +
                "u.abr as userAbr " +
                "FROM "+sbdb.DBTableName("CHTPREF_BLK")+" p, " +
                   sbdb.DBTableName("WELLS")+" i," +
                   sbdb.DBTableName("USERDEF")+" u " +
                "WHERE p.block_id="+ templ.getID() +
                " AND p.well_id=i.well_id" +
                " AND u.user_id=p.user_id";
        else if (templ instanceof BlockTemplate && ((BlockTemplate)templ).getType()==BlockType.SCHEME){
            sql = "SELECT u.abr as userAbr,"+
                    "p.location as location " +
                    "from "+sbdb.DBTableName("CHTPREF_SCH")+" p,"+
                    sbdb.DBTableName("USERDEF")+" u "+
                    " WHERE p.block_id="+ templ.getID()+
                    " AND u.user_id=p.user_id";

            try ( Statement stmt = sbdb.getDatabase().createStatement() ) {
                ResultSet rs = stmt.executeQuery(sbdb.modQuery(sql));
                while (rs.next()) {
                    String location = rs.getString("location");
                    switch (location) {
                    case "INTS":
                        location = "Schemes & Interpreations";
                        break;
                    case "TXDB":
                        location = "Taxonomic Database";
                        break;
                    default:
                        break;
                    }
                    String[] arr = {
                        location,
                        rs.getString("userAbr")
                    };
                    list.add(arr);
                }
            }
            return list;

        }
        if (sql != null) {
            try ( Statement stmt = sbdb.getDatabase().createStatement() ) {
                ResultSet rs = stmt.executeQuery(sbdb.modQuery(sql));
                while (rs.next()) {

                    String[] arr = {
                        rs.getString("well"),
                        rs.getString("userAbr")
                    };
                    list.add(arr);
                }
            }
            return list;
        }
        return list;
    }

    /**
     * Gets tabs within a project that a well is used in.
     * @param wellID    ID of well
     * @param projID    ID of project
     * @return          list of block or chart name and user abbreviation pairs
     */
    public List<String[]> getTabs(int wellID,int projID) throws SQLException {
        List<String[]> list = new ArrayList<>();
        String sql = "SELECT b.descr as block, " +
            "u.abr as userAbr " +
            "FROM "+sbdb.DBTableName("CHTPREF_BLK")+" p, " +
               sbdb.DBTableName("CHTBLOCK")+" b, " +
               sbdb.DBTableName("USERDEF")+" u " +
            "WHERE p.well_id="+wellID +
            " AND b.proj_id="+projID+
            " AND p.block_id=b.block_id" +
            " AND p.user_id=u.user_id";
        try ( Statement stmt = sbdb.getDatabase().createStatement() ) {
            ResultSet rs = stmt.executeQuery(sbdb.modQuery(sql));
            while (rs.next()) {

                String[] arr = {
                    rs.getString("block"),
                    rs.getString("userAbr")
                };
                list.add(arr);
            }
        }
        sql = "SELECT b.descr as chart, " +
            "u.abr as userAbr " +
            "FROM "+sbdb.DBTableName("CHTPREF_CHT")+" p, " +
               sbdb.DBTableName("CHART")+" b, " +
               sbdb.DBTableName("USERDEF")+" u " +
            "WHERE p.well_id="+wellID +
            " AND b.proj_id="+projID+
            " AND p.chart_id=b.chart_id" +
            " AND p.user_id=u.user_id";
        try ( Statement stmt = sbdb.getDatabase().createStatement() ) {
            ResultSet rs = stmt.executeQuery(sbdb.modQuery(sql));
            while (rs.next()) {

                String[] arr = {
                    rs.getString("chart"),
                    rs.getString("userAbr")
                };
                list.add(arr);
            }
        }

        return list;
    }

    /**
     * Deletes preferences for a well within a particular project.
         * @param wellID        well preferences to delete
         * @param projID        project to delete in
         * @return number of rows deleted
     */
    public int deleteTabs(int wellID,int projID) throws SQLException {


        for(ChartContainer c : chartContainers.keySet())
            c.wellWillbeRemovedFromProject(wellID, projID);

        String[] sql = new String[2];
        sql[0] = "DELETE from " + sbdb.DBTableName("CHTPREF_BLK") +
                " WHERE well_id=" + wellID +
                " AND block_id IN(SELECT block_id FROM " + sbdb.DBTableName("CHTBLOCK") +
                " WHERE proj_id=" + projID +
                ")";
        sql[1] = "DELETE from " + sbdb.DBTableName("CHTPREF_CHT") +
                " WHERE well_id=" + wellID +
                " AND chart_id IN(SELECT chart_id FROM " + sbdb.DBTableName("CHART") +
                " WHERE proj_id=" + projID +
                ")";
        int rows = 0;

        try ( Statement stmt = sbdb.getDatabase().createStatement() ) {
            for(String isql:sql)
                rows+=stmt.executeUpdate(sbdb.modQuery(isql));
        }
        return rows;
    }

    public void deleteOrphanedInvisiblePanels() throws SQLException, SBException, SBPermissionException  {

        try ( Statement stmt = sbdb.getDatabase().createStatement() ) {

            Calendar cal = Calendar.getInstance();
            cal.add(Calendar.DAY_OF_YEAR, -1);

            Date oneDayAgo = cal.getTime();

            // Invisible panels older than a day that belong to no block are
            // left over and get deleted.

            String sql = "SELECT panel_id FROM " + sbdb.DBTableName("CHTPANL")
            + " WHERE isvisible='N'"
            + " AND created < " + sbdb.DBDate(oneDayAgo)
            + " AND panel_id NOT IN (select panel_id from " + sbdb.DBTableName("CHTBLOCKMBR") + ")";

            LOGGER.info("Deleting orphaned invisible panels... '" + sql + "'");

            ResultSet rs = stmt.executeQuery(sbdb.modQuery(sql));

            while(rs.next())
                deletePanelTemplate(rs.getInt("panel_id"));
        }

    }

    public PanelTemplate addPanelTemplate(String name, String comments, int projID, PanelTemplate toCopy, boolean visible) throws SQLException, SBException {
    	PanelProperties p = copyPanelProperties(toCopy.getEditableProp());
    	return newPanelTemplate(name, comments, projID, p, visible);
    }

    public PanelTemplate addPanelTemplate(PanelType type, String name, String descr, int projID, PanelProperties properties, Object scheme, boolean visible) throws SQLException,SBException,SBPermissionException {
        if (!SBRestrictable.canWrite(sbdb))
            throw new SBPermissionException(SBRestrictable.getDeniedReason(true));
        PanelProperties p;
        if (properties != null)
            p = properties;
        else {
            p = getDefaultPanelProperties(type);
            if (p == null) {
                if (PanelType.requiresScheme(type) && scheme != null)
                    p = new PanelPropertiesBuilder(type,null).schemeObject(scheme).build(sbdb,shapeStoreService);
                else
                    p = new PanelPropertiesBuilder(type,null).build(sbdb,shapeStoreService);
            }
            p = copyPanelProperties(p);
        }

        return newPanelTemplate(name, descr, projID, p, visible);
    }

    public boolean checkNewTemplateName(String name, TemplateType type, int projID) throws SQLException {
        try {
            checkNewTemplateName(sbdb, name, type, projID);
            return true;
        }
        catch(InvalidFieldException ife) {
            return false;
        }
    }

    public static void checkNewTemplateName(SBdb sbdb, String descr, TemplateType type, int projID) throws SQLException,InvalidFieldException {
        String sql = "SELECT descr from ";
        if (type==null)
            sql += sbdb.DBTableName("CHART")+" WHERE ";
        else if (type instanceof PanelType)
            sql += sbdb.DBTableName("CHTPANL")+" WHERE type="+SB.DBString(((PanelType)type).name()) + " AND isvisible='Y' AND ";
        else if (type instanceof BlockType)
            sql += sbdb.DBTableName("CHTBLOCK")+" WHERE type="+SB.DBString(((BlockType)type).name())+" AND ";
        else if (type instanceof CorrelationType)
            sql += sbdb.DBTableName("CHARTCORR")+" WHERE corr_type="+SB.DBString(((CorrelationType)type).name())+" AND ";
        sql+=(projID>0?"(proj_id="+projID+" OR proj_id IS NULL) AND ":"")+"ucase(descr)=?";
        try ( PreparedStatement pStmt = sbdb.getDatabase().prepareStatement( sbdb.modQuery(sql) )) {

            pStmt.setString(1, descr.toUpperCase());
            ResultSet rs = pStmt.executeQuery();
            if (rs.next())
                throw new InvalidFieldException("That name is in use");
        }
    }


    private PanelTemplate newPanelTemplate(String name, String descr, int projID, PanelProperties p, boolean visible) throws SQLException {
        int ID = sbdb.nextControl("CHTPANL", "PANEL_ID");

        PanelTemplate template = new PanelTemplate(p.getPanelType(),ID,visible,name,descr,false,p,projID,null,0);
             template.store(sbdb);
             sbdb.commit();
        putPanelTemplate(template);

        for(ChartContainer c : chartContainers.keySet())
            c.templateAdded(template);

        return template;
    }

    private PanelProperties copyPanelProperties(PanelProperties p) throws SQLException, SBException {
        PanelPropertiesBuilder builder = new PanelPropertiesBuilder(p.getPanelType(), p.getPropertiesString());

        builder.ageCurveID(p.getAgeCurveID());

        if (p.getAnalystList()!=null)
            for(Object o : p.getAnalystList())
                if (o instanceof String)
                    builder.analyst( sbdb.getUser( (String) o ) );
                else
                    builder.analyst( (Userdef) o );

        builder.cmpStdID(p.getCmpStdID());
        builder.envSchID(p.getEnvSchID());
        builder.grpSetID(p.getGrpSetID());
        builder.schID(p.getIGDSchemeID());
        builder.synSchID(p.getSynSchID());

        if (p.getBlockMbrTemplateID() > 0)
            builder.mbrBlock( (ChartBlock) ChartFactory.createBlock(sbdb, getBlockTemplate(p.getBlockMbrTemplateID())));

        HashMap<String,String> logDefs = p.getLogDefs();
        if (logDefs != null) {
            for(Map.Entry<String,String> e : logDefs.entrySet())
                builder.logDef(e.getKey(), e.getValue());
        }

        if (PanelType.isTaxonPanel(p.getPanelType())) {
            for(PanelTaxonOcc occ : ((PanelTaxonGroupProperties)p).getInnerPanels()) {
                PanelTaxonOcc copiedOcc = new PanelTaxonOcc(occ.getType(),occ.getProperties().createCopy(),occ.isDefault(),occ.isOverplot());
                copiedOcc.setCaption(occ.getCaption());
                copiedOcc.setFilter(occ.getFilterObj()!=null ? PanelTaxonOcc.Filter.createCopy(occ.getFilterObj()) : null);
                builder.innerPanel(copiedOcc);
            }
        }

        builder.shapeStoreID(p.getShapeStoreID());

        return builder.build(sbdb,shapeStoreService);

    }

    /**
     * Gets panel properties that are flagged as default.
     * @param type    panel type
     * @return  default panel properties or null if not defined.
     */
    private PanelProperties getDefaultPanelProperties(PanelType type) throws SQLException, SBException {
        for (PanelTemplate t : getPanels(type))
            if (t.isDefaultTemplate())
                return t.getProperties();

        return null;
    }

    /**
     * Gets the default template for a given type. If one does not exist
     * then it is created.
     * @param           type panel type
     * @returns         default template
     */
    public PanelTemplate getDefaultPanelTemplate(PanelType type) throws SQLException,SBException,SBPermissionException  {
        int panelID = getDefaultPanelID(type);
        if (panelID > 0) {
            PanelTemplate t = getPanelTemplate(panelID);
            if (t != null)
                return t;
        }

        System.out.println("Creating missing default template for: "+type);
        PanelTemplate templ = addPanelTemplate(
                type,type.toString(),null,0,
                new PanelPropertiesBuilder(type,null).build(sbdb,shapeStoreService),
                null,
                true
        );
        templ.updateDescr(sbdb,true);

        return templ;
    }

    private int getDefaultPanelID(PanelType type) throws SQLException {
        assert type instanceof PanelType;
        int defaultID = 0;
        String sql = "SELECT panel_id from "+sbdb.DBTableName("CHTPANL")+
            " WHERE type="+SB.DBString(type.name())+" AND isdefault='Y'";
        try ( Statement stmt = sbdb.getDatabase().createStatement() ) {

            ResultSet rs = stmt.executeQuery(sbdb.modQuery(sql));
            if (rs.next())
                defaultID = rs.getInt("panel_id");

        }
        return defaultID;
    }

    /**
     * Returns true if a panel is the default template for its type.
     * If more than one panel of the same type is set as the default
     * then this will return false.
     * @param panelID ID for panel template
     * @return if uniquely default
     */
    public boolean isUniquelyDefaultPanelTemplate(int panelID) throws SQLException,SBException {
        PanelTemplate p = panelsByID.get(panelID);
        if (!p.isDefaultTemplate())
            throw new IllegalArgumentException("Panel '"+p+"' is not the default!");

        for(PanelTemplate t : getPanels(p.getType()))
            if (t.isDefaultTemplate() && t!= p)
                return false;

        return true;

    }

    /**
     * Attempts to set new default panel template. The operation only succeeds
     * if it can be persisted to the database.
     * @param  template   new default to set
     * @returns           the previous default removed or null
     * @throws            SBPermissionException if we don't have write permissions
     */
    public PanelTemplate setDefaultPanelTemplate(PanelTemplate template) throws SQLException,SBException,SBPermissionException  {
        if (template.isDefaultTemplate())
            return null;

        PanelTemplate existingDefault = getDefaultPanelTemplate(template.getType());
        if (existingDefault == template)
            return null;

        try {
            if (existingDefault != null)
                existingDefault.updateDescr(sbdb,false);
            template.updateDescr(sbdb,true);
            sbdb.commit();
        }
        finally {
            sbdb.doRollback();
        }

        if (existingDefault != null)
            existingDefault.setDefaultTemplate(false);
        template.setDefaultTemplate(true);

        for(PanelIsDefaultListener l : panelDefaultListeners.keySet())
            l.defaultTemplateChanged(template);

        return existingDefault;
    }

    public void addPanelDefaultListener(PanelIsDefaultListener l) {
        panelDefaultListeners.put(l, object);
    }

    /**
     * Converts a numeric ID value into an ID string or
     * "NULL" if we don't have a valid ID.
     */
    static String getIDString(int ID) {
        if (ID > 0)
            return ""+ID;
        else
            return "NULL";
    }

    /**
     * Gets a correlation template
     * @param   templID  template ID
     */
    public CorrelationTemplate getCorrTemplate(int templID) throws SQLException {
        CorrelationTemplate template;
        synchronized(corrTemplates) {
            if (corrTemplates.get(templID) == null)
                loadCorrTemplate(templID);

            template = corrTemplates.get(templID);
        }
        return template;
    }

    private void putCorrTemplate(CorrelationTemplate templ) {

        synchronized(corrTemplates) {
            if (corrTemplates.put(templ.getID(),templ) != null)
                throw new IllegalStateException("Corrupt correlation scheme mapping");
        }

        if (corrByType.get(templ.getType())!=null) {
            corrByType.get(templ.getType()).add(templ);
            Collections.sort(corrByType.get(templ.getType()));
        }

    }

    private void putBlockTemplate(BlockTemplate templ) {
        if (templ.getID() == 0)
            throw new IllegalArgumentException("Attempt to put template with ID 0: "+templ.getName());

        if (templ.getParentID() != null)
            return;

        synchronized(blocksByID) {
            if (blocksByID.put(templ.getID(),templ) != null)
                throw new IllegalStateException("Corrupt block template mapping");
        }

        if (blocksByType.get(templ.getType())!=null) {
            blocksByType.get(templ.getType()).add(templ);
            Collections.sort(blocksByType.get(templ.getType()));
        }

        if (blockInfoList!=null)
            blockInfoList = null;

    }

    private void putPanelTemplate(PanelTemplate templ) {
        if (templ.getID() == 0)
            throw new IllegalArgumentException("Attempt to put panel template with ID 0: "+templ.getName());

        synchronized(panelsByID) {
            if (panelsByID.put(templ.getID(),templ) != null)
                throw new IllegalStateException("Corrupt panel template mapping");
        }

        if (templ.isVisible() && panelsByType.get(templ.getType())!=null)
            panelsByType.get(templ.getType()).add(templ);

    }

    private void putChartTemplate(ChartTemplate templ) {
        if (templ.getID() == 0)
            throw new IllegalArgumentException("Attempt to put template with ID 0: "+templ.getName());

        synchronized(charts) {
            if (charts.put(templ.getID(),templ) != null)
                throw new IllegalStateException("Corrupt chart template mapping");
        }

    }

    /**
     * Adds a new correlation template
     * @param   type            correlation scheme type
     * @param   descr           description
     * @param   comments        comments
     * @param   projID          project
     */
    public CorrelationTemplate addCorrTemplate(CorrelationType type,String descr,String comments,int projID) throws SQLException,InvalidFieldException {
        CorrelationTemplate cTempl = CorrelationTemplate.newStoredInstance(sbdb,type,descr,comments,projID);
                sbdb.commit();
        putCorrTemplate(cTempl);
        return cTempl;
    }

    /**
     * Adds a new stored block template
     * @param   template new template
     */
    public void addBlockTemplate(BlockTemplate template) throws SQLException,InvalidFieldException,SBException  {
        if (template.getID()!=0)
            throw new IllegalArgumentException("Attempt to add stored block template");
        template.store(sbdb);
        putBlockTemplate(template);
    }

    /**
     * Adds a new stored chart template
     * @param   template new template
     */
    public void addChartTemplate(ChartTemplate template) throws SQLException,InvalidFieldException,SBException {
        if (template.getID()!=0)
            throw new IllegalArgumentException("Attempt to add stored chart template");
        template.store(sbdb);
        putChartTemplate(template);
    }

    /**
     * Updates chart template for a given chart.
     * @param   chart   Line Chart chart
     */
    public void updateChartTemplate(Chart chart) throws SQLException,SBException,IOException,SBPermissionException  {

        // For a template well block without an explicit well: if the chart
        // has no matching well block without a well, the preferences that
        // reference this chart are deleted. A match ends the check.

        l1: for(ChartTemplate.BlockOcc bOcc : chart.getTemplate().getBlocks()) {
            if (bOcc.getWellID()!=0 || getBlockTemplate(bOcc.getBlockID()).getType() != BlockType.WELL)
                continue;

             for (ChartBlockBase b : chart.getBlocks()) {
                 if (b instanceof WellBlock && b.getTemplate().getID() == bOcc.getBlockID() && b.getWell()==null)
                     break l1;
             }

             for(ChartContainer c : chartContainers.keySet())
                 c.templateWellBlockRemovedFromChart(chart.getTemplate().getID());

            String sql = "DELETE FROM "+sbdb.DBTableName("CHTPREF_CHT")+
                " WHERE chart_id="+chart.getTemplate().getID();
            try ( Statement stmt = sbdb.getDatabase().createStatement() ) {
                stmt.executeUpdate(sbdb.modQuery(sql));
            }

        }

        for(ChartBlockBase base : chart.getBlocks()) {
            if (!(base instanceof ChartBlock))
                continue;

            ChartBlock block = (ChartBlock)base;

            if (!block.hasLocalChanges())
                continue;

            if (block.getTemplate().getParentID()!=null)
                updateBlockTemplate(block);
            else
                TemplateFactory.createChildTemplate(block, this, block.getWellID());
        }

        chart.updateTemplate(sbdb);
    }


}

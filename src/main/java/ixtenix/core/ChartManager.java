package ixtenix.core;
import com.stratadata.model3.user.Userdef;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.WeakHashMap;
import java.util.function.Predicate;
import java.util.logging.Level;
import java.util.logging.Logger;

import ixtenix.block.BlockType;
import ixtenix.block.ChartBlock;
import ixtenix.correlation.CorrelationScope;
import ixtenix.correlation.CorrelationStandard;
import ixtenix.correlation.CorrelationTemplate;
import ixtenix.correlation.CorrelationType;
import ixtenix.legacy.LegacyChartCache;
import ixtenix.panel.PanelProperties;
import ixtenix.panel.PanelPropertiesBuilder;
import ixtenix.panel.PanelTaxonOcc;
import ixtenix.panel.PanelTaxonType;
import ixtenix.panel.PanelType;
import ixtenix.panel.spatial.ShapeStoreService;
import ixtenix.panel.spatial.ShapeStoreServiceImpl;
import ixtenix.panel.spatial.ShapeStoreServiceWs;
import model3.Audit;
import model3.CompositeStandard;
import model3.SBdb;
import model3.exception.SuppressedSQLException;
import util.SBException;

/**
 * Factory class for creating chart entities from templates, loading
 * chart components from database, and managing chart cache.
 */
public class ChartManager {

    private static final Logger LOGGER = Logger.getLogger(ChartManager.class.getName());

    // Correlation standards:
    public static final EnumMap<CorrelationType, CorrelationStandard[]> corrStds;
    public static final int CORR_STD_LENGTH = (CorrelationScope.values().length - 1);


    public static final String INT_CHART_LOC_STRING = "INTS";
    public static final String TXDB_CHART_LOC_STRING = "TXDB";
    public static final String DIALOGIGDSCH_CHART_LOC_STRING_PREFIX = "DSC";

    // access to sbdb
    final SBdb sbdb;

    // Various caches and lists of chart templates:
    private final HashMap<Integer, PanelTemplate> panelsByID; // access by database ID.
    private final EnumMap<PanelType, List<PanelTemplate>> panelsByType; // global list by type, used in UI lists.
    private final HashMap<Integer, BlockTemplate> blocksByID; // access by template ID
    private final EnumMap<BlockType, List<BlockTemplate>> blocksByType; // global list by type
    private List<BlockTemplateInfo> blockInfoList;
    private final HashMap<Integer, ChartTemplate> charts;
    private final HashMap<Integer, CorrelationTemplate> corrTemplates;
    private final EnumMap<CorrelationType, List<CorrelationTemplate>> corrByType;
    private final LegacyChartCache legacyChartCache = new LegacyChartCache();
    private final ShapeStoreService shapeStoreService;
    private final WeakHashMap<PanelIsDefaultListener, Object> panelDefaultListeners = new WeakHashMap<PanelIsDefaultListener, Object>();
    private final static Object object = new Object();
    private final WeakHashMap<ChartContainer, Object> chartContainers = new WeakHashMap<ChartContainer, Object>();

    static {
        corrStds = new EnumMap<CorrelationType, CorrelationStandard[]>(CorrelationType.class);
        corrStds.put(CorrelationType.EVENT, new CorrelationStandard[]{
                    new CorrelationStandard(CorrelationScope.ALL, CorrelationType.EVENT),
                    new CorrelationStandard(CorrelationScope.OCCTWO, CorrelationType.EVENT),
                    new CorrelationStandard(CorrelationScope.OCCALL, CorrelationType.EVENT)
                });
        corrStds.put(CorrelationType.SURFACE, new CorrelationStandard[]{
                    new CorrelationStandard(CorrelationScope.ALL, CorrelationType.SURFACE),
                    new CorrelationStandard(CorrelationScope.OCCTWO, CorrelationType.SURFACE),
                    new CorrelationStandard(CorrelationScope.OCCALL, CorrelationType.SURFACE)
                });
        corrStds.put(CorrelationType.CHRONO, new CorrelationStandard[]{
                    new CorrelationStandard(CorrelationScope.ALL, CorrelationType.CHRONO),
                    new CorrelationStandard(CorrelationScope.OCCTWO, CorrelationType.CHRONO),
                    new CorrelationStandard(CorrelationScope.OCCALL, CorrelationType.CHRONO)
                });
        corrStds.put(CorrelationType.LITHO, new CorrelationStandard[]{
                    new CorrelationStandard(CorrelationScope.ALL, CorrelationType.LITHO),
                    new CorrelationStandard(CorrelationScope.OCCTWO, CorrelationType.LITHO),
                    new CorrelationStandard(CorrelationScope.OCCALL, CorrelationType.LITHO)
                });
        corrStds.put(CorrelationType.BIOZONE, new CorrelationStandard[]{
                    new CorrelationStandard(CorrelationScope.ALL, CorrelationType.BIOZONE),
                    new CorrelationStandard(CorrelationScope.OCCTWO, CorrelationType.BIOZONE),
                    new CorrelationStandard(CorrelationScope.OCCALL, CorrelationType.BIOZONE)
                });
    }

    
    public ChartManager(SBdb db) {
        sbdb = db;
        panelsByType = new EnumMap<PanelType, List<PanelTemplate>>(PanelType.class);
        for (PanelType type : PanelType.values()) {
            panelsByType.put(type, null);
        }
        blocksByType = new EnumMap<BlockType, List<BlockTemplate>>(BlockType.class);
        for (BlockType type : BlockType.values()) {
            blocksByType.put(type, null);
        }
        panelsByID = new HashMap<Integer, PanelTemplate>();
        blocksByID = new HashMap<Integer, BlockTemplate>();
        charts = new HashMap<Integer, ChartTemplate>();
        corrTemplates = new HashMap<Integer, CorrelationTemplate>();
        corrByType = new EnumMap<CorrelationType, List<CorrelationTemplate>>(CorrelationType.class);
        for (CorrelationType type : CorrelationType.values()) {
            corrByType.put(type, null);
        }
        if (sbdb.isConnected()) {
            shapeStoreService = new ShapeStoreServiceImpl(db);
        } else {
            shapeStoreService = new ShapeStoreServiceWs();
        }
    }

    @Override
    public String toString() {
        return "Chart Manager";
    }

    public ShapeStoreService getShapeStoreService() {
        return shapeStoreService;
    }

    /**
     * Retrieves all panels of specified type from cache. If cache is empty,
     * retrieves them from DB.
     *
     * @param type
     * @return
     * @throws java.sql.SQLException
     * @throws util.SBException
     */
    private List<PanelTemplate> getPanels(PanelType type) throws SQLException, SBException {
        List<PanelTemplate> list = panelsByType.get(type);
        if (list == null) {
            loadPanels(type);
            list = panelsByType.get(type);
        }
        return list;
    }

    public List<PanelTemplate> getPanels(PanelType type, Integer projID, boolean includeGlobal) throws SQLException, SBException {
        List<PanelTemplate> list;
        if (type == null) {
            list = new LinkedList<PanelTemplate>(panelsByID.values());
        } else {
            list = new LinkedList<PanelTemplate>(getPanels(type));
        }
        if (projID == null) {
            return list;
        }
        for (Iterator<PanelTemplate> it = list.iterator(); it.hasNext();) {
            PanelTemplate pTemp = it.next();
            if (projID == 0) {
                if (pTemp.getProjID() > 0) {
                    it.remove();
                }
            } else if (pTemp.getProjID() == 0) {
                if (!includeGlobal) {
                    it.remove();
                }
                continue;
            } else if (pTemp.getProjID() != projID) {
                it.remove();
            }
        }
        return list;
    }

    public List<PanelTemplate> getPanels(PanelType type, Integer projID, boolean includeGlobal, Comparator<TemplateDescr> comparator) throws SQLException, SBException {
        List<PanelTemplate> panels = getPanels(type, projID, includeGlobal);
        Collections.sort(panels, comparator);
        return panels;
    }

    public BlockTemplate getBlockTemplateFromInfo(BlockTemplateInfo info) {
        int id = info.getBlockID();
        BlockTemplate template = null;
        try {
            template = getBlockTemplate(id);
        } catch (SQLException | BlockTemplateChildException ex) {
            LOGGER.log(Level.SEVERE, "Error retrieving block template form info object.", ex);
        }
        return template;
    }

    public List<BlockTemplateInfo> getBlockInfo(BlockType ofType, Integer projID, boolean includeGlobal, Comparator<TemplateDescr> comparator) throws SuppressedSQLException {
        if (blockInfoList == null) {
            initTemplateInfoList();
        }

        Predicate<BlockTemplateInfo> p = (BlockTemplateInfo t) -> (t.getProjID() == 0) || (t.getProjID() == projID);
        if (ofType != null){
            p = p.and((BlockTemplateInfo t) -> t.getType() == ofType);
        }
        
        Comparator<TemplateDescr> c = comparator;
        if (c == null){
            c = (TemplateDescr a, TemplateDescr b) -> a.toString().compareTo(b.toString());
        }
        
        List<BlockTemplateInfo> results = blockInfoList.stream().filter(p).sorted(c).toList();
        return results;
    }

    private void initTemplateInfoList() throws SuppressedSQLException {
        List<BlockTemplateInfo> results = new ArrayList<>();
        String sql = BlockTemplateLoadingHelper.getBlockSelectString(sbdb) + " WHERE parent_id is null";
        try (Statement stmt = sbdb.getDatabase().createStatement();) {
            ResultSet rs = stmt.executeQuery(sbdb.modQuery(sql));
            while (rs.next()) {
                try {
                    int ID = rs.getInt("block_id");
                    int projID = rs.getInt("proj_id");
                    String rsType = rs.getString("type");
                    BlockType type = BlockType.valueOf(rsType);
                    String descr = rs.getString("descr");
                    int acm = rs.getInt("acm");
                    String comments = rs.getString("comments");
                    Audit audit = new Audit(rs);
                    results.add(new BlockTemplateInfo(ID, projID, type, descr, comments, audit, acm));
                } catch (IllegalArgumentException ex) {
                    LOGGER.log(Level.WARNING, "Error retrieving block template info object.", ex);
                }
            }
        } catch (SQLException e) {
            throw SuppressedSQLException.withoutRollback(e);
        }
        blockInfoList = results;
    }

    /**
     * Retrieves all blocks of specified type from cache. If cache is empty,
     * retrieves them from DB.
     *
     * @param type
     * @return
     * @throws SQLException
     */
    public List<BlockTemplate> getBlocks(BlockType type, Integer projID, boolean includeGlobal) throws SQLException {
        List<BlockTemplate> list;
        if (type != null) {
            list = new LinkedList<BlockTemplate>(getBlockTemplates(type));
        } else {
            list = new LinkedList<BlockTemplate>(blocksByID.values());
        }
        if (projID == null) {
            return list;
        }
        for (Iterator<BlockTemplate> it = list.iterator(); it.hasNext();) {
            BlockTemplate bTemp = it.next();
            if (projID == 0) {
                if (bTemp.getProjID() > 0) {
                    it.remove();
                }
            } else if (bTemp.getProjID() == 0) {
                if (!includeGlobal) {
                    it.remove();
                }
                continue;
            } else if (bTemp.getProjID() != projID) {
                it.remove();
            }
        }
        return list;
    }

    public List<BlockTemplate> getBlocks(BlockType type, Integer projID, boolean includeGlobal, Comparator<TemplateDescr> comparator, boolean includeChildTemplates) throws SQLException {
        return getBlocks(type, projID, includeGlobal).stream()
                .filter(blockTemplate -> includeChildTemplates || blockTemplate.getParentID() == null)
                .sorted(comparator)
                .toList();
    }

    /**
     * Retrieves all block templates of specified type from DB, or from cache if
     * the type has already been loaded.
     *
     * @param type
     * @return
     * @throws SQLException
     */
    private List<BlockTemplate> getBlockTemplates(BlockType type) throws SQLException {
        List<BlockTemplate> list = blocksByType.get(type);
        if (list == null) {
            loadBlocks(type);
            list = blocksByType.get(type);
        }
        return list;
    }

    /**
     * Retrieves panel from cache by ID. If panel is not in cache, loads it from
     * DB.
     *
     * @param panelID
     * @return
     * @throws java.sql.SQLException
     * @throws util.SBException
     */
    public PanelTemplate getPanelTemplate(int panelID) throws SQLException, SBException {
        PanelTemplate template;
        synchronized (panelsByID) {
            if (panelsByID.get(panelID) == null) {
                loadPanelTemplate(panelID);
            }
            template = panelsByID.get(panelID);
        }
        return template;
    }

    /**
     * Retrieves block template from cache by ID. If it is not in cache, loads it
     * from DB.
     *
     * @param ID
     * @return
     * @throws SQLException
     * @throws ixtenix.core.BlockTemplateChildException
     */
    public BlockTemplate getBlockTemplate(int ID) throws SQLException, BlockTemplateChildException {
        BlockTemplate template;
        synchronized (blocksByID) {
            if (blocksByID.get(ID) == null) {
                loadBlockTemplateWithPanelsAndChildren(ID);
            }
            template = blocksByID.get(ID);
        }
        return template;
    }

    public BlockTemplate getParentBlockTemplate(int childID) throws SQLException {
        String sql = "SELECT parent_id FROM " + sbdb.DBTableName("CHTBLOCK") + " where block_id=" + childID;
        try (Statement stmt = sbdb.getDatabase().createStatement();) {
            ResultSet rs = stmt.executeQuery(sbdb.modQuery(sql));

            if (rs.next()) {
                int parentID = rs.getInt("parent_id");
                if (parentID == 0) {
                    throw new IllegalStateException("Parent ID not found");
                } else {
                    return getBlockTemplate(parentID);
                }
            } else {
                throw new IllegalStateException("Parent ID not found");
            }
        }
    }

    /**
     * Loads panel template with specified ID from database and stores it in
     * cache.
     *
     * @param panelID
     * @throws java.sql.SQLException
     * @throws ixtenix.core.UnknownPanelTypeException
     * @throws util.SBException
     */
    private void loadPanelTemplate(int panelID) throws SQLException, SBException {
        String sql = "SELECT panel_id,type,isvisible,descr,comments,isdefault,prop,sch_id,std_id,envsch_id,synsch_id,"
                + "grpset_id,proj_id,agecurve_id,shape_id,"
                + Audit.sqlFieldString() + ",acm"
                + " FROM " + sbdb.DBTableName("CHTPANL") + " WHERE panel_id=" + panelID;
        try (Statement stmt = sbdb.getDatabase().createStatement();) {
            ResultSet rs = stmt.executeQuery(sbdb.modQuery(sql));
            if (!rs.next()) {
                throw new IllegalStateException("Could not load panel template with ID " + panelID);
            } else {
                try{
                    getPanelTemplateFromResultSet(rs);
                }
                catch(Exception ex){
                    String panelType = "";
                    String props = "";
                    try{
                        panelType = rs.getString("type");
                        props = rs.getString("prop");
                    }catch(Exception e){

                    }
                    
                    Logger.getLogger(ChartManager.class.getName()).log(
                    Level.WARNING,
                    "Exception occurred while opening panel template. Panel type:" + panelType + ", Props: " +props, ex
                    );
                    throw ex;
                }      
            }
        }
    }

    /**
     * Loads the result set as a panel template from database (if there is one).
     * @param rs the result set to turn into a panel template
     * @return the loaded panel template (not inlcuding children) 
     * @throws SQLException if one occurs
     * @throws SBException
     */
    private PanelTemplate getPanelTemplateFromResultSet(ResultSet rs) throws SQLException, SBException {
        int panelID = rs.getInt("panel_id");

        if (this.panelsByID.get(panelID) != null) {
            return this.panelsByID.get(panelID);
        }

        PanelTemplate sbPanelTemplate = createPanelTemplateFromResultSet(panelID, rs);

        synchronized (panelsByID) {
            if (panelsByID.get(panelID) == null) {
                putPanelTemplate(sbPanelTemplate);
            } else {
                System.out.println(sbPanelTemplate + " was already loaded.");
            }
        }
        return sbPanelTemplate;
    }
    
    /**
     * Creates a new panel template from the current row of the result set,
     * loading its member data from the database. Does not consult the cache.
     * @param panelID the ID of the panel to create
     * @param rs the result set positioned on the panel's row
     * @return the panel template specified by the panelID
     * @throws SQLException
     * @throws SBException 
     */
    private PanelTemplate createPanelTemplateFromResultSet(int panelID, ResultSet rs) throws SQLException, SBException {
        String panelTypeString = rs.getString("type").trim();
        
        PanelType type;
        
        try
        {
            type= PanelType.valueOf(panelTypeString);
        }
        catch(IllegalArgumentException e)
        {
            throw new UnknownPanelTypeException(panelTypeString);
        }
        
        
    
        boolean isVisible = rs.getString("isvisible").charAt(0) == 'Y';

        String descr = rs.getString("descr");

        String comments = rs.getString("comments");

        boolean defaultTemplate=false;
        char defaultChar=rs.getString("isdefault").charAt(0);
        defaultTemplate= (defaultChar == 'Y');

        String prop = rs.getString("prop");

        PanelPropertiesBuilder builder = new PanelPropertiesBuilder(type, prop);

        builder.schID(rs.getInt("sch_id"));
        builder.cmpStdID(rs.getInt("std_id"));
        builder.envSchID(rs.getInt("envsch_id"));
        builder.synSchID(rs.getInt("synsch_id"));
        builder.grpSetID(rs.getInt("grpset_id"));
        int projID = rs.getInt("proj_id");
        builder.ageCurveID(rs.getInt("agecurve_id"));
        builder.shapeStoreID(rs.getInt("shape_id"));

        Audit audit = new Audit(rs);
        int acm = rs.getInt("acm");

        Statement stmt = null;
        try {

            //handle block member panels
            if (type == PanelType.DEPTHAGE || type == PanelType.SUBSIDENCE) {
                String sql = "SELECT block_id FROM " + sbdb.DBTableName("CHTPANL_BLKMBR")
                        + " WHERE panel_id=" + panelID;
                stmt = sbdb.getDatabase().createStatement();
                ResultSet rs2 = stmt.executeQuery(sbdb.modQuery(sql));

                if (rs2.next()) {
                    int blockID = rs2.getInt("block_id");
                    BlockTemplate templ = getBlockTemplate(blockID);
                    builder.mbrBlock((ChartBlock) ChartFactory.createBlock(sbdb, templ));
                }
            }

            //handle taxon panels
            if (PanelType.isTaxonPanel(type)) {
                String sql = "SELECT panel_no,type,isdefault,overplot,prop,std_id,caption,spec_id,grp_id,grpset_id,cat_mnem,foreach,highlight_grp_id,sch_id,exclude_grp_id";
                if (sbdb.hasRelativeGroupSet()) {
                    sql += ",relative_set_id";
                }
                sql += " FROM " + sbdb.DBTableName("CHTPANLMBR")
                        + " WHERE panel_id=" + panelID
                        + " ORDER BY panel_no";

                if (stmt == null) {
                    stmt = sbdb.getDatabase().createStatement();
                }
                ResultSet rs3 = stmt.executeQuery(sbdb.modQuery(sql));
                List<PanelTaxonOcc> occList = new LinkedList<PanelTaxonOcc>();
                while (rs3.next()) {
                    PanelTaxonType taxonType = PanelTaxonType.valueOf(rs3.getString("type"));
                    boolean isDefault = rs3.getBoolean("isdefault");
                    boolean overplot = rs3.getString("overplot") != null;
                    String props = rs3.getString("prop");
                    String occProps = null;

                    String[] splits = props.split("\\^");
                    String panelProps = splits[splits.length - 1];

                    if (splits.length > 1) {
                        occProps = splits[0];
                    }

                    int stdID = rs3.getInt("std_id");
                    CompositeStandard std = stdID > 0 ? sbdb.getCompositeStandard(stdID) : null;
                    PanelTaxonOcc ptOcc = new PanelTaxonOcc(taxonType, isDefault, panelProps, std, overplot);
                    ptOcc.setCaption(CaptionTemplate.getDisplayString(rs3.getString("caption")));
                    ptOcc.specID(rs3.getInt("spec_id"), sbdb);
                    ptOcc.groupID(rs3.getInt("grp_id"), sbdb);
                    ptOcc.setID(rs3.getInt("grpset_id"), sbdb);
                    ptOcc.catMnem(rs3.getString("cat_mnem"), sbdb);
                    ptOcc.forEach(rs3.getInt("foreach"));
                    ptOcc.highlightGroup(rs3.getInt("highlight_grp_id"), sbdb);
                    if (sbdb.hasRelativeGroupSet()) {
                        ptOcc.relativeGroupSet(rs3.getInt("relative_set_id"), sbdb);
                    }
                    ptOcc.hdrScheme(rs3.getInt("sch_id"), sbdb);
                    ptOcc.exclGrp(rs3.getInt("exclude_grp_id"), sbdb);
                    ptOcc.setOccProps(occProps, std);
                    occList.add(ptOcc);
                }
                sql = "SELECT panel_no,spec_type_id FROM " + sbdb.DBTableName("CHTSPECTYPE") + " WHERE panel_id=" + panelID;
                ResultSet rs4 = stmt.executeQuery(sbdb.modQuery(sql));
                while (rs4.next()) {
                    int occNo = rs4.getInt("panel_no");
                    PanelTaxonOcc ptOcc = occList.get(occNo);
                    ptOcc.getProperties().addSubType(rs4.getInt("spec_type_id"));
                }
                for (PanelTaxonOcc occ : occList) {
                    builder.innerPanel(occ);
                }
            }

            //handle analyst panels
            if (PanelType.isAnalystPanel(type)) {
                String sql = "SELECT analyst_id FROM " + sbdb.DBTableName("CHTANALYST") + " WHERE panel_id=" + panelID;
                if (stmt == null) {
                    stmt = sbdb.getDatabase().createStatement();
                }
                ResultSet rs5 = stmt.executeQuery(sbdb.modQuery(sql));
                while (rs5.next()) {
                    Userdef user = sbdb.getUser(rs5.getInt("analyst_id"));
                    if (user != null) {
                        builder.analyst(user);
                    }
                }
            }

            //handle log panels
            if (type == PanelType.WLOG || type == PanelType.VS) {
                String sql = "SELECT abr,prop FROM " + sbdb.DBTableName("CHTLOG")
                        + " WHERE panel_id=" + panelID + " ORDER BY abr";
                if (stmt == null) {
                    stmt = sbdb.getDatabase().createStatement();
                }
                ResultSet rs6 = stmt.executeQuery(sbdb.modQuery(sql));
                while (rs6.next()) {
                    String abr = rs6.getString("abr");
                    String defString = rs6.getString("prop");
                    builder.logDef(abr, defString);
                }
            }
            PanelProperties panelProperties = builder.build(sbdb, shapeStoreService);
            return new PanelTemplate(type, panelID, isVisible, descr, comments, defaultTemplate, panelProperties, projID, audit, acm);
        } finally {
            if (stmt != null) {
                stmt.close();
            }
        }
    }

    /**
     * Loads all visible panel templates of specified type from DB and stores
     * them in cache.
     *
     * @param type
     * @throws SQLException
     * @throws SBException
     */
    private void loadPanels(PanelType type) throws SQLException, SBException {
        String sql = "SELECT panel_id,type,isvisible,descr,comments,isdefault,prop,sch_id,"
                + "std_id,envsch_id,synsch_id,"
                + "grpset_id,proj_id,agecurve_id,shape_id,"
                + Audit.sqlFieldString() + ",acm"
                + " FROM " + sbdb.DBTableName("CHTPANL")
                + " WHERE type='" + type.name() + "' AND isvisible='Y'";

        Statement stmt = sbdb.getDatabase().createStatement();
        List<PanelTemplate> list = new LinkedList<PanelTemplate>();
        try {
            ResultSet rs = stmt.executeQuery(sbdb.modQuery(sql));
            while (rs.next()) {
                PanelTemplate sbPanelTemplate = null;
                
                    try{
                        sbPanelTemplate=getPanelTemplateFromResultSet(rs);
                    }
                    catch(Exception ex){
                        String panelType = "";
                        String props = "";
                        try{
                            panelType = rs.getString("type");
                            props = rs.getString("prop");
                        }catch(Exception e){

                        }

                        Logger.getLogger(ChartManager.class.getName()).log(
                        Level.WARNING,
                        "Exception occurred while opening panel template. Panel type:" + panelType + ", Props: " +props, ex
                        );
                    }
                
                
                if(sbPanelTemplate != null)
                {
                    list.add(sbPanelTemplate);
                }
            }
        } finally {
            stmt.close();
        }
        panelsByType.put(type, list);
    }
}

/*
 * Keeps the in-memory caches of panel, block, correlation and chart templates, and loads them from
 * the SQL tables on demand through the shared `sbdb` handle. Lookups check the cache first; on a
 * miss they query the database, build the template, and register it through the `put*Template`
 * methods, which reject duplicate IDs. Usage checks, searches, deletions and project clean-up also
 * work here, and registered `ChartContainer` listeners are told before cached objects are removed.
 * A second instance bound to a disconnected workspace can receive copies of templates
 * (`copyToWs`), write them to XML or parse them back, and copy them into the database again
 * (`copyToDb`) through per-template links. `refresh` compares update timestamps on a separate
 * connection and reconciles each cache with the current database rows.
 */
package ixtenix.core;

import com.stratadata.model3.audit.AuditImpl;
import com.stratadata.model3.event.EventType;
import com.stratadata.model3.taxon.Category;
import com.stratadata.model3.user.Userdef;
import com.stratadata.model3.well.analysis.SpeciesType;
import com.stratadata.util.DateUtils;
import java.awt.Point;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.text.ParseException;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.WeakHashMap;
import java.util.function.Predicate;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Collectors;
import java.util.zip.ZipFile;
import javax.swing.JOptionPane;
import org.apache.commons.lang3.StringUtils;
import org.jdom2.Document;
import org.jdom2.Element;
import org.jdom2.filter.ElementFilter;
import org.jdom2.filter.Filters;
import org.jdom2.util.IteratorIterable;
import org.jdom2.xpath.XPathBuilder;
import org.jdom2.xpath.XPathExpression;
import org.jdom2.xpath.XPathFactory;

import ixtenix.block.BlockType;
import ixtenix.block.ChartBlock;
import ixtenix.block.ChartBlockBase;
import ixtenix.block.WellBlock;
import ixtenix.correlation.CorrStdOcc;
import ixtenix.correlation.CorrTemplateOcc;
import ixtenix.correlation.CorrelationLine;
import ixtenix.correlation.CorrelationScope;
import ixtenix.correlation.CorrelationStandard;
import ixtenix.correlation.CorrelationTemplate;
import ixtenix.correlation.CorrelationType;
import ixtenix.legacy.LegacyChart;
import ixtenix.legacy.LegacyChartCache;
import ixtenix.legacy.LegacyChartConverter;
import ixtenix.legacy.LegacyChartPanelOption;
import ixtenix.legacy.LegacyChartType;
import ixtenix.panel.PanelProperties;
import ixtenix.panel.PanelPropertiesBuilder;
import ixtenix.panel.PanelTaxonGroupProperties;
import ixtenix.panel.PanelTaxonOcc;
import ixtenix.panel.PanelTaxonProperties;
import ixtenix.panel.PanelTaxonType;
import ixtenix.panel.PanelType;
import ixtenix.panel.SBPanel;
import ixtenix.panel.spatial.SBShapeStore;
import ixtenix.panel.spatial.ShapeStoreService;
import ixtenix.panel.spatial.ShapeStoreServiceImpl;
import ixtenix.panel.spatial.ShapeStoreServiceWs;
import ixtenix.panel.spatial.ShapefileFileFinder;
import ixtenix.tag.ChartTagTemplate;
import model3.AgeCurve;
import model3.Audit;
import model3.CompositeStandard;
import model3.EnvScheme;
import model3.IGDScheme;
import model3.IGDUnitBase;
import model3.LithostratUnit;
import model3.LogDef;
import model3.SBEvent;
import model3.SBRestrictable;
import model3.SBdb;
import model3.Surface;
import model3.Taxon;
import model3.TxGroup;
import model3.TxGroupSet;
import model3.Well;
import model3.WsWell;
import model3.exception.SuppressedSQLException;
import util.InvalidFieldException;
import util.SB;
import util.SBException;
import util.SBPermissionException;
import util.UnmatchedException;
import util.process.ModelProcess;

/**
 * Factory class for creating chart entities from templates, loading
 * chart components from database, and managing chart cache.
 */
public class ChartManager {

    private static final Logger LOGGER = Logger.getLogger(ChartManager.class.getName());

    // Correlation standards:
    public static final EnumMap<CorrelationType, CorrelationStandard[]> corrStds;
    /**
     * Each array in `corrStds` holds exactly three standards (ALL, OCCTWO, OCCALL). This constant
     * is computed as one less than the number of `CorrelationScope` constants rather than being
     * hard-coded.
     */
    public static final int CORR_STD_LENGTH = (CorrelationScope.values().length - 1);


    /**
     * `getIGDSchemeUsages` and `getTabs` compare a preference row's location against these same
     * literal codes to produce readable location names.
     */
    public static final String INT_CHART_LOC_STRING = "INTS";
    public static final String TXDB_CHART_LOC_STRING = "TXDB";
    public static final String DIALOGIGDSCH_CHART_LOC_STRING_PREFIX = "DSC";

    // access to sbdb
    final SBdb sbdb;

    // Various caches and lists of chart templates:
    private final HashMap<Integer, PanelTemplate> panelsByID; // access by database ID.
    /**
     * The constructor fills this map with a null value for every type. A null entry means "not
     * loaded yet", so `getPanels` loads that type on first use. Once an entry is loaded, it holds
     * only visible templates, because `putPanelTemplate` skips invisible ones.
     */
    private final EnumMap<PanelType, List<PanelTemplate>> panelsByType; // global list by type, used in UI lists.
    /**
     * Only top-level templates are stored here. `putBlockTemplate` returns early for any template
     * that has a parent ID, so child templates are reached only through their parent's child map.
     */
    private final HashMap<Integer, BlockTemplate> blocksByID; // access by template ID
    /**
     * As with `panelsByType`, a null value marks a type that has not been loaded.
     * `putBlockTemplate` appends to a type's list and re-sorts it only once that type has been
     * loaded.
     */
    private final EnumMap<BlockType, List<BlockTemplate>> blocksByType; // global list by type
    /**
     * Cached list of BlockTemplateInfo objects; entries are removed here when
     * their block template is deleted.
     */
    private List<BlockTemplateInfo> blockInfoList;
    // Registered charts
    private final HashMap<Integer, ChartTemplate> charts;
    // Correlations templates
    private final HashMap<Integer, CorrelationTemplate> corrTemplates;
    // Correlations templates by type
    private final EnumMap<CorrelationType, List<CorrelationTemplate>> corrByType;
    // Meta data cache for chart search operations
    private final LegacyChartCache legacyChartCache = new LegacyChartCache();
    /**
     * Set once in the constructor. It is the database-backed implementation when `sbdb` is
     * connected and the workspace implementation otherwise. Panel properties are built against it,
     * so the same service is passed to every `PanelPropertiesBuilder.build` call.
     */
    private final ShapeStoreService shapeStoreService;
    /**
     * The `WeakHashMap` is used as a weak set: keys are the listeners and every value is the
     * shared placeholder `object`. A listener that nothing else references can be collected, and
     * it then silently stops receiving `defaultTemplateChanged` calls.
     */
    private final WeakHashMap<PanelIsDefaultListener, Object> panelDefaultListeners = new WeakHashMap<PanelIsDefaultListener, Object>();
    /**
     * A single placeholder value shared by both weak listener maps; only their keys matter.
     */
    private final static Object object = new Object();
    /**
     * Holds the listeners for template added, deleted and updated events. Iterating `keySet()`
     * skips containers that have already been garbage-collected, so callers must keep a strong
     * reference to their container for as long as they want notifications.
     */
    private final WeakHashMap<ChartContainer, Object> chartContainers = new WeakHashMap<ChartContainer, Object>();

    static {
        // Built once at class load. Each correlation type gets its own three standards, in scope
        // order ALL, OCCTWO, OCCALL. `getCorrStd` scans that array by scope, so the array order
        // affects only search order, not the result.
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

    
    /**
     * Creates empty caches and loads nothing. Every list-by-type map starts with explicit null
     * entries so the lazy loaders can tell "not loaded" apart from "loaded but empty".
     */
    public ChartManager(SBdb db) {
        sbdb = db;
        panelsByType = new EnumMap<PanelType, List<PanelTemplate>>(PanelType.class);
        for (PanelType type : PanelType.values()) {
            // The key must exist with a null value. `putPanelTemplate` checks for a non-null list
            // before appending, so no template is added to a list that `loadPanels` will later
            // replace.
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
        // Connection state is read once here. A manager created while disconnected keeps the
        // workspace shape store service even if the database connects later.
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
        // A list already cached for the type is returned as is. Callers get the live list, so the
        // public overloads copy it before filtering.
        List<PanelTemplate> list = panelsByType.get(type);
        if (list == null) {
            // `loadPanels` stores the freshly built list in `panelsByType`, so it is read back
            // from the map rather than returned.
            loadPanels(type);
            list = panelsByType.get(type);
        }
        return list;
    }

    /**
     * Filters by project. A null `projID` returns everything. `projID == 0` keeps only global
     * templates (project 0). A positive `projID` keeps that project's templates plus, if
     * `includeGlobal` is true, the global ones. For example, with `projID` 5 and `includeGlobal`
     * false, templates of project 5 stay and projects 0 and 7 are removed.
     */
    public List<PanelTemplate> getPanels(PanelType type, Integer projID, boolean includeGlobal) throws SQLException, SBException {
        List<PanelTemplate> list;
        if (type == null) {
            // A null type does not trigger any loading. It only copies what `panelsByID` currently
            // holds, which may include invisible templates loaded by ID.
            list = new LinkedList<PanelTemplate>(panelsByID.values());
        } else {
            list = new LinkedList<PanelTemplate>(getPanels(type));
        }
        if (projID == null) {
            return list;
        }
        // The list is a private `LinkedList` copy, so removing through the iterator cannot disturb
        // the cached lists.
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

    /**
     * Sorts the filtered copy in place with the given comparator and returns it.
     */
    public List<PanelTemplate> getPanels(PanelType type, Integer projID, boolean includeGlobal, Comparator<TemplateDescr> comparator) throws SQLException, SBException {
        List<PanelTemplate> panels = getPanels(type, projID, includeGlobal);
        Collections.sort(panels, comparator);
        return panels;
    }

    /**
     * Wraps `getBlockTemplate` for callers that only hold a summary row. Load failures, including
     * an attempt to load a child block, are logged and turned into a null return.
     */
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

    /**
     * The info list is filled once from the database and then filtered in memory.
     * `putBlockTemplate` sets it back to null, so the next call queries again and picks up new
     * templates.
     */
    public List<BlockTemplateInfo> getBlockInfo(BlockType ofType, Integer projID, boolean includeGlobal, Comparator<TemplateDescr> comparator) throws SuppressedSQLException {
        if (blockInfoList == null) {
            initTemplateInfoList();
        }

        // Project rule in one expression. A null `projID` accepts every row. A global row (project
        // 0) passes when `projID` is 0 or `includeGlobal` is set. Any other row must match
        // `projID` exactly. For example, `projID` 5 with `includeGlobal` false accepts project 5,
        // and rejects 0 and 7.
        Predicate<BlockTemplateInfo> p = (BlockTemplateInfo t) -> projID == null
                || (t.getProjID() == 0 ? (projID == 0 || includeGlobal) : t.getProjID() == projID);
        if (ofType != null){
            p = p.and((BlockTemplateInfo t) -> t.getType() == ofType);
        }
        
        Comparator<TemplateDescr> c = comparator;
        // Without a comparator, entries are ordered by their `toString()` text.
        if (c == null){
            c = (TemplateDescr a, TemplateDescr b) -> a.toString().compareTo(b.toString());
        }
        
        // `Stream.toList()` returns an unmodifiable list, so callers cannot add to or remove from
        // the result.
        List<BlockTemplateInfo> results = blockInfoList.stream().filter(p).sorted(c).toList();
        return results;
    }

    /**
     * Reads summary rows for top-level block templates only (`parent_id` null), without panels or
     * children.
     */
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
                    // `BlockType.valueOf` throws `IllegalArgumentException` for a type string with
                    // no matching constant. The catch below logs such a row and skips it, so one
                    // bad row does not abort the whole list.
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
            // SQL failures are rethrown unchecked as `SuppressedSQLException` without a rollback,
            // matching the method signature.
            throw SuppressedSQLException.withoutRollback(e);
        }
        // Assigned only after every row is read, so a failure partway through leaves the previous
        // value (null) and the next call retries.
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
        // Applies the same project filtering as the panel overload of `getPanels`. A non-null type
        // loads that type on first use; a null type returns only what is already cached in
        // `blocksByID`.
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

    /**
     * Applies the project filter, then drops child templates unless `includeChildTemplates` is
     * set, then sorts. The result is an unmodifiable list.
     */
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
        // Lazy per-type loading, the same pattern as the private `getPanels`.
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
        // The check, the load and the read all happen under the `panelsByID` lock, so two threads
        // asking for the same ID do not both build it. `putPanelTemplate` takes the same lock
        // again, which Java's reentrant monitors allow.
        PanelTemplate template;
        synchronized (panelsByID) {
            if (panelsByID.get(panelID) == null) {
                // If no row exists, `loadPanelTemplate` throws `IllegalStateException` instead of
                // leaving the cache empty.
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
        // Holds the `blocksByID` lock while loading, as `getPanelTemplate` does. Returns null when
        // the database has no row with this ID. Throws `BlockTemplateChildException` if the ID
        // belongs to a child template, because children cannot be fetched directly.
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
        // `ResultSet.getInt` returns 0 for SQL NULL, so a top-level row yields a `parentID` of 0
        // and is reported as "not found".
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
        // Reads one panel row with all the columns that `createPanelTemplateFromResultSet`
        // expects, then builds and caches the template through `getPanelTemplateFromResultSet`.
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
                    // Before rethrowing, tries to read the raw type and properties string so the
                    // log names the panel that failed. Any error while reading them is swallowed
                    // so the original exception is the one that propagates.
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
                    // The try block can only throw `SQLException`, `SBException` or unchecked
                    // exceptions. Java's precise rethrow therefore lets a `catch (Exception)`
                    // variable be rethrown without widening the method's `throws` clause.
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
        // Checks the cache first without locking, builds the template outside the lock, and then
        // checks again under the lock before storing.
        int panelID = rs.getInt("panel_id");

        if (this.panelsByID.get(panelID) != null) {
            return this.panelsByID.get(panelID);
        }

        PanelTemplate sbPanelTemplate = createPanelTemplateFromResultSet(panelID, rs);

        // If another thread cached the same ID while this one was building, the cached entry is
        // kept and a message is printed. The method still returns the object it built here.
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
        // The stored type string is trimmed before `valueOf`, so padded database values still
        // match. An unrecognised name becomes an `UnknownPanelTypeException` carrying the raw
        // string.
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
        
        
    
        // Single-character flags: only a leading `Y` counts as true. A null column value throws a
        // `NullPointerException` here.
        boolean isVisible = rs.getString("isvisible").charAt(0) == 'Y';

        String descr = rs.getString("descr");

        String comments = rs.getString("comments");

        boolean defaultTemplate=false;
        char defaultChar=rs.getString("isdefault").charAt(0);
        defaultTemplate= (defaultChar == 'Y');

        String prop = rs.getString("prop");

        // The builder starts from the type and the serialised properties string; each
        // referenced-ID column is then added separately.
        PanelPropertiesBuilder builder = new PanelPropertiesBuilder(type, prop);

        // `getInt` gives 0 for a NULL column, so the builder receives 0 for any reference a panel
        // does not use.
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

        // One lazily created `Statement` serves every follow-up query. Each new `executeQuery` on
        // it closes the previous `ResultSet`, which is why each result set is fully read before
        // the next query runs. The finally block closes the statement once.
        Statement stmt = null;
        try {

            //handle block member panels
            if (type == PanelType.DEPTHAGE || type == PanelType.SUBSIDENCE) {
                // Depth-age and subsidence panels embed a block. Only the first `CHTPANL_BLKMBR`
                // row is used, and it is turned into a live `ChartBlock` through
                // `getBlockTemplate`, which may itself load from the database.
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
                // Taxon panels keep their inner panels as member rows, read in `panel_no` order so
                // `occList` positions follow `panel_no`.
                String sql = "SELECT panel_no,type,isdefault,overplot,prop,std_id,caption,spec_id,grp_id,grpset_id,cat_mnem,foreach,highlight_grp_id,sch_id,exclude_grp_id";
                // The `relative_set_id` column is selected, and later read, only when the database
                // reports that it supports relative group sets.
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
                    // `overplot` is a presence flag: any non-null value means true.
                    boolean overplot = rs3.getString("overplot") != null;
                    String props = rs3.getString("prop");
                    String occProps = null;

                    // The stored string has the form "occProps^panelProps". The last part is
                    // always the panel properties; the first part is the occurrence properties
                    // only when a separator is present. For example, "a^b" gives occProps "a" and
                    // panelProps "b", while "b" alone gives panelProps "b" and occProps null. A
                    // null `prop` column throws here.
                    String[] splits = props.split("\\^");
                    String panelProps = splits[splits.length - 1];

                    if (splits.length > 1) {
                        occProps = splits[0];
                    }

                    int stdID = rs3.getInt("std_id");
                    // A standard ID of 0 or less means no composite standard.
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
                // Each subtype row adds its `spec_type_id` to one inner panel. `panel_no` is used
                // directly as a list index, so inner panels must be numbered 0, 1, 2… without
                // gaps. For example, `panel_no` 2 updates the third member read above; a
                // `panel_no` past the end throws `IndexOutOfBoundsException`.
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
                // Analyst IDs that `sbdb.getUser` cannot resolve are skipped instead of failing
                // the load.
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
                // Log panel definitions are read in abbreviation order and passed to the builder
                // as (abbreviation, properties string) pairs.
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
            // The finished template always gets its properties from the builder. The database ID,
            // flags and audit read above are passed through unchanged.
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
        // Only visible rows are loaded, matching the rule that type lists hold visible templates.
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
                        // Every row goes through the cache-aware path, so a panel already loaded
                        // by ID is reused rather than duplicated.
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
        // The list is stored only after the loop. While loading, this type's entry is still null,
        // so `putPanelTemplate` does not also append the new templates and the list ends up with
        // no duplicates.
        panelsByType.put(type, list);
    }

	/**
	 * Loads every block row of the type, then in a second pass loads panels and hands child
	 * templates to their parents. The two passes make the order of rows irrelevant: a child may
	 * come before its parent, because all rows are built before any child is attached.
	 */
	private void loadBlocks(BlockType type) throws SQLException {
		final var sql = BlockTemplateLoadingHelper.getBlockSelectString(sbdb)+" WHERE type="+ "'" + type.name() + "'";
		//The resulting list from loading blocks
		List<BlockTemplate> results = new LinkedList<>();
		try (var stmt = sbdb.getDatabase().createStatement()) {
			final var rs = stmt.executeQuery(sbdb.modQuery(sql));
			while (rs.next()) {
				// Top-level rows are cached in `blocksByID` as a side effect. Child rows are built
				// fresh each time, because `putBlockTemplate` never stores them.
				BlockTemplate t = getBlockTemplateFromResultSet(rs);
				results.add(t);
			}
			for (var it = results.listIterator();it.hasNext();) {
				var t = it.next();
				// Panels are loaded on the same statement now that the type query has been fully
				// read.
				t.loadPanels(sbdb,stmt);
				if (t.getParentID() != null) {
					// t has a parent
					var parent = (BlockTemplateParent) blocksByID.get(t.getParentID());
					BlockTemplateChild child = (BlockTemplateChild) t;
					if (parent.getChild(child.getWellID()) == null) {
						// parent's cache of members by wellid does not
						// have this block's member, so add it "back" to parent.
						parent.addChild((BlockTemplateChild)t);
					}
					// either way, remove this from the results since we
					// will only have parents in the results list
					it.remove();
				}
			}
		}
		// As in `loadPanels`, the list is stored after `putBlockTemplate` has run for every row,
		// so nothing is appended twice.
		blocksByType.put(type, results);
	}

	/**
	 * One query fetches the block and all rows whose parent is that block. The requested ID must
	 * be a top-level template; if it turns out to be a child, `BlockTemplateChildException` is
	 * thrown before any panels are loaded.
	 */
	private void loadBlockTemplate(final int ID) throws SQLException, BlockTemplateChildException {
		String sql = BlockTemplateLoadingHelper.getBlockSelectString(sbdb)+" WHERE block_id="+ID+" OR parent_id="+ID;
		List<BlockTemplateChild> children = new LinkedList<>();
		try (Statement stmt = sbdb.getDatabase().createStatement()) {
			ResultSet rs = stmt.executeQuery(sbdb.modQuery(sql));
			while (rs.next()) {
				// Returns the cached object when the block is already in `blocksByID`.
				BlockTemplate template =getBlockTemplateFromResultSet(rs)
				;
				if (template.getID() == ID) {
					// it a parent OR single well
					if (!(template instanceof BlockTemplateParent)) {
						throw new BlockTemplateChildException("Tried to load a child block",ID,
								template.getWellID());
					}
	        		//
	        		// template should have been put into blocksByID when created
	        		//
	        		assert blocksByID.get(ID) == template;
				} else {
					// a child block
					children.add((BlockTemplateChild) template);
				}
			}
			// Null when the database had no row for the ID; in that case nothing more is loaded.
			BlockTemplateParent parent = (BlockTemplateParent)blocksByID.get(ID);
			if (parent != null) {
				//
				// We have a parent and a list of children
				// if children list is non-empty
				//
				// we loaded ID and ID's children!
				parent.loadPanels(sbdb,stmt);
				if (!children.isEmpty()) {
					for (var child: children) {
					// Children the parent already knows (keyed by well ID) are not reloaded or
					// replaced.
					if (parent.getChild(child.getWellID()) == null) {
						child.loadPanels(sbdb,stmt);
						parent.addChild(child);
					}}
				}
			}
		}
	}

    /**
     * Loads the block template with the block_id together with its panel occurrences,
     * and the templates of its well blocks, and caches them in this ChartManager.
     * @param blockID The block id to load
     * @throws SQLException - if the database access errors
     * @throws BlockTemplateChildException - if the block id is that of a child block
     */
	private void loadBlockTemplateWithPanelsAndChildren(int blockID)
			throws SQLException, BlockTemplateChildException {
		// One joined query returns one row per panel occurrence, so a block with three panels
		// appears in three rows. The first row seen for a block ID creates and caches the
		// template; every row then contributes one `PanelOcc`, in row order.
		String sql = BlockTemplateLoadingHelper.getBlockSelectStringWithPanels(sbdb,blockID);
		try (Statement stmt = sbdb.getDatabase().createStatement()) {
			ResultSet rs = stmt.executeQuery(sbdb.modQuery(sql));
			// A local record pairs each template with the occurrences collected for it until all
			// rows are read.
			record ParsedResult(BlockTemplate template, List<PanelOcc> panelOccs) {}
			HashMap<Integer,ParsedResult> results = new HashMap<>();
			while (rs.next()) {
                int rowID = rs.getInt("block_id");
				if (results.get(rowID) == null) {
					BlockTemplate template;
					try {
						template = BlockTemplateLoadingHelper.createBlockTemplateFromResultSet(this, rs,"b" );
					} catch (IllegalArgumentException ex) {
						LOGGER.log(Level.WARNING,ex.getMessage(),ex);
						continue;
					}
					// `putBlockTemplate` throws if the ID is already mapped. This method is only
					// reached after `getBlockTemplate` found no entry, so the first row for the
					// top-level ID can be registered. Child rows are ignored by
					// `putBlockTemplate`.
					putBlockTemplate(template);
					if (template.getID() == blockID) {
		        		// it's the parent OR single well
		        		if (!(template instanceof BlockTemplateParent)) {
		        			throw new BlockTemplateChildException("Tried to load a child block",rowID,
		        					template.getWellID());
		        		}
		        		//
		        		// template should have been put into blocksByID when created
		        		//
		        		assert blocksByID.get(rowID) == template;
					}
					// Initiate a list of panel occs if the template was loaded
					results.put(rowID, new ParsedResult(template, new LinkedList<>()));
				}
				try {
					PanelOcc panelOcc = BlockTemplateLoadingHelper.getPanelOccFromResultSet(rs);
					results.get(rowID).panelOccs.add(panelOcc);
				} catch (BlockTemplateLoadingHelper.NullPanelException ignored) {
					//loaded template with no panelOccs
				}
			}
			// Occurrences are assigned only after every row is read, so each template receives its
			// complete, ordered list at once.
			results.values().forEach(result -> result.template.setPanelOccs(result.panelOccs));
			// get a list of children
			List<BlockTemplateChild> children = results.values().stream()
					.map(ParsedResult::template)
					.filter((BlockTemplate blockTemplate)->blockTemplate instanceof BlockTemplateChild)
					.map(template->(BlockTemplateChild) template)
					.toList();
			// The requested block is the only possible parent; every other block in `results` came
			// from the `parent_id` side of the query.
			BlockTemplateParent parent = (BlockTemplateParent)blocksByID.get(blockID);
			if (parent != null) {
				// get the well ids from children
				// and add them to the parent if
				// parent does not already know about
				// them.
				for (var child: children) {
				if (parent.getChild(child.getWellID()) == null) {
					parent.addChild(child);
				}}
			}
		}
	}

	/**
	 * Looks up the cache by `block_id` before building. Child templates are never stored in
	 * `blocksByID`, so for a child row this always builds a new object.
	 */
	private BlockTemplate getBlockTemplateFromResultSet(ResultSet rs) throws SQLException {
		final int ID = rs.getInt("block_id");
		// if it's loaded already, return it
		if (blocksByID.get(ID) != null) return blocksByID.get(ID);
		BlockTemplate t = BlockTemplateLoadingHelper.createBlockTemplateFromResultSet(this, rs);
		putBlockTemplate(t);
		return t;
	}

	/**
	 * `putCorrTemplate` throws if the ID is already mapped, so callers use this only after a cache
	 * miss.
	 */
	private void loadCorrTemplate(int ID) throws SQLException {
		CorrelationTemplate t = CorrelationTemplate.load(sbdb,ID);
		putCorrTemplate(t);
	}

	/**
	 * Loads all templates of a type, but keeps exactly one object per ID: any template already
	 * cached replaces the freshly loaded copy in the list, and only new ones are registered.
	 */
	private void loadCorrTemplates(CorrelationType type) throws SQLException {
		List<CorrelationTemplate> list = CorrelationTemplate.load(sbdb,type);
		// make sure corrTemplates doesn't get loaded twice
		ListIterator<CorrelationTemplate> it = list.listIterator();
		synchronized(corrTemplates) {
			while(it.hasNext()) {
				CorrelationTemplate t = it.next();
				if (corrTemplates.get(t.getID()) != null) {
					it.set(corrTemplates.get(t.getID()));
				} else {
					// While this type's `corrByType` entry is still null, `putCorrTemplate` does
					// not append to it, so templates enter the type list only through the
					// assignment below.
					putCorrTemplate(t);
			}}
		}
		// not past this until all corr templates have been added
		corrByType.put(type, list);
	}

	/**
	 * A non-null type loads lazily. A null type returns a copy of every correlation template
	 * cached so far, whatever its type, without querying.
	 */
	private List<CorrelationTemplate> getCorrelationTemplates(CorrelationType type)
	throws SQLException {
		List<CorrelationTemplate> list;
		if (type != null) {
			list = corrByType.get(type);
			if (list == null) {
				loadCorrTemplates(type);
				list = corrByType.get(type);
			}
		} else {
			list = new ArrayList<>(corrTemplates.values());
		}
		return list;
	}

	/**
	 * @param type of correlation template
	 * @param projID to filter by project
	 * if projID == 0, only get global templates.
	 * if projID > 0, only get that projects templates
	 * if projID is null, do no filtering by project.
	 * @param includeGlobal - include global (0) projID templates in search if not 0
	 */
	public List<CorrelationTemplate> getCorrTemplates(CorrelationType type,
			Integer projID, boolean includeGlobal) throws SQLException {
		// The result is a `LinkedList` copy, so the filtering below never changes `corrByType`.
		List<CorrelationTemplate>list = new LinkedList<>(getCorrelationTemplates(type));
		if (projID == null) {
			return list;
		}
		for (var it = list.iterator();it.hasNext();) {
			CorrelationTemplate cTemp = it.next();
			// `projID` 0 keeps global templates only. `projID` 3 with `includeGlobal` true keeps
			// projects 3 and 0 and drops every other project.
			if (projID == 0) {
				if (cTemp.getProjID() > 0) it.remove();
				continue;
			}
			if (cTemp.getProjID() == 0) {
				if (!includeGlobal)	it.remove();
				continue;
			}
			if (cTemp.getProjID() != projID) it.remove();
		}
		return list;
	}

	/**
	 * Sorts the filtered copy in place with the given comparator.
	 */
	public List<CorrelationTemplate> getCorrTemplates(CorrelationType type,
			Integer projID, boolean includeGlobal, Comparator<TemplateDescr> comparator)
	throws SQLException {
		List<CorrelationTemplate> corrs = getCorrTemplates(type, projID, includeGlobal);
		Collections.sort(corrs, comparator);
		return corrs;
	}

	/**
	 * Searches for blocks
	 */
	public List<BlockTemplate> searchBlocks(BlockType type, String name, Integer projID, Date dateFrom, Date dateTo,
			Integer modifier) throws SQLException {
		// The search SQL is built by the helper from every filter. Blocks already cached are
		// reused; new ones are created without panels and cached, then completed in one pass by
		// `loadBlockMembers`.
		String sql = BlockTemplateLoadingHelper.getBlockSearchString(sbdb, type,name,projID, DateUtils.asLocalDate(dateFrom),DateUtils.asLocalDate(dateTo),modifier);

		//The resulting list from loading blocks
		List<BlockTemplate> results = new LinkedList<>();
		// A list of blocks that were not previously cached
		List<BlockTemplate> freshlyLoadedresults = new LinkedList<>();
		try (var stmt = sbdb.getDatabase().createStatement()) {
			final var rs = stmt.executeQuery(sbdb.modQuery(sql));
			while (rs.next()) {
				// See if the block is already in cache
				final int ID = rs.getInt("block_id");
				if (blocksByID.get(ID) != null) {
					results.add(blocksByID.get(ID));
					continue;
				}
				// Load the block
				String rstype = rs.getString("type");
				String descr = rs.getString("descr");
				String comments = rs.getString("comments");
				int pID = rs.getInt("proj_id");
				// The "b" prefix matches the alias used for the block table in the search query,
				// so the audit columns are read from that table.
				Audit audit = new Audit(rs,"b");
				int acm = rs.getInt("acm");
				BlockTemplate t = TemplateFactory.newBlockTemplateFromResults(this, ID, BlockType.valueOf(rstype),
						descr, comments, pID, audit, acm);
				results.add(t);
				freshlyLoadedresults.add(t);
				// Search results are top-level rows, which the assert checks, so they may go
				// straight into `blocksByID`. This bypasses `putBlockTemplate`, so the type lists
				// and `blockInfoList` are not updated here.
				synchronized(blocksByID) {
                    assert t instanceof BlockTemplateParent;
                    blocksByID.put(ID, t);
				}
			}

			// Add any known children
			loadBlockMembers(freshlyLoadedresults, stmt);
		}
		return results;
	}

	/**
	 * Searches for blocks (lightweight version)
	 */
	public List<BlockTemplateInfo> searchBlockInfo(BlockType type, String name, Integer projID, LocalDate dateFrom,
			LocalDate dateTo, Integer modifier) throws SQLException {
		// Lightweight search: builds summary objects without touching any cache, and also reports
		// each block's member count from the `nmbrs` column.
		String sql = BlockTemplateLoadingHelper.getBlockSearchString(sbdb, type, name, projID, dateFrom,dateTo,modifier);

		List<BlockTemplateInfo> results = new LinkedList<>();
		try (var stmt = sbdb.getDatabase().createStatement()) {
			final var rs = stmt.executeQuery(sbdb.modQuery(sql));
			while (rs.next()) {
				final int ID = rs.getInt("block_id");
				String rstype = rs.getString("type");
				String descr = rs.getString("descr");
				String comments = rs.getString("comments");
				int pID = rs.getInt("proj_id");
				Audit audit = new Audit(rs, "b");
				int acm = rs.getInt("acm");
				BlockTemplateInfo info = new BlockTemplateInfo(ID, pID, BlockType.valueOf(rstype),
						descr, comments, audit, acm);

				info.setnMbrs(rs.getInt("nmbrs"));
				results.add(info);
			}
		}
		return results;
	}

	/**
	 * Searches for blocks that use a panel
	 */
	public List<BlockTemplate> searchBlocks(int withPanelID)
			throws SQLException {
		// Finds the top-level blocks with at least one membership row naming the panel, then loads
		// their panels and children.
		String sql = BlockTemplateLoadingHelper.getBlockSelectString(sbdb)+" WHERE block_id IN(SELECT DISTINCT block_id FROM "+sbdb.DBTableName("CHTBLOCKMBR")+
				" WHERE panel_id="+withPanelID+") AND parent_id IS NULL";
		//The resulting list from loading blocks
		List<BlockTemplate> results = new LinkedList<>();
		try (var stmt = sbdb.getDatabase().createStatement()) {
			final var rs = stmt.executeQuery(sbdb.modQuery(sql));
			while (rs.next()) {
				results.add(getBlockTemplateFromResultSet(rs));
			}
			// fill in children if any
			loadBlockMembers(results, stmt);
		}
		return results;
	}

	/**
	 * Loads block members
	 * @param parentBlocks a list of blocks to fill their members
	 * @param stmt the statement used to run the queries
	 * @throws SQLException if the database access errors
	 */
	private void loadBlockMembers(List<BlockTemplate> parentBlocks, Statement stmt) throws SQLException {
		List<BlockTemplate> loadedChildren = new LinkedList<>();
		for (BlockTemplate t: parentBlocks) {
			// go ahead and add the panels to this one while we're here
			t.loadPanels(sbdb, stmt);
			// if it's a parent without children yet, load them
			if (t instanceof BlockTemplateParent && ((BlockTemplateParent) t).getChildWellIDs().isEmpty()) {
				// Get any parent's children, not in cache
				ResultSet childRs = stmt.executeQuery(sbdb.modQuery(
						BlockTemplateLoadingHelper.getBlockSelectString(sbdb)
								+" WHERE parent_id="+t.getID()));
				while(childRs.next()) {
					BlockTemplate child = getBlockTemplateFromResultSet(childRs);
					((BlockTemplateParent) t).addChild((BlockTemplateChild) child);
					loadedChildren.add(child);
				}
				// Load panels of each child, not in cache
				for (BlockTemplate child :loadedChildren) {
					child.loadPanels(sbdb, stmt);
				}
			}
		}
	}

	/**
	 * Searches for charts that use a block, or a correlation scheme if block is false
	 */
	public List<ChartTemplate> searchCharts(int withMbrID,
			boolean block)
			throws SQLException {
		// Returns charts that contain the given block when `block` is true, or that use the given
		// correlation scheme when it is false. Each chart is cached and has its members loaded.
		String sql = "SELECT chart_id,descr,comments,proj_id,wellist_id,props,sch_id,header,cht_key,acm,"
				+Audit.sqlFieldString();
		sql += " FROM "+sbdb.DBTableName("CHART");
		if (block) {
			sql += " WHERE chart_id IN(SELECT DISTINCT chart_id FROM "+sbdb.DBTableName("CHTMBR")
			+" WHERE block_id="+withMbrID+")";
		} else {
			sql += " WHERE chart_id IN(SELECT DISTINCT chart_id FROM "+sbdb.DBTableName("CHTCORROCC")
			+" WHERE corrsch_id="+withMbrID+")";
		}
		Statement stmt = sbdb.getDatabase().createStatement();
		List<ChartTemplate> list = new LinkedList<>();
		try {
			ResultSet rs = stmt.executeQuery(sbdb.modQuery(sql));
			while (rs.next()) {
				list.add(getChartTemplateFromResultSet(rs));
			}
			// Members are loaded only after the chart query is fully read, because `loadMbrs`
			// reuses the same statement.
			for (ChartTemplate templ:list) templ.loadMbrs(sbdb, stmt);
		} finally {
			stmt.close();
		}
		return list;
	}

	/**
	 * @return a list of panel templates used by the block
	 * @throws SQLException if the database access errors
	 * @throws SBException if a panel template cannot be loaded
	 */
	public List<PanelTemplate> searchPanels(int withBlockMbrID)
			throws SQLException, SBException {
		// Lists the panel templates that embed a given block through `CHTPANL_BLKMBR`, loading
		// each through the cache.
		String sql = "SELECT panel_id FROM "+sbdb.DBTableName("CHTPANL_BLKMBR")+" WHERE block_id="+withBlockMbrID;
		List<PanelTemplate> list = new LinkedList<>();
		try (var stmt = sbdb.getDatabase().createStatement()) {
			ResultSet rs = stmt.executeQuery(sbdb.modQuery(sql));
			while (rs.next()) {
				list.add(getPanelTemplate(rs.getInt("panel_id")));
			}
		}
		return list;
	}

	/**
	 * Returns a list of panel templates similar to the specified panel,
	 * limited to global templates and those of projID if projID is not null.
	 */
	public List<PanelTemplate> findSimilar(PanelTemplate templ, Integer projID)
			throws SQLException, SBException {
		// Compares against the loaded visible templates of the same type. It skips the template
		// itself (by identity), templates of other projects, and templates whose properties are
		// not similar. Global templates (project 0) are always kept when `projID` is given.
		var list = new ArrayList<PanelTemplate>();
		for (var comp: getPanels(templ.getType())) {
			if (comp == templ)  { // can skip this one!
				continue;
			} else if (projID != null && comp.getProjID() > 0 && comp.getProjID() != projID) {
				continue;
			} else if (!comp.getProperties().isSimilarTo(templ.getProperties())) {
				continue;
			} else {
				list.add(comp);
			}
		}
		return list;
	}

	/**
	 * Returns a list of panel templates similar to the specified panel properties,
	 * limited to global templates and those of projID if projID is not null.
	 */
	public List<PanelTemplate> findSimilar(PanelProperties prop, Integer projID)
			throws SQLException, SBException {
        // Same filter as the overload above, but starting from bare properties. There is no
        // template to skip, so an identical stored template is included.
        var list = new ArrayList<PanelTemplate>();
        for (var comp: getPanels(prop.getPanelType())) {
            if (projID != null && comp.getProjID() > 0 && comp.getProjID() != projID) {
                continue;
            } else if (!comp.getProperties().isSimilarTo(prop)) {
                continue;
            }
            list.add(comp);
        }
		return list;
	}

	/**
	 * merge panels into target.
	 * @param target the panel that replaces the other panels
	 * @param panels panels to modify
	 * @throws SQLException -if a database access error occurs; or
	 * this method is called on a closed connection
	 * @throws SBException for general SB errors
	 * @throws SBPermissionException if panels are locked.
	 */
	public void mergePanels(Collection<PanelTemplate> panels, PanelTemplate target)
			throws SQLException, SBException, SBPermissionException{
		// Fewer than two panels returns at once, before the target is even checked. Otherwise
		// every non-target panel must have the target's type and be writable, and all of this is
		// checked before anything is changed.
		if (panels.size() < 2) {
			// nothing to do. nothing to replace *.*
			return;
		} else if (!panels.contains(target)) {
			throw new IllegalArgumentException("No target");
		}
		//
		// check access
		//
		for (var panel: panels) {
			if (panel == target) continue;
			if (panel.getType() != target.getType()) {
				throw new IllegalArgumentException("Panel type mismatch in mergePanels");
			} else if (!panel.canWrite(sbdb,null)) {
				throw new SBPermissionException("Locked panel '"
						+ panel.getName() + "' cannot be deleted. Merge aborted.");
			}
		}
		//
		// do work
		//
		var exceptions = new HashMap<PanelTemplate,List<Exception>>();
		var blocksToNotify = new HashMap<Integer,BlockTemplate>();
		// Each panel is merged separately. Every block that uses it switches to the target and is
		// committed one at a time, so successes persist even if a later block fails.
		for (var panel: panels) {
			if (panel == target) continue;
			List<Exception> exceptionsForPanel = new ArrayList<>();
			for (var block: searchBlocks(panel.getID())) {
				try {
					// throws Exception if projIDs are not compatible
					if (panel.getProjID() != target.getProjID()
							&& target.getProjID() > 0 && target.getProjID() != block.getProjID()) {
						throw new InvalidFieldException("project mismatch: target panel cannot be used in block '"
								+block.getName()+"'");
					}
					block.replacePanel(sbdb,panel.getID(),target.getID());
					sbdb.commit();
					blocksToNotify.put(block.getID(), block);
				} catch (Exception e) {
					exceptionsForPanel.add(e);
				}
			}
			// if no errors, finish up this panel
			if (exceptionsForPanel.isEmpty()) {
				deletePanelTemplate(panel.getID());
			}
			// otherwise, propagate!
			else {
				exceptions.put(panel, exceptionsForPanel);
			}
		}
		// notify affected blocks since deleting the panels
		// will prevent any observed panels from notifying
		// listeners of blocks and charts
		for (var template: blocksToNotify.values()) {
			// Observers are notified once per affected block after all the deletions, because the
			// deleted panels can no longer notify anyone themselves.
			template.notifyObservers();
		}
		if (!exceptions.isEmpty()) {
			// The message counts the panels that were not merged: 1 gives "1 panel was not
			// merged.", 2 gives "2 panels were not merged.". The per-panel exception lists travel
			// with it through `setData`.
			SBException sbeException = new SBException("Errors in merge. " + exceptions.size()
			+" panel"+(exceptions.size() > 1 ? "s were" : " was")+" not merged.");
			sbeException.setData(exceptions);
			throw sbeException;
		}
	}

	/**
	 * Searches for Charts
	 */
	public List<ChartTemplate> searchCharts(String name, Integer projID) throws SQLException {
		return searchCharts(name, projID, null, false, null,null,null,null, null);

	}

	/**
	 * Searches for Charts
	 * @param name - search for chart name (case is ignored)
	 * @param projID - searched for project id
	 * @param wellListID - if not null, search for well list id
	 * @param multiWell - if null, search is ignored, if true, charts must
	 * have more than one well. If false, chart may only have one well
	 * @param onlyWithTemplateBlock - if true, only return charts that have at least
	 * one well template block.
	 * @param dateFrom - return charts with a modification date after dateFrom if dateTo is null
	 * @param dateTo - return charts with modification date from dateFrom to dateTo
	 * @param modifier - return charts with the specified modifier id
	 * @param wellID - if not null, only return charts with a member of that well
	 */
	public List<ChartTemplate> searchCharts(String name, Integer projID, Integer wellListID,
			boolean onlyWithTemplateBlock, Date dateFrom, Date dateTo, Integer modifier,
			Integer wellID, Boolean multiWell) throws SQLException {
		// A null or empty name becomes the SQL wildcard "%", which matches every description. Any
		// other name is used as a `LIKE` pattern, so callers may include their own wildcards.
		if (name == null || name.isEmpty()) {
			name = "%";
		}
		String sql = "SELECT c.chart_id,c.descr,c.comments,c.proj_id,c.wellist_id,c.props,c.sch_id,c.header,c.cht_key,"
				+Audit.sqlFieldString()+",acm"
				+" FROM "+sbdb.DBTableName("CHART")+" c"
				+" WHERE ucase(descr) like "+SB.DBString(name.toUpperCase());
		if (projID != null) {
			// A positive `projID` filters on that project; 0 or negative selects global charts
			// (`proj_id IS NULL`).
			sql+=" AND proj_id"+(projID > 0 ? "="+projID : " IS NULL");
		}
		if (wellListID != null) {
			sql+=" AND wellist_id="+wellListID;
		}
		if (dateFrom  != null) {
			if (dateTo  != null) {
				// `BETWEEN` includes both ends. With only `dateFrom`, the comparison is strictly
				// after that date.
				sql+=" AND modified BETWEEN "+sbdb.DBDate(dateFrom)+" AND "+sbdb.DBDate(dateTo);
			} else {
				sql+=" AND modified > "+sbdb.DBDate(dateFrom);
			}
		}
		if (modifier != null) {
			sql+=" AND modifier="+modifier;
		}
		if (wellID != null) {
			sql+=" AND chart_id IN(SELECT DISTINCT chart_id FROM "+sbdb.DBTableName("CHTMBR")
			+" WHERE well_id="+wellID+")";
		}
		if (multiWell != null) {
			// Counts the member rows of each chart that have a non-null `well_id`, through a
			// correlated subquery on the outer alias `c`.
			String inner = "(SELECT count(well_id) from "+sbdb.DBTableName("CHTMBR")
			+" m WHERE m.chart_id=c.chart_id)";
			sql += " AND "+inner+(multiWell ? ">1" : "=1");
			System.out.println("sql: "+sql);
		}
		Statement stmt = sbdb.getDatabase().createStatement();
		List<ChartTemplate> list = new LinkedList<>();
		try {
			ResultSet rs = stmt.executeQuery(sbdb.modQuery(sql));
			while (rs.next()) {
				list.add( getChartTemplateFromResultSet(rs));
			}
			// All member data is loaded on the same statement after the chart rows are fully read.
			for (ChartTemplate t: list) t.loadMbrs(sbdb, stmt);
		} finally {
			stmt.close();
		}
		// This filter runs in memory after loading. A chart survives only if one of its block
		// occurrences has no well (`wellID` 0) and refers to a WELL block; everything else is
		// removed.
		if (onlyWithTemplateBlock) {
			l1:
			for (var it = list.listIterator();it.hasNext();) {
				ChartTemplate t = it.next();
				// See if one of the chart's blocks is a template
				// (i.e. a block occurrence without a well)
				for (ChartTemplate.BlockOcc bOcc: t.getBlocks()) {
					if (bOcc.getWellID() == 0) {
						// Load the block
						loadBlockTemplate(bOcc.getBlockID());
						// found a template!
						// leave chart unremoved
						if (blocksByID.get(bOcc.getBlockID())
								.getType() == BlockType.WELL) {
							// Skips the removal at the end of the outer loop body and moves on to
							// the next chart.
							continue l1;
						}
					}
				}
				// no block template found, remove the chart.
				it.remove();
			}
		}
		return list;
	}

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
        // Returns summary rows only, without caching or member loading, so large searches stay
        // cheap. One grouped query returns each chart's member count.
        if (name == null || name.isEmpty()) {
            name = "%";
        }
        
        String sql = "SELECT c.chart_id,c.descr,c.comments,c.proj_id,c.wellist_id,c.modified,c.modifier,"
                + "count(m.block_no) as nmbrs FROM " + sbdb.DBTableName("CHART") + " c"
                + " LEFT JOIN " + sbdb.DBTableName("CHTMBR") + " m ON m.chart_id=c.chart_id ";
        // With `onlyWithTemplateBlock`, the inner join drops charts that have no members, since a
        // chart with no `CHTMBR` rows has no block to join to.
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
        // Every selected non-aggregate column must be grouped for `count(m.block_no)` to be valid.
        sql += " GROUP BY c.chart_id,c.descr,c.comments,c.proj_id,c.wellist_id,c.modified,c.modifier";
        if (multiWell != null || onlyWithTemplateBlock) {
            List<String> havings = new ArrayList<>();
            if (multiWell != null)
                havings.add("COUNT(m.block_no)" + (multiWell ? ">1" : "=1"));
            if (onlyWithTemplateBlock) {
                havings.add("COUNT(CASE WHEN m.well_id is null"
                        + " AND b.type='WELL' THEN 1 END) >0");
            }
            // The conditions are joined with AND. With `multiWell` true and
            // `onlyWithTemplateBlock` set, the clause becomes `HAVING COUNT(m.block_no)>1 AND
            // COUNT(CASE WHEN … THEN 1 END) >0`.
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
                // A chart with no modification timestamp keeps an audit without a date instead of
                // failing.
                if (modifiedTimestamp != null) {
                    audit.setModified(modifiedTimestamp.toLocalDateTime().toLocalDate());
                }
                templ.setAudit(audit);
                // Because of the left join, a chart with no members reports 0 here.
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
        // When connected, queries the membership table, optionally joined to restrict by project.
        // In a workspace, scans the cached charts and ignores `projID`.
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
                        // Stops at the first matching occurrence so each chart ID is listed once.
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
        // When connected, returns the distinct parent IDs of child rows for the well. In a
        // workspace, asks each cached block for a child with that well ID, casting every cached
        // block to a parent template.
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
        // A blank name matches everything, as in `searchCharts`.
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
        // Only visible templates are returned, ordered by type, and each is built or fetched
        // through the cache.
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
        // A cache hit returns immediately. When disconnected, only cached charts can be found and
        // a miss returns null.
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
                    // `getChartTemplateFromResultSet` caches the new object before returning it.
                    return getChartTemplateFromResultSet(rs);
                }
            }
        }
        return null;
    }
    /**
     * Reads only the cache and never queries. A null `projID` returns every cached chart.
     */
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
        // Loads the chart's members every time on a fresh statement, even for a chart that was
        // already cached.
        ChartTemplate templ = getChartTemplate(ID);
        if (templ == null) {
            return null;
        }
        try (Statement stmt = sbdb.getDatabase().createStatement()) {
            templ.loadMbrs(sbdb, stmt);
        }
        return templ;
    }

    /**
     * Both the lookup and the creation run under the `charts` lock, so only one object is ever
     * cached per chart ID.
     */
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
        // Names for the slots of the returned array: deleted blocks, updated blocks and deleted
        // templates.
        int i_deletedBlocks = 0,
                i_updatedBlocks = 1,
                i_deletedTemplates = 2;
        int[] results = new int[3];
        // Both ID lists are collected before anything changes, so the deletions below cannot alter
        // which templates are visited.
        List<Integer> chartIDs = searchChartMember(wellID, projID);
        List<Integer> parentBlocks = searchBlockTemplateChildren(wellID);
        // No statement exists in a workspace, so `ChartTemplate.deleteWell` receives null there.
        final Statement stmt = sbdb.isConnected() ? sbdb.getDatabase().createStatement() : null;
        try {
            for (Integer id : chartIDs) {
                ChartTemplate templ = getChartTemplate(id);
                assert (projID == null || templ.getProjID() == projID);
                // Each chart reports `[deleted, updated, nowEmpty]`. The first two are added to
                // the totals; a positive third value means the chart has no blocks left and is
                // deleted as a whole.
                int[] templRes = templ.deleteWell(sbdb, wellID, stmt);
                results[i_deletedBlocks] += templRes[0];
                results[i_updatedBlocks] += templRes[1];
                if (sbdb.isConnected()) {
                    // In the database each chart is committed on its own, and an emptied chart is
                    // deleted and committed separately. In a workspace an emptied chart is only
                    // dropped from the cache.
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
                // The parent IDs came from a query, so a parent not yet cached is loaded through
                // `getBlockTemplate`.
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
        // Only containers still reachable receive the notice.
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
        // Deletes a block or chart template, in this order: check the type, and for blocks also
        // check write access and that no chart or block-member panel still uses it. Then remove
        // preference rows, delete the template's own records, notify containers, and finally drop
        // it from the caches.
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

                // Counts distinct charts, so a block used twice in one chart counts once in the
                // message.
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
                // A block embedded by a depth-age or subsidence panel (`CHTPANL_BLKMBR`) may not
                // be deleted either.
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
                // Preference rows that point at the block are removed before the block itself, so
                // no preference row is left pointing at a deleted block.
                sql = "DELETE FROM " + sbdb.DBTableName("CHTPREF_BLK")
                        + " WHERE block_id" + "=" + templ.getID();
                stmt.executeUpdate(sbdb.modQuery(sql));
                sql = "DELETE FROM " + sbdb.DBTableName("CHTPREF_SCH")
                        + " WHERE block_id" + "=" + templ.getID();
                stmt.executeUpdate(sbdb.modQuery(sql));

            }
        }
        // The template deletes its own records; for a chart, no checks are made here first.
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
        // Cache entries are removed after containers were notified, so listeners can still look
        // the template up while handling the notice.
        if (templ instanceof BlockTemplate) {
            synchronized (blocksByID) {
                blocksByID.remove(templ.getID());
            }
            List list = blocksByType.get(((BlockTemplate) templ).getType());
            if (list != null) {
                list.remove(templ);
            }
            if (blockInfoList != null) {
                // Removes the matching summary entry too, so `getBlockInfo` does not list a
                // deleted block.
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

    /**
     * The child is removed from the parent in memory first, then its records are deleted. A well
     * with no child raises `NullPointerException` before anything is deleted.
     */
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
        // A child whose panel occurrence list equals the parent's adds nothing of its own, so it
        // is deleted.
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
        // Puts the parent's occurrence back at `panelIndex` in the child's list. If the lists then
        // match, the whole child is deleted. For example, child `[A, X, C]` with parent `[A, B,
        // C]` and index 1 becomes `[A, B, C]` and is deleted.
        PanelOcc parentPanelOcc = parent.getPanels().get(panelIndex);
        BlockTemplateChild child = parent.getChild(wellID);

        List<PanelOcc> childPanels = child.getPanels();
        PanelOcc realChildOcc = childPanels.get(panelIndex);
        childPanels.remove(panelIndex);
        childPanels.add(panelIndex, parentPanelOcc);
        if (parent.getPanels().equals(childPanels)) {
            deleteBlockChild(parent, wellID);
        } else {
            // Otherwise only that slot is rewritten. Its snapshot is replaced by a copy of the
            // parent occurrence with no panel number, and the child stores the updated list.
            List<ChartPanelSnapshot> updates = BlockTemplate.createPanelOccUpdates(childPanels);
            updates.remove(panelIndex);
            PanelOcc newPanelOccForChild = PanelOcc.copy(parentPanelOcc);
            newPanelOccForChild.setPanelNo(null);
            ChartPanelSnapshot toUpdate = new ChartPanelSnapshot(newPanelOccForChild, null, null);
            updates.add(panelIndex, toUpdate);
            child.updatePanels(sbdb, updates);
        }
    }

    /**
     * Refuses to delete a correlation template that any chart still uses. The count query runs on
     * its own statement, which is closed before the deletion.
     */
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

        // Removing from the type list is skipped when that type was never loaded.
        List list = corrByType.get(cTempl.getType());
        if (list != null) {
            list.remove(cTempl);
        }

    }

    /**
     * `getPanelTemplate` loads an uncached panel first, so the cache and listeners see a real
     * object. In the database the template deletes its records; in a workspace each cached block
     * instead drops the panel from its own occurrences.
     */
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
            // Removed from both caches after the notices, under the `panelsByID` lock.
            panelsByID.remove(panelID);
            if(panelsByType.get(template.getType()) != null){
                panelsByType.get(template.getType()).remove(template);
            }

            
        }
    }

    
    /**
     * Two-phase process. `doDatabaseProcess` finds the correlation templates whose lines reference
     * the units, runs each template's own database phase and keeps those processes.
     * `doModelProcess` then applies their in-memory changes. The model phase only has work to do
     * after the database phase has run.
     */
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
                    // Lithostratigraphic units are stored in a separate table, so their IDs are
                    // queried separately.
                    if(unit instanceof LithostratUnit) 
                        lstratUnitIDs.add(unit.getUnitID());
                    else
                        unitIDs.add(unit.getUnitID());
                }
                

                List<CorrelationTemplate> affectedCorrTemplates = new LinkedList<>();
                
                try (Statement stmt = sbdb.getDatabase().createStatement()) {
                    // Each query runs only when it has at least one ID, so no empty `in()` list is
                    // ever sent.
                    if(!unitIDs.isEmpty()){
                        String sql = "SELECT corrsch_id from "
                                + sbdb.DBTableName("CHTLN_UNIT") +" l WHERE l.igd_id in("
                                + StringUtils.join(unitIDs, ",") +") GROUP BY corrsch_id";
                        ResultSet rs = stmt.executeQuery(sbdb.modQuery(sql));
                        while (rs.next()) {
                            // Loads the template into the cache if necessary, so the model phase
                            // later changes the same objects that other code holds.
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

    /**
     * Same two-phase pattern as the units variant, for lines linked to surfaces.
     */
    public ModelProcess deleteCorrelationLinesLinkedToSurfaces(final List<Surface> surfaces) {
        if (surfaces.isEmpty()) {
            return ModelProcess.emptyProcess();
        }

        return new ModelProcess() {
            // Only affected templates with lines to delete
            private final List<ModelProcess> affectedTemplateProcesses
                    = new LinkedList<>();

            @Override
            public void doDatabaseProcess() throws SQLException {

                // Compile surface IDs for sql
                List<Integer> surfaceIDs = new LinkedList<>();
                for (Surface surface : surfaces) {
                    surfaceIDs.add(surface.getSurfaceID());
                }

                // Create template objects for affected templates
                List<CorrelationTemplate> affectedCorrTemplates = new LinkedList<>();
                try (Statement stmt = sbdb.getDatabase().createStatement()) {

                    String sql = "SELECT corrsch_id from "
                            + sbdb.DBTableName("CHTLN_SURFACE") + " l"
                            + " WHERE l.surface_id in("
                            + StringUtils.join(surfaceIDs, ",") + ")"
                            + " GROUP BY corrsch_id";
                    ResultSet rs = stmt.executeQuery(sbdb.modQuery(sql));
                    while (rs.next()) {
                        affectedCorrTemplates.add(getCorrTemplate(
                                rs.getInt("corrsch_id")));
                    }

                    for (CorrelationTemplate templ : affectedCorrTemplates) {
                        ModelProcess templProcess
                                = templ.deleteLinesLinkedToSurfaces(surfaces, sbdb, stmt);
                        templProcess.doDatabaseProcess();
                        affectedTemplateProcesses.add(templProcess);
                    }
                }

            }

            @Override
            public void doModelProcess() {
                for (ModelProcess p : affectedTemplateProcesses) {
                    p.doModelProcess();
                }
            }
        };
    }

    /**
     * True when no taxon member panel refers to the group as its group, highlight group or
     * exclusion group. A count query always returns one row, so the exception below is only a
     * guard.
     */
    public boolean checkDeleteTxGroup(final int groupID)
            throws SQLException {
        String sql = "SELECT COUNT(panel_id) as c from "
                + sbdb.DBTableName("CHTPANLMBR")
                + " WHERE grp_id=" + groupID
                + " OR highlight_grp_id=" + groupID
                + " OR exclude_grp_id=" + groupID;

        try (Statement stmt = sbdb.getDatabase().createStatement()) {
            ResultSet rs = stmt.executeQuery(sbdb.modQuery(sql));
            if (rs.next()) {
                int nInnerPanels = rs.getInt("c");
                return nInnerPanels <= 0;
            }
        }
        throw new IllegalStateException("No result set");
    }

    /**
     * Collects distinct panel IDs that reference the group in any of the three columns, then loads
     * each through the cache.
     */
    public List<PanelTemplate> getTxGroupPanels(final int groupID)
            throws SQLException, SBException {
        String sql = "SELECT panel_id from "
                + sbdb.DBTableName("CHTPANLMBR")
                + " WHERE grp_id=" + groupID
                + " OR highlight_grp_id=" + groupID
                + " OR exclude_grp_id=" + groupID
                + " GROUP BY panel_id";
        HashSet<Integer> ids = new HashSet<>();
        try (Statement stmt = sbdb.getDatabase().createStatement()) {
            ResultSet rs = stmt.executeQuery(sbdb.modQuery(sql));
            while (rs.next()) {
                ids.add(rs.getInt("panel_id"));
            }
        }
        return getPanelTemplates(ids);
    }

    /**
     * A group set can be used by inner member panels and by panel headers, so both tables are
     * searched. The `HashSet` merges IDs found in both.
     */
    public List<PanelTemplate> getTxGroupSetPanels(final int groupSetID)
            throws SQLException, SBException {
        // First get inner panels
        String sql = "SELECT panel_id from "
                + sbdb.DBTableName("CHTPANLMBR")
                + " WHERE grpset_id=" + groupSetID
                + " GROUP BY panel_id";
        HashSet<Integer> ids = new HashSet<>();
        try (Statement stmt = sbdb.getDatabase().createStatement()) {
            ResultSet rs = stmt.executeQuery(sbdb.modQuery(sql));
            while (rs.next()) {
                ids.add(rs.getInt("panel_id"));
            }
            // Then grouptable header panels
            sql = "SELECT panel_id from "
                    + sbdb.DBTableName("CHTPANL")
                    + " WHERE grpset_id=" + groupSetID
                    + " GROUP BY panel_id";
            ResultSet rs2 = stmt.executeQuery(sbdb.modQuery(sql));
            while (rs2.next()) {
                ids.add(rs2.getInt("panel_id"));
            }
        }
        return getPanelTemplates(ids);

    }

    /**
     * Lists groups that no panel uses directly as group or highlight group, nor through a group
     * set used by a panel or a member panel. The result is sorted by `TxGroup`'s natural order.
     */
    public List<TxGroup> getTxGroupsNotInCharts() throws SQLException {
        String sql = "SELECT grp_id FROM "
                + sbdb.DBTableName("TXGROUP")
                + " WHERE grp_id NOT IN (SELECT grp_id FROM "
                + sbdb.DBTableName("CHTPANLMBR")
                + " WHERE grp_id IS NOT NULL) "
                + "AND grp_id NOT IN (SELECT highlight_grp_id FROM "
                + sbdb.DBTableName("CHTPANLMBR")
                + " WHERE highlight_grp_id IS NOT NULL) "
                + "AND grp_id NOT IN (SELECT grp_id from "
                + sbdb.DBTableName("SETMBR") + " WHERE grpset_id IN"
                + " (SELECT grpset_id FROM "
                + sbdb.DBTableName("CHTPANL") + ")) "
                + "AND grp_id NOT IN (SELECT grp_id from "
                + sbdb.DBTableName("SETMBR")
                + " WHERE grpset_id IN"
                + " (SELECT grpset_id FROM " + sbdb.DBTableName("CHTPANLMBR") + "))";

        HashSet<Integer> ids = new HashSet<>();
        try (Statement stmt = sbdb.getDatabase().createStatement()) {
            ResultSet rs = stmt.executeQuery(sbdb.modQuery(sql));
            while (rs.next()) {
                ids.add(rs.getInt("grp_id"));
            }
        }
        List<TxGroup> list = new LinkedList<>();
        for (Integer i : ids) {
            list.add(sbdb.getTxGroup(i));
        }
        Collections.sort(list);
        return list;
    }

    /**
     * Loads through the cache, in the iteration order of the given collection.
     */
    private List<PanelTemplate> getPanelTemplates(
            final Collection<Integer> panelIDs)
            throws SQLException, SBException {
        List<PanelTemplate> panels = new LinkedList<>();
        for (Integer id : panelIDs) {
            panels.add(getPanelTemplate(id));
        }

        return panels;
    }

    /**
     * Member panels are checked first and return false early; the header panels decide the result
     * otherwise.
     */
    public boolean checkDeleteTxGroupSet(final int groupSetID)
            throws SQLException {
        // Both "Inner" panel templates and standalone panels must be 
        // unassigned to this group set
        String sql = "SELECT COUNT(panel_id) as c from "
                + sbdb.DBTableName("CHTPANLMBR")
                + " WHERE grpset_id=" + groupSetID;

        try (Statement stmt = sbdb.getDatabase().createStatement()) {
            ResultSet rs = stmt.executeQuery(sbdb.modQuery(sql));
            if (rs.next()) {
                int nInnerPanels = rs.getInt("c");
                if (nInnerPanels > 0) {
                    return false;
                }
            }
            sql = "SELECT COUNT(panel_id) as c from "
                    + sbdb.DBTableName("CHTPANL")
                    + " WHERE grpset_id=" + groupSetID;
            ResultSet rs2 = stmt.executeQuery(sbdb.modQuery(sql));
            if (rs2.next()) {
                int nPanels = rs2.getInt("c");
                return nPanels <= 0;
            }
        }
        return true;

    }

    /**
     * True when no panel using the group belongs to another project. Under SQL semantics,
     * `proj_id<>newProjID` is never true for a NULL `proj_id`, so global panels never block the
     * change.
     */
    public boolean checkTxGroupProjChange(int groupID, int newProjID)
            throws SQLException {
        assert newProjID != 0;
        String sql = "SELECT COUNT(p.panel_id) as c from "
                + sbdb.DBTableName("CHTPANLMBR") + " m, "
                + sbdb.DBTableName("CHTPANL") + " p"
                + " WHERE (m.grp_id=" + groupID
                + " OR m.highlight_grp_id=" + groupID + ") "
                + " AND p.panel_id=m.panel_id AND p.proj_id<>" + newProjID;

        try (Statement stmt = sbdb.getDatabase().createStatement()) {
            ResultSet rs = stmt.executeQuery(sbdb.modQuery(sql));
            if (rs.next()) {
                int nInnerPanels = rs.getInt("c");
                return nInnerPanels <= 0;
            }
        }
        throw new IllegalStateException("No result set");
    }

    /**
     * Same check for a group set, covering both member panels and header panels. Global panels are
     * again excluded by the `<>` comparison against NULL.
     */
    public boolean checkTxGroupSetProjChange(int groupSetID, int newProjID)
            throws SQLException {
        assert newProjID != 0;
        // First check panels that have a different proj id
        String sql = "SELECT COUNT(m.panel_id) as c from "
                + sbdb.DBTableName("CHTPANLMBR") + " m, "
                + sbdb.DBTableName("CHTPANL") + " p"
                + " WHERE m.grpset_id=" + groupSetID
                + "  AND p.panel_id=m.panel_id AND p.proj_id<>" + newProjID;
        try (Statement stmt = sbdb.getDatabase().createStatement()) {
            ResultSet rs = stmt.executeQuery(sbdb.modQuery(sql));
            if (rs.next()) {
                if (rs.getInt("c") > 0) {
                    return false;
                }
            }
            // Check for grouptable panel templates
            sql = "SELECT COUNT(panel_id) as c FROM "
                    + sbdb.DBTableName("CHTPANL")
                    + " WHERE grpset_id=" + groupSetID
                    + " AND proj_id<>" + newProjID;

            ResultSet rs2 = stmt.executeQuery(sbdb.modQuery(sql));
            if (rs2.next()) {
                return rs2.getInt("c") <= 0;
            }
        }
        return true;

    }

    /**
     * Ten independent usage counts. The first one above zero returns false, so later queries are
     * skipped.
     */
    public static boolean checkDeleteIGDScheme(SBdb sbdb, int schID)
            throws SQLException {
        String[] sql = new String[10];

        sql[0] = "SELECT COUNT(panel_id) as c from "
                + sbdb.DBTableName("CHTPANL")
                + " WHERE sch_id=" + schID;
        sql[1] = "SELECT COUNT(panel_id) as c from "
                + sbdb.DBTableName("CHTPANLMBR")
                + " WHERE sch_id=" + schID;
        sql[2] = "SELECT COUNT(chart_id) as c from "
                + sbdb.DBTableName("CHART")
                + " WHERE sch_id=" + schID;
        sql[3] = "SELECT COUNT (chart_id) as c from "
                + sbdb.DBTableName("CHTCORROCC_STD_UNIT")
                + " WHERE sch_id=" + schID;
        sql[4] = "SELECT COUNT(corrsch_id) as c from "
                + sbdb.DBTableName("CHTLN_UNIT") + " l, "
                + sbdb.DBTableName("IGD_DICT")
                + " d WHERE d.sch_id= " + schID
                + " AND l.igd_id=d.igd_id";
        sql[5] = "SELECT COUNT(corrsch_id) as c from "
                + sbdb.DBTableName("CHTLN_SURFACE") + " l, "
                + sbdb.DBTableName("SURFACE")
                + " s WHERE s.sch_id= " + schID
                + " AND l.surface_id=s.surface_id";
        sql[6] = "SELECT COUNT(block_id) as c from "
                + sbdb.DBTableName("CHTPREF_BLK")
                + " WHERE sch_id=" + schID;
        sql[7] = "SELECT COUNT(block_id) as c from "
                + sbdb.DBTableName("CHTPREF_SCH")
                + " WHERE sch_id=" + schID;
        // Lithostrat
        sql[8] = "SELECT COUNT(corrsch_id) as c from "
                + sbdb.DBTableName("CHTLN_UNIT_LSTRAT") + " l, "
                + sbdb.DBTableName("IGD_DICT_LSTRAT")
                + " d WHERE d.sch_id= " + schID
                + " AND l.unit_id=d.unit_id";

        sql[9] = "SELECT COUNT(block_id) as c from "
                + sbdb.DBTableName("CHTBLOCKMBR")
                + " WHERE sch_id=" + schID;

        try (Statement stmt = sbdb.getDatabase().createStatement()) {
            for (String s : sql) {
                ResultSet rs = stmt.executeQuery(sbdb.modQuery(s));
                if (rs.next()) {
                    if (rs.getInt("c") > 0) {
                        return false;
                    }
                }
            }
        }
        return true;
    }

    /**
     * Runs nine queries, one per kind of usage. The array index `i` then selects how each row is
     * described.
     */
    public List<ChartOcc> getIGDSchemeUsages(int schID)
            throws SQLException, SBException {

        ArrayList<ChartOcc> list = new ArrayList<>();

        String[] sql = new String[9];

        sql[0] = "SELECT panel_id from "
                + sbdb.DBTableName("CHTPANL")
                + " WHERE sch_id=" + schID;

        sql[1] = "SELECT panel_id, panel_no from "
                + sbdb.DBTableName("CHTPANLMBR")
                + " WHERE sch_id=" + schID;

        sql[2] = "SELECT chart_id from "
                + sbdb.DBTableName("CHART")
                + " WHERE sch_id=" + schID;

        sql[3] = "SELECT chart_id from "
                + sbdb.DBTableName("CHTCORROCC_STD_UNIT")
                + " WHERE sch_id=" + schID;

        sql[4] = "SELECT corrsch_id from "
                + sbdb.DBTableName("CHTLN_UNIT") + " l, "
                + sbdb.DBTableName("IGD_DICT")
                + " d WHERE d.sch_id= " + schID
                + " AND l.igd_id=d.igd_id "
                + "GROUP BY corrsch_id";

        sql[5] = "SELECT corrsch_id from "
                + sbdb.DBTableName("CHTLN_SURFACE") + " l, "
                + sbdb.DBTableName("SURFACE")
                + " s WHERE s.sch_id= " + schID
                + " AND l.surface_id=s.surface_id "
                + "GROUP BY corrsch_id";

        sql[6] = "SELECT p.block_id,u.abr as userAbr,i.well_name as well FROM "
                + sbdb.DBTableName("CHTPREF_BLK") + " p, "
                + sbdb.DBTableName("WELLS") + " i,"
                + sbdb.DBTableName("USERDEF") + " u "
                + "WHERE p.sch_id=" + schID
                + " AND p.well_id=i.well_id AND u.user_id=p.user_id";

        sql[7] = "SELECT p.block_id,u.abr as userAbr,p.location from "
                + sbdb.DBTableName("CHTPREF_SCH") + " p,"
                + sbdb.DBTableName("USERDEF") + " u  "
                + "WHERE p.sch_id=" + schID + " AND u.user_id=p.user_id";

        sql[8] = "SELECT b.block_id, b.parent_id, m.panel_no from "
                + sbdb.DBTableName("CHTBLOCKMBR") + " m, "
                + sbdb.DBTableName("CHTBLOCK") + " b"
                + " WHERE b.block_id=m.block_id and m.sch_id=" + schID;

        try (Statement stmt = sbdb.getDatabase().createStatement()) {
            for (int i = 0; i < sql.length; i++) {
                ResultSet rs = stmt.executeQuery(sbdb.modQuery(sql[i]));
                while (rs.next()) {
                    switch (i) {
                        case 0:
                        case 1:
                            PanelTemplate panel = getPanelTemplate(rs.getInt("panel_id"));
                            // Index 0 is a panel that uses the scheme itself; index 1 is a taxon
                            // member panel that uses it for its header.
                            list.add(new ChartOcc(panel.getType(), panel,
                                    i == 0 ? "panel template" : "Header for inner panel"));
                            break;
                        case 2:
                            ChartTemplate chart = getChartTemplate(rs.getInt("chart_id"));
                            list.add(new ChartOcc("Chart", chart, "background colour scheme"));
                            break;
                        case 3:
                            ChartTemplate chart2 = getChartTemplate(rs.getInt("chart_id"));
                            list.add(new ChartOcc("Chart", chart2, "standard correlation"));
                            break;
                        case 4:
                        case 5:
                            CorrelationTemplate templ = getCorrTemplate(rs.getInt("corrsch_id"));
                            list.add(new ChartOcc(templ.getType(), templ,
                                    "correlation template" + (templ.getProjID() > 0
                                            ? " (" + sbdb.getProject(templ.getProjID()) + ")" : "")));
                            break;
                        case 6:
                            list.add(new ChartOcc(rs.getString("well"),
                                    "Chart tab for user " + rs.getString("userAbr"),
                                    "background colour scheme"));
                            break;
                        case 7:
                            String location = rs.getString("location");
                            // Known location codes are translated; any other code is shown
                            // unchanged.
                            switch (location) {
                                case "INTS":
                                    location = "Schemes & Interpreations";
                                    break;
                                case "TXDB":
                                    location = "Taxonomic Database";
                                    break;
                            }
                            list.add(new ChartOcc(location,
                                    "Scheme chart tab for user " + rs.getString("userAbr"),
                                    "background colour scheme"));
                            break;
                        case 8:
                            // A usage inside a child block is reported against its parent block
                            // and marked as overridden. The panel number is shown 1-based, so
                            // `panel_no` 0 appears as "panel number: 1".
                            int parentID = rs.getInt("parent_id");
                            int blockID = parentID > 0 ? parentID : rs.getInt("block_id");
                            BlockTemplate block = getBlockTemplate(blockID);
                            String name = block.toString();
                            if (block.getProjID() > 0) {
                                name += " (" + sbdb.getProject(block.getProjID()) + ")";
                            }
                            list.add(new ChartOcc("Well Block", name,
                                    (parentID > 0 ? "Overridden " : "")
                                    + "panel number: " + (rs.getInt("panel_no") + 1)));
                            break;
                    }
                }
            }
        }
        return list;
    }

    /**
     * Lists the panel templates that use the environment scheme, loading each through the cache.
     */
    public List<ChartOcc> getEnvSchemeUsages(final int envSchID)
            throws SQLException, SBException {

        ArrayList<ChartOcc> list = new ArrayList<>();
        String sql = "SELECT panel_id from "
                + sbdb.DBTableName("CHTPANL")
                + " WHERE envsch_id=" + envSchID;

        try (Statement stmt = sbdb.getDatabase().createStatement()) {
            ResultSet rs = stmt.executeQuery(sbdb.modQuery(sql));
            while (rs.next()) {
                PanelTemplate panel = getPanelTemplate(rs.getInt("panel_id"));
                list.add(new ChartOcc(panel.getType(), panel, "panel template"));
            }
        }
        return list;
    }

    /**
     * Two counts; the standard is free only if neither panels nor member panels reference it.
     */
    public static boolean checkDeleteCmpStd(SBdb sbdb, int stdID)
            throws SQLException {
        String[] sql = new String[2];

        sql[0] = "SELECT COUNT(panel_id) as c from "
                + sbdb.DBTableName("CHTPANL")
                + " WHERE std_id=" + stdID;

        sql[1] = "SELECT COUNT(panel_id) as c from "
                + sbdb.DBTableName("CHTPANLMBR")
                + " WHERE std_id=" + stdID;

        try (Statement stmt = sbdb.getDatabase().createStatement()) {
            for (String s : sql) {
                ResultSet rs = stmt.executeQuery(sbdb.modQuery(s));
                if (rs.next()) {
                    if (rs.getInt("c") > 0) {
                        return false;
                    }
                }
            }
        }
        return true;
    }

    /**
     * The switch keeps the same shape as `getIGDSchemeUsages`, with only the two panel cases.
     */
    public List<ChartOcc> getCmpStdUsages(final int stdID)
            throws SQLException, SBException {

        ArrayList<ChartOcc> list = new ArrayList<>();
        String[] sql = new String[2];

        sql[0] = "SELECT panel_id from "
                + sbdb.DBTableName("CHTPANL")
                + " WHERE std_id=" + stdID;

        sql[1] = "SELECT panel_id, panel_no from "
                + sbdb.DBTableName("CHTPANLMBR")
                + " WHERE std_id=" + stdID;

        try (Statement stmt = sbdb.getDatabase().createStatement()) {
            for (int i = 0; i < sql.length; i++) {
                ResultSet rs = stmt.executeQuery(sbdb.modQuery(sql[i]));
                while (rs.next()) {
                    switch (i) {
                        case 0:
                        case 1:
                            PanelTemplate panel = getPanelTemplate(rs.getInt("panel_id"));
                            list.add(new ChartOcc(panel.getType(), panel,
                                    i == 0 ? "panel template" : "Header for inner panel"));
                            break;
                    }
                }
            }
        }
        return list;
    }

    /**
     * Units are split by kind and each query is built only when its ID list is non-empty. A null
     * slot in `queries` is skipped below.
     */
    public List<ChartOcc> getIGDUnitUsages(final List<IGDUnitBase> units)
            throws SQLException {

        ArrayList<ChartOcc> list = new ArrayList<>();

        // First separate units by igd/lstrat units
        List<Integer> unitIDs = new LinkedList<>();
        List<Integer> lstratUnitIDs = new LinkedList<>();
        for (IGDUnitBase unit : units) {
            if (unit instanceof LithostratUnit) {
                lstratUnitIDs.add(unit.getUnitID());
            } else {
                unitIDs.add(unit.getUnitID());
            }
        }
        String[] queries = new String[2];

        if (!unitIDs.isEmpty()) {
            queries[0] = "SELECT corrsch_id from "
                    + sbdb.DBTableName("CHTLN_UNIT") + " l"
                    + " WHERE l.igd_id in("
                    + StringUtils.join(unitIDs, ",") + ")"
                    + " GROUP BY corrsch_id";
        }
        if (!lstratUnitIDs.isEmpty()) {
            queries[1] = "SELECT corrsch_id from "
                    + sbdb.DBTableName("CHTLN_UNIT_LSTRAT") + " l"
                    + " WHERE l.unit_id in("
                    + StringUtils.join(lstratUnitIDs, ",") + ") "
                    + "GROUP BY corrsch_id";

        }

        try (Statement stmt = sbdb.getDatabase().createStatement()) {
            for (String sql : queries) {
                if (sql != null) {
                    ResultSet rs = stmt.executeQuery(sbdb.modQuery(sql));
                    while (rs.next()) {
                        CorrelationTemplate templ
                                = getCorrTemplate(rs.getInt("corrsch_id"));
                        list.add(new ChartOcc(templ.getType(), templ,
                                "correlation template" + (templ.getProjID() > 0
                                        ? " (" + sbdb.getProject(templ.getProjID()) + ")" : "")));
                    }
                }
            }
        }
        return list;
    }

    /**
     * Finds uses of given surfaces in charts.
     * @param   surfaces   the surfaces
     * @return  list of chart occurances (type,what,where)
     */
    public List<ChartOcc> getSurfaceUsages(List<Surface> surfaces) throws SQLException {
        // Reports each correlation template with lines tied to any of the surfaces. Global
        // templates have no project suffix in the description.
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
        // What is returned depends on the template. A chart gives (well, user) pairs, a WELL block
        // gives (well, user) pairs, a SCHEME block gives (location, user) pairs with the location
        // codes translated, and any other template gives an empty list.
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
        // Collects (block or chart description, user) pairs from both preference tables,
        // restricted to templates of the given project.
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


        // Containers are told before any row is deleted. The returned count is the total across
        // both tables.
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

    /**
     * Deletes invisible panels that are more than a day old and that no block uses. Each deletion
     * goes through `deletePanelTemplate`, so caches and containers stay in step.
     */
    public void deleteOrphanedInvisiblePanels() throws SQLException, SBException, SBPermissionException  {

        try ( Statement stmt = sbdb.getDatabase().createStatement() ) {

            Calendar cal = Calendar.getInstance();
            // The one-day margin spares invisible panels that were just created and are not yet
            // attached to a block, such as those made during a copy into the database.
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

    /**
     * Copies the source template's editable properties into independent objects before storing a
     * new template.
     */
    public PanelTemplate addPanelTemplate(String name, String comments, int projID, PanelTemplate toCopy, boolean visible) throws SQLException, SBException {
    	PanelProperties p = copyPanelProperties(toCopy.getEditableProp());
    	return newPanelTemplate(name, comments, projID, p, visible);
    }

    /**
     * Checks write access first. Given properties are used as they are. Otherwise it starts from
     * the properties of the type's default template, or builds fresh ones (with the scheme when
     * the type requires one), and copies the result so the new template shares nothing with the
     * default.
     */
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

    /**
     * Wraps the static check and turns a name clash into false.
     */
    public boolean checkNewTemplateName(String name, TemplateType type, int projID) throws SQLException {
        try {
            checkNewTemplateName(sbdb, name, type, projID);
            return true;
        }
        catch(InvalidFieldException ife) {
            return false;
        }
    }

    /**
     * The table is chosen by the kind of type; a null type means charts. Panels compete only with
     * visible panels of the same type, blocks and correlations only with their own type. For a
     * positive `projID`, the clash check covers that project and global templates; for 0 it covers
     * every project. Comparison ignores case.
     */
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
        // The name goes in as a bound parameter, so quotes in a user-entered name need no
        // escaping.
        try ( PreparedStatement pStmt = sbdb.getDatabase().prepareStatement( sbdb.modQuery(sql) )) {

            pStmt.setString(1, descr.toUpperCase());
            ResultSet rs = pStmt.executeQuery();
            if (rs.next())
                throw new InvalidFieldException("That name is in use");
        }
    }


    /**
     * Takes a new ID from the control table, stores and commits the template, then caches it and
     * announces it. New templates are never default, have no audit yet and have `acm` 0.
     */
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

    /**
     * Rebuilds properties through a fresh builder so the result shares no mutable state with the
     * source. Analysts stored by name are resolved to users, an embedded block becomes a new
     * `ChartBlock`, and every taxon inner panel gets copies of its properties and filter.
     */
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
        // Returns the properties of the first loaded visible template flagged as default, or null
        // if there is none.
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
        // Finds the default's ID in the database. If no default exists, it creates a global
        // template named after the type and flags it as default.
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

    /**
     * If several rows are flagged as default, the first row returned wins. No row gives 0.
     */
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
        // Reads `panelsByID` directly without loading, so the panel must already be cached. A
        // non-default panel is rejected.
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
        // A template that is already the default needs no change and returns null. Note that
        // `getDefaultPanelTemplate` may itself create a default template if none exists.
        if (template.isDefaultTemplate())
            return null;

        PanelTemplate existingDefault = getDefaultPanelTemplate(template.getType());
        if (existingDefault == template)
            return null;

        try {
            // The old default is cleared and the new one set in the database and committed before
            // any in-memory flag changes.
            if (existingDefault != null)
                existingDefault.updateDescr(sbdb,false);
            template.updateDescr(sbdb,true);
            sbdb.commit();
        }
        finally {
            // Runs on both paths. After a successful commit there is nothing left to undo; after a
            // failure it discards any partly written update.
            sbdb.doRollback();
        }

        if (existingDefault != null)
            existingDefault.setDefaultTemplate(false);
        template.setDefaultTemplate(true);

        // Listeners are told only after both the database and the in-memory flags agree.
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
        // Formats an ID for SQL text: 42 gives "42", while 0 or a negative value gives "NULL".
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
        // Same cache-then-load pattern as the panel and block getters, under the `corrTemplates`
        // lock.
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
            // `put` returns the previous value, so a non-null result means the ID was already
            // mapped, and the cache is treated as corrupt.
            if (corrTemplates.put(templ.getID(),templ) != null)
                throw new IllegalStateException("Corrupt correlation scheme mapping");
        }

        // The type list is kept sorted after each insert, but only once that type has been loaded.
        if (corrByType.get(templ.getType())!=null) {
            corrByType.get(templ.getType()).add(templ);
            Collections.sort(corrByType.get(templ.getType()));
        }

    }

    private void putBlockTemplate(BlockTemplate templ) {
        // ID 0 marks an unsaved template, which must never be cached.
        if (templ.getID() == 0)
            throw new IllegalArgumentException("Attempt to put template with ID 0: "+templ.getName());

        // Child templates live only inside their parent, so they are never registered here.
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

        // Any new block makes the summary list stale, so it is discarded and `getBlockInfo`
        // rebuilds it on next use.
        if (blockInfoList!=null)
            blockInfoList = null;

    }

    /**
     * Invisible panels are cached by ID only, never listed by type. Unlike blocks, panel type
     * lists are not re-sorted here.
     */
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
        // Creates and stores the template, commits, and only then caches it.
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
        // Only unsaved templates (ID 0) are accepted. `store` must give the template a non-zero
        // ID, since `putBlockTemplate` rejects ID 0.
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
        // Same rule as `addBlockTemplate`, for charts.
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
            // Only well-less occurrences of WELL blocks in the saved template are checked.
            if (bOcc.getWellID()!=0 || getBlockTemplate(bOcc.getBlockID()).getType() != BlockType.WELL)
                continue;

             for (ChartBlockBase b : chart.getBlocks()) {
                 if (b instanceof WellBlock && b.getTemplate().getID() == bOcc.getBlockID() && b.getWell()==null)
                     break l1;
             }

             // Containers hear about the removal before the preference rows for this chart are
             // deleted. This runs once for each unmatched template occurrence.
             for(ChartContainer c : chartContainers.keySet())
                 c.templateWellBlockRemovedFromChart(chart.getTemplate().getID());

            String sql = "DELETE FROM "+sbdb.DBTableName("CHTPREF_CHT")+
                " WHERE chart_id="+chart.getTemplate().getID();
            try ( Statement stmt = sbdb.getDatabase().createStatement() ) {
                stmt.executeUpdate(sbdb.modQuery(sql));
            }

        }

        // Only `ChartBlock`s with local edits are saved. A block whose template already has a
        // parent updates that child template; a block on a top-level template gets a new child
        // template for its well.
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

        // The chart's own template is updated last, after all block templates exist in their new
        // form.
        chart.updateTemplate(sbdb);
    }

  /**
   * Saves a block's edited panels. On a top-level template, a changed panel whose template is
   * invisible is updated in place, while a visible, shared one is replaced by a new invisible
   * copy. On a child template, a panel still shared with the parent at the same index gets a new
   * local copy; otherwise the child's own panel template is updated.
   */
  public void updateBlockTemplate(final ChartBlock block) throws SQLException, SBException, SBPermissionException {

    // Any local panels which have changed need to be written to DB
    BlockTemplate blockTemplate = block.getTemplate();

    if (blockTemplate.getParentID() == null) {

      // Simple block [not a child of another block]
      for (SBPanel panel : block.getPanels()) {
        PanelTemplate t = panel.getTemplate();
        if (!panel.getProperties().equals(t.getProperties())) {

          // If the panel is not visible to other templates, don't need to create
          // a new panel for it but can just update the (this) template.
          if (!t.isVisible()) {
            t.setEditableProp(panel.getProperties());
            t.update(sbdb);
          }
          else {
            String descr = "Local to block template [" + blockTemplate.getName() + "]";
            // The name argument is null; this descriptive text goes in the comments position of
            // the new template.
            PanelTemplate newChildPanelTemplate = addPanelTemplate(panel.getPanelType(), null, descr, blockTemplate.getProjID(),
                                                                   panel.getProperties(), null, /*visible*/false);

            block.replacePanel(panel, newChildPanelTemplate);
          }
        }
      }

    }
    else {

      // Is a child template - may need to create new local panel options
      BlockTemplateChild childTemplate = (BlockTemplateChild) blockTemplate;

      BlockTemplate parentBlockTemplate = childTemplate.getBlockTemplate(childTemplate.getParentID());
      List<SBPanel> panels = block.getPanels();
      List<PanelOcc> parentTemplatePanelOccs = parentBlockTemplate.getPanels();

      // Child and parent panel lists are compared by position, so index `i` in the block must
      // match index `i` in the parent's occurrences.
      for (int i = 0; i < panels.size(); i++) {
        SBPanel panel = panels.get(i);

        PanelTemplate t = block.getTemplate().getPanelTemplate(panel.getTemplateID());
        if (!panel.getProperties().equals(t.getProperties())) {

          // If the panel is shared with the parent template, the child needs a new local panel
          if (parentTemplatePanelOccs.get(i).getPanelID() == t.getID()) {
            String descr = "Local to " + childTemplate.getType().getShortDescr() + " block template [" + childTemplate.getName() + "]";
            PanelTemplate newChildPanelTemplate = addPanelTemplate(panel.getPanelType(), null, descr, childTemplate.getProjID(),
                                                                   panel.getProperties(), null, /*visible*/false);

            block.replacePanel(panel, newChildPanelTemplate);
          }
          else {
            // Set props on existing child panel
            t.setEditableProp(panel.getProperties());
            t.update(sbdb);
          }
        }
      }
    }

    // Block-level changes are written and the commit covers every panel change above. Observers
    // and listeners are notified only afterwards.
    block.updateTemplate(sbdb, false);

    sbdb.commit();

    block.getTemplate().notifyObservers();
    block.notifyListeners();
  }

  /**
   * Moving a copy to another project is checked first, and the check throws if it is not allowed.
   * The copy is then stored and cached as a block or a chart.
   */
  public ChartTemplateBase copyTemplate(ChartTemplateBase templ,
                                        String newName,
                                        String newComments,
                                        int projID) throws SQLException, InvalidFieldException, SBException {

    // If copying onto a project other than the project the template belongs to, check that
    // the project change is allowed.
    if (templ.getProjID() != projID) {
      try (Statement stmt = sbdb.getDatabase().createStatement()) {
        templ.checkProjectChange(sbdb, stmt, projID, true);
      }
    }

    ChartTemplateBase copy = templ.copy(this, newName, newComments, projID);

    if (copy instanceof BlockTemplate) {
      addBlockTemplate((BlockTemplate) copy);
    }
    else {
      addChartTemplate((ChartTemplate) copy);
    }

    return copy;
  }

  /**
   * Linear search over the type's three standards. Returns null when no standard has that scope.
   */
  public static CorrelationStandard getCorrStd(CorrelationType type, CorrelationScope scope) {
    for (CorrelationStandard std: corrStds.get(type)) {
      if (std.scope == scope) {
        return std;
      }
    }
    return null;
  }

  /**
   * A positive `projID` counts that project's rows; 0 or negative counts global rows. No row gives
   * 0.
   */
  public int getnElements(String tableName, String idField, int projID) throws SQLException {

    String sql = "SELECT count(" + idField + ") AS n" +
                 " FROM " + sbdb.DBTableName(tableName) +
                 " WHERE proj_id" + (projID > 0? "=" + projID : " IS NULL");

    try (Statement stmt = sbdb.getDatabase().createStatement()) {
      ResultSet rs = stmt.executeQuery(sbdb.modQuery(sql));
      if (!rs.next()) {
        return 0;
      }

      return rs.getInt("n");
    }
  }

  /**
   * Returns quietly when no chart member uses a well list of the project. Otherwise it throws with
   * one chart description per line, for example "Project's well lists are linked to blocks in
   * these charts:\nChart A".
   */
  public void checkProjectDelete(int projID) throws SQLException, InvalidFieldException {

    // Check if any chart members use well lists of this project.
    String sql = "SELECT count(*) AS n FROM " + sbdb.DBTableName("CHTMBR") +
                 " WHERE wellist_id IN(SELECT WELLIST_ID FROM " + sbdb.DBTableName("WELLIST") +
                 " WHERE proj_id=" + projID + ")";

    try (Statement stmt = sbdb.getDatabase().createStatement()) {

      ResultSet rs = stmt.executeQuery(sbdb.modQuery(sql));
      if (rs.next()) {
        int n = rs.getInt("n");
        if (n == 0) {
          return;
        }
      }

      // We have charts references, get some more info.
      sql = "SELECT c.descr as descr" +
            " FROM " + sbdb.DBTableName("CHART") + " c, " + sbdb.DBTableName("CHTMBR") + " m, " +
            sbdb.DBTableName("WELLIST") + " w" +
            " WHERE c.chart_id=m.chart_id AND m.wellist_id=w.wellist_id AND w.proj_id=" + projID;

      String msg = "Project's well lists are linked to blocks in these charts:";
      rs = stmt.executeQuery(sbdb.modQuery(sql));
      while (rs.next()) {
        msg += "\n" + rs.getString("descr");
      }

      throw new InvalidFieldException(msg);
    }
  }

  /**
   * Same pattern for a single well list, checked against charts directly.
   */
  public void checkWellListDelete(int wellListID) throws SQLException, InvalidFieldException {

    String sql = "SELECT count(*) AS n FROM " + sbdb.DBTableName("CHART") +
                 " WHERE wellist_id=" + wellListID;

    try (Statement stmt = sbdb.getDatabase().createStatement()) {

      ResultSet rs = stmt.executeQuery(sbdb.modQuery(sql));
      if (rs.next()) {
        int n = rs.getInt("n");
        if (n == 0) {
          return;
        }
      }

      // We have charts references, get some more info.
      sql = "SELECT descr FROM " + sbdb.DBTableName("CHART") +
            " WHERE wellist_id=" + wellListID;

      String msg = "Well list is linked to these charts:";
      rs = stmt.executeQuery(sbdb.modQuery(sql));
      while (rs.next()) {
        msg += "\n" + rs.getString("descr");
      }

      throw new InvalidFieldException(msg);
    }
  }

  /**
   * Counts preference rows for the template: x is the number of users and y the number of wells.
   * Map and project blocks return null. Scheme blocks have no well column, so y stays 0.
   */
  public Point isChartOpen(final ChartTemplateBase templ) throws SQLException {

    String usersql = "SELECT COUNT(user_id) as nusers from ";
    String wellsql = null;

    if (templ instanceof ChartTemplate) {
      usersql += sbdb.DBTableName("CHTPREF_CHT") + " WHERE chart_id=";
      wellsql = sbdb.DBTableName("CHTPREF_CHT") + " WHERE chart_id=";
    }
    else if (templ instanceof BlockTemplate) {
      switch(((BlockTemplate) templ).getType()) {
        case MAP:
        case PROJECT:
          return null;
        case WELL:
          usersql += sbdb.DBTableName("CHTPREF_BLK") + " WHERE block_id=";
          wellsql = sbdb.DBTableName("CHTPREF_BLK") + " WHERE block_id=";
          break;
        case SCHEME:
          usersql += sbdb.DBTableName("CHTPREF_SCH") + " WHERE block_id=";
          break;
        default:
          assert(false);
          return null;
      }
    }
    else {
      assert(false);
      return null;
    }

    usersql += templ.getID();
    if (wellsql != null) {
      wellsql = "SELECT COUNT(well_id) as nwells from " + wellsql + templ.getID();
    }

    Statement stmt = sbdb.getDatabase().createStatement();
    ResultSet rs;

    int nUsers = 0;
    int nWells = 0;
    try {
      rs = stmt.executeQuery(sbdb.modQuery(usersql));
      if (rs.next()) {
        nUsers = rs.getInt("nusers");
      }

      if (wellsql != null) {
        rs = stmt.executeQuery(sbdb.modQuery(wellsql));
        if (rs.next()) {
          nWells = rs.getInt("nwells");
        }
      }

    } finally {
      stmt.close();
    }

    return new Point(nUsers, nWells);
  }

  public void addChartListener(ChartContainer listener) {
    chartContainers.put(listener, object);
  }

  /// Checks which charts, blocks, panels or correlations of a project the current user holds no key to.
  /// The function fills in a list of string descriptions of those elements, along with the names
  /// of the users who hold keys to them.
  /// @return True if any such elements were found
  public boolean getProjectReadOnlyElements(int projID, List<String> elements, Boolean deletePanels,
                                            Boolean deleteBlocks, Boolean deleteCharts, Boolean deleteCorr) throws SQLException {

    // Superusers hold every key, so the method returns false without touching `elements`. A null
    // or false flag skips that category.
    assert(projID > 0);

    // The curent user
    int currentUserID = sbdb.getUserID();
    
    // If the current user is a super user, we have all privileges on all charts, panels, and blocks.
    if (Userdef.isSuperUser(sbdb.getUser().getPriv())) {
      return false;
    }
    
    try (Statement stmt = sbdb.getDatabase().createStatement()) {

    
	    /// Collect the charts of the project the user holds no key to.
	    if (deleteCharts != null && deleteCharts) {
        String sql = "SELECT a.user_id, c.chart_id AS element_id, c.descr FROM " + sbdb.DBTableName("CHART_ACL") + " a," + sbdb.DBTableName("CHART") + " c "
                   + "WHERE c.acm > 0 AND a.chart_id=c.chart_id AND c.proj_id=" + projID + " ORDER BY descr, user_id";

         addElements(stmt, currentUserID, elements, "CHART", sql);	        
	    }
	    
	    /// Collect the panels of the project the user holds no key to.
	    if (deletePanels != null && deletePanels) {
	      
        String sql = "SELECT a.user_id, p.panel_id AS element_id, p.descr FROM " + sbdb.DBTableName("CHTPANL_ACL") + " a," + sbdb.DBTableName("CHTPANL") + " p "
                   + "WHERE p.acm > 0 AND a.panel_id=p.panel_id AND p.proj_id=" + projID + " ORDER BY descr, user_id";
	        addElements(stmt, currentUserID, elements, "PANEL TEMPLATE", sql);
	    }
	
	    // Collect the blocks of the project the user holds no key to.
	    if (deleteBlocks != null && deleteBlocks) {

        String sql = "SELECT a.user_id, b.block_id AS element_id, b.descr FROM " + sbdb.DBTableName("CHTBLOCK_ACL") + " a," + sbdb.DBTableName("CHTBLOCK") + " b "
                   + "WHERE b.acm > 0 AND a.block_id=b.block_id AND b.proj_id=" + projID + " ORDER BY descr, user_id";
	        addElements(stmt, currentUserID, elements, "BLOCK TEMPLATE", sql);
	    }
        
	    // Collect the correlations of the project the user holds no key to.
      if (deleteCorr != null && deleteCorr) {

        String sql = "SELECT a.user_id, c.corrsch_id AS element_id, c.descr FROM " + sbdb.DBTableName("CHARTCORR_ACL") + " a," + sbdb.DBTableName("CHARTCORR") + " c "
                   + "WHERE c.acm > 0 AND a.corrsch_id=c.corrsch_id AND c.proj_id=" + projID + " ORDER BY descr, user_id";
          addElements(stmt, currentUserID, elements, "CORRELATION TEMPLATE", sql);
      }
    }	           
    
    return !elements.isEmpty();
  }
  

  /**
   * Each row pairs an element with one keyholder. Rows for the current user mark the element as
   * accessible; other keyholders' names are collected. For example, a chart keyed by users A and B
   * gives "CHART: X Keyholder: A, B", unless the current user also holds a key, in which case it
   * is dropped. Output follows `HashMap` key order, not the query's `ORDER BY`.
   */
  private void addElements(Statement stmt, int currentUserID, List<String> elements, String type, String sql) throws SQLException {

    HashSet<Integer> hasAccess = new HashSet<Integer>();
    HashMap<Integer, String> potentialElements = new HashMap<Integer, String>();
    try (ResultSet rs = stmt.executeQuery(sql)) {

      while (rs.next()) {
	      int userID = rs.getInt("user_id");
        int elementId = rs.getInt("element_id");
        String descr = rs.getString("descr");
	
	      if (userID == currentUserID) {
	        hasAccess.add(elementId);
        }
	      else {
		  
	        // Element keyed by another user. Get user name
	        String userName = sbdb.getUser(userID).getName();
	        
	        if (potentialElements.get(elementId) == null) {
	          potentialElements.put(elementId, type + ": " + descr + " Keyholder: " + userName);
	        }
	        else {
	          potentialElements.put(elementId, potentialElements.get(elementId) + ", " + userName);
	        }
	      }
      }
    }
    
    Iterator<Integer> it = hasAccess.iterator();
    while (it.hasNext()) {
      int chartID = it.next();
      potentialElements.remove(chartID);
    }
      
    Iterator<Integer> it2 = potentialElements.keySet().iterator();
    while (it2.hasNext()) {
      elements.add(potentialElements.get(it2.next()));
    }
  }

  /// Deletes the DB _records_ associated with a given project. It does NOT delete the project itself.
  public void deleteProjectDB(int projID, Boolean deletePanels, Boolean deleteBlocks,
                              Boolean deleteCharts, Boolean deleteCorr) throws SQLException, InvalidFieldException {

    // Each flag follows the same rule: null leaves that category untouched, true deletes the
    // project's rows, and false makes them global (`proj_id` NULL). Child and link rows are
    // deleted before the rows they refer to. Nothing is committed here.
    assert(projID > 0);
    
    Statement stmt = sbdb.getDatabase().createStatement();

    ArrayList<String> sql = new ArrayList<String>();
    if (deleteCharts != null && deleteCharts) {

      sql.add("DELETE FROM " + sbdb.DBTableName("CHTMBR") + " WHERE chart_id IN(SELECT chart_id FROM "
             + sbdb.DBTableName("CHART") + " WHERE proj_id=" + projID + ")");

      // Delete any correlation occurrence rows for the charts
      sql.add("DELETE FROM " + sbdb.DBTableName("CHTCORROCC_STD") + " WHERE chart_id IN(SELECT chart_id FROM " + sbdb.DBTableName("CHART") + " WHERE proj_id=" + projID + ")");
      sql.add("DELETE FROM " + sbdb.DBTableName("CHTCORROCC_STD_UNIT") + " WHERE chart_id IN(SELECT chart_id FROM " + sbdb.DBTableName("CHART") + " WHERE proj_id=" + projID + ")");
      sql.add("DELETE FROM " + sbdb.DBTableName("CHTCORROCC") + " WHERE chart_id IN(SELECT chart_id FROM " + sbdb.DBTableName("CHART") + " WHERE proj_id=" + projID + ")");

      sql.add("DELETE FROM " + sbdb.DBTableName("CHTPREF_CHT") + " WHERE chart_id IN(SELECT chart_id FROM "
             + sbdb.DBTableName("CHART") + " WHERE proj_id=" + projID + ")");

      sql.add("DELETE FROM " + sbdb.DBTableName("CHART_ACL") + " WHERE chart_id IN(SELECT chart_id FROM "
             + sbdb.DBTableName("CHART") + " WHERE proj_id=" + projID + ")");

      sql.add("DELETE FROM " + sbdb.DBTableName("CHART") + " WHERE proj_id=" + projID);
    }
    
    if (deleteCorr != null && deleteCorr) {
      
      // Make sure there are no charts pointing to the correlations we're going to delete.
      if (deleteCharts != null && !deleteCharts) {
        String query = "SELECT COUNT(b.corrsch_id) as count FROM " + sbdb.DBTableName("CHARTCORR") + " b, " +
                       sbdb.DBTableName("CHTCORROCC") + " m WHERE b.corrsch_id=m.corrsch_id AND b.proj_id=" + projID;
        ResultSet rs = stmt.executeQuery(sbdb.modQuery(query));
        if (rs.next() && rs.getInt("count") > 0) {
          throw new InvalidFieldException("Can't delete correlations which occur in charts");
        }
      }
      
      sql.add("DELETE FROM " + sbdb.DBTableName("CHTLN_EV") + " WHERE corrsch_id IN(SELECT corrsch_id FROM "
              + sbdb.DBTableName("CHARTCORR") + " WHERE proj_id=" + projID + ")");

      sql.add("DELETE FROM " + sbdb.DBTableName("CHTLN_SURFACE") + " WHERE corrsch_id IN(SELECT corrsch_id FROM "
              + sbdb.DBTableName("CHARTCORR") + " WHERE proj_id=" + projID + ")");

      sql.add("DELETE FROM " + sbdb.DBTableName("CHTLN_UNIT") + " WHERE corrsch_id IN(SELECT corrsch_id FROM "
              + sbdb.DBTableName("CHARTCORR") + " WHERE proj_id=" + projID + ")");
      
      sql.add("DELETE FROM " + sbdb.DBTableName("CHTLN_UNIT_LSTRAT") + " WHERE corrsch_id IN(SELECT corrsch_id FROM "
              + sbdb.DBTableName("CHARTCORR") + " WHERE proj_id=" + projID + ")");
      
      sql.add("DELETE FROM " + sbdb.DBTableName("CHTCORROCC") + " WHERE corrsch_id IN(SELECT corrsch_id FROM "
              + sbdb.DBTableName("CHARTCORR") + " WHERE proj_id=" + projID + ")");

      sql.add("DELETE FROM " + sbdb.DBTableName("CHARTCORR_ACL") + " WHERE corrsch_id IN(SELECT corrsch_id FROM "
              + sbdb.DBTableName("CHARTCORR") + " WHERE proj_id=" + projID + ")");
      
      sql.add("DELETE FROM " + sbdb.DBTableName("CHARTCORR") + " WHERE proj_id=" + projID);
    }

    if (deleteBlocks != null && deleteBlocks) {

      // Make sure there are no charts pointing to the blocks we're going to delete.
      if (deleteCharts != null && !deleteCharts) {
        String query = "SELECT COUNT(b.block_id) as count FROM " + sbdb.DBTableName("CHTBLOCK") + " b, " +
                       sbdb.DBTableName("CHTMBR") + " m WHERE b.block_id=m.block_id AND b.proj_id=" + projID;
        ResultSet rs = stmt.executeQuery(sbdb.modQuery(query));
        if (rs.next() && rs.getInt("count") > 0) {
          throw new InvalidFieldException("Can't delete blocks which occur in charts");
        }
      }

      sql.add("DELETE FROM " + sbdb.DBTableName("CHTBLOCKMBR") + " WHERE block_id IN(SELECT block_id FROM "
              + sbdb.DBTableName("CHTBLOCK") + " WHERE proj_id=" + projID + ")");

      sql.add("DELETE FROM " + sbdb.DBTableName("CHTPREF_BLK") + " WHERE block_id IN(SELECT block_id FROM "
              + sbdb.DBTableName("CHTBLOCK") + " WHERE proj_id=" + projID + ")");

      sql.add("DELETE FROM " + sbdb.DBTableName("CHTBLOCK_ACL") + " WHERE block_id IN(SELECT block_id FROM "
              + sbdb.DBTableName("CHTBLOCK") + " WHERE proj_id=" + projID + ")");
      
      sql.add("DELETE FROM " + sbdb.DBTableName("CHTBLOCK") + " WHERE proj_id=" + projID);
    }

    if (deletePanels != null && deletePanels) {

      // Make sure there are no blocks pointing to the panels we're going to delete.
      if (deleteBlocks != null && !deleteBlocks) {
        String query = "SELECT COUNT(p.panel_id) as count FROM " + sbdb.DBTableName("CHTPANL") + " p," +
                       sbdb.DBTableName("CHTBLOCKMBR") + " m WHERE m.panel_id=p.panel_id AND p.proj_id=" + projID;
        ResultSet rs = stmt.executeQuery(sbdb.modQuery(query));
        if (rs.next() && rs.getInt("count") > 0) {
          throw new InvalidFieldException("Can't delete panels which occur in blocks");
        }
      }

      sql.add("DELETE FROM " + sbdb.DBTableName("CHTPANLMBR") + " WHERE panel_id IN(SELECT panel_id FROM "
              + sbdb.DBTableName("CHTPANL") + " WHERE proj_id=" + projID +")");

      sql.add("DELETE FROM " + sbdb.DBTableName("CHTPANL_BLKMBR") + " WHERE panel_id IN(SELECT panel_id FROM "
              + sbdb.DBTableName("CHTPANL") + " WHERE proj_id=" + projID + ")");

      // Delete access rows for the panels
      sql.add("DELETE FROM " + sbdb.DBTableName("CHTPANL_ACL") + " WHERE panel_id IN(SELECT panel_id FROM "
              + sbdb.DBTableName("CHTPANL") + " WHERE proj_id=" + projID + ")");
          
      sql.add("DELETE FROM " + sbdb.DBTableName("CHTPANL") + " WHERE proj_id=" + projID);
    }

    // Panels that are kept are detached from the project rather than deleted.
    if (deletePanels != null && !deletePanels) {
      sql.add("UPDATE " + sbdb.DBTableName("CHTPANL") + " SET proj_id=NULL" +
              " WHERE panel_id IN(SELECT panel_id FROM "
              + sbdb.DBTableName("CHTPANL") + " WHERE proj_id=" + projID +")");
    }

    if (deleteBlocks != null && !deleteBlocks) {
      sql.add("UPDATE " + sbdb.DBTableName("CHTBLOCK") + " SET proj_id=NULL" +
              " WHERE block_id IN(SELECT block_id FROM "
              + sbdb.DBTableName("CHTBLOCK") + " WHERE proj_id=" + projID +")");
    }
    
    if (deleteCorr != null && !deleteCorr) {
      sql.add("UPDATE " + sbdb.DBTableName("CHARTCORR") + " SET proj_id=NULL WHERE proj_id=" + projID);
    }


    if (deleteCharts != null && !deleteCharts) {
      sql.add("UPDATE " + sbdb.DBTableName("CHART") + " SET proj_id=NULL" +
              " WHERE chart_id IN(SELECT chart_id FROM " + sbdb.DBTableName("CHART") + " WHERE proj_id=" + projID +")");
    }
    
    try {
      // Statements run in the order they were added, which keeps dependent rows ahead of the rows
      // they refer to.
      for (String s: sql) {
        stmt.executeUpdate(sbdb.modQuery(s));
      }
    }
    
    finally {
      stmt.close();
    }
  }

  // --------
  // Updates
  // --------
  
  
    
  /** delete project model
   */    
  public void deleteProjectModel(int projID, Boolean deletePanels, Boolean deleteBlocks, Boolean deleteCharts, Boolean deleteCorr) {
    // Applies to the caches what `deleteProjectDB` did in the database, with the same flag
    // meanings. The block summary list is always discarded. Removed blocks and charts are
    // announced to containers first; removed panels and correlations are not.
    assert projID>0;
    blockInfoList=null;
    if (deletePanels!=null) {
      LinkedList<PanelTemplate> panelsToRemove=null;
      synchronized(panelsByID) {
        for (PanelTemplate pTempl : panelsByID.values()) {
          if (pTempl.getProjID()==projID) {
            if (deletePanels) {
              if (panelsToRemove==null) {
                panelsToRemove = new LinkedList<>();
              }
              panelsToRemove.add(pTempl);
            } else {
              pTempl.setGlobal();
            }
          }}
        if (panelsToRemove!=null) {
          for (PanelTemplate pTempl : panelsToRemove) {
            panelsByID.remove(pTempl.getID());
            if (panelsByType.get(pTempl.getType())!=null) {
              panelsByType.get(pTempl.getType()).remove(pTempl);
            }
          }
        }
      }
    }
    if (deleteBlocks!=null) {
      LinkedList<BlockTemplate> blocksToRemove=null;
      synchronized(blocksByID) {
        for (BlockTemplate bTempl : blocksByID.values()) {
          if (bTempl.getProjID()==projID) {
            if (deleteBlocks) {
              if (blocksToRemove==null) {
                blocksToRemove = new LinkedList<>();
              }
              blocksToRemove.add(bTempl);
            } else {
              bTempl.setGlobal();
            }
          }
        }
        if (blocksToRemove!=null) {
          for (BlockTemplate bTempl : blocksToRemove) {
            for (ChartContainer l : chartContainers.keySet()) {
              l.blockWillBeDeleted(bTempl.getID(), false);
            }
            blocksByID.remove(bTempl.getID());
            if (blocksByType.get(bTempl.getType())!=null) {
              blocksByType.get(bTempl.getType()).remove(bTempl);
            }
          }
        }
      }
    }
    if (deleteCorr!=null) {
      LinkedList<CorrelationTemplate> corrToRemove=null;
      synchronized(corrTemplates) {
        for (CorrelationTemplate corrTempl : corrTemplates.values()) {
          if (corrTempl.getProjID()==projID) {
            if (deleteCorr) {
              if (corrToRemove==null) {
                corrToRemove = new LinkedList<>();
              }
              corrToRemove.add(corrTempl);
            } else {
              corrTempl.setGlobal();
            }
          }
        }
        if (corrToRemove!=null) {
          for (CorrelationTemplate corrTempl : corrToRemove) {
            corrTemplates.remove(corrTempl.getID());
            if (corrByType.get(corrTempl.getType())!=null) {
              corrByType.get(corrTempl.getType()).remove(corrTempl);
            }
          }
        }
      }
    }
    if (deleteCharts!=null) {
      LinkedList<ChartTemplate> chartsToRemove=null;
      synchronized(charts) {
        for (ChartTemplate cTempl : charts.values()) {
          if (cTempl.getProjID()==projID) {
            if (deleteCharts) {
              if (chartsToRemove==null) {
                chartsToRemove = new LinkedList<>();
              }
              chartsToRemove.add(cTempl);
            } else {
              cTempl.setGlobal();
            }
          }}
        if (chartsToRemove!=null) {
          for (ChartTemplate cTempl : chartsToRemove) {
            for (ChartContainer l : chartContainers.keySet()) {
              l.chartWillBeDeleted(cTempl.getID());
            }
            charts.remove(cTempl.getID());
          }
        }
      }
    }
  }
  
  /** Get recently saved templates
   * 
   * @param n maximal number of templates wanted
   * @throws SQLException
   */    
  public ChartTemplateBase[] getRecentTemplates(int n) 
  throws SQLException {
    // Takes up to `n` of the current user's most recently updated charts and top-level blocks,
    // merges them, sorts them with `ChartTemplateBase.AuditComparator`, and returns an array of
    // exactly `n` slots. For example, `n` 5 with 3 charts and 4 blocks keeps 5 of the 7; with only
    // 2 found, the last 3 slots are null.
    String[] tables={"CHART","CHTBLOCK"};
    String[] idFields={"chart_id","block_id"};
    List<ChartTemplateBase> templates = new LinkedList<>();
    Statement stmt=sbdb.getDatabase().createStatement();
    Statement chtstmt=sbdb.getDatabase().createStatement();
    int i,j;
    try {
      for (j=0; j<tables.length; j++) {
        String sql="SELECT "+idFields[j]+",updated FROM "+sbdb.DBTableName(tables[j])+
                   " WHERE updated IS NOT NULL"+
                   " AND updater="+sbdb.getUser().getUserID()+
                   (j==1 ? " AND parent_id IS NULL" : "")+	// parent_id for BLOCKs
                   " ORDER BY updated DESC";
        ResultSet rs=stmt.executeQuery(sbdb.modQuery(sql));
        // `i` counts rows read, not templates added, so a chart ID that cannot be found still uses
        // up one of the `n` rows.
        for (i=0; rs.next()&&i<n; i++) {
          if (j==0) {
            ChartTemplate chartTemplate = getChartTemplate(rs.getInt(idFields[j]));
            if (chartTemplate!=null) {
              chartTemplate.loadMbrs(sbdb, chtstmt);
              templates.add(chartTemplate);
            }
          } else if (j==1) {
            BlockTemplate blockTemplate = getBlockTemplate(rs.getInt(idFields[j]));
            if (blockTemplate!=null) {
              templates.add(blockTemplate);
            }
          }
        }
      }
    } finally {
      stmt.close();
      chtstmt.close();
    }
    Collections.sort(templates, new ChartTemplateBase.AuditComparator());
    ChartTemplateBase[] arr = new ChartTemplateBase[n];
    for (i=0; i<n && i<templates.size(); i++) {
      arr[i]=templates.get(i);
    }
    return arr;
  }
  
  /** Get names of sub-templates that can be written
   * 
   * @param templ template
   * @return comma separated names of writable sub-templates
   * @throws SQLException
   */    
  public String getCanWrite(ChartTemplateBase templ) 
  throws SQLException {
    // Collects the names of writable block and correlation templates used by a chart, each
    // followed by ", ", then trims the last separator. "A, B, " becomes "A, B". Any template other
    // than a chart gives an empty string.
    String unlockedObjects = "";
    if (templ instanceof ChartTemplate) {
      ChartTemplate t = (ChartTemplate) templ;
      for (ChartTemplate.BlockOcc block : t.getBlocks()) {
        BlockTemplate blockTemplate = getBlockTemplate(block.getBlockID());
        if (blockTemplate.canWrite(sbdb, null)) {
          unlockedObjects+=blockTemplate.getName();
          unlockedObjects+=", ";
        }
      }
      for (CorrTemplateOcc occ : t.getCorrOccs()) {
        CorrelationTemplate corrTemplate = getCorrTemplate(occ.getCorrschID());
        if (corrTemplate.canWrite(sbdb, null)) {
          unlockedObjects+=corrTemplate.getName();
          unlockedObjects+=", ";
        }
      }
        //TODO: Should we also do panel templates?
      }
    if (!unlockedObjects.isEmpty())
      unlockedObjects = unlockedObjects.substring(0, unlockedObjects.length()-2);
    return unlockedObjects;
  }
  
  public List<LegacyChart> searchLegacyCharts(String chart_name, String well_name, LegacyChartType type) throws SQLException, SBException {
    return legacyChartCache.searchLegacyCharts(sbdb, chart_name, well_name, type);
  }
  
  public Object convertLegacyChart(LegacyChart legChart, LegacyChartPanelOption panelOption, int destinationProjectID) throws SQLException, SBException, SBPermissionException, InvalidFieldException {
    LegacyChartConverter converter = new LegacyChartConverter(sbdb, this, legChart, panelOption, destinationProjectID);
    return converter.convertLegacyChart();
  }
  
  /** Update all templates
   * 
   * @throws SQLException
   * @throws SBException
   * @throws java.io.IOException
   */
  public void refresh() throws SQLException, SBException, IOException {
    // Uses a separate connection so the comparison queries run apart from the main connection's
    // transaction. Panels are refreshed before blocks, correlations and charts, and the connection
    // commits at the end.
    try (Connection conn = sbdb.getNewConnection()) {
      refreshPanels(conn);
      refreshBlocks(conn);
      refreshCorrelations(conn);
      refreshCharts(conn);
      conn.commit();
    }
  }
  
  /**
   * Skips refreshing when nothing is cached. Otherwise each database row is compared with the
   * cache. Changed templates are queued, new visible panels of a loaded type are loaded and
   * announced, and cached panels whose rows are gone are removed. The rebuild itself runs outside
   * the lock.
   */
  private void refreshPanels(Connection conn) throws SQLException, SBException {
    if (panelsByID.isEmpty()) {
      return;
    }
    List<PanelTemplate> templatesToBeUpdated = new LinkedList<>();
    synchronized(panelsByID) {
      HashSet<Integer> keys=new HashSet<>();
      try (Statement stmt=conn.createStatement()) {
        String sql="SELECT panel_id,type,isdefault,isvisible,updated FROM "+sbdb.DBTableName("CHTPANL");
        ResultSet rs=stmt.executeQuery(sbdb.modQuery(sql));
        while (rs.next()) {
          int key=rs.getInt("panel_id");
          keys.add(key);
          PanelType panelType=PanelType.valueOf(rs.getString("type").trim());
          boolean isNowDefault=rs.getString("isdefault").charAt(0)=='Y';
          if(isNowDefault && !getPanelTemplate(key).isDefaultTemplate()){
          }
          boolean isVisible=rs.getString("isvisible").charAt(0)=='Y';
          Date time = rs.getTimestamp("updated");
          PanelTemplate panelForKey = panelsByID.get(key);
          if (panelForKey!=null) {
            // A template is queued when its row was updated after the cached copy, or when its
            // default flag changed. For example, a row updated at 10:05 against a cached copy from
            // 10:00 is refreshed; a null timestamp can only trigger on the default flag.
            if ((time!=null && time.after(panelForKey.getUpdated())) || (isNowDefault!=panelForKey.isDefaultTemplate()) )
            {
              // When a panel has just become the default, default listeners hear about it before
              // it is refreshed.
              if(isNowDefault && !panelForKey.isDefaultTemplate())
                for(PanelIsDefaultListener l: panelDefaultListeners.keySet())  
                  l.defaultTemplateChanged(panelForKey);
              templatesToBeUpdated.add(panelForKey);
            } 
          } else if (panelsByType.get(panelType)!=null && isVisible) {
            loadPanelTemplate(key);
            for (ChartContainer c : chartContainers.keySet()) {
              c.templateAdded(panelsByID.get(key));
            }
          }
        }
      }
      // IDs that are cached but have no row in the table are treated as deleted elsewhere.
      HashSet<Integer> deletedIDs = new HashSet<>(panelsByID.keySet());
      deletedIDs.removeAll(keys);
      for (Integer panelID : deletedIDs) {
        for (ChartContainer c : chartContainers.keySet()) {
          c.panelTemplateWillBeDeleted(panelID);
        }
        PanelTemplate deleted = panelsByID.get(panelID);
        panelsByID.remove(panelID);
        if (panelsByType.get(deleted.getType())!=null) {
          panelsByType.get(deleted.getType()).remove(deleted);
        }
      }
    }
    for (PanelTemplate panelTemplate : templatesToBeUpdated) {
      refreshPanelTemplate(conn, panelTemplate);
      // `refreshPanelTemplate` may swap in a new object under the same ID, so containers are told
      // about whatever the cache now holds, and nothing if the entry is gone.
      if (panelsByID.get(panelTemplate.getID()) != panelTemplate) {
        panelTemplate = panelsByID.get(panelTemplate.getID());
        if (panelTemplate==null) {
          continue;
        }
      }
      for (ChartContainer c: chartContainers.keySet()) {
        c.templateDescrUpdated(panelTemplate);
      }
    }
  }
  
  /**
   * Builds a new template from the current row and asks the cached one to take on its state. If
   * `refresh` rejects it with `IllegalArgumentException`, the new object replaces the cached one
   * in `panelsByID`.
   */
  private void refreshPanelTemplate(Connection conn, PanelTemplate panel) throws SQLException, SBException {
    int panelID = panel.getID();
    System.out.println("Refreshing panel: " + panel);
    String sql="SELECT panel_id,type,isvisible,descr,comments,isdefault,prop,sch_id,std_id,envsch_id,synsch_id,grpset_id,proj_id,"+
               "agecurve_id,shape_id,"+
               Audit.sqlFieldString()+",acm"+
               " FROM "+sbdb.DBTableName("CHTPANL")+
               " WHERE panel_id="+panelID;
    try (Statement stmt=conn.createStatement()) {
      ResultSet rs=stmt.executeQuery(sbdb.modQuery(sql));
      if (rs.next()) {
        PanelTemplate temp = createPanelTemplateFromResultSet(panelID, rs);
        try {
          panel.refresh(temp);
        } catch (IllegalArgumentException ex) {
          ex.printStackTrace();
          synchronized(panelsByID) {
            panelsByID.remove(panel.getID());
            panelsByID.put(panelID, temp);
          }
        }
      }
    }
  }
    
  /**
   * Each database row is either top-level, with its ID in `keys`, or a child, with its ID in
   * `childKeys`. A child is matched through its cached parent by well ID. Changed templates are
   * queued, unknown rows are loaded when their type or parent is relevant, and vanished parents
   * and children are removed and announced.
   */
  private void refreshBlocks(Connection conn) throws SQLException, SBException {
    blockInfoList=null;
    if (blocksByID.isEmpty()) {
      return;
    }
    List<BlockTemplate> blockTemplatesToBeUpdated = new LinkedList<>();
    synchronized(blocksByID) {
      try (Statement stmt = conn.createStatement()) {
        String sql="SELECT block_id,type,updated,parent_id,well_id FROM "+sbdb.DBTableName("CHTBLOCK");
        ResultSet rs=stmt.executeQuery(sbdb.modQuery(sql));
        HashSet<Integer> keys = new HashSet<>();
        HashSet<Integer> childKeys = new HashSet<>();
        while (rs.next()) {
          int key=rs.getInt("block_id");
          BlockType blockType=BlockType.valueOf(rs.getString("type"));
          Date time = rs.getTimestamp("updated");
          int parentID=rs.getInt("parent_id");
          int wellID=rs.getInt("well_id");
          if (parentID==0) {
            keys.add(key);
          } else {
            childKeys.add(key);
          }
          BlockTemplate blockTemplateForKey = blocksByID.get(key);
          if (blockTemplateForKey==null && parentID>0 && blocksByID.get(parentID)!=null) {
            BlockTemplate parent = blocksByID.get(parentID);
            blockTemplateForKey= ((BlockTemplateParent)parent).getChild(wellID);
          }
          if (blockTemplateForKey!=null) {
            if (time!=null && time.after(blockTemplateForKey.getUpdated())) {
              blockTemplatesToBeUpdated.add(blockTemplateForKey);
            }
          } else {
            BlockTemplate newTemplate = null;
            if (parentID==0) { // NOT FOR SUB-BLOCKS
              if (blocksByType.get(blockType)!=null && parentID==0) {
                loadBlockTemplate(key);
                newTemplate = blocksByID.get(key);
              }
            } else {
              // A new child needs its parent, so the parent is loaded first if it is not cached.
              BlockTemplateParent parent = (BlockTemplateParent) blocksByID.get(parentID);
              if (parent==null) {
                loadBlockTemplate(parentID);
                parent = (BlockTemplateParent) blocksByID.get(parentID);
              }
              // Add child below parent
              newTemplate = parent.getChild(true, key);
              if (newTemplate==null) {
                String childSelectString = BlockTemplateLoadingHelper.getBlockSelectString(sbdb)+
                                         " WHERE block_id="+key;
                // A second statement is needed because running a query on `stmt` would close the
                // result set still being iterated.
                try (Statement innerStmt = sbdb.getDatabase().createStatement()) {
                  ResultSet childRs = innerStmt.executeQuery(sbdb.modQuery(childSelectString));
                  if (childRs.next()){
                    BlockTemplateChild child = (BlockTemplateChild) getBlockTemplateFromResultSet(childRs);
                    child.loadPanels(sbdb, innerStmt);
                    parent.addChild(child);
                    newTemplate = child;
                  }
                }
              }
            }
            if (newTemplate!=null) {
              for (ChartContainer c : chartContainers.keySet()) {
                c.templateAdded(newTemplate);
              }
            }
          }
        }
        // `keys` holds only top-level IDs, which is exactly what `blocksByID` holds, so the
        // difference is the set of deleted top-level templates.
        HashSet<Integer> deletedIDs = new HashSet<>(blocksByID.keySet());
        deletedIDs.removeAll(keys);
        for (Integer blockID : deletedIDs) {
          BlockTemplate deleted = blocksByID.get(blockID);
          for (ChartContainer c : chartContainers.keySet()) {
            c.blockWillBeDeleted(blockID, true);
          }
          blocksByID.remove(blockID);
          if (blocksByType.get(deleted.getType())!=null) {
            blocksByType.get(deleted.getType()).remove(deleted);
          }
        }
        // Children may have been deleted
        if (!childKeys.isEmpty()) {
          // Any cached child whose ID no longer appears among the child rows is detached from its
          // parent and announced as deleted.
          for (BlockTemplate blockTemplate : blocksByID.values()) {
            BlockTemplateParent parent = (BlockTemplateParent) blockTemplate;
            for (Integer wellID : parent.getChildWellIDs()) {
              BlockTemplateChild child = parent.getChild(wellID.intValue());
              if (!childKeys.contains(child.getID())) {
                parent.removeChild(wellID);
                for (ChartContainer c : chartContainers.keySet()) {
                  c.blockWillBeDeleted(child.getID(), true);
                }
              }
            }
          }
        }
      }
    }
    // Template contents are rebuilt after the lock is released, and each is announced as updated.
    for (BlockTemplate blockTemplate : blockTemplatesToBeUpdated) {
      refreshBlockTemplate(conn, blockTemplate);
      for (ChartContainer c : chartContainers.keySet()) {
        c.templateDescrUpdated(blockTemplate);
      }
    }
  }
    
  /**
   * Builds a fresh template with panels from the current row and lets the cached object take over
   * its state.
   */
  private void refreshBlockTemplate(Connection conn, BlockTemplate block) throws SQLException {
    int blockID = block.getID();
    String sql = BlockTemplateLoadingHelper.getBlockSelectString(sbdb)+" WHERE block_id="+blockID;
    try (Statement stmt=conn.createStatement()) {
      ResultSet rs = stmt.executeQuery(sbdb.modQuery(sql));
      if (rs.next()) {
        BlockTemplate temp = BlockTemplateLoadingHelper.createBlockTemplateFromResultSet(this, rs);
        temp.loadPanels(sbdb, stmt);
        block.refresh(temp);
      }
    }
  }

  
  /**
   * Follows the panel refresh pattern. New templates are loaded only for types already listed, and
   * templates whose rows are gone are announced and removed.
   */
  private void refreshCorrelations(Connection conn) throws SQLException {
    if (corrTemplates.isEmpty()) {
      return;
    }
    List<CorrelationTemplate> templatesToRefresh = new LinkedList<>();
    synchronized(corrTemplates) {
      try (Statement stmt=conn.createStatement()) {
        HashSet<Integer> keys = new HashSet<>();
        String sql="SELECT corrsch_id,corr_type,updated FROM "+sbdb.DBTableName("CHARTCORR");
        ResultSet rs=stmt.executeQuery(sbdb.modQuery(sql));
        while (rs.next()) {
          int key=rs.getInt("corrsch_id");
          keys.add(key);
          CorrelationType type=CorrelationType.valueOf(rs.getString("corr_type"));
          Date time=rs.getTimestamp("updated");
          CorrelationTemplate corrTemplForKey = corrTemplates.get(key);
          if (corrTemplForKey!=null) {
            if (time!=null && time.after(corrTemplForKey.getUpdated())) {
              templatesToRefresh.add(corrTemplForKey);
            }
          } else if (corrByType.get(type)!=null) {
            loadCorrTemplate(key);
            for (ChartContainer c: chartContainers.keySet()) {
              c.templateAdded(corrTemplates.get(key));
            }
          }
        }
        HashSet<Integer> deletedIDs = new HashSet<>(corrTemplates.keySet());
        deletedIDs.removeAll(keys);
        for (Integer corrID : deletedIDs) {
          CorrelationTemplate deleted = corrTemplates.get(corrID);
          for (ChartContainer c : chartContainers.keySet()) {
            c.corrTemplateWillBeDeleted(corrID);
          }
          corrTemplates.remove(corrID);
          if (corrByType.get(deleted.getType())!=null) {
            corrByType.get(deleted.getType()).remove(deleted);
          }
        }
      }
    }
    for (CorrelationTemplate key : templatesToRefresh) {
      refreshCorrTemplate(conn, key);
    }
  }
  
  /**
   * Loads the current version on the refresh connection and merges it into the cached object.
   */
  private void refreshCorrTemplate(Connection conn, CorrelationTemplate template) throws SQLException {
    int corrID = template.getID();
    CorrelationTemplate updated = CorrelationTemplate.loadFromConnection(conn, sbdb, corrID);
    template.refresh(updated);
  }
  
  /**
   * Only cached charts are compared. New charts in the database are not loaded here, while deleted
   * ones are announced and dropped.
   */
  private void refreshCharts(Connection conn) throws SQLException, SBException, IOException {
    if (charts.isEmpty()) {
      return;
    }
    List<ChartTemplate> chartTemplatesToRefresh = new LinkedList<>();
    synchronized(charts) {
      try (Statement stmt=conn.createStatement()) {
        HashSet<Integer> keys = new HashSet<>();
        String sql="SELECT chart_id,updated FROM "+sbdb.DBTableName("CHART");
        ResultSet rs=stmt.executeQuery(sbdb.modQuery(sql));
        while (rs.next()) {
          int key=rs.getInt("chart_id");
          keys.add(key);
          Date time = rs.getTimestamp("updated");
          ChartTemplate chartForKey = charts.get(key);
          if (chartForKey!=null && time!=null && time.after(chartForKey.getUpdated())) {
              chartTemplatesToRefresh.add(chartForKey);
          }
        }
        HashSet<Integer> deletedIDs = new HashSet<>(charts.keySet());
        deletedIDs.removeAll(keys);
        for (Integer chartID : deletedIDs) {
          for (ChartContainer c : chartContainers.keySet()) {
            c.chartWillBeDeleted(chartID);
          }
          charts.remove(chartID);
        }
      }
    }
    for (ChartTemplate chartTemplate : chartTemplatesToRefresh) {
      refreshChart(conn, chartTemplate);
      for (ChartContainer c : chartContainers.keySet()) {
        c.templateDescrUpdated(chartTemplate);
      }
    }
  }

  /**
   * Carries the results of a taxon merge between calls. A null set means that part has not been
   * evaluated yet; a non-null set means later calls reuse it.
   */
  public static class TaxonMerge {
    // a null value here indicates the merge has not yet been evaluated; the first merge
    // calculates these sets so that later merges can reuse them
    HashSet<Integer> panelSet; // set of panel templates that reference the spec_id of the donor
    HashSet<Integer> corrTemplIDs; // set of correlation templates that reference events
                                   // of the donor taxon
    HashMap<SBEvent, SBEvent> eventMatches = new HashMap<>();
    // donor events that have a matching name in the target taxon
  }
  
  
  /**
   * Rebuilds a chart with its members from the current row and merges it into the cached object.
   */
  private void refreshChart(Connection conn, ChartTemplate chart)
      throws SQLException, SBException, IOException {
    int chartID = chart.getID();
    String sql = "SELECT descr,comments,proj_id,wellist_id,props,sch_id,header,cht_key,"
        + Audit.sqlFieldString() + ",acm"
        + " FROM " + sbdb.DBTableName("CHART") + " WHERE chart_id=" + chartID;
    try (Statement stmt = conn.createStatement()) {
      ResultSet rs = stmt.executeQuery(sbdb.modQuery(sql));
      if (rs.next()) {
        ChartTemplate temp = createChartTemplateFromResultSet(chartID, rs);
        temp.loadMbrs(this.sbdb, stmt);
        chart.refresh(temp,this.sbdb);
      }
    }
  }
  
  
  /**
   * Merges donor into target in panel templates and correlation templates.
   *
   * @param donor the taxon being merged away
   * @param target the taxon that receives the donor's references
   * @param taxonMerge if null all merging is done.
   * If the reference of an existing object, the panels, correlation templates and
   * matched events found during a prior merge are not recalculated; instead the
   * in-memory templates identified during that merge are updated
   *
   * @throws SQLException on database errors
   *
   * @return the merge state, for reuse in later merges
   */
  public TaxonMerge mergeTaxa(Taxon donor, Taxon target, TaxonMerge taxonMerge)
      throws SQLException, SBException, SBPermissionException {
    // Called with null state, it updates the database and records which panels, correlation
    // templates and event pairs were affected. Called again with that state, it only updates the
    // in-memory templates. The database pass is therefore run first and the model pass afterwards.
    if (taxonMerge == null) {
      taxonMerge = new TaxonMerge();
    }
    
    // Merge taxon panels
    if (taxonMerge.panelSet == null) { // normal path of a newly called method
      try (Statement stmt = sbdb.getDatabase().createStatement()) {
        String sql = "SELECT DISTINCT panel_id FROM " + sbdb.DBTableName("CHTPANLMBR") +
            " WHERE spec_id=" + donor.getSpecID();
        ResultSet rs = stmt.executeQuery(sbdb.modQuery(sql));
        taxonMerge.panelSet = new HashSet<>();
        while (rs.next()) {
          taxonMerge.panelSet.add(rs.getInt("panel_id"));
        }
        sql = "UPDATE " + sbdb.DBTableName("CHTPANLMBR") + " SET spec_id=" + target.getSpecID() +
            " WHERE spec_id=" + donor.getSpecID();
        stmt.executeUpdate(sbdb.modQuery(sql));
      }
    } else {
      // the panels were already detected so there is no need to execute that sql again
      for (Integer panelID : taxonMerge.panelSet) {
        if (panelsByID.get(panelID) != null) { // if the panel is in-memory
          PanelTemplate templ = getPanelTemplate(panelID);
          templ.mergeTaxa(donor, target);
        }
      }
    }
    
    // Merge taxon correlation events, keeping track of which correlations were affected
    
    if (taxonMerge.corrTemplIDs == null) {
      taxonMerge.corrTemplIDs = new HashSet<>();
      try (Statement stmt = sbdb.getDatabase().createStatement()) {
        // get set of correlation line templates that have events of the donor taxon
        String sql = "SELECT corrsch_id FROM " + sbdb.DBTableName("CHTLN_EV") +
            " WHERE ev_id IN" +
            "(SELECT ev_id FROM " + sbdb.DBTableName("EVENTDIC") +
            " WHERE spec_id=" + donor.getSpecID() + ")";
        ResultSet rs = stmt.executeQuery(sbdb.modQuery(sql));
        while (rs.next()) {
          taxonMerge.corrTemplIDs.add(rs.getInt("corrsch_id"));
        }
        // When no correlation line uses the donor's events, the method returns here.
        // `corrTemplIDs` is left as an empty, non-null set, so a later call takes the in-memory
        // branch and has nothing to update.
        if (taxonMerge.corrTemplIDs.isEmpty()) {
          return taxonMerge;
        }
        
        // Get a list of events in both taxa
        List<SBEvent> donorEvents = sbdb.getSBEvents(donor.getSpecID());
        List<SBEvent> targetEvents = sbdb.getSBEvents(target.getSpecID());
        
        // For each donor event, if there is a matching target event,
        // move the donor's correlation line references to the target event,
        // otherwise do nothing
        for (SBEvent donorEvent : donorEvents) {
          SBEvent foundTarget = null;
          boolean donorNameIsTaxonName = false;
          // Two ways to match, ignoring case: the same event name, or a donor event named after
          // the donor taxon paired with a target event named after the target taxon. For example,
          // donor "Abc" event "Abc" matches target "Xyz" event "Xyz", while "Abc LO" matches only
          // a target event named "Abc LO".
          if (donor.toString(false, false).equalsIgnoreCase(donorEvent.getName())) {
            donorNameIsTaxonName = true;
          }
          for (SBEvent targetEvent : targetEvents) {
            if (targetEvent.getName().equalsIgnoreCase(
                donorEvent.getName())) {
              foundTarget = targetEvent;
              break;
            } else if (donorNameIsTaxonName && target.toString(false, false).equalsIgnoreCase(
                targetEvent.getName())) {
              /*
               * if the donor event is named after the donor taxon and the target event is
               * named after the target taxon, the two events are treated as matching
               * */
              foundTarget = targetEvent;
              break;
            }
          }
          
          if (foundTarget == null) {
            continue;
          }
          
          /*
           * deletions have to be made from correlation lines for duplicate events
           * before updating the donor event id to the target because otherwise
           * unique key constraint would fail.
           */
          sql = "SELECT count(1) as count, corrsch_id, ev_type FROM " + sbdb.DBTableName("CHTLN_EV") +
              " WHERE ev_id=" + donorEvent.getEvID() + " or ev_id=" + foundTarget.getEvID() +
              " GROUP BY corrsch_id, ev_type";
          rs = stmt.executeQuery(sbdb.modQuery(sql));
          
          HashMap<Integer, EventType> deletions = new HashMap<>();
  
          // first capture our deletions before running the deletion query in order to keep
          // the query resultset object intact
          while (rs.next()) {
            int count = rs.getInt("count");
            if (count > 1) {  // if it is less than 2 then there is no duplicate entry
              int templID = rs.getInt("corrsch_id");
              EventType evType = EventType.valueOf(rs.getString("ev_type"));
              deletions.put(templID, evType);
            }
          }
  
          if (!deletions.isEmpty()) {
            // delete the donor's duplicate correlation line entries
            for (Map.Entry<Integer, EventType> entry : deletions.entrySet()) {
              sql = "DELETE FROM " + sbdb.DBTableName("CHTLN_EV") +
                  " WHERE ev_id=" + donorEvent.getEvID() +
                  " AND corrsch_id=" + entry.getKey() +
                  " AND ev_type=" + SB.DBString(entry.getValue().name());
              stmt.executeUpdate(sbdb.modQuery(sql));
              System.out.println("deleted correlation line co-occurrence: " +
                  donorEvent + " " + entry.getValue() + "/" + entry.getKey());
            }
          }
  
          // with the deletions done, update all remaining donor event references
          // to the target event without violating db key constraints
          sql = "UPDATE " + sbdb.DBTableName("CHTLN_EV") +
              " SET ev_id=" + foundTarget.getEvID() +
              " WHERE ev_id=" + donorEvent.getEvID();
          // After the duplicates are removed, every remaining reference to the donor event is
          // moved to the target event.
          stmt.executeUpdate(sbdb.modQuery(sql));
  
          taxonMerge.eventMatches.put(donorEvent, foundTarget);
        }
      }
      
      return taxonMerge;
      
    } else { // the event matches and corrTemplIDs are known, so now we can just update
      // any in-memory correlation template that involves the donor
      // with the matched target event
      for (SBEvent donorEvent : taxonMerge.eventMatches.keySet()) {
        for (Integer corrTemplID : taxonMerge.corrTemplIDs) {
          CorrelationTemplate templ = corrTemplates.get(corrTemplID);
          if (templ != null) {
            templ.mergeEvents(donorEvent, taxonMerge.eventMatches.get(donorEvent));
          }
        }
      }
    }
    
    return taxonMerge;
  }
  
  /**
   * Applies the event merge to every cached correlation template, without touching the database.
   */
  public void mergeEventCorrelationLines(SBEvent donor, SBEvent target) {
    for (CorrelationTemplate templ : corrTemplates.values()) {
      if (templ != null) {
        templ.mergeEvents(donor, target);
      }
    }
  }
  
  public void unloadEventCorrelationLines(SBEvent event) {
    for (CorrelationTemplate templ : corrTemplates.values()) {
      if (templ != null) {
        templ.unloadEvent(event);
      }
    }
  }
  
  boolean isConnected() {
    return sbdb.isConnected();
  }
  
  /**
   * Copies into a workspace manager everything a chart needs. Well data comes first (cores, TVD,
   * audit), then the block's well data, interpretations, the chart template with its schemes and
   * users, its block templates and its correlation templates. Without a chart template, each
   * block's template is copied instead.
   */
  public static void copyToWs(ChartManager dbCM, ChartManager wsCM, Chart chart,
                              Set<Integer> dataTypes) throws SQLException, SBException {
    
    assert dbCM.sbdb.isConnected();
    assert !wsCM.sbdb.isConnected();
    
    for (ChartBlock block : chart.getChartBlocks()) {
      
      //get wells
      for (Well dbWell : block.getWells()) {
        
        // copy well
        WsWell wsWell = wsCM.sbdb.addWellToWorkspace(dbWell);
        
        //copy cores
        if (chart.getProperties().correctDepths || chart.getProperties().correctCuttings) {
          // Cores are copied only when the chart corrects depths or cuttings.
          wsWell.fillCores(null,null,true);
        }
        
        // copy TVD data for depth-converted scales
        switch (block.getProp().getScaleType()) {
          case TVD:
          case SUBSIDENCE:
            // TVD and subsidence scales need depth-converted data, so TVD is filled for the well
            // and its data type code is added to `dataTypes`, the same set that
            // `fillWorkspaceWellData` receives.
            wsWell.fillTVD(false);
            dataTypes.add(25);
            break;
          default:
            break;
        }
        
        //Copy Well Header audit details
        wsWell.getHeader().fillAuditWorkspace(dbCM.sbdb, wsCM.sbdb);
      }
      
      // copy block well data. Wells must be done first.
      block.fillWorkspaceWellData(wsCM.sbdb, dataTypes);
      
      // Copy interps
      if (wsCM.sbdb.getInterp(block.getInterpID()) == null) {
        wsCM.sbdb.fillInterp(dbCM.sbdb.getInterp(block.getInterpID()));
      }
    }
    
    // Copy chart template
    if (chart.getTemplate() != null) {
      // Get chart template from the database chart manager
      ChartTemplate dbChartTempl = dbCM.getChartTemplate(chart.getTemplate().getID());
      
      // Copy chart template data
      if (dbChartTempl.getSchID() > 0) {
        if (wsCM.sbdb.getIGDScheme(dbChartTempl.getSchID()) == null) {
          wsCM.sbdb.addIGDScheme(IGDScheme.copyToWorkspace(wsCM.sbdb,
              dbCM.sbdb.getIGDScheme(dbChartTempl.getSchID())));
        }
      }
      // The workspace copy keeps the database ID but has no project (0), no well list (0) and
      // `acm` 0.
      ChartTemplate wsChartTempl = new ChartTemplate(wsCM, dbChartTempl.getID(),
          dbChartTempl.getName(), dbChartTempl.getComments(), 0, 0,
          dbChartTempl.getProperties(), dbChartTempl.getSchID(), dbChartTempl.getHeaderProperties(),
          dbChartTempl.getKeyProperties(), dbChartTempl.getAuditCopy(), 0);
      
      // Copy user audit details
      wsCM.sbdb.fillUser(dbCM.sbdb, dbChartTempl.getCreator());
      wsCM.sbdb.fillUser(dbCM.sbdb, dbChartTempl.getModifier());
      
      // Copy block templates (and panel and panel templates)
      for (ChartTemplate.BlockOcc occ : dbChartTempl.getBlocks()) {
        copyToWs(dbCM, wsCM, occ.getBlockID());
        wsChartTempl.addOcc(new ChartTemplate.BlockOcc(
            occ.getBlockID(), occ.getWellID(), occ.getWellListID(), occ.getInterpID(),
            occ.getProps(), occ.getCaption()));
      }
      
      // Copy correlation templates
      for (CorrTemplateOcc occ : dbChartTempl.getCorrOccs()) {
        // A correlation template already copied by an earlier chart is reused rather than
        // registered twice.
        if (wsCM.corrTemplates.get(occ.getCorrschID()) == null) {
          wsCM.putCorrTemplate(CorrelationTemplate
              .copyToWorkspace(wsCM.sbdb, dbCM.sbdb, dbCM.getCorrTemplate(occ.getCorrschID())));
        }
        wsChartTempl.addOcc(occ.copy());
      }
      
      //Copy standard correlation line details
      for (CorrStdOcc occ : dbChartTempl.getCorrStdOccs()) {
        if (occ.getSchID() > 0) {
          wsCM.sbdb.fillIGDScheme(dbCM.sbdb, occ.getSchID());
        }
        wsChartTempl.addOcc(occ.copy());
      }
      
      wsCM.putChartTemplate(wsChartTempl);
      
    } else {
      // Copy block templates (and panel and panel templates)
      for (ChartBlock block : chart.getChartBlocks()) {
        copyToWs(dbCM, wsCM, block.getTemplate().getID());
      }
    }
  }
  
  /**
   * Returns early when the block is already in the workspace, because `putBlockTemplate` would
   * throw on a duplicate. Each panel template and its referenced scheme and interpretation are
   * copied first, then the block is cached.
   */
  public static void copyToWs(ChartManager dbCM, ChartManager wsCM, int blockTemplateID)
      throws SQLException, SBException {
    
    assert dbCM.sbdb.isConnected();
    assert !wsCM.sbdb.isConnected();
    if (wsCM.blocksByID.get(blockTemplateID) != null) {
      return;
    }
    
    // Get block template
    BlockTemplate blockTemplate = dbCM.getBlockTemplate(blockTemplateID);
    // Copy block template object
    BlockTemplate copy = TemplateFactory.newBlockTemplateForWorkspace(wsCM, blockTemplate);
    
    // Copy user audit details
    wsCM.sbdb.fillUser(dbCM.sbdb, blockTemplate.getCreator());
    wsCM.sbdb.fillUser(dbCM.sbdb, blockTemplate.getModifier());
    
    // Copy panel templates
    for (PanelOcc occ : blockTemplate.getPanels()) {
      if ((wsCM.panelsByID.get(occ.getPanelID())) == null) {
        copyToWs(dbCM, wsCM, dbCM.getPanelTemplate(occ.getPanelID()));
      }
      if (occ.getSchID() > 0) {
        wsCM.sbdb.fillIGDScheme(dbCM.sbdb, occ.getSchID());
      }
      if (occ.getInterpID() != null) {
        wsCM.sbdb.fillInterp(dbCM.sbdb.getInterp(occ.getInterpID()));
      }
      
      // The occurrence is rebuilt field by field, keeping the same IDs, which stay valid because
      // the workspace copies keep their database IDs.
      copy.addPanel(new PanelOcc(occ.getPanelID(), occ.getInterpID(), occ.getCaption(),
          occ.getSubCaption(),occ.getCapOrient(), occ.getSchID()));
    }
    wsCM.putBlockTemplate(copy);
  }
  
  public static void copyToWs(ChartManager dbCM, ChartManager wsCM, PanelTemplate panelTemplate)
      throws SQLException, SBException {
    // Already copied panels are skipped. The template must be the exact object cached in `dbCM`,
    // which the identity comparison checks.
    if (wsCM.panelsByID.get(panelTemplate.getID()) != null) {
      return;
    }
    if (dbCM.getPanelTemplate(panelTemplate.getID()) != panelTemplate) {
      throw new IllegalArgumentException(
          "Panel to copy to workspace does not belong to db chart manager");
    }
    PanelProperties p = panelTemplate.getProperties();
    
    if (p.getAgeCurveID() > 0) {
      wsCM.sbdb.fillAgeCurve(dbCM.sbdb, p.getAgeCurveID());
    }
    
    //Copy analyst details
    if (p.getAnalystList() != null) {
      for (Object o : p.getAnalystList()) {
        if (o instanceof String) {
          wsCM.sbdb.fillUser(dbCM.sbdb, dbCM.sbdb.getUser((String) o).getUsrID());
        } else {
          wsCM.sbdb.fillUser(dbCM.sbdb, ((Userdef) o).getUsrID());
        }
      }
    }
    
    //Composite standard details
    if ((p.getCmpStdID() > 0) && (wsCM.sbdb.getCompositeStandard(p.getCmpStdID()) == null)) {
      wsCM.sbdb.fillCompositeStandard(dbCM.sbdb.getCompositeStandard(p.getCmpStdID()));
    }
  
    //Environmental scheme details
    if ((p.getEnvSchID() > 0) && (wsCM.sbdb.getEnvScheme(p.getEnvSchID()) == null)) {
      // copy the database envscheme into a workspace envscheme
      try {
        wsCM.sbdb.addEnvScheme(EnvScheme.createCopy(dbCM.sbdb.getEnvScheme(p.getEnvSchID()),
            wsCM.sbdb));
      } catch (SBPermissionException pe) {
        // A permission failure while copying into the workspace is wrapped in an unchecked
        // exception.
        throw new RuntimeException("Unexpected Permission Exception", pe);
      }
    }
    
    //IGD scheme details
    if (p.getIGDSchemeID() > 0 && wsCM.sbdb.getIGDScheme(p.getIGDSchemeID()) == null) {
      wsCM.sbdb.addIGDScheme(
          IGDScheme.copyToWorkspace(wsCM.sbdb, dbCM.sbdb.getIGDScheme(p.getIGDSchemeID())));
    }
    
    // Taxon group and taxon group sets
    if (p.getGrpSetID() > 0 && wsCM.sbdb.getTxGroupSet(p.getGrpSetID()) == null) {
      wsCM.sbdb.fillTxGroupSet(dbCM.sbdb, p.getGrpSetID());
    }
    
    // Synonym schemes are not copied
    if (p.getSynSchID() > 0) {
    }
    
    // Block member template
    if (p.getBlockMbrTemplateID() > 0 && wsCM.blocksByID.get(p.getBlockMbrTemplateID()) == null) {
      copyToWs(dbCM, wsCM, p.getBlockMbrTemplateID());
    }
    
    //log def details
    HashMap<String, String> logDefs = p.getLogDefs();
    if (logDefs != null) {
      for (Map.Entry<String, String> e : logDefs.entrySet()) {
        // Only entries with a null value are filled from the database's log definitions; entries
        // that already have a value are not looked up.
        if (e.getValue() == null) {
          wsCM.sbdb.fillLogDef(dbCM.sbdb.getLogDef(e.getKey()));
        }
      }
    }
    
    if (p.getShapeStoreID() > 0) {
      wsCM.fillShapeStore(dbCM, p.getShapeStoreID());
    }
    
    if (panelTemplate.isTaxonPanelTemplate()) {
      // Taxon panels
      PanelTaxonGroupProperties txProp = (PanelTaxonGroupProperties) p;
      
      // Category details
      for (Category category : txProp.getFilterCats()) {
        wsCM.sbdb.fillCategory(dbCM.sbdb, category);
      }
      
      // Taxon details
      assert dbCM.sbdb.getDatabase() != null;
      Statement dbStmt = dbCM.sbdb.getDatabase().createStatement();
      for (PanelTaxonOcc pOcc : txProp.getInnerPanels()) {
        if (pOcc.getFilterSpec() != null && wsCM.sbdb.getTaxon(pOcc.getFilterSpec().getSpecID())
            == null) {
          wsCM.sbdb.fillTaxon(dbCM.sbdb, pOcc.getFilterSpec());
        }
        if (pOcc.getFilterGroup() != null && wsCM.sbdb.getTxGroup(pOcc.getFilterGroup().getID())
            == null) {
          wsCM.sbdb.fillTxGroup(dbCM.sbdb, pOcc.getFilterGroup().getID());
        }
        if (pOcc.getFilterSet() != null && wsCM.sbdb.getTxGroupSet(pOcc.getFilterSet().getID())
            == null) {
          wsCM.sbdb.fillTxGroupSet(dbCM.sbdb, pOcc.getFilterSet().getID());
        }
        
        if (pOcc.getStdID() != null && wsCM.sbdb.getCompositeStandard(pOcc.getStdID()) == null) {
          wsCM.sbdb.fillCompositeStandard(dbCM.sbdb.getCompositeStandard(pOcc.getStdID()));
        }
        
        // taxon properties details (granular)
        if (pOcc.getProperties() instanceof PanelTaxonProperties) {
          PanelTaxonProperties prop = (PanelTaxonProperties) pOcc.getProperties();
          // header scheme
          IGDScheme hdrScheme = (IGDScheme) prop.getProperty(PanelTaxonProperties.PROP_HDR_SCHEME);
          if (hdrScheme != null) {
            if (wsCM.sbdb.getIGDScheme(hdrScheme.getID()) == null) {
              wsCM.sbdb.addIGDScheme(IGDScheme.copyToWorkspace(wsCM.sbdb, hdrScheme));
            }
          }
          
          if ((prop.getExclGrpID() != null) && (wsCM.sbdb.getTxGroup(prop.getExclGrpID()) == null)) {
            wsCM.sbdb.fillTxGroup(dbCM.sbdb, prop.getExclGrpID());
          }
          
          // highlight group
          TxGroup highlightGroup = (TxGroup) prop.getProperty(PanelTaxonProperties.PROP_HDR_GROUP);
          if (highlightGroup != null) {
            if (wsCM.sbdb.getTxGroup(highlightGroup.getID()) == null) {
              wsCM.sbdb.fillTxGroup(dbCM.sbdb, highlightGroup.getID());
            }
          }
          
          // relative abundance group set
          TxGroupSet relativeGroupSet = (TxGroupSet) prop
              .getProperty(PanelTaxonProperties.PROP_RELATIVE_GROUP_SET);
          if (relativeGroupSet != null) {
            if (wsCM.sbdb.getTxGroupSet(relativeGroupSet.getID()) == null) {
              wsCM.sbdb.fillTxGroupSet(dbCM.sbdb, relativeGroupSet.getID());
            }
          }
          
          // SpeciesSubTypeDetails
          if (prop.getSubTypes() != null) {
            for (Integer subType : prop.getSubTypes()) {
              // `Optional.get` throws `NoSuchElementException` if the database has no species type
              // with that ID.
              wsCM.sbdb.getSpeciesTypeService().addSpeciesType(
                  dbCM.sbdb.getSpeciesTypeService().getSpeciesType(subType).get());
            }
          }
          
        }
      }
      dbStmt.close();
    }
    
    // Create a new panelTemplate object with copied audit details
    PanelProperties propCopy = wsCM.copyPanelProperties(panelTemplate.getProperties());
    PanelTemplate copy =
        new PanelTemplate(p.getPanelType(), panelTemplate.getID(), panelTemplate.isVisible(),
            panelTemplate.getName(), panelTemplate.getComments(), false, propCopy, 0,
            panelTemplate.getAuditCopy(), 0);
    
    // Copy user audit details
    if (panelTemplate.getCreator() > 0) {
      wsCM.sbdb.fillUser(dbCM.sbdb, panelTemplate.getCreator());
    } else {
      System.out.println("Template creator audit record is zero in ChartManager.copyToWs");
    }
    if (panelTemplate.getModifier() > 0) {
      wsCM.sbdb.fillUser(dbCM.sbdb, panelTemplate.getModifier());
    } else {
      System.out.println("Template modifier audit record is zero in ChartManager.copyToWs");
    }
    
    wsCM.putPanelTemplate(copy);
  }
  
  /**
   * Creates a workspace shape store with the same ID and fields as the database one and registers
   * it with this manager's service.
   */
  public void fillShapeStore(ChartManager dbCM, int shapestoreID) {
    SBShapeStore dbSS = dbCM.getShapeStoreService().getShapeStore(shapestoreID);
    SBShapeStore wsSS = SBShapeStore.createShapeStore(dbSS.getShapeStoreID(), dbSS.getStoreType(),
        dbSS.getName(), dbSS.getUrl(), dbSS.isLongitudeFirst());
    shapeStoreService.putShapeStore(wsSS);
  }

    /*************************************************
     * Corr Templates & Charts
     *************************************************/
    
    public static enum PANEL_STORE_OPTION 
    {
        /**
         * `ASIS` and `DECOUPLE` always create new panel templates in `copyToDBpanel`, while
         * `SIMILAR` reuses a matching visible one first.
         */
        ASIS        ("Import all panel templates as-is"),
        SIMILAR     ("Use similar panel templates where possible"),
        DECOUPLE    ("Save all panels as decoupled templates");
        private final String descrip;

        PANEL_STORE_OPTION (String descrip) {
            this.descrip = descrip;
        }
        @Override public String toString() {
            return descrip;
        }
    }
    
    /**
     * Writes the workspace data, then one `ChartTemplates` element with shape stores, panel, block
     * and correlation templates, and charts, in that order. It then writes the closing root tag
     * and closes `out`, so nothing can be appended afterwards. When single-user export is on and
     * the abbreviation exists in the workspace, that user's ID is passed to every template writer;
     * otherwise 0.
     */
    public static void writeXML(BufferedWriter out, SBdb db, ChartManager wsCM, List<File> files, Set<Integer> dataTypes) throws IOException, SQLException, SBException
    {
        assert db.isConnected();
        assert ! wsCM.sbdb.isConnected();
        
        wsCM.sbdb.writeXML (out, dataTypes, db, files, false, false);
        
        int singleUserID = 0;
        if (db.getExportSingleUser(false) && ! db.getExportSingleUserAbr(false).isEmpty())
        {
            String abr = db.getExportSingleUserAbr(false);
            if (abr != null && ! abr.isEmpty() && wsCM.sbdb.getUser(abr) != null)
                singleUserID = wsCM.sbdb.getUser(abr).getUsrID();
        }

        int ind = 3;
        String indent1 = SB.getXMLIndent(ind);
        out.write (indent1 + "<ChartTemplates>\n");
        ind += 3;
        String indent = SB.getXMLIndent(ind);

        
        // Write out ShapeStore stuff
        File tempDir = new File(System.getProperty("java.io.tmpdir"));
        // A file-based store must already have its files under the temporary shapefile directory.
        // Any missing directory or `.shp` file throws `SBException`. Found files are added to
        // `files` for the caller to package.
        for (SBShapeStore ss : wsCM.shapeStoreService.getAllShapeStores())
        {
            out.write (indent + "<ShapeStore ShapeStoreID=\"" + ss.getShapeStoreID() + "\">\n");
            ss.writeXML(out, ind+3);
            
            // If it's a file-based shapestore, we'll store the shapefile as well
            if (ss.getStoreType() == SBShapeStore.StoreType.FILE)
            {
                System.out.println("ShapeStore url=" + ss.getUrl());
                File tempShapeFileDir = new File(tempDir, "sbugs_shapefiles");
                if (! tempShapeFileDir.exists())
                    throw new SBException("Temporary shape file directory doesn't exist");
                
                File shapeFileDir = new File(tempShapeFileDir, ss.getUrl());
                if (! shapeFileDir.exists())
                    throw new SBException("Temporary shape file directory: " + shapeFileDir + " doesn't exist");
                
                File shpFile = new File(shapeFileDir, ss.getUrl() + ".shp");
                if (! shpFile.exists())
                    throw new SBException("Temporary shape file: " + shpFile + " doesn't exist");

                ShapefileFileFinder shapefileFileFinder = new ShapefileFileFinder();
                List<File> ssFiles = shapefileFileFinder.findShapefileFiles(shpFile.getPath());

                // Add individual files from the temp shape file directory that we want to save
                for (File ssFile : ssFiles)
                {
                    System.out.println("ShapeStore file=" + ssFile.toPath());
                    if (ssFile.exists())
                        files.add(ssFile);
                    else
                        System.out.println("Path doesn't exist");
                }
            } 
            
            out.write (indent + "</ShapeStore>\n");
        }
        
        for (PanelTemplate panel : wsCM.panelsByID.values())
        {
            out.write (indent + "<PanelTemplate PanelID=\"" + panel.getID() + "\" " + 
                       "Type=\"" + panel.getType().name() + "\">\n");
            panel.writeXML(out, ind+3, wsCM.sbdb, singleUserID);
            out.write (indent + "</PanelTemplate>\n");
        }

        for (BlockTemplate block : wsCM.blocksByID.values())
        {
            out.write (indent + "<BlockTemplate BlockID=\"" + block.getID() + "\" " + 
                               "Type=\"" + block.getType().name() + "\">\n");
            block.writeXML(out, ind+3, wsCM.sbdb, singleUserID);
            out.write (indent + "</BlockTemplate>\n");
        }

        for (CorrelationTemplate corr : wsCM.corrTemplates.values())
        {
            out.write (indent + "<CorrelationTemplate " + 
                             "CorrelationID=\"" + corr.getID() + "\">\n");
            corr.writeXML(out, ind+3, singleUserID);
            out.write (indent + "</CorrelationTemplate>\n");
        }

        for (ChartTemplate chart : wsCM.charts.values())
        {
            out.write (indent + "<Chart ChartID=\"" + chart.getID() + "\">\n");
            chart.writeXML(out, ind+3, wsCM.sbdb, singleUserID);
            out.write (indent + "</Chart>\n");
        }

        out.write (indent1 + "</ChartTemplates>\n");
        out.write ("</StrataBugs>\n");
        out.flush();
        out.close();
    }
    
    /**
     * Loads the workspace data first, then shape stores, block templates (with project 0), the
     * panels used by SCHEME blocks, the remaining panels, correlation templates and charts, all
     * into this manager's caches.
     */
    public void parseXMLDocument(Document xmlDocument, Set<Integer> dataTypes, ZipFile zip, String fileName, int projID, List<SBException> exceptions) throws SBException, SQLException, ParseException, FileNotFoundException, IOException
    {
        sbdb.parseXMLDocument(xmlDocument, dataTypes, zip, fileName, 0, exceptions);         
        
        // Handle shapestores
        IteratorIterable<Element> descendants = xmlDocument.getDescendants(new ElementFilter("ShapeStore"));
        while (descendants.hasNext())
        {
            Element ssEle = descendants.next();
            SBShapeStore ss = SBShapeStore.parseXML(this, ssEle, zip);
            shapeStoreService.putShapeStore(ss);
        }
        
        // Import block templates first
        descendants = xmlDocument.getDescendants(new ElementFilter("BlockTemplate"));
        while (descendants.hasNext())
        {
            Element el = descendants.next();
            BlockTemplate templ = BlockTemplate.parseXML(this, sbdb, el, 0);
            putBlockTemplate(templ);
        }
        
        // Import scheme panels next (based on any already-imported block templates)
        for (BlockTemplate bTempl : blocksByID.values())
        {
            if (bTempl.getType() == BlockType.SCHEME)
            {
                for (int panelID : bTempl.getPanelIDs())
                {
                    if (panelsByID.get (panelID) == null)
                    {
                        // That panel wasn't imported earlier, find it now
                        String query = "//PanelTemplate[@PanelID='" + panelID + "']";
                        // Finds the panel element by its `PanelID` attribute anywhere in the
                        // document.
                        XPathBuilder<Element> xpb = new XPathBuilder<>(query, Filters.element());
                        XPathExpression<Element> xpe = xpb.compileWith(XPathFactory.instance());
                        List<Element> panelEls = xpe.evaluate(xmlDocument.getRootElement());
                        for (Element panelEl : panelEls)
                            putPanelTemplate(PanelTemplate.parseXML(this, sbdb, panelEl, projID));
                    }
                }
            }
        }
        
        // Now import the rest
        descendants = xmlDocument.getDescendants(new ElementFilter("PanelTemplate"));
        while (descendants.hasNext())
        {
            Element el = descendants.next();
            // A `PanelID` attribute that is not an integer throws `NumberFormatException`.
            int panelID = Integer.parseInt(el.getAttributeValue("PanelID"));
            if (panelsByID.get (panelID) == null) // not imported above
                putPanelTemplate(PanelTemplate.parseXML(this, sbdb, el, projID));
        }
        
        descendants = xmlDocument.getDescendants(new ElementFilter("CorrelationTemplate"));
        while (descendants.hasNext())
        {
            Element el = descendants.next();
            putCorrTemplate (CorrelationTemplate.parseXML(this, sbdb, el, projID));
        }
        
        descendants = xmlDocument.getDescendants(new ElementFilter("Chart"));
        while (descendants.hasNext())
        {
            Element el = descendants.next();
            putChartTemplate (ChartTemplate.parseXML(this, sbdb, el, projID));
        }
    }

    /**
     * Makes sure the workspace has an interpretation with the element's ID, creating it from the
     * `Description` attribute if needed, and returns the ID.
     */
    static int parseInterpIDelement (SBdb ws, Element el) throws SQLException, SBException
    {
        // Get the interpretation in the current hierarchy, or add it if it doesn't exist
        int interpID = Integer.parseInt(el.getAttributeValue("ID"));
        if (ws.getInterp(interpID) == null)
        {
            try {ws.addInterp(el.getAttributeValue("Description"), interpID);}
            catch (InvalidFieldException ife) {throw new SBException(ife.getMessage());}
        }
        return interpID;
    }  
    
    /**
     * Reports whether any template kind has been loaded into this workspace manager.
     */
    public boolean hasDataLoaded()
    {
        assert ! sbdb.isConnected();
        if (! panelsByID.isEmpty())
            return true;
        if (! blocksByID.isEmpty())
            return true;
        if (! corrTemplates.isEmpty())
            return true;
        return (! charts.isEmpty());
    }
    
    /**
     * A null `interpID` asks whether any interpretation is used at all. Block panel occurrences
     * store a nullable `Integer`; chart occurrences store an `int` where 0 means none.
     */
    public boolean hasInterpOccs (Integer interpID)
    {
        assert ! sbdb.isConnected();
        for (BlockTemplate block : blocksByID.values())
            for (PanelOcc occ : block.getPanels())
                if (occ.getInterpID() != null && (interpID == null || Objects.equals(occ.getInterpID(), interpID)))
                    return true;
        for (ChartTemplate chart : charts.values())
            for (ChartTemplate.BlockOcc occ : chart.getBlocks())
                if (occ.getInterpID() > 0 && (interpID == null || occ.getInterpID() == interpID))
                    return true;
        return false;
    }
    
    /**
     * Checks every cached template for a reference to the scheme, group, standard, age curve or
     * taxon. IDs are compared for the direct properties, while objects held in inner panel
     * properties are compared by identity.
     */
    public boolean hasOccurrences(Object scheme)
    {
        assert ! sbdb.isConnected();
        assert scheme != null;
        assert scheme instanceof IGDScheme || scheme instanceof CompositeStandard || scheme instanceof EnvScheme || 
               scheme instanceof TxGroup || scheme instanceof TxGroupSet || scheme instanceof AgeCurve ||
               scheme instanceof Taxon;
        
        // If IGD scheme, there may be occurrences saved in block templates
        if (scheme instanceof IGDScheme)
            for (BlockTemplate block : blocksByID.values())
                for (PanelOcc occ : block.getPanels())
                    if (occ.getSchID() > 0 && ((IGDScheme)scheme).getID() == occ.getSchID())
                        return true;
        
        for (PanelTemplate panel : panelsByID.values())
        {
            if (scheme instanceof IGDScheme)
            {
                if (panel.getProperties().getIGDSchemeID() == ((IGDScheme)scheme).getID())
                    return true;
            }
            else if (scheme instanceof CompositeStandard)
            {
                if (panel.getProperties().getCmpStdID() == ((CompositeStandard)scheme).getID())
                    return true;
            }
            else if (scheme instanceof EnvScheme)
            {
                if (panel.getProperties().getEnvSchID() == ((EnvScheme)scheme).getID())
                    return true;
            }
            else if (scheme instanceof TxGroupSet)
            {
                if (panel.getProperties().getGrpSetID() == ((TxGroupSet)scheme).getID())
                    return true;
            }
            else if (scheme instanceof AgeCurve)
            {
                if (panel.getProperties().getAgeCurveID() == ((AgeCurve)scheme).getCurveID())
                    return true;
            }

            if (panel.isTaxonPanelTemplate())
            {
                PanelTaxonGroupProperties txProp = (PanelTaxonGroupProperties)panel.getProperties();
                for (PanelTaxonOcc pOcc : txProp.getInnerPanels())
                {
                    if (scheme instanceof CompositeStandard && pOcc.getFilterCmpStd() != null)
                    {
                        if (pOcc.getFilterCmpStd().getID() == ((CompositeStandard)scheme).getID())
                            return true;
                    }
                    if (scheme instanceof TxGroup && pOcc.getFilterGroup() != null)
                    {
                        if (pOcc.getFilterGroup().getID() == ((TxGroup)scheme).getID())
                            return true;
                    }
                    if (scheme instanceof TxGroupSet && pOcc.getFilterSet() != null)
                    {
                        if (pOcc.getFilterSet().getID() == ((TxGroupSet)scheme).getID())
                            return true;
                    }
                    if (scheme instanceof Taxon && pOcc.getFilterSpec() != null)
                    {
                        if (pOcc.getFilterSpec().getSpecID() == ((Taxon)scheme).getSpecID())
                            return true;
                    }
                    
                    // Schemes and groups referenced directly by the inner panel's properties
                    if (pOcc.getProperties() instanceof PanelTaxonProperties)
                    {
                        PanelTaxonProperties prop = (PanelTaxonProperties)pOcc.getProperties();
                        if (prop.getProperty(PanelTaxonProperties.PROP_HDR_SCHEME) == scheme)
                            return true;
                        if (prop.getProperty(PanelTaxonProperties.PROP_HDR_STD) == scheme)
                            return true;
                        if (prop.getProperty(PanelTaxonProperties.PROP_EXCL_GRP) == scheme)
                            return true;
                    }            
                }
            }
        }
        
        return false;
    }
    
    /**
     * Walks every template in this workspace and collects every referenced object that has no
     * database link yet. It then throws a single exception listing all of them, rather than
     * stopping at the first.
     */
    private void checkMatches(SBdb db) throws UnmatchedException, SQLException, SBException
    {
        if (sbdb.isConnected())
            throw new IllegalStateException ("Attempt to check matches in connected database");
        assert db.isConnected();
        
        UnmatchedException ex = new UnmatchedException();
        for (PanelTemplate panel : panelsByID.values())
        {
            HashSet<Userdef> users = new HashSet<>();
            if (panel.getCreator() > 0)
                users.add (sbdb.getUser(panel.getCreator()));
            if (panel.getModifier() > 0)
                users.add (sbdb.getUser(panel.getModifier()));
            PanelProperties p = panel.getProperties();
            if (p.getAnalystList() != null)
                for (Object o : p.getAnalystList())
                {
                    if (o instanceof String) // analyst given by name, look up the Userdef
                        users.add(sbdb.getUser((String)o));
                    else
                        users.add((Userdef)o);
                }
            
            for (Iterator it = users.iterator(); it.hasNext();)
            {
                Userdef user = (Userdef)it.next();
                if (user.getLink() == null)
                    ex.addUnmatched(user);
            }
            if (p.getAgeCurveID() > 0 && sbdb.getAgeCurve(p.getAgeCurveID()).getLink() == null)
                ex.addUnmatched(sbdb.getAgeCurve(p.getAgeCurveID()));
            if (p.getCmpStdID() > 0 && sbdb.getCompositeStandard(p.getCmpStdID()).getLink() == null)
                ex.addUnmatched(sbdb.getCompositeStandard(p.getCmpStdID()));
            if (p.getEnvSchID() > 0 && sbdb.getEnvScheme(p.getEnvSchID()).getLink() == null)
                ex.addUnmatched(sbdb.getEnvScheme(p.getEnvSchID()));
            if (p.getIGDSchemeID() > 0 && sbdb.getIGDScheme(p.getIGDSchemeID()).getLink() == null)
                ex.addUnmatched(sbdb.getIGDScheme(p.getIGDSchemeID()));
            if (p.getGrpSetID() > 0 && sbdb.getTxGroupSet(p.getGrpSetID()).getLink() == null)
                ex.addUnmatched(sbdb.getTxGroupSet(p.getGrpSetID()));
            if (p.getSynSchID() > 0)
            {
                //TODO - referenced synergy scheme
            }
            HashMap<String, String> logDefs = p.getLogDefs();
            if (logDefs != null)
                for (Map.Entry<String, String> e : logDefs.entrySet())
                    if (e.getValue() == null && sbdb.getLogDef(e.getKey()).getLink() == null)
                        ex.addUnmatched(sbdb.getLogDef(e.getKey()));
            
            if (panel.isTaxonPanelTemplate())
            {
                PanelTaxonGroupProperties txProp = (PanelTaxonGroupProperties)p;
                for (PanelTaxonOcc pOcc : txProp.getInnerPanels())
                {
                    if (pOcc.getFilterSpec() != null && sbdb.getTaxon(pOcc.getFilterSpec().getSpecID()).getLink() == null)
                        ex.addUnmatched(sbdb.getTaxon(pOcc.getFilterSpec().getSpecID()));
                    if (pOcc.getFilterGroup() != null && pOcc.getFilterGroup().getLink() == null)
                        ex.addUnmatched(pOcc.getFilterGroup());
                    if (pOcc.getFilterSet() != null && pOcc.getFilterSet().getLink() == null)
                        ex.addUnmatched(pOcc.getFilterSet());
                    if (pOcc.getStdID() != null && sbdb.getCompositeStandard(pOcc.getStdID()).getLink() == null)
                        ex.addUnmatched(sbdb.getCompositeStandard(pOcc.getStdID()));
                    
                    if (pOcc.getProperties() instanceof PanelTaxonProperties)
                    {
                        PanelTaxonProperties prop = (PanelTaxonProperties)pOcc.getProperties();
                        IGDScheme hdrScheme = (IGDScheme)prop.getProperty(PanelTaxonProperties.PROP_HDR_SCHEME);
                        if (hdrScheme != null && hdrScheme.getLink() == null)
                            ex.addUnmatched(hdrScheme);
                        TxGroup exclGroup = (TxGroup)prop.getProperty(PanelTaxonProperties.PROP_EXCL_GRP);
                        if (exclGroup != null && exclGroup.getLink() == null)
                            ex.addUnmatched(exclGroup);
                    }            
                }
            }
        }
        
        for (BlockTemplate block : blocksByID.values())
        {
            if (block.getCreator() > 0 && sbdb.getUser(block.getCreator()).getLink() == null)
                ex.addUnmatched(sbdb.getUser(block.getCreator()));
            if (block.getModifier() > 0 && sbdb.getUser(block.getModifier()).getLink() == null)
                ex.addUnmatched(sbdb.getUser(block.getModifier()));
            for (PanelOcc pOcc : block.getPanels())
            {
                if (pOcc.getInterpID() != null && sbdb.getInterp(pOcc.getInterpID()).getLink() == null)
                    ex.addUnmatched(sbdb.getInterp(pOcc.getInterpID()));
                if (pOcc.getSchID() > 0 && sbdb.getIGDScheme(pOcc.getSchID()).getLink() == null)
                    ex.addUnmatched(sbdb.getIGDScheme(pOcc.getSchID()));
            }
        }
        
        for (CorrelationTemplate corr : corrTemplates.values())
        {
            for (CorrelationLine line : corr.getLineList())
                if (! line.hasLink())
                    ex.addUnmatched(line.getObject());
        }
        
        for (ChartTemplate chart : charts.values())
        {
            if (chart.getSchID() > 0)
            {
                IGDScheme sch = sbdb.getIGDScheme(chart.getSchID());
                if (sch.getLink() == null)
                    ex.addUnmatched(sch);
            }
            for (CorrStdOcc csOcc : chart.getCorrStdOccs())
            {
                if (csOcc.getSchID() > 0)
                {
                    IGDScheme sch = sbdb.getIGDScheme(csOcc.getSchID());
                    if (sch.getLink() == null)
                        ex.addUnmatched(sch);
                }
            }
            for (ChartTemplate.BlockOcc bOcc : chart.getBlocks())
            {
                if (bOcc.getWellID() > 0)
                {
                    WsWell wsWell = (WsWell)sbdb.getWell(bOcc.getWellID());
                    if (wsWell.getLink() == null)
                        ex.addUnmatched(wsWell);
                }
            }
        }
        
        if (ex.hasUnmatched())
            throw ex;
    }
    
    /**
     * `checkMatches` runs first, so nothing is written while any reference is unmatched. Blocks
     * are copied before the remaining panels, so panels they use are created first and later calls
     * return early through the link. Charts come last because they need the links to blocks and
     * correlations.
     */
    public static void copyToDb(ChartManager wsCM, ChartManager dbCM, int dbProjID, PANEL_STORE_OPTION panelStoreOption) throws SQLException, SBException, UnmatchedException
    {
        assert panelStoreOption != null;
        wsCM.checkMatches(dbCM.sbdb);
        try
        {
            // Copy shape stores
            for (SBShapeStore shapeStore : wsCM.shapeStoreService.getAllShapeStores())
                copyToDBShapeStore(wsCM, dbCM, shapeStore);
            
            // Copy blocks
            for (BlockTemplate block : wsCM.blocksByID.values())
                copyToDBblock(wsCM, dbCM, dbProjID, panelStoreOption, block.getID());

            // Copy remaining panels
            for (PanelTemplate panel : wsCM.panelsByID.values())
                copyToDBpanel(wsCM, dbCM, dbProjID, panelStoreOption, panel.getID());

            // Then correlation templates and charts
            for (CorrelationTemplate corr : wsCM.corrTemplates.values())
                copyToDBcorr(wsCM, dbCM, dbProjID, corr.getID());
            for (ChartTemplate chartTemplate : wsCM.charts.values())
                copyToDBchart(wsCM, dbCM, dbProjID, chartTemplate.getID());
        }
        finally
        {
            // Links are cleared whether or not the copy succeeded, so a later copy starts fresh.
            // The orphan cleanup spares panels less than a day old, including any just created.
            wsCM.clearLinks();
            try
            {
                dbCM.deleteOrphanedInvisiblePanels();
            }
            catch (SBPermissionException pe)
            {
                throw new SBException ("Unexpected permission exception deleting orphaned invisible panels", pe);
            }
        }
    }

  /**
   * Clears all template connections to database records.
   */
  private void clearLinks() {
    // Links exist only on workspace objects, so this refuses to run on a connected manager.
    if (sbdb.isConnected()) {
      throw new IllegalStateException("Attempt to clear links in database");
    }
    for (BlockTemplate block : blocksByID.values()) {
      block.setLink(null);
    }
    for (PanelTemplate panel : panelsByID.values()) {
      panel.setLink(null);
    }
    for (CorrelationTemplate corr : corrTemplates.values()) {
      corr.setLink(null);
    }
    for (ChartTemplate chartTemplate : charts.values()) {
      chartTemplate.setLink(null);
    }
  }

  /**
   * Returns the linked database panel if this one was already copied. Otherwise every workspace
   * reference is translated to its database counterpart through links, and, depending on the
   * option, a similar database panel is reused or a new one is stored and linked.
   */
  private static PanelTemplate copyToDBpanel(ChartManager wsCM, ChartManager dbCM, int dbProjID,
      PANEL_STORE_OPTION panelStoreOption, int panelID) throws SQLException, SBException {
    PanelTemplate wsPanel = wsCM.getPanelTemplate(panelID);
    if (wsPanel.getLink() != null) {
      return wsPanel.getLink();
    }
// Build new PanelProperties
    PanelPropertiesBuilder builder = new PanelPropertiesBuilder(wsPanel.getType(),
        wsPanel.getProperties().getPropertiesString());
    PanelProperties wsProperties = wsPanel.getProperties();
// Add age curve
    if (wsProperties.getAgeCurveID() > 0) {
      builder.ageCurveID(wsCM.sbdb.getAgeCurve(wsProperties.getAgeCurveID()).getLink().getCurveID());
    }
// Add analyst if possible
    if (wsProperties.getAnalystList() != null) {
      for (Object o : wsProperties.getAnalystList()) {
        if (o instanceof String) {
          builder.analyst(wsCM.sbdb.getUser((String) o).getLink());
        } else { // its  Userdef
          builder.analyst(((Userdef) o).getLink());
        }
      }
    }
// Add composite standard if possible
    if (wsProperties.getCmpStdID() > 0) {
      builder.cmpStdID(wsCM.sbdb.getCompositeStandard(wsProperties.getCmpStdID()).getLink().getID());
    }
// Add environment scheme if possible
    if (wsProperties.getEnvSchID() > 0) {
      builder.envSchID(wsCM.sbdb.getEnvScheme(wsProperties.getEnvSchID()).getLink().getID());
    }
// Add IGD scheme if possible
    if (wsProperties.getIGDSchemeID() > 0) {
      builder.schID(wsCM.sbdb.getIGDScheme(wsProperties.getIGDSchemeID()).getLink().getID());
    }
// Add taxon group if possible
    if (wsProperties.getGrpSetID() > 0) {
      builder.grpSetID(wsCM.sbdb.getTxGroupSet(wsProperties.getGrpSetID()).getLink().getID());
    }
// Add taxon synonmy if possible - Not implemented...
    if (wsProperties.getSynSchID() > 0) {
      assert false;
    }
    if (wsProperties.getBlockMbrTemplateID() > 0) {
      if (wsCM.getBlockTemplate(wsProperties.getBlockMbrTemplateID()).getLink() == null) {
        copyToDBblock(wsCM, dbCM, dbProjID, panelStoreOption, wsProperties.getBlockMbrTemplateID());
      }
      builder.mbrBlock((ChartBlock) ChartFactory
          .createBlock(dbCM.sbdb, dbCM.getBlockTemplate(wsCM.getBlockTemplate(wsProperties.getBlockMbrTemplateID())
              .getLink().getID())));
    }
    HashMap<String, String> logDefs = wsProperties.getLogDefs();
    if (logDefs != null) {
      for (Map.Entry<String, String> e : logDefs.entrySet()) {
        String key = e.getKey();
        // When the workspace knows the definition, the key becomes the linked database
        // abbreviation. A value that does not begin with that abbreviation is rewritten with the
        // database definition's abbreviation and title, through `setValue` on the map that
        // `getLogDefs` returned.
        if (wsCM.sbdb.getLogDef(key) != null) { // Might be a local or alias log definition
// If alias, use the alias, else use global log definition but preserve plotting scheme
          key = wsCM.sbdb.getLogDef(key).getLink().getAbr();
          if (e.getValue() != null && !e.getValue().startsWith(key)) {
            LogDef wsLD = new LogDef(e.getValue());
            LogDef dbLD = wsCM.sbdb.getLogDef(key).getLink();
            wsLD.update(dbLD.getAbr(), dbLD.getTitle());
            e.setValue(wsLD.getProperties());
          }
        }
        builder.logDef(key, e.getValue());
      }
    }
    if (PanelType.isTaxonPanel(wsProperties.getPanelType())) { // Copy the inner panels
      for (PanelTaxonOcc wsOcc : ((PanelTaxonGroupProperties) wsProperties).getInnerPanels()) {
        builder.innerPanel(PanelTaxonOcc.copyToDb(wsOcc, wsCM.sbdb, dbCM.sbdb));
      }
    }
    if (wsProperties.getShapeStoreID() > 0) {
      builder.shapeStoreID(wsCM.shapeStoreService.getShapeStore(wsProperties.getShapeStoreID()).getLink()
          .getShapeStoreID());
    }
    PanelProperties newDbProperties = builder.build(dbCM.sbdb, dbCM.shapeStoreService);
    PanelTemplate dbPanel = null;
    switch (panelStoreOption) {
    case ASIS:
    case DECOUPLE:
      break;
    case SIMILAR:
      if (wsPanel.isVisible()) {
        // Candidates are global templates or templates of the target project, and one in the
        // target project is preferred. Invisible workspace panels are never matched.
        List<PanelTemplate> similar = dbCM.findSimilar(newDbProperties, dbProjID);
        if (!similar.isEmpty()) {
          for (PanelTemplate s : similar) { // Prefer the current project
            if (s.getProjID() == dbProjID) {
              dbPanel = s;
              System.out.println("Used similar panel: " + dbPanel.getName());
              break;
            }
          }
          if (dbPanel == null) { // Use the first choice
            dbPanel = similar.get(0);
            System.out.println("Used similar panel: " + dbPanel.getName());
          }
        }
      }
      break;
    default:
      assert false;
      break;
    }
    if (dbPanel == null) {  // Create a new panel and copy the workspace panel to it
      String name = wsPanel.getName();
      boolean isVisible = panelStoreOption.equals(PANEL_STORE_OPTION.DECOUPLE) ? false : wsPanel.isVisible();
      if (isVisible) {
        int i = 2;
        // Visible copies get a unique name, counting from 2. "Gamma" becomes "Gamma (2)", then
        // "Gamma (3)". Invisible panels skip the check.
        while (!dbCM.checkNewTemplateName(name, wsPanel.getType(), dbProjID)) {
          name = wsPanel.getName() + " (" + i++ + ")";
        }
      }
      int ID = dbCM.sbdb.nextControl("CHTPANL", "PANEL_ID");
      dbPanel = new PanelTemplate(wsPanel.getType(), ID, isVisible, name, wsPanel.getComments(), false,
          newDbProperties, dbProjID, new Audit(dbCM.sbdb, wsCM.sbdb, wsPanel.getAuditCopy()), 0);
      dbPanel.store(dbCM.sbdb);
      dbCM.sbdb.commit();
      dbCM.putPanelTemplate(dbPanel); 
      System.out.println("Copied panel: " + dbPanel.getName());
    }
    if (dbPanel == null) {
      throw new SBException("Panel copy failed: " + wsPanel.getName());
    }    
    wsPanel.setLink(dbPanel);
    return dbPanel;
  }


  /**
   * A database store with the same name is reused; otherwise the store is saved and the returned
   * database store becomes the link.
   */
  private static void copyToDBShapeStore(ChartManager wsCM, ChartManager dbCM, SBShapeStore shapeStore) {
    for (SBShapeStore dbSS : dbCM.shapeStoreService.getAllShapeStores()) {
      if (dbSS.getName().equals(shapeStore.getName())) {
        shapeStore.setLink(dbSS);
        return;
      }
    }
    SBShapeStore dbSS = new SBShapeStore(shapeStore);
    dbSS = dbCM.shapeStoreService.storeShapeStore(dbSS);
    shapeStore.setLink(dbSS);
  }

  /**
   * Returns when already linked. Each panel is copied first so its database ID exists, then the
   * block is stored, committed, cached and linked.
   */
  private static void copyToDBblock(ChartManager wsCM, ChartManager dbCM, int dbProjID,
      PANEL_STORE_OPTION panelStoreOption, int blockID) throws SQLException, SBException {
    BlockTemplate wsBlock = wsCM.getBlockTemplate(blockID);
    if (wsBlock.getLink() != null) {
      return;
    }
    BlockTemplate dbBlock = TemplateFactory.newBlockTemplateForDatabase(dbCM, wsCM, wsBlock, dbProjID);
// Add panels
    for (PanelOcc wspOcc : wsBlock.getPanels()) {
      PanelTemplate wsPanel = wsCM.getPanelTemplate(wspOcc.getPanelID());
      if (wsPanel.getLink() == null) {
        copyToDBpanel(wsCM, dbCM, dbProjID, panelStoreOption, wsPanel.getID());
      }
      int panelID = wsPanel.getLink().getID();
      Integer interpID = null;
      if (wspOcc.getInterpID() != null) {
        interpID = wsCM.sbdb.getInterp(wspOcc.getInterpID()).getLink().getInterpID();
      }
      int schID = 0;
      if (wspOcc.getSchID() > 0) {
        schID = wsCM.sbdb.getIGDScheme(wspOcc.getSchID()).getLink().getID();
      }
      dbBlock.addPanel(new PanelOcc(panelID, interpID, wspOcc.getCaption(),
          wspOcc.getSubCaption(), wspOcc.getCapOrient(), schID));
    }
    try {
      dbBlock.store(dbCM.sbdb);
      dbCM.sbdb.commit(); 
      dbCM.putBlockTemplate(dbBlock);
      wsBlock.setLink(dbBlock); 
      System.out.println("Copied block: " + dbBlock.getName());
    } catch (InvalidFieldException e) {
      throw new SBException(e.getMessage(), e); 
    }
  }

  private static void copyToDBcorr(ChartManager wsCM, ChartManager dbCM, int dbProjID, int corrID)
      throws SQLException, SBException {
    CorrelationTemplate wsCorr = wsCM.corrTemplates.get(corrID);
    if (wsCorr.getLink() != null) {
      return;
    }
    String name = wsCorr.getName();
    int i = 1;
    // Correlation names count from 1, so "X" becomes "X (1)" on the first clash.
    while (!dbCM.checkNewTemplateName(name, wsCorr.getType(), dbProjID)) {
      name = wsCorr.getName() + " (" + i++ + ")";
    }
    try {
      CorrelationTemplate dbCorr = CorrelationTemplate.copyToDB(wsCM.sbdb, dbCM.sbdb, wsCorr, name, dbProjID);
      dbCM.sbdb.commit(); 
      dbCM.putCorrTemplate(dbCorr);
    } catch (InvalidFieldException | SBPermissionException e) {
      throw new SBException(e.getMessage(), e); 
    }
  }

  private static void copyToDBchart(ChartManager wsCM, ChartManager dbCM, int dbProjID, int chartID)
      throws SQLException, SBException {
// This is not infallible: If anything goes wrong halfway through, you end up with a half-copied chart.
// This cannot realistically recover from an exception.
    ChartTemplate ws = wsCM.charts.get(chartID);
    if (ws.getLink() != null) {
      return;
    }
    String name = ws.getName();
    int i = 1;
    while (!dbCM.checkNewTemplateName(name, null, dbProjID)) {
      name = ws.getName() + " (" + i++ + ")";
    }
    int schID = 0;
    if (ws.getSchID() > 0) {
      schID = wsCM.sbdb.getIGDScheme(ws.getSchID()).getLink().getID();
    }
    // Stored first with ID 0 to obtain a database record. Block, correlation and standard
    // occurrences are translated and written through `update` afterwards.
    ChartTemplate dbChart = new ChartTemplate(dbCM, 0, name, ws.getComments(), dbProjID, 0, ws.getProperties(),
        schID, ws.getHeaderProperties(), ws.getKeyProperties(), new Audit(dbCM.sbdb, wsCM.sbdb,
        ws.getAuditCopy()), 0);
    try {
      dbChart.store(dbCM.sbdb);
    } catch (InvalidFieldException e) {
      throw new SBException(e.getMessage(), e);
    }
// The chart is stored first and then updated with its contents.
    try {
      LinkedList<ChartTemplate.BlockOcc> blockOccCopies = new LinkedList<>();
      for (ChartTemplate.BlockOcc bOcc : ws.getBlocks()) {
        blockOccCopies.add(new ChartTemplate.BlockOcc( // Block, well, wellListID, interp, props, caption
            wsCM.getBlockTemplate(bOcc.getBlockID()).getLink().getID(),
            bOcc.getWellID() > 0 ? ((WsWell) wsCM.sbdb.getWell(bOcc.getWellID())).getLink().getWellID() : 0,
            bOcc.getWellListID(), bOcc.getInterpID() > 0 ? wsCM.sbdb.getInterp(bOcc.getInterpID()).getLink()
                .getInterpID() : 0, bOcc.getProps(), bOcc.getCaption()));
      }
      Set<CorrTemplateOcc> corrOccCopies = new HashSet<>();
      for (CorrTemplateOcc cOcc : ws.getCorrOccs()) {
        CorrelationTemplate wsCorr = wsCM.corrTemplates.get(cOcc.getCorrschID());
        corrOccCopies.add(cOcc.copy(wsCorr.getLink().getID(),
                                cOcc.getInterpID() > 0 ? wsCM.sbdb.getInterp(cOcc.getInterpID()).getLink().getInterpID() : 0,
                                wsCorr.linkDatum(cOcc.getDatumString())));
      }
      Set<CorrStdOcc> corrStdOccCopies = new HashSet<>();
      for (CorrStdOcc csOcc : ws.getCorrStdOccs()) {
        int csOccSchID = csOcc.getSchID() > 0 ? wsCM.sbdb.getIGDScheme(csOcc.getSchID()).getLink().getID() : 0;
        corrStdOccCopies.add(csOcc.copy(csOcc.getInterpID() > 0 ? wsCM.sbdb.getInterp(csOcc.getInterpID()).getLink().getInterpID() : 0,
                        csOccSchID));
      }
      Set<ChartTagTemplate> tagCopies = new HashSet<>();
      for (ChartTagTemplate t : ws.getTagTemplates()) {
        tagCopies.add(t);
      }
      dbChart.update(dbCM.sbdb, blockOccCopies, corrOccCopies, corrStdOccCopies, tagCopies, 
              dbChart.getProperties(), dbChart.getHeaderProperties(), dbChart.getKeyProperties(), schID);
    } catch (IOException | SBPermissionException ioe) {
      throw new SBException("Unexpected exception storing charts", ioe);
    }
    dbCM.sbdb.commit();
    ws.setLink(dbChart);
    dbCM.putChartTemplate(dbChart);
    // For a project copy, every well that a member names directly is added to the project if it is
    // not already there.
    if (dbProjID > 0) {
      try {
// Add any wells in this chart to the project.
        for (ChartTemplate.BlockOcc bOcc : dbChart.getBlocks()) {
          if (bOcc.getWellID() > 0) {
            Well well = dbCM.sbdb.getWell(bOcc.getWellID());
            if (!well.getDataModel().getWellListService().isWellProjectMember(dbProjID, well.getID())) {
              dbCM.sbdb.addWellToProject(well, dbProjID);
            }
          } else if (bOcc.getWellListID() > 0) {
// Well lists are not added to the project.
          }
        }
      } catch (SBPermissionException pe) {
        throw new IllegalStateException("Unexpected permission excepting adding wells to project", pe);
      }
      dbCM.sbdb.commit();
    }
  }

  /**
   * Finds invisible panels that appear in more than one block membership row. For each, the block
   * with the highest ID gets its own copy; the others keep the original. For example, panel 40 in
   * blocks 7 and 9 is copied, block 9 is pointed at the copy, and block 7 keeps 40.
   */
  public static void repairLocalPanels(ChartManager dbCM) {
    try {
      String sql = "select p.PANEL_ID from chtpanl p, CHTBLOCKMBR m, CHTBLOCK b where p.ISVISIBLE='N' and p.PANEL_ID=m.PANEL_ID and m.BLOCK_ID=b.BLOCK_ID group by  p.PANEL_ID having count(p.panel_id) > 1";
      Statement stmt = dbCM.sbdb.getDatabase().createStatement();
      Statement stmt2 = dbCM.sbdb.getDatabase().createStatement();
      ResultSet rs = stmt.executeQuery(sql);
      int nUpdated = 0;
      List<String> updates = new ArrayList<>();
      while (rs.next()) {
        int panelID = rs.getInt("panel_id");
        sql = "SELECT b.block_id,b.descr FROM CHTBLOCKMBR m, CHTBLOCK b WHERE m.block_id=b.block_id AND m.panel_id="
            + panelID;
        int blockID = 0;
        String blockDescr = "";
        ResultSet rs2 = stmt2.executeQuery(sql);
        while (rs2.next()) {
          int bID = rs2.getInt("block_id");
          String bDescr = rs2.getString("descr");
          if (bID > blockID) {
            blockID = bID;
            blockDescr = bDescr;
          }
        }
        String comments = "Local to well block template [" + blockDescr + "]";
        PanelTemplate pt = dbCM.getPanelTemplate(panelID);
        PanelTemplate ptCopy = dbCM.addPanelTemplate(pt.getName(), comments, pt.getProjID(), pt, false);
        sql = "UPDATE CHTBLOCKMBR SET panel_id=" + ptCopy.getID() + " WHERE panel_id=" + panelID
            + " AND block_id=" + blockID;
        updates.add(sql);
      }
      // each copy is committed as it is added, so the links change after all the copies, to be committed or rolled back together
      for (String update : updates) {
        int nRows = stmt2.executeUpdate(update);
        // Each update must change exactly one row. Any other count rolls back the pending updates,
        // sets the reported count to 0 and stops.
        if (nRows != 1) {
          System.out.println("Error updating: " + update);
          dbCM.sbdb.doRollback();
          nUpdated = 0;
          break;
        }
        nUpdated++;
      }
      int opt;
      // `showConfirmDialog` returns 0 for Yes, which commits; any other answer rolls back.
      if ( (opt = JOptionPane.showConfirmDialog(null, "Number updated: " + nUpdated + ", Commit?" )) == 0) {
        dbCM.sbdb.commit();
      } else {
        dbCM.sbdb.doRollback();
      }
      stmt2.close(); stmt.close();
    } catch (Exception ex) {
      ex.printStackTrace();
      dbCM.sbdb.doRollback();
    }
  }
  
  /**
   * Keeps the cached summary entry in step with an edited name, comments and project, if the list
   * is loaded.
   */
  public void updateBlockTemplateInfo(int templateId, String name, String comments, int projID) {
    if (blockInfoList != null) {
      Optional<BlockTemplateInfo> info = blockInfoList.stream()
          .filter(i -> i.getID() == templateId).findFirst();
      
      if (info.isPresent()) {
        info.get().updateDescr(name, comments, projID);
      }
    }
  }

  /**
   *  Load the block templates in the background.
   */
  public void preloadBlockTemplates() {
    // Loads block templates on a background task and merges them through the callback when it
    // finishes.
    BlockTemplateBulkLoadTask loader = new BlockTemplateBulkLoadTask(this, (loadedTemplates) -> {
      integrateBulkLoadedBlockTemplates(loadedTemplates);
    });
    loader.execute();
  }

  /**
   *  When the background loading task completes it calls this method to update the cache. It is not intended that 
   *  any of these loaded block templates replace an existing block template on this connection.
   * @param templates the newly loaded block templates
   */
  private void integrateBulkLoadedBlockTemplates(Collection<BlockTemplateParent> templates) {
    // Adds only parents whose IDs are not cached yet, so objects other code already holds stay in
    // place. It then rebuilds every type list from the whole cache. Types with no templates get no
    // entry, so `get` returns null and the type loads lazily again. The rebuilt lists are not
    // sorted.
    synchronized (blocksByID) {
      templates.stream().forEach(parentTemplate -> {
        if (!blocksByID.containsKey(parentTemplate.getID())) {
          blocksByID.put(parentTemplate.getID(), parentTemplate);
        }
      });

      synchronized (blocksByType) {
        Map<BlockType, List<BlockTemplate>> allBlocksByType = blocksByID.values().stream()
            .collect(Collectors.groupingBy(t -> t.getType()));

        blocksByType.clear();
        blocksByType.putAll(allBlocksByType);
      }
    }
  }

  /**
   * An occurrence of a template in a chart.
   */
  public static final class ChartOcc {

    /**
     * The kind of occurrence.
     */
    public final Object type;

    /**
     * The template that this is an occurrence of.
     */
    public final Object what;

    /**
     * A printable location for the chart occurrence.
     */
    public final String where;

    /**
     * A plain value holder. The fields are final and public, and the constructor is
     * package-private.
     */
    ChartOcc(Object type, Object what, String where) {
      this.type = type;
      this.what = what;
      this.where = where;
    }
  }

  /**
   * A TemplateComparator sorts different templates for display.
   */
  public static class TemplateComparator implements Comparator<TemplateDescr> {

    public static enum Sort {

      ALPHA,
      MODIFIED
    }
    /**
     * Alphabetical order unless `setSort` changes it.
     */
    private Sort sort = Sort.ALPHA;

    public void setSort(Sort sort) {
      this.sort = sort;
    }

    /**
     * Compare by project ID, modification date or alphabetically.
     */
    @Override
    public int compare(TemplateDescr o1, TemplateDescr o2) {
// First priority is type if both are PanelTemplate
      if (o1 instanceof PanelTemplate && o2 instanceof PanelTemplate) {
        // Panels of different types are ordered by type first. A default panel comes first, then
        // global and lower project IDs. In `MODIFIED` mode, earlier dates come first and an
        // undated template precedes a dated one. Ties fall back to `StringUtils.compare` on names,
        // which puts null names first.
        if (((PanelTemplate) o1).getType() != ((PanelTemplate) o2).getType()) {
          return ((PanelTemplate) o1).getType().compareTo(((PanelTemplate) o2).getType());
        }
      }
// Next priority to default panel templates
      if (o1 instanceof PanelTemplate && ((PanelTemplate) o1).isDefaultTemplate()) return -1;
      if (o2 instanceof PanelTemplate && ((PanelTemplate) o2).isDefaultTemplate()) return 1;
      if (o1.getProjID() < o2.getProjID()) return -1;
      if (o1.getProjID() > o2.getProjID()) return 1;
      switch (sort) {
        case MODIFIED:
          if (o1.getModified() != null && o2.getModified() != null) {
            return o1.getModified().compareTo(o2.getModified());
          } else if (o1.getModified() == null ^ o2.getModified() == null) {
            return o1.getModified() != null ? 1 : -1;
          }
          break;
      }
      return StringUtils.compare(o1.getName(), o2.getName());
    }
  }
}

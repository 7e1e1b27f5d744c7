package model3;

import com.stratadata.model3.Discipline;
import com.stratadata.model3.image.ImageLoader;
import com.stratadata.model3.image.ImageRecordService;
import com.stratadata.model3.image.TaxonImageService;
import com.stratadata.model3.taxon.Category;
import com.stratadata.model3.taxon.CategoryService;
import com.stratadata.model3.taxon.SynonymService;
import com.stratadata.model3.taxon.TaxonService;
import com.stratadata.model3.user.Userdef;
import com.stratadata.model3.well.analysis.SpeciesTypeService;
import com.stratadata.model3.well.analysis.hdr.AbundanceSchemeService;
import java.awt.Color;
import java.io.BufferedWriter;
import java.io.File;
import java.io.IOException;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.zip.ZipFile;
import model3.project.Project;
import model3.project.WellListService;
import org.jdom2.Document;
import util.SBException;

/**
 * The data model: either a connected H2 database (JDBC, autocommit off) or, with no connection, a workspace whose objects
 * live in memory. Lookups go to the stores of each area (WellStore, SchemeStore, TaxonStore): they answer from their
 * caches and, when connected, load what is missing from the database.
 */
public class SBdb implements ConnectionProvider {

    private static final Logger LOGGER = Logger.getLogger(SBdb.class.getName());
    /** Default JDBC URL: a file database in the working directory. */
    public static final String DEFAULT_URL = "jdbc:h2:./stratabugs";

    private final String url;
    private final Connection conn;
    private Userdef user;
    private final Map<Integer, Userdef> users = new HashMap<>();
    private final Map<Integer, Project> projects = new HashMap<>();
    /** Settings (table SETTING name, val), cached; in a workspace only what was put. */
    private final Map<String, String> settings = new HashMap<>();

    private final WellStore wells = new WellStore(this);
    private final SchemeStore schemes = new SchemeStore(this);
    private final TaxonStore taxa = new TaxonStore(this);
    private final WellListService wellListService = new WellListService(this);
    private final CategoryService categoryService = new CategoryService(this);
    private final SpeciesTypeService speciesTypeService = new SpeciesTypeService(this);
    private final AbundanceSchemeService abundanceSchemeService = new AbundanceSchemeService(this);
    private final SynonymService synonymService = new SynonymService(this);
    private final TaxonService taxonService = new TaxonService(this);
    private final TaxonImageService taxonImageService = new TaxonImageService();
    private final ImageRecordService imageRecordService = new ImageRecordService(this);
    private final ImageLoader imageLoader = new ImageLoader();

    /** A workspace: no connection, everything in memory. */
    public SBdb() {
        url = null;
        conn = null;
    }

    /**
     * Opens the database at url (null: DEFAULT_URL) with autocommit off, creates the tables from
     * /model3/schema.sql when they are missing, and logs in as the user with abbreviation userAbr (null: the superuser).
     */
    public SBdb(String url, String userAbr) throws SQLException, SBException {
        this.url = url != null ? url : DEFAULT_URL;
        conn = DriverManager.getConnection(this.url);
        conn.setAutoCommit(false);
        // TODO fill: if table CONTROL is missing run src/main/resources/model3/schema.sql (statements split on ';'), commit;
        //  then user = userAbr != null ? getUser(userAbr) : the first USERDEF row with priv 9; SBException if not found
    }

    // ---- connection and SQL helpers ----

    public boolean isConnected() {
        return conn != null;
    }

    @Override
    public Connection getDatabase() {
        return conn;
    }

    /** A second connection to the same database (autocommit off), for refresh jobs; the caller closes it. */
    public Connection getNewConnection() throws SQLException {
        Connection c = DriverManager.getConnection(url);
        c.setAutoCommit(false);
        return c;
    }

    @Override
    public String DBTableName(String name) {
        return name;
    }

    @Override
    public String modQuery(String sql) {
        return sql;
    }

    /** A TIMESTAMP literal for the date. */
    public String DBDate(Date date) {
        return "TIMESTAMP '" + new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(date) + "'";
    }

    @Override
    public int nextControl(String table, String column) throws SQLException {
        // TODO fill: in table CONTROL (tbl, col, next_id): read next_id for (table,column) FOR UPDATE, or MAX(column)+1 of the
        //  table when the row is missing (insert it); store next_id+1; return the id (no commit: the caller commits)
        throw new UnsupportedOperationException("TODO");
    }

    @Override
    public void commit() throws SQLException {
        if (conn != null) {
            conn.commit();
        }
    }

    @Override
    public void doRollback() {
        if (conn != null) {
            try {
                conn.rollback();
            } catch (SQLException e) {
                LOGGER.log(Level.WARNING, "Rollback failed", e);
            }
        }
    }

    /** Whether CHTPANLMBR has the relative_set_id column (always, in this schema). */
    public boolean hasRelativeGroupSet() {
        return true;
    }

    /** Whether a sample's depth is its top (setting SAMPLE_TOPS = Y) rather than its base. */
    public boolean useSampleTops() {
        return "Y".equals(getSetting("SAMPLE_TOPS"));
    }

    /** A colour setting (SETTING name = key, val "r,g,b"); def when missing. */
    public Color getMiscColour(String key, Color def) {
        String s = getSetting(key);
        return s == null ? def : util.ColourUtils.getColour(s);
    }

    /** Setting EXPORT_SINGLE_USER = Y: XML export attributes everything to one user (reload: read it again). */
    public boolean getExportSingleUser(boolean reload) {
        if (reload) {
            settings.remove("EXPORT_SINGLE_USER");
        }
        return "Y".equals(getSetting("EXPORT_SINGLE_USER"));
    }

    /** Setting EXPORT_SINGLE_USER_ABR: the abbreviation of that user; "" when missing. */
    public String getExportSingleUserAbr(boolean reload) {
        if (reload) {
            settings.remove("EXPORT_SINGLE_USER_ABR");
        }
        String s = getSetting("EXPORT_SINGLE_USER_ABR");
        return s == null ? "" : s;
    }

    /** A setting value, or null; read from table SETTING when connected (cached). */
    public String getSetting(String name) {
        if (!settings.containsKey(name) && isConnected()) {
            // TODO fill: SELECT val FROM SETTING WHERE name=?; cache the value (null too)
        }
        return settings.get(name);
    }

    public void putSetting(String name, String value) {
        settings.put(name, value);
    }

    /** The analysis data type (DataType) of a discipline. */
    public static int getDType(Discipline disc) {
        return DataType.getDType(disc);
    }

    // ---- users and projects ----

    /** The current user (a workspace has none: null). */
    public Userdef getUser() {
        return user;
    }

    /** The current user's id; 0 in a workspace. */
    public int getUserID() {
        return user != null ? user.getUsrID() : 0;
    }

    /** The user with this id, or null; read from USERDEF when connected. */
    public Userdef getUser(int userID) {
        Userdef u = users.get(userID);
        if (u == null && isConnected()) {
            // TODO fill: SELECT abr,name,priv FROM USERDEF WHERE user_id=?; cache
        }
        return u;
    }

    /** The user with this abbreviation (case ignored), or null. */
    public Userdef getUser(String abr) {
        for (Userdef u : users.values()) {
            if (u.getAbr().equalsIgnoreCase(abr)) {
                return u;
            }
        }
        if (isConnected()) {
            // TODO fill: SELECT user_id,name,priv FROM USERDEF WHERE UCASE(abr)=UCASE(?); cache
        }
        return null;
    }

    /** Workspace: puts a copy of db's user userID here (same id), unless present or userID is 0. */
    public void fillUser(SBdb db, int userID) {
        if (userID <= 0 || users.containsKey(userID)) {
            return;
        }
        Userdef u = db.getUser(userID);
        if (u != null) {
            users.put(userID, new Userdef(u.getUsrID(), u.getAbr(), u.getName(), u.getPriv()));
        }
    }

    /** Adds a user (workspace, XML import). */
    public void putUser(Userdef u) {
        users.put(u.getUsrID(), u);
    }

    /** The project, or null (PROJECT proj_id, name). */
    public Project getProject(int projID) {
        Project p = projects.get(projID);
        if (p == null && isConnected()) {
            // TODO fill: SELECT name FROM PROJECT WHERE proj_id=?; cache
        }
        return p;
    }

    public WellListService getWellListService() {
        return wellListService;
    }

    // ---- wells (WellStore) ----

    /** The well, or null. In a workspace a WsWell. */
    public Well getWell(int wellID) {
        return wells.getWell(wellID);
    }

    /** Workspace: a WsWell copy of the database well (header only; data is filled on demand), linked to it. */
    public WsWell addWellToWorkspace(Well dbWell) {
        return wells.addWellToWorkspace(dbWell);
    }

    public void addWellToProject(Well well, int projID) throws SQLException, util.SBPermissionException {
        wellListService.addWellToProject(well, projID);
    }

    /** The log definition with this abbreviation, or null. */
    public LogDef getLogDef(String abr) throws SQLException {
        return wells.getLogDef(abr);
    }

    /** Workspace: puts a copy of a database log definition here, linked to it. */
    public void fillLogDef(LogDef dbDef) {
        wells.fillLogDef(dbDef);
    }

    public Lithdesc getLithdesc() {
        return wells.getLithdesc();
    }

    public SpeciesTypeService getSpeciesTypeService() {
        return speciesTypeService;
    }

    public AbundanceSchemeService getAbundanceSchemeService() {
        return abundanceSchemeService;
    }

    // ---- interpretations and schemes (SchemeStore) ----

    /** The interpretation (version) header, or null. */
    public InterpHdr getInterp(int interpID) throws SQLException {
        return schemes.getInterp(interpID);
    }

    /** Workspace: the interp with dbInterp's id, created as a copy linked to dbInterp if missing. */
    public InterpHdr fillInterp(InterpHdr dbInterp) {
        return schemes.fillInterp(dbInterp);
    }

    /** Workspace (XML import): adds an interp header with this description and id. */
    public InterpHdr addInterp(String description, int interpID) throws util.InvalidFieldException {
        return schemes.addInterp(description, interpID);
    }

    public IGDScheme getIGDScheme(int schID) throws SQLException {
        return schemes.getIGDScheme(schID);
    }

    public void addIGDScheme(IGDScheme scheme) {
        schemes.addIGDScheme(scheme);
    }

    /** Workspace: copies db's scheme schID (with its units) here, linked, unless present. */
    public void fillIGDScheme(SBdb db, int schID) throws SQLException {
        schemes.fillIGDScheme(db, schID);
    }

    public EnvScheme getEnvScheme(int envSchID) throws SQLException {
        return schemes.getEnvScheme(envSchID);
    }

    public void addEnvScheme(EnvScheme scheme) {
        schemes.addEnvScheme(scheme);
    }

    public CompositeStandard getCompositeStandard(int stdID) {
        return schemes.getCompositeStandard(stdID);
    }

    /** Workspace: puts a copy of a database composite standard (with its events) here, linked to it. */
    public void fillCompositeStandard(CompositeStandard dbStd) {
        schemes.fillCompositeStandard(dbStd);
    }

    public AgeCurve getAgeCurve(int curveID) {
        return schemes.getAgeCurve(curveID);
    }

    public void fillAgeCurve(SBdb db, int curveID) {
        schemes.fillAgeCurve(db, curveID);
    }

    /** The events (EVENTDIC) of a taxon. */
    public List<SBEvent> getSBEvents(int specID) throws SQLException {
        return schemes.getSBEvents(specID);
    }

    // ---- taxa (TaxonStore) ----

    public Taxon getTaxon(int specID) {
        return taxa.getTaxon(specID);
    }

    /** Workspace: puts a copy of db's taxon here (with genus), linked to it, unless present. */
    public void fillTaxon(SBdb db, Taxon dbTaxon) {
        taxa.fillTaxon(db, dbTaxon);
    }

    public TxGroup getTxGroup(int grpID) {
        return taxa.getTxGroup(grpID);
    }

    public void fillTxGroup(SBdb db, int grpID) {
        taxa.fillTxGroup(db, grpID);
    }

    public TxGroupSet getTxGroupSet(int grpSetID) {
        return taxa.getTxGroupSet(grpSetID);
    }

    public void fillTxGroupSet(SBdb db, int grpSetID) {
        taxa.fillTxGroupSet(db, grpSetID);
    }

    /** The member taxa of a group. */
    public List<Taxon> getTxGroupTaxa(TxGroup group) {
        return taxa.getTxGroupTaxa(group);
    }

    /** Workspace: puts a copy of a database category here. */
    public void fillCategory(SBdb db, Category dbCategory) {
        categoryService.putCategory(Category.copy(dbCategory));
    }

    public CategoryService getCategoryService() {
        return categoryService;
    }

    public SynonymService getSynonymService() {
        return synonymService;
    }

    public TaxonService getTaxonService() {
        return taxonService;
    }

    public TaxonImageService getTaxonImageService() {
        return taxonImageService;
    }

    public ImageRecordService getImageRecordService() {
        return imageRecordService;
    }

    public ImageLoader getImageLoader() {
        return imageLoader;
    }

    WellStore wellStore() {
        return wells;
    }

    SchemeStore schemeStore() {
        return schemes;
    }

    TaxonStore taxonStore() {
        return taxa;
    }

    // ---- XML ----

    /**
     * Writes this workspace's data as XML: "&lt;StrataBugs&gt;" then users, projects, taxa (TaxonStore.writeXML), schemes and
     * interps (SchemeStore.writeXML) and wells with the data types asked (WellStore.writeXML). db is the database the workspace
     * came from. endDocument writes "&lt;/StrataBugs&gt;", close closes the writer (ChartManager passes false, false and does both).
     */
    public void writeXML(BufferedWriter out, Set<Integer> dataTypes, SBdb db, List<File> files, boolean endDocument, boolean close)
            throws IOException, SQLException, SBException {
        // TODO fill: <StrataBugs> then <User ... /> per user, then taxa.writeXML, schemes.writeXML, wells.writeXML (indent 1)
        if (endDocument) {
            out.write("</StrataBugs>\n");
        }
        if (close) {
            out.close();
        }
    }

    /**
     * Reads the data of a &lt;StrataBugs&gt; document written by writeXML into this workspace (users, taxa, schemes, interps,
     * wells), adding the data types found to dataTypes; errors on single objects go to exceptions.
     */
    public void parseXMLDocument(Document doc, Set<Integer> dataTypes, ZipFile zip, String fileName, int projID,
            List<SBException> exceptions) throws SBException, SQLException, ParseException, IOException {
        // TODO fill: read <User> elements, then taxa.parseXML, schemes.parseXML, wells.parseXML (in this order: later ones refer to earlier)
    }
}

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
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Pattern;
import java.util.zip.ZipFile;
import model3.exception.SuppressedSQLException;
import model3.project.Project;
import model3.project.WellListService;
import org.jdom2.Document;
import org.jdom2.Element;
import util.SBException;

/**
 * The data model: either a connected H2 database (JDBC, autocommit off) or, with no connection, a workspace whose objects
 * live in memory. Lookups go to the stores of each area (WellStore, SchemeStore, TaxonStore): they answer from their
 * caches and, when connected, load what is missing from the database.
 * <p>The start opens the database with {@code new SBdb(url, userAbr)} (null url: {@link #DEFAULT_URL}, null userAbr: the
 * superuser) and makes a workspace with {@code new SBdb()}.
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
    /** Workspace ids of nextControl, negative so that they never clash with database ids. */
    private final Map<String, Integer> wsIds = new HashMap<>();
    /** H2 reads "SELECT top" as SELECT TOP n: a leading column named top is quoted. */
    private static final Pattern SELECT_TOP = Pattern.compile("(?i)(\\bSELECT\\s+(?:DISTINCT\\s+)?)top\\b(?!\\s*[(\\d])");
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
        try (Statement st = conn.createStatement()) {
            st.execute("RUNSCRIPT FROM 'classpath:/model3/schema.sql'"); // CREATE TABLE IF NOT EXISTS: adds only what is missing
        }
        conn.commit();
        user = userAbr != null ? getUser(userAbr) : loadUser("priv>=?", Userdef.PRIV_SUPER);
        if (user == null) {
            conn.close();
            throw new SBException(userAbr != null ? "Unknown user " + userAbr : "The database has no superuser");
        }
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
        return SELECT_TOP.matcher(sql).replaceAll("$1\"TOP\"");
    }

    /** A TIMESTAMP literal for the date. */
    public String DBDate(Date date) {
        return "TIMESTAMP '" + new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(date) + "'";
    }

    @Override
    public int nextControl(String table, String column) throws SQLException {
        String t = table.toUpperCase(), c = column.toUpperCase();
        if (conn == null) {
            return wsIds.merge(t + "." + c, -1, Integer::sum);
        }
        int id;
        try (PreparedStatement ps = conn.prepareStatement("SELECT next_id FROM CONTROL WHERE tbl=? AND col=? FOR UPDATE")) {
            ps.setString(1, t);
            ps.setString(2, c);
            ResultSet rs = ps.executeQuery();
            id = rs.next() ? rs.getInt(1) : 0;
        }
        if (id == 0) { // no row yet: start after the ids in use
            try (Statement st = conn.createStatement();
                    ResultSet rs = st.executeQuery("SELECT COALESCE(MAX(" + c + "),0)+1 FROM " + DBTableName(t))) {
                rs.next();
                id = rs.getInt(1);
            }
        }
        try (PreparedStatement ps = conn.prepareStatement("MERGE INTO CONTROL (tbl,col,next_id) KEY (tbl,col) VALUES (?,?,?)")) {
            ps.setString(1, t);
            ps.setString(2, c);
            ps.setInt(3, id + 1);
            ps.executeUpdate();
        }
        return id;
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
            settings.put(name, queryString("SELECT val FROM SETTING WHERE name=?", name));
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
        return u == null && isConnected() ? loadUser("user_id=?", userID) : u;
    }

    /** The user with this abbreviation (case ignored), or null. */
    public Userdef getUser(String abr) {
        for (Userdef u : users.values()) {
            if (u.getAbr().equalsIgnoreCase(abr)) {
                return u;
            }
        }
        return isConnected() ? loadUser("UCASE(abr)=UCASE(?)", abr) : null;
    }

    /** The first USERDEF row (by id) WHERE where, with key as its one parameter; cached; null if none. */
    private Userdef loadUser(String where, Object key) {
        try (PreparedStatement ps = conn.prepareStatement("SELECT user_id,abr,name,priv FROM USERDEF WHERE " + where + " ORDER BY user_id")) {
            ps.setObject(1, key);
            ResultSet rs = ps.executeQuery();
            if (!rs.next()) {
                return null;
            }
            Userdef u = new Userdef(rs.getInt(1), rs.getString(2), rs.getString(3), rs.getInt(4));
            users.put(u.getUsrID(), u);
            return u;
        } catch (SQLException e) {
            throw SuppressedSQLException.withoutRollback(e);
        }
    }

    /** The first column of the first row of a one-parameter query, or null. */
    private String queryString(String sql, Object key) {
        try (PreparedStatement ps = conn.prepareStatement(sql)) {
            ps.setObject(1, key);
            ResultSet rs = ps.executeQuery();
            return rs.next() ? rs.getString(1) : null;
        } catch (SQLException e) {
            throw SuppressedSQLException.withoutRollback(e);
        }
    }

    /** Workspace: puts a copy of db's user userID here (same id), unless present or userID is 0. */
    public void fillUser(SBdb db, int userID) {
        if (userID <= 0 || users.containsKey(userID)) {
            return;
        }
        Userdef u = db.getUser(userID);
        if (u != null) {
            Userdef copy = new Userdef(u.getUsrID(), u.getAbr(), u.getName(), u.getPriv());
            copy.setLink(u);
            users.put(userID, copy);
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
            String name = queryString("SELECT name FROM PROJECT WHERE proj_id=?", projID);
            if (name != null) {
                projects.put(projID, p = new Project(projID, name));
            }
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

    /** The event (EVENTDIC), or null. */
    public SBEvent getSBEvent(int evID) {
        return schemes.getSBEvent(evID);
    }

    /** Workspace: the event with dbEvent's id, created as a copy linked to dbEvent if missing. */
    public SBEvent fillSBEvent(SBEvent dbEvent) {
        return schemes.fillSBEvent(dbEvent);
    }

    /** The sequence stratigraphic surface (SURFACE), or null. */
    public Surface getSurface(int surfaceID) {
        return schemes.getSurface(surfaceID);
    }

    /** Workspace: the surface with dbSurface's id, created as a copy linked to dbSurface if missing. */
    public Surface fillSurface(Surface dbSurface) {
        return schemes.fillSurface(dbSurface);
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
     * Writes this workspace's data as XML: "&lt;StrataBugs&gt;" then users (those held and the analysts of the wells, found in
     * db), taxa (TaxonStore.writeXML), schemes and interps (SchemeStore.writeXML) and wells with the data types asked
     * (WellStore.writeXML). endDocument writes "&lt;/StrataBugs&gt;", close closes the writer (ChartManager passes false, false
     * and does both). files (parts to zip with the document) gets nothing: the data is all in the document.
     */
    public void writeXML(BufferedWriter out, Set<Integer> dataTypes, SBdb db, List<File> files, boolean endDocument, boolean close)
            throws IOException, SQLException, SBException {
        Map<Integer, Userdef> all = new java.util.TreeMap<>(users);
        for (Well w : wells.wells()) {
            for (AnalystHeader h : w.analystHeaders) {
                Userdef u = h.analystUsrid <= 0 || all.containsKey(h.analystUsrid) || db == null ? null : db.getUser(h.analystUsrid);
                if (u != null) {
                    all.put(u.getUsrID(), u);
                }
            }
        }
        out.write("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<StrataBugs>\n");
        for (Userdef u : all.values()) {
            SchemeStore.element(out, 3, "User", true, "UserID", u.getUsrID(), "Abr", u.getAbr(), "Name", u.getName(), "Priv", u.getPriv());
        }
        taxa.writeXML(out, 3);
        schemes.writeXML(out, 3);
        wells.writeXML(out, 3, dataTypes);
        if (endDocument) {
            out.write("</StrataBugs>\n");
        }
        if (close) {
            out.close();
        } else {
            out.flush();
        }
    }

    /**
     * Reads the data of a &lt;StrataBugs&gt; document written by writeXML into this workspace (users, taxa, schemes, interps,
     * wells), adding the data types found to dataTypes; errors on single objects go to exceptions.
     */
    public void parseXMLDocument(Document doc, Set<Integer> dataTypes, ZipFile zip, String fileName, int projID,
            List<SBException> exceptions) throws SBException, SQLException, ParseException, IOException {
        Element root = doc.getRootElement();
        if (!root.getName().equals("StrataBugs")) {
            throw new SBException(fileName + " is not a StrataBugs document");
        }
        for (Element e : root.getChildren("User")) {
            try {
                putUser(new Userdef(Integer.parseInt(e.getAttributeValue("UserID")), e.getAttributeValue("Abr"), e.getAttributeValue("Name"),
                        SchemeStore.attInt(e, "Priv", 1)));
            } catch (RuntimeException ex) {
                exceptions.add(new SBException("Cannot read User " + e.getAttributes() + ": " + ex.getMessage(), ex));
            }
        }
        taxa.parseXML(root, exceptions);
        schemes.parseXML(root, exceptions);
        wells.parseXML(root, dataTypes, exceptions);
    }

    /** The users held (workspace linking). */
    java.util.Collection<Userdef> users() {
        return users.values();
    }

    /**
     * Workspace: links each object (users, taxa, groups, sets, interps, schemes and their units, events, surfaces, composite
     * standards, age curves, log definitions, wells) to the database object with the same key, adding what db lacks (with its
     * data), puts the wells into project projID (0: none) and commits: ChartManager.copyToDb can then copy the templates
     * that use them.
     */
    public void linkToDatabase(SBdb db, int projID) throws SQLException, util.SBPermissionException {
        try {
            new WsLinker(this, db).link(projID);
            db.commit();
        } catch (SQLException | util.SBPermissionException | RuntimeException e) {
            db.doRollback();
            throw e;
        }
    }
}

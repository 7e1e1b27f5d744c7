package model3;

import com.stratadata.model3.Discipline;
import com.stratadata.model3.well.SectionType;
import com.stratadata.model3.well.analysis.Situation;
import com.stratadata.model3.well.sample.SampleType;
import com.stratadata.model3.well.curve.WellCurveService;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import model3.exception.SuppressedSQLException;
import util.SBException;
import util.SBObservable;

/**
 * A well (table WELLS) and its data, loaded lazily from the database when connected (samples, analyses, interpretations,
 * depth lists, lithology, curves, bathymetry, cores). Observers are told (arg: the changed object or its class) when data
 * changes.
 */
public class Well extends SBObservable {

    /** A cored interval and the depth shift applied to samples in it (table CORES well_id, top, base, shift). */
    public record Core(double top, double base, double shift) {
    }

    /** A casing shoe (table CASING well_id, depth, size): depth in metres, size as entered (e.g. 13 3/8"). */
    public record Casing(double depth, String size) {
    }

    /** A named depth marker (table MARKER well_id, depth, name). */
    public record Marker(double depth, String name) {
    }

    protected final SBdb db;
    protected final int wellID;
    protected final String wellName;
    protected final String wellCode;
    protected final char type;
    protected final char units;
    protected final double td;
    protected final WellHeader header;

    protected List<Sample> samples;
    protected boolean analysesLoaded;
    protected List<AnalystHeader> analystHeaders;
    protected final Map<Integer, WellInterp> interps = new LinkedHashMap<>();
    protected boolean interpsLoaded;
    protected List<Core> cores;
    protected List<Casing> casings;
    protected List<Marker> markers;
    protected TVDList tvdList;
    protected TWTList twtList;
    protected List<LithBase> lithIntervals;
    protected IPSBathy ipsBathy;
    protected final WellCurveService curveService = new WellCurveService(this);

    /**
     * @param type  WELLS.type: 'W' well, 'O' outcrop (depths shown negated), 'S' synthetic
     * @param units WELLS.units: depth units code ('M' metres, 'F' feet; see DepthUnits)
     */
    public Well(SBdb db, int wellID, String wellName, String wellCode, char type, char units, double td, WellHeader header) {
        this.db = db;
        this.wellID = wellID;
        this.wellName = wellName;
        this.wellCode = wellCode;
        this.type = type;
        this.units = units;
        this.td = td;
        this.header = header;
    }

    /** The data model the well belongs to. */
    public SBdb getDataModel() {
        return db;
    }

    public int getWellID() {
        return wellID;
    }

    /** Same as getWellID. */
    public int getID() {
        return wellID;
    }

    public String getWellName() {
        return wellName;
    }

    public String getWellCode() {
        return wellCode;
    }

    public char getType() {
        return type;
    }

    public SectionType getSectionType() {
        return SectionType.getType(type);
    }

    public char getWellUnits() {
        return units;
    }

    /** Total depth in metres (0 if unknown). */
    public double getTD() {
        return td;
    }

    public WellHeader getHeader() {
        return header;
    }

    // ---- samples and analyses ----

    /** The samples ordered by depth, loaded once (table SAMPLE). */
    public List<Sample> getSamples() throws SQLException {
        if (samples == null) {
            samples = new ArrayList<>();
            if (db.isConnected()) {
                Map<Integer, List<SampleLithologyUnit>> liths = new HashMap<>();
                WellStore.query(db, "SELECT l.* FROM SAMPLE_LITH l JOIN SAMPLE s ON s.sample_id=l.sample_id WHERE s.well_id=? "
                        + "ORDER BY l.pct DESC", rs -> liths.computeIfAbsent(rs.getInt("sample_id"), k -> new ArrayList<>())
                        .add(new SampleLithologyUnit(db.getLithdesc().getLithology(rs.getInt("lith_id")), rs.getInt("pct"))), wellID);
                WellStore.query(db, "SELECT * FROM SAMPLE WHERE well_id=?", rs -> {
                    int id = rs.getInt("sample_id");
                    samples.add(new Sample(db, id, wellID, units, WellStore.getDouble(rs, "top"), WellStore.getDouble(rs, "base"),
                            SampleType.getType(rs.getString("type")), rs.getString("descr"),
                            new SampleLithology(liths.getOrDefault(id, new ArrayList<>()))));
                }, wellID);
                samples.sort(Comparator.comparingDouble(Sample::getDepth));
                WellStore.query(db, "SELECT a.* FROM SAMPLE_AGE a JOIN SAMPLE s ON s.sample_id=a.sample_id WHERE s.well_id=?",
                        rs -> getSample(rs.getInt("sample_id")).putAge(rs.getInt("interp_id"), new Sample.SampleAge(rs.getDouble("age"),
                                WellStore.getDouble(rs, "age_below"), WellStore.getDouble(rs, "err_minus"),
                                WellStore.getDouble(rs, "err_plus"), rs.getString("comments"), rs.getInt("confidence"))), wellID);
            }
        }
        return samples;
    }

    /** The sample with this id; null if the well has none. */
    public Sample getSample(int sampleID) throws SQLException {
        return getSamples().stream().filter(s -> s.getSampleID() == sampleID).findFirst().orElse(null);
    }

    /** The samples ordered by their depth as drawn (getDepth(sample, corrDepths, corrCuttings)). */
    public List<Sample> getSamples(boolean corrDepths, boolean corrCuttings) throws SQLException {
        Map<Sample, Double> depths = new HashMap<>();
        for (Sample s : getSamples()) {
            depths.put(s, getDepth(s, corrDepths, corrCuttings));
        }
        List<Sample> l = new ArrayList<>(getSamples());
        l.sort((a, b) -> Double.compare(depths.get(a), depths.get(b)));
        return l;
    }

    /** Loads the analyses (SMPDTL with their TAXONOCC rows and ANALYST_HDR) of all samples, once. */
    public void loadAnalyses() throws SQLException {
        if (!analysesLoaded && db.isConnected()) {
            Map<Integer, AnalystHeader> hdrs = new LinkedHashMap<>();
            WellStore.query(db, "SELECT h.*, u.abr FROM ANALYST_HDR h LEFT JOIN USERDEF u ON u.user_id=h.analyst_id WHERE h.well_id=? "
                    + "ORDER BY h.disc_id, u.abr, h.analy_no", rs -> {
                int env = rs.getInt("envsch_id");
                hdrs.put(rs.getInt("hdr_id"), new AnalystHeader(Discipline.getDisc(rs.getString("disc_id")), rs.getInt("analyst_id"),
                        rs.getString("abr"), rs.getInt("analy_no"), rs.getInt("abnsch_id"), env == 0 ? null : env,
                        util.ColourUtils.getColour(rs.getString("colour"))));
            }, wellID);
            analystHeaders = new ArrayList<>(hdrs.values());
            Map<Integer, Smpdtl> analyses = new HashMap<>();
            WellStore.query(db, "SELECT d.* FROM SMPDTL d JOIN SAMPLE s ON s.sample_id=d.sample_id WHERE s.well_id=?", rs -> {
                Smpdtl d = new Smpdtl(rs.getInt("smpdtl_id"), getSample(rs.getInt("sample_id")), hdrs.get(rs.getInt("hdr_id")));
                d.barren = rs.getBoolean("barren");
                d.analysed = rs.getBoolean("analysed");
                d.coarse = rs.getFloat("coarse");
                d.medium = rs.getFloat("medium");
                d.fine = rs.getFloat("fine");
                d.weight = rs.getDouble("weight");
                d.proximal = rs.getInt("proximal");
                d.distal = rs.getInt("distal");
                d.label = rs.getString("label");
                d.comments = rs.getString("comments");
                d.updated = rs.getTimestamp("updated");
                d.sample.getSmpdtls().add(d);
                analyses.put(d.smpdtlID, d);
            }, wellID);
            WellStore.query(db, "SELECT o.* FROM TAXONOCC o JOIN SMPDTL d ON d.smpdtl_id=o.smpdtl_id JOIN SAMPLE s ON "
                    + "s.sample_id=d.sample_id WHERE s.well_id=?", rs -> {
                Smpdtl d = analyses.get(rs.getInt("smpdtl_id"));
                TaxonOcc o = new TaxonOcc(db.getTaxon(rs.getInt("spec_id")));
                o.specType = rs.getInt("spec_type_id");
                if (o.specType > 0) {
                    o.specTypeString = db.getSpeciesTypeService().getSpeciesType(o.specType).map(t -> t.description()).orElse("");
                }
                String sit = rs.getString("situation");
                o.situation = sit == null || sit.isBlank() ? Situation.INSITU : Situation.valueOf(sit.trim());
                o.identType = WellStore.code(rs.getString("ident_type"), ' ');
                o.questionable = rs.getBoolean("questionable");
                o.marker = rs.getBoolean("marker");
                o.outsideCount = rs.getBoolean("outside_count");
                o.coarse = rs.getInt("coarse");
                o.medium = rs.getInt("medium");
                o.fine = rs.getInt("fine");
                o.subAbund = java.util.Objects.requireNonNullElse(rs.getString("sub_abund"), "");
                o.comment = rs.getString("comments");
                o.imageSetID = rs.getInt("imageset_id");
                o.updated = rs.getTimestamp("updated");
                d.occurrences.add(o);
            }, wellID);
        }
        analysesLoaded = true;
    }

    /** The analyses of one discipline, all analysts (analyst null) or one (abbreviation), all analysis numbers (0) or one. */
    public List<Smpdtl> getAnalyses(Discipline disc, String analyst, int analyNo) throws SQLException {
        loadAnalyses();
        List<Smpdtl> l = new ArrayList<>();
        for (Sample s : getSamples()) {
            for (Smpdtl d : s.getSmpdtls()) {
                if (d.getDiscipline() == disc && (analyst == null || analyst.equalsIgnoreCase(d.getAnalystAbr()))
                        && (analyNo == 0 || analyNo == d.getAnalyNo())) {
                    l.add(d);
                }
            }
        }
        return l;
    }

    public List<AnalystHeader> getAnalystHeaders() throws SQLException {
        loadAnalyses();
        if (analystHeaders == null) {
            analystHeaders = new ArrayList<>();
        }
        return analystHeaders;
    }

    /** Abbreviations of the analysts with analyses of this discipline, each once. */
    public List<String> getAnalysts(Discipline disc) throws SQLException {
        return getAnalystHeaders().stream().filter(h -> h.getDiscipline() == disc).map(AnalystHeader::getAnalyst).distinct().toList();
    }

    /** Puts into taxa (by spec id) every taxon found in the analyses of discipline disc (analyst id, analysis number: 0 = all). */
    public void fillTaxonList(HashMap<Integer, Taxon> taxa, char disc, int analystID, int analyNo) throws SQLException {
        loadAnalyses();
        for (Sample s : getSamples()) {
            for (Smpdtl d : s.getSmpdtls()) {
                if (d.getDiscID() == disc && (analystID == 0 || d.getHeader().getAnalystUsrid() == analystID)
                        && (analyNo == 0 || d.getAnalyNo() == analyNo)) {
                    d.getOccurUnsorted().forEach(o -> taxa.putIfAbsent(o.getSpecID(), o.getTaxon()));
                }
            }
        }
    }

    /**
     * Sorts taxa by name, then (stable) downhole by the depth of their highest occurrence (sort 0) or uphole, deepest first,
     * by the depth of their lowest occurrence (sort 1), as PanelTaxon orders several wells; taxa absent from the well go last.
     * flags (situation flags shown) leaves out caved, reworked and contaminant occurrences, as the panel's track ranges do.
     */
    public void sortTaxonList(List<Taxon> taxa, Discipline disc, int sort, boolean flags) throws SQLException {
        Taxon.sort(taxa, Taxon.SortOrder.SORT_GENUS);
        if (sort == 0 || sort == 1) {
            Map<Taxon, Double> depths = new HashMap<>();
            for (Taxon t : taxa) {
                double d = getEndSampleDepth(t.getSpecID(), disc, sort, flags);
                depths.put(t, sort == 1 ? -d : d);
            }
            taxa.sort(Comparator.comparingDouble(depths::get));
        }
    }

    /** Depth of the highest (sort 0) or lowest (sort 1) sample where the taxon occurs; flags as sortTaxonList. NaN if none. */
    public double getEndSampleDepth(int specID, Discipline disc, int sort, boolean flags) throws SQLException {
        double end = Double.NaN;
        for (Smpdtl d : getAnalyses(disc, null, 0)) {
            for (TaxonOcc o : d.occurrences) {
                double z = d.sample.getDepth();
                if (o.getSpecID() == specID && !(flags && (o.getCaved() || o.getReworked() || o.getContamination()))
                        && (Double.isNaN(end) || (sort == 1 ? z > end : z < end))) {
                    end = z;
                }
            }
        }
        return end;
    }

    // ---- depths ----

    /**
     * Depth of a sample as drawn. Depth correction (chart options correctDepths / correctCuttings) moves a sample by the shift
     * of the cored interval (CORES) it lies in: correctDepths corrects every sample, correctCuttings only cuttings
     * (SampleType.correctDepth); samples outside cores keep their depth.
     */
    public double getDepth(Sample sample, boolean correctDepths, boolean correctCuttings) throws SQLException {
        double d = sample.getDepth();
        return sample.getType() != null && sample.getType().correctDepth(correctDepths, correctCuttings) ? getCorrectedDepth(d) : d;
    }

    /** The depth shifted by the core it falls in (cores: table CORES); unchanged outside cores. */
    public double getCorrectedDepth(double depth) throws SQLException {
        for (Core c : getCores()) {
            if (depth >= c.top() && depth <= c.base()) {
                return depth + c.shift();
            }
        }
        return depth;
    }

    public List<Core> getCores() throws SQLException {
        if (cores == null) {
            cores = rows("SELECT * FROM CORES WHERE well_id=? ORDER BY \"TOP\"",
                    rs -> new Core(rs.getDouble("top"), rs.getDouble("base"), rs.getDouble("shift")));
        }
        return cores;
    }

    /** The casing shoes by depth (table CASING). */
    public List<Casing> getCasings() throws SQLException {
        if (casings == null) {
            casings = rows("SELECT depth, size FROM CASING WHERE well_id=? ORDER BY depth", rs -> new Casing(rs.getDouble(1), rs.getString(2)));
        }
        return casings;
    }

    /** The depth markers by depth (table MARKER). */
    public List<Marker> getMarkers() throws SQLException {
        if (markers == null) {
            markers = rows("SELECT depth, name FROM MARKER WHERE well_id=? ORDER BY depth", rs -> new Marker(rs.getDouble(1), rs.getString(2)));
        }
        return markers;
    }

    /** The rows of sql (? = this well) read by row; none in a workspace. */
    private <T> List<T> rows(String sql, SchemeStore.Row<T> row) throws SQLException {
        return db.isConnected() ? SchemeStore.list(db, sql, row, wellID) : new ArrayList<>();
    }

    /** The sample whose drawn depth is nearest to depth, within tolerance; null if none. */
    public Sample getSampleNearest(float depth, float tolerance, boolean correctDepths, boolean correctCuttings) throws SQLException {
        Sample best = null;
        double bestDist = tolerance;
        for (Sample s : getSamples()) {
            double dist = Math.abs(getDepth(s, correctDepths, correctCuttings) - depth);
            if (dist <= bestDist) {
                best = s;
                bestDist = dist;
            }
        }
        return best;
    }

    /** The measured/true vertical depth list (table TVD well_id, md, tvd); null if the well has none. */
    public TVDList getTVDlist(boolean reload) throws SQLException {
        if ((tvdList == null || reload) && db.isConnected()) {
            List<TVDepth> l = rows("SELECT md, tvd FROM TVD WHERE well_id=? ORDER BY md", rs -> new TVDepth(rs.getDouble(1), rs.getDouble(2)));
            tvdList = l.isEmpty() ? null : new TVDList(l);
        }
        return tvdList;
    }

    /** The depth/two-way-time list (table TWT well_id, md, twt); null if the well has none. */
    public TWTList getTWTlist() throws SQLException {
        if (twtList == null && db.isConnected()) {
            List<TWTDepth> l = rows("SELECT md, twt FROM TWT WHERE well_id=? ORDER BY md", rs -> new TWTDepth(rs.getDouble(1), rs.getDouble(2)));
            twtList = l.isEmpty() ? null : new TWTList(l);
        }
        return twtList;
    }

    /** Interpreted lithology intervals (table LITHINT), top down. */
    public List<LithBase> getLithIntervals() throws SQLException {
        if (lithIntervals == null) {
            lithIntervals = new ArrayList<>();
            if (db.isConnected()) {
                // one row per lithology; consecutive rows with the same top and base make one interval
                WellStore.query(db, "SELECT * FROM LITHINT WHERE well_id=? ORDER BY \"TOP\", base, pct DESC", rs -> {
                    double top = rs.getDouble("top"), base = rs.getDouble("base");
                    LithBase last = lithIntervals.isEmpty() ? null : lithIntervals.get(lithIntervals.size() - 1);
                    if (last == null || last.top != top || last.base != base) {
                        last = new LithInterval(top, base, new ArrayList<>(), rs.getString("qualifier"), rs.getInt("grain_size"),
                                rs.getString("dunham"));
                        lithIntervals.add(last);
                    }
                    ((LithInterval) last).getLithology().add(new SampleLithologyUnit(db.getLithdesc().getLithology(rs.getInt("lith_id")),
                            rs.getInt("pct")));
                }, wellID);
            }
        }
        return lithIntervals;
    }

    public WellCurveService getCurveService() {
        return curveService;
    }

    /** IPS palaeo-bathymetry of the well (table IPSBATHY); empty if none. */
    public IPSBathy getIPSBathy() throws SQLException {
        if (ipsBathy == null) {
            ipsBathy = new IPSBathy(rows("SELECT * FROM IPSBATHY WHERE well_id=? ORDER BY depth", rs -> new IPSBathy.IPSBathyDepth(
                    rs.getDouble("depth"), rs.getDouble("bath"), rs.getDouble("bavg"), rs.getFloat("blw"), rs.getInt("bno"))));
        }
        return ipsBathy;
    }

    // ---- interpretations ----

    /** All interpretations of the well (one per INTERP version with data for it), loaded once. */
    public void loadInterps() throws SQLException {
        if (!interpsLoaded && db.isConnected()) {
            for (int id : rows("SELECT interp_id FROM LOC WHERE well_id=?1 UNION SELECT interp_id FROM WELLEVENT WHERE well_id=?1 "
                    + "UNION SELECT interp_id FROM IGD_INTERVAL WHERE well_id=?1 UNION SELECT interp_id FROM IGD_ENV WHERE well_id=?1 "
                    + "UNION SELECT interp_id FROM SQPICK WHERE well_id=?1 UNION SELECT interp_id FROM INTCOM WHERE well_id=?1 ORDER BY 1",
                    rs -> rs.getInt(1))) {
                InterpHdr hdr = db.getInterp(id);
                if (hdr != null) {
                    getAddInterp(hdr);
                }
            }
        }
        interpsLoaded = true;
    }

    /** Loads the data (LOC, events, intervals, environments, picks, comments) of an interpretation of this well, once (none if null). */
    public void loadInterp(WellInterp interp) throws SQLException, SBException {
        if (interp != null) {
            interp.load();
        }
    }

    /** The interpretation of this well for interp id (created empty if the version exists but has no data yet). */
    public WellInterp getInterp(int interpID) throws SBException {
        WellInterp wi = interps.get(interpID);
        if (wi == null) {
            InterpHdr hdr;
            try {
                hdr = db.getInterp(interpID);
            } catch (SQLException e) {
                throw new SBException("Cannot read interpretation " + interpID, e);
            }
            if (hdr == null) {
                throw new SBException("No interpretation with id " + interpID);
            }
            wi = getAddInterp(hdr);
        }
        return wi;
    }

    /** The interpretation of this well for the header, created if missing. */
    public WellInterp getAddInterp(InterpHdr hdr) {
        return interps.computeIfAbsent(hdr.getInterpID(), id -> new WellInterp(this, hdr));
    }

    public Iterator<WellInterp> getInterpIterator() {
        try {
            loadInterps();
        } catch (SQLException e) {
            throw SuppressedSQLException.withoutRollback(e);
        }
        return interps.values().iterator();
    }

    public boolean hasInterpLoaded(int interpID) {
        WellInterp wi = interps.get(interpID);
        return wi != null && wi.isLoaded();
    }

    /** Tells the observers that data changed (arg: the changed object, or the class of the changed data). */
    public void fireChanged(Object arg) {
        setChanged();
        notifyObservers(arg);
    }

    @Override
    public String toString() {
        return wellName;
    }
}

package model3;

import com.stratadata.model3.Discipline;
import com.stratadata.model3.well.SectionType;
import com.stratadata.model3.well.curve.WellCurveService;
import java.sql.SQLException;
import java.util.ArrayList;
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
                // TODO fill: WellStore.loadSamples(this): SAMPLE rows of the well ordered by depth, with SAMPLE_LITH and SAMPLE_AGE
            }
        }
        return samples;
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
            // TODO fill: WellStore.loadAnalyses(this): analyst headers, then each sample's Smpdtl list with occurrences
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
     * Sorts taxa by the depth of their highest (sort 0) or lowest (sort 1) occurrence in this well's analyses of the
     * discipline; flags false ignores caved, reworked and contaminant occurrences.
     */
    public void sortTaxonList(List<Taxon> taxa, Discipline disc, int sort, boolean flags) throws SQLException {
        Map<Taxon, Double> depths = new HashMap<>();
        for (Taxon t : taxa) {
            depths.put(t, getEndSampleDepth(t.getSpecID(), disc, sort, flags));
        }
        taxa.sort((a, b) -> Double.compare(depths.get(a), depths.get(b)));
    }

    /** Depth of the highest (sort 0) or lowest (sort 1) sample where the taxon occurs; flags as sortTaxonList. NaN if none. */
    public double getEndSampleDepth(int specID, Discipline disc, int sort, boolean flags) throws SQLException {
        // TODO fill: scan getAnalyses(disc, null, 0) for occurrences of specID (skip caved/reworked/contaminant unless flags), min/max sample depth
        return Double.NaN;
    }

    // ---- depths ----

    /** Depth of a sample as drawn: corrected (getCorrectedDepth) when its type asks for it under these settings. */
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
            cores = new ArrayList<>();
            if (db.isConnected()) {
                // TODO fill: SELECT top,base,shift FROM CORES WHERE well_id=? ORDER BY top
            }
        }
        return cores;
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
            // TODO fill: load TVD rows ordered by md into a TVDList (null if none)
        }
        return tvdList;
    }

    /** The depth/two-way-time list (table TWT well_id, md, twt); null if the well has none. */
    public TWTList getTWTlist() throws SQLException {
        if (twtList == null && db.isConnected()) {
            // TODO fill: load TWT rows ordered by md into a TWTList (null if none)
        }
        return twtList;
    }

    /** Interpreted lithology intervals (table LITHINT), top down. */
    public List<LithBase> getLithIntervals() throws SQLException {
        if (lithIntervals == null) {
            lithIntervals = new ArrayList<>();
            if (db.isConnected()) {
                // TODO fill: SELECT top,base,lith_id,pct,qualifier,grain_size FROM LITHINT WHERE well_id=? ORDER BY top -> LithInterval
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
            ipsBathy = new IPSBathy(new ArrayList<>());
            if (db.isConnected()) {
                // TODO fill: SELECT depth,bath,bavg,blw,bno FROM IPSBATHY WHERE well_id=? ORDER BY depth
            }
        }
        return ipsBathy;
    }

    // ---- interpretations ----

    /** All interpretations of the well (one per INTERP version with data for it), loaded once. */
    public void loadInterps() throws SQLException {
        if (!interpsLoaded && db.isConnected()) {
            // TODO fill: the distinct interp_id of this well in LOC, WELLEVENT, IGD_INTERVAL, IGD_ENV, SQPICK, INTCOM -> getAddInterp
        }
        interpsLoaded = true;
    }

    /** Loads the data (LOC, events, intervals, environments, picks, comments) of an interpretation of this well, once. */
    public void loadInterp(WellInterp interp) throws SQLException, SBException {
        interp.load();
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

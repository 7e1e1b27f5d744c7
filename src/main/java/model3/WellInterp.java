package model3;

import com.stratadata.model3.wellinterp.LOCNode;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import javax.swing.undo.UndoableEdit;
import util.SBException;
import util.SBObservable;

/**
 * One interpretation (version) of a well: its age model (LOC), events, sequence picks, zone and environment intervals and
 * interval comments. Loaded once from the database when connected (load()); filled from a database interp in a workspace.
 * Observers are told when the data changes.
 */
public class WellInterp extends SBObservable {

    private final Well well;
    private final InterpHdr header;
    private boolean loaded;
    private LOC loc;
    private final List<WellEvent> events = new ArrayList<>();
    private final List<SQPick> sqPicks = new ArrayList<>();
    private final List<IGDIntervalZone> zones = new ArrayList<>();
    private final List<IGDIntervalEnv> envs = new ArrayList<>();
    private final List<Intcom> intcoms = new ArrayList<>();

    public WellInterp(Well well, InterpHdr header) {
        this.well = well;
        this.header = header;
    }

    public Well getWell() {
        return well;
    }

    public InterpHdr getHeader() {
        return header;
    }

    public boolean isLoaded() {
        return loaded;
    }

    /** Loads all the data of this interpretation once (connected; a workspace interp counts as loaded). */
    void load() throws SQLException, SBException {
        if (!loaded && well.getDataModel().isConnected()) {
            loadLOC(well.getWellID());
            // TODO fill: WELLEVENT (with EVENTDIC via SchemeStore), SQPICK (SURFACE), IGD_INTERVAL, IGD_ENV, INTCOM rows of
            //  (well_id, interp_id); samples through well.getSamples() by sample_id
        }
        loaded = true;
    }

    /** Loads the age model (LOC and LOC_NODE rows of the well and this interp); none: getLOC() stays null. */
    public void loadLOC(int wellID) throws SQLException, SBException {
        if (loc == null && well.getDataModel().isConnected()) {
            // TODO fill: SELECT agecurve_id,colour,line_width FROM LOC WHERE well_id=? AND interp_id=?; nodes from LOC_NODE by depth
        }
    }

    /** The age model; null if the interpretation has none. */
    public LOC getLOC() {
        return loc;
    }

    /**
     * Moves a node of the age model (and its boundary code), stores it (UPDATE LOC_NODE, commit) and tells the observers.
     * Returns the edit that undoes it.
     */
    public UndoableEdit updateLOCNode(LOCNode node, double depth, double age, int bnd, int wellID) throws SQLException, SBException {
        // TODO fill: as documented (AbstractUndoableEdit restoring the old values)
        throw new UnsupportedOperationException("TODO");
    }

    /** Moves the disconformity at oldDepth (its two nodes) to newDepth, stored and undoable as updateLOCNode. */
    public UndoableEdit updateLOCDisconf(float oldDepth, float newDepth, int wellID) throws SQLException, SBException {
        // TODO fill: as documented
        throw new UnsupportedOperationException("TODO");
    }

    public List<WellEvent> getEvents() {
        return events;
    }

    public List<SQPick> getSQPicks() {
        return sqPicks;
    }

    /** The pick at the sample; null if none. */
    public SQPick getSQPick(Sample sample) {
        return sqPicks.stream().filter(p -> p.getSample() == sample).findFirst().orElse(null);
    }

    public List<IGDIntervalEnv> getEnvs() {
        return envs;
    }

    /** The environment scheme of the intervals (of the first one); null if there are none. */
    public EnvScheme getEnvScheme() throws SQLException {
        return envs.isEmpty() ? null : well.getDataModel().getEnvScheme(envs.get(0).getSchID());
    }

    /** The zones of an IGD type, top down. */
    public List<IGDIntervalZone> getIGDList(int igdType) {
        return zones.stream().filter(z -> z.getIGDType() == igdType).toList();
    }

    /** The zones of an IGD type in one scheme, top down. */
    public List<IGDIntervalZone> getIGDList(int igdType, int schID) {
        return zones.stream().filter(z -> z.getIGDType() == igdType && z.getSchID() == schID).toList();
    }

    /** As getIGDList(igdType, schID); sorted: ordered by top sample depth. */
    public List<IGDIntervalZone> getIGDList(int igdType, int schID, boolean sorted) {
        List<IGDIntervalZone> l = new ArrayList<>(getIGDList(igdType, schID));
        if (sorted) {
            l.sort((a, b) -> Double.compare(a.getTopSample().getDepth(), b.getTopSample().getDepth()));
        }
        return l;
    }

    /** The zones of an IGD type in one scheme whose upper unit's hierarchy level is between minHier and maxHier. */
    public List<IGDIntervalZone> getIGDList(int igdType, int schID, int minHier, int maxHier) throws SQLException {
        // TODO fill: filter getIGDList(igdType, schID) by the scheme's findUnitBase(uppZone).getHier() (keep zones with no unit)
        return getIGDList(igdType, schID);
    }

    /** The schemes used by the zones of an IGD type. */
    public Set<IGDScheme> getIGDSchemes(int igdType) throws SQLException {
        Set<IGDScheme> s = new LinkedHashSet<>();
        for (IGDIntervalZone z : getIGDList(igdType)) {
            IGDScheme sch = well.getDataModel().getIGDScheme(z.getSchID());
            if (sch != null) {
                s.add(sch);
            }
        }
        return s;
    }

    /** The interval comments of an IGD type, top down. */
    public List<Intcom> getIntcoms(int igdType) {
        return intcoms.stream().filter(c -> c.getIGDType() == igdType).toList();
    }

    // ---- workspace fills: copies of database data into this (workspace) interp of ws well ----

    /** Adds copies of the environment intervals (their samples copied into wsWell when addSamples). */
    public void fillEnvs(WsWell wsWell, List<IGDIntervalEnv> dbEnvs, boolean addSamples) {
        // TODO fill: map each sample to the wsWell sample with the same id (copy it if addSamples), add new IGDIntervalEnv; env scheme via ws
    }

    /** Copies the age model of a database interp. */
    public void fillLOC(WellInterp dbInterp) {
        // TODO fill: loc = copy of dbInterp.getLOC() (nodes), null if it has none; fill its age curve into the workspace
    }

    /** Adds copies of the zones (samples as fillEnvs; schemes filled into the workspace). */
    public void fillIntervals(WsWell wsWell, boolean addSamples, IGDIntervalZone[] dbZones) {
        // TODO fill: as documented
    }

    /** Adds copies of the sequence picks (samples as fillEnvs; surfaces copied). */
    public void fillWorkspace(WsWell wsWell, boolean addSamples, SQPick[] dbPicks) {
        // TODO fill: as documented
    }

    /** Adds copies of the events (samples as fillEnvs; SBEvents and their taxa copied). */
    public void fillEvents(WsWell wsWell, boolean addSamples, WellEvent[] dbEvents) {
        // TODO fill: as documented
    }

    /** Tells the observers that the data changed. */
    public void fireChanged(Object arg) {
        setChanged();
        notifyObservers(arg);
    }

    @Override
    public String toString() {
        return header.toString();
    }
}

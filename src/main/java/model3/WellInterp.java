/*
 * Keeps the data of one well interpretation in in-memory lists ordered top-down by sample depth.
 * The lists are filled in three ways. load() reads the database tables once when connected. The
 * fill methods copy objects of a database interp into a workspace interp, and the identity set
 * filled stops any source object from being copied twice. parseXML reads back what writeXML wrote.
 * Age-model nodes change only through updateLOCNode and updateLOCDisconf, which call moveNodes to
 * write, commit, re-sort and notify observers, and which return NodeEdit objects that replay the
 * move for undo and redo.
 */
package model3;

import com.stratadata.model3.Discipline;
import com.stratadata.model3.event.EventType;
import com.stratadata.model3.scheme.Confidence;
import com.stratadata.model3.wellinterp.DuplicateNodeException;
import com.stratadata.model3.wellinterp.LOCNode;
import java.awt.Color;
import java.io.BufferedWriter;
import java.io.IOException;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import javax.swing.undo.AbstractUndoableEdit;
import javax.swing.undo.UndoableEdit;
import model3.exception.SuppressedSQLException;
import org.jdom2.Element;
import util.ColourUtils;
import util.SBException;
import util.SBObservable;
import util.SBPermissionException;

/**
 * One interpretation (version) of a well: its age model (LOC), events, sequence picks, zone and environment intervals and
 * interval comments. Loaded once from the database when connected (load()); filled from a database interp in a workspace.
 * Observers are told when the data changes.
 */
public class WellInterp extends SBObservable {

    private final Well well;
    private final InterpHdr header;
    /**
     * Set at the end of load() even when nothing was read, so a disconnected interp also counts as
     * loaded and is never read again.
     */
    private boolean loaded;
    /**
     * Null until loadLOC finds a LOC row, fillLOC copies one or parseXML reads one.
     */
    private LOC loc;
    private final List<WellEvent> events = new ArrayList<>();
    private final List<SQPick> sqPicks = new ArrayList<>();
    private final List<IGDIntervalZone> zones = new ArrayList<>();
    private final List<IGDIntervalEnv> envs = new ArrayList<>();
    /**
     * Interval comments are the one list that sortByDepth leaves alone; it is ordered by top depth
     * in SQL or in fillIntcoms.
     */
    private final List<Intcom> intcoms = new ArrayList<>();
    /** The database objects already copied into this workspace interp. */
    private final Set<Object> filled = Collections.newSetFromMap(new IdentityHashMap<>());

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
        SBdb db = well.getDataModel();
        // Skipped when already loaded or when disconnected; in both cases loaded still ends up
        // true below.
        if (!loaded && db.isConnected()) {
            // The age model is read first. loadLOC does nothing if loc is already set.
            loadLOC(well.getWellID());
            // Rows are matched to samples through this id map, built once, instead of a search of
            // the sample list for each row.
            Map<Integer, Sample> smp = samplesByID();
            SchemeStore st = db.schemeStore();
            // Every query below binds the same two parameters to the same WHERE clause.
            Object[] key = {well.getWellID(), header.getInterpID()};
            String where = " WHERE well_id=? AND interp_id=?";
            // A row whose event id or sample id does not resolve yields null instead of a
            // WellEvent.
            events.addAll(SchemeStore.list(db, "SELECT * FROM WELLEVENT" + where, rs -> {
                SBEvent e = st.getSBEvent(rs.getInt("ev_id"));
                Sample x = smp.get(rs.getInt("sample_id"));
                return e == null || x == null ? null : new WellEvent(e, EventType.valueOf(rs.getString("ev_type")), x,
                        Discipline.getDisc(rs.getString("disc_id")), Confidence.getConfidence(rs.getInt("confidence")),
                        WellStore.getDouble(rs, "err_minus"), WellStore.getDouble(rs, "err_plus"), rs.getString("qualifier"), rs.getString("comments"));
            }, key));
            sqPicks.addAll(SchemeStore.list(db, "SELECT * FROM SQPICK" + where, rs -> {
                Surface f = st.getSurface(rs.getInt("surface_id"));
                Sample x = smp.get(rs.getInt("sample_id"));
                return f == null || x == null ? null : new SQPick(f, x, rs.getInt("bnd"), rs.getBoolean("observed"));
            }, key));
            zones.addAll(SchemeStore.list(db, "SELECT * FROM IGD_INTERVAL" + where, rs -> {
                Sample t = smp.get(rs.getInt("top_sample_id")), b = smp.get(rs.getInt("base_sample_id"));
                return t == null || b == null ? null : new IGDIntervalZone(rs.getInt("igd_type"), rs.getInt("sch_id"), t, b, rs.getInt("upp_zone"),
                        rs.getInt("low_zone"), rs.getString("upp_inf"), rs.getString("low_inf"), rs.getBoolean("q_upp"), rs.getBoolean("q_low"),
                        rs.getInt("top_bnd"), rs.getInt("base_bnd"));
            }, key));
            envs.addAll(SchemeStore.list(db, "SELECT * FROM IGD_ENV" + where, rs -> {
                Sample t = smp.get(rs.getInt("top_sample_id")), b = smp.get(rs.getInt("base_sample_id"));
                return t == null || b == null ? null : new IGDIntervalEnv(rs.getInt("sch_id"), t, b, rs.getInt("up"), rs.getInt("lp"),
                        rs.getInt("ud"), rs.getInt("ld"), rs.getInt("qual"));
            }, key));
            // Interval comments hold plain depths, not samples, so they need no sample lookup and
            // arrive ordered by top from SQL.
            intcoms.addAll(SchemeStore.list(db, "SELECT * FROM INTCOM" + where + " ORDER BY top", rs -> new Intcom(rs.getInt("igd_type"),
                    rs.getDouble("top"), rs.getDouble("base"), rs.getString("comments")), key));
            // One sort after all the adds puts each sample-based list top-down, whatever the row
            // order was.
            sortByDepth();
        }
        loaded = true;
    }

    /** The well's samples by id. */
    private Map<Integer, Sample> samplesByID() throws SQLException {
        // If two samples share an id, the later one in the well's list wins.
        Map<Integer, Sample> m = new HashMap<>();
        well.getSamples().forEach(x -> m.put(x.getSampleID(), x));
        return m;
    }

    /** Puts events, picks and intervals in top-down order (by the depth of their (top) sample). */
    private void sortByDepth() {
        // Ties keep their current relative order, since List.sort is stable.
        events.sort(Comparator.comparingDouble(e -> e.getSample().getDepth()));
        sqPicks.sort(Comparator.comparingDouble(p -> p.getSample().getDepth()));
        zones.sort(Comparator.comparingDouble(z -> z.getTopSample().getDepth()));
        envs.sort(Comparator.comparingDouble(z -> z.getTopSample().getDepth()));
    }

    /** Loads the age model (LOC and LOC_NODE rows of the well and this interp); none: getLOC() stays null. */
    public void loadLOC(int wellID) throws SQLException, SBException {
        SBdb db = well.getDataModel();
        // Runs once. A loaded loc or a disconnected database returns at once.
        if (loc == null && db.isConnected()) {
            // The line width falls back to 1 when the stored width is not positive, and the colour
            // to black when getColour gives null.
            List<LOC> l = SchemeStore.list(db, "SELECT agecurve_id,colour,line_width FROM LOC WHERE well_id=? AND interp_id=?",
                    rs -> new LOC(db, wellID, header.getInterpID(), rs.getInt(1), Optional.ofNullable(ColourUtils.getColour(rs.getString(2)))
                            .orElse(Color.BLACK), rs.getFloat(3) > 0 ? rs.getFloat(3) : 1), wellID, header.getInterpID());
            // Without a LOC row, loc stays null and the nodes are never read.
            if (l.isEmpty()) {
                return;
            }
            // at a disconformity the upper node (carrying the disconformable boundary) comes first
            for (LOCNode n : SchemeStore.list(db, "SELECT depth,age,bnd FROM LOC_NODE WHERE well_id=? AND interp_id=? "
                    + "ORDER BY depth, CASE WHEN bnd IN (4,5) THEN 0 ELSE 1 END, age", rs -> new LOCNode(rs.getDouble(1), rs.getDouble(2),
                    rs.getInt(3)), wellID, header.getInterpID())) {
                // If there are several LOC rows, only the first receives the nodes, added in the
                // SQL order.
                try {
                    l.get(0).addNode(n.getDepth(), n.getAge(), n.getBnd());
                } catch (DuplicateNodeException e) {
                    // The duplicate error is rethrown with the well and interp ids. loc is left
                    // unassigned, so a later call tries again.
                    throw new SBException(e.getMessage() + " (well " + wellID + ", interp " + header.getInterpID() + ")", e);
                }
            }
            // Assigned only after every node was added, so a failure part-way leaves loc null.
            loc = l.get(0);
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
        // Counts the other nodes within LOC.EPS of the new depth. One such node is allowed (the
        // partner of a disconformity); two would make three nodes at one depth. Example: nodes
        // already at 1200 and 1200 give a count of 2, and the move is rejected.
        long same = loc.getNodes().stream().filter(n -> n != node && Math.abs(n.getDepth() - depth) < LOC.EPS).count();
        if (same > 1) {
            // Only the message of the DuplicateNodeException is kept, not the exception.
            throw new SBException(new DuplicateNodeException(depth).getMessage());
        }
        // Old and new values are single-row {depth, age, bnd} arrays, the shape moveNodes and
        // NodeEdit take. bnd travels as a double and is cast back to int.
        double[][] was = {{node.getDepth(), node.getAge(), node.getBnd()}};
        double[][] to = {{depth, age, bnd}};
        moveNodes(new LOCNode[] {node}, to, wellID);
        // The edit is built only after moveNodes returns, so a failed move throws before any edit
        // exists.
        return new NodeEdit(new LOCNode[] {node}, was, to, wellID);
    }

    /**
     * Moves the disconformity nearest oldDepth (its two nodes, within 1 m) to newDepth, which must lie between the nodes above
     * and below it; stored and undoable as updateLOCNode.
     */
    public UndoableEdit updateLOCDisconf(float oldDepth, float newDepth, int wellID) throws SQLException, SBException {
        // Without an age model the list is empty, so the search finds nothing and the call throws.
        List<LOCNode> n = loc == null ? List.of() : loc.getNodes();
        int best = -1;
        // A disconformity is two consecutive nodes less than LOC.EPS apart, and i is the second of
        // the pair. Among pairs within 1 m of oldDepth the nearest wins: with pairs at 1199.5 and
        // 1200.2 and oldDepth 1200, the one at 1200.2 is chosen (0.2 < 0.5).
        for (int i = 1; i < n.size(); i++) {
            if (n.get(i).getDepth() - n.get(i - 1).getDepth() < LOC.EPS && Math.abs(n.get(i).getDepth() - oldDepth) < 1
                    && (best < 0 || Math.abs(n.get(i).getDepth() - oldDepth) < Math.abs(n.get(best).getDepth() - oldDepth))) {
                best = i;
            }
        }
        if (best < 0) {
            throw new SBException("No disconformity at depth " + oldDepth);
        }
        // The pair is n[best-1], n[best]. The new depth must lie strictly between n[best-2] and
        // n[best+1], and a pair at either end of the list has no bound on that side. Example:
        // nodes at 1000, 1200, 1200, 1400 give best 2; a new depth of 1300 passes, while 1000 or
        // 1400 fails.
        if (best > 1 && newDepth <= n.get(best - 2).getDepth() || best < n.size() - 1 && newDepth >= n.get(best + 1).getDepth()) {
            throw new SBException("A disconformity cannot be moved past the nodes above and below it");
        }
        // best is at least 1 whenever a pair was found, so best-1 is a valid index.
        LOCNode[] nodes = {n.get(best - 1), n.get(best)};
        double[][] was = new double[2][], to = new double[2][];
        for (int i = 0; i < 2; i++) {
            was[i] = new double[] {nodes[i].getDepth(), nodes[i].getAge(), nodes[i].getBnd()};
            // Only the depth changes; each node keeps its age and boundary code.
            to[i] = new double[] {newDepth, nodes[i].getAge(), nodes[i].getBnd()};
        }
        moveNodes(nodes, to, wellID);
        return new NodeEdit(nodes, was, to, wellID);
    }

    /** Sets nodes[i] to values[i] {depth, age, bnd}, in the database too when connected (committed), and tells the observers. */
    private void moveNodes(LOCNode[] nodes, double[][] values, int wellID) throws SQLException {
        // When disconnected, only the in-memory nodes change.
        SBdb db = well.getDataModel();
        if (db.isConnected()) {
            try {
                for (int i = 0; i < nodes.length; i++) {
                    // Rows are found by their current depth and age, which are read before the set
                    // loop below changes them. If the nodes were set first, this WHERE clause
                    // would miss.
                    SchemeStore.update(db, "UPDATE LOC_NODE SET depth=?, age=?, bnd=? WHERE well_id=? AND interp_id=? AND depth=? AND age=?",
                            values[i][0], values[i][1], (int) values[i][2], wellID, header.getInterpID(), nodes[i].getDepth(), nodes[i].getAge());
                }
                // One commit covers every row, so both nodes of a disconformity are stored
                // together or rolled back together.
                db.commit();
            } catch (SQLException e) {
                // The update loop throws before the set loop runs, so after a rollback the
                // in-memory nodes are unchanged.
                db.doRollback();
                throw e;
            }
        }
        for (int i = 0; i < nodes.length; i++) {
            nodes[i].set(values[i][0], values[i][1], (int) values[i][2]);
        }
        // Re-sorting restores the depth order that the neighbour indexes in updateLOCDisconf
        // depend on.
        loc.sortNodes();
        fireChanged(loc);
    }

    /** Undoes and redoes a move of LOC nodes. */
    private class NodeEdit extends AbstractUndoableEdit {
        private final LOCNode[] nodes;
        private final double[][] was, to;
        private final int wellID;

        NodeEdit(LOCNode[] nodes, double[][] was, double[][] to, int wellID) {
            this.nodes = nodes;
            this.was = was;
            this.to = to;
            this.wellID = wellID;
        }

        @Override
        public void undo() {
            // super.undo() throws if the edit cannot be undone now, which happens before any node
            // moves.
            super.undo();
            move(was);
        }

        @Override
        public void redo() {
            super.redo();
            move(to);
        }

        private void move(double[][] values) {
            try {
                moveNodes(nodes, values, wellID);
            } catch (SQLException e) {
                // undo and redo cannot throw checked exceptions, so the SQL error is wrapped in an
                // unchecked one. moveNodes has already rolled back by this point.
                throw SuppressedSQLException.withoutRollback(e);
            }
        }

        @Override
        public String getPresentationName() {
            return "Depth/age curve change";
        }
    }

    public List<WellEvent> getEvents() {
        return events;
    }

    public List<SQPick> getSQPicks() {
        return sqPicks;
    }

    /** The pick at the sample; null if none. */
    public SQPick getSQPick(Sample sample) {
        // Samples are matched by identity, so the argument must be the instance from this well's
        // list. Of several picks at one sample, the first is returned.
        return sqPicks.stream().filter(p -> p.getSample() == sample).findFirst().orElse(null);
    }

    public List<IGDIntervalEnv> getEnvs() {
        return envs;
    }

    /** The environment scheme of the intervals (of the first one); null if there are none. */
    public EnvScheme getEnvScheme() throws SQLException {
        // Only the first interval's scheme id is looked up.
        return envs.isEmpty() ? null : well.getDataModel().getEnvScheme(envs.get(0).getSchID());
    }

    /** The zones of an IGD type, top down. */
    public List<IGDIntervalZone> getIGDList(int igdType) {
        // Stream.toList gives an unmodifiable list, in the order of zones, which sortByDepth keeps
        // top-down.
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
            // The sort works on a copy, so the shared zones list is left untouched.
            l.sort((a, b) -> Double.compare(a.getTopSample().getDepth(), b.getTopSample().getDepth()));
        }
        return l;
    }

    /** The zones of an IGD type in one scheme whose upper unit's hierarchy level is between minHier and maxHier. */
    public List<IGDIntervalZone> getIGDList(int igdType, int schID, int minHier, int maxHier) throws SQLException {
        IGDScheme sch = well.getDataModel().getIGDScheme(schID);
        List<IGDIntervalZone> l = new ArrayList<>();
        for (IGDIntervalZone z : getIGDList(igdType, schID)) {
            // A missing scheme or unit keeps the zone; only a found unit whose level is outside
            // the inclusive range drops it. With 2..3, a unit at level 4 is dropped and an unknown
            // unit is kept.
            IGDUnitBase u = sch != null ? sch.findUnitBase(z.getUppZone()) : null;
            if (u == null || u.getHier() >= minHier && u.getHier() <= maxHier) {
                l.add(z);
            }
        }
        return l;
    }

    /** The schemes used by the zones of an IGD type. */
    public Set<IGDScheme> getIGDSchemes(int igdType) throws SQLException {
        // The set keeps schemes in the order their first zone appears and drops repeats.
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
        // The returned list is unmodifiable and in the order the intcoms list holds.
        return intcoms.stream().filter(c -> c.getIGDType() == igdType).toList();
    }

    // ---- workspace fills: copies of database data into this (workspace) interp of ws well ----

    /** The database the workspace well ws was copied from. */
    private static SBdb source(WsWell ws) {
        // A workspace well links back to its source well, whose data model is the database the
        // data came from.
        return ws.getLink().getDataModel();
    }

    /** Adds copies of the environment intervals (their samples copied into wsWell when addSamples) and their schemes. */
    public void fillEnvs(WsWell wsWell, List<IGDIntervalEnv> dbEnvs, boolean addSamples) {
        SBdb ws = wsWell.getDataModel();
        try {
            for (IGDIntervalEnv e : dbEnvs) {
                // An interval is copied only when both samples map to workspace samples.
                // filled.add is tested last, so an interval skipped for lack of samples is not
                // marked and can still be copied by a later call.
                Sample t = wsWell.getWsSample(e.getTopSample(), addSamples), b = wsWell.getWsSample(e.getBaseSample(), addSamples);
                if (t != null && b != null && filled.add(e)) {
                    envs.add(new IGDIntervalEnv(e.getSchID(), t, b, e.getUp(), e.getLp(), e.getUd(), e.getLd(), e.getQual()));
                    // The scheme is copied from the source only when the workspace lacks it;
                    // otherwise sch is null and nothing is added.
                    EnvScheme sch = ws.getEnvScheme(e.getSchID()) == null ? source(wsWell).getEnvScheme(e.getSchID()) : null;
                    if (sch != null) {
                        ws.addEnvScheme(EnvScheme.createCopy(sch, ws));
                    }
                }
            }
        } catch (SQLException e) {
            // Callers need no SQL handling. A permission failure while adding the scheme becomes
            // an IllegalStateException.
            throw SuppressedSQLException.withoutRollback(e);
        } catch (SBPermissionException e) {
            throw new IllegalStateException(e);
        }
        // The new intervals were appended at the end, so the lists are sorted again.
        sortByDepth();
    }

    /** Copies the age model of a database interp (and its age curve). */
    public void fillLOC(WellInterp dbInterp) {
        try {
            // Makes sure the source age model is loaded; nothing happens if it already is.
            dbInterp.loadLOC(dbInterp.getWell().getWellID());
        } catch (SQLException e) {
            throw SuppressedSQLException.withoutRollback(e);
        } catch (SBException e) {
            throw new IllegalStateException(e);
        }
        LOC dbLoc = dbInterp.getLOC();
        // An age model already in the workspace is kept, not replaced.
        if (loc == null && dbLoc != null) {
            loc = dbLoc.copy(well.getDataModel());
            // A positive age curve id is also filled from the source database into the workspace.
            if (loc.getAgeCurveID() > 0) {
                well.getDataModel().fillAgeCurve(dbInterp.getWell().getDataModel(), loc.getAgeCurveID());
            }
        }
    }

    /** Adds copies of the zones (samples as fillEnvs; schemes filled into the workspace). */
    public void fillIntervals(WsWell wsWell, boolean addSamples, IGDIntervalZone[] dbZones) {
        try {
            for (IGDIntervalZone z : dbZones) {
                Sample t = wsWell.getWsSample(z.getTopSample(), addSamples), b = wsWell.getWsSample(z.getBaseSample(), addSamples);
                if (t != null && b != null && filled.add(z)) {
                    zones.add(new IGDIntervalZone(z.getIGDType(), z.getSchID(), t, b, z.getUppZone(), z.getLowZone(), z.getUppInf(),
                            z.getLowInf(), z.isQUzone(), z.isQLzone(), z.getTopBndInt(), z.getBaseBndInt()));
                    // The scheme fill runs for each copied zone, repeated scheme ids included.
                    wsWell.getDataModel().fillIGDScheme(source(wsWell), z.getSchID());
                }
            }
        } catch (SQLException e) {
            throw SuppressedSQLException.withoutRollback(e);
        }
        sortByDepth();
    }

    /** Adds copies of the sequence picks (samples as fillEnvs; surfaces copied). */
    public void fillWorkspace(WsWell wsWell, boolean addSamples, SQPick[] dbPicks) {
        for (SQPick p : dbPicks) {
            Sample x = wsWell.getWsSample(p.getSample(), addSamples);
            if (x != null && filled.add(p)) {
                // The pick gets the surface returned by the workspace's fillSurface, not the
                // source surface.
                sqPicks.add(new SQPick(wsWell.getDataModel().schemeStore().fillSurface(p.getSurface()), x, p.getBndInt(), p.isObserved()));
            }
        }
        sortByDepth();
    }

    /** Adds copies of the events (samples as fillEnvs; SBEvents and their taxa copied). */
    public void fillEvents(WsWell wsWell, boolean addSamples, WellEvent[] dbEvents) {
        for (WellEvent e : dbEvents) {
            Sample x = wsWell.getWsSample(e.getSample(), addSamples);
            if (x != null && filled.add(e)) {
                // The event likewise comes from the workspace's fillSBEvent. The other fields are
                // copied as they stand, with null qualifier and comments already turned into "".
                events.add(new WellEvent(wsWell.getDataModel().schemeStore().fillSBEvent(e.getEvent()), e.getTypeObj(), x, e.getDiscipline(),
                        e.getConfidence(), e.getErrMinus(), e.getErrPlus(), e.getQualifier(), e.getComments()));
            }
        }
        sortByDepth();
    }

    /** Adds copies of interval comments. */
    public void fillIntcoms(List<Intcom> dbIntcoms) {
        for (Intcom c : dbIntcoms) {
            if (filled.add(c)) {
                // Interval comments have no samples, so only the identity check controls the copy.
                intcoms.add(new Intcom(c.getIGDType(), c.getTopDepth(), c.getBaseDepth(), c.getComments()));
            }
        }
        // Sorted here because sortByDepth does not touch interval comments.
        intcoms.sort(Comparator.comparingDouble(Intcom::getTopDepth));
    }

    // ---- XML (inside <Well>, samples by id) ----

    /** Writes this interp's data of the types in dataTypes as a WellInterp element (LOC, WellEvent, SQPick, Zone, Env, Intcom children). */
    void writeXML(BufferedWriter out, int indent, Set<Integer> dataTypes) throws IOException {
        // Opens the element with InterpID; the matching end tag is written last, at the same
        // indent.
        SchemeStore.element(out, indent, "WellInterp", false, "InterpID", header.getInterpID());
        int i = indent + 1;
        // Each kind is written only if its data type is in dataTypes. An empty list replaces a
        // skipped kind, so its loop runs zero times.
        if (loc != null && dataTypes.contains(DataType.LOC)) {
            SchemeStore.element(out, i, "LOC", false, "AgeCurveID", loc.getAgeCurveID(), "Colour", SchemeStore.colour(loc.getColour()),
                    "LineWidth", loc.getLineWidth());
            for (LOCNode n : loc.getNodes()) {
                SchemeStore.element(out, i + 1, "Node", true, "Depth", n.getDepth(), "Age", n.getAge(), "Bnd", n.getBnd());
            }
            SchemeStore.end(out, i, "LOC");
        }
        for (WellEvent e : dataTypes.contains(DataType.EVENTS) ? events : List.<WellEvent>of()) {
            // Events and samples are written as ids, which parseXML resolves against data read
            // before. A null discipline writes null for Disc.
            SchemeStore.element(out, i, "WellEvent", true, "EvID", e.getEvent().getEvID(), "Type", e.getTypeObj(), "SampleID",
                    e.getSample().getSampleID(), "Disc", e.getDiscipline() != null ? e.getDiscipline().getChar() : null, "Confidence",
                    e.getConfidence().getDBint(), "ErrMinus", e.getErrMinus(), "ErrPlus", e.getErrPlus(), "Qualifier", e.getQualifier(),
                    "Comments", e.getComments());
        }
        for (SQPick p : dataTypes.contains(DataType.SQPICKS) ? sqPicks : List.<SQPick>of()) {
            SchemeStore.element(out, i, "SQPick", true, "SurfaceID", p.getSurface().getSurfaceID(), "SampleID", p.getSample().getSampleID(),
                    "Bnd", p.getBndInt(), "Observed", p.isObserved());
        }
        // Zones are filtered one by one, because the data type depends on each zone's IGD type.
        for (IGDIntervalZone z : zones) {
            if (dataTypes.contains(IGDInterval.igdType2dType(z.getIGDType()))) {
                SchemeStore.element(out, i, "Zone", true, "IGDType", z.getIGDType(), "SchID", z.getSchID(), "TopSampleID",
                        z.getTopSample().getSampleID(), "BaseSampleID", z.getBaseSample().getSampleID(), "UppZone", z.getUppZone(), "LowZone",
                        z.getLowZone(), "UppInf", z.getUppInf(), "LowInf", z.getLowInf(), "QUpp", z.isQUzone(), "QLow", z.isQLzone(), "TopBnd",
                        z.getTopBndInt(), "BaseBnd", z.getBaseBndInt());
            }
        }
        for (IGDIntervalEnv e : dataTypes.contains(DataType.ENV) ? envs : List.<IGDIntervalEnv>of()) {
            SchemeStore.element(out, i, "Env", true, "SchID", e.getSchID(), "TopSampleID", e.getTopSample().getSampleID(), "BaseSampleID",
                    e.getBaseSample().getSampleID(), "Up", e.getUp(), "Lp", e.getLp(), "Ud", e.getUd(), "Ld", e.getLd(), "Qual", e.getQual());
        }
        for (Intcom c : dataTypes.contains(DataType.INTCOMS) ? intcoms : List.<Intcom>of()) {
            SchemeStore.element(out, i, "Intcom", true, "IGDType", c.getIGDType(), "Top", c.getTopDepth(), "Base", c.getBaseDepth(),
                    "Comments", c.getComments());
        }
        SchemeStore.end(out, indent, "WellInterp");
    }

    /**
     * Reads a WellInterp element written by writeXML into this (workspace) interp, adding the data types found; the samples,
     * events and surfaces must have been read.
     */
    void parseXML(Element root, Set<Integer> dataTypes, List<SBException> exceptions) throws SQLException {
        SBdb db = well.getDataModel();
        Map<Integer, Sample> smp = samplesByID();
        for (Element e : root.getChildren()) {
            try {
                // Every child looks up the three sample ids whatever its kind. A kind that lacks
                // an attribute just gets a lookup it never uses, and a null sample fails only for
                // kinds that need it.
                Sample x = smp.get(SchemeStore.attInt(e, "SampleID", 0));
                Sample t = smp.get(SchemeStore.attInt(e, "TopSampleID", 0)), b = smp.get(SchemeStore.attInt(e, "BaseSampleID", 0));
                switch (e.getName()) {
                    case "LOC" -> {
                        String w = e.getAttributeValue("LineWidth");
                        // A LOC element replaces any current age model. The width falls back to 1
                        // and the colour to black, as in loadLOC.
                        loc = new LOC(db, well.getWellID(), header.getInterpID(), SchemeStore.attInt(e, "AgeCurveID", 0),
                                Optional.ofNullable(ColourUtils.getColour(e.getAttributeValue("Colour"))).orElse(Color.BLACK),
                                w != null ? Float.parseFloat(w) : 1);
                        for (Element n : e.getChildren("Node")) {
                            // A duplicate node throws DuplicateNodeException, caught below. loc
                            // has already been assigned, so it keeps the nodes added so far.
                            loc.addNode(SchemeStore.attDbl(n, "Depth"), SchemeStore.attDbl(n, "Age"), SchemeStore.attInt(n, "Bnd", 0));
                        }
                    }
                    // A missing event or sample throws NullPointerException with a short label,
                    // which the catch reports as an SBException.
                    case "WellEvent" -> events.add(new WellEvent(Objects.requireNonNull(db.schemeStore().getSBEvent(SchemeStore.attInt(e,
                            "EvID", 0)), "event"), EventType.valueOf(e.getAttributeValue("Type")), Objects.requireNonNull(x, "sample"),
                            Discipline.getDisc(e.getAttributeValue("Disc")), Confidence.getConfidence(SchemeStore.attInt(e, "Confidence", 0)),
                            SchemeStore.attDbl(e, "ErrMinus"), SchemeStore.attDbl(e, "ErrPlus"), e.getAttributeValue("Qualifier"),
                            e.getAttributeValue("Comments")));
                    case "SQPick" -> sqPicks.add(new SQPick(Objects.requireNonNull(db.schemeStore().getSurface(SchemeStore.attInt(e,
                            "SurfaceID", 0)), "surface"), Objects.requireNonNull(x, "sample"), SchemeStore.attInt(e, "Bnd", 0),
                            Boolean.parseBoolean(e.getAttributeValue("Observed"))));
                    case "Zone" -> zones.add(new IGDIntervalZone(SchemeStore.attInt(e, "IGDType", 0), SchemeStore.attInt(e, "SchID", 0),
                            Objects.requireNonNull(t, "sample"), Objects.requireNonNull(b, "sample"), SchemeStore.attInt(e, "UppZone", 0),
                            SchemeStore.attInt(e, "LowZone", 0), e.getAttributeValue("UppInf"), e.getAttributeValue("LowInf"),
                            Boolean.parseBoolean(e.getAttributeValue("QUpp")), Boolean.parseBoolean(e.getAttributeValue("QLow")),
                            SchemeStore.attInt(e, "TopBnd", 0), SchemeStore.attInt(e, "BaseBnd", 0)));
                    case "Env" -> envs.add(new IGDIntervalEnv(SchemeStore.attInt(e, "SchID", 0), Objects.requireNonNull(t, "sample"),
                            Objects.requireNonNull(b, "sample"), SchemeStore.attInt(e, "Up", 0), SchemeStore.attInt(e, "Lp", 0),
                            SchemeStore.attInt(e, "Ud", 0), SchemeStore.attInt(e, "Ld", 0), SchemeStore.attInt(e, "Qual", 0)));
                    case "Intcom" -> intcoms.add(new Intcom(SchemeStore.attInt(e, "IGDType", 0), SchemeStore.attDbl(e, "Top"),
                            SchemeStore.attDbl(e, "Base"), e.getAttributeValue("Comments")));
                    // Unknown elements are skipped without error and add no data type.
                    default -> {
                        continue;
                    }
                }
                // Reached only after the element was added, so dataTypes names just the kinds
                // actually read. The default branch can only be Intcom here.
                dataTypes.add(switch (e.getName()) {
                    case "LOC" -> DataType.LOC;
                    case "WellEvent" -> DataType.EVENTS;
                    case "SQPick" -> DataType.SQPICKS;
                    case "Zone" -> IGDInterval.igdType2dType(SchemeStore.attInt(e, "IGDType", 0));
                    case "Env" -> DataType.ENV;
                    default -> DataType.INTCOMS;
                });
            } catch (RuntimeException | DuplicateNodeException ex) {
                exceptions.add(new SBException("Well " + well.getWellName() + ", interp " + header.getInterpID() + ": cannot read "
                        + e.getName() + ": " + ex.getMessage(), ex));
            }
        }
        // One sort after all children, since the file order need not be depth order.
        sortByDepth();
    }

    /** Tells the observers that the data changed. */
    public void fireChanged(Object arg) {
        setChanged();
        notifyObservers(arg);
    }

    @Override
    public String toString() {
        // Shown as the header's text.
        return header.toString();
    }
}

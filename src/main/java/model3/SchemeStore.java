/*
 * Caches the interpretation headers, IGD and environment schemes, composite standards, age curves,
 * events and surfaces of one SBdb in maps keyed by id. The get methods go through lookup, which
 * answers from the map and, only while the database is connected, runs a query on a miss and
 * caches the first row. The fill methods instead copy an object from another SBdb under the same
 * id and link the copy to its source. writeXML serialises all seven maps and parseXML rebuilds
 * them from that output, so events must be read before the composite standards that refer to them.
 */
package model3;

import com.stratadata.model3.Discipline;
import com.stratadata.model3.event.EventType;
import com.stratadata.model3.scheme.Confidence;
import java.io.BufferedWriter;
import java.io.IOException;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import model3.exception.SuppressedSQLException;
import org.jdom2.Element;
import util.ColourUtils;
import util.SB;
import util.SBException;

/**
 * Interpretation versions, schemes (IGD, environment), composite standards, age curves, the event dictionary and surfaces
 * of one SBdb (area: interpretations and schemes). Connected: read on a cache miss. Workspace: only what was copied in.
 */
class SchemeStore {

    /** Reads one result row. */
    interface Row<T> {
        /**
         * Reads the current row only; list calls it once per row and drops a null result, so a
         * reader can return null to skip a row.
         */
        T read(ResultSet rs) throws SQLException;
    }

    /**
     * The owning database: its connection state decides whether lookups may query, and it is
     * handed to the schemes, standards and events built here.
     */
    private final SBdb db;
    /**
     * Each map holds at most one object per id, so callers that go through get or fill share one
     * instance per id.
     */
    private final Map<Integer, InterpHdr> interps = new HashMap<>();
    private final Map<Integer, IGDScheme> igdSchemes = new HashMap<>();
    private final Map<Integer, EnvScheme> envSchemes = new HashMap<>();
    private final Map<Integer, CompositeStandard> standards = new HashMap<>();
    private final Map<Integer, AgeCurve> ageCurves = new HashMap<>();
    private final Map<Integer, SBEvent> events = new HashMap<>();
    private final Map<Integer, Surface> surfaces = new HashMap<>();

    SchemeStore(SBdb db) {
        this.db = db;
    }

    // the objects held (workspace linking, WsLinker)
    java.util.Collection<InterpHdr> interps() {
        // Returns a live view backed by the map, not a copy, so later lookups and fills show up in
        // it.
        return interps.values();
    }

    java.util.Collection<IGDScheme> igdSchemes() {
        return igdSchemes.values();
    }

    java.util.Collection<EnvScheme> envSchemes() {
        return envSchemes.values();
    }

    java.util.Collection<CompositeStandard> standards() {
        return standards.values();
    }

    java.util.Collection<AgeCurve> ageCurves() {
        return ageCurves.values();
    }

    java.util.Collection<SBEvent> events() {
        return events.values();
    }

    java.util.Collection<Surface> surfaces() {
        return surfaces.values();
    }

    /** The rows of a query with parameters args, read by row; rows read as null are left out. */
    static <T> List<T> list(SBdb db, String sql, Row<T> row, Object... args) throws SQLException {
        List<T> l = new ArrayList<>();
        // Each row goes through row.read inside the query callback, and results are collected in
        // the order the query yields them.
        WellStore.query(db, sql, rs -> {
            T t = row.read(rs);
            // Because nulls are skipped, the returned list never contains null, and lookup can
            // treat an empty list as not found.
            if (t != null) {
                l.add(t);
            }
        }, args);
        return l;
    }

    /** Runs an update with parameters args. */
    static void update(SBdb db, String sql, Object... args) throws SQLException {
        // Parameters are bound with setObject in order, so args[0] fills the first "?"; update(db,
        // "... WHERE id=?", 5) binds 5 to parameter 1. try-with-resources closes the statement
        // even when executeUpdate fails.
        try (PreparedStatement ps = db.getDatabase().prepareStatement(db.modQuery(sql))) {
            for (int i = 0; i < args.length; i++) {
                ps.setObject(i + 1, args[i]);
            }
            ps.executeUpdate();
        }
    }

    /** The cached object with this id or, when connected, the first row of sql (parameter: id), cached. */
    private <T> T lookup(Map<Integer, T> map, int id, String sql, Row<T> row) throws SQLException {
        T t = map.get(id);
        // A miss is only queried while connected; a disconnected store answers only from what was
        // copied or parsed into it.
        if (t == null && db.isConnected()) {
            List<T> l = list(db, sql, row, id);
            // Only a found row is cached, so a missing id is queried again on every call and keeps
            // returning null; with several rows only the first is kept.
            if (!l.isEmpty()) {
                map.put(id, t = l.get(0));
            }
        }
        return t;
    }

    /** As lookup, for callers that take no checked exception. */
    private <T> T lookupUnchecked(Map<Integer, T> map, int id, String sql, Row<T> row) {
        try {
            return lookup(map, id, sql, row);
        } catch (SQLException e) {
            // The SQLException is rethrown as an unchecked exception, which is why getSurface,
            // getSBEvent and the other callers declare no checked exception.
            throw SuppressedSQLException.withoutRollback(e);
        }
    }

    InterpHdr getInterp(int interpID) throws SQLException {
        // The header takes the id passed in plus the descr column; the id is not read back from
        // the row.
        return lookup(interps, interpID, "SELECT descr FROM INTERP WHERE interp_id=?", rs -> new InterpHdr(interpID, rs.getString(1)));
    }

    InterpHdr fillInterp(InterpHdr dbInterp) {
        // A null source gives null, and an id already present keeps its existing header, ignoring
        // dbInterp.
        if (dbInterp == null) {
            return null;
        }
        return interps.computeIfAbsent(dbInterp.getInterpID(), id -> {
            InterpHdr h = new InterpHdr(id, dbInterp.getDescription());
            h.setLink(dbInterp);
            return h;
        });
    }

    InterpHdr addInterp(String description, int interpID) throws util.InvalidFieldException {
        // An existing header with this id wins: description is then ignored and that header is
        // returned.
        return interps.computeIfAbsent(interpID, id -> new InterpHdr(id, description));
    }

    IGDScheme getIGDScheme(int schID) throws SQLException {
        return lookup(igdSchemes, schID, "SELECT name,igd_type,disc_id FROM IGD_SCHEME WHERE sch_id=?",
                rs -> new IGDScheme(db, schID, rs.getString(1), rs.getInt(2), Discipline.getDisc(rs.getString(3))));
    }

    void addIGDScheme(IGDScheme scheme) {
        // Replaces any scheme already held under the same id, unlike fillIGDScheme, which leaves
        // an existing one alone.
        igdSchemes.put(scheme.getID(), scheme);
    }

    void fillIGDScheme(SBdb fromDb, int schID) throws SQLException {
        // A scheme already held is not copied again, and a scheme fromDb cannot find is skipped
        // without error.
        if (!igdSchemes.containsKey(schID)) {
            IGDScheme s = fromDb.getIGDScheme(schID);
            if (s != null) {
                addIGDScheme(IGDScheme.copyToWorkspace(db, s));
            }
        }
    }

    EnvScheme getEnvScheme(int envSchID) throws SQLException {
        // The row reader runs one extra query per scheme row, reading its classes in class_no
        // order.
        return lookup(envSchemes, envSchID, "SELECT name FROM ENVSCH WHERE envsch_id=?", rs -> new EnvScheme(envSchID, rs.getString(1),
                list(db, "SELECT term,abr,colour FROM ENVSCH_CLASS WHERE envsch_id=? ORDER BY class_no",
                        c -> new EnvScheme.EnvClass(c.getString(1), c.getString(2), ColourUtils.getColour(c.getString(3))), envSchID)));
    }

    void addEnvScheme(EnvScheme scheme) {
        envSchemes.put(scheme.getID(), scheme);
    }

    CompositeStandard getCompositeStandard(int stdID) {
        // Goes through the unchecked lookup; the age curve is kept only as an id and is not loaded
        // here.
        return lookupUnchecked(standards, stdID, "SELECT name,agecurve_id FROM CMPSTD WHERE std_id=?",
                rs -> new CompositeStandard(db, stdID, rs.getString(1), rs.getInt(2)));
    }

    /** Unless present, a copy (same id) linked to dbStd, with copies of its events (and their taxa) and its age curve. */
    void fillCompositeStandard(CompositeStandard dbStd) {
        // Returning early for an id already held keeps the first copy and avoids copying its
        // events twice.
        if (dbStd == null || standards.containsKey(dbStd.getID())) {
            return;
        }
        CompositeStandard copy = new CompositeStandard(db, dbStd.getID(), dbStd.getName(), dbStd.getAgeCurveID());
        copy.setLink(dbStd);
        List<CompositeStandardEvent> l = new ArrayList<>();
        // Each event is swapped for its copy in this store through fillSBEvent, so the copied
        // standard refers to this store's events, not the source's.
        for (CompositeStandardEvent e : dbStd.getEvents(true)) {
            l.add(new CompositeStandardEvent(fillSBEvent(e.getEvent()), e.getType(), e.getCSU(), e.getErrMinus(), e.getErrPlus(),
                    e.getDisc(), e.getConfidence(), e.getComments()));
        }
        copy.setEvents(l);
        // Only a positive curve id counts as present. The curve is read from the standard's own
        // database, dbStd.db, not from this one.
        if (dbStd.getAgeCurveID() > 0) {
            fillAgeCurve(dbStd.db, dbStd.getAgeCurveID());
        }
        // Stored last, after its events and curve are in place.
        standards.put(copy.getID(), copy);
    }

    AgeCurve getAgeCurve(int curveID) {
        // Points come from a second query ordered by csu, so a read curve lists its points in
        // ascending csu.
        return lookupUnchecked(ageCurves, curveID, "SELECT name FROM AGECURVE WHERE curve_id=?", rs -> new AgeCurve(curveID, rs.getString(1),
                list(db, "SELECT csu,age FROM AGECURVE_PT WHERE curve_id=? ORDER BY csu", p -> new AgeCurve.Point(p.getDouble(1), p.getDouble(2)),
                        curveID)));
    }

    void fillAgeCurve(SBdb fromDb, int curveID) {
        if (!ageCurves.containsKey(curveID)) {
            AgeCurve c = fromDb.getAgeCurve(curveID);
            if (c != null) {
                // The copy is built from c's id, name and getPoints() result, and is linked to c.
                AgeCurve copy = new AgeCurve(c.getCurveID(), c.getName(), c.getPoints());
                copy.setLink(c);
                ageCurves.put(curveID, copy);
            }
        }
    }

    private SBEvent readEvent(ResultSet rs) throws SQLException {
        // Columns are read by name, so this works with the SELECT * queries whatever the column
        // order.
        return new SBEvent(db, rs.getInt("ev_id"), rs.getInt("spec_id"), rs.getString("name"), rs.getString("abr"), rs.getString("cat_mnem"));
    }

    /** The event with this id; null if none. */
    SBEvent getSBEvent(int evID) {
        return lookupUnchecked(events, evID, "SELECT * FROM EVENTDIC WHERE ev_id=?", this::readEvent);
    }

    /** The events of a taxon. */
    List<SBEvent> getSBEvents(int specID) throws SQLException {
        if (db.isConnected()) {
            // While connected, every event of the taxon is read fresh and merged into the cache.
            // putIfAbsent keeps an already cached instance for the id and returns it, so callers
            // get the same object that getSBEvent returns.
            return list(db, "SELECT * FROM EVENTDIC WHERE spec_id=? ORDER BY ev_id", rs -> {
                SBEvent e = readEvent(rs);
                SBEvent cached = events.putIfAbsent(e.getEvID(), e);
                return cached != null ? cached : e;
            }, specID);
        }
        // Disconnected, only cached events are filtered; the list from Stream.toList cannot be
        // modified, unlike the list returned when connected.
        return events.values().stream().filter(e -> e.getSpecID() == specID).toList();
    }

    /** The workspace copy (same id, linked) of a database event, made with a copy of its taxon if missing. */
    SBEvent fillSBEvent(SBEvent dbEvent) {
        // Only the first call for an id creates the copy and fills its taxon; later calls return
        // that copy unchanged. Two standards that share event 12 therefore both point at one copy.
        return events.computeIfAbsent(dbEvent.getEvID(), id -> {
            SBEvent e = new SBEvent(db, id, dbEvent.getSpecID(), dbEvent.getName(), dbEvent.getAbr(), dbEvent.getCatMnem());
            e.setLink(dbEvent);
            if (dbEvent.getTaxon() != null) {
                db.fillTaxon(dbEvent.db, dbEvent.getTaxon());
            }
            return e;
        });
    }

    /** The surface with this id; null if none (SURFACE surface_id, sch_id, name, type, age). */
    Surface getSurface(int surfaceID) {
        return lookupUnchecked(surfaces, surfaceID, "SELECT sch_id,name,type,age FROM SURFACE WHERE surface_id=?",
                rs -> new Surface(surfaceID, rs.getInt(1), rs.getString(2), Surface.SurfaceType.valueOf(rs.getString(3)), rs.getDouble(4)));
    }

    /** The workspace copy (same id, linked) of a database surface. */
    Surface fillSurface(Surface dbSurface) {
        // Keeps an existing surface for the id; otherwise it copies id, scheme id, name, type and
        // age and links the copy to the source.
        return surfaces.computeIfAbsent(dbSurface.getSurfaceID(), id -> {
            Surface s = new Surface(id, dbSurface.getSchID(), dbSurface.getName(), dbSurface.getType(), dbSurface.getAge());
            s.setLink(dbSurface);
            return s;
        });
    }

    // ---- XML ----

    /** An element start "<name a1="v1" ...", values escaped, null values left out; close: "/>" else ">". */
    static void element(BufferedWriter out, int indent, String name, boolean close, Object... attrs) throws IOException {
        // attrs are name/value pairs, so their count must be even. For example, element(out, 1,
        // "Interp", true, "InterpID", 3, "Descr", null) writes the indent and then <Interp
        // InterpID="3"/> with a newline, leaving out the null Descr.
        out.write(SB.getXMLIndent(indent) + "<" + name);
        for (int i = 0; i < attrs.length; i += 2) {
            if (attrs[i + 1] != null) {
                // Values pass through String.valueOf and SB.getXMLstring for escaping, while names
                // are written as given.
                out.write(" " + attrs[i] + "=\"" + SB.getXMLstring(String.valueOf(attrs[i + 1])) + "\"");
            }
        }
        out.write(close ? "/>\n" : ">\n");
    }

    static void end(BufferedWriter out, int indent, String name) throws IOException {
        // Closes an element opened by element with close false; passing the same indent keeps the
        // nesting aligned.
        out.write(SB.getXMLIndent(indent) + "</" + name + ">\n");
    }

    /** An int attribute; def when absent. */
    static int attInt(Element e, String name, int def) {
        String s = e.getAttributeValue(name);
        // An empty value counts as absent. A non-numeric value throws NumberFormatException, which
        // parseXML catches and reports.
        return s == null || s.isEmpty() ? def : Integer.parseInt(s);
    }

    /** A double attribute; null when absent. */
    static Double attDbl(Element e, String name) {
        String s = e.getAttributeValue(name);
        // Empty counts as absent, so a null that element left out reads back as null.
        return s == null || s.isEmpty() ? null : Double.valueOf(s);
    }

    static String colour(java.awt.Color c) {
        // A null colour gives null, so element leaves out the attribute.
        return c == null ? null : ColourUtils.DBColourString(c, true, false);
    }

    /** Writes interps, age curves, IGD schemes with units, env schemes, events, surfaces and composite standards as XML. */
    void writeXML(BufferedWriter out, int indent) throws IOException {
        // Section order matters to parseXML: events are written before composite standards, whose
        // CmpStdEvent elements refer to events by EvID only.
        for (InterpHdr h : interps.values()) {
            element(out, indent, "Interp", true, "InterpID", h.getInterpID(), "Descr", h.getDescription());
        }
        for (AgeCurve c : ageCurves.values()) {
            element(out, indent, "AgeCurve", false, "CurveID", c.getCurveID(), "Name", c.getName());
            for (AgeCurve.Point p : c.getPoints()) {
                element(out, indent + 1, "Point", true, "CSU", p.csu(), "Age", p.age());
            }
            end(out, indent, "AgeCurve");
        }
        for (IGDScheme s : igdSchemes.values()) {
            element(out, indent, "IGDScheme", false, "SchID", s.getID(), "Name", s.getName(), "IGDType", s.getIGDType(),
                    "Disc", s.getDiscipline() != null ? s.getDiscipline().getChar() : null);
            // getUnits can throw SQLException, so it is wrapped in an IOException to fit this
            // method's signature.
            try {
                for (IGDUnitBase u : s.getUnits()) {
                    element(out, indent + 1, "Unit", true, "UnitID", u.getUnitID(), "Name", u.getName(), "Abr", u.getAbr(), "Hier",
                            u.getHier(), "Colour", colour(u.colour), "UAge", u.getUage(), "LAge", u.getLage());
                }
            } catch (SQLException e) {
                throw new IOException(e);
            }
            end(out, indent, "IGDScheme");
        }
        for (EnvScheme s : envSchemes.values()) {
            element(out, indent, "EnvScheme", false, "EnvSchID", s.getID(), "Name", s.getName());
            for (EnvScheme.EnvClass c : s.getClasses()) {
                element(out, indent + 1, "Class", true, "Term", c.term(), "Abr", c.abr(), "Colour", colour(c.colour()));
            }
            end(out, indent, "EnvScheme");
        }
        for (SBEvent e : events.values()) {
            element(out, indent, "Event", true, "EvID", e.getEvID(), "SpecID", e.getSpecID(), "Name", e.getName(), "Abr", e.getAbr(),
                    "CatMnem", e.getCatMnem());
        }
        for (Surface s : surfaces.values()) {
            element(out, indent, "Surface", true, "SurfaceID", s.getSurfaceID(), "SchID", s.getSchID(), "Name", s.getName(), "Type",
                    s.getType(), "Age", s.getAge());
        }
        for (CompositeStandard s : standards.values()) {
            element(out, indent, "CompositeStandard", false, "StdID", s.getID(), "Name", s.getName(), "AgeCurveID", s.getAgeCurveID());
            // Standard events are written by event id only, and parseXML resolves them against the
            // Event elements written above.
            for (CompositeStandardEvent e : s.getEvents(false)) {
                element(out, indent + 1, "CmpStdEvent", true, "EvID", e.getEvID(), "Type", e.getType(), "CSU", e.getCSU(), "ErrMinus",
                        e.getErrMinus(), "ErrPlus", e.getErrPlus(), "Disc", e.getDisc() != null ? e.getDisc().getChar() : null,
                        "Confidence", e.getConfidence() != null ? e.getConfidence().getDBint() : null, "Comments", e.getComments());
            }
            end(out, indent, "CompositeStandard");
        }
    }

    /** Reads what writeXML wrote into this (workspace) store. */
    void parseXML(Element root, List<SBException> exceptions) {
        // Each child is handled on its own: an error in one is added to exceptions and the loop
        // goes on with the next child.
        for (Element e : root.getChildren()) {
            try {
                switch (e.getName()) {
                    // Goes through addInterp, so a repeated InterpID keeps the first header; the
                    // other sections use put, so there the later element wins.
                    case "Interp" -> addInterp(e.getAttributeValue("Descr"), attInt(e, "InterpID", 0));
                    case "AgeCurve" -> {
                        List<AgeCurve.Point> l = new ArrayList<>();
                        for (Element p : e.getChildren("Point")) {
                            l.add(new AgeCurve.Point(attDbl(p, "CSU"), attDbl(p, "Age")));
                        }
                        ageCurves.put(attInt(e, "CurveID", 0), new AgeCurve(attInt(e, "CurveID", 0), e.getAttributeValue("Name"), l));
                    }
                    case "IGDScheme" -> {
                        int schID = attInt(e, "SchID", 0);
                        // The scheme type read here picks the unit kind that IGDScheme.unit builds
                        // for each Unit child, and Hier defaults to 1 when absent.
                        int type = attInt(e, "IGDType", 0);
                        IGDScheme s = new IGDScheme(db, schID, e.getAttributeValue("Name"), type, Discipline.getDisc(e.getAttributeValue("Disc")));
                        List<IGDUnitBase> l = new ArrayList<>();
                        for (Element u : e.getChildren("Unit")) {
                            l.add(IGDScheme.unit(type, attInt(u, "UnitID", 0), schID, u.getAttributeValue("Name"), u.getAttributeValue("Abr"),
                                    attInt(u, "Hier", 1), ColourUtils.getColour(u.getAttributeValue("Colour")), attDbl(u, "UAge"), attDbl(u, "LAge")));
                        }
                        s.setUnits(l);
                        addIGDScheme(s);
                    }
                    case "EnvScheme" -> {
                        List<EnvScheme.EnvClass> l = new ArrayList<>();
                        for (Element c : e.getChildren("Class")) {
                            l.add(new EnvScheme.EnvClass(c.getAttributeValue("Term"), c.getAttributeValue("Abr"),
                                    ColourUtils.getColour(c.getAttributeValue("Colour"))));
                        }
                        addEnvScheme(new EnvScheme(attInt(e, "EnvSchID", 0), e.getAttributeValue("Name"), l));
                    }
                    // A missing EvID or SpecID reads as 0.
                    case "Event" -> events.put(attInt(e, "EvID", 0), new SBEvent(db, attInt(e, "EvID", 0), attInt(e, "SpecID", 0),
                            e.getAttributeValue("Name"), e.getAttributeValue("Abr"), e.getAttributeValue("CatMnem")));
                    case "Surface" -> surfaces.put(attInt(e, "SurfaceID", 0), new Surface(attInt(e, "SurfaceID", 0), attInt(e, "SchID", 0),
                            e.getAttributeValue("Name"), Surface.SurfaceType.valueOf(e.getAttributeValue("Type")), attDbl(e, "Age")));
                    case "CompositeStandard" -> {
                        CompositeStandard s = new CompositeStandard(db, attInt(e, "StdID", 0), e.getAttributeValue("Name"),
                                attInt(e, "AgeCurveID", 0));
                        List<CompositeStandardEvent> l = new ArrayList<>();
                        for (Element c : e.getChildren("CmpStdEvent")) {
                            // Events are looked up in this store, so they must have been parsed
                            // earlier under the same root.
                            SBEvent ev = events.get(attInt(c, "EvID", 0));
                            if (ev == null) {
                                // An unresolved event is reported and skipped, but the standard is
                                // still stored with its other events.
                                exceptions.add(new SBException("No event " + c.getAttributeValue("EvID") + " for " + s.getName()));
                                continue;
                            }
                            l.add(new CompositeStandardEvent(ev, EventType.valueOf(c.getAttributeValue("Type")),
                                    attDbl(c, "CSU"), attDbl(c, "ErrMinus"), attDbl(c, "ErrPlus"), Discipline.getDisc(c.getAttributeValue("Disc")),
                                    Confidence.getConfidence(attInt(c, "Confidence", 0)), c.getAttributeValue("Comments")));
                        }
                        s.setEvents(l);
                        standards.put(s.getID(), s);
                    }
                    // Unknown element names are ignored without a report.
                    default -> {
                    }
                }
            } catch (RuntimeException | util.InvalidFieldException ex) {
                // Runtime errors such as bad numbers or enum names, and InvalidFieldException from
                // addInterp, all become an SBException naming the element.
                exceptions.add(new SBException("Cannot read " + e.getName() + ": " + ex.getMessage(), ex));
            }
        }
    }
}

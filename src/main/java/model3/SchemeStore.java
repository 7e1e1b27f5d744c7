package model3;

import java.io.BufferedWriter;
import java.io.IOException;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import org.jdom2.Element;
import util.SBException;

/**
 * Interpretation versions, schemes (IGD, environment), composite standards, age curves, the event dictionary and surfaces
 * of one SBdb (area: interpretations and schemes). Connected: read on a cache miss. Workspace: only what was copied in.
 */
class SchemeStore {

    private final SBdb db;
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

    InterpHdr getInterp(int interpID) throws SQLException {
        InterpHdr h = interps.get(interpID);
        if (h == null && db.isConnected()) {
            // TODO fill: SELECT descr FROM INTERP WHERE interp_id=?; cache
        }
        return h;
    }

    InterpHdr fillInterp(InterpHdr dbInterp) {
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
        return interps.computeIfAbsent(interpID, id -> new InterpHdr(id, description));
    }

    IGDScheme getIGDScheme(int schID) throws SQLException {
        IGDScheme s = igdSchemes.get(schID);
        if (s == null && db.isConnected()) {
            // TODO fill: SELECT name,igd_type,disc_id FROM IGD_SCHEME WHERE sch_id=?; cache (units load lazily)
        }
        return s;
    }

    void addIGDScheme(IGDScheme scheme) {
        igdSchemes.put(scheme.getID(), scheme);
    }

    void fillIGDScheme(SBdb fromDb, int schID) throws SQLException {
        if (!igdSchemes.containsKey(schID)) {
            IGDScheme s = fromDb.getIGDScheme(schID);
            if (s != null) {
                addIGDScheme(IGDScheme.copyToWorkspace(db, s));
            }
        }
    }

    EnvScheme getEnvScheme(int envSchID) throws SQLException {
        EnvScheme s = envSchemes.get(envSchID);
        if (s == null && db.isConnected()) {
            // TODO fill: SELECT name FROM ENVSCH WHERE envsch_id=?; classes from ENVSCH_CLASS (class_no, term, abr, colour) by class_no
        }
        return s;
    }

    void addEnvScheme(EnvScheme scheme) {
        envSchemes.put(scheme.getID(), scheme);
    }

    CompositeStandard getCompositeStandard(int stdID) {
        CompositeStandard s = standards.get(stdID);
        if (s == null && db.isConnected()) {
            // TODO fill: SELECT name,agecurve_id FROM CMPSTD WHERE std_id=?; cache (events load lazily)
        }
        return s;
    }

    void fillCompositeStandard(CompositeStandard dbStd) {
        // TODO fill: unless present, a copy (same id) linked to dbStd with copies of its events (SBEvents via fillSBEvent) and its age curve
    }

    AgeCurve getAgeCurve(int curveID) {
        AgeCurve c = ageCurves.get(curveID);
        if (c == null && db.isConnected()) {
            // TODO fill: SELECT name FROM AGECURVE WHERE curve_id=?; points from AGECURVE_PT by csu
        }
        return c;
    }

    void fillAgeCurve(SBdb fromDb, int curveID) {
        if (!ageCurves.containsKey(curveID)) {
            AgeCurve c = fromDb.getAgeCurve(curveID);
            if (c != null) {
                AgeCurve copy = new AgeCurve(c.getCurveID(), c.getName(), c.getPoints());
                copy.setLink(c);
                ageCurves.put(curveID, copy);
            }
        }
    }

    /** The event with this id; null if none. */
    SBEvent getSBEvent(int evID) {
        SBEvent e = events.get(evID);
        if (e == null && db.isConnected()) {
            // TODO fill: SELECT spec_id,name,abr,cat_mnem FROM EVENTDIC WHERE ev_id=?; cache
        }
        return e;
    }

    /** The events of a taxon. */
    List<SBEvent> getSBEvents(int specID) throws SQLException {
        // TODO fill: connected: SELECT ev_id FROM EVENTDIC WHERE spec_id=? (through getSBEvent); workspace: from the cache
        return events.values().stream().filter(e -> e.getSpecID() == specID).toList();
    }

    /** The surface with this id; null if none (SURFACE surface_id, sch_id, name, type, age). */
    Surface getSurface(int surfaceID) {
        Surface s = surfaces.get(surfaceID);
        if (s == null && db.isConnected()) {
            // TODO fill: as documented; cache
        }
        return s;
    }

    /** Writes interps, age curves, IGD schemes with units, env schemes, events, surfaces and composite standards as XML. */
    void writeXML(BufferedWriter out, int indent) throws IOException {
        // TODO fill: one element per object (<Interp>, <AgeCurve>, <IGDScheme>/<Unit>, <EnvScheme>/<Class>, <Event>, <Surface>,
        //  <CompositeStandard>/<CmpStdEvent>), attributes per field
    }

    /** Reads what writeXML wrote into this (workspace) store. */
    void parseXML(Element root, List<SBException> exceptions) {
        // TODO fill: the inverse of writeXML
    }
}

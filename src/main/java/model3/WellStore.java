package model3;

import java.io.BufferedWriter;
import java.io.IOException;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import org.jdom2.Element;
import util.SBException;

/**
 * Wells, log definitions and the lithology dictionary of one SBdb (area: wells and well data). Connected: read from
 * WELLS / LOGDEF on a cache miss. Workspace: only what was added (addWellToWorkspace, fillLogDef, XML).
 */
class WellStore {

    private final SBdb db;
    private final Map<Integer, Well> wells = new HashMap<>();
    private final Map<String, LogDef> logDefs = new HashMap<>();
    private final Lithdesc lithdesc;

    WellStore(SBdb db) {
        this.db = db;
        lithdesc = new Lithdesc(db);
    }

    Well getWell(int wellID) {
        Well w = wells.get(wellID);
        if (w == null && db.isConnected()) {
            // TODO fill: SELECT well_name,well_code,alt_name,type,units,td,lat_dec,long_dec,sb_depth,colour,<Audit columns>
            //  FROM WELLS WHERE well_id=?; new Well(db, ..., new WellHeader(...)); cache
        }
        return w;
    }

    void putWell(Well w) {
        wells.put(w.getWellID(), w);
    }

    WsWell addWellToWorkspace(Well dbWell) {
        Well w = wells.get(dbWell.getWellID());
        if (w instanceof WsWell ws) {
            return ws;
        }
        WsWell ws = new WsWell(db, dbWell.getWellID(), dbWell.getWellName(), dbWell.getWellCode(), dbWell.getType(),
                dbWell.getWellUnits(), dbWell.getTD(), dbWell.getHeader());
        ws.setLink(dbWell);
        wells.put(ws.getWellID(), ws);
        return ws;
    }

    LogDef getLogDef(String abr) throws SQLException {
        LogDef d = abr == null ? null : logDefs.get(abr);
        if (d == null && abr != null && db.isConnected()) {
            // TODO fill: SELECT title,units,minval,maxval,aslog,wrap,trace_style,symbol,pen_style,pen_width,line_colour,back_colour
            //  FROM LOGDEF WHERE abr=?; cache
        }
        return d;
    }

    void fillLogDef(LogDef dbDef) {
        if (dbDef != null && !logDefs.containsKey(dbDef.getAbr())) {
            LogDef copy = new LogDef(dbDef.getProperties());
            copy.setLink(dbDef);
            logDefs.put(copy.getAbr(), copy);
        }
    }

    void putLogDef(LogDef d) {
        logDefs.put(d.getAbr(), d);
    }

    Lithdesc getLithdesc() {
        return lithdesc;
    }

    /** Writes the log definitions, lithologies and wells (with the data of the types asked) as XML elements. */
    void writeXML(BufferedWriter out, int indent, Set<Integer> dataTypes) throws IOException {
        // TODO fill: <LogDef .../>, <Lithology .../>, then per well <Well WellID= Name= ...> with <Sample>, <Smpdtl>/<TaxonOcc>,
        //  <Curve>, <LithInterval>, <TVD>, <Core> children for the data types in dataTypes
    }

    /** Reads what writeXML wrote into this (workspace) store; adds the data types found. */
    void parseXML(Element root, Set<Integer> dataTypes, List<SBException> exceptions) {
        // TODO fill: the inverse of writeXML (one format, read back by the same code)
    }
}

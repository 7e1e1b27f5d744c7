/*
 * Keeps one correlation template in memory in step with its CHARTCORR row and line tables. Static
 * methods build it from the database, from XML, or as a workspace or database copy; the copies
 * move lines through the link of each event, surface and unit, and copyToDB records the database
 * copy as the workspace template's link. The line list is the shared state: refresh, mergeEvents,
 * unloadEvent and the model step of deleteLines replace or prune it and, when it changed, tell the
 * listeners. The delete processes run their SQL in a database step whose audit result the model
 * step applies.
 */
package ixtenix.correlation;

import com.stratadata.model3.event.EventType;

import java.io.BufferedWriter;
import java.io.IOException;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Predicate;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.jdom2.Element;

import ixtenix.core.ChartManager;
import ixtenix.core.StoredTemplate;
import ixtenix.core.TemplateXML;

import model3.Audit;
import model3.IGDIntervalZone.BoundaryType;
import model3.IGDScheme;
import model3.IGDUnitBase;
import model3.LithostratUnit;
import model3.SBEvent;
import model3.SBRestrictable;
import model3.SBdb;
import model3.Surface;

import util.InvalidFieldException;
import util.SB;
import util.SBException;
import util.SBPermissionException;
import util.process.ModelProcess;

/**A stored correlation template: a CHARTCORR row (type, name, project) and
 * its chosen lines (CHTLN_EV, CHTLN_SURFACE, CHTLN_UNIT, CHTLN_UNIT_LSTRAT).
 * Correlations made from it listen for changes.*/
public class CorrelationTemplate extends StoredTemplate {

    /**Told when the template's lines change.*/
    public interface Listener {

        void onCorrelationTemplateUpdated();
    }

    /**
     * Chooses the line table that loadFromConnection reads and the line class built for each row;
     * any type other than EVENT and SURFACE is treated as a unit type, with LITHO using the
     * lithostratigraphic tables.
     */
    private final CorrelationType type;
    /**The lines, without style (null) and interpretation (0).*/
    private List<CorrelationLine> lines = new ArrayList<>();
    /**
     * A copy-on-write list lets a listener add or remove listeners while fireUpdated is iterating,
     * without a ConcurrentModificationException.
     */
    private final List<Listener> listeners = new CopyOnWriteArrayList<>();
    /**
     * The database copy this workspace template was stored as; set by copyToDB.
     */
    private CorrelationTemplate link;

    public CorrelationTemplate(int id, CorrelationType type, String name, String comments, int projID, Audit audit, int acm) {
        super("CHARTCORR", "corrsch_id", id, name, comments, projID, audit, acm);
        this.type = type;
    }

    public CorrelationType getType() {
        return type;
    }

    public List<CorrelationLine> getLineList() {
        return lines;
    }

    /**@return the template's lines in a style and interpretation.*/
    public Set<CorrelationLine> getImplementedLines(CorrLineStyle style, int interpID) {
        // CorrelationLine equality ignores style but counts the interpretation, and every copy
        // gets the same interpID, so copies of lines joining the same object and object type
        // collapse into one set entry.
        Set<CorrelationLine> set = new HashSet<>();
        for (CorrelationLine l : lines) {
            set.add(l.copy(style, interpID));
        }
        return set;
    }

    public void addListener(Listener l) {
        listeners.add(l);
    }

    public void deleteListener(Listener l) {
        listeners.remove(l);
    }

    private void fireUpdated() {
        listeners.forEach(Listener::onCorrelationTemplateUpdated);
    }

    /**Takes the lines and description of a freshly loaded copy.*/
    public void refresh(CorrelationTemplate loaded) {
        // Every descriptive field is taken from the loaded copy; the lines go into a new list so
        // later changes to either template's list stay separate, and listeners are always told.
        name = loaded.name;
        comments = loaded.comments;
        projID = loaded.projID;
        audit = loaded.audit;
        acm = loaded.acm;
        lines = new ArrayList<>(loaded.lines);
        fireUpdated();
    }

    /**Makes the target the object of the donor's event lines (dropping duplicates), in memory.*/
    public void mergeEvents(SBEvent donor, SBEvent target) {
        List<CorrelationLine> merged = new ArrayList<>();
        for (CorrelationLine l : lines) {
            // The donor is found by identity; its lines are rebuilt on the target without style or
            // interpretation, as all held lines are.
            CorrelationLine m = l instanceof EventLine e && e.getEvent() == donor
                ? new EventLine(target, e.getEventType(), null, 0) : l;
            // contains uses line equality, so with lines for events A and B of the same type,
            // merging A into B leaves a single line for B.
            if (!merged.contains(m)) {
                merged.add(m);
            }
        }
        lines = merged;
        fireUpdated();
    }

    /**Drops the event's lines from memory.*/
    public void unloadEvent(SBEvent event) {
        // Matches the event by identity and tells the listeners only when a line was removed; the
        // database rows stay.
        if (lines.removeIf(l -> l.getObject() == event)) {
            fireUpdated();
        }
    }

    /**Deletes the template with its lines and ACL rows.*/
    public void delete(SBdb sbdb) throws SQLException, SBException, SBPermissionException {
        if (!canWrite(sbdb, null)) {
            throw new SBPermissionException("Correlation template '" + name + "' is read-only");
        }
        commit(sbdb, () -> {
            // Line and ACL rows are deleted before the CHARTCORR row they belong to, all within
            // the one block passed to commit.
            for (String table : new String[] {"CHTLN_EV", "CHTLN_SURFACE", "CHTLN_UNIT", "CHTLN_UNIT_LSTRAT", "CHARTCORR_ACL", "CHARTCORR"}) {
                update(sbdb, "DELETE FROM " + sbdb.DBTableName(table) + " WHERE corrsch_id=" + id);
            }
        });
    }

    /**@return a process deleting, then dropping from memory, the lines of the units.*/
    public ModelProcess deleteLinesLinkedToUnits(List<IGDUnitBase> units, SBdb sbdb, Statement stmt) {
        // Lithostratigraphic units are keyed by unit_id in CHTLN_UNIT_LSTRAT and the others by
        // igd_id in CHTLN_UNIT, so an IGD unit 5 and a lithostratigraphic unit 7 give "5" and "7".
        String ids = idList(units.stream().filter(u -> !(u instanceof LithostratUnit)).map(IGDUnitBase::getUnitID));
        String lstratIDs = idList(units.stream().filter(u -> u instanceof LithostratUnit).map(IGDUnitBase::getUnitID));
        // A unit line matches when the list contains its unit, so the in-memory removal follows
        // the same units as both deletes.
        return deleteLines(sbdb, stmt, l -> l instanceof IGDUnitLine u && units.contains(u.getUnit()),
            "DELETE FROM " + sbdb.DBTableName("CHTLN_UNIT") + " WHERE corrsch_id=" + id + " AND igd_id IN (" + ids + ")",
            "DELETE FROM " + sbdb.DBTableName("CHTLN_UNIT_LSTRAT") + " WHERE corrsch_id=" + id + " AND unit_id IN (" + lstratIDs + ")");
    }

    /**@return a process deleting, then dropping from memory, the lines of the surfaces.*/
    public ModelProcess deleteLinesLinkedToSurfaces(List<Surface> surfaces, SBdb sbdb, Statement stmt) {
        return deleteLines(sbdb, stmt, l -> l instanceof SurfaceLine s && surfaces.contains(s.getSurface()),
            "DELETE FROM " + sbdb.DBTableName("CHTLN_SURFACE") + " WHERE corrsch_id=" + id + " AND surface_id IN ("
                + idList(surfaces.stream().map(Surface::getSurfaceID)) + ")");
    }

    private static String idList(Stream<Integer> ids) {
        // Joins with commas, so 3 and 8 give "3,8"; an empty stream gives NULL, and since IN
        // (NULL) matches no row in SQL, that delete does nothing while staying valid.
        return ids.map(String::valueOf).reduce((a, b) -> a + "," + b).orElse("NULL");
    }

    /**@return a process: the database step runs the deletes (through stmt, no commit) and marks the row updated, the
     * model step drops the matching lines and tells the listeners.*/
    private ModelProcess deleteLines(SBdb sbdb, Statement stmt, Predicate<CorrelationLine> match, String... deletes) {
        return new ModelProcess() {

            private Audit touched;

            @Override
            public void doDatabaseProcess() throws SQLException {
                for (String sql : deletes) {
                    // Runs on the caller's statement after modQuery, leaving the transaction to
                    // the caller.
                    stmt.executeUpdate(sbdb.modQuery(sql));
                }
                // The audit that touchRow returns is held until the model step, so the in-memory
                // audit changes only there.
                touched = touchRow(sbdb, audit, "CHARTCORR", "corrsch_id", id);
            }

            @Override
            public void doModelProcess() {
                // A null result from the database step, including one that never ran, keeps the
                // current audit.
                if (touched != null) {
                    audit = touched;
                }
                if (lines.removeIf(match)) {
                    fireUpdated();
                }
            }
        };
    }

    public CorrelationTemplate getLink() {
        return link;
    }

    public void setLink(CorrelationTemplate link) {
        this.link = link;
    }

    public static CorrelationTemplate load(SBdb sbdb, int id) throws SQLException {
        return loadFromConnection(sbdb.getDatabase(), sbdb, id);
    }

    /**Loads a template and its lines through a connection (the objects joined come from sbdb).
     * @throws IllegalStateException if there is no such template*/
    public static CorrelationTemplate loadFromConnection(Connection conn, SBdb sbdb, int id) throws SQLException {
        // Under JDBC each executeQuery closes the statement's previous result set, so each one is
        // read to the end before the next query.
        try (Statement st = conn.createStatement()) {
            ResultSet rs = st.executeQuery(sbdb.modQuery("SELECT corr_type,descr,comments,proj_id,acm," + Audit.sqlFieldString()
                + " FROM " + sbdb.DBTableName("CHARTCORR") + " WHERE corrsch_id=" + id));
            // A missing CHARTCORR row raises an IllegalStateException rather than returning null.
            if (!rs.next()) {
                throw new IllegalStateException("Could not load correlation template with ID " + id);
            }
            // corr_type is trimmed before CorrelationType.valueOf, which throws
            // IllegalArgumentException for an unknown name.
            CorrelationTemplate t = new CorrelationTemplate(id, CorrelationType.valueOf(rs.getString("corr_type").trim()),
                rs.getString("descr"), rs.getString("comments"), rs.getInt("proj_id"), new Audit(rs), rs.getInt("acm"));
            String where = " WHERE corrsch_id=" + id;
            switch (t.type) {
                case EVENT -> {
                    rs = st.executeQuery(sbdb.modQuery("SELECT ev_id,ev_type FROM " + sbdb.DBTableName("CHTLN_EV") + where));
                    while (rs.next()) {
                        SBEvent e = sbdb.getSBEvent(rs.getInt("ev_id"));
                        // Events that sbdb cannot find are skipped, so the template can hold fewer
                        // lines than CHTLN_EV has rows.
                        if (e != null) {
                            t.lines.add(new EventLine(e, EventType.valueOf(rs.getString("ev_type").trim()), null, 0));
                        }
                    }
                }
                case SURFACE -> {
                    rs = st.executeQuery(sbdb.modQuery("SELECT surface_id FROM " + sbdb.DBTableName("CHTLN_SURFACE") + where));
                    while (rs.next()) {
                        Surface su = sbdb.getSurface(rs.getInt("surface_id"));
                        if (su != null) {
                            t.lines.add(new SurfaceLine(su, null, 0));
                        }
                    }
                }
                // Every other type is a unit correlation; LITHO reads CHTLN_UNIT_LSTRAT joined to
                // IGD_DICT_LSTRAT on unit_id, and the rest read CHTLN_UNIT joined to IGD_DICT on
                // igd_id.
                default -> {
                    boolean litho = t.type == CorrelationType.LITHO;
                    String unitID = litho ? "unit_id" : "igd_id";
                    // The dictionary join supplies the scheme ID, and the key column is aliased
                    // unit_id so that both variants are read by the same column name.
                    rs = st.executeQuery(sbdb.modQuery("SELECT l.bnd_type,d.sch_id,d." + unitID + " AS unit_id FROM "
                        + sbdb.DBTableName(litho ? "CHTLN_UNIT_LSTRAT" : "CHTLN_UNIT") + " l JOIN "
                        + sbdb.DBTableName(litho ? "IGD_DICT_LSTRAT" : "IGD_DICT") + " d ON d." + unitID + "=l." + unitID
                        + " WHERE l.corrsch_id=" + id));
                    // Rows are collected first so the result set is fully read before the scheme
                    // lookups run.
                    List<Object[]> rows = new ArrayList<>();
                    while (rs.next()) {
                        rows.add(new Object[] {rs.getInt("sch_id"), rs.getInt("unit_id"), BoundaryType.valueOf(rs.getString("bnd_type").trim())});
                    }
                    for (Object[] r : rows) {
                        IGDScheme sch = sbdb.getIGDScheme((Integer) r[0]);
                        // A missing scheme or unit drops that row's line.
                        IGDUnitBase u = sch != null ? sch.findUnitBase((Integer) r[1]) : null;
                        if (u != null) {
                            t.lines.add(new IGDUnitLine(t.type, u, (BoundaryType) r[2], null, 0));
                        }
                    }
                }
            }
            return t;
        }
    }

    /**Loads all templates of a type, sorted by name.*/
    public static List<CorrelationTemplate> load(SBdb sbdb, CorrelationType type) throws SQLException {
        List<Integer> ids = new ArrayList<>();
        // IDs are gathered and this statement is closed before any template is loaded, so only one
        // statement is open at a time.
        try (Statement st = sbdb.getDatabase().createStatement()) {
            ResultSet rs = st.executeQuery(sbdb.modQuery("SELECT corrsch_id FROM " + sbdb.DBTableName("CHARTCORR")
                + " WHERE corr_type=" + SB.DBString(type.name())));
            while (rs.next()) {
                ids.add(rs.getInt("corrsch_id"));
            }
        }
        List<CorrelationTemplate> list = new ArrayList<>();
        for (int id : ids) {
            list.add(load(sbdb, id));
        }
        Collections.sort(list);
        return list;
    }

    /**Stores a new empty template (ID from nextControl("CHARTCORR","CORRSCH_ID")); the caller commits.
     * @throws InvalidFieldException if the name is in use*/
    public static CorrelationTemplate newStoredInstance(SBdb sbdb, CorrelationType type, String name, String comments,
        int projID) throws SQLException, InvalidFieldException {
        // Offline, the name check and the row insert are skipped, but the ID is still taken from
        // nextControl.
        if (sbdb.isConnected()) {
            ChartManager.checkNewTemplateName(sbdb, name, type, projID);
        }
        CorrelationTemplate t = new CorrelationTemplate(sbdb.nextControl("CHARTCORR", "CORRSCH_ID"), type, name,
            comments, projID, new Audit(sbdb.getUserID()), 0);
        t.insertRow(sbdb);
        return t;
    }

    private void insertRow(SBdb sbdb) throws SQLException {
        if (sbdb.isConnected()) {
            insert(sbdb, "CHARTCORR", "corrsch_id,corr_type,descr,comments,proj_id,acm," + Audit.sqlFieldString(),
                auditArgs(audit, id, type.name(), name, comments, dbID(projID), acm));
        }
    }

    /**Inserts a line row (CHTLN_EV, CHTLN_SURFACE, CHTLN_UNIT or CHTLN_UNIT_LSTRAT) and adds the line.*/
    private void insertLine(SBdb sbdb, CorrelationLine l) throws SQLException {
        // The row is written only when connected, while the line is always added to memory; any
        // line that is neither an event nor a surface line is cast to IGDUnitLine, and a
        // LithostratUnit selects CHTLN_UNIT_LSTRAT.
        if (sbdb.isConnected()) {
            if (l instanceof EventLine e) {
                insert(sbdb, "CHTLN_EV", "corrsch_id,ev_id,ev_type", id, e.getEvent().getEvID(),
                    e.getEventType().name());
            } else if (l instanceof SurfaceLine s) {
                insert(sbdb, "CHTLN_SURFACE", "corrsch_id,surface_id", id, s.getSurface().getSurfaceID());
            } else {
                IGDUnitLine u = (IGDUnitLine) l;
                boolean litho = u.getUnit() instanceof LithostratUnit;
                insert(sbdb, litho ? "CHTLN_UNIT_LSTRAT" : "CHTLN_UNIT", (litho ? "corrsch_id,unit_id" : "corrsch_id,igd_id")
                    + ",bnd_type", id, u.getUnit().getUnitID(), u.getBoundaryType().name());
            }
        }
        lines.add(l);
    }

    /**@return a workspace copy (same ID, global, lines through workspace copies of their events, surfaces and units).*/
    public static CorrelationTemplate copyToWorkspace(SBdb ws, SBdb db, CorrelationTemplate t) throws SQLException {
        // The copy keeps the ID, name and comments but is global (project 0), gets a new Audit
        // from the source's audit (or none), and starts with acm 0 and no link.
        CorrelationTemplate c = new CorrelationTemplate(t.id, t.type, t.name, t.comments, 0,
            t.audit != null ? new Audit(t.audit) : null, 0);
        for (CorrelationLine l : t.lines) {
            if (l instanceof EventLine e) {
                // Each line is rebuilt on the object that ws supplies for the source event,
                // surface or unit, without style or interpretation.
                c.lines.add(new EventLine(ws.fillSBEvent(e.getEvent()), e.getEventType(), null, 0));
            } else if (l instanceof SurfaceLine s) {
                c.lines.add(new SurfaceLine(ws.fillSurface(s.getSurface()), null, 0));
            } else {
                IGDUnitLine u = (IGDUnitLine) l;
                // The unit's scheme is filled from db into ws before the unit is looked up in the
                // workspace scheme.
                ws.fillIGDScheme(db, u.getUnit().getSchID());
                c.lines.add(new IGDUnitLine(t.type, ws.getIGDScheme(u.getUnit().getSchID()).findUnitBase(u.getUnit().getUnitID()),
                    u.getBoundaryType(), null, 0));
            }
        }
        return c;
    }

    /**Stores a copy of a workspace template in the database (lines through the
     * objects' links) and links the workspace template to it; the caller commits.*/
    public static CorrelationTemplate copyToDB(SBdb ws, SBdb db, CorrelationTemplate t, String name, int projID)
        throws SQLException, InvalidFieldException, SBPermissionException {
        // Permission is checked before nextControl takes an ID or any row is written.
        if (!SBRestrictable.canWrite(db)) {
            throw new SBPermissionException(SBRestrictable.getDeniedReason(true));
        }
        // Gets a fresh ID, the given name and project, and an audit made from both databases and
        // the source audit.
        CorrelationTemplate c = new CorrelationTemplate(db.nextControl("CHARTCORR", "CORRSCH_ID"), t.type, name,
            t.comments, projID, new Audit(db, ws, t.audit), 0);
        c.insertRow(db);
        for (CorrelationLine l : t.lines) {
            // Each workspace line is mapped to the database objects its event, surface or unit
            // links to before its row is inserted.
            c.insertLine(db, t.linkedLine(l));
        }
        // The link is set only after every insert has succeeded; a failing insert leaves the
        // workspace template unlinked.
        t.setLink(c);
        return c;
    }

    /**@return the workspace line through the database objects its event, surface or unit links to.*/
    private CorrelationLine linkedLine(CorrelationLine l) {
        // Unit lines take this template's type; the style is null and the interpretation 0, as for
        // held lines.
        return l instanceof EventLine e ? new EventLine(e.getEvent().getLink(), e.getEventType(), null, 0)
            : l instanceof SurfaceLine s ? new SurfaceLine(s.getSurface().getLink(), null, 0)
            : new IGDUnitLine(type, ((IGDUnitLine) l).getUnit().getLink(), ((IGDUnitLine) l).getBoundaryType(), null, 0);
    }

    /**@return a datum string of this workspace template's lines (CorrelationLine.getDatumString, comma-separated) naming the
     * database objects the lines link to; null for null.*/
    public String linkDatum(String datum) {
        // Each key is swapped for the linked datum string of the first held line with that key,
        // and unmatched keys pass through, so with keys K1,K2 where only K1 names a line, the
        // linked key of K1 is followed by K2.
        return datum == null ? null : Arrays.stream(datum.split(",")).map(d -> lines.stream().filter(l -> l.getDatumString().equals(d))
            .findFirst().map(l -> linkedLine(l).getDatumString()).orElse(d)).collect(Collectors.joining(","));
    }

    /**Writes the template's fields (a Template element) and its lines, inside the &lt;CorrelationTemplate CorrelationID&gt;
     * element that ChartManager writes.*/
    public void writeXML(BufferedWriter out, int indent, int singleUserID) throws IOException {
        // The Template element is closed in place; the audit attributes follow Type, Name and
        // Comments, a singleUserID above 0 is written as both users, and null comments are left
        // out by element.
        TemplateXML.element(out, indent, "Template", true, TemplateXML.withAudit(audit, singleUserID, "Type", type, "Name", name,
            "Comments", comments));
        // Lines are written as siblings after Template at the same indent and carry only IDs and
        // types, which parseXML looks up again.
        for (CorrelationLine l : lines) {
            if (l instanceof EventLine e) {
                TemplateXML.element(out, indent, "EventLine", true, "EvID", e.getEvent().getEvID(), "EvType", e.getEventType());
            } else if (l instanceof SurfaceLine su) {
                TemplateXML.element(out, indent, "SurfaceLine", true, "SurfaceID", su.getSurface().getSurfaceID());
            } else {
                IGDUnitLine u = (IGDUnitLine) l;
                TemplateXML.element(out, indent, "UnitLine", true, "SchID", u.getUnit().getSchID(), "UnitID", u.getUnit().getUnitID(),
                    "Bnd", u.getBoundaryType());
            }
        }
    }

    /**Reads a template written by writeXML from its &lt;CorrelationTemplate&gt; element; the events, surfaces and units come
     * from sbdb.
     * @throws SBException naming a line whose object is missing*/
    public static CorrelationTemplate parseXML(ChartManager cm, SBdb sbdb, Element el, int projID) throws SQLException, SBException {
        // The ID comes from the outer element's CorrelationID (0 if absent), the project comes
        // from the caller, and acm is 0.
        Element t = el.getChild("Template");
        CorrelationTemplate c = new CorrelationTemplate(TemplateXML.attInt(el, "CorrelationID"), CorrelationType.valueOf(t.getAttributeValue(
            "Type")), t.getAttributeValue("Name"), t.getAttributeValue("Comments"), projID, TemplateXML.audit(t), 0);
        for (Element l : el.getChildren()) {
            Object o = null;
            switch (l.getName()) {
                case "EventLine" -> o = sbdb.getSBEvent(TemplateXML.attInt(l, "EvID"));
                case "SurfaceLine" -> o = sbdb.getSurface(TemplateXML.attInt(l, "SurfaceID"));
                case "UnitLine" -> {
                    IGDScheme sch = sbdb.getIGDScheme(TemplateXML.attInt(l, "SchID"));
                    o = sch != null ? sch.findUnitBase(TemplateXML.attInt(l, "UnitID")) : null;
                }
                // Children other than the three line elements, such as Template, are skipped.
                default -> {
                    continue;
                }
            }
            // A line whose object sbdb cannot find aborts the whole parse, rather than being
            // skipped as it is in loadFromConnection.
            if (o == null) {
                throw new SBException("Correlation template " + c.name + ": unknown object of " + l.getName() + " " + l.getAttributes());
            }
            // The line class follows the class of the found object; EvType and Bnd must be exact
            // enum names, since they are not trimmed.
            c.lines.add(o instanceof SBEvent e ? new EventLine(e, EventType.valueOf(l.getAttributeValue("EvType")), null, 0)
                : o instanceof Surface su ? new SurfaceLine(su, null, 0)
                : new IGDUnitLine(c.type, (IGDUnitBase) o, BoundaryType.valueOf(l.getAttributeValue("Bnd")), null, 0));
        }
        return c;
    }
}

package ixtenix.correlation;

import com.stratadata.util.DateUtils;

import java.io.BufferedWriter;
import java.io.IOException;
import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

import org.jdom2.Element;

import ixtenix.core.ChartManager;
import ixtenix.core.TemplateDescr;

import model3.Audit;
import model3.IGDUnitBase;
import model3.SBEvent;
import model3.SBdb;
import model3.Surface;

import util.InvalidFieldException;
import util.SBException;
import util.SBPermissionException;
import util.process.ModelProcess;

/**A stored correlation template: a CHARTCORR row (type, name, project) and
 * its chosen lines (CHTLN_EV, CHTLN_SURFACE, CHTLN_UNIT, CHTLN_UNIT_LSTRAT).
 * Correlations made from it listen for changes.*/
public class CorrelationTemplate implements TemplateDescr {

    /**Told when the template's lines change.*/
    public interface Listener {

        void onCorrelationTemplateUpdated();
    }

    private int id;
    private final CorrelationType type;
    private String name;
    private String comments;
    private int projID;
    private Audit audit;
    private int acm;
    /**The lines, without style (null) and interpretation (0).*/
    private List<CorrelationLine> lines = new ArrayList<>();
    private final List<Listener> listeners = new CopyOnWriteArrayList<>();
    private CorrelationTemplate link;

    public CorrelationTemplate(int id, CorrelationType type, String name, String comments, int projID, Audit audit, int acm) {
        this.id = id;
        this.type = type;
        this.name = name;
        this.comments = comments;
        this.projID = projID;
        this.audit = audit;
        this.acm = acm;
    }

    @Override
    public int getID() {
        return id;
    }

    public CorrelationType getType() {
        return type;
    }

    @Override
    public String getName() {
        return name;
    }

    public String getComments() {
        return comments;
    }

    @Override
    public int getProjID() {
        return projID;
    }

    public void setGlobal() {
        projID = 0;
    }

    @Override
    public LocalDate getModified() {
        return audit != null ? DateUtils.asLocalDate(audit.getModified()) : null;
    }

    public Date getUpdated() {
        return audit != null ? audit.getUpdated() : null;
    }

    public List<CorrelationLine> getLineList() {
        return lines;
    }

    /**@return the template's lines in a style and interpretation.*/
    public Set<CorrelationLine> getImplementedLines(CorrLineStyle style, int interpID) {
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
            CorrelationLine m = l instanceof EventLine e && e.getEvent() == donor
                ? new EventLine(target, e.getEventType(), null, 0) : l;
            if (!merged.contains(m)) {
                merged.add(m);
            }
        }
        lines = merged;
        fireUpdated();
    }

    /**Drops the event's lines from memory.*/
    public void unloadEvent(SBEvent event) {
        if (lines.removeIf(l -> l.getObject() == event)) {
            fireUpdated();
        }
    }

    public boolean canWrite(SBdb sbdb, Statement stmt) throws SQLException {
        // TODO fill: superuser, acm == 0, or a CHARTCORR_ACL row for the current user
        return true;
    }

    public void delete(SBdb sbdb) throws SQLException, SBException, SBPermissionException {
        // TODO fill: refuse if !canWrite; DELETE the CHTLN_* rows, CHARTCORR_ACL and the CHARTCORR row
        throw new UnsupportedOperationException("TODO");
    }

    /**@return a process deleting, then dropping from memory, the lines of the units.*/
    public ModelProcess deleteLinesLinkedToUnits(List<IGDUnitBase> units, SBdb sbdb, Statement stmt) {
        // TODO fill: database step DELETE FROM CHTLN_UNIT / CHTLN_UNIT_LSTRAT (LithostratUnit) of
        // corrsch_id=id and the units; model step remove those IGDUnitLines and fire the update
        throw new UnsupportedOperationException("TODO");
    }

    /**@return a process deleting, then dropping from memory, the lines of the surfaces.*/
    public ModelProcess deleteLinesLinkedToSurfaces(List<Surface> surfaces, SBdb sbdb, Statement stmt) {
        // TODO fill: as deleteLinesLinkedToUnits, for CHTLN_SURFACE and SurfaceLines
        throw new UnsupportedOperationException("TODO");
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

    /**Loads a template and its lines through a connection.*/
    public static CorrelationTemplate loadFromConnection(Connection conn, SBdb sbdb, int id) throws SQLException {
        // TODO fill: SELECT corrsch_id, corr_type, descr, comments, proj_id, acm, audit FROM CHARTCORR,
        // then the lines of its type from CHTLN_EV (ev_id, ev_type), CHTLN_SURFACE (surface_id),
        // CHTLN_UNIT (igd_id) / CHTLN_UNIT_LSTRAT (unit_id), objects through sbdb
        throw new UnsupportedOperationException("TODO");
    }

    /**Loads all templates of a type, sorted by name.*/
    public static List<CorrelationTemplate> load(SBdb sbdb, CorrelationType type) throws SQLException {
        // TODO fill: as loadFromConnection for every CHARTCORR row of corr_type
        throw new UnsupportedOperationException("TODO");
    }

    /**Stores a new empty template (ID from nextControl("CHARTCORR","CORRSCH_ID")).*/
    public static CorrelationTemplate newStoredInstance(SBdb sbdb, CorrelationType type, String name, String comments,
        int projID) throws SQLException, InvalidFieldException {
        // TODO fill: check the name (ChartManager.checkNewTemplateName), INSERT CHARTCORR
        throw new UnsupportedOperationException("TODO");
    }

    /**@return a workspace copy (same ID and lines, objects of the workspace).*/
    public static CorrelationTemplate copyToWorkspace(SBdb ws, SBdb db, CorrelationTemplate t) throws SQLException {
        // TODO fill: copy with the lines' events/surfaces/units filled into ws
        throw new UnsupportedOperationException("TODO");
    }

    /**Stores a copy of a workspace template in the database (lines through the
     * objects' links) and links the workspace template to it.*/
    public static CorrelationTemplate copyToDB(SBdb ws, SBdb db, CorrelationTemplate t, String name, int projID)
        throws SQLException, InvalidFieldException, SBPermissionException {
        // TODO fill: newStoredInstance + INSERT of the linked lines; t.setLink(copy)
        throw new UnsupportedOperationException("TODO");
    }

    /**Writes a &lt;CorrelationTemplate&gt; element with its lines.*/
    public void writeXML(BufferedWriter out, int indent, int singleUserID) throws IOException {
        // TODO fill: attributes CorrschID Type Name Comments; children per line; read back by parseXML
        throw new UnsupportedOperationException("TODO");
    }

    public static CorrelationTemplate parseXML(ChartManager cm, SBdb sbdb, Element el, int projID) throws SQLException, SBException {
        // TODO fill: the reverse of writeXML
        throw new UnsupportedOperationException("TODO");
    }

    @Override
    public String toString() {
        return name;
    }
}

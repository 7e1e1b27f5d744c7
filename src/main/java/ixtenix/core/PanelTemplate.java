package ixtenix.core;

import com.stratadata.util.DateUtils;

import java.io.BufferedWriter;
import java.io.IOException;
import java.sql.SQLException;
import java.sql.Statement;
import java.time.LocalDate;
import java.util.Date;
import java.util.Observable;

import org.jdom2.Element;

import ixtenix.panel.PanelProperties;
import ixtenix.panel.PanelType;

import model3.Audit;
import model3.SBdb;
import model3.Taxon;

import util.SBException;
import util.SBPermissionException;

/**A stored panel template: a CHTPANL row with its member rows (CHTPANLMBR,
 * CHTSPECTYPE, CHTANALYST, CHTLOG, CHTPANL_BLKMBR) held as PanelProperties.
 * Invisible templates are local to one block template. Panels made from it
 * observe it.*/
public class PanelTemplate extends Observable implements TemplateDescr {

    /**Observer argument: an inner panel of a taxon panel template moved.*/
    public static final Object INNER_PANEL_MOVED = new Object();

    private final PanelType type;
    private int id;
    private boolean visible;
    private String name;
    private String comments;
    private boolean defaultTemplate;
    private PanelProperties properties;
    /**Properties being edited, not yet stored; null when not editing.*/
    private PanelProperties editProp;
    private int projID;
    private Audit audit;
    private int acm;
    private PanelTemplate link;

    public PanelTemplate(PanelType type, int id, boolean visible, String name, String comments, boolean isDefault,
        PanelProperties properties, int projID, Audit audit, int acm) {
        this.type = type;
        this.id = id;
        this.visible = visible;
        this.name = name;
        this.comments = comments;
        this.defaultTemplate = isDefault;
        this.properties = properties;
        this.projID = projID;
        this.audit = audit;
        this.acm = acm;
    }

    public PanelType getType() {
        return type;
    }

    @Override
    public int getID() {
        return id;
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

    public boolean isVisible() {
        return visible;
    }

    public boolean isDefaultTemplate() {
        return defaultTemplate;
    }

    public void setDefaultTemplate(boolean defaultTemplate) {
        this.defaultTemplate = defaultTemplate;
    }

    public boolean isTaxonPanelTemplate() {
        return PanelType.isTaxonPanel(type);
    }

    public int getAcm() {
        return acm;
    }

    @Override
    public LocalDate getModified() {
        return audit != null ? DateUtils.asLocalDate(audit.getModified()) : null;
    }

    public Date getUpdated() {
        return audit != null ? audit.getUpdated() : null;
    }

    public int getCreator() {
        return audit != null ? audit.getCreator() : 0;
    }

    public int getModifier() {
        return audit != null ? audit.getModifier() : 0;
    }

    public Audit getAuditCopy() {
        return audit != null ? new Audit(audit) : null;
    }

    public PanelProperties getProperties() {
        return properties;
    }

    /**@return the properties being edited, or the stored ones if not editing.*/
    public PanelProperties getEditableProp() {
        return editProp != null ? editProp : properties;
    }

    public void setEditableProp(PanelProperties p) {
        editProp = p;
    }

    public boolean isEditing() {
        return editProp != null;
    }

    /**Stores the edited properties (CHTPANL.prop and scheme columns, member rows)
     * and makes them current; observers are notified.*/
    public void update(SBdb sbdb) throws SQLException, SBException {
        // TODO fill: UPDATE CHTPANL (prop, sch_id, std_id, envsch_id, synsch_id, grpset_id,
        // agecurve_id, shape_id, updated, updater) and rewrite the member rows from getEditableProp()
        throw new UnsupportedOperationException("TODO");
    }

    /**Stores name, comments and the default flag (CHTPANL descr, comments, isdefault).*/
    public void updateDescr(SBdb sbdb, boolean isDefault) throws SQLException, SBException {
        // TODO fill: UPDATE CHTPANL SET isdefault='Y'/'N' (and descr, comments, updated) WHERE panel_id=id
        throw new UnsupportedOperationException("TODO");
    }

    /**Inserts the template (its ID is already taken from nextControl) and its member rows.*/
    public void store(SBdb sbdb) throws SQLException {
        // TODO fill: INSERT INTO CHTPANL (panel_id, type, isvisible, descr, comments, isdefault, prop,
        // sch_id, std_id, envsch_id, synsch_id, grpset_id, proj_id, agecurve_id, shape_id, acm, audit
        // columns) and CHTPANLMBR/CHTSPECTYPE/CHTANALYST/CHTLOG/CHTPANL_BLKMBR rows from the properties
        throw new UnsupportedOperationException("TODO");
    }

    public void delete(SBdb sbdb) throws SQLException, SBException, SBPermissionException {
        // TODO fill: refuse if !canWrite; DELETE the member rows, CHTPANL_ACL and the CHTPANL row
        throw new UnsupportedOperationException("TODO");
    }

    public boolean canWrite(SBdb sbdb, Statement stmt) throws SQLException {
        // TODO fill: superuser, acm == 0, or a CHTPANL_ACL row for the current user
        return true;
    }

    /**Takes the state of a freshly loaded copy of this template.
     * @throws IllegalArgumentException if the type changed (the copy replaces it)*/
    public void refresh(PanelTemplate loaded) {
        if (loaded.type != type) {
            throw new IllegalArgumentException("Panel template type changed: " + name);
        }
        visible = loaded.visible;
        name = loaded.name;
        comments = loaded.comments;
        defaultTemplate = loaded.defaultTemplate;
        properties = loaded.properties;
        projID = loaded.projID;
        audit = loaded.audit;
        acm = loaded.acm;
        notifyObservers();
    }

    /**Replaces the donor taxon by the target in the inner panels.*/
    public void mergeTaxa(Taxon donor, Taxon target) {
        // TODO fill: in the PanelTaxonOcc inner panels (taxon panels), filter taxon donor -> target
    }

    public PanelTemplate getLink() {
        return link;
    }

    public void setLink(PanelTemplate link) {
        this.link = link;
    }

    /**Writes a &lt;PanelTemplate&gt; element (attributes per field, members as children).*/
    public void writeXML(BufferedWriter out, int indent, SBdb sbdb, int singleUserID) throws IOException {
        // TODO fill: <PanelTemplate PanelID Type Visible Name Comments Default ProjID Prop ...>, read back by parseXML
        throw new UnsupportedOperationException("TODO");
    }

    public static PanelTemplate parseXML(ChartManager cm, SBdb sbdb, Element el, int projID) throws SQLException, SBException {
        // TODO fill: the reverse of writeXML, in the workspace (IDs as written)
        throw new UnsupportedOperationException("TODO");
    }

    @Override
    public void notifyObservers() {
        setChanged();
        super.notifyObservers();
    }

    @Override
    public void notifyObservers(Object arg) {
        setChanged();
        super.notifyObservers(arg);
    }

    @Override
    public String toString() {
        return name != null ? name : type.toString();
    }
}

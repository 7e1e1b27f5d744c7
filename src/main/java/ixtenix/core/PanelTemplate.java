/*
 * Keeps one panel template's type, visibility, default flag and stored properties, plus an
 * optional edited copy of the properties that getEditableProp prefers. Edits are placed with
 * setEditableProp and become current only when update stores them. update, updateDescr, store and
 * delete write the CHTPANL row and its member rows through StoredTemplate's commit, update and
 * insert helpers, and writeMembers rewrites the member rows by deleting them and inserting them
 * again. writeXML and parseXML carry the same fields through an XML element. refresh, mergeTaxa
 * and update change state in memory and then notify the observing panels.
 */
package ixtenix.core;

import com.stratadata.model3.user.Userdef;

import java.io.BufferedWriter;
import java.io.IOException;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.jdom2.Element;

import ixtenix.block.ChartBlock;
import ixtenix.panel.PanelProperties;
import ixtenix.panel.PanelPropertiesBuilder;
import ixtenix.panel.PanelTaxonGroupProperties;
import ixtenix.panel.PanelTaxonOcc;
import ixtenix.panel.PanelTaxonPropertiesBase;
import ixtenix.panel.PanelTaxonType;
import ixtenix.panel.PanelType;

import model3.Audit;
import model3.CompositeStandard;
import model3.SBdb;
import model3.Taxon;

import util.SBException;
import util.SBPermissionException;

/**A stored panel template: a CHTPANL row with its member rows (CHTPANLMBR,
 * CHTSPECTYPE, CHTANALYST, CHTLOG, CHTPANL_BLKMBR) held as PanelProperties.
 * Invisible templates are local to one block template. Panels made from it
 * observe it.*/
public class PanelTemplate extends StoredTemplate {

    /**Observer argument: an inner panel of a taxon panel template moved.*/
    public static final Object INNER_PANEL_MOVED = new Object();

    /**
     * Final: refresh rejects a loaded copy whose type differs, so a type change needs a new
     * template object.
     */
    private final PanelType type;
    private boolean visible;
    private boolean defaultTemplate;
    /**
     * The current stored properties, replaced by update and refresh and read by store, writeXML
     * and mergeTaxa.
     */
    private PanelProperties properties;
    /**Properties being edited, not yet stored; null when not editing.*/
    private PanelProperties editProp;
    private PanelTemplate link;

    public PanelTemplate(PanelType type, int id, boolean visible, String name, String comments, boolean isDefault,
        PanelProperties properties, int projID, Audit audit, int acm) {
        super("CHTPANL", "panel_id", id, name, comments, projID, audit, acm);
        this.type = type;
        this.visible = visible;
        this.defaultTemplate = isDefault;
        this.properties = properties;
    }

    public PanelType getType() {
        return type;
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

    public PanelProperties getProperties() {
        return properties;
    }

    /**@return the properties being edited, or the stored ones if not editing.*/
    public PanelProperties getEditableProp() {
        // When nothing is being edited, update stores the current properties again, which rewrites
        // the same row values and member rows.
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
        // Checked before touchRow, so a read-only template throws before its audit columns are
        // written.
        checkWrite(sbdb);
        PanelProperties p = getEditableProp();
        touchRow(sbdb);
        // commit does nothing when sbdb is not connected; the in-memory swap below still happens,
        // so a workspace keeps the edits without rows.
        commit(sbdb, () -> {
            // dbID turns IDs not above 0 into NULL, so a scheme ID of 0 is stored as NULL rather
            // than 0.
            update(sbdb, "UPDATE " + sbdb.DBTableName("CHTPANL") + " SET prop=?,sch_id=?,std_id=?,envsch_id=?,"
                + "synsch_id=?,grpset_id=?,agecurve_id=?,shape_id=? WHERE panel_id=" + id, p.getPropertiesString(),
                dbID(p.getIGDSchemeID()), dbID(p.getCmpStdID()), dbID(p.getEnvSchID()), dbID(p.getSynSchID()),
                dbID(p.getGrpSetID()), dbID(p.getAgeCurveID()), dbID(p.getShapeStoreID()));
            writeMembers(sbdb, p);
        });
        // Reached only if commit returned; an SQLException leaves editProp set and the old
        // properties current.
        properties = p;
        editProp = null;
        // StoredTemplate.notifyObservers calls setChanged first, so the observers are told even
        // though nothing else marked a change.
        notifyObservers();
    }

    /**Stores name, comments and the default flag (CHTPANL descr, comments, isdefault).*/
    public void updateDescr(SBdb sbdb, boolean isDefault) throws SQLException, SBException {
        checkWrite(sbdb);
        touchRow(sbdb);
        // The default flag is stored as "Y" or "N"; name and comments are the in-memory values at
        // call time.
        commit(sbdb, () -> update(sbdb, "UPDATE " + sbdb.DBTableName("CHTPANL")
            + " SET descr=?,comments=?,isdefault=? WHERE panel_id=" + id, name, comments, isDefault ? "Y" : "N"));
        // Only the flag field changes here; no observers are notified.
        defaultTemplate = isDefault;
    }

    /**Inserts the template (its ID is already taken from nextControl) and its member rows.*/
    public void store(SBdb sbdb) throws SQLException {
        // A template without an audit gets a new one for the current user, because auditArgs reads
        // every audit field.
        if (audit == null) {
            audit = new Audit(sbdb.getUserID());
        }
        PanelProperties p = properties;
        commit(sbdb, () -> {
            // The column list and the argument order must match: auditArgs appends created,
            // creator, modified, modifier, updated and updater after acm, to fill the columns of
            // Audit.sqlFieldString().
            insert(sbdb, "CHTPANL", "panel_id,type,isvisible,descr,comments,isdefault,prop,sch_id,std_id,"
                + "envsch_id,synsch_id,grpset_id,proj_id,agecurve_id,shape_id,acm," + Audit.sqlFieldString(),
                auditArgs(audit, id, type.name(), visible ? "Y" : "N", name, comments, defaultTemplate ? "Y" : "N",
                    p.getPropertiesString(), dbID(p.getIGDSchemeID()), dbID(p.getCmpStdID()), dbID(p.getEnvSchID()),
                    dbID(p.getSynSchID()), dbID(p.getGrpSetID()), dbID(projID), dbID(p.getAgeCurveID()),
                    dbID(p.getShapeStoreID()), acm));
            writeMembers(sbdb, p);
        });
    }

    /**
     * The member tables keyed by panel_id, cleared by writeMembers and delete.
     */
    private static final String[] MEMBER_TABLES = {"CHTPANLMBR", "CHTSPECTYPE", "CHTANALYST", "CHTLOG", "CHTPANL_BLKMBR"};

    /**Rewrites the member rows: inner panels (CHTPANLMBR, CHTSPECTYPE), analysts, log definitions, member block.*/
    private void writeMembers(SBdb sbdb, PanelProperties p) throws SQLException {
        // Clearing every member table first makes the inserts below a replacement, not an
        // addition; properties that are not a taxon group end with no CHTPANLMBR rows.
        for (String table : MEMBER_TABLES) {
            update(sbdb, "DELETE FROM " + sbdb.DBTableName(table) + " WHERE panel_id=" + id);
        }
        if (p instanceof PanelTaxonGroupProperties g) {
            // n is panel_no, the inner panel's position from 0, and also links its CHTSPECTYPE
            // rows to its CHTPANLMBR row.
            int n = 0;
            for (PanelTaxonOcc o : g.getInnerPanels()) {
                PanelTaxonPropertiesBase ip = o.getProperties();
                String cols = "panel_id,panel_no,type,isdefault,overplot,prop,std_id,caption,spec_id,grp_id,grpset_id,cat_mnem,"
                    + "foreach,highlight_grp_id,sch_id,exclude_grp_id";
                // One value per column above: overplot is "Y" or NULL, and each absent filter
                // (species, group, set, category) goes in as NULL.
                Object[] args = {id, n, o.getType().name(), o.isDefault(), o.isOverplot() ? "Y" : null, o.getPropertiesString(),
                    o.getStdID(), CaptionTemplate.getStoredString(o.getCaption()),
                    o.getFilterSpec() != null ? o.getFilterSpec().getSpecID() : null,
                    o.getFilterGroup() != null ? o.getFilterGroup().getID() : null,
                    o.getFilterSet() != null ? o.getFilterSet().getID() : null,
                    o.getFilterCat() != null ? o.getFilterCat().getMnemonic() : null, o.getForEachInt(), ip.getFilterGrpID(),
                    ip.getSchID(), ip.getExclGrpID()};
                // relative_set_id is written only where the database has that column; the array
                // grows by one, from 16 values to 17.
                if (sbdb.hasRelativeGroupSet()) {
                    cols += ",relative_set_id";
                    args = Arrays.copyOf(args, args.length + 1);
                    args[args.length - 1] = ip.getRelativeSetID();
                }
                insert(sbdb, "CHTPANLMBR", cols, args);
                // A null sub-type list writes no CHTSPECTYPE rows for this inner panel.
                if (ip.getSubTypes() != null) {
                    for (Integer st : ip.getSubTypes()) {
                        insert(sbdb, "CHTSPECTYPE", "panel_id,panel_no,spec_type_id", id, n, st);
                    }
                }
                n++;
            }
        }
        if (p.getAnalystList() != null) {
            for (Object a : p.getAnalystList()) {
                // The list may hold Userdef objects or user names; names are looked up in sbdb,
                // and users not found are skipped.
                Userdef u = a instanceof Userdef ud ? ud : sbdb.getUser((String) a);
                if (u != null) {
                    insert(sbdb, "CHTANALYST", "panel_id,analyst_id", id, u.getUsrID());
                }
            }
        }
        if (p.getLogDefs() != null) {
            for (Map.Entry<String, String> e : p.getLogDefs().entrySet()) {
                insert(sbdb, "CHTLOG", "panel_id,abr,prop", id, e.getKey(), e.getValue());
            }
        }
        // A member block ID of 0 or less writes no CHTPANL_BLKMBR row.
        if (p.getBlockMbrTemplateID() > 0) {
            insert(sbdb, "CHTPANL_BLKMBR", "panel_id,block_id", id, p.getBlockMbrTemplateID());
        }
    }

    /**Deletes the template with its member and ACL rows.
     * @throws SBPermissionException if read-only
     * @throws SBException if a block template still uses it*/
    public void delete(SBdb sbdb) throws SQLException, SBException, SBPermissionException {
        // A read-only template fails here with SBPermissionException, whereas checkWrite throws a
        // plain SBException.
        if (!canWrite(sbdb, null)) {
            throw new SBPermissionException("Panel template '" + this + "' is read-only");
        }
        // The usage check runs only when connected; it counts distinct block templates, so a panel
        // used twice in one block counts as 1.
        if (sbdb.isConnected()) {
            try (Statement st = sbdb.getDatabase().createStatement();
                ResultSet rs = st.executeQuery(sbdb.modQuery("SELECT COUNT(DISTINCT block_id) AS n FROM "
                    + sbdb.DBTableName("CHTBLOCKMBR") + " WHERE panel_id=" + id))) {
                if (rs.next() && rs.getInt("n") > 0) {
                    throw new SBException("Can't delete '" + this + "': panel is used in " + rs.getInt("n") + " block templates");
                }
            }
        }
        // Member and ACL rows go before the CHTPANL row, all in one transaction that is rolled
        // back if any statement fails.
        commit(sbdb, () -> {
            for (String table : MEMBER_TABLES) {
                update(sbdb, "DELETE FROM " + sbdb.DBTableName(table) + " WHERE panel_id=" + id);
            }
            update(sbdb, "DELETE FROM " + sbdb.DBTableName("CHTPANL_ACL") + " WHERE panel_id=" + id);
            update(sbdb, "DELETE FROM " + sbdb.DBTableName("CHTPANL") + " WHERE panel_id=" + id);
        });
    }

    private void checkWrite(SBdb sbdb) throws SQLException, SBException {
        if (!canWrite(sbdb, null)) {
            throw new SBException("Panel template '" + this + "' is read-only");
        }
    }

    /**Takes the state of a freshly loaded copy of this template.
     * @throws IllegalArgumentException if the type changed (the copy replaces it)*/
    public void refresh(PanelTemplate loaded) {
        // type is final, so a loaded copy of another type cannot be merged into this object.
        if (loaded.type != type) {
            throw new IllegalArgumentException("Panel template type changed: " + name);
        }
        visible = loaded.visible;
        name = loaded.name;
        comments = loaded.comments;
        defaultTemplate = loaded.defaultTemplate;
        // editProp is not touched, so an edit in progress survives a refresh and is what update
        // would store.
        properties = loaded.properties;
        projID = loaded.projID;
        audit = loaded.audit;
        acm = loaded.acm;
        notifyObservers();
    }

    /**Replaces the donor taxon by the target in the filters of the inner panels (in memory; the rows are changed by
     * ChartManager.mergeTaxa) and notifies the observers if one changed.*/
    public void mergeTaxa(Taxon donor, Taxon target) {
        // Only inner panels whose species filter has the donor's spec ID are changed; setFilter
        // reports whether the filter really changed, and |= collects this over all of them.
        boolean changed = false;
        if (properties instanceof PanelTaxonGroupProperties g) {
            for (PanelTaxonOcc o : g.getInnerPanels()) {
                if (o.getFilterSpec() != null && o.getFilterSpec().getSpecID() == donor.getSpecID()) {
                    changed |= o.setFilter(new PanelTaxonOcc.Filter(target, false));
                }
            }
        }
        if (changed) {
            notifyObservers();
        }
    }

    public PanelTemplate getLink() {
        return link;
    }

    public void setLink(PanelTemplate link) {
        this.link = link;
    }

    /**Writes the template's fields (a Template element), analysts, log definitions, member block and inner panels, inside
     * the &lt;PanelTemplate PanelID Type&gt; element that ChartManager writes.*/
    public void writeXML(BufferedWriter out, int indent, SBdb sbdb, int singleUserID) throws IOException {
        // The stored properties are written, not an edit in progress.
        PanelProperties p = properties;
        TemplateXML.element(out, indent, "Template", true, TemplateXML.withAudit(audit, singleUserID, "Name", name, "Comments", comments,
            "Visible", visible, "Prop", p.getPropertiesString(), "SchID", dbID(p.getIGDSchemeID()), "StdID", dbID(p.getCmpStdID()),
            "EnvSchID", dbID(p.getEnvSchID()), "SynSchID", dbID(p.getSynSchID()), "GrpSetID", dbID(p.getGrpSetID()),
            "AgeCurveID", dbID(p.getAgeCurveID()), "ShapeStoreID", dbID(p.getShapeStoreID())));
        // A null analyst list is written as no Analyst elements; names are resolved as in
        // writeMembers.
        for (Object a : p.getAnalystList() != null ? p.getAnalystList() : List.of()) {
            Userdef u = a instanceof Userdef ud ? ud : sbdb.getUser((String) a);
            if (u != null) {
                TemplateXML.element(out, indent, "Analyst", true, "UserID", u.getUsrID());
            }
        }
        if (p.getLogDefs() != null) {
            for (Map.Entry<String, String> e : p.getLogDefs().entrySet()) {
                TemplateXML.element(out, indent, "Log", true, "Abr", e.getKey(), "Props", e.getValue());
            }
        }
        if (p.getBlockMbrTemplateID() > 0) {
            TemplateXML.element(out, indent, "MemberBlock", true, "BlockID", p.getBlockMbrTemplateID());
        }
        // Inner panels exist only for taxon group properties, as in writeMembers.
        if (p instanceof PanelTaxonGroupProperties g) {
            g.writeInnerPanelsXML(out, indent, sbdb);
        }
    }

    /**Reads a template written by writeXML from its &lt;PanelTemplate&gt; element (objects it names from sbdb, a member
     * block from cm).*/
    public static PanelTemplate parseXML(ChartManager cm, SBdb sbdb, Element el, int projID) throws SQLException, SBException {
        // The Type attribute must name a PanelType constant, or valueOf throws
        // IllegalArgumentException.
        PanelType type = PanelType.valueOf(el.getAttributeValue("Type"));
        Element t = el.getChild("Template");
        PanelPropertiesBuilder b = new PanelPropertiesBuilder(type, t.getAttributeValue("Prop")).schID(TemplateXML.attInt(t, "SchID"))
            .cmpStdID(TemplateXML.attInt(t, "StdID")).envSchID(TemplateXML.attInt(t, "EnvSchID")).synSchID(TemplateXML.attInt(t, "SynSchID"))
            .grpSetID(TemplateXML.attInt(t, "GrpSetID")).ageCurveID(TemplateXML.attInt(t, "AgeCurveID"))
            .shapeStoreID(TemplateXML.attInt(t, "ShapeStoreID"));
        // Users whose ID is not found in sbdb are dropped from the analyst list.
        for (Element a : el.getChildren("Analyst")) {
            Userdef u = sbdb.getUser(TemplateXML.attInt(a, "UserID"));
            if (u != null) {
                b.analyst(u);
            }
        }
        for (Element l : el.getChildren("Log")) {
            b.logDef(l.getAttributeValue("Abr"), l.getAttributeValue("Props"));
        }
        Element m = el.getChild("MemberBlock");
        if (m != null) {
            // The member block is rebuilt from the block template that cm holds for the written
            // BlockID.
            b.mbrBlock((ChartBlock) ChartFactory.createBlock(sbdb, cm.getBlockTemplate(TemplateXML.attInt(m, "BlockID"))));
        }
        for (Element i : el.getChildren("InnerPanel")) {
            b.innerPanel(parseInnerPanel(sbdb, i));
        }
        // Only a literal "false" hides the template, so a missing Visible attribute means visible;
        // a parsed template is never the default and has acm 0.
        return new PanelTemplate(type, TemplateXML.attInt(el, "PanelID"), !"false".equals(t.getAttributeValue("Visible")),
            t.getAttributeValue("Name"), t.getAttributeValue("Comments"), false, b.build(sbdb, cm.getShapeStoreService()), projID,
            TemplateXML.audit(t), 0);
    }

    /**Reads an inner panel written by PanelTaxonGroupProperties.writeInnerPanelsXML (as ChartManager reads a CHTPANLMBR row).*/
    private static PanelTaxonOcc parseInnerPanel(SBdb sbdb, Element el) throws SQLException {
        String text = el.getChildText("Properties");
        // The last ^-separated piece holds the panel properties, and the first, when there is more
        // than one, holds the occurrence properties: "a^b" gives occurrence "a" and panel "b";
        // without text the single element is null.
        String[] props = text != null ? text.split("\\^") : new String[1]; // none: the default properties
        // The composite standard is the larger of the two IDs: filter 0 and header 7 give 7; 0
        // means no standard.
        int stdID = Math.max(childInt(el, "FilterCompositeStandard"), childInt(el, "HeaderCompositeStandard"));
        CompositeStandard std = stdID > 0 ? sbdb.getCompositeStandard(stdID) : null;
        PanelTaxonOcc o = new PanelTaxonOcc(PanelTaxonType.valueOf(el.getAttributeValue("Type")),
            Boolean.parseBoolean(el.getChildText("IsDefault")), props[props.length - 1], std, el.getChild("Overplot") != null);
        o.setCaption(el.getChildText("Caption"));
        o.specID(childInt(el, "FilterSpecies"), sbdb);
        o.groupID(childInt(el, "FilterTaxonGroup"), sbdb);
        o.setID(childInt(el, "FilterGroupSet"), sbdb);
        o.catMnem(el.getChildText("FilterCategory"), sbdb);
        // A missing or unparsed for-each filter leaves the occurrence's default in place.
        Integer forEach = PanelTaxonOcc.Filter.parseForEachString(el.getChildText("ForEachFilter"));
        if (forEach != null) {
            o.forEach(forEach);
        }
        o.highlightGroup(childInt(el, "HighlightTaxonGroup"), sbdb);
        o.relativeGroupSet(childInt(el, "RelativeGroupSet"), sbdb);
        o.hdrScheme(childInt(el, "HeaderStratigraphicScheme"), sbdb);
        o.exclGrp(childInt(el, "ExcludeTaxonGroup"), sbdb);
        // Applied after the filters, with the same standard that was given to the constructor.
        o.setOccProps(props.length > 1 ? props[0] : null, std);
        for (Element s : el.getChildren("SpeciesTypeFilter")) {
            // Species types are named by text and resolved, or added, through the species type
            // service.
            o.getProperties().addSubType(sbdb.getSpeciesTypeService().getAddSpeciesType(s.getText()).specTypeID());
        }
        return o;
    }

    /**
     * An absent or empty child gives 0, which the setters above receive as their ID; non-numeric
     * text throws NumberFormatException.
     */
    private static int childInt(Element el, String name) {
        String s = el.getChildTextTrim(name);
        return s == null || s.isEmpty() ? 0 : Integer.parseInt(s);
    }

    @Override
    public String toString() {
        // Falls back to the type's text when the template has no name.
        return name != null ? name : type.toString();
    }
}

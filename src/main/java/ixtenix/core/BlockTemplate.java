package ixtenix.core;

import java.io.BufferedWriter;
import java.io.IOException;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;

import org.jdom2.Element;

import ixtenix.block.BlockType;

import model3.Audit;
import model3.SBdb;

import util.InvalidFieldException;
import util.SBException;
import util.SBPermissionException;

/**A stored block template: a CHTBLOCK row and its panel occurrences
 * (CHTBLOCKMBR rows, in panel_no order). A parent template may have per-well
 * child templates that override its panels for one well.*/
public abstract class BlockTemplate extends ChartTemplateBase {

    protected final BlockType type;
    protected List<PanelOcc> panels = new ArrayList<>();
    private BlockTemplate link;

    protected BlockTemplate(ChartManager cm, int id, BlockType type, String name, String comments, int projID,
        Audit audit, int acm) {
        super(cm, "CHTBLOCK", "block_id", id, name, comments, projID, audit, acm);
        this.type = type;
    }

    public BlockType getType() {
        return type;
    }

    /**@return the parent's ID for a child template, else null.*/
    public abstract Integer getParentID();

    /**@return the well of a child template, else 0.*/
    public abstract int getWellID();

    /**@return the name of the parent template (own name for a parent).*/
    public String getParentName() throws SQLException {
        return getParentID() != null ? getBlockTemplate(getParentID()).getName() : getName();
    }

    /**@return the panel occurrences (the list itself).*/
    public List<PanelOcc> getPanels() {
        return panels;
    }

    public List<Integer> getPanelIDs() {
        return panels.stream().map(PanelOcc::getPanelID).toList();
    }

    public PanelTemplate getPanelTemplate(int panelID) throws SQLException, SBException {
        return cm.getPanelTemplate(panelID);
    }

    public void addPanel(PanelOcc occ) {
        panels.add(occ);
    }

    public void setPanelOccs(List<PanelOcc> occs) {
        panels = new ArrayList<>(occs);
    }

    /**Loads the panel occurrences (CHTBLOCKMBR rows of block_id, by panel_no) through stmt, or the database connection when null.*/
    public void loadPanels(SBdb sbdb, Statement stmt) throws SQLException {
        if (stmt == null && !sbdb.isConnected()) {
            return;
        }
        List<PanelOcc> list = new ArrayList<>();
        try (Statement own = stmt != null ? null : sbdb.getDatabase().createStatement()) {
            ResultSet rs = (stmt != null ? stmt : own).executeQuery(sbdb.modQuery("SELECT panel_no,panel_id,interp_id,caption,"
                + "subcaption,cap_orient,sch_id FROM " + sbdb.DBTableName("CHTBLOCKMBR") + " WHERE block_id=" + id + " ORDER BY panel_no"));
            while (rs.next()) {
                try {
                    list.add(BlockTemplateLoadingHelper.getPanelOccFromResultSet(rs));
                } catch (BlockTemplateLoadingHelper.NullPanelException e) {
                    // a row without panel: nothing to show
                }
            }
        }
        panels = list;
    }

    private void insertPanels(SBdb sbdb) throws SQLException {
        for (int i = 0; i < panels.size(); i++) {
            PanelOcc o = panels.get(i);
            insert(sbdb, "CHTBLOCKMBR", "block_id,panel_no,panel_id,interp_id,caption,subcaption,cap_orient,sch_id", id, i,
                o.getPanelID(), o.getInterpID(), o.getCaption(), o.getSubCaption(), o.getCapOrient(), dbID(o.getSchID()));
        }
    }

    private void checkWrite(SBdb sbdb) throws SQLException, SBException {
        if (!canWrite(sbdb, null)) {
            throw new SBException("Block template '" + name + "' is read-only");
        }
    }

    /**Replaces every occurrence of panel oldID by newID in this template (and the children of a parent), in the
     * database and in memory.*/
    public void replacePanel(SBdb sbdb, int oldID, int newID) throws SQLException, SBException {
        checkWrite(sbdb);
        List<BlockTemplate> all = new ArrayList<>(List.of(this));
        if (this instanceof BlockTemplateParent p) {
            p.getChildWellIDs().forEach(w -> all.add(p.getChild(w)));
        }
        for (BlockTemplate t : all) {
            t.panels = new ArrayList<>(t.panels.stream().map(o -> o.getPanelID() != oldID ? o : copy(o, newID)).toList());
        }
        for (BlockTemplate t : all) {
            t.touchRow(sbdb);
        }
        commit(sbdb, () -> update(sbdb, "UPDATE " + sbdb.DBTableName("CHTBLOCKMBR") + " SET panel_id=" + newID + " WHERE panel_id="
            + oldID + " AND block_id IN (SELECT block_id FROM " + sbdb.DBTableName("CHTBLOCK") + " WHERE block_id=" + id
            + " OR parent_id=" + id + ")"));
        all.stream().skip(1).forEach(BlockTemplate::notifyObservers);
    }

    private static PanelOcc copy(PanelOcc o, int panelID) {
        PanelOcc c = new PanelOcc(panelID, o.getInterpID(), o.getCaption(), o.getSubCaption(), o.getCapOrient(), o.getSchID());
        c.setPanelNo(o.getPanelNo());
        return c;
    }

    /**Removes the occurrences of a panel (workspace only).*/
    public void excludePanel(int panelID) {
        panels.removeIf(o -> o.getPanelID() == panelID);
    }

    /**Rewrites the panel occurrences (CHTBLOCKMBR) from the updates, in order; an update carrying properties gets them
     * stored: in its old panel template if that is local (invisible), else in a new local template. The observers
     * are notified.*/
    public void updatePanels(SBdb sbdb, List<ChartPanelSnapshot> updates) throws SQLException, SBException, SBPermissionException {
        checkWrite(sbdb);
        List<PanelOcc> occs = new ArrayList<>();
        for (ChartPanelSnapshot u : updates) {
            PanelOcc o = u.panelOcc();
            if (u.properties() != null) {
                PanelTemplate old = u.oldTemplate();
                if (old != null && !old.isVisible()) {
                    old.setEditableProp(u.properties());
                    old.update(sbdb);
                } else {
                    o = copy(o, cm.addPanelTemplate(u.properties().getPanelType(), null, "Local to " + type.getShortDescr()
                        + " block template [" + name + "]", projID, u.properties(), null, false).getID());
                }
            }
            o.setPanelNo(occs.size());
            occs.add(o);
        }
        panels = occs;
        touchRow(sbdb);
        commit(sbdb, () -> {
            update(sbdb, "DELETE FROM " + sbdb.DBTableName("CHTBLOCKMBR") + " WHERE block_id=" + id);
            insertPanels(sbdb);
        });
        notifyObservers();
    }

    /**Inserts the template (new ID from nextControl("CHTBLOCK","BLOCK_ID")) and its panel occurrences.
     * @throws InvalidFieldException if a parent's name is in use*/
    public void store(SBdb sbdb) throws SQLException, InvalidFieldException, SBException {
        if (sbdb.isConnected() && getParentID() == null) {
            ChartManager.checkNewTemplateName(sbdb, name, type, projID);
        }
        id = sbdb.nextControl("CHTBLOCK", "BLOCK_ID");
        if (audit == null) {
            audit = new Audit(sbdb.getUserID());
        }
        commit(sbdb, () -> {
            insert(sbdb, "CHTBLOCK", "block_id,parent_id,well_id,type,descr,comments,proj_id,acm," + Audit.sqlFieldString(),
                auditArgs(audit, id, getParentID(), dbID(getWellID()), type.name(), name, comments, dbID(projID), acm));
            insertPanels(sbdb);
        });
    }

    /**Deletes the template, its panel occurrences, ACL rows and (for a parent) its children.*/
    @Override
    public void delete(SBdb sbdb) throws SQLException, SBException, SBPermissionException {
        if (!canWrite(sbdb, null)) {
            throw new SBPermissionException("Block template '" + name + "' is read-only");
        }
        commit(sbdb, () -> {
            String ids = " WHERE block_id IN (SELECT block_id FROM " + sbdb.DBTableName("CHTBLOCK") + " WHERE block_id=" + id
                + " OR parent_id=" + id + ")";
            update(sbdb, "DELETE FROM " + sbdb.DBTableName("CHTBLOCKMBR") + ids);
            update(sbdb, "DELETE FROM " + sbdb.DBTableName("CHTBLOCK_ACL") + ids);
            update(sbdb, "DELETE FROM " + sbdb.DBTableName("CHTBLOCK") + " WHERE parent_id=" + id);
            update(sbdb, "DELETE FROM " + sbdb.DBTableName("CHTBLOCK") + " WHERE block_id=" + id);
        });
    }

    /**Takes the state of a freshly loaded copy and notifies the observers.*/
    public void refresh(BlockTemplate loaded) {
        name = loaded.name;
        comments = loaded.comments;
        projID = loaded.projID;
        audit = loaded.audit;
        acm = loaded.acm;
        panels = new ArrayList<>(loaded.panels);
        notifyObservers();
    }

    public BlockTemplate getLink() {
        return link;
    }

    public void setLink(BlockTemplate link) {
        this.link = link;
    }

    /**@return one update per occurrence (its copy, no properties change).*/
    public static List<ChartPanelSnapshot> createPanelOccUpdates(List<PanelOcc> occs) {
        List<ChartPanelSnapshot> list = new ArrayList<>();
        for (PanelOcc occ : occs) {
            list.add(new ChartPanelSnapshot(PanelOcc.copy(occ), null, null));
        }
        return list;
    }

    /**Writes the template's fields (a Template element) and its panel occurrences, inside the &lt;BlockTemplate BlockID
     * Type&gt; element that ChartManager writes (a workspace holds parent templates only).*/
    public void writeXML(BufferedWriter out, int indent, SBdb sbdb, int singleUserID) throws IOException {
        TemplateXML.element(out, indent, "Template", true, TemplateXML.withAudit(audit, singleUserID, "Name", name, "Comments", comments));
        for (PanelOcc o : panels) {
            TemplateXML.element(out, indent, "PanelOcc", true, "PanelID", o.getPanelID(), "InterpID", o.getInterpID(), "Caption",
                o.getCaption(), "SubCaption", o.getSubCaption(), "CapOrient", o.getCapOrient(), "SchID", dbID(o.getSchID()));
        }
    }

    /**Reads a (parent) template written by writeXML from its &lt;BlockTemplate&gt; element.*/
    public static BlockTemplate parseXML(ChartManager cm, SBdb sbdb, Element el, int projID) throws SQLException, SBException {
        Element t = el.getChild("Template");
        BlockTemplate b = TemplateFactory.newBlockTemplateFromResults(cm, TemplateXML.attInt(el, "BlockID"),
            BlockType.valueOf(el.getAttributeValue("Type")), t.getAttributeValue("Name"), t.getAttributeValue("Comments"), projID,
            TemplateXML.audit(t), 0);
        for (Element o : el.getChildren("PanelOcc")) {
            b.addPanel(new PanelOcc(TemplateXML.attInt(o, "PanelID"), TemplateXML.attInteger(o, "InterpID"), o.getAttributeValue("Caption"),
                o.getAttributeValue("SubCaption"), TemplateXML.attInteger(o, "CapOrient"), TemplateXML.attInt(o, "SchID")));
        }
        return b;
    }
}
